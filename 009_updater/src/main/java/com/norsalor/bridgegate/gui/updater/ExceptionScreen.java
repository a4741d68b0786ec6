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

/**
 * This class will display a dialog window with the details of an exception.
 *  
 * This dialog will allow the user to send an automated error report by e-mail
 * (see method sendReport below). The user can click this button, or Done to
 * exit the dialog.
 */
public class ExceptionScreen {
	
	/**
	 * The Shell for this Dialog Window
	 */
	Shell shell;
	
	/**
	 * The Display for this Dialog Window
	 */
	Display display;
	
	/**
	 * The button that users will use to close the Dialog Window
	 */
	Button btnDone;

	/**
	 * The title font for this dialog window
	 */
	Font dialogTitleFont;
	
	/**
	 * The description font for this dialog window
	 */
	Font dialogDescriptionFont;
	
	String resourcePath = "en";
	
	/**
	 * This is the only constructor for this class and it will instantiate all
	 * the GUI components and start the message loop.
	 * 
	 * @param parentDisplay the Display for this Dialog
	 * @param throwable an exception to be displayed in this Dialog Window
	 */
	public ExceptionScreen(Display parentDisplay, Throwable throwable) {
		display = parentDisplay;		
		
		// Pick the default locale and image folder from the configured language
		String language = Updater.getProperty("/bridgegate/client/11.0/language", "LANGUAGE", "en_US");
		
		// If the language matches none of these values, the default Locale is left as it was and
		// resourcePath keeps "en".
		if ("en_US".equals(language)) {
			System.out.println("<XMLEditor> Setting Default Locale to US");
			Locale.setDefault(Locale.US);
			resourcePath = "en";
		}
		else if ("ja_JP".equals(language)) {
			System.out.println("<XMLEditor> Setting Default Locale to Japan");
			Locale.setDefault(Locale.JAPAN);
			resourcePath = "jp";
		}
		else if ("zh_CN".equals(language)) {
			System.out.println("<XMLEditor> Setting Default Locale to China");
			Locale.setDefault(Locale.CHINA);
			resourcePath = "cn";
		}
		else if ("es_ES".equals(language)) {
			Locale locale = new Locale("es", "ES");
			Locale.setDefault(locale);
			resourcePath = "es";
			System.out.println("<XMLEditor> Setting Default Locale to Spanish");
		}

		// getImage returns null when a resource cannot be loaded, and the dialog still opens in
		// that case.
		Image imgBlackLine = getImage("images/"+resourcePath+"/blackLine.jpg");
		Image imgBlueSwoosh = getImage("images/"+resourcePath+"/blueSwoosh.jpg");
		Image imgApplicationIcon = getImage("images/"+resourcePath+"/bridgegate.ico");

		// Build a Stack Trace from the Throwable for ultimate display in the
		// large text field within this dialog window
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Auto-flush is on, and toString() below decodes the bytes with the platform default
		// charset.
		PrintStream ps = new PrintStream(baos, true);		
		throwable.printStackTrace(ps);
		
		// Declared final so the report button's listener can capture it.
		final String stackTrace = baos.toString();
		
		// Create the Shell for this Window
		shell = new Shell(display, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("BridgeGate Client 3.5 Updater");
		shell.setSize(554, 335);
		shell.setImage(imgApplicationIcon);
		
		// center the shell on the display
		Rectangle bounds = display.getBounds();
		Rectangle rect = shell.getBounds();
	
		// Centers the shell on the whole display. For example, a width of 1920 and a shell width
		// of 554 give x = (1920 - 554) / 2 = 683.
		int x = bounds.x + (bounds.width - rect.width)/2;
		int y = bounds.y + (bounds.height - rect.height)/2;

		shell.setLocation(x, y);

		// Create and attach the Labels to this Window
		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(getWhite());
		lblTitle.setFont(getDialogTitleFont());
		lblTitle.setText(" "+UpdaterLocalizedText.getLocalizedString("DIAG_EXCEPTION_TIT"));
		
		Label lblDescription = new Label(shell, SWT.NONE);
		lblDescription.setBackground(getWhite());
		lblDescription.setFont(getDialogDescriptionFont());
		lblDescription.setText("   "+UpdaterLocalizedText.getLocalizedString("DIAG_EXCEPTION_DESC"));
		
		Label lblBlackLine = new Label(shell, SWT.NONE);
		lblBlackLine.setImage(imgBlackLine);
		
		Label lblBlueSwoosh = new Label(shell, SWT.NONE);
		lblBlueSwoosh.setImage(imgBlueSwoosh);
		
		Label lblError = new Label(shell, SWT.NONE);
		lblError.setText(UpdaterLocalizedText.getLocalizedString("LBL_ERR_DET"));
		
		// Create and attach the Text Field to this Window
		Text txtError = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		txtError.setText(stackTrace);

		// Create and attach the Button that is for sending the error report
		Button btnErrorReport = new Button(shell, SWT.PUSH);
		btnErrorReport.setText(UpdaterLocalizedText.getLocalizedString("LBL_SND_ERR_RPT"));
		btnErrorReport.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The dialog closes after every send attempt. On failure it closes only after the
				// user dismisses the error box raised inside sendReport.
				sendReport(stackTrace);
				shell.dispose();
			}
		});
		
		// Create and attach the Button that is for closing the window
		Button btnDone = new Button(shell, SWT.PUSH);
		btnDone.setText("Done");
		btnDone.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});


		// Layout the Form
		FormLayout form = new FormLayout();
		shell.setLayout(form);
		FormData data;

		data = new FormData();
        data.top = new FormAttachment(0, 0);
        // The swoosh starts 47 px from the right edge. The title and description stop at that same
        // offset so the two never overlap.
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
        // The black line sits directly below the 40 px swoosh, so it spans y = 40 to 45.
        data.top = new FormAttachment(lblBlueSwoosh, 0);
        data.left = new FormAttachment(0, 0);
        data.right = new FormAttachment(100, 0);
        data.height = 5;
        lblBlackLine.setLayoutData(data);   
        
		data = new FormData();
		// Fixed at 65 px, which keeps it below the title, description and black line.
		data.top = new FormAttachment(0, 65);
        data.left = new FormAttachment(0, 10);
        lblError.setLayoutData(data);
		
		data = new FormData();
        data.top = new FormAttachment(lblError, 10);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        // Leaves the bottom 35 px free for the buttons. They start 25 px from the bottom and are
        // 22 px high.
        data.bottom = new FormAttachment(100, -35);
        txtError.setLayoutData(data);
		
        data = new FormData();
        data.top = new FormAttachment(100, -25);
        data.left = new FormAttachment(100, -75);
        data.height = 22;
        data.width = 70;
        btnDone.setLayoutData(data);
        
		data = new FormData();
        data.top = new FormAttachment(100, -25);
        // The report button is placed 4 px to the left of Done. Moving Done moves it too.
        data.right = new FormAttachment(btnDone, -4);
        data.width = 110;
        data.height = 22;
		btnErrorReport.setLayoutData(data);

		// Set the default button for this window
		shell.setDefaultButton(btnDone);

		// Open the Shell Window
		shell.open();

		// Enter Message Loop for this Window
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is queued, and sleep then waits for the
			// next one. The constructor does not return until the shell is disposed.
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
	
	/**
	 * This method will send an automated error report by e-mail
	 * containing the stack trace of the error.
	 * 
	 * @param stackTrace the stack trace created from the throwable
	 */
	private void sendReport(String stackTrace) {
		try {
			// System.getProperties() returns the JVM-wide property set, so the SMTP host stays set
			// for the whole process. Session.getDefaultInstance hands back the first default
			// Session created in the JVM, so later changes to these properties may not reach it.
			Properties props = System.getProperties();
			props.put("mail.smtp.host", "smtp.mailhost.example");
			Session sess = Session.getDefaultInstance(props, null);

			Message msg = new MimeMessage(sess);
			msg.setFrom(new InternetAddress("reports@vendor.example"));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress("reports@vendor.example"));
			msg.setSubject("BridgeGate Template Editor - Exception Report");
			msg.setText("An exception has occured in the application:\r\n\r\n" + stackTrace);
			msg.setHeader("X-Mailer", "CLASS NAME");
			msg.setSentDate(new Date());
			
			// This runs on the UI thread, so the dialog does not respond until the send finishes
			// or fails.
			Transport.send(msg);
		}
		catch (MessagingException me) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage("An error occured while sending Error Report:\r\n\r\n" + me.getMessage());
			box.setText("Error");
			box.open();
		}
		
	}
	
	/**
	 * This method will create a white color object and return it
	 * for this dialog window.
	 * 
	 * @return a white Color for use in Dialog Windows.
	 */
	public Color getWhite() {
		// Unlike the fonts, this is not cached, so each call creates a new Color.
		Color white = new Color(display, 255, 255, 255);
		return white;
	}
	
	/**
	 * This method will create a title font object from the system font,
	 * update it to be bold and return it.
	 * 
	 * The created font is cached; if it is found to exist, it is simply
	 * returned and no new font is created.
	 * 
	 * @return a bold font for the title of the dialog window.
	 */
	public Font getDialogTitleFont() {
		// The font is created once and reused on later calls.
		if(dialogTitleFont == null) {
			Font initialFont = display.getSystemFont();
			FontData[] fontData = initialFont.getFontData();
			for(int i = 0; i < fontData.length; i++) {
				// Every FontData entry is changed because a system font may be described by more
				// than one. Heights are in points.
				fontData[i].setHeight(12);
				fontData[i].setStyle(SWT.BOLD);
			}
			dialogTitleFont = new Font(display, fontData);
		}
		return dialogTitleFont;
	}
	
	/**
	 * This method will create a font object from the system font,
	 * update it to be bold and return it.
	 * 
	 * The created font is cached; if it is found to exist, it is simply
	 * returned and no new font is created.
	 * 
	 * @return a bold font for use as the description in the dialog window.
	 */
	public Font getDialogDescriptionFont() {
		if(dialogDescriptionFont == null) {
			Font initialFont = display.getSystemFont();
			FontData[] fontData = initialFont.getFontData();
			for(int i = 0; i < fontData.length; i++) {
				fontData[i].setHeight(10);
				fontData[i].setStyle(SWT.BOLD);
			}
			dialogDescriptionFont = new Font(display, fontData);
		}
		return dialogDescriptionFont;
	}
	
	/**
	 * Gets an image with its transparency mask applied.
	 * 
	 * @param filename Image filename.
	 * @return Transparent Image, or null if it cannot be loaded.
	 */
	public Image getTransparentImage(String filename) {
		
		try {
			// getSystemResourceAsStream returns null when the resource is not on the classpath.
			// The ImageData constructor then throws, the exception is caught below, and null is
			// returned.
			ImageData imgData = new ImageData(ClassLoader.getSystemResourceAsStream(filename));
			// The mask comes from the image's own transparency data.
			ImageData maskData = imgData.getTransparencyMask();
			         
			return new Image(display, imgData, maskData);
		}
		catch (Exception e) {
			System.out.println("<ExceptionScreen> Unable to locate resource: " + filename);
			System.out.println("<ExceptionScreen> Please ensure the resources.jar file is in your classpath.");
			e.printStackTrace();
		}	
		return null;
	}
	
	/**
	 * Gets a standard image.
	 * 
	 * @param filename the resource path of the image
	 * @return an image for use in the Dialog Window, or null if it cannot be loaded
	 */
	public Image getImage(String filename) {
		
		try {
			// getSystemResourceAsStream returns null when the resource is not on the classpath.
			// The ImageData constructor then throws, and the catch below returns null.
			ImageData imgData = new ImageData(ClassLoader.getSystemResourceAsStream(filename));
			return new Image(display, imgData);
		}
		catch (Exception e) {
			System.out.println("<ExceptionScreen> Unable to locate resource: " + filename);
			System.out.println("<ExceptionScreen> Please ensure the resources.jar file is in your classpath.");
			e.printStackTrace();
		}	
		return null;
	}
}
