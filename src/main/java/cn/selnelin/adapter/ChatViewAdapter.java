/*
 * Shows chat messages as list rows and picks one of two layouts per message from its "fa_id"
 * value: 0 uses the left-hand layout, and any other number the right-hand one. getItemViewType and
 * getViewTypeCount report the same split, so the ListView only hands back a recycled row built
 * from the matching layout. Each row map must hold "fa_id", "content" and "addtime"; "chatState"
 * is optional.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selnelin.applife.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatViewAdapter extends BaseAdapter {
	
	private static final int TYPE0 = 0;
	private static final int TYPE1 = 1;
	private static final int TYPECOUNT = 2;
	
	private Context mContext;
	private List<HashMap<String, Object>> mList;
	private LayoutInflater inflater;

	public ChatViewAdapter(Context context,List<HashMap<String, Object>> storeList){
		mContext = context;
		if(storeList!=null){
			mList = storeList;
		}else{
			mList = new ArrayList<HashMap<String,Object>>();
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
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		// "fa_id" is parsed from its string form, so it may be stored as a number or as text. For
		// example "0" gives TYPE0 and "17" gives TYPE1, while a non-integer value throws
		// NumberFormatException.
		int faID = Integer.valueOf(mList.get(position).get("fa_id").toString());
		return faID == 0 ? TYPE0 : TYPE1;
	}

	@Override
	public int getViewTypeCount() {
		return TYPECOUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			
			// This repeats getItemViewType's test. Only newly inflated rows need it, because a
			// recycled convertView already has the layout for this position's type.
			int faIDInt = Integer.valueOf(mList.get(position).get("fa_id").toString());
			if(faIDInt == 0){
				convertView = inflater.inflate(R.layout.chating_item_left_layout, null);
			}else{
				convertView = inflater.inflate(R.layout.chating_item_right_layout, null);
			}
			holder = new ViewHolder();
			holder.chatContent = (TextView)convertView.findViewById(R.id.chatContentTextView);
			holder.chatingTime = (TextView)convertView.findViewById(R.id.chatingTime);
			holder.stateImageView = (ImageView)convertView.findViewById(R.id.chatStateImageView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.chatContent.setText(mList.get(position).get("content").toString());
		holder.chatingTime.setText(mList.get(position).get("addtime").toString());
		// The state icon is made visible only when a "chatState" entry exists; that entry must
		// then parse as an integer.
		if(mList.get(position).get("chatState") != null){
			holder.stateImageView.setVisibility(View.VISIBLE);
			int chatState = Integer.valueOf(mList.get(position).get("chatState").toString());
			if(chatState == 0){
				holder.stateImageView.setBackgroundResource(R.drawable.attentionlogo);
			}else{
				holder.stateImageView.setBackgroundResource(R.drawable.attentionlogo);
			}
		}
		return convertView;
	}
	
	class ViewHolder{
		TextView chatContent;
		TextView chatingTime;
		ImageView stateImageView;
	}

}
