/*
 * Extends the basic username and password with the settings a WS-Security client needs: keystore
 * location, type and password, private key alias and password, a policy and a user certificate
 * alias. The map constructor and toMap use the same nine keys, so building from toMap's output
 * reproduces the values. getAuthenticationService reports WS_SECURITY instead of the parent's
 * BASIC.
 */
package com.norsalor.bridgegate.adapter.webservices;

import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.auth.AuthenticationServices;
import com.norsalor.util.GeneralUtil;

import java.util.Map;

public class RampartCredentials extends BasicCredentials implements Credentials {

    public static final String KEYSTORE = "KEYSTORE";
    public static final String KEYSTORE_TYPE = "KEYSTORE_TYPE";
    public static final String KEYSTORE_PWD = "KEYSTORE_PWD";
    public static final String PRIVATE_KEY_ALIAS = "PRIVATE_KEY_ALIAS";
    public static final String PRIVATE_KEY_PWD = "PRIVATE_KEY_PWD";
    public static final String POLICY = "POLICY";
    public static final String USER_CERT_ALIAS = "USER_CERT_ALIAS";

    /**
     * These fields are public and also have setters. The map constructor writes them through the
     * setters, and toMap reads them through the getters.
     */
    public String keyStore;
    public String keyStoreType;
    public String keyStorePassword;
    public String privateKeyAlias;
    public String privateKeyPassword;
    public String policy;
    /**
     * Unlike the other settings this field is package-private, so code outside the package reaches
     * it only through its accessors.
     */
    String userCertAlias;

    /**
     * Leaves all seven extra settings null. The setters must fill them before toMap is called,
     * since ImmutableMap.Builder rejects null values.
     */
    public RampartCredentials(String username, String password) {
        super(username, password);
    }

    /**
     * Reads USERNAME and PASSWORD the same way as BasicCredentials(Map). It then passes each of
     * the seven extra keys through GeneralUtil.getOrElse with its own *_NOT_SPECIFIED placeholder
     * and stores the result through the matching setter.
     */
    public RampartCredentials(Map<String, String> values) {
        super(
                GeneralUtil.getOrElse(values.get(USERNAME), "USERNAME_NOT_SPECIFIED"),
                GeneralUtil.getOrElse(values.get(PASSWORD),"PASSWORD_NOT_SPECIFIED")
        );
        setKeyStore(GeneralUtil.getOrElse(values.get(KEYSTORE), "KEYSTORE_NOT_SPECIFIED"));
        setKeyStoreType(GeneralUtil.getOrElse(values.get(KEYSTORE_TYPE), "KEYSTORE_TYPE_NOT_SPECIFIED"));
        setKeyStorePassword(GeneralUtil.getOrElse(values.get(KEYSTORE_PWD), "KEYSTORE_PWD_NOT_SPECIFIED"));
        setPrivateKeyAlias(GeneralUtil.getOrElse(values.get(PRIVATE_KEY_ALIAS), "PRIVATE_KEY_ALIAS_NOT_SPECIFIED"));
        setPrivateKeyPassword(GeneralUtil.getOrElse(values.get(PRIVATE_KEY_PWD), "PRIVATE_KEY_PWD_NOT_SPECIFIED"));
        setPolicy(GeneralUtil.getOrElse(values.get(POLICY),"POLICY_NOT_SPECIFIED"));
        setUserCertAlias(GeneralUtil.getOrElse(values.get(USER_CERT_ALIAS),"USER_CERT_ALIAS_NOT_SPECIFIED"));
    }

    /**
     * The nine keys are distinct constants, so build never meets a duplicate key, but any null
     * field value makes it throw.
     */
    @Override
    public Map<String, String> toMap() {
        ImmutableMap<String, String> mp = ImmutableMap.<String, String>builder()
                .put(USERNAME, getUserName())
                .put(PASSWORD, getPassword())
                .put(KEYSTORE, getKeyStore())
                .put(KEYSTORE_TYPE, getKeyStoreType())
                .put(KEYSTORE_PWD, getKeyStorePassword())
                .put(PRIVATE_KEY_ALIAS, getPrivateKeyAlias())
                .put(PRIVATE_KEY_PWD, getPrivateKeyPassword())
                .put(POLICY, getPolicy())
                .put(USER_CERT_ALIAS, getUserCertAlias())
                .build();
        return mp;
    }

    /**
     * Overrides the parent's BASIC service so that these credentials select WS_SECURITY.
     */
    @Override
    public AuthenticationServices getAuthenticationService() {
        return AuthenticationServices.WS_SECURITY;
    }

    /**
     * getter keyStore
     *
     * @return the keyStore
     */

    public String getKeyStore() {
        return keyStore;
    }

    /**
     * setter keyStore
     *
     * @param _keyStore the keyStore to set
     */

    public void setKeyStore(String _keyStore) {
        keyStore = _keyStore;
    }

    /**
     * getter keyStoreType
     *
     * @return the keyStoreType
     */

    public String getKeyStoreType() {
        return keyStoreType;
    }

    /**
     * setter keyStoreType
     *
     * @param _keyStoreType the keyStoreType to set
     */

    public void setKeyStoreType(String _keyStoreType) {
        keyStoreType = _keyStoreType;
    }

    /**
     * getter keyStorePassword
     *
     * @return the keyStorePassword
     */

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    /**
     * setter keyStorePassword
     *
     * @param _keyStorePassword the keyStorePassword to set
     */

    public void setKeyStorePassword(String _keyStorePassword) {
        keyStorePassword = _keyStorePassword;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getPrivateKeyAlias() {
        return privateKeyAlias;
    }

    public void setPrivateKeyAlias(String _privateKeyAlias) {
        privateKeyAlias = _privateKeyAlias;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public void setPrivateKeyPassword(String _privateKeyPassword) {
        privateKeyPassword = _privateKeyPassword;
    }

    public String getUserCertAlias() {
        return userCertAlias;
    }

    public void setUserCertAlias(String userCertAlias) {
        this.userCertAlias = userCertAlias;
    }

}
