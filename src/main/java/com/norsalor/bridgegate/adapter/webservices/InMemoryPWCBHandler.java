package com.norsalor.bridgegate.adapter.webservices;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

/**
 * The WS-Security password callback of the web-service adapter: answers the password of a user
 * name or key alias from the pairs added with {@link #addUser}.
 */
public class InMemoryPWCBHandler implements CallbackHandler {

	private static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

	public static void addUser(String identifier, String password) {
		if (identifier != null && password != null) passwords.put(identifier, password);
	}

	public static void removeUser(String identifier) {
		if (identifier != null) passwords.remove(identifier);
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback cb : callbacks) {
			if (!(cb instanceof WSPasswordCallback)) throw new UnsupportedCallbackException(cb);
			WSPasswordCallback pc = (WSPasswordCallback) cb;
			String pw = passwords.get(pc.getIdentifier());
			if (pw != null) pc.setPassword(pw);
		}
	}
}
