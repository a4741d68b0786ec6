/*
 * Holds the settings of one outbound step of a Condition, built from a string attribute map. The
 * constructor first resolves the template file under the account root, falling back to a .json
 * file with the same base name and rewriting TEMPLATE in the caller's map when it exists. It then
 * rebinds the template location's leading segment to the given account and reads boolean flags
 * that are true only for a case-insensitive "TRUE". clone copies every field onto an instance
 * built from an empty map. getGroupName, templateExists and getTemplateTrimmed derive their
 * results from the location and template strings.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class OutboundCondition extends Condition
{

	
   private static final long serialVersionUID = 1L;

   /**
    * These "" defaults are overwritten by the constructor with map lookups, so any key absent from
    * the map leaves the field null.
    */
   private String outboundId = "";
   private String outboundName = "";
   private String templateLocation = "";
   private String template = "";

   private boolean validateData;
   private boolean stopTranslatingOnError;

   private boolean elementValidateData;
   private boolean segmentValidateData;
   private boolean transactionSetValidateData;
   private boolean functionalGroupValidateData;
   private boolean suppresEDIExcessElements;


	public OutboundCondition(HashMap<String, String> attribs) {
		this(null,attribs);
	}
   /**
    * The attribs map is modified in place: TEMPLATE and TEMPLATE_LOCATION may be rewritten and
    * seen by the caller.
    */
   public OutboundCondition(String account,HashMap<String, String> attribs) {
	   
	   // Absent keys become the text "null" in this path, and the check runs against the location
	   // before the account rewrite below.
	   File out = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + attribs.get("TEMPLATE_LOCATION") + "/"  + attribs.get("TEMPLATE"));
	   if (!out.exists()) {
		   // For TEMPLATE "orders.xml" this probes "orders.json" in the same folder; if that
		   // exists, TEMPLATE becomes "orders.json".
		   out = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + attribs.get("TEMPLATE_LOCATION") + "/"  + FilenameUtils.removeExtension(attribs.get("TEMPLATE")) + ".json");
		   if (out.exists()) {
			   attribs.put("TEMPLATE", FilenameUtils.getBaseName(out.getName()) + ".json");
		   }
		   
	   }
      super.setName(attribs.get("NAME"));
      outboundId = attribs.get("OUTBOUND_ID");
      outboundName = attribs.get("OUTBOUND_NAME");
      templateLocation = attribs.get("TEMPLATE_LOCATION");

      // Example: account "acme" with location "other/outbound_templates" becomes
      // "acme/outbound_templates", while "STANDARD_TEMPLATE_LIBRARY/x" (in any case) is left
      // unchanged.
      if(account != null && templateLocation != null && templateLocation.indexOf("/") > -1) {
		  String tempAccount = templateLocation.substring(0, templateLocation.indexOf("/"));

		  if(!"STANDARD_TEMPLATE_LIBRARY".equalsIgnoreCase(tempAccount)) {
			  templateLocation = account + templateLocation.substring(templateLocation.indexOf("/"));
			  attribs.put("TEMPLATE_LOCATION", templateLocation);
		  }
      }

      template = attribs.get("TEMPLATE");
      // A missing key or any value other than "true" ignoring case yields false.
      validateData = ("TRUE".equalsIgnoreCase((String) attribs.get("VALIDATE_DATA")));
      
      elementValidateData = ("TRUE".equalsIgnoreCase((String) attribs.get("ELEMENT_VALIDATE_DATA")));
      segmentValidateData = ("TRUE".equalsIgnoreCase((String) attribs.get("SEGMENT_VALIDATE_DATA")));
      transactionSetValidateData = ("TRUE".equalsIgnoreCase((String) attribs.get("TRANSACTIONSET_VALIDATE_DATA")));
      functionalGroupValidateData = ("TRUE".equalsIgnoreCase((String) attribs.get("FUNCTIONAL_GROUP_VALIDATE_DATA")));
      
      stopTranslatingOnError = ("TRUE".equalsIgnoreCase((String) attribs.get("STOP_ON_FAILED_OUTBOUND")));
      suppresEDIExcessElements = ("TRUE".equalsIgnoreCase((String) attribs.get("SUPPR_EDI_VALID_ELEM_TOO_MANY")));

   }

   public Object clone() {
      // The single-argument constructor runs with an empty map and a null account, so no rewrite
      // happens; every field it sets is then replaced by the copies below.
      OutboundCondition oc = new OutboundCondition(new HashMap<String,String>());
      cloneInto(oc);
      oc.outboundName = outboundName;
      oc.templateLocation = templateLocation;
      oc.template = template;
      oc.setOutboundId(outboundId);
      oc.validateData = validateData;
      
      oc.elementValidateData = elementValidateData;
      oc.segmentValidateData = segmentValidateData;
      oc.transactionSetValidateData = transactionSetValidateData;
      oc.functionalGroupValidateData = functionalGroupValidateData;
      oc.stopTranslatingOnError = stopTranslatingOnError;
      oc.suppresEDIExcessElements = suppresEDIExcessElements;
      return oc;
   }

   public String toString() {
	   return outboundName;
   }

   public String getOutboundId() {
      return outboundId;
   }

   public String getOutboundName() {
      return outboundName;
   }

   public void setOutboundId(String string) {
      outboundId = string;
   }

   public void setOutboundName(String string) {
      outboundName = string;
   }

   public String getTemplateLocation() {
      return templateLocation;
   }

   public void setTemplateLocation(String templateLocation) {
      this.templateLocation = templateLocation;
   }

   public String getTemplate() {
      return template;
   }

   public void setTemplate(String template) {
      this.template = template;
   }

   public boolean isValidateData() {
      return validateData;
   }

   public void setValidateData(boolean validateData) {
      this.validateData = validateData;
   }

   public boolean isFunctionalGroupValidateData() {
      return functionalGroupValidateData;
   }

   public void setFunctionalGroupValidateData(boolean inBool) {
      this.functionalGroupValidateData = inBool;
   }

   public boolean isSegmentValidateData() {
      return segmentValidateData;
   }

   public void setSegmentValidateData(boolean inBool) {
      this.segmentValidateData = inBool;
   }

   public boolean isElementValidateData() {
      return elementValidateData;
   }

   public void setElementValidateData(boolean inBool) {
      this.elementValidateData = inBool;
   }

   public boolean isTransactionSetValidateData() {
      return transactionSetValidateData;
   }

   public void setTransactionSetValidateData(boolean inBool) {
      this.transactionSetValidateData = inBool;
   }

   public boolean isStopTranslatingOnError() {
      return stopTranslatingOnError;
   }

   public void setStopTranslatingOnError(boolean stopTranslatingOnError) {
      this.stopTranslatingOnError = stopTranslatingOnError;
   }

   public boolean isSuppresEDIExcessElements() {
      return suppresEDIExcessElements;
   }

   public void setSuppresEDIExcessElements(boolean suppresEDIExcessElements) {
      this.suppresEDIExcessElements = suppresEDIExcessElements;
   }

   /**
    * Same entries as getCompareToTypes except that this list has no CONSTANT entry.
    */
   public String[] getCompareFromTypes() {
      return new String[]
         {
            LocalizedText.getLocalizedString("SESSION_DATA"),
            LocalizedText.getLocalizedString("SYSTEM_DATA"),
            LocalizedText.getLocalizedString("TRADING_PARTNER_KEYS"),
            LocalizedText.getLocalizedString("ACCOUNT_KEYS"),
            LocalizedText.getLocalizedString("SEG_VAL_ERR"),
            LocalizedText.getLocalizedString("ELEM_VAL_ERR"),
            LocalizedText.getLocalizedString("TRN_SET_VAL_ERR"),
            LocalizedText.getLocalizedString("FNCT_GRP_VAL_ERR"),
           
         };
   }

   public String[] getCompareToTypes() {
      return new String[]
         {
            LocalizedText.getLocalizedString("SESSION_DATA"),
            LocalizedText.getLocalizedString("SYSTEM_DATA"),
            LocalizedText.getLocalizedString("TRADING_PARTNER_KEYS"),
            LocalizedText.getLocalizedString("ACCOUNT_KEYS"),
            LocalizedText.getLocalizedString("CONSTANT"),
            LocalizedText.getLocalizedString("SEG_VAL_ERR"),
            LocalizedText.getLocalizedString("ELEM_VAL_ERR"),
            LocalizedText.getLocalizedString("TRN_SET_VAL_ERR"),
            LocalizedText.getLocalizedString("FNCT_GRP_VAL_ERR"),
         };
   }

   /**
    * Produces text such as "Invoice ID:42"; a null name or id appears as "null".
    */
   public String getMappedToText() {
      return getOutboundName() + " ID:" + getOutboundId();
   }
   
	/**
	 * Returns the path segment just before the first "outbound_templates":
	 * "acme/edi/outbound_templates" gives "edi", but "acme/outbound_templates" gives null because
	 * no slash remains after trimming.
	 */
	public String getGroupName()
	{
		String group = null;
		try
		{
			String templateLocation = getTemplateLocation();
			if ((templateLocation != null) && (templateLocation.indexOf("/") != -1) && (templateLocation.endsWith("outbound_templates")))
			{
				templateLocation = templateLocation.substring(0, templateLocation.indexOf("outbound_templates"));
				
				if (templateLocation.endsWith("/"))
				{
					templateLocation = templateLocation.substring(0, templateLocation.length() - 1);
				}
				if (templateLocation.indexOf("/") != -1)
				{
					group = templateLocation.substring(templateLocation.lastIndexOf("/") + 1);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return (group);
	}
    
	/**
	 * Reports true without checking when the location or template is null or empty; if only the
	 * .json fallback exists, it switches the template name to it as a side effect.
	 */
	public Boolean templateExists() {
		Boolean templateExists = true;
		File file;
		// Test to see if template file exists.
		try
		{
			if ((getTemplateLocation() != null) && (!getTemplateLocation().isEmpty()) && (getTemplate() != null) && (!getTemplate().isEmpty())) {
				file = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + getTemplateLocation() + "/" + getTemplate());
				templateExists = file.exists();
				if (templateExists == false) {
					file = new File(FilenameUtils.removeExtension(file.getAbsolutePath()) + ".json");
					templateExists = file.exists();
					if (templateExists == true) {
						setTemplate(FilenameUtils.getBaseName(file.getName()) + ".json");
					}
				}
			}
		}
		catch (Exception ex)
		{
			// On an exception the value reached so far is returned, which is still true if the
			// failure came before the first existence check.
			ex.printStackTrace();
		}
		
		return templateExists;
    }

    /**
     * Strips any folder prefix and the last ".xml", or failing that the last ".json":
     * "dir/orders.xml" gives "orders", and null or empty gives "".
     */
    public String getTemplateTrimmed() {
    	String template = getTemplate();
    	if ((template == null) || (template.length() == 0)) {
    		template = "";
    	} else {
    		template = template.substring(template.lastIndexOf("/")+1);
    		if (template.lastIndexOf(".xml") != -1) {
        		template = template.substring(0,template.lastIndexOf(".xml"));
        	} else if (template.lastIndexOf(".json") != -1) {
        	    template = template.substring(0,template.lastIndexOf(".json"));
            }
    	}
    	return template;
    }
}
