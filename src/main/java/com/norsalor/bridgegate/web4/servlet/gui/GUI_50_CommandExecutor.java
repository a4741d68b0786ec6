package com.norsalor.bridgegate.web4.servlet.gui;

import com.norsalor.util.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

/**
 * An executor of a Workbench client command that is run only for a client
 * whose credentials (sent in the AUTH_DATA header) are accepted; a refused
 * client gets the failure answer.
 */
public abstract class GUI_50_CommandExecutor extends GUICommandExecutor {

	/**
	 * Runs the command for an authenticated client.
	 */
	public abstract List<? extends Object> apply(DataInputStream in, DataOutputStream out);

	@Override
	public List<? extends Object> apply(ClientAuthentication auth, DataInputStream in, DataOutputStream out) {
		if (auth == null || auth.authenticate() == null) {
			Log.warn(this.getClass(), "Command refused: client not authenticated"
					+ (auth == null ? "" : " (user [" + auth.getUserName() + "])"));
			return FAILURE;
		}
		return apply(in, out);
	}
}
