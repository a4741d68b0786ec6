package com.norsalor.bridgegate.scheduler;

import java.io.Serializable;
import java.text.ParseException;

import org.quartz.CronExpression;

/**
 * Holds the seven fields of a Quartz cron expression (seconds, minutes, hours, day of month,
 * month, day of week, year) for the "ADVANCED" schedules; toString gives the expression.
 */
public class CronExprBuilder implements Serializable {

	private static final long serialVersionUID = 1L;

	private String seconds = "0";
	private String minutes = "0";
	private String hours = "*";
	private String dayOfMonth = "*";
	private String month = "*";
	private String dayOfWeek = "?";
	private String year = "*";

	/**
	 * Takes the fields from a cron string ("0 0/5 * * * ? *"); the year may be left out. The string
	 * must be a valid Quartz expression, else a ParseException is thrown and nothing changes.
	 */
	public void setToCronString(String cron) throws ParseException {
		if (cron == null) {
			throw new ParseException("Empty cron expression", 0);
		}
		CronExpression.validateExpression(cron);
		String[] f = cron.trim().split("\\s+");
		if (f.length < 6 || f.length > 7) {
			throw new ParseException("Cron expression must have 6 or 7 fields: " + cron, 0);
		}
		seconds = f[0];
		minutes = f[1];
		hours = f[2];
		dayOfMonth = f[3];
		month = f[4];
		dayOfWeek = f[5];
		year = f.length == 7 ? f[6] : "*";
	}

	public String getSeconds() {
		return seconds;
	}

	public void setSeconds(String seconds) {
		this.seconds = seconds;
	}

	public String getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	public String getHours() {
		return hours;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public String getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(String dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(String dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	@Override
	public String toString() {
		return seconds + " " + minutes + " " + hours + " " + dayOfMonth + " " + month + " " + dayOfWeek + " " + year;
	}
}
