package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What a parser needs of the inbound template: its header (delimiters, FILETYPE, the conditions
 * that identify records) and its body record tree.
 */
public class TranslatorInfo
{
 private final Map templateHeader;
 private final Record bodyRecord;
 private final ArrayList<OutputTemplateJSONParser> outTemplateParsers = new ArrayList<OutputTemplateJSONParser>();
 private Boolean largeTranslateOption = Boolean.FALSE;
 private boolean stopTranslatingOnError;
 private String groupRecType;
 private String lastGroupByVal;
 private String currentGroupByVal;

 public TranslatorInfo(Map templateHeader, Record bodyRecord)
 {
  this.templateHeader = (templateHeader == null) ? new HashMap() : templateHeader;
  this.bodyRecord = (bodyRecord == null) ? new Record() : bodyRecord;
 }

 public Map getTemplateHeader()
 {
  return templateHeader;
 }

 public Record getBodyRecord()
 {
  return bodyRecord;
 }

 /** The outbound template parsers that write the relations this translator reads. */
 public ArrayList<OutputTemplateJSONParser> getOutTemplateParsers()
 {
  return outTemplateParsers;
 }

 /** True when the translation writes a single outbound template and it is JSON. */
 public boolean isSingleOutboundJSON()
 {
  return outTemplateParsers.size() == 1 && outTemplateParsers.get(0).getTemplateHeader() != null
    && "JSON".equals(outTemplateParsers.get(0).getTemplateHeader().get("FILETYPE"));
 }

 /** Whether the relations are read as a large translation (handed on before complete). */
 public Boolean getLargeTranslateOption()
 {
  return largeTranslateOption;
 }

 public void setLargeTranslateOption(Boolean largeTranslateOption)
 {
  this.largeTranslateOption = largeTranslateOption;
 }

 /** Whether invalid inbound data stops the translation (the translate item's STOP_ON_FAILED_INBOUND). */
 public boolean isStopTranslatingOnError()
 {
  return stopTranslatingOnError;
 }

 public void setStopTranslatingOnError(boolean stopTranslatingOnError)
 {
  this.stopTranslatingOnError = stopTranslatingOnError;
 }

 /** The record type of the template's file header (HEADER_RECORD_TYPE); null for none. */
 public String getHeaderRecType()
 {
  return header("HEADER_RECORD_TYPE");
 }

 /** The record type of the template's file trailer (TRAILER_RECORD_TYPE); null for none. */
 public String getTrailerRecType()
 {
  return header("TRAILER_RECORD_TYPE");
 }

 private String header(String key)
 {
  Object o = templateHeader.get(key);
  return (o == null || o.toString().length() == 0) ? null : o.toString();
 }

 /**
  * The record type whose value groups the output (a new group is written each time it changes);
  * null when the output is not grouped.
  */
 public String getGroupRecType()
 {
  return groupRecType;
 }

 public void setGroupRecType(String groupRecType)
 {
  this.groupRecType = groupRecType;
 }

 /** The group value before the current one. */
 public String getLastGroupByVal()
 {
  return lastGroupByVal;
 }

 public String getCurrentGroupByVal()
 {
  return currentGroupByVal;
 }

 /** A group value was read: the current one becomes the last. */
 public void setGroupByVal(String value)
 {
  lastGroupByVal = currentGroupByVal;
  currentGroupByVal = value;
 }

 /** The conditions of the template that identify the given record type. */
 public ArrayList<Condition> getConditions(String recordType)
 {
  ArrayList<Condition> ret = new ArrayList<Condition>();
  Object o = templateHeader.get("CONDITIONLIST");
  if (o instanceof ArrayList && recordType != null)
  {
   for (Object c : (ArrayList) o)
    if (c instanceof Condition && recordType.equals(((Condition) c).getRecordType()))
     ret.add((Condition) c);
  }
  return ret;
 }
}
