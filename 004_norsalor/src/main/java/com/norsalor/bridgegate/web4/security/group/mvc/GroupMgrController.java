/*
 * Serves account and user administration pages, user-report CSV downloads, and the small calls
 * that switch what the session works with: the active account, SAML group, FTP/cloud user and
 * landing page. Page handlers read their inputs mostly from request attributes, with a few from
 * parameters. They fetch data through the injected group service, session manager and persisters,
 * and return a HashMap stored under the single key model with a configured view name. The HTTP
 * session, reached through sessionMgr, is the shared state: the session user, account option,
 * account refs, SAML groups and selected FTP/cloud user. All collaborators and view names are set
 * through setters, so they must be injected before any handler runs. When authorization fails, the
 * user and account detail handlers fall back to rendering listAccounts.
 */
package com.norsalor.bridgegate.web4.security.group.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.security.group.svc.UserReportsService;
import com.norsalor.bridgegate.web4.util.GroupUserWrapper;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections4.comparators.ComparableComparator;
import org.apache.commons.collections4.comparators.ComparatorChain;
import org.apache.commons.collections4.comparators.ReverseComparator;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Holds no per-request state of its own; every handler reads and writes request or session data,
 * so one instance serves all requests.
 */
public class GroupMgrController extends ExtMultiActionController
{
    /**
     * Source of the session user, session locale, account option and account refs;
     * setActiveSamlGroup and setActiveAccount also write the rebuilt session back through it.
     */
    private SessionManager sessionMgr;
    /**
     * Injected service used for most lookups; setActiveFTPCloudUser builds its own
     * GroupServiceImpl instead of using this field.
     */
    private IGroupService groupService;
    /**
     * Read only in referenceData, to list the auth services offered on the user form.
     */
    private IAuthService authService;
    /**
     * Builds the value-to-label maps for list boxes: account status, accounts, trading partners,
     * group users and FTP/cloud users.
     */
    private ListBoxInputUtil lbInputUtil;
    
    /**
     * Logical view names passed to ModelAndView; the list-accounts view is also the fallback page
     * when a detail request is refused.
     */
    private String listAccView;
    private String showAccView;
    private String listUsrView;
    private String showUsrView;
    /**
     * View rendered by testemail with the outcome of the test message.
     */
    private String testemailView;
    /**
     * Used only in setActiveAccount, to report an expired or missing session.
     */
    private Msger msger;

