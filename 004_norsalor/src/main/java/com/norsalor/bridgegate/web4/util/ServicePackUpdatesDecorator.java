/*
 * Renders the cells of displaytag tables that list service packs and external jars. Each public
 * getter reads the row being rendered, casts it to ServicePack or ExternalJar, and returns HTML or
 * plain text for one column. init must run first, because it captures the request and session
 * locale that every link and label uses. Each link's FILE/MODE parameter string is passed with
 * that request through QueryCrypt.encrypt before it goes into the URL. Labels come from
 * LocalizedText keys looked up in the session locale.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.support.ExternalJar;
import com.norsalor.bridgegate.web4.support.ServicePack;
import com.norsalor.util.GeneralUtil;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class ServicePackUpdatesDecorator extends TableDecorator 
{
	private HttpServletRequest     request;
	private Locale currentLocale = java.util.Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map<String, String[]> actionsMap = null;
	
	public ServicePackUpdatesDecorator() 
	{
		super();
	}

	/**
	 * Picks one primary action by the first flag that matches, in this order: currently installed,
	 * then latest, then newer, and anything else gets a revert link. For example, a pack that is
	 * both latest and newer shows the release-notes and download links, not INSTALL.
	 */
	public String getAction()
	{
		String retVal = "";
		ServicePack aServicePack = (ServicePack)this.getCurrentRowObject();
				
		if (aServicePack != null && aServicePack.getCurrentlyInstalled())
		{
			retVal = "<span class=\"medGreenStatus\"><b>"+LocalizedText.getLocalizedString("CURR_INSTALLED",currentLocale)+"</b></span>";
		}
		else if (aServicePack != null && aServicePack.getLatest())
		{
			//Release notes, Download And Install, Download Only
			retVal = "<a href=\"http://www.product-site.example/software/11.0/ReleaseNotes.pdf\" >"+LocalizedText.getLocalizedString("RELEASE_NOTES",currentLocale)+"</a>" + "&nbsp;|&nbsp;";
			
			// Both download links carry the pack name and its SP_URL, and they differ only in
			// MODE.
			String eparams = "FILE=" + aServicePack.getName() + "&SP_URL=" + aServicePack.getSpURL() + "&MODE=DOWNLOAD_AND_INSTALL";
			retVal = retVal + "<a onclick=\"startDownloadProgress();\" href=\"/bridgegate/support/updates/updates/download?"+ QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("DOWNLOAD_AND_INSTALL",currentLocale)+"</a>" + "&nbsp;|&nbsp;";
			
			eparams = eparams = "FILE=" + aServicePack.getName() + "&SP_URL=" + aServicePack.getSpURL() + "&MODE=DOWNLOAD_ONLY";
			retVal = retVal + "<a onclick=\"startDownloadProgress();\" href=\"/bridgegate/support/updates/updates/download?"+ QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("DOWNLOAD_ONLY",currentLocale);
		}
		else if (aServicePack != null && aServicePack.getNewer())
		{
			//Install link
			String eparams = "FILE=" + aServicePack.getName() +  "&MODE=INSTALL";
			// A pack that is newer but not the latest goes to the revert endpoint with
			// MODE=INSTALL, not to the download endpoint.
			retVal = "<a href=\"/bridgegate/support/updates/updates/revert?"+QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("INSTALL",currentLocale)+"</a>";
		}
		else
		{
			//Revert link
			String eparams = "FILE=" + aServicePack.getName() +  "&MODE=REVERT";
			retVal = "<a href=\"/bridgegate/support/updates/updates/revert?"+QueryCrypt.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("REVERT",currentLocale)+"</a>";
		}
		
		// The delete link is appended after INSTALL or REVERT, so a pack that is installed or
		// latest never gets one. For example, an older pack that is not installed shows "REVERT |
		// DELETE".
		if (aServicePack != null && !aServicePack.getCurrentlyInstalled() && !aServicePack.getLatest())
		{
			//Delete link
			String deleteParams = "FILE=" + aServicePack.getName() +  "&MODE=DELETE";
			// The encrypted delete parameters and the raw name go to the page's showDeleteConfirm
			// script instead of an href. The handler returns false, so the "#" target is not
			// followed.
			retVal = retVal + "&nbsp;|&nbsp;<a href=\"#\" onclick=\"showDeleteConfirm('"+QueryCrypt.encrypt(request, deleteParams)+"','"+aServicePack.getName()+"'); return false;\">"+LocalizedText.getLocalizedString("DELETE",currentLocale)+"</a>";
		}
				
		return retVal;
	}
	
	/**
	 * The red LATEST_SP_AVAIL label needs both latest and newer to be set, and installed takes
	 * precedence over it. Any other case, including a null row, gives the localized NO.
	 */
	public String getCurrentlyInstalled()
	{
		String retVal = "";
		ServicePack aServicePack = (ServicePack)this.getCurrentRowObject();
				
		if (aServicePack != null && aServicePack.getCurrentlyInstalled())
		{
			retVal = "<span class=\"medGreenStatus\"><b>"+LocalizedText.getLocalizedString("YES",currentLocale)+"</b></span>";
		}
		else if (aServicePack != null && aServicePack.getLatest() && aServicePack.getNewer())
		{
			retVal = "<span class=\"medRedError\"><b>"+LocalizedText.getLocalizedString("LATEST_SP_AVAIL",currentLocale)+"</b></span>";
		}
		else
		{
			retVal = LocalizedText.getLocalizedString("NO",currentLocale);
		}
				
		return retVal;
	}
	
	/**
	 * When there is no row object, the cell is an empty string.
	 */
	public String getName()
	{
		String retVal = "";
		ServicePack aServicePack = (ServicePack)this.getCurrentRowObject();
				
		if (aServicePack != null )
		{
			retVal = aServicePack.getName();
		}
						
		return retVal;
	}

	/**
	 * displaytag calls this before any row is rendered, and it fills the request and locale that
	 * every getter reads.
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) 
	{
		super.init(context, decorated, tableModel);
		
		// If the page context has no request, the default JVM locale set on the field stays in
		// use.
		request = (HttpServletRequest) context.getRequest();
		if (request != null) 
		{
			SessionManager sm = new SessionManager();
			if (sm != null)
			{
				currentLocale = sm.getSessionLocale(request);
			}
			imagesRoot = request.getContextPath();
			currentAccountId = (String) request.getAttribute("AID");
			currentUserId = (String) request.getAttribute("ID");
		}
		
		// actionsMap is assigned only inside these loops, so it stays null unless safeCast yields
		// a Map. synchronizedMap wraps that same map rather than copying it.
		for (PageContext ctx : Option.of(context)) 
		{
			for (Map<?, ?> menuActionGroup : GeneralUtil.safeCast(ctx.findAttribute("MNU_ACTN_GROUP"), Map.class)) 
			{
				actionsMap = Collections.synchronizedMap((Map<String, String[]>) menuActionGroup);
			}
		}
	}
	

	/**
	 * Only an external jar that is neither installed nor required gets a delete link. Every other
	 * row, including a null row, gets an empty cell.
	 */
	public String getExtJarAction()
	{
		String retVal = "";
		ExternalJar aExternalJar = (ExternalJar)this.getCurrentRowObject();

		if (aExternalJar !=null && !aExternalJar.getCurrentlyInstalled() && !aExternalJar.getRequired())
		{
			//Delete link
			String deleteParams = "FILE=" + aExternalJar.getName() +  "&MODE=DELETE_EXTJAR";
			retVal = retVal + "<a href=\"#\" onclick=\"showDeleteExternalJarConfirm('"+QueryCrypt.encrypt(request, deleteParams)+"','"+aExternalJar.getName()+"'); return false;\">"+LocalizedText.getLocalizedString("DELETE",currentLocale)+"</a>";
		}
				
		return retVal;
	}
	

	public String getExtJarCurrentlyInstalled()
	{
		String retVal = "";
		ExternalJar aExternalJar = (ExternalJar)this.getCurrentRowObject();
				
		if (aExternalJar !=null && aExternalJar.getCurrentlyInstalled())
		{
			retVal = "<span class=\"medGreenStatus\"><b>"+LocalizedText.getLocalizedString("YES",currentLocale)+"</b></span>";
		}
		else
		{
			retVal = LocalizedText.getLocalizedString("NO",currentLocale);
		}
				
		return retVal;
	}
	
	public String getExtJarName()
	{
		String retVal = "";
		ExternalJar aExternalJar = (ExternalJar)this.getCurrentRowObject();
				
		if (aExternalJar !=null)
		{
			retVal = aExternalJar.getName();
		}
						
		return retVal;
	}
}
