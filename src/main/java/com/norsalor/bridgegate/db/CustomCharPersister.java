/*
 * Stores and reads an account's custom character mappings in the server's own database through
 * DBPool. saveMappings replaces all of the account's rows in one transaction. It deletes the old
 * rows, then batches one insert per byte sequence, hex-encoded, numbered by a running SEQ.
 * loadMappings reads the rows back ordered by SEQ and merges rows with the same name into one
 * mapping. A single lazily made instance serves every caller.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.charset.MappingDetail;
import com.norsalor.util.GeneralUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An account's custom character mappings (table bg_custom_char_mappings, one row per mapped byte
 * sequence; a mapping without sequences has one row with null bytes).
 */
public class CustomCharPersister extends DBUtils {
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
	 */
	private static volatile CustomCharPersister instance;

	protected CustomCharPersister() {
	}

	public static CustomCharPersister getInstance() {
		if (instance == null) {
			synchronized (CustomCharPersister.class) {
				if (instance == null) {
					instance = new CustomCharPersister();
				}
			}
		}
		return instance;
	}

	/** Replaces the account's mappings by the given ones (CustomCharMapping each). */
	public void saveMappings(String accountName, List mappings) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement del = null;
		PreparedStatement ins = null;
		try {
			conn = DBPool.getConnection();
			// The delete and the inserts commit together. On an SQLException the rollback keeps
			// the old mappings instead of leaving the account with none.
			conn.setAutoCommit(false);
			del = conn.prepareStatement("DELETE FROM bg_custom_char_mappings WHERE ACCOUNT_NAME = ?");
			del.setString(1, accountName);
			del.executeUpdate();
			ins = conn.prepareStatement("INSERT INTO bg_custom_char_mappings (ACCOUNT_NAME, NAME, SRC_CHARSET, DEST_CHARSET, SEQ, SRC_BYTES, DEST_BYTES) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?)");
			// SEQ runs across all mappings, not per mapping, so ordering by SEQ restores the list
			// order. Example: mapping A with two details gets 0 and 1, and B with none gets 2.
			int seq = 0;
			for (Object o : mappings) {
				CustomCharMapping ccm = (CustomCharMapping) o;
				MappingDetail[] details = ccm.getDetails();
				// A mapping without details still gets one row with null bytes, so its name and
				// charsets survive a save; loadMappings skips such rows when adding details.
				if (details.length == 0) {
					addRow(ins, accountName, ccm, seq++, null, null);
				}
				for (MappingDetail d : details) {
					addRow(ins, accountName, ccm, seq++, GeneralUtil.getBytesInHex(d.srcBytes), GeneralUtil.getBytesInHex(d.destBytes));
				}
			}
			ins.executeBatch();
			conn.commit();
		} catch (SQLException e) {
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException ignored) {
			}
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			try {
				if (conn != null) {
					// The connection goes back to a pool, so autocommit is switched back on for
					// whoever borrows it next.
					conn.setAutoCommit(true);
				}
			} catch (SQLException ignored) {
			}
			closeDBObjects(null, del, null);
			closeDBObjects(null, ins, conn);
		}
	}

	private static void addRow(PreparedStatement ins, String accountName, CustomCharMapping ccm, int seq, String src, String dest) throws SQLException {
		ins.setString(1, accountName);
		ins.setString(2, ccm.getName());
		ins.setString(3, ccm.getSrcCharset());
		ins.setString(4, ccm.getDestCharset());
		ins.setInt(5, seq);
		ins.setString(6, src);
		ins.setString(7, dest);
		ins.addBatch();
	}

	/** The account's mappings in the order saved, with their byte sequences when withDetails. */
	public List<CustomCharMapping> loadMappings(String accountName, boolean withDetails) throws BridgeGateException {
		// Keeps names in first-seen order. The charsets come from the first row of each name.
		Map<String, CustomCharMapping> byName = new LinkedHashMap<String, CustomCharMapping>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("SELECT NAME, SRC_CHARSET, DEST_CHARSET, SRC_BYTES, DEST_BYTES FROM bg_custom_char_mappings "
					+ "WHERE ACCOUNT_NAME = ? ORDER BY SEQ");
			ps.setString(1, accountName);
			rs = ps.executeQuery();
			while (rs.next()) {
				String name = rs.getString("NAME");
				CustomCharMapping ccm = byName.get(name);
				if (ccm == null) {
					ccm = new CustomCharMapping();
					ccm.setName(name);
					ccm.setSrcCharset(rs.getString("SRC_CHARSET"));
					ccm.setDestCharset(rs.getString("DEST_CHARSET"));
					byName.put(name, ccm);
				}
				String src = rs.getString("SRC_BYTES");
				// Without details, only names and charsets are filled in.
				if (withDetails && src != null) {
					ccm.addDetail(GeneralUtil.getBytesFromHex(src), GeneralUtil.getBytesFromHex(rs.getString("DEST_BYTES")));
				}
			}
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
		return new ArrayList<CustomCharMapping>(byName.values());
	}
}
