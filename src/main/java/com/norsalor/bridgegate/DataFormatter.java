package com.norsalor.bridgegate;

import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.DataFormatUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Formats data for output by the settings of an outbound field: dates by PATTERN (in TIMEZONE),
 * numbers (FLOAT, INTEGER) by a number PATTERN with PRECISION and ROUND, and every value cut or
 * padded to LENGTH when the data type is fixed-length (FILLCHAR, JUSTIFY). Problems are collected
 * in the error list. A field's SUBSTRING (portioning) and MASK (alpha mask) are applied by DataFormatUtil.
 */
public class DataFormatter
{
 private final IDataType dataType;
 private final Map templateHeader;
 private final StatusContainer statusContainer;
 private final WFSession wfSession;
 private final List<String> errors = new ArrayList<String>();

 public DataFormatter()
 {
  this(null, new HashMap(), null, null);
 }

 public DataFormatter(IDataType dataType, Map templateHeader, StatusContainer statusContainer, WFSession wfSession)
 {
  this.dataType = dataType;
  this.templateHeader = (templateHeader == null) ? new HashMap() : templateHeader;
  this.statusContainer = statusContainer;
  this.wfSession = wfSession;
 }

 public List<String> getErrors()
 {
  return errors;
 }

 public StatusContainer getStatusContainer()
 {
  return statusContainer;
 }

 public WFSession getWfSession()
 {
  return wfSession;
 }

 /** The first value, or the second when the first is null. */
 public static Object nvl(Object value, Object ifNull)
 {
  return (value == null) ? ifNull : value;
 }

 /** Where a field is: its record and map name, for messages. */
 public String formatRecordInfo(Field field)
 {
  if (field == null)
   return "[]";
  String rec = (field.getOutboundRecordName() != null) ? field.getOutboundRecordName() : field.getRecordType();
  return "[" + ((rec == null) ? "" : rec) + "/" + ((field.getMapName() == null) ? field.getName() : field.getMapName()) + "]";
 }

 public String getData(Object data, Field field)
 {
  return getData(data, field, false);
 }

 /**
  * The output text of a value for a field. A CONSTANT field without data gives its VALUE; a list
  * gives its first element.
  */
 public String getData(Object data, Field field, boolean mappingFromInboundXML)
 {
  if (field == null)
   return (data == null) ? "" : data.toString();
  if (data instanceof List<?> l)
   data = l.isEmpty() ? null : l.get(0);
  if (data == null && "CONSTANT".equals(field.getFieldType()))
   data = field.getValue();
  String attrPattern = attr(field, "PATTERN");
  String result;
  try
  {
   if (data instanceof Date)
    result = formatDate((Date) data, field, attrPattern);
   else if (data != null && data.toString().trim().length() > 0 && ("FLOAT".equals(field.getFieldType()) || "INTEGER".equals(field.getFieldType()) || data instanceof Number)
     && (attrPattern != null && attrPattern.length() > 0 || field.getPrecision() != null))
   {
    int precision = parseInt(field.getPrecision(), -1);
    result = formatFloat(data.toString(), -1, null, null, attrPattern, false, precision, field.isRound());
   }
   else
    result = (data == null) ? "" : data.toString();
   // the field's portioning (SUBSTRING) and alpha mask (MASK), applied as the Workbench tries them out
   if (data != null)
    result = new DataFormatUtil().mask(new DataFormatUtil().getSubString(result, attr(field, "SUBSTRING"), null), attr(field, "MASK"));
  }
  catch (Exception e)
  {
   errors.add(LocalizedText.encodeKey("ERR_FORMATTING_FIELD_") + formatRecordInfo(field) + " [" + data + "] " + e.getMessage());
   result = (data == null) ? "" : data.toString();
  }
  return fitLength(result, field);
 }

