/*
 * Keeps a watch face's settings in a DataMap, answers reads from that map with resource defaults
 * for absent keys, and pushes changes to the Wearable data layer through WatchFaceUtils. Every
 * setter goes through submitSetting, submitSettings or submitPicture, which build a small DataMap
 * of the changed keys, do nothing while the GoogleApiClient is disconnected, and pass the map to
 * submitDataMap. submitDataMap sends the first change at once and then opens a quiet window whose
 * length comes from a resource. Further changes during that window are merged into
 * mStampedDataMap, and a delayed runnable on mHandler sends that batch when the window ends.
 * Setters also write the new values into the local map, so getters see them even while the send is
 * waiting in the batch.
 */
package fr.braratec.pictureswatchface.shared;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;

import fr.braratec.pictureswatchface.R;
import fr.braratec.pictureswatchface.utils.Logger;
import fr.braratec.pictureswatchface.utils.WatchFaceUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class UserConfiguration {

    private static final String TAG = "UserConfiguration";

    /**
     * Source of every default returned when a key is missing from mDataMap, and of the few values
     * that are read only from resources.
     */
    private Resources mResources;
    /**
     * Local settings that all getters read; the caller's map is kept by reference and changed in
     * place by the setters and by updateDataMap.
     */
    private DataMap mDataMap;

    /**
     * Checked with isConnected before any submission, and used for every write to the data layer.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Created in the constructor without a Looper argument, so it posts to the looper of the
     * constructing thread, and the flush runnable runs on that thread.
     */
    private Handler  mHandler;
    /**
     * Sends the changes held during a quiet window, then reopens immediate sending. Example with
     * window D: setClockColor(A) at time 0 is sent at once; setClockColor(B) and then
     * setClockColor(C) inside the window go to mStampedDataMap, where C replaces B under the same
     * key; at time D this runnable sends only C.
     */
    private Runnable mSendStampedChangesRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending post of this runnable, so one window ends in one flush.
            mHandler.removeCallbacks(mSendStampedChangesRunnable);

            // When nothing was held during the window, no write is made and only the flag below is
            // reset.
            if (!mStampedDataMap.isEmpty()) {
                Logger.d(TAG, "mSendStampedChangesRunnable.send");
                // The held changes are handed to the send, and a new map holds the changes made
                // before the data layer reports it, so that none of them is cleared unsent.
                final DataMap sentDataMap = mStampedDataMap;
                mStampedDataMap = new DataMap();
                WatchFaceUtils.overwriteKeysInConfigDataMap(mGoogleApiClient, sentDataMap, new WatchFaceUtils.InternalDataLayerListener() {
                    @Override
                    public void onDataSent() {
                        sentDataMap.clear();
                    }
                });
            }
            // The flush does not start a new window, so the first change after it is sent at once
            // and opens the next window.
            mCanSendImmediatly = true;
        }
    };
    /**
     * True when submitDataMap may write straight to the data layer; false from an immediate send
     * until the delayed flush has run.
     */
    private boolean mCanSendImmediatly;
    /**
     * Keys changed during the quiet window; putAll means a later value for a key replaces the
     * earlier one, and keys not changed again stay held.
     */
    private DataMap mStampedDataMap;

    /**
     * Length of the quiet window in milliseconds, read once from resources.
     */
    private int mProtectQuickChangesDurationMs;

    /**
     * Reached only through this() from the public constructor; it sets nothing.
     */
    private UserConfiguration() {}

    /**
     * Must be called on a thread with a Looper, because the Handler below binds to it.
     * isConfigurationReady reports false while the given map is null.
     */
    public UserConfiguration(Context context, GoogleApiClient googleApiClient, DataMap dataMap) {
        this();
        mResources = context.getResources();
        mGoogleApiClient = googleApiClient;
        mDataMap = dataMap;
        // Starts open, so the first change after construction is sent without delay.
        mCanSendImmediatly = true;
        mStampedDataMap = new DataMap();
        mHandler = new Handler();
        mProtectQuickChangesDurationMs = context.getResources().getInteger(R.integer.config_protect_quick_changes_duration_ms);
    }

    /**
     * Closes immediate sending and schedules the flush one window later; removing the callback
     * first keeps at most one flush pending.
     */
    private void onChangesSent() {
        mCanSendImmediatly = false;
        mHandler.removeCallbacks(mSendStampedChangesRunnable);
        mHandler.postDelayed(mSendStampedChangesRunnable, mProtectQuickChangesDurationMs);
    }

    /**
     * Either writes only the given keys at once and starts a window, or merges them into the held
     * batch; callers have already checked the connection.
     */
    private void submitDataMap(DataMap dataMap) {
        if (mCanSendImmediatly) {
            // Sends just the keys in this small map, not the whole local configuration.
            WatchFaceUtils.overwriteKeysInConfigDataMap(mGoogleApiClient, dataMap);
            onChangesSent();
        } else {
            mStampedDataMap.putAll(dataMap);
        }
    }

    /**
     * When disconnected the change is dropped entirely: nothing is sent and mDataMap is not
     * touched, so getters keep returning the old value.
     */
    private void submitSetting(String key, int value) {
        if (mGoogleApiClient.isConnected()) {
            DataMap configKeysToOverwrite = new DataMap();
            configKeysToOverwrite.putInt(key, value);

            submitDataMap(configKeysToOverwrite);
            // Written after queuing, so getters return the new value even while its send waits in
            // the batch.
            mDataMap.putInt(key, value);
        }
    }

    /**
     * String form of the int setter, with the same connection rule and the same order of steps.
     */
    private void submitSetting(String key, String value) {
        if (mGoogleApiClient.isConnected()) {
            DataMap configKeysToOverwrite = new DataMap();
            configKeysToOverwrite.putString(key, value);

            submitDataMap(configKeysToOverwrite);
            mDataMap.putString(key, value);
        }
    }

    /**
     * keys and objects are parallel arrays, and objects must hold at least keys.length entries.
     * Each value goes into both the outgoing map and mDataMap according to its runtime type:
     * Integer, String or ArrayList of Integer. A value of any other type is skipped in both. All
     * keys travel in one DataMap, so they are sent or held together.
     */
    @SuppressWarnings("unchecked")
    private void submitSettings(String[] keys, Object[] objects) {
        if (mGoogleApiClient.isConnected()) {
            DataMap configKeysToOverwrite = new DataMap();
            for (int i = 0; i < keys.length; i++) {
                if (objects[i] instanceof Integer) {
                    configKeysToOverwrite.putInt(keys[i], (Integer) objects[i]);
                    mDataMap.putInt(keys[i], (Integer) objects[i]);
                } else if (objects[i] instanceof String) {
                    configKeysToOverwrite.putString(keys[i], (String) objects[i]);
                    mDataMap.putString(keys[i], (String) objects[i]);
                } else if (objects[i] instanceof ArrayList) {
                    // The list's elements are taken to be Integer; the cast is not checked.
                    configKeysToOverwrite.putIntegerArrayList(keys[i], (ArrayList<Integer>) objects[i]);
                    mDataMap.putIntegerArrayList(keys[i], (ArrayList<Integer>) objects[i]);
                }
            }

            submitDataMap(configKeysToOverwrite);
        }
    }

    /**
     * Sends a picture as an Asset under key, with the background color preference turned off in
     * the same change. Arrays of 100000 bytes or more are only logged: nothing is sent and nothing
     * is stored.
     */
    private void submitPicture(String key, byte[] data) {
        if (mGoogleApiClient.isConnected()) {
            // Example: a 99999-byte array passes; a 100000-byte array fails the strict test and
            // reaches the error log.
            if (data.length < 100000) {
                Logger.i(TAG, "submitSetting.size of asset = " + data.length + " bytes");

                Asset asset = Asset.createFromBytes(data);

                DataMap configKeysToOverwrite = new DataMap();
                configKeysToOverwrite.putAsset(key, asset);

                // A picture is set, so the background color is no longer preferred.
                configKeysToOverwrite.putInt(MainSettingsEnum.PREFER_BACKGROUND_COLOR.getDataKey(), 0);

                submitDataMap(configKeysToOverwrite);

                mDataMap.putAsset(key, asset);
            } else {
                Logger.e(TAG, "submitSetting.warning : size is >100kB (" + data.length + " bytes)");
            }
        }
    }

    /**
     * Sends and stores the array as given, under the same connection rule as the other setters.
     */
    private void submitSetting(String key, String[] value) {
        if (mGoogleApiClient.isConnected()) {
            DataMap configKeysToOverwrite = new DataMap();
            configKeysToOverwrite.putStringArray(key, value);

            submitDataMap(configKeysToOverwrite);
            mDataMap.putStringArray(key, value);
        }
    }

    /**
     * Writes the whole local map through putConfigDataItem, outside the quiet-window batching, so
     * it goes out even while a window is open.
     */
    public void submitSettings() {
        WatchFaceUtils.putConfigDataItem(mGoogleApiClient, mDataMap);
    }

    /**
     * False while disconnected or when no map was supplied; setters do nothing while disconnected
     * in any case.
     */
    public boolean isConfigurationReady() {
        return mGoogleApiClient.isConnected() && mDataMap != null;
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    /**
     * Merges incoming keys into the local map only, without sending anything; incoming values
     * replace local ones that have the same key.
     */
    public void updateDataMap(DataMap dataMap) {
        mDataMap.putAll(dataMap);
    }

    public void setWearDimensions(int dimenPixels) {
        submitSetting(MainSettingsEnum.WEAR_DIMENSION_SETTING.getDataKey(), dimenPixels);
    }

    /**
     * Returns 0 when the key is absent.
     */
    public int getWearDimensions() {
        return mDataMap.getInt(MainSettingsEnum.WEAR_DIMENSION_SETTING.getDataKey(), 0);
    }

    /**
     * Stored as 1 for round and 0 otherwise.
     */
    public void setWearFormat(boolean wearFormatRound) {
        submitSetting(MainSettingsEnum.WEAR_FORMAT_SETTING.getDataKey(), wearFormatRound ? 1 : 0);
    }

    /**
     * An absent key defaults to 0 and so reads as false.
     */
    public boolean getWearFormat() {
        return mDataMap.getInt(MainSettingsEnum.WEAR_FORMAT_SETTING.getDataKey(), 0) == 1;
    }


    public void setPreferBackgroundColor(boolean bool) {
        submitSetting(MainSettingsEnum.PREFER_BACKGROUND_COLOR.getDataKey(), bool ? 1 : 0 );
    }

    /**
     * Only a value of exactly 1, whether stored or taken from the default resource, reads as true.
     */
    public boolean isPreferBackgroundColor() {
        return mDataMap.getInt(MainSettingsEnum.PREFER_BACKGROUND_COLOR.getDataKey(),
                mResources.getInteger(R.integer.config_default_background_prefer_color)) == 1;
    }

    /**
     * Sends only the names, in list order; an empty list sends an empty array.
     */
    public void setAvailableApplications(List<PackagesUtils.Application> list) {
        String array[] = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i).getName();
        }
        submitSetting(MainSettingsEnum.AVAILABLE_APPLICATIONS.getDataKey(), array);
    }

    /**
     * Can return null when the key was never set; toString counts that case as 0.
     */
    public String[] getAvailableApplications() {
        return mDataMap.getStringArray(MainSettingsEnum.AVAILABLE_APPLICATIONS.getDataKey());
    }

    /**
     * The default comes from a color resource, so an absent key yields the configured color int.
     */
    public int getBgColor() {
        return mDataMap.getInt(MainSettingsEnum.BACKGROUND_SETTING.getDataKey(),
                mResources.getColor(R.color.config_default_wear_background));
    }

    public void setBgColor(int bgColor) {
        submitSetting(MainSettingsEnum.BACKGROUND_SETTING.getDataKey(), bgColor);
    }

    /* Turns on the background color preference, stops the slide show and sets the background color */
    public void forceBgColor(int bgColor) {
        String[] keys = new String[]{
                MainSettingsEnum.PREFER_BACKGROUND_COLOR.getDataKey(),
                MainSettingsEnum.PICTURE_CACHING_SELECTION.getDataKey(),
                MainSettingsEnum.ENABLE_SLIDE_SHOW_SETTING.getDataKey(),
                MainSettingsEnum.BACKGROUND_SETTING.getDataKey()
        };
        // Values follow the order of keys: color preference on, selection 0, slide show off,
        // then the color.
        Object[] values = new Object[]{1, 0, 0, bgColor};

        // The four keys are sent or held together, so the color, the preference and the slide show
        // change in one update.
        submitSettings(keys, values);
    }

    /**
     * The index falls back to a resource value when the key is absent.
     */
    public int getSelectedPictureOnCache() {
        return mDataMap.getInt(MainSettingsEnum.PICTURE_CACHING_SELECTION.getDataKey(),
                mResources.getInteger(R.integer.config_default_picture_selected_on_cache));
    }

    /**
     * Moves from color to picture mode by clearing the color preference in the same change as the
     * index; the slide show setting is left unchanged.
     */
    public void setSelectedPictureOnCache(int index) {
        String[] keys = new String[]{
                MainSettingsEnum.PREFER_BACKGROUND_COLOR.getDataKey(),
                MainSettingsEnum.PICTURE_CACHING_SELECTION.getDataKey(),
        };
        // Values follow the order of keys: preference 0, then the index.
        Object[] values = new Object[]{0, index};

        submitSettings(keys, values);
    }

    /**
     * Same as setSelectedPictureOnCache, except that the slide show is also turned off in the same
     * change.
     */
    public void forceSelectedPictureOnCache(int index) {
        String[] keys = new String[]{
                MainSettingsEnum.PREFER_BACKGROUND_COLOR.getDataKey(),
                MainSettingsEnum.ENABLE_SLIDE_SHOW_SETTING.getDataKey(),
                MainSettingsEnum.PICTURE_CACHING_SELECTION.getDataKey(),
        };

        // Values follow the order of keys: preference 0, slide show 0, then the index.
        Object[] values = new Object[]{0, 0, index};

        submitSettings(keys, values);
    }

    /**
     * The stored int indexes PictureQuality.values(), so it must be a valid ordinal: 1 gives the
     * second constant, and a value at or beyond the number of constants throws
     * ArrayIndexOutOfBoundsException.
     */
    public PictureQuality getPictureQuality() {
        return PictureQuality.values()[mDataMap.getInt(MainSettingsEnum.PICTURE_QUALITY_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_picture_quality_factor))];
    }

    /**
     * Takes a raw int; pass a PictureQuality ordinal so that getPictureQuality can read it back.
     */
    public void setPictureQuality(int quality) {
        submitSetting(MainSettingsEnum.PICTURE_QUALITY_SETTING.getDataKey(), quality);
    }

    public int getClockBgColor() {
        return mDataMap.getInt(MainSettingsEnum.CLOCK_BACKGROUND_COLOR_SETTING.getDataKey(),
                mResources.getColor(R.color.config_default_clock_background));
    }

    public void setClockBgColor(int clockBgColor) {
        submitSetting(MainSettingsEnum.CLOCK_BACKGROUND_COLOR_SETTING.getDataKey(), clockBgColor);
    }

    public int getClockColor() {
        return mDataMap.getInt(MainSettingsEnum.CLOCK_COLOR_SETTING.getDataKey(),
                mResources.getColor(R.color.config_default_clock_color));
    }

    public void setClockColor(int clockColor) {
        submitSetting(MainSettingsEnum.CLOCK_COLOR_SETTING.getDataKey(), clockColor);
    }

    public int getDateColor() {
        return mDataMap.getInt(MainSettingsEnum.CLOCK_COLOR_SETTING.getDataKey(),
                mResources.getColor(R.color.config_default_clock_color));
    }

    public int getSecCircleColor() {
        return mDataMap.getInt(MainSettingsEnum.SECONDS_COLOR_SETTING.getDataKey(),
                mResources.getColor(R.color.config_default_seconds_circle));
    }

    public void setSecCircleColor(int secCircleColor) {
        submitSetting(MainSettingsEnum.SECONDS_COLOR_SETTING.getDataKey(), secCircleColor);
    }

    public int getMinCircleColor() {
        return mDataMap.getInt(MainSettingsEnum.MINUTES_COLOR_SETTING.getDataKey(),
                mResources.getColor(R.color.config_default_minutes_circle));
    }

    public void setMinCircleColor(int minCircleColor) {
        submitSetting(MainSettingsEnum.MINUTES_COLOR_SETTING.getDataKey(), minCircleColor);
    }

    public int getHouCircleColor() {
        return mDataMap.getInt(MainSettingsEnum.HOURS_COLOR_SETTING.getDataKey(),
                mResources.getColor(R.color.config_default_hours_circle));
    }

    public void setHouCircleColor(int houCircleColor) {
        submitSetting(MainSettingsEnum.HOURS_COLOR_SETTING.getDataKey(), houCircleColor);
    }

    public int getShaderColor() {
        return mDataMap.getInt(MainSettingsEnum.SHADER_COLOR_SETTING.getDataKey(),
                mResources.getColor(R.color.config_default_shader));
    }

    public void setShaderColor(int shaderColor) {
        submitSetting(MainSettingsEnum.SHADER_COLOR_SETTING.getDataKey(), shaderColor);
    }

    public int getClockBlurColor() {
        return mDataMap.getInt(MainSettingsEnum.CLOCK_BLUR_COLOR_SETTING.getDataKey(),
                mResources.getColor(R.color.config_default_clock_blur));
    }

    public void setClockBlurColor(int clockBlurColor) {
        submitSetting(MainSettingsEnum.CLOCK_BLUR_COLOR_SETTING.getDataKey(), clockBlurColor);
    }

    public int getClockBlurIntensity() {
        return mDataMap.getInt(MainSettingsEnum.CLOCK_BLUR_INTENSITY_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_clock_blur_intensity));
    }

    public void setClockBlurIntensity(int clockBlurIntensity) {
        submitSetting(MainSettingsEnum.CLOCK_BLUR_INTENSITY_SETTING.getDataKey(), clockBlurIntensity);
    }

    public int getCirclesBlurIntensity() {
        return mDataMap.getInt(MainSettingsEnum.CIRCLES_BLUR_INTENSITY_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_circles_blur_intensity));
    }

    public void setCirclesBlurIntensity(int circlesBlurIntensity) {
        submitSetting(MainSettingsEnum.CIRCLES_BLUR_INTENSITY_SETTING.getDataKey(), circlesBlurIntensity);
    }


    /**
     * Passes the stored index to TypeFacesLoader together with the given context.
     */
    public Typeface getTypeface(Context context) {
        return TypeFacesLoader.getTypeface(context, getTypeface());
    }

    public int getTypeface() {
        return mDataMap.getInt(MainSettingsEnum.TYPEFACE_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_typeface));
    }

    /**
     * Stores the enum's ordinal, so reordering the TypeFace constants changes what already-stored
     * values mean.
     */
    public void setTypeface(TypeFacesLoader.TypeFace typeFaces) {
        submitSetting(MainSettingsEnum.TYPEFACE_SETTING.getDataKey(), typeFaces.ordinal());
    }

    /**
     * The index should match a TypeFace ordinal, as stored by the enum overload.
     */
    public void setTypeface(int index) {
        submitSetting(MainSettingsEnum.TYPEFACE_SETTING.getDataKey(), index);
    }

    public int getAlpha() {
        return mDataMap.getInt(MainSettingsEnum.ALPHA_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_alpha_value));
    }

    public void setAlpha(int alpha) {
        submitSetting(MainSettingsEnum.ALPHA_SETTING.getDataKey(), alpha);
    }

    /**
     * Read from resources only; mDataMap is never consulted for it.
     */
    public int getClockAlpha() {
        return mResources.getInteger(R.integer.config_default_clock_alpha_value);
    }

    public int getCircleStrokeWidth() {
        return mDataMap.getInt(MainSettingsEnum.CIRCLES_SIZE_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_circle_stroke));
    }

    public void setCircleStrokeWidth(int circleStrokeWidth) {
        submitSetting(MainSettingsEnum.CIRCLES_SIZE_SETTING.getDataKey(), circleStrokeWidth);
    }

    /**
     * Read from resources only, like getClockAlpha.
     */
    public int getCircleStrokeWidthAmbiant() {
        return mResources.getInteger(R.integer.config_default_circle_stroke_ambiant);
    }

    public int getCircleNestOffset() {
        return mDataMap.getInt(MainSettingsEnum.CIRCLES_OFFSET_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_circle_nest_offset));
    }

    public void setCircleNestOffset(int circleNestOffset) {
        submitSetting(MainSettingsEnum.CIRCLES_OFFSET_SETTING.getDataKey(), circleNestOffset);
    }

    /**
     * Read from resources only; the map value read by getCircleNestOffset does not affect it.
     */
    public int getCircleNestOffsetAmbiant() {
        return mResources.getInteger(R.integer.config_default_circle_offset_ambiant);
    }


    public int getClockSize() {
        return mDataMap.getInt(MainSettingsEnum.CLOCK_SIZE_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_clock_size));
    }

    public void setClockSize(int clockSize) {
        submitSetting(MainSettingsEnum.CLOCK_SIZE_SETTING.getDataKey(), clockSize);
    }

    public int getDateSize() {
        return mDataMap.getInt(MainSettingsEnum.DATE_SIZE_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_date_size));
    }

    public void setDateSize(int dateSize) {
        submitSetting(MainSettingsEnum.DATE_SIZE_SETTING.getDataKey(), dateSize);
    }

    public int getDateOffset() {
        return mDataMap.getInt(MainSettingsEnum.DATE_OFFSET_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_date_offset));
    }

    public void setDateOffset(int dateOffset) {
        submitSetting(MainSettingsEnum.DATE_OFFSET_SETTING.getDataKey(), dateOffset);
    }

    public int getAmPmSize() {
        return mDataMap.getInt(MainSettingsEnum.AM_PM_SIZE_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_am_pm_size));
    }

    public void setAmPmSize(int amPmSize) {
        submitSetting(MainSettingsEnum.AM_PM_SIZE_SETTING.getDataKey(), amPmSize);
    }

    public int getAmPmOffset() {
        return mDataMap.getInt(MainSettingsEnum.AM_PM_OFFSET_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_am_pm_offset));
    }

    public void setAmPmOffset(int amPmOffset) {
        submitSetting(MainSettingsEnum.AM_PM_OFFSET_SETTING.getDataKey(), amPmOffset);
    }


    public int getDateFormat() {
        return mDataMap.getInt(MainSettingsEnum.DATE_FORMAT_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_date_format));
    }

    public void setDateFormat(int dateFormat) {
        submitSetting(MainSettingsEnum.DATE_FORMAT_SETTING.getDataKey(), dateFormat);
    }

    /**
     * Boolean settings from here on are stored as ints, and only exactly 1 reads as true, so
     * setEnableClockFormat24(2) reads back as false.
     */
    public boolean isEnableClockFormat24() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_CLOCK_FORMAT_24_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_clock_format_24)) == 1;
    }

    /**
     * The int is stored unchanged, so callers pass 1 to enable and 0 to disable.
     */
    public void setEnableClockFormat24(int enableClockFormat24) {
        submitSetting(MainSettingsEnum.ENABLE_CLOCK_FORMAT_24_SETTING.getDataKey(), enableClockFormat24);
    }

    public boolean isEnableDisplayAmPm() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_DISPLAY_AM_PM_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_display_am_pm)) == 1;
    }

    public void setEnableDisplayAmPm(int enableDisplayAmPm) {
        submitSetting(MainSettingsEnum.ENABLE_DISPLAY_AM_PM_SETTING.getDataKey(), enableDisplayAmPm);
    }

    public boolean isEnableDate() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_DATE_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_date)) == 1;
    }

    public void setEnableDate(int enableDate) {
        submitSetting(MainSettingsEnum.ENABLE_DATE_SETTING.getDataKey(), enableDate);
    }

    public boolean isEnableAnimations() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_ANIMATIONS_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_animations)) == 1;
    }

    public void setEnableAnimations(int enableAnimations) {
        submitSetting(MainSettingsEnum.ENABLE_ANIMATIONS_SETTING.getDataKey(), enableAnimations);
    }

    public boolean isEnableShaders() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_SHADERS_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_shaders)) == 1;
    }

    public void setEnableShaders(int enableShaders) {
        submitSetting(MainSettingsEnum.ENABLE_SHADERS_SETTING.getDataKey(), enableShaders);
    }

    public boolean isEnableClockCircle() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_CLOCK_CIRCLE_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_circle)) == 1;
    }

    public void setEnableClockCircle(int enableClockCircle) {
        submitSetting(MainSettingsEnum.ENABLE_CLOCK_CIRCLE_SETTING.getDataKey(), enableClockCircle);
    }

    public boolean isEnableClockBlur() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_CLOCK_BLUR_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_clock_blur)) == 1;
    }

    public void setEnableClockBlur(int enableClockBlur) {
        submitSetting(MainSettingsEnum.ENABLE_CLOCK_BLUR_SETTING.getDataKey(), enableClockBlur);
    }

    public boolean isEnableCirclesBlur() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_CIRCLES_BLUR_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_circles_blur)) == 1;
    }

    public void setEnableCirclesBlur(int enableBlur) {
        submitSetting(MainSettingsEnum.ENABLE_CIRCLES_BLUR_SETTING.getDataKey(), enableBlur);
    }


    /**
     * The same ordinal lookup as getPictureQuality: the stored int indexes EcoMode.values() and
     * must be in range.
     */
    public EcoMode getEcoMode() {
        return EcoMode.values()[mDataMap.getInt(MainSettingsEnum.ECO_MODE_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_eco_mode))];
    }

    /**
     * The int should be an EcoMode ordinal, for getEcoMode to read it back.
     */
    public void setEcoMode(int ecoMode) {
        submitSetting(MainSettingsEnum.ECO_MODE_SETTING.getDataKey(), ecoMode);
    }


    public boolean isEnableNotifications() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_NOTIFICATIONS_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_notifications)) == 1;
    }

    public void setEnableNotifications(int enableNotifications) {
        submitSetting(MainSettingsEnum.ENABLE_NOTIFICATIONS_SETTING.getDataKey(), enableNotifications);
    }

    public boolean isEnableTapsForApp() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_TAPSFORAPP_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_tapsforapp)) == 1;
    }

    public void setEnableTapsForApp(int enableTapsforapp) {
        submitSetting(MainSettingsEnum.ENABLE_TAPSFORAPP_SETTING.getDataKey(), enableTapsforapp);
    }

    /**
     * Falls back to the name given by a string resource when the key is absent.
     */
    public String getTapsForAppApplication() {
        return mDataMap.getString(MainSettingsEnum.TAPSFORAPP_APP_SETTING.getDataKey(),
                mResources.getString(R.string.config_default_tapsforapp_app_name));
    }

    /**
     * Turns the feature on and stores the app's name as one change; a null app stores an empty
     * name while the feature is still set to 1.
     */
    public void setTapsForAppApplication(PackagesUtils.Application appli) {
        String[] keys = new String[]{
                MainSettingsEnum.ENABLE_TAPSFORAPP_SETTING.getDataKey(),
                MainSettingsEnum.TAPSFORAPP_APP_SETTING.getDataKey()
        };

        Object[] values = new Object[]{1, appli != null ? appli.getName() : ""};

        submitSettings(keys, values);
    }


    public boolean isEnableSlideShow() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_SLIDE_SHOW_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_slide_show)) == 1;
    }

    public void setEnableSlideShow(int enableSlideShow) {
        submitSetting(MainSettingsEnum.ENABLE_SLIDE_SHOW_SETTING.getDataKey(), enableSlideShow);
    }

    public int getSlideShowInterval() {
        return mDataMap.getInt(MainSettingsEnum.SLIDE_SHOW_INTERVAL_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_slide_show_interval));
    }

    /**
     * Stored as given; this setter applies no range check.
     */
    public void setSlideShowInterval(int interval) {
        submitSetting(MainSettingsEnum.SLIDE_SHOW_INTERVAL_SETTING.getDataKey(), interval);
    }

    public boolean isEnableRoundCaps() {
        return mDataMap.getInt(MainSettingsEnum.ENABLE_ROUND_CAP_SETTING.getDataKey(),
                mResources.getInteger(R.integer.config_default_enable_stroke_cap_round)) == 1;
    }

    public void setEnableRoundCaps(int roundCap) {
        submitSetting(MainSettingsEnum.ENABLE_ROUND_CAP_SETTING.getDataKey(), roundCap);
    }


    /**
     * Built from the getters, so each absent key shows its default value; the lookups for picture
     * quality and eco mode throw when their stored int is out of range.
     */
    @Override
    public String toString() {
        return "UserConfiguration{" +
                "wearFormatRound=" + getWearFormat() +
                ", wearDimen=" + getWearDimensions() +
                ", preferBgColor=" + isPreferBackgroundColor() +
                ", pictureQuality=" + getPictureQuality().name() +
                ", selectedPictureOnCache=" + getSelectedPictureOnCache() +
                ", availableApps=" + (getAvailableApplications() != null ? getAvailableApplications().length : 0) +
                ", bgColor=" + getBgColor() +
                ", clockBgColor=" + getClockBgColor() +
                ", clockColor=" + getClockColor() +
                ", dateColor=" + getDateColor() +
                ", secCircleColor=" + getSecCircleColor() +
                ", minCircleColor=" + getMinCircleColor() +
                ", houCircleColor=" + getHouCircleColor() +
                ", shaderColor=" + getShaderColor() +
                ", clockBlurColor=" + getClockBlurColor() +
                ", clockBlurIntensity=" + getClockBlurIntensity() +
                ", circlesBlurIntensity=" + getCirclesBlurIntensity() +
                ", alpha=" + getAlpha() +
                ", clockAlpha=" + getClockAlpha() +
                ", circleStrokeWidth=" + getCircleStrokeWidth() +
                ", circleStrokeWidthAmbiant=" + getCircleStrokeWidthAmbiant() +
                ", circleNestOffset=" + getCircleNestOffset() +
                ", clockSize=" + getClockSize() +
                ", dateSize=" + getDateSize() +
                ", dateOffset=" + getDateOffset() +
                ", amPmSize=" + getAmPmSize() +
                ", amPmOffset=" + getAmPmOffset() +
                ", dateFormat=" + getDateFormat() +
                ", ecoMode=" + getEcoMode().name() +
                ", enableClockFormat24=" + isEnableClockFormat24() +
                ", enableDisplayAmPm=" + isEnableDisplayAmPm() +
                ", enableDate=" + isEnableDate() +
                ", enableAnimations=" + isEnableAnimations() +
                ", enableShaders=" + isEnableShaders() +
                ", enableClockCircle=" + isEnableClockCircle() +
                ", enableClockBlur=" + isEnableClockBlur() +
                ", enableCirclesBlur=" + isEnableCirclesBlur() +
                ", enableNotifications=" + isEnableNotifications() +
                ", enableTapsForApp=" + isEnableTapsForApp() +
                ", getTapsForAppApplication=" + getTapsForAppApplication() +
                ", enableSlideShow=" + isEnableSlideShow() +
                ", slideShowInterval=" + getSlideShowInterval() +
                ", enableRoundCaps=" + isEnableRoundCaps() +
                '}';
    }

}
