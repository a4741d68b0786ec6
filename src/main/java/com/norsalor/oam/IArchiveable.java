package com.norsalor.oam;

/**
 * Data that ArchiveableDataManager writes to the data archive on its worker thread.
 */
public interface IArchiveable {

	/** Writes the data to the archive. */
	void archiveData() throws Exception;
}
