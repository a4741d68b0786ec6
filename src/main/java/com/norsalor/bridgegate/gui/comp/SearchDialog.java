package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.inbound.InboundController;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Finds items by name in the item tree of a screen (1 the record tree shown of the inbound
 * template screen, 2 the target tree of the outbound template screen, 3 the item tree of the
 * workflow screen): the items whose name holds the text are highlighted, and Find selects the next
 * one (wrapping round) and shows its screen. The constructor returns when the dialog is closed;
 * closing clears the highlights.
 */
public class SearchDialog
{
	public static final int INBOUND_SCREEN = 1;
	public static final int OUTBOUND_SCREEN = 2;
	public static final int WORKFLOW_SCREEN = 3;

	Display display = (Display) Session.getAttribute("DISPLAY");
	Shell shell;
	int screen;
	Tree currentTree;
	Text txtFind;
	Button chkCaseSensitive;
	Label lblStatus;
	String lastSearch;
	ArrayList<TreeItem> matchedItems = new ArrayList<TreeItem>();
	int nextIndex = 0;

	public SearchDialog(int screen)
	{
		this.screen = screen;
		currentTree = getTree();
		shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_FIND"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(2, false));

		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("DIAG_FIND_TYPE"));
		txtFind = new Text(shell, SWT.BORDER);
		txtFind.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		chkCaseSensitive = new Button(shell, SWT.CHECK);
		chkCaseSensitive.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_CASE_SENS"));
		chkCaseSensitive.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		Button btnFind = new Button(buttons, SWT.PUSH);
		btnFind.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_FIND"));
		btnFind.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnFind.addListener(SWT.Selection, event -> {
			try
			{
				findNext();
			}
			catch (Throwable t)
			{
				new ExceptionScreen(t);
			}
		});
		Button btnDone = new Button(buttons, SWT.PUSH);
		btnDone.setText(LocalizedText.getLocalizedString("DIAG_SEARCH_DONE"));
		btnDone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnDone.addListener(SWT.Selection, event -> shell.dispose());
		shell.addListener(SWT.Dispose, event -> clearHighlights());
		shell.setDefaultButton(btnFind);

		shell.pack();
		shell.setSize(Math.max(360, shell.getSize().x), shell.getSize().y);
		Utils.changeStyles(shell);
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	private Tree getTree()
	{
		if (screen == INBOUND_SCREEN)
		{
			return InboundController.getCurrentTree();
		}
		if (screen == OUTBOUND_SCREEN)
		{
			return OutboundController.getCurrentTargetTree();
		}
		ClientSashForm sash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		return (sash instanceof WorkflowSash) ? ((WorkflowSash) sash).workflowItemTree : null;
	}

	/**
	 * Selects the next item whose name holds the text (searching the tree again when the text or
	 * case setting changed) and shows its screen.
	 */
	void findNext()
	{
		if (currentTree == null || currentTree.isDisposed())
		{
			return;
		}
		String search = txtFind.getText() + "\u0000" + chkCaseSensitive.getSelection();
		if (!search.equals(lastSearch))
		{
			lastSearch = search;
			clearHighlights();
			matchedItems.clear();
			nextIndex = 0;
			if (txtFind.getText().length() > 0)
			{
				for (TreeItem item : currentTree.getItems())
				{
					collectMatches(item);
				}
			}
			for (TreeItem item : matchedItems)
			{
				item.setBackground(display.getSystemColor(SWT.COLOR_YELLOW));
			}
		}
		lblStatus.setText(matchedItems.size() + " / " + txtFind.getText());
		if (matchedItems.isEmpty())
		{
			return;
		}
		if (nextIndex >= matchedItems.size())
		{
			nextIndex = 0;
		}
		TreeItem item = matchedItems.get(nextIndex++);
		currentTree.setSelection(item);
		currentTree.showItem(item);
		if (screen == INBOUND_SCREEN)
		{
			InboundController.showTreeItem(true);
		}
		else if (screen == OUTBOUND_SCREEN)
		{
			OutboundController.setTargetTreeItemSelection(true);
		}
		else if (screen == WORKFLOW_SCREEN)
		{
			WorkflowController.setWorkflowItemTreeSelection(true);
		}
	}

	private void collectMatches(TreeItem item)
	{
		String text = item.getText();
		String find = txtFind.getText();
		if (!chkCaseSensitive.getSelection())
		{
			text = text.toLowerCase();
			find = find.toLowerCase();
		}
		if (text.contains(find))
		{
			matchedItems.add(item);
		}
		for (TreeItem child : item.getItems())
		{
			collectMatches(child);
		}
	}

	private void clearHighlights()
	{
		for (TreeItem item : matchedItems)
		{
			if (!item.isDisposed())
			{
				item.setBackground(null);
			}
		}
	}
}
