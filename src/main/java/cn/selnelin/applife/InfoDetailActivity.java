/*
 * Shows one yellow-page entry from Intent extras. Empty fields hide their rows, and the phone and
 * mobile rows dial their number on tap. The map row opens SingleStoreMapActivity when both
 * coordinates are present.
 */
package cn.selnelin.applife;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.selnelin.base.BackActivityBase;
import cn.selnelin.mygod.SingleStoreMapActivity;
import cn.selnelin.utils.CommonOperate;

/**
 * 黄页中一条商户信息的详情：名称、地址、电话(点击拨打)、手机(点击拨打)、邮箱、地图位置、简介
 */
public class InfoDetailActivity extends BackActivityBase {

	private String mPhone = "";
	private String mMobile = "";
	private String mLat = "";
	private String mLong = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infodetail_layout);

		Intent intent = getIntent();
		String name = getExtra(intent, "name");
		mPhone = getExtra(intent, "phone");
		mMobile = getExtra(intent, "mobile");
		mLat = getExtra(intent, "lat");
		mLong = getExtra(intent, "long");
		setTitle(name);

		((TextView) findViewById(R.id.infoNameTextView)).setText(name);
		showRow(R.id.infoAddressTextView, "地址：", getExtra(intent, "address"));
		showRow(R.id.infoPhoneTextView, "电话：", mPhone);
		showRow(R.id.infoMobileTextView, "手机：", mMobile);
		showRow(R.id.infoEmailTextView, "邮箱：", getExtra(intent, "email"));
		// The map row is hidden unless both latitude and longitude are non-empty.
		findViewById(R.id.infoMapTextView).setVisibility(
				mLat.equals("") || mLong.equals("") ? View.GONE : View.VISIBLE);

		String ad = getExtra(intent, "ad");
		WebView adWebView = (WebView) findViewById(R.id.infoAdWebView);
		// Whitespace-only HTML counts as empty; otherwise it is loaded with a null base URL as
		// UTF-8 HTML.
		if (ad.trim().equals(""))
			adWebView.setVisibility(View.GONE);
		else
			adWebView.loadDataWithBaseURL(null, ad, "text/html", "utf-8", null);

		// 拨打电话
		findViewById(R.id.infoPhoneTextView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonOperate.startThePhone(InfoDetailActivity.this, mPhone);
			}
		});
		findViewById(R.id.infoMobileTextView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonOperate.startThePhone(InfoDetailActivity.this, mMobile);
			}
		});
		// 查看地图位置
		findViewById(R.id.infoMapTextView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent mapIntent = new Intent(InfoDetailActivity.this, SingleStoreMapActivity.class);
					mapIntent.putExtra("SelectAddr", false);
					mapIntent.putExtra("lon", Double.parseDouble(mLong));
					// Coordinates that do not parse, such as "abc", throw NumberFormatException,
					// which the catch drops, so the tap does nothing.
					mapIntent.putExtra("lat", Double.parseDouble(mLat));
					startActivity(mapIntent);
				} catch (NumberFormatException e) {
				}
			}
		});
	}

	private static String getExtra(Intent intent, String key) {
		// Missing extras become "", so the trim and equals calls on these values never see null.
		String value = intent.getStringExtra(key);
		return value == null ? "" : value;
	}

	/** 有内容时显示该行，否则隐藏 */
	private void showRow(int id, String label, String value) {
		TextView textView = (TextView) findViewById(id);
		// Whitespace-only values hide the row; a hidden row cannot be tapped, so its dial listener
		// never fires.
		if (value.trim().equals(""))
			textView.setVisibility(View.GONE);
		else
			textView.setText(label + value);
	}
}
