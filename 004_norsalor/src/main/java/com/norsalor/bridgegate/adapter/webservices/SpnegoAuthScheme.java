/*
 * Implements the commons-httpclient AuthScheme contract for HTTP Negotiate, using Kerberos through
 * JAAS and GSS-API. processChallenge accepts only Negotiate challenges and moves the state to
 * INITIALIZED. authenticate reads the Host header, turns the username and password into
 * KerberosCredentials, points the JVM at the Kerberos and login configuration files, logs in, and
 * builds a SPNEGO context for the host's HTTP service. It returns "Negotiate " plus a base64
 * token, and the state field records success or failure for isComplete.
 */
package com.norsalor.bridgegate.adapter.webservices;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SpnegoAuthScheme implements AuthScheme {
    public static final String NEGOTIATE = "Negotiate";

    private enum ConnectionState {
        NOT_INITIALIZED,
        INITIALIZED,
        SUCCESS,
        FAILED
    }

    /**
     * A challenge moves NOT_INITIALIZED to INITIALIZED; authenticate or initializeConfiguration
     * then set SUCCESS or FAILED. isComplete is true only in those last two states.
     */
    private ConnectionState state = ConnectionState.NOT_INITIALIZED;

    /**
     * The scheme is compared ignoring case, and a challenge for any other scheme throws. A
     * repeated challenge leaves INITIALIZED, SUCCESS or FAILED unchanged.
     */
    public void processChallenge(String challenge) throws MalformedChallengeException {
        String scheme = AuthChallengeParser.extractScheme(challenge);
        if (!scheme.equalsIgnoreCase(getSchemeName())) {
            throw new MalformedChallengeException("Invalid Negotiate challenge: " + challenge);
        }
        if (state == ConnectionState.NOT_INITIALIZED) {
            state = ConnectionState.INITIALIZED;
        }
    }


    public String getSchemeName() {
        return NEGOTIATE;
    }

    /**
     * The scheme has no parameters: any non-null name yields null.
     */
    public String getParameter(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Parameter name may not be null");
        }
        return null;
    }

    public String getRealm() {
        return null;
    }

    @Deprecated
    public String getID() {
        return null;
    }

    public boolean isConnectionBased() {
        return true;
    }

    public boolean isComplete() {
        return (state == ConnectionState.SUCCESS || state == ConnectionState.FAILED);
    }

    public String authenticate(org.apache.commons.httpclient.Credentials credentials, String method, String uri) throws AuthenticationException {
        return null;
    }

    /**
     * Requires a Host header, and the credentials must be UsernamePasswordCredentials because they
     * are cast directly. Login and GSS failures set FAILED and are rethrown as
     * AuthenticationException. A missing configuration file throws from initializeConfiguration,
     * which sets FAILED itself.
     */
    public String authenticate(org.apache.commons.httpclient.Credentials credentials, HttpMethod method) throws AuthenticationException {
        try {
            String hostname = method.getRequestHeader("Host").getValue();
            String authorization = getAuthorization((UsernamePasswordCredentials)credentials, hostname);
            state = ConnectionState.SUCCESS;
            return getSchemeName() + " " + authorization;
        } catch (LoginException e) {
            state = ConnectionState.FAILED;
            throw new AuthenticationException("Login failure", e);
        } catch (GSSException e) {
            state = ConnectionState.FAILED;
            throw new AuthenticationException("Login exception", e);
        }
    }

    /**
     * The realm is the text after the first '@', while the username is kept whole: "svc@CORP"
     * gives realm "CORP" and principal name "svc@CORP". A username without '@' makes the [1] index
     * throw ArrayIndexOutOfBoundsException.
     */
    public String getAuthorization(UsernamePasswordCredentials credentials, String hostname) throws AuthenticationException, LoginException, GSSException {
        return getAuthorization(
                new KerberosCredentials(
                        credentials.getUserName(),
                        credentials.getPassword(),
                        credentials.getUserName().split("@")[1])
        , hostname);
    }

    /**
     * The steps must run in this order. The configuration sets the system properties that the JAAS
     * login reads, and the Subject from the login supplies the tickets used to build the GSS
     * credential. Only the first token is produced; no server reply is fed back.
     */
    public String getAuthorization(KerberosCredentials credentials, String hostname) throws GSSException, AuthenticationException, LoginException {

        // Configuration de l’environnement pour l’authentification Kerberos
        initializeConfiguration();

        // Connexion Kerberos de l’utilisateur
        Subject subject = getSubject(credentials);

        // Contexte utilisé pour négocier l’échange Kerberos pour NEGOTIATE
        GSSContext clientContext = getContext(credentials, hostname, subject);

        // An empty input array asks the context for its initial token.
        byte[] spnegoToken = clientContext.initSecContext(new byte[0], 0, 0);

        // Base64 with line length 4096 puts CRLF separators into long output; removing them keeps
        // the header value on one line. The context is disposed once the token is taken.
        String authorization = new Base64(4096).encodeToString(spnegoToken).replaceAll("\\r\\n", "");
        clientContext.dispose();
        return authorization;
    }

    /**
     * Targets the service principal HTTP/HOST@REALM: host "srv1" and realm "CORP" give
     * "HTTP/SRV1@CORP".
     */
    private GSSContext getContext(KerberosCredentials credentials, String hostname, Subject subject) throws GSSException {
        // Objet désignant le mécanisme de négociation SPNEGO
        final Oid spnegoMechOid = new Oid("1.3.6.1.5.5.2");

        // Objet indiquant le type kerberos à utiliser
        final Oid krb5MechOid = new Oid("1.2.840.113554.1.2.2");

        // Objet désignant le nom Kerberos du service
        String hostSPN = "HTTP/" + hostname.toUpperCase() + "@" + credentials.getRealm();

        GSSManager manager = GSSManager.getInstance();

        // Création des informations de connexion (credential)
        final GSSCredential gssCredential = Subject.doAs(subject, new PrivilegedAction<GSSCredential>() {
            @Override
            public GSSCredential run() {
                try {
                    // Runs inside Subject.doAs so GSS-API can use the Kerberos tickets from the
                    // login. The credential is first made for the Kerberos mechanism and then
                    // gains a SPNEGO element for the same name.
                    GSSName gssName = manager.createName(
                            credentials.getUsername(),
                            GSSName.NT_USER_NAME,
                            krb5MechOid);

                    GSSCredential gssCred = manager.createCredential(gssName.canonicalize(krb5MechOid), GSSCredential.DEFAULT_LIFETIME, krb5MechOid,
                            GSSCredential.INITIATE_ONLY);

                    gssCred.add(gssName, GSSCredential.INDEFINITE_LIFETIME, GSSCredential.INDEFINITE_LIFETIME,
                            spnegoMechOid, GSSCredential.INITIATE_ONLY);

                    return gssCred;
                } catch (GSSException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });

        // Création du nom du service
        final GSSName gssServerName = manager.createName(hostSPN, GSSName.NT_USER_NAME);

        // Création du client context
        final GSSContext clientContext = manager.createContext(
                gssServerName.canonicalize(spnegoMechOid), spnegoMechOid,
                gssCredential, GSSContext.DEFAULT_LIFETIME);

        // Demande de délégation des credentials
        clientContext.requestCredDeleg(true);

        return clientContext;
    }

    /**
     * Logs in through the JAAS entry bridgegate-krb5, read from the file that
     * initializeConfiguration named, and answers its prompts from the given credentials. It must
     * run after that method so the login file is set.
     */
    private Subject getSubject(KerberosCredentials credentials) throws LoginException {
        Subject subject; // L’identité que l’on va récupérer

        LoginContext ctx = new LoginContext("bridgegate-krb5", new LoginCallbackHandler(credentials));
        ctx.login();
        subject = ctx.getSubject(); // identité authentifiée
        return subject;
    }

    /**
     * Both files are resolved under the controller's root directory; if either is missing, the
     * state becomes FAILED and authentication stops. The paths are set as JVM-wide system
     * properties, so they apply to every Kerberos and JAAS user in the process.
     */
    private void initializeConfiguration() throws AuthenticationException {
        File root = new File(BridgeGateController.getRootDir());
        File krbConf = new File(root, BridgeGateController.getKerberosConfFile());
        File loginConf = new File(root, BridgeGateController.getKerberosLoginFile());
        if (!krbConf.exists() || !loginConf.exists()) {
            state = ConnectionState.FAILED;
            throw new AuthenticationException(
                    "The system is not properly configured for SPNEGO/Kerberos");
        }
        System.setProperty("java.security.krb5.conf", krbConf.getAbsolutePath());
        System.setProperty("java.security.auth.login.config", loginConf.getAbsolutePath());
    }

    /**
     * Callback utilisé pour remplir les informations d’authentification lors de la connexion.
     */
    private class LoginCallbackHandler implements CallbackHandler {
        private final KerberosCredentials credentials;

        public LoginCallbackHandler(KerberosCredentials credentials) {
            this.credentials = credentials;
        }


        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // Fills name and password prompts from the credentials. Callbacks of any other type
            // are left unanswered rather than raising UnsupportedCallbackException.
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(credentials.getUsername());
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(credentials.getPassword().toCharArray());
                }
            }
        }
    }
}
