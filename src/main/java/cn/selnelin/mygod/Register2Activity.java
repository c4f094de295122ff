/*
 * Lets the user finish their profile after first sign-in, or later edit their own regions: pick an
 * avatar from the camera or the album, keep up to five regions, mark one of them as the current
 * one, and submit all of it to the server. onCreate calls Init, which wires the title bar and
 * views, reads the intent extras and starts LoadMyRegionsInfo to fill the shared static list from
 * the server. onActivityResult compresses the chosen image and records myLogoPath. PostMyData
 * sends the user id, the regions with the selected one first, and the avatar file if there is one.
 * The static list, lastClickItem, adapter and isAddedRegion are public, so other screens can
 * change them between calls.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.Paipai.PaipaiFileUtils;
import cn.selnelin.adapter.SelectInviteAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.PostData1.PostFailListener;
import cn.selnelin.utils.PostData1.PostOKListener;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.MyListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 第一次登录 成功之后  完善个人信息的界面
 */
public class Register2Activity extends Activity implements OnClickListener {
	/** 头像的操作*/
	private static final int TAKE_PIC = 0;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int PIC_ALBUM = 1;
	/** 所需要的组件 */
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ImageView imageButton2 = null;
	private ScrollView scrollView = null;
	
	private View topLayout = null;
	private ImageView logoImageView = null;
	private TextView nickNameTextView = null;
	private TextView phoneNumTextView = null;
	
	private TextView searchRegionTextView = null;
	private MyListView listView = null;
	private Button enterButton = null;
	
	/** 适配器相关 */
	public static SelectInviteAdapter adapter = null;
	/**
	 * Shared region rows; the keys read here are "regionid", "regionname" and "muren".
	 * lastClickItem is the index of the selected row, which PostMyData sends as regionids[0].
	 */
	public static List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	public static int lastClickItem = 0;
	/**
	 * Set from outside this class; onResume rebuilds the adapter when it is true and then resets
	 * it.
	 */
	public static boolean isAddedRegion = false;
	/**
	 * Filled on the background thread and copied into list only when the load succeeds, so a
	 * failed load leaves list as it was.
	 */
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	
	/** 数据存放相关 */
	private String[] keyArray = {"userid",
								 "regionids[0]", "regionids[1]", "regionids[2]", "regionids[3]", "regionids[4]"};	
	private Intent intent = null;
	/**
	 * The camera path is also stored in preferences, because onActivityResult reads it back from
	 * there.
	 */
	private String path = "";
	/** 我的头像本地地址 */
	private String myLogoPath = "";
	/** 用于标记是否是注册 */
	private boolean isRegisterView = false;
	/** 电话号码 */
	private String mPhoneNumStr = "";
	/** 昵称*/
	private String mNickNameStr = "";
	/** 密码 */
	private String mPasswordStr = "";
	/** 空的布局 */
	private TextView emptyView = null;

	
	/**
	 * requestWindowFeature must run before setContentView, and setFeatureInt for the custom title
	 * only after it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register2_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		
		Init();		
	}
	
	/** 标题栏内容处理*/
	public void TitleOperation(){
		
		// The two title buttons are cast to ImageButton but kept in ImageView fields.
		titleView = (TextView)findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton)findViewById(R.id.imageButton2);
		
		titleView.setText("完善个人信息");
		
