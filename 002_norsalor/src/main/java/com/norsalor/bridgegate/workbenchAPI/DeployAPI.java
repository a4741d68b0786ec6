/*
 * Serves a workbench request API that lists, locks, unlocks, deploys and deletes template files
 * kept in two directory trees: each user's userspace under their root's accounts folder, and the
 * shared server account root. handleRequest checks the session and account, then dispatches on the
 * action parameter. Listing actions read query parameters; lock, unlock, deploy and delete actions
 * parse a JSON body holding selectedItems and user. Listings merge scans of both trees by
 * lowercased file name and add revision, date and lock data from Preferences nodes, the local
 * revision store and AdminPersister. Lock owners live in the shared Preferences node
 * /bridgegate/client/transfer/locks, keyed by lowercased relative path.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.templateHistory.LocalRevisionHistory;
import com.norsalor.bridgegate.workbenchAPI.service.DeployAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.util.PermissionUtils;
import com.norsalor.oam.Template;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The request map, userSession and the JSON, upload-data, save and removal helpers used throughout
 * are inherited rather than declared here. Every path this class builds starts from either
 * BridgeGateController.getUserRootDir plus "accounts" (userspace) or getAccountRootDir (server),
 * and both are followed by the account name.
 */
public class DeployAPI extends BaseAPI {

	/**
	 * Matches the action against literals, so a null action falls through every branch to
	 * ERR_UNKNOWN_ACTION. The session and account checks come before any branch, so every action,
	 * listing included, needs a logged-in user and a non-empty account. Each branch returns its
	 * own JSON. The four body-driven branches catch their own exceptions and put the exception
	 * message into a localized template.
	 */
	@Override
	public String handleRequest() {
		// Read before the session check so the outer catch can name the action in its debug log.
		String action = request.get("action");
		String json = "";

		// User session must be logged in for any action in this API
		if (userSession == null) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}

