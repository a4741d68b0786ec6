package com.norsalor.bridgegate.web4.bam.svc;

import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** What the BAM pages read besides the rules and events: the connection monitor and the account's workflows and data connections. */
public interface IBamService {

	/** The connection monitor's counts of every listening port. */
	List<ConnectionStats> getAllConnectionStats() throws CommandExecutionException;

	/** Forgets the monitor's counts of a port, or of all ports for "ALL". */
	void clearConnectionStats(String portKey) throws CommandExecutionException;

	/** "port~true" for each listening port of the account whose connections exceed what it takes, "port~false" for the others. */
	List<String> getAllSocketsExceedMax(String accountName) throws CommandExecutionException;

	/** The account's workflows, by workflow group and then workflow name. */
	List<Workflow> getWorkflowsForAccountSorted(String accountName, Locale locale);

	/**
	 * "PDCWrappers": the data connections of the adapter type and direction of the account (of
	 * the given accounts when account is null), each with its details for display.
	 */
	Map<String, Object> getDataConnections(HttpServletRequest request, SessionManager sessionMgr, String accountName, String[] accounts, String adapterType,
			String direction, Locale locale) throws CommandExecutionException;
}
