/*
 * Builds the editor for one SendData item in the centre sash: a scrolled properties tab, a
 * description tab and a help pane. Every edit goes straight into the SendData object through
 * listeners; text fields write on focus loss and combos on selection. The data source combo
 * decides which rows are shown and laid out. The adapter combo stores the chosen type and rebuilds
 * the adapter pane from the ADAPTER_SCREENS suppliers. getAdapterAttributes creates the item's
 * outbound template on first use, so any code that touches adapter attributes can move the item
 * from its plain attribute map to a template.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.adapter.AdapterBase;
import com.norsalor.bridgegate.gui.screen.adapter.EmailAdapter;
import com.norsalor.bridgegate.gui.screen.adapter.GoogleCloudStorageAdapter;
import com.norsalor.bridgegate.gui.screen.adapter.GraphQLAdapter;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The screen of a send data item: its name, the data it sends (the output of a translate, the
 * files of a local folder, ...) and the adapter that sends it, whose screen (AdapterBase, mask
 * 0x20 | 2) is shown below on adapterComposite and edits the attributes of the item's outbound
 * template. The adapter screens find the data source combo
 * beside the view form that holds adapterComposite.
 */
public class SendDataScreen extends WorkflowScreenBase
{
	/** The data sources, as kept in the item (SOURCE_TYPE) and shown localized. */
	static final String[] SOURCE_TYPES = { "TRANSLATED_DATA", "FORWARD_ONLY_DATA", "SESSION_DATA",
			"CALL_WORKFLOW_DATA", "STATIC_DATA", "LOCAL_FILE_SYSTEM" };

	/** The adapter types with a screen in this client, with the screen of each. */
	static final Map<String, Supplier<AdapterBase>> ADAPTER_SCREENS = new LinkedHashMap<String, Supplier<AdapterBase>>();
	/**
	 * LinkedHashMap keeps insertion order, and that order becomes the order of the adapter type
	 * combo. Each supplier creates a new screen every time it is called.
	 */
	static
	{
		ADAPTER_SCREENS.put("EMAIL", EmailAdapter::new);
		ADAPTER_SCREENS.put("GraphQL", GraphQLAdapter::new);
		ADAPTER_SCREENS.put("Google Cloud Storage", GoogleCloudStorageAdapter::new);
	}

	/** The mask of an adapter screen shown here: a destination (0x20) on the workflow screen (2). */
	static final int ADAPTER_MASK = 0x20 | 2;

	SendData sendData;
	Shell shell;
	Text txtName;
	Button btnDisableWorkflowItem;
	public Combo cmbDataSourceType;
	Label lblSourceWfItem;
	Combo cmbSourceWfItem;
	Label lblSourceFileDirectory;
	Text txtSourceFileDirectory;
	Label lblSourceFileMask;
	public Text txtSourceFileMask;
	Combo cmbAdapterType;
	ViewForm adapterViewForm;
	Composite adapterComposite;
	AdapterBase adapterScreen;

	/**
	 * Needs "SHELL" in the session. createPropertiesComposite must run before setContent because
	 * it assigns mainComposite.
	 */
	public SendDataScreen(SashForm centerSash, SendData sendDataItem)
	{
		shell = (Shell) Session.getAttribute("SHELL");
		sendData = sendDataItem;
		TabFolder tabFolder = new TabFolder(centerSash, SWT.TOP);
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(LocalizedText.getLocalizedString("LBL_SEND_DATA"));
		tabItem.setImage(ImageManager.imgViewerIcon24x16);
		ScrolledComposite scroller = new ScrolledComposite(tabFolder, SWT.V_SCROLL | SWT.H_SCROLL);
		createPropertiesComposite(scroller);
		scroller.setContent(mainComposite);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		// The minimum size is computed for a width of 520 pixels. In a narrower sash the scroller
		// shows scroll bars instead of squeezing the fields.
		scroller.setMinSize(mainComposite.computeSize(520, SWT.DEFAULT));
		tabItem.setControl(scroller);
		createDescriptionTab(tabFolder, sendData);

		String registryKey = "/bridgegate/client/11.0/workflow/SendDataScreen";
		Utils.createHelpScreen(centerSash, "/Workbench/screens/workflow/sendData.html", registryKey, true);
		// The stored help share defaults to "30". The two weights always sum to 100, so 30 gives
		// 70 to the properties and 30 to the help pane.
		int y = Utils.getHelpScreenPosition(registryKey, "30");
		centerSash.setWeights(new int[] { 100 - y, y });
		Utils.changeStyles(centerSash);
	}

