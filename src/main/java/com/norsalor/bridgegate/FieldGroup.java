package com.norsalor.bridgegate;

import java.util.HashMap;

/**
 * A group of fields inside a record (a composite element): read like a record from the template,
 * it stands in its parent's field list and takes one field position there.
 */
public class FieldGroup extends Record
{
 private static final long serialVersionUID = 1L;
 private String componentType;
 private String elementId;
 private int fieldNumber;

 public FieldGroup()
 {
  super();
 }

 public String getComponentType()
 {
  return componentType;
 }

 public void setComponentType(String componentType)
 {
  this.componentType = componentType;
 }

 public String getElementId()
 {
  return elementId;
 }

 public void setElementId(String elementId)
 {
  this.elementId = elementId;
 }

 public int getFieldNumber()
 {
  return fieldNumber;
 }

 public void setFieldNumber(int fieldNumber)
 {
  this.fieldNumber = fieldNumber;
 }

 public boolean isRepeatingField()
 {
  return "TRUE".equalsIgnoreCase(getAttribs().get("REPEATING"));
 }

 @Override
 public void fillAttribs()
 {
  super.fillAttribs();
  if (componentType != null)
   getAttribs().put("COMPONENT_TYPE", componentType);
  if (elementId != null)
   getAttribs().put("ELEMENT_ID", elementId);
 }

 /** The attributes for a template; structure-only output leaves out mapping settings. */
 public HashMap getAttribs(boolean structOnly)
 {
  return getFreshAttribs(structOnly);
 }
}
