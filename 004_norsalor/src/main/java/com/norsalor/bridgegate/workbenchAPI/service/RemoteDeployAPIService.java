/*
 * Keeps a per-user list of saved remote server connections as JSON in preferences. It logs into a
 * remote server through GUIServletConnection to get a short-lived opaque token, then uses that
 * token to list remote templates, folder files and revision histories, and to push local account
 * files to the remote server. The listing and history calls can instead take a three-part JWT, but
 * only when a remote URL and user are also given; in that case they call the remote workbench over
 * HTTP. Token credentials live in a static in-memory map, so remoteLogin must succeed before the
 * token-based calls, including deployToRemoteServer, can resolve their token. A deploy checks each
 * file's remote lock and compares revision numbers before uploading it, and records results in a
 * shared counter array and lists. Results come back as GenericServiceResponse with localized
 * messages, and most methods turn exceptions into a FAILED response rather than throwing them.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Template;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.security.AES;
import com.norsalor.bridgegate.workbenchAPI.util.PermissionUtils;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The class has no instance fields, only static constants and the static token cache, so every
 * instance sees the same cached credentials.
 */
public class RemoteDeployAPIService {

	/**
	 * Preference key under which the whole connection list is stored as one JSON array string in
	 * each user's RemoteDeploy node.
	 */
	private static final String REMOTE_CONNECTIONS_KEY = "connections";
	/**
	 * Eight hours: 8*60*60*1000 = 28,800,000 ms, which fits in an int, so the product does not
	 * overflow before it is widened to long.
	 */
	private static final long TOKEN_TTL_MS = 8 * 60 * 60 * 1000;
	/**
	 * Maps "rsp_" tokens to the credentials captured at login. Entries are removed only when
	 * resolveToken meets an expired one, and the ConcurrentHashMap lets get, put and remove run
	 * from concurrent requests without extra locking.
	 */
	private static final ConcurrentHashMap<String, CachedCredentials> tokenCache = new ConcurrentHashMap<>();

	public static final String AUTH_TYPE_BGSUSER = "BGSUSER";
	public static final String AUTH_TYPE_LDAP = "LDAP";
	public static final String AUTH_TYPE_SAML = "SAML";

	/**
	 * Snapshot taken by remoteLogin. The password is the decrypted or caller-supplied plain value,
	 * ready to pass to GUIServletConnection. The URL is already normalized to the /portal/gui
	 * form.
	 */
	private static class CachedCredentials {
		final String username;
		final String password;
		final String remoteUrl;
		final long expiryMs;

		CachedCredentials(String username, String password, String remoteUrl) {
			this.username = username;
			this.password = password;
			this.remoteUrl = remoteUrl;
			// The expiry is fixed at construction, and using the token does not extend it.
			this.expiryMs = System.currentTimeMillis() + TOKEN_TTL_MS;
		}

		/**
		 * The comparison is strict, so a token is still accepted at exactly expiryMs.
		 */
		boolean isExpired() { return System.currentTimeMillis() > expiryMs; }
	}

	public static String normalizeRemoteUrl(String url) {
		if (url == null || url.trim().isEmpty()) return url;
		url = url.trim();
		// A URL without a scheme defaults to plain http, not https.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		int domainStart = url.startsWith("https://") ? 8 : 7;
		int pathStart = url.indexOf("/", domainStart);
		if (pathStart != -1) {
			url = url.substring(0, pathStart);
		}
		if (!url.endsWith("/portal/gui")) {
			url += "/portal/gui";
		}
		return url;
	}

