/*
 * Parses whole-number text into a Long or a BigInteger, after trimming and moving a trailing sign
 * to the front, so "42-" becomes -42. Invalid text returns the input unchanged with an error.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;

import java.math.BigInteger;

/**
 * Whole numbers: blanks are empty (null); a leading or trailing sign is allowed; anything else is
 * an error.
 */
public class StandardIntegerFormatter extends StandardFormatterBase
{
 public StandardIntegerFormatter(TranslatorInfo translatorInfo)
 {
  super(translatorInfo);
 }

 @Override
 public FormatResult format(Object value, Field field)
 {
  String s = text(value);
  if (s == null || s.trim().length() == 0)
   return new FormatResult(null);
  s = s.trim();
  if (s.endsWith("-") || s.endsWith("+"))
   s = s.charAt(s.length() - 1) + s.substring(0, s.length() - 1);
  try
  {
   BigInteger b = new BigInteger(s.startsWith("+") ? s.substring(1) : s);
   // A value whose bitLength is under 64 fits in a long and comes back as a Long. 2^63, whose
   // bitLength is 64, stays a BigInteger.
   return new FormatResult(b.bitLength() < 64 ? (Object) Long.valueOf(b.longValue()) : b);
  }
  catch (NumberFormatException e)
  {
   return error("ERR_NOT_AN_INTEGER_", value, field);
  }
 }
}
