// Stand-in for the wearable support library's WearableListView (not served here): a vertical
// RecyclerView whose row nearest the centre is told so through OnCenterProximityListener, with a
// click listener for the tapped row and a scroll listener for the list's offset.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends RecyclerView {

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        /**
         * Never called in this stub, where the library calls it on a tap above the first row.
         */
        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private ClickListener mClickListener;
    private int mAbsoluteScroll;
    private int mCentralPosition = NO_POSITION;
    private int mScrolledTo;
    private int mRowHeight;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        setClipToPadding(false);
        // A watch is in touch mode: no focused row scrolls the list back after a layout.
        setPreserveFocusAfterLayout(false);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onClick((ViewHolder) getChildViewHolder(v));
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                for (OnScrollListener listener : mScrollListeners) {
                    listener.onScrollStateChanged(newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                mAbsoluteScroll += dy;
                for (OnScrollListener listener : mScrollListeners) {
                    listener.onScroll(dy);
                    listener.onAbsoluteScrollChange(mAbsoluteScroll);
                }
                // A layout reports a scroll of 0: its rows take their state at once.
                updateCenter(dy != 0);
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    /** Touch handling is the RecyclerView's own here, greedy or not. */
    public void setGreedyTouchMode(boolean greedy) {
    }

    @Override
    public void scrollToPosition(int position) {
        mScrolledTo = position;
        super.scrollToPosition(position);
    }

    /**
     * Pads the list by half its height less half a row (the height of the first row laid out), so
     * that every row, the first and last included, can reach the centre, and lays it out again with
     * the row last scrolled to there.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mRowHeight == 0 && getChildCount() > 0) {
            mRowHeight = getChildAt(0).getHeight();
        }
        int padding = (getHeight() - mRowHeight) / 2;
        if (mRowHeight > 0 && padding != getPaddingTop()) {
            setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(mScrolledTo, 0);
            super.onLayout(changed, l, t, r, b);
        }
        updateCenter(false);
    }

    /**
     * Tells the row nearest the list's centre that it is central, and every other row that it is
     * not.
     */
    private void updateCenter(boolean animate) {
        View central = null;
        int best = Integer.MAX_VALUE;
        int center = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((child.getTop() + child.getBottom()) / 2 - center);
            if (distance < best) {
                best = distance;
                central = child;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnCenterProximityListener) {
                if (child == central) {
                    ((OnCenterProximityListener) child).onCenterPosition(animate);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(animate);
                }
            }
        }
        int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
        if (position != mCentralPosition) {
            mCentralPosition = position;
            for (OnScrollListener listener : mScrollListeners) {
                listener.onCentralPositionChanged(position);
            }
        }
    }
}
