/*
 * Keeps a user's web state in the servlet session under fixed string keys: the logged-in user and
 * their accounts, SAML groups, locale, navigation URIs, service-pack download data and a cached
 * user-name map. Every accessor calls getSession(true), so reading or writing through this class
 * creates a session when none exists. setUserSession writes the login set of attributes, and
 * removeSession clears the same four keys. getSessionLocale checks the session, then the language
 * cookie, relying on getLanguage and getCountry to split a string such as "ja_JP". getBGUsers
 * fills its map from AdminPersister on first use and reuses it until clearUsermap removes it.
 */
package com.norsalor.bridgegate.web4.security.auth;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.web4.support.ServicePack;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.WebUtils;

public class SessionManager implements Serializable {

    /**
     * Name of the cookie that getSessionLocale reads when the session holds no LOCALE attribute.
     */
    public static final String COOKIENAME = "clientlanguage";


    /**
     * Unchecked cast of the SAML_GROUPS attribute; returns null until setSAMLGroups has stored a
     * list.
     */
    public java.util.List<String> getSAMLGroups(HttpServletRequest request) {
        return (java.util.List<String>) request.getSession(true).getAttribute("SAML_GROUPS");
    }

    public void setSAMLGroups(HttpServletRequest request, java.util.List<String> sAMLGroups) {
        request.getSession(true).setAttribute("SAML_GROUPS", sAMLGroups);
    }

    /**
     * Stores the chosen group, then moves it to the front of the stored list, e.g. [A, B, C] with
     * C selected becomes [C, A, B]. The group must already be in the list: indexOf returns -1
     * otherwise, and remove(-1) throws IndexOutOfBoundsException.
     */
    public void setSelectedSAMLGroup(HttpServletRequest request, String group){
        request.getSession(true).setAttribute("selectedGroup",group);

        java.util.List<String> sAMLGroups = getSAMLGroups(request);
        int index = sAMLGroups.indexOf(group);
        sAMLGroups.remove(index);
        sAMLGroups.add(0,group);
        setSAMLGroups(request,sAMLGroups);
    }

    public void setServerIp(HttpServletRequest request, String serverIp) {
        request.getSession(true).setAttribute("SERVER_IP", serverIp);
    }

    public String getServerIp(HttpServletRequest request) {
        return (String) request.getSession(true).getAttribute("SERVER_IP");
    }

    /**
     * Returns the raw attribute written by setUserSession; it is null before login or after
     * removeSession.
     */
    public Object getUser(HttpServletRequest request){
    	return request.getSession(true).getAttribute("ACTIVE_USER_MODEL");
    }

    /**
     * Casts the session user to User, so it throws NullPointerException when no user has been
     * stored.
     */
    public String getUserName(HttpServletRequest request){
        User _user = (User)getUser(request);
    	return _user.getUserName();
    }

    public Object getAccountRefs(HttpServletRequest request) {
    	return request.getSession(true).getAttribute("ACTIVE_ACCOUNTS_MODEL");
    }

    public Object getAccountOption(HttpServletRequest request) {
    	return request.getSession(true).getAttribute("ACTIVE_ACCOUNT_NAME");
    }

    /**
     * Fills the user's landing page from AdminPersister only when it is null or empty, then stores
     * the user, the account list and the account option. The accounts argument must be an
     * ArrayList of Account because of the casts below.
     */
    public void setUserSession(HttpServletRequest request, Object _user, Object accounts, String accountOption){
        //Write the landing page for reference Later usage. Set if it is null
        if(((User)_user).getLandingPage() == null || ((User)_user).getLandingPage().isEmpty())
            ((User)_user).setLandingPage(AdminPersister.getInstance().getLandingPage((User)_user));
        request.getSession(true).setAttribute("ACTIVE_USER_MODEL",_user);
        request.getSession(true).setAttribute("ACTIVE_ACCOUNTS_MODEL",accounts);
        request.getSession(true).setAttribute("ACTIVE_ACCOUNT_NAME",accountOption);
        // ACCOUNT_NAME comes from the first account in the list. A null or empty list leaves any
        // earlier ACCOUNT_NAME value in place.
        if(null != accounts && ((ArrayList<Account>)accounts).size() > 0){
            Account activeAcc = ((ArrayList<Account>)accounts).get(0);
            request.getSession(true).setAttribute("ACCOUNT_NAME",activeAcc.getAccountName());
        }
    }

