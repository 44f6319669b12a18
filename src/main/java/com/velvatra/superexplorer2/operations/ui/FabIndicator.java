/*
 * A circular progress button that morphs between a circle and a wide rectangle and recolors itself
 * to report how an operation ended. expand and shrink animate width and corner radius through
 * morphShape, then fade a left indicator color between the dark main color and the progress color.
 * showSuccess and showFail animate the fill to the COMPLETE or ERROR state color and swap the
 * icon. The state and expanded fields decide whether progress is drawn, and onLayout keeps the
 * view a fixed offset above its parent's bottom edge.
 */
package com.velvatra.superexplorer2.operations.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dd.CircularProgressButton;
import com.dd.MorphingAnimation;
import com.dd.StrokeGradientDrawable;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.util.RotatingDrawable;
import com.velvatra.superexplorer2.util.ViewUtils;

public class FabIndicator extends CircularProgressButton {

	private boolean expanded;
	private State state = State.PROGRESS;
	/**
	 * Distance subtracted from the parent's bottom to get this view's Y; for example, a parent
	 * bottom of 1920 and an offset of 200 place the view at Y 1720.
	 */
	private float bottomOffset;
	/**
	 * Holds only the latest shape morph, which is what isMorphing reports; color morphs and reset
	 * never assign it.
	 */
	private MorphingAnimation morphAnimation;

	public FabIndicator(Context context) {
		super(context);
	}

	public FabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FabIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int y = ((View) getParent()).getBottom();
		if (y - bottomOffset != getY()) {
			// don't bother if nothing has changed
			setY(y - bottomOffset);
		}
	}

	public void setYFromBottom(float y) {
		bottomOffset = y;
	}

	@Override
	protected boolean canDrawProgress() {
		// Progress is drawn only while collapsed and while no success or failure result is shown.
		return !expanded && state != State.ERROR && state != State.COMPLETE;
	}

	@Override
	public void setProgress(int progress) {
		// For example, setProgress(0), setProgress(100) and setProgress(-1) are all ignored, so
		// result visuals come from showSuccess and showFail instead.
		if (progress > 0 && progress <= 99) {
			// only positive progress below 100
			super.setProgress(progress);
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public boolean isMorphing() {
		return morphAnimation != null && morphAnimation.isRunning();
	}

	/**
	 * Show that the operation finished with success. Changes button icon and color.
	 */
	public void showSuccess(boolean animate) {
		// With animate false this sets the base flag before the morph; morphToColor clears it
		// again right after starting.
		mConfigurationChanged = !animate;
		morphToColor(getColorForState(State.COMPLETE));
		setIcon(R.drawable.ic_action_accept);
		// Setting COMPLETE makes canDrawProgress return false from now on.
		state = State.COMPLETE;
	}

	/**
	 * Let the button know that operation failed.
	 */
	public void showFail(boolean animate) {
		mConfigurationChanged = !animate;
		morphToColor(getColorForState(State.ERROR));
		state = State.ERROR;
		setIcon(R.drawable.ic_close_white);
	}

	@Override
	protected Drawable prepareDrawable(Drawable drawable) {
		drawable = super.prepareDrawable(drawable);
		// Every prepared drawable is wrapped, so setCompoundDrawables and fadeOut can cast the
		// left drawable to RotatingDrawable.
		return new RotatingDrawable(drawable);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// left colored drawable
		super.setCompoundDrawables(left, top, right, bottom);

		if (left != null) {
			// The left drawable rotates and fades in over 500 ms each time the drawables are
			// replaced.
			ViewUtils.rotatingFadeIn((RotatingDrawable) left, 500);
		}
	}

	/**
	 * Fade out the left drawable with rotating animation.
	 */
	public void fadeOut() {
		// Index 0 of the compound drawables is the left one.
		RotatingDrawable left = (RotatingDrawable) getCompoundDrawables()[0];
		if (left != null) {
			ViewUtils.rotatingFadeOut(left, 500);
		}
	}

	public void expand(boolean animate) {
		mConfigurationChanged = !animate;
		// The current width is kept and the corner radius drops to 0, giving a sharp-cornered
		// rectangle.
		morphShape(getWidth(), 0);

		expanded = true;
		// expanded must be set first, because animateIndicatorColor chooses its direction from it.
		animateIndicatorColor();
	}

	public void shrink(boolean animate) {
		mConfigurationChanged = !animate;
		// Width and radius both become the height, e.g. 56 and 56 for a 56-pixel-high button,
		// which rounds it back into a circle.
		morphShape(getHeight(), getHeight());

		expanded = false;
		animateIndicatorColor();
	}

	/**
	 * Make button look normal. Without colored left indicator and shrink to circle.
	 */
	public void reset() {
		// A zero-duration morph snaps the shape, fill and stroke at once; the fill is then
		// replaced by the IDLE state colors and the icon is cleared.
		StrokeGradientDrawable background = this.background;
		MorphingAnimation changeShape = new MorphingAnimation(this, background);
		changeShape.setToCornerRadius(getHeight());
		changeShape.setToWidth(getHeight());
		changeShape.setToColor(getColorProgress());
		changeShape.setToStrokeColor(getColorIndicatorBackground());
		changeShape.setDuration(0);
		changeShape.start();

		// set final colors (when indicator is hidden)
		background.setColor(getColorForState(State.IDLE));
		setIcon(0);
		state = State.PROGRESS;
	}

	/**
	 * Change rectangle left part.
	 */
	private void animateIndicatorColor() {
		final int mainColor = SEResources.getMainColorDark();
		ValueAnimator va;
		// Expanding goes from the dark main color to the progress color, and shrinking goes the
		// other way.
		if (expanded) {
			va = ValueAnimator.ofInt(mainColor, getColorProgress());
		} else {
			va = ValueAnimator.ofInt(getColorProgress(), mainColor);
		}
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setColorIndicator((Integer) animation.getAnimatedValue());
			}
		});

		// decelerate when expanding, accelerate when shrinking
		va.setInterpolator(expanded ? new DecelerateInterpolator(2) : new AccelerateInterpolator());
		// ArgbEvaluator blends each color channel separately; plain int interpolation of packed
		// colors would pass through unrelated hues.
		va.setEvaluator(new ArgbEvaluator());
		va.setDuration(500);
		va.start();
	}

	/**
	 * Morph button with corner radius and width.
	 */
	private void morphShape(int width, int cornerRadius) {
		MorphingAnimation changeShape = new MorphingAnimation(this, background);
		changeShape.setToCornerRadius(cornerRadius);
		changeShape.setToWidth(width);
		changeShape.setDuration(getAnimationDuration());
		changeShape.start();
		morphAnimation = changeShape;
		mConfigurationChanged = false;
	}

	/**
	 * Morph button to be completely new colour (also the outline color).
	 */
	private void morphToColor(final ColorStateList list) {
		final StrokeGradientDrawable background = this.background;
		MorphingAnimation changeColor = new MorphingAnimation(this, background);
		// The animation targets only the default color; once it ends, the whole list is applied so
		// that every view state gets its own color.
		changeColor.setToColor(list.getDefaultColor());
		changeColor.setToStrokeColor(list.getDefaultColor());
		changeColor.setDuration(getAnimationDuration());
		changeColor.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// set final colors
				background.setColor(list);
			}
		});
		changeColor.start();

		mConfigurationChanged = false;
	}

}
