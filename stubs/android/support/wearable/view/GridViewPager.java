// Stand-in for the wearable support library's GridViewPager (not served here). setAdapter adds
// every page's fragment, from the adapter, to the activity's FragmentManager inside this view,
// showing one page at a time; setCurrentItem moves to another page as a swipe does.
package android.support.wearable.view;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages change only through setCurrentItem here, never by touch; every page is built at once,
 * where the library pages by swipe and creates pages around the current one.
 */
public class GridViewPager extends FrameLayout {

    /**
     * Only onPageSelected exists here; the library's listener also reports page scrolling and
     * scroll-state changes.
     */
    interface OnPageChangeListener {
        void onPageSelected(int row, int column);
    }

    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private FragmentGridPagerAdapter mAdapter;
    private int mCurrentRow;
    private int mCurrentColumn;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        for (int row = 0; row < adapter.getRowCount(); row++) {
            for (int column = 0; column < adapter.getColumnCount(row); column++) {
                FrameLayout page = new FrameLayout(getContext());
                page.setId(View.generateViewId());
                page.setTag(new int[]{row, column});
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                Fragment fragment = adapter.getFragment(row, column);
                if (fragment.isAdded()) {
                    adapter.getFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                }
                adapter.getFragmentManager().beginTransaction().add(page.getId(), fragment).commitNowAllowingStateLoss();
            }
        }
        setCurrentItem(0, 0);
    }

    public FragmentGridPagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int row, int column) {
        mCurrentRow = row;
        mCurrentColumn = column;
        for (int i = 0; i < getChildCount(); i++) {
            int[] position = (int[]) getChildAt(i).getTag();
            getChildAt(i).setVisibility(position[0] == row && position[1] == column ? VISIBLE : GONE);
        }
        for (OnPageChangeListener listener : mListeners) {
            listener.onPageSelected(row, column);
        }
    }

    public int getCurrentRow() {
        return mCurrentRow;
    }

    public int getCurrentColumn() {
        return mCurrentColumn;
    }

    void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }
}
