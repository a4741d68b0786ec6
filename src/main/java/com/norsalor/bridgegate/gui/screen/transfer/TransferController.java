package com.norsalor.bridgegate.gui.screen.transfer;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The trees of the transfer screen: the account's files on this client (clientTree, under the
 * account root) and on the server (serverTree, listed by the GUI servlet, "_Q1" for the workflow
 * groups, "_Q0" for the files of a folder, their holders and revisions). Both show the account,
 * its workflow groups, in each the folders of workflows, inbound and outbound templates and
 * schedules, and their files (column 0 the name, with " [user]" when a user holds the file; column
 * 1 the revision). Each folder and file item keeps its path under the account as "PATH".
 */
public class TransferController
{
	static final String RECORD_DELIMITER = "\u001E";
	static final String EXTENSION = ".json";

	/** The folders of a workflow group: the label key and the subfolder ("" for the workflows). */
	static final String[][] FOLDERS = { { "LBL_WORKFLOWS", "" }, { "LBL_IN_TEMPLATES", "inbound_templates" },
			{ "LBL_OUT_TEMPLATES", "outbound_templates" },
			{ "LBL_SCHEDULES", ScheduleTemplateMaintenance.SCHEDULES_FOLDER } };

	/** The server's listing last read: by folder ("account/group/..."), the files and their holders. */
	static Map<String, List<String[]>> serverListing = new HashMap<String, List<String[]>>();
	static List<String> serverGroups = new ArrayList<String>();

	private TransferController()
	{
	}

	static TransferSash getSash()
	{
		Object sash = Session.getAttribute("CURRENT_SASH");
		return (sash instanceof TransferSash && !((TransferSash) sash).isDisposed()) ? (TransferSash) sash : null;
	}

