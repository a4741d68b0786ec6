/*
 * Builds one installer window on the Display shared through the session attribute DISPLAY, and
 * gives it a fixed size centred on the installer. The Cancel, Finish, Next and Back buttons run
 * along the bottom edge, and a contents composite that a subclass fills takes the space above
 * them. Finish, Next and Back call the abstract hooks, while Cancel ends the whole process.
 * Because open() loops until the shell is disposed, a page hands over to another page by disposing
 * its own shell.
 */
package com.norsalor.bridgegate.gui.installer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A page of the installer: its window with the page's contents above the Back, Next, Finish
 * and Cancel buttons. The constructor builds the page (createContents, createNavigationButtons),
 * so a subclass's constructor finds its widgets made; open() shows it and runs its events.
 */
public abstract class InstallerWizard {

	protected Display display;
	protected Shell shell;
	protected Button btnBack, btnNext, btnFinish, btnCancel;

	protected InstallerWizard() {
		// The first page stores the default Display under DISPLAY, so later pages and dialogs
		// reuse the same one.
		display = (Display) ServerWizardSession.getAttribute("DISPLAY");
		if (display == null) {
			display = Display.getDefault();
			ServerWizardSession.setAttribute("DISPLAY", display);
		}
		shell = new Shell(display, SWT.BORDER | SWT.TITLE);
		shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
		shell.setSize(Installer.shellWinX, Installer.shellWinY);
		shell.setLayout(new FormLayout());
		shell.setBackground(ServerWizardSession.getWhite());
		shell.setImage(ServerWizardSession.imgApplicationIcon);
		Rectangle rect = shell.getBounds();
		// getBounds must come after setSize, because the centre is worked out from the installer
		// width and height set just above.
		shell.setLocation(Installer.getCenterXofInstaller(rect.width), Installer.getCenterYofInstaller(rect.height));

		// The buttons are made before the contents because the contents' bottom edge is attached
		// to btnNext. createContents also runs before the subclass constructor body and its field
		// initialisers, so it must not rely on fields set there.
		createNavigationButtons();

		Composite contents = new Composite(shell, SWT.NONE);
		contents.setBackground(ServerWizardSession.getWhite());
		FormData data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		// The contents end 10 pixels above the top of btnNext, which shares the bottom row with
		// the other buttons.
		data.bottom = new FormAttachment(btnNext, -10);
		contents.setLayoutData(data);
		createContents(contents);
	}

	abstract void createContents(Composite contents);

	abstract void onNext();

	abstract void onBack();

	abstract void onFinish();

	void createNavigationButtons() {
		btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
		// This exits the JVM with status 1, not just this page.
		btnCancel.addListener(SWT.Selection, event -> System.exit(1));

		btnFinish = new Button(shell, SWT.PUSH);
		btnFinish.setText(InstallerLocalizedText.getLocalizedString("BTN_FINISH"));
		btnFinish.addListener(SWT.Selection, event -> onFinish());

		btnNext = new Button(shell, SWT.PUSH);
		btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
		btnNext.addListener(SWT.Selection, event -> onNext());

		btnBack = new Button(shell, SWT.PUSH);
		btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
		btnBack.addListener(SWT.Selection, event -> onBack());

		Button right = null;
		// The buttons are chained from right to left. Cancel sits 10 pixels from the right edge,
		// and Finish, Next and Back each sit 5 pixels left of the one before, so they read Back,
		// Next, Finish, Cancel from the left.
		for (Button button : new Button[] { btnCancel, btnFinish, btnNext, btnBack }) {
			FormData data = new FormData();
			data.bottom = new FormAttachment(100, -10);
			data.right = right == null ? new FormAttachment(100, -10) : new FormAttachment(right, -5);
			button.setLayoutData(data);
			right = button;
		}
	}

	/**
	 * Shows the page and runs the display's events until the page is closed.
	 */
	void open() {
		shell.open();
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is waiting, and the thread then sleeps
			// until one arrives.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
