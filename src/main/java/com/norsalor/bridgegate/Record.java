package com.norsalor.bridgegate;

import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A record of a template: its attributes (TYPE, PARENT, SEGMENT_ID, ...) as read from the template,
 * its fields (fields, field groups and comments in order), its child records and the rules,
 * clauses and query links that belong to it. Parent strings join record types with U+001E.
 */
public class Record extends TemplateItem implements Cloneable, Serializable
{
 private static final long serialVersionUID = 1L;
 public static final String PARENT_SEPARATOR = "\u001e";

 private HashMap<String,String> attribs = new HashMap<String,String>();
 private String recordType;
 private String parent;
 private String segmentId;
 private String positionNumber;
 private String loopId;
 private String queryType;
 private String queryValue;
 private Field field;
 private Record parentRecord;
 private IDataType dataType;
 private ArrayList<TemplateItem> fieldList = new ArrayList<TemplateItem>();
 private ArrayList<Record> recordList = new ArrayList<Record>();
 private ArrayList editRuleList = new ArrayList();
 private ArrayList recordRules = new ArrayList();
 private ArrayList clauseList = new ArrayList();
 private ArrayList queryLinkList = new ArrayList();
 private ArrayList<HashMap> tableList = new ArrayList<HashMap>();
 private ArrayList recordMappingsForGUI = new ArrayList();

 public Record()
 {
  super();
 }

 public Record(HashMap<String,String> attribs)
 {
  this();
  setAttribs(attribs);
 }

 /**
  * Takes the attributes read from a template; the record type comes from TYPE (or RECORD_TYPE).
  */
 public void setAttribs(HashMap<String,String> attribs)
 {
  this.attribs = (attribs == null) ? new HashMap<String,String>() : attribs;
  String type = this.attribs.get("TYPE");
  if (type == null)
   type = this.attribs.get("RECORD_TYPE");
  if (type != null)
   recordType = type;
  if (this.attribs.get("PARENT") != null)
   parent = this.attribs.get("PARENT");
  if (this.attribs.get("SEGMENT_ID") != null)
   segmentId = this.attribs.get("SEGMENT_ID");
  if (this.attribs.get("POSITION") != null)
   positionNumber = this.attribs.get("POSITION");
  if (this.attribs.get("LOOP_ID") != null)
   loopId = this.attribs.get("LOOP_ID");
 }

 public HashMap<String,String> getAttribs()
 {
  return attribs;
 }

 /**
  * Writes the current state back into the attribute map.
  */
 public void fillAttribs()
 {
  // a record (not a field group) built with a name only, as the SQL import builds it, is of the type its name tells
  putAttrib("TYPE", (recordType == null && !(this instanceof FieldGroup) && getName().length() > 0) ? getName() : recordType);
  putAttrib("PARENT", parent);
  putAttrib("SEGMENT_ID", segmentId);
  putAttrib("POSITION", positionNumber);
  putAttrib("LOOP_ID", loopId);
 }

 private void putAttrib(String key, String value)
 {
  if (value != null)
   attribs.put(key, value);
  else
   attribs.remove(key);
 }

 /**
  * A copy of the refreshed attributes; structure-only output keeps only the structural ones.
  */
 public HashMap getFreshAttribs(boolean structOnly)
 {
  fillAttribs();
  HashMap<String,String> hm = new HashMap<String,String>(attribs);
  if (structOnly)
  {
   hm.keySet().retainAll(java.util.Arrays.asList("TYPE", "PARENT", "SEGMENT_ID", "POSITION", "LOOP_ID", "REPEATING", "NAME", "DESCRIPTION", "REQUIRED"));
  }
  return hm;
 }

 public String getRecordType()
 {
  return recordType;
 }

 public void setRecordType(String recordType)
 {
  this.recordType = recordType;
 }

 public String getParent()
 {
  return parent;
 }

 public void setParent(String parent)
 {
  this.parent = parent;
 }

 public String getSegmentId()
 {
  return segmentId;
 }

 public void setSegmentId(String segmentId)
 {
  this.segmentId = segmentId;
 }

 public String getPositionNumber()
 {
  return positionNumber;
 }

 public void setPositionNumber(String positionNumber)
 {
  this.positionNumber = positionNumber;
 }

 public String getLoopId()
 {
  return loopId;
 }

 public void setLoopId(String loopId)
 {
  this.loopId = loopId;
 }

 public String getQueryType()
 {
  return queryType;
 }

 public void setQueryType(String queryType)
 {
  this.queryType = queryType;
 }

