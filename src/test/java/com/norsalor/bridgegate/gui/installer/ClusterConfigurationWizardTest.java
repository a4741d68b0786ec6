/*
 * Opens the cluster configuration page on a property map that presets one value. A timer task, run
 * by the page's event loop, changes one field. The test then checks that the map holds the edit,
 * the preset and the page's defaults.
 */
package com.norsalor.bridgegate.gui.installer;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class ClusterConfigurationWizardTest {

	/**
	 * Searches the widget tree depth-first for the first Text showing exactly value, and returns
	 * null when none does.
	 */
	private static Text findText(Composite parent, String value) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text && value.equals(((Text) child).getText())) {
				return (Text) child;
			}
			if (child instanceof Composite) {
				Text found = findText((Composite) child, value);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void thePageFillsItsDefaultsAndTakesTheUsersInput() {
		Display display = Display.getDefault();
		ServerWizardSession.setAttribute("DISPLAY", display);
		ServerWizardSession.setAttribute("RESOURCE_PATH", "en");
		ServerWizardSession.initImages();
		Map<String, String> props = new HashMap<>();
		props.put("MAX_CONCURRENT", "100");

		// Scheduled before the constructor, which the test expects not to return until its window
		// is gone; 500 ms later the task turns the 2048 field into 4096 and disposes the shell.
		display.timerExec(500, () -> {
			Shell shell = display.getShells()[0];
			findText(shell, "2048").setText("4096");
			shell.dispose();
		});
		new ClusterConfigurationWizard(props);

		assertEquals("4096", props.get("MAX_MEMORY"));
		assertEquals("100", props.get("MAX_CONCURRENT"));
		assertEquals("1G", props.get("INNODB_BUFFER_POOL_SIZE"));
		assertEquals("STANDALONE", props.get("CLUSTER_TYPE"));
	}
}
