// Stand-in for the MobFox SDK's banner listener: the ad service is not rebuilt here.
package com.mobfox.sdk;

public interface BannerListener {
	void bannerLoadSucceeded();

	void bannerLoadFailed(RequestException error);

	void noAdFound();

	void adClicked();
}
