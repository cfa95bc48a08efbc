/*
 * Renders one row of the settings list as an icon circle with a text label, and animates it
 * between a full-size opaque state when the list centers it and a smaller half-transparent state
 * otherwise. The constructor inflates the layout, takes the circle's inflated radius as the full
 * size and builds two reusable animator sets. The list's center-proximity callbacks cancel the
 * opposite set and restart the wanted one from the views' current values. setLabelIconTypeValue
 * picks the icon by the setting's value kind and stores the setting's ordinal in the circle's tag,
 * which getSetting later reads back.
 */
package fr.braratec.pictureswatchface.settings;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.braratec.pictureswatchface.R;
import fr.braratec.pictureswatchface.shared.MainSettingsEnum;
import fr.braratec.pictureswatchface.shared.PackagesUtils;
import fr.braratec.pictureswatchface.shared.TypeFacesLoader;
import fr.braratec.pictureswatchface.shared.WearBitmapUtils;

public class SettingItem extends LinearLayout implements WearableListView.OnCenterProximityListener {

    // Constants
    private static final float EXPAND_ALPHA         = 1.0f;
    private static final float SHRINK_ALPHA         = 0.5f;
    /**
     * The shrunk radius is this fraction of the inflated radius; for a 40 px circle it is 40 ×
     * 0.75 = 30 px.
     */
    private static final float SHRINK_CIRCLE_RATIO  = 0.75f;
    /**
     * Set on both animator sets, which apply it to every child animator, so radius and alphas move
     * in step.
     */
    private static final int   ANIMATION_DURATION_MS = 150;

    // Circle radius expand/shrink
    private final float mExpandCircleRadius;
    private final float mShrinkCircleRadius;

    // Circles
    private final CircledImageView mCircle;

    // Labels
    private final TextView mLabel;

    // Animations
    private final AnimatorSet       mShrinkAnimator;
    private final ObjectAnimator    mShrinkLabelAnimator;
    private final ObjectAnimator    mShrinkCircleAnimator;
    private final ObjectAnimator    mShrinkCircleAlphaAnimator;

    // Animations
    private final AnimatorSet       mExpandAnimator;
    private final ObjectAnimator    mExpandLabelAnimator;
    private final ObjectAnimator    mExpandCircleAnimator;
    private final ObjectAnimator    mExpandCircleAlphaAnimator;

    public SettingItem(Context context) {
        super(context);

        final View view = inflate(context, R.layout.picker_item, this);

        mLabel  = view.findViewById(R.id.label);
        mCircle = view.findViewById(R.id.circle);

        // Compute shrink/expand circle radius
        mExpandCircleRadius = mCircle.getCircleRadius();
        // The radius read from the inflated layout counts as the expanded size, and the shrunk
        // size is derived from it.
        mShrinkCircleRadius = mExpandCircleRadius * SHRINK_CIRCLE_RATIO;

        // Create objects animators
        mShrinkCircleAnimator       = ObjectAnimator.ofFloat(mCircle, "circleRadius", mExpandCircleRadius, mShrinkCircleRadius);
        mShrinkCircleAlphaAnimator  = ObjectAnimator.ofFloat(mCircle, "alpha", EXPAND_ALPHA, SHRINK_ALPHA);
        mShrinkLabelAnimator        = ObjectAnimator.ofFloat(mLabel, "alpha", EXPAND_ALPHA, SHRINK_ALPHA);

        // Create animator sets
        // Shrink
        mShrinkAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
        mShrinkAnimator.playTogether(mShrinkCircleAnimator, mShrinkLabelAnimator, mShrinkCircleAlphaAnimator);

        // Create objects animators
        mExpandCircleAnimator       = ObjectAnimator.ofFloat(mCircle, "circleRadius", mShrinkCircleRadius, mExpandCircleRadius);
        mExpandCircleAlphaAnimator  = ObjectAnimator.ofFloat(mCircle, "alpha", SHRINK_ALPHA, EXPAND_ALPHA);
        mExpandLabelAnimator        = ObjectAnimator.ofFloat(mLabel, "alpha", SHRINK_ALPHA, EXPAND_ALPHA);

        // Create animator sets
        // Expand
        mExpandAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
        mExpandAnimator.playTogether(mExpandCircleAnimator, mExpandLabelAnimator, mExpandCircleAlphaAnimator);
    }

