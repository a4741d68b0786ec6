/*
 * Serves deploy-related requests for one account. It lists workflow groups, template folders and
 * files from the user's working copy and from the server account tree, exports the server's
 * templates as CSV, locks and unlocks templates, deletes selected items, and deploys working-copy
 * files to the server. handleRequest checks for a session and an account, then dispatches on the
 * "action" parameter. The JSON-body actions read a "selectedItems" array with Jackson and hand it
 * to a public batch method that returns a GenericServiceResponse. Listing builds one map per file
 * holding "userspace" and "server" metadata and merges the two sides by lowercase name. Lock
 * owners are read from one shared preferences node keyed by lowercase account-relative paths.
 * Deploy compares the revision id in the working file with the server's and refuses older files
 * unless overwrite is set.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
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
 * Relies on the inherited request map, userSession and JSON helpers such as getErrorJSON and
 * genericResponseToJson. Every response here is built from those, except the CSV export, which
 * returns raw text.
 */
public class DeployAPI extends BaseAPI {

	@Override
	public String handleRequest() {
		String action = request.get("action");
		String json = "";

		// Every action needs a logged-in session and a non-empty account, so both are checked
		// before dispatch.
		if(userSession == null) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}

		String account = request.get("account");

		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}

		// The service is only needed by the single-template lock and unlock branches; the batch
		// methods create their own DeployAPIService instances.
		DeployAPIService deployAPIService = new DeployAPIService();
		try {
			if ("list_templates".equals(action)) {
				json = listTemplates(account);
			} else if ("export_deploy_csv".equals(action)) {
				// Returned directly rather than through json, because a successful result is CSV
				// text and not JSON.
				return exportDeployToCsv(account);
			} else if ("get_folder_files".equals(action)) {
				json = getFolderFiles(account);
			} else if ("lock_template".equals(action)) {
				String wfGroup = request.get("wf_group_name");
				String folderPath = request.get("folder_path");
				String templateName = request.get("template_name");
				String user = request.get("user");
				if (StringUtils.isEmpty(wfGroup) || StringUtils.isEmpty(folderPath) || StringUtils.isEmpty(templateName) || StringUtils.isEmpty(user)) {
					return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
				}
				// The key is account-relative. For example, account "acct1", group "Orders",
				// folder "inbound_templates" and template "po.json" give
				// "acct1/Orders/inbound_templates/po.json". This is the same form the batch lock
				// and delete code passes to the service.
				String fileKey = account + "/" + wfGroup + "/" + folderPath + "/" + templateName;
				var resp = deployAPIService.lockTemplate(fileKey, user, userSession);
				json = genericResponseToJson(resp);
			} else if ("unlock_template".equals(action)) {
				String wfGroup = request.get("wf_group_name");
				String folderPath = request.get("folder_path");
				String templateName = request.get("template_name");
				String user = request.get("user");
				if (StringUtils.isEmpty(wfGroup) || StringUtils.isEmpty(folderPath) || StringUtils.isEmpty(templateName) || StringUtils.isEmpty(user)) {
					return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
				}
				// Built the same way as the lock key, so unlocking addresses the same entry that
				// lock_template created.
				String fileKey = account + "/" + wfGroup + "/" + folderPath + "/" + templateName;
				var resp = deployAPIService.unlockTemplate(fileKey, user, userSession);
				json = genericResponseToJson(resp);
			} else if ("lock_folder".equals(action)) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					// The body is expected to look like
					// {"selectedItems":[{name,path,type},...],"user":"..."}. If "user" is missing,
					// rootNode.get returns null, and the resulting exception is reported through
					// the catch below.
					JsonNode rootNode = mapper.readTree(getFileUploadData());
					List<Map<String, Object>> selectedItems = mapper.convertValue(rootNode.get("selectedItems"), new TypeReference<List<Map<String, Object>>>() {});
					// The batch lock method takes the lock for the session user; this body value
					// is passed along but is not what the lock is recorded under.
					String user = rootNode.get("user").asText();
					json = genericResponseToJson(lockSelectedItems(selectedItems, account, user, userSession));
				} catch (Exception e) {
					Log.error(getClass(), "Error processing lock request: " + e.getMessage(), e);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_PROCESSING_LOCK_REQUEST"));
					dt.setNextPlaceHolder(e.getMessage());
					return getErrorJSON(dt.getText());
				}
			} else if ("unlock_folder".equals(action)) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					JsonNode rootNode = mapper.readTree(getFileUploadData());
					List<Map<String, Object>> selectedItems = mapper.convertValue(rootNode.get("selectedItems"), new TypeReference<List<Map<String, Object>>>() {});
					String user = rootNode.get("user").asText();
					json = genericResponseToJson(unlockSelectedItems(selectedItems, account, user, userSession));
				} catch (Exception e) {
					Log.error(getClass(), "Error processing unlock request: " + e.getMessage(), e);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_PROCESSING_UNLOCK_REQUEST"));
					dt.setNextPlaceHolder(e.getMessage());
					return getErrorJSON(dt.getText());
				}
			} else if (ApiAction.DEPLOY_FOLDER_TO_SERVER.toString().equals(action)) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					JsonNode rootNode = mapper.readTree(getFileUploadData());
					List<Map<String, Object>> selectedItems = mapper.convertValue(rootNode.get("selectedItems"), new TypeReference<List<Map<String, Object>>>() {});
					String user = rootNode.get("user").asText();
					// Both fields are optional. A missing comment becomes "Deploy to Server", and
					// a missing overwrite means revision conflicts block the deploy.
					String comment = rootNode.has("comment") ? rootNode.get("comment").asText() : "Deploy to Server";
					// With overwrite false, deploySelectedItemsToServer pre-scans every selected
					// file and refuses the whole batch if any file is older than the server's
					// copy.
					boolean overwrite = rootNode.has("overwrite") ? rootNode.get("overwrite").asBoolean() : false;
					json = genericResponseToJson(deploySelectedItemsToServer(selectedItems, account, user, comment, userSession, overwrite));
				} catch (Exception e) {
					Log.error(getClass(), "Error processing deploy request: " + e.getMessage(), e);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_PROCESSING_DEPLOY_REQUEST"));
					dt.setNextPlaceHolder(e.getMessage());
					return getErrorJSON(dt.getText());
				}
			} else if (ApiAction.DELETE_SELECTED_ITEMS.toString().equals(action)) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					JsonNode rootNode = mapper.readTree(getFileUploadData());
					
					List<Map<String, Object>> selectedItems = mapper.convertValue(
						rootNode.get("selectedItems"),
						new TypeReference<List<Map<String, Object>>>() {}
					);
					// Unlike the deploy flags, userspace, server and user are required here. A
					// missing field makes rootNode.get return null and ends in the error response
					// below.
					boolean userspace = rootNode.get("userspace").asBoolean();
					boolean server = rootNode.get("server").asBoolean();
					String user = rootNode.get("user").asText();
					
					json = genericResponseToJson(deleteSelectedItems(selectedItems, userspace, server, account, user, userSession));
				} catch (Exception e) {
					Log.error(getClass(), "Error processing delete request: " + e.getMessage(), e);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_PROCESSING_DELETE_REQUEST"));
					dt.setNextPlaceHolder(e.getMessage());
					return getErrorJSON(dt.getText());
				}
			} else {
				// Unknown actions still return through the normal path, so they are not logged as
				// exceptions.
				json = getErrorJSON(LocalizedText.getLocalizedString("ERR_UNKNOWN_ACTION"));
			}

		} catch (Exception e) {
			// Failures that reach this point are logged at debug level with the action name, and
			// the caller sees only the general error message.
			Log.debug(DeployAPI.class,  action + ": " + e.getMessage());
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}

		return json;
	}

	/**
	 * Builds the tree: workflowGroups → templateFolders → optional files. Query flags default to
	 * userspace on, server off, include_files off and recursive off. A group or folder with no
	 * content is left out of the result entirely.
	 */
	private String listTemplates(String account) {
		try {
			// Boolean.parseBoolean treats anything other than a case-insensitive "true" as false.
			// So userspace=1 turns the userspace source off.
			boolean includeUserspace = Boolean.parseBoolean(request.getOrDefault("userspace", "true"));
			boolean includeServer = Boolean.parseBoolean(request.getOrDefault("server", "false"));
			boolean includeFiles = Boolean.parseBoolean(request.getOrDefault("include_files", "false"));
			boolean recursive = Boolean.parseBoolean(request.getOrDefault("recursive", "false"));
			String wfGroupFilterRaw = request.get("wfgroupname");
			// A blank or whitespace-only filter counts as no filter. Otherwise the trimmed value
			// is compared case-insensitively against directory names.
			final String wfGroupFilter = wfGroupFilterRaw != null && !wfGroupFilterRaw.trim().isEmpty() ? wfGroupFilterRaw.trim() : null;
			
			// At least one source is required, because with neither source every lookup below
			// would come back empty.
			if (!includeUserspace && !includeServer) {
				return getErrorJSON(LocalizedText.getLocalizedString("ERR_SELECT_USERSPACE_OR_SERVER"));
			}

			Map<String, Object> result = new HashMap<>();
			List<Map<String, Object>> folders = new ArrayList<>();

			// The HashSet merges group names found on both sides. The match is case-sensitive, so
			// "Orders" and "orders" would appear as two groups.
			Set<String> allWorkflowGroups = new HashSet<>();
			
			if (includeUserspace) {
				Set<String> userspaceGroups = getUserspaceWorkflowGroups(account, wfGroupFilter);
				allWorkflowGroups.addAll(userspaceGroups);
				Log.debug(DeployAPI.class, "Found " + userspaceGroups.size() + " workflow groups in userspace for account: " + account + (wfGroupFilter != null ? " (filtered by: " + wfGroupFilter + ")" : ""));
			}
			
			if (includeServer) {
				Set<String> serverGroups = getServerWorkflowGroups(account, wfGroupFilter);
				allWorkflowGroups.addAll(serverGroups);
				Log.debug(DeployAPI.class, "Found " + serverGroups.size() + " workflow groups on server for account: " + account + (wfGroupFilter != null ? " (filtered by: " + wfGroupFilter + ")" : ""));
			}
			
			Log.debug(DeployAPI.class, "Total workflow groups found: " + allWorkflowGroups.size());
			
			List<String> sortedWorkflowGroups = new ArrayList<>(allWorkflowGroups);
			// Sorting ignores case, so "alpha", "Beta" and "gamma" come out in that order rather
			// than with uppercase names first.
			sortedWorkflowGroups.sort(String.CASE_INSENSITIVE_ORDER);

			// No groups is a success with an empty list, not an error, so the caller can show an
			// empty tree.
			if (sortedWorkflowGroups.isEmpty()) {
				Log.debug(DeployAPI.class, "No workflow groups found for account: " + account + (wfGroupFilter != null ? " with filter: " + wfGroupFilter : ""));
				result.put("workflowGroups", new ArrayList<>());
				return genericResponseToJson(new GenericServiceResponse(
					LocalizedText.getLocalizedString("SUCCESS"),
					result,
					ResponseStatus.SUCCESS
				));
			}

			Connection hsqldbConnection = null;
			LocalRevisionHistory lrv = null;

			// One LocalRevisionHistory connection is opened for the whole listing and passed down
			// to every folder, so it is not reopened per folder. If it cannot be opened, null is
			// passed on, and getUserspaceTemplateFiles then opens and closes its own connection
			// for each folder.
			if (includeFiles && includeUserspace) {
				try {
					lrv = new LocalRevisionHistory(userSession.getUser());
					hsqldbConnection = lrv.getConnection();
					if (hsqldbConnection == null && lrv.wasConnectionLocked) {
						Log.debug(DeployAPI.class, "HSQLDB connection locked");
					}
				} catch (Exception ex) {
					Log.debug(DeployAPI.class, "Could not establish HSQLDB connection: " + ex.getMessage());
				}
			}

			for (String wfGroupName : sortedWorkflowGroups) {
				Map<String, Object> wfGroup = new HashMap<>();
				wfGroup.put("name", wfGroupName);
				wfGroup.put("type", "workflow_group");

				List<Map<String, Object>> templateFolders = new ArrayList<>();

				// The array holds pairs of display name and subfolder path. Workflows live
				// directly in the group directory, so their path is empty. The other three types
				// each have a same-named subfolder.
				String[] folderConfigs = {
					"workflows", "", 
					"inbound_templates", "inbound_templates", 
					"outbound_templates", "outbound_templates", 
					"schedules", "schedules"
				};

				// The loop steps by two so that i reads the display name and i + 1 reads its path.
				for (int i = 0; i < folderConfigs.length; i += 2) {
						String folderName = folderConfigs[i];
						String folderPath = folderConfigs[i + 1];
						Map<String, Object> folder = createTemplateFolderStructure(
							folderName,
							wfGroupName,
							account,
							folderPath,
							includeUserspace,
							includeServer
						);

						List<Map<String, Object>> files = null;
						if (includeFiles) {
							// The workflows folder is the group root, and its subdirectories
							// include inbound_templates, outbound_templates and schedules.
							// Recursing there would list those files a second time under
							// workflows, so the root is never recursive.
							boolean recurseForThisFolder = folderPath.isEmpty() ? false : recursive;
							files = getFilesForFolder(
								wfGroupName,
								account,
								folderPath,
								includeUserspace,
								includeServer,
								recurseForThisFolder,
								hsqldbConnection,
								lrv
							);
							folder.put("files", files);
						}

						// A folder is kept only if it has content. When files were loaded, content
						// means a non-empty list. Otherwise it comes from a count, taken flat for
						// the root and recursively for the other folders, for the same reason as
						// above.
						boolean hasContent = false;
						if (includeFiles) {
							hasContent = files != null && !files.isEmpty();
						} else {
							// createTemplateFolderStructure's fileCount counts only the top level.
							// A folder whose files all sit in subfolders is still listed, but with
							// a fileCount of 0.
							if (folderPath.isEmpty()) {
								hasContent = getTemplateFileCount(
									wfGroupName,
									account,
									folderPath,
									includeUserspace,
									includeServer
								) > 0;
							} else {
								hasContent = getTemplateFileCountRecursive(
									wfGroupName,
									account,
									folderPath,
									includeUserspace,
									includeServer
								) > 0;
							}
						}

						if (hasContent) {
							templateFolders.add(folder);
						}
				}

				// A group with no non-empty folder is dropped, so a directory that holds no
				// template files does not appear in the tree.
				if (!templateFolders.isEmpty()) {
					wfGroup.put("templateFolders", templateFolders);
					folders.add(wfGroup);
				}
			}

			// Closed only here, after all groups, because every folder call above shared this one
			// connection.
			if (hsqldbConnection != null) {
				try {
					hsqldbConnection.close();
				} catch (Exception ex) {
					Log.debug(DeployAPI.class, "Error closing HSQLDB connection: " + ex.getMessage());
				}
			}

			// The workflowGroups list keeps the case-insensitive group order, and each group's
			// folders keep the order of folderConfigs.
			result.put("workflowGroups", folders);
			return genericResponseToJson(new GenericServiceResponse(
				LocalizedText.getLocalizedString("SUCCESS"),
				result,
				ResponseStatus.SUCCESS
			));
		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error listing templates: " + e.getMessage(), e);
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_LISTING_TEMPLATES"));
		}
	}

	/**
	 * Collects the file maps for one folder from the enabled sources and merges them by lowercase
	 * name. With recursive set, it then appends the files of every subfolder found on either side.
	 * Each subfolder's files follow the current folder's sorted list, so the combined list is
	 * sorted only within each folder.
	 */
	private List<Map<String, Object>> getFilesForFolder(
		String wfGroupName,
		String account,
		String folderPath,
		boolean includeUserspace,
		boolean includeServer,
		boolean recursive,
		Connection hsqldbConnection,
		LocalRevisionHistory lrv
	) {
		List<Map<String, Object>> allFiles = new ArrayList<>();

		// The type comes from this exact folder path. A nested path such as
		// "inbound_templates/archive" does not match any known folder and is typed WORKFLOW.
		String templateType = getTemplateTypeFromFolderPath(folderPath);

		List<Map<String, Object>> userspaceFiles = new ArrayList<>();
		if (includeUserspace) {
			userspaceFiles = getUserspaceTemplateFiles(
				wfGroupName,
				account,
				folderPath,
				templateType,
				hsqldbConnection,
				lrv
			);
		}

		List<Map<String, Object>> serverFiles = new ArrayList<>();
		if (includeServer) {
			serverFiles = getServerTemplateFiles(
				wfGroupName,
				account,
				folderPath,
				templateType
			);
		}

		// The merge happens per folder, so files with the same name in different subfolders stay
		// separate entries. The file maps carry no folder path to tell them apart.
		List<Map<String, Object>> currentFolderFiles = mergeUserspaceAndServerFiles(
			userspaceFiles,
			serverFiles,
			includeUserspace,
			includeServer
		);
		allFiles.addAll(currentFolderFiles);

		// Subfolder paths come from both trees, so a subfolder that exists only on the server is
		// still walked for its server files.
		if (recursive) {
			List<String> subfolders = discoverSubfolderPaths(
				wfGroupName,
				account,
				folderPath,
				includeUserspace,
				includeServer
			);

			// Each recursive call passes true, so the whole subtree is walked. Each call receives
			// the shared connection rather than opening its own.
			for (String subfolderPath : subfolders) {
				List<Map<String, Object>> subfolderFiles = getFilesForFolder(
					wfGroupName,
					account,
					subfolderPath,
					includeUserspace,
					includeServer,
					true,
					hsqldbConnection,
					lrv
				);
				allFiles.addAll(subfolderFiles);
			}
		}

		return allFiles;
	}

	/**
	 * Returns the union of the immediate subdirectories under the folder in each enabled tree, as
	 * '/'-joined paths relative to the group. For example, "inbound_templates" with a child
	 * directory "archive" gives "inbound_templates/archive". The order follows a HashSet and is
	 * not specified.
	 */
	private List<String> discoverSubfolderPaths(
		String wfGroupName,
		String account,
		String folderPath,
		boolean includeUserspace,
		boolean includeServer
	) {
		// A set, so a subfolder present in both trees is walked only once.
		Set<String> subfolders = new HashSet<>();

		if (includeUserspace) {
			String userSpaceDir = BridgeGateController.getUserRootDir(userSession.getUser()) +
							   File.separator + "accounts" + File.separator + account +
							   File.separator + wfGroupName;
			if (!folderPath.isEmpty()) {
				userSpaceDir += File.separator + folderPath;
			}

			File dir = new File(userSpaceDir);
			if (dir.exists() && dir.isDirectory()) {
				File[] subDirs = dir.listFiles(File::isDirectory);
				if (subDirs != null) {
					for (File subDir : subDirs) {
						// An empty folderPath means the group root, so the child name alone is the
						// path. Otherwise the name is joined with '/' to match the form the
						// callers build.
						String subFolderPath = folderPath.isEmpty()
								   ? subDir.getName()
								   : folderPath + "/" + subDir.getName();
						subfolders.add(subFolderPath);
					}
				}
			}
		}

		if (includeServer) {
			String serverDir = BridgeGateController.getInstance().getAccountRootDir() +
							File.separator + account + File.separator + wfGroupName;
			if (!folderPath.isEmpty()) {
				serverDir += File.separator + folderPath;
			}

			File dir = new File(serverDir);
			if (dir.exists() && dir.isDirectory()) {
				File[] subDirs = dir.listFiles(File::isDirectory);
				if (subDirs != null) {
					for (File subDir : subDirs) {
						String subFolderPath = folderPath.isEmpty()
								   ? subDir.getName()
								   : folderPath + "/" + subDir.getName();
						subfolders.add(subFolderPath);
					}
				}
			}
		}

		return new ArrayList<>(subfolders);
	}

	/**
	 * Every directory directly under the user's accounts/<account> folder counts as a workflow
	 * group. A missing folder or an I/O failure gives an empty or partial set instead of an error.
	 */
	private Set<String> getUserspaceWorkflowGroups(String account, String wfGroupFilter) {
		Set<String> workflowGroups = new HashSet<>();
		
		try {
			String userSpaceDir = BridgeGateController.getUserRootDir(userSession.getUser()) +
							   File.separator + "accounts" + File.separator + account;
			File accountDir = new File(userSpaceDir);
			
			if (!accountDir.exists() || !accountDir.isDirectory()) {
				Log.debug(DeployAPI.class, "Userspace account directory does not exist: " + userSpaceDir);
				return workflowGroups;
			}
			
			// listFiles returns null when the directory cannot be read. That case and an empty
			// result both end the scan with no groups.
			File[] wfgDirs = accountDir.listFiles(File::isDirectory);
			if (wfgDirs == null || wfgDirs.length == 0) {
				Log.debug(DeployAPI.class, "No workflow group directories found in: " + userSpaceDir);
				return workflowGroups;
			}
			
			Log.debug(DeployAPI.class, "Scanning " + wfgDirs.length + " directories in userspace for workflow groups");
			
			for (File wfgDir : wfgDirs) {
				String wfgName = wfgDir.getName();
				
				// The filter is an exact case-insensitive name match, not a substring match.
				// "orders" matches "Orders" but not "Orders2".
				if (wfGroupFilter != null && !wfgName.equalsIgnoreCase(wfGroupFilter)) {
					Log.debug(DeployAPI.class, "Skipping workflow group (filter mismatch): " + wfgName + " (filter: " + wfGroupFilter + ")");
					continue;
				}
				
				workflowGroups.add(wfgName);
				Log.debug(DeployAPI.class, "Added workflow group from userspace: " + wfgName);
			}
			
		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error reading userspace workflow groups: " + e.getMessage(), e);
		}
		
		return workflowGroups;
	}

	/**
	 * Does the same scan as the userspace version, but under the server account root. Here the
	 * account folder sits directly under that root, with no "accounts" segment.
	 */
	private Set<String> getServerWorkflowGroups(String account, String wfGroupFilter) {
		Set<String> workflowGroups = new HashSet<>();
		
		try {
			String serverAccountDir = BridgeGateController.getInstance().getAccountRootDir() +
							   File.separator + account;
			File accountDir = new File(serverAccountDir);
			
			if (!accountDir.exists() || !accountDir.isDirectory()) {
				Log.debug(DeployAPI.class, "Server account directory does not exist: " + serverAccountDir);
				return workflowGroups;
			}
			
			File[] wfgDirs = accountDir.listFiles(File::isDirectory);
			if (wfgDirs == null || wfgDirs.length == 0) {
				Log.debug(DeployAPI.class, "No workflow group directories found in: " + serverAccountDir);
				return workflowGroups;
			}
			
			Log.debug(DeployAPI.class, "Scanning " + wfgDirs.length + " directories on server for workflow groups");
			
			for (File wfgDir : wfgDirs) {
				String wfgName = wfgDir.getName();
				
				if (wfGroupFilter != null && !wfgName.equalsIgnoreCase(wfGroupFilter)) {
					Log.debug(DeployAPI.class, "Skipping workflow group (filter mismatch): " + wfgName + " (filter: " + wfGroupFilter + ")");
					continue;
				}
				
				workflowGroups.add(wfgName);
				Log.debug(DeployAPI.class, "Added workflow group from server: " + wfgName);
			}
			
		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error reading server workflow groups: " + e.getMessage(), e);
		}
		
		return workflowGroups;
	}

	/**
	 * Lists one folder without recursion. A missing folder_path means the group root, where the
	 * workflow files live. This uses the four-argument userspace lister, which opens and closes
	 * its own revision connection.
	 */
	private String getFolderFiles(String account) {
		try {
			String wfGroupName = request.get("wf_group_name");
			String folderPath = request.get("folder_path");
			boolean includeUserspace = Boolean.parseBoolean(request.getOrDefault("userspace", "true"));
			boolean includeServer = Boolean.parseBoolean(request.getOrDefault("server", "false"));

			if (StringUtils.isEmpty(wfGroupName)) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WFG"));
			}

			// The null check is repeated at each use because folderPath itself stays null. Only
			// the derived values replace it with the empty string.
			String templateType = getTemplateTypeFromFolderPath(folderPath != null ? folderPath : "");

			// This check runs after the group-name check, so a request missing both gets the
			// group-name error first.
			if (!includeUserspace && !includeServer) {
				return getErrorJSON(LocalizedText.getLocalizedString("ERR_SELECT_USERSPACE_OR_SERVER"));
			}

			Map<String, Object> result = new HashMap<>();
			List<Map<String, Object>> files = new ArrayList<>();

			List<Map<String, Object>> userspaceFiles = new ArrayList<>();
			if (includeUserspace) {
				// This overload opens its own LocalRevisionHistory connection for this one folder,
				// because no connection is shared here.
				userspaceFiles = getUserspaceTemplateFiles(
					wfGroupName,
					account,
					folderPath != null ? folderPath : "",
					templateType
				);
			}

			List<Map<String, Object>> serverFiles = new ArrayList<>();
			if (includeServer) {
				serverFiles = getServerTemplateFiles(
					wfGroupName,
					account,
					folderPath != null ? folderPath : "",
					templateType
				);
			}

			// Merging with userspace off keeps only the server entries, and with server off only
			// the userspace entries. A file on both sides becomes one entry with status BOTH.
			files = mergeUserspaceAndServerFiles(
				userspaceFiles,
				serverFiles,
				includeUserspace,
				includeServer
			);

			result.put("files", files);

			return genericResponseToJson(new GenericServiceResponse(
				LocalizedText.getLocalizedString("SUCCESS"),
				result,
				ResponseStatus.SUCCESS
			));
		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error getting folder files: " + e.getMessage(), e);
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_GETTING_FOLDER_FILES"));
		}
	}

	/**
	 * Exports a CSV of server-side templates only, with one row per existing server file. The four
	 * name columns get the name without extension in the column for the file's top-level folder
	 * type. Rows are grouped by case-insensitive group order and then by folderConfigs order.
	 */
	private String exportDeployToCsv(String account) {
		try {
			Set<String> serverGroups = getServerWorkflowGroups(account, null);
			// When there are no groups, the result is the header line alone, still valid CSV,
			// rather than an error.
			if (serverGroups.isEmpty()) {
				return "Account,Workflow Group,Workflow Name,Inbound Template Name,Outbound Template Name,Schedule Name,Server Rev ID,Server Last Modified User,Server Last Modified Date\n";
			}

			List<String> sortedWorkflowGroups = new ArrayList<>(serverGroups);
			sortedWorkflowGroups.sort(String.CASE_INSENSITIVE_ORDER);

			// The pairs match listTemplates, so the export sees the same four folders per group.
			String[] folderConfigs = {
				"workflows", "",
				"inbound_templates", "inbound_templates",
				"outbound_templates", "outbound_templates",
				"schedules", "schedules"
			};

			StringBuilder csv = new StringBuilder();
			csv.append("Account,Workflow Group,Workflow Name,Inbound Template Name,Outbound Template Name,Schedule Name,Server Rev ID,Server Last Modified User,Server Last Modified Date\n");

			for (String wfGroupName : sortedWorkflowGroups) {
				for (int i = 0; i < folderConfigs.length; i += 2) {
					String folderPath = folderConfigs[i + 1];
					// The call asks for server files only, with no shared connection. Recursion is
					// on for every folder except the group root, which would otherwise repeat the
					// three template subfolders.
					List<Map<String, Object>> files = getFilesForFolder(
						wfGroupName,
						account,
						folderPath,
						false,
						true,
						!folderPath.isEmpty(),
						null,
						null
					);
					String templateType = getTemplateTypeFromFolderPath(folderPath);

					for (Map<String, Object> file : files) {
						@SuppressWarnings("unchecked")
						Map<String, Object> serverMeta = (Map<String, Object>) file.get("server");
						// Server-only listings mark every entry as existing. The check still drops
						// any map whose server part is missing or not flagged true.
						if (serverMeta == null || !Boolean.TRUE.equals(serverMeta.get("exists"))) {
							continue;
						}

						String fileName = (String) file.get("name");
						// Template files carry nameWithoutExtension; a file without it falls back
						// to its full name.
						String nameWithoutExt = file.containsKey("nameWithoutExtension") ? (String) file.get("nameWithoutExtension") : fileName;
						String revisionId = serverMeta.get("revisionId") != null ? String.valueOf(serverMeta.get("revisionId")) : "";
						String lastModifiedUser = serverMeta.get("lastModifiedUser") != null ? String.valueOf(serverMeta.get("lastModifiedUser")) : "";
						String lastModified = serverMeta.get("lastModified") != null ? String.valueOf(serverMeta.get("lastModified")) : "";

						String workflowName = "";
						String inboundName = "";
						String outboundName = "";
						String scheduleName = "";
						// The column comes from the top-level folder, not from the file's own map.
						// A file found in "inbound_templates/archive" is still placed in the
						// inbound column, although its map says WORKFLOW.
						switch (templateType) {
							case "WORKFLOW" -> workflowName = nameWithoutExt;
							case "INBOUND" -> inboundName = nameWithoutExt;
							case "OUTBOUND" -> outboundName = nameWithoutExt;
							case "SCHEDULE" -> scheduleName = nameWithoutExt;
							default -> workflowName = nameWithoutExt;
						}

						csv.append(escapeCsvField(account)).append(",");
						csv.append(escapeCsvField(wfGroupName)).append(",");
						csv.append(escapeCsvField(workflowName)).append(",");
						csv.append(escapeCsvField(inboundName)).append(",");
						csv.append(escapeCsvField(outboundName)).append(",");
						csv.append(escapeCsvField(scheduleName)).append(",");
						csv.append(escapeCsvField(revisionId)).append(",");
						csv.append(escapeCsvField(lastModifiedUser)).append(",");
						csv.append(escapeCsvField(lastModified)).append("\n");
					}
				}
			}

			return csv.toString();
		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error exporting deploy CSV: " + e.getMessage(), e);
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
	}

	/**
	 * Quotes a field when it contains a comma, a quote or a line break, and doubles any inner
	 * quotes. For example, a"b,c becomes "a""b,c". A null value becomes an empty field.
	 */
	private String escapeCsvField(String value) {
		if (value == null) {
			return "";
		}
		// The dates produced by getFileLastModDate contain a comma after the day, so every date
		// column takes this quoted path.
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * Maps a folder path to a template type by exact case-insensitive name. A null or empty path
	 * means the workflow root. Any other path, including nested ones such as "schedules/old",
	 * falls back to WORKFLOW.
	 */
	private String getTemplateTypeFromFolderPath(String folderPath) {
		if (folderPath == null || folderPath.isEmpty()) {
			return "WORKFLOW";
		}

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
	 * Builds the folder node the tree shows. templateType and folderPath let the client request
	 * this folder's files through get_folder_files. fileCount is computed without recursion.
	 */
	private Map<String, Object> createTemplateFolderStructure(
		String folderName,
		String wfGroupName,
		String account,
		String subFolder,
		boolean includeUserspace,
		boolean includeServer
	) {
		Map<String, Object> folder = new HashMap<>();
		folder.put("name", folderName);
		folder.put("type", "template_folder");

		String templateType = getTemplateTypeFromFolderPath(subFolder);
		folder.put("templateType", templateType);
		folder.put("folderPath", subFolder);

		// The count takes the union of both enabled trees, so a file present on both sides counts
		// once.
		int fileCount = getTemplateFileCount(
			wfGroupName,
			account,
			subFolder,
			includeUserspace,
			includeServer
		);
		folder.put("fileCount", fileCount);

		return folder;
	}

	/**
	 * Counts the distinct valid template files directly inside one folder across the enabled
	 * trees. Subdirectories are not entered. Any failure is logged, and whatever was counted so
	 * far is returned.
	 */
	private int getTemplateFileCount(
		String wfGroupName,
		String account,
		String subFolder,
		boolean includeUserspace,
		boolean includeServer
	) {
		// Names are lowercased before they go into the set. So "PO.json" in the working copy and
		// "po.json" on the server are one file.
		Set<String> uniqueFiles = new HashSet<>();

		try {
			if (includeUserspace) {
				String userSpaceDir = BridgeGateController.getUserRootDir(userSession.getUser()) +
									   File.separator + "accounts" + File.separator + account +
									   File.separator + wfGroupName;
				File targetDir = subFolder != null && !subFolder.isEmpty()
															   ? new File(userSpaceDir, subFolder)
															   : new File(userSpaceDir);

				if (targetDir.exists() && targetDir.isDirectory()) {
					File[] userFiles = targetDir.listFiles((dir, name) -> isValidTemplateFile(name));
					if (userFiles != null) {
						for (File file : userFiles) {
							uniqueFiles.add(file.getName().toLowerCase());
						}
					}
				}
			}

			if (includeServer) {
				String serverDir = BridgeGateController.getInstance().getAccountRootDir() +
									File.separator + account + File.separator + wfGroupName;
				File targetDir = subFolder != null && !subFolder.isEmpty()
															   ? new File(serverDir, subFolder)
															   : new File(serverDir);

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
			Log.debug(DeployAPI.class, "Error counting template files: " + e.getMessage());
		}

		return uniqueFiles.size();
	}

	/**
	 * Does the same as the flat count, but descends into subdirectories. Each file is keyed by its
	 * path relative to the folder on its own side, so the same relative path in both trees counts
	 * once.
	 */
	private int getTemplateFileCountRecursive(
		String wfGroupName,
		String account,
		String subFolder,
		boolean includeUserspace,
		boolean includeServer
	) {
		Set<String> uniqueFiles = new HashSet<>();

		try {
			if (includeUserspace) {
				String userSpaceDir = BridgeGateController.getUserRootDir(userSession.getUser()) +
									   File.separator + "accounts" + File.separator + account +
									   File.separator + wfGroupName;
				File targetDir = subFolder != null && !subFolder.isEmpty()
															   ? new File(userSpaceDir, subFolder)
															   : new File(userSpaceDir);

				// The same directory is passed as base and start, so the keys are relative to the
				// folder itself. The server call below uses the same form, which lets identical
				// paths collide.
				countTemplateFilesRecursive(targetDir, targetDir, uniqueFiles);
			}

			if (includeServer) {
				String serverDir = BridgeGateController.getInstance().getAccountRootDir() +
									File.separator + account + File.separator + wfGroupName;
				File targetDir = subFolder != null && !subFolder.isEmpty()
															   ? new File(serverDir, subFolder)
															   : new File(serverDir);

				countTemplateFilesRecursive(targetDir, targetDir, uniqueFiles);
			}
		} catch (Exception e) {
			Log.debug(DeployAPI.class, "Error counting template files recursively: " + e.getMessage());
		}

		return uniqueFiles.size();
	}

	/**
	 * Walks dir and adds each valid file as a lowercase, '/'-separated path relative to baseDir.
	 * baseDir never changes while recursing. A missing or unreadable directory adds nothing.
	 */
	private void countTemplateFilesRecursive(File baseDir, File dir, Set<String> uniqueFiles) {
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			return;
		}

		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				countTemplateFilesRecursive(baseDir, file, uniqueFiles);
			} else if (isValidTemplateFile(file.getName())) {
				// The separator is replaced so that keys match across platforms. For example,
				// "archive\PO.json" becomes "archive/po.json".
				String relativePath = baseDir.toPath().relativize(file.toPath()).toString()
											  .replace('\\', '/')
											  .toLowerCase();
				uniqueFiles.add(relativePath);
			}
		}
	}

	/**
	 * This extension allow-list decides which files appear in listings, counts and folder-level
	 * deletes. The match is case-insensitive on the name's ending, so "LOGO.PNG" passes and
	 * "notes.txt" does not. A null or blank name is rejected.
	 */
	private boolean isValidTemplateFile(String fileName) {
		if (fileName == null || fileName.trim().isEmpty()) {
			return false;
		}

		String lowerName = fileName.toLowerCase();
		return lowerName.endsWith(".xml") || lowerName.endsWith(".json") ||
			   lowerName.endsWith(".html") || lowerName.endsWith(".htm") ||
			   lowerName.endsWith(".mhtml") || lowerName.endsWith(".mht") ||
			   lowerName.endsWith(".pdf") || lowerName.endsWith(".xsd") ||
			   lowerName.endsWith(".png") || lowerName.endsWith(".jpeg") ||
			   lowerName.endsWith(".jpg") || lowerName.endsWith(".gif");
	}

	/**
	 * Builds one working-copy file map. It has top-level flags, a "userspace" part with revision
	 * data and a "server" part describing the same-named file in the server tree. The status is
	 * set to USERSPACE; mergeFileMetadata recomputes it when a server entry also exists.
	 */
	private Map<String, Object> processUserSpaceFile(File file, String templateType, String account, String wfGroupName, String subFolder, Connection hsqldbConnection, LocalRevisionHistory lrv) {
		Map<String, Object> fileInfo = new HashMap<>();
		String fileName = file.getName();

		// The lowercased, '/'-separated absolute path feeds the HTML check and the
		// account-relative template name. So templateName below is lowercase as well.
		String fileAbsolutePath = file.getAbsolutePath().toLowerCase().replace('\\', '/');
		String lowerFileName = fileName.toLowerCase();

		boolean isHTML = FileUtil.isHTML(fileAbsolutePath);
		// Only .json and .xml count as templates with revision data. Images, PDFs and HTML count
		// as documents, which get a plain file date instead.
		boolean isTemplateFile = lowerFileName.endsWith(".json") || lowerFileName.endsWith(".xml");
		boolean isDocumentFile = lowerFileName.endsWith(".pdf") || lowerFileName.endsWith(".png") || lowerFileName.endsWith(".jpeg") || lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".gif") || isHTML;

		fileInfo.put("name", fileName);
		fileInfo.put("size", file.length());
		fileInfo.put("templateType", templateType);
		fileInfo.put("isHTML", isHTML);
		fileInfo.put("isDocument", isDocumentFile);
		fileInfo.put("isTemplateFile", isTemplateFile);

		Map<String, Object> userspaceMetadata = new HashMap<>();
		userspaceMetadata.put("exists", true);
		userspaceMetadata.put("path", file.getAbsolutePath());

		// For templates, the revision comes from the file's preference node, the local revision id
		// from the shared connection, and both may then be replaced by the user's latest revision
		// record.
		if (isTemplateFile) {
			// The account-relative path, for example "acct1/orders/po.json", serves both as the
			// preference node suffix and as the template name for the revision lookups.
			String node = getRelativePathFromAccount(fileAbsolutePath, account);
			String templateName = node;

			// The node is the relative path under a fixed root prefix. Collapsing "//" covers a
			// path that already starts with a slash.
			node = node.replace('\\', '/');
			if (node.startsWith("/")) {
				node = "/bridgegate" + node;
			} else {
				node = "/bridgegate/" + node;
			}
			node = GeneralUtil.replace(node, "//", "/");

			String revisionId = "0";
			String date = "unknown";

			try {
				// Missing keys fall back to revision "0" and date "unknown", which the metadata
				// then reports as is.
				Preferences prefs = Preferences.of(node.toLowerCase());
				revisionId = prefs.get("REVISION_ID", "0");
				date = prefs.get("DATE", "unknown");
			} catch (Exception ex) {
				Log.debug(DeployAPI.class, "Error reading preferences for " + fileName + ": " + ex.getMessage());
			}

			String localRevId = "";
			try {
				if (hsqldbConnection != null && !hsqldbConnection.isClosed() && lrv != null) {
					// Queried only when the shared connection is open. Without one, localRevId
					// stays empty unless the user revision record below supplies it.
					localRevId = "" + lrv.getCurrentTemplateLocalRevisionId(templateName, revisionId, hsqldbConnection);
				}
			} catch (Exception ex) {
				Log.debug(DeployAPI.class, "Error getting local revision ID for " + fileName + ": " + ex.getMessage());
			}

			// A user revision record, when present, takes precedence: its local revision id
			// replaces the one found above, and its date replaces the preference date.
			try {
				AdminPersister adminPersister = AdminPersister.getInstance();
				Template latestUserRevision = adminPersister.getLatestUserRevisionHistory(userSession.getUser(), templateName);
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

			userspaceMetadata.put("revisionId", revisionId);
			userspaceMetadata.put("localRevisionId", localRevId);
			userspaceMetadata.put("lastModified", date);
			userspaceMetadata.put("lastModifiedTimestamp", file.lastModified());

			// lastIndexOf is safe here because a template name always ends in .json or .xml, so a
			// dot is present.
			String nameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));
			fileInfo.put("nameWithoutExtension", nameWithoutExtension);
		} else {
			// Non-template files have no revision data; their last-modified time is formatted with
			// the same pattern getFileLastModDate uses.
			SimpleDateFormat updateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			String strDate = updateFormat.format(new Date(file.lastModified()));

			userspaceMetadata.put("revisionId", "");
			userspaceMetadata.put("localRevisionId", "");
			userspaceMetadata.put("lastModified", strDate);
			userspaceMetadata.put("lastModifiedTimestamp", file.lastModified());

			fileInfo.put("nameWithoutExtension", getNameWithoutExtension(fileName));
		}

		fileInfo.put("userspace", userspaceMetadata);

		// The server part describes the file of the same name in the server's copy of this folder.
		// Its preference node path and lock key are built from the lowercase form of that
		// location.
		Map<String, Object> serverMetadata = new HashMap<>();
		try {
			// The folder is built with '/' separators, for example
			// "acct1/Orders/inbound_templates". It is the base for the file path, the revision
			// node and the lock key.
			String serverDir = account + "/" + wfGroupName;
			if (!subFolder.isEmpty()) {
				serverDir += "/" + subFolder;
			}
			String serverFilePath = BridgeGateController.getInstance().getAccountRootDir() + File.separator + serverDir + File.separator + fileName;
			File serverFile = new File(serverFilePath);
			boolean serverExists = serverFile.exists();

			serverMetadata.put("exists", serverExists);

			// Revision data is read only when the server copy exists and is a template. Otherwise
			// revisionId is "" for an existing file and null for a missing one.
			if (serverExists && isTemplateFile) {
				String revisionPath = "/bridgegate/" + serverDir.toLowerCase() + "/" + fileName.toLowerCase();
				Preferences revisionPref = getServerPreference(revisionPath);

				String revisionId = revisionPref.get("REVISION_ID", "0");
				String lastModifiedUser = revisionPref.get("USERNAME", "unknown");
				String lastModifiedDate = revisionPref.get("DATE", "unknown");

				// A preference holding "0" or only whitespace counts as having no revision id. The
				// server revision history is then consulted, and a non-zero id found there is
				// written back into the preference node, so later listings read it directly.
				if ("0".equals(revisionId) || revisionId.trim().isEmpty() || revisionId == " ") {
					try {
						// The history is keyed without the extension. For example,
						// "acct1/Orders/po.json" is looked up as "acct1/Orders/po". Only a
						// lowercase ".json" or ".xml" suffix is stripped.
						String lookupKey = serverDir + "/" + fileName;
						if (fileName.endsWith(".json")) {
							lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 5);
						} else if (fileName.endsWith(".xml")) {
							lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 4);
						}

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

				// An unknown date is replaced by the server file's modification time, which is
				// also written back into the preference node.
				if ("unknown".equals(lastModifiedDate)) {
					try {
						String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + serverDir.toLowerCase() + File.separator + fileName.toLowerCase();
						lastModifiedDate = getFileLastModDate(fullFileName);
						if (lastModifiedDate != null && !"unknown".equals(lastModifiedDate)) {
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

			try {
				// Lock owners live in one shared node keyed by lowercase
				// "account/group/folder/file". A missing key gives null, and a lookup failure also
				// leaves lockStatus null.
				Preferences lockPrefs = getServerPreference("/bridgegate/client/transfer/locks");
				String lockKey = serverDir.toLowerCase() + "/" + fileName.toLowerCase();
				String lockStatus = lockPrefs.get(lockKey, null);
				serverMetadata.put("lockStatus", lockStatus);
			} catch (Exception ex) {
				serverMetadata.put("lockStatus", null);
			}
		} catch (Exception ex) {
			serverMetadata.put("exists", false);
			serverMetadata.put("revisionId", null);
			serverMetadata.put("lastModifiedUser", null);
			serverMetadata.put("lastModified", null);
			serverMetadata.put("lockStatus", null);
		}

		fileInfo.put("server", serverMetadata);

		boolean serverExists = (boolean) serverMetadata.get("exists");
		String status = "USERSPACE";
		String lockStatus = (String) serverMetadata.get("lockStatus");

		fileInfo.put("status", status);
		fileInfo.put("lockStatus", lockStatus);
		// isLocked also excludes the literal text "null", which other readers of the lock node use
		// as their default.
		fileInfo.put("isLocked", lockStatus != null && !"null".equals(lockStatus));

		return fileInfo;
	}

	/**
	 * Lists the valid template files of one working-copy folder, not recursively, sorted by name
	 * ignoring case. A connection passed in is reused and left open for the caller. When none is
	 * passed, one is opened here and closed before returning.
	 */
	private List<Map<String, Object>> getUserspaceTemplateFiles(
		String wfGroupName,
		String account,
		String subFolder,
		String templateType,
		Connection sharedConnection,
		LocalRevisionHistory sharedLrv
	) {
		List<Map<String, Object>> files = new ArrayList<>();

		try {
			String userSpaceDir = BridgeGateController.getUserRootDir(userSession.getUser()) +
									  File.separator + "accounts" + File.separator + account +
									  File.separator + wfGroupName;
			if (!subFolder.isEmpty()) {
				userSpaceDir += File.separator + subFolder;
			}

			File directory = new File(userSpaceDir);
			if (!directory.exists() || !directory.isDirectory()) {
				return files;
			}

			File[] userFiles = directory.listFiles((dir, name) -> isValidTemplateFile(name));
			if (userFiles == null || userFiles.length == 0) {
				return files;
			}

			// The shared connection and its LocalRevisionHistory travel together, because the
			// local revision lookup needs both.
			Connection hsqldbConnection = sharedConnection;
			LocalRevisionHistory lrv = sharedLrv;
			// Set only when this method opened the connection. This keeps it from closing a
			// connection that listTemplates still needs for later folders.
			boolean shouldCloseConnection = false;

			if (hsqldbConnection == null) {
				try {
					lrv = new LocalRevisionHistory(userSession.getUser());
					hsqldbConnection = lrv.getConnection();
					shouldCloseConnection = true;
					if (hsqldbConnection == null && lrv.wasConnectionLocked) {
						Log.debug(DeployAPI.class, "HSQLDB connection locked");
					}
				} catch (Exception ex) {
					Log.debug(DeployAPI.class, "Could not establish HSQLDB connection: " + ex.getMessage());
				}
			}

			for (File file : userFiles) {
				if (file.isFile()) {
					try {
						Map<String, Object> fileInfo = processUserSpaceFile(file, templateType, account, wfGroupName, subFolder, hsqldbConnection, lrv);
						if (fileInfo != null) {
							files.add(fileInfo);
						}
					} catch (Exception ex) {
						Log.debug(DeployAPI.class, "Error processing file " + file.getName() + ": " + ex.getMessage());
					}
				}
			}

			// A connection opened here is closed before sorting. A caller's connection is left
			// open for its remaining folders.
			if (shouldCloseConnection && hsqldbConnection != null) {
				try {
					hsqldbConnection.close();
				} catch (Exception ex) {
					Log.debug(DeployAPI.class, "Error closing HSQLDB connection: " + ex.getMessage());
				}
			}

			// Sorted per folder by name ignoring case, so "a.json" comes before "B.json".
			files.sort((a, b) -> ((String) a.get("name")).compareToIgnoreCase((String) b.get("name")));
		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error reading userspace template files: " + e.getMessage(), e);
		}

		return files;
	}

	/**
	 * Builds the same per-file maps as processUserSpaceFile, with the logic written inline. It
	 * always opens its own revision connection and closes it after the loop. Used by
	 * get_folder_files for a single folder.
	 */
	private List<Map<String, Object>> getUserspaceTemplateFiles(
		String wfGroupName,
		String account,
		String subFolder,
		String templateType
	) {
		List<Map<String, Object>> files = new ArrayList<>();

		try {
			String userSpaceDir = BridgeGateController.getUserRootDir(userSession.getUser()) +
								  File.separator + "accounts" + File.separator + account +
								  File.separator + wfGroupName;
			if (!subFolder.isEmpty()) {
				userSpaceDir += File.separator + subFolder;
			}

			File directory = new File(userSpaceDir);
			if (!directory.exists() || !directory.isDirectory()) {
				return files;
			}

			File[] userFiles = directory.listFiles((dir, name) -> isValidTemplateFile(name));
			if (userFiles == null || userFiles.length == 0) {
				return files;
			}

			// Opened once for all files in this folder. If opening fails, the local revision ids
			// stay empty unless the user revision record supplies them.
			Connection hsqldbConnection = null;
			LocalRevisionHistory lrv = null;
			try {
				lrv = new LocalRevisionHistory(userSession.getUser());
				hsqldbConnection = lrv.getConnection();
				if (hsqldbConnection == null && lrv.wasConnectionLocked) {
					Log.debug(DeployAPI.class, "HSQLDB connection locked");
				}
			} catch (Exception ex) {
				Log.debug(DeployAPI.class, "Could not establish HSQLDB connection: " + ex.getMessage());
			}

			// Read once before the loop, because every file's server path is built from it.
			String accountRootDir = BridgeGateController.getInstance().getAccountRootDir();

			for (File file : userFiles) {
				if (file.isFile()) {
					try {
						Map<String, Object> fileInfo = new HashMap<>();
						String fileName = file.getName();

						String fileAbsolutePath = file.getAbsolutePath().toLowerCase().replace('\\', '/');
						String lowerFileName = fileName.toLowerCase();

						boolean isHTML = FileUtil.isHTML(fileAbsolutePath);
						boolean isTemplateFile = lowerFileName.endsWith(".json") || lowerFileName.endsWith(".xml");
						boolean isDocumentFile = lowerFileName.endsWith(".pdf") || lowerFileName.endsWith(".png") || lowerFileName.endsWith(".jpeg") || lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".gif") || isHTML;

						fileInfo.put("name", fileName);
						fileInfo.put("size", file.length());
						fileInfo.put("templateType", templateType);
						fileInfo.put("isHTML", isHTML);
						fileInfo.put("isDocument", isDocumentFile);
						fileInfo.put("isTemplateFile", isTemplateFile);

						Map<String, Object> userspaceMetadata = new HashMap<>();
						userspaceMetadata.put("exists", true);
						userspaceMetadata.put("path", file.getAbsolutePath());

						if (isTemplateFile) {
							String node = getRelativePathFromAccount(fileAbsolutePath, account);
							String templateName = node;

							node = node.replace('\\', '/');
							if (node.startsWith("/")) {
								node = "/bridgegate" + node;
							} else {
								node = "/bridgegate/" + node;
							}
							node = GeneralUtil.replace(node, "//", "/");

							String revisionId = "0";
							String date = "unknown";

							try {
								Preferences prefs = Preferences.of(node.toLowerCase());
								revisionId = prefs.get("REVISION_ID", "0");
								date = prefs.get("DATE", "unknown");
							} catch (Exception ex) {
								Log.debug(DeployAPI.class, "Error reading preferences for " + fileName + ": " + ex.getMessage());
							}

							String localRevId = "";
							try {
								// lrv is not null whenever the connection is, because the
								// connection came from lrv above.
								if (hsqldbConnection != null && !hsqldbConnection.isClosed()) {
									localRevId= "" + lrv.getCurrentTemplateLocalRevisionId(templateName, revisionId,hsqldbConnection);
								}
							} catch (Exception ex) {
								Log.debug(DeployAPI.class, "Error getting local revision ID for " + fileName + ": " + ex.getMessage());
							}

							try {
								AdminPersister adminPersister = AdminPersister.getInstance();
								Template latestUserRevision = adminPersister.getLatestUserRevisionHistory(userSession.getUser(), templateName);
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

							userspaceMetadata.put("revisionId", revisionId);
							userspaceMetadata.put("localRevisionId", localRevId);
							userspaceMetadata.put("lastModified", date);
							userspaceMetadata.put("lastModifiedTimestamp", file.lastModified());

							String nameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));
							fileInfo.put("nameWithoutExtension", nameWithoutExtension);
						} else {
							SimpleDateFormat updateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
							String strDate = updateFormat.format(new Date(file.lastModified()));

							userspaceMetadata.put("revisionId", "");
							userspaceMetadata.put("localRevisionId", "");
							userspaceMetadata.put("lastModified", strDate);
							userspaceMetadata.put("lastModifiedTimestamp", file.lastModified());

							fileInfo.put("nameWithoutExtension", getNameWithoutExtension(fileName));
						}

						fileInfo.put("userspace", userspaceMetadata);

						Map<String, Object> serverMetadata = new HashMap<>();
						try {
							String serverDir = account + "/" + wfGroupName;
							if (!subFolder.isEmpty()) {
								serverDir += "/" + subFolder;
							}
							String serverFilePath = accountRootDir + File.separator + serverDir + File.separator + fileName;
							File serverFile = new File(serverFilePath);
							boolean serverExists = serverFile.exists();

							serverMetadata.put("exists", serverExists);

							if (serverExists && isTemplateFile) {
								String revisionPath = "/bridgegate/" + serverDir.toLowerCase() + "/" + fileName.toLowerCase();
								Preferences revisionPref = getServerPreference(revisionPath);

								String revisionId = revisionPref.get("REVISION_ID", "0");
								String lastModifiedUser = revisionPref.get("USERNAME", "unknown");
								String lastModifiedDate = revisionPref.get("DATE", "unknown");

								if ("0".equals(revisionId) || revisionId.trim().isEmpty() || revisionId == " ") {
									try {
										String lookupKey = serverDir + "/" + fileName;
										if (fileName.endsWith(".json")) {
											lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 5);
										} else if (fileName.endsWith(".xml")) {
											lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 4);
										}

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

								if ("unknown".equals(lastModifiedDate)) {
									try {
										String fullFileName = accountRootDir + File.separator + serverDir.toLowerCase() + File.separator + fileName.toLowerCase();
										lastModifiedDate = getFileLastModDate(fullFileName);
										if (lastModifiedDate != null && !"unknown".equals(lastModifiedDate)) {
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

							try {
								Preferences lockPrefs = getServerPreference("/bridgegate/client/transfer/locks");
								String lockKey = serverDir.toLowerCase() + "/" + fileName.toLowerCase();
								String lockStatus = lockPrefs.get(lockKey, null);
								serverMetadata.put("lockStatus", lockStatus);
							} catch (Exception ex) {
								serverMetadata.put("lockStatus", null);
							}
						} catch (Exception ex) {
							serverMetadata.put("exists", false);
							serverMetadata.put("revisionId", null);
							serverMetadata.put("lastModifiedUser", null);
							serverMetadata.put("lastModified", null);
							serverMetadata.put("lockStatus", null);
						}

						fileInfo.put("server", serverMetadata);

						boolean serverExists = (boolean) serverMetadata.get("exists");
						String status = "USERSPACE";
						String lockStatus = (String) serverMetadata.get("lockStatus");

						fileInfo.put("status", status);
						fileInfo.put("lockStatus", lockStatus);
						fileInfo.put("isLocked", lockStatus != null && !"null".equals(lockStatus));

						files.add(fileInfo);
					} catch (Exception ex) {
						Log.debug(DeployAPI.class, "Error processing file " + file.getName() + ": " + ex.getMessage());
					}
				}
			}

			// Closed after every file has been processed, since each file's lookup reuses the same
			// connection.
			if (hsqldbConnection != null) {
				try {
					hsqldbConnection.close();
				} catch (Exception ex) {
					Log.debug(DeployAPI.class, "Error closing HSQLDB connection: " + ex.getMessage());
				}
			}

			files.sort((a, b) -> ((String) a.get("name")).compareToIgnoreCase((String) b.get("name")));
		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error reading userspace template files: " + e.getMessage(), e);
		}

		return files;

	}

	/**
	 * Finds the server's revision id for a path relative to the account, such as
	 * "Orders/inbound_templates/po.json". That path gives group "Orders", subfolder
	 * "inbound_templates" and file "po.json". The preference node is tried first, then the
	 * revision history. Returns null when neither has a usable id or when the lookup fails.
	 */
	private String getServerRevisionIdFromDatabase(String relativePath, String account) {
		try {
			String fileName = new File(relativePath).getName();

			// At least a group and a file name are needed. A bare name such as "po.json" gives one
			// part and is rejected.
			String[] pathParts = relativePath.split("/");
			if (pathParts.length < 2) {
				Log.debug(DeployAPI.class, "Invalid relativePath format: " + relativePath);
				return null;
			}

			String wfGroupName = pathParts[0];
			String subFolder = "";
			// Every part between the group and the file is joined back with '/', so "G/a/b/x.json"
			// gives the subfolder "a/b".
			if (pathParts.length > 2) {
				StringBuilder subFolderBuilder = new StringBuilder();
				for (int i = 1; i < pathParts.length - 1; i++) {
					if (subFolderBuilder.length() > 0) {
						subFolderBuilder.append("/");
					}
					subFolderBuilder.append(pathParts[i]);
				}
				subFolder = subFolderBuilder.toString();
			}

			String serverDir = account + "/" + wfGroupName;
			if (!subFolder.isEmpty()) {
				serverDir += "/" + subFolder;
			}

			Log.debug(DeployAPI.class, "Constructed serverDir: " + serverDir + " from relativePath: " + relativePath);

			String revisionPath = "/bridgegate/" + serverDir.toLowerCase() + "/" + fileName.toLowerCase();
			Preferences revisionPref = getServerPreference(revisionPath);
			String revisionId = revisionPref.get("REVISION_ID", "0");

			Log.debug(DeployAPI.class, "Server revision from preferences: " + revisionId + " for path: " + revisionPath);

			// "0", "unknown" and blank values count as no revision, which sends the lookup on to
			// the history. Unlike the listing code, nothing is written back to the preference
			// node.
			if (revisionId != null && !revisionId.isEmpty() && !"0".equals(revisionId) && !"unknown".equals(revisionId)) {
				return revisionId;
			}

			// The history key drops a lowercase .json or .xml extension, matching the keys used
			// during listing.
			String lookupKey = serverDir + "/" + fileName;
			if (fileName.endsWith(".json")) {
				lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 5);
			} else if (fileName.endsWith(".xml")) {
				lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 4);
			}

			Log.debug(DeployAPI.class, "Looking up server revision in database for key: " + lookupKey);

			AdminPersister adminPersister = AdminPersister.getInstance();
			ArrayList<Template> revisions = adminPersister.getServerRevisionHistory(lookupKey, false);

			if (revisions != null && !revisions.isEmpty()) {
				String dbRevisionId = revisions.get(0).getRevisionId();
				if (dbRevisionId != null && !dbRevisionId.isEmpty() && !"0".equals(dbRevisionId)) {
					Log.debug(DeployAPI.class, "Found server revision ID in database: " + dbRevisionId + " for key: " + lookupKey);
					return dbRevisionId;
				}
			}

			Log.debug(DeployAPI.class, "No server revision found for key: " + lookupKey);

		} catch (Exception ex) {
			Log.debug(DeployAPI.class, "Error getting server revision history for " + relativePath + ": " + ex.getMessage());
		}

		return null;
	}
	/**
	 * Reads a working-copy template as JSON and returns its embedded revision id. Returns "1" when
	 * no id is found, when the id is not an integer, or when the file cannot be read or parsed. An
	 * .xml file does not parse as JSON, so it also yields "1".
	 */
	private String extractRevisionIdFromTemplate(File templateFile) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(templateFile));
			StringBuilder content = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line);
				if (content.length() > 2000 && line.contains("REVISION_ID")) {
					break;
				}
			}
			reader.close();

			ObjectMapper mapper = new ObjectMapper();
			JsonNode rootNode = mapper.readTree(content.toString());

			String revisionId = null;

			// Three layouts are recognized, checked in this order: a workflow definition, a
			// schedule definition, and a template header nested under TEMPLATE. Only the first key
			// present is looked at.
			if (rootNode.has("WORKFLOW_DEFINITION")) {
				JsonNode workflowDef = rootNode.get("WORKFLOW_DEFINITION");
				if (workflowDef.has("REVISION_ID")) {
					revisionId = workflowDef.get("REVISION_ID").asText();
				}
			}

			else if (rootNode.has("SCHEDULE_DEFINITION")) {
				JsonNode scheduleDef = rootNode.get("SCHEDULE_DEFINITION");
				if (scheduleDef.has("REVISION_ID")) {
					revisionId = scheduleDef.get("REVISION_ID").asText();
				}
			}

			else if (rootNode.has("TEMPLATE")) {
				JsonNode template = rootNode.get("TEMPLATE");
				if (template.has("TEMPLATE_HEADER")) {
					JsonNode header = template.get("TEMPLATE_HEADER");
					if (header.has("REVISION_ID")) {
						revisionId = header.get("REVISION_ID").asText();
					}
				}
			}

			// The id must parse as an int. For example, "7" is returned as is, but "7a" falls back
			// to "1", so the conflict checks can always parse the result.
			if (revisionId != null) {
				try {
					Integer.parseInt(revisionId);
					return revisionId;
				} catch (NumberFormatException e) {
						Log.debug(DeployAPI.class, "Invalid revision ID format in " + templateFile.getName() + ": " + revisionId);
						return "1";
				}
			}

			// "1" is the baseline when no id is present. A server revision above 1 then counts as
			// newer than such a file.
			return "1";

		} catch (Exception e) {
				Log.debug(DeployAPI.class, "Could not extract revision ID from: " + templateFile.getName() + " - " + e.getMessage());
				return "1";
		}
	}

	/**
	 * A dot at position 0 does not count as an extension, so ".hidden" stays whole while
	 * "logo.png" becomes "logo".
	 */
	private String getNameWithoutExtension(String filename) {
		int lastDot = filename.lastIndexOf('.');
		return lastDot > 0 ? filename.substring(0, lastDot) : filename;
	}

	/**
	 * Lists the valid files in the server's copy of one folder, not recursively, sorted by name
	 * ignoring case. Each map carries lock and revision data under "server" and a userspace part
	 * marked as missing. The status is set to SERVER until a merge changes it.
	 */
	private List<Map<String, Object>> getServerTemplateFiles(
		String wfGroupName,
		String account,
		String subFolder,
		String templateType
	) {
		List<Map<String, Object>> files = new ArrayList<>();

		try {
			String serverDir = account + "/" + wfGroupName;
			if (!subFolder.isEmpty()) {
				serverDir += "/" + subFolder;
			}

			String serverDirPath = BridgeGateController.getInstance().getAccountRootDir() +
									File.separator + serverDir;
			File serverDirectory = new File(serverDirPath);

			if (!serverDirectory.exists() || !serverDirectory.isDirectory()) {
				return files;
			}

			File[] fileArray = serverDirectory.listFiles((dir, name) -> isValidTemplateFile(name));
			if (fileArray == null || fileArray.length == 0) {
				return files;
			}

			// The lock node is read once per folder rather than once per file. If it cannot be
			// read, every file is listed as unlocked.
			Preferences lockPrefs = null;
			try {
				lockPrefs = getServerPreference("/bridgegate/client/transfer/locks");
			} catch (Exception ex) {
				Log.debug(DeployAPI.class, "Could not get lock preferences: " + ex.getMessage());
			}

			for (File file : fileArray) {
				String fileName = file.getName();

				if (isValidTemplateFile(fileName)) {
					try {
						Map<String, Object> fileInfo = new HashMap<>();
						String lowerFileName = fileName.toLowerCase();

						boolean isHTML = FileUtil.isHTML(fileName);
						boolean isTemplateFile = lowerFileName.endsWith(".json") || lowerFileName.endsWith(".xml");
						boolean isDocumentFile = lowerFileName.endsWith(".pdf") || lowerFileName.endsWith(".png") ||
												 lowerFileName.endsWith(".jpeg") || lowerFileName.endsWith(".jpg") ||
												 lowerFileName.endsWith(".gif") || isHTML;

						fileInfo.put("name", fileName);
						fileInfo.put("templateType", templateType);
						fileInfo.put("isHTML", isHTML);
						fileInfo.put("isDocument", isDocumentFile);
						fileInfo.put("isTemplateFile", isTemplateFile);

						String lockStatus = null;
						if (lockPrefs != null) {
							try {
								// All three branches produce the lowercase folder path plus the
								// lowercase file name, for example
								// "acct1/orders/inbound_templates/po.json". That matches the key
								// used when listing working-copy files.
								String lockKey;
								if (lowerFileName.endsWith(".json")) {
									String baseName = fileName.substring(0, fileName.length() - 5);
									lockKey = serverDir.toLowerCase() + "/" + baseName.toLowerCase() + ".json";
								} else if (lowerFileName.endsWith(".xml")) {
									String baseName = fileName.substring(0, fileName.length() - 4);
									lockKey = serverDir.toLowerCase() + "/" + baseName.toLowerCase() + ".xml";
								} else {
									lockKey = serverDir.toLowerCase() + "/" + fileName.toLowerCase();
								}

								// "null" is the default for an absent key and is turned into Java
								// null, so isLocked below can test for null alone.
								lockStatus = lockPrefs.get(lockKey, "null");
								if ("null".equals(lockStatus)) {
									lockStatus = null;
								}
							} catch (Exception ex) {
								Log.debug(DeployAPI.class, "Error getting lock status for " + fileName + ": " + ex.getMessage());
							}
						}

						Map<String, Object> serverMetadata = new HashMap<>();
						serverMetadata.put("exists", true);
						serverMetadata.put("lockStatus", lockStatus);

						String revisionId = "";
						String lastModifiedUser = "unknown";
						String lastModifiedDate = "unknown";

						if (isTemplateFile) {
							try {
								String revisionPath = "/bridgegate/" + serverDir.toLowerCase() + "/" + fileName.toLowerCase();
								Preferences revisionPref = getServerPreference(revisionPath);
								String defaultRevision = "0";
								String defaultUser = "unknown";
								String defaultDate = "unknown";

								// A .json file starts from the revision, user and date of a
								// same-named .xml file's node. Its own node's values then take
								// precedence where present. For example, "PO.json" gives "po."
								// plus "xml", which is "po.xml".
								if (lowerFileName.endsWith(".json")) {
									String xmlFileName = fileName.toLowerCase().substring(0, fileName.length() - 4) + "xml";
									String xmlRevisionPath = "/bridgegate/" + serverDir.toLowerCase() + "/" + xmlFileName;
									try {
										if (Preferences.of(xmlRevisionPath) != null) {
											Preferences xmlRevisionPref = getServerPreference(xmlRevisionPath);
											defaultRevision = xmlRevisionPref.get("REVISION_ID", defaultRevision);
											defaultUser = xmlRevisionPref.get("USERNAME", defaultUser);
											defaultDate = xmlRevisionPref.get("DATE", defaultDate);
										}
									} catch (Exception e) {
									}
								}

								// Any key missing from this file's own node keeps the default
								// taken from the .xml node, or the literal defaults when there was
								// none.
								revisionId = revisionPref.get("REVISION_ID", defaultRevision);
								lastModifiedUser = revisionPref.get("USERNAME", defaultUser);
								lastModifiedDate = revisionPref.get("DATE", defaultDate);

								if ("0".equals(revisionId) || revisionId.trim().isEmpty() || revisionId == " ") {
									try {
										String lookupKey = serverDir + "/" + fileName;
										if (fileName.endsWith(".json")) {
											lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 5);
										} else if (fileName.endsWith(".xml")) {
											lookupKey = serverDir + "/" + fileName.substring(0, fileName.length() - 4);
										}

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

								if ("unknown".equals(lastModifiedDate)) {
									try {
										String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + serverDir.toLowerCase() + File.separator + fileName.toLowerCase();
										lastModifiedDate = getFileLastModDate(fullFileName);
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
							try {
								String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + serverDir.toLowerCase() + File.separator + fileName.toLowerCase();
								lastModifiedDate = getFileLastModDate(fullFileName);
							} catch (Exception ex) {
								Log.debug(DeployAPI.class, "Error getting file date for " + fileName + ": " + ex.getMessage());
							}
						}

						serverMetadata.put("revisionId", revisionId);
						serverMetadata.put("lastModifiedUser", lastModifiedUser);
						serverMetadata.put("lastModified", lastModifiedDate);

						fileInfo.put("server", serverMetadata);

						// Server entries report the working copy as absent. mergeFileMetadata
						// later keeps the working copy's own part when both sides have the file.
						Map<String, Object> userspaceMetadata = new HashMap<>();
						userspaceMetadata.put("exists", false);
						userspaceMetadata.put("revisionId", null);
						userspaceMetadata.put("lastModified", null);
						fileInfo.put("userspace", userspaceMetadata);

						String status = "SERVER";

						fileInfo.put("status", status);
						fileInfo.put("lockStatus", lockStatus);
						// Here isLocked only needs a null check, because "null" was already mapped
						// to Java null above.
						fileInfo.put("isLocked", lockStatus != null);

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
			}

			files.sort((a, b) -> ((String) a.get("name")).compareToIgnoreCase((String) b.get("name")));
		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error reading server template files: " + e.getMessage(), e);
		}

		return files;
	}

/**
 * Formats a file's modification time with the default locale and time zone. Returns "unknown" when
 * the file is missing or cannot be read, so callers can test for that text.
 */
private String getFileLastModDate(String fullFileName) {
		try {
				File file = new File(fullFileName);
				if (!file.exists()) {
						return "unknown";
				}
				// A new formatter is made for each call because SimpleDateFormat keeps mutable
				// state.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
				return dateFormat.format(new Date(file.lastModified()));
		} catch (Exception e) {
				Log.debug(getClass(), "Could not get file date for: " + fullFileName);
				return "unknown";
		}
}

	/**
	 * Every server-side preference lookup here goes through this public method, including revision
	 * nodes and the lock node.
	 */
	public Preferences getServerPreference(String nodeStr) {
		return Preferences.of(nodeStr);
	}

	/**
	 * Combines the two lists by lowercase file name into one list sorted by name ignoring case. A
	 * name found on both sides becomes one merged entry. A list whose source flag is off is
	 * ignored even if it is not empty.
	 */
	private List<Map<String, Object>> mergeUserspaceAndServerFiles(
		List<Map<String, Object>> userspaceFiles,
		List<Map<String, Object>> serverFiles,
		boolean includeUserspace,
		boolean includeServer
	) {
		List<Map<String, Object>> mergedFiles = new ArrayList<>();
		Map<String, Map<String, Object>> fileMap = new HashMap<>();

		// Working-copy entries go in first, so a name present on both sides is merged onto the
		// working-copy map.
		if (includeUserspace) {
			for (Map<String, Object> userspaceFile : userspaceFiles) {
				String fileName = (String) userspaceFile.get("name");
				fileMap.put(fileName.toLowerCase(), userspaceFile);
			}
		}

		if (includeServer) {
			for (Map<String, Object> serverFile : serverFiles) {
				String fileName = (String) serverFile.get("name");
				String fileKey = fileName.toLowerCase();

				// For example, a working-copy "PO.json" and a server "po.json" share the key
				// "po.json". They become one entry that keeps the working copy's name and
				// metadata, takes the server part from the server map, and has status BOTH.
				if (fileMap.containsKey(fileKey)) {
					Map<String, Object> existingFile = fileMap.get(fileKey);
					Map<String, Object> mergedFile = mergeFileMetadata(existingFile, serverFile);
					fileMap.put(fileKey, mergedFile);
				} else {
					fileMap.put(fileKey, serverFile);

				}
			}
		}

		// The HashMap's order is not kept; the explicit sort gives the result a stable order.
		mergedFiles.addAll(fileMap.values());
		mergedFiles.sort((a, b) -> ((String) a.get("name")).compareToIgnoreCase((String) b.get("name")));

		return mergedFiles;
	}

	/**
	 * Returns a shallow copy of the working-copy map whose "server" part is taken from the server
	 * entry. Status is recomputed from both "exists" flags. lockStatus and isLocked are taken from
	 * the server part.
	 */
	private Map<String, Object> mergeFileMetadata(
		Map<String, Object> userspaceFile,
		Map<String, Object> serverFile
	) {
		// The copy leaves the working-copy map as it was; the merged map replaces it in fileMap.
		Map<String, Object> mergedFile = new HashMap<>(userspaceFile);

		@SuppressWarnings("unchecked")
		Map<String, Object> serverMetadata = (Map<String, Object>) serverFile.get("server");
		mergedFile.put("server", serverMetadata);

		@SuppressWarnings("unchecked")
		Map<String, Object> userspaceMetadata = (Map<String, Object>) userspaceFile.get("userspace");
		boolean userspaceExists = (boolean) userspaceMetadata.get("exists");
		boolean serverExists = (boolean) serverMetadata.get("exists");

		String lockStatus = (String) serverMetadata.get("lockStatus");

		// With both entries coming from real listings this is normally BOTH. The other cases cover
		// a side whose exists flag is false.
		String status;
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
		mergedFile.put("isLocked", lockStatus != null && !"null".equals(lockStatus));

		return mergedFile;
	}

	/**
	 * Deletes items given as a JSON array in the "selectedItems" request parameter, parsed with
	 * Gson. Workflow groups are handled first, then template folders, then single files. Groups
	 * and folders delete file by file through deleteOnServer and removeFromUserSpace. Files are
	 * deleted directly on disk. Any collected error makes the whole response FAILED.
	 */
	private String deleteSelectedItems(String account) {
		try {
			boolean includeUserspace = Boolean.parseBoolean(request.getOrDefault("userspace", "true"));
			boolean includeServer = Boolean.parseBoolean(request.getOrDefault("server", "false"));
			String selectedItemsJson = request.get("selectedItems");

			if (StringUtils.isEmpty(selectedItemsJson)) {
				return genericResponseToJson(new GenericServiceResponse(
					LocalizedText.getLocalizedString("BOX_ERR_NOTHING_SELECTED_FOR_DELETE"),
					null,
					ResponseStatus.FAILED
				));
			}

			// Parsing failures throw and end in ERR_DELETE_OPERATION. Valid JSON that is not an
			// array gets its own message.
			JsonElement jsonElement = JsonParser.parseString(selectedItemsJson);
			if (!jsonElement.isJsonArray()) {
				return genericResponseToJson(new GenericServiceResponse(
					LocalizedText.getLocalizedString("ERR_INVALID_SELECTION_FORMAT"),
					null,
					ResponseStatus.FAILED
				));
			}

			String username = userSession.getUser();
			User currentUser = getUserWithPermissions(username);
			if (currentUser == null) {
				return genericResponseToJson(new GenericServiceResponse(
					LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"),
					null,
					ResponseStatus.FAILED
				));
			}

			// Admin rights let a file be deleted even when someone else holds its lock; the
			// single-file branch checks this.
			boolean isAdmin = PermissionUtils.hasAdminRights(currentUser);

			List<Map<String, Object>> results = new ArrayList<>();
			List<String> errors = new ArrayList<>();

			List<JsonObject> workflowGroups = new ArrayList<>();
			List<JsonObject> templateFolders = new ArrayList<>();
			List<JsonObject> templateFiles = new ArrayList<>();

			// Elements that are not objects are skipped. An object without "type" throws and
			// aborts the whole request through the outer catch.
			for (JsonElement element : jsonElement.getAsJsonArray()) {
				if (!element.isJsonObject()) continue;

				JsonObject item = element.getAsJsonObject();
				String type = item.get("type").getAsString();

				if ("workflow_group".equals(type)) {
					workflowGroups.add(item);
				} else if ("template_folder".equals(type)) {
					templateFolders.add(item);
				} else if ("file".equals(type)) {
					templateFiles.add(item);
				}
			}

			for (JsonObject wfGroup : workflowGroups) {
				String name = wfGroup.get("name").getAsString();
				String path = wfGroup.get("path").getAsString();
				Map<String, Object> result = new HashMap<>();
				result.put("name", name);
				result.put("path", path);
				result.put("type", "workflow_group");

				try {
					List<Map<String, Object>> wfGroupFiles = getWorkflowGroupFiles(account, name, includeUserspace, includeServer);

					boolean deletedFromUserSpace = false;
					boolean deletedFromServer = false;
					List<String> lockedTemplates = new ArrayList<>();

					for (Map<String, Object> file : wfGroupFiles) {
						String fileName = (String) file.get("name");
						String filePath = (String) file.get("path");
						String lockedBy = getLockedByUser(filePath);

						// canDeleteTemplate decides from the user, the lock owner and the user
						// name. A refused file is recorded as locked and left in place on both
						// sides.
						if (!PermissionUtils.canDeleteTemplate(currentUser, lockedBy, currentUser.getUserName())) {
							lockedTemplates.add(fileName);
							continue;
						}

						if (includeServer) {
							deletedFromServer = deleteOnServer(filePath, account, currentUser.getUserName());
						}

						if (includeUserspace) {
							removeFromUserSpace(filePath, fileName, userSession);
							deletedFromUserSpace = true;
						}
					}

					// Locked files take precedence: any refusal makes the group a warning even if
					// other files were deleted, and it is not added to errors.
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

			for (JsonObject folder : templateFolders) {
				String name = folder.get("name").getAsString();
				String path = folder.get("path").getAsString();
				Map<String, Object> result = new HashMap<>();
				result.put("name", name);
				result.put("path", path);
				result.put("type", "template_folder");

				try {
					List<Map<String, Object>> folderFiles = getFolderTemplateFiles(account, path, includeUserspace, includeServer);

					boolean deletedFromUserSpace = false;
					boolean deletedFromServer = false;
					List<String> lockedTemplates = new ArrayList<>();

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
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_DELETE_FOLDER"));
					dt.setNextPlaceHolder(e.getMessage());
					errors.add(name + ": " + dt.getText());
				}

				results.add(result);
			}

			for (JsonObject file : templateFiles) {
				String name = file.get("name").getAsString();
				String path = file.get("path").getAsString();
				Map<String, Object> result = new HashMap<>();
				result.put("name", name);
				result.put("path", path);
				result.put("type", "file");

				try {
					String lockedBy = getLockedByUser(path);
					// Here a file path already starts with the account, as the user and server
					// roots are joined to it directly. The lock key is that path in lowercase.
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						continue;
					}

					// Both sides are deleted with File.delete here, not through
					// removeFromUserSpace or deleteOnServer. A file that is missing on a side is
					// skipped without an error.
					if (includeUserspace) {
						String userSpacePath = BridgeGateController.getUserRootDir(username) +
										   File.separator + "accounts" + File.separator + path;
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

					if (includeServer) {
						String serverPath = BridgeGateController.getInstance().getAccountRootDir() +
										  File.separator + path;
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

					result.put("status", "success");

				} catch (Exception e) {
					Log.error(DeployAPI.class, "Error deleting file: " + name, e);
					result.put("status", "error");
					result.put("message", e.getMessage());
					errors.add(name);
				}

				results.add(result);
			}

			// hasErrors lets the client tell a full success from a partial one without comparing
			// the status text.
			Map<String, Object> responseData = new HashMap<>();
			responseData.put("results", results);
			responseData.put("hasErrors", !errors.isEmpty());

			if (!errors.isEmpty()) {
				responseData.put("errors", errors);
			}

			if (errors.isEmpty()) {
				return genericResponseToJson(new GenericServiceResponse(
					LocalizedText.getLocalizedString("SUCCESS"),
					responseData,
					ResponseStatus.SUCCESS
				));
			} else {
				return genericResponseToJson(new GenericServiceResponse(
					LocalizedText.getLocalizedString("ERR_PARTIAL_DELETE"),
					responseData,
					ResponseStatus.FAILED
				));
			}

		} catch (Exception e) {
			Log.error(DeployAPI.class, "Error in deleteSelectedItems: " + e.getMessage(), e);
			return genericResponseToJson(new GenericServiceResponse(
				LocalizedText.getLocalizedString("ERR_DELETE_OPERATION"),
				null,
				ResponseStatus.FAILED
			));
		}
	}

	/**
	 * Gathers the valid files of a group's root and its three template folders, without recursion.
	 * Every path is relative to the account and starts with the group name.
	 */
	private List<Map<String, Object>> getWorkflowGroupFiles(String account, String wfGroupName, boolean includeUserspace, boolean includeServer) {
		List<Map<String, Object>> files = new ArrayList<>();

		String[] templateFolders = {"", "inbound_templates", "outbound_templates", "schedules"};
		for (String folder : templateFolders) {
			files.addAll(getFolderTemplateFiles(account, wfGroupName + "/" + folder, includeUserspace, includeServer));
		}

		return files;
	}

	/**
	 * Lists the valid files of one folder, given relative to the account, from each enabled tree.
	 * The lists are not merged, so a file present on both sides appears twice with the same path.
	 */
	private List<Map<String, Object>> getFolderTemplateFiles(String account, String folderPath, boolean includeUserspace, boolean includeServer) {
		List<Map<String, Object>> files = new ArrayList<>();

		try {
			if (includeUserspace) {
				String userSpacePath = BridgeGateController.getUserRootDir(userSession.getUser()) +
						   File.separator + "accounts" + File.separator + account + File.separator + folderPath;
				File userSpaceDir = new File(userSpacePath);

				if (userSpaceDir.exists() && userSpaceDir.isDirectory()) {
					File[] userSpaceFiles = userSpaceDir.listFiles((dir, name) -> isValidTemplateFile(name));
					if (userSpaceFiles != null) {
						for (File file : userSpaceFiles) {
							Map<String, Object> fileInfo = new HashMap<>();
							fileInfo.put("name", file.getName());
							// The path is relative to the account, as the delete loop expects when
							// it passes it to getLockedByUser, deleteOnServer and
							// removeFromUserSpace.
							fileInfo.put("path", folderPath + "/" + file.getName());
							files.add(fileInfo);
						}
					}
				}
			}

			if (includeServer) {
				String serverPath = BridgeGateController.getInstance().getAccountRootDir() +
													File.separator + account + File.separator + folderPath;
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
			Log.error(DeployAPI.class, "Error getting folder files: " + e.getMessage(), e);
		}

		return files;
	}

	/**
	 * Returns the user holding a lock on filePath, or null when there is none. The path is used as
	 * the key as given, with no account added.
	 */
	@Override
	public String getLockedByUser(String filePath) {
		try {
			Preferences prefs = Preferences.of("/bridgegate/client/transfer/locks");
			if (prefs == null) {
				return null;
			}

			// A path without .json or .xml is assumed to be JSON. For example, "acct1/Orders/po"
			// is looked up as "acct1/orders/po.json".
			String lockKey = filePath;
			if (!lockKey.toLowerCase().endsWith(".json") && !lockKey.toLowerCase().endsWith(".xml")) {
				lockKey = lockKey + ".json";
			}

			// "null" is the default for an absent key. Both it and an empty value mean unlocked.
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
	 * Does the same lookup, but retries with the account prepended when the first key has no lock.
	 * This lets deploy code pass paths relative to the account.
	 */
	public String getLockedByUser(String filePath, String account) {
		try {
			Preferences prefs = Preferences.of("/bridgegate/client/transfer/locks");
			if (prefs == null) {
				return null;
			}

			String lockKey = filePath;
			if (!lockKey.toLowerCase().endsWith(".json") && !lockKey.toLowerCase().endsWith(".xml")) {
				lockKey = lockKey + ".json";
			}

			String lockStatus = prefs.get(lockKey.toLowerCase(), "null");
			if (!"null".equals(lockStatus) && !lockStatus.isEmpty()) {
				return lockStatus;
			}

			// For example, "Orders/inbound_templates/po.json" is tried as
			// "orders/inbound_templates/po.json" and then as
			// "acct1/orders/inbound_templates/po.json".
			String fullPath = account + "/" + lockKey;
			lockStatus = prefs.get(fullPath.toLowerCase(), "null");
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
	 * Returns the working-copy path for a path relative to the account, after checkWithinAccount
	 * confirms it stays inside that account's folder. It throws IllegalArgumentException
	 * otherwise.
	 */
	private String constructUserSpacePath(String account, String relativePath) {
		String accountsDir = BridgeGateController.getUserRootDir(userSession.getUser()) +
				   File.separator + "accounts";
		checkWithinAccount(accountsDir, account, relativePath);
		return accountsDir + File.separator + account +
				   File.separator + relativePath;
	}

	/**
	 * Does the same for the server tree, where the account folder sits directly under the account
	 * root.
	 */
	private String constructServerPath(String account, String relativePath) {
		String accountRootDir = BridgeGateController.getInstance().getAccountRootDir();
		checkWithinAccount(accountRootDir, account, relativePath);
		return accountRootDir +
				   File.separator + account + File.separator + relativePath;
	}

	/**
	 * Normalizes root, root/account and root/account/relativePath, then requires the account
	 * folder to be a proper child of the root and the target to stay under the account folder.
	 * null parts become the text "null" through String.valueOf.
	 */
	private static void checkWithinAccount(String rootDir, String account, String relativePath) {
		Path root = Paths.get(String.valueOf(rootDir)).toAbsolutePath().normalize();
		Path accountDir = Paths.get(String.valueOf(rootDir), String.valueOf(account)).toAbsolutePath().normalize();
		Path target = Paths.get(String.valueOf(rootDir), String.valueOf(account), String.valueOf(relativePath)).toAbsolutePath().normalize();
		// For example, account ".." fails because its folder is not under the root. relativePath
		// "../acct2/x.json" fails because it normalizes to root/acct2/x.json. An empty
		// relativePath is allowed, since the target is then the account folder itself.
		if (accountDir.equals(root) || !accountDir.startsWith(root) || !target.startsWith(accountDir)) {
			throw new IllegalArgumentException("Path is outside of the account folder: " + relativePath);
		}
	}

	/**
	 * Cuts a full path down to the part that starts at the account's name. With the user root
	 * "/home/u1", "/home/u1/accounts/acct1/orders/po.json" becomes "acct1/orders/po.json". The
	 * search begins after the accounts folder. If the account name is not found, the whole path is
	 * returned unchanged.
	 */
	private String getRelativePathFromAccount(String fullPath, String account) {
		String userAccounts = BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts";
		// the account's folder below the user's or the server's accounts folder (whose own path may hold the account's name, as the user's does)
		int accountIndex = fullPath.indexOf(account, fullPath.startsWith(userAccounts) ? userAccounts.length() : BridgeGateController.getInstance().getAccountRootDir().length());
		if (accountIndex != -1) {
			return fullPath.substring(accountIndex);
		}
		return fullPath;
	}

	/**
	 * Deletes items from the JSON body. A file is deleted on each enabled side. A folder or
	 * workflow group is emptied recursively through deleteFolderContents and summarized with
	 * counts. Paths are relative to the account and checked by the construct methods, so a path
	 * outside the account becomes an error for that item alone.
	 */
	public GenericServiceResponse deleteSelectedItems(List<Map<String, Object>> selectedItems, boolean userspace, boolean server, String account, String user, UserSession userSession) {
		String username = userSession.getUser();
		User currentUser = getUserWithPermissions(username);

		if (currentUser == null) {
			return new GenericServiceResponse(
				LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED
			);
		}

		boolean isAdmin = PermissionUtils.hasAdminRights(currentUser);
		List<Map<String, Object>> results = new ArrayList<>();
		List<String> errors = new ArrayList<>();

		for (Map<String, Object> item : selectedItems) {
			String name = (String) item.get("name");
			String relativePath = (String) item.get("path");
			String type = (String) item.get("type");
			// A true workflow_only flag makes deleteFolderContents skip subdirectories, so only
			// files directly in the selected folder are deleted.
			boolean isWorkflowOnly = (boolean) item.getOrDefault("workflow_only", false);

			Map<String, Object> result = new HashMap<>();
			result.put("name", name);
			result.put("path", relativePath);
			result.put("type", type);

			try {
				if ("file".equals(type)) {
					// A lock held by another user stops the delete unless the session user has
					// admin rights.
					String lockedBy = getLockedByUser(account + "/" + relativePath);
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						continue;
					}

					if (userspace) {
						String userSpacePath = constructUserSpacePath(account, relativePath);
						File userSpaceFile = new File(userSpacePath);
						if (userSpaceFile.exists()) {
							try {
								// The parent folder is passed relative to the accounts root. For
								// example, ".../accounts/acct1/Orders/inbound_templates/po.json"
								// gives "acct1/Orders/inbound_templates".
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

					if (server) {
						String serverPath = constructServerPath(account, relativePath);
						File serverFile = new File(serverPath);
						if (serverFile.exists()) {
							if (deleteOnServer(relativePath, account, user)) {
								result.put("server_deleted", true);
							} else {
								result.put("server_deleted", false);
								result.put("server_error", LocalizedText.getLocalizedString("ERR_FAILED_DELETE_SERVER"));
								errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FAILED_DELETE_SERVER"));
							}
						}
					}
					// The status is set to success once the steps finish. A failed side shows up
					// only in its *_deleted flag and the errors list, which still make the overall
					// response FAILED.
					result.put("status", "success");
				} else if ("template_folder".equals(type) || "workflow_group".equals(type)) {
					// Both paths are checked up front, so a path outside the account fails before
					// anything is deleted on either side.
					String userSpacePath = constructUserSpacePath(account, relativePath);
					String serverPath = constructServerPath(account, relativePath);

					int totalDeletedCount = 0;
					int totalLockedCount = 0;
					int totalFailedCount = 0;
					List<String> allLockedFiles = new ArrayList<>();
					boolean folderFound = false;

					if (userspace) {
						File userSpaceFolder = new File(userSpacePath);
						if (userSpaceFolder.exists()) {
							folderFound = true;
							Map<String, Object> userSpaceStats = deleteFolderContents(userSpaceFolder, username, isAdmin, errors, true, account, userSession, isWorkflowOnly);
							totalDeletedCount += (int) userSpaceStats.get("deletedCount");
							totalLockedCount += (int) userSpaceStats.get("lockedCount");
							totalFailedCount += (int) userSpaceStats.get("failedCount");
							allLockedFiles.addAll((List<String>) userSpaceStats.get("lockedFiles"));
							result.put("userspace_deleted", true);
						}
					}
					if (server) {
							File serverFolder = new File(serverPath);
							if (serverFolder.exists()) {
								folderFound = true;
								Map<String, Object> serverStats = deleteFolderContents(serverFolder, username, isAdmin, errors, false, account, userSession, isWorkflowOnly);
								totalDeletedCount += (int) serverStats.get("deletedCount");
								totalLockedCount += (int) serverStats.get("lockedCount");
								totalFailedCount += (int) serverStats.get("failedCount");
								allLockedFiles.addAll((List<String>) serverStats.get("lockedFiles"));
								result.put("server_deleted", true);
						}
					}
					// For example, 3 deleted and 1 locked gives partial_success with both counts.
					// 0 deleted and 2 locked gives a warning. With nothing locked, any failure
					// gives an error.
					if (totalLockedCount > 0 && totalDeletedCount > 0) {
						result.put("status", "partial_success");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_FOLDER_DELETE_PARTIAL"));
						result.put("message", dt.getText());
						result.put("deleted_count", totalDeletedCount);
						result.put("locked_count", totalLockedCount);
						result.put("locked_files", allLockedFiles);
					} else if (totalLockedCount > 0 && totalDeletedCount == 0) {
						result.put("status", "warning");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_FOLDER_DELETE_ALL_LOCKED"));
						result.put("message", dt.getText());
						result.put("locked_count", totalLockedCount);
						result.put("locked_files", allLockedFiles);
					} else if (totalFailedCount > 0) {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FOLDER_DELETE_FAILED"));
					} else if (!folderFound && (userspace || server)) {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND"));
					} else {
						result.put("status", "success");
						result.put("message", LocalizedText.getLocalizedString("MSG_FOLDER_DELETE_SUCCESS_ALL"));
						result.put("deleted_count", totalDeletedCount);
					}
				}
			} catch (Exception e) {
				result.put("status", "error");
				result.put("message", e.getMessage());
				errors.add(name + ": " + e.getMessage());
			}

			results.add(result);
		}
		// Group maps and schedules are refreshed once, after all items, and only when the server
		// side was part of the request.
		if (server) {
			BridgeGateController.getInstance().refreshWfGroupMap();
			SystemManager.getSystem().checkDisabledSchedules();
		}

		Map<String, Object> response = new HashMap<>();
		response.put("results", results);
		if (!errors.isEmpty()) {
			response.put("errors", errors);
		}

		// The message is empty; callers read the per-item results and the optional errors list.
		return new GenericServiceResponse(
				"",
				response,
				errors.isEmpty() ? ResponseStatus.SUCCESS : ResponseStatus.FAILED
		);
	}

	/**
	 * Kept for the recursive calls, which always pass workflow-only as false. That is correct
	 * because workflow-only is applied at the top level alone.
	 */
	private Map<String, Object> deleteFolderContents(File folder, String username, boolean isAdmin, List<String> errors, boolean isUserSpace, String account, UserSession userSession) {
		return deleteFolderContents(folder, username, isAdmin, errors, isUserSpace, account, userSession, false);
	}

	/**
	 * Deletes a folder's files, and its subfolders unless workflow-only, then removes the folder
	 * itself. It returns deletedCount, lockedCount, failedCount and lockedFiles, which callers add
	 * up. Errors are appended to the shared list the caller passed in.
	 */
	private Map<String, Object> deleteFolderContents(File folder, String username, boolean isAdmin, List<String> errors, boolean isUserSpace, String account, UserSession userSession, boolean isWorkflowOnly) {
		Map<String, Object> stats = new HashMap<>();
		int deletedCount = 0;
		int lockedCount = 0;
		int failedCount = 0;
		List<String> lockedFiles = new ArrayList<>();

		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subfolders are skipped entirely in workflow-only mode, so under a group root
					// the three template folders keep their contents.
					if (!isWorkflowOnly) {
						Map<String, Object> subStats = deleteFolderContents(file, username, isAdmin, errors, isUserSpace, account, userSession);
						deletedCount += (int) subStats.get("deletedCount");
						lockedCount += (int) subStats.get("lockedCount");
						failedCount += (int) subStats.get("failedCount");
						lockedFiles.addAll((List<String>) subStats.get("lockedFiles"));
					}
				} else {
					// Working-copy files are removed without a lock check; only server files are
					// checked against locks below.
					if (isUserSpace) {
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
						// The lock key is the file's path from the account onward, so it carries
						// the account prefix that the lock node uses.
						String relativeFilePath = getRelativePathFromAccount(file.getPath(), account);
						String lockedBy = getLockedByUser(relativeFilePath);
						if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_LOCKED_BY"));
							dt.setNextPlaceHolder(lockedBy);
							errors.add(file.getName() + ": " + dt.getText());
							lockedCount++;
							lockedFiles.add(file.getName());
						} else {
							// Only an exception counts as a failure here; deleteOnServer's boolean
							// result does not change the counts.
							try {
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

		// After the files, the folder itself is removed: from the working copy through the file
		// service, using its path relative to the accounts root, or from the server when its
		// listing is empty.
		try {
			if (isUserSpace) {
				String dirPath = getRelativePathFromAccount(folder.getParent(), account);
				SystemManager.getFileEJB().deleteFileFromAllServers(dirPath + File.separator + folder.getName(), userSession.getUser(), 6);
			} else {
				File[] remainingFiles = folder.listFiles();
				// A server folder that still holds locked or failed files stays in place, and so
				// does the folder in workflow-only mode.
				if (remainingFiles.length == 0 && !isWorkflowOnly) {
					String relativeFolderPath = getRelativePathFromAccount(folder.getPath(), account);
					deleteOnServer(relativeFolderPath, account, username);
				}
			}
		} catch (Exception e) {
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FAILED_DELETE_FOLDER"));
			dt.setNextPlaceHolder(e.getMessage());
			errors.add(folder.getName() + ": " + dt.getText());
			failedCount++;
		}

		stats.put("deletedCount", deletedCount);
		stats.put("lockedCount", lockedCount);
		stats.put("failedCount", failedCount);
		stats.put("lockedFiles", lockedFiles);

		return stats;
	}

	/**
	 * Locks each selected file, or every file under a selected server folder, for the session
	 * user. Per-item results are collected, and the response is FAILED if any item or file failed.
	 * An item with any other type is returned with no status.
	 */
	public GenericServiceResponse lockSelectedItems(List<Map<String, Object>> selectedItems, String account, String user, UserSession userSession) {
		String username = userSession.getUser();
		User currentUser = getUserWithPermissions(username);

		if (currentUser == null) {
			return new GenericServiceResponse(
				LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED
			);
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

				// A file locked by someone else is refused unless the session user is an admin, in
				// which case the service call below may take over the lock.
				if ("file".equals(type)) {
					String lockedBy = getLockedByUser(account + "/" + relativePath);
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						continue;
					}

					String fileKey = account + "/" + relativePath; // the key lock_template, the folder listing and delete use
					GenericServiceResponse lockResp = new DeployAPIService().lockTemplate(fileKey, username, userSession);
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
					// Folder locks walk the server tree only; files that exist only in the working
					// copy are not locked.
					String serverPath = constructServerPath(account, relativePath);
					File serverFolder = new File(serverPath);
					if (serverFolder.exists()) {
						List<String> folderErrors = new ArrayList<>();
						lockFolderContents(serverFolder, username, isAdmin, folderErrors, account, userSession);
						// Any file-level error makes the folder partial_success. Those errors are
						// also added to the request-wide list.
						if (folderErrors.isEmpty()) {
							result.put("status", "success");
							result.put("lockStatus", "LOCKED");
							result.put("lockedBy", username);
						} else {
							result.put("status", "partial_success");
							result.put("errors", folderErrors);
							errors.addAll(folderErrors);
						}
					} else {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND"));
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

		return new GenericServiceResponse(
				"",
				response,
				errors.isEmpty() ? ResponseStatus.SUCCESS : ResponseStatus.FAILED
		);
	}

	/**
	 * Mirrors lockSelectedItems, calling unlockTemplate instead. A file locked by another user can
	 * be unlocked only by an admin.
	 */
	public GenericServiceResponse unlockSelectedItems(List<Map<String, Object>> selectedItems, String account, String user, UserSession userSession) {
		String username = userSession.getUser();
		User currentUser = getUserWithPermissions(username);

		if (currentUser == null) {
			return new GenericServiceResponse(
				LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED
			);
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

				// The same ownership check as locking; a non-admin cannot release another user's
				// lock.
				if ("file".equals(type)) {
					String lockedBy = getLockedByUser(account + "/" + relativePath);
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						continue;
					}

					String fileKey = account + "/" + relativePath; // the key lock_template, the folder listing and delete use
					GenericServiceResponse unlockResp = new DeployAPIService().unlockTemplate(fileKey, username, userSession);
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
					// Like locking, this walks only the server copy of the folder.
					String serverPath = constructServerPath(account, relativePath);
					File serverFolder = new File(serverPath);
					if (serverFolder.exists()) {
						List<String> folderErrors = new ArrayList<>();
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

		return new GenericServiceResponse(
				"",
				response,
				errors.isEmpty() ? ResponseStatus.SUCCESS : ResponseStatus.FAILED
		);
	}

	/**
	 * Recursively locks every file under a server folder. It uses the path from the account onward
	 * both to check the current owner and as the service key. Failures are appended to errors;
	 * nothing is thrown.
	 */
	private void lockFolderContents(File folder, String username, boolean isAdmin, List<String> errors, String account, UserSession userSession) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					lockFolderContents(file, username, isAdmin, errors, account, userSession);
				} else {
					// Gives a key of the form "acct1/Orders/inbound_templates/po.json", the same
					// form lockSelectedItems builds for single files.
					String relativeFilePath = getRelativePathFromAccount(file.getPath(), account);
					String lockedBy = getLockedByUser(relativeFilePath);
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						errors.add(file.getName() + ": " + dt.getText());
					} else {
						try {
							String fileKey = relativeFilePath;
							GenericServiceResponse lockResp = new DeployAPIService().lockTemplate(fileKey, username, userSession);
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
	 * Does the same recursive walk as lockFolderContents, releasing each file through
	 * unlockTemplate.
	 */
	private void unlockFolderContents(File folder, String username, boolean isAdmin, List<String> errors, String account, UserSession userSession) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					unlockFolderContents(file, username, isAdmin, errors, account, userSession);
				} else {
					String relativeFilePath = getRelativePathFromAccount(file.getPath(), account);
					String lockedBy = getLockedByUser(relativeFilePath);
					if (lockedBy != null && !lockedBy.equals(username) && !isAdmin) {
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						errors.add(file.getName() + ": " + dt.getText());
					} else {
						try {
							String fileKey = relativeFilePath;
							GenericServiceResponse unlockResp = new DeployAPIService().unlockTemplate(fileKey, username, userSession);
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
	 * Checks the selected working-copy files for revision conflicts before anything is deployed.
	 * It returns one entry per file whose server revision is newer, each path reported once. A
	 * file inside a selected folder is left to that folder's scan.
	 */
	private List<Map<String, Object>> preScanForConflicts(List<Map<String, Object>> selectedItems, String account) {
		List<Map<String, Object>> blockedFiles = new ArrayList<>();
		Set<String> blockedPaths = new HashSet<>();

		// The folder paths are collected first, so that files listed before their folder in the
		// selection are still recognized as covered.
		Set<String> selectedFolderPaths = new HashSet<>();
		for (Map<String, Object> item : selectedItems) {
			String type = (String) item.get("type");
			if ("template_folder".equals(type) || "workflow_group".equals(type)) {
				selectedFolderPaths.add((String) item.get("path"));
			}
		}

		for (Map<String, Object> item : selectedItems) {
			String name = (String) item.get("name");
			String relativePath = (String) item.get("path");
			String type = (String) item.get("type");

			if ("file".equals(type)) {
				boolean insideSelectedFolder = false;
				for (String folderPath : selectedFolderPaths) {
					// The trailing slash keeps "Orders/inbound" from matching
					// "Orders/inbound_templates/po.json".
					if (relativePath.startsWith(folderPath + "/")) {
						insideSelectedFolder = true;
						break;
					}
				}
				if (insideSelectedFolder) {
					continue;
				}

				// blockedPaths stops a file reported through a folder from being reported again as
				// a single item.
				Map<String, Object> conflict = checkFileForRevisionConflict(relativePath, name, account);
				if (conflict != null && !blockedPaths.contains(relativePath)) {
					blockedFiles.add(conflict);
					blockedPaths.add(relativePath);
				}
			} else if ("template_folder".equals(type) || "workflow_group".equals(type)) {
				String userSpacePath = constructUserSpacePath(account, relativePath);
				File folder = new File(userSpacePath);
				if (folder.exists()) {
					collectAndCheckFolderForConflicts(folder, relativePath, account, blockedFiles, blockedPaths);
				}
			}
		}

		return blockedFiles;
	}

	/**
	 * Returns a blocked-file entry when the server's revision is greater than the one embedded in
	 * the working file, and null otherwise. Null is also returned when the working file is
	 * missing, the server has no revision, or any step throws.
	 */
	private Map<String, Object> checkFileForRevisionConflict(String relativePath, String displayName, String account) {
		try {
			String userSpacePath = constructUserSpacePath(account, relativePath);
			File userSpaceFile = new File(userSpacePath);
			if (!userSpaceFile.exists()) {
				return null;
			}

			String templateRevisionId = extractRevisionIdFromTemplate(userSpaceFile);
			String serverRevisionId = getServerRevisionIdFromDatabase(relativePath, account);

			// A file the server has no revision for is new to the server and is never blocked.
			if (serverRevisionId == null || serverRevisionId.isEmpty()) {
				return null;
			}

			// Both ids parse, because extractRevisionIdFromTemplate always returns an integer
			// string and getServerRevisionIdFromDatabase returns an id it stored. A non-integer
			// server id would throw and skip the check.
			int templateRev = Integer.parseInt(templateRevisionId);
			int serverRev = Integer.parseInt(serverRevisionId);

			// An equal revision is allowed. For example, template 3 with server 5 is blocked, but
			// template 5 with server 5 is not.
			if (serverRev <= templateRev) {
				return null;
			}

			String errorMessage = String.format(
				"Server has newer version (revision %d) than template (revision %d)",
				serverRev, templateRev
			);

			Map<String, Object> blockedFileInfo = new HashMap<>();
			blockedFileInfo.put("name", displayName);
			blockedFileInfo.put("path", relativePath);
			blockedFileInfo.put("templateRevisionId", templateRevisionId);
			blockedFileInfo.put("serverRevisionId", serverRevisionId);
			blockedFileInfo.put("error", errorMessage);
			blockedFileInfo.put("requiresOverwrite", true);
			return blockedFileInfo;
		} catch (Exception e) {
			Log.debug(DeployAPI.class, "Pre-scan revision check skipped for " + relativePath + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Walks a working-copy folder and checks each file. Relative paths are built with '/' so they
	 * match the selection paths and blockedPaths.
	 */
	private void collectAndCheckFolderForConflicts(File folder, String relativeFolderPath, String account, List<Map<String, Object>> blockedFiles, Set<String> blockedPaths) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				String subFolderPath = relativeFolderPath + "/" + file.getName();
				collectAndCheckFolderForConflicts(file, subFolderPath, account, blockedFiles, blockedPaths);
			} else {
				String relativeFilePath = relativeFolderPath + "/" + file.getName();
				Map<String, Object> conflict = checkFileForRevisionConflict(relativeFilePath, file.getName(), account);
				if (conflict != null && !blockedPaths.contains(relativeFilePath)) {
					blockedFiles.add(conflict);
					blockedPaths.add(relativeFilePath);
				}
			}
		}
	}

	/**
	 * Deploys the selected working-copy files and folders to the server. Without overwrite, any
	 * revision conflict stops the whole batch before anything is saved. Otherwise each file is
	 * saved with the shared comment and group id, then removed from the working copy. Returns
	 * per-item results, blocked files and a summary of file counts.
	 */
	public GenericServiceResponse deploySelectedItemsToServer(List<Map<String, Object>> selectedItems, String account, String user, String comment, UserSession userSession, boolean overwrite) {
		String username = userSession.getUser();
		User currentUser = getUserWithPermissions(username);

		if (currentUser == null) {
			return new GenericServiceResponse(
				LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"), null, ResponseStatus.FAILED
			);
		}

		boolean isAdmin = PermissionUtils.hasAdminRights(currentUser);

		// The pre-scan makes deploy all-or-nothing with respect to conflicts. A single older file
		// returns FAILED with empty results and the blocked list.
		if (!overwrite) {
			List<Map<String, Object>> preScanBlocked = preScanForConflicts(selectedItems, account);
			if (!preScanBlocked.isEmpty()) {
				Map<String, Object> response = new HashMap<>();
				response.put("results", new ArrayList<>());
				response.put("blockedFiles", preScanBlocked);
				Map<String, Object> summary = new HashMap<>();
				summary.put("totalFiles", 0);
				summary.put("deployedCount", 0);
				summary.put("blockedCount", preScanBlocked.size());
				summary.put("failedCount", 0);
				response.put("summary", summary);
				return new GenericServiceResponse("", response, ResponseStatus.FAILED);
			}
		}

		// Every save in this request shares one group id, taken from the current time in
		// milliseconds.
		String groupId = String.valueOf(System.currentTimeMillis());
		List<Map<String, Object>> results = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		List<Map<String, Object>> blockedFiles = new ArrayList<>();
		// These sets skip files already deployed in this request. A file after its folder in the
		// selection, or listed twice, is reported as skipped.
		Set<String> processedFolders = new HashSet<>();
		Set<String> processedFilePaths = new HashSet<>();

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
					boolean skipFile = false;
					// Only folders processed earlier in the loop count. A file listed before its
					// folder is deployed on its own and then again by the folder walk.
					for (String processedFolder : processedFolders) {
						if (relativePath.startsWith(processedFolder + "/")) {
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

					// Each early exit adds its own result and continues, bypassing the shared add
					// at the end of the loop, so every item is added once.
					if (processedFilePaths.contains(relativePath)) {
						result.put("status", "skipped");
						result.put("message", "File already deployed: " + name);
						result.put("deployed", true);
						results.add(result);
						continue;
					}

					// Unlike delete and lock, deploy has no admin bypass: a lock held by anyone
					// else blocks the file.
					String lockedBy = getLockedByUser(relativePath, account);
					if (lockedBy != null && !lockedBy.equals(username)) {
						result.put("status", "error");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						result.put("message", dt.getText());
						errors.add(name + ": " + dt.getText());
						results.add(result);
						continue;
					}

					// This repeats the pre-scan's check for each file. Here a conflict is recorded
					// as a blocked result for this file instead of stopping the batch.
					if (!overwrite) {
						String userSpacePath = constructUserSpacePath(account, relativePath);
						File userSpaceFile = new File(userSpacePath);

						if (userSpaceFile.exists()) {
							String templateRevisionId = extractRevisionIdFromTemplate(userSpaceFile);

							Log.debug(DeployAPI.class, "Checking version conflict for file: " + name + ", relativePath: " + relativePath + ", account: " + account);
							String serverRevisionId = getServerRevisionIdFromDatabase(relativePath, account);

							if (serverRevisionId != null && !serverRevisionId.isEmpty()) {
								try {
									int templateRev = Integer.parseInt(templateRevisionId);
									int serverRev = Integer.parseInt(serverRevisionId);

									if (serverRev > templateRev) {
										result.put("status", "blocked");
										result.put("deployed", false);
										result.put("templateRevisionId", templateRevisionId);
										result.put("serverRevisionId", serverRevisionId);
										result.put("requiresOverwrite", true);

										String errorMessage = String.format(
											"Server has newer version (revision %d) than template (revision %d)",
											serverRev, templateRev
										);
										result.put("error", errorMessage);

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
									Log.debug(DeployAPI.class, "Error parsing revision IDs for " + name + ": " + e.getMessage());
								}
							}
						}
					}

					// The existence check runs after the conflict check, so a missing working file
					// is reported as an error even with overwrite on.
					String userSpacePath = constructUserSpacePath(account, relativePath);
					File userSpaceFile = new File(userSpacePath);
					if (!userSpaceFile.exists()) {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FILE_NOT_FOUND_USERSPACE"));
						errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FILE_NOT_FOUND_USERSPACE"));
						results.add(result);
						continue;
					}

					// On success the path is remembered, so a repeat of the same file later in the
					// selection is skipped.
					boolean deploySuccess = deployFileToServer(userSpaceFile, relativePath, account, user, comment, userSession, groupId);
					if (deploySuccess) {
						result.put("status", "success");
						result.put("deployed", true);
						processedFilePaths.add(relativePath);
					} else {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FAILED_DEPLOY_FILE"));
						errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FAILED_DEPLOY_FILE"));
					}
				} else if ("template_folder".equals(type) || "workflow_group".equals(type)) {

					// A folder must exist in the working copy, because its files are what gets
					// deployed.
					String userSpacePath = constructUserSpacePath(account, relativePath);
					File userSpaceFolder = new File(userSpacePath);
					if (!userSpaceFolder.exists()) {
						result.put("status", "error");
						result.put("message", LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND_USERSPACE"));
						results.add(result);
						continue;
					}

					deployFolderContentsToServer(userSpaceFolder, relativePath, account, user, comment, username, isAdmin, errors, userSession, groupId, overwrite);
					result.put("status", "success");
					result.put("deployed", true);

					// Recorded after the walk, so only file items after this folder are skipped as
					// already deployed.
					processedFolders.add(relativePath);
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

		// totalFiles counts every result, including folders and skipped files. The three counters
		// count only file results with their matching status; "skipped" counts toward none of
		// them.
		int totalFiles = results.size();
		int deployedCount = 0;
		int blockedCount = 0;
		int failedCount = 0;

		for (Map<String, Object> result : results) {
			String status = (String) result.get("status");
			String resultType = (String) result.get("type");

			// Folder results are left out of these counters; failures inside a folder reach the
			// outcome only through errors.
			if ("file".equals(resultType)) {
				if ("success".equals(status)) {
					deployedCount++;
				} else if ("blocked".equals(status)) {
					blockedCount++;
				} else if ("error".equals(status)) {
					failedCount++;
				}
			}
		}

		Map<String, Object> summary = new HashMap<>();
		summary.put("totalFiles", totalFiles);
		summary.put("deployedCount", deployedCount);
		summary.put("blockedCount", blockedCount);
		summary.put("failedCount", failedCount);
		response.put("summary", summary);

		// Some blocked and some deployed counts as SUCCESS. Blocked with nothing deployed is
		// FAILED. For example, 2 deployed and 1 blocked gives SUCCESS, while 0 deployed and 1
		// blocked gives FAILED.
		ResponseStatus overallStatus;
		if (blockedCount > 0 && deployedCount > 0) {
			overallStatus = ResponseStatus.SUCCESS;
		} else if (blockedCount > 0 && deployedCount == 0) {
			overallStatus = ResponseStatus.FAILED;
		} else if (failedCount > 0 || !errors.isEmpty()) { // a folder's files that failed are in errors
			overallStatus = ResponseStatus.FAILED;
		} else {
			overallStatus = ResponseStatus.SUCCESS;
		}

		return new GenericServiceResponse(
				"",
				response,
				overallStatus
		);
	}

	/**
	 * Saves one working file to the server. The file's content is placed in the inherited upload
	 * data before saveToServer is called. After a successful save, the working copy and its
	 * unsaved-change entry are removed and the template cache is invalidated. Returns false on a
	 * failed save or any exception.
	 */
	private boolean deployFileToServer(File userSpaceFile, String relativePath, String account, String user, String comment, UserSession userSession, String groupId) {
		try {
			// The file is read as UTF-8 text.
			String fileContent = new String(Files.readAllBytes(userSpaceFile.toPath()), StandardCharsets.UTF_8);
			setFileUploadData(fileContent);
			HashMap<String, String> requestLocal = new HashMap<>();
			requestLocal.put("is_server", "true");
			requestLocal.put("is_userspace", "false");

			// The target folder is the file's parent path from the account onward, for example
			// "acct1/Orders/inbound_templates".
			String serverPath = getRelativePathFromAccount(userSpaceFile.getParent(), account);
			boolean saveSuccess = saveToServer(serverPath, userSpaceFile.getName(), account, groupId, comment, userSession, requestLocal);

			if (!saveSuccess) {
				return false;
			}

			// The working copy is removed only after a successful save, so a failed save leaves
			// the user's file in place.
			String userSpacePathForRemove = getRelativePathFromAccount(userSpaceFile.getParent(), account);
			removeFromUserSpace(userSpacePathForRemove, userSpaceFile.getName(), userSession);

			String pathForUserSession = getRelativePathFromAccount(userSpaceFile.getPath(), account);
			// The unsaved-changes entry is keyed by the file's path from the account onward,
			// normalized by FileUtil.
			userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession));

			// A path with at least a group and a file name gets its cache invalidated. For
			// example, "Orders/inbound_templates/po.json" gives the action
			// "deploy_inbound_template".
			String[] pathParts = relativePath.split("/");
			if (pathParts.length >= 2) {
				String wfGroupName = pathParts[0];
				String templateName = userSpaceFile.getName();
				String templateType = determineTemplateType(relativePath);
				String action = "deploy_" + templateType + "_template";
				invalidateTemplateCache(account, wfGroupName, action, templateName);
			}

			return true;
		} catch (Exception e) {
			Log.error(getClass(), "Error deploying file to server: " + userSpaceFile.getPath() + " - " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Recursively deploys every file under a working-copy folder. Each file is checked for a lock
	 * held by another user and, without overwrite, for a newer server revision. Each problem is
	 * appended to errors; nothing is thrown.
	 */
	private void deployFolderContentsToServer(File folder, String relativeFolderPath, String account, String user, String comment, String username, boolean isAdmin, List<String> errors, UserSession userSession, String groupId, boolean overwrite) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					String subFolderPath = relativeFolderPath + "/" + file.getName();
					deployFolderContentsToServer(file, subFolderPath, account, user, comment, username, isAdmin, errors, userSession, groupId, overwrite);
				} else {
					String relativeFilePath = relativeFolderPath + "/" + file.getName();
					// The path relative to the account is tried first as a lock key, then with the
					// account prepended.
					String lockedBy = getLockedByUser(relativeFilePath, account);
					if (lockedBy != null && !lockedBy.equals(username)) {
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FILE_LOCKED_BY"));
						dt.setNextPlaceHolder(lockedBy);
						errors.add(file.getName() + ": " + dt.getText());
					} else {
						// This check runs per file. A conflict adds an error and the loop
						// continues, so the other files in the folder are still deployed.
						if (!overwrite) {
							try {
								String templateRevisionId = extractRevisionIdFromTemplate(file);
								String serverRevisionId = getServerRevisionIdFromDatabase(relativeFilePath, account);

								if (serverRevisionId != null && !serverRevisionId.isEmpty()) {
									try {
										int templateRev = Integer.parseInt(templateRevisionId);
										int serverRev = Integer.parseInt(serverRevisionId);

										if (serverRev > templateRev) {
											String errorMessage = String.format(
												"Server has newer version (revision %d) than template (revision %d)",
												serverRev, templateRev
											);
											errors.add(file.getName() + ": " + errorMessage);
											continue;
										}
									} catch (NumberFormatException e) {
										Log.debug(DeployAPI.class, "Error parsing revision IDs for " + file.getName() + ": " + e.getMessage());
									}
								}
							} catch (Exception e) {
								Log.debug(DeployAPI.class, "Error checking version conflict for " + file.getName() + ": " + e.getMessage());
							}
						}

						// Each file is deployed independently; a failure adds an error and the
						// walk continues with the next file.
						try {
							boolean deploySuccess = deployFileToServer(file, relativeFilePath, account, user, comment, userSession, groupId);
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
	 * Chooses the cache action's type from a folder segment in the path. The segment needs a slash
	 * on both sides, so "Orders/outbound_templates/x.json" gives "outbound", and a path with no
	 * matching segment gives "workflow".
	 */
	private String determineTemplateType(String filePath) {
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
	 * True for a .json name that does not contain "inbound" or "outbound", ignoring case. For
	 * example, "Orders.json" is true and "InboundOrders.json" is false.
	 */
	private boolean isWorkflowFile(String fileName) {
		return fileName.toLowerCase().endsWith(".json") && 
			   !fileName.toLowerCase().contains("inbound") && 
			   !fileName.toLowerCase().contains("outbound");
	}

	/**
	 * Drops one workflow from the cached group's map and reloads the group. A group that is not
	 * cached is only logged, and any failure is logged rather than thrown.
	 */
	private void invalidateWorkflowCache(String accountName, String wfGroupName, String workflowName) {
		try {
			Log.debug(getClass(), "Invalidating workflow cache for: " + accountName + "/" + wfGroupName + "/" + workflowName);

			BridgeGateController bc = BridgeGateController.getInstance();
			WorkflowGroup wfGroup = bc.getWfGroupByName(accountName, wfGroupName);
			if (wfGroup != null) {
				if (wfGroup.getWorkFlowMap() != null) {
					Log.debug(getClass(), "Removing workflow '" + workflowName + "' from cache before reload...");
					// The map is keyed by lowercase workflow name, so the name is lowercased
					// before removal.
					wfGroup.getWorkFlowMap().remove(workflowName.toLowerCase());
				}

				// The group is reloaded even when its workflow map was null, so the cache is
				// rebuilt either way.
				bc.reloadWfGroupMap(wfGroup);
				Log.debug(getClass(), "Successfully reloaded workflow group cache for: " + accountName + "/" + wfGroupName);
			} else {
				Log.debug(getClass(), "Workflow group not found in cache: " + accountName + "/" + wfGroupName);
			}

		} catch (Exception e) {
			Log.error(getClass(), "Error invalidating workflow cache for: " + accountName + "/" + wfGroupName + "/" + workflowName, e);
		}
	}
}
