/* Stand-in for the old AdMob SDK (com.google.ads), an ad service that is not rebuilt here. */
package com.google.ads;

/** A request for an ad. */
public class AdRequest {
	/**
	 * Only NO_FILL here; the SDK's ErrorCode also has INVALID_REQUEST, NETWORK_ERROR and
	 * INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
