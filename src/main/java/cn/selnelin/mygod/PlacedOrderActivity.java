/*
 * Lets the user write an order for a store and post it together with the store and message IDs
 * passed in the intent. The send button posts storeid, userid, content and newid through
 * PostData1. On success it shows a toast, broadcasts the "PlacedOrder" action and closes the
 * screen; on failure it shows an error and allows another try. While a post is pending, isSending
 * blocks further sends.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;

public class PlacedOrderActivity extends Activity {
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private EditText editText = null;
	private TextView textView = null;
	private Button sendBtn = null;

	/**
	 * True from the moment a post starts until it fails; while it is true the send button does
	 * nothing. Success closes the screen, so the flag is not cleared then.
	 */
	private boolean isSending = false;

	private String mStoreID = "";
	/**
	 * Text shown above the input, from the "newContent" extra.
	 */
	private String mMsgContent = "";
	private String mMsgID = "";

	private Intent intent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placedorder_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();
	}

	/**
	 * Must run after setFeatureInt so the title-bar views exist; a touch on the left button closes
	 * this screen.
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		titleView.setText("下订单");

		imageButton1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				PlacedOrderActivity.this.finish();
				return false;
			}
		});
	}

	public void Init() {
		TitleOperation();
		editText = (EditText) findViewById(R.id.orderDsecEditText);
		textView = (TextView) findViewById(R.id.msgContentTextView);
		sendBtn = (Button) findViewById(R.id.sendButton);

		intent = getIntent();
		mStoreID = intent.getStringExtra("storeID");
		mMsgContent = intent.getStringExtra("newContent");
		mMsgID = intent.getStringExtra("newID");

		textView.setText(mMsgContent);

		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!isSending) {
					String orderStr = editText.getText().toString();
					// Rejects empty text and a single space only; other blank text, such as two
					// spaces, still passes.
					if (orderStr.length() > 0 && !orderStr.equals(" ")) {
						isSending = true;
						// Values line up by index with the field names below: store ID, user ID
						// from preferences (empty if unset), order text and message ID.
						String[] valueArray = new String[] {
								mStoreID,
								SharedPreferencesHandler.getString(
										PlacedOrderActivity.this, "UserID", ""),
								orderStr, mMsgID };
						PostData1 postData = new PostData1(
								InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=userstoremessgin",
								new String[] { "storeid", "userid", "content",
										"newid" }, valueArray);
						postData.postBringString(new StringBuilder());
						postData.setonPostOK(new PostData1.PostOKListener() {

							@Override
							public void onPostOK() {
								Toast.makeText(PlacedOrderActivity.this, "下订单成功",
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								// The "PlacedOrder" action tells any registered receiver that an
								// order was sent.
								intent.setAction("PlacedOrder");
								PlacedOrderActivity.this.sendBroadcast(intent);
								PlacedOrderActivity.this.finish();
							}
						});
						postData.setonPostFail(new PostData1.PostFailListener() {

							@Override
							public void onPostFail() {
								// Clearing the flag lets the send button start a new attempt.
								isSending = false;
								Toast.makeText(PlacedOrderActivity.this, "下订单失败",
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						Toast.makeText(PlacedOrderActivity.this, "请填写订单内容",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
}
