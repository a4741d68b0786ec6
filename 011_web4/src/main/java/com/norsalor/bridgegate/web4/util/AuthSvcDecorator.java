/*
 * Renders the per-row action links for a displaytag table of AuthService rows. init stores the
 * request and the session's locale, which getAction then uses for every row. Services of type
 * BRIDGEGATE get a dash placeholder, and all others get delete, edit and test links whose ASID and
 * MODE query is encrypted with QueryCrypt against the request.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class AuthSvcDecorator extends TableDecorator {		
	private HttpServletRequest request;
	
	/**
	 * Used only until init replaces it with the session locale.
	 */
	private Locale currentLocale = Locale.getDefault();
	
	public String getAction() {
		StringBuffer sb = new StringBuffer();
		AuthService currentRow = (
				AuthService)this.getCurrentRowObject();
		// The type match ignores case, and such rows get no links at all.
		if (StringUtils.equalsIgnoreCase(
				((AuthService)this.getCurrentRowObject()).getType(),
				"BRIDGEGATE")) {
			sb.append("---&nbsp;&nbsp;---&nbsp;&nbsp;---");
		} else {
			String eparams = "ASID=" + ((AuthService)this.getCurrentRowObject()).getId()+ "&MODE=delete";
			// Each link encrypts its own query with the stored request, and its label is localized
			// with the session locale, so init must have run first.
			sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/del?" + QueryCrypt.encrypt(request, eparams) + "\" >" + LocalizedText.getLocalizedString("DELETE", currentLocale) + "</a>");
			sb.append("&nbsp;&nbsp;");
			eparams = "ASID=" + ((AuthService)this.getCurrentRowObject()).getId() + "&MODE=edit";
			sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/edit?" + QueryCrypt.encrypt(request, eparams) + "\" >" + LocalizedText.getLocalizedString("EDIT", currentLocale) + "</a>");
			sb.append("&nbsp;&nbsp;");
			// SAML services, matched after trimming and ignoring case, are tested through the saml
			// path, and all others through test.
			if (currentRow.getType().trim().equalsIgnoreCase("SAML")) {
				eparams = "ASID=" + ((AuthService)this.getCurrentRowObject()).getId()+ "&MODE=test";
				sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/saml?" + QueryCrypt.encrypt(request, eparams) + "\" >" + LocalizedText.getLocalizedString("BTN_TEST", currentLocale) + "</a>");
			} else {
				eparams = "ASID=" + ((AuthService)this.getCurrentRowObject()).getId()+ "&MODE=test";
				sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/test?" + QueryCrypt.encrypt(request, eparams) + "\" >" + LocalizedText.getLocalizedString("BTN_TEST", currentLocale) + "</a>");
			}
		}
			

		return sb.toString();
	}
	
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);
		// Must be set before any row renders, because getAction passes it to QueryCrypt.
		request = (HttpServletRequest)context.getRequest();
		SessionManager sm = new SessionManager();
		currentLocale =  sm.getSessionLocale(request);
	}	
}
