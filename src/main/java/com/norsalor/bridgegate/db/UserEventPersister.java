package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The log of user actions (table bg_user_interaction): who did what on which account and when.
 */
public class UserEventPersister extends DBUtils {
	private static volatile UserEventPersister instance;

	protected UserEventPersister() {
	}

	public static UserEventPersister getInstance() {
		if (instance == null) {
			synchronized (UserEventPersister.class) {
				if (instance == null) {
					instance = new UserEventPersister();
				}
			}
		}
		return instance;
	}

	private static Long toId(String id) {
		try {
			return id == null || id.trim().isEmpty() ? null : Long.valueOf(id.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Stores the event (its user and account ids taken from its user and account when unset); its id is set. */
	public static void logEvent(UserEvent event) throws BridgeGateException {
		getInstance().logEvent(event, true);
	}

	/**
	 * Stores the event. When failQuietly is false a database error is thrown, else it is only
	 * logged.
	 */
	public void logEvent(UserEvent event, boolean failQuietly) throws BridgeGateException {
		if (event.getUserId() == null && event.getUser() != null) {
			event.setUserId(event.getUser().getId());
		}
		if (event.getAccountId() == null && event.getAccount() != null) {
			event.setAccountId(event.getAccount().getAccountId());
		}
		if (event.getSentDate() == null) {
			event.setSentDate(new Date());
		}
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("INSERT INTO bg_user_interaction (USER_ID, ACCOUNT_ID, TYPE, SENT_DATE, DESCRIPTION) VALUES (?,?,?,?,?)",
					Statement.RETURN_GENERATED_KEYS);
			ps.setObject(1, toId(event.getUserId()));
			ps.setObject(2, toId(event.getAccountId()));
			ps.setString(3, event.getType());
			ps.setTimestamp(4, new Timestamp(event.getSentDate().getTime()));
			ps.setString(5, event.getDescription());
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (rs.next()) {
				event.setId(rs.getString(1));
			}
		} catch (SQLException e) {
			Log.error(UserEventPersister.class, "Unable to log the user event " + event.getType(), e);
			if (!failQuietly) {
				throw new BridgeGateException(e.getMessage(), e);
			}
		} finally {
			closeDBObjects(rs, ps, conn);
		}
	}

	/**
	 * Logs a TRANSACTION_UPDATE_HISTORY event for each changed transaction; each entry is
	 * {transaction id, comment, status, workflow id, workflow status, variables, status message}.
	 */
	public static void logEvents(List<String[]> transactions, User user, Account account) throws BridgeGateException {
		for (String[] t : transactions) {
			UserEvent e = new UserEvent(null, user != null ? user.getId() : null, account != null ? account.getAccountId() : null,
					UserEvent.TRANSACTION_UPDATE_HISTORY, new Date(),
					LocalizedText.getLocalizedString(UserEvent.TRANSACTION_UPDATE_DESCRIPTION) + " " + t[0] + ": " + (t.length > 2 ? t[2] : "")
							+ (t.length > 1 && t[1] != null ? " " + t[1] : ""), user, account);
			getInstance().logEvent(e, true);
		}
	}

	/** The events of a user (all users when userId is null), newest first, at most limit. */
	public List<UserEvent> getEvents(String userId, String type, int limit) throws BridgeGateException {
		StringBuilder sql = new StringBuilder("SELECT ID, USER_ID, ACCOUNT_ID, TYPE, SENT_DATE, DESCRIPTION FROM bg_user_interaction WHERE 1=1");
		List<Object> values = new ArrayList<Object>();
		if (userId != null) {
			sql.append(" AND USER_ID = ?");
			values.add(toId(userId));
		}
		if (type != null) {
			sql.append(" AND TYPE = ?");
			values.add(type);
		}
		sql.append(" ORDER BY SENT_DATE DESC, ID DESC LIMIT ?");
		values.add(Integer.valueOf(limit));
		return readEvents(sql.toString(), values);
	}

	/**
	 * The events for the user interactions page, newest first: of every user when allUsers is true,
	 * else only of the given user; of the account when accountOnly is true and an account is given;
	 * narrowed by type, by the user id eventUserId, by the time span and by a text the description
	 * holds (each when given).
	 */
	public List<UserEvent> getEventBy(User user, Account account, String type, boolean allUsers, boolean accountOnly, String eventUserId, Date from,
			Date to, String descriptionContains) throws BridgeGateException {
		StringBuilder sql = new StringBuilder("SELECT ID, USER_ID, ACCOUNT_ID, TYPE, SENT_DATE, DESCRIPTION FROM bg_user_interaction WHERE 1=1");
		List<Object> values = new ArrayList<Object>();
		if (!allUsers && user != null) {
			sql.append(" AND USER_ID = ?");
			values.add(toId(user.getId()));
		}
		if (accountOnly && account != null) {
			sql.append(" AND ACCOUNT_ID = ?");
			values.add(toId(account.getAccountId()));
		}
		if (type != null && !type.isEmpty()) {
			sql.append(" AND TYPE = ?");
			values.add(type);
		}
		if (eventUserId != null && !eventUserId.isEmpty()) {
			sql.append(" AND USER_ID = ?");
			values.add(toId(eventUserId));
		}
		if (from != null) {
			sql.append(" AND SENT_DATE >= ?");
			values.add(new Timestamp(from.getTime()));
		}
		if (to != null) {
			sql.append(" AND SENT_DATE <= ?");
			values.add(new Timestamp(to.getTime()));
		}
		if (descriptionContains != null && !descriptionContains.isEmpty()) {
			sql.append(" AND DESCRIPTION LIKE ?");
			values.add("%" + descriptionContains + "%");
		}
		sql.append(" ORDER BY SENT_DATE DESC, ID DESC");
		return readEvents(sql.toString(), values);
	}

	/** The events the query selects, its values bound in order. */
	private List<UserEvent> readEvents(String sql, List<Object> values) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<UserEvent> events = new ArrayList<UserEvent>();
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				events.add(new UserEvent(rs.getString("ID"), rs.getString("USER_ID"), rs.getString("ACCOUNT_ID"), rs.getString("TYPE"),
						getTimeStamp(rs, "SENT_DATE"), rs.getString("DESCRIPTION")));
			}
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
		return events;
	}

