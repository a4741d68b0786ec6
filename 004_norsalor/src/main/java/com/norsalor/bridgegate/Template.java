/*
 * Holds one template's metadata and its items: data type, name, item map keyed by item id, file
 * header and footer maps, header map and adapter attributes. Most map getters create an empty map
 * on first use, but the adapter attribute map is not created this way. The static helpers parse
 * JSON with JsonPath to stamp or read header values. They pick the workflow definition, the
 * schedule definition or the TEMPLATE.TEMPLATE_HEADER section by checking whether the raw text
 * contains the section name.
 */
package com.norsalor.bridgegate;

import com.google.common.base.Charsets;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.util.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Template implements Serializable
{
 private static final long serialVersionUID = 1L;
 private IDataType dataType = null;
 protected String name = "";
 private Map<String,TemplateItem> templateItemMap;
 protected Map<String,String> fileHeaderMap = null;
 protected Map<String,Map<String,String>> fileFooterMap = null;
 private long lastModified;
 private String templateLocation;

 /**
  * Not created lazily; setName writes into it, so setAdapterAttributeMap must be called before
  * setName or setName throws NullPointerException.
  */
 protected HashMap<String,String> adapterAttributeMap = null;
 protected Map<String,Object> templateHeader = null;
 protected File templateFile;

 public Template ()
 {
  super();
 }

 public HashMap<String,String> getAdapterAttributeMap()
 {
  return adapterAttributeMap;
 }

 public void setAdapterAttributeMap(HashMap<String,String> hm)
 {
  adapterAttributeMap = hm;
 }

 public long getLastModified()
 {
  return lastModified;
 }

 public void setLastModified(long lastModified)
 {
  this.lastModified = lastModified;
 }

 public String getName()
 {
  return name;
 }

 public void setName(String n)
 {
  name = n;
  // Keeps the NAME adapter attribute in step with the field.
  adapterAttributeMap.put("NAME", name);
 }

 public Map<String,String> getFileHeaderMap()
 {
  if (fileHeaderMap == null) fileHeaderMap = new HashMap<>();
  return fileHeaderMap;
 }

 public void setFileHeaderMap(Map<String,String> fileHeaderMap)
 {
  this.fileHeaderMap = fileHeaderMap;
 }

 public Map<String,Map<String,String>> getFileFooterMap()
 {
  if (fileFooterMap == null) fileFooterMap = new HashMap<>();
  return fileFooterMap;
 }

 public void setFileFooterMap(HashMap<String,Map<String,String>> fileFooterMap)
 {
  this.fileFooterMap = fileFooterMap;
 }

 public Map<String,Object> getTemplateHeader()
 {
  if (templateHeader == null) templateHeader = new HashMap<>();
  return templateHeader;
 }

 public void setTemplateHeader(Map<String,Object> templateHeader)
 {
  this.templateHeader = templateHeader;
 }

 public IDataType getDataType()
 {
  return dataType;
 }

 public void setDataType(IDataType dataType)
 {
  this.dataType = dataType;
 }

 public String getTemplateLocation()
 {
  return templateLocation;
 }

 public void setTemplateLocation(String templateLocation)
 {
  this.templateLocation = templateLocation;
 }

 public void addItemToMap(String theItemId, TemplateItem theItem)
 {
  this.getTemplateItemMap().put(theItemId, theItem);
 }

 public Map<String,TemplateItem> getTemplateItemMap()
 {
  if (templateItemMap == null)
  {
   // Wrapped so concurrent addItemToMap calls share a synchronized map; a map given to
   // setTemplateItemMap is stored as passed, without this wrapper.
   templateItemMap = Collections.synchronizedMap(new HashMap<>());
  }
  return templateItemMap;
 }

 public void setTemplateItemMap(HashMap<String,TemplateItem> templateObjectMap)
 {
  this.templateItemMap = templateObjectMap;
 }

 public static boolean updateAndSaveJSONTemplateInfo(File file, String revsionId, String lastModified)
 {
  try {
   // The whole file is read before it is rewritten with the updated JSON; any exception makes the
   // method return false instead of throwing.
   StringBuffer sb = UnicodeSupport.readFromFile(file, Charsets.UTF_8.name());
   BufferedWriter bw = UnicodeSupport.createBufferWriter(file, "UTF-8");
   bw.write(Template.updateJSONTemplateInfo(sb.toString(), revsionId, lastModified));
   bw.flush();
   bw.close();
   return true;
  } catch (Exception e) {
   return false;
  }
 }

 /**
  * Places the revision ID, the last modified user, the version and the build into the
  * header of a workflow definition, schedule definition or template, then returns the
  * JSON pretty printed. On failure the original JSON is returned.
  * @param json
  * @param revsionId
  * @param lastModified
  * @return reformatted json string
  */
 public static String updateJSONTemplateInfo(String json, String revsionId, String lastModified)
 {
  // SUPPRESS_EXCEPTIONS makes JsonPath skip path evaluation errors, so a missing section does not
  // throw here.
  Configuration configuration = Configuration.builder()
			.options(Option.SUPPRESS_EXCEPTIONS)
			.build();

  String result = json;
  
  // Null or blank input is returned unchanged.
  if ((json != null)&&(json.trim().length() != 0))
  {
   try
   {
    DocumentContext parsed = JsonPath.using(configuration).parse(json);
    // This is a plain substring test on the whole text, so a template whose values merely contain
    // "WORKFLOW_DEFINITION" also takes this branch. The order of the tests means workflow wins
    // over schedule when both names appear.
    if (json.contains("WORKFLOW_DEFINITION"))
    {
      if (lastModified != null)
        parsed.put("$.WORKFLOW_DEFINITION", "LAST_MODIFIED_USER", lastModified);
      if (revsionId != null)
        parsed.put("$.WORKFLOW_DEFINITION", "REVISION_ID", revsionId);
      // VERSION and BUILD are written on every call, while the user and revision are written only
      // when they are non-null.
      parsed.put("$.WORKFLOW_DEFINITION", "VERSION", BridgeGateController.getInstance().getVersion());
      parsed.put("$.WORKFLOW_DEFINITION", "BUILD", BridgeGateController.getInstance().getBuild());
    }
    else if (json.contains("SCHEDULE_DEFINITION"))
    {
      if (lastModified != null)
        parsed.put("$.SCHEDULE_DEFINITION", "LAST_MODIFIED_USER", lastModified);
      if (revsionId != null)
        parsed.put("$.SCHEDULE_DEFINITION", "REVISION_ID", revsionId);
      parsed.put("$.SCHEDULE_DEFINITION", "VERSION", BridgeGateController.getInstance().getVersion());
      parsed.put("$.SCHEDULE_DEFINITION", "BUILD", BridgeGateController.getInstance().getBuild());
    }
    else
    {
     if (lastModified != null)
       parsed.put("$.TEMPLATE.TEMPLATE_HEADER", "LAST_MODIFIED_USER", lastModified);
     if (revsionId != null)
       parsed.put("$.TEMPLATE.TEMPLATE_HEADER", "REVISION_ID", revsionId);    
     parsed.put("$.TEMPLATE.TEMPLATE_HEADER", "VERSION", BridgeGateController.getInstance().getVersion());
     parsed.put("$.TEMPLATE.TEMPLATE_HEADER", "BUILD", BridgeGateController.getInstance().getBuild());
    }
    // Output is pretty printed; if parsing or formatting throws, the error is logged and the
    // original json is returned.
    result = JsonFormatter.prettyPrint(parsed.jsonString());
   }
   catch (Exception e)
   {
    Log.exception(Class.class, e);
   }
  }

  return result;
 }
 
 /**
  * @param json string 
  * @return String user name as per template header
  */
 public static String getLastModifiedUser(String json)
 {
  // The default is kept only when parsing or reading throws. Only the TEMPLATE header is read
  // here, unlike getRevisonId, which also checks the workflow and schedule sections.
  String user = "unknown"; 
  try
  {
   Configuration configuration = Configuration.builder()
	   	.options(Option.SUPPRESS_EXCEPTIONS)
		.build();
   DocumentContext parsed = JsonPath.using(configuration).parse(json);
   user = parsed.read("$.TEMPLATE.TEMPLATE_HEADER.LAST_MODIFIED_USER");
  }
  catch (Exception e){}
 
  return user;
 }
 
 /**
  * @param json string 
  * @return int revision number as per template header (default is zero) 
  */
 public static int getRevisonId(String json)
 {
  // Zero is returned whenever the lookup or the parse fails.
  int revId = 0; String templateRevsionId = "0";
  try
  {
   Configuration configuration = Configuration.builder()
	      .options(Option.SUPPRESS_EXCEPTIONS)
		 .build();
   DocumentContext parsed = JsonPath.using(configuration).parse(json);
   if (json.contains("WORKFLOW_DEFINITION"))
   {
    templateRevsionId = parsed.read("$.WORKFLOW_DEFINITION.REVISION_ID");
   }
   else if (json.contains("SCHEDULE_DEFINITION"))
   {
    templateRevsionId = parsed.read("$.SCHEDULE_DEFINITION.REVISION_ID");
   }
   else
   {
    templateRevsionId = parsed.read("$.TEMPLATE.TEMPLATE_HEADER.REVISION_ID");
   }
   // REVISION_ID must be stored as a string. With "REVISION_ID":"7" the result is 7. A numeric 7
   // fails the cast to String, and a missing value makes parseInt(null) throw, so both of those
   // return 0.
   revId = Integer.parseInt(templateRevsionId);
  }
  catch (Exception e){}
  return revId;
 }

}
