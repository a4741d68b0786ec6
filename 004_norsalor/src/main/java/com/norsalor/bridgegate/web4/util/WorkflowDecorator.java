/*
 * Display tag table decorator that renders the cells of a transaction list and of a transaction
 * statistics table as HTML and localized text. init runs with the page context and captures the
 * request, the session locale, the AID and ID request attributes, the MNU_ACTN_GROUP map and a map
 * from cluster server IP to server name. The row getters then cast the current row to Transaction
 * and build checkbox, link, host, time and status cells. getTxnStat and getTxnStatLbl cast to
 * TransactionStats instead and use the row's view index to choose which metric and label to show.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionStats;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * Table decorator for transaction rows and transaction statistics
 */
public class WorkflowDecorator extends TableDecorator {
	private HttpServletRequest request;
	/**
	 * Holds the JVM default locale until init reads the session locale.
	 */
	private Locale currentLocale = Locale.getDefault();
	private String imagesRoot = "";
	/**
	 * Both ids are set from request attributes in init. They stay empty strings only when the
	 * request is null, and become null when the attribute is missing.
	 */
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map<String,String[]> actionsMap = null;
	/**
	 * Maps a cluster server IP address to its server name. init fills it, keeping the first name
	 * seen for each address, and getTxnHostName reads it.
	 */
	HashMap<String,String> serverUrlMap = new HashMap<String,String>();

	//
	// transaction summary elements
	//
	public String getTxnAction() { 
		// Checkbox whose value is the row's transaction id, or 0 when there is no row.
		String retVal ="<input type=\"checkbox\" id=\"txnchgstat\" name=\"txnchgstat\" value=\"" + 
						getTxnId() +
			"\" style=\"font-size:10px;   font-family:  Arial, Helvetica, sans-serif;\">";

		return retVal;
	} 

	public Long getTxnId() {
		return ((getCurrentRowObject() != null) ? Long.valueOf(((Transaction) getCurrentRowObject()).getTransactionId()).longValue() : 0L);
	}

	/**
	 * Picks the host label in three steps: the address by default, the host name when present,
	 * else the cluster server name mapped to the address. For example, with no host name and an
	 * address listed in serverUrlMap, the server name is shown; with neither field set, the result
	 * is empty.
	 */
	public String getTxnHostName() { 

		String retVal ="";

		try {

			if(getCurrentRowObject() != null) {

				String hostname = ((Transaction) getCurrentRowObject()).getHostName();
				String hostAddr = ((Transaction) getCurrentRowObject()).getHostAddress();

				// default to host address 
				// 
				if(hostAddr != null && !hostAddr.isEmpty()) {
					retVal = hostAddr;
				}

				// prefer hostname 
				// 	
				if(hostname != null && !hostname.isEmpty()) {
					retVal = hostname;

				} else if(hostAddr != null && !hostAddr.isEmpty()) {

					// check if the host address (IP) maps to a known
					// cluster server name, since hostname is sometimes not available 
					//
					if(serverUrlMap.containsKey(hostAddr)) {

						hostname = serverUrlMap.getOrDefault(hostAddr, null);

						if(hostname != null  && !hostname.isEmpty()) {
							retVal = hostname;
						}
					}
				}

			}
		} catch (Exception ex) {
			// On any failure the trace is printed and the value built so far is returned.
			ex.printStackTrace();
		}
		return retVal;

	} 

	public String getTxnIdLink() { 

		String retVal ="";

		// AID and ID come from init; a missing attribute is concatenated as the literal text null.
		// The whole query is encrypted with QueryCrypt, which needs the request set by init.
		String eparams = "TRANS_ID=" + getTxnId() +
			"&AID=" + currentAccountId +
			"&ID=" + currentUserId;
		retVal = "<a href=\"/bridgegate/ops/txn/dtl/view?" +
			QueryCrypt.encrypt( request,eparams ) + "\" >" +
			getTxnId() +
			"</a>";

		return retVal;

	} 

	public String getTxnRunTm() {  

		return ((getCurrentRowObject() != null) ? 
				Transaction.getDateTimeString(((Transaction) getCurrentRowObject()).getBeginTransactionTime()): "");
	} 

	public String getTxnRunTmFmtd() {  

		// Joins the times as start - end. An empty end becomes ?, and an empty start drops the
		// separator, giving only the end or ?.
		StringBuffer retVal = new StringBuffer();

		String stTime = getTxnStRunTmFmtd();
		String endTime = getTxnRunEndTmFmtd();;
	
		if (stTime.length() > 0) { 
			retVal.append(stTime).append(" - ");
		}


		if(endTime.length() > 0) {
			retVal.append(endTime);
		} else {
			retVal.append("?");
		}

		return retVal.toString();

	} 

	public String getTxnStRunTmFmtd() {  

		String retVal ="" ;

		// This getter has no null check on the row, so a null row throws NullPointerException. The
		// begin time is passed to Date as milliseconds since the epoch.
		Date sd = new Date(((Transaction) getCurrentRowObject()).getBeginTransactionTime());

		String stTime = DateUtil.formatDateTimeSS(sd, currentLocale );

		if (stTime != null && stTime.length() > 0) {
			retVal = stTime;
		}
		return retVal;
	} 

