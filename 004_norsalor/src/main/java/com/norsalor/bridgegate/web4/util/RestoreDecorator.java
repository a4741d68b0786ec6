/*
 * Supplies the cells of a displaytag table whose rows are RestoreProperties backup records. init
 * must run first to store the request and the session locale. getCheckbox renders a row checkbox
 * carrying the record id, pre-checked when the loadSelectAll parameter is true. getDetails loads
 * the stored transaction details for the row's file into a popup link and adds an encrypted
 * download link, while the remaining getters format file fields, returning "" for missing rows or
 * dates.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.RestoreProperties;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.oam.BackUpStatus;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;

public class RestoreDecorator extends TableDecorator
{
	private HttpServletRequest request;
	private Locale currentLocale = Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map actionsMap = null;
	
	public RestoreDecorator()
	{
		super();
	}	
	
	/**
	 * Any status that begins with the ERROR status text collapses to exactly that text, so extra
	 * detail after the prefix is not shown; there is no null-row check here.
	 */
	public String getStatus()
	{
		RestoreProperties restore = (RestoreProperties) this.getCurrentRowObject();	
		if(restore.getStatus().startsWith(BackUpStatus.ERROR.getStatus()))
		{
			return BackUpStatus.ERROR.getStatus();

		}else{
			return restore.getStatus();
		}		
	}

	public String getCheckbox()
	{
		StringBuffer retVal = new StringBuffer();
		try {

			// Returns null when the parameter is absent, which falls through to the unchecked box;
			// a binding exception is printed and the cell is left empty.
			Boolean selectAllValue = ServletRequestUtils.getBooleanParameter(request, "loadSelectAll");
			if(null != selectAllValue && selectAllValue){
				// Every checkbox shares the name restoreIds, so a form submission carries the ids
				// of all checked rows.
				retVal.append("<input type=\"checkbox\" id=\"restoreIds\" checked=\"checked\" class=\"restoreIds\" name=\"restoreIds\" value=\"" + buildCheckboxValue() + "\" onclick=\"showHideCloudLinks();\" />");
			} else {
				retVal.append("<input type=\"checkbox\" id=\"restoreIds\" class=\"restoreIds\" name=\"restoreIds\" value=\"" + buildCheckboxValue() + "\" onclick=\"showHideCloudLinks();\" />");
			}

		}catch(ServletRequestBindingException e){
			e.printStackTrace();
		}
		return retVal.toString();
	}

	public String buildCheckboxValue(){
		StringBuffer retVal = new StringBuffer();

		RestoreProperties restore = (RestoreProperties) this.getCurrentRowObject();
		
		// StringBuffer.append writes a null id as the text "null".
		retVal.append(restore.getId());
		return retVal.toString();
	}

	public String getDetails()
	{
		StringBuffer detailsSb = new StringBuffer();
		String dbPoolProperties = "";
		try
		{
			String eparams;
			RestoreProperties restore = (RestoreProperties) this.getCurrentRowObject();
			BridgegatePersister persister = BridgegatePersister.getInstance();
			// One persister lookup runs for each rendered row; null values are removed before
			// formatting, and a null map throws into the catch below.
			LinkedHashMap<String, String>  backupDetails = persister.getBackupTransactionsDetailsByFileName(restore.getFileName());
            backupDetails.values().removeIf(Objects::isNull);
			dbPoolProperties = TextUtil.formatMapToString(backupDetails, false);
			// Same escaping as the PDC details: "%" first becomes "%25" and then "%2525" after URL
			// encoding.
			dbPoolProperties = dbPoolProperties.replaceAll("%", "%25");
			dbPoolProperties = URLEncoder.encode(dbPoolProperties,"UTF-8");
			detailsSb.append("<a id=\"dbPoolProperties"+this.getViewIndex()+"\" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp',"+
							 "'field=dbPoolProperties"+
							 "&localeLang="+currentLocale.getLanguage()+
							 "&localeCntry="+currentLocale.getCountry()+
							 "&value="+LocalizedText.getLocalizedString("RESTORE_TRANSACTION_HISTORY_DETAILS", currentLocale)+"~"+dbPoolProperties+
							 "','dbPoolProperties"+this.getViewIndex()+"')\" href=\"javascript://nop/\" class=\"dbPoolProperties\">"+
							 LocalizedText.getLocalizedString("DET", currentLocale)+"</a>");
			detailsSb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			// The download target is the file location and name joined by "/", plus the IP
			// address, all encrypted with the request.
			eparams = "FILE=" + restore.getFileLocation()+"/"+restore.getFileName()+
						"&IPADDRESS="+restore.getIpAddress()+
							"&MODE=DOWNLOAD_RESTORE";
            detailsSb.append("<a href=\"/bridgegate/admin/servmgmt/restoretranhistory?"+
									QueryCrypt.encrypt(this.request, eparams)+
									"\" class='restoreActions' >Download</a>");
		}catch(Exception ex)
		{
			// Any failure empties the cell, so both the details and download links are dropped
			// together.
			detailsSb = new StringBuffer();
			Log.debug(this.getClass(), " getDetails() error building details link for properties", ex);
		}
		return detailsSb.toString();
	}
	

	public String getFileName()
	{
		return this.getCurrentRowObject() != null ? ((RestoreProperties) this.getCurrentRowObject()).getFileName() : "";
	}

	public String getFileDate()
	{
		Date date = this.getCurrentRowObject() != null ? ((RestoreProperties) this.getCurrentRowObject()).getFileDate() : null;
		// Year, month and day separated by spaces, then 24-hour time; a new formatter is created
		// on each call.
		DateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
		return date != null ? sdf.format(date) : "";
	}

	public String getFileLocation()
	{
		return this.getCurrentRowObject() != null ? ((RestoreProperties) this.getCurrentRowObject()).getFileLocation() : "";
	}
	
	/**
	 * super.init must run before the request is read; the locale set here is used by getDetails
	 * for the popup labels and locale parameters.
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel)
	{
		super.init(context, decorated, tableModel);		
		request = (HttpServletRequest) context.getRequest();
		if(request != null)
		{		
			SessionManager sm = new SessionManager();
			if(sm != null)
			{			
				this.currentLocale = sm.getSessionLocale(request);
			}
			imagesRoot = request.getContextPath();
			this.currentAccountId = (String)request.getAttribute("AID");
			this.currentUserId = (String)request.getAttribute("ID");			
		}
		if(context != null)
		{
			if(context.findAttribute("MNU_ACTN_GROUP") != null)
			{
				actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));
			}		
		}
	}
	
}
