package com.norsalor.bridgegate.db;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.auth.APIToken;
import com.norsalor.bridgegate.auth.APITokenHistory;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Users, user groups, accounts, their addresses, permissions, authentication services, API
 * tokens and message queues in the server's database (bg_portal_user, bg_accounts,
 * bg_account_users, bg_address, bg_permissions, bg_user_permissions, bg_auth_services,
 * bg_api_tokens, bg_jms_queues).
 */
public class AdminPersister extends DBUtils {
	private static volatile AdminPersister instance;

	private static final String USER_COLUMNS = "u.ID, u.USERNAME, u.PASSWORD, u.EMAIL, u.STATUS, u.TYPE, u.GROUP_ID, u.AUTH_SERVICE_ID, "
			+ "u.LANDING_PAGE, u.LAST_LOGIN, u.LOGIN_DATE, u.PWD_HISTORY, u.PWD_CHANGE_DATE, u.PWD_EXPIRY, u.PWD_EXPIRES, "
			+ "u.RESET_ON_LOGIN, u.PERMANENT, u.REQUIRE_2FA, u.SECRET_KEY, u.DEFAULT_ACCOUNT_ID, u.FTP_START_DIR, u.FTP_QUOTA, "
			+ "u.FTP_QUOTA_UNLIMITED, u.ADD_USER_TO_FTP_DIR, u.LOCALE, g.USERNAME AS GROUP_NAME";
	private static final String USER_FROM = " FROM bg_portal_user u LEFT JOIN bg_portal_user g ON g.ID = u.GROUP_ID ";

	protected AdminPersister() {
	}

	public static AdminPersister getInstance() {
		if (instance == null) {
			synchronized (AdminPersister.class) {
				if (instance == null) {
					instance = new AdminPersister();
				}
			}
		}
		return instance;
	}

	// ------------------------------------------------------------------ helpers

	private static <T> T query(final String sql, final ManagedResultSet<T> reader, final ManagedValue... values) throws BridgeGateException {
		try {
			return DBPool.with(new ManagedConnection<T>() {
				public T process(Connection conn) throws SQLException {
					return new ManagedStatement(sql, Arrays.asList(values)).executeQuery(conn, reader);
				}
			});
		} catch (SQLException e) {
			Log.error(AdminPersister.class, "Database error on " + sql, e);
			throw new BridgeGateException(LocalizedText.getLocalizedString("EXCEPTION_LOGIN_DB_CONN") + " " + e.getMessage(), e);
		}
	}

	private static int update(final String sql, final ManagedValue... values) throws BridgeGateException {
		try {
			return DBPool.with(new ManagedConnection<Integer>() {
				public Integer process(Connection conn) throws SQLException {
					return new ManagedStatement(sql, Arrays.asList(values)).executeUpdate(conn);
				}
			});
		} catch (SQLException e) {
			Log.error(AdminPersister.class, "Database error on " + sql, e);
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/** Runs an INSERT and gives the generated key. */
	private static String insert(Connection conn, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(ps, values);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static int execute(Connection conn, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, values);
			return ps.executeUpdate();
		}
	}

	private static void bind(PreparedStatement ps, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			if (v instanceof Date && !(v instanceof Timestamp)) {
				v = new Timestamp(((Date) v).getTime());
			} else if (v instanceof Boolean) {
				v = ((Boolean) v).booleanValue() ? "Y" : "N";
			}
			ps.setObject(i + 1, v);
		}
	}

	private static ManagedValue s(String v) {
		return ManagedValueFactory.stringVal(v);
	}

