package cn.selnelin.base;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * 带碎片的界面的基类(碎片用 getSherlockActivity() 转成它)
 */
public class BaseActivity extends SherlockFragmentActivity {

}
