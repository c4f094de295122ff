/*
 * Lets a user type a coupon number and verify it for one of their stores by posting both to a
 * server endpoint. A button click reads the number, then checks the store list held statically in
 * MoreFragment.myStoresList. With one store it verifies at once. With two or more it opens a popup
 * list; the chosen row is tracked in lastClickItem, and the popup's OK button starts verification.
 * VerifyCoupon shows a blocking progress dialog and posts the request. Its success and fail
 * listeners dismiss that dialog and show a result dialog; on failure the message is picked from
 * the code text read back from a shared StringBuilder.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.adapter.SelectInviteAdapter;
import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.PostData1.PostFailListener;
import cn.selnelin.utils.PostData1.PostOKListener;
import cn.selnelin.view.ClearableEditText;

import java.util.HashMap;
import java.util.List;

public class CouponNumInputActivity extends Activity {
	
	private TextView titleView = null;
	private ImageView imageButton1 = null;
	private ClearableEditText editText = null;
	private Button btn = null;
	
	private PostData1 postData = null;
	private AlertDialog.Builder dialog = null; 
	
	private PopupWindow popupWindow = null;
	/**
	 * Index of the store row last tapped in the popup. It starts at 0 and is changed only by the
	 * popup's item-click listener. The field outlives each popup, so reopening the popup keeps the
	 * previous choice.
	 */
	private int lastClickItem = 0;
	
	/**
	 * Captured when the verify button is pressed, so the popup's OK button verifies the number
	 * entered at that moment.
	 */
	private String couponNumStr = "";
	private ProgressDialog progressDialog = null;
	
	private InputMethodManager imm = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView; requesting one after content is
		// added makes Android throw.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.couponnum_inputview_layout);
		// The custom title layout is installed here, before Init, so that TitleOperation can find
		// titleTextView and imageButton1.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		
		Init();
	}

	public void TitleOperation(){
		titleView = (TextView)findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
		titleView.setText("优惠券手动验证");
		imageButton1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return false;
			}
		});
	}
	
	private void Init(){
		TitleOperation();
		
		editText = (ClearableEditText)findViewById(R.id.couponNumEditText);
		btn = (Button)findViewById(R.id.couponNumBtn);
		
		imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在验证,请稍后");
		progressDialog.setProgressStyle(R.style.DialogWindowTitle_Sherlock_Light);
		// Not cancelable, so the user cannot dismiss the progress dialog while a request is
		// pending; only the post listeners close it.
		progressDialog.setCancelable(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				couponNumStr = editText.getText().toString();
				if(!TextUtils.isEmpty(couponNumStr)){
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); //强制隐藏键盘 

					// The store count decides the path: exactly one store verifies directly, two
					// or more open the selection popup, and an empty list does nothing and shows
					// no message.
					int storeListSize = MoreFragment.myStoresList.size();
					if(storeListSize == 1){
						if(MoreFragment.myStoresList.get(0).containsKey("storeId")){
							String tempStoreIDStr =  MoreFragment.myStoresList.get(lastClickItem)
									.get("storeId").toString();
							// A missing or empty storeId also ends the click silently, without a
							// toast.
							if(!TextUtils.isEmpty(tempStoreIDStr)){
								VerifyCoupon(tempStoreIDStr, couponNumStr);
							}
						}
					}else if(storeListSize >= 2){
						SelectStorePopupWindow(CouponNumInputActivity.this, 
								btn, MoreFragment.myStoresList);
					}
				}else{
					Toast.makeText(CouponNumInputActivity.this, "请输入优惠券券号", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * 券验证 
	 */
	private void VerifyCoupon(String storeIDStr, String couponNum){
		progressDialog.show();
		
		// Parameter names and values are paired by position, so storeid gets storeIDStr and
		// couponsUsernumber gets couponNum.
		postData = new PostData1(
				InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=couponsing", 
				new String[]{"storeid","couponsUsernumber"}, 
				new String[]{storeIDStr, couponNum});
		
		// Passed to postBringString; the fail listener reads its contents as the server's failure
		// code.
		final StringBuilder strBuilder = new StringBuilder();
		postData.postBringString(strBuilder);
		postData.setonPostOK(new PostOKListener() {
			@Override
			public void onPostOK() {
				progressDialog.dismiss();
				
				dialog = new AlertDialog.Builder(CouponNumInputActivity.this);
		    	dialog.setTitle("券验证");
		    	dialog.setMessage("券验证正确");
		    	dialog.setNegativeButton("再验证",
		    			new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		    	dialog.setPositiveButton("退出此界面",
		    			new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								progressDialog.dismiss();
								finish();
							}
						});
		    	dialog.show();
			}
		});
		postData.setonPostFail(new PostFailListener() {
			@Override
			public void onPostFail() {
				progressDialog.dismiss();
				
				// This default covers -1, any unlisted code and an empty builder, so every failure
				// shows some message.
				String failMsg = "券验证失败";// 网络错误等没有失败码时也有提示
				String failCode = strBuilder.toString();
				if(failCode.equals("-1")){
					failMsg = "券验证失败";
				}else if(failCode.equals("-2")){
					failMsg = "此优惠券不属于当前店铺";
				}else if(failCode.equals("-3")){
					failMsg = "当前优惠活动已结束";
				}else if(failCode.equals("-4")){
					failMsg = "当前优惠号码错误";
				}else if(failCode.equals("-5")){
					failMsg = "当前优惠券已经使用";
				}
				
				// A new builder is made for each result, replacing the one in the shared dialog
				// field.
				dialog = new AlertDialog.Builder(CouponNumInputActivity.this);
		    	dialog.setTitle("券验证");
		    	dialog.setMessage(failMsg);
		    	dialog.setPositiveButton("退出验证",
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
		    	dialog.setNegativeButton("再验证",
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		    	dialog.show();
			}
		});
	}
	
	/**
	 * 门店信息
	 */
	public void SelectStorePopupWindow(Context context, View parent, 
			final List<HashMap<String, Object>> list) {
	    View v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
	        .inflate(R.layout.select_store_verify_layout, null);

	    // A new popup is built on every click and stored in popupWindow, which the listeners below
	    // dismiss.
	    popupWindow = new PopupWindow(context);
	    popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
	    popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
	    popupWindow.setFocusable(true);
	    popupWindow.setTouchable(true);
	    // PopupWindow needs a background drawable for outside touches to dismiss it.
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    popupWindow.setOutsideTouchable(true);
	    popupWindow.setContentView(v);
	    popupWindow.showAtLocation(parent, Gravity.CENTER,0 , 0);
	    popupWindow.update();
	    
	    ListView listView = (ListView)v.findViewById(R.id.selectListView);
	    Button okButton = (Button)v.findViewById(R.id.okButton);
	    Button cancelButton = (Button)v.findViewById(R.id.cancelButton);
	    
	    final SelectInviteAdapter selectInviteAdapter = new SelectInviteAdapter(context, list);
	    listView.setAdapter(selectInviteAdapter);
	    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    // The adapter's selection map is reached statically, so it is shared by every
	    // SelectInviteAdapter. The row at CallFragment.fragmentPosition starts out marked
	    // selected.
	    SelectInviteAdapter.getIsSelected().put(CallFragment.fragmentPosition, true);
	    selectInviteAdapter.notifyDataSetChanged();
	    
	    okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(list.size() >= lastClickItem){
					if(list.get(lastClickItem).containsKey("storeId")){
						String tempStoreIDStr = list.get(lastClickItem).get("storeId").toString();
						if(!TextUtils.isEmpty(tempStoreIDStr)){
							VerifyCoupon(tempStoreIDStr, couponNumStr);
							// The popup closes only when verification starts; if the chosen entry
							// has no usable storeId, it stays open.
							popupWindow.dismiss();
						}
					}
				}
			}
		});

	    cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
	    
	    listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears the old mark before setting the new one, so only one row shows as
				// selected. Example: tapping row 2 while row 0 is marked sets 0 to false and 2 to
				// true, and lastClickItem becomes 2.
				SelectInviteAdapter.getIsSelected().put(lastClickItem, false);
				SelectInviteAdapter.getIsSelected().put(position, true);
				selectInviteAdapter.notifyDataSetChanged();
				lastClickItem = position;
			}
		});
	    
		//菜单外的触摸消失
	    v.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            // The popup's root view is wider than the pop_layout panel. A touch released above
	            // the panel's top edge counts as outside and closes the popup. Returning true
	            // consumes every touch on the root.
	            int height = v.findViewById(R.id.pop_layout).getTop();
	            int y=(int) event.getY();
	            if(event.getAction()==MotionEvent.ACTION_UP){
	                if(y<height){
	                	popupWindow.dismiss();
	                }
	            }
	            return true;
	        }
	    });
	}

}
