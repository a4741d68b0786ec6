package com.norsalor.bridgegate;

import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The outbound side of a send step: the adapter attributes (ID, OUTBOUND_NAME, TEMPLATE,
 * TEMPLATE_LOCATION, ...), the outbound template file and the fields handed in and out.
 */
public class OutboundTemplate extends Template implements Cloneable
{
 private static final long serialVersionUID = 1L;
 private String accountName;
 private String outboundId;
 private String templateFileName;
 private ArrayList inboundFieldList = new ArrayList();
 private ArrayList outboundFieldList = new ArrayList();
 private transient OutboundTemplateMaintenance outboundTemplateMaintenance;

 public OutboundTemplate()
 {
  super();
  setAdapterAttributeMap(new HashMap<String,String>());
 }

 public OutboundTemplate(Map attribMap)
 {
  this(null, attribMap == null ? new HashMap() : new HashMap(attribMap));
 }

 /**
  * From the attributes of a send step; a TEMPLATE_LOCATION of another account is moved into the
  * given account (the STANDARD_TEMPLATE_LIBRARY stays).
  */
 public OutboundTemplate(String account, HashMap attribMap)
 {
  this();
  this.accountName = account;
  if (attribMap != null)
  {
   for (Object k : attribMap.keySet())
   {
    Object v = attribMap.get(k);
    if (v instanceof String)
     getAdapterAttributeMap().put(k.toString(), (String) v);
   }
  }
  outboundId = getAdapterAttributeMap().get("OUTBOUND_ID");
  if (outboundId == null)
   outboundId = getAdapterAttributeMap().get("ID");
  templateFileName = getAdapterAttributeMap().get("TEMPLATE");
  String loc = getAdapterAttributeMap().get("TEMPLATE_LOCATION");
  if (account != null && account.length() > 0 && loc != null && loc.indexOf("/") > -1)
  {
   String first = loc.substring(0, loc.indexOf("/"));
   if (!"STANDARD_TEMPLATE_LIBRARY".equalsIgnoreCase(first))
    loc = account + loc.substring(loc.indexOf("/"));
  }
  setTemplateLocation(loc);
  String name = getAdapterAttributeMap().get("NAME");
  if (name != null)
   this.name = name;
 }

 public String getAccountName() { return accountName; }
 public void setAccountName(String accountName) { this.accountName = accountName; }

 public String getOutboundId() { return outboundId; }
 public void setOutboundId(String outboundId) { this.outboundId = outboundId; }

 public String getTemplateFileName() { return templateFileName; }

 public void setTemplateFileName(String templateFileName)
 {
  this.templateFileName = templateFileName;
  if (templateFileName != null)
   getAdapterAttributeMap().put("TEMPLATE", templateFileName);
 }

 @Override
 public void setTemplateLocation(String location)
 {
  super.setTemplateLocation(location);
  if (location != null)
   getAdapterAttributeMap().put("TEMPLATE_LOCATION", location);
 }

 public ArrayList getInboundFieldList() { return inboundFieldList; }
 public void setInboundFieldList(ArrayList list) { this.inboundFieldList = (list == null) ? new ArrayList() : list; }
 public ArrayList getOutboundFieldList() { return outboundFieldList; }
 public void setOutboundFieldList(ArrayList list) { this.outboundFieldList = (list == null) ? new ArrayList() : list; }

 /**
  * A new adapter of this template's ADAPTER_TYPE, set up with its attributes for the item of the
  * given id in the session; null when the type is unknown.
  */
 public IAdapter getAdapter(WFSession wfSession, String wfItemId)
 {
  IAdapter adapter = AdapterFactory.getAdapter(getAdapterAttributeMap().get("ADAPTER_TYPE"));
  if (adapter != null)
   adapter.init(wfSession != null ? wfSession.getWfItemById(wfItemId) : null, AdapterFactory.getMergedMap(getAdapterAttributeMap()), wfSession);
  return adapter;
 }

 /** The template file under the account root. */
 public File getTemplateFile()
 {
  String loc = getTemplateLocation();
  return new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator
    + ((loc == null || loc.length() == 0) ? "" : loc + File.separator) + templateFileName);
 }

 /**
  * The file type of the outbound template and its field delimiter, read from its header
  * (FILETYPE, DELIMITER); empty strings when the template cannot be read.
  */
 public Tuple2<String,String> getDataDelimiter()
 {
  String type = "";
  String delimiter = "";
  try
  {
   File f = getTemplateFile();
   if (f.isFile() && f.getName().endsWith(".json"))
   {
    org.json.simple.JSONObject top = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser()
      .parse(new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8));
    org.json.simple.JSONObject t = (org.json.simple.JSONObject) top.get("TEMPLATE");
    org.json.simple.JSONObject h = (t == null) ? null : (org.json.simple.JSONObject) t.get("TEMPLATE_HEADER");
    if (h != null)
    {
     type = (h.get("FILETYPE") == null) ? "" : h.get("FILETYPE").toString();
     delimiter = (h.get("DELIMITER") == null) ? "" : java.net.URLDecoder.decode(h.get("DELIMITER").toString(), "UTF-8");
    }
   }
  }
  catch (Exception e)
  {
   Log.warn(OutboundTemplate.class, "Cannot read the header of outbound template " + templateFileName + ": " + e.getMessage());
  }
  return new Tuple2<String,String>(type, delimiter);
 }

 /** The session variables the template's loops use (SESSION fields). */
 public ArrayList getSessionVarNames()
 {
  ArrayList ret = new ArrayList();
  for (Object o : outboundFieldList)
  {
   if (o instanceof Field && "SESSION".equals(((Field) o).getFieldType()) && !ret.contains(((Field) o).getMapName()))
    ret.add(((Field) o).getMapName());
  }
  return ret;
 }

 @Override
 public Object clone()
 {
  OutboundTemplate ot = new OutboundTemplate();
  ot.getAdapterAttributeMap().putAll(getAdapterAttributeMap());
  ot.name = name;
  ot.accountName = accountName;
  ot.outboundId = outboundId;
  ot.templateFileName = templateFileName;
  ot.setTemplateLocation(getTemplateLocation());
  ot.inboundFieldList = new ArrayList(inboundFieldList);
  ot.outboundFieldList = new ArrayList(outboundFieldList);
  ot.setLastModified(getLastModified());
  return ot;
 }
 
 public void setOutboundTemplateMaintenance(OutboundTemplateMaintenance otMaint)
 {
  this.outboundTemplateMaintenance = otMaint;
 }

 /**
  * The template read for editing from its location and file name (under the account root); the
  * one set before, if any; an empty one when no file name is set yet (a new template).
  */
 public OutboundTemplateMaintenance getOutboundTemplateMaintenance()
 {
  if (outboundTemplateMaintenance != null)
   return outboundTemplateMaintenance;
  OutboundTemplateMaintenance otMaint = new OutboundTemplateMaintenance();
  if (templateFileName != null)
   otMaint.parseTemplate(getTemplateLocation(), templateFileName, true);
  else
   otMaint.setTemplateHeader(new java.util.HashMap());
  outboundTemplateMaintenance = otMaint;
  return otMaint;
 }
}
