package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.DataFormatUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A condition of a template or workflow: it compares a value (a field of a record, picked by field
 * number, field name or a BEGIN/END substring) against a compare value with an operation such as
 * EQ or CONTAINS. Child conditions in the condition list are joined by the child operator (AND/OR).
 * All settings are kept in the attribute map under the names a template uses.
 */
public class Condition extends TemplateItem implements Cloneable, Serializable
{
 private static final long serialVersionUID = 1L;

 /** Compare operations, in the order the GUI lists them. */
 public static final String[] COMPARE_TYPES = {"EQ", "NE", "GT", "GE", "LT", "LE", "CONTAINS", "NOT_CONTAINS",
   "STARTS_WITH", "ENDS_WITH", "EMPTY", "NOT_EMPTY", "REGULAR_EXPRESSION"};

 public ArrayList conditionList = new ArrayList();
 private Map<String,String> attributeMap = new HashMap<String,String>();
 private Field valueField1;
 private Field valueField2;

 public Condition()
 {
  super();
 }

 public Condition(HashMap attribs)
 {
  this();
  setAttribs(attribs);
 }

 /** Takes the settings read from a template. */
 public void setAttribs(HashMap<String,String> attribs)
 {
  attributeMap = new HashMap<String,String>();
  if (attribs != null)
  {
   for (Object k : attribs.keySet())
   {
    Object v = attribs.get(k);
    if (v instanceof String)
     attributeMap.put(k.toString(), (String) v);
   }
  }
  if (attributeMap.get("FIELDNUMBER") != null && attributeMap.get("FIELDNUM") == null)
   attributeMap.put("FIELDNUM", attributeMap.get("FIELDNUMBER"));
  if (attributeMap.get("NAME") != null)
   super.setName(attributeMap.get("NAME"));
  if (attributeMap.get("MAP_REPETITION_INDEX") != null)
   super.setMapRepetitionIndex(attributeMap.get("MAP_REPETITION_INDEX"));
  valueField1 = null;
  valueField2 = null;
 }

 public Map<String,String> getAttributeMap() { return attributeMap; }

 public void setAttributeMap(Map<String,String> attributeMap)
 {
  setAttribs(attributeMap == null ? null : new HashMap(attributeMap));
 }

 protected String get(String key)
 {
  String v = attributeMap.get(key);
  return (v == null) ? null : v.intern();
 }

 protected void set(String key, String value)
 {
  if (value == null)
   attributeMap.remove(key);
  else
   attributeMap.put(key, value);
 }

 protected boolean isTrue(String key)
 {
  return "TRUE".equalsIgnoreCase(get(key));
 }

 private int getInt(String key)
 {
  String v = get(key);
  if (v == null || v.trim().length() == 0)
   return 0;
  try
  {
   return Integer.parseInt(v.trim());
  }
  catch (NumberFormatException e)
  {
   return 0;
  }
 }

 @Override
 public void setName(String name)
 {
  super.setName(name);
  set("NAME", name);
 }

 @Override
 public String getName()
 {
  return get("NAME");
 }

 @Override
 public String getMapRepetitionIndex() { return get("MAP_REPETITION_INDEX"); }

 @Override
 public void setMapRepetitionIndex(String index) { set("MAP_REPETITION_INDEX", index); }

 public String getMapRepetitionIndex2() { return get("MAP_REPETITION_INDEX_2"); }

 public ArrayList getConditionList() { return conditionList; }
 public void setConditionList(ArrayList conditionList) { this.conditionList = (conditionList == null) ? new ArrayList() : conditionList; }

 public int getFieldNum() { return getInt("FIELDNUM"); }
 public void setFieldNum(int fieldNum) { set("FIELDNUM", String.valueOf(fieldNum)); }
 public int getBegin() { return getInt("BEGIN"); }
 public void setBegin(int begin) { set("BEGIN", String.valueOf(begin)); }
 public int getEnd() { return getInt("END"); }
 public void setEnd(int end) { set("END", String.valueOf(end)); }

 public String getFieldOutlineLevel() { return get("FIELD_OUTLINE_LEVEL"); }
 public void setFieldOutlineLevel(String level) { set("FIELD_OUTLINE_LEVEL", level); }

 /** The name of the field compared. */
 public String getCompareField() { return get("FIELD_NAME"); }
 public void setCompareField(String field) { set("FIELD_NAME", field); }

 public String getMapName() { return get("MAPNAME"); }
 public void setMapName(String mapName) { set("MAPNAME", mapName); valueField1 = null; }
 public String getMapName2() { return get("MAPNAME2"); }

 public String getCompare() { return get("COMPARE"); }
 public void setCompare(String compare) { set("COMPARE", compare); }

