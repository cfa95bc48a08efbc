/*
 * Shows a scrolling watch-screen list of typefaces and returns the 0-based index of the one the
 * user taps. onCreate reads three parallel arrays from TypeFacesLoader (typefaces, names and
 * icons), gives them to TypefacesAdapter, scrolls to the caller's current index and presets a
 * cancelled result. onClick reads the index stored on the tapped row's circle, and selectTypeface
 * returns it as an OK result and finishes. Rows grow and fade in as they reach the centre of the
 * list, and each label is drawn in its own typeface.
 */
package fr.braratec.pictureswatchface;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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

import fr.braratec.pictureswatchface.shared.TypeFacesLoader;
import fr.braratec.pictureswatchface.utils.Logger;

public class TypefacePickerActivity extends Activity
        implements
            WearableListView.ClickListener
            , WearableListView.OnScrollListener
{

    /**
     * The caller supplies the header text and the 0-based index of its current typeface. The
     * result carries the 0-based index of the picked typeface.
     */
    public static final String INTENT_EXTRA_SETTING_NAME = "extra.setting_name";
    public static final String INTENT_EXTRA_TYPEFACE_CURRENT = "extra.typeface_current";
    public static final String RESULT_EXTRA_TYPEFACE = "extra.picked_typeface";
    private static final String TAG = "TypefacePickerActivity";

    /**
     * Kept as a field because onAbsoluteScrollChange moves it as the list scrolls.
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
        // then runs.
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

        // The three arrays are read by the same position. The adapter counts items by the
        // typefaces array, so the names and icons arrays must be at least as long.
        final Typeface[] typefaces = TypeFacesLoader.getTypefaces(this);
        final String[] typefacesNames =
                TypeFacesLoader.TypeFace.getTypefacesNames(this);

        final Drawable[] icons =
                TypeFacesLoader.TypeFace.getIcons(this);

        // Typeface indexes and list positions are both 0-based, so the extra is used as is. When
        // it is missing, the default of 0 is the first row.
        final int currentFocusIndex =
                getIntent().getIntExtra(INTENT_EXTRA_TYPEFACE_CURRENT, 0);
        Logger.v(TAG, "current focus index : " + currentFocusIndex);

        listView.setAdapter(new TypefacesAdapter(
                typefacesNames,
                typefaces,
                icons));
        // Unlike the picture picker, the list scrolls for every index, including 0.
        listView.scrollToPosition(currentFocusIndex);
        // A result of RESULT_CANCELED is preset, so leaving without tapping a row reports a
        // cancel. selectTypeface replaces it.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The cast holds because TypefacesAdapter creates only SettingItemViewHolder instances.
        SettingItemViewHolder settingItemViewHolder = (SettingItemViewHolder) viewHolder;
        selectTypeface(settingItemViewHolder.mSettingItem.getTypeface());
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public void onScroll(int scroll) {
    }

    @Override
    public void onAbsoluteScrollChange(int scroll) {
        // The header rises with the scroll and never moves below its resting place. A scroll of 25
        // gives -25, and a negative scroll gives 0.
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
     * The argument is the 0-based typeface index, not a Typeface object. It is returned under
     * RESULT_EXTRA_TYPEFACE. The transition is overridden right after finish so that the fades
     * apply to this close.
     */
    private void selectTypeface(int typeface) {
        Logger.d(TAG, "selectTypeface.typeface = " + typeface);

        Intent result = new Intent();
        result.putExtra(RESULT_EXTRA_TYPEFACE, typeface);
        setResult(Activity.RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.animation_in_alpha_rtl, R.anim.animation_out_alpha_ltr);
    }

    /**
     * Keeps a typed reference to the row so that bind and click code can reach it without a
     * lookup.
     */
    private static class SettingItemViewHolder extends WearableListView.ViewHolder {
        private final SettingItem mSettingItem;
        public SettingItemViewHolder(SettingItem settingItem) {
            super(settingItem);
            mSettingItem = settingItem;
        }
    }

    private class TypefacesAdapter extends WearableListView.Adapter {
        private final String[] mLabels;
        private final Typeface[] mTypefaces;
        private final Drawable mIcons[];

        /**
         * The arrays are kept by reference. Position n takes the name, typeface and icon at index
         * n of each array.
         */
        public TypefacesAdapter(String[] labels, Typeface[] typefaces, Drawable[] icons) {
            mLabels = labels;
            mTypefaces = typefaces;
            mIcons = icons;
        }

        @Override
        public SettingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SettingItemViewHolder(new SettingItem(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            SettingItemViewHolder settingItemViewHolder = (SettingItemViewHolder) holder;
            // The list position is stored as the row's index, so getTypeface returns the same
            // 0-based value.
            settingItemViewHolder.
                    mSettingItem.setLabelTypefaceIconAndIndex(
                            mLabels[position],
                            mTypefaces[position],
                            mIcons[position],
                            position);
            RecyclerView.LayoutParams layoutParams =
                    new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT);
            int colorPickerItemMargin = (int) getResources()
                    .getDimension(R.dimen.digital_config_color_picker_item_margin);
            // Margins are reset on every bind because recycled rows move between positions. The
            // first row gets a top margin, the last a bottom margin, and the others none. A single
            // row takes only the first branch.
            if (position == 0) {
                // Add margins to first and last item to make it possible for user to tap on them.
                layoutParams.setMargins(0, colorPickerItemMargin, 0, 0);
            } else if (position == mTypefaces.length - 1) {
                layoutParams.setMargins(0, 0, 0, colorPickerItemMargin);
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
            }
            settingItemViewHolder.itemView.setLayoutParams(layoutParams);
        }

        @Override
        public int getItemCount() {
            return mTypefaces.length;
        }
    }

    /**
     * One list row: a circled icon and a label. The centred row shows the full circle radius at
     * full opacity. Other rows show 75% of the radius at half opacity, driven by
     * WearableListView's centre callbacks.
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

            // The expanded radius comes from the inflated layout. The shrunk radius is 75% of it,
            // so 40 becomes 30.
            mExpandCircleRadius = mCircle.getCircleRadius();
            mShrinkCircleRadius = mExpandCircleRadius * SHRINK_CIRCLE_RATIO;

            // ObjectAnimator reaches the views through setCircleRadius and setAlpha. These start
            // values are replaced before each animated run.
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

            // Each set plays its three animators together over 150 ms.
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
            // An animated expand first cancels any shrink, then starts from the current radius and
            // alphas, so an interrupted shrink reverses without a jump. An expand already running
            // is left alone. The instant path cancels both sets before setting final values, so no
            // animator overwrites them afterwards.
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
            // This mirrors onCenterPosition. It animates toward the shrunk radius and half
            // opacity, or snaps to them without animation.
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

        private void setLabelTypefaceIconAndIndex(final String label,
                                                  final Typeface typeface,
                                                  final Drawable icon,
                                                  final int index) {
            // Set the string value of the settings option, shown in its own typeface.
            mLabel.setText(label);
            // The label is drawn in the typeface it names, so each row previews its own font.
            mLabel.setTypeface(typeface);
            mCircle.setImageDrawable(icon);
            // Set the tag of the circle to the typeface index of the settings option.
            // See View.getTag()
            mCircle.setTag(index);
        }

        /**
         * The unboxing cast needs setLabelTypefaceIconAndIndex to have set the tag first. The
         * value returned is the row's 0-based position.
         */
        private int getTypeface() {
            // See View.setTag()
            return (Integer) mCircle.getTag();
        }
    }
}
