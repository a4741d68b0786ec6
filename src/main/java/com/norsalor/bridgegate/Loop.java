/*
 * Describes one outbound loop whose settings live in an attribute map. Most getters read that map
 * on each call, and setters write back to it, removing a key when given null, so the map always
 * reflects what would be saved. setAttribs also derives cached state from the map: the description
 * and name, single, isResetLoop, emptyLoopAction and the error type list. The field list is an
 * ordered mix of items. getFields, getSessionVarNames and hastChildLoopRecursive walk it in
 * different depths. clone copies the lists and deep-copies the fields and nested loops,
 * re-pointing their parent loop at the copy.
 */
package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A loop (a record) of an outbound template: it is written once for each source record named by
 * TYPE / LOOP_SOURCE_NAME, or once when single. Its settings are the attributes read from the
 * template; its field list holds fields, nested loops, comments and conditional fields in order.
 */
public class Loop extends TemplateItem implements Cloneable, Serializable
{
 private static final long serialVersionUID = 1L;

 /** What an empty JSON/XML loop writes. */
 public enum EmptyLoopAction
 {
  /**
   * These names must match EMPTY_ACTION exactly, because setAttribs uses the case-sensitive
   * valueOf.
   */
  EMPTY, SUPPRESS, NULL
 }

 /**
  * A HashMap passed to setAttribs is stored as given, not copied, so changes made through the
  * setters show in the caller's map.
  */
 private HashMap attribs = new HashMap();
 /**
  * Holds Field, Loop, ConditionalFields and other items such as comments, in output order.
  */
 private ArrayList fieldList = new ArrayList();
 private ArrayList xmlAttributeList = new ArrayList();
 private ArrayList attributeList = new ArrayList();
 private ArrayList editRuleList = new ArrayList();
 private ArrayList recordRules = new ArrayList();
 private ArrayList errorTypeList = new ArrayList();
 private ArrayList sortKeyList = new ArrayList();
 private Field field;
 private Field fieldForLoopOverValue;
 private Record inboundMappingRecord;
 private boolean nullLoop;
 /**
  * Derived from LOOP in setAttribs or set by setIsSingle. It keeps its prior value when LOOP is
  * absent.
  */
 private boolean single;
 private boolean hasChildLoops;
 private EmptyLoopAction emptyLoopAction = EmptyLoopAction.EMPTY;

 public String description;
 public boolean isHeader;
 public boolean isTrailer;
 public boolean isResetLoop;
 /** Whether items of the loop map from the inbound records it loops over (the Workbench resets it when they change). */
 public boolean hasMapping;

 public Loop()
 {
  super();
 }

 public Loop(Map attribs)
 {
  this();
  // A HashMap is used as is, any other Map is copied, and null becomes an empty map.
  setAttribs((attribs instanceof HashMap) ? (HashMap) attribs : (attribs == null) ? new HashMap() : new HashMap(attribs));
 }

 /** Takes the loop's template attributes. */
 public void setAttribs(HashMap attribs)
 {
  this.attribs = (attribs == null) ? new HashMap() : attribs;
  // The name changes only when DESCRIPTION is present; otherwise the previous name is kept.
  description = getAttrib("DESCRIPTION");
  if (description != null)
   setName(description);
  String loop = getAttrib("LOOP");
  if (loop != null)
   single = "SINGLE".equalsIgnoreCase(loop);
  isResetLoop = isTrue("LOOP_RESET");
  String ea = getAttrib("EMPTY_ACTION");
  if (ea != null)
  {
   try
   {
    // Case-sensitive, so "suppress" is logged as unknown and the current action stays in place.
    emptyLoopAction = EmptyLoopAction.valueOf(ea);
   }
   catch (IllegalArgumentException e)
   {
    Log.warn(Loop.class, "Unknown EMPTY_ACTION " + ea);
   }
  }
  String et = getAttrib("ERROR_TYPE");
  // The list is rebuilt only when ERROR_TYPE is non-empty, e.g. "A, ,B" gives [A, B]. When the
  // attribute is missing or empty, the existing list is kept.
  if (et != null && et.length() > 0)
  {
   errorTypeList = new ArrayList();
   for (String s : et.split(","))
    if (s.trim().length() > 0)
     errorTypeList.add(s.trim());
  }
 }

 public HashMap getAttribs()
 {
  return attribs;
 }

 private String getAttrib(String key)
 {
  Object o = attribs.get(key);
  // Non-string values are returned as their text; the interned copy lets callers compare values
  // cheaply.
  return (o == null) ? null : o.toString().intern();
 }

