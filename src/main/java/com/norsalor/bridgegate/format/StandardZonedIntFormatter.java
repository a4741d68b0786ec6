/*
 * Decodes zoned-decimal text into a Long. All characters before the last are parsed as plain
 * digits, and the last character carries both a digit and the sign, so "12J" gives 12*10+1 = 121,
 * negated to -121. A last character outside the overpunch set, or leading text that is not a
 * number, returns the input with an error.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.workflow.StatusContainer;

/**
 * Zoned decimal with an overpunched sign in the last character: '{' and 'A'..'I' are +0..+9,
 * '}' and 'J'..'R' are -0..-9; a plain digit is positive.
 */
public class StandardZonedIntFormatter extends StandardFormatterBase
{
 private final StatusContainer statusContainer;

 public StandardZonedIntFormatter(TranslatorInfo translatorInfo, StatusContainer statusContainer)
 {
  super(translatorInfo);
  this.statusContainer = statusContainer;
 }

 public StatusContainer getStatusContainer()
 {
  return statusContainer;
 }

 @Override
 public FormatResult format(Object value, Field field)
 {
  String s = text(value);
  if (s == null || s.trim().length() == 0)
   return new FormatResult(null);
  s = s.trim();
  char last = s.charAt(s.length() - 1);
  String digits = s.substring(0, s.length() - 1);
  int lastDigit;
  boolean negative = false;
  if (last >= '0' && last <= '9')
   lastDigit = last - '0';
  else if (last == '{')
   lastDigit = 0;
  else if (last >= 'A' && last <= 'I')
   lastDigit = last - 'A' + 1;
  else if (last == '}')
  {
   lastDigit = 0;
   negative = true;
  }
  else if (last >= 'J' && last <= 'R')
  {
   lastDigit = last - 'J' + 1;
   negative = true;
  }
  else
   return error("ERR_INVALID_ZONED_DECIMAL_", value, field);
  try
  {
   // When the input has only one character, the leading digits are empty and count as 0. So "{"
   // gives 0 and "R" gives -9.
   long v = ((digits.length() == 0) ? 0 : Long.parseLong(digits)) * 10 + lastDigit;
   return new FormatResult(Long.valueOf(negative ? -v : v));
  }
  catch (NumberFormatException e)
  {
   return error("ERR_INVALID_ZONED_DECIMAL_", value, field);
  }
 }
}
