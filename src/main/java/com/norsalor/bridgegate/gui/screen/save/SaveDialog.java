/*
 * Gathers the save cache into a sorted table of checked items and saves the checked ones when Save
 * is pressed. Each item is saved with the routine for its type, and an item that saves is dropped
 * from the cache. A result of null or "ERROR" counts as a failure and becomes a warning line. Both
 * buttons dispose the shell and then call closeWorkbench, which closes the main window only when
 * exit is set. The constructor runs its own event loop, so the caller resumes only after the
 * dialog and any WarningsDialog have closed.
 */
package com.norsalor.bridgegate.gui.screen.save;

import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the items with unsaved changes (the session's save cache: workflows, schedules, inbound
 * and outbound templates), all checked, and saves the checked ones; the items that could not be
 * saved are shown in a WarningsDialog and stay unsaved. With nothing unsaved no dialog opens.
 * With exit the main window is closed after the dialog. While it is open the session holds it as
 * "SAVE_DIALOG_VISIBLE". The constructor returns when the dialog is closed.
 */
public class SaveDialog
{
	/**
	 * Stays null when the constructor returns early on an empty cache, which is why setFocus
	 * checks it.
	 */
	Shell shell;
	Table table;
	boolean exit;

	public SaveDialog(boolean exit)
	{
		this.exit = exit;
		Map<String, Object> items = getUnsavedItems();
		// Nothing to list, so no shell is made; with exit the main window still closes at once.
		if (items.isEmpty())
		{
			closeWorkbench();
			return;
		}
		Display display = Session.getDisplay();
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(1, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setFont(Session.getDialogTitleFont());
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_UNSAVED_ITEMS"));
		// The item count fills the title's placeholder, e.g. 3 unsaved items put "3" into the text
		// of LBL_UNSAVED_ITEMS.
		dt.setNextPlaceHolder(String.valueOf(items.size()));
		lblTitle.setText(" " + dt.getText());
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		table = new Table(shell, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (Map.Entry<String, Object> entry : items.entrySet())
		{
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(entry.getKey());
			// The cached object rides on the row, because the row text may carry a kind suffix and
			// cannot be looked up again.
			item.setData(entry.getValue());
			item.setChecked(true);
		}

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		Button btnSave = new Button(buttons, SWT.PUSH);
		btnSave.setText(LocalizedText.getLocalizedString("BTN_SAVE"));
		btnSave.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnSave.addListener(SWT.Selection, event -> {
			// Saving must come before dispose, since saveCheckedItems reads the table's rows.
			List<String> warnings = saveCheckedItems();
			shell.dispose();
			if (!warnings.isEmpty())
			{
				// WarningsDialog runs its own loop, so the main window is closed only after the
				// warnings are dismissed.
				new WarningsDialog(warnings);
			}
			closeWorkbench();
		});
		Button btnClose = new Button(buttons, SWT.PUSH);
		btnClose.setText(LocalizedText.getLocalizedString("BTN_CLOSE"));
		btnClose.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnClose.addListener(SWT.Selection, event -> {
			shell.dispose();
			closeWorkbench();
		});
		shell.setDefaultButton(btnSave);
		// The attribute is cleared on any dispose, whether it comes from a button or the window's
		// close box.
		shell.addListener(SWT.Dispose, event -> Session.setAttribute("SAVE_DIALOG_VISIBLE", null));

		shell.setSize(440, 320);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		// The session attribute is set just before the loop starts and is cleared by the dispose
		// listener.
		Session.setAttribute("SAVE_DIALOG_VISIBLE", this);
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
	 * Brings the open dialog to the front.
	 */
	public void setFocus()
	{
		// The shell can be null or already disposed while the session still refers to this object.
		if (shell != null && !shell.isDisposed())
		{
			shell.forceActive();
			shell.setFocus();
		}
	}

	/**
	 * The items of the save cache by their keys (a key another kind has too with its kind), sorted.
	 */
	static Map<String, Object> getUnsavedItems()
	{
		// The TreeMap sorts rows by display key, suffixed keys included.
		Map<String, Object> items = new TreeMap<String, Object>();
		for (Object kind : Session.saveCache.keySet())
		{
			// a workflow and a schedule (or an inbound and an outbound template) may share a key
			for (Map.Entry<String, Object> entry : ((HashMap<String, Object>) Session.saveCache.get(kind)).entrySet())
			{
				String key = entry.getKey();
				// The first kind iterated keeps the bare key. For example, a workflow "Daily" seen
				// before a schedule "Daily" leaves the schedule row as "Daily (kind)", with the
				// schedule's cache kind in the brackets.
				items.put(items.containsKey(key) ? key + " (" + kind + ")" : key, entry.getValue());
			}
		}
		return items;
	}

	/**
	 * Saves the checked items and drops them from the save cache; the warnings of those that could
	 * not be saved.
	 */
	List<String> saveCheckedItems()
	{
		List<String> warnings = new ArrayList<String>();
		for (TableItem item : table.getItems())
		{
			// Unchecked items are not saved and stay in the cache.
			if (!item.getChecked())
			{
				continue;
			}
			Object unsaved = item.getData();
			String result;
			try
			{
				result = save(unsaved);
			}
			catch (Exception e)
			{
				// Any exception counts as a failure, so one bad item does not stop the rest from
				// saving.
				result = "ERROR";
			}
			// Both null and "ERROR" mean the item was not saved and add a warning naming its row.
			if (result == null || "ERROR".equals(result))
			{
				warnings.add(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM") + " " + item.getText());
			}
		}
		// The status bar shows a single result for the whole batch.
		StatusbarManager.setPanel1(LocalizedText.getLocalizedString(warnings.isEmpty() ? "LBL_SAVED" : "BOX_ERR"));
		return warnings;
	}

	private static String save(Object unsaved) throws Exception
	{
		// The default "ERROR" makes an object of any other type count as a failure and stay in the
		// cache.
		String result = "ERROR";
		if (unsaved instanceof Workflow)
		{
			Workflow workflow = (Workflow) unsaved;
			WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
			wftm.setWorkflowGroup(workflow.getWfGroup());
			result = wftm.saveWorkflow(workflow.getWfGroup(), workflow);
			if (result != null && !"ERROR".equals(result))
			{
				Session.removeFromSaveCache(workflow, false);
			}
		}
		else if (unsaved instanceof Schedule)
		{
			result = ScheduleTemplateMaintenance.saveSchedule((Schedule) unsaved);
			if (result != null && !"ERROR".equals(result))
			{
				Session.removeFromSaveCache((Schedule) unsaved, false);
			}
		}
		else if (unsaved instanceof InboundTemplateMaintenance)
		{
			result = ((InboundTemplateMaintenance) unsaved).saveTemplateJSON();
			if (!"ERROR".equals(result))
			{
				Session.removeFromSaveCache((InboundTemplateMaintenance) unsaved, false);
			}
		}
		else if (unsaved instanceof OutboundTemplate)
		{
			// The outbound template is saved through its maintenance object, and that same object
			// is what is removed from the cache.
			result = ((OutboundTemplate) unsaved).getOutboundTemplateMaintenance().saveTemplateJSON(true);
			if (!"ERROR".equals(result))
			{
				Session.removeFromSaveCache(((OutboundTemplate) unsaved).getOutboundTemplateMaintenance(), false);
			}
		}
		return result;
	}

	private void closeWorkbench()
	{
		Shell main = (Shell) Session.getAttribute("SHELL");
		// Without exit, or with the main shell gone, nothing is closed.
		if (exit && main != null && !main.isDisposed())
		{
			main.close();
		}
	}
}