 private void setAttrib(String key, String value)
 {
  // Removing the key on null keeps unset settings out of the map rather than storing null.
  if (value == null)
   attribs.remove(key);
  else
   attribs.put(key, value);
 }

 private boolean isTrue(String key)
 {
  // A missing attribute counts as false, and the comparison ignores case.
  return "TRUE".equalsIgnoreCase(getAttrib(key));
 }

 public boolean isNullLoop() { return nullLoop; }
 public void setNullLoop(boolean nullLoop) { this.nullLoop = nullLoop; }

 /** The source record type of the loop. */
 public String getType() { return getAttrib("TYPE"); }
 public void setType(String type) { setAttrib("TYPE", type); }

 public String getElementName() { return getAttrib("ELEMENT_NAME"); }
 public void setElementName(String name) { setAttrib("ELEMENT_NAME", name); }

 public String getFileType() { return getAttrib("FILE_TYPE"); }
 public void setFileType(String fileType) { setAttrib("FILE_TYPE", fileType); }

 /** The template attributes of the loop, as read and written. */
 public HashMap getAttribMap() { return attribs; }

 /** The GraphQL operation of the loop: query, mutation or subscription. */
 public String getOperation() { return getAttrib("OPERATION"); }
 public void setOperation(String operation) { setAttrib("OPERATION", operation); }

 public String getDescription() { return description; }

 public void setDescription(String description)
 {
  this.description = description;
  setAttrib("DESCRIPTION", description);
 }

 public String getParentString() { return getAttrib("PARENT"); }
 public void setParentString(String parent) { setAttrib("PARENT", parent); }

 /** The parent string with the loop's own source type appended. */
 public String getFullParentString()
 {
  String p = getParentString();
  String t = getType();
  // A parent that is null, empty or "NONE" yields the type alone; parent "A" with type "B" yields
  // A, separator, B. A null type leaves the parent alone.
  if (p == null || p.length() == 0 || "NONE".equals(p))
   return t;
  return (t == null) ? p : p + Record.PARENT_SEPARATOR + t;
 }

 /** The descriptions of the enclosing loops, outermost first, joined by U+001E. */
 public String getOutboundParentString(Loop loop)
 {
  StringBuilder sb = new StringBuilder();
  // The walk starts from the parent of the loop passed in, not this one, and stops at a null loop.
  // Loops without a description are skipped.
  Loop p = (loop == null) ? null : loop.getParentLoop();
  while (p != null && !p.isNullLoop())
  {
   if (p.getDescription() != null)
   {
    if (sb.length() > 0)
     sb.insert(0, Record.PARENT_SEPARATOR);
    // Each step prepends its text, so for the chain Root > Order > Line, starting from Line, the
    // result is Root, separator, Order.
    sb.insert(0, p.getDescription());
   }
   p = p.getParentLoop();
  }
  return sb.toString();
 }

 public String getStatement() { return getAttrib("STATEMENT"); }
 public boolean getOnStatementErrorInsertUpdate() { return isTrue("ON_STATEMENT_ERROR_FLIP"); }
 public boolean getCheckFieldChange() { return isTrue("UNIQUE"); }

 public String getLoopSourceName() { return getAttrib("LOOP_SOURCE_NAME"); }
 public String getLoopSourceRepetitionIndex() { return getAttrib("LOOP_SOURCE_REPETITION_INDEX"); }
 public boolean getLoopSourceMappedFromInboundXMLAttribute() { return isTrue("MAPPED_FROM_XML_ATTRIBUTE"); }

 public String getWfItemId() { return getAttrib("WF_ITEM_ID"); }
 public String getWfItemLocation() { return getAttrib("WF_ITEM_LOCATION"); }
 public String getTableName() { return getAttrib("TABLE_NAME"); }
 public String getDatabaseSchema() { return getAttrib("SCHEMA_NAME"); }

 public boolean isSingle() { return single; }

 /** "SINGLE" (or "TRUE") makes the loop write once. */
 public void setIsSingle(String single)
 {
  // Anything but "SINGLE" or "TRUE" (any case), including null, makes the loop multiple. The
  // attribute is always rewritten as SINGLE or MULTI.
  this.single = "SINGLE".equalsIgnoreCase(single) || "TRUE".equalsIgnoreCase(single);
  setAttrib("LOOP", this.single ? "SINGLE" : "MULTI");
 }

