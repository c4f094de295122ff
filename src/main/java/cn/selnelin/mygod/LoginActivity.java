/*
 * Shows a login form under a custom title bar, restores the saved account, password and checkbox
 * choices from shared preferences, and posts the entered account and password to the server when
 * the login button is clicked. onCreate builds the two-item help list and links the two checkboxes
 * so that auto-login implies remembering the password. It then restores the saved state and
 * installs the click handler. The click handler checks the input, saves or drops the credentials,
 * sends the request and shows a blocking progress dialog. The success callback parses the reply
 * into a region ID and a user ID, stores them with a logged-in flag, sends broadcasts and closes
 * the screen.
 */
package cn.selnelin.mygod;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.applife.RegisterActivity;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.ClearableEditText;
import cn.selnelin.view.MyListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import cn.selnelin.internet.InternetHandler;

public class LoginActivity extends SherlockActivity{
	
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static LoginActivity instance=null;
	
	ClearableEditText editTextCount=null;
	ClearableEditText editTextPassword=null;
	TextView textViewErr=null;
	CheckBox autoLogCB=null;
	Button loginBtn=null;
	CheckBox remPWCB=null;
	MyListView listView=null;
	MyAdapter adapter=null;
	
	public PostData1 postData=null;
	
	/**
	 * Rows for the help list, one map per entry of text, each keyed by "text" so the adapter binds
	 * it to R.id.text.
	 */
	List<HashMap<String, String>> list=new ArrayList<HashMap<String, String>>();
	String []text={"忘记密码","手机快速注册"};
	
	/**
	 * Holds the server reply. It is replaced on each click, and the success callback reads this
	 * field, so it sees the builder of the latest request.
	 */
	private StringBuilder stringBuilder;
	
	public TextView titleView=null;
	public ImageView imageButton1=null;
	public ImageView imageButton2=null;
	
