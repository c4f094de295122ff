/*
 * Download task that shows a DownloadProgressDialog and installs the APK on success. It reorders
 * its (folder, file name, url) parameters into the (url, folder, file name) order of
 * DownloadAsyncTask. The file name is the key under which the dialog is put in
 * GetHomeData.progressMap during progress and under which both that map and asycetaskMap are
 * cleared when the task ends or is cancelled.
 */
package cn.selnelin.internet;

import android.content.Context;
import android.widget.Toast;

import cn.selnelin.control.GetHomeData;
import cn.selnelin.redraw.DownloadProgressDialog;
import cn.selnelin.utils.APKUtils;
import cn.selnelin.utils.DownloadAsyncTask;

import java.io.File;

/**
 * 下载APK(参数为文件夹, 文件名, 地址)，显示下载进度，完成后安装。
 * 下载中的任务和进度框以文件名记在GetHomeData.asycetaskMap/progressMap
 */
public class DownloadAPKTask extends DownloadAsyncTask {

	private DownloadProgressDialog progressDialog = null;
	private String fileName = "";

	public DownloadAPKTask(Context context) {
		super(context);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new DownloadProgressDialog(mComtext);
		progressDialog.setTitle("正在下载");
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Kept for the map entries, which onProgressUpdate and Finish read on the UI thread.
		fileName = params[1];
		// DownloadAsyncTask的参数顺序为(地址, 文件夹, 文件名)
		return super.doInBackground(params[2], params[0], params[1]);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Re-put on every update; the same key simply replaces the entry.
		GetHomeData.progressMap.put(fileName, progressDialog);
		progressDialog.setMax(size);
		progressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Clear the map entries and the dialog before installing or showing the failure toast.
		Finish();
		if (result)
			APKUtils.install(mComtext, new File(getDesPath()));
		else
			Toast.makeText(mComtext, "下载失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCancelled() {
		Finish();
		Toast.makeText(mComtext, "下载失败", Toast.LENGTH_SHORT).show();
	}

	private void Finish() {
		GetHomeData.asycetaskMap.remove(fileName);
		GetHomeData.progressMap.remove(fileName);
		progressDialog.dismiss();
	}
}
