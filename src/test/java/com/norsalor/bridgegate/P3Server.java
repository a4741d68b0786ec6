package com.norsalor.bridgegate;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A server root for the P3 tests, behind the licence gate: its settings point at the test database
 * bg_test_p3 on the MariaDB of this machine (dropped first), with the schema and the account acme.
 * stop() gives the server back the root it had, so tests of other parts that run later in the same
 * JVM keep their own database.
 */
public final class P3Server {
	public static final String DB = "bg_test_p3";
	private static File root;
	private static String previousRoot;

	private P3Server() {
	}

	public static synchronized File start() throws Exception {
		if (root != null) {
			return root;
		}
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DB);
		}
		previousRoot = BridgeGateController.getInstance().getBridgeGateRootDir();
		root = Files.createTempDirectory("bg_p3").toFile();
		new File(root, "conf").mkdirs();
		try (Writer w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			w.write("DB.DRIVER=org.mariadb.jdbc.Driver\n");
			w.write("DB.JDBCURL=jdbc:mariadb://127.0.0.1:3306/" + DB + "?createDatabaseIfNotExist=true\n");
			w.write("DB.USERNAME=root\nDB.PASSWORD=\n");
		}
		DBPool.shutdown();
		BridgeGateController.createInstance(root.getPath());
		SchemaMigratorUtil.applySchema();
		BridgeGateController.setServerActive(true);
		AdminPersister.getInstance().createAccount(new Account("acme"));
		return root;
	}

	/** Gives the server back the root (and database) it had before start. */
	public static synchronized void stop() {
		if (root != null) {
			DBPool.shutdown();
			BridgeGateController.createInstance(previousRoot);
			root = null;
		}
	}
}
