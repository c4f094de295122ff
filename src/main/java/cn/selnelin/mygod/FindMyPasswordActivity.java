/*
 * Runs the forgotten-password flow in two requests. The auth button checks the phone number and
 * posts it to ask for a verification code. It also starts a countdown on that button. The send
 * button posts the code, the new password and the phone number to reset the password. An SMS
 * content observer is registered in Init and removed in onDestroy; it is given the code field. The
 * code request's reply goes into a shared StringBuilder, which is read when that request fails.
 */
package cn.selnelin.mygod;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SmsContent;
import cn.selnelin.utils.StringUtil;
import cn.selnelin.utils.TimeCount;
import cn.selnelin.view.ClearableEditText;

import com.actionbarsherlock.app.SherlockActivity;
import cn.selnelin.internet.InternetHandler;

public class FindMyPasswordActivity extends SherlockActivity {

	private ClearableEditText bindPhone = null;//绑定的手机号
	private EditText authCode = null;//验证码
	private ClearableEditText password = null;//新密码
	
	private Button authBtn = null;//发送验证码按钮
	private Button sendBtn = null;//点击提交按钮
	public TextView titleView = null;//标题名
	public ImageView imageButton1 = null;//左图标
	public ImageView imageButton2 = null;//右图标
	
	/**
	 * Shared reply buffer for the code request; it is cleared before each request, so the failure
	 * check reads only the latest reply.
	 */
	private StringBuilder strBuilder = new StringBuilder();
	private TimeCount time = null;
	/**
	 * Registered against the SMS provider in Init and unregistered in onDestroy; the two calls
	 * must stay paired.
	 */
	private SmsContent smsContent = null;//短信验证码的观察者
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findmypassword_layout);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		
		Init();
		Listen();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public void TitleOperation(){
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		
		titleView.setText("忘记密码");
		
		// The activity finishes on the first touch event, not on a completed click; returning
		// false leaves the event unconsumed. Both title icons behave the same way.
		imageButton1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});
		
		
		imageButton2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});
	}

	private void Init(){
		TitleOperation();
		bindPhone = (ClearableEditText) findViewById(R.id.bindPhoneNumET);
		authCode = (EditText) findViewById(R.id.authET);
		password = (ClearableEditText) findViewById(R.id.passwordEditText);
		authBtn = (Button) findViewById(R.id.authButton1);
		sendBtn = (Button) findViewById(R.id.sendButton);
		
		// Built with 60000 and 1000 and the auth button; started for each code request and
		// cancelled when that request fails.
		time = new TimeCount(60000, 1000, authBtn);
		
		//向手机短信表注册观察者来实现监听短信的的验证码 
		smsContent = new SmsContent(this, new Handler(), authCode);
		getContentResolver().
			  registerContentObserver(Uri.parse("content://sms/"), true, smsContent);
	}

	@Override
	protected void onDestroy() {
		// Removes the observer registered in Init before the activity is torn down.
		getContentResolver().unregisterContentObserver(smsContent);
		super.onDestroy();
	}

	private void Listen(){
		//获取验证码按钮点击
		authBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNum = bindPhone.getText().toString();
				
				// Only the length is checked: an empty box and, say, a 10-character number each
				// get their own toast; any 11 characters are accepted.
				if (phoneNum.length() <= 0) {
					Toast.makeText(FindMyPasswordActivity.this, "请先填写手机号码", Toast.LENGTH_SHORT).show();
				}else if (phoneNum.length() != 11) {
					Toast.makeText(FindMyPasswordActivity.this, "请填写11位手机号码", Toast.LENGTH_SHORT).show();
				}else {
					String[] authKeyArray = {"phone"};
					String[] authValueArray = {phoneNum};
					PostData1 authPostData = new PostData1(
					 InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=veridfynewpass",
					 authKeyArray,authValueArray);
					
					// The countdown starts before the request is sent, so the button counts down
					// whatever the outcome.
					time.start();
					strBuilder.setLength(0);
					
					authPostData.postBringString(strBuilder);
					authPostData.setonPostOK(new PostData1.PostOKListener() {
						
						@Override
						public void onPostOK() {
							Toast.makeText(FindMyPasswordActivity.this, "短信发送成功", Toast.LENGTH_SHORT).show();
						}
					});
					
					authPostData.setonPostFail(new PostData1.PostFailListener() {
						
						@Override
						public void onPostFail() {
							// Cancels the timer, then calls onFinish directly, so its
							// end-of-countdown work runs at once.
							time.cancel();
							time.onFinish();
							
							// Only the replies "-1" and "-2" produce a message; any other failure
							// reply shows nothing.
							if (strBuilder.toString().equals("-1")) {
								Toast.makeText(FindMyPasswordActivity.this,
										"短信发送失败", Toast.LENGTH_SHORT).show();
							}else if (strBuilder.toString().equals("-2")) {
								Toast.makeText(FindMyPasswordActivity.this,
										"电话号码未注册", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
		
		//提交按钮点击
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumStr = bindPhone.getText().toString();//获取绑定的手机号
				String authCodeStr = authCode.getText().toString();//获取验证码
				String passwordStr = password.getText().toString();//获取新密码
				
				// All three fields must be non-empty before the password format is checked.
				if (phoneNumStr.length() > 0 && authCodeStr.length() > 0
					&& passwordStr.length() > 0) {
					// Any non-zero result from IsCorrectPassWord counts as an invalid password,
					// and nothing is posted.
					if (StringUtil.IsCorrectPassWord(passwordStr) != 0) {
						Toast.makeText(FindMyPasswordActivity.this, "密码格式不正确，只能是字母、数字、下划线，长度6-12位", Toast.LENGTH_SHORT).show();
					}else {
						// Keys and values are matched by position: verifyCode gets the typed code,
						// password the new password, phone the number.
						String[] keyArray = {"verifyCode","password","phone"};
						String[] valueArray = {authCodeStr,passwordStr,phoneNumStr};
						PostData1 postData = new PostData1(
								 InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postFindm",
								 keyArray, valueArray);
						
						// A fresh builder is passed, and this flow never reads the reply text;
						// only the OK and fail callbacks matter.
						postData.postBringString(new StringBuilder());
						
						postData.setonPostOK(new PostData1.PostOKListener() {
							
							@Override
							public void onPostOK() {
								Toast.makeText(FindMyPasswordActivity.this, "找回密码成功,"
													+ "请用刚才输入的密码进行登录", Toast.LENGTH_SHORT).show();
								finish();
							}
						});
						
						postData.setonPostFail(new PostData1.PostFailListener() {
							
							@Override
							public void onPostFail() {
								Toast.makeText(FindMyPasswordActivity.this, "找回密码成功失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}else {
					Toast.makeText(FindMyPasswordActivity.this, "请完善填写上述信息", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
