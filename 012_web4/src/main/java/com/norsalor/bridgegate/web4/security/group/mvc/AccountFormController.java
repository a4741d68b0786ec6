/*
 * Form controller for creating, viewing, changing, deleting and switching account records.
 * formBackingObject builds the Account command: a blank account, or a stored one when the AID
 * request attribute is set. createBinder copies extra POST parameters such as FTP folders and
 * quota onto the command's admin user, and referenceData fills the form model with accounts,
 * users, permission groups and auth services. The handler methods pass the bound Account to the
 * group service, log a user event and, apart from setAccount, post a message through msger and
 * redirect with an encrypted query. On a UserInputValidationException the create, modify and
 * delete handlers show the form view again with referenceData and the binding errors.
 */
package com.norsalor.bridgegate.web4.security.group.mvc;

import com.google.common.base.Strings;
import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.DBPool;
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
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Implementation of <code>ExtAbstractMultiFormController</code> that
 * provides methods to include the retrieval, creation and modification
 * of an account.
 *
 */
public class AccountFormController extends ExtAbstractMultiFormController {

    /**
     * Gives the logged-in user and that user's session account list; every handler reads the
     * session user from it first.
     */
    private SessionManager sessionMgr;
    private IAuthService authService;
    /**
     * Does the account work for every handler: loading, creating, changing, listing accounts and
     * users, and logging user events.
     */
    private IGroupService groupService;

    /**
     * View name used after a successful create when the "save and add user" button was pressed;
     * the other outcomes use getSuccessView().
     */
    private String successView2;
    /**
     * Posts the localized success or error message shown to the user after each action.
     */
    private Msger msger;

    public void setMsger(Msger msger) {
        this.msger = msger;
    }

    public IAuthService getAuthService() {
        return authService;
    }

    public void setAuthService(IAuthService authService) {
        this.authService = authService;
    }

    public String getSuccessView2() {
        return successView2;
    }

    public void setSuccessView2(String successView2) {
        this.successView2 = successView2;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr=sessionMgr;
    }

    public void setGroupService(IGroupService groupService) {
        this.groupService=groupService;
    }

    public void afterPropertiesSet() throws Exception { }

    /**
     * Retrieves the appropriate command class based on user input pages
     *
     * @param request <code>HttpServletRequest</code>
     * @return <code>Object</code> the request command object
     * @throws Exception if an <code>Exception</code> is encountered
     */
    protected Object formBackingObject(HttpServletRequest request) throws Exception {

        // MODE and AID are request attributes, not parameters. MODE is dereferenced without a null
        // check once AID is set, so whoever sets AID must also set MODE.
        String mode = (String) request.getAttribute("MODE");
        String accountId = (String) request.getAttribute("AID");

        User _sessionUser = (User) sessionMgr.getUser(request);

        // Default command for a new account: an empty address and a new ACTIVE admin user whose
        // FTP start directory falls back to "/" when it is unset.
        Account command = new Account();
        command.setAccountAddress(new Address());
        User _user = new User();
        _user.setAuthService(new AuthService());
        _user.setStatus("ACTIVE");
        if(_user.getFTPStartDirectory() == null || _user.getFTPStartDirectory().length() == 0){
            String defValue = "/";
            _user.setFTPStartDirectory(defValue);
        }
        command.setAccountAdminUser(_user);

        // A non-empty AID swaps the default command for the stored account, loaded with the
        // session user's access and all dependants.
        if (accountId != null && accountId.length() >0) {
            try {
                command = groupService.getSinAccWithDependants(_sessionUser, accountId, "ALL", LocaleContextHolder.getLocale());
                // A null result is treated as "not authorized" and thrown at once, so the catch
                // below handles it.
                if (command == null){
                    throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH", LocaleContextHolder.getLocale()));
                } else {
                    // A stored account with no admin user gets the default user built above, so
                    // later code can call getAccountAdminUser() without a null check.
                    if (command.getAccountAdminUser() == null){
                        command.setAccountAdminUser(_user);
                    }
                }
                command.setUsrAccountFlag(true);
                // Delete mode only marks the command as DELETED here; it is stored later, when
                // deleteAccount calls modifyAccount.
                if (mode.equals("delete")){
                    command.setAccountStatus("DELETED");
                }
                AdminPersister ap = AdminPersister.getInstance();
                // Users whose default account is this one need a replacement default before the
                // account can go away, so the form is given both those users and a choice of other
                // accounts.
                ArrayList<User> defaultAccUsersList = ap.getUsersWithDefaultAccount(command.getAccountId());
                if (null != defaultAccUsersList && defaultAccUsersList.size()>0){
                    request.setAttribute("ShowUsers", true);
                    // List to select the default account instead if the account is to be deleted.
                    command.setDefaultAccUsersList(defaultAccUsersList);
                    // The session account list is copied into a new ArrayList so that
                    // excludeCurrentAcct removes the current account from the copy and not from
                    // the list held in the session. The ACCOUNTS attribute is set only when
                    // another account remains.
                    ArrayList<Account> _accounts = new ArrayList<>((ArrayList<Account>) sessionMgr.getAccountRefs(request));
                    excludeCurrentAcct(command, _accounts);
                    if (_accounts != null && _accounts.size() > 0) {
                        request.setAttribute("ACCOUNTS", _accounts);
                    }
                }
            } catch (UserInputValidationException e){
                msger.ERR(e.getMessage(), "Failed. User not authorized for requested action.");

                // The failure path returns a ModelAndView in place of an Account. It points at the
                // success view with the AID query encrypted by QueryCrypt.
                String paramStr = "AID="+accountId;
                QueryCrypt.getInstance();
                return new ModelAndView(getSuccessView() + "?" + QueryCrypt.encrypt(request,paramStr));
            }
        }

        return command;
    }

