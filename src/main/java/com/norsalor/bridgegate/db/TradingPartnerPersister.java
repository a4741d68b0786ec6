package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The trading partner data of the accounts (table bg_trading_partners). Each row is one key of an
 * account: with an empty TRADING_PARTNER it is one of the account's own keys ("account data"),
 * else a key of that trading partner. A trading partner exists while it has rows; its row
 * {@link #TP_NAME_KEY} holds its name. A key is searchable and/or unique ("Y"/"N") for all
 * trading partners of the account alike; the value of a unique key may be used by one trading
 * partner of the account only.
 */
public class TradingPartnerPersister extends DBUtils {
	/** The key whose value is the trading partner's own name. */
	public static final String TP_NAME_KEY = "TP_NAME";
	private static volatile TradingPartnerPersister instance;

	/** Trading partners by account id + trading partner id (and + each key value). */
	private volatile Map<String, TradingPartnerInfo> tradingPartnerCache = new ConcurrentHashMap<String, TradingPartnerInfo>();
	/** The account keys of each account, by account id. */
	private final Map<String, Map<String, TradingPartnerInfo>> accountKeyCache = new ConcurrentHashMap<String, Map<String, TradingPartnerInfo>>();
	/** Whether the key of the last uniqueness check is a unique key. */
	private final ThreadLocal<Boolean> lastKeyUnique = ThreadLocal.withInitial(() -> Boolean.FALSE);

	protected TradingPartnerPersister() {
	}

	public static TradingPartnerPersister getInstance() {
		if (instance == null) {
			synchronized (TradingPartnerPersister.class) {
				if (instance == null) {
					instance = new TradingPartnerPersister();
				}
			}
		}
		return instance;
	}

	// ------------------------------------------------------------------ JDBC helpers

	private interface Rows<T> {
		T read(ResultSet rs) throws SQLException;
	}

	private static <T> T select(String sql, Rows<T> rows, Object... values) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			rs = ps.executeQuery();
			return rows.read(rs);
		} catch (SQLException e) {
			Log.error(TradingPartnerPersister.class, "Database error on " + sql, e);
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
	}

	private static int change(String sql, Object... values) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		} catch (SQLException e) {
			Log.error(TradingPartnerPersister.class, "Database error on " + sql, e);
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}

	private static final Rows<List<String>> STRINGS = new Rows<List<String>>() {
		public List<String> read(ResultSet rs) throws SQLException {
			List<String> l = new ArrayList<String>();
			while (rs.next()) {
				l.add(rs.getString(1));
			}
			return l;
		}
	};

	private static final Rows<List<TradingPartnerInfo>> TPI_ROWS = new Rows<List<TradingPartnerInfo>>() {
		public List<TradingPartnerInfo> read(ResultSet rs) throws SQLException {
			List<TradingPartnerInfo> l = new ArrayList<TradingPartnerInfo>();
			while (rs.next()) {
				TradingPartnerInfo t = new TradingPartnerInfo();
				t.setAccountFieldId(rs.getString("ID"));
				t.setAccountId(rs.getString("ACCOUNT_ID"));
				t.setTradingPartnerId(rs.getString("TRADING_PARTNER"));
				t.setFieldKey(rs.getString("FIELD_KEY"));
				t.setFieldValue(rs.getString("FIELD_VALUE"));
				t.setSearchable(rs.getString("SEARCHABLE"));
				t.setUnique(rs.getString("UNIQUE"));
				l.add(t);
			}
			return l;
		}
	};

	private static final String TPI_SELECT = "SELECT ID, ACCOUNT_ID, TRADING_PARTNER, FIELD_KEY, FIELD_VALUE, SEARCHABLE, bg_trading_partners.UNIQUE FROM bg_trading_partners ";

	/** The id of the account of this name; a missing account is an error. */
	private Long accountId(String accountName) throws BridgeGateException {
		String id = getAccountIdForAccountName(accountName);
		if (id == null || id.isEmpty()) {
			throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_ACCOUNT_NOT_FOUND") + " " + accountName);
		}
		return Long.valueOf(id);
	}

	private static Long id(String accountId) {
		try {
			return Long.valueOf(accountId.trim());
		} catch (RuntimeException e) {
			return Long.valueOf(-1);
		}
	}

	public String getAccountIdForAccountName(String accountName) throws BridgeGateException {
		return AdminPersister.getInstance().getAccountIdForAccountName(accountName);
	}

	public String getUserIdForUserName(String userName) throws BridgeGateException {
		User u = AdminPersister.getInstance().getUserWithoutPassword(userName);
		return u == null ? "0" : u.getId();
	}

	// ------------------------------------------------------------------ account keys

	/** The account's own keys: a list of maps key to value. */
	public ArrayList getAccountKeysAndValuesForAccountName(String accountName) throws BridgeGateException {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (TradingPartnerInfo t : select(TPI_SELECT + "WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = '' ORDER BY FIELD_KEY", TPI_ROWS, accountId(accountName))) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put(t.getFieldKey(), t.getFieldValue());
			list.add(m);
		}
		return list;
	}

	/** The names of the account's own keys. */
	public ArrayList getDistinctAccountKeysForAccountName(String accountName) throws BridgeGateException {
		return new ArrayList<String>(select("SELECT DISTINCT FIELD_KEY FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = '' ORDER BY FIELD_KEY",
				STRINGS, accountId(accountName)));
	}

	/** The account key or trading partner field of this row id, or null when there is none. */
	public TradingPartnerInfo getTradingPartnerInfoById(String id) throws BridgeGateException {
		List<TradingPartnerInfo> l = select(TPI_SELECT + "WHERE ID = ?", TPI_ROWS, id(id));
		return l.isEmpty() ? null : l.get(0);
	}

	/** The account key of the account, or null when the account has no such key. */
	public TradingPartnerInfo getAccountKeysAndFields(String accountId, String key) throws BridgeGateException {
		List<TradingPartnerInfo> l = select(TPI_SELECT + "WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = '' AND FIELD_KEY = ?", TPI_ROWS, id(accountId), key);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The given keys with their values, each value replaced by "Duplicate" when the key exists already. */
	public Map checkForDuplicateAccountKeys(Map keys, ArrayList<String> existingKeys) {
		Map result = new LinkedHashMap();
		for (Object k : keys.keySet()) {
			boolean dup = false;
			for (String e : existingKeys) {
				if (e.equalsIgnoreCase(String.valueOf(k))) {
					dup = true;
				}
			}
			result.put(k, dup ? "Duplicate" : keys.get(k));
		}
		return result;
	}

	public boolean createNewKeyForAccount(String key, String accountName) throws BridgeGateException {
		Long acc = accountId(accountName);
		if (!select("SELECT ID FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = '' AND FIELD_KEY = ?", STRINGS, acc, key).isEmpty()) {
			return false;
		}
		return change("INSERT INTO bg_trading_partners (ACCOUNT_ID, TRADING_PARTNER, FIELD_KEY, FIELD_VALUE) VALUES (?, '', ?, '')", acc, key) > 0;
	}

	public boolean updateValueForAccountKey(String key, String value, String accountName) throws BridgeGateException {
		return change("UPDATE bg_trading_partners SET FIELD_VALUE = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = '' AND FIELD_KEY = ?", value,
				accountId(accountName), key) > 0;
	}

	public boolean renameKeyForAccount(String newKey, String oldKey, String accountName) throws BridgeGateException {
		return change("UPDATE bg_trading_partners SET FIELD_KEY = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = '' AND FIELD_KEY = ?", newKey,
				accountId(accountName), oldKey) > 0;
	}

	public boolean deleteKeyForAccount(String key, String accountName) throws BridgeGateException {
		return change("DELETE FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = '' AND FIELD_KEY = ?", accountId(accountName), key) > 0;
	}

	// ------------------------------------------------------------------ trading partners

	/** The names of the account's trading partners; an account that does not exist (yet) has none. */
	public ArrayList<String> getTradingPartnerNamesForAccountName(String accountName) throws BridgeGateException {
		String id = getAccountIdForAccountName(accountName);
		if (id == null || id.isEmpty()) {
			return new ArrayList<String>();
		}
		return (ArrayList<String>) select("SELECT DISTINCT TRADING_PARTNER FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' ORDER BY TRADING_PARTNER",
				STRINGS, Long.valueOf(id));
	}

	/** The names of the account's trading partners (by account id). */
	public ArrayList getTradingPartnerListForAccount(String accountId) throws BridgeGateException {
		return new ArrayList<String>(select("SELECT DISTINCT TRADING_PARTNER FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' ORDER BY TRADING_PARTNER",
				STRINGS, id(accountId)));
	}

	public boolean isTradingPartnerNameExisted(String tradingPartner, String accountName) throws BridgeGateException {
		return doesTradingPartnerExistForAccount(tradingPartner, accountName);
	}

	public boolean doesTradingPartnerExistForAccount(String tradingPartner, String accountName) throws BridgeGateException {
		return !select("SELECT ID FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND LOWER(TRADING_PARTNER) = LOWER(?) LIMIT 1", STRINGS,
				accountId(accountName), tradingPartner).isEmpty();
	}

	/** True when any account has a trading partner of this name. */
	public boolean doesTradingPartnerExist(String tradingPartner) throws BridgeGateException {
		return !select("SELECT ID FROM bg_trading_partners WHERE LOWER(TRADING_PARTNER) = LOWER(?) LIMIT 1", STRINGS, tradingPartner).isEmpty();
	}

	/**
	 * Creates a trading partner of the account with every trading partner key of the account
	 * (empty values) and its name row. A name the account has already is refused (false).
	 */
	public boolean createNewTradingPartner(String tradingPartner, String accountName, String userName) throws BridgeGateException {
		if (tradingPartner == null || tradingPartner.trim().isEmpty() || doesTradingPartnerExistForAccount(tradingPartner, accountName)) {
			return false;
		}
		Long acc = accountId(accountName);
		String userId = userName == null ? null : getUserIdForUserName(userName);
		Long uid = userId == null || "0".equals(userId) ? null : Long.valueOf(userId);
		change("INSERT INTO bg_trading_partners (ACCOUNT_ID, TRADING_PARTNER, FIELD_KEY, FIELD_VALUE, USER_ID) VALUES (?, ?, ?, ?, ?)", acc,
				tradingPartner.trim(), TP_NAME_KEY, tradingPartner.trim(), uid);
		for (HashMap<String, String> key : keyFlags(acc, null)) {
			String k = key.get("FIELD_KEY");
			if (!TP_NAME_KEY.equals(k)) {
				change("INSERT INTO bg_trading_partners (ACCOUNT_ID, TRADING_PARTNER, FIELD_KEY, FIELD_VALUE, SEARCHABLE, `UNIQUE`, USER_ID) VALUES (?, ?, ?, '', ?, ?, ?)",
						acc, tradingPartner.trim(), k, key.get("SEARCHABLE"), key.get("UNIQUE"), uid);
			}
		}
		return true;
	}

	/** Renames the trading partner; refused (false) when the new name exists in the account. */
	public boolean renameTradingPartner(String newName, String oldName, String accountName) throws BridgeGateException {
		if (doesTradingPartnerExistForAccount(newName, accountName) && !newName.equalsIgnoreCase(oldName)) {
			return false;
		}
		Long acc = accountId(accountName);
		change("UPDATE bg_trading_partners SET FIELD_VALUE = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ? AND FIELD_KEY = ?", newName, acc, oldName, TP_NAME_KEY);
		return change("UPDATE bg_trading_partners SET TRADING_PARTNER = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ?", newName, acc, oldName) > 0;
	}

	public boolean deleteTradingPartner(String tradingPartner, String accountName) throws BridgeGateException {
		return change("DELETE FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ?", accountId(accountName), tradingPartner) > 0;
	}

	/** The keys of a trading partner: a list of maps, each one key to its value. */
	public ArrayList<HashMap<String, String>> getKeysForSpecificTradingPartner(String tradingPartner, String accountName) throws BridgeGateException {
		ArrayList<HashMap<String, String>> l = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> k : getDistinctTradingPartnerDetailsForAccountName(tradingPartner, accountName).values()) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put(k.get("FIELD_KEY"), k.get("FIELD_VALUE"));
			l.add(m);
		}
		return l;
	}

	/** The keys of a trading partner with their values. */
	public HashMap<String, String> getKeyValuesForSpecificTradingPartner(String tradingPartner, String accountName) throws BridgeGateException {
		HashMap<String, String> m = new LinkedHashMap<String, String>();
		for (HashMap<String, String> k : getKeysForSpecificTradingPartner(tradingPartner, accountName)) {
			m.putAll(k);
		}
		return m;
	}

	/** The keys of a trading partner: key to (FIELD_KEY, FIELD_VALUE, SEARCHABLE, UNIQUE). */
	public HashMap<String, HashMap<String, String>> getDistinctTradingPartnerDetailsForAccountName(String tradingPartner, String accountName) throws BridgeGateException {
		HashMap<String, HashMap<String, String>> m = new LinkedHashMap<String, HashMap<String, String>>();
		for (TradingPartnerInfo t : select(TPI_SELECT + "WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ? ORDER BY FIELD_KEY", TPI_ROWS, accountId(accountName), tradingPartner)) {
			HashMap<String, String> k = new HashMap<String, String>();
			k.put("FIELD_KEY", t.getFieldKey());
			k.put("FIELD_VALUE", t.getFieldValue());
			k.put("SEARCHABLE", t.getSearchable());
			k.put("UNIQUE", t.getUnique());
			m.put(t.getFieldKey(), k);
		}
		return m;
	}

	public boolean updateValueForSpecificTradingPartnerKey(String key, String value, String tradingPartner, String accountName) throws BridgeGateException {
		Long acc = accountId(accountName);
		int n = change("UPDATE bg_trading_partners SET FIELD_VALUE = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ? AND FIELD_KEY = ?", value, acc, tradingPartner, key);
		if (n == 0 && doesTradingPartnerExistForAccount(tradingPartner, accountName)) {
			n = change("INSERT INTO bg_trading_partners (ACCOUNT_ID, TRADING_PARTNER, FIELD_KEY, FIELD_VALUE) VALUES (?, ?, ?, ?)", acc, tradingPartner, key, value);
		}
		return n > 0;
	}

	// ------------------------------------------------------------------ trading partner keys

	/** The trading partner keys of the account with their flags (one map per key: FIELD_KEY, SEARCHABLE, UNIQUE). */
	private List<HashMap<String, String>> keyFlags(Long accountId, String tradingPartner) throws BridgeGateException {
		String sql = "SELECT FIELD_KEY, MAX(SEARCHABLE), MAX(`UNIQUE`), MAX(FIELD_VALUE) FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> ''"
				+ (tradingPartner != null ? " AND TRADING_PARTNER = ?" : "") + " GROUP BY FIELD_KEY ORDER BY FIELD_KEY";
		Rows<List<HashMap<String, String>>> rows = new Rows<List<HashMap<String, String>>>() {
			public List<HashMap<String, String>> read(ResultSet rs) throws SQLException {
				List<HashMap<String, String>> l = new ArrayList<HashMap<String, String>>();
				while (rs.next()) {
					HashMap<String, String> m = new HashMap<String, String>();
					m.put("FIELD_KEY", rs.getString(1));
					m.put("SEARCHABLE", rs.getString(2));
					m.put("UNIQUE", rs.getString(3));
					m.put("FIELD_VALUE", rs.getString(4));
					l.add(m);
				}
				return l;
			}
		};
		return tradingPartner != null ? select(sql, rows, accountId, tradingPartner) : select(sql, rows, accountId);
	}

	/** The trading partner key names of the account. */
	public ArrayList<String> getTradingPartnerKeysByAccountName(String accountName) throws BridgeGateException {
		ArrayList<String> keys = new ArrayList<String>();
		for (HashMap<String, String> k : keyFlags(accountId(accountName), null)) {
			if (!TP_NAME_KEY.equals(k.get("FIELD_KEY"))) {
				keys.add(k.get("FIELD_KEY"));
			}
		}
		return keys;
	}

	public ArrayList getDistinctTradingPartnerKeysForAccountName(String accountName) throws BridgeGateException {
		return getTradingPartnerKeysByAccountName(accountName);
	}

	/** The trading partner keys of the account: one map per key, key to [searchable, unique]. */
	public ArrayList getDistinctTradingPartnerKeysAndSeachableForAccountName(String accountName) throws BridgeGateException {
		return keysAndFlags(accountId(accountName), null);
	}

	/** The keys of the account's trading partner: one map per key, key to [searchable, unique, value]. */
	public ArrayList getDistinctTradingPartnerKeysAndSeachableForAccountNameAndTp(String accountName, String tradingPartner) throws BridgeGateException {
		return keysAndFlags(accountId(accountName), tradingPartner);
	}

	private ArrayList keysAndFlags(Long accountId, String tradingPartner) throws BridgeGateException {
		ArrayList<HashMap<String, List<String>>> l = new ArrayList<HashMap<String, List<String>>>();
		for (HashMap<String, String> k : keyFlags(accountId, tradingPartner)) {
			if (TP_NAME_KEY.equals(k.get("FIELD_KEY"))) {
				continue;
			}
			HashMap<String, List<String>> m = new HashMap<String, List<String>>();
			List<String> flags = new ArrayList<String>();
			flags.add(k.get("SEARCHABLE"));
			flags.add(k.get("UNIQUE"));
			if (tradingPartner != null) {
				flags.add(k.get("FIELD_VALUE"));
			}
			m.put(k.get("FIELD_KEY"), flags);
			l.add(m);
		}
		return l;
	}

	public boolean createNewKeyForAllTradingPartnersInAccount(String key, String accountName) throws BridgeGateException {
		return createNewKeyForAllTradingPartnersInAccount(key, accountName, "N", "N");
	}

	/** Adds the key (empty value) to every trading partner of the account; false when it exists. */
	public boolean createNewKeyForAllTradingPartnersInAccount(String key, String accountName, String searchable, String unique) throws BridgeGateException {
		Long acc = accountId(accountName);
		for (HashMap<String, String> k : keyFlags(acc, null)) {
			if (k.get("FIELD_KEY").equalsIgnoreCase(key)) {
				return false;
			}
		}
		String s = "Y".equalsIgnoreCase(searchable) ? "Y" : "N";
		String u = "Y".equalsIgnoreCase(unique) ? "Y" : "N";
		for (String tp : getTradingPartnerNamesForAccountName(accountName)) {
			change("INSERT INTO bg_trading_partners (ACCOUNT_ID, TRADING_PARTNER, FIELD_KEY, FIELD_VALUE, SEARCHABLE, `UNIQUE`) VALUES (?, ?, ?, '', ?, ?)", acc, tp, key, s, u);
		}
		return true;
	}

	public boolean renameKeyForAllTradingPartnersInAccount(String newKey, String oldKey, String accountName) throws BridgeGateException {
		return change("UPDATE bg_trading_partners SET FIELD_KEY = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND FIELD_KEY = ?", newKey,
				accountId(accountName), oldKey) > 0;
	}

	public boolean deleteKeyForAllTradingPartnersInAccount(String key, String accountName) throws BridgeGateException {
		if (TP_NAME_KEY.equals(key)) {
			return false;
		}
		return change("DELETE FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND FIELD_KEY = ?", accountId(accountName), key) > 0;
	}

	public boolean updateSearchableForTradingPartnerKeyInAccount(String key, String searchable, String accountName) throws BridgeGateException {
		return change("UPDATE bg_trading_partners SET SEARCHABLE = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND FIELD_KEY = ?",
				"Y".equalsIgnoreCase(searchable) ? "Y" : "N", accountId(accountName), key) > 0;
	}

	/** Makes the key unique or not; refused while two trading partners share a value of it. */
	public boolean updateUniqueForTradingPartnerKeyInAccount(String key, String unique, String accountName) throws BridgeGateException {
		boolean u = "Y".equalsIgnoreCase(unique);
		Long acc = accountId(accountName);
		if (u && !select("SELECT FIELD_VALUE FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND FIELD_KEY = ? AND FIELD_VALUE <> '' "
				+ "GROUP BY FIELD_VALUE HAVING COUNT(*) > 1", STRINGS, acc, key).isEmpty()) {
			return false;
		}
		return change("UPDATE bg_trading_partners SET `UNIQUE` = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND FIELD_KEY = ?", u ? "Y" : "N", acc, key) > 0;
	}

	/**
	 * Checks a value of a key for a trading partner: null when allowed, else the message why not
	 * (another trading partner of the account has this value of the unique key). Without a value
	 * it checks that the values the key has now are unique. {@link #getUniqueValueForKey()} then
	 * tells whether the key is a unique key.
	 */
	public String checkIfUniqueFieldForAccountAllowed(String key, String accountName, String value, String tradingPartner) throws BridgeGateException {
		Long acc = accountId(accountName);
		List<String> flags = select("SELECT `UNIQUE` FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND FIELD_KEY = ?", STRINGS, acc, key);
		lastKeyUnique.set(Boolean.valueOf(flags.contains("Y")));
		if (value == null) {
			List<String> dups = select("SELECT FIELD_VALUE FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND FIELD_KEY = ? "
					+ "AND FIELD_VALUE <> '' GROUP BY FIELD_VALUE HAVING COUNT(*) > 1", STRINGS, acc, key);
			return dups.isEmpty() ? null : LocalizedText.getLocalizedString("ERR_TP_KEY_VALUE_NOT_UNIQUE") + " " + key + ": " + dups;
		}
		if (value.trim().isEmpty()) {
			return null;
		}
		List<String> others = select("SELECT TRADING_PARTNER FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND TRADING_PARTNER <> ? "
				+ "AND FIELD_KEY = ? AND FIELD_VALUE = ?", STRINGS, acc, tradingPartner == null ? "" : tradingPartner, key, value);
		return others.isEmpty() ? null : LocalizedText.getLocalizedString("ERR_TP_KEY_VALUE_NOT_UNIQUE") + " " + key + "=" + value + " (" + others.get(0) + ")";
	}

	/**
	 * Like {@link #checkIfUniqueFieldForAccountAllowed}, for the composite of all unique keys: the
	 * value given for the key together with the trading partner's values of the other unique keys
	 * must not be the same as another trading partner's.
	 */
	public String checkIfUniqueFieldForAccountAllowedUniqueComposite(String key, String accountName, String value, String tradingPartner) throws BridgeGateException {
		Long acc = accountId(accountName);
		List<String> uniqueKeys = select("SELECT DISTINCT FIELD_KEY FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND `UNIQUE` = 'Y'", STRINGS, acc);
		lastKeyUnique.set(Boolean.valueOf(uniqueKeys.contains(key)));
		if (!uniqueKeys.contains(key) || value == null) {
			return null;
		}
		Map<String, String> mine = getKeyValuesForSpecificTradingPartner(tradingPartner, accountName);
		mine.put(key, value);
		for (String other : getTradingPartnerNamesForAccountName(accountName)) {
			if (other.equalsIgnoreCase(tradingPartner)) {
				continue;
			}
			Map<String, String> theirs = getKeyValuesForSpecificTradingPartner(other, accountName);
			boolean same = true;
			for (String k : uniqueKeys) {
				String a = mine.get(k) == null ? "" : mine.get(k);
				String b = theirs.get(k) == null ? "" : theirs.get(k);
				if (!a.equals(b)) {
					same = false;
					break;
				}
			}
			if (same) {
				return LocalizedText.getLocalizedString("ERR_TP_KEY_VALUE_NOT_UNIQUE") + " " + uniqueKeys + " (" + other + ")";
			}
		}
		return null;
	}

	/** Whether the key of the last uniqueness check (in this thread) is a unique key. */
	public boolean getUniqueValueForKey() {
		return lastKeyUnique.get().booleanValue();
	}

	/** The id of the user a trading partner belongs to (its portal user), or 0. */
	public int getTPUserIdForAccount(String tradingPartner, String accountId) throws BridgeGateException {
		List<String> ids = select("SELECT USER_ID FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ? AND USER_ID IS NOT NULL LIMIT 1",
				STRINGS, id(accountId), tradingPartner);
		return ids.isEmpty() ? 0 : Integer.parseInt(ids.get(0));
	}

	/** True when the trading partner of the account (by id) has the key. */
	public boolean doesKeyExistForPartner(String accountId, String tradingPartner, String key) throws BridgeGateException {
		return !select("SELECT ID FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ? AND FIELD_KEY = ? LIMIT 1", STRINGS, id(accountId),
				tradingPartner == null ? "" : tradingPartner, key).isEmpty();
	}

	/** The keys of the trading partner (the account's own keys when tradingPartner is null or empty). */
	public List<String> getAllDistinctAccountKeysForAccountName(String accountName, String tradingPartner) throws BridgeGateException {
		return select("SELECT DISTINCT FIELD_KEY FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ? ORDER BY FIELD_KEY", STRINGS,
				accountId(accountName), tradingPartner == null ? "" : tradingPartner);
	}

	/** The trading partners of the account that belong to the user (each with its keys). */
	public ArrayList getTradingPartnerListForUserId(String accountId, String userId) throws BridgeGateException {
		List<String> names = select("SELECT DISTINCT TRADING_PARTNER FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND USER_ID = ? AND TRADING_PARTNER <> ''",
				STRINGS, id(accountId), id(userId));
		ArrayList<TradingPartnerInfo> list = new ArrayList<TradingPartnerInfo>();
		for (String name : names) {
			TradingPartnerInfo tp = new TradingPartnerInfo();
			tp.setAccountId(accountId);
			tp.setTradingPartnerId(name);
			for (TradingPartnerInfo t : select(TPI_SELECT + "WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ? ORDER BY FIELD_KEY", TPI_ROWS, id(accountId), name)) {
				tp.addTradingPartnerInfo(t);
			}
			list.add(tp);
		}
		return list;
	}

	private static String yn(String s) {
		return "Y".equalsIgnoreCase(s) || "TRUE".equalsIgnoreCase(s) ? "Y" : "N";
	}

	/** Adds a key with its value and flags to the trading partner of the account (by id). */
	public boolean insertAccountKeyAndValueForTp(String accountId, String key, String value, String searchable, String unique, String tradingPartner) throws BridgeGateException {
		if (doesKeyExistForPartner(accountId, tradingPartner, key)) {
			return false;
		}
		return change("INSERT INTO bg_trading_partners (ACCOUNT_ID, TRADING_PARTNER, FIELD_KEY, FIELD_VALUE, SEARCHABLE, `UNIQUE`) VALUES (?, ?, ?, ?, ?, ?)",
				id(accountId), tradingPartner, key, value, yn(searchable), yn(unique)) > 0;
	}

	/** Adds an account key with its value and flags to the account (by id). */
	public boolean insertAccountKeyAndValueWithoutTp(String accountId, String key, String value, String searchable, String unique) throws BridgeGateException {
		return insertAccountKeyAndValueForTp(accountId, key, value, searchable, unique, "");
	}

	public boolean updateValuesForAccountAndFieldKey(String key, String value, String unique, String searchable, String accountName) throws BridgeGateException {
		return updateValuesForAccountAndFieldKeyAndTp(key, value, unique, searchable, accountName, "");
	}

	public boolean updateValuesForAccountAndFieldKeyAndTp(String key, String value, String unique, String searchable, String accountName, String tradingPartner) throws BridgeGateException {
		return change("UPDATE bg_trading_partners SET FIELD_VALUE = ?, SEARCHABLE = ?, `UNIQUE` = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ? AND FIELD_KEY = ?",
				value, yn(searchable), yn(unique), accountId(accountName), tradingPartner == null ? "" : tradingPartner, key) > 0;
	}

	public boolean updateSearchableFieldForAccount(String key, String searchable, String accountName) throws BridgeGateException {
		return change("UPDATE bg_trading_partners SET SEARCHABLE = ? WHERE ACCOUNT_ID = ? AND FIELD_KEY = ?", yn(searchable), accountId(accountName), key) > 0;
	}

	public boolean updateUniqueFieldForAccount(String key, String unique, String accountName) throws BridgeGateException {
		return change("UPDATE bg_trading_partners SET `UNIQUE` = ? WHERE ACCOUNT_ID = ? AND FIELD_KEY = ?", yn(unique), accountId(accountName), key) > 0;
	}

	/**
	 * Replaces the account's trading partner data by the given: trading partner name to its list
	 * of single-entry maps key to value. The keys keep their searchable and unique flags, the
	 * trading partners their user.
	 */
	public void setTradingPartnerKeysForAccountName(HashMap tradingPartners, String accountName) throws BridgeGateException {
		Long acc = accountId(accountName);
		List<HashMap<String, String>> flags = keyFlags(acc, null);
		List<String> owners = select("SELECT DISTINCT TRADING_PARTNER FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND USER_ID IS NOT NULL",
				STRINGS, acc);
		Map<String, Integer> userIds = new HashMap<String, Integer>();
		for (String tp : owners) {
			userIds.put(tp, getTPUserIdForAccount(tp, String.valueOf(acc)));
		}
		change("DELETE FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> ''", acc);
		for (Object tp : tradingPartners.keySet()) {
			insertKeys(acc, String.valueOf(tp), (List) tradingPartners.get(tp));
		}
		for (HashMap<String, String> k : flags) {
			change("UPDATE bg_trading_partners SET SEARCHABLE = ?, `UNIQUE` = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER <> '' AND FIELD_KEY = ?", k.get("SEARCHABLE"),
					k.get("UNIQUE"), acc, k.get("FIELD_KEY"));
		}
		for (Map.Entry<String, Integer> e : userIds.entrySet()) {
			change("UPDATE bg_trading_partners SET USER_ID = ? WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ?", e.getValue(), acc, e.getKey());
		}
	}

	/** Replaces the account's own keys by the given (name to list of single-entry maps key to value). */
	public void setAccountKeysForAccountName(HashMap accountKeys, String accountName) throws BridgeGateException {
		Long acc = accountId(accountName);
		change("DELETE FROM bg_trading_partners WHERE ACCOUNT_ID = ? AND TRADING_PARTNER = ''", acc);
		for (Object group : accountKeys.keySet()) {
			insertKeys(acc, "", (List) accountKeys.get(group));
		}
	}

	private void insertKeys(Long accountId, String tradingPartner, List keys) throws BridgeGateException {
		if (keys == null) {
			return;
		}
		for (Object o : keys) {
			for (Object e : ((Map) o).entrySet()) {
				Map.Entry en = (Map.Entry) e;
				change("INSERT INTO bg_trading_partners (ACCOUNT_ID, TRADING_PARTNER, FIELD_KEY, FIELD_VALUE) VALUES (?, ?, ?, ?)", accountId, tradingPartner,
						String.valueOf(en.getKey()), en.getValue() == null ? "" : String.valueOf(en.getValue()));
			}
		}
	}

	// ------------------------------------------------------------------ whole accounts and the cache

	/** Fills the account's account keys and its trading partners (each with its keys) from the table. */
	public Account getTradingPartnerInfo(Account account) throws BridgeGateException {
		if (account == null) {
			return null;
		}
		if (account.getAccountId() == null || account.getAccountId().isEmpty()) {
			account.setAccountId(getAccountIdForAccountName(account.getAccountName()));
		}
		Map<String, TradingPartnerInfo> accountKeys = new LinkedHashMap<String, TradingPartnerInfo>();
		ArrayList<TradingPartnerInfo> tps = new ArrayList<TradingPartnerInfo>();
		for (TradingPartnerInfo t : select(TPI_SELECT + "WHERE ACCOUNT_ID = ? ORDER BY TRADING_PARTNER, FIELD_KEY", TPI_ROWS, id(account.getAccountId()))) {
			t.setAccountName(account.getAccountName());
			if (t.getTradingPartnerId() == null || t.getTradingPartnerId().isEmpty()) {
				accountKeys.put(t.getFieldKey(), t);
			} else {
				TradingPartnerInfo tp = getTPIFromListById(tps, t.getTradingPartnerId());
				if (tp == null) {
					tp = new TradingPartnerInfo();
					tp.setAccountId(account.getAccountId());
					tp.setAccountName(account.getAccountName());
					tp.setTradingPartnerId(t.getTradingPartnerId());
					tps.add(tp);
				}
				tp.addTradingPartnerInfo(t);
			}
		}
		account.setAccountKeys(accountKeys);
		account.setTradingPartnerInfoList(tps);
		refreshAccountKeyCache(account.getAccountId(), accountKeys);
		return account;
	}

	/** The trading partner of this id in the list, or null. */
	public TradingPartnerInfo getTPIFromListById(List<TradingPartnerInfo> list, String tradingPartnerId) {
		for (TradingPartnerInfo t : list) {
			if (tradingPartnerId.equals(t.getTradingPartnerId())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Looks up the trading partner of the account that has each id of the list as its id or as
	 * the value of one of its keys. Gives the first partner found with its keys (and the number of
	 * partners that match); with no match a partner without id or keys. The partner found becomes
	 * the session's last trading partner.
	 */
	public TradingPartnerInfo getTPIByIdList(String accountId, List<String> idList, com.norsalor.bridgegate.workflow.WFSession wfSession) throws BridgeGateException {
		List<TradingPartnerInfo> tps = new ArrayList<TradingPartnerInfo>();
		for (TradingPartnerInfo t : select(TPI_SELECT + "WHERE ACCOUNT_ID = ? AND TRADING_PARTNER IS NOT NULL AND TRADING_PARTNER <> '' ORDER BY TRADING_PARTNER, FIELD_KEY", TPI_ROWS, id(accountId))) {
			TradingPartnerInfo tp = getTPIFromListById(tps, t.getTradingPartnerId());
			if (tp == null) {
				tp = new TradingPartnerInfo();
				tp.setAccountId(t.getAccountId());
				tp.setTradingPartnerId(t.getTradingPartnerId());
				tps.add(tp);
			}
			tp.addTradingPartnerInfo(t);
		}
		TradingPartnerInfo found = null;
		int matches = 0;
		for (TradingPartnerInfo tp : tps) {
			boolean all = true;
			for (String id : idList) {
				if (id == null || id.isEmpty() || id.equals(tp.getTradingPartnerId())) {
					continue;
				}
				boolean has = false;
				for (TradingPartnerInfo key : tp.getTradingPartnerInfoList()) {
					if (id.equals(key.getFieldValue())) {
						has = true;
						break;
					}
				}
				if (!has) {
					all = false;
					break;
				}
			}
			if (all) {
				matches++;
				if (found == null) {
					found = tp;
				}
			}
		}
		if (found == null) {
			found = new TradingPartnerInfo();
			found.setAccountId(accountId);
		} else if (wfSession != null) {
			wfSession.setLastTradingPartnerInfo(found);
		}
		found.setNumberOfTPThatMatchLookup(matches);
		return found;
	}

	/** The rows (keys) of the trading partners of this id, of every account (a database error is logged and gives none). */
	public ArrayList<TradingPartnerInfo> getTradingPartnerListById(String id) {
		try {
			return new ArrayList<TradingPartnerInfo>(select(TPI_SELECT + "WHERE TRADING_PARTNER = ? ORDER BY ACCOUNT_ID, FIELD_KEY", TPI_ROWS, id));
		} catch (BridgeGateException e) {
			return new ArrayList<TradingPartnerInfo>();
		}
	}

	public void replaceTradingPartnerCache(Map<String, TradingPartnerInfo> cache) {
		tradingPartnerCache = new ConcurrentHashMap<String, TradingPartnerInfo>(cache);
	}

	public void refreshAccountKeyCache(String accountId, Map<String, TradingPartnerInfo> keys) {
		accountKeyCache.put(accountId, new LinkedHashMap<String, TradingPartnerInfo>(keys));
	}

	/** The cached account keys of the account. */
	public Map<String, TradingPartnerInfo> getAccountKeyCache(String accountId) {
		Map<String, TradingPartnerInfo> m = accountKeyCache.get(accountId);
		return m == null ? new LinkedHashMap<String, TradingPartnerInfo>() : m;
	}

	public void refreshAccountTradingPartnerInfoList(Account account, ArrayList<TradingPartnerInfo> list) {
		account.setTradingPartnerInfoList(list);
	}

	/** A new account gets a trading partner named like its administrator (when it has one). */
	public void setDefaultTradingPartnerInfoForNewAccount(Account account) throws BridgeGateException {
		User admin = account.getAccountAdminUser();
		if (admin != null && admin.getUserName() != null) {
			setDefaultTradingPartnerInfo(account.getAccountId(), admin.getUserName(), admin.getId());
		}
	}

	/** Creates the trading partner of a user in an account (named like the user). */
	public void setDefaultTradingPartnerInfo(String accountId, String userName, String userId) throws BridgeGateException {
		String accountName = AdminPersister.getAccountNameById(accountId);
		if (accountName.isEmpty() || doesTradingPartnerExistForAccount(userName, accountName)) {
			return;
		}
		createNewTradingPartner(userName, accountName, userName);
	}
}
