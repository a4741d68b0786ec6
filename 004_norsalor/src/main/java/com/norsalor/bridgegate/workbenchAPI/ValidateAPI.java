/*
 * Answers workbench validation requests. handleRequest reads the action, account and user from the
 * request map and dispatches to a check that returns a JSON string. Data-depot names, uploaded DTD
 * files and number formats are delegated to ValidationAPIService and wrapped by
 * genericResponseToJson. Root-element and date-pattern checks run here with the DTD parser and
 * DateUtil. validateRootElement reads the account and user fields that handleRequest sets, so it
 * depends on handleRequest having run first, and file paths built from request values pass through
 * isInsideDir before files are read or written.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workbenchAPI.service.ValidationAPIService;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDContainer;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.simple.JSONObject;

public class ValidateAPI extends BaseAPI {

	/**
	 * Overwritten on each handleRequest call. validateRootElement builds its upload path from the
	 * account and user stored here.
	 */
	String action = "";
	String account = "";
	String user = "";
	
	/**
	 * Without a user session an error JSON is returned and no handler runs. An unrecognised action
	 * matches no branch and returns an empty string. An exception from any handler is logged and
	 * replaced by the general error JSON.
	 */
	@Override
	public String handleRequest() {
		String json = "";
		action = request.get("action");
		if (userSession == null) return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		try {
			account = request.get("account");
			user = request.get("user");
			if ("validate_dtd_root_element".equals(action)) {
				String filename = request.get("filename");
				String rootElement = request.get("root");
				json = validateRootElement(filename, rootElement);
			} else if (ApiAction.VALIDATE_DATA_DEOPT_NAME.toString().equals(action)) {
				json = validateDataDepotName( request,account);
			} else if (ApiAction.VALIDATE_DATA_DEOPT_FIELD_NAME.toString().equals(action)) {
				json = validateDataDepotFieldName( request,account);
			} else if (ApiAction.VALIDATE_DTD_FILE.toString().equals(action)) {
				
				json = genericResponseToJson(ValidationAPIService.getInstance().validateDTD(getFileUploadData()));
			} else if (ApiAction.VALIDEATE_DATE_PATTERN.toString().equals(action)) {
				String datePattern = request.get("date_pattern");
				String select = request.get("select");
				json = validateDatePattern( datePattern, select);
			  } else if (ApiAction.NUMBER_FORMATTER.toString().equals(action)) {
	                json = validateNumberFormatter(request);
	          }
		} catch (Exception e) {
			Log.debug(InboundAPI.class, action + ": " + e.getMessage());
			json = this.getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
		
		return json;
	}

	/**
	 * Formats the current moment with each pattern in the default time zone, so the caller sees a
	 * sample of the pattern's output. select values YESTERDAY or TOMORROW, in any case, shift the
	 * date by one day, and any other value keeps today.
	 */
	private String validateDatePattern(String datePattern, String select) {
	    JSONObject msg;

	    // Check if datePattern is blank or empty
	    if (datePattern.isBlank() || datePattern.trim().length() <= 0) {
	        msg = getResponseJSON("ERROR", LocalizedText.getLocalizedString("BOX_NO_FORMAT_WAS_SPECIFIED__SEL_CANCEL_TO_CLS_DIALOG_AND_RET_TO_MAIN_SCREEN"));
	    } else {
	        String result = "";

	        try {
	            Date testDate = new Date();

	            // Adjust date based on the selection (Yesterday, Tomorrow, or Today)
	            if (!StringUtils.isEmpty(select)) {
	                Calendar calendar = Calendar.getInstance();
	                calendar.setTime(testDate);

	                if (select.equalsIgnoreCase("YESTERDAY")) {
	                    calendar.add(Calendar.DAY_OF_YEAR, -1);
	                    testDate = calendar.getTime();
	                } else if (select.equalsIgnoreCase("TOMORROW")) {
	                    calendar.add(Calendar.DAY_OF_YEAR, 1);
	                    testDate = calendar.getTime();
	                }
	            }

	            // If datePattern contains a pipe, split and format multiple date patterns
	            if (datePattern.contains("|")) {
	                // Each pipe-separated pattern adds its formatted date plus a newline, so
	                // "yyyy|MM" gives the year, a newline, the month and a trailing newline. A
	                // SMART_DATE entry replaces the accumulated text with getSmartDateResults
	                // applied to it instead of appending. A pattern that fails to format adds
	                // nothing, and the rest still run.
	                String[] splits = datePattern.split("\\|");
	                for (String aPattern : splits) {
	                    try {
							if ("SMART_DATE".equals(aPattern)) {
								result = DateUtil.getSmartDateResults(result);
							} else{
								result += DateUtil.format(testDate, aPattern, TimeZone.getDefault().getID());
								result += "\n";
							}
						} catch (Exception e) {
							getResponseJSON("ERROR",LocalizedText.getLocalizedString("BOX_FORMAT_ENTERED_ISNT_VALID_TM_DT_FORMAT__CORRECT_IT"));
						}
	                }
	            } else {
	                // Single date pattern formatting
					if ("SMART_DATE".equals(datePattern)) {

						// A lone SMART_DATE passes an empty string to getSmartDateResults.
						result = DateUtil.getSmartDateResults(result);
					}else{
						result = DateUtil.format(testDate, datePattern, TimeZone.getDefault().getID());
					}
	            }
	            msg = getResponseJSON("SUCCESS", result);
	        } catch (Exception e) {
	            msg = getResponseJSON("ERROR", LocalizedText.getLocalizedString("BOX_FORMAT_ENTERED_ISNT_VALID_TM_DT_FORMAT__CORRECT_IT"));
	        }
	    }

	    return msg.toString();
	}

	public  String  validateDataDepotName(HashMap<String,String> request,String account)
	{String dataDepotName = request.get("data_depot_name");
		
		// An empty or missing name is rejected before the service is consulted.
		if(StringUtils.isEmpty(dataDepotName)) return this.getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_DD"));
		return genericResponseToJson(ValidationAPIService.getInstance().validateDataDepotName(account, dataDepotName));
		
	}
		 
	public  String  validateDataDepotFieldName(HashMap<String,String> request,String account)
	{String dataDepotName = request.get("data_depot_name");
	String dataDepotFieldName = request.get("data_depot_field_name");
	    // The depot name is checked before the field name, so a request missing both reports only
	    // the depot-name error.
	    if(StringUtils.isEmpty(dataDepotName)) return this.getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_DD"));
		if(StringUtils.isEmpty(dataDepotFieldName)) return this.getErrorJSON(LocalizedText.getLocalizedString("BOX_ERR_EMPTY_DD_FIELD_NAME"));
		return genericResponseToJson(ValidationAPIService.getInstance().validateDataDepotFieldName(account, dataDepotName, dataDepotFieldName));
		
	}
	

	
	/**
	 * Writes the uploaded DTD text to the user's temp directory under the requested file name,
	 * parses it, and reports sorted root names under roots along with isValidDTDFile and a
	 * message. If either the temp path or the uploadFiles target resolves outside its base
	 * directory, the FileNotFoundException reaches the outer catch and is reported as a parse
	 * error.
	 */
	public String validateDTD() {
		JSONObject obj = new JSONObject();
		boolean isValid = true;
		String msg = "";
		DTD dtd = null; DTDParser parser = null;
	    String fileContent = getFileUploadData();
		HashMap<String,String> requestMap = getRequest();
		
		String tempPath = BridgeGateController.getUserTempDir(requestMap.get("user"))+File.separator+requestMap.get("fileName");
		Path path = Paths.get(tempPath);
		try {
			File tempBase = new File(BridgeGateController.getUserTempDir(requestMap.get("user")));
			File uploadBase = new File(BridgeGateController.getUserRootDir(requestMap.get("user"))+File.separator+"uploadFiles");
			File uploadTarget = new File(uploadBase.getPath()+File.separator+requestMap.get("account")+File.separator+requestMap.get("fileName"));
			if (!isInsideDir(tempBase, new File(tempPath)) || !isInsideDir(uploadBase, uploadTarget)) {
				throw new FileNotFoundException(requestMap.get("fileName"));
			}
			File file = new File(tempPath);
			Files.writeString(path,fileContent);
			parser = new DTDParser(file, false);
			try {
				// parse(true) is tried first, and only when it throws is parse(false) tried. Only
				// this first path copies the file to uploadFiles, so a DTD accepted only by the
				// second parse stays in the temp directory.
				dtd = parser.parse(true);

				// copy the file to the account's uploadFiles directory

				String directory = BridgeGateController.getUserRootDir(requestMap.get("user"))+File.separator+"uploadFiles"+File.separator+requestMap.get("account");
				File destPath = new File(directory+File.separator+requestMap.get("fileName"));
				Path source = Paths.get(file.getAbsolutePath());
				//create directory uploadFiles its not already there
				if (!new File(directory).exists()) {
					new File(directory).mkdirs();
				}
				// resolveSibling with an absolute path returns that path, so the copy goes to
				// destPath itself. REPLACE_EXISTING overwrites an earlier upload with the same
				// name.
				Files.copy(source,source.resolveSibling(destPath.getAbsolutePath()),StandardCopyOption.REPLACE_EXISTING);
				
			} catch (Exception e) {
				try {
					dtd = parser.parse(false);
				} catch (Exception e2) {
					// wrong DTD format
					isValid = false;
					msg = LocalizedText.getLocalizedString("BOX_ERR_PARSING_DTD_") +e2.getMessage();
					// remove the file
					file.delete();
				}
				
			}
			if (dtd != null) {

				// update dtd form fields with all ROOT ELEMENTS found in the DTD
				Collection rootElements = dtd.getItemsByType(DTDContainer.class);
				ArrayList rootNames = new ArrayList();
				if (rootElements != null && !rootElements.isEmpty()) {
					for (Iterator itr1 = rootElements.iterator(); itr1.hasNext();) {
						Object element = itr1.next();
						if (element instanceof DTDElement) {
							rootNames.add(((DTDElement)element).getName());
						}
						
					}
				}

				if (rootNames.isEmpty() && dtd.rootElement != null && dtd.rootElement.getName() != null) {
					rootNames.add(dtd.rootElement.getName());
				}
				
				if (!rootNames.isEmpty()) {

					Collections.sort(rootNames, String.CASE_INSENSITIVE_ORDER);
					
					obj.put("roots", new JSONArray(rootNames));
					
				} else {
					obj.put("roots", new JSONArray());
					if (isValid) {
						isValid = false;
						msg = LocalizedText.getLocalizedString("BOX_ERR_LOCATING_ROOT__RETYPE_ROOT_ELEM");
					}
				}
			} else {
				// roots is always present in the response, as an empty array here. When both
				// parses failed, the parse error message set earlier is kept instead of the
				// locate-root message.
				obj.put("roots", new JSONArray());
				if (isValid) {
					isValid = false;
					msg = LocalizedText.getLocalizedString("BOX_ERR_LOCATING_ROOT__RETYPE_ROOT_ELEM");
				}
			}
		} catch (Exception e) {
			msg = LocalizedText.getLocalizedString("BOX_ERR_PARSING_DTD_")
					+LocalizedText.getLocalizedString("ERR_PARSING_DTD")+e.getMessage();
			isValid=false;
		}
		if (isValid) {				
			obj.put("isValidDTDFile", true);
			obj.put("message", msg);
		}else{
			obj.put("isValidDTDFile", false);
			obj.put("message", msg);
		}
		return obj.toJSONString();
	}
		
		/**
		 * Checks that rootElement is a key of the element map of a DTD stored under
		 * uploadFiles/<account>, using the user and account captured by handleRequest. Only
		 * parse(true) is tried. A parse failure, missing file, path outside uploadFiles or absent
		 * name all return isValidRootElement false with the same locate-root message.
		 */
		public String validateRootElement(String filename,String rootElement) {
			JSONObject obj = new JSONObject();
			boolean isValid = true;
			String msg = "";
			DTD dtd = null; DTDParser parser = null;
		    String path = BridgeGateController.getUserRootDir(user)+File.separator+"uploadFiles"+File.separator+account+File.separator+filename;
		    
			try {
				File file = new File(path);
				File uploadBase = new File(BridgeGateController.getUserRootDir(user)+File.separator+"uploadFiles");
				if (!isInsideDir(uploadBase, file)) {
					throw new FileNotFoundException(filename);
				}
				parser = new DTDParser(file, false);
				try {
					dtd = parser.parse(true);
				} catch (Exception e) {
					dtd = null;
				}
				// check whether the DTD parses properly
				if (dtd != null) {
					if ((rootElement == null) || (dtd == null) || (dtd.elements == null) || (dtd.elements.keySet() == null) || (!dtd.elements.keySet().contains(rootElement))) {
						msg = LocalizedText.getLocalizedString("BOX_ERR_LOCATING_ROOT__RETYPE_ROOT_ELEM");
						isValid=false;
						
					} else {
						// dtd file has been validated successfully
						msg = LocalizedText.getLocalizedString("VAL_FILE_SUCCESS");
					}
				} else {
					msg = LocalizedText.getLocalizedString("BOX_ERR_LOCATING_ROOT__RETYPE_ROOT_ELEM");
					isValid=false;
				}
			} catch (Exception e) {
				msg = LocalizedText.getLocalizedString("BOX_ERR_LOCATING_ROOT__RETYPE_ROOT_ELEM");
				isValid=false;
			}
			if (isValid) {				
				obj.put("isValidRootElement", true);
				obj.put("message", msg);
			}else{
				obj.put("isValidRootElement", false);
				obj.put("message", msg);
			}
			return obj.toJSONString();
	}
		
		/**
		 * Collapses whitespace runs to single spaces, then checks in order: the name is non-empty,
		 * at most 50 characters, accepted by FileUtil, and has no existing lower-cased .xml file
		 * in the group's inbound_templates or outbound_templates directory. A later failure
		 * overwrites an earlier message. For example, "  My   Tpl " becomes "My Tpl" and is looked
		 * up as "my tpl.xml".
		 */
		public JSONObject isValidTemplateName(boolean isInbound, String workflowGroupName, String templateName, String account ) {
			JSONObject obj = new JSONObject();
			boolean isValid = true;
			String msg = "";
			String path = "";
            if(templateName!=null && templateName.trim().length()!=0) {
            	templateName  = templateName.trim().replaceAll("\\s+", " ");
            } else { 
				msg = this.getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_IN_TEM"));
				isValid=false;
				
			}
			if (templateName.trim().length() > 50) {
				// The length message comes from a localized template whose placeholder is filled
				// with the limit, 50.
				DynamicText dt=new DynamicText(LocalizedText.getLocalizedString("BOX_MAX_LENGTH_FOR_NAME_IS"));
				dt.setNextPlaceHolder("50");
				msg = dt.getText();
				isValid=false;

			} else if (!FileUtil.validateFileName(templateName)) {
				msg = this.getErrorJSON(LocalizedText.getLocalizedString("BOX_TEM_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"));
				isValid=false;
			}
			BridgeGateController bc = BridgeGateController.getInstance();
			if(isInbound){
				path = bc.getAccountRootDir()+File.separator+account+File.separator+workflowGroupName+File.separator+"inbound_templates";
			}else{
				path = bc.getAccountRootDir()+File.separator+account+File.separator+workflowGroupName+File.separator+"outbound_templates";
			}
			File fileName = new File(path+File.separator+templateName.toLowerCase().trim()+".xml");
			if ((fileName.exists())) {
				msg = this.getErrorJSON("'"+templateName.toLowerCase().trim()+"' "+LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
				isValid=false;
			}
			if (isValid) {				
				obj.put("isValidTemplateName", true);
			}else{
				obj.put("isValidTemplateName", false);
				obj.put("message", msg);
			}
			return obj;
		}
		
		public  String  validateNumberFormatter(HashMap<String,String> request)
		{
			String  dataString  =    request.get("data_string");
			String  pattern  =       request.get("pattern");
			String  precisionValue=    request.get("precision_value");
			String  checkbox=    request.get("check_box");
		
			// The four raw request values, possibly null, go to the service unchanged, and all
			// checking happens there.
			return genericResponseToJson(ValidationAPIService.getInstance().numberFormatter(  dataString,   pattern,  precisionValue,  checkbox));
		}

		/**
		 * Compares canonical paths, so ".." segments and symbolic links are resolved before the
		 * prefix test. Appending the separator stops a sibling such as /base2 from matching /base,
		 * and the base itself does not count as inside. For example, base /u/tmp with target
		 * /u/tmp/../x.dtd resolves to /u/x.dtd and fails. IOException from canonicalisation
		 * reaches the caller's catch.
		 */
		private static boolean isInsideDir(File baseDir, File target) throws IOException {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		}
		
}
