/*
 * Polls camera frames every half second on the main-thread Handler, shows each frame, and runs
 * ZXing on its pixels until a code is read. The scanning flag and the posted runnable start in
 * onResume and stop in onPause. After a successful read, each dialog button either restarts the
 * scan through StartScan or finishes the screen. Text starting with "APPLIFE:" from a user with at
 * least one store in MoreFragment.myStoresList is checked as a coupon against the chosen store
 * through PostData1; any other text is simply shown.
 */
package cn.selnelin.TwoDimensionCodeScan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selnelin.TwoDimensionCodeScan.camera.CameraManager;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.mygod.MoreFragment;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.PostData1.PostFailListener;
import cn.selnelin.utils.PostData1.PostOKListener;
import cn.selnelin.view.TitleBar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫一扫：从摄像头取景解码二维码。优惠券二维码("APPLIFE:券号")由店主在此验证，其他内容显示出来
 */
public class CaptureActivity extends Activity {

	private ImageView previewView = null;
	private Handler handler = new Handler();
	/**
	 * Checked at the top of each run, so a run still queued after pause or after a successful read
	 * does nothing.
	 */
	private boolean scanning = false;
	private ProgressDialog progressDialog = null;

	/** 每半秒取一帧来解码，解出后停止 */
	private Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			if (!scanning) {
				return;
			}
			// When no frame is available, the loop simply tries again 500 ms later.
			Bitmap frame = CameraManager.getFrame();
			if (frame != null) {
				previewView.setImageBitmap(frame);
				String result = Decode(frame);
				if (result != null) {
					// Clear the flag before handling, so polling stays off until StartScan runs
					// from a dialog.
					scanning = false;
					HandleDecode(result);
					return;
				}
			}
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A custom title must be requested before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		previewView = new ImageView(this);
		layout.addView(previewView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		TextView tipView = new TextView(this);
		tipView.setText("将二维码放入取景框内，即可自动扫描");
		layout.addView(tipView);
		setContentView(layout);
		TitleBar.Set(this, "扫一扫");

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在验证,请稍后");
		// Cannot be cancelled, so the dialog stays until one of the verification callbacks
		// dismisses it.
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StartScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both steps are needed: the flag stops a run already in progress, and removeCallbacks
		// drops the one still queued.
		scanning = false;
		handler.removeCallbacks(scanRunnable);
	}

	private void StartScan() {
		scanning = true;
		// Remove any queued run first, so calls from onResume and from dialogs never leave two
		// polling chains.
		handler.removeCallbacks(scanRunnable);
		handler.post(scanRunnable);
	}

	/** 解出的文字，没有码时为null */
	private String Decode(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// RGBLuminanceSource takes the ARGB ints for every pixel, width x height of them, row by
		// row.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			// ZXing signals "no code found", checksum and format errors as subclasses of
			// ReaderException, and all of these become null.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private void HandleDecode(String result) {
		int storeListSize = MoreFragment.myStoresList.size();
		// The "APPLIFE:" prefix is treated as a coupon only for users who own a store; for
		// everyone else it is shown as plain text.
		if (result.startsWith("APPLIFE:") && storeListSize > 0) {
			// "APPLIFE:12345" gives the coupon number "12345".
			final String couponNumStr = result.substring("APPLIFE:".length());
			// A single store is used directly. With several stores the user picks one, and
			// cancelling resumes scanning.
			if (storeListSize == 1) {
				VerifyCoupon(MoreFragment.myStoresList.get(0).get("storeId").toString(), couponNumStr);
			} else {
				// 选择验证的店铺
				String[] storeNames = new String[storeListSize];
				for (int i = 0; i < storeListSize; i++) {
					storeNames[i] = MoreFragment.myStoresList.get(i).get("storeName").toString();
				}
				new AlertDialog.Builder(this).setTitle("选择验证的店铺")
						.setItems(storeNames, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								VerifyCoupon(MoreFragment.myStoresList.get(which).get("storeId").toString(), couponNumStr);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								StartScan();
							}
						}).setCancelable(false).show();
			}
		} else {
			ShowResult("扫描结果", result, "继续扫描", "退出");
		}
	}

	/**
	 * 券验证，同CouponNumInputActivity
	 */
	private void VerifyCoupon(String storeIDStr, String couponNum) {
		progressDialog.show();
		PostData1 postData = new PostData1(
				InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=couponsing",
				new String[] { "storeid", "couponsUsernumber" },
				new String[] { storeIDStr, couponNum });
		// Receives the server's reply text, which the failure listener reads as a code.
		final StringBuilder strBuilder = new StringBuilder();
		postData.postBringString(strBuilder);
		postData.setonPostOK(new PostOKListener() {
			@Override
			public void onPostOK() {
				progressDialog.dismiss();
				ShowResult("券验证", "券验证正确", "再验证", "退出此界面");
			}
		});
		postData.setonPostFail(new PostFailListener() {
			@Override
			public void onPostFail() {
				progressDialog.dismiss();
				String failMsg = "券验证失败";// 网络错误等没有失败码时也有提示
				String failCode = strBuilder.toString();
				// The failure code selects the message, for example "-2" means the coupon belongs
				// to another store. An empty or unknown reply keeps the generic message.
				if (failCode.equals("-1")) {
					failMsg = "券验证失败";
				} else if (failCode.equals("-2")) {
					failMsg = "此优惠券不属于当前店铺";
				} else if (failCode.equals("-3")) {
					failMsg = "当前优惠活动已结束";
				} else if (failCode.equals("-4")) {
					failMsg = "当前优惠号码错误";
				} else if (failCode.equals("-5")) {
					failMsg = "当前优惠券已经使用";
				}
				ShowResult("券验证", failMsg, "再验证", "退出验证");
			}
		});
	}

	/** again: 继续扫描；quit: 退出此界面 */
	private void ShowResult(String title, String message, String again, String quit) {
		// The dialog cannot be dismissed, so one of the two buttons always runs: the negative one
		// resumes scanning, the positive one finishes the screen.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setNegativeButton(again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StartScan();
					}
				}).setPositiveButton(quit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}
}
