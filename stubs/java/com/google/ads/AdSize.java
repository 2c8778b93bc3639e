/* Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not rebuilt here. */
package com.google.ads;

/** The size of an ad in dp. */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
