package fr.braratec.pictureswatchface.utils;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class CanvasUtils {

    /**
     * A utility method to center the bounds vertically and horizontally.
     *
     * @param canvasBounds    marker bounds relative to the center of the screen
     * @param text            text to compute position with
     * @param textPaint       text font
     * @return bounds centered and ready to use for canvas drawing
     */
    public static RectF centerTextOnCanvas(Rect canvasBounds, String text,
                                           Paint textPaint) {

        // right and bottom are overwritten with the text width and height. The returned rect
        // therefore holds a position in left/top and sizes in right/bottom, not edges. Example: a
        // canvas 0..400 wide with text 100 wide gives left 150 and right 100.
        RectF clockBounds = new RectF(canvasBounds);
        clockBounds.right = (int) textPaint.measureText(text, 0, text.length());
        // The cast covers only descent(). Ascent is negative, so the difference is the line
        // height: descent 8.4 and ascent -30 give 8 + 30 = 38.
        clockBounds.bottom = (int) textPaint.descent() - textPaint.ascent();

        clockBounds.left += (canvasBounds.width() - clockBounds.right) / 2.0f;
        // Example: canvas height 400 and text height 38 move top down by 181.
        clockBounds.top += (canvasBounds.height() - clockBounds.bottom) / 2.0f;
        return clockBounds;
    }

    /**
     * A utility method to center the bounds below the clock.
     *
     * @param clockBounds    clock bounds
     * @param offset         offset in pixels
     * @param canvasBounds    marker bounds relative to the center of the screen
     * @param text            text to compute position with
     * @param textPaint       text font
     * @return bounds centered and ready to use for canvas drawing
     */
    public static RectF centerTextBelow(RectF clockBounds, int offset, Rect canvasBounds, String text,
                                        Paint textPaint) {
        RectF dateBounds = new RectF(canvasBounds);
        dateBounds.right = (int) textPaint.measureText(text, 0, text.length());
        dateBounds.bottom = (int) textPaint.descent() - textPaint.ascent();

        // The cast truncates the horizontal shift to whole pixels, unlike centerTextOnCanvas.
        dateBounds.left += (int) (canvasBounds.width() - dateBounds.right) / 2.0f;
        // clockBounds.bottom holds the clock text height from centerTextOnCanvas, so (H + height)
        // / 2 is the clock's lower edge. Example: H 400 and height 38 give 219 + offset.
        dateBounds.top += (canvasBounds.height() + clockBounds.bottom) / 2.0f + offset;
        return dateBounds;
    }

    /**
     * A utility method to center the bounds above the clock.
     *
     * @param clockBounds    clock bounds
     * @param offset         offset in pixels
     * @param canvasBounds    marker bounds relative to the center of the screen
     * @param text            text to compute position with
     * @param textPaint       text font
     * @return bounds centered and ready to use for canvas drawing
     */
    public static RectF centerTextAbove(RectF clockBounds, int offset, Rect canvasBounds, String text,
                                        Paint textPaint) {
        RectF dateBounds = new RectF(canvasBounds);
        dateBounds.right = (int) textPaint.measureText(text, 0, text.length());
        dateBounds.bottom = (int) textPaint.descent() - textPaint.ascent();

        dateBounds.left += (int) (canvasBounds.width() - dateBounds.right) / 2.0f;
        // Top lands offset pixels above the clock's top edge, which is (H - clockHeight) / 2.
        dateBounds.top += (canvasBounds.height() - clockBounds.bottom) / 2.0f - offset;
        return dateBounds;
    }
}