	/** When the user last logged in (its newest login event), or null. */
	public Date getLastLoginTimestamp(String userId) throws BridgeGateException {
		List<UserEvent> l = getEvents(userId, UserEvent.LOGIN_HISTORY, 1);
		return l.isEmpty() ? null : l.get(0).getSentDate();
	}

	/** The accounts that have events. */
	public List<Account> getAccountsWithEvents() throws BridgeGateException {
		List<Account> accounts = new ArrayList<Account>();
		for (String id : distinct("ACCOUNT_ID")) {
			Account a = AdminPersister.getInstance().getAccount(id);
			if (a != null) {
				accounts.add(a);
			}
		}
		return accounts;
	}

	/** The users that have events. */
	public List<User> getUsersWithEvents() throws BridgeGateException {
		List<User> users = new ArrayList<User>();
		for (String id : distinct("USER_ID")) {
			User u = AdminPersister.getInstance().getUser(id, true);
			if (u != null) {
				users.add(u);
			}
		}
		return users;
	}

	/** The event types that occur. */
	public List<String> getUserEventTypes() throws BridgeGateException {
		return distinct("TYPE");
	}

	private List<String> distinct(String column) throws BridgeGateException {
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		List<String> values = new ArrayList<String>();
		try {
			conn = DBPool.getConnection();
			st = conn.createStatement();
			rs = st.executeQuery("SELECT DISTINCT " + column + " FROM bg_user_interaction WHERE " + column + " IS NOT NULL ORDER BY " + column);
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, st, conn);
		}
		return values;
	}
}
