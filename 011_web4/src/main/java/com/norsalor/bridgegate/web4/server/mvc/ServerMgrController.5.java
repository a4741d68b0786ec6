package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.log.Log;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class ServerMgrController extends ExtMultiActionController {

	private SessionManager sessionMgr;

	private ListBoxInputUtil lbInputUtil;

	private IScheduleService scheduleService;

	private Msger msger;

	/**
	 * Builds the PDC list for the edit dialog from the requested account and data connection.
	 */
	public ModelAndView editPdc(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		try {
			Map model = new HashMap();

			String accountName = (String) request.getAttribute("ACCOUNT_NAME");
			if (accountName != null) {
				try {
					List<PDCWrapper> pdcList = new ArrayList<PDCWrapper>();
					List pds = null;
					if (accountName != null && !"ALL".equalsIgnoreCase(accountName)) {
						String pdcDirection = (String) request.getAttribute("pdcDirection");
						String connName = (String) request.getAttribute("PDC");
						String accountId = null;
						try {
							AdminPersister ap = AdminPersister.getInstance();
							accountId = ap.getAccountIdForAccountName(accountName);
						} catch (Exception e) {
							Log.debug(this.getClass(), " error getting AccountId For AccountName ", e);
						}
						String pdc = BridgegatePersister.getInstance().getDataConnection(accountName, connName, pdcDirection, "\u001f", "\u001e", "\u001d");
						if (pdc != null && !pdc.isEmpty()) {
							try {
								pds = parseDataConnections(accountName, pdc);
							} catch (Exception e) {
								Log.debug(this.getClass(), " error parsing DataConnections ", e);
							}
							if (pds != null && pds.size() == 1) {
								DataConnection dc = (DataConnection) pds.get(0);
								PDCWrapper pdcw = new PDCWrapper(accountId, accountName, dc.getName(), dc.getDirection(), dc, dc.getType());
								if (pdcw != null) {
									User _sessionUser = (User) sessionMgr.getUser(request);
									pdcw.setActiveUser(_sessionUser);
									pdcList.add(pdcw);
								}
							}
						}
					}
					request.setAttribute("PDCLIST", pdcList);
					model.put("PDCLIST", pdcList);
					request.getSession().setAttribute("PDCLIST", pdcList);
				} catch (Exception e) {
					Log.debug(this.getClass(), " error getting PDC List ", e);
				}
			}
		} catch (Exception e) {
			Log.debug(this.getClass(), " listWfs Command Error", e);
			e.printStackTrace();
		}
		return new ModelAndView(getEditPdcView());
	}

	public ModelAndView deleteAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		try {
			TradingPartnerPersister db = TradingPartnerPersister.getInstance();

			String accountKey = (String) request.getAttribute("ACCOUNTKEY");
			String accountName = (String) request.getAttribute("ACCOUNT_NAME");
			accountKey = URLDecoder.decode(accountKey, StandardCharsets.UTF_8.toString());

			boolean success = db.deleteKeyForAccount(accountKey, accountName);

			if (success) {
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_DELETED", LocaleContextHolder.getLocale()));
				dt.setNextPlaceHolder(accountKey);
				msger.INFO(dt.getText(), dt.getText());

				logAccountKeyUserEvent(request, "ACCOUNT_KEY_DELETED");
			} else {
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_DELETING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
				dt.setNextPlaceHolder(accountKey);
				msger.ERR(dt.getText(), dt.getText());
			}

		} catch (Exception e) {
			Log.debug(this.getClass(), " deleteAccountKey Command Error", e);
			e.printStackTrace();
		}
		return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false));
	}

	public ModelAndView newAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();

		try {

			String accountKey = (String) request.getAttribute("ACCOUNTKEY");
			request.setAttribute("ACCOUNTKEY", accountKey);
			model.put("ACCOUNTKEY", accountKey);
			request.getSession().setAttribute("ACCOUNTKEY", accountKey);

			String accountName = (String) request.getAttribute("ACCOUNT_NAME");
			ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
			String accOption = (String) sessionMgr.getAccountOption(request);

  			if (StringUtils.equalsIgnoreCase(accOption, "ALL")) {
  				model.put("ACCOUNTS", lbInputUtil.listDynAccsBox((String) request.getAttribute("AID"), _accounts, true));
  				request.setAttribute("ACCOUNTS", model.get("ACCOUNTS"));
  				request.getSession().setAttribute("ACCOUNTS", model.get("ACCOUNTS"));
			} else { // default to the only account the user has
  				if( (accountName == null || accountName.isEmpty()) && _accounts != null && _accounts.size() == 1 ){
  					accountName = _accounts.get(0).getAccountName();
  				}
  			}
  			request.setAttribute("accOption", accOption);
  			model.put("accOption", accOption);
			request.getSession().setAttribute("accOption", accOption);

			request.setAttribute("ACCOUNT_NAME", accountName);
			model.put("ACCOUNT_NAME", accountName);
			request.getSession().setAttribute("ACCOUNT_NAME", accountName);

			String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
			request.setAttribute("ACCOUNTVALUE", accountValue);
			model.put("ACCOUNTVALUE", accountValue);
			request.getSession().setAttribute("ACCOUNTVALUE", accountValue);

			String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
			request.setAttribute("ACCOUNTFIELDID", accountFldId);
			model.put("ACCOUNTFIELDID", accountFldId);
			request.getSession().setAttribute("ACCOUNTFIELDID", accountFldId);

			String mode = "NEW";

			request.setAttribute("MODE", mode);
			model.put("MODE", mode);
			request.getSession().setAttribute("MODE", mode);

			ArrayList<HashMap<String, String>> newKeys = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("", "");
			newKeys.add(map);
			model.put("newKeys", newKeys);

		} catch (Exception e) {
			Log.debug(this.getClass(), " newAccountKey Command Error", e);
			e.printStackTrace();
		}

		return new ModelAndView(getNewAccountKeyView(), model);
	}

	public ModelAndView saveAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();

		try {
			String accountName = (String) request.getAttribute("ACCOUNT_NAME");
			TradingPartnerPersister db = TradingPartnerPersister.getInstance();

			String mode = (String) request.getAttribute("MODE");
			String activeName = (String) request.getSession(true).getAttribute("ACTIVE_ACCOUNT_NAME");

			if ("EDIT".equals(mode)) {
				String accountKey = (String) request.getAttribute("ACCOUNTKEY");
				String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
				String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
				try {
					// GET EXISTING FIELD & VALUE TO COMPARE

					TradingPartnerInfo accountData = db.getTradingPartnerInfoById(accountFldId);

					if (accountData != null && accountKey != null && !accountKey.isEmpty() && !accountKey.equals(accountData.getFieldKey())) {
						Boolean isKeyAlreadyExists = checkAccountKeyAlreadyExistsForAccount(db, accountName, accountKey);
						if (isKeyAlreadyExists) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.ERR(dt.getText(), dt.getText());
							return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false), model);
						}

						boolean renamed = db.renameKeyForAccount(accountKey, accountData.getFieldKey(), accountName);

						if (renamed) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_RENAMED", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.INFO(dt.getText(), dt.getText());

							logAccountKeyUserEvent(request, "ACCOUNT_KEY_MODIFIED");
						} else {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_RENAMING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.ERR(dt.getText(), dt.getText());
						}
					}

					if (accountData != null && accountValue != null && !accountValue.equals(accountData.getFieldValue())) {
						boolean success = db.updateValueForAccountKey(accountKey, accountValue, accountName);

						if (success) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_UPDATED", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.INFO(dt.getText(), dt.getText());

							logAccountKeyUserEvent(request, "ACCOUNT_KEY_MODIFIED");

						} else {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_UPDATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.ERR(dt.getText(), dt.getText());
						}
					}
				} catch (Exception e) {
					Log.debug(this.getClass(), " saveAccountKey EDIT mode Command Error", e);
					e.printStackTrace();
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_SAVING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
					dt.setNextPlaceHolder(accountKey);
					msger.INFO(dt.getText(), dt.getText());
				}
			} else if ("NEW".equals(mode)) {
				String formAccountName = request.getParameter("accountOptions");
				if (formAccountName == null) {
					formAccountName = accountName;
				}
				try {
					Enumeration enumer = request.getParameterNames();
					while (enumer.hasMoreElements()) {
						String key = (String) enumer.nextElement();
						if (key.startsWith("NEW_ACCOUNT_KEY")) {

							// the row index is whatever follows the "NEW_ACCOUNT_KEY" prefix
							String rowIndex = (key != null && key.length() > 15) ? key.substring(15) : "";
							String fieldKey = ServletRequestUtils.getStringParameter(request, "NEW_ACCOUNT_KEY" + rowIndex, null);
							String fieldValue = ServletRequestUtils.getStringParameter(request, "NEW_ACCOUNT_VALUE" + rowIndex, null);

							if (fieldKey != null && !fieldKey.isEmpty()) {
								boolean success = false;
								Boolean isKeyAlreadyExists = checkAccountKeyAlreadyExistsForAccount(db, formAccountName, fieldKey);
								if (isKeyAlreadyExists) {
									DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
									dt.setNextPlaceHolder(fieldKey);
									msger.ERR(dt.getText(), dt.getText());
									continue;
								}

								boolean created = db.createNewKeyForAccount(fieldKey, formAccountName);

								if (fieldValue != null && !fieldValue.isEmpty()) {
									success = db.updateValueForAccountKey(fieldKey, fieldValue, formAccountName);
								}

								if (created) {
									if (fieldValue != null && !fieldValue.isEmpty() && !success) {
										DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
										dt.setNextPlaceHolder(fieldKey);
										msger.ERR(dt.getText(), dt.getText());
										continue;
									}
									DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_CREATED", LocaleContextHolder.getLocale()));
									dt.setNextPlaceHolder(fieldKey);
									msger.INFO(dt.getText(), dt.getText());
									ArrayList<String> vars = new ArrayList<String>();
									vars.add(fieldKey);
									logAccountKeyUserEvent(request, "ACCOUNT_KEY_ADDED", vars);
								} else {
									DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
									dt.setNextPlaceHolder(fieldKey);
									msger.ERR(dt.getText(), dt.getText());
								}
							}
						}
					}
				} catch (Exception e) {
					Log.debug(this.getClass(), " saveAccountKey NEW mode Command Error", e);
					e.printStackTrace();
					msger.INFO(LocalizedText.getLocalizedString("ERR_SAVING_NEW_ACCOUNTKEY", LocaleContextHolder.getLocale()), LocalizedText.getLocalizedString("ERR_SAVING_NEW_ACCOUNTKEY", LocaleContextHolder.getLocale()));
				}
			}

		} catch (Exception e) {
			Log.debug(this.getClass(), " saveAccountKey Command Error", e);
			e.printStackTrace();
		}
		return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false), model);
	}

	private Boolean checkAccountKeyAlreadyExistsForAccount(TradingPartnerPersister db, String formAccountName, String fieldKey) {
		String accountId = db.getAccountIdForAccountName(formAccountName);
		TradingPartnerInfo accountKeysAndFields = db.getAccountKeysAndFields(accountId, fieldKey);
		return null == accountKeysAndFields ? false : true;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map updateSchedulerStatus(HttpServletRequest request, boolean status) throws CommandExecutionException {

		Map model = new HashMap();

		if (status) {
			scheduleService.startBridgeGateScheduler(LocaleContextHolder.getLocale());
		} else {
			scheduleService.stopBridgeGateScheduler(LocaleContextHolder.getLocale());
		}

		model.put("STATUS", status);

		request.getSession().setAttribute("SCHEDULER_ACTIVE", scheduleService.schedulerStatus(LocaleContextHolder.getLocale()));

		return model;
	}

}
