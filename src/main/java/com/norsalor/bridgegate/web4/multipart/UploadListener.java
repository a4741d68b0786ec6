package com.norsalor.bridgegate.web4.multipart;

import javax.servlet.http.HttpServletRequest;

/**
 * Follows the reading of a multipart request (through the
 * <code>MonitoredDiskFileItemFactory</code>) and keeps the progress in the
 * session as a <code>ProgressInfo</code> under "progressInfo" (read by the
 * <code>ProgressMonitor</code>). The controller calls {@link #process()} when
 * the request is read and it works on the upload, and {@link #finish()} when
 * done.
 */
public class UploadListener {

	/** The session attribute that holds the <code>ProgressInfo</code>. */
	public static final String PROGRESS_ATTRIBUTE = "progressInfo";

	private final HttpServletRequest request;
	private final long delay;
	private final long startTime;
	private final long totalToRead;
	private long totalBytesRead;
	private int totalFiles = -1;

	/**
	 * @param request the upload request
	 * @param debugDelay milliseconds to wait after each chunk read (0: none),
	 *        to watch the progress of small uploads
	 */
	public UploadListener(HttpServletRequest request, long debugDelay) {
		this.request = request;
		this.delay = debugDelay;
		this.startTime = System.currentTimeMillis();
		this.totalToRead = request.getContentLength();
	}

	/** A file item of the request starts to be written. */
	public void start() {
		totalFiles++;
		update(ProgressInfo.STATUS_UPLOADING);
	}

	/** Bytes of a file item were written. */
	public void bytesRead(int bytesRead) {
		totalBytesRead += bytesRead;
		update(ProgressInfo.STATUS_UPLOADING);
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The request is read; the server works on the upload. */
	public void process() {
		update(ProgressInfo.STATUS_PROCESSING);
	}

	/** The upload is handled. */
	public void finish() {
		update(ProgressInfo.STATUS_DONE);
	}

	private void update(String status) {
		long elapsed = (System.currentTimeMillis() - startTime) / 1000;
		request.getSession(true).setAttribute(PROGRESS_ATTRIBUTE,
				new ProgressInfo(Math.max(totalFiles, 0), totalToRead, totalBytesRead, elapsed, status));
	}
}
