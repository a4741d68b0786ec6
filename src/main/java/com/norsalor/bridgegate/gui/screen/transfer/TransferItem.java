package com.norsalor.bridgegate.gui.screen.transfer;

/**
 * One file of a transfer (TransferQueue): imported from the server (IMPORT), exported to it
 * (EXPORT, with the revision group and comment of the export) or deleted on it (DELETE).
 * fileName is the file's path under the account root ("account/group/name.json", ...).
 */
public class TransferItem
{
	public static final int IMPORT = 0;
	public static final int EXPORT = 1;
	public static final int DELETE = 4;

	public int type;
	public String fileName;
	public long groupId;
	public String comment;

	public TransferItem(int type, String fileName, long groupId, String comment)
	{
		this.type = type;
		this.fileName = fileName;
		this.groupId = groupId;
		this.comment = comment;
	}
}
