package com.norsalor.bridgegate.services.auth;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * An authentication service users log in through (table bg_auth_services): the server's own user
 * table ("BRIDGEGATE", id 0), a directory ("LDAP") or an identity provider ("SAML"), with the
 * parameters of its connection (LDAP_HOST, LDAP_USER, LDAP_PASS, LDAP_BASE_DN, ...).
 */
public class AuthService implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int BRIDGEGATE_ID = 0;
	public static final String TYPE_BRIDGEGATE = "BRIDGEGATE";
	public static final String TYPE_LDAP = "LDAP";
	public static final String TYPE_SAML = "SAML";

	private int id = -1;
	private String name = "";
	private String type = TYPE_BRIDGEGATE;
	private Hashtable<String, String> parameters = new Hashtable<String, String>();
	private int usersCount = 0;

	public AuthService() {
	}

	public AuthService(int id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public AuthService(int id, String name, String type, Map<String, String> parameters) {
		this(id, name, type);
		setParameters(parameters);
	}

	/** The server's own user table. */
	public static AuthService bridgeGate() {
		return new AuthService(BRIDGEGATE_ID, TYPE_BRIDGEGATE, TYPE_BRIDGEGATE);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Hashtable<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters == null ? new Hashtable<String, String>() : new Hashtable<String, String>(parameters);
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	/** How many users log in through this service (set when read from the database). */
	public int getUsersCount() {
		return usersCount;
	}

	public void setUsersCount(int usersCount) {
		this.usersCount = usersCount;
	}

	@Override
	public String toString() {
		return "AuthService[" + id + ", " + name + ", " + type + "]";
	}
}
