package com.norsalor.charset;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named custom character mapping of an account: data read in the source character set has
 * given byte sequences replaced by others before it is read as the destination character set.
 */
public class CustomCharMapping {

	private String name;
	private String srcCharset;
	private String destCharset;
	private final List<MappingDetail> details = new ArrayList<MappingDetail>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSrcCharset() {
		return srcCharset;
	}

	public void setSrcCharset(String srcCharset) {
		this.srcCharset = srcCharset;
	}

	public String getDestCharset() {
		return destCharset;
	}

	public void setDestCharset(String destCharset) {
		this.destCharset = destCharset;
	}

	public void addDetail(byte[] srcBytes, byte[] destBytes) {
		details.add(new MappingDetail(srcBytes, destBytes));
	}

	public MappingDetail[] getDetails() {
		return details.toArray(new MappingDetail[details.size()]);
	}

	/**
	 * The data with every mapped byte sequence replaced, scanning left to right; where several
	 * entries match at one place the longest source sequence wins.
	 */
	public byte[] translate(byte[] data) {
		if (data == null || details.isEmpty())
			return data;
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		int i = 0;
		while (i < data.length) {
			MappingDetail match = null;
			for (MappingDetail d : details) {
				if (d.srcBytes.length > 0 && (match == null || d.srcBytes.length > match.srcBytes.length)
						&& startsWith(data, i, d.srcBytes))
					match = d;
			}
			if (match != null) {
				out.write(match.destBytes, 0, match.destBytes.length);
				i += match.srcBytes.length;
			} else {
				out.write(data[i]);
				i++;
			}
		}
		return out.toByteArray();
	}

	private static boolean startsWith(byte[] data, int offset, byte[] prefix) {
		if (offset + prefix.length > data.length)
			return false;
		for (int j = 0; j < prefix.length; j++) {
			if (data[offset + j] != prefix[j])
				return false;
		}
		return true;
	}
}