 /** Records are delimited automatically unless AUTO_DELIMIT is FALSE. */
 public boolean getUseAutoRecordDelimiter() { return !"FALSE".equalsIgnoreCase(getAttrib("AUTO_DELIMIT")); }
 public boolean isCountLoops() { return isTrue("LOOP_COUNT"); }
 public boolean isProcessLast() { return isTrue("PROCESS_LAST"); }
 public boolean isGlobalCountSegments() { return isTrue("GLOBAL_SEGMENT_COUNT"); }
 public boolean isCountSegments() { return isTrue("SEGMENT_COUNT"); }
 public boolean isXMLRecord() { return isTrue("XML_RECORD"); }
 public String getSegmentId() { return getAttrib("SEGMENT_ID"); }
 public String getPositionNumber() { return getAttrib("POSITION_NUMBER"); }
 public String getLoopId() { return getAttrib("LOOP_ID"); }
 public void setSegmentId(String id) { setAttrib("SEGMENT_ID", id); }
 public void setPositionNumber(String pos) { setAttrib("POSITION_NUMBER", pos); }
 public void setLoopId(String id) { setAttrib("LOOP_ID", id); }

 public String getSequence() { return getAttrib("SEQUENCE"); }
 public String getArea() { return getAttrib("EDI_AREA"); }
 public boolean isSuppressArray() { return isTrue("SUPPRESS_ARRAY"); }
 public boolean isSuppressArrayNameAndBraces() { return isTrue("SUPPRESS_ARRAY_NAME"); }
 public boolean isSuppressBraces() { return isTrue("SUPPRESS_BRACES"); }
 public boolean isSuppressArrayNameOnly() { return isTrue("SUPPRESS_ARRAY_NAME_ONLY"); }

 /**
  * These setters store an explicit "FALSE" rather than removing the key.
  */
 public void setSuppressArray(boolean b) { setAttrib("SUPPRESS_ARRAY", b ? "TRUE" : "FALSE"); }
 public void setSuppressArrayNameAndBraces(boolean b) { setAttrib("SUPPRESS_ARRAY_NAME", b ? "TRUE" : "FALSE"); }
 public void setSuppressBraces(boolean b) { setAttrib("SUPPRESS_BRACES", b ? "TRUE" : "FALSE"); }
 public void setSuppressArrayNameOnly(boolean b) { setAttrib("SUPPRESS_ARRAY_NAME_ONLY", b ? "TRUE" : "FALSE"); }

 public String getSourceType() { return getAttrib("SOURCE_TYPE"); }
 public String getSourceTypeParent() { return getAttrib("SOURCE_PARENT"); }
 public void setSourceType(String sourceType) { setAttrib("SOURCE_TYPE", sourceType); }
 public void setSourceTypeParent(String parent) { setAttrib("SOURCE_PARENT", parent); }
 public void setLoopSourceName(String name) { setAttrib("LOOP_SOURCE_NAME", name); }
 public void setLoopSourceRepetitionIndex(String index) { setAttrib("LOOP_SOURCE_REPETITION_INDEX", index); }

 public EmptyLoopAction getEmptyLoopAction() { return emptyLoopAction; }

 public void setEmptyLoopAction(EmptyLoopAction action)
 {
  // Null falls back to EMPTY, the same default the field starts with.
  this.emptyLoopAction = (action == null) ? EmptyLoopAction.EMPTY : action;
 }

 public ArrayList getErrorTypeList() { return errorTypeList; }
 /**
  * Null becomes an empty list, so getErrorTypesAsString never iterates null.
  */
 public void setErrorTypeList(ArrayList errorTypeList) { this.errorTypeList = (errorTypeList == null) ? new ArrayList() : errorTypeList; }

 /** The error types joined by commas. */
 public String getErrorTypesAsString()
 {
  // [A, B] gives "A,B", and an empty list gives "".
  StringBuilder sb = new StringBuilder();
  for (Object o : errorTypeList)
  {
   if (sb.length() > 0)
    sb.append(",");
   sb.append(o);
  }
  return sb.toString();
 }

 public ArrayList getFieldList() { return fieldList; }
 public void setFieldList(ArrayList fieldList) { this.fieldList = fieldList; }
 public ArrayList getXMLAttributeList() { return xmlAttributeList; }
 public ArrayList getAttributeList() { return attributeList; }
 public ArrayList getEditRuleList() { return editRuleList; }
 public void addRule(EditRule rule) { editRuleList.add(rule); }
 public ArrayList getRecordRules() { return recordRules; }
 public ArrayList getSortKeyList() { return sortKeyList; }

 /** The loop's hidden field (the field that holds the looped-over value). */
 public Field getField() { return field; }
 public void setField(Field field) { this.field = field; }

 /** The hidden field is saved when it carries a map name or a value. */
 public boolean saveHiddenField()
 {
  // A hidden field counts as worth saving when either its map name or its value is non-empty.
  return field != null && ((field.getMapName() != null && field.getMapName().length() > 0)
    || (field.getValue() != null && field.getValue().length() > 0));
 }

