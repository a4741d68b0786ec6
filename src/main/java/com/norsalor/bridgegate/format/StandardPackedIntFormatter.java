/*
 * Decodes packed-decimal text into a Long, taking one ISO-8859-1 byte per character with no
 * trimming. Every high half byte adds a decimal digit, and so does every low half byte except the
 * last, which is the sign. The status container is only stored here and handed back by its getter.
 */
package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.workflow.StatusContainer;

import java.nio.charset.StandardCharsets;

/**
 * Packed decimal (COMP-3): each byte (the characters as ISO-8859-1 bytes) holds two digits, the
 * last half byte the sign (D is negative, C/F positive).
 */
public class StandardPackedIntFormatter extends StandardFormatterBase
{
 private final StatusContainer statusContainer;

 public StandardPackedIntFormatter(TranslatorInfo translatorInfo, StatusContainer statusContainer)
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
  if (s == null || s.length() == 0)
   return new FormatResult(null);
  byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
  long result = 0;
  for (int i = 0; i < bytes.length; i++)
  {
   int hi = (bytes[i] >> 4) & 0x0F;
   int lo = bytes[i] & 0x0F;
   if (hi > 9)
    return error("ERR_INVALID_PACKED_DECIMAL_", value, field);
   result = result * 10 + hi;
   if (i < bytes.length - 1)
   {
    if (lo > 9)
     return error("ERR_INVALID_PACKED_DECIMAL_", value, field);
    result = result * 10 + lo;
   }
   else
   {
    // The final half byte must be 0xA to 0xF. D and B make the result negative; the others leave
    // it positive. For example, bytes 0x12 0x3D give -123.
    if (lo < 0x0A)
     return error("ERR_INVALID_PACKED_DECIMAL_", value, field);
    if (lo == 0x0D || lo == 0x0B)
     result = -result;
   }
  }
  return new FormatResult(Long.valueOf(result));
 }
}
