/*
 * Shows the bundled help.htm asset in a WebView that is created in code and used as the whole
 * content view, with no layout file; the static startActivity helper opens this screen without a
 * transition animation.
 */
package com.sollerel.jreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.sollerel.jreader.activity.JSherlockActivity;

public class HelpActivity extends JSherlockActivity {
	
	private transient WebView webView;
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl("file:///android_asset/help.htm");
	}

	/**
	 * Simply starts this activity.
	 * */
	public static final void startActivity(final Context context) {
		Intent intent = new Intent(context, HelpActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}
}
