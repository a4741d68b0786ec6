/*
 * Builds the transfer screen as a vertical sash of three parts: the client and server trees side
 * by side, a row of five buttons, and a read-only log. The sash registers as "CURRENT_SASH" so
 * TransferController's static methods can find it and fill clientTree and serverTree. Export takes
 * the files chosen in the client tree; import and delete take those chosen in the server tree.
 * getChosenFiles turns a selection into paths under the account root. transfer puts one
 * TransferItem for each path into a TransferQueue, opens a modal progress dialog, stores it in the
 * session and starts the queue.
 */
package com.norsalor.bridgegate.gui.screen.transfer;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.comp.TemplateRevisionHistoryDialog;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.repository.DataConnectionDialog;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The transfer screen: the account's files on this client (left) and on the server (right), the
 * buttons that export the chosen client files to the server, import the chosen server files,
 * delete the chosen server files and show the revisions of the chosen server file, and the log of
 * the transfers (append). A transfer runs through a
 * TransferQueue, with a progress dialog the queue moves on and closes.
 */
public class TransferSash extends ClientSashForm
{
	public Tree clientTree;
	public Tree serverTree;
	Text txtLog;

	public TransferSash(Composite parent)
	{
		super(parent, SWT.VERTICAL, SashManager.TRANSFER_SCREEN);
		// This must be set before the trees are filled, because createLocalTree and
		// createRemoteTree do nothing unless this attribute holds an undisposed TransferSash.
		Session.setAttribute("CURRENT_SASH", this);
		try
		{
			// the predefined connections an export is checked against
			DataConnectionDialog.readDataConnections((String) Session.getAttribute("ACCOUNT_NAME"));
		}
		catch (IOException e)
		{
			// A failure here is only logged, and the screen is still built.
			Log.warn(TransferSash.class, "Unable to read the data connections: " + e.getMessage());
		}

		SashForm trees = new SashForm(this, SWT.HORIZONTAL);
		clientTree = createTree(trees, LocalizedText.getLocalizedString("LBL_CLIENT"));
		// Both trees have the same two columns: column 0 is the name, with the holder, and column
		// 1 is the revision, as TransferController.fillTree sets them.
		serverTree = createTree(trees, LocalizedText.getLocalizedString("LBL_SERVER"));

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(5, true));
		// addButton catches any Throwable from these actions and shows it in an ExceptionScreen.
		addButton(buttons, "BTN_EXPORT", () -> transfer(TransferItem.EXPORT, clientTree));
		addButton(buttons, "BTN_IMPORT", () -> transfer(TransferItem.IMPORT, serverTree));
		addButton(buttons, "BTN_DELETE", () -> transfer(TransferItem.DELETE, serverTree));
		addButton(buttons, "DIAG_REVISION_HISTORY_TIT", () -> new TemplateRevisionHistoryDialog());
		// Refresh reads both sides again; true makes the server listing be requested anew instead
		// of reusing the one last read.
		addButton(buttons, "BTN_REFRESH", () -> {
			TransferController.createLocalTree();
			TransferController.createRemoteTree(true);
		});

		txtLog = new Text(this, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		txtLog.setBackground(Session.getWhite());
		// The weights are 65 for the trees, 7 for the buttons and 28 for the log, one for each of
		// the three children.
		setWeights(new int[] { 65, 7, 28 });

		TransferController.createLocalTree();
		// txtLog already exists at this point, so if listing the server fails, createRemoteTree
		// can report the error through append.
		TransferController.createRemoteTree(true);
		Utils.changeStyles(this);
	}

	private Tree createTree(Composite parent, String title)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		Label label = new Label(composite, SWT.NONE);
		label.setText(title);
		// SWT.MULTI lets several files and folders go into one transfer.
		Tree tree = new Tree(composite, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree.setHeaderVisible(true);
		TreeColumn colName = new TreeColumn(tree, SWT.NONE);
		colName.setText(LocalizedText.getLocalizedString("LBL_NAME"));
		colName.setWidth(260);
		TreeColumn colRevision = new TreeColumn(tree, SWT.NONE);
		colRevision.setText(LocalizedText.getLocalizedString("LBL_REVISION_ID"));
		colRevision.setWidth(80);
		return tree;
	}

	private void addButton(Composite parent, String key, final Runnable action)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(LocalizedText.getLocalizedString(key));
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, event -> {
			try
			{
				action.run();
			}
			catch (Throwable t)
			{
				new ExceptionScreen(t);
			}
		});
	}

	/**
	 * Adds a line to the transfer log.
	 */
	public void append(String message)
	{
		if (txtLog != null && !txtLog.isDisposed())
		{
			// Text.DELIMITER is the platform's line break, so each message ends its own line.
			txtLog.append(message + Text.DELIMITER);
		}
	}

	/**
	 * The files chosen in the tree (a chosen folder gives its files), as paths under the account
	 * root.
	 */
	List<String> getChosenFiles(Tree tree)
	{
		List<String> files = new ArrayList<String>();
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		for (TreeItem item : tree.getSelection())
		{
			addFiles(item, accountName, files);
		}
		return files;
	}

	private void addFiles(TreeItem item, String accountName, List<String> files)
	{
		// Only file items carry "FILE"; for example, PATH "group/inbound_templates/name.json"
		// becomes "account/group/inbound_templates/name.json".
		if (item.getData("FILE") != null)
		{
			String file = accountName + "/" + item.getData("PATH");
			// A file chosen both directly and through its folder is added only once.
			if (!files.contains(file))
			{
				files.add(file);
			}
			return;
		}
		// An account, group or folder item adds the files beneath it, so choosing the account item
		// gives every file in the tree.
		for (TreeItem child : item.getItems())
		{
			addFiles(child, accountName, files);
		}
	}

	/**
	 * Transfers the files chosen in the tree, showing the progress dialog the queue moves on.
	 */
	void transfer(int type, Tree tree)
	{
		List<String> files = getChosenFiles(tree);
		// When nothing is chosen, only a message goes to the log; no queue or dialog is made.
		if (files.isEmpty())
		{
			append(LocalizedText.getLocalizedString("BOX_ERR_NOTHING_SELECTED_FOR_DELETE"));
			return;
		}
		TransferQueue queue = new TransferQueue(XMLEditor.getServletURL((String) Session.getAttribute("LOGGED_IN_SERVER")));
		for (String file : files)
		{
			// Every item gets group 0 and an empty comment, exports included.
			queue.push(new TransferItem(type, file, 0, ""));
		}
		// SWT.APPLICATION_MODAL blocks input to the application's other windows while the dialog
		// is open.
		Shell progressShell = new Shell(getShell(), SWT.TITLE | SWT.APPLICATION_MODAL);
		progressShell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		progressShell.setImage(ImageManager.imgApplicationIcon16);
		progressShell.setLayout(new FillLayout());
		ProgressBar bar = new ProgressBar(progressShell, SWT.SMOOTH);
		// The maximum is one more than the number of files; for example, three files give a
		// maximum of 4.
		bar.setMaximum(files.size() + 1);
		progressShell.setSize(360, 60);
		Rectangle rect = progressShell.getBounds();
		progressShell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		progressShell.open();
		// Both attributes are set before queue.start(), so they are in place when the queue
		// begins.
		Session.setAttribute("TRANSFER_PROGRESS_BAR_DIALOG", progressShell);
		Session.setAttribute("TRANSFER_PROGRESS_BAR", bar);
		queue.start();
	}
}
