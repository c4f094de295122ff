/*
 * Shows the show_twodimension_activity layout without a title bar, requesting that window feature
 * before setContentView.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import cn.selnelin.applife.R;

public class ShowTwodimensionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.show_twodimension_activity);
	}

}
