package com.norsalor.bridgegate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A condition of a translate step that picks an inbound template: when the condition holds for
 * the data (or the template is the default), the inbound template TEMPLATE at TEMPLATE_LOCATION
 * parses it, and the outbound conditions say which outbound templates get the result.
 */
public class ConditionalTemplate extends Condition
{
 private static final long serialVersionUID = 1L;
 private ArrayList outboundConditions = new ArrayList();

 public ConditionalTemplate()
 {
  super();
 }

 /**
  * A location whose first segment is another account than the given one is moved into the given
  * account, except in the STANDARD_TEMPLATE_LIBRARY.
  */
 public ConditionalTemplate(String account, HashMap attribs)
 {
  super(attribs);
  String loc = getTemplateLocation();
  if (account != null && account.length() > 0 && loc != null && loc.indexOf("/") > -1)
  {
   String first = loc.substring(0, loc.indexOf("/"));
   if (!"STANDARD_TEMPLATE_LIBRARY".equalsIgnoreCase(first))
    setTemplateLocation(account + loc.substring(loc.indexOf("/")));
  }
 }

 public String getTemplateName() { return get("TEMPLATE"); }
 public void setTemplateName(String name) { set("TEMPLATE", name); }

 /** The template name without surrounding blanks and without its .xml/.json extension. */
 public String getTemplateTrimmed()
 {
  String n = getTemplateName();
  if (n == null)
   return null;
  n = n.trim();
  int dot = n.lastIndexOf('.');
  if (dot > 0 && (n.endsWith(".xml") || n.endsWith(".json")))
   n = n.substring(0, dot);
  return n;
 }

 public String getTemplateLocation() { return get("TEMPLATE_LOCATION"); }
 public void setTemplateLocation(String location) { set("TEMPLATE_LOCATION", location); }

 /** The file type of the inbound template (DATA_TYPE). */
 public String getDataType() { return get("DATA_TYPE"); }
 public void setDataType(String dataType) { set("DATA_TYPE", dataType); }

 public String getDelimiter() { return get("DELIMITER"); }
 public String getLineDelimiter() { return get("LINEDELIMITER"); }
 public String getElementName() { return get("ELEMENT_NAME"); }
 public void setElementName(String name) { set("ELEMENT_NAME", name); }
 public String getGroupName() { return get("GROUP_NAME"); }

 public int getRecordNumber()
 {
  try
  {
   String v = get("RECORD_NUMBER");
   return (v == null || v.trim().length() == 0) ? 0 : Integer.parseInt(v.trim());
  }
  catch (NumberFormatException e)
  {
   return 0;
  }
 }

 public boolean isDefault() { return isTrue("DEFAULT"); }
 public void setDefault(boolean b) { set("DEFAULT", b ? "TRUE" : "FALSE"); }

 public boolean isValidateData() { return isTrue("VALIDATE_DATA"); }
 public void setValidateData(boolean b) { set("VALIDATE_DATA", String.valueOf(b)); }
 public boolean isIgnoreInboundMappingError() { return isTrue("IGNORE_INBOUND_DATA_MAPPING_ERROR"); }
 public void setIgnoreInboundMappingError(boolean b) { set("IGNORE_INBOUND_DATA_MAPPING_ERROR", String.valueOf(b)); }
 public boolean isStopTranslatingOnError() { return isTrue("STOP_ON_FAILED_INBOUND"); }
 public void setStopTranslatingOnError(boolean b) { set("STOP_ON_FAILED_INBOUND", String.valueOf(b)); }
 public boolean isElementValidateData() { return isTrue("ELEMENT_VALIDATE_DATA"); }
 public void setElementValidateData(boolean b) { set("ELEMENT_VALIDATE_DATA", String.valueOf(b)); }
 public boolean isSegmentValidateData() { return isTrue("SEGMENT_VALIDATE_DATA"); }
 public void setSegmentValidateData(boolean b) { set("SEGMENT_VALIDATE_DATA", String.valueOf(b)); }
 public boolean isTransactionSetValidateData() { return isTrue("TRANSACTIONSET_VALIDATE_DATA"); }
 public void setTransactionValidateData(boolean b) { set("TRANSACTIONSET_VALIDATE_DATA", String.valueOf(b)); }
 public boolean isFunctionalGroupValidateData() { return isTrue("FUNCTIONAL_GROUP_VALIDATE_DATA"); }
 public void setFunctionalGroupValidateData(boolean b) { set("FUNCTIONAL_GROUP_VALIDATE_DATA", String.valueOf(b)); }

 public ArrayList getOutboundConditions() { return outboundConditions; }
 public void setOutboundConditions(ArrayList list) { this.outboundConditions = (list == null) ? new ArrayList() : list; }

 /** True when the inbound template file exists under the account root (as named or as .json). */
 public boolean templateExists()
 {
  if (getTemplateName() == null)
   return false;
  String base = BridgeGateController.getInstance().getAccountRootDir() + File.separator
    + (getTemplateLocation() == null ? "" : getTemplateLocation() + File.separator);
  if (new File(base + getTemplateName()).isFile())
   return true;
  String trimmed = getTemplateTrimmed();
  return new File(base + trimmed + ".json").isFile();
 }

 @Override
 public Object clone()
 {
  ConditionalTemplate ct = new ConditionalTemplate();
  cloneInto(ct);
  ArrayList ocs = new ArrayList();
  for (Object o : outboundConditions)
   ocs.add((o instanceof Condition) ? ((Condition) o).clone() : o);
  ct.outboundConditions = ocs;
  return ct;
 }
}
