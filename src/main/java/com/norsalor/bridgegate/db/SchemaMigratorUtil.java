package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings the server's database to the current schema: creates the tables of
 * {@code /sql/bridgegate-schema.sql} that are missing, records the schema version in
 * bg_schema_version, and fills a new database with the permissions and the first administrator
 * (user admin, password from the setting ADMIN_INITIAL_PASSWORD).
 */
public final class SchemaMigratorUtil {
	public static final String SCHEMA_RESOURCE = "/sql/bridgegate-schema.sql";
	/** The version of the schema in {@link #SCHEMA_RESOURCE}. */
	public static final int CURRENT_SCHEMA_VERSION = 200;

	/** The schema version of the database (0 until read). */
	public static volatile int schema_version = 0;
	private static volatile boolean migrationFinished = true;
	private static volatile String migrationStatus = "";

	private SchemaMigratorUtil() {
	}

	public static boolean isMigrationFinished() {
		return migrationFinished;
	}

	public static String getMigrationStatus() {
		return migrationStatus;
	}

	/** The statements of the schema file (comments dropped, split at the semicolons ending a line). */
	static List<String> readStatements() throws IOException {
		List<String> statements = new ArrayList<String>();
		try (InputStream in = SchemaMigratorUtil.class.getResourceAsStream(SCHEMA_RESOURCE)) {
			if (in == null) {
				throw new IOException("Schema " + SCHEMA_RESOURCE + " not in the class path");
			}
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			StringBuilder current = new StringBuilder();
			for (String line : text.split("\r?\n")) {
				String t = line.trim();
				if (t.isEmpty() || t.startsWith("--")) {
					continue;
				}
				current.append(line).append('\n');
				if (t.endsWith(";")) {
					String sql = current.toString().trim();
					statements.add(sql.substring(0, sql.length() - 1));
					current.setLength(0);
				}
			}
		}
		return statements;
	}

	/** Applies the schema on a connection of the server's database pool. */
	public static void applySchema() throws SQLException, IOException {
		try (Connection conn = DBPool.getConnection()) {
			applySchema(conn);
		}
	}

	/**
	 * Creates the missing tables, records the schema version and fills a new database. Returns the
	 * number of tables created.
	 */
	public static synchronized int applySchema(Connection conn) throws SQLException, IOException {
		migrationFinished = false;
		try {
			migrationStatus = "Checking the database schema";
			List<String> before = tableNames(conn);
			try (Statement st = conn.createStatement()) {
				for (String sql : readStatements()) {
					st.execute(sql);
				}
			}
			List<String> after = tableNames(conn);
			after.removeAll(before);
			if (!after.isEmpty()) {
				Log.info(SchemaMigratorUtil.class, "Created the tables " + after);
			}
			schema_version = readVersion(conn);
			if (schema_version == 0) {
				try (PreparedStatement ps = conn.prepareStatement("INSERT INTO bg_schema_version (version) VALUES (?)")) {
					ps.setInt(1, CURRENT_SCHEMA_VERSION);
					ps.executeUpdate();
				}
				schema_version = CURRENT_SCHEMA_VERSION;
			}
			seedPermissions(conn);
			seedAdministrator(conn);
			migrationStatus = "Database schema version " + schema_version;
			return after.size();
		} finally {
			migrationFinished = true;
		}
	}

	/** The version recorded in bg_schema_version, 0 when none. */
	public static int readVersion(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT version from bg_schema_version")) {
			int v = 0;
			while (rs.next()) {
				v = Math.max(v, rs.getInt(1));
			}
			return v;
		}
	}

	private static List<String> tableNames(Connection conn) throws SQLException {
		List<String> names = new ArrayList<String>();
		DatabaseMetaData md = conn.getMetaData();
		try (ResultSet rs = md.getTables(conn.getCatalog(), null, "bg_%", new String[] {"TABLE"})) {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME").toLowerCase());
			}
		}
		return names;
	}

	private static void seedPermissions(Connection conn) throws SQLException {
		for (String name : User.getKnownPermissions()) {
			try (PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO bg_permissions (NAME, DESCRIPTION) SELECT ?, ? FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM bg_permissions WHERE NAME = ?)")) {
				ps.setString(1, name);
				ps.setString(2, name);
				ps.setString(3, name);
				ps.executeUpdate();
			}
		}
	}

	/** A database without users gets the administrator "admin" with every permission but USER_CANNOT_CHANGE_PASSWORD. */
	private static void seedAdministrator(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM bg_portal_user")) {
			if (rs.next() && rs.getInt(1) > 0) {
				return;
			}
		}
		String pwd = BridgeGateController.getInstance().getSetting("ADMIN_INITIAL_PASSWORD", "admin");
		long id;
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO bg_portal_user (USERNAME, PASSWORD, EMAIL, STATUS, TYPE, PERMANENT, "
				+ "RESET_ON_LOGIN, BG_TIMESTAMP) VALUES ('admin', ?, '', 'ACTIVE', 'user', 'Y', 'Y', ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, pwd);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				id = keys.getLong(1);
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO bg_user_permissions (USER_ID, PERMISSION_ID) SELECT ?, ID FROM bg_permissions WHERE NAME <> ?")) {
			ps.setLong(1, id);
			ps.setString(2, "USER_CANNOT_CHANGE_PASSWORD");
			ps.executeUpdate();
		}
		Log.info(SchemaMigratorUtil.class, "Created the administrator user admin (change its password at first login)");
	}
}
