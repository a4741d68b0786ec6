/*
 * Renders cells for a Display tag table whose rows are TrackingReport records. getAction writes
 * resolve and delete links that call the page's verifyRowAction script with the row ID. Those
 * links are left out when a logged-in user lacks TRACKING_REPORTS_RIGHTS. The two transaction-id
 * columns each have a link form, which opens the transaction detail view through an encrypted
 * query, and a numeric form that returns -999 when the id is absent or not a number. init must run
 * first to capture the request, locale, user and account used by these methods.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.GeneralUtil;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class TrackingReportDecorator extends TableDecorator {
	private HttpServletRequest request;
	private Locale currentLocale = Locale.getDefault();
	private User _user = null;
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map<String, String[]> actionsMap = null;

	public TrackingReportDecorator() {
		super();
	}

	public String getAction() {
		StringBuilder retVal = new StringBuilder();
		try {
			boolean trViewOnly = false;
			// A null user leaves trViewOnly false, so the actions are hidden only when a user is
			// present and lacks the right.
			if (_user != null && !_user.hasRight("TRACKING_REPORTS_RIGHTS")) {
				trViewOnly = true;
			}
			TrackingReport currentTrackingReport = (TrackingReport) getCurrentRowObject();
			// The ID sits in a JavaScript string inside a double-quoted HTML attribute, so it is
			// JS-escaped first and HTML-escaped second. The browser undoes the HTML layer first:
			// an id of a'b becomes a\&#39;b, is read back as a\'b, and then parses as the JS
			// literal a'b. A missing ID field throws, and the catch returns an empty cell.
			String trId = escapeHtml(escapeJsString(String.valueOf(currentTrackingReport.getFieldByName("ID").getValue())));
			if (!trViewOnly) {
				retVal.append("<span style='white-space: nowrap;'>");
				retVal.append("<a href=\"javascript://nop/\" ").append(" onClick=\"verifyRowAction('comment','" + trId + "');\" > ").append(LocalizedText.getLocalizedString("RESOLVE", currentLocale)).append(" </a>&nbsp;");
				retVal.append("</span>");

				retVal.append("<span style='white-space: nowrap;'>");
				retVal.append("<a href=\"javascript://nop/\" ").append(" onClick=\"verifyRowAction('delete','" + trId + "');\" > ").append(LocalizedText.getLocalizedString("DELETE", currentLocale)).append(" </a>&nbsp;");
				retVal.append("</span>");
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return retVal.toString();
	}

	public String getBgTrans() {
		String retVal = "";
		// A missing field yields "", while a null value becomes "null" in the check below.
		String transId = (getCurrentRowObject() != null && ((TrackingReport) getCurrentRowObject()).getFieldByName("BG_TRANS_ID") != null) ? ((TrackingReport) getCurrentRowObject()).getFieldByName("BG_TRANS_ID").getField().getValue() : "";
		// Prefixing with "" turns a null transId into "null", so both a null value and the literal
		// text "null" take the plain-text branch.
		if (transId != null && !"null".equalsIgnoreCase("" + transId)) {
			String eparams = "TRANS_ID=" + transId + "&AID=" + currentAccountId + "&ID=" + currentUserId;
			retVal = "<a href=\"/bridgegate/ops/txn/dtl/view?" + QueryCrypt.encrypt(request, eparams) + "\" >" + escapeHtml(transId) + "</a>";
		} else {
			// In this branch transId is null or "null", so the cell shows the text "null".
			retVal = "" + transId;
		}
		return retVal;
	}

	public long getBgTransID() {
		// -999 is the result whenever there is no usable numeric id.
		long retVal = -999;
		try {
			String transId = (getCurrentRowObject() != null && ((TrackingReport) getCurrentRowObject()).getFieldByName("BG_TRANS_ID") != null) ? ((TrackingReport) getCurrentRowObject()).getFieldByName("BG_TRANS_ID").getField().getValue() : "";
			if (transId != null && !"null".equalsIgnoreCase("" + transId)) {
				// "12345" gives 12345. "" or "abc" throws NumberFormatException and falls to the
				// catch, giving -999.
				retVal = Long.valueOf(transId);
			} else {
				retVal = -999;
			}
		} catch (Exception ex) {
			retVal = -999;
		}
		return retVal;
	}

	public String getBgTimestamp() {
		String retVal = "";
		String bgTimestamp = (getCurrentRowObject() != null && ((TrackingReport) getCurrentRowObject()).getFieldByName("BG_TIMESTAMP") != null) ? ((TrackingReport) getCurrentRowObject()).getFieldByName("BG_TIMESTAMP").getField().getValue() : "";
		if (bgTimestamp != null) {
			retVal = bgTimestamp;
		}
		return retVal;
	}

	public String getAckBgId() {
		String retVal = "";
		// The ACK_BG_ID value is linked to the same transaction detail view as BG_TRANS_ID.
		String transId = (getCurrentRowObject() != null && ((TrackingReport) getCurrentRowObject()).getFieldByName("ACK_BG_ID") != null) ? ((TrackingReport) getCurrentRowObject()).getFieldByName("ACK_BG_ID").getField().getValue() : "";
		if (transId != null && !"null".equalsIgnoreCase("" + transId)) {
			String eparams = "TRANS_ID=" + transId + "&AID=" + currentAccountId + "&ID=" + currentUserId;
			retVal = "<a href=\"/bridgegate/ops/txn/dtl/view?" + QueryCrypt.encrypt(request, eparams) + "\" >" + escapeHtml(transId) + "</a>";
		} else {
			retVal = "" + transId;
		}
		return retVal;
	}

	public long getAckBgIdLong() {
		long retVal = -999;
		try {
			String transId = (getCurrentRowObject() != null && ((TrackingReport) getCurrentRowObject()).getFieldByName("ACK_BG_ID") != null) ? ((TrackingReport) getCurrentRowObject()).getFieldByName("ACK_BG_ID").getField().getValue() : "";
			if (transId != null && !"null".equalsIgnoreCase("" + transId)) {
				retVal = Long.valueOf(transId);
			} else {
				retVal = -999;
			}
		} catch (Exception ex) {
			retVal = -999;
		}
		return retVal;
	}

	/**
	 * Encodes the five HTML-significant characters, including both quote kinds, so the result is
	 * usable in text and in either kind of quoted attribute. A null value throws.
	 */
	private static String escapeHtml(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);
		request = (HttpServletRequest) context.getRequest();
		if (request != null) {
			SessionManager sm = new SessionManager();
			if (sm != null) {
				currentLocale = sm.getSessionLocale(request);
				_user = (User) sm.getUser(request);
				// Unlike the log decorator, the user and account ids come from the session rather
				// than from request attributes.
				currentUserId = (_user != null) ? _user.getId() : "";
				currentAccountId = (String) sm.getAccountOption(request);
			}
			imagesRoot = request.getContextPath();
		}
		// actionsMap is assigned only inside these loops, so it stays null unless they yield a
		// context and a Map-typed MNU_ACTN_GROUP attribute.
		for (PageContext ctx : Option.of(context)) {
			for (Map menuActionGroup : GeneralUtil.safeCast(ctx.findAttribute("MNU_ACTN_GROUP"), Map.class)) {
				actionsMap = Collections.synchronizedMap(menuActionGroup);
			}
		}
	}
}
