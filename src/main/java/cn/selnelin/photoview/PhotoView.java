/*
 * A zoomable image for full-size viewing that takes all its gestures from TouchImageView.
 */
package cn.selnelin.photoview;

import android.content.Context;

import cn.selnelin.view.TouchImageView;

/**
 * 查看大图时可缩放的图片
 */
public class PhotoView extends TouchImageView {

	public PhotoView(Context context) {
		super(context);
	}
}
