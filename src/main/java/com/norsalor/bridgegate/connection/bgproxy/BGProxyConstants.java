package com.norsalor.bridgegate.connection.bgproxy;

/**
 * The protocol between the server and its proxy (BGProxy), which passes AS2 files between the
 * outside and the server: the actions of a request header and the folders the files move
 * through. Paths are relative to the working folder of the server and end with a separator.
 */
public final class BGProxyConstants {

	private BGProxyConstants() {
	}

	/** Request and answer actions. */
	public enum ACTION {
		GET, GETACK, PUT, PUTACK, DEL, DELFILE, DELACK, TEST, TESTACK, ECHO, LISTAS2INBOX, AS2INBX
	}

	/** Stands for a missing file name in a request header (dropped when the header is trimmed). */
	public static final String nul = "\u0000";

	/** Files received by the proxy, waiting to be fetched by the server. */
	public static final String BGPROXY_AS2SERVER_PENDING_PATH = "bgproxy/as2server/pending/";

	/** Where the proxy stores a file while it is still being received. */
	public static final String BGPROXY_AS2SERVER_TEMP_PATH = "bgproxy/as2server/temp/";

	/** The server's AS2 inbox. */
	public static final String LOCAL_AS2SERVER_INBOX_PATH = "as2server/inbox/";

	/** The server's AS2 outbox. */
	public static final String LOCAL_AS2SERVER_OUTBOX_PATH = "as2server/outbox/";
}
