/*
 * Builds checkbox rows for a ListView from a list of maps, keeping each row's checked state in one
 * static map keyed by row index that every instance and outside code share through getIsSelected.
 * In the register mode chosen by the three-argument constructor, rows use a layout with a delete
 * icon and show "regionname". Tapping the icon removes the row, shifts the saved checked states
 * and the selection index kept in Register2Activity.lastClickItem, then refreshes
 * Register2Activity.adapter. In the other mode, rows show "bbstitle" or else "storeName".
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selnelin.applife.R;
import cn.selnelin.mygod.Register2Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectInviteAdapter extends BaseAdapter
{
	/**
	 * Static, so a new adapter overwrites the states left by an earlier one, but only for indices
	 * below its own list size.
	 */
	public static HashMap<Integer, Boolean> selectHashMap = new HashMap<Integer, Boolean>();
	private Context mContext = null;
	private List<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
	private ViewHolder holder = null;
	private boolean mIsRegisterActivity = false;

	private static class ViewHolder{
		private TextView textView = null;
		private CheckBox checkBox = null;
		private ImageView imageView = null;	// 选择区域删除区域
	}

	public SelectInviteAdapter(Context context, List<HashMap<String, Object>> list)
	{
		mContext = context;
		if (list == null)
		{
			mList = new ArrayList<HashMap<String,Object>>();
		}
		else
		{
			mList = list;
		}
		// Each row must have a map entry before getView runs, because the checkbox is set straight
		// from the stored value.
		InitSelectHashMap();
	}
	

	public SelectInviteAdapter(Context context, List<HashMap<String, Object>> list,boolean mIsRegisterActivity)
	{
		mContext = context;
		if (list == null)
		{
			mList = new ArrayList<HashMap<String,Object>>();
		}
		else
		{
			mList = list;
		}
		this.mIsRegisterActivity = mIsRegisterActivity;
		InitSelectHashMap();
	}
	
	/**
	 * Puts false for indices 0 to size-1; any higher keys left from a longer earlier list stay as
	 * they were.
	 */
	private void InitSelectHashMap()
	{
		int listSize = mList.size();
		for (int ii=0; ii<listSize; ++ii)
		{
			selectHashMap.put(ii, false);
		}
	}
	
	public int getCount()
	{
		return mList.size();
	}

	public Object getItem(int arg0)
	{
		return mList.get(arg0);
	}

	public long getItemId(int arg0)
	{
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			if(mIsRegisterActivity){
			convertView = inflater.inflate(R.layout.text_checkbox_layout1, null);	
			}else{
			convertView = inflater.inflate(R.layout.text_checkbox_layout, null);
			}

			holder = new ViewHolder();
			holder.textView = (TextView)convertView.findViewById(R.id.textViewItem);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBoxItem);
			if(mIsRegisterActivity){
			holder.imageView = (ImageView) convertView.findViewById(R.id.delRegionImageView);
			}
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.checkBox.setChecked(selectHashMap.get(position));
		
		//所属类型 如果所属类型为1的时候，不显示删除区域的按钮
		if(mIsRegisterActivity){
			 // "belongsstyle" must parse as an int; 1 makes the icon INVISIBLE, so it keeps its
			 // space in the row.
			 int belongsstyle = Integer.valueOf(mList.get(position).get("belongsstyle").toString());
			 if(belongsstyle==1){
				 holder.imageView.setVisibility(View.INVISIBLE);
			 }else{
				 holder.imageView.setVisibility(View.VISIBLE);
			 }
		}
		
		// imageView is looked up only in register mode, so register rows take this branch and read
		// "regionname"; other rows fall through to the title keys.
		if(holder.imageView != null)
		{ 
			
			holder.imageView.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View arg0)
				{
					mList.remove(position);
					// 选中状态按序号记录，删除项之后的都前移一位
					for (int ii=position; ii<mList.size(); ++ii)
					{
						selectHashMap.put(ii, selectHashMap.get(ii+1));
					}
					selectHashMap.put(mList.size(), false);
					// If the deleted row was the last clicked one, the selection moves to row 0; a
					// deletion above it shifts the index down by one so it still points at the
					// same item.
					if(position == Register2Activity.lastClickItem)
					{
						selectHashMap.put(0, true);
						Register2Activity.lastClickItem = 0;
					}
					else if(position < Register2Activity.lastClickItem)
					{
						Register2Activity.lastClickItem--;
					}
					// Only the adapter stored in Register2Activity is refreshed, so the list on
					// screen updates only when that is this adapter.
					if (Register2Activity.adapter != null)
					{
						Register2Activity.adapter.notifyDataSetChanged();
					}
				}
			});
			
			if(mList.get(position).containsKey("regionname"))
			{
				
			}
			holder.textView.setText(mList.get(position).get("regionname").toString());
		}
		else if(mList.get(position).containsKey("bbstitle")){
			//选择兴趣爱好
			holder.textView.setText(mList.get(position).get("bbstitle").toString());
		}
		else if(mList.get(position).containsKey("storeName")){
			holder.textView.setText(mList.get(position).get("storeName").toString());
		}
		return convertView;
	}

	public static HashMap<Integer, Boolean> getIsSelected()
	{
		return selectHashMap;
	}
}
