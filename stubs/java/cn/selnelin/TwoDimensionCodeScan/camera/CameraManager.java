/*
 * STAND-IN for the camera device (android.hardware.Camera and its preview frames), which can't be had
 * here: the scanner asks it for the frame the camera sees, and it hands back the picture set in
 * `frame`, or null while there is none.
 */
package cn.selnelin.TwoDimensionCodeScan.camera;

import android.graphics.Bitmap;

public class CameraManager {
	/** the picture in front of the camera */
	public static Bitmap frame = null;

	public static Bitmap getFrame() {
		return frame;
	}
}
