/*
 * A modal SWT dialog that collects a workflow group and a template name, then writes a new
 * template file as the shared props map describes. The constructor builds the widgets, fills the
 * group from the navigator selection and the name from props, and then runs its own event loop.
 * Finish calls finish(), which checks the input, builds the target path under the account root,
 * and either copies a file or builds a template through createInboundTemplate or
 * createOutboundTemplate. Back, Finish and Cancel all store the shell bounds in ClientController,
 * so the next wizard step opens in the same place.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.screen.inbound.InboundController;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.TemplateWizardConstants;
import com.norsalor.bridgegate.importUtils.xml.DTDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.DTDToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToOutboundTemplate;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The last step of the new template wizard: the workflow group and name of the template. Finish
 * makes the template as props tell (TEMPLATETYPE "FROMCOPY": a copy of the repository template
 * COPYFILE; "FROMXML", "FROMXSD", "FROMDTD": built from the XML sample, schema (or the one read
 * before as XSD) or DTD COPYFILE for the root element ROOT, an XML sample's own root when none is
 * given) and writes it to the group's inbound_templates or outbound_templates folder of the
 * session's account. The constructor returns when the wizard is closed.
 */
public class CreateNewTemplateWizardEnterName implements TemplateWizardConstants
{
	/**
	 * Read from the Session when the instance is created, before the constructor body runs, so the
	 * Session must already hold "DISPLAY".
	 */
	Display display = (Display) Session.getAttribute("DISPLAY");
	Shell shell;
	Tree workflowGroupNavigatorTree;
	/**
	 * The map shared by all wizard steps; this step only reads it (SCREEN_TYPE, ROOT, COPYFILE,
	 * TEMPLATETYPE, XSD, REPOSITORY_FORMAT).
	 */
	Map<String, Object> props;
	/**
	 * True only when SCREEN_TYPE equals "INBOUND"; any other value, including null, means
	 * outbound.
	 */
	boolean inbound;
	Combo cmbWorkflowGroup;
	Text txtName;
	Label lblStatus;

