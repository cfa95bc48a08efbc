// Stand-in for AppUpdater (not served here). The store that the real one asks for the latest
// version can't be reached from here, so this stand-in knows no version newer than the installed
// one: init() finds no update and, unless showAppUpdated(true) asked to hear so, shows nothing.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.Duration;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {

    private final Context mContext;
    private boolean mShowAppUpdated;

    public AppUpdater(Context context) {
        mContext = context;
    }

    public AppUpdater setDisplay(Display display) {
        return this;
    }

    public AppUpdater setDuration(Duration duration) {
        return this;
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdater showEvery(int times) {
        return this;
    }

    public AppUpdater showAppUpdated(boolean showAppUpdated) {
        mShowAppUpdated = showAppUpdated;
        return this;
    }

    public void init() {
        if (mShowAppUpdated) {
            Toast.makeText(mContext, installedVersion() + " is up to date", Toast.LENGTH_SHORT).show();
        }
    }

    private String installedVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
