package com.norsalor.bridgegate.web4.multipart;

import java.io.Serializable;

/**
 * The progress of the user's running upload, kept in the session under
 * "progressInfo" by the <code>UploadListener</code> for the page to poll.
 */
public class ProgressInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Bytes of the request being read. */
	public static final String STATUS_UPLOADING = "uploading";
	/** The request is read; the server works on the upload. */
	public static final String STATUS_PROCESSING = "processing";
	/** The upload is handled. */
	public static final String STATUS_DONE = "done";

	private long totalSize;
	private long bytesRead;
	private long elapsedTime;
	private int fileIndex;
	private String status;

	public ProgressInfo(int fileIndex, long totalSize, long bytesRead, long elapsedTime, String status) {
		this.fileIndex = fileIndex;
		this.totalSize = totalSize;
		this.bytesRead = bytesRead;
		this.elapsedTime = elapsedTime;
		this.status = status;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public int getFileIndex() {
		return fileIndex;
	}

	public String getStatus() {
		return status;
	}

	/** @return the part read, 0 to 100 */
	public int getPercentComplete() {
		if (totalSize <= 0) {
			return STATUS_UPLOADING.equals(status) ? 0 : 100;
		}
		return (int) Math.min(100L, bytesRead * 100L / totalSize);
	}

	public boolean isInProgress() {
		return !STATUS_DONE.equals(status);
	}
}
