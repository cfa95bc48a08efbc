// Stand-in for RateThisApp (not served here): counts the launches and keeps the first launch's
// time in SharedPreferences, and shows a rating prompt once both thresholds of its Config are
// reached, until the user answers it.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * onStart keeps launch counts and the first-launch time in one private preferences file, and
 * showRateDialogIfNeeded checks them against the Config from init; either dialog button then ends
 * all prompting.
 */
public class RateThisApp {

    private static final String PREFS = "rating_prompt";
    private static final String KEY_INSTALL_DATE = "first_launch";
    private static final String KEY_LAUNCH_TIMES = "launches";
    private static final String KEY_OPT_OUT = "answered";

    /** Given by the application's init before any screen starts. */
    private static Config sConfig;

    public static class Config {

        private final int mCriteriaInstallDays;
        private final int mCriteriaLaunchTimes;
        private int mTitleId;
        private int mMessageId;

        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
            mCriteriaInstallDays = criteriaInstallDays;
            mCriteriaLaunchTimes = criteriaLaunchTimes;
        }

        public void setTitle(int stringId) {
            mTitleId = stringId;
        }

        public void setMessage(int stringId) {
            mMessageId = stringId;
        }
    }

    public static void init(Config config) {
        sConfig = config;
    }

    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        long installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - installDate);
        return prefs.getInt(KEY_LAUNCH_TIMES, 0) >= sConfig.mCriteriaLaunchTimes
                && days >= sConfig.mCriteriaInstallDays;
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        if (!shouldShowRateDialog(context)) {
            return false;
        }
        DialogInterface.OnClickListener optOut = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_OPT_OUT, true).apply();
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(sConfig.mTitleId)
                .setMessage(sConfig.mMessageId)
                .setPositiveButton(android.R.string.ok, optOut)
                .setNegativeButton(android.R.string.cancel, optOut)
                .show();
        return true;
    }
}
