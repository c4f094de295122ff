/*
 * A ViewPager whose touch interception treats an IllegalArgumentException from the pager as not
 * intercepting.
 */
package cn.selnelin.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 多点缩放图片时 ViewPager 会抛出 IllegalArgumentException(pointerIndex out of range)，在这里吞掉
 */
public class HackeyViewPager extends ViewPager {

	public HackeyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// False lets the event go on to the child views.
			return false;
		}
	}
}
