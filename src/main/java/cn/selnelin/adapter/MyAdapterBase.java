/*
 * Abstract base adapter that keeps its Activity so subclasses can get the application object, cast
 * to MainApplication.
 */
package cn.selnelin.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import cn.selnelin.application.MainApplication;

public abstract class MyAdapterBase extends BaseAdapter {
    private Activity activity;
    public MyAdapterBase(Activity activity) {
        this.activity = activity;
    }

    public MainApplication getMyApplication() {
        return (MainApplication) activity.getApplication();
    }

}
