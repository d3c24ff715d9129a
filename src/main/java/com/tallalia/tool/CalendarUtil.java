/*
 * Converts between Date and Calendar; the Calendar uses the default time zone and locale.
 */
package com.tallalia.tool;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期和Calendar之间的转换
 *
 */
public class CalendarUtil
{
	public static Calendar getLongCalendar(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	public static Date getLongDate(Calendar cal)
	{
		return cal.getTime();
	}
}
