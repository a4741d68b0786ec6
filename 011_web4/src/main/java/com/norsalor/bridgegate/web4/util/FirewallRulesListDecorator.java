/*
 * Renders the cells of a displaytag table whose rows are FirewallRule objects. init runs once per
 * table and stores the request, the session locale and the request attributes. displaytag then
 * calls getAction and getLastModifiedByUser for each row, and both read the current row object.
 * getAction builds a modify link that hands the rule's fields to the client-side openModify
 * function, and a delete link whose query is encrypted with QueryCrypt. getLastModifiedByUser
 * turns a user id into a display name through the session's user map.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.firewall.FirewallRule;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.context.i18n.LocaleContextHolder;

public class FirewallRulesListDecorator extends TableDecorator {

	private HttpServletRequest request;
	private Locale currentLocale = Locale.getDefault();	
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	
	private Map actionsMap = null;
	SessionManager sm = new SessionManager();

	/**
	 * URL-encodes as UTF-8; if encoding throws, for example when the input is null, the input is
	 * returned unchanged.
	 */
	public String encodeString(String inVal) {
		String retVal = inVal;
		try {
			retVal = URLEncoder.encode(inVal, "UTF-8");			
		}catch(Throwable t) {}

		return retVal;
	}
	
	/**
	 * Must run before any row method, because getAction needs the stored request to encrypt its
	 * link. If the request is null, the locale stays the JVM default. findAttribute searches the
	 * page, request, session and application scopes in turn for the menu action group.
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);
		request = (HttpServletRequest) context.getRequest();
		if(request != null) {
			sm = new SessionManager();
			if(sm != null) {
				currentLocale = sm.getSessionLocale(request);				
			}
			imagesRoot = request.getContextPath();
			currentAccountId = (String) request.getAttribute("AID");
			currentUserId =  (String) request.getAttribute("ID");			
		}
      
		if(context!=null && context.findAttribute("MNU_ACTN_GROUP") != null) {
			actionsMap = Collections.synchronizedMap((Map) context.findAttribute("MNU_ACTN_GROUP"));
		}
	}
	
	public String getAction() {
									
		String retVal = "";
		if(getCurrentRowObject() != null) {
			String idStr = ((FirewallRule)getCurrentRowObject()).getId(); 
			String ip = ((FirewallRule)getCurrentRowObject()).getIpaddress();
			String port = ((FirewallRule)getCurrentRowObject()).getPort();
			String protocol = ((FirewallRule)getCurrentRowObject()).getProtocol();
			String description = ((FirewallRule)getCurrentRowObject()).getDescription();
			String tag = ((FirewallRule)getCurrentRowObject()).getTag();

			Timestamp ts = ((FirewallRule)getCurrentRowObject()).getBgTimestamp();
			// Formats with a 24-hour clock, so 2:05:09 PM on 3 March 2021 gives "2021/03/03
			// 14:05:09".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");              
			String s = sdf.format(ts);
			
			//openModify(_idParam, _ipParam, _portParam, _protocolParam, _descriptionParam, _tagParam, _timestampParam)
			String modifyLink 
			  = "<a href=\"javascript://nop/\""
			   +"  onclick=\"javascript:openModify('"
			   +StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(idStr))+"','"+StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(ip))+"','"+StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(port))+"','"+StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(protocol))+"','"+StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(description))+"','"+StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(tag))+"','"+StringEscapeUtils.escapeHtml(s)+"');"+"\">"
			   +"<label>"+LocalizedText.getLocalizedString("FWR_ACTION_MODIFY", currentLocale)+"</label>"
			   +"</a>"; 					
			// Each rule field in modifyLink is JavaScript-escaped first and HTML-escaped second,
			// because it sits in a single-quoted script string inside an HTML onclick attribute.
			// For example, a description containing a double quote becomes \" and then \&quot;.
			// The browser decodes the attribute back to \" before the script runs. Three
			// non-breaking spaces then separate this link from the delete link.
			retVal = retVal.concat(modifyLink 
					+ "&nbsp;&nbsp;&nbsp;");
			
			// Only the id is URL-encoded. QueryCrypt then encrypts the whole query string using
			// the request, so the href carries only the encrypted form. The confirmation texts
			// take Spring's thread locale from LocaleContextHolder, while the labels use the
			// session locale.
			String eparams = "ID="+encodeString(((FirewallRule)getCurrentRowObject()).getId())+"&MODE=DELETE";			
			String deleteLink 
			  = "<a href=\"/bridgegate/admin/servmgmt/firewall?"+QueryCrypt.encrypt(request, eparams)+"\""				  
					  +" onClick=\"return confirmation('accountKeyForm','"+LocalizedText.getLocalizedString("DELETE_FIREWALL_RULE_CONF1", LocaleContextHolder.getLocale())+"','"+LocalizedText.getLocalizedString("DELETE_FIREWALL_RULE_CONF2", LocaleContextHolder.getLocale())+"');"+"\">"
					  +"<label>"+LocalizedText.getLocalizedString("FWR_ACTION_DELETE", currentLocale)+"</label>"
					  +"</a>"; 					
			retVal = retVal.concat(deleteLink);
		}
		return retVal;
	}

	/**
	 * Returns an empty string when there is no row or no lastModifiedBy. A name already stored on
	 * the row is used first. Otherwise the session user map is consulted; if the id is missing
	 * from it, the map is cleared and reloaded once. A name that is found is written back to the
	 * row, so later calls for that row skip the lookup. If an exception occurs, it is printed and
	 * the value reached so far is returned.
	 */
	public String getLastModifiedByUser() {
					
		String retVal = "";
		try {
			if(getCurrentRowObject() != null) {
				String lastModifiedBy = ((FirewallRule)getCurrentRowObject()).getLastModifiedBy();
				if(lastModifiedBy!=null && !lastModifiedBy.isEmpty()) {
					String lastModifiedByStr = ((FirewallRule)getCurrentRowObject()).getLastModifiedByStr();
					if(lastModifiedByStr!=null && !lastModifiedByStr.isEmpty()) {
						retVal = lastModifiedByStr;
					}
					else {
						if(request != null) {
							sm = new SessionManager();
							if(sm != null) {
								Map<String, String> mp = sm.getBGUsers(request);								
								if(mp != null && mp.get(lastModifiedBy) == null) {
							    	//Refresh usermap in case some new users have been added. 
									sm.clearUsermap(request);
									mp = sm.getBGUsers(request);
									if(mp != null && mp.get(lastModifiedBy) != null) {
										retVal = mp.get(lastModifiedBy);
										((FirewallRule)getCurrentRowObject()).setLastModifiedByStr(retVal);
									}
								}
								else if(mp != null) {
									retVal = mp.get(lastModifiedBy);
									((FirewallRule)getCurrentRowObject()).setLastModifiedByStr(retVal);
								}
							}
						}
					}				
				}			
			}		
		} catch (Exception ex) {			
			ex.printStackTrace();
		}
		return retVal;
	}
}
