/*
 * Shows the current user's posted comments in a pull-to-refresh list, fetched page by page from
 * the server in a background task. Each fetch runs through LoadMySendComment into tempList.
 * Processing then copies tempList into list, the adapter's data, when it has grown, and InitImage
 * starts avatar downloads only for the rows added since lastListSize. Pulling from the start, or
 * resuming with the static refresh flag set, zeroes the sizes, page number and tempList so the
 * next fetch starts again at page 0. Tapping a row opens a popup with buttons that open the post,
 * delete the comment on the server, or close the popup.
 */
package cn.selnelin.mygod;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MySendCommentFragment extends Fragment {
	//刷新标志
	public static boolean refresh = false;
	//--View视图
	private View rootView;
	//--popupWindow下拉菜单
	private PopupWindow popupWindow;
	//--请求跳转意图
	private Intent intent = null;
	//--是否已经加过载
	private boolean hasLoaded = false;
	//--PullToRefreshListView控件
	private PullToRefreshListView listView = null;
	//--暂时数据列表
	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	//--主数据列表
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	//--MySendComment适配器
	private MyAdapter myAdapter = null;
	//--记录上一个列表大小
	private int lastListSize = 0;
	//--记录现在的列表大小
	private int nowListSize = 0;
	//--是否正在加载标志
	private boolean isLoading = false;
	//--页码
	private int pageNum = 0;
	//--单击Item的item
	private int mItem = 0;
	//--所在的Activity，离开界面后getActivity()为空
	private Context context = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the fragment's view is created again, the already inflated view is reused and
		// hasLoaded is set, so the data is not fetched again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.pulltorefreshlistview_layout, null);
			listView = (PullToRefreshListView) rootView.findViewById(R.id.pullToRefreshListView);
		}else{
			hasLoaded = true;
		}
		// A reused rootView may still be attached to its old parent, and a view cannot have two
		// parents, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(hasLoaded == false){
			Init();
		}
	}
	
	/**
	 * 初始化基本信息
	 */
	private void Init(){
		context = getActivity();
		// BOTH lets a pull down restart from page 0 and a pull up fetch the next page; onRefresh
		// tells them apart by getCurrentMode.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		// The five row-map keys bind, in order, to the five view ids. headimage starts as a URL
		// string and is later replaced by a Bitmap in InitImage's callback.
		myAdapter = new MyAdapter(getActivity(), list,
			R.layout.mycomment_item_layout, new String[] { 
			"headimage", "nickname", "tie_addtime","beihuiname","content"
			}, new int[] { 
			R.id.roundedImageView, 
			R.id.nameTextView, 
			R.id.timeTextView,
			R.id.beRelyNameTextView,
			R.id.relyContenTextView
			}
		);
		listView.setAdapter(myAdapter);
		
		//--添加刷新监听
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull from the start resets paging, so the fetch asks for page 0 and Processing
				// treats every returned row as new. A pull from the end keeps the counters and
				// fetches page pageNum.
				if (isLoading == false) {
					if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
						lastListSize = 0;
						nowListSize = 0;
						tempList.clear();
						pageNum = 0;
					} 
					new LoadMySendComment().execute();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The list view's positions count one leading row before the data. For example,
				// arg2 = 3 gives mItem = 2, the third row of list.
				mItem = arg2-1;
				MySendCommentPopupWindow(getActivity(), listView);
			}
		});
		
		refresh = false;
		new LoadMySendComment().execute();
	}
	
	/**
	 * 处理加载回来的数据
	 */
	private void Processing(){
		// If the count grew, list is replaced by tempList, images load for the new tail, and the
		// page advances. Zero rows means the user has no comments, and an unchanged count means no
		// further page. Example: lastListSize 10 and tempList now 15 gives list 15 rows, images
		// for indexes 10 to 14, and pageNum + 1.
		nowListSize = tempList.size();
		if(nowListSize > lastListSize){
			list.clear();
			list.addAll(tempList);
			InitImage();
			pageNum++;
		}else if(nowListSize == 0){
			Toast.makeText(context, "您还没发表过评论喔~",
					Toast.LENGTH_SHORT).show();
		}else if(nowListSize == lastListSize){
			Toast.makeText(context, "别拉，下面没有啦~",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void InitImage() {
		// Each download reports back with the row index it was queued under, and the callback
		// stores the Bitmap under that row's headimage. Any exception, such as an index no longer
		// inside list, is swallowed.
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					list.get(position).put("headimage", imageDrawable);
					myAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});
		
		// Only rows from lastListSize up to nowListSize are queued, so rows from earlier pages are
		// not downloaded again. Each file under AppLife/img/ is named by MD5.getMD5Str of its URL.
		for (int i = lastListSize; i < nowListSize; i++) {
			// 添加到异步加载队列
			// 拿到网络上图片的url地址
			String url = list.get(i).get("headimage").toString();
			// 对网络图片的url进行MD5加密得到图片名
			String fileName = MD5.getMD5Str(url);
			mImageTask.get(i,
					FileOperation.getSDFolderPath("AppLife/img/"), fileName,
					url);
		}
		// Moving the mark forward makes the next Processing treat only later rows as new.
		lastListSize = nowListSize;
	}
	
	/**
	 * 我发表的评论PopupWindow
	 * @param context
	 * @param parent
	 */
	public void MySendCommentPopupWindow(
			Context context, View parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.paipai_popup, null);
		// The BitmapDrawable background together with setOutsideTouchable lets a touch outside the
		// popup dismiss it.
		popupWindow = new PopupWindow(context);
		popupWindow.setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(v);
		popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
		popupWindow.update();
		// 设置页面的内容
		Button button1 = (Button) v
				.findViewById(R.id.popup_camera);
		button1.setTextColor(Color.parseColor("#FF6600"));
		Button button2 = (Button) v
				.findViewById(R.id.popup_photoAlbum);
		Button cancelBtn = (Button) v
				.findViewById(R.id.popup_cancel);
		
		button1.setText("查看贴子");
		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				intent = 
					new Intent(getActivity(), 
							InviteInfoActivity.class);
				// The post id comes from the tapped row's zhutieid value, parsed as an int; a
				// non-numeric value throws NumberFormatException.
				intent.putExtra("tieid", Integer.valueOf(
						list.get(mItem).get("zhutieid").toString()));
				getActivity().startActivity(intent);
			}
		});
		button2.setText("删除");
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				String keyArray[] = {"tie_id"};
				String valueArray[] = {list.get(mItem).get("tie_id").toString()};
				// The delete request sends the tapped row's tie_id value to the gettiedelete
				// action.
				PostData1 postData = new PostData1(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=gettiedelete",
						keyArray, valueArray);
				postData.postBringString(new StringBuilder());
				postData.setonPostOK(new PostData1.PostOKListener() {
					@Override
					public void onPostOK() {
						// On success the row is removed from both list and tempList, and
						// lastListSize drops by one. This keeps all three in step, so the next
						// page's size comparison stays consistent.
						list.remove(mItem);
						tempList.remove(mItem);
						lastListSize--;
						myAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
					}
				});
				postData.setonPostFail(new PostData1.PostFailListener() {
					@Override
					public void onPostFail() {
						Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		// A touch released above the top of pop_layout dismisses the popup; returning true
		// consumes every touch on the content view.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = v.findViewById(R.id.pop_layout)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						popupWindow.dismiss();
					}
				}
				return true;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Same reset as a pull from the start, so the reload begins at page 0 and replaces every
		// row.
		if(refresh){
			lastListSize = 0;
			nowListSize = 0;
			tempList.clear();
			pageNum = 0;
			new LoadMySendComment().execute();
			refresh = false;
		}
	}

	/**
	 * 获取我发表的评论
	 */
	private class LoadMySendComment extends AsyncTask<Object, Object, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Result codes are 0 for fetched, -1 for a failed request and -3 for no connection.
			// onPostExecute acts on 0 and -3, and for -1 it only ends the refresh.
			int ret = -1;
			if(InternetHandler.isConnect(context)){
				// The query carries the stored UserID and the pageNum as it stands when the worker
				// thread runs.
				String paramStr = 
						"&userid=" + SharedPreferencesHandler.getString(context, 
								"UserID", "") + "&pageNum=" + String.valueOf(pageNum);
				// Processing afterwards compares tempList's size with lastListSize to decide what
				// this fetch added.
				boolean noNetworkError =  GetData.GetMySendComment(context,
						tempList, InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=fachuComments", paramStr);
				if(noNetworkError){
					ret = 0;
				}else{
					ret = -1;
				}
			}else{
				ret = -3;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case -3:
				Toast.makeText(context,
						"网络未连接，无法加载我收到的评论失败",Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Processing();
				break;
			}
			// Runs for every result, so the pull indicator stops even when the fetch failed.
			isLoading = false;
			listView.onRefreshComplete();
		}
	}
}
