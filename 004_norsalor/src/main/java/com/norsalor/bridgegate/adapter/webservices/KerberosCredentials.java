/*
 * Carries a username, password and Kerberos realm, convertible to and from a map keyed USERNAME,
 * PASSWORD and REALM. As a java.net.Authenticator it answers password prompts with the principal
 * user@realm. SpnegoAuthScheme builds one from HTTP credentials and reads its fields during the
 * JAAS login.
 */
package com.norsalor.bridgegate.adapter.webservices;

import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.auth.AuthenticationServices;
import com.norsalor.util.GeneralUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Map;

public class KerberosCredentials extends Authenticator implements Credentials {

    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String REALM = "REALM";

    /**
     * For username "svc" and realm "CORP" the principal is "svc@CORP". The password must be
     * non-null for toCharArray.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username + "@" + realm, password.toCharArray());
    }

    private final String username;
    private final String password;
    private final String realm;

    public KerberosCredentials(String username, String password, String realm) {
        this.username = username;
        this.password = password;
        this.realm = realm;
    }

    /**
     * Each value passes through GeneralUtil.getOrElse with its own *_NOT_SPECIFIED placeholder as
     * the alternative.
     */
    public KerberosCredentials(Map<String, String> values) {
        this.username = GeneralUtil.getOrElse(values.get(USERNAME), "USERNAME_NOT_SPECIFIED");
        this.password = GeneralUtil.getOrElse(values.get(PASSWORD), "PASSWORD_NOT_SPECIFIED");
        this.realm = GeneralUtil.getOrElse(values.get(REALM), "REALM_NOT_SPECIFIED");
    }

    /**
     * All three fields must be non-null, since ImmutableMap.of rejects null values.
     */
    @Override
    public Map<String, String> toMap() {
        return ImmutableMap.of(
                USERNAME, username,
                PASSWORD, password,
                REALM, realm
        );
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    @Override
    public AuthenticationServices getAuthenticationService() {
        return AuthenticationServices.KERBEROS;
    }
}
