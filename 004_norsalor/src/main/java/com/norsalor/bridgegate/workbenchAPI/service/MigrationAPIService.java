package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.migrate.MigrationServices;
import com.norsalor.bridgegate.web4.servlet.PortalConnection;
import com.norsalor.util.log.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Holds the workbench migration endpoints behind one shared instance. Every public method turns
 * failures into a FAILED GenericServiceResponse rather than throwing.
 */
public class MigrationAPIService {

	/**
	 * Static inner class holding the instance
	 */
	private static class ResourceHolder {
		/**
		 * The JVM creates this lazily, on the first getInstance call, and class initialisation
		 * makes it thread-safe without locking.
		 */
		public static final MigrationAPIService instance = new MigrationAPIService();
	}

	/**
	 * private constructor prevents instantiation from other classes
	 */
	private MigrationAPIService() {
	}

	/**
	 * Returns an instance of this class
	 * 
	 * @return the instance
	 */
	public static MigrationAPIService getInstance() {
		return ResourceHolder.instance;
	}

	/**
	 * Triggers an API call to verify migration user login status
	 * 
	 * @param evalUrl      the dynamic evaluation URL
	 * @param userName     the username used for verification
	 * @param password     the password used for verification
	 * @param localVersion the local version sent along with the verification
	 * @return the verification response
	 */
	@SuppressWarnings("unchecked")
	public GenericServiceResponse verifyMigrationLoginDetails(String evalUrl, String userName, String password, String localVersion) {
		try {
			JSONObject obj = new JSONObject();
			// Uses the locale bound to the current request thread. Callers outside a Spring
			// request get whatever default LocaleContextHolder falls back to.
			String status = new MigrationServices().verifyLogin(evalUrl, userName, password,LocaleContextHolder.getLocale(),localVersion);
			obj.put("login_status", status);

			// Only the exact, case-sensitive string "Valid" counts as success. Any other status is
			// still returned under login_status so the caller can see it.
			if (status.equals("Valid")) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"),
						obj, ResponseStatus.SUCCESS);
			} else {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),
						obj, ResponseStatus.FAILED);
			}
		} catch (BridgeGateException b) {
			// A BridgeGateException passes its own localized message through. Any other exception
			// is reduced to the generic FAILED_MSGS text with no payload.
			return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
		} catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),
					null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Migrates account data to a remote server by calling the appropriate API
	 * 
	 * @param account       the account to be migrated
	 * @param isOverWrite   indicates whether existing data should be overwritten
	 * @param accountKeys   the keys of the account data to be migrated
	 * @param migration_url the migration URL for the remote server
	 * @return the migration response
	 */
	@SuppressWarnings("unchecked")
	public GenericServiceResponse migrateAccountData(String account, String isOverWrite, String accountKeys,
			String migration_url) {

		try {
			JSONObject obj = new JSONObject();
			JSONObject keyStatus = new JSONObject();

			MigrationServices msObj = new MigrationServices();
			// The validated URL is used for every request in the loop. The raw migration_url is
			// not used after this.
			String migrationUrl = msObj.validateGuiUrl(migration_url);
			TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
			AdminPersister adPersister = AdminPersister.getInstance();

			// The account name is turned into its id once, because the per-key lookups below are
			// keyed by id, not by name.
			String sessAccountId = adPersister.getAccountIdForAccountName(account);
			// accountKeys is a comma list of key~value pairs. For example, "K1~a,K2~b" yields
			// entries "K1~a" and "K2~b". A null argument throws and ends in the generic failure
			// response.
			String[] accountKeysList = accountKeys.split(",");

			for (String accountKeyAndValue : accountKeysList) {
				// Only the part before the first "~" is the key. The whole entry, value included,
				// is still sent to the remote side.
				String[] keyValues = accountKeyAndValue.split("~");
				String key = keyValues[0];
				// A null result means the key is not defined for this account. It is reported as
				// Fail and the remaining keys are still processed.
				TradingPartnerInfo info = tpPersister.getAccountKeysAndFields(sessAccountId, key);
				String success = "";
				if (info != null) {

					// The remote side receives the key's flags as "searchable~unique", for example
					// "true~false".
					String searchbleAndUnique = info.getSearchable() + "~" + info.getUnique();
					ArrayList<String> retVals = msObj.migrateAccountKeyAndValue(migrationUrl, account,
							accountKeyAndValue, isOverWrite, searchbleAndUnique);

					// A null or empty reply counts as Fail. Success needs the first element to
					// equal "_X1" exactly.
					if (retVals != null && retVals.size() > 0) {
						if (retVals.get(0).equals("_X1")) {
							success = "Success";
						} else {
							success = "Fail";
						}
					} else {
						success = "Fail";
					}
					// Keys are JSON object names, so a key repeated in the input keeps only its
					// last status.
					keyStatus.put(key, success);
				} else {
					Log.debug(MigrationServices.class,
							"key : " + key + " not found in : " + account);
					keyStatus.put(key, "Fail");
				}
			}
			obj.put("key_migration_status", keyStatus);

			// The overall status is SUCCESS even if every key failed. Per-key results are only in
			// key_migration_status.
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj,
					ResponseStatus.SUCCESS);

		} catch (BridgeGateException b) {
			return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
		} catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),
					null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Migrates tracking report to a remote server by calling the appropriate API
	 * 
	 * @param account        the account to be migrated
	 * @param isOverWrite    indicates whether existing data should be overwritten
	 * @param trackingReport the tracking reports to be migrated
	 * @param migration_url  the migration URL for the remote server
	 * @return the migration response
	 */
	@SuppressWarnings("unchecked")
	public GenericServiceResponse migrateTrackingReport(String account, String isOverWrite, String trackingReport,
			String migration_url, Locale locale) {

		try {
			JSONObject obj = new JSONObject();
			JSONObject trackingReportStatus = new JSONObject();

			MigrationServices msObj = new MigrationServices();

			String migrationUrl = msObj.validateGuiUrl(migration_url);

			// Each comma-separated name is migrated on its own, and the per-name outcome goes into
			// trackingReportStatus.
			String[] trackingReportlist = trackingReport.split(",");
			for (String trackingReportName : trackingReportlist) {

				TrackingReport tempTr = new TrackingReport(trackingReportName);
				tempTr.setAccountName(account);

				// get details
				TrackingReport tr = TrackingReportsPersister.getInstance().getTrackingReportByName(tempTr, account,
						trackingReportName);

				// In overwrite mode the id of the existing remote report is reused so the remote
				// side updates it. If no remote report is found, the id becomes null.
				if (isOverWrite.equalsIgnoreCase("Y")) {

					TrackingReport rtr = msObj.getRemTrackingReport(tr, migration_url, locale);
					tr.setId(rtr != null ? rtr.getId() : null);
					// the remote side matches fields by id: each field takes the id of the remote field of its name
					for (TrackingReportField f : tr.getFields()) {
						TrackingReportField rf = rtr != null ? rtr.getFieldByName(f.getFieldName()) : null;
						f.setId(rf != null ? rf.getId() : null);
					}
				} else {

					// A null id makes the remote side treat the report as new rather than matching
					// an existing one.
					tr.setId(null);
				}
				// The request payload is the serialized report followed by the "DONE" marker, in
				// that order.
				ArrayList params = new ArrayList();
				params.add(tr.toString());
				params.add("DONE");

				@SuppressWarnings("unchecked")
				ArrayList<String> retVals = PortalConnection.sendRequest(migrationUrl, "_STR", params);
				// Same success rule as for account keys: only a first element of "_X1" counts as
				// Success.
				if (retVals != null && retVals.size() > 0) {
					if (retVals.get(0).equals("_X1")) {
						trackingReportStatus.put(trackingReportName, "Success");

					} else {
						trackingReportStatus.put(trackingReportName, "Fail");

					}

				} else {
					trackingReportStatus.put(trackingReportName, "Fail");

				}
			}
			obj.put("trackingReport_migration_status", trackingReportStatus);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj,
					ResponseStatus.SUCCESS);

		} catch (BridgeGateException b) {
			return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
		} catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),
					null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Migrates data depot to a remote server by calling the appropriate API
	 * 
	 * @param account       the account to be migrated
	 * @param isOverWrite   indicates whether existing data should be overwritten
	 * @param dataDepots    the data depots to be migrated
	 * @param migration_url the migration URL for the remote server
	 * @return the migration response
	 */
	@SuppressWarnings("unchecked")
	public GenericServiceResponse migrateDataDepot(String account, String isOverWrite, String dataDepots,
			String migration_url, Locale locale) {

		try {
			JSONObject obj = new JSONObject();
			JSONObject dataDepotStatus = new JSONObject();

			MigrationServices msObj = new MigrationServices();
			String migrationUrl = msObj.validateGuiUrl(migration_url);

			String[] dataDepotlist = dataDepots.split(",");
			for (String dataDepotName : dataDepotlist) {

				// get details
				DataDepot dd = DataDepotPersister.getInstance().getDataDepotByName(account, dataDepotName);
				// The depot's fields are loaded separately and appended, so the serialized depot
				// carries them. The lookup uses the depot's own account and name.
				dd.getFields()
						.addAll(DataDepotPersister.getInstance().getDataDepotFields(dd.getAccountName(), dd.getName()));
				// Overwrite uses the same id rule as tracking reports: the remote id, or null when
				// none is found or overwrite is off.
				if (isOverWrite.equalsIgnoreCase("Y")) {

					DataDepot rd = msObj.getRemDepot(dd, migration_url, locale);
					dd.setId(rd != null ? rd.getId() : null);
				} else {
					dd.setId(null);
				}

				ArrayList params = new ArrayList();
				params.add(dd.toString());
				params.add("DONE");

				@SuppressWarnings({ "unchecked", "rawtypes" })
				ArrayList<String> retVals = PortalConnection.sendRequest(migrationUrl, "_SDD", params);

				if (retVals != null && retVals.size() > 0) {
					if (retVals.get(0).equals("_X1")) {
						dataDepotStatus.put(dataDepotName, "Success");

					} else {
						dataDepotStatus.put(dataDepotName, "Fail");

					}

				} else {
					dataDepotStatus.put(dataDepotName, "Fail");
				}
			}
			obj.put("dataDepot_migration_status", dataDepotStatus);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj,
					ResponseStatus.SUCCESS);

		} catch (BridgeGateException b) {
			return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
		} catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),
					null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Migrates trading partner to a remote server by calling the appropriate API
	 * 
	 * @param account        the account to be migrated
	 * @param isOverWrite    indicates whether existing data should be overwritten
	 * @param tradingPartner the trading partners to be migrated
	 * @param migration_url  the migration URL for the remote server
	 * @return the migration response
	 */
	@SuppressWarnings("unchecked")
	public GenericServiceResponse migrateTradingPartner(String account, String isOverWrite, String tradingPartner,
			String migration_url, Locale locale) {

		try {
			JSONObject obj = new JSONObject();
			JSONObject tradingPartnerStatus = new JSONObject();

			MigrationServices msObj = new MigrationServices();
			String migrationUrl = msObj.validateGuiUrl(migration_url);
			TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
			AdminPersister adPersister = AdminPersister.getInstance();

			String sessAccountId = adPersister.getAccountIdForAccountName(account);
			// The string flag is turned into a boolean here because migrateTP takes a boolean. Any
			// value other than "Y" in any case means false.
			boolean is_over_write = false;
			if (isOverWrite.equalsIgnoreCase("Y")) {
				is_over_write = true;
			}

			String[] tradingPartnerlist = tradingPartner.split(",");
			for (String tradingPartnerName : tradingPartnerlist) {
				JSONObject tradingPartnerObj = new JSONObject();
				ArrayList statusCollection = new ArrayList();
				// A result of 0 means the partner has no user in this account. That partner is
				// reported as Fail with the error message and no remote call.
				int userId = tpPersister.getTPUserIdForAccount(tradingPartnerName, sessAccountId);
				if (userId != 0) {
					boolean success = true;
					User user = adPersister.getUser(userId);
					ArrayList<String> retVals = msObj.migrateTP(migrationUrl, account, sessAccountId, tradingPartnerName,
							user, is_over_write);

					if (retVals != null && retVals.size() > 0) {
						if (retVals.get(0).equals("_X1")) {
							success = true;
							tradingPartnerObj.put(tradingPartnerName, "Success");

						} else {

							// On failure the remote reply lines become status messages, except
							// "_X0" entries. A localized summary line is always appended last.
							for( String s : retVals ) {
								if( !StringUtils.equals("_X0",s)) {
									statusCollection.add(s);
								}
							}
							tradingPartnerObj.put(tradingPartnerName, "Fail");
							success = false;
						}
					} else {
						tradingPartnerObj.put(tradingPartnerName, "Fail");
						success = false;
					}

					// Each partner's status_collection ends with exactly one localized summary,
					// either the error text or the success text, formatted with the partner name.
					if (!success) {
						statusCollection.add(MessageFormat.format(
								LocalizedText.getLocalizedString("ERR_MIGRATING_TRADING_PARTNER",
										locale),
								tradingPartnerName));
					} else {
						statusCollection.add(
								MessageFormat.format(LocalizedText.getLocalizedString("ITEM_SUC_MIG_TP", locale),
										tradingPartnerName));
					}
					tradingPartnerObj.put("status_collection", statusCollection);
					tradingPartnerStatus.put(tradingPartnerName, tradingPartnerObj);
				} else {
					statusCollection
							.add(MessageFormat.format(
									LocalizedText.getLocalizedString("ERR_MIGRATING_TRADING_PARTNER", locale),
									tradingPartnerName));
					tradingPartnerObj.put(tradingPartnerName, "Fail");
					tradingPartnerObj.put("status_collection", statusCollection);
					tradingPartnerStatus.put(tradingPartnerName, tradingPartnerObj);
				}
			}
			obj.put("trackingReport_migration_status", tradingPartnerStatus);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj,
					ResponseStatus.SUCCESS);

		} catch (BridgeGateException b) {
			return new GenericServiceResponse(b.getLocalizedMessage(), null, ResponseStatus.FAILED);
		} catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),
					null, ResponseStatus.FAILED);
		}
	}

}
