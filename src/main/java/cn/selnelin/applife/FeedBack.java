/*
 * Lets the user send feedback (contact phone, name and text) to the server as a form POST on a
 * background thread, and shows progress and the result on screen. The worker thread never touches
 * the views. It only posts message codes to FeedBackMainHandler, which updates the progress bar
 * and status text on the UI thread. Contact phone and name persist in the "CTPProduct"
 * preferences: they are loaded in onCreate and saved in onDestroy. A "correct" intent extra
 * prefills the feedback text, and that text becomes the baseline the input must differ from before
 * it can be sent.
 */
package cn.selnelin.applife;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selnelin.base.BackActivityBase;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import cn.selnelin.internet.InternetHandler;

/**
 * 反馈
 * 
 */
public class FeedBack extends BackActivityBase{
	/**
	 * Message codes posted by the upload thread; HTTPOUTTIME stands for every failure path
	 * (non-200 status, a body other than "1", or any exception), not only timeouts.
	 */
	private static final int HTTPOUTTIME = 1;
	private static final int SHOWPROGRESSDLG = 2;
	private static final int DISMISSPROGRESSDLG = 3;
	private Button btnFeedBack, btnReadFeedBack;
	private EditText edtContact, edtFeedBack, edtName;
	private ProgressBar pgFeedback;
	private TextView txtFeedbacking;
	/**
	 * Baseline compared with the trimmed input before sending. With no "correct" extra it stays
	 * empty, so blank or whitespace-only input is rejected.
	 */
	private String strEdtInitContent = ""; 
	
	// 传递纠错内容的关键字
	public static final String INTENT_KEY_CORRECT = "correct";
	
	// 反馈成功的返回值为1
	private static String FEEDBACK_SUSSECC = "1";
	/**
	 * Created in findViewAndSetListener during onCreate on the UI thread, so the messages the
	 * upload thread sends to it are handled there.
	 */
	private FeedBackMainHandler feedBackViewMainHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		setTitle(R.string.FeedBackTitle);
		findViewAndSetListener();
		// Must follow findViewAndSetListener, because it writes into edtContact and edtName.
		getFeedbackPhoenAndName();
		
