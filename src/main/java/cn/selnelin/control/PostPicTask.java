/*
 * Uploads the picture at picPath in the background behind a dialog that cannot be cancelled. The
 * server's reply is then run as JavaScript in the given WebView, and a toast reports success or
 * failure.
 */
package cn.selnelin.control;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.Toast;

import cn.selnelin.base.BaseActivity;
import cn.selnelin.postpic.PostFile;
import cn.selnelin.utils.SamDebug;

import java.io.File;

public class PostPicTask extends AsyncTask<String, Object, String>{
	private BaseActivity activity=null;
	private ProgressDialog pdialog;
	private WebView webView=null;
	private String picPath="";
 
    public PostPicTask(BaseActivity activity,WebView webView,String picPath) {
    	this.activity=activity;
    	this.webView=webView;
    	this.picPath=picPath;
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.setSupportProgressBarIndeterminateVisibility(true);
		Toast.makeText(activity, "上传中…", Toast.LENGTH_SHORT).show();
		pdialog = new ProgressDialog(activity);
		pdialog.setCancelable(false);
		pdialog.setTitle("上传彩页");
		pdialog.setMessage("正在上传彩页......");
		pdialog.show();
	}
	
	@Override
	protected String doInBackground(String... params) {
		String backMsg = null;
		SamDebug.println("picPath-->" + picPath);
		try {
			// A null or empty reply, or any exception, leaves a result that onPostExecute reports
			// as a failure.
			backMsg = "";
			File file = new File(picPath);
			SamDebug.println("picPath-->" + picPath + "  file--->" + file);
			if (file != null) {
				backMsg = PostFile.uploadFile(file, "https://upload.example/m/hytxl/hytxl.php?act=uploadcaiye");
			}
		} catch (Exception e) {
		}
		return backMsg;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		SamDebug.println("result---》" + result);
		if (result==null||result.equals("")) {
			Toast.makeText(activity, "上传出错", Toast.LENGTH_SHORT).show();
		} else {
			// The reply text runs in the page as script through a javascript: URL.
			webView.loadUrl("javascript:" + result);
			Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
		}
		activity.setSupportProgressBarIndeterminateVisibility(false);
		if(activity != null && pdialog != null){
			// Guarded because dismissing can throw once the activity's window is gone.
			try{
				pdialog.dismiss();
			}catch(Exception e){
				
			}
		}
	}

}
