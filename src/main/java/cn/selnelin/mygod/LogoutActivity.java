/*
 * Shows the signed-in user's profile and lets them edit it: nickname, gender and avatar, with a
 * masked phone number, a region, and links to rebind the phone, change the password or log out.
 * Profile values arrive as a serializable map in the "map" extra. Init fills the views from that
 * map, and Listen then wires the handlers, so Init must run first. An avatar change goes from the
 * popup to the camera or album, then to ClipBitmapActivity for cropping, then to a saved file
 * whose path lands in myLogoPath. The submit button posts userid, nickname, gender and that file.
 * The static instance and myRegionStr let other screens reach this activity, and onResume re-reads
 * myRegionStr.
 */
package cn.selnelin.mygod;

import android.app.AlertDialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.Paipai.PaipaiFileUtils;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SaveBitmap;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.utils.UriHandler;
import cn.selnelin.view.RoundedImageView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import cn.selnelin.internet.InternetHandler;

/**
 * @Description 个人信息
 */
public class LogoutActivity extends SherlockActivity {

	public  TextView titleView = null;
	public  ImageView imageButton1 = null, imageButton2 = null;
	private RoundedImageView imageView = null;
	private RelativeLayout modifyLogoLayout = null;
	private EditText countName = null;
	private Spinner spiner = null;
	private Button modifyBtn = null;
	private TextView phoneNum = null, myRegionTextView = null;
	private Button logoutBtn = null;
	private View rebindView = null, modifyPWView = null;
	private SimpleAdapter sexAdapter = null;
	private List<HashMap<String, String>> sexList = new ArrayList<HashMap<String, String>>();
	private String[] sexArray = { "保密", "男", "女" };
	/**
	 * path holds the source image of the pick in progress, either the camera target or the album
	 * file. myLogoPath holds the file uploaded on submit and stays empty until an avatar is cached
	 * or cropped.
	 */
	private String path = "", myLogoPath = "";
	/**
	 * Button labels by state: index 0 while the upload runs, 1 after success, 2 after failure.
	 */
	private String[] btnStr = { "正在修改", "确认修改", "重新提交" };
	/**
	 * The window attributes are captured at the end of Init. The popup lowers alpha to 0.3 to dim
	 * the screen, and each way of closing it sets alpha back to 1.
	 */
	private WindowManager.LayoutParams lp;
	/**
	 * Mirrors the spinner position. Positions 0, 1 and 2 follow sexArray order and the
	 * informationgender codes read in Init.
	 */
	private int gender;
	private HashMap<String, Object> countInfoHM = new HashMap<String, Object>();
	private Intent intent = null;
	/**
	 * Defaults to true when the "IsFromTabHost3" extra is absent; read by the logout confirmation.
	 */
	private boolean isFromTabHost3 = true;
	/**
	 * Set in Init so other classes can reach the live activity.
	 */
	public static LogoutActivity instance = null;
	/**
	 * Static so any code can change the region text; onResume copies it into myRegionTextView.
	 */
	public static String myRegionStr = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this call
		// precedes setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.logoutactivity_layout);
		// The custom title layout replaces the title only after the content view exists.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		Init();
		Listen();
	}

	/**
	 * 标题栏操作
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		// The found view is cast to ImageButton, but it is stored in an ImageView field; only its
		// click listener is used.
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		titleView.setText("个人信息");

		imageButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void Init() {
		TitleOperation();
		instance = this;
		// The map must carry myRegionName, informationname, informationphone and
		// informationgender. Each is read with toString, so a missing map or value throws
		// NullPointerException.
		countInfoHM = (HashMap<String, Object>) getIntent().getSerializableExtra(
				"map");
		isFromTabHost3 = getIntent().getBooleanExtra("IsFromTabHost3", true);// 此activity是否来自于Tabhost3

		// Builds three one-entry maps keyed "sex" in sexArray order, which is the shape
		// SimpleAdapter needs to bind them to R.id.text.
		for (int i = 0; i < 3; i++) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("sex", sexArray[i]);
			sexList.add(hashMap);
		}

		modifyLogoLayout = (RelativeLayout) findViewById(R.id.modifyLogoLayout);
		imageView = (RoundedImageView) findViewById(R.id.countlogoIV);
		countName = (EditText) findViewById(R.id.countNameET);
		spiner = (Spinner) findViewById(R.id.sexSpinner);
		modifyBtn = (Button) findViewById(R.id.modifyBtn);
		phoneNum = (TextView) findViewById(R.id.phonNumTV);
		rebindView = findViewById(R.id.rebindView);
		modifyPWView = findViewById(R.id.modifyPWView);
		logoutBtn = (Button) findViewById(R.id.logoutBtn);
		myRegionTextView = (TextView) findViewById(R.id.myRegionTextView);
		
		myRegionStr = countInfoHM.get("myRegionName").toString();
		myRegionTextView.setText( myRegionStr );
		
		countName.setText(countInfoHM.get("informationname").toString());
		// Places the cursor after the last character so typing appends to the current nickname.
		countName.setSelection(countInfoHM.get("informationname").toString()
				.length());

		String phoneNumStr = countInfoHM.get("informationphone").toString();
		// Only 11-character numbers are masked. For example "13812345678" keeps indexes 0–2 and
		// 7–10, giving "138****5678". Any other length is shown unchanged.
		if( phoneNumStr.length() == 11 ){ // 手机号中间4位数加星号
			phoneNum.setText( phoneNumStr.substring(0, 3) + "****" + phoneNumStr.substring(7, phoneNumStr.length()) );
		} else{
			phoneNum.setText( phoneNumStr );
		}
		

		// When the head URL key is absent or null, nothing is loaded here. Listen later sets the
		// default round head resource.
		if (!countInfoHM.containsKey("informationhead")) {

		} else if (countInfoHM.get("informationhead") == null) {

		} else { // 加载我的图像


			// ImageTask caches the download in AppLife/img/ under the URL's MD5 name. On load, the
			// callback shows a rounded copy and saves the original to AppLife/.storeLogo/. If that
			// save succeeds, myLogoPath points at the png, so a submit without a new pick still
			// sends the current avatar. Errors inside the callback are swallowed.
			ImageTask mImageTask = new ImageTask();
			mImageTask.setImageTaskCallback(new ImageTaskCallback() {
				@Override
				public void imageLoaded(int position, Bitmap imageDrawable) {
					try {
						imageView.setImageBitmap(ImageHandler.toRoundBitmap(imageDrawable));

						boolean isSaveOK = SaveBitmap.SaveMyStoreLogo(imageDrawable,
								"AppLife/.storeLogo/",
								MD5.getMD5Str(countInfoHM.get("informationhead").toString()));
						if (isSaveOK) {
							myLogoPath = FileOperation.getSDFolderPath("AppLife/.storeLogo/") + MD5.getMD5Str(countInfoHM.get("informationhead").toString()) + ".png";
						}
					} catch (Exception e) {
					}
				}
			});

			try {
				// 得到图片url网址
				String url = countInfoHM.get("informationhead").toString();
				// 由图片网址得到md5名称,用于缓存时使用
				String fileName = MD5.getMD5Str(url);

				mImageTask
						.get(0, FileOperation.getSDFolderPath("AppLife/img/"), fileName,
								url);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		sexAdapter = new SimpleAdapter(LogoutActivity.this, sexList,
				R.layout.spinner_item_layout, new String[] { "sex" },
				new int[] { R.id.text });
		spiner.setAdapter(sexAdapter);
		// Throws NumberFormatException on non-numeric text. Codes outside 0–2 leave the spinner on
		// its initial item. gender itself is set only by the listener attached in Listen.
		switch (Integer.parseInt(countInfoHM.get("informationgender").toString())) {
		case 0: { // 保密
			spiner.setSelection(0, true);
		}
			break;
		case 1: { // 男
			spiner.setSelection(1, true);
		}
			break;
		case 2: { // 女
			spiner.setSelection(2, true);
		}
			break;

		default:
			break;
		}

		// Keeps a reference to the window attributes so PicPopupWindow can change alpha and apply
		// it again.
		lp = getWindow().getAttributes();
	}

	private void Listen() {
		modifyLogoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The popup shows itself from its constructor, so no further call is needed.
				new PicPopupWindow(LogoutActivity.this, imageView);
			}
		});

		modifyBtn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				String nickName = countName.getText().toString();
				
				// Only an exactly empty nickname is rejected; whitespace passes.
				if( nickName.equals( "" ) ){
					Toast.makeText( LogoutActivity.this, "请填写相关信息", Toast.LENGTH_SHORT).show();
				} else{
					String[] keyArray = { "userid", "nickname", "gender" };
					// Uses the stored UserID, or "" if none was saved.
					String[] valueArray = { 
							SharedPreferencesHandler.getString(LogoutActivity.this, "UserID", ""),
							nickName, String.valueOf(gender) };
					// May be "" when no avatar was loaded or cropped.
					String[] imageValue = { myLogoPath };
					
					PostData1 postData = new PostData1(
							InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postgaiInformation",
							keyArray, valueArray, imageValue);
					// Starts the upload. The button is disabled right after to stop repeat
					// submissions until one of the listeners below turns it back on.
					postData.postImageString(new StringBuilder());
					// 开启上传
					
					modifyBtn.setEnabled( false );
					modifyBtn.setText( btnStr[0] );
					
					postData.setonPostOK( new PostData1.PostOKListener() {
						@Override
						public void onPostOK() {
							Toast.makeText( LogoutActivity.this, "个人信息修改成功", Toast.LENGTH_SHORT).show();
							
							modifyBtn.setEnabled( true );
							modifyBtn.setText( btnStr[1] );
							
							// The "UpdateMyCountInfo" broadcast asks receivers to refresh profile
							// views before this screen closes.
							Intent intent = new Intent();
							intent.setAction("UpdateMyCountInfo"); // 通知更新我的界面信息
							sendBroadcast( intent );
							
							finish();
						}
					});
					postData.setonPostFail( new PostData1.PostFailListener() {
						@Override
						public void onPostFail() {
							Toast.makeText( LogoutActivity.this, "个人信息修改失败", Toast.LENGTH_SHORT).show();
							
							modifyBtn.setEnabled( true );
							// The button becomes clickable again with the retry label, so the same
							// values can be resent.
							modifyBtn.setText( btnStr[2] );
						}
					});
				}
			}
		});

		rebindView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(LogoutActivity.this, RebindPhoneActivity.class);
				startActivity(intent);
			}
		});
		modifyPWView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(LogoutActivity.this, ModifyPasswordActivity.class);
				startActivity(intent);
			}
		});

		// Spinner改变事件(性别改变时执行)
		spiner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position equals the gender code sent on submit.
				gender = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Sets the default head image whenever Listen runs.
		imageView.setImageResource(R.drawable.round_head_logo);

		logoutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(LogoutActivity.this)
						.setTitle("退出登录")
						.setIcon(R.drawable.logout_icon)
						.setMessage("确定退出登录？")
						.setPositiveButton("退出",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Applies only when this screen was opened outside tab 3
										// and a PostInvitationActivity exists. It sets the
										// CallFragment jump flag, resets the shared PaipaiBitmap
										// title, message, bitmap lists and max, then finishes that
										// activity.
										if (isFromTabHost3 == false
												&& PostInvitationActivity.instance != null) {
											CallFragment.isJumpTab3 = true;
											PaipaiBitmap.paipaiTitle = "";
											PaipaiBitmap.paipaiMsg = "";
											PaipaiBitmap.bmp.clear();
											PaipaiBitmap.drr.clear();
											PaipaiBitmap.max = 0;
											PostInvitationActivity.instance.finish();
										}

										// Both flags go to false so the next launch neither logs
										// in automatically nor treats the user as logged in.
										SharedPreferencesHandler.putBoolean(LogoutActivity.this, "IsAutoLogin", false); // 当前设置为不自动登录
										SharedPreferencesHandler.putBoolean(LogoutActivity.this, "LonInState", false); // 当前处在退出登录状态

										intent = new Intent();
										// Other components receive "Logout" before this screen
										// finishes.
										intent.setAction("Logout"); // 发送退出登录广播
										sendBroadcast(intent);
										
										finish();
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		});

		// 所属地
		myRegionTextView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				intent = new Intent(LogoutActivity.this, Register2Activity.class);
				startActivity( intent );
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Media-document URIs go through UriHandler. Other URIs query the DATA column, and when
		// there is no cursor the URI path is used. Only a file that exists goes on to cropping
		// with BorderShape 0. Any exception silently drops the pick.
		if (PIC_ALBUM == requestCode) { // 从系统菜单的相册中获取图片后返回
			if (data != null) {
				try {
					Uri uri = data.getData();
					if (UriHandler.isMediaDocument(uri)) {
						path = UriHandler.getPath(LogoutActivity.this, uri);
					} else {
						String[] pojo = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(uri, pojo, null, null, null);
						if (cursor != null) {
							getContentResolver();
							int colunm_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							path = cursor.getString(colunm_index);
						} else {
							path = uri.getPath();
						}
					}
					File file = new File(path);
					if (file.exists()) {
						intent = new Intent(LogoutActivity.this,
								ClipBitmapActivity.class);
						intent.putExtra("BitmapPath", path);
						intent.putExtra("BorderShape", 0);
						startActivityForResult(intent, PIC_CROP);
					}
				} catch (Exception e) {
				}
			}
		}

		else if (requestCode == TAKE_PIC) { // 此为 跳转到照相机 返回路径
			if (resultCode != RESULT_CANCELED) { // 未取消拍照
				// Any result other than cancel is treated as a photo, and the file is not checked
				// before cropping.
				path = SharedPreferencesHandler.getString(LogoutActivity.this, "the_img_from_camera_path", ""); // 界面重建后path为空，用拍照前存下的路径

				intent = new Intent(LogoutActivity.this, ClipBitmapActivity.class);
				intent.putExtra("BitmapPath", path);
				intent.putExtra("BorderShape", 0);
				startActivityForResult(intent, PIC_CROP);
			}
		}

		// 得到裁剪后的头像
		else if (PIC_CROP == requestCode) {
			if (data != null) {
				// The crop result is read from ImageHandler's cache under "AppLifeClipBitmap", not
				// from the returned Intent. It is saved with a millisecond name, and myLogoPath is
				// built from the "Applife/.format/" folder, that name and ".JPEG".
				Bitmap clipPhoto = ImageHandler.getPhotoCache(LogoutActivity.this,
						"AppLifeClipBitmap");
				
				String fileNameStr = System.currentTimeMillis() + "";
				PaipaiFileUtils.saveBitmap( clipPhoto, fileNameStr );
				myLogoPath = FileOperation.getSDFolderPath("Applife/.format/") + fileNameStr + ".JPEG";
				
				imageView.setImageBitmap( ImageHandler.toRoundBitmap( clipPhoto ) ); // 设置成圆角bitmap,并显示
			}
		}
	}

	/**
	 * 选取头像图片的请求码
	 */
	private static final int TAKE_PIC = 0;
	/**
	 * Request codes that route onActivityResult: 0 camera, 1 album, 2 crop.
	 */
	private static final int PIC_ALBUM = 1;
	private static final int PIC_CROP = 2;

	private void TakePhoto() {
		// The timestamped target path is stored in preferences before launching the camera, so
		// TAKE_PIC handling can recover it after the activity is recreated.
		path = FileOperation.getSDFolderPath("AppLife/img/camera/") + System.currentTimeMillis() + ".jpg"; // 将路径保存到本地
		SharedPreferencesHandler.putString(LogoutActivity.this, "the_img_from_camera_path", path);
		File file = new File(path);

		Uri imageUri = Uri.fromFile(file);

		// The camera is launched only when external storage is mounted; otherwise a toast asks for
		// an SD card, but the path is still saved.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			LogoutActivity.this.startActivityForResult(intent, TAKE_PIC);
		} else {
			Toast.makeText(LogoutActivity.this, "请插入SD卡", Toast.LENGTH_LONG).show();
		}

		SamDebug.println("takePhoto-picPath->" + path);
	}

	public class PicPopupWindow extends PopupWindow {
		public PicPopupWindow(Context context, View parent) {
			super(context);

			View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.paipai_popup, null);
			this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			this.setTouchable(true);
			// The popup takes full width and wraps its height. A background drawable is set so
			// outside touches can dismiss it.
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setOutsideTouchable(true);
			this.setContentView(view);

			this.showAtLocation(parent, Gravity.TOP, 0, 0);
			this.update();

			Button cameraBtn = (Button) view.findViewById(R.id.popup_camera);
			Button photoAlbumBtn = (Button) view.findViewById(R.id.popup_photoAlbum);
			Button cancelBtn = (Button) view.findViewById(R.id.popup_cancel);

			// Dims the activity while the popup is shown.
			lp.alpha = 0.3f;
			getWindow().setAttributes(lp);
			// The dismiss listener covers the back key and outside taps. The buttons also reset
			// alpha themselves after dismissing.
			this.setOnDismissListener(new OnDismissListener() { // 返回键、点窗外关闭时也恢复
				@Override
				public void onDismiss() {
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});

			cameraBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TakePhoto();
					dismiss();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});
			photoAlbumBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// Asks any image picker for content; its result returns with PIC_ALBUM.
					intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, PIC_ALBUM);
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});

			view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A release above the top of pop_layout, on the transparent part of the popup,
					// closes it. Returning true consumes every touch on the popup root.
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
	public void onResume() {
		super.onResume();

		// Refreshes the region each time the screen returns to the front, so a change made to
		// myRegionStr elsewhere shows up here.
		if (myRegionTextView != null) {
			myRegionTextView.setText(myRegionStr);
		}
	}
}
