/*
 * Runs the account sign-up screen: the user enters a nickname, an 11-digit phone number, a
 * password and a verification code, then registers through PostData1 requests to
 * InternetHandler.SERVER_URL. Listen wires the buttons. The code button posts the phone number,
 * starts the TimeCount countdown, and switches to a second endpoint after repeated failures. The
 * register button validates the fields, posts them, and on success calls LoginAfterRegister. That
 * method logs in, saves the credentials and IDs through SharedPreferencesHandler, sends broadcasts
 * and opens Register2Activity. An observer on the SMS provider is registered in Init and removed
 * in onDestroy.
 */
package cn.selnelin.applife;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.mygod.LicenseActivity;
import cn.selnelin.mygod.Register2Activity;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.utils.SmsContent;
import cn.selnelin.utils.StringUtil;
import cn.selnelin.utils.TimeCount;

import com.actionbarsherlock.app.SherlockActivity;
import cn.selnelin.internet.InternetHandler;

public class RegisterActivity extends SherlockActivity{
	/**
	 * Set to the activity in Init, so it refers to the most recently created register screen.
	 */
	public static RegisterActivity instance = null;
	
	//控件
	private Button authCodeBtn = null;
	private Button registerBtn = null;
	private EditText authCodeEditText = null;
	
	private EditText countName = null;
	private EditText countEditText = null;
	private EditText passwordEditText = null;
	private CheckBox checkBox = null;
	private ImageView agreementImageView = null;
	private PostData1 authPostData ;
	/**
	 * Keys for the code request; the click handler supplies a value array holding only the phone
	 * number.
	 */
	private String[] authKeyArray = {"phone"};
	private PostData1 registerPostData ;
	/**
	 * Order matters: registerValueArray in the register handler lists nickname, phone, password
	 * and code at the same indices.
	 */
	private String[] registerKeyArray = {"nickname","phone","password","verifyCode"};
	/**
	 * Receives each server reply text. The code path clears it with setLength(0), while the
	 * register path replaces it with a new builder. The register failure listener reads it to
	 * detect "-2" and "-3".
	 */
	private StringBuilder mStringBuilder = new StringBuilder();
	private TimeCount time;
	/**
	 * Exact length the phone field must have before a code is requested; a 10- or 12-character
	 * entry is refused with a toast.
	 */
	private static final int PhoneNumberSize = 11;
	private static final String titleStr = "账号注册";
	
	//私有变量
	String mCountText = "";
	
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	/**
	 * Counts failed code requests. Only on the fourth failure (count 4 > 3) does the fallback
	 * request run, and its success resets the count to 0.
	 */
	private int failCount = 0;
	private SmsContent scontent = null;//短信验证码的观察者
	
