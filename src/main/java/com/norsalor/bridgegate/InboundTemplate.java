package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The inbound side of a translate step: its conditional templates, which say which inbound
 * template parses which data.
 */
public class InboundTemplate extends Template
{
 private static final long serialVersionUID = 1L;
 private final ArrayList conditionalTemplate = new ArrayList();

 public InboundTemplate()
 {
  super();
  setAdapterAttributeMap(new HashMap<String,String>());
 }

 public void addCondition(ConditionalTemplate ct)
 {
  conditionalTemplate.add(ct);
 }

 public ArrayList getConditionalTemplate()
 {
  return conditionalTemplate;
 }

 /** The conditional template of the given name, or null. */
 public ConditionalTemplate getConditionalTemplate(String name)
 {
  for (Object o : conditionalTemplate)
  {
   ConditionalTemplate ct = (ConditionalTemplate) o;
   if (name == null || name.equals(ct.getName()))
    return ct;
  }
  return null;
 }
}
