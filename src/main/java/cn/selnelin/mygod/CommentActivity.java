/*
 * Shows a paged list of comments for one news item and lets a logged-in user post a new one.
 * onCreate reads the news id and a store-keeper flag from the launching intent, binds the adapter
 * and starts a LoadCommentList task; pulling up past the list's end starts another. Each load
 * passes tempCommentList and the current mPageNum to GetData.GetCommentList, then Processing
 * copies the rows into the displayed commentList, advances the page and fetches avatars for rows
 * not shown before. A successful post resets page, counter and both lists, reloads from page zero
 * and broadcasts a "Commented" action, while isSending blocks a second post until the first
 * reports back.
 */
package cn.selnelin.mygod;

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
import android.widget.ImageView;
import android.widget.ListView;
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

import com.actionbarsherlock.app.SherlockActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentActivity extends SherlockActivity{
	
	private PullToRefreshListView listView = null;
	private EditText editText = null;
	private Button button = null;
	private MyAdapter adapter;
	/**
	 * tempCommentList is the list filled by the loader; commentList backs the adapter and is
	 * replaced by tempCommentList's contents whenever a load changes its size.
	 */
	private List<HashMap<String, Object>> tempCommentList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> commentList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Sent as pageNum; advanced only when a load brings a changed row count, and reset to 0 after
	 * a successful post.
	 */
	private int mPageNum = 0;
	
	/**
	 * While this is empty, every load ends with result -1 and sends no request.
	 */
	private String mNewID = "";
	/**
	 * Count of rows already shown and given avatars: compared with the new row count to detect an
	 * exhausted list, and used as the first index for avatar loading.
	 */
	private int mCommentListSize = 0;
	
	private boolean isSending = false;
	private PostData1 postData = null;
	private InputMethodManager imm;
	
	public TextView titleView = null;
	public ImageView imageButton1 = null;
	public ImageView imageButton2 = null;
	/**
	 * When true, the load query also carries the stored UserID.
	 */
	private boolean isStoreKeeper = false;
	private Intent intent = null;
	
	/**
	 * Must run after the custom title layout is set, since its views are looked up here; the left
	 * button closes this screen, the right one also closes StoreHouseActivity's instance when one
	 * exists.
	 */
	public void TitleOperation() {
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		titleView.setText("评论");
		imageButton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(StoreHouseActivity.instance != null){
				StoreHouseActivity.instance.finish();
				}
				CommentActivity.this.finish();
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		TitleOperation();
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		intent = this.getIntent();
		if(intent != null)	{
			mNewID = intent.getStringExtra("newID");
			isStoreKeeper = intent.getBooleanExtra("IsStoreKeeper", false);
		}
		listView = (PullToRefreshListView) findViewById(R.id.commentXLV);
		editText = (EditText) findViewById(R.id.commentET);
		button = (Button) findViewById(R.id.commentBtn);
		// The "uidhead" value starts as a URL string and is later replaced by a Bitmap or a
		// drawable resource id.
		adapter =new MyAdapter(this, commentList, R.layout.repeatplaceorder_item_layout,
				new String[]{"uidhead", "uname", "pingaddtime", "pingcontent"}, 
				new int[]{R.id.countLogo, R.id.nameTextView, R.id.timeTextView, R.id.contentTextView});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
			}
		});
		listView.setAdapter(adapter);
		// Pulling only from the bottom makes a pull mean "load the next page".
		listView.setMode(Mode.PULL_FROM_END);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				LoadCommentList LCL = new LoadCommentList();
				LCL.execute();
			}
		});
		
		// Initial load with mPageNum 0.
		LoadCommentList LCL = new LoadCommentList();
		LCL.execute();
		
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String commentStr = editText.getText().toString();
				// Empty text, text over 300 characters, or no stored UserID each show a toast and
				// post nothing.
				if(commentStr.length() <= 0)	{
					Toast.makeText(CommentActivity.this, "请填写评论内容", Toast.LENGTH_SHORT).show();
				}
				else if(commentStr.length() > 300)	{
					Toast.makeText(CommentActivity.this, "评论内容不可超过300字", Toast.LENGTH_SHORT).show();
				}
				else	{
					String uidStr = SharedPreferencesHandler.getString(CommentActivity.this, "UserID", "");
					if(uidStr.length() <= 0)	{
						Toast.makeText(CommentActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
					}
					else	{
						final String[] postKeys = {"userid", "newsid", "content"};
						final String[] postValues = {uidStr, mNewID, commentStr};
						StringBuilder strBuilder = new StringBuilder();
						// A tap while a post is pending is ignored without feedback.
						if(!isSending)	{
							isSending = true;
							postData = new PostData1(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postPing", postKeys, postValues);
							postData.postBringString(strBuilder);
							postData.setonPostOK(new PostOKListener() {

								@Override
								public void onPostOK() {
									// Zeroing the page and counter and clearing both lists makes
									// the reload start at page 0 and load avatars from index 0.
									mPageNum = 0;
									mCommentListSize = 0;
									commentList.clear();
									adapter.notifyDataSetChanged();
									tempCommentList.clear();
									editText.getText().clear();
									LoadCommentList LCL = new LoadCommentList();
									LCL.execute();
									Toast.makeText(CommentActivity.this, "评论发表成功", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent();
									intent.setAction("Commented");
									// Other components listening for the "Commented" action can
									// refresh themselves.
									sendBroadcast(intent);
									// Cleared in both callbacks so posting is possible again after
									// either outcome.
									isSending = false;
									imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
								}
							});
							postData.setonPostFail(new PostFailListener() {

								@Override
								public void onPostFail() {
									Toast.makeText(CommentActivity.this, "评论发表失败", Toast.LENGTH_SHORT).show();
									isSending = false;
									imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
								}
							});
							
						}
					}
				}
			}
		});
		
	}
	private class LoadCommentList extends AsyncTask<Object, Object, Integer> {	

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}	

		@Override
		protected Integer doInBackground(Object... params) {
			// Result codes: 0 loaded, -1 no news id or loader reported failure, -3 no network.
			int result = -1;
			if(InternetHandler.isConnect(CommentActivity.this)) {
				if(!mNewID.equals(""))	{
					String paramStr = "";
					if(isStoreKeeper)	{
						paramStr = "&newsid="+mNewID+"&pageNum="+String.valueOf(mPageNum)+
								"&userid="+SharedPreferencesHandler.getString(CommentActivity.this, "UserID");
					}
					else	{
						paramStr = "&newsid="+mNewID+"&pageNum="+String.valueOf(mPageNum);
					}
					boolean isOK = GetData.GetCommentList(CommentActivity.this, 
							InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=getPingList", tempCommentList, paramStr);
					if (isOK == true) {
						result = 0;
					}
				}
				
			} else {
				result = -3;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {		
			super.onPostExecute(result);
			switch(result) {
				case 0:
					Processing();
					break;
				case -1:
					Toast.makeText(CommentActivity.this, "无法加载相关评论", Toast.LENGTH_SHORT).show();
					break;
				case -3:
					Toast.makeText(CommentActivity.this, "网络未连接，无法加载相关评论", Toast.LENGTH_SHORT).show();
					break;
			}
			// Runs for every result so the pull indicator stops even after a failure.
			listView.onRefreshComplete();
		}
		
		// An unchanged list size means the last page was already loaded
		private void Processing()	{
			// Example: after the first page mCommentListSize is 10; if the next pull leaves
			// tempCommentList at 10 rows, the page is not advanced and a "no more" toast shows,
			// but if it holds 18, commentList gets 18 rows, mPageNum rises and avatars load for
			// indices 10 to 17.
			if(tempCommentList.size() != mCommentListSize)	{
				commentList.clear();
				commentList.addAll(tempCommentList);
				adapter.notifyDataSetChanged();
				mPageNum++;
				
				ImageTask mImageTask = new ImageTask();
				mImageTask.setImageTaskCallback(new ImageTaskCallback() {
					@Override
					public void imageLoaded(int position, Bitmap imageDrawable) {
						try	{
							// If a post cleared the list before this image arrived, get throws and
							// the empty catch drops the image.
							commentList.get(position).put("uidhead", imageDrawable);
							adapter.notifyDataSetChanged();
						}
						catch(Exception e)	{
							
						}
					}
				});
				
				// Starts at the previous size so earlier rows, whose "uidhead" already holds a
				// loaded image or resource id, are not fetched again.
				for(int i = mCommentListSize; i < commentList.size(); i++)	{
					final String url = commentList.get(i).get("uidhead").toString();
					// Values containing "http" are downloaded and cached under AppLife/img/ using
					// the URL's MD5 string as file name; any other value gets the default round
					// head drawable.
					if(url.contains("http"))	{
						final String fileName = MD5.getMD5Str(url);
						mImageTask.get(i, FileOperation.getSDFolderPath("AppLife/img/"), fileName, url);
					}
					else	{
						commentList.get(i).put("uidhead", R.drawable.round_head_logo1);
						adapter.notifyDataSetChanged();
					}
				}
				
				mCommentListSize = commentList.size();
			}
			else	{
				// A size of 0 means nothing was ever shown, so an empty first load stays silent.
				if(mCommentListSize != 0)	{
					Toast.makeText(CommentActivity.this, "别拉!下面没有啦！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
