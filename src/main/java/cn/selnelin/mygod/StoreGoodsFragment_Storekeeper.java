/*
 * Shows one store's goods in two grids, on-shelf and off-shelf, and pages them in from the server
 * with LoadGoodsAsyncTask. init reads the fragment arguments, picks the endpoint in mURL and
 * starts the first load. Each load fills a temp list, and onPostExecute hands it to
 * processSellingGoods or processNotSaleGoods by comparing mURL. Those copy the new rows into the
 * displayed list, start thumbnail loading and advance pageNum. In combined mode, a finished
 * on-shelf load switches mURL to the off-shelf endpoint and loads again from page 0.
 * "RefreshGoods" and "LoadMoreGoods" broadcasts reset and reload the lists or fetch the next page.
 */
package cn.selnelin.mygod;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.GoodsItemAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.zone.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*店铺内的商品目录*/
public class StoreGoodsFragment_Storekeeper extends Fragment{
	/**
	 * Values for the optional "LoadFlag" argument; init and the broadcast receiver choose the
	 * endpoint and which grids stay visible from it.
	 */
	public static final String LOAD_SELLING_AND_NOTSALE = "LOAD_SELLINGANDNOTSALE";
	public static final String ONLY_LOAD_SELLING = "LOAD_SELLING";//只加载已上架的商品
	public static final String ONLY_LOAD_NOTSALE = "LOAD_NOTSALE";//只加载未上架的商品
	private View rootView;
	/**
	 * Set when onCreateView finds the view already built, so onActivityCreated skips init and
	 * listen and only re-registers the receiver.
	 */
	private boolean hasLoaded = false;
	private View sellingHeaderView = null;
	private View notSaleHeaderView = null;
	private MyGridView sellingGridView = null;
	private MyGridView notSaleGridView = null;
	private GoodsItemAdapter sellingAdapter = null;
	private GoodsItemAdapter notSaleAdapter = null;
	private List<HashMap<String, Object>> sellingGoodsList = new ArrayList<HashMap<String, Object>>();//加载后的商品列表
	private List<HashMap<String, Object>> notSaleGoodsList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Filled by GetData.GetGoods; the process methods compare its size with the last count to
	 * detect a new page, so these lists are expected to keep earlier pages' rows.
	 */
	private List<HashMap<String, Object>> tempSellingList = new ArrayList<HashMap<String, Object>>();//加载的商品列表
	private List<HashMap<String, Object>> tempNotSaleList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Shared by both endpoints: each successful page adds one, and switching to the off-shelf list
	 * or a refresh resets it to 0.
	 */
	private int pageNum = 0;
	/**
	 * Index where thumbnail loading resumes, and the baseline for deciding that a load returned
	 * nothing new.
	 */
	private int lastSellingListSize = 0;//上一次加载时,已下载的商品个数
	private int lastNotSaleListSize = 0;
	private IntentFilter intentFilter = null;
	private String strStoreID = "";
	/**
	 * 1 hides the off-shelf grid and all headers and forces ONLY_LOAD_SELLING; header clicks only
	 * act when it is 0.
	 */
	private int mOpener = -1;//商品目录的打开者
	private int lastClickItem = -1;
	private Intent intent = null;
	private TextView loadingTextView = null;
	private String mURL = "";
	private Bundle bundle = null;
	
