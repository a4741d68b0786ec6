/*
 * Loads an inbound template into memory and writes it back out. The parse methods choose
 * InputTemplateXMLParser or InputTemplateJSONParser by source, which fill a root Record (body), a
 * header map and file header/footer maps; initFromITXMLParser or initFromITJSONParser then copy
 * header values such as delimiters into fields. getTemplateJSON builds JSON text by hand from that
 * state through recordToJSON, fieldGroupToJSON and conditionalJSON, and saveTemplateJSON writes it
 * under the account root; saveRecord and saveFieldGroup emit the same model as DOM elements. A
 * parse (or setTemplateHeader and setBody) must run first, because serialization and most setters
 * read templateHeader and body. The migrate methods walk template folders and convert XML files on
 * disk to JSON.
 */
package com.norsalor.bridgegate;

import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.XML;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * This class parses Inbound Templates and converts them into data structures
 * that BridgeGate can use.
 */
public class InboundTemplateMaintenance extends JSONUtils implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Built by initFromITXMLParser and initFromITJSONParser under the keys BODY, TEMPLATEHEADER,
	 * FILEHEADERMAP and FILEFOOTERMAP, pointing at the same objects held in the fields below.
	 */
	HashMap template;

	/**
	 * Condition objects for record mapping. Each init method replaces this with the header's
	 * CONDITIONLIST, which may be null, and getTemplateJSON swaps in an empty list outside server
	 * mode; getConditions then falls back to the header list.
	 */
	ArrayList conditions = new ArrayList();

	/**
	 * Copies of the header keys LINEDELIMITER, TRAILERLINEID, FILETYPE, FILETYPE_VERSION,
	 * MESSAGE_TYPE and TRIGGER_EVENT, filled by the init methods; most setters update both the
	 * field and the header entry.
	 */
	String lineDelimiter, trailerLineId, fileType, fileTypeVersion, messageType, triggerEvent;

	/**
	 * Copies of the header keys DELIMITER, GROUP_SEPARATOR, SUBCOMPONENT_DELIMITER,
	 * REPETITION_DELIMITER, ESCAPE_CHARACTER, VAL_BEGIN_DELIMITER and VAL_END_DELIMITER; any of
	 * them is null when the header lacks the key.
	 */
	String delimiter, groupDelimiter, subGroupDelimiter,
			repetitionDelimiter, escapeChar, valBeginDelimiter,
			valEndDelimiter;

	/**
	 * Reset from the header on each getTemplateJSON call and read by recordToJSON to keep these
	 * records out of BODY. Either can become null there, in which case no record name matches it.
	 */
	String headerRecordType = "", trailerRecordType = "";

	/**
	 * Path of the template last parsed; saveTemplateJSON() uses it as the target, and
	 * parseTemplateRepo and saveTemplate(boolean) rewrite its extension.
	 */
	public String conditionalTemplateFileName;

	/**
	 * Filled by the parser readers; emitted only inside the template map.
	 */
	HashMap fileHeaderMap;
	HashMap fileFooterMap;
	/**
	 * Container record: only the records in its record list are written, never the container
	 * itself.
	 */
	Record body = new Record();
	private boolean debugJsonStruct = false;

	/**
	 * Header map holding string settings plus structures under CONDITIONLIST, FIELDTYPE and
	 * STRUCTUREMAP; it is null until a parse or setTemplateHeader runs.
	 */
	Map<String, Object> templateHeader;

	/**
	 * Taken from the header keys STRUCTUREMAP and FIELDTYPE; getTemplateJSON writes fieldTypeMap
	 * as the FIELDTYPE array.
	 */
	public HashMap structureMap, fieldTypeMap;
	
	public XMLParserUtil xmlParserUtil;

	/**
	 * Key string handed to Crypt.encrypt for every PASSWORD value in the addAttributes methods and
	 * in the header writer.
	 */
	private static final String CRYPTKEY = "CRYPT_KEY_PLACEHOLDER";

	/**
	 * Built once per instance with the algorithm BridgeGateController reports at construction
	 * time.
	 */
	private Crypt cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());


	/**
	 * Add an attribute to an element.
	 */
	public void addAttribute(Element element, String key, String value) {
		// An attribute is set only when element, key and value are all non-null and the value is
		// non-empty, so callers can pass null to leave a flag out.
		if (element != null && key != null && value != null) {
			if (value.length() > 0) {
				element.setAttribute(key, value);
			}
		}
	}

	/**
	 * Copies string attributes from the map onto the element in sorted key order, encoding or
	 * encrypting certain keys first, and returns the same element. A null map is treated as empty.
	 * Every value must be a String, since it is cast; null or empty values are skipped.
	 */
	public Element addAttributes(Element element, HashMap attributes) {
		if (attributes == null) { attributes = new HashMap(); }

		ArrayList ks = new ArrayList(attributes.keySet());
		Collections.sort(ks);
		Iterator i = ks.iterator();

		while (i.hasNext()) {
			String key = (String)i.next();
			String value = (String)attributes.get(key);

			// These keys are URL-encoded with spaces as "+", so "a b|c" becomes "a+b%7Cc". If
			// encoding throws, the original value is kept and still written.
			if (value != null && value.length() > 0) {
				// encode special characters for XML parsing
				if (key.equals("DELIMITER")
					|| key.equals("VALUE")
					|| key.equals("COMPARE")
					|| key.equals("FIELD_NAMES")
					|| key.equals("PATTERN")
					|| key.equals("SUBSTRING")
					|| key.equals("GROUP_SEPARATOR")
					|| key.equals("BY_PASS_VALIDATION_ALLOW_VALUES")
					|| key.equals("SHOULD_ALLOW_BY_PASS")
					|| key.startsWith("COMMENT")
					|| key.equals("RANGE_VALUES")
				) {
					try {
						value = URLEncoder.encode((value != null) ? value : "", "UTF-8");
					} catch (Exception e) {
						Log.debug(getClass(), "Exception encoding " + key + ": " + value);
						e.printStackTrace();
					}
				} else if (key.equals("PASSWORD")) {
					// Encrypt Password to be more secure
					if (value != null && value.length() > 0) {
						// The encrypted text replaces the plain value; the map itself is left
						// unchanged, so calling this again on the same map encrypts from the plain
						// text again.
						value = cryptPlug.encrypt(value, CRYPTKEY);
					}
				} else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
					// Only this exact MAPNAME value is rewritten; other MAPNAME values pass
					// through unchanged.
					value = "ERROR_STRING";
				}
				element.setAttribute(key, value);
			}
		}

		return element;
	}


	/**
	 * Returns array of all of the parsed conditions.
	 *
	 * @return ArrayList
	 */
	public ArrayList getConditions() {
		// Fall back to the conditions stored in the template header.
		if ((conditions == null || conditions.size() == 0) && getTemplateHeader().get("CONDITIONLIST") != null) {
			// An empty list counts the same as null here, and this reads templateHeader, so it
			// must be set before conditions can be empty. The header's list object itself is
			// adopted, so later additions to the returned list also change the header's
			// CONDITIONLIST.
			conditions = (ArrayList) getTemplateHeader().get("CONDITIONLIST");
		}

		return conditions;
	}


	/**
	 * Returns the default delimiter.
	 *
	 * @return String
	 */
	public String getDelimiter() {
		return delimiter;
	}


	/**
	 * Returns the group delimiter.
	 *
	 * @return String
	 */
	public String getGroupDelimiter() {
		return groupDelimiter;
	}


	/**
	 * Returns the subgroup delimiter.
	 *
	 * @return String
	 */
	public String getSubGroupDelimiter() {
		return subGroupDelimiter;
	}


	/**
	 * Returns the repetition delimiter.
	 *
	 * @return String
	 */
	public String getRepetitionDelimiter() {
		return repetitionDelimiter;
	}


	/**
	 * Returns the escape sequence delimiter.
	 *
	 * @return String
	 */
	public String getEscapeChar() {
		return escapeChar;
	}


	/**
	 * Returns a hashmap containing the field types.
	 *
	 * @return HashMap
	 */
	public HashMap getFieldTypeMap() {
		return fieldTypeMap;
	}

	/**
	 * Returns the template file name
	 *
	 * @return String
	 */
	public String getFileName() {
		// parseTemplateRepo and saveTemplate(boolean) change this value, so it can differ from the
		// name that was parsed.
		return conditionalTemplateFileName;
	}

	/**
	 * Sets the template file name
	 *
	 */
	public void setFileName(String fileName) {
		this.conditionalTemplateFileName = fileName;
	}

	/**
	 * Returns the type of file to parse.
	 *
	 * @return String
	 */
	public String getFileType() {
		return fileType;
	}

	public String getFileTypeVersion() {
		return fileTypeVersion;
	}

	/**
	 * Returns the line delimiter.
	 *
	 * @return String
	 */
	public String getLineDelimiter() {
		return lineDelimiter;
	}


	/**
	 * Returns the HashMap containing the structure maps.
	 *
	 * @return HashMap
	 */
	public HashMap getStructureMap() {
		return structureMap;
	}


	/**
	 * Returns the temporary container for all the body records.
	 *
	 * @return Record
	 */
	public Record getTempBody() {
		// Same object that getBody returns.
		return body;
	}


	/**
	 * Returns the entire parsed template as a huge hash table.
	 *
	 * @return HashMap
	 */
	public HashMap getTemplate() {
		return template;
	}


	/**
	 * Returns the template header hash.
	 *
	 * @return Map
	 */
	public Map<String, Object> getTemplateHeader() {
		// Null before any parse or setTemplateHeader call.
		return templateHeader;
	}


	/**
	 * Returns the trailer line identifier.
	 *
	 * @return String
	 */
	public String getTrailerLineId() {
		return trailerLineId;
	}


	/**
	 * Returns the string which defines the beginning of the value of a delimited field.
	 *
	 * @return String
	 */
	public String getValBeginDelimiter() {
		return valBeginDelimiter;
	}


	/**
	 * Returns the string which defines the ending of the value of a delimited field.
	 *
	 * @return String
	 */
	public String getValEndDelimiter() {
		return valEndDelimiter;
	}


	/**
	 * Parses a template from a file.
	 *
	 * @param templateFile - The filename or URL of the template file to parse
	 * @return boolean
	 */
	public boolean parseTemplate(String templateFile) {
		// Loads comments by default.
		return parseTemplate(templateFile, true);
	}

	/**
	 * JSON load: the header is seeded with ACCOUNT_NAME, WF_GROUP and TEMPLATE before reading, so
	 * any values the reader puts for those keys win. For "acct/grp/inbound_templates/t.json" the
	 * seeds are "acct", "grp" and "t.json" (the last as FileUtil returns it).
	 */
	public boolean parseJSONTemplate(String templateFile, boolean loadComments) {
		conditionalTemplateFileName = templateFile;
		body = new Record();

		templateHeader = new HashMap();
		templateHeader.put("ACCOUNT_NAME", retrieveAccountNameFromPath(templateFile));
		templateHeader.put("WF_GROUP", retrieveWfGroupNameFromPath(templateFile));
		templateHeader.put("TEMPLATE", FileUtil.getFileNameFromPath(templateFile));

		fileHeaderMap = new HashMap();
		fileFooterMap = new HashMap();

		InputTemplateJSONParser jsonparser= new InputTemplateJSONParser();
		jsonparser.setLoadComments(loadComments);
		jsonparser.saveTemplate = false;	// Since we're reading, no need to persist updates
		// The reader fills body, templateHeader and both file maps passed in; initFromITJSONParser
		// then takes body from the parser.
		jsonparser.readTemplate(body, templateHeader, templateFile, fileHeaderMap, fileFooterMap, false);

		setConditions((ArrayList) getTemplateHeader().get("CONDITIONLIST"));

		initFromITJSONParser(jsonparser);

		// Returns true whenever readTemplate returns normally; no other outcome is reported here.
		return true;
	}


	/**
	 * Same sequence as parseJSONTemplate but through the absolute-location reader. The account and
	 * group seeds still come from the first two path segments, so "/opt/t.json" gives ACCOUNT_NAME
	 * "" and WF_GROUP "opt".
	 */
	public boolean parseJSONTemplateFromLocation(String templateFile, boolean loadComments) {
		conditionalTemplateFileName = templateFile;
		body = new Record();

		templateHeader = new HashMap();
		templateHeader.put("ACCOUNT_NAME", retrieveAccountNameFromPath(templateFile));
		templateHeader.put("WF_GROUP", retrieveWfGroupNameFromPath(templateFile));
		templateHeader.put("TEMPLATE", FileUtil.getFileNameFromPath(templateFile));

		fileHeaderMap = new HashMap();
		fileFooterMap = new HashMap();

		InputTemplateJSONParser jsonparser= new InputTemplateJSONParser();
		jsonparser.setLoadComments(loadComments);
		jsonparser.saveTemplate = false;	// Since we're reading, no need to persist updates
		jsonparser.readTemplateFromAbsoluteLocation(body, templateHeader, templateFile, fileHeaderMap, fileFooterMap, false);

		initFromITJSONParser(jsonparser);

		return true;
	}


	/**
	 * Parses template JSON already held in memory; templateFile only supplies the header seeds and
	 * the stored file name.
	 */
	public boolean parseJSONTemplateString(String templateFile, boolean loadComments, String fileData)
			throws ParseException, RuntimeException {
		// Null or whitespace-only data is refused before any state changes, with a
		// RuntimeException carrying the localized message and the file name.
		if (fileData == null || fileData.trim().isEmpty()) {
			String errorMsg = LocalizedText.getLocalizedString("ERR_TEMPLATE_FILE_NOT_FOUND_OR_EMPTY") + ": " + templateFile;
			Log.debug(getClass(), errorMsg);
			throw new RuntimeException(errorMsg);
		}

		conditionalTemplateFileName = templateFile;
		body = new Record();

		templateHeader = new HashMap();
		templateHeader.put("ACCOUNT_NAME", retrieveAccountNameFromPath(templateFile));
		templateHeader.put("WF_GROUP", retrieveWfGroupNameFromPath(templateFile));
		templateHeader.put("TEMPLATE", FileUtil.getFileNameFromPath(templateFile));

		fileHeaderMap = new HashMap();
		fileFooterMap = new HashMap();

		InputTemplateJSONParser jsonparser= new InputTemplateJSONParser();
		jsonparser.setLoadComments(loadComments);
		jsonparser.readTemplateString(body, templateHeader, templateFile, fileHeaderMap, fileFooterMap, fileData, false);

		initFromITJSONParser(jsonparser);
		return true;
	}


	/**
	 * Parses a template from a file.
	 *
	 * @param templateFile - The filename or URL of the template file to parse
	 * @return boolean
	 */
	public boolean parseTemplate(String templateFile, boolean loadComments) {
		// The ".json" test is case-sensitive; every other name, including one with no extension,
		// goes to the XML parser.
		if (templateFile.endsWith(".json")) {
			return parseJSONTemplate(templateFile, loadComments);
		}

		conditionalTemplateFileName = templateFile;
		body = new Record();

		templateHeader = new HashMap();
		fileHeaderMap = new HashMap();
		fileFooterMap = new HashMap();

		InputTemplateXMLParser xmlparser = new InputTemplateXMLParser();
		xmlparser.setLoadComments(loadComments);
		xmlparser.readTemplate(body, templateHeader, templateFile, fileHeaderMap, fileFooterMap, false);

		initFromITXMLParser(xmlparser);

		// Unlike the JSON path, these are put after reading, so the path-derived values override
		// anything the XML header held.
		templateHeader.put("ACCOUNT_NAME", retrieveAccountNameFromPath(templateFile));
		templateHeader.put("WF_GROUP", retrieveWfGroupNameFromPath(templateFile));
		templateHeader.put("TEMPLATE", FileUtil.getFileNameFromPath(templateFile));

		return true;
	}


	/**
	 * Parses a template from a file.
	 *
	 * @param templateFile - The filename or URL of the template file to parse
	 * @return boolean
	 */
	public boolean parseTemplateFromLocation(String templateFile, boolean loadComments) {
		// Dispatches on the ".json" suffix like parseTemplate, sending JSON files to the
		// absolute-location reader; XML files take the same read as parseTemplate.
		if (templateFile.endsWith(".json")) {
			return parseJSONTemplateFromLocation(templateFile, loadComments);
		}
		conditionalTemplateFileName = templateFile;
		body = new Record();

		templateHeader = new HashMap();
		fileHeaderMap = new HashMap();
		fileFooterMap = new HashMap();

		InputTemplateXMLParser xmlparser = new InputTemplateXMLParser();
		xmlparser.setLoadComments(loadComments);
		xmlparser.readTemplate(body, templateHeader, templateFile, fileHeaderMap, fileFooterMap, false);

		initFromITXMLParser(xmlparser);

		templateHeader.put("ACCOUNT_NAME", retrieveAccountNameFromPath(templateFile));
		templateHeader.put("WF_GROUP", retrieveWfGroupNameFromPath(templateFile));
		templateHeader.put("TEMPLATE", FileUtil.getFileNameFromPath(templateFile));

		return true;
	}


	/**
	 * Parses a template from XML data held in a string.
	 *
	 * @param xmlData
	 * @param templateFile
	 * @return boolean
	 */
	public boolean parseTemplateFromXMLData(String xmlData, String templateFile) {

		// getBytes() uses the platform default charset, so the XML must be representable in it.
		InputStream is = new ByteArrayInputStream(xmlData.getBytes());
		return parseTemplateRepo(is, templateFile);
	}

	/**
	 * Parses a template from the repo.
	 *
	 * @param path - The path of the template file
	 * @param templateFile - The name of the template file to parse
	 * @return boolean
	 */
	public boolean parseTemplateRepo(String path, String templateFile) {

		// Joins path and name with the platform separator. Any exception, from opening the file or
		// from parsing, is logged and turned into false; the stream is closed by
		// try-with-resources either way.
		File f = new File(path + File.separator + templateFile);
		try (FileInputStream fs = new FileInputStream(f)) {
			return  parseTemplateRepo(fs, templateFile);
		} catch(Exception e) {
			Log.error(getClass(), "Unable to read template.");
			return false;
		}
	}

	/**
	 * Parses a template from an InputStream.
	 *
	 * @param is - The InputStream template file to parse
	 * @param templateFile - The name of templateFile being parsed
	 * @return boolean
	 */
	public boolean parseTemplateRepo(InputStream is, String templateFile) {

		// Stream variant used by the repository loaders; comments are always loaded.
		conditionalTemplateFileName = templateFile;
		body = new Record();

		templateHeader = new HashMap();
		fileHeaderMap = new HashMap();
		fileFooterMap = new HashMap();

		InputTemplateXMLParser xmlparser = new InputTemplateXMLParser();
		xmlparser.setLoadComments(true);
		xmlparser.readTemplateRepo(body, templateHeader, templateFile, is, fileHeaderMap, fileFooterMap);

		initFromITXMLParser(xmlparser);

		// Renames to the JSON form so later saves write JSON: "in.xml" becomes "in." plus "json",
		// that is "in.json".
		if (templateFile.endsWith(".xml")) {
			templateFile = templateFile.substring(0, templateFile.length() - 3) + "json";
		}
		setFileName(templateFile);
		conditionalTemplateFileName = templateFile;
		// Keeps the header's TEMPLATE entry in step with the renamed file.
		this.templateHeader.put("TEMPLATE", templateFile);

		return true;
	}


	/**
	 * Saves the template to the filesystem.
	 *
	 * @return String - The string of template JSON
	 */
	public String saveTemplateJSON() {
		// Serializes with structOnly false, so conditions and edit rules are included, and returns
		// "ERROR" when the write fails.
		String json = getTemplateJSON(false);
		if (!saveTemplateJSON(json, conditionalTemplateFileName)) {
			return "ERROR";
		}

		return json;
	}


	/**
	 * Saves the JSON template file in the filesystem.
	 *
	 * @return boolean
	 */
	public boolean saveTemplateJSON(String json, String templateFile) {
		// Normalizes the name: "a/b/t.xml" becomes "a/b/t" and then "a/b/t.json", and "t" becomes
		// "t.json". The file is written under the account root, pretty-printed, in UTF8. Any
		// exception is logged and gives false.
		try {
			if (templateFile.endsWith(".xml")) {
				templateFile = templateFile.substring(0, templateFile.length() - 4);
			}
			if (!templateFile.endsWith(".json")) {
				templateFile += ".json";
			}
			String physicalFile = BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile;
			UnicodeSupport.outToFile(physicalFile, new StringBuffer(JsonFormatter.prettyPrint(json)), "UTF8");

			return true;
		} catch (Exception e) {
			Log.exception(getClass(), e);
		}
		return false;
	}


	/**
	 * Returns the JSON formatted template, instead of saving it to the file system.
	 * @return String
	 */
	public String getTemplateJSON(String user, String templateFile, boolean debug) {
		// Looks for template JSON in three places in order: the user's accounts folder, the
		// account root, then an XML template in the account root that is parsed and serialized.
		// Content of 10 characters or fewer counts as missing, and "" is returned when nothing is
		// found. For "acct/grp/inbound_templates/t" the JSON name is
		// "acct/grp/inbound_templates/t.json".
		debugJsonStruct = debug;
		String jsonTemplateFile = templateFile;
		if (!jsonTemplateFile.endsWith(".json")) {
			jsonTemplateFile += ".json";
		}
		String json = null;
		// Check to see if the inbound exists in the user folder yet.
		File userSpaceFile = new File(BridgeGateController.getInstance().getUserRootDir(user) + File.separator + "accounts" + File.separator + jsonTemplateFile);
		if (userSpaceFile.exists() && userSpaceFile.canRead() && userSpaceFile.isFile()) {
			try {
				json = FileUtils.readFileToString(userSpaceFile, StandardCharsets.UTF_8);
				if (json != null && json.length() > 10) {
					if (debug) {
						try {
							// In debug mode the user copy is loaded into this object and
							// re-serialized; since debug is passed as structOnly, the output then
							// carries PARENT and no conditions or edit rules.
							parseJSONTemplateString(jsonTemplateFile, true, json);
							json = getTemplateJSON(debug);
						} catch (ParseException | RuntimeException pe) {
							// If the debug parse fails, the raw file text read above is returned
							// instead.
							Log.error(getClass(), "Failed to parse template in debug mode: " + jsonTemplateFile + " - " + pe.getMessage());
						}
					}
					return json;
				}
			} catch (Exception e) {
				Log.exception(getClass(), e);
			}
		}
		// Check to see if the json template exists
		File f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + jsonTemplateFile);
		if (f.exists() && f.canRead() && f.isFile()) {
			try {
				json = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
			} catch (Exception e) {
				Log.exception(getClass(), e);
			}
		}

		// The account-root copy is also re-serialized in debug mode, loaded without comments.
		if (debug && json != null && json.length() > 10) {
			try {
				parseJSONTemplateString(jsonTemplateFile, false, json);
			} catch (Exception pe) {
				Log.exception(getClass(), pe);
			}
			// Even when the parse throws, this returns the serialization of whatever model the
			// object holds at that point.
			return getTemplateJSON(debug);
		}

		if (json != null && json.length() > 10) {
			return json;
		}

		// JSON version doesn't exists. Check for XML version
		if (!templateFile.endsWith(".xml")) {
			templateFile += ".xml";
		}
		// Check to see if the xml template exists
		f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile);
		if (f.exists() && f.canRead() && f.isFile()) {
			// The XML is loaded into this object; the JSON returned below is produced from that
			// model, not from the file text.
			parseTemplate(templateFile, true);
			try {
				XML.toJSONObject(FileUtils.readFileToString(f, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return getTemplateJSON(debug);
		}

		// Reached only when no JSON or XML source was found or readable.
		return "";
	}


	/**
	 * Takes body from the XML parser, wraps the current header and file maps in the template map,
	 * then reads every cached setting from the header. Each field is overwritten, with null where
	 * the header lacks the key, conditions included.
	 */
	public void initFromITXMLParser(InputTemplateXMLParser xmlparser) {
		body = xmlparser.getBody();

		template = new HashMap();
		template.put("BODY", body);
		template.put("TEMPLATEHEADER", templateHeader);
		template.put("FILEHEADERMAP", fileHeaderMap);
		template.put("FILEFOOTERMAP", fileFooterMap);

		// Reading the header back out of the map yields the same object; the null check gives an
		// empty header so the gets below cannot throw, though the template map still holds null in
		// that case.
		templateHeader = (HashMap)template.get("TEMPLATEHEADER");
		if (templateHeader == null) {
			templateHeader = new HashMap();
		}

		conditions = (ArrayList) templateHeader.get("CONDITIONLIST");
		lineDelimiter = (String) templateHeader.get("LINEDELIMITER");
		trailerLineId = (String) templateHeader.get("TRAILERLINEID");
		fileType = (String) templateHeader.get("FILETYPE");
		messageType = (String) templateHeader.get("MESSAGE_TYPE");
		triggerEvent = (String) templateHeader.get("TRIGGER_EVENT");
		fileTypeVersion = (String) templateHeader.get("FILETYPE_VERSION");
		fieldTypeMap = (HashMap)templateHeader.get("FIELDTYPE");

		delimiter = (String) templateHeader.get("DELIMITER");
		groupDelimiter = (String) templateHeader.get("GROUP_SEPARATOR");
		subGroupDelimiter = (String) templateHeader.get("SUBCOMPONENT_DELIMITER");
		repetitionDelimiter = (String) templateHeader.get("REPETITION_DELIMITER");
		escapeChar = (String) templateHeader.get("ESCAPE_CHARACTER");
		valBeginDelimiter = (String) templateHeader.get("VAL_BEGIN_DELIMITER");
		valEndDelimiter = (String) templateHeader.get("VAL_END_DELIMITER");
		structureMap = (HashMap)templateHeader.get("STRUCTUREMAP");
	}


	/**
	 * Same copying as initFromITXMLParser, taking body from the JSON parser instead.
	 */
	public void initFromITJSONParser(InputTemplateJSONParser jsonparser) {
		body = jsonparser.getBody();

		template = new HashMap();
		template.put("BODY", body);
		template.put("TEMPLATEHEADER", templateHeader);
		template.put("FILEHEADERMAP", fileHeaderMap);
		template.put("FILEFOOTERMAP", fileFooterMap);

		templateHeader = (HashMap)template.get("TEMPLATEHEADER");
		if (templateHeader == null) {
			templateHeader = new HashMap();
		}

		conditions = (ArrayList) templateHeader.get("CONDITIONLIST");
		lineDelimiter = (String) templateHeader.get("LINEDELIMITER");
		trailerLineId = (String) templateHeader.get("TRAILERLINEID");
		fileType = (String) templateHeader.get("FILETYPE");
		messageType = (String) templateHeader.get("MESSAGE_TYPE");
		triggerEvent = (String) templateHeader.get("TRIGGER_EVENT");
		fileTypeVersion = (String) templateHeader.get("FILETYPE_VERSION");
		fieldTypeMap = (HashMap)templateHeader.get("FIELDTYPE");

		delimiter = (String) templateHeader.get("DELIMITER");
		groupDelimiter = (String) templateHeader.get("GROUP_SEPARATOR");
		subGroupDelimiter = (String) templateHeader.get("SUBCOMPONENT_DELIMITER");
		repetitionDelimiter = (String) templateHeader.get("REPETITION_DELIMITER");
		escapeChar = (String) templateHeader.get("ESCAPE_CHARACTER");
		valBeginDelimiter = (String) templateHeader.get("VAL_BEGIN_DELIMITER");
		valEndDelimiter = (String) templateHeader.get("VAL_END_DELIMITER");
		structureMap = (HashMap)templateHeader.get("STRUCTUREMAP");
	}


	/**
	 * Saves the template to the filesystem.
	 *
	 * @return String
	 */
	public String saveTemplate() {
		// Same as saveTemplateJSON(): serializes with structOnly false and writes to
		// conditionalTemplateFileName.
		return saveTemplateJSON();
	}

	
	/**
	 * Needs templateHeader to be set; getTemplateJSON fills "unknown" only when this key is
	 * absent.
	 */
	public void updateLastModified(String user) {
		this.templateHeader.put("LAST_MODIFIED_USER", user);
	}
	

	/**
	 * Conditions are not preserved through this overload, so outside server mode the conditions
	 * list is emptied.
	 */
	public String getTemplateJSON(boolean structOnly) {
		return getTemplateJSON(structOnly, false);
	}


	/**
	 * Builds the template as JSON text in the order TEMPLATE_HEADER, FIELDTYPE, HEADER, BODY,
	 * TRAILER, calling addComma before each entry, and returns it pretty-printed. It changes state
	 * as it goes: header keys LAST_MODIFIED_USER, VERSION and BUILD, the header and trailer record
	 * types, and the data type of every record. Any exception gives the string "ERROR".
	 */
	public String getTemplateJSON(boolean structOnly, boolean preserveConditions) {
		StringBuilder json = new StringBuilder();
		boolean isServerMode = BridgeGateController.getInstance().isServerMode();

		// Keep the conditions loaded in server mode or when asked to preserve them.
		if( !isServerMode && !preserveConditions) {
			// A new empty list replaces the field, so a later getConditions falls back to the
			// header's CONDITIONLIST.
			conditions = new ArrayList();
		}

		// Replaced by the header's FILETYPE when a header exists, which may be null; with a null
		// type getIconDisplay returns the object name unchanged.
		String type = "DELIMITED";
		
		this.xmlParserUtil = new XMLParserUtil();

		try {
			/* TEMPLATE START */
			json.append("{\"TEMPLATE\": {");

			/* TEMPLATE HEADER START */
			json.append("\"TEMPLATE_HEADER\": {");
			if (templateHeader != null) {
				List thKS = new ArrayList(templateHeader.keySet());
				type = (String) templateHeader.get("FILETYPE");
				if (templateHeader.get("LAST_MODIFIED_USER") == null) {
					templateHeader.put("LAST_MODIFIED_USER", "unknown");
				}
				this.updateTemplateBuildVersion();
				// Sorting gives the header keys a fixed alphabetical order in the output.
				Collections.sort(thKS);
				// Captured here for the HEADER and TRAILER sections below and for the skip test in
				// recordToJSON.
				headerRecordType = (String) templateHeader.get("HEADER_RECORD_TYPE");
				trailerRecordType = (String) templateHeader.get("TRAILER_RECORD_TYPE");

				Iterator i = thKS.iterator();
				while (i.hasNext()) {
					String key = (String)i.next();
					Object obj = templateHeader.get(key);

					// Only string values are written here; lists and maps such as CONDITIONLIST,
					// FIELDTYPE and STRUCTUREMAP are left out of TEMPLATE_HEADER.
					if (obj instanceof String && obj != null) {
						String value = (String) obj;

						addComma(json);

						if (key.equals("DELIMITER")
								|| key.equals("VAL_BEGIN_DELIMITER")
								|| key.equals("VAL_END_DELIMITER")
								|| key.equals("LINEDELIMITER")
								|| key.equals("NOTES")
								|| key.equals("GROUP_SEPARATOR")
								|| key.equals("REPETITION_DELIMITER")
								|| key.equals("ESCAPE_CHARACTER")
								|| key.equals("SUBCOMPONENT_DELIMITER")
								|| key.equals("COMPONENT_DELIMITER")
								|| key.equals("IN_FIELD_DELIMITER")
								|| key.equals("OUT_FIELD_DELIMITER")
								|| key.equals("IN_RECORD_DELIMITER")
								|| key.equals("OUT_RECORD_DELIMITER")
								|| key.equals("IN_COMP_DELIMITER")
								|| key.equals("OUT_COMP_DELIMITER")
								|| key.equals("IN_GROUP_COMP_DELIMITER")
								|| key.equals("OUT_GROUP_COMP_DELIMITER")
								|| key.equals("IN_REPETITION_DELIMITER")
								|| key.equals("OUT_REPETITION_DELIMITER")
								|| key.equals("IN_ESCAPE_DELIMITER")
								|| key.equals("OUT_ESCAPE_DELIMITER")
								|| key.equals("SUPPRESS_DELIMITER")
								|| key.equals("FIELD_DELIMITER")) {
							// encode special characters
							if (value != null) {
								// Delimiter-like values are URL-encoded with "+" changed to "%20",
								// so "|" is written as "%7C", a tab as "%09" and a space as "%20".
								value = URLEncoder.encode((value != null) ? value : "", "UTF-8").replaceAll("\\+", "%20");
							}
						} else if (key.equals("PASSWORD")) {
							// Encrypt Password to be more secure
							if (value != null && value.length() > 0) {
								// Same password rule as the addAttributes methods.
								value = cryptPlug.encrypt(value, CRYPTKEY);
							}
						} else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
							value = "ERROR_STRING";
						}
						json.append(jsonName(key, value, false));
					}
				}
			}
			json.append("}");
			/* TEMPLATE HEADER END */
			
			if(fieldTypeMap != null) {
				/* FIELDTYPE START */
				json.append(",\"FIELDTYPE\": [");
					// Each field type is written as an object with a single key in sorted key
					// order, its value converted from the map stored under that key, which must be
					// a HashMap.
					ArrayList ftmKs = new ArrayList(fieldTypeMap.keySet());
					Collections.sort(ftmKs);
					Iterator i = ftmKs.iterator();
					
					while (i.hasNext()) {
						addComma(json);
						json.append("{");
						String key = (String)i.next();
						json.append("\"" + key + "\":");
						json.append(HashMapToJSON((HashMap) fieldTypeMap.get(key), true));
						json.append("}");
					}
					json.append("]");
				/* FIELDTYPE END */
			}
			
			// Names of one character or shorter are not treated as a header record type: "H" is
			// skipped, "HDR" is written.
			if(headerRecordType != null && headerRecordType.length() > 1) {
				/* HEADER START */
				json.append(",\"HEADER\": {");
					// The match comes back wrapped in a new parent, because recordToJSON writes
					// only the children of the record it is given.
					Record h = getTopRecordByName(body, headerRecordType);
					if (h != null) {
						this.recordToJSON(json, h, type, structOnly, false);
					}
				json.append("}");
				/* HEADER END */
			}
			
			if(body != null) {
				/* BODY START */
				json.append(",\"BODY\": {");
					// top is true so first-level records of JSON templates get the RECORD_TOP
					// icon; skipHeaderTrailer keeps the header and trailer records out of BODY,
					// since they have their own sections.
					this.recordToJSON(json, body, type, structOnly, true, true);
				json.append("}");
				/* BODY END */
			}
			
			if(trailerRecordType != null && trailerRecordType.length() > 1) {
				/* TRAILER START */
				json.append(",\"TRAILER\": {");
					// Called with skipHeaderTrailer false, so the trailer record itself is written
					// here.
					Record t = getTopRecordByName(body, trailerRecordType);
					if (t != null) {
						this.recordToJSON(json, t, type, structOnly, false);
					}
				json.append("}");
				/* TRAILER END */
			}
	
			/* TEMPLATE END */
			json.append("}");
			json.append("}");

			return JsonFormatter.prettyPrint(json.toString());
		} catch (FileNotFoundException fnfe) {
			// Both catch branches return "ERROR" as text, so callers must compare with it rather
			// than expect an exception.
			if (fnfe.getLocalizedMessage().contains("Access is denied")) {
				Log.warn(this.getClass(), "Inbound template NOT saved : " + fnfe.getLocalizedMessage());
			} else {
				fnfe.printStackTrace();
			}

			return "ERROR";
		} catch (Exception e) {
			Log.exception(getClass(), e);
			e.printStackTrace();

			return "ERROR";
		}
	}

	/**
	 * Searches only the direct children of rootRecord and takes the first one whose name equals
	 * name; every child must have a non-null name. The found record stays in body and is also
	 * placed in the new wrapper's list.
	 */
	private Record getTopRecordByName(Record rootRecord, String name) {
		ArrayList recordList = rootRecord.getRecordList();

		if (recordList == null || recordList.size() == 0) {
			return null;
		}

		Iterator i = recordList.iterator();
		while (i.hasNext()) {
			Record r = (Record) i.next();
			if (r.getName().equals(name)) {
				// wrap in parent so it can be traversed and output correctly.
				Record newTop = new Record();
				newTop.getRecordList().add(r);
				return newTop;
			}
		}

		return null;
	}

	/**
	 * Entry point without a parent, so top-level conditions carry no OPERATOR.
	 */
	private void conditionalJSON(StringBuilder json, ArrayList conds) throws Exception {
		conditionalJSON(json, conds, null);
	}

	/**
	 * Writes a "CONDITION" array for conds, recursing into each condition's own list with that
	 * condition as parent. Nothing is written, not even the key, for a null or empty list.
	 */
	private void conditionalJSON(StringBuilder json, ArrayList conds, Condition parentCondition) throws Exception {
		if (conds == null || conds.size() == 0) { return; }

		addComma(json);
		json.append("\"CONDITION\": [");

		Iterator i = conds.iterator();
		while (i.hasNext()) {
			Condition condition = (Condition)i.next();

			addComma(json);
			json.append("{");

			// BEGIN and END are written together when either is positive: begin 3 with end 0
			// writes BEGIN "3" and END "0".
			if (condition.getBegin() > 0 || condition.getEnd() > 0) {
					json.append(jsonName("BEGIN", String.valueOf(condition.getBegin()), true));
					json.append(jsonName("END", String.valueOf(condition.getEnd()), true));
			}

			json.append(jsonName("COMPARE", condition.getCompare(), true));
			// Flags are written as "TRUE" or "FALSE"; IGNORECASE is always present, while NOT and
			// TRIM appear only when true.
			json.append(jsonName("COMPARE_ACTION_IGNORECASE", (condition.getCompareActionIgnoreCase() + "").toUpperCase(), true));

			if (condition.getCompareActionNot()) {
				json.append(jsonName("COMPARE_ACTION_NOT", (condition.getCompareActionNot() + "").toUpperCase(), true));
			}

			if (condition.getCompareActionTrim()) {
				json.append(jsonName("COMPARE_ACTION_TRIM", (condition.getCompareActionTrim() + "").toUpperCase(), true));
			}

			if (condition.getCompareField() != null && condition.getCompareField().length() > 0) {
					json.append(jsonName("FIELD_NAME", String.valueOf(condition.getCompareField()), true));
			}

			if (condition.getFieldNum() > 0) {
					json.append(jsonName("FIELDNUM", String.valueOf(condition.getFieldNum()), true));
			}
			// Skipped for null, empty, "null" in any case, and "0"; once inside, the ternary
			// always yields the level itself.
			if (condition.getFieldOutlineLevel() != null && !condition.getFieldOutlineLevel().isEmpty()&& !"null".equalsIgnoreCase(condition.getFieldOutlineLevel()) && !"0".equals(condition.getFieldOutlineLevel())) {
				json.append(jsonName("FIELD_OUTLINE_LEVEL", (condition.getFieldOutlineLevel() != null && !condition.getFieldOutlineLevel().isEmpty() && !"null".equalsIgnoreCase(condition.getFieldOutlineLevel())) ? String.valueOf(condition.getFieldOutlineLevel()) : "0", true));
			}

			// LEVEL is written even when null, as jsonName receives it.
			json.append(jsonName("LEVEL", condition.getLevel(), true));

			// Always write out MAPNAME to the template as having it be null can add layers of complexity.
			if (condition.getMapName() != null && condition.getMapName().length() > 0) {
					json.append(jsonName("MAPNAME", condition.getMapName(), true));
			}
			// If mapname is not specified, mapname is same as compare field.
			else if (condition.getCompareField() != null && condition.getCompareField().length() > 0) {
					json.append(jsonName("MAPNAME", String.valueOf(condition.getCompareField()), true));
			}

			if (condition.getName() != null && condition.getName().length() > 0) {
					json.append(jsonName("NAME", condition.getName(), true));
			}

			// If this is a child condition (i.e. If <<x>> AND THIS)
			if (parentCondition != null && parentCondition.getChildOperator() != null) {
				json.append(jsonName("OPERATOR", parentCondition.getChildOperator(), true));
			}

			// SUBSTRING and VALUE are URL-encoded, and a null value is written as an empty string.
			json.append(jsonName("SUBSTRING", (condition.getSubstring() != null) ? URLEncoder.encode(condition.getSubstring(), "UTF-8") : "", true));
			// This must be the last item
			json.append(jsonName("VALUE", (condition.getCompareValue() != null) ? URLEncoder.encode(condition.getCompareValue(), "UTF-8") : "", false));

			// A condition's own child operator wins; its operator is used as CHILDOPERATOR only
			// when it has children. Children take OPERATOR from the parent's getChildOperator, so
			// a parent with operator "AND" and no child operator gives its children no OPERATOR.
			if (condition.getChildOperator() != null) {
				addComma(json);
				json.append(jsonName("CHILDOPERATOR", condition.getChildOperator(), false));
			} else if (condition.getOperator() != null) {
				// getConditionList must not return null here or in the recursion below.
				if (condition.getConditionList().size() > 0) {
					addComma(json);
					json.append(jsonName("CHILDOPERATOR", condition.getOperator(), false));
				}
			}

			conditionalJSON(json, condition.getConditionList(), condition);
			json.append("}");
		}

		json.append("]");
	}

	/**
	 * Map variant of addAttributes with TIMEZONE also encoded: the map passed in is changed in
	 * place and returned. "yyyy-MM-dd HH:mm" under PATTERN becomes "yyyy-MM-dd+HH%3Amm". Passing
	 * the same map twice encodes or encrypts its values a second time.
	 */
	public HashMap addAttributes(HashMap attributes) {
		if (attributes == null) { attributes = new HashMap(); }

		ArrayList ks = new ArrayList(attributes.keySet());
		Collections.sort(ks);
		Iterator i = ks.iterator();

		while (i.hasNext()) {
			String key = (String)i.next();
			String value = (String)attributes.get(key);

			if (value != null && value.length() > 0) {
				// encode special characters for XML parsing
				if (key.equals("DELIMITER")
					|| key.equals("VALUE")
					|| key.equals("COMPARE")
					|| key.equals("FIELD_NAMES")
					|| key.equals("PATTERN")
					|| key.equals("TIMEZONE")
					|| key.equals("SUBSTRING")
					|| key.equals("GROUP_SEPARATOR")
					|| key.equals("BY_PASS_VALIDATION_ALLOW_VALUES")
					|| key.equals("SHOULD_ALLOW_BY_PASS")
					|| key.startsWith("COMMENT")
					|| key.equals("RANGE_VALUES")
				) {
					try {
						value = URLEncoder.encode((value != null) ? value : "", "UTF-8");
					} catch (Exception e) {
						Log.debug(getClass(), "Exception encoding " + key + ": " + value);
						e.printStackTrace();
					}
				} else if (key.equals("PASSWORD")) {
					// Encrypt Password to be more secure
					if (value != null && value.length() > 0) {
						value = cryptPlug.encrypt(value, CRYPTKEY);
					}
				} else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
					value = "ERROR_STRING";
				}
				attributes.put(key, value);
			}
		}

		return attributes;
	}

	/**
	 * Saves the template to the filesystem.
	 *
	 * @param doSave
	 * @return String
	 */
	public String saveTemplate(boolean doSave) {
		// Chop off .xml
		String temp = conditionalTemplateFileName;
		if (temp != null && temp.endsWith(".xml")) {
			// The ".xml" suffix is removed from the field itself, so saveTemplateJSON then writes
			// "<name>.json" and later saves keep the new name.
			conditionalTemplateFileName = conditionalTemplateFileName.substring(0, conditionalTemplateFileName.length() - 4);
		}

		return saveTemplateJSON();
	}

	/**
	 * Emits a DOM CONDITION element for each child of parentCondition under parentElement,
	 * recursing for grandchildren so the element nesting follows the condition tree.
	 */
	private void recurseConditionalOutbounds(Document doc, Element parentElement, Condition parentCondition) throws Exception {
		for (int i = 0; i < parentCondition.getConditionList().size(); i++) {
			Condition condition = (Condition)parentCondition.getConditionList().get(i);
			Element conditionElement = doc.createElement("CONDITION");

			if (condition.getName() != null && condition.getName().length() > 0) {
			   addAttribute(conditionElement, "NAME", condition.getName());
			}

			if (condition.getBegin() > 0) {
			   addAttribute(conditionElement, "BEGIN", String.valueOf(condition.getBegin()));
			}

			if (condition.getEnd() > 0) {
			   addAttribute(conditionElement, "END", String.valueOf(condition.getEnd()));
			}

			addAttribute(conditionElement, "COMPARE", condition.getCompare());
			// Passing null for a false flag leaves the attribute out, because addAttribute skips
			// null values.
			addAttribute(conditionElement, "COMPARE_ACTION_IGNORECASE", (condition.getCompareActionIgnoreCase()) ? "TRUE" : null);
			addAttribute(conditionElement, "COMPARE_ACTION_NOT", (condition.getCompareActionNot()) ? "TRUE" : null);
			addAttribute(conditionElement, "COMPARE_ACTION_TRIM", (condition.getCompareActionTrim()) ? "TRUE" : null);
			addAttribute(conditionElement, "RECORDTYPE", condition.getRecordType());

			// Always write out MAPNAME to the template as having it be null can add layers of complexity.
			if (condition.getMapName() != null && condition.getMapName().length() > 0) {
				 addAttribute(conditionElement, "MAPNAME", condition.getMapName());
			}
			// If mapname is not specified, mapname is same as compare field.
			else if (condition.getCompareField() != null && condition.getCompareField().length() > 0) {
				 addAttribute(conditionElement, "MAPNAME", String.valueOf(condition.getCompareField()));
			}

			// Written through String.valueOf, so FIELDNUM is always present and a null outline
			// level is written as the text "null".
			addAttribute(conditionElement, "FIELDNUM", String.valueOf(condition.getFieldNum()));
			addAttribute(conditionElement, "FIELD_OUTLINE_LEVEL", String.valueOf(condition.getFieldOutlineLevel()));
			// Values are URL-encoded here; an empty result from a null value is dropped by
			// addAttribute.
			addAttribute(conditionElement, "VALUE", (condition.getCompareValue() != null) ? URLEncoder.encode(condition.getCompareValue(), "UTF-8") : "");
			addAttribute(conditionElement, "LEVEL", condition.getLevel());
			addAttribute(conditionElement, "PARENT", (condition.getParentString() != null) ? URLEncoder.encode(condition.getParentString(), "UTF-8") : "");

			if (condition.getCompareField() != null && condition.getCompareField().length() > 0) {
				 addAttribute(conditionElement, "FIELD_NAME", String.valueOf(condition.getCompareField()));
			}

			addAttribute(conditionElement, "SUBSTRING", (condition.getSubstring() != null) ? URLEncoder.encode(condition.getSubstring(), "UTF-8") : "");

			// The operator comes from the parent, because a child operator joins the children to
			// their parent.
			if (parentCondition.getChildOperator() != null) {
				   addAttribute(conditionElement, "OPERATOR", parentCondition.getChildOperator());
			}

			if (condition.getChildOperator() != null) {
				   addAttribute(conditionElement, "CHILDOPERATOR", condition.getChildOperator());
			}

			parentElement.appendChild(conditionElement);

			if (condition.getConditionList().size() > 0) {
				this.recurseConditionalOutbounds(doc, conditionElement, condition);
			}
		}
	}

	/**
	 * Returns the icon display type based on values passed for type, object, repeatingStr
	 *
	 * @param type - XML, DATABASE, JSON, DELIMITED, etc
	 * @param repeatingStr - TRUE or FALSE
	 * @param isAttribute - TRUE of FALSE
	 *
	 * @return String
	 */
	private String getIconDisplay(String type, String object, String repeatingStr, boolean isAttribute) {
		String returnType = object;
		boolean repeating = Boolean.valueOf(repeatingStr).booleanValue();

		try {
			if(object != null && type != null) {
				// Type names are compared case-insensitively; any type other than XML or DATABASE
				// takes the JSON/DELIMITED branch.
				if(type.equalsIgnoreCase("XML")) {
					if(object.equalsIgnoreCase("RECORD")) {
						if(repeating) {
							returnType = "REPEATING_ELEMENT";
						}
						else {
							returnType = "ELEMENT";
						}
					}
					else if(object.equalsIgnoreCase("FIELD") && isAttribute) {
						returnType = "ATTRIBUTE";
					}
					else {
						returnType = "ELEMENT";
					}
				}
				else if(type.equalsIgnoreCase("DATABASE")) {
					if(object.equalsIgnoreCase("RECORD")) {
						returnType="QUERY";
					}
					else if(object.equalsIgnoreCase("FIELD")) {
						returnType="DATABASE_FIELD";
					}
				}
				else { // JSON or DELIMITED
					if(object.equalsIgnoreCase("RECORD_TOP")) {
						return "RECORD_TOP";
					}
					else if(object.equalsIgnoreCase("RECORD")) {
						return "RECORD";
					}
					else if(object.equalsIgnoreCase("FIELD_GROUP")) {
						if(repeating) {
							returnType = "REPEATING_FIELD_GROUP";
						}
						else {
							returnType = "FIELD_GROUP";
						}
					}
					else if(object.equalsIgnoreCase("FIELD")) {
						if(repeating) {
							returnType = "FIELD_LOOP";
						}
						else {
							returnType = "FIELD";
						}
					}
				}
			}
		}
		catch(Exception e) {
			Log.error(this.getClass(), "unable to get Icon based on values passed in type="+type+" obj="+object, e);
		}

		return returnType;
	}

	/**
	 * Overload for nested levels: top is false, so no RECORD_TOP icon is assigned.
	 */
	public void recordToJSON(StringBuilder json, Record rootRecord, String type, boolean structOnly, boolean skipHeaderTrailer) throws Exception {
		recordToJSON(json, rootRecord, type, structOnly, skipHeaderTrailer, false);
	}

	/**
	 * Writes the children of rootRecord as a "RECORD" array; per record it adds the attributes,
	 * then CONDITION, QUERY, EDIT_RULE, FIELD, RECORD_DETAILS, CLAUSE and QUERY_LINK, then its own
	 * children. A null or empty list writes nothing, not even the key.
	 */
	public void recordToJSON(StringBuilder json, Record rootRecord, String type, boolean structOnly, boolean skipHeaderTrailer, boolean top) throws Exception {
		ArrayList recordList = rootRecord.getRecordList();

		if (recordList == null || recordList.size() == 0) { return; }

		addComma(json);
		json.append("\"RECORD\":[");

		Iterator i = recordList.iterator();
		while (i.hasNext()) {
			Record record = (Record) i.next();

			// Uses the record type fields set by getTemplateJSON; record names must be non-null.
			if (skipHeaderTrailer && (record.getName().equals(headerRecordType) || record.getName().equals(trailerRecordType))) {
				continue;
			}

			addComma(json);
			json.append("{");

			// Sets the record's data type from the header FILETYPE before its attributes are read,
			// so templateHeader must be set and the record is changed by serialization.
			record.setDataType(DataType.getDataType((String)getTemplateHeader().get("FILETYPE")));
			HashMap hm = record.getFreshAttribs(structOnly);
			// Structure-only output carries the record's parent path; full output drops PARENT.
			if (structOnly) {
				hm.put("PARENT", record.getParentStringSimpleRecursive());
			} else {
				hm.remove("PARENT");
			}

			// Only JSON templates, compared case-insensitively, mark first-level records as
			// RECORD_TOP.
			if(top && "JSON".equalsIgnoreCase(type)) {
				hm.put("ICON_DISPLAY", getIconDisplay(type, "RECORD_TOP", (String)hm.get("REPEATING"), false));
			}
			else {
				hm.put("ICON_DISPLAY", getIconDisplay(type, "RECORD", (String)hm.get("REPEATING"), false));
			}
			json.append(HashMapToJSON(hm, false));

			if (!structOnly) {
				// Mapping conditions go with full output only.
				conditionalJSON(json, record.getRecordMappingsForGUI());
			}

			if (record.getQueryType() != null && record.getQueryType().length() > 0) {
				json.append(",\"QUERY\": {");
				json.append("\"QUERY_TYPE\": \"" + record.getQueryType() + "\"");
				String queryValue = record.getQueryValue();

				if (queryValue != null) {
					// VALUE is emitted only when non-null, quoted by quoteJSON.
					json.append(",\"VALUE\": " + quoteJSON(queryValue));
				}
				json.append("}");
			}

			if (!structOnly) {
				ArrayList tempList = new ArrayList();
				// Edit rules come first, then record rules, in one array; every entry must be an
				// EditRule.
				tempList.addAll(record.getEditRuleList());
				tempList.addAll(record.getRecordRules());
				if (tempList.size() > 0) {
					json.append(",\"EDIT_RULE\": [");
				}

				Iterator rrlItr = tempList.iterator();
				while (rrlItr.hasNext()) {
					EditRule rule = (EditRule) rrlItr.next();
					addComma(json);
					json.append(HashMapToJSON(rule.getAttribMap(), true));
				}

				if (tempList.size() > 0) {
					json.append("]");
				}
			}

			// FIELD is written only when the record's field has a record type, is of type
			// CONSTANT, or has a non-empty element name.
			if (record.getField() != null && (record.getField().getRecordType() != null
					|| "CONSTANT".equals(record.getField().getFieldType())
					|| (record.getField().getElementName() != null && record.getField().getElementName().length() > 0))) {
				json.append(",\"FIELD\": ");

				// Expose TemplateAttribs directly for the GUI to iterate through
				HashMap fhm = record.getField().getTemplateAttribs(structOnly);
				// PARENT is always removed from the field attributes, whatever structOnly is.
				fhm.remove("PARENT");
				json.append(HashMapToJSON(fhm, true));
			}

			// Add the Data fields/Comments
			List<TemplateItem> fieldList = record.getFieldList();
			if (fieldList != null && !fieldList.isEmpty()) {
				json.append(",\"RECORD_DETAILS\":[");

				Iterator flItr = fieldList.iterator();
				while (flItr.hasNext()) {
					Object obj = flItr.next();
					if (obj instanceof Field) {
						addComma(json);
						json.append("{\"FIELD\": ");
						Field field = (Field) obj;

						// Expose TemplateAttribs directly for the GUI to iterate through
						hm = addAttributes(field.getTemplateAttribs(structOnly));
						// The map here was already URL-encoded in place by addAttributes above.
						hm.remove("RECORD_TYPE");
						hm.remove("PARENT");

						// A repeating field is always displayed as repeating
						String rep = (String)hm.get("REPEATING");
						// isRepeatingField only forces the icon to a repeating one; the REPEATING
						// value in the map is left as it was.
						if (field.isRepeatingField()) {
							rep = Boolean.TRUE.toString();
						}

						List<String> codeListDeletions = field.getCodeListDeletions();
						if (codeListDeletions != null) {
							StringBuilder codeListDeletionsString = new StringBuilder();
							for (String deletedCode : codeListDeletions) {
								codeListDeletionsString.append(deletedCode).append("\u001E");
							}
							if (codeListDeletionsString.length() > 0) {
								hm.put("CODELIST_REMOVE", URLEncoder.encode(codeListDeletionsString.toString(), "UTF-8"));
							}
						}

						Map<String, String> codeListAdditions = field.getCodeListAdditions();
						if (codeListAdditions != null) {
							StringBuilder codeListAdditionsString = new StringBuilder();
							Set ks = codeListAdditions.keySet();
							Iterator claItr = ks.iterator();
							while (claItr.hasNext()) {
								String key = (String)claItr.next();
								String value = codeListAdditions.get(key);
								// Each addition is key, U+001F, value, U+001E: {"X":"Ex"} gives
								// "X%1FEx%1E" after encoding, in the map's iteration order.
								codeListAdditionsString.append(key).append("\u001F").append(value).append("\u001E");
							}
							if (codeListAdditionsString.length() > 0) {
								hm.put("CODELIST_ADD", URLEncoder.encode(codeListAdditionsString.toString(), "UTF-8"));
							}
						}

						// Add ICON display info
						hm.put("ICON_DISPLAY", getIconDisplay(type, "FIELD", rep, field.isAttribute()));

						json.append(HashMapToJSON(hm, true));
						if (!structOnly) {
							List<EditRule> ruleList = field.getEditRuleList();
							for (EditRule rule : ruleList) {
								json.append(",{\"EDIT_RULE\":");
								json.append(HashMapToJSON(rule.getAttribMap(), true));
								json.append("}");
							}
						}
						json.append("}");

					} else if (obj instanceof CommentItem) {
						CommentItem comment = (CommentItem) obj;
						HashMap fieldMap = (HashMap) comment.getTemplateAttribs();
						String commentStr = (String)fieldMap.get("COMMENT");
						if (commentStr != null && commentStr.length() > 0) {
							addComma(json);
							// Empty or missing comment text is skipped; otherwise it is
							// URL-encoded before quoting.
							json.append("{\"COMMENT_ITEM\": { \"COMMENT\": " + quoteJSON(URLEncoder.encode(commentStr, StandardCharsets.UTF_8)) + ", \"ICON_DISPLAY\":\"COMMENT\" } } ");
						}
					} else if (obj instanceof FieldGroup) {
						// Nested field groups are written recursively inside RECORD_DETAILS.
						fieldGroupToJSON(json, (FieldGroup) obj, type, structOnly);
					}
				}

				json.append("]");
			}

			ArrayList clauseList = record.getClauseList();
			if (clauseList != null && clauseList.size() > 0) {
				json.append(",\"CLAUSE\":[");
			}

			// Append a Clause/ARG element for each field/literal Clause
			Iterator cli = clauseList.iterator();
			while (cli.hasNext()) {
				Clause clause = (Clause) cli.next();
				addComma(json);
				json.append("{");
				// A clause with a null or blank value still takes a slot in the array, written as
				// an empty object.
				if (clause != null && clause.getValue() != null && clause.getValue().trim().length() > 0) {
					json.append(jsonName("TYPE", clause.getType(), true));
					json.append(jsonName("VALUE", URLEncoder.encode(clause.getValue(), "UTF-8"), false));
					if (clause.getFieldList() != null) {
						ArrayList inFieldList = clause.getFieldList();
						// Only Field entries of the clause become ARG items; other objects are
						// ignored.
						json.append(",\"ARG\": [ ");

						Iterator ifl = inFieldList.iterator();
						while (ifl.hasNext()) {
							Object obj = ifl.next();
							if (obj instanceof Field) {
								Field field = (Field) obj;
								addComma(json);
								json.append(HashMapToJSON(field.getTemplateAttribs(structOnly), true));
							}
						}
						json.append("]");
					}
				}
				json.append("}");
			}

			if (clauseList != null && clauseList.size() > 0) {
				json.append("]");
			}

			// The query link list must be non-null, since its size is read without a check.
			ArrayList queryLinkList = record.getQueryLinkList();
			if (queryLinkList.size() > 0) {
				json.append(",\"QUERY_LINK\": [");
			} 

			Iterator qli = queryLinkList.iterator();
			while (qli.hasNext()) {
				QueryLink queryLink = (QueryLink) qli.next();
				addComma(json);
				json.append(HashMapToJSON(queryLink.getAttribs(), true));
			}

			if (queryLinkList.size() > 0) {
				json.append("]");
			}

			// Recurse into the child records.
			recordToJSON(json, record, type, structOnly, skipHeaderTrailer);

			// Closes the record after its nested RECORD array, which the recursive call writes
			// with top false, so only first-level records can be RECORD_TOP.
			json.append("}");
		}

		json.append("]");
	}

	/**
	 * Saves the Records into xml
	 *
	 * @param doc
	 * @param bodyElement
	 * @return Element
	 */
	public Element saveRecord(Record rootRecord, Document doc, Element bodyElement) throws Exception {
		// Writes each child of rootRecord as a RECORD_TYPE element holding QUERY, EDIT_RULE,
		// FIELD, DATA, COMMENT, FIELD_GROUP, CLAUSE and QUERY_LINK children. Nested records are
		// appended to the same bodyElement right after their parent, so the result is a flat
		// pre-order sequence, not a tree.
		ArrayList recordList = rootRecord.getRecordList();
		Iterator i = recordList.iterator();

		while (i.hasNext()) {
			Record record = (Record) i.next();
			Element recordElement = doc.createElement("RECORD_TYPE");

			// fillAttribs refreshes the record's attribute map before it is copied onto the
			// element.
			record.fillAttribs();
			// The record's GUI mappings are then merged into the conditions list by
			// updateRecordMappingCondtions, so saving also gathers conditions.
			recordElement = addAttributes(recordElement, record.getAttribs());

			// Ensure the record's mapping conditions are in the condition list.
			updateRecordMappingCondtions(record);

			if (record.getQueryType() != null && record.getQueryType().length() > 0) {
				Element queryElement = doc.createElement("QUERY");
				queryElement.setAttribute("QUERY_TYPE", record.getQueryType());
				String queryValue = record.getQueryValue();
				if (queryValue != null) {
					queryElement.setAttribute("VALUE", queryValue);
				}
				recordElement.appendChild(queryElement);
			}

			// Edit rules and record rules are written alike as EDIT_RULE children, edit rules
			// first.
			ArrayList tempList = new ArrayList();
			tempList.addAll(record.getEditRuleList());
			tempList.addAll(record.getRecordRules());

			Iterator rrlItr = tempList.iterator();
			while (rrlItr.hasNext()) {
				EditRule rule = (EditRule)rrlItr.next();
				Element ruleElement = doc.createElement("EDIT_RULE");
				ruleElement = addAttributes(ruleElement, rule.getAttribMap());
				recordElement.appendChild(ruleElement);
			}

			// Same three-way test as recordToJSON for whether the record's own field is written.
			if (record.getField() != null && (record.getField().getRecordType() != null
					|| "CONSTANT".equals(record.getField().getFieldType())
					|| (record.getField().getElementName() != null && record.getField().getElementName().length() > 0))) {
				Element eField = doc.createElement("FIELD");
				addAttributes(eField, record.getField().getTemplateAttribs());
				recordElement.appendChild(eField);
			}

			List<TemplateItem> fieldList = record.getFieldList();
			// Add all of the fields or comments for that record
			Iterator flItr = fieldList.iterator();
			// Items are written in list order, so comments keep their place between fields.
			while (flItr.hasNext()) {
				Object obj = flItr.next();

				if (obj instanceof Field) {
					Field field = (Field) obj;

					HashMap fieldMap = field.getTemplateAttribs();
					Element fieldElement = doc.createElement("DATA");
					fieldElement = addAttributes(fieldElement, fieldMap);

					List<EditRule> ruleList = field.getEditRuleList();
					for (EditRule rule : ruleList) {
						Element ruleElement = doc.createElement("EDIT_RULE");
						ruleElement = addAttributes(ruleElement, rule.getAttribMap());
						fieldElement.appendChild(ruleElement);
					}

					List<String> codeListDeletions = field.getCodeListDeletions();
					if (codeListDeletions != null) {
						StringBuilder codeListDeletionsString = new StringBuilder();
						for (String deletedCode : codeListDeletions) {
							// Same U+001E-joined, URL-encoded form as in recordToJSON, held in a
							// CODES attribute.
							codeListDeletionsString.append(deletedCode).append("\u001E");
						}
						if (codeListDeletionsString.length() > 0) {
							Element deletionsElement = doc.createElement("CODELIST_REMOVE");
							deletionsElement.setAttribute("CODES", URLEncoder.encode(codeListDeletionsString.toString(), "UTF-8"));
							fieldElement.appendChild(deletionsElement);
						}
					}

					Map<String, String> codeListAdditions = field.getCodeListAdditions();
					if (codeListAdditions != null) {
						StringBuilder codeListAdditionsString = new StringBuilder();
						Set ks = codeListAdditions.keySet();
						Iterator claItr = ks.iterator();
						while (claItr.hasNext()) {
							String key = (String)claItr.next();
							String value = codeListAdditions.get(key);
							codeListAdditionsString.append(key).append("\u001F").append(value).append("\u001E");
						}
						if (codeListAdditionsString.length() > 0) {
							Element additionsElement = doc.createElement("CODELIST_ADD");
							additionsElement.setAttribute("CODES", URLEncoder.encode(codeListAdditionsString.toString(), "UTF-8"));
							fieldElement.appendChild(additionsElement);
						}
					}

					recordElement.appendChild(fieldElement);
				} else if (obj instanceof CommentItem) {
					CommentItem comment = (CommentItem) obj;
					HashMap fieldMap = (HashMap) comment.getTemplateAttribs();

					Element commentElement = doc.createElement("COMMENT");
					commentElement = addAttributes(commentElement, fieldMap);
					recordElement.appendChild(commentElement);
				}
				else if(obj instanceof FieldGroup) {
					// Field groups add their own nested element under the record element.
					saveFieldGroup((FieldGroup)obj, doc, recordElement);
				}
			}

			ArrayList clauseList = record.getClauseList();
			Iterator cli = clauseList.iterator();
			while (cli.hasNext()) {
				Clause clause = (Clause) cli.next();
				// Unlike the JSON writer, clauses with a blank value are left out here entirely.
				if (clause != null && clause.getValue() != null && clause.getValue().trim().length() > 0) {
					Element clauseElement = doc.createElement("CLAUSE");
					clauseElement.setAttribute("TYPE", clause.getType());
					clauseElement.setAttribute("VALUE", URLEncoder.encode(clause.getValue(), "UTF-8"));
					if (clause.getFieldList() != null) {
						ArrayList inFieldList = clause.getFieldList();
						Iterator ifl = inFieldList.iterator();
						while (ifl.hasNext()) {
							Object obj = ifl.next();
							if (obj instanceof Field) {
								Field field = (Field) obj;
								HashMap fieldMap = field.getTemplateAttribs();
								Element dataItem = doc.createElement("ARG");

								addAttributes(dataItem, fieldMap);
								clauseElement.appendChild(dataItem);
							}
						}
					}
					recordElement.appendChild(clauseElement);
				}
			}

			ArrayList queryLinkList = record.getQueryLinkList();
			Iterator qli = queryLinkList.iterator();
			while (qli.hasNext()) {
				QueryLink queryLink = (QueryLink) qli.next();
				Element queryLinkElement = doc.createElement("QUERY_LINK");
				HashMap qlAttribs = queryLink.getAttribs();
				queryLinkElement = addAttributes(queryLinkElement, qlAttribs);
				recordElement.appendChild(queryLinkElement);
			}

			// The record element is attached before recursing, so a parent always comes before its
			// children.
			bodyElement.appendChild(recordElement);

			// Recurse into the child records.
			bodyElement = saveRecord(record, doc, bodyElement);
		}

		return bodyElement;
	}

	/**
	 * Writes one FIELD_GROUP object with its attributes, its rules in full mode, and its items
	 * under RECORD_DETAILS, recursing for nested groups, following the same rules as recordToJSON.
	 */
	public void fieldGroupToJSON(StringBuilder json, FieldGroup fieldGroup, String type, boolean structOnly) {
		addComma(json);
		json.append("{\"FIELD_GROUP\": {");

		// Expose TemplateAttribs directly for the GUI to iterate through
		HashMap hm = fieldGroup.getAttribs(structOnly);
		// As for records, structure-only output carries the parent path and full output drops it.
		if (structOnly) {
			hm.put("PARENT", fieldGroup.getParentStringSimpleRecursive());
		} else {
			hm.remove("PARENT");
		}
		hm.remove("RECORD_TYPE");

		// The icon is REPEATING_FIELD_GROUP or FIELD_GROUP for JSON and DELIMITED types.
		hm.put("ICON_DISPLAY", getIconDisplay(type, "FIELD_GROUP", (String)hm.get("REPEATING"), false));
		json.append(HashMapToJSON(hm, false));

		if (!structOnly) {
			ArrayList tempList = new ArrayList();
			tempList.addAll(fieldGroup.getEditRuleList());
			tempList.addAll(fieldGroup.getRecordRules());
			// tempList is never null here; the size test decides whether the EDIT_RULE array is
			// written at all.
			if (tempList != null && tempList.size() > 0) {
				json.append(",\"EDIT_RULE\": [");
				Iterator rrlItr = tempList.iterator();
				while (rrlItr.hasNext()) {
					EditRule rule = (EditRule)rrlItr.next();
					addComma(json);
					json.append(HashMapToJSON(rule.getAttribMap(), true));
				}
				json.append("]");
			}
		}

		List<TemplateItem> fieldList = fieldGroup.getFieldList();
		if (fieldList != null && !fieldList.isEmpty()) {
			json.append(",\"RECORD_DETAILS\":[");
			Iterator flItr = fieldList.iterator();
			while (flItr.hasNext()) {
				Object obj = flItr.next();
				if (obj instanceof Field) {
					addComma(json);
					json.append("{ \"FIELD\": ");
					Field field = (Field) obj;

					// Expose TemplateAttribs directly for the GUI to iterate through
					hm = addAttributes(field.getTemplateAttribs(structOnly));
					// The field map was URL-encoded in place by addAttributes just above.
					hm.remove("RECORD_TYPE");
					hm.remove("PARENT");
					// Add ICON display info
					hm.put("ICON_DISPLAY", getIconDisplay(type, "FIELD", (String)hm.get("REPEATING"), field.isAttribute()));

					json.append(HashMapToJSON(hm, true));
					if (!structOnly) {
						List<EditRule> ruleList = field.getEditRuleList();
						if (ruleList.size() > 0) {
							json.append(",\"EDIT_RULE\": [");
							for (EditRule rule : ruleList) {
								json.append(HashMapToJSON(rule.getAttribMap(), true));
							}
							json.append("]");
						}
					}

					json.append("}");
				} else if (obj instanceof CommentItem) {
					CommentItem comment = (CommentItem) obj;
					HashMap fieldMap = (HashMap) comment.getTemplateAttribs();
					String commentStr = (String)fieldMap.get("COMMENT");
					if (commentStr != null && commentStr.length() > 0) {
						addComma(json);
						// Same comment encoding and empty-comment skip as recordToJSON.
						json.append("{\"COMMENT_ITEM\": { \"COMMENT\": " + quoteJSON(URLEncoder.encode(commentStr, StandardCharsets.UTF_8)) + ", \"ICON_DISPLAY\":\"COMMENT\" } } ");
					}
				} else if (obj instanceof FieldGroup) {
					fieldGroupToJSON(json, (FieldGroup) obj, type, structOnly);
				}
			}

			json.append("]");
		}

		// Closes both the group's attribute object and its wrapper object.
		json.append("}}");
	}

	/**
	 * Writes the group as a FIELD_GROUP element appended to bodyElement, with rules, DATA and
	 * COMMENT children; nested groups go inside this element, not beside it.
	 */
	public void saveFieldGroup(FieldGroup fieldGroup, Document doc, Element bodyElement) {
		Element recordElement = doc.createElement("FIELD_GROUP");
		// fillAttribs refreshes the group's attribute map before it is copied onto the element.
		fieldGroup.fillAttribs();
		recordElement = addAttributes(recordElement, fieldGroup.getAttribs());

		ArrayList tempList = new ArrayList();
		tempList.addAll(fieldGroup.getEditRuleList());
		tempList.addAll(fieldGroup.getRecordRules());
		Iterator rrlItr = tempList.iterator();
		while (rrlItr.hasNext()) {
			EditRule rule = (EditRule)rrlItr.next();
			Element ruleElement = doc.createElement("EDIT_RULE");
			ruleElement = addAttributes(ruleElement, rule.getAttribMap());
			recordElement.appendChild(ruleElement);
		}

		// Add all of the fields or comments for that record
		List<TemplateItem> fieldList = fieldGroup.getFieldList();
		Iterator flItr = fieldList.iterator();
		while (flItr.hasNext()) {
			Object obj = flItr.next();

			if (obj instanceof Field) {
				Field field = (Field) obj;

				HashMap fieldMap = field.getTemplateAttribs();

				Element fieldElement = doc.createElement("DATA");
				fieldElement = addAttributes(fieldElement, fieldMap);

				List<EditRule> ruleList = field.getEditRuleList();
				for (EditRule rule : ruleList) {
					Element ruleElement = doc.createElement("EDIT_RULE");
					ruleElement = addAttributes(ruleElement, rule.getAttribMap());
					fieldElement.appendChild(ruleElement);
				}

				recordElement.appendChild(fieldElement);
			} else if (obj instanceof CommentItem) {
				CommentItem comment = (CommentItem) obj;
				HashMap fieldMap = (HashMap) comment.getTemplateAttribs();

				Element commentElement = doc.createElement("COMMENT");
				commentElement = addAttributes(commentElement, fieldMap);
				recordElement.appendChild(commentElement);
			}
			else if(obj instanceof FieldGroup) {
				saveFieldGroup((FieldGroup)obj, doc, recordElement);
			}
		}

		bodyElement.appendChild(recordElement);
	}

	/**
	 * Sets the conditions used for record mapping.
	 *
	 * @param newConditions
	 */
	public void setConditions(ArrayList newConditions) {
		// Null is allowed; getConditions then falls back to the header list and the updating
		// methods create an empty list.
		this.conditions = newConditions;
	}


	/**
	 * Sets the default delimiter.
	 *
	 * @param newDelimiter - The new delimiter to use
	 */
	public void setDelimiter(String newDelimiter) {
		// Needs templateHeader to be set; this and the setters below also write the header so the
		// next getTemplateJSON picks up the change.
		this.delimiter = newDelimiter;
		this.templateHeader.put("DELIMITER", newDelimiter);
	}


	/**
	 * Sets the group delimiter.
	 *
	 * @param newDelimiter - The new delimiter to use
	 */
	public void setGroupDelimiter(String newDelimiter) {
		this.groupDelimiter = newDelimiter;
		this.templateHeader.put("GROUP_SEPARATOR", newDelimiter);
	}


	/**
	 * Sets the repetition delimiter.
	 *
	 * @param newDelimiter - The new delimiter to use
	 */
	public void setRepetitionDelimiter(String newDelimiter) {
		this.repetitionDelimiter = newDelimiter;
		this.templateHeader.put("REPETITION_DELIMITER", newDelimiter);
	}


	/**
	 * Sets the subgroup delimiter.
	 *
	 * @param newDelimiter - The new delimiter to use
	 */
	public void setSubGroupDelimiter(String newDelimiter) {
		this.subGroupDelimiter = newDelimiter;
		this.templateHeader.put("SUBCOMPONENT_DELIMITER", newDelimiter);
	}


	/**
	 * Sets the escape sequence delimiter.
	 *
	 * @param newDelimiter - The new delimiter to use
	 */
	public void setEscapeChar(String newDelimiter) {
		this.escapeChar = newDelimiter;
		// The field was set on the line above, so the header gets the same value.
		this.templateHeader.put("ESCAPE_CHARACTER", escapeChar);
	}


	/**
	 * Sets the fieldtypemap.
	 *
	 * @param newFieldTypeMap
	 */
	public void setFieldTypeMap(HashMap newFieldTypeMap) {
		// Only the field changes; getTemplateJSON writes FIELDTYPE from this field.
		this.fieldTypeMap = newFieldTypeMap;
	}


	/**
	 * Sets the type of file to parse.
	 * @param newFileType - XML or DELIMITED
	 */
	public void setFileType(String newFileType) {
		this.fileType = newFileType;
		this.templateHeader.put("FILETYPE", newFileType);
	}

	public void setFileTypeVersion(String newFileTypeVersion) {
		this.fileTypeVersion = newFileTypeVersion;
		this.templateHeader.put("FILETYPE_VERSION", newFileTypeVersion);
	}


	/**
	 * Sets the line delimiter.
	 *
	 * @param newLineDelimiter - The new line delimiter to use
	 */
	public void setLineDelimiter(String newLineDelimiter) {
		this.lineDelimiter = newLineDelimiter;
		this.templateHeader.put("LINEDELIMITER", newLineDelimiter);
	}


	/**
	 * Sets the hashmap containing the structure maps.
	 *
	 * @param newStructureMap
	 */
	public void setStructureMap(HashMap newStructureMap) {
		// Only the field changes; the header's STRUCTUREMAP entry is left as it was.
		this.structureMap = newStructureMap;
	}


	/**
	 * Sets the temporary container for the body records.
	 *
	 * @param newTempBody
	 */
	public void setTempBody(Record newTempBody) {
		// Same as setBody.
		this.body = newTempBody;
	}


	/**
	 * Sets the entire parsed template as a huge hash table.
	 *
	 * @param newTemplate
	 */
	public void setTemplate(HashMap newTemplate) {
		this.template = newTemplate;
	}


	/**
	 * Sets the template header hash.
	 *
	 * @param newTh
	 */
	public void setTemplateHeader(Map<String, Object> newTh) {
		// Replaces the map only; cached delimiter and type fields keep their old values until an
		// init method runs.
		templateHeader = newTh;
	}


	/**
	 * Sets the trailer line identifier.
	 *
	 * @param newTrailerLineId
	 */
	public void setTrailerLineId(String newTrailerLineId) {
		this.trailerLineId = newTrailerLineId;
		this.templateHeader.put("TRAILERLINEID", newTrailerLineId);
	}


	/**
	 * Sets the string which defines the beginning of the value of a delimited field.
	 *
	 * @param newValBeginDelimiter
	 */
	public void setValBeginDelimiter(String newValBeginDelimiter) {
		this.valBeginDelimiter = newValBeginDelimiter;
		this.templateHeader.put("VAL_BEGIN_DELIMITER", newValBeginDelimiter);
	}


	/**
	 * Sets the string which defines the ending of the value of a delimited field.
	 *
	 * @param newValEndDelimiter
	 */
	public void setValEndDelimiter(String newValEndDelimiter) {
		this.valEndDelimiter = newValEndDelimiter;
		this.templateHeader.put("VAL_END_DELIMITER", newValEndDelimiter);
	}

	public ArrayList getRecordList() {
		// Returns the body's live list, so changes to it change the template.
		return this.body.getRecordList();
	}

	public void setRecordList(ArrayList<Record> recordList) {
		this.body.setRecordList(recordList);
	}

	/**
	 * Counts every record below body at every depth, the container itself excluded. If body has 2
	 * records, the first has 3 children and one of those has 1 child, the result is 2 + 3 + 1 = 6.
	 */
	public int getTotalBodyRecordCount() {
		int totalCount = 0;

		Record record = getTempBody();
		if (record.getRecordList().size() > 0) {
			totalCount += record.getRecordList().size();
			totalCount += getTotalBodyRecordCountRecurse(record);
		}
		return totalCount;
	}

	private int getTotalBodyRecordCountRecurse(Record record) {
		int totalCount = 0;

		// Adds the children of each child that has any and recurses into it; leaves add nothing
		// because they were counted by their parent.
		for (int i=0; i<record.getRecordList().size(); i++) {
			Record innerRecord = (Record)record.getRecordList().get(i);
			if (innerRecord.getRecordList().size() > 0) {
				totalCount += innerRecord.getRecordList().size();
				totalCount += getTotalBodyRecordCountRecurse(innerRecord);
			}
		}
		return totalCount;
	}

	/**
	 * Returns a new list of the conditions whose record type and parent string equal the arguments
	 * exactly; every condition must have non-null values for both. An empty condition set is
	 * replaced by a new empty list stored through setConditions.
	 */
	public ArrayList getRecordMappingsForRecord(String recordName, String parent) {
		ArrayList retVal = new ArrayList();
		ArrayList mappingConditions = getConditions();

		if (mappingConditions == null) {
			mappingConditions = new ArrayList();
			setConditions(mappingConditions);
		}

		Condition cond;
		for (int i=0; i < mappingConditions.size(); i++) {
			cond = (Condition)mappingConditions.get(i);

			if (cond.getRecordType().equals(recordName) && cond.getParentString().equals(parent)) {
				retVal.add(cond);
			}
		}

		return retVal;
	}

	public Record getBody() {
		return body;
	}

	public void setBody(Record body) {
		this.body = body;
	}

	public HashMap getFileFooterMap() {
		return fileFooterMap;
	}

	public void setFileFooterMap(HashMap fileFooterMap) {
		this.fileFooterMap = fileFooterMap;
	}

	public HashMap getFileHeaderMap() {
		return fileHeaderMap;
	}

	public void setFileHeaderMap(HashMap fileHeaderMap) {
		this.fileHeaderMap = fileHeaderMap;
	}

	/**
	 * After the separator replacements the path is split on "/" and the first segment is returned,
	 * but only when there are at least two: "acct/grp/inbound_templates/t.json" gives "acct" and
	 * "t.json" gives "".
	 */
	private String retrieveAccountNameFromPath(String filePath) {
		if (filePath == null) { return ""; }

		filePath = GeneralUtil.replace(filePath, "\\", "/");
		filePath = GeneralUtil.replace(filePath, "\\\\", "/");
		filePath = GeneralUtil.replace(filePath, "//", "/");
		String[] tokens = filePath.split("/");

		if (tokens.length > 0) {
			if (tokens.length>1) {
				return tokens[0];
			}
		}
		return "";
	}

	/**
	 * Same splitting as retrieveAccountNameFromPath, returning the second segment:
	 * "acct/grp/inbound_templates/t.json" gives "grp".
	 */
	private String retrieveWfGroupNameFromPath(String filePath) {
		if (filePath == null) { return ""; }

		filePath = GeneralUtil.replace(filePath, "\\", "/");
		filePath = GeneralUtil.replace(filePath, "\\\\", "/");
		filePath = GeneralUtil.replace(filePath, "//", "/");
		String[] tokens = filePath.split("/");

		if (tokens.length > 0) {
			if (tokens.length>1) {
				return tokens[1];
			}
		}
		return "";
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String newMessageType) {
		this.messageType = newMessageType;
		this.templateHeader.put("MESSAGE_TYPE", newMessageType);
	}

	public String getTriggerEvent() {
		return triggerEvent;
	}

	public void setTriggerEvent(String newTriggerEvent) {
		this.triggerEvent = newTriggerEvent;
		this.templateHeader.put("TRIGGER_EVENT", newTriggerEvent);
	}

	/**
	 * Converts each account's XML inbound templates to JSON in place, keeping a copy of the XML
	 * under the "_xml_bk" sibling of the account root. Per file: remove any old JSON, convert,
	 * save, back up the XML, re-read the saved JSON to compare, and delete the XML only once the
	 * backup exists.
	 */
	public void migrateXMLtoJSONTemplates() {
		long tm = System.currentTimeMillis();
		int fileCnt=0;
		try {
			Log.info(this.getClass(), "******Starting  Inbound migrateXMLtoJSONTemplates ******");
			String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
			String bkRootDir = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk";
			if (!(new File(bkRootDir)).exists()) {
				(new File(bkRootDir)).mkdir();
			}
			// Migration stops when the backup folder could not be created, since the XML files
			// would otherwise be deleted without a copy.
			if (!(new File(bkRootDir)).exists()) {
				Log.error(this.getClass(), "*****Unable to create backup account folder. Stopping Migration ******");
				return;
			}
			// loop through accounts
			File[] accountList = (new File(accountRoot)).listFiles();
			// listFiles returns null when the root is not a readable directory; the outer catch
			// then prints the exception.
			for(File accDir :accountList) {
				String accountName = accDir.getName();
				// The standard template library folder is skipped, compared case-insensitively.
				if (accDir.isDirectory() && !accountName.equalsIgnoreCase("STANDARD_TEMPLATE_LIBRARY")) {
					// for each account, loop through wf groups
					File[] wfGrpList = accDir.listFiles();
					for(File wfDir :wfGrpList) {
						if (wfDir.isDirectory()) {
							Log.debug(this.getClass(), "Migrating XML to JSON Inbound Template for " + accountName + "/" + wfDir.getName());
							String ibtDirStr = wfDir.getAbsolutePath() + File.separator + "inbound_templates";
							File[] ibtFiles = (new File(ibtDirStr)).listFiles();
							if (ibtFiles != null) {
								// for each wf group, loop through inbounds
								for (File inboundTemplate :ibtFiles) {
									String destDirPath="";
									try {
										if (inboundTemplate.getName().endsWith(".xml")) {
											String inboundName = accountName + File.separator + wfDir.getName() + File.separator + "inbound_templates" + File.separator + inboundTemplate.getName();
											// Strips the four characters of ".xml", giving the
											// name getTemplateJSON and saveTemplateJSON expect.
											inboundName = inboundName.substring(0, (inboundName.length() - 4)); // trim .xml

											String src = BridgeGateController.getInstance().getAccountRootDir() + File.separator + inboundName + ".xml";

											// Removing the old JSON makes getTemplateJSON skip the
											// account-root JSON and convert from the XML; it still
											// checks the user folder first, with the account name
											// passed as the user.
											File jsonAlreadyExists = new File(accountRoot + File.separator + inboundName + ".json");
											if(jsonAlreadyExists.exists()) {
												jsonAlreadyExists.delete();
											}

											// read xml template and convert it to json
											String json = (new InboundTemplateMaintenance()).getTemplateJSON(accountName, inboundName, false);
											// Pretty-printed again so it can be compared with the
											// re-read copy below.
											json = JsonFormatter.prettyPrint(json);
											fileCnt++;
											if((new InboundTemplateMaintenance()).saveTemplateJSON(json, inboundName)) {
												// After successfull json save, copy the source xml template to the _xml_bk folder (must do before deleting original below)
												destDirPath = FileUtil.makePathConsistant(BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk"+ File.separator + inboundName);
												// Cuts at the last "/" to get the backup folder;
												// with no "/" in the path the substring throws and
												// the per-file catch logs it.
												destDirPath = destDirPath.substring(0, destDirPath.lastIndexOf("/"));
												String dest = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk"+ File.separator + inboundName + ".xml";

												FileUtil.createDirectory(destDirPath,0);

												File destFile = new File(dest);
												if(destFile.exists()) {
													destFile.delete();
												}
												// Any older backup was deleted first, so the copy
												// reflects the current XML.
												FileUtil.copyFile(src, dest);

												// Sanity check, re-read what hit disk, see if it differs
												InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
												// A new instance reloads the saved JSON and
												// serializes it again; a round trip that changes the
												// text means the JSON does not rebuild the same
												// template.
												itm.parseJSONTemplate(inboundName, true);
												String jsonNew = itm.getTemplateJSON(false);
												jsonNew = JsonFormatter.prettyPrint(jsonNew);
												if(!json.equals(jsonNew)) {
													// The re-read version is written beside the JSON as
													// "<json path>.DIFF" and the XML is still deleted
													// below once backed up.
													Files.write(Paths.get(jsonAlreadyExists + ".DIFF"), jsonNew.getBytes());
													Log.error(this.getClass(), "***********Inbound ERROR Creating JSON Template.  Diff in JSON template " + inboundName);
												}

												// If successfully created the file, then delete the xml
												if((new File(dest)).exists()) {
													(new File(src)).delete();
												}
												else {
													Log.error(this.getClass(), "Error coping source xml " + src + " to " + dest);
												}
											}
										}
									}
									catch(Throwable ee) {
										// Throwable is caught per file, so one failure does not
										// stop the other templates.
										Log.error(this.getClass(), "Error converting XML to JSON for: " + destDirPath, ee);
									}
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// fileCnt counts attempted conversions, whether or not the save succeeded.
		Log.info(this.getClass(), "******Finished Inbound  migrateXMLtoJSONTemplates Files: " + fileCnt + " Time: " + (System.currentTimeMillis() - tm) + "ms ******");
		return;
	}

	/**
	 * Walks a directory tree recursively; every file with ".xml" at the end of its name and
	 * "inbound_templates" in its path is converted through parseTemplateRepo, written beside it
	 * with a ".json" extension, and the XML is deleted. A null path starts at the standard data
	 * formats folder.
	 */
	public void migrateStandardRepoXMLtoJSONTemplates(String path) {
		try {
			if(path == null) {
				path = BridgeGateController.getInstance().getBridgeGateRootDir() + "/conf/data_formats";
			}
			File[] dirList = (new File(path)).listFiles();
			for (File aDir :dirList) {
				// Files are handled here; directories go to the recursive call in the else branch.
				if (!aDir.isDirectory()) {
					File inboundTemplate = aDir;
					if(aDir.getAbsolutePath().contains("inbound_templates")) {
						try {
							if (inboundTemplate.getName().endsWith(".xml")) {
								// convert the xml template to json and write it to disk
								String physicalFile = inboundTemplate.getAbsolutePath();

								// Splits at the last "/"; an absolute path without "/" makes
								// substring throw, which the catch below prints.
								String tpath = physicalFile.substring(0, physicalFile.lastIndexOf("/"));
								String templateFile = physicalFile.substring(physicalFile.lastIndexOf("/")+1);

								InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
								itm.parseTemplateRepo(tpath, templateFile);

								String json = itm.getTemplateJSON(false);

								// "t.xml" becomes "t." plus "json", that is "t.json".
								physicalFile = physicalFile.substring(0, physicalFile.length() - 3);
								physicalFile += "json";
								UnicodeSupport.outToFile(physicalFile, new StringBuffer(JsonFormatter.prettyPrint(json)), "UTF8");

								// Then delete the xml
								inboundTemplate.delete();
							}
						}
						catch(Exception ee) {
							ee.printStackTrace();
						}
					}
				}
				else {
					// Each recursive call logs its own finished message, so the message appears
					// once per directory.
					migrateStandardRepoXMLtoJSONTemplates(aDir.getAbsolutePath());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		Log.info(this.getClass(), "******Finished migrateXMLtoJSONTemplates ******");
		return;
	}

	/**
	 * Runs the JSON lookup for a sample template as user "admin", then migrates the standard
	 * repository; any Throwable is printed to standard output.
	 */
	public static void main(String [] args) {
		try{
			// Test temp
			String testInbound = "samples/datatypes/inbound_templates/large_hl7_adt_a01";
			(new InboundTemplateMaintenance()).getTemplateJSON("admin", testInbound, false);

			// Migrate standard XML repo to JSON
			(new InboundTemplateMaintenance()).migrateStandardRepoXMLtoJSONTemplates(null);
		} catch(Throwable t){
			System.out.println(t.toString());
		}
	}

	/**
	 * Merges the record's GUI mappings into the conditions list, skipping ones already present by
	 * equals. The list may be the header's CONDITIONLIST object, so that list grows as well. Any
	 * Throwable is printed and swallowed.
	 */
	public void updateRecordMappingCondtions(Record record){
		try {
			// This local shadows the conditions field; a missing list is created and stored
			// through setConditions.
			ArrayList conditions = getConditions();
			if (conditions == null) {
				conditions = new ArrayList();
				setConditions(conditions);
			}
			if(Log.isDebug(this.getClass())) {
				Log.debug(this.getClass(),"conditions before: " + conditions.size());
			}
			Log.debug(this.getClass(),() ->("adding conditions for record: " + record.getName() + ") " + record.getRecordMappingsForGUI().size()));

			for(Object c : record.getRecordMappingsForGUI()) {
				// Entries that are not Condition objects are skipped.
				if(c instanceof Condition && !conditions.contains((Condition)c)) {
					conditions.add(c);
				}
			}
			if(Log.isDebug(this.getClass())) {
				Log.debug(this.getClass(),"conditions after: " + conditions.size());
			}
		}
		catch (Throwable t){
			System.out.println(t.toString());
		}
	}

	
	public void updateTemplateBuildVersion() {
		if(getTemplateHeader() != null) {
			// Stamps the header with the current version and build from Version; nothing is
			// written when there is no header.
			getTemplateHeader().put("VERSION", Version.getVersion());
			getTemplateHeader().put("BUILD", Version.getBuild());
		}
	}
}