	/**
	 * Each stored map goes through buildConnectionResponse, so the encrypted password saved with a
	 * connection is never part of the listed data.
	 */
	public GenericServiceResponse listConnections(String user, String account) {
		Map<String, Object> data = new HashMap<>();
		try {
			List<Map<String, Object>> connections = loadConnections(user);
			List<Map<String, Object>> sanitized = new ArrayList<>();
			for (Map<String, Object> c : connections) {
				sanitized.add(buildConnectionResponse(c));
			}
			data.put("connections", sanitized);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error listing remote connections", e);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Requires name and url. If id matches a stored entry, that entry is updated in place;
	 * otherwise a new entry with a generated id is appended. Either way the full list is written
	 * back, and the response holds the sanitized entry.
	 */
	@SuppressWarnings("unchecked")
	public GenericServiceResponse saveConnection(String user, Map<String, Object> conn) {
		try {
			// A non-string value under any of these keys throws ClassCastException, which the
			// outer catch turns into ERR_PROCESSING_REQUEST.
			String id = (String) conn.get("id");
			String name = (String) conn.get("name");
			String url = (String) conn.get("url");
			String alias = (String) conn.get("alias");
			String username = (String) conn.get("username");
			String password = (String) conn.get("password");
			String authType = (String) conn.get("authType");
			if (StringUtils.isEmpty(name) || StringUtils.isEmpty(url)) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"), null, ResponseStatus.FAILED);
			}
			// The URL is stored already normalized, which is why testConnection and remoteLogin
			// use a saved connection's url without normalizing it again.
			url = normalizeRemoteUrl(url);
			List<Map<String, Object>> connections = loadConnections(user);
			// An id that is given but not found falls through to the create path, which ignores
			// the supplied id and generates a new one.
			if (StringUtils.isNotEmpty(id)) {
				for (Map<String, Object> c : connections) {
					if (id.equals(c.get("id"))) {
						c.put("name", name);
						c.put("url", url);
						// A missing alias is stored as an empty string, so a saved entry always
						// carries an alias value.
						c.put("alias", alias != null ? alias : "");
						// Username and authType are only overwritten when supplied, so omitting
						// them keeps the stored values.
						if (username != null) c.put("username", username);
						// An empty or null password leaves the stored encrypted password as it is,
						// which lets a client edit other fields without sending the password
						// again.
						if (password != null && !password.isEmpty()) {
							try {
								String encrypted = AES.bridgegate_encrypt(password);
								c.put("password", encrypted);
							} catch (Exception ex) {
								// When encryption fails, the update still saves and reports
								// SUCCESS, keeping the previous password value.
								Log.debug(RemoteDeployAPIService.class, "Could not encrypt password: " + ex.getMessage());
							}
						}
						if (authType != null) c.put("authType", authType);
						// c is the same map object held in connections, so the edits above are
						// included when the whole list is rewritten.
						saveConnections(user, connections);
						Map<String, Object> data = buildConnectionResponse(c);
						return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
					}
				}
			}
			// The id is "conn_" followed by the first 12 hex digits of a random UUID with its
			// dashes removed, for example "conn_3f2a9c0b1d4e".
			String newId = "conn_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			Map<String, Object> newConn = new HashMap<>();
			newConn.put("id", newId);
			newConn.put("name", name);
			newConn.put("url", url);
			newConn.put("alias", alias != null ? alias : "");
			if (username != null) newConn.put("username", username);
			if (password != null && !password.isEmpty()) {
				try {
					String encrypted = AES.bridgegate_encrypt(password);
					newConn.put("password", encrypted);
				} catch (Exception ex) {
					// For a new entry, a failed encryption means no password key is stored at all,
					// and the save still succeeds.
					Log.debug(RemoteDeployAPIService.class, "Could not encrypt password: " + ex.getMessage());
				}
			}
			if (authType != null) newConn.put("authType", authType);
			connections.add(newConn);
			saveConnections(user, connections);
			Map<String, Object> data = buildConnectionResponse(newConn);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error saving remote connection", e);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Copies only id, name, url and alias, plus username and authType when they are present. The
	 * stored password is never copied into a response.
	 */
	private Map<String, Object> buildConnectionResponse(Map<String, Object> c) {
		Map<String, Object> data = new HashMap<>();
		data.put("id", c.get("id"));
		data.put("name", c.get("name"));
		data.put("url", c.get("url"));
		data.put("alias", c.get("alias"));
		if (c.get("username") != null) data.put("username", c.get("username"));
		if (c.get("authType") != null) data.put("authType", c.get("authType"));
		return data;
	}

	/**
	 * Removing an id that is not present changes nothing, yet the list is still rewritten and
	 * MSG_CONNECTION_DELETED is returned. A null id throws inside removeIf when the list is not
	 * empty, and that becomes FAILED.
	 */
	@SuppressWarnings("unchecked")
	public GenericServiceResponse deleteConnection(String user, String id) {
		try {
			List<Map<String, Object>> connections = loadConnections(user);
			connections.removeIf(c -> id.equals(c.get("id")));
			saveConnections(user, connections);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_CONNECTION_DELETED"), null, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error deleting remote connection", e);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Linear scan over the freshly loaded list. A miss returns ACC_NOT_FOUND, and a null id fails
	 * through the catch once there is at least one entry.
	 */
	public GenericServiceResponse getConnection(String user, String id) {
		try {
			List<Map<String, Object>> connections = loadConnections(user);
			for (Map<String, Object> c : connections) {
				if (id.equals(c.get("id"))) {
					return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), buildConnectionResponse(c), ResponseStatus.SUCCESS);
				}
			}
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ACC_NOT_FOUND"), null, ResponseStatus.FAILED);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error getting remote connection", e);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
		}
	}

	// Accepts any server certificate and host name so that servers with self-signed certificates can be reached
	private static void configureTrustAllSSL(HttpsURLConnection conn) {
		// If building the SSL context fails, the connection keeps its default verification and the
		// error is only logged at debug level.
		try {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, new X509TrustManager[]{new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return null; }
			}}, null);
			conn.setSSLSocketFactory(sslContext.getSocketFactory());
			conn.setHostnameVerifier((urlHostName, session) -> true);
		} catch (Exception e) {
			Log.debug(RemoteDeployAPIService.class, "SSL trust-all config: " + e.getMessage());
		}
	}

	/**
	 * Used for both the connect and the read timeout of the reachability probe.
	 */
	private static final int TEST_CONNECTION_TIMEOUT_MS = 10000;

	/**
	 * A saved connection id takes precedence over remoteUrl. The probe is an unauthenticated GET
	 * on the /portal/gui URL; it confirms reachability but does not check credentials.
	 */
	public GenericServiceResponse testConnection(String user, String remoteUrl, String connectionId) {
		try {
			String normalizedUrl;
			if (StringUtils.isNotEmpty(connectionId)) {
				Map<String, Object> conn = getConnectionById(user, connectionId);
				if (conn == null) {
					return new GenericServiceResponse(LocalizedText.getLocalizedString("ACC_NOT_FOUND"), null, ResponseStatus.FAILED);
				}
				// A saved connection's url was normalized by saveConnection, so it is used
				// directly.
				normalizedUrl = (String) conn.get("url");
			} else if (StringUtils.isNotEmpty(remoteUrl)) {
				normalizedUrl = normalizeRemoteUrl(remoteUrl);
			} else {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"), null, ResponseStatus.FAILED);
			}
			URL url = new URL(normalizedUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (conn instanceof HttpsURLConnection) {
				configureTrustAllSSL((HttpsURLConnection) conn);
			}
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TEST_CONNECTION_TIMEOUT_MS);
			conn.setReadTimeout(TEST_CONNECTION_TIMEOUT_MS);
			conn.setInstanceFollowRedirects(true);
			// getResponseCode performs the request. Network failures surface here as exceptions
			// and are mapped by the catch blocks below.
			int code = conn.getResponseCode();
			conn.disconnect();
			// An authentication challenge still proves that the server is reachable
			if (code >= 200 && code < 400 || code == 401 || code == 403) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), null, ResponseStatus.SUCCESS);
			} else {
				// MessageFormat puts the normalized URL into the localized pattern, and the status
				// is appended, for example "... HTTP 500".
				return new GenericServiceResponse(MessageFormat.format(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_CONNECT_"), normalizedUrl) + " HTTP " + code, null, ResponseStatus.FAILED);
			}
		} catch (UnknownHostException e) {
			// The error message names the raw remoteUrl if one was given, otherwise the connection
			// id, never the normalized URL. Here the localized text is concatenated rather than
			// formatted.
			String target = (StringUtils.isNotEmpty(remoteUrl)) ? remoteUrl : (StringUtils.isNotEmpty(connectionId) ? connectionId : "");
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_CONNECT_") + target + " - " + e.getMessage(), null, ResponseStatus.FAILED);
		} catch (SocketTimeoutException e) {
			String target = (StringUtils.isNotEmpty(remoteUrl)) ? remoteUrl : (StringUtils.isNotEmpty(connectionId) ? connectionId : "");
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_CONNECT_") + target + " - Connection timed out", null, ResponseStatus.FAILED);
		} catch (Exception e) {
			// Any other failure, such as a malformed URL or a protocol error, is reported with its
			// message appended when it has one.
			Log.debug(RemoteDeployAPIService.class, "Test connection failed: " + e.getMessage());
			String target = (StringUtils.isNotEmpty(remoteUrl)) ? remoteUrl : (StringUtils.isNotEmpty(connectionId) ? connectionId : "");
			String msg = LocalizedText.getLocalizedString("ERR_MIGRATE_URL_CONNECT_") + target + (e.getMessage() != null ? " - " + e.getMessage() : "");
			return new GenericServiceResponse(msg, null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Steps in order: resolve the URL and credentials, require an account, send _K40 and accept
	 * only status _X1 or _X2, check the transfer right, confirm the account exists remotely, then
	 * create and cache a token and list the accessible accounts. Any early return leaves no token
	 * cached.
	 */
	public GenericServiceResponse remoteLogin(String user, String remoteUrl, String username, String password, String account, String connectionId) {
		try {
			String normalizedUrl;
			String loginUser;
			String loginPassword;
			if (StringUtils.isNotEmpty(connectionId)) {
				Map<String, Object> conn = getConnectionById(user, connectionId);
				if (conn == null) {
					return new GenericServiceResponse(LocalizedText.getLocalizedString("ACC_NOT_FOUND"), null, ResponseStatus.FAILED);
				}
				normalizedUrl = (String) conn.get("url");
				loginUser = (String) conn.get("username");
				Object encPwd = conn.get("password");
				// A stored password that cannot be decrypted becomes an empty password, and the
				// login continues; the remote server then decides whether to accept it.
				if (encPwd != null && !encPwd.toString().isEmpty()) {
					try {
						loginPassword = AES.bridgegate_decrypt(encPwd.toString());
					} catch (Exception ex) {
						Log.debug(RemoteDeployAPIService.class, "Could not decrypt stored password: " + ex.getMessage());
						loginPassword = "";
					}
				} else {
					loginPassword = "";
				}
				// A saved connection without a username cannot log in, even though saveConnection
				// allows one to be stored.
				if (StringUtils.isEmpty(loginUser)) {
					return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"), null, ResponseStatus.FAILED);
				}
			} else {
				if (StringUtils.isEmpty(remoteUrl) || StringUtils.isEmpty(username)) {
					return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"), null, ResponseStatus.FAILED);
				}
				normalizedUrl = normalizeRemoteUrl(remoteUrl);
				loginUser = username;
				// A null password is sent as an empty string.
				loginPassword = password != null ? password : "";
			}
			// The account is checked only after the credentials are resolved, so a missing account
			// gives ERR_MISSING_PARAMS in both modes.
			if (StringUtils.isEmpty(account)) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"), null, ResponseStatus.FAILED);
			}

			// myBuild is the text before the first dot of the version, so "7.2.1" gives "7". It
			// stays "0" if the version is null, has no dot, or throws.
			String myBuild = "0";
			try {
				String v = Version.getVersion();
				if (v != null && v.contains(".")) {
					myBuild = v.substring(0, v.indexOf("."));
				}
			} catch (Exception e) {}
			// The _K40 parameters are user, password and build, in that order. The same
			// credentials are also passed separately to sendRequest.
			ArrayList<String> k40Params = new ArrayList<>();
			k40Params.add(loginUser);
			k40Params.add(loginPassword);
			k40Params.add(myBuild);
			ArrayList<String> response = GUIServletConnection.sendRequest(normalizedUrl, "_K40", k40Params, loginUser, loginPassword, Version.getVersion());
			// A null or empty reply is treated as rejected credentials rather than as a connection
			// error.
			if (response == null || response.isEmpty()) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_USER_ANDOR_PWRD_INVALID"), null, ResponseStatus.FAILED);
			}
			// With two or more entries the status is read from index 1, otherwise from index 0.
			String status = response.size() > 1 ? response.get(1) : response.get(0);
			if (!"_X1".equals(status) && !"_X2".equals(status)) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_USER_ANDOR_PWRD_INVALID"), null, ResponseStatus.FAILED);
			}

			// The fifth field of the permission record holds the template transfer right
			String permissions = response.size() > 3 ? response.get(3) : null;
			// If the reply has no fourth entry, permissions is null and the template-transfer
			// check is skipped.
			if (permissions != null) {
				final char FS = (char) 31;
				String[] parts = permissions.split(String.valueOf(FS));
				// The fifth field must equal TRUE, ignoring case. A record with only four fields,
				// or with "false" there, is denied.
				boolean hasTemplateTransfer = parts.length > 4 && "TRUE".equalsIgnoreCase(parts[4]);
				if (!hasTemplateTransfer) {
					return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_REMOTE_TEMPLATE_TRANSFER_DENIED"), null, ResponseStatus.FAILED);
				}
			}

			// A login that succeeds but cannot see the requested account fails with
			// ERR_ACC_NOT_AVAIL_REMSERV, and no token is issued.
			boolean hasAccess = validateRemoteAccountAccess(normalizedUrl, loginUser, loginPassword, account);
			if (!hasAccess) {
				return new GenericServiceResponse(MessageFormat.format(LocalizedText.getLocalizedString("ERR_ACC_NOT_AVAIL_REMSERV"), account), null, ResponseStatus.FAILED);
			}

			// "rsp_" plus 12 hex digits contains no dots, so isJwtToken is false for it and
			// resolveToken will look it up in the cache.
			String token = "rsp_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			// The token is cached before the account listing, so it works for later calls even if
			// that listing finds nothing.
			tokenCache.put(token, new CachedCredentials(loginUser, loginPassword, normalizedUrl));

			// The names come from local account directories that the remote server also lists (see
			// getRemoteAccounts), and an empty list is returned if none qualify.
			List<String> accounts = getRemoteAccounts(normalizedUrl, loginUser, loginPassword);
			Map<String, Object> data = new HashMap<>();
			data.put("token", token);
			data.put("accounts", accounts != null ? accounts : new ArrayList<>());
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Remote login failed", e);
			// The fallback message depends on a case-sensitive search for "connect". For example,
			// "connect timed out" gives the connect error plus the raw remoteUrl, while most other
			// messages give the invalid-credentials text.
			String msg = (e.getMessage() != null && e.getMessage().contains("connect")) ?
				LocalizedText.getLocalizedString("ERR_MIGRATE_URL_CONNECT_") + (remoteUrl != null ? remoteUrl : "") :
				LocalizedText.getLocalizedString("ERR_USER_ANDOR_PWRD_INVALID");
			return new GenericServiceResponse(msg, null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Reloads the list on every call. The returned map belongs to that fresh list, so changes to
	 * it are not persisted unless saveConnections is called.
	 */
	private Map<String, Object> getConnectionById(String user, String id) {
		List<Map<String, Object>> connections = loadConnections(user);
		for (Map<String, Object> c : connections) {
			if (id.equals(c.get("id"))) return c;
		}
		return null;
	}

	/**
	 * Sends _GET_ACCOUNT_ID for the account. Access is denied when the reply is empty or its first
	 * entry is null, "_X0", empty or "0"; any exception also counts as no access.
	 */
	private boolean validateRemoteAccountAccess(String remoteUrl, String username, String password, String account) {
		try {
			ArrayList<String> params = new ArrayList<>();
			params.add(account);
			ArrayList<String> resp = GUIServletConnection.sendRequest(remoteUrl, "_GET_ACCOUNT_ID", params, username, password, Version.getVersion());
			if (resp == null || resp.size() <= 0) return false;
			String accountId = resp.get(0);
			if (accountId == null || "_X0".equals(accountId) || accountId.isEmpty() || "0".equals(accountId)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.debug(RemoteDeployAPIService.class, "Account validation failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Lists the subdirectories of the local account root and keeps each one whose remote
	 * _WFG_LIST_ALL reply does not start with "ERROR" or contain "not authorized". This costs one
	 * remote request per local account directory.
	 */
	private List<String> getRemoteAccounts(String remoteUrl, String username, String password) {
		try {
			// File.list returns null when the root is missing or unreadable, which leads to the
			// empty list at the end.
			String[] localAccounts = new File(BridgeGateController.getInstance().getAccountRootDir()).list((dir, name) -> new File(dir, name).isDirectory());
			if (localAccounts != null && localAccounts.length > 0) {
				List<String> accounts = new ArrayList<>();
				for (String acct : localAccounts) {
					if (acct == null || acct.isEmpty()) continue;
					try {
						ArrayList<String> params = new ArrayList<>();
						params.add(acct);
						ArrayList<String> resp = GUIServletConnection.sendRequest(remoteUrl, "_WFG_LIST_ALL", params, username, password, Version.getVersion());
						// A null first entry throws here; the inner catch then skips just that
						// account.
						if (resp != null && resp.size() > 0 && !resp.get(0).startsWith("ERROR") && !resp.get(0).contains("not authorized")) {
							accounts.add(acct);
						}
					} catch (Exception e) {}
				}
				return accounts;
			}
		} catch (Exception e) {
			Log.debug(RemoteDeployAPIService.class, "Could not get remote accounts: " + e.getMessage());
		}
		return new ArrayList<>();
	}

	/**
	 * Returns cached credentials only for a known, unexpired opaque token. Null, empty and
	 * JWT-shaped tokens give null, and an expired entry is removed lazily on this lookup.
	 */
	public CachedCredentials resolveToken(String token) {
		if (token == null || token.isEmpty()) return null;
		if (isJwtToken(token)) return null;
		CachedCredentials cred = tokenCache.get(token);
		if (cred != null && !cred.isExpired()) return cred;
		if (cred != null) tokenCache.remove(token);
		return null;
	}

	private static boolean isJwtToken(String token) {
		// A token counts as a JWT when it splits into exactly three dot-separated parts, such as
		// "a.b.c". String.split drops trailing empties, so "a.b." gives two parts and is not a
		// JWT.
		return token != null && token.split("\\.").length == 3;
	}

	private static String toWorkbenchBaseUrl(String portalGuiUrl) {
		if (portalGuiUrl == null || portalGuiUrl.isEmpty()) return portalGuiUrl;
		String u = portalGuiUrl.trim();
		int idx = u.indexOf("/portal/gui");
		if (idx > 0) {
			u = u.substring(0, idx);
		}
		return u.replaceAll("/+$", "");
	}

	private static String getWorkbenchPath(String baseUrl) {
		if (baseUrl == null) return "/workbench";
		String lower = baseUrl.toLowerCase();
		if (lower.contains("localhost") || lower.contains("127.0.0.1")) {
			return "/workbench";
		}
		return "/bridgegate/workbench";
	}

	/**
	 * Builds base + path + query, sends a GET with the JWT as a Bearer header, and returns the
	 * body with its lines joined and newlines dropped. A status of 400 or higher raises an
	 * IOException carrying the body. Extra parameter keys are appended unencoded, null values are
	 * skipped, and their order follows HashMap iteration.
	 */
	private static String callRemoteWorkbenchGet(String remoteUrl, String jwt, String user, String account,
			String action, Map<String, String> extraParams) throws Exception {
		String base = toWorkbenchBaseUrl(remoteUrl);
		String path = getWorkbenchPath(base);
		StringBuilder q = new StringBuilder();
		// Null user and account values are sent as empty parameters rather than left out.
		q.append("user=").append(URLEncoder.encode(user != null ? user : "", "UTF-8"));
		q.append("&account=").append(URLEncoder.encode(account != null ? account : "", "UTF-8"));
		q.append("&action=").append(URLEncoder.encode(action, "UTF-8"));
		if (extraParams != null) {
			for (Map.Entry<String, String> e : extraParams.entrySet()) {
				if (e.getValue() != null) {
					q.append("&").append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
		}
		URL url = new URL(base + path + "?" + q.toString());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Authorization", "Bearer " + jwt);
		// The connect timeout is 15 s; the read timeout of 60 s allows for slower remote listings.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		int code = conn.getResponseCode();
		// For error statuses the body is read from the error stream, so the remote error text ends
		// up in the exception message.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				code >= 400 ? conn.getErrorStream() : conn.getInputStream(), StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) sb.append(line);
			// JWT callers return this exception message as the response text, so the remote HTTP
			// error body reaches the client.
			if (code >= 400) {
				throw new IOException("Remote workbench returned " + code + ": " + sb.toString());
			}
			return sb.toString();
		}
	}

	/**
	 * The JWT route is taken only when remoteUrl and user are also present. Otherwise the token
	 * must be a cached opaque one, and the list is fetched with _WFG_LIST_ALL and parsed locally.
	 */
	public GenericServiceResponse listRemoteTemplates(
			String token, String account, Boolean includeFiles, Boolean recursive, String wfGroupName,
			String remoteUrl, String user) {
		if (isJwtToken(token) && StringUtils.isNotEmpty(remoteUrl) && StringUtils.isNotEmpty(user)) {
			return listRemoteTemplatesViaJwt(token, remoteUrl, account, user, includeFiles, recursive, wfGroupName);
		}
		CachedCredentials cred = resolveToken(token);
		if (cred == null) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_INVALID_REMOTE_TOKEN"), null, ResponseStatus.FAILED);
		}
		try {
			ArrayList<String> params = new ArrayList<>();
			params.add(account);
			ArrayList<String> response = GUIServletConnection.sendRequest(cred.remoteUrl, "_WFG_LIST_ALL", params, cred.username, cred.password, Version.getVersion());
			if (response == null || response.isEmpty()) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
			}
			// The first entry is either the first chunk of the listing or an error string, which
			// is passed on as the message.
			String retVal = response.get(0);
			if (retVal != null && retVal.startsWith("ERROR")) {
				return new GenericServiceResponse(retVal, null, ResponseStatus.FAILED);
			}
			// the list comes as text, "MORE", text, ..., "DONE" before the locks, revisions, users and dates
			int at = 1;
			for (; at + 1 < response.size() && "MORE".equals(response.get(at)); at += 2) retVal += response.get(at + 1);
			if (at < response.size() && "DONE".equals(response.get(at))) at++;
			// Missing trailing entries default to empty strings, and parseWfgListResponse then
			// falls back to its per-file defaults.
			String locks = response.size() > at ? response.get(at) : "";
			String revisionIds = response.size() > at + 1 ? response.get(at + 1) : "";
			String userNames = response.size() > at + 2 ? response.get(at + 2) : "";
			String dates = response.size() > at + 3 ? response.get(at + 3) : "";
			// A null includeFiles or recursive is treated as false.
			List<Map<String, Object>> workflowGroups = parseWfgListResponse(retVal, locks, revisionIds, userNames, dates, account, Boolean.TRUE.equals(includeFiles), Boolean.TRUE.equals(recursive), wfGroupName);
			Map<String, Object> data = new HashMap<>();
			data.put("workflowGroups", workflowGroups);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error listing remote templates", e);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Calls the remote workbench list_templates action for server-side content only. The JSON
	 * envelope is unwrapped: a current_state of SUCCESS with non-null data passes the data
	 * through, with non-map data replaced by an empty map. Anything else becomes FAILED with the
	 * remote message when there is one.
	 */
	@SuppressWarnings("unchecked")
	private GenericServiceResponse listRemoteTemplatesViaJwt(String jwt, String remoteUrl, String account, String user,
			Boolean includeFiles, Boolean recursive, String wfGroupName) {
		try {
			Map<String, String> params = new HashMap<>();
			params.put("userspace", "false");
			params.put("server", "true");
			params.put("include_files", String.valueOf(Boolean.TRUE.equals(includeFiles)));
			params.put("recursive", String.valueOf(Boolean.TRUE.equals(recursive)));
			if (StringUtils.isNotEmpty(wfGroupName)) {
				params.put("wfGroupName", wfGroupName);
			}
			String json = callRemoteWorkbenchGet(remoteUrl, jwt, user, account, "list_templates", params);
			if (json == null || json.isEmpty()) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
			}
			Object parsed = new JSONParser().parse(json);
			if (parsed instanceof JSONObject) {
				JSONObject jo = (JSONObject) parsed;
				Object data = jo.get("data");
				Object state = jo.get("current_state");
				Object msg = jo.get("message");
				if ("SUCCESS".equals(String.valueOf(state)) && data != null) {
					return new GenericServiceResponse(
							msg != null ? msg.toString() : LocalizedText.getLocalizedString("SUCCESS"),
							data instanceof Map ? (Map<String, Object>) data : new HashMap<>(),
							ResponseStatus.SUCCESS);
				}
				return new GenericServiceResponse(msg != null ? msg.toString() : LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
			}
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error listing remote templates via JWT", e);
			return new GenericServiceResponse(
					e.getMessage() != null ? e.getMessage() : LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"),
					null, ResponseStatus.FAILED);
		}
	}

	private List<Map<String, Object>> parseWfgListResponse(String retVal, String locks, String revisionIds, String userNames, String dates, String account, boolean includeFiles, boolean recursive, String wfGroupFilter) {
		List<Map<String, Object>> workflowGroups = new ArrayList<>();
		if (retVal == null || retVal.isEmpty()) return workflowGroups;
		final String gd = "\u001D";
		final String rd = "\u001E";
		// Limit -1 keeps trailing empty strings, so positions stay aligned across the five
		// parallel arrays.
		String[] groups = retVal.split(Pattern.quote(gd), -1);
		String[] lockArr = locks.split(Pattern.quote(gd), -1);
		String[] revArr = revisionIds.split(Pattern.quote(gd), -1);
		String[] userArr = userNames.split(Pattern.quote(gd), -1);
		String[] dateArr = dates.split(Pattern.quote(gd), -1);
		for (int g = 0; g < groups.length; g++) {
			String groupStr = groups[g];
			// A blank group is skipped, but g still advances, which keeps it aligned with the
			// parallel arrays.
			if (groupStr == null || groupStr.trim().isEmpty()) continue;
			String[] recs = groupStr.split(Pattern.quote(rd), -1);
			if (recs.length == 0) continue;
			String wfGroupName = recs[0].trim();
			// The optional filter matches the group name exactly, ignoring case; a null or empty
			// filter keeps every group.
			if (wfGroupFilter != null && !wfGroupFilter.isEmpty() && !wfGroupFilter.equalsIgnoreCase(wfGroupName)) continue;
			Map<String, Object> wfGroup = new HashMap<>();
			wfGroup.put("name", wfGroupName);
			wfGroup.put("type", "workflow_group");
			List<Map<String, Object>> templateFolders = new ArrayList<>();
			Map<String, Map<String, Object>> folderMap = new HashMap<>();
			// Pairs of folder name and record prefix
			String[] folderConfigs = {"workflows", "WF/", "inbound_templates", "IBT/", "outbound_templates", "OBT/", "schedules", "SCH/"};
			// Steps by two through the name and prefix pairs, building the four folders in a fixed
			// order: workflows, inbound, outbound, schedules.
			for (int f = 0; f < folderConfigs.length; f += 2) {
				String folderName = folderConfigs[f];
				// Workflows get an empty folderPath, and the others use their own name.
				// inferTemplateType therefore maps "" to WORKFLOW and "inbound_templates" to
				// INBOUND.
				String folderPath = "workflows".equals(folderName) ? "" : ("inbound_templates".equals(folderName) ? "inbound_templates" : ("outbound_templates".equals(folderName) ? "outbound_templates" : "schedules"));
				Map<String, Object> folder = new HashMap<>();
				folder.put("name", folderName);
				folder.put("type", "template_folder");
				folder.put("folderPath", folderPath);
				folder.put("fileCount", 0);
				folder.put("files", new ArrayList<Map<String, Object>>());
				// Keyed by record prefix, so a record such as "IBT/b.xml" finds its folder
				// directly.
				folderMap.put(folderConfigs[f + 1], folder);
				templateFolders.add(folder);
			}
			// A group missing from a parallel string gets an empty array, and each file then takes
			// the defaults below.
			String[] lockRecs = (g < lockArr.length) ? lockArr[g].split(Pattern.quote(rd), -1) : new String[0];
			String[] revRecs = (g < revArr.length) ? revArr[g].split(Pattern.quote(rd), -1) : new String[0];
			String[] userRecs = (g < userArr.length) ? userArr[g].split(Pattern.quote(rd), -1) : new String[0];
			String[] dateRecs = (g < dateArr.length) ? dateArr[g].split(Pattern.quote(rd), -1) : new String[0];
			// r starts at 1 because recs[0] is the group name. Index 0 of each parallel array is
			// the group-name slot, so a file at recs[r] reads lockRecs[r], revRecs[r] and so on.
			for (int r = 1; r < recs.length; r++) {
				String rec = recs[r];
				if (rec == null) continue;
				String prefix = "";
				// Records with any other prefix, including a bare name, are ignored.
				if (rec.startsWith("WF/")) prefix = "WF/";
				else if (rec.startsWith("IBT/")) prefix = "IBT/";
				else if (rec.startsWith("OBT/")) prefix = "OBT/";
				else if (rec.startsWith("SCH/")) prefix = "SCH/";
				else continue;
				// For "WF/a.json" the file name is "a.json"; a record that is only a prefix, such
				// as "WF/", is skipped.
				String fileName = rec.substring(prefix.length());
				if (fileName.isEmpty()) continue;
				Map<String, Object> folder = folderMap.get(prefix);
				if (folder == null) continue;
				Map<String, Object> fileInfo = new HashMap<>();
				fileInfo.put("name", fileName);
				fileInfo.put("nameWithoutExtension", FilenameUtils.getBaseName(fileName));
				fileInfo.put("templateType", inferTemplateType((String) folder.get("folderPath")));
				// A file is a document if FileUtil.isHTML accepts it or its name ends in pdf, png,
				// jpg, jpeg or gif, ignoring case.
				fileInfo.put("isDocument", FileUtil.isHTML(fileName) || fileName.toLowerCase().matches(".*\\.(pdf|png|jpe?g|gif)$"));
				fileInfo.put("isTemplateFile", fileName.toLowerCase().endsWith(".xml") || fileName.toLowerCase().endsWith(".json"));
				// A missing lock entry defaults to the string "null". Both "null" and an empty
				// string mean unlocked, and any other value means locked.
				String lockVal = (r < lockRecs.length) ? lockRecs[r] : "null";
				fileInfo.put("isLocked", !"null".equals(lockVal) && !lockVal.isEmpty());
				fileInfo.put("lockStatus", null);
				fileInfo.put("userspace", null);
				Map<String, Object> serverMeta = new HashMap<>();
				// Missing revision, date or user entries default to "0" and "unknown".
				serverMeta.put("revisionId", (r < revRecs.length) ? revRecs[r] : "0");
				serverMeta.put("lastModified", (r < dateRecs.length) ? dateRecs[r] : "unknown");
				serverMeta.put("lastModifiedUser", (r < userRecs.length) ? userRecs[r] : "unknown");
				fileInfo.put("server", serverMeta);
				fileInfo.put("status", "SERVER");
				((List<Map<String, Object>>) folder.get("files")).add(fileInfo);
			}
			// fileCount starts as a placeholder 0 and is set here from the filled list.
			for (Map<String, Object> folder : templateFolders) {
				int count = ((List<?>) folder.get("files")).size();
				folder.put("fileCount", count);
			}
			// Empty folders are removed, and a group is added only if at least one folder remains.
			// A group containing only its name, or only unrecognized records, is left out.
			templateFolders.removeIf(folder -> ((List<?>) folder.get("files")).isEmpty());
			if (!templateFolders.isEmpty()) {
				wfGroup.put("templateFolders", templateFolders);
				workflowGroups.add(wfGroup);
			}
		}
		return workflowGroups;
	}

	public GenericServiceResponse getRemoteFolderFiles(String token, String account, String wfGroupName, String folderPath, String remoteUrl, String user) {
		if (isJwtToken(token) && StringUtils.isNotEmpty(remoteUrl) && StringUtils.isNotEmpty(user)) {
			return getRemoteFolderFilesViaJwt(token, remoteUrl, account, user, wfGroupName, folderPath);
		}
		CachedCredentials cred = resolveToken(token);
		if (cred == null) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_INVALID_REMOTE_TOKEN"), null, ResponseStatus.FAILED);
		}
		try {
			// Example: account "acct1", group "Orders" and folder "inbound_templates" give
			// "acct1/Orders/inbound_templates"; with no folder the result is "acct1/Orders".
			String subDirectory = account + "/" + wfGroupName + ((folderPath != null && !folderPath.isEmpty()) ? "/" + folderPath : "");
			ArrayList<String> params = new ArrayList<>();
			params.add(subDirectory);
			params.add("ALL_FILE_TYPES");
			ArrayList<String> response = GUIServletConnection.sendRequest(cred.remoteUrl, "_Q0", params, cred.username, cred.password, Version.getVersion());
			if (response == null || response.isEmpty()) {
				Map<String, Object> data = new HashMap<>();
				data.put("files", new ArrayList<>());
				return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
			}
			String retVal = response.get(0);
			String locksStr = response.size() > 1 ? response.get(1) : "";
			final String rd = "\u001E";
			// A null first entry yields no files instead of failing.
			String[] files = (retVal != null ? retVal.split(Pattern.quote(rd), -1) : new String[0]);
			String[] lockArr = locksStr.split(Pattern.quote(rd), -1);
			List<Map<String, Object>> fileList = new ArrayList<>();
			for (int i = 0; i < files.length; i++) {
				String f = files[i];
				if (f == null || f.trim().isEmpty()) continue;
				Map<String, Object> fileInfo = new HashMap<>();
				fileInfo.put("name", f);
				fileInfo.put("nameWithoutExtension", FilenameUtils.getBaseName(f));
				// Every file in the listing gets the same template type, derived from the
				// requested folderPath.
				fileInfo.put("templateType", inferTemplateType(folderPath));
				fileInfo.put("isDocument", FileUtil.isHTML(f) || f.toLowerCase().matches(".*\\.(pdf|png|jpe?g|gif)$"));
				fileInfo.put("isTemplateFile", f.toLowerCase().endsWith(".xml") || f.toLowerCase().endsWith(".json"));
				// Lock index i follows the file index, including blank entries that are skipped,
				// so the two arrays stay aligned.
				fileInfo.put("isLocked", i < lockArr.length && !"null".equals(lockArr[i]) && !lockArr[i].isEmpty());
				fileInfo.put("lockStatus", null);
				Map<String, Object> serverMeta = new HashMap<>();
				// _Q0 gives no revision data here, so these fields hold fixed placeholder values.
				serverMeta.put("revisionId", "0");
				serverMeta.put("lastModified", "unknown");
				serverMeta.put("lastModifiedUser", "unknown");
				fileInfo.put("server", serverMeta);
				fileInfo.put("status", "SERVER");
				fileList.add(fileInfo);
			}
			Map<String, Object> data = new HashMap<>();
			data.put("files", fileList);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error getting remote folder files", e);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Calls get_folder_files on the remote workbench. Unlike the template listing, an empty body,
	 * a non-object reply or a non-SUCCESS state all return SUCCESS with an empty files list; only
	 * exceptions return FAILED.
	 */
	@SuppressWarnings("unchecked")
	private GenericServiceResponse getRemoteFolderFilesViaJwt(String jwt, String remoteUrl, String account, String user, String wfGroupName, String folderPath) {
		try {
			Map<String, String> params = new HashMap<>();
			// Nulls are sent as empty strings because callRemoteWorkbenchGet would otherwise leave
			// these keys out of the query.
			params.put("wf_group_name", wfGroupName != null ? wfGroupName : "");
			params.put("folder_path", folderPath != null ? folderPath : "");
			params.put("userspace", "false");
			params.put("server", "true");
			String json = callRemoteWorkbenchGet(remoteUrl, jwt, user, account, "get_folder_files", params);
			if (json == null || json.isEmpty()) {
				Map<String, Object> empty = new HashMap<>();
				empty.put("files", new ArrayList<>());
				return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), empty, ResponseStatus.SUCCESS);
			}
			Object parsed = new JSONParser().parse(json);
			if (parsed instanceof JSONObject) {
				JSONObject jo = (JSONObject) parsed;
				Object data = jo.get("data");
				Object state = jo.get("current_state");
				Object msg = jo.get("message");
				if ("SUCCESS".equals(String.valueOf(state)) && data != null) {
					return new GenericServiceResponse(
							msg != null ? msg.toString() : LocalizedText.getLocalizedString("SUCCESS"),
							data instanceof Map ? (Map<String, Object>) data : new HashMap<>(),
							ResponseStatus.SUCCESS);
				}
			}
			Map<String, Object> empty = new HashMap<>();
			empty.put("files", new ArrayList<>());
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), empty, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error getting remote folder files via JWT", e);
			return new GenericServiceResponse(
					e.getMessage() != null ? e.getMessage() : LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"),
					null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Case-sensitive substring checks in the order inbound, outbound, schedule. Null, "" or
	 * anything else gives WORKFLOW, so "outbound_templates" gives OUTBOUND.
	 */
	private String inferTemplateType(String folderPath) {
		if (folderPath == null) return "WORKFLOW";
		if (folderPath.contains("inbound")) return "INBOUND";
		if (folderPath.contains("outbound")) return "OUTBOUND";
		if (folderPath.contains("schedule")) return "SCHEDULE";
		return "WORKFLOW";
	}

	/**
	 * Accepts only cached opaque tokens; there is no JWT route. The local user must hold
	 * TEMPLATE_TRANSFER_RIGHTS or admin rights. Each selected file, and each file under a selected
	 * folder or group, is blocked, failed or uploaded. The response is SUCCESS even when every
	 * file fails, so callers must read the counts.
	 */
	public GenericServiceResponse deployToRemoteServer(String token, String account, String user, String comment,
			List<Map<String, Object>> selectedItems, List<String> forceOverwritePaths,
			User currentUser) {
		CachedCredentials cred = resolveToken(token);
		if (cred == null) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_INVALID_REMOTE_TOKEN"), null, ResponseStatus.FAILED);
		}
		// The empty branch lets permitted users continue. A null user, or one with neither right,
		// is denied before anything is sent.
		if (currentUser != null && (currentUser.hasRight("TEMPLATE_TRANSFER_RIGHTS")
				|| PermissionUtils.hasAdminRights(currentUser))) {
		} else {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_DEPLOY_PERMISSION_DENIED"), null, ResponseStatus.FAILED);
		}

		// Forced paths are normalized the way item paths are, with the account prefix removed and
		// backslashes made forward slashes, so "acct1/Orders\\a.json" matches a relativePath of
		// "Orders/a.json".
		Set<String> forceOverwriteSet = new HashSet<>();
		if (forceOverwritePaths != null) {
			for (String p : forceOverwritePaths) {
				String rp = p.startsWith(account + "/") ? p.substring(account.length() + 1) : p;
				forceOverwriteSet.add(rp.replace("\\", "/"));
			}
		}

		// deployed, failed, blocked
		int[] counts = {0, 0, 0};
		// blockedItems collects files blocked by a remote lock, with a name and reason.
		// blockedFiles collects revision conflicts flagged requiresOverwrite, which the client can
		// resend through forceOverwritePaths.
		List<Map<String, Object>> blockedItems = new ArrayList<>();
		List<Map<String, Object>> blockedFiles = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		// Holds folder base paths already walked, including subfolders reached by recursion. A
		// later selection of any of them is skipped, so those files are not sent twice.
		Set<String> processedFolders = new HashSet<>();

		for (Map<String, Object> item : selectedItems) {
			String name = (String) item.get("name");
			String path = (String) item.get("path");
			String type = (String) item.get("type");

			// The same normalization as forceOverwriteSet keeps relativePath comparable with it
			// and usable in remote paths.
			if ("file".equals(type)) {
				String relativePath = path;
				if (relativePath.startsWith(account + "/")) {
					relativePath = relativePath.substring(account.length() + 1);
				}
				relativePath = relativePath.replace("\\", "/");
				String serverPath = BridgeGateController.getInstance().getAccountRootDir()
						+ File.separator + account + File.separator + relativePath;
				// Forward slashes are turned into the platform separator before the local file is
				// looked up.
				File localFile = new File(serverPath.replace("/", File.separator));

				// A selected file that no longer exists locally counts as failed, not as blocked.
				if (!localFile.exists()) {
					counts[1]++;
					errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FILE_NOT_FOUND"));
					continue;
				}

				// The lock check runs first and is not bypassed by force-overwrite, so a remotely
				// locked file is always blocked.
				String remoteLockedBy = getRemoteLockedBy(cred, account, relativePath);
				if (remoteLockedBy != null) {
					counts[2]++;
					Map<String, Object> bi = new HashMap<>();
					bi.put("name", name);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_CANNOT_DEPLOY"));
					dt.setNextPlaceHolder(name);
					dt.setNextPlaceHolder(remoteLockedBy);
					bi.put("reason", dt.getText());
					blockedItems.add(bi);
					continue;
				}

				// Force-overwrite only skips the revision comparison.
				if (!forceOverwriteSet.contains(relativePath)) {
					// On a conflict, isRevisionConflict has already increased the blocked count
					// and added the blockedFiles entry.
					if (isRevisionConflict(localFile, account, relativePath, cred, blockedFiles, name, counts)) {
						continue;
					}
				}

				try {
					// A false result, meaning no _X1 reply, counts as failed with the generic
					// deploy-failed message.
					boolean ok = sendFileToRemote(cred, account, relativePath, localFile, user, comment);
					if (ok) counts[0]++;
					else {
						counts[1]++;
						errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_FAILED_DEPLOY_FILE"));
					}
				} catch (Exception e) {
					counts[1]++;
					errors.add(name + ": " + e.getMessage());
				}
			} else if ("template_folder".equals(type) || "workflow_group".equals(type)) {
				// Folder and group paths are normalized like file paths, so a path already in
				// processedFolders is recognized and skipped.
				String basePath = path;
				if (basePath.startsWith(account + "/")) basePath = basePath.substring(account.length() + 1);
				basePath = basePath.replace("\\", "/");
				if (processedFolders.contains(basePath)) continue;

				File dir = new File(BridgeGateController.getInstance().getAccountRootDir()
						+ File.separator + account + File.separator + basePath.replace("/", File.separator));
				// A selected folder that is missing locally is skipped silently and adds to no
				// count.
				if (!dir.exists() || !dir.isDirectory()) continue;

				deployFolderToRemote(cred, account, basePath, dir, user, comment, forceOverwriteSet,
						processedFolders, counts, blockedItems, blockedFiles, errors);
			}
		}

		// The counts appear both at the top level and in summary. totalFiles is their sum, so 3
		// deployed, 1 failed and 2 blocked give 6.
		Map<String, Object> data = new HashMap<>();
		data.put("deployedCount", counts[0]);
		data.put("failedCount", counts[1]);
		data.put("blockedCount", counts[2]);
		data.put("errors", errors);
		data.put("blockedItems", blockedItems);
		data.put("blockedFiles", blockedFiles);

		Map<String, Object> summary = new HashMap<>();
		summary.put("deployedCount", counts[0]);
		summary.put("failedCount", counts[1]);
		summary.put("blockedCount", counts[2]);
		summary.put("totalFiles", counts[0] + counts[1] + counts[2]);
		data.put("summary", summary);

		return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
	}

	/**
	 * Walks the directory in listFiles order and recurses into subdirectories. Each file goes
	 * through the same lock check, revision check and upload as a single selected file, sharing
	 * the caller's counters and lists. basePath is added to processedFolders only after its
	 * contents are handled.
	 */
	private void deployFolderToRemote(CachedCredentials cred, String account, String basePath, File dir,
			String user, String comment, Set<String> forceOverwriteSet, Set<String> processedFolders,
			int[] counts, List<Map<String, Object>> blockedItems, List<Map<String, Object>> blockedFiles, List<String> errors) {
		File[] files = dir.listFiles();
		// listFiles returns null on an I/O error, and then nothing in this folder is deployed or
		// counted.
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) {
				// Subfolder paths use forward slashes, so relative paths match remote names and
				// forceOverwriteSet entries.
				String subPath = basePath + "/" + f.getName();
				deployFolderToRemote(cred, account, subPath, f, user, comment, forceOverwriteSet,
						processedFolders, counts, blockedItems, blockedFiles, errors);
			} else {
				String relativePath = basePath + "/" + f.getName();
				if (processedFolders.contains(relativePath)) continue;

				String remoteLockedBy = getRemoteLockedBy(cred, account, relativePath);
				if (remoteLockedBy != null) {
					counts[2]++;
					Map<String, Object> bi = new HashMap<>();
					bi.put("name", f.getName());
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TEMPLATE_LOCKED_CANNOT_DEPLOY"));
					dt.setNextPlaceHolder(f.getName());
					dt.setNextPlaceHolder(remoteLockedBy);
					bi.put("reason", dt.getText());
					blockedItems.add(bi);
					continue;
				}

				if (!forceOverwriteSet.contains(relativePath)) {
					if (isRevisionConflict(f, account, relativePath, cred, blockedFiles, f.getName(), counts)) continue;
				}

				try {
					boolean ok = sendFileToRemote(cred, account, relativePath, f, user, comment);
					if (ok) counts[0]++;
					else {
						counts[1]++;
						errors.add(f.getName() + ": " + LocalizedText.getLocalizedString("ERR_FAILED_DEPLOY_FILE"));
					}
				} catch (Exception e) {
					counts[1]++;
					errors.add(f.getName() + ": " + e.getMessage());
				}
			}
		}
		processedFolders.add(basePath);
	}

	/**
	 * A conflict is reported when the remote server has a positive maximum revision that is at
	 * least the local one. For example, local 5 and remote 5 block, local 6 and remote 5 proceed,
	 * and a null remote revision always proceeds.
	 */
	private boolean isRevisionConflict(File localFile, String account, String relativePath,
			CachedCredentials cred, List<Map<String, Object>> blockedFiles, String displayName, int[] counts) {
		try {
			// If the local revision cannot be found it is 0, so any remote revision of 1 or more
			// blocks the file unless it is forced.
			int localRev = getLocalRevisionId(localFile, account, relativePath);
			Integer remoteRev = getRemoteMaxRevisionId(cred, account, relativePath);
			if (remoteRev == null) return false;
			if (localRev > remoteRev) return false;
			counts[2]++;
			String errorMessage = String.format("Server has newer version (revision %d) than template (revision %d)", remoteRev, localRev);
			Map<String, Object> bi = new HashMap<>();
			bi.put("name", displayName);
			bi.put("path", relativePath);
			bi.put("templateRevisionId", String.valueOf(localRev));
			bi.put("serverRevisionId", String.valueOf(remoteRev));
			bi.put("error", errorMessage);
			bi.put("requiresOverwrite", true);
			blockedFiles.add(bi);
			return true;
		} catch (Exception e) {
			Log.debug(RemoteDeployAPIService.class, "Revision check skipped for " + relativePath + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Tries three sources in order. A .json file uses Template.getRevisonId when that gives a
	 * value above 0. Next, a REVISION_ID setting in the content is used, so REVISION_ID="12" gives
	 * 12. Last, the persisted maximum server revision for account/path is used. Any exception
	 * gives 0.
	 */
	private int getLocalRevisionId(File localFile, String account, String relativePath) {
		try {
			String content = new String(Files.readAllBytes(localFile.toPath()), StandardCharsets.UTF_8);
			if (localFile.getName().toLowerCase().endsWith(".json")) {
				int rev = Template.getRevisonId(content);
				if (rev > 0) return rev;
			}
			Matcher m = Pattern.compile("REVISION_ID\\s*=\\s*[\"']?(\\d+)[\"']?").matcher(content);
			// A digit run too large for an int throws NumberFormatException, which the catch turns
			// into 0.
			if (m.find()) return Integer.parseInt(m.group(1));
			String node = account + "/" + relativePath.replace("\\", "/");
			return AdminPersister.getInstance().getMaxServerRevisionId(node);
		} catch (Exception e) {
			Log.debug(RemoteDeployAPIService.class, "Could not get local revision for " + relativePath + ": " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Sends _RRH for account/relativePath, adding ".json" when the path has no .xml or .json
	 * ending, so "acct1/Orders/a" becomes "acct1/Orders/a.json". Returns the largest numeric
	 * revisionId, ignores non-numeric ones, and returns null when nothing is above 0 or the call
	 * fails.
	 */
	private Integer getRemoteMaxRevisionId(CachedCredentials cred, String account, String relativePath) {
		try {
			String fullPath = account + "/" + relativePath.replace("\\", "/");
			if (!fullPath.endsWith(".xml") && !fullPath.endsWith(".json")) fullPath += ".json";
			ArrayList<String> params = new ArrayList<>();
			params.add(fullPath);
			ArrayList<String> response = GUIServletConnection.sendRequest(cred.remoteUrl, "_RRH", params, cred.username, cred.password, Version.getVersion());
			if (response == null || response.isEmpty()) return null;
			List<Map<String, Object>> revisions = parseRevisionHistory(response.get(0));
			if (revisions == null || revisions.isEmpty()) return null;
			int max = 0;
			for (Map<String, Object> r : revisions) {
				Object rid = r.get("revisionId");
				if (rid != null) {
					try { int v = Integer.parseInt(String.valueOf(rid)); if (v > max) max = v; } catch (NumberFormatException e) {}
				}
			}
			return max > 0 ? max : null;
		} catch (Exception e) {
			Log.debug(RemoteDeployAPIService.class, "Could not get remote revision for " + relativePath + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Lists the file's parent folder with _Q0 and returns the lock value stored at the file's
	 * position, or null when it is unlocked or not listed. For "Orders/WF/a.json" the folder is
	 * "acct1/Orders/WF" and the name is "a.json".
	 */
	private String getRemoteLockedBy(CachedCredentials cred, String account, String relativePath) {
		try {
			int lastSlash = relativePath.lastIndexOf('/');
			String folderPath = lastSlash >= 0 ? relativePath.substring(0, lastSlash) : "";
			String fileName = lastSlash >= 0 ? relativePath.substring(lastSlash + 1) : relativePath;
			String[] pathParts = relativePath.split("/");
			String wfGroup = pathParts.length > 0 ? pathParts[0] : "";
			// folderPath already starts with the workflow group
			String subDirectory = account + "/" + (folderPath.isEmpty() ? wfGroup : folderPath);
			ArrayList<String> params = new ArrayList<>();
			params.add(subDirectory);
			params.add("ALL_FILE_TYPES");
			ArrayList<String> response = GUIServletConnection.sendRequest(cred.remoteUrl, "_Q0", params, cred.username, cred.password, Version.getVersion());
			// A reply without a lock entry is treated as unlocked, and so is any failure, so an
			// unreachable server never blocks a file here.
			if (response == null || response.size() < 2) return null;
			String retVal = response.get(0);
			String locksStr = response.get(1);
			final String rd = "\u001E";
			String[] files = retVal.split(Pattern.quote(rd), -1);
			String[] lockArr = locksStr.split(Pattern.quote(rd), -1);
			for (int i = 0; i < files.length; i++) {
				String f = files[i];
				if (f == null) continue;
				// Names are compared ignoring case, and the first matching entry decides the
				// result.
				if (f.equals(fileName) || f.equalsIgnoreCase(fileName)) {
					String locker = (i < lockArr.length) ? lockArr[i] : "null";
					// A lock value of "null" or empty means unlocked; any other value is returned
					// as the locker shown in the blocked reason.
					if ("null".equals(locker) || locker.isEmpty()) return null;
					return locker;
				}
			}
			return null;
		} catch (Exception e) {
			Log.debug(RemoteDeployAPIService.class, "Could not get remote lock status: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Copies the local file to a temp file and uploads that with sendRequestAbinRev under the name
	 * account/relativePath with the deploy comment. Only a first reply entry of "_X1" counts as
	 * success. Errors are logged and return false rather than throw.
	 */
	private boolean sendFileToRemote(CachedCredentials cred, String account, String relativePath, File localFile, String user, String comment) {
		try {
			String node = "/bridgegate/" + account + "/" + relativePath;
			node = node.replace("\\", "/").replace("//", "/");
			String fileName = account + "/" + relativePath;
			// The temp file is created in the default temporary directory with the remote_deploy_
			// prefix, and the finally block deletes it whether or not the upload succeeds.
			File tmpFile = File.createTempFile("remote_deploy_", ".tmp");
			try {
				byte[] content = Files.readAllBytes(localFile.toPath());
				Files.write(tmpFile.toPath(), content);
				ArrayList<String> resp = GUIServletConnection.sendRequestAbinRev(cred.remoteUrl, tmpFile.getAbsolutePath(), fileName, cred.username, cred.password, Version.getVersion(), comment);
				if (resp != null && resp.size() > 0 && "_X1".equals(resp.get(0))) {
					return true;
				}
			} finally {
				tmpFile.delete();
			}
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error sending file to remote: " + relativePath, e);
		}
		return false;
	}

	/**
	 * Both routes build account/group[/folder]/template and add ".json" when there is no .xml or
	 * .json ending. The legacy route sends _RRH and parses the reply, and an empty reply is
	 * SUCCESS with no revisions.
	 */
	public GenericServiceResponse getRemoteRevisionHistory(String token, String account, String wfGroupName, String folderPath, String templateName, String remoteUrl, String user) {
		if (isJwtToken(token) && StringUtils.isNotEmpty(remoteUrl) && StringUtils.isNotEmpty(user)) {
			return getRemoteRevisionHistoryViaJwt(token, remoteUrl, account, user, wfGroupName, folderPath, templateName);
		}
		CachedCredentials cred = resolveToken(token);
		if (cred == null) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_INVALID_REMOTE_TOKEN"), null, ResponseStatus.FAILED);
		}
		try {
			// Example: "acct1", "Orders", "inbound_templates" and "b" give
			// "acct1/Orders/inbound_templates/b.json".
			String fullPath = account + "/" + wfGroupName + ((folderPath != null && !folderPath.isEmpty()) ? "/" + folderPath : "") + "/" + templateName;
			if (!fullPath.endsWith(".xml") && !fullPath.endsWith(".json")) fullPath += ".json";
			ArrayList<String> params = new ArrayList<>();
			params.add(fullPath);
			ArrayList<String> response = GUIServletConnection.sendRequest(cred.remoteUrl, "_RRH", params, cred.username, cred.password, Version.getVersion());
			if (response == null || response.isEmpty()) {
				Map<String, Object> data = new HashMap<>();
				data.put("revisions", new ArrayList<>());
				return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
			}
			String rawData = response.get(0);
			List<Map<String, Object>> revisions = parseRevisionHistory(rawData);
			Map<String, Object> data = new HashMap<>();
			data.put("revisions", revisions);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error getting remote revision history", e);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Calls get_server_revision_history on the remote workbench. As with folder files, an empty
	 * body, a non-object reply or a non-SUCCESS state return SUCCESS with an empty revisions list.
	 */
	@SuppressWarnings("unchecked")
	private GenericServiceResponse getRemoteRevisionHistoryViaJwt(String jwt, String remoteUrl, String account, String user,
			String wfGroupName, String folderPath, String templateName) {
		try {
			String path = account + "/" + wfGroupName + ((folderPath != null && !folderPath.isEmpty()) ? "/" + folderPath : "") + "/" + templateName;
			if (!path.endsWith(".xml") && !path.endsWith(".json")) path += ".json";
			Map<String, String> params = new HashMap<>();
			params.put("path", path);
			String json = callRemoteWorkbenchGet(remoteUrl, jwt, user, account, "get_server_revision_history", params);
			if (json == null || json.isEmpty()) {
				Map<String, Object> data = new HashMap<>();
				data.put("revisions", new ArrayList<>());
				return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
			}
			Object parsed = new JSONParser().parse(json);
			if (parsed instanceof JSONObject) {
				JSONObject jo = (JSONObject) parsed;
				Object data = jo.get("data");
				Object state = jo.get("current_state");
				Object msg = jo.get("message");
				if ("SUCCESS".equals(String.valueOf(state)) && data != null) {
					return new GenericServiceResponse(
							msg != null ? msg.toString() : LocalizedText.getLocalizedString("SUCCESS"),
							data instanceof Map ? (Map<String, Object>) data : new HashMap<>(),
							ResponseStatus.SUCCESS);
				}
			}
			Map<String, Object> data = new HashMap<>();
			data.put("revisions", new ArrayList<>());
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			Log.error(RemoteDeployAPIService.class, "Error getting remote revision history via JWT", e);
			return new GenericServiceResponse(
					e.getMessage() != null ? e.getMessage() : LocalizedText.getLocalizedString("ERR_PROCESSING_REQUEST"),
					null, ResponseStatus.FAILED);
		}
	}

	private List<Map<String, Object>> parseRevisionHistory(String rawData) {
		List<Map<String, Object>> revisions = new ArrayList<>();
		if (rawData == null || rawData.isEmpty()) return revisions;
		final String rd = "\u001E";
		final String fd = "\u001F";
		String[] records = rawData.split(Pattern.quote(rd), -1);
		for (String rec : records) {
			if (rec == null || rec.trim().isEmpty()) continue;
			String[] parts = rec.split(Pattern.quote(fd), -1);
			if (parts.length < 4) continue;
			Map<String, Object> rev = new HashMap<>();
			rev.put("user", parts[0]);
			rev.put("date", parts[1]);
			rev.put("revisionId", parts[2]);
			rev.put("comment", parts.length > 3 ? parts[3] : "");
			revisions.add(rev);
		}
		return revisions;
	}

	/**
	 * Reads the user's RemoteDeploy preference node, where "[]" is the default. Each JSON object
	 * is copied into a new HashMap and non-object array elements are dropped. A parse failure or a
	 * non-array value gives an empty list, so callers that then save will write only what they
	 * add.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> loadConnections(String user) {
		try {
			Preferences prefs = Preferences.of("/bridgegate/workbench/" + user + "/RemoteDeploy");
			String json = prefs.get(REMOTE_CONNECTIONS_KEY, "[]");
			Object parsed = new JSONParser().parse(json);
			if (parsed instanceof JSONArray) {
				List<Map<String, Object>> list = new ArrayList<>();
				for (Object o : (JSONArray) parsed) {
					if (o instanceof JSONObject) {
						Map<String, Object> m = new HashMap<>();
						JSONObject jo = (JSONObject) o;
						for (Object k : jo.keySet()) {
							m.put(String.valueOf(k), jo.get(k));
						}
						list.add(m);
					}
				}
				return list;
			}
		} catch (Exception e) {
			Log.debug(RemoteDeployAPIService.class, "Could not load connections: " + e.getMessage());
		}
		return new ArrayList<>();
	}

	/**
	 * Turns every map into a JSONObject and writes the whole array back under the same key,
	 * replacing the stored list. Exceptions are not caught here; they reach the caller's catch.
	 */
	@SuppressWarnings("unchecked")
	private void saveConnections(String user, List<Map<String, Object>> connections) {
		Preferences prefs = Preferences.of("/bridgegate/workbench/" + user + "/RemoteDeploy");
		JSONArray arr = new JSONArray();
		for (Map<String, Object> c : connections) {
			JSONObject jo = new JSONObject();
			jo.putAll(c);
			arr.add(jo);
		}
		prefs.put(REMOTE_CONNECTIONS_KEY, arr.toJSONString());
	}
}
