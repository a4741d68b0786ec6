/*
 * Implements the services pages' workflow operations on the workflows this server has loaded,
 * found by account, group and name through BridgeGateController. Saving sets each workflow's
 * service on or off, writes the workflow and reloads the group map; archiving stores the template,
 * writes it to all servers and then refreshes. The three file operations share serviceFolder,
 * mask, isLocal and fileIn: the folder is the first get data's FILE_LOCATION, and choosing a
 * server other than this one yields an empty list, a not-found error or no deletion.
 */
package com.norsalor.bridgegate.web4.workflow.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.oam.TemplateArchiveManager;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The workflows of the services pages, on this server's loaded workflow groups. */
public class WorkFlowServiceImpl implements IWorkFlowService {

	@Override
	public Map<String, Object> getSingleWfByNm(String accountName, String wfGroupName, String wfName, Locale locale) throws CommandExecutionException {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("workflow", BridgeGateController.getInstance().getWorkflowByName(accountName, wfGroupName, wfName));
		return model;
	}

	@Override
	public Map saveWorkflowUpdates(List<Workflow> wfs, boolean wfSvcStatus, Locale locale) throws CommandExecutionException {
		Map map = new HashMap();
		String error = "";
		boolean wfCannotBeEnabled = false;
		WorkFlowTemplateMaintenance maint = new WorkFlowTemplateMaintenance();
		BridgeGateController bc = BridgeGateController.getInstance();
		// error ends as the result of the last workflow in the list: "ERROR" when it was null,
		// otherwise what saveWorkflow returned; an empty list leaves "".
		for (Workflow wf : wfs) {
			if (wf == null) {
				error = "ERROR";
				continue;
			}
			// A workflow without a service gets a new one named by its account, group and name, so
			// every saved workflow carries a service.
			Service svc = wf.getService() != null ? wf.getService() : new Service(wf.getAccountName(), wf.getWorkflowGroupName(), wf.getName());
			svc.setEnabled(wfSvcStatus);
			GetData first = wf.getFirstGetData();
			// Enabling is refused when the workflow is disabled or its first get data is missing
			// or disabled; e.g. enabling two workflows where the second has no get data saves the
			// first enabled and the second disabled.
			if (wfSvcStatus && (!wf.isEnabled() || first == null || !first.isEnabled())) {
				svc.setEnabled(false);
				wfCannotBeEnabled = true;
			}
			wf.setService(svc);
			error = maint.saveWorkflow(wf.getWfGroup(), wf);
			bc.loadWfGroupMap();
		}
		// error_cannot_enable replaces whatever the saves returned.
		if (wfCannotBeEnabled) {
			error = "error_cannot_enable";
		}
		map.put("error", error);
		return map;
	}

	@Override
	public void logUserEvent(Workflow workflow, IWorkflowItem wfItem, SessionManager sessionMgr, HttpServletRequest request, Locale locale, Service service,
			com.norsalor.bridgegate.scheduler.Schedule schedule) throws CommandExecutionException {
		WebUtil.logUserEvent(workflow, wfItem, sessionMgr, request, locale, service, schedule);
	}

