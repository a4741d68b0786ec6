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
 private final ArrayList outTemplateParsers = new ArrayList();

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
 public ArrayList getOutTemplateParsers()
 {
  return outTemplateParsers;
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
