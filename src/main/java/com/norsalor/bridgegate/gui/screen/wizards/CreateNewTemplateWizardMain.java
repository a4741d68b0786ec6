/*
 * A modal SWT dialog whose two radio buttons choose between a local file and a repository format.
 * next() checks the chosen option, records it in the shared props map and opens the following
 * step. The combo's items come from getRepositoryFormats, which walks the folders under
 * getDataFormatsDir, so the list reflects the disk as it is when the dialog is built. showChoices
 * restores earlier values from props before the shell opens, and the shell bounds are handed on
 * through ClientController.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.TemplateWizardConstants;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The first step of the new inbound or outbound template wizard (props "SCREEN_TYPE" "INBOUND" or
 * else outbound): how the template is made. From a file, an XML sample, an XML schema or a DTD
 * (TEMPLATETYPE "FROMXML", "FROMXSD", "FROMDTD"; the file as COPYFILE, the root element as ROOT),
 * the name is asked next (CreateNewTemplateWizardEnterName). From the data formats repository
 * (conf/data_formats under the BridgeGate folder), a format of an XML standard
 * (XML/standard/format: XML_DATA its folder, XML_TEMPLATE its name) goes on to
 * CreateNewTemplateWizardXML, an NCPDP release (NCPDP/release: NCPDP_STANDARD its folder,
 * NCPDP_RELEASE its name) to CreateNewTemplateWizardNCPDP, to choose the template. Coming back
 * shows the choices made. The constructor returns when the wizard is closed.
 */
public class CreateNewTemplateWizardMain implements TemplateWizardConstants
{
	/**
	 * Read from the Session when the instance is created, so "DISPLAY" must be set before any
	 * wizard step is constructed.
	 */
	Display display = (Display) Session.getAttribute("DISPLAY");
	Shell shell;
	Tree workflowGroupNavigatorTree;
	Map<String, Object> props;
	Button rdoFile;
	Button rdoRepository;
	Text txtFile;
	Text txtRoot;
	Combo cmbRepository;
	Label lblStatus;

