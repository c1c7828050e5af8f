/*
 * Shows one feed item's page inside a WebView, using per-feed browser settings looked up from the
 * feed ID passed in the launching intent. When a cached HTML copy of the page exists, it is themed
 * and loaded with a base URL so relative links resolve. Without a cached copy, or if reading the
 * copy fails, the live URL is loaded instead. A progress bar fades in before loading starts and
 * fades out when the page finishes. The static startActivity helpers write the intent extras that
 * onCreate reads.
 */
package com.sollerel.jreader.activity.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.JSherlockFragmentActivity;
import com.sollerel.jreader.api.AndroidHelper;
import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.api.HTTPHelper;
import com.sollerel.jreader.api.ThemeHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.syncmanager.SyncViewHelper;
import com.sollerel.jreader.syncmanager.SyncViewManagerActivity;
import com.sollerel.jreader.syncmanager.SyncViewSetting;

import java.io.File;
import java.util.Locale;

public class ItemsPreviewActivity extends JSherlockFragmentActivity {

	/**
	 * Extra keys shared by startActivity, which writes them, and onCreate, which reads them.
	 */
	private static final String FEED_ID = "FEED_ID";
	private static final String ITEM_ID = "ITEM_ID";
	private static final String INTENT_PATH = "INTENT_PATH";
	private Intent intent;
	private String pageURL;
	private long itemID;
	private long feedID;
	private transient WebView webView;
	private transient Animation fadeInAnimation;
	private transient Animation fadeOutAnimation;
	private ProgressBar progressBar;
	private SyncViewSetting syncViewSetting;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		intent = getIntent();
		pageURL = intent.getStringExtra(INTENT_PATH);
		// Missing numeric extras default to 0.
		itemID = intent.getLongExtra(ITEM_ID, 0l);
		feedID = intent.getLongExtra(FEED_ID, 0l);

		// With no page path there is nothing to show, but super.onCreate must still run before
		// finish, because Android requires every activity to call it.
		if ((pageURL == null) || (pageURL.length() == 0)) {
			super.onCreate(savedInstanceState);
			finish();
		} else {
			// Browser options come from the effective setting for this feed, so they can differ
			// from one feed to another.
			syncViewSetting = SyncViewHelper.INSTANCE.getEffectiveFeedSetting(feedID);
			// Window features and flags are set before setContentView, because
			// requestWindowFeature fails once content has been set.
			if (syncViewSetting.builtInBrowserHideTitle) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			if (syncViewSetting.builtInBrowserFScreen) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_items_preview);

