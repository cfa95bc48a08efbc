/*
 * Draws a watch face made of a background picture or colour, three arcs growing clockwise from 12
 * o'clock for hours, minutes and seconds, and a text clock with AM/PM and date. Settings come as a
 * DataMap from the Wearable Data API: each connection fetches the stored map, fills in missing
 * defaults, builds the paints in postCreate, then applies every key through updateUiForKey.
 * Pictures arrive over the Channel API and report back through the BitmapReadyListener callbacks,
 * which cache them and select them by index. A slide show runnable steps that index. One handler
 * carries two message kinds, the per-interval redraw tick and the steps of the arc animation, and
 * onDraw paints plain black until the configuration and the paints exist.
 */
package fr.braratec.pictureswatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import fr.braratec.pictureswatchface.shared.ConfigurationKeys;
import fr.braratec.pictureswatchface.shared.EcoMode;
import fr.braratec.pictureswatchface.shared.MainSettingsEnum;
import fr.braratec.pictureswatchface.shared.PackagesUtils;
import fr.braratec.pictureswatchface.shared.TypeFacesLoader;
import fr.braratec.pictureswatchface.shared.UserConfiguration;
import fr.braratec.pictureswatchface.shared.WearBitmapUtils;
import fr.braratec.pictureswatchface.utils.BitmapPendingAction;
import fr.braratec.pictureswatchface.utils.CanvasUtils;
import fr.braratec.pictureswatchface.utils.DateUtils;
import fr.braratec.pictureswatchface.utils.LocaleConfigurationUtils;
import fr.braratec.pictureswatchface.utils.Logger;
import fr.braratec.pictureswatchface.utils.PaintUtils;
import fr.braratec.pictureswatchface.utils.TimeUtils;
import fr.braratec.pictureswatchface.utils.WatchFaceUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Service whose only own work is creating the engine; every piece of drawing state, listener and
 * handler lives in the Engine instance.
 */
public class PicturesWatchfaceService extends CanvasWatchFaceService
{
    /**
     * Logging
     */
    private static final String TAG = "PicturesWFService";

    /**
     * Handler message identifiers.
     */
    private static final int MSG_UPDATE_TIME = 0;
    /**
     * The two message codes EngineHandler switches on; both travel through mUpdateTimeHandler, so
     * removeMessages with one code leaves pending messages of the other untouched.
     */
    private static final int MSG_UPDATE_AMBIANT_CLOSING_ANIMATION = 1;

    /**
     * Each call builds a fresh Engine with its own handler, API client and paints; only the static
     * message codes are shared between engines.
     */
    @Override
    public Engine onCreateEngine()
    {
        return new Engine();
    }

