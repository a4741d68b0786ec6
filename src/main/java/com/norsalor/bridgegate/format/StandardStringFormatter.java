package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;

/**
 * Text values: trimmed when the field (TRIM) or the template (TRIMDATA) asks for it.
 */
public class StandardStringFormatter extends StandardFormatterBase
{
 public StandardStringFormatter(TranslatorInfo translatorInfo)
 {
  super(translatorInfo);
 }

 @Override
 public FormatResult format(Object value, Field field)
 {
  String s = text(value);
  if (s != null && ("TRUE".equalsIgnoreCase(attr(field, "TRIM")) || "TRUE".equalsIgnoreCase(header("TRIMDATA"))))
   s = s.trim();
  return new FormatResult(s);
 }
}
