// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.model.shared;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/** The same day at 00:00:00.000. */
	public static Date setTimeToZero(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** The whole days from the first date to the second: the 1st to the 31st of a month gives 30. */
	public static long daysBetween(Date from, Date to) {
		ZoneId zone = ZoneId.systemDefault();
		return ChronoUnit.DAYS.between(from.toInstant().atZone(zone).toLocalDate(), to.toInstant().atZone(zone).toLocalDate());
	}
}
