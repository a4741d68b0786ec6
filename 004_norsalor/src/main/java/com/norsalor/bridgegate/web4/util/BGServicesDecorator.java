package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Renders an enable/disable toggle link for each Workflow row, based on whether the row's service
 * is enabled. The locale is taken in init from the locale bound to the current thread.
 */
public class BGServicesDecorator extends TableDecorator
{
	private Locale currentLocale = Locale.getDefault();

	private HttpServletRequest request;

	public String getAction() {
		Service service = ((Workflow) getCurrentRowObject()).getService();
		// A row without a service counts as disabled, so its link reads ENABLE.
		boolean enabled = service != null && service.isEnabled();
		String text = "";
		if (enabled) {
			text = LocalizedText.getLocalizedString("DISABLE", currentLocale);
		}
		else {
			text = LocalizedText.getLocalizedString("ENABLE", currentLocale);
		}
		// MODE carries the state to switch to
		String eparams = "AID="+ ((Workflow) getCurrentRowObject()).getWfGroup().getAccountName()+"&WFGID="+((Workflow) getCurrentRowObject()).getWfGroup().getName()+"&WFID="+ ((Workflow) getCurrentRowObject()).getName()+"&MODE="+!enabled;
		String retVal = "<a href=\"/bridgegate/ops/proc/services/chngstat?"+QueryCrypt.encrypt(request, eparams)+"\" >"+text+"</a>";
		return retVal;		
	}
	
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel)
	{
		this.request = (HttpServletRequest) context.getRequest();
		// Spring's LocaleContextHolder supplies the locale bound to the current thread.
		currentLocale = LocaleContextHolder.getLocale();
	}

}
