/*
 * Turns a JSON inbound template into an in-memory model: a root body Record of type "NONE" holding
 * records built from the HEADER, BODY and TRAILER sections, a template header map of settings, and
 * every Condition gathered under "CONDITIONLIST". The read methods store the caller's body and
 * maps in fields, parse the "TEMPLATE" object and pass it to loadFromJSON. createRecord recurses
 * over nested RECORD and FIELD_GROUP nodes, and getAttribs turns each node's string members into
 * upper-cased attributes, URL-decoding delimiter-like values and decrypting passwords. After
 * loading, each condition is attached to its record's GUI mappings and the parser may be cached.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads inbound templates stored as JSON and fills the template header, the body record tree
 * and the file header/footer maps.
 * <p>
 * Note: While some template info is stored in header fields (and read from there), other template info
 * is stored in Conditions referenced from the BODY elements.
 */
public class InputTemplateJSONParser extends TemplateParser
{
  private static final long serialVersionUID = 1L;
/**
 * Root record; each read method replaces it with the record the caller passes in, and header, body
 * and trailer records are appended to its record list.
 */
private Record body;
/**
 * Records waiting to be hung under the record whose type matches their parent; getBody drains it
 * and clone copies each entry.
 */
private ArrayList<Record> recordList = new ArrayList<Record>();
/**
 * Upper-cased header attributes plus the derived "CONDITIONLIST" list and "STRUCTUREMAP" map; the
 * read methods replace it with the caller's map.
 */
private Map  templateHeader;

/**
 * Supplied by the caller of a read method; this class hands both maps to
 * InboundTemplateMaintenance and to clone, and does not add entries itself.
 */
private HashMap fileHeaderMap;
private HashMap fileFooterMap;
/**
 * Normalized FILETYPE from readTemplateHeader; empty until then. createRecord derives each
 * record's data type from it and getAttribs strips XML namespace prefixes only when it is "XML".
 */
private String fileType = "";
/**
 * Key passed to Crypt.decrypt for every PASSWORD attribute, in the header and in record or field
 * nodes.
 */
private static final String CRYPTKEY = "CRYPT_KEY_PLACEHOLDER";
/**
 * Built with the controller's encryption algorithm; its error message list decides whether a
 * decrypted value replaces the stored one.
 */
private Crypt cryptPlug;
/**
 * Record type to attribute map for every record built; a later record of the same type overwrites
 * an earlier one.
 */
private HashMap structureMap;
/**
 * Computed at the end of readTemplateHeader; when true, createRecord derives element ids, segment
 * ids and position numbers from the record type text.
 */
boolean isOldEdiTemplate = false;
/**
 * Set only by the session constructor; readTemplate uses its testing user to prefer a copy of the
 * template in that user's space.
 */
private WFSession wfSession;

