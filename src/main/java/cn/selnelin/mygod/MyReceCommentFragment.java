/*
 * Lists the comments the signed-in user has received, paged with pull-to-refresh in both
 * directions. The inflated root view is cached across onCreateView calls, and hasLoaded keeps Init
 * from running again when the cached view is reused. Init builds the adapter and listeners and
 * starts LoadMyReceComment, which fetches a page into tempList in the background. Processing then
 * copies that page into list, loads the new avatars and advances pageNum, or shows a toast when
 * nothing new arrived. Tapping a row opens a popup that offers reply or view-post actions for that
 * row.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 我收到的评论界面
public class MyReceCommentFragment extends Fragment {

	private PopupWindow popupWindow;

	private View rootView;

	private Intent intent = null;

	/**
	 * Set on a later onCreateView that reuses the cached view, so onActivityCreated skips Init and
	 * the list keeps its data and listeners.
	 */
	private boolean hasLoaded = false; // 界面是否已加载

	private PullToRefreshListView listView = null; // 上拉加载

	private List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private MyAdapter myAdapter = null;

	private int lastListSize = 0; // 刷新前数据List的长度
	private int nowListSize = 0; // 刷新后数据List的长度

	private boolean isLoading = false; // 判断数据是否在加载中
	private int pageNum = 0; // 数据拉取第几页

	private int mItem = 0; // listView点击的第几个

	private Context context = null; // 所在的Activity，离开界面后getActivity()为空

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.pulltorefreshlistview_layout,
					null);
			listView = (PullToRefreshListView) rootView
					.findViewById(R.id.pullToRefreshListView);
		} else {
			hasLoaded = true;
		}

		// 缓存的rootView需要判断是否已经被加过parent
		// 如果被加过parent 需要从parent中删除
		ViewGroup parent = (ViewGroup) rootView.getParent();
		// A View can have only one parent, so the cached view is detached here; otherwise the
		// container would throw IllegalStateException when it attaches the view again.
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!hasLoaded) {
			Init();
		}
	}

	private void Init() {
		context = getActivity();
		// BOTH enables pull-down, which reloads from page 0, and pull-up, which fetches the next
		// page.
		listView.setMode(Mode.BOTH);

		myAdapter = new MyAdapter(getActivity(), list,
				R.layout.mycomment_item_layout, new String[] { "headimage",
						"faname", "tie_addtime", "beihuiname", "content" },
				new int[] { R.id.roundedImageView, R.id.nameTextView,
						R.id.timeTextView, R.id.beRelyNameTextView,
						R.id.relyContenTextView });
		listView.setAdapter(myAdapter);

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() { // 注册上拉监听器

					@Override
					public void onRefresh(PullToRefreshBase<ListView> arg0) {
						if (!isLoading) {
							// Only pull-down resets lastListSize, tempList and pageNum;
							// nowListSize is recomputed in Processing, so it needs no reset here.
							if (listView.getCurrentMode() == Mode.PULL_FROM_START) { // 下拉
								lastListSize = 0;
								tempList.clear();
								pageNum = 0;
							}
							new LoadMyReceComment().execute();
						}
					}
				});

		listView.setOnItemClickListener(new OnItemClickListener() { // 弹出回复/查看贴子选项

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row index is saved for the popup buttons, which read list.get(mItem)
						// when clicked; position - 1 skips the list's leading row.
						mItem = position - 1;
						MyReceCommentPopupWindow(getActivity(), listView);
					}
				});

		new LoadMyReceComment().execute();
	}

	/**
	 * 数据处理，这里要么显示刷新后的数据，要么则显示原有的数据
	 * 
	 */
	private void Processing() {
		nowListSize = tempList.size();
		// New rows are shown only when tempList grew. Example: after page 0 gave 10 rows,
		// lastListSize is 10 and pageNum is 1; if tempList still holds 10 rows after the next
		// load, the "nothing more below" toast shows and pageNum stays 1, so the next pull asks
		// for that page again.
		if (nowListSize > lastListSize) {
			list.clear();
			list.addAll(tempList);
			InitImage();
			pageNum++;
		} else {
			// Zero rows means no comment was returned at all, so the "no comments yet" toast is
			// shown instead.
			if (nowListSize == 0) {
				Toast.makeText(context, "您还没有收到过评论喔~",
						Toast.LENGTH_SHORT).show();
			} else if (nowListSize == lastListSize) {
				Toast.makeText(context, "别拉，下面没有啦~",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class LoadMyReceComment extends AsyncTask<Object, Object, Integer> { // 我收到的评论

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true; // 开始加载
		}

		@Override
		protected Integer doInBackground(Object... params) {
			if (InternetHandler.isConnect(context)) {

				String paramStr = "&userid="
						+ SharedPreferencesHandler.getString(context,
								"UserID", "") // 我的ID，页码
						+ "&pageNum=" + String.valueOf(pageNum);

				// Returns 0 on success, -1 when GetData reports failure, and -3 without a network.
				// A -1 falls to the default case and shows no message.
				if (GetData.GetMyReceComment(
						context,
						tempList,
						InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=receivedComments",
						paramStr))
					return 0;
				else
					return -1;
			} else {
				return -3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				Processing();
				break;
			case -3:
				Toast.makeText(context, "网络未连接，无法加载我收到的评论失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

			// isLoading is cleared and the refresh indicator stopped for every result, so a failed
			// load does not block the next pull.
			isLoading = false; // 加载完毕
			listView.onRefreshComplete();
		}
	}

	private void InitImage() { // 图像加载
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {
			// 接口回调
			public void imageLoaded(int Num, Bitmap imageDrawable) {
				try {
					// Num is the row index passed to get. The Bitmap replaces the URL stored under
					// headimage and the adapter redraws. Any exception here is ignored.
					list.get(Num).put("headimage", imageDrawable);
					myAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});
		// Only rows added since the last pass are fetched. After Processing, nowListSize equals
		// list.size(), and lastListSize then marks where the next pass starts.
		for (int i = lastListSize; i < nowListSize; i++) {
			String url = list.get(i).get("headimage").toString();
			String fileName = MD5.getMD5Str(url);
			mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"),
					fileName, url);
		}
		lastListSize = nowListSize;
	}

	/**
	 * A new popup is built on every row tap and shown at the top of parent. Its buttons act on the
	 * row stored in mItem, so mItem must be set before this is called.
	 */
	public void MyReceCommentPopupWindow(Context context, View parent) {
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.paipai_popup, null); // 引入窗口配置文件

		// 创建PopupWindow对象，指定宽度和高度
		popupWindow = new PopupWindow(context);

		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);

		// 设置背景
		popupWindow.setTouchable(true);
		// The empty BitmapDrawable gives the window a background, which PopupWindow needs on older
		// platform versions for outside touches to close it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// 设置弹窗内容view
		popupWindow.setContentView(v);
		// 显示popupWindow
		popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0);
		popupWindow.update();

		// 获得按钮
		Button button1 = (Button) v.findViewById(R.id.popup_camera);
		// The popup layout's button ids are reused with new labels: the first button, coloured
		// orange, becomes reply and the second becomes view post.
		button1.setTextColor(Color.parseColor("#FF6600"));
		Button button2 = (Button) v.findViewById(R.id.popup_photoAlbum);
		Button cancelBtn = (Button) v.findViewById(R.id.popup_cancel);
		button1.setText("回复");
		// 设置按钮监听
		button1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				popupWindow.dismiss();
				// Reply passes the selected row's zhutieid, faid and faname to FastRelyActivity.
				intent = new Intent(getActivity(), FastRelyActivity.class);
				intent.putExtra("zhutieid", list.get(mItem).get("zhutieid")
						.toString());
				intent.putExtra("faid", list.get(mItem).get("faid").toString());
				intent.putExtra("faname", list.get(mItem).get("faname")
						.toString());

				getActivity().startActivity(intent);
			}

		});
		button2.setText("查看贴子");
		// 设置按钮监听
		button2.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				popupWindow.dismiss();
				intent = new Intent(getActivity(), InviteInfoActivity.class); // 查看子帖，更多详情
				// tieid is sent as an Integer, so a non-numeric zhutieid throws
				// NumberFormatException here.
				intent.putExtra("tieid",
						Integer.valueOf(list.get(mItem).get("zhutieid")
								.toString()));

				getActivity().startActivity(intent);
			}

		});
		cancelBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// 销毁弹出框
				popupWindow.dismiss();
			}
		});
		// 触摸popupWindow内容区上方，popupWindow消失
		v.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the content view is consumed by returning true. A release above
				// the top edge of pop_layout closes the popup.
				int height = v.findViewById(R.id.pop_layout).getTop();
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
}
