package com.norsalor.bridgegate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date with the time zone it was read in (or is to be written in).
 */
public class BGDate extends Date
{
 private static final long serialVersionUID = 1L;
 private TimeZone timeZone;

 public BGDate(long time, TimeZone timeZone)
 {
  super(time);
  this.timeZone = (timeZone == null) ? TimeZone.getDefault() : timeZone;
 }

 /** Reads text by a SimpleDateFormat pattern in the given time zone (the default one when null). */
 public static BGDate parse(String text, String pattern, TimeZone timeZone) throws ParseException
 {
  SimpleDateFormat f = new SimpleDateFormat(pattern);
  f.setLenient(false);
  TimeZone tz = (timeZone == null) ? TimeZone.getDefault() : timeZone;
  f.setTimeZone(tz);
  return new BGDate(f.parse(text).getTime(), tz);
 }

 public TimeZone getTimeZone()
 {
  return timeZone;
 }

 public void setTimeZone(TimeZone timeZone)
 {
  this.timeZone = timeZone;
 }

 /** The date written by a SimpleDateFormat pattern in its time zone. */
 public String format(String pattern)
 {
  SimpleDateFormat f = new SimpleDateFormat(pattern);
  f.setTimeZone(timeZone);
  return f.format(this);
 }
}
