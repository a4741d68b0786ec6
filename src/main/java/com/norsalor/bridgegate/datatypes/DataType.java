package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.Serializable;
import java.util.HashMap;

/**
 * How outbound data of a file type is written: the type string (DELIMITED, CSV, FIXED_LENGTH, XML,
 * JSON, EDI, ...) answers the is... questions; values are joined with the field delimiter (quoted
 * for CSV), XML loops and fields become elements (with the XML attributes of their attribute list),
 * JSON loops objects. The written text gathers in a
 * buffer that flush hands out.
 */
public class DataType implements IDataType, Serializable
{
 private static final long serialVersionUID = 1L;

 private String dataType = "DELIMITED";
 private String fieldDelimiter = ",";
 private String wfItemId;
 private boolean processRecordRealTime;
 private final StringBuffer buffer = new StringBuffer();
 private final HashMap<String,Integer> dataTypeErrors = new HashMap<String,Integer>();
 protected transient Loop currentLoop;
 protected transient StatusContainer statusContainer;

 public DataType()
 {
  super();
 }

 public DataType(String dataType)
 {
  this();
  setDataType(dataType);
 }

 /**
  * The data type of a template file type; SDF means FIXED_LENGTH, XLS means EXCEL, and an unknown
  * or missing type is DELIMITED.
  */
 public static DataType getDataType(String fileType)
 {
  String t = (fileType == null || fileType.trim().length() == 0) ? "DELIMITED" : fileType.trim().toUpperCase();
  if ("SDF".equals(t))
   t = "FIXED_LENGTH";
  else if ("XLS".equals(t))
   t = "EXCEL";
  if ("EDI".equals(t))
   return new EDIDataType();
  DataType dt = "GRAPHQL".equals(t) ? new GraphQLDataType() : new DataType();
  dt.setDataType(t);
  return dt;
 }

 @Override
 public String getDataTypeString() { return dataType; }

 @Override
 public void setDataType(String dt) { this.dataType = (dt == null) ? "DELIMITED" : dt.toUpperCase(); }

 public String getFieldDelimiter() { return fieldDelimiter; }
 public void setFieldDelimiter(String fieldDelimiter) { this.fieldDelimiter = (fieldDelimiter == null) ? "" : fieldDelimiter; }

 @Override
 public void init(Loop loop)
 {
  this.currentLoop = loop;
 }

 @Override
 public void init(Loop loop, StatusContainer sc)
 {
  this.currentLoop = loop;
  this.statusContainer = sc;
 }

 /** The text written so far; the buffer is emptied. */
 @Override
 public String flush(WFSession wfSession, IAdapter gateRef)
 {
  return flush(wfSession, gateRef, false);
 }

 @Override
 public String flush(WFSession wfSession, IAdapter gateRef, boolean isFlat)
 {
  synchronized (buffer)
  {
   String s = buffer.toString();
   buffer.setLength(0);
   return s;
  }
 }

 /** The field's value as written for this type (quoted for CSV when it holds delimiter or quote; in JSON a string, or a number for an INTEGER or FLOAT field). */
 @Override
 public String processFields(Field field)
 {
  String v = (field.getValue() == null) ? "" : field.getValue();
  if (isXML())
   return field.getDontEscapeXML() ? v : escapeXML(v);
  if (isJSON())
   return (("INTEGER".equals(field.getFieldType()) || "FLOAT".equals(field.getFieldType())) && v.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) ? v : TextUtil.quoteJSON(v);
  if ((isCSV() || field.isQuoteData()) && (field.isQuoteData() || v.contains(fieldDelimiter) || v.contains("\"") || v.contains("\n")))
   return getQuoteChar() + v.replace("\"", "\"\"") + getQuoteChar();
  return v;
 }

 @Override
 public boolean appendDelimiter()
 {
  return !(isXML() || isJSON() || isFIXED_LENGTH() || isDATABASE());
 }

 @Override
 public void append(StringBuffer inBuffer, String value)
 {
  if (value != null)
   inBuffer.append(value);
  if (inBuffer != buffer && value != null)
   synchronized (buffer) { buffer.append(value); }
 }

 @Override
 public void appendDelimiter(StringBuffer inBuffer, String value)
 {
  if (appendDelimiter())
   append(inBuffer, (value == null) ? fieldDelimiter : value);
 }

 @Override
 public String openLoop(Loop loop)
 {
  String name = loopName(loop);
  if (isXML())
   return (name == null) ? "" : "<" + name + ">";
  if (isJSON())
   return (name == null) ? "{" : "\"" + name + "\":{";
  return "";
 }

