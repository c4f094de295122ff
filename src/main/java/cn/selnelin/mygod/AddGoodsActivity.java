package cn.selnelin.mygod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import cn.selnelin.Paipai.ImageSelectViewAdapter;
import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.Paipai.PaipaiFileUtils;
import cn.selnelin.Paipai.PaipaiViewpagerActivity;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SaveBitmap;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.zone.MyGridView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/*** 商品添加
 */
public class AddGoodsActivity extends Activity implements OnClickListener
{
	
	/**
	 * Request code for the camera intent, matched in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0;
	
	private ImageButton imageButton1 = null;
	private TextView titleTextView = null;
	private WindowManager.LayoutParams lp;
	
	private MyGridView addGoodsGridView = null;
	private GridAdapter adapter = null;
	
	private EditText nameEditText = null;
	private EditText priceEditText = null;
	private EditText descEditText = null;
	
	private Button leftButton = null;
	private Button rightButton = null;
	
	private Intent intent = null;
	private String picPath = null;
	
	private PostData1 postData = null;
	private String postIdentify = "";
	
	private String strStoreID = "";
	
	private boolean isSending = false;
	
	private boolean isEdit = true;
	private boolean isDel = false;
	
	private String goodsIDStr = "-1";
	
	private HashMap<String, String> goodsHashMap = new HashMap<String, String>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addgoodsactivity_layout);
		Init();
	}

	private void Init()
	{
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		
		addGoodsGridView = (MyGridView) findViewById(R.id.addGoodsGridView);
		
		nameEditText = (EditText) findViewById(R.id.goodsNameEditText);
		priceEditText = (EditText) findViewById(R.id.goodsPriceEditText);
		descEditText = (EditText) findViewById(R.id.goodsDescEditText);
		
		leftButton = (Button) findViewById(R.id.leftBtn);
		rightButton = (Button) findViewById(R.id.rightBtn);
		
		imageButton1.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		strStoreID = getIntent().getStringExtra("storeID");
		
		lp = getWindow().getAttributes();
		
		adapter = new GridAdapter(this);
		adapter.update();
		addGoodsGridView.setAdapter(adapter);
		// A shared static limit that caps picture picking at 4 for this screen; onDestroy puts it
		// back to 9.
		ImageSelectViewAdapter.maxPicCount = 4;
		
		intent = getIntent();
		// The "identify" extra defaults to false, so the field's initial true is always
		// overwritten here.
		isEdit = intent.getBooleanExtra("identify", false);
		if(isEdit)
		{
			titleTextView.setText("编辑商品");
			nameEditText.setText(intent.getStringExtra("goodsName"));
			priceEditText.setText(intent.getStringExtra("goodsPrice"));
			descEditText.setText(intent.getStringExtra("goodsDescribe"));
			goodsIDStr = intent.getStringExtra("goodsID");
			leftButton.setText("删除");
			rightButton.setText("保存");
			new LoadSingleGoodsInfo().execute();
		}
		else
			titleTextView.setText("添加商品");
		
		addGoodsGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				
				// The cell just past the last picture is the "add" tile, so it opens the picker
				// popup instead of the viewer.
				if (arg2 == PaipaiBitmap.bmp.size()) {
					new PaipaiPopupWindow(AddGoodsActivity.this, addGoodsGridView);
				} else {
					intent = new Intent(AddGoodsActivity.this,PaipaiViewpagerActivity.class);
					intent.putExtra("ID", arg2);
					startActivity(intent);
				}
			}
		});
	}
	

	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		
		//左键被点击
		case R.id.leftBtn:
			
			// The left button has two roles: in add mode it publishes with shop_show "1", and in
			// edit mode it deletes.
			if(!isEdit)
			{
				if(TextUtils.isEmpty(nameEditText.getText().toString()) || TextUtils.isEmpty(priceEditText.getText().toString())
						|| TextUtils.isEmpty(descEditText.getText().toString()))
				{
					Toast.makeText(this, "请完整填写商品信息~", Toast.LENGTH_SHORT).show();
					break;
				}
				
				postIdentify = "1";
				
				if(isSending)
					break;
				
				process();
			}
			else
			{
				// Delete sets isDel before process(), which is how process() picks the del_shop
				// branch.
				isDel = true;
				process();
			}
			
			
			break;
		
		//右键被点击
		case R.id.rightBtn:
			
			if(TextUtils.isEmpty(nameEditText.getText().toString()) || TextUtils.isEmpty(priceEditText.getText().toString())
					|| TextUtils.isEmpty(descEditText.getText().toString()))
			{
				Toast.makeText(this, "请完整填写商品信息~", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// This "0" is only sent in add mode; the edit request has no shop_show key.
			postIdentify = "0";
			
			if(isSending)
				break;
			
			process();
			
			break;

		default:
			
			
			break;
		case R.id.imageButton1:
			
			DestroyActivity();
			
			break;
		}
	}
	
	private void process()
	{
		// Set before building the request so that repeated clicks return early until a callback
		// clears it.
		isSending = true;
		
		String urlPost = "";
		String[] strKeyArray = null;
		String[] strValueArray = null;
		String[] filesPaths = null;
		
		StringBuilder result = new StringBuilder();
		
		if(!isDel)
		{
			if(isEdit)
			{
				urlPost = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=edit_shop";
				strKeyArray = new String[4];
				strKeyArray[0] = "shop_id";
				strKeyArray[1] = "shop_name";
				strKeyArray[2] = "shop_price";
				strKeyArray[3] = "shop_describe";
				
				strValueArray = new String[4];
				strValueArray[0] = goodsIDStr;
				strValueArray[1] = ((TextView)findViewById(R.id.goodsNameEditText)).getText().toString();
				strValueArray[2] = ((TextView)findViewById(R.id.goodsPriceEditText)).getText().toString();
				strValueArray[3] = ((TextView)findViewById(R.id.goodsDescEditText)).getText().toString();
			}
			else
			{
				urlPost = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=add_shop";
				strKeyArray = new String[5];
				strKeyArray[0] = "store_id";
				strKeyArray[1] = "shop_name";
				strKeyArray[2] = "shop_price";
				strKeyArray[3] = "shop_describe";
				strKeyArray[4] = "shop_show";
				
				strValueArray = new String[5];
				strValueArray[0] = strStoreID;
				strValueArray[1] = ((TextView)findViewById(R.id.goodsNameEditText)).getText().toString();
				strValueArray[2] = ((TextView)findViewById(R.id.goodsPriceEditText)).getText().toString();
				strValueArray[3] = ((TextView)findViewById(R.id.goodsDescEditText)).getText().toString();
				strValueArray[4] = postIdentify;
			}
			
			// Each new picture is sent from Applife/.format/ under its base name with ".JPEG",
			// e.g. "/dcim/a.jpg" becomes "<sd>/Applife/.format/a.JPEG". The path must have a dot
			// after its last slash, or the substring call throws. In edit mode the listed paths
			// are sent unchanged.
			filesPaths = new String[PaipaiBitmap.drr.size()];
			for(int i = 0; i < PaipaiBitmap.drr.size(); i++)
			{
				String picPathTemp = PaipaiBitmap.drr.get(i);
				
				if(isEdit)
					filesPaths[i] = PaipaiBitmap.drr.get(i);
				else
					filesPaths[i] = FileOperation.getSDFolderPath("Applife/.format/") + picPathTemp.substring(picPathTemp.lastIndexOf("/") + 1, picPathTemp.lastIndexOf(".")) + ".JPEG";
			}
			
			postData = new PostData1(urlPost,strKeyArray,strValueArray,filesPaths);
			
			postData.postImageString(result);
			Toast.makeText(this, "商品已转入后台发送", Toast.LENGTH_LONG).show();
			
			// The screen closes right after the upload is handed to PostData1, as the toast above
			// tells the user.
			finish();
		}
		else
		{
			urlPost = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=del_shop";
			strKeyArray = new String[1];
			strKeyArray[0] = "shop_id";
			
			strValueArray = new String[1];
			strValueArray[0] = goodsIDStr;
			
			postData = new PostData1(urlPost, strKeyArray, strValueArray);
			postData.postBringString(result);
			
		}
		
		
		postData.setonPostOK(new PostData1.PostOKListener() {
			
			@Override
			public void onPostOK()
			{
				isSending = false;
				// The picture lists and counter are shared statics, so they are reset here or the
				// next screen would start with these pictures.
				PaipaiBitmap.bmp.clear();
				PaipaiBitmap.drr.clear();
				PaipaiBitmap.max = 0;
				
				if(!isDel)
				{
					Toast.makeText(AddGoodsActivity.this, "商品添加成功", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(AddGoodsActivity.this, "删除商品成功", Toast.LENGTH_SHORT).show();
					finish();
				}
				
				intent = new Intent();
				intent.setAction("RefreshGoods");
				sendBroadcast(intent);
				
			}
		});
		
		//发送失败后
		postData.setonPostFail(new PostData1.PostFailListener() {
			
			@Override
			public void onPostFail()
			{
				isSending = false;
				// Clearing isDel makes a later click on the save button take the save path again.
				isDel = false;//删除失败后，保存键仍是保存
				PaipaiBitmap.bmp.clear();
				PaipaiBitmap.drr.clear();
				PaipaiBitmap.max = 0;
				
				
				Toast.makeText(AddGoodsActivity.this, "添加失败，请重新添加", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void DestroyActivity()
	{
		// Close without asking only when all three fields are empty and no picture has been
		// picked.
		if(TextUtils.isEmpty(nameEditText.getText().toString()) && TextUtils.isEmpty(priceEditText.getText().toString())
						&& TextUtils.isEmpty(descEditText.getText().toString()) && PaipaiBitmap.drr.size() <= 0)
		{
			finish();
		}
		else
		{
			new AlertDialog.Builder(AddGoodsActivity.this).setTitle("添加商品").setMessage("是否放弃编辑")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							// Giving up also clears the shared title and message along with the
							// pictures.
							PaipaiBitmap.paipaiTitle = "";
							PaipaiBitmap.paipaiMsg = "";
							PaipaiBitmap.bmp.clear();
							PaipaiBitmap.drr.clear();
							PaipaiBitmap.max = 0;
							finish();
						}
					})
					.setNegativeButton("否", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
						}
					}).show();
		}
		
	}
	
	public class PaipaiPopupWindow extends PopupWindow {

		public PaipaiPopupWindow(Context context, View parent) {
			super(context);
			View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.paipai_popup, null);
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			setTouchable(true);
			// A background drawable is set so that touches outside the popup can dismiss it.
			setBackgroundDrawable(new BitmapDrawable());
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.TOP, 0, 0);
			update();
			// Dims the activity while the popup is shown. Every way of closing the popup sets
			// alpha back to 1.
			lp.alpha = 0.3f;
			getWindow().setAttributes(lp);
			setOnDismissListener(new OnDismissListener() {// 点击外部消失时也恢复亮度

				@Override
				public void onDismiss() {
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});
			Button camera = (Button) view.findViewById(R.id.popup_camera);
			Button photo = (Button) view.findViewById(R.id.popup_photoAlbum);
			Button cancel = (Button) view.findViewById(R.id.popup_cancel);
			camera.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TakePhoto();
					dismiss();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
				}
			});
			photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					lp.alpha = 1f;
					getWindow().setAttributes(lp);
					intent = new Intent(AddGoodsActivity.this,ImageAlbumActivity.class);
					startActivity(intent);
				}
			});
			cancel.setOnClickListener(new OnClickListener() {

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
					// A touch that is released above pop_layout, in the clear area, closes the
					// popup. Returning true consumes every touch.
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

		public void TakePhoto() {
			// The name uses the current time in milliseconds, so each shot gets its own file. The
			// path is also kept in shared preferences so that onActivityResult can read it back.
			picPath = FileOperation.getSDFolderPath("AppLife/img/camera/") + System.currentTimeMillis() + ".jpg";
			SharedPreferencesHandler.putString(AddGoodsActivity.this, "the_img_from_camera_path", picPath);
			File imageFile = new File(picPath);
			Uri imageFileUri = Uri.fromFile(imageFile);
			// The path is saved even when no card is mounted, but the camera is only started when
			// one is.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
				it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri); // 添加output为拍照后的图片设置输出目录
				startActivityForResult(it, TAKE_PICTURE);
			} else {
				Toast.makeText(AddGoodsActivity.this, "请插入SD卡", Toast.LENGTH_LONG).show();
			}
			SamDebug.println("takePhoto-picPath->" + picPath);
		}
	}
	
    //相机拍照返回
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
       switch (requestCode) {
       case TAKE_PICTURE:
           // resultCode is not checked. A picture is added only if the capture file exists and
           // fewer than 4 are held.
           if (PaipaiBitmap.drr.size() < 4) {
               String filePath = SharedPreferencesHandler.getString(this,
                       "the_img_from_camera_path", "");
               File file = new File(filePath);
               if (file.exists()) {
                   PaipaiBitmap.drr.add(SharedPreferencesHandler.getString(
                           this, "the_img_from_camera_path", ""));
               }
           }
           break;
       }
   }
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			DestroyActivity();
		}
		// super is not called, so the default back handling does not close the activity;
		// DestroyActivity decides.
		return false;
	}
	
	@Override
	protected void onRestart() {
		// This reloads the grid with pictures that the album or camera screens added to the shared
		// lists.
		adapter.update();
		super.onRestart();
	}
	
	@Override
	protected void onDestroy()
	{
		ImageSelectViewAdapter.maxPicCount = 9;
		super.onDestroy();
	}
	
	//加载商品信息线程
	private class LoadSingleGoodsInfo extends AsyncTask<Object, Object, Integer>
	{
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Object... params)
		{
			int result = 0;
			
			if(InternetHandler.isConnect(AddGoodsActivity.this))
			{
				String param = "&shop_id=" + goodsIDStr;
				// Result codes are 0 for loaded, -1 for a failed request and -3 for no network.
				if(GetData.GetSingleGoods(AddGoodsActivity.this, goodsHashMap, InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=shop_view", param))
					result = 0;
				else
					result = -1;
			}
			else
			{
				result = -3;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			
			switch(result)
			{
			// A failed request shows nothing to the user.
			case -1:	//服务器问题加载失败
				
				break;
				
			case -3:	//网络未开启
				Toast.makeText(AddGoodsActivity.this, "网络未连接，无法加载优惠券", Toast.LENGTH_SHORT).show();
				break;
				
			case 0:		//加载成功
				
				processAsyncTask();
				
				break;
			}
		}
	}
	
	/*** 处理任务
	 */
	private void processAsyncTask()
	{
		// The "image" value holds '#'-separated URLs, e.g. "u1#u2" gives two downloads at
		// positions 0 and 1.
		final String[] imageArray = goodsHashMap.get("image").toString().split("#");
		
		ImageTask mImageTask = new ImageTask();
		
		final String[] fileName = new String[imageArray.length];
		
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable)
			{
				try {
					SaveBitmap.SaveMyStoreLogo(imageDrawable, "AppLife/save/", fileName[position]);
					PaipaiBitmap.drr.add(FileOperation.getSDFolderPath("AppLife/save/") + fileName[position] + ".png");
					
					// The grid is refreshed only by the callback for the last index.
					if(position == imageArray.length - 1)
					{
						adapter.update();
					}
				} catch (Exception e) {
				}
			}
		});
		
		for(int j = 0;j < imageArray.length;j++)
		{
			// The MD5 of the URL is used as the file name, so the same URL always maps to the same
			// saved .png.
			fileName[j] = MD5.getMD5Str(imageArray[j]);
			mImageTask.get(j, FileOperation.getSDFolderPath("AppLife/save/"), fileName[j], imageArray[j]);
		}
	}
	
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private boolean shape;
		private int selectedPosition = -1;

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

		@Override
		public int getCount() {
			// With 4 pictures there is no add tile. Otherwise there is one extra cell, e.g. 2
			// pictures give 3 cells.
			if (PaipaiBitmap.bmp.size() == 4) {
				return PaipaiBitmap.bmp.size();
			}
			return (PaipaiBitmap.bmp.size() + 1);
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.paipaiaddimage, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position == PaipaiBitmap.bmp.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.select_image_normal));
				if (position == 4) {
					holder.image.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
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
						// PaipaiBitmap.max counts the drr paths already decoded into bmp. The loop
						// decodes drr from index max onward, posts a refresh after each picture,
						// and stops once the two match.
						if (PaipaiBitmap.max == PaipaiBitmap.drr.size()) {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
							break;
						} else {
							try {
								String path = PaipaiBitmap.drr.get(PaipaiBitmap.max);
								System.out.println(path);
								Bitmap bm = PaipaiBitmap.revitionImageSize(path);
								PaipaiBitmap.bmp.add(bm);
								String newStr = "";
								// The base name without its extension is used, e.g. "/x/abc.jpg"
								// becomes "abc". A path with no dot is used whole.
								if (path.contains(".")) {
									newStr = path.substring(
											path.lastIndexOf("/") + 1,
											path.lastIndexOf("."));
								} else {
									newStr = path;
								}		
								PaipaiFileUtils.saveBitmap(bm, "" + newStr);
								PaipaiBitmap.max += 1;
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							} catch (IOException e) {
								e.printStackTrace();
								// An unreadable path is removed at index max, so drr stays aligned
								// with bmp and the loop retries the same index.
								PaipaiBitmap.drr.remove(PaipaiBitmap.max);// 读不出的图片不要
							}
						}
					}
				}
			}).start();
		}

		/**
		 * The handler is created with the adapter in onCreate, so it is bound to the main thread.
		 * notifyDataSetChanged then runs there and not on the loader thread.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					adapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
}
