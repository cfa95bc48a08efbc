/*
 * Shows a wearable list of labelled color circles and returns the tapped color's int value to the
 * caller. onCreate takes the colors from the array resource whose ID is in an intent extra and the
 * labels from a String[] extra, falling back to built-in material color arrays when either is
 * missing, then scrolls to the first entry equal to the current color. The TypedArray of values
 * stays open in mColorsValues for the adapter to read on every bind and is recycled in onDestroy.
 * SettingItem animates size and opacity as items near the centre, and a click returns the circle's
 * color with RESULT_OK.
 */
package fr.braratec.pictureswatchface;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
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

public class ColorPickerActivity extends Activity implements WearableListView.ClickListener, WearableListView.OnScrollListener {

	private static final String TAG = "ColorPickerActivity";

	// Intent extra keys :

	public static final String INTENT_EXTRA_SETTING_NAME = "extra.setting_name";
	/**
	 * Current color as an int; the first value in the array equal to it sets the starting scroll
	 * position.
	 */
	public static final String INTENT_EXTRA_COLOR_CURRENT = "extra.color_current";
	/**
	 * Resource ID of an array of colors; 0 or absent selects material_colors_values_array.
	 */
	public static final String INTENT_EXTRA_COLOR_VALUES = "extra.color_values";
	/**
	 * String[] of labels, one per color at the same index; absent selects
	 * material_colors_labels_array.
	 */
	public static final String INTENT_EXTRA_COLOR_LABELS = "extra.color_labels";
	/**
	 * Result extra carrying the picked color as an int.
	 */
	public static final String RESULT_EXTRA_COLOR = "extra.picked_color";

	private TextView mHeader;
	/**
	 * The colors read by the adapter, given back when the activity is destroyed.
	 */
	private TypedArray mColorsValues;

	@Override
	protected void onDestroy() {
		// Releases the TypedArray opened in onCreate; the adapter reads that same array, so no
		// bind may happen after this.
		mColorsValues.recycle();
		super.onDestroy();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_layout);

		mHeader = findViewById(R.id.header);
		WearableListView listView = findViewById(R.id.listView);
		BoxInsetLayout content = findViewById(R.id.content);

		mHeader.setText(getIntent().getExtras().getString(INTENT_EXTRA_SETTING_NAME));

