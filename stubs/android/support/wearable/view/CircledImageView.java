// Stand-in for the wearable support library's CircledImageView (not served here): an image drawn
// inside a filled circle. Its radius comes from the layout's app:circle_radius.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCircleRadius;
    private int mCircleColor = Color.DKGRAY;
    private boolean mCircleColorSet;

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only app:circle_radius is read here; the library also takes the circle's colour and
        // border from layout attributes.
        int radiusAttr = context.getResources().getIdentifier("circle_radius", "attr", context.getPackageName());
        if (radiusAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{radiusAttr});
            mCircleRadius = a.getDimension(0, 0);
            a.recycle();
        }
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The border width is fixed at 2 pixels here, not read from a layout attribute as in the
        // library.
        mBorderPaint.setStrokeWidth(2);
        mBorderPaint.setColor(Color.TRANSPARENT);
    }

    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setCircleRadius(float circleRadius) {
        mCircleRadius = circleRadius;
        invalidate();
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
        mCircleColorSet = true;
        invalidate();
    }

    public int getDefaultCircleColor() {
        return mCircleColor;
    }

    public void setCircleBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setImageTint(int tint) {
        setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCirclePaint.setColor(mCircleColorSet || isActivated() ? mCircleColor : Color.GRAY);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mCircleRadius, mCirclePaint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mCircleRadius, mBorderPaint);
        super.onDraw(canvas);
    }
}
