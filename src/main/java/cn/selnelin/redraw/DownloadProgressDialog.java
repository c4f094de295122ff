/*
 * Shows a download's progress in an alert dialog with a bar, a size readout in K or M, and a
 * percentage. setMax picks the unit from the total byte count and scales the max by it, and each
 * later setProgress is scaled the same way, so setMax must come first. Each progress change posts
 * an empty message to a handler built in onCreate, and that handler redraws the views on the
 * thread that ran onCreate. setProgress before onCreate would use a handler that is still null.
 */
package cn.selnelin.redraw;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.selnelin.applife.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * @Description:自定义的下载进度对话框
 */
public class DownloadProgressDialog extends AlertDialog {

	public static final int K = 1024;
	public static final int M = 1024 * 1024;
	private int unit = K;
	
	private static final NumberFormat nf = NumberFormat.getPercentInstance();
	private static final DecimalFormat df = new DecimalFormat("###.##");

	private ProgressBar mProgress;
	private TextView mProgressNum;
	private TextView mProgressPercent;
	private double dMax;
	private double dProgress;
	private Handler mViewUpdateHandler;
	private int prev = 0;

	public double getMax() {
		return dMax;
	}

	public void setMax(double max) {
		// Totals above 1024*1024 bytes switch to megabytes. For example, 3,145,728 gives unit M
		// and dMax 3.0, while exactly 1,048,576 stays in K as 1024.0.
		if(max > M){
			unit = M;
		} else {
			unit = K;
		}
		dMax = max / unit;
	}

	public double getProgress() {
		return dProgress;
	}

	public void setProgress(double progress) {
		// Uses the unit chosen by the last setMax, so progress and max stay in the same scale.
		dProgress = progress / unit;
		this.onProgressChanged();
	}

	public DownloadProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		mViewUpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				double mProgressValue = dProgress / dMax;
				// Redraws only when the whole-percent value changes. For example, 0.505 and 0.509
				// both truncate to 50, so the second message changes nothing.
				if (prev != (int) (mProgressValue * 100)) {
					mProgress.setProgress((int) (mProgressValue * 100));
					mProgressNum.setText(df.format(dProgress) + "/"
							+ df.format(dMax)+(unit == K ? "K" : "M"));
					mProgressPercent.setText(nf.format(mProgressValue));
					prev = (int) (mProgressValue * 100);
				}
				// Once the bar reads 100, the label is set to the full percentage.
				if (mProgress.getProgress() == 100) {
					mProgressPercent.setText(nf.format(1));
				}
			}
		};

		View dialogView = inflater.inflate(R.layout.downloadprogressdialog,	null);
		mProgress = (ProgressBar) dialogView.findViewById(R.id.progressBar);
		mProgressNum = (TextView) dialogView.findViewById(R.id.filesize);
		mProgressPercent = (TextView) dialogView.findViewById(R.id.progressPercent);
		setView(dialogView);
		// Posts an initial redraw so the views show the current values as soon as they are built.
		this.onProgressChanged();
		super.onCreate(savedInstanceState);
	}

	private void onProgressChanged() {
		mViewUpdateHandler.sendEmptyMessage(0);
	}
}
