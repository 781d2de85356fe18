/*
 * Formats epoch milliseconds as day.month.two-digit-year, as hour:minute, or as both, using the
 * English locale and the default time zone; each long-based formatter returns "(empty)" for 0. Two
 * variants compare the value's calendar day with today's, using dayKey, to shorten the text.
 * getRelativeTime turns a Date into a phrase relative to now.
 */
package de.daltezo.casacontrolpremiumv2.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	private static String getDateFormat() {
		return "dd.MM.yy";
	}

	private static String getHourFormat() {
		return "HH:mm";
	}

	public static String shortDateFormat(long lDate) {
		String sShortDate;
		if (lDate == 0)
			sShortDate = "(empty)";
		else {
			// A new formatter is built on each call with the pattern dd.MM.yy; the long is
			// formatted as milliseconds since the epoch.
			SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat(), Locale.ENGLISH);
			sShortDate = sdf.format(lDate);
		}

		return sShortDate;
	}

	public static String hourFormat(long lDate) {
		String sShortDate;
		if (lDate == 0)
			sShortDate = "(empty)";
		else {
			SimpleDateFormat sdf = new SimpleDateFormat(getHourFormat(), Locale.ENGLISH);
			sShortDate = sdf.format(lDate);
		}

		return sShortDate;
	}

	public static String fullDateFormat(long lDate) {
		String sShortDate;
		if (lDate == 0)
			sShortDate = "(empty)";
		else {
			SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat() + " " + getHourFormat(), Locale.ENGLISH);
			sShortDate = sdf.format(lDate);
		}

		return sShortDate;
	}

	/**
	 * If the timestamp falls on today's calendar day only the time is shown; otherwise date and
	 * time are shown. One Calendar is reused, first set to the message time and then to now.
	 */
	public static String fullDateFormatMessage(long lDate) {
		String sShortDate;
		if (lDate == 0)
			sShortDate = "(empty)";
		else {
			SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat() + " " + getHourFormat(), Locale.ENGLISH);
			SimpleDateFormat sdfHour = new SimpleDateFormat(getHourFormat(), Locale.ENGLISH);
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(lDate));
			int dayMessage = dayKey(cal);
			cal.setTime(new Date());
			int dayToday = dayKey(cal);
			if (dayMessage == dayToday) {
				sShortDate = sdfHour.format(lDate);

			} else {
				sShortDate = sdf.format(lDate);
			}
		}

		return sShortDate;
	}

	public static String fullDateFormat2(long lDate) {
		String sShortDate;
		if (lDate == 0)
			sShortDate = "(empty)";
		else {
			SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat() + " " + getHourFormat(), Locale.ENGLISH);
			SimpleDateFormat sdfHour = new SimpleDateFormat(getHourFormat(), Locale.ENGLISH);
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(lDate));
			int dayMessage = dayKey(cal);
			cal.setTime(new Date());
			int dayToday = dayKey(cal);
			// Calendar.add handles month and year boundaries, so yesterday's key is correct even
			// on the first day of a year.
			cal.add(Calendar.DAY_OF_MONTH, -1);
			int dayYesterday = dayKey(cal);
			if (dayMessage == dayToday) {
				// For today a fixed prefix is followed by the time. Yesterday uses a different
				// prefix, and older days use date and time.
				sShortDate = "\u0420\u040e\u0420\u00b5\u0420\u0456\u0420\u0455\u0420\u0491\u0420\u0405\u0421\u040f, " + sdfHour.format(lDate);
			} else if (dayMessage == dayYesterday) {
				sShortDate = "\u0420\u2019\u0421\u2021\u0420\u00b5\u0421\u0402\u0420\u00b0, " + sdfHour.format(lDate);
			} else {
				sShortDate = sdf.format(lDate);
			}
		}

		return sShortDate;
	}

	/**
	 * The calendar's year and day of the year as one number, equal only for the same calendar day.
	 */
	private static int dayKey(Calendar cal) {
		return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Within one minute of now, in either direction, this returns "just now". Otherwise it returns
	 * the system relative-span text at minute resolution, showing date and year with an
	 * abbreviated month. A null date throws NullPointerException.
	 */
	public static CharSequence getRelativeTime(Date result) {
		long now = System.currentTimeMillis();
		CharSequence timeString = "just now";
		if (Math.abs(now - result.getTime()) > DateUtils.MINUTE_IN_MILLIS)
			timeString = DateUtils.getRelativeTimeSpanString(result.getTime(), now, DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
		return timeString;
	}

}
