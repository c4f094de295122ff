/*
 * Shows a horizontal progress dialog while the inherited download runs. On success it installs the
 * downloaded file through APKUtils.install, and on failure it shows the error message in a toast.
 */
package cn.selnelin.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import java.io.File;

public class DownloadTask extends DownloadAsyncTask {

	/**
	 * Field initializers run after super(context) has set mComtext, so the dialog gets the
	 * caller's Context.
	 */
	private ProgressDialog downloadProgressBar = new ProgressDialog(mComtext);

	public DownloadTask(Context context) {
		super(context);
		downloadProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadProgressBar.setTitle("下载软件");
		downloadProgressBar.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		int progress = values[0];
		downloadProgressBar.setMax(size);
		downloadProgressBar.setProgress(progress);
		// size is positive here because doInBackground rejects non-positive lengths before
		// writing; for example, 512 of 2048 bytes gives 25.
		int percentage = progress * 100 / size;
		downloadProgressBar.setMessage("已完成" + percentage + "%");
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		SamDebug.println("下载成功");
		if (result) {
			File apkFile = new File(getDesPath());
			APKUtils.install(mComtext, apkFile);
		} else {
			Toast.makeText(mComtext, "Error: " + errorMessage, 1000).show();
		}
		downloadProgressBar.dismiss();
	}

}
