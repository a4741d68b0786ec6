/*
 * Shows a modal dialog saying the current HTTP port is taken and asking for a new one, then hands
 * the choice to the HTTPServerWizard. The constructor builds and opens the shell and runs its own
 * event loop, so it returns only after the dialog is disposed. OK validates the number, passes the
 * old and new port to the wizard and starts the install, while Cancel tells the wizard to cancel.
 * Both buttons dispose the shell, which ends the loop.
 */
package com.norsalor.bridgegate.gui.installer;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 *             <p>
 *             This class represents a dialog asking for another HTTP port
 *             when the current one is already in use.
 *
 */

public class ChangeHTTPPortDialog {
  Shell shell;
  Text txtPort;
  List list;
  HTTPServerWizard wizard;

  // Keys accepted in the port field besides digits
  static final Set<Integer> navKeys = new HashSet<Integer>() {
    private static final long serialVersionUID = 1L;

    {
      add(SWT.ARROW_LEFT);
      add(SWT.ARROW_RIGHT);
      add(SWT.HOME);
      add(SWT.END);

      // DEL and BS are char constants, and the casts box them as Integer so that
      // contains(evt.keyCode) can match them; the arrow, HOME and END codes are already ints.
      add((int) SWT.DEL);
      add((int) SWT.BS);
    }
  };

  public ChangeHTTPPortDialog(String oldPort, HTTPServerWizard httpWizard) {


    wizard = httpWizard;

    // The display comes from the session attribute DISPLAY and serves both for the shell and for
    // the event loop at the end of the constructor.
    Display display = (Display) ServerWizardSession.getAttribute("DISPLAY");

    shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.CLOSE | SWT.APPLICATION_MODAL);
    shell.setText(InstallerLocalizedText.getLocalizedString("BOX_ERR"));
    shell.setSize(370, 150);
    shell.setImage(ServerWizardSession.imgApplicationIcon);

    shell.addListener(SWT.Traverse, e -> {
      // A Traverse event with detail 2 disposes the shell without calling the wizard, unlike
      // Cancel.
      if (e.detail == 2) shell.dispose();
    });

    Rectangle bounds = display.getBounds();
    Rectangle rect = shell.getBounds();
    // Centers the fixed 370x150 shell on the display; on a 1920-pixel-wide screen at x 0 this
    // gives x = (1920 - 370) / 2 = 775.
    int x = bounds.x + (bounds.width - rect.width) / 2;
    int y = bounds.y + (bounds.height - rect.height) / 2;
    shell.setLocation(x, y);

    Label lblTitle = new Label(shell, SWT.NONE);
    lblTitle.setBackground(ServerWizardSession.getWhite());
    lblTitle.setFont(ServerWizardSession.getDialogTitleFont());
    lblTitle.setText(" HTTP " + InstallerLocalizedText.getLocalizedString("DIAG_PORT"));

    Label lblDescription = new Label(shell, SWT.NONE);
    lblDescription.setBackground(ServerWizardSession.getWhite());
    lblDescription.setFont(ServerWizardSession.getDialogDescriptionFont());
    lblDescription.setText(
      "   " + InstallerLocalizedText.getLocalizedString("DIAG_PORT") + " " + oldPort + " " + InstallerLocalizedText.getLocalizedString("DIAG_ALREADY_IN_USE_SELECT_ANOTHER")
    );

    Label lblBlackLine = new Label(shell, SWT.NONE);
    lblBlackLine.setImage(ServerWizardSession.imgBlackLine);

    Label lblBlueSwoosh = new Label(shell, SWT.NONE);
    lblBlueSwoosh.setImage(ServerWizardSession.imgBlueSwoosh);

    Label lblName = new Label(shell, SWT.NONE);
    lblName.setText(InstallerLocalizedText.getLocalizedString("DIAG_PORT") +":");

