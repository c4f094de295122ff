/*
 * A single process-wide handler that, once installed, turns an uncaught exception into a report,
 * prints it, saves it under AppLife/crash/ on external storage, and then passes the exception to
 * the handler that was installed before it.
 */
package cn.selnelin.utils;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：把异常信息保存到SD卡(AppLife/crash/)，再交给系统原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	/**
	 * The default handler from before installation; when it is null, the crash is not passed on.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getCrashHandler() {
		return INSTANCE;
	}

	public void InitCrashHandler(Context context) {
		// Kept so the version name can be read when a crash is reported.
		mContext = context;
		// 已经安装过时不再重复记录(否则会把自己当成原来的处理器)
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while building or saving the report is swallowed so the earlier handler
		// still runs.
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String info = "thread:" + thread.getName() + "\r\n"
					+ "version:" + VersionInfo.get(mContext) + "\r\n"
					+ sw.toString();
			SamDebug.println(info);
			// The millisecond timestamp gives each report its own file name.
			RWFile.WriteFile1("AppLife/crash/",
					"crash-" + System.currentTimeMillis() + ".txt", info);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
