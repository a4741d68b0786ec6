/*
 * Renders the columns of a displaytag table of server configuration files, taking one
 * FileProperties row at a time and producing plain values, download links and edit controls. init
 * must run first: it captures the request, the session locale and the userperm attribute that
 * decides whether edit controls are active. The current row's path, name and IP address are joined
 * into a FILE/IPADDRESS string, which is encrypted with the request through QueryCrypt and
 * appended to the configdownload URL. getFileNameLink and getAction build that string the same
 * way. Each getter falls back to an empty string or zero when the row or field is null.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.util.StringUtils;

public class SrvrCnfgFileDownloadDecorator extends TableDecorator
{
	private HttpServletRequest request;
	private Locale currentLocale = java.util.Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map actionsMap = null;
	private String userperm = "";
	private String bgRootDir = "";

    public SrvrCnfgFileDownloadDecorator()
    {
        super();
    }

	/**
	 * A log4j2.properties row whose consistent path contains "sftpserver", in any letter case,
	 * gets an sftpserver/ prefix. For example, a path ending in SftpServer/conf yields
	 * sftpserver/log4j2.properties. Any exception is logged at debug level, and the name read so
	 * far is returned.
	 */
	public String getFileName()
	{
        String fileName = "";

        try {
            fileName = (getCurrentRowObject()!= null && ((FileProperties)getCurrentRowObject()).getFileName() != null? ((FileProperties)getCurrentRowObject()).getFileName() : "");
            if (fileName.equals("log4j2.properties")) {
                String filePath = FileUtil.makePathConsistant((getCurrentRowObject()!= null && ((FileProperties)getCurrentRowObject()).getFilePath() != null? ((FileProperties)getCurrentRowObject()).getFilePath() : ""));
                if (filePath.toLowerCase().contains("sftpserver")) {
                    fileName = "sftpserver/" + fileName;
                }
            }
        } catch (Exception ex) {
            Log.debug(getClass(), () -> " getFileName() error: " + ex.getMessage(), ex);
        }

        return (fileName);
    }

    /**
     * A name in the flagged list gets a red asterisk before its link. The match is exact and
     * case-sensitive against the result of getFileName.
     */
    public String getFileNameLink()
	{
        String retVal = "";
        List<String> flaggedFileName = Arrays.asList("bg_as2_service.conf", "bg_ftp_service.conf", "bg_service.conf", "bg_ssh_service.conf", "runas2server.bat", "runbridgegate.bat", "runftpserver.bat", "runsshserver.bat", "server.xml", "web.xml", "runftpserver", "runas2server", "runbridgegate", "runsshserver", "bridgegate.xml");
        String fileName = getFileName();

        if (flaggedFileName.contains(fileName)) {
            retVal = "<span style='color:red;'>*</span>";
        }

		// FILE is the row path and name joined with a slash and passed through makePathConsistant.
		// IPADDRESS is the row's address, or empty if it is null.
		String eparams = "FILE=" + FileUtil.makePathConsistant(getFilePath() + "/" + getFileName()) + "&IPADDRESS=" + getIpAddress();
		retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?"+QueryCrypt.encrypt(request,eparams)+"\" class=\"small\">" + getFileName() + "</a>");

        return (retVal);
    }

    public String getFilePath()
	{
		return (getCurrentRowObject() != null && ((FileProperties)getCurrentRowObject()).getFilePath() != null? ((FileProperties)getCurrentRowObject()).getFilePath() : "");
	}

    public String getServer()
	{
		return (getCurrentRowObject() != null && ((FileProperties)getCurrentRowObject()).getDescription() != null? ((FileProperties)getCurrentRowObject()).getDescription() : "");
	}

    public String getFileSize()
	{
		return (getCurrentRowObject() != null? String.valueOf(((FileProperties)getCurrentRowObject()).getFileSize()) : "");
	}

		/**
		 * Unlike getFileSize, this returns a number, and a missing row gives 0.
		 */
		public Long getFileSizeLong()
	{
		return (getCurrentRowObject() != null? Long.valueOf(((FileProperties)getCurrentRowObject()).getFileSize()) : 0);
	}

    public String getFileTime()
	{
		return (getCurrentRowObject() != null && ((FileProperties)getCurrentRowObject()).getFileTime() != null? String.valueOf(((FileProperties)getCurrentRowObject()).getFileTime()) : "");
	}

    /**
     * Returns the value of the row time's getTime(), or 0 when the row or its time is missing.
     */
    public long getFileTimeLong()
	{
		return (getCurrentRowObject() != null && ((FileProperties)getCurrentRowObject()).getFileTime() != null? ((FileProperties)getCurrentRowObject()).getFileTime().getTime() : 0);
	}

	public String getIpAddress()
	{
		return (getCurrentRowObject() != null && ((FileProperties)getCurrentRowObject()).getIpAddress() != null? ((FileProperties)getCurrentRowObject()).getIpAddress() : "");
	}

	/**
	 * A userperm of "view", in any letter case, disables the edit control, while an empty or
	 * missing userperm leaves it enabled. A file in editableFiles gets an EDIT modal trigger when
	 * enabled and a plain EDIT label when disabled. Every non-null row gets the Download link
	 * either way, and an empty file name falls into the disabled branch.
	 */
	public String getAction()
	{
		String retVal = "";
		boolean isButtonsEnabled = true;

		if(!StringUtils.isEmpty(userperm) && userperm.equalsIgnoreCase("view"))
			isButtonsEnabled = false;

		String eparams = "FILE=" + FileUtil.makePathConsistant(getFilePath() + "/" + getFileName()) + "&IPADDRESS=" + getIpAddress();
		// Unlike the flagged list, this list includes hazelcast.xml, urlrewrite.xml and the
		// logging files. It is matched against the raw file name, without the sftpserver prefix.
		List<String> editableFiles = Arrays.asList("bridgegate.xml", "hazelcast.xml",  "urlrewrite.xml", "bg_as2_service.conf", "bg_ftp_service.conf", "bg_service.conf", "bg_ssh_service.conf", "runas2server.bat", "runbridgegate.bat", "runftpserver.bat", "runsshserver.bat", "runas2server.bat", "log4j2.xml", "log4j2.properties", "logging.properties", "server.xml", "web.xml", "runftpserver", "runas2server", "runbridgegate", "runsshserver");
		if(getCurrentRowObject() != null)
		{
			String fileName = ((FileProperties) getCurrentRowObject()).getFileName();
			if(!StringUtils.isEmpty(fileName) && isButtonsEnabled)
			{
				if(editableFiles.contains(fileName))
				{
					retVal = "<a data-toggle='modal' class='fileContentClass configActions' data-target='#modal-serverconfig-link' class='configActions'\" >"+ LocalizedText.getLocalizedString("EDIT",currentLocale) +" </a>&nbsp;&nbsp; ";
					retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?"+QueryCrypt.encrypt(request,eparams)+"\" class='configActions' >Download</a>");
				}
				else
				{
					retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?"+QueryCrypt.encrypt(request,eparams)+"\" class='configActions' >Download</a>");
				}
			}
			else
			{
				if(editableFiles.contains(fileName))
				{
					retVal = "<label>"+ LocalizedText.getLocalizedString("EDIT",currentLocale) + " </label>&nbsp;&nbsp; ";
					retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?"+QueryCrypt.encrypt(request,eparams)+"\" class='configActions' >Download</a>");
				}
				else
				{
					retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?"+QueryCrypt.encrypt(request,eparams)+"\" class='configActions' >Download</a>");
				}
			}
		}

		return retVal;
	}

	/**
	 * Besides the request, locale and IDs, this reads userperm from the request attributes and the
	 * root directory from the BridgeGateController instance.
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel)
	{
		super.init(context, decorated, tableModel);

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
			userperm = (String) request.getAttribute("userperm");
		}
		// actionsMap stays null when MNU_ACTN_GROUP is absent; otherwise it becomes a synchronized
		// view of that same map.
		if(context!=null && context.findAttribute("MNU_ACTN_GROUP")!=null) actionsMap = Collections.synchronizedMap((Map) context.findAttribute("MNU_ACTN_GROUP"));
		bgRootDir = BridgeGateController.getInstance().getBridgeGateRootDir();
	}
}
