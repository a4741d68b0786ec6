/*
 * Provides the shared base for workbench API handlers. Subclasses implement handleRequest and work
 * through the inherited request map, upload text and user session. The listing methods scan an
 * account's workflow-group folders, first under the server account root and then under the user's
 * own accounts folder, and merge them by group and file name into a response that tags each file
 * Server, UserSpace or Both and attaches its lock owner. Save, move, copy and rename read or take
 * template JSON and funnel into modifyToServer, which archives a revision, records it in a
 * preference node, logs a user event, and writes or deletes files through the file service.
 * Server-side calls to that service pass 1 and user-space calls pass 6, and isWithinDirectory or
 * isUnderDirectory is checked before each write or delete.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.OutputTemplateJSONParser;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Template;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workbenchAPI.service.CommonAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.oam.TemplateArchiveManager;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Subclasses inherit the JSONUtils helpers. All state below belongs to one handler instance except
 * currentAccount, which is static.
 */
public abstract class BaseAPI extends JSONUtils
{
	// Properties provided for supporting multi-pass file uploads
	//
	protected HashMap<String, String> request;
	/**
	 * Static, so one value is seen by every handler instance and thread. No method in this class
	 * assigns it.
	 */
	public static Account currentAccount = null;
	/**
	 * Default response content type. The field is protected and not final, so a subclass can
	 * replace it per request.
	 */
	protected String contentType = "application/json;";
	/**
	 * Set by a subclass, or replaced by modifyToServer when it is given a non-null session.
	 * getTemplateListJSON, removeFromUserSpace(path, name) and the session-less saveToUserSpace
	 * overloads read the user from it, so it must be set before they run.
	 */
	protected UserSession userSession = null;
	/**
	 * Starts at 2000 and is overwritten by setMaxUserData from the MAX_FILE_DISPLAY_SIZE user
	 * preference. It is public, so handlers read it directly.
	 */
	public int maxUserData = 2000;
	/**
	 * Starts empty. saveToServer and the three-argument saveToUserSpace read the template text
	 * from here, so it must be filled before they are called.
	 */
	private String fileUploadData = "";
	
	public byte[] getRawFile() {
		return rawFile;
	}

	public void setRawFile(byte[] rawFile) {
		this.rawFile = rawFile;
	}

	// These methods and properties will be abstract to force their implementation in the Child class.
	//
	public abstract String handleRequest();

	/**
	 * Backing field for getRawFile and setRawFile. It stays null until a caller sets it.
	 */
	private byte[] rawFile = null;
	
	/**
	 * Leaves maxUserData unchanged when there is no session, no preference map, or no
	 * MAX_FILE_DISPLAY_SIZE entry. A value that is not a plain integer, such as "10k", throws
	 * NumberFormatException; that is logged and the previous value is kept.
	 */
	public void setMaxUserData(){
		if(userSession != null) {
			HashMap<String,String> userPres = userSession.getUserPreferences();
			if (userPres != null && userPres.get("MAX_FILE_DISPLAY_SIZE") != null) {
				try {
					maxUserData = Integer.parseInt( userPres.get("MAX_FILE_DISPLAY_SIZE") );
				}
				catch (Exception e) {
					Log.error(getClass(), "Error getting max file display size", e);
				}
			}
		}
	}
	public UserSession getUserSession() {
		return userSession;
	}

	public String getFileUploadData() {
		return fileUploadData;
	}

	public void setFileUploadData(String fileUpload) {
		this.fileUploadData = fileUpload;
	}

	public HashMap<String, String> getRequest() {
		return request;
	}

	public void setRequest(HashMap<String, String> request) {
		this.request = request;
	}

	/**
	 * Builds the two-key envelope {current_state, message} that getErrorJSON and getSuccessJSON
	 * serialise, and that genericResponseToJson also uses when a response has no payload.
	 */
	public JSONObject getResponseJSON(String status, String msg) {
		JSONObject obj = new JSONObject();
		obj.put("current_state", status);
		obj.put("message", msg);
		
		return obj;
	}
	
	public String getErrorJSON(String msg) {
		return getResponseJSON("ERROR", msg).toJSONString();
	}
	
	public String getSuccessJSON(String msg) {
		return getResponseJSON("SUCCESS", msg).toJSONString();
	}
	
	/**
	 * Without a payload the reply is the plain envelope. Its state is SUCCESS when the status is
	 * SUCCESS or unset, and ERROR for any other status. With a payload, Gson turns the payload
	 * into a tree stored under data, and current_state comes from the response's own status string
	 * or defaults to SUCCESS.
	 */
	public String genericResponseToJson(GenericServiceResponse genericServiceResponse) {
		
		if(Objects.isNull(genericServiceResponse.getResponse())) {
			if(Objects.nonNull(genericServiceResponse.getResponseStatus())) {
				if (genericServiceResponse.getResponseStatus().equals(ResponseStatus.SUCCESS))
					return getSuccessJSON(genericServiceResponse.getMsg());
				else
					return getErrorJSON(genericServiceResponse.getMsg());
			}else {
				return getSuccessJSON(genericServiceResponse.getMsg());
			}
		} else {
			JSONObject obj = new JSONObject();
			ObjectMapper om = new ObjectMapper();
			// Gson walks the payload object's fields, so maps and lists built by
			// getTemplateListJSON come out as JSON objects and arrays.
			JsonElement data = new Gson().toJsonTree(genericServiceResponse.getResponse());
			String status = "SUCCESS";
			if(Objects.nonNull(genericServiceResponse.getResponseStatus())) {
				status = genericServiceResponse.getResponseStatusAsString();
			}

			obj.put("current_state", status);
			obj.put("message", genericServiceResponse.getMsg());
			obj.put("data", data);
			
			return obj.toString();
		}
		
	}
	
