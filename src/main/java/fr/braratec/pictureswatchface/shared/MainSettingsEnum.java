/*
 * Catalogue of watch-face settings. Each entry bundles its value type, the request code that
 * identifies it, the key it is stored under, a label resource, a default-value resource and its
 * position in a settings list. The first three entries are internal, with label 0 and index -1,
 * and sit outside the configurable list. Configurable entries are grouped, and the index restarts
 * at 0 in each group. Values are fixed at class load and read through getters, apart from the
 * public mRequestCode field.
 */
package fr.braratec.pictureswatchface.shared;

import android.content.Context;

import fr.braratec.pictureswatchface.R;
import fr.braratec.pictureswatchface.shared.ConfigurationKeys.SettingType;

/**
 * Implementing RequestCodes brings its constants into scope, which is why the entries below name
 * codes such as SECONDS_REQUEST_CODE without qualification.
 */
public enum MainSettingsEnum implements RequestCodes {

  // -- Inner (internally saved)
  WEAR_DIMENSION_SETTING(SettingType.INNER, 0, "WEAR_DIMENSION", 0, 0, -1),
  /**
   * Inner entries carry 0 for both label and default, so only their type and data key are
   * meaningful; neither getLabel nor resolving getDefaultValue applies to them.
   */
  WEAR_FORMAT_SETTING(SettingType.INNER, 0, "WEAR_FORMAT", 0, 0, -1),
  /**
   * Typed BOOLEAN like a configurable switch, yet request code 0 and index -1 keep it out of the
   * configurable list, while its default is still an integer resource.
   */
  PREFER_BACKGROUND_COLOR(SettingType.BOOLEAN, 0, "PREFER_BACKGROUND_COLOR", 0, R.integer.config_default_background_prefer_color, -1),

  // ================================================================
  //  Configurable settings
  // ================================================================
  // -- Standard settings
  AVAILABLE_APPLICATIONS(SettingType.APPLICATIONS, APPLICATIONS_REQUEST_CODE, "APPLICATIONS", R.string.setting_name_tapsforapp_app, 0, -1),

  /**
   * The third argument is the storage key and the fourth the label. Indexes 0 to 8, from
   * SECONDS_COLOR_SETTING to ENABLE_ROUND_CAP_SETTING, form one group.
   */
  SECONDS_COLOR_SETTING(SettingType.COLOR, SECONDS_REQUEST_CODE, "SECONDS_COLOR", R.string.setting_name_seconds_color_reduced, R.color.config_default_seconds_circle, 0),
  MINUTES_COLOR_SETTING(SettingType.COLOR, MINUTES_REQUEST_CODE, "MINUTES_COLOR", R.string.setting_name_minutes_color_reduced, R.color.config_default_minutes_circle, 1),
  HOURS_COLOR_SETTING(SettingType.COLOR, HOURS_REQUEST_CODE, "HOURS_COLOR", R.string.setting_name_hours_color_reduced, R.color.config_default_hours_circle, 2),
  ALPHA_SETTING(SettingType.DIMEN, ALPHA_REQUEST_CODE, "ALPHA", R.string.setting_name_alpha_reduced, R.integer.config_default_alpha_value, 3),
  CIRCLES_SIZE_SETTING(SettingType.DIMEN, CIRCLE_SIZE_REQUEST_CODE, "CIRCLE_SIZE", R.string.setting_name_circle_size_reduced, R.integer.config_default_circle_stroke, 4),
  CIRCLES_OFFSET_SETTING(SettingType.DIMEN, CIRCLE_OFFSET_REQUEST_CODE, "CIRCLE_OFFSET", R.string.setting_name_circle_offset_reduced, R.integer.config_default_circle_nest_offset, 5),
  /**
   * BOOLEAN entries take an integer-resource default while COLOR entries take a color resource, so
   * a default must be resolved according to getType.
   */
  ENABLE_SHADERS_SETTING(SettingType.BOOLEAN, ENABLE_SHADERS_REQUEST_CODE, "ENABLE_SHADERS", R.string.setting_name_enable_shaders_reduced, R.integer.config_default_enable_shaders, 6),
  SHADER_COLOR_SETTING(SettingType.COLOR, SHADER_REQUEST_CODE, "SHADER_COLOR", R.string.setting_name_shader_color_reduced, R.color.config_default_shader, 7),
  ENABLE_ROUND_CAP_SETTING(SettingType.BOOLEAN, ENABLE_ROUND_CAP_REQUEST_CODE, "ENABLE_ROUND_CAP", R.string.setting_name_enable_stroke_cap_round_reduced, R.integer.config_default_enable_stroke_cap_round, 8),

