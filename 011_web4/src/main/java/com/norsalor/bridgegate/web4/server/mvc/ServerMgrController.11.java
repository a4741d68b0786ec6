package com.norsalor.bridgegate.web4.server.mvc;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.CreateJKSData;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController {
    private SessionManager sessionMgr;
    private IGroupService groupService;
    private Msger msger;
    private String tpView;
    private String createCertView;

    /**
     * Adds an uploaded certificate or keystore file to the keystore of the
     * given server, according to the selected upload format. Throws when the
     * server reports an exception or the password is not valid.
     */
    private void handleCertUpload(String password, String selectedOption,
            String alias, String serverIp, File upFile) throws UnknownHostException, Exception {
     
        // Chooses how the uploaded file is added by the upload format, compared without regard to
        // case. "base64" handles .cer files and PEM files, "base" and "p12" validate the file as a
        // PKCS#12 store first, "jks" merges a whole keystore, and any other value falls back to a
        // plain certificate upload under the given alias.
        if (selectedOption.equalsIgnoreCase("base64")) {
            Map<String, String> inputs = new HashMap<String, String>();
            inputs.put("alias", alias);
            inputs.put("inputFilePath", upFile.getPath());
            inputs.put("dstPassword", password);
            // Only a ".cer" extension, in any case, goes to the CER/DER path. Every other
            // extension, including none, is sent to the PEM and private key path.
            if (FilenameUtils.getExtension(upFile.getPath()).equalsIgnoreCase(
                    "cer")) {
                Map<String, Object> updateStatus = SystemManager.getSystem(serverIp)
                        .uploadCerOrDerToKS(inputs);
                // The server reports failure through an "exception" key in the returned map rather
                // than by throwing. The key's presence alone fails the upload, and its value
                // becomes the message.
                if (updateStatus.containsKey("exception")) {
                    throw new Exception((String) updateStatus.get("exception"));
                }
            } else {
                // PEM uploads are flagged as possibly holding several entries, so a file with a
                // chain or with both a key and certificates is not cut to its first entry.
                inputs.put("multipleEntries", "true");
                Map<String, Object> updateStatus = SystemManager.getSystem(serverIp)
                        .updatePEMAndPrivateKey(inputs);
                if (updateStatus.containsKey("exception")) {
                    throw new Exception((String) updateStatus.get("exception"));
                }
            }
        } else if (selectedOption.equalsIgnoreCase("base")) {
            Map<String, String> inputs = new HashMap<String, String>();
            inputs.put("alias", alias);
            inputs.put("crtFilePath", upFile.getPath());
            inputs.put("srcstorepass", password);
            // The same uploaded file serves as both the certificate and the key source, and the
            // one password is passed as both source and destination store password.
            inputs.put("keyFilePath", upFile.getPath());
            inputs.put("deststorepass", password);
            Map<String, Object> validatePk12 = SystemManager.getSystem(serverIp)
                    .validatePK12File(upFile.getPath(), password);
            // This is read before the null check below, so a null map fails here. A missing
            // "validPassword" entry makes the unboxing at the password check throw a
            // NullPointerException.
            Boolean validPassword = (Boolean) validatePk12.get("validPassword");
            String keyAliases = "";
            try {
                if (validatePk12 != null
                        && validatePk12.get("keyAliases") != null) {
                    ArrayList<String> keyAliasList = (ArrayList<String>) validatePk12
                            .get("keyAliases");
                    for (String keyAlias : keyAliasList) {
                        try {
                            if (!keyAliases.isEmpty()) {
                                // Aliases are joined with the 0x1f unit separator character rather
                                // than a comma, so an alias holding commas or spaces stays whole.
                                // For example, aliases "a" and "b" become "a", then 0x1f, then
                                // "b", and a single alias gets no separator.
                                keyAliases += (char) 0x1f;
                            }
                            keyAliases += keyAlias;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Set in finally so that "keyAliases" is always present, even as an empty string
                // when the store lists no key aliases or reading them fails.
                inputs.put("keyAliases", keyAliases);
            }
            // The password check comes after the aliases are collected but before anything is
            // written to the keystore. A store that fails validation is never uploaded, and the
            // server's own message is rethrown.
            if (!validPassword) {
                String exception = (String) validatePk12.get("exception");
                throw new Exception(exception);
            }
            SystemManager.getSystem(serverIp).uploadCrtCpmOrKey(inputs);
        } else if (selectedOption.equalsIgnoreCase("p12")) {
            Map<String, String> inputs = new HashMap<String, String>();
            // Unlike "base", this path sends only the source store and its password. The
            // destination keystore is left to the server call.
            inputs.put("srcStorePass", password);
            inputs.put("srcKs", upFile.getPath());
            Map<String, Object> validatePk12 = SystemManager.getSystem(serverIp)
                    .validatePK12File(upFile.getPath(), password);
            Boolean validPassword = (Boolean) validatePk12.get("validPassword");
            String keyAliases = "";
            try {
                if (validatePk12 != null
                        && validatePk12.get("keyAliases") != null) {
                    ArrayList<String> keyAliasList = (ArrayList<String>) validatePk12
                            .get("keyAliases");
                    for (String keyAlias : keyAliasList) {
                        try {
                            if (!keyAliases.isEmpty()) {
                                keyAliases += (char) 0x1f;
                            }
                            keyAliases += keyAlias;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // As in the "base" path, "keyAliases" is always set, possibly empty, before the
                // password check.
                inputs.put("keyAliases", keyAliases);
            }
            // This is the same gate as for "base": a PKCS#12 or PFX file is merged into the JKS
            // only when its password validates.
            if (!validPassword) {
                String exception = (String) validatePk12.get("exception");
                throw new Exception(exception);
            }
            SystemManager.getSystem(serverIp).addPFXorPC12ToJks(inputs);

        } else if (selectedOption.equalsIgnoreCase("jks")) {
            // The uploaded File object itself is passed here, where the other branches pass only
            // its path.
            SystemManager.getSystem(serverIp).addJksOnCluster(upFile, password);
        } else {
            SystemManager.getSystem(serverIp).uploadCertToKeystoreOnCluster(
                    upFile.getPath(), alias);
        }
    }

    /**
     * Add All Certificates Logger
     */
    private void addLogEvent(User user, Account account,
            HttpServletRequest request, File upFile) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        // The user's id is read before the null check on the next lines, so a null user fails
        // here. The "UNKNOWN" fallback below can therefore never take effect.
        userEvent.setUserId(user.getId());
        userEvent.setType("ADD_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "ADD_CERT_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());
        // The file name placeholder is filled only when the name is not blank. With a blank name
        // the message keeps one unfilled placeholder.
        if (StringUtils.isNotBlank(upFile.getName())) {
            dt.setNextPlaceHolder(upFile.getName());
        }
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Add Failed Certificates Logger
     */
    private void addLogEventFailed(User user, Account account,
            HttpServletRequest request, File upFile) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("ADD_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "ADD_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());
        if (StringUtils.isNotBlank(upFile.getName())) {
            dt.setNextPlaceHolder(upFile.getName());
        }
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Post handler for CertJksCreate page. Creates a new JKS on the cluster.
     * 
     * @return ModelAndView
     * @throws Exception
     */
    public ModelAndView createSubmit(HttpServletRequest request,
            HttpServletResponse response, CreateJKSData data) throws Exception {
        // The model is shared by the success redirect and the error view, and fetchServerIp fills
        // it in both cases.
        Map model = new HashMap();

        // get the user and the account
        User _user = (User) sessionMgr.getUser(request);
        Account account = new Account();
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
                .getAccountRefs(request);
        // An account is taken from the session only when exactly one is linked. With zero or
        // several, an empty Account is used, so the log event carries its account id.
        if ((_accounts != null) && (_accounts.size() == 1)) {
            account = _accounts.get(0);
        } else {
            account = new Account();
        }
        // The JKS is created at the path chosen as the new file path, which is copied into the
        // file location before the cluster call.
        data.setFileLocation(data.getNewFilePath());
        try {
            String serverIp = sessionMgr.getServerIp(request);
            SystemManager.getSystem(serverIp).createJksOnCluster(data);
            createLogEvent(_user, account, request, data);
            fetchServerIp(request, model);
        } catch (IOException e) {
            msger.ERR("JKS creation failed", e.getLocalizedMessage());
            createLogEventFailed(_user, account, request, data);
            fetchServerIp(request, model);
            return new ModelAndView(createCertView, model);
        }

        // Success redirects to the certificate manager page instead of rendering a view, so a
        // browser refresh does not submit the creation again.
        return new ModelAndView(
                "redirect:/bridgegate/admin/servmgmt/clstr/certmgr", model);
    }

    /**
     * Create Log Event, assigned to user that started action and account with
     * which the user initially signed on.
     */
    private void createLogEvent(User user, Account account,
            HttpServletRequest request, CreateJKSData data) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("CREATE_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "CREATE_CERT_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        // The key alias is the third placeholder in the localized message, after the user name and
        // the "address/host" pair.
        dt.setNextPlaceHolder(data.getKeyAlias());
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Create Failed Log Event, assigned to user that started action and account
     * with which the user initially signed on.
     */
    private void createLogEventFailed(User user, Account account,
            HttpServletRequest request, CreateJKSData data) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("CREATE_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "CREATE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        dt.setNextPlaceHolder(data.getKeyAlias());
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Restore Log Event, assigned to user that started action and account with
     * which the user initially signed on.
     */
    private void restoreLogEvent(User user, Account account,
            HttpServletRequest request, String fileName) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("RESTORE_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "RESTORE_CERT_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        dt.setNextPlaceHolder(fileName);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Restore Failed Log Event, assigned to user that started action and
     * account with which the user initially signed on.
     */
    private void restoreLogEventFailed(User user, Account account,
            HttpServletRequest request, String fileName) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("RESTORE_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "RESTORE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        dt.setNextPlaceHolder(fileName);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Upload Log Event, assigned to user that started action and account with
     * which the user initially signed on.
     */
    private void uploadLogEvent(User user, Account account,
            HttpServletRequest request, String fileName) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("UPLOAD_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "UPLOAD_CERT_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        dt.setNextPlaceHolder(fileName);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Upload Failed Log Event, assigned to user that started action and account
     * with which the user initially signed on.
     */
    private void uploadLogEventFailed(User user, Account account,
            HttpServletRequest request, File upFile) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("UPLOAD_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "UPLOAD_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        if (StringUtils.isNotBlank(upFile.getName())) {
            dt.setNextPlaceHolder(upFile.getName());
        }
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }


    /**
     * Handler for the TradingPartnerWiz page.
     * 
     * @return ModelAndView
     * @throws CommandExecutionException
     */
    public ModelAndView tpView(HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();

        User _sessionUser = (User) sessionMgr.getUser(request);

        Account _account = null;

        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
                .getAccountRefs(request);
        // This uses the same single-account rule as createSubmit: with zero or several accounts an
        // empty Account is used, and its id is what filters the trading partner rows below.
        if ((_accounts != null) && (_accounts.size() == 1)) {
            _account = _accounts.get(0);
        } else {
            _account = new Account();
        }

        ArrayList<TradingPartnerInfo> accountTPIList = null;

        ArrayList<String> accTradingPartners = new ArrayList<String>();
        accTradingPartners = groupService.getAccTradingPartners(_sessionUser,
                _account, "", LocaleContextHolder.getLocale());

        String actionMode = ServletRequestUtils.getStringParameter(request,
                "actionMode", "");

        String selecteditem = ServletRequestUtils.getStringParameter(request,
                "selecteditem", null);

        String selectedtab = ServletRequestUtils.getStringParameter(request,
                "selectedtab", null);
        // the selected tab kept in the session wins over the request parameter

        HttpSession sess = request.getSession(false);

        if (sess != null) {
            if (sess.getAttribute("selectedtab") != null) {
                selectedtab = (String) sess.getAttribute("selectedtab");
            }
        }

        TradingPartnerPersister tp = TradingPartnerPersister.getInstance();

        // The rows come from the first match in this order: the explicitly selected trading
        // partner, then the first partner of the account, then the group service's full list.
        if (StringUtils.isNotBlank(selecteditem)) {
            accountTPIList = tp.getTradingPartnerListById(selecteditem.trim());
        } else if (CollectionUtils.isNotEmpty(accTradingPartners)) {
            accountTPIList = tp.getTradingPartnerListById(accTradingPartners
                    .get(0));
        } else {
            accountTPIList = groupService.getAccTPIList(_sessionUser,
                    _account, LocaleContextHolder.getLocale());
        }

        // View saved trading partner field key-value pairs for
        // trading partner.
        if (CollectionUtils.isNotEmpty(accTradingPartners)
                && StringUtils.isNotBlank(selectedtab)) {
            if (selectedtab.equalsIgnoreCase("TPKEYS")
                    || actionMode.equalsIgnoreCase("deletetp")) {
                accountTPIList = tp.getTradingPartnerListById(accTradingPartners
                        .get(0));
            }
        }

        ArrayList<TradingPartnerInfo> tpList = new ArrayList<TradingPartnerInfo>();

        // A null list from the lookups would fail here, since only an empty list is allowed for.
        if (accountTPIList.size() > 0) {
            String accountId = _account.getAccountId();
            // Only rows whose account id matches the current account, ignoring case, are kept. A
            // row with a null account id throws here.
            accountTPIList = (ArrayList<TradingPartnerInfo>) accountTPIList
                    .stream()
                    .filter(p -> p.getAccountId().equalsIgnoreCase(accountId))
                    .collect(Collectors.toList());

            for (TradingPartnerInfo tpItem : accountTPIList) {

                // Keeps the first row for each field key and drops later duplicates. The key list
                // is rebuilt for every row, so the cost grows quadratically with the number of
                // rows.
                List<String> fieldKeys = tpList
                        .stream()
                        .map(TradingPartnerInfo::getFieldKey)
                        .collect(Collectors.toList());

                if (!fieldKeys.contains(tpItem.getFieldKey())) {
                    tpList.add(tpItem);
                }
            }
        }
        if (!CollectionUtils.isEmpty(tpList)) {
            // The rows are sorted by field key in natural String order, which is case-sensitive,
            // so "B" sorts before "a".
            Comparator<TradingPartnerInfo> c = (s1, s2) -> s1.getFieldKey()
                    .compareTo(s2.getFieldKey());
            tpList.sort(c);
        }

        ArrayList<TradingPartnerInfo> distTPKeys = new ArrayList<TradingPartnerInfo>();
        List<HashMap<String, List<String>>> distinctTradingPartnerKeysAndSearchableForAccountName = Lists
                .newArrayList();

        try {
            String accntId = _account.getAccountId();
            distinctTradingPartnerKeysAndSearchableForAccountName = groupService
                    .getDistinctTradingPartnerKeysAndSearchableForAccountName(
                            _sessionUser, _account,
                            LocaleContextHolder.getLocale());
            for (Map<String, List<String>> mp : distinctTradingPartnerKeysAndSearchableForAccountName) {
                for (String key : mp.keySet()) {
                    try {
                        List<String> l = mp.get(key);
                        // Each key maps to a list whose first two entries are "Y" or other flags,
                        // compared without regard to case, for the two boolean columns. A list
                        // shorter than two entries throws, is logged at debug level, and only that
                        // key is skipped.
                        TradingPartnerInfo tpi = new TradingPartnerInfo(accntId,
                                key, "", "", "Y".equalsIgnoreCase(l.get(0)),
                                "Y".equalsIgnoreCase(l.get(1)));
                        if (tpi != null) {
                            distTPKeys.add(tpi);
                        }
                    } catch (Exception ex) {
                        Log.debug(this.getClass(),
                                " error getting distinctTradingPartnerKeysAndSearchableForAccountName: "
                                        + ex.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // If fetching the keys fails at all, the keys column is reset to empty rather than
            // left with partly built content.
            distTPKeys = new ArrayList<TradingPartnerInfo>();
        }

        model.put("TRADE_PARTNER_KEYS", distTPKeys);

        model.put("TRADE_PARTNER_VALS", tpList);

        // The same partner list is exposed under two model keys, and the page may read either one.
        model.put("TRADE_PARTNER", accTradingPartners);

        model.put("accTradingPartners", accTradingPartners);

        if (StringUtils.isNotBlank(selectedtab)) {
            model.put("selectedtab", selectedtab);
        } else {
            // With no selected tab from the request or the session, the page opens on the
            // create-new trading partner tab.
            model.put("selectedtab", tabNamesMap.get("CREATENEWTP"));
        }

        if ((selecteditem != null) && (selecteditem.trim().length() > 0)) {
            model.put("selecteditem", selecteditem);

        } else {
            // With no selected item, the values list is replaced with an empty one, even if it was
            // filled from the account's first partner above.
            model.put("selecteditem", "NA");
            model.put("TRADE_PARTNER_VALS", new ArrayList<TradingPartnerInfo>());
        }

        addUserRights(request, model);

        return new ModelAndView(tpView, model);

    }

    /**
     * Add user rights for the trading partner page. Rights are
     * determined based on session such as {ADMIN_RIGHTS}=admin,
     * {TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY}=modifyValue,
     * {TRADING_PARTNER_RIGHTS_VIEW_ONLY}=viewOnly or
     * {TRADING_PARTNER_RIGHTS}=modify
     */
    private void addUserRights(HttpServletRequest request, Map model) {
        User _user = (User) sessionMgr.getUser(request);
        if (null != _user) {
            // The checks run from highest to lowest right and stop at the first match, so a user
            // with several rights gets only the strongest one. A user with none of these rights,
            // or with no session user, gets no "userperm" entry.
            if (_user.hasRight("ADMIN_RIGHTS"))
                model.put("userperm", "admin");
            else if (_user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY"))
                model.put("userperm", "modifyValue");
            else if (_user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY"))
                model.put("userperm", "viewOnly");
            else if (_user.hasRight("TRADING_PARTNER_RIGHTS"))
                model.put("userperm", "modify");
        }
    }

    /**
     * Add user rights for the certificate manager pages. Rights are
     * determined based on session such as
     * {ADMIN_RIGHTS}=admin, {CERT_MGR_RIGHTS}=modify, {CERT_MGR_RIGHTS_ADD}=add,
     * {CERT_MGR_RIGHTS_DELETE}=delete or {CERT_MGR_RIGHTS_VIEW}=view
     */
    private void addCertUserRights(HttpServletRequest request, Map model) {
        User _user = (User) sessionMgr.getUser(request);
        if (null != _user) {
            // Same rule as above: full certificate manager rights come before the narrower add,
            // delete and view rights, and the first match wins.
            if (_user.hasRight("ADMIN_RIGHTS"))
                model.put("userperm", "admin");
            else if (_user.hasRight("CERT_MGR_RIGHTS"))
                model.put("userperm", "modify");
            else if (_user.hasRight("CERT_MGR_RIGHTS_ADD"))
                model.put("userperm", "add");
            else if (_user.hasRight("CERT_MGR_RIGHTS_DELETE"))
                model.put("userperm", "delete");
            else if (_user.hasRight("CERT_MGR_RIGHTS_VIEW"))
                model.put("userperm", "view");
        }
    }

    /**
     * Add user rights for the server configuration pages. Rights are
     * determined based on session such as {ADMIN_RIGHTS}=admin,
     * {SERVER_CONFIG_RIGHTS}=modify or {SERVER_CONFIG_RIGHTS_VIEW}=view
     */
    private void addServerConfigRights(HttpServletRequest request, Map model) {
        User _user = (User) sessionMgr.getUser(request);
        if (null != _user) {
            if (_user.hasRight("ADMIN_RIGHTS"))
                model.put("userperm", "admin");
            else if (_user.hasRight("SERVER_CONFIG_RIGHTS"))
                model.put("userperm", "modify");
            else if (_user.hasRight("SERVER_CONFIG_RIGHTS_VIEW"))
                model.put("userperm", "view");
        }
    }

}
