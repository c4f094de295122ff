package cn.selnelin.mygod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.Paipai.ImageAlbumActivity;
import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.Paipai.PaipaiFileUtils;
import cn.selnelin.Paipai.PaipaiViewpagerActivity;
import cn.selnelin.TimeSelecter.ScreenInfo;
import cn.selnelin.TimeSelecter.WheelMain;
import cn.selnelin.applife.R;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.zone.MyGridView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import cn.selnelin.internet.InternetHandler;

/**
 * 要报修
 */
public class ToMaintainActivity extends Activity {

	private static final int TAKE_PICTURE = 0;
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ImageView imageButton2 = null;
	private EditText maintainTitleEditText = null;
	private EditText maintainDescEditText = null;
	private EditText timeEditText = null;
	private MyGridView photoGridView = null;
	private Button sendButton = null;
	private WindowManager.LayoutParams lp;

	private String timeStr = "";
	private String picPath = null;
	private GridAdapter adapter = null;
	WheelMain wheelMain;
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content is set, so this call stays
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tomaintain_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		Init();
	}

	/**
	 * 初始化顶部Title
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		titleView.setText("我要报修");
		imageButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DestroyActivity();
			}
		});

		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// This button closes this screen and MaintainServiceActivity with no discard
				// prompt, and leaves the shared photo state as it is.
				if (MaintainServiceActivity.instance != null) {
					MaintainServiceActivity.instance.finish();
				}
				finish();
			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void Init() {
		// 初始化Title
		TitleOperation();
		
		// 初始化编辑框
		maintainTitleEditText = (EditText) findViewById(R.id.maintainItemEditText);
		maintainDescEditText = (EditText) findViewById(R.id.maintainDscEditText);
		timeEditText = (EditText) findViewById(R.id.timeEditText);
		photoGridView = (MyGridView) findViewById(R.id.photoGridviewaa);
		sendButton = (Button) findViewById(R.id.sendButton);
		// 时间编辑框不能输入数据
		timeEditText.setFocusable(false);
		
		// This is the live window attributes object. The popup changes its alpha to dim the screen
		// and later restore it.
		lp = getWindow().getAttributes();
		// 点击时间编辑框后弹出对话框选择时间
		timeEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				View timepickerview = LayoutInflater.from(
						ToMaintainActivity.this).inflate(R.layout.timepicker,
						null);
				ScreenInfo screenInfo = new ScreenInfo(
						ToMaintainActivity.this);
				wheelMain = new WheelMain(timepickerview, true);
				wheelMain.screenheight = screenInfo.getHeight();

				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				// Month comes from Calendar and is zero-based. The picker starts at the next whole
				// hour, so at 14:35 it opens on 15:00.
				wheelMain.initDateTimePicker(year, month, day, hour + 1, 0);
				new AlertDialog.Builder(ToMaintainActivity.this)
						.setTitle("选择上门维修时间")
						.setView(timepickerview)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// An empty result from the wheel means a time in the past.
										// The dialog closes and any earlier timeStr is kept.
										String temp = wheelMain.getTime();
										if (temp.equals("")
												|| temp.length() <= 0) {
											Toast.makeText(
													ToMaintainActivity.this,
													"您选择的时间穿越到过去了...,请重新选择",
													Toast.LENGTH_SHORT).show();
										} else {
											timeEditText.setText(wheelMain
													.getTime());
											timeStr = temp;
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).show();
			}
		});

		// 设置选择Grid项后的颜色
		photoGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GridAdapter(this);
		adapter.update();
		photoGridView.setAdapter(adapter);

		// 图片GridView
		photoGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The grid shows one extra cell after the photos, and that cell opens the
				// add-photo popup. With two photos, positions 0 and 1 open the viewer and position
				// 2 opens the popup.
				if (arg2 == PaipaiBitmap.bmp.size()) {
					new PaipaiPopupWindow1(ToMaintainActivity.this,
							photoGridView);
				} else {
					Intent intent = new Intent(ToMaintainActivity.this,
							PaipaiViewpagerActivity.class);
					intent.putExtra("ID", arg2);
					startActivity(intent);
				}
			}
		});

		// 发送按钮点击事件处理
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String maintainTitleStr = maintainTitleEditText.getText()
						.toString();
				String maintainDescStr = maintainDescEditText.getText()
						.toString();
				// Only fully empty fields or a single space are rejected; "  " passes. timeStr is
				// set only by the time dialog.
				if (maintainTitleStr.length() <= 0
						|| maintainTitleStr.equals(" ")
						|| maintainDescStr.length() <= 0
						|| maintainDescStr.equals(" ") || timeStr.length() <= 0) {
					Toast.makeText(ToMaintainActivity.this, "请完整填写报修内容",
							Toast.LENGTH_SHORT).show();
				} else {
					// The order of these values must match the key array passed to PostData1
					// below.
					String valueArray[] = {
							maintainTitleStr,
							maintainDescStr,
							timeStr,
							SharedPreferencesHandler.getString(
									ToMaintainActivity.this, "UserID", ""),
							String.valueOf(SharedPreferencesHandler.getInt(
									ToMaintainActivity.this, "NowRegionID", -1)) };

					// Each selected path is sent as the compressed copy named after its base name,
					// as passed to saveBitmap in loading(). For example, /x/IMG_01.jpg is sent as
					// <Applife/.format/>IMG_01.JPEG. A path without a dot after its last slash
					// makes substring throw.
					String[] sendPicPath = new String[PaipaiBitmap.drr.size()];
					for (int i = 0; i < PaipaiBitmap.drr.size(); i++) {
						String tempPath = PaipaiBitmap.drr.get(i);
						sendPicPath[i] = FileOperation
								.getSDFolderPath("Applife/.format/")
								+ tempPath.substring(
										tempPath.lastIndexOf("/") + 1,
										tempPath.lastIndexOf(".")) + ".JPEG";
					}

					PostData1 postData = new PostData1(
							InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=maintenanceadd",
							new String[] { "mactitle", "maccontent",
									"periodtime", "userid", "regionid" },
							valueArray, sendPicPath);
					postData.postImageString(new StringBuilder());
					Toast.makeText(ToMaintainActivity.this, "已转入后台发送",
							Toast.LENGTH_SHORT).show();
					finish();

					postData.setonPostOK(new PostData1.PostOKListener() {
						@Override
						public void onPostOK() {
							Intent intent = new Intent();
							intent.setAction("UpdateMaintainList");
							sendBroadcast(intent);

							// bmp, drr and max are shared static state and must be reset together,
							// because loading() compares max with drr.size().
							PaipaiBitmap.bmp.clear();
							PaipaiBitmap.drr.clear();
							PaipaiBitmap.max = 0;
							Toast.makeText(ToMaintainActivity.this, "报修成功",
									Toast.LENGTH_SHORT).show();
						}
					});
					postData.setonPostFail(new PostData1.PostFailListener() {
						@Override
						public void onPostFail() {
							Toast.makeText(ToMaintainActivity.this, "报修失败",Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	/**
	 * 添加图片从相机获取的位置
	 */
	public void TakePhoto() {
		// The path is also stored in preferences, so onActivityResult can read it even if this
		// activity was recreated while the camera app ran.
		picPath = FileOperation.getSDFolderPath("AppLife/img/camera/")
				+ System.currentTimeMillis() + ".jpg";
		SharedPreferencesHandler.putString(this,
				"the_img_from_camera_path", picPath);
		File imageFile = new File(picPath);
		Uri imageFileUri = Uri.fromFile(imageFile);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 判断内存卡是否可用，可用的话就进行存储；
			Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
			it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
			startActivityForResult(it, TAKE_PICTURE);
		} else {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG).show();
		}
		SamDebug.println("takePhoto-picPath->" + picPath);
	}

	/**
	 * 拍照返回
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE:
			// The cap of 9 photos matches the hidden add cell in getView. resultCode is not
			// checked: a capture only counts if its file exists.
			if (PaipaiBitmap.drr.size() < 9) {
				String fileStr = SharedPreferencesHandler.getString(this,
						"the_img_from_camera_path", "");
				File file = new File(fileStr);
				if (file.exists()) {
					PaipaiBitmap.drr.add(SharedPreferencesHandler.getString(
							ToMaintainActivity.this, "the_img_from_camera_path",
							""));
				}
			}
			break;
		}
	}

	/**
	 * Back goes through DestroyActivity, so unsaved input brings up the discard prompt. Every key
	 * returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DestroyActivity();
		}
		return false;
	}

	/**
	 * 关闭报修界面
	 */
	private void DestroyActivity() {
		// The discard prompt appears only when the title, the description or the photo list has
		// content. A chosen time alone does not trigger it.
		if (maintainTitleEditText.getText().toString().length() <= 0
				&& maintainDescEditText.getText().toString().length() <= 0
				&& PaipaiBitmap.drr.size() <= 0) {
			finish();
		} else {
			new AlertDialog.Builder(this)
					.setTitle("我要保修")
					.setMessage("是否放弃编辑")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 清空派派内容
									PaipaiBitmap.paipaiTitle = "";
									PaipaiBitmap.paipaiMsg = "";
									PaipaiBitmap.bmp.clear();
									PaipaiBitmap.drr.clear();
									PaipaiBitmap.max = 0;
									finish();
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Activity重新开始调用
	@Override
	protected void onRestart() {
		// Reloading here picks up photos added by the camera or by ImageAlbumActivity while this
		// screen was stopped.
		adapter.update();
		super.onRestart();
	}

	// GridView适配器
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private boolean shape;
		private int selectedPosition = -1;

		/**
		 * The Handler binds to the thread that creates the adapter (the main thread, in Init), so
		 * notifyDataSetChanged runs on the UI thread.
		 */
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					adapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void update() {
			loading();
		}

		public int getCount() {
			return (PaipaiBitmap.bmp.size() + 1);
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.paipaiaddimage, parent,
						false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			if (position == PaipaiBitmap.bmp.size()) {
				holder.image
						.setImageBitmap(BitmapFactory.decodeResource(
								getResources(), R.drawable.select_image_normal));
				// Position 9 means nine photos are already present, so the add cell is hidden.
				if (position == 9) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(PaipaiBitmap.bmp.get(position));
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
		}

		public void loading() {
			new Thread(new Runnable() {
				public void run() {
					while (true) {
						// The worker resumes at index max in drr and handles one path per pass
						// until max equals drr.size(). bmp[i] therefore lines up with drr[i],
						// which the send step and the viewer rely on.
						if (PaipaiBitmap.max == PaipaiBitmap.drr.size()) {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
							break;
						} else {
							try {
								String path = PaipaiBitmap.drr
										.get(PaipaiBitmap.max);
								System.out.println(path);
								Bitmap bm = PaipaiBitmap
										.revitionImageSize(path);
								PaipaiBitmap.bmp.add(bm);
								String newStr = path.substring(
										path.lastIndexOf("/") + 1,
										path.lastIndexOf("."));
								PaipaiFileUtils.saveBitmap(bm, "" + newStr);
								PaipaiBitmap.max += 1;
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							} catch (IOException e) {
								e.printStackTrace();
								// An unreadable path is removed and max is left as it is, so the
								// next path moves into the same index and is tried on the next
								// pass.
								PaipaiBitmap.drr.remove(PaipaiBitmap.max);// 读不出的图片不要
							}
						}
					}
				}
			}).start();
		}
	}

	// PopupWindow
	public class PaipaiPopupWindow1 extends PopupWindow {
		public PaipaiPopupWindow1(Context context, View parent) {
			super(context);
			View v = ((LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.paipai_popup, null);
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			setTouchable(true);
			setBackgroundDrawable(new BitmapDrawable());
			setOutsideTouchable(true);
			setContentView(v);
			showAtLocation(parent, Gravity.TOP, 0, 0);
			update();
			Button cameraBtn = (Button) v.findViewById(R.id.popup_camera);
			Button photoAlbumBtn = (Button) v
					.findViewById(R.id.popup_photoAlbum);
			Button cancelBtn = (Button) v.findViewById(R.id.popup_cancel);

			// The screen is dimmed while the popup shows. The dismiss listener restores it for
			// outside taps and Back, and each button restores it as well.
			lp.alpha = 0.3f;
			getWindow().setAttributes(lp);
			// 点外面或按返回关掉时也恢复亮度
			setOnDismissListener(new OnDismissListener() {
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
					Intent intent1 = new Intent(ToMaintainActivity.this, ImageAlbumActivity.class);
					startActivity(intent1);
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

			v.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// An ACTION_UP above the top of pop_layout dismisses the popup. Returning true
					// consumes every touch on the content view.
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
}
