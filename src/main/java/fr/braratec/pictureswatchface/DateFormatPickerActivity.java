/*
 * Lets the user pick a date format from a list of patterns in a resource array, showing each row
 * as the current time rendered with that pattern, and returns the chosen row's position to the
 * caller. onCreate reads the setting title and the starting position from the launching intent,
 * captures the current time in sDate, and installs DateFormatAdapter, which binds each SettingItem
 * row with a formatted label and its position as a tag. Rows animate their size and opacity as
 * they enter or leave the center of the list, and the header slides up as the list scrolls. A
 * click puts the tagged position into the result intent and finishes; leaving any other way keeps
 * the canceled result set in onCreate.
 */
package fr.braratec.pictureswatchface;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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

import fr.braratec.pictureswatchface.utils.DateUtils;
import fr.braratec.pictureswatchface.utils.Logger;

import java.util.Date;

/**
 * Activity for choosing a DateFormat
 */
public class DateFormatPickerActivity extends Activity implements WearableListView.ClickListener, WearableListView.OnScrollListener {

    private static final String TAG = "DateFormatPickerActivity";

    /**
     * Key of the intent string extra shown as the header title.
     */
    public static final String INTENT_EXTRA_SETTING_NAME = "extra.setting_name";

    /**
     * Key of the int extra holding the list position to scroll to at start; 0 is used when it is
     * absent.
     */
    public static final String INTENT_EXTRA_DATE_FORMAT_CURRENT = "extra.date_format_current";

    /**
     * Key under which the result intent carries the picked position in the format array, not the
     * pattern text.
     */
    public static final String RESULT_EXTRA_FORMAT = "extra.picked_date_format";

    private TextView mHeader;

    /**
     * Time captured once per onCreate and shared by every row, so all labels render the same
     * instant; static because the static SettingItem class reads it while binding.
     */
    private static Date sDate;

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
                // passed through unchanged, so only the start edge moves.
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

        // Set before the adapter is attached, because binding a row reads sDate to build its
        // label.
        sDate = new Date(System.currentTimeMillis());

        String[] format = getResources().getStringArray(R.array.date_format_values_array);
        Drawable icon = getResources().getDrawable(R.drawable.ic_date_format);
        // A position in the format array, not a pattern; it must lie within the array for the
        // initial scroll to land on a row.
        int currentIndex = getIntent().getIntExtra(INTENT_EXTRA_DATE_FORMAT_CURRENT, 0);
        Logger.v(TAG, "current focus index : " + currentIndex);
        listView.setAdapter(new DateFormatAdapter(format, icon));
        listView.scrollToPosition(currentIndex);

        // Default result: leaving without a click reports RESULT_CANCELED to the caller, and
        // selectFormat overwrites it.
        setResult(Activity.RESULT_CANCELED);

    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        SettingItemViewHolder holder = (SettingItemViewHolder) viewHolder;
        // The tag holds the row's position, as stored by setFormatIconAndIndex during binding.
        int which = holder.mSettingItem.getDateFormat();
        selectFormat(which);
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
        // Math.min keeps the translation at or below zero: a scroll of 30 px gives -30, so the
        // header moves up with the list, while a scroll of -10 gives 0 and the header never drops
        // below its resting place.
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
     * Returns the picked position with RESULT_OK and finishes; overridePendingTransition comes
     * after finish so it replaces the exit animation of this activity.
     */
    private void selectFormat(int format) {
        Logger.d(TAG, "selectFormat.format = " + format);
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_EXTRA_FORMAT, format);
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
     * Row view with a circle icon and a text label that grows to full size and opacity at the list
     * center and shrinks away from it.
     */
    private static class SettingItem extends LinearLayout implements WearableListView.OnCenterProximityListener {

        private static final int ANIMATION_DURATION_MS = 150;
        private static final float EXPAND_ALPHA = 1f;
        private static final float SHRINK_ALPHA = 0.5f;
        /**
         * Away from center the circle radius is 75% of its laid-out radius, so a 40 px circle
         * shrinks to 30 px, and circle and label fade to half opacity, each change taking 150 ms.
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

            // These start values are only defaults; onCenterPosition and onNonCenterPosition reset
            // them to the current values before each start.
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
         * full, so a row caught midway continues without a jump; an expand already running is left
         * alone rather than restarted. With b false, both animations stop and the full state is
         * set at once.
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
         * Mirror of onCenterPosition: with b true it animates from the current state down to the
         * shrunk radius and half opacity; with b false it cancels both animations and snaps to the
         * shrunk state.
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
         * Renders the stored pattern against sDate for the label and stores the row position as
         * the circle's tag, which onClick later reads back.
         */
        private void setFormatIconAndIndex(String labelDate, Drawable icon, int index) {
            mLabel.setText(DateUtils.formatDate(labelDate, sDate));
            mCircle.setImageDrawable(icon);
            mCircle.setTag(index);
        }

        private int getDateFormat() {
            // Unboxes the Integer tag, so it is only valid once setFormatIconAndIndex has bound
            // the row.
            return (int) mCircle.getTag();
        }
    }

    /**
     * Inner class so it can reach the activity's resources when sizing margins; the same icon
     * drawable is given to every row.
     */
    private class DateFormatAdapter extends WearableListView.Adapter {
        private final String[] mFormat;
        private final Drawable mIcon;

        public DateFormatAdapter(String[] dimenLabels, Drawable icon) {
            mFormat = dimenLabels;
            mIcon = icon;
        }

        @Override
        public SettingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SettingItemViewHolder(new SettingItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            SettingItemViewHolder itemHolder = (SettingItemViewHolder) holder;
            itemHolder.mSettingItem.setFormatIconAndIndex(mFormat[position], mIcon, position);

            // set the margin of first and last items.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int colorPickersMargin = (int)getResources().getDimension(R.dimen.digital_config_color_picker_item_margin);
            // Margins are set on every bind because rows are recycled: the first row gets a top
            // margin, the last a bottom margin, others none. With a single pattern the row takes
            // only the top margin, since position 0 matches first.
            if (position == 0) {
                layoutParams.setMargins(0, colorPickersMargin, 0, 0);
            } else if (position == (mFormat.length - 1)) {
                layoutParams.setMargins(0, 0, 0, colorPickersMargin);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
            }

            itemHolder.itemView.setLayoutParams(layoutParams);

        }

        @Override
        public int getItemCount() {
            // The number of patterns in the resource array sets the row count.
            return mFormat.length;
        }

    }
}
