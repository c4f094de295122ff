/*
 * Downloads a file in the background into external storage or the app's private files directory.
 * doInBackground reuses an existing copy in private storage first, then one in the SD folder. Only
 * when neither exists does it request the URL, record the content length in size, and stream the
 * bytes to storage. Progress is published as a running byte count. After the task finishes,
 * subclasses and callers read desPath and errorMessage back.
 */
package cn.selnelin.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean> {
	protected String errorMessage;
	/**
	 * Content length reported by the server, set by requestInputStream; subclasses use it as the
	 * progress total.
	 */
	protected int size;
	protected Context mComtext;
	/**
	 * Absolute path of the file the task produced or found; it stays empty when the task fails.
	 */
	private String desPath = "";

	public DownloadAsyncTask(Context context) {
		mComtext = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// params must hold at least three values, in this order: the URL, the folder name passed
		// to FileOperation.getSDFolderPath, and the file name.
		String url = params[0];
		String folder = params[1];
		String fileName = params[2];
		SamDebug.println("doInBackground url--->" + url);
		try {
			if (FileOperation.isFileExist(mComtext.getFilesDir().toString()
					+ "/" + fileName)) {
				System.out.println("文件存在："
						+ mComtext.getFilesDir().toString() + "/" + fileName);
				desPath = mComtext.getFilesDir().toString() + "/" + fileName;
			} else if (FileOperation.isFileExist(FileOperation.getSDFolderPath(folder) + fileName)) {
				System.out.println("文件存在：" + FileOperation.getSDFolderPath(folder) + fileName);
				desPath = FileOperation.getSDFolderPath(folder)
						+ fileName;
			} else {
				InputStream is = requestInputStream(url);
				// A non-200 response returns no stream and leaves size unset (0 for a fresh task),
				// and an unknown length gives -1; both cases end here as an IOException.
				if (size <= 0) {
					throw new IOException("无法获知文件大小");
				}
				// When FileOperation reports too little external space for size bytes, the file
				// goes to private storage instead.
				if (FileOperation.isAvaiableSpace_b(size)) {
					writeFiletOSD(is,FileOperation.getSDFolderPath(folder) + fileName);
					desPath = FileOperation.getSDFolderPath(folder)
							+ fileName;
				} else {
					System.out.println("SD卡内存不足");
					writeFileToDecive(is, fileName);
					desPath = mComtext.getFilesDir().toString() + "/" + fileName;
				}
			}

		} catch (ClientProtocolException e) {
			// Both catch blocks return false and keep the exception message for getErrorString.
			errorMessage = e.getMessage();
			SamDebug.println("ClientProtocolException--->" +e.toString());
			return false;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			// 不完整的文件不留下，免得下次当作已下载
			new File(FileOperation.getSDFolderPath(folder) + fileName).delete();
			mComtext.deleteFile(fileName);
			SamDebug.println("IOException--->" +e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Copies the stream in 1 KB chunks and publishes the cumulative byte count after each chunk; a
	 * 2500-byte file reports 1024, 2048, then 2500.
	 */
	private void writeFiletOSD(InputStream is, String path) throws IOException {
		int downloadCount = 0;
		File apkFile = createFile(path);
		FileOutputStream fos = new FileOutputStream(apkFile);
		int read = 0;
		byte[] buffer = new byte[1024];
		while ((read = is.read(buffer)) != -1) {
			downloadCount += read;
			fos.write(buffer, 0, read);
			publishProgress(downloadCount);
		}
		is.close();
		fos.close();
	}

	/**
	 * Uses the same copy loop as writeFiletOSD but writes into the app's files directory;
	 * exceptions are logged and rethrown so that doInBackground can clean up.
	 */
	private void writeFileToDecive(InputStream is, String filename) throws IOException {
		FileOutputStream outStream = null;
		int downloadCount = 0;
		byte[] buffer = new byte[1024];
		try {
			// 安装程序需能读取此文件，但不让其他应用改写
			outStream = mComtext.openFileOutput(filename,
					Context.MODE_WORLD_READABLE);
			int read = 0;
			while ((read = is.read(buffer)) != -1) {
				downloadCount += read;
				outStream.write(buffer, 0, read);
				publishProgress(downloadCount);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				outStream.flush();
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Performs a blocking GET; only a 200 status sets size and returns the entity stream, and any
	 * other status returns null.
	 */
	private InputStream requestInputStream(String url)
			throws ClientProtocolException, IOException {
		InputStream stream = null;
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(httpGet);
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			HttpEntity httpEntity = httpResponse.getEntity();
			size = (int) httpEntity.getContentLength();
			stream = httpEntity.getContent();
		}
		return stream;
	}

	private File createFile(String path) throws IOException {
		File apkFile = new File(path);
		// createNewFile leaves an existing file in place, and the FileOutputStream opened
		// afterwards overwrites its contents.
		apkFile.createNewFile();
		return apkFile;
	}

	public String getErrorString() {
		return errorMessage;
	}

	public String getDesPath() {
		System.out.println("desPath--->" + desPath);
		return desPath;
	}

}
