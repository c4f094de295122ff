/*
 * Adapts a list of Tree groups to rows that show each group's parentName above a MyGridView of its
 * child items. For each row, getView builds a new MyAdapter over that group's node maps, using the
 * item layout, from keys and view IDs given to the constructor. The view type is fixed at
 * construction and decides what happens. With type 0, each child's icon is loaded in the
 * background and a click passes the child map to GetHomeData. Type 1 opens TrafficInfoActivity
 * with the child's url, type 2 dials the child's phoneNum, and any other value shows the items
 * with no click action.
 */
package cn.selnelin.zone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.control.GetHomeData;
import cn.selnelin.control.ImageTask;
import cn.selnelin.mygod.TrafficInfoActivity;
import cn.selnelin.utils.CommonOperate;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义适配器
 *
 *
 */
public class ListViewAdapter extends BaseAdapter {
	// 原始数据列表
	private List<Tree> mTree;
	private Context mContext;
	// Item布局
	private int mLayoutID;
	// 数据来源
	private String[] mFrom;
	// Item资源ID
	private int[] mTo;
	// item点击后动作的状态
	private int mViewType;

	/**
	 * Key under which imageLoaded stores each downloaded Bitmap in its child map.
	 */
	public static final String LIST_KEY_ICON = "icon";
	public static final String LIST_KEY_NAME = "name";

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文M
	 * @param tree
	 *            模块树形结构
	 */
	public ListViewAdapter(Context context, List<Tree> tree) {
		// This constructor leaves mFrom and mTo null and mLayoutID and mViewType at 0, so rows run
		// in icon mode.
		mContext = context;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing; a non-null
		// list is kept by reference, so later changes to it show after notifyDataSetChanged.
		if (tree == null) {
			mTree = new ArrayList<Tree>();
		} else {
			mTree = tree;
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文对象
	 * @param tree
	 *            树形结构
	 * @param viewType
	 *            点击后item的状态
	 * @param layoutID
	 *            Item布局
	 * @param from
	 *            数据名称
	 * @param to
	 *            视图ID
	 */
	public ListViewAdapter(Context context, List<Tree> tree, int viewType,
			int layoutID, String[] from, int[] to) {
		mContext = context;
		if (tree == null) {
			mTree = new ArrayList<Tree>();
		} else {
			mTree = tree;
		}
		// The mappings are copied only when from is non-empty and both arrays have the same
		// length; otherwise mFrom and mTo stay null, for example with a from of length 2 and a to
		// of length 3.
		if (from.length == 0 || from.length != to.length) {

		} else {
			mFrom = new String[from.length];
			mTo = new int[to.length];
			System.arraycopy(from, 0, mFrom, 0, from.length);
			System.arraycopy(to, 0, mTo, 0, to.length);
		}
		mLayoutID = layoutID;
		mViewType = viewType;
	}

	@Override
	public int getCount() {
		return mTree.size();
	}

	@Override
	public Tree getItem(int position) {
		return mTree.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its ID, so IDs are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 当前列表项
		View view = convertView;
		ViewHolder holder;
		// Inflation and the column count are set only for a new row; a recycled row reuses the
		// holder from its tag, which stays correct because mViewType never changes after
		// construction.
		if (convertView == null) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			view = factory.inflate(R.layout.list_item_zone, null);
			holder = new ViewHolder();
			holder.textView = (TextView) view.findViewById(R.id.ZONENAME);
			holder.myGridView = (MyGridView) view.findViewById(R.id.MYGRIDVIEW);
			// 非图标模式下按单列显示
			if (mViewType != 0) {
				holder.myGridView.setNumColumns(1);
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final Tree tree = mTree.get(position);
		holder.textView.setText((String) tree.parentName);
		// A fresh child adapter is made on every call, so a recycled row always shows the current
		// group's items rather than those of the group it showed before.
		final MyAdapter gridAdapter = new MyAdapter(mContext, tree.node,
				mLayoutID, mFrom, mTo);
		holder.myGridView.setAdapter(gridAdapter);
		if (mViewType == 0) {
			/*------以下是图片异步加载代码  开始------------*/
			ImageTask mImageTask = new ImageTask();
			mImageTask.setImageTaskCallback(
					new ImageTask.ImageTaskCallback(){
						@Override
						public void imageLoaded(int position,
								Bitmap imageDrawable) {
							// Exceptions in the callback, such as an index that no longer exists
							// in tree.node, are caught and ignored.
							try {
								tree.node.get(position)
										.put(LIST_KEY_ICON, imageDrawable);
								gridAdapter.notifyDataSetChanged();
							} catch (Exception e) {
							}
						}
					});
			for (int i = 0; i < tree.node.size(); i++) {
				String url = (String) tree.node
						.get(i).get("icon_src");
				// The cache file name is derived from the icon URL with MD5.getMD5Str, so the same
				// URL is looked up under the same name in AppLife/img/.
				String fileName = MD5.getMD5Str(url);
				mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"),
						fileName, url);
			}
			/*------以上是图片异步加载代码  结束------------*/
		}
		// The listener is set again on every call so that it captures this row's tree;
		// itemposition indexes into tree.node.
		holder.myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int itemposition, long arg3) {
				switch (mViewType) {
				case 0:
					GetHomeData.onItemClick(mContext,
							tree.node.get(itemposition));
					break;
				case 1:
					// 跳转到公交线路图界面
					Intent intent = new Intent(mContext,
							TrafficInfoActivity.class);
					// In type 1 each child map needs a url entry, because calling toString on a
					// missing value throws.
					String url = tree.node.get(itemposition).get("url")
							.toString();
					intent.putExtra("url", url);
					mContext.startActivity(intent);
					break;
				case 2:
					// 直接拔打电话
					String phoneNum = tree.node.get(itemposition)
							.get("phoneNum").toString();
					CommonOperate.startThePhone(mContext, phoneNum);
					break;
				default:
					break;
				}
			}
		});
		return view;
	}

	class ViewHolder {
		TextView textView;
		TextView divier;
		MyGridView myGridView;
	}
}
