/*
 * Shows a web page full screen in a WebView that is built at runtime and added to the container
 * layout. A static open method packs a type and a url into the Intent. initLayout reads them back
 * from saved state or the Intent, swaps in a fixed address for the known settings-row types,
 * normalizes the scheme and prefix, and then loads the page. From there the WebViewClient drives
 * the screen: it toggles iv_loading, closes on a close query parameter, and closes on main-frame
 * or SSL failures.
 */
package com.dalnolin.postcard._main.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.Logger;
import app.permissionui.PermissionActivity;
import app.util.LayoutUtils;

import com.dalnolin.postcard.R;
import com.dalnolin.postcard.common.custom.LoadingDialog;
import com.dalnolin.sdk.annontation.CustomAnnontationInterface;

public class WebActivity extends PermissionActivity {

	@CustomAnnontationInterface.FindView LinearLayout container;
	@CustomAnnontationInterface.FindView View btn_close;
	@CustomAnnontationInterface.FindView TextView tv_title;

	Activity mContext;
	String mURL, mTitle;
	int mType;
	@CustomAnnontationInterface.FindView View iv_loading;
	public static void open(Activity context, int type) {
		open(context, type, null);
	}
	static final int TYPE_EVENT = 0;

	private void onCloseClick(View v) {
		onBackPressed();
	}
	private void onLoadFailed() {
		onBackPressed();
	}

	/**
	 * Saved state wins over the Intent, so after recreation the url that was already resolved and
	 * saved is reused.
	 */
	private void initLayout(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			mType = savedInstanceState.getInt("type");
			mURL = savedInstanceState.getString("url");
		} else {
			mType = getIntent().getIntExtra("type", TYPE_EVENT);
			mURL = getIntent().getStringExtra("url");
		}

		btn_close.setOnClickListener(v->onCloseClick(v));

		// mType holds a layout row id from the caller; each known id replaces whatever url was
		// passed with a fixed address, and any other type keeps the passed url.
		switch (mType) {
			case R.id.layout_terms_of_service:
				mURL = getString(R.string.url_terms_of_service);
				break;
			case R.id.layout_service:
				mURL = getString(R.string.url_privacy);
				break;
			case R.id.layout_privacy_policy:
				mURL = getString(R.string.url_privacy_policy);
				break;
			case R.id.layout_opensource:
				mURL = "http://docs.example:8088/Document/legal_notice.html";
				break;
		}

		// Addresses without a scheme are loaded over http
		if (!mURL.toLowerCase().startsWith("http://") && !mURL.toLowerCase().startsWith("https://")) {
			mURL = "http://" + mURL;
		}
		// Pages on the docs host are read from the postcard.web.url setting
		mURL = mURL.replace("http://docs.example:8088/", System.getProperty("postcard.web.url", "http://docs.example:8088/"));
		Logger.e("mURL / " + mURL);

		WebView webview = new WebView(mContext);

		container.addView(webview);

		WebSettings settings = webview.getSettings();
		// With no cache and no app cache, every open fetches the page fresh.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setLoadWithOverviewMode(true);
		webview.setHorizontalScrollBarEnabled(false);
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.loadUrl(mURL);
		webview.setWebViewClient(new WebViewClient() {

			boolean bIsRunning;

			@Override
			public void onPageFinished(WebView view, String url) {
				LoadingDialog.show(mContext, false);

				iv_loading.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				iv_loading.setVisibility(View.VISIBLE);

				// Pages ask to close this screen through a "close" query parameter
				if (url.contains("?close=y")) {
					// contains matches anywhere in the url, so any address carrying ?close=y
					// closes the screen with the fade transition; ?close=store does the same.
					onBackPressed();
				} else if (url.contains("?close=store")) {
					onBackPressed();
				} else if (url.contains("?close=never")) {
					// Calls finish without the fade override that onBackPressed adds; only the
					// unmatched branch reaches the super call.
					finish();
				} else super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
					WebResourceError error) {
				LoadingDialog.show(mContext, false);
				super.onReceivedError(view, request, error);

				// Failures of images, scripts or frames inside the page are ignored; only a failed
				// top-level page closes the screen.
				if (request.isForMainFrame()) {
					onLoadFailed();
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request,
					WebResourceResponse error) {
				LoadingDialog.show(mContext, false);

				super.onReceivedHttpError(view, request, error);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Logger.e("onReceivedSslError");
				LoadingDialog.show(mContext, false);
				// The default handler cancels the load before the screen closes.
				super.onReceivedSslError(view, handler, error);

				onLoadFailed();
			}

		});

		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// The dialog cannot be cancelled, so OK is the only way out and result.confirm
				// always runs, which lets the page's script continue.
				new AlertDialog.Builder(mContext)
						.setTitle(mTitle).setMessage(message)
						.setPositiveButton(
								android.R.string.ok,
								(dialog, which) -> result.confirm())
						.setCancelable(false).create().show();

				// Returning true tells the WebView this alert is handled, so it shows no dialog of
				// its own.
				return true;
			}

		});

	}

	/**
	 * CLEAR_TOP clears any activities above an existing WebActivity in the task. Request code 1000
	 * lets the caller match the result.
	 */
	public static void open(Activity context, int nType, String url) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("type", nType);
		intent.putExtra("url", url);

		context.startActivityForResult(intent, 1000);
		context.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	public static void open(Activity context, String url) {
		open(context, TYPE_EVENT, url);
	}

	public static void open(Activity context, String title, String url) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("type", -1);
		intent.putExtra("url", url);

		context.startActivityForResult(intent, 1000);
		context.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutUtils.setStatusBarTranslucent(this, true);
		setContentView(R.layout.activity_web);
		setup(this, true, false);
		mContext = WebActivity.this;
		initLayout(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", mType);
		outState.putString("url", mURL);
	}
}
