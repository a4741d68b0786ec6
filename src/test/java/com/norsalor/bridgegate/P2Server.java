package com.norsalor.bridgegate;

import com.norsalor.bridgegate.db.DBPool;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A server root for the P2 tests: its settings point at the test database bg_test_p2 on the
 * MariaDB of this machine, which is dropped first.
 */
public final class P2Server {
	public static final String DB = "bg_test_p2";
	private static File root;

	private P2Server() {
	}

	public static synchronized File start() throws Exception {
		if (root == null) {
			try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS " + DB);
			}
			root = Files.createTempDirectory("bg_p2").toFile();
			new File(root, "conf").mkdirs();
			try (Writer w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
				w.write("DB.DRIVER=org.mariadb.jdbc.Driver\n");
				w.write("DB.JDBCURL=jdbc:mariadb://127.0.0.1:3306/" + DB + "?createDatabaseIfNotExist=true\n");
				w.write("DB.USERNAME=root\nDB.PASSWORD=\n");
				w.write("ADMIN_INITIAL_PASSWORD=secret\nMAX_LOGIN_FAILURES=3\n");
			}
		}
		// other test classes may have pointed the controller at their own server meanwhile
		DBPool.shutdown();
		BridgeGateController.createInstance(root.getPath());
		return root;
	}
}
