package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;

/**
 * Handles trading partners and their keys: creating, copying, renaming and deleting
 * trading partners, and changing key values.
 */
public class ServerMgrController extends ExtMultiActionController {


    private IGroupService groupService;

    private SessionManager sessionMgr;
    private Msger msger;


    /**
     * Returns false only when both values are null, or both are non-null and equal ignoring case.
     * Any other case, including an exception thrown while reading the values, counts as changed.
     */
    private boolean isValueChanged(TradingPartnerInfo accntInnerTPI,
                                   TradingPartnerInfo tpi) {
        // Starts as true so that a failure inside the try reports a change.
        boolean retval = true;

        try {
            if (accntInnerTPI.getFieldValue() == null
                    && tpi.getFieldValue() == null) {
                retval = false;
            } else if (
                    accntInnerTPI.getFieldValue() != null
                            && tpi.getFieldValue() != null
                            && accntInnerTPI.getFieldValue().equalsIgnoreCase(tpi.getFieldValue())) {
                retval = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retval;
    }

    /**
     * Returns (true, "") when account name, trading partner id and field key are all non-null and
     * non-empty. Otherwise it returns false with the missing field names, e.g. "account,
     * field_key" when only the trading partner id is set.
     */
    private Tuple2<Boolean, String> isValidTPI(TradingPartnerInfo tpi) {
        Tuple2<Boolean, String> retval = new Tuple2<Boolean, String>(false, "");
        try {
            if (tpi != null
                    && tpi.getAccountName() != null && !tpi.getAccountName().isEmpty()
                    && tpi.getTradingPartnerId() != null && !tpi.getTradingPartnerId().isEmpty()
                    && tpi.getFieldKey() != null && !tpi.getFieldKey().isEmpty()) {
                retval = new Tuple2<Boolean, String>(true, "");
            } else {
                // Names are always added in the fixed order account, trading_partner, field_key,
                // separated by ", ".
                StringBuilder missing = new StringBuilder();
                if (tpi.getAccountName() == null || tpi.getAccountName().isEmpty()) {
                    missing.append("account");
                }
                if (tpi.getTradingPartnerId() == null || tpi.getTradingPartnerId().isEmpty()) {
                    if (!missing.isEmpty()) {
                        missing.append(", ");
                    }
                    missing.append("trading_partner");
                }
                if (tpi.getFieldKey() == null || tpi.getFieldKey().isEmpty()) {
                    if (!missing.isEmpty()) {
                        missing.append(", ");
                    }
                    missing.append("field_key");
                }
                retval = new Tuple2<Boolean, String>(false, missing.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retval;
    }


    /**
     * Runs the trading partner action named by actionMode, compared ignoring case. The modes are
     * distinct strings, so at most one branch runs. An unknown mode only fills the model.
     */
    private void createOrEditTP(HttpServletRequest request, Account account, String actionMode, Map model)
            throws CommandExecutionException {

        Account _account = null;

        String accountId = account.getAccountId();
        // newTP and selTradingPrtnr both come from "usrInput", so they start out equal. Each is
        // null when the parameter is absent.
        String newTP = ServletRequestUtils.getStringParameter(request, "usrInput", null);
        String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "usrInput", null);
        ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();
        ArrayList<String> selTP = new ArrayList<String>();
        User _sessionUser = (User) sessionMgr.getUser(request);

        // If the lookup throws, _account stays null and that null is passed to the chosen handler.
        try {
            _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (actionMode.equalsIgnoreCase("createnewtp")) {
            createTP(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
            ServletRequestUtils.getStringParameter(request, "selecteditem", null);
            // Sets the new name as the selected item, so the view can select the partner that was
            // just created.
            request.setAttribute("selecteditem", newTP);
        }

        if (actionMode.equalsIgnoreCase("renametp")) {
            renameTp(request, _account, newTP, selTradingPrtnr, _sessionUser);
        }

        if (actionMode.equalsIgnoreCase("copytp")) {
            createTPfromCopy(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
        }

        if (actionMode.equalsIgnoreCase("deletetp")) {
            String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            deleteTp(request, _account, selectedTp, _sessionUser, accountId);
        }

        // Filled for every mode, including modes that matched no branch.
        model.put("actionMode", actionMode);
        model.put("_sessionUser", _sessionUser);
        request.setAttribute("_sessionUser", _sessionUser);

    }

    /**
     * Creates newTP first and then copies every key of the source partner, named by "selectedTp",
     * onto it. TP_NAME is replaced by the new name. Non-null values are trimmed, and null values
     * are written as null.
     */
    private void createTPfromCopy(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr, ArrayList<TradingPartnerInfo> selectedTPIs, ArrayList<String> selTP, User _sessionUser) {
        createTP(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
        TradingPartnerPersister db = TradingPartnerPersister.getInstance();
        String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
        ArrayList keys = db.getKeysForSpecificTradingPartner(selectedTp, _account.getAccountName());
        for (int i = 0; i < keys.size(); i++) {
            HashMap hm = (HashMap) keys.get(i);
            Iterator it = hm.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = (String) hm.get(key);
                // Without this, the copy would carry the source partner's name in its TP_NAME key.
                if ("TP_NAME".equalsIgnoreCase(key)) {
                    value = newTP;
                }
                if (value != null) {
                    value = value.trim();
                }
                db.updateValueForSpecificTradingPartnerKey(key, value, newTP, _account.getAccountName());
            }
        }
    }

    /**
     * Runs the key action named by actionMode, compared ignoring case. "renametpkey" and
     * "submitKeyChanges" make the same call. The key is read from "selectedTp" for those two modes
     * and from "selectedTpKey" for deletion.
     */
    private void createOrEditTPKey(HttpServletRequest request, Account account, String actionMode)
            throws CommandExecutionException {

        User _sessionUser = (User) sessionMgr.getUser(request);

        Account _account = null;
        ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();

        String accountId = account.getAccountId();
        ArrayList<String> accTradingPartners = new ArrayList<String>();
        ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();

        try {
            _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (actionMode.equalsIgnoreCase("createnewtpkey")) {
            String newTP = ServletRequestUtils.getStringParameter(request, "usrInput", null);
            createTPKey(request, _account, accountTPIList, newTP, accTradingPartners, _sessionUser);
        }

        if (actionMode.equalsIgnoreCase("renametpkey")) {
            String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            submitTpKeyChanges(request, _account, selectedTPIs, selectedTpKey, accountTPIList, accTradingPartners);
        }

        if (actionMode.equalsIgnoreCase("submitKeyChanges")) {
            String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            submitTpKeyChanges(request, _account, selectedTPIs, selectedTpKey, accountTPIList, accTradingPartners);
        }

        if (actionMode.equalsIgnoreCase("submitKeyValueChanges")) {
            submitTpKeyValueChanges(request, _account, accTradingPartners, accountTPIList);
        }
        if (actionMode.equalsIgnoreCase("deletetpkey")) {
            String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTpKey", null);
            deleteTpKey(request, _account, accountId, selectedTpKey, _sessionUser, accTradingPartners, accountTPIList);
        }


    }

    /**
     * Saves every changed key value of the trading partner named by "selectedTp". Each value comes
     * from a parameter named "NEW_TP_KEY_VAL" plus the field id; for field id 17 that is
     * "NEW_TP_KEY_VAL17". A value counts as changed when exactly one side is null, or when the
     * trimmed values differ case-sensitively. Rows of other trading partners are never touched.
     */
    private void submitTpKeyValueChanges(HttpServletRequest request, Account _account, ArrayList<String> accTradingPartners, ArrayList<TradingPartnerInfo> accountTPIList) {
        ArrayList<String> selTP = new ArrayList<String>();
        String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
        String accountName = _account.getAccountName();
        selTP.add(selTradingPrtnr);
        User _sessionUser = (User) sessionMgr.getUser(request);

        try {
            // This reassigns only the local parameter; the caller's list is not changed.
            accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
            boolean tpUniquenessErrorExists = false;
            for (int idx = 0; idx < accountTPIList.size(); idx++) {
                TradingPartnerInfo tpiOrig = accountTPIList.get(idx);
                String tpiId = tpiOrig.getAccountFieldId();
                String newTPKeyVal = request.getParameter("NEW_TP_KEY_VAL" + tpiId);
                String fieldKey = tpiOrig.getFieldKey();
                if (((tpiOrig.getFieldValue() == null && newTPKeyVal != null)
                        ||
                        (tpiOrig.getFieldValue() != null && newTPKeyVal == null)
                        ||
                        (tpiOrig.getFieldValue() != null && newTPKeyVal != null &&
                                !newTPKeyVal.trim().equals(tpiOrig.getFieldValue().trim())))
                        && selTradingPrtnr.equalsIgnoreCase(tpiOrig.getTradingPartnerId())) {

                    //check if unique value is allowed
                    String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), newTPKeyVal, tpiOrig.getTradingPartnerId(), LocaleContextHolder.getLocale());

                    // A null result means the value may be stored. Any other result is the reason
                    // it was refused.
                    if (checkResult == null) {

                        boolean success = groupService.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tpiOrig.getTradingPartnerId(), accountName, LocaleContextHolder.getLocale());

                        if (success) {
                            // A failed audit entry is only logged and does not undo the update
                            // that was already saved.
                            try {
                                ArrayList variables = new ArrayList();
                                variables.add(fieldKey);
                                variables.add("VALUE");
                                variables.add(tpiOrig.getFieldValue());
                                variables.add(newTPKeyVal);
                                variables.add(accountName);
                                variables.add(tpiOrig.getTradingPartnerId());
                                groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);

                            } catch (Throwable th) {
                                Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
                            }
                        }

                    } else {

                        // The localized header is sent once, before the first refusal. Each
                        // refusal then adds its own reason, cut to 750 characters for display.
                        if (!tpUniquenessErrorExists) {
                            msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
                        }
                        tpUniquenessErrorExists = true;
                        msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    private void editTPKeyAndValue(HttpServletRequest request, Account account, String actionMode)
        throws CommandExecutionException {

    	User _sessionUser = (User) sessionMgr.getUser(request);

        Account _account = null;

        String accountId = account.getAccountId();
        ArrayList<String> selTP = new ArrayList<String>();
        ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
        ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();

        try {
            _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (actionMode.equalsIgnoreCase("submitKeyValueChanges")) {
            String selTPKeyAndVal = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            modifyTPKeyAndValue(request, _account, _sessionUser, selTP, accountTPIList, selTPKeyAndVal, selectedTPIs);
        }

    }

    /**
     * Works like submitTpKeyValueChanges, except that trimmed values are compared ignoring case,
     * so a change in letter case alone is not saved. Afterwards it refills selectedTPIs with the
     * rows whose id matches the selection exactly, including case.
     */
    private void modifyTPKeyAndValue(HttpServletRequest request, Account _account, User _sessionUser, ArrayList<String> selTP, ArrayList<TradingPartnerInfo> accountTPIList, String selTPKeyAndValue, ArrayList<TradingPartnerInfo> selectedTPIs) throws CommandExecutionException {
        String accountName = _account.getAccountName();

        selTP.add(selTPKeyAndValue);
        try {
            accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
            boolean tpUniquenessErrorExists = false;
            for (int idx = 0; idx < accountTPIList.size(); idx++) {
                TradingPartnerInfo tpiOrig = accountTPIList.get(idx);
                String tpiId = tpiOrig.getAccountFieldId();
                String newTPKeyVal = request.getParameter("NEW_TP_KEY_VAL" + tpiId);
                String fieldKey = tpiOrig.getFieldKey();
                if (((tpiOrig.getFieldValue() == null && newTPKeyVal != null)
                        ||
                        (tpiOrig.getFieldValue() != null && newTPKeyVal == null)
                        ||
                        (tpiOrig.getFieldValue() != null && newTPKeyVal != null &&
                                !newTPKeyVal.trim().equalsIgnoreCase(tpiOrig.getFieldValue().trim())))
                        && selTPKeyAndValue.equalsIgnoreCase(tpiOrig.getTradingPartnerId())) {

                    //check if unique value is allowed
                    String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), newTPKeyVal, tpiOrig.getTradingPartnerId(), LocaleContextHolder.getLocale());

                    if (checkResult == null) {

                        boolean success = groupService.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tpiOrig.getTradingPartnerId(), accountName, LocaleContextHolder.getLocale());

                        if (success) {
                            try {
                                ArrayList variables = new ArrayList();
                                variables.add(fieldKey);
                                variables.add("VALUE");
                                variables.add(tpiOrig.getFieldValue());
                                variables.add(newTPKeyVal);
                                variables.add(accountName);
                                variables.add(tpiOrig.getTradingPartnerId());
                                groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);

                            } catch (Throwable th) {
                                Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
                            }
                        }

                    } else {

                        if (!tpUniquenessErrorExists) {
                            msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
                        }
                        tpUniquenessErrorExists = true;
                        msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
                    }

                }
            }
        } catch (Exception e) {
        }

        // selTP now holds the same id twice, once from each add.
        selTP.add(selTPKeyAndValue);
        try {
            accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
            Iterator itr = accountTPIList.iterator();
            while (itr.hasNext()) {
                TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
                String tpname = tpi.getTradingPartnerId();
                if (tpname != null && tpname.length() > 0 && selTPKeyAndValue.equals(tpname)) {
                    selectedTPIs.add(tpi);
                }
            }
        } catch (Exception e) {
            // Only the local list is reset; rows already added to selectedTPIs stay.
            accountTPIList = new ArrayList<TradingPartnerInfo>();
        }


    }

    /**
     * A null or empty selection does nothing. The account is loaded again before the delete, and a
     * failed delete is printed rather than thrown.
     */
    private void deleteTp(HttpServletRequest request, Account _account, String selTradingPrtnr, User _sessionUser, String accountId) throws CommandExecutionException {
        if (selTradingPrtnr != null && selTradingPrtnr.length() > 0) {
            try {
                _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
                groupService.deleteAccountTP(_sessionUser, _account, selTradingPrtnr, LocaleContextHolder.getLocale());
                try {
                    ArrayList variables = new ArrayList();
                    variables.add(selTradingPrtnr);
                    // Logged only after deleteAccountTP returns without throwing.
                    groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_DELETED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                } catch (Throwable th) {
                    Log.info(this.getClass(), "unable to write Trading Partner Delete userevent entry. error: " + th.getMessage());
                }
            } catch (CommandExecutionException e) {
                e.printStackTrace();
            }


        }
    }


    private void deleteTpKey(HttpServletRequest request, Account _account, String accountId, String selTPKey, User _sessionUser, ArrayList<String> accTradingPartners, ArrayList<TradingPartnerInfo> accountTPIList) throws CommandExecutionException {

        if (selTPKey != null && selTPKey.length() > 0) {
            try {
                _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());

                // Removes the key from every trading partner of the account, not only the selected
                // one.
                boolean success = groupService.deleteKeyForAllTradingPartnersInAccount(_sessionUser, selTPKey, _account.getAccountName(), LocaleContextHolder.getLocale());

                if (success) {
                    try {
                        ArrayList variables = new ArrayList();
                        variables.add(selTPKey);
                        groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_DELETED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                    } catch (Throwable th) {
                        Log.info(this.getClass(), "unable to write Trading Partner Key Delete userevent entry. error: " + th.getMessage());
                    }
                }

            } catch (Exception e) {
            }
            try {
                // These reloads assign only local parameters, so the caller's lists are unchanged.
                accountTPIList = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser, _account, LocaleContextHolder.getLocale());
            } catch (Exception e) {
                accountTPIList = new ArrayList<TradingPartnerInfo>();
            }

            // Generate the List containing the Trading Partners for the account
            try {
                accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "", LocaleContextHolder.getLocale());
            } catch (Exception e) {
                accTradingPartners = new ArrayList<String>();
            }


        }

    }

    /**
     * Renames the partner named by "selectedTp" to newTP. Only on success does it set the renamed
     * partner's TP_NAME value and write the audit entry. Each of those steps logs its own failure
     * without affecting the other.
     */
    private void renameTp(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr, User _sessionUser) {

        String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);

        try {
            boolean success = groupService.renameAccountTP(_sessionUser, _account, selectedTp, newTP, LocaleContextHolder.getLocale());
            if (success) {

                try {//update TP_NAME for the account
                    // The lookup uses the new id, because the rename has already happened.
                    List<TradingPartnerInfo> accountTPIList = TradingPartnerPersister.getInstance().getTradingPartnerListById(newTP);
                    if (accountTPIList != null && !accountTPIList.isEmpty()) {
                        TradingPartnerInfo tpi = null;
                        for (TradingPartnerInfo aTpi : accountTPIList) {
                            // Only the first TP_NAME row found is used.
                            if ("TP_NAME".equalsIgnoreCase(aTpi.getFieldKey().trim())) {
                                tpi = aTpi;
                                break;
                            }
                        }
                        if (tpi != null && tpi.getTradingPartnerId() != null && !tpi.getTradingPartnerId().isEmpty()) {
                            TradingPartnerPersister.getInstance().updateValueForSpecificTradingPartnerKey("TP_NAME", newTP, tpi.getTradingPartnerId(), _account.getAccountName());
                        }
                    }

                } catch (Throwable th) {
                    Log.info(this.getClass(), "unable to update TP_NAME for Trading Partner. error: " + th.getMessage());
                }

                try {//write user audit event
                    ArrayList variables = new ArrayList();
                    // selTradingPrtnr holds the "usrInput" value, so the entry records the new
                    // name.
                    variables.add(selTradingPrtnr);
                    groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                } catch (Throwable th) {
                    Log.info(this.getClass(), "unable to write Trading Partner Modify userevent entry. error: " + th.getMessage());
                }


            }
        } catch (CommandExecutionException e) {

        }
    }


    /**
     * Does nothing when newTP is null or empty. On success it adds newTP to selTP and fills
     * selectedTPIs with the account rows whose id equals newTP exactly.
     */
    private void createTP(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr, ArrayList<TradingPartnerInfo> selectedTPIs, ArrayList<String> selTP, User _sessionUser) {
        if (newTP != null && newTP.length() > 0) {
            try {
                boolean success = groupService.createAccountTP(_sessionUser, _account, newTP, LocaleContextHolder.getLocale());
                if (success) {
                    try {
                        ArrayList variables = new ArrayList();
                        // Logged before the reassignment below, so the entry records the incoming
                        // selTradingPrtnr value.
                        variables.add(selTradingPrtnr);
                        groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_ADDED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                    } catch (Throwable th) {
                        Log.info(this.getClass(), "unable to write Trading Partner Add userevent entry. error: " + th.getMessage());
                    }
                    // From here on, newTP is the selection used for matching rows.
                    selTradingPrtnr = newTP;
                    selTP.add(selTradingPrtnr);

                    // Generate the List containing the Trading Partner details
                    try {

                        ArrayList<TradingPartnerInfo> accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());

                        // Generate the list of selected TPs
                        Iterator itr = accountTPIList.iterator();
                        while (itr.hasNext()) {
                            TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
                            String tpname = tpi.getTradingPartnerId();
                            if (tpname != null && tpname.length() > 0) {
                                if (selTradingPrtnr.equals(tpname)) {
                                    selectedTPIs.add(tpi);
                                }
                            }
                        }
                    } catch (Exception e) {
                        new ArrayList<TradingPartnerInfo>();
                    }
                }
            } catch (CommandExecutionException e) {
                e.printStackTrace();
            }
        }
    }


}