    txtPort = new Text(shell, SWT.BORDER);
    // With digits only, nine characters keep the value at most 999999999, so parseInt below cannot
    // overflow.
    txtPort.setTextLimit(9);
    txtPort.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent evt) {
        // Vetoes any key press that is neither a digit nor one of navKeys, so typed input stays
        // numeric; an empty field still reaches the parse below.
        evt.doit = Character.isDigit(evt.character) || navKeys.contains(evt.keyCode);
      }
    });

    Button okButton = new Button(shell, SWT.PUSH);
    okButton.setText(InstallerLocalizedText.getLocalizedString("BTN_OK"));
    okButton.addListener(SWT.Selection, event -> {
      try {
        // An empty field throws NumberFormatException and gets the same error box as an
        // out-of-range number.
        int port = Integer.parseInt(txtPort.getText());
        if (port > 0 && port < 65536) {

          // The shell is disposed first so the install runs without this dialog; the loop at the
          // end of the constructor exits once this listener returns.
          shell.dispose();
          wizard.setOldPort(oldPort);
          wizard.setHttpPort("" + port);
          // The comparison uses the parsed form, so typing 080 for old port 80 counts as unchanged
          // and skips modifyHTTPPort, though setHttpPort still receives 80.
          if (!oldPort.equals("" + port)) {
            wizard.modifyHTTPPort(oldPort, "" + port);
          }

          wizard.performInstall();
        } else {
          MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
          box.setMessage(InstallerLocalizedText.getLocalizedString("LBL_ENTER_VALID_PORT_NUMBER"));  // INTL_ACTION: ENTER VALID PORT VALUE
          box.setText(InstallerLocalizedText.getLocalizedString("BOX_ERR"));
          box.open();
        }
      } catch (NumberFormatException e) {
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setMessage(InstallerLocalizedText.getLocalizedString("LBL_ENTER_VALID_PORT_NUMBER"));  // INTL_ACTION: ENTER VALID PORT VALUE
        box.setText(InstallerLocalizedText.getLocalizedString("BOX_ERR"));
        box.open();
      }
    });


    Button cancelButton = new Button(shell, SWT.PUSH);
    cancelButton.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
    cancelButton.addListener(SWT.Selection, event -> {
      wizard.cancelInstall();
      shell.dispose();
    });

    FormLayout form = new FormLayout();
    shell.setLayout(form);

    FormData data = new FormData();
    data.top = new FormAttachment(0, 0);
    // The swoosh is pinned 47 pixels from the right edge, and the title and description stop at
    // the same offset so they do not run under it.
    data.left = new FormAttachment(100, -47);
    data.height = 40;
    lblBlueSwoosh.setLayoutData(data);


    data = new FormData();
    data.top = new FormAttachment(0, 0);
    data.left = new FormAttachment(0, 0);
    data.right = new FormAttachment(100, -47);
    data.height = 20;
    lblTitle.setLayoutData(data);

    data = new FormData();
    data.top = new FormAttachment(lblTitle, 0);
    data.left = new FormAttachment(0, 0);
    data.right = new FormAttachment(100, -47);
    data.height = 20;
    lblDescription.setLayoutData(data);

    data = new FormData();
    data.top = new FormAttachment(lblBlueSwoosh, 0);
    data.left = new FormAttachment(0, 0);
    data.right = new FormAttachment(100, 0);
    data.height = 5;
    lblBlackLine.setLayoutData(data);

    data = new FormData();
    // The label and the port field both start halfway down the shell, side by side with a 5-pixel
    // gap.
    data.top = new FormAttachment(50, 0);
    data.left = new FormAttachment(2, 0);
    lblName.setLayoutData(data);

    data = new FormData();
    data.top = new FormAttachment(50, 0);
    data.left = new FormAttachment(lblName, 5);
    data.width = 120;
    txtPort.setLayoutData(data);

    data = new FormData();
    data.top = new FormAttachment(100, -25);
    data.left = new FormAttachment(100, -75);
    data.height = 22;
    data.width = 70;
    cancelButton.setLayoutData(data);

    data = new FormData();
    data.top = new FormAttachment(100, -25);
    // OK sits 4 pixels left of Cancel, which is pinned 75 pixels from the right and 25 from the
    // bottom.
    data.right = new FormAttachment(cancelButton, -4);
    data.height = 22;
    data.width = 70;
    okButton.setLayoutData(data);

    // Pressing Enter in the port field triggers OK.
    shell.setDefaultButton(okButton);

    shell.open();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }

  }

}