		// Round screens have enough padding, but square screens show list items to the very edge. Add margin on square screens.
		content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets) {
				if (!insets.isRound()) {
					v.setPaddingRelative(
							getResources().getDimensionPixelSize(R.dimen.content_padding_start),
							v.getPaddingTop(),
							v.getPaddingEnd(),
							v.getPaddingBottom());
				}
				return v.onApplyWindowInsets(insets);
			}
		});

		listView.setHasFixedSize(true);
		listView.setClickListener(this);
		listView.addOnScrollListener(this);

		TypedArray colorsValues;

		// The ID is read with default 0, so an ID of 0 counts as absent.
		if (getIntent().getIntExtra(INTENT_EXTRA_COLOR_VALUES, 0) != 0) {
			colorsValues = getResources().obtainTypedArray(getIntent().getIntExtra(INTENT_EXTRA_COLOR_VALUES, 0));
		}
		else {
			colorsValues = getResources().obtainTypedArray(R.array.material_colors_values_array);
		}

		final String[] colorsLabels;

		// Labels and values are chosen independently, so a caller supplying one must supply the
		// other in matching order; the row count follows the labels while each bind reads the
		// value at the same position, so values need at least as many entries.
		if (getIntent().getStringArrayExtra(INTENT_EXTRA_COLOR_LABELS) != null) {
			colorsLabels = getIntent().getStringArrayExtra(INTENT_EXTRA_COLOR_LABELS);
		}
		else {
			colorsLabels = getResources().getStringArray(R.array.material_colors_labels_array);
		}

		int currentColor = getIntent().getIntExtra(INTENT_EXTRA_COLOR_CURRENT, 0);
		// Stays 0 when no value equals the current color, so the list then opens on its first
		// entry.
		int focusIndex = 0;

		for (int i = 0; i < colorsValues.length(); i++) {
			if (colorsValues.getColor(i, 0) == currentColor) {
				focusIndex = i;
				break;
			}
		}

		Logger.v(TAG, "current focus index : " + focusIndex + " for value : " + currentColor);

		// The TypedArray stays open and is read again on every bind, until onDestroy.
		mColorsValues = colorsValues;
		listView.setAdapter(new ColorsAdapter(colorsLabels, colorsValues));
		// Runs for every index, including 0 where the list already starts.
		listView.scrollToPosition(focusIndex);
		// Preset so that leaving without a tap reports a cancellation; selectColor replaces it
		// with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onClick(WearableListView.ViewHolder viewHolder) {
		// The cast holds because ColorsAdapter creates only SettingItemViewHolder instances.
		final SettingItemViewHolder settingHolder = (SettingItemViewHolder) viewHolder;
		selectColor(settingHolder.mSettingItem.getColor());
	}

	@Override
	public void onTopEmptyRegionClick() {
	}

	@Override
	public void onScroll(int scroll) {

	}

	@Override
	public void onAbsoluteScrollChange(int scroll) {
		// Move the label so it's always at the top of the list.
		float newTranslation = Math.min(-scroll, 0);
		// Example: after scrolling down 40 px the header moves up 40 px; a scroll of -10 gives
		// min(10, 0) = 0, so the header never drops below its place.
		mHeader.setTranslationY(newTranslation);
	}

	@Override
	public void onScrollStateChanged(int scrollState) {
	}

	@Override
	public void onCentralPositionChanged(int centralPosition) {
	}

	/**
	 * Reads labels from the String[] and colors from the shared TypedArray; both must stay valid
	 * while the list can bind.
	 */
	private class ColorsAdapter extends WearableListView.Adapter {
		private final String[] mColorsLabels;
		private final TypedArray mColorsValues;

		public ColorsAdapter(String[] labels, TypedArray values) {
			mColorsLabels = labels;
			mColorsValues = values;
		}

		@Override
		public SettingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new SettingItemViewHolder(new SettingItem(parent.getContext()));
		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
			SettingItemViewHolder settingHolder = (SettingItemViewHolder) holder;
			settingHolder.mSettingItem.setSettingIndex(position);
			// Label and color come from the same position, which is why the values array must be
			// at least as long as the labels.
			settingHolder.mSettingItem.setLabelAndColor(mColorsLabels[position], mColorsValues.getColor(position, 0));

			// Add a top margin to the first view and a bottom margin to the last one.

			RecyclerView.LayoutParams layoutParams =
					new RecyclerView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

			final int colorPickerItemMargin =
					(int) getResources().getDimension(
							R.dimen.digital_config_color_picker_item_margin);

			// Fresh LayoutParams on each bind clear margins a recycled view had elsewhere. With a
			// single color, position 0 is also the last but gets only the top margin, since this
			// branch is tested first.
			if (position == 0) {
				layoutParams.setMargins(0, colorPickerItemMargin, 0, 0);
			} else if (position == mColorsLabels.length - 1) {
				layoutParams.setMargins(0, 0, 0, colorPickerItemMargin);
			} else {
				layoutParams.setMargins(0, 0, 0, 0);
			}

			settingHolder.itemView.setLayoutParams(layoutParams);
		}

		@Override
		public int getItemCount() {
			// The count follows the labels, not colorsValues.length().
			return mColorsLabels.length;
		}
	}

	/** The layout for individual setting in the picker. */
	private static class SettingItem extends LinearLayout
	implements WearableListView.OnCenterProximityListener {

		private static final float SHRINK_ALPHA = 0.5f;
		private static final float EXPAND_ALPHA = 1.0f;

		private static final float SHRINK_CIRCLE_RATIO = 0.75f;
		private static final int ANIMATION_DURATION_MS = 150;

		private final TextView  mLabel;
		private final CircledImageView mCircle;

		/**
		 * Radius comes from the inflated picker_item layout; the shrink radius is 0.75 of it, so
		 * 40 px gives 30 px.
		 */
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

		public SettingItem(final Context context) {
			super(context);
			inflate(context, R.layout.picker_item, this);

			mLabel  = findViewById(R.id.label);
			mCircle = findViewById(R.id.circle);

			mExpandCircleRadius = mCircle.getCircleRadius();
			mShrinkCircleRadius = mExpandCircleRadius * SHRINK_CIRCLE_RATIO;

			mShrinkCircleAnimator =
					ObjectAnimator.ofFloat(
							mCircle, "circleRadius",
							mExpandCircleRadius, mShrinkCircleRadius);

			mShrinkCircleAlphaAnimator = ObjectAnimator.ofFloat(
							mCircle, "alpha", EXPAND_ALPHA, SHRINK_ALPHA);

			mShrinkLabelAnimator =
					ObjectAnimator.ofFloat(mLabel, "alpha", EXPAND_ALPHA, SHRINK_ALPHA);

			// Each set plays its three animators together over 150 ms; the from/to values given
			// here are replaced before every start.
			mShrinkAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
			mShrinkAnimator.playTogether(
					mShrinkCircleAnimator, mShrinkLabelAnimator, mShrinkCircleAlphaAnimator);

			mExpandCircleAnimator =
					ObjectAnimator.ofFloat(
							mCircle, "circleRadius",
							mShrinkCircleRadius, mExpandCircleRadius);

			mExpandCircleAlphaAnimator = ObjectAnimator.ofFloat(
							mCircle, "alpha", SHRINK_ALPHA, EXPAND_ALPHA);

			mExpandLabelAnimator =
					ObjectAnimator.ofFloat(mLabel, "alpha", SHRINK_ALPHA, EXPAND_ALPHA);

			mExpandAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
			mExpandAnimator.playTogether(
					mExpandCircleAnimator, mExpandLabelAnimator, mExpandCircleAlphaAnimator);
		}

		// WearableListView.OnCenterProximityListener implementation.

		@Override
		public void onCenterPosition(boolean animate) {
			// A running shrink is cancelled and the expand set restarts from the current radius
			// and alphas, so an item at alpha 0.7 fades up from 0.7 to 1.0 rather than jumping; an
			// expand already running is left to finish.
			if (animate) {
				mShrinkAnimator.cancel();
				if (!mExpandAnimator.isRunning()) {
					mExpandCircleAnimator.setFloatValues(
							/* from */ mCircle.getCircleRadius(), /* to */ mExpandCircleRadius);

					mExpandCircleAlphaAnimator.setFloatValues(
							/* from */ mCircle.getAlpha(), /* to */ EXPAND_ALPHA);

					mExpandLabelAnimator.setFloatValues(
							/* from */ mLabel.getAlpha(), /* to */ EXPAND_ALPHA);

					mExpandAnimator.start();
				}
			} else {
				// Both sets are cancelled before the end values are written, so neither can
				// overwrite them afterwards.
				mExpandAnimator.cancel();
				mShrinkAnimator.cancel();
				mCircle.setCircleRadius(mExpandCircleRadius);
				mCircle.setAlpha(EXPAND_ALPHA);
				mLabel.setAlpha(EXPAND_ALPHA);
			}
		}

		@Override
		public void onNonCenterPosition(boolean animate) {
			// Mirror of onCenterPosition: cancels expansion and shrinks from the current values
			// toward the 0.75 radius and 0.5 alpha.
			if (animate) {
				mExpandAnimator.cancel();
				if (!mShrinkAnimator.isRunning()) {
					mShrinkCircleAnimator.setFloatValues(
							/* from */ mCircle.getCircleRadius(), /* to */ mShrinkCircleRadius);

					mShrinkCircleAlphaAnimator.setFloatValues(
							/* from */ mCircle.getAlpha(), /* to */ SHRINK_ALPHA);

					mShrinkLabelAnimator.setFloatValues(
							/* from */ mLabel.getAlpha(), /* to */ SHRINK_ALPHA);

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

		private void setLabelAndColor(String label, int color) {
			mLabel.setText(label);
			// The circle color set here is what getColor later reads back as the click result.
			mCircle.setCircleColor(color);
			mCircle.setCircleBorderColor(Color.TRANSPARENT);
		}

		private void setSettingIndex(int settingIndex) {
			mCircle.setTag(settingIndex);
		}

		private int getColor() {
			// The result comes from the view rather than the TypedArray, so a click never reads
			// mColorsValues.
			return mCircle.getDefaultCircleColor();
		}
	}

	private static class SettingItemViewHolder extends WearableListView.ViewHolder {

		private final SettingItem mSettingItem;

		public SettingItemViewHolder(SettingItem settingItem) {
			super(settingItem);
			mSettingItem = settingItem;
		}
	}

	private void selectColor(int color) {
		Logger.d(TAG, "selectColor.color = " + color);
		// Return a successful result code and the selected color.
		Intent resultData = new Intent();
		// The color goes back as a plain int under RESULT_EXTRA_COLOR.
		resultData.putExtra(RESULT_EXTRA_COLOR, color);
		setResult(Activity.RESULT_OK, resultData);
		finish();
		// Placed right after finish() so the closing uses the alpha fade pair.
		overridePendingTransition(R.anim.animation_in_alpha_rtl, R.anim.animation_out_alpha_ltr);
	}
}
