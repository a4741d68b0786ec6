package com.norsalor.bridgegate.scheduler;

/**
 * Helpers between the schedule model and Quartz.
 */
public class QuartzImplUtils {

	/** The schedule's included days as comma-separated numbers, 1 = Sunday ... 7 = Saturday ("2,4,6"). */
	public static String genDayOfWeekString(Schedule sched) {
		StringBuilder sb = new StringBuilder();
		for (int day = 1; day <= 7; day++) {
			if (sched.getIncludeDays(day)) {
				if (sb.length() > 0) sb.append(",");
				sb.append(day);
			}
		}
		return sb.toString();
	}

	/** The included days as a Quartz day-of-week field ("MON,WED"); "*" when none is set. */
	public static String genCronDayOfWeek(Schedule sched) {
		String[] names = { null, "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		StringBuilder sb = new StringBuilder();
		for (int day = 1; day <= 7; day++) {
			if (sched.getIncludeDays(day)) {
				if (sb.length() > 0) sb.append(",");
				sb.append(names[day]);
			}
		}
		return sb.length() == 0 ? "*" : sb.toString();
	}
}
