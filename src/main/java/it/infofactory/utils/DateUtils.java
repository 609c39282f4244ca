package it.infofactory.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static Date getDate(int year, int month, int day, int hour,
			int minute, int second) {
		final Calendar kCalendar = Calendar.getInstance();

		// Calendar months are zero-based, so callers pass 1 to 12 and this subtracts one.
		kCalendar.set(year, month - 1, day, hour, minute, second);
		kCalendar.set(Calendar.MILLISECOND, 0);
		return kCalendar.getTime();
	}

	public static String printTime(int Seconds) {
		String result = "";
		// For 125 this gives "2:05"; minutes are not wrapped into hours.
		int sec = Seconds % 60;
		int min = Seconds / 60;

		result = min + ":" + String.format("%02d", sec);

		return result;
	}
}
