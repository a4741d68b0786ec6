package com.norsalor.bridgegate.gui.screen.repository;

import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.screen.adapter.AdapterBase;
import com.norsalor.bridgegate.gui.screen.adapter.EmailAdapter;
import com.norsalor.bridgegate.gui.screen.adapter.GoogleCloudStorageAdapter;
import com.norsalor.bridgegate.gui.screen.adapter.GraphQLAdapter;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Repository > Data connections: the predefined data connections of the account, read from the
 * server ("_H") and written back as a whole ("_H2"). A connection is edited on the adapter screen
 * of its adapter type; the adapter screens mark the dialog dirty when a field changes. The dialog
 * is the session's "DATA_CONNECTION_DIALOG" while it is open.
 */
public class DataConnectionDialog
{
	static final String RECORD_DELIMITER = "\u001E";
	static final String GROUP_DELIMITER = "\u001D";
	/** The characters of one piece of text sent, as the server sends and takes them. */
	static final int CHUNK_SIZE = 10000;
	/** The adapter screen's mask in this dialog (see AdapterBase.init). */
	static final int MASK_DATA_CONNECTION = 8;
	static final int MASK_INBOUND = 0x10;
	static final int MASK_OUTBOUND = 0x20;

	/** The adapter types with a screen in this client, with the screen of each. */
	static final Map<String, Supplier<AdapterBase>> ADAPTER_SCREENS = new LinkedHashMap<String, Supplier<AdapterBase>>();
	static
	{
		ADAPTER_SCREENS.put("Google Cloud Storage", GoogleCloudStorageAdapter::new);
		ADAPTER_SCREENS.put("GraphQL", GraphQLAdapter::new);
		ADAPTER_SCREENS.put("EMAIL", EmailAdapter::new);
	}

	/** Set by the adapter screens when a field of the connection shown changed. */
	public boolean dirty;

	final Shell shell;
	final String accountName;
	final java.util.List<DataConnection> connections = new ArrayList<DataConnection>();
	DataConnection selected;
	List lstConnections;
	Text txtName;
	Combo cmbDirection;
	Combo cmbAdapterType;
	Composite adapterComposite;
	Button btnAdd;
	Button btnRemove;
	Button btnSave;
	Button btnClose;

