/*
 * Keeps the database side of the cloud file area: one row per file in bg_cloud_file, an activity
 * log in bg_cloud_history, share links in bg_cloud_share_link and the portal look in
 * bg_cloud_branding, all reached through connections from DBPool. The logging entry points
 * (logFileActivity, logCloudHistory, deleteFile, logRTPActivity) first resolve a file ID, mostly
 * through addCloudFileIfNonExistent, which reuses the newest active row for a filename and
 * normalized directory or inserts one, and then append a history row for that ID. File rows are
 * never removed: deletes, replacements and workflow processing set STATUS to FILE_DELETE, and the
 * active-only lookups skip such rows, so the next log for the same name gets a fresh row.
 * Share-link queries join links to their files, and expiredLinksFilesCleanup deletes the files
 * and/or links of links downloaded before yesterday, as each link's flags ask. A single lazily
 * built instance from getInstance is shared by callers and by the static helpers.
 */
package com.norsalor.bridgegate.db;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.cloud.CloudFile;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudFileLink;
import com.norsalor.bridgegate.cloud.CloudHistoryItem;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedDataType;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.db.managed.values.IntValue;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.security.AES;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * closeDBObjects and quote, called below but not declared here, come from the DBUtils side of this
 * class.
 */
public class CloudPersister extends DBUtils {
	private static final long serialVersionUID = 1L;

	// File activity types
	public static final String FILE_UPLOAD = "FILE_UPLOAD";
	public static final String FILE_DOWNLOAD = "FILE_DOWNLOAD";
	public static final String FILE_RENAME = "FILE_RENAME";
	/**
	 * FILE_DELETE is also the value written to bg_cloud_file.STATUS; every active-only query below
	 * compares STATUS against it to hide deleted or replaced files.
	 */
	public static final String FILE_DELETE = "FILE_DELETE"; // Aka file deleted
	public static final String FILE_REPLACE = "FILE_REPLACE";
	public static final String SEND_LINK = "SEND_LINK";
	/**
	 * Written by logRTPActivity; logFileActivity looks for it in an older file's history and skips
	 * the FILE_REPLACE entry when it is present.
	 */
	public static final String REALTIME_PROCESS = "REALTIME_PROCESS";
	public static final String DELETE_LINK = "DELETE_LINK";

	/**
	 * Used by addDate when times are wanted; the result carries minutes, so addDate drops its
	 * suffix in that case.
	 */
	private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Used by addDate for day-only ranges; addDate then appends a start-of-day or end-of-day time
	 * to the formatted day.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

	BridgeGateController bg = BridgeGateController.getInstance();

	/**
	 * Private so the only way in is getInstance, which keeps one shared instance.
	 */
	private CloudPersister() {
		super();
	}

	/**
	 * Holds the instance built on the first getInstance call; stays null while construction keeps
	 * failing.
	 */
	private static CloudPersister cloudHistoryPersister = null;

	/**
	 * Builds the instance on first use and returns the same one afterwards. If the constructor
	 * throws, the error is logged, null is returned, and the next call tries again.
	 */
	public static CloudPersister getInstance() {
		if (cloudHistoryPersister == null) {
			try {
				cloudHistoryPersister = new CloudPersister();
			} catch (Exception e) {
				Log.error(CloudPersister.class, " getInstance() Exception:" + e.getMessage());
			}
		}
		return cloudHistoryPersister;
	}

	/**
	 * Returns the ID of the newest active row (STATUS null or not FILE_DELETE) with this filename
	 * and normalized directory, inserting a new row when none exists. The size for the new row is
	 * read by CloudFilePersister.getFileSize from the path as given, while the lookup and the
	 * insert use the normalized path. Because deleted rows are skipped, a file whose rows are all
	 * marked FILE_DELETE gets a new row and a new ID, which is how a re-upload after a delete
	 * starts a fresh record.
	 */
	public String addCloudFileIfNonExistent(String filePath, String fileName, String account, String userName) {

		String fileID = null;
		String normalizedPath = FileUtil.makePathConsistant(filePath);
		CloudFile cf = getCloudFileByInfo(userName, fileName, normalizedPath, null, true);

		// A row found with a null or empty ID counts as no match, so an insert follows.
		if ((cf != null) && (!Strings.isNullOrEmpty(cf.getFileID())))
			fileID = cf.getFileID();

		if (Strings.isNullOrEmpty(fileID))
			fileID = insertCloudFile(fileName, normalizedPath, CloudFilePersister.getFileSize(filePath, fileName),
					account, userName);
		return fileID;
	}

	/**
	 * Writes one history entry for the first item of hist's history list and returns the file ID
	 * it was logged under. The list must hold at least one item; later items are ignored. Uploads
	 * always resolve the ID again: an active row with the same name is marked FILE_DELETE and a
	 * new row is inserted. Other actions touch bg_cloud_file only when hist carries no ID: a
	 * rename makes sure a row exists under the old name and then renames it, and a delete makes
	 * sure a row exists and marks it. When the first item is null nothing is written and hist's ID
	 * is returned unchanged.
	 */
	public String logFileActivity(CloudFileHistory hist, String userName) {

		// Directory may already contain user root. If not, must add it!
		String path;
		// The directory in hist is either already rooted or relative to the user's root, which
		// CloudFilePersister prefixes in the second case so lookups match stored directories.
		if (hist.isDirectoryIncludesUserRoot())
			path = hist.getDirectory();
		else
			path = CloudFilePersister
					.getUserRootIncludingCurrentDirectory(CloudFilePersister.getUserRoot(userName), hist.getDirectory());

		// Only this item is logged; its action picks the branch below.
		CloudHistoryItem itm = hist.getCloudHistoryList().get(0);

		// This will let the file record to be added again if being uploaded after being deleted (status=delete) 
		if (itm != null) {
			// Runs even when hist already has a file ID, so an upload always ends on the newest
			// row for the path.
			if (FILE_UPLOAD.equals(itm.getAction())) {
				// On file upload action with existing filename, set status on both existing (older) file and new file.  The 
				// existing file's status will be set FILE_DELETE and also will log a status of FILE_REPLACE. 
				
				CloudFile cf = getCloudFileByInfo(userName, hist.getFilename(), path, null, true);
				if ((cf != null) && (!Strings.isNullOrEmpty(cf.getFileID()))) { 
					
					// There was an existing cloud file, need to replace it. Do not need to delete the database record, but need to 
					// mark it with a file status = delete.

					CloudFileHistory existingFilesCh = new CloudFileHistory(); 
					// A bare history object with just the ID is enough for fillinHistoryItems,
					// which loads every stored item of the old file.
					existingFilesCh.setFileID(cf.getFileID());
					fillinHistoryItems(existingFilesCh);
					// Example: an older file whose history already holds a REALTIME_PROCESS entry
					// gets no FILE_REPLACE entry, but it is still marked FILE_DELETE below.
					if (!existingFilesCh.hasActionOfType(REALTIME_PROCESS)) { 
						// Files already processed by a workflow are not logged as replaced
						insertHistory(hist.getAccount(), itm.getSourceUser(), cf.getFileID(), itm.getActionUser(), FILE_REPLACE, itm.getIpaddress(),
							itm.getProtocal(), "File Replaced", null);
					}
					// The old row must be marked before addCloudFileIfNonExistent runs; its lookup
					// is active-only, so it then misses this row and inserts a new one. With the
					// order reversed, the upload would be logged against the replaced row.
					updateFileStatus(cf.getFileID(), FILE_DELETE);
				}
				// The existing file should already be in the db. If not, make sure we add it. 
				hist.setFileID(addCloudFileIfNonExistent(path, hist.getFilename(), hist.getAccount(), hist.getUser()));
			}

			else if (hist.getFileID() == null) {
				// FileId was not known, update the db with the file from the path
				if (FILE_RENAME.equals(itm.getAction())) {
					// Make sure both the Directory and rename from was already in the database 
					hist.setFileID(addCloudFileIfNonExistent(path, hist.getRenameFrom(), hist.getAccount(), hist.getUser()));
					// Once the file is in the database, can just update the filename
					updateFileName(hist.getFileID(), hist.getFilename());
				}
				else if (FILE_DELETE.equals(itm.getAction())) {
					// Make sure the record is added in the database 
					hist.setFileID(addCloudFileIfNonExistent(path, hist.getFilename(), hist.getAccount(), hist.getUser()));
					// The row found or just inserted is marked deleted, so later active lookups
					// for this name start a new row.
					updateFileStatus(hist.getFileID(), FILE_DELETE);
				}
				else { 
					// Use the file if it is already in the database 
					hist.setFileID(addCloudFileIfNonExistent(path, hist.getFilename(), hist.getAccount(), hist.getUser()));
				}

			}

			// The entry uses hist's file ID as resolved above, or the caller's ID for non-upload
			// actions; the item's own transaction ID is passed through.
			insertHistory(hist.getAccount(), itm.getSourceUser(), hist.getFileID(), itm.getActionUser(), itm.getAction(), itm
					.getIpaddress(), itm.getProtocal(), itm.getDescription(), itm.getTransactionId());

		}
		// Null only when hist had no ID and the first item was null.
		return hist.getFileID();
	}