	public String getTxnRunEndTmFmtd() {  

		String retVal ="";

		// Same formatting as the start time, applied to the end time; it also needs a current row.
		Date sd = new Date(((Transaction) getCurrentRowObject()).getEndTransactionTime());

		String stTime = DateUtil.formatDateTimeSS(sd, currentLocale );

		if (stTime != null && stTime.length() > 0) {
			retVal = stTime;
		}

		return retVal;
	} 

	public String getTxnElapsTmFmtd() {  

		String retVal ="";

		// The total time is formatted as a duration string, not as a date.
		String stTime = DateUtil.formatTimeString(((Transaction) getCurrentRowObject()).getTotalTransactionTime(), currentLocale );

		if (stTime != null && stTime.length() > 0) {
			retVal = stTime;
		}


		return retVal;
	} 


	public String getTxnDsplyStatus() {  

		String retVal ="";

		try	{
			// With a null row, getDisplayableStatus receives null and the following percent lookup
			// throws; the Throwable catch then returns the image alone. Otherwise the percent text
			// is appended after the image.
			retVal = getDisplayableStatus( (getCurrentRowObject() != null) ? 
					((Transaction) getCurrentRowObject()).getStatus() : null);

			//
			// append percentage if its available
			//	
			retVal += ((Transaction) getCurrentRowObject()).getTxnDsplyPercent(); 
		} catch(Throwable t) {
			t.printStackTrace();
		}

		return retVal;

	} 

	public String getTxnStatus() {  
		return (getCurrentRowObject() != null) ? ((Transaction) getCurrentRowObject()).getStatus() : "" ;
	} 

	public String getTxnWorkflowGroupName() {  
		return (getCurrentRowObject() != null) ? ((Transaction) getCurrentRowObject()).getWorkflowGroupName(): "" ;
	} 

	public String getTxnWorkflowName() {  
		return (getCurrentRowObject() != null) ? ((Transaction) getCurrentRowObject()).getWorkflowName(): "" ;
	} 
	//
	// transaction statistics items
	//
	public String getTxnStat() {  

		String retVal ="";
		// Index 0 shows a blank cell, indices 1 to 9 each select one statistic, and any other
		// index stays empty. Every index except 2 falls back to N/A when the formatted value is
		// empty.
		int rowIdx = getViewIndex();

		if ( rowIdx == 0) {
			retVal="";

		} else if ( rowIdx == 1) {

			if(getCurrentRowObject() != null) {
				retVal = (TextUtil.formatNumber(((TransactionStats) getCurrentRowObject()).getTotalNumberOfTransactions(), currentLocale).length() > 0) ? 
					TextUtil.formatNumber(((TransactionStats) getCurrentRowObject()).getTotalNumberOfTransactions(), currentLocale) :"N/A" ;
			}

		} else if ( rowIdx == 2) {
			if(getCurrentRowObject() != null) {
				retVal = TextUtil.formatNumber(((TransactionStats) getCurrentRowObject()).getTotalNonLoggingTransaction(), currentLocale);
			}

		} else if ( rowIdx == 3) {
			if(getCurrentRowObject() != null) {
				retVal = (DateUtil.formatTimeString(((TransactionStats) getCurrentRowObject()).getTotalTransactionTime(), currentLocale).length() > 0) ? 
					DateUtil.formatTimeString(((TransactionStats) getCurrentRowObject()).getTotalTransactionTime(), currentLocale) : "N/A";
			}

		} else if ( rowIdx == 4) {
			if(getCurrentRowObject() != null) {
				retVal = (DateUtil.formatTimeString(((TransactionStats) getCurrentRowObject()).getMinTransactionTime(), currentLocale).length() > 0) ?
					DateUtil.formatTimeString(((TransactionStats) getCurrentRowObject()).getMinTransactionTime(), currentLocale) : "N/A";
			}

		} else if ( rowIdx == 5) {
			if(getCurrentRowObject() != null) {

				retVal = (DateUtil.formatTimeString(((TransactionStats) getCurrentRowObject()).getMaxTransactionTime(), currentLocale).length() > 0) ?
					DateUtil.formatTimeString(((TransactionStats) getCurrentRowObject()).getMaxTransactionTime(), currentLocale) : "N/A";
			}
		} else if (rowIdx == 6)  {
			if(getCurrentRowObject() != null) {
				retVal = (TextUtil.formatSizeString(((TransactionStats) getCurrentRowObject()).getMaxInboundRecSize(), false, currentLocale).length() > 0) ?  
					TextUtil.formatSizeString(((TransactionStats) getCurrentRowObject()).getMaxInboundRecSize(), false, currentLocale) : "N/A";
			}

		} else if (rowIdx == 7)  {
			if(getCurrentRowObject() != null) {
				retVal = (TextUtil.formatSizeString(((TransactionStats) getCurrentRowObject()).getMaxOutboundRecSize(), false, currentLocale).length() >0 ) ?
					TextUtil.formatSizeString(((TransactionStats) getCurrentRowObject()).getMaxOutboundRecSize(), false, currentLocale) : "N/A";
			}

		} else if (rowIdx == 8)  {
			if(getCurrentRowObject() != null) {
				retVal = TextUtil.formatSizeString(((TransactionStats) getCurrentRowObject()).getTotalInboundRecSize(), false, currentLocale).length() > 0 ?
					TextUtil.formatSizeString(((TransactionStats) getCurrentRowObject()).getTotalInboundRecSize(), false, currentLocale) : "N/A";
			}

		} else if (rowIdx == 9)  {
			if(getCurrentRowObject() != null) {
				retVal = TextUtil.formatSizeString( ((TransactionStats) getCurrentRowObject()).getTotalOutboundRecSize(), false, currentLocale).length() > 0 ? 
					TextUtil.formatSizeString( ((TransactionStats) getCurrentRowObject()).getTotalOutboundRecSize(), false, currentLocale) : "N/A";
			}
		}

		return retVal; 
	} 

