/*
 * Shows MarketFragment under the title 商城. The fragment is added only when savedInstanceState is
 * null, because on recreation the fragment manager restores the earlier one.
 */
package cn.selnelin.mygod;

import android.os.Bundle;

import cn.selnelin.applife.R;
import cn.selnelin.base.BaseActivity;

/** 商城：显示 MarketFragment(商户资讯轮播、分类商铺、搜索、地图模式) */
public class MarketActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_layout);
		setTitle("商城");
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.mainFragmentContainer, new MarketFragment()).commit();
	}
}
