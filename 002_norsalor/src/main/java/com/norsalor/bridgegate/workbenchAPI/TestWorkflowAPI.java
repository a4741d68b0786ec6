package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.cache.AccountCache;
import com.norsalor.bridgegate.cache.CacheManager;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.debug.DebugSession;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TestWorkflowAPI extends BaseAPI {

	@Override
	public String handleRequest() {
		String json = "";
		String action = request.get("action");

		if (this.userSession == null) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}

		String account = request.get("account");
		String user = request.get("user");

		try {
			if ("get_test_workflow_state".equals(action)) {
				DebugSession dsess = userSession.getDebugSession();
				if (dsess == null) {
					json = getErrorJSON("Debug session terminated. Rerun the test.");
				} else {
					json = new WorkFlowTemplateMaintenance(maxUserData * 1024).getTemplateJSON(dsess.getWorkflow().getWfGroup(), dsess.getWorkflow(),
							dsess.getCurrentState(), dsess.getTestingSession().getBreakPointString());
				}

			} else if ("start_test_workflow_debug".equals(action)) {

				// Remember the group and workflow selection so we can return to this screen
				String wfGroupName = request.get("workflow_group_name");
				String workflowName = request.get("workflow_name");

				try {
					Preferences prefs = Preferences.of("/bridgegate/workbench/" + (String) request.get("user") + "/TestWorkflow");
					prefs.put("SELECTED_GROUP", wfGroupName != null ? wfGroupName : "");
					prefs.put("SELECTED_WORKFLOW", workflowName != null ? workflowName : "");
				} catch (Exception e) {
					Log.exception(getClass(), e);
				}

				DebugSession dsess = userSession.getDebugSession();
				if (dsess != null) {
					userSession.cancelPreviousDebug(dsess);
				}

				Workflow wf = BridgeGateController.getInstance().getWorkflowForDebug(user, account, wfGroupName, workflowName);
				dsess = new DebugSession(this.userSession.getSessionId(), wf);
				dsess.setWorkflow(wf);
				wf.setArchiveTransactionDataAllItems(true);
				userSession.setDebugSession(dsess);
				if (currentAccount != null && account.equals(currentAccount.getAccountName())) {
					dsess.setAccount(currentAccount);
				} else {
					Account newAccount = new Account(account);
					dsess.setAccount(newAccount);
				}

				// In server mode the account data is reloaded for every debug test
				boolean serverMode = BridgeGateController.getInstance().isServerMode();

				if (serverMode) {
					Account refreshedAccount = this.refreshAccountComprehensive(account);
					dsess.setAccount(refreshedAccount);

				}

				dsess.setUser(user);
				String breakpoints = "";
				if (request.get("breakpoints") != null) {
					breakpoints = URLDecoder.decode(request.get("breakpoints"), "UTF-8");
					dsess.getTestingSession().setBreakPoint(breakpoints);
					dsess.getTestingSession().setBreakPointString(breakpoints);

				} else {
					// here its null
					dsess.getTestingSession().setBreakPointString("");
					dsess.getTestingSession().setBreakPoint(null);
				}

				Preferences prefs = Preferences.of("/bridgegate/client/11.0/TestCommunicationSash");
				if (wfGroupName != null && wfGroupName.length() > 0) {
					prefs.put("SELECTED_GROUP", wfGroupName);
				}
				if (workflowName != null && workflowName.length() > 0) {
					prefs.put("SELECTED_WORKFLOW", workflowName);
				}

				// create transaction links between the parent and the called workflows

				if (wf.getWfSession() != null && wf.getWfSession().getTransaction() != null) {

					Transaction trans = wf.getWfSession().getTransaction();

					if (trans.getTransactionLinks() != null && trans.getTransactionLinks().isEmpty()) {

						String parentTransId = trans.getTransactionId();

						// Get all CallWorkflow items from parent workflow
						for (com.norsalor.bridgegate.workflow.CallWorkflow cw : wf.getAllCallWorkflowItems()) {
							Workflow calledWf = cw.getCalledWf();
							if (calledWf != null && calledWf.getWfSession() != null && calledWf.getWfSession().getTransaction() != null) {
								Transaction childTrans = calledWf.getWfSession().getTransaction();

								if (calledWf.getWfSession().logWorkflow()) {
									// Create bidirectional links
									childTrans.addTransactionLink(new TransactionLink(childTrans.getTransactionId(), parentTransId, cw.getId(),
											TransactionLink.PARENT, System.currentTimeMillis()));
									childTrans.addTransactionLink(new TransactionLink(parentTransId, childTrans.getTransactionId(), calledWf.getId(),
											TransactionLink.SUBWORKFLOW, System.currentTimeMillis()));

									// Save the transaction links

									try {
										WorkFlowPersister.getInstance().saveTransactionItem(childTrans, calledWf.getWfSession());
										if (calledWf.getWfSession().logWorkflow()) {
											WorkFlowPersister.getInstance().saveWorkFlowItem(calledWf);
										}

										Log.debug(wf.getWfKey(), this.getClass(), "Created transaction links for workflow: " + calledWf.getName() + " Parent: "
												+ parentTransId + " Child: " + childTrans.getTransactionId());

									} catch (Exception e) {

										Log.warn(wf.getWfKey(), this.getClass(), "Error saving Transaction Links for workflow: " + calledWf.getName(), e);
									}
								}
							}
						}
					}
				}

				dsess.setUiEvent("START_WF");
				json = new WorkFlowTemplateMaintenance().getTemplateJSON(dsess.getWorkflow().getWfGroup(), dsess.getWorkflow(), dsess.getCurrentState(),
						breakpoints);
				wf.updateBreakPoints(dsess.getTestingSession().getBreakPoints());
				dsess.setName("DEBUG_THREAD_" + user); // Set thread name for easier identification in logs

				dsess.start();

			} else if ("test_workflow_action".equals(action)) {

				String breakpoints = request.get("breakpoints");
				if (breakpoints != null) {
					breakpoints = URLDecoder.decode(breakpoints, "UTF-8");
				}
				DebugSession dsess = userSession.getDebugSession();
				boolean setPausedFalse = false;
				if (dsess == null) {
					json = getErrorJSON("Debug session terminated. Rerun the test.");
				} else {
					dsess.isTestByTemplateFromTestByWorkflow = false;
					dsess.setStepForward(false);
					String bptype = request.get("type") == null ? "body" : request.get("type");
					String debug_action = request.get("debug_action");
					if (debug_action != null && debug_action.equalsIgnoreCase("STEP")) {

						dsess.getTestingSession().setBreakPointString(breakpoints);
						dsess.getTestingSession().setCurrentBreakPoint(null);
						setPausedFalse = true;
						dsess.setStepForward(true);

						breakpoints = "{ \"breakpoint\": [{ \"breakpoint_type\":\"workflow\", \"break_on\":\"STEP\"}]}";

					}
					if (debug_action != null && debug_action.equalsIgnoreCase("RESUME")) {
						dsess.getTestingSession().setBreakPointString(breakpoints);
						dsess.getTestingSession().setCurrentBreakPoint(null);
						setPausedFalse = true;
					}

					if (debug_action != null && debug_action.equalsIgnoreCase("STOP")) {
						dsess.getTestingSession().setCurrentBreakPoint(null);

						setPausedFalse = true;
						userSession.cancelPreviousDebug(dsess);
					}

					if (debug_action != null && debug_action.equalsIgnoreCase("PAUSE")) {
						dsess.getTestingSession().setBreakPointString(breakpoints);
						dsess.getTestingSession().setCurrentBreakPoint(null);
						breakpoints = "{ \"breakpoint\": [{ \"breakpoint_type\":\"workflow\", \"break_on\":\"STEP\"}]}";
					}

					if (debug_action != null && debug_action.equalsIgnoreCase("STEPIN")) {
						dsess.getTestingSession().setBreakPointString(breakpoints);
						dsess.getTestingSession().setCurrentBreakPoint(null);
						dsess.isTestByTemplateFromTestByWorkflow = true;
						setPausedFalse = true;
						breakpoints = "{ \"breakpoint\": [{ \"breakpoint_type\":\"STEPIN\", \"break_on\":\"TRANSLATE\"}]}";
					}

					if (debug_action != null && debug_action.equalsIgnoreCase("STEPOUT")) {

						dsess.getTestingSession().setCurrentBreakPoint(null);
						setPausedFalse = true;
						dsess.setStepForward(true);
						dsess.isTestByTemplateFromTestByWorkflow = false;
						breakpoints = "{ \"breakpoint\": [{ \"breakpoint_type\":\"workflow\", \"break_on\":\"STEP\"}]}";

					}

					Log.debug(this.getClass(), user + " Setting breakpoints:" + breakpoints);
					dsess.getTestingSession().setBreakPoint(breakpoints);

					if (dsess.getWorkflow() != null) {
						dsess.getWorkflow().updateBreakPoints(dsess.getTestingSession().getBreakPoints());
					}

					dsess.setUiEvent(debug_action);
					if (setPausedFalse) {
						dsess.setPaused(false);
					}

					json = new WorkFlowTemplateMaintenance(maxUserData * 1024).getTemplateJSON(dsess.getWorkflow().getWfGroup(), dsess.getWorkflow(), dsess.getCurrentState(),
							dsess.getTestingSession().getBreakPointString());
				}
			}

			return json;
		}

		catch (Exception e) {
			Log.debug(TestWorkflowAPI.class, action + ": " + e.getMessage());
			json = this.getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
		return json;
	}

	/**
	 * Reloads the trading partner data and the account cache for the given
	 * account.
	 *
	 * @param accountName The account name to refresh cache for
	 * @return Account object with refreshed cache data
	 */
	private Account refreshAccountComprehensive(String accountName) {
		Account account = new Account(accountName);
		System.out.println("<TestWorkflowAPI> Request Account object for " + accountName);

		try {
			// Get AdminPersister instance for database operations
			AdminPersister adminPersister = AdminPersister.getInstance();

			// Get account ID from account name
			String accountId = adminPersister.getAccountIdForAccountName(accountName);
			if (accountId != null && !accountId.equals("_X0")) {
				account.setAccountId(accountId);

				// STEP 1: Reload Trading Partner data for this account
				try {
					TradingPartnerPersister tPP = TradingPartnerPersister.getInstance();

					// Query database for fresh Trading Partner data
					List<TradingPartnerInfo> allTPInfo = getTradingPartnerInfoListFromDatabase(
							accountId);
					if (allTPInfo != null && !allTPInfo.isEmpty()) {
						// Create temporary caches for Trading Partner data
						Map<String, TradingPartnerInfo> tmpTradingPartnerCache = new ConcurrentHashMap<String, TradingPartnerInfo>();
						ArrayList<TradingPartnerInfo> tmpTradingPartnerInfoList = new ArrayList<>();
						Map<String, TradingPartnerInfo> tmpAccountCache = new ConcurrentHashMap<String, TradingPartnerInfo>();

						// Process each Trading Partner record from database
						for (TradingPartnerInfo tradingPartner : allTPInfo) {
							try {
								// Add to temporary account cache and list
								addTPIToTmpListAndCacheForAccount(tmpTradingPartnerInfoList, tmpAccountCache,
										tradingPartner);

								// Add to temporary global cache
								addTPIToTmpTPCache(tmpTradingPartnerCache, tradingPartner, accountId);
							} catch (Exception e) {
								Log.debug(this.getClass(),
										"Unable to process Trading Partner Info: " + e.getMessage());
							}
						}

						// Update persister with fresh data
						synchronized (tPP) {
							// Update the Account object with fresh Trading Partner data
							tPP.refreshAccountTradingPartnerInfoList(account, tmpTradingPartnerInfoList);

							// Update the global acctTradingPartnerCache in persister
							tPP.refreshAccountKeyCache(accountId, tmpAccountCache);

							// Replace the global tradingPartnerCache with fresh data
							tPP.replaceTradingPartnerCache(tmpTradingPartnerCache);
						}

						Log.debug(this.getClass(),
								"Successfully populated Trading Partner data and updated global tradingPartnerCache for: "
										+ accountName);
					} else {
						// Fall back to the persister's lookup
						account = tPP.getTradingPartnerInfo(account);
						Log.debug(this.getClass(), "Used fallback method for Trading Partner data: " + accountName);
					}
				} catch (Exception e) {
					Log.debug(this.getClass(),
							"Unable to get Trading Partner Data for account: " + accountName);
				}

				// STEP 2: Reset Account Cache
				try {
					// Reset the cached data for this account
					CacheManager.getInstance().resetCacheForAccount(accountName);
					AccountCache acctCache = new AccountCache(accountName);
					HashMap<String, AccountCache> cache = new HashMap<String, AccountCache>();
					cache.put(accountName, acctCache);
					Log.debug(this.getClass(), "Created account cache for: " + accountName);

					// Register the new account cache with the CacheManager
					CacheManager.getInstance().setAccountCache(acctCache);
				} catch (Exception e) {
					Log.debug(this.getClass(), "Unable to get cache data for Account: " + accountName);
				}

			} else {
				Log.debug(this.getClass(), "Unable to retrieve account info for: " + accountName);
			}

		} catch (Exception e) {
			Log.debug(this.getClass(), "Error during comprehensive account refresh: " + e.getMessage());
		}

		return account;
	}

	/**
	 * Reads the Trading Partner records of an account from the database.
	 */
	private List<TradingPartnerInfo> getTradingPartnerInfoListFromDatabase(String accountId) {
		List<TradingPartnerInfo> result = new ArrayList<>();

		try {
			java.sql.Connection conn = com.norsalor.bridgegate.db.DBPool.getConnection();
			java.sql.PreparedStatement stmt = null;
			java.sql.ResultSet rs = null;

			try {
				// Query Trading Partner data from database
				String query = "Select ID, ACCOUNT_ID,TRADING_PARTNER,FIELD_KEY,FIELD_VALUE,SEARCHABLE,bg_trading_partners.UNIQUE from bg_trading_partners where ACCOUNT_ID=? ORDER BY TRADING_PARTNER, FIELD_KEY";
				Log.debug(this.getClass(), query);

				stmt = conn.prepareStatement(query);
				stmt.setInt(1, Integer.parseInt(accountId));
				rs = stmt.executeQuery();

				while (rs.next()) {
					TradingPartnerInfo tradingPartner = new TradingPartnerInfo();
					tradingPartner.setAccountFieldId(rs.getString("ID"));
					tradingPartner.setTradingPartnerId(rs.getString("TRADING_PARTNER"));
					tradingPartner.setAccountId(rs.getString("ACCOUNT_ID"));
					tradingPartner.setFieldKey(rs.getString("FIELD_KEY"));
					tradingPartner.setFieldValue(rs.getString("FIELD_VALUE"));
					tradingPartner.setSearchable(rs.getString("SEARCHABLE"));
					tradingPartner.setUnique(rs.getString("UNIQUE"));

					result.add(tradingPartner);
				}

				Log.debug(this.getClass(), "Retrieved " + result.size()
						+ " Trading Partner records from database for account ID: " + accountId);

			} finally {
				// Close database resources
				closeDBObjects(rs, stmt, conn);
			}

		} catch (Exception e) {
			Log.debug(this.getClass(), "Error getting Trading Partner data from database: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Adds a Trading Partner record to the temporary list or account cache.
	 */
	private void addTPIToTmpListAndCacheForAccount(ArrayList<TradingPartnerInfo> tmpTradingPartnerInfoList,
			Map<String, TradingPartnerInfo> tmpAccountCache, TradingPartnerInfo tpi) {
		// table a2: trading Partners for a typical client
		// Tp [CustomerID] has a number of subfields like below
		// [A=tp10] [B=12333]
		if (tpi.getTradingPartnerId() != null && tpi.getTradingPartnerId().length() > 0) {
			// with a tradingPartnerId, create wrapper trading partner items

			// like in ex A= tp10 we will make sure this ultimately ends up in the trading
			// partner withing Tp[tp10]

			TradingPartnerInfo innerTPI = TradingPartnerPersister.getInstance().getTPIFromListById(tmpTradingPartnerInfoList,
					tpi.getTradingPartnerId());
			if (innerTPI == null) {
				innerTPI = new TradingPartnerInfo();
				innerTPI.setTradingPartnerId(tpi.getTradingPartnerId());
				tmpTradingPartnerInfoList.add(innerTPI);
			}
			innerTPI.addTradingPartnerInfo(tpi);

		} else {
			// ex: here we are just in the Account items collection e.g
			// B= 12333 which maps to Tp[B]
			tmpAccountCache.put(tpi.getFieldKey(), tpi);
		}
	}

	/**
	 * Adds a Trading Partner record to the temporary global Trading Partner cache.
	 */
	private void addTPIToTmpTPCache(Map<String, TradingPartnerInfo> tempTradingPartnerCache, TradingPartnerInfo tpInfo,
			String accountId) {

		// single tp ex we are starting to populate the trading partner cache like this:
		// tp[1234]

		// [tp10][tp10]
		// [tp10][12333]
		// [tp10][12334]
		// [tp10][123]
		// [tp10][1234]
		// [tp10][478]

		// so this is now stacking the master (K) as trading partner ID with all the
		// subcomponent
		//
		// K trading partner ID same value stored twice
		// V in this case (different objects in collection same ID)

		TradingPartnerInfo masterInfo = tempTradingPartnerCache
				.get(accountId + tpInfo.getTradingPartnerId());

		// first record for this trading partner becomes the master
		if (masterInfo == null) {
			masterInfo = tpInfo;
			tempTradingPartnerCache.put(accountId + masterInfo.getTradingPartnerId(), masterInfo);

			addTPIToTmpTPCache(tempTradingPartnerCache, tpInfo, accountId);
		} else {

			// adding ex [tp10][1234] to the account [tp10]

			masterInfo.addTradingPartnerInfo(tpInfo);
			String tpVal = tpInfo.getFieldValue();
			if (tpVal != null && !tpVal.equals("null") && !tpVal.equals(masterInfo.getTradingPartnerId())) {
				// ex [tp10.123] key and we are still talking about the same tp10 account
				tempTradingPartnerCache.put(accountId + tpVal, masterInfo);
			}
		}
	}

	/**
	 * Closes the database resources, ignoring errors.
	 */
	private void closeDBObjects(java.sql.ResultSet rs, java.sql.PreparedStatement stmt, java.sql.Connection conn) {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception e) {
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception e) {
		}
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
	}

}
