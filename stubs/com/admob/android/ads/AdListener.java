/*
 * Stand-in for the ad service's listener (the real ad library is an outside service that is not
 * rebuilt here). LivePreviewActivity implements it; the stand-in AdView never calls it, since no
 * ad is ever received.
 */
package com.admob.android.ads;

public interface AdListener {
	void onReceiveAd(AdView adView);
	void onFailedToReceiveAd(AdView adView);
	void onReceiveRefreshedAd(AdView adView);
	void onFailedToReceiveRefreshedAd(AdView adView);
}