	private static Long toId(String id) {
		if (id == null || id.trim().isEmpty()) {
			return null;
		}
		try {
			return Long.valueOf(id.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean yes(String s) {
		return "Y".equalsIgnoreCase(s) || "1".equals(s) || "TRUE".equalsIgnoreCase(s);
	}

	private interface InConnection<T> {
		T run(Connection conn) throws SQLException, BridgeGateException;
	}

	/** Runs the work in one transaction on the given connection, or on a pooled one. */
	private static <T> T inTransaction(Connection given, InConnection<T> work) throws BridgeGateException {
		Connection conn = given;
		boolean own = conn == null;
		try {
			if (own) {
				conn = DBPool.getConnection();
				conn.setAutoCommit(false);
			}
			T result = work.run(conn);
			if (own) {
				conn.commit();
			}
			return result;
		} catch (SQLException e) {
			if (own && conn != null) {
				try {
					conn.rollback();
				} catch (SQLException ex) {
					Log.debug(AdminPersister.class, "Rollback failed", ex);
				}
			}
			Log.error(AdminPersister.class, "Database error", e);
			throw new BridgeGateException(e.getMessage(), e);
		} catch (BridgeGateException e) {
			if (own && conn != null) {
				try {
					conn.rollback();
				} catch (SQLException ex) {
					Log.debug(AdminPersister.class, "Rollback failed", ex);
				}
			}
			throw e;
		} finally {
			if (own && conn != null) {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
					Log.debug(AdminPersister.class, "Resetting auto commit failed", e);
				}
				closeDBObjects(null, null, conn);
			}
		}
	}

	// ------------------------------------------------------------------ users: reading

	private static final ManagedResultSet<List<User>> USER_READER = new ManagedResultSet<List<User>>() {
		public List<User> process(ResultSet rs) throws SQLException {
			List<User> users = new ArrayList<User>();
			while (rs.next()) {
				User u = new User();
				u.setId(rs.getString("ID"));
				u.setUserName(rs.getString("USERNAME"));
				u.setPassword(rs.getString("PASSWORD"));
				u.setEmail(rs.getString("EMAIL") == null ? "" : rs.getString("EMAIL"));
				u.setStatus(rs.getString("STATUS"));
				u.setType(rs.getString("TYPE"));
				u.setGroupId(rs.getLong("GROUP_ID"));
				u.setGroupName(rs.getString("GROUP_NAME"));
				u.setAuthService(new AuthService(rs.getInt("AUTH_SERVICE_ID"), "", AuthService.TYPE_BRIDGEGATE));
				u.setLandingPage(rs.getString("LANDING_PAGE"));
				u.setLastLoginTimestamp(getTimeStamp(rs, "LAST_LOGIN"));
				u.setLoginDate(getTimeStamp(rs, "LOGIN_DATE"));
				u.setPasswordHistory(rs.getString("PWD_HISTORY"));
				u.setPwdChangeDate(getTimeStamp(rs, "PWD_CHANGE_DATE"));
				u.setPwdExpiry(rs.getInt("PWD_EXPIRY"));
				u.setPasswordExpires(yes(rs.getString("PWD_EXPIRES")));
				u.setResetOnLogin(yes(rs.getString("RESET_ON_LOGIN")));
				u.setPermanent(yes(rs.getString("PERMANENT")));
				u.setRequire2FA(yes(rs.getString("REQUIRE_2FA")));
				u.setSecretKey(rs.getString("SECRET_KEY"));
				u.setDefaultAccountId(rs.getString("DEFAULT_ACCOUNT_ID"));
				u.setSinDefaultAccountId(rs.getString("DEFAULT_ACCOUNT_ID"));
				u.setFTPStartDirectory(rs.getString("FTP_START_DIR"));
				u.setFtpQuota(rs.getInt("FTP_QUOTA"));
				u.setFtpQuotaUnlimited(yes(rs.getString("FTP_QUOTA_UNLIMITED")));
				u.setAddUserToFtpStartDir(yes(rs.getString("ADD_USER_TO_FTP_DIR")));
				String locale = rs.getString("LOCALE");
				if (locale != null && !locale.isEmpty()) {
					u.setLocalePref(Locale.forLanguageTag(locale));
				}
				users.add(u);
			}
			return users;
		}
	};

	private List<User> readUsers(String where, ManagedValue... values) throws BridgeGateException {
		return query("SELECT " + USER_COLUMNS + USER_FROM + where, USER_READER, values);
	}

	/** Completes a user read from the table: its authentication service, rights and accounts. */
	private User complete(User u) throws BridgeGateException {
		if (u == null) {
			return null;
		}
		int asId = u.getAuthService().getId();
		AuthService as = asId == AuthService.BRIDGEGATE_ID ? AuthService.bridgeGate() : getAuthService(asId);
		u.setAuthService(as != null ? as : AuthService.bridgeGate());
		u.setAuthType(u.getAuthService().getType());
		getUserPermissions(u, null);
		u.setAccounts(getAccounts(u.getId(), null));
		ArrayList<String> adminOf = query("SELECT ID FROM bg_accounts WHERE ADMIN_USER_ID = ?", new ManagedResultSet<ArrayList<String>>() {
			public ArrayList<String> process(ResultSet rs) throws SQLException {
				ArrayList<String> ids = new ArrayList<String>();
				while (rs.next()) {
					ids.add(rs.getString("ID"));
				}
				return ids;
			}
		}, ManagedValueFactory.longVal(u.getId()));
		u.setAccountsToAdmin(adminOf);
		u.setHasAccountToAdmin(!adminOf.isEmpty());
		u.setRight(User.ACCOUNT_ADMIN_RIGHT, !adminOf.isEmpty());
		for (Account a : u.getAccounts()) {
			if (a.getAccountId().equals(u.getDefaultAccountId())) {
				u.setDefaultAccount(a.getAccountName());
				u.setActiveAccount(a);
			}
		}
		if (u.getActiveAccount() == null && !u.getAccounts().isEmpty()) {
			u.setActiveAccount(u.getAccounts().get(0));
			u.setDefaultAccount(u.getAccounts().get(0).getAccountName());
		}
		u.setPortalAccountIdToSelect(u.getDefaultAccountId() != null ? u.getDefaultAccountId() : u.getActiveAccount() == null ? null : u.getActiveAccount().getAccountId());
		return u;
	}

	private User first(List<User> users) throws BridgeGateException {
		return users.isEmpty() ? null : complete(users.get(0));
	}

	/** The user of the given id, or null. */
	public User getUser(String userId) throws BridgeGateException {
		Long id = toId(userId);
		return id == null ? null : first(readUsers("WHERE u.ID = ?", ManagedValueFactory.longVal(id)));
	}

	public User getUser(int userId) throws BridgeGateException {
		return getUser(String.valueOf(userId));
	}

	/**
	 * The user of the given id; with basic only its own row (name, password, status, ...), without
	 * its rights and accounts, which is all its callers read.
	 */
	public User getUser(String userId, boolean basic) throws BridgeGateException {
		if (!basic) {
			return getUser(userId);
		}
		Long id = toId(userId);
		if (id == null) {
			return null;
		}
		List<User> users = readUsers("WHERE u.ID = ?", ManagedValueFactory.longVal(id));
		return users.isEmpty() ? null : users.get(0);
	}

	/**
	 * The user with this name and password, or null when there is none or the password is wrong.
	 * A user locked out after too many failed logins is refused as well.
	 */
	public User getUser(String userName, String password) throws BridgeGateException {
		if (userName == null || password == null) {
			return null;
		}
		if (BridgeGateController.getInstance().isLoginLocked(userName)) {
			Log.warn(getClass(), "User " + userName + " is locked after too many failed logins");
			return null;
		}
		List<User> users = readUsers("WHERE u.USERNAME = ?", s(userName));
		if (users.isEmpty() || !password.equals(users.get(0).getPassword())) {
			return null;
		}
		User u = complete(users.get(0));
		update("UPDATE bg_portal_user SET LAST_LOGIN = ? WHERE ID = ?", ManagedValueFactory.timestampVal(System.currentTimeMillis()), ManagedValueFactory.longVal(u.getId()));
		return u;
	}

	/** The user (or group) whose name, else whose email, is given; without its password. */
	public User getUserWithoutPassword(String userNameOrEmail) throws BridgeGateException {
		if (userNameOrEmail == null) {
			return null;
		}
		List<User> users = readUsers("WHERE u.USERNAME = ?", s(userNameOrEmail));
		if (users.isEmpty() && userNameOrEmail.contains("@")) {
			users = readUsers("WHERE u.EMAIL = ?", s(userNameOrEmail));
		}
		User u = first(users);
		if (u != null) {
			u.setPassword(null);
		}
		return u;
	}

	/** The user with this name (with its password), or null. */
	public User getUserByUserName(String userName) throws BridgeGateException {
		return userName == null ? null : first(readUsers("WHERE u.USERNAME = ?", s(userName)));
	}

	/** The FTP user of this name (the user with its FTP settings), or null. */
	public User getFTPUser(String userName) throws BridgeGateException {
		return getUserByUserName(userName);
	}

	/** The user group of this name that logs in through the given service, without password. */
	public User getGroupWithoutPassword(String groupName, AuthService service) throws BridgeGateException {
		if (groupName == null) {
			return null;
		}
		int asId = service == null ? AuthService.BRIDGEGATE_ID : service.getId();
		User u = first(readUsers("WHERE u.USERNAME = ? AND u.TYPE = ? AND u.AUTH_SERVICE_ID = ?", s(groupName), s(User.TYPE_GROUP),
				ManagedValueFactory.intVal(asId)));
		if (u != null) {
			u.setPassword(null);
		}
		return u;
	}

	public List<String> getGroupUserNames() throws BridgeGateException {
		return query("SELECT USERNAME FROM bg_portal_user WHERE TYPE = ? ORDER BY USERNAME", new ManagedResultSet<List<String>>() {
			public List<String> process(ResultSet rs) throws SQLException {
				List<String> names = new ArrayList<String>();
				while (rs.next()) {
					names.add(rs.getString("USERNAME"));
				}
				return names;
			}
		}, s(User.TYPE_GROUP));
	}

	/** The members of a user group. */
	public ArrayList<User> getUsersForGroup(long groupId) throws BridgeGateException {
		ArrayList<User> users = new ArrayList<User>();
		for (User u : readUsers("WHERE u.GROUP_ID = ? ORDER BY u.USERNAME", ManagedValueFactory.longVal(groupId))) {
			users.add(complete(u));
		}
		return users;
	}

	/**
	 * All users and groups ordered by the given column (ID, USERNAME, EMAIL, STATUS or TYPE), each
	 * with its permissions (the callers' fillinUserPermissions: they are always filled in).
	 */
	public ArrayList<User> getUserListForWeb(String orderBy, boolean fillinUserPermissions) throws BridgeGateException {
		String col = orderBy != null && Arrays.asList("ID", "USERNAME", "EMAIL", "STATUS", "TYPE").contains(orderBy.toUpperCase())
				? orderBy.toUpperCase() : "ID";
		ArrayList<User> users = new ArrayList<User>();
		for (User u : readUsers("ORDER BY u." + col)) {
			users.add(complete(u));
		}
		return users;
	}

	/** The system administrators (users with ADMIN_RIGHTS); when a status is given only those. */
	public ArrayList<User> getBGAdminUserList(String status) throws BridgeGateException {
		ArrayList<User> admins = new ArrayList<User>();
		for (User u : readUsers("WHERE u.ID IN (SELECT up.USER_ID FROM bg_user_permissions up JOIN bg_permissions p ON p.ID = up.PERMISSION_ID WHERE p.NAME = 'ADMIN_RIGHTS') ORDER BY u.USERNAME")) {
			if (status == null || status.equalsIgnoreCase(u.getStatus())) {
				admins.add(complete(u));
			}
		}
		return admins;
	}

	/** The users of an account (with their permissions unless withoutPermissions). */
	public ArrayList<User> getUsersForAccount(String accountId, boolean withoutPermissions) throws BridgeGateException {
		ArrayList<User> users = new ArrayList<User>();
		Long id = toId(accountId);
		if (id == null) {
			return users;
		}
		for (User u : readUsers("WHERE u.ID IN (SELECT USER_ID FROM bg_account_users WHERE ACCOUNT_ID = ?) ORDER BY u.USERNAME", ManagedValueFactory.longVal(id))) {
			users.add(withoutPermissions ? u : complete(u));
		}
		return users;
	}

	public ArrayList<User> getUsersForAccount(String accountId) throws BridgeGateException {
		return getUsersForAccount(accountId, false);
	}

	/** The page the user sees after login: his own, else his group's, else the dashboard. */
	public String getLandingPage(User user) throws BridgeGateException {
		if (user.getLandingPage() != null && !user.getLandingPage().isEmpty()) {
			return user.getLandingPage();
		}
		if (user.getGroupId() > 0) {
			User group = getUser(String.valueOf(user.getGroupId()));
			if (group != null && group.getLandingPage() != null && !group.getLandingPage().isEmpty()) {
				return group.getLandingPage();
			}
		}
		return "";
	}

	/** The password given to users created from a directory group (setting LDAP_DEFAULT_PASSWORD). */
	public static String getLdapDefaultPassword() {
		return BridgeGateController.getInstance().getSetting("LDAP_DEFAULT_PASSWORD", "");
	}

	// ------------------------------------------------------------------ users: writing

	/** Stores a new user (with its permissions and account links); its id is set. */
	public User createUser(User user) throws BridgeGateException {
		return createUser(null, user);
	}

	public User createUser(Connection conn, final User user) throws BridgeGateException {
		if (user.getUserName() == null || user.getUserName().trim().isEmpty()) {
			throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_USR_NM_NULL"));
		}
		if (getUserWithoutPassword(user.getUserName()) != null) {
			throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_USR_NM_EXISTS").replace("{0}", user.getUserName()));
		}
		return inTransaction(conn, new InConnection<User>() {
			public User run(Connection c) throws SQLException, BridgeGateException {
				String id = insert(c, "INSERT INTO bg_portal_user (USERNAME, PASSWORD, EMAIL, STATUS, TYPE, GROUP_ID, AUTH_SERVICE_ID, LANDING_PAGE, "
						+ "PWD_HISTORY, PWD_CHANGE_DATE, LOGIN_DATE, PWD_EXPIRY, PWD_EXPIRES, RESET_ON_LOGIN, PERMANENT, REQUIRE_2FA, SECRET_KEY, "
						+ "DEFAULT_ACCOUNT_ID, FTP_START_DIR, FTP_QUOTA, FTP_QUOTA_UNLIMITED, ADD_USER_TO_FTP_DIR, LOCALE, BG_TIMESTAMP) "
						+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", userValues(user, new Timestamp(System.currentTimeMillis())));
				user.setId(id);
				writePermissions(c, user);
				writeAccountLinks(c, user);
				return user;
			}
		});
	}

	private Object[] userValues(User u, Object last) {
		String def = u.getSinDefaultAccountId() != null && !u.getSinDefaultAccountId().isEmpty() ? u.getSinDefaultAccountId() : u.getDefaultAccountId();
		return new Object[] {u.getUserName().trim(), u.getPassword(), u.getEmail(), u.getStatus() == null ? User.STATUS_ACTIVE : u.getStatus(),
				u.getType() == null ? User.TYPE_USER : u.getType(), u.getGroupId() > 0 ? Long.valueOf(u.getGroupId()) : null,
				Integer.valueOf(u.getAuthService() == null ? AuthService.BRIDGEGATE_ID : u.getAuthService().getId()), u.getLandingPage(),
				u.getPasswordHistory(), u.getPwdChangeDate(), u.getLoginDate(), Integer.valueOf(u.getPwdExpiry()), Boolean.valueOf(u.isPasswordExpires()),
				Boolean.valueOf(u.isResetOnLogin()), Boolean.valueOf(u.isPermanent()), Boolean.valueOf(u.isRequire2FA()), u.getSecretKey(),
				toId(def), u.getFTPStartDirectory(), Integer.valueOf(u.getFtpQuota()), Boolean.valueOf(u.isFtpQuotaUnlimited()),
				Boolean.valueOf(u.isAddUserToFtpStartDir()), u.getLocalePref() == null ? null : u.getLocalePref().toLanguageTag(), last};
	}

	/** Stores the changed user, its permissions and its account links. */
	public User modifyUser(User user) throws BridgeGateException {
		return modifyUser(null, user);
	}

	public User modifyUser(Connection conn, final User user) throws BridgeGateException {
		final Long id = toId(user.getId());
		if (id == null) {
			throw new BridgeGateException("The user " + user.getUserName() + " has not been stored yet");
		}
		User other = getUserWithoutPassword(user.getUserName());
		if (other != null && !other.getId().equals(user.getId())) {
			throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_USR_NM_EXISTS").replace("{0}", user.getUserName()));
		}
		if (user.getPassword() == null) {
			User stored = getUser(user.getId());
			user.setPassword(stored == null ? null : stored.getPassword());
		}
		return inTransaction(conn, new InConnection<User>() {
			public User run(Connection c) throws SQLException, BridgeGateException {
				Object[] v = userValues(user, id);
				int n = execute(c, "UPDATE bg_portal_user SET USERNAME=?, PASSWORD=?, EMAIL=?, STATUS=?, TYPE=?, GROUP_ID=?, AUTH_SERVICE_ID=?, "
						+ "LANDING_PAGE=?, PWD_HISTORY=?, PWD_CHANGE_DATE=?, LOGIN_DATE=?, PWD_EXPIRY=?, PWD_EXPIRES=?, RESET_ON_LOGIN=?, PERMANENT=?, "
						+ "REQUIRE_2FA=?, SECRET_KEY=?, DEFAULT_ACCOUNT_ID=?, FTP_START_DIR=?, FTP_QUOTA=?, FTP_QUOTA_UNLIMITED=?, "
						+ "ADD_USER_TO_FTP_DIR=?, LOCALE=? WHERE ID=?", v);
				if (n == 0) {
					throw new BridgeGateException("No user with id " + id);
				}
				writePermissions(c, user);
				writeAccountLinks(c, user);
				return user;
			}
		});
	}

	/** Deletes the user with its permissions and account links. A permanent user is kept. */
	public void deleteUser(final User user) throws BridgeGateException {
		final Long id = toId(user.getId());
		if (id == null) {
			return;
		}
		User stored = getUser(user.getId());
		if (stored != null && stored.isPermanent()) {
			throw new BridgeGateException("The user " + stored.getUserName() + " can not be deleted");
		}
		inTransaction(null, new InConnection<Void>() {
			public Void run(Connection c) throws SQLException {
				execute(c, "DELETE FROM bg_user_permissions WHERE USER_ID = ?", id);
				execute(c, "DELETE FROM bg_account_users WHERE USER_ID = ?", id);
				execute(c, "UPDATE bg_accounts SET ADMIN_USER_ID = NULL WHERE ADMIN_USER_ID = ?", id);
				execute(c, "UPDATE bg_portal_user SET GROUP_ID = NULL WHERE GROUP_ID = ?", id);
				execute(c, "DELETE FROM bg_portal_user WHERE ID = ?", id);
				return null;
			}
		});
	}

	/** Replaces the stored permissions of the user by its granted rights (a user form's by the ids of the chosen ones). */
	private void writePermissions(Connection c, User user) throws SQLException {
		Long id = toId(user.getId());
		execute(c, "DELETE FROM bg_user_permissions WHERE USER_ID = ?", id);
		if (user.getUsrPermissions() != null) {
			// chosen on a user form: GroupServiceImpl.ExtractUserPermissions has put their ids in the permission ids
			for (Object permId : new LinkedHashSet<Object>(user.getPermissionIds())) {
				execute(c, "INSERT INTO bg_user_permissions (USER_ID, PERMISSION_ID) VALUES (?, ?)", id, toId(String.valueOf(permId)));
			}
			return;
		}
		List<String> names = new ArrayList<String>(user.permissionIds());
		for (Object o : user.getPermissionNames()) {
			if (o != null && !names.contains(o.toString())) {
				names.add(o.toString());
			}
		}
		names.remove(User.ACCOUNT_ADMIN_RIGHT);
		for (String name : names) {
			String permId = null;
			try (PreparedStatement ps = c.prepareStatement("SELECT ID FROM bg_permissions WHERE NAME = ?")) {
				ps.setString(1, name);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						permId = rs.getString(1);
					}
				}
			}
			if (permId == null) {
				permId = insert(c, "INSERT INTO bg_permissions (NAME, DESCRIPTION) VALUES (?, ?)", name, name);
			}
			execute(c, "INSERT INTO bg_user_permissions (USER_ID, PERMISSION_ID) VALUES (?, ?)", id, toId(permId));
		}
	}

	/** Replaces the stored account links of the user by its accounts. */
	private void writeAccountLinks(Connection c, User user) throws SQLException {
		Long id = toId(user.getId());
		execute(c, "DELETE FROM bg_account_users WHERE USER_ID = ?", id);
		Set<Long> linked = new HashSet<Long>();
		for (Account a : user.getAccounts()) {
			Long accountId = toId(a.getAccountId());
			if (accountId != null && linked.add(accountId)) {
				execute(c, "INSERT INTO bg_account_users (ACCOUNT_ID, USER_ID) VALUES (?, ?)", accountId, id);
			}
		}
	}

	/** Grants the user every permission there is. */
	public void insertAllPermissions(User user) throws BridgeGateException {
		for (Object name : getPermissionsMap().keySet()) {
			user.setRight(name.toString(), true);
		}
		modifyUser(user);
	}

	/** Links the user to every account. */
	public void assignAllAccountsToUser(User user) throws BridgeGateException {
		user.setAccounts(getAccounts(null, null));
		modifyUser(user);
	}

	/** Fills the user's rights from its stored permissions and those of its group. */
	public User getUserPermissions(User user, Connection conn) throws BridgeGateException {
		Long id = toId(user.getId());
		if (id == null) {
			return user;
		}
		List<String[]> perms = query("SELECT p.ID, p.NAME FROM bg_user_permissions up JOIN bg_permissions p ON p.ID = up.PERMISSION_ID "
				+ "WHERE up.USER_ID = ? OR up.USER_ID = ?", new ManagedResultSet<List<String[]>>() {
			public List<String[]> process(ResultSet rs) throws SQLException {
				List<String[]> l = new ArrayList<String[]>();
				while (rs.next()) {
					l.add(new String[] {rs.getString("ID"), rs.getString("NAME")});
				}
				return l;
			}
		}, ManagedValueFactory.longVal(id), ManagedValueFactory.longVal(user.getGroupId() > 0 ? user.getGroupId() : id));
		ArrayList ids = new ArrayList();
		for (String[] p : perms) {
			user.setRight(p[1], true);
			if (!ids.contains(p[0])) {
				ids.add(p[0]);
			}
		}
		user.setPermissionIds(ids);
		return user;
	}

	/** All permissions: name to description, by name. */
	public LinkedHashMap getPermissionsMap() throws BridgeGateException {
		return query("SELECT NAME, DESCRIPTION FROM bg_permissions ORDER BY NAME", new ManagedResultSet<LinkedHashMap>() {
			public LinkedHashMap process(ResultSet rs) throws SQLException {
				LinkedHashMap m = new LinkedHashMap();
				while (rs.next()) {
					m.put(rs.getString("NAME"), rs.getString("DESCRIPTION"));
				}
				return m;
			}
		});
	}

	public String getPermissionIdByName(String name) throws BridgeGateException {
		return query("SELECT ID FROM bg_permissions WHERE NAME = ?", new ManagedResultSet<String>() {
			public String process(ResultSet rs) throws SQLException {
				return rs.next() ? rs.getString("ID") : "";
			}
		}, s(name));
	}

	/** True when the user administers an account. */
	public boolean isUserAccountAdmin(User user) throws BridgeGateException {
		Long id = toId(user.getId());
		return id != null && query("SELECT COUNT(*) FROM bg_accounts WHERE ADMIN_USER_ID = ?", new ManagedResultSet<Boolean>() {
			public Boolean process(ResultSet rs) throws SQLException {
				return rs.next() && rs.getInt(1) > 0;
			}
		}, ManagedValueFactory.longVal(id));
	}

	/** Sets the user's Account Admin right by whether it is the administrator of the account (the active one of its callers). */
	public User setAccountAdminForActiveAccount(User user, String accountId) throws BridgeGateException {
		Long id = toId(user.getId());
		Long account = toId(accountId);
		user.setRight(User.ACCOUNT_ADMIN_RIGHT, id != null && account != null && query("SELECT COUNT(*) FROM bg_accounts WHERE ID = ? AND ADMIN_USER_ID = ?",
				new ManagedResultSet<Boolean>() {
					public Boolean process(ResultSet rs) throws SQLException {
						return rs.next() && rs.getInt(1) > 0;
					}
				}, ManagedValueFactory.longVal(account), ManagedValueFactory.longVal(id)));
		return user;
	}

	// ------------------------------------------------------------------ accounts

	private static final ManagedResultSet<ArrayList<Account>> ACCOUNT_READER = new ManagedResultSet<ArrayList<Account>>() {
		public ArrayList<Account> process(ResultSet rs) throws SQLException {
			ArrayList<Account> accounts = new ArrayList<Account>();
			while (rs.next()) {
				Account a = new Account(rs.getString("ID"), rs.getString("ACCOUNT_NAME"));
				a.setAccountStatus(rs.getString("STATUS"));
				a.setAccountAddressId(rs.getString("ADDRESS_ID"));
				a.setAccountAdminUserId(rs.getString("ADMIN_USER_ID"));
				accounts.add(a);
			}
			return accounts;
		}
	};

	private static final String ACCOUNT_SELECT = "SELECT a.ID, a.ACCOUNT_NAME, a.STATUS, a.ADDRESS_ID, a.ADMIN_USER_ID FROM bg_accounts a ";

	/** The accounts of a user (all accounts when userId is null), only those of the status when given (ALL: any status). */
	public ArrayList<Account> getAccounts(String userId, String status) throws BridgeGateException {
		List<ManagedValue> v = new ArrayList<ManagedValue>();
		StringBuilder sql = new StringBuilder(ACCOUNT_SELECT).append("WHERE 1=1 ");
		if (userId != null) {
			sql.append("AND a.ID IN (SELECT ACCOUNT_ID FROM bg_account_users WHERE USER_ID = ?) ");
			v.add(ManagedValueFactory.longVal(userId));
		}
		if (status != null && !status.isEmpty() && !"ALL".equalsIgnoreCase(status)) {
			sql.append("AND a.STATUS = ? ");
			v.add(s(status));
		}
		sql.append("ORDER BY a.ACCOUNT_NAME");
		return query(sql.toString(), ACCOUNT_READER, v.toArray(new ManagedValue[0]));
	}

	public Account getAccount(String accountId) throws BridgeGateException {
		Long id = toId(accountId);
		if (id == null) {
			return null;
		}
		List<Account> l = query(ACCOUNT_SELECT + "WHERE a.ID = ?", ACCOUNT_READER, ManagedValueFactory.longVal(id));
		return l.isEmpty() ? null : withAddress(l.get(0));
	}

	private Account withAddress(Account a) throws BridgeGateException {
		if (a.getAccountAddressId() != null) {
			a.setAddress(getAddress(a.getAccountAddressId()));
		}
		return a;
	}

	/** The account of this name (case does not matter), or null. */
	public Account getAccountByName(String accountName) throws BridgeGateException {
		if (accountName == null) {
			return null;
		}
		List<Account> l = query(ACCOUNT_SELECT + "WHERE LOWER(a.ACCOUNT_NAME) = LOWER(?)", ACCOUNT_READER, s(accountName));
		return l.isEmpty() ? null : withAddress(l.get(0));
	}

	/** The account of this name read straight from the table (without its address), or null. */
	public Account getAccountByNameQuery(String accountName) throws BridgeGateException {
		List<Account> l = query(ACCOUNT_SELECT + "WHERE a.ACCOUNT_NAME = ?", ACCOUNT_READER, s(accountName));
		return l.isEmpty() ? null : l.get(0);
	}

	/** The id of the account of this name, or "" when there is none. */
	public String getAccountIdForAccountName(String accountName) throws BridgeGateException {
		Account a = getAccountByName(accountName);
		return a == null ? "" : a.getAccountId();
	}

	/** The name of the account of this id, or "" when there is none. */
	public String getAccountNameForAccountId(String accountId) throws BridgeGateException {
		Account a = getAccount(accountId);
		return a == null ? "" : a.getAccountName();
	}

	/** The id of the account of this name, or -1. */
	public static int getAccountIdByName(String accountName) {
		try {
			Account a = getInstance().getAccountByName(accountName);
			return a == null ? -1 : Integer.parseInt(a.getAccountId());
		} catch (BridgeGateException e) {
			Log.warn(AdminPersister.class, "Unable to read account " + accountName + ": " + e.getMessage());
			return -1;
		}
	}

	/** All accounts: id to name. */
	public HashMap<String, String> getAllAccounts() throws BridgeGateException {
		HashMap<String, String> m = new LinkedHashMap<String, String>();
		for (Account a : getAccounts(null, null)) {
			m.put(a.getAccountId(), a.getAccountName());
		}
		return m;
	}

	/** The active accounts: name to the names of their users (the FTP server's groups, as GUIServlet "_M" reads them). */
	public HashMap<String, ArrayList<String>> getAllActiveAccounts() throws BridgeGateException {
		HashMap<String, ArrayList<String>> m = new LinkedHashMap<String, ArrayList<String>>();
		for (Account a : getAccounts(null, Account.STATUS_ACTIVE)) {
			ArrayList<String> users = new ArrayList<String>();
			for (User u : getUsersForAccount(a.getAccountId(), true)) {
				users.add(u.getUserName());
			}
			m.put(a.getAccountName(), users);
		}
		return m;
	}

	/** Accounts are read from the database each time; nothing is kept to clear. */
	public void clearAccountCache() {
		Log.debug(getClass(), "Accounts are read from the database; no account cache to clear");
	}

	/** Links the administrators (users with ADMIN_RIGHTS) to a new account. */
	public void createAccountUserLinksForNewAccount(String accountId) throws BridgeGateException {
		Account a = getAccount(accountId);
		if (a == null) {
			return;
		}
		ArrayList<User> admins = getBGAdminUserList(null);
		a.setUsersList(admins);
		createAccountUserLink(a);
	}

	/** The users whose default account is the account. */
	public ArrayList<User> getUsersWithDefaultAccount(String accountId) throws BridgeGateException {
		ArrayList<User> users = new ArrayList<User>();
		Long id = toId(accountId);
		if (id != null) {
			for (User u : readUsers("WHERE u.DEFAULT_ACCOUNT_ID = ? ORDER BY u.USERNAME", ManagedValueFactory.longVal(id))) {
				users.add(complete(u));
			}
		}
		return users;
	}

	/** The ids of the accounts the user administers. */
	public ArrayList<String> getUserAccountsToAdmin(String userId) throws BridgeGateException {
		User u = getUser(userId);
		return u == null ? new ArrayList<String>() : new ArrayList<String>(u.getAccountsToAdmin());
	}

	/** The user of this name, else the user group of this name (of any service), without password. */
	public User getUserOrGroupUserWithoutPassword(String name) throws BridgeGateException {
		return getUserWithoutPassword(name);
	}

	public void setLandingPage(String userName, String landingPage) throws BridgeGateException {
		update("UPDATE bg_portal_user SET LANDING_PAGE = ? WHERE USERNAME = ?", s(landingPage), s(userName));
	}

	public void removeLandingPage(String userName) throws BridgeGateException {
		update("UPDATE bg_portal_user SET LANDING_PAGE = NULL WHERE USERNAME = ?", s(userName));
	}

	/** Keeps the account the user worked in last (its default account from now on). */
	public void updateUserPreservedAccountId(String accountId, String userId) throws BridgeGateException {
		update("UPDATE bg_portal_user SET DEFAULT_ACCOUNT_ID = ? WHERE ID = ?", ManagedValueFactory.longVal(accountId), ManagedValueFactory.longVal(userId));
	}

	/** The name of the account of this id, or "" when there is none. */
	public static String getAccountNameById(String accountId) {
		try {
			Account a = getInstance().getAccount(accountId);
			return a == null ? "" : a.getAccountName();
		} catch (BridgeGateException e) {
			Log.warn(AdminPersister.class, "Unable to read account " + accountId + ": " + e.getMessage());
			return "";
		}
	}

	/** Stores a new account; its id is set. An account name that exists is refused. */
	public Account createAccount(final Account account) throws BridgeGateException {
		if (account.getAccountName() == null || account.getAccountName().trim().isEmpty()) {
			throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_ACCT_NM_NULL"));
		}
		if (getAccountByName(account.getAccountName()) != null) {
			throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_ACCT_NM_EXISTS").replace("{0}", account.getAccountName()));
		}
		return inTransaction(null, new InConnection<Account>() {
			public Account run(Connection c) throws SQLException {
				account.setAccountId(insert(c, "INSERT INTO bg_accounts (ACCOUNT_NAME, STATUS, ADDRESS_ID, ADMIN_USER_ID, BG_TIMESTAMP) VALUES (?,?,?,?,?)",
						account.getAccountName().trim(), account.getAccountStatus() == null ? Account.STATUS_ACTIVE : account.getAccountStatus(),
						toId(account.getAccountAddressId()), toId(account.getAccountAdminUserId()), new Timestamp(System.currentTimeMillis())));
				return account;
			}
		});
	}

	public void modifyAccount(Account account) throws BridgeGateException {
		Account other = getAccountByName(account.getAccountName());
		if (other != null && !other.getAccountId().equals(account.getAccountId())) {
			throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_ACCT_NM_EXISTS").replace("{0}", account.getAccountName()));
		}
		String adminId = account.getAccountAdminUser() != null ? account.getAccountAdminUser().getId() : account.getAccountAdminUserId();
		update("UPDATE bg_accounts SET ACCOUNT_NAME = ?, STATUS = ?, ADDRESS_ID = ?, ADMIN_USER_ID = ? WHERE ID = ?", s(account.getAccountName()),
				s(account.getAccountStatus()), ManagedValueFactory.longVal(account.getAccountAddressId()), ManagedValueFactory.longVal(adminId),
				ManagedValueFactory.longVal(account.getAccountId()));
	}

	/** Deletes the account with its user links, its trading partner data and its address. */
	public void deleteAccount(final Account account) throws BridgeGateException {
		final Long id = toId(account.getAccountId());
		if (id == null) {
			return;
		}
		final Account stored = getAccount(account.getAccountId());
		inTransaction(null, new InConnection<Void>() {
			public Void run(Connection c) throws SQLException {
				execute(c, "DELETE FROM bg_account_users WHERE ACCOUNT_ID = ?", id);
				execute(c, "DELETE FROM bg_trading_partners WHERE ACCOUNT_ID = ?", id);
				execute(c, "UPDATE bg_portal_user SET DEFAULT_ACCOUNT_ID = NULL WHERE DEFAULT_ACCOUNT_ID = ?", id);
				execute(c, "DELETE FROM bg_accounts WHERE ID = ?", id);
				if (stored != null && toId(stored.getAccountAddressId()) != null) {
					execute(c, "DELETE FROM bg_address WHERE ID = ?", toId(stored.getAccountAddressId()));
				}
				return null;
			}
		});
	}

	/** Links the account's administrator and its users list to the account. */
	public void createAccountUserLink(Account account) throws BridgeGateException {
		createAccountUserLink(null, account);
	}

	public void createAccountUserLink(Connection conn, final Account account) throws BridgeGateException {
		final Long accountId = toId(account.getAccountId());
		if (accountId == null) {
			throw new BridgeGateException("The account " + account.getAccountName() + " has not been stored yet");
		}
		final List<String> userIds = new ArrayList<String>();
		String adminId = account.getAccountAdminUser() != null ? account.getAccountAdminUser().getId() : account.getAccountAdminUserId();
		if (adminId != null) {
			userIds.add(adminId);
		}
		for (User u : account.getUsersList()) {
			if (u.getId() != null && !userIds.contains(u.getId())) {
				userIds.add(u.getId());
			}
		}
		inTransaction(conn, new InConnection<Void>() {
			public Void run(Connection c) throws SQLException {
				for (String userId : userIds) {
					execute(c, "DELETE FROM bg_account_users WHERE ACCOUNT_ID = ? AND USER_ID = ?", accountId, toId(userId));
					execute(c, "INSERT INTO bg_account_users (ACCOUNT_ID, USER_ID) VALUES (?, ?)", accountId, toId(userId));
				}
				return null;
			}
		});
	}

	// ------------------------------------------------------------------ addresses

	public Address getAddress(String addressId) throws BridgeGateException {
		Long id = toId(addressId);
		if (id == null) {
			return null;
		}
		return query("SELECT * FROM bg_address WHERE ID = ?", new ManagedResultSet<Address>() {
			public Address process(ResultSet rs) throws SQLException {
				if (!rs.next()) {
					return null;
				}
				Address a = new Address();
				a.setId(rs.getString("ID"));
				a.setAddress1(rs.getString("ADDRESS1"));
				a.setAddress2(rs.getString("ADDRESS2"));
				a.setCity(rs.getString("CITY"));
				a.setStateProvince(rs.getString("STATE_PROVINCE"));
				a.setPostalCode(rs.getString("POSTAL_CODE"));
				a.setCountry(rs.getString("COUNTRY"));
				a.setDayPhone(rs.getString("DAY_PHONE"));
				a.setDayPhoneExt(rs.getString("DAY_PHONE_EXT"));
				a.setEveningPhone(rs.getString("EVENING_PHONE"));
				a.setEveningPhoneExt(rs.getString("EVENING_PHONE_EXT"));
				a.setFaxPhone(rs.getString("FAX_PHONE"));
				a.setEmail(rs.getString("EMAIL"));
				return a;
			}
		}, ManagedValueFactory.longVal(id));
	}

	private static Object[] addressValues(Address a, Object last) {
		return new Object[] {a.getAddress1(), a.getAddress2(), a.getCity(), a.getStateProvince(), a.getPostalCode(), a.getCountry(),
				a.getDayPhone(), a.getDayPhoneExt(), a.getEveningPhone(), a.getEveningPhoneExt(), a.getFaxPhone(), a.getEmail(), last};
	}

	/** Stores a new address (an empty one when null is given); its id is set. */
	public Address insertAddress(Address address) throws BridgeGateException {
		final Address a = address == null ? new Address() : address;
		return inTransaction(null, new InConnection<Address>() {
			public Address run(Connection c) throws SQLException {
				a.setId(insert(c, "INSERT INTO bg_address (ADDRESS1, ADDRESS2, CITY, STATE_PROVINCE, POSTAL_CODE, COUNTRY, DAY_PHONE, DAY_PHONE_EXT, "
						+ "EVENING_PHONE, EVENING_PHONE_EXT, FAX_PHONE, EMAIL, BG_TIMESTAMP) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
						addressValues(a, new Timestamp(System.currentTimeMillis()))));
				return a;
			}
		});
	}

	public void modifyAddress(final Address address) throws BridgeGateException {
		if (address == null || toId(address.getId()) == null) {
			return;
		}
		inTransaction(null, new InConnection<Void>() {
			public Void run(Connection c) throws SQLException {
				execute(c, "UPDATE bg_address SET ADDRESS1=?, ADDRESS2=?, CITY=?, STATE_PROVINCE=?, POSTAL_CODE=?, COUNTRY=?, DAY_PHONE=?, "
						+ "DAY_PHONE_EXT=?, EVENING_PHONE=?, EVENING_PHONE_EXT=?, FAX_PHONE=?, EMAIL=? WHERE ID=?", addressValues(address, toId(address.getId())));
				return null;
			}
		});
	}

	// ------------------------------------------------------------------ authentication services

	private static final ManagedResultSet<List<AuthService>> AUTH_READER = new ManagedResultSet<List<AuthService>>() {
		public List<AuthService> process(ResultSet rs) throws SQLException {
			List<AuthService> l = new ArrayList<AuthService>();
			while (rs.next()) {
				AuthService as = new AuthService(rs.getInt("ID"), rs.getString("NAME"), rs.getString("TYPE"), decodeParameters(rs.getString("PARAMETERS")));
				as.setUsersCount(rs.getInt("USERS_COUNT"));
				l.add(as);
			}
			return l;
		}
	};

	private static final String AUTH_SELECT = "SELECT s.ID, s.NAME, s.TYPE, s.PARAMETERS, "
			+ "(SELECT COUNT(*) FROM bg_portal_user u WHERE u.AUTH_SERVICE_ID = s.ID) AS USERS_COUNT FROM bg_auth_services s ";

	/** The parameters as lines KEY=VALUE (a newline or backslash in a value is escaped). */
	static String encodeParameters(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue().replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
		}
		return sb.toString();
	}

