/*
 * Keeps per-user web state in the servlet HttpSession: the logged-in user, the account list and
 * selected account, SAML groups, locale, navigation URIs, service-pack download status and a
 * cached id-to-name user map. Every accessor calls getSession(true), so a session is created on
 * first use, and this object holds no state of its own beyond attribute key names. setUserSession
 * fills the user and account attributes that getUserName, getAccountRefs and getAccountOption
 * later read. removeSession or removeAccSession clear them again.
 */
package com.norsalor.bridgegate.web4.security.auth;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.web4.support.ServicePack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.WebUtils;

public class SessionManager implements Serializable {

	/**
	 * Name of the cookie that getSessionLocale reads when the session has no LOCALE attribute.
	 */
	public static final String COOKIENAME = "clientlanguage";
	
	public List<String> getSAMLGroups(HttpServletRequest request){
		return (List<String>) request.getSession(true).getAttribute("SAML_GROUPS");
	}
	
	public void setSAMLGroups(HttpServletRequest request, List<String> samlGroups){
		request.getSession(true).setAttribute("SAML_GROUPS", samlGroups);
	}
	
	/**
	 * Records the chosen group and moves it to the front of the stored list, e.g. [a, b, c] with b
	 * selected becomes [b, a, c]. The list must already be stored and must contain the group,
	 * because otherwise indexOf gives -1 and remove fails.
	 */
	public void setSelectedSAMLGroup(HttpServletRequest request, String selectedGroup){
		request.getSession(true).setAttribute("selectedGroup", selectedGroup);
		List<String> samlGroups = this.getSAMLGroups(request);		
		int index = samlGroups.indexOf(selectedGroup);
		samlGroups.remove(index);
		samlGroups.add(0, selectedGroup);
		setSAMLGroups(request, samlGroups);
	}
	
	public void setServerIp(HttpServletRequest request, String serverIp){
		request.getSession(true).setAttribute("SERVER_IP", serverIp);
	}
	
	public String getServerIp(HttpServletRequest request){
		return (String) request.getSession(true).getAttribute("SERVER_IP");
	}
	
	public java.lang.Object getUser(HttpServletRequest request) {
		return request.getSession(true).getAttribute("ACTIVE_USER_MODEL");
		
	}
	public String getUserName(HttpServletRequest request) {
		// Precondition: setUserSession has stored a User. With no user this throws
		// NullPointerException, and any other type fails the cast.
		User _user = (User) getUser(request);
		
		  return _user.getUserName();
	
	}
	public java.lang.Object getAccountRefs(HttpServletRequest request) {
		return request.getSession(true).getAttribute("ACTIVE_ACCOUNTS_MODEL");
	}
	
	public java.lang.Object getAccountOption(HttpServletRequest request) {
		return request.getSession(true).getAttribute("ACTIVE_ACCOUNT_NAME");
	}
	
	//stores the user, the accounts and the account option in the session
	public void setUserSession(HttpServletRequest request, java.lang.Object _user, java.lang.Object accounts, java.lang.String accountOption) {
		 
		request.getSession(true).setAttribute("ACTIVE_USER_MODEL", _user);
		request.getSession(true).setAttribute("ACTIVE_ACCOUNTS_MODEL", accounts);
		request.getSession(true).setAttribute("ACTIVE_ACCOUNT_NAME", accountOption);
		
		// ACCOUNT_NAME comes from the first account, and the list must be an ArrayList of Account.
		// With a null or empty list, any ACCOUNT_NAME from an earlier call is left as it was.
		if(null!=accounts && ((ArrayList<Account>)accounts).size()>0)
		{
		Account activeAcc =  ((ArrayList<Account>)accounts).get(0);
		request.getSession(true).setAttribute("ACCOUNT_NAME", activeAcc.getAccountName());
		}	
	}
	/**
	 * Clears the four login attributes, including ACCOUNT_NAME, while keeping the session itself
	 * and its other attributes such as LOCALE.
	 */
	public void removeSession(HttpServletRequest request) {
		request.getSession(true).removeAttribute("ACTIVE_USER_MODEL");
		request.getSession(true).removeAttribute("ACTIVE_ACCOUNTS_MODEL");
		request.getSession(true).removeAttribute("ACTIVE_ACCOUNT_NAME");
		request.getSession(true).removeAttribute("ACCOUNT_NAME");
		
	}

	/**
	 * Unlike removeSession, this keeps the user and ACCOUNT_NAME and drops only the account list
	 * and the selected option.
	 */
	public void removeAccSession(HttpServletRequest request) {
		request.getSession(true).removeAttribute("ACTIVE_ACCOUNTS_MODEL");
		request.getSession(true).removeAttribute("ACTIVE_ACCOUNT_NAME");		
	}
	
	
	/**
	 * getSession(true) creates a session first if none exists, so there is always one to
	 * invalidate.
	 */
	public void invalidateSession(HttpServletRequest request) {
		request.getSession(true).invalidate();
		
	}
	
	
	public void newSession(HttpServletRequest request) {
		request.getSession(true);
		
	}
	
	public void setSessionLocale(HttpServletRequest request, java.util.Locale locale) {
		
		request.getSession(true).setAttribute("LOCALE", locale);
		
	}
	
	
	/**
	 * Resolution order is the LOCALE attribute, then the clientlanguage cookie. The JVM default is
	 * returned only when request is null. With a request but neither an attribute nor a cookie,
	 * the result is null.
	 */
	public java.util.Locale getSessionLocale(HttpServletRequest request) {
		
		java.util.Locale l = java.util.Locale.getDefault();
		if (request!=null)
		{
		l = (java.util.Locale) request.getSession(true).getAttribute("LOCALE");
		if (l==null)
		{
			Cookie c = WebUtils.getCookie(request, COOKIENAME);
			
			if (c!=null)
			 {
			 String localeString = c.getValue();
			 // A cookie value such as en_GB gives language en and country GB. The result is not
			 // written back to the session, so the cookie is parsed again on each call.
			 l = new java.util.Locale(getLanguage(localeString), getCountry(localeString));
			 }
			
		}		
		}
		 
	  	return  l;	
	}
	
