/*
 * Converts a date field's text into a date. Blank text gives null. Otherwise the text is parsed
 * with the field's pattern, in a time zone taken from the field or else from the template header.
 * A parse failure does not throw: it returns the original value with a localized error.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.BGDate;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;

import java.text.ParseException;
import java.util.TimeZone;

/**
 * Dates: read by the field's INBOUND_PATTERN (else PATTERN) in the field's or template's TIMEZONE;
 * a field without pattern keeps the text.
 */
public class StandardDateFormatter extends StandardFormatterBase
{
 public StandardDateFormatter(TranslatorInfo translatorInfo)
 {
  super(translatorInfo);
 }

 @Override
 public FormatResult format(Object value, Field field)
 {
  String s = text(value);
  if (s == null || s.trim().length() == 0)
   return new FormatResult(null);
  // INBOUND_PATTERN wins over PATTERN. With neither set, the text itself is returned untouched and
  // no error is recorded.
  String pattern = (field == null) ? null : field.getInboundPattern();
  if (pattern == null || pattern.length() == 0)
   pattern = (field == null) ? null : field.getPattern();
  if (pattern == null || pattern.length() == 0)
   return new FormatResult(s);
  String tz = attr(field, "TIMEZONE");
  if (tz == null)
   tz = header("TIMEZONE");
  try
  {
   return new FormatResult(BGDate.parse(s.trim(), pattern, (tz == null) ? null : TimeZone.getTimeZone(tz)));
  }
  catch (ParseException | IllegalArgumentException e)
  {
   return error("ERR_INVALID_DATE_", value, field);
  }
 }
}
