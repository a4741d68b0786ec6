/*
 * Backs a multi-action form for creating, editing, deleting and password-resetting users and user
 * groups. formBackingObject builds the User command from the MODE, TYPE, UID and USERTYPE request
 * attributes, and createBinder copies extra POST parameters such as assigned sites, FTP
 * directories and quota onto it. referenceData fills the form's lookup lists, and each action
 * method also calls it to re-render the form view after a UserInputValidationException. The action
 * methods persist through groupService and AdminPersister, then post a message through msger. On
 * success most of them redirect to a success view whose query string is passed through
 * QueryCrypt.encrypt.
 */
package com.norsalor.bridgegate.web4.security.group.mvc;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class UserFormController extends ExtAbstractMultiFormController  {
	/**
	 * Source of the logged-in user; referenceData, modifyUser, deleteUser and reset read the
	 * session user from it, and reset also rewrites the session.
	 */
	private SessionManager		sessionMgr;
	/**
	 * Builds the group selection list box that referenceData stores in the GRP_USERS request
	 * attribute.
	 */
	private ListBoxInputUtil	lbInputUtil;
	/**
	 * Does the loading, storing, deleting and permission or account lookups of users for every
	 * action.
	 */
	private IGroupService groupService;
	/**
	 * Supplies the list of authentication services shown on the form.
	 */
	private IAuthService	authService;
	/**
	 * Second target view, used after a "save and add user" submit and after a delete.
	 */
	private String successView2;
	/**
	 * Posts the success and error messages; each call takes a localized text and a fixed English
	 * text.
	 */
	private Msger msger;
	
	/**
	 * @param msger the msger to set
	 */
	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public String getSuccessView2() {
	return successView2;
}

public void setSuccessView2(String successView2) {
	this.successView2 = successView2;
}

/**
	 * @return the authService
	 */
	public IAuthService getAuthService() {
		return authService;
	}

	/**
	 * @param authService the authService to set
	 */
	public void setAuthService(IAuthService authService) {
		this.authService = authService;
	}


	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}


	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}

	public UserFormController() {
		super();
	}


	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * Reads the request attributes, not the parameters, so MODE, TYPE, UID and USERTYPE must be
	 * set as attributes before this runs. When MODE is null or "new", a blank User with a fresh
	 * AuthService is returned. For "edit", "delete" or "reset" (any case), the stored user and its
	 * accounts are loaded by UID instead. Either way, the FTP start directory gets a default, the
	 * type is applied, and both password fields are HTML-escaped.
	 */
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		
		String mode = (String) request.getAttribute("MODE");  // "new", "edit", "delete", "reset"
		String type = (String) request.getAttribute("TYPE");
		String userId = (String) request.getAttribute("UID");
		
		String userType = (String) request.getAttribute("USERTYPE");
		
		User command = new User();
		command.setAuthService(new AuthService());		
		
		if (null != mode && (mode.equalsIgnoreCase("edit") || mode.equalsIgnoreCase("delete") || mode.equalsIgnoreCase("reset"))){
			try {
				command = groupService.getSinUsrWithAccounts(userId, "ALL", LocaleContextHolder.getLocale());
			} catch (UserInputValidationException e) {
				//this message should not be translated.
				msger.ERR(e.getMessage(), "Failed. User not authorized for requested action.");
				String paramStr = "UID="+userId;		      
			      return new ModelAndView(getSuccessView() + "?" + (QueryCrypt.encrypt(request,paramStr)));
			}
		} 
		
		// A null or empty FTP start directory becomes "/", so the form always shows a value for
		// both new and stored users.
		if(command.getFTPStartDirectory() == null || command.getFTPStartDirectory().length() == 0) {
			String defValue = "/";
			command.setFTPStartDirectory(defValue);
		}
		// TYPE takes priority over USERTYPE; when USERTYPE is used it is put back on the request
		// so createBinder and referenceData see it on later passes.
		if (StringUtils.isNotBlank(type)){
			command.setType(type);
		}else if(StringUtils.isNotBlank(userType)) {
			command.setType(userType);
			request.setAttribute("USERTYPE", userType);
		}
		
		// StringEscapeUtils.escapeHtml returns null for null input, so a new user's empty password
		// fields stay null.
		command.setPassword(StringEscapeUtils.escapeHtml(command.getPassword()));
		command.setCpassword(StringEscapeUtils.escapeHtml(command.getCpassword()));
		
		return command;
	}


	
	/**
	 * Builds the lookup model for the form: sorted accounts, permission groups, authentication
	 * services, site lists, type, session user, admin flag and FTP directories. As side effects it
	 * sets the authservicetype, GRP_USERS and pwdHistoryStr request attributes. It is called by
	 * the framework and by every action's validation-error path, so the command may be a submitted
	 * form.
	 */
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws CommandExecutionException {
		String mode = (String) request.getAttribute("MODE");  // "new", "edit", "delete", "reset"
		String type = (String) request.getAttribute("TYPE");
		String requestedUserId = (String) request.getAttribute("UID");
		String userType = (String) request.getAttribute("USERTYPE");
		
		ArrayList<Account> accList;
		//Get the account list
		User _sessionUser = (User) sessionMgr.getUser(request);
		
		//If the user does not have FULL access then accList should be locked down to just the allocated accounts.
		if(!_sessionUser.hasRight("ADMIN_RIGHTS")){
			
			//Restrict the account list when creating a new user
			boolean aRestrict;
			// For a session user without ADMIN_RIGHTS, MODE must be non-null here, since equals is
			// called on it; only "new" restricts the list.
			if (mode.equals("new")){
				aRestrict = true;
			}else{
				aRestrict = false;
			}
			
			// In edit mode, the accounts are looked up for the edited user (the command); in all
			// other modes they are looked up for the session user.
			if(mode.equals("edit")){
				accList = groupService.getUsrAccountsList((User) command, requestedUserId, null, aRestrict, LocaleContextHolder.getLocale());
			}else{
				accList = groupService.getUsrAccountsList(_sessionUser, requestedUserId, null, aRestrict, LocaleContextHolder.getLocale());
			}
		}else{
			//User is a FULL user and can be allocated any account.
			accList = groupService.getUsrAccountsList(_sessionUser, requestedUserId, null, false, LocaleContextHolder.getLocale());			
		}
		//Sort accounts: default account first, then user accounts, then by name
		// ReverseComparator gives descending order
		ComparatorChain chain = new ComparatorChain();
	    // The chain consults the next comparator only on a tie. With boolean flags, accounts Z
	    // (default), M (user flag), B and A (neither) sort as Z, M, A, B.
	    chain.addComparator(new BeanComparator("defAccountFlag",new ReverseComparator( new ComparableComparator())));
	    chain.addComparator(new BeanComparator("usrAccountFlag", new ReverseComparator( new ComparableComparator())));
	    // The final tie-break is the natural order of accountName.
	    chain.addComparator(new BeanComparator("accountName"));
	    Collections.sort(accList, chain);
		
		//Get the permissions list
		Map permMap =  groupService.getPermissionsList(_sessionUser, false, LocaleContextHolder.getLocale());
		List<AuthService> authServiceList = authService.viewAuthServices(LocaleContextHolder.getLocale());
		String authServiceType = "";
		// The command's current auth service type is saved to a request attribute first, because
		// the next lines replace that service with an empty AuthService on the command.
		AuthService authAccessor = ((User) command).getAuthService();
		if(authAccessor != null) {
			authServiceType = authAccessor.getType();
		}
		request.setAttribute("authservicetype", authServiceType);
		authAccessor = new AuthService();
		((User) command).setAuthService(authAccessor);
		String grpUser = (String) request.getAttribute("grpUser");
		try {
			// On failure the stack trace is printed and GRP_USERS is left unset; grpUser is the
			// value passed as the list box's selected entry.
			LinkedHashMap<String, String> grpUsers = lbInputUtil.listUserEventTypeBox(grpUser, groupService.getAllUserGrp(),false, true);
			request.setAttribute("GRP_USERS", grpUsers);
		} catch (CommandExecutionException e) {
			e.printStackTrace();
		}
		Map model = new HashMap();
		//Add the lookups to the model 
		if(command != null && ((User)command).hasRight("ADMIN_RIGHTS")) {
			model.put("availableSites", new ArrayList<>(1));
			model.put("assignedSites", getAvailableSiteList());
		}else {
			List<ConnectSite> assignedSites = getAssignedSiteList((User)command);
			model.put("assignedSites", assignedSites);
			model.put("availableSites", getAvailableSiteList(assignedSites));
		}
		model.put("accounts", accList);
		// The permission map is split by key into separate model entries, one for each permission
		// group the form shows.
		model.put("allPermissions", permMap.get("PERMISSIONS"));
		model.put("allProtocols", permMap.get("PROTOCOLS"));
		model.put("folderPermissions", permMap.get("FOLDER_PERMISSIONS"));
		model.put("dashboardGroup", permMap.get("DASHBOARD_GROUP"));
		model.put("operationsGroup", permMap.get("OPERATIONS_GROUP"));
		model.put("administrationGroup", permMap.get("ADMINISTRATION_GROUP"));
		model.put("supportGroup", permMap.get("SUPPORT_GROUP"));
		model.put("authServices", authServiceList);
		// A USERTYPE of "tpusr" (any case) overrides TYPE for the model.
		if("tpusr".equalsIgnoreCase(userType)) {
			type = userType;
		}
		model.put("TYPE", type);
		model.put("_sessionUser", _sessionUser);
		// Stored as the string "TRUE" or "FALSE", for example String.valueOf(true).toUpperCase()
		// gives "TRUE".
		model.put("isBGAdmin", String.valueOf(((User)command).hasRight("ADMIN_RIGHTS")).toUpperCase());
		model.put("ftpDirs", ((User)command).getFtpDirs());
		String pwdHistoryStr = ((User)command).getPasswordHistory();
		if (pwdHistoryStr == null) pwdHistoryStr = "";
		if (((User)command).getPassword() != null && !((User)command).getPassword().isEmpty()){
			if (pwdHistoryStr.isEmpty()){
				pwdHistoryStr = ((User)command).getPassword();
			}else{
				pwdHistoryStr = pwdHistoryStr + '\u001e' + ((User)command).getPassword();
			}
		}
		request.setAttribute("pwdHistoryStr", pwdHistoryStr);
		return model;
	}

	/**
	 * Creates a user or group from the bound form, then redirects. The SUBMIT parameter defaults
	 * to the localized SAVE text, and it only decides the redirect target at the end.
	 */
	public ModelAndView createUser(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws CommandExecutionException, ServletRequestBindingException, BridgeGateException {
		//This is set in js button to change the text of the button to indicate 
		//what the user is about to do
		String submit = ServletRequestUtils.getStringParameter(request, "SUBMIT", LocalizedText.getLocalizedString("SAVE", LocaleContextHolder.getLocale()));

		// Runs before permission extraction so that a selected group's permissions, accounts and
		// FTP settings replace those on the form first.
		setGrpVals(form);
		//This needs handling here as it doesn't bind as it is just a String[]
		if (form.getUsrPermissions() != null) {
			// The permission names arrive as a plain String[], so the service turns them into the
			// user's permissions here.
			form = groupService.ExtractUserPermissions(form);
		}
		// A user tied to an authentication service with id above 0 and no password gets the value
		// from AdminPersister.getLdapDefaultPassword().
		if (form != null && form.getAuthService() != null && form.getAuthService().getId() > 0 && (form.getPassword() == null || form.getPassword().isEmpty())){
			form.setPassword(AdminPersister.getLdapDefaultPassword());
		}
		// The history is updated with the new password before storing, so the stored record
		// includes it.
		form = User.updatePasswordHistory("createUser",form,form.getPassword());
		// The change date starts the expiry clock only when expiry is enabled with a positive
		// pwdExpiry.
		if (form != null && form.isPasswordExpires() && form.getPwdExpiry() > 0){
			form.setPwdChangeDate(new Date());
		}
		// Clearing the login date is how a reset-on-login user is marked as not yet logged in.
		if (form != null && form.isResetOnLogin()){
			form.setLoginDate(null);
		}
		// Only the first entry of defaultAccountIds is used as the default account; a null or
		// empty array passes null.
		String defAccId = null;
		if (form.getDefaultAccountIds() != null && form.getDefaultAccountIds().length > 0){
			defAccId = form.getDefaultAccountIds()[0];
		}
		form = groupService.setAccountsForUser(form, form.getUsrAccounts(), defAccId, LocaleContextHolder.getLocale());
		// The group id is resolved from the selected group's user name; Long.parseLong throws
		// NumberFormatException if that id is not numeric.
		if (StringUtils.isNotBlank(form.getSelGroupName())) {
			User grpUser = AdminPersister.getInstance().getUserByUserName(form.getSelGroupName());
			if (null != grpUser) {
				form.setGroupId(Long.parseLong(grpUser.getId()));
			}
		}
		// With preserveAccount on and no preserved id yet, the single default account id is used;
		// with it off, any preserved id is cleared.
		if(form.isPreserveAccount() && form.getPreservedAccountId() == null){
			form.setPreservedAccountId(form.getSinDefaultAccountId());
		}else if(!form.isPreserveAccount()){
			form.setPreservedAccountId(null);
		}
		
		try {
			User _user = groupService.storeUser(form, LocaleContextHolder.getLocale());
			_user = groupService.storeUser(form, LocaleContextHolder.getLocale());
			// Users holding ADMIN_RIGHTS also get their permission rows written through
			// insertPermissions.
			if(form.hasRight("ADMIN_RIGHTS")) {
				groupService.insertPermissions(_user);
			}
		} catch (UserInputValidationException e) {
			// The service's message is registered as a global error with a null code. The form
			// view is then rebuilt from referenceData plus the errors model instead of
			// redirecting.
			errors.reject(null, e.getMessage());

			ModelAndView mav = new ModelAndView();
			mav.setViewName(this.getFormView());
			mav.addAllObjects(referenceData(request, form, errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		}

		msger.INFO(LocalizedText.getLocalizedString("USR_SAVED", LocaleContextHolder.getLocale()), "Success. User "+form.getUserName()+" was successfully created. ");
		// For example, if SUBMIT equals the localized SAVE_AND_ADDUSR text, the redirect goes to
		// successView2 with MODE=new. Otherwise it goes to the success view with UID set to the
		// new user's id.
		if(StringUtils.equals(LocalizedText.getLocalizedString("SAVE_AND_ADDUSR", LocaleContextHolder.getLocale()), submit)){
			String paramStr = "MODE=new";
		      return new ModelAndView(getSuccessView2() + "?" + (QueryCrypt.encrypt(request,paramStr)));
		}else{
			String paramStr = "UID="+form.getId();
		      return new ModelAndView(getSuccessView() + "?" + (QueryCrypt.encrypt(request,paramStr)));
		}


	}


	/**
	 * Copies a selected group's settings onto the form. A blank name or "SELECT" (any case) sets
	 * groupId to 0. A name that matches no stored user leaves the form unchanged.
	 */
	private void setGrpVals(User form) throws CommandExecutionException {
		String selectedGroup = form.getSelGroupName();
		if (StringUtils.isNotBlank(selectedGroup) && !selectedGroup.equalsIgnoreCase("SELECT")) {
			User grpUsr = AdminPersister.getInstance().getUserByUserName(selectedGroup);
			if (null != grpUsr) {
				User _user = null;
				try {
					_user = groupService.getSingleUsr(grpUsr.getId(), LocaleContextHolder.getLocale());
				} catch (UserInputValidationException e) {
					e.printStackTrace();
				}
				// The group's permission names become the form's usrPermissions array, which
				// callers then pass to ExtractUserPermissions.
				String[] permissions = (String[]) _user.getPermissionNames().toArray(new String[_user.getPermissionNames().size()]);
				form.setUsrPermissions(permissions);
				form.setGroupId(Long.valueOf(grpUsr.getId()));
				form.setFTPStartDirectory(grpUsr.getFTPStartDirectory());	
				form.setFtpQuota(grpUsr.getFtpQuota());
				form.setFtpDirs(grpUsr.getFtpDirs());
				// The group's accounts are loaded with the "ALL" filter, and only their ids are
				// copied into usrAccounts.
				ArrayList accounts = AdminPersister.getInstance().getAccounts(_user.getId(),"ALL");
				String[] accs = new String[accounts.size()];
				for(int i=0; i < accounts.size(); i++){
					accs[i] = ((Account)accounts.get(i)).getAccountId();
				}
				form.setUsrAccounts(accs);
				// The group's default account becomes the only entry of defaultAccountIds, which
				// callers read at index 0.
				form.setDefaultAccountIds(new String[]{_user.getDefaultAccountId()});
				form.setAuthService(_user.getAuthService());
			}
		} else {
			// Handle the None case
			form.setGroupId(0L);
		}
	}
	
	/*
	 * For resetting a user's password and password change date directly.
	 */
	public ModelAndView changePassword(HttpServletRequest request,
			HttpServletResponse response, User form, BindException errors) throws CommandExecutionException {
		User storedUser = null;
		try {
			// Starts from the stored user rather than the form, so only the password, change date
			// and history change. All other stored settings are written back as loaded.
			storedUser = AdminPersister.getInstance().getUserWithoutPassword(form.getUserName());
			//only update password and password change date.
			storedUser.setPassword(form.getCpassword());
			storedUser.setPwdChangeDate(new Date());
			//Update password history
			form = User.updatePasswordHistory("changePassword", form, form.getCpassword());
			storedUser.setPasswordHistory(form.getPasswordHistory());
			
			storedUser = groupService.storeUser(storedUser, LocaleContextHolder.getLocale());
		} catch (UserInputValidationException e) {
			// The failure is reported through msger here instead of through errors, but the form
			// is still re-rendered with its lookup data.
			msger.ERR(e.getMessage(), "Failed to save new password.");
			ModelAndView mav = new ModelAndView();
			mav.setViewName(this.getFormView());
			mav.addAllObjects(referenceData(request, form, errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		}
		msger.INFO("New password saved successfully", "Success. User "+form.getUserName()+" was successfully modified. ");
		
		String paramStr = "UID="+form.getId();
	    return new ModelAndView(getSuccessView() + "?" + (QueryCrypt.encrypt(request,paramStr)));
	}

	/**
	 * Updates a user or group. It applies group values and request FTP directories, then derives
	 * the password and login dates by comparing with the stored user. After storing, it logs a
	 * user event when permissions changed and pushes a group's settings to its members.
	 */
	public ModelAndView modifyUser(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws CommandExecutionException, ServletRequestBindingException {
		
		setGrpVals(form);
		
		try {
			// FTP directories from the ftpDir parameters, except ftpDir0, replace those copied by
			// setGrpVals; any exception here is ignored and the earlier list stays.
			Enumeration parameterNames = request.getParameterNames();
			if(parameterNames != null && parameterNames.hasMoreElements()) {
				List<String> ftpDirs = new ArrayList<String>();
					while(parameterNames.hasMoreElements()) {
						String parameterName = (String) parameterNames.nextElement();
						if(parameterName.startsWith("ftpDir") && !"ftpDir0".equalsIgnoreCase(parameterName)) {
							ftpDirs.add(request.getParameter(parameterName));
						}
					}
					form.setFtpDirs(ftpDirs);
			}
		}catch(Exception e) {

		}
		
		// Undo the HTML escaping applied in formBackingObject
		form.setPassword(StringEscapeUtils.unescapeHtml(form.getPassword()));
		form.setCpassword(StringEscapeUtils.unescapeHtml(form.getCpassword()));
		
		//This needs handling here as it doesn't bind as it is just a String[]
		if (form.getUsrPermissions() != null) {
			form = groupService.ExtractUserPermissions(form);
		}
		// Same rule as in createUser: an authentication-service user with no password gets the
		// default from AdminPersister.getLdapDefaultPassword().
		if (form != null && form.getAuthService() != null && form.getAuthService().getId() > 0 && (form.getPassword() == null || form.getPassword().isEmpty())){
			form.setPassword(AdminPersister.getLdapDefaultPassword());
		}
		
		boolean passwordChanged = false;
		//Get the existing user before updating it
		User existingUser = null;
		try {
			// Any failure leaves existingUser null, so the request is then treated as a new user
			// in the branches below.
			existingUser = AdminPersister.getInstance().getUserWithoutPassword(form.getUserName());
		} catch (Exception ex) {

		}
		form = User.updatePasswordHistory("modifyUser",form,form.getPassword());
		//declare variables associated with checking whether permissions have been changed
		List<String> existingUserPermNames = new ArrayList<String>();
		List<String> formPermNames = new ArrayList<String>();
		if (existingUser != null){ //we have an existing user
			// The old permission ids are captured before storing so they can be compared with the
			// reloaded user afterwards.
			existingUserPermNames.addAll(existingUser.permissionIds());
			if (form != null && !form.getPassword().equals(existingUser.getPassword()) && (form.getAuthService() == null || form.getAuthService().getId() == 0)){//the password has been changed
				passwordChanged = true;
			}
			// The change date is set when expiry is being turned on, or when expiry was already on
			// but no date was ever recorded. In both cases expiry must also be enabled on the form
			// with a positive pwdExpiry.
			if (existingUser.isPasswordExpires()){
				//Password is set to expire. so if the user doesn't have a date set then in always expired - so treat the same as the above new user scenario 
				if (existingUser.getPwdChangeDate() == null && form != null && form.isPasswordExpires() && form.getPwdExpiry() > 0){
					form.setPwdChangeDate(new Date());
				}
			}else{
				//Going from non expiring to expiring, so set the date
				if (form != null && form.isPasswordExpires() && form.getPwdExpiry() > 0){
					form.setPwdChangeDate(new Date());
				}
			}
			//Moved from non-reset to reset so clear the date
			if (!existingUser.isResetOnLogin()){
				if (form != null && form.isResetOnLogin()){
					form.setLoginDate(null);
				}
			}
			//Keep the existing secret key
			if (form != null) form.setSecretKey(existingUser.getSecretKey());
		}else{//new user
			if (form != null && form.isPasswordExpires() && form.getPwdExpiry() > 0){
				form.setPwdChangeDate(new Date());
			}
			if (form != null && form.isResetOnLogin()){
				form.setLoginDate(null);
			}
		}
		String defAccId = null;
		if (form.getDefaultAccountIds() != null && form.getDefaultAccountIds().length > 0){
			defAccId = form.getDefaultAccountIds()[0];
		}
		form = groupService.setAccountsForUser(form, form.getUsrAccounts(), defAccId, LocaleContextHolder.getLocale());
		if(form.isPreserveAccount() && form.getPreservedAccountId() == null){
			form.setPreservedAccountId(form.getSinDefaultAccountId());
		}else if(!form.isPreserveAccount()){
			form.setPreservedAccountId(null);
		}

		try {
			// The user is reloaded without a password to get the permissions as persisted; if the
			// reload fails, the returned user is used.
			User storedUser = groupService.storeUser(form, LocaleContextHolder.getLocale());
			//retrieve new user without password
			try {
				storedUser = AdminPersister.getInstance().getUserWithoutPassword(storedUser.getUserName());
			} catch (Exception e) 
			   {
			   }
			try
			{
				boolean permsChanged = false;
			
				//need to determine whether permissions for this user have been modified as that information will be needed for the user event
				List<String> addedPerms = new ArrayList<String>();
				List<String> removedPerms = new ArrayList<String>();
				if (existingUser != null && storedUser != null){
					//Get the new stored user's permission names
					formPermNames.addAll(storedUser.permissionIds());
					// Mutual containsAll compares the ids as sets, so order and duplicates are
					// ignored; for example [A,B] and [B,A] count as unchanged.
					if (formPermNames != null && existingUserPermNames != null && existingUserPermNames.containsAll(formPermNames) && formPermNames.containsAll(existingUserPermNames)){
						//there is no difference in the permissions
						permsChanged = false;
					}else if (existingUser.hasRight("ADMIN_RIGHTS") && storedUser.hasRight("ADMIN_RIGHTS")){
						//Both old and new versions of the user are global admin so no change
						permsChanged = false;
					}else if (!existingUser.hasRight("ADMIN_RIGHTS") && storedUser.hasRight("ADMIN_RIGHTS")){
						//User has been assigned Global admin, so log this
						addedPerms.add(LocalizedText.getLocalizedString("ADMIN_RIGHTS", LocaleContextHolder.getLocale()));
					}else if (formPermNames != null && existingUserPermNames == null){
						//we have a user that was created without permissions but now is being assigned some
						addedPerms.addAll(formPermNames);
					}else if (existingUserPermNames != null && formPermNames == null){
						//get all the permission names from the existing user (which are no longer assigned)
						removedPerms.addAll(existingUserPermNames);
					}else{
						// The added names are those held by the stored user but not by the old
						// one, and the removed names the reverse. Both are converted to localized
						// text for the event.
						for (String permName : formPermNames){
							if (!existingUser.hasRight(permName)){
								addedPerms.add(LocalizedText.getLocalizedString(permName, LocaleContextHolder.getLocale()));
							}
						}
						for (String permName : existingUserPermNames){
							if (!storedUser.hasRight(permName)){
								removedPerms.add(LocalizedText.getLocalizedString(permName, LocaleContextHolder.getLocale()));
							}
						}
					}
					// Only a non-empty added or removed list triggers the user event.
					if (addedPerms.isEmpty() && removedPerms.isEmpty()){
						permsChanged = false;
					}else{
						permsChanged = true;
					}
				}
				if (permsChanged){
					// store user event here
					try {
						
						// variables always holds two sublists, added first and removed second. A
						// sublist with content has the label "User Group" or "User", the user
						// name, and a newline-joined list of names. An empty sublist is still
						// added so the two positions stay fixed.
						ArrayList variables = new ArrayList();
						ArrayList addedVariables = new ArrayList();
						//only write to the log if we have something
						if(!addedPerms.isEmpty()) {
							addedVariables.add(storedUser.isGroup()?"User Group":"User");
							addedVariables.add(storedUser.getUserName());
							
							StringBuilder sb = new StringBuilder("\n");
							for(String permName : addedPerms) {
								// The six "...temp" names are left out of the text. For example,
								// added [X, tptemp] yields "\nX\n".
								if(!"servertemp".equals(permName) && !"certtemp".equals(permName) && !"tptemp".equals(permName)
									&& !"bamtemp".equals(permName) && !"mwtemp".equals(permName) && !"trackingtemp".equals(permName)) {
									sb.append(permName).append("\n");
								}
							}							
							addedVariables.add(sb.toString());
						}
						variables.add(addedVariables);
						ArrayList removedVariables = new ArrayList();
						//only write to the log if we have something
						if(!removedPerms.isEmpty()) {
							removedVariables.add(storedUser.isGroup()?"User Group":"User");
							removedVariables.add(storedUser.getUserName());
							
							StringBuilder sb = new StringBuilder("\n");
							for(String permName : removedPerms) {
								if(!"servertemp".equals(permName) && !"certtemp".equals(permName) && !"tptemp".equals(permName)
										&& !"bamtemp".equals(permName) && !"mwtemp".equals(permName) && !"trackingtemp".equals(permName)) {
										sb.append(permName).append("\n");
									}
							}						
							removedVariables.add(sb.toString());
						}
						variables.add(removedVariables);
						
						// The event is recorded as done by the session user under the
						// USR_PERM_UPDATE code. Any Throwable is only logged, so the save itself
						// still succeeds.
						User _sessionUser = (User) sessionMgr.getUser(request);
						groupService.logUserEvent(null, null,
								_sessionUser, "USR_PERM_UPDATE", request, LocaleContextHolder.getLocale(), variables);
					} catch (Throwable th) {
						Log.info(this.getClass(),"unable to write User Permissions Modify userevent entry. error: "+th.getMessage());
					}
				}
				
				//end of permissions modification section
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		} catch (UserInputValidationException e) {
			errors.reject(null, e.getMessage());

			ModelAndView mav = new ModelAndView();
			mav.setViewName(this.getFormView());
			mav.addAllObjects(referenceData(request, form, errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		}
		
		//Propagate the group's settings to all users in the group
		if(form.getType() != null && form.getType().equalsIgnoreCase("group") && StringUtils.isNotBlank(form.getId())) {			
			ArrayList<User> users =  AdminPersister.getInstance().getUsersForGroup(Long.parseLong(form.getId()));
			if(CollectionUtils.isNotEmpty(users)) {
				for(User usr : users) {
					usr.setPermissionIds(form.getPermissionIds());
					usr.setUsrPermissions(form.getUsrPermissions());
					usr.setAccounts((List) form.getAccounts());
					usr.setFTPStartDirectory(form.getFTPStartDirectory());
					usr.setAuthService(form.getAuthService());
					usr.setFtpQuota(form.getFtpQuota());
					usr.setFtpDirs(form.getFtpDirs());
					usr.setGroupId(Long.valueOf(form.getId()));
					usr.setDefaultAccountIds(new String[] {form.getDefaultAccountId()});
					try {
						groupService.storeUser(usr, LocaleContextHolder.getLocale());	
					}catch (Exception e) {
						e.printStackTrace();
						Log.info(this.getClass(),"unable to write User Permissions Modify userevent entry. error: "+e.getMessage());
					}
				}
			}
		}
		
		msger.INFO(LocalizedText.getLocalizedString("USR_SAVED", LocaleContextHolder.getLocale()), "Success. User "+form.getUserName()+" was successfully modified. ");
		
		// The redirect carries the user's id as UID in an encrypted query string, as the other
		// successful actions do.
		String paramStr = "UID="+form.getId();
	      return new ModelAndView(getSuccessView() + "?" + (QueryCrypt.encrypt(request,paramStr)));

	}

	
	/**
	 * Deletes the user through the service, which is given the session user. On success it goes to
	 * successView2 without a query string; a validation failure re-renders the form.
	 */
	public ModelAndView deleteUser(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws CommandExecutionException, ServletRequestBindingException {
		
		User _sessionUser = (User) sessionMgr.getUser(request);
		try {
			groupService.deleteUserPermanent(form, _sessionUser, LocaleContextHolder.getLocale());
		} catch (UserInputValidationException e) {
			errors.reject(null, e.getMessage());

			ModelAndView mav = new ModelAndView();
			mav.setViewName(this.getFormView());
			mav.addAllObjects(referenceData(request, form, errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		}
		msger.INFO(LocalizedText.getLocalizedString("USR_DELETED", LocaleContextHolder.getLocale()), "Success. User "+form.getUserName()+" was successfully deleted. ");
		return new ModelAndView(getSuccessView2());	
	}
	

	/**
	 * Changes a user's own password: the session user's stored password must equal the opassword
	 * request parameter. On a match the form is stored with a new change date, a reset event is
	 * fired (any failure is ignored), and the session is rebuilt with the stored user. The account
	 * refs and account option are carried over from the old session.
	 */
	public ModelAndView reset(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws CommandExecutionException, ServletRequestBindingException {
		User _sessionUser = (User) sessionMgr.getUser(request);
		
		String oldPasswordFromUser = _sessionUser.getPassword();
		String oldPasswordFromForm = ServletRequestUtils.getStringParameter(request, "opassword");

		if(oldPasswordFromUser.equals(oldPasswordFromForm)){
			try {
				form.setPwdChangeDate(new Date());
				User _user = groupService.storeUser(form, LocaleContextHolder.getLocale());
				try
				{
					groupService.handleResetPasswordEvent(sessionMgr, this.getClass()+".forgotPassword()", _user, request);
				}
				catch (Exception e) 
				{
				}
				sessionMgr.setUserSession(request, _user, sessionMgr.getAccountRefs(request), (String) sessionMgr.getAccountOption(request));
			} catch (UserInputValidationException e) {
				errors.reject(null, e.getMessage());

				ModelAndView mav = new ModelAndView();
				mav.setViewName(this.getFormView());
				mav.addAllObjects(referenceData(request, form, errors));
				mav.addAllObjects(errors.getModel());
				return mav;
			}
			msger.INFO(LocalizedText.getLocalizedString("PWD_RESET", LocaleContextHolder.getLocale()), "Success. User "+form.getUserName()+" password successfully reset. ");
			
			String paramStr = "UID="+form.getId();
		      return new ModelAndView(getSuccessView() + "?" + (QueryCrypt.encrypt(request,paramStr)));
		}else{
			//old password doesn't match db
			errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_DOESNT_MATCH_PWRD_FOR_USER", LocaleContextHolder.getLocale()));
			ModelAndView mav = new ModelAndView();
			mav.setViewName(this.getFormView());
			mav.addAllObjects(referenceData(request, form, errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		}
	}
	/**
	 * On POST it copies parameters that do not map onto User properties directly onto the command.
	 * The base binder is created first and returned unchanged; GET requests only get the base
	 * binder.
	 */
	@Override
	protected ServletRequestDataBinder createBinder(
			HttpServletRequest request, Object command) throws Exception {
		ServletRequestDataBinder binder = super.createBinder(request, command);
		if("POST".equals(request.getMethod())) {
			try {
				// Only commands without ADMIN_RIGHTS take assigned sites and FTP directories from
				// the request. The lists are only set when the request has at least one parameter.
				if(!((User)command).hasRight("ADMIN_RIGHTS")) {
					Enumeration parameterNames = request.getParameterNames();
					if(parameterNames != null && parameterNames.hasMoreElements()) {
						List<String> assignedSites = new ArrayList<String>();
						List<String> ftpDirs = new ArrayList<String>();
							while(parameterNames.hasMoreElements()) {
								// Each parameter is read in its own try block, so a failing value
								// skips just that parameter.
								try {
								String parameterName = (String) parameterNames.nextElement();
								if(parameterName.startsWith("assignedSite")) {
									String attrib = request.getParameter(parameterName);
									// An assigned-site value keeps only its text before the first
									// space, and only if TextUtil.isDigitsOnly accepts it. For
									// example, "42 Main site" adds "42", while "Main 42" adds
									// nothing.
									String[] splits = attrib.split(" ");
									if(TextUtil.isDigitsOnly(splits[0].trim(), 0)) {
										assignedSites.add(splits[0].trim());
									}
									
								}else if(parameterName.startsWith("ftpDir") && !"ftpDir0".equalsIgnoreCase(parameterName)) {
									ftpDirs.add(request.getParameter(parameterName));
								}
								}catch(Exception ex) {
									ex.printStackTrace();
								}
							}
							((User)command).setAssignSites(assignedSites);
							((User)command).setFtpDirs(ftpDirs);
							// The USERTYPE request attribute, when present, sets the command's
							// type.
							if(request.getAttribute("USERTYPE") != null) {
								((User)command).setType((String)request.getAttribute("USERTYPE"));
							}
					}
					
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			// This pass runs for every command, including administrators. It sets the unlimited
			// flag from any parameter name containing ftpQuotaUnlimitedHidden ("true" in any
			// case), and the quota from names starting with ftpQuotaHidden.
			try {
			Enumeration parameterNames = request.getParameterNames();
			if(parameterNames != null && parameterNames.hasMoreElements()) {
				
					while(parameterNames.hasMoreElements()) {
						try {
						String parameterName = (String) parameterNames.nextElement();
						if(parameterName.contains("ftpQuotaUnlimitedHidden")) {
							String ftpQuotaUnlimitedHidden = request.getParameter(parameterName);
							((User)command).setFtpQuotaUnlimited("true".equalsIgnoreCase(ftpQuotaUnlimitedHidden));
							
						}else if(parameterName.startsWith("ftpQuotaHidden")) {
							String ftpQuota = request.getParameter(parameterName);
							// A quota value that TextUtil.isIntegralNumeric rejects, such as
							// "abc", sets the quota to 0.
							if(TextUtil.isIntegralNumeric(ftpQuota.trim())) {
								((User)command).setFtpQuota(Integer.valueOf(ftpQuota));
							}else {
								((User)command).setFtpQuota(0);
							}
						}
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
			}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return binder;
	}

	/**
	 * Looks up the sites assigned to the user by user name; a user with ADMIN_RIGHTS asks for
	 * "ALL". A null user, or any lookup failure, is caught and ends as an empty list.
	 */
	public List<ConnectSite> getAssignedSiteList(User _user) throws CommandExecutionException {
		List<ConnectSite> siteListing = new ArrayList<ConnectSite>(1);
		try {
			String userName = _user != null?_user.getUserName():null;
			if (_user.hasRight("ADMIN_RIGHTS")) {
				userName = "ALL";
			}
			if (userName != null) {
				siteListing = BridgegatePersister.getInstance().getSitesByUser(userName,false, false, null, true);			
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Callers always get a list, never null.
		if(siteListing == null) siteListing = new ArrayList<ConnectSite>(1);
		return siteListing;
	}
	
	/**
	 * Passes a null exclusion list, so the result is every site.
	 */
	public List<ConnectSite> getAvailableSiteList() throws CommandExecutionException {
		return getAvailableSiteList((List<ConnectSite>)null);
	}
	
	/**
	 * Returns all sites minus the given ones, matched by ConnectSite equality through contains.
	 * For example, all [S1,S2,S3] with assigned [S2] gives [S1,S3], and a null or empty exclusion
	 * returns all sites. A lookup failure yields an empty list.
	 */
	public List<ConnectSite> getAvailableSiteList(List<ConnectSite> alreadyAssignedSites) throws CommandExecutionException {
		List<ConnectSite> siteListing = new ArrayList<ConnectSite>(1);
		try {
				List<ConnectSite> allSitesList = BridgegatePersister.getInstance().getSitesByUser("ALL",false, false, null, false);
				if(alreadyAssignedSites != null && !alreadyAssignedSites.isEmpty()) {
					for(ConnectSite site : allSitesList) {
						if(!alreadyAssignedSites.contains(site))
							siteListing.add(site);
					}
				}else {
					siteListing = allSitesList;
				}
		}catch(Exception e) {
			e.printStackTrace();
		}
		if(siteListing == null) siteListing = new ArrayList<ConnectSite>(1);
		return siteListing;
	}
}
