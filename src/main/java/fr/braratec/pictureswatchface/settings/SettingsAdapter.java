/*
 * Feeds the WearableListView with SettingItem rows built from parallel collections of labels, icon
 * resources, setting types and current values, all indexed by list position. The label array's
 * length sets the item count, so the other three must hold at least that many entries. Callers
 * change a value with changeCurrentValueAt, and the row shows it once it is bound again.
 */
package fr.braratec.pictureswatchface.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WearableListView;
import android.view.ViewGroup;

import fr.braratec.pictureswatchface.R;
import fr.braratec.pictureswatchface.shared.MainSettingsEnum;

import java.util.ArrayList;

public class SettingsAdapter extends WearableListView.Adapter {

    // Contexts
    private final Context mContext;

    // Models
    private final String[]              mSettings;
    private final TypedArray           mIcons;
    private final ArrayList<MainSettingsEnum>    mTypes;
    private final ArrayList<Object>     mCurrentValues;

    public SettingsAdapter(Context context, String[] settings, TypedArray icons, ArrayList<Object> currentValues, ArrayList<MainSettingsEnum> types) {
        mContext       = context;
        mSettings      = settings;
        mIcons         = icons;
        mCurrentValues = currentValues;
        mTypes         = types;
    }

    @Override
    public SettingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SettingItemViewHolder(new SettingItem(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        SettingItemViewHolder settingItemViewHolder = (SettingItemViewHolder) holder;

        // getResourceId returns 0 when the icon array holds no resource at that position, and
        // SettingItem receives that 0 as its icon.
        settingItemViewHolder.getSettingItem().setLabelIconTypeValue(mSettings[position], mIcons.getResourceId(position, 0), mTypes.get(position), mCurrentValues.get(position));

        // Set layout params for margin
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) mContext.getResources().getDimension(R.dimen.digital_config_color_picker_item_margin);

        // Only the first row gets a top margin and only the last a bottom margin; with a single
        // item the first branch wins, so that item gets only the top margin.
        if (position == 0) {
            layoutParams.setMargins(0, margin, 0, 0);
        } else if (position == mSettings.length - 1) {
            layoutParams.setMargins(0, 0, 0, margin);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
        }

        settingItemViewHolder.itemView.setLayoutParams(layoutParams);
    }

    @Override
    public int getItemCount() {
        return mSettings.length;
    }

    /**
     * Removing then inserting at the same index replaces the value while keeping size and order;
     * an index outside the list makes remove throw IndexOutOfBoundsException, and no notify call
     * is made here.
     */
    public void changeCurrentValueAt(int position, int value) {
        mCurrentValues.remove(position);
        mCurrentValues.add(position, value);
    }

    public void changeCurrentValueAt(int position, String value) {
        mCurrentValues.remove(position);
        mCurrentValues.add(position, value);
    }
}