		imageButton1.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				// In register mode the left button only shows a hint, so the user has to submit to
				// leave.
				if(isRegisterView)
					Toast.makeText(Register2Activity.this, "完善个人信息后，请点击进入身边社区", Toast.LENGTH_SHORT).show();
				else
					finish();
			}
		});	
		imageButton2.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				// The right button also closes LogoutActivity if it is still open.
				if(LogoutActivity.instance != null)
					LogoutActivity.instance.finish();		
				finish();
			}
		});	
	}
	
	/** 整个界面的组件初始化 */
	private void Init(){
		TitleOperation();
		
		scrollView = (ScrollView)findViewById(R.id.register2ActivityScrollView);
		scrollView.smoothScrollTo(0, 0);
		
		topLayout = findViewById(R.id.topLayout);
		nickNameTextView = (TextView)findViewById(R.id.nickNameTextView);
		phoneNumTextView = (TextView)findViewById(R.id.phoneNumTextView);
		logoImageView = (ImageView)findViewById(R.id.logoImageView);
		searchRegionTextView = (TextView)findViewById(R.id.searchRegionTextView);
		listView = (MyListView)findViewById(R.id.selectRegionListView);
		enterButton = (Button)findViewById(R.id.enterButton);
		
		/** 获取传入的内容 */
		intent = getIntent();	
		// A missing extra gives false, which means edit mode.
		isRegisterView = intent.getBooleanExtra("RegisterView", false);
		
		/** 如果isRegisterView = false 的时候, 表示隐藏布局 */
		if(!isRegisterView){
			topLayout.setVisibility(View.GONE);
			titleView.setText("我的小区");
			imageButton2.setVisibility(View.VISIBLE);
			enterButton.setText("确认修改");
		}
		else{
			// Register mode shows the nickname and phone passed in by the caller.
			mNickNameStr = intent.getStringExtra("nickname");
			mPhoneNumStr = intent.getStringExtra("phoneNum");
			mPasswordStr = intent.getStringExtra("password");			
			nickNameTextView.setText(mNickNameStr);
			phoneNumTextView.setText(mPhoneNumStr);
		}
		
		/** 设置点击监听器 */
		logoImageView.setOnClickListener(this);
		searchRegionTextView.setOnClickListener(this);
		enterButton.setOnClickListener(this);
		
		// The adapter is bound to the shared list at once and replaced after LoadMyRegionsInfo
		// succeeds.
		adapter = new SelectInviteAdapter(this, list, true);
		listView.setAdapter(adapter);
		
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Single selection is kept by hand in the adapter's static map: clear the old
				// index, mark the new one, then remember it in lastClickItem.
				SelectInviteAdapter.getIsSelected().put(lastClickItem, false);
				SelectInviteAdapter.getIsSelected().put(position, true);
				adapter.notifyDataSetChanged();
				lastClickItem = position;
			}
		});		
		new LoadMyRegionsInfo().execute();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.logoImageView:
			new PicPopupWindow(this, logoImageView);
			break;

		case R.id.searchRegionTextView:
			// The limit of five matches the region slots in keyArray.
			if (list.size()<5) {
				intent = new Intent(this,RegionSearchActivity.class);
				intent.putExtra("AddRegionForMe", true);
				startActivity(intent);
			} else {
				Toast.makeText(this, "添加的小区不能超过5个喔~", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.enterButton:
			PostMyData();
			break;
		}
	}
	
	/** 在OnResume()中进行ListView的更新 */
	@Override
	public void onResume() {
		super.onResume();

		// The adapter is rebuilt only after a region search has flagged a change, and
		// lastClickItem is marked again in selectHashMap.
		if (isAddedRegion) {		
			adapter = new SelectInviteAdapter(this, list, true);
			listView.setAdapter(adapter);	
			SelectInviteAdapter.selectHashMap.put(lastClickItem, true);
			isAddedRegion = false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		/** 从相册获取的情况 */
		if (PIC_ALBUM==requestCode) {		
			// data is null when the picker returns nothing; the resultCode is not checked on this
			// path.
			if (data!=null) {
				Uri uri = data.getData();
				try {
					// The content Uri is turned into a file path by querying its DATA column.
					String[] pojo = { MediaStore.Images.Media.DATA };
					@SuppressWarnings("deprecation")
					Cursor cursor = managedQuery(uri, pojo, null, null, null);
					if (cursor != null) {
						this.getContentResolver();
						int colunm_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						path = cursor.getString(colunm_index);// 根据列名获取到的数据
						// The extension check is case-sensitive over the listed forms, so ".Jpg"
						// is not accepted.
						if (path.endsWith("jpg") || path.endsWith("png")||path.endsWith("jpeg") || path.endsWith("JPG") || path.endsWith("PNG")||path.endsWith("JPEG")) {
							File file = new File(path);
							if (file.exists()) {
								//revitionImageSize压缩图片
								Bitmap bm = PaipaiBitmap.revitionImageSize(path);
								// Name without folder or extension, e.g. "/sdcard/DCIM/a.b.jpg"
								// gives "a.b".
								String newStr = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
								//saveBitmap存到本地
								PaipaiFileUtils.saveBitmap(bm, newStr);
								// myLogoPath is built as Applife/.format/<name>.JPEG, and
								// PostMyData uploads the file at this path.
								myLogoPath = FileOperation.getSDFolderPath("Applife/.format/") + newStr + ".JPEG";					
								logoImageView.setImageBitmap(ImageHandler.toRoundBitmap(bm));

							}
						}

					}
				
				} catch (Exception e) {	}
			}

		} else if (requestCode==TAKE_PIC && resultCode == RESULT_OK) {
			//拍照的情况(界面重建后path为空，用拍照前存下的路径)
			path = SharedPreferencesHandler.getString(this, "the_img_from_camera_path", "");
			Bitmap bm = null;
			try {
				bm = PaipaiBitmap.revitionImageSize(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Same naming as the album path, e.g. ".../camera/12345.jpg" gives "12345".
			String newStr = path.substring(path.lastIndexOf("/") + 1,
					path.lastIndexOf("."));
			PaipaiFileUtils.saveBitmap(bm, newStr);	
			myLogoPath = FileOperation.getSDFolderPath("Applife/.format/") + newStr + ".JPEG";								
			logoImageView.setImageBitmap(ImageHandler.toRoundBitmap(bm));
		}

	}
	
	
	/**	从相机中获取到图片存放到制定的目录
	 * */
	private void TakePhoto(){	
		// A timestamped file name is stored in preferences before the camera starts, so the result
		// handler can find the photo.
		path = FileOperation.getSDFolderPath("AppLife/img/camera/")
				+ System.currentTimeMillis() + ".jpg";
		SharedPreferencesHandler.putString(this,
				"the_img_from_camera_path", path);

		File imageFile = new File(path);
		Uri imageFileUri = Uri.fromFile(imageFile);
		// The camera starts only when external storage is mounted; the path is stored either way.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			intent = new Intent(
					"android.media.action.IMAGE_CAPTURE");
			// With EXTRA_OUTPUT the camera writes the image to the file, so the result intent's
			// data is not read.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					imageFileUri);// 指定图片输出地址
			startActivityForResult(intent, TAKE_PIC);
		} else {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG)
					.show();
		}
		SamDebug.println("takePhoto-picPath->" + path);
	}
	
	/** Post数据 上行Post数据	 */
	private void PostMyData(){	
		// Slot 0 holds the user id and the rest hold regions. E.g. three regions with
		// lastClickItem 1 give values [userid, r1, r0, r2] under keys userid and regionids[0] to
		// regionids[2].
		final String[] postValueArray = new String[list.size() + 1];
		String[] postKeyArray = new String[list.size() + 1];
		final StringBuilder stringBuilder = new StringBuilder();
		// j starts at 2 because slot 1 is already taken by the selected region.
		int j = 2;
		/** 上行数据的接口 */	
		final String enterInterface = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postuserregion";
		
		// Only the first list.size()+1 keys are copied, so the two arrays stay the same length.
		for(int i=0; i<postValueArray.length; i++){ 
			postKeyArray[i] = keyArray[i];
		}
		
		/** 填入postValueArray	*/
		postValueArray[0] = SharedPreferencesHandler.getString(this, "UserID", "");
		
		if(list.size() > 0){
			// The selected region always goes into regionids[0]; the others keep their list order.
			postValueArray[1] = list.get(lastClickItem).get("regionid").toString();
			for(int i=0; i<list.size(); i++){
				if(i != lastClickItem){
					postValueArray[j] = list.get(i).get("regionid").toString();
					j++;
				}
			}
		}
	
		// stringBuilder is passed to the post call, and its text at success time is saved as
		// UserBelongRegionID.
		stringBuilder.setLength(0);
		
		/** 判断是否有图片上传 */
		PostData1 postData = null;
		// The image constructor is used only when an avatar path has been set.
		if(myLogoPath.equals(""))			
			postData = new PostData1(enterInterface, postKeyArray, postValueArray);
		else
			 postData = new PostData1(enterInterface, postKeyArray, postValueArray, new String[]{myLogoPath});
		
		if(myLogoPath.equals(""))
			postData.postBringString(stringBuilder);
		else
			postData.postImageString(stringBuilder);
		
		// This dialog cannot be cancelled; the fail listener dismisses it, and the success path
		// finishes the activity.
		final ProgressDialog progressDialog = new ProgressDialog(Register2Activity.this);
		progressDialog.setMessage("正在提交");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		postData.setonPostOK(new PostOKListener() {
			
			@Override
			public void onPostOK() {
			
				SharedPreferencesHandler.putString(Register2Activity.this, "UserBelongRegionID", stringBuilder.toString());
			
				/** 表示现在是在注册页面 */
				if(isRegisterView){
					// Register mode with no regions only shows a welcome hint and skips the region
					// switch.
					if(list.size() == 0)
						Toast.makeText(Register2Activity.this, "欢迎来身边社区逛溜！以后还可在\"我的-个人信息\"中添加小区", Toast.LENGTH_LONG).show();
					else if(list.get(lastClickItem) != null){
						// NowRegionID defaults to -1. Only when the selected region differs from
						// it does the code broadcast SwitchRegion, save the new id and build the
						// home URL for that region.
						if(SharedPreferencesHandler.getInt(Register2Activity.this, "NowRegionID", -1) != Integer.parseInt(list.get(lastClickItem).get("regionid").toString())){
							/** 发送广播通知 SwitchRegion 切换小区 */
							intent = new Intent();
							intent.setAction("SwitchRegion");
							sendBroadcast(intent);	
							/** 保存当前的小区ID */
							SharedPreferencesHandler.putInt(Register2Activity.this, "NowRegionID", Integer.parseInt(list.get(lastClickItem).get("regionid").toString()));
							
							String temp1 = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=shouyezong&Regionid=" + list.get(lastClickItem).get("regionid").toString();
							SharedPreferencesHandler.putString(Register2Activity.this, "FragmentCommUrl", temp1);
						}
					}
					/** 广播 通知更新我的-个人信息*/
					intent = new Intent();
					intent.setAction("UpdateMyCountInfo");
					sendBroadcast(intent);
					
					/** 广播 通知 我的-个人信息切换账号状态*/
					intent = new Intent();
					intent.setAction("ChangeCount");
					sendBroadcast(intent);
					/** 结束登录和注册的页面*/
					if(LoginActivity.instance != null)
						LoginActivity.instance.finish();
					// LoginActivity and this screen are closed, and TabHostActivity.isJump0 is set
					// to ask for the first tab.
					finish();	
					/** 返回到第0个TAB */
					TabHostActivity.isJump0 = true;
										
				}
				else{	
					/** 告诉注销页面，你归属于哪个社区 */
					if(list.size() > 0)
						LogoutActivity.myRegionStr = list.get(lastClickItem).get("regionname").toString();
					else
						LogoutActivity.myRegionStr = "还没设置您的小区";
					
					Toast.makeText(Register2Activity.this, "提交完成~", Toast.LENGTH_SHORT).show();
					/** 广播 通知 我的-个人信息切换账号状态*/
					intent = new Intent();
					intent.setAction("ChangeCount");
					sendBroadcast(intent);
					
					// The UpdateMyRegions flag is saved in preferences so other screens can see
					// that the regions changed.
					SharedPreferencesHandler.putBoolean(Register2Activity.this, "UpdateMyRegions", true);
					
					finish();
				}
			}
		});
		
		postData.setonPostFail(new PostFailListener() {		
			@Override
			public void onPostFail() {
				progressDialog.dismiss();
				Toast.makeText(Register2Activity.this, "提交失败,请检查网络是否连接", Toast.LENGTH_SHORT).show();
			}
		});
	
	}
	
	/** 头像选取相关 */
	public class PicPopupWindow extends PopupWindow {

		/**
		 * The popup is shown as soon as it is built; the caller keeps no reference to it.
		 */
		public PicPopupWindow(Context context, View parent) {
			super(context);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.paipai_popup, null);

			// 设置弹出窗口的宽高
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			setTouchable(true);
			// A background drawable is set together with outside touch so that touches outside the
			// popup dismiss it.
			setBackgroundDrawable(new BitmapDrawable());
			setOutsideTouchable(true);
			setContentView(v);
			// 相对于父控件的位置，显示在顶部
			showAtLocation(parent, Gravity.TOP, 0, 0);
			update();

			// 按钮
			Button cameraBtn = (Button) v.findViewById(R.id.popup_camera);
			Button photoAlbumBtn = (Button) v
					.findViewById(R.id.popup_photoAlbum);
			Button cancelBtn = (Button) v.findViewById(R.id.popup_cancel);

			cameraBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The camera button starts the capture first and then closes the popup.
					TakePhoto();
					dismiss();
				}
			});

			photoAlbumBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The album button asks for any image type through ACTION_GET_CONTENT; the
					// result arrives under PIC_ALBUM.
					dismiss();
					intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, PIC_ALBUM);
				}
			});

			cancelBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dismiss();
				}
			});

			// 点击弹出布局以上的区域时关闭
			v.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// A release above the top of pop_layout dismisses the popup; returning true
					// consumes every touch on the root view.
					int height = v.findViewById(R.id.pop_layout).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
						}
					}
					return true;
				}
			});

		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is never called and false is returned for every key. Back only shows a hint in
		// register mode and finishes in edit mode.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isRegisterView)
				Toast.makeText(this, "完善个人信息后，请点击进入身边社区", Toast.LENGTH_SHORT).show();
			else
				finish();
		}		
		return false;
	}
	
	/** 加载我已经归属的小区  */
	private class LoadMyRegionsInfo extends AsyncTask <Object, Object, Integer>{
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			// tempList is cleared on the UI thread before the background load appends to it.
			tempList.clear();			
		}
		
		
		@Override
		protected Integer doInBackground(Object... params) {
			
			
			// Result codes: 0 for loaded, -1 for a failed load, -3 for no network.
			if(InternetHandler.isConnect(Register2Activity.this)){
				String paramStr = "&userid=" + SharedPreferencesHandler.getString(Register2Activity.this, "UserID", "");				
				if(GetData.GetMyRegionsData(Register2Activity.this, tempList, InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getbelongsregion", paramStr))
					return 0;
				else
					return -1;
			}else
				return -3;
			
		}
		@Override
		protected void onPostExecute(Integer result) {
		
			super.onPostExecute(result);
		
			switch(result){
			case -3:
				Toast.makeText(Register2Activity.this, "网络未连接，无法从服务器上下载我归属小区", Toast.LENGTH_SHORT).show();			
				break;
			case -1:
				Toast.makeText(Register2Activity.this, "下载我的归属小区错误", Toast.LENGTH_SHORT).show();			
				break;
			case 0:
				// On success the list contents are replaced, lastClickItem is reset to 0, and the
				// first row whose "muren" is 1 is marked. E.g. muren values [0,1,1] select index
				// 1. If no row has 1, lastClickItem stays 0 and no row is marked.
				emptyView = (TextView)findViewById(R.id.emptyTextView);
				listView.setEmptyView(emptyView);
				list.clear();
				list.addAll(tempList);				
				lastClickItem = 0;
				adapter = new SelectInviteAdapter(Register2Activity.this, list, true);
				listView.setAdapter(adapter);
				for(int i=0; i<list.size(); i++){
					if(Integer.valueOf(list.get(i).get("muren").toString()) == 1)
					{
						SelectInviteAdapter.getIsSelected().put(i, true);
						lastClickItem = i;
						break;
					}		
				}
				adapter.notifyDataSetChanged();		
				break;
			}
	
		}	
		
	}
	
}
