/*
 * Answers a GUI command with the key aliases of a keystore, fetching the keystore stream and its
 * password from the two suppliers each time it runs.
 */
package com.norsalor.bridgegate.web4.servlet.gui;

import com.google.common.collect.ImmutableList;
import com.norsalor.util.SSL;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

public class PrivateKeyAliasExecutor extends GUI_50_CommandExecutor {
	private final Callable<InputStream> keystore;
	private final Callable<String> password;

	public PrivateKeyAliasExecutor(Callable<InputStream> keystore, Callable<String> keystorePassword) {
		this.keystore = keystore;
		this.password = keystorePassword;
	}

	@Override
	public List<? extends Object> apply(DataInputStream in, DataOutputStream out) {
		// The stream is closed by try-with-resources. Any exception from either supplier or from
		// the alias lookup becomes a list of "_X1" and the exception message. Success returns
		// "_X0" followed by every alias.
		try (InputStream stream = keystore.call()) {
			final String pw = password.call();
			final List<String> aliases = SSL.getKeyAliases(stream, pw);
			return ImmutableList.builder().add("_X0").addAll(aliases).build();
		} catch (Exception e) {
			return ImmutableList.builder().add("_X1").add(e.getMessage()).build();
		}
	}
}
