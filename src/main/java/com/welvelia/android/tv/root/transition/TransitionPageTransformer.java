/*
 * ViewPager page transformer with four styles. position is 0 for the centred page, -1 for one page
 * to the left and +1 for one page to the right. FLOW only rotates the page and returns. The other
 * styles compute alpha, translation and scale, then apply them together at the end. Pages outside
 * a style's active range are reset to full size and opacity with no translation.
 */
package com.welvelia.android.tv.root.transition;

import android.support.v4.view.ViewPager;
import android.view.View;

public class TransitionPageTransformer implements ViewPager.PageTransformer {

	/**
	 * Enumeration of all available animations.
	 */
	public static enum TransitionType {
		FLOW,
		DEPTH,
		ZOOM,
		SLIDE_OVER
	}

	private final TransitionType style;

	/**
	 * Constructor
	 *
	 * @param style The animation's {@link TransitionType}.
	 */
	public TransitionPageTransformer(TransitionType style) {
		this.style = style;
	}

	@Override
	public void transformPage(View page, float position) {
		final float alpha;
		final float translationX;
		final float scale;

		switch (style) {
			case FLOW:
				// Rotation is proportional to offset: at position 0.5 the page turns -15 degrees
				// about Y. Alpha, scale and translation are left as they were.
				page.setRotationY(position * -30.0f);
				return;

			case SLIDE_OVER:
				if (position < 0.0f && position > -1.0f) {
					// Only the page leaving to the left shrinks and fades. At -0.5, scale is 0.85
					// + 0.5 × 0.15 = 0.925 and alpha is 0.5, with a floor of 0.35.
					scale = 0.85f + (Math.abs(Math.abs(position) - 1.0f)) * (1 - 0.85f);
					alpha = Math.max(0.35f, 1.0f - Math.abs(position));
					final int pageWidth = page.getWidth();
					// For positions in (-1, 0) the expression is width × |position|, which holds
					// the outgoing page in place while the next page slides over it.
					translationX = -pageWidth * position > -pageWidth ? -pageWidth * position : 0;
				} else {
					scale = 1.0f;
					alpha = 1.0f;
					translationX = 0.0f;
				}
			    break;

			case DEPTH:
				// Only the incoming page on the right is affected. At 0.5, alpha is 0.5, scale is
				// 0.875 and translationX is minus half the width, which cancels the normal slide.
				if (position > 0.0f && position < 1.0f) {
					alpha = 1.0f - position;
					scale = 0.75f + (1.0f - Math.abs(position)) * (1.0f - 0.75f);
					translationX = page.getWidth() * -position;
				} else {
					scale = 1.0f;
					alpha = 1.0f;
					translationX = 0.0f;
				}
				break;

			case ZOOM:
				if (position >= -1.0f && position <= 1.0f) {
					final float scaleFactor = 0.85f;
					// Scale is 1 - |position| with a floor of 0.85. At 0.1 it is 0.9, and from
					// 0.15 outwards it stays at 0.85.
					scale = Math.max(scaleFactor, 1 - Math.abs(position));
					final float vMargin = page.getHeight() * (1 - scale) / 2;
					final float hMargin = page.getWidth() * (1 - scale) / 2;
					// The horizontal shrink margin is pulled back toward the centre, with a
					// correction by half the vertical margin.
					translationX = position < 0 ? hMargin - vMargin / 2 : -hMargin + vMargin / 2;
					// Alpha maps scale from the range 0.85 to 1 onto 0.5 to 1. For example, scale
					// 0.9 gives about 0.667.
					alpha = 0.5f + (scale - scaleFactor) / (1 - scaleFactor) * (1 - 0.5f);
				} else {
					scale = 1.0f;
					alpha = 1.0f;
					translationX = 0.0f;
				}
				break;

			default:
			    return;
		}

		page.setAlpha(alpha);
		page.setTranslationX(translationX);
		page.setScaleX(scale);
		page.setScaleY(scale);
	}

}
