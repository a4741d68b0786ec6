package com.norsalor.bridgegate;

import java.util.HashMap;
import java.util.Map;

/**
 * A composite element of an outbound record (an EDI composite): a loop whose fields are written
 * as the components of one element.
 */
public class FieldGroupLoop extends Loop
{
 private static final long serialVersionUID = 1L;

 public FieldGroupLoop()
 {
  super();
 }

 public FieldGroupLoop(Map attribs)
 {
  super(attribs);
 }

 public HashMap getAttribMap()
 {
  return getAttribs();
 }

 public String getComponentType()
 {
  return (String) getAttribs().get("COMPONENT_TYPE");
 }

 public String getElementId()
 {
  return (String) getAttribs().get("ELEMENT_ID");
 }

 public void setElementId(String elementId)
 {
  if (elementId == null)
   getAttribs().remove("ELEMENT_ID");
  else
   getAttribs().put("ELEMENT_ID", elementId);
 }

 /** The HL7 data type of the composite (HL7_DATA_TYPE), for HL7 output. */
 public String getHl7DataType()
 {
  return (String) getAttribs().get("HL7_DATA_TYPE");
 }

 /** The group stands for a repeating element (its hidden field repeats). */
 public boolean isRepresentingRepeatingField()
 {
  return getField() != null && getField().isRepeatingField();
 }
}
