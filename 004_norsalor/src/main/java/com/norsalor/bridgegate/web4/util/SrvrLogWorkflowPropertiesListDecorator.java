/*
 * Renders cells for Display tag tables of log4j appenders, loggers, per-workflow custom loggers
 * and real-time logging entries. Most row objects are Maps read by key, with a blank fallback; the
 * real-time rows are plain Strings. Each action method builds a no-wrap span with one bracketed,
 * localized label per level. The current level is plain text, and every other level is a link
 * whose query string is encrypted by QueryCrypt against the request. init must run before any cell
 * is rendered, because it stores the request and locale that those methods read.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.logging.log4j.Level;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * The row getters return an empty String rather than null, so callers such as getAppenderActions
 * can compare and concatenate without null checks.
 */
public class SrvrLogWorkflowPropertiesListDecorator extends TableDecorator {
	private HttpServletRequest request;
	private Locale currentLocale = Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map actionsMap = null;
	/**
	 * Level choices offered for loggers; the six names feed both the LOG4J_ label keys and the
	 * newLogLevel link parameter.
	 */
	private String[] logLevels = new String[] { "debug", "info", "warn", "error", "fatal", "off" };
	/**
	 * Threshold choices for appenders, with "all" in front of the logger levels, so an appender
	 * row gets seven labels and a logger row six.
	 */
	private String[] thresholds = new String[] { "all", "debug", "info", "warn", "error", "fatal", "off" };

	public SrvrLogWorkflowPropertiesListDecorator() {
		super();
	}

	public String getAppenderName() {
		return (getCurrentRowObject() != null && ((Map) getCurrentRowObject()).get("AppenderSkeletonName") != null) ? (String) ((Map) getCurrentRowObject()).get("AppenderSkeletonName") : "";
	}

	public String getAppenderThreshold() {
		return (getCurrentRowObject() != null && ((Map) getCurrentRowObject()).get("AppenderSkeletonThreshold") != null) ? (String) ((Map) getCurrentRowObject()).get("AppenderSkeletonThreshold") : "";
	}

