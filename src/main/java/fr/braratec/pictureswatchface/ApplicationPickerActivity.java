/*
 * Shows a scrollable wearable list of the installed applications returned by PackagesUtils and
 * hands the tapped one back to the calling activity. onCreate titles the screen from an intent
 * extra, fills the list, scrolls to the application whose name matches the current-value extra,
 * and presets a cancelled result. ApplicationAdapter binds each Application into a SettingItem,
 * which keeps the Application as its circle's tag and animates its size and opacity as it nears or
 * leaves the list centre. A click reads that tag back, and selectApplication returns the
 * application's name with RESULT_OK before finishing.
 */
package fr.braratec.pictureswatchface;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import fr.braratec.pictureswatchface.shared.PackagesUtils;
import fr.braratec.pictureswatchface.utils.Logger;

import java.util.List;

public class ApplicationPickerActivity extends Activity implements WearableListView.ClickListener, WearableListView.OnScrollListener {

	private static final String TAG = "ApplicationPickerActivity";

	// Intent extra keys :

	public static final String INTENT_EXTRA_SETTING_NAME       = "extra.setting_name";
	/**
	 * Name of the application currently chosen; it is compared with each Application's getName()
	 * to pick the starting scroll position.
	 */
	public static final String INTENT_EXTRA_APPLICATION_CURRENT = "extra.application_current";
	/**
	 * Result extra carrying the picked application's name as a String, not the Application object.
	 */
	public static final String RESULT_EXTRA_APPLICATION         = "extra.picked_application";

	private TextView mHeader;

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
				// On square screens the start padding becomes the content_padding_start dimension,
				// while top, end and bottom keep their current values; round screens keep the
				// layout's padding.
				if (!insets.isRound()) {
					v.setPaddingRelative(
							getResources().getDimensionPixelSize(R.dimen.content_padding_start),
							v.getPaddingTop(),
							v.getPaddingEnd(),
							v.getPaddingBottom());
				}
				// Handing the insets on to the view's own handler keeps the default inset handling
				// after the padding change.
				return v.onApplyWindowInsets(insets);
			}
		});

		listView.setHasFixedSize(true);
		listView.setClickListener(this);
		listView.addOnScrollListener(this);

		// Focus index of the currently selected application

		final List<PackagesUtils.Application> availables = PackagesUtils.getInstalledApplications(this);
		String current = getIntent().getStringExtra(INTENT_EXTRA_APPLICATION_CURRENT);
		// Stays -1 when the current extra is absent or no name matches; null entries are skipped
		// so getName() is never called on them.
		int focusIndex = -1;

		if (current != null) {
			for (int i = 0; i < availables.size(); i++) {
				if (availables.get(i) != null && availables.get(i).getName().equals(current)) {
					focusIndex = i;
					break;
				}
			}
		}

		Logger.v(TAG, "current focus index : " + focusIndex);

		listView.setAdapter(new ApplicationAdapter(availables));

		// Index 0 is skipped too, since the list already starts at its first item; -1 means there
		// is nothing to scroll to.
		if (focusIndex > 0) {
			listView.scrollToPosition(focusIndex);
		}

		// Preset so that leaving without a tap reports a cancellation; selectApplication replaces
		// it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onClick(WearableListView.ViewHolder viewHolder) {
		// The cast holds because ApplicationAdapter creates only SettingItemViewHolder instances.
		final SettingItemViewHolder settingHolder = (SettingItemViewHolder) viewHolder;
		selectApplication(settingHolder.mSettingItem.getApplication());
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
		// Example: after scrolling down 40 px the header moves up 40 px with the list; a scroll of
		// -10 gives min(10, 0) = 0, so the header never moves below its place.
		mHeader.setTranslationY(newTranslation);
	}

	@Override
	public void onScrollStateChanged(int scrollState) {
	}

	@Override
	public void onCentralPositionChanged(int centralPosition) {
	}

	/**
	 * Keeps the list given at construction by reference and reads it on every bind and count.
	 */
	private class ApplicationAdapter extends WearableListView.Adapter {
		private final List<PackagesUtils.Application> mApplications;

		public ApplicationAdapter(List<PackagesUtils.Application> applications) {
			mApplications = applications;
		}

		@Override
		public SettingItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new SettingItemViewHolder(new SettingItem(parent.getContext()));
		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
			SettingItemViewHolder settingHolder = (SettingItemViewHolder) holder;
			// Besides label and icon, this stores the Application as the circle's tag, which
			// onClick later reads back.
			settingHolder.mSettingItem.setApplication(mApplications.get(position));

			// Add a top margin to the first view and a bottom margin to the last one.

			RecyclerView.LayoutParams layoutParams =
					new RecyclerView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

			final int colorPickerItemMargin =
					(int) getResources().getDimension(
							R.dimen.digital_config_color_picker_item_margin);

			// Fresh LayoutParams on each bind make a recycled view drop the margin it had at
			// another position. With a single application, position 0 is also the last but gets
			// only the top margin, since this branch is tested first.
			if (position == 0) {
				layoutParams.setMargins(0, colorPickerItemMargin, 0, 0);
			} else if (position == mApplications.size() - 1) {
				layoutParams.setMargins(0, 0, 0, colorPickerItemMargin);
			} else {
				layoutParams.setMargins(0, 0, 0, 0);
			}

			settingHolder.itemView.setLayoutParams(layoutParams);
		}

		@Override
		public int getItemCount() {
			return mApplications.size();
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
			// and alphas, so an item caught half-shrunk at alpha 0.7 grows from 0.7 to 1.0 instead
			// of jumping; an expand already running is left to finish.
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

		private void setApplication(PackagesUtils.Application application) {
			mLabel.setText(application.getName());
			mCircle.setImageDrawable(application.getIcon());
			// The tag is the only place the item keeps its Application; getApplication casts it
			// back.
			mCircle.setTag(application);
			mCircle.setCircleBorderColor(Color.TRANSPARENT);
		}

		private PackagesUtils.Application getApplication() {
			return (PackagesUtils.Application) mCircle.getTag();
		}
	}

	private static class SettingItemViewHolder extends WearableListView.ViewHolder {

		private final SettingItem mSettingItem;

		public SettingItemViewHolder(SettingItem settingItem) {
			super(settingItem);
			mSettingItem = settingItem;
		}
	}

	private void selectApplication(PackagesUtils.Application application) {
		Logger.d(TAG, "selectApplication.application = " + application);
		// Return a successful result code and the selected application.
		Intent resultData = new Intent();
		// The caller receives only the name, under RESULT_EXTRA_APPLICATION.
		resultData.putExtra(RESULT_EXTRA_APPLICATION, application.getName());
		setResult(Activity.RESULT_OK, resultData);
		finish();
		// Placed right after finish() so the closing uses the alpha fade pair.
		overridePendingTransition(R.anim.animation_in_alpha_rtl, R.anim.animation_out_alpha_ltr);
	}
}