    public void setMsger(Msger msger){
        this.msger = msger;
    }
    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }
    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }
    public String getListUsrView() {
        return listUsrView;
    }
    public void setListUsrView(String listUsrView) {
        this.listUsrView = listUsrView;
    }
    public String getShowUsrView() {
        return showUsrView;
    }
    public void setShowUsrView(String showUsrView) {
        this.showUsrView = showUsrView;
    }
    public String getListAccView() {
        return listAccView;
    }
    public void setListAccView(String listAccView) {
        this.listAccView = listAccView;
    }
    public String getShowAccView() {
        return showAccView;
    }
    public void setShowAccView(String showAccView) {
        this.showAccView = showAccView;
    }
    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }
    public IAuthService getAuthService() {
        return authService;
    }

    public void setAuthService(IAuthService authService) {
        this.authService = authService;
    }

    public IGroupService getGroupService() {
        return groupService;
    }

    public void setGroupService(IGroupService groupService) {
        this.groupService = groupService;
    }

    public void setTestemailView(String testemailView) {
    	this.testemailView = testemailView;
    }
    
    public String getTestemailView() {
    	return testemailView;
    }
    
    /* =============================  HTTPD Functions ============================= */
    public ModelAndView listAccounts(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
    {
		// The status comes from a request attribute, not a parameter, so whatever dispatches here
		// must copy it there; when it is absent the page shows ACTIVE accounts.
		User _sessionUser = (User)sessionMgr.getUser(request);		
		String status = (String)request.getAttribute("ACCOUNT_STATUS");
		if (status == null)
			status = "ACTIVE"; // Default
		
        HashMap model = new HashMap();
        // The status box is built from the current status, so it renders with that value
        // preselected.
        model.put("accStatusLB", lbInputUtil.listAccountStatusBox(status));
        
		// Accounts are fetched for the session user, so the group service decides which accounts
		// this viewer sees.
		model.put("accList", groupService.getAccountsList(_sessionUser, status, LocaleContextHolder.getLocale()));

		// Every handler wraps its map under the key model, so views read values as
		// model.something.
		return new ModelAndView(getListAccView(), "model", model);
    }

    public ModelAndView listUsers(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
    {
		// The status attribute is read but the users branch below never passes it on; the listing
		// always comes from getAllUsersList.
		User _sessionUser = (User)sessionMgr.getUser(request);
		String status = (String)request.getAttribute("ACCOUNT_STATUS");
		if (status == null)
			status = "ACTIVE"; // Default
                
        // Check for reportMode parameter (groups or users)
        String reportMode = request.getParameter("reportMode");
        // The query parameter wins; the request attribute is used only when the parameter is
        // missing, so a forwarded request can still choose groups mode.
        if (reportMode == null) {
            reportMode = (String)request.getAttribute("reportMode");
        }
        
        // Here _user and type describe the viewer, whereas in viewUsrAndDependents _user is the
        // user being shown.
        HashMap model = new HashMap();
        model.put("_user", _sessionUser);
        model.put("type", _sessionUser.getType());
        model.put("reportMode", reportMode);
        
        // If groups mode is selected, get group users report data
        if ("groups".equals(reportMode)) {
            // Groups mode returns early, so none of the user filters or the non-admin redirect
            // further down apply to it.
            try {
                // The report service is created per call rather than injected.
                UserReportsService userReportsService = new UserReportsService();
                List<Map<String, Object>> groupUsersData = userReportsService.getGroupUsersReportData(_sessionUser);
                
                // Convert to GroupUserWrapper list for easier JSP access
                List<GroupUserWrapper> groupUsersList = new ArrayList<GroupUserWrapper>();
                // Each row is unpacked by key with casts, so the report service must put values of
                // these exact types under these keys; a wrong type throws and lands in the catch
                // below.
                for (Map<String, Object> row : groupUsersData) {
                    GroupUserWrapper wrapper = new GroupUserWrapper(
                        (String)row.get("groupName"),
                        (String)row.get("userName"),
                        (String)row.get("status"),
                        (String)row.get("userType"),
                        (String)row.get("serviceName"),
                        (Boolean)row.get("twoFAEnabled"),
                        (Date)row.get("lastLoginTimestamp")
                    );
                    groupUsersList.add(wrapper);
                }
                model.put("groupUsersList", groupUsersList);
                
                // Also include KPIs for groups mode
                enhanceUserReportsModel(model, _sessionUser);
            } catch (Exception e) {
                // A failure still renders the page: the group list becomes empty, and KPIs are
                // still filled, falling back to zeros inside enhanceUserReportsModel.
                Log.exception(getClass(), e);
                // Return empty list on error
                model.put("groupUsersList", new ArrayList<GroupUserWrapper>());
                enhanceUserReportsModel(model, _sessionUser);
            }
            
            return new ModelAndView(getListUsrView(), "model", model);
        }
        
        // Users mode
        boolean filterUsers = false;
        // Filter inputs are request attributes here, while exportUserReportsCSV reads the same
        // names from request parameters.
        String userNameTxt = (String)request.getAttribute("userNameTxt");
        String userEmail = (String)request.getAttribute("userEmail");
        String userStatus = (String)request.getAttribute("userStatus");
        String userType = (String)request.getAttribute("userType");
        // Starts empty and is filled and copied into the model only when filterUsers becomes true,
        // so the view sees no filter values otherwise.
        Map<String,String> filters = new HashMap<String,String>();
        
        
        // MODE=CLEARFILTER wins over any filter values sent with it, leaving filterUsers false and
        // the full list shown.
        String mode = (String)request.getAttribute("MODE");
        
        if("CLEARFILTER".equals(mode)){
        	filters = new HashMap<String,String>();
        }
        else if(userNameTxt!=null || userEmail!=null || userStatus!=null || userType!=null){
        	// Filtering switches on for any non-empty name or email text, or for a status or type
        	// that is neither empty nor ALL (any case). Example: userStatus=all with the other
        	// three null leaves filterUsers false and shows everyone.
        	if((userNameTxt!=null && !userNameTxt.isEmpty()) || (userEmail!=null && !userEmail.isEmpty())){
        		filterUsers = true;
        	}
        	else if(userStatus!=null && !userStatus.isEmpty() && !"ALL".equalsIgnoreCase(userStatus)){
        		filterUsers = true;
        	}
        	else if(userType!=null && !userType.isEmpty() && !"ALL".equalsIgnoreCase(userType)){
        		filterUsers = true;
        	}
        }
        
        if(filterUsers){
        	// All four values go into the model, nulls included, so the form can show again what
        	// was entered.
        	filters.put("userNameTxt", userNameTxt);
        	filters.put("userEmail", userEmail);
        	filters.put("userStatus", userStatus);
        	filters.put("userType", userType);
        	
        	model.putAll(filters);
        	
        	List<User> filterdUserList = new ArrayList<User>();
        	// The full list is fetched sorted by userName and narrowed in memory; the loop adds
        	// users in that order, so the filtered list stays sorted.
        	List<User> userList =  groupService.getAllUsersList(_sessionUser, "userName", LocaleContextHolder.getLocale(), true);
        	// keepUser works as an AND across the four checks: each later check runs only while it
        	// is still true, and it is reset at the end of every iteration.
        	boolean keepUser = true;
        	for (User u : userList) {
        		
        		if(keepUser){
        			if(userNameTxt!=null && !userNameTxt.isEmpty()){
        				// Name and email match as case-insensitive substrings; for example, the
        				// text ADM keeps a user named sysadmin.
        				if(!(u.getUserName().toLowerCase().contains(userNameTxt.toLowerCase()))){
        					keepUser = false;
        				}
        			}
        		}
        		
        		if(keepUser){
        			if(userEmail!=null && !userEmail.isEmpty()){
        				// When an email filter is set, a user with no email is always dropped.
        				if(u.getEmail()==null || !(u.getEmail().toLowerCase().contains(userEmail.toLowerCase()))){
        					keepUser = false;
        				}
        			}
        		}        		
        		
        		if(keepUser){
        			if(userStatus!=null && !userStatus.isEmpty() && !"ALL".equalsIgnoreCase(userStatus)){
        				// Status must equal the user's status ignoring case; a partial value does
        				// not match.
        				if(!userStatus.equalsIgnoreCase(u.getStatus())){
    	    				keepUser = false;
    	    			}
        			}
        		}
        		
        		if(keepUser){
        			if(userType!=null && !userType.isEmpty() && !"ALL".equalsIgnoreCase(userType)){
	    				// The type is matched with List.contains against the localized labels from
	    				// getRightsString, so userType must equal one whole label exactly as that
	    				// method produces it.
	    				if(!getRightsString(u).contains(userType)){
	    					keepUser = false;
	    				}
        			}
        		}
        		
        		if(keepUser){filterdUserList.add(u);}
        		// Without this reset, one rejected user would also reject every user after it.
        		keepUser = true;
        	}
        	model.put("usrList", filterdUserList);
        }
        else{
        	// With no active filter, the same service call is used and its list goes to the view
        	// unchanged.
        	model.put("usrList", groupService.getAllUsersList(_sessionUser, "userName", LocaleContextHolder.getLocale(), true));
        }
        
        // Enhance model with user reports data for KPIs and last login
        enhanceUserReportsModel(model, _sessionUser);
        
        
        // Automatically take non admin users to their view page
        if(_sessionUser!=null && (!_sessionUser.hasRight("Account Admin") && !_sessionUser.hasRight("ADMIN_RIGHTS") && !_sessionUser.hasRight("TP_ADMINISTRATOR_RIGHTS")) ){        	
        	// Users holding none of the three admin rights never see the list. The UID and
        	// ACCOUNT_STATUS attributes are set for viewUsrAndDependents, which then renders their
        	// own detail page, and the list and KPIs built above are not used.
        	request.setAttribute("UID", _sessionUser.getId());
        	request.setAttribute("ACCOUNT_STATUS", "ACTIVE");
        	return viewUsrAndDependents(request, response);        	
        }

		// Reached by admins and by requests without a session user; the user list and KPIs built
		// above are rendered.
		return new ModelAndView(getListUsrView(), "model", model);
    }
    
    /**
     * Helper method to enhance user reports model with KPIs and last login timestamps
     * 
     * @param model The model to enhance
     * @param sessionUser The current session user
     */
    private void enhanceUserReportsModel(Map model, User sessionUser) {
    	// The KPI step and the last-login step are separate try blocks, so a failure in one does
    	// not stop the other.
    	UserReportsService userReportsService;
    	Map<String, Integer> kpis;
    	
        // Enhance model with user reports data for KPIs
        try {
            userReportsService = new UserReportsService();
            // KPI entries are merged straight into the model, so their keys become top-level view
            // values alongside usrList.
            kpis = userReportsService.getUserKPIs(sessionUser);
            model.putAll(kpis);
        } catch (Exception e) {
            Log.exception(getClass(), e);
            // Put default values on error
            model.put("totalUsers", 0);
            model.put("totalActiveUsers", 0);
            model.put("totalGeneralUsers", 0);
            model.put("totalBGAdminUsers", 0);
            model.put("totalBGAdminAccAdminUsers", 0);
            model.put("totalTradingPartnerUsers", 0);
            model.put("totalTradingPartnerAdmin", 0);
            model.put("totalGroups", 0);
        }
        
        // Get last login timestamps for all users in the user list
        try {
            // Reads the usrList the caller already put in the model; groups mode never sets it, so
            // this step is skipped there.
            List<User> userList = (List<User>) model.get("usrList");
            if (userList != null) {
                UserEventPersister userEventPersister = UserEventPersister.getInstance();
                for (User u : userList) {
                    // Makes one lookup per user and writes the timestamp onto the User objects in
                    // the model list, which are the objects the view renders.
                    Date lastLogin = userEventPersister.getLastLoginTimestamp(u.getId());
                    u.setLastLoginTimestamp(lastLogin);
                }
            }
        } catch (Exception e) {
            // Failures are logged and the page renders without last-login values.
            Log.exception(getClass(), e);
            // Continue without last login data on error
        }
    }
    
    /**
     * Export user reports to CSV format
     * 
     * @param request
     * @param response
     * @return null (no ModelAndView result, stream directly to response)
     */
    public ModelAndView exportUserReportsCSV(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        // Unlike the page handlers, the export refuses to run without a session user and raises a
        // localized error.
        User _sessionUser = (User)sessionMgr.getUser(request);
        if (_sessionUser == null) {
            Log.error(getClass(), "User failed to properly authenticate session.");
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_USER_NOT_AUTHENTICATED", LocaleContextHolder.getLocale()));
        }
        
        // Check reportMode parameter
        String reportMode = request.getParameter("reportMode");
        
        // If groups mode, export group users CSV
        if ("groups".equals(reportMode)) {
            // Mirrors listUsers groups mode, but writes each report row as one CSV line instead of
            // building wrappers.
            try {
                // Get group users report data
                UserReportsService userReportsService = new UserReportsService();
                List<Map<String, Object>> groupUsersData = userReportsService.getGroupUsersReportData(_sessionUser);
                
                // Generate CSV content
                StringBuilder csvContent = new StringBuilder();
                
                // CSV Header
                Locale locale = LocaleContextHolder.getLocale();
                // Header labels are localized for the request locale and escaped, because
                // translated text may contain commas or quotes.
                csvContent.append(escapeCSV(LocalizedText.getLocalizedString("GROUP_NAME", locale))).append(",");
                csvContent.append(escapeCSV(LocalizedText.getLocalizedString("USER_NAME", locale))).append(",");
                csvContent.append(escapeCSV(LocalizedText.getLocalizedString("STATUS", locale))).append(",");
                csvContent.append(escapeCSV(LocalizedText.getLocalizedString("USER_TYPE", locale))).append(",");
                csvContent.append(escapeCSV(LocalizedText.getLocalizedString("AUTH_SVC_NAME", locale))).append(",");
                csvContent.append(escapeCSV(LocalizedText.getLocalizedString("2FA_ENABLED", locale))).append(",");
                csvContent.append(escapeCSV(LocalizedText.getLocalizedString("LAST_LOGIN_TIMESTAMP", locale))).append("\n");
                
                // CSV Data Rows
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                // The columns are written in the same order as the header: group, user, status,
                // type, auth service, 2FA, last login.
                for (Map<String, Object> row : groupUsersData) {
                    String groupName = escapeCSV((String)row.get("groupName"));
                    String userName = escapeCSV((String)row.get("userName"));
                    String status = escapeCSV((String)row.get("status"));
                    String userType = escapeCSV((String)row.get("userType"));
                    String serviceName = escapeCSV((String)row.get("serviceName"));
                    // The Boolean is unboxed, so each row must carry a non-null twoFAEnabled
                    // value; a null throws and is reported through the generic catch below.
                    String twoFAEnabled = ((Boolean)row.get("twoFAEnabled")) ? "True" : "False";
                    
                    String lastLoginStr = "";
                    Date lastLogin = (Date)row.get("lastLoginTimestamp");
                    if (lastLogin != null) {
                        // Formats with the fixed pattern yyyy/MM/dd HH:mm:ss in the server's
                        // default time zone; a missing login leaves the cell empty.
                        lastLoginStr = dateFormat.format(lastLogin);
                    }
                    
                    csvContent.append(groupName).append(",");
                    csvContent.append(userName).append(",");
                    csvContent.append(status).append(",");
                    csvContent.append(userType).append(",");
                    csvContent.append(serviceName).append(",");
                    csvContent.append(twoFAEnabled).append(",");
                    csvContent.append(lastLoginStr).append("\n");
                }
                
                // Set response headers for file download
                response.setContentType("text/csv;charset=utf-8");
                // Marking the body as an attachment makes browsers save it as
                // group_users_reports.csv instead of showing it.
                response.setHeader("Content-Disposition", "attachment; filename=\"group_users_reports.csv\"");
                // The content type and encoding are set before getWriter, because a writer takes
                // its charset when it is obtained.
                response.setCharacterEncoding("UTF-8");
                
                // Write CSV content to response
                PrintWriter writer = response.getWriter();
                writer.write(csvContent.toString());
                writer.flush();
                writer.close();
                
                // Returning null tells Spring MVC that the response was written directly and no
                // view is rendered.
                return null;
                
            } catch (IOException e) {
                // The IOException clause comes first, so it catches writer failures, and the
                // second clause catches everything else, such as cast errors; both wrap the cause
                // with the same message.
                Log.exception(getClass(), e);
                throw new CommandExecutionException("Error exporting group users reports CSV: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.exception(getClass(), e);
                throw new CommandExecutionException("Error exporting group users reports CSV: " + e.getMessage(), e);
            }
        }
        
        // Users export: applies the same filter rules as listUsers, but takes its inputs from
        // request parameters.
        try {
            // Get filter parameters from request (same as listUsers method)
            String userNameTxt = request.getParameter("userNameTxt");
            String userEmail = request.getParameter("userEmail");
            String userStatus = request.getParameter("userStatus");
            String userType = request.getParameter("userType");
            String mode = request.getParameter("MODE");
            
            // Determine if filters are present (matching logic from listUsers)
            boolean filterUsers = false;
            // These nested conditions mirror listUsers; a change to the filter rules in one place
            // is needed in the other to keep the page and the file in step.
            if (!"CLEARFILTER".equals(mode)) {
                if (userNameTxt != null || userEmail != null || userStatus != null || userType != null) {
                    if ((userNameTxt != null && !userNameTxt.isEmpty()) || (userEmail != null && !userEmail.isEmpty())) {
                        filterUsers = true;
                    } else if (userStatus != null && !userStatus.isEmpty() && !"ALL".equalsIgnoreCase(userStatus)) {
                        filterUsers = true;
                    } else if (userType != null && !userType.isEmpty() && !"ALL".equalsIgnoreCase(userType)) {
                        filterUsers = true;
                    }
                }
            }
            
            // Get user list (filtered or all)
            List<User> finalUserList;
            if (filterUsers) {
                List<User> filterdUserList = new ArrayList<User>();
                List<User> userList = groupService.getAllUsersList(_sessionUser, "userName", LocaleContextHolder.getLocale(), true);
                // The per-user AND and the reset at the end of each iteration work the same way as
                // in listUsers.
                boolean keepUser = true;
                
                for (User u : userList) {
                    if (keepUser) {
                        if (userNameTxt != null && !userNameTxt.isEmpty()) {
                            if (!(u.getUserName().toLowerCase().contains(userNameTxt.toLowerCase()))) {
                                keepUser = false;
                            }
                        }
                    }
                    
                    if (keepUser) {
                        if (userEmail != null && !userEmail.isEmpty()) {
                            if (u.getEmail() == null || !(u.getEmail().toLowerCase().contains(userEmail.toLowerCase()))) {
                                keepUser = false;
                            }
                        }
                    }
                    
                    if (keepUser) {
                        if (userStatus != null && !userStatus.isEmpty() && !"ALL".equalsIgnoreCase(userStatus)) {
                            if (!userStatus.equalsIgnoreCase(u.getStatus())) {
                                keepUser = false;
                            }
                        }
                    }
                    
                    if (keepUser) {
                        if (userType != null && !userType.isEmpty() && !"ALL".equalsIgnoreCase(userType)) {
                            if (!getRightsString(u).contains(userType)) {
                                keepUser = false;
                            }
                        }
                    }
                    
                    if (keepUser) {
                        filterdUserList.add(u);
                    }
                    // Resets the flag so each user is judged only on its own values.
                    keepUser = true;
                }
                finalUserList = filterdUserList;
            } else {
                // With no active filter, every user the session user may see is exported.
                finalUserList = groupService.getAllUsersList(_sessionUser, "userName", LocaleContextHolder.getLocale(), true);
            }
            
            // Get last login timestamps for all users
            try {
                // Last-login values are loaded here because the export does not go through
                // enhanceUserReportsModel; a failure leaves the timestamps as they were, and the
                // export continues.
                UserEventPersister userEventPersister = UserEventPersister.getInstance();
                for (User u : finalUserList) {
                    Date lastLogin = userEventPersister.getLastLoginTimestamp(u.getId());
                    u.setLastLoginTimestamp(lastLogin);
                }
            } catch (Exception e) {
                Log.exception(getClass(), e);
                // Continue without last login data on error
            }
            
            // Generate CSV content
            StringBuilder csvContent = new StringBuilder();
            
            // CSV Header
            Locale locale = LocaleContextHolder.getLocale();
            // Six columns here: the group column of the groups export is absent.
            csvContent.append(escapeCSV(LocalizedText.getLocalizedString("USER_NAME", locale))).append(",");
            csvContent.append(escapeCSV(LocalizedText.getLocalizedString("STATUS", locale))).append(",");
            csvContent.append(escapeCSV(LocalizedText.getLocalizedString("USER_TYPE", locale))).append(",");
            csvContent.append(escapeCSV(LocalizedText.getLocalizedString("AUTH_SVC_NAME", locale))).append(",");
            csvContent.append(escapeCSV(LocalizedText.getLocalizedString("2FA_ENABLED", locale))).append(",");
            csvContent.append(escapeCSV(LocalizedText.getLocalizedString("LAST_LOGIN_TIMESTAMP", locale))).append("\n");
            
            // CSV Data Rows
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // Users whose type is group (any case) are skipped, so the file matches the List Users
            // page.
            for (User u : finalUserList) {
                // Exclude user of type group (matching List Users logic)
                if ("group".equalsIgnoreCase(u.getType())) {
                    continue;
                }
                
                String userName = escapeCSV(u.getUserName());
                String status = escapeCSV(u.getStatus());
                
                // Format user type as string
                List<String> rightsList = getRightsString(u);
                // Rights labels are joined with single spaces; for example, two labels A and B
                // become A B, and a user with no label gets an empty cell.
                StringBuilder userTypeBuilder = new StringBuilder();
                if (rightsList != null && !rightsList.isEmpty()) {
                    for (int i = 0; i < rightsList.size(); i++) {
                        if (i > 0) {
                            userTypeBuilder.append(" ");
                        }
                        userTypeBuilder.append(rightsList.get(i));
                    }
                }
                String userTypeStr = escapeCSV(userTypeBuilder.toString());
                
                // Get auth service name
                String serviceName = "";
                // A user with no auth service gets an empty cell.
                if (u.getAuthService() != null) {
                    serviceName = escapeCSV(u.getAuthService().getName());
                }
                
                // Get 2FA enabled status
                String twoFAEnabled = u.getRequire2FA() ? "True" : "False";
                
                // Get last login timestamp formatted
                String lastLoginStr = "";
                // Uses the timestamp set on the user by the lookup above; it stays empty when the
                // lookup failed or found nothing.
                if (u.getLastLoginTimestamp() != null) {
                    lastLoginStr = dateFormat.format(u.getLastLoginTimestamp());
                }
                
                csvContent.append(userName).append(",");
                csvContent.append(status).append(",");
                csvContent.append(userTypeStr).append(",");
                csvContent.append(serviceName).append(",");
                csvContent.append(twoFAEnabled).append(",");
                csvContent.append(lastLoginStr).append("\n");
            }
            
            // Set response headers for file download
            response.setContentType("text/csv;charset=utf-8");
            // This branch downloads as user_reports.csv, keeping it apart from the groups file.
            response.setHeader("Content-Disposition", "attachment; filename=\"user_reports.csv\"");
            response.setCharacterEncoding("UTF-8");
            
            // Write CSV content to response
            PrintWriter writer = response.getWriter();
            writer.write(csvContent.toString());
            writer.flush();
            writer.close();
            
            // Return null because we're streaming directly to response
            return null;
            
        } catch (IOException e) {
            // Same wrapping as in the groups branch, with a message naming the user reports
            // export.
            Log.exception(getClass(), e);
            throw new CommandExecutionException("Error exporting user reports CSV: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.exception(getClass(), e);
            throw new CommandExecutionException("Error exporting user reports CSV: " + e.getMessage(), e);
        }
    }
    
    /**
     * Helper method to properly escape CSV values
     * 
     * @param value The string value to escape
     * @return The escaped string value
     */
    private String escapeCSV(String value) {
        // Null becomes an empty field, so a missing value still keeps the columns aligned.
        if (value == null) {
            return "";
        }
        
        // If value contains comma, quote, or newline, wrap in quotes and escape quotes
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            // Quotes are doubled and the value wrapped, as CSV requires; for example, a,"b"
            // becomes "a,""b""".
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        
        // Values with no comma, quote or newline are written unchanged.
        return value;
    }

    public ModelAndView viewAccAndDependents(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
    {
        // The session's account refs are attached to the session user before the service call, so
        // the service sees the accounts held in the session.
        User _sessionUser = (User)sessionMgr.getUser(request);
        ArrayList<Account> _sessAccs = (ArrayList)sessionMgr.getAccountRefs(request);
        _sessionUser.setAccounts(_sessAccs);

        // AID and ACCOUNT_STATUS are request attributes; the status defaults to ACTIVE when
        // absent.
        String accountId = (String)request.getAttribute("AID");
        String status = (String)request.getAttribute("ACCOUNT_STATUS");
		if (status == null)
			status = "ACTIVE";

        // With no AID, the method returns null and renders no view.
        if (accountId != null && accountId.length() > 0) {
			Account _account = null;

            try {
                _account = groupService.getSinAccWithDependants(_sessionUser, accountId, status, LocaleContextHolder.getLocale());

                // A null account means the service refused or found nothing, and it is handled as
                // an authorization failure.
                if (_account == null) {
                    throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH", LocaleContextHolder.getLocale()));
                }

                // usrList comes from the account's own user list, and trading partners are fetched
                // with the same status value.
                Map model = new HashMap();
                model.put("_account", _account);
                model.put("usrList", _account.getUsersList());
                model.put("accTradingPartners", groupService.getAccTradingPartners(_sessionUser, _account, status, LocaleContextHolder.getLocale()));

				return new ModelAndView(getShowAccView(), "model", model);

			} catch (UserInputValidationException e) {
                // The message is stored in the session under MSG_PROBLEM so the next page can show
                // it, and the account list is rendered instead.
                Log.error(getClass(), "Failed. User not authorized for requested action.");
                request.getSession().setAttribute("MSG_PROBLEM", e.getMessage());

				ModelAndView mav = listAccounts(request, response);
				return mav;
            }
        }
        return null;
    }

    public ModelAndView viewUsrAndDependents(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, BridgeGateException
    {
        // The session user is used both for the access check and as the viewer for permissions and
        // accounts below.
        User _sessUser = (User)sessionMgr.getUser(request);
        String userId = (String)request.getAttribute("UID");
        String status = (String)request.getAttribute("ACCOUNT_STATUS");
        boolean isAuthorized = false;

        // Viewing is allowed for oneself or for holders of any of the three admin rights. The
        // check is worked out first but enforced only after the data is loaded, so a service
        // validation failure can also deny access.
        if (_sessUser != null && userId != null) {
            if (userId.equals(_sessUser.getId()) || (_sessUser.hasRight("ADMIN_RIGHTS") || _sessUser.hasRight("Account Admin") || _sessUser.hasRight("TP_ADMINISTRATOR_RIGHTS")))
                isAuthorized = true;
        }

        Map model = new HashMap();
        User _user = null;

        try {
            // Loads the user with its accounts, filtered by the status attribute, which is passed
            // as is and may be null here.
            _user = groupService.getSinUsrWithAccounts(userId, status, LocaleContextHolder.getLocale());
            
            // deleteFlag drives the delete control: delete when the session user may delete this
            // user, HIDE for permanent users, and DISABLED otherwise, including when no user was
            // found.
            String deleteFlag = null;
			if ((_user != null) && (_sessUser != null) && _user.isDeletable(_sessUser, "ALL")) {
				deleteFlag = "delete";
			}
			else if (_user != null && _user.isPermanent()){
				deleteFlag = "HIDE";
			}
			else {
				deleteFlag = "DISABLED";
			}

            // Permission groups are listed for the session user, not the viewed user, so the view
            // gets the set the viewer can work with.
            Map permMap = groupService.getPermissionsList(_sessUser, false, LocaleContextHolder.getLocale());

            model.put("accList", _user.getAccounts());
            
            model.put("allPermissions", permMap.get("PERMISSIONS"));
            model.put("allProtocols", permMap.get("PROTOCOLS"));
            model.put("folderPermissions", permMap.get("FOLDER_PERMISSIONS"));

            model.put("dashboardGroup",permMap.get("DASHBOARD_GROUP"));
            model.put("operationsGroup",permMap.get("OPERATIONS_GROUP"));
            model.put("administrationGroup",permMap.get("ADMINISTRATION_GROUP"));
            model.put("supportGroup",permMap.get("SUPPORT_GROUP"));

            model.put("_user", _user);
            // type here is the viewed user's type, not the viewer's.
            model.put("type", _user.getType());
            model.put("deleteFlag", deleteFlag);

            // Get user account information
			ArrayList<Account> accList = groupService.getUsrAccountsList(_sessUser, _user.getId(), null, false, LocaleContextHolder.getLocale());
			// referenceData later replaces this accounts entry with its own sorted list, and it
			// writes the permission keys again with values from the same call.
			model.put("accounts", accList);

			// referenceData receives the viewed user as the command and returns the same map with
			// the form reference data added.
			model = referenceData(request, _user, model);

            // Connect enhancements
			BridgeGateController.getInstance();
			// isConnectActive goes on the request as the string true or false.
			request.setAttribute("isConnectActive", String.valueOf(BridgeGateController.isConnectActive()));		    
            model.put("_sessionUser", _sessUser);
            request.setAttribute("_sessionUser", _sessUser);

        } catch (UserInputValidationException e) {
            // A validation failure from any service call above counts as not authorized.
            isAuthorized = false;
        }

        if (!isAuthorized) {
            Log.error(getClass(), "Failed. User not authorized for requested action.");
            // MSG_NO_AUTH is stored in the session so the account list page can show why the
            // request was refused.
            request.getSession().setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("MSG_NO_AUTH", LocaleContextHolder.getLocale()));

			return listAccounts(request, response);
        }

        // The model's _user is the object referenceData changed, so it now carries a fresh
        // AuthService instead of its original one.
        return new ModelAndView(getShowUsrView(), "model", model);
    }
    
    /**
     * Gathers reference data for a user detail page: the sorted account list, permission groups,
     * auth services, Connect sites, the group-users box and the password history. It reads MODE,
     * TYPE, UID and grpUser from request attributes and changes the passed User's auth service.
     */
    protected Map referenceData(HttpServletRequest request, User command, Map model) throws CommandExecutionException {
    	
		String mode = (String)request.getAttribute("MODE");
		String type = (String)request.getAttribute("TYPE");
		String requestedUserId = (String)request.getAttribute("UID");

        ArrayList<Account> accList;
        User _sessionUser = (User)sessionMgr.getUser(request);
        boolean aRestrict = false;

        // Non-admins get a restricted account list in new mode, and in edit mode the list is built
        // for the edited user rather than the session user. Admins, and requests without a session
        // user, get the unrestricted list for the session user.
        if (_sessionUser != null && !_sessionUser.hasRight("ADMIN_RIGHTS")) {

            // Get Restricted list of non-group based accounts
            aRestrict = (mode != null ? (mode.equals("new") ? true : false) : false);

            if ((mode != null) && (mode.equals("edit")))
                accList = groupService.getUsrAccountsList(command, requestedUserId, null, aRestrict, LocaleContextHolder.getLocale());
            else
                accList = groupService.getUsrAccountsList(_sessionUser, requestedUserId, null, aRestrict, LocaleContextHolder.getLocale());

        } else {
            accList = groupService.getUsrAccountsList(_sessionUser, requestedUserId, null, false, LocaleContextHolder.getLocale());
        }

		// Sort according to 'default' flag and alphabetically
        ComparatorChain chain = new ComparatorChain();
        // Sort order: the default account first, then the user's own accounts, then by account
        // name. The reversed comparator puts higher flag values first, so for Boolean flags true
        // sorts before false.
        chain.addComparator( new BeanComparator("defAccountFlag", new ReverseComparator(new ComparableComparator()) ) );
        chain.addComparator( new BeanComparator("usrAccountFlag", new ReverseComparator(new ComparableComparator()) ) );
        chain.addComparator( new BeanComparator( "accountName" ) );
        // Sorts accList in place, so the list placed in the model below is already sorted.
        Collections.sort(accList, chain );

        Map permMap = groupService.getPermissionsList(_sessionUser, false, LocaleContextHolder.getLocale());
		// A null map is replaced with an empty one, so the get calls below give nulls instead of
		// throwing.
		if(permMap == null) {
			permMap = new LinkedHashMap<String, Object>();
		}

		List<AuthService> authServiceList = authService.viewAuthServices(LocaleContextHolder.getLocale());
		String authServiceType = "";
		// The user's current auth service type is published as authservicetype before the field is
		// replaced below.
		AuthService authAccessor = command.getAuthService();
		if(authAccessor != null){
			authServiceType = authAccessor.getType(); 
		}		
		request.setAttribute("authservicetype",authServiceType);
		
		// The passed User gets a fresh empty AuthService, so anything that needs the original must
		// read it before calling this method.
		authAccessor = new AuthService();
		command.setAuthService(authAccessor);

		// Connect enhancements
        String grpUser = (String)request.getAttribute("grpUser");
		try
		{
    		// Errors while building the group-users box are printed and ignored, leaving GRP_USERS
    		// unset.
    		LinkedHashMap<String,String> grpUsers = lbInputUtil.listUserEventTypeBox(grpUser,groupService.getAllUserGrp(), false, true);
    		request.setAttribute("GRP_USERS",grpUsers);
		} catch (CommandExecutionException e) {
			e.printStackTrace();
		}
		
		// Connect enhancements
		if(command!=null && command.hasRight("ADMIN_RIGHTS")) {
			model.put("availableSites", new ArrayList<ConnectSite>(1));
			model.put("assignedSites", getAvailableSiteList());
		}
		else {
			List<ConnectSite> assignedSites = getAssignedSiteList(command);
			model.put("assignedSites", assignedSites);
			model.put("availableSites", getAvailableSiteList(assignedSites));
		}

		model.put("accounts", accList);
        model.put("allPermissions", permMap.get("PERMISSIONS"));
        model.put("allProtocols", permMap.get("PROTOCOLS"));
        model.put("folderPermissions", permMap.get("FOLDER_PERMISSIONS"));

        model.put("dashboardGroup",permMap.get("DASHBOARD_GROUP"));
        model.put("operationsGroup",permMap.get("OPERATIONS_GROUP"));
        model.put("administrationGroup",permMap.get("ADMINISTRATION_GROUP"));
        model.put("supportGroup",permMap.get("SUPPORT_GROUP"));
		model.put("authServices", authServiceList);
		model.put("TYPE", type);
		// Stored as the string TRUE or FALSE for the view.
		model.put("isBGAdmin", String.valueOf(command.hasRight("ADMIN_RIGHTS")).toUpperCase());
		
		model.put("ftpDirs", command.getFtpDirs()); // User/Group FTP home directories
		
		// Password history including the current password
		String pwdHistoryStr = command.getPasswordHistory();
		// A null history is treated as empty so the joining below works.
		if(pwdHistoryStr==null){
			pwdHistoryStr = "";
		}
		if(command.getPassword()!=null && !command.getPassword().isEmpty()){
			if(pwdHistoryStr.isEmpty()){
				pwdHistoryStr = command.getPassword();
			}
			else{
				pwdHistoryStr = pwdHistoryStr + "\u001e" + command.getPassword();
			}
		}
		request.setAttribute("pwdHistoryStr",pwdHistoryStr);
        

		return model;
    }

    public Map getAvailAccounts(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
    {
    	// Sets the thread's locale from the session, so the localized ALL label and the service
    	// lookups below use the session locale.
    	LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
    	User _user = (User)sessionMgr.getUser(request);
        List<Account> _sessAccounts = (ArrayList)sessionMgr.getAccountRefs(request);
        Map <String, String> returnedMap = new LinkedHashMap<String, String>();
        
        
        // When the account option is ALL, only the ALL entry is added first. Otherwise the current
        // account comes first, then ALL, then the user's active accounts. LinkedHashMap keeps that
        // insertion order, so the first entry heads the list box.
        if(sessionMgr != null && StringUtils.equals((String)sessionMgr.getAccountOption(request), "ALL")){
        	returnedMap.put("ALL", LocalizedText.getLocalizedString("ALL", LocaleContextHolder.getLocale()));        	
        }
        else{
        	Account tmpAcc = groupService.getActiveAccount((String)sessionMgr.getAccountOption(request), LocaleContextHolder.getLocale());
            returnedMap.put(tmpAcc.getAccountId(), tmpAcc.getAccountName());    
            returnedMap.put("ALL", LocalizedText.getLocalizedString("ALL", LocaleContextHolder.getLocale()));
            returnedMap.putAll(groupService.getAccountsFilteredList(_user, "ACTIVE", LocaleContextHolder.getLocale()));
        }        

		// Session account refs are added last; an id already present keeps its position and only
		// has its label overwritten.
		for(Account _account: _sessAccounts) {
			returnedMap.put(_account.getAccountId(), _account.getAccountName());
		}
		// removeAll defaults to false when the session holds no value; when it is true, the ALL
		// entry is dropped.
		Boolean removeAll = (Boolean)GeneralUtil.getOrElse(sessionMgr.getRemoveAllOption(request), false);
        if(removeAll!=null && removeAll){
        	 if(returnedMap.containsKey("ALL")){
             	returnedMap.remove("ALL");
             	}
        }
    	
        return returnedMap;
    }

    public Map getUsrPermissions(HttpServletRequest request, HttpServletResponse response, String userId) throws CommandExecutionException
    {
		Map map = new HashMap();

		if (userId != null && userId.length() > 0)
		{
			// An id containing any letter is treated as a user or group name and resolved to its
			// id; for example, 42 is used directly, while a name is looked up first.
			boolean isGroupName = userId.matches(".*[a-zA-Z]+.*");
			
			if(isGroupName){
				User grpUsr = AdminPersister.getInstance().getUserByUserName(userId);
				userId = grpUsr.getId();
			}
			
                        
            User _user = null;
                        
            try {
            	// Validation failures are printed and leave _user null, which gives the empty
            	// result below.
            	_user = groupService.getSingleUsr(userId, LocaleContextHolder.getLocale());
			} catch (UserInputValidationException e) {
				e.printStackTrace();
			}

			// Unknown user: return an empty result
			if (_user == null) {
				return map;
			}

			// Returns the user's permission names and FTP settings for the form to fill its
			// fields.
			map.put("usrPermList", _user.getPermissionNames());
			map.put("usrFtpPath", _user.getFTPStartDirectory());
			map.put("usrFtpQuota", _user.getFtpQuota());
			map.put("usrFtpQuotaUnlimited", _user.isFtpQuotaUnlimited());
                        map.put("usrAddUserToFtpStartDir", _user.isAddUserToFtpStartDir());
                        // This entry holds the auth service id, not its type.
                        map.put("authServiceType", _user.getAuthService().getId());
                        
                        // Only name lookups get the account list box and default account name,
                        // built from the user's accounts with status ALL.
                        if(isGroupName) {
                            ArrayList accounts = AdminPersister.getInstance().getAccounts(_user.getId(), "ALL");
                            map.put("usrAccounts1", lbInputUtil.listDynAccs(null, accounts));
                            map.put("defaultAccountName", _user.getDefaultAccount());
                        }
			// A non-blank selected group name sets disableAllCheckBoxes for the view.
			if(null != _user.getSelGroupName() && StringUtils.isNotBlank(_user.getSelGroupName())) {
				map.put("disableAllCheckBoxes", true);
			}
		}

        return map;
    }

    /**
     * @param request
     * @param response
     * @param selectedSAML
     * @return
     */
    public String setActiveSamlGroup(HttpServletRequest request, HttpServletResponse response, String selectedSAML, String loggedInUserName) throws CommandExecutionException
    {
		// Switches the session to a SAML group's user record while keeping the login name, and
		// returns the group name.
		User _user;
		Account _account = null;
		String accOption = "";
		
		// The selected group must be one of the SAML groups held in the session
		List<String> samlGroups = sessionMgr.getSAMLGroups(request);
		// A null selection, no groups in the session, or a group not in that list all fail with
		// MSG_NO_AUTH before the session is changed.
		if (selectedSAML == null || samlGroups == null || !samlGroups.contains(selectedSAML)) {
			Log.error(getClass(), "Failed. User not authorized for requested SAML group.");
			throw new CommandExecutionException(LocalizedText.getLocalizedString("MSG_NO_AUTH", LocaleContextHolder.getLocale()));
		}
		
		// Step 1: Construct the "groups" incoming selected user
		_user = AdminPersister.getInstance().getUserByUserName(selectedSAML);
		// The user is found by name and then reloaded by id, so the full record is what goes into
		// the session.
		_user = AdminPersister.getInstance().getUser(_user.getId());
		
		// Step 2: Recreate the session for the selected user
		clearSession(request);
                
		// The old session is dropped and a new one created before any user is stored; both steps
		// log and swallow their exceptions, so the method goes on even if one fails.
		createSession(request);

		// The group user is stored first and then read back, so _user is whatever the session
		// manager keeps for this session.
		sessionMgr.setUserSession(request, _user, null, null);
        
        _user = null;
        _user = (User)sessionMgr.getUser(request);
                
		// Step 3: Add in the user's default acct, or show next best alternative
		List<Account> sessionAccounts = new ArrayList<Account>();

		// A non-empty default id is used as is, and an empty one falls back to the single default
		// id. An empty string after that selects all active accounts with option ALL, and a null
		// leaves no account, sets MSG_ACC_DEF_INACTIVE and refreshes the account-exception flag.
		String defaultAccId = _user.getDefaultAccountId();
		
		// Fall back to the single default account id
		if (defaultAccId == null || defaultAccId.isEmpty())
			defaultAccId = _user.getSinDefaultAccountId();
                
		if(defaultAccId != null && defaultAccId.length() < 1){
                    sessionAccounts = groupService.getAccountsList(_user, "ACTIVE", LocaleContextHolder.getLocale());
                    accOption = "ALL";
		}
		else if(defaultAccId != null){
                    // The found default account is added whatever its status; the status checks
                    // below only set the session message and the account-exception flag.
                    _account = groupService.getActiveAccount(defaultAccId, LocaleContextHolder.getLocale());
                    
                    if (!_user.hasRight("ADMIN_RIGHTS") && "INACTIVE".equals(_account.getAccountStatus()) || "DELETED".equals(_account.getAccountStatus()))
                    {
                    	request.getSession().setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE", LocaleContextHolder.getLocale()));	
						setRequestAttribute(request, _user);
                    }      
                    sessionAccounts.add(_account);
                    accOption = _account.getAccountId();
		}
		else{
                    request.getSession().setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE", LocaleContextHolder.getLocale()));	
                    setRequestAttribute(request, _user);
		}

        // The session keeps the group's record but shows the name of the person who logged in.
        _user.setUserName(loggedInUserName);
		
		// The second setUserSession stores the chosen accounts and option, and the selected group
		// is then recorded in the session.
		sessionMgr.setUserSession(request, _user, sessionAccounts, accOption);
		sessionMgr.setSelectedSAMLGroup(request, selectedSAML);

		return selectedSAML;
    }

    private void clearSession(HttpServletRequest request) {
    	// removeSession runs before invalidateSession; errors only go to the debug log.
    	try {
    		sessionMgr.removeSession(request);
            sessionMgr.invalidateSession(request);
		} catch (Exception ex) {
			Log.debug(getClass(), "clearSession() exception : ", ex);
		}
    }
    
    private void createSession(HttpServletRequest request) {
    	try {
    		// After the new session is created, the service-pack check runs against it; errors
    		// only go to the debug log.
    		sessionMgr.newSession(request);
            WebUtil.checkForLatestServicePack(request, sessionMgr);
		} catch (Exception ex) {
			Log.debug(getClass(), "clearSession() exception : ", ex);
		}
    }

	/**
	 * Sets the session's USER_ACCOUNT_EXCEPTION message when the user has no active account and
	 * clears it otherwise.
	 */
	private void setRequestAttribute(HttpServletRequest request, User _user) throws CommandExecutionException {
		ArrayList<Account> accList = null; 

		// Admins skip the lookup, so accSize stays 0 and they always get the
		// ACTIVE_ACCOUNT_EXCEPTION message.
		if(!_user.hasRight("ADMIN_RIGHTS")){
			accList = groupService.getAccountsList(_user, "ACTIVE", LocaleContextHolder.getLocale());
		}
		int accSize = (accList!=null)?accList.size():0;
		if(accSize <1){ 	
			request.getSession().setAttribute("USER_ACCOUNT_EXCEPTION", LocalizedText.getLocalizedString("ACTIVE_ACCOUNT_EXCEPTION", LocaleContextHolder.getLocale()));
		}
		else{
			// The attribute is cleared by setting it to null.
			request.getSession().setAttribute("USER_ACCOUNT_EXCEPTION", null);
		}
	}
	
    public Map setActiveAccount(HttpServletRequest request, HttpServletResponse response, String accountId, Boolean deleteAll) throws CommandExecutionException
    {
		Map returnMap = null;
		User _user = (User)sessionMgr.getUser(request);
		 
		// Sets the thread's locale from the session, so service lookups and messages below use the
		// session locale.
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		List<Account> sessionAccounts = new ArrayList<Account>();

		Account _account = null;
		String accOption = null;
		
        // ALL loads every active account for the user into the session; any other value is looked
        // up as one account, which is added to the session accounts.
        if (StringUtils.equals("ALL", accountId)) {
            sessionAccounts = groupService.getAccountsList(_user, "ACTIVE", LocaleContextHolder.getLocale());
            accOption = "ALL";
        } else {
            _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
            sessionAccounts.add(_account);
            accOption = _account.getAccountId();
        }        
                
        try {
            // A concrete account id is remembered as the previous option and, for users with
            // preserve-account enabled, saved on the user and persisted. Failures here are logged
            // at debug level and do not stop the switch.
            if (accountId != null && !accountId.isEmpty() && !"ALL".equalsIgnoreCase(accountId)) {
            	sessionMgr.setPrevAccOpt(request, accountId);
				                
                if (_user.isPreserveAccount()) {
                        _user.setPreservedAccountId(accountId);
                        AdminPersister.getInstance().updateUserPreservedAccountId(accountId, _user.getId());
				}
                
            }
        } catch (Exception ex) {
        	Log.debug(getClass(), () ->  "" +ex.getMessage(), ex);
        }
		
		// The session gets accountId as passed, so ALL stays ALL and a concrete id is stored as
		// given.
		sessionMgr.setUserSession(request, _user, sessionAccounts, accountId);
		
		// With no session user, an info message asks for login and an empty map is returned;
		// otherwise the refreshed list-box map from getAvailAccounts is returned.
		if (_user == null) {
            Log.error(GroupMgrController.class, "User failed to properly authenticate session.");
            msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("MSG_SESSION_EXPIRED", LocaleContextHolder.getLocale()), LocalizedText.getLocalizedString("ERR_SESSION_EXPIRED_OR_UNAUTHORIZED_TO_VIEW_RESOURCE", LocaleContextHolder.getLocale())),"Login required.");
    		returnMap = new HashMap();
    	}
    	else{
			returnMap = getAvailAccounts(request, response);

			// deleteAll=true removes the ALL entry; null or false leaves it in.
			if(null != deleteAll){
				if(deleteAll){
					returnMap.remove("ALL");
				}
			}
		}
		
		return returnMap;
    }
    
    /**
     * @param request
     * @param response
     * @param userId
     * @return
     * @throws CommandExecutionException
     */
    public Map setActiveFTPCloudUser(HttpServletRequest request, HttpServletResponse response, String userId) throws CommandExecutionException
    {
        User _sessionUser = (User) sessionMgr.getUser(request);
        User ftpCloudUser = sessionMgr.getFTPCloudUser(request);
        // A non-empty userId that loads a user replaces the session's FTP/cloud user; a failed
        // lookup keeps the current one.
        if(userId != null && !userId.isEmpty()){
            try {
                try {
                   User selectedUser = AdminPersister.getInstance().getUser(userId);
                    if (selectedUser != null) {
                        ftpCloudUser = selectedUser;
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                 e.printStackTrace();
             }
        }
    	// The session value is written before the list is built, so the preselection below reads
    	// the new choice.
    	sessionMgr.setFTPCloudUser(request, ftpCloudUser);
    	
        List<User> ftpCloudUsers = new ArrayList<User> (1);
        try {
            // Uses a new GroupServiceImpl rather than the injected groupService field.
            IGroupService groupService = new GroupServiceImpl();
            List<User>_users = groupService.getAllUsersList(_sessionUser, "userName", LocaleContextHolder.getLocale(), true);
            // Keep only users that may use the cloud or FTP
            if(_users != null){
                for(int i=0; i<_users.size(); i++) {
                    User user = _users.get(i);
                    if(user.canUseCloud() || user.isFTPPermission() ){
                    	ftpCloudUsers.add(user);
                    }
                }
            }
        } catch (CommandExecutionException e2) {
            e2.printStackTrace();
        }
        
        // The list box preselects by the selected user's id. With no selection, the session user
        // becomes the FTP/cloud user and the box preselects by that user's name.
        String sortby = (sessionMgr.getFTPCloudUser(request) != null)? sessionMgr.getFTPCloudUser(request).getId(): null;
        if (sortby == null || sortby.isEmpty()) {
            sortby = _sessionUser.getUserName(); // Set to session user
            sessionMgr.setFTPCloudUser(request, _sessionUser);
        }
        
        // Returns the list-box map of users with cloud or FTP permission, with the chosen user
        // preselected.
        return lbInputUtil.listFTPCloudUserBox(sortby, ftpCloudUsers, true, false);
    }

    /**
     * 
     * @param request
     * @param response
     * @return
     * @throws CommandExecutionException
     */
    public String getActiveAccount(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
    {
		// ALL is returned as is. Otherwise the first session account id is returned, or the stored
		// option when the session holds no accounts.
		String accOpt = (String)sessionMgr.getAccountOption(request);			
		List<Account> sessionAccounts = (ArrayList) sessionMgr.getAccountRefs(request);
		
		if (!StringUtils.equals(accOpt, "ALL")) {
			if (sessionAccounts.size() > 0)
				accOpt = sessionAccounts.get(0).getAccountId();
		}
		return accOpt;
    }
    
    /**
     * 
     * @param request
     * @param response
     * @return
     */
    public List<String> getSAMLGroups(HttpServletRequest request, HttpServletResponse response)
    {
		// Returns the SAML groups held in the session, which setActiveSamlGroup also checks
		// against.
		return sessionMgr.getSAMLGroups(request);
    }

    public void afterPropertiesSet() throws Exception {
       }
    
    /*
     * @param request
     * @param response
     * @param  accountId
     * @return list box map of trading partners
     * @throws CommandExecutionException
     * 
     */
	public Map<String, String> getAccountTradingPartners(HttpServletRequest request, HttpServletResponse response, String accountId) throws CommandExecutionException {
		// A TreeMap sorts partner names and removes duplicates before they reach the list box.
		Map<String, String> accTradingPartnerMap = new TreeMap<String, String>();		
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		ArrayList<String> accTradingPartners = new ArrayList<String>();
		User _sessionUser = (User)sessionMgr.getUser(request);
		Account _account = null;			
		
		
		// Non-numeric input is treated as an account name and converted to an id; if that fails,
		// accountId keeps the name.
		if(!TextUtil.isIntegralNumeric(accountId)){
		  try{
			  AdminPersister ap = AdminPersister.getInstance();	
			  accountId = ap.getAccountIdForAccountName(accountId);
		  }
		  catch(Exception e){
			  Log.debug(getClass(), " error getting AccountId For AccountName ",e);
		  }
		}
		
		try {    
			// A failed account lookup leaves _account null, and partners are still requested for
			// it; any error there yields an empty list.
			_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
		} catch(Exception e) {   
			if(Log.isDebug(getClass())) {
				Log.debug(getClass(), " getAccountTradingPartners() error:", e);
			}
		}		
		
		try {
			// Partners are requested with an empty status, where the account page passes its
			// status value.
			accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "", LocaleContextHolder.getLocale());
		} catch(Exception e) {
			accTradingPartners = new ArrayList<String>();
		}
		
		try {
			
			for (String accTradingPartner: accTradingPartners) {
				accTradingPartnerMap.put(accTradingPartner, accTradingPartner);
			}	
		} catch(Exception e) {	
            Log.exception(getClass(), e);
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_TRADNG_PRTNR_GET_FROM_SYS_", LocaleContextHolder.getLocale()) + e.getMessage(), e);			
		}
		
		ArrayList<String> mergedMapArr = new ArrayList<String>();		
		
		// Only the keys are passed on, so the list box gets the sorted, deduplicated names.
		mergedMapArr.addAll(accTradingPartnerMap.keySet());			
		
		return lbInputUtil.listDynWfsBox(null, mergedMapArr, true, true);
		
	}
	
	/**
	 * Builds the user-type labels shown in the users export and used by the type filter:
	 * ADMIN_RIGHTS adds USER_ADMIN, and at most one role label follows, chosen by whether the user
	 * has an active account.
	 */
	public List<String> getRightsString(User user){

		List<String> list = new ArrayList<String>();
		if(user.hasRight("ADMIN_RIGHTS"))
		{
			list.add(LocalizedText.getLocalizedString("USER_ADMIN"));
		}
		// With an active account, being that account's admin user decides ACCOUNT_ADMIN, whether
		// or not the user holds the Account Admin right.
		if(user.getActiveAccount() != null){
			if(StringUtils.equals(user.getActiveAccount().getAccountAdminUserId(), user.getId())){
				list.add(LocalizedText.getLocalizedString("ACCOUNT_ADMIN"));
			}else if(!user.hasRight("ADMIN_RIGHTS") && !user.hasRight("Account Admin") &&  !user.hasAccountToAdmin()  &&  user.hasRight("TP_ADMINISTRATOR_RIGHTS")){
				// TP_ADMIN_USR needs the TP administrator right with no admin right, no Account
				// Admin right and no account to administer.
				list.add(LocalizedText.getLocalizedString("TP_ADMIN_USR"));
			}
			else if(!user.hasRight("ADMIN_RIGHTS")) {
				// The type tpusr (any case) gives TP_USR, and any other type gives GENERAL_USR;
				// admins get no role label in this branch.
				if ("tpusr".equalsIgnoreCase(user.getType())) {
					list.add(LocalizedText.getLocalizedString("TP_USR"));
				} else {
					list.add(LocalizedText.getLocalizedString("GENERAL_USR"));
				}
			}
		}
		else if(user.hasRight("Account Admin"))
		{
			// Without an active account, the Account Admin right alone gives ACCOUNT_ADMIN.
			list.add(LocalizedText.getLocalizedString("ACCOUNT_ADMIN"));
		}
		else if(!user.hasRight("ADMIN_RIGHTS") && !user.hasRight("Account Admin") && !user.hasAccountToAdmin() && user.hasRight("TP_ADMINISTRATOR_RIGHTS"))
		{
			// Same TP administrator rule as in the active-account branch.
			list.add(LocalizedText.getLocalizedString("TP_ADMIN_USR"));
		}
		else if(!user.hasRight("ADMIN_RIGHTS") && !user.hasRight("Account Admin")) {
			// Plain users without an active account get TP_USR or GENERAL_USR by the same type
			// rule.
			if ("tpusr".equalsIgnoreCase(user.getType())) {
				list.add(LocalizedText.getLocalizedString("TP_USR"));
			} else {
				list.add(LocalizedText.getLocalizedString("GENERAL_USR"));
			}
		}
		// Example: a user with only ADMIN_RIGHTS and no active account gets just USER_ADMIN,
		// because every later branch excludes admins.
		return  list;

	}
	
	public ModelAndView testemail(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

		Map model = new HashMap();	    
		// Starts as Failure and is replaced by a specific Failure text or by whatever
		// sendTestEmail returns.
		String result = "Failure";

		try
		{

			try {
				// The address is a request attribute; an empty or missing one fails without
				// sending.
				String useremailtxt = (String)request.getAttribute("useremailtxt");
				// Validate the address before sending; an invalid one returns a failure

				if(useremailtxt != null && !useremailtxt.isEmpty()){
					if(!TextUtil.isValidEmail(useremailtxt)){
						result = "Failure:User Email appears invalid, no email sent.";
					}else{
						result = groupService.sendTestEmail(useremailtxt);
					}
				}else {
					result = "Failure:User Email Address required, no email sent.";
				}

			} catch(Exception e) {
				// Send errors become a Failure text carrying the exception message, and the page
				// still renders.
				result = "Failure:"+e.getMessage();
				Log.debug(getClass(), "testemail() error:", e);
			}

			// The result is stored both in the session as emailTest and in the model.
			request.getSession().setAttribute("emailTest", result);

			model.put("emailTest", result);   
		}catch(Exception e) {
			// Only failures in storing the result reach here; the view then gets an error entry in
			// place of emailTest.
			model.put("error",e.getMessage());
		}
		return new ModelAndView(getTestemailView(),"model",model);

	}
	
	public String checkAccountNameExists(HttpServletRequest request, HttpServletResponse response, String accountName) throws CommandExecutionException {

		Log.debug(getClass(), "checkAccountNameExists() accountName: "+accountName);
		
		// Returns the named account's status, or an empty string when no account or no id is
		// found; an account named admin (any case) with no status reports ACTIVE.
		Account account = AdminPersister.getInstance().getAccountByNameQuery(accountName);
		if(account==null || account.getAccountId() == null){
			return "";
		}else{
			
			if(account.getAccountStatus()==null)// treat the admin account without a status as active
			{
				if("admin".equalsIgnoreCase(account.getAccountName()))
				{
					account.setAccountStatus("ACTIVE");
				}
			}
			
			// May return null for an account without a status whose name is not admin.
			return account.getAccountStatus();
		}
	
	}

	// Connect enhancements
	@SuppressWarnings("unchecked")
	public List<ConnectSite> getAssignedSiteList(User _user) throws CommandExecutionException
	{
		// Starts as an empty list, so any failure still returns a list.
		List<ConnectSite> siteListing = new ArrayList<ConnectSite>(1);
		
        try {
        	// Admins query with ALL and other users by user name; a null user skips the query and
        	// gets an empty list.
        	String userName = _user!=null ? _user.getUserName() : null;
        	if(_user != null && _user.hasRight("ADMIN_RIGHTS")) {
        		userName = "ALL";
        	}
        	if(userName != null) {
            	// The persister result is cast through List<?> to the ConnectSite list type.
            	siteListing = (List<ConnectSite>) (List<?>)BridgegatePersister.getInstance().getSitesByUser(userName, false, false, null, true);
        	}
			
		} catch (Exception e) {
			// Errors are printed and the method returns whatever list is set, the empty one if the
			// query failed.
			e.printStackTrace();
		}
        // A null result is replaced, so callers always receive a list.
        if(siteListing == null)
        	siteListing = new ArrayList<ConnectSite>(1);
        
		return siteListing;
	}
	/**
	 * Passing null means every site counts as available.
	 */
	public List<ConnectSite> getAvailableSiteList() throws CommandExecutionException {
		return getAvailableSiteList(null);
	}
	/**
	 * Returns all sites minus the assigned ones; removal relies on ConnectSite equality through
	 * List.contains.
	 */
	@SuppressWarnings("unchecked")
	public List<ConnectSite> getAvailableSiteList(List<ConnectSite> alreadyAssignedSites) throws CommandExecutionException 
	{
		
        List<ConnectSite> siteListing = new ArrayList<ConnectSite>(1);
		
        try {
			// Asks the persister for all sites with ALL, passing false where getAssignedSiteList
			// passes true as the last argument.
			List<ConnectSite> allSitesList = (List<ConnectSite>) (List<?>)BridgegatePersister.getInstance().getSitesByUser("ALL", false, false, null, false);
			if(alreadyAssignedSites!=null && !alreadyAssignedSites.isEmpty()) {
				for(ConnectSite site : allSitesList){
					if(!alreadyAssignedSites.contains(site)) {
						siteListing.add(site);
					}
				}
			}
			else {
				// With nothing assigned, the full list is returned as it came from the persister.
				siteListing = allSitesList;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        if(siteListing == null)
        	siteListing = new ArrayList<ConnectSite>(1);
        
		return siteListing;
	}
	// Landing page
	public void setupLandingPg(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		// Errors anywhere in this method, including a missing session user, are swallowed, and the
		// caller gets no signal.
		try {
			
			User user = (User)sessionMgr.getUser(request);
			String landingPg = request.getParameter("landingPg");
			String action = request.getParameter("action");
			
			// SETPG (any case) stores landingPg on the user, as the session homepage and through
			// the persister; any other action clears all three.
			if("SETPG".equalsIgnoreCase(action)) {
				user.setLandingPage(landingPg);
				sessionMgr.setHomepage(request, user.getLandingPage());
				AdminPersister.getInstance().setLandingPage(user.getUserName(), landingPg);
			}
			else {
				user.setLandingPage(null);
				sessionMgr.setHomepage(request, null);
				AdminPersister.getInstance().removeLandingPage(user.getUserName());
			}
		} catch(Exception e) {
			
		}
	}
	
}
