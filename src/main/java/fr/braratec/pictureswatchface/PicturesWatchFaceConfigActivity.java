/*
 * Runs the phone-side settings screen for a picture watch face and keeps it in step with the
 * configuration stored on the connected watch through the Wearable Data API. Once the
 * GoogleApiClient connects, onResult loads the watch's configuration map, fills in defaults for
 * absent keys and writes the map back. It then hands the map to mConfiguration and replays every
 * key through updateUiForKey to position seek bars, checkboxes and spinners. User edits flow the
 * other way: seek bars only recolour or preview while dragging and commit to mConfiguration on
 * release, while checkboxes and spinners commit at once. Background pictures are picked, cropped,
 * resized, sent to the watch and cached locally, and cached previews let the user switch between
 * earlier pictures.
 */
package fr.braratec.pictureswatchface;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ButtonBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.isseiaoki.simplecropview.CropImageView;
import com.kobakei.ratethisapp.RateThisApp;

import fr.braratec.pictureswatchface.shared.ConfigurationKeys;
import fr.braratec.pictureswatchface.shared.MainSettingsEnum;
import fr.braratec.pictureswatchface.shared.PackagesUtils;
import fr.braratec.pictureswatchface.shared.TypeFacesLoader;
import fr.braratec.pictureswatchface.shared.UserConfiguration;
import fr.braratec.pictureswatchface.shared.WearBitmapUtils;
import fr.braratec.pictureswatchface.utils.AsyncTaskExecutor;
import fr.braratec.pictureswatchface.utils.Logger;
import fr.braratec.pictureswatchface.utils.PaintUtils;
import fr.braratec.pictureswatchface.utils.UpdateUtils;
import fr.braratec.pictureswatchface.utils.WatchFaceUtils;
import fr.braratec.pictureswatchface.widgets.WatchFacePreview;
import fr.braratec.pictureswatchface.widgets.seekbar.DiscreteSeekBar;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PicturesWatchFaceConfigActivity extends Activity 
                                             implements GoogleApiClient.ConnectionCallbacks, 
                                                        GoogleApiClient.OnConnectionFailedListener,
                                                        ResultCallback<DataApi.DataItemResult>,
                                                        View.OnClickListener,
                                                        DiscreteSeekBar.OnProgressChangeListener,
                                                        CompoundButton.OnCheckedChangeListener,
                                                        AdapterView.OnItemSelectedListener,
                                                        WearBitmapUtils.BitmapReadyListener {

    private static final String TAG = "PicturesWFConfig";

    // Activity Results.
    private static final int BACKGROUND_PICKER_CODE = 1001;

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so Data API calls only
     * succeed between those two callbacks.
     */
    private GoogleApiClient                 mGoogleApiClient;
    /**
     * Starts on an empty DataMap and only holds real settings after onResult passes it the map
     * read from the watch. The spinner adapters read it lazily whenever a drop-down row is drawn.
     */
    private UserConfiguration               mConfiguration;
    /**
     * Node id of the watch being configured, taken from the launching intent; it stays null when
     * the screen is opened without a watch, and onConnected then shows a dialog instead of reading
     * any data.
     */
    private String                          mPeerId;
    /**
     * Main-thread handler shared by two delayed tasks: the re-enabling of preview clicks and the
     * delayed local save of a sent picture. onStop removes both tasks.
     */
    private Handler                         mHandler;
    /**
     * One click listener per cached preview, kept in the same order as the preview views in
     * mLlPreviews. activatePreviewListeners pairs child i with entry i, so the two lists must be
     * rebuilt together.
     */
    private ArrayList<View.OnClickListener> mPreviewClickListeners;
    /**
     * Bitmap shown as the current background; replaced by a cache load, a validated crop or a
     * bitmap delivered through onBitmapReady.
     */
    private Bitmap                          mBitmapBackground;

    // Views.
    private WatchFacePreview        mWfPreview;
    /**
     * The static picture and the crop view swap visibility: the crop view and its button bar show
     * only between a successful pick and cancel or validate.
     */
    private ImageView               mIvBackgroundPicture;
    private CropImageView           mCivBackgroundPicture;
    private ButtonBarLayout         mBblCropAction;

    private DiscreteSeekBar         mSbBackgroundColor;
    private DiscreteSeekBar         mSbClockBackgroundColor;
    private DiscreteSeekBar         mSbClockColor;
    private DiscreteSeekBar         mSbSecondsColor;
    private DiscreteSeekBar         mSbMinutesColor;
    private DiscreteSeekBar         mSbHoursColor;
    private DiscreteSeekBar         mSbShadowsColor;
    private DiscreteSeekBar         mSbClockBlur;
    private DiscreteSeekBar         mSbClockBlurIntensity;
    private DiscreteSeekBar         mSbCirclesBlurIntensity;
    private DiscreteSeekBar         mSbAlpha;
    private DiscreteSeekBar         mSbClockSize;
    private DiscreteSeekBar         mSbDateSize;
    private DiscreteSeekBar         mSbDatePosition;
    private DiscreteSeekBar         mSbAmPmSize;
    private DiscreteSeekBar         mSbAmPmPosition;
    private DiscreteSeekBar         mSbCircleSize;
    private DiscreteSeekBar         mSbCircleOffset;
    
    private CheckBox                mCbClockFormat;
    private CheckBox                mCbDisplayDate;
    private CheckBox                mCbDisplayAmPm;
    private CheckBox                mCbAnimations;
    private CheckBox                mCbShadows;
    private CheckBox                mCbClockCircle;
    private CheckBox                mCbClockBlur;
    private CheckBox                mCbCirclesBlur;
    private CheckBox                mCbNotifications;
    private CheckBox                mCbTapForApp;
    private CheckBox                mCbSlideShow;
    private CheckBox                mCbRoundCap;

    private Spinner                 mSpinDateFormat;
    private Spinner                 mSpinTypefaces;
    private Spinner                 mSpinTapForAppApplication;
    private Spinner                 mSpinEcoMode;
    private Spinner                 mSpinPictureQuality;
    private Spinner                 mSpinSlideShowInterval;
    private LinearLayout            mLlPreviews;

    private TextView                mTvDateFormat;
    private TextView                mTvPictureCachingSelection;

    private TextView                mTvDateSize;
    private TextView                mTvDateOffset;
    private TextView                mTvAmPmSize;
    private TextView                mTvAmPmOffset;

    private TextView                mTvShadowsColor;
    private TextView                mTvClockCircleColor;
    private TextView                mTvClockBlur;
    private TextView                mTvClockBlurIntensity;
    private TextView                mTvCirclesBlurIntensity;
    private TextView                mTvTapForAppApplication;
    private TextView                mTvSlideShowInterval;

    // Configuration resources.

    private String[]                mDateFormat;
    /**
     * Colour palettes read with getColor(position, 0), so a seek bar position is an index into the
     * palette. An index past the end falls back to 0, which is a fully transparent black.
     */
    private TypedArray              mMaterialColors;
    private TypedArray              mShadowsColors;
    /**
     * Integer value tables for the numeric seek bars. The bar position is the index and the stored
     * setting is the value at that index; retrieveIndex maps a stored value back to a position.
     */
    private int[]                   mAlpha;
    private int[]                   mClockSize;
    private int[]                   mDateSize;
    private int[]                   mDatePosition;
    private int[]                   mAmPmSize;
    private int[]                   mAmPmPosition;
    private int[]                   mCircleSize;
    private int[]                   mCircleOffset;
    private int[]                   mClockBlurIntensity;
    private String[]                mEcoModesNames;
    private String[]                mPictureQuality;
    private String[]                mSlideShowIntervalNames;
    /**
     * Parallel to mSlideShowIntervalNames: spinner position i shows label i and stores interval
     * value i.
     */
    private int[]                   mSlideShowInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs the update check before any layout or client setup, every time the activity is
        // created.
        UpdateUtils.checkForUpdate(this);
        setContentView(R.layout.activity_watch_face_config);
        
        // The extra is read under its literal key; when the extra is absent the field stays null
        // and no configuration is fetched.
        mPeerId = getIntent().getStringExtra("android.support.wearable.watchface.extra.PEER_ID");

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        
        // The configuration object is given the same API client, so its setters can publish
        // through the client that onStart connects.
        mConfiguration = new UserConfiguration(this, mGoogleApiClient, new DataMap());
        mHandler = new Handler();
        // Capacity only pre-sizes the list to the configured cache maximum; fillPictureSelector
        // still adds one listener per cached picture, whatever that count is.
        mPreviewClickListeners = new ArrayList<View.OnClickListener>(getResources().getInteger(R.integer.config_max_pictures_in_cache));

        // Resource arrays are read before any adapter is built, because the date format, eco mode,
        // quality and interval spinners copy their labels from those arrays.
        retrieveConfigResources();
        retrieveViews();

        fillTypeFacesSpinner();
        fillDateFormatRadioButton();
        fillEcoModesSpinner();
        fillPictureQualitySpinner();
        fillSlideShowIntervalSpinner();
        fillPictureSelector();

        // Starts an asynchronous load of the picture in use; the result comes back through
        // onCachedBitmapReady. An index of 0 or less loads nothing and keeps the layout's default
        // image.
        setBackgroundImage(WearBitmapUtils.getBitmapIndexInUse(this));
        // Listeners are attached only after every adapter is set and the first image load has
        // started.
        setListeners();
    }

    /**
     * Loads every palette and value table that the seek bars and spinners index into. The
     * TypedArrays are obtained here and held for the activity's life.
     */
    private void retrieveConfigResources() {

        mMaterialColors = getResources().obtainTypedArray(R.array.material_colors_values_array);
        mShadowsColors = getResources().obtainTypedArray(R.array.shaders_values_array);
        mAlpha = getResources().getIntArray(R.array.alpha_values_array);
        mClockSize = getResources().getIntArray(R.array.clock_size_values_array);
        mDateSize = getResources().getIntArray(R.array.date_size_values_array);
        mDatePosition = getResources().getIntArray(R.array.date_offset_values_array);
        mAmPmSize = getResources().getIntArray(R.array.am_pm_size_values_array);
        mAmPmPosition = getResources().getIntArray(R.array.am_pm_offset_values_array);
        mCircleSize = getResources().getIntArray(R.array.circle_size_values_array);
        mCircleOffset = getResources().getIntArray(R.array.circle_offset_values_array);
        mClockBlurIntensity = getResources().getIntArray(R.array.blur_intensity_values_array);
        mSlideShowInterval = getResources().getIntArray(R.array.slide_show_values_array);
        mSlideShowIntervalNames = getResources().getStringArray(R.array.slide_show_labels_array);
        mDateFormat = getResources().getStringArray(R.array.date_format_values_array);
        mEcoModesNames = getResources().getStringArray(R.array.eco_mode_labels_array);
        mPictureQuality = getResources().getStringArray(R.array.picture_quality_labels_array);
    }

    /**
     * Binds each view field to its layout id; every later method assumes these are non-null, so
     * this must run before any fill or listener method.
     */
    private void retrieveViews() {

        mWfPreview                  = findViewById(R.id.view_preview);

        mIvBackgroundPicture        = findViewById(R.id.imageView_backgroundPicture);
        mCivBackgroundPicture       = findViewById(R.id.cropImageView_backgroundPicture);
        mBblCropAction              = findViewById(R.id.buttonBarLayout_cropAction);

        mSbBackgroundColor          = findViewById(R.id.seekBar_backgroundColor);
        mSbClockBackgroundColor     = findViewById(R.id.seekBar_clockBackgroundColor);
        mSbClockColor               = findViewById(R.id.seekBar_clockColor);
        mSbSecondsColor             = findViewById(R.id.seekBar_secondsColor);
        mSbMinutesColor             = findViewById(R.id.seekBar_minutesColor);
        mSbHoursColor               = findViewById(R.id.seekBar_hoursColor);
        mSbShadowsColor             = findViewById(R.id.seekBar_shadersColor);
        mSbClockBlur                = findViewById(R.id.seekBar_clockBlurColor);
        mSbClockBlurIntensity       = findViewById(R.id.seekBar_clockBlurIntensity);
        mSbCirclesBlurIntensity     = findViewById(R.id.seekBar_circlesBlurIntensity);
        mSbAlpha                    = findViewById(R.id.seekBar_alpha);
        mSbClockSize                = findViewById(R.id.seekBar_clockSize);
        mSbDateSize                 = findViewById(R.id.seekBar_dateSize);
        mSbDatePosition             = findViewById(R.id.seekBar_datePosition);
        mSbAmPmSize                 = findViewById(R.id.seekBar_amPmSize);
        mSbAmPmPosition             = findViewById(R.id.seekBar_amPmPosition);
        mSbCircleSize               = findViewById(R.id.seekBar_circleSize);
        mSbCircleOffset             = findViewById(R.id.seekBar_circleOffset);

        mCbClockFormat              = findViewById(R.id.checkBox_clock_format);
        mCbDisplayDate              = findViewById(R.id.checkBox_display_date);
        mCbDisplayAmPm              = findViewById(R.id.checkBox_enable_am_pm);
        mCbAnimations               = findViewById(R.id.checkBox_animations);
        mCbShadows                  = findViewById(R.id.checkBox_shadows);
        mCbClockCircle              = findViewById(R.id.checkBox_clockCircle);
        mCbClockBlur                = findViewById(R.id.checkBox_clockBlur);
        mCbCirclesBlur              = findViewById(R.id.checkBox_circlesBlur);
        mCbNotifications            = findViewById(R.id.checkBox_notifications);
        mCbTapForApp                = findViewById(R.id.checkBox_tap_for_app);
        mCbSlideShow                = findViewById(R.id.checkBox_slideShow);
        mCbRoundCap                 = findViewById(R.id.checkBox_round_cap);

        mSpinTypefaces              = findViewById(R.id.spinner_typefaces);
        mSpinDateFormat             = findViewById(R.id.spinner_dateformat);
        mSpinTapForAppApplication   = findViewById(R.id.spinner_available_applications);
        mSpinEcoMode                = findViewById(R.id.spinner_eco_mode);
        mSpinPictureQuality         = findViewById(R.id.spinner_picture_quality);
        mSpinSlideShowInterval      = findViewById(R.id.spinner_slide_show_interval);
        mLlPreviews                 = findViewById(R.id.linearLayout_previews);

        mTvPictureCachingSelection  = findViewById(R.id.textView_name_picture_caching_selection);
        mTvDateSize                 = findViewById(R.id.textView_name_date_size);
        mTvDateOffset               = findViewById(R.id.textView_name_date_position);
        mTvDateFormat               = findViewById(R.id.textView_name_dateformat);
        mTvAmPmSize                 = findViewById(R.id.textView_name_am_pm_size);
        mTvAmPmOffset               = findViewById(R.id.textView_name_am_pm_position);
        mTvShadowsColor             = findViewById(R.id.textView_name_shader_color);
        mTvClockCircleColor         = findViewById(R.id.textView_name_clock_background_color);
        mTvClockBlur                = findViewById(R.id.textView_name_clock_blur);
        mTvClockBlurIntensity       = findViewById(R.id.textView_name_clock_blur_intensity);
        mTvCirclesBlurIntensity     = findViewById(R.id.textView_name_circles_blur_intensity);
        mTvTapForAppApplication     = findViewById(R.id.textView_name_tap_for_app);
        mTvSlideShowInterval        = findViewById(R.id.textView_name_slide_show_interval);
    }

    private void fillTypeFacesSpinner() {

        String clockExample = getString(R.string.clock_example);
        String[] names = new String[TypeFacesLoader.TypeFace.values().length];

        for (int i=0; i < TypeFacesLoader.TypeFace.values().length; i++) {

            // Each label is the sample clock text followed by the typeface name in parentheses,
            // and entry i matches typeface i.
            names[i] = (clockExample + " (" + TypeFacesLoader.TypeFace.values()[i].getName(this) + ")");
        }

        // Each row is drawn in the typeface at its own position, so the closed spinner and its
        // drop-down both preview the font.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                ((TextView) v).setTypeface(TypeFacesLoader.getTypeface(PicturesWatchFaceConfigActivity.this, position));
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);

                ((TextView) v).setTypeface(TypeFacesLoader.getTypeface(PicturesWatchFaceConfigActivity.this, position));

                // Highlights the row that matches the stored typeface rather than the spinner's
                // current selection, so after a failed load it follows mConfiguration.
                if (position == mConfiguration.getTypeface()) {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_selected));
                } else {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_normal));
                }
                return v;
            }
        };
        mSpinTypefaces.setAdapter(adapter);
    }
    
    /**
     * Builds a spinner whose labels show each date pattern applied to the current time. The time
     * is captured once here, so labels do not change while the screen stays open.
     */
    private void fillDateFormatRadioButton() {

        Date date = new Date(System.currentTimeMillis());
        String[] names = new String[mDateFormat.length];

        for (int i = 0; i< mDateFormat.length; i++) {

            // Labels use the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat(mDateFormat[i]);
            names[i] = sdf.format(date);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);

                if (position == mConfiguration.getDateFormat()) {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_selected));
                } else {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_normal));
                }

                return v;
            }
        };
        mSpinDateFormat.setAdapter(adapter);
    }

    /**
     * Labels are copied from the eco mode resource array, and the selected row is found by
     * comparing the position with the stored mode's enum ordinal. The resource order must
     * therefore match the enum order.
     */
    private void fillEcoModesSpinner() {

        String[] names = new String[mEcoModesNames.length];

        for (int i=0; i < mEcoModesNames.length; i++) {

            names[i] = mEcoModesNames[i];
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);

                if (position == mConfiguration.getEcoMode().ordinal()) {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_selected));
                } else {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_normal));
                }

                return v;
            }
        };
        mSpinEcoMode.setAdapter(adapter);
    }

    /**
     * Same layout as the eco mode spinner; positions must line up with the picture quality enum
     * ordinals, since onItemSelected stores the position and the drop-down compares it with
     * ordinal().
     */
    private void fillPictureQualitySpinner() {

        String[] names = new String[mPictureQuality.length];

        for (int i=0; i < mPictureQuality.length; i++) {

            names[i] = mPictureQuality[i];
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);

                if (position == mConfiguration.getPictureQuality().ordinal()) {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_selected));
                } else {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_normal));
                }

                return v;
            }
        };
        mSpinPictureQuality.setAdapter(adapter);
    }

    /**
     * The stored setting is an interval value, not a position, so the highlighted row comes from
     * retrieveIndex. A stored interval that is not in the table highlights row 0.
     */
    private void fillSlideShowIntervalSpinner()   {

        String[] names = new String[mSlideShowIntervalNames.length];

        for (int i=0; i < mSlideShowIntervalNames.length; i++) {

            names[i] = mSlideShowIntervalNames[i];
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);

                if (position == retrieveIndex(mSlideShowInterval, mConfiguration.getSlideShowInterval())) {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_selected));
                } else {

                    v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_normal));
                }

                return v;
            }
        };
        mSpinSlideShowInterval.setAdapter(adapter);
    }

    /**
     * Rebuilds the row of cached picture previews from scratch. The views and the listener list
     * are both cleared first, so the two stay index-aligned after any number of rebuilds.
     */
    private void fillPictureSelector() {

        mLlPreviews.removeAllViews();
        mPreviewClickListeners.clear();

        final int number = WearBitmapUtils.getNumberOfBitmapInCache(this);

        // With an empty cache both the caption and the row are hidden.
        mTvPictureCachingSelection.setVisibility(number > 0 ? View.VISIBLE: View.GONE);
        mLlPreviews.setVisibility(number > 0 ? View.VISIBLE: View.GONE);

        LayoutInflater inflater = getLayoutInflater();

        // Cache indices run from 1 to number inclusive; for example, three cached pictures give
        // tags 1, 2 and 3 and listener entries 0, 1 and 2.
        for (int i=1; i<=number; i++) {

            final ImageView iv = (ImageView) inflater.inflate(R.layout.image_view_preview, null);
            Bitmap preview = WearBitmapUtils.getBitmapInCache(this, WearBitmapUtils.CacheFlag.PREVIEW, i, false, null);
            Logger.vv(TAG, "fillPictureSelector.add bitmap : " + preview);

            iv.setImageBitmap(preview);
            // The tag holds the cache index that the click listener reads back.
            iv.setTag(i);
            mPreviewClickListeners.add(createPreviewClickListener(iv));
            iv.setOnClickListener(mPreviewClickListeners.get(i-1));

            mLlPreviews.addView(iv);
        }
    }

    /**
     * Makes a listener bound to one preview view. The click selects that cached picture, turns the
     * slide show off and loads the full-size picture. Clicks on every preview are blocked for a
     * configured delay, and within that window a stop and restart re-enables them early.
     */
    private View.OnClickListener createPreviewClickListener(final View view) {

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // All preview clicks are disabled for
                // config_protect_pictures_history_clicks_delay_ms, then re-enabled by the posted
                // runnable. onStop clears pending handler work, so after a stop inside that window
                // onStart re-enables them.
                activatePreviewListeners(false);

                // The tag set in fillPictureSelector is the 1-based cache index of this preview.
                final int index = (Integer) view.getTag();

                // The choice is written both to the configuration and to the locally stored index
                // in use, so the watch and this screen agree on the picture.
                mConfiguration.forceSelectedPictureOnCache(index);
                WearBitmapUtils.setBitmapIndexInUse(PicturesWatchFaceConfigActivity.this, index);

                mTvSlideShowInterval.setVisibility(View.GONE);
                mSpinSlideShowInterval.setVisibility(View.GONE);

                // processMove true unchecks the slide show box; with its listener attached, that
                // change also reaches onCheckedChanged and stores a disabled slide show.
                updateUiForKey(MainSettingsEnum.ENABLE_SLIDE_SHOW_SETTING.getDataKey(), 0, true);

                // Loads the full cached picture for this index asynchronously; this activity
                // receives it in onCachedBitmapReady and shows it through onBitmapReady.
                WearBitmapUtils.getBitmapInCache(PicturesWatchFaceConfigActivity.this, WearBitmapUtils.CacheFlag.CACHE, index, true, PicturesWatchFaceConfigActivity.this);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activatePreviewListeners(true);
                    }
                }, getResources().getInteger(R.integer.config_protect_pictures_history_clicks_delay_ms));
            }
        };
    }

    /**
     * Blocking is done by swapping each preview's listener for null rather than disabling the
     * view, and restoring means reattaching the listener stored at the same index.
     */
    private void activatePreviewListeners(boolean activate) {

        for (int i=0; i<mLlPreviews.getChildCount(); i++) {

            Logger.vv(TAG, "activatePreviewListeners = " + activate + " for preview at " + i + "(tag is " + mLlPreviews.getChildAt(i).getTag() + ")");
            mLlPreviews.getChildAt(i).setOnClickListener(activate ? mPreviewClickListeners.get(i) : null);
        }
    }

    /**
     * Shows the tap-for-app spinner with the given application names and selects currentApp. A
     * null array hides the spinner and its caption. The adapter is rebuilt only when the array
     * length differs from the spinner's current child count; with an equal count the spinner is
     * left as it is.
     */
    private void fillAvailableApplicationsSpinner(String[] apps, String currentApp) {

        if ((apps != null) && (apps.length != mSpinTapForAppApplication.getChildCount())) {

            Logger.vvv(TAG, "fillAvailableApplicationsSpinner length " + apps.length);

            mSpinTapForAppApplication.setAdapter(null);

            mTvTapForAppApplication.setVisibility(View.VISIBLE);
            mSpinTapForAppApplication.setVisibility(View.VISIBLE);

            // When currentApp is not found, for example "" when no app is stored, the first entry
            // is selected.
            int checkedIndex = 0;
            String[] names = new String[apps.length];

            for (int i=0; i < apps.length; i++) {

                names[i] = apps[i];

                if (apps[i].equals(currentApp)) {

                    checkedIndex = i;
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names) {

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    View v = super.getDropDownView(position, convertView, parent);

                    // Unlike the other spinners, this one highlights the row matching the
                    // spinner's own current selection, not a stored setting.
                    if (position == mSpinTapForAppApplication.getSelectedItemPosition()) {

                        v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_selected));
                    } else {

                        v.setBackgroundColor(getResources().getColor(R.color.spinner_drop_down_color_normal));
                    }

                    return v;
                }
            };
            mSpinTapForAppApplication.setAdapter(adapter);
            Logger.vvv(TAG, "fillAvailableApplicationsSpinner checkedIndex " + checkedIndex);
            // The listener is detached around setSelection so that showing the stored app does not
            // write it back as a new user choice.
            mSpinTapForAppApplication.setOnItemSelectedListener(null);
            mSpinTapForAppApplication.setSelection(checkedIndex);
            mSpinTapForAppApplication.setOnItemSelectedListener(this);

        } else if (apps == null) {

            mTvTapForAppApplication.setVisibility(View.GONE);
            mSpinTapForAppApplication.setVisibility(View.GONE);
        }
    }

    /**
     * Routes every control to this activity's single handler for its kind, which then tells
     * controls apart by identity.
     */
    private void setListeners() {

        mIvBackgroundPicture.setOnClickListener(this);

        // UI events for preview update.
        mSbBackgroundColor.setOnProgressChangeListener(this);
        mSbClockBackgroundColor.setOnProgressChangeListener(this);
        mSbClockColor.setOnProgressChangeListener(this);
        mSbSecondsColor.setOnProgressChangeListener(this);
        mSbMinutesColor.setOnProgressChangeListener(this);
        mSbHoursColor.setOnProgressChangeListener(this);
        mSbShadowsColor.setOnProgressChangeListener(this);
        mSbClockBlur.setOnProgressChangeListener(this);
        mSbClockBlurIntensity.setOnProgressChangeListener(this);
        mSbCirclesBlurIntensity.setOnProgressChangeListener(this);
        mSbAlpha.setOnProgressChangeListener(this);
        mSbClockSize.setOnProgressChangeListener(this);
        mSbDateSize.setOnProgressChangeListener(this);
        mSbDatePosition.setOnProgressChangeListener(this);
        mSbAmPmSize.setOnProgressChangeListener(this);
        mSbAmPmPosition.setOnProgressChangeListener(this);
        mSbCircleSize.setOnProgressChangeListener(this);
        mSbCircleOffset.setOnProgressChangeListener(this);

        mCbClockFormat.setOnCheckedChangeListener(this);
        mCbDisplayDate.setOnCheckedChangeListener(this);
        mCbDisplayAmPm.setOnCheckedChangeListener(this);
        mCbAnimations.setOnCheckedChangeListener(this);
        mCbShadows.setOnCheckedChangeListener(this);
        mCbClockCircle.setOnCheckedChangeListener(this);
        mCbClockBlur.setOnCheckedChangeListener(this);
        mCbCirclesBlur.setOnCheckedChangeListener(this);
        mCbNotifications.setOnCheckedChangeListener(this);
        mCbTapForApp.setOnCheckedChangeListener(this);
        mCbSlideShow.setOnCheckedChangeListener(this);
        mCbRoundCap.setOnCheckedChangeListener(this);

        mSpinTypefaces.setOnItemSelectedListener(this);
        mSpinDateFormat.setOnItemSelectedListener(this);
        mSpinTapForAppApplication.setOnItemSelectedListener(this);
        mSpinEcoMode.setOnItemSelectedListener(this);
        mSpinPictureQuality.setOnItemSelectedListener(this);
        mSpinSlideShowInterval.setOnItemSelectedListener(this);
    }

    /**
     * Requests the cached picture at the given 1-based index and assigns whatever the call returns
     * to mBitmapBackground. The bitmap that actually reaches the screen arrives through
     * onCachedBitmapReady.
     */
    private void setBackgroundImage(int indexOnCache) {

        if (indexOnCache > 0) {

            Logger.v(TAG, "setBackgroundImage : indexOnCache = " + indexOnCache);
            mBitmapBackground = WearBitmapUtils.getBitmapInCache(this, WearBitmapUtils.CacheFlag.CACHE, indexOnCache, true, this);
        }
    }

    /**
     * Runs on every start, so the data read in onConnected and the configuration reload happen
     * again each time the screen returns.
     */
    @Override
    protected void onStart() {

        Logger.v(TAG, "onStart");
        super.onStart();

        mGoogleApiClient.connect();
        // onStop drops the runnable that gives the previews their listeners back after a tap.
        activatePreviewListeners(true);

        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    protected void onStop() {

        Logger.v(TAG, "onStop");
        // Guards the disconnect so a stop before the connection completes does nothing to the
        // client.
        if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {

            mGoogleApiClient.disconnect();
        }

        // Removes every pending runnable on the shared handler, including a preview re-enable and
        // a delayed cache save that has not yet run.
        mHandler.removeCallbacksAndMessages(null);

        super.onStop();
    }

    /**
     * Without a peer id there is no watch to read from, so the user only gets an informational
     * dialog and the controls keep their layout defaults.
     */
    @Override
    public void onConnected(Bundle bundle) {

        Logger.v(TAG, "onConnected");
        
        if (mPeerId != null) {

            registerDataLayerListeners();
        } else {

            displayNoConnectedDeviceDialog();
        }
    }

    /**
     * Reads the configuration data item of the given peer node; the result arrives in onResult on
     * the main thread.
     */
    private void registerDataLayerListeners () {

        Uri uri = new Uri.Builder()
                      .scheme("wear")
                      .path(ConfigurationKeys.PATH_WITH_FEATURE)
                      .authority(mPeerId)
                      .build();

        Wearable.DataApi.getDataItem(mGoogleApiClient, uri).setResultCallback(this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        Logger.w(TAG, "onConnectionFailed");
    }

    @Override
    public void onConnectionSuspended(int cause) {

        Logger.w(TAG, "onConnectionSuspended");
    }

    /**
     * Fills each setting absent from the map with its resource default. Colour defaults are
     * resolved to colour ints, the application list becomes an empty array, and the tap app
     * becomes the default app name. Other settings are stored only when the default resource id is
     * positive, so a setting declared with 0 stays absent.
     */
    private void setDefaultValuesForMissingConfigKeys(DataMap config) {

        for (MainSettingsEnum setting : MainSettingsEnum.values()) {

            if (!config.containsKey(setting.getDataKey())) {

                Logger.d(TAG, "setDefaultValuesForMissingConfigKeys.key=" + setting.getDataKey() + ", type=" + setting.getType());

                if (setting.getType() == ConfigurationKeys.SettingType.COLOR) {

                    config.putInt(setting.getDataKey(), getResources().getColor(setting.getDefaultValue()));
                } else if (setting.getType() == ConfigurationKeys.SettingType.APPLICATIONS) {

                    config.putStringArray(setting.getDataKey(), new String[]{});
                } else if (setting.getType() == ConfigurationKeys.SettingType.APPLICATION) {

                    config.putString(setting.getDataKey(), getString(R.string.config_default_tapsforapp_app_name));
                } else  {

                    if (setting.getDefaultValue() > 0) {

                        config.putInt(setting.getDataKey(), getResources().getInteger(setting.getDefaultValue()));
                    }
                }
            }
        }
    }

    /**
     * Walks every key of the map and dispatches on its value type to the matching updateUiForKey
     * overload. Integers, assets, string arrays and strings each have their own overload; values
     * of any other type are skipped.
     */
    private void updateUiForConfigDataMap(DataMap config) {

        Logger.vvv(TAG, "updateUiForConfigDataMap.config=" + config);

        boolean uiUpdated = false;

        // Keys come in the map's own order, so no branch may depend on another key having been
        // applied earlier in this loop.
        for (String configKey : config.keySet()) {

            if (config.containsKey(configKey)) {

                Object configValue = config.get(configKey);

                if (configValue instanceof Integer) {

                    if (updateUiForKey(configKey, ((Integer) configValue).intValue(), true)) {

                        uiUpdated = true;
                    }
                } else if (configValue instanceof Asset) {

                    if (updateUiForKey(configKey, (Asset) configValue)) {

                        uiUpdated = true;
                    }
                } else if (configValue instanceof String[]) {

                    if (updateUiForKey(config, configKey, (String[]) configValue)) {

                        uiUpdated = true;
                    }
                } else if (configValue instanceof String) {

                    if (updateUiForKey(configKey, (String) configValue)) {

                        uiUpdated = true;
                    }
                }
            }
        }
    }  
    
    /**
     * Applies one setting to the preview and the controls. processMove true also moves the control
     * itself, which is used when a value comes from the watch. false is used when the user's own
     * control produced the value, so it is not moved again. Returns false only for keys it does
     * not handle.
     */
    private boolean updateUiForKey(String configKey, int value, boolean processMove) {

        Logger.vvv(TAG, "updateUiForKey.configKey=" + configKey + ", value=" + value);

        // Update the preview according to the last config changed.
        mWfPreview.updateUiComponent(configKey, value);

        // Every key, including unknown ones, has already been passed to the preview above.
        if (configKey.equals(MainSettingsEnum.WEAR_DIMENSION_SETTING.getDataKey())) {

            // Nothing to do yet
        } else if (configKey.equals(MainSettingsEnum.WEAR_FORMAT_SETTING.getDataKey())) {

            // A format value of 1 crops in a circle; any other value crops to a 1:1 square.
            mCivBackgroundPicture.setCropMode(value == 1 ? CropImageView.CropMode.CIRCLE : CropImageView.CropMode.RATIO_1_1);

        } else if (configKey.equals(MainSettingsEnum.PICTURE_CACHING_SELECTION.getDataKey())) {

            // Records the cache index in use and starts loading that picture; an index of 0 or
            // less loads nothing.
            WearBitmapUtils.setBitmapIndexInUse(this, value);
            setBackgroundImage(value);

        } else if (configKey.equals(MainSettingsEnum.BACKGROUND_SETTING.getDataKey())) {

            // The background colour bar is always tinted fully opaque, whereas the other colour
            // bars use the stored alpha.
            int color = PaintUtils.appendAlphaToColor(value, 255);
            mSbBackgroundColor.setScrubberColor(color);
            mSbBackgroundColor.setThumbColor(color, color);
            if (processMove) {

                mSbBackgroundColor.setProgress(retrieveMaterialColorIndex(value));
            }

        } else if (configKey.equals(MainSettingsEnum.CLOCK_BACKGROUND_COLOR_SETTING.getDataKey())) {

            int color = PaintUtils.appendAlphaToColor(value, mConfiguration.getAlpha());
            mSbClockBackgroundColor.setScrubberColor(color);
            mSbClockBackgroundColor.setThumbColor(color, color);
            if (processMove) {

                mSbClockBackgroundColor.setProgress(retrieveMaterialColorIndex(value));
            }

        } else if (configKey.equals(MainSettingsEnum.CLOCK_COLOR_SETTING.getDataKey())) {

            mSbClockColor.setScrubberColor(value);
            mSbClockColor.setThumbColor(value, value);
            if (processMove) {

                mSbClockColor.setProgress(retrieveMaterialColorIndex(value));
            }

        } else if (configKey.equals(MainSettingsEnum.SECONDS_COLOR_SETTING.getDataKey())) {

            int color = PaintUtils.appendAlphaToColor(value, mConfiguration.getAlpha());
            mSbSecondsColor.setScrubberColor(color);
            mSbSecondsColor.setThumbColor(color, color);
            if (processMove) {

                mSbSecondsColor.setProgress(retrieveMaterialColorIndex(value));
            }

        } else if (configKey.equals(MainSettingsEnum.MINUTES_COLOR_SETTING.getDataKey())) {

            int color = PaintUtils.appendAlphaToColor(value, mConfiguration.getAlpha());
            mSbMinutesColor.setScrubberColor(color);
            mSbMinutesColor.setThumbColor(color, color);
            if (processMove) {

                mSbMinutesColor.setProgress(retrieveMaterialColorIndex(value));
            }

        } else if (configKey.equals(MainSettingsEnum.HOURS_COLOR_SETTING.getDataKey())) {

            int color = PaintUtils.appendAlphaToColor(value, mConfiguration.getAlpha());
            mSbHoursColor.setScrubberColor(color);
            mSbHoursColor.setThumbColor(color, color);
            if (processMove) {

                mSbHoursColor.setProgress(retrieveMaterialColorIndex(value));
            }

        } else if (configKey.equals(MainSettingsEnum.SHADER_COLOR_SETTING.getDataKey())) {

            int color = PaintUtils.appendAlphaToColor(value, mConfiguration.getAlpha());
            mSbShadowsColor.setScrubberColor(color);
            mSbShadowsColor.setThumbColor(color, color);
            if (processMove) {

                // Shadow colours come from their own palette, so the position lookup must use
                // mShadowsColors; a colour in neither palette moves the bar to 0.
                mSbShadowsColor.setProgress(retrieveShadowsColorIndex(value));
            }

        } else if (configKey.equals(MainSettingsEnum.CLOCK_BLUR_COLOR_SETTING.getDataKey())) {

            int color = PaintUtils.appendAlphaToColor(value, mConfiguration.getAlpha());
            mSbClockBlur.setScrubberColor(color);
            mSbClockBlur.setThumbColor(color, color);
            if (processMove) {

                mSbClockBlur.setProgress(retrieveMaterialColorIndex(value));
            }

        } else if (configKey.equals(MainSettingsEnum.CLOCK_BLUR_INTENSITY_SETTING.getDataKey())) {

            if (processMove) {

                // Clock and circle blur intensity share one value table, so both bars have the
                // same positions.
                mSbClockBlurIntensity.setProgress(retrieveIndex(mClockBlurIntensity, value));
            }

        } else if (configKey.equals(MainSettingsEnum.CIRCLES_BLUR_INTENSITY_SETTING.getDataKey())) {

            if (processMove) {

                mSbCirclesBlurIntensity.setProgress(retrieveIndex(mClockBlurIntensity, value));
            }

        } else if (configKey.equals(MainSettingsEnum.TYPEFACE_SETTING.getDataKey())) {

            // The listener is detached so that selecting the stored typeface does not fire
            // onItemSelected and store it again.
            mSpinTypefaces.setOnItemSelectedListener(null);
            mSpinTypefaces.setSelection(value);
            mSpinTypefaces.setOnItemSelectedListener(this);

        } else if (configKey.equals(MainSettingsEnum.ALPHA_SETTING.getDataKey())) {

            // Tints the alpha bar with the activity background colour at the stored alpha. It then
            // reapplies the four alpha-dependent colours with processMove false, so only their
            // tint changes, never their position.
            int color = PaintUtils.appendAlphaToColor(getResources().getColor(R.color.config_activity_background), mConfiguration.getAlpha());
            mSbAlpha.setScrubberColor(color);
            mSbAlpha.setThumbColor(color, color);

            // Lets apply that alpha to everything which needed.
            updateUiForKey(MainSettingsEnum.CLOCK_BACKGROUND_COLOR_SETTING.getDataKey(), mConfiguration.getClockBgColor(), false);
            updateUiForKey(MainSettingsEnum.SECONDS_COLOR_SETTING.getDataKey(), mConfiguration.getSecCircleColor(), false);
            updateUiForKey(MainSettingsEnum.MINUTES_COLOR_SETTING.getDataKey(), mConfiguration.getMinCircleColor(), false);
            updateUiForKey(MainSettingsEnum.HOURS_COLOR_SETTING.getDataKey(), mConfiguration.getHouCircleColor(), false);

            if (processMove) {

                mSbAlpha.setProgress(retrieveIndex(mAlpha, value));
            }

        } else if (configKey.equals(MainSettingsEnum.CLOCK_SIZE_SETTING.getDataKey())) {

            if (processMove) {

                mSbClockSize.setProgress(retrieveIndex(mClockSize, value));
            }

        } else if (configKey.equals(MainSettingsEnum.DATE_SIZE_SETTING.getDataKey())) {

            if (processMove) {

                mSbDateSize.setProgress(retrieveIndex(mDateSize, value));
            }

        } else if (configKey.equals(MainSettingsEnum.DATE_OFFSET_SETTING.getDataKey())) {

            if (processMove) {

                mSbDatePosition.setProgress(retrieveIndex(mDatePosition, value));
            }

        } else if (configKey.equals(MainSettingsEnum.AM_PM_SIZE_SETTING.getDataKey())) {

            if (processMove) {

                mSbAmPmSize.setProgress(retrieveIndex(mAmPmSize, value));
            }

        } else if (configKey.equals(MainSettingsEnum.AM_PM_OFFSET_SETTING.getDataKey())) {

            if (processMove) {

                mSbAmPmPosition.setProgress(retrieveIndex(mAmPmPosition, value));
            }

        } else if (configKey.equals(MainSettingsEnum.CIRCLES_SIZE_SETTING.getDataKey())) {

            if (processMove) {

                mSbCircleSize.setProgress(retrieveIndex(mCircleSize, value));
            }

        } else if (configKey.equals(MainSettingsEnum.CIRCLES_OFFSET_SETTING.getDataKey())) {

            if (processMove) {

                // The bar position is shifted by the first table entry. For example, if
                // mCircleOffset[0] were 2 and the stored value sat at index 5, the bar would show
                // 3; onProgressChanged and onStopTrackingTouch add the same 2 back to read index
                // 5.
                mSbCircleOffset.setProgress(retrieveIndex(mCircleOffset, value) - mCircleOffset[0]);
            }

        } else if (configKey.equals(MainSettingsEnum.DATE_FORMAT_SETTING.getDataKey())) {

            mSpinDateFormat.setOnItemSelectedListener(null);
            mSpinDateFormat.setSelection(value);
            mSpinDateFormat.setOnItemSelectedListener(this);

        } else if (configKey.equals(MainSettingsEnum.ECO_MODE_SETTING.getDataKey())) {

            mSpinEcoMode.setOnItemSelectedListener(null);
            mSpinEcoMode.setSelection(value);
            mSpinEcoMode.setOnItemSelectedListener(this);

        } else if (configKey.equals(MainSettingsEnum.PICTURE_QUALITY_SETTING.getDataKey())) {

            mSpinPictureQuality.setOnItemSelectedListener(null);
            mSpinPictureQuality.setSelection(value);
            mSpinPictureQuality.setOnItemSelectedListener(this);

        } else if (configKey.equals(MainSettingsEnum.SLIDE_SHOW_INTERVAL_SETTING.getDataKey())) {

            mSpinSlideShowInterval.setOnItemSelectedListener(null);
            // The stored interval is mapped to its table position; an unknown interval selects
            // position 0.
            mSpinSlideShowInterval.setSelection(retrieveIndex(mSlideShowInterval, value));
            mSpinSlideShowInterval.setOnItemSelectedListener(this);

        } else if (configKey.equals(MainSettingsEnum.ENABLE_SLIDE_SHOW_SETTING.getDataKey())) {

            // Only a value of exactly 1 shows the interval controls; any other value, including 0,
            // hides them.
            final int visibility = value == 1 ? View.VISIBLE : View.GONE;
            mTvSlideShowInterval.setVisibility(visibility);
            mSpinSlideShowInterval.setVisibility(visibility);

            if (processMove) {

                mCbSlideShow.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_CLOCK_FORMAT_24_SETTING.getDataKey())) {

            // Value 0 is the 12-hour clock. For example, 24 h on (1) hides every AM/PM control; 12
            // h with AM/PM off shows only the AM/PM checkbox.
            int visibility = (value == 0) && mConfiguration.isEnableDisplayAmPm() ? View.VISIBLE : View.GONE;
            // The AM/PM switch itself shows whenever the clock is in 12 h, so that AM/PM can be
            // turned on again.
            mCbDisplayAmPm.setVisibility(value == 0 ? View.VISIBLE : View.GONE);
            mSbAmPmSize.setVisibility(visibility);
            mSbAmPmPosition.setVisibility(visibility);
            mTvAmPmSize.setVisibility(visibility);
            mTvAmPmOffset.setVisibility(visibility);

            if (processMove) {

                mCbClockFormat.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_DISPLAY_AM_PM_SETTING.getDataKey())) {

            // The same rule as the 24 h branch, seen from the AM/PM side: size and position
            // controls need AM/PM on and the 24 h clock off.
            int visibility =  (value == 1) && !mConfiguration.isEnableClockFormat24() ? View.VISIBLE : View.GONE;
            mSbAmPmSize.setVisibility(visibility);
            mSbAmPmPosition.setVisibility(visibility);
            mTvAmPmSize.setVisibility(visibility);
            mTvAmPmOffset.setVisibility(visibility);

            if (processMove) {

                mCbDisplayAmPm.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_DATE_SETTING.getDataKey())) {

            int visibility =  value == 1 ? View.VISIBLE : View.GONE;
            mSbDateSize.setVisibility(visibility);
            mSbDatePosition.setVisibility(visibility);
            mTvDateSize.setVisibility(visibility);
            mTvDateOffset.setVisibility(visibility);
            mTvDateFormat.setVisibility(visibility);
            mSpinDateFormat.setVisibility(visibility);

            if (processMove) {

                mCbDisplayDate.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_ANIMATIONS_SETTING.getDataKey())) {

            if (processMove) {

                mCbAnimations.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_SHADERS_SETTING.getDataKey())) {

            mSbShadowsColor.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
            mTvShadowsColor.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
            if (processMove) {

                mCbShadows.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_CLOCK_CIRCLE_SETTING.getDataKey())) {

            mSbClockBackgroundColor.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
            mTvClockCircleColor.setVisibility(value == 1 ? View.VISIBLE : View.GONE);

            if (processMove) {

                mCbClockCircle.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_CLOCK_BLUR_SETTING.getDataKey())) {

            int visibility =  value == 1 ? View.VISIBLE : View.GONE;
            mSbClockBlur.setVisibility(visibility);
            mTvClockBlur.setVisibility(visibility);
            mSbClockBlurIntensity.setVisibility(visibility);
            mTvClockBlurIntensity.setVisibility(visibility);

            if (processMove) {

                mCbClockBlur.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_CIRCLES_BLUR_SETTING.getDataKey())) {

            int visibility =  value == 1 ? View.VISIBLE : View.GONE;
            mSbCirclesBlurIntensity.setVisibility(visibility);
            mTvCirclesBlurIntensity.setVisibility(visibility);

            if (processMove) {

                mCbCirclesBlur.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_NOTIFICATIONS_SETTING.getDataKey())) {

            if (processMove) {

                mCbNotifications.setChecked(value != 0);
            }

        } else if (configKey.equals(MainSettingsEnum.ENABLE_TAPSFORAPP_SETTING.getDataKey())) {

            int visibility =  value == 1 ? View.VISIBLE : View.GONE;
            mTvTapForAppApplication.setVisibility(visibility);
            mSpinTapForAppApplication.setVisibility(visibility);

            if (processMove) {

                mCbTapForApp.setChecked(value != 0);
            }

        }  else if (configKey.equals(MainSettingsEnum.ENABLE_ROUND_CAP_SETTING.getDataKey())) {

            if (processMove) {

                mCbRoundCap.setChecked(value != 0);
            }

        } else {

            // Unknown keys report false, but the preview has already received them.
            return false;
        }

        return true;
    }

    /**
     * Assets are logged only and reported as not handled.
     */
    private boolean updateUiForKey(String configKey, @NonNull Asset value) {

        Logger.vvv(TAG, "updateUiForKey.configKey=" + configKey + ", value=" +  value);

        return false;
    }

    /**
     * Handles the list of applications sent by the watch. It reads the stored tap app from the
     * same map so the rebuilt spinner can preselect it, and falls back to "" so the first entry is
     * chosen.
     */
    private boolean updateUiForKey(DataMap config, String configKey, String[] value) {

        Logger.vvv(TAG, "updateUiForKey.configKey=" + configKey + ", value=" +  value);

        boolean result = false;

        if (configKey.equals(MainSettingsEnum.AVAILABLE_APPLICATIONS.getDataKey())) {

            // Key order in the map is not fixed, so the current app is taken from the same map
            // rather than from an earlier pass.
            if (config.containsKey(MainSettingsEnum.TAPSFORAPP_APP_SETTING.getDataKey())) { 

                fillAvailableApplicationsSpinner(value, config.getString(MainSettingsEnum.TAPSFORAPP_APP_SETTING.getDataKey()));
            } else {

                fillAvailableApplicationsSpinner(value, "");
            }
            result = true;
        }

        return result;
    }

    /**
     * Handles the stored tap-for-app application name. It looks the name up in the configuration's
     * application list and moves the spinner only when the name is found, the spinner has child
     * views and the position differs. It returns true for this key even when nothing moves.
     */
    private boolean updateUiForKey(String configKey, String value) {

        Logger.vvv(TAG, "updateUiForKey.configKey=" + configKey + ", value=" +  value);

        boolean result = false;

        if (configKey.equals(MainSettingsEnum.TAPSFORAPP_APP_SETTING.getDataKey())) {

            final String[] applications = mConfiguration.getAvailableApplications();

            if ((applications != null) && (applications.length > 0)) {

                int applicationIndex = -1;

                for (int i=0; i<applications.length; i++) {

                    if (applications[i].equals(value)) {

                        applicationIndex = i;
                        break;
                    }
                }

                final int currentIndex = mSpinTapForAppApplication.getSelectedItemPosition();

                Logger.vvv(TAG, "application index is " + applicationIndex + " for application " + value + "(previous index was " + currentIndex + ")");

                // When the spinner has no child views yet, selection is left to
                // fillAvailableApplicationsSpinner, which picks currentApp itself when the list
                // arrives.
                if ((applicationIndex >= 0) && (mSpinTapForAppApplication.getChildCount() > 0) && (applicationIndex != currentIndex)) {

                    mSpinTapForAppApplication.setOnItemSelectedListener(null);
                    mSpinTapForAppApplication.setSelection(applicationIndex);
                    mSpinTapForAppApplication.setOnItemSelectedListener(this);
                }
            }

            result = true;
        }

        return result;
    }

    @Override
    public void onClick(View view) {

        if(view.equals(mIvBackgroundPicture)) {

            // With a background colour preferred and at least one cached picture, a tap brings
            // back the cached picture in use instead of opening the picker.
            if (mConfiguration.isPreferBackgroundColor() && (WearBitmapUtils.getNumberOfBitmapInCache(this) > 0)) {

                final int index = WearBitmapUtils.getBitmapIndexInUse(this);
                mConfiguration.setSelectedPictureOnCache(index);
                setBackgroundImage(index);
            } else {

                // Opens any app that can pick an image; the result returns to onActivityResult
                // with BACKGROUND_PICKER_CODE.
                Intent picturePicker = new Intent(Intent.ACTION_PICK);
                picturePicker.setType("image/*");
                startActivityForResult(picturePicker, BACKGROUND_PICKER_CODE);
            }
        } 
    }

    /**
     * A cancelled pick or any other request code leaves the screen unchanged. A decode that cannot
     * open the URI is logged, and the static picture stays visible.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case BACKGROUND_PICKER_CODE:

                if (resultCode == Activity.RESULT_OK) {

                    try {

                        // The bitmap held by the crop view from an earlier pick is recycled before
                        // a new one replaces it.
                        if (mCivBackgroundPicture.getImageBitmap() != null) {

                            mCivBackgroundPicture.getImageBitmap().recycle();
                        }

                        // The picked image is decoded to the configured preview size in ARGB_8888
                        // before the crop view shows it.
                        Bitmap selectedImage = WearBitmapUtils.decodeUri(this, data.getData(), getResources().getInteger(R.integer.config_default_picture_preview_size), Bitmap.Config.ARGB_8888);

                        mIvBackgroundPicture.setVisibility(View.GONE);
                        mCivBackgroundPicture.setVisibility(View.VISIBLE);
                        mBblCropAction.setVisibility(View.VISIBLE);
                        mCivBackgroundPicture.setImageBitmap(selectedImage);
                    } catch (FileNotFoundException e) {

                        Logger.e(TAG, "FileNotFoundException : ", e);
                    }
                }
                break;
        }
    }

    /**
     * Button handler that closes the crop view without changing the current background.
     */
    public void onCancelCrop(View view) {

        mCivBackgroundPicture.setVisibility(View.GONE);
        mBblCropAction.setVisibility(View.GONE);
        mIvBackgroundPicture.setVisibility(View.VISIBLE);
    }
    
    /**
     * Each tap rotates the crop view's image by a further 90 degrees, so four taps bring it back
     * to its first orientation.
     */
    public void onPictureRotated(View view) {

        Bitmap bm = WearBitmapUtils.rotateBitmap(mCivBackgroundPicture.getImageBitmap(), 90.0F);
        mCivBackgroundPicture.setImageBitmap(bm);
    }

    /**
     * Commits the crop as the new background. It shows the crop on screen and in the preview,
     * resizes it off the main thread, sends it to the watch under the next write index, and saves
     * it in the local cache 2.5 s later.
     */
    public void onValidateCrop(View view) {

        mBitmapBackground = mCivBackgroundPicture.getCroppedBitmap();
        mIvBackgroundPicture.setImageBitmap(mBitmapBackground);
        mCivBackgroundPicture.setVisibility(View.GONE);
        mBblCropAction.setVisibility(View.GONE);
        mIvBackgroundPicture.setVisibility(View.VISIBLE);
        mWfPreview.onBitmapReady(mBitmapBackground);
        Logger.d(TAG, "sendBitmapToDevice : " + mBitmapBackground);

        // The cropped bitmap is passed as the task parameter, so the background step reads
        // params[0].
        AsyncTaskExecutor.executeConcurrently(new AsyncTask<Bitmap, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Bitmap... params) {

               // Target size is the watch dimension times the quality factor, truncated by the int
               // cast; for example 320 × 0.5 gives 160 and 321 × 0.75 = 240.75 gives 240.
               return WearBitmapUtils.resizeBitmap(params[0],
                                                   (int) (mConfiguration.getWearDimensions() * mConfiguration.getPictureQuality().getQualityFactor()),
                                                   Bitmap.CompressFormat.PNG,
                                                   100);
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {

                super.onPostExecute(bitmap);

                // The write index is chosen on the main thread after the resize, and the same
                // value goes to sendBitmapToNodes.
                int index = WearBitmapUtils.getNextBitmapIndexToWrite(PicturesWatchFaceConfigActivity.this);
                WearBitmapUtils.sendBitmapToNodes(mGoogleApiClient, bitmap, index, PicturesWatchFaceConfigActivity.this);
                // Save the bitmap in the local cache a little after sending it to the nodes.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Saved at index 0; onBitmapSavedInCache then receives the actual index
                        // and records it as the selected picture. If onStop runs within the 2.5 s
                        // delay, the handler clear drops this save.
                        WearBitmapUtils.saveBitmapInCache(PicturesWatchFaceConfigActivity.this, bitmap, WearBitmapUtils.CacheFlag.CACHE, 0, PicturesWatchFaceConfigActivity.this);
                    }
                }, 2500);
            }
        }, mBitmapBackground);
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

        // Nothing to do yet
    }

    /**
     * While dragging, only the preview and bar tint follow the finger, with processMove false;
     * nothing is stored until onStopTrackingTouch. Programmatic setProgress calls have fromUser
     * false and are ignored here.
     */
    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int position, boolean fromUser) {

        if (fromUser) {

            if (seekBar.equals(mSbBackgroundColor)) {

                updateUiForKey(MainSettingsEnum.BACKGROUND_SETTING.getDataKey(), mMaterialColors.getColor(position, 0), false);
            } else if (seekBar.equals(mSbClockBackgroundColor)) {

                updateUiForKey(MainSettingsEnum.CLOCK_BACKGROUND_COLOR_SETTING.getDataKey(), mMaterialColors.getColor(position, 0), false);
            } else if (seekBar.equals(mSbClockColor)) {

                updateUiForKey(MainSettingsEnum.CLOCK_COLOR_SETTING.getDataKey(), mMaterialColors.getColor(position, 0), false);
            } else if (seekBar.equals(mSbSecondsColor)) {

                updateUiForKey(MainSettingsEnum.SECONDS_COLOR_SETTING.getDataKey(), mMaterialColors.getColor(position, 0), false);
            } else if (seekBar.equals(mSbMinutesColor)) {

                updateUiForKey(MainSettingsEnum.MINUTES_COLOR_SETTING.getDataKey(), mMaterialColors.getColor(position, 0), false);
            } else if (seekBar.equals(mSbHoursColor)) {

                updateUiForKey(MainSettingsEnum.HOURS_COLOR_SETTING.getDataKey(), mMaterialColors.getColor(position, 0), false);
            } else if (seekBar.equals(mSbShadowsColor)) {

                updateUiForKey(MainSettingsEnum.SHADER_COLOR_SETTING.getDataKey(), mShadowsColors.getColor(position,0), false);
            } else if (seekBar.equals(mSbClockBlur)) {

                updateUiForKey(MainSettingsEnum.CLOCK_BLUR_COLOR_SETTING.getDataKey(), mMaterialColors.getColor(position, 0), false);
            } else if (seekBar.equals(mSbClockBlurIntensity)) {

                updateUiForKey(MainSettingsEnum.CLOCK_BLUR_INTENSITY_SETTING.getDataKey(), mClockBlurIntensity[position], false);
            } else if (seekBar.equals(mSbCirclesBlurIntensity)) {

                updateUiForKey(MainSettingsEnum.CIRCLES_BLUR_INTENSITY_SETTING.getDataKey(), mClockBlurIntensity[position], false);
            } else if (seekBar.equals(mSbAlpha)) {

                updateUiForKey(MainSettingsEnum.ALPHA_SETTING.getDataKey(), mAlpha[position], false);
            } else if (seekBar.equals(mSbClockSize)) {

                updateUiForKey(MainSettingsEnum.CLOCK_SIZE_SETTING.getDataKey(), mClockSize[position], false);
            } else if (seekBar.equals(mSbDateSize)) {

                updateUiForKey(MainSettingsEnum.DATE_SIZE_SETTING.getDataKey(), mDateSize[position], false);
            } else if (seekBar.equals(mSbDatePosition)) {

                updateUiForKey(MainSettingsEnum.DATE_OFFSET_SETTING.getDataKey(), mDatePosition[position], false);
            } else if (seekBar.equals(mSbAmPmSize)) {

                updateUiForKey(MainSettingsEnum.AM_PM_SIZE_SETTING.getDataKey(), mAmPmSize[position], false);
            } else if (seekBar.equals(mSbAmPmPosition)) {

                updateUiForKey(MainSettingsEnum.AM_PM_OFFSET_SETTING.getDataKey(), mAmPmPosition[position], false);
            } else if (seekBar.equals(mSbCircleSize)) {

                updateUiForKey(MainSettingsEnum.CIRCLES_SIZE_SETTING.getDataKey(), mCircleSize[position], false);
            } else if (seekBar.equals(mSbCircleOffset)) {

                // The position is shifted by the first table entry, the same shift that
                // updateUiForKey removes when it moves this bar.
                updateUiForKey(MainSettingsEnum.CIRCLES_OFFSET_SETTING.getDataKey(), mCircleOffset[mCircleOffset[0] + position], false);
            }
        }
    }

    /**
     * Commits the released bar's value to the configuration using the same palette or table lookup
     * as onProgressChanged, so the stored value matches what was previewed.
     */
    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

        if (seekBar.equals(mSbBackgroundColor)) {

            mConfiguration.forceBgColor(mMaterialColors.getColor(mSbBackgroundColor.getProgress(), 0));
        } else if (seekBar.equals(mSbClockBackgroundColor)) {

            mConfiguration.setClockBgColor(mMaterialColors.getColor(mSbClockBackgroundColor.getProgress(), 0));
        } else if (seekBar.equals(mSbClockColor)) {

            mConfiguration.setClockColor(mMaterialColors.getColor(mSbClockColor.getProgress(), 0));
        } else if (seekBar.equals(mSbSecondsColor)) {

            mConfiguration.setSecCircleColor(mMaterialColors.getColor(mSbSecondsColor.getProgress(), 0));
        } else if (seekBar.equals(mSbMinutesColor)) {

            mConfiguration.setMinCircleColor(mMaterialColors.getColor(mSbMinutesColor.getProgress(), 0));
        } else if (seekBar.equals(mSbHoursColor)) {

            mConfiguration.setHouCircleColor(mMaterialColors.getColor(mSbHoursColor.getProgress(), 0));
        } else if (seekBar.equals(mSbShadowsColor)) {

            mConfiguration.setShaderColor(mShadowsColors.getColor(mSbShadowsColor.getProgress(), 0));
        } else if (seekBar.equals(mSbClockBlur)) {

            mConfiguration.setClockBlurColor(mMaterialColors.getColor(mSbClockBlur.getProgress(), 0));
        } else if (seekBar.equals(mSbClockBlurIntensity)) {

            mConfiguration.setClockBlurIntensity(mClockBlurIntensity[mSbClockBlurIntensity.getProgress()]);
        } else if (seekBar.equals(mSbCirclesBlurIntensity)) {

            mConfiguration.setCirclesBlurIntensity(mClockBlurIntensity[mSbCirclesBlurIntensity.getProgress()]);
        } else if (seekBar.equals(mSbAlpha)) {

            mConfiguration.setAlpha(mAlpha[mSbAlpha.getProgress()]);
        } else if (seekBar.equals(mSbClockSize)) {

            mConfiguration.setClockSize(mClockSize[mSbClockSize.getProgress()]);
        } else if (seekBar.equals(mSbDateSize)) {

            mConfiguration.setDateSize(mDateSize[mSbDateSize.getProgress()]);
        } else if (seekBar.equals(mSbDatePosition)) {

            mConfiguration.setDateOffset(mDatePosition[mSbDatePosition.getProgress()]);
        } else if (seekBar.equals(mSbAmPmSize)) {

            mConfiguration.setAmPmSize(mAmPmSize[mSbAmPmSize.getProgress()]);
        } else if (seekBar.equals(mSbAmPmPosition)) {

            mConfiguration.setAmPmOffset(mAmPmPosition[mSbAmPmPosition.getProgress()]);
        } else if (seekBar.equals(mSbCircleSize)) {

            mConfiguration.setCircleStrokeWidth(mCircleSize[mSbCircleSize.getProgress()]);
        } else if (seekBar.equals(mSbCircleOffset)) {

            // Index = progress + mCircleOffset[0], matching the shift applied while dragging.
            mConfiguration.setCircleNestOffset(mCircleOffset[mSbCircleOffset.getProgress() + mCircleOffset[0]]);
        }
    }

    /**
     * Each checkbox stores 1 or 0 and then updates the dependent views with processMove false, so
     * the checkbox is not set a second time. This also runs when updateUiForKey changes a box
     * programmatically with its listener attached.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView.equals(mCbClockFormat)) {

            mConfiguration.setEnableClockFormat24(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_CLOCK_FORMAT_24_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbDisplayAmPm)) {

            mConfiguration.setEnableDisplayAmPm(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_DISPLAY_AM_PM_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbDisplayDate)) {

            mConfiguration.setEnableDate(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_DATE_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbAnimations)) {

            mConfiguration.setEnableAnimations(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_ANIMATIONS_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbShadows)) {

            mConfiguration.setEnableShaders(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_SHADERS_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbClockCircle)) {

            mConfiguration.setEnableClockCircle(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_CLOCK_CIRCLE_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbClockBlur)) {

            mConfiguration.setEnableClockBlur(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_CLOCK_BLUR_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbCirclesBlur)) {

            mConfiguration.setEnableCirclesBlur(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_CIRCLES_BLUR_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbNotifications)) {

            mConfiguration.setEnableNotifications(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_NOTIFICATIONS_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbTapForApp)) {

            mConfiguration.setEnableTapsForApp(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_TAPSFORAPP_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        } else if (buttonView.equals(mCbSlideShow)) {

            mConfiguration.setEnableSlideShow(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_SLIDE_SHOW_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        }  else if (buttonView.equals(mCbRoundCap)) {

            mConfiguration.setEnableRoundCaps(isChecked ? 1 : 0);
            updateUiForKey(MainSettingsEnum.ENABLE_ROUND_CAP_SETTING.getDataKey(), !isChecked ? 0 : 1, false);
        }
    }

    /**
     * Spinners with a fixed list store their position, or the interval value for the slide show.
     * The tap-for-app spinner stores the application name read from the selected row's text.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (parent.equals(mSpinTypefaces)) {

            mConfiguration.setTypeface(position);
            updateUiForKey(MainSettingsEnum.TYPEFACE_SETTING.getDataKey(), position, false);
        } else if (parent.equals(mSpinPictureQuality)) {

            mConfiguration.setPictureQuality(position);
            updateUiForKey(MainSettingsEnum.PICTURE_QUALITY_SETTING.getDataKey(), position, false);
        } else if (parent.equals(mSpinSlideShowInterval)) {

            // The position is turned into the interval value before storing, for example position
            // i stores mSlideShowInterval[i].
            mConfiguration.setSlideShowInterval(mSlideShowInterval[position]);
            updateUiForKey(MainSettingsEnum.SLIDE_SHOW_INTERVAL_SETTING.getDataKey(), mSlideShowInterval[position], false);
        } else if (parent.equals(mSpinEcoMode)) {

            mConfiguration.setEcoMode(position);
            updateUiForKey(MainSettingsEnum.ECO_MODE_SETTING.getDataKey(), position, false);
        } else if (parent.equals(mSpinDateFormat)) {

            mConfiguration.setDateFormat(position);
            updateUiForKey(MainSettingsEnum.DATE_FORMAT_SETTING.getDataKey(), position, false);
        } else if (parent.equals(mSpinTapForAppApplication)) {

            // Only the name is known here, so the Application is built with null for its other two
            // fields.
            TextView child = (TextView)view;
            final String applicationName = child.getText().toString();
            mConfiguration.setTapsForAppApplication(new PackagesUtils.Application(null, applicationName, null));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

        // Nothing to do yet.
    }

    @Override
    public void onBitmapLengthReady(int length) {

        // Nothing to do yet.
    }

    @Override
    public void onBitmapIncoming(int percent) {

        // Nothing to do yet.
    }

    /**
     * Shows a delivered bitmap on the background picture and in the preview; a null bitmap shows
     * the placeholder image and leaves mBitmapBackground and the preview unchanged.
     */
    @Override
    public void onBitmapReady(Bitmap bitmap) {

        Logger.v(TAG, "onBitmapReady : " + bitmap);

        if (bitmap != null) {

            mBitmapBackground = bitmap;
            mIvBackgroundPicture.setImageBitmap(mBitmapBackground);
            mWfPreview.onBitmapReady(mBitmapBackground);
        } else {

            mIvBackgroundPicture.setImageResource(R.drawable.ic_noimage);
        }
    }

    @Override
    public void onBitmapChannelOpened(Channel channel, int index) {

        // Nothing to do yet.
    }

    /**
     * A saved full picture becomes the selected and in-use picture under the index the cache
     * assigned. A saved preview rebuilds the preview row so the new picture appears.
     */
    @Override
    public void onBitmapSavedInCache(WearBitmapUtils.CacheFlag flag, int index) {

        Logger.v(TAG, "onBitmapSavedInCache.flag = " + flag + ", index = " + index);

        switch (flag) {

            case CACHE:
                mConfiguration.setSelectedPictureOnCache(index);
                WearBitmapUtils.setBitmapIndexInUse(this, index);
                break;

            case PREVIEW:
                fillPictureSelector();
                break;
        }
    }

    /**
     * Only full cache loads update the screen; preview loads arrive here without any effect.
     */
    @Override
    public void onCachedBitmapReady(Bitmap bitmap, WearBitmapUtils.CacheFlag flag, int index) {

        Logger.v(TAG, "onCachedBitmapReady : " + bitmap + ", flag = " + flag + ", index = " + index);

        switch (flag) {

            case CACHE:
                onBitmapReady(bitmap);
                break;

            case PREVIEW:
                // Nothing to do yet.
                break;
        }
    }

    /**
     * Returns the palette position of an exact colour match and 0 when none matches, so a colour
     * outside the palette shows as the first entry.
     */
    private int retrieveMaterialColorIndex(int color) {

        for (int i=0; i<mMaterialColors.length(); i++) {

            if(mMaterialColors.getColor(i, 0) == color) {

                return i;
            }
        }
        return 0;
    }

    private int retrieveShadowsColorIndex(int color) {

        for (int i=0; i<mShadowsColors.length(); i++) {

            if(mShadowsColors.getColor(i, 0) == color) {

                return i;
            }
        }
        return 0;
    }

    /**
     * Linear search for an exact value; returns 0 when absent. For example {10, 20, 30} with 20
     * gives 1, and with 25 gives 0.
     */
    private int retrieveIndex(int[] array, int value) {

        for (int i=0; i<array.length; i++) {

            if(array[i] == value) {

                return i;
            }
        }
        return 0;
    }

    /**
     * Receives the watch's configuration data item. It fills in defaults, writes the completed map
     * back to the data layer, stores it in mConfiguration and drives the UI from it.
     */
    @Override
    public void onResult(DataApi.DataItemResult dataItemResult) {

        Logger.v(TAG, "onResult");

        // A result without a data item is ignored entirely, leaving mConfiguration on its empty
        // map and the controls at their layout values.
        if ((dataItemResult != null) && (dataItemResult.getStatus() != null) && (dataItemResult.getDataItem() != null)) {

            DataMap startupConfig = null;

            if (dataItemResult.getStatus().isSuccess() && (dataItemResult.getDataItem() != null)) {

                DataItem configDataItem = dataItemResult.getDataItem();
                DataMapItem dataMapItem = DataMapItem.fromDataItem(configDataItem);

                if (dataMapItem.getDataMap() != null) {

                    startupConfig = dataMapItem.getDataMap();
                }
            }

            // A failed read or an item without a map still proceeds, with a map made only of
            // defaults.
            if (startupConfig == null) {

                startupConfig = new DataMap();
            }
            setDefaultValuesForMissingConfigKeys(startupConfig);
            // The completed map goes back to the data layer, so keys that were only defaulted here
            // are also written there.
            WatchFaceUtils.putConfigDataItem(mGoogleApiClient, startupConfig);
            // The map is handed to mConfiguration before the UI is driven, so the branches that
            // read mConfiguration (alpha, AM/PM, 24h) see the loaded values during this pass.
            mConfiguration.updateDataMap(startupConfig);
            updateUiForConfigDataMap(startupConfig);

            Logger.vv(TAG, "Actual configuration is : " + mConfiguration.toString());
        }
    }
    
    /**
     * Shows a non-cancellable notice that no watch is connected; its only button closes it and
     * nothing else happens.
     */
    private void displayNoConnectedDeviceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        String messageText = getResources().getString(R.string.title_no_device_connected);
        String okText = getResources().getString(R.string.ok_no_device_connected);
        
        builder.setMessage(messageText)
               .setCancelable(false)
               .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
}
