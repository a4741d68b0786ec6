/*
 * Parses decimal text into a BigDecimal after dropping commas and moving a trailing sign to the
 * front, so "1,234-" becomes "-1234". Text that is not a number returns the input unchanged with
 * an error.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;

import java.math.BigDecimal;

/**
 * Decimal numbers: thousands separators (',') are dropped; without a decimal point a PRECISION
 * of the field gives the implied decimals (fixed-length data).
 */
public class StandardFloatFormatter extends StandardFormatterBase
{
 public StandardFloatFormatter(TranslatorInfo translatorInfo)
 {
  super(translatorInfo);
 }

 @Override
 public FormatResult format(Object value, Field field)
 {
  String s = text(value);
  if (s == null || s.trim().length() == 0)
   return new FormatResult(null);
  s = s.trim().replace(",", "");
  if (s.endsWith("-") || s.endsWith("+"))
   s = s.charAt(s.length() - 1) + s.substring(0, s.length() - 1);
  try
  {
   BigDecimal d = new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
   String precision = attr(field, "PRECISION");
   // Implied decimals apply only when the cleaned text has no point, IMPLIED_DECIMAL is TRUE and
   // PRECISION is set. For example, "12345" with PRECISION 2 becomes 123.45.
   if (!s.contains(".") && "TRUE".equalsIgnoreCase(attr(field, "IMPLIED_DECIMAL")) && precision != null)
    d = d.movePointLeft(Integer.parseInt(precision.trim()));
   return new FormatResult(d);
  }
  catch (NumberFormatException e)
  {
   return error("ERR_NOT_A_NUMBER_", value, field);
  }
 }
}