	/**
	 * Builds {workflow_groups:[{name, wfg_location, <folderType>:[{name, type, ext, location,
	 * locked_by}]}]} for one account and one folder type, such as inbound_templates. It returns
	 * FAILED when the server account folder cannot be listed. A missing user-space folder only
	 * means the result has no user-space entries.
	 */
	public GenericServiceResponse getTemplateListJSON(String account, String folderType){
		try {
			// Find templates from both userspace and server location
			String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
			File acctRootDir = new File(accountRoot + "/" + account);
			// listFiles returns null when the account folder is missing or is not a directory, and
			// that sends control to the FAILED branch at the end.
			File[] workflowGroupDirs = acctRootDir.listFiles();
			if(workflowGroupDirs != null) {
				ArrayList<String> orderedWfGroupList = new ArrayList<String>();
				// Maps each workflow-group name to a map from file key to "Location~file". The key
				// is the file name, or the name with NotValid appended when a JSON file fails the
				// header check.
				HashMap<String,HashMap<String,String>> hm = new HashMap<String,HashMap<String,String>>();

				for(int i = 0; i < workflowGroupDirs.length; i++) {
					File workflowGroupDir = workflowGroupDirs[i];
					if (workflowGroupDir.isDirectory()) {
						HashMap<String,String> template = new HashMap<String, String>();
						File inboundDir = new File(workflowGroupDir.getAbsolutePath() + "/" + folderType);
						File[] files = inboundDir.listFiles();
						if(files != null) {
							for(int j = 0; j < files.length; j++) {
								String templateName = files[j].getName();
								// Only these extensions are listed. endsWith is case-sensitive, so
								// "PO.JSON" is skipped.
								if(templateName.endsWith(".xml") || templateName.endsWith(".json") ||
								   templateName.endsWith(".html") || templateName.endsWith(".htm") ||
								   templateName.endsWith(".mht") || templateName.endsWith(".pdf") ||
								   templateName.endsWith(".png") || templateName.endsWith(".jpeg") ||
								   templateName.endsWith(".jpg") || templateName.endsWith(".gif")) {

									/* Appending the Templates from server list.. */
									if(templateName.endsWith(".json")) {
										// A JSON file counts as a valid template only if its first
										// three pretty-printed lines are an opening brace, a
										// TEMPLATE object and a TEMPLATE_HEADER object, in that
										// order. Trimming makes the printer's indentation
										// irrelevant.
										String[] expectedLines = {
												"{",
												"   \"TEMPLATE\" : {",
												"      \"TEMPLATE_HEADER\" : {"
										};
										// Rebuilds the path of files[j] from the account root. Any
										// folderType other than inbound_templates maps to
										// outbound_templates here.
										String path = "";
										if(folderType.equals("inbound_templates")) {
											path = BridgeGateController.getInstance().getAccountRootDir() + File.separator +
													account + File.separator + workflowGroupDir.getName() + File.separator +
													"inbound_templates"+ File.separator + templateName;
										} else {
											path = BridgeGateController.getInstance().getAccountRootDir() + File.separator +
													account + File.separator + workflowGroupDir.getName() + File.separator +
													"outbound_templates" + File.separator + templateName;
										}
										boolean add = true;
										File f = new File(path);
										try {
											String json = FileUtils.readFileToString(f,StandardCharsets.UTF_8);
											json = JsonFormatter.prettyPrint(json);
											try (BufferedReader reader = new BufferedReader(new StringReader(json))) {
												for (String expectedLine : expectedLines) {
													String actualLine = reader.readLine();
													// A file shorter than three lines (readLine returns
													// null) or any mismatched line clears add. Nothing
													// in the loop sets it back to true.
													if (actualLine == null || !actualLine.trim().equals(expectedLine.trim())) {
														add = false;
													}
												}
											} catch (IOException e) {
											}
											if(add) {
												template.put(templateName, "Server~" + templateName);
											} else {
												// A JSON file that fails the check is stored as, for
												// example, "x.jsonNotValid" →
												// "Server~x.jsonNotValid". The output stage then
												// types it as doc with ext json.
												template.put(templateName + "NotValid", "Server~" + templateName + "NotValid");
											}
										} catch (Exception e) {
											// A file that cannot be read or pretty-printed is
											// logged and left out of the group entirely.
											Log.error(getClass(), "Error reading file", e);
										}
									} else {
										template.put(templateName, "Server~" + templateName);
									}
								}
							}
						}

						// Every server group directory is recorded, even one with no matching
						// files, so it still appears in the listing with an empty array.
						hm.put(workflowGroupDir.getName(), template);
						orderedWfGroupList.add(workflowGroupDir.getName());
					}
				}

				// Appending the Templates from UserSpace List..
				accountRoot = BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts";
				acctRootDir = new File(accountRoot + "/" + account);
				workflowGroupDirs = acctRootDir.listFiles();
				if(workflowGroupDirs != null) {
					for(int i = 0; i < workflowGroupDirs.length; i++) {
						File workflowGroupDir = workflowGroupDirs[i];
						if (workflowGroupDir.isDirectory()) {
							HashMap<String,String> template = new HashMap<String, String>();
							File inboundDir = new File(workflowGroupDir.getAbsolutePath() + "/" + folderType);
							File[] files = inboundDir.listFiles();
							if(files != null) {
								for(int j = 0; j < files.length; j++) {
									String templateName = files[j].getName();
									if(templateName.endsWith(".xml") || templateName.endsWith(".json") ||
									   templateName.endsWith(".html") || templateName.endsWith(".htm") ||
									   templateName.endsWith(".mht") || templateName.endsWith(".pdf") ||
									   templateName.endsWith(".png") || templateName.endsWith(".jpeg") ||
									   templateName.endsWith(".jpg") || templateName.endsWith(".gif")) {
										if(templateName.endsWith(".json")) {
											String[] expectedLines = {
													"{",
													"   \"TEMPLATE\" : {",
													"      \"TEMPLATE_HEADER\" : {"
											};
											String path = "";
											if(folderType.equals("inbound_templates")) {
												// Same path rebuild as the server pass, but rooted
												// at the user's accounts folder.
												path = BridgeGateController.getInstance().getUserRootDir(userSession.getUser()) + File.separator +
														 "accounts" + File.separator + account + File.separator + workflowGroupDir.getName() + File.separator +
														"inbound_templates"+ File.separator + templateName;
											} else {
												path = BridgeGateController.getInstance().getUserRootDir(userSession.getUser()) + File.separator +
														"accounts" + File.separator + account + File.separator + workflowGroupDir.getName() + File.separator +
														"outbound_templates"+ File.separator + templateName;
											}
											boolean add = true;
											try {
												String json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
												json = JsonFormatter.prettyPrint(json);
												try (BufferedReader reader = new BufferedReader(new StringReader(json))) {
													for (String expectedLine : expectedLines) {
														String actualLine = reader.readLine();
														if (actualLine == null || !actualLine.trim().equals(expectedLine.trim())) {
															add = false;
														}
													}
												} catch (IOException e) {
												}
												if(add) {
													// User-space entries carry the UserSpace prefix,
													// which the merge below can rewrite to Both.
													template.put(templateName, "UserSpace~" + templateName);
												} else {
													template.put(templateName + "NotValid", "UserSpace~" + templateName + "NotValid");
												}
											} catch (Exception e) {
												Log.error(getClass(), "Error reading file", e);
											}
										} else {
											template.put(templateName, "UserSpace~" + templateName);
										}
									}
								}
							}

							// For a group that exists on the server, each file key found in both
							// maps is rewritten to "Both~name" in the user map. The user map is
							// then copied over the server map, so shared keys end up as Both.
							// Example: server {a.json→Server~a.json, b.xml→Server~b.xml} and user
							// {a.json→UserSpace~a.json} give {a.json→Both~a.json,
							// b.xml→Server~b.xml}.
							if (hm.get(workflowGroupDir.getName()) != null) {
								// get the templates from both server and userspace for same wf group
								hm.get(workflowGroupDir.getName()).entrySet().stream()
										.filter(e -> template.containsKey(e.getKey()))
										.forEach(entry -> {
											template.put(entry.getKey(), "Both~" + entry.getKey());
										});
								hm.get(workflowGroupDir.getName()).putAll(template);
							} else {
								// if wf groups are not same then add wf group with template
								hm.put(workflowGroupDir.getName(), template);
							}
							// if already wf group name is there then do not add
							if (!orderedWfGroupList.contains(workflowGroupDir.getName())) {
								orderedWfGroupList.add(workflowGroupDir.getName());
							}
						}
					}
				}
				// Joining is done here, for the loaded templates from the either of the location.

				Collections.sort(orderedWfGroupList, String.CASE_INSENSITIVE_ORDER);
				Map obj = new HashMap<>();
				ArrayList list = new ArrayList();
				// Groups are emitted in case-insensitive name order. Each LinkedHashMap keeps its
				// keys in the order they are put.
				for (int i = 0; i < orderedWfGroupList.size(); i++) {
					String wfGroupName = orderedWfGroupList.get(i);
					Map map = new LinkedHashMap<>();
					map.put("name", wfGroupName);
					//add location to know whether wf group folder is in userspace or server or both
					File serverLocation = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + account + "/" + wfGroupName);
					File userSpaceLocation = new File(BridgeGateController.getInstance().getUserRootDir(userSession.getUser()) + File.separator + "accounts/" + account + "/" + wfGroupName);
					// Location is checked again on disk instead of taken from hm. Both folders
					// give "both" and only the server folder gives "server"; anything else,
					// including a user folder alone, gives "userspace".
					if (serverLocation.exists() && serverLocation.isDirectory() && userSpaceLocation.exists() && userSpaceLocation.isDirectory()) {
						map.put("wfg_location", "both");
					} else if (serverLocation.exists() && serverLocation.isDirectory()) {
						map.put("wfg_location", "server");
					} else {
						map.put("wfg_location", "userspace");
					}
					// Collects the map values ("Location~file"), not the keys, so each name keeps
					// its location prefix for the later steps and for lock cleanup.
					HashMap<String, String> templateMap = hm.get(wfGroupName);
					ArrayList<String> orderedFileList = new ArrayList<String>();
					Iterator<String> tempItr = templateMap.values().iterator();
					while(tempItr.hasNext()) {
						orderedFileList.add(tempItr.next());
					}
					String separator = "~";
					// Sorts by the text after the first "~", ignoring location, so
					// "UserSpace~a.json" comes before "Server~b.xml". String order is
					// case-sensitive, so "Z.xml" sorts before "a.xml".
					orderedFileList = (ArrayList<String>) orderedFileList.stream()
							.sorted(Comparator.comparing(s -> s.substring(s.indexOf(separator) + separator.length())))
							.collect(Collectors.toList());

					// Clean up stale lock entries for templates that no longer exist
					clearStaleLocksForTemplateFolder(account, wfGroupName, folderType, orderedFileList);

					ArrayList templateArray = new ArrayList();
					for (int j = 0; j < orderedFileList.size(); j++) {
						String templateName = orderedFileList.get(j);
						// Strips the location prefix and the extension: "Both~orders.json" gives
						// "orders" and "Server~x.jsonNotValid" gives "x". For other files the
						// suffix to cut comes from FileUtil.findType; when that returns null, the
						// prefixed name is kept as is.
						String cleanName = templateName;
						if(cleanName.endsWith(".xml")) {
							cleanName = cleanName.substring(cleanName.indexOf("~")+1,cleanName.lastIndexOf(".xml"));
						} else if(templateName.endsWith(".json")) {
							cleanName = cleanName.substring(cleanName.indexOf("~")+1,cleanName.lastIndexOf(".json"));
						} else if(templateName.endsWith(".jsonNotValid")) {
							cleanName = cleanName.substring(cleanName.indexOf("~")+1,cleanName.lastIndexOf(".jsonNotValid"));
						} else {
							String fileType = FileUtil.findType(templateName);
							if (fileType != null) {
								cleanName = cleanName.substring(cleanName.indexOf("~")+1,cleanName.lastIndexOf(fileType));
							}
						}
						Map templateDetailsObj = new LinkedHashMap<>();
						templateDetailsObj.put("name",cleanName);
						// Images, PDFs, whatever FileUtil.isHTML accepts, and JSON that failed the
						// header check are typed doc. XML and valid JSON templates are typed
						// TEMPLATE.
						if(FileUtil.isHTML(templateName) || templateName.endsWith(".pdf") ||
						   templateName.endsWith(".png") || templateName.endsWith(".gif") ||
						   templateName.endsWith(".jpeg") || templateName.endsWith(".jpg") ||
						   templateName.endsWith("jsonNotValid")) {
							templateDetailsObj.put("type","doc");
						} else {
							templateDetailsObj.put("type","TEMPLATE");
						}
						// The extension of "x.jsonNotValid" would be "jsonNotValid", so such
						// entries are reported with ext json.
						if(templateName.endsWith("jsonNotValid")) {
							templateDetailsObj.put("ext","json");
						} else {
							templateDetailsObj.put("ext", FileNameUtils.getExtension(templateName));
						}
						// The text before the last "~", lower-cased, gives "server", "userspace"
						// or "both".
						String location = templateName.substring(0,templateName.lastIndexOf("~"));
						templateDetailsObj.put("location", location.toLowerCase());

						// Get lock information for the template (only for server or both locations)
						String lockedBy = null;
						// Lock owners are looked up only for files that exist on the server, so a
						// user-space-only file always reports locked_by as null. The lock key has
						// the form account/group/folderType/file, e.g.
						// "acme/orders/inbound_templates/po.json", which is the same form
						// clearStaleLocksForTemplateFolder matches.
						if ("server".equals(location.toLowerCase()) || "both".equals(location.toLowerCase())) {
							// Extract the original template name without location prefix
							String originalTemplateName = templateName.substring(templateName.indexOf("~") + 1);
							String filePath = account + "/" + wfGroupName + "/" + folderType + "/" + originalTemplateName;
							lockedBy = getLockedByUser(filePath);
						}
						templateDetailsObj.put("locked_by", lockedBy);
						templateArray.add(templateDetailsObj);
					}
					map.put(folderType, templateArray);
					list.add(map);
				}
				obj.put("workflow_groups", list);
				return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);

			} else {
				// Reached only when the server account folder cannot be listed.
				return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),"no workflow group directories", ResponseStatus.FAILED);
			}
		} catch (Exception e) {
			Log.error(getClass(), "Unable to get template", e);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), "Unable to get template", ResponseStatus.FAILED);
		}
	}

	/**
	 * Simpler string-built listing. It merges server and user folders without location tags,
	 * header validation or lock data, lower-cases every name, writes the JSON text by hand with
	 * quote(), and lists only XML, JSON and HTML-like files.
	 */
	public String getTemplateListJSONCopy(String account, String folderType){
		try {
			StringBuilder json = new StringBuilder();
			String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
			File acctRootDir = new File(accountRoot + "/" + account);
			File[] workflowGroupDirs = acctRootDir.listFiles();
			if(workflowGroupDirs != null) {
				ArrayList<String> orderedWfGroupList = new ArrayList<String>();
				HashMap<String,HashMap<String,String>> hm = new HashMap<String,HashMap<String,String>>();
				for(int i = 0; i < workflowGroupDirs.length; i++){
					File workflowGroupDir = workflowGroupDirs[i];
					if (workflowGroupDir.isDirectory()) {
						HashMap<String,String> template = new HashMap<String, String>();
						File inboundDir = new File(workflowGroupDir.getAbsolutePath() + "/" + folderType);
						File[] files = inboundDir.listFiles();
						if(files != null) {
							for (int j = 0; j < files.length; j++) {
								// Names are lower-cased before the extension test, so "PO.JSON" is
								// listed as "po.json".
								String templateName = files[j].getName().toLowerCase();
								if (templateName.endsWith(".xml") || templateName.endsWith(".json") ||
									templateName.endsWith(".html") || templateName.endsWith(".htm") || templateName.endsWith(".mht")) {
									template.put(templateName, templateName);
								}
							}
						}
						hm.put(workflowGroupDir.getName(), template);
						orderedWfGroupList.add(workflowGroupDir.getName());
					}
				}
				accountRoot = BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts";
				acctRootDir = new File(accountRoot + "/" + account);
				workflowGroupDirs = acctRootDir.listFiles();
				if(workflowGroupDirs != null) {
					for (int i = 0; i < workflowGroupDirs.length; i++) {
						File workflowGroupDir = workflowGroupDirs[i];
						if (workflowGroupDir.isDirectory()) {
							HashMap<String, String> template = new HashMap<String, String>();
							File inboundDir = new File(workflowGroupDir.getAbsolutePath() + "/" + folderType);
							File[] files = inboundDir.listFiles();
							if(files != null) {
								for (int j = 0; j < files.length; j++) {
									String templateName = files[j].getName().toLowerCase();
									if (templateName.endsWith(".xml") || templateName.endsWith(".json")
											|| templateName.endsWith(".html") || templateName.endsWith(".htm") || templateName.endsWith(".mht")) {
										template.put(templateName, templateName);
									}
								}
							}
							if (hm.get(workflowGroupDir.getName()) != null) {
								// Plain putAll, so a file present in both places appears once with
								// no record of its origin.
								hm.get(workflowGroupDir.getName()).putAll(template);
							} else {
								hm.put(workflowGroupDir.getName(), template);
							}
							if (!orderedWfGroupList.contains(workflowGroupDir.getName())) {
								orderedWfGroupList.add(workflowGroupDir.getName());
							}
						}
					}
				}
				Collections.sort(orderedWfGroupList, String.CASE_INSENSITIVE_ORDER);
				// A comma is written before every element except the first; firstTimeW tracks this
				// for groups and firstTime for files.
				json.append("{\"workflow_groups\": [");
				boolean firstTimeW = true;
				for (int i = 0; i < orderedWfGroupList.size(); i++) {
					String wfGroupName = orderedWfGroupList.get(i);
					if (!firstTimeW)
						json.append(",");
					firstTimeW = false;
					// The group name is lower-cased in the output, so "Orders" is shown as
					// "orders".
					json.append("{ \"name\":" + quote(wfGroupName.toLowerCase()));
					json.append("," + quote(folderType) + ": [");
					HashMap<String, String> templateMap = hm.get(wfGroupName);
					ArrayList<String> orderedFileList = new ArrayList<String>();
					Iterator<String> tempItr = templateMap.keySet().iterator();
					while (tempItr.hasNext()) {
						orderedFileList.add(tempItr.next().toLowerCase());
					}
					Collections.sort(orderedFileList, String.CASE_INSENSITIVE_ORDER);
					boolean firstTime = true;
					for (int j = 0; j < orderedFileList.size(); j++) {
						String templateName = orderedFileList.get(j);
						String cleanName = templateName;
						// Only .xml and .json suffixes are cut, so "page.html" keeps its extension
						// in the listed name.
						if (cleanName.endsWith(".xml"))
							cleanName = cleanName.substring(0, cleanName.length() - 4).toLowerCase();
						else if (templateName.endsWith(".json"))
							cleanName = cleanName.substring(0, cleanName.length() - 5).toLowerCase();
						if (!firstTime)
							json.append(",");
						json.append("{ \"name\":" + quote(cleanName) + ", \"type\":");
						// HTML-like files are typed DOCUMENT here, not doc as in
						// getTemplateListJSON.
						if (FileUtil.isHTML(templateName))
							json.append(quote("DOCUMENT"));
						else
							json.append(quote("TEMPLATE"));
						json.append("}");
						firstTime = false;
					}
					json.append("]}");
				}
			}
			json.append("]}");
			return json.toString();
		} catch (Exception e ) {
			Log.error(getClass(), "Unable to save to user space", e);
			return getErrorJSON("Unable to load Templates.");
		}
	}

	/**
	 * Saves the uploaded text (getFileUploadData) at path/templateName. The save flag makes
	 * modifyToServer increment the revision, stamp it into the JSON, and write to the servers even
	 * when is_server is missing.
	 */
	public boolean saveToServer(String path, String templateName, String account, String groupId, String comment, UserSession session, HashMap<String,String> requestLocal) {

		String fileData = getFileUploadData();
		/**
		 * For AI Mapping.
		 * */
		if(path.contains("outbound_template")) {
			BridgegatePersister.getInstance().ai_saveHistoricalMappings(account,templateName,fileData);
			fileData = fileData.replaceAll("                           \"AI_USER_CONFIRMED\" : \"TRUE\",\n","");
		}

		// The new path and name are empty. With only save set, modifyToServer works on the old
		// path and name, and because copy is false it also removes the user-space copy afterwards.
		return modifyToServer(path,"", templateName, "", account, groupId, comment, fileData, session, requestLocal,false, false, false,true);
	}

	/**
	 * Reads oldpath/oldtemplateName.json, renames the template inside its header, and passes the
	 * text to modifyToServer with move set. It returns true without doing anything when the source
	 * file does not exist. It throws IOException when the source is under neither the account root
	 * nor the user's accounts folder.
	 */
	public boolean moveOnServer(String oldpath, String newPath, String oldtemplateName, String newtemplateName, String account, String groupId, String comment, UserSession session, HashMap<String,String> requestLocal) throws IOException {
		String fileData;
		// The source must resolve under one of the two roots before any file is opened.
		if (!isTemplateFile(oldpath + "/" + oldtemplateName + ".json", session)) {
			throw new IOException("Template path is outside the account space: " + oldpath);
		}
		File file = new File(oldpath+"/"+oldtemplateName+".json");
		if(file.exists()){
			fileData = new String(Files.readAllBytes(Paths.get(oldpath+"/"+oldtemplateName+".json")));
			// Update the template name in the file data so template header is in sync
			fileData = updateTemplateNameInFileData(fileData, newtemplateName, oldtemplateName, oldpath, newPath);

			// When Moving within Server
			// Removal of old file has to be handled.
			return modifyToServer(oldpath,newPath, oldtemplateName, newtemplateName, account, groupId, comment, fileData, session, requestLocal,false, true, false,false);
		}
		return true;
	}

	/**
	 * Deletes one file, or a whole folder, from the account root and logs a delete event. It
	 * returns false when the path resolves outside the root or when any step throws.
	 */
	public boolean deleteOnServer(String filePath, String account, String user) {
		try{

			// Normalize the file path
			String normalizedPath = FileUtil.makePathConsistant(filePath);

			// Check if the path represents a directory (contains no file extension or ends with /)
			boolean isDirectory = !normalizedPath.contains(".") || normalizedPath.endsWith("/") || normalizedPath.endsWith("\\");

			if (!isDirectory) {
				// For files, ensure .json extension
				if (!normalizedPath.endsWith(".json") && !normalizedPath.endsWith(".xml")) {
					normalizedPath = normalizedPath + ".json";
				}
			}

			// Handle both account-prefixed paths and relative paths from account root
			if (normalizedPath.startsWith("/accounts/")) {
				normalizedPath = normalizedPath.substring("/accounts/".length());
			}

			// If the path doesn't already contain the account name, prepend it
			String fullPath;
			if (normalizedPath.startsWith(account + "/")) {
				fullPath = normalizedPath;
			} else {
				fullPath = account + "/" + normalizedPath;
			}

			// The path is resolved against the account root with ".." normalised, so
			// "acme/../../etc" is refused before anything is deleted.
			if (!isWithinDirectory(BridgeGateController.getInstance().getAccountRootDir(), fullPath)) {
				Log.warn(getClass(), "Path is outside the account root: " + fullPath);
				return false;
			}

			if (isDirectory) {
				// Handle directory deletion
				deleteDirectoryFromServer(fullPath, account, user);
			} else {
				// Handle file deletion
				SystemManager.getFileEJB().deleteFileFromAllServers(fullPath, 1);
			}

			// The delete event gets the user and a yyyy-MM-dd HH:mm:ss timestamp in the
			// /bridgegate/events node before logUserEvent runs.
			Preferences prefs = Preferences.of("/bridgegate/events");
			prefs.put("username",user);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			prefs.put("date",dateFormat.format(new Date()));

			logUserEvent("USEREVENT_ACTION_DELETE", user, account, fullPath, prefs, null, null);
			return true;

		} catch (Exception e) {
			Log.error(getClass(), e);
		}
		return false;
	}

	/**
	 * Delete a directory and all its contents from the server
	 *
	 * @param directoryPath The full path to the directory to be deleted
	 * @param account The account name
	 * @param user The user performing the operation
	 */
	private void deleteDirectoryFromServer(String directoryPath, String account, String user) {
		try {
			String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
			String fullDirectoryPath = accountRoot + "/" + directoryPath;

			File directory = new File(fullDirectoryPath);

			if (directory.exists() && directory.isDirectory()) {
				// First delete all contents recursively
				deleteDirectoryContents(directory, user);
				// then the directory itself
				SystemManager.getFileEJB().deleteFileFromAllServers(directoryPath, user, 1);

				Log.debug(getClass(), "Successfully deleted directory contents: " + directoryPath);
			} else {
				Log.warn(getClass(), "Directory does not exist or is not a directory: " + directoryPath);
			}

		} catch (Exception e) {
			Log.error(getClass(), "Error deleting directory from server: " + directoryPath, e);
		}
	}

	/**
	 * Recursively delete all contents of a directory
	 *
	 * @param directory The directory to delete contents from
	 * @param user The user performing the operation
	 */
	private void deleteDirectoryContents(File directory, String user) {
		try {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						// Recursively delete subdirectory contents
						deleteDirectoryContents(file, user);
					}

					// Delete the file/subdirectory
					String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
					// Cuts the account root and one separator to get the account-relative path the
					// file service takes. Example: root "/data/accounts" and
					// "/data/accounts/acme/g/x.json" give "acme/g/x.json". This needs
					// getAbsolutePath to start with exactly the root string.
					String relativePath = file.getAbsolutePath().substring(accountRoot.length() + 1);
					SystemManager.getFileEJB().deleteFileFromAllServers(relativePath, user, 1);
				}
			}
		} catch (Exception e) {
			Log.error(getClass(), "Error deleting directory contents: " + directory.getAbsolutePath(), e);
		}
	}

	/**
	 * Get the relative path from the account root to the full path
	 *
	 * @param fullPath The full file system path
	 * @param account The account name
	 * @return The relative path from account root
	 */
	private String getRelativePathFromAccount(String fullPath, String account) {
		// Find the account name in the path and return everything after it
		int accountIndex = fullPath.indexOf(account);
		if (accountIndex != -1) {
			return fullPath.substring(accountIndex);
		}
		return fullPath;
	}

	/**
	 * Works like moveOnServer but with copy set, so the source stays in place. There is no
	 * existence check, so a missing source makes Files.readAllBytes throw NoSuchFileException to
	 * the caller.
	 */
	public boolean copyOnServer(String oldpath, String newPath, String oldtemplateName, String newtemplateName, String account, String groupId, String comment, UserSession session, HashMap<String,String> requestLocal) throws IOException {
		String fileData;
		if (!isTemplateFile(oldpath + "/" + oldtemplateName + ".json", session)) {
			throw new IOException("Template path is outside the account space: " + oldpath);
		}
		fileData = new String(Files.readAllBytes(Paths.get(oldpath+"/"+oldtemplateName+".json")));
		// Update the template name in the file data so template header is in sync
		fileData = updateTemplateNameInFileData(fileData, newtemplateName, oldtemplateName, oldpath, newPath);

		// When Copying within Server
		// On Serverspace, Old values Retained.
		return modifyToServer(oldpath, newPath, oldtemplateName, newtemplateName, account, groupId, comment, fileData, session, requestLocal,false, false, true,false);
	}
	/**
	 * Works like moveOnServer but with rename set. It returns true untouched when the source file
	 * does not exist.
	 */
	public boolean renameOnServer(String oldpath, String newPath, String oldtemplateName, String newtemplateName, String account, String groupId, String comment, UserSession session, HashMap<String,String> requestLocal) throws IOException {
		String fileData;
		if (!isTemplateFile(oldpath + "/" + oldtemplateName + ".json", session)) {
			throw new IOException("Template path is outside the account space: " + oldpath);
		}
		File file = new File(oldpath+"/"+oldtemplateName+".json");
		if(file.exists()){
			fileData = new String(Files.readAllBytes(Paths.get(oldpath+"/"+oldtemplateName+".json")));
			// Update the template name in the file data so template header is in sync
			fileData = updateTemplateNameInFileData(fileData, newtemplateName, oldtemplateName, oldpath, newPath);
			// On Serverspace file has to be removed.
			return modifyToServer(oldpath,newPath, oldtemplateName, newtemplateName, account, groupId, comment, fileData, session, requestLocal,true, false, false, false);
		}
		return true;
	}

	/**
	 * Common path for save, move, copy and rename; each caller sets exactly one of the four flags.
	 * It normalises both paths to account-relative form, chooses the target, archives a revision,
	 * records it in a preference node, and logs the event. It then writes to user space and/or the
	 * servers depending on is_userspace, is_server and save, and finally removes old copies. It
	 * returns false as soon as any step throws.
	 */
	public boolean modifyToServer (String oldpath, String newPath, String oldtemplateName, String newtemplateName, String account, String groupId, String comment, String fileData, UserSession session, HashMap<String, String> requestLocal, boolean rename, boolean move, boolean copy, boolean save) {

		// Normalize file paths with .json extension if needed
		if (!oldtemplateName.endsWith(".json"))
			oldtemplateName = oldtemplateName + ".json";

		if (!newtemplateName.endsWith(".json"))
			newtemplateName = newtemplateName + ".json";

		// Handle paths that contain /accounts/ - extract only the part after accounts/
		oldpath = oldpath.replace('\\', '/');
		oldpath = GeneralUtil.replace(oldpath, "//", "/");
		// Keeps only what follows the last "/accounts/". Backslashes are turned into slashes
		// first, so "C:\data\accounts\acme\g\inbound_templates" becomes
		// "acme/g/inbound_templates". A path without that segment is treated as already
		// account-relative.
		if (oldpath.contains("/accounts/")) {
			String prefix = "/accounts/";
			int index = oldpath.lastIndexOf(prefix);
			if (index != -1) {
				oldpath = oldpath.substring(index + prefix.length());
			}
		}
		// Same for the new path
		newPath = newPath.replace('\\', '/');
		newPath = GeneralUtil.replace(newPath, "//", "/");
		if (newPath.contains("/accounts/")) {
			String prefix = "/accounts/";
			int index = newPath.lastIndexOf(prefix);
			if (index != -1) {
				newPath = newPath.substring(index +prefix.length());
			}
		}
		String oldfileName = oldpath + "/" + oldtemplateName;
		String newFileName = newPath + "/" + newtemplateName;
		String node = "[not known]";
		String fileName;
		String path;
		String templateName;
		String acctName = null;

		// If move Or Copy or Rename, use New path for writing over the location.
		if (copy || rename || move) {
			fileName = newFileName;
			path = newPath;
			templateName = newtemplateName;
		} else {
			fileName = oldfileName;
			path = oldpath;
			templateName= oldtemplateName;
		}
		try{
			// Server uses JSONs
			if(!fileName.endsWith(".json"))
				fileName = fileName + ".json";
			
			// The node starts as the target path with forward slashes. Everything up to a
			// "/bridgegate/" segment is dropped, so "/opt/bridgegate/acme/g/x.json" becomes
			// "acme/g/x.json".
			node = fileName;
			node = node.replace('\\', '/');

			// Handle old format paths that contain /bridgegate/
			if (node.contains("/bridgegate/")) {
				String prefix = "/bridgegate/";
				int index = node.indexOf(prefix);
				if (index != -1) {
					node = node.substring(index + prefix.length());
				}
			}
			// Preference node lives under /bridgegate
			fileName = node;
			String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
			// Both the target and the old file must resolve inside the account root. Otherwise the
			// IOException is caught below, and the method returns false with nothing archived or
			// written.
			if (!isWithinDirectory(accountRoot, fileName) || !isWithinDirectory(accountRoot, oldfileName)) {
				throw new IOException("Template path is outside the account root: " + fileName);
			}
			// The preference node is the target path under /bridgegate, lower-cased, e.g.
			// "/bridgegate/acme/g/inbound_templates/x.json".
			if(node.startsWith("/"))
				node = "/bridgegate" + node;
			else
				node = "/bridgegate/" + node;

			node = GeneralUtil.replace(node, "//", "/");
			Preferences prefs = getUserPreference( node.toLowerCase() );
			// The next revision is one above the larger of the id stored in the JSON and the
			// highest id recorded for this file; JSON 4 and recorded 6 give 7. Copy, move and
			// rename take the increment back and keep 6.
			int srvId = Math.max(getRevisonId(fileData), AdminPersister.getInstance().getMaxServerRevisionId(fileName));
			srvId++;

			// In case of copy, move and rename there is no need of increasing the max ID
			if (copy || move || rename) {
				srvId--;
			}
			// adding revision id to the file..
			if(save)
				fileData = updateRevisonInfo(fileData, srvId + "");
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			String date = dateFormat.format(new Date());
			acctName = account;
			if(Log.isDebug(getClass()))
				Log.debug(getClass()," Calling TemplateArchiveManager with: "+fileName);
			// The archive is written before the preference update and any file write, so it has
			// already run if a later step throws.
			TemplateArchiveManager.getInstance().archiveTemplate(fileName,fileData, session.getUserWithLocation(),srvId + "", groupId, comment);
			prefs.put("REVISION_ID", srvId+"");
			prefs.put("USERNAME", session.getUserWithLocation());
			prefs.put("DATE", "" + date);
			// Storing the session before logUserEvent lets getUserWithoutPassword return the
			// session's user object instead of doing a database lookup.
			if(Objects.nonNull(session)) {
				userSession = session;
			}
			// Log user action - Done using action column provided
			logUserEvent("USEREVENT_ACTION_MODIFY", session.getUser(), acctName,fileName, prefs, requestLocal.get("request_ip"), null);
			// Passed to the file service as "<node>~<revision>~<user>~<date>", e.g.
			// "/bridgegate/acme/g/inbound_templates/x.json~7~<user>~<date>".
			String prefsStr = node.toLowerCase() + "~" + srvId + "~" + session.getUserWithLocation() + "~" + date;
			/* Write the file content to userspace.*/
			if (!StringUtils.isEmpty(requestLocal.get("is_userspace")) && Boolean.valueOf(requestLocal.getOrDefault("is_userspace", "false"))) {
				saveToUserSpace(path, templateName, comment, fileData, session);
			}
			/* Write the file content to the servers.*/
			if (!StringUtils.isEmpty(requestLocal.get("is_server")) && Boolean.valueOf(requestLocal.getOrDefault("is_server", "false")) || save) {
				SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 1, prefsStr);
			}
			fileName = templateName;
			if(!fileName.endsWith(".json"))
				fileName = fileName + ".json";
			/* Remove the old file from userspace unless copying.*/
			if (!copy) {
				removeFromUserSpace(oldpath, oldtemplateName, session);
			}
			/* Removing file at the Old location, On Rename or Move.*/
			if ((rename || move) && !StringUtils.isEmpty(requestLocal.get("is_server")) && Boolean.valueOf(requestLocal.getOrDefault("is_server", "false"))) {
				SystemManager.getFileEJB().deleteFileFromAllServers(oldfileName,  session.getUser(), 1);
			}
		}catch(Exception e){
			Log.exception(getClass(),e);
			return false;
		}
		return true;
	}

	/**
	 * Updates the template name in the file data to keep it in sync with directory names.
	 * Updates the TEMPLATE_HEADER.TEMPLATE field for inbound templates,
	 * the TEMPLATE_HEADER.TEMPLATENAME field for outbound templates,
	 * or the WORKFLOW_DEFINITION.WORKFLOW.NAME field for anything else.
	 * The context is identified by the "inbound_templates" or "outbound_templates" folder in the old path.
	 *
	 * @param fileData The original file data
	 * @param newTemplateName The new template name to update
	 * @param oldTemplateName The old template name
	 * @param oldPath The original file path (to determine template type context)
	 * @param newPath The new file path (used for the workflow group name of outbound templates)
	 * @return Updated file data with the new template name, or the original data if it cannot be parsed
	 */
	private String updateTemplateNameInFileData(String fileData, String newTemplateName, String oldTemplateName, String oldPath, String newPath) {
		try {
			// Check if paths are inbound, outbound, or workflow templates (the callers hand on the folder itself)
			boolean isInbound = (oldPath + "/").contains("/inbound_templates/");
			boolean isOutbound = (oldPath + "/").contains("/outbound_templates/");
			boolean isWorkflow = !isInbound && !isOutbound;

			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode root = objectMapper.readTree(fileData);

			if (isInbound) {
				// For inbound templates: update TEMPLATE.TEMPLATE_HEADER.TEMPLATE
				if (root.has("TEMPLATE") && root.get("TEMPLATE").has("TEMPLATE_HEADER")) {
					// The cast throws ClassCastException when TEMPLATE_HEADER is not an object,
					// and the catch then returns the input unchanged.
					ObjectNode templateHeader = (ObjectNode) root.get("TEMPLATE").get("TEMPLATE_HEADER");
					templateHeader.put("TEMPLATE", newTemplateName);
				}
			} else if (isOutbound) {
				// For outbound templates: update TEMPLATE.TEMPLATE_HEADER.TEMPLATENAME
				if (root.has("TEMPLATE") && root.get("TEMPLATE").has("TEMPLATE_HEADER")) {
					ObjectNode templateHeader = (ObjectNode) root.get("TEMPLATE").get("TEMPLATE_HEADER");
					// Extract workflow group name from path (e.g., /workflow-group-name/outbound_templates/...)
					String[] pathParts = newPath.split("/");
					if (pathParts.length >= 2) {
						String wfGroup = pathParts[pathParts.length - 2]; // Get workflow group name
						templateHeader.put("TEMPLATENAME", wfGroup + "/" + newTemplateName);
					}
				}
			} else if (isWorkflow && root.has("WORKFLOW_DEFINITION") && root.get("WORKFLOW_DEFINITION").has("WORKFLOW")) {
				// For workflow templates: update WORKFLOW_DEFINITION.WORKFLOW.NAME
				ObjectNode workflow = (ObjectNode) root.get("WORKFLOW_DEFINITION").get("WORKFLOW");
				workflow.put("NAME", newTemplateName);
			}

			// The text is always re-serialised with Jackson's pretty printer, so the formatting
			// changes even when no field was updated.
			return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(root);
		} catch (Exception e) {
			Log.debug(getClass(), "Error updating template name in file data: " + e.getMessage());
			return fileData; // Return original if update fails
		}
	}

	/**
	 * Removes a file from the current session user's space
	 * @param path
	 * @param templateName
	 */
	public void removeFromUserSpace(String path, String templateName) {
		String fileName = path + File.separator + templateName;
		try{
			if (!isWithinDirectory(BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts", fileName)) {
				throw new IOException("Template path is outside the user space: " + fileName);
			}
			SystemManager.getFileEJB().deleteFileFromAllServers(fileName, userSession.getUser(), 6);
		}catch(Exception e){
			Log.exception(getClass(),e);
		}
	}

	public void removeFromUserSpace(String path, String templateName,UserSession session) {
		// A path that already ends in .json is taken as the full file name, and templateName is
		// ignored.
		String fileName = path;
		if(!path.endsWith(".json"))
			fileName = path + File.separator +templateName;
		try{
			if (!isWithinDirectory(BridgeGateController.getUserRootDir(session.getUser()) + File.separator + "accounts", fileName)) {
				throw new IOException("Template path is outside the user space: " + fileName);
			}
			SystemManager.getFileEJB().deleteFileFromAllServers(fileName, session.getUser(), 6);
		}catch(Exception e){
			Log.exception(getClass(),e);
		}
	}

	/**
	 * Delete a directory and all its contents from the userspace
	 *
	 * @param directoryPath The relative path to the directory to be deleted from userspace
	 * @param session The user session
	 */
	public void removeDirectoryFromUserSpace(String directoryPath, UserSession session) {
		try {
			String userspaceRoot = BridgeGateController.getUserRootDir(session.getUser());
			if (!isWithinDirectory(userspaceRoot + "/accounts", directoryPath)) {
				Log.warn(getClass(), "Directory is outside the user space: " + directoryPath);
				return;
			}
			String fullDirectoryPath = userspaceRoot + "/accounts/" + directoryPath;

			File directory = new File(fullDirectoryPath);

			if (directory.exists() && directory.isDirectory()) {
				// First delete all contents recursively
				deleteDirectoryContentsFromUserSpace(directory, session.getUser());
				// then the directory itself
				SystemManager.getFileEJB().deleteFileFromAllServers(directoryPath, session.getUser(), 6);

				Log.debug(getClass(), "Successfully deleted directory contents from userspace: " + directoryPath);
			} else {
				Log.warn(getClass(), "Directory does not exist or is not a directory in userspace: " + directoryPath);
			}
		} catch (Exception e) {
			Log.error(getClass(), "Error deleting directory from userspace: " + directoryPath, e);
		}
	}

	/**
	 * Recursively delete all contents of a directory from userspace
	 *
	 * @param directory The directory to delete contents from
	 * @param user The user performing the operation
	 */
	private void deleteDirectoryContentsFromUserSpace(File directory, String user) {
		try {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						// Recursively delete subdirectory contents
						deleteDirectoryContentsFromUserSpace(file, user);
					}

					// Delete the file/subdirectory
					String userspaceRoot = BridgeGateController.getUserRootDir(user) + "/accounts";
					// Cuts "<userRoot>/accounts" plus one separator. Example: root "/u/x/accounts"
					// and "/u/x/accounts/acme/g/a.json" give "acme/g/a.json", the form the file
					// service takes with mode 6.
					String relativePath = file.getAbsolutePath().substring(userspaceRoot.length() + 1);
					SystemManager.getFileEJB().deleteFileFromAllServers(relativePath, user, 6);
				}
			}
		} catch (Exception e) {
			Log.error(getClass(), "Error deleting directory contents from userspace: " + directory.getAbsolutePath(), e);
		}
	}

	/**
	 * Saves the uploaded text to the user's space. It appends .json, pretty-prints the text, and
	 * archives a user revision numbered with the larger of the JSON's id and the recorded server
	 * id, without incrementing it. It then writes with mode 6. It returns false when any step
	 * throws.
	 */
	public boolean saveToUserSpace(String path, String templateName, String comment) {
		String fileName = path + "/" + templateName;
		if(!fileName.endsWith(".json"))
			fileName = fileName + ".json";
		String node = "[not known]";
		String fileData = getFileUploadData();
		try{
			if (!isWithinDirectory(BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts", fileName)) {
				throw new IOException("Template path is outside the user space: " + fileName);
			}
			fileData = JsonFormatter.prettyPrint(fileData);
			node = fileName;
			node = node.replace('\\', '/');
			if(node.startsWith("/"))
				node = "/bridgegate" + node;
			else
				node = "/bridgegate/" + node;
			node = GeneralUtil.replace(node, "//", "/");
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			String date = dateFormat.format(new Date());
			if(Log.isDebug(getClass()))
				Log.debug(getClass()," Calling TemplateArchiveManager with: "+fileName);
			int srvId = Math.max(getRevisonId(fileData), AdminPersister.getInstance().getMaxServerRevisionId(fileName));
			TemplateArchiveManager.getInstance().archiveUserTemplate(fileName,fileData, userSession.getUser(),comment,srvId);
			// The revision slot is a single space: "<node>~ ~<user>~<date>". User-space writes
			// carry no revision number in this string.
			String prefsStr = node.toLowerCase() + "~ ~" + userSession.getUser() + "~" + date;
			SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 6, prefsStr);
		}catch(Exception e){
			Log.error(getClass(),"Unable to save to user space", e);
			return false;
		}
		return true;
	}


	/* Save the given file data to userspace
	* */
	public boolean saveToUserSpace(String path, String templateName, String comment, String fileData) {
		String fileName = path + "/" + templateName;
		String node = "[not known]";
		try{
			if (!isWithinDirectory(BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts", fileName)) {
				throw new IOException("Template path is outside the user space: " + fileName);
			}
			node = fileName;
			node = node.replace('\\', '/');
			if(node.startsWith("/"))
				node = "/bridgegate" + node;
			else
				node = "/bridgegate/" + node;
			node = GeneralUtil.replace(node, "//", "/");
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			String date = dateFormat.format(new Date());
			if(Log.isDebug(getClass()))
				Log.debug(getClass()," Calling TemplateArchiveManager with: "+fileName);
			int srvId = Math.max(getRevisonId(fileData), AdminPersister.getInstance().getMaxServerRevisionId(fileName));
			TemplateArchiveManager.getInstance().archiveUserTemplate(fileName,fileData, userSession.getUser(),comment,srvId);
			String prefsStr = node.toLowerCase() + "~ ~" + userSession.getUser() + "~" + date;
			SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 6, prefsStr);
		}catch(Exception e){
			Log.error(getClass(),"Unable to save to user space", e);
		}
		return true;
	}
	
	/**
	 * Uses the given session instead of userSession. modifyToServer calls this overload with the
	 * account-relative target path and name.
	 */
	public boolean saveToUserSpace(String path, String templateName, String comment, String fileData, UserSession session) {
		String fileName = path + "/" + templateName;
		String node = "[not known]";
		try{
			if (!isWithinDirectory(BridgeGateController.getUserRootDir(session.getUser()) + File.separator + "accounts", fileName)) {
				throw new IOException("Template path is outside the user space: " + fileName);
			}
			node = fileName;
			node = node.replace('\\', '/');
			if(node.startsWith("/"))
				node = "/bridgegate" + node;
			else
				node = "/bridgegate/" + node;
			node = GeneralUtil.replace(node, "//", "/");
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			String date = dateFormat.format(new Date());
			if(Log.isDebug(getClass()))
				Log.debug(getClass()," Calling TemplateArchiveManager with: "+fileName);
			int srvId = Math.max(getRevisonId(fileData), AdminPersister.getInstance().getMaxServerRevisionId(fileName));
			TemplateArchiveManager.getInstance().archiveUserTemplate(fileName,fileData, session.getUser(),comment,srvId);
			String prefsStr = node.toLowerCase() + "~ ~" + session.getUser() + "~" + date;
			SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 6, prefsStr);
		}catch(Exception e){
			Log.error(getClass(),"Unable to save to user space", e);
		}
		return true;
	}
	
	/**
	 * Turns an action into a localized UserEvent description and persists it. The event type comes
	 * from fileName: inbound_templates, outbound_templates, schedules, or any other non-null name
	 * selects a transfer-history type. With fileName null, the action itself becomes the type,
	 * which is how the trading-partner, account-key and login-failure types are reached. A type
	 * with no matching text logs nothing, and every exception is caught and logged.
	 */
	public void logUserEvent(String action, String usrName, String accName, String fileName, Preferences prefs, String actionIP,HashMap params) throws Exception
	{
		try
		{
			String eventType = "";
			// The checks run in order, so a path containing both inbound_templates and schedules
			// is logged as inbound.
			if (fileName != null && fileName.contains("inbound_templates"))
			{
				eventType = "INBOUND_TEMPLATE_TRANSFER_HISTORY_";
			}
			else if (fileName != null && fileName.contains("outbound_templates"))
			{
				eventType = "OUTBOUND_TEMPLATE_TRANSFER_HISTORY_";
			}
			else if (fileName != null && fileName.contains("schedules")){
				eventType = "SCHEDULE_TRANSFER_HISTORY_";
			}
			else if (fileName != null)
			{
				eventType = "WORKFLOW_TEMPLATE_TRANSFER_HISTORY_";
			}
			else
				eventType = action;
			//These action will have more than one extra fields
			String type  = null;
			boolean isXferType = false;
			DynamicText dt = null;
			if("INBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)){
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_INBOUND_TEMPLATE_XFER_HIST"));
			}
			else if("OUTBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)){
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_OUTBOUND_TEMPLATE_XFER_HIST"));
			}
			else if("WORKFLOW_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)){
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_WORKFLOW_TEMPLATE_XFER_HIST"));
			}
			/*This is for schedule file transfer history*/
			else if("SCHEDULE_TRANSFER_HISTORY_".equals(eventType)){
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_SCHEDULE_XFER_HIST"));
			}

			/*This is for trading partner added*/
			else if("TRADING_PARTNED_ADDED_HISTORY_".equals(eventType)){
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_TRADING_PARTNER_UNDER_ACC"));
			}

			/*This is for trading partner deleted*/
			else if("TRADING_PARTNED_DELETED_HISTORY_".equals(eventType)){
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_UNDER_ACC"));
			}

			/*This is for trading partner modified*/
			else if("TRADING_PARTNED_MODIFIED_HISTORY_".equals(eventType)){
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_UNDER_ACC"));
			}

			/*This is for trading partner deleted key*/
			else if("TRADING_PARTNED_KEY_DELETED_HISTORY_".equals(eventType)){
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_KEY_UNDER_ACC"));
			}

			/*This is for trading partner modified key*/
			else if("TRADING_PARTNED_KEY_MODIFIED_HISTORY_".equals(eventType)){
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC"));
				// The params TYPE value VALUE, UNIQUE or SEARCH selects a more specific text. Any
				// other value keeps the generic key-modified text.
				type  = null ;
				if(params != null){
					if(params.get("TYPE") != null){
						type = (String)params.get("TYPE");
					}
				}
				if("VALUE".equalsIgnoreCase(type)){
					dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_VAL"));
				}else if("UNIQUE".equalsIgnoreCase(type)){
					dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_UNIQ"));
				}else if("SEARCH".equalsIgnoreCase(type)){
					dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC_SRCH"));
				}
			}

			/*This is for Account added key*/
			else if("ACCOUNT_KEY_ADDED_HISTORY_".equals(eventType)){

				dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_ACCOUNT_KEY_UNDER_ACC"));
			}

			/*This is for Account deleted key*/
			else if("ACCOUNT_KEY_DELETED_HISTORY_".equals(eventType)){

				dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_ACCOUNT_KEY_UNDER_ACC"));
			}

			/*This is for Account modified key*/
			else if("ACCOUNT_KEY_MODIFIED_HISTORY_".equals(eventType)){
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_ACCOUNT_KEY_UNDER_ACC"));
			}

			/*This is Login Failure History*/
			else if("LOGIN_FAILURE_HISTORY_".equals(eventType)){
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_FAILED_LOGIN_UNDER_ACC_FM_WORKBENCH"));
			}

			if(dt != null){

				String groupName = "NA";
				if( null != params && null != params.get("groupName") && !((String)params.get("groupName")).equalsIgnoreCase("NA") )
					groupName = (String)params.get("groupName");

				// A name that matches neither the session user nor a database user gives null
				// here. setIpAddressAction then throws, and the catch drops the event.
				User _user = getUserWithoutPassword(usrName);
				_user.setIpAddressAction(actionIP);
				String account = accName;
				String localizedAction = action;

				// For transfer types, the action is a localization key such as
				// USEREVENT_ACTION_MODIFY. If the lookup throws, the raw key is used.
				if(isXferType && localizedAction != null){
					try{
						localizedAction = LocalizedText.getLocalizedString(action);
					}catch(Exception e){
						localizedAction = action;
					}
				}

				Account _account = new Account();
				_account.setAccountName(account);
				UserEvent userEvent = new UserEvent(null, null, null, eventType, null, null, _user, _account);
				// Placeholders are filled in sequence, so this order must match the localized
				// text. The user name comes first; transfer types then add IP, action, file and
				// revision, with "0" when the node has no REVISION_ID.
				dt.setNextPlaceHolder(_user.getUserName());
				if(isXferType){
					dt.setNextPlaceHolder(_user.getIpAddressAction());
					dt.setNextPlaceHolder(localizedAction);
					dt.setNextPlaceHolder(fileName);
					dt.setNextPlaceHolder(prefs.get("REVISION_ID", null) != null?prefs.get("REVISION_ID", null):"0");
				}
				else if(type != null && eventType.equalsIgnoreCase("TRADING_PARTNED_KEY_MODIFIED_HISTORY_")){
				
				
					// Fills the IP, then values by TYPE: VALUE adds the partner id and key name,
					// UNIQUE or SEARCH add the key name. OLD and NEW are added only when supplied,
					// with an empty value shown as two quote marks. The account comes last, from
					// ACCOUNT, else accName, else UNKNOWN.
					dt.setNextPlaceHolder(actionIP);
					
					String tradingPartnerKeyName = null;
					if(params != null){
						if(params.get("TPINFO") != null){
							tradingPartnerKeyName = (String)params.get("TPINFO");
						}
					}

					String oldStr = null;
					if(params != null){
						if(params.get("OLD") != null){
							oldStr = (String)params.get("OLD");
						}
					}
					String newStr = null;
					if(params != null){
						if(params.get("NEW") != null){
							newStr = (String)params.get("NEW");
						}
					}
					
					String accountName = null;
					if(params != null){
						if(params.get("ACCOUNT") != null){
							accountName = (String)params.get("ACCOUNT");
						} else if(accName != null){
							accountName = accName;
						}
					}
					
					String tpid = null;
					if(params != null){
						if(params.get("TPID") != null){
							tpid = (String)params.get("TPID");
						}
					}
					
					if("VALUE".equalsIgnoreCase(type)){
						dt.setNextPlaceHolder(tpid != null?tpid:"UNKNOWN");
						dt.setNextPlaceHolder(tradingPartnerKeyName != null?tradingPartnerKeyName:"UNKNOWN");
						
						if(oldStr != null){
							dt.setNextPlaceHolder((oldStr != null) ? (oldStr.isEmpty())?"\"\"":oldStr: "UNKNOWN");
						}
						if(newStr != null){
							dt.setNextPlaceHolder((newStr != null) ? (newStr.isEmpty())?"\"\"":newStr : "UNKNOWN");
						}
					}else if( "UNIQUE".equalsIgnoreCase(type) || "SEARCH".equalsIgnoreCase(type)){
						dt.setNextPlaceHolder( tradingPartnerKeyName != null ?  tradingPartnerKeyName : "UNKNOWN" );
						if(oldStr != null){
							dt.setNextPlaceHolder((oldStr != null) ? (oldStr.isEmpty())?"\"\"":oldStr : "UNKNOWN");
						}
						if(newStr != null){
							dt.setNextPlaceHolder((newStr != null) ? (newStr.isEmpty())?"\"\"":newStr : "UNKNOWN");
						}
					}else{
						if(oldStr != null){
							dt.setNextPlaceHolder((oldStr != null) ? (oldStr.isEmpty())?"\"\"":oldStr : "UNKNOWN");
						}
						if(newStr != null){
							dt.setNextPlaceHolder((newStr != null) ? (newStr.isEmpty())?"\"\"":newStr : "UNKNOWN");
						}
					}
					dt.setNextPlaceHolder(accountName != null &&  !accountName.isEmpty() ? accountName:"UNKNOWN");
				}
				else{
					// Other types fill the IP, then TPINFO, or AKINFO when TPINFO is absent, or
					// empty text when both are absent, then the account.
					dt.setNextPlaceHolder(actionIP);
					String dtField2 = "";
					if(params != null){
						if(params.get("TPINFO") != null){
							dtField2 = (String)params.get("TPINFO");
						}else if(params.get("AKINFO") != null){
							dtField2 = (String)params.get("AKINFO");
						}
					}
					dt.setNextPlaceHolder(dtField2);
					dt.setNextPlaceHolder(account);
				}
				
				userEvent.setDescription(dt.getText());
				UserEventPersister.getInstance().logEvent(userEvent,false);
			}
		}
		catch (Exception e) {
			Log.error(getClass(),"Unable to log user event", e);
		}
	}
	
	/**
	 * Returns the session's user object when its name equals userName exactly; otherwise it asks
	 * AdminPersister. Any exception yields null.
	 */
	private User getUserWithoutPassword(final String userName) {
		try {
			// Check if we have an authenticated user in the session with permissions already loaded
			if (userSession != null && userSession.getUserObject() != null && 
				userSession.getUserObject().getUserName().equals(userName)) {
				return userSession.getUserObject();
			}
			
			// Fallback to database lookup only if session user not available
			AdminPersister db = AdminPersister.getInstance();
			User user = db.getUserWithoutPassword(userName);
			if (user == null)
			{
				if (user != null)
					user.setUserName(userName);
			}
			return user;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the session user when it matches the given name, otherwise loads the user
	 * and its permissions from the database.
	 */
	protected User getUserWithPermissions(final String userName) {
		try {
			// Check if we have an authenticated user in the session with permissions already loaded
			if (userSession != null && userSession.getUserObject() != null) {
				User sessionUser = userSession.getUserObject();
				if (sessionUser.getUserName() != null && 
					sessionUser.getUserName().equals(userName)) {
					Log.debug(getClass(), "Using authenticated user from session for: " + userName);
					return sessionUser;
				}
			}
			
			// Fallback to database lookup only if session user not available
			AdminPersister db = AdminPersister.getInstance();
			// Permissions are loaded with a null second argument. An unknown name returns null,
			// and so does any exception, which is logged.
			User user = db.getUserByUserName(userName);
			if (user != null) {
				user = db.getUserPermissions(user, null);
				Log.debug(getClass(), "Retrieved user from database for: " + userName);
			}
			return user;
		} catch (Exception e) {
			Log.error(getClass(), "Error getting user with permissions for: " + userName, e);
			return null;
		}
	}

	/**
	 * Passes a null user to Template.updateJSONTemplateInfo when there is no session or its user
	 * name is empty.
	 */
	private String updateRevisonInfo(String data, String revsionId) {
		Log.debug(getClass(), "Logging revision history for JSON Template");
		String userStr = null;
		if(userSession != null && userSession.getUser() != null && userSession.getUser().length() > 0) {
			userStr = userSession.getUserWithLocation();
		}
		return Template.updateJSONTemplateInfo(data, revsionId, userStr);
	}

	private int getRevisonId(String data) {

		return Template.getRevisonId(data);
	}

	public String quote(String str){
		return TextUtil.quoteJSON(str);
	}

	/**
	 * Makes both sides absolute and normalised, then tests for a whole-element prefix. So
	 * "/data/accounts" contains "/data/accounts/a/../b" but not "/data/accounts2/x". Relative
	 * inputs resolve against the working directory, and a malformed path returns false.
	 */
	private static boolean isUnderDirectory(String baseDir, String path) {
		try {
			Path base = Paths.get(baseDir).toAbsolutePath().normalize();
			return Paths.get(path).toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Joins relativePath under baseDir and then applies the containment test, so "acme/g/x.json"
	 * passes and "acme/../../etc" fails.
	 */
	private static boolean isWithinDirectory(String baseDir, String relativePath) {
		try {
			return isUnderDirectory(baseDir, Paths.get(baseDir, relativePath).toString());
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Accepts a path under the server account root or under the user's accounts folder. Any
	 * exception, such as a null session, gives false.
	 */
	private static boolean isTemplateFile(String filePath, UserSession session) {
		try {
			return isUnderDirectory(BridgeGateController.getInstance().getAccountRootDir(), filePath)
					|| isUnderDirectory(BridgeGateController.getUserRootDir(session.getUser()) + File.separator + "accounts", filePath);
		} catch (Exception e) {
			return false;
		}
	}

	protected Preferences getUserPreference(String nodeStr)
	{
		return Preferences.of(nodeStr); // the node the deploy listing and the GUI servlet read (a long name is shortened)
	}
	
	/**
	 * Returns {"datatype":"<FILETYPE>"} from TEMPLATE.TEMPLATE_HEADER.FILETYPE of template.json,
	 * preferring the user's copy over the server's. It answers UNKNOWN when either candidate path
	 * resolves outside its root, when neither file exists, or when parsing fails or TEMPLATE or
	 * TEMPLATE_HEADER is missing. A missing FILETYPE gives the text null.
	 */
	protected String getTemplateDatatype(String account, String wfGroupName, String template, String folderType, String user)
	{
		try
		{
			//note that this path will typicall look like /account/wfgroup/inbound_templates/template.json
			//look under user space first
			String userSpacePath = BridgeGateController.getUserRootDir(user) + File.separator + "accounts" + File.separator + account + File.separator + wfGroupName + File.separator + folderType + File.separator + template + ".json";
			//first look under user's space
			File userSpaceFile = new File(userSpacePath);

			//next lookup server's space
			String serverPath = BridgeGateController.getInstance().getAccountRootDir() + File.separator + account + File.separator + wfGroupName + File.separator + folderType + File.separator + template + ".json";
			File serverFile =  new File(serverPath);

			if (!isUnderDirectory(BridgeGateController.getUserRootDir(user) + File.separator + "accounts", userSpacePath)
					|| !isUnderDirectory(BridgeGateController.getInstance().getAccountRootDir(), serverPath)) {
				return "{\"datatype\":\""+ "UNKNOWN"+"\"}";
			}
			File targetFile = userSpaceFile.exists() ? userSpaceFile : serverFile;
			if (!targetFile.exists()) {
				return "{\"datatype\":\""+ "UNKNOWN"+"\"}";
			}
			String json = FileUtils.readFileToString(targetFile, StandardCharsets.UTF_8);
			JSONParser parser = new JSONParser();
			JSONObject obj = (JSONObject) parser.parse(json);
			JSONObject templateObj = (JSONObject)obj.get("TEMPLATE");
			String type = (String)((JSONObject)templateObj.get("TEMPLATE_HEADER")).get("FILETYPE");
			return "{\"datatype\":\""+ type +"\"}";
		}
		catch (Exception e) {
			Log.error(getClass(), "Error getting template datatype", e);
		}
		return "{\"datatype\":\""+ "UNKNOWN"+"\"}";
	}

	/**
	 * Expects keys of the form account/group/folderType/file, the same form getTemplateListJSON
	 * builds.
	 */
	protected String getLockedByUser(String filePath) {
		return CommonAPIService.getInstance().getLockedByUser(filePath);
	}

	/**
	 * The same locks node that clearStaleLocksForTemplateFolder prunes. Returns null when opening
	 * it throws.
	 */
	protected Preferences getServerPreference()
	{
		try {
			Preferences prefs = Preferences.of("/bridgegate/client/transfer/locks");
			return prefs;
		} catch (Exception e) {
			Log.error(getClass(), "Error getting server preference: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Clear stale lock entries for templates that no longer exist in the file system.
	 * This method removes lock entries from preferences when their corresponding files have been deleted.
	 *
	 * @param account The account name
	 * @param wfGroupName The workflow group name
	 * @param folderType The folder type (inbound_templates, outbound_templates)
	 * @param existingFiles List of existing files in the folder (with location prefixes like "Server~filename", "UserSpace~filename", "Both~filename")
	 */
	private void clearStaleLocksForTemplateFolder(String account, String wfGroupName, String folderType, List<String> existingFiles) {
		try {
			Preferences prefs = Preferences.of("/bridgegate/client/transfer/locks");
			if (prefs == null) {
				return;
			}

			// Create a set of existing file names for quick lookup
			Set<String> existingFileNames = new HashSet<>();
			for (String fileName : existingFiles) {
				// Extract the original filename without location prefix
				String originalFileName = fileName.substring(fileName.indexOf("~") + 1);
				existingFileNames.add(originalFileName.toLowerCase());
			}

			// Get all lock keys and check each one
			String[] lockKeys = prefs.keys();
			if (lockKeys != null) {
				for (String lockKey : lockKeys) {
					// Check if this lock key belongs to our account, workflow group, and folder type
					String expectedPrefix = account + "/" + wfGroupName + "/" + folderType + "/";
					// Prefix and file name are both compared case-insensitively. Example: listing
					// ["Server~a.json"] with lock keys "acme/g/inbound_templates/A.JSON" and
					// "acme/g/inbound_templates/b.json" keeps the first and removes the second.
					// Keys for other groups or folders are left alone.
					if (lockKey.toLowerCase().startsWith(expectedPrefix.toLowerCase())) {
						// Extract the filename from the lock key
						String lockedFileName = lockKey.substring(expectedPrefix.length());
						// If the locked file doesn't exist in our current folder listing, remove the stale lock
						if (!existingFileNames.contains(lockedFileName.toLowerCase())) {
							prefs.remove(lockKey);
							Log.debug(getClass(), "Removed stale lock for non-existent template: " + lockKey);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.error(getClass(), "Error clearing stale locks for template folder: " + account + "/" + wfGroupName + "/" + folderType, e);
		}
	}

	/**
	 * Invalidate template cache to ensure fresh data is read from file system
	 * This method should be called after file operations (create, update, delete) to ensure
	 * stale data from memory cache is not returned in subsequent requests
	 * 
	 * @param accountName The account name
	 * @param wfGroupName The workflow group name
	 * @param action The action being performed (e.g., "delete", "add", "update")
	 * @param template The template name
	 */
	protected void invalidateTemplateCache(String accountName, String wfGroupName, String action, String template) {
		try {
			Log.debug(getClass(), "Invalidating template cache for: " + accountName + "/" + wfGroupName + "/" + action + "/" + template);
			// the outbound templates a run reads are kept read for a while; the next run reads them as saved
			OutputTemplateJSONParser.resetCache();
			
			BridgeGateController bc = BridgeGateController.getInstance();
			WorkflowGroup wfGroup = bc.getWfGroupByName(accountName, wfGroupName);
			
			if (wfGroup != null) {
				// Remove the specific template from cache
				wfGroup.getWorkFlowMap().remove(FileNameUtils.getBaseName(template.toLowerCase()));
				
				// Force refresh of this workflow group from the file system
				bc.reloadWfGroupMap(wfGroup);
				Log.debug(getClass(), "Successfully reloaded workflow group cache for: " + accountName + "/" + wfGroupName);
			} else {
				Log.debug(getClass(), "Workflow group not found in cache: " + accountName + "/" + wfGroupName);
			}
		} catch (Exception e) {
			Log.error(getClass(), "Error invalidating template cache for: " + accountName + "/" + wfGroupName + "/" + action + "/" + template, e);
		}
	}

}
