/*
 * Lets the user pick one value from a list of labeled integer values supplied by the caller and
 * returns the chosen value. onCreate reads labels, values and the resource id of an icon array
 * from the launching intent, finds the row whose value equals the current setting, and installs
 * DimensAdapter, which binds each SettingItem row with a label, an icon and its value as a tag.
 * Rows animate size and opacity around the list center and the header slides up with scrolling. A
 * click returns the tagged value with RESULT_OK; otherwise the canceled result set in onCreate
 * stands. The icon TypedArray is read by the adapter while the list is shown and recycled in
 * onDestroy.
 */
package fr.braratec.pictureswatchface;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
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

import fr.braratec.pictureswatchface.utils.Logger;

public class DimenPickerActivity extends Activity implements WearableListView.ClickListener, WearableListView.OnScrollListener {

    private static final String TAG = "DimenPickerActivity";

    /**
     * Key of the intent string extra shown as the header title.
     */
    public static final String INTENT_EXTRA_SETTING_NAME = "extra.setting_name";

    /**
     * String array of row labels; its length sets the row count.
     */
    public static final String INTENT_EXTRA_DIMEN_LABELS = "extra.dimen_labels";

    /**
     * Int array of values parallel to the labels; the result carries one of these.
     */
    public static final String INTENT_EXTRA_DIMEN_VALUES = "extra.dimen_values";

    /**
     * Resource id of a typed array of icons parallel to the labels; 0 is used when it is absent.
     */
    public static final String INTENT_EXTRA_DIMEN_ICONS = "extra.dimen_icons";

    /**
     * Current setting value, not a position; onCreate maps it to a row.
     */
    public static final String INTENT_EXTRA_DIMEN_CURRENT = "extra.dimen_current";

    /**
     * Key under which the result intent carries the picked value.
     */
    public static final String RESULT_EXTRA_DIMEN = "extra.picked_dimen";

    private TextView mHeader;
    /**
     * The icons read by the adapter, given back when the activity is destroyed.
     */
    private TypedArray mDimenIcons;

    @Override
    protected void onDestroy() {
        // Recycled only here because the adapter reads icon ids from this same array each time a
        // row is bound.
        mDimenIcons.recycle();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);

        mHeader = findViewById(R.id.header);

        final WearableListView listView = findViewById(R.id.listView);
        final BoxInsetLayout content = findViewById(R.id.content);
        // The launching intent must carry extras, since getExtras() is dereferenced directly to
        // read the title.
        mHeader.setText(getIntent().getExtras().getString(INTENT_EXTRA_SETTING_NAME));

