package com.norsalor.bridgegate;

import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.util.log.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's running state: whether it is alone or in its cluster, the counters of the work it
 * does (threads, transactions, data sizes, last call), the HTTP sessions seen and the warnings
 * shown to administrators.
 */
public class SystemManager {
	public static volatile ClusterType clusterType = ClusterType.STANDALONE;

	private static final AtomicLong threadCount = new AtomicLong(0);
	private static final AtomicLong transactionCount = new AtomicLong(0);
	private static final AtomicLong inboundDataSize = new AtomicLong(0);
	private static final AtomicLong outboundDataSize = new AtomicLong(0);
	private static volatile long lastTimeCalled = System.currentTimeMillis();
	private static final List<String> systemWarnings = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, HttpSessionStats> httpSessions = new ConcurrentHashMap<String, HttpSessionStats>();
	private static ScheduledExecutorService httpStatsPurger;

	private SystemManager() {
	}

	// ------------------------------------------------------------------ counters

	/** The number of work threads running now (the live counter). */
	public static AtomicLong getThreadCount() {
		return threadCount;
	}

	/** Counts a started work thread and marks the time of the call. */
	public static void threadStarted() {
		threadCount.incrementAndGet();
		lastTimeCalled = System.currentTimeMillis();
	}

	public static void threadEnded() {
		threadCount.decrementAndGet();
	}

	public static long getLastTimeCalled() {
		return lastTimeCalled;
	}

	public static long getTransactionCount() {
		return transactionCount.get();
	}

	/** Counts a finished transaction with the sizes of the data it read and wrote. */
	public static void addTransaction(long inboundSize, long outboundSize) {
		transactionCount.incrementAndGet();
		inboundDataSize.addAndGet(inboundSize);
		outboundDataSize.addAndGet(outboundSize);
	}

	public static long getInboundDataSize() {
		return inboundDataSize.get();
	}

	public static long getOutboundDataSize() {
		return outboundDataSize.get();
	}

	/** The counters to keep over a restart. */
	public static Properties saveStats() {
		Properties p = new Properties();
		p.setProperty("transactionCount", String.valueOf(transactionCount.get()));
		p.setProperty("inboundDataSize", String.valueOf(inboundDataSize.get()));
		p.setProperty("outboundDataSize", String.valueOf(outboundDataSize.get()));
		return p;
	}

	/** Restores the counters saved at the last stop. */
	public static void restoreStats(Properties p) {
		transactionCount.set(parse(p.getProperty("transactionCount")));
		inboundDataSize.set(parse(p.getProperty("inboundDataSize")));
		outboundDataSize.set(parse(p.getProperty("outboundDataSize")));
	}