			fadeInAnimation = new AlphaAnimation(0f, 1f);
			fadeInAnimation.setInterpolator(new DecelerateInterpolator());
			fadeInAnimation.setDuration(500L);
			fadeOutAnimation = new AlphaAnimation(1f, 0f);
			fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
			fadeOutAnimation.setDuration(500L);
			// The bar only becomes GONE when the fade-out ends, so it stays visible while it
			// fades; showProgress relies on this GONE state.
			fadeOutAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(final Animation animation) {
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					progressBar.setVisibility(View.GONE);
				}
			});

			progressBar = (ProgressBar) findViewById(R.id.activity_items_preview_progressBar);
			webView = (WebView) findViewById(R.id.activity_items_preview_webView);
			webView.getSettings().setJavaScriptEnabled(syncViewSetting.builtInBrowserJavascript);
			// Plugins are fully on only when the feed setting allows them; otherwise they load on
			// demand.
			webView.getSettings().setPluginState(syncViewSetting.builtInBrowserPlugins ? WebSettings.PluginState.ON : WebSettings.PluginState.ON_DEMAND);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setSavePassword(false);
			webView.getSettings().setSupportMultipleWindows(false);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					view.loadUrl(url);
					return false;
				}

				@Override
				public void onLoadResource(final WebView view, final String url) {
					super.onLoadResource(view, url);
				}

				@Override
				public void onPageFinished(final WebView view, final String url) {
					// The fade-out starts once the page has finished loading, whether it came from
					// the cache or the live URL.
					hideProgress();
					super.onPageFinished(view, url);
				}
			});

			// The bar is shown before any load call, so it is already visible when onPageFinished
			// hides it.
			showProgress();
			// A null cache path means there is no local copy, so the live URL is loaded.
			final String htmlFilePath = HTTPHelper.INSTANCE.getHTMLCachePath(ItemsPreviewActivity.this, pageURL);
			if (htmlFilePath != null) {
				final File htmlFile = new File(htmlFilePath);
				if (htmlFile.exists()) {
					try {
						// The cached HTML goes through the theme helper before display, so the
						// WebView shows the themed markup.
						final String pageHTML = ThemeHelper.INSTANCE.getThemedHtml(Util.readStringFromFile(htmlFile));
						// take the base URL from the cached page's <base href="..."> tag
						String base = pageHTML.substring(pageHTML.indexOf("<base href=\"") + 12);
						// The base is the text after the 12-character marker <base href=" up to
						// the next double quote.
						base = base.substring(0, base.indexOf('"'));
						// Only an http or https base is used; otherwise the item's own URL serves
						// as the base for relative links.
						if ((base != null) && isWebURL(base)) {
							this.webView.loadDataWithBaseURL(base, pageHTML, "text/html", "utf-8", "");
						} else {
							this.webView.loadDataWithBaseURL(pageURL, pageHTML, "text/html", "utf-8", "");
						}
					} catch (final Exception e) {
						this.webView.loadUrl(pageURL);
					}
				} else {
					this.webView.loadUrl(pageURL);
				}
			} else {
				this.webView.loadUrl(pageURL);
			}
		}
	}

	private static boolean isWebURL(final String url) {
		final String lower = url.trim().toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Runs only while the bar is GONE, so repeated calls do not restart the fade-in;
	 * clearAnimation stops any fade still running first.
	 */
	private void showProgress() {
		if (this.progressBar.getVisibility() == View.GONE) {
			this.progressBar.clearAnimation();
			this.progressBar.setVisibility(View.VISIBLE);
			this.progressBar.startAnimation(fadeInAnimation);
		}
	}

	/**
	 * Leaves visibility unchanged itself; the fade-out listener sets GONE when the animation ends.
	 */
	private void hideProgress() {
		if (this.progressBar.getVisibility() == View.VISIBLE) {
			this.progressBar.clearAnimation();
			this.progressBar.startAnimation(fadeOutAnimation);
		}
	}

	public static final void startActivity(final Context context, final String path, final String itemID, final long mCurFeed) {
		final Intent intent = new Intent(context, ItemsPreviewActivity.class);
		// With an empty or null path, no extras are added, so the started activity finishes at
		// once in onCreate.
		if ((path != null) && (path.length() > 0)) {
			intent.putExtra(INTENT_PATH, path);
			// The item ID arrives as a string and is converted to a signed long before it is
			// stored.
			intent.putExtra(ITEM_ID, GReaderHelper.itemIDStringToSignedLong(itemID));
			intent.putExtra(FEED_ID, mCurFeed);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Same launch flags as the overload above, for a caller that has already built the intent.
	 */
	public static final void startActivity(final Context context, final Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.webView != null) {
			// Loading empty content clears the page that was displayed.
			this.webView.loadData("", "text/html", "utf-8");
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// The current instance finishes and a new one starts with the new intent, so onCreate
		// reads the new extras and settings again.
		finish();
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getSherlock().getMenuInflater().inflate(R.menu.items_preview_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.items_preview_activity_menu_open_in_ext_browser:
				// Hands the page to an external browser and closes this preview.
				AndroidHelper.browserIntent(this, pageURL);
				finish();
				break;
			case R.id.items_preview_activity_menu_sync_view_manager:
				SyncViewManagerActivity.startActivity(this);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