	@Override
	public void updateWorkflowArchive(Workflow wf) {
		// The archive node always uses "/", e.g. acct/grp/wf.json, while the file written to all
		// servers is joined with the platform separator.
		String node = (wf.getWfGroup().getAccountName() + "/" + wf.getWfGroup().getName() + "/" + wf.getName() + ".json").replace('\\', '/');
		String workflowName = wf.getWfGroup().getAccountName() + File.separator + wf.getWfGroup().getName() + File.separator + wf.getName() + ".json";
		try {
			String json = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, IWorkflowStatus.STATUS_NOT_EXECUTED, null);
			new TemplateArchiveManager().archiveTemplate(node, json, wf.getLastModBy(), wf.getRevisionId(), null, "Updated in portal.");
			SystemManager.getFileEJB().writeFileToAllServers(json, workflowName, 1);
		} catch (Exception e) {
			Log.info(getClass(), "Unable to archive workflow " + node + ": " + e.getMessage());
		}
		// A separate try, so the refresh still runs when archiving or writing failed; failures in
		// either step are only logged and the method does not throw them.
		try {
			SystemManager.getSystem().refreshWorkflows();
			SystemManager.getSystem().checkDisabledServices();
			SystemManager.getSystem().checkDisabledSchedules();
		} catch (Exception e) {
			Log.warn(getClass(), "Unable to refresh the workflows after saving " + node + ": " + e.getMessage(), e);
		}
	}

	/** The folder the workflow's file service reads (its first get data's FILE_LOCATION), or null. */
	private static File serviceFolder(String accountName, String wfGroupName, String wfName) {
		Workflow wf = BridgeGateController.getInstance().getWorkflowByName(accountName, wfGroupName, wfName);
		GetData gd = wf != null ? wf.getFirstGetData() : null;
		// Null when the workflow, its first get data, its attribute map or a non-blank
		// FILE_LOCATION is missing; the value is trimmed, so " /data/in " becomes /data/in.
		Object location = gd != null && gd.getAdapterAttribMap() != null ? gd.getAdapterAttribMap().get("FILE_LOCATION") : null;
		return location == null || String.valueOf(location).trim().isEmpty() ? null : new File(String.valueOf(location).trim());
	}

	private static PathMatcher mask(String accountName, String wfGroupName, String wfName) {
		Workflow wf = BridgeGateController.getInstance().getWorkflowByName(accountName, wfGroupName, wfName);
		// Only getExecutedFiles calls this, after serviceFolder returned a folder for the same
		// names, so the workflow and its first get data are present; a missing or empty
		// FILENAMEMASK becomes the glob "*", matching every name.
		Object mask = wf.getFirstGetData().getAdapterAttribMap().get("FILENAMEMASK");
		return FileSystems.getDefault().getPathMatcher("glob:" + (mask == null || String.valueOf(mask).isEmpty() ? "*" : String.valueOf(mask)));
	}

	/** True when the server asked for is this one (no choice means this one). */
	private static boolean isLocal(String selectedServer) {
		ServerLoadStats local = BridgeGateController.getInstance().getLocalServerLoadStats();
		// No server chosen, or no load stats for this server, counts as local; otherwise the
		// choice must equal this server's name or its IP address.
		return selectedServer == null || selectedServer.isEmpty() || local == null || selectedServer.equals(local.getName())
				|| selectedServer.equals(local.getIpAddress());
	}

	/** The file of that name in the folder, or null when the name would leave the folder. */
	private static File fileIn(File dir, String name) {
		// Only the last name part is kept, so "../etc/x.txt" and "sub/x.txt" both become x.txt in
		// dir; the parent check then confirms the file sits directly in dir.
		File f = new File(dir, new File(name).getName());
		return f.getParentFile().equals(dir) ? f : null;
	}

	@Override
	public Map<String, ArrayList<FileProperties>> getExecutedFiles(String accountName, String wfGroupName, String wfName, Locale locale, String selectedServer)
			throws CommandExecutionException {
		Map<String, ArrayList<FileProperties>> model = new HashMap<String, ArrayList<FileProperties>>();
		ArrayList<FileProperties> files = new ArrayList<FileProperties>();
		File dir = serviceFolder(accountName, wfGroupName, wfName);
		if (dir != null && isLocal(selectedServer)) {
			// listFiles gives null when the folder does not exist, is not a directory or cannot be
			// read, and that is reported as folder not found.
			File[] list = dir.listFiles();
			if (list == null) {
				throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_FOLDER_NOT_FOUND", locale) + " " + dir.getAbsolutePath());
			}
			PathMatcher matcher = mask(accountName, wfGroupName, wfName);
			String ip = BridgeGateController.getInstance().getIpAddress();
			for (File f : list) {
				// The mask is matched against the bare file name, and subfolders are skipped.
				if (f.isFile() && matcher.matches(f.toPath().getFileName())) {
					files.add(new FileProperties(f, ip));
				}
			}
		}
		// The key is always set; a missing folder setting or another server gives an empty list.
		model.put("WORKFLOW_FILES", files);
		return model;
	}

	@Override
	public Map<String, ArrayList<FileProperties>> getProcExecFile(String accountName, String wfGroupName, String wfName, String fileName, String filePath,
			Locale locale, HttpServletResponse response, String selectedServer) throws CommandExecutionException {
		Map model = new HashMap();
		File dir = serviceFolder(accountName, wfGroupName, wfName);
		File f = dir != null && fileName != null ? fileIn(dir, fileName) : null;
		// A missing folder setting, a name that leaves the folder, a missing file and another
		// server all give the same not-found error.
		if (f == null || !f.isFile() || !isLocal(selectedServer)) {
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_FILE_NOT_FOUND", locale) + " " + fileName);
		}
		try {
			// The whole file is read into memory and decoded as UTF-8.
			model.put("FILE", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			model.put("MODE", "VIEW");
		} catch (IOException e) {
			throw new CommandExecutionException(e.getMessage(), e);
		}
		return model;
	}

	@Override
	public Map<String, String> deleteProcExecFile(String accountName, String wfGroupName, String wfName, String fileConcat, Locale locale, String selectedServer)
			throws CommandExecutionException {
		Map<String, String> model = new HashMap<String, String>();
		StringBuilder deleted = new StringBuilder();
		File dir = serviceFolder(accountName, wfGroupName, wfName);
		if (dir != null && fileConcat != null && isLocal(selectedServer)) {
			// Names are split on "~"; e.g. "a.txt~~b.txt~" gives a.txt, an empty name that is
			// skipped, and b.txt, since String.split drops the trailing empty part.
			for (String name : fileConcat.split("~")) {
				File f = name.isEmpty() ? null : fileIn(dir, name);
				// Only files actually deleted are listed, joined by ", " as in "a.txt, b.txt"; a
				// missing file or one that fails to delete is left out without an error.
				if (f != null && f.isFile() && f.delete()) {
					deleted.append(deleted.length() > 0 ? ", " : "").append(f.getName());
				}
			}
		}
		// Empty when nothing was deleted, including when another server was chosen.
		model.put("FILE", deleted.toString());
		return model;
	}
}
