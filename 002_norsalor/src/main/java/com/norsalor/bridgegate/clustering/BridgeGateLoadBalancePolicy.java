/*
 * Drives a BridgeGate node's lifetime. The constructor checks the database, runs migrations and
 * starts core singletons. run() then picks a proxy, portal or full loop that starts services,
 * schedules periodic stats refreshes and repeats upkeep every pingRate milliseconds while
 * BridgeGateController.isServerActive() holds. On the cluster master, checkScheduler uses
 * SchedulerOrdering and remote SchedulerEnabled calls to pick one server, stops the scheduler on
 * every other server it sees running and starts it on the chosen one; SchedulerListener repeats
 * this on membership changes. UpdateStats publishes this node's ServerLoadStats to the cluster,
 * and a JVM shutdown hook calls shutdown(), which stops services once and leaves the cluster.
 */
package com.norsalor.bridgegate.clustering;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ComputationException;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.ListenableFuture;
import com.hazelcast.cluster.Member;
import com.norsalor.as2.GetDataEventConsumer;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.MemoryManager;
import com.norsalor.bridgegate.NetworkInfo;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.ai.AIAutoMapper;
import com.norsalor.bridgegate.apm.Collector;
import com.norsalor.bridgegate.bam.BAMManager;
import com.norsalor.bridgegate.bam.ConnectionStatsMonitor;
import com.norsalor.bridgegate.cluster.ClusterListener;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBSQLQueue;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.exceptions.BridgeGateClusterException;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.IncompleteWFManager;
import com.norsalor.bridgegate.services.QOSManager;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.as2.AS2Manager;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.bridgegate.services.socket.UDPServerSocketManager;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;
import com.norsalor.bridgegate.util.CertMgrUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.commandline.CommandLineProxy;
import com.norsalor.bridgegate.workbenchAPI.service.HelpAPIService;
import com.norsalor.oam.ArchiveableDataManager;
import com.norsalor.oam.apm.SiteMonitor;
import com.norsalor.oam.synchronizer.TemplateSynchronizer;
import com.norsalor.util.CallableUtil;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;
import com.sun.management.OperatingSystemMXBean;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class BridgeGateLoadBalancePolicy implements Runnable {
	/**
	 * Counts fallback rounds in getScheduleEJB. It climbs by one per round and returns to 0 only
	 * after the 10-second pause in the exhaustion branch, so the limit spans calls made on this
	 * instance.
	 */
	private int attemptsToRetrieveScheduler = 0;
	private LocalDateTime startup = LocalDateTime.now();
	private LocalDateTime lastCertCheck = null;

	/**
	 * Resolves host names to InetAddress and keeps each result for 90 seconds after it is loaded.
	 * The key "LOCAL" maps to the local host; any other key goes through getByName, which parses a
	 * literal IP address without a lookup. An unresolvable name makes the loader throw
	 * ComputationException, so no value is cached and Guava hands the failure back to the caller
	 * wrapped in its own unchecked exception.
	 */
	public static final LoadingCache<String, InetAddress> addressCache
			= CacheBuilder.newBuilder()
			.expireAfterWrite(90, TimeUnit.SECONDS)
			.initialCapacity(2)
			.build(new CacheLoader<String, InetAddress>() {
				@Override
				public InetAddress load(String input) {
					try {
						if ("LOCAL".equals(input)) {
							return InetAddress.getLocalHost();
						} else {
							return InetAddress.getByName(input);
						}
					} catch (UnknownHostException e) {
						throw new ComputationException(e);
					}
				}
			});

	/**
	 * Matches the stats entry whose server address equals the cluster's own member address. The
	 * address is read again on every call, so the match follows the current cluster view.
	 */
	public static final Predicate<ServerLoadStats> localServer = input ->
			input.isServer(SystemManager.getCluster().getSelf().getSocketAddress().getAddress());
	// Thread sleep during load balance policy
	private static long pingRate = 30000L; // 30 seconds
	/**
	 * Set by the constructor from checkDB(), where true means the check failed; it then gates the
	 * migrations, the switch to cluster mode and the singleton startup. It keeps its default false
	 * when the server is inactive or a proxy, because checkDB is not called then.
	 */
	protected static boolean stopDueToFailedDBCheck = false;
	/**
	 * Captured once when the class loads. UpdateStats raises a server's recorded start time to
	 * this value, so the published start time is never earlier than class loading.
	 */
	private static final long bgServerStartTime = System.currentTimeMillis();
	/**
	 * Becomes true at the end of the first pass of whichever run loop is active and is never reset
	 * here; isBGLoadBalanceUp exposes it.
	 */
	private static boolean bgLoadBalanceUp = false;


	/**
	 * Orders candidates for the scheduler: non-failover servers come before failover ones, then
	 * earlier start time first. Example: A (main, started at 100), B (main, started at 50) and C
	 * (failover, started at 10) sort as B, A, C, because C's earlier start cannot lift a failover
	 * server above a main one.
	 */
	public static final Ordering<ServerLoadStats> SchedulerOrdering = new Ordering<ServerLoadStats>() {
		@Override
		public int compare(ServerLoadStats left, ServerLoadStats right) {
			if (left.isFailOverServer() && !right.isFailOverServer()) {
				return 1;
			} else if (right.isFailOverServer() && !left.isFailOverServer()) {
				return -1;
			}

			return Longs.compare(left.getServerStartTime(), right.getServerStartTime());
		}
	};

	/**
	 * Used by checkScheduler to find the servers whose last published stats say the scheduler is
	 * running; those are the ones it may stop.
	 */
	public static final Predicate<ServerLoadStats> isSchedulerRunning = new Predicate<ServerLoadStats>() {
		@Override
		public boolean apply(ServerLoadStats input) {
			return input.isSchedulerRunning();
		}
	};
	/**
	 * Matches servers whose stats report them active.
	 */
	public static Predicate<ServerLoadStats> active = new Predicate<ServerLoadStats>() {
		@Override
		public boolean apply(ServerLoadStats input) {
			return input.isActive();
		}
	};

	/**
	 * Matches servers whose stats mark them as failover servers.
	 */
	public static Predicate<ServerLoadStats> failover = new Predicate<ServerLoadStats>() {
		@Override
		public boolean apply(ServerLoadStats input) {
			return input.isFailOverServer();
		}
	};
	/**
	 * Returns true when the configured maximum memory for the server is greater than the memory
	 * its live stats report as used, that is, while usage is still below the limit. Equal values
	 * return false.
	 */
	public static Predicate<LoadBalanceData> exceedsMax = new Predicate<LoadBalanceData>() {
		@Override
		public boolean apply(LoadBalanceData input) {
			return input.server.getMaxMemoryUseAllowed() > input.stats.getMemoryUsed();
		}
	};
	/**
	 * Ranks LoadBalanceData so the least loaded server comes first. Main servers come before
	 * failover servers, then the lowest thread-per-weight score wins, then the earliest last-call
	 * time.
	 */
	public static Ordering<LoadBalanceData> loadBalancePolicy = new Ordering<LoadBalanceData>() {
		// The score is the live thread count divided by the configured weight, in double
		// arithmetic. Example: 10 threads at weight 2 give 5.0 and 6 threads at weight 1 give 6.0,
		// so the first server sorts ahead. A weight of 0 gives Infinity, or NaN when the count is
		// also 0; Double.compare places NaN after every other value.
		private double getScore(LoadBalanceData s) {
			long threadCount = s.stats.getThreadCount();
			double weight = s.server.getServerWeight();

			double score;
			score = (threadCount / weight);

			return score;
		}


		@Override
		public int compare(LoadBalanceData left, LoadBalanceData right) {
			// failover servers always sort after main servers
			if (left.server.isFailOverServer() && !right.server.isFailOverServer()) {
				Log.debug(getClass(), "Comparing Score " + left.server.getName() + "(l) = is failover " + right.server.getName() + "(r) = is MAIN");
				return 1;
			} else if (!left.server.isFailOverServer() && right.server.isFailOverServer()) {
				Log.debug(getClass(), "Comparing Score " + right.server.getName() + "(r) = is failover " + left.server.getName() + "(l) = is MAIN");
				return -1;
			}

			double leftScore = getScore(left);
			double rightScore = getScore(right);

			int cmp = Double.compare(leftScore, rightScore);

			// the priority to the one whose last called time is less
			if (cmp == 0) {
				cmp = Long.compare(left.stats.getLastTimeCalled(), right.stats.getLastTimeCalled());
				if (Log.isDebug(getClass())) {
					Log.debug(getClass()
							, "Comparing Last Time " + left.server.getIpAddress() + " = " + left.server.getLastTime() + " " + right.server.getIpAddress() + " = " + right.stats.getLastTimeCalled() + "  cmp=" + cmp);
				}
			}

			Log.debug(getClass(), "Comparing Score " + left.server.getIpAddress() + " = " + leftScore + " " + right.server.getIpAddress() + " = " + rightScore + "  cmp=" + cmp);

			return cmp;
		}
	};

	/**
	 * Order matters here. The node starts as STANDALONE and Ldtr.check() runs before anything
	 * else. Only an active, non-proxy server checks the database, and the migrations run only
	 * after that check passes. The finally block switches to CLUSTER and leaves the cluster even
	 * when a migration throws, but only if the DB check did not fail. Any exception still
	 * propagates after the finally block, so the rest of the startup is skipped.
	 */
	public BridgeGateLoadBalancePolicy() {
		try {
			SystemManager.clusterType = ClusterType.STANDALONE;
			Ldtr.check();

			if (BridgeGateController.isServerActive() && !BridgeGateController.isBGProxy) {
				// checkDB returns true on failure. The stored result gates everything after it,
				// including the finally block and the singleton startup below.
				stopDueToFailedDBCheck = checkDB();

				if (!stopDueToFailedDBCheck) {
					// Migrate XML to JSON
					BridgeGateController ctrl = BridgeGateController.getInstance();

					BridgeGateController.migrationXMLtoJSON(true);

					// The command-line proxy server starts only when the controller enables it,
					// and only after the XML-to-JSON migration has run.
					if (ctrl.isCommandLineProxyEnabled()) {
						CommandLineProxy.startProxyServer();
					}

					// Migrate DB Schema
					BridgegatePersister.getInstance().migrateDBSchema();
				}
			}
		} finally {
			if (!stopDueToFailedDBCheck && BridgeGateController.isServerActive()) {
				SystemManager.clusterType = ClusterType.CLUSTER;
				SystemManager.leaveCluster();
			}
		}


		// Each singleton is created in its own try, so one failure is logged and the others still
		// start. The value returned by getInstance is discarded.
		if (!stopDueToFailedDBCheck && BridgeGateController.isServerActive() && !BridgeGateController.isBGProxy) {
			// Calling getInstance for MemoryManager
			try {
				MemoryManager.getInstance();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start MemoryManager " + t.getMessage(), t);
			}

			try {
				WorkFlowPersister.getInstance();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start WorkFlowPersister " + t.getMessage(), t);
			}

			// Calling getInstance for DataDepotPersister
			try {
				DataDepotPersister.getInstance();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start DataDepotPersister " + t.getMessage(), t);
			}

			// index documents in help
			new Thread(new Runnable() {
				public void run() {
					HelpAPIService.getInstance().indexDocuments("en");
				}
			}).start();

			if (AIAutoMapper.train_ai) {
				// scheduled execution
				new Thread(new Runnable() {
					@Override
					public void run() {
						while (BridgeGateController.isServerActive()) {
							try {
								BridgegatePersister.getInstance().train_ai_mappings();
								Thread.sleep(60 * 60 * 1000); // repeat once an hour
							} catch (Throwable e) {
							}
						}
					}
				}).start();
			}
		}

		try {
			// This step runs for every node type, including proxies and servers whose DB check
			// failed, because it sits outside the guarded blocks above.
			LatestServicePackLocationLoader.getInstance(); // force the retrieval of the latest SP location
		} catch (Throwable t) {
			Log.warn(getClass(), " Unable to start LatestServicePackLocationLoader " + t.getMessage(), t);
		}
	}

	/**
	 * Returns true when the node should stop. With the check disabled, it logs and returns false.
	 * With the check enabled, the result starts as true and is cleared only once the bg_accounts
	 * query completes, so a failed connection or query leaves it true. A missing driver class is
	 * only logged and the connection is still tried. A null DRIVER value makes Class.forName throw
	 * NullPointerException, which the outer catch turns into true.
	 */
	private boolean checkDB() {
		boolean doShutdown = false;
		try {
			BridgeGateController bc = BridgeGateController.getInstance();

			if (BridgeGateController.isCheckDBOnStartup) {
				doShutdown = true;
				Log.info(this.getClass(), "checkDB() Starting DB check!");

				Map<String, String> jdbcProps = bc.getDBPoolAttributes();
				String driver = jdbcProps.get("DRIVER");

				try {
					Log.info(this.getClass(), "checkDB() JDBC Driver=" + driver);
					Class.forName(driver);
					Log.info(this.getClass(), "checkDB() JDBC Driver loaded!");
				} catch (ClassNotFoundException ex) {
					Log.error(this.getClass(), "checkDB() Cannot find the JDBC Driver in the classpath!", ex);
				}

				String url = jdbcProps.get("JDBCURL");
				String username = jdbcProps.get("USERNAME");
				String password = jdbcProps.get("PASSWORD");

				String sql = "select * from bg_accounts";
				List list = new ArrayList();
				// Stays UNKNOWN when bg_schema_version has no rows; when there are several rows,
				// the last one read wins.
				String schemaVersion = "UNKNOWN";

				try (Connection con = DriverManager.getConnection(url, username, password)) {
					try (PreparedStatement ps = con.prepareStatement(sql)) {
						try (ResultSet rs = ps.executeQuery()) {
							while (rs.next()) {
								list.add(rs.getString("ACCOUNT_NAME"));
							}
						}
					}
					// Both queries share this try, so an SQLException from the schema query still
					// sets the flag back to true even though it was cleared here.
					doShutdown = false;

					sql = "SELECT version from bg_schema_version";
					try (PreparedStatement ps = con.prepareStatement(sql)) {
						try (ResultSet rs = ps.executeQuery()) {
							while (rs.next()) {
								schemaVersion = rs.getString("version");
							}
						}
					}
					doShutdown = false;
					Log.info(this.getClass(), "checkDB() bg_accounts.account_name = " + (list != null && !list.isEmpty() ? list : "Nothing found!"));
					Log.info(this.getClass(), "checkDB() Schema bg_schema_version.version = " + schemaVersion);
				} catch (SQLException e) {
					doShutdown = true;
					String errorString = "checkDB() Error executing sql! ";
					// Only the cause's message is appended; the SQLException's own message shows
					// up through the logged exception.
					if (e.getCause() != null) {
						errorString += e.getCause().getMessage();
					}
					Log.error(this.getClass(), errorString, e);
				}
			} else {
				Log.info(this.getClass(), "checkDB() Skipping DB check due to bridgegate.xml setting!\n\r" +
					"To perform DBCheck set bridgegate.xml node CHECKDB_ON_STARTUP under section BRIDGEGATE_REPORTING to TRUE!");
			}
		} catch (Exception ex) {
			doShutdown = true;
			Log.error(this.getClass(), "checkDB() Error testing DB connection! ", ex);
		} finally {
			// The outcome is logged only when the check was enabled, so a skipped check writes no
			// success or failure line.
			if (BridgeGateController.isCheckDBOnStartup) {
				if (doShutdown) {
					Log.info(this.getClass(), "checkDB() failed! Shutting Down!");
				} else {
					Log.info(this.getClass(), "checkDB() successful!");
				}
			}
		}
		return doShutdown;
	}

	/**
	 * Logs on every call and returns the static value set by the last constructed instance that
	 * ran the check.
	 */
	public boolean isStopDueToFailedDBCheck() {
		Log.info(this.getClass(), "isStopDueToFailedDBCheck()=" + stopDueToFailedDBCheck);
		return stopDueToFailedDBCheck;
	}

	/*
	 * Inherited from {@link Runnable#run}.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		// Proxy takes precedence over portal when both flags are set; any other node runs the full
		// server loop.
		if (BridgeGateController.isBGProxy) {
			Log.info(this.getClass(), " BridgeGateLoadBalancePolicy.Run() starting BGProxy Server");
			runAsProxy(); // cleaner run
		} else if (BridgeGateController.isBGPortal) {
			Log.info(this.getClass(), " BridgeGateLoadBalancePolicy.Run() starting BGPortal Server");
			runAsPortal(); // cleaner run
		} else {
			runFull(); // full run
		}
	}

	@SuppressWarnings("unchecked")
	public void runAsPortal() {
		boolean notifiedStartup = false;
		int cnt = 0;
		int notifyExceededWFTemplateCnt = 0;
		int logIAmAliveCount = 0;
		int cleanTempAdapterFilesCount = 0;

		checkMemoryUsage();

		Calendar lastServerStatsTime = Calendar.getInstance();

		// round the minutes down to the last full 10 minutes
		try {
			// The rounding is done on the text of the minute. Minute 7 has one digit and becomes
			// 0; minute 37 keeps its first digit and becomes 30. Seconds and milliseconds are then
			// zeroed, so the first stats record falls due interval minutes after that mark.
			String m = Integer.toString(lastServerStatsTime.get(Calendar.MINUTE));
			if (m.length() == 1) {
				lastServerStatsTime.set(Calendar.MINUTE, 0);
			} else {
				m = m.charAt(0) + "0";
				int i = Integer.parseInt(m);
				lastServerStatsTime.set(Calendar.MINUTE, i);
			}
			lastServerStatsTime.set(Calendar.SECOND, 0);
			lastServerStatsTime.set(Calendar.MILLISECOND, 0);
		} catch (Exception e) {
			Log.debug(this.getClass(), "TODO: couldn't round minutes to the next 10 minutes", e);
		}

		try {
			SiteMonitor.getInstance();
		} catch (Throwable t) {
			Log.warn(this.getClass(), " Error in BridgeGateLoadBalancePolicy.Run() starting SiteMonitor thread " + t.getMessage(), t);
		}

		try {
			// Refreshes the cached real-time stats at once and then every statsCacheExpire
			// seconds. Because the catch is inside the task, a failure is logged per run instead
			// of escaping the task.
			ConcurrentUtil.scheduleAtFixedRate(() -> {
				try {
					SystemManager.refreshCachedRealTimeStats();
				} catch (Exception e) {
					Log.warn(getClass(), "  Unable to refresh Cached RealTimeStats " + e.getMessage());
				}
			}, 0, BridgeGateController.statsCacheExpire, TimeUnit.SECONDS);
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating refreshCachedRealTimeStats thread " + t.getMessage(), t);
		}

		try {
			// Publishes this node's stats at the cluster ping rate, in milliseconds. That rate is
			// separate from the 30-second pingRate the loop below sleeps for.
			ConcurrentUtil.scheduleAtFixedRate(new UpdateStats(), 0, BridgeGateController.getInstance().getClusterSettings().getPingRate(), TimeUnit.MILLISECONDS);
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating UpdateStats thread " + t.getMessage(), t);
		}
		// Add shutdown hooks
		try {
			// The shutdown hook is registered before the template synchronizer starts. A throw
			// from any of these three calls skips the ones after it and sends a support notice.
			addShutdownHooks();
			if (BridgeGateController.getInstance().isServerMode()){
				runTemplateSynchronizer();
			}
			BridgeGateController.loadBridgeGateStats();
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() " + t.getMessage(), t);
			BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"),
					LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
		}

		if (BridgeGateController.getInstance().isServerMode()) {
		}

		if (BridgeGateController.getInstance().isServerMode()) {
		}

		// Remove extraneous temp files in tomcat temp directory
		try {
			BridgeGateController.cleanTomcatTempDirectory();
		} catch (Throwable t) {
			Log.warn(getClass(), " Unable to cleanTomcatTempDirectories() " + t.getMessage());
		}

		try {
			BridgeGateController.cleanTomcatWorkDirectory();
		} catch (Throwable t) {
			Log.warn(getClass(), " Unable to cleanTomcatTempDirectories() " + t.getMessage());
		}

		if (BridgeGateController.getInstance().isServerMode()) {
			try {
				BridgeGateController.cleanDataFormatDirectories();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to cleanDataFormatDirectories() " + t.getMessage());
			}

			try {
				BridgeGateController.cleanTempAdapterDirectories();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
			}

			// Renaming old property files
			try {
				BridgeGateController.renameOlder41PropertyFiles();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to renameOlder41PropertyFiles() " + t.getMessage());
			}

			// start stats purge memory thread
			SystemManager.startHTTPStatsPurgeMemoryThread();
		}

		//handle logs
		try {
			// Called with true once at startup; the loop calls it with false on every pass.
			BridgeGateController.cleanLogDirectories(true);
		} catch (Throwable t) {
			Log.warn(getClass(),  t.getMessage());
		}

		try {
			WfGroupMapLoader.getInstance();
		} catch (Throwable t) {
			Log.warn(getClass(), " Unable to start WfGroupMapLoader " + t.getMessage(), t);
			BridgeGateController.notifyBridgeGateSupport("Unable to start WfGroupMapLoader", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
		}


		if (BridgeGateController.getInstance().isServerMode()) {
			try {
				if (BridgeGateController.isSocketServerEnabled) {
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start ServerSocketManager " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start ServerSocketManager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}
		}

		if (BridgeGateController.getInstance().isServerMode()) {
			try {
				if (BridgeGateController.isSocketServerEnabled) {
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start UDPServerSocketManager " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start UDPServerSocketManager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}
		}

		if (BridgeGateController.getInstance().isServerMode()) {
			try {
				if (BridgeGateController.isAS2Enabled) {
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start AS2Manager " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start AS2Manager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}
		}

		if (BridgeGateController.getInstance().isServerMode()) {
			try {
				if (BridgeGateController.isRealTimeMonitorActive) {
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start Real Time Monitor " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start Real Time Monitor", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}
			// In server mode the portal also reacts to cluster joins and leaves by running
			// checkScheduler, which acts only on the master.
			SystemManager.getCluster().addListener(new SchedulerListener());
		}

		try {
			// The first reload comes 120 seconds after this point, then one every statsCacheExpire
			// seconds.
			ReloadStatsCache cache = new ReloadStatsCache();
			BridgeGateController.getInstance();
			ConcurrentUtil.scheduleAtFixedRate(cache, 120, BridgeGateController.statsCacheExpire, TimeUnit.SECONDS);
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating Refresh Stats Cache thread " + t.getMessage(), t);
		}

		// start cert expiry checker
		try {
			// expiryRuntime is read as "HH:mm", and today's run time keeps the current seconds and
			// nanoseconds. Example: at 14:00 with "02:30", today's 02:30 has passed, so the first
			// run is tomorrow at 02:30, 45000 seconds away; at 01:00 the delay is 5400 seconds.
			// Runs then repeat every 86400 seconds. A value without a colon makes splits[1] throw,
			// and the outer catch logs it.
			if (BridgeGateController.isMonitorCertExpiry) {
				LocalDateTime nowDateTime = LocalDateTime.now();
				String[] splits = BridgeGateController.expiryRuntime.split(":");
				LocalDateTime todaysRunDateTime = LocalDateTime.now().withHour(Integer.parseInt(splits[0]))
						.withMinute(Integer.parseInt(splits[1]));

				LocalDateTime nextRunDateTime = null;
				if (nowDateTime.isAfter(todaysRunDateTime)) { // we are after todays time so means the next time is tomorrow
					nextRunDateTime = todaysRunDateTime.plusDays(1);
				} else {
					nextRunDateTime = todaysRunDateTime;
				} // if it's not now here we're before todays time so the task is booked for today

				Duration duration = Duration.between(nowDateTime, nextRunDateTime);

				ConcurrentUtil.scheduleAtFixedRate(() -> {
					try{
						boolean success = CertMgrUtil.checkCertExpiry();
					Log.debug(this.getClass(), () -> "  CertMgrUtil.checkCertExpiry() called - success= " + success);
					} catch (Exception e) {
						Log.debug(this.getClass(), () -> "  Unable to check Cert Expiry " + e.getMessage());
					}
				}, duration.toSeconds(), Duration.ofDays(1).getSeconds(), TimeUnit.SECONDS);
			}
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() CertMgrUtil.checkCertExpiry() thread " + t.getMessage(), t);
		}

		// Each pass runs its steps in a fixed order, each in its own try so a failure in one does
		// not skip the next. It then marks the policy as up and sleeps for pingRate.
		while (BridgeGateController.isServerActive()) {
			try {
				// Restarts the site monitor only when it has stopped and monitoring is enabled;
				// getInstance is the call that starts it.
				if (!SiteMonitor.isRunning() && BridgeGateController.siteMonitorEnabled) {
					SiteMonitor.getInstance();
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() restarting SiteMonitor thread " + t.getMessage(), t);
			}

			//cleanup old logs
			try {
				BridgeGateController.cleanLogDirectories(false);
			} catch (Throwable t) {
				Log.warn(getClass(),  t.getMessage());
			}

			//cleanup temp adapter files
			try {
				// Because of the pre-increment, the cleanup fires on the 61st pass and the counter
				// restarts at 0. With the 30-second pingRate that is about every 30.5 minutes,
				// plus the time each pass takes. The work goes to ConcurrentUtil.blocking, and the
				// loop does not wait for the returned result.
				if (++cleanTempAdapterFilesCount > 60) {
					cleanTempAdapterFilesCount = 0;
					ConcurrentUtil.blocking(() -> {
						try {
							BridgeGateController.cleanTempAdapterFiles();
						} catch (Exception e) {
							Log.debug(this.getClass(), "There was a problem calling cleanTempAdapterFiles() error: ", e);
						}
					});
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
			}

			// clean the historical thread list
			try {
				// The getActiveThreads result is not used; the cleanup itself is the static
				// ActiveThreads call.
				BridgeGateController.getActiveThreads();
				ActiveThreads.cleanHistoricalList();
			} catch (Throwable t) {
				Log.warn(getClass(), t.getMessage());
			}

			if (BridgeGateController.getInstance().isServerMode()) {
				try {
					String msg = null;
					// notify once when the workflow/template license limits are exceeded
					if (notifyExceededWFTemplateCnt == 0 && BridgeGateController.hasTemplateWorkflowLimites())  {
						msg = BridgeGateController.getLicenseViolationMessage();
						if (msg != null && msg.length() > 0) {
							notifyExceededWFTemplateCnt++;
							BridgeGateController.sendSysAdminErrorEmail(msg, msg);
							BridgeGateController.notifyBridgeGateSupport(msg, msg);
							Log.error(getClass(), msg);
						}
					}

					// With an increment of N, the preference write happens every N passes: cnt
					// climbs from 1 to N and resets at N. This reset catches a counter left above
					// a lowered N. If N is 0 or negative, cnt settles at 1 on each pass, never
					// matches, and no write occurs.
					if (cnt > BridgeGateController.getLoadBalancerRefreshJMSIncrement()) {
						cnt = 0;
					}

					cnt++;
					if (cnt == BridgeGateController.getLoadBalancerRefreshJMSIncrement()) {
						cnt = 0;
						try {
							// Stores the current epoch milliseconds as text under the key "int"; a
							// failure is only logged.
							Preferences.of("version/numb3r").put("int", "" + new Date().getTime());
						} catch (Throwable t) {
							Log.error(getClass(), "Unable to update windows registry Software\\JavaSoft\\Prefs\\version\\numb3r  The History and Versioning of your templates and schema will not be saved.");
						}
					}
				} catch (Exception e) {
					Log.error(getClass(), "An exception occurred in BridgeGateLoadBalancePolicy run()", e);
					BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + e.getMessage());
				} catch (Throwable t) {
					Log.error(getClass(), "A throwable exception occurred in BridgeGateLoadBalancePolicy run()", t);
					BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
				}
				try {
					// start the dashboard collector
					if (BridgeGateController.isDashboardActive) {
						// Called on every pass while the dashboard flag is on, not just once.
						Collector.getInstance();
					}
				} catch (Exception ex) {
					Log.debug(this.getClass(), " Error starting Background Processes Collector: ", ex);
				}
			}

			try {
				boolean runNow = false;
				Calendar rightNow = Calendar.getInstance();

				rightNow.set(Calendar.SECOND, 0);
				rightNow.set(Calendar.MILLISECOND, 0);
				// Put stat record

				int interval = BridgeGateController.getServerStatusRecordInterval();
				Calendar nextTime = (Calendar) lastServerStatsTime.clone();
				nextTime.add(Calendar.MINUTE, interval);

				if (rightNow.equals(nextTime)) {
					runNow = true;
				} else {
					if (rightNow.after(nextTime)) {
						runNow = true;
					}
				}

				if (runNow) {
					lastServerStatsTime = Calendar.getInstance();
					// round to the nearest minute
					lastServerStatsTime.add(Calendar.SECOND, 30);
					lastServerStatsTime.set(Calendar.SECOND, 0);
					lastServerStatsTime.set(Calendar.MILLISECOND, 0);

					ServerLoadStats stats = null;
					// Picks this node's entry out of the cluster stats by address. If none
					// matches, stats ends up null, and the null is still passed to
					// saveServerStatRecord.
					for (ServerLoadStats aBgServerCluster : SystemManager.getServerClusterStats()) {
						stats = aBgServerCluster;
						InetAddress inet = SystemManager.getLocalServer();
						if (stats.isServer(inet)) {
							break;
						}
						stats = null;
					}

					// The record is stamped with this pass's time truncated to the minute, not
					// with the updated mark.
					BridgegatePersister.getInstance().saveServerStatRecord(stats, rightNow.getTime());
				}
			} catch (Throwable e) {
				Log.error(getClass(), "An exception occurred in BridgeGateLoadBalancePolicy run()", e);
			}

			try {
				if (!notifiedStartup && BridgeGateController.getInstance().isServerMode()) {
					Log.info(getClass(), "******************     Sending Startup email.     ********************");
					// sendStartStopEmail returns true on every path, so this runs once per loop. A
					// throw from getInstance or the log call leaves notifiedStartup false, and the
					// email is tried again on the next pass.
					notifiedStartup = sendStartStopEmail("START_BG_SERV");
				}
			} catch (Throwable e) {
			}

			// log an alive entry every other cycle
			try {
				// logIAmAliveCount alternates between 0 and 1, so the alive entry is logged every
				// second pass, about once a minute with the 30-second pingRate.
				if (logIAmAliveCount >= 1) {
					Log.info(getClass(),  " run() " + BridgeGateController.getActiveThreads().getLogEntryForLoadBalancePolicy());
					logIAmAliveCount = 0;
				} else {
					logIAmAliveCount++;
				}
			} catch (Exception e) {
			}

			bgLoadBalanceUp = true;
			// Sleep policy
			GeneralUtil.sleep(pingRate);
		}
		// Runs only after the server goes inactive; the proxy loop has no matching call.
		Scheduler.stopInstance();

		try {
			Log.info(getClass(), " run() has stopped.");
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	public void runAsProxy() {
		boolean notifiedStartup = false;
		int cleanTempAdapterFilesCount = 0;
		int logIAmAliveCount = 0;

		try {
			SiteMonitor.getInstance();
		} catch (Throwable t) {
			Log.warn(this.getClass(), " Error in BridgeGateLoadBalancePolicy.Run() starting SiteMonitor thread " + t.getMessage(), t);
		}

		try {
			ConcurrentUtil.scheduleAtFixedRate(() -> {
				try {
					SystemManager.refreshCachedRealTimeStats();
				} catch (Exception e) {
					Log.warn(getClass(), "  Unable to refresh Cached RealTimeStats " + e.getMessage());
				}
			}, 0, BridgeGateController.statsCacheExpire, TimeUnit.SECONDS);
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating refreshCachedRealTimeStats thread " + t.getMessage(), t);
		}

		try {
			ConcurrentUtil.scheduleAtFixedRate(new UpdateStats(), 0, BridgeGateController.getInstance().getClusterSettings().getPingRate(), TimeUnit.MILLISECONDS);
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating UpdateStats thread " + t.getMessage(), t);
		}
		// add a timer to cleanup the files more often in the tmp directory
		try {
			// Cleans the proxy directory at once and then every 3,600,000 ms (one hour), in
			// addition to the 61-pass temp adapter cleanup in the loop.
			ConcurrentUtil.scheduleAtFixedRate(() -> {
				try {
					BridgeGateController.cleanBGProxyDirectory();
				} catch (Exception e) {
					Log.warn(getClass(), "  Unable to clean BGProxy temp Directories() " + e.getMessage());
				}
			}, 0, (long) 3600000, TimeUnit.MILLISECONDS); //every hour
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating cleanBGProxyDirectory thread " + t.getMessage(), t);
		}

		// Add shutdown hooks
		try {
			// There is no template synchronizer in this mode. A throw from addShutdownHooks skips
			// loadBridgeGateStats.
			addShutdownHooks();
			BridgeGateController.loadBridgeGateStats();
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() " + t.getMessage(), t);
			BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
		}

		// Remove extraneous temp files in tomcat temp directory
		try {
			BridgeGateController.cleanTomcatTempDirectory();
		} catch (Throwable t) {
			Log.warn(getClass(), " Unable to cleanTomcatWorkTmpDirectory() " + t.getMessage());
		}

		try {
			BridgeGateController.cleanTomcatWorkDirectory();
		} catch (Throwable t) {
			Log.warn(getClass(), " Unable to cleanTomcatTempDirectories() " + t.getMessage());
		}

		// Proxy nodes still run these directory cleanups when the controller reports server mode,
		// but they start no HTTP stats purge thread.
		if (BridgeGateController.getInstance().isServerMode()) {
			try {
				BridgeGateController.cleanDataFormatDirectories();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to cleanDataFormatDirectories() " + t.getMessage());
			}

			try {
				BridgeGateController.cleanTempAdapterDirectories();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
			}

			// Renaming old property files
			try {
				BridgeGateController.renameOlder41PropertyFiles();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to renameOlder41PropertyFiles() " + t.getMessage());
			}
		}

		//handle logs
		try {
			BridgeGateController.cleanLogDirectories(true);
		} catch (Throwable t) {
			Log.warn(getClass(),  t.getMessage());
		}

		try {
			ReloadStatsCache cache = new ReloadStatsCache();
			BridgeGateController.getInstance();
			ConcurrentUtil.scheduleAtFixedRate(cache, 120, BridgeGateController.statsCacheExpire, TimeUnit.SECONDS);
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating Refresh Stats Cache thread " + t.getMessage(), t);
		}

		while (BridgeGateController.isServerActive()) {

			try {
				if (!SiteMonitor.isRunning() && BridgeGateController.siteMonitorEnabled) {
					SiteMonitor.getInstance();
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() restarting SiteMonitor thread " + t.getMessage(), t);
			}

			//cleanup old logs
			try {
				BridgeGateController.cleanLogDirectories(false);
			} catch (Throwable t) {
				Log.warn(getClass(),  t.getMessage());
			}

			try {
				if (++cleanTempAdapterFilesCount > 60) {
					cleanTempAdapterFilesCount = 0;
					ConcurrentUtil.blocking(() -> {
						try {
							BridgeGateController.cleanTempAdapterFiles();
						} catch (Exception e) {
							Log.debug(getClass(), "There was a problem calling cleanTempAdapterFiles() error: ", e);
						}
					});
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
			}

			try {
				if (!notifiedStartup && BridgeGateController.getInstance().isServerMode()) {
					Log.info(getClass(), "******************     Sending Startup email.     ********************");
					notifiedStartup = sendStartStopEmail("START_BG_SERV");
				}
			} catch (Throwable e) {
			}

			// log an alive entry every other cycle
			try {
				if (logIAmAliveCount >= 1) {
					Log.info(getClass(), " run() " + BridgeGateController.getActiveThreads().getLogEntryForLoadBalancePolicy());
					logIAmAliveCount = 0;
				} else {
					logIAmAliveCount++;
				}
			} catch (Exception e) {
			}

			bgLoadBalanceUp = true;
			// Sleep policy
			GeneralUtil.sleep(pingRate);
		}

		try {
			Log.info(getClass(), " run() has stopped.");
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unchecked")
	public void runFull() {
		boolean notifiedStartup = false;
		int cnt = 0;
		int notifyExceededWFTemplateCnt = 0;
		int logIAmAliveCount = 0;
		int cleanTempAdapterFilesCount = 0;

		Calendar lastServerStatsTime = Calendar.getInstance();

		checkMemoryUsage();

		// round the minutes down to the last full 10 minutes
		try {
			String m = Integer.toString(lastServerStatsTime.get(Calendar.MINUTE));
			if (m.length() == 1) {
				lastServerStatsTime.set(Calendar.MINUTE, 0);
			} else {
				m = m.charAt(0) + "0";
				int i = Integer.parseInt(m);
				lastServerStatsTime.set(Calendar.MINUTE, i);
			}
			lastServerStatsTime.set(Calendar.SECOND, 0);
			lastServerStatsTime.set(Calendar.MILLISECOND, 0);
		} catch (Exception e) {
			Log.debug(this.getClass(), "TODO: couldn't round minutes to the next 10 minutes", e);
		}

		try {
			SiteMonitor.getInstance();
		} catch (Throwable t) {
			Log.warn(this.getClass(), " Error in BridgeGateLoadBalancePolicy.Run() starting SiteMonitor thread " + t.getMessage(), t);
		}

		try {
			ConcurrentUtil.scheduleAtFixedRate(() -> {
				try {
					SystemManager.refreshCachedRealTimeStats();
				} catch (Exception e) {
					Log.warn(getClass(), "  Unable to refresh Cached RealTimeStats " + e.getMessage());
				}
			}, 0, BridgeGateController.statsCacheExpire, TimeUnit.SECONDS);
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating refreshCachedRealTimeStats thread " + t.getMessage(), t);
		}

		try {
			ConcurrentUtil.scheduleAtFixedRate(new UpdateStats(), 0, BridgeGateController.getInstance().getClusterSettings().getPingRate(), TimeUnit.MILLISECONDS);
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating UpdateStats thread " + t.getMessage(), t);
		}
		// Add shutdown hooks
		try {
			addShutdownHooks();
			if (BridgeGateController.getInstance().isServerMode()){
				runTemplateSynchronizer();
			}
			// The DB SQL queue starts only in the full loop, after the shutdown hook and the
			// template synchronizer; a throw from either of those earlier calls skips it.
			DBSQLQueue.startupQueue();
			BridgeGateController.loadBridgeGateStats();
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() " + t.getMessage(), t);
			BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
		}

		if (BridgeGateController.getInstance().isServerMode()) {
			try {
				ConnectionStatsMonitor.getInstance();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start ConnectionStatsMonitor " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start ConnectionStatsMonitor", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}
		}

		if (BridgeGateController.getInstance().isServerMode()) {
			// Start GetDataEventConsumer
			try {
				GetDataEventConsumer.getInstance();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start GetDataEventConsumer " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start GetDataEventConsumer", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}
		}

		// Remove extraneous temp files in tomcat temp directory
		try {
			BridgeGateController.cleanTomcatTempDirectory();
		} catch (Throwable t) {
			Log.warn(getClass(), " Unable to cleanTomcatTempDirectories() " + t.getMessage());
		}

		try {
			BridgeGateController.cleanTomcatWorkDirectory();
		} catch (Throwable t) {
			Log.warn(getClass(), " Unable to cleanTomcatTempDirectories() " + t.getMessage());
		}

		if (BridgeGateController.getInstance().isServerMode()) {
			try {
				BridgeGateController.cleanDataFormatDirectories();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to cleanDataFormatDirectories() " + t.getMessage());
			}

			try {
				BridgeGateController.cleanTempAdapterDirectories();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
			}

			// Renaming old property files
			try {
				BridgeGateController.renameOlder41PropertyFiles();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to renameOlder41PropertyFiles() " + t.getMessage());
			}

			// start stats purge memory thread
			SystemManager.startHTTPStatsPurgeMemoryThread();
		}

		//handle logs
		try {
			BridgeGateController.cleanLogDirectories(true);
		} catch (Throwable t) {
			Log.warn(getClass(),  t.getMessage());
		}

		try {
			WfGroupMapLoader.getInstance();
		} catch (Throwable t) {
			Log.warn(getClass(), " Unable to start WfGroupMapLoader " + t.getMessage(), t);
			BridgeGateController.notifyBridgeGateSupport("Unable to start WfGroupMapLoader", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
		}

		if (BridgeGateController.getInstance().isServerMode()) {
			// QOS queue checking
			try {
				// The QOSManager and IncompleteWFManager instances are handed to
				// ConcurrentUtil.blocking as tasks, so they run off this thread.
				ConcurrentUtil.blocking(QOSManager.getInstance());
			} catch (Throwable t) {
				Log.warn(getClass(), " Error starting QOSManager " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}
			// Incomplete Workflow Manager
			try {
				ConcurrentUtil.blocking(IncompleteWFManager.getInstance());
			} catch (Throwable t) {
				Log.warn(getClass(), " Error starting IncompleteWFManager " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}

			// For Inbound JMS queues
			try {
				// The async refresh happens once at startup; each loop pass later calls the
				// synchronous refreshRealTimeQueues.
				JMSManager.getInstance().refreshRealTimeQueuesAsync();
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start JMSManager " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start MessageQueueManager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}

			// Start ServerSocketManager on Server Mode
			try {
				// ServerSocketManager and UDPServerSocketManager share the isSocketServerEnabled
				// flag, so either both start or neither does, each in its own try.
				if (BridgeGateController.isSocketServerEnabled) {
					ServerSocketManager.getInstance();
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start ServerSocketManager " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start ServerSocketManager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}

			// Start UDPServerSocketManager on Server Mode
			try {
				if (BridgeGateController.isSocketServerEnabled) {
					UDPServerSocketManager.getInstance();
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start UDPServerSocketManager " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start UDPServerSocketManager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}

			// Start AS2Manager on Server Mode
			try {
				if (BridgeGateController.isAS2Enabled) {
					AS2Manager.getInstance();
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start AS2Manager " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start AS2Manager", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}

			// Start Real Time Monitor
			try {
				if (BridgeGateController.isRealTimeMonitorActive) {
					RealTimeManager.startInstance();
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to start Real Time Monitor " + t.getMessage(), t);
				BridgeGateController.notifyBridgeGateSupport("Unable to start Real Time Monitor", LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
			}
			// Registered after the services above. From then on, every cluster join or leave
			// triggers checkScheduler in addition to the per-pass call.
			SystemManager.getCluster().addListener(new SchedulerListener());
		}

		try {
			ReloadStatsCache cache = new ReloadStatsCache();
			BridgeGateController.getInstance();
			ConcurrentUtil.scheduleAtFixedRate(cache, 120, BridgeGateController.statsCacheExpire, TimeUnit.SECONDS);
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() creating Refresh Stats Cache thread " + t.getMessage(), t);
		}

		// start cert expiry checker
		try {
			if (BridgeGateController.isMonitorCertExpiry) {
				LocalDateTime nowDateTime = LocalDateTime.now();
				String[] splits = BridgeGateController.expiryRuntime.split(":");
				LocalDateTime todaysRunDateTime = LocalDateTime.now().withHour(Integer.parseInt(splits[0]))
						.withMinute(Integer.parseInt(splits[1]));

				LocalDateTime nextRunDateTime = null;
				if (nowDateTime.isAfter(todaysRunDateTime)) { // we are after todays time so means the next time is tomorrow
					nextRunDateTime = todaysRunDateTime.plusDays(1);
				} else {
					nextRunDateTime = todaysRunDateTime;
				} // if it's not now here we're before todays time so the task is booked for today

				Duration duration = Duration.between(nowDateTime, nextRunDateTime);

				ConcurrentUtil.scheduleAtFixedRate(() -> {
					try{
						boolean success = CertMgrUtil.checkCertExpiry();
					Log.debug(this.getClass(), () -> "  CertMgrUtil.checkCertExpiry() called - success= " + success);
							} catch (Exception e) {
						Log.debug(this.getClass(), () -> "  Unable to check Cert Expiry " + e.getMessage());
					}
				}, duration.toSeconds(), Duration.ofDays(1).getSeconds(), TimeUnit.SECONDS);
			}
		} catch (Throwable t) {
			Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() CertMgrUtil.checkCertExpiry() thread " + t.getMessage(), t);
		}

		while (BridgeGateController.isServerActive()) {
			try {
				if (!SiteMonitor.isRunning() && BridgeGateController.siteMonitorEnabled) {
					SiteMonitor.getInstance();
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Error in BridgeGateLoadBalancePolicy.Run() restarting SiteMonitor thread " + t.getMessage(), t);
			}

			//cleanup old logs
			try {
				BridgeGateController.cleanLogDirectories(false);
			} catch (Throwable t) {
				Log.warn(getClass(),  t.getMessage());
			}

			try {
				if (++cleanTempAdapterFilesCount > 60) {
					cleanTempAdapterFilesCount = 0;
					ConcurrentUtil.blocking(() -> {
						try {
							BridgeGateController.cleanTempAdapterFiles();
						} catch (Exception e) {
							Log.debug(getClass(), "There was a problem calling cleanTempAdapterFiles() error: ", e);
						}
					});
				}
			} catch (Throwable t) {
				Log.warn(getClass(), " Unable to cleanTempAdapterDirectories() " + t.getMessage());
			}

			// clean the historical thread list
			try {
				BridgeGateController.getActiveThreads();
				ActiveThreads.cleanHistoricalList();
			} catch (Throwable t) {
				Log.warn(getClass(),  t.getMessage());
			}

			if (BridgeGateController.getInstance().isServerMode()) {
				try {
					String msg = null;
					// notify once when the workflow/template license limits are exceeded
					if (notifyExceededWFTemplateCnt == 0 && BridgeGateController.hasTemplateWorkflowLimites())  {
						msg = BridgeGateController.getLicenseViolationMessage();
						if (msg != null && msg.length() > 0) {
							notifyExceededWFTemplateCnt++;
							BridgeGateController.sendSysAdminErrorEmail(msg, msg);
							BridgeGateController.notifyBridgeGateSupport(msg, msg);
							Log.error(getClass(), msg);
						}
					}

					try {
						// Runs on every server-mode pass, but checkScheduler returns at once
						// unless this node is the cluster master. A cluster exception is logged at
						// debug level and the rest of the pass continues.
						checkScheduler();
					} catch (BridgeGateClusterException e) {
						Log.debug(getClass(), () -> "There was a problem communicating with the cluster" + e.getMessage());
					}

					if (cnt > BridgeGateController.getLoadBalancerRefreshJMSIncrement()) {
						cnt = 0;
					}

					cnt++;
					if (cnt == BridgeGateController.getLoadBalancerRefreshJMSIncrement()) {
						cnt = 0;
						try {
							Preferences.of("version/numb3r").put("int", "" + new Date().getTime());
						} catch (Throwable t) {
							Log.error(getClass(), "Unable to update windows registry Software\\JavaSoft\\Prefs\\version\\numb3r  The History and Versioning of your templates and schema will not be saved.");
						}
					}
					try {
						// JMS queues and file services are refreshed on every pass. A failure in
						// either is logged under the socket manager message and does not end the
						// pass.
						JMSManager.getInstance().refreshRealTimeQueues();
						com.norsalor.bridgegate.services.FileServiceManager.getInstance().refresh();
					} catch (Throwable t) {
						Log.warn(getClass(), " Unable to start ServerSocketManager " + t.getMessage(), t);
					}
				} catch (Exception e) {
					Log.error(getClass(), "An exception occurred in BridgeGateLoadBalancePolicy run()", e);
					BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + e.getMessage());
				} catch (Throwable t) {
					Log.error(getClass(), "A throwable exception occurred in BridgeGateLoadBalancePolicy run()", t);
					BridgeGateController.notifyBridgeGateSupport(LocalizedText.getLocalizedString("BG_LOAD_BAL_POLICY_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + t.getMessage());
				}
				try {
					// start the dashboard collector
					if (BridgeGateController.isDashboardActive) {
						Collector.getInstance();
					}
				} catch (Exception ex) {
					Log.debug(this.getClass(), " Error starting Background Processes Collector: ", ex);
				}
			}

			try {
				boolean runNow = false;
				Calendar rightNow = Calendar.getInstance();

				rightNow.set(Calendar.SECOND, 0);
				rightNow.set(Calendar.MILLISECOND, 0);
				// Put stat record

				int interval = BridgeGateController.getServerStatusRecordInterval();
				Calendar nextTime = (Calendar) lastServerStatsTime.clone();
				nextTime.add(Calendar.MINUTE, interval);

				if (rightNow.equals(nextTime)) {
					runNow = true;
				} else {
					if (rightNow.after(nextTime)) {
						runNow = true;
					}
				}

				if (runNow) {
					lastServerStatsTime = Calendar.getInstance();
					// round to the nearest minute
					lastServerStatsTime.add(Calendar.SECOND, 30);
					lastServerStatsTime.set(Calendar.SECOND, 0);
					lastServerStatsTime.set(Calendar.MILLISECOND, 0);

					ServerLoadStats stats = null;
					for (ServerLoadStats aBgServerCluster : SystemManager.getServerClusterStats()) {
						stats = aBgServerCluster;
						InetAddress inet = SystemManager.getLocalServer();
						if (stats.isServer(inet)) {
							break;
						}
						stats = null;
					}

					BridgegatePersister.getInstance().saveServerStatRecord(stats, rightNow.getTime());
				}
			} catch (Throwable e) {
				Log.error(getClass(), "An exception occurred in BridgeGateLoadBalancePolicy run()", e);
			}

			try {
				if (!notifiedStartup && BridgeGateController.getInstance().isServerMode()) {
					Log.info(getClass(), "******************     Sending Startup email.     ********************");
					notifiedStartup = sendStartStopEmail("START_BG_SERV");
				}
			} catch (Throwable e) {
			}

			// log an alive entry every other cycle
			try {
				if (logIAmAliveCount >= 1) {
					Log.info(getClass(), " run() " + BridgeGateController.getActiveThreads().getLogEntryForLoadBalancePolicy());
					logIAmAliveCount = 0;
				} else {
					logIAmAliveCount++;
				}
			} catch (Exception e) {
			}

			bgLoadBalanceUp = true;
			// Sleep policy
			GeneralUtil.sleep(pingRate);
		}
		Scheduler.stopInstance();

		try {
			Log.info(getClass(), " run() has stopped.");
		} catch (Exception e) {
		}
	}
	@SuppressWarnings("unchecked")
	private void runTemplateSynchronizer() {
		ListenableFuture<?> synchronizer = ConcurrentUtil.blocking(TemplateSynchronizer.getInstance());
		ConcurrentUtil.onComplete(synchronizer, new Runnable(){
			@Override
			public void run() {
				Log.debug(TemplateSynchronizer.class, "TemplateSynchronizer complete");
				RealTimeManager.getServiceRegistry().countDown();
			}
		});
	}
	
    private void addShutdownHooks() {
	// Each call adds a new JVM hook. Extra registrations do no extra work, because the
	// shuttingDown flag lets only the first shutdown() call run its body.
	Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
    }
	/**
	 * Warns when the controller's memory limit is below 75% of the JVM's maximum heap. Both values
	 * are first divided by 1,000,000 with long division, then compared as doubles. Example: a
	 * limit of 2,000,000,000 and a heap of 4,000,000,000 give 2000 and 4000, so 50% and a warning;
	 * a limit of 3,000,000,000 gives 75% and no warning. A heap under 1,000,000 bytes makes the
	 * divisor 0, and the double result casts to Integer.MAX_VALUE, or to 0 when both values are 0.
	 */
	private void checkMemoryUsage() {
		try {
			Long bgMaxMem = (BridgeGateController.getInstance().getMaxMemoryUseAllowed() / 1000000L);
			Long jvmMaxMem = (Runtime.getRuntime().maxMemory() / 1000000L);
			int percentage = (int) ((bgMaxMem * 100.0) / jvmMaxMem);
			if (percentage < 75) {
				StringBuilder sb = new StringBuilder();
				sb.append("\n\n***********************************************************\n");
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_BG_MAXMEM_PERCENT_OF_JVM_MAXMEM")
						, Integer.toString(percentage), Long.toString(jvmMaxMem), Long.toString(bgMaxMem));

				sb.append(dt.getText());
				sb.append("\n\n***********************************************************\n");
				Log.warn(getClass(), sb.toString());

			}
		} catch (Exception ex) {
			Log.debug(getClass(), "", ex);
		}
	}

	/**
	 * Returns the remote schedule map, or null when no scheduler is found or the call fails. A
	 * null from getScheduleEJB surfaces as a NullPointerException, which the catch logs.
	 */
	public HashMap getSchedules() {
		HashMap sch = null;
		try {
			sch = getScheduleEJB().getScheduleMap();

		} catch (Exception e) {
			Log.exception(getClass(), e);
		}

		return sch;
	}

	/**
	 * Does the same lookup as getSchedules but tests for a missing scheduler before the call, so
	 * that case returns null without logging anything.
	 */
	public ArrayList getSystemSchedules() {
		ArrayList sch = null;
		try {
			IScheduler theSched = getScheduleEJB();
			if (theSched != null)
				sch = theSched.getSystemSchedules();

		} catch (Exception e) {
			Log.exception(getClass(), e);
		}
		return sch;
	}

	/**
	 * Walks the cluster stats in list order and returns the scheduler of the first server that is
	 * not skipped, even if that lookup yields null. A server is skipped when this node is a proxy,
	 * or when the server is inactive, the local scheduler is neither enabled nor force-disabled,
	 * and the server reports no running scheduler. Lookup errors are logged and the next server is
	 * tried.
	 */
	public IScheduler getScheduleEJB() {

		List<ServerLoadStats> servers = SystemManager.getServerClusterStats();
		for (ServerLoadStats curServ : servers) {
			try {
				if (BridgeGateController.isBGProxy
						|| (!curServ.isActive() && !BridgeGateController.isBridgeGateSchedulerEnabled() && !curServ.isSchedulerRunning() && !BridgeGateController.isBridgeGateSchedulerForceDisabled())) {
					Log.debug(getClass(), "BridgeGate Scheduler is disabled on BridgeGate Server (Name/Ip): " + curServ.getName() + "/" + curServ.getIpAddress());
				} else {
					Log.debug(getClass(), "Retrieving BridgeGate Scheduler from (Name/Ip): " + curServ.getName() + "/" + curServ.getIpAddress());
					IScheduler sked = (IScheduler) SystemManager.getSchedulerEJB(curServ).orNull();
					return sked;
				}
			} catch (Exception e) {
				Log.info(getClass(), "***************************************************************************************************************************************************************");
				Log.info(getClass(), "Could not retrieve ScheduleEJB from BridgeGate Server (name/ip address/url) :" + curServ.getName() + "/" + curServ.getIpAddress() + "/" +curServ.getURL());
				Log.info(getClass(), "***************************************************************************************************************************************************************");
			}
		}
		Log.info(getClass(), "getScheduleEJB - A BridgeGate Scheduler could not be found. Checking cluster for active server to run Scheduler.");
		// When no scheduler is found, it runs checkScheduler and recurses while the counter is 3
		// or less. Starting from 0, that gives four more rounds (counter 1 to 4), then a 10-second
		// sleep, a reset to 0 and a null result.
		if (attemptsToRetrieveScheduler <= 3) {
			// count the attempt before retrying so the retries end
			attemptsToRetrieveScheduler++;
			checkScheduler();
			return getScheduleEJB();
		} else {
			try {
				Thread.sleep(10 * 1000);
			} catch (Exception e) {
			}

			attemptsToRetrieveScheduler = 0;
		}
		return null;
	}

	/**
	 * Only the master acts. Active servers are sorted by SchedulerOrdering, proxy and portal
	 * servers are dropped, and each remaining server is asked remotely whether its scheduler may
	 * run. A missing member, a timeout or an error counts as no.
	 */
	private void checkScheduler() {
		if (SystemManager.isMaster()) {
			Log.debug(getClass(), "Running scheduler check");
			List<ServerLoadStats> servers = FluentIterable.from(SystemManager.activeServers()).toSortedList(SchedulerOrdering);

			Log.debug(getClass(), "Found " + servers.size() + " servers");
			// FluentIterable is lazy and first() stops at the first non-empty result, so servers
			// after the first one that answers yes are never asked.
			Optional<ServerLoadStats> targetFirst = FluentIterable.from(servers).filter((stats) -> !stats.isBGProxyServer() && !stats.isBGPortalServer()).transformAndConcat(new Function<ServerLoadStats, Iterable<ServerLoadStats>>() {
				@Override
				public Iterable<ServerLoadStats> apply(ServerLoadStats stats) {
					Optional<Member> mOpt = SystemManager.getCluster().getMember(stats);

					if (stats.isBGProxyServer() || stats.isBGPortalServer()) {
						return ImmutableList.of();
					} else if (mOpt.isPresent() == false) {
						return ImmutableList.of();
					} else {

						// runOnServer runs SchedulerEnabled on that member. The one-second wait
						// limits how long one unresponsive member can hold up the choice.
						Future<Boolean> bool = SystemManager.getCluster().runOnServer(mOpt.get(), new SchedulerEnabled());

						try {
							if (bool.get(1, TimeUnit.SECONDS)) {
								return ImmutableList.of(stats);
							}
							return ImmutableList.of();
						} catch (InterruptedException | ExecutionException | TimeoutException e) {
							Log.debug(getClass(), "Could not determine scheduler enabled", e);
							return ImmutableList.of();
						}
					}
				}
			}).first();

			// check for preferred primary, and use that instead if possible
			Optional<ServerLoadStats> preferredTarget = FluentIterable.from(servers).filter((stats) -> {
				return stats.isPreferredPrimary() && SystemManager.getCluster().getMember(stats) != null && SystemManager.getCluster().getMember(stats).isPresent();
			}).first();

			// A preferred primary with a present cluster member replaces the chosen target, but
			// only when some server has already answered yes; if none did, the preferred server is
			// not started. The preferred server is not asked whether its scheduler is enabled, and
			// the comparison is by reference.
			if (preferredTarget.isPresent() && preferredTarget.get() != null) {
				if (targetFirst.isPresent() && preferredTarget.get() != targetFirst.get()) {
					targetFirst = Optional.of(preferredTarget.get());
				}
			}

			final Optional<ServerLoadStats> target = targetFirst;

			Log.debug(getClass(), "Found target " + target);

			// Stops the scheduler on every server whose stats show it running, other than the
			// target, or on all of them when no target was found. Errors here are swallowed so the
			// start below still runs.
			try {
				FluentIterable<ServerLoadStats> selectedTarget = FluentIterable.from(servers);

				stopScheduler(selectedTarget.filter(isSchedulerRunning).filter(new Predicate<ServerLoadStats>() {
					@Override
					public boolean apply(@Nullable ServerLoadStats stats) {
						return !target.isPresent() || target.get() != stats;
					}
				}).toList());
			}catch (Exception ex) {

			}

			// asSet turns an absent target into zero iterations, so nothing starts without a
			// target. If the target's member has left in the meantime, the inner loop is empty
			// too.
			for (ServerLoadStats tgt : target.asSet()) {
				for (Member targetMember : SystemManager.getCluster().getMember(tgt).asSet()) {
					try {
						startScheduler(targetMember);
					} catch (RemoteException e) {
						Log.debug(getClass(), "Could not start scheduler on " + tgt.getName(), e);
					}
				}
			}
		}
	}

	/**
	 * Skips a null list and null entries. Each server's failure is logged on its own, so the
	 * remaining servers are still stopped.
	 */
	private void stopScheduler(List<ServerLoadStats> servers) {
		if (servers != null) {
			for (ServerLoadStats server : servers) {
				if (server != null) {
					try {
						for (IScheduler scheduler : SystemManager.getSchedulerEJB(server)) {
							try {
								if (scheduler != null) {
									scheduler.stopLocalBridgeGateScheduler();
								}
							} catch (RemoteException e) {
								Log.warn(getClass(), "Could not stop scheduler on " + server.getIpAddress());
								Log.debug(getClass(), () -> e);
							}
						}
					}catch (Exception e){
						Log.warn(getClass(), "Trying to stop scheduler on " + server.getIpAddress() + " but remote server not reachable");
						Log.debug(getClass(), () -> e);
					}
				}
			}
		}
	}

	/**
	 * Calls startBridgeGateScheduler on each scheduler proxy found for the member. A
	 * RemoteException stops the loop at the first failing proxy and goes to the caller.
	 */
	void startScheduler(Member member) throws RemoteException {
		for (IScheduler proxy : SystemManager.getSchedulerEJB(member)) {
			proxy.startBridgeGateScheduler();
		}
	}

	/**
	 * Static, so shutdown runs its body once per JVM, however many instances or hooks call it.
	 */
	private static AtomicBoolean shuttingDown = new AtomicBoolean(false);

	/*
	 * Shut down of LoadBalancer
	 */
	public void shutdown() {
		if (!shuttingDown.getAndSet(true)) {
			try {
				if (BridgeGateController.getInstance().isServerMode() && BridgeGateController.isStartStopNotify) {
					Log.info(getClass(), "******************     Sending Shutdown email.     ********************");
					// sendStartStopEmail always returns true, so this 100 ms pause happens
					// whenever the email step is reached.
					if (sendStartStopEmail("STOP_BG_SERV")) {
						// give the email a moment to go out
						Thread.sleep(100);
					}
				}
			} catch (Throwable e) {
			}

			// Set before the executors stop, so loops that poll isServerActive see the change at
			// their next check.
			BridgeGateController.setServerActive(false);

			// shutdown all scheduled services
			ConcurrentUtil.shutdown();

			new ShutdownHooks().run();

			if (!BridgeGateController.isBGProxy) {
				JMSManager.getInstance().unregisterAll();
				RealTimeManager.closeAllFileListeners();

				BAMManager.stopInstance();

				MemoryManager.shutdown();
				DBSQLQueue.shutdown();
				DBPool.shutdown();
				// Stop AS2Manager
				AS2Manager.shutdown();
			}

			// Leaving Cluster
			SystemManager.leaveCluster();

			Log.info(getClass(), "BridgeGate shutdown completed");

		}
	}


	/**
	 * Builds a subject from the localized type text plus the host's addresses and alias, and a
	 * body with the time, addresses, version, memory figures, license details and selected system
	 * properties. It then mails them to the sys-admin address. Nothing is sent when notifications
	 * are off or type is null or empty. It returns true in every case, even after a caught error.
	 */
	private static boolean sendStartStopEmail(String type) {
		try {
			if (BridgeGateController.isStartStopNotify) {
				DateTime now = new DateTime();
				String subject = null;
				String body = null;
				if (type != null && !type.isEmpty()) {

					String aliasName = BridgeGateController.getInstance().getAliasName();

					List<InetAddress> ip;
					// A getLocalHost failure is outside the inner catch, so it lands in the outer
					// catch and nothing is sent. Only a failure to resolve the host name falls
					// back to NetworkInfo.localAddresses.
					String hostName = InetAddress.getLocalHost().getHostName();
					try {
						ip = Arrays.asList(InetAddress.getAllByName(hostName));
					} catch (UnknownHostException e) {
						ip = FluentIterable.from(NetworkInfo.localAddresses()).toList();
					}

					String IPs = CollectionUtil.mkString(ip, " ");
					subject = LocalizedText.getLocalizedString(type);
					subject += " on " + IPs + " (" + aliasName + ")";
					body = LocalizedText.getLocalizedString(type);
					// In this Joda pattern the milliseconds follow a colon, not a dot.
					body += " at " + DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss:SSS").print(now);
					body += "\r\n\r\nThis message was sent from " + IPs + " (" + aliasName + ")" + "\r\n" +
							"\tBridgeGate Version=" + Version.getVersionBuild() + "\r\n" +
							"\tTotal Memory = " + TextUtil.formatMemorySizeString(Runtime.getRuntime().totalMemory()) + "\r\n" +
							"\tMax Memory   = " + TextUtil.formatMemorySizeString(Runtime.getRuntime().maxMemory()) + "\r\n" +
							"\tUsed Memory   = " + TextUtil.formatMemorySizeString(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + "\r\n" +
							"\tFree Memory  = " + TextUtil.formatMemorySizeString(Runtime.getRuntime().freeMemory()) + "\r\n" +
							"\tLicense Info = " + Ldtr.getLicDetails() + "\r\n" +
							"\tBG Login Server=" + BridgeGateController.loginServer + "\r\n" +
							"\tjava.runtime.version=" + System.getProperty("java.runtime.version") + "\r\n" +
							"\tfile.encoding=" + System.getProperty("file.encoding") + "\r\n" +
							"\tuser.language=" + System.getProperty("user.language") + "\r\n" +
							"\tuser.timezone=" + System.getProperty("user.timezone") + "\r\n" +
							"\tos.version=" + System.getProperty("os.version") + "\r\n" +
							"\tos.name=" + System.getProperty("os.name") + "\r\n" +
							"\tsun.cpu.isalist=" + System.getProperty("sun.cpu.isalist") + "\r\n" +
							"\tuser.home=" + System.getProperty("user.home") + "\r\n" +
							"\tBG Client=" + BridgeGateController.client + "\r\n" +
							"\tBRIDGEGATE_ROOT=" + System.getProperty("BRIDGEGATE_ROOT") + "\r\n";

					Log.info(BridgeGateLoadBalancePolicy.class, "sendStartStopEmail() subject:" + subject + " body:" + body);
				}
				if (subject != null && body != null) {
					BridgeGateController.sendEmail(subject, body, BridgeGateController.getInstance().getSysAdminEmail());
				}
			}

		} catch (Exception e) {
			Log.info(BridgeGateLoadBalancePolicy.class, "sendStartStopEmail() error:" + e.getMessage());
		}
		return true;
	}


	public static boolean isBGLoadBalanceUp() {
		return bgLoadBalanceUp;
	}




	/**
	 * Runs from shutdown() only. Every step has its own try with errors swallowed, so one failing
	 * service never blocks the rest. Proxy nodes stop only the site monitor, the service-pack
	 * loader, the cancel checker and the transaction logger before leaving the cluster. Other
	 * nodes also stop the collector, roll back all transactions, and stop the group map loader,
	 * the stats manager, the scheduler, the monitors, the consumer, the archive manager and QOS.
	 * shutdown() leaves the cluster again after this.
	 */
	private static class ShutdownHooks implements Runnable {
		public void run() {
			Log.info(getClass(), "******************System Requested to shutdown BridgeGate.*************");

			try {

				Log.info(getClass(), "******************Shutting Down SiteMonitor.********************");
				SiteMonitor.getInstance(false).shutdown();
			} catch (Throwable e) {
			}

			// Shutting down the download of LatestServicePackLocationLoader
			try {
				Log.info(getClass(), "******************Shutting Down LatestServicePackLocationLoader.********************");
				LatestServicePackLocationLoader.shutdown();
			} catch (Throwable e) {
			}

			try {
				Log.info(getClass(), "******************Shutting Down UserCancelChecker.********************");
				ActiveThreads.UserCancelChecker.shutdown();
			} catch (Throwable e) {
			}

			try {
				Log.info(getClass(), "******************Shutting Down TransactionStatsLogger.********************");
				ActiveThreads.TransactionStatsLogger.shutdown();
			} catch (Throwable e) {
			}

			// proxy servers skip the remaining services
			if (!BridgeGateController.isBGProxy) {
				try {
					Log.info(getClass(), "******************Shutting Down Background Processes charting.********************");
					Collector.shutdownGatherer();
				} catch (Throwable e) {
				}
				try {
					Log.info(getClass(), "******************Starting Rollback of ALL transactions.*************");
					// Rollback runs before the scheduler, monitors and consumer are stopped, so
					// those are still running while transactions are rolled back.
					ActiveThreads.rollbackAllTransactions();
					Log.info(getClass(), "******************Completed Rollback of all transactions.********************");
				} catch (Throwable e) {
				}
				try {
					Log.info(getClass(), "******************Shutting Down WfGroupMapLoader.********************");
					WfGroupMapLoader.shutdown();
				} catch (Throwable e) {
				}
				try {
					Log.info(getClass(), "******************Shutting Down ActiveStatsManager.********************");
					BridgeGateController.getActiveThreads();
					ActiveThreads.shutdownActiveStatsManager();
				} catch (Throwable e) {
				}

				try {
					//Tell the Scheduler to stop if running
					BridgeGateController.setServerActive(false);
					Log.info(getClass(), "******************Shutting Down Scheduler.********************");
					Scheduler.stopInstance();
					//  stop the scheduler threadqueue
					SchedulerThreadQueue.shutdown();
				} catch (Throwable e) {
				}

				try {
					//Tell the ConnectionStatsMonitor to stop if running
					BridgeGateController.setServerActive(false);
					Log.info(getClass(), "******************Shutting Down ConnectionStatsMonitor.********************");
					ConnectionStatsMonitor.stopInstance();
				} catch (Throwable e) {
				}

				try {
					//Tell the GetDataEventConsumer thread to stop if running
					BridgeGateController.setServerActive(false);
					Log.info(getClass(), "******************Shutting Down GetDataEventConsumer.********************");
					GetDataEventConsumer.getInstance().stopInstance();
				} catch (Throwable e) {
				}

				try {
					//Tell the ArchiveableDataManager to stop if running
					BridgeGateController.setServerActive(false);
					Log.info(getClass(), "******************Shutting Down ArchiveableDataManager.********************");
					ArchiveableDataManager.shutdown();
				} catch (Throwable e) {
				}

				try {
					Log.info(getClass(), "******************Shutting Down QOSManager.********************");
					QOSManager.getInstance().shutdown();
				} catch (Throwable e) {
				}
			}

			// leave the cluster after the other services are shut down
			try {
				BridgeGateController.setServerActive(false);
				Log.info(getClass(), "******************     Leaving Cluster.     ********************");
				SystemManager.leaveCluster();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Task wrapper used by the run loops' schedules. Each run reloads SystemManager's stats cache,
	 * and nothing is caught here.
	 */
	public static class ReloadStatsCache implements Runnable {
		@Override
		public void run() {
			SystemManager.reloadStatsCache();
		}
	}

	/**
	 * Each run has the cluster map this node's server load stats through updateServerLoadStats,
	 * via mapServerLoadStats, and passes that callable to CallableUtil.retry with a count of 3.
	 */
	public static class UpdateStats implements Runnable {
		/**
		 * Works on a copy of the input and leaves the input itself untouched. It fills in live
		 * JVM, CPU, OS and node-type figures and returns the copy; a null input returns null.
		 * Proxy and portal nodes report no scheduler, zero counts and sizes, and the current time
		 * as their last call.
		 */
		private static Function<ServerLoadStats, ServerLoadStats> updateServerLoadStats = new Function<ServerLoadStats, ServerLoadStats>() {
			@Nullable
			@Override
			public ServerLoadStats apply(@Nullable ServerLoadStats input) {
				Log.debug(getClass(), "Updating server stats");
				if (input == null) {
					return null;
				}

				ServerLoadStats update = input.copy();
				// Keeps the later of the two start times. Example: a recorded 1000 with class load
				// at 1500 becomes 1500; a recorded 2000 stays 2000.
				if (bgServerStartTime > update.getServerStartTime()) {
					update.setServerStartTime(bgServerStartTime);
				}

				boolean isBGProxy = BridgeGateController.isBGProxy;
				update.setBGProxyServer(isBGProxy);

				boolean isBGPortal = BridgeGateController.isBGPortal;
				update.setBGPortalServer(isBGPortal);

				update.setTotalMemory(Runtime.getRuntime().totalMemory());

				update.setFreeMemory(Runtime.getRuntime().freeMemory());

				OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
				// getSystemCpuLoad returns 0.0 to 1.0, so 0.25 becomes 25.0. When the value is
				// unavailable it is negative, and the negative figure is stored as it is.
				double cpuLoad = osBean.getSystemCpuLoad() * 100;
				update.setCpuPercentage(cpuLoad);

				update.setOperationSystem(BridgeGateController.getOperatingSystemInfo());

				update.setSchedulerRunning(
						isBGProxy || isBGPortal ? false : Scheduler.isRunning()
				);

				update.setSchedulerThreadCount(
						isBGProxy || isBGPortal ? 0L : Scheduler.getSchedulerThreadCount()
				);
				update.setThreadCount(
						isBGProxy || isBGPortal ? new AtomicLong(0) : SystemManager.getThreadCount()
				);

				update.setLastTime(
						isBGProxy || isBGPortal ? System.currentTimeMillis() : SystemManager.getLastTimeCalled()
				);

				update.setTransactionCount(
						isBGProxy || isBGPortal ? 0L : SystemManager.getTransactionCount()
				);
				update.setInboundTotalSize(
						isBGProxy || isBGPortal ? 0L : SystemManager.getInboundDataSize()
				);
				update.setOutboundTotalSize(
						isBGProxy || isBGPortal ? 0L : SystemManager.getOutboundDataSize()
				);
				update.updateServerUpTime();
				update.updateLicensesInfo();
				update.updateJarsVersion();

				return update;
			}
		};
		private static Callable<ServerLoadStats> mapServerLoadStats = new Callable<ServerLoadStats>() {
			public ServerLoadStats call() throws Exception {
				return SystemManager.getCluster().mapServerLoadStats(updateServerLoadStats);
			}
		};

		@Override
		public void run() {
			CallableUtil.retry(3, mapServerLoadStats);
		}
	}

	/**
	 * Inner class, so each event calls checkScheduler on the policy instance that registered it;
	 * that call acts only on the master.
	 */
	public class SchedulerListener implements ClusterListener<Member> {

		@Override
		public void onJoin(Member newMember) {
			checkScheduler();
		}

		@Override
		public void onLeave(Member member) {
			checkScheduler();
		}
	}

	/**
	 * Serializable so checkScheduler can send it to a member through runOnServer. It runs there,
	 * reads that node's own static flags, and answers true only when the scheduler is enabled, not
	 * force-disabled, and the node is not a proxy.
	 */
	private static class SchedulerEnabled implements Callable<Boolean>, Serializable {
		public static final long serialVersionUID = 151214L;

		@Override
		public Boolean call() throws Exception {
			return BridgeGateController.isBridgeGateSchedulerEnabled() && !BridgeGateController.isBridgeGateSchedulerForceDisabled() && !BridgeGateController.isBGProxy;
		}
	}

	/**
	 * Pairs a server's configuration and flags (ServerLoadStats) with its live RealTimeStats; this
	 * pair is the input to exceedsMax and loadBalancePolicy. Both fields are final and hold the
	 * references passed in.
	 */
	public static class LoadBalanceData {
		public final ServerLoadStats server;
		public final RealTimeStats stats;

		public LoadBalanceData(ServerLoadStats server, RealTimeStats stats) {
			this.server = server;
			this.stats = stats;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("server", server)
					.add("stats", stats)
					.toString();
		}
	}
}
