/*
 * Starts an AppUpdater check against Google Play and shows any update as a snackbar that stays
 * until dismissed.
 */
package fr.braratec.pictureswatchface.utils;

import android.content.Context;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.Duration;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class UpdateUtils {

    public static void checkForUpdate(final Context context) {
        AppUpdater appUpdater = new AppUpdater(context);
        appUpdater.setDisplay(Display.SNACKBAR);
        appUpdater.setDuration(Duration.INDEFINITE);
        appUpdater.setUpdateFrom(UpdateFrom.GOOGLE_PLAY);
        // showEvery(1) offers the update on every check, and showAppUpdated(false) stays silent
        // when the installed version is current.
        appUpdater.showEvery(1);
        appUpdater.showAppUpdated(false);
        appUpdater.init();
    }
}