	/**
	 * Strips the FTP user's root from the full FTP path, so that activity history paths match the directory and
	 * file paths of the FTP activity.
	 * 
	 * @param path
	 *            - full FTP path
	 * @param userRootDir
	 *            - FTP user root directory
	 * @return the path relative to the user root
	 */
	public static String getRootStrippedFTPPath(String path, String userRootDir) {
		// A null path yields an empty result; otherwise the path is normalized before the root is
		// searched for in it.
		String rootStrippedPath = path != null ? FileUtil.makePathConsistant(path) : "";
		try {
			if (path != null) {

				// A null root becomes an empty string and then "/", so everything up to and
				// including the first slash of the path is removed.
				String userRootPath = userRootDir != null ? FileUtil.makePathConsistant(userRootDir) : "";

				// Need to compare the root path with a "/" appended to it
				if (!userRootPath.endsWith("/"))
					userRootPath += "/";

				// The root is searched anywhere in the path and the text after its first
				// occurrence is kept. Example, with both values left unchanged by normalization:
				// path "ftp/alice/in" and root "ftp" give key "ftp/", and the result is
				// "alice/in"; the appended slash stops "ftp" from matching inside "ftpx/alice".
				if (rootStrippedPath.contains(userRootPath))
					rootStrippedPath = rootStrippedPath.substring(rootStrippedPath.indexOf(userRootPath) + userRootPath.length());
			}

		}
		catch (Exception ex) {
			// Errors are only logged at debug level; the normalized path is returned as it stood.
			Log.debug(CloudPersister.class, "getRootStrippedFTPPath() error:" + ex.getMessage(), ex);
		}

		return rootStrippedPath;
	}

	/**
	 * Logs that a workflow processed a file: the file is found if needed, marked FILE_DELETE, and
	 * a REALTIME_PROCESS entry carrying transID is written. A null hist does nothing; when no file
	 * row can be found nothing is written. The first item of hist is changed in place (action,
	 * description, IP address), so the caller sees those values afterwards.
	 */
	public void logRTPActivity(CloudFileHistory hist, String keyName, String transID) {

		if (hist == null)
			return;

		// Read before the null check below; the list must hold at least one item.
		CloudHistoryItem itm = hist.getCloudHistoryList().get(0);

		if (hist.getFileID() == null) {

			// The stored directory is matched against the FTP path with the controller's
			// ftpUserRoot stripped off.
			String rootStripedPath = CloudPersister.getRootStrippedFTPPath(hist.getDirectory(), BridgeGateController
					.getInstance().ftpUserRoot);

			// Active files only; the filename goes through LIKE, so "*" (converted to "%"), "%"
			// and "_" all act as wildcards, and the newest match wins.
			CloudFile cf = getCloudFileByFilename(rootStripedPath, hist.getFilename(), true);
			if (cf != null)
				hist.setFileID(cf.getFileID());
		}

		if (itm != null) {

			if (hist.getFileID() != null) {

				// keyName only feeds the description text.
				itm.setDescription("File processed by Workflow " + keyName);
				// The address recorded is the one from the proxy server load stats, not the
				// client's.
				itm.setIpaddress(BridgeGateController.getInstance().getProxyServerLoadStats().getIpAddress());
				itm.setAction(REALTIME_PROCESS);
				// The file is marked deleted before its history entry is written, the same order
				// logFileActivity uses for replaced files.
				CloudPersister.getInstance().updateFileStatus(hist.getFileID(), FILE_DELETE);
				insertHistory(hist.getAccount(), itm.getSourceUser(), hist.getFileID(), itm.getActionUser(), itm
						.getAction(), itm.getIpaddress(), itm.getProtocal(), itm.getDescription(), transID);
			}
		}
	}

