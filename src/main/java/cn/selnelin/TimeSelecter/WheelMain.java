/*
 * Drives the NumberPicker wheels of an inflated layout for year, month and day, plus hour and
 * minute when hasTime is set. initDateTimePicker passes the input through a Calendar, sets the
 * ranges and values, hides the time wheels when hasTime is false, and keeps the day wheel's
 * maximum matched to the chosen month. getTime and getTime1 rebuild a Calendar from the wheels and
 * format it, returning "" for times that are already past.
 */
package cn.selnelin.TimeSelecter;

import android.view.View;
import android.widget.NumberPicker;

import cn.selnelin.applife.R;

import java.util.Calendar;

/**
 * timepicker布局里的年月日(和时分)滚轮
 */
public class WheelMain {
	/** 屏幕高度，由调用者设置 */
	public int screenheight;
	/**
	 * When false, the hour and minute wheels are hidden and read as 0.
	 */
	private boolean hasTime;
	private NumberPicker wv_year, wv_month, wv_day, wv_hours, wv_mins;

	public WheelMain(View view, boolean hasTime) {
		this.hasTime = hasTime;
		wv_year = (NumberPicker) view.findViewById(R.id.year);
		wv_month = (NumberPicker) view.findViewById(R.id.month);
		wv_day = (NumberPicker) view.findViewById(R.id.day);
		wv_hours = (NumberPicker) view.findViewById(R.id.hour);
		wv_mins = (NumberPicker) view.findViewById(R.id.min);
	}

	/** month从0开始；超出范围的值(如24点)顺延 */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		Calendar c = Calendar.getInstance();
		// Calendar is lenient by default, so out-of-range values roll over: December 31 at hour 24
		// becomes January 1 of the next year at hour 0.
		c.set(year, month, day, h, m, 0);
		// The year wheel spans ten years on each side of the normalised year.
		wv_year.setMinValue(c.get(Calendar.YEAR) - 10);
		wv_year.setMaxValue(c.get(Calendar.YEAR) + 10);
		wv_year.setValue(c.get(Calendar.YEAR));
		wv_month.setMinValue(1);
		wv_month.setMaxValue(12);
		wv_month.setValue(c.get(Calendar.MONTH) + 1);
		wv_day.setMinValue(1);
		// The day wheel's maximum is the real length of the chosen month, such as 28 or 29 for
		// February.
		wv_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
		wv_day.setValue(c.get(Calendar.DAY_OF_MONTH));
		wv_hours.setMinValue(0);
		wv_hours.setMaxValue(23);
		wv_hours.setValue(c.get(Calendar.HOUR_OF_DAY));
		wv_mins.setMinValue(0);
		wv_mins.setMaxValue(59);
		wv_mins.setValue(c.get(Calendar.MINUTE));
		if (!hasTime) {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}
		// 年、月变了，日的天数跟着变
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Day 1 is used so that set() cannot roll into the next month. When setMaxValue
				// lowers the maximum, NumberPicker clamps a larger current day, so day 31 becomes
				// 30 on moving to April. Only the year and month wheels trigger this.
				Calendar c = Calendar.getInstance();
				c.set(wv_year.getValue(), wv_month.getValue() - 1, 1);
				wv_day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
		};
		wv_year.setOnValueChangedListener(listener);
		wv_month.setOnValueChangedListener(listener);
	}

	private Calendar selected() {
		Calendar c = Calendar.getInstance();
		// The wheel month is 1-based and Calendar's is 0-based. Milliseconds keep the current
		// time's value, because set() does not clear them.
		c.set(wv_year.getValue(), wv_month.getValue() - 1, wv_day.getValue(),
				hasTime ? wv_hours.getValue() : 0, hasTime ? wv_mins.getValue() : 0, 0);
		return c;
	}

	/** 选中的日期时间，如“2015年03月08日14时30分”；已过去的时间返回"" */
	public String getTime() {
		Calendar c = selected();
		// Compared with the current instant. With hasTime false the selection is midnight, so
		// choosing today already counts as past and gives "".
		if (c.before(Calendar.getInstance())) {
			return "";
		}
		// All specifiers use argument 1, and tm, td, tH and tM are zero-padded to two digits.
		return String.format("%1$tY年%1$tm月%1$td日", c)
				+ (hasTime ? String.format("%1$tH时%1$tM分", c) : "");
	}

	/** 选中的日期，如“2015年03月08日”；今天以前的日期返回"" */
	public String getTime1() {
		Calendar c = selected();
		Calendar today = Calendar.getInstance();
		// Today at midnight. Zeroing milliseconds on both sides makes a selection of today compare
		// equal rather than earlier, so today returns its date.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.before(today)) {
			return "";
		}
		return String.format("%1$tY年%1$tm月%1$td日", c);
	}
}