 private String formatDate(Date date, Field field, String pattern)
 {
  if (pattern == null || pattern.length() == 0)
   pattern = "yyyyMMdd";
  SimpleDateFormat f = new SimpleDateFormat(pattern);
  String tz = attr(field, "TIMEZONE");
  if (tz != null)
   f.setTimeZone(TimeZone.getTimeZone(tz));
  else if (date instanceof BGDate && ((BGDate) date).getTimeZone() != null)
   f.setTimeZone(((BGDate) date).getTimeZone());
  return f.format(date);
 }

 /**
  * Cuts or pads the value to the field's LENGTH for fixed-length output (or when the field asks
  * to be padded); cutting is an error when the field reports truncation.
  */
 private String fitLength(String value, Field field)
 {
  int length = parseInt(field.getLength(), -1);
  boolean fixed = dataType != null && dataType.isFIXED_LENGTH();
  if (length < 0 || !(fixed || field.isPadNumericData()))
   return value;
  if (value.length() > length)
  {
   if (field.reportTruncationError())
    errors.add(LocalizedText.encodeKey("ERR_DATA_TRUNCATED_") + formatRecordInfo(field) + " [" + value + "]");
   return value.substring(0, length);
  }
  String fill = attr(field, "FILLCHAR");
  char fillChar = (fill == null || fill.length() == 0) ? (isNumeric(field) ? '0' : ' ') : fill.charAt(0);
  String justify = attr(field, "JUSTIFY");
  if (justify == null)
   justify = isNumeric(field) ? "LEFT" : "RIGHT";
  return padString(value, length, fillChar, justify);
 }

 private static boolean isNumeric(Field field)
 {
  return "FLOAT".equals(field.getFieldType()) || "INTEGER".equals(field.getFieldType());
 }

 /**
  * Pads the text to the length with the fill character: "LEFT" puts the padding on the left (so
  * "5" becomes "005"), anything else on the right. Longer text is returned as it is.
  */
 public String padString(String value, int length, char fillChar, String padSide)
 {
  String v = (value == null) ? "" : value;
  if (v.length() >= length)
   return v;
  StringBuilder pad = new StringBuilder();
  for (int i = v.length(); i < length; i++)
   pad.append(fillChar);
  return "LEFT".equalsIgnoreCase(padSide) ? pad + v : v + pad;
 }

 /**
  * Formats a number: with a pattern by DecimalFormat, else with the given precision (decimals);
  * ROUND rounds half up, otherwise extra decimals are cut. A length above zero pads (fill
  * character, justify LEFT/RIGHT) or, with padNumeric false, leaves the text as is.
  * A value that is not a number throws NumberFormatException.
  */
 public String formatFloat(String data, int length, String fillChar, String justify, String pattern, boolean padNumeric,
   int precision, boolean round)
 {
  BigDecimal d = new BigDecimal(data.trim().replace(",", ""));
  if (precision >= 0)
   d = d.setScale(precision, round ? RoundingMode.HALF_UP : RoundingMode.DOWN);
  String result;
  if (pattern != null && pattern.length() > 0)
  {
   DecimalFormat df = new DecimalFormat(pattern);
   df.setRoundingMode(round ? RoundingMode.HALF_UP : RoundingMode.DOWN);
   result = df.format(d);
  }
  else
   result = d.toPlainString();
  if (length > 0 && (padNumeric || result.length() < length))
  {
   char fc = (fillChar == null || fillChar.length() == 0) ? '0' : fillChar.charAt(0);
   result = padString(result, length, fc, (justify == null) ? "LEFT" : justify);
  }
  return result;
 }

 private static String attr(Field field, String key)
 {
  Object o = field.getTemplateAttribs().get(key);
  return (o == null) ? null : o.toString();
 }

 private static int parseInt(String s, int dflt)
 {
  try
  {
   return (s == null || s.trim().length() == 0) ? dflt : Integer.parseInt(s.trim());
  }
  catch (NumberFormatException e)
  {
   return dflt;
  }
 }
}
