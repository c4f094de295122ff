/*
 * Shows the page given by the "url" and "title" extras in a WebView with JavaScript and zoom
 * controls, and a progress bar that follows loading. The close button finishes the screen. The
 * share button appears only when a "share_sms" extra is present and passes its text to ShareBySMS.
 * The back key steps back through the WebView's history before leaving.
 */
package cn.selnelin.applife;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selnelin.utils.ShareBySMS;

/** 显示一个网页(title, url)，有 share_sms 时可分享 */
@SuppressLint("SetJavaScriptEnabled")
public class ViewContentWebviewActivity extends Activity implements View.OnClickListener {

	private ProgressBar pgLoad;
	private WebView wvContent;

	private String mShareContent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewcontent_webview);

		Intent intent = getIntent();
		// Null when the caller passes no "share_sms", which hides the share button.
		mShareContent = intent.getStringExtra("share_sms");

		ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		ImageButton imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		pgLoad = (ProgressBar) findViewById(R.id.pgLoad);
		wvContent = (WebView) findViewById(R.id.wvContent);

		((TextView) findViewById(R.id.titleTextView)).setText(intent.getStringExtra("title"));
		imageButton1.setImageResource(R.drawable.webview_close_icon);
		imageButton1.setContentDescription("关闭");
		imageButton1.setOnClickListener(this);
		imageButton2.setImageResource(R.drawable.coupon_share_menuicon);
		imageButton2.setContentDescription("分享");
		imageButton2.setOnClickListener(this);
		imageButton2.setVisibility(mShareContent == null ? View.GONE : View.VISIBLE);

		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.getSettings().setBuiltInZoomControls(true);
		// Installing a WebViewClient keeps followed links inside this WebView. Its callbacks show
		// the bar when a page starts and hide it when the page finishes.
		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pgLoad.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pgLoad.setVisibility(View.GONE);
			}
		});
		wvContent.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// Progress runs from 0 to 100, matching the bar's default maximum.
				pgLoad.setProgress(progress);
			}
		});
		wvContent.loadUrl(intent.getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		// One listener serves both title buttons, dispatching on the view id.
		if (v.getId() == R.id.imageButton1) {
			finish();
		} else if (v.getId() == R.id.imageButton2) {
			ShareBySMS.share(this, mShareContent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consume back only while there is history to go back through; otherwise the default
		// handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && wvContent.canGoBack()) {
			wvContent.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
