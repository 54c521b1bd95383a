/*
 * Shows a date relative to the current day in the device's default time zone and locale.
 * dayDistance sorts the date as today, yesterday, this year or other, and the two public methods
 * map those cases to date-only or date-and-time patterns. A new SimpleDateFormat is built for each
 * call because that class keeps mutable state.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;

import cn.com.talletia.app.zel.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times of chats and messages shown relative to today.
 */
public class Utils {

	/** 0 today, 1 yesterday, 2 earlier this year, 3 an earlier year (or the future). */
	private static int dayDistance(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// Days are compared by year and day of year, not by 24-hour spans, so a message from 23:50
		// seen at 00:05 already counts as yesterday.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			return 0;
		}
		Calendar yesterday = Calendar.getInstance();
		// Subtracting a day rolls over the year, so on 1 January the last day of the previous year
		// still counts as yesterday.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			return 1;
		}
		// before(now) sends dates later this year to case 3, so they show with the full year.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && then.before(now)) {
			return 2;
		}
		return 3;
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * Chat list / message list: "HH:mm" today, "yesterday", "MM-dd" this year, else "yyyy-MM-dd".
	 */
	public static String timeShowCompareNowMain(Date date, Context context) {
		if (date == null) {
			return "";
		}
		switch (dayDistance(date)) {
		case 0:
			return format("HH:mm", date);
		case 1:
			// Without a context the localized "yesterday" string cannot be read, so the month-day
			// form is used.
			return context != null ? context.getString(R.string.yesterday) : format("MM-dd", date);
		case 2:
			return format("MM-dd", date);
		default:
			return format("yyyy-MM-dd", date);
		}
	}

	/**
	 * Inside a chat: "HH:mm" today, "yesterday HH:mm", "MM-dd HH:mm" this year, else
	 * "yyyy-MM-dd HH:mm".
	 */
	public static String showTimeCompareNow(Date date, Context context) {
		if (date == null) {
			return "";
		}
		switch (dayDistance(date)) {
		case 0:
			return format("HH:mm", date);
		case 1:
			// Without a context the label becomes "MM-dd " with its trailing space, and the time
			// follows it.
			return (context != null ? context.getString(R.string.yesterday) + " " : format("MM-dd ", date))
					+ format("HH:mm", date);
		case 2:
			return format("MM-dd HH:mm", date);
		default:
			return format("yyyy-MM-dd HH:mm", date);
		}
	}
}