		// 如果存在纠错的内容则获取并替换到要反馈的内容中
		Intent intent = getIntent();
		// The prefilled text also becomes the baseline, so sending it unchanged shows the "fill in
		// feedback" dialog.
		if(intent.getStringExtra(INTENT_KEY_CORRECT) != null)
		{
			strEdtInitContent = intent.getStringExtra(INTENT_KEY_CORRECT);
			edtFeedBack.setText(strEdtInitContent);
		}
	}
	
	// 查找View和设置事件
	private void findViewAndSetListener(){
		feedBackViewMainHandler = new FeedBackMainHandler();
		btnFeedBack = (Button) findViewById(R.id.btnFeedBack);
		btnFeedBack.setOnClickListener(new btnFeedBackListener());
		
		btnReadFeedBack = (Button) findViewById(R.id.btnRead);
		// Opens the web view activity with a fixed title and list URL, so the user can read
		// submitted feedback.
		btnReadFeedBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				
				Intent intent = new Intent(FeedBack.this,ViewContentWebviewActivity.class);
				intent.putExtra("title", "反馈列表");
				intent.putExtra("url","http://cp.feedback-site.example/m/admin/cpml_ly.php?ctype=hytxl");
				startActivity(intent);
			}
		});
		pgFeedback = (ProgressBar) findViewById(R.id.pgFeedBack);
		txtFeedbacking = (TextView) findViewById(R.id.txtFeedbacking);
		
		edtContact = (EditText) findViewById(R.id.edtContact);
		edtFeedBack = (EditText) findViewById(R.id.edtFeedBack);
		edtName = (EditText) findViewById(R.id.edtName);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Saves whatever the contact and name fields hold when the screen closes, even if nothing
		// was sent; getFeedbackPhoenAndName reads them back next time.
		saveFeedbackPhoenAndName();
	}
	
	/**
	 * Fills the contact and name fields from the "FeedbackPhone" and "FeedbackName" keys, using
	 * empty text when a key is absent.
	 */
	private void getFeedbackPhoenAndName()
	{
		// 获取保存的反馈电话号码
		SharedPreferences setPreferences = getSharedPreferences("CTPProduct", Context.MODE_PRIVATE);
		String appointPhone = setPreferences.getString("FeedbackPhone", "");
		edtContact.setText(appointPhone);
		
		// 获取保存的反馈用户姓名
		String appointName = setPreferences.getString("FeedbackName", "");
		edtName.setText(appointName);
	}
	
	private void saveFeedbackPhoenAndName()
	{
		SharedPreferences activityPreferences = getSharedPreferences("CTPProduct", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = activityPreferences.edit();
		editor.putString("FeedbackPhone", edtContact.getText().toString());
		editor.putString("FeedbackName", edtName.getText().toString());
		// commit writes synchronously, so the values are stored before onDestroy returns.
		editor.commit();
	}
	
	/**
	 * Only logs the key code; the base class still handles the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		System.out.println("the key --->" + keyCode);
		return super.onKeyDown(keyCode, event);
	}
	
	public  void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 主线程和接口的回调函数的交互操作
	 * 
	 */
	class FeedBackMainHandler extends Handler{
		/**
		 * Runs on the UI thread; codes other than the three constants are ignored.
		 */
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case HTTPOUTTIME:
					pgFeedback.setVisibility(View.GONE);
					// The same message covers network errors, server refusals and empty content.
					txtFeedbacking.setText("数据加载失败，请检查网络是否连接和是否填写反馈内容");
					break;
				case SHOWPROGRESSDLG:
					pgFeedback.setVisibility(View.VISIBLE);
					txtFeedbacking.setText("反馈中");
					break;
				case DISMISSPROGRESSDLG:
					// The progress bar is hidden here too, so it never stays visible after a
					// finished request.
					txtFeedbacking.setText("反馈成功，感谢您的宝贵意见");
					pgFeedback.setVisibility(View.GONE);
					break;
			}
		}
	}
	
	/**
	 * 提交按钮的事件处理函数
	 * 
	 */
	class btnFeedBackListener implements View.OnClickListener{
		/**
		 * Only the input is trimmed, not the baseline. For example, with an empty baseline, input
		 * "   " trims to "" and is rejected.
		 */
		public void onClick(View v)
		{
			// 反馈内容不能为空或与初始内容相同
			if(edtFeedBack.getText().toString().trim().equals(strEdtInitContent))
			{
				new AlertDialog.Builder(FeedBack.this).setTitle("提示").setMessage("请填写具体反馈意见").setPositiveButton("确定", null).show();
			}
			else
			{
				// 开启网络获取线程
				new Thread()
				{
					// Shows progress first, then sends phone, name, content and IMSI as a UTF-8
					// form to SERVER_URL plus the feedback path. Only status 200 with a body of
					// exactly "1" counts as success.
					public void run() 
					{
						feedBackViewMainHandler.sendEmptyMessage(SHOWPROGRESSDLG);
						
						// 提供服务端调用的URL
						String uriAPI = InternetHandler.SERVER_URL + "fsr/hytxl.php?act=liuyan";
						
						// 设置请求类型为post
						HttpPost httpRequest = new HttpPost(uriAPI);
						
						// 设置post请求中的请求参数
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						// The fields are read when the thread runs, not when the button is
						// pressed, and the content is sent untrimmed.
						params.add(new BasicNameValuePair("phone", edtContact.getText().toString()));
						params.add(new BasicNameValuePair("name", edtName.getText().toString()));
						params.add(new BasicNameValuePair("content", edtFeedBack.getText().toString()));
						
						// 获取当前用户的IMSI
						String strIMSI = "";
						SharedPreferences setPreferences = getSharedPreferences("CTPProduct", Context.MODE_PRIVATE);
						// Read from the same preferences file as the contact data; it is sent as
						// an empty string when not stored.
						strIMSI = setPreferences.getString("IMSI", "");
						System.out.println("IMSI-->" + strIMSI);
						params.add(new BasicNameValuePair("IMSI", strIMSI));
						
						try
						{
							// 设置请求参数,字符集为UTF-8
							httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
							
							// 设置连接超时和数据传输超时服务
							HttpParams httpParameters = new BasicHttpParams();
							// 6000 ms to open the connection; the socket timeout below limits each
							// wait for data to another 6000 ms.
							int timeoutConnection = 6000;
			   				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
			   				int timeoutSocket = 6000;
			   				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			   				
			   				// 发送请求
			    			HttpResponse httpResponse = new DefaultHttpClient(httpParameters).execute(httpRequest);
			    			
			    			// 返回正常时判断反馈结果
			    			if(httpResponse.getStatusLine().getStatusCode() == 200)
			    			{
			    				// Reads the whole body as a string; the check is an exact match,
			    				// so a body such as "1" followed by a newline counts as failure.
			    				String strResult = EntityUtils.toString(httpResponse.getEntity());
			    				System.out.println("strResult--->" + strResult);
			    				if (strResult.equals(FEEDBACK_SUSSECC)) {
			    					feedBackViewMainHandler.sendEmptyMessage(DISMISSPROGRESSDLG);
								} else {
									feedBackViewMainHandler.sendEmptyMessage(HTTPOUTTIME);
								}
			    			}
			    			else
			    				feedBackViewMainHandler.sendEmptyMessage(HTTPOUTTIME);
						}
						catch (ClientProtocolException e) 
						{
							// Each catch reports failure, so the progress bar is hidden and the
							// error text is shown whatever went wrong.
							e.printStackTrace();
							System.out.println("ClientProtocolException--->" + e.toString());
							feedBackViewMainHandler.sendEmptyMessage(HTTPOUTTIME);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
							System.out.println("IOException--->" + e.toString());
							feedBackViewMainHandler.sendEmptyMessage(HTTPOUTTIME);
						}
						catch (Exception e) 
						{
							// Catches anything the two handlers above miss, such as runtime errors
							// raised while building or sending the request.
							e.printStackTrace();
							System.out.println("Exception--->" + e.toString());
							feedBackViewMainHandler.sendEmptyMessage(HTTPOUTTIME);
						}
						
					}
				}.start();
			}
				
					
		}
	}
}
