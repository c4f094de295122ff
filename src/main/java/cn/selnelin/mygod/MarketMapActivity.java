package cn.selnelin.mygod;

import com.actionbarsherlock.app.SherlockActivity;

//商城地图Activity
public class MarketMapActivity extends SherlockActivity{
}