	/**
	 * Must run after the custom title layout is installed, because the title views are looked up
	 * from it.
	 */
	public void TitleOperation(){
		titleView=(TextView)findViewById(R.id.titleTextView);
		imageButton1=(ImageButton)findViewById(R.id.imageButton1);
		imageButton2=(ImageButton)findViewById(R.id.imageButton2);
		titleView.setText("登录");
		
		// onTouch fires on the first motion event of a touch, so the screen closes as soon as the
		// button is pressed rather than on release. Returning false leaves the event unconsumed.
		imageButton1.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LoginActivity.this.finish();
				return false;
			}});
		
		imageButton2.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LoginActivity.this.finish();
				return false;
			}});
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, and setFeatureInt
		// applies the title layout only after setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loginactivity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		TitleOperation();
		
		instance=this;
		
		editTextCount=(ClearableEditText)this.findViewById(R.id.editTextUsername);
		editTextPassword=(ClearableEditText)this.findViewById(R.id.editTextPassword);
		textViewErr=(TextView)this.findViewById(R.id.textViewErr);
		autoLogCB=(CheckBox)this.findViewById(R.id.autoLoginCheckBox);
		remPWCB=(CheckBox)this.findViewById(R.id.remPWCheckBox);
		loginBtn=(Button)this.findViewById(R.id.loginBtn);
		listView=(MyListView)this.findViewById(R.id.loginListView);
		
		for(int i=0;i<text.length;i++){
			HashMap<String, String>map=new HashMap<String, String>();
			map.put("text", text[i]);
			list.add(map);
		}
		adapter=new MyAdapter(this,list,R.layout.text_layout,
										new String[]{"text"},
										new int[]{R.id.text});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions follow the order of text: 0 opens password recovery and 1 opens
				// registration. Any other position does nothing.
				switch(arg2){
					case 0:
						Intent intent=new Intent(LoginActivity.this,FindMyPasswordActivity.class);
						startActivity(intent);
						break;
					case 1:
						Intent intent1=new Intent(LoginActivity.this,RegisterActivity.class);
						startActivity(intent1);
						break;
				}
				
			}});
		
		// Paired by index with valueArray. Both are final so the click handler can capture them,
		// and the placeholder entries of valueArray are overwritten in place before every request.
		final String keyArray[]={"username","password"};
		final String valueArray[]={" "," "};
		
		// Each toggle is saved at once. The two listeners trigger each other through setChecked,
		// so turning on auto-login also turns on remembering, and turning off remembering clears
		// the password and turns off auto-login.
		remPWCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					SharedPreferencesHandler.putBoolean(LoginActivity.this, "IsRemCountPW", true);
				}
				else{
					SharedPreferencesHandler.putBoolean(LoginActivity.this, "IsRemCountPW", false);
					editTextPassword.setText("");
					autoLogCB.setChecked(false);//不记住密码 肯定不会自动登录
				}
			}
		});
		
		autoLogCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					SharedPreferencesHandler.putBoolean(LoginActivity.this, "IsAutoLogin", true);
					remPWCB.setChecked(true);//自动登录 肯定要记住密码
				}
				else{
					SharedPreferencesHandler.putBoolean(LoginActivity.this, "IsAutoLogin", false);
				}
			}
		});
		
		// Both lookups pass true as the fallback, so with no stored choice the boxes start
		// checked. setChecked here fires the listeners above, which write the flags back, and
		// checking auto-login below also checks the remember box.
		if(SharedPreferencesHandler.getBoolean(this, "IsRemCountPW", true)){
			remPWCB.setChecked(true);
			editTextPassword.setText(SharedPreferencesHandler.getString(this, "LogInPW", ""));
		}
		
		editTextCount.setText(SharedPreferencesHandler.getString(this, "LogInCount", ""));
		editTextCount.setSelection(SharedPreferencesHandler.getString(this, "LogInCount", "").length());
		
		if(SharedPreferencesHandler.getBoolean(this, "IsAutoLogin", true)){
			autoLogCB.setChecked(true);
		}
		
		
		loginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
				String temp=editTextCount.getText().toString();
				String temp1=editTextPassword.getText().toString();
				
				// Empty fields stop here with an inline error, and no request is sent.
				if(temp.equals("")||temp1.equals("")){
					textViewErr.setText("账号和密码不能为空");
					textViewErr.setVisibility(View.VISIBLE);
					return;
				}
				else{
					valueArray[0]=temp;
					valueArray[1]=temp1;
					SamDebug.println("登录名："+valueArray[0]);
					// When remembering, both credentials are stored. When unchecked, only the flag
					// is cleared and previously stored values stay.
					if(remPWCB.isChecked()){
						 SharedPreferencesHandler.putString(LoginActivity.this, "LogInCount", valueArray[0]);
						 SharedPreferencesHandler.putString(LoginActivity.this, "LogInPW", valueArray[1]);
						 SharedPreferencesHandler.putBoolean(LoginActivity.this, "IsRemCountPW", true);
					}
					else{
						 SharedPreferencesHandler.putBoolean(LoginActivity.this, "IsRemCountPW", false);
					}
					postData=new PostData1(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=ninelogin",keyArray,valueArray);
					stringBuilder=new StringBuilder();
					stringBuilder.setLength(0);
					postData.postBringString(stringBuilder);
					
						// Not cancelable, so the user waits until one of the two callbacks
						// dismisses it.
						final ProgressDialog progressDialog =new ProgressDialog(LoginActivity.this);
						progressDialog.setMessage("正在登录");
						progressDialog.setCancelable(false);
						progressDialog.show();

					postData.setonPostFail(new PostData1.PostFailListener(){
						@Override
						public void onPostFail() {
							progressDialog.dismiss();
							Toast.makeText(LoginActivity.this, "登录失败,请正确填写账号和密码 并检查网络是否连接", Toast.LENGTH_SHORT).show();
						}});
					
					postData.setonPostOK(new PostData1.PostOKListener(){
						@Override
						public void onPostOK() {
							progressDialog.dismiss();
							// 返回格式: 区域ID#用户ID
							String temp[]=stringBuilder.toString().split("#");
							// split drops trailing empty strings. A reply of 12#345 gives region
							// 12 and user 345, while 12# yields one element and counts as failure,
							// as does a reply without #.
							if(temp.length>1&&temp[1].length()>0){
								Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
								// Compares with the stored user ID before it is overwritten.
								// ChangeCount is therefore broadcast only when a different user
								// logs in, or when no ID was stored yet.
								if(!SharedPreferencesHandler.getString(LoginActivity.this, "UserID", "").equals(temp[1])){
									Intent intent1=new Intent();
									intent1.setAction("ChangeCount");
									LoginActivity.this.sendBroadcast(intent1);
								}
								SharedPreferencesHandler.putString(LoginActivity.this, "UserID", temp[1]);
								SharedPreferencesHandler.putString(LoginActivity.this, "UserBelongRegionID", temp[0]);
								SharedPreferencesHandler.putBoolean(LoginActivity.this, "LonInState", true);
								final Intent intent=new Intent();
								intent.setAction("UpdateMyCountInfo");
								LoginActivity.this.sendBroadcast(intent); //登录成功 发送广播 个人信息界面更新
								Intent intentLogIn=new Intent();
								intentLogIn.setAction("Login");
								LoginActivity.this.sendBroadcast(intentLogIn);
								// The screen closes only on success; after a failure the form
								// stays open for another attempt.
								LoginActivity.this.finish();
							}
							else{
								Toast.makeText(LoginActivity.this, "未获取的登录验证信息", Toast.LENGTH_SHORT).show();
							}
							
							
					
						}});
				}
			}});
	}
}
