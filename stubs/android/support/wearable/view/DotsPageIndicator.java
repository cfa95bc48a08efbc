// Stand-in for the wearable support library's DotsPageIndicator (not served here): one dot per
// column of its GridViewPager, the current one drawn filled and the others faint.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View {

    /**
     * Radius, spacing and colours are fixed here; the library reads them from layout attributes.
     */
    private static final float DOT_RADIUS = 4f;
    private static final float DOT_SPACING = 16f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GridViewPager mPager;

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPager(GridViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int row, int column) {
                invalidate();
            }
        });
        invalidate();
    }

    /** The dots never fade here: they stay as drawn. */
    public void setDotFadeWhenIdle(boolean fade) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPager == null || mPager.getAdapter() == null) {
            return;
        }
        int row = mPager.getCurrentRow();
        int count = mPager.getAdapter().getColumnCount(row);
        float start = (getWidth() - (count - 1) * DOT_SPACING) / 2f;
        for (int column = 0; column < count; column++) {
            mPaint.setColor(column == mPager.getCurrentColumn() ? Color.WHITE : Color.argb(96, 255, 255, 255));
            canvas.drawCircle(start + column * DOT_SPACING, getHeight() / 2f, DOT_RADIUS, mPaint);
        }
    }
}
