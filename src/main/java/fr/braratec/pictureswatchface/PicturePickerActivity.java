/*
 * Shows a scrolling watch-screen list of cached picture previews and returns the picture the user
 * taps to the activity that launched it. onCreate loads every cached preview into a list, gives it
 * to PicturesAdapter, scrolls to the caller's current picture and presets a cancelled result.
 * onClick reads the picture index stored on the tapped item's circle, and selectPicture sends it
 * back as an OK result and finishes. Each SettingItem grows or shrinks its circle and fades its
 * label as it moves to or from the centre of the list, and the header slides up as the list
 * scrolls.
 */
package fr.braratec.pictureswatchface;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.braratec.pictureswatchface.shared.WearBitmapUtils;
import fr.braratec.pictureswatchface.utils.Logger;

import java.util.ArrayList;

public class PicturePickerActivity extends Activity
        implements
            WearableListView.ClickListener
            , WearableListView.OnScrollListener
{

    /**
     * The caller supplies the header text and the 1-based index of its current picture. The result
     * carries the 1-based index of the picked picture.
     */
    public static final String INTENT_EXTRA_SETTING_NAME = "extra.setting_name";
    public static final String INTENT_EXTRA_PICTURE_INDEX_CURRENT = "extra.picture_index_current";
    public static final String RESULT_EXTRA_PICTURE = "extra.picked_picture_index";
    private static final String TAG = "PicturePickerActivity";

    /**
     * Kept as a field because onAbsoluteScrollChange moves it whenever the list scrolls.
     */
    private TextView mHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);

        mHeader = findViewById(R.id.header);
        WearableListView listView =
                findViewById(R.id.listView);
        BoxInsetLayout content =
                findViewById(R.id.content);

        // getExtras() is used without a check, so the launching intent must carry extras.
        mHeader.setText(getIntent().getExtras().getString(INTENT_EXTRA_SETTING_NAME));

        // On square screens the start padding is replaced by content_padding_start and the other
        // paddings are kept. Round screens keep the layout's padding. The default inset handling
        // still runs afterwards.
        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                if (!insets.isRound()) {
                    v.setPaddingRelative(
                            getResources()
                                    .getDimensionPixelSize(
                                            R.dimen.content_padding_start),
                            v.getPaddingTop(),
                            v.getPaddingEnd(),
                            v.getPaddingBottom());
                }
                return v.onApplyWindowInsets(insets);
            }
        });

        listView.setHasFixedSize(true);
        // This activity takes both item taps and scroll events from the list.
        listView.setClickListener(this);
        listView.addOnScrollListener(this);

        // Retrieve picture previews from cache
        final int numberOfPreviews =
                WearBitmapUtils.getNumberOfBitmapInCache(this);

        final ArrayList<Bitmap> previews = new ArrayList<>(numberOfPreviews);
        // Cache slots are numbered from 1, so list position i holds the preview of slot i + 1.
        // With 3 cached previews, positions 0, 1 and 2 hold slots 1, 2 and 3. An empty cache gives
        // an empty list.
        for (int i = 0; i < numberOfPreviews; i++) {
            previews.add(i,
                    WearBitmapUtils.getBitmapInCache(
                            this, WearBitmapUtils.CacheFlag.PREVIEW,
                            i + 1, false, null));
        }

        // Picture indexes are 1-based, list positions are 0-based
        final int currentFocusIndex =
                getIntent().getIntExtra(INTENT_EXTRA_PICTURE_INDEX_CURRENT, -1) - 1;
        Logger.v(TAG, "current focus index : " + currentFocusIndex);

        listView.setAdapter(new PicturesAdapter(previews));
        // When the extra is missing the index is -1 - 1 = -2 and no scroll is made. Picture 1 maps
        // to position 0, which the list already shows, so it is skipped too. An extra of 4 scrolls
        // to position 3.
        if (currentFocusIndex > 0) {
            // Set selected item as central item
            listView.scrollToPosition(currentFocusIndex);
        }

        // A result of RESULT_CANCELED is preset, so leaving the picker without tapping an item
        // reports a cancel. selectPicture replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The cast holds because PicturesAdapter creates only SettingItemViewHolder instances.
        SettingItemViewHolder settingItemViewHolder = (SettingItemViewHolder) viewHolder;
        selectPicture(settingItemViewHolder.mSettingItem.getPictureIndex());
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onScroll(int scroll) {
    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // The header moves up by the scroll distance and never moves below its resting place. A
        // scroll of 40 gives -40, and a scroll of -10 gives 0.
        float newTranslation = Math.min(-scroll, 0);
        mHeader.setTranslationY(newTranslation);
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
    }

    @Override
    public void onCentralPositionChanged(int centralPosition) {
    }

    /**
     * Returns pictureIndex under RESULT_EXTRA_PICTURE and closes the picker.
     * overridePendingTransition is called right after finish so that the fade animations apply to
     * this close.
     */
    private void selectPicture(int pictureIndex) {
        Logger.d(TAG, "selectPicture.pictureIndex = " + pictureIndex);

        Intent result = new Intent();
        result.putExtra(RESULT_EXTRA_PICTURE, pictureIndex);
        setResult(Activity.RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.animation_in_alpha_rtl, R.anim.animation_out_alpha_ltr);
    }

    /**
     * Keeps a typed reference to the row view so that bind and click code can reach it directly.
     */
    private static class SettingItemViewHolder extends WearableListView.ViewHolder {
        private final SettingItem mSettingItem;
        public SettingItemViewHolder(SettingItem settingItem) {
            super(settingItem);
            mSettingItem = settingItem;
        }
    }

    private class PicturesAdapter extends WearableListView.Adapter {
        private final ArrayList<Bitmap> mPreviews;

        /**
         * The list is kept by reference, and its size is the item count.
         */
        public PicturesAdapter(ArrayList<Bitmap> previews) {
            mPreviews = previews;
        }

        @Override
        public SettingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder wraps a new SettingItem built from picker_item.
            return new SettingItemViewHolder(new SettingItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            SettingItemViewHolder settingItemViewHolder = (SettingItemViewHolder) holder;
            // position + 1 turns the 0-based list position back into the 1-based picture index
            // that getPictureIndex later returns.
            settingItemViewHolder.
                    mSettingItem.setBitmapAndIndex(mPreviews.get(position), position + 1);
            RecyclerView.LayoutParams layoutParams =
                    new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT);
            int colorPickerItemMargin = (int) getResources()
                    .getDimension(R.dimen.digital_config_color_picker_item_margin);
            // Margins are set on every bind, and the last branch resets them to zero. A recycled
            // view can be bound at any position, so without the reset a middle row could keep an
            // edge margin. With a single item only the first branch runs, so it gets a top margin
            // only.
            if (position == 0) {
                // Add margins to first and last item to make it possible for user to tap on them.
                layoutParams.setMargins(0, colorPickerItemMargin, 0, 0);
            } else if (position == mPreviews.size() - 1) {
                layoutParams.setMargins(0, 0, 0, colorPickerItemMargin);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
            }
            settingItemViewHolder.itemView.setLayoutParams(layoutParams);
        }

        @Override
        public int getItemCount() {
            return mPreviews.size();
        }
    }

    /**
     * One list row: a circled preview image above a text label. WearableListView tells each row
     * whether it is at the centre. Centred rows show the full circle radius and full opacity.
     * Other rows show 75% of the radius at half opacity.
     */
    private static class SettingItem extends LinearLayout implements
            WearableListView.OnCenterProximityListener {

        private static final float SHRINK_CIRCLE_RATIO = 0.75f;
        private static final int ANIMATION_DURATION_MS = 150;
        private static final float SHRINK_ALPHA = 0.5f;
        private static final float EXPAND_ALPHA = 1f;

        private final TextView mLabel;
        private final CircledImageView mCircle;
        private final float mExpandCircleRadius;
        private final float mShrinkCircleRadius;
        private final ObjectAnimator mShrinkCircleAnimator;
        private final ObjectAnimator mShrinkCircleAlphaAnimator;
        private final ObjectAnimator mShrinkLabelAnimator;
        private final AnimatorSet mShrinkAnimator;
        private final ObjectAnimator mExpandCircleAnimator;
        private final ObjectAnimator mExpandCircleAlphaAnimator;
        private final ObjectAnimator mExpandLabelAnimator;
        private final AnimatorSet mExpandAnimator;

        public SettingItem(Context context) {
            super(context);
            inflate(context, R.layout.picker_item, this);
            mLabel = findViewById(R.id.label);
            mCircle = findViewById(R.id.circle);

            // The expanded radius is whatever radius the inflated layout gives the circle. The
            // shrunk radius is 75% of it, so 40 becomes 30.
            mExpandCircleRadius = mCircle.getCircleRadius();
            mShrinkCircleRadius = mExpandCircleRadius * SHRINK_CIRCLE_RATIO;

            // ObjectAnimator drives these objects through their setCircleRadius and setAlpha
            // setters. The start values given here are replaced before every animated run in
            // onCenterPosition and onNonCenterPosition.
            mShrinkCircleAnimator =
                    ObjectAnimator.ofFloat(mCircle,
                            "circleRadius",
                            mExpandCircleRadius,
                            mShrinkCircleRadius);
            mShrinkCircleAlphaAnimator =
                    ObjectAnimator.ofFloat(mCircle,
                            "alpha",
                            EXPAND_ALPHA,
                            SHRINK_ALPHA);
            mShrinkLabelAnimator =
                    ObjectAnimator.ofFloat(mLabel,
                            "alpha",
                            EXPAND_ALPHA,
                            SHRINK_ALPHA);

            // Each set runs its three animators together over 150 ms.
            mShrinkAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
            mShrinkAnimator.playTogether(mShrinkCircleAnimator,
                    mShrinkLabelAnimator,
                    mShrinkCircleAlphaAnimator);

            mExpandCircleAnimator =
                    ObjectAnimator.ofFloat(mCircle,
                            "circleRadius",
                            mShrinkCircleRadius,
                            mExpandCircleRadius);
            mExpandCircleAlphaAnimator =
                    ObjectAnimator.ofFloat(mCircle,
                            "alpha",
                            SHRINK_ALPHA,
                            EXPAND_ALPHA);
            mExpandLabelAnimator =
                    ObjectAnimator.ofFloat(mLabel,
                            "alpha",
                            SHRINK_ALPHA,
                            EXPAND_ALPHA);
            mExpandAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
            mExpandAnimator.playTogether(mExpandCircleAnimator,
                    mExpandLabelAnimator,
                    mExpandCircleAlphaAnimator);
        }

        @Override
        public void onCenterPosition(boolean animate) {
            // In animated mode any running shrink is cancelled and the expand starts from the
            // current radius and alphas. A half-finished shrink therefore reverses smoothly
            // instead of jumping to the shrunk values. An expand that is already running is left
            // to finish. Without animation, both sets are cancelled before the final values are
            // set, so a running animator cannot overwrite them.
            if (animate) {
                mShrinkAnimator.cancel();
                if (!mExpandAnimator.isRunning()) {
                    mExpandCircleAnimator.setFloatValues(mCircle.getCircleRadius(),
                            mExpandCircleRadius);
                    mExpandCircleAlphaAnimator.setFloatValues(mCircle.getAlpha(), EXPAND_ALPHA);
                    mExpandLabelAnimator.setFloatValues(mLabel.getAlpha(), EXPAND_ALPHA);
                    mExpandAnimator.start();
                }
            } else {
                mExpandAnimator.cancel();
                mShrinkAnimator.cancel();
                mCircle.setCircleRadius(mExpandCircleRadius);
                mCircle.setAlpha(EXPAND_ALPHA);
                mLabel.setAlpha(EXPAND_ALPHA);
            }
        }

        @Override
        public void onNonCenterPosition(boolean animate) {
            // This mirrors onCenterPosition. It cancels the expand and shrinks from the current
            // values, or without animation snaps to the shrunk radius and half opacity.
            if (animate) {
                mExpandAnimator.cancel();
                if (!mShrinkAnimator.isRunning()) {
                    mShrinkCircleAnimator.setFloatValues(mCircle.getCircleRadius(),
                            mShrinkCircleRadius);
                    mShrinkCircleAlphaAnimator.setFloatValues(mCircle.getAlpha(), SHRINK_ALPHA);
                    mShrinkLabelAnimator.setFloatValues(mLabel.getAlpha(), SHRINK_ALPHA);
                    mShrinkAnimator.start();
                }
            } else {
                mShrinkAnimator.cancel();
                mExpandAnimator.cancel();
                mCircle.setCircleRadius(mShrinkCircleRadius);
                mCircle.setAlpha(SHRINK_ALPHA);
                mLabel.setAlpha(SHRINK_ALPHA);
            }
        }

        /**
         * The label shows the 1-based index. The tag stores the same index as an Integer for
         * getPictureIndex.
         */
        private void setBitmapAndIndex(final Bitmap bitmap, final int bitmapIndex) {
            // Set the string value of the settings option.
            mLabel.setText(String.valueOf(bitmapIndex));
            mCircle.setImageDrawable(
                    new BitmapDrawable(
                            getContext().getResources(),
                            bitmap));
            // Set the tag of the circle to the picture index of the settings option.
            // See View.getTag()
            mCircle.setTag(bitmapIndex);
            // No border
            mCircle.setCircleBorderColor(0);
        }

        /**
         * This works only after setBitmapAndIndex has set the tag on this row. The cast unboxes
         * the stored Integer.
         */
        private int getPictureIndex() {
            // See View.setTag()
            return (Integer) mCircle.getTag();
        }
    }
}