	/**
	 * While false in combined mode, a successful load chains an off-shelf load; init sets it true
	 * for customers so no chain happens.
	 */
	private boolean hasLoadNotSaleGoods = false;//判断当前是否已加载下架商品
	private String loadFlag = LOAD_SELLING_AND_NOTSALE;
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			// A refresh clears every list and count so the next load starts at page 0. In combined
			// mode it goes back to the on-shelf endpoint, and the off-shelf load is chained again.
			if(action.equals("RefreshGoods")){//下架、上架商品后刷新商品目录
				if(loadFlag.equals(ONLY_LOAD_NOTSALE)){
					mURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=down_shoplist";
				}else{
					mURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=userstore_shoplist";
				}
				hasLoadNotSaleGoods = false;
				pageNum = 0;
				lastSellingListSize = 0;
				lastNotSaleListSize = 0;
				tempNotSaleList.clear();
				notSaleGoodsList.clear();
				tempSellingList.clear();
				sellingGoodsList.clear();
				new LoadGoodsAsyncTask().execute();
			}else if(action.equals("LoadMoreGoods")){//加载更多商品
				new LoadGoodsAsyncTask().execute();
			}
		}};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(rootView == null){
			rootView = inflater.inflate(R.layout.storegoodsfragment_layout, null);
			sellingGridView = (MyGridView) rootView.findViewById(R.id.sellingGridView);
			notSaleGridView = (MyGridView) rootView.findViewById(R.id.notSaleGridView);
			sellingHeaderView = rootView.findViewById(R.id.sellingHeaderView);
			notSaleHeaderView = rootView.findViewById(R.id.notSaleHeaderView);
			loadingTextView = (TextView) rootView.findViewById(R.id.loadingTextView);
		}else{
			hasLoaded = true;
		}
		// A view can have only one parent, so the reused root view is detached before it is
		// returned for re-attachment.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if(null != parent){
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!hasLoaded){
			init();
			listen();
		}else{//重新加入时再注册广播(onDestroy时已注销)
			// intentFilter is already set here because init built it on the first creation.
			getActivity().registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	private void init(){
		bundle = getArguments();
		// The arguments must be set; getArguments returning null would fail here.
		strStoreID = bundle.getString("storeId");
		mOpener = bundle.getInt("StoreHouseIdentify");
		if(bundle.containsKey("LoadFlag")){
			loadFlag = bundle.getString("LoadFlag");
		}
		if(intentFilter == null){
			intentFilter = new IntentFilter();
			intentFilter.addAction("LoadMoreGoods");
			intentFilter.addAction("RefreshGoods");
			getActivity().registerReceiver(broadcastReceiver, intentFilter);
		}
		if(mOpener == 1){//顾客打开
			notSaleGridView.setVisibility(View.GONE);
			notSaleHeaderView.setVisibility(View.GONE);
			sellingHeaderView.setVisibility(View.GONE);
			sellingAdapter = new GoodsItemAdapter(getActivity(), sellingGoodsList, false, "下架");
			loadFlag = ONLY_LOAD_SELLING;
			mURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=userstore_shoplist";
			hasLoadNotSaleGoods = true;
		}else{
			// Single-list mode shows one grid without headers; the header click listeners are what
			// open that mode.
			if(!loadFlag.equals(LOAD_SELLING_AND_NOTSALE)){
				notSaleHeaderView.setVisibility(View.GONE);
				sellingHeaderView.setVisibility(View.GONE);
				if(loadFlag.equals(ONLY_LOAD_SELLING)){
					notSaleGridView.setVisibility(View.GONE);
					mURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=userstore_shoplist";
				}else if(loadFlag.equals(ONLY_LOAD_NOTSALE)){
					sellingGridView.setVisibility(View.GONE);
					mURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=down_shoplist";
				}
			}else{
				mURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=userstore_shoplist";				
			}
			sellingAdapter = new GoodsItemAdapter(getActivity(), sellingGoodsList, true, "下架");
		}
		// Both adapters are built in every mode, even when the off-shelf grid is hidden.
		notSaleAdapter = new GoodsItemAdapter(getActivity(), tempNotSaleList, true, "上架");
		sellingGridView.setAdapter(sellingAdapter);
		notSaleGridView.setAdapter(notSaleAdapter);
		new LoadGoodsAsyncTask().execute();
	}
	
	private void listen(){
		sellingGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				intent = new Intent(getActivity(), GoodsInfoActivity.class);
				// Reads four keys from the row at the clicked position; each must be present and
				// non-null or toString throws.
				intent.putExtra("goodsID", sellingGoodsList.get(position).get("goodsID").toString());
				intent.putExtra("goodsName", sellingGoodsList.get(position).get("goodsName").toString());
				intent.putExtra("goodsDescribe", sellingGoodsList.get(position).get("goodsDescribe").toString());
				intent.putExtra("goodsPrice", sellingGoodsList.get(position).get("goodsPrice").toString());
				getActivity().startActivity(intent);
			}});
		notSaleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				intent = new Intent(getActivity(), GoodsInfoActivity.class);
				intent.putExtra("goodsID", notSaleGoodsList.get(position).get("goodsID").toString());
				intent.putExtra("goodsName", notSaleGoodsList.get(position).get("goodsName").toString());
				intent.putExtra("goodsDescribe", notSaleGoodsList.get(position).get("goodsDescribe").toString());
				intent.putExtra("goodsPrice", notSaleGoodsList.get(position).get("goodsPrice").toString());
				getActivity().startActivity(intent);
			}});
		notSaleHeaderView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Opens the same goods screen limited to off-shelf goods, passing the store ID and
				// the single-list flag.
				if(mOpener == 0){//店主打开
					intent = new Intent(getActivity(), GoodsActivity.class);
					intent.putExtra("storeID", strStoreID);
					intent.putExtra("LoadFlag",ONLY_LOAD_NOTSALE);
					intent.putExtra("title", "下架商品");
					getActivity().startActivity(intent);
				}
			}});
		sellingHeaderView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(mOpener == 0){//店主打开
					intent = new Intent(getActivity(), GoodsActivity.class);
					intent.putExtra("storeID", strStoreID);
					intent.putExtra("title", "上架商品");
					intent.putExtra("LoadFlag",ONLY_LOAD_SELLING);
					getActivity().startActivity(intent);
				}
			}});
	}
	
	/*处理上架商品*/
	private void processSellingGoods() {
		// Example: the first page brings 4 rows, so 4 > 0; rows 0 to 3 get images, the count
		// becomes 4 and pageNum becomes 1. If the next load adds none, 4 is not greater than 4,
		// and since the count is non-zero "最后一页了" is shown.
		if(tempSellingList.size() > lastSellingListSize){ 
			sellingGoodsList.clear();
			sellingGoodsList.addAll(tempSellingList);
			if(sellingGridView.getVisibility() != View.VISIBLE){
				sellingHeaderView.setVisibility(View.VISIBLE);
				sellingGridView.setVisibility(View.VISIBLE);
			}
			initSellingGoodsImages();
			pageNum ++;
			loadingTextView.setVisibility(View.INVISIBLE);
			StoreHouseActivity.goodsLoading = false;
		}else{ 
			if(lastSellingListSize != 0){
				loadingTextView.setText("最后一页了");
			}else if(lastSellingListSize == 0){
				String emptyViewStr = "";
				if(mOpener == 0){
					emptyViewStr = "您还没有已上架的商品";
				}else if(mOpener == 1){
					emptyViewStr = "店主还没有添加商品";
				}
				loadingTextView.setText(emptyViewStr);
				sellingHeaderView.setVisibility(View.GONE);
				sellingGridView.setVisibility(View.GONE);
			}
		}
	}

	/*处理下架商品*/
	private void processNotSaleGoods() {
		if(tempNotSaleList.size() > lastNotSaleListSize){ 
			notSaleGoodsList.clear();
			notSaleGoodsList.addAll(tempNotSaleList);
			if(notSaleGridView.getVisibility() != View.VISIBLE){
				notSaleHeaderView.setVisibility(View.VISIBLE);
				notSaleGridView.setVisibility(View.VISIBLE);
			}
			initNotSaleGoodsImags();
			pageNum ++;
			loadingTextView.setVisibility(View.INVISIBLE);
			StoreHouseActivity.goodsLoading = false;
		}else{
			if(lastNotSaleListSize != 0){
				loadingTextView.setText("最后一页了");
			}else if(lastNotSaleListSize == 0){
				String emptyViewStr = "";
				if(mOpener == 0){
					// In combined mode the on-shelf load has already finished, so its list size
					// decides whether the store has any goods at all.
					if(notSaleGoodsList.size() <= 0 && sellingGoodsList.size() <= 0){
						emptyViewStr = "您还没有添加任何商品";//当已上架商品和下架商品都为0时才显示
					}else{
						emptyViewStr = "";//一个不为0就不显示
					}
				}else if(mOpener == 1){
					emptyViewStr = "店主还没有添加商品";
				}
				loadingTextView.setText(emptyViewStr);
				notSaleHeaderView.setVisibility(View.GONE);
				notSaleGridView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 商品图片异步加载
	 */
	private void initNotSaleGoodsImags(){
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback(){
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try{
					// An image that arrives after a refresh has cleared the list would index past
					// its end; the catch drops it.
					notSaleGoodsList.get(position).put("goodsThumb", imageDrawable);
					notSaleAdapter.notifyDataSetChanged();
				}catch(Exception e){}
			}
		});
		for(int i = lastNotSaleListSize;i<notSaleGoodsList.size();i++){
			String url=notSaleGoodsList.get(i).get("goodsThumb").toString();
			// An empty or single-space address gets a bundled drawable id instead of a download.
			if(url.length() > 0 && !url.equals(" ")){
				// The MD5 of the address is the cache file name under AppLife/img/ on the SD card,
				// so the same address always maps to the same file.
				String fileName = MD5.getMD5Str(url);
				mImageTask.get(i,FileOperation.getSDFolderPath("AppLife/img/"),fileName,url);
			}else{
				notSaleGoodsList.get(i).put("goodsThumb", R.drawable.logo1);
				notSaleAdapter.notifyDataSetChanged();
			}
		}
		lastNotSaleListSize = notSaleGoodsList.size();
		// In the off-shelf-only mode, when exactly four rows have been collected, another page is
		// requested right away without a "LoadMoreGoods" broadcast.
		if(lastNotSaleListSize == 4 && loadFlag.equals(ONLY_LOAD_NOTSALE)){
			new LoadGoodsAsyncTask().execute();
		}
	}
	
	/**
	 * 商品图片异步加载
	 */
	private void initSellingGoodsImages(){
		ImageTask mImageTask = new ImageTask();
		 mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try{
					sellingGoodsList.get(position).put("goodsThumb", imageDrawable);
					sellingAdapter.notifyDataSetChanged();
				}catch(Exception e){}
				
			}
		});
		for(int i = lastSellingListSize;i<sellingGoodsList.size();i++){
			String url =sellingGoodsList.get(i).get("goodsThumb").toString();
			if(url.length() > 0 && !url.equals(" ")){
				String fileName = MD5.getMD5Str(url);
				mImageTask.get(i,FileOperation.getSDFolderPath("AppLife/img/"),fileName,url);
			}else{//商品的缩略图为空时,设置为默认的图片
				sellingGoodsList.get(i).put("goodsThumb", R.drawable.region_logo_bg);
				sellingAdapter.notifyDataSetChanged();
			}
		}
		lastSellingListSize = sellingGoodsList.size();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in init or onActivityCreated; a later onActivityCreated
		// registers again.
		getActivity().unregisterReceiver(broadcastReceiver);
	}

	private class LoadGoodsAsyncTask extends AsyncTask<Object, Object, Integer>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingTextView.setVisibility(View.VISIBLE);
			loadingTextView.setText("正在加载...");
			// Stays true after a successful new page until the process method clears it;
			// onPostExecute clears it on failure.
			StoreHouseActivity.goodsLoading = true;
		}
		@Override
		protected Integer doInBackground(Object... params) {
			Integer integer = -1;
			if(InternetHandler.isConnect(getActivity())){
				String paramStr = "&storeid=" + strStoreID +
						"&pageNum=" + String.valueOf(pageNum);
				// The endpoint is chosen by exact string match, so mURL must be built from
				// SERVER_URL with the same path as here.
				if((InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=userstore_shoplist").equals(mURL)){
					String countOnePage = "";
					if(loadFlag.equals(LOAD_SELLING_AND_NOTSALE)){
						// The page-size limit is sent only in combined mode and only for on-shelf
						// goods; other loads use the server's default size.
						countOnePage ="&listRows=4";//限制一次只加载4个商品
					}
					// 0 when GetGoods reports success, otherwise -1; -3 means no connection.
					integer = GetData.GetGoods(getActivity(),tempSellingList, mURL, paramStr + countOnePage) ?  0 : -1;
				}else if((InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=down_shoplist").equals(mURL)){
					integer = GetData.GetGoods(getActivity(),tempNotSaleList, mURL, paramStr) ?  0 : -1;
				}
			}else{
				integer = -3;
			}
			return integer;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch(result){
			case 0:
				if((InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=userstore_shoplist").equals(mURL)){
					processSellingGoods();
				}else if((InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=down_shoplist").equals(mURL)){
					processNotSaleGoods();
				}
				// Example: combined mode loads on-shelf page 0 with four rows, and pageNum becomes
				// 1. It then sets the off-shelf endpoint, resets pageNum to 0 and loads that
				// list's first page.
				if(!hasLoadNotSaleGoods && loadFlag.equals(LOAD_SELLING_AND_NOTSALE)){//加载完已上架的商品,接着加载下架的商品
					hasLoadNotSaleGoods = true;
					mURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=down_shoplist";
					pageNum = 0;
					new LoadGoodsAsyncTask().execute();//继续加载
				}
				break;
			case -3:
				Toast.makeText(getActivity(), "网络未连接，无法加载优惠券", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Any non-zero result clears the flag and hides the loading text, so another pull can
			// retry the same page.
			if(result != 0){//加载失败时可再次上拉加载
				StoreHouseActivity.goodsLoading = false;
				loadingTextView.setVisibility(View.INVISIBLE);
			}
		}
	}
}
