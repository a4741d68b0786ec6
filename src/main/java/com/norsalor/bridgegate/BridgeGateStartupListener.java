package com.norsalor.bridgegate;

import com.norsalor.bridgegate.clustering.BridgeGateLoadBalancePolicy;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the engine with the web application: creates {@link BridgeGateController} from the
 * settings under the server's root folder, brings the database to its schema and checks it, and
 * starts the start-up and heartbeat loop (clustering.BridgeGateLoadBalancePolicy) in a thread of
 * its own; stops them again with the web application.
 * <p>
 * The root folder is the system property BRIDGEGATE_ROOT, else the context parameter
 * BRIDGEGATE_ROOT, else the working folder.
 */
public class BridgeGateStartupListener implements ServletContextListener {
	private BridgeGateLoadBalancePolicy policy;
	private Thread policyThread;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext ctx = event.getServletContext();
		String root = System.getProperty("BRIDGEGATE_ROOT");
		if (root == null || root.trim().isEmpty()) {
			root = ctx.getInitParameter("BRIDGEGATE_ROOT");
		}
		if (root == null || root.trim().isEmpty()) {
			root = System.getProperty("user.dir");
		}
		BridgeGateController bc = BridgeGateController.createInstance(new File(root).getAbsolutePath());
		bc.setBridgeGateWebRoot(ctx.getRealPath("/"));
		Log.info(getClass(), "BridgeGate starting in " + BridgeGateController.getRootDir());

		checkDatabase();
		startLoadBalancePolicy();
	}

	/**
	 * Creates the missing tables and reads bg_accounts and bg_schema_version; logs the result.
	 * Returns false when the database can not be used.
	 */
	static boolean checkDatabase() {
		try (Connection conn = DBPool.getConnection()) {
			int created = SchemaMigratorUtil.applySchema(conn);
			List<String> accounts = new ArrayList<String>();
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select ACCOUNT_NAME from bg_accounts")) {
				while (rs.next()) {
					accounts.add(rs.getString(1));
				}
			}
			Log.info(BridgeGateStartupListener.class, "Database check successful: " + created + " tables created, bg_accounts = "
					+ (accounts.isEmpty() ? "Nothing found!" : accounts.toString()) + ", schema version " + SchemaMigratorUtil.readVersion(conn));
			return true;
		} catch (Exception e) {
			Log.error(BridgeGateStartupListener.class, "Database check failed: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Creates the load balance policy (its constructor checks the licence and, behind it, the
	 * database and the persisters) and runs it in the thread "BridgeGateLoadBalancePolicy".
	 */
	private void startLoadBalancePolicy() {
		try {
			policy = new BridgeGateLoadBalancePolicy();
			policyThread = new Thread(policy, "BridgeGateLoadBalancePolicy");
			policyThread.setDaemon(true);
			policyThread.start();
			Log.info(getClass(), "BridgeGateLoadBalancePolicy started; server active = " + BridgeGateController.isServerActive());
		} catch (Throwable t) {
			Log.error(getClass(), "Unable to start BridgeGateLoadBalancePolicy", t);
		}
		if (!BridgeGateController.isServerActive()) {
			Log.warn(getClass(), "The server is not active: " + com.norsalor.bridgegate.security.Ldtr.getLicenseMessage());
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		if (policy != null) {
			try {
				policy.shutdown();
			} catch (Throwable t) {
				Log.warn(getClass(), "BridgeGateLoadBalancePolicy shutdown failed: " + t.getMessage());
			}
		}
		BridgeGateController.setServerActive(false);
		if (policyThread != null) {
			policyThread.interrupt();
		}
		SystemManager.stopHTTPStatsPurgeMemoryThread();
		BridgeGateController.saveBridgeGateStats();
		com.norsalor.bridgegate.db.DBSQLQueue.shutdown();
		DBPool.shutdown();
		Log.info(getClass(), "BridgeGate stopped");
	}
}
