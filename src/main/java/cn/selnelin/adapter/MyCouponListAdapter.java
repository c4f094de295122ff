/*
 * Binds coupon records, each a map of server fields, to list rows, choosing the state label, state
 * background and claim counter from the record's couponsstyle value together with the screen that
 * opened the adapter. Rows are inflated once and their child views cached in a ViewHolder stored
 * as the row's tag, so recycled rows skip the view lookups. Each branch of getView changes only
 * the views it names; all other views keep what the row showed before.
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
import cn.selnelin.utils.SamDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的优惠券列表项适配器
 *
 */
public class MyCouponListAdapter extends BaseAdapter{

    /**
     * Used only to inflate row layouts.
     */
    private Context mContext;
    /**
     * Held by reference when the caller passes a list, so the caller's later changes show after
     * notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> mCouponList;
    /**
     * view的item里面的所有控件
     *
     */
    public static class ViewHolder {
        /**
         * Child views of one inflated row, looked up once and reused each time the row is
         * recycled.
         */
        private ImageView couponLogo = null;//优惠券的logo
        private ImageView couponFlag = null;//优惠券数量标识
        private TextView storeNameTextView = null;//店铺名字
        private TextView couponContent = null;//优惠券内容
        private TextView couponDate = null;//优惠券日期
        public TextView couponState = null;//优惠券状态
        private TextView couponCount = null; //优惠券领取计数
        public View stateView = null;//优惠券状态标识
    }

    /**
     *用来区分调用者，0为店铺优惠，1表示优惠专区，2表示我的模块，-1表示未定义
     *
     */
    private int mOpener = -1;

    /**
     * A null list is replaced by an empty one so getCount and getView never see null. mOpener
     * stays -1, which matches no opener check in getView, so rows get no state text or background
     * from this adapter.
     */
    public MyCouponListAdapter(Context context, List<HashMap<String, Object>> CouponList) {
        mContext = context;
        if (CouponList == null) {
            mCouponList = new ArrayList<HashMap<String, Object>>();
        } else {
            mCouponList = CouponList;
        }
    }

    /**
     * Same as the two-argument form, but also records the opener that selects the state branches
     * in getView.
     */
    public MyCouponListAdapter(Context context, List<HashMap<String, Object>> CouponList, int opener) {
        mContext = context;
        if (CouponList == null) {
            mCouponList = new ArrayList<HashMap<String, Object>>();
        } else {
            mCouponList = CouponList;
        }
        mOpener = opener;
    }

    @Override
    public int getCount() {
        return mCouponList.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return mCouponList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflated without a parent, so the layout root's layout params are not resolved
            // against the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.coupon_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.couponLogo = (ImageView) convertView.findViewById(R.id.couponImageView);
            viewHolder.couponContent = (TextView) convertView.findViewById(R.id.couponContentTextView);
            viewHolder.couponDate = (TextView) convertView.findViewById(R.id.couponDateTextView);
            viewHolder.stateView = convertView.findViewById(R.id.couponStateView);
            viewHolder.couponState = (TextView) convertView.findViewById(R.id.couponStateTextView);
            viewHolder.couponCount = (TextView) convertView.findViewById(R.id.couponCountTextView);
            viewHolder.couponFlag = (ImageView) convertView.findViewById(R.id.regionFlagImageView);
            viewHolder.storeNameTextView = (TextView) convertView.findViewById(R.id.couponOfStoreNameTextView);
            // Caching the holder in the tag lets the else branch skip findViewById on recycled
            // rows.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only a decoded Bitmap is shown. Any other value, or a missing key, leaves the image from
        // the row's previous use.
        Object tmp = mCouponList.get(position).get("couponsthumb");
        if (tmp instanceof Bitmap) {
            viewHolder.couponLogo.setImageBitmap((Bitmap) tmp);
        }

        // The count flag is hidden only when the quantity is exactly the text 不限. Any other value,
        // such as 50, shows it. Records without the key leave the flag as it was.
        if(mCouponList.get(position).containsKey("couponsnumber")){
            if(mCouponList.get(position).get("couponsnumber").toString().equals("不限")){
                viewHolder.couponFlag.setVisibility(View.GONE);
            }else{
                viewHolder.couponFlag.setVisibility(View.VISIBLE);
            }
            SamDebug.println("优惠券数量->"+position+"->"+mCouponList.get(position).get("couponsnumber").toString());
        }

        // couponstitle and couponsdue must be present; a missing key makes toString throw a
        // NullPointerException.
        viewHolder.couponContent.setText(mCouponList.get(position).get("couponstitle").toString());
        viewHolder.couponDate.setText(mCouponList.get(position).get("couponsdue").toString());
        // Only the else branch changes visibility, so a row hidden for one record stays hidden
        // when reused for a record that has a store name.
        if(mCouponList.get(position).containsKey("storename")){
            viewHolder.storeNameTextView.setText(mCouponList.get(position).get("storename").toString());
        }else{
            viewHolder.storeNameTextView.setVisibility(View.GONE);
        }

        // couponsstyle must parse as an integer, or Integer.valueOf throws NumberFormatException.
        // Values other than 0, 1 and 2 fall through the switch and change no state views.
        int status = Integer.valueOf(mCouponList.get(position).get("couponsstyle").toString());
        switch (status) {
            case 0: { //现在的有用优惠券
                if(mOpener==2){
                    viewHolder.couponState.setText("使用 ");
                    viewHolder.stateView.setBackgroundResource(R.drawable.coupon_state_use);
                }else if(mOpener==0||mOpener==1){
                    viewHolder.couponState.setText("已结束");
                    viewHolder.couponCount.setVisibility(View.GONE);
                    viewHolder.stateView.setBackgroundResource(R.drawable.coupon_state_end);
                    if(mOpener==0){
                        viewHolder.couponCount.setVisibility(View.VISIBLE);
                        // For the store screen the counter is made visible again and shows claimed
                        // over total. For example, couponsGetcount 12 and couponsnumber 50 give
                        // 12/50.
                        viewHolder.couponCount.setText(mCouponList.get(position).get("couponsGetcount")+"/"+mCouponList.get(position).get("couponsnumber"));
                    }
                }
                break;
            }
            case 1: {
                if(mOpener==2){
                    viewHolder.couponState.setText("已使用");
                    viewHolder.stateView.setBackgroundResource(R.drawable.coupon_state_end);
                }else if(mOpener==0||mOpener==1){
                    viewHolder.couponState.setText("进行中");
                    if(mOpener==1) {
                        viewHolder.couponState.setVisibility(View.GONE);
                        // In the zone the state label is hidden and the counter shows only the
                        // claim count. For example, 12 gives 12人在抢.
                        viewHolder.couponCount.setText(mCouponList.get(position).get("couponsGetcount")+"人在抢");
                    }else{
                        // For the store screen the store name is hidden and the counter shows
                        // claimed/total, as in case 0.
                        viewHolder.storeNameTextView.setVisibility(View.GONE);
                        viewHolder.couponCount.setText(mCouponList.get(position).get("couponsGetcount")+"/"+mCouponList.get(position).get("couponsnumber"));
                    }
                    viewHolder.stateView.setBackgroundResource(R.drawable.coupon_state_ing);
                    viewHolder.couponCount.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: { //结束的无用优惠券
                // Only the 我的 opener labels these coupons. For other openers the row keeps its
                // previous state views.
                if(mOpener==2) {
                    viewHolder.couponState.setText("已结束");
                    viewHolder.stateView.setBackgroundResource(R.drawable.coupon_state_end);
                }
                break;
            }
        }
        return convertView;
    }

}
