package com.norsalor.bridgegate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Data moving through a workflow: either held in memory or kept in a file. Adapters hand it to
 * the workflow after reading and take it from the workflow to write it.
 */
public class DataStream implements Serializable {

	private static final long serialVersionUID = 1L;

	private File file = null;
	private transient ByteArrayOutputStream mStream = null;
	private String dataType = null;
	private String name = null;

	public DataStream() {
	}

	public DataStream(File file) {
		this.file = file;
	}

	public DataStream(ByteArrayOutputStream mStream) {
		this.mStream = mStream;
	}

	public DataStream(CharSequence data) {
		this(data, null);
	}

	public DataStream(CharSequence data, String encoding) {
		this.mStream = new ByteArrayOutputStream();
		byte[] bytes = data.toString().getBytes(charset(encoding));
		this.mStream.write(bytes, 0, bytes.length);
	}

	public DataStream(byte[] data) {
		this.mStream = new ByteArrayOutputStream();
		this.mStream.write(data, 0, data.length);
	}

	private static Charset charset(String encoding) {
		if (encoding == null || encoding.length() == 0) return Charset.defaultCharset();
		try {
			return Charset.forName(encoding);
		} catch (RuntimeException e) {
			return Charset.defaultCharset();
		}
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
		this.mStream = null;
	}

	public ByteArrayOutputStream getMStream() {
		return mStream;
	}

	public void setMStream(ByteArrayOutputStream mStream) {
		this.mStream = mStream;
		this.file = null;
	}

	public boolean isFile() {
		return file != null;
	}

	public String getFileAbsolutePath() {
		return file != null ? file.getAbsolutePath() : null;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getName() {
		if (name == null && file != null) return file.getName();
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Size in bytes, 0 when the stream holds nothing. */
	public long getDataStreamSize() {
		if (file != null) return file.exists() ? file.length() : 0;
		if (mStream != null) return mStream.size();
		return 0;
	}

	public boolean hasData() {
		return getDataStreamSize() > 0;
	}

	public InputStream getAsInputStream() throws IOException {
		if (file != null) return new FileInputStream(file);
		if (mStream != null) return new ByteArrayInputStream(mStream.toByteArray());
		return new ByteArrayInputStream(new byte[0]);
	}

	public byte[] getAsByteArray() throws IOException {
		if (file != null) return Files.readAllBytes(file.toPath());
		if (mStream != null) return mStream.toByteArray();
		return new byte[0];
	}

	/** The data as text in the given encoding (the platform default when null or unknown). */
	public String getAsString(String encoding) throws IOException {
		return new String(getAsByteArray(), charset(encoding));
	}

	/** Writes the data to the given file and keeps the stream pointing at it. */
	public void saveToFile(File target) throws IOException {
		byte[] data = getAsByteArray();
		if (target.getParentFile() != null) target.getParentFile().mkdirs();
		Files.write(target.toPath(), data);
		setFile(target);
	}

	/** Deletes the backing file, if any. */
	public boolean delete() {
		return file != null && file.delete();
	}

	@Override
	public String toString() {
		return file != null ? file.getPath() : "memory[" + getDataStreamSize() + "]";
	}
}