  /**
   * The index restarts at 0 here, so CLOCK_COLOR_SETTING and SECONDS_COLOR_SETTING both have index
   * 0; an index identifies an entry only together with its group.
   */
  CLOCK_COLOR_SETTING(SettingType.COLOR, CLOCK_COLOR_REQUEST_CODE, "CLOCK_COLOR", R.string.setting_name_clock_color_reduced, R.color.config_default_clock_color, 0),
  CLOCK_SIZE_SETTING(SettingType.DIMEN, CLOCK_SIZE_REQUEST_CODE, "CLOCK_SIZE", R.string.setting_name_clock_size_reduced, R.integer.config_default_clock_size, 1),
  ENABLE_CLOCK_FORMAT_24_SETTING(SettingType.BOOLEAN, ENABLE_CLOCK_24_REQUEST_CODE, "ENABLE_CLOCK_24", R.string.setting_name_enable_clock_format_24_reduced_wear, R.integer.config_default_enable_clock_format_24, 2),
  ENABLE_DISPLAY_AM_PM_SETTING(SettingType.BOOLEAN, ENABLE_DISPLAY_AM_PM_REQUEST_CODE, "ENABLE_DISPLAY_AM_PM", R.string.setting_name_enable_display_am_pm_reduced, R.integer.config_default_enable_display_am_pm, 3),
  AM_PM_SIZE_SETTING(SettingType.DIMEN, AM_PM_SIZE_REQUEST_CODE, "AM_PM_SIZE", R.string.setting_name_am_pm_size_reduced, R.integer.config_default_am_pm_size, 4),
  AM_PM_OFFSET_SETTING(SettingType.DIMEN, AM_PM_OFFSET_REQUEST_CODE, "AM_PM_OFFSET", R.string.setting_name_am_pm_offset_reduced, R.integer.config_default_am_pm_offset, 5),

  ENABLE_DATE_SETTING(SettingType.BOOLEAN, ENABLE_DATE_REQUEST_CODE, "ENABLE_DATE", R.string.setting_name_enable_date_reduced, R.integer.config_default_enable_date, 0),
  DATE_SIZE_SETTING(SettingType.DIMEN, DATE_SIZE_REQUEST_CODE, "DATE_SIZE", R.string.setting_name_date_size_reduced, R.integer.config_default_date_size, 1),
  DATE_OFFSET_SETTING(SettingType.DIMEN, DATE_OFFSET_REQUEST_CODE, "DATE_OFFSET", R.string.setting_name_date_offset_reduced, R.integer.config_default_date_offset, 2),
  DATE_FORMAT_SETTING(SettingType.DATE_FORMAT, DATE_FORMAT_REQUEST_CODE, "DATE_FORMAT", R.string.setting_name_date_format_reduced, R.integer.config_default_date_format, 3),

  PICTURE_CACHING_SELECTION(SettingType.PICTURE_INDEX, PICTURE_CACHING_REQUEST_CODE, "PICTURE_CACHING_SELECTION", R.string.setting_name_picture_history_reduced, R.integer.config_default_picture_selected_on_cache, 0),
  PICTURE_QUALITY_SETTING(SettingType.DIMEN, PICTURE_QUALITY_REQUEST_CODE, "PICTURE_QUALITY", R.string.setting_name_picture_quality_reduced, R.integer.config_default_picture_quality_factor, 1),
  ENABLE_SLIDE_SHOW_SETTING(SettingType.BOOLEAN, ENABLE_SLIDE_SHOW_REQUEST_CODE, "ENABLE_SLIDE_SHOW", R.string.setting_name_enable_slide_show_reduced, R.integer.config_default_enable_slide_show, 2),
  SLIDE_SHOW_INTERVAL_SETTING(SettingType.DIMEN, SLIDE_SHOW_INTERVAL_REQUEST_CODE, "SLIDE_SHOW_INTERVAL", R.string.setting_name_slide_show_interval_reduced, R.integer.config_default_slide_show_interval, 3),

  BACKGROUND_SETTING(SettingType.COLOR, BACKGROUND_REQUEST_CODE, "BACKGROUND_COLOR", R.string.setting_name_background_reduced, R.color.config_default_wear_background, 4),
  ENABLE_CLOCK_CIRCLE_SETTING(SettingType.BOOLEAN, ENABLE_CLOCK_CIRCLE_REQUEST_CODE, "ENABLE_CLOCK_CIRCLE", R.string.setting_name_enable_clock_circle, R.integer.config_default_enable_circle, 5),
  /**
   * Keys are the strings passed here, not the constant names: this entry stores under
   * KEY_CLOCK_BACKGROUND and BACKGROUND_SETTING under BACKGROUND_COLOR.
   */
  CLOCK_BACKGROUND_COLOR_SETTING(SettingType.COLOR, CLOCK_BACKGROUND_REQUEST_CODE, "KEY_CLOCK_BACKGROUND", R.string.setting_name_clock_background_color_reduced, R.color.config_default_clock_background, 6),