  public InputTemplateJSONParser()
  {
    body = new Record();
    templateHeader = new HashMap();
    fileHeaderMap = new HashMap<String,String>();
    fileFooterMap = new HashMap<String,String>();
    structureMap = new HashMap();
    // The no-session constructor leaves wfSession null, so readTemplate always reads from the
    // account root.
    cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());
  }
  
  public InputTemplateJSONParser(WFSession wfSession)
  {
    body = new Record();
    templateHeader = new HashMap();
    fileHeaderMap = new HashMap<String,String>();
    fileFooterMap = new HashMap<String,String>();
    structureMap = new HashMap();
    this.wfSession = wfSession;
    cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone()
  {
    // Stays null only if building the new parser fails; a failure later returns the partly filled
    // copy.
    InputTemplateJSONParser newObj = null;

    try
    {
      // The copy comes from the no-session constructor, so its wfSession is null and its
      // structureMap starts empty, while isOldEdiTemplate keeps its default.
      newObj = new InputTemplateJSONParser();

      // copy account name and depots...
      newObj.accountName = this.accountName;
      // Account name and depots are assigned by reference, so the copy shares the same depots
      // object.
      newObj.depots = this.depots;

      // copy any Object fields...
      // objects: file header/footer maps, templateHeader (HashMap), body(Record), record list
      newObj.fileFooterMap = (HashMap)this.fileFooterMap.clone();
      newObj.fileHeaderMap = (HashMap)this.fileHeaderMap.clone();
      newObj.fileType = this.fileType;
      // The copy constructor is shallow too, so the CONDITIONLIST list and STRUCTUREMAP map are
      // shared by both parsers.
      newObj.templateHeader =  new HashMap(templateHeader);
      newObj.body = (Record)this.body.clone();
      newObj.recordList = new ArrayList<Record>();
      // Each pending record is cloned on its own so that attaching records in one parser does not
      // change the other.
      Iterator<Record> itr = this.recordList.iterator();
      while(itr.hasNext())
            newObj.recordList.add((Record)itr.next().clone());

    }
    catch (Exception cnse)
    {
    	Log.debug(this.getClass(), "Error cloning InboundTempalteJSONParser. " + cnse.getMessage());
    	cnse.printStackTrace();
    }
    return newObj;
  }


  
  /**
   * Reads a template from the path exactly as given, with no account root prefix. Returns false
   * only when parsing fails; a missing or unreadable file leaves the model empty and still returns
   * true.
   */
  public boolean readTemplateFromAbsoluteLocation(Record body, Map templateHeader, String templateFile,
          HashMap fileHeaderMap,
          HashMap fileFooterMap,
          boolean cache)
  {
	  this.body = body;
		// Top-level records copy this "NONE" type into their parent field, so "NONE" marks records
		// hung directly under the root.
		body.setRecordType("NONE");
		body.setParent("NONE");
		this.templateHeader = templateHeader;
		this.fileHeaderMap = fileHeaderMap;
		this.fileFooterMap = fileFooterMap;
		// Stays null when the name is null, the file is missing, or it is not a readable regular
		// file; the steps after loading still run.
		JSONObject topJSONObject = null;
		//read template
		if (templateFile != null)
		{
			// Example: "acme/in/orders" becomes "acme/in/orders.json".
			if (!templateFile.endsWith(".json"))
				templateFile += ".json";
			File f = new File(templateFile);
			// The account name is the text before the first "/", or before the first "\" when
			// there is none; "acme/in/orders.json" gives "acme". With neither separator,
			// substring(0, -1) throws StringIndexOutOfBoundsException.
			int index = templateFile.indexOf("/");
			if (index == -1)
				index = templateFile.indexOf("\\");
			accountName = templateFile.substring(0, index);
			JSONParser parser = new JSONParser();
			
			if (f.exists() && f.canRead() && f.isFile())
			{
				try (FileReader reader = new FileReader(templateFile, StandardCharsets.UTF_8))
				{
					Object obj = parser.parse(reader);
					topJSONObject = (JSONObject) obj;
					// Only the "TEMPLATE" member is used; without it topJSONObject becomes null
					// and nothing is loaded.
					topJSONObject = (JSONObject) topJSONObject.get("TEMPLATE");
				} catch (Exception e)
				{
					// A parse or read failure returns false before any section is loaded or any
					// template is saved or cached.
					Log.error(this.getClass(), "Error in InboundTempalteJSONParser.readTemplate: "+ BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile
							+ e.getMessage());
					return false;
				}
			}
		}
		if (topJSONObject != null)
		{
			// loadFromJSON logs its own exceptions, so a malformed section can leave a partly
			// built model that is still saved and cached.
			loadFromJSON(topJSONObject, "", null);
		}
		try
		{
			// Both flags are inherited from TemplateParser; saving runs after loading so the
			// maintenance object sees the finished header, body and condition list.
			if(saveReportableFields)
				saveReportableFields();
		
			if (saveTemplate)
			{
				InboundTemplateMaintenance itMaint = new InboundTemplateMaintenance();
				itMaint.setTemplateHeader(getTemplateHeader());
				itMaint.setBody(getBody());
				itMaint.setFileFooterMap(this.fileFooterMap);
				itMaint.setFileHeaderMap(this.fileHeaderMap);
				itMaint.setFileName(templateFile);
				itMaint.setConditions((ArrayList) getTemplateHeader().get("CONDITIONLIST"));
				itMaint.saveTemplate();
			}
		}catch (Throwable th) {
			Log.error(this.getClass(), "Unable to save template.");;
      	}
		try
		{
			// If there are WhereCondition(s), then we will also add them to the 
			// GUIRecordMapping

			ArrayList conds = (ArrayList)templateHeader.get("CONDITIONLIST");
			
			if (conds != null) {
				for (int i = 0; i < conds.size(); i++) {
					Condition condition = (Condition)conds.get(i);

					String recordType = condition.getRecordType();
					String parentString = condition.getParentString();

					// The last argument is true only when the parent string holds no record
					// separator character, that is, when it is a single name rather than a joined
					// path.
					Record record = body.getRecordByType(recordType, parentString, !parentString.contains("\u001e"));
					if(record != null){
						// A condition whose record cannot be found is skipped without a message.
						record.getRecordMappingsForGUI().add(condition);
					}
				}
			}
			
			// save template into cache...
			if (cache)
				TemplateParser.cacheTemplate(templateFile, this);
		}
		catch (Exception e) {e.printStackTrace();};
		return true;
  }
  
  /**
   * Reads a given inbound template file, preferring a copy in the testing user's space when one exists.
   * Returns true, if the template was read successfully, false otherwise.
   * @param templateFile String
   * @return boolean
   */
  public boolean readTemplate(Record body,
                              Map  templateHeader,
                              String templateFile,
                              HashMap fileHeaderMap,
                              HashMap fileFooterMap,
                              boolean cache)
  {
	  this.body = body;
		body.setRecordType("NONE");
		body.setParent("NONE");
		this.templateHeader = templateHeader;
		this.fileHeaderMap = fileHeaderMap;
		this.fileFooterMap = fileFooterMap;
		// Holds the path that is actually read; stays null when templateFile is null, in which
		// case nothing is read.
		String templateLocation = templateFile;
		JSONObject topJSONObject = null;
		//read template
		if (templateFile != null)
		{
			if (!templateFile.endsWith(".json"))
				templateFile += ".json";
			
			// Example: "acme/in/orders" becomes ROOT + separator + "acme/in/orders.json", where
			// ROOT is the account root directory.
			templateLocation = BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile;
			// A copy under the testing user's "accounts" directory wins, but only when there is a
			// session with a testing session and a non-empty user, and that copy exists as a
			// readable regular file.
			if(this.wfSession != null && this.wfSession.getTestingSession() != null && !StringUtils.isEmpty(this.wfSession.getTestingSession().getUser())) {
				File userSpaceFile = new File(BridgeGateController.getInstance().getUserRootDir(this.wfSession.getTestingSession().getUser()) + File.separator + "accounts" + File.separator + templateFile);
				if(userSpaceFile.exists() && userSpaceFile.canRead() && userSpaceFile.isFile()) {
					templateLocation = BridgeGateController.getInstance().getUserRootDir(this.wfSession.getTestingSession().getUser()) + File.separator + "accounts" + File.separator + templateFile;
		
				}
			}
			File f = new File(templateLocation);
			int index = templateFile.indexOf("/");
			if (index == -1)
				index = templateFile.indexOf("\\");
			// The account name comes from the relative name, not from the chosen location, so both
			// the account and the user-space copy yield the same value.
			accountName = templateFile.substring(0, index);
			JSONParser parser = new JSONParser();
			
			if (f.exists() && f.canRead() && f.isFile())
			{
				try (FileReader reader = new FileReader(templateLocation, StandardCharsets.UTF_8))
				{
					Object obj = parser.parse(reader);
					topJSONObject = (JSONObject) obj;
					topJSONObject = (JSONObject) topJSONObject.get("TEMPLATE");
				} catch (Exception e)
				{
					Log.error(this.getClass(), "Error in InboundTempalteJSONParser.readTemplate: "+ BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile
							+ e.getMessage());
					return false;
				}
			}
		}
		if (topJSONObject != null)
		{
			// Unlike readTemplateFromAbsoluteLocation, an exception that leaves loadFromJSON here
			// is logged and rethrown as a RuntimeException naming the location.
			try {
				loadFromJSON(topJSONObject, "", null);
			} catch (Exception e) {
				Log.error(this.getClass(), "Error in reading Inbound Template " + templateLocation,e);
				throw new RuntimeException("Unable to read template. " + templateLocation,e);
			}
		}
		try
		{
			// Saving is done only after the whole template has been loaded; any Throwable is
			// logged and the read still succeeds.
			if(saveReportableFields)
				saveReportableFields();
		
			if (saveTemplate)
			{
				InboundTemplateMaintenance itMaint = new InboundTemplateMaintenance();
				itMaint.setTemplateHeader(getTemplateHeader());
				itMaint.setBody(getBody());
				itMaint.setFileFooterMap(this.fileFooterMap);
				itMaint.setFileHeaderMap(this.fileHeaderMap);
				itMaint.setFileName(templateFile);
				itMaint.setConditions((ArrayList) getTemplateHeader().get("CONDITIONLIST"));
				itMaint.saveTemplate();
			}
		}catch (Throwable th) {
			Log.error(this.getClass(), "Unable to save template.");;
      	}
		try
		{
			// If there are WhereCondition(s), then we will also add them to the 
			// GUIRecordMapping

			ArrayList conds = (ArrayList)templateHeader.get("CONDITIONLIST");
			
			if (conds != null) {
				for (int i = 0; i < conds.size(); i++) {
					// Same attachment step as in the other read methods: each condition joins the
					// GUI mappings of the record found by its type and parent string.
					Condition condition = (Condition)conds.get(i);

					String recordType = condition.getRecordType();
					String parentString = condition.getParentString();

					Record record = body.getRecordByType(recordType, parentString, !parentString.contains("\u001e"));
					if(record != null){
						record.getRecordMappingsForGUI().add(condition);
					}
				}
			}
			
			// save template into cache...
			if (cache && isNotEmptyTemplate())
				TemplateParser.cacheTemplate(templateFile, this);
		}
		catch (Exception e) {Log.error(this.getClass(), "Error in reading Inbound Template " + templateLocation,e);}
		// Returns true even when the file was missing; only a parse failure returns false and only
		// a loading exception throws.
		return true;
  }
  
  /**
   * Returns false only when the header, the body's field and record lists, and both file maps are
   * each null or empty; an exception while checking is logged and the template counts as
   * non-empty.
   */
  private boolean isNotEmptyTemplate() {
	  boolean isNotEmptyTemplate = true;
		try
		{
				if((this.getTemplateHeader() == null || this.getTemplateHeader().isEmpty())
					&& (this.getBody() == null 
					|| ((this.getBody().getFieldList() == null || this.getBody().getFieldList().isEmpty()) && (this.getBody().getRecordList() == null || this.getBody().getRecordList().isEmpty()))) 
					&& (this.fileFooterMap == null || this.fileFooterMap.isEmpty())
					&& (this.fileHeaderMap == null || this.fileHeaderMap.isEmpty())
				)
				isNotEmptyTemplate = false;
		}catch (Exception e) {
			Log.error(this.getClass(), "isNotEmptyTemplate() Error: " + e.getMessage(), e);
		}
		return isNotEmptyTemplate;
	}

	/**
	 * Loads a template from JSON text instead of a file; templateFile is used only as a name for
	 * logging, saving and the cache key. Blank or null text throws a RuntimeException with a
	 * localized message before any field is changed.
	 */
	public boolean readTemplateString(Record body,
                                	  Map  templateHeader,
                                	  String templateFile,
                                	  HashMap fileHeaderMap,
                                	  HashMap fileFooterMap,
                                	  String jsonData,
                                	  boolean cache) throws ParseException, RuntimeException
  {
		if(jsonData != null && !jsonData.trim().isEmpty()) {
			this.body = body;
			body.setRecordType("NONE");
			body.setParent("NONE");
			this.templateHeader = templateHeader;
			this.fileHeaderMap = fileHeaderMap;
			this.fileFooterMap = fileFooterMap;
			JSONObject topJSONObject = null;
			JSONParser parser = new JSONParser();
			try
			{
				// A ParseException, or a ClassCastException when the text or its TEMPLATE member
				// is not an object, is logged with the text length and rethrown unchanged.
				Object obj = parser.parse(jsonData);
				topJSONObject = (JSONObject) obj;
				topJSONObject = (JSONObject) topJSONObject.get("TEMPLATE");
				// A missing TEMPLATE member loads nothing, but the method still goes on and
				// returns true.
				if (topJSONObject != null)
				{
					loadFromJSON(topJSONObject, "", null);
				}
			} catch (Exception e)
			{
				Log.error(this.getClass(), "Unable to read template. " + templateFile);;
				if(jsonData != null)
					Log.error(this.getClass(), "JSON Size=. " + jsonData.length());
				else
					Log.error(this.getClass(), "JSON is null");
				throw e;
			}
			try
			{
				if(saveReportableFields)
					saveReportableFields();
				if (saveTemplate)
				{
					InboundTemplateMaintenance itMaint = new InboundTemplateMaintenance();
					itMaint.setTemplateHeader(getTemplateHeader());
					itMaint.setBody(getBody());
					itMaint.setFileFooterMap(this.fileFooterMap);
					itMaint.setFileHeaderMap(this.fileHeaderMap);
					itMaint.setFileName(templateFile);
					itMaint.setConditions((ArrayList) getTemplateHeader().get("CONDITIONLIST"));
					itMaint.saveTemplate();
				}
			}catch (Throwable th) {
				Log.error(this.getClass(), "Unable to save template. " + templateFile);;
			}
			try
			{
				// If there are WhereCondition(s), then we will also add them to the 
				// GUIRecordMapping
				ArrayList conds = (ArrayList)templateHeader.get("CONDITIONLIST");
				
				if (conds != null) {
					for (int i = 0; i < conds.size(); i++) {
						Condition condition = (Condition)conds.get(i);
						
						String recordType = condition.getRecordType();
						String parentString = condition.getParentString();
						
						Record record = body.getRecordByType(recordType, parentString, !parentString.contains("\u001e"));
						if(record != null){
							record.getRecordMappingsForGUI().add(condition);
						}
					}
				}
				
				// save template into cache...
				if (cache)
					TemplateParser.cacheTemplate(templateFile, this);
			}
			catch (Exception e) {Log.error(this.getClass(), "Unable to update template cache. " + templateFile);;};
			
			return true;	
		}else {
			// Reached when jsonData is null, empty or only whitespace.
			String errorMsg = LocalizedText.getLocalizedString("ERR_TEMPLATE_FILE_NOT_FOUND_OR_EMPTY") + ": " + templateFile;
			Log.error(this.getClass(), errorMsg);
			throw new RuntimeException(errorMsg);
		}
  }

  /*Checks if the input is TRUE, ignoring case*/

  public boolean isTrue(String value)
  {

    // Example: "true" and "True" give true; null, "yes" and "1" give false.
    return value != null && value.equalsIgnoreCase("TRUE");
  }

  /**
   * Handles the sections in a fixed order: TEMPLATE_HEADER first, so fileType, FILETYPE and the
   * old-EDI flag are set before any record is built, then HEADER, BODY and TRAILER. Header records
   * are appended to the root before body records, and the trailer record after them. The first
   * exception stops the remaining sections and is logged. nodename and nodeVal are not read.
   */
  public void loadFromJSON(JSONObject topnode, String nodename, String nodeVal)
  {
   try {
		  if (topnode.containsKey("TEMPLATE_HEADER"))
			  readTemplateHeader((JSONObject) topnode.get("TEMPLATE_HEADER"));
		  if (topnode.containsKey("HEADER"))
		  {
			createHeader((JSONObject) topnode.get("HEADER"));
		  }
		  if (topnode.containsKey("BODY"))
		  {
			ArrayList retArray = new ArrayList();
			getBody((JSONObject) topnode.get("BODY"));
		  }
		  if (topnode.containsKey("TRAILER"))
		  {
			createTrailer((JSONObject) topnode.get("TRAILER"));
		  }
	  } catch (Exception e)
	  {
		Log.exception(this.getClass(), e);
	  }
  }
  
  /**
   * Handles the sections in the order the object's key set yields them, which for a HashMap-based
   * JSONObject need not match the text, so records may be built before the header sets fileType.
   * Each section has its own handler, so one failure does not stop the others; unknown section
   * names are logged.
   */
  public void loadFromJSONOld(JSONObject topnode, String nodename, String nodeVal)
  {
	  Iterator itr1 = topnode.keySet().iterator();
	  while (itr1.hasNext())
	  {
		  try {
		  String type = (String) itr1.next();
		  if (type.equals("TEMPLATE_HEADER"))
			readTemplateHeader((JSONObject) topnode.get("TEMPLATE_HEADER"));
		  else if (type.equals("BODY"))
		  {
			ArrayList retArray = new ArrayList();
			getBody((JSONObject) topnode.get("BODY"));
		  } else if (type.equals("HEADER"))
		  {
			createHeader((JSONObject) topnode.get("HEADER"));
		  } else if (type.equals("TRAILER"))
		  {
			createTrailer((JSONObject) topnode.get("TRAILER"));
		  } else
		  {
			Log.error(this.getClass(), "Unknow Inbound Section " +type);
		  }
	  	} catch (Exception e)
	    {
	  		Log.exception(this.getClass(), e);
	  	}
	  }

  }

  /**
   * Builds one record from a JSON node and recurses into its nested RECORD and FIELD_GROUP nodes.
   * Each key is handled in its own try, so a bad key is logged and the next one is still
   * processed. When the parent is a FieldGroup that same object is filled in place, so for a
   * moment its parent record is itself, until the caller sets the real parent.
   */
  public Record createRecord(JSONObject recordJSon, Record parentRecord)
  {
	  ArrayList fieldList = new ArrayList();
	  Record record = new Record();

	  if(parentRecord instanceof FieldGroup) {
		  record = parentRecord;
	  }
  
      // Depends on fileType, which is set only once the template header has been read.
      record.setDataType(DataType.getDataType(fileType));
	  record.setAttribs(getAttribs(recordJSon));
	  // The name is the record type as it stands after setAttribs.
	  record.setName(record.getRecordType());
	  record.setParentRecord(parentRecord);
	  // A child's parent is its parent's record type; top-level records get "NONE" from the root.
	  record.setParent(parentRecord.getRecordType());
	  // Records sharing a type share one entry, and the last one built wins.
	  structureMap.put(record.getRecordType(), record.getAttribs());
	  Iterator itr1 = recordJSon.keySet().iterator();
	  while (itr1.hasNext())
	  {
		try {
		  String attribName = (String) itr1.next();
		  // Detail items are read in array order, and fields, comments and field groups are
		  // collected in that order into fieldList.
		  if (attribName.equals("RECORD_DETAILS"))
		  {
			JSONArray recDetails = (JSONArray) recordJSon.get("RECORD_DETAILS");
		
			Iterator itr2 = recDetails.iterator();
			while(itr2.hasNext())
			{
				JSONObject recDe = (JSONObject) itr2.next();
				if (recDe.get("FIELD") != null)
				{
					Field field = createField((JSONObject) recDe.get("FIELD"));
					field.setParentRecord(record);
					field.setRecordType(record.getRecordType());
					fieldList.add(field);
				}
				else if (recDe.get("TABLE") != null)
				{
				// Tables are stored as plain attribute maps.
				record.getTableList().add(getAttribs((JSONObject) recDe.get("TABLE")));
				}
				else if (recDe.get("COMMENT_ITEM") != null)
				{
					// Comment items are kept only when loadComments() allows it; otherwise they
					// are dropped without a message.
					if (loadComments())
					{
						CommentItem comment = new CommentItem(getAttribs((JSONObject) recDe.get("COMMENT_ITEM")));
						fieldList.add(comment);
					}
				}
				else if (recDe.get("EDIT_RULE") != null)
				{
					// The rules are read from the record's own EDIT_RULE member, not from the
					// detail item.
					JSONArray editRules = (JSONArray) recordJSon.get("EDIT_RULE");
					ArrayList retArray = new ArrayList();
					Iterator itr3 = editRules.iterator();
					while (itr3.hasNext())
					{
						HashMap rulAtt = getAttribs((JSONObject) itr3.next());
						record.addRule(new EditRule(rulAtt));
					}
				}
				else if (recDe.get("FIELD_GROUP") != null)
				{
	    			// A field group is a FieldGroup record filled by recursion; because
	    			// createRecord fills the group object itself, fgrec is that same group. The
	    			// group goes into the field list, not the record list.
	    			HashMap recordTypeMap = getAttribs((JSONObject) recDe.get("FIELD_GROUP"));
	    			FieldGroup fieldGroup = new FieldGroup();
	    			fieldGroup.setAttribs(recordTypeMap);
	    			String subRecordType = (String)recordTypeMap.get("TYPE");
	    			Record fgrec = this.createRecord((JSONObject) recDe.get("FIELD_GROUP"),fieldGroup);
	    			fieldGroup.setName(subRecordType);
	    			// Replaces the self-reference left by the recursive call with the enclosing
	    			// record.
	    			fieldGroup.setParentRecord(record);
	    			fieldGroup.setRecordList(fgrec.getRecordList()); 
	    			fieldGroup.setFieldList(fgrec.getFieldList());
	    			fieldGroup.setRecordRuleList(fgrec.getRecordRules());
	    			if(null != (String)recordTypeMap.get("COMPONENT_TYPE"))
	    				fieldGroup.setComponentType((String)recordTypeMap.get("COMPONENT_TYPE"));
	    			fieldList.add(fieldGroup);   			
				}
				else if (recDe.get("CONDITION") != null)
				{
					// Conditions found in detail items always take the simple parent string, and
					// are appended to the header's CONDITIONLIST, which is created the first time
					// it is needed.
					ArrayList condList=createConditions((JSONArray) recordJSon.get("CONDITION"),record.getRecordType(), record.getParentStringSimple());
					ArrayList thCon = (ArrayList) templateHeader.get("CONDITIONLIST");
					if (thCon == null)
					{
  					thCon = new ArrayList();
  					templateHeader.put("CONDITIONLIST", thCon);
					}
					thCon.addAll(condList);
				}
			}
		  } else if (attribName.equals("QUERY"))
		  {
			JSONObject query = (JSONObject) recordJSon.get("QUERY");
			record.setQueryType((String) query.get("QUERY_TYPE"));
			record.setQueryValue((String) query.get("VALUE"));
		  } else if (attribName.equals("CLAUSE"))
		  {
			JSONArray clauseArray = (JSONArray) recordJSon.get("CLAUSE");
			// Only the first clause in the array is used; an empty first object adds no clause.
			if (((JSONObject) clauseArray.get(0)).size() == 0)
			{
			} else
			{
				record.getClauseList().add(getClause((JSONObject) clauseArray.get(0)));
			}
		  } else if (attribName.equals("QUERY_LINK"))
		  {
			JSONArray qlinkArray = (JSONArray) recordJSon.get("QUERY_LINK");
			Iterator itrQ = qlinkArray.iterator();
			while (itrQ.hasNext())
			{
			  HashMap qlikMap = getAttribs((JSONObject) itrQ.next());
			  // Query links whose attribute map is empty are skipped.
			  if (qlikMap != null && qlikMap.size() > 0)
			  {
				record.getQueryLinkList().add(new QueryLink(qlikMap));
			  }
			}
		  } else if (attribName.equals("FIELD"))
		  {
			// A single FIELD member is set through setField and is not added to fieldList.
			Field field = createField((JSONObject) recordJSon.get("FIELD"));
			field.setParentRecord(record);
			field.setRecordType(record.getRecordType());
			record.setField(field);
		  } else if (attribName.equals("RECORD"))
		  {
			// A string value is ignored, an object gives one child and an array gives one child
			// per element; each child is built with this record as its parent.
			if (recordJSon.get("RECORD") instanceof String)
				continue;
			else if (recordJSon.get("RECORD") instanceof JSONObject)
			{
				JSONObject nextedRecord = (JSONObject) recordJSon.get("RECORD");
				record.getRecordList().add(createRecord(nextedRecord, record));
			} else if (recordJSon.get("RECORD") instanceof JSONArray)
			{
				JSONArray nextRecords = (JSONArray) recordJSon.get("RECORD");
				Iterator itrR = nextRecords.iterator();
				while (itrR.hasNext())
				{
					JSONObject nextedRecord = (JSONObject) itrR.next();
					record.getRecordList().add(createRecord(nextedRecord, record));
				}
			}
		  } else if (attribName.equals("CONDITION"))
		  {
			// EDI templates key conditions by the simple parent string; other types key them by
			// the single parent type, which holds no record separator, so the lookup after loading
			// gets true for its last argument.
			String parentStr = "EDI".equals(templateHeader.get("FILETYPE")) ? record.getParentStringSimple() : record.getParent();
			ArrayList condList=createConditions((JSONArray) recordJSon.get("CONDITION"),record.getRecordType(),parentStr);
			ArrayList thCon = (ArrayList) templateHeader.get("CONDITIONLIST");
			if (thCon == null)
			{
				thCon = new ArrayList();
				templateHeader.put("CONDITIONLIST", thCon);
			}
			thCon.addAll(condList);
		  } else if (attribName.equals("EDIT_RULE"))
		  {
			JSONArray editRules = (JSONArray) recordJSon.get("EDIT_RULE");
			Iterator itr2 = editRules.iterator();

			while (itr2.hasNext())
			{
				HashMap rulAtt = getAttribs((JSONObject) itr2.next());
				record.addRule(new EditRule(rulAtt));
			}
		  }
		} catch (Exception e)
		{
			Log.exception(this.getClass(), e);
		}
	}
    // Runs after every key, so the detail items, in array order, become the record's field list.
    record.setFieldList(fieldList);
    if (isOldEdiTemplate)
    {
    	if (record.getRecordType() != null && record.getRecordType().trim().length() > 0)
    	{
    		String recType = record.getRecordType();
    		if (record instanceof FieldGroup)
    		{
    			try
    			{
      				// Example: a field group of type "ABC-12" gets element id "12"; split takes
      				// the text between the first and second hyphen, and a failure leaves the id
      				// unset.
      				if (recType.contains("-"))
    				{  				
    					((FieldGroup)record).setElementId(recType.split("-")[1]);
    				}
    			}catch (Exception e) {}
    		}
    		else 
    		{
    			// Applies only when the type holds exactly one "[" followed by text. Example:
    			// "N1[5]" loses "]" to give "N1[5", so segment "N1" and position "5".
    			if (recType.split("\\[").length == 2)
    			{
    				String rType = recType.replace("]", "");
    				record.setSegmentId(rType.split("\\[")[0].trim());
    				record.setPositionNumber(rType.split("\\[")[1]);
    				if (record.getPositionNumber() != null)
    				{

    					try
    					{
    						// "%1$03d" pads with zeros to three digits, so "5" becomes "005"; a
    						// non-numeric position throws, which is ignored, and the text is kept
    						// unchanged.
    						record.setPositionNumber (String.format ("%1$03d", Integer.valueOf(record.getPositionNumber())));
    					}catch (Exception e) {}
    				}
    			}
    		}
    	}
    }
    
    return record;
  }

  /**
   * Builds a Clause from TYPE and a URL-decoded VALUE; a null VALUE becomes "" and a failed decode
   * keeps the raw text. ARG entries with ARGTYPE "IN" become fields of the clause and all others
   * are ignored; an entry without ARGTYPE throws a NullPointerException to the caller.
   */
  public Clause getClause(JSONObject node)
  {
	String cType = (String) node.get("TYPE");
	String cValue = (String) node.get("VALUE");
    try
    {
      cValue = URLDecoder.decode(cValue !=null?cValue:"", "UTF-8");
    }
    catch (Exception ee){;} //ignore
	Clause retClause = new Clause(cType, cValue);
	ArrayList inFieldList = retClause.getFieldList();
    JSONArray arg = (JSONArray) node.get("ARG");
	if (arg != null)
	{
    	Iterator iterator = arg.iterator();
    	while (iterator.hasNext())
    	{
			JSONObject map = (JSONObject) iterator.next();
			HashMap argAttribs = getAttribs(map);
			String argType = (String) argAttribs.get("ARGTYPE");
			if (argType.equals("IN"))
			{
				inFieldList.add(new Field(argAttribs));
			}
		}
	}
	return retClause;
  }

  /**
   * Builds a Field from its string attributes, then parses the code list keys that getAttribs
   * skips, then hands the field to reporting or depot handling.
   */
  public Field createField(JSONObject node)
  {
  	Field field = new Field(getAttribs(node));
	Iterator itr1 = node.keySet().iterator();
	while (itr1.hasNext())
	{
		Object obj = itr1.next();
		if (obj instanceof String)
		{
  			try
  			{
				String key = (String)obj;
				if (key.equals("CODELIST_ADD"))
				{
					// The value is URL-decoded before it is split, so separator characters may be
					// percent-encoded in the JSON.
					HashMap addList = parseCodeListAddString(URLDecoder.decode((String)node.get("CODELIST_ADD"),"UTF-8"));
					field.setCodeListAdditions(addList);
				}
				else if (key.equals("CODELIST_REMOVE"))
				{
					ArrayList delList = parseCodeListRemoveString(URLDecoder.decode((String)node.get("CODELIST_REMOVE"),"UTF-8"));
					field.setCodeListDeletions(delList);
				}
  			}
  			catch (Exception e)
  			{
    				// A bad code list is logged and the field is returned without it.
    				Log.error(this.getClass(), "Error parsing CODELIST: "+e.getMessage());
  			}
		} else if (obj instanceof JSONObject)
		{
			JSONObject rec = (JSONObject) obj;
			
			if (rec.get("EDIT_RULE") != null)
      		{

      			HashMap attribTable = getAttribs((JSONObject) rec.get("EDIT_RULE"));
				field.getEditRuleList().add(new EditRule(attribTable));
			}
		}
   }
	try
	{
		// Reportable fields are migrated to reporting; log fields reconcile the data depots.
		if(field.getReportField() && !field.isLogField()){
			// A field that is both reportable and a log field takes only the depot branch; a
			// BridgeGateException from either branch is printed and the field is still returned.
			migrateReportableFields(field);
		}else if(field.isLogField()){
			reconcileDataDepots(field);
		}
	}
	catch(BridgeGateException e){ e.printStackTrace();}
	return field;
  }
  
  /**
   * Splits the given String on the record separator character into a list of codes.
   * Returns an empty list when the String is null or contains no record separator.
   * @return ArrayList containing String objects.
   */

  public static ArrayList parseCodeListRemoveString(String theString)
  {
	  ArrayList retList = new ArrayList();

	  // StringTokenizer drops empty tokens, so "A", two record separators, "B" gives [A, B].
	  if ((theString != null) && (theString.contains("\u001e")))
	  {
     		StringTokenizer tokenizer = new StringTokenizer(theString,
                               "\u001e");
     		while (tokenizer.hasMoreTokens())
     		{
			String code = (String) tokenizer.nextToken();
			retList.add(code);
		}
		return retList;
	  }
     return retList;
  }
  
  /**
   * Splits the given String on the record separator character into code/description pairs;
   * code and description are separated by the unit separator character.
   * @return HashMap of code to description (null when no description is given).
   */

  public static HashMap parseCodeListAddString(String theString)
  {
    HashMap retMap = new HashMap();
    String code = null;
    String desc = null;
    String codeDescPair = null;

	if (theString == null)
    {
    	return retMap;
    }
    
    // Unlike the remove parser, a single pair with no record separator is still parsed.
    if (!theString.contains("\u001e"))
    {
      int descPos = theString.indexOf("\u001f");
      if(descPos > -1)
      {
      	code = theString.substring(0, descPos);
      	desc = theString.substring((descPos+1));
      } else {
		  code = theString;
		  desc = null;
      }
      retMap.put(code, desc);
    } else {
     	StringTokenizer tokenizer = new StringTokenizer(theString,
                               "\u001e");
         while (tokenizer.hasMoreTokens())
         {
         	codeDescPair = (String) tokenizer.nextToken();
            // Only the first unit separator splits a pair: "01", unit separator, "Yes" gives 01 to
            // "Yes"; "02" alone gives 02 to null. A repeated code keeps the last description.
            int descPos = codeDescPair.indexOf("\u001f");
            if(descPos > -1)
            {
              code = codeDescPair.substring(0, descPos);
              desc = codeDescPair.substring((descPos+1));
            } else {
              code = codeDescPair;
              desc = null;
            }
            retMap.put(code, desc);
         }
    }
    return retMap;
  }
  
  /**
   * Keeps only String-valued members, so arrays, nested objects, numbers, booleans and nulls are
   * skipped, and QUERY is skipped as well. Names are upper-cased and values interned. A member
   * that throws is logged and left out.
   */
  public  HashMap<String, String> getAttribs(JSONObject nodeIn)
  {
    HashMap attribMap = new HashMap<String, String>();

    Iterator itr1 = nodeIn.keySet().iterator();

    while (itr1.hasNext())
    {
    	try {
	      String attribName  = (String) itr1.next();
	      if (nodeIn.get(attribName) instanceof JSONArray || !(nodeIn.get(attribName) instanceof String))
	          continue;
		  if (attribName.equals("QUERY"))
		  	continue;  
	      String attribValue = (String) nodeIn.get(attribName);
		  // Interning lets the == tests below match the string literals, which Java interns.
		  attribName = attribName.toUpperCase().intern();
	      if ((attribName == "DELIMITER")||(attribName == "LINEDELIMITER")||(attribName == "VALUE") || (attribName == "COMPARE") ||
	      	  (attribName == "FIELD_NAMES") || (attribName == "PATTERN") || (attribName == "TIMEZONE") || (attribName == "SUBSTRING") ||
	      	  (attribName == "GROUP_SEPARATOR") || (attribName == "REPETITION_DELIMITER") || (attribName == "ESCAPE_CHARACTER") ||
	      	  (attribName == "SUBCOMPONENT_DELIMITER") || (attribName == "COMPONENT_DELIMITER") || (attribName == "IN_FIELD_DELIMITER") ||
	      	  (attribName == "OUT_FIELD_DELIMITER") || (attribName == "IN_RECORD_DELIMITER") || (attribName == "OUT_RECORD_DELIMITER") ||
	      	  (attribName == "IN_COMP_DELIMITER") || (attribName == "OUT_COMP_DELIMITER") || (attribName == "IN_GROUP_COMP_DELIMITER") ||
	      	  (attribName == "OUT_GROUP_COMP_DELIMITER") || (attribName == "IN_REPETITION_DELIMITER") || (attribName == "OUT_REPETITION_DELIMITER") ||
	      	  (attribName == "IN_ESCAPE_DELIMITER") || (attribName == "OUT_ESCAPE_DELIMITER") || (attribName == "SUPPRESS_DELIMITER") ||
		  	  (attribName == "FIELD_DELIMITER") || (attribName == "RANGE_VALUES") || (attribName == "BY_PASS_VALIDATION_ALLOW_VALUES") || 
		  	  (attribName == "SHOULD_ALLOW_BY_PASS") || (attribName.startsWith("COMMENT")) || (attribName=="CODES"))
	      {
	      	try
	      	{ 
	      		// A null value becomes ""; URLDecoder turns "%2C" into "," and "+" into a space. A
	      		// decode failure is logged and the raw value is kept.
	      		attribValue = URLDecoder.decode(attribValue !=null?attribValue:"", "UTF-8");
	      		// Substring values are passed through TextUtil.replaceForAttribs only when they
	      		// contain no unit separator, character 31.
	      		if(attribName == "SUBSTRING" && attribValue.indexOf(31) == -1) { // no unit separator in the substring
	      			attribValue = TextUtil.replaceForAttribs(attribValue);
	      		}
	      	}
	      	catch (Exception ee) {Log.debug(this.getClass(), "Exception decoding delimiter.");}
	      }
	      else if (attribName.equals("PASSWORD"))
	      {
	         if (attribValue != null && attribValue.length() > 0)
	         {
	         	// The decrypted value is used only when the Crypt object reports no error
	         	// messages; otherwise the stored text is kept.
	         	String decrypValue = cryptPlug.decrypt(attribValue, CRYPTKEY);
	         	if (cryptPlug.getErrorMessages().size() == 0)
	         	    	attribValue = decrypValue;
	         	}
	      } else if (attribName.equals("CODELIST_ADD") || attribName.equals("CODELIST_REMOVE"))
	      {
	      	//Do Nothing for now, codelist is handled in createField
	      	continue;
	      }
	      // For XML templates a namespace prefix is dropped from names, e.g. "ns:Order" becomes
	      // "Order".
	      if ("XML".equals(this.fileType) && ((attribName == "ATTRIBUTE_NAME") || (attribName == "RECORD_TYPE") || (attribName == "MAPNAME") || (attribName == "PARENT") || (attribName == "TYPE"))) {
				// The name becomes the text after the first colon.
				int nsIndex = attribValue.indexOf(":");
				if (nsIndex > -1 && nsIndex < attribValue.length())
					attribValue = attribValue.substring(nsIndex + 1);
	      }
	      attribMap.put(attribName, attribValue.intern());
      	} catch (Exception e)
      	{
      		Log.exception(this.getClass(), e);
      	}
    }
    return attribMap;
  }

  
  public void getBody(JSONObject node)
  {
	 // Only the RECORD array is read; without it the method returns before structureMap is reset
	 // or STRUCTUREMAP is stored.
	 JSONArray nodes = (JSONArray) node.get("RECORD");
	 if (nodes == null)
		return;
	 // Resetting here drops the entries made for header records, so STRUCTUREMAP holds the body
	 // records and, because this same map is stored below, any trailer built afterwards.
	 structureMap = new HashMap();
     Iterator<JSONObject> iterator = nodes.iterator();
     while (iterator.hasNext())
     {
		JSONObject rec = (JSONObject) iterator.next();
		Record record = createRecord(rec, body);
		body.getRecordList().add(record);
	 }
	 
	 int counter = 0;
	 // Each pass attaches at most one pending record: the first one whose parent type is found
	 // anywhere under the body. The break after remove keeps the iterator from being used after
	 // the list has changed. The counter caps the work at 10000 passes when some parent never
	 // appears.
	 while (recordList.size() > 0 && counter < 10000)
	 {
		counter++;
		Iterator itr1 = recordList.iterator();
		
		while (itr1.hasNext())
		{
			Record rec = (Record) itr1.next();
			Record parentRecord = body.getRecordByTypeDeep(body, rec.getParent());
			if (parentRecord != null)
			{
				rec.setParentRecord(parentRecord);
				parentRecord.getRecordList().add(rec);
				Record lastRec = rec;
				recordList.remove(rec);
				break;
			}
		}
	 }
	 
	 // Records whose parent was never found are kept at the top level instead of being lost.
	 if (recordList.size() > 0)
		body.getRecordList().addAll(recordList);

	 templateHeader.put("STRUCTUREMAP", structureMap);
  }
 
  
  /**
   * Copies every header member into templateHeader under its upper-cased name. String.valueOf
   * turns numbers into text and a JSON null into "null". Delimiter-like values are URL-decoded,
   * FILETYPE is normalized, and PASSWORD is decrypted when Crypt reports no errors.
   */
  public void readTemplateHeader(JSONObject node)
  {
	  Iterator itr1 = node.keySet().iterator();
	  String attribName, attribValue;
	  while (itr1.hasNext())
	  {
		attribName = (String) itr1.next();
		attribValue = String.valueOf(node.get(attribName));
		String subType = "";
		attribName = attribName.toUpperCase().intern();
		if (attribName.equals("DELIMITER")|| attribName.equals("LINEDELIMITER") 
				|| attribName.equals("VAL_BEGIN_DELIMITER") || attribName.equals("VAL_END_DELIMITER")
				|| attribName.equals("NOTES")
				|| attribName.equals("SUBSTRING") || attribName.equals("GROUP_SEPARATOR") || attribName.equals("REPETITION_DELIMITER") ||
	      	  	attribName.equals("ESCAPE_CHARACTER") || attribName.equals("SUBCOMPONENT_DELIMITER") || attribName.equals("COMPONENT_DELIMITER") ||
	      	  	attribName.equals("IN_FIELD_DELIMITER") || attribName.equals("OUT_FIELD_DELIMITER") || attribName.equals("IN_RECORD_DELIMITER") ||
	      	  	attribName.equals("OUT_RECORD_DELIMITER") || attribName.equals("IN_COMP_DELIMITER") || attribName.equals("OUT_COMP_DELIMITER") ||
	      	  	attribName.equals("IN_GROUP_COMP_DELIMITER") || attribName.equals("OUT_GROUP_COMP_DELIMITER") || attribName.equals("IN_REPETITION_DELIMITER") ||
	      	  	attribName.equals("OUT_REPETITION_DELIMITER") || attribName.equals("IN_ESCAPE_DELIMITER") || attribName.equals("OUT_ESCAPE_DELIMITER") ||
	      	  	attribName.equals("SUPPRESS_DELIMITER") || attribName.equals("FIELD_DELIMITER"))
	      	{
	      	  try
	      	  { 
	      	  	// Same decoding as in getAttribs: a null value becomes "", "+" becomes a space,
	      	  	// and a decode failure keeps the raw text.
	      	  	attribValue = URLDecoder.decode(attribValue !=null?attribValue:"","UTF-8");
	      	  	if(attribName == "SUBSTRING" && attribValue.indexOf(31) == -1) { // no unit separator in the substring
	      			attribValue = TextUtil.replaceForAttribs(attribValue);
	      	  	}
	      	  }
	      	  catch (Exception ee) 
	      	  {
	      	  	Log.debug(this.getClass(), "Exception decoding delimiter.");
	      	  	ee.printStackTrace();
	      	  }
	      	}
			else if (attribName.equals("SUB_TYPE"))
			{
				subType = attribValue;
			}
			else if (attribName.equals("FILETYPE"))
			{
				// Example: "XLS" becomes "EXCEL" and "SDF" becomes "FIXED_LENGTH"; the normalized
				// value is stored both in fileType and in the header.
				if (attribValue.equals("XLS"))
					attribValue = "EXCEL";
				else if (attribValue.equals("SDF"))
					attribValue = "FIXED_LENGTH";
				else if (attribValue.equals("DELIMITED") && "EDI X12".equals(subType))
					attribValue = "EDI";
				this.fileType = attribValue;
			} else if (attribName.equals("PASSWORD"))
			{
				if (attribValue != null && attribValue.length() > 0)
				{
					String decrypValue = cryptPlug.decrypt(attribValue, CRYPTKEY);
					if (cryptPlug.getErrorMessages().size() == 0)
							attribValue = decrypValue;
				}
	      	}
	      	// Values are interned so that a stored FILETYPE such as "FIXED_LENGTH" matches the ==
	      	// test in applyConditionSettings.
	      	templateHeader.put(attribName, attribValue.intern());
			
		}
	    // Computed once every key is stored, so the order of BUILD and FILETYPE in the JSON does
	    // not matter.
	    setIsOldEdiTemplate();
  	}
  	
	/**
   	* Applies a single condition attribute to the given condition. When the condition has no
   	* operator yet, the operator of the preceding condition (parentOpt) is used.
   	*/
  	private void applyConditionSettings(String attribKey, String attribValue,
                                      Condition condition, String parentOpt)
  	{
		if (attribKey.equals("FIELDNUM"))
		{
        // A blank field number, or any field number in a fixed-length template, becomes 0;
        // non-numeric text throws NumberFormatException to the caller.
        if (attribValue == null || attribValue.trim().length() == 0 ||
            (templateHeader != null &&
             "FIXED_LENGTH" ==
             templateHeader.get("FILETYPE")))
        	attribValue = "0";

        condition.setFieldNum(Integer.valueOf(attribValue));
		}
		else if(attribKey.equals("FIELD_OUTLINE_LEVEL"))
	    {
	    	if(attribValue != null && !attribValue.isEmpty())
	    		condition.setFieldOutlineLevel(attribValue);
	    }
		else if (attribKey.equals("BEGIN"))
		{
        // A blank begin or end becomes 0.
        if (attribValue == null || attribValue.trim().length() == 0)
        	attribValue = "0";

        condition.setBegin(Integer.valueOf(attribValue));
		}
		else if (attribKey.equals("END"))
		{
        if (attribValue == null || attribValue.trim().length() == 0)
        	attribValue = "0";

        condition.setEnd(Integer.valueOf(attribValue));
		}
		else if (attribKey.equals("FIELD_NAME"))
		{
        condition.setCompareField(attribValue);
		}
		else if (attribKey.equals("MAPNAME"))
		{
        condition.setMapName(attribValue);
		}
		else if (attribKey.equals("COMPARE"))
		{
			 condition.setCompare(attribValue);
		}
		else if (attribKey.equals("COMPARE_ACTION_IGNORECASE"))
		{
        condition.setCompareActionIgnoreCase(isTrue(attribValue));
		}
		else if (attribKey.equals("COMPARE_ACTION_TRIM"))
		{
        condition.setCompareActionTrim(isTrue(attribValue));
		}
		else if (attribKey.equals("COMPARE_ACTION_NOT"))
		{
        condition.setCompareActionNot(isTrue(attribValue));
		}
		else if (attribKey.equals("OPERATOR"))
		{
        condition.setOperator(attribValue);
		}
		else if (attribKey.equals("CHILDOPERATOR"))
		{
      	condition.setChildOperator(attribValue);
		}
		else if (attribKey.equals("VALUE"))
		{
			try { 
				// Compare values are URL-decoded; a null value becomes "" and a failed decode
				// keeps the raw text.
				attribValue = URLDecoder.decode(attribValue !=null?attribValue:"", "UTF-8");
				}
			catch (Exception e) 
				{
					Log.debug(this.getClass(), "Exception decoding condition value: " + attribValue);
					e.printStackTrace();
				}
				condition.setCompareValue(attribValue);
		}
		else if (attribKey.equals("NAME"))
		{
			condition.setName(attribValue);
		}
     	else if (attribKey.equals("INBOUND_PATTERN_2"))
		{
        condition.setInboundDatePattern2(attribValue);
		}
		else if (attribKey.equals("LEVEL"))
		{
        condition.setLevel(attribValue);
		} 
		else if (attribKey.equals("SUBSTRING"))
		{
			try { 
				attribValue = URLDecoder.decode(attribValue !=null?attribValue:"", "UTF-8");
				// Character 31 is the unit separator; a substring without one is passed through
				// TextUtil.replaceForAttribs.
				if(attribValue.indexOf(31) == -1) { // no unit separator in the substring
					attribValue = TextUtil.replaceForAttribs(attribValue);
				}
			}
			catch (Exception e) 
			{
				Log.debug(this.getClass(), "Exception decoding condition substring: " + attribValue);
				e.printStackTrace();
			}
			condition.setSubstring(attribValue);
		}		
  	
  		// Runs after every key, so the inherited operator is set as soon as any key is applied,
  		// and an OPERATOR key later in the same object overwrites it.
  		if (condition.getOperator() == null && parentOpt != null) {
			condition.setOperator(parentOpt);
		}
  	}
  
	/**
	 * Builds one Condition per array element, recursing into any array-valued member with the same
	 * record type and parent. Each condition without its own OPERATOR inherits the operator of the
	 * sibling before it; the first sibling and the first of each nested list start with none.
	 * Derived values are then computed against the body as built so far.
	 */
	private ArrayList createConditions(JSONArray node, String recordType, String parent)
	{
		ArrayList condList = new ArrayList();
		String partentopt=null;		
		for (int i = 0; i < node.size(); i++ )
		{
			Condition condition = new Condition();
			JSONObject cond = (JSONObject) node.get(i);
			Iterator<String> itr = cond.keySet().iterator();
			while (itr.hasNext())
			{	          	
				String key = itr.next();
				if (cond.get(key) instanceof JSONArray)
				{
					condition.conditionList = createConditions((JSONArray) cond.get(key), recordType, parent);
				}
				else
				{
					applyConditionSettings(key,  (String) cond.get(key), condition, partentopt);
				}
			}
			// Passed on as parentOpt to the next sibling.
			partentopt = condition.getOperator();
			condition.setParentString(parent);
			condition.setRecordType (recordType);
			condList.add(condition);
			if (cond.get("CONDITION")!=null)
			{
				condition.setConditionList(createConditions((JSONArray) cond.get("CONDITION"), recordType, parent));
			}
			condition.calculateDerived(getBody(), (String)templateHeader.get("FILETYPE"));
		}

		return condList;
	}

  /**
   * Only the first record of the trailer's RECORD array is built, and it is appended after all
   * body records. A trailer without a RECORD array throws, which loadFromJSON logs.
   */
  public void createTrailer(JSONObject node)
  {
	  JSONArray nodes = (JSONArray) node.get("RECORD");
	  Iterator<JSONObject> iterator = nodes.iterator();
	  if (iterator.hasNext())
	  {
		JSONObject rec = (JSONObject) iterator.next();
		Record record = createRecord(rec, body);
		body.getRecordList().add(record);
	  }
  }
 
  /**
   * A missing node or RECORD array adds nothing; otherwise only the first record is built and
   * appended to the root.
   */
  public void createHeader(JSONObject node)
  {
	if (node == null)
		return;
	JSONArray nodes = (JSONArray) node.get("RECORD");
	if (nodes == null)
		return;
	
	Iterator<JSONObject> iterator = nodes.iterator();
    if (iterator.hasNext())
	{
		JSONObject rec = (JSONObject) iterator.next();
		Record record = createRecord(rec, body);
		body.getRecordList().add(record);
	}
  }
  
  public HashMap getFileHeaderMap()
  {
	  return fileHeaderMap;
  }
  
  public HashMap getFileFooterMap()
  {
  	return fileFooterMap;
  }
  
  public Record getBody()
  {
     return body;
  }
  
  public void setBody(Record body)
  {
	  this.body = body;
  }

  /**
   * Returns the live list of pending records, not a copy.
   */
  public ArrayList getRecordList()
  {
     return recordList;
  }

  /**
   * Returns the live map, including CONDITIONLIST and STRUCTUREMAP.
   */
  public Map getTemplateHeader()
  {
     return templateHeader;
  }
  
  public void setTemplateHeader(Map templateHeader)
  {
     this.templateHeader = templateHeader;
  }
  
  public String getFileType()
  {
     return fileType;
  }

  public void setFileType(String fileType)
  {
     this.fileType = fileType;
  }
  
   /**
    * Walks records depth-first, skipping field groups. A record with child records takes its own
    * segment id as its loop id, and its children are visited in turn. A leaf record takes its
    * parent's segment id unless the parent's segment is "ST". Every leaf must have a parent
    * record.
    */
   private void setEdiLoopIdsRecurse(ArrayList recordList)
  {
	if (recordList != null && recordList.size() > 0)
	{
		Iterator iterator = recordList.iterator();
		Object obj;
		while (iterator.hasNext())
		{
			obj = iterator.next();
			if (obj instanceof Record && !(obj instanceof FieldGroup))
			{
				Record rec = (Record) obj;
				if (recordHasChildRecords(rec.getRecordList()))
				{
					rec.setLoopId(rec.getSegmentId());
					setEdiLoopIdsRecurse(rec.getRecordList());
				}
				else
				{
					if (!"ST".equals(rec.getParentRecord().getSegmentId()))
						rec.setLoopId(rec.getParentRecord().getSegmentId());
				}
			}
		}
	}
  }
  
  /**
   * True as soon as one entry is a Record that is not a FieldGroup; field groups alone do not
   * count as child records.
   */
  private boolean recordHasChildRecords(ArrayList recordList)
  {
	  boolean retVal = false;
	  
	  if (recordList != null && recordList.size() > 0)
	  {
		  Iterator iterator = recordList.iterator();
		  Object obj;
		  while (iterator.hasNext())
		  {
			  obj = iterator.next();
			  if (obj instanceof Record && !(obj instanceof FieldGroup))
			  {
				  retVal =true;
				  break;
			  }
		  }
	  }
	  return retVal;
  }		  
  
  /**
   * Depth-first search in list order that returns the first record, not a field group, whose
   * segment id equals segId; a blank segId or an empty list gives null.
   */
  private Record getRecordSegmentRecurse(String segId, ArrayList recordList)
  {
	Record returnRec = null;
	if((segId != null && segId.trim().length() > 0) && recordList != null && recordList.size() > 0)
  	{
  		Iterator iterator = recordList.iterator();
  		Object obj;
  		while (iterator.hasNext())
  		{
  			obj = iterator.next();
  			if (obj instanceof Record && !(obj instanceof FieldGroup))
  			{
  				Record rec = (Record) obj;
  				if(segId.equals(rec.getSegmentId()))
  				{
  					returnRec = rec;
  					break;
  				}
  				else
  				{
	  		  		rec = getRecordSegmentRecurse(segId, rec.getRecordList());
	  		  		if(rec != null && segId.equals(rec.getSegmentId()))
	  		  		{
	  		  			returnRec = rec;
	  		  			break;
	  		  		}
  				}
  			} 
  		}
  	}
  	return returnRec;
  }
  
  public void setIsOldEdiTemplate()
  {
  	// Only EDI templates can be old. BUILD "######" marks a new template, and a numeric BUILD is
  	// compared with a fixed yymmdd cutoff. A missing or non-numeric BUILD, or any exception,
  	// leaves the template marked old.
  	if("EDI".equals(templateHeader.get("FILETYPE"))) {
  		//We set the flag to true here and if its a new template it will get reset below
  		isOldEdiTemplate = true;
  		try
  		{
	  		String buildDateStr = (String)templateHeader.get("BUILD");
		  	if("######".equals(buildDateStr)) 
			  		isOldEdiTemplate = false;
			  else if (buildDateStr != null && TextUtil.isPositiveIntegralNumeric(buildDateStr))
			  		isOldEdiTemplate = DateUtil.isDateBeforeCompareDate_yymmdd(buildDateStr, "081208");
		}catch(Exception e) {/*leave it marked as an old template*/}
  	}
  	else {
  		isOldEdiTemplate = false;
  	}
  }
}