	/**
	 * Reads the account's data connections and shows the dialog; returns when it is closed.
	 */
	public DataConnectionDialog()
	{
		Display display = Session.getDisplay();
		accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		Session.setAttribute("DATA_CONNECTION_DIALOG", this);
		shell = new Shell((Shell) Session.getAttribute("SHELL"), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("MNU_DATA_CONNECTIONS"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setSize(700, 480);
		shell.setLocation(XMLEditor.getCenterXofWorkbench(700), XMLEditor.getCenterYofWorkbench(480));
		shell.addListener(SWT.Dispose, event -> Session.setAttribute("DATA_CONNECTION_DIALOG", null));
		createContents();
		try
		{
			connections.addAll(readDataConnections(accountName));
		}
		catch (IOException e)
		{
			Log.error(DataConnectionDialog.class, "Unable to read the data connections of " + accountName, e);
			showMessage(SWT.ICON_ERROR, e.getMessage());
		}
		for (DataConnection dc : connections)
		{
			lstConnections.add(dc.getName());
		}
		if (!connections.isEmpty())
		{
			lstConnections.select(0);
			showConnection(connections.get(0));
		}
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	private void createContents()
	{
		shell.setLayout(new GridLayout(2, false));
		lstConnections = new List(shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		data.widthHint = 160;
		lstConnections.setLayoutData(data);
		lstConnections.addListener(SWT.Selection, event -> {
			int index = lstConnections.getSelectionIndex();
			if (index >= 0)
			{
				showConnection(connections.get(index));
			}
		});

		Composite right = new Composite(shell, SWT.NONE);
		right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		right.setLayout(new GridLayout(2, false));
		new Label(right, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_NAME"));
		txtName = new Text(right, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtName.addListener(SWT.Modify, event -> {
			int index = lstConnections.getSelectionIndex();
			if (selected != null && index >= 0 && !txtName.getText().equals(selected.getName()))
			{
				selected.setName(txtName.getText());
				lstConnections.setItem(index, txtName.getText());
				dirty = true;
			}
		});
		new Label(right, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_DIRECTION"));
		cmbDirection = new Combo(right, SWT.READ_ONLY);
		cmbDirection.setItems(new String[] { "IN", "OUT" });
		cmbDirection.addListener(SWT.Selection, event -> {
			if (selected != null)
			{
				selected.setDirection(cmbDirection.getText());
				dirty = true;
				showConnection(selected);
			}
		});
		new Label(right, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_ADAPTER_TYPE"));
		cmbAdapterType = new Combo(right, SWT.READ_ONLY);
		cmbAdapterType.setItems(ADAPTER_SCREENS.keySet().toArray(new String[0]));
		cmbAdapterType.addListener(SWT.Selection, event -> {
			if (selected != null)
			{
				selected.getProps().put("ADAPTER_TYPE", cmbAdapterType.getText());
				dirty = true;
				showConnection(selected);
			}
		});
		adapterComposite = new Composite(right, SWT.BORDER);
		adapterComposite.setLayout(new FormLayout());
		adapterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		buttons.setLayout(new GridLayout(4, true));
		btnAdd = createButton(buttons, "BTN_ADD");
		btnAdd.addListener(SWT.Selection, event -> addConnection());
		btnRemove = createButton(buttons, "BTN_REMOVE");
		btnRemove.addListener(SWT.Selection, event -> removeConnection());
		btnSave = createButton(buttons, "BTN_SAVE");
		btnSave.addListener(SWT.Selection, event -> save());
		btnClose = createButton(buttons, "BTN_CLOSE");
		btnClose.addListener(SWT.Selection, event -> shell.dispose());
	}

	private Button createButton(Composite parent, String key)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(LocalizedText.getLocalizedString(key));
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return button;
	}

	/**
	 * Shows the connection's name, direction and adapter type, and its attributes on the screen
	 * of its adapter type (none for a type this client has no screen for).
	 */
	void showConnection(DataConnection dc)
	{
		selected = dc;
		for (Control child : adapterComposite.getChildren())
		{
			child.dispose();
		}
		txtName.setText(dc.getName());
		cmbDirection.setText(dc.getDirection() == null ? "OUT" : dc.getDirection());
		String type = dc.getType();
		cmbAdapterType.deselectAll();
		cmbAdapterType.setText(type == null ? "" : type);
		Supplier<AdapterBase> screen = (type == null) ? null : ADAPTER_SCREENS.get(type);
		if (screen != null)
		{
			int mask = MASK_DATA_CONNECTION | ("IN".equalsIgnoreCase(dc.getDirection()) ? MASK_INBOUND : MASK_OUTBOUND);
			screen.get().init(adapterComposite, dc.getProps(), null, mask);
		}
		adapterComposite.layout(true, true);
		Utils.changeStyles(adapterComposite);
	}

	private void addConnection()
	{
		String name = LocalizedText.getLocalizedString("MNU_DATA_CONNECTIONS") + " " + (connections.size() + 1);
		HashMap props = new HashMap();
		props.put("ADAPTER_TYPE", ADAPTER_SCREENS.keySet().iterator().next());
		DataConnection dc = new DataConnection(name, "IN", props);
		connections.add(dc);
		lstConnections.add(name);
		lstConnections.select(connections.size() - 1);
		dirty = true;
		showConnection(dc);
	}

	private void removeConnection()
	{
		int index = lstConnections.getSelectionIndex();
		if (index < 0)
		{
			return;
		}
		connections.remove(index);
		lstConnections.remove(index);
		dirty = true;
		for (Control child : adapterComposite.getChildren())
		{
			child.dispose();
		}
		selected = null;
		if (!connections.isEmpty())
		{
			lstConnections.select(0);
			showConnection(connections.get(0));
		}
	}

	/**
	 * Writes all connections of the account to the server, which replaces the ones it had.
	 */
	boolean save()
	{
		// A text field keeps its value in the attributes when it loses the focus.
		btnSave.setFocus();
		boolean saved;
		try
		{
			// Text longer than a chunk goes as chunk, "MORE", chunk, ..., then the account.
			String text = formatDataConnections(connections);
			ArrayList<String> parameters = new ArrayList<String>();
			parameters.add(text.substring(0, Math.min(CHUNK_SIZE, text.length())));
			for (int start = CHUNK_SIZE; start < text.length(); start += CHUNK_SIZE)
			{
				parameters.add("MORE");
				parameters.add(text.substring(start, Math.min(start + CHUNK_SIZE, text.length())));
			}
			parameters.addAll(listOf(accountName, "", (String) Session.getAttribute("LOGIN_NAME")));
			ArrayList<String> reply = GUIServletConnection.sendRequest("_H2", parameters);
			saved = !reply.isEmpty() && "_X1".equals(reply.get(0));
		}
		catch (IOException e)
		{
			Log.error(DataConnectionDialog.class, "Unable to save the data connections of " + accountName, e);
			saved = false;
		}
		if (saved)
		{
			dirty = false;
			StatusbarManager.setPanel1(LocalizedText.getLocalizedString("BOX_DATA_CONNS_HAVE_BEEN_SAVED"));
		}
		else
		{
			showMessage(SWT.ICON_ERROR, LocalizedText.getLocalizedString("FAIL_DATA_CONNS_HAVE_BEEN_SAVED"));
		}
		return saved;
	}

	private void showMessage(int icon, String message)
	{
		MessageBox box = new MessageBox(shell, icon | SWT.OK);
		box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
		box.setMessage(message == null ? "" : message);
		box.open();
	}

	private static ArrayList<String> listOf(String... values)
	{
		ArrayList<String> list = new ArrayList<String>();
		for (String value : values)
		{
			list.add(value);
		}
		return list;
	}

	/**
	 * Reads the account's data connections from the server ("_H"); the session keeps them as
	 * "DATA_CONNECTIONS", where the transfer looks up the predefined connections of the exports.
	 */
	public static java.util.List<DataConnection> readDataConnections(String accountName) throws IOException
	{
		java.util.List<DataConnection> list = parseDataConnections(receiveChunked(GUIServletConnection.sendRequest("_H", listOf(accountName))));
		Session.setAttribute("DATA_CONNECTIONS", list);
		return list;
	}

	/**
	 * Joins the server's chunked reply (text, "MORE", text, ..., "DONE").
	 */
	static String receiveChunked(ArrayList<String> reply) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < reply.size(); i += 2)
		{
			if ("_X0".equals(reply.get(i)))
			{
				throw new IOException(LocalizedText.getLocalizedString("BOX_ERR"));
			}
			text.append(reply.get(i));
			if ("DONE".equals(reply.get(i + 1)))
			{
				return text.toString();
			}
		}
		throw new IOException("Incomplete reply");
	}

	/**
	 * Reads the connections as the server sends them: per connection the group delimiter, the
	 * name, the record delimiter and the URL encoded properties {KEY=value,...} with DIRECTION.
	 */
	static java.util.List<DataConnection> parseDataConnections(String text)
	{
		java.util.List<DataConnection> list = new ArrayList<DataConnection>();
		for (String group : text.split(GROUP_DELIMITER))
		{
			int end = group.indexOf(RECORD_DELIMITER);
			if (end <= 0)
			{
				continue;
			}
			HashMap props = DataConnection.parseProps(URLDecoder.decode(group.substring(end + 1), StandardCharsets.UTF_8));
			Object direction = props.remove("DIRECTION");
			list.add(new DataConnection(group.substring(0, end), direction == null ? "OUT" : direction.toString(), props));
		}
		return list;
	}

	/**
	 * The connections in the form parseDataConnections reads, as the server takes them.
	 */
	static String formatDataConnections(java.util.List<DataConnection> list)
	{
		StringBuilder text = new StringBuilder();
		for (DataConnection dc : list)
		{
			HashMap props = new HashMap(dc.getProps());
			props.put("DIRECTION", dc.getDirection());
			text.append(GROUP_DELIMITER).append(dc.getName()).append(RECORD_DELIMITER)
					.append(URLEncoder.encode(DataConnection.formatProps(props), StandardCharsets.UTF_8));
		}
		return text.toString();
	}
}
