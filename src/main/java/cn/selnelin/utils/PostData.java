/*
 * Sends form-encoded HTTP POST requests on background threads and reports the outcome through
 * postHandler, a Handler bound to the thread that built the object. postThread uploads the text of
 * a local file as one "log" field. PostByKeysValues sends paired key and value arrays and treats a
 * reply of exactly "1" as success. Each worker turns its result into a message, and handleMessage
 * either logs it or calls the optional listeners set through setonPostOK and setonPostFail.
 */
package cn.selnelin.utils;

import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PostData {
	private static final int DISMISSPROGRESSDLG = 3;
	private static final int HTTPOUTTIME = 1;
	private static final int SUCCESS = 2;
	private static final int LOGINFAIL = -1;
	private static final int LOGINSUCCESS = 4;
	private String postURL;
	private String mFilePath;
	private static String FEEDBACK_SUSSECC = "1";
	private String[] postKeys;
	private String[] postValue;
	/**
	 * Created during construction, so the no-argument Handler binds to that thread's Looper. The
	 * object must be built on a thread that has one, such as the main thread, and the messages
	 * below are handled there.
	 */
	private PostHandler postHandler = new PostHandler();
	List<HashMap<String, Object>> params = new ArrayList<HashMap<String, Object>>();

	public PostData(String postURL, String mFilePath) {
		this.postURL = postURL;
		this.mFilePath = mFilePath;
	}

	public PostData(String URL, List<HashMap<String, Object>> list) {
		this.postURL = URL;
		this.params = list;
	}

	public PostData(String postURLs, String[] postKeys, String[] postValue) {
		postURL = postURLs;
		this.postKeys = postKeys;
		this.postValue = postValue;
	}

	/**
	 * Returns true as soon as the worker starts, not when the upload succeeds. The file is read
	 * with RWFile.ReadFile1, so lines a and b are sent as "\r\na\r\nb", and an unreadable file
	 * sends an empty "log" value.
	 */
	public boolean postThread() {
		new Thread() {

			public void run() {
				String uriAPI = postURL;
				HttpPost httpRequest = new HttpPost(uriAPI);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String fileStr = RWFile.ReadFile1(mFilePath);
				params.add(new BasicNameValuePair("log", fileStr));
				try {
					// Field values are encoded as GBK bytes.
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							"GBK"));
					HttpParams httpParameters = new BasicHttpParams();
					// Both the connect and read timeouts are 6000 ms; exceeding either throws an
					// IOException, handled below.
					int timeoutConnection = 6000;
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					int timeoutSocket = 6000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient client = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = client.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String strResult = EntityUtils.toString(httpResponse
								.getEntity());
						System.out.println("strResult--->" + strResult);
						postHandler.sendEmptyMessage(SUCCESS);
					} else {
						// Any non-200 status, not only a timeout, is reported as HTTPOUTTIME.
						postHandler.sendEmptyMessage(HTTPOUTTIME);
					}
				} catch (ClientProtocolException e) {
					// Exceptions in this method are only printed; no message is sent, so neither
					// listener fires.
					e.printStackTrace();
					System.out.println("ClientProtocolException--->"
							+ e.toString());
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("IOException--->" + e.toString());
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Exception--->" + e.toString());
				}

			}

		}.start();
		return true;
	}

	/**
	 * postValue needs at least as many entries as postKeys. The loop runs before the try block, so
	 * a shorter array ends the thread without any callback.
	 */
	public void PostByKeysValues() {
		new Thread() {
			public void run() {
				String uriAPI = postURL;
				HttpPost httpRequest = new HttpPost(uriAPI);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (int i = 0; i < postKeys.length; i++) {
					params.add(new BasicNameValuePair(postKeys[i], postValue[i]));
				}
				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							"GBK"));
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 6000;
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					int timeoutSocket = 6000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient client = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = client.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String strResult = EntityUtils.toString(httpResponse
								.getEntity());
						System.out.println("strResult--->" + strResult);
						// The reply must equal "1" exactly, with no trimming, so "1\n" counts as a
						// failure and sends LOGINFAIL.
						if (strResult.equals(FEEDBACK_SUSSECC)) {
							postHandler.sendEmptyMessage(LOGINSUCCESS);
						} else {
							postHandler.sendEmptyMessage(LOGINFAIL);
						}
					} else {
						postHandler.sendEmptyMessage(LOGINFAIL);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					System.out.println("ClientProtocolException--->"
							+ e.toString());
					// Failures caught here call postFail directly on this worker thread instead of
					// going through postHandler.
					postFail();
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("IOException--->" + e.toString());
					postFail();
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Exception--->" + e.toString());
					postFail();
				}
			}
		}.start();
	}

	/**
	 * Runs on postHandler's Looper thread. HTTPOUTTIME and SUCCESS only log through SamDebug,
	 * while LOGINSUCCESS and LOGINFAIL reach the listeners.
	 */
	class PostHandler extends android.os.Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTPOUTTIME:
				SamDebug.println("HTTP请求超时");
				break;
			case SUCCESS:
				SamDebug.println("反馈中");

				break;
			case LOGINSUCCESS:
				postOK();
				break;
			case LOGINFAIL:
				postFail();
				break;
			default:
				break;
			}
		}
	}

	public interface PostOKListener {
		public void onPostOK();
	}

	private PostOKListener mPostOK;

	/**
	 * Silently skipped when setonPostOK has not been called before the result arrives.
	 */
	private void postOK() {
		if (mPostOK != null) {
			mPostOK.onPostOK();
		}
	}

	public void setonPostOK(PostOKListener postOK) {
		mPostOK = postOK;
	}

	public interface PostFailListener {
		public void onPostFail();
	}

	private PostFailListener mPostFail;

	private void postFail() {
		if (mPostFail != null) {
			mPostFail.onPostFail();
		}
	}

	public void setonPostFail(PostFailListener postFail) {
		mPostFail = postFail;
	}
}
