/*
 * A Gallery whose fling is turned into one directional key press, so it moves by a single item
 * instead of scrolling by velocity.
 */
package cn.selnelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 一次滑动只翻一张图片的画廊
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 向右滑看上一张，向左滑看下一张
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// True tells the gesture detector the fling was handled.
		return true;
	}
}
