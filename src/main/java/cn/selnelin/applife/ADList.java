/*
 * Shows news items read from the ADInfo table of the LifeInfoDB database and opens a tapped one in
 * a web view screen. onCreate copies each row's title and URL into a map, skipping rows whose
 * isAuth is "1" when the saved user type is Customer. The database is closed before the list is
 * built. A tapped row's position indexes the same list to pass its title and URL as extras under
 * the keys title and url. onResume and onPause report to the Umeng analytics agent.
 */
package cn.selnelin.applife;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.selnelin.DataBaseHelper.SamDataBaseHelper;
import cn.selnelin.adapter.MyAdapter;
import cn.selnelin.base.BackActivityBase;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ADList extends BackActivityBase {
	
	private static final String LIST_KEY_VIDEO_TITLE = "title";
	private static final String LIST_KEY_VIDEO_URL = "url";
	private SQLiteDatabase my_DB;
	private SamDataBaseHelper my_DBHelper;
	private List<HashMap<String,String>> listVideoInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list);
		setTitle("动态资讯");
		my_DBHelper = new SamDataBaseHelper(this, "LifeInfoDB", null, 1);
		listVideoInfo = new ArrayList<HashMap<String,String>>();
		my_DB = my_DBHelper.getReadableDatabase();
		Cursor cursorResult = my_DB.rawQuery("select * from ADInfo ", null);
		while(cursorResult.moveToNext())
		{
			// The preference is read again for every row; with no UserType saved, the default
			// Customer applies and these rows are hidden.
			if(this.getSharedPreferences("CTPProduct", Context.MODE_PRIVATE).getString("UserType", "Customer").equals("Customer")&&cursorResult.getString(cursorResult.getColumnIndex("isAuth")).equals("1")){//普通用户不显示需授权的资讯
				continue;			
			}
			HashMap<String,String> conMap= new HashMap<String,String>();
			conMap.put(LIST_KEY_VIDEO_TITLE, cursorResult.getString(cursorResult.getColumnIndex("ADTitle")));
			conMap.put(LIST_KEY_VIDEO_URL, cursorResult.getString(cursorResult.getColumnIndex("ADURL")));
			listVideoInfo.add(conMap);
		}
		// Safe to close here because every kept row is already copied into listVideoInfo and
		// nothing later reads the database.
		cursorResult.close();
		my_DB.close();
			
		// Only the title key is bound, to txtName; the URL stays in each map for the click
		// handler.
		MyAdapter listAdapter= new MyAdapter(this, listVideoInfo,R.layout.ad_list_item,
				new String[] { LIST_KEY_VIDEO_TITLE }, new int[] { R.id.txtName });
		
		ListView lvContent = (ListView) findViewById(R.id.lvContent);
		lvContent.setAdapter(listAdapter);
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(ADList.this,ViewContentWebviewActivity.class);
				// arg2 is the row position, which matches the index in listVideoInfo because the
				// adapter was built from that list in the same order.
				intent.putExtra(LIST_KEY_VIDEO_TITLE, listVideoInfo.get(arg2).get(LIST_KEY_VIDEO_TITLE));
				intent.putExtra(LIST_KEY_VIDEO_URL, listVideoInfo.get(arg2).get(LIST_KEY_VIDEO_URL));
				
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	//友盟统计
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
