package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class GUIServlet extends MultiActionController {
	private IAuthService authService;

	BridgeGateController bc = BridgeGateController.getInstance();

	SimpleDateFormat updateFormat = new SimpleDateFormat("yyMMdd");

	private String createAccountsString(User user, String recDelim,
			String fldDelim) {
		return createAccountsString(user, false, recDelim, fldDelim);
	}
	
	/**
	 * Builds a list where every record starts with recDelim. The default account comes first, then
	 * every other ACTIVE account followed by its com groups, each starting with fldDelim. An empty
	 * string means there are no accounts.
	 */
	private String createAccountsString(User user, boolean includeAccountAdmin, String recDelim,
			String fldDelim) {

		String retVal = "";
		List<Account> accounts = user.getAccounts();

		if ((user.getDefaultAccount() != null)
				&& (user.getDefaultAccount().length() > 0)) {
			retVal = retVal + recDelim + user.getDefaultAccount();
		}

		Log.debug(this.getClass(), () -> " accounts: " + accounts);

		for (int i = 0; i < accounts.size(); i++) {
			try {
				Account account = accounts.get(i);
				// A failure on one account is logged and skipped, so the other accounts are still
				// listed.
				if ((account != null) && (account.getAccountName() != null)) {
					if (!account.getAccountName().equals(
							user.getDefaultAccount())
							&& account.getAccountStatus()
									.equalsIgnoreCase("ACTIVE")) {
						retVal = retVal + recDelim + account.getAccountName();
						ArrayList comGroups = account.getComGroups();
						if (comGroups != null) {
							for (int j = 0; j < comGroups.size(); j++) {
								String comGroup = (String) comGroups.get(j);
								retVal = retVal + fldDelim + comGroup;
							}

						}

					}
					if (includeAccountAdmin &&
							account.getAccountStatus().equalsIgnoreCase("ACTIVE")) {
						User accountAdminUser = account.getAccountAdminUser();
						if (accountAdminUser == null && account.getAccountAdminUserId() != null)
						{
							accountAdminUser = AdminPersister.getInstance()
									.getUser(account.getAccountAdminUserId(), true);
						}
						String accntAdminUsername = accountAdminUser != null ? accountAdminUser.getUserName() : null;
						// When the admin is the user's group, the user's own name is sent in its
						// place.
						if (accntAdminUsername != null && !accntAdminUsername.isEmpty() && accntAdminUsername.equalsIgnoreCase(user.getGroupName()))
						{
							// group should send username as the admin user
							accntAdminUsername = user.getUserName();
						}
						// A missing admin is written as the literal text "null".
						retVal = retVal + fldDelim + "<AccountAdminUser=" + accntAdminUsername + ">";
					}
				}
			} catch (Exception ex) {
				Log.error(this.getClass(), " createAccountsString() "
						+ ex.getMessage(), ex);
			}
		}
		if (Log.isDebug(this.getClass()))
			Log.debug(this.getClass(), " <createAccountsString> " + retVal);
		return retVal;
	}

	/**
	 * A null clientVersion selects the "~" delimiter set; any non-null version selects the ASCII
	 * unit, record and group separators.
	 */
	private String createDataConnections(String accountName, String clientVersion) {
		String retVal = "";

		BridgegatePersister db = BridgegatePersister.getInstance();

		if (clientVersion == null) {
			retVal = db.getDataConnectionsForAccount(accountName, "~", "~~", "~~~");
		} else {
			retVal = db.getDataConnectionsForAccount(accountName, "\u001f", "\u001e", "\u001d");
		}

		return retVal;
	}

	private String getTradingPartnerNamesForAccountName(String accountName, String fldDelim) {
		String retVal = "";

		TradingPartnerPersister db = TradingPartnerPersister.getInstance();
		ArrayList names = db.getTradingPartnerNamesForAccountName(accountName);
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			retVal = retVal + fldDelim + name;
		}
		if (Log.isDebug(this.getClass()))
			Log.debug(this.getClass(),
					" <GUIServ> getTradingPartnerNamesForAccountName retVal: "
							+ retVal);
		return retVal;
	}

	private String getBGUpdateVersionNumber() {
		return Version.getBuild();
	}

	private HashMap parseDataConnections(String dataConnections, String clientVersion, String recDelim, String fldDelim,
			String grpDelim) {
		HashMap dcs = new HashMap();

		if ((dataConnections == null) || (dataConnections.length() == 0))
			return dcs;

		String completeDataConnection;
		do {
			// Each group is assumed to begin with grpDelim, so its length is dropped first; input
			// that does not start with it loses its leading characters.
			dataConnections = dataConnections.substring(grpDelim.length());

			completeDataConnection = "";
			int end = dataConnections.indexOf(grpDelim);
			if (end != -1) {
				completeDataConnection = dataConnections.substring(0, dataConnections
						.indexOf(grpDelim));
				// The remainder keeps its leading grpDelim so the next pass can strip it the same
				// way; the last group, with no delimiter after it, ends the loop and is handled
				// below.
				dataConnections = dataConnections
						.substring(dataConnections.indexOf(grpDelim));
			} else {
				completeDataConnection = dataConnections;
				break;
			}
			if (Log.isDebug(this.getClass())) {
				Log.debug(this.getClass(), " 1) completeDataConnection: "
						+ completeDataConnection);
			}

			// The name/data separator follows the delimiter set from createDataConnections: a null
			// clientVersion uses the "~~~" set, anything else the control-character set. A group
			// with no separator makes indexOf return -1 and substring throw.
			char dcDelim = clientVersion == null ? '\u001d' : '\u001e';

			String connectionName = "";
			String connectionData = "";
			connectionName = completeDataConnection.substring(0,
					completeDataConnection.indexOf(dcDelim));
			connectionData = completeDataConnection
					.substring(completeDataConnection.indexOf(dcDelim) + 1);

			if (Log.isDebug(this.getClass())) {
				Log.debug(this.getClass(), " 1) connectionName: "
						+ connectionName);
				Log.debug(this.getClass(), " 1) connectionData: "
						+ connectionData);
			}

			// Duplicate connection names keep only the last data seen.
			dcs.put(connectionName, connectionData);

		} while (true);
		// The final group is always parsed here, so a non-empty input yields at least one entry.
		completeDataConnection = dataConnections;

		if (Log.isDebug(this.getClass())) {
			Log.debug(this.getClass(), " 2) completeDataConnection: "
					+ completeDataConnection);
		}

		char dcDelim = clientVersion == null ? '\u001d' : '\u001e';

		String value = "";
		String key = "";
		key = completeDataConnection.substring(0, completeDataConnection
				.indexOf(dcDelim));
		value = completeDataConnection.substring(completeDataConnection
				.indexOf(dcDelim) + 1);

		if (Log.isDebug(this.getClass())) {
			Log.debug(this.getClass(), " 2) connectionName: " + key);
			Log.debug(this.getClass(), " 2) connectionData: " + value);
		}

		dcs.put(key, value);

		return dcs;
	}

	private HashMap parseAccountKeys(String tradingKeys, String recDelim, String fldDelim,
			String grpDelim) {
		
		HashMap keys = new HashMap();

		if ((tradingKeys == null) || (tradingKeys.length() == 0))
			return keys;

		String completeTPKeyValueSet;
		do {
			// Same group walk as parseDataConnections: each group starts with grpDelim, and the
			// final group is parsed after the loop.
			tradingKeys = tradingKeys.substring(grpDelim.length());

			completeTPKeyValueSet = "";
			int theEnd = tradingKeys.indexOf(grpDelim);
			if (theEnd != -1) {
				completeTPKeyValueSet = tradingKeys.substring(0, tradingKeys
						.indexOf(grpDelim));
				tradingKeys = tradingKeys
						.substring(tradingKeys.indexOf(grpDelim));
			} else {
				completeTPKeyValueSet = tradingKeys;
				break;
			}

			// The trading-partner name runs up to the first recDelim; a group without recDelim
			// throws.
			String tp = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
					.indexOf(recDelim));

			ArrayList keyList = getKeyListFromString(completeTPKeyValueSet, recDelim);

			keys.put(tp, keyList);

		} while (true);
		completeTPKeyValueSet = tradingKeys;
		String tp = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
				.indexOf(recDelim));
		ArrayList keyList = getKeyListFromString(completeTPKeyValueSet, recDelim);
		keys.put(tp, keyList);

		return keys;
	}

	/**
	 * Parses a group of the form name, recDelim, key, recDelim, value, recDelim, key... into a
	 * list of single-entry maps. The fixed steps of 2 assume recDelim is two characters long; for
	 * example, with "~~", "TP~~k1~~v1~~k2~~v2" gives [{k1=v1},{k2=v2}].
	 */
	private ArrayList getKeyListFromString(String completeTPKeyValueSet, String recDelim) {
		ArrayList<HashMap<String, String>> retVal = new ArrayList<HashMap<String, String>>();

		completeTPKeyValueSet = completeTPKeyValueSet.substring(completeTPKeyValueSet
				.indexOf(recDelim));

		do {
			completeTPKeyValueSet = completeTPKeyValueSet.substring(2);

			String key = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
					.indexOf(recDelim));
			String value = "";

			completeTPKeyValueSet = completeTPKeyValueSet
					.substring(completeTPKeyValueSet.indexOf(recDelim) + 2);

			// With no delimiter left, the rest is the last value and the loop ends; a key with no
			// value after it throws.
			if (completeTPKeyValueSet.indexOf(recDelim) == -1) {
				value = completeTPKeyValueSet;
				HashMap hm = new HashMap<String, String>();
				hm.put(key, value);
				retVal.add(hm);
				break;

			}
			value = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
					.indexOf(recDelim));
			HashMap hm = new HashMap<String, String>();
			hm.put(key, value);
			retVal.add(hm);
			completeTPKeyValueSet = completeTPKeyValueSet
					.substring(completeTPKeyValueSet.indexOf(recDelim));
		} while (true);

		return retVal;
	}

	public void setAuthService(IAuthService authService) {
		this.authService = authService;
	}

	/**
	 * Returns the user on success. On failure it writes three "_X0" records and then the client
	 * string, and returns null, so callers must not write more failure records for a null result.
	 */
	private User login(String userName, String password,
			DataOutputStream out, String from) throws IOException {
		User user = null;
		try {
			user = this.authService.authenticateUser(userName, password, null);

			if (user != null) {

				if (Log.isDebug(this.getClass())) {
					Log.debug(this.getClass(), "User [" + user.getUserName()
							+ "] authenticated SUCCESSFULY...");
				}
				return user;

			}
			// Reached only when authentication returns null without throwing; this is the same
			// reply sent by the exception paths.
			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF(BridgeGateController.client);

			Log.error(this.getClass(), "User [" + userName + "] from " + from
					+ " FAILED to authenticate...");
		} catch (LoginException e) {
			Log.error(this.getClass(), "User [" + userName + "] from " + from
					+ " FAILED to authenticate...");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF(BridgeGateController.client);
		} catch (UserInputValidationException e) {
			Log.error(this.getClass(), "User [" + userName + "] from " + from
					+ " FAILED to authenticate...");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF(BridgeGateController.client);
		}

		return user;
	}

	private User getUserWithoutPassword(String userName) {
		try {
			AdminPersister db = AdminPersister.getInstance();
			User user = db.getUserWithoutPassword(userName);
			if (user == null)
			{
				user = this.authService.getGroupUserWithoutPassword(userName);
				if (user != null)
					user.setUserName(userName);
			}
			return user;
		} catch (Exception e) {
		}
		return null;
	}

	private User getUserOrGroupWithoutPassword(String userName) {
		try {
			AdminPersister.getInstance();
			User user = this.authService.getGroupUserWithoutPassword(userName);
			return user;
		} catch (Exception e) {
		}
		return null;
	}

	private Account getAccountByName(String accountName) {
		Account _account = null;
		try {
			AdminPersister db = AdminPersister.getInstance();
			_account = db.getAccountByName(accountName);

		} catch (Exception e) {
			_account = null;
		}
		return _account;
	}

	private void authorizeUser(User user, String myBuild, DataOutputStream out, String recDelim,
			String fldDelim) throws IOException {
		authorizeUser(user, myBuild, out, Version.getVersion(), recDelim, fldDelim);
	}
	
	/**
	 * The order and number of writeUTF records here form the reply the client reads. Fields are
	 * added only when clientVersion passes a check, so older clients still get the layout they
	 * expect.
	 */
	private void authorizeUser(User user, String myBuild, DataOutputStream out, String version, String recDelim,
			String fldDelim) throws IOException {
		// If the version string cannot be parsed, for example one with no ".", clientVersion stays
		// 1, which turns off the newer fields below.
		int currentVersion = 0;
		int clientVersion = 1;
		try {
			// get the version number
			currentVersion = Version.getVersionInfo().major;
			// getting the client version
			version = version.substring(0, version.indexOf("."));
			clientVersion = Integer.valueOf(version).intValue();
		} catch (Exception ex) {
		}
		if ((user != null) && (user.isActive())) {
			boolean includeAccountAdmin = false; 
			try
			{
				// Clients from major 10 receive an "<AccountAdminUser=...>" field after each
				// active account.
				if (clientVersion >= 10)
				{
					includeAccountAdmin = true;
				}
			}
			catch (Exception ex) {}
			out.writeUTF(createAccountsString(user, includeAccountAdmin, recDelim, fldDelim));

			// An update flag ("_X2") is only offered when client and server majors match;
			// otherwise the reply is always "_X1".
			if (clientVersion == currentVersion)
				if (isSWTClientUpdateAvailable(myBuild))
					out.writeUTF("_X2");
				else
					out.writeUTF("_X1");
			else
				out.writeUTF("_X1");
		} else {
			// For a null or inactive user the accounts record is replaced by a third "_X0", so the
			// record count is the same as in the success path.
			System.out.println("-->simple failure in auth user....");

			out.writeUTF("_X0");

			out.writeUTF("_X0");

			out.writeUTF("_X0");
		}

		out.writeUTF(BridgeGateController.client);

		boolean hasTradingPartnerRights = false;
		boolean hasTradingPartnerViewRights = false;
		boolean hasTradingPartnerModifyValueRights = false;
		boolean hasManageWorkflowRights = false;
		boolean hasManageWorkflowViewRights = false;
		boolean hasTrackingReportsRights = false;
		boolean hasTrackingReportsViewRights = false;
		boolean hasAccountDataRights = false;
		boolean hasDataConnectionRights = false;
		boolean hasDataDepotRights = false;
		boolean hasTemplateTransferRights = false;
		boolean isBGAdmin = false;

		if (user != null) {
			ArrayList perms = user.getPermissionIds();
			if (perms != null) {
				for (int i = 0; i < perms.size(); i++) {
					if ("14".equals(perms.get(i)))
						hasTradingPartnerRights = true;
					if ("22".equals(perms.get(i)))
						hasTradingPartnerViewRights = true;
					if ("25".equals(perms.get(i)))
						hasTradingPartnerModifyValueRights = true;
					if ("23".equals(perms.get(i)))
						hasManageWorkflowRights = true;
					if ("24".equals(perms.get(i)))
						hasManageWorkflowViewRights = true;
					if ("15".equals(perms.get(i)))
						hasAccountDataRights = true;
					if ("16".equals(perms.get(i)))
						hasDataConnectionRights = true;
					// Data depot rights come from a named right rather than a permission id, and
					// only for clients from major 4.
					if ((clientVersion >= 4) && user.hasRight("DATA_DEPOT_RIGHTS"))
						hasDataDepotRights = true;
					if ("21".equals(perms.get(i)))
						hasTemplateTransferRights = true;
					if ("65".equals(perms.get(i)))
						hasTrackingReportsRights = true;
					if ("66".equals(perms.get(i)))
						hasTrackingReportsViewRights = true;
					if (user.hasRight("ADMIN_RIGHTS"))
						isBGAdmin = true;
				}
			}
		}
		StringBuffer permissions = new StringBuffer();
		permissions.append(hasTradingPartnerRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasAccountDataRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasDataConnectionRights ? "TRUE" : "FALSE");
		if (clientVersion >= 4)
		{
			permissions.append("\u001f");
			permissions.append(hasDataDepotRights ? "TRUE" : "FALSE");
		}
		permissions.append("\u001f");
		permissions.append(hasTemplateTransferRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasTradingPartnerViewRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasManageWorkflowRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasManageWorkflowViewRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasTradingPartnerModifyValueRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasTrackingReportsRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(hasTrackingReportsViewRights ? "TRUE" : "FALSE");
		permissions.append("\u001f");
		permissions.append(isBGAdmin ? "TRUE" : "FALSE");

		out.writeUTF(permissions.toString());
		
		if (clientVersion >= 4)
		{
			out.writeUTF(Version.getVersion());
			// The user is dereferenced here without a null check, unlike the code above.
			out.writeUTF(user.getUserName());
		}
	}

	/**
	 * Returns true only when the server build is higher than the client build and at least one
	 * file under update_root is dated on or after the client build.
	 */
	private boolean isSWTClientUpdateAvailable(String myLatestBuildNumber) {
		boolean retVal = false;

		try {
			int clientBuildNumber = 0;
			int serverBuildNumber = 0;

			String bgCoreBuildNum = getBGUpdateVersionNumber();

			Log.debug(this.getClass(), () -> " Client Build Number: " + myLatestBuildNumber);
			Log.debug(this.getClass(), () -> " Server Build Number: " + bgCoreBuildNum);

			// If both build strings are "######", both numbers stay 0 and no update is offered. A
			// client build that cannot be parsed counts as 0, so any numeric server build is
			// newer.
			if (!"######".equals(myLatestBuildNumber) || !"######".equals(bgCoreBuildNum)) {
				try {
					clientBuildNumber = Integer.parseInt(myLatestBuildNumber);
				} catch (Exception ex) {
					clientBuildNumber = 0;
				}

				try {
					serverBuildNumber = Integer.parseInt(bgCoreBuildNum);
				}

				catch (Exception ex) {
					Log.error(this.getClass(), ex.getMessage(), ex);
				}
			}

			if (serverBuildNumber > clientBuildNumber) {
				ArrayList updates = new ArrayList();

				String serverRoot = bc.getServerRootDir();

				String updateRootDir = serverRoot + "/webapps/update/update_root";

				File file = new File(updateRootDir);
				if (!file.exists()) {
					if (! file.mkdirs()) {
						Log.warn(this.getClass(), "Could not create directory " + file.getAbsolutePath());
					}
				}

				recurseUpdateDirectory(updateRootDir, updates, clientBuildNumber);
				if (updates.size() > 0) {
					retVal = true;
				}
			}
		} catch (Exception e) {
			Log.error(this.getClass(), e.getMessage(), e);
		}

		return retVal;
	}

	private boolean isServerNewer(String myLatestBuildNumber) {
		boolean retVal = false;
		try {
			int clientBuildNumber = 0;
			int serverBuildNumber = 0;

			String bgCoreBuildNum = getBGUpdateVersionNumber();

			Log.debug(this.getClass(), () -> " Client Build Number: " + myLatestBuildNumber);
			Log.debug(this.getClass(), () -> " Server Build Number: " + bgCoreBuildNum);

			if (!"######".equals(myLatestBuildNumber) || !"######".equals(bgCoreBuildNum)) {
				try {
					clientBuildNumber = Integer.parseInt(myLatestBuildNumber);
				} catch (Exception ex) {
					clientBuildNumber = 0;
				}

				try {
					serverBuildNumber = Integer.parseInt(bgCoreBuildNum);
				}

				catch (Exception ex) {
					Log.error(this.getClass(), ex.getMessage(), ex);
				}
			}

			if (serverBuildNumber > clientBuildNumber) {
				retVal = true;
			}
		} catch (Exception e) {
			Log.error(this.getClass(), e.getMessage(), e);
		}
		return retVal;
	}

	private void recurseUpdateDirectory(String strDir, ArrayList updates,
			int clientBuildNumber) {
		File dir = new File(strDir);

		if (dir.exists()) {
			File[] files = dir.listFiles();
			// listFiles returns null when the directory cannot be read, and the loop does not
			// check for that.
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					recurseUpdateDirectory(file.getAbsolutePath(), updates,
							clientBuildNumber);
				} else {
					try {
						long timestamp = file.lastModified();
						Date date = new Date(timestamp);
						String strTimeStamp = updateFormat.format(date);
						// The file's modification date is turned into a yyMMdd number so it can be
						// compared with the client build number; a file changed on 5 March 2024
						// gives 240305.
						int intTimeStamp = Integer.parseInt(strTimeStamp);
						if (intTimeStamp >= clientBuildNumber) {
							String fileName = file.getAbsolutePath();
							// Adding 12 skips "update_root" and the separator after it, leaving a
							// path relative to that directory.
							fileName = fileName.substring(fileName
									.indexOf("update_root") + 12);
							// Suppress thumbnail cache files
							if (fileName.endsWith("Thumbs.db")) {
								continue;
							}
							if (Log.isDebug(this.getClass()))
								Log.debug(this.getClass(), " ----[Adding "
										+ fileName + "]----");
							updates.add(fileName);
						}
					} catch (Exception ex) {
						Log.error(this.getClass(),
								"Error in recurseUpdateDirectory:" + ex.getMessage(), ex);
					}

				}
			}
		}
	}

	private void getFilesForWFGroup(String subDirectory, String prefix,
			StringBuffer retVal, StringBuffer locks,
			StringBuffer revisionIds, StringBuffer userNames,
			StringBuffer dates, String extType) throws RemoteException {
		String extension = ".xml";
		// "ALL" lists every file type
		if ("ALL".equalsIgnoreCase(extType)) {
			extension = "ALL_FILE_TYPES";
		}

		Preferences lockPrefs = getUserPreference("/bridgegate/client/transfer/locks");
		String[] files = FileUtil.getDirectoryListing(subDirectory, 1,
				extension);
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i];
				// Only XML and HTML files are listed, even when extType is "ALL". Each field
				// starts with \036, so the five buffers stay aligned entry by entry.
				if (fileName.toLowerCase().endsWith(".xml") || FileUtil.isHTML(fileName)) {
					retVal.append("\036" + prefix + fileName);

					// add lock info
					String locker = lockPrefs.get(subDirectory.toLowerCase() + "/" + fileName.toLowerCase(), "null");
					locks.append("\036" + locker);

					// add info on the last revision made
					Preferences revisionPref = getUserPreference("/bridgegate/" + subDirectory.toLowerCase() + "/" + fileName.toLowerCase());
					revisionIds.append("\036" + revisionPref.get("REVISION_ID", "0"));
					userNames.append("\036" + revisionPref.get("USERNAME", "unknown"));

					// XML files take their date from the revision preferences; other files use the
					// file's modification time on disk.
					if (fileName.toLowerCase().endsWith(".xml"))
					{
						dates.append("\036" + revisionPref.get("DATE", "unknown"));
					} else {
						String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + subDirectory.toLowerCase() + File.separator + fileName.toLowerCase();
						dates.append("\036" + getFileLastModDate(fullFileName));
					}
				}
			}
		}
	}

	private Preferences getUserPreference(String nodeStr) {
		Preferences revisionPref = Preferences.userRoot().node(nodeStr);

		return revisionPref;
	}
}
