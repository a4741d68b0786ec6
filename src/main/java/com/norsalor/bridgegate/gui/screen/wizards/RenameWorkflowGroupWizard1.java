package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The first step of renaming a workflow group ("ORIG_WFGROUPNAME" of the session's account): the
 * new name. Next renames the group's folder (its unsaved workflows and schedules with it), finds the workflows, schedules and templates of the
 * account that name the group ("ALL_DEPENDENT_FILES", their paths) and opens
 * RenameWorkflowGroupWizard1a to rewrite them, or RenameWorkflowGroupWizard2 when there are none.
 * The constructor returns when the wizard is closed.
 */
public class RenameWorkflowGroupWizard1
{
	Display display = (Display) Session.getAttribute("DISPLAY");
	Shell shell;
	Tree workflowGroupNavigatorTree;
	HashMap props;
	Text txtName;
	Label lblStatus;

	public RenameWorkflowGroupWizard1(Tree tree, HashMap _props)
	{
		workflowGroupNavigatorTree = tree;
		props = _props;
		shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(2, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_RENAME_WORKFLOW_GROUP_TIT") + ": "
				+ props.get("ORIG_WFGROUPNAME"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_NAME"));
		txtName = new Text(shell, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtName.setText((String) props.get("ORIG_WFGROUPNAME"));
		txtName.selectAll();

		lblStatus = new Label(shell, SWT.WRAP);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.END, false, true, 2, 1));
		Button btnNext = new Button(buttons, SWT.PUSH);
		btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
		btnNext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnNext.addListener(SWT.Selection, event -> {
			try
			{
				if (renameGroup())
				{
					ClientController.setWizardLocation(shell.getBounds());
					shell.dispose();
					if (((List) props.get("ALL_DEPENDENT_FILES")).isEmpty())
					{
						new RenameWorkflowGroupWizard2(workflowGroupNavigatorTree, props);
					}
					else
					{
						new RenameWorkflowGroupWizard1a(workflowGroupNavigatorTree, props);
					}
				}
			}
			catch (Throwable t)
			{
				new ExceptionScreen(t);
			}
		});
		Button btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnNext);

		shell.setSize(495, 200);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		shell.open();
		Utils.changeStyles(shell);
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	/**
	 * Renames the group's folder to the name entered (trimmed, lower case, inner white space as
	 * one blank, as the server names groups) and puts "NEW_WFGROUPNAME" and the dependent files
	 * into props; false (with the reason shown) when the name is no valid file name, is the old
	 * one or names another group, or the folder cannot be renamed.
	 */
	boolean renameGroup() throws Exception
	{
		String origName = (String) props.get("ORIG_WFGROUPNAME");
		String newName = txtName.getText().toLowerCase().trim().replaceAll("\\s+", " ");
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		File accountDir = new File(BridgeGateController.getInstance().getAccountRootDir(), accountName);
		File from = new File(accountDir, origName);
		File to = new File(accountDir, newName);
		if (newName.length() == 0 || !Utils.validateFileName(newName) || newName.equals(origName))
		{
			lblStatus.setText(LocalizedText.getLocalizedString("LBL_ENTER_ITEM_NAME"));
			return false;
		}
		if (!newName.equalsIgnoreCase(origName) && to.exists())
		{
			lblStatus.setText("'" + newName + "' " + LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS"));
			return false;
		}
		Files.move(from.toPath(), to.toPath());
		moveUnsavedItems(accountName, origName, newName);
		props.put("NEW_WFGROUPNAME", newName);
		props.put("ALL_DEPENDENT_FILES", getDependentFiles(accountDir, accountName, origName));
		return true;
	}

	/**
	 * The unsaved workflows and schedules of the group go with it: they are kept under the new
	 * group, so that saving them writes them to its folder.
	 */
	static void moveUnsavedItems(String accountName, String origName, String newName)
	{
		for (Object cached : new ArrayList(getSaveCache(Session.WORKFLOWS).values()))
		{
			Workflow workflow = (Workflow) cached;
			if (origName.equalsIgnoreCase(workflow.getWorkflowGroupName()) && accountName.equalsIgnoreCase(workflow.getAccountName()))
			{
				Session.removeFromSaveCache(workflow, false);
				workflow.setWfGroup(new WorkflowGroup(accountName, newName));
				Session.addToSaveCache(workflow);
			}
		}
		for (Object cached : new ArrayList(getSaveCache(Session.SCHEDULES).values()))
		{
			Schedule schedule = (Schedule) cached;
			if (origName.equalsIgnoreCase(schedule.getWfGroup()) && accountName.equalsIgnoreCase(schedule.getAccountName()))
			{
				Session.removeFromSaveCache(schedule, false);
				schedule.setWfGroup(newName);
				Session.addToSaveCache(schedule);
			}
		}
	}

	private static Map getSaveCache(String kind)
	{
		Map cache = (Map) Session.saveCache.get(kind);
		return (cache != null) ? cache : new HashMap();
	}

	/**
	 * The workflows, schedules and inbound and outbound templates of the account (their absolute
	 * paths) that name the workflow group.
	 */
	static List<String> getDependentFiles(File accountDir, String accountName, String workflowGroup)
	{
		List<String> dependentFiles = new ArrayList<String>();
		File[] groupDirs = accountDir.listFiles(File::isDirectory);
		if (groupDirs == null)
		{
			return dependentFiles;
		}
		Arrays.sort(groupDirs);
		for (File groupDir : groupDirs)
		{
			for (File dir : new File[] { groupDir, new File(groupDir, "schedules"), new File(groupDir, "inbound_templates"),
					new File(groupDir, "outbound_templates") })
			{
				File[] files = dir.listFiles((parent, name) -> name.toLowerCase().endsWith(".json"));
				if (files == null)
				{
					continue;
				}
				Arrays.sort(files);
				for (File file : files)
				{
					if (file.isFile() && Utils.dependsOn(file, accountName, workflowGroup, null))
					{
						dependentFiles.add(file.getAbsolutePath());
					}
				}
			}
		}
		return dependentFiles;
	}
}
