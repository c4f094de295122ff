/*
 * Shows a list with two row forms chosen by each map's "storetype": 1 gives a phone row (name,
 * phone, address, call count), and 0, 2 or no key gives a store row. A store row has a logo, text
 * fields, a coupon label, and an optional grid of goods with prices. getViewTypeCount and
 * getItemViewType tell the ListView to recycle only rows of the same form. The mutable type field
 * is shared between those calls and getView, which sets it again for the row being bound. Logo and
 * goods images load through ImageTask into the AppLife/img/ folder, with each file named by the
 * MD5 of its URL.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.zone.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expects each map to hold the keys read in getView for its row form; a missing key throws when
 * toString is called on it.
 */
public class StoreListFragmentAdapter extends BaseAdapter {

	private Context mContext = null;

	private List<HashMap<String, Object>> mList = null;

	private LayoutInflater inflater = null;

	/**
	 * TYPE2 matches storetype 2, which is bound the same way as 0.
	 */
	private final static int TYPE0 = 0;

	private final static int TYPE1 = 1;
	
	private final static int TYPE2 = 2;
	
	private final static int TYPECOUNT = 2;
	
	private int type = TYPE0;


	private static class ViewHolder {
		private ImageView imageView0 = null;
		
		private TextView textView0 = null;
		private TextView textView1 = null;
		private TextView textView2 = null;
		private TextView textView3 = null;
		private TextView textView4 = null;
		private MyGridView gridView = null;

	}

	public StoreListFragmentAdapter(Context context,
			List<HashMap<String, Object>> list) {
		mContext = context;
		if (list == null) {
			mList = new ArrayList<HashMap<String, Object>>();
		} else {
			mList = list;
		}
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		if (mList.get(position).containsKey("storetype"))
			type = Integer.valueOf(mList.get(position).get("storetype").toString());
		else type = 0;
		// Maps any storetype other than 1 to TYPE0, so types 0 and 2 share recycled views.
		return type == 1 ? TYPE1 : TYPE0;
	}

