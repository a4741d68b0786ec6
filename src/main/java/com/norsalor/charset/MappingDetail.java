package com.norsalor.charset;

/**
 * One entry of a custom character mapping: the byte sequence to find and the one to put instead.
 */
public class MappingDetail {

	public byte[] srcBytes;
	public byte[] destBytes;

	public MappingDetail(byte[] srcBytes, byte[] destBytes) {
		this.srcBytes = srcBytes == null ? new byte[0] : srcBytes;
		this.destBytes = destBytes == null ? new byte[0] : destBytes;
	}
}
