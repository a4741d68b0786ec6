package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A field of a template. Its settings are the attributes read from the template (MAPNAME,
 * FIELDTYPE, LENGTH, PATTERN, ...), kept in one map so a template is written back as it was read;
 * the value is the data the field holds while a file is parsed or written.
 */
public class Field extends TemplateItem implements Cloneable, Serializable
{
 private static final long serialVersionUID = 1L;

 private HashMap attribs;
 private String value;
 private int fieldNumber;
 private Record parentRecord;
 private ArrayList editRuleList = new ArrayList();
 private ArrayList attributeList = new ArrayList();
 private HashMap codeListAdditions = new HashMap();
 private ArrayList codeListDeletions = new ArrayList();
 private boolean inboundMappingForFieldFound;
 private boolean reportTruncationError;
 private boolean inFieldGroup;
 private String outboundRecordName;

 public Field()
 {
  this(new HashMap());
 }

 public Field(Map attribs)
 {
  super();
  this.attribs = (attribs instanceof HashMap) ? (HashMap) attribs : new HashMap(attribs == null ? new HashMap() : attribs);
  this.value = getAttrib("VALUE");
  String name = getAttrib("NAME");
  setName(name != null ? name : getAttrib("MAPNAME"));
 }

 private String getAttrib(String key)
 {
  Object o = attribs.get(key);
  return (o == null) ? null : o.toString().intern();
 }

 private void setAttrib(String key, String val)
 {
  if (val == null)
   attribs.remove(key);
  else
   attribs.put(key, val);
 }

 private boolean isAttribTrue(String key)
 {
  return "TRUE".equalsIgnoreCase(getAttrib(key)) || "Y".equalsIgnoreCase(getAttrib(key));
 }

 /** The attributes as written to a template. */
 public HashMap getTemplateAttribs()
 {
  return attribs;
 }

 /**
  * A copy of the attributes; structure-only output leaves out mapping and runtime settings.
  */
 public HashMap getTemplateAttribs(boolean structOnly)
 {
  HashMap hm = new HashMap(attribs);
  if (structOnly)
  {
   hm.remove("VALUE");
   hm.remove("IN_MAPNAME");
   hm.remove("IN_PARENT");
  }
  return hm;
 }

 public String getValue() { return value; }
 public void setValue(String value) { this.value = value; }

 public String getMapName() { return getAttrib("MAPNAME"); }
 public void setMapName(String mapName) { setAttrib("MAPNAME", mapName); }

 /** Sets the map name and the item name together. */
 public void setFieldName(String fieldName)
 {
  setMapName(fieldName);
  setName(fieldName);
 }

 public String getFieldType() { return getAttrib("FIELDTYPE"); }
 public void setFieldType(String fieldType) { setAttrib("FIELDTYPE", fieldType); }

 public String getLength() { return getAttrib("LENGTH"); }
 public void setLength(String length) { setAttrib("LENGTH", length); }

 public String getPattern() { return getAttrib("PATTERN"); }
 public void setPattern(String pattern) { setAttrib("PATTERN", pattern); }

 public String getInboundPattern() { return getAttrib("INBOUND_PATTERN"); }
 public void setInboundPattern(String pattern) { setAttrib("INBOUND_PATTERN", pattern); }

 public String getDescr() { return getAttrib("DESCRIPTION"); }
 public void setDescr(String descr) { setAttrib("DESCRIPTION", descr); }

 public String getElementName() { return getAttrib("ELEMENT_NAME"); }
 public void setElementName(String elementName) { setAttrib("ELEMENT_NAME", elementName); }

 public String getElementID() { return getAttrib("ELEMENT_ID"); }
 public void setElementID(String elementId) { setAttrib("ELEMENT_ID", elementId); }

 public String getOutboundName() { return getAttrib("OUTBOUND_NAME"); }
 public void setOutboundName(String name) { setAttrib("OUTBOUND_NAME", name); }

