/*
 * Holds a typed reference to the SettingItem row, so the adapter binds it without casting the
 * holder's itemView.
 */
package fr.braratec.pictureswatchface.settings;

import android.support.wearable.view.WearableListView;

public class SettingItemViewHolder extends WearableListView.ViewHolder {

    private final SettingItem mSettingItem;

    public SettingItemViewHolder(SettingItem settingItem) {
        super(settingItem);
        mSettingItem = settingItem;
    }

    public SettingItem getSettingItem() {
        return mSettingItem;
    }
}
