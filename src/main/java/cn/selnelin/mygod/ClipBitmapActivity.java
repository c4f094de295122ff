/*
 * Lets the user move and scale the image found at the "BitmapPath" extra inside ClipImageLayout,
 * which uses the "BorderShape" extra (default -1) for its border, and then crops it. The clip
 * button saves the result through ImageHandler.savePhotoCache under "AppLifeClipBitmap" and
 * finishes with result code 2 and an intent carrying no extras, so the caller has to read the
 * cached image. The title back button finishes without setting a result.
 */
package cn.selnelin.mygod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.selnelin.Paipai.PaipaiBitmap;
import cn.selnelin.applife.R;
import cn.selnelin.utils.ImageHandler;
import cn.selnelin.view.ClipImageLayout;

import java.io.IOException;

/**
 * 对Bitmap进行移动与缩放
 */
public class ClipBitmapActivity extends Activity {
	// ------------------全局变量-----------------
	// 标题布局控件
	private View titleLayoutView = null;
	private TextView titleView = null;
	private ImageButton imageButton1 = null;
	private ClipImageLayout mClipImageLayout = null;
	private Bitmap mBitmap = null;
	private Button clipBtn = null;
	private int mClipBorderShape = -1; 
	private Intent intent = null;
	private String bitmapPath = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, which Init's setup depends on.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clipbitmap_activity_layout);
		Init();


	}

	/**
	 * 标题操作函数
	 */
	private void TitleOperation() {
		titleLayoutView = findViewById(R.id.titleLayoutView);
		titleView = (TextView)findViewById(R.id.titleTextView);
		imageButton1 = (ImageButton)findViewById(R.id.imageButton1);
		titleLayoutView.setBackgroundResource(R.drawable.scan_black_bg);
		titleView.setText("移动与缩放");
		imageButton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClipBitmapActivity.this.finish();
			}
		});
	}
	
	/**
	 * 全局初始化
	 */
	private void Init(){
		TitleOperation();
		mClipImageLayout = (ClipImageLayout)findViewById(R.id.clipImageLayout);
		clipBtn= (Button) findViewById(R.id.clipBtn);
		
		intent = getIntent();
		bitmapPath = intent.getStringExtra("BitmapPath");
		mClipBorderShape = intent.getIntExtra("BorderShape", -1);
		try {
			// If reading fails, the exception is printed and mBitmap stays null, and that null is
			// still handed to the layout.
			mBitmap = PaipaiBitmap.revitionImageSize(bitmapPath);	
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mClipImageLayout.setClipImageViewScr(mBitmap);
		mClipImageLayout.setClipImageBorderShape(mClipBorderShape);
		clipBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mBitmap = mClipImageLayout.clip();
				ImageHandler.savePhotoCache(ClipBitmapActivity.this, "AppLifeClipBitmap", mBitmap);
				intent  = new Intent();
				// Result code 2 tells the caller that a cropped image was saved to the cache.
				setResult(2, intent);
				ClipBitmapActivity.this.finish();
			}
		});
	}

}