	private void createPropertiesComposite(Composite parent)
	{
		mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(2, false));

		new Label(mainComposite, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_NAME"));
		txtName = new Text(mainComposite, SWT.BORDER);
		txtName.setText(sendData.getName() != null ? sendData.getName() : "");
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The name is applied on focus loss rather than per keystroke, so setName checks the
		// finished name once.
		txtName.addListener(SWT.FocusOut, event -> {
			try
			{
				setName(txtName.getText().trim());
			}
			catch (Throwable t)
			{
				new ExceptionScreen(t);
			}
		});

		btnDisableWorkflowItem = new Button(mainComposite, SWT.CHECK);
		btnDisableWorkflowItem.setText(LocalizedText.getLocalizedString("LBL_DISABLE_WFITEM"));
		// The checkbox shows the inverse of enabled.
		btnDisableWorkflowItem.setSelection(!sendData.isEnabled());
		btnDisableWorkflowItem.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnDisableWorkflowItem.addListener(SWT.Selection, event -> {
			// Also greys the item's tree node when it is disabled and turns it black when enabled.
			// This is skipped when no node is selected or the node is disposed.
			sendData.setEnabled(!btnDisableWorkflowItem.getSelection());
			TreeItem treeItem = WorkflowController.selectedWorkflowItemTreeItem;
			if (treeItem != null && !treeItem.isDisposed())
			{
				treeItem.setForeground(shell.getDisplay().getSystemColor(
						btnDisableWorkflowItem.getSelection() ? SWT.COLOR_GRAY : SWT.COLOR_BLACK));
			}
		});

		new Label(mainComposite, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_DATA_SOURCE"));
		cmbDataSourceType = new Combo(mainComposite, SWT.READ_ONLY | SWT.BORDER);
		// The combo shows localized labels in SOURCE_TYPES order. getSourceTypeKey maps a label
		// back to its key.
		String[] sourceTypes = new String[SOURCE_TYPES.length];
		for (int i = 0; i < SOURCE_TYPES.length; i++)
		{
			sourceTypes[i] = LocalizedText.getLocalizedString(SOURCE_TYPES[i]);
		}
		cmbDataSourceType.setItems(sourceTypes);
		cmbDataSourceType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cmbDataSourceType.addListener(SWT.Selection, event -> {
			// Opens the form data dialog with the adapter attributes. That call creates the
			// outbound template if the item has none yet.
			setSourceType(getSourceTypeKey(cmbDataSourceType.getText()));
			// form data (offered by HTTP-based adapter screens): its fields are edited in their dialog
			if ("FORM_DATA".equals(sendData.getSourceType()))
			{
				new HTTP_FormDataDialog(getAdapterAttributes(), new HashMap(), false);
			}
		});

		lblSourceWfItem = new Label(mainComposite, SWT.NONE);
		lblSourceWfItem.setText(LocalizedText.getLocalizedString("LBL_TRANSLATE_PROP"));
		cmbSourceWfItem = new Combo(mainComposite, SWT.READ_ONLY | SWT.BORDER);
		cmbSourceWfItem.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The translate names are read once, when the screen is built.
		List translates = WorkflowController.getAllWfItemsByType(Translate.class, false);
		for (Object translate : translates)
		{
			cmbSourceWfItem.add(((Translate) translate).getName());
		}
		if (sendData.getSourceWfItemName() != null)
		{
			cmbSourceWfItem.setText(sendData.getSourceWfItemName());
		}
		cmbSourceWfItem.addListener(SWT.Selection, event -> sendData.setSourceWfItemName(cmbSourceWfItem.getText()));

		lblSourceFileDirectory = new Label(mainComposite, SWT.NONE);
		lblSourceFileDirectory.setText(LocalizedText.getLocalizedString("LBL_DIRECTORY"));
		txtSourceFileDirectory = new Text(mainComposite, SWT.BORDER);
		txtSourceFileDirectory.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtSourceFileDirectory.setText(sendData.getSourceFileDirectory() != null ? sendData.getSourceFileDirectory() : "");
		// Directory and file mask are stored as typed, without trimming.
		txtSourceFileDirectory.addListener(SWT.FocusOut, event -> sendData.setSourceFileDirectory(txtSourceFileDirectory.getText()));

		lblSourceFileMask = new Label(mainComposite, SWT.NONE);
		lblSourceFileMask.setText(LocalizedText.getLocalizedString("LBL_FILE_MASK"));
		txtSourceFileMask = new Text(mainComposite, SWT.BORDER);
		txtSourceFileMask.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtSourceFileMask.setText(sendData.getSourceFileMask() != null ? sendData.getSourceFileMask() : "");
		txtSourceFileMask.addListener(SWT.FocusOut, event -> sendData.setSourceFileMask(txtSourceFileMask.getText()));

		new Label(mainComposite, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_ADAPTER_TYPE"));
		cmbAdapterType = new Combo(mainComposite, SWT.READ_ONLY | SWT.BORDER);
		// Only types that have a screen in ADAPTER_SCREENS can be picked here.
		cmbAdapterType.setItems(ADAPTER_SCREENS.keySet().toArray(new String[0]));
		cmbAdapterType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cmbAdapterType.addListener(SWT.Selection, event -> {
			// The type goes into the adapter attributes, creating the outbound template if needed,
			// before the adapter pane is rebuilt.
			getAdapterAttributes().put("ADAPTER_TYPE", cmbAdapterType.getText());
			showAdapterScreen();
		});

		// Spans both columns and takes the spare vertical space. Adapter screens lay out their
		// controls in adapterComposite with FormLayout.
		adapterViewForm = new ViewForm(mainComposite, SWT.BORDER);
		adapterViewForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		adapterComposite = new Composite(adapterViewForm, SWT.NONE);
		adapterComposite.setLayout(new FormLayout());
		adapterViewForm.setContent(adapterComposite);

		// A missing source type defaults to TRANSLATED_DATA. FORM_DATA is not in SOURCE_TYPES, so
		// its label is added to the combo only when the item already uses it, giving the combo an
		// entry to show.
		String sourceType = sendData.getSourceType() != null ? sendData.getSourceType() : SOURCE_TYPES[0];
		if ("FORM_DATA".equals(sourceType))
		{
			cmbDataSourceType.add(LocalizedText.getLocalizedString("FORM_DATA"));
		}
		cmbDataSourceType.setText(LocalizedText.getLocalizedString(sourceType));
		// Sets which rows are visible before the first layout.
		setSourceType(sourceType);
		String adapterType = sendData.getAdapterType();
		if (adapterType != null)
		{
			cmbAdapterType.setText(adapterType);
		}
		// Runs even without an adapter type; the lookup then finds no supplier and the pane stays
		// empty.
		showAdapterScreen();
	}

	/**
	 * Compares each key's localized label with the text; the first match wins. An unknown label
	 * falls back to TRANSLATED_DATA.
	 */
	private static String getSourceTypeKey(String text)
	{
		for (String key : SOURCE_TYPES)
		{
			if (LocalizedText.getLocalizedString(key).equals(text))
			{
				return key;
			}
		}
		// the adapter screens of HTTP-based adapters add "form data" for POST and PUT requests
		return LocalizedText.getLocalizedString("FORM_DATA").equals(text) ? "FORM_DATA" : SOURCE_TYPES[0];
	}

	/**
	 * Keeps the data source in the item and shows the fields it takes: the translate whose output
	 * is sent, or the folder and file mask of the files sent.
	 */
	void setSourceType(String sourceType)
	{
		sendData.setSourceType(sourceType);
		// Any other source, such as SESSION_DATA or STATIC_DATA, hides both groups of rows.
		boolean translated = "TRANSLATED_DATA".equals(sourceType);
		boolean localFiles = "LOCAL_FILE_SYSTEM".equals(sourceType);
		setShown(translated, lblSourceWfItem, cmbSourceWfItem);
		setShown(localFiles, lblSourceFileDirectory, txtSourceFileDirectory, lblSourceFileMask, txtSourceFileMask);
		// Exclude changes take effect only on the next layout, so the whole tree is laid out
		// again.
		mainComposite.layout(true, true);
	}

	private static void setShown(boolean shown, Control... controls)
	{
		for (Control control : controls)
		{
			// Setting exclude makes GridLayout skip the control, so hidden rows take no space. A
			// control without layout data first gets a fill GridData.
			control.setVisible(shown);
			((GridData) (control.getLayoutData() != null ? control.getLayoutData() : newGridData(control))).exclude = !shown;
		}
	}

	private static GridData newGridData(Control control)
	{
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		control.setLayoutData(data);
		return data;
	}

	/**
	 * Shows the screen of the item's adapter on adapterComposite; an adapter type without a screen
	 * in this client leaves it empty.
	 */
	void showAdapterScreen()
	{
		// The old adapter controls are disposed and the reference is dropped, so each call builds
		// a fresh AdapterBase.
		for (Control child : adapterComposite.getChildren())
		{
			child.dispose();
		}
		adapterScreen = null;
		Supplier<AdapterBase> screen = ADAPTER_SCREENS.get(sendData.getAdapterType());
		if (screen != null)
		{
			adapterScreen = screen.get();
			// The adapter screen edits the same map that getAdapterAttributes returns, shown with
			// ADAPTER_MASK.
			adapterScreen.init(adapterComposite, getAdapterAttributes(), null, ADAPTER_MASK);
		}
		adapterComposite.layout(true, true);
		// The inner layout places the adapter controls; the outer one follows because the pane's
		// height may have changed.
		mainComposite.layout(true, true);
	}

	/**
	 * The adapter attributes of the item as the workflow's file keeps them: those of the item's
	 * outbound template, made for it from its attributes when it has none.
	 */
	HashMap getAdapterAttributes()
	{
		// Copies the item's plain attribute map into a new template for the session account with
		// the item's outbound id, then clears the plain map. The item must hold that map here;
		// later calls skip this step.
		if (sendData.getOutboundTemplate() == null)
		{
			OutboundTemplate ot = new OutboundTemplate((String) Session.getAttribute("ACCOUNT_NAME"),
					new HashMap(sendData.getAdapterAttribMap()));
			ot.setOutboundId(sendData.getOutboundId());
			sendData.setOutboundTemplate(ot);
			sendData.setAdapterAttribMap(null);
		}
		return sendData.getAdapterAttribMap();
	}

	/**
	 * Renames the item when no other item of the workflow has the name; the send data items
	 * stay linked by id.
	 */
	void setName(String name)
	{
		// An unchanged name returns at once, so leaving the field again never reports the item's
		// own name as taken.
		if (name.equals(sendData.getName()))
		{
			return;
		}
		// An empty or taken name shows an error box and puts the stored name back in the field, or
		// empty text when there is none.
		if (name.length() == 0 || WorkflowController.doesWfItemExistByName(name))
		{
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.setMessage(LocalizedText.getLocalizedString("LBL_ENTER_ITEM_NAME"));
			box.open();
			txtName.setText(sendData.getName() != null ? sendData.getName() : "");
			return;
		}
		sendData.setName(name);
		TreeItem treeItem = WorkflowController.selectedWorkflowItemTreeItem;
		// The tree node is renamed only when it shows this item.
		if (treeItem != null && !treeItem.isDisposed() && treeItem.getData() == sendData)
		{
			treeItem.setText(name);
		}
	}
}
