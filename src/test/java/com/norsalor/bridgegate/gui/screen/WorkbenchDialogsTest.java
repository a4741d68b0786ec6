package com.norsalor.bridgegate.gui.screen;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.screen.workflow.HTTP_FormDataDialog;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.workflow.GetData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the Workbench's dialogs, done through their own code: each dialog runs its own event
 * loop, so the test acts on it from a task the loop runs.
 */
public class WorkbenchDialogsTest {

	private static Display display;
	private static Shell mainWindow;

	@BeforeClass
	public static void start() {
		display = Display.getDefault();
		mainWindow = XMLEditor.createMainWindow(display);
	}

	@AfterClass
	public static void stop() {
		mainWindow.dispose();
	}

	/** Runs the action on the dialog the next event loop shows, then lets it go on. */
	private static void onDialog(Consumer<Shell> action) {
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell != mainWindow && !shell.isDisposed() && shell.isVisible()) {
					action.accept(shell);
					return;
				}
			}
		});
	}

	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	private static Button button(Shell shell, String text) {
		for (Button b : find(shell, Button.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void httpFormDataIsEditedAndSavedToTheSelectedItem() {
		GetData getData = new GetData();
		WorkflowController.selectedWorkflowItem = getData;
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("FORM_DATA", "name\u001Fbob\u001FText\u001Edoc\u001F/tmp/a.txt\u001FFile\u001E");
		final int[] rows = new int[1];
		onDialog(shell -> {
			Table table = find(shell, Table.class).get(0);
			rows[0] = table.getItemCount();
			table.getItem(0).setText(2, "alice");
			Button done = button(shell, "Done");
			done.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		new HTTP_FormDataDialog(attributes, new HashMap<String, String>(), false);

		assertEquals(2, rows[0]);
		String expected = "name\u001Falice\u001FText\u001Edoc\u001F/tmp/a.txt\u001FFile\u001E";
		assertEquals(expected, attributes.get("FORM_DATA"));
		assertEquals(expected, getData.getAdapterAttribMap().get("FORM_DATA"));
	}
}
