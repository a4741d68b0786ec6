/*
 * Builds the action cell for a table of authentication services. init takes the locale from the
 * session so that the link labels are localized. Services of type BRIDGEGATE get a dashed
 * placeholder. All other services get delete, edit and test links, and each link carries the
 * service id and a MODE value in an encrypted query string.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class AuthSvcDecorator extends TableDecorator {

	private HttpServletRequest request = null;
	private Locale currentLocale = Locale.getDefault();

	public String getAction() {
		StringBuffer sb = new StringBuffer();
		AuthService currentRow = (AuthService) getCurrentRowObject();
		// The type match ignores case, so a type of bridgegate also gets the placeholder instead
		// of links.
		if (StringUtils.equalsIgnoreCase(((AuthService) getCurrentRowObject()).getType(), "BRIDGEGATE") ) {
			sb.append("---&nbsp;&nbsp;---&nbsp;&nbsp;---");
		} 
		else {
			String eparams = "ASID="+ ((AuthService) getCurrentRowObject()).getId()+"&MODE=delete";
			// Each link encrypts its own parameters, and the delete and edit links differ only in
			// MODE and target path.
			sb.append(   "<a href=\"/bridgegate/admin/usracc/authsvc/del?"+QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("DELETE", currentLocale)+"</a>");
			sb.append("&nbsp;&nbsp;");
			eparams = "ASID="+ ((AuthService) getCurrentRowObject()).getId()+"&MODE=edit";
			sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/edit?"+QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("EDIT", currentLocale)+"</a>");
			sb.append("&nbsp;&nbsp;");
			// SAML services send their test to the saml endpoint, while every other type uses the
			// generic test endpoint; both send MODE=test.
			if (currentRow.getType().trim().equalsIgnoreCase("SAML") ) {
				eparams = "ASID="+ ((AuthService) getCurrentRowObject()).getId()+"&MODE=test";
				sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/saml?"+QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("BTN_TEST", currentLocale)+"</a>");
			}
			else {
				eparams = "ASID="+ ((AuthService) getCurrentRowObject()).getId()+"&MODE=test";
				sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/test?"+QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("BTN_TEST", currentLocale)+"</a>");
			}
		}
		return sb.toString();
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel)
	{
		super.init(context, decorated, tableModel);
		this.request = (HttpServletRequest) context.getRequest();
		SessionManager sm = new SessionManager();
		// The locale comes from the user session, so labels follow the user's language rather than
		// the server default.
		currentLocale = sm.getSessionLocale(request);
	}
}
