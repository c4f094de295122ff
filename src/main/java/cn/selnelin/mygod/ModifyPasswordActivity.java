/*
 * Lets the signed-in user change their password. onCreate installs the custom title bar and wires
 * the modify button. The button handler checks the input, then posts the stored user id with the
 * old and new passwords to the server through PostData1. A success toast closes the screen, while
 * a failure toast leaves it open. The second title button closes LogoutActivity.instance as well
 * as this screen.
 */
package cn.selnelin.mygod;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.PostData1.PostFailListener;
import cn.selnelin.utils.PostData1.PostOKListener;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.utils.StringUtil;

import com.actionbarsherlock.app.SherlockActivity;
import cn.selnelin.internet.InternetHandler;

public class ModifyPasswordActivity extends SherlockActivity {
	// 修改密码按钮
	private Button modifyBtn = null;
	// 原密码输入框
	private EditText oldPW = null;
	// 新密码输入框
	private EditText newPW = null;

	// titlebar相关
	public TextView titleView = null;
	public ImageView imageButton1 = null;
	public ImageView imageButton2 = null;

	// titlebar按钮监听器
	public void TitleOperation() {
		// Called from onCreate after title_layout is set as the custom title, so these lookups
		// find the title bar views.
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		titleView.setText("修改密码");
		// onTouch fires on every touch event, including the first press, so the screen closes on
		// touch-down rather than on a full click.
		imageButton1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});

		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Closes the LogoutActivity held in its static field as well as this screen.
				LogoutActivity.instance.finish();
				finish();
				return false;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 设置页面一定要在super.onCreate()之前
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifypwactivity_layout);
		// Must come after setContentView and after requesting FEATURE_CUSTOM_TITLE, so that
		// title_layout fills the custom title area.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		TitleOperation();

		oldPW = (EditText) findViewById(R.id.oldPW);
		newPW = (EditText) findViewById(R.id.newPW);
		modifyBtn = (Button) findViewById(R.id.modifyBtn);
		modifyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldPWStr = oldPW.getText().toString();
				String newPWStr = newPW.getText().toString();
				// The empty check runs first, so a blank field gets the "fill in everything" toast
				// instead of the format toast.
				if (oldPWStr.equals("") || newPWStr.equals(""))
					Toast.makeText(ModifyPasswordActivity.this, "请完整填写上述内容",
							Toast.LENGTH_SHORT).show();
				else {
					// Any nonzero result counts as an invalid new password. The old password is
					// never format-checked, only checked for emptiness.
					if (StringUtil.IsCorrectPassWord(newPWStr) != 0)
						Toast.makeText(ModifyPasswordActivity.this,
								"密码格式不正确，只能是字母、数字、下划线，长度6-12位",
								Toast.LENGTH_SHORT).show();
					else {
						// Keys and values pair by index. "userid" takes the saved "UserID"
						// preference, which is an empty string if nothing was saved.
						String[] keyArray = { "userid", "oldpassword",
								"newpassword" };
						String[] valueArray = {
								SharedPreferencesHandler.getString(
										ModifyPasswordActivity.this, "UserID",
										""), oldPWStr, newPWStr };
						PostData1 postData = new PostData1(
								InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postpassword",
								keyArray, valueArray);
						// The StringBuilder passed in is a fresh buffer that this method never
						// reads again.
						postData.postBringString(new StringBuilder());
						postData.setonPostOK(new PostOKListener() {
							@Override
							public void onPostOK() {
								Toast.makeText(ModifyPasswordActivity.this,
										"修改密码成功", Toast.LENGTH_SHORT).show();
								// The screen closes only on success, so after a failure the user
								// can edit and retry.
								ModifyPasswordActivity.this.finish();
							}
						});
						postData.setonPostFail(new PostFailListener() {

							@Override
							public void onPostFail() {
								Toast.makeText(ModifyPasswordActivity.this,
										"修改密码失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		});
	}
}
