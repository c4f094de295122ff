/*
 * Binds store rows that show a bold name, a number, and an optional HTML ad rendered in a WebView.
 * The WebView is made non-focusable and non-clickable, and a touch listener forwards a finished
 * tap to the parent ListView as an item click. Without it, taps on the ad area would not select
 * the row. Each row's data is read from the maps by the keys "name", "num" and "ad".
 */
package cn.selnelin.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selnelin.applife.R;

import java.util.HashMap;
import java.util.List;

public class StoreAdapter extends MyAdapterBase {

	private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	private List<HashMap<String, Object>> mListData;

	// 构造函数
	public StoreAdapter(Activity a) {
		super(a);
	}

	public StoreAdapter(Activity context, List<HashMap<String, Object>> data) {
		this(context);
		mInflater = LayoutInflater.from(context);
		mListData = data;

	}

	public int getCount() {
		return mListData.size();// 返回数组的长度
	}

	public Object getItem(int arg0) {
		// The item returned is the index itself, not the row's map.
		return arg0;
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_detail, null);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtName.getPaint().setFakeBoldText(true);
			holder.txtNO = (TextView) convertView.findViewById(R.id.txtNO);

			holder.wvContent = (WebView) convertView
					.findViewById(R.id.wvContent);
			// Keeping the WebView unfocusable and unclickable lets the ListView keep its own focus
			// and row selection.
			holder.wvContent.setFocusable(false);//防止触摸WebView上自动获取焦点
			holder.wvContent.setClickable(false);
			holder.wvContent.setBackgroundColor(Color.TRANSPARENT);// WebView默认是白底黑字。设置背景颜色为透明，方便整体布局设计。
			WebSettings webSettings = holder.wvContent.getSettings();
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置webSettings的属性，使加载网页后效果更理想（网页缩放到合适屏幕）。
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();// 如果持有器缓存的内容不为空就返回它。
		}
		// A new listener is attached on every bind, so a recycled row reports its current position
		// and not the one it was first made for.
		holder.wvContent
				.setOnTouchListener(new WebViewClickListener(
						holder.wvContent, parent, position));//截获触摸事件，将其传递给ListView的ItemClick

		// 为holder设置值

		if (position < mListData.size()) {
			holder.txtName.setText((String) mListData.get(position)
					.get("name"));// 设置持有器的文本内容，即店名
			holder.txtNO.setText((String) mListData.get(position).get("num"));
			// An ad that is blank after trimming collapses the WebView to height 0. Any other ad
			// resets the height to WRAP_CONTENT, so a recycled row that was collapsed before shows
			// its content again.
			if (((String) mListData.get(position).get("ad")).trim().equals("")) {
				holder.wvContent.getLayoutParams().height = 0;
			} else {
				holder.wvContent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				// 使用WebView进行宣传文字部分的富文本显示。
				holder.wvContent.loadDataWithBaseURL(null,
						setHTMLTextColor((String) mListData.get(position)
								.get("ad")), "text/html", "utf-8", null);

			}
		}
		return convertView;
	}

	private final class ViewHolder {
		public TextView txtName;
		public TextView txtNO;
		public WebView wvContent;

	}

	// 用户定义html中字体的效果
	private String setHTMLTextColor(String mHTMLText) {
		// Wraps the ad in a font tag one size smaller; the ad text is inserted as-is, so any
		// markup in it is rendered.
		return "<font size=\"-1\">"
				+ mHTMLText
				+ "</font>";
	}

	/** 实现截获WebView点击发送点击到ListView。 */
	private class WebViewClickListener implements View.OnTouchListener {
		private ViewGroup vg;
		private int position;
		private WebView wv;

		public WebViewClickListener(WebView wv, ViewGroup vg, int position) {
			this.vg = vg;
			this.position = position;
			this.wv = wv;
		}

		public void sendClick() {
			// The parent passed to getView must be a ListView, or this cast throws.
			ListView lv = (ListView) vg;
			lv.performItemClick(wv, position, 0);
		}

		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			// 注意：事件序列：down->...->move->...->cancel或up
			int action = event.getAction();
			// UP and CANCEL are consumed so the WebView does not act on the end of the gesture.
			// Only UP turns into an item click, so a gesture the system cancels selects nothing.
			switch (action) {
			case MotionEvent.ACTION_UP:
				sendClick();
				return true;
			case MotionEvent.ACTION_CANCEL:
				return true;
			default:
				break;
			}
			// Returning false for DOWN and MOVE lets the WebView still receive them.
			return false;
		}
	}

}
