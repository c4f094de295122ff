/*
 * Fetches shop details over HTTP in the background, then parses them on the UI thread into the
 * list shown by the adapter. The progress spinner is shown before the load and hidden after it.
 */
package cn.selnelin.control;

import android.os.AsyncTask;
import android.widget.Toast;

import cn.selnelin.adapter.StoreAdapter;
import cn.selnelin.base.BaseActivity;
import cn.selnelin.internet.InternetHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoadInfoDetailTask extends AsyncTask<Object, Object, Object> {
	
	private List<HashMap<String, Object>> listDatasDetail = new ArrayList<HashMap<String, Object>>();
	private StoreAdapter adapterDetail;
	private BaseActivity baseActivity;
	private InternetHandler mBaseInternetHandler;
	/**
	 * When true, onPostExecute replaces the list's contents; when false, new rows are appended, as
	 * for a further page.
	 */
	private boolean isFirstLoad = true;
	
	public LoadInfoDetailTask(List<HashMap<String, Object>> listDatasDetail, StoreAdapter adapterDetail, 
			BaseActivity baseActivity, boolean isFirstLoad) {
		this.listDatasDetail = listDatasDetail;
		this.adapterDetail = adapterDetail;
		this.baseActivity = baseActivity;
		this.isFirstLoad = isFirstLoad; 
		mBaseInternetHandler = new InternetHandler(baseActivity);
	}
	
	@Override
	protected void onPreExecute() {
		if (baseActivity != null) {
			baseActivity.setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	@Override
	protected String doInBackground(Object... params) {
		// params[0] must be the request URL as a String.
		return getDataHttp((String) params[0]);
	}
	
	@Override
	protected void onPostExecute(Object param) {
		if (isFirstLoad) {
			listDatasDetail.clear();
		}
		super.onPostExecute(param);
		if (param == null || param.equals("")) {
			Toast.makeText(baseActivity, "加载出错", Toast.LENGTH_SHORT).show();
		}
		else {
			// A literal "[]" reply means no matches and is reported without parsing.
			if (!param.equals("[]")) {
				InfoDetailData.parse(baseActivity, (String) param, listDatasDetail);
			}
			else {
				Toast.makeText(baseActivity, "没有相关内容", Toast.LENGTH_SHORT).show();
			}
			// Runs for any non-empty reply, so the adapter sees the cleared or extended list.
			adapterDetail.notifyDataSetChanged();
		}
		if (baseActivity != null) {
			baseActivity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	public String getDataHttp(String url) {
		return mBaseInternetHandler.getDataByHttpWithIMSI(url);
	}
}