  // -- Advanced settings
  TYPEFACE_SETTING(SettingType.TYPEFACE, TYPEFACE_REQUEST_CODE, "TYPEFACE", R.string.setting_name_typeface_reduced, R.integer.config_default_typeface, 0),
  /**
   * This entry and TYPEFACE_SETTING both have index 0, and the advanced indexes restart again at
   * ENABLE_TAPSFORAPP_SETTING and ENABLE_ANIMATIONS_SETTING.
   */
  ENABLE_CLOCK_BLUR_SETTING(SettingType.BOOLEAN, ENABLE_CLOCK_BLUR_REQUEST_CODE, "ENABLE_CLOCK_BLUR", R.string.setting_name_enable_clock_blur_reduced, R.integer.config_default_enable_clock_blur, 0),
  CLOCK_BLUR_COLOR_SETTING(SettingType.COLOR, CLOCK_BLUR_REQUEST_CODE, "CLOCK_BLUR", R.string.setting_name_clock_blur_reduced, R.color.config_default_clock_blur, 1),
  CLOCK_BLUR_INTENSITY_SETTING(SettingType.DIMEN, CLOCK_BLUR_INTENSITY_REQUEST_CODE, "CLOCK_BLUR_INTENSITY", R.string.setting_name_clock_blur_intensity_reduced, R.integer.config_default_clock_blur_intensity, 2),
  ENABLE_CIRCLES_BLUR_SETTING(SettingType.BOOLEAN, ENABLE_CIRCLES_BLUR_REQUEST_CODE, "ENABLE_CIRCLES_BLUR", R.string.setting_name_enable_circles_blur_reduced, R.integer.config_default_enable_circles_blur, 3),
  CIRCLES_BLUR_INTENSITY_SETTING(SettingType.DIMEN, CIRCLES_BLUR_INTENSITY_REQUEST_CODE, "CIRCLES_BLUR_INTENSITY", R.string.setting_name_circles_blur_intensity_reduced, R.integer.config_default_circles_blur_intensity, 4),
  ENABLE_TAPSFORAPP_SETTING(SettingType.BOOLEAN, ENABLE_TAPSFORAPP_REQUEST_CODE, "ENABLE_TAPSFORAPP", R.string.setting_name_enable_tapsforapp_reduced, R.integer.config_default_enable_tapsforapp, 0),
  /**
   * The default here is a string resource rather than an integer or color one.
   */
  TAPSFORAPP_APP_SETTING(SettingType.APPLICATION, TAPSFORAPP_APP_REQUEST_CODE, "TAPSFORAPP_APP", R.string.setting_name_tapsforapp_app_reduced, R.string.config_default_tapsforapp_app_name, 1),
  ENABLE_ANIMATIONS_SETTING(SettingType.BOOLEAN, ENABLE_ANIMATIONS_REQUEST_CODE, "ENABLE_ANIMATIONS", R.string.setting_name_enable_animations_reduced, R.integer.config_default_enable_animations, 0),
  ECO_MODE_SETTING(SettingType.DIMEN, ECO_MODE_REQUEST_CODE, "ECO_MODE", R.string.setting_name_eco_mode_reduced, R.integer.config_default_eco_mode, 1),
  ENABLE_NOTIFICATIONS_SETTING(SettingType.BOOLEAN, ENABLE_NOTIFICATIONS_REQUEST_CODE, "ENABLE_NOTIFICATIONS", R.string.setting_name_enable_notifications_reduced, R.integer.config_default_enable_notifications, 2),
  ;

  private SettingType mType;
  /**
   * Public and mutable, unlike the other fields; getRequestCode returns this same value.
   */
  public int          mRequestCode;
  private int         mLabelRes;
  /**
   * A resource id (integer, color or string resource), not the value itself; 0 for the entries
   * without a default.
   */
  private int         mDefaultValue;
  private String      mDataKey;
  /**
   * Position inside the entry's settings group, or -1 for entries outside the configurable list.
   */
  private int         mIndexOnSettings;

  /**
   * labelRes, defaultValue and indexOnSettings are all ints, so swapping them in an entry still
   * compiles; the order is type, request code, key, label, default, index.
   */
  MainSettingsEnum(SettingType type, int requestCode, String dataKey, int labelRes, int defaultValue, int indexOnSettings) {
    mType = type;
    mRequestCode = requestCode;
    mLabelRes = labelRes;
    mDefaultValue = defaultValue;
    mDataKey = dataKey;
    mIndexOnSettings = indexOnSettings;
  }

  public SettingType getType() {
    return mType;
  }

  public int getRequestCode() {
    return mRequestCode;
  }

  /**
   * Resolves the label resource through the given context on each call, so the text follows that
   * context's resources.
   */
  public String getLabel(Context context) {
    return context.getString(mLabelRes);
  }

  /**
   * Returns a resource id, which the caller reads with the Resources method that matches getType.
   */
  public int getDefaultValue() {
    return mDefaultValue;
  }

  public String getDataKey() {
    return mDataKey;
  }

  public int getIndexOnSettings() {
    return mIndexOnSettings;
  }
}