    /**
     * One object receives draw callbacks from the system, config changes from the Data API,
     * channel openings from the Channel API and picture progress from WearBitmapUtils; all these
     * paths write the fields below, which onDraw then reads on the main thread.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements
            DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            WearBitmapUtils.BitmapReadyListener,
            ChannelApi.ChannelListener
    {

        /**
         * Canvas angles start at 3 o'clock and grow clockwise, so -90 puts the start of every arc
         * at 12 o'clock.
         */
        private static final int START_ANGLE_DEG = -90;
        /**
         * {@link Resources} instance
         */
        Resources mResources;
        /**
         * {@link LocaleConfigurationUtils.LocaleConfiguration} object
         * with current locale configuration (24H, units, etc.).
         */
        LocaleConfigurationUtils.LocaleConfiguration mLocaleConfiguration;
        /**
         * {@link UserConfiguration} object
         * with current configuration items.
         */
        UserConfiguration mConfiguration;
        /**
         * Handler to update the time periodically in interactive mode.
         */
        final Handler mUpdateTimeHandler = new EngineHandler(this);
        /**
         * Plain handler used for the slide show runnable; onDestroy drops every callback and
         * message it holds.
         */
        final Handler mFeaturesHandler = new Handler();
        /**
         * Interactive updates rate in milliseconds.
         */
        int mInteractiveUpdateRateMs;
        /**
         * Whether the display supports fewer bits for each color in ambient mode.
         * When true, we disable anti-aliasing in ambient mode.
         */
        boolean mLowBitAmbient;
        /**
         * Delay in milliseconds between two updates of the ambiant closing animation.
         */
        int mAmbiantClosingAnimUpdateDelayMs;
        /**
         * While true, onDraw draws the arcs from the counters below instead of the real sweep
         * angles, and onTapCommand won't start a second animation.
         */
        boolean mAmbiantClosingAnimRunning = false;
        /**
         * Degrees drawn for each update in ambiant closing animation.
         */
        int mAmbiantClosingAnimDegreesPerUpdate;
        /**
         * Current sweep in degrees for each arc during the animation; each step adds
         * mAmbiantClosingAnimDegreesPerUpdate and caps the result at the matching goal.
         */
        int mSecDegreesAnimCpt = 0;
        int mMinDegreesAnimCpt = 0;
        int mHouDegreesAnimCpt = 0;
        /**
         * Sweep angles captured when the animation starts; the steps stop once every counter has
         * reached its goal.
         */
        int mSecDegreesAnimGoal = 0;
        int mMinDegreesAnimGoal = 0;
        int mHouDegreesAnimGoal = 0;
        /**
         * Pending action for bitmap
         */
        BitmapPendingAction mBitmapPendingAction;
        /**
         * Tap and Runnable item
         */
        private int mTapCounter = 0;
        /**
         * Number of taps that launches the configured application, provided each tap comes within
         * mTapDurationMs of the previous one.
         */
        private int mTapGoal;
        /**
         * Window after each counted tap; if no further tap arrives in time, mTapRunnable clears
         * the count.
         */
        private int mTapDurationMs;
        /**
         * Posted on mUpdateTimeHandler after every tap short of the goal; running means the window
         * lapsed, so the next tap starts a new sequence at zero.
         */
        private Runnable mTapRunnable = new Runnable() {
            @Override
            public void run() {
                mTapCounter = 0;
            }
        };
        /**
         * Calendar and date objects
         */
        Calendar mCalendar;
        /**
         * Holds the same instant as mCalendar, as the input DateUtils.formatDate takes.
         */
        Date mDate;
        /**
         * TimeZone receiver
         */
        boolean mRegisteredTimeZoneReceiver = false;
        /**
         * Registered only while the face is visible; on a time zone change it re-zones the
         * calendar and rebuilds the strings, so the text moves to the new zone at once instead of
         * at the next minute change.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                // TimeZone.getDefault reflects the system zone after the change.
                mCalendar.setTimeZone(TimeZone.getDefault());
                updateTimeComponents();
                invalidate();
            }
        };
        /**
         * Whether the watch screen is round, and whether this format has been sent.
         */
        boolean mIsRound;
        /**
         * Keeps setWearFormat to a single send per engine; it also stops
         * setDefaultValuesForMissingConfigKeys from writing its own shape entry once the shape has
         * been sent.
         */
        boolean mIsRoundSent;
        /**
         * Text formatting
         */
        String mDateFormatStr;
        /**
         * Display items
         */
        Paint mBackgroundPaint;
        Paint mBitmapPaint;
        /**
         * Current background picture, drawn scaled into mBitmapBounds; null means the background
         * colour paint fills the screen.
         */
        Bitmap mBackgroundPicture;
        Paint mClockPaint;
        /**
         * Each blur paint draws the same text first with an OUTER blur mask, so only a halo
         * outside the glyphs shows, and the sharp paint then draws the glyphs over it.
         */
        Paint mClockPaintBlur;
        Paint mAmPmPaint;
        Paint mAmPmPaintBlur;
        Paint mDatePaint;
        Paint mDatePaintBlur;
        Paint mClockBackgroundPaint;
        Paint mSecondsCirclePaint;
        Paint mMinutesCirclePaint;
        Paint mHoursCirclePaint;
        /**
         * Ambient ring paints use fixed resource colours at full alpha and are set up apart from
         * the user's ring colours.
         */
        Paint mMinutesCirclePaintAmbiant;
        Paint mHoursCirclePaintAmbiant;
        /**
         * Clock background radius
         */
        int mClockBackgroundRadius;
        /**
         * Screen dimension and position
         */
        Rect mBounds;
        /**
         * Text boxes built by updateTimeComponents; they stay null until the first build, and
         * areTimeComponentsReady tests all three.
         */
        RectF mClockBounds;
        RectF mAmPmBounds;
        RectF mDateBounds;
        /**
         * Square rectangles for drawArc, inset from a square of side mScreenMinDimen by the
         * matching offset below.
         */
        RectF mSecCircleRect;
        RectF mMinCircleRect;
        RectF mHouCircleRect;
        RectF mMinCircleRectAmbiant;
        RectF mHouCircleRectAmbiant;
        /**
         * Picture destination covering the whole screen from the origin; only set in
         * createPaintObjects when bounds are already known.
         */
        RectF mBitmapBounds;
        /**
         * Half the width and height of the first drawn frame; the centre of every radial gradient
         * and of the clock background circle.
         */
        int mScreenCenterX;
        int mScreenCenterY;
        /**
         * Shorter side of the screen; 0 means no frame has been measured yet, which onBitmapReady
         * and the CIRCLES_OFFSET key branch both test.
         */
        int mScreenMinDimen;
        /**
         * Circles offset, calculated from hours (the outermost) to seconds (the innermost).
         * The ambiant circles are drawn slightly more nested.
         */
        int mSecCircleOffset;
        /**
         * Insets in pixels computed by computeConstants from stroke width and nest offset; larger
         * values give smaller rings.
         */
        int mMinCircleOffset;
        int mHouCircleOffset;
        int mMinCircleOffsetAmbiant;
        int mHouCircleOffsetAmbiant;
        /**
         * Computed strings
         */
        String mClockStr;
        /**
         * Always "AM" or "PM", whatever the locale.
         */
        String mAmPmStr;
        String mDateStr;
        /**
         * True from the announced length until the received picture is saved in the cache, or
         * until the transfer ends with no picture.
         */
        boolean mBitmapIncoming;
        /**
         * Channel and progress dialog items
         */
        int mNextBitmapLength;
        /**
         * GoogleApiClient object
         */
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(PicturesWatchfaceService.this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        /**
         * Flag to know if the paint objects are ready.
         */
        boolean mReadyToPaint;
        /**
         * Flag to handle first draw
         */
        boolean mFirstTimeDrawCalled;
        /**
         * Flag to know if in ambiant mode
         */
        boolean mAmbient;
        /**
         * Set on create so the next fetched configuration carries the installed application names
         * once; checkForConfigUpdateRequests clears it.
         */
        private boolean mApplicationsListUpdateRequested;

        /**
         * Sets up everything that needs no user configuration: resources, rates, the default date
         * format, tap settings, calendar and flags. Paints and ring geometry wait for postCreate,
         * because they read values from the fetched configuration.
         */
        @Override
        public void onCreate( SurfaceHolder holder )
        {
            // The base engine must be created before setWatchFaceStyle is called just below.
            super.onCreate(holder);

            //region LocaleConfiguration
            // Initialize LocaleConfiguration object.
            mLocaleConfiguration = LocaleConfigurationUtils.getLocaleConfiguration(PicturesWatchfaceService.this);
            // Init.
            setWatchFaceStyle(buildWatchFaceStyle());
            //endregion

            //region Init
            // Initialize resources object.
            mResources = PicturesWatchfaceService.this.getResources();
            // Interactive updates rate get from resources.
            mInteractiveUpdateRateMs = mResources.getInteger(R.integer.config_interactive_update_rate_ms);
            // Ambiant closing animation settings
            mAmbiantClosingAnimDegreesPerUpdate = mResources.getInteger(R.integer.config_ambiant_closing_animation_degrees_per_update);
            // Step size and delay together set the animation speed: a step of 6 degrees every 20
            // ms grows a 360-degree arc in 60 steps, 1.2 s.
            mAmbiantClosingAnimUpdateDelayMs = mResources.getInteger(R.integer.config_ambiant_closing_animation_update_delay_ms);
            // Default date format retrieval from resources
            mDateFormatStr = mResources.getStringArray(R.array.date_format_values_array)[mResources.getInteger(R.integer.config_default_date_format)];
            // The format is applied through DateUtils before any configuration arrives; a later
            // DATE_FORMAT_SETTING key replaces it by index into the same string array.
            DateUtils.changeDateFormat(mDateFormatStr);
            // Default tap for app item
            mTapGoal = mResources.getInteger(R.integer.config_tap_for_app_number);
            // Tap settings come from resources only; onCreate is the one place they are read.
            mTapDurationMs = mResources.getInteger(R.integer.config_tap_for_app_timeout_ms);
            // Get calendar and date objects
            mCalendar = Calendar.getInstance();
            // The calendar starts in the default zone; onVisibilityChanged and the time zone
            // receiver re-zone it later.
            mDate = new Date();
            // First time draw
            mFirstTimeDrawCalled = true;
            // Holds a picture received before the screen is measured; onFirstTimeDrawCalled hands
            // it on once dimensions exist.
            mBitmapPendingAction = new BitmapPendingAction();
            // Cleared per engine, so each new engine sends its screen shape again after its first
            // connected insets callback.
            mIsRoundSent = false;
            //endregion

            //region Build and load configuration
            // Initialize UserConfiguration object
            mConfiguration = new UserConfiguration(PicturesWatchfaceService.this, mGoogleApiClient, new DataMap());
            // Application names
            mApplicationsListUpdateRequested = true;
            //endregion

            // Note: the other objects are initialized in postCreate(),
            // once the configuration has been fetched.
        }

        /**
         * Build and returns WatchFaceStyle depending on available data.
         */
        private WatchFaceStyle buildWatchFaceStyle()
        {
            // The notification setting drives both the card opacity and whether cards stay visible
            // in ambient; accepting taps lets onTapCommand receive them, and the system clock is
            // hidden because the face draws its own.
            return new WatchFaceStyle.Builder(PicturesWatchfaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setPeekOpacityMode(mLocaleConfiguration.isNotificationEnabled()
                            ? WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE
                            : WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setAmbientPeekMode(mLocaleConfiguration.isNotificationEnabled()
                            ? WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE
                            : WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .build();
        }


        /**
         * Method to be called after the user configuration object
         * is ready, once the configuration has been fetched.
         */
        private void postCreate()
        {
            // Get circle nest offset for user configuration
            computeConstants(mConfiguration.getCircleNestOffset());
            // Initialize paint objects
            createPaintObjects();
        }

        /**
         * Create paint objects. Must be called when user configuration
         * is ready.
         */
        private void createPaintObjects()
        {
            //region Create objects
            // Generate paint objects with appropriate colors and sizes
            mBackgroundPaint = new Paint();
            // The background paint takes the configured colour as returned; a later
            // BACKGROUND_SETTING key replaces it with the same colour forced to alpha 255.
            mBackgroundPaint.setColor(mConfiguration.getBgColor());
            // Generate bitmap paint and background bounds
            mBitmapPaint = PaintUtils.createBitmapPaint(mConfiguration.getEcoMode().shouldForceAntiAlias());
            // onDraw stores the frame bounds even while the configuration is still pending, so
            // when a frame came before postCreate the picture rectangle can be built here.
            if (mBounds!=null)
            {
                mBitmapBounds = new RectF(0, 0, mBounds.width(), mBounds.height());
            }
            // Create clock paint and blur paint
            mClockPaint = PaintUtils.createTextPaint(mConfiguration.getClockColor(), mConfiguration.getClockAlpha(), mConfiguration.getTypeface(PicturesWatchfaceService.this), mConfiguration.getClockSize());
            // Blur paints share alpha, typeface and size with the sharp paints so the halo lines
            // up glyph for glyph; only their colour and mask differ.
            mClockPaintBlur = PaintUtils.createTextPaint(mConfiguration.getClockBlurColor(), mConfiguration.getClockAlpha(), mConfiguration.getTypeface(PicturesWatchfaceService.this), mConfiguration.getClockSize());
            mClockPaintBlur.setMaskFilter(new BlurMaskFilter(mConfiguration.getClockBlurIntensity(), BlurMaskFilter.Blur.OUTER));
            // Create Am/Pm paint and blur paint
            mAmPmPaint = PaintUtils.createTextPaint(mConfiguration.getClockColor(), mConfiguration.getClockAlpha(), mConfiguration.getTypeface(PicturesWatchfaceService.this), mConfiguration.getAmPmSize());
            mAmPmPaintBlur = PaintUtils.createTextPaint(mConfiguration.getClockBlurColor(), mConfiguration.getClockAlpha(), mConfiguration.getTypeface(PicturesWatchfaceService.this), mConfiguration.getAmPmSize());
            mAmPmPaintBlur.setMaskFilter(new BlurMaskFilter(mConfiguration.getClockBlurIntensity(), BlurMaskFilter.Blur.OUTER));
            // Create Date paint and blur paint
            mDatePaint = PaintUtils.createTextPaint(mConfiguration.getDateColor(), mConfiguration.getClockAlpha(), mConfiguration.getTypeface(PicturesWatchfaceService.this), mConfiguration.getDateSize());
            mDatePaintBlur = PaintUtils.createTextPaint(mConfiguration.getClockBlurColor(), mConfiguration.getClockAlpha(), mConfiguration.getTypeface(PicturesWatchfaceService.this), mConfiguration.getDateSize());
            mDatePaintBlur.setMaskFilter(new BlurMaskFilter(mConfiguration.getClockBlurIntensity(), BlurMaskFilter.Blur.OUTER));
            // Create others paint objects
            mClockBackgroundPaint = PaintUtils.createCirclePaint(mConfiguration.getClockBgColor(), mConfiguration.getAlpha(), false, mConfiguration.getEcoMode().shouldForceAntiAlias());
            // The interactive rings take the user colours and configured alpha; the two ambient
            // paints below take resource colours at 255 and pass true where these pass false.
            mSecondsCirclePaint = PaintUtils.createStrokeCirclePaint(mConfiguration.getSecCircleColor(), mConfiguration.getAlpha(), mConfiguration.getCircleStrokeWidth(), mConfiguration.getCircleStrokeWidthAmbiant(), false, mConfiguration.getEcoMode().shouldForceAntiAlias());
            mMinutesCirclePaint = PaintUtils.createStrokeCirclePaint(mConfiguration.getMinCircleColor(), mConfiguration.getAlpha(), mConfiguration.getCircleStrokeWidth(), mConfiguration.getCircleStrokeWidthAmbiant(), false, mConfiguration.getEcoMode().shouldForceAntiAlias());
            mHoursCirclePaint = PaintUtils.createStrokeCirclePaint(mConfiguration.getHouCircleColor(), mConfiguration.getAlpha(), mConfiguration.getCircleStrokeWidth(), mConfiguration.getCircleStrokeWidthAmbiant(), false, mConfiguration.getEcoMode().shouldForceAntiAlias());
            mMinutesCirclePaintAmbiant = PaintUtils.createStrokeCirclePaint(mResources.getColor(R.color.default_circle_minutes_ambiant), 255, mConfiguration.getCircleStrokeWidth(), mConfiguration.getCircleStrokeWidthAmbiant(), true, mConfiguration.getEcoMode().shouldForceAntiAlias());
            mHoursCirclePaintAmbiant = PaintUtils.createStrokeCirclePaint(mResources.getColor(R.color.default_circle_hours_ambiant), 255, mConfiguration.getCircleStrokeWidth(), mConfiguration.getCircleStrokeWidthAmbiant(), true, mConfiguration.getEcoMode().shouldForceAntiAlias());
            //endregion

            // The paint objects are ready.
            mReadyToPaint = true;

            // Update circle paint objects if necessary
            if (mScreenCenterX!=0 && mScreenCenterY!=0 && mBounds!=null)
            {
                // Gradients need the centre and the bounds, so they are rebuilt here only when a
                // frame has already set them; otherwise onFirstTimeDrawCalled does it on the first
                // ready frame.
                updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mConfiguration.getAlpha());
                updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mConfiguration.getAlpha());
                updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mConfiguration.getAlpha());
            }
        }

        /**
         * Only MSG_UPDATE_TIME is removed from the time handler, while the features handler loses
         * every callback, including the slide show step.
         */
        @Override
        public void onDestroy()
        {
            // Stop updating time
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            // Remove all callbacks and messages
            mFeaturesHandler.removeCallbacksAndMessages(null);
            // Super
            super.onDestroy();
        }

        /**
         * Connecting on show and disconnecting on hide means configuration and picture events
         * arrive only while the face is visible; each reconnection goes through onConnected, which
         * re-adds the listeners and fetches the configuration again.
         */
        @Override
        public void onVisibilityChanged( boolean visible )
        {
            super.onVisibilityChanged(visible);

            if (visible)
            {
                // Completion arrives in onConnected or onConnectionFailed.
                mGoogleApiClient.connect();

                // Registration is guarded by mRegisteredTimeZoneReceiver, so repeated visible
                // callbacks register once.
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mCalendar.setTimeZone(TimeZone.getDefault());
            } else
            {
                unregisterReceiver();
                // The listener removals and disconnect run only when the client reports a
                // connection.
                if (mGoogleApiClient!=null && mGoogleApiClient.isConnected())
                {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    Wearable.ChannelApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Reads the screen shape; if the client isn't connected yet, the shape stays in mIsRound
         * and setDefaultValuesForMissingConfigKeys can write it into the startup map as 1 or 0.
         */
        @Override
        public void onApplyWindowInsets( WindowInsets insets )
        {
            super.onApplyWindowInsets(insets);
            // Find out if we're in wearable round or square format
            mIsRound = insets.isRound();

            Logger.v(TAG, "onApplyWindowInsets.isRound = " + mIsRound + " (API connected = " + mGoogleApiClient.isConnected() + ")");
            // Send a message to mobile formatting the wearable format if it's round
            if (mGoogleApiClient.isConnected() && !mIsRoundSent)
            {
                // Once sent, mIsRoundSent stops later insets callbacks from sending the shape
                // again.
                mConfiguration.setWearFormat(insets.isRound());
                mIsRoundSent = true;
            }
        }

        /**
         * PROPERTY_LOW_BIT_AMBIENT defaults to false when absent; onAmbientModeChanged touches
         * anti-aliasing only when it is true.
         */
        @Override
        public void onPropertiesChanged( Bundle properties )
        {
            super.onPropertiesChanged(properties);
            // Determine if the ambiant mode requires specific optimizations.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        /**
         * The system calls this about once a minute, including in ambient mode where the tick
         * timer usually stops, so the ambient clock text stays current.
         */
        @Override
        public void onTimeTick()
        {
            super.onTimeTick();
            Logger.i(TAG, "onTimeTick");

            // Update time components
            updateTimeComponents();
            // Call for redraw
            invalidate();
        }

        /**
         * Generate all elements which need to be redrawn on time tick
         */
        private void updateTimeComponents()
        {
            // Strings and their boxes need both measured bounds and built paints; when either is
            // missing this only requests a redraw, and the next timer message or minute tick tries
            // again.
            if (mBounds!=null && mReadyToPaint)
            {
                // Get current time
                long now = System.currentTimeMillis();
                // Calendar and date share one instant, so the clock and date strings can't
                // straddle a minute or day change.
                mCalendar.setTimeInMillis(now);
                mDate.setTime(now);

                //region Clock processing
                // Configure clock format and settings
                if (mConfiguration.isEnableClockFormat24())
                {
                    // Both fields are zero-padded: 9:07 pm gives "21:07", just after midnight
                    // gives "00:05".
                    mClockStr = String.format("%02d:%02d", mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
                } else
                {
                    // Calendar.HOUR runs from 0 to 11, while HOUR_OF_DAY above runs from 0 to 23;
                    // its 0 (noon, midnight) shows as 12. %02d pads single digits, so 9:05 shows
                    // as 09:05.
                    mClockStr = String.format("%02d:%02d", mCalendar.get(Calendar.HOUR)==0 ? 12 : mCalendar.get(Calendar.HOUR), mCalendar.get(Calendar.MINUTE));
                }
                // Determine clock position (centered)
                mClockBounds = CanvasUtils.centerTextOnCanvas(mBounds, mClockStr, mClockPaint);
                //endregion

                //region Am/Pm processing
                // Generate am/pm string
                mAmPmStr = (mCalendar.get(Calendar.AM_PM)==Calendar.PM) ? "PM" : "AM";
                // Determine am/pm position
                mAmPmBounds = CanvasUtils.centerTextAbove(mClockBounds, mConfiguration.getAmPmOffset(), mBounds, mAmPmStr, mAmPmPaint);
                //endregion

                //region Date processing
                // Generate date string and alignment
                mDateStr = DateUtils.formatDate(mDate);
                // Determine position of the date text (centered)
                mDateBounds = CanvasUtils.centerTextBelow(mClockBounds, mConfiguration.getDateOffset(), mBounds, mDateStr, mDatePaint);
                //endregion
            } else
            {
                // Without bounds or paints no text can be placed, so only a redraw is asked for.
                invalidate();
            }
        }

        /**
         * A false result makes handleUpdateTimeMessage rebuild the strings on every tick until all
         * three boxes exist.
         */
        private boolean areTimeComponentsReady()
        {
            // All three boxes are assigned together in updateTimeComponents.
            return mClockBounds!=null && mAmPmBounds!=null && mDateBounds!=null;
        }

        /**
         * Minute last reported by hasMinuteChanged; it starts at 0, so a first check at minute 0
         * returns false, while areTimeComponentsReady still forces the first build.
         */
        int mLastMinute;

        /**
         * Has side effects: it moves mCalendar to now and records the new minute, so only the
         * first caller after a change sees true.
         */
        private boolean hasMinuteChanged()
        {
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            if (mLastMinute!=mCalendar.get(Calendar.MINUTE))
            {
                // The minute is read again after the comparison; both reads come from the same
                // calendar state.
                mLastMinute = mCalendar.get(Calendar.MINUTE);
                return true;
            }
            return false;
        }

        /**
         * Check all paint object are ready
         */
        private boolean areComponentReady()
        {
            // Covers exactly the eleven paints that onAmbientModeChanged changes; the background,
            // bitmap and clock background paints aren't checked.
            return mClockPaint!=null && mClockPaintBlur!=null &&
                    mAmPmPaint!=null && mAmPmPaintBlur!=null &&
                    mDatePaint!=null && mDatePaintBlur!=null &&
                    mSecondsCirclePaint!=null && mMinutesCirclePaint!=null && mHoursCirclePaint!=null &&
                    mMinutesCirclePaintAmbiant!=null && mHoursCirclePaintAmbiant!=null;
        }

        /**
         * Acts only on a real mode change. Branches go in order: leaving ambient with animations
         * on starts the arc animation; entering ambient without the normal-screen eco mode stops
         * the animation and uses the ambient text colour; every other case uses the configured
         * clock colour. The trailing updateTimer starts or stops the tick to match the new mode.
         */
        @Override
        public void onAmbientModeChanged( boolean inAmbientMode )
        {
            super.onAmbientModeChanged(inAmbientMode);
            if (mAmbient!=inAmbientMode)
            {
                mAmbient = inAmbientMode;
                // On low-bit screens anti-aliasing is turned off in ambient unless the eco mode
                // forces it, and turned back on when interactive.
                if (mLowBitAmbient && areComponentReady())
                {
                    mClockPaint.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mClockPaintBlur.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mAmPmPaint.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mAmPmPaintBlur.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mDatePaint.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mDatePaintBlur.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mSecondsCirclePaint.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mMinutesCirclePaint.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mHoursCirclePaint.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mMinutesCirclePaintAmbiant.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                    mHoursCirclePaintAmbiant.setAntiAlias(!inAmbientMode || mConfiguration.getEcoMode().shouldForceAntiAlias());
                }

                //region Switched to interactive mode
                if (!inAmbientMode && mConfiguration.isEnableAnimations() && areComponentReady())
                {
                    // startAnimation captures the goals from the current time and sends the first
                    // step message.
                    startAnimation();
                    mClockPaint.setColor(mConfiguration.getClockColor());
                    mAmPmPaint.setColor(mConfiguration.getClockColor());
                    mDatePaint.setColor(mConfiguration.getClockColor());
                }
                //endregion
                //region Switched to deep ambiant mode
                else if (inAmbientMode && !mConfiguration.getEcoMode().shouldDrawNormalScreen() && areComponentReady())
                {
                    // Stop ambiant closing animation
                    mAmbiantClosingAnimRunning = false;
                    // Drops a step already queued, so no animation redraw is scheduled after the
                    // switch to ambient.
                    mUpdateTimeHandler.removeMessages(MSG_UPDATE_AMBIANT_CLOSING_ANIMATION);
                    // Force time update routine (canvas redraw)
                    updateTimer();
                    // Inverse text color
                    mClockPaint.setColor(mResources.getColor(R.color.default_clock_ambiant));
                    // In this deep ambient mode onDraw paints black with only two arcs, so the
                    // text takes the ambient resource colour.
                    mAmPmPaint.setColor(mResources.getColor(R.color.default_clock_ambiant));
                    mDatePaint.setColor(mResources.getColor(R.color.default_clock_ambiant));
                }
                //endregion
                //region Switched to light ambiant mode
                else if (areComponentReady())
                {
                    // Inverse text color
                    mClockPaint.setColor(mConfiguration.getClockColor());
                    // Restores the configured colour whether leaving ambient without animations or
                    // entering a light ambient mode.
                    mAmPmPaint.setColor(mConfiguration.getClockColor());
                    mDatePaint.setColor(mConfiguration.getClockColor());
                    // Force time update routine (canvas redraw)
                    if (mConfiguration.getEcoMode().shouldDrawNormalScreen())
                    {
                        // In the normal-screen eco mode shouldTimerBeRunning stays true in
                        // ambient, so the tick is restarted here.
                        updateTimer();
                    }
                }
                //endregion

                // Call for redraw the watchface
                invalidate();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Start ambiant closing animation
         */
        private void startAnimation()
        {
            // Start animation
            mAmbiantClosingAnimRunning = true;
            // Initialize animation values
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            // Goals are the sweep angles at the moment of the start; the arcs grow toward these
            // fixed values even though time moves on during the animation.
            mSecDegreesAnimGoal = TimeUtils.getSecondsSweepAngle(mCalendar);
            mMinDegreesAnimGoal = TimeUtils.getMinutesSweepAngle(mCalendar);
            mHouDegreesAnimGoal = TimeUtils.getHoursSweepAngle(mCalendar);
            // Counters restart from zero, so each run grows every arc from nothing.
            mSecDegreesAnimCpt = 0;
            mMinDegreesAnimCpt = 0;
            mHouDegreesAnimCpt = 0;
            // Send first message
            mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_AMBIANT_CLOSING_ANIMATION);
            // Reset colors
            mClockPaint.setColor(mConfiguration.getClockColor());
            mAmPmPaint.setColor(mConfiguration.getClockColor());
            // The date paint gets the date colour here, while the clock and AM/PM paints get the
            // clock colour.
            mDatePaint.setColor(mConfiguration.getDateColor());
        }

        //region Drawing methods

        /**
         * Generate circle offsets depending on selected stroke width and circle nest offset.
         */
        private void computeConstants( int offsetToUse )
        {
            // The hours ring is inset half a stroke, so its stroke's outer edge meets the screen
            // border; each further ring is inset one more stroke minus one more nest offset. With
            // stroke 10 and offset 2: hours 5, minutes 15-2=13, seconds 25-4=21. Integer division
            // truncates, so stroke 9 gives hours 4 and minutes 13 minus the offset.
            mHouCircleOffset = mConfiguration.getCircleStrokeWidth() / 2;
            mMinCircleOffset = (mConfiguration.getCircleStrokeWidth() * 3 / 2) - offsetToUse;
            mSecCircleOffset = (mConfiguration.getCircleStrokeWidth() * 5 / 2) - offsetToUse * 2;
            // Ambiant hours circle: stroke/2 - offset
            mHouCircleOffsetAmbiant = (mConfiguration.getCircleStrokeWidthAmbiant() / 2) - mConfiguration.getCircleNestOffsetAmbiant();
            // Ambiant minutes circle: (stroke*3)/2 - offset*2
            mMinCircleOffsetAmbiant = (mConfiguration.getCircleStrokeWidthAmbiant() * 3 / 2) - (mConfiguration.getCircleNestOffsetAmbiant() * 2);
        }

        /**
         * Method called when onDraw is called for the first time (canvas ready and dimensions available).
         */
        private void onFirstTimeDrawCalled( Rect bounds )
        {
            // The centre and bounds must be set before the ring paints are updated, because the
            // gradients read them; the rectangles then use the offsets from computeConstants.
            Logger.v(TAG, "onFirstTimeDrawCalled");
            // Retrieve bounds and configure rects
            mBounds = bounds;
            // Using the shorter side keeps the rings circular on a screen that isn't square.
            mScreenMinDimen = Math.min(mBounds.width(), mBounds.height());
            mScreenCenterX = mBounds.width() / 2;
            mScreenCenterY = mBounds.height() / 2;
            // Set the watchface dimensions.
            mConfiguration.setWearDimensions(mScreenMinDimen);
            // Update circle paint objects
            updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mConfiguration.getAlpha());
            // Each update method reads the colour and alpha again from the configuration, so
            // values applied before the first frame aren't lost.
            updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mConfiguration.getAlpha());
            updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mConfiguration.getAlpha());
            // Configure positions
            updateCirclesPositions(mScreenMinDimen);
            // Set bitmap if necessary
            if (mBitmapPendingAction.hasPendingAction())
            {
                // A picture stamped in onBitmapReady while the screen was unmeasured is handed
                // back through performAction with this engine, now that dimensions exist.
                mBitmapPendingAction.performAction(this);
            }
        }

        /**
         * Configure seconds circle paint
         */
        private void updateSecondsCirclePaint( int color, int alpha )
        {
            // The seconds ring's gradient radius takes two strokes off half the width and adds two
            // nest offsets, matching its inset: width 400, stroke 10, offset 2 gives 200-20+4=184.
            // The gradient runs from the shader colour at a start stop derived from the stroke
            // width to the ring colour at the radius, and MIRROR reflects it beyond.
            final int circleColor = PaintUtils.appendAlphaToColor(color, alpha);

            // The shader has to be cleared for the flat colour to show, because a set shader takes
            // precedence over the paint colour. Before the first frame there are no bounds for the
            // shader: the flat colour stands until onFirstTimeDrawCalled sets it.
            if (mConfiguration.isEnableShaders() && mBounds!=null)
            {
                // Generate radial gradient
                RadialGradient gradientSeconds = new RadialGradient(mScreenCenterX, mScreenCenterY,
                        // Radius slightly smaller than half the screen width
                        (mBounds.width() / 2) - (mConfiguration.getCircleStrokeWidth()*2) + (mConfiguration.getCircleNestOffset()*2),
                        // Generate colors
                        new int[]{mConfiguration.getShaderColor(), circleColor},
                        // Generate positions
                        new float[]{PaintUtils.computeRadialGradientStart(mConfiguration.getCircleStrokeWidth()), 1.0f},
                        // Mirror tiling
                        Shader.TileMode.MIRROR
                );
                // Apply radial gradient to paint
                mSecondsCirclePaint.setShader(gradientSeconds);
            } else
            {
                // Apply color
                mSecondsCirclePaint.setShader(null);
                // The flat colour already carries the alpha appended above.
                mSecondsCirclePaint.setColor(circleColor);
            }

        }

        /**
         * Configure minutes circle shader
         */
        private void updateMinutesCirclePaint( int color, int alpha )
        {
            // The minutes gradient radius takes one stroke off half the width and adds one nest
            // offset: width 400, stroke 10, offset 2 gives 200-10+2=192.
            final int circleColor = PaintUtils.appendAlphaToColor(color, alpha);

            if (mConfiguration.isEnableShaders() && mBounds!=null)
            {
                // Generate radial gradient
                RadialGradient gradientMinutes = new RadialGradient(mScreenCenterX, mScreenCenterY,
                        // Radius slightly smaller than half the screen width
                        (mBounds.width() / 2) - (mConfiguration.getCircleStrokeWidth()) + (mConfiguration.getCircleNestOffset()),
                        // Generate colors
                        new int[]{mConfiguration.getShaderColor(), circleColor},
                        // Generate positions
                        new float[]{PaintUtils.computeRadialGradientStart(mConfiguration.getCircleStrokeWidth()), 1.0f},
                        // Mirror tiling
                        Shader.TileMode.MIRROR
                );
                // Apply radial gradient to paint
                mMinutesCirclePaint.setShader(gradientMinutes);
            } else
            {
                // Apply color
                mMinutesCirclePaint.setShader(null);
                // Clearing the shader first lets this flat colour show.
                mMinutesCirclePaint.setColor(circleColor);
            }


        }

        /**
         * Configure hours circle paint
         */
        private void updateHoursCirclePaint( int color, int alpha )
        {
            // The hours gradient radius is exactly half the width, 200 on a 400-pixel screen,
            // since this ring sits at the edge.
            final int circleColor = PaintUtils.appendAlphaToColor(color, alpha);


            if (mConfiguration.isEnableShaders() && mBounds!=null)
            {
                // Generate radial gradient
                RadialGradient gradientHours = new RadialGradient(mScreenCenterX, mScreenCenterY,
                        // Radius of half the screen width
                        mBounds.width() / 2,
                        // Generate colors
                        new int[]{mConfiguration.getShaderColor(), circleColor},
                        // Generate positions
                        new float[]{PaintUtils.computeRadialGradientStart(mConfiguration.getCircleStrokeWidth()), 1.0f},
                        // Mirror tiling
                        Shader.TileMode.MIRROR
                );
                // Apply radial gradient to paint
                mHoursCirclePaint.setShader(gradientHours);
            } else
            {
                // Apply color
                mHoursCirclePaint.setShader(null);
                // Clearing the shader first lets this flat colour show.
                mHoursCirclePaint.setColor(circleColor);
            }


        }

        /**
         * Compute circle rect objects.
         */
        private void updateCirclesPositions( int screenMinDimen )
        {
            // Create seconds rect
            mSecCircleRect = new RectF(mSecCircleOffset,
                    mSecCircleOffset,
                    screenMinDimen - mSecCircleOffset,
                    screenMinDimen - mSecCircleOffset
            );
            // Create minutes rect
            mMinCircleRect = new RectF(mMinCircleOffset,
                    mMinCircleOffset,
                    screenMinDimen - mMinCircleOffset,
                    screenMinDimen - mMinCircleOffset
            );
            // Create hours rect
            mHouCircleRect = new RectF(mHouCircleOffset,
                    mHouCircleOffset,
                    screenMinDimen - mHouCircleOffset,
                    screenMinDimen - mHouCircleOffset
            );
            // Create minute rect ambiant
            mMinCircleRectAmbiant = new RectF(mMinCircleOffsetAmbiant,
                    mMinCircleOffsetAmbiant,
                    screenMinDimen - mMinCircleOffsetAmbiant,
                    screenMinDimen - mMinCircleOffsetAmbiant
            );
            // Create hour rect ambiant
            mHouCircleRectAmbiant = new RectF(
                    mHouCircleOffsetAmbiant,
                    mHouCircleOffsetAmbiant,
                    screenMinDimen - mHouCircleOffsetAmbiant,
                    screenMinDimen - mHouCircleOffsetAmbiant
            );
            //  Update clock background rect
            updateClockBackgroundPosition(screenMinDimen);
        }

        /**
         * Update clock background radius.
         */
        private void updateClockBackgroundPosition( int screenMinDimen )
        {
            // The clock background sits three strokes in from the edge, plus three nest offsets: a
            // 400-pixel screen with stroke 10 and offset 2 gives 200-30+6=176.
            mClockBackgroundRadius = (screenMinDimen / 2) - (mConfiguration.getCircleStrokeWidth() * 3) + (mConfiguration.getCircleNestOffset() * 3);
        }

        /**
         * Draw circles and time elements on the canvas
         *
         * @param canvas The canvas.
         * @param bounds The rectangle of the screen available for drawing.
         */
        @Override
        public void onDraw( Canvas canvas, Rect bounds )
        {
            // Bounds are kept before the readiness check, so createPaintObjects finds them even
            // when the configuration arrives after the first frames.
            if (mFirstTimeDrawCalled)
            {
                mBounds = bounds;
            }
            //region Not ready mode
            if (mConfiguration==null || !mConfiguration.isConfigurationReady() || !mReadyToPaint)
            {
                // Until the configuration is fetched and paints exist, the face shows plain black
                // and skips all other drawing.
                canvas.drawColor(Color.BLACK);
                return;
            }
            //endregion
            //region Ready mode
            if (mFirstTimeDrawCalled || (mHouCircleRect==null && mMinCircleRect==null && mSecCircleRect==null))
            {
                // Runs on the first ready frame, and again whenever no ring rectangle exists yet.
                onFirstTimeDrawCalled(bounds);
                mFirstTimeDrawCalled = false;
            }

            // Draw the background, depending on the mode (ambiant or interactive).
            long now = System.currentTimeMillis();
            // The calendar is set once per frame, so every arc and the text describe the same
            // instant.
            mCalendar.setTimeInMillis(now);
            mDate.setTime(now);

            //region Ambiant mode
            if (isInAmbientMode() && !mConfiguration.getEcoMode().shouldDrawNormalScreen())
            {
                // Use black between circles
                canvas.drawColor(Color.BLACK);

                //region Draw ambiant circles
                if (mHouCircleRectAmbiant!=null && mMinCircleRectAmbiant!=null)
                {
                    // Deep ambient draws only the hours and minutes rings on black: no seconds,
                    // picture, clock background circle or blur.
                    canvas.drawArc(mHouCircleRectAmbiant, START_ANGLE_DEG, TimeUtils.getHoursSweepAngle(mCalendar), false, mHoursCirclePaintAmbiant);
                    canvas.drawArc(mMinCircleRectAmbiant, START_ANGLE_DEG, TimeUtils.getMinutesSweepAngle(mCalendar), false, mMinutesCirclePaintAmbiant);
                }
            }
            //endregion
            //region Interactive mode
            else
            {
                // Draw the background settings
                if (mBackgroundPicture!=null && !mConfiguration.isPreferBackgroundColor())
                {
                    // A null source rectangle draws the whole picture scaled into mBitmapBounds,
                    // whatever its own size.
                    canvas.drawBitmap(mBackgroundPicture, null, mBitmapBounds, mBitmapPaint);
                } else
                {
                    // The colour fills the whole frame when there is no picture or the background
                    // colour is preferred.
                    canvas.drawRect(0, 0, bounds.width(), bounds.height(), mBackgroundPaint);
                }

                // Draw circles, with the animated angles while the closing animation is running
                if (!mAmbiantClosingAnimRunning)
                {
                    // Make sure rect object are ready
                    if (mHouCircleRect!=null && mMinCircleRect!=null && mSecCircleRect!=null)
                    {
                        // Draw hours (create an arc starting at 12 o'clock)
                        canvas.drawArc(mHouCircleRect, START_ANGLE_DEG, TimeUtils.getHoursSweepAngle(mCalendar), false, mHoursCirclePaint);
                        // Draw minutes
                        canvas.drawArc(mMinCircleRect, START_ANGLE_DEG, TimeUtils.getMinutesSweepAngle(mCalendar), false, mMinutesCirclePaint);
                        // Draw seconds
                        canvas.drawArc(mSecCircleRect, START_ANGLE_DEG, TimeUtils.getSecondsSweepAngle(mCalendar), false, mSecondsCirclePaint);
                    }
                } else
                {
                    // Make sure rect object are ready
                    if (mHouCircleRect!=null && mMinCircleRect!=null && mSecCircleRect!=null)
                    {
                        //region Draw animations
                        // Draw hours (create an arc starting at 12 o'clock)
                        canvas.drawArc(mHouCircleRect, START_ANGLE_DEG, mHouDegreesAnimCpt, false, mHoursCirclePaint);
                        // Draw minutes
                        canvas.drawArc(mMinCircleRect, START_ANGLE_DEG, mMinDegreesAnimCpt, false, mMinutesCirclePaint);
                        // Draw seconds
                        canvas.drawArc(mSecCircleRect, START_ANGLE_DEG, mSecDegreesAnimCpt, false, mSecondsCirclePaint);
                        //endregion
                    }
                }

                // Draw clock background circle
                if (mConfiguration.isEnableClockCircle())
                {
                    // Drawn after the arcs, so the disc covers the middle of the screen under the
                    // text.
                    canvas.drawCircle(mScreenCenterX, mScreenCenterY, mClockBackgroundRadius, mClockBackgroundPaint);
                }
            }
            //endregion

            //region Draw clock blur
            if (mClockBounds!=null)
            {
                // The blur halo is skipped in ambient unless the eco mode draws the normal screen;
                // the sharp text is drawn either way.
                if (mConfiguration.isEnableClockBlur() && (!isInAmbientMode() || mConfiguration.getEcoMode().shouldDrawNormalScreen()))
                {
                    // The box gives the top of the text; ascent is negative, so subtracting it
                    // moves the baseline down by the font's ascent and the glyphs start at the
                    // box's top.
                    canvas.drawText(mClockStr, mClockBounds.left, mClockBounds.top - mClockPaint.ascent(), mClockPaintBlur);
                }
                // Draw clock
                canvas.drawText(mClockStr, mClockBounds.left, mClockBounds.top - mClockPaint.ascent(), mClockPaint);
            }
            //endregion

            //region draw hours Am/Pm
            if (mAmPmBounds!=null && !mConfiguration.isEnableClockFormat24() && mConfiguration.isEnableDisplayAmPm())
            {
                if (mConfiguration.isEnableClockBlur() && (!isInAmbientMode() || mConfiguration.getEcoMode().shouldDrawNormalScreen()))
                {
                    // Unlike the clock and date, the AM/PM text uses the box's top directly as its
                    // baseline.
                    canvas.drawText(mAmPmStr, mAmPmBounds.left, mAmPmBounds.top, mAmPmPaintBlur);
                }
                // Draw Am/Pm
                canvas.drawText(mAmPmStr, mAmPmBounds.left, mAmPmBounds.top, mAmPmPaint);
            }
            //endregion

            //region Draw date blur
            if (mDateBounds!=null && mConfiguration.isEnableDate())
            {
                if (mConfiguration.isEnableClockBlur() && (!isInAmbientMode() || mConfiguration.getEcoMode().shouldDrawNormalScreen()))
                {
                    // The date sits below the clock at the configured offset and follows the same
                    // blur rule.
                    canvas.drawText(mDateStr, mDateBounds.left, mDateBounds.top - mDatePaint.ascent(), mDatePaintBlur);
                }
                // Draw date
                canvas.drawText(mDateStr, mDateBounds.left, mDateBounds.top - mDatePaint.ascent(), mDatePaint);
            }
            //endregion
        }

        /**
         * Only full taps act: they feed the multi-tap counter when that feature is enabled and
         * start the arc animation when none is running. Every tap type, acted on or not, ends in a
         * redraw.
         */
        @Override
        public void onTapCommand( int tapType, int x, int y, long eventTime )
        {
            switch (tapType)
            {
                case TAP_TYPE_TAP:
                    if (mConfiguration.isEnableTapsForApp())
                    {
                        // Counts toward launching the configured application.
                        handleTapForApp();
                    }
                    if (!mAmbiantClosingAnimRunning && mConfiguration.isEnableAnimations())
                    {
                        startAnimation();
                    }
                    break;
            }
            invalidate();
        }

        private void handleTapForApp()
        {
            // Cancels the pending reset, so every tap opens a fresh window.
            mUpdateTimeHandler.removeCallbacks(mTapRunnable);

            // The counter holds taps already made in the current window; the tap that reaches
            // mTapGoal launches. With a goal of 3: first tap makes 1, second makes 2, the third
            // sees 2>=2 and launches. A goal of 1 or less launches on every tap.
            if (mTapCounter>=mTapGoal - 1)
            {
                mTapCounter = 0;
                // The count restarts, so a further full sequence is needed to launch again.
                handleActionOnMultipleTaps();
            } else
            {
                mTapCounter++;
                mUpdateTimeHandler.postDelayed(mTapRunnable, mTapDurationMs);
            }
        }

        private void handleActionOnMultipleTaps()
        {
            // A null or empty name means no application is configured, so nothing is launched.
            String application = mConfiguration.getTapsForAppApplication();
            if (application==null || application.equals(""))
            {
                return;
            }

            // The application is looked up by name; nothing starts if it isn't found or has no
            // launch intent.
            PackagesUtils.Application app = PackagesUtils.findApplicationByName(PicturesWatchfaceService.this, application);
            if (app!=null && app.getStartIntent()!=null)
            {
                PicturesWatchfaceService.this.startActivity(app.getStartIntent());
            }
        }

        // Decide if the draw timer should run or not (depends on the state)
        private boolean shouldTimerBeRunning()
        {
            // Ticks run while visible and interactive, or in ambient when the eco mode draws the
            // normal screen.
            return isVisible() && (!isInAmbientMode() || mConfiguration.getEcoMode().shouldDrawNormalScreen());
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        private void handleUpdateTimeMessage()
        {
            // Redraws on every tick so the seconds arc moves, but rebuilds the strings only on a
            // minute change or while any text box is missing.
            invalidate();
            if (!areTimeComponentsReady() || hasMinuteChanged())
            {
                updateTimeComponents();
            }
            if (shouldTimerBeRunning())
            {
                long timeMs = System.currentTimeMillis();
                // The delay lands the next tick on a multiple of the rate: a 1000 ms rate with the
                // clock 250 ms past a second gives 750 ms.
                long delayMs = mInteractiveUpdateRateMs - (timeMs % mInteractiveUpdateRateMs);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        /**
         * Decide if ambiant closing animation timer should run or not (depends on the state)
         */
        private boolean shouldAnimationBeRunning()
        {
            // Stops once every counter has reached its goal, or as soon as the running flag is
            // cleared.
            return (mAmbiantClosingAnimRunning && (mSecDegreesAnimCpt<mSecDegreesAnimGoal || mMinDegreesAnimCpt<mMinDegreesAnimGoal || mHouDegreesAnimCpt<mHouDegreesAnimGoal));
        }

        /**
         * Update ambiant closing animation (seconds, minutes and hours).
         */
        private void handleUpdateAmbiantClosingAnimationMessage()
        {
            // All three counters grow by the same step, so smaller goals finish first and the run
            // lasts as long as the largest goal needs: goals 90, 180 and 300 with step 10 take 30
            // steps.
            mSecDegreesAnimCpt += mAmbiantClosingAnimDegreesPerUpdate;
            mMinDegreesAnimCpt += mAmbiantClosingAnimDegreesPerUpdate;
            mHouDegreesAnimCpt += mAmbiantClosingAnimDegreesPerUpdate;

            // Capping keeps each arc from overshooting, so its last step lands exactly on its
            // goal.
            mSecDegreesAnimCpt = Math.min(mSecDegreesAnimCpt, mSecDegreesAnimGoal);
            mMinDegreesAnimCpt = Math.min(mMinDegreesAnimCpt, mMinDegreesAnimGoal);
            mHouDegreesAnimCpt = Math.min(mHouDegreesAnimCpt, mHouDegreesAnimGoal);

            invalidate();
            if (shouldAnimationBeRunning())
            {
                // The next step is posted only while some arc is still short of its goal.
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_AMBIANT_CLOSING_ANIMATION, mAmbiantClosingAnimUpdateDelayMs);
            } else
            {
                // Clearing the flag switches onDraw back to the real sweep angles.
                mAmbiantClosingAnimRunning = false;
            }
        }
        //endregion

        //region GoogleApiClient and bundle management
        @Override
        public void onConnected( Bundle connectionHint )
        {
            // Listeners are added on each connection, since hiding the face removes them; the
            // configuration is then fetched again, and postCreate rebuilds the paints each time.
            Logger.d(TAG, "onConnected.bundle = " + connectionHint);

            // From here on, config changes reach onDataChanged and new picture channels reach
            // onChannelOpened.
            Wearable.DataApi.addListener(mGoogleApiClient, this);
            Wearable.ChannelApi.addListener(mGoogleApiClient, this);

            // Load config
            updateConfigDataItemAndUiOnStartup();
        }

        @Override
        public void onConnectionSuspended( int cause )
        {
            // Only logs; the face keeps drawing with the state it already has.
            Logger.d(TAG, "onConnectionSuspended = " + cause);
        }

        @Override
        public void onConnectionFailed( @NonNull ConnectionResult result )
        {
            // Only logs; the next time the face becomes visible, connect is called again.
            Logger.d(TAG, "onConnectionFailed = " + result);
        }

        /**
         * Updates configuration from DataItem and UI elements on start up
         */
        private void updateConfigDataItemAndUiOnStartup()
        {
            // Retrieve the configuration data.
            WatchFaceUtils.fetchConfigDataMap(mGoogleApiClient,
                    new WatchFaceUtils.FetchConfigDataMapCallback()
                    {
                        @Override
                        public void onConfigDataMapFetched( DataMap startupConfig )
                        {
                            // Steps run in order: defaults fill gaps, pending requests add data,
                            // the object takes the map, the map is written back to the data layer,
                            // paints are built from it, then each key is applied to those paints.
                            setDefaultValuesForMissingConfigKeys(startupConfig);
                            checkForConfigUpdateRequests(startupConfig);
                            mConfiguration.updateDataMap(startupConfig);
                            WatchFaceUtils.putConfigDataItem(mGoogleApiClient, startupConfig);
                            // As the configuration is ready, we can now initialize objects.
                            postCreate();
                            // Applying keys right after postCreate repeats values the paints just
                            // received, but it also runs side effects only found here, such as
                            // loading the cached picture and scheduling the slide show.
                            updateUiForConfigDataMap(startupConfig);
                        }
                    }
            );
        }

        private void checkForConfigUpdateRequests( DataMap config )
        {
            // Puts the installed application names into the map once per engine.
            if (mApplicationsListUpdateRequested)
            {
                config.putStringArray(MainSettingsEnum.AVAILABLE_APPLICATIONS.getDataKey(), PackagesUtils.getInstalledApplicationsNames(PicturesWatchfaceService.this));

                mApplicationsListUpdateRequested = false;
            }
        }

        /**
         * Sets the default value in the configDataMap for all the keys that haven't been initialized yet.
         */
        private void setDefaultValuesForMissingConfigKeys( DataMap config )
        {
            // Only absent keys get a value, so stored choices are never overwritten. Colour and
            // integer defaults are resource ids turned into values, and integer settings whose
            // default id is 0 or less get no entry at all.
            for (MainSettingsEnum setting : MainSettingsEnum.values())
            {
                // Check if the setting has been retrieved.
                if (!config.containsKey(setting.getDataKey()))
                {
                    Logger.d(TAG, "setDefaultValuesForMissingConfigKeys.key=" + setting.getDataKey());
                    // If the key does not exist, build default setting.
                    if (setting.getType()==ConfigurationKeys.SettingType.COLOR)
                    {
                        // getColor turns the setting's default colour resource into an int.
                        config.putInt(setting.getDataKey(), getResources().getColor(setting.getDefaultValue()));
                    } else if (setting.getType()==ConfigurationKeys.SettingType.APPLICATIONS)
                    {
                        // The application list default is the set of installed application names.
                        config.putStringArray(setting.getDataKey(), PackagesUtils.getInstalledApplicationsNames(PicturesWatchfaceService.this));
                    } else if (setting.getType()==ConfigurationKeys.SettingType.APPLICATION)
                    {
                        // The default application name comes from a string resource.
                        config.putString(setting.getDataKey(), getString(R.string.config_default_tapsforapp_app_name));
                    } else if (setting.getType()==ConfigurationKeys.SettingType.INNER)
                    {
                        // The shape is written only before setWearFormat has sent it, and the
                        // dimension only after a frame has measured the screen, so neither entry
                        // may exist in the first map.
                        if (setting==MainSettingsEnum.WEAR_FORMAT_SETTING && !mIsRoundSent)
                        {
                            config.putInt(setting.getDataKey(), (mIsRound ? 1 : 0));
                        }
                        if (setting==MainSettingsEnum.WEAR_DIMENSION_SETTING && mScreenMinDimen>0)
                        {
                            config.putInt(setting.getDataKey(), mScreenMinDimen);
                        }
                    } else
                    {
                        if (setting.getDefaultValue()>0)
                        {
                            // getInteger turns the default integer resource into the stored value.
                            config.putInt(setting.getDataKey(), getResources().getInteger(setting.getDefaultValue()));
                        }
                    }
                }
            }
        }

        /**
         * Only changed items at the configuration path are used; deletions and other paths are
         * ignored. Each change is stored in the object, written back with putConfigDataItem and
         * applied key by key.
         */
        @Override
        public void onDataChanged( DataEventBuffer dataEvents )
        {
            Logger.d(TAG, "onDataChanged.dataEvents = " + dataEvents);

            for (DataEvent event : dataEvents)
            {
                if (event.getType()==DataEvent.TYPE_CHANGED)
                {
                    // '/pictures_watch_face_config/' path (Config) item
                    DataItem dataItem = event.getDataItem();
                    // Compares the item's path exactly with the configuration path constant.
                    if (dataItem.getUri().getPath().equals(ConfigurationKeys.PATH_WITH_FEATURE))
                    {
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                        DataMap config = dataMapItem.getDataMap();
                        Logger.d(TAG, "onDataChanged.dataItem updated : " + config);
                        mConfiguration.updateDataMap(config);
                        // Configuration received correctly and saved in object.
                        // Save values here
                        WatchFaceUtils.putConfigDataItem(mGoogleApiClient, config);
                        // Update UI
                        updateUiForConfigDataMap(config);
                    }
                }
            }
        }

        /**
         * Update UI elements depending on config update.
         */
        private void updateUiForConfigDataMap( DataMap config )
        {
            // Walks every key in the map, not only changed ones, so each update applies the whole
            // configuration again; integers and assets go to the matching overload, other value
            // types are skipped.
            Logger.vvv(TAG, "updateUiForConfigDataMap.config=" + config);
            boolean uiUpdated = false;
            for (String configKey : config.keySet())
            {
                if (!config.containsKey(configKey))
                {
                    continue;
                }
                // DataMap.get returns the boxed value, so its type picks the overload below.
                Object configValue = config.get(configKey);
                // Update item according to type
                if (configValue instanceof Integer)
                {
                    // Integer values cover colours, sizes, offsets, flags and indexes alike.
                    if (updateUiForKey(configKey, (Integer) configValue))
                    {
                        uiUpdated = true;
                    }
                } else if (configValue instanceof Asset)
                {
                    // The Asset overload always returns false, so assets never count as a UI
                    // change.
                    if (updateUiForKey(configKey, (Asset) configValue))
                    {
                        uiUpdated = true;
                    }
                }
            }
            // If data updated,
            if (uiUpdated)
            {
                // Regenerate timed ui items
                updateTimeComponents();
                // Redraw
                invalidate();
            }
        }

        /**
         * Generate default UI elements and trigger any associated non-UI operation from DataMap item.
         */
        private boolean updateUiForKey( String configKey, int configIntValue )
        {
            // Returns true for every key handled here, even when nothing changed because paints
            // weren't built; that true makes the caller rebuild the text and redraw. Most branches
            // check mReadyToPaint because a data change can arrive before postCreate; the
            // configuration object still holds the value, so createPaintObjects reads it later.
            Logger.vvv(TAG, "updateUiForKey.configKey=" + configKey + ", value=" + configIntValue);
            // Handles the choice between the background picture and the plain colour.
            if (configKey.equals(MainSettingsEnum.PREFER_BACKGROUND_COLOR.getDataKey()))
            {
                if (mReadyToPaint)
                {
                    // Value 1 drops the picture and applies the colour; onDraw also checks
                    // isPreferBackgroundColor, so no picture is drawn while the setting is on.
                    if (configIntValue==1)
                    {
                        // remove background picture
                        mBackgroundPicture = null;
                        // apply background
                        mBackgroundPaint.setColor(mConfiguration.getBgColor());
                    }
                }
            } else if (configKey.equals(MainSettingsEnum.PICTURE_CACHING_SELECTION.getDataKey()))
            {
                // If caching selection is enabled, retrieve the image from cache
                if (configIntValue!=0)
                {
                    // Positive values are cache indexes; the picture is loaded only if it exists
                    // in the cache and no transfer is in progress.
                    if (configIntValue>0)
                    {
                        // Asset is available in cache
                        if (WearBitmapUtils.hasBitmapInCache(PicturesWatchfaceService.this, WearBitmapUtils.CacheFlag.CACHE, configIntValue))
                        {
                            if (!mBitmapIncoming)
                            {
                                // The load is asynchronous: onCachedBitmapReady sets the picture
                                // only if this index is still the selected one.
                                WearBitmapUtils.getBitmapInCache(PicturesWatchfaceService.this, WearBitmapUtils.CacheFlag.CACHE, configIntValue, true, this);
                            }
                        }
                    }
                }
            } else if (configKey.equals(MainSettingsEnum.BACKGROUND_SETTING.getDataKey()))
            {
                // The background is made fully opaque with alpha 255, whatever alpha the value
                // carried.
                final int col = PaintUtils.appendAlphaToColor(configIntValue, 255);
                if (mReadyToPaint)
                {
                    mBackgroundPaint.setColor(col);
                }
            } else if (configKey.equals(MainSettingsEnum.CLOCK_BACKGROUND_COLOR_SETTING.getDataKey()))
            {
                // Uses the shared alpha, like the rings.
                final int col = PaintUtils.appendAlphaToColor(configIntValue, mConfiguration.getAlpha());
                if (mReadyToPaint)
                {
                    mClockBackgroundPaint.setColor(col);
                }
            } else if (configKey.equals(MainSettingsEnum.CLOCK_COLOR_SETTING.getDataKey()))
            {
                // The clock colour also goes to the AM/PM and date paints, using the clock's own
                // alpha.
                final int col = PaintUtils.appendAlphaToColor(configIntValue, mConfiguration.getClockAlpha());
                if (mReadyToPaint)
                {
                    mClockPaint.setColor(col);
                    mAmPmPaint.setColor(col);
                    mDatePaint.setColor(col);
                }
            } else if (configKey.equals(MainSettingsEnum.SECONDS_COLOR_SETTING.getDataKey()))
            {
                // Each ring colour change rebuilds that ring's gradient, or flat colour, through
                // its update method.
                final int col = PaintUtils.appendAlphaToColor(configIntValue, mConfiguration.getAlpha());
                if (mReadyToPaint)
                {
                    updateSecondsCirclePaint(col, mConfiguration.getAlpha());
                }
            } else if (configKey.equals(MainSettingsEnum.MINUTES_COLOR_SETTING.getDataKey()))
            {
                final int col = PaintUtils.appendAlphaToColor(configIntValue, mConfiguration.getAlpha());
                if (mReadyToPaint)
                {
                    updateMinutesCirclePaint(col, mConfiguration.getAlpha());
                }
            } else if (configKey.equals(MainSettingsEnum.HOURS_COLOR_SETTING.getDataKey()))
            {
                final int col = PaintUtils.appendAlphaToColor(configIntValue, mConfiguration.getAlpha());
                if (mReadyToPaint)
                {
                    updateHoursCirclePaint(col, mConfiguration.getAlpha());
                }
            } else if (configKey.equals(MainSettingsEnum.SHADER_COLOR_SETTING.getDataKey()))
            {
                // The shader colour is baked into each gradient, so all three rings are rebuilt
                // from the configuration.
                if (mReadyToPaint)
                {
                    updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mConfiguration.getAlpha());
                    updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mConfiguration.getAlpha());
                    updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mConfiguration.getAlpha());
                }
            } else if (configKey.equals(MainSettingsEnum.CLOCK_BLUR_COLOR_SETTING.getDataKey()))
            {
                // One blur colour is shared by the three text halos.
                final int col = PaintUtils.appendAlphaToColor(configIntValue, mConfiguration.getClockAlpha());
                if (mReadyToPaint)
                {
                    mClockPaintBlur.setColor(col);
                    mDatePaintBlur.setColor(col);
                    mAmPmPaintBlur.setColor(col);
                }
            } else if (configKey.equals(MainSettingsEnum.CLOCK_BLUR_INTENSITY_SETTING.getDataKey()))
            {
                // A new intensity is applied only while clock blur is enabled; createPaintObjects
                // reads the configured intensity on the next rebuild.
                if (mReadyToPaint && mConfiguration.isEnableClockBlur())
                {
                    BlurMaskFilter newFilter = new BlurMaskFilter(configIntValue, BlurMaskFilter.Blur.OUTER);
                    mClockPaintBlur.setMaskFilter(newFilter);
                    mDatePaintBlur.setMaskFilter(newFilter);
                    mAmPmPaintBlur.setMaskFilter(newFilter);
                }
            } else if (configKey.equals(MainSettingsEnum.CIRCLES_BLUR_INTENSITY_SETTING.getDataKey()))
            {
                if (mReadyToPaint && mConfiguration.isEnableCirclesBlur())
                {
                    // SOLID keeps the stroke itself opaque and adds a halo outside it, unlike the
                    // OUTER mask used for the text.
                    BlurMaskFilter newFilter = new BlurMaskFilter(configIntValue, BlurMaskFilter.Blur.SOLID);
                    mSecondsCirclePaint.setMaskFilter(newFilter);
                    mMinutesCirclePaint.setMaskFilter(newFilter);
                    mHoursCirclePaint.setMaskFilter(newFilter);
                }
            } else if (configKey.equals(MainSettingsEnum.TYPEFACE_SETTING.getDataKey()))
            {
                if (mReadyToPaint)
                {
                    // The typeface value is passed to TypeFacesLoader, and the result is set on
                    // all six text paints.
                    Typeface tf = TypeFacesLoader.getTypeface(PicturesWatchfaceService.this, configIntValue);
                    mClockPaint.setTypeface(tf);
                    mClockPaintBlur.setTypeface(tf);
                    mAmPmPaint.setTypeface(tf);
                    mAmPmPaintBlur.setTypeface(tf);
                    mDatePaint.setTypeface(tf);
                    mDatePaintBlur.setTypeface(tf);
                }
            } else if (configKey.equals(MainSettingsEnum.ALPHA_SETTING.getDataKey()))
            {
                // The new alpha is combined with the clock background colour and each ring colour.
                final int clockBgColor = PaintUtils.appendAlphaToColor(mConfiguration.getClockBgColor(), configIntValue);
                final int secCircleColor = PaintUtils.appendAlphaToColor(mConfiguration.getSecCircleColor(), configIntValue);
                final int minCircleColor = PaintUtils.appendAlphaToColor(mConfiguration.getMinCircleColor(), configIntValue);
                final int houCircleColor = PaintUtils.appendAlphaToColor(mConfiguration.getHouCircleColor(), configIntValue);
                if (mReadyToPaint)
                {
                    mClockBackgroundPaint.setColor(clockBgColor);
                    updateSecondsCirclePaint(secCircleColor, mConfiguration.getAlpha());
                    updateMinutesCirclePaint(minCircleColor, mConfiguration.getAlpha());
                    updateHoursCirclePaint(houCircleColor, mConfiguration.getAlpha());
                }
            } else if (configKey.equals(MainSettingsEnum.CLOCK_SIZE_SETTING.getDataKey()))
            {
                if (mReadyToPaint)
                {
                    // The text boxes aren't rebuilt here; the caller runs updateTimeComponents
                    // after the loop because this branch returns true.
                    mClockPaint.setTextSize(configIntValue);
                    mClockPaintBlur.setTextSize(configIntValue);
                }
            } else if (configKey.equals(MainSettingsEnum.DATE_SIZE_SETTING.getDataKey()))
            {
                if (mReadyToPaint)
                {
                    mDatePaint.setTextSize(configIntValue);
                    mDatePaintBlur.setTextSize(configIntValue);
                }
            } else if (configKey.equals(MainSettingsEnum.DATE_OFFSET_SETTING.getDataKey()))
            {
                // Offsets are read from the configuration in updateTimeComponents, which the
                // caller runs after the loop.
                invalidate();
            } else if (configKey.equals(MainSettingsEnum.AM_PM_SIZE_SETTING.getDataKey()))
            {
                if (mReadyToPaint)
                {
                    mAmPmPaint.setTextSize(configIntValue);
                    mAmPmPaintBlur.setTextSize(configIntValue);
                }
            } else if (configKey.equals(MainSettingsEnum.AM_PM_OFFSET_SETTING.getDataKey()))
            {
                invalidate();
            } else if (configKey.equals(MainSettingsEnum.CIRCLES_SIZE_SETTING.getDataKey()))
            {
                if (mReadyToPaint)
                {
                    // Ring insets also depend on the stroke width; they are recomputed in the
                    // CIRCLES_OFFSET branch, which runs in the same pass when that key is present.
                    mSecondsCirclePaint.setStrokeWidth(configIntValue);
                    mMinutesCirclePaint.setStrokeWidth(configIntValue);
                    mHoursCirclePaint.setStrokeWidth(configIntValue);
                    updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mConfiguration.getAlpha());
                    updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mConfiguration.getAlpha());
                    updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mConfiguration.getAlpha());
                }
            } else if (configKey.equals(MainSettingsEnum.CIRCLES_OFFSET_SETTING.getDataKey()))
            {
                // Offsets are recomputed even before any frame; the rectangles and gradients
                // follow only once the screen is measured and the paints exist.
                computeConstants(configIntValue);
                if (mScreenMinDimen > 0)
                {
                    if (mReadyToPaint)
                    {
                        updateCirclesPositions(mScreenMinDimen);
                        updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mConfiguration.getAlpha());
                        updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mConfiguration.getAlpha());
                        updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mConfiguration.getAlpha());
                    }
                } else
                {
                    mFirstTimeDrawCalled = false;
                    invalidate();
                }
            } else if (configKey.equals(MainSettingsEnum.DATE_FORMAT_SETTING.getDataKey()))
            {
                // The value is an index into the same format array onCreate reads.
                mDateFormatStr = PicturesWatchfaceService.this.getResources().getStringArray(R.array.date_format_values_array)[configIntValue];
                DateUtils.changeDateFormat(mDateFormatStr);
            } else if (configKey.equals(MainSettingsEnum.ECO_MODE_SETTING.getDataKey()))
            {
                // The value is an EcoMode ordinal.
                EcoMode mode = EcoMode.values()[configIntValue];
                if (mode.shouldDrawNormalScreen())
                {
                    updateTimer();
                }

                // Sets anti-aliasing on the three text paints and the two ambient ring paints from
                // the mode alone; the blur paints and interactive ring paints keep their current
                // setting.
                mClockPaint.setAntiAlias(mode.shouldForceAntiAlias());
                mDatePaint.setAntiAlias(mode.shouldForceAntiAlias());
                mAmPmPaint.setAntiAlias(mode.shouldForceAntiAlias());
                mMinutesCirclePaintAmbiant.setAntiAlias(mode.shouldForceAntiAlias());
                mHoursCirclePaintAmbiant.setAntiAlias(mode.shouldForceAntiAlias());
            } else if (configKey.equals(MainSettingsEnum.ENABLE_SHADERS_SETTING.getDataKey()))
            {
                if (mReadyToPaint)
                {
                    updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mConfiguration.getAlpha());
                    updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mConfiguration.getAlpha());
                    updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mConfiguration.getAlpha());
                }
            } else if (configKey.equals(MainSettingsEnum.ENABLE_NOTIFICATIONS_SETTING.getDataKey()))
            {
                // == binds tighter than !=, so this reads (value == 1) != enabled: with
                // notifications enabled and a value of 0 the two differ, and the style is rebuilt;
                // a value of 1 changes nothing.
                if (configIntValue==1!=mLocaleConfiguration.isNotificationEnabled())
                {
                    mLocaleConfiguration.setNotificationEnabled(configIntValue==1);
                    setWatchFaceStyle(buildWatchFaceStyle());
                }
            } else if (configKey.equals(MainSettingsEnum.ENABLE_CIRCLES_BLUR_SETTING.getDataKey()))
            {
                // A null filter removes any blur from the rings.
                BlurMaskFilter newFilter = null;
                if (configIntValue==1)
                {
                    newFilter = new BlurMaskFilter(mConfiguration.getCirclesBlurIntensity(), BlurMaskFilter.Blur.SOLID);
                }
                if (mReadyToPaint)
                {
                    mSecondsCirclePaint.setMaskFilter(newFilter);
                    mMinutesCirclePaint.setMaskFilter(newFilter);
                    mHoursCirclePaint.setMaskFilter(newFilter);
                }
            } else if (configKey.equals(MainSettingsEnum.ENABLE_ROUND_CAP_SETTING.getDataKey()))
            {
                if (mReadyToPaint)
                {
                    // Round caps give each arc rounded ends; otherwise the ends are squared.
                    Paint.Cap cap = mConfiguration.isEnableRoundCaps() ? Paint.Cap.ROUND : Paint.Cap.SQUARE;
                    mSecondsCirclePaint.setStrokeCap(cap);
                    mMinutesCirclePaint.setStrokeCap(cap);
                    mHoursCirclePaint.setStrokeCap(cap);
                }
            } else if (configKey.equals(MainSettingsEnum.ENABLE_SLIDE_SHOW_SETTING.getDataKey()))
            {
                // The first slide show step comes one interval after enabling. Disabling drops the
                // pending step. This key is applied again with every change of the configuration,
                // so the pending step is removed before posting, to keep a single one.
                if (configIntValue==1)
                {
                    mFeaturesHandler.removeCallbacks(mDisplayNextPictureRunnable);
                    mFeaturesHandler.postDelayed(mDisplayNextPictureRunnable, mConfiguration.getSlideShowInterval());
                } else
                {
                    mFeaturesHandler.removeCallbacks(mDisplayNextPictureRunnable);
                }
            } else if (configKey.equals(MainSettingsEnum.SLIDE_SHOW_INTERVAL_SETTING.getDataKey()))
            {
                // Remove previously scheduled
                if (mConfiguration.isEnableSlideShow())
                {
                    // Reposting applies the new interval to the pending step at once.
                    mFeaturesHandler.removeCallbacks(mDisplayNextPictureRunnable);
                    // Reschedule slide show
                    mFeaturesHandler.postDelayed(mDisplayNextPictureRunnable, mConfiguration.getSlideShowInterval());
                }
            } else
            {
                // Not supported
                return false;
            }
            return true;
        }

        /**
         * Generate default UI elements and trigger any associated non-UI operation from DataMap item.
         */
        private boolean updateUiForKey( String configKey, @NonNull Asset configAssetValue )
        {
            Logger.vvv(TAG, "updateUiForKey.configKey=" + configKey + ", value=" + configAssetValue);
            // Assets are only logged.
            return false;
        }

        /**
         * Each run moves the selected cache index on by one and wraps to 1 past the count: with 3
         * cached pictures, 1 goes to 2, 3 goes to 1. It then posts itself again. When any
         * condition fails it returns without reposting, so the slide show halts until the enable
         * or interval key schedules it again.
         */
        private Runnable mDisplayNextPictureRunnable = new Runnable() {
            @Override
            public void run()
            {
                Logger.vv(TAG, "mDisplayNextPictureRunnable.run :\n"
                        + " slide show enabled = " + mConfiguration.isEnableSlideShow() + "\n"
                        + " prefer bg color = " + mConfiguration.isPreferBackgroundColor() + "\n"
                        + " number in cache > 0 = " + (WearBitmapUtils.getNumberOfBitmapInCache(PicturesWatchfaceService.this) > 0) + "\n"
                        + " index in use > 0 = " + (mConfiguration.getSelectedPictureOnCache() > 0) + "\n"
                );
                // Stops when the slide show is off, the colour is preferred, the cache is empty or
                // no cached picture is selected.
                if (!mConfiguration.isEnableSlideShow() ||
                        mConfiguration.isPreferBackgroundColor() ||
                        WearBitmapUtils.getNumberOfBitmapInCache(PicturesWatchfaceService.this) <= 0 ||
                        mConfiguration.getSelectedPictureOnCache() <= 0)
                {
                    return;
                }
                int firstSelection = mConfiguration.getSelectedPictureOnCache();
                int selection = firstSelection;
                // Cache indexes run from 1 to the number of cached pictures.
                if ((selection + 1) > WearBitmapUtils.getNumberOfBitmapInCache(PicturesWatchfaceService.this))
                {
                    selection = 1;
                } else
                {
                    selection += 1;
                }
                // Only the selection in the configuration object changes here; the runnable
                // doesn't load the picture itself.
                mConfiguration.setSelectedPictureOnCache(selection);
                Logger.vv(TAG, "mDisplayNextPictureRunnable.change selection from " + firstSelection + " to " + selection);
                mFeaturesHandler.postDelayed(this, mConfiguration.getSlideShowInterval());
            }
        };
        //endregion

        //region WearBitmapUtils processing
        @Override
        public void onBitmapLengthReady( int length )
        {
            // Stores the announced size for the next channel transfer and opens a progress dialog;
            // a service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            Logger.v(TAG, "onBitmapLengthReady : " + length + " bytes");
            mNextBitmapLength = length;
            // Set once a picture is announced so that cached loads cannot replace the incoming one.
            mBitmapIncoming = true;
            Intent dialogIntent = new Intent(PicturesWatchfaceService.this, ProgressDialog.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra(ProgressDialog.EXTRA_MESSAGE_VALUE, mResources.getString(R.string.downloading_picture));
            PicturesWatchfaceService.this.startActivity(dialogIntent);
        }

        @Override
        public void onBitmapIncoming( int percentage )
        {
            Logger.v(TAG, "onBitmapIncoming : " + percentage + "%");
            // Each report starts the dialog activity again, carrying the percentage along with the
            // message.
            Intent dialogIntent = new Intent(PicturesWatchfaceService.this, ProgressDialog.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra(ProgressDialog.EXTRA_PROGRESS_VALUE, percentage);
            dialogIntent.putExtra(ProgressDialog.EXTRA_MESSAGE_VALUE, mResources.getString(R.string.downloading_picture));
            PicturesWatchfaceService.this.startActivity(dialogIntent);
        }

        @Override
        public void onBitmapReady( Bitmap bitmap )
        {
            Logger.v(TAG, "onBitmapReady : " + bitmap);
            // Reset so the next channel transfer starts with no announced size.
            mNextBitmapLength = 0;
            // Close progress dialog
            Intent dialogIntent = new Intent(PicturesWatchfaceService.this, ProgressDialog.class);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The close extra is sent before the outcome is known, whether a picture arrived or
            // not.
            dialogIntent.putExtra(ProgressDialog.EXTRA_CLOSE_PROGRESS_DIALOG, true);
            PicturesWatchfaceService.this.startActivity(dialogIntent);
            // If screen dimensions are ready
            if (bitmap!=null && mScreenMinDimen>0)
            {
                // The picture shows at once and is saved to the cache; onBitmapSavedInCache then
                // clears mBitmapIncoming and selects the index the save reports.
                mBackgroundPicture = bitmap;
                // Save the bitmap in cache
                WearBitmapUtils.saveBitmapInCache(PicturesWatchfaceService.this, mBackgroundPicture, WearBitmapUtils.CacheFlag.CACHE, 0, this);
                // Update watchface if necessary
                invalidate();
            } else if (bitmap!=null)
            {
                // Stamp the bitmap and it will be used as soon as watchface dimensions are refreshed
                mBitmapPendingAction.stampBitmap(bitmap);
            } else
            {
                // A null picture ends the transfer, which lets cached loads through again.
                Logger.w(TAG, "onBitmapReady.bitmap received is null");
                mBitmapIncoming = false;
            }
        }

        @Override
        public void onBitmapSavedInCache( WearBitmapUtils.CacheFlag flag, int index )
        {
            Logger.v(TAG, "onBitmapSavedInCache : " + flag.name() + " at " + index);
            switch (flag)
            {
                case CACHE:
                    // The transfer is over once the picture is saved, and its index becomes the
                    // selected one.
                    mBitmapIncoming = false;
                    mConfiguration.setSelectedPictureOnCache(index);
                    break;
            }
        }

        @Override
        public void onCachedBitmapReady( Bitmap bitmap, WearBitmapUtils.CacheFlag flag, int index )
        {
            Logger.v(TAG, "onCachedBitmapReady : " + bitmap + ", flag : " + flag.name() + ", index : " + index);
            switch (flag)
            {
                case CACHE:
                    // A cached load is used only if its index is still the selected one and no new
                    // picture is arriving; other loads are ignored.
                    if (index==mConfiguration.getSelectedPictureOnCache() && !mBitmapIncoming)
                    {
                        mBackgroundPicture = bitmap;
                    }
                    break;
            }
        }

        @Override
        public void onBitmapChannelOpened( Channel channel, int bitmapIndex )
        {
        }
        //endregion

        //region TimeZone receiver and Handler callbacks
        private void registerReceiver()
        {
            // The flag keeps registration single; it also keeps unregisterReceiver from being
            // called for an unregistered receiver, which throws IllegalArgumentException.
            if (mRegisteredTimeZoneReceiver)
            {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            PicturesWatchfaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver()
        {
            if (!mRegisteredTimeZoneReceiver)
            {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            PicturesWatchfaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        private void updateTimer()
        {
            // Any pending tick is removed before an immediate one is sent, so repeated calls never
            // leave two tick chains running.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning())
            {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }
        //endregion

        @Override
        public void onChannelOpened( Channel channel )
        {
            // Every opened channel is treated as a picture transfer, whatever its path; progress
            // and the result return through the BitmapReadyListener methods above.
            Logger.d(TAG, "onChannelOpened: A new channel to this device was just opened."
                            + "\nFrom Node ID" + channel.getNodeId()
                            + "\nPath: " + channel.getPath()
            );
            // mNextBitmapLength is 0 unless onBitmapLengthReady announced a size after the previous
            // picture.
            WearBitmapUtils.retrieveBitmapFromChannel(mGoogleApiClient, channel, mNextBitmapLength, this);
        }

        @Override
        public void onChannelClosed( Channel channel, int closeReason, int appSpecificErrorCode )
        {
            // Only logs; the transfer's outcome is reported through the picture callbacks.
            Logger.d(TAG, "onChannelClosed: channel to this device was just closed");
        }

        @Override
        public void onInputClosed( Channel channel, int closeReason, int appSpecificErrorCode )
        {
            // Only logs.
            Logger.d(TAG, "onInputClosed: input to this device was just closed");
        }

        @Override
        public void onOutputClosed( Channel channel, int closeReason, int appSpecificErrorCode )
        {
            // Only logs.
            Logger.d(TAG, "onOutputClosed: output to this device was just closed");
        }
    }


    /**
     * Static with a weak reference, so queued messages don't keep the engine reachable; once the
     * engine has been collected, messages are ignored.
     */
    private static class EngineHandler extends Handler
    {
        private final WeakReference<Engine> mWeakReference;

        public EngineHandler( Engine reference )
        {
            mWeakReference = new WeakReference<Engine>(reference);
        }

        @Override
        public void handleMessage( Message msg )
        {
            // get returns null once the engine has been collected.
            Engine engine = mWeakReference.get();
            if (engine!=null)
            {
                switch (msg.what)
                {
                    //region MSG_UPDATE_TIME
                    case MSG_UPDATE_TIME:
                        // The redraw tick; it posts the next tick itself while the timer should
                        // run.
                        engine.handleUpdateTimeMessage();
                        break;
                    //endregion
                    //region MSG_UPDATE_AMBIANT_CLOSING_ANIMATION
                    case MSG_UPDATE_AMBIANT_CLOSING_ANIMATION:
                        // One animation step; it posts the next step itself until all goals are
                        // reached.
                        engine.handleUpdateAmbiantClosingAnimationMessage();
                        break;
                    //endregion
                }
            }
        }
    }
}
