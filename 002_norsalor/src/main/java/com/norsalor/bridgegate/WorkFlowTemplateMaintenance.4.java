package com.norsalor.bridgegate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.FileUtil;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable
{

	private WorkflowGroup	wfGroup;
	private String			account					= "";
	
	//true if passwords are encrypted.  If values come in this way we have to
	//decrypt them with the crypto plug
	private boolean           encryptedPasswords = false;
	
	//if crypto keys are encrypted, then this bool will be true, so we
	//decrypt it with the crypto plug.
	private boolean					encryptedCryptoKey		= false;
	
	//this is the plug that decodes the encrypted passwords.
	private Crypt					cryptPlug;						


	
	//read in attributes from json format
    public HashMap<String, String> getAttribsFromJson(JSONObject jsonObject)
    {
        if (jsonObject != null && jsonObject.length() > 0)
        {
            HashMap<String, String> attribTable = new HashMap<String, String>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext())
            {
                String attribName = keys.next();
                // Nested objects and arrays are skipped here. Only scalar values become
                // attributes, and nested sections are read elsewhere.
                if (!(jsonObject.get(attribName) instanceof JSONObject) && !(jsonObject.get(attribName) instanceof JSONArray))
                {
                    // A JSON null or a missing value becomes "". Every later branch therefore sees
                    // a non-null string, and intern() below cannot fail.
                    String attribValue = jsonObject.optString(attribName, "");
                    if(attribName.equals("DELIMITER") ||  attribName.equals("LINEDELIMITER") || attribName.equals("VALUE") || attribName.equals("CONNECTIONSTRING") ||
                       attribName.equals("POST_FTP_SCRIPT") || attribName.equals("PRE_FTP_SCRIPT") || attribName.equals("SSH_SCRIPT") || attribName.equals("BODY") ||
                       attribName.equals("BIT_MAP") || attribName.equals("SUBSTRING") || attribName.equals("REPLACE") || attribName.equals("VALUE") || attribName.equals("FILLCHAR") ||
                       attribName.equals("START_VALUE") || attribName.equals("SUB") || attribName.equals("MASK") || attribName.equals("PATTERN") || attribName.equals("RANGE_VALUES") ||
                       attribName.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || attribName.equals("SHOULD_ALLOW_BY_PASS") || attribName.equals("FIELD_NAMES") ||
                       attribName.equals("APP_DEFINED_HEADER_FIELDS") || attribName.equals("SYNC_GET_DATA_EOD_TERMINATOR") || attribName.equals("EOD_TERMINATOR") ||
                       attribName.equals("WS_OPERATION_NAME") || attribName.equals("WS_OP_REQ_WF_GROUP") || attribName.equals("WS_OP_REQ_WF_TEMP") || attribName.equals("WS_OP_RES_WF_GROUP") ||
                       attribName.equals("WS_OP_RES_WF_TEMP") || attribName.equals("WS_OP_SOAP_ACTION") || attribName.equals("HTTP_CUSTOM_HEADER_FIELDS") || attribName.equals("PARENT"))
                    {
                        try
                        {
                            // Decoding is attempted only for these free-text attributes because
                            // their values may hold characters that were URL-encoded when saved.
                            // ensureDecoded leaves a value unchanged unless it round-trips
                            // exactly, so plain text such as "a b" or "50%" passes through
                            // untouched.
                            attribValue = ensureDecoded(attribValue);
                            //we have a substring attribute and there is no instance of char 31, change , to char 31
                            if (attribName.equals("SUBSTRING") && attribValue.indexOf('\037') == -1)
                            {
                                // A SUBSTRING list written with commas is turned into char 31
                                // separators, e.g. "1,5" becomes "1\0375". If any char 31 is
                                // already present, the value is taken as already converted and its
                                // commas are kept as literal text.
                                attribValue = attribValue.replaceAll(",", "\037");
                            }
                        }
                        catch (Exception e)
                        {
                            // A decode failure is logged and the raw value is still stored, so one
                            // bad attribute never stops the template from loading.
                            Log.debug(getClass(), "Exception decoding " + attribName + ": " + attribValue);
                        }
                    }
                    else if(attribName.equals("AZURE_ACCOUNT_KEY"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            // Decryption depends only on the encryptedPasswords flag. When the
                            // flag is false, the stored value is used as it stands.
                            if (encryptedPasswords)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if(attribName.equals("PASSWORD"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            //decrypt it if passwords are stored encrypted
                            if (encryptedPasswords)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if(attribName.equals("KEYSTORE_PWD") || attribName.equals("PRIVATE_KEY_PWD"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            if (encryptedPasswords)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if(attribName.equals("ENCRYPTION_PARAM1"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            // ENCRYPTION_PARAM1 follows encryptedCryptoKey rather than
                            // encryptedPasswords, so key material and passwords can be encrypted
                            // independently.
                            if (encryptedCryptoKey)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if(attribName.equals("ZIP_PASSWORD"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            if (encryptedPasswords)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if("MAPNAME".equals(attribName) && "MAP_ERROR_STRING".equals(attribValue))
                    {
                        // map name MAP_ERROR_STRING is read as ERROR_STRING
                        attribValue = "ERROR_STRING";
                    }
                    // Names and values are interned because many workflows repeat the same
                    // attribute strings. This shares one copy of each, which would otherwise be
                    // duplicated across every loaded template.
                    attribTable.put(attribName.intern(), attribValue.intern());
                }
            }
            return attribTable;
        }
        else
        {
            // An empty or null object returns null, not an empty map, so callers must check for
            // null.
            return null;
        }
    }

	/**
	 * Returns the decoded form only if re-encoding that form gives back the exact input. For
	 * example, "a%2Fb" decodes to "a/b", which re-encodes to "a%2Fb", so "a/b" is returned. "a/b"
	 * re-encodes to "a%2Fb", so it is returned as is. Any decode error, such as a stray "%", also
	 * returns the input unchanged.
	 */
	public static String ensureDecoded(String encodedString) 
	{
	        try 
	        {
	            String decoded = URLDecoder.decode(encodedString, "UTF-8");
	            String reEncoded = URLEncoder.encode(decoded, "UTF-8");

	            // Compare re-encoded with the original
	            if (!encodedString.equals(reEncoded)) 
	            {
	                // Encodings that do not match URLEncoder's output exactly also land here, for
	                // example "%20" instead of "+". Such values are kept verbatim.
	                return encodedString; // not URL-encoded; return original
	            } 
	            else 
	            {
	                return decoded; // input was URL-encoded; return decoded version
	            }
	        } 
	        catch (Exception e) 
	        {
	            return encodedString; // return original string in case of any error
	        }
	}
	
	/**
	 * Read in all templates from the specified account and workflow group into a WorkflowGroup object
	 * 
	 * @param accountName
	 * @param wfGroupName
	 * @return the loaded workflow group, or null if the group directory does not exist
	 */
    public WorkflowGroup loadWf(String accountName, String wfGroupName)
    {
        WorkflowGroup wfGroup = null;
        BridgeGateController bgc = BridgeGateController.getInstance();
        // The return value is ignored. The call is made only for whatever the controller does when
        // the adapter map is requested, and that happens before any template is read.
        bgc.getAdapterMap();
        String acctdir = bgc.getAccountRootDir();
        // The group directory is built as root/account/group. Keys in the workflow map are
        // lower-cased names, so lookups must lower-case the name too.
        File dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
        if (dir.isDirectory())
        {
            wfGroup = new WorkflowGroup();
            wfGroup.setAccountName(accountName);
            wfGroup.setName(wfGroupName.toLowerCase());
            try
            {
                dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
                // Only .json files are loaded. XML templates in the same folder are ignored here
                // and are picked up by migrateXMLtoJSONTemplates.
                String wfFiles[] = dir.list(new FileFilter("*.json"));
                WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                wftm.setWorkflowGroup(wfGroup);
                if (wfFiles != null)
                {
                    for (int fi = 0; fi < wfFiles.length; fi++)
                    {
                        File wfFile = new File(acctdir + "//" + accountName + "//" + wfGroupName + "/" + wfFiles[fi]);
                        // The workflow name comes from the file name in readTemplate. Two files
                        // whose names differ only in case map to the same key, and the last one
                        // listed wins.
                        Workflow wf = wftm.readTemplate(wfGroup, wfFile.getAbsolutePath());
                        wfGroup.getWorkFlowMap().put(wf.getName().toLowerCase(), wf);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("Unable to load template " + wfGroupName);
            }
        }
        return wfGroup;
    }
    
    public Workflow loadWfFromWfGroup(String accountName, String wfGroupName, String workflowName)
    {
        WorkflowGroup wfGroup = null;
        BridgeGateController bgc = BridgeGateController.getInstance();
        bgc.getAdapterMap();
        String acctdir = bgc.getAccountRootDir();
        File dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
        Workflow wf = null;
        if (dir.isDirectory())
        {
            wfGroup = new WorkflowGroup();
            wfGroup.setAccountName(accountName);
            wfGroup.setName(wfGroupName.toLowerCase());
            try
            {
                dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
                String wfFiles[] = dir.list(new FileFilter("*.json"));
                WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                wftm.setWorkflowGroup(wfGroup);
                if (wfFiles != null)
                {
                    for (int fi = 0; fi < wfFiles.length; fi++)
                    {
                        String workflowFileName = workflowName +".json";
                        // The match against the file name is case-sensitive, so workflowName must
                        // use the file's exact case. Null is returned when no file matches or the
                        // directory is absent.
                        if(workflowFileName.equals(wfFiles[fi]))
                        {
                                File wfFile = new File(acctdir + "//" + accountName + "//" + wfGroupName + "/" + wfFiles[fi]);
                                wf = wftm.readTemplate(wfGroup, wfFile.getAbsolutePath());
                                return wf;
                        }
                        
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("Unable to load template " + wfGroupName);
            }
        }
        return wf;
    }

	/**
	 * Parse a workflow template given as XML or JSON text.
	 * 
	 * @param templateData
	 * @param wfGroup
	 * @return
	 * @throws BridgeGateException 
	 */
	public Workflow readTemplate(String templateData, WorkflowGroup wfGroup) throws BridgeGateException
    {
        Workflow wf = new Workflow();
        wf.setWfGroup(wfGroup);
        Document doc = null;
        
        try
        {
            // A text starting with "{" or "[" after trimming is treated as JSON. Anything else is
            // parsed as XML.
            if (isLikelyJSON(templateData))
            {
                //we have to select the workflow rules section of the json and load the name of the template
                if(templateData.contains("\"WORKFLOW_DEFINITION\""))
                {
                    try
                    {
                        // The Jackson pass only picks up WORKFLOW.NAME. A failure there is printed
                        // and the load still goes ahead through loadFromJson, which raises the
                        // real error if the JSON is invalid.
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode rootNode = objectMapper.readTree(templateData);
                        JsonNode workflowDef = rootNode.get("WORKFLOW_DEFINITION");
                        if (workflowDef.has("WORKFLOW"))
                        {
                            JsonNode workflow = workflowDef.get("WORKFLOW");
                            if(workflow.has("NAME"))
                            {
                                wf.setName(workflow.get("NAME").asText());
                            }
                            
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    loadFromJson(wf, new JSONObject(templateData));
                }
                else
                {
                    //the json holds no workflow definition, return the empty workflow
                    return wf;
                }
                
            }
            else
            {    
			    doc = DOM.parseXML(templateData);
			    loadDOMTree(wf, doc, "Doc", null);
            }
			return wf;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
            // Every parse failure, whether JSON or XML, is rethrown as a BridgeGateException with
            // a localized prefix and the original cause attached.
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_READING_TEMPLATE") + LocalizedText.getLocalizedString("ERR_MESSAGE") + e.getMessage(), e);
		}
	}
    
    public boolean isLikelyJSON(String str) 
    {
        if (str == null || str.isEmpty()) 
        {
            return false;
        }
        str = str.trim();
        return str.startsWith("{") || str.startsWith("[");
    }
    
    public boolean isValidJSON(String str) 
    {
        if (str == null || str.isEmpty()) 
        {
            return false;
        }
        try 
        {
            // Only a top-level object counts as valid, so a JSON array fails here even though
            // isLikelyJSON accepts it.
            new JSONObject(str);
        } 
        catch (JSONException e) 
        {
            return false;
        }
        return true;
    }

    
	public Workflow readTemplate(WorkflowGroup wfGroup, String templateFileName) throws BridgeGateException
    {
        Workflow wf = new Workflow();
        wf.setWfGroup(wfGroup);
        
		// account is set before parsing, so the attribute loading below can tell which account the
		// template belongs to.
		this.account = wfGroup.getAccountName();
        
		try
        {
			try (FileInputStream fs = new FileInputStream(templateFileName))
            {
                // Reading file as string using UTF8
                String fileContent = new String(fs.readAllBytes(), StandardCharsets.UTF_8);
			    String wfname = "";
                Document doc = null;
                
				try
                {
                    // Backslashes are normalised first, so Windows paths also split on "/". For
                    // example, "C:\a\Orders.JSON" gives "Orders.JSON". The name is lower-cased
                    // only in the final step, so ".JSON" in upper case is not stripped.
                    templateFileName = templateFileName.replaceAll("\\\\", "/");
				    wfname = templateFileName.substring(templateFileName.lastIndexOf("/") + 1);
				    if(wfname.contains(".xml"))
						wfname = wfname.substring(0, wfname.lastIndexOf(".xml")).toLowerCase();
					else if(wfname.contains(".json"))
						wfname = wfname.substring(0, wfname.lastIndexOf(".json")).toLowerCase();
					wf.setName(wfname.toLowerCase());
				}
				catch(Exception e)
				{
					System.err.println("Error parsing readTemplate.");
					System.err.println("Template fileName= " + templateFileName );
					System.err.println(e.getMessage());
					e.printStackTrace();
				}
				
                // An empty file yields a workflow that carries only its name, with no steps.
                if (fileContent.isEmpty())
                {
                    return wf;
                }

                // Primary detector for xml vs json
                if(!isLikelyJSON(fileContent))
                {
                    doc = DOM.parse(new StringReader(fileContent));
			        loadDOMTree(wf, doc, "Doc", null);
                }
                else if(fileContent.contains("\"WORKFLOW_DEFINITION\""))
                {
                    // The JSON is validated before loading, so a malformed file gives a localized
                    // error with the file name and size instead of an exception from deep inside
                    // the parser.
                    if (!isValidJSON(fileContent))
                    {
                        String errorMsg = LocalizedText.getLocalizedString("ERR_INVALID_JSON_FORMAT") + " - " + templateFileName;
                        Log.error(getClass(), errorMsg);
                        Log.error(getClass(), "Data size: " + fileContent.length() + " characters");
                        throw new BridgeGateException(errorMsg);
                    }
                    loadFromJson(wf, new JSONObject(fileContent));
                }
			    return wf;
			}
		}
		catch ( Throwable e )
		{
            Log.error(getClass(), "Error in Workflow readTemplate();");
            Log.error(getClass(), "Template fileName = " + templateFileName);
            Log.error(getClass(), e.getMessage());
            e.printStackTrace();
			throw new BridgeGateException("An error has occurred reading the Workflow template. Error Message: " + 
			                            e.getMessage(), e);
		}
	}
    
    public String parseWorkflowFromXMLData(String filePath, String fileContent) throws BridgeGateException
    {
        String json = "";
        // filePath must have the form "account/group/workflow" with "/" separators. Fewer than
        // three parts throws ArrayIndexOutOfBoundsException before the try block.
        String wfname = filePath.substring(filePath.lastIndexOf("/") + 1);
        wfGroup = new WorkflowGroup();
        String parts[] = filePath.split("/");
        wfGroup.setAccountName(parts[0]);
        wfGroup.setName(parts[1]);
        
        Workflow wf = new Workflow();
        wf.setName(parts[2]);
        wf.setWfGroup(wfGroup);
        
        this.account = wfGroup.getAccountName();
        
        try 
        {
            Document doc = null;
            doc = DOM.parse(new StringReader(fileContent));
            loadDOMTree(wf, doc, "Doc", null);
            // The XML is converted to pretty-printed JSON text with a not-executed status. Nothing
            // is written to disk.
            json = getTemplateJSON(null, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
            json = JsonFormatter.prettyPrint(json);
            return json;
        } 
        catch (Throwable e) 
        {
            Log.error(getClass(), "Error in Workflow readTemplate();");
            Log.error(getClass(), "Template fileName = " + filePath);
            Log.error(getClass(), e.getMessage());
            throw new BridgeGateException("An error has occurred reading the Workflow template. Error Message: " + e.getMessage(), e);
       }
    }
    
    public Workflow readTemplateString(WorkflowGroup wfGroup, String wfname, String jsonString) throws BridgeGateException
    {
        Workflow wf = new Workflow();
        wf.setWfGroup(wfGroup);
        
        this.account = wfGroup.getAccountName();
        String fileContent = jsonString;
        
        try
        {
            if(wfname.contains(".xml"))
                wfname = wfname.substring(0, wfname.lastIndexOf(".xml")).toLowerCase();
            else if(wfname.contains(".json"))
                wfname = wfname.substring(0, wfname.lastIndexOf(".json")).toLowerCase();
            wf.setName(wfname.toLowerCase());
        }
        catch(Exception e)
        {
            System.err.println("Error parsing readTemplate.");
            System.err.println("Template fileName= " + wfname );
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
        
        // Unlike the file reader, this method does not check for XML. Any text without the
        // WORKFLOW_DEFINITION key returns the named empty workflow.
        if(!fileContent.contains("\"WORKFLOW_DEFINITION\""))
        {
            return wf;
        }
        
        if (!isValidJSON(fileContent))
        {
            String errorMsg = LocalizedText.getLocalizedString("ERR_INVALID_JSON_FORMAT") + " - " + wfname;
            Log.error(getClass(), errorMsg);
            Log.error(getClass(), "Data size: " + fileContent.length() + " characters");
            throw new BridgeGateException(errorMsg);
        }
        loadFromJson(wf, new JSONObject(fileContent));
        
        return wf;
    }
  
   
    public void migrateXMLtoJSONTemplates()
    {
        long tm = System.currentTimeMillis();
        int fileCnt = 0;
        try
        {
            Log.info(getClass(), "******Starting Workflow migrateXMLtoJSONTemplates ******");
            String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
            // Backups go in a sibling folder named after the account root plus "_xml_bk". The
            // second existence check stops the migration before any XML is deleted if that folder
            // could not be made.
            String bkRootDir = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk";
            if (!new File(bkRootDir).exists())
            {
                (new File(bkRootDir)).mkdir();
            }
            if (!(new File(bkRootDir)).exists())
            {
                //unable to create backup folder.   Do not proceed as we may lose data
                Log.error(getClass(), "*****Unable to create backup account folder. Stopping Migration ******");
                return;
            }
            File accountList[] = (new File(accountRoot)).listFiles();
            for (File accDir : accountList)
            {
                String accountName = accDir.getName();
                // The standard template library account is never migrated.
                if (accDir.isDirectory() && !accountName.equalsIgnoreCase("STANDARD_TEMPLATE_LIBRARY"))
                {
                    File ibtDir[] = accDir.listFiles();
                    for (File wfDir : ibtDir)
                    {
                        if(wfDir.isDirectory())
                        {
                            Log.debug(getClass(), "Migrating XML to JSON Inbound Template for " + accountName + "/" + wfDir.getName()); 
                            String ibtDirStr = wfDir.getAbsolutePath();
                            File[] ibtFiles = (new File(ibtDirStr)).listFiles();
                    
                            if (ibtFiles != null)
                            {   
                                String json = null;
                                for (File inboundTemplate : ibtFiles)
                                {
                                    String destDirPath = "";
                                    try 
                                    {
                                        if(inboundTemplate.getName().endsWith(".xml"))
                                        {
                                            String inboundName = accountName + File.separator + wfDir.getName() + File.separator + inboundTemplate.getName();
                                            // The ".xml" suffix (four characters) is removed,
                                            // leaving account/group/name for building the .json,
                                            // source and backup paths.
                                            inboundName = inboundName.substring(0,inboundName.length() - 4);
                                            String src = BridgeGateController.getInstance().getAccountRootDir() + File.separator + inboundName + ".xml";
                                            
                                            // If the json file already exists, delete it, we are going to create a new one from the xml
                                            File jsonAlreadyExists = new File(accountRoot + File.separator + inboundName + ".json");
                                            // An existing .json is deleted so the file written
                                            // from the XML replaces it completely.
                                            if(jsonAlreadyExists.exists())
                                            {
                                                jsonAlreadyExists.delete();
                                            }
                                            
                                            WorkflowGroup dummyWFGroup = new WorkflowGroup();
                                            dummyWFGroup.setAccountName(accountName);
                                            dummyWFGroup.setName(inboundTemplate.getParent());
                                            
                                            WorkFlowTemplateMaintenance itm = new WorkFlowTemplateMaintenance();
                                            
                                            Workflow wf = itm.readTemplate(dummyWFGroup, src);
                                            json = itm.getTemplateJSON(null, wf, IWorkflowStatus.STATUS_NOT_EXECUTED,"");
                                            json = JsonFormatter.prettyPrint(json);
                                            fileCnt++;
                                
                                            //write
                                            String physicalFile = inboundTemplate.getAbsolutePath();
                                            // The last three characters "xml" are swapped for
                                            // "json", so the new file sits beside its source.
                                            physicalFile = physicalFile.substring(0, physicalFile.length() - 3);
                                            physicalFile = physicalFile + "json";
                                            UnicodeSupport.outToFile(physicalFile, new StringBuffer(JsonFormatter.prettyPrint(json)), "UTF8");
                                
                                            // BACKUP 
                                            // backup and create parent directory
                                            destDirPath = FileUtil.makePathConsistant(BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk" + File.separator + inboundName);
                                            // Only the parent directory of the backup path is
                                            // created, because the file is copied into it
                                            // afterwards.
                                            destDirPath = destDirPath.substring(0, destDirPath.lastIndexOf("/"));
                                            String dest = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk" + File.separator + inboundName + ".xml";
                                            FileUtil.createDirectory(destDirPath, 0);
                                            File destFile = new File(dest);
                                            //delete any existing file
                                            if(destFile.exists())
                                            {
                                                destFile.delete();
                                            }
                                            // copy source to backup repo.

                                            FileUtil.copyFile(src, dest);
                                
                                            // read
                                            WorkFlowTemplateMaintenance wfm = new WorkFlowTemplateMaintenance();
                                            // The written JSON is read back and serialised again.
                                            // A mismatch with the first conversion means the round
                                            // trip lost or changed data, so the re-read output is
                                            // saved alongside for comparison and the mismatch is
                                            // logged.
                                            Workflow wf_new = wfm.readTemplate(dummyWFGroup, physicalFile);
                                            String json_new = wfm.getTemplateJSON(null, wf_new, IWorkflowStatus.STATUS_NOT_EXECUTED,"");
                                            json_new = JsonFormatter.prettyPrint(json_new);
                                
                                            if(!json.equals(json_new))
                                            {
                                                String physicalFile1 = inboundTemplate.getAbsolutePath();
                                                physicalFile1 = physicalFile1.substring(0,physicalFile.length() - 3);
                                                physicalFile1 = physicalFile1 + ".DIFF";
                                                UnicodeSupport.outToFile(physicalFile1, new StringBuffer(JsonFormatter.prettyPrint(json_new)), "UTF8");        
                                    
                                                Log.error(getClass(),"***********Workflow ERROR Creating JSON Template.  Diff in JSON template " + inboundName);
                                            }
                                
                                            // The source XML is deleted only once its backup copy
                                            // is confirmed to exist. Otherwise the XML stays in
                                            // place.
                                            boolean exists = (new File(dest)).exists();
                                            if(!exists)
                                            {
                                                Log.error(getClass(), "Error coping source xml " + src + " to " + dest);
                                            }
                                            else
                                            {
                                                //delete xml template that we migrated to json
                                                new File(src).delete();
                                            }
                                        }
                                    }
                                    catch(Exception ee)
                                    {
                                        System.out.println(destDirPath);
                                        ee.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The count includes every template converted, including those that logged a difference.
        Log.info(getClass(), "******Finished Workflow migrateXMLtoJSONTemplates Files: " + fileCnt + " Time: " + (System.currentTimeMillis() - tm) + "ms ******");
    }
}