	public CreateNewTemplateWizardEnterName(Tree tr, Map<String, Object> props)
	{
		workflowGroupNavigatorTree = tr;
		this.props = props;
		inbound = "INBOUND".equals(props.get(SCREEN_TYPE));
		shell = new Shell(display, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE);
		shell.setText(LocalizedText.getLocalizedString(inbound ? "TIT_NEW_IN_TEM_WIZ" : "TIT_NEW_OUT_TEM_WIZ"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(2, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString(inbound ? "DIAG_INBOUND_WIZARD1_TIT" : "DIAG_OUTBOUND_WIZARD1_TIT"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_TEMP_GROUP"));
		cmbWorkflowGroup = new Combo(shell, SWT.READ_ONLY | SWT.BORDER);
		cmbWorkflowGroup.setItems(Utils.getWorkflowGroupNamesForCombo());
		cmbWorkflowGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A read-only combo ignores text that is not one of its items, so the selection index can
		// stay -1 and the check below falls back to the first group.
		String selectedGroup = getSelectedWorkflowGroup();
		if (selectedGroup != null)
		{
			cmbWorkflowGroup.setText(selectedGroup);
		}
		if (cmbWorkflowGroup.getSelectionIndex() < 0 && cmbWorkflowGroup.getItemCount() > 0)
		{
			cmbWorkflowGroup.select(0);
		}

		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_NAME"));
		txtName = new Text(shell, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// ROOT wins over the file name; for example, COPYFILE "/data/Order.xsd" with no ROOT gives
		// "order".
		if (props.get(ROOT) != null)
		{
			txtName.setText(((String) props.get(ROOT)).toLowerCase());
		}
		else if (props.get(COPYFILE) != null)
		{
			txtName.setText(FilenameUtils.getBaseName((String) props.get(COPYFILE)).toLowerCase());
		}

		lblStatus = new Label(shell, SWT.WRAP);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(3, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.END, false, true, 2, 1));
		Button btnBack = new Button(buttons, SWT.PUSH);
		btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK"));
		btnBack.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Reopens the step that led here, chosen by REPOSITORY_FORMAT: null goes to the main step,
		// "NCPDP/..." to the NCPDP step, anything else to the XML step. The same props go along,
		// so earlier choices are kept, and that step's constructor runs its own loop inside this
		// listener.
		btnBack.addListener(SWT.Selection, event -> {
			ClientController.setWizardLocation(shell.getBounds());
			shell.dispose();
			String format = (String) props.get("REPOSITORY_FORMAT");
			if (format == null)
			{
				new CreateNewTemplateWizardMain(workflowGroupNavigatorTree, props);
			}
			else if (format.startsWith("NCPDP/"))
			{
				new CreateNewTemplateWizardNCPDP(workflowGroupNavigatorTree, props);
			}
			else
			{
				new CreateNewTemplateWizardXML(workflowGroupNavigatorTree, props);
			}
		});
		Button btnFinish = new Button(buttons, SWT.PUSH);
		btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));
		btnFinish.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The shell stays open unless finish returns true; exceptions that finish does not catch
		// itself, such as a failed copy, are shown in an ExceptionScreen.
		btnFinish.addListener(SWT.Selection, event -> {
			try
			{
				if (finish())
				{
					ClientController.setWizardLocation(shell.getBounds());
					shell.dispose();
				}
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
		shell.setDefaultButton(btnFinish);

		// The default size is used only on the first open; after that, the bounds stored by the
		// previous step replace both size and position.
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
		// Keeps the constructor blocked until a button disposes the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	/**
	 * The workflow group selected in the navigator (the top item of the selection), if any.
	 */
	private String getSelectedWorkflowGroup()
	{
		// Returns null when there is no tree, the tree is disposed or nothing is selected.
		if (workflowGroupNavigatorTree == null || workflowGroupNavigatorTree.isDisposed()
				|| workflowGroupNavigatorTree.getSelectionCount() == 0)
		{
			return null;
		}
		// Only the first selected item counts; it is climbed to its top-level item, so a template
		// selected under group "billing" yields "billing".
		TreeItem item = workflowGroupNavigatorTree.getSelection()[0];
		while (item.getParentItem() != null)
		{
			item = item.getParentItem();
		}
		return item.getText();
	}

	/**
	 * Makes and writes the template; false (with the reason shown) when the name is not a valid
	 * file name, the group already has a template of that name or the template cannot be made.
	 */
	boolean finish() throws Exception
	{
		// Trimmed and lower-cased, so "  Orders " becomes "orders" and the file "orders.json".
		String name = txtName.getText().trim().toLowerCase();
		String groupName = cmbWorkflowGroup.getText();
		// The localized EMPTY_COMBO text is treated the same as no group at all.
		if (name.length() == 0 || !Utils.validateFileName(name) || groupName.length() == 0
				|| LocalizedText.getLocalizedString("EMPTY_COMBO").equals(groupName))
		{
			lblStatus.setText(LocalizedText.getLocalizedString("LBL_ENTER_ITEM_NAME"));
			return false;
		}
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		String folder = inbound ? "inbound_templates" : OutboundController.OUTBOUND_TEMPLATES_FOLDER;
		// A path relative to the account root, also passed to setFileName and saveTemplateJSON;
		// for example, account "acct", group "billing", inbound, name "orders" gives
		// "acct/billing/inbound_templates/orders.json".
		String templateFile = accountName + "/" + groupName + "/" + folder + "/" + name + ".json";
		File file = new File(BridgeGateController.getInstance().getAccountRootDir(), templateFile);
		// Rejecting an existing file here also keeps Files.copy from failing with
		// FileAlreadyExistsException.
		if (file.exists())
		{
			lblStatus.setText(groupName + "/" + name + ": " + LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS"));
			return false;
		}
		// Creates the group and templates folders when they are missing, before either branch
		// writes.
		file.getParentFile().mkdirs();
		String type = (String) props.get(TEMPLATETYPE);
		String path = (String) props.get(COPYFILE);
		String root = (String) props.get(ROOT);
		boolean saved;
		// Copies COPYFILE byte for byte; an I/O failure is not caught here and reaches the Finish
		// listener.
		if ("FROMCOPY".equals(type))
		{
			Files.copy(new File(path).toPath(), file.toPath());
			saved = true;
		}
		else
		{
			// Only template building is caught, and its message is shown with a key chosen by
			// TEMPLATETYPE; FROMXML and any other type use the XML key.
			try
			{
				if (inbound)
				{
					InboundTemplateMaintenance itMaint = createInboundTemplate(type, path, root);
					itMaint.setFileName(templateFile);
					saved = itMaint.saveTemplateJSON(itMaint.getTemplateJSON(false), templateFile);
				}
				else
				{
					OutboundTemplateMaintenance otMaint = createOutboundTemplate(type, path, root);
					otMaint.setFileName(templateFile);
					saved = otMaint.saveTemplateJSON(otMaint.getTemplateJSON(), templateFile);
				}
			}
			catch (Exception e)
			{
				String key = "FROMXSD".equals(type) ? "BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_SCHEMA_DOC__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED"
						: "FROMDTD".equals(type) ? "BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_DTD_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED"
						: "BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_XML_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED";
				lblStatus.setText(LocalizedText.getLocalizedString(key) + " " + e.getMessage());
				return false;
			}
		}
		// Reached when saveTemplateJSON returned false; a FROMCOPY always arrives here with saved
		// true.
		if (!saved)
		{
			lblStatus.setText(LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
			return false;
		}
		// Refreshes the inbound navigator or the outbound data, so the new template shows up.
		StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_SAVED"));
		if (inbound)
		{
			InboundController.refreshNavigator();
		}
		else
		{
			OutboundController.initOutboundSashData();
		}
		return true;
	}

	/**
	 * The inbound template built from the XML sample, schema (the one read before as XSD when
	 * there is one) or DTD at path for the root element.
	 */
	private InboundTemplateMaintenance createInboundTemplate(String type, String path, String root) throws Exception
	{
		// Reuses the parser stored in props under XSD only when it is of the inbound class;
		// otherwise the schema at path is parsed again. Root is passed as it is and may be null.
		if ("FROMXSD".equals(type))
		{
			XSDToInboundTemplate xsdIn = (props.get(XSD) instanceof XSDToInboundTemplate) ? (XSDToInboundTemplate) props.get(XSD)
					: new XSDToInboundTemplate(path);
			return xsdIn.createTemplate(root);
		}
		if ("FROMDTD".equals(type))
		{
			return new DTDToInboundTemplate(path).createTemplate(root);
		}
		// Any type other than FROMXSD and FROMDTD is read as an XML sample. The stream is closed
		// after createTemplate returns, and a null root falls back to the sample's own root name.
		try (InputStream in = new FileInputStream(path))
		{
			XMLToInboundTemplate xmlIn = new XMLToInboundTemplate(in);
			return xmlIn.createTemplate((root != null) ? root : xmlIn.getRootName());
		}
	}

	/**
	 * The outbound template built as createInboundTemplate builds an inbound one.
	 */
	private OutboundTemplateMaintenance createOutboundTemplate(String type, String path, String root) throws Exception
	{
		if ("FROMXSD".equals(type))
		{
			// Same reuse rule as inbound, but it checks for the outbound parser class, so a parser
			// stored by the other direction is not reused.
			XSDToOutboundTemplate xsdOut = (props.get(XSD) instanceof XSDToOutboundTemplate) ? (XSDToOutboundTemplate) props.get(XSD)
					: new XSDToOutboundTemplate(path);
			return xsdOut.createTemplate(root);
		}
		if ("FROMDTD".equals(type))
		{
			// Unlike the inbound DTD case, the outbound DTD builder takes a Reader; it is closed
			// once the template is built.
			try (Reader in = new FileReader(path))
			{
				return new DTDToOutboundTemplate(in).createTemplate(root);
			}
		}
		try (InputStream in = new FileInputStream(path))
		{
			XMLToOutboundTemplate xmlOut = new XMLToOutboundTemplate(in);
			return xmlOut.createTemplate((root != null) ? root : xmlOut.getRootName());
		}
	}
}
