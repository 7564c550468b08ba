/*
 * Inflates help_activity and loads its WebView from a file URL under android_asset, taking the
 * file name from a string resource.
 */
package com.solnoren.fjoy;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page, the asset named by the main_help_html string.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		WebView webView = (WebView) findViewById(R.id.help_web_view);
		webView.loadUrl("file:///android_asset/" + getString(R.string.main_help_html));
	}
}
