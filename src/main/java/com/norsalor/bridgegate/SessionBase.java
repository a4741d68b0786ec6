package com.norsalor.bridgegate;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The values of one program's session, shared by all its classes: named attributes (the server
 * logged in to as "LOGGED_IN_SERVER", the account, data connections, ...) and the user and
 * password of the last login, which every request to the server carries.
 */
public class SessionBase
{
	private static final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	private static String lastLoginUserName = "";
	private static String lastLoginPassword = "";
	private static String lastLoginDisplayName = "";
	private static String lastLoginUserGroup = "";

	protected SessionBase()
	{
	}

	public static Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	/**
	 * Sets the attribute; a null value removes it.
	 */
	public static void setAttribute(String name, Object value)
	{
		if (value == null)
		{
			attributes.remove(name);
		}
		else
		{
			attributes.put(name, value);
		}
	}

	/**
	 * A copy of all attributes.
	 */
	public static HashMap<String, Object> getSessionValues()
	{
		return new HashMap<String, Object>(attributes);
	}

	public static String getLastLoginUserName()
	{
		return lastLoginUserName;
	}

	public static void setLastLoginUserName(String userName)
	{
		lastLoginUserName = (userName != null) ? userName : "";
	}

	public static String getLastLoginPassword()
	{
		return lastLoginPassword;
	}

	public static void setLastLoginPassword(String password)
	{
		lastLoginPassword = (password != null) ? password : "";
	}

	public static void setLastLoginDisplayName(String displayName)
	{
		lastLoginDisplayName = (displayName != null) ? displayName : "";
	}

	public static void setLastLoginUserGroup(String userGroup)
	{
		lastLoginUserGroup = (userGroup != null) ? userGroup : "";
	}
}
