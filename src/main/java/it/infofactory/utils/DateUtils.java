/*
 * Helpers that build a Date from calendar fields and format a count of seconds as minutes and
 * seconds.
 */
package it.infofactory.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static Date getDate(int year, int month, int day, int hour,
			int minute, int second) {
		final Calendar calendar = Calendar.getInstance();

		// Callers pass a 1-based month, while Calendar counts from 0; passing 3 gives March.
		calendar.set(year, month - 1, day, hour, minute, second);
		// Clears the milliseconds, which getInstance leaves set to the current time.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static String printTime(int seconds) {
		int sec = seconds % 60;
		int min = seconds / 60;

		// Minutes are not wrapped into hours: 125 gives "2:05" and 3700 gives "61:40".
		return min + ":" + String.format("%02d", sec);
	}
}
