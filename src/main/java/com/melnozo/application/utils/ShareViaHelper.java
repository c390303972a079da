/*
 * Tracks launches and the install time in private preferences and, once enough use has built up,
 * asks the user to share the app. onStart must run on each launch before showRateDialogIfNeeded,
 * since the decision reads static copies that only onStart refreshes. The dialog's answers either
 * stop future prompts or reset the counters so prompting starts over.
 */
package com.melnozo.application.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.melnozo.application.R;

import java.util.Date;

public class ShareViaHelper {

    private static final String TAG = "MLOG: " + ShareViaHelper.class.getSimpleName();

    private static final String PREF_NAME = "ShareSanta";

    private static final String KEY_INSTALL_DATE = "santa_install_date";
    private static final String KEY_START_TIMES = "santa_start_times";
    private static final String KEY_OPT_OUT = "santa_opt_out";
    public static final int INSTALL_DAYS = 7;
    public static final int LAUNCH_TIMES = 10;

    /**
     * Cached from preferences by onStart. Until then installDate is the class-load time and
     * startTimes is 0, so no prompt appears.
     */
    private static Date installDate = new Date();
    private static int startTimes = 0;
    private static boolean optOut = false;

    /**
     * The install date is written only when it is missing, which happens again after
     * clearSharedPreferences removes it.
     */
    public static void onStart(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L) {
            Date d = new Date();
            editor.putLong(KEY_INSTALL_DATE, d.getTime());
            Log.d(TAG, "First install: " + d.toString());
        }

        int launch_count = pref.getInt(KEY_START_TIMES, 0);
        launch_count++;
        editor.putInt(KEY_START_TIMES, launch_count);
        Log.d(TAG, "Start times; " + launch_count);

        // Committed before reading back, so the cached fields see this launch's values.
        editor.commit();

        installDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
        startTimes = pref.getInt(KEY_START_TIMES, 0);
        optOut = pref.getBoolean(KEY_OPT_OUT, false);
    }

    public static void showRateDialogIfNeeded(Context context) {
        if (shouldShowRateDialog()) {
            showRateDialog(context);
        }
    }

    /**
     * Shown when the user has not opted out and there have been either at least LAUNCH_TIMES
     * launches or INSTALL_DAYS since install.
     */
    private static boolean shouldShowRateDialog() {
        boolean show = false;
        if (!optOut) {
            if (startTimes >= LAUNCH_TIMES) {
                show = true;
            } else {
                // The int part 7*24*60*60 is 604,800, and the 1000L turns it into the long
                // 604,800,000 ms.
                long threshold = INSTALL_DAYS * 24 * 60 * 60 * 1000L;
                if (new Date().getTime() - installDate.getTime() >= threshold) {
                    show = true;
                }
            }
        }
        return show;
    }

    /**
     * Each choice writes preferences only, so the cached optOut changes only at the next onStart.
     */
    public static void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.label_share_dialog_title);
        builder.setMessage(R.string.label_share_dialog_message);
        builder.setPositiveButton(R.string.label_share_dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        context.getResources().getString(R.string.label_share_text));
                context.startActivity(Intent.createChooser(sendIntent, context.getResources()
                        .getString(R.string.label_share_via)));
                // Sharing counts as a final answer, just as declining does.
                setOptOut(context, true);
            }

        });
        builder.setNeutralButton(R.string.label_share_dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removing both counters restarts the day and launch thresholds from the next
                // onStart.
                clearSharedPreferences(context);
            }

        });
        builder.setNegativeButton(R.string.label_share_dialog_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setOptOut(context, true);
            }

        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog without a choice is treated like the neutral button.
                clearSharedPreferences(context);
            }
        });

        builder.create().show();
    }

    /**
     * Leaves the opt-out flag untouched.
     */
    private static void clearSharedPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(KEY_INSTALL_DATE);
        editor.remove(KEY_START_TIMES);
        editor.commit();
    }

    private static void setOptOut(Context context, boolean optOut) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_OPT_OUT, optOut);
        editor.commit();
    }
}