 public Field getFieldForLoopOverValue() { return fieldForLoopOverValue; }
 public void setFieldForLoopOverValue(Field field) { this.fieldForLoopOverValue = field; }

 public Record getInboundMappingRecord() { return inboundMappingRecord; }
 public void setInboundMappingRecord(Record record) { this.inboundMappingRecord = record; }

 public boolean hasChildLoops() { return hasChildLoops; }
 public void setHasChildLoops(boolean hasChildLoops) { this.hasChildLoops = hasChildLoops; }

 /** True when a loop appears anywhere below this loop. */
 public boolean hastChildLoopRecursive()
 {
  // Checks the direct items, plus the two branch lists of each ConditionalFields found directly in
  // this list.
  for (Object o : fieldList)
  {
   if (o instanceof Loop)
    return true;
   if (o instanceof ConditionalFields)
   {
    ConditionalFields cf = (ConditionalFields) o;
    for (Object c : cf.getFieldList())
     if (c instanceof Loop)
      return true;
    for (Object c : cf.getElseFieldList())
     if (c instanceof Loop)
      return true;
   }
  }
  return false;
 }

 /** A loop with no fields and no nested loops. */
 public boolean isEmpty()
 {
  // Nested loops live in fieldList, so a loop holding only child loops is not empty.
  return fieldList.isEmpty() && field == null;
 }

 /** The names of session variables that the fields of this loop and its nested loops use. */
 public List getSessionVarNames()
 {
  ArrayList ret = new ArrayList();
  for (Object o : fieldList)
  {
   // SESSION fields with a map name are collected, duplicates are dropped, and the order of first
   // appearance is kept. The walk recurses into nested loops but not into ConditionalFields.
   if (o instanceof Field)
   {
    Field f = (Field) o;
    if ("SESSION".equals(f.getFieldType()) && f.getMapName() != null && !ret.contains(f.getMapName()))
     ret.add(f.getMapName());
   }
   else if (o instanceof Loop)
   {
    for (Object n : ((Loop) o).getSessionVarNames())
     if (!ret.contains(n))
      ret.add(n);
   }
  }
  return ret;
 }

 /** Only the fields of this loop, in order (no nested loops). */
 public List<Field> getFields()
 {
  List<Field> ret = new ArrayList<Field>();
  for (Iterator i = fieldList.iterator(); i.hasNext();)
  {
   Object o = i.next();
   // Nested loops, comments and ConditionalFields are left out.
   if (o instanceof Field)
    ret.add((Field) o);
  }
  return ret;
 }

 @Override
 public Object clone()
 {
  try
  {
   // super.clone is shallow, so every list below is replaced to keep the copy from sharing the
   // original's lists.
   Loop l = (Loop) super.clone();
   l.attribs = new HashMap(attribs);
   l.fieldList = new ArrayList();
   for (Object o : fieldList)
   {
    // Fields and loops are cloned and re-parented to the copy; all other items are shared with the
    // original.
    if (o instanceof Field)
    {
     Field f = (Field) ((Field) o).clone();
     f.setParentLoop(l);
     l.fieldList.add(f);
    }
    else if (o instanceof Loop)
    {
     Loop c = (Loop) ((Loop) o).clone();
     c.setParentLoop(l);
     l.fieldList.add(c);
    }
    else
     l.fieldList.add(o);
   }
   // These lists are new, but their elements are the original's objects.
   l.xmlAttributeList = new ArrayList(xmlAttributeList);
   l.attributeList = new ArrayList(attributeList);
   l.editRuleList = new ArrayList(editRuleList);
   l.recordRules = new ArrayList(recordRules);
   l.errorTypeList = new ArrayList(errorTypeList);
   l.sortKeyList = new ArrayList(sortKeyList);
   // The hidden field is cloned, while fieldForLoopOverValue and inboundMappingRecord still refer
   // to the original's objects.
   if (field != null)
    l.field = (Field) field.clone();
   return l;
  }
  catch (CloneNotSupportedException e)
  {
   throw new IllegalStateException(e);
  }
 }

 @Override
 public String toString()
 {
  // A loop without a description prints as "null".
  return String.valueOf(description);
 }

 /** The description, with the loop's type, source and field count when detailed. */
 public String toString(boolean detailed)
 {
  if (!detailed)
   return toString();
  // Prints, for example, "Orders [TYPE=ORD, SOURCE=null, PARENT=NONE, items=3]".
  return description + " [TYPE=" + getType() + ", SOURCE=" + getLoopSourceName() + ", PARENT=" + getParentString()
    + ", items=" + fieldList.size() + "]";
 }
}
