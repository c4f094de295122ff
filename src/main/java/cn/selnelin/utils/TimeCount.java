/*
 * Runs a countdown on a button: the button is disabled and shows the remaining whole seconds, then
 * gets back its original label and is enabled again.
 */
package cn.selnelin.utils;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 获取验证码按钮的倒计时：计时中按钮不可用并显示剩余秒数，结束后恢复
 */
public class TimeCount extends CountDownTimer {
	private Button mButton;
	private CharSequence mText;

	public TimeCount(long millisInFuture, long countDownInterval, Button button) {
		super(millisInFuture, countDownInterval);
		mButton = button;
		// The label at construction time is the one onFinish restores.
		mText = button.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mButton.setEnabled(false);
		// Integer division truncates, so 59500 ms shows as 59.
		mButton.setText(millisUntilFinished / 1000 + "秒");
	}

	@Override
	public void onFinish() {
		mButton.setText(mText);
		mButton.setEnabled(true);
	}
}
