/*
 * Builds ObjectAnimators that move a view's alpha, width or height between two values over a given
 * duration. Each method wraps the view in an anonymous object whose getter and setter match the
 * animated property name. The animator is returned without being started, so the caller starts it.
 */
package com.belvira.commonlib.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Utilities on Android view animations.
 *
 */
public class AnimatorUtil {

	private AnimatorUtil() {
	}

	public static Animator newAlphaAnimator(final View view, float startValue, float endValue, long duration) {
		// ObjectAnimator finds setAlpha by reflection from the property name "alpha", and these
		// wrapper methods forward the value to the view.
		Object object = new Object() {
			public float getAlpha() {
				return view.getAlpha();
			}
			public void setAlpha(float alpha) {
				view.setAlpha(alpha);
			}
		};
		Animator animator = ObjectAnimator.ofFloat(object, "alpha", startValue, endValue);
		return animator.setDuration(duration);
	}
	
	public static Animator newWidthAnimator(final View view, int startValue, int endValue, long duration) {
		Object object = new Object() {
			public float getWidth() {
				return view.getWidth();
			}
			public void setWidth(int width) {
				// Width changes through the layout params rather than a setter, and requestLayout
				// makes each animated step apply on the next layout pass.
				view.getLayoutParams().width = width;
				view.requestLayout();
			}
		};
		Animator animator = ObjectAnimator.ofInt(object, "width", startValue, endValue);
		return animator.setDuration(duration);
	}

	public static Animator newHeightAnimator(final View view, int startValue, int endValue, long duration) {
		Object object = new Object() {
			public float getHeight() {
				LogUtil.i(this, "height=" + view.getHeight());
				return view.getHeight();
			}
			public void setHeight(int height) {
				view.getLayoutParams().height = height;
				view.requestLayout();
			}
		};
		Animator animator = ObjectAnimator.ofInt(object, "height", startValue, endValue);
		return animator.setDuration(duration);
	}
}