	/**
	 * Inserts a file row stamped with the current time and returns its generated ID as a string.
	 * Any failure is logged and rethrown as BridgeGateException, which is unchecked since the
	 * method declares no throws.
	 */
	private String insertCloudFile(final String filename, final String directory, final long size,
			final String accountId, final String userId) {
		try {
			return DBPool.with(new ManagedConnection<String>() {

				// Both statements run in this one callback so they share a connection.
				@Override
				public String process(Connection conn) throws SQLException {

					// Create file record in database
					new ManagedStatement(
							"INSERT INTO bg_cloud_file (FILENAME, DIRECTORY, SIZE, ACCOUNT, SOURCE_USER, BG_TIMESTAMP) VALUES (?, ?, ?, ?,"
									+ "?, ?)",
							ImmutableList.of(
									ManagedValueFactory.stringVal(filename),
									ManagedValueFactory.stringVal(FileUtil.makePathConsistant(directory)),
									ManagedValueFactory.longVal(size),
									ManagedValueFactory.stringVal(accountId),
									ManagedValueFactory.stringVal(userId),
									ManagedValueFactory.timestampVal(System.currentTimeMillis()))).executeUpdate(conn);

					// Retrieve the ID that was generated
					return new ManagedStatement("SELECT last_insert_id() as ID")
							.executeQuery(conn, new ManagedResultSet<String>() {

								// last_insert_id() is per connection, so it returns the ID
								// generated by the INSERT just run on this same connection, not
								// one from another thread's insert.
								@Override
								public String process(ResultSet rs) throws SQLException {
									rs.next();
									return rs.getString("ID");
								}
							});
				}
			});
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Logging new Cloud File History Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Appends one row to bg_cloud_history. Failures are only logged, never rethrown, so a caller's
	 * file operation still completes when its history row cannot be written. ACTION_DATE and
	 * BG_TIMESTAMP are both set from the clock at insert time; the transaction ID string is bound
	 * through longVal.
	 */
	public void insertHistory(final String account, final String user, final String fileID, final String actionUser,
			final String action, final String ipAddress, final String protocol, final String descr,
			final String transID) {
		Connection conn = null;
		try {
			DBPool.with(new ManagedConnection<Void>() {

				@Override
				public Void process(Connection conn) throws SQLException {
					// Create history records in database
					new ManagedStatement(
							"INSERT INTO bg_cloud_history (ACCOUNT, SOURCE_USER, CLOUD_FILE_ID, ACTION_USER, ACTION, "
									+ "IP_ADDRESS, PROTOCAL,  DESCRIPTION, TRANSACTION_ID, ACTION_DATE,"
									+ "BG_TIMESTAMP) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)", ImmutableList.of(
									ManagedValueFactory.stringVal(account),
									ManagedValueFactory.stringVal(user),
									ManagedValueFactory.stringVal(fileID),
									ManagedValueFactory.stringVal(actionUser),
									ManagedValueFactory.stringVal(action),
									ManagedValueFactory.stringVal(ipAddress),
									ManagedValueFactory.stringVal(protocol),
									ManagedValueFactory.stringVal(descr),
									ManagedValueFactory.longVal(transID),
									ManagedValueFactory.timestampVal(System.currentTimeMillis()),
									ManagedValueFactory.timestampVal(System.currentTimeMillis())))
							.executeUpdate(conn);

					return null;
				}
			});
		} catch (Exception e) {
			Log.exception(this.getClass(), e);

		}
	}
	
	/**
	 * Returns the file's history, with header fields copied from the given CloudFile and one item
	 * per bg_cloud_history row matching both the file ID and the user's name. The query has no
	 * ORDER BY, so items come in whatever order the database returns. Any failure is logged and
	 * yields null rather than an exception.
	 */
	public CloudFileHistory getCloudFileHistory(final CloudFile file, final User user) {
		try {
			return DBPool.with(new ManagedConnection<CloudFileHistory>() {

				@Override
				public CloudFileHistory process(Connection conn) throws SQLException {
					return new ManagedStatement(
							"SELECT ID, ACCOUNT, SOURCE_USER, \n"
							+ "  ACTION_USER, IP_ADDRESS, PROTOCAL, \n"
							+ "  DESCRIPTION, ACTION, ACTION_DATE, \n"
							+ "  TRANSACTION_ID \n"
							+ "  FROM bg_cloud_history \n"
							+ "  WHERE CLOUD_FILE_ID=? AND SOURCE_USER=?;",
							ImmutableList.of(
									ManagedValueFactory.stringVal(file.getFileID()),
									ManagedValueFactory.stringVal(user.getUserName()))).
							executeQuery(conn, new ManagedResultSet<CloudFileHistory>() {
	
								@Override
								public CloudFileHistory process(ResultSet rs) throws SQLException {
									CloudFileHistory history = new CloudFileHistory();
									history.setFileID(file.getFileID());
									// The size string is parsed only when it is a whole number;
									// otherwise the size is left unset instead of throwing
									// NumberFormatException.
									if (file.getSize() != null && TextUtil.isIntegralNumeric(file.getSize()))
										history.setSize(Long.parseLong(file.getSize()));
									history.setCreateTime(file.getCreateTime());
									history.setFilename(file.getFilename());
									history.setDirectory(file.getDirectory());
									history.setAccount(file.getAccount());
									history.setUser(file.getUser());
									
									while (rs.next()) {
										CloudHistoryItem ci = new CloudHistoryItem();
										ci.setAccount(rs.getString("ACCOUNT"));
										ci.setSourceUser(rs.getString("SOURCE_USER"));
										ci.setActionUser(rs.getString("ACTION_USER"));
										ci.setIpaddress(rs.getString("IP_ADDRESS"));
										ci.setProtocal(rs.getString("PROTOCAL"));
										ci.setDescription(rs.getString("DESCRIPTION"));
										ci.setAction(rs.getString("ACTION"));
										ci.setActionDate(rs.getTimestamp("ACTION_DATE"));
										ci.setTransactionId(rs.getString("TRANSACTION_ID"));
										history.addCloudHistory(ci);
									}
									return history;
								}
							});
				}
			});
		} catch(Exception e) {
			Log.info(getClass(), "Could not retrieve file history for " + file);
			Log.debug(getClass(), e);
			return null;
		}
	}

	/**
	 * Lists a user's files, each with its history, from a join of files and history rows,
	 * optionally limited to one directory. A non-empty activityFilter is read by position at
	 * indexes 0 to 6 (file ID, filename part, action, protocol, transaction ID, start day, end
	 * day), so it needs seven entries, null or empty to skip one. Any error is logged and the
	 * files built so far are returned.
	 */
	public List<CloudFileHistory> getActivityHistory(String account, String user, String directory,
			List<String> activityFilter) throws BridgeGateException {
		Connection conn = null;
		List<CloudFileHistory> list = new ArrayList<CloudFileHistory>();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Get a db connection from the connection pool
			conn = DBPool.getConnection();
			// The select list repeats file columns on every row; the loop below uses them only on
			// the first row of each file.
			StringBuilder query = new StringBuilder("SELECT f.ID, f.SIZE,f.BG_TIMESTAMP as CREATETIME, "
					+ "f.FILENAME, f.DIRECTORY, f.ACCOUNT, h.SOURCE_USER, ACTION_USER, ACTION, IP_ADDRESS, PROTOCAL, "
					+ " DESCRIPTION, ACTION_DATE, STATUS, TRANSACTION_ID FROM ");

			query.append("bg_cloud_file f, bg_cloud_history h WHERE f.ID = h.CLOUD_FILE_ID");

			// Values bound to the statement in the order of their placeholders
			List<String> params = new ArrayList<String>();
			query.append(" AND f.SOURCE_USER=? ");
			params.add(user);
			if ((directory != null) && (directory.length() != 0)) {
				query.append(" AND f.DIRECTORY=? ");
				params.add(FileUtil.makePathConsistant(directory));
			}


			boolean filterUsedAgainstHistorytable = false;
			// A null or empty filter list applies no filters beyond user and directory.
			if ((activityFilter != null) && (!activityFilter.isEmpty())) {

				// Process filters...
				if (activityFilter.get(0) != null && !activityFilter.get(0).isEmpty()) {
					query.append(" AND f.ID=? ");
					params.add(activityFilter.get(0));
				}
				if (activityFilter.get(1) != null && !activityFilter.get(1).isEmpty()) {
					query.append(" AND f.FILENAME LIKE ? ");
					// Wrapped in "%" so the text matches anywhere in the filename; "%" or "_"
					// inside the text also act as wildcards.
					params.add("%" + activityFilter.get(1) + "%");
				}
				if (activityFilter.get(2) != null && !activityFilter.get(2).isEmpty()) {
					query.append(" AND ACTION=? ");
					params.add(activityFilter.get(2));
					// Conditions on history columns shrink the joined rows to the matching history
					// items only; the flag makes the loop reload each matched file's full history
					// instead.
					filterUsedAgainstHistorytable = true;
				}
				if (activityFilter.get(3) != null && !activityFilter.get(3).isEmpty()) {
					query.append(" AND PROTOCAL=? ");
					params.add(activityFilter.get(3));
					filterUsedAgainstHistorytable = true;
				}
				if (activityFilter.get(4) != null && !activityFilter.get(4).isEmpty()) {
					query.append(" AND TRANSACTION_ID=? ");
					params.add(activityFilter.get(4));
					filterUsedAgainstHistorytable = true;
				}

				Date startDate = null;
				if (activityFilter.get(5) != null && !activityFilter.get(5).isEmpty()) {
					// Start and end days are parsed by DateUtil.convertDateMMDDYYYY and compared
					// against f.BG_TIMESTAMP, the file row's creation time, not the action date.
					startDate = DateUtil.convertDateMMDDYYYY(activityFilter.get(5));
				}

				Date endDate = null;
				if (activityFilter.get(6) != null && !activityFilter.get(6).isEmpty()) {
					endDate = DateUtil.convertDateMMDDYYYY(activityFilter.get(6));
				}

				// Dates are written into the SQL as quoted literals by addDate, not bound, so they
				// add no entries to params.
				if ((startDate != null) || (endDate != null)) {
					if ((startDate != null) && (endDate == null)) {
						// A start day alone runs to the end of today.
						endDate = new Date();
						query = getStartAndEndDateForQuery(query, "f.BG_TIMESTAMP", startDate, endDate, true);
					}
					else if ((startDate == null) && (endDate != null)) {
						// An end day alone only bounds from above; addDate changes query in place,
						// so its return value is not needed.
						addDate(query, endDate, true, " AND f.BG_TIMESTAMP < ", " 23:59:59 ");
					}
					else
						query = getStartAndEndDateForQuery(query, "f.BG_TIMESTAMP", startDate, endDate, true);
				}
			}

			// f.ID comes first so all rows of one file are adjacent, which the grouping below
			// depends on; h.ID DESC lists a file's newest history item first.
			query.append(" order by f.ID, f.FILENAME, h.ID DESC");

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			// JDBC parameters are 1-based, hence i + 1.
			for (int i = 0; i < params.size(); i++)
				stmt.setString(i + 1, params.get(i));

			rs = stmt.executeQuery();

			CloudFileHistory ch = new CloudFileHistory();
			String lastFileID = null;
			// A new CloudFileHistory starts whenever the ID differs from the previous row's.
			while (rs.next()) { // Each row is one history item; rows are grouped by file
				if ((lastFileID == null) || (!lastFileID.equals(rs.getString("ID")))) {
					ch = new CloudFileHistory();

					lastFileID = rs.getString("ID");
					ch.setFileID(lastFileID);
					ch.setSize(rs.getLong("SIZE"));
					ch.setCreateTime(rs.getTimestamp("CREATETIME"));
					ch.setFilename(rs.getString("FILENAME"));
					ch.setDirectory(rs.getString("DIRECTORY"));
					ch.setAccount(rs.getString("ACCOUNT"));
					ch.setUser(rs.getString("SOURCE_USER"));
					ch.setStatus(rs.getString("STATUS"));
					list.add(ch);
					// Example: with an action filter of FILE_DOWNLOAD, a file with an upload and a
					// download yields one joined row, and this call adds both items.
					if (filterUsedAgainstHistorytable)
						fillinHistoryItems(ch);
				}
				// Without history filters, each joined row is itself one history item of the
				// current file.
				if (!filterUsedAgainstHistorytable) {
					CloudHistoryItem ci = new CloudHistoryItem();
					ci.setAccount(rs.getString("ACCOUNT"));
					ci.setSourceUser(rs.getString("SOURCE_USER"));
					ci.setActionUser(rs.getString("ACTION_USER"));
					ci.setIpaddress(rs.getString("IP_ADDRESS"));
					ci.setProtocal(rs.getString("PROTOCAL"));
					ci.setDescription(rs.getString("DESCRIPTION"));
					ci.setAction(rs.getString("ACTION"));
					ci.setActionDate(rs.getTimestamp("ACTION_DATE"));
					ci.setTransactionId(rs.getString("TRANSACTION_ID"));
					ch.addCloudHistory(ci);
				}
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}

		return list;
	}

	/**
	 * Appends every history item stored for ch's file ID to ch, newest ACTION_DATE first. The
	 * select has no ACCOUNT column, so each item takes ch's account. Errors are only logged and
	 * leave ch with the items added so far.
	 */
	private void fillinHistoryItems(CloudFileHistory ch) {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Get a db connection from the connection pool
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("SELECT SOURCE_USER, "
					+ "ACTION_USER, ACTION, IP_ADDRESS, PROTOCAL,  DESCRIPTION, ACTION_DATE, " + "TRANSACTION_ID FROM ");

			query.append("bg_cloud_history WHERE CLOUD_FILE_ID = ?");
			query.append(" order by ACTION_DATE DESC");

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, ch.getFileID());

			rs = stmt.executeQuery();

			while (rs.next()) { // One row per history item of the file
				CloudHistoryItem ci = new CloudHistoryItem();
				ci.setAccount(ch.getAccount());
				ci.setSourceUser(rs.getString("SOURCE_USER"));
				ci.setActionUser(rs.getString("ACTION_USER"));
				ci.setIpaddress(rs.getString("IP_ADDRESS"));
				ci.setProtocal(rs.getString("PROTOCAL"));
				ci.setDescription(rs.getString("DESCRIPTION"));
				ci.setAction(rs.getString("ACTION"));
				ci.setActionDate(rs.getTimestamp("ACTION_DATE"));
				ci.setTransactionId(rs.getString("TRANSACTION_ID"));
				ch.addCloudHistory(ci);
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
	}

	/**
	 * Builds start and end date query based on what is passed in
	 * 
	 * @param query
	 *            - any beginning query with ' AND '
	 * @param column
	 *            - the column name of the date to check
	 * @param start
	 *            - start of range. if null, only end date is considered
	 * @param end
	 *            - end of range. if null, only start date is considered
	 * @param dateOnly
	 *            - if false, use times when searching dates
	 * @return
	 */
	private StringBuilder getStartAndEndDateForQuery(StringBuilder query, String column, Date start, Date end,
			boolean dateOnly) {
		// A null builder starts as " AND ", which the appended clauses then follow.
		if (query == null)
			query = new StringBuilder(" AND ");

		// Example with dateOnly true and column f.BG_TIMESTAMP: the start day adds " AND
		// f.BG_TIMESTAMP >= " plus the quoted day with " 00:00:00"; a null start or end adds
		// nothing.
		addDate(query, start, dateOnly, " AND " + column + " >= ", " 00:00:00 ");
		addDate(query, end, dateOnly, " AND " + column + " < ", " 23:59:59 ");

		return query;
	}

	/**
	 * Appends prefix and the quoted date text to query and returns that same builder; a null date
	 * appends nothing.
	 */
	private StringBuilder addDate(StringBuilder query, Date date, boolean dateOnly, String prefix, String suffix) {
		SimpleDateFormat formatter;

		if (dateOnly)
			formatter = dateFormatter;
		else {
			formatter = dateTimeFormatter;
			// The minute-precision format already carries a time, so the day-boundary suffix is
			// dropped.
			suffix = "";
		}

		if (date != null) {
			query.append(prefix);
			query.append(quote(formatter.format(date) + suffix));
		}

		return query;
	}

	/**
	 * Stamps DOWNLOADED_ON with the database clock for this file and link, but only while it is
	 * still null, so the first download time is kept and later calls change nothing.
	 * getShareLinksExpiredBeforeMidnightYesterday reads this column to find links due for cleanup.
	 * Errors are rethrown as BridgeGateException; a failure to close the connection is only
	 * logged.
	 */
	public void updateShareLinkDownloadedOn(final String fileID, final String link) {
		Connection conn = null;
		try {
			conn = DBPool.getConnection();

			new ManagedStatement(
							"UPDATE bg_cloud_share_link SET DOWNLOADED_ON=NOW() WHERE CLOUD_FILE_ID=? AND LINK=? and DOWNLOADED_ON IS NULL",
							ImmutableList.of(ManagedValueFactory.stringVal(fileID), 
									ManagedValueFactory.stringVal(link)))
					.executeUpdate(conn);

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Creating Cloud Share Link Exception:" + e.getMessage(), e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				Log.exception(this.getClass(), e);
			}
		}
	}

	/**
	 * Sets STATUS on one file row. FILE_DELETE hides the row from the active-only lookups, from
	 * getCloudFileListFromLink with activeFilesOnly, and from getFTPQuotaUsed. Errors are rethrown
	 * as BridgeGateException.
	 */
	public void updateFileStatus(final String fileID, final String status) {
		Connection conn = null;
		try {
			conn = DBPool.getConnection();

			new ManagedStatement("UPDATE bg_cloud_file SET status = ? WHERE ID=?", ImmutableList.of(
					ManagedValueFactory.stringVal(status), ManagedValueFactory.stringVal(fileID))).executeUpdate(conn);

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Updating Cloud Status Exception:" + e.getMessage(), e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				Log.exception(this.getClass(), e);
			}
		}
	}

