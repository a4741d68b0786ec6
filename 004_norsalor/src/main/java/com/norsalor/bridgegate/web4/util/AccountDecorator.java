package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.Account;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * AccountDecorator class for the paged list
 */

public class AccountDecorator extends TableDecorator {

	private HttpServletRequest request = null;

	/**
	 * Creates a link to view the account details
	 *
	 * @return String link that will show the account details.
	 */
	public String getAccountName() {
		String retVal = "";
		String eparams = "AID=" + ((Account) getCurrentRowObject()).getAccountId() + "&MODE=view";

		QueryCrypt.getInstance();
		retVal = "<a href=\"/bridgegate/admin/usracc/acc/view?" + QueryCrypt.encrypt(request, eparams) + "\">" + ((Account) getCurrentRowObject()).getAccountName() + "</a>";
		return retVal;
	}

	/**
	 * Gets the account name without the link
	 *
	 * @return account name
	 */
	public String getAccountNameString() {
		String retVal = "";
		retVal = ((Account) getCurrentRowObject()).getAccountName();
		return retVal;
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		// get the server request from the page context
		request = (HttpServletRequest) context.getRequest();
	}

}