	@Override
	public int getViewTypeCount() {
		return TYPECOUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
					
			// The form is picked only when a row is inflated; a recycled view is assumed to match
			// because of the view type split above.
			if (mList.get(position).containsKey("storetype"))
				type = Integer.valueOf(mList.get(position).get("storetype").toString());
			else type = 0;
			
			if (type == 0 || type == 2){
				convertView = inflater.inflate(R.layout.storelistfragment_item_layout, null);
				holder = new ViewHolder();
				holder.imageView0 = (ImageView) convertView.findViewById(R.id.storeLogoImageView);
				holder.textView0 = (TextView) convertView.findViewById(R.id.storeNameTextView);
				holder.textView1 = (TextView) convertView.findViewById(R.id.storeSortTextView);
				holder.textView2 = (TextView) convertView.findViewById(R.id.storeMsgTextView);
				holder.textView3 = (TextView) convertView.findViewById(R.id.browseNumberTextView);
				holder.textView4 = (TextView) convertView.findViewById(R.id.couponTextView);
				holder.gridView = (MyGridView) convertView.findViewById(R.id.storeListGridView);
			}
			else{
				convertView = inflater.inflate(R.layout.phonenum_item1_layout, null);
				holder = new ViewHolder();
				holder.textView0 = (TextView) convertView.findViewById(R.id.storeNameTextView);
				holder.textView1 = (TextView) convertView.findViewById(R.id.storePhoneNumTextView);
				holder.textView2 = (TextView) convertView.findViewById(R.id.storeAddrTextView);
				holder.textView3 = (TextView) convertView.findViewById(R.id.callCountTextView);
				holder.textView4 = (TextView) convertView.findViewById(R.id.callLableTextView);
			}
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Without a "storetype" key, type keeps the value set by the last earlier call.
		if (mList.get(position).containsKey("storetype"))
			type = Integer.valueOf(mList.get(position).get("storetype").toString());
		
		if (type == 0 || type == 2){
			
			// A new task per bind is stored as the logo's tag, and the callback draws only while
			// the tag is still this task. A late image for a row that has since been reused is
			// therefore dropped.
			ImageTask mImageTask = new ImageTask();
			holder.imageView0.setTag(mImageTask);// 行被复用后，之前那一行迟到的标志不再显示
			mImageTask.setImageTaskCallback(new ImageTask.ImageTaskCallback() {
	
				@Override
				public void imageLoaded(int position, Bitmap imageDrawable) {
					try {
						if (holder.imageView0.getTag() == mImageTask)
							holder.imageView0.setImageBitmap(imageDrawable);
					} catch (Exception e) {
					}
				}
	
			});
			
			String url = mList.get(position).get("thumb").toString();
			String fileName = MD5.getMD5Str(url);
			// The index passed is the position plus one; the callback ignores the index it gets
			// back.
			mImageTask.get(position + 1, FileOperation.getSDFolderPath("AppLife/img/"), fileName, url);
			
			holder.textView0.setText(mList.get(position).get("storename").toString());
			holder.textView1.setText(mList.get(position).get("metypename").toString());
			holder.textView2.setText(mList.get(position).get("NewsContent").toString());
			holder.textView3.setText(mList.get(position).get("quantity").toString());
			// The coupon label shows only when "couponsonce" is exactly "1", and is GONE
			// otherwise.
			if (mList.get(position).get("couponsonce").toString().equals("1"))
				holder.textView4.setVisibility(View.VISIBLE);
			else holder.textView4.setVisibility(View.GONE);
			
			
			// Goods cells appear only when both keys exist; otherwise the grid is hidden so a
			// recycled row doesn't show old goods.
			if (mList.get(position).containsKey("goodsPrice") && mList.get(position).containsKey("goodsThumb")){
				
				holder.gridView.setVisibility(View.VISIBLE);
				
				List<HashMap<String, Object>> goodsList = new ArrayList<HashMap<String, Object>>();
				// Both strings are '#'-separated and matched by index, with one cell per thumb.
				// Example: "a.jpg#b.jpg" with "9#12" gives cells priced ￥9 and ￥12. There must be
				// at least as many prices as thumbs.
				String[] goodsPriceArray = mList.get(position).get("goodsPrice").toString().split("#");
				String[] goodsThumbArray = mList.get(position).get("goodsThumb").toString().split("#");
				
				for (int k = 0; k < goodsThumbArray.length; k++) {
					HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
					tempHashMap.put("goodsPrice", "￥" + goodsPriceArray[k]);
					tempHashMap.put("goodsThumb", goodsThumbArray[k]);
					
					goodsList.add(tempHashMap);					
				}
				
				// Each cell starts with its thumb URL under "goodsThumb". The callback below swaps
				// that value for the loaded Bitmap.
				MyAdapter gridAdapter = new MyAdapter(mContext, goodsList, 
						R.layout.homepage_goodsgridview_item_layout, new String[] { "goodsThumb", "goodsPrice" }, 
						new int[] { R.id.homepageGoodsImageView,  R.id.homePageGoodsPriceTextView,  R.id.homePageMsgTextView });
				holder.gridView.setAdapter(gridAdapter);
				
				ImageTask mImageTask1 = new ImageTask();
				// Uses the returned index to find the goods entry, so it must match the k passed
				// to get below. Failures are ignored, leaving the URL in place.
				mImageTask1.setImageTaskCallback(new ImageTask.ImageTaskCallback() {

					@Override
					public void imageLoaded(int position, Bitmap imageDrawable) {
						try{
							goodsList.get(position).put("goodsThumb", imageDrawable);
							gridAdapter.notifyDataSetChanged();
						} catch (Exception e) {}
					}

				});
				
				try {
					// The URL is read from the list before its load starts. For index k, only the
					// callback for k replaces that entry.
					for (int k = 0; k < goodsList.size(); k++) {

						String url1 = goodsList.get(k).get("goodsThumb").toString();
						String fileName1 = MD5.getMD5Str(url1);
						mImageTask1.get(k, FileOperation.getSDFolderPath("AppLife/img/"), fileName1, url1);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			else holder.gridView.setVisibility(View.GONE);
		}
		else if (type == 1){
			holder.textView0.setText(mList.get(position).get("storename").toString());
			holder.textView1.setText(mList.get(position).get("tel").toString());
			holder.textView2.setText(mList.get(position).get("address").toString());
			holder.textView3.setText(mList.get(position).get("calledCount").toString());
			holder.textView3.setVisibility(View.VISIBLE);
			holder.textView4.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

}
