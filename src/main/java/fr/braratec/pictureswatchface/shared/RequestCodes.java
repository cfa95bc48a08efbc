/*
 * Integer codes identifying each configurable setting. MainSettingsEnum implements this interface
 * so its entries can name the codes unqualified. All 38 values are distinct, and each is used by
 * exactly one MainSettingsEnum entry; the internal entries use 0, which no constant takes.
 */
package fr.braratec.pictureswatchface.shared;

/**
 * Requests codes of all settings.
 */
public interface RequestCodes {

  /**
   * These three codes below 1000 sit outside the otherwise consecutive 1000 to 1034 run; a new
   * code must avoid every value already here, and 0.
   */
  int APPLICATIONS_REQUEST_CODE                     = 998;
  int PICTURE_CACHING_REQUEST_CODE                  = 997;
  int PICTURE_QUALITY_REQUEST_CODE                  = 999;
  int BACKGROUND_REQUEST_CODE                       = 1000;
  int CLOCK_COLOR_REQUEST_CODE                      = 1001;
  int CLOCK_BACKGROUND_REQUEST_CODE                 = 1002;
  int SECONDS_REQUEST_CODE                          = 1003;
  int MINUTES_REQUEST_CODE                          = 1004;
  int HOURS_REQUEST_CODE                            = 1005;
  int SHADER_REQUEST_CODE                           = 1006;
  int CLOCK_BLUR_REQUEST_CODE                       = 1007;
  int CLOCK_BLUR_INTENSITY_REQUEST_CODE             = 1008;
  int TYPEFACE_REQUEST_CODE                         = 1009;
  int ALPHA_REQUEST_CODE                            = 1010;
  int CLOCK_SIZE_REQUEST_CODE                       = 1011;
  int DATE_SIZE_REQUEST_CODE                        = 1012;
  int DATE_OFFSET_REQUEST_CODE                      = 1013;
  int AM_PM_SIZE_REQUEST_CODE                       = 1014;
  int AM_PM_OFFSET_REQUEST_CODE                     = 1015;
  int CIRCLE_SIZE_REQUEST_CODE                      = 1016;
  int CIRCLE_OFFSET_REQUEST_CODE                    = 1017;
  int DATE_FORMAT_REQUEST_CODE                      = 1018;
  int ENABLE_CLOCK_24_REQUEST_CODE                  = 1019;
  int ENABLE_DISPLAY_AM_PM_REQUEST_CODE             = 1020;
  int ENABLE_DATE_REQUEST_CODE                      = 1021;
  int ENABLE_ANIMATIONS_REQUEST_CODE                = 1022;
  int ENABLE_SHADERS_REQUEST_CODE                   = 1023;
  int ENABLE_CLOCK_CIRCLE_REQUEST_CODE              = 1024;
  int ENABLE_CLOCK_BLUR_REQUEST_CODE                = 1025;
  int ECO_MODE_REQUEST_CODE                         = 1026;
  int ENABLE_NOTIFICATIONS_REQUEST_CODE             = 1027;
  int ENABLE_TAPSFORAPP_REQUEST_CODE                = 1028;
  int TAPSFORAPP_APP_REQUEST_CODE                   = 1029;
  int ENABLE_CIRCLES_BLUR_REQUEST_CODE              = 1030;
  int CIRCLES_BLUR_INTENSITY_REQUEST_CODE           = 1031;
  int ENABLE_SLIDE_SHOW_REQUEST_CODE                = 1032;
  int SLIDE_SHOW_INTERVAL_REQUEST_CODE              = 1033;
  /**
   * Interface fields are implicitly public, static and final, so each value here is a compile-time
   * constant inlined into the MainSettingsEnum entry arguments.
   */
  int ENABLE_ROUND_CAP_REQUEST_CODE                 = 1034;
}
