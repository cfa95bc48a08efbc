package fr.braratec.pictureswatchface.widgets;

import android.content.Context;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import fr.braratec.pictureswatchface.R;
import fr.braratec.pictureswatchface.shared.ConfigurationKeys;
import fr.braratec.pictureswatchface.shared.MainSettingsEnum;
import fr.braratec.pictureswatchface.shared.TypeFacesLoader;
import fr.braratec.pictureswatchface.shared.UserConfiguration;
import fr.braratec.pictureswatchface.shared.WearBitmapUtils;
import fr.braratec.pictureswatchface.utils.AsyncTaskExecutor;
import fr.braratec.pictureswatchface.utils.BitmapPendingAction;
import fr.braratec.pictureswatchface.utils.CanvasUtils;
import fr.braratec.pictureswatchface.utils.DateUtils;
import fr.braratec.pictureswatchface.utils.Logger;
import fr.braratec.pictureswatchface.utils.PaintUtils;
import fr.braratec.pictureswatchface.utils.TimeUtils;
import fr.braratec.pictureswatchface.utils.WatchFaceUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Preview view, which includes all components to show the time and the date
 */
public class WatchFacePreview extends View implements DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener,
        WearBitmapUtils.BitmapReadyListener {

    private static final String TAG = "WatchFacePreview";

    /**
     * Anti alias flag given to the circle paints
     */
    private static final boolean FORCE_ANTI_ALIAS = true;

    /**
     * Start angle for painting a circle
     */
    private static final int START_ANGLE_DEG = -90;

    /**
     * Update rate in milliseconds for interactive mode.
     */
    private int mInteractiveUpdateRateMs;

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Handler message id for updating the Ambiant closing animation.
     */
    private static final int MSG_UPDATE_AMBIANT_CLOSING_ANIMATION = 1;

    /**
     * How the clock dials move during the Ambiant mode animation
     */
    private int mAmbiantClosingAnimDegreesPerUpdate;

    /**
     * Delay in milliseconds between each update during Ambiant mode animation
     */
    private int mAmbiantClosingAnimUpdateDelayMs;

    /**
     * Used in order to create various sizes of view elements
     */
    private int mDimenFactor;

    /**
     * Date format to use for displaying the date
     */
    private String mDateFormatStr;

    /**
     * Handle update time messages
     */
    private final Handler mUpdateTimeHandler = new EngineHandler(this);

    /**
     * Api handler
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Configuration keys and values holder
     */
    private UserConfiguration mConfiguration;

    /**
     * The screen's minimum dimension.
     */
    private int mScreenMinDimen;

    /**
     * This center of the screen.
     */
    private int mScreenCenterX;

    /**
     * This center of the screen.
     */
    private int mScreenCenterY;

    /**
     * The screen's size in pixels.
     */
    private Rect mBounds;

    /**
     * Date object to get the complete date
     */
    private Date mDate;

    /**
     * Calendar instance for time and date
     */
    private Calendar mCalendar;

    /**
     * Hours circle rect
     */
    private RectF mHouCircleRect;

    /**
     * Minutes circle rect
     */
    private RectF mMinCircleRect;

    /**
     * Seconds circle rect
     */
    private RectF mSecCircleRect;

    /**
     * Hours circle paint
     */
    private Paint mHoursCirclePaint;

    /**
     * Minutes circle paint
     */
    private Paint mMinutesCirclePaint;

    /**
     * Seconds circle paint
     */
    private Paint mSecondsCirclePaint;

    /**
     * The offset for circles in order to be inside screen from the background image
     */
    private int mHouCircleOffset;
    private int mMinCircleOffset;
    private int mSecCircleOffset;

    /**
     * Clock background circle paint
     */
    private Paint mClockBackgroundPaint;

    /**
     * Clock background circle radius
     */
    private int mClockBackgroundRadius;

    /**
     * Clock Paint
     */
    private Paint mClockPaint;

    /**
     * Clock Paint for blur
     */
    private Paint mClockPaintBlur;

    /**
     * Clock AmPm Paint
     */
    private Paint mAmPmPaint;

    /**
     * Clock AmPm Paint for blur
     */
    private Paint mAmPmPaintBlur;

    /**
     * Date Paint
     */
    private Paint mDatePaint;

    /**
     * Date Paint for blur
     */
    private Paint mDatePaintBlur;

    /**
     * Transparent paint used when no background picture is drawn
     */
    private Paint mTranslucentPaint;

    /**
     * Paint used to draw background
     */
    private Paint mBackgroundPaint;

    /**
     * Background picture
     */
    private Bitmap mBackgroundPicture;

    /**
    * Alpha value coming from configuration
    */
    private int mAlphaDsp;

    /**
     * Alpha value coming from configuration for clock
     */
    private int mClockAlphaDsp;

    /**
     * Shader color received from configuration
     */
    private int mShaderColorDsp;

    /**
     * Stroke width received from the configuration
     */
    private int mCircleStrokeWidthDsp;

    /**
     * Tells if the parent background has to be repainted
     */
    private boolean mPaintParentBackground;

    /**
     * Tells that the paints have been created.
     */
    private boolean mReadyToPaint;

    /**
     * Pending action to perform for the preview
     */
    private BitmapPendingAction mBitmapPendingAction;

    /**
     * Circle offset received from the configuration
     */
    private int mCircleOffsetDsp;

    /**
     * Date offset received from the configuration
     */
    private int mDateOffsetDsp;

    /**
     * AmPm offset received from the configuration
     */
    private int mAmPmOffsetDsp;

    /**
     * First time the onDraw was called inside this application session
     */
    private boolean mFirstTimeDrawCalled;

    /**
     * Keeps track of the animation count for seconds
     */
    private int mSecDegreesAnimCpt;

    /**
     * Keeps track of the animation count for minutes
     */
    private int mMinDegreesAnimCpt;

    /**
     * Keeps track of the animation count for hours
     */
    private int mHouDegreesAnimCpt;

    /**
     * Animation goal for seconds
     */
    private int mSecDegreesAnimGoal;

    /**
     * Animation goal for minutes
     */
    private int mMinDegreesAnimGoal;

    /**
     * Animation goal for hours
     */
    private int mHouDegreesAnimGoal;

    /**
     * Create a new renderer for the preview on a default Android device
     * @param context context reference
     */
    public WatchFacePreview(Context context) {
        super(context);

        // construct must run before the listener can fire, since onVisibilityChanged uses the
        // client and calendar it creates.
        construct();
        registerGlobalLayoutListener();
    }

    /**
     * Create a new renderer for the preview on a default Android device
     * @param context context reference
     * @param attrs XML attributes set
     */
    public WatchFacePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        construct();
        registerGlobalLayoutListener();
    }

    /**
     * Create a new renderer for the preview on a default Android device
     * @param context context reference
     * @param attrs XML attributes set
     * @param defStyleAttr style attributes
     */
    public WatchFacePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        construct();
        registerGlobalLayoutListener();
    }

    /**
     * Starts the preview once, after the first layout
     */
    private void registerGlobalLayoutListener(){
        //remove the listener right away so it only fires once
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();

        // If the observer is no longer alive, no listener is registered. The client then never
        // connects, and the tick timer never starts.
        if(viewTreeObserver.isAlive()){
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                @Override
                public void onGlobalLayout() {
                    // The observer is fetched again rather than reusing the one captured before
                    // attachment, since that one may no longer be alive once the view is attached.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Connecting the client and starting the tick timer happen here, after the
                    // first layout, not in the constructor.
                    onVisibilityChanged(true);
                }
            });
        }
    }

    /**
     * Construct everything needed
     */
    private void construct(){
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        // The initial configuration is built from an empty map. onDraw paints plain black until
        // the configuration reports itself ready and paints exist.
        mConfiguration = new UserConfiguration(getContext(), mGoogleApiClient, new DataMap());

        mDateOffsetDsp = mConfiguration.getDateOffset();
        mAmPmOffsetDsp = mConfiguration.getAmPmOffset();
        mAlphaDsp = mConfiguration.getAlpha();
        mClockAlphaDsp = mConfiguration.getClockAlpha();
        mShaderColorDsp = mConfiguration.getShaderColor();
        mCircleStrokeWidthDsp = mConfiguration.getCircleStrokeWidth();
        mCircleOffsetDsp = mConfiguration.getCircleNestOffset();

        computeConstants(mCircleOffsetDsp * mDimenFactor);

        Resources resources = getContext().getResources();
        mInteractiveUpdateRateMs = resources.getInteger(R.integer.config_interactive_update_rate_ms);

        mAmbiantClosingAnimDegreesPerUpdate = resources.getInteger(R.integer.config_ambiant_closing_animation_degrees_per_update);
        mAmbiantClosingAnimUpdateDelayMs = resources.getInteger(R.integer.config_ambiant_closing_animation_update_delay_ms);
        mDimenFactor = resources.getInteger(R.integer.watchface_preview_dimen_factor);

        String[] dateFormatsStringArray = resources.getStringArray(R.array.date_format_values_array);
        int dateFormatDefaultValue = resources.getInteger(R.integer.config_default_date_format);

        // The default index read from resources must be inside the format array, or this throws.
        mDateFormatStr = dateFormatsStringArray[dateFormatDefaultValue];

        DateUtils.changeDateFormat(mDateFormatStr);

        createPaintObjects();

        mCalendar = Calendar.getInstance();
        mDate = new Date();

        mBitmapPendingAction = new BitmapPendingAction();

        // The flag makes the first ready frame compute bounds, centre, shaders and ring rects.
        mFirstTimeDrawCalled = true;
    }

    /**
     * Create all the various paints needed
     */
    private void createPaintObjects() {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mConfiguration.getBgColor());

        mTranslucentPaint = new Paint();
        mTranslucentPaint.setColor(Color.TRANSPARENT);

        mClockPaint = PaintUtils.createTextPaint(mConfiguration.getClockColor(),
                mClockAlphaDsp,
                mConfiguration.getTypeface(getContext()),
                mConfiguration.getClockSize() * mDimenFactor);

        mClockPaintBlur = PaintUtils.createTextPaint(mConfiguration.getClockBlurColor(),
                mClockAlphaDsp,
                mConfiguration.getTypeface(getContext()),
                mConfiguration.getClockSize() * mDimenFactor);

        int clockIntensity = getResources().getInteger(R.integer.config_default_clock_blur_intensity) * mDimenFactor;

        mClockPaintBlur.setMaskFilter(new BlurMaskFilter(clockIntensity, BlurMaskFilter.Blur.OUTER));

        mAmPmPaint = PaintUtils.createTextPaint(mConfiguration.getClockColor(),
                mClockAlphaDsp,
                mConfiguration.getTypeface(getContext()),
                mConfiguration.getAmPmSize() * mDimenFactor);

        mAmPmPaintBlur = PaintUtils.createTextPaint(mConfiguration.getClockBlurColor(),
                mClockAlphaDsp,
                mConfiguration.getTypeface(getContext()),
                mConfiguration.getAmPmSize() * mDimenFactor);

        mAmPmPaintBlur.setMaskFilter(new BlurMaskFilter(clockIntensity, BlurMaskFilter.Blur.OUTER));

        mDatePaint = PaintUtils.createTextPaint(mConfiguration.getDateColor(),
                mClockAlphaDsp,
                mConfiguration.getTypeface(getContext()),
                mConfiguration.getDateSize() * mDimenFactor);

        mDatePaintBlur = PaintUtils.createTextPaint(mConfiguration.getClockBlurColor(),
                mClockAlphaDsp,
                mConfiguration.getTypeface(getContext()),
                mConfiguration.getDateSize() * mDimenFactor);

        mDatePaintBlur.setMaskFilter(new BlurMaskFilter(clockIntensity, BlurMaskFilter.Blur.OUTER));

        mClockBackgroundPaint = PaintUtils.createCirclePaint(mConfiguration.getClockBgColor(),
                mAlphaDsp,
                false,
                FORCE_ANTI_ALIAS);

        mSecondsCirclePaint = PaintUtils.createStrokeCirclePaint(mConfiguration.getSecCircleColor(),
                mAlphaDsp,
                mCircleStrokeWidthDsp * mDimenFactor,
                mConfiguration.getCircleStrokeWidthAmbiant() * mDimenFactor,
                false,
                FORCE_ANTI_ALIAS);

        mMinutesCirclePaint = PaintUtils.createStrokeCirclePaint(mConfiguration.getMinCircleColor(),
                mAlphaDsp,
                mCircleStrokeWidthDsp * mDimenFactor,
                mConfiguration.getCircleStrokeWidthAmbiant() * mDimenFactor,
                false,
                FORCE_ANTI_ALIAS);

        mHoursCirclePaint = PaintUtils.createStrokeCirclePaint(mConfiguration.getHouCircleColor(),
                mAlphaDsp,
                mCircleStrokeWidthDsp * mDimenFactor,
                mConfiguration.getCircleStrokeWidthAmbiant() * mDimenFactor,
                false,
                FORCE_ANTI_ALIAS);

        // Paints now exist, so updateUiForKey may touch them. Shaders need the centre and bounds,
        // so the rebuild below only runs once layout is known. Before that, onFirstTimeDrawCalled
        // applies them.
        mReadyToPaint = true;

        //check if we need to recompute paints
        if(mScreenCenterX != 0 && mScreenCenterY != 0 && mBounds != null){
            updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mAlphaDsp);
            updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mAlphaDsp);
            updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mAlphaDsp);
        }
    }

    /**
     * Called when visibility change has been set
     * @param visible the visibility status
     */
    private void onVisibilityChanged(boolean visible) {
        // refresh the time zone (used for the hours circle)

        if (visible) {
            mGoogleApiClient.connect();

            mCalendar.setTimeZone(TimeZone.getDefault());
        } else {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Wearable.DataApi.removeListener(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }
        }

        updateTimer();

        // This runs on every visibility change. Registering this view again just replaces the same
        // listener.
        setOnClickListener(this);
    }

    /**
     * Stops the preview once it has left its window, with its screen: the data listener and the
     * client connection are released, and the redraw timer and animation stop.
     */
    @Override
    protected void onDetachedFromWindow() {
        onVisibilityChanged(false);
        mUpdateTimeHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Always registers this view as its own click listener, whatever listener is given
     * @param listener the click listener
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(this);
    }

    /**
     * Perform the animation
     * @param v current view to be clicked
     */
    @Override
    public void onClick(View v) {
        // A click while the animation runs is ignored. Restarting would reset the counters and
        // post a second animation chain, doubling the speed.
        if(!mAmbiantClosingAnimRunning && mConfiguration.isEnableAnimations()){
            startAnimation();

            invalidate();
        }
    }

    /**
     * Draw a complete frame
     * @param canvas view canvas reference
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are refreshed on every draw until the first ready frame, so createPaintObjects
        // can see them when the configuration arrives.
        if(mFirstTimeDrawCalled){
            mBounds = canvas.getClipBounds();
        }

        if (mConfiguration != null
                && mConfiguration.isConfigurationReady()
                && mReadyToPaint) {

            // The layout pass also runs when all rects are still null. This covers the case where
            // a circle offset change cleared the flag before any layout pass ran.
            if(mFirstTimeDrawCalled
               || (mHouCircleRect == null
               && mMinCircleRect == null
               && mSecCircleRect == null)) {
                onFirstTimeDrawCalled(canvas.getClipBounds());
                mFirstTimeDrawCalled = false;
            }

            long now = System.currentTimeMillis();

            mCalendar.setTimeInMillis(now);
            mDate.setTime(now);

            // The parent must be a LinearLayout, or the cast throws. The flag is cleared after one
            // call, so the parent background is set once per change request instead of on every
            // frame.
            if(mPaintParentBackground && mConfiguration.isPreferBackgroundColor()){
                ((LinearLayout)getParent()).setBackgroundColor(mBackgroundPaint.getColor());
                mPaintParentBackground = false;
            }else if(mPaintParentBackground){
                ((LinearLayout)getParent()).setBackgroundColor(Color.BLACK);
                mPaintParentBackground = false;
            }

            // Both branches draw the same layers. Only the sweep angles differ: live time here,
            // and animated counters during the click animation.
            if (!mAmbiantClosingAnimRunning) {
                if (mBackgroundPicture != null && !mConfiguration.isPreferBackgroundColor()) {
                    canvas.drawBitmap(mBackgroundPicture, 0, 0, null);
                } else {
                    // A fully transparent colour leaves the canvas untouched, so the parent's
                    // background colour shows through.
                    canvas.drawRect(0, 0, mBounds.width(), mBounds.height(), mTranslucentPaint);
                }

                if(mHouCircleRect != null
                   && mMinCircleRect != null
                   && mSecCircleRect != null) {
                    canvas.drawArc(mHouCircleRect, START_ANGLE_DEG, TimeUtils.getHoursSweepAngle(mCalendar), false, mHoursCirclePaint);
                    canvas.drawArc(mMinCircleRect, START_ANGLE_DEG, TimeUtils.getMinutesSweepAngle(mCalendar), false, mMinutesCirclePaint);
                    canvas.drawArc(mSecCircleRect, START_ANGLE_DEG, TimeUtils.getSecondsSweepAngle(mCalendar), false, mSecondsCirclePaint);
                }

                if(mConfiguration.isEnableClockCircle()){
                    canvas.drawCircle(mScreenCenterX, mScreenCenterY, mClockBackgroundRadius, mClockBackgroundPaint);
                }
            } else {
                if (mBackgroundPicture != null && !mConfiguration.isPreferBackgroundColor()) {
                    canvas.drawBitmap(mBackgroundPicture, 0, 0, null);
                } else {
                    canvas.drawRect(0, 0, mBounds.width(), mBounds.height(), mTranslucentPaint);
                }

                if(mHouCircleRect != null
                   && mMinCircleRect != null
                   && mSecCircleRect != null) {
                    canvas.drawArc(mHouCircleRect, START_ANGLE_DEG, mHouDegreesAnimCpt, false, mHoursCirclePaint);
                    canvas.drawArc(mMinCircleRect, START_ANGLE_DEG, mMinDegreesAnimCpt, false, mMinutesCirclePaint);
                    canvas.drawArc(mSecCircleRect, START_ANGLE_DEG, mSecDegreesAnimCpt, false, mSecondsCirclePaint);
                }

                if(mConfiguration.isEnableClockCircle()){
                    canvas.drawCircle(mScreenCenterX, mScreenCenterY, mClockBackgroundRadius, mClockBackgroundPaint);
                }
            }

            String textToDraw;

            if(mConfiguration.isEnableClockFormat24()){
                // Hours and minutes are zero-padded to two digits. Example: 9:05 is drawn as
                // "09:05".
                textToDraw = String.format("%02d:%02d", mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
            }else {
                // Calendar.HOUR runs from 0 to 11; its 0 is drawn as 12, so 12:30 PM is drawn as
                // "12:30".
                textToDraw = String.format("%02d:%02d", mCalendar.get(Calendar.HOUR) == 0 ? 12 : mCalendar.get(Calendar.HOUR), mCalendar.get(Calendar.MINUTE));
            }

            // The clock is centred on the whole bounds, and the AM/PM and date rects are placed
            // relative to this rect.
            RectF dstRect = CanvasUtils.centerTextOnCanvas(mBounds, textToDraw, mClockPaint);

            // The blurred copy is drawn first so the sharp text lies on top of its halo. The
            // ascent is negative, so the baseline sits one ascent below the rect top. Example: top
            // 100, ascent -30 gives a baseline of 130.
            if(mConfiguration.isEnableClockBlur()){
                //Draw the first layer
                canvas.drawText(textToDraw, dstRect.left, dstRect.top - mClockPaint.ascent(), mClockPaintBlur);
            }

            //Draw the second layer
            canvas.drawText(textToDraw, dstRect.left, dstRect.top - mClockPaint.ascent(), mClockPaint);

            if(!mConfiguration.isEnableClockFormat24() && mConfiguration.isEnableDisplayAmPm()){
                // Only shown in 12-hour mode. The markers are fixed English strings.
                String amPmText = mCalendar.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM";

                RectF amPmRect = CanvasUtils.centerTextAbove(dstRect, mAmPmOffsetDsp, mBounds, amPmText, mAmPmPaint);

                // AM/PM is drawn with the rect top as its baseline, unlike the clock and the date.
                if(mConfiguration.isEnableClockBlur()){
                    //Draw the first layer
                    canvas.drawText(amPmText, amPmRect.left, amPmRect.top, mAmPmPaintBlur);
                }
                //Draw the second layer
                canvas.drawText(amPmText, amPmRect.left, amPmRect.top, mAmPmPaint);
            }

            if(mConfiguration.isEnableDate()){
                String dateFormated = DateUtils.formatDate(mDate);

                RectF dateRect = CanvasUtils.centerTextBelow(dstRect, mDateOffsetDsp * mDimenFactor, mBounds, dateFormated, mDatePaint);

                if(mConfiguration.isEnableClockBlur()){
                    //Draw the first layer
                    canvas.drawText(dateFormated, dateRect.left, dateRect.top - mDatePaint.ascent(), mDatePaintBlur);
                }
                //Draw the second layer
                canvas.drawText(dateFormated, dateRect.left, dateRect.top - mDatePaint.ascent(), mDatePaint);
            }
        }else{
            canvas.drawColor(Color.BLACK);
        }
    }

    /**
     * Update seconds circle color and shader
     */
    private void updateSecondsCirclePaint(int color, int alpha){
        int circleColor = PaintUtils.appendAlphaToColor(color, alpha);

        // The shader needs mBounds and the screen centre, which onFirstTimeDrawCalled sets. A
        // configuration that comes before the first frame leaves the flat colour until then.
        if(mConfiguration.isEnableShaders() && mBounds != null){
            // Example gradient radius: width 400, stroke 4, factor 2, offset 0
            // gives 200 - 16 = 184. MIRROR repeats the gradient back and forth beyond that radius.
            RadialGradient radialGradient = new RadialGradient(mScreenCenterX,
                                                               mScreenCenterY,
                                                               (mBounds.width() / 2 - (mCircleStrokeWidthDsp * 2 * mDimenFactor)) + (mCircleOffsetDsp * 2 * mDimenFactor),
                                                               new int[]{mShaderColorDsp, circleColor},
                                                               new float[] { PaintUtils.computeRadialGradientStart(mCircleStrokeWidthDsp * mDimenFactor), 1.0f },
                                                               Shader.TileMode.MIRROR);

            mSecondsCirclePaint.setShader(radialGradient);
        }else{
            mSecondsCirclePaint.setShader(null);
            mSecondsCirclePaint.setColor(circleColor);
        }

    }

    /**
     * Update minutes circle color and shader
     */
    private void updateMinutesCirclePaint(int color, int alpha){
        int circleColor = PaintUtils.appendAlphaToColor(color, alpha);

        if(mConfiguration.isEnableShaders() && mBounds != null){
            // Same shader as the seconds ring with a single stroke removed. Example: 400 px,
            // stroke 4, factor 2, offset 0 gives a radius of 192.
            RadialGradient radialGradient = new RadialGradient(mScreenCenterX,
                                                               mScreenCenterY,
                                                               (mBounds.width() / 2 - (mCircleStrokeWidthDsp * mDimenFactor)) + (mCircleOffsetDsp * mDimenFactor),
                                                               new int[]{mShaderColorDsp, circleColor},
                                                               new float[] { PaintUtils.computeRadialGradientStart(mCircleStrokeWidthDsp * mDimenFactor), 1.0f },
                                                               Shader.TileMode.MIRROR);

            mMinutesCirclePaint.setShader(radialGradient);
        }else{
            mMinutesCirclePaint.setShader(null);
            mMinutesCirclePaint.setColor(circleColor);
        }
    }

    /**
     * Update hours circle color and shader
     */
    private void updateHoursCirclePaint(int color, int alpha){
        int circleColor = PaintUtils.appendAlphaToColor(color, alpha);

        if(mConfiguration.isEnableShaders() && mBounds != null){
            // The hours gradient always spans half the width, independent of stroke and offset.
            // Example: 400 px gives 200.
            RadialGradient radialGradient = new RadialGradient(mScreenCenterX,
                                                               mScreenCenterY,
                                                               mBounds.width() / 2,
                                                               new int[]{mShaderColorDsp, circleColor},
                                                               new float[] { PaintUtils.computeRadialGradientStart(mCircleStrokeWidthDsp * mDimenFactor), 1.0f },
                                                               Shader.TileMode.MIRROR);

            mHoursCirclePaint.setShader(radialGradient);
        }else{
            mHoursCirclePaint.setShader(null);
            mHoursCirclePaint.setColor(circleColor);
        }

    }

    /**
     * Compute offsets and positions for hours, minutes and seconds circles
     * @param screenMinDimen current screen minimal dimension
     */
    private void updateCirclesPositions(int screenMinDimen){
        mSecCircleRect = new RectF(mSecCircleOffset, mSecCircleOffset, screenMinDimen - mSecCircleOffset, screenMinDimen - mSecCircleOffset);
        mMinCircleRect = new RectF(mMinCircleOffset, mMinCircleOffset, screenMinDimen - mMinCircleOffset, screenMinDimen - mMinCircleOffset);
        mHouCircleRect = new RectF(mHouCircleOffset, mHouCircleOffset, screenMinDimen - mHouCircleOffset, screenMinDimen - mHouCircleOffset);

        updateClockBackgroundPosition(screenMinDimen);
    }

    /**
     * Compute the radius of the center clock background
     * @param screenMinDimen current screen minimal dimension
     */
    private void updateClockBackgroundPosition(int screenMinDimen){
        // The radius is half the square minus three strokes, plus three nest offsets. Example: 400
        // px, stroke 4, factor 2, offset 0 gives 200 - 24 = 176, which is exactly the inner edge
        // of the seconds ring from the example in computeConstants.
        mClockBackgroundRadius = screenMinDimen / 2
                               - (mCircleStrokeWidthDsp * 3 * mDimenFactor)
                               + (mCircleOffsetDsp * 3 * mDimenFactor);
    }

    /**
     * Keep mirrored in this class variable that indicates if the Ambiant closing animation is
     * currently playing
     */
    private boolean mAmbiantClosingAnimRunning = false;

    /**
     * Start the circles animation from zero up to the current time
     */
    private void startAnimation(){
        mAmbiantClosingAnimRunning = true;

        // The calendar is set to now so the goals match the time shown when the animation ends.
        mCalendar.setTimeInMillis(System.currentTimeMillis());

        mSecDegreesAnimGoal = TimeUtils.getSecondsSweepAngle(mCalendar);
        mMinDegreesAnimGoal = TimeUtils.getMinutesSweepAngle(mCalendar);
        mHouDegreesAnimGoal = TimeUtils.getHoursSweepAngle(mCalendar);

        // Counters restart from 0, so every arc grows from empty up to its goal.
        mSecDegreesAnimCpt = 0;
        mMinDegreesAnimCpt = 0;
        mHouDegreesAnimCpt = 0;

        // The first step runs on the next loop pass with no delay. Later steps use the configured
        // delay.
        mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_AMBIANT_CLOSING_ANIMATION);

        // Text colours go back to the configured colours, replacing any colour set through the
        // clock colour key.
        mClockPaint.setColor(mConfiguration.getClockColor());
        mAmPmPaint.setColor(mConfiguration.getClockColor());
        mDatePaint.setColor(mConfiguration.getDateColor());
    }

    /**
     * Compute offsets depending on circle width, in order to have the same gap between all circles.
     */
    private void computeConstants(int offsetToUse) {
        // The offsets are insets from the square edge to the ring's centre line. Example: stroke
        // 4, factor 2 (8 px rings), offsetToUse 0 gives 4, 12 and 20. The hours ring then spans
        // 0..8 px from the edge, minutes 8..16 and seconds 16..24, so the rings touch edge to
        // edge. offsetToUse pulls the minutes ring outward once and the seconds ring twice, making
        // them overlap.
        mHouCircleOffset = (mCircleStrokeWidthDsp * mDimenFactor) / 2;
        mMinCircleOffset = ((mCircleStrokeWidthDsp * 3) * mDimenFactor) / 2 - offsetToUse;
        mSecCircleOffset = ((mCircleStrokeWidthDsp * 5) * mDimenFactor) / 2 - (offsetToUse * 2);
    }

    /**
     * Perform changes required when view layout has changed and display has been computed
     * @param bounds screen bounds
     */
    private void onFirstTimeDrawCalled(Rect bounds) {
        Logger.v(TAG, "onFirstTimeDrawCalled");

        // Bounds, minimum dimension and centre must be set before the paint and position updates
        // below, which read them.
        mBounds = bounds;

        mScreenMinDimen = Math.min(bounds.width(), bounds.height());

        mScreenCenterX = bounds.width() / 2;
        mScreenCenterY = bounds.height() / 2;

        updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mAlphaDsp);
        updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mAlphaDsp);
        updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mAlphaDsp);
        updateCirclesPositions(mScreenMinDimen);

        // Replays a bitmap that arrived before layout, now that mScreenMinDimen is known.
        if(mBitmapPendingAction.hasPendingAction()){
            mBitmapPendingAction.performAction(this);
        }
    }

    /**
     * Default Google API connect behavior
     * @param bundle fetched data
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.d(TAG, "onConnected.bundle = " + bundle);

        // The listener is added before the fetch, so a change pushed while the fetch runs still
        // reaches onDataChanged.
        Wearable.DataApi.addListener(mGoogleApiClient, this);

        updateConfigDataItemAndUiOnStartup();
    }

    /**
     * Default Google API onConnectionSuspended behavior
     * @param cause cause of disconnection
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Logger.d(TAG, "onConnectionSuspended = " + cause);
    }

    /**
     * Default Google API onConnectionFailed behavior
     * @param connectionResult result code
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.d(TAG, "onConnectionFailed = " + connectionResult);
    }

    /**
     * Fetch the watch face configuration, then rebuild the paints and update the display
     */
    private void updateConfigDataItemAndUiOnStartup() {
        WatchFaceUtils.fetchConfigDataMap(mGoogleApiClient,
                new WatchFaceUtils.FetchConfigDataMapCallback() {
                    @Override
                    public void onConfigDataMapFetched(DataMap startupConfig) {
                        // Defaults must be filled in before the configuration is built, so every
                        // getter below finds its key.
                        setDefaultValuesForMissingConfigKeys(startupConfig);
                        mConfiguration = new UserConfiguration(getContext(),
                                                               mGoogleApiClient,
                                                               startupConfig);

                        mDateOffsetDsp = mConfiguration.getDateOffset();
                        mAmPmOffsetDsp = mConfiguration.getAmPmOffset();
                        mAlphaDsp = mConfiguration.getAlpha();
                        mClockAlphaDsp = mConfiguration.getClockAlpha();
                        mShaderColorDsp = mConfiguration.getShaderColor();
                        mCircleStrokeWidthDsp = mConfiguration.getCircleStrokeWidth();
                        mCircleOffsetDsp = mConfiguration.getCircleNestOffset();

                        // The cached values are copied before createPaintObjects, because the
                        // paints are built from them.
                        mConfiguration.submitSettings();

                        createPaintObjects();

                        // Replays every int key through updateUiForKey so that per-key adjustments
                        // are applied on top of the freshly built paints.
                        updateUiForConfigDataMap(mConfiguration.getDataMap());
                    }
                }
        );
    }

    /**
     * Takes care of updating default values for settings
     * @param config config received
     */
    private void setDefaultValuesForMissingConfigKeys(DataMap config) {

        for (MainSettingsEnum setting : MainSettingsEnum.values()) {
            // Only absent keys are filled, so received values are never overwritten.
            if (!config.containsKey(setting.getDataKey())) {

                Logger.d(TAG, "setDefaultValuesForMissingConfigKeys.key=" + setting.getDataKey());

                // Colour defaults are stored as resolved colours, not resource ids. APPLICATIONS
                // gets an empty array, and APPLICATION gets the default app name string.
                if(setting.getType() == ConfigurationKeys.SettingType.COLOR){
                    config.putInt(setting.getDataKey(),getResources().getColor(setting.getDefaultValue()));
                }else if(setting.getType() == ConfigurationKeys.SettingType.APPLICATIONS){
                    config.putStringArray(setting.getDataKey(), new String[0]);
                }else if(setting.getType() == ConfigurationKeys.SettingType.APPLICATION){
                    config.putString(setting.getDataKey(),getContext().getString(R.string.config_default_tapsforapp_app_name));
                }else if(setting.getDefaultValue() > 0) {
                    // Integer settings are filled only when their default resource id is positive.
                    // Settings with no such id stay absent.
                    config.putInt(setting.getDataKey(), getResources().getInteger(setting.getDefaultValue()));
                }
            }
        }
    }

    /**
     * Accessor method used to update one of the component whose name is configKey with the new given value
     * @param configKey name of the component
     * @param value value to set to the component
     */
    public void updateUiComponent(String configKey, int value){
        updateUiForKey(configKey, value);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.vvv(TAG, "onDataChanged.dataEvents = " + dataEvents);

        for (DataEvent dataEvent : dataEvents) {
            // Deletions and other non-change events are skipped.
            if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                continue;
            }

            DataItem dataItem = dataEvent.getDataItem();

            // Only this exact path is treated as configuration. Every other data item is ignored.
            if (!dataItem.getUri().getPath().equals(ConfigurationKeys.PATH_WITH_FEATURE)) {
                continue;
            }

            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
            DataMap config = dataMapItem.getDataMap();

            // The stored map is updated first, so the getters used inside updateUiForKey read the
            // new values.
            mConfiguration.updateDataMap(config);

            updateUiForConfigDataMap(config);
        }
    }

    /**
     * Updates all component with new values coming from configuration
     * @param config new config updated
     */
    private void updateUiForConfigDataMap(DataMap config) {
        boolean uiUpdated = false;

        Logger.vvv(TAG, "updateUiForConfigDataMap.config=" + config);

        for (String configKey : config.keySet()) {
            if(!config.containsKey(configKey)){
                continue;
            }

            Object object = config.get(configKey);

            // Only Integer and Asset values are dispatched. Other value types are skipped, and
            // Assets never report an update.
            if(object instanceof Integer){
                int value = (Integer) object;

                if(updateUiForKey(configKey, value)) {
                    uiUpdated = true;
                }
            }

            if(object instanceof Asset){
                Asset asset = (Asset) object;

                if(updateUiForKey(configKey, asset)){
                    uiUpdated = true;
                }
            }
        }

        // The view is invalidated once per map, not once per key.
        if(uiUpdated){
            invalidate();
        }
    }

    /**
     * Takes care of updating given view component with given value
     * @param configKey the component id
     * @param value the new value to set
     * @return true if view has been updated, false otherwise
     */
    private boolean updateUiForKey(String configKey, int value) {
        Logger.vvv(TAG, "updateUiForKey.configKey=" + configKey + ", value=" + value);

        if (configKey.equals(MainSettingsEnum.PREFER_BACKGROUND_COLOR.getDataKey())) {
            // A value of 1 drops the picture so the colour is used. Any other value changes
            // nothing here.
            if(mReadyToPaint && value == 1){
                mBackgroundPicture = null;
                mBackgroundPaint.setColor(mConfiguration.getBgColor());
                mPaintParentBackground = true;
            }else if(value == 1){
                // Before the paints exist, the parent is coloured directly, since onDraw cannot do
                // it yet.
                mBackgroundPicture = null;
                ((LinearLayout)getParent()).setBackgroundColor(mConfiguration.getBgColor());
            }
        }else if (configKey.equals(MainSettingsEnum.BACKGROUND_SETTING.getDataKey())) {
            // The background is forced fully opaque (alpha 255), whatever alpha the value carries.
            int bgColor = PaintUtils.appendAlphaToColor(value, 255);

            if(mReadyToPaint){
                mBackgroundPaint.setColor(bgColor);
                mPaintParentBackground = true;
            }else{
                ((LinearLayout)getParent()).setBackgroundColor(bgColor);
            }
        } else if (configKey.equals(MainSettingsEnum.CLOCK_BACKGROUND_COLOR_SETTING.getDataKey())) {
            int clockBgColor = PaintUtils.appendAlphaToColor(value, mAlphaDsp);

            if(mReadyToPaint){
                mClockBackgroundPaint.setColor(clockBgColor);
            }
        } else if (configKey.equals(MainSettingsEnum.CLOCK_COLOR_SETTING.getDataKey())) {
            int clockColor = PaintUtils.appendAlphaToColor(value, mClockAlphaDsp);

            if(mReadyToPaint){
                mClockPaint.setColor(clockColor);
                mDatePaint.setColor(clockColor);
                mAmPmPaint.setColor(clockColor);
            }
        } else if (configKey.equals(MainSettingsEnum.SECONDS_COLOR_SETTING.getDataKey())) {
            int secondsCircleColor = PaintUtils.appendAlphaToColor(value, mAlphaDsp);

            if(mReadyToPaint){
                updateSecondsCirclePaint(secondsCircleColor, mAlphaDsp);
            }
        } else if (configKey.equals(MainSettingsEnum.MINUTES_COLOR_SETTING.getDataKey())) {
            int minuteCircleColor = PaintUtils.appendAlphaToColor(value, mAlphaDsp);

            if(mReadyToPaint){
                updateMinutesCirclePaint(minuteCircleColor, mAlphaDsp);
            }
        } else if (configKey.equals(MainSettingsEnum.HOURS_COLOR_SETTING.getDataKey())) {
            int hourCircleColor = PaintUtils.appendAlphaToColor(value, mAlphaDsp);

            if(mReadyToPaint){
                updateHoursCirclePaint(hourCircleColor, mAlphaDsp);
            }
        } else if (configKey.equals(MainSettingsEnum.SHADER_COLOR_SETTING.getDataKey())) {
            int shaderColor = value;

            // Stored even before the paints exist, so the next shader build uses it.
            mShaderColorDsp = PaintUtils.appendAlphaToColor(shaderColor, mAlphaDsp);

            if(mReadyToPaint){
                updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mAlphaDsp);
                updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mAlphaDsp);
                updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mAlphaDsp);
            }

        } else if (configKey.equals(MainSettingsEnum.CLOCK_BLUR_COLOR_SETTING.getDataKey())) {
            int blurColor = PaintUtils.appendAlphaToColor(value, mConfiguration.getClockAlpha());

            if(mReadyToPaint){
                mClockPaintBlur.setColor( blurColor );
                mDatePaintBlur.setColor( blurColor );
                mAmPmPaintBlur.setColor( blurColor );
            }
        }  else if (configKey.equals(MainSettingsEnum.CLOCK_BLUR_INTENSITY_SETTING.getDataKey())) {
            int blurIntensity = value;

            // Ignored while clock blur is disabled. The radius is scaled by mDimenFactor like the
            // other sizes.
            if(mReadyToPaint && mConfiguration.isEnableClockBlur()) {
                BlurMaskFilter newFilter = new BlurMaskFilter(blurIntensity * mDimenFactor, BlurMaskFilter.Blur.OUTER);

                mClockPaintBlur.setMaskFilter( newFilter );
                mDatePaintBlur.setMaskFilter( newFilter );
                mAmPmPaintBlur.setMaskFilter( newFilter );
            }

        }  else if (configKey.equals(MainSettingsEnum.CIRCLES_BLUR_INTENSITY_SETTING.getDataKey())) {
            int blurIntensity = value;

            // Ignored while circle blur is disabled. SOLID keeps the ring opaque and adds a halo
            // outside it.
            if(mReadyToPaint && mConfiguration.isEnableCirclesBlur()) {
                BlurMaskFilter newFilter = new BlurMaskFilter(blurIntensity * mDimenFactor,BlurMaskFilter.Blur.SOLID);

                mSecondsCirclePaint.setMaskFilter( newFilter );
                mMinutesCirclePaint.setMaskFilter(newFilter);
                mHoursCirclePaint.setMaskFilter(newFilter);
            }
        } else if (configKey.equals(MainSettingsEnum.TYPEFACE_SETTING.getDataKey())) {
            int typefaceId = value;

            if(mReadyToPaint) {
                Typeface tf = TypeFacesLoader.getTypeface(getContext(), typefaceId);

                mClockPaint.setTypeface(tf);
                mClockPaintBlur.setTypeface(tf);
                mAmPmPaint.setTypeface(tf);
                mAmPmPaintBlur.setTypeface(tf);
                mDatePaint.setTypeface(tf);
                mDatePaintBlur.setTypeface(tf);
            }
        } else if (configKey.equals(MainSettingsEnum.ALPHA_SETTING.getDataKey())) {
            int alpha = value;

            // Stored even before the paints exist, so later colour and shader updates use this
            // alpha.
            mAlphaDsp = alpha;

            int clockBgColor = PaintUtils.appendAlphaToColor(mConfiguration.getClockBgColor(), alpha);
            int secCircleColor = PaintUtils.appendAlphaToColor(mConfiguration.getSecCircleColor(), alpha);
            int minCircleColor = PaintUtils.appendAlphaToColor(mConfiguration.getMinCircleColor(), alpha);
            int houCircleColor = PaintUtils.appendAlphaToColor(mConfiguration.getHouCircleColor(), alpha);

            if(mReadyToPaint){
                mClockBackgroundPaint.setColor(clockBgColor);
                updateSecondsCirclePaint(secCircleColor, alpha);
                updateMinutesCirclePaint(minCircleColor, alpha);
                updateHoursCirclePaint(houCircleColor, alpha);
            }
        } else if (configKey.equals(MainSettingsEnum.CLOCK_SIZE_SETTING.getDataKey())) {
            int clockTextSize = value;

            if(mReadyToPaint){
                mClockPaint.setTextSize(clockTextSize * mDimenFactor);
                mClockPaintBlur.setTextSize(clockTextSize * mDimenFactor);
            }
        }  else if (configKey.equals(MainSettingsEnum.DATE_SIZE_SETTING.getDataKey())) {
            int dateTextSize = value;

            if(mReadyToPaint){
                mDatePaint.setTextSize(dateTextSize * mDimenFactor);
                mDatePaintBlur.setTextSize(dateTextSize * mDimenFactor);
            }
        }  else if (configKey.equals(MainSettingsEnum.DATE_OFFSET_SETTING.getDataKey())) {
            mDateOffsetDsp = value;

            invalidate();
        }  else if (configKey.equals(MainSettingsEnum.AM_PM_SIZE_SETTING.getDataKey())) {
            int amPmTextSize = value;

            if(mReadyToPaint){
                mAmPmPaint.setTextSize(amPmTextSize * mDimenFactor);
                mAmPmPaintBlur.setTextSize(amPmTextSize * mDimenFactor);
            }
        }  else if (configKey.equals(MainSettingsEnum.AM_PM_OFFSET_SETTING.getDataKey())) {
            mAmPmOffsetDsp = value;

            invalidate();
        } else if (configKey.equals(MainSettingsEnum.CIRCLES_SIZE_SETTING.getDataKey())) {
            int circleSize = value;

            mCircleStrokeWidthDsp = circleSize;

            if(mReadyToPaint){

                // Offsets must be recomputed before the rects, since updateCirclesPositions reads
                // them.
                computeConstants(mCircleOffsetDsp * mDimenFactor);

                mSecondsCirclePaint.setStrokeWidth(circleSize * mDimenFactor);
                mMinutesCirclePaint.setStrokeWidth(circleSize * mDimenFactor);
                mHoursCirclePaint.setStrokeWidth(circleSize * mDimenFactor);

                updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mAlphaDsp);
                updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mAlphaDsp);
                updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mAlphaDsp);

                // Rects are only rebuilt after layout has given a screen size. Until then, the
                // first layout pass builds them.
                if(mScreenMinDimen > 0){
                    updateCirclesPositions(mScreenMinDimen);
                }
            }
        }  else if (configKey.equals(MainSettingsEnum.CIRCLES_OFFSET_SETTING.getDataKey())) {
            int circleOffset = value;

            mCircleOffsetDsp = circleOffset;

            // Recomputed even before layout, so the first layout pass uses the new offsets.
            computeConstants(circleOffset * mDimenFactor);

            if(mScreenMinDimen > 0) {
                if(mReadyToPaint){
                    updateCirclesPositions(mScreenMinDimen);
                    updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mAlphaDsp);
                    updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mAlphaDsp);
                    updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mAlphaDsp);
                }
            }else{
                // The rects are still null here, so onDraw still runs the first-layout pass
                // through its null-rect check.
                mFirstTimeDrawCalled = false;
                invalidate();
            }
        }  else if (configKey.equals(MainSettingsEnum.DATE_FORMAT_SETTING.getDataKey())) {
            // The value indexes the format array. A value outside the array throws.
            mDateFormatStr = getResources().getStringArray(R.array.date_format_values_array)[value];
            DateUtils.changeDateFormat( mDateFormatStr );
        }  else if (configKey.equals(MainSettingsEnum.ENABLE_SHADERS_SETTING.getDataKey())) {
            updateSecondsCirclePaint(mConfiguration.getSecCircleColor(), mAlphaDsp);
            updateMinutesCirclePaint(mConfiguration.getMinCircleColor(), mAlphaDsp);
            updateHoursCirclePaint(mConfiguration.getHouCircleColor(), mAlphaDsp);
        } else if(configKey.equals(MainSettingsEnum.ENABLE_CIRCLES_BLUR_SETTING.getDataKey())){
            BlurMaskFilter filter = null;

            // Only 1 enables the blur. Any other value passes null, which removes the filter.
            if(value == 1){
                filter = new BlurMaskFilter(mConfiguration.getCirclesBlurIntensity() * mDimenFactor, BlurMaskFilter.Blur.SOLID);
            }

            if(mReadyToPaint){
                mSecondsCirclePaint.setMaskFilter(filter);
                mMinutesCirclePaint.setMaskFilter(filter);
                mHoursCirclePaint.setMaskFilter(filter);
            }

        }else if(configKey.equals(MainSettingsEnum.ENABLE_ROUND_CAP_SETTING.getDataKey())){
            if(mReadyToPaint){
                Paint.Cap cap;

                // Only 1 gives round caps. Any other value gives square caps.
                if(value == 1){
                    cap = Paint.Cap.ROUND;
                }else{
                    cap = Paint.Cap.SQUARE;
                }

                mSecondsCirclePaint.setStrokeCap(cap);
                mMinutesCirclePaint.setStrokeCap(cap);
                mHoursCirclePaint.setStrokeCap(cap);
            }
        }else{
            // Unknown keys report no change, so they never trigger a redraw by themselves.
            return false;
        }

        // True means the key was recognised, even when paints were not ready and nothing was
        // applied.
        return true;
    }

    /**
     * Assets are not handled by the preview
     * @param configKey the component id
     * @param asset the asset received
     * @return always false
     */
    private boolean updateUiForKey(String configKey, @NonNull Asset asset) {
        Logger.vvv(TAG, "updateUiForKey.configKey=" + configKey + ", value=" + asset);

        return false;
    }

    /**
     * Not used
     * @param length length of the bitmap received
     */
    @Override
    public void onBitmapLengthReady(int length) {
    }

    /**
     * Not used
     * @param percent percentage of download
     */
    @Override
    public void onBitmapIncoming(int percent) {
    }

    /**
     * Not used
     * @param channel channel used for image retrieve
     * @param bitmapIndex index of the bitmap sent
     */
    @Override
    public void onBitmapChannelOpened(Channel channel, int bitmapIndex) {
    }

    /**
     * Callback called when the bitmap has been downloaded
     * @param bitmap bitmap fetched
     */
    @Override
    public void onBitmapReady(final Bitmap bitmap) {
        // The bitmap is scaled to the screen's smaller side, which is only known after layout. A
        // bitmap that arrives earlier is kept in the pending action and replayed by
        // onFirstTimeDrawCalled.
        if(bitmap != null && mScreenMinDimen > 0) {
            AsyncTaskExecutor.executeConcurrently(new AsyncTask<Bitmap, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Bitmap... params) {
                    // Resizing runs off the main thread. Only the resized copy is ever assigned.
                    return WearBitmapUtils.resizeBitmap(params[0],
                                                        mScreenMinDimen,
                                                        Bitmap.CompressFormat.PNG,
                                                        100);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);

                    // onPostExecute runs on the main thread, the same thread as onDraw, so the
                    // picture swaps between frames.
                    mBackgroundPicture = bitmap;

                    invalidate();
                }
            }, bitmap);
        }else if(bitmap != null){
            mBitmapPendingAction.stampBitmap(bitmap);
        }else{
            Logger.w(TAG, "onBitmapReady.bitmap received is null");
        }
    }

    /**
     * Not used
     * @param cacheFlag cache flag used to indicate a specific behavior for a specific bitmap (such as background, or 9patch)
     * @param bitmapIndex index of the bitmap in cache
     */
    @Override
    public void onBitmapSavedInCache(WearBitmapUtils.CacheFlag cacheFlag, int bitmapIndex) {

    }

    /**
     * Not used
     * @param bitmap bitmap fetched
     * @param cacheFlag cache flag used to indicate a specific behavior for a specific bitmap (such as background, or 9patch)
     * @param bitmapIndex index of the bitmap in cache
     */
    @Override
    public void onCachedBitmapReady(Bitmap bitmap, WearBitmapUtils.CacheFlag cacheFlag, int bitmapIndex) {

    }

    /**
     * Restarts the display timer, depending on the update rate from the integers.xml configuration.
     */
    private void updateTimer() {
        // Any pending tick is dropped before a new one is posted. Without this, each visibility
        // change would start another tick chain, and the view would redraw several times per
        // period.
        mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
        mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
    }

    /**
     * Take care of updating canvas component at a given rate.
     */
    private void handleUpdateTimeMessage() {
        invalidate();

        long timeMs = System.currentTimeMillis();
        // Aligns the next tick to a multiple of the update rate rather than adding a fixed delay,
        // so ticks do not drift. Example: with a rate of 1000 ms and the clock at ...12 250 ms,
        // the delay is 1000 - 250 = 750, and the next tick lands on ...13 000. The result is
        // always between 1 and the rate, never 0. A rate of 0 would throw on the modulo.
        long delayMs = mInteractiveUpdateRateMs
                - (timeMs % mInteractiveUpdateRateMs);

        mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
    }

    /**
     * Test if the Ambiant closing mode has finished animation yet
     * @return true is the animation is playing, false otherwise
     */
    private boolean shouldAnimationBeRunning(){
        // The animation continues while at least one arc is still below its goal. If every goal is
        // 0, the first step clamps all counters to 0 and the animation ends after a single frame.
        return mAmbiantClosingAnimRunning
               && (mSecDegreesAnimCpt < mSecDegreesAnimGoal
               || mMinDegreesAnimCpt < mMinDegreesAnimGoal
               || mHouDegreesAnimCpt < mHouDegreesAnimGoal);
    }

    /**
     * Animate the Ambiant closing mode for clock
     */
    private void handleUpdateAmbiantClosingAnimationMessage() {
        // Every arc grows by the same number of degrees per step, so arcs with smaller goals
        // finish first while the others keep growing.
        mSecDegreesAnimCpt += mAmbiantClosingAnimDegreesPerUpdate;
        mMinDegreesAnimCpt += mAmbiantClosingAnimDegreesPerUpdate;
        mHouDegreesAnimCpt += mAmbiantClosingAnimDegreesPerUpdate;

        // Clamping keeps each arc from passing its goal. Example: with a step of 10 and a goal of
        // 95, the counter goes 90 -> 100 and is cut back to 95, then stays there on later steps.
        mSecDegreesAnimCpt = Math.min(mSecDegreesAnimCpt, mSecDegreesAnimGoal);
        mMinDegreesAnimCpt = Math.min(mMinDegreesAnimCpt, mMinDegreesAnimGoal);
        mHouDegreesAnimCpt = Math.min(mHouDegreesAnimCpt, mHouDegreesAnimGoal);

        invalidate();

        // Each step posts only the next step, so exactly one animation message chain exists at a
        // time.
        if (shouldAnimationBeRunning()) {
            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_AMBIANT_CLOSING_ANIMATION, mAmbiantClosingAnimUpdateDelayMs);
        } else {
            // This is the only place the running flag is cleared. Until then, clicks are ignored
            // and onDraw keeps using the animated counters.
            mAmbiantClosingAnimRunning = false;
        }
    }

    /**
     * static Handler used in order not to leak Preview object
     */
    private static class EngineHandler extends Handler {
        /**
         * A weak reference lets the view be collected while messages are queued. Once it is gone,
         * messages are dropped and no new ones are posted, so both loops end.
         */
        private final WeakReference<WatchFacePreview> mWeakReference;

        public EngineHandler(WatchFacePreview reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            WatchFacePreview preview = mWeakReference.get();
            // Unknown message ids are ignored.
            if (preview != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        preview.handleUpdateTimeMessage();
                        break;
                    case MSG_UPDATE_AMBIANT_CLOSING_ANIMATION:
                        preview.handleUpdateAmbiantClosingAnimationMessage();
                        break;
                }
            }
        }
    }
}
