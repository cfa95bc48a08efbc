/*
 * Lists the settings screens, each tied to three resources: a short category title, a string array
 * of item labels and a typed array of item icons. The getters resolve those IDs against the given
 * Context on each call instead of caching the results.
 */
package fr.braratec.pictureswatchface.settings;

import android.content.Context;
import android.content.res.TypedArray;

import fr.braratec.pictureswatchface.R;

public enum SettingsScreen {

    CIRCLES     (R.string.setting_category_circles_reduced, R.array.circles_settings_array, R.array.circles_icons_array),
    CLOCK       (R.string.setting_category_clock_reduced, R.array.clock_settings_array, R.array.clock_icons_array),
    DATE        (R.string.setting_category_date_reduced, R.array.date_settings_array, R.array.date_icons_array),
    BACKGROUND  (R.string.setting_category_background_reduced, R.array.background_settings_array, R.array.background_icons_array),
    TYPEFACE    (R.string.setting_category_typeface_reduced, R.array.typeface_settings_array, R.array.typeface_icons_array),
    BLUR        (R.string.setting_category_blur_reduced, R.array.blur_settings_array, R.array.blur_icons_array),
    GESTURE     (R.string.setting_category_gesture_reduced, R.array.gesture_settings_array, R.array.gesture_icons_array),
    MORE        (R.string.setting_category_more_reduced, R.array.more_settings_array, R.array.more_icons_array);

    private int categoryRes;
    private int labelsArrayRes;
    private int iconsArrayRes;

    SettingsScreen(int catRes, int labRes, int icRes) {
        categoryRes     = catRes;
        labelsArrayRes  = labRes;
        iconsArrayRes   = icRes;
    }

    public String getCategory(Context context) {
        return context.getString(categoryRes);
    }

    public String[] getLabels(Context context) {
        return context.getResources().getStringArray(labelsArrayRes);
    }

    /**
     * obtainTypedArray returns a new TypedArray on each call, which the caller should recycle when
     * done; the adapter reads its icons at the same positions as the labels from getLabels.
     */
    public TypedArray getIcons(Context context) {
        return context.getResources().obtainTypedArray(iconsArrayRes);
    }
}
