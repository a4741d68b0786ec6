/*
 * Searches firewall rules by an exact port and a partial IP address, newest first, capped at a row
 * limit. It then resolves each rule's LAST_MODIFIED_BY id to a user name through the persister.
 * Names are cached in a map that lives only for one process call, so each distinct modifier id is
 * looked up at most once per search when its lookup returns a non-null name.
 */
package com.norsalor.bridgegate.db;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.firewall.FirewallRule;
import com.norsalor.bridgegate.util.TextUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class FirewallRuleSearch implements ManagedConnection<List<FirewallRule>> {

	/**
	 * A null or empty port or ipAddress means that filter is left out of the query.
	 */
	final String port;
	final String ipAddress;
	/**
	 * Taken as text. It is used only when it is an integral number, and it can only lower the
	 * controller's limit, never raise it.
	 */
	final String limit;
	final BridgegatePersister persister;

	FirewallRuleSearch(BridgegatePersister persister, String port,
			String ipAddress, String limit) {
		this.port = port;
		this.ipAddress = ipAddress;
		this.limit = limit;
		this.persister = Objects.requireNonNull(persister);
	}

	@Override
	public List<FirewallRule> process(Connection conn) throws SQLException {
		String sql = "SELECT IPADDRESS, PORT, PROTOCOL, DESCRIPTION, TAG,"
				+ "BG_TIMESTAMP, ID, LAST_MODIFIED_BY FROM bg_firewall_rules ";
		ImmutableList.Builder<ManagedValue> values = ImmutableList.builder();

		// The base SQL ends with a space, so the appended WHERE or AND joins correctly. The "
		// WHERE " check makes the second filter use AND when the first one was added.
		if (port != null && port.length() > 0) {
			if (!sql.contains(" WHERE ")) {
				sql += "WHERE ";
			} else {
				sql += "AND ";
			}

			sql += "PORT = " + persister.quote(port);
		}

		if (ipAddress != null && ipAddress.length() > 0) {
			if (!sql.contains(" WHERE ")) {
				sql += "WHERE ";
			} else {
				sql += "AND ";
			}

			sql += "IPADDRESS LIKE ?";
			// Example: ipAddress "10.0" binds "%10.0%", which matches any address containing that
			// text.
			values.add(ManagedValueFactory.stringVal("%" + ipAddress + "%"));
		}

		sql += " ORDER BY BG_TIMESTAMP DESC";

		// Determine what the max record limit is
		int bgLimit = BridgeGateController.firewallRuleSearchLimit;

		// Grab the limit based on the input
		if (TextUtil.isIntegralNumeric(limit)) {
			// Example: with a controller limit of 500, a limit of "50" gives LIMIT 50, "900" keeps
			// LIMIT 500, and non-integral text keeps 500.
			int portalLimit = Integer.parseInt(limit);
			if (portalLimit < bgLimit)
				bgLimit = portalLimit;
		}

		// Add the record limit to the query
		sql += " LIMIT " + bgLimit;

		ManagedStatement query = new ManagedStatement(sql, values.build());
		// Maps a modifier id to its user name for this call only. A null name is not cached, so an
		// unknown id is looked up again for every rule that carries it.
		final Map<String, String> users = new HashMap<>(1);

		return query.executeQuery(conn,
				new ManagedResultSet<List<FirewallRule>>() {

					@Override
					public List<FirewallRule> process(ResultSet rs)
							throws SQLException {
						List<FirewallRule> rules = new ArrayList<>();

						while (rs.next()) {
							FirewallRule rule = new FirewallRule(
									rs.getString("IPADDRESS"),
									rs.getString("PORT"),
									rs.getString("PROTOCOL"),
									rs.getString("DESCRIPTION"),
									rs.getString("TAG"),
									rs.getTimestamp("BG_TIMESTAMP"),
									rs.getString("ID"),
									rs.getString("LAST_MODIFIED_BY"));

							try {
								if (rule != null
										&& rule.getLastModifiedBy() != null
										&& !rule.getLastModifiedBy().isEmpty()) {
									if (users.get(rule.getLastModifiedBy()) != null) {
										rule.setLastModifiedByStr(users.get(rule
												.getLastModifiedBy()));
									} else {
										String userName = persister
												.getUserNameById(rule
														.getLastModifiedBy());
										if (userName != null) {
											rule.setLastModifiedByStr(userName);
											users.put(
													rule.getLastModifiedBy(),
													userName);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							rules.add(rule);
						}

						return rules;
					}

				});
	}

}
