package com.norsalor.bridgegate;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session of this program with the server (the Workbench's Session adds its window values): who logged in last (the Workbench sends these
 * credentials with each request) and values kept for the session's work.
 */
public class SessionBase {
	private static volatile String lastLoginUserName = "";
	private static volatile String lastLoginPassword = "";
	private static volatile String lastLoginDisplayName = "";
	private static volatile String lastLoginUserGroup = "";
	private static final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	protected SessionBase() {
	}

	public static String getLastLoginUserName() {
		return lastLoginUserName;
	}

	public static void setLastLoginUserName(String name) {
		lastLoginUserName = name == null ? "" : name;
	}

	public static String getLastLoginPassword() {
		return lastLoginPassword;
	}

	public static void setLastLoginPassword(String password) {
		lastLoginPassword = password == null ? "" : password;
	}

	public static String getLastLoginDisplayName() {
		return lastLoginDisplayName;
	}

	public static void setLastLoginDisplayName(String name) {
		lastLoginDisplayName = name == null ? "" : name;
	}

	public static String getLastLoginUserGroup() {
		return lastLoginUserGroup;
	}

	public static void setLastLoginUserGroup(String group) {
		lastLoginUserGroup = group == null ? "" : group;
	}

	public static Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** Keeps a value for the session (null removes it). */
	public static void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	/** A copy of the session's values. */
	public static Map<String, Object> getSessionValues() {
		return new HashMap<String, Object>(attributes);
	}

	/** Forgets the login and the values (at logout). */
	public static void clear() {
		lastLoginUserName = "";
		lastLoginPassword = "";
		lastLoginDisplayName = "";
		lastLoginUserGroup = "";
		attributes.clear();
	}
}
