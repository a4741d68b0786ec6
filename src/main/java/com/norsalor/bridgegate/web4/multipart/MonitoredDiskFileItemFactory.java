/*
 * Builds upload items whose disk output stream reports each written byte count to one shared
 * UploadListener. The parser asks the factory for one item per form part. Each item wraps its
 * output stream once, calling the listener's start the first time the stream is requested and
 * bytesRead after each write.
 */
package com.norsalor.bridgegate.web4.multipart;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * A <code>DiskFileItemFactory</code> whose items report the bytes written to
 * an <code>UploadListener</code>, so the page can show the upload's progress.
 */
public class MonitoredDiskFileItemFactory extends DiskFileItemFactory {

	private final UploadListener listener;

	public MonitoredDiskFileItemFactory(UploadListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
		// The threshold and repository are read at each call, so settings made on the factory
		// before parsing apply to every item.
		return new MonitoredDiskFileItem(fieldName, contentType, isFormField, fileName, getSizeThreshold(),
				getRepository(), listener);
	}

	/** A disk file item whose output stream counts the bytes written. */
	private static class MonitoredDiskFileItem extends DiskFileItem {

		private static final long serialVersionUID = 1L;

		private final transient UploadListener listener;
		private transient OutputStream monitored;

		MonitoredDiskFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
				int sizeThreshold, File repository, UploadListener listener) {
			super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
			this.listener = listener;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			// Keeping one wrapper per item means start runs once per part, so the file count rises
			// by one per item.
			if (monitored == null) {
				listener.start();
				monitored = new FilterOutputStream(super.getOutputStream()) {
					@Override
					public void write(int b) throws IOException {
						out.write(b);
						listener.bytesRead(1);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						// The whole chunk is passed on and len is reported once, so an 8192-byte
						// buffer gives one bytesRead(8192) and one session update.
						out.write(b, off, len);
						listener.bytesRead(len);
					}
				};
			}
			return monitored;
		}
	}
}