	public CreateNewTemplateWizardMain(Tree tr, Map<String, Object> props)
	{
		workflowGroupNavigatorTree = tr;
		this.props = props;
		boolean inbound = "INBOUND".equals(props.get(SCREEN_TYPE));
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
		shell.setText(LocalizedText.getLocalizedString(inbound ? "TIT_NEW_IN_TEM_WIZ" : "TIT_NEW_OUT_TEM_WIZ"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(3, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString(inbound ? "DIAG_INBOUND_WIZARD1_TIT" : "DIAG_OUTBOUND_WIZARD1_TIT"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		Label lblDescription = new Label(shell, SWT.NONE);
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
		lblDescription.setText("   " + LocalizedText.getLocalizedString(inbound ? "DIAG_INBOUND_WIZARD1_DESC" : "DIAG_OUTBOUND_WIZARD1_DESC"));
		lblDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		rdoFile = new Button(shell, SWT.RADIO);
		rdoFile.setText(LocalizedText.getLocalizedString("LBL_TEMPLATE_FROM_FILE"));
		rdoFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_FILE"));
		txtFile = new Text(shell, SWT.BORDER);
		txtFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button btnBrowse = new Button(shell, SWT.PUSH);
		btnBrowse.setText(LocalizedText.getLocalizedString("BTN_BROWSE"));
		btnBrowse.addListener(SWT.Selection, event -> {
			FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			// The first filter shows the three source kinds together; "*.*" lets any other file be
			// picked, which next() then treats as an XML sample.
			dialog.setFilterExtensions(new String[] { "*.xml;*.xsd;*.dtd", "*.*" });
			// Null when the dialog is cancelled, which leaves every field unchanged.
			String path = dialog.open();
			if (path != null)
			{
				txtFile.setText(path);
				// Calling setSelection does not clear the other radio, so both are set explicitly;
				// the combo listener does the same the other way round.
				rdoFile.setSelection(true);
				rdoRepository.setSelection(false);
			}
		});
		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_ROOT_ELEMENT"));
		txtRoot = new Text(shell, SWT.BORDER);
		txtRoot.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		rdoRepository = new Button(shell, SWT.RADIO);
		rdoRepository.setText(LocalizedText.getLocalizedString("LBL_TEMPLATE_FROM_REPOSITORY"));
		rdoRepository.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		new Label(shell, SWT.NONE);
		cmbRepository = new Combo(shell, SWT.READ_ONLY | SWT.BORDER);
		// Listed once, when the dialog is built; format folders added while it is open do not
		// appear.
		cmbRepository.setItems(getRepositoryFormats().toArray(new String[0]));
		cmbRepository.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		cmbRepository.addListener(SWT.Selection, event -> {
			rdoRepository.setSelection(true);
			rdoFile.setSelection(false);
		});

		lblStatus = new Label(shell, SWT.WRAP);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.END, false, true, 3, 1));
		Button btnNext = new Button(buttons, SWT.PUSH);
		btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
		btnNext.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnNext.addListener(SWT.Selection, event -> {
			try
			{
				next();
			}
			catch (Throwable t)
			{
				new ExceptionScreen(t);
			}
		});
		Button btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel.addListener(SWT.Selection, event -> {
			ClientController.setWizardLocation(shell.getBounds());
			shell.dispose();
		});
		shell.setDefaultButton(btnNext);
		// Runs before sizing and opening, so the restored values are visible at once.
		showChoices();

		shell.setSize(495, 495);
		if (ClientController.getWizardLocation() != null)
		{
			shell.setBounds(ClientController.getWizardLocation());
		}
		else
		{
			Rectangle rect = shell.getBounds();
			shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		}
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
	 * Shows the choices props hold (the wizard was gone back to).
	 */
	private void showChoices()
	{
		String repositoryFormat = (String) props.get("REPOSITORY_FORMAT");
		if (repositoryFormat != null)
		{
			// On a read-only combo this only takes effect if the format is still listed; otherwise
			// the combo stays empty and next() asks for a format again.
			cmbRepository.setText(repositoryFormat);
			rdoRepository.setSelection(true);
		}
		else
		{
			// Also the case on a first open, when props holds no choice yet.
			rdoFile.setSelection(true);
			if (props.get(COPYFILE) != null)
			{
				txtFile.setText((String) props.get(COPYFILE));
			}
			if (props.get(ROOT) != null)
			{
				txtRoot.setText((String) props.get(ROOT));
			}
		}
	}

	/**
	 * The folder of the data formats repository.
	 */
	static File getDataFormatsDir()
	{
		// For example, a BridgeGate root of "/opt/bg" gives "/opt/bg/conf/data_formats".
		return new File(BridgeGateController.getInstance().getBridgeGateRootDir() + File.separator + "conf" + File.separator
				+ "data_formats");
	}

	/**
	 * The formats of the repository the template can be made from: "XML/standard/format" for each
	 * format folder of an XML standard, "NCPDP/release" for each NCPDP release, sorted.
	 */
	static List<String> getRepositoryFormats()
	{
		List<String> formats = new ArrayList<String>();
		// listFiles returns null when the folder is missing or unreadable, and then nothing is
		// added. Only folders count, two levels deep, so data_formats/XML/A/B becomes "XML/A/B";
		// all XML entries come before the NCPDP ones.
		File[] standards = new File(getDataFormatsDir(), "XML").listFiles(File::isDirectory);
		if (standards != null)
		{
			Arrays.sort(standards);
			for (File standard : standards)
			{
				File[] types = standard.listFiles(File::isDirectory);
				if (types != null)
				{
					Arrays.sort(types);
					for (File type : types)
					{
						formats.add("XML/" + standard.getName() + "/" + type.getName());
					}
				}
			}
		}
		// Releases are a single folder level, so data_formats/NCPDP/R gives "NCPDP/R".
		File[] releases = new File(getDataFormatsDir(), "NCPDP").listFiles(File::isDirectory);
		if (releases != null)
		{
			Arrays.sort(releases);
			for (File release : releases)
			{
				formats.add("NCPDP/" + release.getName());
			}
		}
		return formats;
	}

	/**
	 * Puts the choices into props and opens the next step; shows what is missing instead when
	 * no file or format is given.
	 */
	void next()
	{
		if (rdoRepository.getSelection())
		{
			String format = cmbRepository.getText();
			// An empty text means no format was picked; the repository label is shown as the hint.
			if (format.length() == 0)
			{
				lblStatus.setText(LocalizedText.getLocalizedString("LBL_TEMPLATE_FROM_REPOSITORY"));
				return;
			}
			props.put("REPOSITORY_FORMAT", format);
			// Dropped so a root element left over from an earlier file choice does not name or
			// shape a repository template.
			props.remove(ROOT);
			// For "XML/A/B", parts is ["XML","A","B"] and the folder is data_formats/XML/A/B with
			// the platform separator; "NCPDP/R" gives parts[1] "R".
			String[] parts = format.split("/");
			File folder = new File(getDataFormatsDir(), format.replace('/', File.separatorChar));
			// The bounds are stored and the shell is disposed before the next step is built,
			// because that constructor blocks until its own wizard closes.
			ClientController.setWizardLocation(shell.getBounds());
			shell.dispose();
			if ("NCPDP".equals(parts[0]))
			{
				props.put(NCPDP_STANDARD, folder.getAbsolutePath());
				props.put(NCPDP_RELEASE, parts[1]);
				new CreateNewTemplateWizardNCPDP(workflowGroupNavigatorTree, props);
			}
			else
			{
				props.put(XML_DATA, folder.getAbsolutePath());
				props.put(XML_TEMPLATE, parts[2]);
				new CreateNewTemplateWizardXML(workflowGroupNavigatorTree, props);
			}
			return;
		}
		String path = txtFile.getText().trim();
		// The path must name an existing regular file; a folder or a missing path is shown back in
		// the status line.
		if (path.length() == 0 || !new File(path).isFile())
		{
			lblStatus.setText(LocalizedText.getLocalizedString("LBL_FILE") + ": " + path);
			return;
		}
		// Clearing these makes Back from the name step return here, and makes an XSD be parsed
		// again from the new path.
		props.remove("REPOSITORY_FORMAT");
		props.remove(XSD);
		props.put(COPYFILE, path);
		// The text after the last dot, lower-cased: "Orders.XSD" gives FROMXSD, "a.dtd" gives
		// FROMDTD, and "data.txt" or a path with no dot gives FROMXML.
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		props.put(TEMPLATETYPE, "xsd".equals(extension) ? "FROMXSD" : "dtd".equals(extension) ? "FROMDTD" : "FROMXML");
		String root = txtRoot.getText().trim();
		// A blank root removes ROOT, so an XML sample's own root element is used later.
		if (root.length() > 0)
		{
			props.put(ROOT, root);
		}
		else
		{
			props.remove(ROOT);
		}
		ClientController.setWizardLocation(shell.getBounds());
		shell.dispose();
		new CreateNewTemplateWizardEnterName(workflowGroupNavigatorTree, props);
	}
}
