/*
 * Shows one product's details. init wires the views, reads the "goodsID" extra and starts
 * LoadSingleGoodsInfo, which fills goodsHashMap off the UI thread while a progress dialog shows.
 * Only on success does processAsyncTask fill the text fields, split the "#"-joined thumbnail URLs
 * into thumbArray and request each image through ImageTask. ImageTask's callback appends reflected
 * bitmaps to the shared list that ImageAdapter reads for the gallery. The gallery, store-row and
 * share handlers read the same goodsHashMap and thumbArray, so they depend on that load having
 * finished.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.MessageImagesViewPagerActivity;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.Share;
import cn.selnelin.view.MyGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 商品详情活动类
 */
public class GoodsInfoActivity extends Activity implements View.OnClickListener {

	/** 返回按钮 */
	private ImageButton imageButton1 = null;
	/** 标题栏TextView */
	private TextView titleTextView = null;
	/** 分享按钮 */
	private ImageButton imageButton2 = null;
	/** 滑动画廊，用于显示多个商品图片 */
	private MyGallery myGallery = null;
	/** 画廊适配器 */
	private ImageAdapter imageAdapter = null;
	/** 商品图片数组 */
	private String[] thumbArray = null;

	/** 商品价格、商品名称、商品描述、店铺名、上门UI */
	private TextView goodsPriceTextView = null, goodsNameTextView = null,
			goodsDescTextView = null, storeNameTextView = null;
	/**
	 * Clickable store row; onClick opens the store page from it.
	 */
	private View storeNameView = null;
	/** 画廊图片列表 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/** 存储商品信息的HashMap */
	private HashMap<String, String> goodsHashMap = new HashMap<String, String>();
	/** 布局填充器 */
	private LayoutInflater mInflater = null;
	/** 商品ID 信息 */
	private String goodsIDStr = "";