 public boolean getCompareActionIgnoreCase() { return isTrue("COMPARE_ACTION_IGNORECASE"); }
 public void setCompareActionIgnoreCase(boolean b) { set("COMPARE_ACTION_IGNORECASE", b ? "TRUE" : "FALSE"); }
 public boolean getCompareActionTrim() { return isTrue("COMPARE_ACTION_TRIM"); }
 public void setCompareActionTrim(boolean b) { set("COMPARE_ACTION_TRIM", b ? "TRUE" : "FALSE"); }
 public boolean getCompareActionNot() { return isTrue("COMPARE_ACTION_NOT"); }
 public void setCompareActionNot(boolean b) { set("COMPARE_ACTION_NOT", b ? "TRUE" : "FALSE"); }

 public String getOperator() { return get("OPERATOR"); }
 public void setOperator(String operator) { set("OPERATOR", operator); }
 public String getChildOperator() { return get("CHILDOPERATOR"); }
 public void setChildOperator(String operator) { set("CHILDOPERATOR", operator); }

 /** The child operator is the default one (AND) when none is set. */
 public boolean isDefaultChildOpUsed() { return getChildOperator() == null; }

 public String getCompareValue() { return get("VALUE"); }
 public void setCompareValue(String value) { set("VALUE", value); }

 public String getInboundDatePattern() { return get("INBOUND_PATTERN"); }
 public String getInboundDatePattern2() { return get("INBOUND_PATTERN_2"); }
 public void setInboundDatePattern2(String pattern) { set("INBOUND_PATTERN_2", pattern); }

 public String getLevel() { return get("LEVEL"); }
 public void setLevel(String level) { set("LEVEL", level); }

 public String getSubstring() { return get("SUBSTRING"); }
 public void setSubstring(String substring) { set("SUBSTRING", substring); }

 public String getParentString() { return get("PARENT"); }
 public void setParentString(String parent) { set("PARENT", parent); }
 public String getParentString2() { return get("PARENT2"); }

 public String getRecordType() { return get("RECORD_TYPE"); }
 public void setRecordType(String recordType) { set("RECORD_TYPE", recordType); }
 public String getRecordType2() { return get("RECORD_TYPE2"); }

 public String getPattern() { return get("PATTERN"); }
 public String getFieldType() { return get("FIELDTYPE"); }
 public String getPlugin() { return get("PLUGIN_NAME"); }
 public String getPlugin2() { return get("PLUGIN_NAME_2"); }
 public String getCustomDBField() { return get("CUSTOM_DB_FIELD"); }
 public String getCustomDBField2() { return get("CUSTOM_DB_FIELD_2"); }
 public void setPlugin(String plugin) { set("PLUGIN_NAME", plugin); }
 public void setPlugin2(String plugin) { set("PLUGIN_NAME_2", plugin); }
 public void setCustomDBField(String field) { set("CUSTOM_DB_FIELD", field); }
 public void setCustomDBField2(String field) { set("CUSTOM_DB_FIELD_2", field); }
 public String getBitMap() { return get("BIT_MAP"); }
 public boolean isMapping2Hex() { return !"FALSE".equalsIgnoreCase(get("MAP2_HEX")); }
 public boolean isMappedFromXMLAttribute() { return isTrue("MAPPED_FROM_XML_ATTRIBUTE"); }
 public boolean isMappedFromXMLAttribute2() { return isTrue("MAPPED_FROM_XML_ATTRIBUTE2"); }

 public String getOutboundName1() { return get("OUTBOUND_1"); }
 public String getOutboundName2() { return get("OUTBOUND_2"); }
 public String getWfItemName1() { return get("WF_ITEM_1"); }
 public String getWfItemName2() { return get("WF_ITEM_2"); }
 public String getWfItemId1() { return get("WF_ITEM_ID_1"); }
 public String getWfItemId2() { return get("WF_ITEM_ID_2"); }
 public String getWfItemLocation1() { return get("WF_ITEM_LOCATION_1"); }
 public String getWfItemLocation2() { return get("WF_ITEM_LOCATION_2"); }
 public String getVariableCollectionAction1() { return get("ACTION1"); }
 public String getVariableCollectionIndex1() { return get("INDEX1"); }
 public int getWfitemDependTimeout() { return getInt("WF_ITEM_DEPENDENCY_TIMEOUT"); }

 public String getCalledWorkFlowAccountNameOne() { return get("CALL_WORKFLOW_ACCOUNT_ONE"); }
 public String getCalledWorkFlowAccountNameTwo() { return get("CALL_WORKFLOW_ACCOUNT_TWO"); }
 public String getCalledWorkFlowGroupOne() { return get("CALL_WORKFLOW_GROUP_ONE"); }
 public String getCalledWorkFlowGroupTwo() { return get("CALL_WORKFLOW_GROUP_TWO"); }
 public String getCalledWorkFlowOne() { return get("CALL_WORKFLOW_NAME_ONE"); }
 public String getCalledWorkFlowTwo() { return get("CALL_WORKFLOW_NAME_TWO"); }

