/*
 * Binds post rows from maps: a rounded thumbnail, a comment line, a post time, and the post
 * content. "tieStyle" 1 marks the user's own post; that row shows "tieuname" in place of the reply
 * count "huifucount" and drops the comment line's drawables. "tieStyle" must parse as an int, and
 * every key read must be present.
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

public class TieziAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> mTieziList=null;
	private Context mContext=null;
	/**
	 * A null list becomes an empty one, so the count is 0, not a crash.
	 */
	public TieziAdapter(Context context,List<HashMap<String, Object>> tieziList) {
		mContext=context;
		if(tieziList==null)
		{
			mTieziList=new ArrayList<HashMap<String,Object>>();
		}else
		{
			mTieziList=tieziList;
		}
	}

	@Override
	public int getCount() {
		return mTieziList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return mTieziList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			LayoutInflater inflater=LayoutInflater.from(mContext);
			convertView=inflater.inflate(R.layout.invitaion_item_layout, null);
			holder=new ViewHolder();
			holder.imageView=(RoundedImageView)convertView.findViewById(R.id.inviteIV);
			holder.textView1=(TextView)convertView.findViewById(R.id.commentCountTV);
			holder.textView2=(TextView)convertView.findViewById(R.id.postTimeTV);
			holder.textView3=(TextView)convertView.findViewById(R.id.inviteContent);
			convertView.setTag(holder);
		}else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		if(Integer.valueOf(mTieziList.get(position).get("tieStyle").toString())==1)
		{
			//自己发帖
			holder.textView1.setText(mTieziList.get(position).get("tieuname").toString());
			// Clears every compound drawable on the comment line. Rows for other posts only set
			// the text and never restore the drawables.
			holder.textView1.setCompoundDrawables(null, null, null, null);
		}
		else{
			holder.textView1.setText(mTieziList.get(position).get("huifucount").toString());
		}
		holder.textView2.setText(mTieziList.get(position).get("tieaddtime").toString());
		holder.textView3.setText(mTieziList.get(position).get("tiecontent").toString());
		// "tiethumb" may hold a loaded Bitmap or a drawable resource id. Any other value, or no
		// value, leaves whatever image the recycled view already showed.
		Object obj=mTieziList.get(position).get("tiethumb");
		if(obj instanceof Bitmap)
		{
			holder.imageView.setImageBitmap((Bitmap)obj);
		}else if(obj instanceof Integer)
		{
			holder.imageView.setImageResource((Integer)obj);
		}
		
		
		return convertView;
	}
	public static class ViewHolder
	{
		private RoundedImageView imageView;
		private TextView textView1,textView2,textView3;
	}
}
