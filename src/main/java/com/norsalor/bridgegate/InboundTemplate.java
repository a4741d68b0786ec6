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
 private transient InboundTemplateMaintenance inboundTemplateMaintenance;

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
 
 public void setInboundTemplateMaintenance(InboundTemplateMaintenance itMaint)
 {
  this.inboundTemplateMaintenance = itMaint;
 }

 /**
  * The template of the named conditional template, read for editing (from the template location
  * under the account root); the one set before, if any; an empty one when there is no such
  * conditional template yet (a new template).
  */
 public InboundTemplateMaintenance getInboundTemplateMaintenance(String conditionName)
 {
  if (inboundTemplateMaintenance != null)
   return inboundTemplateMaintenance;
  InboundTemplateMaintenance itMaint = new InboundTemplateMaintenance();
  ConditionalTemplate ct = getConditionalTemplate(conditionName);
  if (ct != null && conditionName != null && ct.getTemplateName() != null)
  {
   String loc = getTemplateLocation();
   itMaint.parseTemplate(((loc == null || loc.length() == 0) ? "" : loc + "/") + ct.getTemplateName(), true);
  }
  inboundTemplateMaintenance = itMaint;
  return itMaint;
 }
}