        // On square screens, add a start padding to the content
        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Only non-round insets add the start padding; top, end and bottom padding are
                // passed through unchanged.
                if (!insets.isRound()) {
                    v.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.content_padding_start),
                            v.getPaddingTop(), v.getPaddingEnd(), v.getPaddingBottom());
                }
                return v.onApplyWindowInsets(insets);
            }
        });

        listView.setHasFixedSize(true);

        listView.setClickListener(this);
        listView.addOnScrollListener(this);

        String[] dimenLabels = getIntent().getStringArrayExtra(INTENT_EXTRA_DIMEN_LABELS);
        int[] dimenValues = getIntent().getIntArrayExtra(INTENT_EXTRA_DIMEN_VALUES);
        // Kept open for the life of the activity, since rows read their icon ids from it as they
        // are bound.
        TypedArray dimenIcons = getResources().obtainTypedArray(
                getIntent().getIntExtra(INTENT_EXTRA_DIMEN_ICONS, 0));
        // Linear search for the first value equal to the current one: values {10, 20, 30} with
        // current 20 give position 1; with no match the list starts at position 0, and with
        // duplicates the first match wins.
        int currentIndex = 0;
        int currentValue = getIntent().getIntExtra(INTENT_EXTRA_DIMEN_CURRENT, 0);
        for (int i = 0; i < dimenValues.length; i++) {
            if (dimenValues[i] == currentValue) {
                currentIndex = i;
                break;
            }
        }
        Logger.v(TAG, "current focus index : " + currentIndex + " for value : " + currentValue);
        // Stored so onDestroy can recycle the same array the adapter reads.
        mDimenIcons = dimenIcons;
        listView.setAdapter(new DimensAdapter(dimenLabels, dimenValues, dimenIcons));
        listView.scrollToPosition(currentIndex);

        // Default result: leaving without a click reports RESULT_CANCELED, and selectDimen
        // overwrites it.
        setResult(Activity.RESULT_CANCELED);

    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        SettingItemViewHolder holder = (SettingItemViewHolder) viewHolder;
        // The tag holds the row's entry from the values array, not its position, so the caller
        // receives the value directly.
        int which = holder.mSettingItem.getDimen();
        selectDimen(which);
    }

    @Override
    public void onTopEmptyRegionClick() {
        // NOOP
    }

    @Override
    public void onScroll(int scroll) {
        // NOOP
    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // Move the header based on how far the list has been scrolled.
        float newTranslation = Math.min(-scroll, 0);
        // Math.min keeps the translation at or below zero: a scroll of 30 px lifts the header by
        // 30, while a negative scroll leaves it at its resting place.
        mHeader.setTranslationY(newTranslation);
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        // NOOP
    }

    @Override
    public void onCentralPositionChanged(int centralPosition) {
        // NOOP
    }

    /**
     * Returns the picked value with RESULT_OK and finishes; overridePendingTransition follows
     * finish so it replaces the exit animation of this activity.
     */
    private void selectDimen(int dimen) {
        Logger.d(TAG, "selectDimen.dimen = " + dimen);
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_EXTRA_DIMEN, dimen);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.animation_in_alpha_rtl, R.anim.animation_out_alpha_ltr);
    }

    /**
     * Keeps a typed reference to the row so onClick can read its tag without casting itemView.
     */
    private static class SettingItemViewHolder extends WearableListView.ViewHolder {
        private final SettingItem mSettingItem;

        public SettingItemViewHolder(SettingItem settingItem) {
            super(settingItem);
            mSettingItem = settingItem;
        }
    }

    /**
     * Row view with a circle icon and a label that grows to full size and opacity at the list
     * center and shrinks away from it.
     */
    private static class SettingItem extends LinearLayout implements WearableListView.OnCenterProximityListener {

        private static final int ANIMATION_DURATION_MS = 150;
        private static final float EXPAND_ALPHA = 1f;
        private static final float SHRINK_ALPHA = 0.5f;
        /**
         * Away from center the radius drops to 75% of the laid-out radius, 40 px becoming 30 px,
         * and circle and label fade to half opacity over 150 ms.
         */
        private static final float SHRINK_CIRCLE_RATIO = 0.75f;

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
            // The expanded radius is whatever the inflated layout gives the circle, read once
            // here.
            mExpandCircleRadius = mCircle.getCircleRadius();
            mShrinkCircleRadius = SHRINK_CIRCLE_RATIO * mExpandCircleRadius;

            // Start values are defaults only; the center callbacks reset them to the current
            // values before each start.
            mShrinkCircleAnimator = ObjectAnimator.ofFloat(mCircle, "circleRadius",
                    mExpandCircleRadius, mShrinkCircleRadius);
            mShrinkCircleAlphaAnimator = ObjectAnimator.ofFloat(mCircle, "alpha",
                    EXPAND_ALPHA, SHRINK_ALPHA);
            mShrinkLabelAnimator = ObjectAnimator.ofFloat(mLabel, "alpha", EXPAND_ALPHA,
                    SHRINK_ALPHA);
            mShrinkAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
            mShrinkAnimator.playTogether(mShrinkCircleAnimator, mShrinkLabelAnimator, mShrinkCircleAlphaAnimator);

            mExpandCircleAnimator = ObjectAnimator.ofFloat(mCircle, "circleRadius",
                    mShrinkCircleRadius, mExpandCircleRadius);
            mExpandCircleAlphaAnimator = ObjectAnimator.ofFloat(mCircle, "alpha",
                    SHRINK_ALPHA, EXPAND_ALPHA);
            mExpandLabelAnimator = ObjectAnimator.ofFloat(mLabel, "alpha", SHRINK_ALPHA,
                    EXPAND_ALPHA);
            mExpandAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
            mExpandAnimator.playTogether(mExpandCircleAnimator, mExpandLabelAnimator, mExpandCircleAlphaAnimator);
        }

        /**
         * With b true, cancels any shrink and animates from the current radius and opacities to
         * full, leaving an expand already in progress alone; with b false, stops both animations
         * and sets the full state at once.
         */
        @Override
        public void onCenterPosition(boolean b) {
            if (b) {
                mShrinkAnimator.cancel();
                if (!mExpandAnimator.isRunning()) {
                    mExpandCircleAnimator.setFloatValues(mCircle.getCircleRadius(), mExpandCircleRadius);
                    mExpandCircleAlphaAnimator.setFloatValues(mCircle.getAlpha(), EXPAND_ALPHA);
                    // Must start position at the current location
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

        /**
         * With b true, cancels any expand and animates from the current state to the shrunk radius
         * and half opacity; with b false, stops both and snaps to the shrunk state.
         */
        @Override
        public void onNonCenterPosition(boolean b) {
            if (b) {
                mExpandAnimator.cancel();
                if (!mShrinkAnimator.isRunning()) {
                    mShrinkCircleAnimator.setFloatValues(mCircle.getCircleRadius(), mShrinkCircleRadius);
                    mShrinkCircleAlphaAnimator.setFloatValues(mCircle.getAlpha(), SHRINK_ALPHA);
                    // Must start position at the current location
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
         * icon is a drawable resource id taken from the typed array; the value is stored as the
         * circle's tag for onClick to read back.
         */
        private void setLabelAndIcon(String labelDimen, int dimen, int icon) {
            mLabel.setText(labelDimen);
            mCircle.setImageResource(icon);
            mCircle.setTag(dimen);
        }

        private int getDimen() {
            // Unboxes the Integer tag, so it is only valid once setLabelAndIcon has bound the row.
            return (int) mCircle.getTag();
        }
    }

    /**
     * Rows index three parallel inputs by position; the labels set the count, so the values array
     * and the icon array need at least as many entries as there are labels.
     */
    private class DimensAdapter extends WearableListView.Adapter {
        private final String[] mDimenLabels;
        private final int[] mDimenValues;
        private TypedArray mDimenIcons;

        public DimensAdapter(String[] dimenLabels, int[] dimenValues, TypedArray dimenIcons) {
            mDimenLabels = dimenLabels;
            mDimenValues = dimenValues;
            mDimenIcons = dimenIcons;
        }

        @Override
        public SettingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SettingItemViewHolder(new SettingItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            SettingItemViewHolder itemHolder = (SettingItemViewHolder) holder;
            // getResourceId falls back to 0 when the typed array has no resource at that position.
            itemHolder.mSettingItem.setLabelAndIcon(mDimenLabels[position], mDimenValues[position], mDimenIcons.getResourceId(position, 0));

            // set the margin of first and last items.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int colorPickersMargin = (int)getResources().getDimension(R.dimen.digital_config_color_picker_item_margin);
            // Margins are reset on every bind because rows are recycled: only the first row gets a
            // top margin and only the last a bottom margin; a single-row list gets only the top
            // margin.
            if (position == 0) {
                layoutParams.setMargins(0, colorPickersMargin, 0, 0);
            } else if (position == (mDimenLabels.length - 1)) {
                layoutParams.setMargins(0, 0, 0, colorPickersMargin);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
            }

            itemHolder.itemView.setLayoutParams(layoutParams);

        }

        @Override
        public int getItemCount() {
            // The label count sets how many rows the list shows.
            return mDimenLabels.length;
        }

    }
}
