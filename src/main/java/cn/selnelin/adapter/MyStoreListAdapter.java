/*
 * Binds store records to list rows that show a logo, a name and two unread badges, one for
 * comments and one for orders. Rows are inflated once and their child views cached in a ViewHolder
 * kept in the row tag. Each badge is set on every bind: shown with its count when that count is
 * above zero, and hidden otherwise.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selnelin.applife.R;
import cn.selnelin.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的店铺列表项适配器
 * 
 */
public class MyStoreListAdapter extends BaseAdapter{
	
	private Context mContext;
	/**
	 * Held by reference when the caller passes a list; a null list becomes an empty one in the
	 * constructor.
	 */
	private List<HashMap<String, Object>> mStoreList;
	/**
	 * view的item里面的所有控件
	 * 
	 */
	private static class ViewHolder {
	    RoundedImageView storeLogo;
	    TextView storeName;
	    View storeCommentUnreadView;
	    View storeOrderUnreadView;
	    TextView commentUnreadTextView;
		TextView orderUnreadTextView;
	}

	public MyStoreListAdapter(Context context, List<HashMap<String, Object>> StoreList){
		mContext = context;
		if (StoreList == null) {
			mStoreList = new ArrayList<HashMap<String, Object>>();
		} else {
			mStoreList = StoreList;
		}
	}
	
	@Override
	public int getCount() {
		return mStoreList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return mStoreList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflated without a parent, so the layout root's layout params are not resolved
            // against the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.mystorelist_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.storeLogo = (RoundedImageView) convertView.findViewById(R.id.storeLogo);
            viewHolder.storeName = (TextView) convertView.findViewById(R.id.storeName);
            viewHolder.storeCommentUnreadView = convertView.findViewById(R.id.storeCommentUnreadView);
            viewHolder.storeOrderUnreadView = convertView.findViewById(R.id.storeOrderUnreadView);
            viewHolder.commentUnreadTextView = (TextView) convertView.findViewById(R.id.storeCommentUnreadTextView);
            viewHolder.orderUnreadTextView = (TextView) convertView.findViewById(R.id.storeOrderUnreadTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        //商家图标
        Object tmp = mStoreList.get(position).get("storeImage");
        // Only a Bitmap replaces the logo; any other value leaves the logo from the row's previous
        // use.
        if(tmp instanceof Bitmap){
        	viewHolder.storeLogo .setImageBitmap((Bitmap) tmp);
        }
        viewHolder.storeName.setText(mStoreList.get(position).get("storeName").toString());
        // dingdancount and storeCommentUnread must be present integer strings. A missing key
        // throws from toString, and non-numeric text throws from Integer.valueOf.
        int orderUnreadCount = Integer.valueOf(mStoreList.get(position).get("dingdancount").toString());
        int commentUnreadCount = Integer.valueOf(mStoreList.get(position).get("storeCommentUnread").toString());

        // A count of 3 shows the badge with the text 3, while 0 or a negative count hides it. The
        // raw string is displayed, so 03 parses as 3 but displays as 03.
        if(commentUnreadCount>0) {
        	viewHolder.commentUnreadTextView.setText(mStoreList.get(position).get("storeCommentUnread").toString());
        	viewHolder.storeCommentUnreadView.setVisibility(View.VISIBLE);
        }else{
        	viewHolder.storeCommentUnreadView.setVisibility(View.GONE);
        }
        if(orderUnreadCount>0) {
        	viewHolder.orderUnreadTextView.setText(mStoreList.get(position).get("dingdancount").toString());
        	viewHolder.storeOrderUnreadView.setVisibility(View.VISIBLE);
        }else{
        	viewHolder.storeOrderUnreadView.setVisibility(View.GONE);
        }
		
		return convertView;
	}

}
