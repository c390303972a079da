/*
 * Reads installed applications from the Android PackageManager and turns them into Application
 * objects. One eagerly created shared instance serves all callers. setContext must run before
 * either lookup, because both call getContext().getPackageManager() and a null context throws
 * NullPointerException. getInstalledPackages returns user-installed packages sorted by
 * ApplicationNameComparator, with version data but no icon. getApplication looks up a single
 * package and returns it with an icon but no version data.
 */
package com.melnozo.model.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melnozo.model.items.application.Application;
import com.melnozo.model.utils.ApplicationNameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationService implements IApplicationService {

    public static final String TAG = "MLOG: " + ApplicationService.class.getSimpleName();

    private static ApplicationService instance = new ApplicationService();

    private Context context;

    public static ApplicationService getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public ArrayList<Application> getInstalledPackages() {
        return getUserInstalledApps();
    }

    @Override
    public Application getApplication(String packageName) {

        // Stays null when the package is not installed, so callers must check the result for null.
        Application application = null;

        try {
            PackageManager pm = getContext().getPackageManager();
            // Flags 0 requests only the basic ApplicationInfo. An unknown name throws
            // NameNotFoundException before any Application is created, so a half-filled object is
            // never returned.
            ApplicationInfo packageInfo = pm.getApplicationInfo(packageName, 0);

            application = new Application();
            application.setAppName(packageInfo.loadLabel(pm).toString());
            application.setPackageName(packageInfo.packageName);
            application.setIcon(packageInfo.loadIcon(pm));

            application.setPublicSourceDir(packageInfo.publicSourceDir);
            application.setDataDir(packageInfo.dataDir);
        } catch (PackageManager.NameNotFoundException nnfe) {

            Log.e(TAG, "Application name: " + packageName + " not found.");
        }

        return application;
    }

    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit in the application flags. Any nonzero result marks a system
        // package, which the listing below leaves out.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private ArrayList<Application> getUserInstalledApps() {
        ArrayList<Application> res = new ArrayList<>();
        List<PackageInfo> packs = getContext().getPackageManager().getInstalledPackages(0);
        for (PackageInfo p : packs) {

            // Skips system packages and every package under the com.melnozo.application
            // prefix.
            if (!isSystemPackage(p) && !p.packageName.startsWith("com.melnozo.application")) {
                Application application = new Application();
                application.setAppName(p.applicationInfo.loadLabel(getContext().getPackageManager()).toString());
                application.setPackageName(p.packageName);
                application.setVersionName(p.versionName);
                application.setVersionCode(p.versionCode);
                application.setPublicSourceDir(p.applicationInfo.publicSourceDir);
                application.setDataDir(p.applicationInfo.dataDir);
                res.add(application);
            }
        }

        // Sorting runs after filtering, on the finished list, so the returned order depends only
        // on ApplicationNameComparator.
        Collections.sort(res, new ApplicationNameComparator());

        return res;
    }

}
