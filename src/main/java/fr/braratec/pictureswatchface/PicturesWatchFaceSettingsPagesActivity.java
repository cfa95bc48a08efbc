/*
 * Shows the watch face settings as one row of pages, with one page per SettingsScreen value. Each
 * page is a SettingsFragment that lists setting types beside their current values. A Wearable
 * GoogleApiClient is connected in onStart and disconnected in onStop. After each connect, the
 * stored configuration DataMap is fetched and wrapped in a UserConfiguration. It is then split
 * into paired type and value lists per screen, and a new pager adapter is installed. Results from
 * the picker activities arrive in onActivityResult, which writes the value into the configuration,
 * refreshes the row on the cached fragment, and submits the settings. The adapter and the result
 * handler share one fragment cache, so both reach the same instance for a screen.
 */
package fr.braratec.pictureswatchface;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import fr.braratec.pictureswatchface.fragments.SettingsFragment;
import fr.braratec.pictureswatchface.settings.SettingsScreen;
import fr.braratec.pictureswatchface.shared.MainSettingsEnum;
import fr.braratec.pictureswatchface.shared.PackagesUtils;
import fr.braratec.pictureswatchface.shared.RequestCodes;
import fr.braratec.pictureswatchface.shared.UserConfiguration;
import fr.braratec.pictureswatchface.utils.LocaleConfigurationUtils;
import fr.braratec.pictureswatchface.utils.Logger;
import fr.braratec.pictureswatchface.utils.WatchFaceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PicturesWatchFaceSettingsPagesActivity extends Activity {
    private static final String TAG = "PWFSettingsPagesActivity";
    /**
     * Looked up and bound to the pager inside the fetch callback, again each time a configuration
     * arrives, rather than in onCreate.
     */
    private DotsPageIndicator mDotsPageIndicator;
    /**
     * Built once in onCreate and reused for every connect in onStart and disconnect in onStop.
     */
    private GoogleApiClient mGoogleApiClient;
    private GridViewPager mViewPager;
    /**
     * Replaced by a new instance each time a configuration is fetched and null before the first
     * fetch. onActivityResult reaches the page fragments through it.
     */
    private ScreenSlidePagerAdapter mPagerAdapter;
    /**
     * Null until the fetch callback runs. buildArraysFromConfiguration and every case of
     * onActivityResult read it, so they depend on that callback having run first.
     */
    private UserConfiguration mConfiguration;
    /**
     * Resolved once in onCreate and handed out unchanged through getLocaleConfiguration.
     */
    private LocaleConfigurationUtils.LocaleConfiguration mLocaleConfiguration;

    /**
     * Holds one fragment per screen. The adapter fills it, and onActivityResult updates rows on
     * the cached instances. It is cleared whenever new lists are built, so a fragment built from
     * older lists is not handed out again.
     */
    private HashMap<SettingsScreen, SettingsFragment> mFragmentsMap;
    /**
     * Each screen has a types list and a values list paired by position: entry i of a types list
     * names the setting whose current value is entry i of the matching values list.
     */
    private ArrayList<MainSettingsEnum> mCirclesSettingsTypes;
    private ArrayList<MainSettingsEnum> mClockSettingsTypes;
    private ArrayList<MainSettingsEnum> mDateSettingsTypes;
    private ArrayList<MainSettingsEnum> mBackgroundSettingsTypes;
    private ArrayList<MainSettingsEnum> mTypefaceSettingsTypes;
    private ArrayList<MainSettingsEnum> mBlurSettingsTypes;
    private ArrayList<MainSettingsEnum> mGestureSettingsTypes;
    private ArrayList<MainSettingsEnum> mMoreSettingsTypes;
    /**
     * Values are kept as Object because one list mixes ints (colors, sizes, 1/0 flags) with the
     * results of other configuration getters, such as the picture selection and the chosen
     * application.
     */
    private ArrayList<Object> mCirclesSettingsValues;
    private ArrayList<Object> mClockSettingsValues;
    private ArrayList<Object> mDateSettingsValues;
    private ArrayList<Object> mBackgroundSettingsValues;
    private ArrayList<Object> mTypefaceSettingsValues;
    private ArrayList<Object> mBlurSettingsValues;
    private ArrayList<Object> mGestureSettingsValues;
    private ArrayList<Object> mMoreSettingsValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout supplies the settings_pager view found below and the dots_page_indicator view
        // looked up later in the fetch callback.
        setContentView(R.layout.settings_pager_layout);

        // Init locale configuration
        mLocaleConfiguration = LocaleConfigurationUtils.getLocaleConfiguration(this);

        // Init vars
        mFragmentsMap = new HashMap<>(SettingsScreen.values().length);

        // Init views
        mViewPager = findViewById(R.id.settings_pager);

        // Init GApi client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // Runs after each successful connect, so every onStart that connects leads
                        // to a new fetch and a full rebuild of the lists, the cache and the
                        // adapter.
                        Logger.d(TAG, "onConnected: " + connectionHint);
                        // The DataMap arrives through a callback, so the pager has no adapter of
                        // its own until this callback fires for the first time.
                        WatchFaceUtils.fetchConfigDataMap(mGoogleApiClient,
                                new WatchFaceUtils.FetchConfigDataMapCallback() {
                                    @Override
                                    public void onConfigDataMapFetched(DataMap config) {
                                        // Replaces any earlier configuration. The lists built next
                                        // are read from this instance, and it is built with the
                                        // same client the activity uses.
                                        mConfiguration = new UserConfiguration(PicturesWatchFaceSettingsPagesActivity.this, mGoogleApiClient, config);
                                        // Must run before the adapter is created, because the
                                        // adapter's getFragment hands these lists to each new
                                        // fragment.
                                        buildArraysFromConfiguration();
                                        // The cached fragments hold the former lists.
                                        mFragmentsMap.clear();
                                        // With the cache emptied just above, the first getFragment
                                        // calls on this new adapter build fragments from the lists
                                        // that were just rebuilt.
                                        mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
                                        mViewPager.setAdapter(mPagerAdapter);
                                        mDotsPageIndicator = findViewById(R.id.dots_page_indicator);
                                        // The indicator is attached after the adapter is set, so
                                        // it is bound to a pager that already has this
                                        // configuration's pages.
                                        mDotsPageIndicator.setPager(mViewPager);
                                        // Moves the indicator to the top of the drawing order
                                        // among its sibling views, so the pager is not drawn over
                                        // it.
                                        mDotsPageIndicator.bringToFront();
                                        mDotsPageIndicator.setDotFadeWhenIdle(false);
                                    }
                                });
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Only logged. No state is reset, so the current adapter, cache and
                        // configuration stay as they are.
                        Logger.d(TAG, "onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult result) {
                        // Only logged. If the first connection fails, the fetch never runs and the
                        // pager is left without an adapter.
                        Logger.d(TAG, "onConnectionFailed: " + result);
                    }
                })
                .addApi(Wearable.API)
                .build();
    }

    /**
     * Rebuilds all sixteen lists, eight types and eight values, from mConfiguration, assigning new
     * list objects instead of clearing the old ones. Each boolean setting is stored as 1 for true
     * and 0 for false. For example, enabled shaders add 1 at position 6 of the circle values,
     * opposite ENABLE_SHADERS_SETTING at position 6 of the circle types.
     */
    private void buildArraysFromConfiguration() {
        // Circle settings values
        mCirclesSettingsValues = new ArrayList<>();
        // Nine circle values, matched one for one by the nine circle types added below. A new
        // setting has to be added to both lists at the same position.
        mCirclesSettingsValues.add(mConfiguration.getSecCircleColor());
        mCirclesSettingsValues.add(mConfiguration.getMinCircleColor());
        mCirclesSettingsValues.add(mConfiguration.getHouCircleColor());
        mCirclesSettingsValues.add(mConfiguration.getAlpha());
        mCirclesSettingsValues.add(mConfiguration.getCircleStrokeWidth());
        mCirclesSettingsValues.add(mConfiguration.getCircleNestOffset());
        mCirclesSettingsValues.add(mConfiguration.isEnableShaders() ? 1 : 0);
        mCirclesSettingsValues.add(mConfiguration.getShaderColor());
        mCirclesSettingsValues.add(mConfiguration.isEnableRoundCaps() ? 1 : 0);

        // Circle settings types
        mCirclesSettingsTypes = new ArrayList<>();
        mCirclesSettingsTypes.add(MainSettingsEnum.SECONDS_COLOR_SETTING);
        mCirclesSettingsTypes.add(MainSettingsEnum.MINUTES_COLOR_SETTING);
        mCirclesSettingsTypes.add(MainSettingsEnum.HOURS_COLOR_SETTING);
        mCirclesSettingsTypes.add(MainSettingsEnum.ALPHA_SETTING);
        mCirclesSettingsTypes.add(MainSettingsEnum.CIRCLES_SIZE_SETTING);
        mCirclesSettingsTypes.add(MainSettingsEnum.CIRCLES_OFFSET_SETTING);
        mCirclesSettingsTypes.add(MainSettingsEnum.ENABLE_SHADERS_SETTING);
        mCirclesSettingsTypes.add(MainSettingsEnum.SHADER_COLOR_SETTING);
        mCirclesSettingsTypes.add(MainSettingsEnum.ENABLE_ROUND_CAP_SETTING);

        // Clock settings values
        mClockSettingsValues = new ArrayList<>();
        // Six clock values paired with the six clock types below: color, size, then the 24-hour
        // flag and AM/PM flag as 1/0, then the AM/PM size and offset.
        mClockSettingsValues.add(mConfiguration.getClockColor());
        mClockSettingsValues.add(mConfiguration.getClockSize());
        mClockSettingsValues.add(mConfiguration.isEnableClockFormat24() ? 1 : 0);
        mClockSettingsValues.add(mConfiguration.isEnableDisplayAmPm() ? 1 : 0);
        mClockSettingsValues.add(mConfiguration.getAmPmSize());
        mClockSettingsValues.add(mConfiguration.getAmPmOffset());

        // Clock settings types
        mClockSettingsTypes = new ArrayList<>();
        mClockSettingsTypes.add(MainSettingsEnum.CLOCK_COLOR_SETTING);
        mClockSettingsTypes.add(MainSettingsEnum.CLOCK_SIZE_SETTING);
        mClockSettingsTypes.add(MainSettingsEnum.ENABLE_CLOCK_FORMAT_24_SETTING);
        mClockSettingsTypes.add(MainSettingsEnum.ENABLE_DISPLAY_AM_PM_SETTING);
        mClockSettingsTypes.add(MainSettingsEnum.AM_PM_SIZE_SETTING);
        mClockSettingsTypes.add(MainSettingsEnum.AM_PM_OFFSET_SETTING);

        // Date settings values
        mDateSettingsValues = new ArrayList<>();
        // Four date values paired with four date types, with the enable flag first as 1/0.
        mDateSettingsValues.add(mConfiguration.isEnableDate() ? 1 : 0);
        mDateSettingsValues.add(mConfiguration.getDateSize());
        mDateSettingsValues.add(mConfiguration.getDateOffset());
        mDateSettingsValues.add(mConfiguration.getDateFormat());

        // Date settings types
        mDateSettingsTypes = new ArrayList<>();
        mDateSettingsTypes.add(MainSettingsEnum.ENABLE_DATE_SETTING);
        mDateSettingsTypes.add(MainSettingsEnum.DATE_SIZE_SETTING);
        mDateSettingsTypes.add(MainSettingsEnum.DATE_OFFSET_SETTING);
        mDateSettingsTypes.add(MainSettingsEnum.DATE_FORMAT_SETTING);

        // Background settings values
        mBackgroundSettingsValues = new ArrayList<>();
        // Seven background values paired with seven types, starting with the cached picture
        // selection. The two flags, slide show and clock circle, sit at positions 2 and 5 as 1/0.
        mBackgroundSettingsValues.add(mConfiguration.getSelectedPictureOnCache());
        mBackgroundSettingsValues.add(mConfiguration.getPictureQuality());
        mBackgroundSettingsValues.add(mConfiguration.isEnableSlideShow() ? 1 : 0);
        mBackgroundSettingsValues.add(mConfiguration.getSlideShowInterval());
        mBackgroundSettingsValues.add(mConfiguration.getBgColor());
        mBackgroundSettingsValues.add(mConfiguration.isEnableClockCircle() ? 1 : 0);
        mBackgroundSettingsValues.add(mConfiguration.getClockBgColor());

        // Background settings types
        mBackgroundSettingsTypes = new ArrayList<>();
        mBackgroundSettingsTypes.add(MainSettingsEnum.PICTURE_CACHING_SELECTION);
        mBackgroundSettingsTypes.add(MainSettingsEnum.PICTURE_QUALITY_SETTING);
        mBackgroundSettingsTypes.add(MainSettingsEnum.ENABLE_SLIDE_SHOW_SETTING);
        mBackgroundSettingsTypes.add(MainSettingsEnum.SLIDE_SHOW_INTERVAL_SETTING);
        mBackgroundSettingsTypes.add(MainSettingsEnum.BACKGROUND_SETTING);
        mBackgroundSettingsTypes.add(MainSettingsEnum.ENABLE_CLOCK_CIRCLE_SETTING);
        mBackgroundSettingsTypes.add(MainSettingsEnum.CLOCK_BACKGROUND_COLOR_SETTING);

        // Typeface settings values
        mTypefaceSettingsValues = new ArrayList<>();
        // The typeface page holds a single value and type pair.
        mTypefaceSettingsValues.add(mConfiguration.getTypeface());

        // Typeface settings types
        mTypefaceSettingsTypes = new ArrayList<>();
        mTypefaceSettingsTypes.add(MainSettingsEnum.TYPEFACE_SETTING);

        // Blur settings values
        mBlurSettingsValues = new ArrayList<>();
        // Five blur values paired with five types. The two enable flags, clock blur and circles
        // blur, sit at positions 0 and 3 as 1/0.
        mBlurSettingsValues.add(mConfiguration.isEnableClockBlur() ? 1 : 0);
        mBlurSettingsValues.add(mConfiguration.getClockBlurColor());
        mBlurSettingsValues.add(mConfiguration.getClockBlurIntensity());
        mBlurSettingsValues.add(mConfiguration.isEnableCirclesBlur() ? 1 : 0);
        mBlurSettingsValues.add(mConfiguration.getCirclesBlurIntensity());

        // Blur settings types
        mBlurSettingsTypes = new ArrayList<>();
        mBlurSettingsTypes.add(MainSettingsEnum.ENABLE_CLOCK_BLUR_SETTING);
        mBlurSettingsTypes.add(MainSettingsEnum.CLOCK_BLUR_COLOR_SETTING);
        mBlurSettingsTypes.add(MainSettingsEnum.CLOCK_BLUR_INTENSITY_SETTING);
        mBlurSettingsTypes.add(MainSettingsEnum.ENABLE_CIRCLES_BLUR_SETTING);
        mBlurSettingsTypes.add(MainSettingsEnum.CIRCLES_BLUR_INTENSITY_SETTING);

        // Gesture settings values
        mGestureSettingsValues = new ArrayList<>();
        // Two gesture entries: the enable flag as 1/0, then the chosen application exactly as the
        // configuration returns it.
        mGestureSettingsValues.add(mConfiguration.isEnableTapsForApp() ? 1 : 0);
        mGestureSettingsValues.add(mConfiguration.getTapsForAppApplication());

        // Gesture settings types
        mGestureSettingsTypes = new ArrayList<>();
        mGestureSettingsTypes.add(MainSettingsEnum.ENABLE_TAPSFORAPP_SETTING);
        mGestureSettingsTypes.add(MainSettingsEnum.TAPSFORAPP_APP_SETTING);

        // More settings values
        mMoreSettingsValues = new ArrayList<>();
        // Three entries: animations flag, eco mode and notifications flag, with both flags as 1/0.
        mMoreSettingsValues.add(mConfiguration.isEnableAnimations() ? 1 : 0);
        // Eco mode is kept as its enum ordinal, the same int form that ECO_MODE_REQUEST_CODE's
        // result writes into the ECO_MODE row.
        mMoreSettingsValues.add(mConfiguration.getEcoMode().ordinal());
        mMoreSettingsValues.add(mConfiguration.isEnableNotifications() ? 1 : 0);

        // More settings types
        mMoreSettingsTypes = new ArrayList<>();
        mMoreSettingsTypes.add(MainSettingsEnum.ENABLE_ANIMATIONS_SETTING);
        mMoreSettingsTypes.add(MainSettingsEnum.ECO_MODE_SETTING);
        mMoreSettingsTypes.add(MainSettingsEnum.ENABLE_NOTIFICATIONS_SETTING);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here pairs with the disconnect in onStop. A successful connect leads to
        // onConnected and a new configuration fetch.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // A connected client is disconnected, and a pending connection is cancelled; onStart
        // connects again.
        if (null != mGoogleApiClient) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.v(TAG, "onActivityResult.requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Any result code other than RESULT_OK, such as a cancelled picker, changes nothing and
        // submits nothing. For any RESULT_OK result, submitSettings runs once after the switch,
        // even for a request code that no case handles.
        if (resultCode == RESULT_OK) {
            // Each case reads one extra from data, with int extras defaulting to 0 when absent,
            // and writes it through a configuration setter. Most cases also refresh the matching
            // row on the screen's fragment. Every case uses data and mConfiguration, and most also
            // use mPagerAdapter, so a result needs the fetch callback to have run.
            switch (requestCode) {
                // TAPSFORAPP
                case RequestCodes.TAPSFORAPP_APP_REQUEST_CODE: {
                    // The picked package string is stored as an Application built with only its
                    // middle argument set.
                    String app = data.getStringExtra(ApplicationPickerActivity.RESULT_EXTRA_APPLICATION);
                    mConfiguration.setTapsForAppApplication(new PackagesUtils.Application(null, app, null));
                    // getFragment uses its row argument only for logging, so row 1 reaches the
                    // same cached fragment as the single row 0. The column is the screen's
                    // ordinal. If that page was never built, this call builds and caches it first.
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.GESTURE.ordinal());
                    // The enable row is set to 1 together with the app row, so the page shows the
                    // feature as on once an app is picked.
                    fragment.updateAt(MainSettingsEnum.ENABLE_TAPSFORAPP_SETTING.getIndexOnSettings(), 1);
                    fragment.updateAt(MainSettingsEnum.TAPSFORAPP_APP_SETTING.getIndexOnSettings(), app);
                } break;

                // BACKGROUND
                case RequestCodes.PICTURE_CACHING_REQUEST_CODE: {
                    // Index of the picked cached picture, or 0 when the extra is missing.
                    int whichOne = data.getIntExtra(PicturePickerActivity.RESULT_EXTRA_PICTURE, 0);
                    mConfiguration.setSelectedPictureOnCache(whichOne);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.BACKGROUND.ordinal());
                    fragment.updateAt(MainSettingsEnum.PICTURE_CACHING_SELECTION.getIndexOnSettings(), whichOne);
                } break;
                case RequestCodes.BACKGROUND_REQUEST_CODE: {
                    int color = data.getIntExtra(ColorPickerActivity.RESULT_EXTRA_COLOR, 0);
                    // The background color goes through forceBgColor instead of a plain setter,
                    // and the same color is written into the BACKGROUND_SETTING row.
                    mConfiguration.forceBgColor(color);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.BACKGROUND.ordinal());
                    fragment.updateAt(MainSettingsEnum.BACKGROUND_SETTING.getIndexOnSettings(), color);
                } break;
                case RequestCodes.PICTURE_QUALITY_REQUEST_CODE: {
                    // Picture quality and slide show interval both arrive under the dimen picker's
                    // extra key. Only the request code tells them apart.
                    int quality = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setPictureQuality(quality);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.BACKGROUND.ordinal());
                    fragment.updateAt(MainSettingsEnum.PICTURE_QUALITY_SETTING.getIndexOnSettings(), quality);
                } break;
                case RequestCodes.SLIDE_SHOW_INTERVAL_REQUEST_CODE: {
                    int interval = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setSlideShowInterval(interval);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.BACKGROUND.ordinal());
                    fragment.updateAt(MainSettingsEnum.SLIDE_SHOW_INTERVAL_SETTING.getIndexOnSettings(), interval);
                } break;
                case RequestCodes.CLOCK_BACKGROUND_REQUEST_CODE: {
                    int color = data.getIntExtra(ColorPickerActivity.RESULT_EXTRA_COLOR, 0);
                    mConfiguration.setClockBgColor(color);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.BACKGROUND.ordinal());
                    fragment.updateAt(MainSettingsEnum.CLOCK_BACKGROUND_COLOR_SETTING.getIndexOnSettings(), color);
                } break;

                // CLOCK
                case RequestCodes.CLOCK_COLOR_REQUEST_CODE: {
                    // Clock color is the one clock-page result in this switch that refreshes a row
                    // on the CLOCK fragment.
                    int color = data.getIntExtra(ColorPickerActivity.RESULT_EXTRA_COLOR, 0);
                    mConfiguration.setClockColor(color);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.CLOCK.ordinal());
                    fragment.updateAt(MainSettingsEnum.CLOCK_COLOR_SETTING.getIndexOnSettings(), color);
                } break;

                // CIRCLES
                case RequestCodes.SECONDS_REQUEST_CODE: {
                    // The four circle color results (seconds, minutes, hours, shader) differ only
                    // in setter and target row, and all of them go to the CIRCLES page.
                    int color = data.getIntExtra(ColorPickerActivity.RESULT_EXTRA_COLOR, 0);
                    mConfiguration.setSecCircleColor(color);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.CIRCLES.ordinal());
                    fragment.updateAt(MainSettingsEnum.SECONDS_COLOR_SETTING.getIndexOnSettings(), color);
                } break;
                case RequestCodes.MINUTES_REQUEST_CODE: {
                    int color = data.getIntExtra(ColorPickerActivity.RESULT_EXTRA_COLOR, 0);
                    mConfiguration.setMinCircleColor(color);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.CIRCLES.ordinal());
                    fragment.updateAt(MainSettingsEnum.MINUTES_COLOR_SETTING.getIndexOnSettings(), color);
                } break;
                case RequestCodes.HOURS_REQUEST_CODE: {
                    int color = data.getIntExtra(ColorPickerActivity.RESULT_EXTRA_COLOR, 0);
                    mConfiguration.setHouCircleColor(color);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.CIRCLES.ordinal());
                    fragment.updateAt(MainSettingsEnum.HOURS_COLOR_SETTING.getIndexOnSettings(), color);
                } break;
                case RequestCodes.SHADER_REQUEST_CODE: {
                    int color = data.getIntExtra(ColorPickerActivity.RESULT_EXTRA_COLOR, 0);
                    mConfiguration.setShaderColor(color);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.CIRCLES.ordinal());
                    fragment.updateAt(MainSettingsEnum.SHADER_COLOR_SETTING.getIndexOnSettings(), color);
                } break;

                // Results from ALPHA_REQUEST_CODE to CIRCLE_OFFSET_REQUEST_CODE are only stored in
                // the configuration; no fragment row is updated for them.
                case RequestCodes.ALPHA_REQUEST_CODE: {
                    int alpha = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setAlpha(alpha);
                } break;
                case RequestCodes.CLOCK_SIZE_REQUEST_CODE: {
                    int dimen = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setClockSize(dimen);
                } break;

                case RequestCodes.DATE_SIZE_REQUEST_CODE: {
                    int dimen = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setDateSize(dimen);
                } break;

                case RequestCodes.DATE_OFFSET_REQUEST_CODE: {
                    int dimen = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setDateOffset(dimen);
                } break;
                case RequestCodes.AM_PM_SIZE_REQUEST_CODE: {
                    int dimen = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setAmPmSize(dimen);
                } break;
                case RequestCodes.AM_PM_OFFSET_REQUEST_CODE: {
                    int dimen = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setAmPmOffset(dimen);
                } break;
                case RequestCodes.CIRCLE_SIZE_REQUEST_CODE: {
                    int dimen = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setCircleStrokeWidth(dimen);
                } break;
                case RequestCodes.CIRCLE_OFFSET_REQUEST_CODE: {
                    int dimen = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setCircleNestOffset(dimen);
                } break;

                case RequestCodes.CLOCK_BLUR_REQUEST_CODE: {
                    // The clock blur color comes from the color picker's extra, while both blur
                    // intensities below come from the dimen picker's extra. All three refresh rows
                    // on the BLUR page.
                    int color = data.getIntExtra(ColorPickerActivity.RESULT_EXTRA_COLOR, 0);
                    mConfiguration.setClockBlurColor(color);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.BLUR.ordinal());
                    fragment.updateAt(MainSettingsEnum.CLOCK_BLUR_COLOR_SETTING.getIndexOnSettings(), color);
                } break;
                case RequestCodes.CLOCK_BLUR_INTENSITY_REQUEST_CODE: {
                    int intensity = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setClockBlurIntensity(intensity);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.BLUR.ordinal());
                    fragment.updateAt(MainSettingsEnum.CLOCK_BLUR_INTENSITY_SETTING.getIndexOnSettings(), intensity);
                } break;
                case RequestCodes.CIRCLES_BLUR_INTENSITY_REQUEST_CODE: {
                    int intensity = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setCirclesBlurIntensity(intensity);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.BLUR.ordinal());
                    fragment.updateAt(MainSettingsEnum.CIRCLES_BLUR_INTENSITY_SETTING.getIndexOnSettings(), intensity);
                } break;

                case RequestCodes.ECO_MODE_REQUEST_CODE: {
                    // setEcoMode receives the raw int, and the same int is written into the
                    // ECO_MODE row on the MORE page.
                    int dimen = data.getIntExtra(DimenPickerActivity.RESULT_EXTRA_DIMEN, 0);
                    mConfiguration.setEcoMode(dimen);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.MORE.ordinal());
                    fragment.updateAt(MainSettingsEnum.ECO_MODE_SETTING.getIndexOnSettings(), dimen);
                } break;

                case RequestCodes.TYPEFACE_REQUEST_CODE: {
                    // The typeface arrives as an int and is both stored and shown as that same
                    // int.
                    int typeface = data.getIntExtra(TypefacePickerActivity.RESULT_EXTRA_TYPEFACE, 0);
                    mConfiguration.setTypeface(typeface);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.TYPEFACE.ordinal());
                    fragment.updateAt(MainSettingsEnum.TYPEFACE_SETTING.getIndexOnSettings(), typeface);
                } break;

                case RequestCodes.DATE_FORMAT_REQUEST_CODE: {
                    // The date format arrives as an int under the date format picker's extra key
                    // and refreshes the single date format row on the DATE page.
                    int dateFormat = data.getIntExtra(DateFormatPickerActivity.RESULT_EXTRA_FORMAT, 0);
                    mConfiguration.setDateFormat(dateFormat);
                    SettingsFragment fragment = (SettingsFragment) mPagerAdapter.getFragment(1, SettingsScreen.DATE.ordinal());
                    fragment.updateAt(MainSettingsEnum.DATE_FORMAT_SETTING.getIndexOnSettings(), dateFormat);
                } break;
            }

            // Submit data
            mConfiguration.submitSettings();
        }
    }

    /**
     * Returns the client built in onCreate, which is disconnected between onStop and the next
     * onStart.
     */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Returns null until the configuration DataMap has been fetched after a connect, and a
     * different instance after each later fetch.
     */
    public UserConfiguration getUserConfiguration() {
        return mConfiguration;
    }

    /**
     * Set in onCreate, so it is available as soon as the activity has been created.
     */
    public LocaleConfigurationUtils.LocaleConfiguration getLocaleConfiguration() {
        return mLocaleConfiguration;
    }

    /**
     * Pager adapter with a single row and one column per SettingsScreen value. It builds fragments
     * from the activity's current lists and caches them in mFragmentsMap.
     */
    private class ScreenSlidePagerAdapter extends FragmentGridPagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Maps the column to a screen by ordinal; for example, col 0 gives
         * SettingsScreen.values()[0]. A column outside the enum's range throws
         * ArrayIndexOutOfBoundsException before the cache is checked.
         */
        @Override
        public Fragment getFragment(int row, int col) {
            Logger.d(TAG, "getFragment.row = " + row + ", col = " + col);
            SettingsScreen screen = SettingsScreen.values()[col];
            Fragment fragment = null;
            // A cached fragment keeps the lists it was built with, until a new configuration
            // rebuilds the lists and empties the cache.
            if (mFragmentsMap.containsKey(screen)) {
                // The cached instance is returned each time the same screen is asked for, whether
                // by the pager or by onActivityResult.
                fragment = mFragmentsMap.get(screen);
            } else {
                // Each screen named here gets its own pair of lists. A screen without a case
                // reaches default, and null is returned.
                switch (screen) {
                    case BACKGROUND:
                        fragment = SettingsFragment.newInstance(screen, mBackgroundSettingsTypes, mBackgroundSettingsValues);
                        break;
                    case CLOCK:
                        fragment = SettingsFragment.newInstance(screen, mClockSettingsTypes, mClockSettingsValues);
                        break;
                    case CIRCLES:
                        fragment = SettingsFragment.newInstance(screen, mCirclesSettingsTypes, mCirclesSettingsValues);
                        break;
                    case BLUR:
                        fragment = SettingsFragment.newInstance(screen, mBlurSettingsTypes, mBlurSettingsValues);
                        break;
                    case DATE:
                        fragment = SettingsFragment.newInstance(screen, mDateSettingsTypes, mDateSettingsValues);
                        break;
                    case TYPEFACE:
                        fragment = SettingsFragment.newInstance(screen, mTypefaceSettingsTypes, mTypefaceSettingsValues);
                        break;
                    case GESTURE:
                        fragment = SettingsFragment.newInstance(screen, mGestureSettingsTypes, mGestureSettingsValues);
                        break;
                    case MORE:
                        fragment = SettingsFragment.newInstance(screen, mMoreSettingsTypes, mMoreSettingsValues);
                        break;
                    default:
                        break;
                }

                // Only non-null fragments are cached, so a screen without a case is looked up
                // again on every call.
                if (fragment != null) {
                    mFragmentsMap.put(screen, (SettingsFragment) fragment);
                }
            }
            return fragment;
        }

        @Override
        public int getRowCount() {
            // All pages sit in row 0. The row 1 that onActivityResult passes reaches them only
            // because getFragment does not use the row.
            return 1;
        }

        @Override
        public int getColumnCount(int row) {
            // One column per SettingsScreen value, in declaration order, matching the ordinals
            // that onActivityResult passes as columns.
            return SettingsScreen.values().length;
        }
    }
}