	public String getAccChngStatus(HttpServletRequest request){
		
		return (String)request.getSession(true).getAttribute("CHNG_ACC_STAT");		
	}
	
	public Boolean getRemoveAllOption(HttpServletRequest request){
		return (Boolean)request.getSession(true).getAttribute("REMOVE_ACC_ALL");
	}
	
	public void setAccChngStatus(HttpServletRequest request,java.lang.String acc){
		 request.getSession(true).setAttribute("CHNG_ACC_STAT", acc);
	}
	
	public void setRemoveAllOption(HttpServletRequest request,Boolean isDeleteAll){
		 request.getSession(true).setAttribute("REMOVE_ACC_ALL", isDeleteAll);
	}
	
	public void setPrevAccOpt(HttpServletRequest request,java.lang.String accOption){
		request.getSession(true).setAttribute("PREV_ACCOUNTS_NAME", accOption);
	}
	
	public String getPrevAccOpt(HttpServletRequest request){
		return (String)request.getSession(true).getAttribute("PREV_ACCOUNTS_NAME");
	}
	
	public void setCurrentURI(HttpServletRequest request,java.lang.String currentURI){
		request.getSession(true).setAttribute("CURR_URI", currentURI);
	}
	
	public String getCurrentURI(HttpServletRequest request){
		return (String)request.getSession(true).getAttribute("CURR_URI");
	}
	
	/**
	 * Takes the characters at positions 3 and 4, so input shorter than five characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getCountry(String st)
	 {
	    String country = st.substring(3, 5);
	    
	    return country;
	 }
	 public String getLanguage(String st)
	 {
	    String language= st.substring(0, 2);
	    
	    return language;
	 }	 
	 
	 public void setHomepage(HttpServletRequest request,java.lang.String uri){
		request.getSession(true).setAttribute("HOMEPAGE", uri);
	 }
	 
	 public String getHomepage(HttpServletRequest request){
		return (String)request.getSession(true).getAttribute("HOMEPAGE");
	 }
	 
	 /**
	  * The flag is stored as the string true or false. An absent attribute reads as false, because
	  * parseBoolean(null) is false.
	  */
	 public void setPrintedLicenseWarning(HttpServletRequest request, boolean doPrint) {
		 	request.getSession(true).setAttribute("PRINT_LICENSE_WARN", String.valueOf(doPrint));
	 }
	 
	 public boolean getPrintedLicenseWarning(HttpServletRequest request) {
		 	return Boolean.parseBoolean((String) request.getSession(true). getAttribute("PRINT_LICENSE_WARN"));
	 }
	
	public void setFTPCloudUser(HttpServletRequest request, User ftpCloudUser){
		request.getSession(true).setAttribute("FTP_CLOUD_USER", ftpCloudUser);
	}
		
	public User getFTPCloudUser(HttpServletRequest request){		
		return (User) request.getSession(true).getAttribute("FTP_CLOUD_USER");
	}
	
	public void setLatestServicePack(HttpServletRequest request, ServicePack latestServicePack){
		request.getSession(true).setAttribute("LATEST_SERVICE_PACK", latestServicePack);
	}
		
	public ServicePack getLatestServicePack(HttpServletRequest request){		
		return (ServicePack) request.getSession(true).getAttribute("LATEST_SERVICE_PACK");
	}
	
	public void removeLatestServicePack(HttpServletRequest request) {
		request.getSession(true).removeAttribute("LATEST_SERVICE_PACK");
	}
	
	public void setDownloadProgress(HttpServletRequest request, String progress) {
		request.getSession(true).setAttribute("LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS", progress);
	}
	
	public String getDownloadProgress(HttpServletRequest request) {
		return (String)request.getSession(true).getAttribute("LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS");
	}
	
	public void removeDownloadProgress(HttpServletRequest request) {
		request.getSession(true).removeAttribute("LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS");
	}
	
	/**
	 * Loads all users into an id-to-name map and caches it under BG_USERS. The map is cached only
	 * when non-empty, so an empty or failed load returns null and is retried on the next call.
	 * Errors for single users are printed and those users are skipped. clearUsermap forces a
	 * reload.
	 */
	public Map<String,String> getBGUsers(HttpServletRequest request){
		
		if(null==request.getSession(true).getAttribute("BG_USERS")){
			try{
				List<User> userList = AdminPersister.getInstance().getUserListForWeb("ID",false);
				if(null!=userList){
					Map<String, String> bgUserMap = new HashMap<String, String>(userList.size());
					for(User user : userList){
						try{
							if(null!=user)
								bgUserMap.put(user.getId(),user.getUserName());
						}catch(Exception err){
							err.printStackTrace();
						}
					}
					if(null!=bgUserMap && !bgUserMap.isEmpty())
						request.getSession(true).setAttribute("BG_USERS", bgUserMap);
				}
			}catch(Exception err){err.printStackTrace();}
		}
		
		return (Map<String, String>) request.getSession(true).getAttribute("BG_USERS");		
	}
	
	public void clearUsermap(HttpServletRequest request) {
		request.getSession(true).removeAttribute("BG_USERS");		
	}

}
