// Stand-in for SimpleCropView's CropImageView (not served here): an ImageView holding the picked
// picture, whose crop is the centred square of the image, with the pixels outside the inscribed
// circle made transparent in CIRCLE mode.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws no crop frame and takes no touch input here, unlike the real view, where the user drags
 * and resizes the frame that sets the crop.
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        RATIO_1_1,
        CIRCLE
    }

    private Bitmap mBitmap;
    private CropMode mCropMode = CropMode.RATIO_1_1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    public Bitmap getCroppedBitmap() {
        if (mBitmap == null) {
            return null;
        }
        int size = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        int left = (mBitmap.getWidth() - size) / 2;
        int top = (mBitmap.getHeight() - size) / 2;
        Bitmap square = Bitmap.createBitmap(mBitmap, left, top, size, size);
        if (mCropMode != CropMode.CIRCLE) {
            return square;
        }
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(square, null, new Rect(0, 0, size, size), paint);
        return circle;
    }
}