 public String getQueryValue()
 {
  return queryValue;
 }

 public void setQueryValue(String queryValue)
 {
  this.queryValue = queryValue;
 }

 /** The record's own field (the value field of an XML element record). */
 public Field getField()
 {
  return field;
 }

 public void setField(Field field)
 {
  this.field = field;
 }

 public String getPattern()
 {
  return (field != null) ? field.getPattern() : attribs.get("PATTERN");
 }

 public String getFieldType()
 {
  return (field != null) ? field.getFieldType() : attribs.get("FIELD_TYPE");
 }

 public Record getParentRecord()
 {
  return parentRecord;
 }

 public void setParentRecord(Record parentRecord)
 {
  this.parentRecord = parentRecord;
 }

 public IDataType getDataType()
 {
  return dataType;
 }

 public void setDataType(IDataType dataType)
 {
  this.dataType = dataType;
 }

 public ArrayList<TemplateItem> getFieldList()
 {
  return fieldList;
 }

 public void setFieldList(ArrayList fieldList)
 {
  this.fieldList = fieldList;
 }

 public ArrayList<Record> getRecordList()
 {
  return recordList;
 }

 public void setRecordList(ArrayList<Record> recordList)
 {
  this.recordList = recordList;
 }

 public ArrayList getEditRuleList()
 {
  return editRuleList;
 }

 public void addRule(EditRule rule)
 {
  editRuleList.add(rule);
 }

 public ArrayList getRecordRules()
 {
  return recordRules;
 }

 public void setRecordRuleList(ArrayList recordRules)
 {
  this.recordRules = (recordRules == null) ? new ArrayList() : recordRules;
 }

 public ArrayList getClauseList()
 {
  return clauseList;
 }

 public void setClauseList(ArrayList clauseList)
 {
  this.clauseList = clauseList;
 }

 public ArrayList getQueryLinkList()
 {
  return queryLinkList;
 }

 public ArrayList<HashMap> getTableList()
 {
  return tableList;
 }

 /** Conditions (where-conditions) that the GUI shows as the mappings of this record. */
 public ArrayList getRecordMappingsForGUI()
 {
  return recordMappingsForGUI;
 }

 /**
  * The record types from the top record down to this record's parent, joined by U+001E;
  * a top record gives its PARENT ("NONE").
  */
 public String getParentStringSimple()
 {
  StringBuilder sb = new StringBuilder();
  Record p = parentRecord;
  while (p != null && p.getRecordType() != null && !"NONE".equals(p.getRecordType()))
  {
   if (sb.length() > 0)
    sb.insert(0, PARENT_SEPARATOR);
   sb.insert(0, p.getRecordType());
   p = p.getParentRecord();
  }
  if (sb.length() == 0)
   return (parent != null) ? parent : "NONE";
  return sb.toString();
 }

 /** The parent string including this record's own type. */
 public String getParentStringSimpleRecursive()
 {
  String ps = getParentStringSimple();
  if (ps == null || "NONE".equals(ps) || ps.length() == 0)
   return getRecordType();
  return ps + PARENT_SEPARATOR + getRecordType();
 }

 /**
  * The parent string of this record, or the given default when the record is a top record.
  */
 public String getParentString(String defaultParent)
 {
  String ps = getParentStringSimple();
  if (ps == null || ps.length() == 0 || "NONE".equals(ps))
   return defaultParent;
  return ps;
 }

 /** A direct child record with the given type. */
 public Record getRecordByType(String type)
 {
  if (type == null)
   return null;
  for (Record r : recordList)
  {
   if (type.equals(r.getRecordType()))
    return r;
  }
  return null;
 }

 /**
  * Searches the whole tree below this record for a record of the given type whose parent
  * matches: with singleLevel the direct PARENT is compared, else the full simple parent string.
  */
 public Record getRecordByType(String type, String parentString, boolean singleLevel)
 {
  if (type == null)
   return null;
  for (Record r : recordList)
  {
   if (type.equals(r.getRecordType()))
   {
    String p = singleLevel ? r.getParent() : r.getParentStringSimple();
    if (parentString == null || parentString.equals(p) || (singleLevel && parentString.equals(r.getParentStringSimple())))
     return r;
   }
   Record found = r.getRecordByType(type, parentString, singleLevel);
   if (found != null)
    return found;
  }
  return null;
 }