 public void setMapName2(String mapName) { set("MAPNAME2", mapName); valueField2 = null; }
 public void setParentString2(String parent) { set("PARENT2", parent); valueField2 = null; }
 public void setRecordType2(String recordType) { set("RECORD_TYPE2", recordType); valueField2 = null; }

 /** The field whose value is compared: map name, record type, parent and repetition index of this condition. */
 public Field getValueField1()
 {
  if (valueField1 == null && getMapName() != null)
  {
   valueField1 = new Field();
   valueField1.setMapName(getMapName());
   valueField1.setRecordType(getRecordType());
   valueField1.setParent(getParentString());
   valueField1.setFieldType(getFieldType());
   valueField1.setInboundPattern(getInboundDatePattern());
   valueField1.getTemplateAttribs().put("MAP_REPETITION_INDEX", getMapRepetitionIndex());
  }
  return valueField1;
 }

 /** The field of the second operand (MAPNAME2), when the condition compares two fields. */
 public Field getValueField2()
 {
  if (valueField2 == null && getMapName2() != null)
  {
   valueField2 = new Field();
   valueField2.setMapName(getMapName2());
   valueField2.setRecordType(getRecordType2());
   valueField2.setParent(getParentString2());
   valueField2.setInboundPattern(getInboundDatePattern2());
  }
  return valueField2;
 }

 /**
  * The second operand (MAPNAME2, RECORD_TYPE2, WF_ITEM_ID_2 ...) as a condition of its own, whose
  * value is compared when no VALUE is given; null when there is none.
  */
 public Condition getOperand2()
 {
  if (getMapName2() == null || getMapName2().length() == 0 || (getCompareValue() != null && getCompareValue().length() > 0))
   return null;
  HashMap<String,String> m = new HashMap<String,String>();
  String[] keys = {"MAPNAME", "MAPNAME2", "RECORD_TYPE", "RECORD_TYPE2", "PARENT", "PARENT2", "WF_ITEM_ID_1", "WF_ITEM_ID_2",
    "WF_ITEM_1", "WF_ITEM_2", "OUTBOUND_1", "OUTBOUND_2", "INBOUND_PATTERN", "INBOUND_PATTERN_2", "MAP_REPETITION_INDEX", "MAP_REPETITION_INDEX_2",
    "CALL_WORKFLOW_NAME_ONE", "CALL_WORKFLOW_NAME_TWO", "CALL_WORKFLOW_GROUP_ONE", "CALL_WORKFLOW_GROUP_TWO"};
  for (int i = 0; i < keys.length; i += 2)
   if (get(keys[i + 1]) != null)
    m.put(keys[i], get(keys[i + 1]));
  return new Condition(m);
 }

 /**
  * Works out what the template implies: for delimited data, a condition naming its field by
  * name gets the field's position in the record as its field number.
  */
 public void calculateDerived(Record body, String fileType)
 {
  if (body == null || getRecordType() == null)
   return;
  String fieldName = (getCompareField() != null) ? getCompareField() : getMapName();
  if (getFieldNum() > 0 || fieldName == null || "FIXED_LENGTH".equals(fileType))
   return;
  Record rec = body.getRecordByType(getRecordType(), getParentString(), true);
  if (rec == null)
   rec = body.getRecordByTypeDeep(body, getRecordType());
  if (rec == null)
   return;
  int pos = 0;
  for (TemplateItem item : rec.getFieldList())
  {
   if (item instanceof Field || item instanceof FieldGroup)
   {
    pos++;
    if (item instanceof Field && fieldName.equals(((Field) item).getMapName()))
    {
     setFieldNum(pos);
     return;
    }
   }
  }
 }

 /**
  * The value this condition compares, taken from a record's data: a BEGIN/END slice of the whole
  * line when set, else the field at the field number (1-based) of the given fields.
  */
 public String pickValue(String line, java.util.List<String> fields)
 {
  if (getBegin() > 0 || getEnd() > 0)
  {
   int b = Math.max(getBegin() - 1, 0);
   int e = (getEnd() > 0) ? Math.min(getEnd(), line.length()) : line.length();
   return (b < e) ? line.substring(b, e) : "";
  }
  int n = getFieldNum();
  if (n > 0 && fields != null)
   return (n <= fields.size()) ? fields.get(n - 1) : null;
  return line;
 }

 /**
  * Compares a value with the compare value by this condition's operation, honouring trim,
  * ignore-case and not; the condition's SUBSTRING (a portioning instruction as a field's) first
  * takes the part of the value compared.
  */
 public boolean evaluate(String value)
 {
  return evaluate(value, getCompareValue());
 }

