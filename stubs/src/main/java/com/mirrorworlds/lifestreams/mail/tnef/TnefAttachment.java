// Stand-in for the JTnef TNEF attachment: one attachment as read by Apache POI's HMEF.
package com.mirrorworlds.lifestreams.mail.tnef;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hmef.Attachment;

/**
 * An attachment of a TNEF message: its file name and contents.
 */
public class TnefAttachment {

	private final Attachment attachment;

	TnefAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	/** The long file name when given, else the short one. */
	public String getFilename() {
		String name = attachment.getLongFilename();
		return name != null ? name : attachment.getFilename();
	}

	public byte[] getContents() {
		return attachment.getContents();
	}

	public long getSize() {
		byte[] c = attachment.getContents();
		return c == null ? 0 : c.length;
	}

	/** Writes the contents to a file. */
	public void writeTo(String filename) throws IOException {
		try (OutputStream out = new FileOutputStream(filename)) {
			byte[] c = attachment.getContents();
			if (c != null) out.write(c);
		}
	}

	/** Writes the file name and size to standard output. */
	public void printInfo() {
		System.out.println("TNEF attachment: " + getFilename() + " (" + getSize() + " bytes)");
	}
}
