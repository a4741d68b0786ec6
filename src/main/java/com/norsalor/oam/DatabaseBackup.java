package com.norsalor.oam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The database backups of the system schedules. "Database Backup Transaction Tables" writes the
 * previous day's transactions (bg_transactions with their items and links), "Database Backup Current
 * Transaction Tables" today's so far, as SQL statements in DB_BACKUP_ACTIVE_TRANS_LOCATION/yyyy/
 * bg_transactions_yyMMdd.zip: the files the restore page lists and BridgegatePersister.executeBackupScript
 * restores. Backups older than the active retention days move to DB_BACKUP_HISTORY_TRANS_LOCATION,
 * those older than the historical retention days are deleted. "Database Backup Administrative Tables"
 * writes all other tables to backup/admin/bg_admin_yyMMdd_HHmmss.zip under the server root.
 */
public class DatabaseBackup {

	public static final String TRANSACTIONS_SCHEDULE = "Database Backup Transaction Tables";
	static final List<String> TRANSACTION_TABLES = Arrays.asList("bg_transactions", "bg_wf_items", "bg_transaction_links");
	private static final String DAY_TRANSACTIONS = "SELECT TRANS_ID FROM bg_transactions WHERE BEGIN_TIME >= ? AND BEGIN_TIME < ?";
	private static final long DAY = 86400000L;

	/**
	 * Runs the backup of the system schedule: the administrative tables, today's ("Current") or the
	 * previous day's transactions. Never throws: a failure is logged and its message returned.
	 */
	public String execute(String scheduleName) {
		try {
			if (scheduleName.contains("Administrative")) return backupAdministrativeTables();
			return backupTransactions(scheduleName.contains("Current") ? 0 : 1);
		} catch (IOException | SQLException | RuntimeException e) {
			Log.error(getClass(), scheduleName + " failed: " + e.getMessage(), e);
			return LocalizedText.getLocalizedString("ERR_DATABASE_BACKUP_SCRIPT_ERROR_") + e.getMessage();
		}
	}

