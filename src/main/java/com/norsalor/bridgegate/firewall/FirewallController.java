package com.norsalor.bridgegate.firewall;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.util.log.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

/**
 * The server's firewall for its own listeners (FTP, SSH, AS2, sockets): a connection to a port
 * is let in when a rule (bg_firewall_rules) allows its address on that port; a port without rules
 * is open. The decisions are logged (all, only the rejected ones, or none) in a bounded list.
 */
public class FirewallController {
	public static final String LOG_ALL = "ALL";
	public static final String LOG_REJECTED = "REJECTED";
	public static final String LOG_NONE = "FALSE";
	private static final int MAX_LOG_ENTRIES = 5000;

	private volatile List<FirewallRule> rules = new ArrayList<FirewallRule>();
	private volatile String logLevel;
	private final Deque<FirewallStats> logs = new ArrayDeque<FirewallStats>();

	public FirewallController(String logLevel) {
		this.logLevel = logLevel == null || logLevel.isEmpty() ? LOG_REJECTED : logLevel.toUpperCase();
		updateFirewallRules();
	}

	/** Reads all the rules from the database again (the console's search is capped at FIREWALL_RULE_SEARCH_LIMIT). */
	public void updateFirewallRules() {
		try {
			rules = com.norsalor.bridgegate.db.DBPool.with(c -> {
				List<FirewallRule> all = new ArrayList<FirewallRule>();
				try (java.sql.Statement s = c.createStatement(); java.sql.ResultSet rs = s.executeQuery("SELECT IPADDRESS, PORT, PROTOCOL, DESCRIPTION, TAG, "
						+ "BG_TIMESTAMP, ID, LAST_MODIFIED_BY FROM bg_firewall_rules ORDER BY BG_TIMESTAMP DESC")) {
					while (rs.next()) {
						all.add(new FirewallRule(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getTimestamp(6),
								rs.getString(7), rs.getString(8)));
					}
				}
				return all;
			});
		} catch (Exception e) {
			Log.warn(getClass(), "Unable to read the firewall rules: " + e.getMessage());
		}
	}

	/** True when the address may connect to the port; the decision is logged by the log level. */
	public boolean isAllowed(String address, String port) {
		boolean portHasRules = false;
		boolean allowed = false;
		for (FirewallRule r : rules) {
			if (r.getPort() == null || r.getPort().isEmpty() || "*".equals(r.getPort()) || r.getPort().equals(port)) {
				portHasRules = true;
				if (r.allows(address, port)) {
					allowed = true;
					break;
				}
			}
		}
		allowed = allowed || !portHasRules;
		if (LOG_ALL.equals(logLevel) || "TRUE".equals(logLevel) || (!allowed && LOG_REJECTED.equals(logLevel))) {
			log(new FirewallStats(new Date(), address, port, allowed, (allowed ? "Allowed " : "Rejected ") + address + " on port " + port));
		}
		return allowed;
	}

	private void log(FirewallStats entry) {
		synchronized (logs) {
			logs.addFirst(entry);
			while (logs.size() > MAX_LOG_ENTRIES) {
				logs.removeLast();
			}
		}
	}

	public String getFirewallLogLevel() {
		return logLevel;
	}

	/** Sets what is logged: ALL, REJECTED or FALSE (nothing). */
	public void updateFirewallLogging(String level) {
		logLevel = level == null ? LOG_REJECTED : level.toUpperCase();
		Log.info(getClass(), "Firewall logging " + logLevel);
	}

	/** The logged decisions of the host and port (all when empty or "SELECT") whose message holds the text. */
	public List<FirewallStats> getFirewallLogs(String hostIP, String port, String messageContains) {
		List<FirewallStats> l = new ArrayList<FirewallStats>();
		synchronized (logs) {
			for (FirewallStats s : logs) {
				if (matches(hostIP, s.getHostIP()) && matches(port, s.getPort())
						&& (messageContains == null || messageContains.isEmpty() || s.getMessage().contains(messageContains))) {
					l.add(s);
				}
			}
		}
		return l;
	}

	private static boolean matches(String filter, String value) {
		return filter == null || filter.isEmpty() || "SELECT".equalsIgnoreCase(filter) || filter.equals(value);
	}

