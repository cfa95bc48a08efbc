package fr.braratec.pictureswatchface;

import static org.junit.Assert.assertEquals;

import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The watch settings' jobs S1 to S8, opened as the Wear system opens them. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest {

    static PicturesWatchFaceSettingsPagesActivity openSettings() {
        PicturesWatchFaceSettingsPagesActivity activity = Robolectric.buildActivity(PicturesWatchFaceSettingsPagesActivity.class).setup().get();
        Hosts.waitFor(() -> activity.getUserConfiguration() != null && list(activity, 0) != null);
        return activity;
    }

    /** The list of the page at the given column. */
    static WearableListView list(PicturesWatchFaceSettingsPagesActivity activity, int column) {
        GridViewPager pager = activity.findViewById(R.id.settings_pager);
        if (pager.getChildCount() <= column) {
            return null;
        }
        return pager.getChildAt(column).findViewById(R.id.listView);
    }

    /** Shows the page and returns the laid-out row at the given position. */
    static View row(PicturesWatchFaceSettingsPagesActivity activity, int column, int position) {
        ((GridViewPager) activity.findViewById(R.id.settings_pager)).setCurrentItem(0, column);
        WearableListView list = list(activity, column);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        Hosts.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
