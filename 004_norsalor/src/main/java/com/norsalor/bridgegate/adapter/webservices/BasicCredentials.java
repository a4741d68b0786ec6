/*
 * Holds a username and password both as commons-httpclient credentials and as the bridge's
 * Credentials type. That type converts to and from a map keyed USERNAME and PASSWORD and selects
 * the BASIC authentication service.
 */
package com.norsalor.bridgegate.adapter.webservices;

import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.auth.AuthenticationServices;
import com.norsalor.util.GeneralUtil;

import java.util.Map;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class BasicCredentials extends UsernamePasswordCredentials implements Credentials {

    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";

    public BasicCredentials(String username, String password) {
        super(username, password);
    }

    /**
     * Each value passes through GeneralUtil.getOrElse with a *_NOT_SPECIFIED placeholder as the
     * alternative.
     */
    public BasicCredentials(Map<String, String> values) {
        super(
                GeneralUtil.getOrElse(values.get(USERNAME), "USERNAME_NOT_SPECIFIED"),
                GeneralUtil.getOrElse(values.get(PASSWORD),"PASSWORD_NOT_SPECIFIED")
        );
    }

    /**
     * ImmutableMap.of throws NullPointerException on a null value, so both fields must be set
     * before this is called.
     */
    @Override
    public Map<String, String> toMap() {
        return ImmutableMap.of(
                USERNAME, getUserName(),
                PASSWORD, getPassword()
        );
    }

    @Override
    public AuthenticationServices getAuthenticationService() {
        return AuthenticationServices.BASIC;
    }
}
