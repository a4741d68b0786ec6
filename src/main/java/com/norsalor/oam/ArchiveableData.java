/*
 * Works out where one transaction item's data goes in the archive and writes it there. The
 * constructor fixes the path parts and the date, setData or setSourceFile (chainable) supplies the
 * content, and archiveData then makes the day folder and fills the target file. getArchiveFile
 * rebuilds the path on each call from the controller's archive root.
 */
package com.norsalor.oam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The data of one workflow item of a transaction, to be kept in the data archive: it is written
 * to DATA_ARCHIVE_ROOT/account/group/workflow/yyyy/MM/dd as "transactionId_itemId_name". The data
 * is given as bytes or as a file that is copied.
 */
public class ArchiveableData implements IArchiveable {

	private final String accountName;
	private final String workflowGroup;
	private final String workflowName;
	private final String transactionId;
	private final String wfItemId;
	private final String name;
	private final Date archiveDate;
	private byte[] data;
	private File sourceFile;

	public ArchiveableData(String accountName, String workflowGroup, String workflowName, String transactionId, String wfItemId, String name, Date archiveDate) {
		this.accountName = accountName;
		this.workflowGroup = workflowGroup;
		this.workflowName = workflowName;
		this.transactionId = transactionId;
		this.wfItemId = wfItemId;
		this.name = name;
		// A null date becomes the time of construction, so every later call uses the same day
		// folder.
		this.archiveDate = archiveDate != null ? archiveDate : new Date();
	}

	public ArchiveableData setData(byte[] data) {
		this.data = data;
		return this;
	}

	public ArchiveableData setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
		return this;
	}

	/** The file the data is archived to. */
	public File getArchiveFile() {
		// The pattern uses the platform separator, so one date gives three nested folders: year,
		// month and day.
		String day = new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(archiveDate);
		File dir = new File(BridgeGateController.getInstance().getDataArchiveRootDir(), safe(accountName) + File.separator + safe(workflowGroup) + File.separator
				+ safe(workflowName) + File.separator + day);
		return new File(dir, safe(transactionId) + "_" + safe(wfItemId) + "_" + safe(name));
	}

	private static String safe(String s) {
		// Null or empty parts become "_", and each of \ / : * ? " < > | becomes "_", so "a/b:c"
		// gives "a_b_c" and a slash in a part adds no folder level.
		return s == null || s.isEmpty() ? "_" : s.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public void archiveData() throws IOException {
		File target = getArchiveFile();
		target.getParentFile().mkdirs();
		// A source file wins when both are set; with neither, an empty file is written.
		if (sourceFile != null) {
			Files.copy(sourceFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.write(target.toPath(), data != null ? data : new byte[0]);
		}
		Log.debug(getClass(), "Archived " + target);
	}

	@Override
	public String toString() {
		return accountName + "/" + workflowGroup + "/" + workflowName + " " + transactionId + " " + wfItemId + " " + name;
	}
}