	/**
	 * Fills the client tree with the account's files on this client.
	 */
	public static void createLocalTree()
	{
		TransferSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		File accountDir = new File(BridgeGateController.getInstance().getAccountRootDir(), accountName);
		Map<String, String> revisions = TemplateRevisionUtil.loadRevisionIds();
		List<String> groups = new ArrayList<String>();
		File[] groupDirs = accountDir.listFiles(File::isDirectory);
		if (groupDirs != null)
		{
			for (File groupDir : groupDirs)
			{
				groups.add(groupDir.getName());
			}
		}
		Map<String, List<String[]>> listing = new HashMap<String, List<String[]>>();
		for (String group : groups)
		{
			for (String[] folder : FOLDERS)
			{
				String path = folderPath(accountName, group, folder[1]);
				List<String[]> files = new ArrayList<String[]>();
				File[] list = new File(BridgeGateController.getInstance().getAccountRootDir(), path)
						.listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(EXTENSION));
				if (list != null)
				{
					for (File file : list)
					{
						String revision = revisions.get(("/bridgegate/" + path + "/" + file.getName()).toLowerCase());
						files.add(new String[] { file.getName(), null, revision });
					}
				}
				listing.put(path, files);
			}
		}
		fillTree(sash.clientTree, accountName, groups, listing);
	}

	/**
	 * Fills the server tree with the account's files on the server; with reload they are listed
	 * anew, else the listing last read is shown again.
	 */
	public static void createRemoteTree(boolean reload)
	{
		TransferSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		if (reload || serverGroups.isEmpty())
		{
			try
			{
				readServerListing(accountName);
			}
			catch (IOException e)
			{
				Log.warn(TransferController.class, "Unable to list the server's files: " + e.getMessage());
				sash.append(LocalizedText.getLocalizedString("ERR_UNABLE_TO_CONNECT_SERVER") + " " + e.getMessage());
				return;
			}
		}
		fillTree(sash.serverTree, accountName, serverGroups, serverListing);
	}

	private static void readServerListing(String accountName) throws IOException
	{
		ArrayList<String> params = new ArrayList<String>();
		params.add(accountName);
		ArrayList<String> reply = GUIServletConnection.sendRequest("_Q1", params);
		List<String> groups = new ArrayList<String>();
		if (!reply.isEmpty())
		{
			for (String group : reply.get(0).split(RECORD_DELIMITER))
			{
				if (group.length() > 0)
				{
					groups.add(group);
				}
			}
		}
		Map<String, List<String[]>> listing = new HashMap<String, List<String[]>>();
		for (String group : groups)
		{
			for (String[] folder : FOLDERS)
			{
				String path = folderPath(accountName, group, folder[1]);
				params = new ArrayList<String>();
				params.add(path);
				params.add(EXTENSION);
				reply = GUIServletConnection.sendRequest("_Q0", params);
				List<String[]> files = new ArrayList<String[]>();
				if (!reply.isEmpty())
				{
					String[] names = reply.get(0).split(RECORD_DELIMITER);
					String[] holders = (reply.size() > 1) ? reply.get(1).split(RECORD_DELIMITER) : new String[0];
					String[] revisions = (reply.size() > 2) ? reply.get(2).split(RECORD_DELIMITER) : new String[0];
					for (int i = 0; i < names.length; i++)
					{
						if (names[i].length() > 0)
						{
							files.add(new String[] { names[i], (i < holders.length) ? holders[i] : null,
									(i < revisions.length) ? revisions[i] : null });
						}
					}
				}
				listing.put(path, files);
			}
		}
		serverGroups = groups;
		serverListing = listing;
	}

	private static String folderPath(String accountName, String group, String subfolder)
	{
		return accountName + "/" + group + (subfolder.length() > 0 ? "/" + subfolder : "");
	}

	/**
	 * Builds a tree: the account, its groups, their folders and the folders' files (name, holder,
	 * revision).
	 */
	private static void fillTree(Tree tree, String accountName, List<String> groups, Map<String, List<String[]>> listing)
	{
		if (tree == null || tree.isDisposed())
		{
			return;
		}
		tree.removeAll();
		TreeItem accountItem = new TreeItem(tree, SWT.NONE);
		accountItem.setText(accountName);
		accountItem.setImage(ImageManager.imgFolder16);
		accountItem.setData("PATH", "");
		String[] sorted = groups.toArray(new String[0]);
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		for (String group : sorted)
		{
			TreeItem groupItem = new TreeItem(accountItem, SWT.NONE);
			groupItem.setText(group);
			groupItem.setImage(ImageManager.imgFolder16);
			groupItem.setData("PATH", group);
			for (String[] folder : FOLDERS)
			{
				TreeItem folderItem = new TreeItem(groupItem, SWT.NONE);
				folderItem.setText(LocalizedText.getLocalizedString(folder[0]));
				folderItem.setImage(ImageManager.imgFolder16);
				String folderPath = group + (folder[1].length() > 0 ? "/" + folder[1] : "");
				folderItem.setData("PATH", folderPath);
				List<String[]> files = listing.get(accountName + "/" + folderPath);
				if (files == null)
				{
					continue;
				}
				for (String[] file : files)
				{
					String name = file[0].substring(0, file[0].length() - EXTENSION.length());
					TreeItem fileItem = new TreeItem(folderItem, SWT.NONE);
					String holder = file[1];
					fileItem.setText(0, (holder != null && holder.length() > 0 && !"null".equals(holder))
							? name + " [" + holder + "]" : name);
					fileItem.setText(1, file[2] != null ? file[2] : "");
					fileItem.setData("PATH", folderPath + "/" + file[0]);
					fileItem.setData("FILE", Boolean.TRUE);
				}
			}
		}
		accountItem.setExpanded(true);
	}

	/**
	 * Has the server read its workflows and schedules again (after files were exported to it or
	 * deleted on it).
	 */
	public static void refreshServer()
	{
		String[] requests = { "_RE_WFS", "_RE_SCHEDS" };
		for (String request : requests)
		{
			try
			{
				GUIServletConnection.sendRequest(request, new ArrayList());
			}
			catch (IOException e)
			{
				Log.warn(TransferController.class, "Unable to refresh the server (" + request + "): " + e.getMessage());
			}
		}
	}

	/**
	 * The path under the account of the file or folder of a tree item, a file named without its
	 * ending ("group/name", "group/inbound_templates/name", ...), as the revision history dialog
	 * takes it.
	 */
	public static String constructPathForTreeItem(TreeItem item)
	{
		Object path = item.getData("PATH");
		if (path != null && item.getData("FILE") != null)
		{
			return ((String) path).substring(0, ((String) path).length() - EXTENSION.length());
		}
		return (path != null) ? (String) path : item.getText();
	}
}
