/*
 * Posts a quick reply to a thread: the thread ID and the ID and name of the person being answered
 * come from the intent, and the typed text is sent with the logged-in user's ID. Success sets
 * MySendCommentFragment.refresh and closes the screen, while failure only shows a toast and keeps
 * the text. The second title button closes this screen and also MyCommentActivity.instance when
 * one is set.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.internet.InternetHandler;

public class FastRelyActivity extends Activity {

	private Intent intent = null;

	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ImageView imageButton2 = null;

	private EditText editText = null;
	private Button sendBtn = null;

	/**
	 * The three values below come from intent extras in Init and are uploaded unchanged with each
	 * reply.
	 */
	private String mainInviteIDStr = "";
	private String beRelyIDStr = "";
	private String beRelyNameStr = "";// 被回复人的名称

	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		titleView.setText("公告详情");

		imageButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Also closing the comment screen behind this one makes the button leave both
				// screens in a single tap.
				if (MyCommentActivity.instance != null) {
					MyCommentActivity.instance.finish();

				}
				FastRelyActivity.this.finish();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fastrely_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		Init();
	}

	private void Init() {
		TitleOperation();

		intent = getIntent();
		// The extras "zhutieid", "faid" and "faname" map to the uploaded fields tieid, huifuuserid
		// and huiname.
		mainInviteIDStr = intent.getStringExtra("zhutieid");
		beRelyIDStr = intent.getStringExtra("faid");
		beRelyNameStr = intent.getStringExtra("faname");

		editText = (EditText) findViewById(R.id.commentContentEditText);
		sendBtn = (Button) findViewById(R.id.senBtn);

		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String commentStr = editText.getText().toString();

				// Only an empty string or a single space is rejected; two or more spaces are sent.
				if (commentStr.length() <= 0 || commentStr.equals(" ")) {
					Toast.makeText(FastRelyActivity.this, "请填写评论内容",
							Toast.LENGTH_SHORT).show();
				} else {
					// Keys and values are paired by position; the user ID is read from shared
					// preferences at send time and is empty if no "UserID" is stored.
					String[] keyArray = new String[] { "tieid", "userid",
							"tiecontent", "huiname", "huifuuserid" };

					String[] valueArray = new String[] {
							mainInviteIDStr,
							SharedPreferencesHandler.getString(
									FastRelyActivity.this,
									"UserID", ""), commentStr,
							beRelyNameStr, beRelyIDStr };
					PostData1 postData = new PostData1(
							InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postGenTie",
							keyArray, valueArray);
					postData.postBringString(new StringBuilder());
					postData.setonPostOK(new PostData1.PostOKListener() {

						@Override
						public void onPostOK() {
							Toast.makeText(FastRelyActivity.this, "发表评论成功",
									Toast.LENGTH_SHORT).show();
							// The static flag is set before finishing.
							MySendCommentFragment.refresh = true;
							finish();
						}
					});
					postData.setonPostFail(new PostData1.PostFailListener() {

						@Override
						public void onPostFail() {
							// The activity stays open with the text kept, so the user can send
							// again.
							Toast.makeText(FastRelyActivity.this, "发表评论失败",
									Toast.LENGTH_SHORT).show();
						}
					});

				}

			}
		});

	}
}
