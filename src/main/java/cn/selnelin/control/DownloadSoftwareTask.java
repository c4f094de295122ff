/*
 * Download-and-install task that takes its arguments as (folder, file name, URL) and reorders them
 * for the parent's doInBackground.
 */
package cn.selnelin.control;

import android.content.Context;

import cn.selnelin.utils.DownloadTask;

/**
 * 下载软件并安装(进度对话框、安装见DownloadTask)，参数为(文件夹, 文件名, 地址)
 */
public class DownloadSoftwareTask extends DownloadTask {

	public DownloadSoftwareTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// DownloadAsyncTask的参数顺序为(地址, 文件夹, 文件名)
		return super.doInBackground(params[2], params[0], params[1]);
	}
}
