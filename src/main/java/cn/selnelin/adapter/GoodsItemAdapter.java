/*
 * Lists goods, each a map with "goodsID", "goodsName", "goodsPrice", "goodsDescribe" and a
 * "goodsThumb" image, and binds the name, price and thumbnail into recycled rows. Tapping a row
 * opens GoodsInfoActivity with the item's fields as string extras. For a store keeper the button
 * bar is shown. Its edit button opens AddGoodsActivity with the same fields plus an "identify"
 * flag, and its sale button posts the goods id to the server. The sale-button label passed to the
 * constructor alone picks the server action; a successful post broadcasts "RefreshGoods" and shows
 * a toast, and a failed one shows a toast.
 */
package cn.selnelin.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.mygod.AddGoodsActivity;
import cn.selnelin.mygod.GoodsInfoActivity;
import cn.selnelin.utils.PostData1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import cn.selnelin.internet.InternetHandler;

public class GoodsItemAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<HashMap<String, Object>> mGoodsList;
	private boolean mIsStoreKeeper = false;
	/**
	 * The sale button's label is also the verb in both toasts and decides the server action. The
	 * three-argument constructor leaves it empty, which selects the put-up action.
	 */
	private String mSaleBtnText = "";
	/**
	 * Holds the position of the most recently bound row, and is -1 until the first getView call;
	 * makeSaleOrNot reads it only for a log line.
	 */
	private int mPosition = -1;
	
	public GoodsItemAdapter(Context context,List<HashMap<String, Object>> goodsList,
			                boolean isStoreKeeper){
		mContext = context;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		if(goodsList == null){
			mGoodsList = new ArrayList<HashMap<String,Object>>();
		}else{
			mGoodsList = goodsList;
		}
		mIsStoreKeeper = isStoreKeeper;
	}
	
	public GoodsItemAdapter(Context context,List<HashMap<String, Object>> goodsList,
            boolean isStoreKeeper,String saleBtnText){
		mContext = context;
		if(goodsList == null){
			mGoodsList = new ArrayList<HashMap<String,Object>>();
		}else{
			mGoodsList = goodsList;
		}
		mIsStoreKeeper = isStoreKeeper;
		mSaleBtnText = saleBtnText;
	}

	@Override
	public int getCount() {
		return mGoodsList.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		return mGoodsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.goodsitem_layout, null);
			holder = new ViewHolder();
			holder.goodsItem = convertView.findViewById(R.id.goodsItemView);
			holder.goodsImageView = (ImageView)convertView.findViewById(R.id.goodsImageView);
			holder.goodsDescTextView = (TextView)convertView.findViewById(R.id.goodsDescTextView);
			holder.goodsPriceTextView = (TextView)convertView.findViewById(R.id.goodsPriceTextView);
			holder.buttonView = convertView.findViewById(R.id.buttonView);
			holder.editButton = (Button)convertView.findViewById(R.id.goodsEditBtn);
			holder.makeSaleButton = (Button)convertView.findViewById(R.id.goodsSaleBtn);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Only store keepers get the button bar made visible and the label written.
		if(mIsStoreKeeper){
			holder.buttonView.setVisibility(View.VISIBLE);
			holder.makeSaleButton.setText(mSaleBtnText);
		}
		mPosition = position;
		holder.goodsDescTextView.setText(mGoodsList.get(position).get("goodsName").toString());
		holder.goodsPriceTextView.setText(mGoodsList.get(position).get("goodsPrice").toString());
		// The id is read at bind time and captured by the sale listener. The row and edit
		// listeners instead reread the list on click, using the captured position.
		final String mGoodsIDStr = mGoodsList.get(position).get("goodsID").toString();
		Object objectIcon = mGoodsList.get(position).get("goodsThumb");
		if(objectIcon instanceof Bitmap){
			holder.goodsImageView.setImageBitmap((Bitmap)objectIcon);
		}else if(objectIcon instanceof Integer ){
			holder.goodsImageView.setImageResource((Integer)objectIcon);
		}
		
		// Each bind attaches new listeners that capture this call's position, replacing those from
		// the row's earlier use.
		holder.goodsItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// All four keys must still be present when the row is clicked; a null value throws
				// on toString before the activity starts.
				Intent goodInfoActivityIntent = new Intent(mContext,GoodsInfoActivity.class);
				goodInfoActivityIntent.putExtra("goodsID", mGoodsList.get(position).get("goodsID").toString());
				goodInfoActivityIntent.putExtra("goodsName", mGoodsList.get(position).get("goodsName").toString());
				goodInfoActivityIntent.putExtra("goodsDescribe", mGoodsList.get(position).get("goodsDescribe").toString());
				goodInfoActivityIntent.putExtra("goodsPrice", mGoodsList.get(position).get("goodsPrice").toString());
				mContext.startActivity(goodInfoActivityIntent);
			}
		});
		
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent addGoodsActivityIntent = new Intent(mContext,AddGoodsActivity.class);
				// Besides the target activity, the "identify" extra set to true is the only
				// difference from the detail intent.
				addGoodsActivityIntent.putExtra("identify", true);
				addGoodsActivityIntent.putExtra("goodsID", mGoodsList.get(position).get("goodsID").toString());
				addGoodsActivityIntent.putExtra("goodsName", mGoodsList.get(position).get("goodsName").toString());
				addGoodsActivityIntent.putExtra("goodsDescribe", mGoodsList.get(position).get("goodsDescribe").toString());
				addGoodsActivityIntent.putExtra("goodsPrice", mGoodsList.get(position).get("goodsPrice").toString());
				mContext.startActivity(addGoodsActivityIntent);
			}
		});
		
		holder.makeSaleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				makeSaleOrNot(mGoodsIDStr);				
			}
		});
		 return convertView;
	}
	
	private void makeSaleOrNot(String goodIDStr){
		String postURL = "";
		// This is a text comparison. A label equal to the take-down text posts act=shopdown, and
		// any other label, including an empty one, posts act=shopup.
		if("下架".equals(mSaleBtnText)){
			postURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=shopdown";
		}else{
			postURL = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=shopup";
		}
		System.out.println("商品url—>"+postURL);
		System.out.println("商品ID->"+mGoodsList.get(mPosition).get("goodsID").toString());
		// Sends one form field, "shop_id", holding the id captured when the row was bound.
		PostData1 postData = new PostData1(postURL,
                new String[]{"shop_id"},
                new String[]{goodIDStr});
			
		postData.postBringString(new StringBuilder());
			
		postData.setonPostOK(new PostData1.PostOKListener() {
				
			@Override
			public void onPostOK() {
				// The broadcast carries only the action "RefreshGoods", with no extras, so any
				// receiver registered for that action can reload the goods.
				Intent responeIntent = new Intent();
				responeIntent.setAction("RefreshGoods");
				mContext.sendBroadcast(responeIntent);
				Toast.makeText(mContext,"商品"+mSaleBtnText+"成功" , Toast.LENGTH_SHORT).show();
			}
		});
			
		postData.setonPostFail(new PostData1.PostFailListener() {
					
			@Override
			public void onPostFail() {
				Toast.makeText(mContext,"商品"+mSaleBtnText+"失败" , Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Holds the child views looked up once per inflated row; the button fields start null until
	 * inflation fills them.
	 */
	public static class ViewHolder{
		private View goodsItem;
		private ImageView goodsImageView;
		private TextView goodsDescTextView;
		private TextView goodsPriceTextView;
		private View buttonView = null;
		private Button editButton = null;
		private Button makeSaleButton = null;
	}

}
