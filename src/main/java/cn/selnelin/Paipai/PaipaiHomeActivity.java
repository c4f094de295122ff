/*
 * Compose screen for a store post made of text and up to maxPicCount images. The draft lives in
 * static PaipaiBitmap fields so it survives trips to the camera, the album and the preview
 * screens: paipaiMsg holds the text, drr the image paths, bmp the decoded bitmaps, and max the
 * count of drr entries already decoded. Paths are appended to drr while away, and
 * GridAdapter.update in onResume decodes them and saves a compressed copy of each. SendNews posts
 * the text with those copies and clears the draft on success. Closing with a non-empty draft asks
 * before discarding it.
 */
package cn.selnelin.Paipai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.internet.InternetHandler;
import cn.selnelin.utils.FileOperation;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.utils.PostData1;
import cn.selnelin.utils.SharedPreferencesHandler;

import java.io.File;
import java.io.IOException;

/**
 * 店主发布商户资讯：文字加图片(extra "storeId")
 */
public class PaipaiHomeActivity extends Activity {

	/**
	 * Request code matched in onActivityResult to recognise the camera's return.
	 */
	private static final int TAKE_PICTURE = 0;
	private EditText msgEditText = null;
	private GridView gridView = null;
	private GridAdapter adapter = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Store from the "storeId" extra, 0 when the extra is absent. It is sent as "storeid" in
	 * SendNews.
	 */
	private int storeId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A custom title must be requested before content is set. The title layout is installed
		// after setContentView, and TitleOperation can only find its buttons after that.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		msgEditText = new EditText(this);
		msgEditText.setHint("发布店铺的新鲜事...");
		msgEditText.setGravity(Gravity.TOP);
		msgEditText.setMinLines(4);
		layout.addView(msgEditText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		gridView = new GridView(this);
		gridView.setNumColumns(4);
		// Height 0 with weight 1 lets the grid take all the space left under the text box.
		layout.addView(gridView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(layout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		TitleOperation();

		storeId = getIntent().getIntExtra("storeId", 0);
		// Restore draft text that onPause saved before leaving for another screen.
		msgEditText.setText(PaipaiBitmap.paipaiMsg);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在发布");
		progressDialog.setCancelable(false);

		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position bmp.size() is the trailing "add" cell. When bmp already holds
				// maxPicCount images, getCount adds no such cell, so every click opens the
				// preview.
				if (position == PaipaiBitmap.bmp.size()) {
					PaipaiPopupWindow();
				} else {
					Intent intent = new Intent(PaipaiHomeActivity.this, PaipaiViewpagerActivity.class);
					// "ID" is the index into PaipaiBitmap.bmp at which the preview starts.
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
		});
	}

	public void TitleOperation() {
		TextView titleView = (TextView) findViewById(R.id.titleTextView);
		ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		ImageButton imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		titleView.setText("发布资讯");
		imageButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DestroyActivity();
			}
		});
		// The right title button is hidden by default in this layout, so it is shown here with a
		// text bitmap as the publish button.
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(this, "发布"));
		imageButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendNews();
			}
		});
	}

	@Override
	protected void onResume() {
		// Also runs on first start, so draft paths left in drr from an earlier visit are decoded
		// as well.
		super.onResume();
		// 从相册、拍照、预览回来后加载新选的图片
		adapter.update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Save text into the shared draft. This also runs after finish, which is why discard and
		// send first empty the text box.
		PaipaiBitmap.paipaiMsg = msgEditText.getText().toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked. The photo counts only if the file written to the saved output
		// path exists, and only while drr is below the cap. Decoding is left to onResume, which
		// runs after this callback.
		if (requestCode == TAKE_PICTURE && PaipaiBitmap.drr.size() < ImageSelectViewAdapter.maxPicCount) {
			String fileStr = SharedPreferencesHandler.getString(this, "the_img_from_camera_path", "");
			if (new File(fileStr).exists()) {
				PaipaiBitmap.drr.add(fileStr);
			}
		}
	}

	@Override
	public void onBackPressed() {
		DestroyActivity();
	}

	/** 已编辑时问是否放弃 */
	private void DestroyActivity() {
		// An empty text with no images is nothing to lose, so the screen closes without asking.
		if (msgEditText.getText().toString().equals("") && PaipaiBitmap.drr.size() <= 0) {
			finish();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("发布资讯")
				.setMessage("是否放弃编辑")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The text box is emptied so that onPause, running after finish, writes ""
						// back into paipaiMsg rather than the discarded text.
						ClearPaipai();
						msgEditText.setText("");
						finish();
					}
				}).setNegativeButton("否", null).show();
	}

	/**
	 * Resets every draft field. max must return to 0 together with bmp and drr, because update
	 * reads drr from index max.
	 */
	private void ClearPaipai() {
		PaipaiBitmap.paipaiTitle = "";
		PaipaiBitmap.paipaiMsg = "";
		PaipaiBitmap.bmp.clear();
		PaipaiBitmap.drr.clear();
		PaipaiBitmap.max = 0;
	}

	/** 发布：文字、店铺ID、用户ID和Applife/.format/下压缩过的图片 */
	private void SendNews() {
		String content = msgEditText.getText().toString();
		if (content.equals("")) {
			Toast.makeText(this, "请填写资讯内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// Each path is mapped to the compressed copy that update saved. The base name stays and
		// goes under Applife/.format/ with ".JPEG", so /sdcard/DCIM/IMG_01.jpg becomes
		// <sd>/Applife/.format/IMG_01.JPEG.
		String[] sendPicPath = new String[PaipaiBitmap.drr.size()];
		for (int i = 0; i < PaipaiBitmap.drr.size(); i++) {
			String tempPath = PaipaiBitmap.drr.get(i);
			sendPicPath[i] = FileOperation.getSDFolderPath("Applife/.format/")
					+ tempPath.substring(tempPath.lastIndexOf("/") + 1, tempPath.lastIndexOf(".")) + ".JPEG";
		}
		PostData1 postData = new PostData1(InternetHandler.SERVER_URL + "haoapp/index.php/Interface/port?act=postnews",
				new String[] { "storeid", "userid", "content" },
				new String[] { String.valueOf(storeId), SharedPreferencesHandler.getString(this, "UserID", ""), content },
				sendPicPath);
		// Non-cancelable progress is shown before the request starts, and both listeners dismiss
		// it.
		progressDialog.show();
		postData.postImageString(new StringBuilder());
		postData.setonPostOK(new PostData1.PostOKListener() {
			@Override
			public void onPostOK() {
				progressDialog.dismiss();
				ClearPaipai();
				msgEditText.setText("");
				// 商户主页和购物的资讯列表重新下载
				sendBroadcast(new Intent("UpdateStoreMsgs"));
				Toast.makeText(PaipaiHomeActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		postData.setonPostFail(new PostData1.PostFailListener() {
			@Override
			public void onPostFail() {
				// On failure the draft stays intact, so the user can press publish again.
				progressDialog.dismiss();
				Toast.makeText(PaipaiHomeActivity.this, "发布失败，请重新发布", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 拍照/相册/取消 */
	private void PaipaiPopupWindow() {
		View v = getLayoutInflater().inflate(R.layout.paipai_popup, null);
		final PopupWindow popupWindow = new PopupWindow(this);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		// A background drawable, together with setOutsideTouchable, lets a tap outside close the
		// popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(v);
		popupWindow.showAtLocation(gridView, Gravity.BOTTOM, 0, 0);
		v.findViewById(R.id.popup_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				TakePhoto();
			}
		});
		v.findViewById(R.id.popup_photoAlbum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// The album screen is started without a result; anything it adds to drr is picked
				// up by update in onResume.
				startActivity(new Intent(PaipaiHomeActivity.this, ImageAlbumActivity.class));
			}
		});
		v.findViewById(R.id.popup_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}

	private void TakePhoto() {
		// The camera writes to external storage, so capture stops here unless that storage is
		// mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG).show();
			return;
		}
		// The current time in milliseconds makes each file name distinct. The path goes into
		// SharedPreferences rather than a field, so onActivityResult can still read it if this
		// activity was recreated while the camera was open.
		String picPath = FileOperation.getSDFolderPath("AppLife/img/camera/") + System.currentTimeMillis() + ".jpg";
		SharedPreferencesHandler.putString(this, "the_img_from_camera_path", picPath);
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picPath)));
		startActivityForResult(it, TAKE_PICTURE);
	}

	/** 已选图片加最后一个“添加”格 */
	public class GridAdapter extends BaseAdapter {

		/** 把drr中还没解码的图片压缩、存到Applife/.format/并加到bmp */
		public void update() {
			// Decodes drr from index max to the end, keeping bmp and drr index-aligned. A failed
			// entry is removed without raising max, so the next entry shifts into the same index:
			// with drr [a,b,c], max 1 and b unreadable, drr becomes [a,c], c is decoded, and max
			// ends at 2.
			while (PaipaiBitmap.max < PaipaiBitmap.drr.size()) {
				String path = PaipaiBitmap.drr.get(PaipaiBitmap.max);
				try {
					Bitmap bm = PaipaiBitmap.revitionImageSize(path);
					// A null bitmap is turned into an IOException so that it takes the same
					// removal path as a read error.
					if (bm == null)
						throw new IOException("无法解码: " + path);
					PaipaiBitmap.bmp.add(bm);
					// Saves the compressed copy under the file's base name, which SendNews later
					// rebuilds into a path.
					PaipaiFileUtils.saveBitmap(bm, path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")));
					PaipaiBitmap.max += 1;
				} catch (IOException e) {
					PaipaiBitmap.drr.remove(PaipaiBitmap.max);// 读不出的图片不要
				}
			}
			notifyDataSetChanged();
		}

		public int getCount() {
			// Below the cap there is one extra cell for "add": 3 images give 4 cells, while 9
			// images give 9 cells.
			if (PaipaiBitmap.bmp.size() >= ImageSelectViewAdapter.maxPicCount) {
				return PaipaiBitmap.bmp.size();
			}
			return PaipaiBitmap.bmp.size() + 1;
		}

		public Object getItem(int position) {
			// Cells are looked up by position in PaipaiBitmap.bmp, so no item object is returned.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.paipaiaddimage, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			// The "add" icon is decoded from resources each time this cell is drawn.
			if (position == PaipaiBitmap.bmp.size()) {
				image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.select_image_normal));
			} else {
				image.setImageBitmap(PaipaiBitmap.bmp.get(position));
			}
			return convertView;
		}
	}
}
