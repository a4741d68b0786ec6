package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.util.log.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The database connection pools. Each pool is made from its attributes (DRIVER, JDBCURL, USERNAME,
 * PASSWORD, MAXACTIVE, MAXIDLE, MAXWAIT) and found by them again; the pool of the server's own
 * database is made from {@link BridgeGateController#getDBPoolAttributes()} on first use. A pooled
 * connection goes back to its pool when it is closed.
 */
public class DBPool {
	private static final Map<String, DBPool> pools = new ConcurrentHashMap<String, DBPool>();
	private static volatile DBPool defaultPool;

	private final String driver;
	private final String url;
	private final String user;
	private final String password;
	private final int maxActive;
	private final int maxIdle;
	private final long maxWait;
	private final Deque<Connection> idle = new ArrayDeque<Connection>();
	private int active = 0;
	private boolean closed = false;

	private DBPool(Map<String, String> attributes) {
		driver = attributes.get("DRIVER");
		url = attributes.get("JDBCURL");
		user = attributes.get("USERNAME");
		password = attributes.get("PASSWORD") == null ? "" : attributes.get("PASSWORD");
		maxActive = toInt(attributes.get("MAXACTIVE"), 20);
		maxIdle = toInt(attributes.get("MAXIDLE"), 5);
		maxWait = toInt(attributes.get("MAXWAIT"), 30000);
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("No JDBCURL in the database pool attributes");
		}
		if (driver != null && !driver.isEmpty()) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				Log.error(DBPool.class, "JDBC driver " + driver + " is not in the class path", e);
			}
		}
	}

	private static int toInt(String s, int def) {
		try {
			return s == null || s.trim().isEmpty() ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String key(Map attributes) {
		return attributes.get("JDBCURL") + "|" + attributes.get("USERNAME");
	}

	/**
	 * Makes the pool for the attributes (or finds the one made before). The first pool made becomes
	 * the default pool when the server's own pool has not been made yet.
	 */
	public static DBPool createInstance(Map<String, String> attributes) {
		String k = key(attributes);
		DBPool pool = pools.get(k);
		if (pool == null) {
			synchronized (pools) {
				pool = pools.get(k);
				if (pool == null) {
					pool = new DBPool(attributes);
					pools.put(k, pool);
					Log.info(DBPool.class, "Created database pool for " + pool.url);
				}
			}
		}
		return pool;
	}

	private static DBPool getDefaultPool() {
		DBPool pool = defaultPool;
		if (pool == null || pool.closed) {
			synchronized (pools) {
				pool = defaultPool;
				if (pool == null || pool.closed) {
					pool = createInstance(BridgeGateController.getInstance().getDBPoolAttributes());
					defaultPool = pool;
				}
			}
		}
		return pool;
	}

	/** A connection to the server's own database. */
	public static Connection getConnection() throws SQLException {
		return getDefaultPool().borrow();
	}

	/** A connection of the pool for the given attributes (the pool is made when missing). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Connection getConnection(Map attributes) throws SQLException {
		Map<String, String> m = new HashMap<String, String>();
		for (Object e : attributes.entrySet()) {
			Map.Entry en = (Map.Entry) e;
			if (en.getKey() != null && en.getValue() != null) {
				m.put(en.getKey().toString(), en.getValue().toString());
			}
		}
		return createInstance(m).borrow();
	}

	/** Runs the work on a connection of the server's database and gives the connection back. */
	public static <T> T with(ManagedConnection<T> work) throws SQLException {
		try (Connection conn = getConnection()) {
			return work.process(conn);
		}
	}

	/** Closes every pool and its idle connections. */
	public static void shutdown() {
		synchronized (pools) {
			for (DBPool pool : pools.values()) {
				pool.close();
			}
			pools.clear();
			defaultPool = null;
		}
	}

	public String getUrl() {
		return url;
	}

	/** The name the pool is known by (its URL and user). */
	public String getIdentityToken() {
		return url + "|" + user;
	}

	/** The properties of every pool (identityToken, jdbcUrl, user, maxActive, maxIdle, active, idle). */
	public static java.util.List<java.util.Properties> getPoolProperties() {
		java.util.List<java.util.Properties> l = new java.util.ArrayList<java.util.Properties>();
		for (DBPool p : pools.values()) {
			java.util.Properties pr = new java.util.Properties();
			pr.setProperty("identityToken", p.getIdentityToken());
			pr.setProperty("jdbcUrl", p.url);
			pr.setProperty("user", p.user == null ? "" : p.user);
			pr.setProperty("maxActive", String.valueOf(p.maxActive));
			pr.setProperty("maxIdle", String.valueOf(p.maxIdle));
			pr.setProperty("active", String.valueOf(p.getActiveCount()));
			pr.setProperty("idle", String.valueOf(p.getIdleCount()));
			l.add(pr);
		}
		return l;
	}

	/** Closes and forgets the pool of this identity token (the server's own pool is made again on use). */
	public static boolean removePool(String identityToken) {
		synchronized (pools) {
			for (Map.Entry<String, DBPool> e : pools.entrySet()) {
				if (e.getValue().getIdentityToken().equals(identityToken)) {
					e.getValue().close();
					pools.remove(e.getKey());
					if (defaultPool == e.getValue()) {
						defaultPool = null;
					}
					return true;
				}
			}
		}
		return false;
	}

	/** Closes and forgets the pool made for these attributes, if any. */
	@SuppressWarnings("rawtypes")
	public static boolean removePool(Map attributes) {
		DBPool p = pools.get(key(attributes));
		return p != null && removePool(p.getIdentityToken());
	}

	public synchronized int getActiveCount() {
		return active;
	}

	public synchronized int getIdleCount() {
		return idle.size();
	}

	private Connection borrow() throws SQLException {
		long deadline = System.currentTimeMillis() + maxWait;
		Connection raw = null;
		synchronized (this) {
			while (!closed) {
				while (!idle.isEmpty()) {
					Connection c = idle.pop();
					if (isUsable(c)) {
						raw = c;
						break;
					}
					closeQuietly(c);
				}
				if (raw != null || active < maxActive) {
					active++;
					break;
				}
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					throw new SQLException("No database connection free in the pool for " + url + " after " + maxWait + " ms");
				}
				try {
					wait(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SQLException("Interrupted while waiting for a database connection");
				}
			}
			if (closed) {
				throw new SQLException("The database pool for " + url + " is shut down");
			}
		}
		if (raw == null) {
			try {
				raw = DriverManager.getConnection(url, user, password);
			} catch (SQLException e) {
				synchronized (this) {
					active--;
					notifyAll();
				}
				throw e;
			}
		}
		return wrap(raw);
	}

	private static boolean isUsable(Connection c) {
		try {
			return !c.isClosed() && c.isValid(2);
		} catch (SQLException e) {
			return false;
		}
	}

	private synchronized void giveBack(Connection raw) {
		active--;
		boolean keep = !closed && idle.size() < maxIdle;
		if (keep) {
			try {
				if (!raw.getAutoCommit()) {
					raw.rollback();
					raw.setAutoCommit(true);
				}
			} catch (SQLException e) {
				keep = false;
			}
		}
		if (keep) {
			idle.push(raw);
		} else {
			closeQuietly(raw);
		}
		notifyAll();
	}

	private synchronized void close() {
		closed = true;
		while (!idle.isEmpty()) {
			closeQuietly(idle.pop());
		}
		notifyAll();
	}

	private static void closeQuietly(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			Log.debug(DBPool.class, "Closing a connection failed", e);
		}
	}

	/** A connection whose close() gives the real connection back to this pool (once). */
	private Connection wrap(final Connection raw) {
		InvocationHandler h = new InvocationHandler() {
			private boolean released = false;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if ("close".equals(name) && method.getParameterCount() == 0) {
					synchronized (this) {
						if (!released) {
							released = true;
							giveBack(raw);
						}
					}
					return null;
				}
				if ("isClosed".equals(name) && method.getParameterCount() == 0) {
					synchronized (this) {
						if (released) {
							return Boolean.TRUE;
						}
					}
				}
				synchronized (this) {
					if (released && !"toString".equals(name) && !"hashCode".equals(name) && !"equals".equals(name)) {
						throw new SQLException("The connection has been given back to the pool");
					}
				}
				try {
					return method.invoke(raw, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
		return (Connection) Proxy.newProxyInstance(DBPool.class.getClassLoader(), new Class<?>[] {Connection.class}, h);
	}
}