	/** The hosts and the ports of the logged decisions. */
	public Tuple2<List<String>, List<String>> getFirewallLogFilters() {
		TreeSet<String> hosts = new TreeSet<String>();
		TreeSet<String> ports = new TreeSet<String>();
		synchronized (logs) {
			for (FirewallStats s : logs) {
				hosts.add(s.getHostIP());
				ports.add(s.getPort());
			}
		}
		return new Tuple2<List<String>, List<String>>(new ArrayList<String>(hosts), new ArrayList<String>(ports));
	}

	/** The addresses and the ports that have rules. */
	public Tuple2<List<String>, List<String>> getFirewallRulesFilters() {
		try {
			BridgegatePersister bp = BridgegatePersister.getInstance();
			return new Tuple2<List<String>, List<String>>(bp.getFirewallRuleIpAddresses(), bp.getFirewallRulePorts());
		} catch (BridgeGateException e) {
			Log.warn(getClass(), "Unable to read the firewall rule filters: " + e.getMessage());
			return new Tuple2<List<String>, List<String>>(new ArrayList<String>(), new ArrayList<String>());
		}
	}

	/** The rules of an address part and a port, newest first, at most limit. */
	public List<FirewallRule> getFirewallRules(String ipAddress, String port, String limit) {
		try {
			return BridgegatePersister.getInstance().searchFirewallRules("SELECT".equalsIgnoreCase(port) ? null : port,
					"SELECT".equalsIgnoreCase(ipAddress) ? null : ipAddress, limit);
		} catch (BridgeGateException e) {
			Log.warn(getClass(), "Unable to read the firewall rules: " + e.getMessage());
			return new ArrayList<FirewallRule>();
		}
	}

	/** Stores the rule (new or changed) and puts it in force. */
	public FirewallRule saveFireWallRule(FirewallRule rule) {
		try {
			BridgegatePersister.getInstance().saveFirewallRule(rule, rule.getLastModifiedBy());
			updateFirewallRules();
		} catch (BridgeGateException e) {
			Log.error(getClass(), "Unable to save the firewall rule " + rule, e);
		}
		return rule;
	}

	/** Stores the new rules; a rule for an address and port that has one already is not stored. Gives (stored, refused). */
	public Tuple2<List<FirewallRule>, List<FirewallRule>> createFireWallRules(List<FirewallRule> newRules) {
		List<FirewallRule> created = new ArrayList<FirewallRule>();
		List<FirewallRule> refused = new ArrayList<FirewallRule>();
		updateFirewallRules();
		for (FirewallRule r : newRules) {
			boolean dup = false;
			for (FirewallRule e : rules) {
				if (same(e.getIpaddress(), r.getIpaddress()) && same(e.getPort(), r.getPort()) && same(e.getProtocol(), r.getProtocol())) {
					dup = true;
				}
			}
			for (FirewallRule c : created) {
				if (same(c.getIpaddress(), r.getIpaddress()) && same(c.getPort(), r.getPort()) && same(c.getProtocol(), r.getProtocol())) {
					dup = true;
				}
			}
			if (dup) {
				refused.add(r);
			} else {
				r.setId(null);
				created.add(saveFireWallRule(r));
			}
		}
		return new Tuple2<List<FirewallRule>, List<FirewallRule>>(created, refused);
	}

	private static boolean same(String a, String b) {
		return (a == null ? "" : a.trim()).equalsIgnoreCase(b == null ? "" : b.trim());
	}

	/** Deletes the rule; gives the deleted rule (null when there was none) and whether it was deleted. */
	public Tuple2<FirewallRule, Boolean> deleteFireWallRule(String id) {
		FirewallRule found = null;
		for (FirewallRule r : rules) {
			if (r.getId() != null && r.getId().equals(id)) {
				found = r;
			}
		}
		boolean deleted = false;
		try {
			deleted = BridgegatePersister.getInstance().deleteFirewallRule(id);
		} catch (BridgeGateException e) {
			Log.error(getClass(), "Unable to delete the firewall rule " + id, e);
		}
		updateFirewallRules();
		return new Tuple2<FirewallRule, Boolean>(found, Boolean.valueOf(deleted));
	}
}
