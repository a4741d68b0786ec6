package com.norsalor.bridgegate.adapter;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.norsalor.bridgegate.BridgeGateException;

/**
 * An SSH session to a host (JSch), opened with a user name and password, for running commands on
 * the host; the FTP page opens one to see whether a BridgeGate SFTP (SSH) server answers. The
 * host's key is not checked.
 */
public class SSHCommand {
	private static final int CONNECT_TIMEOUT = 10000;

	private final Session session;

	/** Opens the session; a host that does not answer or refuses the login throws. */
	public SSHCommand(String host, String username, String password, int port) throws BridgeGateException {
		try {
			session = new JSch().getSession(username, host, port);
			if (password != null) {
				session.setPassword(password);
			}
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(CONNECT_TIMEOUT);
		} catch (JSchException e) {
			throw new BridgeGateException("SSH connection to " + host + ":" + port + " failed: " + e.getMessage(), e);
		}
	}

	/** Closes the session. */
	public void disconnect() throws BridgeGateException {
		session.disconnect();
	}
}