		// The account is the first path segment under both roots and the first segment of every
		// lock key. It is taken as given here; the path builders further down reject values that
		// leave their base folder.
		String account = request.get("account");
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}

		// Only the single-template lock and unlock branches use this instance. The batch helpers
		// create a new DeployAPIService for each file.
		DeployAPIService deployAPIService = new DeployAPIService();

		try {

			// Handle different actions
			if ("list_templates".equals(action)) {
				json = listTemplates(account);
				return json;
			}

			// Get files for a specific template folder (for lazy loading)
			if ("get_folder_files".equals(action)) {
				json = getFolderFiles(account);
				return json;
			}

			// Lock template (using service)
			if ("lock_template".equals(action)) {
				// All four parameters must be non-empty. This means a template in the root
				// workflows folder, whose folder path is empty in listings, cannot be addressed
				// through this branch.
				String wfGroup = request.get("wf_group_name");
				String folderPath = request.get("folder_path");
				String templateName = request.get("template_name");
				String user = request.get("user");

				if (StringUtils.isEmpty(wfGroup) || StringUtils.isEmpty(folderPath) || StringUtils.isEmpty(templateName) || StringUtils.isEmpty(user)) {
					return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
				}

				// The key is account-qualified. For example, account acme, group orders, folder
				// inbound_templates and template po.json give
				// acme/orders/inbound_templates/po.json.
				String fileKey = account + "/" + wfGroup + "/" + folderPath + "/" + templateName;
				GenericServiceResponse resp = deployAPIService.lockTemplate(fileKey, user, userSession);
				json = genericResponseToJson(resp);
				return json;
			}

			// Unlock template (using service)
			if ("unlock_template".equals(action)) {
				// Same parameters and key shape as lock_template, so a key that was locked here
				// can be unlocked with the same four values.
				String wfGroup = request.get("wf_group_name");
				String folderPath = request.get("folder_path");
				String templateName = request.get("template_name");
				String user = request.get("user");

				if (StringUtils.isEmpty(wfGroup) || StringUtils.isEmpty(folderPath) || StringUtils.isEmpty(templateName) || StringUtils.isEmpty(user)) {
					return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
				}

				String fileKey = account + "/" + wfGroup + "/" + folderPath + "/" + templateName;
				GenericServiceResponse resp = deployAPIService.unlockTemplate(fileKey, user, userSession);
				json = genericResponseToJson(resp);
				return json;
			}

			// Handle lock folder/files
			if ("lock_folder".equals(action)) {
				// The payload is the upload body returned by getFileUploadData, not a request
				// parameter. If the user field is absent, get returns null and asText throws; that
				// exception and any parse error end up in the catch below.
				try {
					com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
					com.fasterxml.jackson.databind.JsonNode rootNode = mapper.readTree(getFileUploadData());

					// The TypeReference keeps the generic type, so each item becomes a Map with
					// name, path and type keys as sent by the client.
					java.util.List<java.util.Map<String, Object>> selectedItems = mapper.convertValue(rootNode.get("selectedItems"),
							new com.fasterxml.jackson.core.type.TypeReference<java.util.List<java.util.Map<String, Object>>>() {
					});

					String user = rootNode.get("user").asText();

					// The body's user is forwarded, but lockSelectedItems takes the lock owner
					// from the session user instead.
					json = genericResponseToJson(lockSelectedItems(selectedItems, account, user, userSession));
					return json;

				} catch (Exception e) {
					Log.error(this.getClass(), "Error processing lock request: " + e.getMessage(), e);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_PROCESSING_LOCK_REQUEST"));
					dt.setNextPlaceHolder(e.getMessage());
					return getErrorJSON(dt.getText());
				}
			}

			// Mirrors lock_folder: same body shape and parsing, different service call and error
			// key.
			if ("unlock_folder".equals(action)) {
				try {
					com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
					com.fasterxml.jackson.databind.JsonNode rootNode = mapper.readTree(getFileUploadData());

					java.util.List<java.util.Map<String, Object>> selectedItems = mapper.convertValue(rootNode.get("selectedItems"),
							new com.fasterxml.jackson.core.type.TypeReference<java.util.List<java.util.Map<String, Object>>>() {
					});

					String user = rootNode.get("user").asText();

					json = genericResponseToJson(unlockSelectedItems(selectedItems, account, user, userSession));
					return json;

				} catch (Exception e) {
					Log.error(this.getClass(), "Error processing unlock request: " + e.getMessage(), e);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_PROCESSING_UNLOCK_REQUEST"));
					dt.setNextPlaceHolder(e.getMessage());
					return getErrorJSON(dt.getText());
				}
			}

			// The action name is compared with ApiAction.DEPLOY_FOLDER_TO_SERVER.toString(), not
			// with a literal. Renaming that enum constant therefore changes the wire name the
			// client must send.
			if (ApiAction.DEPLOY_FOLDER_TO_SERVER.toString().equals(action)) {
				try {
					com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
					com.fasterxml.jackson.databind.JsonNode rootNode = mapper.readTree(getFileUploadData());

					java.util.List<java.util.Map<String, Object>> selectedItems = mapper.convertValue(rootNode.get("selectedItems"),
							new com.fasterxml.jackson.core.type.TypeReference<java.util.List<java.util.Map<String, Object>>>() {
					});
					String user = rootNode.get("user").asText();
					// Without an overwrite field the deploy runs its revision check, so a newer
					// server revision blocks the file unless the client sends overwrite true.
					String comment = rootNode.has("comment") ? rootNode.get("comment").asText() : "Deploy to Server";
					boolean overwrite = rootNode.has("overwrite") ? rootNode.get("overwrite").asBoolean() : false;

					json = genericResponseToJson(deploySelectedItemsToServer(selectedItems, account, user, comment, userSession, overwrite));
					return json;

				} catch (Exception e) {
					Log.error(this.getClass(), "Error processing deploy request: " + e.getMessage(), e);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_PROCESSING_DEPLOY_REQUEST"));
					dt.setNextPlaceHolder(e.getMessage());
					return getErrorJSON(dt.getText());
				}
			}

			// Unlike listing, where the view flags default, delete reads userspace and server
			// straight from the body. A missing flag makes get return null, asBoolean throws, and
			// the request fails through the catch below.
			if (ApiAction.DELETE_SELECTED_ITEMS.toString().equals(action)) {
				try {
					com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
					com.fasterxml.jackson.databind.JsonNode rootNode = mapper.readTree(getFileUploadData());

					java.util.List<java.util.Map<String, Object>> selectedItems = mapper.convertValue(rootNode.get("selectedItems"),
							new com.fasterxml.jackson.core.type.TypeReference<java.util.List<java.util.Map<String, Object>>>() {
					});
					boolean userspace = rootNode.get("userspace").asBoolean();
					boolean server = rootNode.get("server").asBoolean();
					String user = rootNode.get("user").asText();

					json = genericResponseToJson(deleteSelectedItems(selectedItems, userspace, server, account, user, userSession));
					return json;

				} catch (Exception e) {
					Log.error(this.getClass(), "Error processing delete request: " + e.getMessage(), e);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_PROCESSING_DELETE_REQUEST"));
					dt.setNextPlaceHolder(e.getMessage());
					return getErrorJSON(dt.getText());
				}
			}

			// Reached only when no branch matched. Every matching branch returns earlier.
			json = getErrorJSON(LocalizedText.getLocalizedString("ERR_UNKNOWN_ACTION"));
			return json;

		} catch (Exception e) {
			// Reached by exceptions that escape a branch's own handling, for example from
			// listTemplates callers or the lock_template service call. The detail is logged at
			// debug level only and the client gets the general error text.
			Log.debug(DeployAPI.class, action + ": " + e.getMessage());
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}

		return json;
	}

	/**
	 * List all workflow groups and their template folders for an account
	 * 
	 * @param account
	 * @return
	 */
	private String listTemplates(String account) {
		// Get view parameters
		try {
			// Lists workflow groups and, for each, four fixed template folders with file counts.
			// Parameters arrive as request strings. Boolean.parseBoolean is true only for "true"
			// in any case, so userspace defaults to on and server to off, and any other value
			// turns a mode off.
			boolean includeUserspace = Boolean.parseBoolean(request.getOrDefault("userspace", "true"));
			boolean includeServer = Boolean.parseBoolean(request.getOrDefault("server", "false"));
			// An empty or null filter keeps every group. Otherwise the group name must equal the
			// filter ignoring case.
			String wfGroupFilter = request.get("wfGroupName");

			// Validate at least one mode is selected
			if (!includeUserspace && !includeServer) {
				return getErrorJSON(LocalizedText.getLocalizedString("ERR_SELECT_USERSPACE_OR_SERVER"));
			}

			Map<String, Object> result = new HashMap<>();
			java.util.List<Map<String, Object>> folders = new java.util.ArrayList<>();
			// Merges group names from both trees so a group present in both appears once. The
			// HashSet compares exact spelling, so only names spelled the same way collapse.
			Set<String> allWorkflowGroups = new HashSet<>();

			// Collect workflow groups based on selected view mode
			if (includeUserspace) {
				allWorkflowGroups.addAll(getUserspaceWorkflowGroups(account, wfGroupFilter));
			}

			if (includeServer) {
				allWorkflowGroups.addAll(getServerWorkflowGroups(account, wfGroupFilter));
			}

			// Sort workflow groups
			java.util.List<String> sortedWorkflowGroups = new java.util.ArrayList<>(allWorkflowGroups);
			// HashSet order is arbitrary, so the list is sorted case-insensitively to give the
			// client a stable order.
			sortedWorkflowGroups.sort(String.CASE_INSENSITIVE_ORDER);

			for (String wfGroupName : sortedWorkflowGroups) {
				Map<String, Object> wfGroup = new HashMap<>();
				wfGroup.put("name", wfGroupName);
				wfGroup.put("type", "workflow_group");

				// Every group gets the same four entries whether or not the folders exist on disk;
				// a missing folder just counts zero. The workflows entry has an empty sub-folder,
				// so its count covers only files directly in the group directory, because
				// listFiles does not recurse.
				java.util.List<Map<String, Object>> templateFolders = new java.util.ArrayList<>();

				// Create template folder structure based on selected modes
				templateFolders.add(createTemplateFolderStructure("workflows", wfGroupName, account, "", includeUserspace, includeServer));
				templateFolders.add(createTemplateFolderStructure("inbound_templates", wfGroupName, account, "inbound_templates", includeUserspace, includeServer));
				templateFolders.add(createTemplateFolderStructure("outbound_templates", wfGroupName, account, "outbound_templates", includeUserspace, includeServer));
				templateFolders.add(createTemplateFolderStructure("schedules", wfGroupName, account, "schedules", includeUserspace, includeServer));

				wfGroup.put("templateFolders", templateFolders);
				folders.add(wfGroup);
			}

			result.put("workflowGroups", folders);
			// The success message is localized and the payload sits under workflowGroups, the key
			// the client reads.
			return genericResponseToJson(new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), result, ResponseStatus.SUCCESS));

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error listing templates: " + e.getMessage(), e);
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_LISTING_TEMPLATES"));
		}
	}

	/**
	 * Get workflow groups from userspace
	 * 
	 * @param account       Account name
	 * @param wfGroupFilter Optional workflow group name filter
	 * @return Set of workflow group names
	 */
	private Set<String> getUserspaceWorkflowGroups(String account, String wfGroupFilter) {
		// Each immediate subdirectory of <userRoot>/accounts/<account> counts as a workflow group.
		// A missing account directory gives an empty set. Errors are logged and also give an empty
		// or partial set, so listTemplates carries on with the server tree.
		Set<String> workflowGroups = new HashSet<>();

		try {
			// userSession is assumed non-null here; handleRequest checks it before any listing
			// runs.
			String userSpaceDir = BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts" + File.separator + account;
			File accountDir = new File(userSpaceDir);

			if (!accountDir.exists() || !accountDir.isDirectory()) {
				return workflowGroups;
			}

			// List workflow group directories
			File[] wfgDirs = accountDir.listFiles(File::isDirectory);
			// listFiles returns null when the directory cannot be read, so null is treated like an
			// empty listing.
			if (wfgDirs != null) {
				for (File wfgDir : wfgDirs) {
					String wfgName = wfgDir.getName();

					// Apply workflow group name filter if specified
					if (wfGroupFilter == null || wfGroupFilter.isEmpty() || wfgName.equalsIgnoreCase(wfGroupFilter)) {
						// Names keep their on-disk spelling; only the comparison with the filter
						// ignores case.
						workflowGroups.add(wfgName);
					}
				}
			}

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error reading userspace workflow groups: " + e.getMessage(), e);
		}

		return workflowGroups;
	}

	/**
	 * Get workflow groups from server/deployed location
	 * 
	 * @param account       Account name
	 * @param wfGroupFilter Optional workflow group name filter
	 * @return Set of workflow group names
	 */
	private Set<String> getServerWorkflowGroups(String account, String wfGroupFilter) {
		// Same scan as the userspace version, but rooted at getAccountRootDir()/<account> with no
		// accounts segment, and open to every user.
		Set<String> workflowGroups = new HashSet<>();

		try {
			// Get the server account directory
			String serverAccountDir = BridgeGateController.getInstance().getAccountRootDir() + File.separator + account;
			// A missing server account directory is normal for accounts never deployed and yields
			// an empty set without logging.
			File accountDir = new File(serverAccountDir);

			if (!accountDir.exists() || !accountDir.isDirectory()) {
				return workflowGroups;
			}

			// List workflow group directories
			File[] wfgDirs = accountDir.listFiles(File::isDirectory);
			if (wfgDirs != null) {
				for (File wfgDir : wfgDirs) {
					String wfgName = wfgDir.getName();

					// Apply workflow group name filter if specified
					if (wfGroupFilter == null || wfGroupFilter.isEmpty() || wfgName.equalsIgnoreCase(wfGroupFilter)) {
						workflowGroups.add(wfgName);
					}
				}
			}

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error reading server workflow groups: " + e.getMessage(), e);
		}

		return workflowGroups;
	}

	/**
	 * Get files for a specific template folder (for lazy loading)
	 * 
	 * @param account Account name
	 * @return JSON response with file list
	 */
	private String getFolderFiles(String account) {
		// Serves one folder's file list on demand, after the tree from listTemplates has been
		// shown. Order of checks: a missing group name is rejected before the mode check, and an
		// absent folder_path means the root workflows folder.
		try {
			// folder_path is relative to the group, such as inbound_templates, or empty for the
			// group directory itself.
			String wfGroupName = request.get("wf_group_name");
			String folderPath = request.get("folder_path");

			// Get view parameters
			boolean includeUserspace = Boolean.parseBoolean(request.getOrDefault("userspace", "true"));
			boolean includeServer = Boolean.parseBoolean(request.getOrDefault("server", "false"));

			// Only the group name is required; the account was already checked by handleRequest.
			if (StringUtils.isEmpty(wfGroupName)) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WFG"));
			}

			// Determine template type from folder path
			String templateType = getTemplateTypeFromFolderPath(folderPath != null ? folderPath : "");

			// Validate at least one mode is selected
			if (!includeUserspace && !includeServer) {
				return getErrorJSON(LocalizedText.getLocalizedString("ERR_SELECT_USERSPACE_OR_SERVER"));
			}

			// The result wraps a single files array so the response shape matches listTemplates.
			Map<String, Object> result = new HashMap<>();
			java.util.List<Map<String, Object>> files = new java.util.ArrayList<>();

			// Get userspace files (always first priority)
			java.util.List<Map<String, Object>> userspaceFiles = new java.util.ArrayList<>();
			// The userspace scan runs first and builds the full per-file maps; the merge later
			// lays server data over entries with the same name.
			if (includeUserspace) {
				userspaceFiles = getUserspaceTemplateFiles(wfGroupName, account, folderPath != null ? folderPath : "", templateType);
			}

			// Get server files (only if server mode is selected)
			java.util.List<Map<String, Object>> serverFiles = new java.util.ArrayList<>();
			// The server scan is skipped entirely in userspace-only mode, so no server lock or
			// revision data reaches the client then.
			if (includeServer) {
				serverFiles = getServerTemplateFiles(wfGroupName, account, folderPath != null ? folderPath : "", templateType);
			}

			// Merge files based on selected modes
			files = mergeUserspaceAndServerFiles(userspaceFiles, serverFiles, includeUserspace, includeServer);

			// files is sorted by name inside mergeUserspaceAndServerFiles; no further ordering is
			// applied here.
			result.put("files", files);
			return genericResponseToJson(new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), result, ResponseStatus.SUCCESS));

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error getting folder files: " + e.getMessage(), e);
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_GETTING_FOLDER_FILES"));
		}
	}

	/**
	 * Determine template type from folder path
	 */
	private String getTemplateTypeFromFolderPath(String folderPath) {
		// Maps a folder name to a type label, ignoring case. For example, Inbound_Templates gives
		// INBOUND and schedules gives SCHEDULE. Null, empty, and any other value, including a
		// nested path such as inbound_templates/sub, give WORKFLOW.
		if (folderPath == null || folderPath.isEmpty())
			return "WORKFLOW";

		// toLowerCase uses the default locale, so the match depends on it only for letters outside
		// ASCII; the four literals are plain ASCII.
		switch (folderPath.toLowerCase()) {
		case "inbound_templates":
			return "INBOUND";
		case "outbound_templates":
			return "OUTBOUND";
		case "schedules":
			return "SCHEDULE";
		default:
			return "WORKFLOW";
		}
	}

	/**
	 * Create template folder structure for a workflow group
	 * 
	 * @param folderName        Display name of the folder
	 * @param wfGroupName       Workflow group name
	 * @param account           Account name
	 * @param subFolder         Sub-folder path (empty for root workflow folder)
	 * @param includeUserspace  Whether to include userspace files in count
	 * @param includeServer     Whether to include server files in count
	 * @return Map containing folder information
	 */
	private Map<String, Object> createTemplateFolderStructure(String folderName, String wfGroupName, String account, String subFolder, boolean includeUserspace, boolean includeServer) {
		// Builds one tree node for listTemplates. The count is computed immediately, so a full
		// listing in both modes scans eight directories per group: four folders in each of two
		// trees.
		Map<String, Object> folder = new HashMap<>();
		folder.put("name", folderName);
		folder.put("type", "template_folder");

		// Determine template type based on folder path
		String templateType = getTemplateTypeFromFolderPath(subFolder);
		folder.put("templateType", templateType);
		folder.put("folderPath", subFolder);

		// Get file count from both userspace and server based on selected modes
		int fileCount = getTemplateFileCount(wfGroupName, account, subFolder, includeUserspace, includeServer);
		// The count is the number of distinct lowercased names across the selected trees, not the
		// sum of both listings.
		folder.put("fileCount", fileCount);

		return folder;
	}

	/**
	 * Get total count of template files for a specific folder across selected modes
	 * Counts files accepted by isValidTemplateFile, each name once (case-insensitive)
	 * 
	 * @param wfGroupName      Workflow group name
	 * @param account          Account name
	 * @param subFolder        Sub-folder path
	 * @param includeUserspace Whether to include userspace files
	 * @param includeServer    Whether to include server files
	 * @return Total count of template files in the folder
	 */
	private int getTemplateFileCount(String wfGroupName, String account, String subFolder, boolean includeUserspace, boolean includeServer) {
		// Counts names, not files. For example, userspace holding PO.json and a.xml, and server
		// holding po.json and b.png, gives the set {po.json, a.xml, b.png} and a count of 3.
		Set<String> uniqueFiles = new HashSet<>();

		try {
			// Count userspace files if included
			if (includeUserspace) {
				String userSpaceDir = BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts" + File.separator + account + File.separator + wfGroupName;

				// Both a null and an empty sub-folder mean the group directory itself, matching
				// the workflows entry.
				File targetDir = (subFolder == null || subFolder.isEmpty()) ? new File(userSpaceDir) : new File(userSpaceDir, subFolder);

				if (targetDir.exists() && targetDir.isDirectory()) {
					// The filter only looks at names, so a subdirectory whose name ends in an
					// accepted extension is also counted.
					File[] userFiles = targetDir.listFiles((dir, name) -> isValidTemplateFile(name));
					if (userFiles != null) {
						for (File file : userFiles) {
							uniqueFiles.add(file.getName().toLowerCase());
						}
					}
				}
			}

			// Count server files if included
			if (includeServer) {
				// The server tree has no accounts segment; the account sits directly under the
				// account root.
				String serverDir = BridgeGateController.getInstance().getAccountRootDir() + File.separator + account + File.separator + wfGroupName;

				File targetDir = (subFolder == null || subFolder.isEmpty()) ? new File(serverDir) : new File(serverDir, subFolder);

				if (targetDir.exists() && targetDir.isDirectory()) {
					File[] serverFiles = targetDir.listFiles((dir, name) -> isValidTemplateFile(name));
					if (serverFiles != null) {
						for (File file : serverFiles) {
							uniqueFiles.add(file.getName().toLowerCase());
						}
					}
				}
			}

		} catch (Exception e) {
			// Failures are logged at debug level, and the names gathered so far still give the
			// count, so a listing never fails because of a count.
			Log.debug(DeployAPI.class, "Error counting template files: " + e.getMessage());
		}

		// A folder missing from both trees returns 0.
		return uniqueFiles.size();
	}

	/**
	 * Check if file is a valid template file (template, document and image extensions)
	 * 
	 * @param fileName Name of the file to check
	 * @return true if file should be included in template listing
	 */
	private boolean isValidTemplateFile(String fileName) {
		// Accepts by extension only, after lowercasing. For example, Logo.PNG and schema.xsd pass,
		// while notes.txt and po.json.bak fail. Blank names are rejected first. Whether the name
		// refers to a regular file is left to callers.
		if (fileName == null || fileName.trim().isEmpty()) {
			return false;
		}

		String lowerName = fileName.toLowerCase();

		// The single expression covers templates and documents (xml, json, html, htm, mhtml, mht,
		// pdf, xsd) and images (png, jpeg, jpg, gif). Adding a type here changes listings, counts,
		// delete and everything else that filters through this method.
		return
		// Template files
		lowerName.endsWith(".xml") || lowerName.endsWith(".json") || lowerName.endsWith(".html") || lowerName.endsWith(".htm") || lowerName.endsWith(".mhtml") || lowerName.endsWith(".mht") || lowerName.endsWith(".pdf") || lowerName.endsWith(".xsd")
		// Image files
		|| lowerName.endsWith(".png") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".jpg") || lowerName.endsWith(".gif");
	}

	/**
	 * Get userspace template files for lazy loading
	 */
	private java.util.List<Map<String, Object>> getUserspaceTemplateFiles(String wfGroupName, String account, String subFolder, String templateType) {
		// Builds one map per userspace file. Each map holds display fields, a userspace sub-map
		// with revision data, a server sub-map saying whether the same path exists on the server,
		// and a lock status. A failure on one file skips only that file; a failure outside the
		// loop returns what has been built so far.
		java.util.List<Map<String, Object>> files = new java.util.ArrayList<>();

		try {
			String userSpaceDir = BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts" + File.separator + account + File.separator + wfGroupName;

			// subFolder must not be null here; getFolderFiles passes an empty string in its place.
			if (!subFolder.isEmpty()) {
				userSpaceDir += (File.separator + subFolder);
			}

			File directory = new File(userSpaceDir);
			if (!directory.exists() || !directory.isDirectory()) {
				return files;
			}

			// Get all valid template files
			File[] userFiles = directory.listFiles((dir, name) -> isValidTemplateFile(name));

			// An empty or unreadable directory returns before any database connection is opened.
			if (userFiles == null || userFiles.length == 0) {
				return files;
			}

			// Initialize HSQLDB connection for revision ID retrieval
			java.sql.Connection hsqldbConnection = null;
			// One connection is opened for the whole loop and closed after it. If opening fails,
			// the connection stays null and every file's local revision id comes out empty, unless
			// AdminPersister supplies one.
			LocalRevisionHistory lrv = null;
			try {
				lrv = new LocalRevisionHistory(userSession.getUser());
				hsqldbConnection = LocalRevisionHistory.getConnection();
				// A null connection with wasConnectionLocked set is only logged; the listing
				// continues without local revision ids.
				if (hsqldbConnection == null && LocalRevisionHistory.wasConnectionLocked) {
					Log.debug(DeployAPI.class, "HSQLDB connection locked");
				}
			} catch (Exception ex) {
				Log.debug(DeployAPI.class, "Could not establish HSQLDB connection: " + ex.getMessage());
			}

			// Read once so the server-side existence check for every file uses the same root.
			String serverRootDir = BridgeGateController.getInstance().getAccountRootDir();

			for (File file : userFiles) {
				// Skips directories that passed the name filter.
				if (!file.isFile())
					continue;

				try {
					Map<String, Object> fileInfo = new HashMap<>();
					String fileName = file.getName();

					// The lowercased, forward-slash path is used both for HTML detection and to
					// derive the Preferences node, so node names come out in lowercase on every
					// platform.
					String fileAbsolutePath = file.getAbsolutePath().toLowerCase().replace('\\', '/');

					String lowerFileName = fileName.toLowerCase();
					boolean isHTML = FileUtil.isHTML(fileAbsolutePath);
					// Only .json and .xml carry revision metadata. Documents are PDFs, images and
					// whatever FileUtil.isHTML accepts. An .xsd is listed but flagged as neither.
					boolean isTemplateFile = lowerFileName.endsWith(".json") || lowerFileName.endsWith(".xml");
					boolean isDocumentFile = lowerFileName.endsWith(".pdf") || lowerFileName.endsWith(".png") || lowerFileName.endsWith(".jpeg") || lowerFileName.endsWith(".jpg")
							|| lowerFileName.endsWith(".gif") || isHTML;

					// Basic file info
					fileInfo.put("name", fileName);
					// Size in bytes straight from File.length.
					fileInfo.put("size", file.length());
					fileInfo.put("templateType", templateType);
					fileInfo.put("isHTML", isHTML);
					fileInfo.put("isDocument", isDocumentFile);
					fileInfo.put("isTemplateFile", isTemplateFile);
					// Userspace metadata
					Map<String, Object> userspaceMetadata = new HashMap<>();
					// exists is always true here; mergeFileMetadata reads it to set the status.
					userspaceMetadata.put("exists", true);
					userspaceMetadata.put("path", file.getAbsolutePath());

					// Revision metadata for all .json and .xml files
					if (isTemplateFile) {

						// Cuts the path at the first occurrence of the account name. For example,
						// /home/u/accounts/acme/orders/po.json with account acme gives
						// acme/orders/po.json, and the node becomes
						// /bridgegate/acme/orders/po.json. templateName keeps the account-relative
						// form without the /bridgegate prefix for the revision lookups.
						String node = getRelativePathFromAccount(fileAbsolutePath, account);
						String templateName = node;
						node = node.replace('\\', '/');
						if (node.startsWith("/")) {
							node = "/bridgegate" + node;
						} else {
							node = "/bridgegate/" + node;
						}
						// Collapses a doubled slash that can appear when the relative path already
						// started with a slash.
						node = GeneralUtil.replace(node, "//", "/");

						// Defaults used when the Preferences node lacks a value: revision 0 and
						// date unknown.
						String revisionId = "0";
						String date = "unknown";

						Preferences userSpacePrefs;
						// The userspace node is looked up in lowercase to match how it was built
						// above. A failure keeps the defaults.
						try {
							userSpacePrefs = Preferences.of(node.toLowerCase());
							revisionId = userSpacePrefs.get("REVISION_ID", "0");
							date = userSpacePrefs.get("DATE", "unknown");
						} catch (Exception ex) {
							Log.debug(DeployAPI.class, "Error reading preferences for " + fileName + ": " + ex.getMessage());

						}

						// Get local revision ID from HSQLDB
						String localRevId = "";
						// The local revision id needs both the LocalRevisionHistory instance and
						// an open connection. The server-side revision id read above is passed in
						// as context.
						try {
							if (hsqldbConnection != null && !hsqldbConnection.isClosed()) {
								localRevId = "" + lrv.getCurrentTemplateLocalRevisionId(templateName, revisionId, hsqldbConnection);
							}
						} catch (Exception ex) {
							Log.debug(DeployAPI.class, "Error getting local revision ID for " + fileName + ": " + ex.getMessage());
						}

						// When AdminPersister has a user revision for this template, its non-empty
						// local id replaces the database value and its date replaces the
						// Preferences date. The precedence for the local id is AdminPersister,
						// then the local store, then empty; for the date it is AdminPersister,
						// then Preferences, then unknown.
						try {
							AdminPersister adminPersister = AdminPersister.getInstance();
							Template latestUserRevision = adminPersister.getLatestUserRevisionHistory( userSession.getUser(), templateName);
							if (latestUserRevision != null) {
								String userRevId = latestUserRevision.getLocalRevisionId();
								if (userRevId != null && !userRevId.isEmpty()) {
									localRevId = userRevId;
								}
								if (latestUserRevision.getLastModifiedDate() != null) {
									date = latestUserRevision.getLastModifiedDate();
								}
							}
						} catch (Exception ex) {
							Log.debug(DeployAPI.class, "Error getting user revision history for " + fileName + ": " + ex.getMessage());
						}

						// lastModified is the display string chosen above, while
						// lastModifiedTimestamp is always the file system time in milliseconds, so
						// the two can disagree.
						userspaceMetadata.put("revisionId", revisionId);
						userspaceMetadata.put("localRevisionId", localRevId);
						userspaceMetadata.put("lastModified", date);
						userspaceMetadata.put("lastModifiedTimestamp", file.lastModified());

						// Name without extension for display
						String nameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));
						// Safe because isTemplateFile guarantees a dot; po.v2.json gives po.v2.
						fileInfo.put("nameWithoutExtension", nameWithoutExtension);
					} else {
						// For other files (.html, etc.), just get file date
						SimpleDateFormat updateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
						// Non-template files get no revision ids. Their date is the file time
						// formatted as abbreviated month, day, year and 12-hour time with an AM/PM
						// marker, in the default locale and time zone.
						String strDate = updateFormat.format(new Date(file.lastModified()));
						userspaceMetadata.put("revisionId", "");
						userspaceMetadata.put("localRevisionId", "");
						userspaceMetadata.put("lastModified", strDate);
						userspaceMetadata.put("lastModifiedTimestamp", file.lastModified());
						fileInfo.put("nameWithoutExtension", getNameWithoutExtension(fileName));
					}

					fileInfo.put("userspace", userspaceMetadata);

					// Check if file exists on server with same name/path
					Map<String, Object> serverMetadata = new HashMap<>();
					// Checks whether the same relative location exists on the server. Any failure
					// in this block marks the server side as absent, so a bad server path never
					// drops the userspace entry.
					try {
						String serverDir = account + "/" + wfGroupName;
						if (!subFolder.isEmpty()) {
							serverDir += ("/" + subFolder);
						}

						// The existence check uses the file name in its original case. On a
						// case-sensitive file system, a server copy that differs only in case is
						// not found.
						String serverFilePath = serverRootDir + File.separator + serverDir + File.separator + fileName; // Use fileName directly (with extension)
						File serverFile = new File(serverFilePath);
						boolean serverExists = serverFile.exists();

						serverMetadata.put("exists", serverExists);

						// Revision details are read only for template files that exist on the
						// server. Other existing files get an empty revision id, and missing ones
						// get null.
						if (serverExists && isTemplateFile) {
							// Lowercase for node consistency
							String revisionPath = "/bridgegate/" + serverDir.toLowerCase() + "/" + fileName.toLowerCase();

							// Server nodes are keyed in lowercase, so the userspace scan and the
							// server scan read the same node for the same file.
							Preferences revisionPref = getServerPreference(revisionPath);
							String revisionId = revisionPref.get("REVISION_ID", "0");
							String lastModifiedUser = revisionPref.get("USERNAME", "unknown");
							String lastModifiedDate = revisionPref.get("DATE", "unknown");

							// If revision ID not found in preferences, try database (with original case)
							if ("0".equals(revisionId) || revisionId.trim().isEmpty() || revisionId == " ") {
								// Runs when Preferences has no usable revision. It asks
								// AdminPersister for the server history using the original-case
								// path without the extension; for example, orders folder file
								// PO.json gives acme/orders/PO.
								try {
									String lookupKey = serverDir + "/" + fileName; // Use original case for database

									// Strip the .json/.xml extension for lookup
									if (fileName.endsWith(".json")) {
										lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 5);
									} else if (fileName.endsWith(".xml")) {
										lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 4);
									}

									AdminPersister adminPersister = AdminPersister.getInstance();
									ArrayList<Template> revisions = adminPersister.getServerRevisionHistory(lookupKey, false);
									if (revisions != null && !revisions.isEmpty()) {
										String dbRevisionId = revisions.get(0).getRevisionId(); // Get latest from DB

										if (dbRevisionId != null && !dbRevisionId.isEmpty() && !"0".equals(dbRevisionId)) {
											// Writes the found revision back to the Preferences
											// node, so later listings find it without a database
											// call.
											revisionPref.put("REVISION_ID", dbRevisionId);
											revisionId = dbRevisionId;
											Log.debug(DeployAPI.class, "Updated missing revision ID from database for " + fileName + ": " + dbRevisionId);
										}
									}

								} catch (Exception dbEx) {

									Log.debug(DeployAPI.class, "Error getting revision history for " + fileName + ": " + dbEx.getMessage());
								}
							}

							// Ensure we have a date (fallback to file system)
							if ("unknown".equals(lastModifiedDate)) {
								// When the date is still unknown, the lowercased server file's
								// modification time is used and stored back into the node.
								try {
									String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + serverDir.toLowerCase() + File.separator
											+ fileName.toLowerCase();
									lastModifiedDate = getFileLastModDate(fullFileName);
									if (lastModifiedDate != null && !"unknown".equals(lastModifiedDate)) {
										// Store the file date back to preferences for future use
										revisionPref.put("DATE", lastModifiedDate);
									}
								} catch (Exception ex) {
									Log.debug(DeployAPI.class, "Error getting file date for " + fileName + ": " + ex.getMessage());
								}
							}

							serverMetadata.put("revisionId", revisionId);
							serverMetadata.put("lastModifiedUser", lastModifiedUser);
							serverMetadata.put("lastModified", lastModifiedDate);
						} else {
							serverMetadata.put("revisionId", serverExists ? "" : null);
							serverMetadata.put("lastModifiedUser", null);
							serverMetadata.put("lastModified", null);
						}

						// The lock key is the lowercased account-relative path, for example
						// acme/orders/inbound_templates/po.json. A missing entry leaves lockStatus
						// null.
						try {
							Preferences lockPrefs = getServerPreference("/bridgegate/client/transfer/locks");
							String lockKey = serverDir.toLowerCase() + "/" + fileName.toLowerCase();
							String lockStatus = lockPrefs.get(lockKey, null);
							serverMetadata.put("lockStatus", lockStatus);

						} catch (Exception ex) {
							serverMetadata.put("lockStatus", null);
						}

					} catch (Exception ex) {
						// Fills every server field so that the cast of exists below never sees
						// null.
						serverMetadata.put("exists", false);
						serverMetadata.put("revisionId", null);
						serverMetadata.put("lastModifiedUser", null);
						serverMetadata.put("lastModified", null);
						serverMetadata.put("lockStatus", null);
					}

					fileInfo.put("server", serverMetadata);

					// The status set here is provisional. mergeFileMetadata recomputes it when the
					// server listing contains the same name; in userspace-only mode USERSPACE is
					// final.
					boolean serverExists = (Boolean) serverMetadata.get("exists");
					String status = "USERSPACE"; // File exists in userspace only
					String lockStatus = (String) serverMetadata.get("lockStatus");

					fileInfo.put("status", status);
					fileInfo.put("lockStatus", lockStatus);
					// The literal string null also counts as unlocked, because other lookups use
					// it as their default value.
					fileInfo.put("isLocked", lockStatus != null && !"null".equals(lockStatus));

					files.add(fileInfo);

				} catch (Exception ex) {
					Log.debug(DeployAPI.class, "Error processing file " + file.getName() + ": " + ex.getMessage());
				}
			}

			// Close HSQLDB connection
			if (hsqldbConnection != null) {
				// Closed after the loop so one connection serves every file. Close failures are
				// only logged.
				try {
					hsqldbConnection.close();
				} catch (Exception ex) {
					Log.debug(DeployAPI.class, "Error closing HSQLDB connection: " + ex.getMessage());
				}
			}

			// Sort files by name
			files.sort((a, b) -> ((String) a.get("name")).compareToIgnoreCase((String) b.get("name")));

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error reading userspace template files: " + e.getMessage(), e);
		}

		return files;
	}

	/**
	 * Helper method to get server revision ID from preferences or database
	 * 
	 * @param relativePath The relative path without the account prefix. Format: [wfGroupName]/[subFolder]/[fileName]
	 * 
	 * @param account      Account name
	 * @return Revision ID or null if not found
	 */
	private String getServerRevisionIdFromDatabase(String relativePath, String account) {
		// Finds the server revision of a file for the deploy version check. relativePath starts at
		// the workflow group, not the account. For example, orders/inbound_templates/po.json with
		// account acme gives serverDir acme/orders/inbound_templates. Preferences are tried first,
		// then the newest AdminPersister entry. Null means no revision was found or an error
		// occurred, and callers then skip the check.
		try {
			// Parse relativePath to extract components
			// Expected format: [wfGroupName]/[subFolder]/[fileName]
			String fileName = new File(relativePath).getName();
			// Splits on forward slashes only, so the path must use / separators to be parsed into
			// group and sub-folder.
			String[] pathParts = relativePath.split("/");

			// A bare file name with no group segment cannot be mapped to a server folder.
			if (pathParts.length < 2) {
				Log.debug(DeployAPI.class, "Invalid relativePath format: " + relativePath);
				return null;
			}

			String wfGroupName = pathParts[0]; // Already account removed
			String subFolder = "";

			// Extract subFolder if it exists (everything between wfGroupName and fileName)
			if (pathParts.length > 2) {
				// Joins every segment between the group and the file name. For example,
				// orders/a/b/po.json gives the sub-folder a/b.
				StringBuilder subFolderBuilder = new StringBuilder();
				for (int i = 1; i < pathParts.length - 1; i++) {
					if (subFolderBuilder.length() > 0)
						subFolderBuilder.append("/");
					subFolderBuilder.append(pathParts[i]);
				}
				subFolder = subFolderBuilder.toString();
			}

			// Construct serverDir same way as getServerTemplateFiles method
			String serverDir = account + "/" + wfGroupName;
			// Built the same way as in getServerTemplateFiles so both read the same Preferences
			// node.
			if (!subFolder.isEmpty()) {
				serverDir = serverDir + "/" + subFolder;
			}

			Log.debug(DeployAPI.class, "Constructed serverDir: " + serverDir + " from relativePath: " + relativePath);

			// First try to get from preferences (consistent with getServerTemplateFiles)
			String revisionPath = "/bridgegate/" + serverDir.toLowerCase() + "/" + fileName.toLowerCase();
			// A missing node value gives 0, which falls through to the database.
			Preferences revisionPref = getServerPreference(revisionPath);
			String revisionId = revisionPref.get("REVISION_ID", "0");

			Log.debug(DeployAPI.class, "Server revision from preferences: " + revisionId + " for path: " + revisionPath);

			// The values 0, empty and unknown all count as "not recorded"; anything else is
			// returned as is, even if it is not numeric.
			if (revisionId != null && !revisionId.isEmpty() && !"0".equals(revisionId) && !"unknown".equals(revisionId)) {
				return revisionId;
			}

			// If not found in preferences, try database (keep original case)
			String lookupKey = serverDir + "/" + fileName;

			// Strip the .json/.xml extension for lookup
			if (fileName.endsWith(".json")) {
				// The database key keeps the original case and drops .json or .xml; for example,
				// acme/orders/PO.json gives acme/orders/PO.
				lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 5);
			} else if (fileName.endsWith(".xml")) {
				lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 4);
			}

			Log.debug(DeployAPI.class, "Looking up server revision in database for key: " + lookupKey);

			AdminPersister adminPersister = AdminPersister.getInstance();
			ArrayList<Template> revisions = adminPersister.getServerRevisionHistory(lookupKey, false);
			if (revisions != null && !revisions.isEmpty()) {
				// Index 0 is treated as the latest revision.
				String dbRevisionId = revisions.get(0).getRevisionId(); // Get latest from DB

				if (dbRevisionId != null && !dbRevisionId.isEmpty() && !"0".equals(dbRevisionId)) {
					Log.debug(DeployAPI.class, "Found server revision ID in database: " + dbRevisionId + " for key: " + lookupKey);
					return dbRevisionId;
				}
			}

			Log.debug(DeployAPI.class, "No server revision found for key: " + lookupKey);
			// Unlike the listing code, nothing is written back to Preferences here.
			return null;

		} catch (Exception ex) {
			Log.debug(DeployAPI.class, "Error getting server revision history for " + relativePath + ": " + ex.getMessage());
			return null;
		}

	}

	/**
	 * Extract revision ID from a JSON template file
	 */
	private String extractRevisionIdFromTemplate(File templateFile) {
		// Reads a userspace template's own revision for the deploy version check. The result is
		// always a numeric string or "1": a missing, non-numeric or unreadable id, or content that
		// is not JSON such as XML, yields "1". So a file with no id is compared as revision 1.
		try {
			java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(templateFile));
			StringBuilder content = new StringBuilder();
			String line;
			// Lines are joined without separators, which JSON parsing tolerates.
			while ((line = reader.readLine()) != null) {
				content.append(line);
				// Reading stops once more than 2000 characters have been gathered and the current
				// line mentions REVISION_ID. Smaller files are read in full.
				if (content.length() > 2000 && line.contains("REVISION_ID")) {
					break; // Found revision ID, no need to read entire file
				}
			}
			reader.close();

			com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
			// A parse failure lands in the outer catch and yields "1".
			com.fasterxml.jackson.databind.JsonNode rootNode = mapper.readTree(content.toString());
			String revisionId = null;
			// Try different possible locations for revision ID
			if (rootNode.has("WORKFLOW_DEFINITION")) {
				// Only the first matching top-level key is examined. A file with
				// WORKFLOW_DEFINITION but no id inside it does not fall back to
				// SCHEDULE_DEFINITION or TEMPLATE.
				com.fasterxml.jackson.databind.JsonNode workflowDef = rootNode.get("WORKFLOW_DEFINITION");
				if (workflowDef.has("REVISION_ID")) {
					revisionId = workflowDef.get("REVISION_ID").asText();
				}
			} else if (rootNode.has("SCHEDULE_DEFINITION")) {
				com.fasterxml.jackson.databind.JsonNode scheduleDef = rootNode.get("SCHEDULE_DEFINITION");
				if (scheduleDef.has("REVISION_ID")) {
					revisionId = scheduleDef.get("REVISION_ID").asText();
				}
			} else if (rootNode.has("TEMPLATE")) {
				com.fasterxml.jackson.databind.JsonNode template = rootNode.get("TEMPLATE");
				if (template.has("TEMPLATE_HEADER")) {
					com.fasterxml.jackson.databind.JsonNode header = template.get("TEMPLATE_HEADER");
					if (header.has("REVISION_ID")) {
						revisionId = header.get("REVISION_ID").asText();
					}
				}
			}

			// Validate revision ID
			if (revisionId != null) {
				// Parsed only to validate; for example, "7" is returned as "7", while "7a" yields
				// "1".
				try {
					Integer.parseInt(revisionId);
					return revisionId;
				} catch (NumberFormatException e) {
					Log.debug(DeployAPI.class, "Invalid revision ID format in " + templateFile.getName() + ": " + revisionId);
					return "1"; // Default to "1"
				}
			}
			return "1"; // Default to "1" if not found

		} catch (Exception e) {
			Log.debug(DeployAPI.class, "Could not extract revision ID from: " + templateFile.getName() + " - " + e.getMessage());
			return "1"; // Default to "1" on error
		}

	}

	/**
	 * Get filename without extension (for non-template files)
	 */
	private String getNameWithoutExtension(String filename) {
		// Keeps names without a dot, or whose only dot is the first character, unchanged. For
		// example, report.pdf gives report, a.b.png gives a.b, and .png stays .png.
		int lastDot = filename.lastIndexOf('.');
		return (lastDot > 0) ? filename.substring(0, lastDot) : filename;
	}

	/**
	 * Get server template files for lazy loading
	 */
	private java.util.List<Map<String, Object>> getServerTemplateFiles(String wfGroupName, String account, String subFolder, String templateType) {
		// Builds one map per file in the server folder. The userspace sub-map marks the file as
		// absent, and the status is SERVER until a merge with a userspace entry changes it. A
		// failure on one file skips that file; a failure outside the loop returns what has been
		// built so far.
		java.util.List<Map<String, Object>> files = new java.util.ArrayList<>();

		try {
			String serverDir = account + "/" + wfGroupName;
			if (!subFolder.isEmpty()) {
				serverDir += ("/" + subFolder);
			}

			// serverDir is kept as an account-relative string because it also forms the lock keys
			// and Preferences node names below.
			String serverDirPath = BridgeGateController.getInstance().getAccountRootDir() + File.separator + serverDir;
			File serverDirectory = new File(serverDirPath);

			if (!serverDirectory.exists() || !serverDirectory.isDirectory()) {
				return files;
			}

			File[] fileArray = serverDirectory.listFiles((dir, name) -> isValidTemplateFile(name));

			if (fileArray == null || fileArray.length == 0) {
				return files;
			}

			// Get lock status information
			Preferences lockPrefs = null;
			// The lock node is read once for all files. If that fails, every file is reported
			// unlocked.
			try {
				lockPrefs = getServerPreference("/bridgegate/client/transfer/locks");
			} catch (Exception ex) {
				Log.debug(DeployAPI.class, "Could not get lock preferences: " + ex.getMessage());
			}

			for (File file : fileArray) {
				String fileName = file.getName();

				// Skip files that are not valid template files
				if (!isValidTemplateFile(fileName)) {
					continue;
				}

				try {
					Map<String, Object> fileInfo = new HashMap<>();
					String lowerFileName = fileName.toLowerCase();

					// HTML check for all files
					boolean isHTML = FileUtil.isHTML(fileName);
					// Only .json and .xml files get revision data below; the rest get only a file
					// date.
					boolean isTemplateFile = lowerFileName.endsWith(".json") || lowerFileName.endsWith(".xml");
					boolean isDocumentFile = lowerFileName.endsWith(".pdf") || lowerFileName.endsWith(".png") || lowerFileName.endsWith(".jpeg") || lowerFileName.endsWith(".jpg")
							|| lowerFileName.endsWith(".gif") || isHTML;

					fileInfo.put("name", fileName);
					fileInfo.put("templateType", templateType);
					fileInfo.put("isHTML", isHTML);
					fileInfo.put("isDocument", isDocumentFile);
					fileInfo.put("isTemplateFile", isTemplateFile);

					// Get lock status (common for all files)
					String lockStatus = null;
					// Lock status is looked up for every file type, not only templates.
					if (lockPrefs != null) {
						try {
							// Lock key is the lowercased server path and file name
							String lockKey;
							// Each branch yields the same lowercased serverDir plus lowercased
							// file name. For example, acme/orders/inbound_templates with PO.Json
							// gives acme/orders/inbound_templates/po.json, which matches the key
							// used by the userspace scan.
							if (lowerFileName.endsWith(".json")) {
								String baseName = fileName.substring(0, fileName.length() - 5);
								lockKey = serverDir.toLowerCase() + "/" + baseName.toLowerCase() + ".json";
							} else if (lowerFileName.endsWith(".xml")) {
								String baseName = fileName.substring(0, fileName.length() - 4);
								lockKey = serverDir.toLowerCase() + "/" + baseName.toLowerCase() + ".xml";
							} else {
								// For other files, use fileName as-is
								lockKey = serverDir.toLowerCase() + "/" + fileName.toLowerCase();
							}

							// The string "null" is the default value and is turned back into a
							// real null so that isLocked below can test for null.
							lockStatus = lockPrefs.get(lockKey, "null");
							if ("null".equals(lockStatus)) {
								lockStatus = null;
							}
						} catch (Exception ex) {
							Log.debug(DeployAPI.class, "Error getting lock status for " + fileName + ": " + ex.getMessage());
						}
					}

					// File metadata - initialize with defaults
					Map<String, Object> serverMetadata = new HashMap<>();
					serverMetadata.put("exists", true);
					serverMetadata.put("lockStatus", lockStatus);

					// Defaults left for non-template files: empty revision and unknown user and
					// date, except that the date is filled from the file below.
					String revisionId = "";
					String lastModifiedUser = "unknown";
					String lastModifiedDate = "unknown";

					// Handle revision metadata for .json and .xml files
					if (isTemplateFile) {
						try {
							// The same lowercased node the userspace scan reads for its server
							// sub-map.
							String revisionPath = "/bridgegate/" + serverDir.toLowerCase() + "/" + fileName.toLowerCase();
							Preferences revisionPref = getServerPreference(revisionPath);

							// Initialize with defaults
							String defaultRevision = "0";
							String defaultUser = "unknown";
							String defaultDate = "unknown";

							// For JSON files, use the matching XML node as fallback defaults
							if (lowerFileName.endsWith(".json")) {
								// Builds the sibling XML name by dropping the last four characters
								// and adding xml. For example, po.json (7 characters) gives po.
								// plus xml, which is po.xml.
								String xmlFileName = fileName.toLowerCase().substring(0, fileName.length() - 4) + "xml";
								String xmlRevisionPath = "/bridgegate/" + serverDir.toLowerCase() + "/" + xmlFileName;
								try {
									// Values from the XML node serve only as defaults; the JSON
									// file's own node entries still take precedence below.
									if (Preferences.of(xmlRevisionPath) != null) {
										Preferences xmlRevisionPref = getServerPreference(xmlRevisionPath);
										defaultRevision = xmlRevisionPref.get("REVISION_ID", defaultRevision);
										defaultUser = xmlRevisionPref.get("USERNAME", defaultUser);
										defaultDate = xmlRevisionPref.get("DATE", defaultDate);
									}
								} catch (Exception e) {
									// Keep defaults
								}
							}

							// Get metadata from preferences
							revisionId = revisionPref.get("REVISION_ID", defaultRevision);
							// The USERNAME entry is reported as the last modifier in the server
							// sub-map.
							lastModifiedUser = revisionPref.get("USERNAME", defaultUser);
							lastModifiedDate = revisionPref.get("DATE", defaultDate);

							// Check revision ID from database if not in preferences
							if ("0".equals(revisionId) || revisionId.trim().isEmpty() || revisionId == " ") {
								try {
									String lookupKey = serverDir + "/" + fileName;

									// Strip the .json/.xml extension for lookup
									if (fileName.endsWith(".json")) {
										lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 5);
									} else if (fileName.endsWith(".xml")) {
										lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 4);
									}

									// A new revision found here is stored into the node, so the
									// next listing reads it from Preferences.
									AdminPersister adminPersister = AdminPersister.getInstance();
									ArrayList<Template> revisions = adminPersister.getServerRevisionHistory(lookupKey, false);

									if (revisions != null && !revisions.isEmpty()) {
										String dbRevisionId = revisions.get(0).getRevisionId();

										if (dbRevisionId != null && !dbRevisionId.isEmpty() && !"0".equals(dbRevisionId)) {
											revisionPref.put("REVISION_ID", dbRevisionId);
											revisionId = dbRevisionId;
											Log.debug(DeployAPI.class, "Updated missing revision ID from database for " + fileName + ": " + dbRevisionId);
										}
									}
								} catch (Exception dbEx) {
									Log.debug(DeployAPI.class, "Error getting revision history for " + fileName + ": " + dbEx.getMessage());
								}
							}

							// Get file date if not in preferences
							if ("unknown".equals(lastModifiedDate)) {
								// The file date is used only when neither node had a date, and it
								// is cached back into the JSON or XML file's own node.
								try {
									String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + serverDir.toLowerCase() + File.separator
											+ fileName.toLowerCase();
									lastModifiedDate = getFileLastModDate(fullFileName);

									// Cache the date for future use
									if (lastModifiedDate != null && !"unknown".equals(lastModifiedDate)) {
										revisionPref.put("DATE", lastModifiedDate);

									}
								} catch (Exception ex) {
									Log.debug(DeployAPI.class, "Error getting file date for " + fileName + ": " + ex.getMessage());
								}
							}
						} catch (Exception ex) {
							Log.debug(DeployAPI.class, "Error getting revision metadata for " + fileName + ": " + ex.getMessage());
						}
					} else {
						// For other files (.html, etc.), just get file date
						try {
							// Non-template files always use the file time. Their revision stays
							// empty and their user stays unknown.
							String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + serverDir.toLowerCase() + File.separator
									+ fileName.toLowerCase();
							lastModifiedDate = getFileLastModDate(fullFileName);
						} catch (Exception ex) {
							Log.debug(DeployAPI.class, "Error getting file date for " + fileName + ": " + ex.getMessage());
						}
					}

					// Set common metadata
					serverMetadata.put("revisionId", revisionId);
					serverMetadata.put("lastModifiedUser", lastModifiedUser);
					serverMetadata.put("lastModified", lastModifiedDate);
					fileInfo.put("server", serverMetadata);

					// Initialize userspace metadata
					Map<String, Object> userspaceMetadata = new HashMap<>();
					// Userspace fields are null here, not absent, so the client can read them
					// uniformly whichever listing produced the entry.
					userspaceMetadata.put("exists", false);
					userspaceMetadata.put("revisionId", null);
					userspaceMetadata.put("lastModified", null);
					fileInfo.put("userspace", userspaceMetadata);

					// Set file status
					String status = "SERVER";
					// SERVER is final in server-only mode; mergeFileMetadata changes it when
					// userspace also has the name.
					fileInfo.put("status", status);
					fileInfo.put("lockStatus", lockStatus);
					// A plain null check is enough because the "null" string was converted above.
					fileInfo.put("isLocked", lockStatus != null);

					// Name without extension for display
					if (isTemplateFile) {
						String nameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));
						fileInfo.put("nameWithoutExtension", nameWithoutExtension);
					} else {
						fileInfo.put("nameWithoutExtension", getNameWithoutExtension(fileName));
					}

					files.add(fileInfo);

				} catch (Exception ex) {
					Log.debug(DeployAPI.class, "Error processing server file " + fileName + ": " + ex.getMessage());
				}
			}

			// Sort files by name
			files.sort((a, b) -> ((String) a.get("name")).compareToIgnoreCase((String) b.get("name")));

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error reading server template files: " + e.getMessage(), e);
		}

		return files;
	}

	/**
	 * Get file last modification date
	 */
	private String getFileLastModDate(String fullFileName) {
		// Returns unknown when the file is missing or any exception occurs, which lets callers
		// compare against a single sentinel.
		try {
			File file = new File(fullFileName);
			if (!file.exists()) {
				return "unknown";
			}

			// Format file's last modified time
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			// Same pattern as the userspace listing, so dates from both sources look alike in the
			// client.
			return dateFormat.format(new Date(file.lastModified()));

		} catch (Exception e) {
			Log.debug(this.getClass(), "Could not get file date for: " + fullFileName);
			return "unknown";
		}
	}

	/**
	 * Most server-side Preferences lookups in this class go through this public instance method,
	 * so overriding it in a subclass redirects them.
	 */
	public Preferences getServerPreference(String nodeStr) {
		return Preferences.of(nodeStr);
	}

	/**
	 * Merge userspace and server files based on selected modes
	 */
	private java.util.List<Map<String, Object>> mergeUserspaceAndServerFiles(java.util.List<Map<String, Object>> userspaceFiles, java.util.List<Map<String, Object>> serverFiles, boolean includeUserspace,
			boolean includeServer) {

		// Joins the two listings on the lowercased file name. For example, userspace PO.json and
		// server po.json become one entry built from the userspace map plus the server sub-map.
		// Names found on only one side pass through unchanged.
		java.util.List<Map<String, Object>> mergedFiles = new java.util.ArrayList<>();
		Map<String, Map<String, Object>> fileMap = new HashMap<>();

		// Add userspace files if included
		if (includeUserspace) {
			for (Map<String, Object> userspaceFile : userspaceFiles) {
				String fileName = (String) userspaceFile.get("name");
				// Userspace entries go in first, so when server data is merged, the userspace
				// display fields (name, size, flags) are kept.
				fileMap.put(fileName.toLowerCase(), userspaceFile);
			}
		}

		// Add server files if included
		if (includeServer) {
			for (Map<String, Object> serverFile : serverFiles) {
				String fileName = (String) serverFile.get("name");
				String fileKey = fileName.toLowerCase();

				// A matching key means the name is present in both trees, and only then is
				// metadata merged.
				if (fileMap.containsKey(fileKey)) {
					// File exists in both userspace and server - merge metadata
					Map<String, Object> existingFile = fileMap.get(fileKey);
					Map<String, Object> mergedFile = mergeFileMetadata(existingFile, serverFile);
					fileMap.put(fileKey, mergedFile);
				} else {
					// File exists only on server
					fileMap.put(fileKey, serverFile);
				}
			}
		}

		// Convert back to list and sort
		mergedFiles.addAll(fileMap.values());
		// HashMap order is arbitrary, so the merged list is sorted by name again, ignoring case.
		mergedFiles.sort((a, b) -> ((String) a.get("name")).compareToIgnoreCase((String) b.get("name")));

		return mergedFiles;
	}

	/**
	 * Merge metadata from userspace and server files
	 */
	private Map<String, Object> mergeFileMetadata(Map<String, Object> userspaceFile, Map<String, Object> serverFile) {
		// Starts from a shallow copy of the userspace entry, so nested maps are shared with the
		// inputs. It then replaces the server sub-map and recomputes status and lock fields.
		Map<String, Object> mergedFile = new HashMap<>(userspaceFile);

		// Add server metadata
		Map<String, Object> serverMetadata = (Map<String, Object>) serverFile.get("server");
		// The server scan's sub-map replaces the userspace scan's server sub-map, so revision and
		// lock data come from the server listing.
		mergedFile.put("server", serverMetadata);

		// Determine status from both sides
		Map<String, Object> userspaceMetadata = (Map<String, Object>) userspaceFile.get("userspace");
		boolean userspaceExists = (Boolean) userspaceMetadata.get("exists");
		boolean serverExists = (Boolean) serverMetadata.get("exists");
		String lockStatus = (String) serverMetadata.get("lockStatus");

		String status;

		// Both scans set exists to true on their own side, so on the merge path the result is
		// BOTH; the other branches cover maps built elsewhere.
		if (userspaceExists && serverExists) {
			status = "BOTH";

		} else if (userspaceExists) {
			status = "USERSPACE";
		} else if (serverExists) {
			status = "SERVER";
		} else {
			status = "UNKNOWN";
		}

		mergedFile.put("status", status);
		mergedFile.put("lockStatus", lockStatus);
		// Lock state always comes from the server sub-map.
		mergedFile.put("isLocked", lockStatus != null && !"null".equals(lockStatus));

		return mergedFile;
	}

	/**
	 * Delete selected items from workflow groups, folders, and files based on view
	 * mode; selectedItems is read from the request as a JSON array
	 * 
	 * @param account Account name
	 */
	private String deleteSelectedItems(String account) {
		// Request-parameter variant of delete. It reads selectedItems as a JSON array string
		// through Gson and processes all workflow groups first, then template folders, then single
		// files, whatever the order sent. Per-item outcomes collect into results and errors; any
		// error makes the response FAILED with ERR_PARTIAL_DELETE.
		try {
			// Get parameters from request
			boolean includeUserspace = Boolean.parseBoolean(request.getOrDefault("userspace", "true"));
			boolean includeServer = Boolean.parseBoolean(request.getOrDefault("server", "false"));
			// This variant expects the array in the selectedItems parameter, not in the upload
			// body used by the action dispatcher.
			String selectedItemsJson = request.get("selectedItems");

			if (StringUtils.isEmpty(selectedItemsJson)) {
				return genericResponseToJson(
						new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_NOTHING_SELECTED_FOR_DELETE"), null, ResponseStatus.FAILED));
			}

			// Parse JSON array back to list of maps
			com.google.gson.JsonElement jsonElement = com.google.gson.JsonParser.parseString(selectedItemsJson);
			// A JSON object or scalar is rejected before any permission lookup.
			if (!jsonElement.isJsonArray()) {
				return genericResponseToJson(
						new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_INVALID_SELECTION_FORMAT"), null, ResponseStatus.FAILED));
			}

			// Get current user and their permissions
			String username = userSession.getUser();
			// Permissions come from the session user, not from any user named in the request.
			User currentUser = getUserWithPermissions(username);
			if (currentUser == null) {
				return genericResponseToJson(new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED));
			}

			// Admins bypass the lock-owner check for single files in this method.
			boolean isAdmin = PermissionUtils.hasAdminRights(currentUser);

			List<Map<String, Object>> results = new ArrayList<>();
			List<String> errors = new ArrayList<>();

			// Separate items by type for proper processing order
			List<com.google.gson.JsonObject> workflowGroups = new ArrayList<>();
			List<com.google.gson.JsonObject> templateFolders = new ArrayList<>();
			List<com.google.gson.JsonObject> templateFiles = new ArrayList<>();

			// Sort items by type
			for (com.google.gson.JsonElement element : jsonElement.getAsJsonArray()) {
				if (!element.isJsonObject())
					continue;

				com.google.gson.JsonObject item = element.getAsJsonObject();
				// An item without a type makes get return null, and getAsString then throws; the
				// outer catch turns that into ERR_DELETE_OPERATION for the whole request. Items
				// whose type matches none of the three are silently ignored.
				String type = item.get("type").getAsString();

				if ("workflow_group".equals(type)) {
					workflowGroups.add(item);
				} else if ("template_folder".equals(type)) {
					templateFolders.add(item);
				} else if ("file".equals(type)) {
					templateFiles.add(item);
				}
			}

			// Process workflow groups first
			for (com.google.gson.JsonObject wfGroup : workflowGroups) {
				// Missing name or path fields also throw, which fails only this group's entry
				// through its catch.
				String name = wfGroup.get("name").getAsString();
				String path = wfGroup.get("path").getAsString();

				Map<String, Object> result = new HashMap<>();
				result.put("name", name);
				result.put("path", path);
				result.put("type", "workflow_group");

				try {
					// Get all files/folders in this workflow group
					List<Map<String, Object>> wfGroupFiles = getWorkflowGroupFiles(account, name, includeUserspace, includeServer);

					// Both flags start false, and each loop pass overwrites deletedFromServer. So
					// it holds the result of the last deleteOnServer call, while
					// deletedFromUserSpace becomes true after any userspace removal that does not
					// throw.
					boolean deletedFromUserSpace = false;
					boolean deletedFromServer = false;
					List<String> lockedTemplates = new ArrayList<>();

					// Process each file in the workflow group
					for (Map<String, Object> file : wfGroupFiles) {
						String fileName = (String) file.get("name");
						String filePath = (String) file.get("path");

						// Group and folder deletes ask PermissionUtils.canDeleteTemplate. Files it
						// refuses are listed as locked and left in place, while the rest continue.
						String lockedBy = getLockedByUser(filePath);
						if (!PermissionUtils.canDeleteTemplate(currentUser, lockedBy, currentUser.getUserName())) {
							lockedTemplates.add(fileName);
							continue;
						}

						if (includeServer) {
							// The path passed to deleteOnServer is relative to the account, in the
							// form group/folder/file.
							deletedFromServer = deleteOnServer(filePath, account, currentUser.getUserName());
						}

						if (includeUserspace) {
							// Remove from userspace
							removeFromUserSpace(filePath, fileName, userSession);
							deletedFromUserSpace = true;
						}
					}

					// Precedence: any locked file gives a warning, even when others were deleted.
					// Otherwise the message reflects which trees were touched. A group with no
					// matching files reaches the error branch and is added to errors.
					if (!lockedTemplates.isEmpty()) {
						result.put("status", "warning");
						result.put("message", LocalizedText.getLocalizedString("MSG_SOME_TEMPLATES_LOCKED"));
						result.put("lockedTemplates", lockedTemplates);
					} else if (deletedFromUserSpace && deletedFromServer) {
						result.put("status", "success");
						result.put("message", LocalizedText.getLocalizedString("BOX_MSG_WFGROUP_DELETE_SUCCESS"));
					} else if (deletedFromUserSpace) {
						result.put("status", "success");
						result.put("message", LocalizedText.getLocalizedString("BOX_MSG_WFGROUP_DELETE_SUCCESS_USERSPACE"));
					} else if (deletedFromServer) {
						result.put("status", "success");
						result.put("message", LocalizedText.getLocalizedString("BOX_MSG_WFGROUP_DELETE_SUCCESS_SERVER"));
					} else {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_WFGROUP_DELETE_FAILED"));
						errors.add(name);
					}

				} catch (Exception e) {
					Log.error(DeployAPI.class, "Error deleting workflow group: " + name, e);
					result.put("status", "error");
					result.put("message", e.getMessage());
					errors.add(name);
				}

				results.add(result);
			}

			// Process template folders second
			for (com.google.gson.JsonObject folder : templateFolders) {
				String name = folder.get("name").getAsString();
				String path = folder.get("path").getAsString();

				Map<String, Object> result = new HashMap<>();
				result.put("name", name);
				result.put("path", path);
				result.put("type", "template_folder");

				try {
					// Get all files in this folder
					List<Map<String, Object>> folderFiles = getFolderTemplateFiles(account, path, includeUserspace, includeServer);

					// Same flags and message precedence as for workflow groups, using the folder
					// message keys.
					boolean deletedFromUserSpace = false;
					boolean deletedFromServer = false;
					List<String> lockedTemplates = new ArrayList<>();

					// Process each file in the folder
					for (Map<String, Object> file : folderFiles) {
						String fileName = (String) file.get("name");
						String filePath = (String) file.get("path");

						String lockedBy = getLockedByUser(filePath);
						if (!PermissionUtils.canDeleteTemplate(currentUser, lockedBy, currentUser.getUserName())) {
							lockedTemplates.add(fileName);
							continue;
						}

						if (includeServer) {
							deletedFromServer = deleteOnServer(filePath, account, currentUser.getUserName());
						}

						if (includeUserspace) {
							// Remove from userspace
							removeFromUserSpace(filePath, fileName, userSession);
							deletedFromUserSpace = true;
						}
					}

					if (!lockedTemplates.isEmpty()) {
						result.put("status", "warning");
						result.put("message", LocalizedText.getLocalizedString("MSG_SOME_TEMPLATES_LOCKED"));
						result.put("lockedTemplates", lockedTemplates);
					} else if (deletedFromUserSpace && deletedFromServer) {
						result.put("status", "success");
						result.put("message", LocalizedText.getLocalizedString("BOX_MSG_FOLDER_DELETE_SUCCESS"));
					} else if (deletedFromUserSpace) {
						result.put("status", "success");
						result.put("message", LocalizedText.getLocalizedString("BOX_MSG_FOLDER_DELETE_SUCCESS_USERSPACE"));
					} else if (deletedFromServer) {
						result.put("status", "success");
						result.put("message", LocalizedText.getLocalizedString("BOX_MSG_FOLDER_DELETE_SUCCESS_SERVER"));
					} else {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FOLDER_DELETE_FAILED"));
						errors.add(name);
					}

				} catch (Exception e) {
					// The failure text is added to errors with the folder name, which makes the
					// overall response FAILED.
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_DELETE_FOLDER"));
					dt.setNextPlaceHolder(e.getMessage());

					errors.add(name + ": " + dt.getText());
				}

				results.add(result);
			}

			// Process individual template files last
			for (com.google.gson.JsonObject file : templateFiles) {
				String name = file.get("name").getAsString();
				String path = file.get("path").getAsString();

				Map<String, Object> result = new HashMap<>();
				result.put("name", name);
				result.put("path", path);
				result.put("type", "file");

				try {
					// Check if file is locked by another user
					String lockedBy = getLockedByUser(path);
					// Here the path is relative to the accounts directory, so it must start with
					// the account name; it is used unchanged as the lock key. A lock held by
					// someone else blocks non-admins.
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						continue;
					}

					// Delete from userspace if selected
					if (includeUserspace) {
						// Built from the session user's root, so it is never another user's
						// userspace.
						String userAccountsDir = BridgeGateController.getUserRootDir(username) + File.separator + "accounts";
						String userSpacePath = userAccountsDir + File.separator + path;
						// Rejects paths that normalize outside the accounts directory or to the
						// directory itself; the exception is caught below and reported for this
						// file.
						checkWithin(userAccountsDir, userSpacePath, false);
						File userSpaceFile = new File(userSpacePath);
						if (userSpaceFile.exists()) {

							if (userSpaceFile.delete()) {
								result.put("userspace_deleted", true);
							} else {
								result.put("userspace_deleted", false);
								result.put("userspace_error", LocalizedText.getLocalizedString("ERR_FAILED_DELETE_USERSPACE"));
								errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FAILED_DELETE_USERSPACE"));
							}

						}
					}

					// Delete from server if selected
					if (includeServer) {
						// Server deletes here remove the file directly instead of going through
						// deleteOnServer.
						String accountRootDir = BridgeGateController.getInstance().getAccountRootDir();
						String serverPath = accountRootDir + File.separator + path;
						checkWithin(accountRootDir, serverPath, false);
						File serverFile = new File(serverPath);
						if (serverFile.exists()) {
							if (serverFile.delete()) {
								result.put("server_deleted", true);

							} else {
								result.put("server_deleted", false);
								result.put("server_error", LocalizedText.getLocalizedString("ERR_FAILED_DELETE_SERVER"));
								errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FAILED_DELETE_SERVER"));
							}

						}
					}

					// Set once no exception occurred. A delete that returned false is reported
					// through the *_deleted and *_error fields and the errors list instead.
					result.put("status", "success");

				} catch (Exception e) {
					Log.error(DeployAPI.class, "Error deleting file: " + name, e);
					result.put("status", "error");
					result.put("message", e.getMessage());
					errors.add(name);
				}

				results.add(result);
			}

			// Prepare response
			Map<String, Object> responseData = new HashMap<>();
			// hasErrors lets the client branch without checking for the errors key, which is only
			// present when errors occurred.
			responseData.put("results", results);
			responseData.put("hasErrors", !errors.isEmpty());

			if (!errors.isEmpty()) {
				responseData.put("errors", errors);
			}

			// Any error at all, including a single locked file, makes the response FAILED.
			if (errors.isEmpty()) {
				return genericResponseToJson(new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), responseData, ResponseStatus.SUCCESS));
			} else {
				return genericResponseToJson(
						new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PARTIAL_DELETE"), responseData, ResponseStatus.FAILED));
			}

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error in deleteSelectedItems: " + e.getMessage(), e);
			return genericResponseToJson(
					new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_DELETE_OPERATION"), null, ResponseStatus.FAILED));
		}
	}

	/**
	 * Get all files in a workflow group across all template folder types
	 */
	private java.util.List<Map<String, Object>> getWorkflowGroupFiles(String account, String wfGroupName, boolean includeUserspace, boolean includeServer) {
		// Concatenates the non-recursive listings of the group directory and its three fixed
		// sub-folders. A name present in both trees appears once per tree, because nothing removes
		// duplicates here.
		java.util.List<Map<String, Object>> files = new java.util.ArrayList<>();

		// Get files from all template folder types
		String[] templateFolders = { "", "inbound_templates", "outbound_templates", "schedules" };

		for (String folder : templateFolders) {
			// The root folder is an empty string, giving a folder path such as orders/ whose file
			// paths contain a doubled slash. Path normalization in the constructors below accepts
			// this.
			files.addAll(getFolderTemplateFiles(account, wfGroupName + "/" + folder, includeUserspace, includeServer));
		}

		return files;
	}

	/**
	 * Get all template files in a specific folder based on view mode
	 */
	private java.util.List<Map<String, Object>> getFolderTemplateFiles(String account, String folderPath, boolean includeUserspace, boolean includeServer) {
		// Lists direct children of one folder, given relative to the account, in the selected
		// trees. Each entry carries only name and a path relative to the account. Path validation
		// failures are caught and logged, giving an empty or partial list.
		java.util.List<Map<String, Object>> files = new java.util.ArrayList<>();

		try {
			// Get files from userspace if selected
			if (includeUserspace) {
				// constructUserSpacePath throws IllegalArgumentException when folderPath escapes
				// the account directory, which ends the listing here.
				String userSpacePath = constructUserSpacePath(account, folderPath);
				File userSpaceDir = new File(userSpacePath);

				if (userSpaceDir.exists() && userSpaceDir.isDirectory()) {
					File[] userSpaceFiles = userSpaceDir.listFiles((dir, name) -> isValidTemplateFile(name));
					if (userSpaceFiles != null) {
						for (File file : userSpaceFiles) {
							Map<String, Object> fileInfo = new HashMap<>();
							fileInfo.put("name", file.getName());
							// Paths are built with forward slashes, the same form the lock keys
							// and deleteOnServer calls use.
							fileInfo.put("path", folderPath + "/" + file.getName());
							files.add(fileInfo);
						}
					}
				}
			}

			// Get files from server if selected
			if (includeServer) {
				String serverPath = constructServerPath(account, folderPath);
				File serverDir = new File(serverPath);

				if (serverDir.exists() && serverDir.isDirectory()) {
					File[] serverFiles = serverDir.listFiles((dir, name) -> isValidTemplateFile(name));
					if (serverFiles != null) {
						for (File file : serverFiles) {
							Map<String, Object> fileInfo = new HashMap<>();
							fileInfo.put("name", file.getName());
							fileInfo.put("path", folderPath + "/" + file.getName());
							files.add(fileInfo);
						}
					}
				}
			}

		} catch (Exception e) {
			// Errors are logged and whatever was collected so far is returned, so a delete
			// continues with fewer files instead of failing.
			Log.error(DeployAPI.class, "Error getting folder files: " + e.getMessage(), e);
		}

		return files;
	}

	/**
	 * Get locked by user for a server file
	 * 
	 * @param filePath Relative file path used as lock key
	 * @return Username who locked the file, or null if not locked
	 */
	@Override
	public String getLockedByUser(String filePath) {
		// Looks up the owner of a lock in the shared lock node. The key must match the stored
		// form: lowercased, and ending in .json or .xml. For example, acme/orders/po becomes
		// acme/orders/po.json, while acme/orders/logo.png becomes acme/orders/logo.png.json. A
		// missing entry, the string null or an empty value means unlocked, and any exception is
		// logged and also gives null.
		try {
			Preferences prefs = Preferences.of("/bridgegate/client/transfer/locks");
			if (prefs == null) {
				return null;
			}

			// Format the key for lookup
			String lockKey = filePath;
			// The extension test ignores case, so PO.JSON keeps its extension and is then
			// lowercased with the rest of the key.
			if (!lockKey.toLowerCase().endsWith(".json") && !lockKey.toLowerCase().endsWith(".xml")) {
				lockKey = lockKey + ".json"; // Try .json first
			}

			// "null" is the default value, so an absent key and an explicit "null" entry are
			// treated alike.
			String lockStatus = prefs.get(lockKey.toLowerCase(), "null");
			if ("null".equals(lockStatus) || lockStatus.isEmpty()) {

				return null;
			}

			return lockStatus;

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error getting lock status: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Overloaded version that also tries the lock key with the account prefix
	 * (accountName/wfGroupName/subFolderName/fileName)
	 * 
	 * @param filePath Relative file path
	 * @param account  Account name to include in key
	 * @return Username who locked the file, or null if not locked
	 */
	public String getLockedByUser(String filePath, String account) {
		// Tries the key as given first, then with the account in front. For example,
		// orders/po.json with account acme is looked up as orders/po.json and then as
		// acme/orders/po.json. This lets deploy callers pass group-relative paths while locks stay
		// stored with the account prefix.
		try {
			Preferences prefs = Preferences.of("/bridgegate/client/transfer/locks");
			if (prefs == null) {
				return null;
			}

			// Format the key for lookup
			String lockKey = filePath;
			if (!lockKey.toLowerCase().endsWith(".json") && !lockKey.toLowerCase().endsWith(".xml")) {
				lockKey = lockKey + ".json"; // Try .json first
			}

			String lockStatus = prefs.get(lockKey.toLowerCase(), "null");
			if (!"null".equals(lockStatus) && !lockStatus.isEmpty()) {

				return lockStatus;
			}

			// If not found, try with account prefix
			String fullPath = account + "/" + lockKey;

			// The prefixed key gets the same .json suffix rule, because it is built from the
			// already adjusted key.
			lockStatus = prefs.get(fullPath.toLowerCase(), "null");
			if (!"null".equals(lockStatus) && !lockStatus.isEmpty()) {

				return lockStatus;
			}

			return null;

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error getting lock status: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Construct userspace file path properly
	 */
	private String constructUserSpacePath(String account, String relativePath) {
		// Resolves a path relative to the account inside the session user's userspace. The account
		// directory must lie strictly inside the accounts directory, which rejects an empty
		// account or one that normalizes upward. The full path may equal the account directory,
		// which covers an empty relative path, but may not leave it. A violation throws
		// IllegalArgumentException.
		String accountsDir = BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts";
		String accountDir = accountsDir + File.separator + account;
		String fullPath = accountDir + File.separator + relativePath;
		// The account is checked before the relative part, so a bad account fails even when the
		// relative path is harmless.
		checkWithin(accountsDir, accountDir, false);
		checkWithin(accountDir, fullPath, true);
		return fullPath;
	}

	/**
	 * Construct server file path properly
	 */
	private String constructServerPath(String account, String relativePath) {
		// Same two-step containment as constructUserSpacePath, applied to the shared server
		// account root.
		String accountRootDir = BridgeGateController.getInstance().getAccountRootDir();
		String accountDir = accountRootDir + File.separator + account;
		String fullPath = accountDir + File.separator + relativePath;
		checkWithin(accountRootDir, accountDir, false);
		checkWithin(accountDir, fullPath, true);
		return fullPath;
	}

	/**
	 * Ensure a path stays inside the given base folder
	 */
	private static void checkWithin(String baseDir, String path, boolean allowBase) {
		// Both paths are made absolute and normalized first, so segments such as .. are resolved
		// before comparing. Path.startsWith compares whole name elements: /data/acc is not inside
		// /data/a, but /data/a/b is.
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		// With allowBase false, the base itself is rejected too. For example, a relative path that
		// normalizes back to the account root fails.
		if (!target.startsWith(base) || (!allowBase && target.equals(base))) {
			throw new IllegalArgumentException("Invalid path: " + path);
		}
	}

	/**
	 * Get the part of the path starting at the account name
	 */
	private String getRelativePathFromAccount(String fullPath, String account) {
		// Find the account in the path and return the relative portion
		int accountIndex = fullPath.indexOf(account);
		// Returns the text from the first occurrence of the account name to the end. For example,
		// /root/accounts/acme/orders with acme gives acme/orders. The match is a plain substring
		// search and keeps the platform separators. If the account does not occur, the path is
		// returned unchanged.
		if (accountIndex != -1) {
			return fullPath.substring(accountIndex);
		}
		return fullPath;
	}

	/**
	 * Delete selected items from workflow groups, folders, and files with
	 * permission checks
	 * 
	 * @param selectedItems Array of items to delete
	 * @param userspace     Whether to delete from userspace
	 * @param server        Whether to delete from server
	 * @param account       Account name
	 * @param userSession   Current user session
	 * @param user          Current user
	 * @return service response
	 */
	public GenericServiceResponse deleteSelectedItems(List<Map<String, Object>> selectedItems, boolean userspace, boolean server, String account, String user, UserSession userSession) {
		// Body-driven delete used by the dispatcher, with paths relative to the account. Files are
		// lock-checked and then removed from userspace through removeFromUserSpace and from the
		// server through deleteOnServer. Folders and groups are emptied recursively by
		// deleteFolderContents in each selected tree. Any entry in errors, including one from
		// inside a folder, makes the response FAILED.
		String username = userSession.getUser();
		User currentUser = getUserWithPermissions(username);
		if (currentUser == null) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED);
		}

		boolean isAdmin = PermissionUtils.hasAdminRights(currentUser);
		List<Map<String, Object>> results = new ArrayList<>();
		List<String> errors = new ArrayList<>();

		for (Map<String, Object> item : selectedItems) {
			String name = (String) item.get("name");
			String relativePath = (String) item.get("path");
			String type = (String) item.get("type");
			// When set, subfolders are left untouched
			boolean isWorkflowOnly = (Boolean) item.getOrDefault("workflow_only", false);

			// workflow_only is read before this item's try block. A non-Boolean value throws
			// ClassCastException out of the method and fails the whole request in the dispatcher's
			// catch.
			Map<String, Object> result = new HashMap<>();
			result.put("name", name);
			result.put("path", relativePath);
			result.put("type", type);

			try {
				if ("file".equals(type)) {
					// Check lock status
					String lockedBy = getLockedByUser(account + "/" + relativePath);
					// The lock check uses the account-prefixed path. The owner of the lock and
					// admins pass; anyone else gets an error and the item is skipped, with no
					// entry added to results.
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						continue;
					}

					// Delete from userspace if selected
					if (userspace) {
						// Throws for paths outside the account, which the item's catch reports as
						// an error.
						String userSpacePath = constructUserSpacePath(account, relativePath);
						File userSpaceFile = new File(userSpacePath);
						if (userSpaceFile.exists()) {
							try {
								// removeFromUserSpace gets the parent directory relative to the
								// account and the item name from the request, not the name on
								// disk.
								String dirPath = getRelativePathFromAccount(userSpaceFile.getParent(), account);
								removeFromUserSpace(dirPath, name, userSession);
								result.put("userspace_deleted", true);
							} catch (Exception e) {
								result.put("userspace_deleted", false);
								result.put("userspace_error", LocalizedText.getLocalizedString("ERR_FAILED_DELETE_USERSPACE"));
								result.put("userspace_error", LocalizedText.getLocalizedString("ERR_FAILED_DELETE_USERSPACE"));
								errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FAILED_DELETE_USERSPACE"));
							}
						}
					}

					// Delete from server if selected
					if (server) {
						// deleteOnServer is only tried when the file exists on the server; a
						// missing server file leaves server_deleted unset.
						String serverPath = constructServerPath(account, relativePath);
						File serverFile = new File(serverPath);
						if (serverFile.exists()) {
							// The user from the request body, not the session user, is passed as
							// the acting user here.
							if (deleteOnServer(relativePath, account, user)) {
								result.put("server_deleted", true);
							} else {
								result.put("server_deleted", false);
								result.put("server_error", LocalizedText.getLocalizedString("ERR_FAILED_DELETE_SERVER"));
								errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FAILED_DELETE_SERVER"));
							}
						}
					}

					// Reached whenever nothing threw. Individual tree failures are visible in the
					// *_deleted and *_error fields.
					result.put("status", "success");

				} else if ("template_folder".equals(type) || "workflow_group".equals(type)) {
					// Handle folder deletion
					String userSpacePath = constructUserSpacePath(account, relativePath);
					// Both paths are built and validated even if only one tree is selected, so an
					// invalid path fails the item either way.
					String serverPath = constructServerPath(account, relativePath);

					// Counts from both trees are summed. Precedence when choosing the status:
					// locked files together with deletions give partial_success, only locked files
					// give warning, then any failure gives error, and otherwise success, which
					// includes folders with nothing in them. For example, 3 deleted and 1 locked
					// gives partial_success.
					int totalDeletedCount = 0;
					int totalLockedCount = 0;
					int totalFailedCount = 0;
					List<String> allLockedFiles = new ArrayList<>();

					// Delete from userspace if selected
					if (userspace) {
						File userSpaceFolder = new File(userSpacePath);
						if (userSpaceFolder.exists()) {
							// Pass isWorkflowOnly flag to deleteFolderContents
							Map<String, Object> userSpaceStats = deleteFolderContents(userSpaceFolder, username, isAdmin, errors, true, account, userSession, isWorkflowOnly);
							// The stats map always holds all three integer counts and the locked
							// file list, so these casts do not fail.
							totalDeletedCount += (int) userSpaceStats.get("deletedCount");
							totalLockedCount += (int) userSpaceStats.get("lockedCount");
							totalFailedCount += (int) userSpaceStats.get("failedCount");
							allLockedFiles.addAll((List<String>) userSpaceStats.get("lockedFiles"));
							result.put("userspace_deleted", true);
						}
					}

					// Delete from server if selected
					if (server) {
						File serverFolder = new File(serverPath);
						if (serverFolder.exists()) {
							// Pass isWorkflowOnly flag to deleteFolderContents
							Map<String, Object> serverStats = deleteFolderContents(serverFolder, username, isAdmin, errors, false, account, userSession, isWorkflowOnly);
							totalDeletedCount += (int) serverStats.get("deletedCount");
							totalLockedCount += (int) serverStats.get("lockedCount");
							totalFailedCount += (int) serverStats.get("failedCount");
							allLockedFiles.addAll((List<String>) serverStats.get("lockedFiles"));
							result.put("server_deleted", true);
						}
					}

					// Combined status logic with better messages
					if (totalLockedCount > 0 && totalDeletedCount > 0) {
						// Got some files, but some were locked
						result.put("status", "partial_success");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_FOLDER_DELETE_PARTIAL"));

						result.put("message", dt.getText());
						result.put("deleted_count", totalDeletedCount);
						result.put("locked_count", totalLockedCount);
						result.put("locked_files", allLockedFiles);
					} else if (totalLockedCount > 0 && totalDeletedCount == 0) {
						// Everything was locked
						result.put("status", "warning");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_FOLDER_DELETE_ALL_LOCKED"));
						result.put("message", dt.getText());
						result.put("locked_count", totalLockedCount);
						result.put("locked_files", allLockedFiles);
					} else if (totalFailedCount > 0) {
						// Some other failures occurred
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FOLDER_DELETE_FAILED"));
					} else {
						// Success - all files deleted
						result.put("status", "success");
						result.put("message", LocalizedText.getLocalizedString("MSG_FOLDER_DELETE_SUCCESS_ALL"));
						result.put("deleted_count", totalDeletedCount);
					}
				}

			} catch (Exception e) {
				// Exceptions from path checks or folder processing mark only this item; the loop
				// continues with the next one.
				result.put("status", "error");
				result.put("message", e.getMessage());
				errors.add(name + ": " + e.getMessage());
			}

			// Items whose type is neither file nor folder nor group still get a result, holding
			// only name, path and type.
			results.add(result);
		}

		Map<String, Object> response = new HashMap<>();
		response.put("results", results);
		if (!errors.isEmpty()) {
			response.put("errors", errors);
		}

		// The message is empty; the client reads results and errors for detail.
		return new GenericServiceResponse("", response, errors.isEmpty() ? ResponseStatus.SUCCESS : ResponseStatus.FAILED);
	}

	/**
	 * Helper method to recursively delete folder contents
	 */
	private Map<String, Object> deleteFolderContents(File folder, String username, boolean isAdmin, List<String> errors, boolean isUserSpace, String account, UserSession userSession) {
		// Used for recursion into subdirectories. Because it passes false, once a subdirectory is
		// entered everything beneath it is processed.
		return deleteFolderContents(folder, username, isAdmin, errors, isUserSpace, account, userSession, false);
	}

	/**
	 * Helper method to recursively delete folder contents with workflow_only flag
	 * support
	 */
	private Map<String, Object> deleteFolderContents(File folder, String username, boolean isAdmin, List<String> errors, boolean isUserSpace, String account, UserSession userSession,
			boolean isWorkflowOnly) {
		// Empties a folder depth-first in one tree and then removes the folder itself. Errors are
		// appended to the caller's shared list, and the returned map carries deletedCount,
		// lockedCount, failedCount and lockedFiles for the caller to sum.
		Map<String, Object> stats = new HashMap<>();
		int deletedCount = 0;
		int lockedCount = 0;
		int failedCount = 0;
		List<String> lockedFiles = new ArrayList<>();

		// A null listing, which happens when the path is not a directory or cannot be read, skips
		// straight to removing the folder.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				// With workflow_only set, subdirectories such as inbound_templates are left alone
				// and only files directly in the folder are deleted.
				if (file.isDirectory()) {
					// Subdirectories are skipped when deleting workflows only
					if (!isWorkflowOnly) {
						// Normal deletion - process all subdirectories
						Map<String, Object> subStats = deleteFolderContents(file, username, isAdmin, errors, isUserSpace, account, userSession);
						// Counts from subfolders are added, so the caller sees totals for the
						// whole tree.
						deletedCount += (int) subStats.get("deletedCount");
						lockedCount += (int) subStats.get("lockedCount");
						failedCount += (int) subStats.get("failedCount");
						lockedFiles.addAll((List<String>) subStats.get("lockedFiles"));
					}
				} else {
					// It's a file - delete it
					if (isUserSpace) {
						// Userspace files are removed without a lock check; locks guard only
						// server copies.
						try {
							String dirPath = getRelativePathFromAccount(file.getParent(), account);

							removeFromUserSpace(dirPath, file.getName(), userSession);
							deletedCount++;
						} catch (Exception e) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_DELETE_FILE"));
							dt.setNextPlaceHolder(e.getMessage());
							errors.add(file.getName() + ": " + dt.getText());
							failedCount++;
						}
					} else {
						// Server deletion logic
						String relativeFilePath = getRelativePathFromAccount(file.getPath(), account);
						// The server lock key is the path from the account onward, built from the
						// file's actual location.
						String lockedBy = getLockedByUser(relativeFilePath);
						if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_LOCKED_BY"));
							dt.setNextPlaceHolder(lockedBy);
							errors.add(file.getName() + ": " + dt.getText());
							lockedCount++;
							lockedFiles.add(file.getName());
						} else {
							try {
								// The boolean result of deleteOnServer is not checked, so only an
								// exception counts as a failure.
								deleteOnServer(relativeFilePath, account, username);
								deletedCount++;
							} catch (Exception e) {
								DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_DELETE_FILE"));
								dt.setNextPlaceHolder(e.getMessage());
								errors.add(file.getName() + ": " + dt.getText());
								failedCount++;
							}
						}
					}
				}
			}
		}

		// Delete the folder itself; on the server only when it is empty
		try {
			// The userspace folder is always passed to deleteFileFromAllServers, even in
			// workflow_only mode and even after file failures.
			if (isUserSpace) {
				String dirPath = getRelativePathFromAccount(folder.getParent(), account);
				SystemManager.getFileEJB().deleteFileFromAllServers(dirPath + File.separator + folder.getName(), userSession.getUser(), 6);
			} else {
				File[] remainingFiles = folder.listFiles();
				// The server folder is removed only when nothing is left in it and workflow_only
				// is off, so locked or failed files keep their folder. A null listing throws here
				// and counts as a failure.
				if (remainingFiles.length == 0 && !isWorkflowOnly) {
					// Folder is empty, remove it from server
					String relativeFolderPath = getRelativePathFromAccount(folder.getPath(), account);
					deleteOnServer(relativeFolderPath, account, username);
				}
			}
		} catch (Exception e) {
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_DELETE_FOLDER"));
			dt.setNextPlaceHolder(e.getMessage());
			errors.add(folder.getName() + ": " + dt.getText());
			// One failure is counted for the folder itself, on top of any file failures.
			failedCount++;
		}

		stats.put("deletedCount", deletedCount);
		stats.put("lockedCount", lockedCount);
		stats.put("failedCount", failedCount);
		stats.put("lockedFiles", lockedFiles);

		return stats;
	}

	/**
	 * Lock selected items (files or folders)
	 * 
	 * @param selectedItems Array of items to lock
	 * @param account       Account name
	 * @return service response
	 */
	public GenericServiceResponse lockSelectedItems(List<Map<String, Object>> selectedItems, String account, String user, UserSession userSession) {
		// Locks files by their paths relative to the account, as sent in selectedItems. Folders
		// and groups are walked on the server tree and every file in them is locked. The lock
		// owner is always the session user; the user parameter is not used. Any error makes the
		// response FAILED.
		String username = userSession.getUser();
		User currentUser = getUserWithPermissions(username);
		if (currentUser == null) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED);
		}

		// Admins may lock over another user's lock as far as this check is concerned;
		// DeployAPIService can still refuse.
		boolean isAdmin = PermissionUtils.hasAdminRights(currentUser);
		List<Map<String, Object>> results = new ArrayList<>();
		List<String> errors = new ArrayList<>();

		for (Map<String, Object> item : selectedItems) {
			String name = (String) item.get("name");
			String relativePath = (String) item.get("path");
			String type = (String) item.get("type");

			Map<String, Object> result = new HashMap<>();
			result.put("name", name);
			result.put("path", relativePath);
			result.put("type", type);

			try {
				if ("file".equals(type)) {
					// Check if already locked by another user
					String lockedBy = getLockedByUser(relativePath);
					// Items refused here are skipped with continue and do not appear in results,
					// only in errors.
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						continue;
					}

					// Lock the file using the DeployAPIService method
					String fileKey = relativePath;
					// The key is the item path unchanged, so it must already start with the
					// account to match the keys that listings read.
					GenericServiceResponse lockResp = new com.norsalor.bridgegate.workbenchAPI.service.DeployAPIService().lockTemplate(fileKey, username, userSession);

					if (lockResp.getResponseStatus() == ResponseStatus.SUCCESS) {
						result.put("status", "success");
						result.put("lockStatus", "LOCKED");
						result.put("lockedBy", username);
					} else {
						result.put("status", "error");
						result.put("message", lockResp.getMsg());
						errors.add(name + ": " + lockResp.getMsg());
					}

				} else if ("template_folder".equals(type) || "workflow_group".equals(type)) {
					// For folders, we need to lock all files within them
					String serverPath = constructServerPath(account, relativePath);
					// Folder locking walks the server tree only, so folders that exist only in
					// userspace return ERR_FOLDER_NOT_FOUND.
					File serverFolder = new File(serverPath);

					if (serverFolder.exists()) {
						List<String> folderErrors = new ArrayList<>();
						// Keys for the files inside come from their on-disk paths starting at the
						// account.
						lockFolderContents(serverFolder, username, isAdmin, folderErrors, account, userSession);

						if (folderErrors.isEmpty()) {
							result.put("status", "success");
							result.put("lockStatus", "LOCKED");
							result.put("lockedBy", username);

						} else {
							// partial_success still copies the file errors into the shared list,
							// so the overall response is FAILED.
							result.put("status", "partial_success");
							result.put("errors", folderErrors);
							errors.addAll(folderErrors);
						}
					} else {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND"));
						errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND"));
					}
				}

			} catch (Exception e) {
				result.put("status", "error");
				result.put("message", e.getMessage());
				errors.add(name + ": " + e.getMessage());
			}

			results.add(result);
		}

		Map<String, Object> response = new HashMap<>();
		response.put("results", results);
		if (!errors.isEmpty()) {
			response.put("errors", errors);
		}

		// The status depends only on whether errors is empty.
		return new GenericServiceResponse("", response, errors.isEmpty() ? ResponseStatus.SUCCESS : ResponseStatus.FAILED);
	}

	/**
	 * Unlock selected items (files or folders)
	 * 
	 * @param selectedItems Array of items to unlock
	 * @param account       Account name
	 * @return service response
	 */
	public GenericServiceResponse unlockSelectedItems(List<Map<String, Object>> selectedItems, String account, String user, UserSession userSession) {
		// Mirror of lockSelectedItems calling unlockTemplate. Admins may release another user's
		// lock; other users are refused when the lock belongs to someone else.
		String username = userSession.getUser();
		User currentUser = getUserWithPermissions(username);
		if (currentUser == null) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED);
		}

		boolean isAdmin = PermissionUtils.hasAdminRights(currentUser);
		List<Map<String, Object>> results = new ArrayList<>();
		List<String> errors = new ArrayList<>();

		for (Map<String, Object> item : selectedItems) {
			String name = (String) item.get("name");
			String relativePath = (String) item.get("path");
			String type = (String) item.get("type");

			Map<String, Object> result = new HashMap<>();
			result.put("name", name);
			result.put("path", relativePath);
			result.put("type", type);

			try {
				if ("file".equals(type)) {
					// Check if locked by another user (but allow admin to unlock)
					String lockedBy = getLockedByUser(relativePath);
					// An unlocked file passes this check, so unlocking it is left to the service's
					// own rules.
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						continue;
					}

					// Unlock the file using the DeployAPIService method
					String fileKey = relativePath;
					// As with locking, the service receives the path as sent and the session user.
					GenericServiceResponse unlockResp = new com.norsalor.bridgegate.workbenchAPI.service.DeployAPIService().unlockTemplate(fileKey, username, userSession);

					if (unlockResp.getResponseStatus() == ResponseStatus.SUCCESS) {
						result.put("status", "success");
						result.put("lockStatus", "UNLOCKED");
						result.put("lockedBy", "");

					} else {
						result.put("status", "error");
						result.put("message", unlockResp.getMsg());
						errors.add(name + ": " + unlockResp.getMsg());
					}

				} else if ("template_folder".equals(type) || "workflow_group".equals(type)) {
					// For folders, we need to unlock all files within them
					String serverPath = constructServerPath(account, relativePath);
					File serverFolder = new File(serverPath);

					if (serverFolder.exists()) {
						List<String> folderErrors = new ArrayList<>();
						// Walks the server folder recursively and releases every file's lock,
						// collecting per-file errors.
						unlockFolderContents(serverFolder, username, isAdmin, folderErrors, account, userSession);

						if (folderErrors.isEmpty()) {
							result.put("status", "success");
							result.put("lockStatus", "UNLOCKED");
							result.put("lockedBy", "");

						} else {
							result.put("status", "partial_success");
							result.put("errors", folderErrors);
							errors.addAll(folderErrors);
						}
					} else {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND"));
						errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND"));
					}
				}

			} catch (Exception e) {
				result.put("status", "error");
				result.put("message", e.getMessage());
				errors.add(name + ": " + e.getMessage());
			}

			results.add(result);
		}

		Map<String, Object> response = new HashMap<>();
		response.put("results", results);
		if (!errors.isEmpty()) {
			response.put("errors", errors);
		}

		return new GenericServiceResponse("", response, errors.isEmpty() ? ResponseStatus.SUCCESS : ResponseStatus.FAILED);
	}

	/**
	 * Helper method to recursively lock folder contents
	 */
	private void lockFolderContents(File folder, String username, boolean isAdmin, List<String> errors, String account, UserSession userSession) {
		// Locks every regular file below the folder, recursing depth-first. Unlike the listings,
		// there is no extension filter, so images and other files are locked too. Failures are
		// only appended to errors, and nothing is returned.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Recursively lock subdirectories
					lockFolderContents(file, username, isAdmin, errors, account, userSession);
				} else {
					// Turns the on-disk path into the account-relative key, keeping platform
					// separators.
					String relativeFilePath = getRelativePathFromAccount(file.getPath(), account);
					// Check if already locked by another user
					String lockedBy = getLockedByUser(relativeFilePath);
					// Files locked by another user are reported and skipped unless the caller is
					// an admin.
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						errors.add(file.getName() + ": " + dt.getText());

					} else {
						try {
							String fileKey = relativeFilePath;

							GenericServiceResponse lockResp = new com.norsalor.bridgegate.workbenchAPI.service.DeployAPIService().lockTemplate(fileKey, username, userSession);
							// A non-success response adds an error naming the file; an exception
							// adds one carrying the exception message.
							if (lockResp.getResponseStatus() != ResponseStatus.SUCCESS) {
								DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_LOCK_FILE"));
								dt.setNextPlaceHolder(file.getName());
								errors.add(dt.getText());
							}

						} catch (Exception e) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_LOCK_FILE"));
							dt.setNextPlaceHolder(e.getMessage());
							errors.add(file.getName() + ": " + dt.getText());
						}
					}
				}
			}
		}
	}

	/**
	 * Helper method to recursively unlock folder contents
	 */
	private void unlockFolderContents(File folder, String username, boolean isAdmin, List<String> errors, String account, UserSession userSession) {
		// Unlocks every regular file below the folder, depth-first, with the same owner and admin
		// rule as unlockSelectedItems.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Recursively unlock subdirectories
					unlockFolderContents(file, username, isAdmin, errors, account, userSession);
				} else {
					String relativeFilePath = getRelativePathFromAccount(file.getPath(), account);
					// Check if locked by another user (but allow admin to unlock)
					String lockedBy = getLockedByUser(relativeFilePath);
					// Only another user's lock blocks a non-admin; an unlocked file goes to the
					// service.
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						errors.add(file.getName() + ": " + dt.getText());

					} else {
						try {
							String fileKey = relativeFilePath;
							GenericServiceResponse unlockResp = new com.norsalor.bridgegate.workbenchAPI.service.DeployAPIService().unlockTemplate(fileKey, username, userSession);
							if (unlockResp.getResponseStatus() != ResponseStatus.SUCCESS) {
								DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_UNLOCK_FILE"));
								dt.setNextPlaceHolder(file.getName());
								errors.add(dt.getText());
							}

						} catch (Exception e) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_UNLOCK_FILE"));
							dt.setNextPlaceHolder(e.getMessage());
							errors.add(file.getName() + ": " + dt.getText());
						}
					}
				}
			}
		}
	}

	/**
	 * Deploy selected items from userspace to server
	 * 
	 * @param selectedItems Array of items to deploy
	 * @param account       Account name
	 * @param user          Current user
	 * @param comment       Deployment comment
	 * @param userSession   User session
	 * @param overwrite     Whether to overwrite newer files on server
	 * @return service response
	 */
	public GenericServiceResponse deploySelectedItemsToServer(List<Map<String, Object>> selectedItems, String account, String user, String comment, UserSession userSession, boolean overwrite) {
		// Copies userspace files to the server. Paths in selectedItems are relative to the
		// account. Each file is lock-checked, version-checked unless overwrite is set, saved with
		// deployFileToServer, and then removed from userspace. Results carry per-item status, a
		// summary of counts, and blockedFiles for version conflicts the client can retry with
		// overwrite.
		String username = userSession.getUser();
		User currentUser = getUserWithPermissions(username);
		if (currentUser == null) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED);
		}

		boolean isAdmin = PermissionUtils.hasAdminRights(currentUser);
		// One timestamp id is shared by every file saved in this request, which ties them together
		// in saveToServer.
		String groupId = String.valueOf(System.currentTimeMillis());
		List<Map<String, Object>> results = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		List<Map<String, Object>> blockedFiles = new ArrayList<>();

		// Track which folders we've already fully processed
		Set<String> processedFolders = new HashSet<>();

		// Items are handled in the order sent. A file is skipped as already deployed only if a
		// folder containing it appeared earlier in the list.
		for (Map<String, Object> item : selectedItems) {
			String name = (String) item.get("name");
			String relativePath = (String) item.get("path");
			String type = (String) item.get("type");

			Map<String, Object> result = new HashMap<>();
			result.put("name", name);
			result.put("path", relativePath);
			result.put("type", type);

			try {
				if ("file".equals(type)) {
					// Check if this file was already deployed as part of a folder deployment
					boolean skipFile = false;
					// A prefix match with a trailing slash, so orders/inbound_templates covers
					// orders/inbound_templates/po.json but not orders/inbound_templates2/po.json.
					for (String processedFolder : processedFolders) {
						if (relativePath.startsWith(processedFolder + "/")) {
							// This file was already deployed as part of the folder
							result.put("status", "skipped");
							result.put("message", "File already deployed as part of folder: " + processedFolder);
							result.put("deployed", true);
							skipFile = true;
							break;
						}
					}

					if (skipFile) {
						results.add(result);
						continue;
					}

					// Check if locked by another user on server
					String lockedBy = getLockedByUser(relativePath, account);
					// Unlike delete and lock, there is no admin exception. A lock held by another
					// user blocks deployment for everyone, and such items are left out of results.
					if (lockedBy != null && !lockedBy.equals(username)) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						continue;
					}

					// VERSION CHECK: Compare template revision with server revision (only if not overwriting)
					if (!overwrite) {
						// The check runs only when the userspace file exists. A missing file skips
						// it and fails below with ERR_FILE_NOT_FOUND_USERSPACE.
						String userSpacePath = constructUserSpacePath(account, relativePath);
						File userSpaceFile = new File(userSpacePath);

						if (userSpaceFile.exists()) {
							// Extract revision ID from template file
							String templateRevisionId = extractRevisionIdFromTemplate(userSpaceFile);

							// Get server revision ID
							Log.debug(DeployAPI.class, "Checking version conflict for file: " + name + ", relativePath: " + relativePath + ", account: " + account);
							// relativePath is split as group first, so the item path is expected
							// in the form group/folder/file.
							String serverRevisionId = getServerRevisionIdFromDatabase(relativePath, account);

							// Compare template revision with server revision
							if (serverRevisionId != null && !serverRevisionId.isEmpty()) {
								try {
									int templateRev = Integer.parseInt(templateRevisionId);
									int serverRev = Integer.parseInt(serverRevisionId);

									// Only a strictly newer server revision blocks. For example,
									// template 3 against server 5 is blocked with
									// requiresOverwrite, while 5 against 5 proceeds. A null server
									// revision or a non-numeric value skips the check.
									if (serverRev > templateRev) {
										// Server has newer version, block deployment
										result.put("status", "blocked");
										result.put("deployed", false);
										result.put("templateRevisionId", templateRevisionId);
										result.put("serverRevisionId", serverRevisionId);
										result.put("requiresOverwrite", true);
										String errorMessage = String.format("Server has newer version (revision %d) than template (revision %d)", serverRev, templateRev);
										result.put("error", errorMessage);

										// Create detailed blocked file info
										Map<String, Object> blockedFileInfo = new HashMap<>();
										blockedFileInfo.put("name", name);
										blockedFileInfo.put("path", relativePath);
										blockedFileInfo.put("templateRevisionId", templateRevisionId);
										blockedFileInfo.put("serverRevisionId", serverRevisionId);
										blockedFileInfo.put("error", errorMessage);
										blockedFileInfo.put("requiresOverwrite", true);
										blockedFiles.add(blockedFileInfo);

										results.add(result);
										continue;
									}
								} catch (NumberFormatException e) {
									// Unparseable ids are only logged and the file deploys.
									Log.debug(DeployAPI.class, "Error parsing revision IDs for " + name + ": " + e.getMessage());
								}
							}
						}
					}

					// Deploy to server
					String userSpacePath = constructUserSpacePath(account, relativePath);
					File userSpaceFile = new File(userSpacePath);
					if (!userSpaceFile.exists()) {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FILE_NOT_FOUND_USERSPACE"));
						errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FILE_NOT_FOUND_USERSPACE"));
						continue;
					}

					// Success also removes the userspace copy, so a repeated deploy of the same
					// item reports it as not found.
					boolean deploySuccess = deployFileToServer(userSpaceFile, relativePath, account, user, comment, userSession, groupId);

					if (deploySuccess) {
						result.put("status", "success");
						result.put("deployed", true);
					} else {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FAILED_DEPLOY_FILE"));
						errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FAILED_DEPLOY_FILE"));
					}

				} else if ("template_folder".equals(type) || "workflow_group".equals(type)) {
					// For folders, we need to deploy all files within them
					String userSpacePath = constructUserSpacePath(account, relativePath);
					File userSpaceFolder = new File(userSpacePath);

					if (!userSpaceFolder.exists()) {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND_USERSPACE"));
						errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND_USERSPACE"));
						continue;
					}

					// Errors for files inside the folder, including version conflicts, go to
					// errors as text and never to blockedFiles. The folder entry itself is still
					// marked success.
					deployFolderContentsToServer(userSpaceFolder, relativePath, account, user, comment, username, isAdmin, errors, userSession, groupId, overwrite);

					// Mark this folder as processed
					processedFolders.add(relativePath);

					// Reached after the whole folder walk, regardless of how many files inside it
					// failed.
					result.put("status", "success");
					result.put("deployed", true);
				}

			} catch (Exception e) {
				result.put("status", "error");
				result.put("message", e.getMessage());
				errors.add(name + ": " + e.getMessage());
			}

			results.add(result);
		}

		Map<String, Object> response = new HashMap<>();
		response.put("results", results);
		if (!errors.isEmpty()) {
			response.put("errors", errors);
		}
		if (!blockedFiles.isEmpty()) {
			response.put("blockedFiles", blockedFiles);
		}

		// Always include summary statistics
		int totalFiles = results.size();
		// Counts are per entry in results, so a deployed folder counts once and skipped files
		// count only toward totalFiles. Error items that were skipped with continue are not in
		// results and are not counted.
		int deployedCount = 0;
		int blockedCount = 0;
		int failedCount = 0;

		// Count different types of results
		for (Map<String, Object> result : results) {
			// Statuses other than success, blocked and error, such as skipped, add to no count.
			String status = (String) result.get("status");
			if ("success".equals(status)) {
				deployedCount++;
			} else if ("blocked".equals(status)) {
				blockedCount++;
			} else if ("error".equals(status)) {
				failedCount++;
			}
			// skipped files are not counted in deployedCount
		}

		// Always add summary information
		Map<String, Object> summary = new HashMap<>();
		summary.put("totalFiles", totalFiles);
		summary.put("deployedCount", deployedCount);
		summary.put("blockedCount", blockedCount);
		summary.put("failedCount", failedCount);
		response.put("summary", summary);

		// Determine overall status based on results
		ResponseStatus overallStatus;
		// Precedence: any blocked item together with any deployed item gives SUCCESS even when
		// others failed. Blocked items alone give FAILED, then any failure gives FAILED. For
		// example, 2 deployed, 1 blocked and 1 failed gives SUCCESS.
		if (blockedCount > 0 && deployedCount > 0) {
			overallStatus = ResponseStatus.SUCCESS;
		} else if (blockedCount > 0 && deployedCount == 0) {
			overallStatus = ResponseStatus.FAILED;
		} else if (failedCount > 0) {
			overallStatus = ResponseStatus.FAILED;
		} else {
			overallStatus = ResponseStatus.SUCCESS;
		}

		// The message is empty; the client reads status, summary and blockedFiles.
		return new GenericServiceResponse("", response, overallStatus);
	}

	/**
	 * Deploy a single file to server
	 */
	private boolean deployFileToServer(File userSpaceFile, String relativePath, String account, String user, String comment, UserSession userSession, String groupId) {
		// Saves one userspace file to the server as a server-only save. On success it removes the
		// userspace copy, clears the unsaved-change marker in the session and invalidates the
		// cached template. Any exception is logged and returned as false, and the userspace copy
		// is kept.
		try {
			// Read file content and set it as upload data
			String fileContent = new String(java.nio.file.Files.readAllBytes(userSpaceFile.toPath()), java.nio.charset.StandardCharsets.UTF_8);
			// The content is not passed to saveToServer as an argument; it is placed in the
			// upload-data slot first, so this call must come before the save.
			setFileUploadData(fileContent);

			// Create request parameters for a server-only save
			HashMap<String, String> requestLocal = new HashMap<>();
			// These flags limit the save to the server tree, so the userspace copy is not written
			// back.
			requestLocal.put("is_server", "true");
			requestLocal.put("is_userspace", "false");

			// Save to server
			String serverPath = getRelativePathFromAccount(userSpaceFile.getParent(), account);
			// The target folder is the userspace parent from the account onward, for example
			// acme/orders/inbound_templates, so the server copy mirrors the userspace layout.
			boolean saveSuccess = saveToServer(serverPath, userSpaceFile.getName(), account, groupId, comment, userSession, requestLocal);

			if (saveSuccess) {
				// Remove the deployed file from userspace
				String dirPath = getRelativePathFromAccount(userSpaceFile.getParent(), account);
				// Runs only after a successful save, so a failed save never loses the user's copy.
				removeFromUserSpace(dirPath, userSpaceFile.getName(), userSession);

				// Clear dirty flag from user session
				String pathForUserSession = getRelativePathFromAccount(userSpaceFile.getPath(), account);
				// The session key is normalized with FileUtil.makePathConsistant so it matches how
				// the unsaved marker was stored.
				userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession));

				// Reload the appropriate cache based on file type
				String[] pathParts = relativePath.split("/");
				// The cache is invalidated only for paths with at least two segments. For example,
				// orders/inbound_templates/po.json gives group orders, type inbound and the action
				// deploy_inbound_template.
				if (pathParts.length >= 2) {
					String wfGroupName = pathParts[0];
					String templateName = userSpaceFile.getName();
					String templateType = determineTemplateType(relativePath);
					String action = "deploy_" + templateType + "_template";

					invalidateTemplateCache(account, wfGroupName, action, templateName);
				}
			}

			return saveSuccess;

		} catch (Exception e) {
			Log.error(this.getClass(), "Error deploying file to server: " + userSpaceFile.getPath() + " - " + e.getMessage(), e);
			// Returned as false so folder deploys can record the failure and go on to the next
			// file.
			return false;
		}
	}

	/**
	 * Helper method to recursively deploy folder contents to server; each file
	 * goes through deployFileToServer like a single file deployment
	 */
	private void deployFolderContentsToServer(File folder, String relativeFolderPath, String account, String user, String comment, String username, boolean isAdmin, List<String> errors,
			UserSession userSession, String groupId, boolean overwrite) {
		// Walks a userspace folder depth-first and sends each file through deployFileToServer,
		// building group-relative paths as it goes. Lock conflicts, newer server revisions and
		// failed saves become text in errors; nothing is returned.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Recursively deploy subdirectories
					String subFolderPath = relativeFolderPath + "/" + file.getName();
					// The relative path grows by one segment per level, for example orders then
					// orders/inbound_templates.
					deployFolderContentsToServer(file, subFolderPath, account, user, comment, username, isAdmin, errors, userSession, groupId, overwrite);
				} else {
					// Deploy individual file using the same method as single file deployment
					String relativeFilePath = relativeFolderPath + "/" + file.getName();
					// Check if locked by another user on server
					String lockedBy = getLockedByUser(relativeFilePath, account);
					// Uses the lookup that also tries the account-prefixed key. As for single
					// files, there is no admin exception.
					if (lockedBy != null && !lockedBy.equals(username)) {
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						errors.add(file.getName() + ": " + dt.getText());
					} else {
						// VERSION CHECK: Compare template revision with server revision (only if not overwriting)
						if (!overwrite) {
							try {
								// Applied to every file type; files that are not JSON read as
								// revision 1.
								String templateRevisionId = extractRevisionIdFromTemplate(file);
								String serverRevisionId = getServerRevisionIdFromDatabase(relativeFilePath, account);

								if (serverRevisionId != null && !serverRevisionId.isEmpty()) {
									try {
										int templateRev = Integer.parseInt(templateRevisionId);
										int serverRev = Integer.parseInt(serverRevisionId);

										// Same rule as for single files: only a strictly newer
										// server revision skips the file.
										if (serverRev > templateRev) {
											// Server has newer version, skip deployment
											String errorMessage = String.format("Server has newer version (revision %d) than template (revision %d)", serverRev, templateRev);
											errors.add(file.getName() + ": " + errorMessage);
											// Skipped files are reported only as text in errors,
											// not as blocked entries.
											continue; // Skip this file
										}
									} catch (NumberFormatException e) {
										Log.debug(DeployAPI.class, "Error parsing revision IDs for " + file.getName() + ": " + e.getMessage());
									}
								}
							} catch (Exception e) {
								Log.debug(DeployAPI.class, "Error checking version conflict for " + file.getName() + ": " + e.getMessage());
							}
						}

						try {
							// Use the same deployFileToServer method for consistency
							boolean deploySuccess = deployFileToServer(file, relativeFilePath, account, user, comment, userSession, groupId);
							// Both a false result and an exception add an error, and the walk
							// continues.
							if (!deploySuccess) {
								DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_DEPLOY_FILE"));
								dt.setNextPlaceHolder(file.getName());
								errors.add(dt.getText());
							}
						} catch (Exception e) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_DEPLOY_FILE"));
							dt.setNextPlaceHolder(e.getMessage());
							errors.add(file.getName() + ": " + dt.getText());
						}
					}
				}
			}
		}
	}

	/**
	 * Determine template type based on file path
	 */
	private String determineTemplateType(String filePath) {
		// Matches whole segments by requiring slashes on both sides. For example,
		// orders/inbound_templates/po.json gives inbound, while a path that starts with
		// inbound_templates/ and has no group before it gives workflow.
		if (filePath.contains("/inbound_templates/")) {
			return "inbound";
		} else if (filePath.contains("/outbound_templates/")) {
			return "outbound";
		} else if (filePath.contains("/schedule_templates/")) {
			return "schedule";
		} else {
			return "workflow";
		}
	}

	/**
	 * Check if the file is a workflow definition file
	 */
	private boolean isWorkflowFile(String fileName) {
		// Files that are typically workflow definitions
		return fileName.toLowerCase().endsWith(".json") && !fileName.toLowerCase().contains("inbound") && !fileName.toLowerCase().contains("outbound");
	}

	/**
	 * Invalidate workflow-related cache for a specific workflow
	 * 
	 * @param accountName   Account name
	 * @param wfGroupName   Workflow group name
	 * @param workflowName  Workflow name (with extension)
	 */
	private void invalidateWorkflowCache(String accountName, String wfGroupName, String workflowName) {
		// Clears one workflow from a cached workflow group and reloads that group. The name is
		// lowercased to match the map's keys. A group missing from the cache is only logged, and
		// any exception is logged and not rethrown.
		try {
			Log.debug(this.getClass(), "Invalidating workflow cache for: " + accountName + "/" + wfGroupName + "/" + workflowName);
			
			// Get the workflow group from cache
			BridgeGateController bc = BridgeGateController.getInstance();
			// The group comes from the controller's in-memory cache, so nothing is loaded from
			// disk when it is absent.
			WorkflowGroup wfGroup = bc.getWfGroupByName(accountName, wfGroupName);
			
			if (wfGroup != null) {
				// Remove this workflow from the cache before reloading
				if (wfGroup.getWorkFlowMap() != null) {
					Log.debug(this.getClass(), "Removing workflow '" + workflowName + "' from cache before reload...");
					// The entry is removed before reloadWfGroupMap, so the reload cannot keep the
					// stale cached definition.
					wfGroup.getWorkFlowMap().remove(workflowName.toLowerCase());
				}
				
				// Reload the workflow group map
				bc.reloadWfGroupMap(wfGroup);
				
				Log.debug(this.getClass(), "Successfully reloaded workflow group cache for: " + accountName + "/" + wfGroupName);
			} else {
				// Not an error: a group never loaded into the cache has nothing to invalidate.
				Log.debug(this.getClass(), "Workflow group not found in cache: " + accountName + "/" + wfGroupName);
			}
			
		} catch (Exception e) {
			Log.error(this.getClass(), "Error invalidating workflow cache for: " + accountName + "/" + wfGroupName + "/" + workflowName, e);
		}
	}

}
