/*
 * Shows one main message (sender, time, content and avatar) with a paged list of replies below it,
 * and lets the user post a reply. Each load runs LoadOrderInfoList in the background, which fills
 * mainHashMap and tempList through GetData. Processing then runs on the UI thread: it copies
 * tempList into the adapter's list, raises pageNum and starts image loads for rows added since
 * lastListSize. Pulling from the top, or posting a reply successfully, resets pageNum,
 * lastListSize and tempList before reloading. Pulling from the bottom keeps them, so the next page
 * is requested.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.PostData1.PostFailListener;
import cn.selnelin.utils.PostData1.PostOKListener;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.MyListView;
import cn.selnelin.view.RoundedImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RepeatOrderActivity extends Activity {

	/** 顶部操作bar **/
	private TextView titleView = null;
	private ImageButton imageButton1 = null;
	private ImageButton imageButton2 = null;

	private TextView newContentTextView = null;

	/** 临时存放查询结果的list **/
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	/** 存放查询结果的list **/
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/** 用来存放查出来的主发信数据 **/
	private HashMap<String, Object> mainHashMap = new HashMap<String, Object>();

	private MyAdapter myAdapter = null;

	/**
	 * Checked before a pull starts a load, and cleared when any load finishes.
	 */
	private boolean isLoading = false;

	/**
	 * Page index sent as pageNum. It is 0 for the first page and rises by one each time Processing
	 * finds more rows than were shown before.
	 */
	private int pageNum = 0;

	/**
	 * Sent as newsid with every load, and stays empty unless the launching intent carries newID.
	 */
	private String mNewIDStr = "";
	
	/** 主心id */
	private String mOrderMainID = "";
	/** 获取回帖人的id值 */
	private String relyID = "";

	/**
	 * Count of list rows whose images were already requested. InitImage starts from this index, so
	 * resetting it to 0 makes every row request its image again.
	 */
	private int lastListSize = 0;

	/** 顶部图片 **/
	private RoundedImageView topImageView = null;
	private TextView nameTextView = null;
	private TextView timeTextView = null;
	private TextView contentTextView = null;

	/** 显示内容的ListView **/
	private MyListView listView = null;
	private PullToRefreshScrollView scrollView = null;

	/** 发送内容的控件 **/
	private Button sendButton = null;
	private EditText sendEditText = null;
	
	
	/**
	 * Read from the intent, and decides which parameters LoadOrderInfoList sends.
	 */
	private String Fentype = "";   //发信类型
	
	private String type = "";    //判断是团长还是员工
	
	/** 点击获取下订单信息时传入。发信类型，当为1时是点击的单信列表，2为点击的门店消息 */
	public static final String ClickOrderList = "1";
	public static final String ClickStoreMsg = "2";
	/** 当type=1时是员工 2是团长 */
	public static final String Shopper = "1";
	public static final String StoreKeeper = "2";
	
	// listview下的view
	public View bottomView = null;
	// 软键盘管理类
	private InputMethodManager imm = null;
	
	

	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		// 后退按钮
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		// 回到主界面按钮
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		titleView.setText("下订单");
		imageButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		imageButton2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The home button also closes the store screen when StoreHouseActivity.instance is
				// still set, then closes this screen.
				if(StoreHouseActivity.instance != null){
				StoreHouseActivity.instance.finish();
				}
				finish();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, since window features cannot be requested once content
		// is added. setFeatureInt then installs the title layout after the content exists.
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeatorder_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();

	}

	private void Init() {
		Intent intent = this.getIntent();
		// 分辨出点击的消息是是门店消息还是订单消息
		Fentype = intent.getStringExtra("&Fentype=");
		
		// Like Fentype, this is read under a literal key containing '&' and '=', so the sender
		// must use the same string. It decides which typemessgin a posted reply carries.
		type = intent.getStringExtra("&type=");
		
		
		if (intent.hasExtra("usxinid")) {// 当点击的订单通知消息(员工)进入
			mOrderMainID = intent.getStringExtra("usxinid");
		}

		// Without newID, the newsid parameter is sent empty.
		if (intent.hasExtra("newID")) {
			mNewIDStr = intent.getStringExtra("newID");
		}
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		TitleOperation();
		scrollView = (PullToRefreshScrollView) findViewById(R.id.scrollview);

		topImageView = (RoundedImageView) findViewById(R.id.roundedImageView);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		timeTextView = (TextView) findViewById(R.id.timeTextView);
		contentTextView = (TextView) findViewById(R.id.contentTextView);
		newContentTextView = (TextView) findViewById(R.id.newContentTextView);

		// 发送内容的控件
		sendButton = (Button) findViewById(R.id.sendBtn);
		sendEditText = (EditText) findViewById(R.id.sendEditText);

		// 添加的listview 下的按钮控件
		bottomView = findViewById(R.id.rl_bottom);// 整个listview下的view

		listView = (MyListView) findViewById(R.id.repeatOrderListView);

		if (intent.hasExtra("newContent")) {
			newContentTextView.setText(intent.getStringExtra("newContent"));
		}

		// The adapter holds list itself, so later changes to list show after notifyDataSetChanged.
		// Keys map in order to the four view ids, so "images" fills countLogo.
		myAdapter = new MyAdapter(
				RepeatOrderActivity.this,
				list,
				R.layout.repeatplaceorder_item_layout,
				new String[] { "images", "faxin", "addtime", "content" },
				new int[] { R.id.countLogo, R.id.nameTextView,
						R.id.timeTextView, R.id.contentTextView });
		scrollView.setMode(Mode.BOTH); // 开放上下拉.......
		listView.setAdapter(myAdapter);

		scrollView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// A pull from the start clears paging so page 0 is fetched again. A pull
						// from the end keeps pageNum, which already points at the next page.
						if (!isLoading) {
							if (scrollView.getCurrentMode() == Mode.PULL_FROM_START) {
								lastListSize = 0;
								pageNum = 0;
								tempList.clear();
							}
							new LoadOrderInfoList()
									.execute();
						}

					}

				});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});

		// 点击发送评论
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String sendStr = sendEditText.getText().toString();

				// 内容不为空时才发送，主心ID存在就从主心中取出来
				if (sendStr.length() > 0 && !sendStr.equals(" ")) {
					// Sending is skipped for empty text or a single space. A zhu_id in the loaded
					// main message overrides the usxinid taken from the intent.
					if (mainHashMap.containsKey("zhu_id")) {
						mOrderMainID = mainHashMap.get("zhu_id").toString();
					}

					// 读取回复人的ID值
					relyID = mainHashMap.get("fa_id").toString();

					// Keys and values pair by index, so both arrays must keep the same order and
					// length.
					String[] keyArray = { "storeid", "userid", "content",
							"zhuxinid","typemessgin"};
					// typemessgin is the opposite role to this user's: a StoreKeeper ("2") posts
					// "1", and any other type posts "2".
					String[] valueArray = {
							mainHashMap.get("storeid").toString(), relyID,
							sendStr, mOrderMainID,type.equals(RepeatOrderActivity.StoreKeeper)? RepeatOrderActivity.Shopper : RepeatOrderActivity.StoreKeeper};

					// 发送给服务器
					PostData1 postData = new PostData1(
					 InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=huifumessgin",
					 keyArray, valueArray);
					postData.postBringString(new StringBuilder());
					postData.setonPostOK(new PostOKListener() {

						@Override
						public void onPostOK() {
							Toast.makeText(RepeatOrderActivity.this, "发表评论成功",
									Toast.LENGTH_SHORT).show();
							// 发送完，立刻刷新列表
							sendEditText.setText("");
							// Resetting paging makes the reload rebuild the list from page 0
							// instead of appending a page.
							lastListSize = 0;
							pageNum = 0;
							tempList.clear();
							// 隐藏软键盘
							imm.hideSoftInputFromWindow(
									sendEditText.getWindowToken(), 0);
							new LoadOrderInfoList().execute();
						}
					});
					postData.setonPostFail(new PostFailListener() {

						@Override
						public void onPostFail() {
							Toast.makeText(RepeatOrderActivity.this, "发表评论失败",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});

		// First load of the main message and the first page of replies.
		new LoadOrderInfoList().execute();// 获取回帖列表
	}

	/******************************************************
	 * 功能: 对获得的结果进行处理
	 * 
	 * **************************************************
	 */
	public void Processing() {

		// 如果临时数组中有数据，则填充到list中显示出来
		if (lastListSize < tempList.size()) {
			// list is replaced only when tempList holds more rows than were already handled. For
			// example, with 10 shown and 20 fetched, all 20 are copied and pageNum moves to the
			// next page.
			list.clear();
			list.addAll(tempList);
			pageNum++;
		} else if (lastListSize != 0) {
			// No growth with rows already shown means the last page was reached. An empty first
			// load shows no toast.
			Toast.makeText(RepeatOrderActivity.this, "下面没有啦，别拉！",
					Toast.LENGTH_SHORT).show();
		}

		// Runs even when list did not change; InitImage's loop then does nothing, since it starts
		// at lastListSize.
		InitImage(); // 初始化listview图片
		// 获取到信息名称
		if (mainHashMap.containsKey("faname")) {
			nameTextView.setText(mainHashMap.get("faname").toString());
		}
		// 获取到时间
		if (mainHashMap.containsKey("addtime")) {
			timeTextView.setText(mainHashMap.get("addtime").toString());
		}
		// 获取到内容
		if (mainHashMap.containsKey("content")) {
			contentTextView.setText(mainHashMap.get("content").toString());
		}

		// 获取头像的uri地址
		if (mainHashMap.containsKey("headimage")) {
			// The avatar is fetched only when the main message carries headimage.
			InitTopImage();
		}

	}

	/**
	 * 设置listview图片
	 */
	private void InitImage() {
		// A new ImageTask is made for each call. Its callback writes the Bitmap into the row at
		// the given position, and any exception, such as an index no longer in list, is ignored.
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					list.get(position).put("images", imageDrawable);
					myAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});

		// 如果listview的数据列表发生增减操作
		for (int i = lastListSize; i < list.size(); i++) {
			String url = list.get(i).get("images").toString();
			// Values containing "http" are fetched and cached in AppLife/img/ under the MD5 of the
			// URL. Any other value is replaced with the bundled default head image.
			if (url.contains("http")) { // 如果这个值的图片路径不是默认的图片，则对齐进行更换
				String fileName = MD5.getMD5Str(url);
				// 根据传入的回调获取不同的图片
				mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"),
						fileName, url);
			} else {
				list.get(i).put("images", R.drawable.round_head_logo1); // 放入默认的图片
				myAdapter.notifyDataSetChanged(); // 通知到数据变更
			}
		}

		// Marks all current rows as handled, so the next call only touches rows added after this
		// one.
		lastListSize = list.size();
	}

	/**
	 * 设置listview头部图片
	 */
	private void InitTopImage() {
		// Position -1 tags the header request, so the callback sets topImageView only for that
		// position.
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					if (position == -1) {
						topImageView.setImageBitmap(imageDrawable);
					}
				} catch (Exception e) {
				}
			}
		});

		// A missing headimage, or a failure here, is logged and leaves the header image unchanged.
		try {
			String url = mainHashMap.get("headimage").toString();
			String fileName = MD5.getMD5Str(url);
			// 根据传入的回调获取不同的图片
			mImageTask.get(-1, FileOperation.getSDFolderPath("AppLife/img/"),
					fileName, url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/******************************************************************
	 * 功能: 获取主发信及回帖列表 ( 根据点击的ID和信息获取 )
	 * 
	 * ******************************************************************
	 */
	private class LoadOrderInfoList extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// -3 means no network, 0 means GetPlacedOrderInfo returned 1, and -1 means any other
			// return.
			int ret = -3;
			String paramStr = "";
			if (InternetHandler.isConnect(RepeatOrderActivity.this)) {
				// A store message is queried by newsid and the saved UserID, and an order-list
				// message by usxinid and newsid. Any other Fentype sends an empty parameter
				// string.
				if (Fentype.equals(RepeatOrderActivity.ClickStoreMsg)) {
					paramStr = "&newsid=" + mNewIDStr +
							"&userid=" + SharedPreferencesHandler.getString(RepeatOrderActivity.this, "UserID", "") +
							"&Fentype=" + Fentype +
							"&type=" + type +
						    "&pageNum=" + String.valueOf(pageNum);
				} else if (Fentype.equals(RepeatOrderActivity.ClickOrderList)) {
					paramStr = "&usxinid=" + mOrderMainID +
							"&newsid=" + mNewIDStr +
							"&Fentype=" + Fentype +
							"&type=" + type +
							"&pageNum=" + String.valueOf(pageNum);
				}

				// 非同步获取数据
				ret = GetData.GetPlacedOrderInfo(
						RepeatOrderActivity.this,
						mainHashMap, tempList,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=showmessgin",
						paramStr) == 1 ? 0 : -1;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only result 0 updates the views, and -1 passes silently. In every case loading is
			// cleared and the refresh indicator stops.
			switch (result) {
			case -3:
				Toast.makeText(RepeatOrderActivity.this, "网络未连接,无法加载相关数据",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				bottomView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				// Returns the scroll view to the top after each successful load.
				scrollView.scrollTo(0, 0);
				break;
			default:
				break;
			}
			isLoading = false;
			scrollView.onRefreshComplete(); // 设置刷新完成
		}

	}
}
