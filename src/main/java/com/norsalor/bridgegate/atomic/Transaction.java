package com.norsalor.bridgegate.atomic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes several files as one: {@link #writeFile(File, byte[])} stages the content beside the
 * target, {@link #commit()} moves all staged files into place (the old files kept aside until all
 * are in place), {@link #rollback()} drops what is staged.
 */
public class Transaction {

	private static final String STAGED = ".trx";
	private static final String BACKUP = ".trxold";

	/** target file to its staged copy, in write order */
	private final Map<File, File> staged = new LinkedHashMap<File, File>();
	private boolean finished = false;

	/** Stages the content for the file; a second write to the same file replaces the first. */
	public void writeFile(File target, byte[] content) throws TransactionException {
		checkOpen();
		try {
			File dir = target.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists() && !dir.mkdirs())
				throw new IOException("Unable to create directory " + dir);
			File tmp = new File(target.getAbsolutePath() + STAGED);
			Files.write(tmp.toPath(), content);
			staged.put(target.getAbsoluteFile(), tmp);
		} catch (IOException e) {
			throw new TransactionException("Unable to stage " + target + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Moves every staged file into place. When a move fails the files already moved get their old
	 * content back and TransactionException is thrown; when that also fails,
	 * InconsistentStateException.
	 */
	public void commit() throws TransactionException, InconsistentStateException {
		checkOpen();
		finished = true;
		List<File[]> done = new ArrayList<File[]>(); // {target, backup or null}
		try {
			for (Map.Entry<File, File> e : staged.entrySet()) {
				File target = e.getKey();
				File backup = null;
				if (target.exists()) {
					backup = new File(target.getAbsolutePath() + BACKUP);
					Files.move(target.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				done.add(new File[] { target, backup });
				Files.move(e.getValue().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ex) {
			restore(done, ex);
			deleteStaged();
			throw new TransactionException("Transaction not committed: " + ex.getMessage(), ex);
		}
		for (File[] d : done) {
			if (d[1] != null)
				d[1].delete();
		}
		staged.clear();
	}

	/** Drops every staged write; the target files stay as they were. */
	public void rollback() {
		finished = true;
		deleteStaged();
	}

	private void restore(List<File[]> done, IOException cause) throws InconsistentStateException {
		List<String> failed = new ArrayList<String>();
		for (File[] d : done) {
			try {
				if (d[1] != null)
					Files.move(d[1].toPath(), d[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
				else
					Files.deleteIfExists(d[0].toPath());
			} catch (IOException e) {
				failed.add(d[0].getPath());
			}
		}
		if (!failed.isEmpty())
			throw new InconsistentStateException("Commit failed (" + cause.getMessage()
					+ ") and these files could not be restored: " + failed, cause);
	}

	private void deleteStaged() {
		for (File tmp : staged.values())
			tmp.delete();
		staged.clear();
	}

	private void checkOpen() throws TransactionException {
		if (finished)
			throw new TransactionException("Transaction already committed or rolled back");
	}
}
