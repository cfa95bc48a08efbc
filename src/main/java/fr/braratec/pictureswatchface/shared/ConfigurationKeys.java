package fr.braratec.pictureswatchface.shared;

public class ConfigurationKeys
{

  /**
   * Pictures watch face config path with feature.
   */
  public static final String PATH_WITH_FEATURE = "/pictures_watch_face_config/Config";

  /**
   * Type of a setting.
   */
  public enum SettingType {
    /**
     * INNER settings carry no request code, label or settings index; see MainSettingsEnum.
     */
    INNER,
    COLOR,
    DIMEN,
    BOOLEAN,
    APPLICATION,
    TYPEFACE,
    DATE_FORMAT,
    PICTURE,
    PICTURE_INDEX,
    APPLICATIONS;
  }
}
