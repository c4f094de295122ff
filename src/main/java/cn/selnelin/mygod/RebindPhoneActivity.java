/*
 * Phone re-binding in two steps. The code button checks for an 11-character number, posts it to
 * veridfynew and starts a 60-second countdown on the button, ending the countdown if the post
 * fails. The rebind button posts user id, new phone and code to rebindphone. On success it stores
 * the phone as the login account, broadcasts UpdateMyCountInfo, finishes LogoutActivity.instance
 * if set, and closes; on failure it maps the reply text to a message.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.utils.TimeCount;
import cn.selnelin.view.TitleBar;

/** 更换绑定的手机号：新号码收到短信验证码后提交 */
public class RebindPhoneActivity extends Activity {
	/**
	 * Only the length is checked here, so any 11 characters pass.
	 */
	private static final int PhoneNumberSize = 11;

	private EditText phoneEditText = null;
	private EditText authCodeEditText = null;
	private Button authCodeBtn = null;
	private Button rebindBtn = null;
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rebindphone_layout);
		TitleBar.Set(this, "更换手机号");

		Init();
		Listen();
	}

	private void Init() {
		phoneEditText = (EditText) findViewById(R.id.rebindPhoneEditText);
		authCodeEditText = (EditText) findViewById(R.id.rebindAuthCodeEditText);
		authCodeBtn = (Button) findViewById(R.id.rebindAuthCodeButton);
		rebindBtn = (Button) findViewById(R.id.rebindButton);
		// 60000 ms in total with 1000 ms ticks, i.e. 60 one-second steps shown on authCodeBtn.
		time = new TimeCount(60000L, 1000L, authCodeBtn);
	}

	private void Listen() {
		// 获取验证码
		authCodeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneStr = phoneEditText.getText().toString();
				if (phoneStr.length() != PhoneNumberSize) {
					Toast.makeText(RebindPhoneActivity.this, "请填写11位手机号码", Toast.LENGTH_SHORT).show();
					return;
				}
				PostData1 postData = new PostData1(
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=veridfynew",
						new String[] { "phone" }, new String[] { phoneStr });
				postData.postBringString(new StringBuilder());
				// The countdown starts as soon as the request is issued, before any result is
				// known.
				time.start();
				postData.setonPostOK(new PostData1.PostOKListener() {
					public void onPostOK() {
						Toast.makeText(RebindPhoneActivity.this, "短信发送成功", Toast.LENGTH_SHORT).show();
					}
				});
				postData.setonPostFail(new PostData1.PostFailListener() {
					public void onPostFail() {
						// cancel stops the ticks, and the direct onFinish call runs TimeCount's
						// finish step at once instead of waiting out the 60 seconds.
						time.cancel();
						time.onFinish();
						Toast.makeText(RebindPhoneActivity.this, "短信发送失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		// 提交绑定
		rebindBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phoneStr = phoneEditText.getText().toString();
				String codeStr = authCodeEditText.getText().toString();
				// Both an 11-character phone and a non-empty code are required before anything is
				// sent.
				if (phoneStr.length() != PhoneNumberSize || codeStr.equals("")) {
					Toast.makeText(RebindPhoneActivity.this, "请填写新手机号码和验证码", Toast.LENGTH_SHORT).show();
					return;
				}
				// Receives the server reply text, which the failure listener reads to choose its
				// message.
				final StringBuilder stringBuilder = new StringBuilder();
				PostData1 postData = new PostData1(
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=rebindphone",
						new String[] { "userid", "phone", "verifyCode" },
						new String[] { SharedPreferencesHandler.getString(RebindPhoneActivity.this, "UserID", ""),
								phoneStr, codeStr });
				postData.postBringString(stringBuilder);
				postData.setonPostOK(new PostData1.PostOKListener() {
					public void onPostOK() {
						Toast.makeText(RebindPhoneActivity.this, "手机号更换成功", Toast.LENGTH_SHORT).show();
						// 登录账号即手机号
						SharedPreferencesHandler.putString(RebindPhoneActivity.this, "LogInCount", phoneStr);
						// 通知更新我的界面信息
						Intent intent = new Intent();
						intent.setAction("UpdateMyCountInfo");
						sendBroadcast(intent);
						// Finishes the LogoutActivity held in the static instance field, if it is
						// set, together with this screen.
						if (LogoutActivity.instance != null)
							LogoutActivity.instance.finish();
						finish();
					}
				});
				postData.setonPostFail(new PostData1.PostFailListener() {
					public void onPostFail() {
						// Replies "-2" and "-4" get their own messages; any other reply, including
						// an empty one, gets the generic failure text.
						if (stringBuilder.toString().equals("-2"))
							Toast.makeText(RebindPhoneActivity.this, "该手机号码已被注册", Toast.LENGTH_SHORT).show();
						else if (stringBuilder.toString().equals("-4"))
							Toast.makeText(RebindPhoneActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(RebindPhoneActivity.this, "手机号更换失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
