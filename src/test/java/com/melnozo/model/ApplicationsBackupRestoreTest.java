/*
 * Runs the applications backup end to end against the simulated package manager. Fake packages
 * with an APK file and a data folder are installed, and a backup task writes an icon, the APK and
 * zipped data for each under the storage's Applications folder. The saved tree is then read back,
 * and a restore task hands the APK to the system installer. The data half of the restore is driven
 * by delivering a package-added broadcast to the receiver by hand, after which the data file's
 * content and permissions are checked. A second test shows that an unreadable APK turns the whole
 * backup into an error.
 */
package com.melnozo.model;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.melnozo.application.TestSupport;
import com.melnozo.application.services.PackageReceiver;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemProtectionFactoryImpl;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.application.Application;
import com.melnozo.model.items.applications.Applications;
import com.melnozo.model.items.device.Device;
import com.melnozo.model.services.ApplicationService;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.BackupParams;
import com.melnozo.model.tasks.BackupTask;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.RestoreTask;
import com.melnozo.model.tasks.ScheduleOptions;
import com.melnozo.model.tasks.Scheduler;
import com.melnozo.model.tasks.TaskStatuses;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsBackupRestoreTest {

    private File apps;

    @Before
    public void setUp() {
        TestSupport.registerProviders();
        ApplicationService.getInstance().setContext(TestSupport.app());
        // Fake packages live in an apps folder beside the external cache directory, apart from the
        // cache folder where the restore stages its APK copy.
        apps = new File(TestSupport.app().getExternalCacheDir().getParent(), "apps");
    }

    /**
     * Builds a package as the backup code finds it. base.apk holds the text "apk of <package>" and
     * data/shared_prefs/prefs.xml holds "data of <package>", so later reads can tell the two files
     * apart. Both source paths point at the same APK, and the uid-to-name mapping lets code that
     * starts from a uid, such as the package-added handling below, find the package. Returns the
     * data folder so a test can change it.
     */
    private File install(String packageName, String label, int uid) throws Exception {
        File apk = new File(apps, packageName + "/base.apk");
        File data = new File(apps, packageName + "/data");
        new File(data, "shared_prefs").mkdirs();
        Files.write(apk.toPath(), ("apk of " + packageName).getBytes("UTF-8"));
        Files.write(new File(data, "shared_prefs/prefs.xml").toPath(), ("data of " + packageName).getBytes("UTF-8"));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.dataDir = data.getPath();
        info.applicationInfo.uid = uid;
        shadowOf(TestSupport.app().getPackageManager()).installPackage(info);
        shadowOf(TestSupport.app().getPackageManager()).setNameForUid(uid, packageName);
        return data;
    }

    private static Item device(Item applications) {
        Device device = new Device();
        device.add(applications);
        return device;
    }

    @Test
    public void appsAreBackedUpWithIconApkAndDataAndRestoredThroughTheInstaller() throws Exception {
        // Notes gets uid 10101, the value the package-added broadcast carries later; maps only
        // shows that a second app is backed up too.
        File notesData = install("com.example.notes", "Notes", 10101);
        install("com.example.maps", "Maps", 10102);
        StorageSettings settings = TestSupport.settings();
        // The backup runs with root access turned on in its settings, which is the set-up under
        // which the data archive is checked below.
        settings.setRootAccess(true);

        BackupTask backup = new BackupTask(device(new Applications()), new BackupParams(TestSupport.storage(), settings,
                new Scheduler(ScheduleOptions.NOT_SCHEDULED, 0, 0, 0)), Locations.DEVICE_STORAGE);
        backup.run();
        assertEquals(TaskStatuses.SUCCESS, backup.getLastStatus());
        File notes = new File(TestSupport.storage().getPath(), "Applications/com.example.notes");
        assertTrue(new File(notes, "icon.png").isFile());
        assertEquals("apk of com.example.notes", new String(Files.readAllBytes(new File(notes, "com.example.notes.apk").toPath()), "UTF-8"));
        // The archive holds the data folder's files and nothing from the listing's "total" line.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(notes, "com.example.notes.zip"))) {
            assertEquals(java.util.List.of("shared_prefs/prefs.xml"), java.util.Collections.list(zip.entries()).stream().map(java.util.zip.ZipEntry::getName).collect(java.util.stream.Collectors.toList()));
        }
        // For the second app only the archive's presence is checked.
        assertTrue(new File(TestSupport.storage().getPath(), "Applications/com.example.maps/com.example.maps.zip").isFile());

        // The restore list shows each backed-up app with its icon.
        Item saved = new ItemProtectionFactoryImpl().createItemProtection(new Device()).getProtectedItem(ItemTypes.DEVICE, TestSupport.storage());
        // The first child of the saved device is its applications group; index 1 is expected to be
        // the notes app, as the next assertion checks.
        Application listed = (Application) saved.getChildren().get(0).getChildren().get(1);
        assertEquals("com.example.notes", listed.getName());
        assertNotNull(listed.getIcon());

        Applications toRestore = new Applications();
        toRestore.add(listed);
        // Restoring the listed entry does not install anything itself. It starts a view activity
        // for an APK copy kept in a temporary folder named after the package in the external
        // cache, which the next assertions check.
        new RestoreTask(device(toRestore), TestSupport.storage(), TestSupport.settings(), Locations.DEVICE_STORAGE).run();
        Intent installer = shadowOf(TestSupport.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File tmp = new File(TestSupport.app().getExternalCacheDir(), "com.example.notes_RestoreTmp");
        assertEquals(new File(tmp, "com.example.notes.apk").getPath(), installer.getData().getPath());

        // Deleting the prefs file first makes the later content check prove that the data came
        // back from the archive rather than being left in place.
        Files.delete(new File(notesData, "shared_prefs/prefs.xml").toPath());
        BackupOptions.getInstance().setRootAccess(true);
        // Delivered by hand: Robolectric registers manifest receivers by action alone, so a
        // broadcast with package data does not reach them.
        new PackageReceiver().onReceive(TestSupport.app(), new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.notes")).putExtra(Intent.EXTRA_UID, 10101));
        assertEquals("data of com.example.notes", new String(Files.readAllBytes(new File(notesData, "shared_prefs/prefs.xml").toPath()), "UTF-8"));
        // The restored data stays private to its app.
        for (String restored : new String[]{"shared_prefs", "shared_prefs/prefs.xml"}) {
            // The permission string ends with the rights of other users; "--x" or "---" means they
            // can neither read nor write the folder or file.
            String rights = java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(notesData, restored).toPath()));
            assertTrue(rights, rights.endsWith("--x") || rights.endsWith("---"));
        }
        // Once the data is back, the temporary folder holding the APK copy has been removed.
        assertFalse(tmp.exists());
    }

    @Test
    public void aPackageFileThatCannotBeReadFailsTheBackup() throws Exception {
        install("com.example.notes", "Notes", 10101);
        // Removing base.apk leaves the package registered while its source file cannot be read.
        Files.delete(new File(apps, "com.example.notes/base.apk").toPath());

        BackupTask backup = new BackupTask(device(new Applications()), new BackupParams(TestSupport.storage(), TestSupport.settings(),
                new Scheduler(ScheduleOptions.NOT_SCHEDULED, 0, 0, 0)), Locations.DEVICE_STORAGE);
        backup.run();
        // One unreadable package is enough to mark the whole run as an error, rather than skipping
        // that app.
        assertEquals(TaskStatuses.ERROR, backup.getLastStatus());
    }
}
