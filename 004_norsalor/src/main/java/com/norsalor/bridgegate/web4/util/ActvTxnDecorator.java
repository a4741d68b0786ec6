/*
 * Renders display-tag table cells for a list of Workflow rows, one getter per column, each reading
 * the row that the table is currently drawing. init runs before the rows are drawn. It stores the
 * request and the AID and ID request attributes, and builds a map from cluster server IP addresses
 * to server names. getTxnIdLink uses the stored request and ids to build an encrypted detail link.
 * getTxnHostName uses the map to show a server name when the transaction has only an address.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class ActvTxnDecorator extends TableDecorator {

	/**
	 * Set in init and passed to QueryCrypt.encrypt, so getTxnIdLink only works after init has run.
	 */
	private HttpServletRequest request = null;
	private Locale currentLocale = Locale.getDefault();

	/**
	 * Replaced in init by the AID request attribute, then sent as the AID parameter of every
	 * transaction link.
	 */
	private String currentAccountId = "";
	
	private String currentUserId = "";
	
	// cluster server IP address -> server name
	HashMap<String,String> serverUrlMap = new HashMap();
	
	public String getTxnId() {
		// Yields an empty string when there is no row or no transaction id, so the link text, link
		// parameters and checkbox value all fall back to empty.
		return (((Workflow) getCurrentRowObject()) != null && ((Workflow) getCurrentRowObject()).getTransactionId() != null ) ? ((Workflow) getCurrentRowObject()).getTransactionId() : "";
	}
	
	public String getTxnIdLink() {
		String retVal = "";
		// For transaction T1, account A and user U this is "TRANS_ID=T1&AID=A&ID=U" before
		// encryption.
		String eparams = "TRANS_ID="+getTxnId()+"&AID="+ currentAccountId +"&ID="+currentUserId;
		// The whole query string is the encrypted form of eparams, while the visible link text
		// stays the plain transaction id.
		retVal = "<a href=\"/bridgegate/ops/txn/dtl/view?"+QueryCrypt.encrypt(request, eparams)+"\" >"+getTxnId()+"</a>";
		return retVal;
	}

	public String getTxnElapsdTm() {
		// Raw elapsed value as text, or "0" when the row is missing.
		return (((Workflow) getCurrentRowObject()) != null) ? String.valueOf(((Workflow) getCurrentRowObject()).getWorkFlowElapseTime()) : "0";
	}
	
	public String getTxnElapsdTmFmtd() {
		String retVal = "0";
		String stTime = DateUtil.formatTimeString(((Workflow) getCurrentRowObject()).getWorkFlowElapseTime(), currentLocale);
		// An empty or null formatted string falls back to "0".
		if (stTime != null && stTime.length()>0) retVal = stTime;
		return retVal;
	}
	public String getTxnAction() {
		// Every row shares the name wfpause, so a submitted form carries the transaction ids of
		// all ticked rows under one parameter.
		String retVal = "<input type=\"checkbox\" id=\"wfpause\" name=\"wfpause\" value=\""+getTxnId()+"\" style=\"font-size:10px;   font-family:  Arial, Helvetica, sans-serif;\">";
		return retVal;
	}

	public String getTxnAccountName() {
		String retVal = "";
		if (((Workflow) getCurrentRowObject()) != null && ((Workflow) getCurrentRowObject()).getAccountName() != null) {
			retVal = ((Workflow) getCurrentRowObject()).getAccountName();
		}
		return retVal;
	}

	public String getTxnHostName() {
		String retVal = "";
		try {
			if (((Workflow) getCurrentRowObject()) != null && 
					((Workflow) getCurrentRowObject()).getWfSession() != null
					&& ((Workflow) getCurrentRowObject()).getWfSession().getTransaction() != null) {
				String hostname = ((Workflow) getCurrentRowObject()).getWfSession().getTransaction().getHostName();
				String hostAddr = ((Workflow) getCurrentRowObject()).getWfSession().getTransaction().getHostAddress();
				// The address is taken first and then overwritten by a non-empty host name, so the
				// name wins when both exist.
				if (hostAddr != null && !hostAddr.isEmpty()) retVal = hostAddr;
				if (hostname != null && !hostname.isEmpty()) retVal = hostname;
				else {
					// no host name on the transaction: look it up among the cluster servers by address
					if (hostAddr != null && !hostAddr.isEmpty() && serverUrlMap.containsKey(hostAddr)) {
						hostname = serverUrlMap.getOrDefault(hostAddr, null);
						if (hostname != null && !hostname.isEmpty()) retVal = hostname;
					}
				}
					
			}
		}
		catch (Exception ex) {
			// On an exception the cell shows whatever retVal held when the exception was thrown.
			ex.printStackTrace();
		}
		return retVal;
	}

	public String getTxnWorkflowGroup() {
		String retVal = "";
		if (((Workflow) getCurrentRowObject()) != null && ((Workflow) getCurrentRowObject()).getWorkflowGroupName() != null) {
			retVal = ((Workflow) getCurrentRowObject()).getWorkflowGroupName();
		}
		return retVal;
	}
	
	public String getTxnWorkflowName() {
		String retVal = "";
		if (((Workflow) getCurrentRowObject()) != null && ((Workflow) getCurrentRowObject()).getName() != null) {
			retVal = ((Workflow) getCurrentRowObject()).getName();
		}
		return retVal;
	}

	public static String getDisplayableStatus(String status) {
		// The status-specific icon path from WorkflowItem is prefixed with the fixed image folder
		// and wrapped in an img tag.
		String imgPath = "/images/en/4.0"+ WorkflowItem.getStatusImagePath16(status);
		return  ("<img src=\""+imgPath+"\" border=0>");
	}

	public String getWfId() {
		String retVal = "";
		if (((Workflow) getCurrentRowObject()) != null && ((Workflow) getCurrentRowObject()).getTransactionId() != null) {
			retVal = ((Workflow) getCurrentRowObject()).getTransactionId();
		}
		return retVal;
	}

	
	
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel)
	{
		super.init(context, decorated, tableModel);
		request = (HttpServletRequest) context.getRequest();
		// Both ids come from request attributes, not request parameters.
		currentAccountId = (String) request.getAttribute("AID");
		currentUserId = (String) request.getAttribute("ID");
		// An empty list by default, so a failed cluster lookup leaves the map empty and host cells
		// show the bare address.
		Iterable<ServerLoadStats> clusterStats = new ArrayList();
		try {
			clusterStats = SystemManager.getActiveServerClusterStatsRealTime();
		}
		catch (Exception ex) {
		}
		try {
			if (clusterStats != null) {
				for (ServerLoadStats stats : clusterStats) {
					try {
						// For duplicate IPs the first server name seen is kept, and entries
						// without an IP are skipped.
						if (stats != null && stats.getIpAddress() != null && !serverUrlMap.containsKey(stats.getIpAddress()))
								serverUrlMap.put(stats.getIpAddress(), stats.getName());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex) {
		}
	}
}
