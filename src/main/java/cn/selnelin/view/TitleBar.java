/*
 * Installs a custom title layout on an Activity, sets its text and makes its left button finish
 * the Activity.
 */
package cn.selnelin.view;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.selnelin.applife.R;

/**
 * 自定义标题栏(title_layout)：标题文字，左边的按钮关闭界面
 */
public class TitleBar {

	/** 在 setContentView 之后调用(之前要 requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)) */
	public static void Set(final Activity activity, String title) {
		// The title layout's views exist only after this call, so both lookups below must follow
		// it, and both IDs must exist in that layout.
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		((TextView) activity.findViewById(R.id.titleTextView)).setText(title);
		activity.findViewById(R.id.imageButton1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
}
