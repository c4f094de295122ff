/*
 * Shows a web page from the "url" extra in a WebView, with a close button and a second button.
 * Depending on intent flags, that second button opens the shop-editing screen or a share dialog.
 * Init reads the extras, configures the WebView and loads the page. After each page finishes,
 * addImageClickListner injects a script that routes every img click to a JavaScript prompt tagged
 * IMAGE_PROMPT_TAG. webChromeClient.onJsPrompt catches that prompt and passes the image source to
 * JavaScriptInterface.openImage, which opens a single-image viewer. mURL follows whichever page is
 * loading, so sharing sends the latest page rather than the first one.
 */
package cn.selnelin.mygod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selnelin.applife.MessageImagesViewPagerActivity;
import cn.selnelin.applife.R;
import cn.selnelin.store.SetupStore2Activity;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.utils.Share;

/**
 * The SetJavaScriptEnabled lint warning is suppressed because both the pages and the injected
 * image-click script need JavaScript.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends Activity implements View.OnClickListener {

	private ProgressBar pgLoad;
	private WebView wvContent;
	private ImageView imgErro;
	private ImageButton imageButton1 = null;
	private TextView titleTextView = null;
	private ImageButton imageButton2 = null;
	private Intent intent = null;

	private String mTitle = null;
	private String shareTitle = null;
	private String shareContent = null;
	private String shareImageStr = null;
	/**
	 * Used as the first part of the share title for non-shop shares; it stays null when the intent
	 * has no bbstitle extra.
	 */
	private String tiebaName = null;
	private String mURL;
	/**
	 * Passed on to SetupStore2Activity; it stays empty when the intent has no storeId extra.
	 */
	private String storeIDStr = "";
	/**
	 * When true, the right-hand button shows the 编辑 text and opens SetupStore2Activity instead of
	 * sharing.
	 */
	private boolean isWeidian = false;
	/**
	 * Only matters when isWeidian is false; it switches the share texts to the fixed shop wording.
	 */
	private boolean weidianShare = false;

	/**
	 * Message text that the injected script passes to prompt(); onJsPrompt compares against it to
	 * tell image clicks apart from ordinary page prompts.
	 */
	private static final String IMAGE_PROMPT_TAG = "imagelistner:openImage";
	/**
	 * Created at the end of Init; onJsPrompt ignores image clicks while it is still null.
	 */
	private JavaScriptInterface imageListener = null;

	private WebViewClient webviewClient = new WebViewClient() {
		// Injecting the click script after every finished page gives pages reached by navigation
		// image listeners too, but only for images present at that moment.
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			pgLoad.setVisibility(View.GONE);
			addImageClickListner();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
			try {
				// Keeps mURL on the page now loading, so the share action sends the page the user
				// is on.
				mURL = url;
				pgLoad.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			// Always resends form data when the WebView asks, without asking the user.
			resend.sendToTarget();
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error hides the WebView and shows the error image; nothing in this activity
			// makes the WebView visible again.
			imgErro.setVisibility(View.VISIBLE);
			wvContent.setVisibility(View.GONE);
		}
	};

	private WebChromeClient webChromeClient = new WebChromeClient() {
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			// Moves the bar from 0 to 100, while onPageStarted shows it and onPageFinished hides
			// it.
			pgLoad.setProgress(progress);
		}

		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			// A prompt carrying the tag opens the viewer with defaultValue as the image src and is
			// confirmed, so the page shows no dialog; other prompts get the default handling.
			if (IMAGE_PROMPT_TAG.equals(message)) {
				if (imageListener != null && defaultValue != null) {
					imageListener.openImage(defaultValue);
				}
				result.confirm();
				return true;
			}
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The system title is removed before the content is set, because the layout supplies its
		// own title row.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewcontent_webview);
		Init();
	}

	private void Init() {
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		pgLoad = (ProgressBar) findViewById(R.id.pgLoad);
		wvContent = (WebView) findViewById(R.id.wvContent);
		imgErro = (ImageView) findViewById(R.id.imgErro);
		wvContent.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		intent = getIntent();
		mURL = intent.getStringExtra("url");
		mTitle = intent.getStringExtra("title");
		// Each optional extra is read only when present, so otherwise its field keeps its default.
		if (intent.hasExtra("isWeidian")) {
			isWeidian = intent.getBooleanExtra("isWeidian", false); // 如果是商家微店甩开
		}
		if (intent.hasExtra("storeId")) {
			storeIDStr = intent.getStringExtra("storeId"); // 微店传递店铺ID
		}
		if (intent.hasExtra("weidianShare")) {
			weidianShare = intent.getBooleanExtra("weidianShare", false); // 微店分享
		}
		imageButton1.setOnClickListener(this);
		imageButton2.setOnClickListener(this);
		imageButton1.setImageResource(R.drawable.webview_close_icon);
		imageButton1.setContentDescription("关闭");
		if (isWeidian) {
			imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(this,
					"编辑"));
		} else {
			imageButton2.setImageResource(R.drawable.coupon_share_menuicon);
			imageButton2.setContentDescription("分享");
		}
		imageButton2.setVisibility(View.VISIBLE);

		if (intent.hasExtra("tiecontent")) {
			shareContent = intent.getStringExtra("tiecontent");
		}

		if (intent.hasExtra("shareImage")) {
			shareImageStr = intent.getStringExtra("shareImage");
		}

		if (intent.hasExtra("bbstitle")) {
			tiebaName = intent.getStringExtra("bbstitle");
		}

		if (!TextUtils.isEmpty(mTitle)) {
			titleTextView.setText(mTitle);
		} else {
			titleTextView.setText("");
		}
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.getSettings().setSupportZoom(true);
		wvContent.getSettings().setBuiltInZoomControls(true);
		wvContent.getSettings().setDomStorageEnabled(true); // data缓存数据
		wvContent.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		// Starts the page at 100 percent zoom.
		wvContent.setInitialScale(100);
		wvContent.requestFocus();
		wvContent.setWebViewClient(webviewClient);
		wvContent.setWebChromeClient(webChromeClient);
		wvContent.setDownloadListener(new webViewDownLoadListener());

		WebSettings webSettings = wvContent.getSettings();
		webSettings.setSavePassword(false);
		wvContent.setFocusable(true);
		wvContent.loadUrl(mURL);
		// This object is reached only through the prompt bridge in onJsPrompt, not through
		// addJavascriptInterface.
		imageListener = new JavaScriptInterface(this);
		// Removes these built-in JavaScript interface names so pages cannot reach them.
		wvContent.removeJavascriptInterface("searchBoxJavaBridge_");
		wvContent.removeJavascriptInterface("accessibility");
		wvContent.removeJavascriptInterface("accessibilityTraversal");

	}

	/**
	 * Runs a script in the current page that defines window.imagelistner if it is absent and sets
	 * each img's onclick to send this.src through prompt with IMAGE_PROMPT_TAG.
	 */
	private void addImageClickListner() {
		// 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
		wvContent.loadUrl("javascript:(function(){"
				+ "if(!window.imagelistner){window.imagelistner={openImage:function(src){prompt('"
				+ IMAGE_PROMPT_TAG + "',src);}};} "
				+ "var objs = document.getElementsByTagName(\"img\"); "
				+ "for(var i=0;i<objs.length;i++)  " + "{"
				+ "    objs[i].onclick=function()  " + "    {  "
				+ "        window.imagelistner.openImage(this.src);  " + "    }"
				+ "  }" + "})()");
	}

	// 注入js函数监听
	public class JavaScriptInterface {

		private Context mContext = null;

		public JavaScriptInterface(Context conxtext) {
			mContext = conxtext;
		}

		/**
		 * Wraps the single src in a one-element array used for both the small and large image
		 * lists, and passes ID 0.
		 */
		public void openImage(String mImageFileSrc) {
			Intent intent = new Intent(WebviewActivity.this,
					MessageImagesViewPagerActivity.class);
			String[] imageUrl = { mImageFileSrc };
			intent.putExtra("MessageImages", imageUrl);
			intent.putExtra("BigImages", imageUrl);
			intent.putExtra("ID", 0);
			mContext.startActivity(intent);
		}

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.imageButton1:
			finish();
			break;
		case R.id.imageButton2:
			// The button's meaning depends on isWeidian, which is fixed once in Init.
			if (isWeidian) { // 商家微店
				intent = new Intent(this, SetupStore2Activity.class);
				intent.putExtra("storeId", storeIDStr);
				intent.putExtra("isWeidian", true);
				startActivity(intent);
			} else { // 分享
				if (weidianShare) {
					// Shop shares overwrite shareContent with a fixed line. Other shares keep
					// tiecontent as the content and build the title from bbstitle and that
					// content; for example, bbstitle A and tiecontent B give the title A@B.
					shareTitle = "【" + mTitle + "@" + "社区名称】这家店铺值得一逛！";
					shareContent = "更多精彩，手指戳戳进来看看，请猛戳！";
				} else {
					shareTitle = tiebaName + "@" + shareContent;
				}
				// A null share image is passed as an empty string.
				if (shareImageStr != null)
					Share.ShowShare(this, shareTitle, shareContent,
							shareImageStr, mURL);
				else
					Share.ShowShare(this, shareTitle, shareContent, "", mURL);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and closes the activity only when no history is
		// left; every key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (wvContent.canGoBack()) {
				wvContent.goBack();
			} else {
				finish();
			}
		}
		return false;
	}

	class webViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are handed to whatever app handles ACTION_VIEW for the URL instead of
			// being saved here.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		// Reloads the current page each time the activity pauses, before the superclass call.
		wvContent.reload();
		super.onPause();

	}
}
