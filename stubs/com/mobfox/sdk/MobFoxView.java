// Stand-in for the MobFox SDK's banner view: it never serves an ad, and each resume tells the
// listener that none was found.
package com.mobfox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MobFoxView extends FrameLayout {
	private BannerListener listener;

	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBannerListener(BannerListener bannerListener) {
		listener = bannerListener;
	}

	public void resume() {
		if (listener != null)
			listener.noAdFound();
	}

	public void pause() {
	}
}
