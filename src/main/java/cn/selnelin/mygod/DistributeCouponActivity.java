/*
 * Lets the user publish a coupon for the store passed in the intent, with an image, a title, an
 * expiry date, an optional count and a description. Init wires the views and listeners. The image
 * popup starts either the camera or a content picker, and onActivityResult resizes the returned
 * picture, saves a copy and records that copy's path in couponImagePath. The date dialog fills
 * couponDate for display and timestampStr for upload. The publish button requires image, title and
 * date, then sends every field plus the image through PostData1, broadcasting a refresh and
 * closing on success.
 */
package cn.selnelin.mygod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.Paipai.PaipaiFileUtils;
import cn.selnelin.TimeSelecter.ScreenInfo;
import cn.selnelin.TimeSelecter.WheelMain;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SamDate;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.utils.UriHandler;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DistributeCouponActivity extends Activity {

	/**
	 * Request codes that tell the camera result apart from the content-picker result in
	 * onActivityResult.
	 */
	private static final int TAKE_PIC = 1;
	private static final int PIC_ALBUM = 0;

	private TextView titleView = null;
	private ImageView imageButton1 = null;

	private ImageView couponImage = null;
	private TextView storeName = null;
	private EditText couponTitle = null;
	private EditText couponDate = null;
	private EditText couponCount = null;
	private EditText couponDesc = null;
	private Button distributeBtn = null;

	private Intent intent = null;

	/**
	 * Taken from the "storeID" intent extra and uploaded as the storeid field.
	 */
	private String storeIDStr = "";
	private PostData1 postData = null;
	/**
	 * Stays empty until an image has been resized and saved, and while empty the publish button
	 * refuses to send.
	 */
	private String couponImagePath = "";
	/**
	 * The activity window's attributes, captured once in Init; the popup lowers its alpha to dim
	 * the screen and every close path sets it back to 1.
	 */
	private WindowManager.LayoutParams lp;

	WheelMain wheelMain;
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Filled only by the date dialog, at the same moment couponDate gets its text, and uploaded as
	 * couponsDue.
	 */
	private String timestampStr = "";

	/**
	 * Source path of the last picked or captured image; for the camera it is also kept in shared
	 * preferences.
	 */
	private String tempPath = "";
	private ProgressDialog progressDialog = null;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, and the custom title layout
		// can only be installed after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.distributecoupon_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		Init();
	}

	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);

		titleView.setText("发布优惠券");

		imageButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void Init() {
		TitleOperation();
		couponImage = (ImageView) findViewById(R.id.selectCouponImage);
		storeName = (TextView) findViewById(R.id.couponStoreNameTextView);
		couponTitle = (EditText) findViewById(R.id.couponTitleEditText);
		couponDate = (EditText) findViewById(R.id.couponDateEditText);
		couponCount = (EditText) findViewById(R.id.couponCountEditText);
		couponDesc = (EditText) findViewById(R.id.couponDescEditText);
		distributeBtn = (Button) findViewById(R.id.distributeBtn);

		couponDate.setFocusable(false);// 优惠券有效期只能选择，不能手动输入
		couponTitle.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);// 多行文本输入
		couponCount.setInputType(InputType.TYPE_CLASS_NUMBER);// 优惠券发放数量只能输入数字
		couponDesc.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);// 多行文本输入

		intent = getIntent();
		// storeName only displays the "storename" extra; the ID is what gets uploaded.
		storeIDStr = intent.getStringExtra("storeID");
		storeName.setText(intent.getStringExtra("storename"));

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在发布...");

		couponImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new PicPopupWindow(DistributeCouponActivity.this, couponImage);
			}
		});

		lp = getWindow().getAttributes();

		distributeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String couponTitleStr = couponTitle.getText().toString();
				String couponDateStr = couponDate.getText().toString();
				String couponCountStr = couponCount.getText().toString();
				String couponDescStr = couponDesc.getText().toString();

				// Image, title and date are required, count and description are not; the date
				// check reads the text field, which only the date dialog can fill because it is
				// not focusable.
				if (TextUtils.isEmpty(couponImagePath)
						|| TextUtils.isEmpty(couponTitleStr)
						|| TextUtils.isEmpty(couponDateStr)) {
					Toast.makeText(DistributeCouponActivity.this, "请完善优惠券信息",
							Toast.LENGTH_SHORT).show();
				} else {

					// An empty count is uploaded as "0".
					if (TextUtils.isEmpty(couponCountStr)) {
						couponCountStr = "0";
					}

					// Keys and values are paired by position, so both arrays must keep the same
					// order; the saved image path goes in the separate file array.
					postData = new PostData1(
							InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=couponsAdd",
							new String[] { "storeid", "couponsTitle",
									"couponsDue", "couponsNumber",
									"couponsDescribe" },
							new String[] { storeIDStr, couponTitleStr,
									timestampStr, couponCountStr,
									couponDescStr },
							new String[] { couponImagePath });
					postData.postImageString(new StringBuilder());

					if (progressDialog != null) {
						progressDialog.show();
					}

					postData.setonPostOK(new PostData1.PostOKListener() {

						@Override
						public void onPostOK() {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							// The intent field is reused for the broadcast, so any receiver
							// registered for this action is notified before the screen closes.
							intent = new Intent();
							intent.setAction("RefreshMyStoreCoupon");
							sendBroadcast(intent);
							Toast.makeText(DistributeCouponActivity.this,
									"优惠券发布成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					postData.setonPostFail(new PostData1.PostFailListener() {

						@Override
						public void onPostFail() {
							// On failure the form stays open with its input intact, so pressing
							// publish again resends everything.
							Toast.makeText(DistributeCouponActivity.this,
									"优惠券发布失败", Toast.LENGTH_SHORT).show();
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					});
				}
			}
		});

		couponDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater
						.from(DistributeCouponActivity.this);
				final View timepickerview = inflater.inflate(
						R.layout.timepicker, null);
				ScreenInfo screenInfo = new ScreenInfo(
						DistributeCouponActivity.this);
				// A fresh picker is built on every tap and set to today; Calendar.MONTH is
				// zero-based (March gives 2) and is passed on unchanged.
				wheelMain = new WheelMain(timepickerview, false);
				wheelMain.screenheight = screenInfo.getHeight();
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				wheelMain.initDateTimePicker(year, month, day, 0, 0);
				new AlertDialog.Builder(DistributeCouponActivity.this)
						.setTitle("选择有效期限")
						.setView(timepickerview)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// An empty result is treated as a date in the past, so
										// neither field changes and the dialog can be reopened.
										String temp = wheelMain.getTime1();
										if (TextUtils.isEmpty(temp)) {
											Toast.makeText(
													DistributeCouponActivity.this,
													"您选择的时间穿越到过去了...,请重新选择",
													Toast.LENGTH_SHORT).show();
										} else {
											// Appending 23:59:59 makes the uploaded expiry the
											// last second of the chosen day, so the coupon stays
											// valid for that whole day; temp must be in the form
											// SamDate.getTimestamp parses.
											timestampStr = SamDate
													.getTimestamp(temp
															+ "23时59分59秒");
											couponDate.setText(temp);// 设置优惠券的有效时间
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		});
	}

	// 弹出拍照对话框
	@SuppressLint("InflateParams")
	public class PicPopupWindow extends PopupWindow {

		/**
		 * The popup is shown at the top of the given view as soon as it is constructed, so
		 * creating it is enough to open it; the window is dimmed to 0.3 while it is up.
		 */
		public PicPopupWindow(Context context, View parent) {
			super(context);
			View view = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.paipai_popup, null);

			setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			setTouchable(true);
			// A background drawable is set so that touches outside the popup can dismiss it
			// together with setOutsideTouchable.
			setBackgroundDrawable(new BitmapDrawable());
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.TOP, 0, 0);
			update();

			Button cameraBtn = (Button) view.findViewById(R.id.popup_camera);
			Button photoAlbumBtn = (Button) view
					.findViewById(R.id.popup_photoAlbum);
			Button cancelBtn = (Button) view.findViewById(R.id.popup_cancel);

			lp.alpha = 0.3f;
			getWindow().setAttributes(lp);
			// Every button handler also restores alpha itself, so the dismiss listener covers
			// dismissals from outside touches.
			setOnDismissListener(new OnDismissListener() {// 点击外部消失时也恢复亮度

				@Override
				public void onDismiss() {
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});

			cameraBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The camera is launched before the popup is dismissed; its result returns
					// with TAKE_PIC.
					TakePhoto();

					dismiss();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});
			photoAlbumBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					// The picker result returns with PIC_ALBUM and is handled in onActivityResult.
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(intent, PIC_ALBUM);

					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();

					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});

			// 当用户点击空白区域，popwindow自动消失
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A release above the top edge of pop_layout counts as a tap on the blank
					// area; returning true consumes every touch on the popup's root view.
					int height = v.findViewById(R.id.pop_layout).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
							lp.alpha = 1f;
							getWindow().setAttributes(lp);
						}
					}
					return true;
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 相册
		if (requestCode == PIC_ALBUM) {
			// Data is null when the picker is left without choosing, and nothing changes then.
			if (data != null) {
				try {
					Uri uri = data.getData();
					SamDebug.println("相册URI->" + uri.toString());
					// Document URIs are resolved by UriHandler; other URIs are queried for the
					// DATA column, falling back to the URI's own path when the query yields no
					// cursor.
					if (UriHandler.isMediaDocument(uri)) {
						tempPath = UriHandler.getPath(this, uri);
					} else {
						String[] projection = { Media.DATA };

						@SuppressWarnings("deprecation")
						Cursor cursor = managedQuery(uri, projection, null,
								null, null);
						if (cursor != null) {
							int colunm_index = cursor
									.getColumnIndexOrThrow(Media.DATA);
							cursor.moveToFirst();
							tempPath = cursor.getString(colunm_index);
						} else
							tempPath = uri.getPath();

					}

					// Only a path that exists on disk is used, so an unresolved URI leaves the
					// previous image in place.
					File newfile = new File(tempPath);
					if (newfile.exists()) {
						Bitmap bm = PaipaiBitmap.revitionImageSize(tempPath);
						// The name between the last slash and the last dot is reused, e.g.
						// "/sdcard/DCIM/IMG_1.jpg" gives "IMG_1", so couponImagePath ends in
						// "IMG_1.JPEG"; a path without a dot throws and the catch leaves
						// couponImagePath unchanged.
						String newStr = tempPath.substring(
								tempPath.lastIndexOf("/") + 1,
								tempPath.lastIndexOf("."));
						PaipaiFileUtils.saveBitmap(bm, newStr);
						couponImagePath = FileOperation.getSDFolderPath("Applife/.format/")
								+ newStr + ".JPEG";
						SamDebug.println("图片路径->" + couponImagePath);

						android.view.ViewGroup.LayoutParams params = couponImage
								.getLayoutParams();
						// A fixed height of 420 pixels; the width is copied from the window's
						// layout attributes.
						params.height = 420;
						params.width = DistributeCouponActivity.this
								.getWindow().getAttributes().width;
						couponImage.setLayoutParams(params);
						couponImage.setImageBitmap(bm);
					}
				} catch (Exception e) {
				}
			}
		}
		// 拍照
		else if (TAKE_PIC == requestCode && resultCode != RESULT_CANCELED) {
			// Runs only when the camera returned something other than RESULT_CANCELED; the result
			// intent is not read because the output file was fixed in TakePhoto.
			try {
				// 拍照时本界面可能已被重建，路径从保存处读回
				tempPath = SharedPreferencesHandler.getString(this, "the_img_from_camera_path", tempPath);
				Bitmap bm = PaipaiBitmap.revitionImageSize(tempPath);
				String newStr = tempPath.substring(
						tempPath.lastIndexOf("/") + 1,
						tempPath.lastIndexOf("."));
				PaipaiFileUtils.saveBitmap(bm, newStr);
				couponImagePath = FileOperation.getSDFolderPath("Applife/.format/")
						+ newStr + ".JPEG";

				couponImage.setImageBitmap(bm);

			} catch (IOException e) {
				e.printStackTrace();

			}
		}
	}

	// 开始拍照
	private void TakePhoto() {
		// The current time in milliseconds keeps each capture's file name distinct.
		tempPath = FileOperation.getSDFolderPath("AppLife/img/camera/")
				+ System.currentTimeMillis() + ".jpg";

		// Saved before the camera starts so onActivityResult can read it back; the File is then
		// built from the value just stored.
		SharedPreferencesHandler.putString(this, "the_img_from_camera_path",
				tempPath);
		// 指定图片存储位置
		File currentImageFile = new File(SharedPreferencesHandler.getString(
				this, "the_img_from_camera_path", tempPath));
		Uri imgUri = Uri.fromFile(currentImageFile);
		// 判断存储卡是否可用
		String storageState = Environment.getExternalStorageState();
		// The camera is started only when external storage is mounted; otherwise only a toast is
		// shown.
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
			startActivityForResult(intent, TAKE_PIC);
		} else {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG).show();
		}
		SamDebug.println("takePhoto-picPath->" + tempPath);
	}
}