	public String getTxnStatLbl() {  

		String retVal ="";

		// Labels use the same indices as getTxnStat, so a row's label and value describe the same
		// metric. Change both methods together when adding or moving an index.
		int rowIdx = getViewIndex();

		if ( rowIdx == 0) {
			retVal=""; 
		} else if ( rowIdx == 1) {

			retVal = LocalizedText.getLocalizedString("TRANS_TOTAL", currentLocale);

		} else if ( rowIdx == 2) {

			retVal = LocalizedText.getLocalizedString("TRANS_TOT_NO_LOGGING", currentLocale);

		} else if ( rowIdx == 3) {

			retVal = LocalizedText.getLocalizedString("TRANS_TOT_TIME", currentLocale);

		} else if ( rowIdx == 4) {

			retVal = LocalizedText.getLocalizedString("TRANS_MIN_TIME", currentLocale);

		} else if ( rowIdx == 5) {

			retVal = LocalizedText.getLocalizedString("TRANS_MAX_TIME", currentLocale);

		} else if (rowIdx == 6) {

			retVal = LocalizedText.getLocalizedString("TRANS_MAX_IN_SIZE", currentLocale);

		} else if (rowIdx == 7) {

			retVal = LocalizedText.getLocalizedString("TRANS_MAX_OUT_SIZE", currentLocale);

		} else if (rowIdx == 8) {

			retVal = LocalizedText.getLocalizedString("TRANS_TOT_REC_SIZE", currentLocale);

		} else if (rowIdx == 9) {

			retVal = LocalizedText.getLocalizedString("TRANS_TOT_REC_OUT_SIZE", currentLocale);

		}

		return retVal; 
	} 

	public static String getDisplayableStatus(String status) {
        // The image path uses a fixed prefix rather than imagesRoot, followed by the
        // status-specific path from WorkflowItem; the raw status goes into the alt text.
        String imgPath = "/images/en/4.0" + WorkflowItem.getStatusImagePath16(status);
        return "<img src=\"" + imgPath + "\" " +
            "alt=\"" + status + "\" border=0>";
    }


	@Override
	public void init(PageContext ctx,Object obj,TableModel tm) {
		// super.init runs first so the base class holds the page context and table model before
		// any row getter is called.
		super.init(ctx,obj,tm);

		request = (HttpServletRequest)ctx.getRequest();
		SessionManager sm = null;
		if(request != null) {
			// A new SessionManager is created only to read the session locale, which replaces the
			// default.
			sm = new SessionManager();
			if(sm != null) {
				currentLocale = sm.getSessionLocale(request);
			}
			imagesRoot = request.getContextPath();

			currentAccountId = (String) request.getAttribute("AID");
			currentUserId = (String) request.getAttribute("ID");
		}

		Option<PageContext> optContext = Option.of(ctx);

		// The two loops act as presence checks: actionsMap is set only when safeCast finds a Map
		// under MNU_ACTN_GROUP, and otherwise it stays null.
		for (PageContext maybeContext : optContext) {

			Option<Map> optObj = GeneralUtil.safeCast( maybeContext.findAttribute("MNU_ACTN_GROUP"), Map.class );

			for ( Map maybeActn : optObj)  {
				//
				// wrap in a synchronized view so it can
				// be shared between threads
				//
				actionsMap = Collections.synchronizedMap((Map<String, String[]>) maybeActn);
			} 
		}

		// Starts as an empty list, so a failed cluster stats call adds nothing to the host-name
		// map.
		Iterable<ServerLoadStats> clusterStats = new ArrayList<>();
		try {
			clusterStats  = SystemManager.getActiveServerClusterStatsRealTime();
		}
		catch (Exception ex) {}

		try {
			if (clusterStats != null) {
				for (ServerLoadStats stats : clusterStats) {
					try {
						// Only the first name seen for each IP is kept, and a failing entry is
						// printed and skipped without stopping the loop. Because the map is an
						// instance field, entries from earlier init calls on this decorator
						// remain.
						if (stats != null && stats.getIpAddress() != null && !serverUrlMap.containsKey(stats.getIpAddress())) {
							serverUrlMap.put(stats.getIpAddress(), stats.getName());
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex) {}

	}
}
