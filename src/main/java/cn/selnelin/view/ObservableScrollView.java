/*
 * A scroll view that reports its vertical offset to Callbacks on every scroll, along with down and
 * up-or-cancel touches, and after each scroll tells a second listener whether the end of the
 * content has been reached.
 */
package cn.selnelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 可监听滚动位置和是否滚动到底部的 ScrollView
 */
public class ObservableScrollView extends ScrollView {
	private Callbacks mCallbacks;
	private OnScrollToBottomListener mOnScrollToBottomListener;

	public interface Callbacks {
		void onScrollChanged(int scrollY);

		void onDownMotionEvent();

		void onUpOrCancelMotionEvent();
	}

	public interface OnScrollToBottomListener {
		void onScrollBottomListener(boolean isBottom);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void setOnScrollToBottomLintener(OnScrollToBottomListener listener) {
		mOnScrollToBottomListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mCallbacks != null) {
			// Only the new vertical offset t is passed on.
			mCallbacks.onScrollChanged(t);
		}
		// The content child's height is needed, so nothing is reported while empty; for example,
		// offset 500 plus height 800 against 1300 of content reports true.
		if (mOnScrollToBottomListener != null && getChildCount() > 0) {
			// 滚动距离加上自身高度达到内容高度即为到底
			mOnScrollToBottomListener.onScrollBottomListener(t + getHeight() >= getChildAt(0).getHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCallbacks != null) {
			// Callbacks hear a touch before the scroll view handles it, and the return value still
			// comes from ScrollView.
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mCallbacks.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mCallbacks.onUpOrCancelMotionEvent();
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
