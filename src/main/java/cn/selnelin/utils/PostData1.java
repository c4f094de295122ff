/*
 * Sends HTTP POST requests on background threads and reports success or failure to optional
 * listeners, mostly by posting Runnables to a Handler bound to the constructing thread. post sends
 * GBK form fields and treats a reply of "1" as success. postBringString sends UTF-8 form fields
 * carrying the session cookie kept in MainApplication.sessionID, and copies the reply into the
 * caller's StringBuilder. postImageString sends a multipart body of text fields plus image files
 * and needs the four-argument constructor. The last two methods treat any reply other than "-1"
 * through "-9" as success.
 */
package cn.selnelin.utils;

import android.os.Handler;

import cn.selnelin.application.MainApplication;
import cn.selnelin.internet.InternetHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PostData1 {
	/**
	 * Replies are compared after StringUtil.replaceBlank. FEEDBACK_SUSSECC is the success reply
	 * for post, and FEEDBACK_CODE1 to FEEDBACK_CODE9 are the failure replies for the other two
	 * methods.
	 */
	private static String FEEDBACK_SUSSECC = "1";
	private static String FEEDBACK_CODE1 = "-1";
	private static String FEEDBACK_CODE2 = "-2";
	private static String FEEDBACK_CODE3 = "-3";
	private static String FEEDBACK_CODE4 = "-4";
	private static String FEEDBACK_CODE5 = "-5";
	private static String FEEDBACK_CODE6 = "-6";
	private static String FEEDBACK_CODE7 = "-7";
	private static String FEEDBACK_CODE8 = "-8";
	private static String FEEDBACK_CODE9 = "-9";
	private String[] postKeys;
	private String[] postValue;
	private String[] postImgValue;
	/**
	 * Part names for images, indexed by position in postImgValue. There are nine of them, so a
	 * tenth path makes imageKeyArray[9] throw, and the upload ends in postFail.
	 */
	private String[] imageKeyArray = { "image[0]", "image[1]", "image[2]",
			"image[3]", "image[4]", "image[5]", "image[6]", "image[7]",
			"image[8]" };
	/**
	 * Part name for the count of image paths given; the count is taken before any file is checked.
	 */
	private String imgNumKey = "imageNum";

	private String postURL;
	/**
	 * Bound to the Looper of the constructing thread, so Runnables posted here run the listeners
	 * on that thread. Construct this object on a thread that has a Looper.
	 */
	private final Handler handler = new Handler();

	public PostData1(String postURLs, String[] postKeys, String[] postValue) {
		postURL = postURLs;
		this.postKeys = postKeys;
		this.postValue = postValue;
	}

	/**
	 * Only this constructor sets postImgValue. On an object built by the three-argument
	 * constructor, postImageString throws on postImgValue.length and reports postFail.
	 */
	public PostData1(String postURL, String[] postKeys, String[] postValue,
			String[] imgPaths) {
		this.postURL = postURL;
		this.postKeys = postKeys;
		this.postValue = postValue;
		this.postImgValue = imgPaths;
	}

	/**
	 * postValue must have at least as many entries as postKeys. The loop runs before the try
	 * block, so a shorter array ends the thread without any callback.
	 */
	public void post() {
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
						String strResult = StringUtil.replaceBlank(EntityUtils
								.toString(httpResponse.getEntity()));
						System.out.println("strResult--->" + strResult);
						// Only an exact "1" after replaceBlank is success; any other 200 reply,
						// such as "0" or "-1", fails.
						if (strResult.equals(FEEDBACK_SUSSECC)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									postOK();
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									postFail();
								}
							});
						}
					} else {
						// This branch calls postFail directly on the worker thread; the other
						// outcomes are posted through handler.
						postFail();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					System.out.println("ClientProtocolException--->"
							+ e.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							postFail();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("IOException--->" + e.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							postFail();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Exception--->" + e.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							postFail();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Any status-200 reply is appended to stringBuilder before the code check, so the caller sees
	 * it even when postFail runs. Because the append happens before the Runnable is posted, the
	 * listener callback can read the reply.
	 */
	public void postBringString(final StringBuilder stringBuilder) {
		new Thread() {
			@Override
			public void run() {
				String uriAPI = postURL;
				HttpPost httpRequest = new HttpPost(uriAPI);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (int i = 0; i < postKeys.length; i++) {
					params.add(new BasicNameValuePair(postKeys[i], postValue[i]));
					// params.get(i) is the pair added in this same iteration, so each value is
					// logged as it is added.
					SamDebug.println(params.get(i).getValue());
				}
				try {
					// Unlike post, fields are UTF-8 encoded, and both timeouts are 20000 ms.
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					HttpParams httpParameters = new BasicHttpParams();
					int timeoutConnection = 20000;// 20秒
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					int timeoutSocket = 20000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					// MainApplication.sessionID is shared static state. A non-empty value is sent
					// as the Cookie header, and below it is replaced by the first non-empty
					// Set-Cookie of any 200 reply, so later requests reuse the newest session.
					if (MainApplication.sessionID.length() > 0) {
						httpRequest.addHeader("Cookie",
								MainApplication.sessionID);
					}
					HttpClient client = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = client.execute(httpRequest);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						if (httpResponse.getFirstHeader("Set-Cookie") != null) {
							String value = httpResponse
									.getFirstHeader("Set-Cookie").getValue();
							if (value.length() > 0) {
								MainApplication.sessionID = value;
							}
						}
						String strResult = StringUtil.replaceBlank(EntityUtils
								.toString(httpResponse.getEntity()));
						stringBuilder.append(strResult);
						System.out.println("strResult--->" + strResult);
						// Only "-1" to "-9" mean failure; anything else, including an empty reply
						// or "1", counts as success. For example, "-3" calls postFail, while "42"
						// calls postOK.
						if (strResult.equals(FEEDBACK_CODE1)
								|| strResult.equals(FEEDBACK_CODE2)
								|| strResult.equals(FEEDBACK_CODE3)
								|| strResult.equals(FEEDBACK_CODE4)
								|| strResult.equals(FEEDBACK_CODE5)
								|| strResult.equals(FEEDBACK_CODE6)
								|| strResult.equals(FEEDBACK_CODE7)
								|| strResult.equals(FEEDBACK_CODE8)
								|| strResult.equals(FEEDBACK_CODE9)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									postFail();
								}
							});

						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									postOK();
								}
							});
						}
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								postFail();
							}
						});
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					System.out.println("ClientProtocolException--->"
							+ e.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							postFail();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("IOException--->" + e.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							postFail();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Exception--->" + e.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							postFail();
						}
					});
				}
			}
		}.start();
	}

	// 上传图文用Http服务
	public void postImageString(final StringBuilder stringBuilder) {
		new Thread() {
			@Override
			public void run() {
				// Cleared when an image path does not exist; the request is then never executed
				// and postFail is posted.
				boolean isSend = true;// 文件路径不存在为false
				try {
					HttpParams httpParams = new BasicHttpParams();
					// 设置连接超时
					HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
					// Connecting times out after 6000 ms, while reading the reply may take up to
					// 30000 ms.
					HttpConnectionParams.setSoTimeout(httpParams, 30000);

					HttpClient client = new DefaultHttpClient(httpParams);
					HttpPost post = new HttpPost(postURL);
					MultipartEntity mpe = new MultipartEntity();
					for (int i = 0; i < postKeys.length; i++) {
						SamDebug.println("Key->" + postKeys[i]);
						SamDebug.println("Value->" + postValue[i]);
						mpe.addPart(
								postKeys[i],
								new StringBody(postValue[i], Charset
										.forName("UTF-8")));
					}
					// imageNum is always the full length of postImgValue, even for the
					// single-image endpoints below. For example, three paths send imageNum=3 with
					// only an image[0] part.
					mpe.addPart(
							imgNumKey,
							new StringBody(String.valueOf(postImgValue.length),
									Charset.forName("UTF-8")));
					// these endpoints accept only a single image
					if (postURL
							.contains(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postShop")
							|| postURL
									.contains(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postgaiInformation")
							|| postURL
									.contains(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postuserregion")
							|| postURL
									.contains(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=couponsAdd")) {
						// Only postImgValue[0] is checked and attached, as image[0]. An empty
						// postImgValue throws here and ends in postFail.
						File file = new File(postImgValue[0]);
						if (file.exists()) {
							FileBody photoBody = new FileBody(file, "image/*");
							mpe.addPart(imageKeyArray[0], photoBody);
						} else {
							isSend = false;// 文件路径不存在
						}
					} else {
						// Attaches each path in order as image[k]. The first missing file stops
						// the loop and cancels the whole request, including files already added.
						// An empty postImgValue attaches no images and the request is still sent.
						for (int k = 0; k < postImgValue.length; k++) {
							File file = new File(postImgValue[k]);
							if (file.exists()) {
								FileBody photoBody = new FileBody(file,
										"image/*");
								mpe.addPart(imageKeyArray[k], photoBody);
							} else {
								isSend = false;// 文件路径不存在
								break;
							}
						}
					}

					if (isSend) {
						// The content length is computed only for the debug log.
						long l = mpe.getContentLength();
						SamDebug.println("文件数据包大小=" + String.valueOf(l));

						post.setEntity(mpe);
						HttpResponse resp = client.execute(post);

						if (resp.getStatusLine().getStatusCode() == 200) {
							String strResult = StringUtil
									.replaceBlank(EntityUtils.toString(resp
											.getEntity()));
							SamDebug.println(strResult);
							System.out.println("strResult--->" + strResult);
							if (strResult.equals(FEEDBACK_CODE1)
									|| strResult.equals(FEEDBACK_CODE2)
									|| strResult.equals(FEEDBACK_CODE3)
									|| strResult.equals(FEEDBACK_CODE4)
									|| strResult.equals(FEEDBACK_CODE5)
									|| strResult.equals(FEEDBACK_CODE6)
									|| strResult.equals(FEEDBACK_CODE7)
									|| strResult.equals(FEEDBACK_CODE8)
									|| strResult.equals(FEEDBACK_CODE9)) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										postFail();
									}
								});

							} else {
								// Here the reply is appended only on success, whereas
								// postBringString appends it before checking.
								stringBuilder.append(strResult);
								handler.post(new Runnable() {
									@Override
									public void run() {
										postOK();
									}
								});
							}
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									postFail();
								}
							});
						}

					} else {
						// 文件路径错误
						handler.post(new Runnable() {
							@Override
							public void run() {
								postFail();
							}
						});
					}

				} catch (Exception e) {
					// Every exception, including a bad array index or a missing postImgValue, ends
					// in postFail posted through handler.
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							postFail();
						}
					});
				}
			}
		}.start();
	}

	public interface PostOKListener {
		public void onPostOK();
	}

	private PostOKListener mPostOK;

	/**
	 * Silently skipped when no listener has been set by the time this runs.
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
