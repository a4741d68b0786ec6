package com.norsalor.bridgegate.gui.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * The status bar at the bottom of the main window: panel 1 shows what the client is doing, panel 2
 * who is logged in where, panel 3 the account.
 */
public class StatusbarManager
{
	private static Composite statusbar;
	private static Label panel1;
	private static Label panel2;
	private static Label panel3;

	private StatusbarManager()
	{
	}

	public static Composite createStatusbar(Composite parent)
	{
		statusbar = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 1;
		layout.marginWidth = 2;
		statusbar.setLayout(layout);

		panel1 = createPanel(new GridData(SWT.FILL, SWT.CENTER, true, false));
		panel2 = createPanel(new GridData(SWT.END, SWT.CENTER, false, false));
		panel3 = createPanel(new GridData(SWT.END, SWT.CENTER, false, false));
		return statusbar;
	}

	private static Label createPanel(GridData data)
	{
		Label panel = new Label(statusbar, SWT.BORDER);
		panel.setFont(Session.getDefaultStatusbarFont());
		data.minimumWidth = 120;
		panel.setLayoutData(data);
		return panel;
	}

	public static void setPanel1(String text)
	{
		setText(panel1, text);
	}

	public static void setPanel2(String text)
	{
		setText(panel2, text);
	}

	public static void setPanel3(String text)
	{
		setText(panel3, text);
	}

	public static String getPanel1()
	{
		return (panel1 == null || panel1.isDisposed()) ? "" : panel1.getText();
	}

	/**
	 * Sets a panel's text; from another thread the change is handed to the user interface thread.
	 */
	private static void setText(final Label panel, final String text)
	{
		if (panel == null || panel.isDisposed())
		{
			return;
		}
		Display display = panel.getDisplay();
		Runnable update = () -> {
			if (!panel.isDisposed())
			{
				panel.setText(text == null ? "" : text);
				statusbar.layout();
			}
		};
		if (Display.getCurrent() == display)
		{
			update.run();
		}
		else
		{
			display.asyncExec(update);
		}
	}
}
