/*
 * Shows a category browser: the left list holds the child categories of the level on top of
 * stackListID, read from the local SQLite database, and the right list holds entries fetched page
 * by page from the server for a leaf category or a search keyword. Picking a category with
 * children pushes its ID onto stackListID and adds a breadcrumb button to llIndex. Clicking a
 * breadcrumb, or the back and home icons, removes buttons and pops IDs to match. baseURL and
 * curPage are shared by the type click, the search box and the scroll listener, so the next-page
 * load reuses whichever query was started last. An optional target ID from the arguments opens
 * that category's level on start, and an ad image for the chosen category is loaded into the empty
 * view of the right list.
 */
package cn.selnelin.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.selnelin.adapter.StoreAdapter;
import cn.selnelin.adapter.TypeAdapter;
import cn.selnelin.application.MainApplication;
import cn.selnelin.applife.InfoDetailActivity;
import cn.selnelin.applife.R;
import cn.selnelin.applife.WelcomeActivity;
import cn.selnelin.base.BaseActivity;
import cn.selnelin.base.FragmentBase;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.control.InfoListData;
import cn.selnelin.control.LoadInfoDetailTask;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.SamDebug;
import cn.selnelin.utils.SharedPreferencesHandler;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import cn.selnelin.internet.InternetHandler;

/**
 * Must be created through newInstance; onCreate throws when no arguments are set.
 */
public class MainFragment extends FragmentBase implements OnClickListener {

	public static final String BUNDLE_KEY_TEXTS = "texts";
	public static final String BUNDLE_KEY_IDS = "ids";

	public static final String BUNDLE_KEY_TARGETID = "targetID";
	private static final int MENU_ID_VIEW_SEARCH = 0;
	private static final int MENU_ID_VIEW_FAVORITE = 1;

	private final String IS_HOME = "";

	/**
	 * Shows the current level; its tag_id holds that level's category ID and its tag_position
	 * holds the llIndex index a breadcrumb copy of it would take.
	 */
	private Button btnCurrent;
	private OnBtnIndexClick btnIndexClick = new OnBtnIndexClick();

	private ListView lvTitle, lvDetail;

	private TypeAdapter adapterTitle;

	/**
	 * Backing data for the category list and the entry list; adapterTitle and adapterDetail read
	 * these same list instances, so they are cleared and refilled in place, never replaced.
	 */
	private List<HashMap<String, Object>> listDatasTitle = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> listDatasDetail = new ArrayList<HashMap<String, Object>>();

	/**
	 * Category IDs in the same order as listDatasTitle, used by init() to find the position of the
	 * target ID.
	 */
	private List<String> listTitleID = new ArrayList<String>();
	private StoreAdapter adapterDetail;
	private OnTypeItemClick mOnTypeItemClick;

	protected SQLiteDatabase db;
	/**
	 * Path of category IDs from the root ("" is pushed first) to the current level; it holds one
	 * more entry than there are breadcrumb buttons, and its top is the parent ID whose children
	 * are listed.
	 */
	private Stack<String> stackListID = new Stack<String>();

	private String[] texts; // 默认填充数据text
	private String[] ids; // 默认填充数据DOID

	private ImageView imgBack, imgHome;
	private ImageView imgEmpty; // 列表为空时显示的图片

	private LinearLayout llIndex, llIndexParent;
	private HorizontalScrollView hsIndex;

	private ImageTask mImageTask;

	/**
	 * Empty means no category is preselected and the root level stays shown.
	 */
	private String theTargetID = ""; // 初始化请求时要打开的文件夹ID

	/**
	 * Packs the arrays and target ID into the argument bundle under the BUNDLE_KEY constants,
	 * which onCreate reads back.
	 */
	public static MainFragment newInstance(String[] texts, String[] ids,
			String targetID) {

		Bundle arguments = new Bundle();
		arguments.putStringArray(BUNDLE_KEY_TEXTS, texts);
		arguments.putStringArray(BUNDLE_KEY_IDS, ids);
		arguments.putString(BUNDLE_KEY_TARGETID, targetID);

		MainFragment fragment = new MainFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getArguments() == null) {
			throw new RuntimeException("have to init parameters first");
		}

