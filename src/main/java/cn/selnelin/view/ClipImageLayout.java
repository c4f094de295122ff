/*
 * A crop view made of a full-size image child drawn through one shared matrix, a square frame
 * centered in the view, and a dimmed overlay with a white circle or square outline. Loading a
 * bitmap or resizing the view fits the image over the frame; one-finger drags and pinches are
 * posted to the matrix and then corrected so the frame stays covered; clip() maps the frame back
 * through the inverse matrix to cut bitmap pixels. A bitmap must be set before clip() is called.
 */
package cn.selnelin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 头像裁剪：图片可移动与缩放，clip() 返回中间方框内的图片
 */
public class ClipImageLayout extends FrameLayout {
	private ImageView mImageView;
	private Bitmap mBitmap;
	/**
	 * Maps bitmap pixels to view coordinates; fitting, gestures and clipping all share it.
	 */
	private Matrix mMatrix = new Matrix();
	// 边框形状：0 圆形，其它 方形
	private int mBorderShape = -1;
	// 方框离左右两边的距离
	private int mHorizontalPadding;
	/**
	 * The crop square in view coordinates; it stays empty until the first size change.
	 */
	private RectF mFrame = new RectF();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ScaleGestureDetector mScaleDetector;
	/**
	 * The previous pointer position, used to turn move events into drag distances.
	 */
	private float mLastX, mLastY;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 20dp converted to pixels, for example 40 px at density 2.
		mHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				getResources().getDisplayMetrics());
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = detector.getScaleFactor();
				// Scaling about the fingers' focus point keeps the spot under them still, and the
				// check below may then enlarge or shift the image back over the frame.
				mMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
				keepFrameCovered();
				return true;
			}
		});
	}

	public void setClipImageViewScr(Bitmap bitmap) {
		mBitmap = bitmap;
		mImageView.setImageBitmap(bitmap);
		// This has no effect until the view has a size; onSizeChanged fits the image again then.
		fitFrame();
	}

	public void setClipImageBorderShape(int shape) {
		mBorderShape = shape;
		// invalidate makes dispatchDraw redraw the overlay in the new shape.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A 400x600 view with 40 px padding gives side 320 and the frame (40,140)-(360,460).
		int side = Math.min(w, h) - 2 * mHorizontalPadding;
		mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
		// A resize drops any zoom or pan the user applied and fits the image again.
		fitFrame();
	}

	/** 图片缩放到刚好盖住方框，居中 */
	private void fitFrame() {
		if (mBitmap == null || mFrame.width() <= 0) {
			return;
		}
		// Taking the larger ratio makes the image's shorter side fill the frame: an 800x600 bitmap
		// in a 320 frame uses max(0.4, 0.533) = 0.533, which gives 426.7x320.
		float scale = Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
		mMatrix.setScale(scale, scale);
		// Centers the scaled image on the frame; in that example the x offset is 200 - 213.3 =
		// -13.3.
		mMatrix.postTranslate(mFrame.centerX() - mBitmap.getWidth() * scale / 2,
				mFrame.centerY() - mBitmap.getHeight() * scale / 2);
		mImageView.setImageMatrix(mMatrix);
	}

	/** 图片不能小于方框，也不能移出方框 */
	private void keepFrameCovered() {
		if (mBitmap == null) {
			return;
		}
		// The bitmap's bounds mapped through the matrix give its current on-screen rectangle.
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(rect);
		// If the image is smaller than the frame in either direction, it is scaled up about the
		// frame center by the needed ratio and its bounds are mapped again.
		if (rect.width() < mFrame.width() || rect.height() < mFrame.height()) {
			float scale = Math.max(mFrame.width() / rect.width(), mFrame.height() / rect.height());
			mMatrix.postScale(scale, scale, mFrame.centerX(), mFrame.centerY());
			rect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(rect);
		}
		// Any edge that has moved inside the frame is shifted back onto it; if both edges of one
		// axis qualify, the later check sets the shift.
		float dx = 0, dy = 0;
		if (rect.left > mFrame.left) dx = mFrame.left - rect.left;
		if (rect.right < mFrame.right) dx = mFrame.right - rect.right;
		if (rect.top > mFrame.top) dy = mFrame.top - rect.top;
		if (rect.bottom < mFrame.bottom) dy = mFrame.bottom - rect.bottom;
		mMatrix.postTranslate(dx, dy);
		mImageView.setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event reaches the scale detector first, so pinches update mMatrix before drag
		// handling.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 抬起一根手指后以剩下的手指为准，避免跳动
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			// The image is dragged only with one finger and no pinch in progress, so the two
			// gestures never move it at the same time.
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				keepFrameCovered();
			}
			// The position is updated on every move, even during a pinch, so a later drag starts
			// from where the finger is now.
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// Every event is consumed so the rest of the gesture keeps arriving here.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children draw first, so the overlay covers the image.
		super.dispatchDraw(canvas);
		// 方框外加一层半透明的黑色，再画白色的边框
		Path path = new Path();
		// Even-odd filling turns the inner shape into a hole: the outer rectangle is dimmed and
		// the frame area is left clear.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		if (mBorderShape == 0) {
			path.addCircle(mFrame.centerX(), mFrame.centerY(), mFrame.width() / 2, Path.Direction.CW);
		} else {
			path.addRect(mFrame, Path.Direction.CW);
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xaa000000);
		canvas.drawPath(path, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		// The stroke width is 2 pixels, not dp.
		mPaint.setStrokeWidth(2);
		mPaint.setColor(Color.WHITE);
		if (mBorderShape == 0) {
			canvas.drawCircle(mFrame.centerX(), mFrame.centerY(), mFrame.width() / 2, mPaint);
		} else {
			canvas.drawRect(mFrame, mPaint);
		}
	}

	/**
	 * 裁剪出方框内的图片
	 */
	public Bitmap clip() {
		Matrix inverse = new Matrix();
		// The inverse maps view coordinates back to bitmap pixels.
		mMatrix.invert(inverse);
		RectF src = new RectF(mFrame);
		// With scale 0.533 and offset (-13.3,140), the frame (40,140)-(360,460) maps to about
		// (100,0)-(700,600).
		inverse.mapRect(src);
		// Rounding and clamping keep the rectangle inside the bitmap, since createBitmap throws on
		// bounds outside it.
		int left = Math.max(0, Math.round(src.left));
		int top = Math.max(0, Math.round(src.top));
		int right = Math.min(mBitmap.getWidth(), Math.round(src.right));
		int bottom = Math.min(mBitmap.getHeight(), Math.round(src.bottom));
		// The circle shape changes only the drawing; the result is the square's pixels in both
		// shapes.
		return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
	}
}
