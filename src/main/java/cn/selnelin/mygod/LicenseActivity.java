/*
 * Shows the software license agreement under a custom title bar. The left button closes only this
 * screen; the right button also closes the login and registration screens through their static
 * instance fields, ending the whole sign-up flow.
 */
package cn.selnelin.mygod;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selnelin.applife.R;
import cn.selnelin.applife.RegisterActivity;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * 软件许可协议
 * 
 */

public class LicenseActivity extends SherlockActivity {

	public TextView titleView = null;
	public ImageView imageButton1 = null;
	public ImageView imageButton2 = null;

	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		titleView.setText("软件许可协议");

		imageButton1.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});

		// The right title button is hidden unless made visible here. It finishes the login screen
		// if an instance exists, then the registration screen, then this one.
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(LoginActivity.instance != null){
				LoginActivity.instance.finish();
				}
				RegisterActivity.instance.finish();
				finish();
				return false;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The title feature has to be requested before the content view is set; the title layout
		// is applied right after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		TitleOperation();
	}

}