    /**
     * Clears exactly the four keys written by setUserSession; LOCALE, SAML and other attributes
     * stay until invalidateSession.
     */
    public void removeSession(HttpServletRequest request){
    	request.getSession(true).removeAttribute("ACTIVE_USER_MODEL");
    	request.getSession(true).removeAttribute("ACTIVE_ACCOUNTS_MODEL");
    	request.getSession(true).removeAttribute("ACTIVE_ACCOUNT_NAME");
    	request.getSession(true).removeAttribute("ACCOUNT_NAME");
    }

    public void removeAccSession(HttpServletRequest request){
    	request.getSession(true).removeAttribute("ACTIVE_ACCOUNTS_MODEL");
    	request.getSession(true).removeAttribute("ACTIVE_ACCOUNT_NAME");
    }

    /**
     * getSession(true) creates a session if there is none, then invalidates it; the next accessor
     * call starts a new empty session.
     */
    public void invalidateSession(HttpServletRequest request){
    	request.getSession(true).invalidate();
    }

    public void newSession(HttpServletRequest request){
    	request.getSession(true);
    }

    public void setSessionLocale(HttpServletRequest request, Locale locale){
    	request.getSession(true).setAttribute("LOCALE", locale);
    }

    /**
     * The JVM default from getDefaultLocale is used only when request is null; otherwise the
     * session's LOCALE is read, and the cookie is consulted when that attribute is absent.
     */
    public Locale getSessionLocale(HttpServletRequest request){
    	Locale l = getDefaultLocale();

        if(request != null){
            l = (Locale) request.getSession(true).getAttribute("LOCALE");
            if(l == null){
            	Cookie c = WebUtils.getCookie(request, COOKIENAME);
            	if(c != null){
            		String localeString = c.getValue();
            		// The cookie value is split by the helpers below, e.g. "ja_JP" gives language
            		// "ja" and country "JP", and a bare "en" gives "en" and "US".
            		l = new Locale(getLanguage(localeString), getCountry(localeString));
            	}
            }
    	}
    	return l;
    }

    /**
     * Gets the default Locale of service or Web server
     */
    public Locale getDefaultLocale(){
    	// A toString shorter than 4 characters means a language with no country. "en" becomes
    	// Locale.US and "ja" or "jp" becomes Locale.JAPAN; any other short value is returned
    	// unchanged.
    	Locale l = Locale.getDefault();
        if(l != null && l.toString().length() < 4 ){
        	if("en".equalsIgnoreCase(l.toString())){
            	l = Locale.US;
            }else if("ja".equalsIgnoreCase(l.toString()) || "jp".equalsIgnoreCase(l.toString())){
            	l = Locale.JAPAN;
            }
        }
        return l;
    }

    public String getAccChngStatus(HttpServletRequest request){
    	return (String)request.getSession(true).getAttribute("CHNG_ACC_STAT");
    }

    public Boolean getRemoveAllOption(HttpServletRequest request){
    	return (Boolean)request.getSession(true).getAttribute("REMOVE_ACC_ALL");
    }

    public void setAccChngStatus(HttpServletRequest request, String status){
    	request.getSession(true).setAttribute("CHNG_ACC_STAT", status);
    }

    public void setRemoveAllOption(HttpServletRequest request, Boolean isDeleteAll){
    	request.getSession(true).setAttribute("REMOVE_ACC_ALL", isDeleteAll);
    }

    public void setPrevAccOpt(HttpServletRequest request, String accOption) {
    	request.getSession(true).setAttribute("PREV_ACCOUNTS_NAME", accOption);
	}

    public String getPrevAccOpt(HttpServletRequest request) {
		return (String)request.getSession(true).getAttribute("PREV_ACCOUNTS_NAME");
	}

    public void setCurrentURI(HttpServletRequest request, String uri) {
		request.getSession(true).setAttribute("CURR_URI", uri);
	}

    public String getCurrentURI(HttpServletRequest request) {
		return (String)request.getSession(true).getAttribute("CURR_URI");
	}