	//额外变量
	private Intent intent = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom-title feature is requested before any content is set; setFeatureInt then
		// installs title_layout once setContentView has run.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_view_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		
		// Init binds every view field that the listeners in Listen use, so it must run first.
		Init();
		Listen();
	}
	public void TitleOperation(){
		titleView = (TextView)findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
		titleView.setText("注册");
		// Returning false leaves the touch event unconsumed after the activity is told to finish.
		imageButton1.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}});
	}
	
	private void Init(){
		TitleOperation();
		
		instance = this;
		//初始化控件
		authCodeBtn = (Button)findViewById(R.id.authCodeButton);
		registerBtn = (Button)findViewById(R.id.registerButton);
		countName = (EditText)findViewById(R.id.registerName);
		countEditText = (EditText)findViewById(R.id.registerPhoneNumber);
		passwordEditText = (EditText)findViewById(R.id.passwordEditText);
		authCodeEditText = (EditText)findViewById(R.id.authCodeEditText);
		checkBox = (CheckBox)findViewById(R.id.agreeCheckBox);
		// The agreement box starts checked, so registration passes the agreement check unless the
		// user unticks it.
		checkBox.setChecked(true);
		agreementImageView = (ImageView)findViewById(R.id.agressmentIV);
		
		//初始化参数
		time = new TimeCount(60000L, 1000L, authCodeBtn);
		scontent = new SmsContent(this, new Handler(),authCodeEditText);
		//注册短信变化监听
		this.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, scontent);
		
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(scontent);
		super.onDestroy();
	}
	
	private void Listen(){
		authCodeBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				final String countText = countEditText.getText().toString();
				// Only an entry of exactly 11 characters reaches the network. An empty field asks
				// for a number, and any other length asks for 11 digits.
				if(countText.length() <= 0){
					Toast.makeText(RegisterActivity.this, "请先填写手机号码", Toast.LENGTH_SHORT).show();
				}
				else {
					if(countText.length() != PhoneNumberSize)
						Toast.makeText(RegisterActivity.this, "请填写11位手机号码", Toast.LENGTH_SHORT).show();
					else {
						// Final so the failure listener can send the same phone number to the
						// fallback endpoint.
						final String[] authValueArray = {countText};
						authPostData = new PostData1(
								InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=veridfynew",
								authKeyArray, authValueArray);
						mStringBuilder.setLength(0);
						authPostData.postBringString(mStringBuilder);
						time.start();
						authPostData.setonPostOK(new PostData1.PostOKListener() {
							public void onPostOK() {
								Toast.makeText(RegisterActivity.this, "短信发送成功", Toast.LENGTH_SHORT).show();
							}});
						authPostData.setonPostFail(new PostData1.PostFailListener() {
							public void onPostFail() {
								// On failure the countdown is stopped and its finish step run at
								// once. The failure counter then decides between a plain failure
								// toast and the fallback request.
								time.cancel();
								time.onFinish();
								failCount++;
								if(failCount > 3){
									// Fallback request to a second endpoint with the same phone
									// number. On success its reply text is written into the code
									// field and the failure count is reset.
									authPostData = new PostData1(
											InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=veridfy",
											authKeyArray, authValueArray);
									mStringBuilder.setLength(0);
									authPostData.postBringString(mStringBuilder);
									authPostData.setonPostOK(new PostData1.PostOKListener() {
										public void onPostOK() {
											authCodeEditText.setText(mStringBuilder.toString());
											failCount = 0;
										}
									});
									authPostData.setonPostFail(new PostData1.PostFailListener() {
										public void onPostFail() {
											Toast.makeText(RegisterActivity.this, "验证随机数发送失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
								else 
									Toast.makeText(RegisterActivity.this, "短信发送失败", Toast.LENGTH_SHORT).show();
						}});
					}
				}
			}});
		agreementImageView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				intent = new Intent(RegisterActivity.this, LicenseActivity.class);
				RegisterActivity.this.startActivity(intent);
			}});
		registerBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The nickname is not checked here; phone, code and password must each be
				// non-empty, and the password format and agreement box are checked only after
				// that.
				if(countEditText.getText().toString().equals("") || authCodeEditText.getText().toString().equals("")
					||	passwordEditText.getText().toString().equals("")){
					Toast.makeText(RegisterActivity.this, "请完整填写注册信息", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// A non-zero result from IsCorrectPassWord rejects the password; the toast
				// describes letters, digits and underscore with length 6 to 12.
				if(StringUtil.IsCorrectPassWord(passwordEditText.getText().toString()) != 0){
					Toast.makeText(RegisterActivity.this, "密码格式不正确，只能是字母、数字、下划线，长度6-12位", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(!checkBox.isChecked()){
					Toast.makeText(RegisterActivity.this, "注册必须同意相关协议", Toast.LENGTH_SHORT).show();
					return;
				}
				// Values are read at click time in registerKeyArray order.
				final String[] registerValueArray = {countName.getText().toString(),
						countEditText.getText().toString(),passwordEditText.getText().toString(),authCodeEditText.getText().toString()};
				registerPostData = new PostData1(
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=register",
						registerKeyArray, registerValueArray);
				mStringBuilder = new StringBuilder();
				registerPostData.postBringString(mStringBuilder);
				
				registerPostData.setonPostOK(new PostData1.PostOKListener() {
					
					@Override
					public void onPostOK() {
						Toast.makeText(RegisterActivity.this, "会员注册成功", Toast.LENGTH_SHORT).show();
						LoginAfterRegister();
					}
				});
				registerPostData.setonPostFail(new PostData1.PostFailListener() {
					
					@Override
					public void onPostFail() {
						// The reply text separates known errors: "-2" means the phone number is
						// already registered, "-3" means the nickname is taken, and anything else
						// gets the generic failure toast.
						if(mStringBuilder.toString().equals("-2"))
							Toast.makeText(RegisterActivity.this, "该手机号码已被注册", Toast.LENGTH_SHORT).show();
						else if(mStringBuilder.toString().equals("-3"))
							Toast.makeText(RegisterActivity.this, "该昵称已被使用", Toast.LENGTH_SHORT).show();
						else {
							Toast.makeText(RegisterActivity.this, "会员注册失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}
	/**
	 * Logs in with the phone and password just entered. On success it saves them with the remember
	 * and auto-login flags, stores the IDs from the reply, broadcasts the change and continues to
	 * Register2Activity.
	 */
	private void LoginAfterRegister(){
		String[] keyArray = {"username","password"};
		final String[] valueArray = {countEditText.getText().toString(),
				passwordEditText.getText().toString()};
		PostData1 postData = new PostData1(
			InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=ninelogin",
			keyArray, valueArray);
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.setLength(0);
		postData.postBringString(stringBuilder);
		// The user cannot cancel the dialog; the failure listener dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("提交成功,正在登录,请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		postData.setonPostFail(new PostData1.PostFailListener() {
			@Override
			public void onPostFail() {
				progressDialog.dismiss();
				Toast.makeText(RegisterActivity.this, "登录失败,请正确填写账号和密码 并检查网络是否连接", Toast.LENGTH_SHORT).show();
			}});
		postData.setonPostOK(new PostData1.PostOKListener() {
			@Override
			public void onPostOK() {
				// The reply is split on '#'. For "7#42", temp[0] "7" is stored as
				// UserBelongRegionID and temp[1] "42" as UserID. An empty second part is reported
				// as missing login data and closes the screen.
				String[] temp = stringBuilder.toString().split("#");
				if(temp[1].length() <= 0)
				{
					Toast.makeText(RegisterActivity.this, "未获取的登录验证信息", Toast.LENGTH_SHORT).show();
					RegisterActivity.this.finish();
				}
				else {
					SharedPreferencesHandler.putBoolean(RegisterActivity.this, "IsRemCountPW", true);
					SharedPreferencesHandler.putBoolean(RegisterActivity.this, "IsAutoLogin", true);
					SharedPreferencesHandler.putString(RegisterActivity.this, "LogInCount", valueArray[0]);
					SharedPreferencesHandler.putString(RegisterActivity.this, "LogInPW", valueArray[1]);

					Toast.makeText(RegisterActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
					//动态广播：检测账号是否发生改变
					if(!SharedPreferencesHandler.getString(RegisterActivity.this, "UserID", "").equals(temp[0])){
						intent = new Intent();
						intent.setAction("ChangeCount");
						RegisterActivity.this.sendBroadcast(intent);
					}
					
					SharedPreferencesHandler.putString(RegisterActivity.this, "UserID", temp[1]);
					SharedPreferencesHandler.putString(RegisterActivity.this, "UserBelongRegionID", temp[0]);
					SharedPreferencesHandler.putBoolean(RegisterActivity.this, "LonInState", true);
					// UpdateMyCountInfo and then Login are broadcast after the login state is
					// saved, so the values are already written when the broadcasts go out.
					intent = new Intent();
					intent.setAction("UpdateMyCountInfo");
					RegisterActivity.this.sendBroadcast(intent);
					
					//动态广播：登录
					intent = new Intent();
					intent.setAction("Login");
					RegisterActivity.this.sendBroadcast(intent);

					// RegisterView=true plus the nickname, phone and password are handed to the
					// next screen before this one finishes.
					intent = new Intent(RegisterActivity.this, Register2Activity.class);
					intent.putExtra("RegisterView", true);
					intent.putExtra("nickname", countName.getText().toString());
					intent.putExtra("phoneNum", countEditText.getText().toString());
					intent.putExtra("password", passwordEditText.getText().toString());
					RegisterActivity.this.startActivity(intent);
					RegisterActivity.this.finish();
					RegisterActivity.this.finish();			
				}
			}});
	}
}
