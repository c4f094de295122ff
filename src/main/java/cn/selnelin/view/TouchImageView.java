/*
 * An image view drawn through one matrix. Each new drawable or size change fits the image inside
 * the view at zoom 1; pinches scale it between 1 and mMaxZoom about the fingers; one-finger drags
 * pan it only when zoomed in; keepInside corrects every change. A tap without movement or a second
 * finger calls performClick, and while zoomed the parent is told not to take the touch.
 */
package cn.selnelin.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可双指缩放、放大后可拖动的图片，单击时响应 OnClickListener
 */
public class TouchImageView extends ImageView {
	/**
	 * Created in setupTouch, after the superclass constructor may already have called
	 * setImageDrawable.
	 */
	private Matrix mMatrix;
	// 相对于适应控件大小时的缩放倍数
	private float mZoom = 1f;
	/**
	 * The upper zoom bound; setMaxZoom affects later pinches only.
	 */
	private float mMaxZoom = 3f;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * The Last values give drag distances; the Down values hold the first touch for the tap test.
	 */
	private float mLastX, mLastY, mDownX, mDownY;
	/**
	 * Set once the current gesture no longer counts as a tap.
	 */
	private boolean mMoved;
	private int mTouchSlop;

	public TouchImageView(Context context) {
		super(context);
		setupTouch(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTouch(context);
	}

	private void setupTouch(Context context) {
		mMatrix = new Matrix();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// With mZoom 2.8 and a factor of 1.2, the product 3.36 is clamped to 3, so the
				// matrix scales by 3/2.8, about 1.07.
				float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
				// Applying the ratio instead of the raw factor keeps the matrix and mZoom in step
				// at the bounds.
				float factor = zoom / mZoom;
				mZoom = zoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
		// This returns early while the view has no width; onSizeChanged fits the image later.
		fitImage();
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// 父类构造函数设置图片时 mMatrix 还未创建
		if (mMatrix != null) {
			fitImage();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A resize resets zoom and pan.
		fitImage();
	}

	/** 图片缩放到刚好放进控件，居中 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
		// The smaller ratio fits the whole image: a 2000x1000 drawable in a 1080x1920 view uses
		// 0.54, which gives 1080x540, moved down 690 to center it.
		float scale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
		// The fitted scale counts as zoom 1, so the zoom limits are relative to it.
		mZoom = 1f;
		setImageMatrix(mMatrix);
	}

	/** 图片小于控件的方向居中，大于控件的方向不留空白 */
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		float dx, dy;
		// When the image is no wider than the view, it is centered horizontally.
		if (rect.width() <= getWidth()) {
			dx = getWidth() / 2f - rect.centerX();
		} else {
			// When wider, any gap at the left or right edge is closed; for example, a left edge at
			// 30 shifts the image by -30.
			dx = rect.left > 0 ? -rect.left : (rect.right < getWidth() ? getWidth() - rect.right : 0);
		}
		if (rect.height() <= getHeight()) {
			dy = getHeight() / 2f - rect.centerY();
		} else {
			dy = rect.top > 0 ? -rect.top : (rect.bottom < getHeight() ? getHeight() - rect.bottom : 0);
		}
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = mDownX = event.getX();
			mLastY = mDownY = event.getY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger means a pinch, never a tap.
			mMoved = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 抬起一根手指后以剩下的手指为准，避免跳动
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			// The image pans only above zoom 1, so at its fitted size it stays in place.
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress() && mZoom > 1f) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				keepInside();
			}
			// Moving further than the system touch slop from the down point cancels the tap.
			if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
				mMoved = true;
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved) {
				// performClick runs the OnClickListener and the accessibility click handling.
				performClick();
			}
			break;
		}
		// 放大后拖动图片时不让父控件(如 ViewPager)抢走触摸
		getParent().requestDisallowInterceptTouchEvent(mZoom > 1f);
		// Returning true keeps the rest of the gesture coming here even when no click listener is
		// set.
		return true;
	}
}
