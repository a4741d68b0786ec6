/*
 * Checks logins against a directory by binding as the user over JNDI, and reads the user's groups
 * by searching with the service account. Every setting comes from the auth service's parameters
 * through param. Each call opens its own context and closes it before returning, so nothing is
 * kept between calls.
 */
package com.norsalor.bridgegate.services.auth;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * A directory (LDAP / Active Directory) as an authentication service: a user logs in by binding
 * with LDAP_USER_PREFIX + name + LDAP_USER_POSTFIX; the groups are the memberOf values of the entry
 * whose LDAP_UID_ATTRIBUTE is the name, found under LDAP_BASE_DN with the service account
 * LDAP_USER / LDAP_PASS.
 */
public class LdapAuthProvider extends AuthProvider {

	public LdapAuthProvider(AuthService service) {
		super(service);
	}

	private String param(String key) {
		String v = getAuthService().getParameter(key);
		// Null becomes an empty string, so the concatenations and isEmpty checks below never see
		// null.
		return v == null ? "" : v.trim();
	}

	private DirContext bind(String principal, String password) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		String host = param("LDAP_HOST");
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, host.startsWith("ldap") ? host : "ldap://" + host);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, password);
		// The connect timeout is in milliseconds, so an unreachable host fails after 10 seconds
		// instead of blocking the caller.
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		// Creating the context performs the simple bind, so wrong credentials throw here.
		return new InitialDirContext(env);
	}

	@Override
	public boolean authenticate(String userName, String password) throws AuthProviderException {
		if (userName == null || password == null || password.isEmpty()) {
			// an empty password would be an anonymous bind, which proves nothing
			return false;
		}
		try {
			// The bind alone proves the password, so the context is closed at once; e.g. prefix
			// "CN=" and postfix ",OU=Staff" make user "ann" bind as "CN=ann,OU=Staff".
			bind(param("LDAP_USER_PREFIX") + userName + param("LDAP_USER_POSTFIX"), password).close();
			return true;
		} catch (javax.naming.AuthenticationException e) {
			return false;
		} catch (NamingException e) {
			throw new AuthProviderException("LDAP service " + getAuthService().getName() + " not reachable", e);
		}
	}

	@Override
	public void authenticate() throws AuthProviderException {
		try {
			// Binding with the service account is the whole check, and any failure, including
			// wrong credentials, throws.
			bind(param("LDAP_USER"), param("LDAP_PASS")).close();
		} catch (NamingException e) {
			throw new AuthProviderException("LDAP service " + getAuthService().getName() + " refused the service account", e);
		}
	}

	@Override
	public List<String> getGroupNamesForUser(String userName) throws AuthProviderException {
		List<String> groups = new ArrayList<String>();
		DirContext ctx = null;
		try {
			ctx = bind(param("LDAP_USER"), param("LDAP_PASS"));
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[] {"memberOf"});
			// With no LDAP_UID_ATTRIBUTE set, entries are matched on uid.
			String uid = param("LDAP_UID_ATTRIBUTE").isEmpty() ? "uid" : param("LDAP_UID_ATTRIBUTE");
			// Passing the name as the {0} argument lets JNDI escape it, so characters such as * or
			// ( in a user name are matched literally.
			NamingEnumeration<SearchResult> results = ctx.search(param("LDAP_BASE_DN"), "(" + uid + "={0})", new Object[] {userName}, sc);
			// The groups of every matching entry are collected; no match leaves the list empty.
			while (results.hasMore()) {
				Attribute memberOf = results.next().getAttributes().get("memberOf");
				if (memberOf != null) {
					for (int i = 0; i < memberOf.size(); i++) {
						String dn = String.valueOf(memberOf.get(i));
						// the group name is the first RDN value: CN=Name,OU=...
						String first = dn.split(",")[0];
						// For example, "CN=Sales,OU=Groups,DC=corp" gives "Sales"; a value without
						// '=' is kept whole.
						groups.add(first.contains("=") ? first.substring(first.indexOf('=') + 1) : first);
					}
				}
			}
		} catch (NamingException e) {
			throw new AuthProviderException("Unable to read the groups of " + userName, e);
		} finally {
			// The service-account context is closed on success and on failure, and a close error
			// is ignored so it cannot hide the result or the search error.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					// closing only
				}
			}
		}
		return groups;
	}
}
