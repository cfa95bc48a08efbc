/*
 * Stores one notification flag in private shared preferences as a JSON string and reads it back.
 * getLocaleConfiguration deserializes the saved string when one exists; otherwise it builds a
 * fresh object whose flag comes from an integer resource. Both accessors are static synchronized,
 * so they lock the same class object and a read and a save never run at once.
 */
package fr.braratec.pictureswatchface.utils;

import android.content.Context;
import android.content.SharedPreferences;

import fr.braratec.pictureswatchface.R;

public class LocaleConfigurationUtils {

    private static final String TAG = "LocaleConfigurationUtils";

    //----------------------------------------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------------------------------------

    private static final String PRIVATE_PREFS             = "PicturesWatchFacePrefs";

    // User prefs
    private static final String PREF_LOCALE_CONFIG        = PRIVATE_PREFS + ".locale_config";

    public static class LocaleConfiguration {
        private boolean mNotificationEnabled;

        public LocaleConfiguration(Context context){
            // A resource value of 1 enables notifications; any other value, such as 0 or 2, leaves
            // them disabled.
            mNotificationEnabled = (context.getResources().getInteger(R.integer.config_default_enable_notifications) == 1);
        }

        public boolean isNotificationEnabled() {
            return mNotificationEnabled;
        }

        public void setNotificationEnabled(boolean enabled) {
            this.mNotificationEnabled = enabled;
        }

        @Override
        public String toString() {
            return "Locale Configuration :" +
                "\nnotificationEnabled = " + isNotificationEnabled();
        }
    }

    /**
     * Saved locale config, or a default one built from resources when none is saved.
     */
    public static synchronized LocaleConfiguration getLocaleConfiguration(Context context) {
        Logger.v(TAG, "getLocaleConfiguration");

        // Get saved preference value
        SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
        // The null default stands for "never saved", which selects the resource-based default
        // below.
        String configStr = prefs.getString(PREF_LOCALE_CONFIG, null);

        return configStr == null ?
            new LocaleConfiguration(context) :
            JsonSerializer.deserialize(configStr, LocaleConfiguration.class);
    }

    /**
     * Save locale config into shared prefs.
     */
    public static synchronized void saveLocaleConfiguration(Context context, LocaleConfiguration config) {
        Logger.v(TAG, "saveLocaleConfiguration.config=" + config);

        SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The whole object goes under a single key as one JSON string, so each save fully replaces
        // the earlier configuration.
        editor.putString(PREF_LOCALE_CONFIG, JsonSerializer.serialize(config));
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }
}
