package com.norsalor.bridgegate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CustomDBField;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.debug.TestingSession;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.TrackingReportItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.FileUtil;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This holds the contents of a template (both the header and body).
 */
public class OutboundTemplateMaintenance extends JSONUtils implements Serializable{

    private static final long serialVersionUID = 1L;
    /**
     * Filled by the init methods with four keys, BODY, TEMPLATEHEADER, HEADERLOOP and FOOTERLOOP,
     * that point at the same objects held in the fields below.
     */
    private HashMap template;
    /**
     * Header attribute map taken from the parser; getTemplateJSON writes its String entries as
     * TEMPLATE_HEADER, and most setters write into it, so it must be non-null before any of them
     * is called.
     */
    private HashMap<String, Object> templateHeader;

    /**
     * Replaced by the parser's variable map on every init, so the initial empty map only matters
     * before the first parse.
     */
    private HashMap masterVariableMap = new HashMap();
    /**
     * Values are lists of Substitution objects; getTemplateJSON sorts each list and writes all of
     * them, flattened, as one SUBSTITUTEMAP array.
     */
    private HashMap substituteMap = null;
    /**
     * Maps a field type name to its own attribute map; written as the FIELDTYPE array with types
     * and attributes in sorted order.
     */
    private HashMap fieldTypeMap;
    /**
     * When true, serialization adds STRUCTURE_ID entries and an empty DATA value, and leaves out
     * edit rules and code list changes.
     */
    private boolean debugJsonStruct = false;
    /**
     * List of attribute maps, each written as one braced object in the TRADING_PARTNER array.
     */
    private ArrayList tradingPartnerList;

    // Some shortcuts.
    private String lineDelimiter;
    /**
     * Unlike the other shortcut fields, this one is not read from the header by the init methods;
     * only its setter changes it.
     */
    private String trailerLineId;
    private String fileType;
    private String fileTypeVersion;
    private String messageType;
    private String triggerEvent;
    private String delimiter;
    private String groupDelimiter;
    private String subGroupDelimiter;
    private String repetitionDelimiter;
    private String escapeChar;
    private String valBeginDelimiter;
    private String valEndDelimiter;
	private String fileName;
    /**
     * recordDelimiter, trimData and suppAttribMissngFldIdent are refreshed from the header on
     * every init; suppressEmptyRecords changes only through its setter.
     */
    private String recordDelimiter = null;
    private String trimData = null;
    private String suppAttribMissngFldIdent = null;
    private String suppressEmptyRecords = null;

    /**
     * Root loop of the template; getTemplateJSON always writes it under the BODY key, even when
     * the header and trailer loops are left out.
     */
    private Loop body;
    private Loop headerLoop = null;
    private Loop trailerLoop = null;
    private XMLParserUtil xmlParserUtil;
    /**
     * Key handed to cryptPlug.encrypt each time a PASSWORD attribute is written to JSON or XML.
     */
    private static final String CRYPTKEY = "CRYPT_KEY_PLACEHOLDER";
    /**
     * Built in both constructors with the algorithm the controller reports; used only for PASSWORD
     * values.
     */
    Crypt cryptPlug;

    /**
     * Both lists are built on first use by their getters and then shared by all instances;
     * getSourceType reads them to classify record types.
     */
    private static ArrayList<String> outboundItemList;
    private static ArrayList<String> systemItemList;

    /**
     * Set only while getTemplateJSON renders the BODY loop, so getSourceType can tell XML items
     * inside the body from those in the header or trailer.
     */
    private boolean isBody = false;

    /**
     * Null when the no-argument constructor is used; getTemplateJSON in debug mode creates one
     * when it needs a TestingSession.
     */
    private WFSession wfSession; 

    /**
     * Rows built by getFieldJSON while loadAIFieldList is on; AI_createHistoricalMapping turns
     * each row into one line of SQL.
     */
    private ArrayList aiFieldList = new ArrayList();

    /**
     * Template-wide values merged into every AI row: IN_DATA_TYPE and IN_DEPENDENCIES come from
     * parseJSONTemplate, OUT_DATA_TYPE and IN_TEMPLATE from AI_createHistoricalMapping.
     */
    private HashMap<String, String> aiOutboundPropMap = new HashMap();

    /**
     * Read by getFieldJSON on every field; turning it on through setLoadAIFieldList also empties
     * aiFieldList.
     */
    private boolean loadAIFieldList = false;