	static Map<String, String> decodeParameters(String text) {
		Map<String, String> m = new Hashtable<String, String>();
		if (text != null) {
			for (String line : text.split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					m.put(line.substring(0, eq), line.substring(eq + 1).replace("\\\\", "\u0000").replace("\\n", "\n").replace("\u0000", "\\"));
				}
			}
		}
		return m;
	}

	/** The external authentication services (LDAP, SAML, ...), by name. */
	public List<AuthService> getAuthServices() throws BridgeGateException {
		return query(AUTH_SELECT + "ORDER BY s.NAME", AUTH_READER);
	}

	/** The service of this id (0 is the server's own user table), or null. */
	public AuthService getAuthService(int id) throws BridgeGateException {
		if (id == AuthService.BRIDGEGATE_ID) {
			return AuthService.bridgeGate();
		}
		List<AuthService> l = query(AUTH_SELECT + "WHERE s.ID = ?", AUTH_READER, ManagedValueFactory.intVal(id));
		return l.isEmpty() ? null : l.get(0);
	}

	public AuthService createAuthService(final AuthService service) throws BridgeGateException {
		return inTransaction(null, new InConnection<AuthService>() {
			public AuthService run(Connection c) throws SQLException {
				service.setId(Integer.parseInt(insert(c, "INSERT INTO bg_auth_services (NAME, TYPE, PARAMETERS) VALUES (?,?,?)", service.getName(),
						service.getType(), encodeParameters(service.getParameters()))));
				return service;
			}
		});
	}

	public AuthService modifyAuthService(AuthService service) throws BridgeGateException {
		update("UPDATE bg_auth_services SET NAME = ?, TYPE = ?, PARAMETERS = ? WHERE ID = ?", s(service.getName()), s(service.getType()),
				s(encodeParameters(service.getParameters())), ManagedValueFactory.intVal(service.getId()));
		return service;
	}

	/** Deletes the service; refused (false) while users still log in through it. */
	public boolean deleteAuthService(AuthService service) throws BridgeGateException {
		AuthService stored = getAuthService(service.getId());
		if (stored == null || stored.getUsersCount() > 0 || service.getId() == AuthService.BRIDGEGATE_ID) {
			return false;
		}
		return update("DELETE FROM bg_auth_services WHERE ID = ?", ManagedValueFactory.intVal(service.getId())) > 0;
	}

	// ------------------------------------------------------------------ API tokens

	private static final ManagedResultSet<List<APIToken>> TOKEN_READER = new ManagedResultSet<List<APIToken>>() {
		public List<APIToken> process(ResultSet rs) throws SQLException {
			List<APIToken> l = new ArrayList<APIToken>();
			while (rs.next()) {
				APIToken t = new APIToken();
				t.setId(rs.getInt("ID"));
				t.setName(rs.getString("NAME"));
				t.setToken(rs.getString("TOKEN"));
				t.setStatus(rs.getString("STATUS"));
				t.setCreated_by(rs.getString("CREATED_BY"));
				t.setDate(getTimeStamp(rs, "BG_TIMESTAMP"));
				l.add(t);
			}
			return l;
		}
	};

	/** The API token with this token text (with its use history), or an empty token. */
	public APIToken getAPIToken(String token) throws BridgeGateException {
		List<APIToken> l = query("SELECT * FROM bg_api_tokens WHERE TOKEN = ?", TOKEN_READER, s(token));
		if (l.isEmpty()) {
			return new APIToken();
		}
		APIToken t = l.get(0);
		t.setTokenHist(query("SELECT * FROM bg_api_token_history WHERE TOKEN_ID = ? ORDER BY BG_TIMESTAMP DESC", new ManagedResultSet<List<APITokenHistory>>() {
			public List<APITokenHistory> process(ResultSet rs) throws SQLException {
				List<APITokenHistory> h = new ArrayList<APITokenHistory>();
				while (rs.next()) {
					APITokenHistory e = new APITokenHistory();
					e.setTokenId(rs.getInt("TOKEN_ID"));
					e.setName(rs.getString("NAME"));
					e.setIp(rs.getString("IP"));
					e.setHost(rs.getString("HOST"));
					e.setAccount(rs.getString("ACCOUNT"));
					e.setWorkflowGrp(rs.getString("WORKFLOW_GROUP"));
					e.setWorkflow(rs.getString("WORKFLOW"));
					e.setResolvedDetails(rs.getString("RESOLVED_DETAILS"));
					e.setDate(getTimeStamp(rs, "BG_TIMESTAMP"));
					h.add(e);
				}
				return h;
			}
		}, ManagedValueFactory.intVal(t.getId())));
		return t;
	}

	/**
	 * Checks an API token: the result is "VALID" with the token when it exists and is active, else the
	 * reason with the (possibly empty) token.
	 */
	public Tuple2<String, APIToken> validateAPIToken(String token) throws BridgeGateException {
		APIToken t = getAPIToken(token);
		if (t.isNull()) {
			return new Tuple2<String, APIToken>(LocalizedText.getLocalizedString("ERR_API_TOKEN_INVALID"), t);
		}
		if (!APIToken.STATUS_ACTIVE.equalsIgnoreCase(t.getStatus())) {
			return new Tuple2<String, APIToken>(LocalizedText.getLocalizedString("ERR_API_TOKEN_INACTIVE"), t);
		}
		return new Tuple2<String, APIToken>("VALID", t);
	}

	/**
	 * Records a use of the token by a workbench request (its request_ip "address/host", account,
	 * workflow group, workflow and action).
	 */
	public void saveAPITokenHistory(String token, HashMap<String, String> request) throws BridgeGateException {
		APIToken t = getAPIToken(token);
		if (t.isNull()) {
			return;
		}
		String ip = request.get("request_ip");
		String host = "";
		if (ip != null && ip.contains("/")) {
			host = ip.substring(ip.indexOf('/') + 1);
			ip = ip.substring(0, ip.indexOf('/'));
		}
		update("INSERT INTO bg_api_token_history (TOKEN_ID, NAME, IP, HOST, ACCOUNT, WORKFLOW_GROUP, WORKFLOW, RESOLVED_DETAILS, BG_TIMESTAMP) "
				+ "VALUES (?,?,?,?,?,?,?,?,?)", ManagedValueFactory.intVal(t.getId()), s(t.getName()), s(ip), s(host), s(request.get("account")),
				s(request.get("workflow_group_name") != null ? request.get("workflow_group_name") : request.get("wf_group_name")),
				s(request.get("workflow_name") != null ? request.get("workflow_name") : request.get("wf_name")),
				s(request.get("action")), ManagedValueFactory.timestampVal(System.currentTimeMillis()));
	}

	// ------------------------------------------------------------------ template revision history

	/** The form a template path is stored and looked up in: forward slashes, no doubled slashes. */
	private static String revisionPath(String path) {
		if (path == null) {
			return "";
		}
		String p = path.replace('\\', '/');
		while (p.contains("//")) {
			p = p.replace("//", "/");
		}
		return p;
	}

	private static int revisionNumber(String id) {
		try {
			return id == null || id.trim().isEmpty() ? 0 : Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Reads revision rows; the DATA column is read only when the query selects it. */
	private static ManagedResultSet<ArrayList<com.norsalor.oam.Template>> revisionReader(final boolean userRows) {
		return new ManagedResultSet<ArrayList<com.norsalor.oam.Template>>() {
			public ArrayList<com.norsalor.oam.Template> process(ResultSet rs) throws SQLException {
				ArrayList<com.norsalor.oam.Template> l = new ArrayList<com.norsalor.oam.Template>();
				boolean withData = false;
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					withData |= "DATA".equalsIgnoreCase(rs.getMetaData().getColumnLabel(i));
				}
				while (rs.next()) {
					l.add(new com.norsalor.oam.Template(rs.getString("PATH"), withData ? rs.getString("DATA") : null, rs.getString("LAST_MODIFIED_USER"),
							rs.getString("REVISION_ID"), userRows ? rs.getString("LOCAL_REVISION_ID") : "", userRows ? 0 : rs.getLong("GROUP_ID"),
							rs.getTimestamp("REVISION_DATE"), rs.getString("COMMENT") == null ? "" : rs.getString("COMMENT")));
				}
				return l;
			}
		};
	}

	/** Runs a revision query; a database error is logged and gives an empty list. */
	private static ArrayList<com.norsalor.oam.Template> revisions(String sql, boolean userRows, ManagedValue... values) {
		try {
			return query(sql, revisionReader(userRows), values);
		} catch (BridgeGateException e) {
			Log.error(AdminPersister.class, "Unable to read the revision history", e);
			return new ArrayList<com.norsalor.oam.Template>();
		}
	}

	private static final String SERVER_REVISION_COLUMNS = "PATH, REVISION_ID, GROUP_ID, LAST_MODIFIED_USER, COMMENT, REVISION_DATE";
	private static final String USER_REVISION_COLUMNS = "PATH, REVISION_ID, LOCAL_REVISION_ID, LAST_MODIFIED_USER, COMMENT, REVISION_DATE";

	/** Stores a revision of a template deployed to the server (a placeholder comment is stored empty). */
	public void addRevisionHistory(com.norsalor.oam.Template template) throws BridgeGateException {
		String comment = "[Enter your comment here]".equals(template.getComment()) ? "" : template.getComment();
		update("INSERT INTO bg_revision_history (PATH, REVISION_ID, GROUP_ID, LAST_MODIFIED_USER, COMMENT, DATA, REVISION_DATE) VALUES (?,?,?,?,?,?,?)",
				s(revisionPath(template.getPath())), ManagedValueFactory.intVal(revisionNumber(template.getRevisionId())),
				ManagedValueFactory.longVal(template.getGroupId()), s(template.getLastModifiedUser()), s(comment), s(template.getData()),
				ManagedValueFactory.timestampVal(System.currentTimeMillis()));
	}

	/**
	 * Stores a revision of a template saved in the user's workspace, under the server revision it
	 * was made from; with newLocalRevision it gets the next local revision id of that server revision.
	 */
	public void addUserRevisionHistory(String user, com.norsalor.oam.Template template, boolean newLocalRevision) throws BridgeGateException {
		String path = revisionPath(template.getPath());
		int revisionId = revisionNumber(template.getRevisionId());
		int localId = revisionNumber(template.getLocalRevisionId());
		if (newLocalRevision) {
			Integer max = query("SELECT MAX(LOCAL_REVISION_ID) FROM bg_user_revision_history WHERE USERNAME = ? AND PATH = ? AND REVISION_ID = ?",
					new ManagedResultSet<Integer>() {
						public Integer process(ResultSet rs) throws SQLException {
							return rs.next() ? rs.getInt(1) : 0;
						}
					}, s(user), s(path), ManagedValueFactory.intVal(revisionId));
			localId = max + 1;
		}
		template.setLocalRevisionId(String.valueOf(localId));
		String comment = "[Enter your comment here]".equals(template.getComment()) ? "" : template.getComment();
		update("INSERT INTO bg_user_revision_history (USERNAME, PATH, REVISION_ID, LOCAL_REVISION_ID, LAST_MODIFIED_USER, COMMENT, DATA, REVISION_DATE) "
				+ "VALUES (?,?,?,?,?,?,?,?)", s(user), s(path), ManagedValueFactory.intVal(revisionId), ManagedValueFactory.intVal(localId),
				s(template.getLastModifiedUser()), s(comment), s(template.getData()), ManagedValueFactory.timestampVal(System.currentTimeMillis()));
	}

	/** The server revisions of the template, newest first (without their data); with relatedGroup each holds the other templates deployed in its group. */
	public ArrayList<com.norsalor.oam.Template> getRevisionHistory(String path, boolean relatedGroup) {
		ArrayList<com.norsalor.oam.Template> l = revisions("SELECT " + SERVER_REVISION_COLUMNS + " FROM bg_revision_history WHERE PATH = ? ORDER BY REVISION_ID DESC, ID DESC",
				false, s(revisionPath(path)));
		if (relatedGroup) {
			for (com.norsalor.oam.Template t : l) {
				if (t.getGroupId() != 0) {
					t.addRelatedGroup(revisions("SELECT " + SERVER_REVISION_COLUMNS + " FROM bg_revision_history WHERE GROUP_ID = ? AND PATH <> ? ORDER BY PATH",
							false, ManagedValueFactory.longVal(t.getGroupId()), s(t.getPath())));
				}
			}
		}
		if (l.isEmpty() && path != null && !path.endsWith(".json") && !path.endsWith(".xml")) {
			// named without its .json/.xml ending, as the revision views name it
			l = getRevisionHistory(path + ".json", relatedGroup);
			return l.isEmpty() ? getRevisionHistory(path + ".xml", relatedGroup) : l;
		}
		return l;
	}

	/** The newest server revision of the template with its data, or null. */
	public com.norsalor.oam.Template getLatestRevisionHistory(String path) {
		ArrayList<com.norsalor.oam.Template> l = revisions("SELECT " + SERVER_REVISION_COLUMNS + ", DATA FROM bg_revision_history WHERE PATH = ? "
				+ "ORDER BY REVISION_ID DESC, ID DESC LIMIT 1", false, s(revisionPath(path)));
		return l.isEmpty() ? null : l.get(0);
	}

	/** The server revision of the template with that revision id, with its data (the last stored of that id), or null. */
	public com.norsalor.oam.Template getTemplateByRevisionId(String path, String revisionId) {
		ArrayList<com.norsalor.oam.Template> l = revisions("SELECT " + SERVER_REVISION_COLUMNS + ", DATA FROM bg_revision_history WHERE PATH = ? AND REVISION_ID = ? "
				+ "ORDER BY ID DESC LIMIT 1", false, s(revisionPath(path)), ManagedValueFactory.intVal(revisionNumber(revisionId)));
		if (l.isEmpty() && path != null && !path.endsWith(".json") && !path.endsWith(".xml")) {
			// named without its .json/.xml ending, as the revision views name it
			com.norsalor.oam.Template t = getTemplateByRevisionId(path + ".json", revisionId);
			return t != null ? t : getTemplateByRevisionId(path + ".xml", revisionId);
		}
		return l.isEmpty() ? null : l.get(0);
	}

	/** The newest server revision of the template stored at or before the given time, with its data, or null. */
	public com.norsalor.oam.Template getRevisionHistoryAsOf(String path, long timeMillis) {
		ArrayList<com.norsalor.oam.Template> l = revisions("SELECT " + SERVER_REVISION_COLUMNS + ", DATA FROM bg_revision_history WHERE PATH = ? AND REVISION_DATE <= ? "
				+ "ORDER BY REVISION_DATE DESC, REVISION_ID DESC, ID DESC LIMIT 1", false, s(revisionPath(path)), ManagedValueFactory.timestampVal(timeMillis));
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * The server revisions of a template named with or without its .json/.xml ending, newest first;
	 * an error is logged and gives an empty list.
	 */
	public ArrayList<com.norsalor.oam.Template> getServerRevisionHistory(String path, boolean relatedGroup) {
		// getRevisionHistory tries the .json/.xml endings itself
		return getRevisionHistory(revisionPath(path), relatedGroup);
	}

	/** The highest server revision id of the template, 0 when it has none (or on an error, which is logged). */
	public int getMaxServerRevisionId(String path) {
		try {
			return query("SELECT MAX(REVISION_ID) FROM bg_revision_history WHERE PATH = ?", new ManagedResultSet<Integer>() {
				public Integer process(ResultSet rs) throws SQLException {
					return rs.next() ? rs.getInt(1) : 0;
				}
			}, s(revisionPath(path)));
		} catch (BridgeGateException e) {
			Log.error(getClass(), "Unable to read the revision id of " + path, e);
			return 0;
		}
	}

	/** The user's workspace revisions of the template, newest first (without their data). */
	public ArrayList<com.norsalor.oam.Template> getUserRevisionHistory(String user, String path) {
		return revisions("SELECT " + USER_REVISION_COLUMNS + " FROM bg_user_revision_history WHERE USERNAME = ? AND PATH = ? "
				+ "ORDER BY REVISION_ID DESC, LOCAL_REVISION_ID DESC", true, s(user), s(revisionPath(path)));
	}

	/** The user's newest workspace revision of the template with its data, or null. */
	public com.norsalor.oam.Template getLatestUserRevisionHistory(String user, String path) {
		ArrayList<com.norsalor.oam.Template> l = revisions("SELECT " + USER_REVISION_COLUMNS + ", DATA FROM bg_user_revision_history WHERE USERNAME = ? AND PATH = ? "
				+ "ORDER BY REVISION_ID DESC, LOCAL_REVISION_ID DESC LIMIT 1", true, s(user), s(revisionPath(path)));
		return l.isEmpty() ? null : l.get(0);
	}

	/** The user's workspace revision of the template made from the server revision, with its local revision id; or null. */
	public com.norsalor.oam.Template getUserTemplateByRevisionId(String user, String path, String revisionId, String localRevisionId) {
		ArrayList<com.norsalor.oam.Template> l = revisions("SELECT " + USER_REVISION_COLUMNS + ", DATA FROM bg_user_revision_history WHERE USERNAME = ? AND PATH = ? "
				+ "AND REVISION_ID = ? AND LOCAL_REVISION_ID = ? ORDER BY ID DESC LIMIT 1", true, s(user), s(revisionPath(path)),
				ManagedValueFactory.intVal(revisionNumber(revisionId)), ManagedValueFactory.intVal(revisionNumber(localRevisionId)));
		return l.isEmpty() ? null : l.get(0);
	}

	// ------------------------------------------------------------------ message queues

	/** The message queues of the account of this name: a list of {name, type}. */
	public ArrayList getJMSMessageQueues(String accountName) throws BridgeGateException {
		Account a = getAccountByName(accountName);
		ArrayList list = new ArrayList();
		if (a == null) {
			return list;
		}
		for (Map.Entry<String, ArrayList> e : getJMSMessageQueuesMap(a.getAccountId()).entrySet()) {
			list.add(new String[] {e.getKey(), (String) e.getValue().get(1)});
		}
		return list;
	}

	/** The message queues of an account: queue name to {id, type} (as the services page reads them). */
	public HashMap<String, ArrayList> getJMSMessageQueuesMap(String accountId) throws BridgeGateException {
		return query("SELECT ID, NAME, TYPE FROM bg_jms_queues WHERE ACCOUNT_ID = ? ORDER BY TYPE, NAME", new ManagedResultSet<HashMap<String, ArrayList>>() {
			public HashMap<String, ArrayList> process(ResultSet rs) throws SQLException {
				HashMap<String, ArrayList> m = new HashMap<String, ArrayList>();
				while (rs.next()) {
					ArrayList l = new ArrayList();
					l.add(rs.getString("ID"));
					l.add(rs.getString("TYPE"));
					m.put(rs.getString("NAME"), l);
				}
				return m;
			}
		}, ManagedValueFactory.longVal(accountId));
	}

	public void addJMSMessageDestination(String type, String name, String accountId) throws BridgeGateException {
		update("INSERT INTO bg_jms_queues (TYPE, NAME, ACCOUNT_ID) VALUES (?, ?, ?)", s(type), s(name), ManagedValueFactory.longVal(accountId));
	}

	public void modifyJMSMessageQueue(String id, String name, String type) throws BridgeGateException {
		update("UPDATE bg_jms_queues SET NAME = ?, TYPE = ? WHERE ID = ?", s(name), s(type), ManagedValueFactory.longVal(id));
	}

	public void deleteJMSMessageQueue(String id) throws BridgeGateException {
		update("DELETE FROM bg_jms_queues WHERE ID = ?", ManagedValueFactory.longVal(id));
	}

	public boolean doesJMSMessageQueueExist(String name, String type) throws BridgeGateException {
		return query("SELECT COUNT(*) FROM bg_jms_queues WHERE NAME = ? AND TYPE = ?", new ManagedResultSet<Boolean>() {
			public Boolean process(ResultSet rs) throws SQLException {
				return rs.next() && rs.getInt(1) > 0;
			}
		}, s(name), s(type));
	}

	/** A queue name: letters, digits and . _ - / only. */
	public boolean isJMSMessageQueueWellFormed(String name) {
		return name != null && name.matches("[A-Za-z0-9._/\\-]+");
	}
}
