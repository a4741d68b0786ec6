/*
 * Serves helper calls for template editing: portioning, masking and conversion tests on sample
 * data, browsing repository folders and files, and reading XSD roots, SEF sets and EDI code lists.
 * It also checks time zone formats and returns configuration. handleRequest needs a session, then
 * maps each action to one helper, which checks its required request fields, calls the
 * TemplateUtilsAPIService singleton and converts the response to JSON. An unrecognised action
 * yields an unlocalized Unknown action error. Any exception a helper throws, such as one from a
 * malformed upload, is logged at debug level and answered with the general error.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.TemplateUtilsAPIService;
import com.norsalor.util.log.Log;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TemplateUtilsAPI extends BaseAPI {

	@Override
	public String handleRequest() {
		String json = "";
		
		String action = request.get("action");
		if(userSession == null) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}
		String account = request.get("account");
		String wfGroupName = request.get("workflow_group_name");
		
		try {		
			if(ApiAction.RECORD_DATA_PORTIONING.toString().equals(action)) {
				return getDataPortioning(false);
			} else if(ApiAction.ADVANCED_DATA_PORTIONING.toString().equals(action)) {
				return getDataPortioning(true);
			} else if(ApiAction.ADVANCED_ALPHA_MASKING.toString().equals(action)) {
				return getAdvancedAlphaMasking();
			} else if(ApiAction.ADVANCED_CONVERSION.toString().equals(action)) {
				return getAdvancedConversion();
			} else if(ApiAction.GET_CONVERSION_TYPE_LIST.toString().equals(action)) {
				return getConversionTypeList();
			} else if(ApiAction.GET_REPO_DIR.toString().equals(action)) {
				return getRepoDir();
			} else if(ApiAction.GET_REPO_FILES.toString().equals(action)) {
				return getRepoFiles();
			} else if(ApiAction.GET_XSD_ROOTS.toString().equals(action)) {
				return getXSDRoots();
			} else if(ApiAction.LOAD_SEF_SET.toString().equals(action)) {
				return loadSEFSets();
			} else if(ApiAction.GET_EDI_CODELIST.toString().equals(action)) {
				return getEdiCodelist();
			} else if(ApiAction.VALIDATE_TIMEZONE.toString().equals(action)) {
				return validateTimeZone();
			} else if(ApiAction.GET_BRIDGEGATE_CONFIG.toString().equals(action)) {
				return getBridgeGateConfig();
			} else {
				json = getErrorJSON("Unknown action");
			}
		} catch(Exception e) {
			Log.debug(TemplateUtilsAPI.class, action + ": " + e.getMessage());
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
		
		return json;
	}
	
	private String getAdvancedConversion() {
		// test_data is checked before conversion_type, so when both are missing the test-data
		// error is returned.
		String testData = request.get("test_data");
		if(StringUtils.isEmpty(testData)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEST_DATA"));
		}
		
		String conversionType = request.get("conversion_type");
		if(StringUtils.isEmpty(conversionType)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_SELECT_CONVERSION"));
		}
		
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().getConversion(testData, conversionType));
	}
	
	private String getConversionTypeList() {
		// Parameter functions are included by default; only a param_functions value of false, in
		// any case, leaves them out.
		boolean includeParamFucntions = true;
		
		String paramFucntions = request.get("param_functions");
		if(!StringUtils.isEmpty(paramFucntions) && paramFucntions.equalsIgnoreCase("false")) {
			includeParamFucntions = false;
		}
		
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().getConversionTypeList(includeParamFucntions));
	}
	
	private String getAdvancedAlphaMasking() {
		// The mask is checked before the test data, so when both are absent the mask error is
		// returned.
		String maskStr = request.get("mask");
		if(StringUtils.isEmpty(maskStr)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_ALPHA_MASK"));
		}
		
		String testData = request.get("test_data");
		if(StringUtils.isEmpty(testData)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEST_DATA"));
		}
		
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().getMasking(testData, maskStr));
	}
	
	private String getDataPortioning(boolean advance) throws ParseException {
		// Settings come from the uploaded body, not the request map. The body must be a JSON
		// object, or the parse or the cast throws to handleRequest.
		String jsonData = this.getFileUploadData();
		JSONParser parser = new JSONParser();
		JSONObject jsonObj = (JSONObject) parser.parse(jsonData);

		String portioningType = (String) jsonObj.get("portioning_type");
		if(StringUtils.isEmpty(portioningType)) {
			return getErrorJSON("please provide portioning type");
		}
		
		String parse = (String) jsonObj.get("parse");
		String testData = (String) jsonObj.get("test_data");
		
		// Type names are matched case-sensitively: Exact, Relative, XPath, JsonPath and
		// RegularExpression. Any other value returns the No Portioning type selected error.
		if(portioningType.equals("Exact")) {
			// json-simple returns whole numbers as Long, so each is cast through long to int. A
			// missing field or a non-integer value throws and ends in the general error. Example:
			// start_position 3 and no_of_chars 5 reach the service as 5 then 3, count before
			// position.
			int startPosition = (int) (long) jsonObj.get("start_position");
			int noOfChars = (int) (long) jsonObj.get("no_of_chars");
			return genericResponseToJson(TemplateUtilsAPIService.getInstance().testExactPortioning(testData, parse, noOfChars, startPosition)); 
		} else if(portioningType.equals("Relative")) {
			String startValue = (String) jsonObj.get("start_value");
			String endValue = (String) jsonObj.get("end_value");
			int startOccurrence = (int) (long) jsonObj.get("start_occurrence");
			int endOccurrence = (int) (long) jsonObj.get("end_occurrence");
			// Only the advanced action reads lenient, which must be present as a JSON boolean, and
			// it passes true as the last flag; the basic action sets both flags to false.
			if(advance) {
				boolean lenient = (boolean) jsonObj.get("lenient");
				return genericResponseToJson(TemplateUtilsAPIService.getInstance().testRelativePortioning(testData, parse, startValue, endValue, startOccurrence, endOccurrence, lenient, true));
			} else {
				return genericResponseToJson(TemplateUtilsAPIService.getInstance().testRelativePortioning(testData, parse, startValue, endValue, startOccurrence, endOccurrence, false, false));
			}
			
		} else if(portioningType.equals("XPath")) {
			String xPath = (String) jsonObj.get("xpath");
			String nameSpace = (String) jsonObj.get("name_space");
			return genericResponseToJson(TemplateUtilsAPIService.getInstance().testXPathPortioning(testData, xPath, nameSpace));
		} else if(portioningType.equals("JsonPath")) {
			String jsonPath = (String) jsonObj.get("json_path");
			return genericResponseToJson(TemplateUtilsAPIService.getInstance().testJsonPathPortioning(testData, jsonPath));
		} else if(portioningType.equals("RegularExpression")) {
			String regEx = (String) jsonObj.get("regEx");
			return genericResponseToJson(TemplateUtilsAPIService.getInstance().testRegExPortioning(testData, regEx));
		} else {
			return getErrorJSON("No Portioning type selected");
		}
	}
	
	
	//Utils for Templates
	
	String getRepoDir(){
		// template_type is the only input and must be non-empty.
		String templateType = request.get("template_type");
		if(StringUtils.isEmpty(templateType)){
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEMPLATE_TYPE"));
		}
		
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().getRepoDir(templateType));
	}

	String getRepoFiles(){
		String templateType = request.get("template_type");
		if(StringUtils.isEmpty(templateType)){
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEMPLATE_TYPE"));
		}
		
		String path = request.get("path");
		if(StringUtils.isEmpty(path)){
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEMPLATE_PATH"));
		}
		
		String repoType =  request.get("repo_type"); 
		
		
		String releaseKey = null; // null if not HL7
		String title = null; // null if not from HL7, NCPDP or EDI

		// HL7 needs both release_key and title, NCPDP and EDI need only title, and any other or
		// absent repo_type sends both as null. Example: repo_type EDI with a title passes a null
		// releaseKey.
		if(!StringUtils.isEmpty(repoType) &&  repoType.equals("HL7")) {
			 releaseKey = request.get("release_key"); 
			if(StringUtils.isEmpty(releaseKey)){
				return getErrorJSON(LocalizedText.getLocalizedString("ERR_PROV_RELEASE_KEY"));
			}
		}
		
		if(!StringUtils.isEmpty(repoType) && (repoType.equals("HL7") || repoType.equals("NCPDP") || repoType.equals("EDI"))){
			title = request.get("title"); 
			if(StringUtils.isEmpty(title)){
				return getErrorJSON(LocalizedText.getLocalizedString("ERR_PROV_TITLE"));
			}
		}
		
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().getRepoFiles(templateType, path, repoType, releaseKey, title));
	}

	
	String getXSDRoots(){
		String fileData = this.getFileUploadData();
		// The template type defaults to INBOUND; the uploaded XSD text is passed as is, with null
		// as the third argument.
		String templateType = request.getOrDefault("template_type", "INBOUND");
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().getRootFromXSD(templateType, fileData,null));
	}
	
	String loadSEFSets() throws Exception{
		String fileData = this.getFileUploadData();
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().getSefSet(fileData));
	}
	
	String getEdiCodelist() throws Exception{
		// Only data_element_id is required; the other parent and field values may be absent and
		// are then passed on as null.
		String codeListDataElementID = request.get("data_element_id");
		if(StringUtils.isEmpty(codeListDataElementID)){
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_CODE_LIST_DATA_ELEMENT_ID"));
		}
		String releaseUIDStr= request.get("release_uid");
		String txnSetId= request.get("transaction_set_id");
	
		
		String sequence = request.get("parent_sequence");
		String parentPositionNumber = request.get("parent_position_number");
		String parentName = request.get("parent_name");//can be null
		String parentSegmentId = request.get("parent_segment_id");
		String fieldDesc = request.get("field_desc");
		String fieldArea = request.get("field_area");
		String parentLoopId = request.get("parent_loop_id");//can be null
		String grandParentName = request.get("grand_parent_name");//can be null
		
		// False unless is_parent_field_group is true, in any case.
		boolean isParentFiledGroup =Boolean.parseBoolean(request.getOrDefault("is_parent_field_group", "false"));
		
		
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().getEdiCodelist(codeListDataElementID, releaseUIDStr, txnSetId, sequence, parentPositionNumber, parentName, fieldDesc, parentSegmentId, fieldDesc, fieldArea, parentLoopId, grandParentName, isParentFiledGroup));
		
	}
	
	public String validateTimeZone() {
		// test_data holds the format text to check; an empty or absent value returns the no-format
		// message.
		String testingField = this.request.get("test_data");
		if(StringUtils.isEmpty(testingField)){
				 return getErrorJSON(LocalizedText.getLocalizedString("BOX_NO_FORMAT_WAS_SPECIFIED__SEL_CANCEL_TO_CLS_DIALOG_AND_RET_TO_MAIN_SCREEN"));
				 }
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().validateTimeZone(testingField));
	}
	
	public String getBridgeGateConfig(){
		// Needs no request fields beyond the session check in handleRequest.
		return genericResponseToJson(TemplateUtilsAPIService.getInstance().getBridgeGateConfig());
	}
}
