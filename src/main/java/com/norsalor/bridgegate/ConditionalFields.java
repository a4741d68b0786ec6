package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An IF/ELSE block of an outbound loop: when the condition holds the field list is written,
 * otherwise the else field list.
 */
public class ConditionalFields extends TemplateItem implements Serializable
{
 private static final long serialVersionUID = 1L;
 private Condition condition;
 private ArrayList fieldList = new ArrayList();
 private ArrayList elseFieldList = new ArrayList();
 private String elseFieldListName;
 private HashMap attributeMap = new HashMap();

 public ConditionalFields()
 {
  super();
 }

 public Condition getCondition() { return condition; }
 public void setCondition(Condition condition) { this.condition = condition; }

 public ArrayList getFieldList() { return fieldList; }
 public ArrayList getElseFieldList() { return elseFieldList; }

 public void setFieldList(ArrayList fieldList) { this.fieldList = (fieldList == null) ? new ArrayList() : fieldList; }
 public void setElseFieldList(ArrayList list) { this.elseFieldList = (list == null) ? new ArrayList() : list; }

 public String getElseFieldListName() { return elseFieldListName; }
 public void setElseFieldListName(String name) { this.elseFieldListName = name; }

 public HashMap getAttributeMap() { return attributeMap; }
 /** Takes the attributes and makes the condition of the block from them. */
 public void setAttributeMap(HashMap attributeMap)
 {
  this.attributeMap = (attributeMap == null) ? new HashMap() : attributeMap;
  this.condition = new Condition(this.attributeMap);
 }

 /** The list to write: the field list when the condition holds (or there is none), else the else list. */
 public ArrayList select(java.util.function.Function<Condition,String> valueOf)
 {
  if (condition == null || condition.evaluateTree(valueOf))
   return fieldList;
  return elseFieldList;
 }
}
