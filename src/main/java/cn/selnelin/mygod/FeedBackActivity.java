/*
 * Shows a feedback form with a category drop-down, an e-mail box and a content box, and posts the
 * form to the server's feedback endpoint. onCreate sets a custom title, then Init finds the views
 * and fills the drop-down, then Listen attaches the handlers. The selected category is kept in
 * spinnerItem and read when the submit button is pressed. A progress dialog stays up until
 * PostData1 reports success or failure. Success also closes the screen.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import cn.selnelin.internet.InternetHandler;

/**
 * 该类用于实现意见反馈首页
 * */
public class FeedBackActivity extends Activity{

	private TextView titleView = null;//标题栏
	private ImageView imageButton1 = null;//左按钮
	
	private Spinner feedBackSpinner = null;//选择意见类别下拉框
	private EditText feedBackEMailEditText = null;//输入e-Mail输入框
	private EditText feedBackContentEditText = null;//输入反馈内容输入框
	private Button feedBackBtn = null;//进行提交的按钮
	
	/**
	 * Map key under which each category label is stored; the adapter binds this key to R.id.text
	 * in each drop-down row.
	 */
	private static final String FEEDBACKTYPEKEY = "FeedBackType";//反馈类型key
	/**
	 * Order matters: a label's index plus one is the number sent as feedbackstyle, so "界面意见" at
	 * index 1 is sent as "2".
	 */
	private String[] feedBackTypeArray = 
		{"功能意见","界面意见","操作意见","新的需求","其他"};
	
	private SimpleAdapter feedBackTypeAdapter = null;//下拉框的适配器
	/**
	 * Filled once in Init with one single-entry map per label, in array order.
	 */
	private List <HashMap<String, String>> feedBackTypeList = 
			new ArrayList<HashMap<String, String>>();//下拉框要显示的数据
	
	private PostData1 postData = null;
	/**
	 * Starts at 1 so the first category is sent even if the selection listener has not fired yet.
	 */
	private int spinnerItem = 1;//下拉框项
	/**
	 * Stays empty unless the login flag is set at submit time; being a field, it keeps a value
	 * read by an earlier click.
	 */
	private String useridStr = "";//userid的值
	/**
	 * Created in Init; the null checks in the click and post callbacks depend on that.
	 */
	private ProgressDialog progressDialog = null;
	
	//标题栏设置
	public void TitleOperation(){
		titleView = (TextView) findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		
		titleView.setText("意见反馈");
		
		//点击左按钮关闭页面
		imageButton1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
	}

	private void Init(){
		TitleOperation();
		feedBackSpinner = (Spinner) findViewById(R.id.feedBackSpinner);
		
		feedBackEMailEditText = (EditText) findViewById(R.id.feedBackEMailEditText);
		feedBackContentEditText = (EditText) findViewById(R.id.feedBackContentEditText);
		feedBackBtn = (Button) findViewById(R.id.feedbackBtn);
		
		// Each label becomes one row map, so the list and the array have the same length and
		// order.
		for (int i = 0; i < feedBackTypeArray.length; i++) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put(FEEDBACKTYPEKEY, feedBackTypeArray[i]);
			feedBackTypeList.add(hashMap);
		}
		
		feedBackTypeAdapter = new SimpleAdapter(this, feedBackTypeList, R.layout.spinner_item_layout, 
				new String[]{FEEDBACKTYPEKEY}, new int[]{R.id.text});
		
		feedBackSpinner.setAdapter(feedBackTypeAdapter);
		progressDialog = new ProgressDialog(this);
	}
	 
	private void Listen(){
		//下拉框选择监听
		feedBackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Converts the 0-based position to the 1-based category number, e.g. position 4
				// ("其他") becomes 5.
				spinnerItem = position+1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		//按钮提交监听
		feedBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String feedBackContent = feedBackContentEditText.getText().toString();
				
				// Only emptiness is checked, so content of just spaces is still posted; an empty
				// box shows a toast and sends nothing.
				if (feedBackContent.length()>0) {
					if (progressDialog != null) {
						progressDialog.setMessage("正在提交，请稍后...");
						progressDialog.show();
					}
					
					// The user id is read only when the boolean stored under "LonInState" is true;
					// otherwise the field's current value is sent.
					if (SharedPreferencesHandler.getBoolean(FeedBackActivity.this, "LonInState", false)) {
						useridStr = SharedPreferencesHandler.getString(FeedBackActivity.this, "UserID", "");
					}
					
					PostData1.PostOKListener postOK = new PostData1.PostOKListener() {
						
						@Override
						public void onPostOK() {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Toast.makeText(FeedBackActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					};
					
					PostData1.PostFailListener postFail = new PostData1.PostFailListener() {
						
						@Override
						public void onPostFail() {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Toast.makeText(FeedBackActivity.this, "反馈失败", Toast.LENGTH_SHORT).show();
						}
					};
					
					// Keys and values are matched by position: category number, e-mail text,
					// content text, user id.
					postData = new PostData1(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=feedback",
							  new String[]{"feedbackstyle", "feedbackmail", "feedbackcontent","userid"},
							  new String[]{spinnerItem+"", feedBackEMailEditText.getText().toString(),
							  feedBackContentEditText.getText().toString(), useridStr}
					);
					
					// The listeners are attached after the post call. Both callbacks dismiss the
					// dialog, but only success calls finish; on failure the typed text stays for
					// another try.
					postData.postBringString(new StringBuilder());
					postData.setonPostOK(postOK);
					postData.setonPostFail(postFail);
				}else {
					Toast.makeText(FeedBackActivity.this, "反馈内容不能为空喔~", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature is requested before setContentView, as Android requires; the
		// title layout itself is set afterwards with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity_layout);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		
		// Init must run before Listen, because Listen attaches handlers to the views that Init
		// looks up.
		Init();
		Listen();
	}
}