 /** Compares a value with the given compare value (the value of the second operand) the same way. */
 public boolean evaluate(String value, String cmp)
 {
  String v = value;
  if (v != null && getSubstring() != null)
   try { v = new DataFormatUtil().getSubString(v, getSubstring(), null); }
   catch (Exception e) { Log.warn(Condition.class, "Condition " + getName() + ": " + e.getMessage()); }
  if (getCompareActionTrim())
  {
   v = (v == null) ? null : v.trim();
   cmp = (cmp == null) ? null : cmp.trim();
  }
  String op = (getCompare() == null || getCompare().length() == 0) ? "EQ" : getCompare();
  if (getCompareActionIgnoreCase())
  {
   v = (v == null) ? null : v.toUpperCase();
   // a regular expression keeps its escapes (\d is not \D): it matches ignoring case instead
   cmp = (cmp == null) ? null : "REGULAR_EXPRESSION".equals(op) ? "(?i)" + cmp : cmp.toUpperCase();
  }
  boolean result = compare(op, v, cmp);
  return getCompareActionNot() ? !result : result;
 }

 private static boolean compare(String op, String v, String cmp)
 {
  String val = (v == null) ? "" : v;
  String c = (cmp == null) ? "" : cmp;
  switch (op)
  {
   case "EQ": case "=": case "EQUALS": return val.equals(c);
   case "NE": case "!=": return !val.equals(c);
   case "CONTAINS": return val.contains(c);
   case "NOT_CONTAINS": return !val.contains(c);
   case "STARTS_WITH": return val.startsWith(c);
   case "ENDS_WITH": return val.endsWith(c);
   case "EMPTY": return val.length() == 0;
   case "NOT_EMPTY": return val.length() > 0;
   case "REGULAR_EXPRESSION": return val.matches(c);
   case "GT": return order(val, c) > 0;
   case "GE": return order(val, c) >= 0;
   case "LT": return order(val, c) < 0;
   case "LE": return order(val, c) <= 0;
   default:
    Log.warn(Condition.class, "Unknown compare type " + op);
    return false;
  }
 }

 /** Numbers compare as numbers, anything else as text. */
 private static int order(String a, String b)
 {
  try
  {
   return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
  }
  catch (NumberFormatException e)
  {
   return a.compareTo(b);
  }
 }

 /**
  * This condition and its children: the own result (against the second operand's value when it
  * has one) joined with each child's by the child operator (AND unless OR is set); a condition
  * without own compare, or with children but nothing to compare (no MAPNAME, no VALUE), only
  * joins its children.
  */
 public boolean evaluateTree(java.util.function.Function<Condition,String> valueOf)
 {
  boolean hasOwn = (getCompare() != null || getCompareValue() != null)
    && (conditionList.isEmpty() || getMapName() != null || getCompareValue() != null);
  Condition op2 = hasOwn ? getOperand2() : null;
  Boolean result = hasOwn ? Boolean.valueOf(evaluate(valueOf.apply(this), (op2 == null) ? getCompareValue() : valueOf.apply(op2))) : null;
  boolean or = "OR".equalsIgnoreCase(getChildOperator());
  for (Iterator i = conditionList.iterator(); i.hasNext();)
  {
   Condition child = (Condition) i.next();
   boolean c = child.evaluateTree(valueOf);
   if (result == null)
    result = c;
   else
    result = or ? (result || c) : (result && c);
  }
  return (result == null) ? true : result;
 }

 /** The compare types as the user sees them. */
 public static String[] getLocalizedCompareTypes()
 {
  String[] ret = new String[COMPARE_TYPES.length];
  for (int i = 0; i < COMPARE_TYPES.length; i++)
   ret[i] = LocalizedText.getLocalizedString(COMPARE_TYPES[i]);
  return ret;
 }

 /** The compare type of a label from getLocalizedCompareTypes; an unknown label is returned as is. */
 public static String getCompareTypeFromLocalizedType(String localized)
 {
  for (String t : COMPARE_TYPES)
  {
   if (LocalizedText.getLocalizedString(t).equals(localized))
    return t;
  }
  return localized;
 }

 /** Copies the settings and child conditions of this condition into another. */
 protected void cloneInto(Condition other)
 {
  other.attributeMap = new HashMap<String,String>(attributeMap);
  other.conditionList = new ArrayList();
  for (Object o : conditionList)
   other.conditionList.add((o instanceof Condition) ? ((Condition) o).clone() : o);
  other.structureIndex = structureIndex;
  other.setParentLoop(getParentLoop());
 }

 @Override
 public Object clone()
 {
  Condition c = new Condition();
  cloneInto(c);
  return c;
 }

 @Override
 public String toString()
 {
  return String.valueOf(getName());
 }
}
