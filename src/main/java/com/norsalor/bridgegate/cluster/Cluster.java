package com.norsalor.bridgegate.cluster;

import com.google.common.base.Optional;
import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.settings.ClusterSettings;
import com.norsalor.util.log.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This server's membership of the BridgeGate cluster, on Hazelcast: the members, the load
 * statistics each member publishes (map "bg_server_load_stats", keyed by member id), work run on
 * a member, and the listeners told of joins and leaves. The cluster's name, port and bind
 * addresses come from the server's settings (CLUSTER_NAME, CLUSTER_PORT, CLUSTER_BIND_ADDRESSES);
 * members are found by TCP/IP on the bind addresses only, no multicast.
 */
public class Cluster {
	static final String STATS_MAP = "bg_server_load_stats";

	private final HazelcastInstance hz;
	private final ExecutorService localExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ClusterLocalTask");
		t.setDaemon(true);
		return t;
	});

	private Cluster(HazelcastInstance hz) {
		this.hz = hz;
	}

	/** Starts this server's member and joins the members on the bind addresses. */
	public static Cluster join() {
		BridgeGateController bc = BridgeGateController.getInstance();
		ClusterSettings settings = bc.getClusterSettings();
		ServerLoadStats local = bc.getLocalServerLoadStats();
		int port = local == null || local.getClusterPort() <= 0 ? 5701 : local.getClusterPort();

		Config config = new Config();
		config.setClusterName(settings.getClusterName().getOrElse("bridgegate"));
		config.setInstanceName("bridgegate-" + port + "-" + System.nanoTime());
		config.setProperty("hazelcast.phone.home.enabled", "false");
		NetworkConfig network = config.getNetworkConfig();
		network.setPort(port).setPortAutoIncrement(true);
		JoinConfig joinConfig = network.getJoin();
		joinConfig.getMulticastConfig().setEnabled(false);
		joinConfig.getAutoDetectionConfig().setEnabled(false);
		joinConfig.getTcpIpConfig().setEnabled(true);
		List<String> bind = settings.getBindAddresses().isEmpty() ? java.util.Collections.singletonList(InetAddress.getLoopbackAddress().getHostAddress())
				: settings.getBindAddresses();
		network.getInterfaces().setEnabled(true);
		for (String address : bind) {
			joinConfig.getTcpIpConfig().addMember(address);
			network.getInterfaces().addInterface(address);
		}
		Log.info(Cluster.class, "Joining the cluster " + config.getClusterName() + " on " + bind + ", port " + port);
		Cluster c = new Cluster(Hazelcast.newHazelcastInstance(config));
		if (local != null) {
			c.restoreServerStats(local);
		}
		return c;
	}

	/** Leaves the cluster: this member's statistics are dropped and its member stopped. */
	public void leave() {
		try {
			stats().remove(getSelf().getUuid().toString());
		} catch (RuntimeException e) {
			Log.debug(getClass(), "Unable to drop this server's statistics: " + e.getMessage());
		}
		localExecutor.shutdownNow();
		hz.shutdown();
	}

	public boolean isRunning() {
		return hz.getLifecycleService().isRunning();
	}

	private IMap<String, ServerLoadStats> stats() {
		return hz.getMap(STATS_MAP);
	}

	/** This server's member. */
	public Member getSelf() {
		return hz.getCluster().getLocalMember();
	}

	/** The members, the oldest first. */
	public List<Member> getMembers() {
		return new ArrayList<Member>(hz.getCluster().getMembers());
	}

	/** The master is the oldest member. */
	public boolean isMaster() {
		List<Member> members = getMembers();
		return !members.isEmpty() && members.get(0).localMember();
	}

	/** The member of the server of these statistics (by its address), if it is in the cluster. */
	public Optional<Member> getMember(ServerLoadStats server) {
		if (server == null) {
			return Optional.absent();
		}
		for (Member m : getMembers()) {
			ServerLoadStats s = getServerLoadStats(m);
			if (s != null && s.equals(server) || s == null && server.isServer(m.getSocketAddress().getAddress())) {
				return Optional.of(m);
			}
		}
		for (Member m : getMembers()) {
			if (server.isServer(m.getSocketAddress().getAddress())) {
				return Optional.of(m);
			}
		}
		return Optional.absent();
	}

	/** The member of the server at this address (host and server port), if it is in the cluster. */
	public Optional<Member> getMember(InetSocketAddress address) {
		if (address == null) {
			return Optional.absent();
		}
		Member byHost = null;
		for (Member m : getMembers()) {
			ServerLoadStats s = getServerLoadStats(m);
			InetAddress a = address.getAddress();
			boolean sameHost = a != null && (s != null ? s.isServer(a) : a.equals(m.getSocketAddress().getAddress()));
			if (sameHost && s != null && s.getPort() == address.getPort()) {
				return Optional.of(m);
			}
			if (sameHost && byHost == null) {
				byHost = m;
			}
		}
		return Optional.fromNullable(byHost);
	}

	/** The statistics the member published, or null. */
	public ServerLoadStats getServerLoadStats(Member member) {
		return member == null ? null : stats().get(member.getUuid().toString());
	}

	/** The statistics of every member that published them, in member order. */
	public List<ServerLoadStats> getServerLoadStats() {
		List<ServerLoadStats> l = new ArrayList<ServerLoadStats>();
		for (Member m : getMembers()) {
			ServerLoadStats s = getServerLoadStats(m);
			if (s != null) {
				l.add(s);
			}
		}
		return l;
	}

	/** Maps this server's published statistics with the function and publishes the result; returns it. */
	public ServerLoadStats mapServerLoadStats(com.google.common.base.Function<ServerLoadStats, ServerLoadStats> update) {
		ServerLoadStats s = update.apply(getServerLoadStats(getSelf()));
		if (s != null) {
			restoreServerStats(s);
		}
		return s;
	}

	/** A map the cluster shares by its name (e.g. the statistics the AS2, FTP and SSH servers publish). */
	public <V> Map<String, V> getMap(String name) {
		return hz.getMap(name);
	}

	/** Publishes these statistics as this server's. */
	public void restoreServerStats(ServerLoadStats s) {
		stats().put(getSelf().getUuid().toString(), s);
	}

	/** Runs the task on the member: here on this server, on another member through the cluster (the task must be serializable). */
	public <T> Future<T> runOnServer(Member member, Callable<T> task) {
		if (member.localMember()) {
			return localExecutor.submit(task);
		}
		return hz.getExecutorService("bridgegate").submitToMember(task, member);
	}

	/** Tells the listener of every member that joins or leaves. */
	public void addListener(final ClusterListener<Member> listener) {
		hz.getCluster().addMembershipListener(new MembershipListener() {
			@Override
			public void memberAdded(MembershipEvent e) {
				listener.onJoin(e.getMember());
			}

			@Override
			public void memberRemoved(MembershipEvent e) {
				listener.onLeave(e.getMember());
			}
		});
	}
}
