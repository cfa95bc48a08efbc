/*
 * A page of the watch face settings pager that lists one screen's settings in a WearableListView
 * and edits them. newInstance packs the screen, the setting types and their current values into
 * the arguments bundle. onViewCreated reads that bundle back and builds the SettingsAdapter. A tap
 * goes through onClick to startConfigScreenFor, which reads the setting's current value from the
 * parent activity's user configuration. Most kinds of setting then open a picker activity through
 * the parent with the setting's request code. Boolean settings are flipped in place instead, and
 * the list is refreshed. The parent later pushes picker results back into the list through
 * updateAt.
 */
package fr.braratec.pictureswatchface.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import fr.braratec.pictureswatchface.ApplicationPickerActivity;
import fr.braratec.pictureswatchface.ColorPickerActivity;
import fr.braratec.pictureswatchface.DateFormatPickerActivity;
import fr.braratec.pictureswatchface.DimenPickerActivity;
import fr.braratec.pictureswatchface.PicturePickerActivity;
import fr.braratec.pictureswatchface.PicturesWatchFaceSettingsPagesActivity;
import fr.braratec.pictureswatchface.R;
import fr.braratec.pictureswatchface.TypefacePickerActivity;
import fr.braratec.pictureswatchface.settings.SettingItemViewHolder;
import fr.braratec.pictureswatchface.settings.SettingsAdapter;
import fr.braratec.pictureswatchface.settings.SettingsScreen;
import fr.braratec.pictureswatchface.shared.MainSettingsEnum;
import fr.braratec.pictureswatchface.utils.LocaleConfigurationUtils;
import fr.braratec.pictureswatchface.utils.Logger;

import java.util.ArrayList;

/**
 * The list's click and scroll callbacks both arrive here. Only onClick and onAbsoluteScrollChange
 * do any work; the other callbacks are empty because the interfaces require them.
 */
public class SettingsFragment extends Fragment implements WearableListView.ClickListener, WearableListView.OnScrollListener {

    //================================================================================
    // CONSTANTS
    //================================================================================

    // ---> DEBUG <---
    private static final String TAG = "SettingsFragment";
    // ---> DEBUG <---

    private static final String ARG_SCREEN_TYPE              = "arg.screen_type";
    /**
     * Bundle keys for the fragment arguments. newInstance writes them and onViewCreated reads
     * them, so both sides must use the same constants.
     */
    private static final String ARG_SETTINGS_TYPES           = "arg.settings_types";
    private static final String ARG_SETTINGS_VALUES          = "arg.settings_values";

    //================================================================================
    // MEMBERS
    //================================================================================

    private PicturesWatchFaceSettingsPagesActivity mParent     = null;

    /**
     * These views are looked up in onCreateView and stay null until it runs. onViewCreated and the
     * scroll and click callbacks rely on them being set.
     */
    private TextView                               mHeader     = null;
    private WearableListView                       mListView   = null;
    private BoxInsetLayout                         mContent    = null;

    /**
     * Built in onViewCreated. updateAt writes through it, so the parent must not call updateAt
     * before this fragment's view has been created.
     */
    private SettingsAdapter                        mWearAdapter            = null;
    /**
     * Copied from the arguments in onViewCreated. The screen type supplies the header, labels and
     * icons, and the two lists supply each row's setting type and displayed value.
     */
    private SettingsScreen                         mScreenType             = null;
    private ArrayList<MainSettingsEnum>            mSettingsTypes          = null;
    private ArrayList<Object>                      mSettingsValues         = null;

    //================================================================================
    // PAGE SETTINGS FOR PAGER
    //================================================================================