 public String getOutboundRecordName() { return outboundRecordName; }
 public void setOutboundRecordName(String name) { this.outboundRecordName = name; }

 public String getColumnName() { return getAttrib("COLUMN_NAME"); }
 public void setColumnName(String columnName) { setAttrib("COLUMN_NAME", columnName); }

 public String getTableName() { return getAttrib("TABLE_NAME"); }
 public void setTableName(String tableName) { setAttrib("TABLE_NAME", tableName); }

 public String getArgName() { return getAttrib("ARGNAME"); }
 public void setArgName(String argName) { setAttrib("ARGNAME", argName); }

 public String getArgType() { return getAttrib("ARGTYPE"); }

 public String getAttribName() { return getAttrib("ATTRIBUTE_NAME"); }

 /** An XML attribute field (it has an ATTRIBUTE_NAME or IS_ATTRIBUTE is TRUE). */
 public boolean isAttribute()
 {
  return isAttribTrue("IS_ATTRIBUTE") || (getAttribName() != null && getAttribName().length() > 0);
 }

 public String getRecordType() { return getAttrib("RECORD_TYPE"); }
 public void setRecordType(String recordType) { setAttrib("RECORD_TYPE", recordType); }

 public String getParent() { return getAttrib("PARENT"); }
 public void setParent(String parent) { setAttrib("PARENT", parent); }

 /** The parent string of the field: the record types down to and including its record. */
 public String getParentStringSimple()
 {
  if (parentRecord != null && parentRecord.getRecordType() != null && !"NONE".equals(parentRecord.getRecordType()))
   return parentRecord.getParentStringSimpleRecursive();
  String p = getParent();
  return (p == null) ? "" : p;
 }

 /** The parent string an inbound mapping (IN_PARENT) names, else the field's own. */
 public String getInMappingParentStringForAI()
 {
  String p = getAttrib("IN_PARENT");
  return (p != null) ? p : getParentStringSimple();
 }

 /** For a field inside a field group, the name of the group; else null. */
 public String getParentFieldName()
 {
  return getAttrib("PARENT_FIELD_NAME");
 }

 public Record getParentRecord() { return parentRecord; }

 public void setParentRecord(Record parentRecord)
 {
  this.parentRecord = parentRecord;
  inFieldGroup = parentRecord instanceof FieldGroup;
 }

 public boolean isInFieldGroup() { return inFieldGroup; }

 public int getFieldNumber() { return fieldNumber; }
 public void setFieldNumber(int fieldNumber) { this.fieldNumber = fieldNumber; }

 /** How often the field repeats (for constants: its length); 0 when not set. */
 public int getRepeat()
 {
  try
  {
   String r = getAttrib("REPEAT");
   return (r == null || r.trim().length() == 0) ? 0 : Integer.parseInt(r.trim());
  }
  catch (NumberFormatException e)
  {
   return 0;
  }
 }

 public void setRepeat(int repeat) { setAttrib("REPEAT", String.valueOf(repeat)); }
 public void setRepeat(String repeat) { setAttrib("REPEAT", repeat); }

 public boolean isRepeatingField() { return isAttribTrue("REPEATING"); }
 public boolean isRequired() { return isAttribTrue("REQUIRED"); }
 public boolean getReportField() { return isAttribTrue("REPORT_FIELD"); }
 public boolean isLogField() { return isAttribTrue("LOG_FIELD"); }
 public boolean isXML() { return isAttribTrue("XML"); }
 public boolean getWriteToResponse() { return isAttribTrue("WRITE_TO_RESPONSE"); }
 public boolean getDontEscapeXML() { return isAttribTrue("DONT_ESCAPE_XML"); }

 public boolean isQuoteData() { return isAttribTrue("QUOTE_DATA"); }
 public boolean isTrimData() { return isAttribTrue("TRIM"); }
 public void setQuoteData(boolean quote) { setAttrib("QUOTE_DATA", quote ? "TRUE" : "FALSE"); }

 public void setPrecision(String precision) { setAttrib("PRECISION", precision); }
 public String getPrecision() { return getAttrib("PRECISION"); }

