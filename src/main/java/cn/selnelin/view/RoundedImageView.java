/*
 * An image view that clips its drawing to a rounded rectangle on each draw. The radius is the set
 * value capped at half the shorter side, so by default a square view shows a circle.
 */
package cn.selnelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片(头像)：未设置圆角半径时显示为圆形，半径最大为短边的一半
 */
public class RoundedImageView extends ImageView {
	/**
	 * The maximum value means the cap below always decides the radius until a smaller one is set.
	 */
	private float mCornerRadius = Float.MAX_VALUE;
	private Path mClipPath = new Path();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(float radius) {
		mCornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 200x100 view with the default radius uses 50, which gives fully rounded ends.
		float radius = Math.min(mCornerRadius, Math.min(getWidth(), getHeight()) / 2f);
		mClipPath.reset();
		mClipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		// save and restore keep the clip limited to this image's drawing.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
