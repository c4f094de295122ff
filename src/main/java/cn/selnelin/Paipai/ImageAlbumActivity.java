/*
 * Shows the device's photos in a three-column grid and lets the user toggle several of them.
 * Tapping "完成" appends the chosen paths to the shared PaipaiBitmap.drr list and closes the screen.
 * Leaving by Back leaves drr unchanged.
 */
package cn.selnelin.Paipai;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.selnelin.applife.R;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 从手机相册选图，选中的路径加到PaipaiBitmap.drr
 */
public class ImageAlbumActivity extends Activity {

	private GridView gridView = null;
	private ImageSelectViewAdapter adapter = null;
	private List<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		gridView = new GridView(this);
		gridView.setNumColumns(3);
		setContentView(gridView);
		TitleOperation();

		// 手机里的图片，最新的在前
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Paths already in drr are skipped, so a photo picked earlier cannot be added a
				// second time from this screen.
				if (!PaipaiBitmap.drr.contains(path)) {
					paths.add(path);
				}
			}
			cursor.close();
		}
		// An empty album still gets an adapter and an empty grid; only a toast tells the user.
		if (paths.size() == 0) {
			Toast.makeText(this, "相册里没有图片", Toast.LENGTH_SHORT).show();
		}
		adapter = new ImageSelectViewAdapter(this, paths);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selection state lives in the adapter; each tap flips one position, and the
				// adapter's selected list is read when "完成" is pressed.
				adapter.toggle(position);
			}
		});
	}

	private void TitleOperation() {
		TitleBar.Set(this, "相册");
		ImageButton imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
		imageButton2.setVisibility(View.VISIBLE);
		imageButton2.setImageBitmap(ImageHandler.CreatBitmapWithText(this, "完成"));
		imageButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appends rather than replaces, so photos picked in earlier visits stay in drr.
				PaipaiBitmap.drr.addAll(adapter.selected);
				finish();
			}
		});
	}
}
