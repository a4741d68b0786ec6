package com.norsalor.bridgegate.web4.workflow.svc;

import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The workflows of the services pages: one workflow by its names, switching its service on or
 * off, and the files waiting in the folder of a file service.
 */
public interface IWorkFlowService {

	/** The model with "workflow": the loaded workflow of that account, group and name (null when there is none). */
	Map<String, Object> getSingleWfByNm(String accountName, String wfGroupName, String wfName, Locale locale) throws CommandExecutionException;

	/**
	 * Saves the workflows with their service enabled or disabled. The model's "error" is "" when
	 * saved, "ERROR" for a missing workflow, "error_cannot_enable" when a workflow or its first
	 * get data is disabled (its service then stays disabled).
	 */
	Map saveWorkflowUpdates(List<Workflow> wfs, boolean wfSvcStatus, Locale locale) throws CommandExecutionException;

	/** Records the change of a workflow, item, service or schedule as the user's event. */
	void logUserEvent(Workflow workflow, IWorkflowItem wfItem, SessionManager sessionMgr, HttpServletRequest request, Locale locale, Service service,
			com.norsalor.bridgegate.scheduler.Schedule schedule) throws CommandExecutionException;

	/** Archives the saved workflow's template with its revision and user, and refreshes the workflows and services. */
	void updateWorkflowArchive(Workflow wf);

	/** "WORKFLOW_FILES": the files waiting in the folder the workflow's file service reads, on the selected server. */
	Map<String, ArrayList<FileProperties>> getExecutedFiles(String accountName, String wfGroupName, String wfName, Locale locale, String selectedServer)
			throws CommandExecutionException;

	/** "FILE": the text of one waiting file of the workflow's folder, "MODE": VIEW. */
	Map<String, ArrayList<FileProperties>> getProcExecFile(String accountName, String wfGroupName, String wfName, String fileName, String filePath,
			Locale locale, HttpServletResponse response, String selectedServer) throws CommandExecutionException;

	/** Deletes waiting files (names joined by "~") of the workflow's folder; "FILE": the names deleted. */
	Map<String, String> deleteProcExecFile(String accountName, String wfGroupName, String wfName, String fileConcat, Locale locale, String selectedServer)
			throws CommandExecutionException;
}
