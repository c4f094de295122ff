package cn.selnelin.mygod;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.AsyncTask;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.Paipai.ImageAlbumActivity;
import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.Paipai.PaipaiFileUtils;
import cn.selnelin.Paipai.PaipaiViewpagerActivity;
import cn.selnelin.adapter.SelectInviteAdapter;
import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.R;
import cn.selnelin.applife.TabHostActivity;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.MyListView;
import cn.selnelin.view.RoundedImageView;
import cn.selnelin.zone.MyGridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostInvitationActivity extends SherlockFragmentActivity {
	
	/**
	 * Request code matched in onActivityResult for the camera intent.
	 */
	private static final int TAKE_PICTURE = 0;
	private GridAdapter adapter;
	private MyGridView inviteGridview;
	private Button inviteBtn = null;
	private EditText inviteET = null;
	private Spinner spinner = null;
	private SimpleAdapter spinnerAdapter;
	private List<HashMap<String, Object>> inviteNameList = new ArrayList<HashMap<String, Object>>();
	private String[] bbstitleArry;
	private int spinnerItem = 0;
	private String picPath = null;
	/**
	 * Set in Init to the running instance.
	 */
	public static PostInvitationActivity instance = null;     
	private PostData1 postData;
	private boolean isSending = false;
	private PopupWindow popupWindow = null;
	private ButtonOnClick buttonOnClick = new ButtonOnClick();
	private String inviteStr = "";
	private View countView = null;
	private RoundedImageView inviterLogo = null;
	private TextView nickName = null;
	private View myCommentView = null;
	private View myInviteView = null;
	private TextView unreadComment = null;
	private HashMap<String, Object> mainHashMap = new HashMap<String, Object>();
	private Intent intent = null;
	/**
	 * Starts at the current board position; the picker's item handler updates it to the last
	 * tapped row.
	 */
	private int lastClickItem=CallFragment.fragmentPosition;
	private InputMethodManager imm = null;
	private Dialog dialog=null;
	private WindowManager.LayoutParams lp;
	private int weixinCount=0;
	
	
	public void GetInviteNameList(){
		// One title per board, in call-kind-list order, taken from each entry's "bbstitle".
		bbstitleArry=new String[((MainApplication)getApplication()).getCallKindList().size()];
		for(int i=0;i<((MainApplication)getApplication()).getCallKindList().size();i++){
			bbstitleArry[i] = ((MainApplication)getApplication()).getCallKindList().get(i).get("bbstitle").toString();
		}
	}
	public TextView titleView = null;
	public ImageView imageButton1 = null;
	public void TitleOperation(){
		titleView = (TextView)findViewById(R.id.titleTextView);	
		imageButton1 =  (ImageButton)findViewById(R.id.imageButton1);
		titleView.setText("我要发贴");
		imageButton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DestroyActivity();
			}
		});
	}
	        
	
	
	public void Init() {		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		TitleOperation();
		GetInviteNameList();
		spinnerItem = CallFragment.fragmentPosition;
		instance = this;
		
		inviteGridview = (MyGridView) findViewById(R.id.inviteGV);
		inviteBtn = (Button) findViewById(R.id.inviteBtn);
		inviteET = (EditText) findViewById(R.id.inviteET);
		countView = findViewById(R.id.countRelativeLayout);
		inviterLogo = (RoundedImageView) findViewById(R.id.inviterLogo);
		nickName = (TextView) findViewById(R.id.myNickName);
		myCommentView = findViewById(R.id.myCommentView);
		myInviteView = findViewById(R.id.myInviteView);
		unreadComment = (TextView) findViewById(R.id.unreadTextView);
		lp = getWindow().getAttributes();
		int unreadCount = getIntent().getIntExtra("zcount", 0);
		if(unreadCount>0){
			unreadComment.setText(String.valueOf(unreadCount));
			unreadComment.setVisibility(View.VISIBLE);
		}else{
			unreadComment.setVisibility(View.GONE);
		}
		LoadMyConuntInfo loadMyConuntInfo = new LoadMyConuntInfo();
		loadMyConuntInfo.execute();
		
		if(inviteStr.length() > 0){
			inviteET.setText(inviteStr);
		}
		
		spinner = (Spinner) findViewById(R.id.spinner);
		inviteGridview.setSelector(new ColorDrawable(Color.TRANSPARENT));//选择后背景色
		adapter = new GridAdapter(PostInvitationActivity.this);
		adapter.update();
		inviteGridview.setAdapter(adapter);
		spinnerAdapter = new SimpleAdapter(
				PostInvitationActivity.this,
				inviteNameList,                         // 数据
				R.layout.spinner_item_layout,  // xml布局ID
				new String[] { "text" },                // 与布局文件相对应, 节点名称
				new int[]    { R.id.text });            // view组件id,上面[]中的值依次对应这里面值
		spinner.setAdapter(spinnerAdapter);
		// Opens on the board of the current CallFragment tab; false means no selection animation.
		spinner.setSelection(CallFragment.fragmentPosition, false);
		
	}

	private void Listen() {
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

				spinnerItem = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		inviteGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A click on the add-picture tile opens the camera/album chooser. Any other cell
				// opens that picture by its index.
				if (position == PaipaiBitmap.bmp.size()) {
					new PaipaiPopupWindow1(PostInvitationActivity.this, inviteGridview);
				} else {
					intent = new Intent(PostInvitationActivity.this,PaipaiViewpagerActivity.class);
					intent.putExtra("ID", position);
					startActivity(intent);
				}

			}
		});
		inviteBtn.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {	
				sendInvitation();
			}
		});
		countView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(PostInvitationActivity.this, LogoutActivity.class);
				intent.putExtra("map", mainHashMap);
				intent.putExtra("IsFromTabHost3", false);
				startActivity(intent);
			}
		});
		myCommentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				intent = new Intent(PostInvitationActivity.this,MyCommentActivity.class);
				startActivity(intent);
				unreadComment.setVisibility(View.GONE);
				if(CallFragment.newTipTextView!=null)
				CallFragment.newTipTextView.setVisibility(View.GONE);
				// Opening the comments clears the unread marks here, in CallFragment, and on tab 1
				// of the tab host.
				TabHostActivity.mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.mmfooter_bg);
			}
		});
		myInviteView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent = new Intent(PostInvitationActivity.this,MyInviteListActivity.class);
				startActivity(intent);
			}
		});
	}
     
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView. The custom title layout is set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_invitation_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		Init();
		Listen();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE:// 当选择拍照时调用
			// The camera path is read back from SharedPreferences rather than picPath, because
			// picPath is a field of this instance. It is added only if the file exists, which is
			// how a cancelled shot is left out, and only while fewer than 9 pictures are held.
			if (PaipaiBitmap.drr.size() < 9) {
				String fileStr = SharedPreferencesHandler.getString(PostInvitationActivity.this, "the_img_from_camera_path", "");
				File file = new File(fileStr);
				if (file.exists()) {
					PaipaiBitmap.drr.add(SharedPreferencesHandler.getString(PostInvitationActivity.this, "the_img_from_camera_path",""));
				}
			}
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			DestroyActivity();
		}
		return false;
	}
	private void DestroyActivity(){
		// With empty text and no pictures the screen closes at once. Otherwise the user confirms.
		// "Yes" wipes the static PaipaiBitmap draft, which outlives this activity. "No" keeps
		// editing.
		if(inviteET.getText().toString().equals("") && PaipaiBitmap.drr.size()<=0){
			finish();
		}
		else{
			new AlertDialog.Builder(this)
		    .setTitle("我要发贴")
		    .setMessage("是否放弃编辑")
		    .setPositiveButton("是", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	PaipaiBitmap.paipaiTitle = "";
						PaipaiBitmap.paipaiMsg = "";
		            	PaipaiBitmap.bmp.clear();
						PaipaiBitmap.drr.clear();
						PaipaiBitmap.max = 0;
		                finish();
		            }
		        }).setNegativeButton("否", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        }).show();
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected void onRestart() {
		// Reloads before the screen shows again, so paths added to drr while away, such as a
		// camera shot, become grid cells.
		adapter.update();
		super.onRestart();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	public void sendInvitation() {
		inviteStr = inviteET.getText().toString();
		if(inviteStr.equals("")){
			//没填内容
			Toast.makeText(PostInvitationActivity.this, "请填写贴子内容", Toast.LENGTH_SHORT).show();
		}
		else if(inviteStr.length()>500){
			//超过500字
			Toast.makeText(PostInvitationActivity.this, "贴子内容不能超过500字", Toast.LENGTH_SHORT).show();
		}
		else if(isSending == false)
		{
				imm.hideSoftInputFromWindow(inviteET.getWindowToken(), 0);
				List<HashMap<String, Object>> listWithoutWeixin=new ArrayList<HashMap<String, Object>>();
				for(int i=0;i<((MainApplication)getApplication()).getCallKindList().size();i++){
					HashMap<String,Object>tempHashMap=((MainApplication)getApplication()).getCallKindList().get(i);
					// Boards with bbsstyle 1 are left out of the picker. weixinCount below is how
					// many were dropped, and it drives the row/position shift.
					if(Integer.valueOf(tempHashMap.get("bbsstyle").toString())!=1){
						listWithoutWeixin.add(tempHashMap);
					}
				}
				weixinCount=((MainApplication)getApplication()).getCallKindList().size()-listWithoutWeixin.size();
				SelectInvitePopupWindow(PostInvitationActivity.this, inviteBtn, listWithoutWeixin);
		}
	}

	// 保存当前的状态
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These values are the static draft shared across screens. The casts need the lists to be
		// Serializable at runtime.
		savedInstanceState.putSerializable("PaipaiBitmap.bmp", (Serializable) PaipaiBitmap.bmp);
		savedInstanceState.putSerializable("PaipaiBitmap.drr", (Serializable) PaipaiBitmap.drr);
		savedInstanceState.putInt("PaipaiBitmap.max", PaipaiBitmap.max);
		// inviteStr holds the text as of the last send attempt. Init copies it back into the
		// editor when it is not empty.
		savedInstanceState.putString("InviteString", inviteStr);
		super.onSaveInstanceState(savedInstanceState);
	}

	// 恢复之前的状态
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			PaipaiBitmap.bmp= (List<Bitmap>) savedInstanceState.getSerializable("PaipaiBitmap.bmp");
			PaipaiBitmap.drr= (List<String>) savedInstanceState.getSerializable("PaipaiBitmap.drr");
			PaipaiBitmap.max=savedInstanceState.getInt("PaipaiBitmap.max");
			inviteStr = savedInstanceState.getString("InviteString");
		}
	}
	public void Processing(){
		final ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {
			
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				// Position -1 tags the avatar request made in Processing, so only that result is
				// applied to inviterLogo.
				if(position==-1){
					try {
						inviterLogo.setImageBitmap(imageDrawable);
					} catch (Exception e) {}
				}
				
			}
		});
		try {
			// A missing "informationname" or "informationhead" throws here and is caught, leaving
			// the name and avatar unset.
			nickName.setText(mainHashMap.get("informationname").toString());
			String URL = mainHashMap.get("informationhead").toString();
			// The avatar is cached under the MD5 of its URL in "AppLife/img/".
			String name = MD5.getMD5Str(URL);
			mImageTask.get(-1, FileOperation.getSDFolderPath("AppLife/img/"),
					name, URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 弹出选择发贴版块的窗口
	 * @param context
	 * @param parent
	 * @param list
	 */
	public void SelectInvitePopupWindow(Context context,View parent,List<HashMap<String, Object>>list) {
		
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = mLayoutInflater.inflate(
                R.layout.select_invite_name_layout, null);
        popupWindow = new PopupWindow(context);

        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        // A background drawable is set so that outside touches and the back key can close the
        // popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(v);
        
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        popupWindow.update();

        MyListView listView = (MyListView) v.findViewById(R.id.selectListView);
        Button okButton=(Button)v.findViewById(R.id.okButton);
        Button cancelButton=(Button)v.findViewById(R.id.cancelButton);
        final SelectInviteAdapter selectInviteAdapter=new SelectInviteAdapter(context, list);
        
        listView.setAdapter(selectInviteAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        // The picker lists only boards whose bbsstyle is not 1, so a full-list position is shifted
        // down by weixinCount. For example, weixinCount 1 and fragmentPosition 3 select row 2. A
        // position that falls on or before the excluded boards selects row 0. This mapping assumes
        // the excluded boards come first in the list.
        if(CallFragment.fragmentPosition<=weixinCount){
        	SelectInviteAdapter.getIsSelected().put(0, true);
        }
        else {
        	SelectInviteAdapter.getIsSelected().put(CallFragment.fragmentPosition-weixinCount, true);
		}
        selectInviteAdapter.notifyDataSetChanged();
        
        
        okButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	        	// Once this is set, sendInvitation shows no further board picker, so one tap posts
	        	// once.
	        	isSending = true;
				StringBuilder stringBuilder=new StringBuilder();
				String[]keyArray={"userid", "tietitle", "tiecontent","tieclass"};
				// tieclass is the bbsid at CallFragment.fragmentPosition in the full board list.
				// The picker's item handler keeps that index in full-list terms.
				String[]valueArray={SharedPreferencesHandler.getString(PostInvitationActivity.this, "UserID", ""), " ", inviteStr,((MainApplication)getApplication()).getCallKindList().get(CallFragment.fragmentPosition).get("bbsid").toString() };
				String[] sendPicPath=new String[PaipaiBitmap.drr.size()];
				for(int i=0;i<PaipaiBitmap.drr.size();i++){
					String tempPath=PaipaiBitmap.drr.get(i);
					// One upload path per drr entry, in the same order, e.g. "/sd/DCIM/IMG_1.jpg"
					// becomes getSDFolderPath("Applife/.format/") + "IMG_1.JPEG".
					sendPicPath[i]=FileOperation.getSDFolderPath("Applife/.format/") + tempPath.substring(tempPath.lastIndexOf("/")+1, tempPath.lastIndexOf(".")) + ".JPEG";
				}				
				postData = new PostData1(InternetHandler.SERVER_URL + "app/index.php/Interface/port?act=postZhuTie", keyArray, valueArray,sendPicPath);
				stringBuilder.setLength(0);			
				postData.postImageString(stringBuilder);
				Toast.makeText(PostInvitationActivity.this, "贴子已转入后台发送", Toast.LENGTH_LONG).show();
				// The screen closes right after the post is started. From here on the result is
				// reported only through the two listeners set below.
				finish();
				postData.setonPostOK(new PostData1.PostOKListener() {

					@Override
					public void onPostOK() {
						// After a successful post the shared draft is emptied so the next compose
						// starts blank. The "RefreshInvite" broadcast lets list screens reload.
						PaipaiBitmap.bmp.clear();
						PaipaiBitmap.drr.clear();
						PaipaiBitmap.max = 0;
						intent = new Intent();
						intent.setAction("RefreshInvite");
						sendBroadcast(intent);
						Toast.makeText(PostInvitationActivity.this, "贴子发送成功", Toast.LENGTH_SHORT).show();
					}
				});
				postData.setonPostFail(new PostData1.PostFailListener() {
					@Override
					public void onPostFail() {
						Toast.makeText(PostInvitationActivity.this, "发送失败，请重新发送", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

        cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog!=null){
					dialog.dismiss();
				}
				popupWindow.dismiss();
			}
		});
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Only one row stays checked: the previous row is cleared before the new one is
				// set. The isSelected map is reached statically on SelectInviteAdapter.
				SelectInviteAdapter.getIsSelected().put(lastClickItem, false);
				SelectInviteAdapter.getIsSelected().put(pos, true);
				selectInviteAdapter.notifyDataSetChanged();	
				lastClickItem=pos;
				// Inverse of the shift used when the picker opens. For example, row 2 with
				// weixinCount 1 stores fragmentPosition 3.
				CallFragment.fragmentPosition=pos+weixinCount;//pos是去掉微信版块后的位置
			}
		});

        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A release above the top of pop_layout counts as a tap outside the panel and
                // closes the popup. Returning true consumes every touch on the root view.
                int height = v.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        if(dialog!=null){
    						dialog.dismiss();
    					}
                        popupWindow.dismiss();
                    }
                }
                return true;
            } 
        });   
                
	}
 
	
	public class PaipaiPopupWindow1 extends PopupWindow {

		public PaipaiPopupWindow1(final Context context, View parent) {
			super(context);
			LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = mLayoutInflater.inflate(R.layout.paipai_popup, null);
			final Button cameraBtn = (Button) v.findViewById(R.id.popup_camera);
			final Button photoAlbumBtn = (Button) v.findViewById(R.id.popup_photoAlbum);
			final Button cancelBtn = (Button) v.findViewById(R.id.popup_cancel);
			this.setWidth(LayoutParams.MATCH_PARENT);
			this.setHeight(LayoutParams.WRAP_CONTENT);
			this.setTouchable(true);
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setOutsideTouchable(true);
			this.setContentView(v);
			this.showAtLocation(parent, Gravity.TOP, 0, 0);
	        this.update();
	        // Dims the activity window to 30% while the chooser is shown. Each close path puts
	        // alpha back to 1.0.
	        lp.alpha = 0.3f;
	        getWindow().setAttributes(lp);
	        this.setOnDismissListener(new OnDismissListener() {// 返回键、点窗外关闭时也恢复
				@Override
				public void onDismiss() {
					lp.alpha = 1.0f;
					getWindow().setAttributes(lp);
				}
			});
	        cameraBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TakePhoto();
					dismiss();
					lp.alpha = 1.0f;
					getWindow( ).setAttributes(lp);
				}
			});
	        photoAlbumBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					lp.alpha = 1.0f;
					getWindow( ).setAttributes(lp);
					intent = new Intent(PostInvitationActivity.this,ImageAlbumActivity.class);
					startActivity(intent);
				}
			});
	        cancelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					lp.alpha = 1.0f;
					getWindow( ).setAttributes(lp);
				}
			});
	        
			v.setOnTouchListener(new OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                // Same outside-tap rule as the board picker: a release above pop_layout closes
	                // the chooser and undoes the dimming.
	                int height = v.findViewById(R.id.pop_layout).getTop();
	                int y = (int) event.getY();
	                if (event.getAction() == MotionEvent.ACTION_UP) {
	                    if (y < height) {
	                        dismiss();
	    					lp.alpha = 1.0f;
	    					getWindow( ).setAttributes(lp);
	                    }
	                }
	                return true;
	            } 
	        });   
	        

		}

		public void TakePhoto() {
			// A millisecond timestamp gives each shot its own file name. The path is stored before
			// the camera starts so onActivityResult can find it.
			picPath =FileOperation.getSDFolderPath("AppLife/img/camera/") + System.currentTimeMillis() + ".jpg";
			SharedPreferencesHandler.putString(PostInvitationActivity.this, "the_img_from_camera_path",picPath);
			// 这样就将文件的存储方式和uri指定到了Camera应用中
			File imageFile = new File(picPath);
			Uri imageFileUri = Uri.fromFile(imageFile);
			if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) { // 判断是否有SD卡
				Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//这是调用系统的摄像头拍照
				it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);	
				startActivityForResult(it, TAKE_PICTURE);
			} else {
				Toast.makeText(PostInvitationActivity.this, "请插入SD卡",Toast.LENGTH_LONG).show();
			}
			SamDebug.println("takePhoto-picPath->" + picPath);
		}
	}
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private boolean shape;
		private int selectedPosition = -1;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		private LayoutInflater inflater;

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

				convertView = inflater.inflate(R.layout.paipaiaddimage,
						parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// The last cell is the add-picture tile; getCount is always one more than the number
			// of bitmaps. With 9 pictures the tile sits at position 9 and is hidden. This matches
			// the cap of 9 in onActivityResult.
			if (position == PaipaiBitmap.bmp.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.select_image_normal));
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

		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The Handler is created on the thread that constructs the adapter, the UI
					// thread in Init, so this refresh runs there.
					adapter.notifyDataSetChanged();
					break;
				}
				super.handleMessage(msg);
			}
		};

		public void loading() {
			new Thread(new Runnable() {
				public void run() {
					// Walks PaipaiBitmap.drr from index max, the count of paths already decoded
					// into bmp, and stops once the two match. For example, with 3 paths and max 1
					// it decodes paths 1 and 2 and stops at max 3. On success max moves forward.
					// On failure the path at max is removed, so the same index is retried with the
					// next path.
					while (true) {

						if (PaipaiBitmap.max == PaipaiBitmap.drr.size()) {
							Message message = new Message();
							message.what = 1;
							// Message 1 makes the Handler refresh the grid on the UI thread. This
							// thread must not touch the adapter itself.
							handler.sendMessage(message);
							break;
						} else {
							try {
								String path = PaipaiBitmap.drr.get(PaipaiBitmap.max);
								System.out.println(path);
								Bitmap bm = PaipaiBitmap
										.revitionImageSize(path);
								// A null decode goes through the same removal path as an
								// IOException. Without this throw, a null bitmap would be added to
								// bmp and drawn as a grid cell.
								if (bm == null) throw new IOException("无法解码: " + path);
								PaipaiBitmap.bmp.add(bm);
								// Takes the file name without its extension, e.g.
								// "/sd/DCIM/IMG_1.jpg" gives "IMG_1". The path must have a '.'
								// after its last '/'. The send code builds the upload path from
								// this same stem.
								String newStr = path.substring(path
										.lastIndexOf("/") + 1, path
										.lastIndexOf("."));
								PaipaiFileUtils.saveBitmap(bm, "" + newStr);
								PaipaiBitmap.max += 1;
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							} catch (IOException e) {
								e.printStackTrace();
								PaipaiBitmap.drr.remove(PaipaiBitmap.max);// 读不出的图片不要
							}
						}
					}
				}
			}).start();
		}
	}
	private class ButtonOnClick implements android.content.DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface pDialog, int which) {
			// A dialog passes a list index (0 or more) for an item tap and a negative constant for
			// a button. Dialog.BUTTON_POSITIVE is one of the negative values.
			if (which >= 0)
			{
				CallFragment.fragmentPosition = which;
			}
			else if (which == Dialog.BUTTON_POSITIVE)
			{
				isSending = true;
				StringBuilder stringBuilder=new StringBuilder();
				String[]keyArray={"userid", "tietitle", "tiecontent","tieclass"};
				String[]valueArray={SharedPreferencesHandler.getString(PostInvitationActivity.this, "UserID", ""), " ", inviteStr,((MainApplication)getApplication()).getCallKindList().get(CallFragment.fragmentPosition).get("bbsid").toString() };
				String[] sendPicPath=new String[PaipaiBitmap.drr.size()];
				for(int i=0;i<PaipaiBitmap.drr.size();i++){
					String tempPath=PaipaiBitmap.drr.get(i);
					sendPicPath[i]=FileOperation.getSDFolderPath("Applife/.format/") + tempPath.substring(tempPath.lastIndexOf("/")+1, tempPath.lastIndexOf(".")) + ".JPEG";
				}				
				postData = new PostData1(InternetHandler.SERVER_URL + "app/index.php/Interface/port?act=postZhuTie", keyArray, valueArray,sendPicPath);
				stringBuilder.setLength(0);			
				postData.postImageString(stringBuilder);
				Toast.makeText(PostInvitationActivity.this, "贴子已转入后台发送", Toast.LENGTH_LONG).show();
				finish();
				postData.setonPostOK(new PostData1.PostOKListener() {

					@Override
					public void onPostOK() {
						PaipaiBitmap.bmp.clear();
						PaipaiBitmap.drr.clear();
						PaipaiBitmap.max = 0;
						intent = new Intent();
						intent.setAction("RefreshInvite");
						sendBroadcast(intent);
						Toast.makeText(PostInvitationActivity.this, "贴子发送成功", Toast.LENGTH_SHORT).show();
					}
				});
				postData.setonPostFail(new PostData1.PostFailListener() {
					@Override
					public void onPostFail() {
						Toast.makeText(PostInvitationActivity.this, "发送失败，请重新发送", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
	}
	private class LoadMyConuntInfo extends AsyncTask<Object, Object, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... arg0) {
			// Result codes: 0 means the profile was loaded into mainHashMap, -1 means the fetch
			// failed, -3 means no connection, and -2 is the starting value. Codes without a case
			// show nothing.
			Integer code = -2;
			if(!InternetHandler.isConnect(PostInvitationActivity.this)){
				code = -3;
			}
			else{
				String paramStr = "&userid="+SharedPreferencesHandler.getString(PostInvitationActivity.this, "UserID", "");
				// Fills mainHashMap, which the account panel later passes to LogoutActivity as
				// "map".
				if(GetData.GetMyCountInfo(PostInvitationActivity.this, InternetHandler.SERVER_URL + "app/index.php/Interface/port?act=getInformation", mainHashMap, paramStr))
				{
					code = 0;
				}
				else{
					code = -1;
				}
			}
			
			return code;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				// Only runs after mainHashMap has been filled.
				Processing();
				break;
			case -1:
				Toast.makeText(PostInvitationActivity.this, "下载我的用户信息失败", Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(PostInvitationActivity.this, "网络未连接，下载我的用户信息失败", Toast.LENGTH_SHORT).show();
				break;
			case -4:
				Toast.makeText(PostInvitationActivity.this, "无USERID,下载我的用户信息失败", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
		
		
	}
}