	/**
	 * Holds the launching intent only until goodsIDStr is read, then is overwritten by each
	 * navigation intent.
	 */
	private Intent intent = null;
	private ProgressDialog progressDialog = null;
	private View goodsInfoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.goodsinfo_activity_layout);
		
        // Runs after setContentView so every findViewById in init can find its view.
        init();
	}

	private void init() {

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载...");
		goodsInfoView = findViewById(R.id.goodsInfoView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("商品详情");
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		goodsPriceTextView = (TextView) findViewById(R.id.goodsPriceTextView);
		goodsNameTextView = (TextView) findViewById(R.id.goodsNameTextView);
		goodsDescTextView = (TextView) findViewById(R.id.goodsDescTextView);
		
		storeNameView = findViewById(R.id.storeNameView);
		storeNameView.setOnClickListener(this);
		storeNameTextView = (TextView) findViewById(R.id.storeNameTextView);

		myGallery = (MyGallery) findViewById(R.id.myGallery);
		imageButton1.setOnClickListener(this);
		imageButton2.setOnClickListener(this);
		imageButton2.setImageResource(R.drawable.coupon_share_menuicon);
		imageButton2.setContentDescription("分享");
		imageButton2.setVisibility(View.VISIBLE);
		mInflater = LayoutInflater.from(this);

		intent = getIntent();
		goodsIDStr = intent.getStringExtra("goodsID");

		// 设置画廊
		myGallery.setBackgroundColor(Color.WHITE);
		myGallery.setSpacing(100);
		myGallery.setFadingEdgeLength(0);
		myGallery.setGravity(Gravity.CENTER_VERTICAL);
		// The adapter is created here but is attached to the gallery only when the callback for
		// image index 0 arrives.
		imageAdapter = new ImageAdapter(GoodsInfoActivity.this);
		// 做异步任务，获取该商品的详细信息。。。
		new LoadSingleGoodsInfo().execute();
		// 画廊item点击事件
		myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// 数据传递，传到查看大图的活动
				intent = new Intent(GoodsInfoActivity.this,
						MessageImagesViewPagerActivity.class);
				// Passes thumbnail URLs and the full-size URLs from the "#"-separated "image"
				// field to the viewer.
				intent.putExtra("MessageImages", thumbArray);
				intent.putExtra("BigImages", goodsHashMap.get("image")
						.toString().split("#"));
				// The gallery index can exceed the image count because getCount may be
				// Integer.MAX_VALUE; with 3 images, index 7 gives 7 % 3 = 1.
				intent.putExtra("ID", (index % list.size()));
				startActivity(intent);
			}
		});
	}

	private class ImageAdapter extends BaseAdapter {

		int mGalleryItemBackground;
		private LayoutInflater mInflater;
		private Context mContext;

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		public int getCount() {
			// With more than two images the count becomes Integer.MAX_VALUE so the gallery appears
			// endless; positions wrap modulo the real size. With one or two images the real size
			// is returned, and with none it is 0.
			return list.size() > 2 ? Integer.MAX_VALUE : list.size();
		}

		public Object getItem(int position) {
			// Returns the wrapped index, not the map itself.
			return (position % list.size());
		}

		public long getItemId(int position) {
			return (position % list.size());
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflates a row only when no recycled view is given and caches its ImageView in a
			// ViewHolder tag.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gallery_item, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.galleryImageView);
				holder.img.setBackgroundResource(mGalleryItemBackground);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Checking size first avoids a modulo by zero. Only Bitmap values are drawn, so a
			// recycled view otherwise keeps its old image.
			if (list.size() > 0 && (list.get(position % list.size())).containsKey("image")) {
				Object obj = (list.get(position % list.size()))
						.get("image");
				if (obj instanceof Bitmap) {
					holder.img.setImageBitmap((Bitmap) list
							.get(position % list.size()).get("image"));
				}
			}

			return convertView;
		}

		private final class ViewHolder {
			public ImageView img;
		}
	}

	/** 根据线程请求的不同，响应界面 */
	private void processAsyncTask() {

		// Called only after a successful fetch. Each toString assumes its key is present, because
		// a missing key throws a NullPointerException.
		goodsInfoView.setVisibility(View.VISIBLE);
		goodsPriceTextView.setText("￥"
				+ goodsHashMap.get("goodsPrice").toString());
		goodsNameTextView.setText(goodsHashMap.get("goodsName").toString());
		goodsDescTextView
				.setText(goodsHashMap.get("goodsDescribe").toString());
		storeNameTextView.setText("【" + goodsHashMap.get("storeName").toString()
				+ "】@身边社区");
		// Setting thumbArray also marks the data as loaded for the share button.
		thumbArray = goodsHashMap.get("thumb").toString().split("#");

		ImageTask mImageTask = new ImageTask();
		String[] fileName = new String[thumbArray.length];
		// 加载图片
		mImageTask
				.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
					
					// Wraps each loaded bitmap in its reflected form and appends it in arrival
					// order. Any exception is swallowed, so a failed image is simply left out.
					@Override
					public void imageLoaded(int position,Bitmap imageDrawable) {

						try {
							HashMap<String, Object> temp = new HashMap<String, Object>();
							temp.put("image",ImageHandler.createReflectedBitmap(imageDrawable));
							list.add(temp);
							// Until the image at position 0 arrives, the gallery has no adapter
							// and shows nothing.
							if(position == 0)
								myGallery.setAdapter(imageAdapter);
							imageAdapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
					}
				});

			// 逐个请求商品图片，以URL的MD5作为缓存文件名
			for (int i = 0; i < thumbArray.length; i++) {
				// The MD5 of each URL names its cache file in the AppLife/img/ folder on external
				// storage.
				fileName[i] = MD5.getMD5Str(thumbArray[i]);
				mImageTask.get(i,FileOperation.getSDFolderPath("AppLife/img/"), fileName[i], thumbArray[i]);
			}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the store page with its name, its id under the key "storeId" and
		// StoreHouseIdentify set to 1.
		case R.id.storeNameView:
			intent = new Intent(GoodsInfoActivity.this, StoreHouseActivity.class);
			intent.putExtra("storeName", goodsHashMap.get("storeName").toString());
			intent.putExtra("storeId", goodsHashMap.get("storeID").toString());
			intent.putExtra("StoreHouseIdentify", 1);
			startActivity(intent);
			break;
		case R.id.imageButton1:
			// 返回
			finish();
			break;

		case R.id.imageButton2:
			// 分享
			if (thumbArray == null)// 商品信息还没加载到
				break;
			String shareTitle = "【商品@身边社区】"
					+ goodsHashMap.get("goodsName").toString();
			String shareContent = goodsHashMap.get("storeName").toString()
					+ ":" + goodsHashMap.get("goodsName").toString();
			// The first thumbnail URL is used as the share image.
			String shareImageStr = thumbArray[0];

			if (shareImageStr != null)
				Share.ShowShare(GoodsInfoActivity.this, shareTitle, shareContent,
						shareImageStr, "");
			else
				Share.ShowShare(GoodsInfoActivity.this, shareTitle, shareContent,
						"", "");
			break;

		default:
			break;
		}
	}

	/**
	 * Result codes: 0 means the data was fetched, -1 means the fetch failed and -3 means there is
	 * no network connection.
	 */
	private class LoadSingleGoodsInfo extends AsyncTask<Object, Object, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Keeps -3 when isConnect reports no connection, so no request is made.
			Integer result = -3;
			String paramStr = null;
			if (InternetHandler.isConnect(GoodsInfoActivity.this)) {
				// goodsIDStr is appended by string concatenation, so a missing extra is sent as
				// "null".
				paramStr = "&shop_id=" + goodsIDStr;
				// 获取商品数据
				if (GetData.GetSingleGoods(GoodsInfoActivity.this,
						goodsHashMap, InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=shop_view", paramStr))
					result = 0;
				else
					result = -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A result of -1 has no case, so the dialog closes with no message and the details
			// stay unfilled.
			switch (result) {
			case 0:
				// 获取数据成功，才做下面的操作
				processAsyncTask();
				break;
			case -3:
				// 网络未连接，Toast提示“”，无法加载数据
				Toast.makeText(GoodsInfoActivity.this, "网络未连接，无法加载优惠券",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Dismissed after every branch, including the unhandled -1 result.
			progressDialog.dismiss();
		}
	}
}