		texts = getArguments().getStringArray(BUNDLE_KEY_TEXTS);
		ids = getArguments().getStringArray(BUNDLE_KEY_IDS);

		theTargetID = getArguments().getString(BUNDLE_KEY_TARGETID);

		SamDebug.println("adpic-->"
				+ ((MainApplication) getSherlockActivity().getApplication())
						.getAdpics());

		mImageTask = new ImageTask();
		// The image task is only started with position 0, so the callback ignores position and
		// puts any loaded bitmap into the empty-view image; the catch covers loads that finish
		// before imgEmpty is created.
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {
			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				try {
					imgEmpty.setImageBitmap(imageDrawable);
				} catch (Exception e) {

				}
			}

		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		db = InfoListData.getDB();
		SamDebug.println("db-->" + db);
		// Without a database the user may reset the stored "last_db" value to 0 and restart
		// WelcomeActivity; returning null leaves the fragment with no view.
		if (db == null) {
			new AlertDialog.Builder(getSherlockActivity())
					.setTitle("提示")
					.setMessage("数据加载出错，是否重新加载")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferencesHandler.putInt(
											getSherlockActivity(),
											"last_db", 0);
									Intent i = new Intent(
											getSherlockActivity(),
											WelcomeActivity.class);
									getSherlockActivity().startActivity(i);
									getSherlockActivity().finish();
								}
							}).setNegativeButton("取消", null).show();
			return null;
		}
		// The layout and listeners are built only when no view exists yet, so a later call returns
		// the same view with its breadcrumbs and lists intact.
		if (getView() == null) {

			// Root marker: the empty parent ID selects the top-level categories.
			stackListID.add("");
			setView(inflater.inflate(R.layout.fragment_main, container, false));

			lvTitle = (ListView) getView().findViewById(R.id.lvTitle);
			adapterTitle = new TypeAdapter(getSherlockActivity(),
					listDatasTitle);
			lvTitle.setAdapter(adapterTitle);
			mOnTypeItemClick = new OnTypeItemClick();
			lvTitle.setOnItemClickListener(mOnTypeItemClick);

			// add empty view
			lvDetail = (ListView) getView().findViewById(R.id.lvDetail);

			// Starts hidden with a default picture; after being set as the empty view, the list
			// shows it only while listDatasDetail has no rows, and OnTypeItemClick may replace its
			// image with a category ad.
			View viewEmpty = inflater.inflate(R.layout.list_emptyview_store,
					null);
			imgEmpty = (ImageView) viewEmpty.findViewById(R.id.imgEmpty);
			viewEmpty.setVisibility(View.GONE);
			imgEmpty.setImageResource(R.drawable.ad_114);
			adapterDetail = new StoreAdapter(getSherlockActivity(),
					listDatasDetail);
			lvDetail.setAdapter(adapterDetail);

			((ViewGroup) lvDetail.getParent()).addView(viewEmpty);
			// setEmptyView only toggles visibility, so the view is first added to the list's
			// parent to get a place in the layout.
			lvDetail.setEmptyView(viewEmpty);

			// 为lvDetail设定Item监听器
			lvDetail.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Every detail field is copied from the tapped row's map into string extras; a
					// missing key yields a null extra.
					Intent intent = new Intent(getSherlockActivity(),
							InfoDetailActivity.class);
					intent.putExtra("address",
							(String) listDatasDetail.get(position).get("addr"));
					intent.putExtra("phone",
							(String) listDatasDetail.get(position).get("num"));
					intent.putExtra(
							"mobile",
							(String) listDatasDetail.get(position).get("mobile"));
					intent.putExtra(
							"email",
							(String) listDatasDetail.get(position).get("email"));
					intent.putExtra(
							"name",
							(String) listDatasDetail.get(position).get("name"));
					intent.putExtra("ad",
							(String) listDatasDetail.get(position).get("ad"));
					intent.putExtra("lat",
							(String) listDatasDetail.get(position).get("lat"));
					intent.putExtra("long",
							(String) listDatasDetail.get(position).get("long"));
					getSherlockActivity().startActivity(intent);
				}
			});

			lvDetail.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// 滚动到底的时候自动加载下一页
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
							&& view.getLastVisiblePosition() == view.getCount() - 1) {
						// Example: after a query with page 1, scrolling idle to the last row makes
						// curPage 2 and requests baseURL + "2"; this call passes false, while new
						// queries pass true.
						curPage++;
						new LoadInfoDetailTask(listDatasDetail, adapterDetail,
								(BaseActivity) getSherlockActivity(), false)
								.execute(baseURL + curPage);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// do nothing

				}
			});

			imgBack = (ImageView) getView().findViewById(R.id.imgBack);
			imgBack.setOnClickListener(this);
			imgHome = (ImageView) getView().findViewById(R.id.imgHome);
			imgHome.setOnClickListener(this);

			llIndex = (LinearLayout) getView().findViewById(R.id.llIndex);
			llIndexParent = (LinearLayout) getView().findViewById(
					R.id.llIndexParent);
			hsIndex = (HorizontalScrollView) getView()
					.findViewById(R.id.hsIndex);
			btnCurrent = (Button) getView().findViewById(R.id.btnCurrent);

			// Root level: ID "" and breadcrumb position 0, matching the first entry on
			// stackListID.
			btnCurrent.setTag(R.id.tag_id, "");
			btnCurrent.setTag(R.id.tag_position, 0);

			// Loads the children of the root for the left list before init() may drill down.
			InfoListData.getTypeData(db, listTitleID, listDatasTitle,
					stackListID.peek());

			// 完成界面的基本的初始化，接下来进行附加内容的初始化
			init();
		}

		return getView();
	}

	/**
	 * 完成Main界面的初始化
	 */
	private void init() {
		// Rebuilds the breadcrumb path to the target from its parentids column, then opens the
		// target as if its row had been clicked.
		if (!theTargetID.equals("")) {
			Cursor dbCursor = db.rawQuery(
					"select * from type where tid = ? limit 1",
					new String[] { theTargetID });
			// An unknown target ID leaves the fragment at the root level.
			if (!dbCursor.moveToFirst()) { // 本地没有这个分类：留在首层
				dbCursor.close();
				return;
			}
			// Empty pieces are skipped, so a value such as ",3,17" adds breadcrumbs for 3 and then
			// 17, leaving 17 on top of stackListID.
			String[] arrParentids = dbCursor.getString(
					dbCursor.getColumnIndex("parentids")).split(",");
			for (int i = 0; i < arrParentids.length; i++) {
				if (arrParentids[i] == null || arrParentids[i].equals(""))
					continue;
				Cursor dbParentCursor = db.rawQuery(
						"select * from type where tid = ? limit 1",
						new String[] { arrParentids[i] });
				// Assumes each listed parent exists in the type table; the row's name becomes the
				// breadcrumb text.
				dbParentCursor.moveToFirst();
				String tempName = dbParentCursor.getString(dbParentCursor
						.getColumnIndex("name"));
				addIndexBtn(arrParentids[i], tempName);
				dbParentCursor.close();
			}
			// Lists the children of the deepest parent so the target can be found among them.
			refreshTypeList();
			// If the target is not among those children, the first row is clicked instead.
			int tempPosition = listTitleID.indexOf(theTargetID) >= 0 ? listTitleID
					.indexOf(theTargetID) : 0;
			// Reuses the type click handler, which reads only the position, so null views are
			// accepted.
			mOnTypeItemClick.onItemClick(null, null, tempPosition,
					tempPosition);
			dbCursor.close();
		}
	}

	@Override
	public void onClick(View v) {
		// Back goes up one level by acting as a click on the last breadcrumb; home clicks the
		// first one, which returns to the root.
		if (v.getId() == R.id.imgBack) {
			// Size 1 means only the root marker is on the stack and there is no breadcrumb to
			// click.
			if (stackListID.size() > 1) {
				btnIndexClick.onClick(llIndex.getChildAt(llIndex
						.getChildCount() - 1));
			}
		} else if (v.getId() == R.id.imgHome) {
			if (stackListID.size() > 1) {
				btnIndexClick.onClick(llIndex.getChildAt(0));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// add search view
		MenuItem itemSearch = menu.add(R.string.main_type_search);
		// The action view holds the keyword box and search button; it collapses back to the icon
		// after a search.
		itemSearch.setIcon(R.drawable.ic_action_search_b);
		itemSearch.setActionView(R.layout.search);
		itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		View view = itemSearch.getActionView();
		final EditText edtKeyword = (EditText) view
				.findViewById(R.id.edtKeyword);
		View imgSearch = view.findViewById(R.id.imgSearch);

		imgSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏虚拟键盘
				InputMethodManager imm = (InputMethodManager) getSherlockActivity()
						.getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getSherlockActivity()
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// A search starts a new query at page 1 and clears the category highlight, since
				// the results belong to no selected category.
				curPage = 1;
				adapterTitle.setSelectItem(-1);
				adapterTitle.notifyDataSetChanged();
				String temp = edtKeyword.getText().toString().trim();
				String tempKey = "";
				try {
					// The keyword is URL-encoded as GBK; if that charset is unavailable the
					// keyword stays empty.
					tempKey = URLEncoder.encode(temp, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Stored in baseURL so the scroll listener loads further pages of this search.
				baseURL = InternetHandler.SERVER_URL + "fsr/hytxl.php?act=gethylist&s_txt="
						+ tempKey + "&page=";
				new LoadInfoDetailTask(listDatasDetail, adapterDetail,
						(BaseActivity) getSherlockActivity(), true)
						.execute(baseURL + curPage);
				itemSearch.collapseActionView();
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Picks the ad image URL for a category from its comma-separated ancestor IDs, checked from
	 * the last ID back to the first, so the nearest listed ancestor wins; e.g. "1,5,9" with keys
	 * "5" and "default" returns the URL for "5". With no match it falls back to "default", else
	 * "", and any exception (such as a null parentIDs) also yields "".
	 */
	private String getADPicURL(String parentIDs,
			HashMap<String, String> hashMapADPic) {
		String tempURL = "";
		try {
			String[] arrParentIDs = parentIDs.split(",");
			for (int i = arrParentIDs.length - 1; i >= 0; i--) {
				if (hashMapADPic.containsKey(arrParentIDs[i])) {
					return hashMapADPic.get(arrParentIDs[i]);
				}
			}
			return hashMapADPic.containsKey("default") ? hashMapADPic
					.get("default") : "";
		} catch (Exception e) {
			return tempURL;
		}

	}

	/**
	 * Shows the categories under the top of stackListID, clears the entries and selection, and
	 * scrolls the breadcrumb bar to its right end.
	 */
	private void refreshTypeList() {
		listDatasDetail.clear();
		adapterDetail.notifyDataSetChanged();
		adapterTitle.setSelectItem(-1);
		// Measuring with 0, 0 uses an unspecified spec, so the measured width is the full
		// breadcrumb width however wide the scroll view is.
		llIndexParent.measure(0, 0);
		InfoListData.getTypeData(db, listTitleID, listDatasTitle,
				stackListID.peek());
		adapterTitle.notifyDataSetChanged();
		// Posted so it runs after the pending layout; e.g. a 600 px breadcrumb row in a 480 px
		// scroll view scrolls by 120 px to show the newest button.
		llIndexParent.post(new Runnable() {
			@Override
			public void run() {
				int off = llIndexParent.getMeasuredWidth()
						- hsIndex.getWidth();
				if (off > 0) {
					hsIndex.scrollTo(off, 0);
				}
			}
		});
	}

	/**
	 * Pushes a new level: the current level is copied into a grey breadcrumb button, btnCurrent
	 * takes the new ID and text, and the ID goes onto stackListID.
	 */
	private void addIndexBtn(String id, String text) {
		Button btnTemp = new Button(getSherlockActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.btn_index_width),
				(int) getResources().getDimension(R.dimen.btn_index_height));
		params.gravity = Gravity.CENTER_VERTICAL;
		btnTemp.setLayoutParams(params);
		btnTemp.setTextSize(14);
		btnTemp.setBackgroundResource(R.drawable.navigation_tab_grey);
		// The copy keeps the current level's ID and position tags, so clicking it later restores
		// exactly that level.
		btnTemp.setText(btnCurrent.getText());
		btnTemp.setTag(R.id.tag_id, btnCurrent.getTag(R.id.tag_id));
		btnTemp.setTag(R.id.tag_position, btnCurrent.getTag(R.id.tag_position));
		btnTemp.setMaxLines(2);
		btnTemp.setEllipsize(TextUtils.TruncateAt.END);
		btnTemp.setGravity(Gravity.CENTER_VERTICAL);
		btnTemp.setPadding(
				(int) getResources().getDimension(R.dimen.btn_index_padding_left),
				btnTemp.getPaddingTop(),
				(int) getResources().getDimension(
						R.dimen.btn_index_padding_right),
				btnTemp.getPaddingBottom());
		btnTemp.setOnClickListener(btnIndexClick);
		llIndex.addView(btnTemp);

		btnCurrent.setText(text);
		btnCurrent.setTag(R.id.tag_id, id);
		// After the add, the child count is the index the next copied button will take; e.g. at
		// the root this sets 1 once the root button sits at index 0.
		btnCurrent.setTag(R.id.tag_position, llIndex.getChildCount());

		stackListID.add(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Handles a category row: requests the ad image, then either drills into a category with
	 * children or loads the first page of entries for a leaf.
	 */
	private class OnTypeItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			curPage = 1;
			// Ad URLs come from the application's ad map and are chosen by this row's ancestors.
			String tempURL = getADPicURL(
					(String) listDatasTitle.get(position).get("parentids"),
					((MainApplication) getSherlockActivity().getApplication())
							.getAdpics());
			// The image is cached under the MD5 of its URL in the AppLife/img folder, and the
			// callback set in onCreate shows it.
			if (!tempURL.equals("")) {
				String fileName = MD5.getMD5Str(tempURL);
				mImageTask.get(0,
						FileOperation.getSDFolderPath("AppLife/img/"), fileName,
						tempURL);
			}
			// "haschild" equal to "1" opens the child level; any other value is treated as a leaf.
			if (((String) listDatasTitle.get(position).get("haschild"))
					.equals("1")) {
				addIndexBtn((String) listDatasTitle.get(position).get("tid"),
						(String) listDatasTitle.get(position).get("name"));
				refreshTypeList();
			} else {
				adapterTitle.setSelectItem(position);
				adapterTitle.notifyDataSetChanged();
				// A leaf query by category ID; storing it in baseURL lets scrolling request its
				// later pages.
				baseURL = InternetHandler.SERVER_URL + "fsr/hytxl.php?act=gethylist&tid="
						+ (String) listDatasTitle.get(position).get("tid")
						+ "&page=";
				new LoadInfoDetailTask(listDatasDetail, adapterDetail,
						(BaseActivity) getSherlockActivity(), true)
						.execute(baseURL + curPage);
			}
		}
	}

	/**
	 * Shared query state: baseURL ends with "page=" and the page number is appended when a request
	 * is made.
	 */
	private String baseURL = "";
	private int curPage = 1;

	/**
	 * Returns to the level of the clicked breadcrumb by removing that button and all buttons after
	 * it, popping the same number of IDs, and moving its tags into btnCurrent.
	 */
	private class OnBtnIndexClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			Integer curPosition = (Integer) v.getTag(R.id.tag_position);
			// tag_position is the button's own index in llIndex; e.g. with 2 buttons, clicking the
			// one at index 1 removes 1 view and pops 1 ID, and clicking index 0 removes both and
			// leaves only the root marker.
			int count = llIndex.getChildCount() - curPosition;
			llIndex.removeViews(curPosition, count);
			for (int i = 0; i < count; i++) {
				stackListID.pop();
			}
			btnCurrent.setText(((Button) v).getText());
			btnCurrent.setTag(R.id.tag_id, v.getTag(R.id.tag_id));
			btnCurrent.setTag(R.id.tag_position, v.getTag(R.id.tag_position));

			refreshTypeList();
		}

	}

}