 @Override
 public String closeLoop(Loop loop)
 {
  String name = loopName(loop);
  if (isXML())
   return (name == null) ? "" : "</" + name + ">";
  if (isJSON())
   return "}";
  return "";
 }

 private String loopName(Loop loop)
 {
  if (loop == null)
   return null;
  if (loop.getElementName() != null && loop.getElementName().length() > 0)
   return loop.getElementName();
  return loop.getDescription();
 }

 @Override
 public String createLoop(String loopName, Field field)
 {
  if (isXML())
   return "<" + loopName + xmlAttributes(field) + ">";
  if (isJSON())
   return "\"" + loopName + "\":[";
  return "";
 }

 @Override
 public String closeLoop(String loopName, Field field)
 {
  if (isXML())
   return "</" + loopName + ">";
  if (isJSON())
   return "]";
  return "";
 }

 /** A field as written: an XML element or a JSON member named by the field, else the value. */
 @Override
 public String closeField(String fieldValue, Field field)
 {
  String name = (field.getElementName() != null && field.getElementName().length() > 0) ? field.getElementName() : field.getName();
  if (isXML() && name != null)
   return "<" + name + xmlAttributes(field) + ">" + fieldValue + "</" + name + ">";
  if (isJSON() && name != null)
   return TextUtil.quoteJSON(name) + ":" + fieldValue;
  return fieldValue;
 }

 /** The field's XML attributes (its attribute list), each named by ATTRIBUTE_NAME, else ELEMENT_NAME, else NAME. */
 private static String xmlAttributes(Field field)
 {
  StringBuilder sb = new StringBuilder();
  for (Object o : (field == null) ? java.util.Collections.emptyList() : field.getAttributeList())
  {
   Field a = (Field) o;
   String name = (a.getAttribName() != null && a.getAttribName().length() > 0) ? a.getAttribName() : (a.getElementName() != null && a.getElementName().length() > 0) ? a.getElementName() : a.getName();
   sb.append(' ').append(name).append("=\"").append(escapeXML((a.getValue() == null) ? "" : a.getValue())).append('"');
  }
  return sb.toString();
 }

 @Override
 public String getQuoteChar()
 {
  return "\"";
 }

 @Override
 public String startRepeatingField(Field field)
 {
  return isJSON() ? "[" : "";
 }

 @Override
 public String closeRepeatingField(Field field)
 {
  return isJSON() ? "]" : "";
 }

 @Override
 public HashMap<String,Integer> getDataTypeErrors()
 {
  return dataTypeErrors;
 }

 /** Counts an error of the given kind. */
 public void addDataTypeError(String kind)
 {
  dataTypeErrors.merge(kind, 1, Integer::sum);
 }

 private static String escapeXML(String v)
 {
  return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
 }

 @Override public boolean isCSV() { return "CSV".equals(dataType); }
 @Override public boolean isDELIMITED() { return "DELIMITED".equals(dataType) || isCSV(); }
 @Override public boolean isMULTI_DELIMITED() { return "MULTI_DELIMITED".equals(dataType); }
 @Override public boolean isMergeSubLoop(Loop loop) { return false; }
 @Override public boolean isEXCEL() { return "EXCEL".equals(dataType); }
 @Override public boolean isEDI() { return "EDI".equals(dataType); }
 @Override public boolean isFIXED_LENGTH() { return "FIXED_LENGTH".equals(dataType); }
 @Override public boolean isBYTE_DELIMITED() { return "BYTE_DELIMITED".equals(dataType); }
 @Override public boolean isDATABASE() { return "DATABASE".equals(dataType); }
 @Override public boolean isGraphQL() { return "GRAPHQL".equals(dataType); }
 @Override public boolean isSERVLET() { return "SERVLET".equals(dataType); }
 @Override public boolean isXML() { return "XML".equals(dataType); }
 @Override public boolean isNVP() { return "NVP".equals(dataType); }
 @Override public boolean isJSON() { return "JSON".equals(dataType); }
 @Override public boolean isSalesForce() { return "SALESFORCE".equals(dataType); }
 @Override public boolean isNCPDP() { return "NCPDP".equals(dataType); }
 @Override public boolean isHL7() { return "HL7".equals(dataType); }

 @Override public void setProcessRecordRealTime(boolean b) { this.processRecordRealTime = b; }
 @Override public boolean processRecordRealTime() { return processRecordRealTime; }
 @Override public String getWfItemId() { return wfItemId; }
 @Override public void setWfItemId(String wfItemId) { this.wfItemId = wfItemId; }
 @Override public boolean isStreaming() { return false; }

 @Override
 public String toString()
 {
  return dataType;
 }
}
