/*
 * Shows a list of regions. Each row is a map with "regionImage", "regionName" and "suoshu"
 * entries, and its image, name and flag icon are bound into a recycled row. The "suoshu" code
 * decides the right-hand view: codes 1 and 2 get a flag icon and hide that view, and every other
 * code clears the flag and shows it. Clicks on the right-hand view go, with the row position, to
 * the listener set through setOnDelItemClickListener; with none set, clicks are ignored.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selnelin.applife.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttenRegionAdapter extends BaseAdapter {
	
	private Context mContext = null;
	/**
	 * The constructors keep the caller's list by reference rather than copying it, so later edits
	 * to it appear after notifyDataSetChanged.
	 */
	private List<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	private int mRightWidth = 0;
	private int mMyRegionSize = 0;
	
	public AttenRegionAdapter(Context context,List<HashMap<String, Object>> list,
			                  int rightWidth){
		mContext = context;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		if(list != null){
			mList = list;
		}else{
			mList = new ArrayList<HashMap<String,Object>>();
		}
		mRightWidth = rightWidth;
	}
	
	public AttenRegionAdapter(Context context,List<HashMap<String, Object>> list,
            int rightWidth,int myRegionSize){
		mContext = context;
		if(list != null){
			mList = list;
		}else{
			mList = new ArrayList<HashMap<String,Object>>();
		}
		mRightWidth = rightWidth;
		mMyRegionSize = myRegionSize;
		
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, 
			View convertView, 
			ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			// Inflating against the parent with attachToRoot false gives the row layout params
			// suited to the list, while the ListView still does the attaching.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.attentionlist_item, parent, false);
			holder = new ViewHolder();
			holder.leftView = convertView.findViewById(R.id.item_left);
			holder.regionImageView = (ImageView)convertView.findViewById(R.id.attensionImageView);
			holder.regionFlagImageView = (ImageView)convertView.findViewById(R.id.regionFlagImageView);
			holder.regionNameTextView = (TextView)convertView.findViewById(R.id.attentionName);	
			holder.rightView = convertView.findViewById(R.id.item_right);	
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The left part is reset to fill the row on every bind, so a recycled row never keeps
		// sizes set for an earlier position.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		holder.leftView.setLayoutParams(layoutParams);
		
		// The right-hand view is given a fixed width of 200 pixels (LayoutParams sizes are in px)
		// and the full row height.
		layoutParams = new LinearLayout.LayoutParams(
				200,
				LinearLayout.LayoutParams.MATCH_PARENT);
		holder.rightView.setLayoutParams(layoutParams);
		
		// The image may be a decoded Bitmap or a drawable resource id; any other value, including
		// a missing key, sets nothing here.
		Object objIcon = mList.get(position).get("regionImage");
		if(objIcon instanceof Bitmap){
		   holder.regionImageView.setImageBitmap((Bitmap)objIcon);
		}else if(objIcon instanceof Integer){
		   holder.regionImageView.setImageResource((Integer)objIcon);
		}
	
		// "regionName" and "suoshu" must both be present, because a null entry throws on toString.
		// "suoshu" must parse as an integer; for example "2" selects the main-region flag.
		holder.regionNameTextView.setText(mList.get(position).get("regionName").toString());
		int suoShuInt = Integer.valueOf(mList.get(position).get("suoshu").toString());
		switch (suoShuInt) {
		case 1:
			holder.regionFlagImageView.setImageResource(R.drawable.my_otherregion_flag_icon);
			holder.rightView.setVisibility(View.GONE);
			break;
		case 2:
			holder.regionFlagImageView.setImageResource(R.drawable.my_mainregion_flag_icon);
			holder.rightView.setVisibility(View.GONE);
			break;
		default:
			// 复用的行可能带着1、2类的标志和隐藏的删除按钮
			holder.regionFlagImageView.setImageDrawable(null);
			holder.rightView.setVisibility(View.VISIBLE);
			break;
		}
		
		
		// A fresh listener is attached on each bind and captures this call's position, so a
		// recycled row always reports the position it currently shows.
		holder.rightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
				
			}
		});
		
		return convertView;
	}
	
	public interface onDelItemClickListener {
		/**
		 * 右侧按钮点击事件
		 * @param v
		 * @param position
		 */
		public void onRightItemClick(View v, int position);
	}
	
	/**
	 * Null until a listener is set; the click handler checks for null, so rows work before one is
	 * attached.
	 */
	private onDelItemClickListener mListener = null;
	
	public void setOnDelItemClickListener(onDelItemClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * Caches the child views found at inflation, stored as the row's tag, so later binds skip
	 * findViewById.
	 */
	static class ViewHolder{
		private View leftView;
		private ImageView regionImageView;
		private ImageView regionFlagImageView;
		private TextView regionNameTextView;
		private View rightView;
	}

}
