package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A variable set by a workflow or an outbound template. Its settings (NAME, ACTION, VALUE and the
 * mapping of the field that feeds it) are the field map; process applies the action (SET, RESET,
 * CONCATENATE, ADD, SUBTRACT, INCREMENT, DECREMENT, and for collections also APPEND) to its value.
 */
public class Variable extends TemplateItem implements Serializable
{
 private static final long serialVersionUID = 1L;

 private HashMap<String,Object> fieldMap = new HashMap<String,Object>();
 private String variableType = "VARIABLE";
 private Object value;
 private boolean wfVar;
 private String returnValueType;
 private transient Field field;

 protected Variable()
 {
  super();
 }

 /** A variable of the given type (VARIABLE or VARIABLE_COLLECTION) from its template attributes. */
 public static Variable createVariable(HashMap fieldMap, String variableType)
 {
  Variable v = new Variable();
  v.variableType = (variableType == null) ? "VARIABLE" : variableType;
  v.setFieldMap(fieldMap == null ? new HashMap<String,Object>() : new HashMap<String,Object>(fieldMap));
  if (v.isCollection())
   v.value = new ArrayList<Object>();
  return v;
 }

 /** A new variable with the settings of another (its value starts anew). */
 public static Variable createVariable(Variable template)
 {
  return createVariable(template.fieldMap, template.variableType);
 }

 public HashMap getFieldMap() { return fieldMap; }

 public void setFieldMap(HashMap<String,Object> fieldMap)
 {
  this.fieldMap = (fieldMap == null) ? new HashMap<String,Object>() : fieldMap;
  this.field = null;
  Object n = this.fieldMap.get("NAME");
  super.setName(n == null ? null : n.toString());
 }

 private String attr(String key)
 {
  Object o = fieldMap.get(key);
  return (o == null) ? null : o.toString();
 }

 @Override
 public String getName() { return attr("NAME"); }

 public String getAction() { return attr("ACTION"); }

 public String getRecordName() { return attr("RECORD_NAME"); }

 public void setRecordName(String name) { fieldMap.put("RECORD_NAME", name); field = null; }

 public boolean isCollection() { return "VARIABLE_COLLECTION".equals(variableType); }

 public Object getValue() { return value; }
 /** The value the action is applied to next (a template's variables of one name share theirs). */
 public void setValue(Object value) { this.value = value; }

 public void setIsWFVar(boolean wfVar) { this.wfVar = wfVar; }
 public boolean isWFVar() { return wfVar; }

 public String getReturnValueType() { return returnValueType; }
 public void setReturnValueType(String type) { this.returnValueType = type; }

 /** The field that feeds the variable: the mapping attributes of the field map. */
 public Field getField()
 {
  if (field == null)
  {
   HashMap m = new HashMap();
   for (String k : fieldMap.keySet())
    if (fieldMap.get(k) instanceof String)
     m.put(k, fieldMap.get(k));
   field = new Field(m);
  }
  return field;
 }

 /**
  * Takes the settings of another variable of the same name (a later variable item) while keeping
  * the value; a given value is then applied with the new action.
  */
 public void update(Variable source, String newValue, Field sourceField)
 {
  if (source != null)
  {
   setFieldMap(new HashMap<String,Object>(source.fieldMap));
   variableType = source.variableType;
  }
  if (newValue != null)
   process(newValue, newValue, null, sourceField);
 }

 /**
  * Applies the action to the value: dataString is the formatted data, dataObject the raw data
  * (a list for collections); without data the VALUE attribute is used. The status container is
  * the caller's; errors are logged.
  */
 public void process(String dataString, Object dataObject, Object statusContainer, Field dataField)
 {
  String action = (getAction() == null) ? "SET" : getAction().toUpperCase();
  String data = (dataString != null && dataObject != null) ? dataString : attr("VALUE");
  if (isCollection())
  {
   List<Object> list = (value instanceof List) ? (List<Object>) value : new ArrayList<Object>();
   if ("SET".equals(action) || "RESET".equals(action))
    list = new ArrayList<Object>();
   if (!"RESET".equals(action))
   {
    if (dataObject instanceof List)
     list.addAll((List<?>) dataObject);
    else if (data != null)
     list.add(data);
   }
   value = list;
   return;
  }
  switch (action)
  {
   case "RESET":
    value = null;
    break;
   case "CONCATENATE":
    value = ((value == null) ? "" : value.toString()) + ((data == null) ? "" : data);
    break;
   case "ADD":
    value = arithmetic(data, false);
    break;
   case "SUBTRACT":
    value = arithmetic(data, true);
    break;
   case "INCREMENT":
    value = arithmetic("1", false);
    break;
   case "DECREMENT":
    value = arithmetic("1", true);
    break;
   default:
    value = data;
  }
 }

 private String arithmetic(String data, boolean subtract)
 {
  try
  {
   BigDecimal current = (value == null || value.toString().trim().length() == 0) ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
   BigDecimal operand = (data == null || data.trim().length() == 0) ? BigDecimal.ZERO : new BigDecimal(data.trim());
   return (subtract ? current.subtract(operand) : current.add(operand)).toPlainString();
  }
  catch (NumberFormatException e)
  {
   Log.warn(Variable.class, "Variable " + getName() + ": not a number [" + data + "] / [" + value + "]");
   return (value == null) ? null : value.toString();
  }
 }

 @Override
 public String toString()
 {
  return "[" + getAction() + "] " + value;
 }
}