    @Override
    public void onCenterPosition(boolean animate) {
        if (animate) {
            // Cancelling the shrink first keeps the two sets from driving the same radius and
            // alpha properties at once.
            mShrinkAnimator.cancel();

            // Don't trigger the animation if it's running already
            if (!mExpandAnimator.isRunning()) {
                // Set start and end values
                mExpandCircleAnimator.setFloatValues(mCircle.getCircleRadius(), mExpandCircleRadius);
                mExpandCircleAlphaAnimator.setFloatValues(mCircle.getAlpha(), EXPAND_ALPHA);
                mExpandLabelAnimator.setFloatValues(mLabel.getAlpha(), EXPAND_ALPHA);

                // Start animation
                mExpandAnimator.start();
            }
        } else {
            // Stop animation if it's running
            mExpandAnimator.cancel();
            mShrinkAnimator.cancel();

            // Immediately set the views to the expanded state
            mCircle.setCircleRadius(mExpandCircleRadius);
            mCircle.setAlpha(EXPAND_ALPHA);
            mLabel.setAlpha(EXPAND_ALPHA);
        }
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        // Mirrors onCenterPosition with the shrink set; starting from the current values lets an
        // interrupted expand reverse from where it stopped.
        if (animate) {
            mExpandAnimator.cancel();

            // Don't trigger the animation if it's running already
            if (!mShrinkAnimator.isRunning()) {
                // Set start and end values
                mShrinkCircleAnimator.setFloatValues(mCircle.getCircleRadius(), mShrinkCircleRadius);
                mShrinkCircleAlphaAnimator.setFloatValues(mCircle.getAlpha(), SHRINK_ALPHA);
                mShrinkLabelAnimator.setFloatValues(mLabel.getAlpha(), SHRINK_ALPHA);

                // Start animation
                mShrinkAnimator.start();
            }
        } else {
            // Stop animation if it's running
            mShrinkAnimator.cancel();
            mExpandAnimator.cancel();

            // Immediately set the views to the shrunk state
            mCircle.setCircleRadius(mShrinkCircleRadius);
            mCircle.setAlpha(SHRINK_ALPHA);
            mLabel.setAlpha(SHRINK_ALPHA);
        }
    }

    @Override
    public void setActivated(boolean activated) {
        // Forwarding the state keeps the circle's own activated state equal to the row's.
        super.setActivated(activated);
        mCircle.setActivated(activated);
    }

    /**
     * Values that are not Integer leave intValue at 0, so COLOR then gets tint 0 and TYPEFACE gets
     * typeface index 0.
     */
    public void setLabelIconTypeValue(String label, int iconRes, MainSettingsEnum type, Object value) {
        int intValue = 0;
        if (value instanceof Integer) {
            intValue = (int) value;
        }

        switch (type.getType()) {
            case COLOR:
                setActivated(true);
                mCircle.setImageResource(iconRes);
                mCircle.setImageTint(intValue);
                break;

            case BOOLEAN:
                // The value compared against the boxed zero decides both the activated state and
                // the icon: the 24/12-hour pair for the clock-format setting, the animations
                // on/off pair for every other boolean.
                setActivated(value != Integer.valueOf(0));
                if (type == MainSettingsEnum.ENABLE_CLOCK_FORMAT_24_SETTING) {
                    mCircle.setImageResource(value != Integer.valueOf(0) ? R.drawable.ic_clock_format_24 : R.drawable.ic_clock_format_12);
                } else {
                    mCircle.setImageResource(value != Integer.valueOf(0) ? R.drawable.ic_animations_on : R.drawable.ic_animations_off);
                }
                mCircle.setImageTint(Color.WHITE);
                break;

            case TYPEFACE:
                setActivated(true);
                // For TYPEFACE the integer value is a typeface index.
                mCircle.setImageDrawable(TypeFacesLoader.TypeFace.getIconFor(getContext(), intValue));
                mCircle.setImageTint(Color.WHITE);
                break;

            case APPLICATION:
                setActivated(true);
                PackagesUtils.Application application = PackagesUtils.findApplicationByName(getContext(), (String) value);
                // The drawable is cleared, replaced and the circle invalidated so a recycled row
                // is redrawn with this row's icon; an application name that is not found leaves
                // the circle with no image.
                mCircle.setImageDrawable(null);
                mCircle.setImageDrawable(application != null ? application.getIcon() : null);
                mCircle.invalidate();
                break;

            case PICTURE_INDEX:
                setActivated(true);
                // value must be an Integer here or the cast throws; the cached preview for that
                // picture index is wrapped in a drawable built with this view's resources.
                Bitmap preview = WearBitmapUtils.getBitmapInCache(getContext(), WearBitmapUtils.CacheFlag.PREVIEW, (int) value, false, null);
                mCircle.setImageDrawable(null);
                mCircle.setImageDrawable(new BitmapDrawable(getResources(), preview));
                mCircle.invalidate();
                break;

            default:
                setActivated(true);
                mCircle.setImageResource(iconRes);
                mCircle.setImageTint(Color.WHITE);
                break;
        }

        // Save index in the view
        mCircle.setTag(type.ordinal());

        // Set text label
        mLabel.setText(label);
    }

    /**
     * Turns the ordinal stored by setLabelIconTypeValue back into its enum constant; before that
     * method runs the tag is null, so unboxing it throws a NullPointerException.
     */
    public MainSettingsEnum getSetting() {
        int settingOrdinal = (int) mCircle.getTag();
        return MainSettingsEnum.values()[settingOrdinal];
    }
}
