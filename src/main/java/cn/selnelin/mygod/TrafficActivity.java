/*
 * Shows a list of traffic information fetched from a URL that arrives as the "trafficURL" intent
 * extra. onCreate installs a custom title bar whose two buttons both close the screen, then starts
 * LoadTraffic. Its background step checks connectivity and passes the shared trafficTree list to
 * GetData.GetTraffic. Its UI step turns the result code into a toast or binds trafficTree to the
 * list view.
 */
package cn.selnelin.mygod;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.zone.ListViewAdapter1;
import cn.selnelin.zone.Tree;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.List;

public class TrafficActivity extends SherlockActivity{
	
	/**
	 * Set in onCreate to the most recently created instance and never cleared here.
	 */
	public static TrafficActivity intance=null;
	private ListView listView;
	private ListViewAdapter1 listViewAdapter;
	/**
	 * Handed to GetData.GetTraffic on the background thread, then read on the UI thread in
	 * onPostExecute.
	 */
	List<Tree> trafficTree = new ArrayList<Tree>();
	/**
	 * getStringExtra yields null if the intent lacks "trafficURL".
	 */
	private String mURL="";
	
	public TextView titleView = null;
	public ImageView imageButton1 = null;
	public ImageView imageButton2 = null;
	
	public void TitleOperation(){
		// 初始化Title
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		titleView.setText("交通信息");
		
		// Any touch event, including the initial press, finishes the activity; returning false
		// leaves the event unconsumed.
		imageButton1.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TrafficActivity.this.finish();
				return false;
			}
		});
		
		imageButton2.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TrafficActivity.this.finish();
				return false;
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView; setFeatureInt then installs title_layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		
		// Must run after setFeatureInt, because the views it looks up live in title_layout.
		TitleOperation();
		
		intance=this;
		
		mURL=getIntent().getStringExtra("trafficURL");
		
		listView=(ListView)findViewById(R.id.listview);
		
		//从网络中获取交通信息
		new LoadTraffic().execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 从网络中获取交通信息
	 */
	private class LoadTraffic extends AsyncTask<Object, Object, Integer>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		/**
		 * Result codes: 0 when GetTraffic succeeds, -1 when it returns false, -3 when there is no
		 * connection.
		 */
		@Override
		protected Integer doInBackground(Object... params) {
			if(InternetHandler.isConnect(TrafficActivity.this)){
				if(GetData.GetTraffic(TrafficActivity.this, trafficTree, mURL, "")){
					return 0;
				}else{
					return -1;
				}
			}else{
				return -3;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Any other code shows nothing, but the progress indicator is still hidden below.
			switch(result){
			case -1:
				Toast.makeText(TrafficActivity.this, "无法加载相关交通信息", Toast.LENGTH_SHORT).show();
				break;
			case -3:
				Toast.makeText(TrafficActivity.this, "网络未连接，无法加载相关交通信息", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				// Each row maps the keys "traficLine" and "traficInfo" to traNameTV and traTimeTV.
				listViewAdapter=new ListViewAdapter1(TrafficActivity.this, trafficTree, 1, 
						R.layout.traffic_item_layout, new String[] {"traficLine","traficInfo"},new int[] {R.id.traNameTV,R.id.traTimeTV});
				listView.setAdapter(listViewAdapter);
				break;
			}
			
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}
