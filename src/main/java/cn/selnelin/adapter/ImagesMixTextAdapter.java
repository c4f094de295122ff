/*
 * Binds a list of store-message maps to rows showing a logo, store name, time, view count, text, a
 * thumbnail grid and praise, comment, cart and share actions. getView reuses rows through
 * ViewHolder and fills the text straight from map keys. Each row gets one ImageTask whose callback
 * sends id -3 to the logo and other ids into the grid's data list. mIdentify picks the mode: zero
 * shows unread comment and order badges and opens comments as store keeper, while nonzero allows
 * praising and ordering. A cart click on an item that already has orders runs LoadPlacedOrderInfo,
 * which fills the shared list and mainHashMap fields in the background and then opens a new-order
 * or repeat-order screen according to the returned code.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.MessageImagesViewPagerActivity;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.mygod.CommentActivity;
import cn.selnelin.mygod.GetData;
import cn.selnelin.mygod.LoginActivity;
import cn.selnelin.mygod.MsgsFragmentForShopping;
import cn.selnelin.mygod.MyOrderActivity;
import cn.selnelin.mygod.PlacedOrderActivity;
import cn.selnelin.mygod.RepeatOrderActivity;
import cn.selnelin.mygod.StoreHouseActivity;
import cn.selnelin.mygod.StoreMsgsFragment;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.Share;
import cn.selnelin.utils.SharedPreferencesHandler;
import cn.selnelin.view.CopyPopupWindow;
import cn.selnelin.zone.MyGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImagesMixTextAdapter extends BaseAdapter {
	/**
	 * Row index of the last cart click that needs a server lookup; it is set before
	 * LoadPlacedOrderInfo starts and read in both doInBackground and onPostExecute.
	 */
	private int clickItem;
	private Intent intent;
	private Context mContext;
	/**
	 * Backing data shared with the caller; neither constructor leaves it null, so getCount returns
	 * 0 for a null input list.
	 */
	private List<HashMap<String, Object>> mStoreMessageList = new ArrayList<HashMap<String, Object>>();
	private PostData1 postData = null;
	/**
	 * Zero means store-keeper mode (unread badges shown, IsStoreKeeper true); any other value
	 * means visitor mode with praise and ordering.
	 */
	private int mIdentify = 0;
	private String mStoreKeeper_UserID = "";
	/**
	 * Guards the praise request so a second tap is ignored until the success or failure listener
	 * clears it.
	 */
	private boolean isSending = false;
	/**
	 * Filled by GetPlacedOrderInfo together with mainHashMap and passed on to RepeatOrderActivity.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> mainHashMap = new HashMap<String, Object>();
	private String newIDStr = "";
	private String paramStr = "";

	private Bitmap bitmap = null;

	@SuppressWarnings("unchecked")
	public ImagesMixTextAdapter(Context context, List<HashMap<String, Object>> storeMessageList) {
		mContext = context;
		if (storeMessageList == null) {
			mStoreMessageList = new ArrayList<HashMap<String, Object>>();
		} else {
			mStoreMessageList = storeMessageList;
		}
	}

	/**
	 * Also records the mode and the store keeper's user ID; the ID is compared with the logged-in
	 * UserID so a keeper cannot order from their own message.
	 */
	@SuppressWarnings({ "static-access", "unused" })
	public ImagesMixTextAdapter(Context context, List<HashMap<String, Object>> storeMessageList, int identify,
			String storeKeeper_UserID) {
		mContext = context;
		mIdentify = identify;
		mStoreKeeper_UserID = storeKeeper_UserID;
		if (storeMessageList == null) {
			mStoreMessageList = new ArrayList<HashMap<String, Object>>();
		} else {
			mStoreMessageList = storeMessageList;
		}
	}

	@Override
	public int getCount() {
		return mStoreMessageList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return mStoreMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it changes whenever the list is reordered.
		return position;
	}

	/**
	 * Caches a row's views; position is rewritten on every bind, so listeners read holder.position
	 * to get the row currently shown rather than the one they were created for.
	 */
	public static class ViewHolder {
		int position;  
		ImageView storeKeeperImageView, shareImageView;
		TextView storeKeeperTextView, timeTextView, browseTextView;
		TextView praiseTextView, messageContentTextView;
		public TextView commentTextView, shopcartTextView;
		public TextView unReadCommentTextView, unReadShopcartTextView;
		MyGridView imagesMixTextGridView;
		View shopcartView, praiseView, commentView, shareView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflate and look up the views only for a new row; recycled rows get their holder back
		// from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.image_mix_text,
					null);

			holder = new ViewHolder();
			holder.storeKeeperImageView = (ImageView) convertView.findViewById(R.id.storeKeeperImageView);
			holder.storeKeeperTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
			holder.browseTextView = (TextView) convertView.findViewById(R.id.browseTextView);
			holder.imagesMixTextGridView = (MyGridView) convertView.findViewById(R.id.imagesMixTextGridView);
			holder.messageContentTextView = (TextView) convertView.findViewById(R.id.messageContentTextView);
			holder.praiseTextView = (TextView) convertView.findViewById(R.id.praiseTV);
			holder.unReadCommentTextView = (TextView) convertView.findViewById(R.id.unreadCommentTV);
			holder.commentTextView = (TextView) convertView.findViewById(R.id.commentTV);
			holder.shopcartTextView = (TextView) convertView.findViewById(R.id.shopcartTV);
			holder.shareImageView = (ImageView) convertView.findViewById(R.id.shareIV);
			holder.praiseView = convertView.findViewById(R.id.praiseLayout);
			holder.commentView = convertView.findViewById(R.id.commentLayout);
			holder.unReadShopcartTextView = (TextView) convertView.findViewById(R.id.unreadShopcartTV);
			holder.shopcartView = convertView.findViewById(R.id.shopcartLayout);
			holder.shareView = convertView.findViewById(R.id.shareLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.position = position;
		holder.messageContentTextView.setTag(position);
		// Every field is read with get(key).toString(), so a map missing any of these keys throws
		// NullPointerException while binding.
		holder.messageContentTextView.setText(mStoreMessageList
				.get(position).get("newContent").toString());
		
		holder.messageContentTextView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				CopyPopupWindow popupWindow = new CopyPopupWindow();
				final int bottom = holder.messageContentTextView.getBottom();
				// The popup offset comes from the text view's bottom edge; for example, a bottom
				// of 200 gives x = 100 and y = 300.
				final int ypopu = bottom * 3 / 2;
				final int xpopu = bottom / 2;
				popupWindow.showPopupWindow(mContext, R.id.commentTV, xpopu, ypopu,
						mStoreMessageList.get(holder.position).get("newContent").toString());
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		holder.storeKeeperTextView.setText(mStoreMessageList.get(
				holder.position).get("storeName").toString());
		holder.timeTextView.setText(mStoreMessageList.get(position).get(
				"addtime").toString());
		holder.browseTextView.setText(mStoreMessageList.get(position)
				.get("quantity").toString());
		
		holder.praiseTextView.setText(mStoreMessageList.get(position).get(
				"praiseCount").toString());

		holder.commentTextView.setText(mStoreMessageList.get(position).get(
				"commentCount").toString());
		holder.shopcartTextView.setText(mStoreMessageList.get(position).get(
				"zonguscount").toString());

		// 把图片路径列表信息，赋值给每个setting
		final List<HashMap<String, Object>> smallImageList = new ArrayList<HashMap<String, Object>>();
		// thumb and image hold '#'-separated URLs; "a.jpg#b.jpg#" splits into two entries because
		// split drops trailing empty strings, and empty entries are not added to smallImageList.
		final String smallImageArray[] = mStoreMessageList.get(position).get("thumb").toString()
				.split("#");
		final String bigImageArray[] = mStoreMessageList.get(position).get("image")
				.toString().split("#");
		final String newid = mStoreMessageList.get(position).get("newID")
				.toString();
		for (int i = 0; i < smallImageArray.length; i++) {
			if (!smallImageArray[i].equals("")) {
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("image", smallImageArray[i]);
				smallImageList.add(hashMap);
			}
		}
		if (smallImageArray.length <= 0) {
			holder.imagesMixTextGridView.setVisibility(View.GONE);
		}
		// Each grid cell binds the "image" value to its image view; it starts as a URL string and
		// is replaced by a Bitmap when the download finishes.
		final MyAdapter gridAdapter = new MyAdapter(
				mContext,
				smallImageList,
				R.layout.inviteinfo_image_item,
				new String[] { "image" },
				new int[] { R.id.invite_imageview_item });
		ImageTask mImageTask = new ImageTask();
		holder.storeKeeperImageView.setTag(mImageTask);// 行被复用后，之前那一行迟到的标志不再显示
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {

			@Override
			public void imageLoaded(int id, Bitmap imageDrawable) {
				try {
					// -3 marks the store logo, other ids index the thumbnails
					if (id == -3) {
						if (holder.storeKeeperImageView.getTag() == mImageTask)
							holder.storeKeeperImageView.setImageBitmap(imageDrawable);
					} else {
						// For thumbnails the id is the index into smallImageList, so the URL in
						// that entry is swapped for the loaded Bitmap and the grid is redrawn.
						smallImageList.get(id).put("image", imageDrawable);
					}
					gridAdapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		});
		try {
			// With no held bitmap, the logo is requested as id -3 and cached in AppLife/img/ under
			// the MD5 of its URL.
			if (bitmap == null) {
				String surl = mStoreMessageList.get(holder.position).get("storeLogo").toString();
				String ssavePath = FileOperation.getSDFolderPath("AppLife/img/");
				String smD5 = MD5.getMD5Str(surl);
				mImageTask.get(-3, ssavePath, smD5, surl);
			} else
				holder.storeKeeperImageView.setImageBitmap(bitmap);
			// Each thumbnail is requested with its list index as the id, which matches the lookup
			// in the callback.
			for (int i = 0; i < smallImageList.size(); i++) {
				String surl = smallImageList.get(i).get("image").toString();
				String ssavePath = FileOperation.getSDFolderPath("AppLife/img/");
				String smD5 = MD5.getMD5Str(surl);
				mImageTask.get(i, ssavePath, smD5, surl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.imagesMixTextGridView.setAdapter(gridAdapter);

		// The viewer receives both URL arrays and the tapped cell index as ID.
		holder.imagesMixTextGridView
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {
						intent = new Intent(mContext,
								MessageImagesViewPagerActivity.class);
						intent.putExtra("MessageImages", smallImageArray);
						// 点击大图功能
						intent.putExtra("BigImages", bigImageArray);
						intent.putExtra("ID", arg2);
						mContext.startActivity(intent);
					}
				});
		holder.praiseView.setTag(position);
		// The selected state comes from whether the map has a "praised" key, which this adapter
		// adds, so it survives row reuse and redraws.
		holder.praiseView.setSelected(mStoreMessageList.get(position).containsKey("praised"));
		if (mIdentify != 0) {
			holder.unReadCommentTextView.setVisibility(View.GONE);
			holder.unReadShopcartTextView.setVisibility(View.GONE);

			holder.praiseView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// LonInState must be true; otherwise the user is sent to the login screen and
					// no request is made.
					if (!SharedPreferencesHandler.getBoolean(mContext, "LonInState", false)) {
						Toast.makeText(mContext, "请先进行登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(mContext, LoginActivity.class);
						mContext.startActivity(intent);
						return;
					}
					if (!isSending) {
						isSending = true;
						StringBuilder strBuilder = new StringBuilder();// 存储网页返回值
						// Posts the logged-in UserID and this message's newID to the postZan
						// action, and the response text is collected into strBuilder.
						postData = new PostData1
								(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postZan",
										new String[]{"userid","newsid"},
										new String[]{SharedPreferencesHandler.getString(mContext, "UserID",""),newid}
					   );
						postData.postBringString(strBuilder);
						postData.setonPostOK(new PostData1.PostOKListener() {
							@Override
							public void onPostOK() {
								// The count is incremented locally, for example "12" becomes "13";
								// parseInt throws on a non-numeric count.
								String temPraise = String.valueOf(Integer
										.parseInt(mStoreMessageList.get(position).get(
												"praiseCount").toString()) + 1);
								// 记入数据，行被复用或重绘后仍显示
								mStoreMessageList.get(position).put("praiseCount", temPraise);
								mStoreMessageList.get(position).put("praised", true);
								holder.praiseTextView.setText(temPraise);
								holder.praiseView.setSelected(true);
								isSending = false;
							}
						});
						postData.setonPostFail(new PostData1.PostFailListener() {
							@Override
							public void onPostFail() {
								// A "-2" reply is treated as already praised, so the row is marked
								// praised without raising the count.
								if (strBuilder.toString().equals("-2")){
									Toast.makeText(mContext, "别太贪心喔,您已经赞过一次了喔", Toast.LENGTH_SHORT).show();
									mStoreMessageList.get(position).put("praised", true);
									holder.praiseView.setSelected(true);
								}
								else
									Toast.makeText(mContext, "赞操作失败", Toast.LENGTH_SHORT).show();

								isSending = false;
							}
						});
					}

				}
			});
		} else {
			// In store-keeper mode a badge is shown only when its count is above zero, and it is
			// hidden otherwise so a reused row loses an old badge.
			if (Integer.valueOf(mStoreMessageList.get(position).get(
					"storeCommentUnread").toString()) > 0) {
				holder.unReadCommentTextView.setVisibility(View.VISIBLE);
				holder.unReadCommentTextView.setText(mStoreMessageList.get(
						position).get("storeCommentUnread").toString());
			} else {
				holder.unReadCommentTextView.setVisibility(View.GONE);
			}

			if (Integer.valueOf(mStoreMessageList.get(position).get("weiuscount").toString()) > 0) {
				holder.unReadShopcartTextView.setVisibility(View.VISIBLE);
				holder.unReadShopcartTextView.setText(mStoreMessageList.get(
						position).get("weiuscount").toString());
			} else {
				holder.unReadShopcartTextView.setVisibility(View.GONE);
			}

		}

		holder.commentView.setTag(position);
		holder.commentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SharedPreferencesHandler.getBoolean(mContext, "LonInState", false)) {
					Toast.makeText(mContext, "请先进行登录", Toast.LENGTH_SHORT).show();
					intent = new Intent(mContext, LoginActivity.class);
					mContext.startActivity(intent);
				} else {
					holder.unReadCommentTextView.setVisibility(View.GONE);
					// The static clickItem fields on both fragments record which row was opened.
					StoreMsgsFragment.clickItem = holder.position;
					MsgsFragmentForShopping.clickItem = holder.position;
					intent = new Intent(mContext, CommentActivity.class);
					intent.putExtra("newID", newid);
					// In store-keeper mode a RefreshStoreUnreadCommentCount broadcast is also
					// sent, and the local badge was already hidden above.
					if (mIdentify == 0) {
						intent.putExtra("IsStoreKeeper", true);
						// This local intent shadows the field, so the field still holds the
						// CommentActivity intent that is started below.
						final Intent intent = new Intent();
						intent.setAction("RefreshStoreUnreadCommentCount");
						mContext.sendBroadcast(intent);
					} else
						intent.putExtra("IsStoreKeeper", false);

					mContext.startActivity(intent);
				}
			}
		});
		holder.shopcartView.setTag(position);
		holder.shopcartView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreMsgsFragment.clickItem = holder.position;
				MsgsFragmentForShopping.clickItem = holder.position;
				if (mIdentify != 0) {
					if (!SharedPreferencesHandler.getBoolean(mContext, "LonInState", false)) {
						Toast.makeText(mContext, "请先进行登录", Toast.LENGTH_SHORT).show();
						intent = new Intent(mContext, LoginActivity.class);
						mContext.startActivity(intent);
					} else {
						// A logged-in store keeper viewing their own message gets a toast instead
						// of the ordering flow.
						if (mStoreKeeper_UserID.equals(SharedPreferencesHandler.getString(mContext, "UserID", ""))) {
							Toast.makeText(mContext, "您是店主喔~",Toast.LENGTH_SHORT).show();
						} else if (Integer.valueOf(mStoreMessageList.get(holder.position)
								.get("zonguscount").toString()) == 0) {
							// With no orders yet the new-order screen opens directly; otherwise
							// existing order info is fetched first.
							intent = new Intent(mContext, PlacedOrderActivity.class);
							intent.putExtra("newContent", mStoreMessageList.get(holder.position).get("newContent").toString());
							intent.putExtra("storeID", StoreHouseActivity.strStoreID);
							intent.putExtra("newID", mStoreMessageList.get(holder.position).get("newID").toString());
							mContext.startActivity(intent);
						} else {
							// Set before execute because the task reads clickItem when it runs.
							clickItem = holder.position;
							new LoadPlacedOrderInfo().execute();
						}
					}
				} else {
					// In store-keeper mode the cart opens this message's orders, or shows a toast
					// when zonguscount is 0.
					if (Integer.valueOf(mStoreMessageList.get(holder.position)
							.get("zonguscount").toString()) == 0)
						Toast.makeText(mContext, "您这条商品资讯还没有订单喔~~",
								Toast.LENGTH_SHORT).show();
					else {
						intent = new Intent(mContext, MyOrderActivity.class);
						intent.putExtra("IsTotalOrder", false);
						intent.putExtra("storeID", StoreHouseActivity.strStoreID);
						intent.putExtra("newID", mStoreMessageList.get(holder.position).get("newID").toString());
						mContext.startActivity(intent);
					}
				}
			}
		});
		holder.shareView.setTag(position);
		holder.shareView
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String shareTitle = "【购物@身边社区】";
						String shareStr = mStoreMessageList.get(holder.position).get("storeName").toString() + ":"
										+ mStoreMessageList.get(holder.position).get("newContent").toString()
										+ ".点我"
										+ mContext.getString(R.string.DownLoad_Link)
										+ " 下载";
						// The first large-image URL is passed as the share image.
						if (bigImageArray[0] != null) {
							Share.ShowShare(mContext, shareTitle, shareStr,
									bigImageArray[0], "");
						} else
							Share.ShowShare(mContext, shareTitle, shareStr,
									"", "");
					}
				});
		return convertView;
	}

	/**
	 * Fetches order info for the row at clickItem and chooses the next screen from the integer
	 * result.
	 */
	class LoadPlacedOrderInfo extends
			AsyncTask<Object, Object, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			// Returns -3 without a connection; onPostExecute acts only on 0 and 1, so any other
			// code does nothing visible.
			if (InternetHandler.isConnect(mContext)) {
				newIDStr = mStoreMessageList.get(clickItem).get("newID").toString();

				paramStr = "&newsid="
						+ newIDStr
						+ "&userid="
						+ SharedPreferencesHandler.getString(mContext, "UserID", "")
						+ "&Fentype=2&type=1";
				// Cleared before the fetch so results from an earlier click are not mixed into
				// this one.
				list.clear();
				return GetData
						.GetPlacedOrderInfo(
								mContext,
								mainHashMap,
								list,
								InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=showmessgin",
								paramStr);
			} else
				return -3;// 无网络连接
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				// Result 0 opens the new-order screen and result 1 opens the repeat-order screen
				// with the fetched list and mainHashMap.
				intent = new Intent(mContext, PlacedOrderActivity.class);
				intent.putExtra("newContent", mStoreMessageList.get(clickItem).get("newContent").toString());
				intent.putExtra("storeID", StoreHouseActivity.strStoreID);
				intent.putExtra("newID", newIDStr);
				mContext.startActivity(intent);
				break;
			case 1:
				intent = new Intent(mContext, RepeatOrderActivity.class);
				intent.putExtra("newContent", mStoreMessageList.get(clickItem).get("newContent").toString());
				// ArrayList and HashMap are both Serializable, which lets them travel as intent
				// extras.
				intent.putExtra("list", (Serializable) list);
				intent.putExtra("&Fentype=", "2");
				intent.putExtra("&type=", "1");
				intent.putExtra("MainHashMap", mainHashMap);
				intent.putExtra("newID", newIDStr);
				mContext.startActivity(intent);
				break;

			}
		}
	}
}