    public static SettingsFragment newInstance(SettingsScreen screen, ArrayList<MainSettingsEnum> types, ArrayList<Object> values) {
        // Fragments are built through this factory rather than a constructor with parameters,
        // because the framework recreates fragments with the no-arg constructor and only the
        // arguments bundle comes back.
        Logger.d(TAG, "newInstance");
        SettingsFragment newFragment = new SettingsFragment();
        Bundle args = new Bundle();
        // The screen is stored with putSerializable and the two lists are stored as ArrayList,
        // which is Serializable, so all three can go into the bundle.
        args.putSerializable(ARG_SCREEN_TYPE, screen);
        args.putSerializable(ARG_SETTINGS_TYPES, types);
        args.putSerializable(ARG_SETTINGS_VALUES, values);
        // The arguments are set before the fragment is returned, which is before it is attached.
        // Arguments can only be set on a fragment that is not yet added.
        newFragment.setArguments(args);
        return newFragment;
    }

    //================================================================================
    // OnCreate
    //================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The cast ties this fragment to its pager activity. A different host activity makes
        // onCreate throw ClassCastException. The cached parent supplies the API client, the
        // configurations and startActivityForResult.
        mParent = (PicturesWatchFaceSettingsPagesActivity) getActivity();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");
        // No parent is passed, so the view is not attached here; the fragment manager adds the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.settings_layout, null);
        mHeader = view.findViewById(R.id.header);
        mListView = view.findViewById(R.id.listView);
        mContent = view.findViewById(R.id.content);
        return view;
    }

    //================================================================================
    // OnViewCreated
    //================================================================================

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is only non-null when the fragment was built through newInstance. The
        // list casts are unchecked and trust that newInstance stored these exact types.
        mScreenType = (SettingsScreen) getArguments().getSerializable(ARG_SCREEN_TYPE);
        mSettingsTypes = (ArrayList<MainSettingsEnum>) getArguments().getSerializable(ARG_SETTINGS_TYPES);
        mSettingsValues = (ArrayList<Object>) getArguments().getSerializable(ARG_SETTINGS_VALUES);

        // On a square screen (insets not round), the start padding is replaced by the
        // content_padding_start dimension, and the top, end and bottom padding are kept as they
        // are. A round screen keeps the padding from the layout.
        mContent.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                if (!insets.isRound()) {
                    v.setPaddingRelative(
                            getResources().getDimensionPixelSize(R.dimen.content_padding_start),
                            v.getPaddingTop(),
                            v.getPaddingEnd(),
                            v.getPaddingBottom());
                }
                // The insets are still passed to the view's own handling after the padding change,
                // so the BoxInsetLayout can place its children as usual.
                return v.onApplyWindowInsets(insets);
            }
        });

        // The header text comes from the screen's category, so each page of the pager shows the
        // title of its own screen.
        mHeader.setText(mScreenType.getCategory(getActivity()));

        // Greedy touch mode keeps a swipe that starts on the list inside the list. The two
        // listeners route taps to onClick and scroll offsets to onAbsoluteScrollChange.
        mListView.setHasFixedSize(true);
        mListView.setGreedyTouchMode(true);
        mListView.setClickListener(this);
        mListView.addOnScrollListener(this);

        // The labels and icon ids come from the screen type, while the values and types come from
        // the arguments. All four are handed together to the adapter.
        String[]      mainSettings   = mScreenType.getLabels(getActivity());
        TypedArray    mainIconsIds   = mScreenType.getIcons(getActivity());

        mWearAdapter = new SettingsAdapter(
                getActivity(),
                mainSettings,
                mainIconsIds,
                mSettingsValues,
                mSettingsTypes
        );

        // From here on, the list and updateAt both use the same adapter instance, mWearAdapter.
        mListView.setAdapter(mWearAdapter);
    }

    //================================================================================
    // SETTINGS CLICK LISTENER
    //================================================================================

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The cast assumes every holder the adapter creates is a SettingItemViewHolder. The item
        // it carries names the setting that was tapped.
        SettingItemViewHolder settingItemViewHolder = (SettingItemViewHolder) viewHolder;
        startConfigScreenFor(settingItemViewHolder.getSettingItem().getSetting());
    }

    /**
     * Taps above the first item are ignored.
     */
    @Override
    public void onTopEmptyRegionClick() {}

    @Override
    public void onScroll(int scroll) {}

    /**
     * The header moves with the list's absolute scroll offset. For example, a scroll of 40 gives a
     * translation of -40, so the header slides 40 px up. A negative scroll gives min(positive, 0)
     * = 0, so the header never drops below its resting place.
     */
    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // To move the header up/down
        float newTranslation = Math.min(-scroll, 0);
        mHeader.setTranslationY(newTranslation);
    }

    /**
     * Scroll state and central-position changes are not used. The header depends only on the
     * absolute offset.
     */
    @Override
    public void onScrollStateChanged(int scrollState) {}

    @Override
    public void onCentralPositionChanged(int centralPosition) {}

    //================================================================================
    // START ONE PICKER ACTIVITY
    //================================================================================

    private void startConfigScreenFor(MainSettingsEnum setting) {
        // Reads the setting's current value and then acts on its type: it either launches a picker
        // or toggles the value directly.
        Logger.d(TAG, "startConfigScreenFor.setting = " + setting.name());

        // A tap does nothing until the parent's GoogleApiClient is connected and its user
        // configuration has loaded. This avoids reading a configuration that is not there yet.
        if (mParent.getGoogleApiClient().isConnected() &&
            mParent.getUserConfiguration() != null) {

            // A setting with no case in the first switch keeps the boxed Integer 0. Each branch of
            // the second switch casts this Object to the type its picker expects.
            Object value = 0; // Init only
            // Only some settings fill these extras. The rest send null or 0 to the picker. labels
            // and values hold loaded arrays, while valuesRes and dimenIconsRes hold array resource
            // ids for the picker to resolve itself.
            String[] labels = null;
            int[] values = null;
            int valuesRes = 0;
            int dimenIconsRes = 0;

            switch (setting) {
                // Each color setting only reads its current color. Apart from the shader color, no
                // color setting passes a label or value list.
                case BACKGROUND_SETTING: {
                    value = mParent.getUserConfiguration().getBgColor();
                    break;
                }
                case CLOCK_COLOR_SETTING: {
                    value = mParent.getUserConfiguration().getClockColor();
                    break;
                }
                case CLOCK_BACKGROUND_COLOR_SETTING: {
                    value = mParent.getUserConfiguration().getClockBgColor();
                    break;
                }
                case SECONDS_COLOR_SETTING: {
                    value = mParent.getUserConfiguration().getSecCircleColor();
                    break;
                }
                case MINUTES_COLOR_SETTING: {
                    value = mParent.getUserConfiguration().getMinCircleColor();
                    break;
                }
                case HOURS_COLOR_SETTING: {
                    value = mParent.getUserConfiguration().getHouCircleColor();
                    break;
                }
                // The shader color is the only color setting that sends a preset list. It passes
                // the labels as strings but the values as a resource id, unlike the dimension
                // settings, which pass a loaded int array.
                case SHADER_COLOR_SETTING: {
                    value = mParent.getUserConfiguration().getShaderColor();
                    labels = getResources().getStringArray(R.array.shaders_labels_array);
                    valuesRes = R.array.shaders_values_array;
                    break;
                }
                case CLOCK_BLUR_COLOR_SETTING: {
                    value = mParent.getUserConfiguration().getClockBlurColor();
                    break;
                }
                case TYPEFACE_SETTING: {
                    value = mParent.getUserConfiguration().getTypeface();
                    break;
                }
                case PICTURE_CACHING_SELECTION: {
                    value = mParent.getUserConfiguration().getSelectedPictureOnCache();
                    break;
                }
                // The quality is an enum, so its ordinal is sent to keep the value an int. For
                // example, the second constant is sent as 1, which the picker matches against
                // picture_quality_values_array.
                case PICTURE_QUALITY_SETTING: {
                    value = mParent.getUserConfiguration().getPictureQuality().ordinal();
                    labels = getResources().getStringArray(R.array.picture_quality_labels_array);
                    values = getResources().getIntArray(R.array.picture_quality_values_array);
                    dimenIconsRes = R.array.picture_quality_icons_array;
                    break;
                }
                // The clock and circle blur intensities share the same labels, values and icons.
                // Only the configuration field they read differs.
                case CLOCK_BLUR_INTENSITY_SETTING: {
                    value = mParent.getUserConfiguration().getClockBlurIntensity();
                    labels = getResources().getStringArray(R.array.blur_intensity_labels_array);
                    values = getResources().getIntArray(R.array.blur_intensity_values_array);
                    dimenIconsRes = R.array.blur_intensity_icons_array;
                    break;
                }
                case CIRCLES_BLUR_INTENSITY_SETTING: {
                    value = mParent.getUserConfiguration().getCirclesBlurIntensity();
                    labels = getResources().getStringArray(R.array.blur_intensity_labels_array);
                    values = getResources().getIntArray(R.array.blur_intensity_values_array);
                    dimenIconsRes = R.array.blur_intensity_icons_array;
                    break;
                }
                case ALPHA_SETTING: {
                    value = mParent.getUserConfiguration().getAlpha();
                    labels = getResources().getStringArray(R.array.alpha_labels_array);
                    values = getResources().getIntArray(R.array.alpha_values_array);
                    dimenIconsRes = R.array.alpha_icons_array;
                    break;
                }
                case CLOCK_SIZE_SETTING: {
                    value = mParent.getUserConfiguration().getClockSize();
                    labels = getResources().getStringArray(R.array.clock_size_labels_array);
                    values = getResources().getIntArray(R.array.clock_size_values_array);
                    dimenIconsRes = R.array.clock_size_icons_array;
                    break;
                }
                // Date size reuses the clock size labels and icons but has its own value array.
                // AM/PM size below does the same, and AM/PM offset likewise reuses the date offset
                // labels and icons.
                case DATE_SIZE_SETTING: {
                    value = mParent.getUserConfiguration().getDateSize();
                    labels = getResources().getStringArray(R.array.clock_size_labels_array);
                    values = getResources().getIntArray(R.array.date_size_values_array);
                    dimenIconsRes = R.array.clock_size_icons_array;
                    break;
                }
                case DATE_OFFSET_SETTING: {
                    value = mParent.getUserConfiguration().getDateOffset();
                    labels = getResources().getStringArray(R.array.date_offset_labels_array);
                    values = getResources().getIntArray(R.array.date_offset_values_array);
                    dimenIconsRes = R.array.date_offset_icons_array;
                    break;
                }
                case AM_PM_SIZE_SETTING: {
                    value = mParent.getUserConfiguration().getAmPmSize();
                    labels = getResources().getStringArray(R.array.clock_size_labels_array);
                    values = getResources().getIntArray(R.array.am_pm_size_values_array);
                    dimenIconsRes = R.array.clock_size_icons_array;
                    break;
                }
                case AM_PM_OFFSET_SETTING: {
                    value = mParent.getUserConfiguration().getAmPmOffset();
                    labels = getResources().getStringArray(R.array.date_offset_labels_array);
                    values = getResources().getIntArray(R.array.am_pm_offset_values_array);
                    dimenIconsRes = R.array.date_offset_icons_array;
                    break;
                }
                case CIRCLES_SIZE_SETTING: {
                    value = mParent.getUserConfiguration().getCircleStrokeWidth();
                    labels = getResources().getStringArray(R.array.circle_size_labels_array);
                    values = getResources().getIntArray(R.array.circle_size_values_array);
                    dimenIconsRes = R.array.circle_size_icons_array;
                    break;
                }
                case CIRCLES_OFFSET_SETTING: {
                    value = mParent.getUserConfiguration().getCircleNestOffset();
                    labels = getResources().getStringArray(R.array.circle_offset_labels_array);
                    values = getResources().getIntArray(R.array.circle_offset_values_array);
                    dimenIconsRes = R.array.circle_offset_icons_array;
                    break;
                }
                // Eco mode is an enum as well, so its ordinal is sent, as for picture quality.
                case ECO_MODE_SETTING: {
                    value = mParent.getUserConfiguration().getEcoMode().ordinal();
                    labels = getResources().getStringArray(R.array.eco_mode_labels_array);
                    values = getResources().getIntArray(R.array.eco_mode_values_array);
                    dimenIconsRes = R.array.eco_mode_icons_array;
                    break;
                }
                case SLIDE_SHOW_INTERVAL_SETTING: {
                    value = mParent.getUserConfiguration().getSlideShowInterval();
                    labels = getResources().getStringArray(R.array.slide_show_labels_array);
                    values = getResources().getIntArray(R.array.slide_show_values_array);
                    dimenIconsRes = R.array.slide_show_icons_array;
                    break;
                }
                // The date format and the taps-for-app application open their own pickers and only
                // need the current value.
                case DATE_FORMAT_SETTING: {
                    value = mParent.getUserConfiguration().getDateFormat();
                    break;
                }
                case TAPSFORAPP_APP_SETTING: {
                    value = mParent.getUserConfiguration().getTapsForAppApplication();
                    break;
                }
                // Each boolean setting is stored as 1 for true and 0 for false, so the BOOLEAN
                // branch below can flip it arithmetically.
                case ENABLE_ANIMATIONS_SETTING: {
                    value = mParent.getUserConfiguration().isEnableAnimations() ? 1 : 0;
                    break;
                }
                case ENABLE_SHADERS_SETTING: {
                    value = mParent.getUserConfiguration().isEnableShaders() ? 1 : 0;
                    break;
                }
                case ENABLE_DATE_SETTING: {
                    value = mParent.getUserConfiguration().isEnableDate() ? 1 : 0;
                    break;
                }
                case ENABLE_CLOCK_FORMAT_24_SETTING: {
                    value = mParent.getUserConfiguration().isEnableClockFormat24() ? 1 : 0;
                    break;
                }
                case ENABLE_CLOCK_CIRCLE_SETTING: {
                    value = mParent.getUserConfiguration().isEnableClockCircle() ? 1 : 0;
                    break;
                }
                case ENABLE_DISPLAY_AM_PM_SETTING: {
                    value = mParent.getUserConfiguration().isEnableDisplayAmPm() ? 1 : 0;
                    break;
                }
                case ENABLE_CLOCK_BLUR_SETTING: {
                    value = mParent.getUserConfiguration().isEnableClockBlur() ? 1 : 0;
                    break;
                }
                case ENABLE_CIRCLES_BLUR_SETTING: {
                    value = mParent.getUserConfiguration().isEnableCirclesBlur() ? 1 : 0;
                    break;
                }
                case ENABLE_NOTIFICATIONS_SETTING: {
                    value = mParent.getUserConfiguration().isEnableNotifications() ? 1 : 0;
                    break;
                }
                case ENABLE_TAPSFORAPP_SETTING: {
                    value = mParent.getUserConfiguration().isEnableTapsForApp() ? 1 : 0;
                    break;
                }
                case ENABLE_SLIDE_SHOW_SETTING: {
                    value = mParent.getUserConfiguration().isEnableSlideShow() ? 1 : 0;
                    break;
                }
                case ENABLE_ROUND_CAP_SETTING: {
                    value = mParent.getUserConfiguration().isEnableRoundCaps() ? 1 : 0;
                    break;
                }
            }

            // The second switch is chosen by the setting's type, not the setting itself. Each
            // picker is started through the parent, so its result goes to the parent activity's
            // onActivityResult under the setting's request code.
            switch (setting.getType()) {
                case COLOR: {

                    Intent colorPicker = new Intent(getActivity(), ColorPickerActivity.class);
                    colorPicker.putExtra(ColorPickerActivity.INTENT_EXTRA_SETTING_NAME, setting.getLabel(getActivity()));
                    colorPicker.putExtra(ColorPickerActivity.INTENT_EXTRA_COLOR_LABELS, labels);
                    colorPicker.putExtra(ColorPickerActivity.INTENT_EXTRA_COLOR_VALUES, valuesRes);
                    // The current color is sent next to the optional labels and the values
                    // resource, so the picker can mark the current entry.
                    colorPicker.putExtra(ColorPickerActivity.INTENT_EXTRA_COLOR_CURRENT, (Integer) value);
                    mParent.startActivityForResult(colorPicker, setting.getRequestCode());
                    break;
                }
                case TYPEFACE: {
                    Intent typefacePicker = new Intent(getActivity(), TypefacePickerActivity.class);
                    typefacePicker.putExtra(TypefacePickerActivity.INTENT_EXTRA_SETTING_NAME, setting.getLabel(getActivity()));
                    typefacePicker.putExtra(TypefacePickerActivity.INTENT_EXTRA_TYPEFACE_CURRENT, (Integer) value);
                    mParent.startActivityForResult(typefacePicker, setting.getRequestCode());
                    break;
                }
                case DIMEN: {
                    Intent dimenPicker = new Intent(getActivity(), DimenPickerActivity.class);
                    dimenPicker.putExtra(DimenPickerActivity.INTENT_EXTRA_SETTING_NAME, setting.getLabel(getActivity()));
                    dimenPicker.putExtra(DimenPickerActivity.INTENT_EXTRA_DIMEN_LABELS, labels);
                    // Unlike the color picker, the dimension picker gets the values as a loaded
                    // int array and the icons as an array resource id.
                    dimenPicker.putExtra(DimenPickerActivity.INTENT_EXTRA_DIMEN_VALUES, values);
                    dimenPicker.putExtra(DimenPickerActivity.INTENT_EXTRA_DIMEN_ICONS, dimenIconsRes);
                    dimenPicker.putExtra(DimenPickerActivity.INTENT_EXTRA_DIMEN_CURRENT, (Integer) value);
                    mParent.startActivityForResult(dimenPicker, setting.getRequestCode());
                    break;
                }
                case DATE_FORMAT: {
                    Intent dateFormatPicker = new Intent(getActivity(), DateFormatPickerActivity.class);
                    dateFormatPicker.putExtra(DateFormatPickerActivity.INTENT_EXTRA_SETTING_NAME, setting.getLabel(getActivity()));
                    dateFormatPicker.putExtra(DateFormatPickerActivity.INTENT_EXTRA_DATE_FORMAT_CURRENT, (Integer) value);
                    mParent.startActivityForResult(dateFormatPicker, setting.getRequestCode());
                    break;
                }
                case PICTURE_INDEX: {
                    Intent pictureIndexPicker = new Intent(getActivity(), PicturePickerActivity.class);
                    pictureIndexPicker.putExtra(PicturePickerActivity.INTENT_EXTRA_SETTING_NAME, setting.getLabel(getActivity()));
                    pictureIndexPicker.putExtra(PicturePickerActivity.INTENT_EXTRA_PICTURE_INDEX_CURRENT, (Integer) value);
                    mParent.startActivityForResult(pictureIndexPicker, setting.getRequestCode());
                    break;
                }
                case APPLICATION: {
                    Intent applicationPicker = new Intent(getActivity(), ApplicationPickerActivity.class);
                    applicationPicker.putExtra(ApplicationPickerActivity.INTENT_EXTRA_SETTING_NAME, setting.getLabel(getActivity()));
                    // This is the only picker that receives a String. The taps-for-app setting is
                    // the one case where the current value is not an Integer.
                    applicationPicker.putExtra(ApplicationPickerActivity.INTENT_EXTRA_APPLICATION_CURRENT, (String) value);
                    mParent.startActivityForResult(applicationPicker, setting.getRequestCode());
                    break;
                }
                // A boolean opens no picker; the value is flipped here. A current value of 1
                // becomes 0, and any other value becomes 1.
                case BOOLEAN: {
                    // Update User Configuration
                    int newValue = ((Integer) value == 1) ? 0 : 1;
                    // Writes the flipped value into the parent's in-memory user configuration
                    // through the setter that matches the setting.
                    switch(setting) {
                        case ENABLE_ANIMATIONS_SETTING: {
                            mParent.getUserConfiguration().setEnableAnimations(newValue);
                            break;
                        }
                        case ENABLE_SHADERS_SETTING: {
                            mParent.getUserConfiguration().setEnableShaders(newValue);
                            break;
                        }
                        case ENABLE_DATE_SETTING: {
                            mParent.getUserConfiguration().setEnableDate(newValue);
                            break;
                        }
                        case ENABLE_CLOCK_FORMAT_24_SETTING: {
                            mParent.getUserConfiguration().setEnableClockFormat24(newValue);
                            break;
                        }
                        case ENABLE_CLOCK_CIRCLE_SETTING: {
                            mParent.getUserConfiguration().setEnableClockCircle(newValue);
                            break;
                        }
                        case ENABLE_DISPLAY_AM_PM_SETTING: {
                            mParent.getUserConfiguration().setEnableDisplayAmPm(newValue);
                            break;
                        }
                        case ENABLE_CLOCK_BLUR_SETTING: {
                            mParent.getUserConfiguration().setEnableClockBlur(newValue);
                            break;
                        }
                        case ENABLE_CIRCLES_BLUR_SETTING: {
                            mParent.getUserConfiguration().setEnableCirclesBlur(newValue);
                            break;
                        }
                        case ENABLE_NOTIFICATIONS_SETTING: {
                            mParent.getUserConfiguration().setEnableNotifications(newValue);
                            // Notifications are the only toggle that also updates the locale
                            // configuration. Its notification flag is set from newValue == 1 and
                            // then saved through LocaleConfigurationUtils.
                            mParent.getLocaleConfiguration().setNotificationEnabled(newValue == 1);
                            LocaleConfigurationUtils.saveLocaleConfiguration(
                                    getActivity(),
                                    mParent.getLocaleConfiguration()
                            );
                            break;
                        }
                        case ENABLE_TAPSFORAPP_SETTING: {
                            mParent.getUserConfiguration().setEnableTapsForApp(newValue);
                            break;
                        }
                        case ENABLE_SLIDE_SHOW_SETTING: {
                            mParent.getUserConfiguration().setEnableSlideShow(newValue);
                            break;
                        }
                        case ENABLE_ROUND_CAP_SETTING: {
                            mParent.getUserConfiguration().setEnableRoundCaps(newValue);
                            break;
                        }
                    }

                    // Update UI
                    ((SettingsAdapter) mListView.getAdapter()).changeCurrentValueAt(setting.getIndexOnSettings(), newValue);
                    // The row at the setting's index on this screen gets the new value, and
                    // notifyDataSetChanged redraws the list so the toggle shows its new state.
                    mListView.getAdapter().notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    //================================================================================
    // UPDATE ADAPTERS
    //================================================================================

    public void updateAt(int index, Object value) {
        // The parent calls this with a picker result. Integer and String values go to the matching
        // adapter overload; any other type leaves the data unchanged, though the list is still
        // redrawn.
        if (value instanceof Integer) {
            mWearAdapter.changeCurrentValueAt(index, ((Integer) value).intValue());
        } else if (value instanceof String) {
            mWearAdapter.changeCurrentValueAt(index, (String) value);
        }
        // Rebinds the visible rows so the changed value shows right away.
        mWearAdapter.notifyDataSetChanged();
    }

}