	public String getAppenderActions() {
		StringBuffer retVal = new StringBuffer();
		try {
			// The server address and the three filter attributes come from the request captured in
			// init; if init has not run, request is null and the catch below swallows the failure.
			String serverIP = (String) request.getAttribute("SERVER_IP");
			String logNameFilter = (String) request.getAttribute("logNameFilter");
			String logNameFilterType = (String) request.getAttribute("logNameFilterType");
			String logParentFilter = (String) request.getAttribute("logParentFilter");
			String appenderSkeletonName = getAppenderName();
			String appenderSkeletonThreshold = getAppenderThreshold();
			retVal.append("<span style='white-space: nowrap;'>");
			for (int cnt = 0; cnt < thresholds.length; cnt++) {
				String curLevel = "LOG4J_" + thresholds[cnt];
				// Builds the localization key by upper-casing the whole name, so "warn" looks up
				// "LOG4J_WARN".
				String action = LocalizedText.getLocalizedString(curLevel.toUpperCase(), currentLocale);
				// Level.toLevel("warn").toString() is "WARN", and the match ignores case. A row
				// with threshold "Warn" therefore shows "[label]" unlinked for warn, and links for
				// the other six choices.
				if (appenderSkeletonThreshold.equalsIgnoreCase(Level.toLevel(thresholds[cnt]).toString())) {
					retVal.append("[" + action + "]&nbsp;");
				} else {
					// A null filter attribute becomes an empty parameter value, and the filters
					// are copied into each level link.
					String eparams = "operation=changeAppenderLevel" + "&appender=" + appenderSkeletonName + "&SERVER_IP=" + serverIP + "&newThreshold=" + thresholds[cnt] + "&logNameFilter=" + ((logNameFilter != null) ? logNameFilter : "") + "&logNameFilterType=" + ((logNameFilterType != null) ? logNameFilterType : "") + "&logParentFilter=" + ((logParentFilter != null) ? logParentFilter : "");
					retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/log4j?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
				}
			}
			retVal.append("</span>");
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return retVal.toString();
	}

	public String getLoggerName() {
		return (getCurrentRowObject() != null && ((Map) getCurrentRowObject()).get("LoggerName") != null) ? (String) ((Map) getCurrentRowObject()).get("LoggerName") : "";
	}

	public String getLoggerEffectiveLevel() {
		// Reads the explicit level and the inherited effective level separately, so the result can
		// fall back from one to the other.
		String loggerLevel = (getCurrentRowObject() != null && ((Map) getCurrentRowObject()).get("LoggerLevel") != null) ? (String) ((Map) getCurrentRowObject()).get("LoggerLevel") : null;
		String loggerEffectiveLevel = (getCurrentRowObject() != null && ((Map) getCurrentRowObject()).get("LoggerEffectiveLevel") != null) ? (String) ((Map) getCurrentRowObject()).get("LoggerEffectiveLevel") : null;
		// Prefers the effective level, then the explicit one, then "OFF". For example, LoggerLevel
		// null with LoggerEffectiveLevel "INFO" gives "INFO", and both null gives "OFF".
		return (loggerEffectiveLevel != null) ? loggerEffectiveLevel : (loggerLevel != null) ? loggerLevel : "OFF";
	}

	public String getCustomLoggerKey() {
		return (getCurrentRowObject() != null && ((Map) getCurrentRowObject()).get("CustomLoggerKey") != null) ? (String) ((Map) getCurrentRowObject()).get("CustomLoggerKey") : "";
	}

	public String getCustomLoggerLevel() {
		return (getCurrentRowObject() != null && ((Map) getCurrentRowObject()).get("CustomLoggerLevel") != null) ? (String) ((Map) getCurrentRowObject()).get("CustomLoggerLevel") : "";
	}

	public String getCustomLoggerActions() {
		StringBuffer retVal = new StringBuffer();
		try {
			String serverIP = (String) request.getAttribute("SERVER_IP");
			String customLoggerKey = getCustomLoggerKey();
			String customLoggerLevel = getCustomLoggerLevel();
			retVal.append("<span style='white-space: nowrap;'>");
			for (int cnt = 0; cnt < logLevels.length; cnt++) {
				String curLevel = "LOG4J_" + logLevels[cnt];
				String action = LocalizedText.getLocalizedString(curLevel.toUpperCase(), currentLocale);
				// Compares parsed Level objects rather than strings. Level.toLevel maps an unknown
				// or empty name to DEBUG, so a row with no CustomLoggerLevel shows debug as the
				// current level.
				if (Level.toLevel(customLoggerLevel) == Level.toLevel(logLevels[cnt])) {
					retVal.append("[" + action + "]&nbsp;");
				} else {
					// Custom-logger links go to the logworkflow endpoint and carry no filter
					// parameters, unlike appender and logger links.
					String eparams = "operation=changeWorkflowLoggerLevel" + "&SERVER_IP=" + serverIP + "&logger=" + customLoggerKey + "&newLogLevel=" + logLevels[cnt];
					retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/logworkflow?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
				}
			}
			retVal.append("</span>");
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return retVal.toString();
	}

	public String getCustomLoggerRemove() {
		StringBuffer retVal = new StringBuffer();
		try {
			String serverIP = (String) request.getAttribute("SERVER_IP");
			String customLoggerKey = getCustomLoggerKey();
			retVal.append("<span style='white-space: nowrap;'>");
			String action = LocalizedText.getLocalizedString("REMOVE", currentLocale);
			// A single remove link per custom logger, keyed by the row's CustomLoggerKey.
			String eparams = "operation=removeWorkflowLogger" + "&SERVER_IP=" + serverIP + "&logger=" + customLoggerKey;
			retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/logworkflow?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
			retVal.append("</span>");
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return retVal.toString();
	}

	public String getLoggerParent() {
		return (getCurrentRowObject() != null && ((Map) getCurrentRowObject()).get("LoggerParent") != null) ? (String) ((Map) getCurrentRowObject()).get("LoggerParent") : "";
	}

	public String getLoggerActions() {
		StringBuffer retVal = new StringBuffer();
		try {
			String serverIP = (String) request.getAttribute("SERVER_IP");
			String logNameFilter = (String) request.getAttribute("logNameFilter");
			String logNameFilterType = (String) request.getAttribute("logNameFilterType");
			String logParentFilter = (String) request.getAttribute("logParentFilter");
			// Reads the same value as getLoggerName.
			String loggerName = (getCurrentRowObject() != null && ((Map) getCurrentRowObject()).get("LoggerName") != null) ? (String) ((Map) getCurrentRowObject()).get("LoggerName") : "";
			retVal.append("<span style='white-space: nowrap;'>");
			for (int cnt = 0; cnt < logLevels.length; cnt++) {
				String curLevel = "LOG4J_" + logLevels[cnt];
				String action = LocalizedText.getLocalizedString(curLevel.toUpperCase(), currentLocale);
				// getLoggerEffectiveLevel is re-read on each pass. Its "OFF" fallback matches the
				// "off" entry, so a level-less row shows off as plain text.
				if (getLoggerEffectiveLevel().equalsIgnoreCase(Level.toLevel(logLevels[cnt]).toString())) {
					retVal.append("[" + action + "]&nbsp;");
				} else {
					String eparams = "operation=changeLogLevel" + "&logger=" + loggerName + "&SERVER_IP=" + serverIP + "&newLogLevel=" + logLevels[cnt] + "&logNameFilter=" + ((logNameFilter != null) ? logNameFilter : "") + "&logNameFilterType=" + ((logNameFilterType != null) ? logNameFilterType : "") + "&logParentFilter=" + ((logParentFilter != null) ? logParentFilter : "");
					retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/logworkflow?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
				}
			}
			retVal.append("</span>");
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return retVal.toString();
	}

	public String getRealTimeLoggingKey() {
		// Here the row object is the workflow key itself, a String, rather than a Map.
		return (getCurrentRowObject() != null && (String) getCurrentRowObject() != null) ? (String) getCurrentRowObject() : "";
	}

	public String getRealTimeLoggingRemove() {
		StringBuffer retVal = new StringBuffer();
		try {
			String serverIP = (String) request.getAttribute("SERVER_IP");
			String realTimeLoggingWorkflow = getRealTimeLoggingKey();
			retVal.append("<span style='white-space: nowrap;'>");
			String action = LocalizedText.getLocalizedString("REVERT", currentLocale);
			// The workflow key is sent as the WORKFLOW_ parameter of the revert link.
			String eparams = "operation=removeWorkflowLogDBRealTime" + "&SERVER_IP=" + serverIP + "&WORKFLOW_=" + realTimeLoggingWorkflow;
			retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/logworkflow?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
			retVal.append("</span>");
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return retVal.toString();
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);
		request = (HttpServletRequest) context.getRequest();
		if (request != null) {
			SessionManager sm = new SessionManager();
			if (sm != null) {
				currentLocale = sm.getSessionLocale(request);
			}
			imagesRoot = request.getContextPath();
			currentAccountId = (String) request.getAttribute("AID");
			currentUserId = (String) request.getAttribute("ID");
		}
		if (context != null && context.findAttribute("MNU_ACTN_GROUP") != null) {
			// findAttribute searches page, request, session and application scopes in turn; the
			// found map is wrapped in a synchronized view.
			actionsMap = Collections.synchronizedMap((Map) context.findAttribute("MNU_ACTN_GROUP"));
		}
	}
}
