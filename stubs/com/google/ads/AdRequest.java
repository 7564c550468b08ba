// Stand-in for the AdMob SDK's ad request: the ad service is not rebuilt here.
package com.google.ads;

public class AdRequest {
	/**
	 * Only NO_FILL exists here; the SDK's ErrorCode also has INVALID_REQUEST, NETWORK_ERROR and
	 * INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL
	}
}
