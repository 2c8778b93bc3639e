/*
 * Builds a new fade-in controller on each call, so no list shares its animation with another.
 */
package de.mirorix.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;

/**
 * Animations shared by the lists.
 */
public class MyAnimations
{

	/** Fades the rows in one after another. */
	public static LayoutAnimationController getListLayoutAnimController()
	{
		final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(150);
		// The 0.3 delay is a fraction of the 150 ms duration, so each row starts 45 ms after the
		// row before it.
		return new LayoutAnimationController(fadeIn, 0.3f);
	}
}
