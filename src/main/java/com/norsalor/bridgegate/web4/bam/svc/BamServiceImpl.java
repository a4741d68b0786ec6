/*
 * Serves the BAM pages' reads. The connection statistics calls pass straight to the
 * ConnectionStatsMonitor singleton. The workflow list is gathered from the controller's loaded
 * workflow groups in sorted order. The data connection list is read per account from the
 * persister, filtered by adapter type and direction, and each connection is wrapped in a
 * PDCWrapper with a one-line details string whose secret-looking properties are masked.
 */
package com.norsalor.bridgegate.web4.bam.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.bam.ConnectionStatsMonitor;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The BAM pages' reads from the connection monitor, the loaded workflows and the data connections. */
public class BamServiceImpl implements IBamService {

	/** Property names whose values are not shown in a connection's details. */
	private static final String[] HIDDEN = { "PASSWORD", "PASSWD", "SECRET", "KEY" };

	@Override
	public List<ConnectionStats> getAllConnectionStats() throws CommandExecutionException {
		return ConnectionStatsMonitor.getInstance().getAllConnectionStats();
	}

	@Override
	public void clearConnectionStats(String portKey) throws CommandExecutionException {
		ConnectionStatsMonitor.getInstance().clearConnectionStats(portKey);
	}

	@Override
	public List<String> getAllSocketsExceedMax(String accountName) throws CommandExecutionException {
		return ConnectionStatsMonitor.getInstance().getSocketsExceedMax(accountName);
	}

	@Override
	public List<Workflow> getWorkflowsForAccountSorted(String accountName, Locale locale) {
		List<Workflow> list = new ArrayList<Workflow>();
		BridgeGateController bc = BridgeGateController.getInstance();
		// The outer loop fixes the group order; the inner scan finds the groups of that name, so a
		// name appearing twice among the account's groups would list its workflows twice.
		for (String groupName : bc.getWfGroupNamesForAccountSorted(accountName)) {
			for (WorkflowGroup g : bc.getWfGroupsByAccount(accountName)) {
				if (!g.getName().equals(groupName)) {
					continue;
				}
				for (Object name : g.getWorkFlowsSorted()) {
					Workflow wf = g.getWorkFlowMap().get(name);
					// Names that getWorkFlowsSorted gives but the workflow map lacks are skipped.
					if (wf != null) {
						list.add(wf);
					}
				}
			}
		}
		return list;
	}

	private static String details(DataConnection dc) {
		StringBuilder sb = new StringBuilder();
		// Copying into a TreeMap orders the properties by key, for example "host=h, password=****,
		// port=21".
		for (Object o : new java.util.TreeMap(dc.getProps()).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			String key = String.valueOf(e.getKey());
			boolean hidden = false;
			for (String h : HIDDEN) {
				// The match is a case-insensitive substring test, so "dbPassword", "sshKeyFile"
				// and "monkey" are all masked.
				hidden |= key.toUpperCase().contains(h);
			}
			sb.append(sb.length() > 0 ? ", " : "").append(key).append('=').append(hidden ? "****" : e.getValue());
		}
		return sb.toString();
	}

	@Override
	public Map<String, Object> getDataConnections(HttpServletRequest request, SessionManager sessionMgr, String accountName, String[] accounts,
			String adapterType, String direction, Locale locale) throws CommandExecutionException {
		Map<String, Object> model = new HashMap<String, Object>();
		List<PDCWrapper> wrappers = new ArrayList<PDCWrapper>();
		// A single account name wins over the array. With both null, the model still gets an empty
		// "PDCWrappers" list.
		String[] names = accountName != null ? new String[] { accountName } : accounts != null ? accounts : new String[0];
		// The active user is set only when both the session manager and the request are given;
		// otherwise each wrapper gets null.
		User user = sessionMgr != null && request != null ? (User) sessionMgr.getUser(request) : null;
		try {
			for (String account : names) {
				String accountId = String.valueOf(AdminPersister.getAccountIdByName(account));
				for (DataConnection dc : BridgegatePersister.getInstance().getDataConnectionsByAccount(account)) {
					// A null adapter type or direction means no filter on it, and a connection
					// with no direction passes any direction filter.
					if ((adapterType != null && !adapterType.equalsIgnoreCase(dc.getType()))
							|| (direction != null && dc.getDirection() != null && !direction.equalsIgnoreCase(dc.getDirection()))) {
						continue;
					}
					PDCWrapper w = new PDCWrapper(accountId, account, dc.getName(), dc.getDirection(), dc, dc.getType());
					w.setActiveUser(user);
					w.setDetails(details(dc));
					wrappers.add(w);
				}
			}
		} catch (RuntimeException e) {
			// A runtime failure during the lookups is rethrown with the localized
			// "BOX_PDC_NOT_FOUND" text followed by its message, keeping the cause.
			throw new CommandExecutionException(LocalizedText.getLocalizedString("BOX_PDC_NOT_FOUND", locale) + e.getMessage(), e);
		}
		model.put("PDCWrappers", wrappers);
		return model;
	}
}
