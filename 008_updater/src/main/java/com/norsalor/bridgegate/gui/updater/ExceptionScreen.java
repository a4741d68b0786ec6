/*
 * Shows a modal error dialog for a Throwable and blocks until it is closed. The constructor picks
 * a default locale and image folder from the stored language setting, and prints the stack trace
 * into a text box. It then lays out header images, labels and two buttons with a FormLayout and
 * runs its own event loop until the shell is disposed. Done only closes the dialog, while the
 * report button first mails the trace through sendReport. Fonts are built once and cached in
 * fields, and the image loaders return null when a resource can't be read.
 */
package com.norsalor.bridgegate.gui.updater;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExceptionScreen {

	Shell shell;
	 Display display;
	 Button btnDone;

	 Font dialogTitleFont;
	 Font dialogDescriptionFont;

	 
	 /**
	  * Names the image subfolder under images/ and stays en when the language code matches none of
	  * the four branches.
	  */
	 String resourcePath = "en";
	 
	 public ExceptionScreen(Display d, final Throwable e) {
		display = d;

		 	// The language code sets the JVM-wide default locale as well as the image folder. If
		 	// UpdaterLocalizedText has not been loaded yet, it takes its current locale from this
		 	// default when it first loads, so this must run before the first localized lookup.
		 	String language = Updater.getProperty("/bridgegate/client/11.0/language", "LANGUAGE", "en_US");
			if ("en_US".equals(language)) {
				System.out.println("<XMLEditor> Setting Default Locale to US");
				Locale.setDefault(Locale.US);
				resourcePath = "en";
			} else if ("ja_JP".equals(language)) {
				System.out.println("<XMLEditor> Setting Default Locale to Japan");
				Locale.setDefault(Locale.JAPAN);
				resourcePath = "jp";
			} else if ("zh_CN".equals(language)) {
				System.out.println("<XMLEditor> Setting Default Locale to China");
				Locale.setDefault(Locale.CHINA);
				resourcePath = "cn";
			} else if ("es_ES".equals(language)) {
				Locale locale = new Locale("es","ES");
				Locale.setDefault(locale);
				resourcePath = "es";
				System.out.println("<XMLEditor> Setting Default Locale to Spanish");
			}
	 
			// Images come from the system class path, and a missing file yields null instead of an
			// exception.
			final Image imgBlackLine = getImage("images/" + resourcePath + "/blackLine.jpg");
			final Image imgBlueSwoosh = getImage("images/" + resourcePath + "/blueSwoosh.jpg");
			Image imgApplicationIcon = getImage("images/" + resourcePath + "/bridgegate.ico");
	 
			// Captures the whole trace, including any chain of causes, as text; toString decodes
			// with the same platform default charset the PrintStream encoded with.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos, true);
			e.printStackTrace(ps);
			final String stackTrace = baos.toString();

			shell = new Shell(display, SWT.SHELL_TRIM | SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
			shell.setText("BridgeGate Client 3.5 Updater");
			shell.setSize(554, 335);
			shell.setImage(imgApplicationIcon);
	 
			Rectangle bounds = display.getBounds();
			Rectangle rect = shell.getBounds();
	 
			// centre the shell on the display
			int x = bounds.x + (bounds.width - rect.width) / 2;
			// Worked case: a 1920x1080 display at 0,0 and the 554x335 shell give 683,372, with
			// integer division dropping the half pixel of 745/2.
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shell.setLocation(x, y);
	 
			Label lblTitle = new Label(shell, SWT.NONE);
			lblTitle.setBackground(getWhite());
			lblTitle.setFont(this.getDialogTitleFont());
			lblTitle.setText(" " + UpdaterLocalizedText.getLocalizedString("DIAG_EXCEPTION_TIT"));
	 
			Label lblDescription = new Label(shell, SWT.NONE);
			lblDescription.setBackground(getWhite());
			lblDescription.setFont(this.getDialogDescriptionFont());
			lblDescription.setText("   " + UpdaterLocalizedText.getLocalizedString("DIAG_EXCEPTION_DESC"));
	 
			Label lblBlackLine = new Label(shell, SWT.NONE);
			lblBlackLine.setImage(imgBlackLine);
	 
			Label lblBlueSwoosh = new Label(shell, SWT.NONE);
			lblBlueSwoosh.setImage(imgBlueSwoosh);
	 
			Label lblError = new Label(shell, SWT.NONE);
			lblError.setText(UpdaterLocalizedText.getLocalizedString("LBL_ERR_DET"));
	 
			Text txtError = new Text(shell, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
			txtError.setText(stackTrace);
	 
			Button btnErrorReport = new Button(shell, SWT.PUSH);
			btnErrorReport.setText(UpdaterLocalizedText.getLocalizedString("LBL_SND_ERR_RPT"));
			// Sending runs on the UI thread, so the dialog stays unresponsive until Transport.send
			// returns or fails. The shell is disposed either way, after any error box is closed.
			btnErrorReport.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					sendReport(stackTrace);
					shell.dispose();
				}
			});
	 
			Button btnDone = new Button(shell, SWT.PUSH);
			btnDone.setText("Done");
			btnDone.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					shell.dispose();
				}
			});
	 
			FormLayout form = new FormLayout();
			shell.setLayout(form);
	 
			FormData data = new FormData();
			data.top = new FormAttachment(0, 0);
			// FormAttachment(100, -47) puts the swoosh's left edge 47 pixels from the right edge;
			// the title and description end at that same line, so they don't overlap it.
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
			// The black rule hangs under the 40-pixel swoosh, so the header band ends near pixel
			// 45, above the error label fixed at 65.
			data.top = new FormAttachment(lblBlueSwoosh, 0);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			data.height = 5;
			lblBlackLine.setLayoutData(data);
	 
			data = new FormData();
			data.top = new FormAttachment(0, 65);
			data.left = new FormAttachment(0, 10);
			lblError.setLayoutData(data);
	 
			data = new FormData();
			data.top = new FormAttachment(lblError, 10);
			data.left = new FormAttachment(0, 10);
			data.right = new FormAttachment(100, -10);
			// The trace box grows with the shell, from 10 pixels below the label down to 35 pixels
			// above the bottom, which leaves a strip for the buttons.
			data.bottom = new FormAttachment(100, -35);
			txtError.setLayoutData(data);
	 
			data = new FormData();
			// Done starts 75 pixels from the right and is 70 wide, so its right edge sits 5 pixels
			// in; the report button ends 4 pixels to its left.
			data.top = new FormAttachment(100, -25);
			data.left = new FormAttachment(100, -75);
			data.height = 22;
			data.width = 70;
			btnDone.setLayoutData(data);
	 
			data = new FormData();
			data.top = new FormAttachment(100, -25);
			data.right = new FormAttachment(btnDone, -4);
			data.width = 110;
			data.height = 22;
			btnErrorReport.setLayoutData(data);
	 
			shell.setDefaultButton(btnDone);
			shell.open();
	 
			// Control returns to the caller only after a button or the window close has disposed
			// the shell.
			while (!shell.isDisposed()) {     
				if (!display.readAndDispatch()) {
	                   display.sleep();
	            }
			}

	}

	   /**
	    * Mails the given stack trace as an error report.
	    * @param stackTrace
	    */
	   private void sendReport(String stackTrace) 
	   {
	      try 
	      {
	         // The host is written into the JVM-wide system properties, not into a copy.
	         // getDefaultInstance returns the shared default session, which keeps the properties
	         // it was first created with.
	         java.util.Properties props = System.getProperties();
	         props.put("mail.smtp.host", "smtp.mailhost.example");
	         Session sess = Session.getDefaultInstance(props, null);
	         Message msg = new MimeMessage(sess);
	         msg.setFrom(new InternetAddress("errors@company.example"));
	         msg.setRecipient(Message.RecipientType.TO, new InternetAddress("errors@company.example"));
	         msg.setSubject("BridgeGate Template Editor - Exception Report");
	         msg.setText("An exception has occured in the application:\r\n\r\n" + stackTrace);
	         msg.setHeader("X-Mailer", "CLASS NAME");
	         msg.setSentDate(new java.util.Date());
	         Transport.send(msg);	         
	      } 
	      catch (MessagingException me) 
	      {
	         // Only MessagingException is caught here. The box can use the dialog shell as its
	         // parent because disposal happens only after sendReport returns.
	         MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
	         box.setMessage("An error occured while sending Error Report:\r\n\r\n" + me.getMessage());
	         box.setText("Error");
	         box.open();
	      }
	   }
	   
		public Color getWhite() {
			Color white = new Color(display, 255, 255, 255);
			return white;
		}

		/**
		 * Sets every FontData of the system font to 12-point bold and caches the result, so later
		 * calls return the same Font; the description font does the same at 10 points.
		 */
		public Font getDialogTitleFont() {
			if (dialogTitleFont == null) {
				Font initialFont = display.getSystemFont();
				FontData[] fontData = initialFont.getFontData();
				for (int i = 0; i < fontData.length; i++) {
					fontData[i].setHeight(12);
					fontData[i].setStyle(SWT.BOLD);
				}
				dialogTitleFont = new Font(display, fontData);
			}

			return dialogTitleFont;
		}

		public Font getDialogDescriptionFont() {
			if (dialogDescriptionFont == null) {
				Font initialFont = display.getSystemFont();
				FontData[] fontData = initialFont.getFontData();
				for (int i = 0; i < fontData.length; i++) {
					fontData[i].setHeight(10);
					fontData[i].setStyle(SWT.BOLD);
				}
				dialogDescriptionFont = new Font(display, fontData);
			}

			return dialogDescriptionFont;
		}

		/**
		 * Works like getImage, but also builds a mask from the image's transparency so that
		 * transparent pixels are not drawn.
		 */
		public Image getTransparentImage(String filename) {
			try {
				ImageData imgData = new ImageData(ClassLoader.getSystemResourceAsStream(filename));
				ImageData maskData = imgData.getTransparencyMask();
				return new Image(display, imgData, maskData);
			} catch (Exception e) {
				System.out.println("<ExceptionScreen> Unable to locate resource: " + filename);
				System.out.println("<ExceptionScreen> Please ensure the resources.jar file is in your classpath.");
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Reads through the system class loader. Any failure, including a null stream for a
		 * missing resource, prints the name and stack trace and returns null.
		 */
		public Image getImage(String filename) {
			try {
				ImageData imgData = new ImageData(ClassLoader.getSystemResourceAsStream(filename));
				return new Image(display, imgData);
			} catch (Exception e) {
				System.out.println("<ExceptionScreen> Unable to locate resource: " + filename);
				System.out.println("<ExceptionScreen> Please ensure the resources.jar file is in your classpath.");
				e.printStackTrace();
				return null;
			}
		}

}