	private static long parse(String s) {
		try {
			return s == null ? 0L : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	// ------------------------------------------------------------------ this server

	/** The address this server is known by (IP_ADDRESS setting, else the host's address). */
	public static InetAddress getLocalServer() {
		try {
			return InetAddress.getByName(BridgeGateController.getInstance().getIpAddress());
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	// ------------------------------------------------------------------ warnings

	/** The warnings shown to administrators at login (e.g. the licence refused). */
	public static List<String> getSystemWarnings() {
		List<String> warnings = new ArrayList<String>(systemWarnings);
		if (!BridgeGateController.isServerActive()) {
			String lic = com.norsalor.bridgegate.security.Ldtr.getLicenseMessage();
			if (lic != null && !lic.isEmpty() && !warnings.contains(lic)) {
				warnings.add(0, lic);
			}
		}
		String bind = BridgeGateController.getClusterBindErrorWarning();
		if (bind != null && !bind.isEmpty() && !warnings.contains(bind)) {
			warnings.add(bind);
		}
		return warnings;
	}

	public static void addSystemWarning(String warning) {
		if (warning != null && !systemWarnings.contains(warning)) {
			systemWarnings.add(warning);
		}
	}

	public static void clearSystemWarning(String warning) {
		systemWarnings.remove(warning);
	}

	// ------------------------------------------------------------------ HTTP sessions

	/** Records a request of an HTTP session (kind e.g. "Cloud", the URI, the caller and user). */
	public static void addHttpSessionsStats(String sessionId, String kind, String uri, String remoteAddr, String remoteHost, String user, String account) {
		if (sessionId == null) {
			return;
		}
		HttpSessionStats s = httpSessions.get(sessionId);
		if (s == null) {
			s = new HttpSessionStats(sessionId, kind, remoteAddr, remoteHost);
			httpSessions.put(sessionId, s);
		}
		s.lastUri = uri;
		s.lastAccess = System.currentTimeMillis();
		s.requests++;
		if (user != null && !user.isEmpty()) {
			s.user = user;
		}
		if (account != null && !account.isEmpty()) {
			s.account = account;
		}
	}

	/** The HTTP sessions seen: session id to (kind, address, host, user, account, uri, requests, last access). */
	public static Map<String, Map<String, String>> getHttpSessionsStats() {
		Map<String, Map<String, String>> m = new LinkedHashMap<String, Map<String, String>>();
		for (HttpSessionStats s : httpSessions.values()) {
			Map<String, String> v = new LinkedHashMap<String, String>();
			v.put("KIND", s.kind);
			v.put("REMOTE_ADDR", s.remoteAddr);
			v.put("REMOTE_HOST", s.remoteHost);
			v.put("USER", s.user);
			v.put("ACCOUNT", s.account);
			v.put("URI", s.lastUri);
			v.put("REQUESTS", String.valueOf(s.requests));
			v.put("LAST_ACCESS", String.valueOf(s.lastAccess));
			m.put(s.sessionId, v);
		}
		return m;
	}

	/** Drops the sessions idle longer than the given time; returns how many. */
	public static int purgeHttpSessionsStats(long maxIdleMillis) {
		long limit = System.currentTimeMillis() - maxIdleMillis;
		int n = 0;
		for (Map.Entry<String, HttpSessionStats> e : httpSessions.entrySet()) {
			if (e.getValue().lastAccess < limit && httpSessions.remove(e.getKey()) != null) {
				n++;
			}
		}
		return n;
	}

	/** Starts the thread that drops the statistics of HTTP sessions idle for an hour, every 10 minutes. */
	public static synchronized void startHTTPStatsPurgeMemoryThread() {
		if (httpStatsPurger != null) {
			return;
		}
		httpStatsPurger = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "HTTPStatsPurge");
			t.setDaemon(true);
			return t;
		});
		httpStatsPurger.scheduleAtFixedRate(() -> {
			int n = purgeHttpSessionsStats(TimeUnit.HOURS.toMillis(1));
			if (n > 0) {
				Log.debug(SystemManager.class, "Purged the statistics of " + n + " idle HTTP sessions");
			}
		}, 10, 10, TimeUnit.MINUTES);
	}

	public static synchronized void stopHTTPStatsPurgeMemoryThread() {
		if (httpStatsPurger != null) {
			httpStatsPurger.shutdownNow();
			httpStatsPurger = null;
		}
	}

	private static final class HttpSessionStats {
		final String sessionId;
		final String kind;
		final String remoteAddr;
		final String remoteHost;
		String user = "";
		String account = "";
		String lastUri = "";
		long lastAccess;
		long requests;

		HttpSessionStats(String sessionId, String kind, String remoteAddr, String remoteHost) {
			this.sessionId = sessionId;
			this.kind = kind;
			this.remoteAddr = remoteAddr;
			this.remoteHost = remoteHost;
			this.lastAccess = System.currentTimeMillis();
		}
	}
	/** This server's scheduler service. */
	public static com.norsalor.bridgegate.ejb.scheduler.IScheduler getSchedulerEJB() {
		return com.norsalor.bridgegate.ejb.scheduler.SchedulerBean.getInstance();
	}

	/** The scheduler service of the server: this server's own; none for another server. */
	public static com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.ejb.scheduler.IScheduler> getSchedulerEJB(com.norsalor.bridgegate.clustering.ServerLoadStats server) {
		InetAddress local = getLocalServer();
		if (server != null && local != null && server.isServer(local)) {
			return com.norsalor.bridgegate.data.Option.<com.norsalor.bridgegate.ejb.scheduler.IScheduler>of(getSchedulerEJB());
		}
		return com.norsalor.bridgegate.data.None.of();
	}

	/** The scheduler service of the cluster member: this server's own; none for another member. */
	public static com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.ejb.scheduler.IScheduler> getSchedulerEJB(com.hazelcast.cluster.Member member) {
		if (member != null && member.localMember()) {
			return com.norsalor.bridgegate.data.Option.<com.norsalor.bridgegate.ejb.scheduler.IScheduler>of(getSchedulerEJB());
		}
		return com.norsalor.bridgegate.data.None.of();
	}
	/** The active servers of the cluster; standalone, this server when it is active. */
	public static List<com.norsalor.bridgegate.clustering.ServerLoadStats> activeServers() {
		List<com.norsalor.bridgegate.clustering.ServerLoadStats> list = new ArrayList<com.norsalor.bridgegate.clustering.ServerLoadStats>();
		com.norsalor.bridgegate.clustering.ServerLoadStats local = getLocalServerStats();
		if (local != null && local.isActive()) {
			list.add(local);
		}
		return list;
	}

	/**
	 * The active servers with the runs they hold, as far as this server can see them: each active
	 * server that is this one, with its active threads.
	 */
	public static Map<com.norsalor.bridgegate.clustering.ServerLoadStats, com.norsalor.bridgegate.threadqueue.ActiveThreads> getClusterActiveThreads() {
		Map<com.norsalor.bridgegate.clustering.ServerLoadStats, com.norsalor.bridgegate.threadqueue.ActiveThreads> m = new LinkedHashMap<com.norsalor.bridgegate.clustering.ServerLoadStats, com.norsalor.bridgegate.threadqueue.ActiveThreads>();
		InetAddress local = getLocalServer();
		for (com.norsalor.bridgegate.clustering.ServerLoadStats server : activeServers()) {
			if (local != null && server.isServer(local)) {
				m.put(server, com.norsalor.bridgegate.threadqueue.ActiveThreads.getInstance());
			}
		}
		return m;
	}

	/** This server's administration. */
	public static com.norsalor.bridgegate.ejb.system.ISystem getSystem() {
		return com.norsalor.bridgegate.ejb.system.SystemBean.getInstance();
	}

	/**
	 * The administration of the server of this address ("ip[:port]", or "name (ip:port)" as the
	 * console's server lists give it; empty: this server). Only this server's own is reachable
	 * here; another address is an error.
	 */
	public static com.norsalor.bridgegate.ejb.system.ISystem getSystem(String serverIP) {
		if (serverIP == null || serverIP.trim().isEmpty() || isLocalAddress(serverIP.replaceFirst(".*\\((.*)\\).*", "$1").split(":")[0].trim())) {
			return getSystem();
		}
		throw new IllegalStateException("The server " + serverIP + " is not reachable from this server");
	}

	private static boolean isLocalAddress(String host) {
		try {
			InetAddress a = InetAddress.getByName(host);
			return a.isLoopbackAddress() || a.isAnyLocalAddress() || a.equals(getLocalServer()) || java.net.NetworkInterface.getByInetAddress(a) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** The administration of the server: this server's own; none for another server. */
	public static com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.ejb.system.ISystem> getSystem(com.norsalor.bridgegate.clustering.ServerLoadStats server) {
		InetAddress local = getLocalServer();
		if (server != null && local != null && server.isServer(local)) {
			return com.norsalor.bridgegate.data.Option.<com.norsalor.bridgegate.ejb.system.ISystem>of(getSystem());
		}
		return com.norsalor.bridgegate.data.None.of();
	}

	/** This server's statistics as the cluster sees it. */
	public static com.norsalor.bridgegate.clustering.ServerLoadStats getLocalServerStats() {
		com.norsalor.bridgegate.cluster.Cluster c = joinedCluster();
		com.norsalor.bridgegate.clustering.ServerLoadStats published = c == null ? null : c.getServerLoadStats(c.getSelf());
		return published != null ? published : BridgeGateController.getInstance().getLocalServerLoadStats();
	}

	/** This server's file service. */
	public static com.norsalor.bridgegate.ejb.file.IFile getFileEJB() {
		return com.norsalor.bridgegate.ejb.file.FileBean.getInstance();
	}

	/** The file service of the server: this server's own; none for another server. */
	public static com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.ejb.file.IFile> getFileEJB(com.norsalor.bridgegate.clustering.ServerLoadStats server) {
		InetAddress local = getLocalServer();
		if (server != null && local != null && server.isServer(local)) {
			return com.norsalor.bridgegate.data.Option.<com.norsalor.bridgegate.ejb.file.IFile>of(getFileEJB());
		}
		return com.norsalor.bridgegate.data.None.of();
	}

	/** The file service of the cluster member: this server's own; another member's through the cluster; none when not in a cluster. */
	public static com.norsalor.bridgegate.data.Option<com.norsalor.bridgegate.ejb.file.IFile> getFileEJB(com.hazelcast.cluster.Member member) {
		if (member != null && member.localMember()) {
			return com.norsalor.bridgegate.data.Option.<com.norsalor.bridgegate.ejb.file.IFile>of(getFileEJB());
		}
		if (member != null && joinedCluster() != null) {
			return com.norsalor.bridgegate.data.Option.<com.norsalor.bridgegate.ejb.file.IFile>of(remoteFileEJB(member));
		}
		return com.norsalor.bridgegate.data.None.of();
	}

	/** The file service of another member: each call runs there (RemoteFileCall) and waits for its result. */
	private static com.norsalor.bridgegate.ejb.file.IFile remoteFileEJB(final com.hazelcast.cluster.Member member) {
		return (com.norsalor.bridgegate.ejb.file.IFile) java.lang.reflect.Proxy.newProxyInstance(SystemManager.class.getClassLoader(),
				new Class<?>[] { com.norsalor.bridgegate.ejb.file.IFile.class }, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(member, args);
					}
					try {
						return getCluster().runOnServer(member, new RemoteFileCall(method.getName(), method.getParameterTypes(), args)).get();
					} catch (java.util.concurrent.ExecutionException e) {
						throw e.getCause();
					}
				});
	}

	/** A call of the file service, sent to the member that runs it on its own. */
	private static final class RemoteFileCall implements java.util.concurrent.Callable<Object>, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final String method;
		private final Class<?>[] types;
		private final Object[] args;

		RemoteFileCall(String method, Class<?>[] types, Object[] args) {
			this.method = method;
			this.types = types;
			this.args = args;
		}

		public Object call() throws Exception {
			try {
				return com.norsalor.bridgegate.ejb.file.IFile.class.getMethod(method, types).invoke(getFileEJB(), args);
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
	}

	// ------------------------------------------------------------------ the cluster

	private static com.norsalor.bridgegate.cluster.Cluster cluster;
	private static volatile List<com.norsalor.bridgegate.clustering.ServerLoadStats> clusterStatsCache;

	/** This server's cluster membership; joins the cluster (on the configured addresses) when not yet a member. */
	public static synchronized com.norsalor.bridgegate.cluster.Cluster getCluster() {
		if (cluster == null || !cluster.isRunning()) {
			cluster = com.norsalor.bridgegate.cluster.Cluster.join();
		}
		return cluster;
	}

	/** Leaves the cluster, when a member. */
	public static synchronized void leaveCluster() {
		if (cluster != null) {
			com.norsalor.bridgegate.cluster.Cluster c = cluster;
			cluster = null;
			try {
				c.leave();
				Log.info(SystemManager.class, "Left the cluster");
			} catch (RuntimeException e) {
				Log.warn(SystemManager.class, "Unable to leave the cluster: " + e.getMessage());
			}
		}
		clusterStatsCache = null;
	}

	private static synchronized com.norsalor.bridgegate.cluster.Cluster joinedCluster() {
		return cluster != null && cluster.isRunning() ? cluster : null;
	}

	/** Whether this server is the cluster's master (its oldest member); standalone, always. */
	public static boolean isMaster() {
		if (clusterType == ClusterType.STANDALONE) {
			return true;
		}
		return getCluster().isMaster();
	}

	/** The member of the server at the address (its IP, optionally with ":port"); this server's when the address is empty. */
	public static com.hazelcast.cluster.Member getMemberByIp(String serverIP) {
		com.norsalor.bridgegate.cluster.Cluster c = getCluster();
		if (serverIP == null || serverIP.trim().isEmpty()) {
			return c.getSelf();
		}
		String[] hp = serverIP.trim().split(":");
		int port = hp.length > 1 ? Integer.parseInt(hp[1].trim()) : 0;
		com.google.common.base.Optional<com.hazelcast.cluster.Member> m = c.getMember(new java.net.InetSocketAddress(hp[0].trim(), port));
		if (!m.isPresent() && isLocalAddress(hp[0].trim())) {
			return c.getSelf();
		}
		return m.orNull();
	}

	/** The statistics of the servers of the cluster as last read (see {@link #reloadStatsCache()}). */
	public static List<com.norsalor.bridgegate.clustering.ServerLoadStats> getServerClusterStats() {
		List<com.norsalor.bridgegate.clustering.ServerLoadStats> l = clusterStatsCache;
		if (l == null) {
			reloadStatsCache();
			l = clusterStatsCache;
		}
		return new ArrayList<com.norsalor.bridgegate.clustering.ServerLoadStats>(l);
	}

	/** Reads the statistics of the cluster's servers again; this server's own are always among them. */
	public static void reloadStatsCache() {
		List<com.norsalor.bridgegate.clustering.ServerLoadStats> l = new ArrayList<com.norsalor.bridgegate.clustering.ServerLoadStats>();
		com.norsalor.bridgegate.cluster.Cluster c = joinedCluster();
		if (c != null) {
			l.addAll(c.getServerLoadStats());
		}
		com.norsalor.bridgegate.clustering.ServerLoadStats local = getLocalServerStats();
		if (local != null && !l.contains(local)) {
			l.add(0, local);
		}
		clusterStatsCache = l;
	}

	/** Puts this server's live counters (threads, last call, memory) into its statistics, publishes them and reads the cluster's again. */
	public static void refreshCachedRealTimeStats() {
		com.norsalor.bridgegate.clustering.ServerLoadStats local = getLocalServerStats();
		if (local != null) {
			Runtime rt = Runtime.getRuntime();
			local.setThreadCount(threadCount);
			local.setLastTime(lastTimeCalled);
			local.setTotalMemory(rt.totalMemory());
			local.setFreeMemory(rt.freeMemory());
			com.norsalor.bridgegate.cluster.Cluster c = joinedCluster();
			if (c != null) {
				c.restoreServerStats(local);
			}
		}
		reloadStatsCache();
	}

	/** The active servers of the cluster with their live counters just read again. */
	public static List<com.norsalor.bridgegate.clustering.ServerLoadStats> getActiveServerClusterStatsRealTime() {
		refreshCachedRealTimeStats();
		List<com.norsalor.bridgegate.clustering.ServerLoadStats> l = new ArrayList<com.norsalor.bridgegate.clustering.ServerLoadStats>();
		for (com.norsalor.bridgegate.clustering.ServerLoadStats s : getServerClusterStats()) {
			if (s.isActive()) {
				l.add(s);
			}
		}
		return l;
	}

	/** Runs the task on every other member of the cluster; none when this server is not in a cluster. */
	public static <T> Map<com.hazelcast.cluster.Member, java.util.concurrent.Future<T>> executeOnOthers(java.util.concurrent.Callable<T> task) {
		Map<com.hazelcast.cluster.Member, java.util.concurrent.Future<T>> m = new LinkedHashMap<com.hazelcast.cluster.Member, java.util.concurrent.Future<T>>();
		com.norsalor.bridgegate.cluster.Cluster c = joinedCluster();
		if (c == null) {
			return m;
		}
		for (com.hazelcast.cluster.Member member : c.getMembers()) {
			if (!member.localMember()) {
				m.put(member, c.runOnServer(member, task));
			}
		}
		return m;
	}

	/**
	 * Tells the other servers of the cluster to cancel the given transactions where they run them
	 * (this server's own runs are stopped by the caller).
	 */
	public static void sendWorkflowCancelEvent(java.util.Set<String> transactionIds, String userName) {
		executeOnOthers(new WorkflowCancelTask(new java.util.ArrayList<String>(transactionIds), userName));
	}

	/** The cancel of transactions as it runs on another server. */
	static class WorkflowCancelTask implements java.util.concurrent.Callable<Integer>, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		private final java.util.ArrayList<String> transactionIds;
		private final String userName;

		WorkflowCancelTask(java.util.ArrayList<String> transactionIds, String userName) {
			this.transactionIds = transactionIds;
			this.userName = userName;
		}

		@Override
		public Integer call() {
			com.norsalor.bridgegate.accountMgt.User user = new com.norsalor.bridgegate.accountMgt.User();
			user.setUserName(userName);
			return new com.norsalor.bridgegate.threadqueue.ActiveThreads.ActiveThreadStopper(transactionIds, user).getStoppedCount();
		}
	}

	// ------------------------------------------------------------------ the AS2, FTP and SSH servers

	/**
	 * The statistics the AS2 servers publish to the cluster (map "bg_as2_stats"), by their address
	 * key; empty when this server is in no cluster.
	 */
	public static com.norsalor.bridgegate.data.Option<Map<String, com.norsalor.bridgegate.clustering.as2.AS2Stats>> getAS2Stats() {
		return publishedStats("bg_as2_stats");
	}

	/** The statistics the FTP servers publish to the cluster (map "bg_ftp_stats"), by their address key. */
	public static com.norsalor.bridgegate.data.Option<Map<String, com.norsalor.bridgegate.clustering.ftp.FtpStats>> getFtpStats() {
		return publishedStats("bg_ftp_stats");
	}

	/** The statistics the SFTP (SSH) servers publish to the cluster (map "bg_ssh_stats"), by their address key. */
	public static com.norsalor.bridgegate.data.Option<Map<String, com.norsalor.bridgegate.clustering.ftp.FtpStats>> getSshStats() {
		return publishedStats("bg_ssh_stats");
	}

	/** A copy of the cluster's map of that name (its values are the members' copies to change freely). */
	private static <V> com.norsalor.bridgegate.data.Option<Map<String, V>> publishedStats(String name) {
		com.norsalor.bridgegate.cluster.Cluster c = joinedCluster();
		Map<String, V> m = new LinkedHashMap<String, V>();
		if (c != null) {
			m.putAll(c.<V>getMap(name));
		}
		return com.norsalor.bridgegate.data.Option.<Map<String, V>>of(m);
	}

	/** The statistics of the servers of the cluster (this server's among them). */
	public static Iterable<com.norsalor.bridgegate.clustering.ServerLoadStats> getServerLoadStats() {
		return getServerClusterStats();
	}

	/** The active servers of the cluster other than this one, with their counters just read. */
	public static List<com.norsalor.bridgegate.clustering.ServerLoadStats> activeRemoteServers() {
		List<com.norsalor.bridgegate.clustering.ServerLoadStats> l = getActiveServerClusterStatsRealTime();
		com.norsalor.bridgegate.clustering.ServerLoadStats local = getLocalServerStats();
		if (local != null) {
			l.remove(local);
		}
		return l;
	}
}
