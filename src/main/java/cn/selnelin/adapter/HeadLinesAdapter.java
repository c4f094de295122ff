/*
 * Binds headline items into recycled rows. Each row shows a type icon chosen from the numeric
 * "type" entry, the "content" text, and an optional picture. The picture view is shown only when
 * the item's "image" entry is a Bitmap; otherwise it is set GONE, so the row lays out without it.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HeadLinesAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<HashMap<String, Object>> mHeadLinesList;
	
	public HeadLinesAdapter(Context context,List<HashMap<String, Object>> headLinesList){
		mContext = context;
		if(headLinesList == null){
			mHeadLinesList = new ArrayList<HashMap<String,Object>>();
		}else{
			mHeadLinesList = headLinesList;
		}
	}

	@Override
	public int getCount() {
		return mHeadLinesList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return mHeadLinesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.headlines_item_layout, null);
			holder = new ViewHolder();
			holder.typeNameImageView = (ImageView)convertView.findViewById(R.id.headlineTypeNameImageView);
			holder.contentTextView = (TextView)convertView.findViewById(R.id.headlineContentTextView);
			holder.contentImageView = (ImageView)convertView.findViewById(R.id.headlineImageView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// "type" is parsed from its string form: 1 shows the notice icon, 2 shows the post icon,
		// and other values leave the icon view as it was.
		int typeInt = Integer.valueOf(mHeadLinesList.get(position).get("type").toString());
		if(typeInt == 1){
			holder.typeNameImageView.setImageResource(R.drawable.notice_type_icon);
		}else if(typeInt == 2){
			holder.typeNameImageView.setImageResource(R.drawable.tiezi_type_icon);
		}
		
		holder.contentTextView.setText(mHeadLinesList.get(position).get("content").toString());
		// Every branch sets the visibility explicitly, because a recycled row may still be showing
		// the previous item's picture.
		if(mHeadLinesList.get(position).containsKey("image")){
			Object objectIcon = mHeadLinesList.get(position).get("image");
			if(objectIcon instanceof Bitmap){
				holder.contentImageView.setImageBitmap((Bitmap)objectIcon);
				holder.contentImageView.setVisibility(View.VISIBLE);
			}else{
				holder.contentImageView.setVisibility(View.GONE);
			}
		}else{
			holder.contentImageView.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Holds the three child views looked up once per inflated row and stored as its tag.
	 */
	public static class ViewHolder{
		private ImageView typeNameImageView = null;
		private TextView contentTextView = null;
		private ImageView contentImageView = null;
	}

}