    /**
     * loop account and delete the current loaded account from the list
     * @param command - current account
     * @param _accounts - account list
     */
    private void excludeCurrentAcct(Account command, ArrayList<Account> _accounts) {
        // Compares ids ignoring case and removes only the first match. For example, with ids [a1,
        // A2, b3] and a current id of "a2", A2 is removed, leaving [a1, b3].
        ListIterator<Account> accIter = _accounts.listIterator();
        while(accIter.hasNext()){
            if(accIter.next().getAccountId().equalsIgnoreCase(command.getAccountId())){
                accIter.remove();
                break;
            }
        }
    }

    /**
     * Creates data for the controller and places it on the <code>HttpServletRequest</code>
     *
     * @param request <code>HttpServletRequest</code>
     * @param object <code>Object</code> of the request
     * @param errors <code>Errors</code>
     * @return Map of objects created in this method
     * @throws CommandExecutionException if an <code>CommandExecutionException</code> is encountered
     */
    protected Map referenceData(HttpServletRequest request, Object object, Errors errors)
            throws CommandExecutionException {

        User _sessionUser = (User) sessionMgr.getUser(request);
        Account command = new Account();
        try {
            // The cast is wrapped so that a non-Account object leaves command as the blank Account
            // created above.
            command = (Account) object;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The ACCOUNT_STATUS request parameter filters the account list and defaults to ACTIVE
        // when it is absent. It is also returned to the view as accStatus.
        String status = request.getParameter("ACCOUNT_STATUS");
        String defaultAccId = _sessionUser.getSinDefaultAccountId();
        if (status == null){
            status = "ACTIVE";
        }

        Map model = new HashMap();

        //get authentication services
        List<AuthService> authServiceList = authService.viewAuthServices(LocaleContextHolder.getLocale());
        model.put("authServices", authServiceList);

        // A session user with a default account and ADMIN_RIGHTS gets an "accounts" entry only if
        // that default account is INACTIVE or DELETED, and the list is then unfiltered (null
        // status). Otherwise the model has no "accounts" key. All other users always get the list
        // filtered by status.
        if(defaultAccId != null && _sessionUser.hasRight("ADMIN_RIGHTS")){
            Account _account = groupService.getActiveAccount(defaultAccId, LocaleContextHolder.getLocale());
            if ("INACTIVE".equals(_account.getAccountStatus()) || "DELETED".equals(_account.getAccountStatus())) {
                model.put("accounts", groupService.getAccountsList(_sessionUser, null, LocaleContextHolder.getLocale()));
            }
        } else {
            model.put("accounts", groupService.getAccountsList(_sessionUser, status, LocaleContextHolder.getLocale()));
        }

        // get a list of all users to be picked from the default acc id
        String orderBy = "userName";
        model.put("users", groupService.getAllUsersList(_sessionUser, orderBy, LocaleContextHolder.getLocale()));

        //**For SuperUsers dont prevent retrieval of Admin Rights as it is required for modify of Admin users
        boolean restrict;
        // restrict is the inverse of ADMIN_RIGHTS, so only admin-rights users get the admin
        // permissions they need to edit other admin users.
        if(_sessionUser.hasRight("ADMIN_RIGHTS")) {
            restrict = false;
        }
        else{
            restrict = true;
        }
        // A single service call returns a map whose keys are split into separate model entries:
        // permissions, protocols, folder permissions and the four security groups.
        Map permMap = groupService.getPermissionsList(_sessionUser, restrict, LocaleContextHolder.getLocale());
        model.put("allPermissions", permMap.get("PERMISSIONS"));
        model.put("allProtocols", permMap.get("PROTOCOLS"));
        model.put("folderPermissions", permMap.get("FOLDER_PERMISSIONS"));

        // security groups
        model.put("dashboardGroup", permMap.get("DASHBOARD_GROUP"));
        model.put("operationsGroup", permMap.get("OPERATIONS_GROUP"));
        model.put("administrationGroup", permMap.get("ADMINISTRATION_GROUP"));
        model.put("supportGroup", permMap.get("SUPPORT_GROUP"));

        model.put("_sessionUser", _sessionUser);
        model.put("accStatus", status);

        if (command != null) {
            // get FTP folders
            model.put("ftpDirs", command.getAccountAdminUser().getFtpDirs());
            // get a list of password history from the user and store it in the req attrib to be picked up by the jsps
            String pwdHistoryStr = command.getAccountAdminUser().getPasswordHistory();
            if (pwdHistoryStr == null) {
                pwdHistoryStr = "";
            }
            if (command.getAccountAdminUser().getPassword() != null && !command.getAccountAdminUser().getPassword().isEmpty()) {
                if (pwdHistoryStr.isEmpty()) {
                    pwdHistoryStr = command.getAccountAdminUser().getPassword();
                }
                else {
                    pwdHistoryStr+= "\u001e" + command.getAccountAdminUser().getPassword();
                }
            }
            request.setAttribute("pwdHistoryStr", pwdHistoryStr);
        }

        return model;
    }

    /**
     * Handles setting the new Account.
     *
     * @param request <code>HttpServletRequest</code>
     * @param response <code>HttpServletResponse</code>
     * @param form <code>Account</code> the user-input Account
     * @param errors <code>BindException</code> if encountered
     * @return <code>ModelAndView</code> representing the request
     * @throws CommandExecutionException if encountered
     */
    public ModelAndView setAccount(HttpServletRequest request, HttpServletResponse response,
                                    Account form, BindException errors)
            throws CommandExecutionException {
        User _sessionUser = (User) sessionMgr.getUser(request);
        String status = "ACTIVE";
        List<Account> sessionAccounts = new ArrayList<>();
        Account _account = null;
        String accOption = "";

        // "ALL" (any case) loads every ACTIVE account visible to the session user and keeps the
        // form's own spelling as accOption. Any other id loads that single active account, and its
        // stored id becomes accOption.
        if (form.getAccountId().equalsIgnoreCase("ALL")){
          sessionAccounts = groupService.getAccountsList(_sessionUser, status, LocaleContextHolder.getLocale());
          accOption = form.getAccountId();
        } else {
           _account = groupService.getActiveAccount(form.getAccountId(), LocaleContextHolder.getLocale());
           sessionAccounts.add(_account);
           accOption = _account.getAccountId();
        }

        // The session is reset before the event is logged. In the ALL case _account stays null, so
        // logUserEvent is given only accOption to identify the choice.
        sessionMgr.setUserSession(request, _sessionUser, sessionAccounts, accOption);
        groupService.logUserEvent(_account, accOption, _sessionUser, "login_history", LocaleContextHolder.getLocale());

        return new ModelAndView(getSuccessView()); // dashboard
    }

    /**
     * Handles creation of the new group.
     *
     * @param request <code>HttpServletRequest</code>
     * @param response <code>HttpServletResponse</code>
     * @param form <code>Account</code>
     * @param errors <code>BindException</code> if encountered
     * @return <code>ModelAndView</code> representing the request
     * @throws CommandExecutionException if <code>CommandExecutionException</code> is encountered
     */
    public ModelAndView createAccount(HttpServletRequest request, HttpServletResponse response,
                                    Account form, BindException errors)
            throws CommandExecutionException , ServletRequestBindingException , BridgeGateException {

        User _sessionUser = (User) sessionMgr.getUser(request);

        // The label of the pressed SUBMIT button; it defaults to the localized SAVE text when the
        // parameter is absent. It is compared with localized labels further down, so the page and
        // this code must use the same locale strings.
        String submit = ServletRequestUtils.getStringParameter(request, "SUBMIT",
                LocalizedText.getLocalizedString("SAVE", LocaleContextHolder.getLocale()));
        Account _account = null;

        try {
            // Read before createAccount so the flag passed to the background update comes from the
            // submitted form.
            boolean isCreateNewTP = (form != null && form.getAccountAdminUser() != null) ? form.getAccountAdminUser().isCreateNewTP() : false;
            // The order matters. The account must exist before its event is logged, its user links
            // are created and admin users are given access, because each step uses the returned
            // account's id.
            _account = groupService.createAccount(form, form.getUsrAccountFlag(), form.getDefAccountFlag(), LocaleContextHolder.getLocale(), _sessionUser);
            groupService.logUserEvent(_account, null, _sessionUser, "account_history", LocaleContextHolder.getLocale());
            // work behind the scene to insert mapping for the new link for correct query on consolePermissions.
            AdminPersister.getInstance().createAccountUserLinksForNewAccount(_account.getAccountId());
            // work behind the scene to update the new account access for all the admin users in the system.
            updateBGUsersNewAccount(_account, isCreateNewTP);
        } catch (UserInputValidationException e){
            // A validation failure from any step in the try shows the form again with its
            // reference data and the error as a global error. No folder is created and no redirect
            // happens.
            errors.reject(null, e.getMessage());
            ModelAndView mav = new ModelAndView();
            mav.setViewName(getFormView());
            mav.addAllObjects(referenceData(request, form, errors));
            mav.addAllObjects(errors.getModel());
            return mav;
        }

        // create a directory for the account in the userfiles dir in the storage area if not exist
        createFolderForAccount(_account);

        msger.INFO(LocalizedText.getLocalizedString("ACC_SAVED", LocaleContextHolder.getLocale()),
                "Success. Account " + form.getAccountName() + " was successfully created. ");

        // The button label is compared with the localized SAVE_AND_ADDUSR text. A match goes to
        // successView2 in MODE=new to add a user. Any other label goes to the success view for the
        // new AID.
        if (StringUtils.equals(LocalizedText.getLocalizedString("SAVE_AND_ADDUSR", LocaleContextHolder.getLocale()), submit)){
            String paramStr = "MODE=new";
            return new ModelAndView(getSuccessView2() + "?" + QueryCrypt.encrypt(request, paramStr));
        } else {
            String paramStr = "AID="+_account.getAccountId();
            QueryCrypt.getInstance();
            return new ModelAndView(getSuccessView() + "?" + QueryCrypt.encrypt(request, paramStr));
        }
    }

    /***
    * Upon a creation of a new account, we need to give any BridgeGate admin users this rights access
     * so they can access the dashboard
     * @param newAccount - newly created account
     * @param isCreateNewTP - true|false if to create a new tp instead of using the bgadmin's tp
    ***/
    private void updateBGUsersNewAccount(Account newAccount, boolean isCreateNewTP){
        try {
        //run as a thread in the background to minimize user wait loading
        Thread theThread = new Thread(() -> {
            try {
                Log.debug(getClass(), " updateUsersNewAccount-thread() Attempting to update admin users with access to the newly created account");
                AdminPersister ap = AdminPersister.getInstance();
                ArrayList usersList = ap.getBGAdminUserList(null);
                // update user's account list
                try (Connection conn = DBPool.getConnection()) {
                    for (int i = 0; i < usersList.size(); i++) {
                        User _user = (User) usersList.get(i);
                        // Only users who hold ADMIN_RIGHTS are changed; any other user in the
                        // returned list is skipped.
                        if (_user.hasRight("ADMIN_RIGHTS")) { //accept only BridgeGate Admin users
                            List<Account> accList = _user.getAccounts();
                            accList.add(newAccount);
                            _user.setAccounts(accList);
                            _user.setCreateNewTP(isCreateNewTP);
                            _user = groupService.storeUser(conn, _user, LocaleContextHolder.getLocale());
                            // The size is checked after the new account was added, so it is 1 or 2
                            // only for a user who had no account or one account before. For
                            // example, 1 account before gives 2 after, and permissions are
                            // inserted and the user is assigned to all accounts; 3 before gives 4,
                            // and only storeUser runs.
                            if (accList.size() <= 2 && accList.size() >= 1) {
                                groupService.insertPermissions(conn, _user);
                                groupService.assignUserToAllAccounts(conn, _user);
                            }
                        }
                    }
                }
                Log.debug(getClass(), " updateUsersNewAccount-thread() Complete. Admin users account access successfully updated.");
            } catch (Exception ex) {
                Log.debug(getClass(), () -> " updateUsersNewAccount-thread() error:" + ex.getMessage());
            }
        });
        theThread.setDaemon(false);
        theThread.setName("updateUsersNewAccount-thread");
        theThread.start();
        } catch (Exception ex){
            Log.debug(getClass(), () -> " updateUsersNewAccount() error:" + ex.getMessage());
        }
    }

    /**
     * create a directory for the account in the userfiles dir in the storage area if not exist
     * @param account - list of account
     */
    private void createFolderForAccount(Account account) {
        BridgeGateController _bridgegateContr = BridgeGateController.getInstance();
        String userRootDir =_bridgegateContr.ftpUserRoot;
        // No configured FTP user root means no folder is created.
        if (Strings.isNullOrEmpty(userRootDir)) {
            return;
        }

        try {
            // create dir
            Path baseDir = Paths.get(userRootDir).toAbsolutePath().normalize();
            Path accountDir = baseDir.resolve(account.getAccountName()).normalize();
            if (!accountDir.startsWith(baseDir) || accountDir.equals(baseDir)) {
                Log.info(getClass(),"Error creating directory " + account.getAccountName() + " inside " + userRootDir);
                return;
            }
            Files.createDirectories(accountDir);
        } catch (IOException e) {
            Log.info(getClass(),"Error creating directory " + account.getAccountName() + " inside " + userRootDir);
            e.printStackTrace();
        }
    }

    /**
     * Handles updating account info
     *
     * @param request <code>HttpServletRequest</code>
     * @param response <code>HttpServletResponse</code>
     * @param form <code>Account</code>
     * @param errors <code>BindException</code> if encountered
     * @return <code>ModelAndView</code> representing the request
     * @throws CommandExecutionException if <code>CommandExecutionException</code> is encountered
     */
    public ModelAndView modifyAccount(HttpServletRequest request, HttpServletResponse response,
                                    Account form, BindException errors)
            throws CommandExecutionException , ServletRequestBindingException {

        User _sessionUser = (User) sessionMgr.getUser(request);
        try {
            // get the ftp dirs selected from the user
            Enumeration parameterNames = request.getParameterNames();
            if (parameterNames != null && parameterNames.hasMoreElements()) {
                List<String> ftpDirs = new ArrayList<>();
                while (parameterNames.hasMoreElements()) {
                    String parameterName = (String) parameterNames.nextElement();
                    if (parameterName.startsWith("ftpDir") && !"ftpDir0".equalsIgnoreCase(parameterName)) {
                        ftpDirs.add(request.getParameter(parameterName));
                    }
                }
                // set the ftp dirs
                form.getAccountAdminUser().setFtpDirs(ftpDirs);
            }
        }catch (Exception ex){}

        try {
            // The message and the event log run only if the service accepts the change. A
            // UserInputValidationException shows the form again with the error and skips the
            // redirect.
            groupService.modifyAccount(form, LocaleContextHolder.getLocale());
            msger.INFO(LocalizedText.getLocalizedString("ACC_SAVED", LocaleContextHolder.getLocale()),
                    "Success. Account " + form.getAccountName() + " was successfully modified. ");
            groupService.logUserEvent(form, null, _sessionUser, "account_history-modified", LocaleContextHolder.getLocale());
        } catch (UserInputValidationException e){
            errors.reject(null, e.getMessage());
            ModelAndView mav = new ModelAndView();
            mav.setViewName(getFormView());
            mav.addAllObjects(referenceData(request, form, errors));
            mav.addAllObjects(errors.getModel());
            return mav;
        }

        String paramStr = "AID="+form.getAccountId();
        QueryCrypt.getInstance();
        return new ModelAndView(getSuccessView() + "?" + QueryCrypt.encrypt(request,paramStr));
    }

    /**
     * Handles deletion/reinstatement of an account
     *
     * @param request <code>HttpServletRequest</code>
     * @param response <code>HttpServletResponse</code>
     * @param form <code>Account</code>
     * @param errors <code>BindException</code> if encountered
     * @return <code>ModelAndView</code> representing the request
     * @throws CommandExecutionException if <code>CommandExecutionException</code> is encountered
     */
    public ModelAndView deleteAccount(HttpServletRequest request, HttpServletResponse response,
                                      Account form, BindException errors)
            throws CommandExecutionException , ServletRequestBindingException {

        String mode = (String) request.getAttribute("MODE");
        User _sessionUser = (User) sessionMgr.getUser(request);

        try {

            // Each user whose default was this account gets form.getDefaultNewAccount() as the new
            // default. That account is added to the user's account list if no id there matches it
            // (ignoring case), and the user is stored. These updates run before modifyAccount and
            // stay stored even if it then throws.
            List<User> defaultUsers = form.getDefaultAccUsersList();
            if (null != defaultUsers && defaultUsers.size()>0){
                ListIterator<User> usrList = defaultUsers.listIterator();
                while(usrList.hasNext()){
                    User usr = usrList.next();
                    //setting new default account for users
                    List<Account> userAccs = usr.getAccounts();
                    boolean isAccountAlreadyMapped = false;
                    for (Account acc : userAccs){
                        if(acc.getAccountId().equalsIgnoreCase(form.getDefaultNewAccount())){
                            isAccountAlreadyMapped = true;
                        }
                    }
                    usr.setSinDefaultAccountId(form.getDefaultNewAccount());
                    AdminPersister ap = AdminPersister.getInstance();
                    if (!isAccountAlreadyMapped) {
                        Account newAccount = ap.getAccount(form.getDefaultNewAccount());
                        userAccs.add(newAccount);
                        usr.setAccounts(userAccs);
                    }
                    ap.modifyUser(usr);
                }
            }

            // Stores the account with the status set on the command (DELETED in delete mode, from
            // formBackingObject). Any MODE other than "delete" is reported and logged as a
            // reinstatement.
            groupService.modifyAccount(form, LocaleContextHolder.getLocale());
            if (mode.equals("delete")){
                msger.INFO(LocalizedText.getLocalizedString("ACC_REMOVED", LocaleContextHolder.getLocale()),
                        "Success. Account " + form.getAccountName() + " was successfully deleted. ");
                groupService.logUserEvent(form, null, _sessionUser, "account_history-deleted", LocaleContextHolder.getLocale());
            } else {
                msger.INFO(LocalizedText.getLocalizedString("ACC_REINSTATED", LocaleContextHolder.getLocale()),
                        "Success. Account " + form.getAccountName() + " was successfully reinstated. ");
                groupService.logUserEvent(form, null, _sessionUser, "account_history-reinstated", LocaleContextHolder.getLocale());
            }
        } catch (UserInputValidationException e){
            errors.reject(null, e.getMessage());
            ModelAndView mav = new ModelAndView();
            mav.setViewName(getFormView());
            mav.addAllObjects(referenceData(request, form, errors));
            mav.addAllObjects(errors.getModel());
            return mav;
        }

        // The success path redirects to the success view with the account id encrypted as an AID
        // query.
        return new ModelAndView(getSuccessView() + "?" + QueryCrypt.encrypt(request, "AID=" + form.getAccountId()));
    }

    /**
     * Overrides default binding for files in the request
     *
     * @param request <code>HttpServletRequest</code>
     * @param command <code>Object</code> specified in the request
     * @throws Exception if <code>Exception</code> encountered
     */
    @Override
    protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {

        ServletRequestDataBinder binder = super.createBinder(request, command);
        // The extra handling applies to POST requests only; other methods get the plain binder
        // from the superclass.
        if ("POST".equals(request.getMethod())) {

            // get the assigned sites and ftp folders if account user doesnt have admin rights.
            try {
                // Folder and site lists are read only when the command's admin user lacks
                // ADMIN_RIGHTS. An error for one parameter is printed and the loop goes on with
                // the next one.
                if (!((Account) command).getAccountAdminUser().hasRight("ADMIN_RIGHTS")) {
                    Enumeration parameterNames = request.getParameterNames();
                    if (parameterNames != null && parameterNames.hasMoreElements()) {
                        List<String> assignedSites = new ArrayList<>();
                        List<String> ftpDirs = new ArrayList<>();
                        while (parameterNames.hasMoreElements()) {
                            try {
                                String parameterName = (String) parameterNames.nextElement();
                                if (parameterName.startsWith("assignedSite")) {
                                    // format is "2 [extra text]"
                                    String attrib = request.getParameter(parameterName);
                                    // Only a first space-separated token made only of digits is
                                    // kept. For example, "2 Main site" adds "2" and "abc 2" adds
                                    // nothing.
                                    String[] splits = attrib.split(" ");
                                    // accept only digits from the first string
                                    if (TextUtil.isDigitsOnly(splits[0].trim(), 0)) {
                                        assignedSites.add(splits[0].trim());
                                    }
                                } else if (parameterName.startsWith("ftpDir") && !"ftpDir0".equalsIgnoreCase(parameterName)) {
                                    ftpDirs.add(request.getParameter(parameterName));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // set the ftp dirs
                        ((Account) command).getAccountAdminUser().setFtpDirs(ftpDirs);
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }

            // get the ftp quota unlimited
            try {
                Enumeration parameterNames = request.getParameterNames();
                if (parameterNames != null && parameterNames.hasMoreElements()) {
                    while (parameterNames.hasMoreElements()) {
                        try {
                            String parameterName = (String) parameterNames.nextElement();
                            // This block runs for every POST, whatever the user's rights. Any
                            // parameter name containing ftpQuotaUnlimitedHidden sets the unlimited
                            // flag: true only for "true" in any case.
                            if (parameterName.contains("ftpQuotaUnlimitedHidden")) {
                                String ftpQuotaUnlimitedHidden = request.getParameter(parameterName);
                                // set the ftp quota unlimited
                                ((Account) command).getAccountAdminUser().setFtpQuotaUnlimited("true".equalsIgnoreCase(ftpQuotaUnlimitedHidden));
                            } else if (parameterName.startsWith("ftpQuotaHidden")) {
                                String ftpQuota = request.getParameter(parameterName);
                                // A whole-number quota is stored as an Integer and anything else
                                // stores 0. For example, " 500 " gives 500 and "5x" gives 0. If
                                // several parameters match, the last one in the request's order
                                // wins.
                                if (TextUtil.isIntegralNumeric(ftpQuota.trim())){
                                    ((Account) command).getAccountAdminUser().setFtpQuota(Integer.valueOf(ftpQuota.trim()));
                                } else {
                                    ((Account) command).getAccountAdminUser().setFtpQuota(0);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // The superclass binder is returned unchanged; the command was changed directly, not
        // through the binder.
        return binder;
    }

}
