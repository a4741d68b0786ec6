package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.SSL;
import com.norsalor.util.log.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The base of the screens of adapters that connect over SSL/TLS: the key alias combos list the
 * X.509 private keys of a keystore, by default the client's keystore (client preferences
 * BG_KEYSTORE_LOCATION and BG_KEYSTORE_PASSWORD).
 */
public abstract class SSLAdapterBase extends AdapterBase
{
	/**
	 * Fills the combos with the key aliases of the client's keystore; a keystore that cannot be
	 * read leaves them empty.
	 */
	protected void loadX509Aliases(Shell shell, Combo[] combos)
	{
		loadX509Aliases(shell, combos, null, null, null, false);
	}

	/**
	 * Fills the combos with the key aliases of the keystore at keystoreLocation, opened with
	 * keystorePassword (null for either: the client's keystore and its password). selectedAlias,
	 * when given, is shown in the combos afterwards. With showErrors a keystore that cannot be read
	 * is reported to the user; else it is only logged.
	 */
	protected void loadX509Aliases(Shell shell, Combo[] combos, String keystoreLocation, String keystorePassword,
			String selectedAlias, boolean showErrors)
	{
		String location = (keystoreLocation != null) ? keystoreLocation : ClientController.getBgKeystoreLocation();
		String password = (keystorePassword != null) ? keystorePassword : ClientController.getBgKeystorePassword();
		String[] aliases = new String[0];
		if (location != null && location.length() > 0)
		{
			try (InputStream in = new FileInputStream(location))
			{
				List<String> keyAliases = SSL.getKeyAliases(in, password);
				aliases = keyAliases.toArray(new String[0]);
			}
			catch (Exception e)
			{
				Log.warn(SSLAdapterBase.class, "Unable to read the key aliases of " + location + ": " + e.getMessage());
				if (showErrors && shell != null && !shell.isDisposed())
				{
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
					box.setMessage(location + "\n" + e.getMessage());
					box.open();
				}
			}
		}
		for (Combo combo : combos)
		{
			if (combo != null && !combo.isDisposed())
			{
				combo.setItems(aliases);
				if (selectedAlias != null)
				{
					combo.setText(selectedAlias);
				}
			}
		}
	}
}
