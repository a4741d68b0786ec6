/*
 * Opens the advanced properties dialog for a field, then works both dialogs from tasks queued on
 * the display. The outer task runs inside the properties dialog's loop and queues the inner task
 * before pressing the button that opens the builder. The inner task fills in a pattern, a
 * precision and a test value and closes the builder with OK, and the outer task then closes the
 * properties dialog. The values read from the dialogs are kept in an array and asserted once the
 * constructor returns.
 */
package com.norsalor.bridgegate.gui.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The number pattern builder, opened from an outbound field's advanced properties: the pattern,
 * precision and rounding chosen there are tried on test data and written into the field. Each
 * dialog runs its own event loop, so the test acts on it from a task the loop runs.
 */
public class NumberPatternBuilderTest {

	private Display display;
	private Shell mainWindow;

	@Before
	public void start() {
		display = Display.getDefault();
		mainWindow = XMLEditor.createMainWindow(display);
	}

	@After
	public void stop() {
		mainWindow.dispose();
	}

	/**
	 * Returns the first visible, undisposed shell other than the main window and the given shells.
	 * Passing the properties dialog therefore picks out the builder opened over it.
	 */
	private Shell dialog(Shell... others) {
		for (Shell shell : display.getShells()) {
			if (shell != mainWindow && !shell.isDisposed() && shell.isVisible() && !Arrays.asList(others).contains(shell)) {
				return shell;
			}
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Collects the matching controls in the order getChildren returns them, recursing into
	 * composites. The index positions used in the test depend on this order.
	 */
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
		return find(shell, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/**
	 * Toggles the selection first, because check and radio listeners read it, then fires the
	 * selection event that a click would send.
	 */
	private static void press(Button button) {
		button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void patternBuiltAndTriedInTheBuilderIsWrittenIntoTheField() {
		Field field = new Field();
		field.setMapName("AMOUNT");
		Button opener = new Button(mainWindow, SWT.PUSH);
		String[] shown = new String[2];
		display.asyncExec(() -> {
			Shell properties = dialog();
			// Queued before the press below opens the builder, so it runs inside the builder's own
			// loop once that dialog is shown.
			display.asyncExec(() -> {
				Shell builder = dialog(properties);
				List<Text> texts = find(builder, Text.class);
				texts.get(0).setText("#,##0.00");
				texts.get(1).setText("2");
				// With pattern #,##0.00, precision 2 and rounding allowed, trying 1234.567 should
				// show 1,234.57 in the result text.
				texts.get(2).setText("1234.567");
				press(button(builder, LocalizedText.getLocalizedString("BTN_ALLOW_ROUNDING_FOR_FLOAT")));
				press(button(builder, LocalizedText.getLocalizedString("BTN_TEST_IT")));
				shown[0] = texts.get(3).getText();
				press(button(builder, LocalizedText.getLocalizedString("BTN_OK")));
			});
			press(button(properties, "..."));
			// After the builder closes with OK, the properties dialog's second text field is
			// expected to hold the pattern.
			shown[1] = find(properties, Text.class).get(1).getText();
			press(button(properties, LocalizedText.getLocalizedString("BTN_OK")));
		});
		new AdvancedPropertiesDialog(SWT.NONE, field, opener);

		assertEquals("1,234.57", shown[0]);
		assertEquals("#,##0.00", shown[1]);
		assertEquals("#,##0.00", field.getPattern());
		assertEquals("2", field.getPrecision());
		assertTrue(field.isRound());
		assertEquals(LocalizedText.getLocalizedString("BTN_ADVANCED_PROPERTIES") + " (3)", opener.getText());
	}
}