 /**
  * Like getRecordByType, but also searches the field groups of the records (a field group is a
  * record inside a record's field list).
  */
 public Record getRecordByTypeWithFieldGroup(String type, String parentString, boolean singleLevel)
 {
  Record r = getRecordByType(type, parentString, singleLevel);
  if (r != null)
   return r;
  for (TemplateItem item : fieldList)
  {
   if (item instanceof FieldGroup)
   {
    FieldGroup fg = (FieldGroup) item;
    if (type != null && type.equals(fg.getRecordType()))
     return fg;
    Record found = fg.getRecordByTypeWithFieldGroup(type, parentString, singleLevel);
    if (found != null)
     return found;
   }
  }
  for (Record child : recordList)
  {
   Record found = child.getRecordByTypeWithFieldGroup(type, parentString, singleLevel);
   if (found != null)
    return found;
  }
  return null;
 }

 /** A field or field group with the map name in this record or, failing that, in its child records. */
 public TemplateItem getChildByMapNameFromRecords(String mapName)
 {
  TemplateItem item = getChildByMapName(mapName);
  if (item != null)
   return item;
  for (Record child : recordList)
  {
   item = child.getChildByMapNameFromRecords(mapName);
   if (item != null)
    return item;
  }
  return null;
 }

 /** Depth-first search below root for the first record of the given type. */
 public Record getRecordByTypeDeep(Record root, String type)
 {
  if (root == null || type == null)
   return null;
  for (Record r : root.getRecordList())
  {
   if (type.equals(r.getRecordType()))
    return r;
   Record found = getRecordByTypeDeep(r, type);
   if (found != null)
    return found;
  }
  return null;
 }

 /** A field, field group or child record of this record named by the map name. */
 public TemplateItem getChildByMapName(String mapName)
 {
  if (mapName == null)
   return null;
  TemplateItem f = getFieldByMapName(mapName);
  if (f != null)
   return f;
  for (TemplateItem item : fieldList)
  {
   if (item instanceof FieldGroup && mapName.equals(((FieldGroup) item).getRecordType()))
    return item;
  }
  return getRecordByType(mapName);
 }

 /** A field of this record (also inside its field groups) with the given map name. */
 public Field getFieldByMapName(String mapName)
 {
  if (mapName == null)
   return null;
  if (field != null && mapName.equals(field.getMapName()))
   return field;
  for (TemplateItem item : fieldList)
  {
   if (item instanceof Field && mapName.equals(((Field) item).getMapName()))
    return (Field) item;
   if (item instanceof FieldGroup)
   {
    Field f = ((FieldGroup) item).getFieldByMapName(mapName);
    if (f != null)
     return f;
   }
  }
  return null;
 }

 /** Only fields (no comments), in template order, including the fields of field groups. */
 public List<Field> getAllFields()
 {
  List<Field> ret = new ArrayList<Field>();
  for (TemplateItem item : fieldList)
  {
   if (item instanceof Field)
    ret.add((Field) item);
   else if (item instanceof FieldGroup)
    ret.addAll(((FieldGroup) item).getAllFields());
  }
  return ret;
 }

 @Override
 public Object clone()
 {
  try
  {
   Record r = (Record) super.clone();
   r.attribs = new HashMap<String,String>(attribs);
   r.fieldList = new ArrayList<TemplateItem>();
   for (TemplateItem item : fieldList)
   {
    TemplateItem copy = item;
    if (item instanceof Field)
    {
     Field f = (Field) ((Field) item).clone();
     f.setParentRecord(r);
     copy = f;
    }
    else if (item instanceof FieldGroup)
    {
     FieldGroup fg = (FieldGroup) ((FieldGroup) item).clone();
     fg.setParentRecord(r);
     copy = fg;
    }
    r.fieldList.add(copy);
   }
   r.recordList = new ArrayList<Record>();
   for (Record child : recordList)
   {
    Record c = (Record) child.clone();
    c.setParentRecord(r);
    r.recordList.add(c);
   }
   if (field != null)
    r.field = (Field) field.clone();
   r.editRuleList = new ArrayList(editRuleList);
   r.recordRules = new ArrayList(recordRules);
   r.clauseList = new ArrayList(clauseList);
   r.queryLinkList = new ArrayList(queryLinkList);
   r.tableList = new ArrayList<HashMap>(tableList);
   r.recordMappingsForGUI = new ArrayList(recordMappingsForGUI);
   return r;
  }
  catch (CloneNotSupportedException e)
  {
   Log.exception(Record.class, e);
   throw new IllegalStateException(e);
  }
 }

 @Override
 public String toString()
 {
  return String.valueOf(recordType);
 }

 /** Iterates the child records. */
 public Iterator<Record> iterator()
 {
  return recordList.iterator();
 }
}