    /**
     * Takes characters 3 and 4 of a [language]_[COUNTRY] string, e.g. "fr_FR" gives "FR". Null or
     * empty becomes "en_US", and "en", "ja" and "jp" are expanded first. Another short code such
     * as "fr" makes substring throw; the error is logged and "US" is returned.
     */
    public String getCountry(String st) {
        String country = "US";
        try {
            String localeString = st; //locale: [language]_[COUNTRY]_[Variant]

            if(localeString == null || localeString.isEmpty()){
            	localeString = "en_US";
            }else if(localeString != null && localeString.length() < 4 ){
            	if(localeString.equals("en")){
            		localeString = "en_US";
            	}else if(localeString.equals("ja") || localeString.equals("jp")){
                	localeString = "ja_JP";
                }
            }
            country = localeString.substring(3, 5);
        } catch (Exception ex) {
            Log.error(getClass(), "getCountry() locale string=" + st + " error:" + ex.getMessage());
        }
        return country;
    }

    /**
     * Returns the first two characters, e.g. "ja_JP" gives "ja". Null or empty gives "en", as does
     * a one-character string, whose substring failure is logged.
     */
    public String getLanguage(String st) {
        String language = "en";
        try {
            String localeString = st; //locale: [language]_[COUNTRY]_[Variant]
            if(localeString == null || localeString.isEmpty()){
            	localeString = "en_US";
            }
            language = localeString.substring(0, 2);
        } catch (Exception ex) {
            Log.error(getClass(), "getLanguage() locale string=" + st + " error:" + ex.getMessage());
        }
        return language;
    }

    public void setHomepage(HttpServletRequest request, String uri) {
		request.getSession(true).setAttribute("HOMEPAGE", uri);
	}

    public String getHomepage(HttpServletRequest request) {
		return (String)request.getSession(true).getAttribute("HOMEPAGE");
	}

    /**
     * Stored as the string "true" or "false". The getter parses it, so a missing attribute reads
     * as false.
     */
    public void setPrintedLicenseWarning(HttpServletRequest request, boolean doPrint) {
        request.getSession(true).setAttribute("PRINT_LICENSE_WARN", String.valueOf(doPrint));
    }

    public boolean getPrintedLicenseWarning(HttpServletRequest request) {
        return Boolean.parseBoolean((String)request.getSession(true).getAttribute("PRINT_LICENSE_WARN"));
    }

    public void setFTPCloudUser(HttpServletRequest request, User ftpCloudUser){
        request.getSession(true).setAttribute("FTP_CLOUD_USER",ftpCloudUser);
    }

    public User getFTPCloudUser(HttpServletRequest request){
        return (User)request.getSession(true).getAttribute("FTP_CLOUD_USER");
    }

    /**
     * The service pack and its download progress live under separate keys and are removed
     * independently.
     */
    public void setLatestServicePack(HttpServletRequest request, ServicePack latestServicePack){
        request.getSession(true).setAttribute("LATEST_SERVICE_PACK", latestServicePack);
    }

    public ServicePack getLatestServicePack(HttpServletRequest request){
        return (ServicePack)request.getSession(true).getAttribute("LATEST_SERVICE_PACK");
    }

    public void removeLatestServicePack(HttpServletRequest request){
        request.getSession(true).removeAttribute("LATEST_SERVICE_PACK");
    }

    public void setDownloadProgress(HttpServletRequest request, String progress){
        request.getSession(true).setAttribute("LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS", progress);
    }

    public String getDownloadProgress(HttpServletRequest request){
        return (String)request.getSession(true).getAttribute("LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS");
    }

    public void removeDownloadProgress(HttpServletRequest request){
        request.getSession(true).removeAttribute("LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS");
    }

    /**
     * Builds a map from user id to user name on first call and caches it in the session. A user
     * whose entry fails is skipped, and a failed lookup is printed without rethrowing.
     */
    public Map<String, String> getBGUsers(HttpServletRequest request){
        if(request.getSession(true).getAttribute("BG_USERS") == null){
            try{
                List<User> users = AdminPersister.getInstance().getUserListForWeb("ID", false);
                if(users != null){
                    Map<String,String> bgUserMap = new HashMap<String, String>(users.size());
                    for(User u : users){
                        try{
                            if(u != null)
                                bgUserMap.put(u.getId(),u.getUserName());
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    // Only a non-empty map is cached. When the lookup yields no users, the method
                    // returns null and queries again on the next call.
                    if(bgUserMap != null && !bgUserMap.isEmpty())
                        request.getSession(true).setAttribute("BG_USERS",bgUserMap);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return (Map<String, String>) request.getSession(true).getAttribute("BG_USERS");
    }

    /**
     * Removes the cached map so the next getBGUsers call reloads it from AdminPersister.
     */
    public void clearUsermap(HttpServletRequest request){
        request.getSession(true).removeAttribute("BG_USERS");
    }
}
