/*
 * Shows a modal error dialog for a Throwable, with its stack trace in a scrollable text box and
 * buttons to close it or mail the trace as a report. The constructor picks a locale from a
 * system-preference language value, loads localized strings from the "properties/bridgegate"
 * bundle and locale-specific header images, then builds and lays out the widgets. It runs its own
 * event loop, so it returns only after the shell is disposed. Fonts are created lazily and cached
 * in fields, and every image load goes through getMaskedImage.
 */
package com.norsalor.bridgegate.gui.installer;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.prefs.Preferences;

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
import org.eclipse.swt.widgets.Label;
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
	 * Folder name under images/ for the header images; it stays "en" unless a language branch
	 * below replaces it.
	 */
	String resourcePath = "en";

	public ExceptionScreen(Display d, Throwable e)
	{
		display = d;

		// The language value lives in the system-root preference tree, not the user tree; "en_US"
		// is used when the key is missing.
		Preferences prefs = Preferences.systemRoot().node( "/bridgegate/client/11.0/language" );
		String language = ( prefs != null ) ? prefs.get( "LANGUAGE", "en_US" ) : "en_US";

		try
		{
			List<String> knownLocales = Utils.listOf("en", "jp", "cn" );
			// Example with the default "en_US": it is not in this short-code list, so the default
			// locale becomes US, "en_US" is written back, and language becomes "en". No branch
			// below then matches "en", so resourcePath keeps its "en" default.
			if (!knownLocales.contains(language))
			{
				try
				{
					Locale forcedLocale = Locale.US;
					Locale.setDefault( forcedLocale );

					// Store the chosen locale in the preferences.
					if ( prefs != null )
						prefs.put( "LANGUAGE", forcedLocale.toString() );

					language = forcedLocale.getLanguage();
				}
				catch (Exception ex)
				{
					// A failure here simply means we don't override the
					// system's default language.
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// Each branch sets both the JVM default locale, which the bundle lookup below reads, and
		// the image folder name, so the two stay paired.
		if("en_US".equals(language))
		{
			System.out.println("<XMLEditor> Setting Default Locale to US");
			Locale.setDefault(Locale.US);	resourcePath = "en";
		}
		else if("ja_JP".equals(language))
		{
			System.out.println("<XMLEditor> Setting Default Locale to Japan");
			Locale.setDefault(Locale.JAPAN);	resourcePath= "jp";
		}
		else if("zh_CN".equals(language))
		{
			System.out.println("<XMLEditor> Setting Default Locale to China");
			Locale.setDefault(Locale.CHINA);	resourcePath= "cn";
		}
		else if("es_ES".equals(language))
		{
			Locale l = new Locale("es", "ES");
			Locale.setDefault(l);
			resourcePath= "es";
			System.out.println("<XMLEditor> Setting Default Locale to Spanish");
		}


		// getBundle throws MissingResourceException when no bundle exists for the base name, and
		// each getString below throws the same when its key is absent.
		ResourceBundle props = ResourceBundle.getBundle( "properties/bridgegate", Locale.getDefault() );

		Image imgBlackLine = getImage("images/"+ resourcePath +"/blackLine.jpg");
		Image imgBlueSwoosh = getImage("images/"+ resourcePath + "/blueSwoosh.jpg");
		// The trace is converted once and shared by the text box and the report button's listener.
		String stackTrace = Utils.getStackTrace( e );

		shell = new Shell( display, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.MAX );
		shell.setText( "BridgeGate Client 3.5 Installer" );
		shell.setSize( 554, 335 );
		shell.setImage( ServerWizardSession.imgApplicationIcon );

		// Center the dialog on the display.
		Rectangle bounds = display.getBounds();
		Rectangle rect = shell.getBounds();
		// Centers within the display bounds. For example, a 1920x1080 display at the origin gives
		// x = (1920 - 554) / 2 = 683 and y = (1080 - 335) / 2 = 372, with integer division
		// dropping the half.
		int x = bounds.x + ( bounds.width  - rect.width ) / 2;
		int y = bounds.y + ( bounds.height - rect.height ) / 2;
		shell.setLocation( x, y );

		Label lblTitle = new Label( shell, SWT.NONE );
		lblTitle.setBackground( getWhite() );
		lblTitle.setFont(getDialogTitleFont());
		lblTitle.setText( " " + props.getString( "DIAG_EXCEPTION_TIT" ) );

		Label lblDescription = new Label( shell, SWT.NONE );
		lblDescription.setBackground( getWhite() );
		lblDescription.setFont(getDialogDescriptionFont());
		lblDescription.setText( "   " + props.getString( "DIAG_EXCEPTION_DESC" ) );

		Label lblBlackLine = new Label( shell, SWT.NONE );
		lblBlackLine.setImage( imgBlackLine );

		Label lblBlueSwoosh = new Label( shell, SWT.NONE );
		lblBlueSwoosh.setImage( imgBlueSwoosh );

		Label lblError = new Label( shell, SWT.NONE );
		lblError.setText( props.getString( "LBL_ERR_DET" ) );

		Text txtError = new Text( shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL );
		txtError.setText( stackTrace );

		Button btnErrorReport = new Button( shell, SWT.PUSH );
		btnErrorReport.setText( props.getString( "LBL_SND_ERR_RPT" ) );
		// The shell is disposed even when sending fails, once sendReport's blocking error box has
		// been dismissed.
		btnErrorReport.addListener( SWT.Selection, event -> {
			sendReport( stackTrace );
			shell.dispose();
		} );

		Button btnDone = new Button( shell, SWT.PUSH );
		btnDone.setText( "Done" );
		btnDone.addListener( SWT.Selection, event -> shell.dispose() );

		FormLayout form = new FormLayout();
		shell.setLayout( form );
		FormData data = null;

		data = new FormData();
		data.top = new FormAttachment( 0, 0 );
		// The swoosh starts 47 pixels from the right edge; the title and description stop their
		// right edges at that same point so they don't overlap it.
		data.left = new FormAttachment( 100, -47 );
		data.height = 40;
		lblBlueSwoosh.setLayoutData( data );

		data = new FormData();
		data.top = new FormAttachment( 0, 0 );
		data.left = new FormAttachment( 0, 0 );
		data.right = new FormAttachment( 100, -47 );
		data.height = 20;
		lblTitle.setLayoutData( data );

		data = new FormData();
		data.top = new FormAttachment( lblTitle, 0 );
		data.left = new FormAttachment( 0, 0 );
		data.right = new FormAttachment( 100, -47 );
		data.height = 20;
		lblDescription.setLayoutData( data );

		data = new FormData();
		// The black line sits directly under the 40-pixel swoosh and spans the full width.
		data.top = new FormAttachment( lblBlueSwoosh, 0 );
		data.left = new FormAttachment( 0, 0 );
		data.right = new FormAttachment( 100, 0 );
		data.height = 5;
		lblBlackLine.setLayoutData( data );

		data = new FormData();
		// Fixed at 65 pixels, this leaves a 20-pixel gap below the 45-pixel header formed by the
		// swoosh and the 5-pixel line.
		data.top = new FormAttachment( 0, 65 );
		data.left = new FormAttachment( 0, 10 );
		lblError.setLayoutData( data );

		data = new FormData();
		data.top = new FormAttachment( lblError, 10 );
		data.left = new FormAttachment( 0, 10 );
		data.right = new FormAttachment( 100, -10 );
		// The text box grows with the shell; its bottom stops 35 pixels above the edge, leaving
		// room for the 22-pixel button row placed 25 pixels above it.
		data.bottom = new FormAttachment( 100, -35 );
		txtError.setLayoutData( data );

		data = new FormData();
		data.top = new FormAttachment( 100, -25 );
		// Done spans from 75 to 5 pixels left of the right edge, and the report button's right
		// edge is anchored 4 pixels left of Done, so both move together on resize.
		data.left = new FormAttachment( 100, -75 );
		data.height = 22;
		data.width = 70;
		btnDone.setLayoutData( data );

		data = new FormData();
		data.top = new FormAttachment( 100, -25 );
		data.right = new FormAttachment( btnDone, -4 );
		data.width = 110;
		data.height = 22;
		btnErrorReport.setLayoutData( data );

		shell.setDefaultButton( btnDone );
		shell.open();
		// This loop keeps the constructor running until Done, the report button or the close box
		// disposes the shell, so the calling UI thread blocks here.
		while ( !shell.isDisposed() ) {
			if ( !display.readAndDispatch() )
				display.sleep();
		}
	}

	/**
	 * Mails the stack trace through a fixed SMTP host to a fixed address; failures show an error
	 * box and are not rethrown.
	 */
	private void sendReport( String stackTrace ) {
		try
		{
			// Create some properties and get the default Session
			Properties props = System.getProperties();
			// System.getProperties returns the live JVM-wide object, so this host setting stays in
			// place for the rest of the process.
			props.put("mail.smtp.host", "smtp.mailhost.example");
			// getDefaultInstance creates the default session on the first call and returns that
			// same session later, so properties passed on later calls do not replace the first
			// ones.
			Session sess = Session.getDefaultInstance(props, null);

			// Create the message.
			Message msg = new MimeMessage(sess);

			// Set the from and to address
			InternetAddress addressFrom = new InternetAddress( "reports@mailhost.example" );
			msg.setFrom( addressFrom );

			InternetAddress addressTo = new InternetAddress( "reports@mailhost.example" );
			msg.setRecipient( Message.RecipientType.TO, addressTo );

			// Set the subject and body
			msg.setSubject( "BridgeGate Template Editor - Exception Report" );
			msg.setText("An exception has occured in the application:\r\n\r\n" + stackTrace);

			msg.setHeader("X-Mailer", "CLASS NAME");
			msg.setSentDate(new Date());

			// Transport.send connects, sends and closes, throwing a MessagingException subtype on
			// failure, which is handled below.
			Transport.send( msg );
		}
		catch ( MessagingException me )
		{
			// Only MessagingException is caught here; a runtime exception would propagate out of
			// the button listener.
			MessageBox box = new MessageBox( shell, SWT.ICON_ERROR | SWT.OK );
			box.setMessage( "An error occured while sending Error Report:\r\n\r\n" + me.getMessage() );
			box.setText( "Error" );
			box.open();
		}
	}

	public Color getWhite(){
		// A new Color is built on each call, one per label that asks for it.
		Color white = new Color(display, 255, 255, 255);
		return white;
	}

	public Font getDialogTitleFont(){
		// On first use, copies the system font's FontData, sets each entry to 12-point bold and
		// caches the result; later calls return the cached font.
		if(dialogTitleFont==null){
			Font initialFont = display.getSystemFont();
			FontData[] fontData = initialFont.getFontData();
			for (int i = 0; i < fontData.length; i++) {
				FontData aFontData = fontData[i];
				aFontData.setHeight(12);
				aFontData.setStyle(SWT.BOLD);
			}
			dialogTitleFont = new Font(display, fontData);
		}
		return dialogTitleFont;
	}

	public Font getDialogDescriptionFont(){
		// Same lazy caching as the title font, but at 10-point bold.
		if(dialogDescriptionFont==null){
			Font initialFont = display.getSystemFont();
			FontData[] fontData = initialFont.getFontData();
			for (int i = 0; i < fontData.length; i++) {
				FontData aFontData = fontData[i];
				aFontData.setHeight(10);
				aFontData.setStyle(SWT.BOLD);
			}
			dialogDescriptionFont = new Font(display, fontData);
		}
		return dialogDescriptionFont;
	}

	public Image getMaskedImage(String filename, Function<ImageData, ImageData> mask)
	{
		// NOTE: The mask applies to whatever color values are NOT set for transparent.
		//       In other words, flagging for transparency results in the opaque
		//       color set being masked from view.
		//       To flip this around, use data -> data

		try
		{
			// Loads through the system class loader, so the path is relative to the classpath
			// root; any failure, including an image that can't be found or decoded, lands in the
			// catch and yields null.
			ImageData imgData  = new ImageData(ClassLoader.getSystemResourceAsStream(filename));
			ImageData maskData = mask.apply(imgData);
			return new Image(display, imgData, maskData);
		}
		catch(Exception e)
		{
			System.out.println("<ExceptionScreen> Unable to locate resource: " + filename);
			System.out.println("<ExceptionScreen> Please ensure the resources.jar file is in your classpath.");
			e.printStackTrace();
			return null;
		}
	}

	public Image getTransparentImage(String filename)
	{
		return getMaskedImage(filename, ImageData::getTransparencyMask);
	}

	public Image getImage(String filename)
	{
		// The constructor uses this for both header images, passing the image data itself as its
		// mask.
		return getMaskedImage(filename, data -> data);
	}

	public String getProperty( String node, String key, String defaultValue )
	{
		// Preferences.node creates the node if it doesn't exist; defaultValue is returned when the
		// key is absent.
		Preferences prefs = Preferences.systemRoot().node( node );
		String retVal = ( prefs != null ) ? prefs.get( key, defaultValue ) : defaultValue;
		return retVal;
	}
}
