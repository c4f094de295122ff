/*
 * Shows the details of one coupon in three modes chosen by the integer extra "opener": 0 for a
 * store's own coupon, which can be taken down; 1 for a coupon a user may claim; 2 for a claimed
 * coupon, which gets a QR code. Init fills the views it can from the intent extras, picks the
 * endpoint and query suffix for the mode, then starts LoadCouponInfo. Its background step fills
 * couponInfoHashMap through GetData.GetCouponData. On success Processing fills the remaining views
 * from that map, wires the claim button in mode 1 and loads the coupon image. The title-bar share
 * button reads the same shared fields when it is clicked.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.TwoDimensionCodeScan.CreateQRImage;
import cn.selnelin.applife.R;
import cn.selnelin.control.ImageTask;
import cn.selnelin.control.ImageTask.ImageTaskCallback;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.MD5;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.PostData1.PostFailListener;
import cn.selnelin.utils.PostData1.PostOKListener;
import cn.selnelin.utils.Share;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.util.HashMap;

public class CouponInfoActivity extends Activity{
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ImageView imageButton2 = null;
	private View QRCodeView = null;
	private View couponGetApplyView = null;//领取人数、申请人数
	private ImageView QRCode = null;
	private TextView couponNum = null;//券编码
	private ImageView couponImage = null;
	private TextView couponStateTextView = null;//优惠券状态
	private TextView couponGetNumTextView = null;
	private TextView couponApplyNumTextView = null;
	private TextView storeName = null;//店铺名字
	private EditText couponTitle = null;//优惠券名字
	private EditText couponDate = null;
	private EditText couponCount = null;
	private EditText couponDesc = null;
	private Button couponManagerBtn = null;//下架或者领取
	private TextView jumpTextView = null;
	
	/**
	 * Filled on the background thread by GetData.GetCouponData and read afterwards by Processing
	 * and the share button; Processing reads "couponsdescribe" and "couponsimage" without a
	 * presence check, so a successful load must supply both.
	 */
	private HashMap<String, Object> couponInfoHashMap = new HashMap<String, Object>();
	/**
	 * Comes from the "couponsid" extra; mode 2 sends it under the name couponsuserid instead.
	 */
	private String couponIDStr = "";
	private String storeIDStr = "";
	private Intent intent = null;
	private String storeNameStr = "";
	private String couponTitleStr = "";//优惠券名字
	private String couponDateStr = "";
	/**
	 * With the default -1 no switch case matches, so urlStr and paramStr stay empty, yet the load
	 * is still started.
	 */
	private int mOpener = -1;
	/**
	 * Built as "&name=value" pairs and handed with urlStr to GetData.GetCouponData; for example an
	 * id of "12" in mode 0 gives "&couponsid=12".
	 */
	String paramStr = "";
	String urlStr = "";
	/**
	 * The existing note covers modes 0 and 1 only; in mode 2 the same field holds 0 usable, 1
	 * used, 2 ended.
	 */
	private int couponState = -1;//0结束1进行中
	/**
	 * Replaced by a new instance on every take-down or claim click.
	 */
	private PostData1 postData = null;
	private ProgressDialog progressDialog = null;
	private View activityView = null;
	private Drawable grayAlarmDrawable = null;//灰色图标
	private Drawable orangeAlarmDrawable = null;//橙色图标

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android rejects the request.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_info_activity_layout);
		// Installing title_layout after the content view is what lets TitleOperation find the
		// title views by id.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);
		
		Init();
	}

	/**
	 * Sets up the custom title bar: the left button closes the screen, and the right button shares
	 * the coupon.
	 */
	public void TitleOperation() {
		// 标题设置
		titleView = (TextView) findViewById(R.id.titleTextView);
		// The views are cast to ImageButton but kept in ImageView fields, which is all the code
		// needs.
		imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.imageButton2);

		titleView.setText("优惠券详情");
		
		imageButton1.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				CouponInfoActivity.this.finish();
			}
		});
		
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setImageResource(R.drawable.coupon_share_menuicon);
		imageButton2.setContentDescription("分享");
		
		imageButton2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Built at click time, so it uses whatever has loaded by then; for example store
				// "A" and title "B" give "【优惠券@A】B". In mode 2 the store name is known only after
				// Processing.
				String shareTitle = "【优惠券@" + storeNameStr + "】" + couponTitleStr;
				String shareStr = couponTitleStr + "(有效期至" + couponDateStr + ")" + ".点我" + 
						getString(R.string.DownLoad_Link) + " 下载";
				
				// The image URL is absent until a load succeeds, so an empty string is passed
				// instead.
				Object couponImageUrl = couponInfoHashMap.get("couponsimage");
				if (couponImageUrl != null)
					Share.ShowShare(CouponInfoActivity.this, shareTitle, shareStr, couponImageUrl.toString(), "");
				else
					Share.ShowShare(CouponInfoActivity.this, shareTitle, shareStr, "", "");
			}
		});
	}
	
	private void Init(){
		TitleOperation();
		// This field is later overwritten by the click handlers that start other screens, so only
		// read extras here in Init.
		intent = getIntent();
		
		mOpener = intent.getIntExtra("opener", -1);
		// Shown by onPreExecute, then dismissed by Processing on success or by onPostExecute
		// otherwise.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载,请稍后...");
		// Made visible only in Processing, once the data has loaded.
		activityView = findViewById(R.id.couponInfoActivityView);
		QRCodeView = findViewById(R.id.couponView0);
		QRCode = (ImageView) findViewById(R.id.couponCodeImageView);//券码
		couponNum = (TextView) findViewById(R.id.couponNumTextView);
		couponImage = (ImageView) findViewById(R.id.couponImageView);
		couponStateTextView = (TextView) findViewById(R.id.couponStateTextView);//优惠券状态
		couponGetApplyView = findViewById(R.id.couponGetApplyView);
		couponGetNumTextView = (TextView) findViewById(R.id.couponGetNumTextView);
		couponApplyNumTextView = (TextView) findViewById(R.id.couponApplyNumTextView);
		storeName = (TextView) findViewById(R.id.couponStoreNameTextView);
		storeName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//加粗
		storeName.getPaint().setFakeBoldText(true);
		
		couponTitle = (EditText) findViewById(R.id.couponTitleEditText);//优惠券名字,日期,张数
		couponDate = (EditText) findViewById(R.id.couponDateEditText);
		couponCount = (EditText) findViewById(R.id.couponCountEditText);
		
		couponDesc = (EditText) findViewById(R.id.couponDescEditText);
		couponManagerBtn = (Button) findViewById(R.id.couponOperationBtn);//下架或者领取
		jumpTextView = (TextView) findViewById(R.id.jumpTextView);//优惠券
		
		// Read for every mode; both may be null if the opener did not pass them.
		couponTitleStr = intent.getStringExtra("couponstitle");
		couponDateStr = intent.getStringExtra("couponsdue");
		
		orangeAlarmDrawable = getResources().getDrawable(R.drawable.alarm_orange);
		grayAlarmDrawable = getResources().getDrawable(R.drawable.alarm_gray);
		
		// setCompoundDrawables draws with the bounds already set, so both icons need them; both
		// take the gray icon's size so that swapping icons keeps the text in place.
		orangeAlarmDrawable.setBounds(0, 0, grayAlarmDrawable.getMinimumWidth(), grayAlarmDrawable.getMinimumHeight());
		grayAlarmDrawable.setBounds(0, 0, grayAlarmDrawable.getMinimumWidth(), grayAlarmDrawable.getMinimumHeight());
		
		jumpTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Reuses the intent field, replacing the launching intent.
				intent = new Intent(CouponInfoActivity.this, MyCouponListActivity.class);
				startActivity(intent);
			}
		});
		
		switch (mOpener) {
		case 0://from 优惠券列表
			couponGetApplyView.setVisibility(View.VISIBLE);
			storeNameStr = intent.getStringExtra("storeName");
			storeName.setText(storeNameStr);
			couponTitle.setText(couponTitleStr);
			couponDate.setText(couponDateStr);
			couponCount.setText(intent.getStringExtra("couponsnumber"));
			// "couponsstyle" selects the label, the icon and whether the action button shows.
			couponState = intent.getIntExtra("couponsstyle", -1);
			couponIDStr = intent.getStringExtra("couponsid");
			
			if (couponState == 0) {//已结束
				couponStateTextView.setCompoundDrawables(grayAlarmDrawable, null, null, null);
				couponStateTextView.setText("已结束");
				couponStateTextView.setTextColor(R.color.gray);
				couponManagerBtn.setVisibility(View.GONE);
				
			} else if (couponState == 1) {
				couponStateTextView.setText("进行中");
				couponStateTextView.setCompoundDrawables(orangeAlarmDrawable, null, null, null);
				couponManagerBtn.setVisibility(View.VISIBLE);
				couponManagerBtn.setText("下架关闭");
				
				// Only a running coupon gets the take-down action; an ended one hides the button.
				couponManagerBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						postData = new PostData1(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=stopcoupons", 
								new String[]{"couponsid"}, 
								new String[]{couponIDStr});
						postData.postBringString(new StringBuilder());
						
						postData.setonPostOK(new PostOKListener() {
							
							@Override
							public void onPostOK() {
								intent = new Intent();
								intent.setAction("FinishMyStoreCoupon");
								sendBroadcast(intent);//通知店铺优惠券列表完成下架操作
								
								// Disabled after a successful take-down so the request cannot be
								// sent again from this screen.
								couponManagerBtn.setEnabled(false);
								couponManagerBtn.setText("已下架");
								couponManagerBtn.setBackgroundResource(R.drawable.disabled_btn_bg);
							}
						});
						postData.setonPostFail(new PostFailListener() {
							
							@Override
							public void onPostFail() {
								Toast.makeText(CouponInfoActivity.this, "下架失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
				
			}
			
			paramStr = "&couponsid=" + couponIDStr;
			urlStr = InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=keepshoppercouponsShow";
			
			break;
		// The button label and click action for this mode are set later in Processing, from the
		// "usercoupons" value in the response.
		case 1://from 我的优惠券列表
			storeNameStr = intent.getStringExtra("storeName");
			storeName.setText(storeNameStr);
			couponTitle.setText(couponTitleStr);
			couponDate.setText(couponDateStr);
			couponCount.setText(intent.getStringExtra("couponsnumber"));
			couponState = intent.getIntExtra("couponsstyle", -1);
			couponIDStr = intent.getStringExtra("couponsid");
			
			if (couponState == 0) {//已结束
				couponStateTextView.setText("已结束");
				couponStateTextView.setTextColor(R.color.gray);
				couponStateTextView.setCompoundDrawables(grayAlarmDrawable, null, null, null);
				couponManagerBtn.setVisibility(View.GONE);
				
			} else if (couponState == 1) {
				couponStateTextView.setText("进行中");
				couponStateTextView.setCompoundDrawables(orangeAlarmDrawable, null, null, null);
				couponManagerBtn.setVisibility(View.VISIBLE);
			}
			
			// The user id is added only when the "LonInState" flag is set; coupon 7 and user 3
			// give "&couponsid=7&userid=3".
			if (SharedPreferencesHandler.getBoolean(this, "LonInState", false)) {
				paramStr = "&couponsid=" + couponIDStr + "&userid=" + SharedPreferencesHandler.getString(this, "UserID", "");
			} else {
				paramStr = "&couponsid=" + couponIDStr;
			}
			
			urlStr = InternetHandler.SERVER_URL + "haoapp/" + 
					"index.php/Interface/port?act=usershopcouponsshow";
			
			break;
		// The store name is not read from the extras here; Processing sets it from the "storename"
		// value in the response.
		case 2://from 优惠券领取列表
			couponState = intent.getIntExtra("couponsstyle", -1);
			couponTitle.setText(couponTitleStr);
			couponDate.setText(couponDateStr);
			couponCount.setText(intent.getStringExtra("couponsnumber"));
			if (couponState == 0) {
				couponStateTextView.setText("可使用");
				couponStateTextView.setCompoundDrawables(orangeAlarmDrawable, null, null, null);
			} else if (couponState == 1) {
				couponStateTextView.setText("已使用");
				couponStateTextView.setTextColor(R.color.gray);
				couponStateTextView.setCompoundDrawables(grayAlarmDrawable, null, null, null);
			} else if (couponState == 2) {
				couponStateTextView.setText("已结束");
				couponStateTextView.setTextColor(R.color.gray);
				couponStateTextView.setCompoundDrawables(grayAlarmDrawable, null, null, null);
			}
			
			// Only this mode shows the QR code area that Processing fills.
			QRCodeView.setVisibility(View.VISIBLE);
			couponIDStr = intent.getStringExtra("couponsid");
			paramStr = "&couponsuserid=" + couponIDStr;
			urlStr = InternetHandler.SERVER_URL + "haoapp/" + 
					"index.php/Interface/port?act=couponsShow";
			
			break;
		default:
			break;
		}
		
		// Started whatever the mode, after every field the background step reads has been set.
		new LoadCouponInfo().execute();
	}
	
	/**
	 * Runs on the UI thread from onPostExecute, and only after a successful load, so
	 * couponInfoHashMap is filled when it runs.
	 */
	private void Processing(){
		switch (mOpener) {
		case 0:
			couponGetApplyView.setVisibility(View.VISIBLE);
			couponDesc.setText(couponInfoHashMap.get("couponsdescribe").toString());
			if (couponInfoHashMap.containsKey("allcount"))
				couponGetNumTextView.setText(couponInfoHashMap.get("allcount").toString());
			if (couponInfoHashMap.containsKey("didcount"))
				couponApplyNumTextView.setText(couponInfoHashMap.get("didcount").toString());
			
			break;
		case 1:
			couponDesc.setText(couponInfoHashMap.get("couponsdescribe").toString());
			if (couponInfoHashMap.containsKey("usercoupons")) {
				// 1 means already claimed and 2 means not yet claimed; any other value leaves the
				// button as Init set it.
				int getState = Integer.parseInt(couponInfoHashMap.get(
						"usercoupons").toString());
				switch (getState) {
				case 1: //已领取
					couponManagerBtn.setEnabled(false);
					couponManagerBtn.setText("已领取");
					couponManagerBtn.setBackgroundResource(R.drawable.disabled_btn_bg);
					jumpTextView.setVisibility(View.VISIBLE);
					break;
				case 2: //没领取
					couponManagerBtn.setText("领取");
					couponManagerBtn.setBackgroundResource(R.drawable.btn_bg);
					
					couponManagerBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// Login is checked again at click time, so a user who logged out after
							// the load is sent to the login screen.
							if (SharedPreferencesHandler.getBoolean(CouponInfoActivity.this, 
									"LonInState", false)) {
								postData = new PostData1(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=couponsReceive", 
										new String[]{"couponsid", "userid"}, 
										new String[]{couponIDStr, SharedPreferencesHandler.getString(CouponInfoActivity.this, "UserID", "")});
								postData.postBringString(new StringBuilder());
								
								postData.setonPostOK(new PostOKListener() {
									
									@Override
									public void onPostOK() {
										couponManagerBtn.setEnabled(false);
										couponManagerBtn.setText("已领取");
										couponManagerBtn.setBackgroundResource(R.drawable.disabled_btn_bg);
										jumpTextView.setVisibility(View.VISIBLE);
									}
								});
								postData.setonPostFail(new PostFailListener() {
									
									@Override
									public void onPostFail() {
										Toast.makeText(CouponInfoActivity.this, "领取失败", Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								Toast.makeText(CouponInfoActivity.this, "请先进行登录", Toast.LENGTH_SHORT).show();
								intent = new Intent(CouponInfoActivity.this, LoginActivity.class);
								startActivity(intent);
								// Closing this screen means the user does not return to it with
								// stale data after logging in.
								finish();
							}
						}
					});
					break;
				default:
					break;
				}
			}
			break;
		case 2:
			String couponNumStr = couponInfoHashMap.get("couponsUsernumber").toString();
			// The QR content is the user's coupon number with a fixed prefix, for example
			// "APPLIFE:123".
			QRCode.setImageBitmap(CreateQRImage.createQRImage("APPLIFE:" + couponNumStr));
			couponDesc.setText(couponInfoHashMap.get("couponsdescribe").toString());
			storeNameStr = couponInfoHashMap.get("storename").toString();
			storeName.setText(storeNameStr);
			couponNum.setText(couponNumStr);
			break;
		}
		
		// Position -1 is passed to get and returned to the callback, which ignores it because
		// there is a single image.
		ImageTask mImageTask = new ImageTask();
		mImageTask.setImageTaskCallback(new ImageTaskCallback() {

			@Override
			public void imageLoaded(int position, Bitmap imageDrawable) {
				// Exceptions while setting the bitmap are swallowed, so the screen stays usable
				// without the image.
				try {
					couponImage.setImageBitmap(imageDrawable);
				} catch (Exception e) {}
			}

		});

		String url = couponInfoHashMap.get("couponsimage").toString();
		// Naming the cached file by the MD5 of its URL maps the same image URL to the same file
		// under AppLife/img/.
		String fileName = MD5.getMD5Str(url);
		mImageTask.get(-1, FileOperation.getSDFolderPath("AppLife/img/"), fileName, url);
		
		// Dismissing the dialog and revealing the content happen together, only after a successful
		// load.
		if (progressDialog != null) {
			progressDialog.dismiss();
			activityView.setVisibility(View.VISIBLE);
		}
		
		storeName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));//加粗
		storeName.getPaint().setFakeBoldText(true);
	}
	
	/**
	 * Result codes are 0 for loaded, -1 when GetCouponData returns false, and -3 when there is no
	 * network.
	 */
	private class LoadCouponInfo extends AsyncTask<Object, Object, Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (progressDialog != null)
				progressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Object... params) {
			// The network check comes first, so no request is tried offline.
			if (InternetHandler.isConnect(CouponInfoActivity.this)) {
				if (GetData.GetCouponData(CouponInfoActivity.this, couponInfoHashMap, urlStr, paramStr)) {
					return 0;
				}
				else
					return -1;
			} else 
				return -3;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			switch (result) {
			case 0:
				Processing();
				break;
			case -3:
				Toast.makeText(CouponInfoActivity.this, "网络未连接，优惠券详细信息", Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(CouponInfoActivity.this, "无法加载优惠券详细信息", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// On success Processing has already dismissed the dialog, so it is dismissed here only
			// for failures; the content view stays hidden then.
			if (result != 0)
				progressDialog.dismiss();
		}
		
	}
	
}
