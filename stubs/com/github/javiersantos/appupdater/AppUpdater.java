// Stand-in for AppUpdater (not served here). The store that the real one asks for the latest
// version can't be reached from here, so this stand-in knows no version newer than the installed
// one: init() finds no update and shows nothing.
package com.github.javiersantos.appupdater;

import android.content.Context;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.Duration;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {

    public AppUpdater(Context context) {
    }

    /**
     * The setters ignore their arguments here, while the real AppUpdater keeps them for init().
     */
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
        return this;
    }

    public void init() {
    }
}