    /**
     * Creates an instance with no workflow session, as used by the migration and by the static
     * main method.
     */
    public OutboundTemplateMaintenance(){
        cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());
    }

    /**
     * The session given here is passed to the JSON parser and holds the TestingSession that debug
     * serialization fills in.
     */
    public OutboundTemplateMaintenance(WFSession sess){
    	this.wfSession = sess;
        cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());
    }

    /**
     * Writes nothing when the element, key or value is null or the value is empty; saveCondition
     * relies on this by passing null for false flags, so those attributes are left out.
     */
    public void addAttribute(Element element, String key, String value) {
        if (element == null || key == null || value == null) {
            return;
        }
        if (value.length() > 0) {
            element.setAttribute(key, value);
        }
    }

    /**
     * Record types that getSourceType reports as OUTBOUND_ITEM; the list is built with five
     * entries on the first call.
     */
    public static ArrayList<String> getOutboundItemList(){
        if(outboundItemList == null){
            outboundItemList = new ArrayList<String>();
            outboundItemList.add("CUSTOM_DB_FIELD");
            outboundItemList.add("PLUGIN");
            outboundItemList.add("SEQUENCE");
            outboundItemList.add("VARIABLE");
            outboundItemList.add("VARIABLE_COLLECTION");
        }
        return outboundItemList;
    }

    /**
     * Record types that getSourceType reports as SYSTEM_ITEM; built on the first call.
     */
    public static ArrayList<String> getSystemItemList(){
        if(systemItemList == null){
            systemItemList = new ArrayList<String>();
            systemItemList.add("SYSTEM_DATA");
            systemItemList.add("SESSION_DATA");
            systemItemList.add("ACCOUNT_KEYS");
            systemItemList.add("TRADING_PARTNER_KEYS");
            systemItemList.add("LOOP_COUNT");
            systemItemList.add("GLOBAL_SEGMENT_COUNT");
            systemItemList.add("SEGMENT_COUNT");
            systemItemList.add("STATUS_MESSAGES");
            systemItemList.add("PROCESSING_ERRORS");
            systemItemList.add("TRANSLATION_ERRORS");
            systemItemList.add("VALIDATION_ERRORS");
            systemItemList.add("SEG_VAL_ERR");
            systemItemList.add("ELEM_VAL_ERR");
            systemItemList.add("TRN_SET_VAL_ERR");
            systemItemList.add("FNCT_GRP_VAL_ERR");
        }
        return systemItemList;
    }

    /**
     * Classifies a record type for the SOURCE_TYPE attribute. For example "PLUGIN" gives
     * OUTBOUND_ITEM, "LOOP_COUNT" gives SYSTEM_ITEM, and an unlisted type gives INBOUND_DATA,
     * except in an XML template outside the body where it gives SYSTEM_ITEM. A null type gives
     * null, but only in the INBOUND_DATA case, so a null type in an XML header still yields
     * SYSTEM_ITEM.
     */
    public String getSourceType(String recType, boolean isXML, boolean isBody){
        String sourceType = "INBOUND_DATA";
        if(getOutboundItemList().contains(recType)){
            sourceType = "OUTBOUND_ITEM";
        }else if(getSystemItemList().contains(recType)){
            sourceType = "SYSTEM_ITEM";
        }else {
            sourceType = "INBOUND_DATA";
            // XML items outside the body are counted as system items, so the same record type can
            // be classified differently depending on isBody.
            if(isXML && !isBody){
                sourceType = "SYSTEM_ITEM";
            }
        }

        // Null stands for "no source type"; callers use putIfAbsent, so an existing SOURCE_TYPE in
        // the map is kept either way.
        if("INBOUND_DATA".equals(sourceType) && recType == null){
            sourceType = null;
        }
        return sourceType;
    }

    /**
     * Also starts a fresh row list, so it must be called before serializing if the rows are to
     * cover only this template.
     */
    public void setLoadAIFieldList(boolean tf){
        this.loadAIFieldList = tf;
        this.aiFieldList = new ArrayList();
    }
    
    public ArrayList getAIFieldList(){
    	return aiFieldList;
    }

    /**
     * Copies each non-empty entry onto the XML element: listed keys are URL-encoded, PASSWORD is
     * encrypted, and a MAPNAME of MAP_ERROR_STRING is stored as ERROR_STRING. RESET_VALUE has its
     * own rule: it is written even when empty, and when non-empty the encoded copy replaces the
     * raw one written just before. For example "a b" is written first as "a b" and then replaced
     * by "a+b".
     */
    public Element addAttributes(Element element, Map<String, String> attributes) throws Exception {
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value != null && value.length() > 0) {
                // URLEncoder uses form encoding, so a value such as "A/B C" is stored as
                // "A%2FB+C"; the reader has to decode it the same way.
                if (key == "PARENT" || key == "SOURCE_PARENT" || key.equals("PARENT2") || key == "VALUE" ||
                        key == "FILLCHAR" || key == "START_VALUE" || key == "SUBSTRING" || key.equals("SUB") ||
                        key == "REPLACE" || key == "MASK" || key == "PATTERN" || key == "RANGE_VALUES" || key == "COMMENT" ||
                        key == "BY_PASS_VALIDATION_ALLOW_VALUES" || key == "SHOULD_ALLOW_BY_PASS" || key == "FIELD_NAMES") {
                    // Adding non-standard characters to the XML can cause encoding errors with the XML parser,
                    // so encoding this.
                    if (value != null) {
                        value = java.net.URLEncoder.encode((value != null ? value : ""), "UTF-8");
                    }
                } else if (key.equals("PASSWORD")) {
                    if (value != null && value.length() > 0) {
                        // The clear text of a password does not reach the element; only the output
                        // of cryptPlug with CRYPTKEY is stored.
                        value = cryptPlug.encrypt(value, CRYPTKEY);
                    }
                } else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
                    value = "ERROR_STRING";
                }
                element.setAttribute(key, value);
            }
            // Runs whether or not the value is empty, so an empty RESET_VALUE still appears as an
            // empty attribute, unlike every other key.
            if (key.equals("RESET_VALUE") && value != null) {
                element.setAttribute(key, value != null ? java.net.URLEncoder.encode(value, "UTF-8") : "");
            }
        }

        return element;
    }

    /**
     * Grab all the attributes from the map into a string representation.  Useful for storing things that aren't
     * great candidates to get replaced into their own little JSON objects.
     * @param attributes
     * @return
     */
    public String getAttributes(Map<String, String> attributes, boolean includebrace) throws Exception {
    	// The encoded values go into a new map, so the caller's map keeps its raw, unencrypted
    	// values.
    	Map<String, String> attributesEncode = new HashMap<>();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (value == null || value.length() <= 0) {
                continue;
            }
            if (key == "PARENT" || key == "SOURCE_PARENT" || key.equals("PARENT2") || key == "VALUE" ||
                    key == "FILLCHAR" || key == "START_VALUE" || key == "SUBSTRING" || key.equals("SUB") ||
                    key == "REPLACE" || key == "MASK" || key == "PATTERN" || key == "TIMEZONE" || key == "RANGE_VALUES" ||
                    key == "COMMENT" || key == "BY_PASS_VALIDATION_ALLOW_VALUES" || key == "SHOULD_ALLOW_BY_PASS" ||
                    key == "FIELD_NAMES") {
                // Adding non-standard characters to the XML can cause encoding errors with the XML parser,
                // so encoding this.
                if (value != null) {
                    value = java.net.URLEncoder.encode((value != null ? value : ""), "UTF-8");
                }
            } else if (key.equals("PASSWORD")) {
                if (value != null && value.length() > 0) {
                    value = cryptPlug.encrypt(value, CRYPTKEY);
                }
            } else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
                value = "ERROR_STRING";
            }
            attributesEncode.put(key, value);
        }

        return HashMapToJSON(attributesEncode, includebrace);
    }

    public Loop getBody() {
        return body;
    }

    public String getDelimiter()  {
        return delimiter;
    }
    
    public String getGroupDelimiter() {
        return groupDelimiter;
    }

    public String getSubGroupDelimiter() {
        return subGroupDelimiter;
    }

    public String getRepetitionDelimiter() {
        return repetitionDelimiter;
    }

    public String getEscapeChar() {
        return escapeChar;
    }

    public HashMap getFieldTypeMap() {
        return fieldTypeMap;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFileTypeVersion() {
        return fileTypeVersion;
    }

    public Loop getTrailerLoop()  {
        return trailerLoop;
    }
    
    public Loop getHeaderLoop()  {
        return headerLoop;
    }

    public String getLineDelimiter() {
        return lineDelimiter;
    }
    
    public String getRecordDelimiter() {
        return recordDelimiter;
    }

    public HashMap getSubstituteMap() {
        return substituteMap;
    }

    public HashMap getTemplate() {
        return template;
    }
    
    public HashMap<String, Object> getTemplateHeader() {
        return templateHeader;
    }

    public String getTrailerLineId() {
        return trailerLineId;
    }

    public String getTrimData() {
        return trimData;
    }
    
    public String getValBeginDelimiter() {
        return valBeginDelimiter;
    }
    
    public String getValEndDelimiter() {
        return valEndDelimiter;
    }
    
    /**
     * Replaced again from the header's TRADING_PARTNER entry whenever an init method runs.
     */
    public void setTradingPartnerList(ArrayList al){
    	this.tradingPartnerList = al;
    }
    
    public ArrayList getTradingPartnerList(){
    	return this.tradingPartnerList;
    }
    
    
    
    /**
     * Reads the template into an outbound template object.
     * @param outTemplateLocation
     * @param outTemplate
     * @param debug
     * @return
     */
    public String getTemplateJSONOld(String outTemplateLocation, String outTemplate, boolean debug) {
        this.debugJsonStruct = debug;
        File f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + outTemplateLocation + File.separator + outTemplate);
        // isWithinDir compares canonical paths, so a location containing ".." that climbs out of
        // the account root is refused.
        if(!isWithinDir(BridgeGateController.getInstance().getAccountRootDir(), f) || !f.exists() || !f.canRead() || !f.isFile()){
            return "{\"Unable to locate template\"}";
        }
        this.parseTemplate(outTemplateLocation, outTemplate, false);
        return this.getTemplateJSON();
    }

    // DEBUG is passed in from the client; only shows struct if passed in debug mode
    // user needs to be specified if in debug mode
    public String getTemplateJSON(String user, String templateFile, boolean debug) {

        debugJsonStruct = debug;
        
        String jsonTemplateFile = templateFile;
        // A bare name gets ".json", so "acme/orders/outbound_templates/po" is first looked up as
        // "po.json"; a name already ending in ".xml" keeps that extension.
        if (!jsonTemplateFile.endsWith(".json") && !jsonTemplateFile.endsWith(".xml")) {
        	jsonTemplateFile = jsonTemplateFile + ".json";
        }
        
        // first check the outbound user space for a json template; return immediately if found
        // otherwise an xml outbound template may still be available in user space to download
        String json = null;
        String userAccountsDir = BridgeGateController.getInstance().getUserRootDir(user) + File.separator + "accounts";
        String accountRootDir = BridgeGateController.getInstance().getAccountRootDir();
        File userSpaceFile = new File(userAccountsDir + File.separator + jsonTemplateFile);
        if(isWithinDir(userAccountsDir, userSpaceFile) && userSpaceFile.exists() && userSpaceFile.canRead() && userSpaceFile.isFile()){
            try{
                json = FileUtils.readFileToString(userSpaceFile, StandardCharsets.UTF_8);
                // Files of ten characters or fewer count as absent, and the search goes on to the
                // account root.
                if (json != null && json.length() > 10) {  // to be safe
                    if (debug) {
                        try {
                            try{
                                // The JSON parser takes its testing user from the session's
                                // TestingSession, so one, and if needed a WFSession, is created
                                // before parsing in debug mode.
                                TestingSession ts = wfSession!=null ? wfSession.getTestingSession() : null; 
                                if(ts == null) {
                                    ts = new TestingSession(true); 
                                    if(wfSession == null){
                                        wfSession = new WFSession();
                                    }
                                    wfSession.setTestingSession(ts);
                                }
                                ts.user = user;
                            }catch(Exception e){
                                Log.exception(this.getClass(), e);
                            }
                            // If this parse fails, the exception is logged and the raw user-space
                            // text read above is returned unchanged.
                            parseJSONTemplateString(jsonTemplateFile, true, json);
                            json = getTemplateJSON();
                        } catch (Exception pe) {
                            Log.error(this.getClass(), "Failed to parse template in debug mode: " + jsonTemplateFile + " - " + pe.getMessage());
                        }
                    }
                    return json;
                }
            }catch(Exception e){
                Log.exception(this.getClass(), e);
            }
        }
        // see if there is a json template in the base account dir //
        File f = new File(accountRootDir + File.separator + jsonTemplateFile);
        // An ".xml" name skips the account-root JSON read here and goes straight to the XML lookup
        // below.
        if(isWithinDir(accountRootDir, f) && f.exists() && f.canRead() && f.isFile() && !jsonTemplateFile.endsWith(".xml")){
            try{
	            json = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
            }catch(Exception e){
            	Log.exception(this.getClass(), e);
            }
        }
        
        // In debug mode a null json makes parseJSONTemplateString throw; that is caught here, and
        // because nothing is returned the search goes on to the XML files.
        if(debug){
        	try{
	            parseJSONTemplateString(jsonTemplateFile, true, json);
	            return getTemplateJSON();
        	}catch(Exception pe){
        		Log.error(this.getClass(), "Failed to parse template in debug mode: " + jsonTemplateFile + " - " + pe.getMessage());
        		if (json != null && json.length() > 10) {  // to be safe
        			return json;
        		}
        	}
        }else{
        	if (json != null && json.length() > 10) {  // to be safe
        		return json;
        	}
        }
        
        // From here on the name refers to the XML form of the template.
        if(!templateFile.endsWith(".xml")){
        	templateFile = templateFile + ".xml";
        }

        // see if there is an xml template there									
        f = new File(accountRootDir + File.separator + templateFile);
        if (isWithinDir(accountRootDir, f) && f.exists() && f.canRead() && f.isFile()) {
            // use base to generate //
            parseTemplate(templateFile, true);

        } else {
            // see if there is an xml in user space that we can convert... if not, return error //
            BridgeGateController.getInstance();
            f = new File(userAccountsDir + File.separator + templateFile);
            // The user-space copy only has to exist; it is parsed by the same relative name as the
            // account-root case.
            if(isWithinDir(userAccountsDir, f) && f.exists() && f.canRead() && f.isFile()) {
                parseTemplate(templateFile, true);
            }else{
                return "{\"Unable to locate template\"}";
            }
        }
        
        // EDI templates whose BUILD is missing or still "######" are stamped with the current
        // version and build before being rendered.
        if (needsBuildUpdate()) {
            this.updateTemplateBuildVersion();
        }
        
        
        return getTemplateJSON();
    }
    
    /**
     * Shortens fileName to "workflow/template". For example
     * "/accounts/acme/orders/outbound_templates/po.json" becomes
     * "acme/orders/outbound_templates/po.json" after the prefix is removed, and splitting that on
     * "/" gives "orders/po". fileName must already be set by a parse method, and the account-root
     * prefix is removed from fileName itself, not from a copy.
     */
    public String getTemplateGroupAndName(){
		if (fileName.contains(BridgeGateController.getInstance().getAccountRootDir())) {
			String accountRootDir = BridgeGateController.getInstance().getAccountRootDir();
			int index = fileName.indexOf(accountRootDir);
			fileName = (index != -1) ? fileName.substring(index + accountRootDir.length()) : fileName;
		}
		
		String name = fileName;
		if (name != null) {
			name = FileUtil.makePathConsistant(name);
			// Everything up to and including the first "/accounts/" is dropped, whether the path
			// was absolute or relative.
			if (name.indexOf("/accounts/") > -1) {
				name = name.substring(name.indexOf("/accounts/") + "/accounts/".length());
			}
			if (name.indexOf("/") == 0) {
				name = name.substring(name.indexOf("/") + 1);
			}
			if (name.indexOf("/") > 0) {
				try {
					String[] parts = name.split("/");
					// With fewer than four segments, or no dot in the fourth, the exception is
					// logged and the normalized path is returned as it is.
					name = parts[1] + "/" + parts[3].substring(0, parts[3].indexOf("."));
				} catch (Exception e) {
					Log.error(this.getClass(), "Error parsing outbound template name:" + fileName, e);
				}
			}
		}
		return name;
	}

    //file =  /extraction/folder/xxx.xml
    public boolean parseTemplateFromXMLData(String xmlData, String templateFile){
    	InputStream is = new ByteArrayInputStream(xmlData.getBytes());
        return parseTemplateRepo(is, templateFile);
    }

    //file =  /extraction/folder/xxx.xml
    public boolean parseTemplateRepo(String path,String templateFile){
    	File f = new File(path + File.separator + templateFile);
        try (FileInputStream fs = new FileInputStream(f)){
        	return parseTemplateRepo(fs, templateFile);
        }catch(Exception e){
        	Log.error(this.getClass(), "Unable to read template.");
            return false;
        }
    }

    //file =  /extraction/folder/xxx.xml
    public boolean parseTemplateRepo(InputStream is, String templateFile){
        this.fileName = templateFile;
        body = null;
        templateHeader = null;
        headerLoop = null;
        trailerLoop = null;
        OutboundTemplate ot = new OutboundTemplate();
        ot.setTemplateFileName(new File(fileName).getName());
        ot.setTemplateLocation(new File(fileName).getParent());
        OutputTemplateXMLParser xmlparser = new OutputTemplateXMLParser(ot, is, true);
        if(!xmlparser.isDocParsed()){
            xmlparser.readTemplate(false);
        }

        initFromOTXMLParser(xmlparser);

        return true;
    }

    
    /**
     * Read the xml template from disk into this object's memory.  This is used to easily modify the file, add or
     * remove items and put it back to disk
     * @param outTemplateLocation
     * @param outTemplate
     */
    public boolean parseTemplate(String outTemplateLocation, String outTemplate){
        return parseTemplate(outTemplateLocation, outTemplate, true);
    }

    /**
     * Names ending in ".json" go to the JSON parser; anything else, including a null name, is
     * parsed as XML from location joined with "/".
     */
    public boolean parseTemplate(String outTemplateLocation, String outTemplate, boolean loadComments){
    	if(Objects.nonNull(outTemplate) && outTemplate.endsWith(".json")){
            return this.parseJSONTemplate(outTemplateLocation, outTemplate, loadComments);
    	}
    	fileName = outTemplateLocation + "/" + outTemplate;
    	body = null;
        templateHeader = null;
        headerLoop = null;
        trailerLoop = null;
        OutboundTemplate ot = new OutboundTemplate();
        ot.setTemplateFileName(outTemplate);
        ot.setTemplateLocation(outTemplateLocation);
        OutputTemplateXMLParser xmlparser = new OutputTemplateXMLParser(ot, loadComments);
        xmlparser.setLoadComments(loadComments);
        if(!xmlparser.isDocParsed()){
            xmlparser.readTemplate(false);
        }

        initFromOTXMLParser(xmlparser);
       
        return true;
    }

    /**
     * Runs the XML-to-JSON migration from the command line; any Throwable is printed, not
     * rethrown.
     */
    public static void main(String[] args) {
    	try{
    		new OutboundTemplateMaintenance().migrateXMLtoJSONTemplates();
    	}catch(Throwable t){
    		System.out.println(t.toString());
    	}
    }

    /**
     * Returns the last path segment, for example "po.xml" from "a/b/po.xml".
     */
    private static String getFileName(String filePath) {
        Path path = Paths.get(filePath);
        return path.getFileName().toString();
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. Path.startsWith
     * compares whole name segments, so "/root/acct2/x" is not counted as inside "/root/acct". Any
     * IOException counts as outside.
     */
    private static boolean isWithinDir(String baseDir, File file) {
        try {
            Path base = new File(baseDir + File.separator).getCanonicalFile().toPath();
            return file.getCanonicalFile().toPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the parent path, or an empty string when the path has only one segment.
     */
    private static String getRemainingPath(String filePath) {
        Path path = Paths.get(filePath);
        Path parentPath = path.getParent();
        return parentPath != null ? parentPath.toString() : "";
    }

    /**
     * Read the JSON template from disk into this object's memory.  This is used to easily modify the file, add or
     * remove items and put it back to disk
     * @param outTemplateLocation
     * @param outTemplate
     */
    public boolean parseJSONTemplate(String outTemplateLocation, String outTemplate){
        return this.parseJSONTemplate(outTemplateLocation, outTemplate, true);
    }

    /**
     * Joins location and name with "/" and uses the single-path overload.
     */
    public boolean parseJSONTemplate(String outTemplateLocation, String outTemplate, boolean loadComments){
        return this.parseJSONTemplate(outTemplateLocation + "/" + outTemplate, loadComments);
    }

    /**
     * Parses JSON that is already in memory; outTemplateLocation only sets fileName and the
     * template's name and folder. Null or blank text throws a RuntimeException carrying the
     * localized message. The instance's wfSession is passed on, which is how debug parsing reaches
     * the TestingSession user.
     */
    public boolean parseJSONTemplateString(String outTemplateLocation, boolean loadComments, String json){

    	if(Objects.isNull(json) || json.trim().isEmpty()) {
    		String errorMsg = LocalizedText.getLocalizedString("ERR_TEMPLATE_FILE_NOT_FOUND_OR_EMPTY") + ": " + outTemplateLocation;
    		Log.debug(getClass(), errorMsg);
			throw new RuntimeException(errorMsg);
		}
    	
        fileName = outTemplateLocation;
        body = null;
        templateHeader = null;
        headerLoop = null;
        trailerLoop = null;
        OutboundTemplate ot = new OutboundTemplate();
        ot.setTemplateFileName(new File(fileName).getName());
        ot.setTemplateLocation(new File(fileName).getParent());

        OutputTemplateJSONParser otParser = new OutputTemplateJSONParser(ot, this.wfSession, loadComments);
        otParser.setLoadComments(loadComments);
        otParser.readTemplate(json);

        initFromOTJSONParser(otParser);
       
        return true;
    }    
    
	/**
	 * Builds a JSON parser for running a template. When the session's testing user has a copy of
	 * the template in user space, that copy is rendered in debug mode and fed to the parser, and
	 * this instance is loaded from it too. Otherwise the parser reads the template itself through
	 * its item constructor. sess must carry a TestingSession or the user lookup fails.
	 */
	public OutputTemplateJSONParser getOutputTemplateJSONParser(String wfItemId, OutboundTemplate ot, StatusContainer statusContainer, String outTemplateLocation, WFSession sess, boolean loadComments){
	    fileName = outTemplateLocation;
	    body = null;
	    templateHeader = null;
	    headerLoop = null;
	    trailerLoop = null;
	    ot.setTemplateFileName(new File(fileName).getName());
	    ot.setTemplateLocation(new File(fileName).getParent());
	
    	String user = sess.getTestingSession().user;
		File userSpaceTemplate = null;
		if (user != null && !user.isEmpty()) {
			userSpaceTemplate = new File(BridgeGateController.getInstance().getUserRootDir(user) + File.separator + "accounts" + File.separator + outTemplateLocation);
		}
		
		OutputTemplateJSONParser otParser = null;
		if (userSpaceTemplate != null && userSpaceTemplate.exists()) {
	        otParser = new OutputTemplateJSONParser(ot, sess, loadComments);
	        otParser.setLoadComments(loadComments);
	        otParser.setWfSession(sess);
	        otParser.setWfItemId(wfItemId);
	        otParser.setStatusContainer(statusContainer);

	        // This call sets debugJsonStruct on this instance and reparses into it, so the text
	        // given to the parser includes STRUCTURE_ID entries.
	        String jsonString = this.getTemplateJSON(user, outTemplateLocation, true);
	        otParser.readTemplate(jsonString);
	        initFromOTJSONParser(otParser);
	        
	        // init runs after readTemplate, so the item id, template, status container and session
	        // are attached to an already populated parser.
	        otParser.init(wfItemId, ot, statusContainer, sess, false);
			
		}else{
			otParser = new OutputTemplateJSONParser(wfItemId, ot, statusContainer, sess, loadComments);
	        otParser.setLoadComments(loadComments);
	        otParser.setWfSession(sess);
		}
		    	
    	return otParser;
	}

    /**
     * Read the JSON template from disk into this object's memory.  This is used to easily modify the file, add or
     * remove items and put it back to disk
     * @param outTemplateLocation
     */
    public boolean parseJSONTemplate(String outTemplateLocation, boolean loadComments){
        this.fileName = outTemplateLocation;
        body = null;
        templateHeader = null;
        headerLoop = null;
        trailerLoop = null;
        OutboundTemplate ot = new OutboundTemplate();
        ot.setTemplateFileName(new File(fileName).getName());
        ot.setTemplateLocation(new File(fileName).getParent());
        OutputTemplateJSONParser otParser = new OutputTemplateJSONParser(ot, null, loadComments);
        otParser.setLoadComments(loadComments);
        if(!otParser.isDocParsed()){
            otParser.readTemplate(true);
        }

        initFromOTJSONParser(otParser);
        aiOutboundPropMap.put("IN_DATA_TYPE", otParser.getInboundFileType());
        // DEPENDENCIES must be a String or absent; any other type fails the cast.
        aiOutboundPropMap.put("IN_DEPENDENCIES", (String)otParser.getTemplateHeader().get("DEPENDENCIES"));
       
        return true;
    }
    
    /*
     * Open the xml file
     */
    public boolean parseTemplate(String fileName, boolean loadComments) {
		if (fileName.endsWith(".json")) {
			return this.parseJSONTemplate(fileName, loadComments);
		}
        this.fileName = fileName;
        body = null;
        templateHeader = null;
        headerLoop = null;
        trailerLoop = null;
        OutboundTemplate ot = new OutboundTemplate();
        ot.setTemplateFileName(new File(fileName).getName());
        ot.setTemplateLocation(new File(fileName).getParent());
        OutputTemplateXMLParser xmlparser = new OutputTemplateXMLParser(ot, loadComments);
        xmlparser.setLoadComments(loadComments);
        if(!xmlparser.isDocParsed()){
            xmlparser.readTemplate(false);
        }

        initFromOTXMLParser(xmlparser);

        return true;
    }


    /**
     * Copies the XML parser's results into this instance. templateHeader must be non-null because
     * every shortcut is read from it, and each of those entries must be a String or absent.
     * trailerLineId and suppressEmptyRecords are not touched and keep whatever values they held.
     */
    public void initFromOTXMLParser(OutputTemplateXMLParser xmlparser){
        body = xmlparser.getBody();
        templateHeader = xmlparser.getTemplateHeader();
        headerLoop = xmlparser.getFileHeaderLoop();
        trailerLoop = xmlparser.getFileFooterLoop();
        template = new HashMap();
        template.put("BODY", body);
        template.put("TEMPLATEHEADER", templateHeader);
        template.put("HEADERLOOP", headerLoop);
        template.put("FOOTERLOOP", trailerLoop);
        substituteMap = (HashMap) templateHeader.get("SUBSTITUTEMAP");
        tradingPartnerList = (ArrayList) templateHeader.get("TRADING_PARTNER");
        fieldTypeMap = (HashMap) templateHeader.get("FIELDTYPE");
        recordDelimiter = (String) templateHeader.get("RECORDDELIM");
        lineDelimiter = (String) templateHeader.get(  "LINEDELIMITER" );
        groupDelimiter = (String) templateHeader.get(  "GROUP_SEPARATOR" );
        subGroupDelimiter = (String) templateHeader.get(  "SUBCOMPONENT_DELIMITER" );
        repetitionDelimiter = ((String) templateHeader.get(  "REPETITION_DELIMITER" ));
        trimData = ((String) templateHeader.get(  "TRIMDATA" ));
		suppAttribMissngFldIdent = ((String) templateHeader.get("SUPP_ATTRIB_MSSNG_FIELD_IDENTIFIER"));
        fileType = ((String) templateHeader.get(  "FILETYPE" ));
        fileTypeVersion = ((String) templateHeader.get(  "FILETYPE_VERSION" ));
        messageType = ((String) templateHeader.get("MESSAGE_TYPE"));
        triggerEvent = ((String) templateHeader.get("TRIGGER_EVENT"));
        delimiter = ((String) templateHeader.get(  "DELIMITER" ));
        escapeChar = ((String) templateHeader.get(  "ESCAPE_CHARACTER" ));
        valBeginDelimiter = ((String) templateHeader.get(  "VAL_BEGIN_DELIMITER" ));
        valEndDelimiter = ((String) templateHeader.get(  "VAL_END_DELIMITER" ));
        masterVariableMap = xmlparser.getMasterVariableMap();
    }


    /**
     * Same copy as initFromOTXMLParser but from the JSON parser; the two must read the same header
     * keys or a template loaded one way would serialize differently from the same template loaded
     * the other way.
     */
    public void initFromOTJSONParser(OutputTemplateJSONParser jsonparser){
        body = jsonparser.getBody();
        templateHeader = jsonparser.getTemplateHeader();
        headerLoop = jsonparser.getFileHeaderLoop();
        trailerLoop = jsonparser.getFileFooterLoop();
        template = new HashMap();
        template.put("BODY", body);
        template.put("TEMPLATEHEADER", templateHeader);
        template.put("HEADERLOOP", headerLoop);
        template.put("FOOTERLOOP", trailerLoop);
        substituteMap = (HashMap) templateHeader.get("SUBSTITUTEMAP");
        tradingPartnerList = (ArrayList) templateHeader.get("TRADING_PARTNER");
        fieldTypeMap = (HashMap) templateHeader.get("FIELDTYPE");
        recordDelimiter = (String) templateHeader.get("RECORDDELIM");
        lineDelimiter = (String) templateHeader.get(  "LINEDELIMITER" );
        groupDelimiter = (String) templateHeader.get(  "GROUP_SEPARATOR" );
        subGroupDelimiter = (String) templateHeader.get(  "SUBCOMPONENT_DELIMITER" );
        repetitionDelimiter = ((String) templateHeader.get(  "REPETITION_DELIMITER" ));
        trimData = ((String) templateHeader.get(  "TRIMDATA" ));
		suppAttribMissngFldIdent = ((String) templateHeader.get("SUPP_ATTRIB_MSSNG_FIELD_IDENTIFIER"));
        fileType = ((String) templateHeader.get(  "FILETYPE" ));
        fileTypeVersion = ((String) templateHeader.get(  "FILETYPE_VERSION" ));
        messageType = ((String) templateHeader.get("MESSAGE_TYPE"));
        triggerEvent = ((String) templateHeader.get("TRIGGER_EVENT"));
        delimiter = ((String) templateHeader.get(  "DELIMITER" ));
        escapeChar = ((String) templateHeader.get(  "ESCAPE_CHARACTER" ));
        valBeginDelimiter = ((String) templateHeader.get(  "VAL_BEGIN_DELIMITER" ));
        valEndDelimiter = ((String) templateHeader.get(  "VAL_END_DELIMITER" ));
        masterVariableMap = jsonparser.getMasterVariableMap();
    }
    
    /**
     * Renders the template, stamps the current version and build, and writes it to fileName under
     * the account root.
     */
    public String saveTemplate() {
    	return saveTemplate(true);
    }

	/**
	 * When doSave is false, the JSON is only returned: nothing is written and the build stamp is
	 * left alone.
	 */
	public String saveTemplate(boolean doSave) {
		return saveTemplateJSON(doSave);
	}

    // Possibility for concurrency errors if released with multiple concurrent operations on same object.
    public  String  getTemplateJSON(){
    	return this.getTemplateJSON(false);
    }
    
    // Possibility for concurrency errors if released with multiple concurrent operations on same object.
    public  String  getTemplateJSON(boolean updateBuildVersion){
        StringBuilder  json = new StringBuilder();
        try {

            json.append("{\"TEMPLATE\": {");
            json.append("\"TEMPLATE_HEADER\": {");

            // Refreshed from the header because getLoopJSON and getIconDisplay choose icons from
            // this field while the loops are rendered.
            fileType = ((String) templateHeader.get("FILETYPE"));

            if (updateBuildVersion) {
            	updateTemplateBuildVersion();
            }

            // The header itself gets TEMPLATENAME, so every render changes the stored map, and
            // getTemplateGroupAndName may also shorten fileName.
            templateHeader.put("TEMPLATENAME", this.getTemplateGroupAndName());

            ArrayList thKS = new ArrayList(((HashMap) templateHeader).keySet());
            // Read before the loop so it can become the body's element name later; its key is
            // written with the other header strings only if its value is a String.
            Object xmlBodyName = ((HashMap) templateHeader).get("XML_BODY_NAME");
            Collections.sort(thKS);
            Iterator i = thKS.iterator();
            while(i.hasNext()){
                addComma(json);
                String key = (String)i.next();
                Object obj = ((HashMap) templateHeader).get(key);
                // Only String values are written here; maps and lists kept in the header, such as
                // SUBSTITUTEMAP, are written by their own blocks below.
                if(obj instanceof String) {
                    String value = (String) obj;
                    if((key.equals("DELIMITER") || key.equals("SUBCOMPONENT_DELIMITER") || key.equals("REPETITION_DELIMITER") || key.equals("GROUP_SEPARATOR")
                    	|| key.equals("ESCAPE_CHARACTER") || key.equals("LINEDELIMITER") || key.equals("GLOBAL_REPLACE") || key.equals("GLOBAL_DATA_TYPE_REPLACE") || key.equals("NOTES") || key.equals("SUBSTRING"))) {
                        try {
                        	if (value != null) {
	                            value = java.net.URLEncoder.encode((value != null ? value : ""), "UTF-8");
                        	}
                        }catch(Exception e){
                        	Log.debug(this.getClass(), "Exception decoding delimiter: " + value);
                        	e.printStackTrace();
                        }
                    } else if (key.equals("PASSWORD")) {
                        if (value != null && value.length() > 0) {
                            value = cryptPlug.encrypt(value, CRYPTKEY);
                        }
                    } else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
                        value = "ERROR_STRING";
                    } else if (key.equals("DEPENDENCIES") && value != null) {
                    	// Fix for backslashes in the file path (changes them to forward slashes).
                    	value = value.replace("\\/", "/");
                    	// The loop below runs until no "//" remains, so "a///b" becomes "a/b" and
                    	// not "a//b".
                    	value = value.replace('\\', '/');
                        // Remove duplicate slashes
                        while(value.contains("//")) {
                        	value = value.replace("//", "/");
                        }
                    }
                    json.append(jsonName(key, value, false));
                }
            }

            // Every list in the map is sorted in place, so Substitution has to be comparable, and
            // the stored lists keep the new order after rendering.
            if(substituteMap != null && substituteMap.size()>0){
                json.append(",\"SUBSTITUTEMAP\": [");
                Iterator smi = substituteMap.values().iterator();
                while(smi.hasNext()){
                    addComma(json);
                    ArrayList subList = (ArrayList)smi.next();
                    Collections.sort(subList);

                    Iterator sitr = subList.iterator();
                    while(sitr.hasNext()){
                        addComma(json);
                        json.append("{");
                        Substitution sub = (Substitution) sitr.next();
                        json.append(jsonName("RECORD_TYPE", sub.getRecordType(), true));
                        if ( "CUSTOM_DB_FIELD".equals( sub.getRecordType() ) ) {
                            json.append(jsonName("CUSTOM_DB_FIELD", sub.getCustomDBField(), true));
                        }
                        if ( "PLUGIN".equals( sub.getRecordType() ) ) {
                            json.append(jsonName("PLUGIN_NAME", sub.getPlugin(), true));
                        }
                        // PARENT, VALUE and REPLACEMENT are URL-encoded, and a null becomes an
                        // empty string rather than being left out.
                        json.append(jsonName("PARENT", (sub.getParentString() != null ? URLEncoder.encode(sub.getParentString(),"UTF-8") : ""), true));
                        json.append(jsonName("MAPNAME", sub.getMapName(), true));
                        json.append(jsonName("COMPARE", sub.getCompare(), true));
                        json.append(jsonName("COMPARE_ACTION_IGNORECASE", ("" + sub.getCompareActionIgnoreCase()).toUpperCase(), true));
                        json.append(jsonName("COMPARE_ACTION_TRIM", ("" + sub.getCompareActionTrim()).toUpperCase(), true));
                        json.append(jsonName("COMPARE_ACTION_NOT", ("" + sub.getCompareActionNot()).toUpperCase(), true));
                        json.append(jsonName("VALUE", (sub.getCompareValue() != null ? URLEncoder.encode(sub.getCompareValue(),"UTF-8") : ""), true));
                        json.append(jsonName("SEQ_ORDER", "" + sub.getSeqOrder(), true));
                        json.append(jsonName("REPLACE_ENTIRE_FLD", ("" + sub.isReplaceEntireField()).toUpperCase(), true));
                        json.append(jsonName("REPLACEMENT", (sub.getReplacementValue() != null ? URLEncoder.encode(sub.getReplacementValue(),"UTF-8") : "")));
                        
                        // MAPPED_FROM_XML_ATTRIBUTE appears only when true, so a missing key is
                        // read back as false.
                        if (sub.isMappedFromXMLAttribute() == true) {
                            addComma(json);
                            json.append(jsonName("MAPPED_FROM_XML_ATTRIBUTE", "TRUE"));
                        }

                        json.append("}");
                    }
                }
                json.append("]");
            }


            // Each trading partner goes through getAttributes with braces, so passwords in it are
            // encrypted and its listed values encoded.
            if(tradingPartnerList != null && tradingPartnerList.size()>0){
                json.append(",\"TRADING_PARTNER\": [");
                Iterator tpItr = tradingPartnerList.iterator();
                while(tpItr.hasNext()){
                    addComma(json);
                    HashMap tpMap = (HashMap)tpItr.next();
                    json.append(getAttributes(tpMap, true));
                }
                json.append("]");
            }

            // Each FIELDTYPE object starts with TYPE followed by the type's String attributes in
            // key order; FILLCHAR is URL-encoded, so a space fill character is written as "+".
            if (fieldTypeMap != null) {
                ArrayList ftmKS = new ArrayList(fieldTypeMap.keySet());
                Collections.sort(ftmKS);
                json.append(",\"FIELDTYPE\": [");
                Iterator fti = ftmKS.iterator();
                while (fti.hasNext()) {
                    addComma(json);
                    String fieldTypeKey = (String) fti.next();
                    HashMap ftMap = (HashMap) fieldTypeMap.get(fieldTypeKey);
                    ArrayList ftKS = new ArrayList(ftMap.keySet());
                    Collections.sort(ftKS);
                    json.append("{" + jsonName("TYPE", fieldTypeKey));
                    Iterator ksi = ftKS.iterator();
                    while(ksi.hasNext()) {
                        String key = (String)ksi.next();
                        Object obj = ftMap.get(key);
                        if (obj instanceof String) {
                            String value = (String) obj;
                            addComma(json);
                            if (key.equals("FILLCHAR") && value != null) {
                                value = java.net.URLEncoder.encode((value != null ? value : ""), "UTF-8");
                            }
                            json.append(jsonName(key, value, false));
                        }
                    }
                    json.append("}");
                }
                json.append("]");
            }

            // Closes TEMPLATE_HEADER; the loops that follow are siblings of it inside TEMPLATE.
            json.append("}");
            json.append(",");
            // FILE_HEADER and FILE_TRAILER are left out when their loop is null or empty.
            if (headerLoop != null && !headerLoop.isEmpty()) {
                json.append(getLoopJSON("FILE_HEADER", headerLoop));
                json.append(",");
            }
            if(xmlBodyName != null)
                ((Loop) body).setElementName(xmlBodyName.toString());
			// Makes getSourceType treat XML items in the body as INBOUND_DATA, unlike the same
			// items in the header or trailer.
			isBody = true;
            json.append(getLoopJSON("BODY", body));
            isBody = false;
            if(trailerLoop != null && !trailerLoop.isEmpty()) {
                json.append(",");
                json.append(getLoopJSON("FILE_TRAILER", trailerLoop));
            }
            json.append("}");

            json.append("}");
            
            
        } catch (FileNotFoundException fnfe) {
        	if (fnfe.getLocalizedMessage().contains("Access is denied")) {
        		Log.warn(this.getClass(), "Outbound template NOT saved : " + fnfe.getLocalizedMessage());
        	} else {
        		fnfe.printStackTrace();
        	}
            JSONObject obj = new JSONObject();
            obj.put("current_state", "ERROR");
            obj.put("message", LocalizedText.getLocalizedString("ERROR_LOADING_TEMMPLATE") + ": " + fnfe.getMessage());
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject obj = new JSONObject();
            obj.put("current_state", "ERROR");
            obj.put("message", LocalizedText.getLocalizedString("ERROR_LOADING_TEMMPLATE") + ": " + e.getMessage());
            return obj.toString();
        }
        
        // sortJson gives the output a fixed key order; if it fails it returns its input, which is
        // then pretty-printed as built.
        return JsonFormatter.prettyPrint(this.sortJson( json.toString() ));
    }

    /**
     * Writes a field group as a "RECORD"-style object: the FIELD_GROUP marker, HL7 and component
     * types, repeating flags, ELEMENT_ID and the icon. getLoopJSON with a null element name then
     * adds the loop's own attributes and children inside the same object, without another wrapper.
     */
    public String  getFieldGroupLoopJSON(String element, Loop loop) throws Exception {

        StringBuilder json = new StringBuilder("");
        FieldGroupLoop fgl = (FieldGroupLoop)loop;

        json.append(TextUtil.quoteJSON(element) + ": {");
        json.append(jsonName("FIELD_GROUP", "TRUE", true));

        if(fgl.getHl7DataType() != null){
            json.append(jsonName("HL7_DATA_TYPE", fgl.getHl7DataType(), true));
        }

        if(fgl.getComponentType() != null){
            json.append(jsonName("COMPONENT_TYPE", fgl.getComponentType(), true));
        }

        if(fgl.getField() != null && fgl.getField().isRepeatingField()) {
            json.append(jsonName("REPEATING", "TRUE", true));
        }
        
        if(fgl.isRepresentingRepeatingField()){
            json.append(jsonName("REPRESENTS_REPEATING_FIELD", "TRUE", true));
        }
        
        json.append(jsonName("ELEMENT_ID", fgl.getElementId(), true));
 
        // A group counts as repeating if any of three sources says so. In a non-XML, non-database
        // template that gives REPEATING_FIELD_GROUP; in an XML template getIconDisplay has no
        // FIELD_GROUP case and returns FIELD_GROUP unchanged.
        String rep = "false";
        if (fgl.isRepresentingRepeatingField() || "TRUE".equalsIgnoreCase((String)fgl.getAttribMap().get("REPEATING")) ||
        		(fgl.getField() != null && fgl.getField().isRepeatingField())) {
            rep = "true";
        }
        
        json.append(jsonName("ICON_DISPLAY", getIconDisplay(fileType, "FIELD_GROUP", rep), true));        
        json.append(getLoopJSON(null, loop));

        json.append("}");

        return json.toString();
    }

    /**
     * XML counterpart of getFieldGroupLoopJSON: sets the group's attributes on the element and
     * then lets saveLoop write the loop's attributes and children; it returns saveLoop's result.
     */
    public boolean saveFieldGroupLoop(Element element, Loop loop, Document doc) throws Exception {
        FieldGroupLoop fgl = (FieldGroupLoop)loop;
        element.setAttribute("FIELD_GROUP", "TRUE");

        if(fgl.getHl7DataType() != null){
            element.setAttribute("HL7_DATA_TYPE", fgl.getHl7DataType());
        }

        if(fgl.getComponentType() != null){
            element.setAttribute("COMPONENT_TYPE", fgl.getComponentType());
        }

        if(fgl.getField() != null && fgl.getField().isRepeatingField()){
            element.setAttribute("REPEATING", "TRUE");
        }

        if(fgl.isRepresentingRepeatingField()){
            element.setAttribute("REPRESENTS_REPEATING_FIELD", "TRUE");
        }
        
        element.setAttribute("ELEMENT_ID", fgl.getElementId());

        return saveLoop(element, loop, doc);
    }

    /**
     * Renders one loop. A null element name writes the attributes without a surrounding key or
     * braces, which is how field groups embed it. A null loop gives "" or an empty named object.
     * Child items go through getFieldListJSON, which comes back here for nested loops, so deep
     * templates recurse through both methods.
     */
    public String getLoopJSON(String element, Loop loop) throws Exception {
        StringBuilder json = new StringBuilder("");

        if (loop == null) {
            // A missing header or trailer still produces a well-formed empty object when a name is
            // given.
            return element == null ? "" : TextUtil.quoteJSON(element) + ":{}";
        }

        if (element != null) {
            json.append(TextUtil.quoteJSON(element) + ": {");
        }

        if (loop.getParentString() != null && loop.getParentString().length() > 0) {
            json.append(jsonName("PARENT", URLEncoder.encode(loop.getParentString(), "UTF-8"), true));
        }
        if(debugJsonStruct)
            json.append(jsonName("STRUCTURE_ID", "" + loop.structureIndex, true));
        // The BODY loop's element name is not written here; getTemplateJSON sets it from the
        // header's XML_BODY_NAME instead.
        if (loop.getElementName() != null && loop.getElementName().length() > 0 && !"BODY".equals(element)) {
            json.append(jsonName("ELEMENT_NAME", loop.getElementName(), true));
        }
        if (loop.getType() != null && loop.getType().length() > 0) {
            json.append(jsonName("TYPE", loop.getType(), true));
        }
        if (loop.getFileType() != null && loop.getFileType().length() > 0) {
            json.append(jsonName("FILE_TYPE", loop.getFileType(), true));
        }
        if (loop.getDescription() != null && loop.getDescription().length() > 0) {
            json.append(jsonName("DESCRIPTION", loop.getDescription(), true));
        }
        if (loop.getOperation() != null && loop.getOperation().length() > 0) {
            json.append(jsonName("OPERATION", loop.getOperation(), true));
        }
        if (loop.getStatement() != null && loop.getStatement().length() > 0) {
            json.append(jsonName("STATEMENT", loop.getStatement(), true));
            // The error flip and UNIQUE flags are written only alongside a statement, so they are
            // lost for loops that have none.
            json.append(jsonName("ON_STATEMENT_ERROR_FLIP", "" + loop.getOnStatementErrorInsertUpdate(), true));
            json.append(jsonName("UNIQUE", "" + loop.getCheckFieldChange(), true));
        }
        if (loop.getLoopSourceName() != null && loop.getLoopSourceName().length() > 0) {
            json.append(jsonName("LOOP_SOURCE_NAME", loop.getLoopSourceName(), true));
        }
        if (loop.getLoopSourceRepetitionIndex() != null && !loop.getLoopSourceRepetitionIndex().isEmpty() ) {
        	json.append(jsonName("LOOP_SOURCE_REPETITION_INDEX", loop.getLoopSourceRepetitionIndex(), true));
        }        
        if (loop.getLoopSourceMappedFromInboundXMLAttribute()) { 
        	json.append(jsonName("MAPPED_FROM_XML_ATTRIBUTE", (loop.getLoopSourceMappedFromInboundXMLAttribute()? "TRUE": null), true)); 
        }
        if(loop.getWfItemId() != null)
            json.append(jsonName("WF_ITEM_ID", loop.getWfItemId(), true));
        if(loop.getWfItemLocation() != null)
            json.append(jsonName("WF_ITEM_LOCATION", loop.getWfItemLocation(), true));
        if (loop.getTableName() != null && loop.getTableName().length() > 0) {
            json.append(jsonName("TABLE_NAME", loop.getTableName(), true));
        }
        if (loop.getDatabaseSchema() != null && loop.getDatabaseSchema().length() > 0) {
            json.append(jsonName("SCHEMA_NAME", loop.getDatabaseSchema(), true));
        }
        if (loop.isSingle()){
        	json.append(jsonName("LOOP", "SINGLE", true));
        }else {
        	json.append(jsonName("LOOP", "MULTI", true));
        }
        // Icon choice. The BODY of a JSON template gets JSON_TOP_RECORD. Loops with a statement,
        // or any loop outside a DATABASE template, get an icon from the template's file type.
        // Database loops without a statement are shown as CSV records. For example a multi loop
        // with a statement in a DATABASE template gives QUERY, and the same loop without a
        // statement gives RECORD_LOOP. Field groups are skipped because their icon is already
        // written.
        if (!(loop instanceof FieldGroupLoop)) {
	        if(element != null && element.equalsIgnoreCase("BODY") && "JSON".equalsIgnoreCase(fileType)) {
	        	json.append(jsonName("ICON_DISPLAY", "JSON_TOP_RECORD", true));
	        } else if(loop.getStatement() != null && loop.getStatement().length()!=0 || !("DATABASE".equals(fileType))){
	            json.append(jsonName("ICON_DISPLAY", getIconDisplay(fileType, "RECORD", "" + !loop.isSingle()), true));
	        } else {
	        	json.append(jsonName("ICON_DISPLAY", getIconDisplay("CSV", "RECORD", "" +!loop.isSingle()), true));
	        }
        }
        if (loop.isResetLoop){
            json.append(jsonName("LOOP_RESET", "TRUE", true));
        }
        
        // AUTO_DELIMIT is written only when it is off, and never for database templates.
        if(!loop.getUseAutoRecordDelimiter() && !("DATABASE".equals(fileType))){
            json.append(jsonName("AUTO_DELIMIT", "FALSE", true));
        }
        
        if(loop.isCountLoops()){
            json.append(jsonName("LOOP_COUNT", "TRUE", true));
        }
        
        if(loop.isProcessLast()){
            json.append(jsonName("PROCESS_LAST", "TRUE", true));
        }
        
        if(loop.isGlobalCountSegments()){
            json.append(jsonName("GLOBAL_SEGMENT_COUNT", "TRUE", true));
        }
        if(loop.isCountSegments()){
            json.append(jsonName("SEGMENT_COUNT", "TRUE", true));
        }
        if(loop.isXMLRecord()){
            json.append(jsonName("XML_RECORD", "TRUE", true));
        }
        if(loop.getSegmentId() != null && !loop.getSegmentId().isEmpty()){
            json.append(jsonName("SEGMENT_ID", loop.getSegmentId(), true));
        }
        if(loop.getPositionNumber() != null && !loop.getPositionNumber().isEmpty()){
            json.append(jsonName("POSITION_NUMBER", loop.getPositionNumber(), true));
        }
        if(loop.getLoopId() != null && !loop.getLoopId().isEmpty()){
            json.append(jsonName("LOOP_ID", loop.getLoopId(), true));
        }
        if(loop.getSequence() != null && !loop.getSequence().isEmpty()){
            json.append(jsonName("SEQUENCE", loop.getSequence(), true));
        }
        if(loop.getArea() != null && !loop.getArea().isEmpty()){
            json.append(jsonName("EDI_AREA", loop.getArea(), true));
        }

        // Written for every loop, so getEmptyLoopAction must not return null.
        json.append(jsonName("EMPTY_ACTION", loop.getEmptyLoopAction().name(), false));
        if(loop.isSuppressArray()){
            addComma(json);
            json.append(jsonName("SUPPRESS_ARRAY", "TRUE", false));
        }
        if ( loop.isSuppressArrayNameAndBraces() ) {
            addComma(json);
            json.append(jsonName("SUPPRESS_ARRAY_NAME", "TRUE", false));
        }
        if ( loop.isSuppressBraces() ) {
            addComma(json);
            json.append(jsonName("SUPPRESS_BRACES", "TRUE", false));
        }
        if ( loop.isSuppressArrayNameOnly() ) {
            addComma(json);
            json.append(jsonName("SUPPRESS_ARRAY_NAME_ONLY", "TRUE", false));
        }

        // Error types are URL-encoded as one string, whatever separators getErrorTypesAsString
        // uses.
        String errorTypes = loop.getErrorTypesAsString();
        if(errorTypes != null && errorTypes.length() > 0 ) {
            errorTypes = URLEncoder.encode( errorTypes, "UTF-8" );
            addComma(json);
            json.append(jsonName("ERROR_TYPE", errorTypes));
        }

        // RELATION is not written as such: it becomes INBOUND_DATA when the loop has a source name
        // or type, and is left out otherwise. saveLoop instead leaves out both RELATION and
        // INBOUND_DATA.
        if ( loop.getSourceType() != null && loop.getSourceType().length() > 0 )
        {
        	if (!loop.getSourceType().equals("RELATION") )
        	{
        		addComma(json);
        		json.append(jsonName("SOURCE_TYPE", loop.getSourceType()));
        	}
        	else
        	{
        		if( (loop.getLoopSourceName() != null && loop.getLoopSourceName().length() > 0) ||
        			(loop.getType() != null && loop.getType().length() > 0) )
        		{
        			addComma(json);
                	json.append(jsonName("SOURCE_TYPE", "INBOUND_DATA"));
        		}
        	}
        }

        if ( loop.getSourceTypeParent() != null && loop.getSourceTypeParent().length() > 0 )
        {
            addComma(json);
            json.append(jsonName("SOURCE_PARENT", URLEncoder.encode(loop.getSourceTypeParent(), "UTF-8")));
        }

        // A hidden field is written under FIELD, with a FIELD_LOOP icon added when it repeats.
        if( loop.getField() != null ){
            if( loop.saveHiddenField() ){
                addComma(json);
                json.append("\"FIELD\" : {");
                json.append(getAttributes(loop.getField().getTemplateAttribs(), false));
                if(loop.getField().isRepeatingField()){
                	json.append(",\"ICON_DISPLAY\":\"FIELD_LOOP\"");
                }
                json.append("}");
            }
        }

        // Edit rules and record rules go into one EDIT_RULE array, with edit rules first; debug
        // renders leave them out.
        if(!debugJsonStruct){
            ArrayList tempList = new ArrayList();
            tempList.addAll(loop.getEditRuleList());
            tempList.addAll(loop.getRecordRules());
            if(tempList.size() > 0){
                addComma(json);
                json.append("\"EDIT_RULE\" : [");
                Iterator rrlItr = tempList.iterator();
                while(rrlItr.hasNext()) {
                    EditRule rule = (EditRule)rrlItr.next();
                    addComma(json);
                    json.append("{");
                    json.append(getAttributes(rule.getAttribMap(), false));
                    json.append("}");
                }
                json.append("]");
            }
        }

        // getXMLAttributeList must return a list, even an empty one, since its size is read
        // without a null check.
        ArrayList attribList = loop.getXMLAttributeList();
        if(attribList.size() > 0) {
            addComma(json);
            json.append("\"ATTRIBUTE_LIST\" : [");
            json.append(getFieldListJSON(attribList));
            json.append("]");
        }

        // Children are written under RECORD_DETAILS only when there are some; an empty list leaves
        // the key out.
        ArrayList fieldList = loop.getFieldList();
        if(fieldList != null && fieldList.size()>0) {
            addComma(json);
            json.append(" \"RECORD_DETAILS\" : [");
            json.append(getFieldListJSON(fieldList));
            json.append("]");
        }

        if (element != null) {
            json.append("}");
        }
        return json.toString();
    }
    
    /**
     * Writes a loop's attributes and children onto an XML element, following the same attribute
     * rules as getLoopJSON except where noted. It returns false when the loop has no child items,
     * even though its attributes are written, and true for a null loop without changing anything.
     */
    public boolean saveLoop(Element element, Loop loop, Document doc) throws Exception {

        boolean retVal = true;

        if (loop == null) {
            return true;
        }

        if (loop.getParentString() != null && loop.getParentString().length() > 0) {
            element.setAttribute("PARENT", URLEncoder.encode(loop.getParentString(), "UTF-8"));
        }
        // The BODY check uses the element's tag name here, where getLoopJSON uses the JSON key.
        if (loop.getElementName() != null && loop.getElementName().length() > 0 && !"BODY".equals(element.getNodeName())) {
            element.setAttribute("ELEMENT_NAME", loop.getElementName());
        }
        if (loop.getType() != null && loop.getType().length() > 0) {
            element.setAttribute("TYPE", loop.getType());
        }
        if (loop.getFileType() != null && loop.getFileType().length() > 0) {
            element.setAttribute("FILE_TYPE", loop.getFileType());
        }
        if (loop.getDescription() != null && loop.getDescription().length() > 0) {
            element.setAttribute("DESCRIPTION", loop.getDescription());
        }
        if (loop.getStatement() != null && loop.getStatement().length() > 0) {
            element.setAttribute("STATEMENT", loop.getStatement());
            element.setAttribute("ON_STATEMENT_ERROR_FLIP", "" + loop.getOnStatementErrorInsertUpdate());
            element.setAttribute("UNIQUE", "" + loop.getCheckFieldChange());
        }
        if (loop.getLoopSourceName() != null && loop.getLoopSourceName().length() > 0) {
            element.setAttribute("LOOP_SOURCE_NAME", loop.getLoopSourceName());
        }
        if (loop.getLoopSourceRepetitionIndex() != null && !loop.getLoopSourceRepetitionIndex().isEmpty() ) {
        	element.setAttribute("LOOP_SOURCE_REPETITION_INDEX", loop.getLoopSourceRepetitionIndex());
        }        
        if (loop.getLoopSourceMappedFromInboundXMLAttribute()) { 
        	// Reached only when the flag is true, so the attribute value is TRUE whenever it is
        	// present.
        	element.setAttribute("MAPPED_FROM_XML_ATTRIBUTE", (loop.getLoopSourceMappedFromInboundXMLAttribute() ? "TRUE" : "FALSE"));      
        }
        if(loop.getWfItemId() != null)
            element.setAttribute("WF_ITEM_ID", loop.getWfItemId());
        if(loop.getWfItemLocation() != null)
            element.setAttribute("WF_ITEM_LOCATION", loop.getWfItemLocation());
        if (loop.getTableName() != null && loop.getTableName().length() > 0) {
            element.setAttribute("TABLE_NAME", loop.getTableName());
        }
        if (loop.getDatabaseSchema() != null && loop.getDatabaseSchema().length() > 0) {
            element.setAttribute("SCHEMA_NAME", loop.getDatabaseSchema());
        }
        if (loop.isSingle()){
            element.setAttribute("LOOP", "SINGLE");
        }else {
            element.setAttribute("LOOP", "MULTI");
        }
        if (loop.isResetLoop){
            element.setAttribute("LOOP_RESET", "TRUE");
        }
        
        if(!loop.getUseAutoRecordDelimiter() && !("DATABASE".equals(fileType))){
            element.setAttribute("AUTO_DELIMIT", "FALSE");
        }
        
        if(loop.isCountLoops()){
            element.setAttribute("LOOP_COUNT", "TRUE");
        }
        
        if(loop.isProcessLast()){
            element.setAttribute("PROCESS_LAST", "TRUE");
        }
        
        if(loop.isGlobalCountSegments()){
            element.setAttribute("GLOBAL_SEGMENT_COUNT", "TRUE");
        }
        if(loop.isCountSegments()){
            element.setAttribute("SEGMENT_COUNT", "TRUE");
        }
        if(loop.isXMLRecord()){
            element.setAttribute("XML_RECORD", "TRUE");
        }
        if(loop.getSegmentId() != null && !loop.getSegmentId().isEmpty()){
            element.setAttribute("SEGMENT_ID", loop.getSegmentId());
        }
        if(loop.getPositionNumber() != null && !loop.getPositionNumber().isEmpty()){
            element.setAttribute("POSITION_NUMBER", loop.getPositionNumber());
        }
        if(loop.getLoopId() != null && !loop.getLoopId().isEmpty()){
            element.setAttribute("LOOP_ID", loop.getLoopId());
        }
        if(loop.getSequence() != null && !loop.getSequence().isEmpty()){
            element.setAttribute("SEQUENCE", loop.getSequence());
        }
        if(loop.getArea() != null && !loop.getArea().isEmpty()){
            element.setAttribute("EDI_AREA", loop.getArea());
        }
        element.setAttribute("EMPTY_ACTION", loop.getEmptyLoopAction().name());
        
        // The suppress flags are written for JSON templates only, but always as TRUE or FALSE,
        // while the JSON form writes each one only when true.
        if(fileType != null  && fileType.equalsIgnoreCase("JSON")) {
            element.setAttribute("SUPPRESS_ARRAY", (loop.isSuppressArray() ? "TRUE" : "FALSE"));
            element.setAttribute("SUPPRESS_ARRAY_NAME", (loop.isSuppressArrayNameAndBraces() ? "TRUE" : "FALSE"));
            element.setAttribute("SUPPRESS_BRACES", (loop.isSuppressBraces() ? "TRUE" : "FALSE"));
            element.setAttribute("SUPPRESS_ARRAY_NAME_ONLY", (loop.isSuppressArrayNameOnly() ? "TRUE" : "FALSE"));
        }
        
        String errorTypes = loop.getErrorTypesAsString();
        if(errorTypes != null && errorTypes.length() > 0 ) {
            errorTypes = URLEncoder.encode( errorTypes, "UTF-8" );
            element.setAttribute("ERROR_TYPE", errorTypes);
        }

        // SOURCE_TYPE is left out for RELATION and INBOUND_DATA, so a reader has to treat a
        // missing SOURCE_TYPE as inbound data.
        if ( loop.getSourceType() != null && loop.getSourceType().length() > 0 && (!loop.getSourceType().equals("RELATION") && !loop.getSourceType().equals("INBOUND_DATA")))
        {
            element.setAttribute("SOURCE_TYPE", loop.getSourceType());
        }

        if ( loop.getSourceTypeParent() != null && loop.getSourceTypeParent().length() > 0 )
        {
            element.setAttribute("SOURCE_PARENT", URLEncoder.encode(loop.getSourceTypeParent(), "UTF-8"));
        }

        if( loop.getField() != null ){
            if( loop.saveHiddenField() ){
                Element eField = doc.createElement("FIELD");
                addAttributes(eField, loop.getField().getTemplateAttribs());
                element.appendChild(eField);
            }
        }

        // Unlike the JSON form, edit rules are written here whatever the debug flag says.
        ArrayList tempList = new ArrayList();
        tempList.addAll(loop.getEditRuleList());
        tempList.addAll(loop.getRecordRules());
        Iterator rrlItr = tempList.iterator();
        while(rrlItr.hasNext()) {
            EditRule rule = (EditRule)rrlItr.next();
            Element ruleElement = doc.createElement("EDIT_RULE");
            ruleElement = addAttributes(ruleElement, rule.getAttribMap());
            element.appendChild(ruleElement);
        }


        ArrayList attribList = loop.getXMLAttributeList();
        if(attribList.size() > 0) {
            Element eAttributeList = doc.createElement("ATTRIBUTE_LIST");
            saveFieldList(eAttributeList, attribList, doc);
            element.appendChild(eAttributeList);
        }

        ArrayList fieldList = loop.getFieldList();
        if(fieldList != null && fieldList.size()>0) {
            saveFieldList(element, fieldList, doc);
        } else {
            // The children are skipped and false is returned, but the attributes already set stay
            // on the element.
            retVal = false;
        }
        
        return retVal;
    }
    

    /**
     * Wraps each item in its own braces.
     */
    public String getFieldListJSON(ArrayList fieldList) throws Exception {
        return getFieldListJSON(fieldList, false);
    }

    /**
     * Renders each item of a template list as one braced object whose single key names its kind,
     * such as RECORD, FIELD, VARIABLE, IF or PLUGIN. skipStartingBrace leaves out only the opening
     * brace; the closing brace at the end of each pass is still appended.
     */
    public String getFieldListJSON(ArrayList fieldList, boolean skipStartingBrace) throws Exception {
        StringBuilder json = new StringBuilder();
        Iterator fli = fieldList.iterator();

        while(fli.hasNext()) {

            addComma(json);
            if(!skipStartingBrace) {
                json.append("{");
            }
            Object obj = fli.next();
            // FieldGroupLoop is a kind of Loop, so it has to be tested first or it would be
            // rendered as a plain RECORD.
            if(obj instanceof FieldGroupLoop) {
                FieldGroupLoop fieldGroupLoop = (FieldGroupLoop)obj;
                addComma(json);
                json.append(getFieldGroupLoopJSON("RECORD", fieldGroupLoop));
            } else if (obj instanceof Loop) {
                Loop subLoop = (Loop)obj;
                addComma(json);
                json.append(getLoopJSON("RECORD", subLoop));
            } else if (obj instanceof CommentItem) {
                CommentItem comment = (CommentItem)obj;
                addComma(json);
                json.append(" \"COMMENT\" : {");
                HashMap fieldMap = (HashMap) comment.getTemplateAttribs();
                // The icon is put into the comment's attribute map before encoding, so it becomes
                // a key of COMMENT.
                fieldMap.put("ICON_DISPLAY", getIconDisplay(fileType, "COMMENT", ""));
                json.append(getAttributes(fieldMap, false));
                json.append("}");
            } else if (obj instanceof Field) {
                Field field = (Field)obj;
                // No comma is added here because getFieldJSON writes its own before the FIELD key.
                json.append(getFieldJSON(field));
            } else if (obj instanceof TrackingReportField) {
                TrackingReportField trf = (TrackingReportField) obj;
                addComma(json);
                json.append(" \"TRACKING_REPORT_FIELD\" : {");
                HashMap fieldMap = trf.getField().getTemplateAttribs();
                json.append(getAttributes(fieldMap, false));

                addComma(json);
                // The report field's own attributes come first, then its id, name and fixed icon.
                json.append(jsonName("TRF_ID", trf.getId(), true));
                json.append(jsonName("TRF_FIELD_NAME", trf.getFieldName(), true));
                json.append(jsonName("ICON_DISPLAY", "TRACKING_REPORT_FIELD", false));
                json.append("}");
            } else if (obj instanceof TrackingReportItem) {
                TrackingReportItem tri = (TrackingReportItem) obj;

                addComma(json);
                json.append(" \"TRACKING_REPORT_ITEM\" : {");

                HashMap fieldMap = tri.getFieldMap();
                if(debugJsonStruct)
                    fieldMap.put("STRUCTURE_ID", "" + tri.structureIndex);

                fieldMap.put("ICON_DISPLAY", getIconDisplay(fileType, "TRACKING_REPORT_ITEM", ""));
                fieldMap.put("TYPE", "TRACKING_REPORT_ITEM");
                fieldMap.put("DESCRIPTION", tri.getDescr());
                fieldMap.put("NAME", tri.getName());
                fieldMap.put("TRI_STMT_TYPE", tri.getStatementType());
                fieldMap.put("TRI_RPT_NAME", tri.getReportName());
                fieldMap.put("ON_STATEMENT_ERROR_FLIP", "" + tri.isStatementInsertUpdateOnError());
                fieldMap.put("UNIQUE", "" + tri.isUnique());

                if(tri.getField() != null && !"CONSTANT".equals(tri.getField().getFieldType())) {
                    fieldMap.putIfAbsent("SOURCE_TYPE", getSourceType(tri.getField().getRecordType(), tri.getField().isXML(), isBody));
                }
                json.append(getAttributes(fieldMap, false));

                addComma(json);
                json.append(" \"TRACKING_REPORT_DETAILS\" : [");

                json.append(getFieldListJSON(tri.getTrackingReportFieldList()));

                json.append("]");

                json.append("}");//end TRACKING_REPORT_ITEM

            } else if (obj instanceof Variable) {
                Variable variable = (Variable)obj;
                addComma(json);
                json.append(" \"VARIABLE\" : {");

                HashMap fieldMap = variable.getFieldMap();
                if(debugJsonStruct)
                    fieldMap.put("STRUCTURE_ID", "" + variable.structureIndex);
                fieldMap.put("ICON_DISPLAY", getIconDisplay(fileType, "VARIABLE", ""));


                // If the source type is null, check to see if the source is mapped elsewhere based on record type
                if(variable.getField() != null && !"CONSTANT".equals(variable.getField().getFieldType())) {
                    fieldMap.putIfAbsent("SOURCE_TYPE", getSourceType(variable.getField().getRecordType(), variable.getField().isXML(), isBody));
                }

                json.append(getAttributes(fieldMap, false));
                json.append("}");
            } else if (obj instanceof OutboundActionItem) {
                OutboundActionItem action = (OutboundActionItem) obj;

                addComma(json);
                json.append(" \"ACTION_ITEM\" : {");
                if(debugJsonStruct)
                    json.append(jsonName("STRUCTURE_ID", "" + action.structureIndex, true));
                // ACTION_ITEM keys are written only when their values are non-null, and the action
                // name is trimmed first.
                json.append(jsonName("ICON_DISPLAY", getIconDisplay(fileType, "ACTION_ITEM", "")));

                if (action != null && action.getName() != null) {
                    addComma(json);
                    json.append(jsonName("NAME", action.getName(), false));
                }
                if (action != null && action.getActionType() != null) {
                    addComma(json);
                    json.append(jsonName("TYPE", action.getActionType(), false));
                }
                if (action != null && action.getActionName() != null) {
                    addComma(json);
                    json.append(jsonName("OUTBOUND_ACTION_NAME", action.getActionName().trim(), false));
                }
                json.append("}");
            } else if (obj instanceof VariableList) {
                VariableList varList = (VariableList)obj;

                addComma(json);
                json.append(" \"VARIABLE_LIST\" : {");

                if(debugJsonStruct)
                    json.append(jsonName("STRUCTURE_ID", "" + varList.structureIndex, true));

                // TYPE and ICON_DISPLAY carry the same value, VARIABLE_COLLECTION or VARIABLE,
                // depending on the list kind.
                json.append(jsonName("TYPE", (varList.isVariableCollection() ? "VARIABLE_COLLECTION" : "VARIABLE"), true));
                json.append(jsonName("DESCRIPTION", varList.getDescription(), true));
                json.append(jsonName("ICON_DISPLAY", (varList.isVariableCollection() ? "VARIABLE_COLLECTION" : "VARIABLE"), true));
                json.append(jsonName("NAME", varList.getName(), false));

                // Each variable is a separate braced object in the VARIABLE array; the array is
                // left out when the list is empty.
                if(varList.size() > 0){
                    json.append(", \"VARIABLE\" : [");

                    Iterator itr = varList.iterator();
                    while(itr.hasNext()){
                        addComma(json);
                        Variable listVariable = (Variable)itr.next();
                        HashMap fieldMap = listVariable.getFieldMap();
                        if(debugJsonStruct)
                            fieldMap.put("STRUCTURE_ID", "" + listVariable.structureIndex);

                        if(listVariable.getField() != null && !"CONSTANT".equals(listVariable.getField().getFieldType())) {
                            fieldMap.putIfAbsent("SOURCE_TYPE", getSourceType(listVariable.getField().getRecordType(), listVariable.getField().isXML(), isBody));
                        }

                        json.append(getAttributes(fieldMap, true));

                    }

                    json.append("]");
                }
                json.append("}");

            } else if (obj instanceof ConditionalFields) {
                addComma(json);
                json.append(" \"IF\" : {");
                json.append(jsonName("ICON_DISPLAY", "CONDITION_IF"));
                ConditionalFields cField = (ConditionalFields)obj;
                Condition condition = cField.getCondition();
                if(condition.getConditionList().size() > 0){
                    addComma(json);
                    json.append(" \"CONDITIONLIST\" : ");
                    json.append(getConditionJSON(condition));
                }

                addComma(json);
                json.append(jsonName("NAME", condition.getName(), true));
                json.append(" \"IF_FIELDLIST\" : [");

                json.append(getFieldListJSON(cField.getFieldList()));

                json.append("] }");

                if(cField.getElseFieldList().size() > 0){
                    addComma(json);
                    json.append(" \"ELSE\" : {");
                    json.append(jsonName("ICON_DISPLAY", "CONDITION_ELSE", true));
                    json.append(jsonName("NAME", cField.getElseFieldListName(), true));
                    json.append(" \"ELSE_FIELDLIST\" : [ ");

                    json.append(getFieldListJSON(cField.getElseFieldList()));

                    json.append("] }");
                }

            } else if (obj instanceof CustomDBField) {
                addComma(json);
                CustomDBField dbField = (CustomDBField)obj;
                json.append(getCustomDBFieldJSON(dbField));

            } else if (obj instanceof Plugin) {
                addComma(json);
                Plugin plugin = (Plugin)obj;
                json.append(getPluginJSON(plugin));
            }
            else if (obj instanceof String) {
                Log.debug(this.getClass(), obj);
            }
            json.append("}");
        }
        return json.toString();
    }
    
    /**
     * XML counterpart of getFieldListJSON: each item becomes a child element of the given element,
     * such as LOOP, COMMENT, DATA, TRACKING_REPORT_ITEM, VARIABLE, ACTION_ITEM, VARIABLE_LIST or
     * CONDITION, with nested lists handled recursively.
     */
    public void saveFieldList(Element element, ArrayList fieldList, Document doc) throws Exception {

        Iterator fli = fieldList.iterator();

        while(fli.hasNext()) {

            Object obj = fli.next();
            // Tested before Loop for the same subclass reason as in the JSON walk.
            if(obj instanceof FieldGroupLoop) {
                FieldGroupLoop fieldGroupLoop = (FieldGroupLoop)obj;
                Element newElement = doc.createElement("LOOP");
                saveFieldGroupLoop(newElement, fieldGroupLoop, doc);
                element.appendChild(newElement);
            } else if (obj instanceof Loop) {
                Loop subLoop = (Loop)obj;
                Element newElement = doc.createElement("LOOP");
                saveLoop(newElement, subLoop, doc);
                element.appendChild(newElement);
            } else if (obj instanceof CommentItem) {
                CommentItem comment = (CommentItem)obj;
                HashMap fieldMap = (HashMap) comment.getTemplateAttribs();
                Element dataItem = doc.createElement("COMMENT");
                addAttributes(dataItem, fieldMap);
                element.appendChild(dataItem);
            } else if (obj instanceof Field) {
                Field field = (Field)obj;

                Element dataItem = saveField(doc, field);
                element.appendChild(dataItem);

            } else if (obj instanceof TrackingReportItem) {
                TrackingReportItem tri = (TrackingReportItem) obj;
                Element trfListEl = doc.createElement("TRACKING_REPORT_ITEM");
                trfListEl.setAttribute("TYPE", "TRACKING_REPORT_ITEM");
                trfListEl.setAttribute("DESCRIPTION", tri.getDescr());
                trfListEl.setAttribute("NAME", tri.getName());
                trfListEl.setAttribute("TRI_STMT_TYPE", tri.getStatementType());
                trfListEl.setAttribute("TRI_RPT_NAME", tri.getReportName());
                trfListEl.setAttribute("ON_STATEMENT_ERROR_FLIP", "" + tri.isStatementInsertUpdateOnError());
                trfListEl.setAttribute("UNIQUE", "" + tri.isUnique());

                    Iterator itr = tri.getTrackingReportFieldList().iterator();
                while(itr.hasNext()) {
                    TrackingReportField trf = (TrackingReportField) itr.next();
                    // Each tracking report field is saved as a DATA element that also carries the
                    // report field's id and name.
                    Element el = saveField(doc, trf.getField());
                    el.setAttribute("TRF_ID", trf.getId());
                    el.setAttribute("TRF_FIELD_NAME", trf.getFieldName());
                    trfListEl.appendChild(el);
                }
                element.appendChild(trfListEl);

            }  else if (obj instanceof Variable) {
                //add Variables
                HashMap fieldMap = ((Variable)obj).getFieldMap();
                Element variableItem = doc.createElement("VARIABLE");
                addAttributes(variableItem, fieldMap);
                element.appendChild(variableItem);
            } else if (obj instanceof OutboundActionItem) {
                //Add Action Items
                OutboundActionItem action = (OutboundActionItem) obj;
                Element actionItem = doc.createElement("ACTION_ITEM");
                if (action != null && action.getName() != null) {
                    actionItem.setAttribute("NAME", action.getName());
                }
                if (action != null && action.getActionType() != null) {
                    actionItem.setAttribute("TYPE", action.getActionType());
                }
                if (action != null && action.getActionName() != null) {
                    actionItem.setAttribute("OUTBOUND_ACTION_NAME", action.getActionName().trim());
                }
                element.appendChild(actionItem);
            } else if (obj instanceof VariableList) {
                // add Variable List
                VariableList varList = (VariableList)obj;
                Element varListEl = doc.createElement("VARIABLE_LIST");
                varListEl.setAttribute("TYPE", (varList.isVariableCollection() ? "VARIABLE_COLLECTION" : "VARIABLE"));
                varListEl.setAttribute("DESCRIPTION", varList.getDescription());
                varListEl.setAttribute("NAME", varList.getName());

                Iterator itr = varList.iterator();
                while(itr.hasNext()){
                    Variable variable = (Variable)itr.next();
                    HashMap fieldMap = variable.getFieldMap();
                    Element variableItem = doc.createElement("VARIABLE");
                    addAttributes(variableItem, fieldMap);
                    varListEl.appendChild(variableItem);
                }
                element.appendChild(varListEl);
            } else if (obj instanceof ConditionalFields) {

                // With child conditions, the condition's attributes and children are written into
                // a CONDITION inside a CONDITIONLIST, and that list hangs under an otherwise bare
                // outer CONDITION. Without children, the attributes go straight onto the outer
                // CONDITION. IF_FIELDLIST, and ELSE_FIELDLIST when there are else items, are then
                // appended to it.
                ConditionalFields cField = (ConditionalFields)obj;

                Condition condition = cField.getCondition();
                Element conditionElement = doc.createElement("CONDITION");
                Element conditionListElement = null;
                if(condition.getConditionList().size() > 0){
                    conditionListElement = doc.createElement("CONDITIONLIST");
                    conditionListElement.appendChild(saveCondition(condition, doc.createElement("CONDITION"), doc));
                } else {
                    conditionElement = saveCondition(condition, conditionElement, doc);
                }

                if(conditionListElement != null){
                    conditionElement.appendChild(conditionListElement);
                }

                Element ifFieldListElement = doc.createElement("IF_FIELDLIST");
                saveFieldList(ifFieldListElement, cField.getFieldList(), doc);
                conditionElement.appendChild(ifFieldListElement);

                if(cField.getElseFieldList().size() > 0){
                    Element elseFieldListElement = doc.createElement("ELSE_FIELDLIST");
                    elseFieldListElement.setAttribute("NAME", cField.getElseFieldListName());
                    saveFieldList(elseFieldListElement, cField.getElseFieldList(),doc);
                    conditionElement.appendChild(elseFieldListElement);
                }

                element.appendChild(conditionElement);

            } else if (obj instanceof CustomDBField) {
                CustomDBField dbField = (CustomDBField)obj;
                saveCustomDBField(element, dbField, doc);

            } else if (obj instanceof Plugin) {
                Plugin plugin = (Plugin)obj;
                savePlugin(element, plugin, doc);
            }
            else if (obj instanceof String) {
                Log.debug(this.getClass(),obj);
            }
        }
    }
    
    /**
     * Renders one field as a FIELD object, followed by ATTRIBUTE_LIST, CODELIST_REMOVE and
     * CODELIST_ADD as sibling keys in the same item. When AI collection is on, it first records a
     * row describing how an inbound value maps onto this output field.
     */
    public String getFieldJSON(Field field) throws Exception, UnsupportedEncodingException {
        StringBuilder json = new StringBuilder("");
        
        HashMap fieldMap = (HashMap) field.getTemplateAttribs(debugJsonStruct);
        addComma(json);
        
		// A row is added only for inbound items that have both a map name and a description, the
		// description being the attribute name or else the field description.
		if (loadAIFieldList && !StringUtils.isEmpty(field.getMapName())) {
			HashMap fhm = new HashMap();
			String desc = "";
			if (!StringUtils.isEmpty(field.getAttribName())) {
				desc = field.getAttribName();
			} else {
				desc = field.getDescr();
			}

			if (!StringUtils.isEmpty(desc) && !StringUtils.isEmpty(field.getMapName()) && field.isInboundItem()) {
				fhm.put("OUT_NAME", desc);
				if (field.getParentLoop() != null) {
					field.getParentLoop().getOutboundParentString(field.getParentLoop());
					String parentStr = field.getParentLoop().getFullParentString().trim();
					if (parentStr.startsWith("Record:")) {
						parentStr = parentStr.substring("Record:".length());
					}
					if (parentStr.startsWith("/")) {
						parentStr = parentStr.substring(1);
					}
					fhm.put("OUT_PARENT", parentStr.replace('\u001e', '/'));
				} else {
					fhm.put("OUT_PARENT", "");
				}

				String pattern = "";
				if (!StringUtils.isEmpty(field.getPattern())) {
					pattern = field.getPattern();
				}
				fhm.put("OUT_FIELD_TYPE", field.getFieldType());
				fhm.put("IN_MAPNAME", (field.getMapName() == null ? "" : field.getMapName()));
				fhm.put("IN_PARENT", field.getInMappingParentStringForAI());
				fhm.put("OUT_PATTERN", pattern);
				aiFieldList.add(fhm);
			}
		}
        
        json.append("\"FIELD\" : {");

        if(field.getColumnName() != null && field.getColumnName().length() > 0) {
            json.append(jsonName("ICON_DISPLAY", "DATABASE_FIELD", true));
        }
        if(field.isRepeatingField()){
            json.append(jsonName("ICON_DISPLAY", "FIELD_LOOP", true));
        }

        // Constants have no source, so SOURCE_TYPE is computed only for other field types and only
        // when the map has none.
        if(!"CONSTANT".equals(field.getFieldType())) {
            fieldMap.putIfAbsent("SOURCE_TYPE", getSourceType(field.getRecordType(), field.isXML(), isBody));
        }
        
        json.append(getAttributes(fieldMap, false));
        if(debugJsonStruct){
            addComma(json);
            json.append("\"DATA\" : \"\"");
        }

        json.append("}");

        ArrayList attribList = field.getAttributeList();
        if(attribList.size() > 0) {
            json.append(", \"ATTRIBUTE_LIST\" : [");
            json.append(getFieldListJSON(attribList));
            json.append("]");
        }

        if(!debugJsonStruct){
            List<String> codeListDeletions = field.getCodeListDeletions();
            StringBuilder codeListDeletionsString = new StringBuilder();
            Iterator cldItr = codeListDeletions.iterator();
            while(cldItr.hasNext()) {
                codeListDeletionsString.append((String)cldItr.next()).append("\u001e");
            }

            if(codeListDeletionsString.length() > 0) {
                json.append(",\"CODELIST_REMOVE\" : {");
                json.append(jsonName("CODES", URLEncoder.encode(codeListDeletionsString.toString(), "UTF-8"), false));
                json.append("}");
            }

            Map<String, String> codeListAdditions = field.getCodeListAdditions();
            StringBuilder codeListAdditionsString = new StringBuilder();
            Set ks = codeListAdditions.keySet();
            Iterator claItr = ks.iterator();
            while(claItr.hasNext()) {
                String key = (String)claItr.next();
                String value = codeListAdditions.get(key);
                codeListAdditionsString.append(key).append("\u001f").append(value).append("\u001e");
            }

            if(codeListAdditionsString.length() > 0) {
                json.append(",\"CODELIST_ADD\" : {");
                json.append(jsonName("CODES", URLEncoder.encode(codeListAdditionsString.toString(), "UTF-8"), false));
                json.append("}");
            }
        }

        return json.toString();
    }

    /**
     * Builds the DATA element for one field, with nested ATTRIBUTE_LIST, CODELIST_REMOVE and
     * CODELIST_ADD children packed the same way as in getFieldJSON.
     */
    public Element saveField(Document doc, Field field) throws Exception, UnsupportedEncodingException {
        HashMap fieldMap = (HashMap) field.getTemplateAttribs();
        Element dataItem = doc.createElement("DATA");
        addAttributes(dataItem, fieldMap);

        ArrayList attribList = field.getAttributeList();
        if(attribList.size() > 0) {
            Element eAttributeList = doc.createElement("ATTRIBUTE_LIST");
            saveFieldList(eAttributeList, attribList, doc);
            dataItem.appendChild(eAttributeList);
        }

        List<String> codeListDeletions = field.getCodeListDeletions();
        StringBuilder codeListDeletionsString = new StringBuilder();
        Iterator cldItr = codeListDeletions.iterator();
        while(cldItr.hasNext()) {
            codeListDeletionsString.append((String)cldItr.next()).append("\u001e");
        }

        if(codeListDeletionsString.length() > 0) {
            Element deletionsElement = doc.createElement("CODELIST_REMOVE");
            deletionsElement.setAttribute("CODES", java.net.URLEncoder.encode(codeListDeletionsString.toString(), "UTF-8"));
            dataItem.appendChild(deletionsElement);
        }

        Map<String, String> codeListAdditions = field.getCodeListAdditions();
        StringBuilder codeListAdditionsString = new StringBuilder();
        Set ks = codeListAdditions.keySet();
        Iterator claItr = ks.iterator();
        while(claItr.hasNext()) {
            String key = (String)claItr.next();
            String value = codeListAdditions.get(key);
            codeListAdditionsString.append(key).append("\u001f").append(value).append("\u001e");
        }

        if(codeListAdditionsString.length() > 0) {
            Element additionsElement = doc.createElement("CODELIST_ADD");
            additionsElement.setAttribute("CODES", java.net.URLEncoder.encode(codeListAdditionsString.toString(), "UTF-8"));
            dataItem.appendChild(additionsElement);
        }

        return dataItem;
    }

    /**
     * Renders a condition and its children as nested objects. The three compare flags and the
     * workflow, plugin and custom field keys are written whatever their values. MAP2_HEX is
     * written only when false, while saveCondition writes it only when true. Children go into a
     * CONDITION array, recursing through this method.
     */
    public String getConditionJSON(Condition condition) throws Exception {
        StringBuilder json = new StringBuilder("");


        json.append("{");
        if(debugJsonStruct)
            json.append(jsonName("STRUCTURE_ID", "" + condition.structureIndex, true));
        if(condition.getName() != null && condition.getName().length()>0) {
            json.append(jsonName("NAME", condition.getName(), true));
        }
        if(condition.getCompare() != null && condition.getCompare().length()>0) {
            json.append(jsonName("COMPARE", condition.getCompare(), true));
        }
        json.append(jsonName("COMPARE_ACTION_IGNORECASE", ("" + condition.getCompareActionIgnoreCase()).toUpperCase(), true));
        json.append(jsonName("COMPARE_ACTION_TRIM", ("" + condition.getCompareActionTrim()).toUpperCase(), true));
        json.append(jsonName("COMPARE_ACTION_NOT", ("" + condition.getCompareActionNot()).toUpperCase(), true));
        json.append(jsonName("WF_ITEM_1", condition.getWfItemName1(), true));
        json.append(jsonName("WF_ITEM_2", condition.getWfItemName2(), true));
        json.append(jsonName("WF_ITEM_ID_1", condition.getWfItemId1(), true));
        json.append(jsonName("WF_ITEM_ID_2", condition.getWfItemId2(), true));
        json.append(jsonName("WF_ITEM_LOCATION_1", condition.getWfItemLocation1(), true));
        json.append(jsonName("WF_ITEM_LOCATION_2", condition.getWfItemLocation2(), true));
        json.append(jsonName("ACTION1", condition.getVariableCollectionAction1(), true));
        json.append(jsonName("INDEX1", condition.getVariableCollectionIndex1(), true));
        json.append(jsonName("CUSTOM_DB_FIELD", condition.getCustomDBField(), true));
        json.append(jsonName("CUSTOM_DB_FIELD_2", condition.getCustomDBField2(), true));
        json.append(jsonName("PLUGIN_NAME", condition.getPlugin(), true));
        json.append(jsonName("PLUGIN_NAME_2", condition.getPlugin2(), true));
        json.append(jsonName("INBOUND_PATTERN", condition.getInboundDatePattern(), true));
        json.append(jsonName("INBOUND_PATTERN_2", condition.getInboundDatePattern2(), true));
        if(condition.getCompareValue() != null && condition.getCompareValue().length()>0) {
            // The compare value and both parent strings are URL-encoded, matching what
            // saveCondition writes.
            json.append(jsonName("VALUE", URLEncoder.encode(condition.getCompareValue(),"UTF-8"), true));
        }
        if(condition.getMapName() != null && condition.getMapName().length()>0) {
            json.append(jsonName("MAPNAME", condition.getMapName(), true));
        }
        if(condition.getRecordType() != null && condition.getRecordType().length()>0) {
            json.append(jsonName("RECORD_TYPE", condition.getRecordType(), true));
        }
        if(condition.getMapName2() != null && condition.getMapName2().length()>0) {
            json.append(jsonName("MAPNAME2", condition.getMapName2(), true));
        }
        if(condition.getMapRepetitionIndex() != null && condition.getMapRepetitionIndex().length() > 0) {
            json.append(jsonName("MAP_REPETITION_INDEX", condition.getMapRepetitionIndex(), true));
        }
        if(condition.getMapRepetitionIndex2() != null && condition.getMapRepetitionIndex2().length() > 0) {
            json.append(jsonName("MAP_REPETITION_INDEX_2", condition.getMapRepetitionIndex2(), true));
        }
        
        if(!condition.isMapping2Hex()) {
        	json.append(jsonName("MAP2_HEX", Boolean.toString(condition.isMapping2Hex()).toUpperCase(), true));
        }
        if(condition.getRecordType2() != null && condition.getRecordType2().length()>0) {
            json.append(jsonName("RECORD_TYPE2", condition.getRecordType2(), true));
        }
        if(condition.getFieldType() != null && condition.getFieldType().length()>0) {
            json.append(jsonName("FIELDTYPE", condition.getFieldType(), true));
        }
        if(condition.getParentString() != null && condition.getParentString().length()>0) {
            json.append(jsonName("PARENT", URLEncoder.encode(condition.getParentString(),"UTF-8"), true));
        }
        if(condition.getParentString2() != null && condition.getParentString2().length()>0) {
            json.append(jsonName("PARENT2", URLEncoder.encode(condition.getParentString2(),"UTF-8"), true));
        }
        if ( condition.isMappedFromXMLAttribute() == true  )
        {
        	json.append(jsonName("MAPPED_FROM_XML_ATTRIBUTE", "TRUE" , true));
        }
        if ( condition.isMappedFromXMLAttribute2() == true  )
        {
        	json.append(jsonName("MAPPED_FROM_XML_ATTRIBUTE2", "TRUE" , true));
        }
        if(condition.getBitMap() != null){
            json.append(jsonName("BIT_MAP", URLEncoder.encode(condition.getBitMap(),"UTF-8"), true));
        }
        if(condition.getOperator() != null){
            json.append(jsonName("OPERATOR", condition.getOperator(), true));
        }
        if(condition.getChildOperator() != null){
            json.append(jsonName("CHILDOPERATOR", condition.getChildOperator(), true));
        }

        json.append(jsonName("PATTERN", condition.getPattern(), false));


        if(condition.getConditionList().size() > 0){
            json.append(", \"CONDITION\" : [");

            for(int i=0;i<condition.getConditionList().size();i++){
                addComma(json);
                json.append(getConditionJSON((Condition)condition.getConditionList().get(i)));
            }
            json.append("]");
        }

        json.append("}");

        return json.toString();
    }

    /**
     * XML form of a condition: addAttribute drops null and empty values, and the boolean flags are
     * written as TRUE only when set. INBOUND_PATTERN, INBOUND_PATTERN_2 and PATTERN are each set
     * twice with the same value, which leaves one attribute each. Children are appended as nested
     * CONDITION elements.
     */
    public Element saveCondition(Condition condition, Element conditionElement, Document doc) throws Exception {
        if(condition.getName() != null && condition.getName().length()>0) {
            conditionElement.setAttribute("NAME", condition.getName());
        }
        if(condition.getCompare() != null && condition.getCompare().length()>0) {
            conditionElement.setAttribute("COMPARE", condition.getCompare());
        }

        addAttribute(conditionElement, "COMPARE_ACTION_IGNORECASE", (condition.getCompareActionIgnoreCase() ? "TRUE" : null));
        addAttribute(conditionElement, "COMPARE_ACTION_TRIM", (condition.getCompareActionTrim() ? "TRUE" : null));
        addAttribute(conditionElement, "COMPARE_ACTION_NOT", (condition.getCompareActionNot() ? "TRUE" : null));
        addAttribute(conditionElement, "WF_ITEM_1", condition.getWfItemName1());
        addAttribute(conditionElement, "WF_ITEM_2", condition.getWfItemName2());
        addAttribute(conditionElement, "WF_ITEM_ID_1", condition.getWfItemId1());
        addAttribute(conditionElement, "WF_ITEM_ID_2", condition.getWfItemId2());
        addAttribute(conditionElement, "WF_ITEM_LOCATION_1", condition.getWfItemLocation1());
        addAttribute(conditionElement, "WF_ITEM_LOCATION_2", condition.getWfItemLocation2());
        addAttribute(conditionElement, "ACTION1", condition.getVariableCollectionAction1());
        addAttribute(conditionElement, "INDEX1", condition.getVariableCollectionIndex1());
        addAttribute(conditionElement, "CUSTOM_DB_FIELD", condition.getCustomDBField());
        addAttribute(conditionElement, "CUSTOM_DB_FIELD_2", condition.getCustomDBField2());
        addAttribute(conditionElement, "PLUGIN_NAME", condition.getPlugin());
        addAttribute(conditionElement, "PLUGIN_NAME_2", condition.getPlugin2());
        addAttribute(conditionElement, "INBOUND_PATTERN", condition.getInboundDatePattern());
        addAttribute(conditionElement, "INBOUND_PATTERN_2", condition.getInboundDatePattern2());
        addAttribute(conditionElement, "PATTERN", condition.getPattern());


        if(condition.getCompareValue() != null) {
            addAttribute(conditionElement, "VALUE", URLEncoder.encode(condition.getCompareValue(),"UTF-8"));
        }
        addAttribute(conditionElement, "MAPNAME", condition.getMapName());
        addAttribute(conditionElement, "RECORD_TYPE", condition.getRecordType());
        addAttribute(conditionElement, "MAPNAME2", condition.getMapName2());
        if (condition.getMapRepetitionIndex() != null && condition.getMapRepetitionIndex().length() > 0) {
            addAttribute(conditionElement, "MAP_REPETITION_INDEX", condition.getMapRepetitionIndex());
        }
        if (condition.getMapRepetitionIndex2() != null && condition.getMapRepetitionIndex2().length() > 0) {
            addAttribute(conditionElement, "MAP_REPETITION_INDEX_2", condition.getMapRepetitionIndex2());
        }
        if(condition.isMapping2Hex()) {
        	addAttribute(conditionElement, "MAP2_HEX", Boolean.toString(condition.isMapping2Hex()).toUpperCase());
        }
        if(condition.getRecordType2() != null && condition.getRecordType2().length()>0) {
            addAttribute(conditionElement, "RECORD_TYPE2", condition.getRecordType2());
        }
        if(condition.getFieldType() != null && condition.getFieldType().length()>0) {
            addAttribute(conditionElement, "FIELDTYPE", condition.getFieldType());
        }
        if(condition.getParentString() != null && condition.getParentString().length()>0) {
            addAttribute(conditionElement, "PARENT", URLEncoder.encode(condition.getParentString(),"UTF-8"));
        }
        if(condition.getParentString2() != null && condition.getParentString2().length()>0) {
            addAttribute(conditionElement, "PARENT2", URLEncoder.encode(condition.getParentString2(),"UTF-8"));
        }
        if ( condition.isMappedFromXMLAttribute() == true  )
        {
        	addAttribute(conditionElement, "MAPPED_FROM_XML_ATTRIBUTE", "TRUE");
        }
        if ( condition.isMappedFromXMLAttribute2() == true  )
        {
        	addAttribute(conditionElement, "MAPPED_FROM_XML_ATTRIBUTE2", "TRUE");
        }
        if(condition.getBitMap() != null){
            addAttribute(conditionElement, "BIT_MAP", URLEncoder.encode(condition.getBitMap(),"UTF-8"));
        }
        if(condition.getOperator() != null){
            addAttribute(conditionElement, "OPERATOR", condition.getOperator());
        }
        if(condition.getChildOperator() != null){
            addAttribute(conditionElement, "CHILDOPERATOR", condition.getChildOperator());
        }

        if(condition.getInboundDatePattern() != null && condition.getInboundDatePattern().length() > 0){
            addAttribute(conditionElement, "INBOUND_PATTERN", condition.getInboundDatePattern());
        }
        if(condition.getInboundDatePattern2() != null && condition.getInboundDatePattern2().length() > 0){
            addAttribute(conditionElement, "INBOUND_PATTERN_2", condition.getInboundDatePattern2());
        }

        if(condition.getPattern() != null && condition.getPattern().length() > 0){
            addAttribute(conditionElement, "PATTERN", condition.getPattern());
        }


        for(int i=0;i<condition.getConditionList().size();i++){
            conditionElement.appendChild( saveCondition((Condition)condition.getConditionList().get(i), doc.createElement("CONDITION"), doc));
        }
        return conditionElement;
    }

    /**
     * Renders a custom database field as CUSTOM_FIELD. A QUERY type adds its query text and
     * CONNECTION attributes, and a SEQUENCE type adds its sequence attributes. Field arguments are
     * split into IN_ARG and OUT_ARG arrays, and EXECUTION_DETAILS is written at the end in every
     * case.
     */
    public String getCustomDBFieldJSON(CustomDBField dbField) throws Exception {
        StringBuilder json = new StringBuilder("");
        json.append("\"CUSTOM_FIELD\" : {");
        if(debugJsonStruct)
            json.append(jsonName("STRUCTURE_ID", "" + dbField.structureIndex, true));

        json.append(jsonName("TYPE", dbField.getType(), true));
        json.append(jsonName("NAME", dbField.getName(), true));
        json.append(jsonName("DESCRIPTION", dbField.getDescription(), true));
        json.append(jsonName("ICON_DISPLAY", getIconDisplay(fileType, dbField.getType(), ""), true));

        String inArgIcon = "IN_ARG";
        String outArgIcon = "OUT_ARG";
        
        String qryV = (dbField.getQueryString() != null ? dbField.getQueryString() : "");
        
        json.append(jsonName("IS_CACHEABLE", dbField.isCacheable() ? "TRUE" : "FALSE", false));

        if ("QUERY".equals(dbField.getType())) {
            json.append(",\"QUERY\" : {");
            
            String value = (dbField.getQueryString() != null ? dbField.getQueryString() : "");
            
            // The query text goes into JSON without URL encoding, whereas saveCustomDBField
            // encodes it in XML.
            json.append(jsonName("VALUE", value, false));
            
            json.append(",\"CONNECTION\" : {");
            // Connection attributes pass through getAttributes, so a PASSWORD there is written
            // encrypted.
            json.append(getAttributes(dbField.getConnectionAttribs(), false));
            json.append("} }");//end CONNECTION
        } else if("SEQUENCE".equals(dbField.getType())) {
        	inArgIcon = "IN_ARG";
            outArgIcon = "OUT_ARG";                

        	json.append(",\"SEQUENCE\" : {");
            json.append(getAttributes(dbField.getSequenceAttribs(), false));
            json.append("}");
        }
        
        Field field;
        HashMap fieldMap;

        if(dbField.getInboundFieldList() != null && dbField.getInboundFieldList().size() > 0){

        	
        	ArrayList inFieldList = dbField.getInboundFieldList();
            json.append(",\"IN_ARG\" : [");
            Iterator ifl = inFieldList.iterator();
            while(ifl.hasNext()){
                Object obj = ifl.next();
                // Only Field entries of the argument lists are written; anything else is skipped
                // without a message.
                if(obj instanceof Field) {
	                addComma(json);
	                field = (Field) obj;
	                fieldMap = field.getTemplateAttribs(debugJsonStruct);
	                fieldMap.put("ICON_DISPLAY", inArgIcon);
	                if(!"CONSTANT".equals(field.getFieldType())) {
	                    fieldMap.putIfAbsent("SOURCE_TYPE", getSourceType(field.getRecordType(), field.isXML(), isBody));
	                }
	                json.append(getAttributes(fieldMap, true));
                }
            }

            json.append("]");
        }

        if(dbField.getOutboundFieldList() != null && dbField.getOutboundFieldList().size() > 0){
        	
        	ArrayList outFieldList = dbField.getOutboundFieldList();
        	
            json.append(",\"OUT_ARG\" : [");
            Iterator ofl = outFieldList.iterator();
            while(ofl.hasNext()){
                Object obj = ofl.next();
                if(obj instanceof Field) {
                	addComma(json);
                	field = (Field) obj;
                	fieldMap = field.getTemplateAttribs(debugJsonStruct);
                	fieldMap.put("ICON_DISPLAY", outArgIcon);
                	if(!"CONSTANT".equals(field.getFieldType())) {
	                    fieldMap.putIfAbsent("SOURCE_TYPE", getSourceType(field.getRecordType(), field.isXML(), isBody));
	                }
	                json.append(getAttributes(fieldMap, true));
                }
            }
            
            json.append("]");
        }

        json.append(",\"EXECUTION_DETAILS\" : {");
        json.append(jsonName("ICON_DISPLAY", "EXECUTION_DETAILS", true));
        json.append(jsonName("ARGTYPE", "DETAILS", false));
        json.append("}");//end EXECUTION_DETAILS

        json.append("}");//end CUSTOM_FIELD

        return json.toString();
    }

    /**
     * Renders a plugin as PLUGIN with name, description, icon, class and path, followed by IN_ARG
     * and OUT_ARG arrays built the same way as for custom fields. EXECUTION_DETAILS is added only
     * in debug renders.
     */
    public String getPluginJSON(Plugin plugin) throws Exception {
        StringBuilder json = new StringBuilder("");

        String inArgIcon = "IN_ARG";
        String outArgIcon = "OUT_ARG";        
        
        addComma(json);
        json.append("\"PLUGIN\" : {");
        json.append(jsonName("NAME", plugin.getName(), true));
        json.append(jsonName("DESCRIPTION", plugin.getDescription(), true));

        if(debugJsonStruct)
            json.append(jsonName("STRUCTURE_ID", "" + plugin.structureIndex, true));


        json.append(jsonName("ICON_DISPLAY", getIconDisplay(fileType, "PLUGIN", ""), true));

        if(plugin.getClassName() != null){
            addComma(json);
            json.append(jsonName("CLASS", plugin.getClassName(), false));
        }

        if(plugin.getPluginPath() != null){
            addComma(json);
            json.append(jsonName("PATH", plugin.getPluginPath(), false));
        }
        
        Field field;
        HashMap fieldMap;

        if(plugin.getInboundFieldList() != null && plugin.getInboundFieldList().size() > 0){

        	ArrayList inFieldList = plugin.getInboundFieldList();
            json.append(",\"IN_ARG\" : [");
            
            Iterator ifl = inFieldList.iterator();
            while(ifl.hasNext()){
                Object obj = ifl.next();
                if(obj instanceof Field) {
	                addComma(json);
	                field = (Field) obj;
	                fieldMap = field.getTemplateAttribs(debugJsonStruct);
	                fieldMap.put("ICON_DISPLAY", inArgIcon);
	                if(!"CONSTANT".equals(field.getFieldType())) {
	                    fieldMap.putIfAbsent("SOURCE_TYPE", getSourceType(field.getRecordType(), field.isXML(), isBody));
	                }
	                json.append(getAttributes(fieldMap, true));
                }
            }

            json.append("]");
        }

        if(plugin.getOutboundFieldList() != null && plugin.getOutboundFieldList().size() > 0){
        	
        	ArrayList outFieldList = plugin.getOutboundFieldList();
        	
            json.append(",\"OUT_ARG\" : [");
            Iterator ofl = outFieldList.iterator();
            while(ofl.hasNext()){
                Object obj = ofl.next();
                if(obj instanceof Field) {
	                addComma(json);
	                field = (Field) obj;
	                fieldMap = field.getTemplateAttribs(debugJsonStruct);
	                fieldMap.put("ICON_DISPLAY", outArgIcon);
	                if(!"CONSTANT".equals(field.getFieldType())) {
	                    fieldMap.putIfAbsent("SOURCE_TYPE", getSourceType(field.getRecordType(), field.isXML(), isBody));
	                }
	                json.append(getAttributes(fieldMap, true));
                }
            }

            json.append("]");
        }

        if(debugJsonStruct){
            // No second comma is added if the buffer already ends with one.
            if(json.charAt(json.length()-1) == ','){
                json.append("\"EXECUTION_DETAILS\" : {");
            }else{
                json.append(",\"EXECUTION_DETAILS\" : {");
            }
            json.append(jsonName("ICON_DISPLAY", "EXECUTION_DETAILS", true));
            json.append(jsonName("ARGTYPE", "DETAILS", false));
            json.append("}");//end EXECUTION_DETAILS
        }

        json.append("}");

        return json.toString();
    }

    /**
     * Writes a custom database field as a CUSTOM_FIELD element. The type must be non-null because
     * equals is called on it. Inbound and outbound arguments are both written as ARG elements,
     * inbound first, and addAttributes encrypts any PASSWORD found in the connection attributes.
     */
    public void saveCustomDBField(Element element, CustomDBField dbField, Document doc) throws Exception {
        Element dbFieldElement = doc.createElement("CUSTOM_FIELD");
        dbFieldElement.setAttribute("TYPE", dbField.getType());
        dbFieldElement.setAttribute("NAME", dbField.getName());
        dbFieldElement.setAttribute("DESCRIPTION", dbField.getDescription());
        dbFieldElement.setAttribute("IS_CACHEABLE", dbField.isCacheable() ? "TRUE" : "FALSE");

        if(dbField.getType().equals("QUERY")) {

            Element dbQueryElement = doc.createElement("QUERY");
            // In XML the query text is URL-encoded, and a null query becomes an empty VALUE.
            String value = java.net.URLEncoder.encode((dbField.getQueryString() != null ? dbField.getQueryString() : ""),"UTF-8");
            dbQueryElement.setAttribute("VALUE", value);
            dbFieldElement.appendChild(dbQueryElement);

            Element dbConnectionElement = doc.createElement("CONNECTION");
            addAttributes(dbConnectionElement, dbField.getConnectionAttribs());
            dbFieldElement.appendChild(dbConnectionElement);

        } else if(dbField.getType().equals("SEQUENCE")) {
            Element dbSeqElement = doc.createElement("SEQUENCE");

            addAttributes(dbSeqElement, dbField.getSequenceAttribs());
            dbFieldElement.appendChild(dbSeqElement);
        }
        
        if(dbField.getInboundFieldList() != null){
            ArrayList inFieldList = dbField.getInboundFieldList();
            Iterator ifl = inFieldList.iterator();
            while(ifl.hasNext()){
                Object obj = ifl.next();
                if(obj instanceof Field) {
                	Field field = (Field)obj;
	                HashMap fieldMap = (HashMap) field.getTemplateAttribs();
	                Element dataItem = doc.createElement("ARG");
	                addAttributes(dataItem, fieldMap);
	                dbFieldElement.appendChild(dataItem);
                }
            }
        }

        if(dbField.getOutboundFieldList() != null){
        	ArrayList outFieldList = dbField.getOutboundFieldList();
            Iterator ofl = outFieldList.iterator();
            while(ofl.hasNext()){
                Object obj = ofl.next();
                if(obj instanceof Field) {
                	Field field = (Field)obj;
	                HashMap fieldMap = (HashMap) field.getTemplateAttribs();
	                Element dataItem = doc.createElement("ARG");
	                addAttributes(dataItem, fieldMap);
	                dbFieldElement.appendChild(dataItem);
                }
            }
        }
        
        element.appendChild(dbFieldElement);
    }

    /**
     * Writes a plugin as a PLUGIN element with inbound and outbound arguments as ARG children, in
     * that order; CLASS and PATH are set only when non-null.
     */
    public void savePlugin(Element element, Plugin plugin, Document doc) throws Exception {
        Element pluginElement = doc.createElement("PLUGIN");
        pluginElement.setAttribute("NAME", plugin.getName());
        pluginElement.setAttribute("DESCRIPTION", plugin.getDescription());

        if(plugin.getClassName() != null){
            pluginElement.setAttribute("CLASS", plugin.getClassName());
        }
        if(plugin.getPluginPath() != null){
            pluginElement.setAttribute("PATH", plugin.getPluginPath());
        }

        if(plugin.getInboundFieldList() != null){
            ArrayList inFieldList = plugin.getInboundFieldList();
            Iterator ifl = inFieldList.iterator();
            while(ifl.hasNext()){
                Object obj = ifl.next();
                if(obj instanceof Field) {
	                Field field = (Field)obj;
	                HashMap fieldMap = (HashMap) field.getTemplateAttribs();
	                Element dataItem = doc.createElement("ARG");
	                addAttributes(dataItem, fieldMap);
	                pluginElement.appendChild(dataItem);
                }
            }
        }

        if(plugin.getOutboundFieldList() != null){
        	ArrayList outFieldList = plugin.getOutboundFieldList();
            Iterator ofl = outFieldList.iterator();
            while(ofl.hasNext()){
                Object obj = ofl.next();
                if(obj instanceof Field) {
	                Field field = (Field)obj;
	                HashMap fieldMap = (HashMap) field.getTemplateAttribs();
	                Element dataItem = doc.createElement("ARG");
	                addAttributes(dataItem, fieldMap);
	                pluginElement.appendChild(dataItem);
                }
            }
        }

        element.appendChild(pluginElement);
    }

    public void setBody(Loop newBody) {
        body = newBody;
    }

    /**
     * Each of these setters updates both the shortcut field and the header map, because
     * getTemplateJSON writes header entries while the runtime getters read the fields;
     * templateHeader must already exist.
     */
    public void setDelimiter(String newDelimiter) {
        delimiter = newDelimiter;
        templateHeader.put(  "DELIMITER", delimiter );
    }

    public void setRepetitionDelimiter(String newDelimiter) {
        repetitionDelimiter = newDelimiter;
        templateHeader.put(  "REPETITION_DELIMITER", newDelimiter );
    }

    public void setEscapeChar(String newDelimiter) {
        escapeChar = newDelimiter;
        templateHeader.put(  "ESCAPE_CHARACTER", escapeChar );
    }

    public void setSubGroupDelimiter(String newDelimiter) {
        subGroupDelimiter = newDelimiter;
        templateHeader.put(  "SUBCOMPONENT_DELIMITER", newDelimiter );
    }

    public void setGroupDelimiter(String newDelimiter) {
        groupDelimiter = newDelimiter;
        templateHeader.put(  "GROUP_SEPARATOR", groupDelimiter );
    }

    /**
     * Changes only the field; the header's FIELDTYPE entry is left as it was, and getTemplateJSON
     * renders from the field.
     */
    public void setFieldTypeMap(HashMap newFieldTypeMap) {
         fieldTypeMap = newFieldTypeMap;
    }

    public void setFileType(String newFileType) {
        fileType = newFileType;
        templateHeader.put(  "FILETYPE", fileType );
    }
    
    public void setFileTypeVersion(String newFileTypeVersion) {
        fileTypeVersion = newFileTypeVersion;
        templateHeader.put(  "FILETYPE_VERSION", fileTypeVersion );
    }

    public void setTrailerLoop(Loop newTrailerLoop) {
        trailerLoop = newTrailerLoop;
    }
    
    public void setHeaderLoop(Loop newHeaderLoop) {
        headerLoop = newHeaderLoop;
    }

    public void setLineDelimiter(String newLineDelimiter) {
        lineDelimiter = newLineDelimiter;
        templateHeader.put(  "LINEDELIMITER", lineDelimiter );
    }
    
    public void setRecordDelimiter(String newRecordDelimiter) {
        recordDelimiter = newRecordDelimiter;
        templateHeader.put(  "RECORDDELIM", recordDelimiter );
    }

    /**
     * Changes only the field, which is what getTemplateJSON renders from.
     */
    public void setSubstituteMap(HashMap newSubstituteMap) {
        substituteMap = newSubstituteMap;
    }

    public void setTemplate(HashMap newTemplate) {
        template = newTemplate;
    }
    
    /**
     * Replaces the header without refreshing the shortcut fields, so getters return the old values
     * until the matching setters or an init method run.
     */
    public void setTemplateHeader(HashMap newTh) {
        templateHeader = newTh;
    }

    public void setTrailerLineId(String newTrailerLineId) {
        trailerLineId = newTrailerLineId;
    }

    public void setTrimData(String newTrimData) {
        trimData = newTrimData;
        templateHeader.put(  "TRIMDATA", trimData );
    }

    /**
     * No shortcut field exists for this key; it lives only in the header map.
     */
    public void setIncludeNull(String includeNull) {
        templateHeader.put(  "INCLUDE_NULL", includeNull );
    }

    public void setValBeginDelimiter(String newValBeginDelimiter) {
        valBeginDelimiter = newValBeginDelimiter;
        templateHeader.put(  "VAL_BEGIN_DELIMITER", valBeginDelimiter );
    }

    public void setValEndDelimiter(String newValEndDelimiter) {
        valEndDelimiter = newValEndDelimiter;
        templateHeader.put( "VAL_END_DELIMITER", valEndDelimiter );
    }

    public HashMap getMasterVariableMap() {
        return masterVariableMap;
    }


	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setSuppAttribMissngFldIdent(String newSuppAttribMissngFldIdent) {
		suppAttribMissngFldIdent = newSuppAttribMissngFldIdent;
		templateHeader.put("SUPP_ATTRIB_MSSNG_FIELD_IDENTIFIER", suppAttribMissngFldIdent);
	}
	
	public String getSuppAttribMissngFldIdent() {
		return suppAttribMissngFldIdent;
	}

    public String getMessageType(){
        return this.messageType;
    }

    public void setMessageType(String newMessageType){
        this.messageType = newMessageType;
        templateHeader.put("MESSAGE_TYPE", this.messageType);
    }

    public String getTriggerEvent(){
        return this.triggerEvent;
    }

    public void setTriggerEvent(String newTriggerEvent){
        this.triggerEvent = newTriggerEvent;
        templateHeader.put("TRIGGER_EVENT", this.triggerEvent);
    }


    public void setSuppressEmptyRecords(String newSuppressEmptyRecords) {
        suppressEmptyRecords = newSuppressEmptyRecords;
        templateHeader.put("SUPPRESS_EMPTY_RECORDS", suppressEmptyRecords);
    }

    public String getSuppressEmptyRecords() {
        return suppressEmptyRecords;
    }
    
    /**
     * Picks the ICON_DISPLAY value from the template type and item kind, returning the kind itself
     * when no rule applies. XML gives REPEATING_ELEMENT or ELEMENT for records and ATTRIBUTE for
     * fields. DATABASE gives QUERY for records and DATABASE_FIELD for fields. Other types give
     * RECORD_LOOP or RECORD, REPEATING_FIELD_GROUP or FIELD_GROUP, and FIELD. Kinds such as
     * COMMENT or VARIABLE come back unchanged.
     */
    private String getIconDisplay(String type, String object, String repeatingStr){
        String returnType = object;

        try {
            // Boolean.valueOf ignores case and treats anything other than "true", including an
            // empty string, as false.
            boolean repeating = Boolean.valueOf(repeatingStr);
            if(object == null || type == null){
                return returnType;
            }

			if (type.equalsIgnoreCase("XML")) {
				if (object.equalsIgnoreCase("RECORD")) {
					if (repeating) {
						returnType = "REPEATING_ELEMENT";
					} else {
						returnType = "ELEMENT";
					}
				} else if (object.equalsIgnoreCase("FIELD")) {
					returnType = "ATTRIBUTE";
				}
			} else if (type.equalsIgnoreCase("DATABASE")) {
				if (object.equalsIgnoreCase("RECORD")) {
					returnType = "QUERY";
				} else if (object.equalsIgnoreCase("FIELD")) {
					returnType = "DATABASE_FIELD";
				}
			} else {
				if (object.equalsIgnoreCase("RECORD")) {
					if ("true".equalsIgnoreCase(repeatingStr)) {
						returnType = "RECORD_LOOP";
					} else {
						returnType = "RECORD";
					}
				} else if (object.equalsIgnoreCase("FIELD_GROUP")) {
					if (repeating) {
						returnType = "REPEATING_FIELD_GROUP";
					} else {
						returnType = "FIELD_GROUP";
					}
				} else if (object.equalsIgnoreCase("FIELD")) {
					returnType = "FIELD";
				}
			}
        }catch(Exception e){
        	Log.error(this.getClass(), "unable to get Icon based on values passed in type=" 
            + type + " obj=" + object, e);
        }
        return returnType;
    }

    /**
     * Converts every account's XML outbound templates to JSON, skipping STANDARD_TEMPLATE_LIBRARY.
     * For each workflow's outbound_templates folder it renders the XML to JSON, saves it, copies
     * the XML into a parallel "_xml_bk" tree and reparses the saved JSON to check that it renders
     * the same. The source XML is deleted only after its backup exists. Progress and failures are
     * logged, and the file count counts templates whose JSON was saved.
     */
    public void migrateXMLtoJSONTemplates() {
        long tm = System.currentTimeMillis();
        int fileCnt = 0;
        try {
            Log.info(this.getClass(), "******Starting Outbound migrateXMLtoJSONTemplates ******");


            String accountRoot = BridgeGateController.getInstance().getAccountRootDir();

            String bkRootDir = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk";
            if(!new File(bkRootDir).exists()) {
                // mkdir creates only the last folder; if the backup root still does not exist
                // afterwards, the migration stops before touching any template.
                new File(bkRootDir).mkdir();
            }
            if(!new File(bkRootDir).exists()) {
                Log.error(this.getClass(), "*****Unable to create backup account folder. Stopping Migration ******");
                return;
            }


            File[] accountList = new File(accountRoot).listFiles();

            for (File accDir : accountList) {
                String accountName = accDir.getName();

                if (accDir.isDirectory() && !accountName.equalsIgnoreCase("STANDARD_TEMPLATE_LIBRARY")) {
                    for (File wfDir : accDir.listFiles()) {
                        if (wfDir.isDirectory()) {

                            Log.debug(this.getClass(), "Migrating XML to JSON Outbound Template for " + accountName + "/" + wfDir.getName());

                            String ibtDirStr = wfDir.getAbsolutePath() + File.separator + "outbound_templates";

                            File[] ibtFiles = new File(ibtDirStr).listFiles();
                            if (ibtFiles != null) {
                                for (File inboundTemplate : ibtFiles) {
                                	String destDirPath = "";
                                	try{
                                    	if(inboundTemplate.getName().endsWith(".xml")) {
                                    		String outboundName = accountName + File.separator + wfDir.getName() + File.separator + "outbound_templates" + File.separator + inboundTemplate.getName();
	                                        // Drops the four characters of ".xml", so
	                                        // "acme/orders/outbound_templates/po.xml" becomes
	                                        // "acme/orders/outbound_templates/po".
	                                        outboundName = outboundName.substring(0, outboundName.length()-4);
	                                        String src = BridgeGateController.getInstance().getAccountRootDir() + File.separator + outboundName + ".xml";	                                     
	                                        
	                                        File jsonAlreadyExists = new File(accountRoot + File.separator + outboundName + ".json");
	                                        if(jsonAlreadyExists.exists()) {
	                                        	// An old JSON file is removed first so that the
	                                        	// account-root JSON lookup in getTemplateJSON finds
	                                        	// nothing and renders from the XML.
	                                        	jsonAlreadyExists.delete();
	                                        }
	                                        
	                                        // The account name is passed as the user, so
	                                        // getTemplateJSON also checks that user's space before
	                                        // the account root; debug is off, so no STRUCTURE_ID
	                                        // entries are written.
	                                        String json = new OutboundTemplateMaintenance().getTemplateJSON(accountName, outboundName, false);
	                                        json = JsonFormatter.prettyPrint(json);
	                                        
	                                        if(new OutboundTemplateMaintenance().saveTemplateJSON(json, outboundName)) {
	                                        	destDirPath = FileUtil.makePathConsistant(BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk" + File.separator + outboundName);
	                                        	// Keeps only the folder part of the backup path,
	                                        	// which is then created before the copy.
	                                        	destDirPath = destDirPath.substring(0, destDirPath.lastIndexOf("/"));
	                                        	
	                                        	
	                                            String dest = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk" + File.separator + outboundName + ".xml";

	                                            FileUtil.createDirectory(destDirPath, 0);
	                                            
	                                            File destFile = new File(dest);
	                                            if(destFile.exists()) {
	                                            	destFile.delete();
	                                            }
	                                            
	                                            FileUtil.copyFile(src, dest);

	                                            OutboundTemplateMaintenance itm = new OutboundTemplateMaintenance();
	                                            itm.setLoadAIFieldList(false);
	                                            itm.parseJSONTemplate(outboundName+".json", true);
	                                            String jsonNew = itm.getTemplateJSON();
	                                            jsonNew = JsonFormatter.prettyPrint(jsonNew);
	                                            
	                                            fileCnt++;
	                                            // A render of the saved JSON that differs from the
	                                            // first render leaves both versions beside the JSON
	                                            // file, as ".DIFF" and ".DIFF-ORIG", and is logged
	                                            // as an error; the migration still goes on.
	                                            if(!json.equals(jsonNew)) {
	                                            	Files.write(Paths.get(jsonAlreadyExists + ".DIFF"), jsonNew.getBytes());
	                                            	Files.write(Paths.get(jsonAlreadyExists + ".DIFF-ORIG"), json.getBytes());
	                                            	
                                                	Log.error(this.getClass(), "***********Outbound Template ERROR Creating JSON Template.  Diff in JSON template " + outboundName);
	                                            }

	                                            if(itm.loadAIFieldList) {
	                                            	AI_createHistoricalMapping(accountName, itm);
	                                            }
	                                            
	                                            // Deleting the source only after the copy exists
	                                            // means a failed copy leaves the XML in place.
	                                            if(new File(dest).exists()) {
	                                            	new File(src).delete();
	                                            }else {
	                                            	Log.error(this.getClass(), "Error coping source xml " + src + " to " + dest);
	                                            }
	                                        }
	                                    }
                                	}catch(Exception ee) {
                                		// Failures are caught per file, so one bad template does
                                		// not stop the rest.
                                		Log.error(this.getClass(), "Error converting XML to JSON for: " + destDirPath, ee);
                                	}
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        Log.info(this.getClass(), "******Finished Outbound migrateXMLtoJSONTemplates Files: " + fileCnt + " Time: " + (System.currentTimeMillis()-tm) + "ms ******");
    }
    
    /**
     * Renders the template, stamping version and build when saving, and writes it to fileName.
     * Returns "ERROR" if the write fails, and otherwise the JSON text.
     */
    public String saveTemplateJSON(boolean doSave) {
    	String json = getTemplateJSON(doSave);
    	
    	if (doSave && !saveTemplateJSON(json, fileName)) {
    		return "ERROR";
    	}
    	return json;
    }
    
    /**
     * The name is given a ".json" ending: "po.xml" becomes "po.json" and "po" becomes "po.json".
     * The file is written as UTF-8 under the account root. Paths resolving outside the root, and
     * any exception while writing, return false.
     */
    public boolean saveTemplateJSON(String json, String templateFile) {
    	// save template to server file system
        try {
        	if (templateFile.endsWith(".xml")) {
        		templateFile = templateFile.substring(0, templateFile.length() - 4);
        	}
        	if (!templateFile.endsWith(".json")) {
        		templateFile = templateFile + ".json";
        	}
            String physicalFile = BridgeGateController.getInstance().getAccountRootDir() + File.separator +  templateFile;
            if (!isWithinDir(BridgeGateController.getInstance().getAccountRootDir(), new File(physicalFile))) {
                Log.error(this.getClass(), "Template file is outside the account root: " + templateFile);
                return false;
            }
            
            UnicodeSupport.outToFile(physicalFile, new StringBuffer(json), "UTF8");
			return true;
            
        } catch (Exception e) {
            Log.exception(this.getClass(), e);
            return false;
        }
    }
    
    /**
     * Does nothing when no header has been loaded.
     */
    public void updateTemplateBuildVersion() {
		if (this.getTemplateHeader() != null) {
	        this.getTemplateHeader().put("VERSION", Version.getVersion());
	        this.getTemplateHeader().put("BUILD", Version.getBuild());
		}
    }
    
	/**
	 * Puts the JSON into a fixed order: keys inside each section are sorted without regard to
	 * case, while the sections under TEMPLATE keep the order they were built in. Gson's tree keeps
	 * insertion order and is used only to record that section order; json-simple does the rebuild.
	 * On any failure, including a TEMPLATE child that is not an object, the input is returned
	 * unchanged.
	 */
	public String sortJson(String jsonData) {
	
		try {
			JsonElement jsonElement = JsonParser.parseString(jsonData);
			JsonObject jonnn = jsonElement.getAsJsonObject();
			List<String> keys = new ArrayList<>();
			
			JsonObject parentObject = jonnn.getAsJsonObject("TEMPLATE");
			if (parentObject != null) {
			    for (Map.Entry<String, JsonElement> entry : parentObject.entrySet()) {
					keys.add(entry.getKey());
			    }
			}

			JSONParser parser = new JSONParser();
	
			JSONObject jsonObject = null;
			try {
				jsonObject = (JSONObject) parser.parse(jsonData);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
	
			JSONObject template = (JSONObject) jsonObject.get("TEMPLATE");
			LinkedHashMap<String, Object> linkedObject = new LinkedHashMap<>();
	
			for (Object key : template.keySet()) {
				Object value = template.get(key);
				value = sortJSONObject((JSONObject) value);
				linkedObject.put((String) key, value);
			}
	
			LinkedHashMap<String, Object> finalObject = new LinkedHashMap<>();
	
			for (String str : keys) {
				finalObject.put(str, linkedObject.get(str));
			}
	
			// The sorted sections are put back in the order recorded from the Gson parse, for
			// example TEMPLATE_HEADER, FILE_HEADER, BODY, FILE_TRAILER.
			jsonObject.put("TEMPLATE", finalObject);
			return jsonObject.toJSONString();
		} catch (Exception e) {
			Log.error(this.getClass(), "Error sorting template ", e);
		}
		
		return jsonData;
	}

	/**
	 * Sorts an object's keys without regard to case and recurses into nested objects and arrays;
	 * for example "TYPE", "icon", "NAME" become "icon", "NAME", "TYPE". An object whose only keys
	 * are IF and ELSE keeps IF first, since ordering by name would put ELSE first.
	 */
	public LinkedHashMap sortJSONObject(JSONObject jsonObject) {
		List<String> keys = new ArrayList<>(jsonObject.keySet());

		if (keys.contains("IF") && keys.contains("ELSE") && keys.size() == 2) {
			keys.clear();
			keys.add("IF");
			keys.add("ELSE");
		} else {
			keys.sort(String.CASE_INSENSITIVE_ORDER);
		}

		LinkedHashMap<String, Object> sortedJsonObject = new LinkedHashMap<>();

		for (String key : keys) {
			Object value = jsonObject.get(key);
			if(value instanceof JSONObject) {
				value = sortJSONObject((JSONObject) value);
			}else if(value instanceof JSONArray) {
				value = sortJSONArray((JSONArray) value);
			}
			sortedJsonObject.put(key, value);
		}
		return sortedJsonObject;
	}

	/**
	 * Array elements keep their positions; only the objects and arrays inside them are sorted.
	 */
	public JSONArray sortJSONArray(JSONArray jsonArray) {
	    JSONArray sortedArray = new JSONArray();
	
	    for (int i = 0; i < jsonArray.size(); i++) {
	        Object value = jsonArray.get(i);
			if(value instanceof JSONObject) {
				value = sortJSONObject((JSONObject) value);
			}else if(value instanceof JSONArray) {
				value = sortJSONArray((JSONArray) value);
			}
	        sortedArray.add(value);
	    }
	    return sortedArray;
	}
	
	/**
	 * Appends one SQL statement per collected AI row to aiHistoricalMapping.sql in the account
	 * root. Each row first gets the template-wide values from aiOutboundPropMap, and same-named
	 * keys in the row are overwritten by them. Returns early when no inbound data type was
	 * recorded, which parseJSONTemplate supplies. Errors are printed and not rethrown.
	 */
	public void AI_createHistoricalMapping(String accountName, OutboundTemplateMaintenance otm){
		try{
			String outDataType = (String)otm.templateHeader.get("FILETYPE");
			otm.aiOutboundPropMap.put("OUT_DATA_TYPE", outDataType);

			String inDataType = otm.aiOutboundPropMap.get("IN_DATA_TYPE");
			if(inDataType == null) {
				return;
			}
			
			String indep = otm.aiOutboundPropMap.get("IN_DEPENDENCIES");
			// Keeps only the last path segment of the dependency, so "acme/in/x.json" becomes
			// "x.json"; a value whose only slash is at the start is kept whole.
			if(indep != null && indep.lastIndexOf("/") > 0) {
				indep = indep.substring(indep.lastIndexOf("/") + 1);
			}
			
			otm.aiOutboundPropMap.put("IN_TEMPLATE", indep);
			
			File f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + "aiHistoricalMapping.sql");
			BufferedWriter writer = new BufferedWriter(new FileWriter(f,true));
			
			
			String outTempName = otm.getFileName();
			// The template name is cut to its last segment without ".json", so ".../po.json"
			// becomes "po".
			if(outTempName != null && outTempName.lastIndexOf("/") > 0) {
				outTempName = outTempName.substring(outTempName.lastIndexOf("/") + 1);
				if(outTempName.endsWith(".json")) {
					outTempName = outTempName.substring(0, outTempName.length()-5);
				}
			}
			
			Iterator itr = otm.aiFieldList.iterator();
			while(itr.hasNext()){
				HashMap<String, String> fmp = (HashMap)itr.next();
				
				fmp.putAll(otm.aiOutboundPropMap);
				
				String outParent = fmp.get("OUT_PARENT");
				// A leading slash is removed from OUT_PARENT, and a lone "/" becomes an empty
				// string; a row without OUT_PARENT would fail here.
				if(outParent.startsWith("/")) {
					if(outParent.length() == 1) {
						outParent = "";
					}else {
						outParent = outParent.substring(1);
					}
					fmp.put("OUT_PARENT", outParent);
				}

				// The persister turns the account, the "BG" marker, the template name and the row
				// into statement text, which is written followed by CRLF.
				String query = BridgegatePersister.getInstance().create_ai_training_sql(accountName, "BG", outTempName, fmp);
				writer.append(query);
				writer.append("\r\n");
			}
			
			writer.close();
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * True only for EDI templates whose BUILD is missing or still "######"; any exception is
	 * logged and counts as false.
	 */
	public boolean needsBuildUpdate() {
		boolean needsBuildUpdate = false;
		
		try {
			if(this.getTemplateHeader() != null
	        	&& ("######".equals(this.getTemplateHeader().get("BUILD")) || !this.getTemplateHeader().containsKey("BUILD"))
	        	&& "EDI".equals(this.getTemplateHeader().get("FILETYPE"))) {
	            needsBuildUpdate = true;
	        }
		}catch(Exception e) {
			Log.debug(this.getClass(), ()-> "needsBuildUpdate() error:" + e.getMessage(), e);
		}
		return needsBuildUpdate;
	}

}