 public void setRound(boolean round) { setAttrib("ROUND", round ? "TRUE" : "FALSE"); }
 public boolean isRound() { return isAttribTrue("ROUND"); }

 public void setPadNumericData(boolean pad) { setAttrib("PAD_NUMERIC_DATA", pad ? "TRUE" : "FALSE"); }
 public boolean isPadNumericData() { return isAttribTrue("PAD_NUMERIC_DATA"); }

 public void setInNameSpace(String ns) { setAttrib("NAMESPACE", ns); }
 public String getInNameSpace() { return getAttrib("NAMESPACE"); }

 public String getWfItemId() { return getAttrib("WF_ITEM_ID"); }

 /**
  * The workflow key of the called workflow item: account, group and workflow joined by '/'; a
  * called workflow is of the session's account (ACCOUNT_NAME).
  */
 public String getWfItemWFKey()
 {
  String group = getAttrib("CALL_WORKFLOW_GROUP");
  String wf = getAttrib("CALL_WORKFLOW");
  if (wf == null)
   return null;
  return (group == null || group.length() == 0) ? wf : SessionBase.getAttribute("ACCOUNT_NAME") + "/" + group + "/" + wf;
 }

 public String getWfItemLocation() { return getAttrib("WF_ITEM_LOCATION"); }
 public void setWfItemLocation(String location) { setAttrib("WF_ITEM_LOCATION", location); }

 public void saveCalledWorkFlow(String workflow) { setAttrib("CALL_WORKFLOW", workflow); }
 public void saveCalledWorkFlowGroup(String group) { setAttrib("CALL_WORKFLOW_GROUP", group); }

 /** A field mapped from an inbound template (it names IN_MAPNAME). */
 public boolean isInboundItem()
 {
  String in = getAttrib("IN_MAPNAME");
  return in != null && in.length() > 0;
 }

 /** A map name that addresses an inbound value built at run time (a '*' wildcard or a ${...} name). */
 public boolean isInboundDynamicField(String mapName)
 {
  return mapName != null && (mapName.contains("*") || mapName.contains("${"));
 }

 /** Drops the inbound mapping of this field. */
 public void removeMapping()
 {
  attribs.remove("IN_MAPNAME");
  attribs.remove("IN_PARENT");
  inboundMappingForFieldFound = false;
 }

 public boolean isInboundMappingForFieldFound() { return inboundMappingForFieldFound; }
 public void setInboundMappingForFieldFound(boolean found) { this.inboundMappingForFieldFound = found; }

 public boolean reportTruncationError() { return reportTruncationError; }
 public void setReportTruncationError(boolean report) { this.reportTruncationError = report; }

 public ArrayList getEditRuleList() { return editRuleList; }

 /** XML attributes written with this field (outbound). */
 public ArrayList getAttributeList() { return attributeList; }

 public HashMap getCodeListAdditions() { return codeListAdditions; }
 public void setCodeListAdditions(HashMap additions) { this.codeListAdditions = (additions == null) ? new HashMap() : additions; }

 public ArrayList getCodeListDeletions() { return codeListDeletions; }
 public void setCodeListDeletions(ArrayList deletions) { this.codeListDeletions = (deletions == null) ? new ArrayList() : deletions; }

 @Override
 public Object clone()
 {
  try
  {
   Field f = (Field) super.clone();
   f.attribs = new HashMap(attribs);
   f.editRuleList = new ArrayList(editRuleList);
   f.attributeList = new ArrayList(attributeList);
   if (codeListAdditions != null)
    f.codeListAdditions = new HashMap(codeListAdditions);
   if (codeListDeletions != null)
    f.codeListDeletions = new ArrayList(codeListDeletions);
   return f;
  }
  catch (CloneNotSupportedException e)
  {
   Log.exception(Field.class, e);
   throw new IllegalStateException(e);
  }
 }

 @Override
 public String toString()
 {
  return getMapName() + "=" + value;
 }
}
