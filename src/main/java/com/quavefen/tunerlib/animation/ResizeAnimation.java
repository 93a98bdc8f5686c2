/*
 * Animates a view's layout width and height from the size it has when the animation is built to a
 * target size, interpolating linearly and laying the view out again on each frame.
 */
package com.quavefen.tunerlib.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Takes the view's layout size from its current size to width x height over the duration.
 */
public class ResizeAnimation extends Animation {
	private final View view;
	private final int startWidth;
	private final int startHeight;
	private final int width;
	private final int height;

	public ResizeAnimation(View view, int width, int height) {
		this.view = view;
		// The start size is read here, so build the animation after the view has been laid out;
		// before layout getWidth and getHeight give 0.
		this.startWidth = view.getWidth();
		this.startHeight = view.getHeight();
		this.width = width;
		this.height = height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// From 100 to 300 px at interpolatedTime 0.5: 100 + 200 × 0.5 = 200. The cast truncates
		// toward zero.
		view.getLayoutParams().width = (int) (startWidth + (width - startWidth) * interpolatedTime);
		view.getLayoutParams().height = (int) (startHeight + (height - startHeight) * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
