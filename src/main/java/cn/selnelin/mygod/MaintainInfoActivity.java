/*
 * Shows the details of one maintenance record. onCreate sets up the custom title bar and views,
 * then starts a background task that fetches the record by the "macid" intent extra into the
 * shared hashMap. On success, Processing copies the map's fields into text views and splits the
 * '#'-separated thumbnail and full-size image strings. InitImages then loads each thumbnail and
 * replaces its URL in the grid's item map with a Bitmap. Tapping a grid cell opens a pager with
 * both image arrays and the tapped position.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.MessageImagesViewPagerActivity;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.zone.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MaintainInfoActivity extends Activity {

	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ImageView imageButton2 = null;

	private TextView maintainTitleTextView = null;// 标题
	private TextView maintainAddTimeTextView = null;// 添加时间
	private TextView maintainDescTextView = null;// 描述
	private TextView maintainTimeTextView = null;// 维修有效期
	private MyGridView maintainInfoGridView = null;// 图片
	private TextView maintainNumTextView = null;// 维修订单编号
	private TextView maintainStateTextView = null;// 维修状态

	private HashMap<String, Object> hashMap = new HashMap<String, Object>();

	private List<HashMap<String, Object>> smallImageList = new ArrayList<HashMap<String, Object>>();
	private String maintainID = "";// 从上一个activity获得

	private String smallImageArray[];
	private String bigImageArray[];

	private MyAdapter myAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature must be requested before the content view is set; setFeatureInt
		// below only works after setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintaininfo_activity_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		Init();
	}

	/**
	 * 标题栏
	 */
	@SuppressWarnings("deprecation")
	public void TitleOperation() {
		/** 初始化标题栏按钮 **/
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		/** 标题栏设置 **/
		titleView.setText("维修详情");
		imageButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MaintainInfoActivity.this.finish();
			}
		});
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The second title button also closes the maintenance list screen through its
				// static instance, when one exists, so both screens go away together.
				if(MaintainServiceActivity.instance != null){
					MaintainServiceActivity.instance.finish();
				}
				MaintainInfoActivity.this.finish();
		}
		});

	}

	public void Init() {
		TitleOperation();

		maintainTitleTextView = (TextView) findViewById(R.id.maintainTitleTextView);
		maintainAddTimeTextView = (TextView) findViewById(R.id.addTimeTextView);
		maintainDescTextView = (TextView) findViewById(R.id.maintainDescTextView);
		maintainInfoGridView = (MyGridView) findViewById(R.id.maintainInfoGridView);
		maintainTimeTextView = (TextView) findViewById(R.id.maintainTimeTextView);
		maintainNumTextView = (TextView) findViewById(R.id.maintainNumTextView);
		maintainStateTextView = (TextView) findViewById(R.id.maintainStateTextView);

		// If the extra is missing this is null, and the request body built later becomes
		// "&macid=null" through string concatenation.
		maintainID = this.getIntent().getStringExtra("macid");

		// The adapter shares smallImageList, which stays empty until Processing fills it. Each
		// item's "image" key first holds a URL string and later a Bitmap.
		myAdapter = new MyAdapter(MaintainInfoActivity.this, smallImageList,
				R.layout.inviteinfo_image_item, new String[] { "image" },
				new int[] { R.id.invite_imageview_item });

		maintainInfoGridView.setAdapter(myAdapter);

		maintainInfoGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						Intent intent = new Intent(MaintainInfoActivity.this,
								MessageImagesViewPagerActivity.class);
						// Grid cells exist only after Processing has filled the list, so both
						// arrays are already set when a click arrives; arg2 is the pager's start
						// index.
						intent.putExtra("MessageImages", smallImageArray);
						intent.putExtra("BigImages", bigImageArray);
						intent.putExtra("ID", arg2);
						startActivity(intent);

					}
				});

		new LoadMaintainInfo().execute();

	}

	private class LoadMaintainInfo extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Result codes are -1 for a failed fetch, -3 for no connection and 0 for success;
			// onPostExecute turns each into a toast or into Processing.
			Integer result = -1;
			if (!InternetHandler.isConnect(MaintainInfoActivity.this)) {
				result = -3;
			} else {
				String content = "&macid=" + maintainID;
				// GetData fills hashMap in place on the worker thread, and Processing reads it
				// later on the UI thread.
				if (GetData.GetMaintainInfo(
						MaintainInfoActivity.this,
						hashMap,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=maintenanceshow",
						content)) {
					result = 0;

				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			switch (result) {
			case -3:
				Toast.makeText(MaintainInfoActivity.this, "网络未连接，无法加载维修详情",
						Toast.LENGTH_SHORT).show();

				break;
			case -1:
				Toast.makeText(MaintainInfoActivity.this, "加载维修详情失败", Toast.LENGTH_SHORT).show();
				break;

			case 0:
				Processing();
				break;

			default:
				break;
			}

		}
	}

	/**
	 * 处理内部信息的分离
	 */
	private void Processing() {

		// 标题
		maintainTitleTextView.setText(hashMap.get("mactitle").toString());

		// 添加时间
		maintainAddTimeTextView.setText(hashMap.get("macaddtime").toString());

		// 描述
		maintainDescTextView.setText(hashMap.get("maccontent").toString());

		// 维修有效期
		maintainTimeTextView.setText(hashMap.get("periodtime").toString());

		// 维修订单编号
		maintainNumTextView.setText(hashMap.get("ordernumber").toString());

		// 维修状态
		maintainStateTextView.setText(hashMap.get("ordertype").toString());

		// 从总的图片地址变量分出各个图片的地址，创建一个List来保存这些值
		smallImageArray = hashMap.get("macthumb").toString().split("#");
		// String.split drops trailing empties, so "a.jpg#b.jpg#" gives two entries. "a.jpg##b.jpg"
		// keeps an empty middle entry, which the loop below leaves out of the grid list but which
		// stays in both arrays.
		bigImageArray = hashMap.get("macimage").toString().split("#");
		HashMap<String, Object> tempHashMap;
		for (int i = 0; i < smallImageArray.length; i++) {
			if (!smallImageArray[i].equals("")) {
				tempHashMap = new HashMap<String, Object>();
				tempHashMap.put("image", smallImageArray[i]);
				smallImageList.add(tempHashMap);
			}

		}

		// Thumbnails load only after the list is built, because the callback's position is an
		// index into smallImageList.
		this.InitImages();

	}

	/**
	 * 异步加载所有图片，让其逐个显示出来
	 */
	private void InitImages() {

		ImageTask mImageTask = new ImageTask();
		/**
		 * 当加载图片结束时执行，如果加载到列表中就要记得用notifyDataSetChanged 刷新adapter
		 */
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					// Swapping the URL for the decoded Bitmap lets the adapter draw the image on
					// refresh; any exception is swallowed, leaving that cell as it was.
					smallImageList.get(position).put("image", imageDrawable);
					myAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}

			}
		});

		try {
			for (int i = 0; i < smallImageList.size(); i++) {
				// This still reads the URL string, because no callback has replaced the entry yet
				// when the loop reaches it.
				String imagePath = smallImageList.get(i).get("image")
						.toString();
				// The MD5 of the URL serves as the cache key for the file kept under AppLife/img/
				// in the SD folder.
				String imageKey = MD5.getMD5Str(imagePath);
				mImageTask.get(i,
						FileOperation.getSDFolderPath("AppLife/img/"), imageKey, imagePath);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
