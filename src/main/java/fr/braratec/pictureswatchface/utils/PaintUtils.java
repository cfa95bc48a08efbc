package fr.braratec.pictureswatchface.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Paint utilities
 */
public class PaintUtils {

    /**
     * Create Paint with font
     * @param textColor font color
     * @param alpha alpha to be applied
     * @param typeFace font type
     * @param textSize font size
     * @return swatch paint stuff
     */
    public static Paint createTextPaint(int textColor, int alpha, Typeface typeFace, int textSize) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        // Must follow setColor, because setColor also sets alpha from the color's own alpha
        // channel and would undo this.
        paint.setAlpha(alpha);
        paint.setTypeface(typeFace);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        // The CanvasUtils helpers compute a left edge, which assumes LEFT alignment.
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    /**
     * Create fill Paint for a circle
     * @param circleColor circle color
     * @param alpha alpha to be applied
     * @param ambiantMode true = ambiant mode
     * @param antiAliasAlwaysOn anti-aliase
     * @return swatch paint stuff
     */
    public static Paint createCirclePaint(int circleColor, int alpha, boolean ambiantMode, boolean antiAliasAlwaysOn) {
        Paint paint = new Paint();
        paint.setColor(circleColor);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.FILL);
        // In ambient mode anti-aliasing is dropped unless antiAliasAlwaysOn forces it.
        paint.setAntiAlias(!ambiantMode || antiAliasAlwaysOn);
        return paint;
    }

    /**
     * Create stroke Paint for a circle
     * @param circleColor circle color
     * @param alpha unused
     * @param stroke stroke size
     * @param strokeAmbiant stroke size in ambiant mode
     * @param ambiantMode true = ambiant mode
     * @param antiAliasAlwaysOn anti-aliase
     * @return stroke swatch paint stuff
     */
    public static Paint createStrokeCirclePaint(int circleColor, int alpha, int stroke, int strokeAmbiant, boolean ambiantMode, boolean antiAliasAlwaysOn) {
        // Opacity comes only from circleColor's own alpha channel.
        Paint paint = new Paint();
        paint.setColor(circleColor);
        paint.setStrokeWidth(ambiantMode ? strokeAmbiant : stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(!ambiantMode || antiAliasAlwaysOn);
        // SQUARE caps extend each stroke end by half the stroke width.
        paint.setStrokeCap(Paint.Cap.SQUARE);
        return paint;
    }

    /**
     * Create bitmap paint
     * @param  antiAliasAlwaysOn anti-aliase
     * @return background paint stuff
     */
    public static Paint createBitmapPaint(boolean antiAliasAlwaysOn) {
        Paint paint = new Paint();
        paint.setAntiAlias(antiAliasAlwaysOn);
        // Filtering and dithering smooth bitmaps drawn at a scaled size.
        paint.setFilterBitmap(true);
        paint.setDither(true);
        return paint;
    }

    /**
     * Apply alpha to a color
     *
     * @param rgb   color base to be applied
     * @param alpha alpha to be applied [0;255]
     * @return color with alpha
     */
    public static int appendAlphaToColor(int rgb, int alpha) {
        // Any alpha already present in rgb is discarded. Only its red, green and blue are kept.
        return Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    /**
     * Compute the offset for a radial gradient
     * @param stroke size of stroke
     * @return last value to be set to a gradient
     */
    public static float computeRadialGradientStart(int stroke) {
        // Linear in stroke: 0 gives 1.0312582, 10 gives 0.9325827, and the result falls below 1.0
        // from about stroke 3.17.
        return -0.00986755f * stroke + 1.0312582f;
    }
}