	/**
	 * Renames the row in place, so the file keeps its ID and history; used by logFileActivity for
	 * FILE_RENAME.
	 */
	public void updateFileName(final String fileID, final String filename) {
		Connection conn = null;
		try {
			conn = DBPool.getConnection();

			new ManagedStatement("UPDATE bg_cloud_file SET filename = ? WHERE ID=?", ImmutableList.of(
					ManagedValueFactory.stringVal(filename), ManagedValueFactory.stringVal(fileID))).executeUpdate(conn);

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Updating Cloud Filename Exception:" + e.getMessage(), e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				Log.exception(this.getClass(), e);
			}
		}
	}

	// Returns the newest file matching the given directory and filename patterns; '*' in the filename
	// acts as a wildcard. Result set will be sorted newest first.
	public CloudFile getCloudFileByFilename(String directory, String filename, boolean activeFilesOnly)
			throws BridgeGateException {
		Connection conn = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		CloudFile cf = null;
		try {
			// Only the filename gets "*" turned into "%"; the directory is compared with LIKE as
			// given after normalization.
			filename = TextUtil.replace(filename, "*", "%");

			// Get a db connection from the connection pool
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("SELECT ID, ACCOUNT,SIZE,FILENAME,DIRECTORY FROM ");

			query.append("bg_cloud_file WHERE DIRECTORY like ? and FILENAME like ?");

			// The status is bound as the third parameter, matching the order of placeholders in
			// the query.
			if (activeFilesOnly)
				query.append(" and ( STATUS IS NULL OR STATUS<>?" + " ) ");

			query.append(" ORDER BY ID desc");

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());

			stmt.setString(1, FileUtil.makePathConsistant(directory));
			stmt.setString(2, filename);
			if (activeFilesOnly)
				stmt.setString(3, FILE_DELETE);

			rs = stmt.executeQuery();
			// Only the first row is read; with IDs in descending order that is the most recently
			// inserted match.
			if (rs.next()) {
				cf = new CloudFile();
				cf.setFileID(rs.getString("ID"));
				cf.setAccount(rs.getString("ACCOUNT"));
				cf.setSize(rs.getString("SIZE"));
				cf.setFilename(rs.getString("FILENAME"));
				cf.setDirectory(rs.getString("DIRECTORY"));
			}

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Accessing Cloud getCloudFileByFilename Exception:" + e.getMessage(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}

		return cf;
	}

	/**
	 * Finds the newest file row either by ID, when fileId is non-null, or by exact filename and
	 * normalized directory. userId plays no part in the query and is only copied onto the result,
	 * and the result's filename and directory are the arguments as passed, so they are null after
	 * an ID lookup that passed none. Returns null when nothing matches; errors are rethrown as
	 * BridgeGateException.
	 */
	public CloudFile getCloudFileByInfo(String userId, String filename, String directory, String fileId, boolean active)
			throws BridgeGateException {
		Connection conn = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		CloudFile cf = null;
		try {
			// Get a db connection from the connection pool
			conn = DBPool.getConnection();

			StringBuilder query = new StringBuilder("SELECT ID,SIZE,ACCOUNT,BG_TIMESTAMP FROM bg_cloud_file");
			// A given fileId takes precedence; filename and directory are then not matched.
			if (fileId != null)
				query.append(" WHERE ID= ? ");
			else {
				query.append(" WHERE FILENAME= ? ");
				query.append(" AND DIRECTORY= ? ");
			}

			// Rows marked FILE_DELETE are skipped, which is what lets addCloudFileIfNonExistent
			// insert a fresh row after a delete.
			if (active)
				query.append(" AND ( STATUS IS NULL OR STATUS<>'" + FILE_DELETE + "' ) ");

			query.append(" ORDER BY ID desc");// Order so most recent is first

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			// The binds mirror the branch above: one parameter for an ID lookup, two for name and
			// directory.
			if (fileId != null)
				stmt.setString(1, fileId);
			else {
				stmt.setString(1, filename);
				stmt.setString(2, FileUtil.makePathConsistant(directory));
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				cf = new CloudFile();
				cf.setFileID(rs.getString("ID"));
				cf.setSize(rs.getString("SIZE"));
				cf.setAccount(rs.getString("ACCOUNT"));
				cf.setUser(userId);
				cf.setFilename(filename);
				cf.setDirectory(directory);
				cf.setCreateTime(rs.getTimestamp("BG_TIMESTAMP"));
			}

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Accessing Cloud Link Exception:" + e.getMessage(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}

		return cf;
	}

	/**
	 * Looks a row up by ID alone, with no status filter, so a row marked FILE_DELETE is returned
	 * too; the name, directory, user and account on the result come from that row. Returns null
	 * when no row has the ID.
	 */
	public CloudFile getCloudFileByFileId(String userId, String filename, String directory, String fileId)
			throws BridgeGateException {
		Connection conn = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		CloudFile cf = null;
		try {
			// Get a db connection from the connection pool
			conn = DBPool.getConnection();

			StringBuilder query = new StringBuilder("SELECT ID, FILENAME, DIRECTORY, "
					+ "SIZE, STATUS, DELETE_FILE_ON, SOURCE_USER, ACCOUNT, BG_TIMESTAMP");
			query.append(" FROM bg_cloud_file");
			query.append(" WHERE ID= ? ");

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, fileId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				cf = new CloudFile();
				cf.setFileID(rs.getString("ID"));
				cf.setFilename(rs.getString("FILENAME"));
				cf.setDirectory(rs.getString("DIRECTORY"));
				cf.setSize(rs.getString("SIZE"));
				cf.setUser(rs.getString("SOURCE_USER"));
				cf.setAccount(rs.getString("ACCOUNT"));
				cf.setCreateTime(rs.getTimestamp("BG_TIMESTAMP"));
			}

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Accessing Cloud Link Exception:" + e.getMessage(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}

		return cf;
	}

	public Branding getBrandingInfo() throws BridgeGateException {
		return getBrandingInfo(false);
	}

	public Branding getDefaultBrandingInfo() throws BridgeGateException {
		return getBrandingInfo(true);
	}

	/**
	 * Reads the branding row of type DEFAULT when asked for the defaults, else the CUSTOM row. A
	 * missing row yields an empty Branding rather than null, and errors are rethrown as
	 * BridgeGateException.
	 */
	public Branding getBrandingInfo(boolean defaultBranding) throws BridgeGateException {
		Connection conn = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		Branding b = new Branding();
		try {
			// Get a db connection from the connection pool
			conn = DBPool.getConnection();

			String where = "WHERE TYPE='CUSTOM'";
			if (defaultBranding)
				where = "WHERE TYPE='DEFAULT'";

			StringBuilder query = new StringBuilder("SELECT  `URL` , `DEFAULT_MESSAGE` , `SHARE_FROM_EMAIL` ,"
					+ " `HEADER_LEFT_FONT_COLOR` , `HEADER_LEFT_BG_COLOR` ,"
					+ " `HEADER_TOP_FONT_COLOR` , `HEADER_TOP_BG_COLOR`, `IMAGE_URL`, `USE_PORTAL_EMAIL` FROM bg_cloud_branding " + where);

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());

			rs = stmt.executeQuery();
			if (rs.next()) {
				b.setURL(rs.getString("URL"));
				b.setDefaultMessage(rs.getString("DEFAULT_MESSAGE"));
				b.setShareFromEmail(rs.getString("SHARE_FROM_EMAIL"));
				// Only 0 turns portal-user email off; any other number turns it on.
				if (rs.getInt("USE_PORTAL_EMAIL") == 0)
					b.setUsePortalUserEmail(false);
				else
					b.setUsePortalUserEmail(true);
				b.setHeaderLeftFontColor(rs.getString("HEADER_LEFT_FONT_COLOR"));
				b.setHeaderLeftBGColor(rs.getString("HEADER_LEFT_BG_COLOR"));
				b.setHeaderTopFontColor(rs.getString("HEADER_TOP_FONT_COLOR"));
				b.setHeaderTopBGColor(rs.getString("HEADER_TOP_BG_COLOR"));
				b.setImageURL(rs.getString("IMAGE_URL"));
			}

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Accessing Cloud Branding Exception:" + e.getMessage(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}

		return b;
	}
	
	/**
	 * Wraps an int as an INT-typed ManagedValue; updateBranding uses it for USE_PORTAL_EMAIL.
	 */
	public static ManagedValue intVal(int i){
		return new ManagedValue(ManagedDataType.INT, new IntValue(i));
	}

	/**
	 * Overwrites every column of the CUSTOM branding row. The arguments come in a different order
	 * from the SET list, and the bind list follows the SET list. If no CUSTOM row exists, the
	 * UPDATE changes nothing and no row is created.
	 */
	public void updateBranding(final String brandHeaderLeftBGColor, final String brandHeaderLeftFontColor,
			final String brandTopBGColor, final String brandTopFontColor, final String brandLogo,
			final String brandMessage, final String brandEmail, final String brandURL, final int usePortalEmail) {

		Connection conn = null;
		try {
			conn = DBPool.getConnection();

			new ManagedStatement(
					"UPDATE bg_cloud_branding SET URL=? ," + " DEFAULT_MESSAGE=? , SHARE_FROM_EMAIL=? ,"
							+ " HEADER_LEFT_FONT_COLOR=? , HEADER_LEFT_BG_COLOR=? ," + " HEADER_TOP_FONT_COLOR=? , HEADER_TOP_BG_COLOR=?,"
							+ " IMAGE_URL=?, USE_PORTAL_EMAIL=?" + " WHERE TYPE ='CUSTOM'",
					ImmutableList.of(
							ManagedValueFactory.stringVal(brandURL),
							ManagedValueFactory.stringVal(brandMessage),
							ManagedValueFactory.stringVal(brandEmail),
							ManagedValueFactory.stringVal(brandHeaderLeftFontColor),
							ManagedValueFactory.stringVal(brandHeaderLeftBGColor),
							ManagedValueFactory.stringVal(brandTopFontColor),
							ManagedValueFactory.stringVal(brandTopBGColor),
							ManagedValueFactory.stringVal(brandLogo),
							intVal(usePortalEmail))).executeUpdate(conn);

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Updating Cloud Branding Exception:" + e.getMessage(), e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				Log.exception(this.getClass(), e);
			}
		}
	}

	/** The folders in the directory (relative to the FTP user root) as rows without a file name; none for no directory. */
	public List<CloudFileHistory> getDirectories(String directory) throws IOException {
		List<CloudFileHistory> list = new ArrayList<CloudFileHistory>();
		// nullToEmpty keeps the File constructor from getting a null child; a null directory is
		// still turned away by the check below.
		Path local = new File(BridgeGateController.getInstance().ftpUserRoot, Strings.nullToEmpty(directory)).toPath();
		if (directory != null && Files.isDirectory(local)) {
			// Example: directory "in" holding a folder "archive" yields a row whose directory is
			// the normalized form of "in/archive"; files in "in" are left out.
			for (Path p : fileListing(local, input -> Files.isDirectory(input))) {
				CloudFileHistory ch = new CloudFileHistory();
				ch.setDirectory(FileUtil.makePathConsistant(directory + "/" + p.getFileName()));
				list.add(ch);
			}
		}
		return list;
	}

	/**
	 * Returns the direct children of local that pass predicate, in the order the directory stream
	 * gives them; try-with-resources closes the stream even when the predicate or the listing
	 * throws.
	 */
	private List<Path> fileListing(Path local, Predicate<Path> predicate) throws IOException {
		List<Path> children = new ArrayList<Path>();
		try (DirectoryStream<Path> listing = Files.newDirectoryStream(local)) {
			for (Path child : listing) {
				if (predicate.apply(child))
					children.add(child);
			}
		}
		return children;
	}

	/**
	 * Deletes one share link by its numeric ID and then reads the row back; success becomes false
	 * if the row is still there afterwards.
	 */
	private boolean deleteShareLink(String cloudLinkId) {
		boolean success = true;

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("DELETE from bg_cloud_share_link where ID=?");

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			// cloudLinkId is parsed as an int here, while getShareLinkInfoByLinkId parses the same
			// ID as a long.
			stmt.setInt(1, Integer.parseInt(cloudLinkId));
			stmt.execute();

			query = new StringBuilder("SELECT * from bg_cloud_share_link where ID=?");
			stmt = conn.prepareStatement(query.toString());
			stmt.setInt(1, Integer.parseInt(cloudLinkId));

			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				success = false;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDBObjects(null, stmt, conn);
		}

		return success;
	}

	/**
	 * Returns the files shared under link when the password fits: links stored without a password,
	 * links whose stored password equals the encrypted empty string, or links whose password
	 * equals the encryption of the given one. insertShareLink stores UNHEX of the encrypted text,
	 * so HEX(password) here turns it back into the same text for comparison. A null password is
	 * treated as empty, and rows marked FILE_DELETE are included.
	 */
	public List<CloudFile> getCloudFileByLinkAndPassword(String link, String password) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<CloudFile> list = new ArrayList<CloudFile>();
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("SELECT f.ID, f.SIZE,f.FILENAME,DIRECTORY,"
					+ "SOURCE_USER,ACCOUNT FROM ");

			query
					.append("bg_cloud_share_link l, bg_cloud_file f WHERE l.CLOUD_FILE_ID = f.ID "
							+ "AND (password is null or ?=HEX(password) or ?=HEX(password) ) " + "AND link = ?");

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());

			stmt.setString(1, AES.bridgegate_encrypt(""));
			if (password != null)
				stmt.setString(2, AES.bridgegate_encrypt(password));
			else
				stmt.setString(2, AES.bridgegate_encrypt(""));
			stmt.setString(3, link);

			rs = stmt.executeQuery();
			while (rs.next()) {
				CloudFile cf = new CloudFile();
				cf.setFileID(rs.getString("ID"));
				cf.setSize(rs.getString("SIZE"));
				cf.setFilename(rs.getString("FILENAME"));
				cf.setDirectory(rs.getString("DIRECTORY"));
				cf.setAccount(rs.getString("ACCOUNT"));
				cf.setUser(rs.getString("SOURCE_USER"));
				list.add(cf);
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Accessing Cloud Link Exception:" + e.getMessage(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return list;
	}

	/**
	 * Returns every file joined to this link, one per share-link row; with activeFilesOnly, files
	 * marked FILE_DELETE are left out. Errors are rethrown as BridgeGateException.
	 */
	public List<CloudFile> getCloudFileListFromLink(String link, boolean activeFilesOnly) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<CloudFile> list = new ArrayList<CloudFile>();
		try {
			// Get a db connection from the connection pool
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("SELECT f.ID, f.SIZE,f.FILENAME,DIRECTORY,"
					+ "SOURCE_USER,ACCOUNT FROM ");
			query.append("bg_cloud_share_link l, bg_cloud_file f WHERE l.CLOUD_FILE_ID = f.ID AND link = ?");

			if (activeFilesOnly)
				query.append(" and ( f.STATUS IS NULL OR f.STATUS<>'" + FILE_DELETE + "' ) ");

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, link);

			rs = stmt.executeQuery();
			while (rs.next()) {
				CloudFile cf = new CloudFile();
				cf.setFileID(rs.getString("ID"));
				cf.setSize(rs.getString("SIZE"));
				cf.setFilename(rs.getString("FILENAME"));
				cf.setDirectory(rs.getString("DIRECTORY"));
				cf.setAccount(rs.getString("ACCOUNT"));
				cf.setUser(rs.getString("SOURCE_USER"));
				list.add(cf);
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Accessing Cloud Link Exception:" + e.getMessage(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return list;
	}

	/**
	 * Returns the link with this numeric ID joined to its file, as a list of zero or one entries
	 * in practice; errors, including an ID that fails Long.parseLong, are logged and give an empty
	 * list.
	 */
	private List<CloudFileLink> getShareLinkInfoByLinkId(String cloudLinkId) {
		Connection conn = null;
		List<CloudFileLink> list = new ArrayList<CloudFileLink>();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("SELECT l.ID, CLOUD_FILE_ID, l.BG_TIMESTAMP as CREATETIME, l.STATUS, "
					+ "l.LINK, f.SOURCE_USER, f.SIZE, f.FILENAME, f.DIRECTORY, f.ACCOUNT, l.EMAIL, "
					+ "l.DELETE_FILE_ON_DOWNLOAD, l.DELETE_LINK_ON_DOWNLOAD " + "FROM");

			query.append(" bg_cloud_file f, bg_cloud_share_link l WHERE f.ID = l.CLOUD_FILE_ID");
			query.append(" AND l.ID =?");

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());

			stmt.setLong(1, Long.parseLong(cloudLinkId));

			rs = stmt.executeQuery();
			while (rs.next()) {
				CloudFileLink cfl = new CloudFileLink();
				cfl.setLinkID(rs.getString("ID"));
				cfl.setLink(rs.getString("LINK"));
				cfl.setFileID(rs.getString("CLOUD_FILE_ID"));
				cfl.setSize(rs.getString("SIZE"));
				cfl.setFilename(rs.getString("FILENAME"));
				cfl.setDirectory(rs.getString("DIRECTORY"));
				cfl.setAccount(rs.getString("ACCOUNT"));
				cfl.setUser(rs.getString("SOURCE_USER"));
				cfl.setCreateTime(rs.getTimestamp("CREATETIME"));
				cfl.setStatus(rs.getString("STATUS"));
				cfl.setActionUser(rs.getString("EMAIL"));
				// Only a stored 1 counts as set, matching the "1" and "0" values insertShareLink
				// writes.
				cfl.setDeleteFileOnDownload(rs.getInt("DELETE_FILE_ON_DOWNLOAD") == 1);
				cfl.setDeleteLinkOnDownload(rs.getInt("DELETE_LINK_ON_DOWNLOAD") == 1);
				list.add(cfl);
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}

		return list;
	}

	/**
	 * Returns links that were downloaded and carry at least one delete flag, where the download
	 * happened before the start of yesterday. Example: on a run during day D the cutoff is
	 * midnight at the start of day D-1, so a link downloaded during D-2 is returned and one
	 * downloaded during D-1 waits for the next day's run. A null connection yields an empty list
	 * and a log line unless this process is a proxy; other errors are logged and also give what
	 * was collected.
	 */
	public List<CloudFileLink> getShareLinksExpiredBeforeMidnightYesterday() {
		Connection conn = null;
		List<CloudFileLink> list = new ArrayList<CloudFileLink>();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			
			if (conn != null) { 
				StringBuilder query = new StringBuilder(
						"SELECT l.ID, CLOUD_FILE_ID, l.BG_TIMESTAMP as CREATETIME, l.STATUS, "
								+ "l.LINK, f.SOURCE_USER, f.SIZE, f.FILENAME, f.DIRECTORY, f.ACCOUNT, l.EMAIL, "
								+ "l.DELETE_FILE_ON_DOWNLOAD, l.DELETE_LINK_ON_DOWNLOAD " + "FROM");
	
				query.append(" bg_cloud_file f, bg_cloud_share_link l WHERE f.ID = l.CLOUD_FILE_ID");
				// The query tests the flags with > 0, while the loop below only sets a flag for a
				// stored 1.
				query.append(" AND l.DOWNLOADED_ON IS NOT NULL AND l.DOWNLOADED_ON< DATE_SUB(CURRENT_DATE(), INTERVAL 1 DAY) AND (l.DELETE_FILE_ON_DOWNLOAD>0 OR l.DELETE_LINK_ON_DOWNLOAD>0)");
	
				Log.debug(this.getClass(), query);
				stmt = conn.prepareStatement(query.toString());
	
				rs = stmt.executeQuery();
				CloudFileLink cfl = new CloudFileLink();
				while (rs.next()) {
					cfl = new CloudFileLink();
					cfl.setLinkID(rs.getString("ID"));
					cfl.setLink(rs.getString("LINK"));
					cfl.setFileID(rs.getString("CLOUD_FILE_ID"));
					cfl.setSize(rs.getString("SIZE"));
					cfl.setFilename(rs.getString("FILENAME"));
					cfl.setDirectory(rs.getString("DIRECTORY"));
					cfl.setAccount(rs.getString("ACCOUNT"));
					cfl.setUser(rs.getString("SOURCE_USER"));
					cfl.setCreateTime(rs.getTimestamp("CREATETIME"));
					cfl.setStatus(rs.getString("STATUS"));
					cfl.setActionUser(rs.getString("EMAIL"));
					cfl.setDeleteFileOnDownload(rs.getInt("DELETE_FILE_ON_DOWNLOAD") == 1);
					cfl.setDeleteLinkOnDownload(rs.getInt("DELETE_LINK_ON_DOWNLOAD") == 1);
					list.add(cfl);
				}
			} else { 
				if (!BridgeGateController.isBGProxy)
					Log.info(getClass(), "getShareLinksExpiredBeforeMidnightYesterday() -  DB connection is null, query was not executed.");
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}

		return list;
	}

	/**
	 * Reads link rows only, without the file join, so size, filename, directory, account, user,
	 * create time and status stay unset on the results.
	 */
	private List<CloudFileLink> getSharedLinkInfoByLink(String link) {
		Connection conn = null;
		List<CloudFileLink> list = new ArrayList<CloudFileLink>();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("SELECT l.ID, CLOUD_FILE_ID, l.BG_TIMESTAMP as CREATETIME, l.STATUS, "
					+ "l.LINK, l.EMAIL, l.DELETE_FILE_ON_DOWNLOAD, l.DELETE_LINK_ON_DOWNLOAD " + "FROM");

			query.append(" bg_cloud_share_link l WHERE link=?");

			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());

			stmt.setString(1, link);

			rs = stmt.executeQuery();
			while (rs.next()) {
				CloudFileLink cfl = new CloudFileLink();
				cfl.setLinkID(rs.getString("ID"));
				cfl.setLink(rs.getString("LINK"));
				cfl.setFileID(rs.getString("CLOUD_FILE_ID"));
				cfl.setActionUser(rs.getString("EMAIL"));
				cfl.setDeleteFileOnDownload(rs.getInt("DELETE_FILE_ON_DOWNLOAD") == 1);
				cfl.setDeleteLinkOnDownload(rs.getInt("DELETE_LINK_ON_DOWNLOAD") == 1);
				list.add(cfl);
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}

		return list;
	}

	/**
	 * Returns every share link on the user's files, optionally only for one normalized directory.
	 * The account argument is not part of the query. Errors are logged and give the links read so
	 * far.
	 */
	public List<CloudFileLink> getShareLinks(String account, String user, String directory) {
		Connection conn = null;
		List<CloudFileLink> list = new ArrayList<CloudFileLink>();
		PreparedStatement stmt = null;

		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("SELECT l.ID, CLOUD_FILE_ID, l.BG_TIMESTAMP as CREATETIME, l.STATUS, "
					+ "l.LINK, f.SOURCE_USER, f.SIZE, f.FILENAME, f.DIRECTORY, f.ACCOUNT, l.EMAIL, "
					+ "l.DELETE_FILE_ON_DOWNLOAD, l.DELETE_LINK_ON_DOWNLOAD " + "FROM");

			query.append(" bg_cloud_file f, bg_cloud_share_link l WHERE f.ID = l.CLOUD_FILE_ID");
			query.append(" AND f.SOURCE_USER=? ");
			// The flag drives both the SQL and the second bind, so the placeholder count always
			// matches.
			boolean filterByDirectory = (directory != null) && (directory.length() != 0);
			if (filterByDirectory)
				query.append(" AND f.DIRECTORY=? ");

			query.append(" order by l.ID, f.FILENAME, l.BG_TIMESTAMP DESC");
			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			stmt.setString(1, user);
			if (filterByDirectory)
				stmt.setString(2, FileUtil.makePathConsistant(directory));

			rs = stmt.executeQuery();
			while (rs.next()) {
				CloudFileLink cfl = new CloudFileLink();
				cfl.setLinkID(rs.getString("ID"));
				cfl.setLink(rs.getString("LINK"));
				cfl.setFileID(rs.getString("CLOUD_FILE_ID"));
				cfl.setSize(rs.getString("SIZE"));
				cfl.setFilename(rs.getString("FILENAME"));
				cfl.setDirectory(rs.getString("DIRECTORY"));
				cfl.setAccount(rs.getString("ACCOUNT"));
				cfl.setUser(rs.getString("SOURCE_USER"));
				cfl.setCreateTime(rs.getTimestamp("CREATETIME"));
				cfl.setStatus(rs.getString("STATUS"));
				cfl.setActionUser(rs.getString("EMAIL"));
				cfl.setDeleteFileOnDownload(rs.getInt("DELETE_FILE_ON_DOWNLOAD") == 1);
				cfl.setDeleteLinkOnDownload(rs.getInt("DELETE_LINK_ON_DOWNLOAD") == 1);
				list.add(cfl);
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}

		return list;
	}

	/**
	 * True when the link is already joined to any file, including files marked FILE_DELETE; errors
	 * from the lookup propagate as BridgeGateException.
	 */
	public boolean isLinkUsed(String link) throws BridgeGateException {

		List<CloudFile> list = getCloudFileListFromLink(link, false);
		return ((list != null) && (list.size() > 0));
	}

	/**
	 * Returns the email stored on the first row for this link, or an empty string when no row
	 * exists.
	 */
	public String getSharedWithEmailFromLink(String link) {
		List<CloudFileLink> list = getSharedLinkInfoByLink(link);
		if ((list != null) && (list.size() > 0))
			return list.get(0).getActionUser();
		else
			return "";
	}

	/**
	 * Creates a share link with status SENT for one file. The password column receives UNHEX of
	 * the encrypted password, and a null or empty password is stored as the encrypted empty
	 * string, which getCloudFileByLinkAndPassword accepts as no password. The delete flags are
	 * stored as "1" or "0", the values the link readers compare against. Errors are rethrown as
	 * BridgeGateException.
	 */
	public void insertShareLink(final String fileID, final String link, final String password, final String email,
			final boolean deleteFileOnDownload, final boolean deleteLinkOnDownload) {
		Connection conn = null;
		try {
			conn = DBPool.getConnection();

			new ManagedStatement(
					"INSERT INTO bg_cloud_share_link (CLOUD_FILE_ID, STATUS, LINK, PASSWORD, BG_TIMESTAMP,"
							+ " EMAIL, DELETE_FILE_ON_DOWNLOAD, DELETE_LINK_ON_DOWNLOAD) "
							+ "VALUES (?, ?, ?, UNHEX(?), ?, ?, ?, ?)", ImmutableList.of(
							ManagedValueFactory.stringVal(fileID),
							ManagedValueFactory.stringVal("SENT"),
							ManagedValueFactory.stringVal(link),
							ManagedValueFactory.stringVal(AES.bridgegate_encrypt(Strings.isNullOrEmpty(password) ? "" : password)),
							ManagedValueFactory.timestampVal(System.currentTimeMillis()),
							ManagedValueFactory.stringVal(email),
							ManagedValueFactory.stringVal(deleteFileOnDownload ? "1" : "0"),
							ManagedValueFactory.stringVal(deleteLinkOnDownload ? "1" : "0"))).executeUpdate(conn);

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new BridgeGateException("Creating Cloud Share Link Exception:" + e.getMessage(), e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				Log.exception(this.getClass(), e);
			}
		}
	}

	/**
	 * Deletes the file on disk and, only when that succeeds, logs a FILE_DELETE entry and marks
	 * the row deleted. The row is resolved first from fullFileDirectory, with the account derived
	 * from that path; accountName is used only for the history entry. Returns false when
	 * File.delete returns false or throws, and then the database is left as it was apart from any
	 * row just inserted.
	 */
	public boolean deleteFile(String accountName, String fullFileDirectory, String directory, String fileName,
			String userName, String address, File selectedPath, String protocol, String additionalDesc) {
		// Ensure that the filename reflects the database reference

		String fileID = addCloudFileIfNonExistent(fullFileDirectory, fileName, CloudFilePersister
				.getAccountNameFromPath(fullFileDirectory), userName);

		boolean success;
		try {
			success = selectedPath.delete();
		} catch (Exception ex) {
			success = false;
			ex.printStackTrace();
		}
		if (success) {
			logCloudHistory(accountName, fullFileDirectory, directory, fileName, FILE_DELETE, userName, address,
					protocol, additionalDesc);
			// Marking comes after logCloudHistory, whose own active-only lookup would otherwise
			// miss the row just marked and insert a fresh one.
			getInstance().updateFileStatus(fileID, FILE_DELETE);
		}

		return success;
	}

	/**
	 * Builds a one-item history for this file and action, resolves the file row from the
	 * normalized directory, with its account derived from that directory, and writes the entry.
	 * Returns the file ID, or null when anything throws, including a null action at the first
	 * comparison.
	 */
	public String logCloudHistory(String account, String fullPath, String directory, String fileName, String action,
			String username, String ipaddress, String protocol, String additionalDesc) {
		try {
			CloudFileHistory cfh = new CloudFileHistory();

			cfh.setAccount(account);
			cfh.setDirectory(FileUtil.makePathConsistant(directory));
			cfh.setFilename(fileName);
			cfh.setUser(username);

			File f = new File(fullPath);
			// Size and modification time are read from disk only when fullPath exists; they stay
			// on cfh and are not written to the database.
			if (f.exists()) {
				cfh.setSize(f.length());
				cfh.setCreateTime(new Date(f.lastModified()));
			}

			CloudHistoryItem ci = new CloudHistoryItem();
			cfh.addCloudHistory(ci);
			// The recognized actions each get a description; only downloads and deletes also
			// record the action user. Any other value leaves action and description unset.
			if (action.equals(FILE_UPLOAD)) {
				ci.setAction(FILE_UPLOAD);
				ci.setDescription("File Upload");
			}
			else if (action.equals(FILE_DOWNLOAD)) {
				ci.setAction(FILE_DOWNLOAD);
				ci.setDescription("File Download");
				ci.setActionUser(username);
			}
			else if (action.equals(FILE_DELETE)) {
				ci.setAction(FILE_DELETE);
				ci.setDescription("File Delete");
				ci.setActionUser(username);
			}
			else if (action.equals(DELETE_LINK)) {
				ci.setAction(DELETE_LINK);
				ci.setDescription("Link Deleted");
			}
			else if (action.equals(FILE_REPLACE)) { 
				ci.setAction(FILE_REPLACE);
				ci.setDescription("File Replaced");
			}
			
			// Example: action FILE_DELETE with additionalDesc "On Cleanup-> x" gives the
			// description "File Delete On Cleanup-> x".
			if (!Strings.isNullOrEmpty(additionalDesc))
				ci.setDescription(ci.getDescription() + " " + additionalDesc);

			ci.setSourceUser(username);
			ci.setAccount(account);
			ci.setIpaddress(ipaddress);
			ci.setProtocal(protocol);
			ci.setTransactionId("");

			String fileID = addCloudFileIfNonExistent(cfh.getDirectory(), cfh.getFilename(), CloudFilePersister
					.getAccountNameFromPath(cfh.getDirectory()), cfh.getUser());
			cfh.setFileID(fileID);
			insertHistory(ci.getAccount(), ci.getSourceUser(), fileID, ci.getActionUser(), ci.getAction(), ci
					.getIpaddress(), protocol, ci.getDescription(), "");

			return fileID;

		} catch (Throwable t) {
			Log.info(getClass(), "Exception logging Cloud status " + t.getMessage(), t);
			Log.debug(getClass(), "Exception logging Cloud status ", t);
		}
		return null;

	}

	/**
	 * Deletes a share link and, when that succeeds, logs a DELETE_LINK entry against the link's
	 * file with desc followed by the link text. Returns false when the ID matches no link;
	 * otherwise the result of the delete.
	 */
	public boolean deleteShareLinkAndLog(String desc, String cloudLinkId, String username, String ipaddress,
			String protocol) {
		boolean success = false;
		List<CloudFileLink> cflList = getShareLinkInfoByLinkId(cloudLinkId);
		for (CloudFileLink cfl : cflList) {

			success = deleteShareLink(cloudLinkId);

			if (success)
				insertHistory(cfl.getAccount(), username, cfl.getFileID(), username, DELETE_LINK, ipaddress, protocol,
						desc + cfl.getLink(), "");
		}

		return success;
	}

	/**
	 * Cleanup pass over links downloaded before yesterday: files are deleted first for links
	 * flagged to delete their file, then links flagged to delete themselves are removed. A link
	 * with both flags goes through both steps; deleting a file leaves its link row in place, so
	 * the link step still finds it.
	 */
	public static void expiredLinksFilesCleanup() {
		List<CloudFileLink> expiredLinks = CloudPersister.getInstance().getShareLinksExpiredBeforeMidnightYesterday();

		// Collections2.filter returns a live filtered view of expiredLinks, tested again as each
		// cleanup method iterates it.
		expiredFilesCleanup(Collections2.filter(expiredLinks, new Predicate<CloudFileLink>() {
			@Override
			public boolean apply(@Nullable CloudFileLink input) {
				return input.isDeleteFileOnDownload();
			}
		}));

		expiredLinksCleanup(Collections2.filter(expiredLinks, new Predicate<CloudFileLink>() {
			@Override
			public boolean apply(@Nullable CloudFileLink input) {
				return input.isDeleteLinkOnDownload();
			}
		}));
	}

	/**
	 * Each file is deleted at ftpUserRoot/directory/filename, with "NA" in place of user, address
	 * and protocol, and the link text added to the history description.
	 */
	private static void expiredFilesCleanup(Collection<CloudFileLink> shareLinks) {
		for (CloudFileLink sharedLink : shareLinks) {
			CloudPersister.getInstance().deleteFile("", sharedLink.getDirectory(), sharedLink.getDirectory(),
					sharedLink.getFilename(), "NA", "NA", new File(BridgeGateController.getInstance().ftpUserRoot +
							"/" + sharedLink.getDirectory() +
							"/" + sharedLink.getFilename()), "NA", " On Cleanup-> " + sharedLink.getLink());
		}
	}

	/**
	 * Each flagged link is removed by its link ID and logged with "NA" for user, address and
	 * protocol.
	 */
	private static void expiredLinksCleanup(Collection<CloudFileLink> shareLinks) {
		for (CloudFileLink sharedLink : shareLinks) {
			CloudPersister.getInstance().deleteShareLinkAndLog("Link Deleted On Cleanup -> ", sharedLink.getLinkID(),
					"NA", "NA", "NA");
		}
	}

	/**
	 * Returns the total SIZE of active file rows whose directory starts with the user's root,
	 * without its leading "/". Example: a root "/data/u1" gives the LIKE pattern "data/u1%". SUM
	 * over no rows gives SQL NULL, which getLong reads as 0. Errors are rethrown as
	 * BridgeGateException.
	 */
	public static long getFTPQuotaUsed(User user) {
		Connection conn = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Get a db connection from the connection pool
			conn = DBPool.getConnection();
			StringBuilder query = new StringBuilder("select sum(size) used from bg_cloud_file where DIRECTORY LIKE ?" +
					" and (STATUS IS NULL OR status <> 'FILE_DELETE')");

			Log.debug(CloudPersister.class, query.toString());
			stmt = conn.prepareStatement(query.toString());

			String path = CloudFilePersister.getUserRoot(user);
			stmt.setString(1, (path.startsWith("/") ? path.substring(1) : path) + "%");
			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			return rs.getLong("used");
		} catch (Exception e) {
			Log.exception(CloudPersister.class, e);
			throw new BridgeGateException("Accessing Cloud getCloudFileByFilename Exception:" + e.getMessage(), e);
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
	}

	/**
	 * Runs the quota query for the FTP user AdminPersister returns for "admin"; the sum it returns
	 * is discarded.
	 */
	public void main(String[] args) {
		getFTPQuotaUsed(AdminPersister.getInstance().getFTPUser("admin"));
	}
}
