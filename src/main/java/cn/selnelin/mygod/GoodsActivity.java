/*
 * Shows a store's goods by placing a StoreGoodsFragment_Storekeeper in a frame container. The
 * store id, title and load flag come from the launching intent. The left title icon closes the
 * screen, and the right icon opens AddGoodsActivity for the same store. When the scroll view
 * reports the bottom and StoreHouseActivity.goodsLoading is false, a "LoadMoreGoods" broadcast is
 * sent to request more goods.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selnelin.applife.R;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.view.ObservableScrollView;

public class GoodsActivity extends Activity implements View.OnClickListener{

	public TextView titleView = null;//标题名
	public ImageView imageButton1 = null;//左图标
	public ImageView imageButton2 = null;//右图标
	
	private ObservableScrollView scrollView = null;
	private ProgressDialog progressDialog = null;
	
	private FragmentTransaction transaction = null;
	
	/**
	 * Reused: it first holds the launching intent, then is replaced by each broadcast or
	 * navigation intent.
	 */
	private Intent intent = null;
	
	/**
	 * Forwarded to the fragment's arguments and to AddGoodsActivity.
	 */
	private String strStoreID = "";//仓库ID
	
	private StoreGoodsFragment_Storekeeper storeGoodsFragment = null;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_activity_layoyt);
		Init();
	}

	
	private void Init(){
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		
		// The right icon shows a bitmap rendered from the text "添加商品" rather than an image
		// resource.
		imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(this, "添加商品"));
		imageButton2.setVisibility(View.VISIBLE);
		
		scrollView = (ObservableScrollView) findViewById(R.id.storehouseScrollView);
		
		imageButton1.setOnClickListener(this);
		imageButton2.setOnClickListener(this);
		
		intent = getIntent();
		strStoreID = intent.getStringExtra("storeID");
		titleView.setText(intent.getStringExtra("title"));
		
		storeGoodsFragment = new StoreGoodsFragment_Storekeeper();
		Bundle bundle = new Bundle();
		bundle.putString("storeId", strStoreID);//仓库ID
		bundle.putInt("StoreHouseIdentify", 0);
		bundle.putString("storeuserid", strStoreID);//用户ID
		bundle.putString("LoadFlag", intent.getStringExtra("LoadFlag"));
		storeGoodsFragment.setArguments(bundle);
		
		transaction = getFragmentManager().beginTransaction();
		
		// After recreation the fragment manager has already restored the fragment in the
		// container; adding another would stack a second one.
		if(getFragmentManager().findFragmentById(R.id.frameLayoutContainer) == null)//重建时已恢复原来的商品目录
			transaction.add(R.id.frameLayoutContainer, storeGoodsFragment);
		// Committed even when nothing was added, which is then an empty transaction.
		transaction.commit();
		
		scrollView.setOnScrollToBottomLintener(new ObservableScrollView.OnScrollToBottomListener() {
			
			@Override
			public void onScrollBottomListener(boolean isBottom) {
				if (isBottom) {
					// Reads a static flag owned by StoreHouseActivity, so no broadcast goes out
					// while a load it tracks is still running.
					if (!StoreHouseActivity.goodsLoading) {//没有底部加载
						intent = new Intent();
						intent.setAction("LoadMoreGoods");
						sendBroadcast(intent);
					}
						
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton1:
			finish();
			break;
		case R.id.imageButton2:
			// Passes the same store id, so the new goods go to the store shown here.
			intent = new Intent(GoodsActivity.this, AddGoodsActivity.class);
			intent.putExtra("storeID", strStoreID);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
