// Stand-in for the wearable support library's FragmentGridPagerAdapter (not served here): the
// fragment of each page of a GridViewPager, in rows and columns.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

/**
 * Extends nothing here; the library's version is a GridPagerAdapter subclass.
 */
public abstract class FragmentGridPagerAdapter {

    private final FragmentManager mFragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    FragmentManager getFragmentManager() {
        return mFragmentManager;
    }
}