	/** Backs up the transactions of the day daysBack days before today (0: today so far); the status text. */
	public String backupTransactions(int daysBack) throws IOException, SQLException {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DAY_OF_MONTH, -daysBack);
		Timestamp from = new Timestamp(day.getTimeInMillis());
		Timestamp to = new Timestamp(day.getTimeInMillis() + DAY);
		BridgeGateController bgc = BridgeGateController.getInstance();
		String name = "bg_transactions_" + new SimpleDateFormat("yyMMdd").format(from);
		File zip = new File(bgc.getDbBackUpActiveTransLoc() + File.separator + new SimpleDateFormat("yyyy").format(from), name + ".zip");
		int rows;
		try (Connection conn = DBPool.getConnection(); Writer w = zipWriter(zip, name + ".sql")) {
			rows = dump(conn, w, "bg_transactions", "WHERE BEGIN_TIME >= ? AND BEGIN_TIME < ?", from, to);
			rows += dump(conn, w, "bg_wf_items", "WHERE TRANS_ID IN (" + DAY_TRANSACTIONS + ")", from, to);
			rows += dump(conn, w, "bg_transaction_links", "WHERE TRANS_ROOT_ID IN (" + DAY_TRANSACTIONS + ")", from, to);
		}
		BridgegatePersister bp = BridgegatePersister.getInstance();
		if (bp.getBackupHistoryByFileName(zip.getName()) == null) {
			bp.addEntryinControlTable(new SimpleDateFormat("yyyy-MM-dd").format(from), zip);
		}
		moveAndDeleteOldBackups(bgc);
		return "Transaction backup " + zip + ": " + rows + " rows";
	}

	/** Backs up every table but the transaction tables; the status text. */
	public String backupAdministrativeTables() throws IOException, SQLException {
		String name = "bg_admin_" + new SimpleDateFormat("yyMMdd_HHmmss").format(new Date());
		File zip = new File(BridgeGateController.getRootDir() + File.separator + "backup" + File.separator + "admin", name + ".zip");
		int rows = 0;
		try (Connection conn = DBPool.getConnection(); Writer w = zipWriter(zip, name + ".sql")) {
			List<String> tables = new ArrayList<String>();
			try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, "%", new String[] { "TABLE" })) {
				while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
			}
			for (String table : tables) {
				if (!TRANSACTION_TABLES.contains(table.toLowerCase())) rows += dump(conn, w, table, "");
			}
		}
		return "Administrative backup " + zip + ": " + rows + " rows";
	}

	private static Writer zipWriter(File zip, String entry) throws IOException {
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry(entry));
		return new OutputStreamWriter(out, StandardCharsets.UTF_8);
	}

	/** Writes the rows of the table the condition selects as REPLACE statements, one a line; the row count. */
	private static int dump(Connection conn, Writer w, String table, String where, Object... values) throws SQLException, IOException {
		int n = 0;
		try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM `" + table + "` " + where)) {
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				StringBuilder cols = new StringBuilder();
				for (int i = 1; i <= md.getColumnCount(); i++) cols.append(i > 1 ? ", `" : "`").append(md.getColumnName(i)).append('`');
				while (rs.next()) {
					StringBuilder sql = new StringBuilder("REPLACE INTO `").append(table).append("` (").append(cols).append(") VALUES (");
					for (int i = 1; i <= md.getColumnCount(); i++) {
						Object v = rs.getObject(i);
						sql.append(i > 1 ? ", " : "");
						if (v == null) sql.append("NULL");
						else if (v instanceof Number || v instanceof Boolean) sql.append(v);
						else if (v instanceof byte[]) sql.append("X'").append(HexFormat.of().formatHex((byte[]) v)).append('\'');
						else sql.append('\'').append(rs.getString(i).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
								.replace("\0", "\\0")).append('\'');
					}
					w.write(sql.append(");\n").toString());
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Moves the transaction backups of days past the active retention to the history folder (by
	 * year) and deletes those past the historical retention, as the backup schedule sets them.
	 */
	private static void moveAndDeleteOldBackups(BridgeGateController bgc) {
		int historicalDays = -1;
		try {
			for (Schedule s : BridgegatePersister.getInstance().getSystemSchedules()) {
				if (TRANSACTIONS_SCHEDULE.equals(s.getName())) {
					if (s.getActiveTransRetentionDays() > -1) bgc.setDbActiveRetentionPeriod("" + s.getActiveTransRetentionDays());
					historicalDays = s.getHistoricalTransRetentionDays();
				}
			}
		} catch (Exception e) {
			Log.warn(DatabaseBackup.class, "The backup schedule could not be read: " + e.getMessage());
		}
		long activeBefore = System.currentTimeMillis() - Long.parseLong(bgc.getDbActiveRetentionPeriod()) * DAY;
		for (File f : backups(bgc.getDbBackUpActiveTransLoc())) {
			Date day = dayOf(f);
			if (day != null && day.getTime() < activeBefore) {
				File to = new File(bgc.getDbBackUpHistoryTransLoc() + File.separator + new SimpleDateFormat("yyyy").format(day), f.getName());
				to.getParentFile().mkdirs();
				try (Connection conn = DBPool.getConnection();
						PreparedStatement ps = conn.prepareStatement("UPDATE bg_trans_backup_history SET FILE_LOCATION = ? WHERE FILE_NAME = ?")) {
					Files.move(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
					ps.setString(1, to.getParent());
					ps.setString(2, f.getName());
					ps.executeUpdate();
				} catch (IOException | SQLException e) {
					Log.error(DatabaseBackup.class, "Backup " + f + " could not be moved to " + to + ": " + e.getMessage());
				}
			}
		}
		if (historicalDays > -1) {
			for (File f : backups(bgc.getDbBackUpHistoryTransLoc())) {
				Date day = dayOf(f);
				if (day != null && day.getTime() < System.currentTimeMillis() - historicalDays * DAY && !f.delete()) {
					Log.error(DatabaseBackup.class, "Backup " + f + " could not be deleted");
				}
			}
		}
	}

	private static List<File> backups(String root) {
		List<File> l = new ArrayList<File>();
		File[] years = new File(root).listFiles(File::isDirectory);
		for (File year : years == null ? new File[0] : years) {
			File[] files = year.listFiles((d, n) -> n.startsWith("bg_transactions_"));
			if (files != null) l.addAll(Arrays.asList(files));
		}
		return l;
	}

	/** The day of the transactions a backup holds, from its name (bg_transactions_yyMMdd); null when none. */
	private static Date dayOf(File f) {
		String n = f.getName().replaceFirst("\\..*$", "");
		try {
			return new SimpleDateFormat("yyMMdd").parse(n.substring(n.lastIndexOf('_') + 1));
		} catch (ParseException e) {
			return null;
		}
	}
}
