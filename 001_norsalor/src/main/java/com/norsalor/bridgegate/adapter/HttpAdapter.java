/*
 * Moves workflow data over HTTP and HTTPS. readDataFromAdapter fetches a URL built from the
 * expanded CONNECTIONSTRING attribute and turns the body into a DataStream, while
 * writeDataToAdapter picks a request method from REQUEST_TYPE and sends a DataStream. Outbound
 * requests run either on HttpURLConnection, prepared by createConnection and connectGracefully
 * with timeouts and a keystore-backed SSLContext, or, for PATCH and multipart POST/PUT, on
 * java.net.http.HttpClient. Most paths copy status and response headers into workflow-item
 * variables and leave the response in the shared iStream field, which a later readDataFromAdapter
 * wraps instead of sending a new request, until closeDataCollector clears it. checkRetry,
 * handleRespCode and numTries decide whether a failing code ends the step or asks for a retry, and
 * the remaining methods describe the adapter to its configuration form.
 */
package com.norsalor.bridgegate.adapter;

import com.google.api.client.util.Lists;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.http.ForceHostnameVerificationSSLContext;
import com.norsalor.bridgegate.adapter.http.HTTPConstants;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.http.util.TextUtils;

/**
 * Instances keep per-call state in iStream and numTries and otherwise work through inherited
 * members: wfSession and wfItem for workflow variables and messages, attributeMap for configured
 * settings, and expandWithSessionVars, getKeyManagers, retryOnFailure and getRetryCount for
 * variable expansion, TLS keys and retry policy. Settings are compared as exact strings, so
 * URLENCODE, FORCE_HOST_VERIFICATION and REQUEST_TYPE take effect only in the exact spelling and
 * case tested below.
 */
public class HttpAdapter extends AbstractSSLAdapter implements IAdapter {
    
    private static final long serialVersionUID = -4365370958125401325L;
    
    /**
     * Holds a response body between calls. The send methods set it, readDataFromAdapter wraps it
     * when it is non-null instead of opening a new connection, and closeDataCollector closes it
     * and resets it to null. As a transient field it is left out of the serialized form and is
     * null after deserialization.
     */
    transient private InputStream iStream = null;
    
    /**
     * Counts retries requested for the current item. readDataFromAdapter increments it just before
     * throwing its retry exception, and both that method and handleRespCode compare numTries + 1
     * with getRetryCount() to tell whether the current failure is the last allowed attempt.
     */
    private int numTries = 0;
    
    /**
     * Chunk size for copyIStreamToBoas. The in-memory limit is checked only after each chunk, so
     * the buffered data can pass that limit by up to one chunk before copying stops.
     */
    final static int BUF_SIZE = 8192;
    
    /**
     * Lists, in display language, the seven variables a read step reports. The initial capacity of
     * 2 only sizes the backing array, which grows as the names are added. getInboundCoreSessionVar
     * maps display names back to the keys used with addWfItemVar.
     */
    @Override
    public ArrayList getInboundLocalizedSessionVars() {
        ArrayList list = new ArrayList(2);
        list.add(LocalizedText.getLocalizedString("CONNECTIONSTRING"));
        list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
        list.add(LocalizedText.getLocalizedString("HTTP_STATUS_CODE"));
        list.add(LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE"));
        list.add(LocalizedText.getLocalizedString("CONTENT_TYPE"));
        list.add(LocalizedText.getLocalizedString("CONTENT_LENGTH"));
        list.add(LocalizedText.getLocalizedString("USERNAME"));
        return list;
    }
    
    /**
     * Unlike the inbound list, CONTENT_TYPE and REQUEST_TYPE are added as raw keys rather than
     * looked up through LocalizedText, so they appear untranslated. HTTP_HEADER_ALLOW is the
     * variable that receives the Allow response header in captureHeaderFields and the HttpClient
     * send paths.
     */
    @Override
    public ArrayList getOutboundLocalizedSessionVars() {
        ArrayList list = new ArrayList(2);
        list.add(LocalizedText.getLocalizedString("HTTP_HEADER_ALLOW"));
        list.add(LocalizedText.getLocalizedString("CONNECTIONSTRING"));
        list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
        list.add(LocalizedText.getLocalizedString("HTTP_STATUS_CODE"));
        list.add(LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE"));
        list.add("CONTENT_TYPE");
        list.add("REQUEST_TYPE");
        return list;
    }
    
    /**
     * Supplies each session variable's starting value before any request has run. CONTENT_TYPE is
     * put twice, and the later "text/html" replaces the earlier empty string, so the map ends with
     * eight entries. REQUEST_TYPE starts as "GET", the same fallback writeDataToAdapter uses when
     * REQUEST_TYPE is unset.
     */
    @Override
    public HashMap getDefaultSessionVarValues() {
        HashMap map = new HashMap();
        map.put("CONNECTIONSTRING", "");
        map.put("DATA_SIZE", "0");
        map.put("HTTP_STATUS_CODE", "");
        map.put("HTTP_STATUS_MESSAGE", "");
        map.put("CONTENT_TYPE", "");
        map.put("CONTENT_LENGTH", "0");
        map.put("CONTENT_TYPE", "text/html");
        map.put("REQUEST_TYPE", "GET");
        map.put("USERNAME", "");
        return map;
    }
    
    /**
     * Maps a display-language name back to its core key by comparing it with each localized string
     * in turn. The first match wins, and a name that matches none, including one already in core
     * form, is returned as given. A null name throws NullPointerException at the first equals
     * call.
     */
    @Override
    public String getInboundCoreSessionVar(String varName) {
        
        String coreVal = varName;
        if (varName.equals(LocalizedText.getLocalizedString("CONNECTIONSTRING"))) {
                coreVal = "CONNECTIONSTRING";
            } else if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
                coreVal = "DATA_SIZE";
            } else if (varName.equals(LocalizedText.getLocalizedString("HTTP_STATUS_CODE"))) {
                coreVal = "HTTP_STATUS_CODE";
            } else if (varName.equals(LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE"))) {
                coreVal = "HTTP_STATUS_MESSAGE";
            } else if (varName.equals(LocalizedText.getLocalizedString("CONTENT_TYPE"))) {
                coreVal = "CONTENT_TYPE";
            } else if (varName.equals(LocalizedText.getLocalizedString("CONTENT_LENGTH"))) {
                coreVal = "CONTENT_LENGTH";
        }
        return coreVal;
    }
    
    /**
     * Outbound counterpart of getInboundCoreSessionVar. It also maps HTTP_HEADER_ALLOW but has no
     * CONTENT_TYPE or CONTENT_LENGTH branches, so those localized names fall through and come back
     * unchanged.
     */
    @Override
    public String getOutboundCoreSessionVar(String varName) {
        String coreVal = varName;
        if (varName.equals(LocalizedText.getLocalizedString("CONNECTIONSTRING"))) {
                coreVal = "CONNECTIONSTRING";
            } else if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
                coreVal = "DATA_SIZE";
            } else if (varName.equals(LocalizedText.getLocalizedString("HTTP_STATUS_CODE"))) {
                coreVal = "HTTP_STATUS_CODE";
            } else if (varName.equals(LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE"))) {
                coreVal = "HTTP_STATUS_MESSAGE";
            } else if (varName.equals(LocalizedText.getLocalizedString("HTTP_HEADER_ALLOW"))) {
                coreVal = "HTTP_HEADER_ALLOW";
        }
        return coreVal;
    }
    
    /**
     * Reverse of getInboundCoreSessionVar. A core key such as "DATA_SIZE" becomes its localized
     * label, and any other string is returned untouched.
     */
    @Override
    public String getInboundLocalizedSessionVar(String varName) {
        String locVal = varName;
        if (varName.equals("CONNECTIONSTRING")) {
                locVal = LocalizedText.getLocalizedString("CONNECTIONSTRING");
            } else if (varName.equals("DATA_SIZE")) {
                locVal = LocalizedText.getLocalizedString("DATA_SIZE");
            } else if (varName.equals("HTTP_STATUS_CODE")) {
                locVal = LocalizedText.getLocalizedString("HTTP_STATUS_CODE");
            } else if (varName.equals("HTTP_STATUS_MESSAGE")) {
                locVal = LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE");
            } else if (varName.equals("CONTENT_TYPE")) {
                locVal = LocalizedText.getLocalizedString("CONTENT_TYPE");
            } else if (varName.equals("CONTENT_LENGTH")) {
                locVal = LocalizedText.getLocalizedString("CONTENT_LENGTH");
        }
        return locVal;
    }

    /**
     * Outbound reverse mapping. It covers HTTP_HEADER_ALLOW instead of the content headers, so it
     * and getOutboundCoreSessionVar handle the same five keys.
     */
    @Override
    public String getOutboundLocalizedSessionVar(String varName) {
        String locVal = varName;
        if (varName.equals("CONNECTIONSTRING")) {
                locVal = LocalizedText.getLocalizedString("CONNECTIONSTRING");
            } else if (varName.equals("DATA_SIZE")) {
                locVal = LocalizedText.getLocalizedString("DATA_SIZE");
            } else if (varName.equals("HTTP_STATUS_CODE")) {
                locVal = LocalizedText.getLocalizedString("HTTP_STATUS_CODE");
            } else if (varName.equals("HTTP_STATUS_MESSAGE")) {
                locVal = LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE");
            } else if (varName.equals("HTTP_HEADER_ALLOW")) {
                locVal = LocalizedText.getLocalizedString("HTTP_HEADER_ALLOW");
        }
        return locVal;
    }
    
    /**
     * Single point through which URLs here are encoded. Callers skip it only when the URLENCODE
     * attribute is exactly "FALSE", so an unset attribute still encodes. setPDCProperty writes
     * "FALSE" when that checkbox is left unticked.
     */
    public static String encodeURL(String url) {
        return GeneralUtil.encodeURL(url);
    }
    
    /**
     * Copies each response header of an HttpURLConnection into a workflow-item variable named by
     * the upper-cased header name, except Allow, which goes to HTTP_HEADER_ALLOW. Values are the
     * header's value list as text, so Content-Type: text/html becomes CONTENT-TYPE =
     * "[text/html]". The callers call getResponseCode first, so the request has already been sent
     * when the header map is read.
     */
    private void captureHeaderFields(HttpURLConnection c, int respCode) {
        Map<String, List<String>> map = c.getHeaderFields();
        try {
            
            // Each key gets its own try, so a header that fails to store is printed and skipped
            // while the others are still recorded.
            for (String key : map.keySet()) {
                try {
                    
                    // HttpURLConnection reports the status line under a null key. This test keeps
                    // it out of the variables, but it still appears in the summary built in the
                    // finally block, for example null=[HTTP/1.1 200 OK].
                    if (key != null) {
                        String value = "" + c.getHeaderFields().get(key);
                        
                        if ("ALLOW".equalsIgnoreCase(key)) {
                            try {
                                wfSession.addWfItemVar(wfItem.getId(), "HTTP_HEADER_ALLOW", value);
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        } else {
                            wfSession.addWfItemVar(wfItem.getId(), key.toUpperCase(), value);
                        }
                        Log.debug(getWfKey(), getClass(), key.toUpperCase() + " " + value);
                    }
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            // Runs even when the loop fails and appends one status line listing every header, such
            // as Http Headers={null=[HTTP/1.1 200 OK], Content-Type=[text/html]}. Its own failures
            // are only printed.
            try {
                if (map != null) {
                    final String httpHeadersStr = map.keySet().stream().map(name -> name + "=" + map.get(name))
                            .collect(Collectors.joining(", ", "{", "}"));
                    wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Records the status code, its text from getResponseMessage, the Last-Modified time as
     * FILE_DATE and the expanded QOS_HTTP_CODES list. With no Last-Modified header getLastModified
     * returns 0, so FILE_DATE shows the epoch instant in Date.toString form for the JVM's default
     * time zone.
     */
    private void captureWfItemVars(HttpURLConnection c, int respCode) throws IOException {
        String respMessage = getResponseMessage(c, respCode);
        String lastModified = "" + new Date(c.getLastModified());
        wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", respCode);
        wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", respMessage);
        wfSession.addWfItemVar(wfItem.getId(), "FILE_DATE", lastModified);
        
        // Stores the QOS_HTTP_CODES list after session-variable expansion, so later steps see the
        // same kind of list checkRetry matches codes against.
        String qosHttpCodes = expandWithSessionVars(wfItem.getId(), (String) attributeMap.get("QOS_HTTP_CODES"), "");
        wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
        
        Log.debug(getWfKey(), getClass(), "writeDataToAdapter using HTTPS, respCode: " + respCode);
        Log.debug(getWfKey(), getClass(), "writeDataToAdapter using HTTPS, respMessage: " + respMessage);
        Log.debug(getWfKey(), getClass(), "FILE_DATE" + lastModified);
        
    }
    
    /**
     * Prefers the reason phrase the server sent. When it is missing or empty, the standard text
     * for the code comes from Commons HttpClient's HttpStatus, so a bare "HTTP/1.1 404" status
     * line yields "Not Found". Any exception is logged at debug level and the empty string is
     * returned, so callers get text rather than an exception.
     */
    private String getResponseMessage(HttpURLConnection c, int respCode) throws IOException {
        String responseMessage = "";
        try {
            String connRespMessage = c.getResponseMessage();
            if ((connRespMessage == null || connRespMessage.isEmpty())) {
                responseMessage = HttpStatus.getStatusText(respCode);
            } else {
                responseMessage = connRespMessage;
            }
        } catch (Exception ex) {
            Log.debug(getClass(), () -> " getResponseMessage() error:" + ex.getMessage(), ex);
        }
        return responseMessage;
    }
    
    /**
     * Reads the session-only CALL_CNT counter and throws MAX_CALL_WF once it exceeds
     * BridgeGateController.MAX_RECURSIVE_WEB_CALLS. An absent or empty value seeds CALL_CNT with
     * "1", and an unparsable one counts as 1. For example, "4" passes only while the limit is 4 or
     * more, and "x" counts as 1. The same counter is appended as &CALL_CNT= to portal/translate
     * URLs.
     */
    public void checkForRecursiveCalls() throws Exception {
        String callCntStr = wfSession.getSessionOnlyVariable("CALL_CNT");
        int iCnt = 1;
        if (callCntStr != null && callCntStr.length() > 0) {
            try {
                iCnt = Integer.parseInt(callCntStr);
            } catch (Exception e) {
                iCnt = 1;
            }
        } else {
            wfSession.addSessionOnlyVariable("CALL_CNT", "1");
        }
        if (iCnt > BridgeGateController.MAX_RECURSIVE_WEB_CALLS) {
            throw new BridgeGateException(LocalizedText.encodeKey("MAX_CALL_WF"));
        }
    }
    
    /**
     * Produces the DataStream for a read step from one of three sources, checked in order: a
     * file-name override in the session, a response already held in iStream from an earlier send,
     * or a new HTTP request to the expanded CONNECTIONSTRING. It returns null when the server
     * answers with a code that is not retried or the last retry fails. It throws a plain Exception
     * carrying MSG_RETRYING_HTTP_GET when another attempt is wanted. Otherwise it sets DATA_SIZE
     * and DATA_FOUND from the stream's size.
     */
    @Override
    
    public DataStream readDataFromAdapter() throws Exception {
        
        // Runs before any variable is touched, so an over-limit CALL_CNT stops the step with no
        // request sent.
        checkForRecursiveCalls();
        
        DataStream dataStream = null;
        
        // Resets the result variables unless this item is a SendData waiting for a synchronous
        // response. In that case the values written by the preceding send, such as
        // HTTP_STATUS_CODE, are kept.
        if (!(wfItem instanceof SendData) || !(((SendData) wfItem).isReceiveSynchronousResponse())) {
            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "0");
            wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", "");
            wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", "");
            wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", "");
            wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH", "0");
        }
        
        // Only adds diagnostics. A non-empty KEY_ALIAS that hasKeyAlias does not find adds a
        // status message naming the keystore path, and a second message is added when
        // hasKeystoreAlias still finds it. Any failure here is logged and the read continues.
        try {
            String alias = expandWithSessionVars(wfItem.getId(),
                    (String) attributeMap.get("KEY_ALIAS"), "KEY_ALIAS");
            if (!TextUtils.isEmpty(alias) && !BridgeGateController
                    .getInstance().hasKeyAlias(alias)) {
                EncodeableMessage encMsg = new EncodeableMessage("FRG_MISSING_PRIVATE_ALIAS_");
                encMsg.addArgument(alias);
                encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
                getWorkFlowItem().appendStatusMessage(
                        LocalizedText.encodeMessage(encMsg));
                if (BridgeGateController.getInstance().hasKeystoreAlias(alias)) {
                    encMsg = new EncodeableMessage("FRG_KEYSTORE_ALIAS");
                    encMsg.addArgument(alias);
                    encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
                    getWorkFlowItem().appendStatusMessage(
                            LocalizedText.encodeMessage(encMsg));
                }
            }
        } catch (Exception ex) {
            Log.error(getClass(), " readDataFromAdapter() error checking keystore alias: ", ex);
        }
        // A file-name override takes precedence over the network. The file becomes the DataStream,
        // and the override is cleared so it applies to this read only. captureIdentifier still
        // sets the item's identifier to the URL the item would have fetched.
        if (wfSession.getFileNameOverride() != null) {
            dataStream = new DataStream(new File(wfSession.getFileNameOverride().toString()));
            
            wfSession.addWfItemVar(wfItem.getId(), "FILENAME", wfSession.getFileNameOverride().toString());
            wfSession.setFileNameOverride(null);
            captureIdentifier();
        } else {
            
            // A non-null iStream means an earlier send on this adapter left its response there, so
            // the else branch wraps it without a new request. closeDataCollector must reset the
            // field before a later read fetches again.
            if (this.iStream == null) {
                String id = wfItem.getId();
                
                String urlStr = expandWithSessionVars(id,
                        (String) attributeMap.get("CONNECTIONSTRING"), "");
                wfSession.addWfItemVar(wfItem.getId(), "CONNECTIONSTRING", urlStr);
                
                String username = expandWithSessionVars(id,
                        (String) attributeMap.get("USERNAME"), "");
                
                String password = expandWithSessionVars(id,
                        (String) attributeMap.get("PASSWORD"), "");
                
                // errMsg keeps the URL as expanded, before CALL_CNT or encoding is applied, and
                // becomes the ERR_PROPERTIES_NOT_SET key when expansion returns null. It is the
                // URL text shown in the status and error messages.
                String errMsg = urlStr;
                
                if (errMsg == null) {
                    errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
                }
                Log.debug(getWfKey(), getClass(),
                        LocalizedText.getLocalizedString("FRG_ACCESS_URL_") + " " + urlStr);
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_ACCESS_URL_")
                        + " " + errMsg);
                try {
                    // Cleared before the request, so it stays false even when the request below
                    // throws.
                    setHasMoreData(false);
                    
                    // URLs that reach portal/translate, with either slash, carry the session's
                    // CALL_CNT as an extra parameter joined with "&". For example,
                    // .../portal/translate?wf=A becomes .../portal/translate?wf=A&CALL_CNT=1 when
                    // the counter is 1.
                    if (urlStr.indexOf("portal/translate") > -1
                            || urlStr.indexOf("portal\\translate") > -1) {
                        urlStr = urlStr + "&CALL_CNT="
                                + wfSession.getSessionOnlyVariable("CALL_CNT");
                    }
                    
                    // Encoding runs after the CALL_CNT append, so the added parameter is encoded
                    // along with the rest of the URL.
                    if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                        urlStr = encodeURL(urlStr);
                    }
                    // A malformed URL fails here, before the identifier is changed or a connection
                    // is opened, and is reported through the MalformedURLException handler as
                    // ERR_INVALID_URL_.
                    URL url = new URL(urlStr);
                    try {
                        if (wfItem != null && urlStr != null) {
                            wfItem.setIdentifier(urlStr);
                        }
                    } catch (Exception ex) {
                        Log.debug(getClass(),
                                "readDataFromAdapter() calling wfItem.setIdentifier() error: ", ex);
                    }
                    // openConnection only creates the connection object. Nothing is sent until a
                    // response getter is called, so the credentials and custom headers set below
                    // still reach the request.
                    URLConnection c = url.openConnection();
                    c.setDoOutput(true);
                    
                    // Basic authentication is sent up front in the Authorization header. The
                    // username and password are joined by a colon, turned into bytes with the
                    // platform default charset and Base64-encoded, so "u" and "p" give "Basic
                    // dTpw". With an empty username no header is sent and the password is not
                    // used.
                    if (username != null && username.length() > 0) {
                        String userpass = username + ":" + password;
                        wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
                        getWorkFlowItem().appendStatusMessage(
                                LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                        String basicAuth = "Basic "
                                + DatatypeConverter.printBase64Binary(userpass.getBytes());
                        c.setRequestProperty("Authorization", basicAuth);
                    }
                    
                    // Custom headers come from HTTP_CUSTOM_HEADER_FIELDS. Each value is expanded
                    // with session variables, stored as a workflow variable under the header name
                    // and set on the request. A failure here is logged without stopping the read.
                    try {
                        String httpCustomHeaderFields = (String) attributeMap.get("HTTP_CUSTOM_HEADER_FIELDS");
                        Map<String, String> headerFields = this.getCustomHeaderFields(httpCustomHeaderFields);
                        if (headerFields != null && !headerFields.isEmpty()) {
                            StringBuffer sb = new StringBuffer();
                            for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if (key != null) {
                                    value = "" + expandWithSessionVars(this.wfItemId, value, key);
                                    getWorkFlowItem().getWfSession()
                                            .addWfItemVar(getWorkFlowItem().getId(), key, value);
                                    c.setRequestProperty(key, value);
                                    sb.append(key + "=" + value + "\r\n");
                                }
                            }
                            getWorkFlowItem().appendStatusMessage(LocalizedText
                                    .encodeKey("FRG_GET_DATA_HEADER_FIELDS_") + sb.toString());
                        }
                    } catch (Exception ex) {
                        Log.error(getClass(),
                                " readDataFromAdapter() error extracting/setting Custom Header Fields on HTTP GetData. ",
                                ex);
                    }
                    // Only the exact string "TRUE" counts as set.
                    String forceHostVerificationStr =
                            (String) attributeMap.get("FORCE_HOST_VERIFICATION");
                    // Error codes end here; a good response, or no connection at all, is read from c below
                    for (HttpURLConnection httpConn : connectGracefully(c,
                            forceHostVerificationStr != null
                                    && forceHostVerificationStr.equals("TRUE"))) {
                        
                        // getResponseCode sends the request and reads the status line. The code,
                        // its text and the expanded QOS_HTTP_CODES are stored before any decision,
                        // so they stay visible even when the step fails.
                        int respCode = httpConn.getResponseCode();
                        String resMsg = getResponseMessage(httpConn, respCode);
                        
                        wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", respCode);
                        wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", resMsg);
                        String qosHttpCodes = expandWithSessionVars(wfItem.getId(),
                                (String) attributeMap.get("QOS_HTTP_CODES"), "");
                        wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
                        // Codes below 300 leave the loop and fall through to reading the body. For
                        // 300 and above there are three outcomes. A code checkRetry rejects ends
                        // the read with null. The attempt where numTries + 1 equals
                        // getRetryCount(), or any attempt when retryOnFailure() is false, also
                        // returns null. Otherwise numTries grows and a retry exception is thrown.
                        // With a retry count of 3, failures at numTries 0 and 1 throw, and the
                        // failure at numTries 2 returns null.
                        if (respCode < 300) {
                            continue;
                        } else if (!checkRetry(respCode)) {
                            // The error stream is drained through one 4096-byte buffer. The
                            // buffer's decoded text, trimmed, goes into the error message, and
                            // trim() also strips the zero bytes left in any unused tail of the
                            // buffer.
                            this.iStream = httpConn.getErrorStream();
                            byte[] errPage = new byte[4096];
                            while (this.iStream != null && this.iStream.read(errPage) != -1)
                                ;
                            String errPageString =
                                    new String(errPage, BridgeGateController.getDefaultEncoding());
                            getWorkFlowItem().appendErrorMessage("HTTP_STATUS_CODE = " + respCode);
                            getWorkFlowItem().appendErrorMessage("HTTP_STATUS_MESSAGE = " + resMsg);
                            getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_ACCESS_URL_")
                                    + errPageString.trim());
                            wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
                            return null;
                        } else if ((retryOnFailure() && numTries + 1 == getRetryCount())
                                || !retryOnFailure()) {
                            // Same reporting as the branch above, used when retries are off or
                            // this failure is the last permitted attempt.
                            this.iStream = httpConn.getErrorStream();
                            byte[] errPage = new byte[4096];
                            while (this.iStream != null && this.iStream.read(errPage) != -1)
                                ;
                            String errPageString =
                                    new String(errPage, BridgeGateController.getDefaultEncoding());
                            getWorkFlowItem().appendErrorMessage("HTTP_STATUS_CODE = " + respCode);
                            getWorkFlowItem().appendErrorMessage("HTTP_STATUS_MESSAGE = " + resMsg);
                            getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_ACCESS_URL_")
                                    + errPageString.trim());
                            wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
                            
                            return null;
                        } else {
                            // The exception message is the MSG_RETRYING_HTTP_GET key. The generic
                            // catch below looks for that text and rethrows it as a plain Exception
                            // instead of wrapping it in BridgeGateException.
                            numTries++;
                            throw new Exception(LocalizedText.encodeKey("MSG_RETRYING_HTTP_GET"));
                        }
                    }
                    // Reached after a code below 300, or when connectGracefully produced no
                    // connection. CONTENT_TYPE and CONTENT_LENGTH are passed null when the server
                    // sends no such header.
                    wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE",
                            c.getHeaderField("Content-Type"));
                    wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH",
                            c.getHeaderField("Content-Length"));
                    // Codes of 300 and above never get here once the loop has run, so
                    // getInputStream does not hit an error status. createDataStreamFromInputStream
                    // then keeps the body in memory or spools it to a temp file.
                    iStream = c.getInputStream();
                    dataStream = createDataStreamFromInputStream();
                    // Adds one status line listing all response headers. By this point the body
                    // has been read, and a failure here is only printed.
                    try {
                        Map<String, List<String>> map = c.getHeaderFields();
                        if (map != null) {
                            final String httpHeadersStr = map.keySet().stream()
                                    .map(name -> name + "=" + map.get(name))
                                    .collect(Collectors.joining(", ", "{", "}"));
                            wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    
                } catch (MalformedURLException mUrl) {
                    // A bad URL marks DATA_FOUND FALSE and becomes ERR_INVALID_URL_ with the
                    // expanded URL. This catch has to come before the generic Exception handler,
                    // because MalformedURLException is an Exception subclass.
                    wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
                    throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                            + mUrl.getMessage() + " MalformedURL.", mUrl);
                } catch (Exception e) {
                    // Any other failure, including a refused connection or a timeout, also sets
                    // DATA_FOUND FALSE and becomes ERR_ACCESS_URL_. The exception is the retry
                    // request, which leaves as a new plain Exception whose message is only the
                    // retry key, without the original cause.
                    if (e.getMessage() != null && e.getMessage().contains("MSG_RETRYING_HTTP_GET")) {
                        throw new Exception(LocalizedText.encodeKey("MSG_RETRYING_HTTP_GET"));
                    }
                    wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
                    throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + errMsg + " : "
                            + e.getMessage(), e);
                }
            } else {
                // Wraps the body an earlier send stored in iStream. The stream is consumed here,
                // so calling again before closeDataCollector reads only whatever is left of it.
                dataStream = createDataStreamFromInputStream();
            }
        }
        // A null stream counts as size 0 and DATA_FOUND FALSE. Only a size above zero sets
        // DATA_FOUND TRUE.
        long dataSize = 0L;
        if (dataStream != null) {
            dataSize = dataStream.getDataStreamSize();
        }
        if (wfItem != null) {
            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", ("" + dataSize));
            if (dataSize > 0) {
                wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "TRUE");
            } else {
                wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
            }
        } else {
            Log.debug(getWfKey(), getClass(), "There is no wfItem set.");
        }
        return dataStream;
    }

    /**
     * Decides whether a failing code may be retried. When QOS_HTTP_CODES is set and expands to
     * non-empty text, the code must appear in it as a substring, so "500,503" accepts 503 and
     * rejects 404. When the attribute is absent, null or expands to empty text, every code of 300
     * and above qualifies. Errors during expansion are logged at debug level and give false.
     */
    public boolean checkRetry(int respCode) {
        boolean retVal = false;
        try {
            if (this.attributeMap.containsKey("QOS_HTTP_CODES") && this.attributeMap.get("QOS_HTTP_CODES") != null) {
                String id = this.wfItem.getId();
                String qosHttpCodes = expandWithSessionVars(id, (String) this.attributeMap.get("QOS_HTTP_CODES"), "");
                if (qosHttpCodes != null && !qosHttpCodes.isEmpty()) {
                    if (qosHttpCodes.contains(String.valueOf(respCode))) {
                        retVal = true;
                    }
                } else if (respCode >= 300) {
                    retVal = true;
                }
            } else if (respCode >= 300) {
                retVal = true;
            }
        } catch (Exception ex) {
            Log.debug(getClass(), () -> ("" + ex.getMessage()), ex);
        }
        return retVal;
    }
    
    /**
     * Repeats the URL preparation of the network read: it expands CONNECTIONSTRING, records it,
     * appends CALL_CNT for portal/translate URLs and encodes unless URLENCODE is "FALSE". That way
     * an item served from a file override still gets the identifier a fetch would have set.
     * Failures are logged at debug level and ignored.
     */
    private void captureIdentifier() {
        try {
            String id = wfItem.getId();
            String urlStr = expandWithSessionVars(id, (String) attributeMap.get("CONNECTIONSTRING"), "");
            wfSession.addWfItemVar(wfItem.getId(), "CONNECTIONSTRING", urlStr);
            
            if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
                urlStr = urlStr + "&CALL_CNT=" + wfSession.getSessionOnlyVariable("CALL_CNT");
            }
            
            if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                urlStr = encodeURL(urlStr);
            }
            try {
                if (wfItem != null && urlStr != null) {
                    wfItem.setIdentifier(urlStr);
                }
            } catch (Exception ex) {
                Log.debug(getClass(), "captureIdentifier() calling wfItem.setIdentifier() error: ", ex);
            }
        } catch (Exception ex) {
            Log.debug(getClass(), "captureIdentifier()  error: ", ex);
        }
    }
    
    /**
     * Copies iStream into boas in BUF_SIZE chunks and returns the byte count, stopping as soon as
     * the count passes the controller's in-memory limit. With a limit of 10000 and full reads, the
     * first chunk brings the total to 8192 and the second to 16384. That passes the limit, so
     * 16384 is returned and the rest of the stream stays unread for the caller. Guava's
     * checkNotNull throws NullPointerException if either argument is null.
     */
    public long copyIStreamToBoas(ByteArrayOutputStream boas)
            throws IOException {
        Preconditions.checkNotNull(iStream);
        Preconditions.checkNotNull(boas);
        byte[] buf = new byte[BUF_SIZE];
        long total = 0;
        int r = 0;
        while ((r = iStream.read(buf)) != -1) {
            boas.write(buf, 0, r);
            total += r;
            if (BridgeGateController.getInstance().getInMemMaxSize()
                    < total) {
                return total;
            }
        }
        return total;
    }
    
    /**
     * Turns iStream into a DataStream held in memory when the body is non-empty and below the
     * in-memory limit, and otherwise spools it to a temp file. Sizes of 0, or at or above the
     * limit, take the file path: the bytes already buffered are written first and the rest of
     * iStream is appended, so nothing copyIStreamToBoas read is lost. In the memory case boas
     * passes to the DataStream, which is why closeBoas is cleared. A null iStream gives null.
     */
    private DataStream createDataStreamFromInputStream() throws IOException {
        DataStream returnDataStream = null;
        ByteArrayOutputStream boas = null;
        boolean closeBoas = true;
        try {
            if (iStream != null) {
                boas = new ByteArrayOutputStream();
                long size = copyIStreamToBoas(boas);
                if (size > 0 && BridgeGateController.getInstance()
                        .getInMemMaxSize() > size) {
                    returnDataStream = new DataStream(boas);
                    closeBoas = false;
                } else {
                    byte byt[] = new byte[1048576];
                    int len = 0;
                    // The temp file's name, not its full path, is stored as FILENAME. If
                    // createNewFile finds the file already there it returns false, and
                    // FileOutputStream still overwrites the file.
                    String localFile = FileUtil
                            .getTempFileName("BRIDGEGATE_HTTP", "http_", "DAT");
                    File file = new File(localFile);
                    wfSession.addWfItemVar(wfItem.getId(), "FILENAME", file.getName());
                    file.createNewFile();
                    try (FileOutputStream fo = new FileOutputStream(file)) {
                        if (boas != null && boas.size() > 0) {
                            fo.write(boas.toByteArray(), 0, boas.size());
                        }
                        // The condition len > -1 keeps looping on zero-length reads, so the loop
                        // ends only at end of stream.
                        while (iStream != null && (len = iStream.read(byt)) > -1) {
                            fo.write(byt, 0, len);
                        }
                    }
                    returnDataStream = new DataStream(file);
                }
            }
        } finally {
            try {
                if (closeBoas && boas != null) {
                    boas.close();
                }
            } catch (Exception e) {
                Log.debug(HttpAdapter.class, e);
            }
        }
        return returnDataStream;
    }
    
    /**
     * Prepares a URLConnection before it connects. It applies one timeout to both connect and
     * read, and for HTTPS it installs a socket factory from an SSLContext built on the
     * controller's keystore and the expanded KEY_ALIAS. It returns the connection as an
     * HttpURLConnection wrapped in Option. It returns None when the connection is not HTTP(S) or
     * the TLS setup throws, and in that case appends the error to the session.
     */
    private Option<HttpURLConnection> connectGracefully(URLConnection c,
            boolean forceHostVerification) {
        try {
            
            // The controller timeout is in seconds and is converted to milliseconds. An
            // HTTP_TIMEOUT attribute that expands to an integral number overrides it, so "30"
            // gives 30000 ms, while a value such as "30s" fails the numeric test and the default
            // is kept.
            int httpTimeout = BridgeGateController.getInstance().getHttpTimeout() * 1000;
            
            try {
                if (attributeMap != null) {
                    if (attributeMap.get("HTTP_TIMEOUT") != null) {
                        try {
                            String sendTimeoutStr = expandWithSessionVars(getWorkFlowItem().getId(),
                                    (String) attributeMap.get("HTTP_TIMEOUT"), "");
                            if (sendTimeoutStr != null && !sendTimeoutStr.isEmpty()
                                    && TextUtil.isIntegralNumeric(sendTimeoutStr)) {
                                httpTimeout = Integer.parseInt(sendTimeoutStr) * 1000;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Because these run in finally, the timeouts are applied and HTTP_TIMEOUT is
                // recorded in milliseconds even when reading the attribute failed.
                c.setConnectTimeout(httpTimeout);
                c.setReadTimeout(httpTimeout);
                wfSession.addWfItemVar(this.getWorkFlowItem().getId(), "HTTP_TIMEOUT", httpTimeout);
            }
            
            // The loops run only for casts safeCast can make. The inner body therefore configures
            // HTTPS connections alone, and the return below is reached for plain HTTP as well.
            for (HttpURLConnection http : GeneralUtil.safeCast(c, HttpURLConnection.class)) {
                for (HttpsURLConnection https : GeneralUtil.safeCast(http, HttpsURLConnection.class)) {
                    // SSL_TYPE names the protocol for SSLContext.getInstance, with "TLS" when
                    // unset. Passing null trust managers makes the context use the platform's
                    // default trust store, while the key managers supply the client key for the
                    // expanded alias.
                    SSLContext sslContext = SSLContext.getInstance(Optional.ofNullable((String) attributeMap.get("SSL_TYPE")).orElse("TLS"));
                    BridgeGateController controller = BridgeGateController.getInstance();
                    sslContext.init(
                            getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(),
                                    expandWithSessionVars(this.wfItemId,
                                            (String) attributeMap.get("KEY_ALIAS"), "")),
                            null, new SecureRandom());
                    https.setSSLSocketFactory(sslContext.getSocketFactory());
                }
                try {
                    Log.debug(this.getClass(), () -> wfSession.getWfKey() + " ConnectTimeout=" + c.getConnectTimeout()
                            + " ReadTimeout=" + c.getReadTimeout());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached for plain HTTP connections, and for HTTPS ones after the socket factory
                // is installed.
                return Option.of(http);
            }
        } catch (UnrecoverableKeyException se) {
            // UnrecoverableKeyException comes out of building the key managers. The session error
            // adds a hint about matching the key password to the keystore password before the
            // method falls back to None.
            wfSession.appendErrorMessage(
                    "Could not create HTTPS connection: " + se.getMessage()
                    + " If you are using a private key make sure it has the same password as the keystore "
                    + "if imported from p12 file.",
                    getWorkFlowItem().getId());
            Log.debug(this.getClass(), "Could not create HTTPS connection", se);
        } catch (Exception e) {
            wfSession.appendErrorMessage("Could not create HTTPS connection: " + e.getMessage(),
                    getWorkFlowItem().getId());
            Log.debug(this.getClass(), "Could not create HTTPS connection", e);
        }
        // Reached when c is not an HttpURLConnection or after a caught exception, so the caller's
        // loop over the result does not run.
        return None.of();
    }
    
    /**
     * Overload with no credentials, so no Authorization header is added.
     */
    private HttpURLConnection createConnection(String urlStr) {
        return createConnection(urlStr, null, null);
    }
    
    /**
     * Builds an HttpURLConnection for the send methods. It encodes the URL unless URLENCODE is
     * "FALSE", records it as the item's identifier, prepares timeouts and TLS through
     * connectGracefully, and adds Basic authentication when a username is given. Nothing is sent
     * yet, so callers can still set headers. Any failure, including connectGracefully yielding
     * nothing, leaves retVal null; the call on it then throws inside the try, and null is
     * returned.
     */
    private HttpURLConnection createConnection(String urlStr, String username, String password) {
        HttpURLConnection retVal = null;
        try {
            String requestType = (String) attributeMap.get("REQUEST_TYPE");
            if (requestType == null || requestType.length() == 0) {
                requestType = "GET";
            }
            
            if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                urlStr = encodeURL(urlStr);
            }
            // A malformed URL throws here and is caught by the catch-all below, so the caller only
            // sees null.
            URL url = new URL(urlStr);
            String forceHostVerificationStr = (String) attributeMap.get("FORCE_HOST_VERIFICATION");
            try {
                if (wfItem != null && urlStr != null) {
                    wfItem.setIdentifier(urlStr);
                }
            } catch (Exception ex) {
                Log.debug(getClass(), "createConnection() calling wfItem.setIdentifier() error: ", ex);
            }
            // The loop body runs only when connectGracefully produced a connection, so credentials
            // are attached only to a prepared connection.
            for (HttpURLConnection httpConn : connectGracefully(url.openConnection(),
                    forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE"))) {
                if (username != null && username.length() > 0) {
                    String userpass = username + ":" + password;
                    wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
                    getWorkFlowItem().appendStatusMessage(
                            LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                    String basicAuth = "Basic "
                            + DatatypeConverter.printBase64Binary(userpass.getBytes());
                    httpConn.setRequestProperty("Authorization", basicAuth);
                }
                retVal = httpConn;
            }
            // Redirects are not followed, so a 3xx answer reaches handleRespCode as a failing
            // code. The method set here is REQUEST_TYPE, which the dispatch in writeDataToAdapter
            // has already matched. That is how doDelete, doHead, doOptions and doTrace send the
            // right verb without setting it themselves.
            retVal.setInstanceFollowRedirects(false);
            retVal.setRequestMethod(requestType);
        } catch (Exception ex) {
            Log.debug(getClass(), " createConnection() Exception:", ex);
        }
        return retVal;
    }
    
    @Override
    public String getAdapterType() {
        return "HTTP";
    }
    
    /**
     * Closes the held response stream and forgets it, so the next readDataFromAdapter sends a new
     * request instead of reusing an old body. The status flag is not consulted. If close throws,
     * the assignment to null is skipped, the field keeps the old stream, and the exception is only
     * logged.
     */
    @Override
    public void closeDataCollector(boolean status) {
        try {
            if (iStream != null) {
                iStream.close();
            }
            iStream = null;
        } catch (Exception e) {
            Log.exception(getWfKey(), getClass(), e);
        }
        
    }
    
    /**
     * Sends the DataStream with the method named by REQUEST_TYPE and returns whether the response
     * counted as success. It first resolves what the do* methods share: the send encoding, URL,
     * content type, SOAP action, custom headers, form-data parts and credentials, expanded with
     * session variables. It records the main values as workflow variables. The method match is
     * exact, so "PATCH" goes to doPatch while "patch" falls through to doGet.
     */
    @Override
    public boolean writeDataToAdapter(DataStream dc) throws Exception {
        boolean retVal = true;
        // Same CALL_CNT limit as the read path, checked before anything is recorded.
        checkForRecursiveCalls();
        String encodingToSendWith = (String) this.attributeMap.get("ENCODING");
        // The encoding name returned here is what text bodies are re-encoded into on the
        // HttpURLConnection paths and what the default content type advertises.
        encodingToSendWith = BridgeGateController.getDefaultEncoding(encodingToSendWith);
        // An ID attribute, when present, names the item whose variables expand the settings.
        // Otherwise the current item's id is used. The results are still stored under wfItem's own
        // id.
        String id = (String) this.attributeMap.get("ID");
        if (id == null) {
            id = this.wfItem.getId();
        }
        String urlStr =
                expandWithSessionVars(id, (String) this.attributeMap.get("CONNECTIONSTRING"), "");
        String errMsg = urlStr;
        if (errMsg == null) {
            errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
        }
        
        // REQUEST_TYPE is read as stored, without session-variable expansion, unlike CONTENT_TYPE
        // and SOAP_ACTION.
        String requestType = (String) this.attributeMap.get("REQUEST_TYPE");
        if (requestType == null || requestType.length() == 0) {
            requestType = "GET";
        }
        String contentType =
                expandWithSessionVars(id, (String) this.attributeMap.get("CONTENT_TYPE"), "");
        // Without a CONTENT_TYPE the body is labelled text/html with the resolved send encoding,
        // for example "text/html; charset=UTF-8" when that is the encoding.
        if (contentType == null || contentType.length() == 0) {
            contentType = "text/html; charset=" + encodingToSendWith;
        }
        
        String SOAPAction =
                expandWithSessionVars(id, (String) this.attributeMap.get("SOAP_ACTION"), "");
        
        String httpCustomHeaderFields = (String) this.attributeMap.get("HTTP_CUSTOM_HEADER_FIELDS");
        Map<String, String> headerFields = getCustomHeaderFields(httpCustomHeaderFields);
        
        // FORM_DATA is parsed for every method, and its values are expanded and stored as
        // variables, but only POST and PUT with content type multipart/form-data use the result.
        String formDataFieldsStr = (String) this.attributeMap.get("FORM_DATA");
        Map<String, Tuple3<String, String, String>> formDataFields =
                getFormDataFields(formDataFieldsStr);

        wfSession.addWfItemVar(this.wfItem.getId(), "REQUEST_TYPE", requestType);
        wfSession.addWfItemVar(this.wfItem.getId(), "CONTENT_TYPE", contentType);
        
        // SOAP_ACTION is recorded only when non-empty. getConnectionOutputStream likewise adds the
        // header only then.
        if (SOAPAction != null && SOAPAction.length() > 0) {
            wfSession.addWfItemVar(this.wfItem.getId(), "SOAP_ACTION", SOAPAction);
        }
        wfSession.addWfItemVar(this.wfItem.getId(), "CONNECTIONSTRING", urlStr);
        // The status variables are cleared here, so a send that fails before any response does not
        // leave an earlier request's values in place.
        wfSession.addWfItemVar(this.wfItem.getId(), "HTTP_STATUS_CODE", "");
        wfSession.addWfItemVar(this.wfItem.getId(), "HTTP_STATUS_MESSAGE", "");
        
        String username =
                expandWithSessionVars(id, (String) this.attributeMap.get("USERNAME"), "");
        String password =
                expandWithSessionVars(id, (String) this.attributeMap.get("PASSWORD"), "");
        getWorkFlowItem().appendStatusMessage(
                LocalizedText.encodeKey("FRG_SND_DATA_URL_") + urlStr);
        
        // Same keystore alias diagnostics as in readDataFromAdapter, expanded with the ID-based
        // context.
        try {
            String alias = expandWithSessionVars(id, (String) this.attributeMap.get("KEY_ALIAS"),
                    "KEY_ALIAS");
            if (!TextUtils.isEmpty(alias)
                    && !BridgeGateController.getInstance().hasKeyAlias(alias)) {
                EncodeableMessage encMsg = new EncodeableMessage("FRG_MISSING_PRIVATE_ALIAS_");
                encMsg.addArgument(alias);
                encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
                if (BridgeGateController.getInstance().hasKeystoreAlias(alias)) {
                    encMsg = new EncodeableMessage("FRG_KEYSTORE_ALIAS");
                    encMsg.addArgument(alias);
                    encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
                }
            }
        } catch (Exception ex) {
            Log.error(getClass(), " writeDataToAdapter() error checking keystore alias: ", ex);
        }
        if ("PATCH".equals(requestType)) {
            retVal = doPatch(dc, urlStr, headerFields, errMsg, encodingToSendWith, contentType,
                    SOAPAction, username, password);
        } else if ("POST".equals(requestType)) {
            retVal = doPost(dc, urlStr, headerFields, errMsg, encodingToSendWith, contentType,
                    SOAPAction, username, password, formDataFields);
        } else if ("PUT".equals(requestType)) {
            retVal = doPut(dc, urlStr, headerFields, errMsg, encodingToSendWith, contentType,
                    SOAPAction, username, password, formDataFields);
        } else if ("DELETE".equals(requestType)) {
            retVal = doDelete(urlStr, headerFields, errMsg, username, password);
            
        } else if ("HEAD".equals(requestType)) {
            retVal = doHead(urlStr, headerFields, errMsg, username, password);
            
        } else if ("OPTIONS".equals(requestType)) {
            retVal = doOptions(urlStr, headerFields, errMsg, username, password);
        } else if ("TRACE".equals(requestType)) {
            retVal = doTrace(dc, urlStr, headerFields, errMsg, encodingToSendWith,
                    contentType, SOAPAction, username, password);
        } else {
            // Any other value, GET included, lands here. doGet returns nothing and signals failure
            // only by throwing, so retVal stays true on this path.
            doGet(dc, urlStr, headerFields, errMsg, username, password);
        }
        return retVal;
    }
    
    /**
     * HttpURLConnection's setRequestMethod does not accept PATCH, so this path uses
     * java.net.http.HttpClient. The body is the DataStream's file when it has a regular one,
     * otherwise its text in the session encoding. Response headers, status and body are recorded
     * as workflow variables, and the body is stored in iStream for a following read. The result is
     * false for codes of 300 and above, and every failure, including an unparsable URI or an
     * unknown host, becomes a BridgeGateException.
     */
    private boolean doPatch(DataStream dc, String urlStr, Map<String, String> headerFields,
            String errMsg, String encodingToSendWith, String contentType, String soapAction,
            String username, String password) {
        
        boolean retVal = true;
        try {
            HttpRequest.BodyPublisher bodyPublisher = null;
            java.net.http.HttpResponse.BodyHandler<String> responseHandler = java.net.http.HttpResponse.BodyHandlers.ofString();
            File fileToSend = dc.getFile();
            // A DataStream backed by a regular file is streamed from disk. Otherwise the text is
            // taken in the session encoding and BodyPublishers.ofString sends it encoded as UTF-8.
            boolean sendFromFile = fileToSend != null && fileToSend.isFile();
            long contentLength = 0;
            if (!sendFromFile) {
                String stringToSend = dc.getAsString(wfSession.getEncoding());
                if (stringToSend == null) {
                    stringToSend = "";
                }
                bodyPublisher = HttpRequest.BodyPublishers.ofString(stringToSend);
                contentLength = stringToSend.length();
            } else {
                bodyPublisher = HttpRequest.BodyPublishers.ofFile(fileToSend.toPath());
                contentLength = fileToSend == null ? 0 : fileToSend.length();
            }
            // Both variables get the size found above: the file length in bytes for a file body,
            // or the string length in characters for a text body.
            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", ("" + contentLength));
            wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH", ("" + contentLength));
            if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                urlStr = encodeURL(urlStr);
            }
            String forceHostVerificationStr = (String) attributeMap.get("FORCE_HOST_VERIFICATION");
            try {
                if (wfItem != null && urlStr != null) {
                    wfItem.setIdentifier(urlStr);
                }
            } catch (Exception ex) {
                Log.debug(getClass(), "createConnection() calling wfItem.setIdentifier() error: ", ex);
            }

            // Same timeout rule as connectGracefully: seconds from the controller, overridden by
            // an integral HTTP_TIMEOUT, multiplied by 1000. Here it bounds both the connection
            // attempt and the wait for the response.
            int httpTimeout = BridgeGateController.getInstance().getHttpTimeout() * 1000;
            
            try {
                if (attributeMap != null) {
                    if (attributeMap.get("HTTP_TIMEOUT") != null) {
                        try {
                            String sendTimeoutStr = expandWithSessionVars(getWorkFlowItem().getId(),
                                    (String) attributeMap.get("HTTP_TIMEOUT"), "");
                            if (sendTimeoutStr != null && !sendTimeoutStr.isEmpty()
                                    && TextUtil.isIntegralNumeric(sendTimeoutStr)) {
                                httpTimeout = Integer.parseInt(sendTimeoutStr) * 1000;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                wfSession.addWfItemVar(this.getWorkFlowItem().getId(), "HTTP_TIMEOUT", httpTimeout);
            }
            
            HttpRequest.Builder requestBuilder =
                    HttpRequest.newBuilder();
            // URI.create throws IllegalArgumentException on text it cannot parse, which the
            // generic catch reports as ERR_ACCESS_URL_ rather than ERR_INVALID_URL_.
            requestBuilder.uri(URI.create(urlStr));
            requestBuilder.timeout(Duration.ofMillis(httpTimeout));
            requestBuilder.method("PATCH", bodyPublisher);
            // writeDataToAdapter always fills contentType, falling back to text/html, so this
            // header always has a value.
            requestBuilder.header("Content-Type", contentType);
            
            // Each header is added inside its own try, so a name the builder refuses, such as a
            // restricted one like Host or Connection, is logged and the others still go out. The
            // status message lists every header appended before its header() call, so a refused
            // one still appears there.
            if (headerFields != null && !headerFields.isEmpty()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                        try {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (key != null) {
                                value = "" + expandWithSessionVars(this.wfItemId, value, key);
                                getWorkFlowItem().getWfSession()
                                        .addWfItemVar(getWorkFlowItem().getId(), key, value);
                                sb.append(key + "=" + value + "\r\n");
                                requestBuilder.header(key, value);
                            }

                            } catch (Exception ex) {
                                Log.error(getClass(),
                                        " doPatch() error extracting/setting Custom Header Fields "
                                        + "on PATCH type HTTP SendData. ",
                                        ex);
                            }
                    }
                    getWorkFlowItem().appendStatusMessage(LocalizedText
                            .encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
                } catch (Exception ex) {
                    Log.error(getClass(),
                            " doPatch() error extracting/setting Custom Header Fields "
                            + "on POST/PUT type HTTP SendData. ",
                            ex);
                }

            }
            HttpRequest request = requestBuilder.build();
            HttpClient httpClient = null;
            HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();
            // Credentials go to an Authenticator rather than a preset header, so HttpClient sends
            // them only after the server answers with an authentication challenge. The username is
            // still recorded and shown in the status.
            if (username != null && username.length() > 0) {
                wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
                getWorkFlowItem().appendStatusMessage(
                        LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                httpClientBuilder.authenticator(new Authenticator() {
                    @Override
                    protected java.net.PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(username, password.toCharArray());
                    }
                });
            }
            // With FORCE_HOST_VERIFICATION exactly "TRUE", ForceHostnameVerificationSSLContext is
            // built for the URL's host and port and applied with its SNI parameters. URL.getPort
            // returns -1 when the URL names no port, and that replaces the 443 starting value.
            // Otherwise the keystore-based SSLContext is built as in connectGracefully.
            if (forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE")) {
                String hostname = null;
                int port = 443;
                try {
                    URL url = new URL(urlStr);
                    hostname = url.getHost();
                    port = url.getPort();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                ForceHostnameVerificationSSLContext ctx =
                        new ForceHostnameVerificationSSLContext(hostname, port);
                httpClientBuilder.sslContext(ctx);
                httpClientBuilder.sslParameters(ctx.getParametersForSNI());
            } else {
                SSLContext sslContext = SSLContext
                        .getInstance(Optional.ofNullable((String) attributeMap.get("SSL_TYPE")).orElse("TLS"));
                BridgeGateController controller = BridgeGateController.getInstance();
                sslContext.init(
                        getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(),
                                expandWithSessionVars(this.wfItemId,
                                        (String) attributeMap.get("KEY_ALIAS"), "")),
                        null, new SecureRandom());
                httpClientBuilder.sslContext(sslContext);
            }
            
            // Redirects are not followed, so a 3xx answer counts as failure below. HTTP/2 is
            // requested, and HttpClient falls back to HTTP/1.1 when the server does not offer it.
            httpClientBuilder.followRedirects(HttpClient.Redirect.NEVER);
            
            httpClientBuilder.connectTimeout(Duration.ofMillis(httpTimeout));
            httpClientBuilder.version(HttpClient.Version.HTTP_2);
            httpClient = httpClientBuilder.build();
            
            // send blocks until the whole body has been read into a String. The 500 fallback below
            // applies only if no response object comes back.
            HttpResponse response = httpClient.send(request,
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            int respCode = response != null ? response.statusCode() : 500;
            // Response header names become upper-case variable names, so content-type becomes
            // CONTENT-TYPE with a value such as "[application/json]". The Allow header, matched
            // without case, goes to HTTP_HEADER_ALLOW, and a summary of all headers is appended to
            // the status in the finally block.
            if (response != null && response.headers() != null) {
                Map<String, List<String>> map = response.headers().map();
                try {
                    for (String key : map.keySet()) {
                        try {
                            if (key != null) {
                                String value = "" + map.get(key);
                                
                                if ("ALLOW".equalsIgnoreCase(key)) {
                                    try {
                                        wfSession.addWfItemVar(wfItem.getId(), "HTTP_HEADER_ALLOW", value);
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }
                                } else {
                                    wfSession.addWfItemVar(wfItem.getId(), key.toUpperCase(), value);
                                }
                                Log.debug(getWfKey(), getClass(), "doPatch() " + key.toUpperCase() + "=" + value);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } finally {
                    try {
                        if (map != null) {
                            final String httpHeadersStr = map.keySet().stream()
                                    .map(name -> name + "=" + map.get(name))
                                    .collect(Collectors.joining(", ", "{", "}"));
                            wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // On this path HTTP_STATUS_MESSAGE receives the response body text rather than a
            // reason phrase.
            if (response != null) {
                String respMessage = response.body() != null ? response.body().toString() : "";
                wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", respCode);
                wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", respMessage);
                String qosHttpCodes =
                        expandWithSessionVars(wfItem.getId(), (String) attributeMap.get("QOS_HTTP_CODES"), "");
                wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
                Log.debug(getWfKey(), getClass(), "writeDataToAdapter:doPatch() using HTTPS, respCode: " + respCode);
                Log.debug(getWfKey(), getClass(), "writeDataToAdapter:doPatch() using HTTPS, respMessage: " + respMessage);
            }
            
            retVal = true;
            
            // Only a code of 300 or more makes the result false. This path does not consult
            // checkRetry or numTries.
            if (response != null) {
                try {
                    if (respCode >= 300) {
                        retVal = false;
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), " doPatch() Exception:", ex);
                }
            }
            // The body is turned back into bytes with the platform default charset and held for a
            // following readDataFromAdapter. A failure here is only logged.
            try {
                this.iStream = new ByteArrayInputStream((response.body() != null ? response.body().toString() : "").getBytes());
            } catch (Exception ex) {
                Log.debug(getClass(), " doPatch() Exception:", ex);
            }
            
            return retVal;
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Sends OPTIONS over HttpURLConnection, with the method set by createConnection from
     * REQUEST_TYPE. Instead of the body, iStream receives the text of the Allow header's value
     * list, such as "[GET, HEAD, OPTIONS]", or "null" when the map has no Allow entry;
     * captureHeaderFields also stores it in HTTP_HEADER_ALLOW. The result comes from
     * handleRespCode and is false for codes of 300 and above.
     */
    @SuppressWarnings("unused")
    private boolean doOptions(String urlStr, Map<String, String> headerFields, String errMsg,
            String username, String password) {
        boolean retVal = true;
        try {
            HttpURLConnection c = createConnection(urlStr, username, password);
            // Custom headers must be set before getResponseCode connects, because
            // HttpURLConnection refuses new request properties once it is connected.
            c = this.setRequestPropertiesFromCustomHeaderFields(c, headerFields);
            int respCode = c.getResponseCode();
            captureHeaderFields(c, respCode);
            captureWfItemVars(c, respCode);
            try {
                this.iStream = new ByteArrayInputStream(("" + c.getHeaderFields().get("Allow")).getBytes());
            } catch (Throwable th) {
                th.printStackTrace();
            }
            retVal = handleRespCode(c, respCode, errMsg);
            
            return retVal;
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Sends HEAD and records headers and status like doOptions, but the last check decides the
     * result: only exactly 200 returns true, so a 204 gives false even though handleRespCode
     * accepted it. handleRespCode still writes the error messages before getInputStream runs. For
     * codes of 400 and above getInputStream throws IOException, so such answers end in
     * BridgeGateException rather than a false return.
     */
    @SuppressWarnings("unused")
    private boolean doHead(String urlStr, Map<String, String> headerFields, String errMsg, String username,
            String password) {
        boolean retVal = true;
        try {
            HttpURLConnection c = createConnection(urlStr, username, password);
            c = this.setRequestPropertiesFromCustomHeaderFields(c, headerFields);
            int respCode = c.getResponseCode();
            captureHeaderFields(c, respCode);
            captureWfItemVars(c, respCode);
            retVal = handleRespCode(c, respCode, errMsg);
            
            this.iStream = c.getInputStream();
            retVal = c.getResponseCode() == 200 ? true : false;
            return retVal;
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Sends DELETE with output and input enabled, records headers and status, and takes its result
     * from handleRespCode. A readable body is drained through a 4096-byte buffer whose decoded
     * text is stored in the HTTP variable, and iStream is then set from getInputStream once more.
     * As in doHead, codes of 400 and above make getInputStream throw and end in
     * BridgeGateException.
     */
    @SuppressWarnings("unused")
    private boolean doDelete(String urlStr, Map<String, String> headerFields, String errMsg,
            String username, String password) {
        boolean retVal = true;
        try {
            HttpURLConnection c = createConnection(urlStr, username, password);
            c.setDoOutput(true);
            c.setDoInput(true);
            c = this.setRequestPropertiesFromCustomHeaderFields(c, headerFields);
            
            int respCode = c.getResponseCode();
            captureHeaderFields(c, respCode);
            captureWfItemVars(c, respCode);
            retVal = handleRespCode(c, respCode, errMsg);
            
            this.iStream = c.getInputStream();
            
            if (iStream != null) {
                byte[] errPage = new byte[4096];
                while (iStream != null && iStream.read(errPage) != -1)
                    ;
                String errPageString = new String(errPage, BridgeGateController.getDefaultEncoding());
                wfSession.addWfItemVar(wfItem.getId(), "HTTP", errPageString);
            }
            this.iStream = c.getInputStream();
            return retVal;
            
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Sends PUT in one of two ways. For content type multipart/form-data, the FORM_DATA parts are
     * assembled by buildMultipartBody and sent through java.net.http.HttpClient with a new
     * boundary. Any other content type streams the DataStream through an HttpURLConnection from
     * createConnection, with headers set in getConnectionOutputStream. Either way headers and
     * status become workflow variables, the response is left in iStream, and codes of 300 and
     * above report failure.
     */
    private boolean doPut(DataStream dc, String urlStr, Map<String, String> headerFields, String errMsg,
            String encodingToSendWith, String contentType, String soapAction, String username,
            String password, Map<String, Tuple3<String, String, String>> formDataFields) {
        boolean retVal = true;
        try {
            // portal/translate URLs get CALL_CNT before either branch, so it is part of the URL
            // that is encoded and sent.
            if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
                urlStr = urlStr + "&CALL_CNT=" + wfSession.getSessionOnlyVariable("CALL_CNT");
            }
            // The comparison ignores case but otherwise needs the exact text, so a CONTENT_TYPE of
            // "multipart/form-data; charset=UTF-8" takes the HttpURLConnection branch instead.
            if ("multipart/form-data".equalsIgnoreCase(contentType)) {
                // Only null triggers this error. An empty map, which getFormDataFields returns
                // when FORM_DATA is unset, passes and yields a body holding only the closing
                // boundary line.
                if (formDataFields == null) {
                    errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
                    throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg
                            + " : form data missing");
                }

                // The boundary is "----Boundary" followed by a random UUID's 32 hex digits without
                // hyphens. It is new on every send, and the Content-Type header set below must
                // carry the same value.
                String boundary =
                        "----Boundary" + UUID.randomUUID().toString().replace("-", "");
                HttpRequest.BodyPublisher bodyPublisher =
                        buildMultipartBody(boundary, formDataFields);
                long contentLength = bodyPublisher.contentLength();
                
                if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                    urlStr = encodeURL(urlStr);
                }
                String forceHostVerificationStr =
                        (String) attributeMap.get("FORCE_HOST_VERIFICATION");
                try {
                    if (wfItem != null && urlStr != null) {
                        wfItem.setIdentifier(urlStr);
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), "doPost() calling wfItem.setIdentifier() error: ", ex);
                }

                int httpTimeout = BridgeGateController.getInstance().getHttpTimeout() * 1000;
                
                try {
                    if (attributeMap != null) {
                        if (attributeMap.get("HTTP_TIMEOUT") != null) {
                            try {
                                String sendTimeoutStr = expandWithSessionVars(
                                        getWorkFlowItem().getId(),
                                        (String) attributeMap.get("HTTP_TIMEOUT"), "");
                                if (sendTimeoutStr != null && !sendTimeoutStr.isEmpty()
                                        && TextUtil.isIntegralNumeric(sendTimeoutStr)) {
                                    httpTimeout = Integer.parseInt(sendTimeoutStr) * 1000;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    wfSession.addWfItemVar(this.getWorkFlowItem().getId(), "HTTP_TIMEOUT",
                            httpTimeout);
                }
                
                HttpRequest.Builder requestBuilder =
                        HttpRequest.newBuilder();
                requestBuilder.uri(URI.create(urlStr));
                requestBuilder.timeout(Duration.ofMillis(httpTimeout));
                requestBuilder.PUT(bodyPublisher);
                requestBuilder.header("Content-Type", "multipart/form-data; boundary=" + boundary);
                
                if (headerFields != null && !headerFields.isEmpty()) {
                    try {
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                            try {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if (key != null && !key.startsWith("~FRMDTA~")) {
                                    value = "" + expandWithSessionVars(this.wfItemId, value, key);
                                    getWorkFlowItem().getWfSession()
                                            .addWfItemVar(getWorkFlowItem().getId(), key, value);
                                    sb.append(key + "=" + value + "\r\n");
                                    requestBuilder.header(key, value);
                                }
                            } catch (Exception ex) {
                                Log.error(getClass(),
                                        " doPost() error extracting/setting Custom Header Fields "
                                        + "on POST type HTTP SendData. ",
                                        ex);
                            }
                        }
                        getWorkFlowItem().appendStatusMessage(LocalizedText
                                .encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
                    } catch (Exception ex) {
                        Log.error(getClass(),
                                " doPost() error extracting/setting Custom Header Fields "
                                + "on POST/PUT type HTTP SendData. ",
                                ex);
                    }
                    
                }
                HttpRequest request = requestBuilder.build();
                HttpClient httpClient = null;
                HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();
                // Credentials, TLS choice, redirect policy, timeout and HTTP version follow the
                // same rules as the HttpClient setup in doPatch.
                if (username != null && username.length() > 0) {
                    wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
                    getWorkFlowItem().appendStatusMessage(
                            LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                    httpClientBuilder.authenticator(new Authenticator() {
                        @Override
                        protected java.net.PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password.toCharArray());
                        }
                    });
                }
                if (forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE")) {
                    String hostname = null;
                    int port = 443;
                    try {
                        URL url = new URL(urlStr);
                        hostname = url.getHost();
                        port = url.getPort();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    ForceHostnameVerificationSSLContext ctx =
                            new ForceHostnameVerificationSSLContext(hostname, port);
                    httpClientBuilder.sslContext(ctx);
                    httpClientBuilder.sslParameters(ctx.getParametersForSNI());
                } else {
                    SSLContext sslContext = SSLContext
                            .getInstance(Optional.ofNullable((String) attributeMap.get("SSL_TYPE")).orElse("TLS"));
                    BridgeGateController controller = BridgeGateController.getInstance();
                    sslContext.init(
                            getKeyManagers(controller.getKeystore(),
                                    controller.getKeystorePassword(),
                                    expandWithSessionVars(this.wfItemId,
                                            (String) attributeMap.get("KEY_ALIAS"), "")),
                            null, new SecureRandom());
                    httpClientBuilder.sslContext(sslContext);
                }
                
                httpClientBuilder.followRedirects(HttpClient.Redirect.NEVER);
                
                httpClientBuilder.connectTimeout(Duration.ofMillis(httpTimeout));
                httpClientBuilder.version(HttpClient.Version.HTTP_2);
                httpClient = httpClientBuilder.build();
                
                wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", ("" + contentLength));
                wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH",
                        ("" + bodyPublisher.contentLength()));
                HttpResponse<String> response =
                        httpClient.send(request,
                                java.net.http.HttpResponse.BodyHandlers.ofString());
                int respCode = response != null ? response.statusCode() : 500;
                if (response != null && response.headers() != null) {
                    Map<String, List<String>> map = response.headers().map();
                    try {
                        for (String key : map.keySet()) {
                            try {
                                if (key != null) {
                                    String value = "" + map.get(key);
                                    
                                    if ("ALLOW".equalsIgnoreCase(key)) {
                                        try {
                                            wfSession.addWfItemVar(wfItem.getId(),
                                                    "HTTP_HEADER_ALLOW", value);
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    } else {
                                        wfSession.addWfItemVar(wfItem.getId(), key.toUpperCase(),
                                                value);
                                    }
                                    Log.debug(getWfKey(), getClass(), "doPost() "
                                            + key.toUpperCase() + "=" + value);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } finally {
                        try {
                            if (map != null) {
                                final String httpHeadersStr =
                                        map.keySet().stream()
                                                .map(name -> name + "=" + map.get(name))
                                                .collect(Collectors.joining(", ", "{", "}"));
                                wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (response != null) {
                    String respMessage = response.body() != null ? response.body().toString() : "";
                    wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", respCode);
                    wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", respMessage);
                    String qosHttpCodes = expandWithSessionVars(wfItem.getId(),
                            (String) attributeMap.get("QOS_HTTP_CODES"), "");
                    wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
                    Log.debug(getWfKey(), getClass(),
                            "writeDataToAdapter:doPost() using HTTPS, respCode: " + respCode);
                    Log.debug(getWfKey(), getClass(),
                            "writeDataToAdapter:doPost() using HTTPS, respMessage: " + respMessage);
                }
                
                retVal = true;
                
                if (response != null) {
                    try {
                        if (respCode >= 300) {
                            retVal = false;
                        }
                    } catch (Exception ex) {
                        Log.debug(getClass(), " doPost() Exception:", ex);
                    }
                }
                try {
                    this.iStream =
                            new ByteArrayInputStream((response.body() != null
                                    ? response.body().toString() : "").getBytes());
                } catch (Exception ex) {
                    Log.debug(getClass(), " doPost() Exception:", ex);
                }
            } else {
                // createConnection has already set the method from REQUEST_TYPE.
                // getConnectionOutputStream sets it again to PUT, adds the content headers and
                // opens the output stream, which connects.
                HttpURLConnection c = createConnection(urlStr, username, password);

                File fileToSend = dc.getFile();
                byte[] bytesToSend = null;
                boolean sendFromFile = fileToSend != null && fileToSend.isFile();
                long contentLength = 0;
                if (!sendFromFile) {
                    String stringToSend = dc.getAsString(wfSession.getEncoding());
                    if (stringToSend == null) {
                        stringToSend = "";
                    }
                    // Text is taken in the session encoding and re-encoded in encodingToSendWith,
                    // so Content-Length is the byte count in the send encoding. For example, "é"
                    // is 2 bytes in UTF-8 but 1 in ISO-8859-1.
                    bytesToSend = stringToSend.getBytes(encodingToSendWith);
                    contentLength = bytesToSend.length;
                } else {
                    contentLength = fileToSend == null ? 0 : fileToSend.length();
                }
                
                OutputStream dos = this.getConnectionOutputStream(c, c.getURL(), contentType,
                        contentLength, "PUT", soapAction, headerFields);

                // File bodies are copied to the connection in 32768-byte chunks.
                if (sendFromFile) {
                    try (FileInputStream fileInput = new FileInputStream(fileToSend)) {
                        byte[] buffer = new byte[32768];
                        int bytesRead;
                        while ((bytesRead = fileInput.read(buffer)) != -1) {
                            dos.write(buffer, 0, bytesRead);
                        }
                    }
                } else {
                    dos.write(bytesToSend);
                }
                dos.flush();
                dos.close();
                
                int respCode = c.getResponseCode();
                captureHeaderFields(c, respCode);
                captureWfItemVars(c, respCode);
                retVal = handleRespCode(c, respCode, errMsg);
                // As in doHead, a code of 400 or more makes getInputStream throw, so the method
                // ends in BridgeGateException instead of returning the false from handleRespCode.
                this.iStream = c.getInputStream();
            }
            return retVal;
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Sends the DataStream as query parameters: its text, or a file's contents, is appended to the
     * URL and the request is made on a plain HttpURLConnection whose response stream is left in
     * iStream. This path does not go through createConnection, so redirects are followed by
     * default and REQUEST_TYPE is not applied. No status variables are recorded, and HTTP errors
     * surface only as the IOException getInputStream throws for codes of 400 and above.
     */
    private void doGet(DataStream dc, String urlStr, Map<String, String> headerFields, String errMsg,
            String username, String password) {
        try {
            String pUrl = "";
            File fileToSend = dc.getFile();
            boolean sendFromFile = fileToSend != null && fileToSend.isFile();
            if (!sendFromFile) {
                String stringToSend = dc.getAsString(wfSession.getEncoding());
                if (stringToSend == null) {
                    stringToSend = "";
                }
                pUrl += stringToSend;
            } else {
                // A file-backed DataStream is read whole into memory in 1,048,576-char chunks with
                // the session encoding, and its full contents become part of the URL.
                BufferedReader in = UnicodeSupport.createBufferedReader(fileToSend,
                        wfSession.getEncoding());
                StringBuffer resultsBF = new StringBuffer();
                char[] inChar = new char[1048576];
                int size = 0;
                while ((size = in.read(inChar)) > -1) {
                    resultsBF.append(inChar, 0, size);
                }
                in.close();
                pUrl += resultsBF.toString();
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_URL_") + urlStr);
            }

            if (!urlStr.contains("?")) {
                urlStr = urlStr + "?";
            }
            if (!StringUtils.isEmpty(pUrl) && !pUrl.startsWith("&")) {
                if (!(urlStr.endsWith("&") || urlStr.endsWith("="))) {
                    urlStr = urlStr + "&";
                }
            }

            urlStr = urlStr + pUrl;
            // getUrlNoParams keeps only the part before "?", so the appended data is not written
            // to the log.
            Log.debug(getWfKey(), getClass(), "Sending data to URL: " + getUrlNoParams(urlStr));

            // CALL_CNT is appended after the data, so before encoding it is the last parameter.
            if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
                urlStr = urlStr + "&CALL_CNT=" + wfSession.getSessionOnlyVariable("CALL_CNT");
            }
            
            if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                urlStr = encodeURL(urlStr);
            }
            try {
                URL url = new URL(urlStr);
                URLConnection uc = url.openConnection();
                String forceHostVerificationStr =
                        (String) attributeMap.get("FORCE_HOST_VERIFICATION");
                // Called for what it sets on uc: the timeouts and, for HTTPS, the socket factory.
                connectGracefully(uc,
                        forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE"));
                // connectGracefully does not open the connection, so the Authorization header and
                // custom headers added here still go out with the request that getInputStream
                // sends.
                if (username != null && username.length() > 0) {
                    String userpass = username + ":" + password;
                    wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
                    getWorkFlowItem().appendStatusMessage(
                            LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                    String basicAuth = "Basic "
                            + DatatypeConverter.printBase64Binary(userpass.getBytes());
                    uc.setRequestProperty("Authorization", basicAuth);
                }
                try {
                    if (headerFields != null && !headerFields.isEmpty()) {
                        StringBuffer sb = new StringBuffer();
                        for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (key != null) {
                                value = "" + expandWithSessionVars(this.wfItemId, value, key);
                                getWorkFlowItem().getWfSession()
                                        .addWfItemVar(getWorkFlowItem().getId(), key, value);
                                uc.setRequestProperty(key, value);
                                sb.append(key + "=" + value + "\r\n");
                            }
                        }
                        getWorkFlowItem().appendStatusMessage(LocalizedText
                                .encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
                    }

                } catch (Exception ex) {
                    Log.error(getClass(),
                            " writeDataToAdapter() error extracting/setting Custom Header Fields on GET type HTTP SendData. ",
                            ex);
                }
                
                this.iStream = uc.getInputStream();
                try {
                    Map<String, List<String>> map = uc.getHeaderFields();
                    if (map != null) {
                        final String httpHeadersStr = map.keySet().stream()
                                .map(name -> name + "=" + map.get(name))
                                .collect(Collectors.joining(", ", "{", "}"));
                        wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (MalformedURLException e) {
                // A MalformedURLException from new URL first adds the MALFORMED_URL_FOR_HTTP_SEND
                // status and is then rethrown to the outer handler, which wraps it as
                // ERR_INVALID_URL_.
                getWorkFlowItem().appendStatusMessage(
                        LocalizedText.encodeKey("MALFORMED_URL_FOR_HTTP_SEND"));
                throw e;
            }

        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + e.getMessage(), e);
        }
    }

    protected String getUrlNoParams(String urlStr) {
        String retVal = urlStr;
        try {
            if (StringUtils.isEmpty(urlStr)) {
                retVal = "";
            } else if (urlStr.indexOf("?") > -1) {
                retVal = urlStr.substring(0, urlStr.indexOf("?"));
            }
        } catch (Exception ex) {
            Log.error(getClass(), ex);
        }
        return retVal;
    }
    
    /**
     * POST counterpart of doPut with the same two branches and the same multipart rule. The
     * HttpURLConnection branch additionally checks that createConnection returned a connection
     * with a URL before writing, and opens the output stream in try-with-resources, so it is
     * closed even when a write fails.
     */
    private boolean doPost(DataStream dc, String urlStr, Map<String, String> headerFields,
            String errMsg, String encodingToSendWith, String contentType, String soapAction,
            String username, String password,
            Map<String, Tuple3<String, String, String>> formDataFields) {
        boolean retVal = true;
        try {
            if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
                urlStr = urlStr + "&CALL_CNT=" + wfSession.getSessionOnlyVariable("CALL_CNT");
            }
            if ("multipart/form-data".equalsIgnoreCase(contentType)) {
                if (formDataFields == null) {
                    errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
                    throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg
                            + " : form data missing");
                }

                String boundary =
                        "----Boundary" + UUID.randomUUID().toString().replace("-", "");
                HttpRequest.BodyPublisher bodyPublisher =
                        buildMultipartBody(boundary, formDataFields);
                long contentLength = bodyPublisher.contentLength();

                if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                    urlStr = encodeURL(urlStr);
                }
                String forceHostVerificationStr =
                        (String) attributeMap.get("FORCE_HOST_VERIFICATION");
                try {
                    if (wfItem != null && urlStr != null) {
                        wfItem.setIdentifier(urlStr);
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), "doPost() calling wfItem.setIdentifier() error: ", ex);
                }
                int httpTimeout = BridgeGateController.getInstance().getHttpTimeout() * 1000;
                
                try {
                    if (attributeMap != null) {
                        if (attributeMap.get("HTTP_TIMEOUT") != null) {
                            try {
                                String sendTimeoutStr = expandWithSessionVars(
                                        getWorkFlowItem().getId(),
                                        (String) attributeMap.get("HTTP_TIMEOUT"), "");
                                if (sendTimeoutStr != null && !sendTimeoutStr.isEmpty()
                                        && TextUtil.isIntegralNumeric(sendTimeoutStr)) {
                                    httpTimeout = Integer.parseInt(sendTimeoutStr) * 1000;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    wfSession.addWfItemVar(this.getWorkFlowItem().getId(), "HTTP_TIMEOUT",
                            httpTimeout);
                }
                
                HttpRequest.Builder requestBuilder =
                        HttpRequest.newBuilder();
                requestBuilder.uri(URI.create(urlStr));
                requestBuilder.timeout(Duration.ofMillis(httpTimeout));
                requestBuilder.POST(bodyPublisher);
                requestBuilder.header("Content-Type", "multipart/form-data; boundary=" + boundary);

                if (headerFields != null && !headerFields.isEmpty()) {
                    try {
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                            try {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if (key != null && !key.startsWith("~FRMDTA~")) {
                                    value = "" + expandWithSessionVars(this.wfItemId, value, key);
                                    getWorkFlowItem().getWfSession()
                                            .addWfItemVar(getWorkFlowItem().getId(), key, value);
                                    sb.append(key + "=" + value + "\r\n");
                                    requestBuilder.header(key, value);
                                }
                            } catch (Exception ex) {
                                Log.error(getClass(),
                                        " doPost() error extracting/setting Custom Header Fields "
                                        + "on POST type HTTP SendData. ",
                                        ex);
                            }
                        }
                        getWorkFlowItem().appendStatusMessage(LocalizedText
                                .encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
                    } catch (Exception ex) {
                        Log.error(getClass(),
                                " doPost() error extracting/setting Custom Header Fields "
                                + "on POST/PUT type HTTP SendData. ",
                                ex);
                    }

                }
                HttpRequest request = requestBuilder.build();
                HttpClient httpClient = null;
                HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();
                
                if (username != null && username.length() > 0) {
                    wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
                    getWorkFlowItem().appendStatusMessage(
                            LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                    httpClientBuilder.authenticator(new Authenticator() {
                        @Override
                        protected java.net.PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(username, password.toCharArray());
                        }
                    });
                }
                if (forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE")) {
                    String hostname = null;
                    int port = 443;
                    try {
                        URL url = new URL(urlStr);
                        hostname = url.getHost();
                        port = url.getPort();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    ForceHostnameVerificationSSLContext ctx =
                            new ForceHostnameVerificationSSLContext(hostname, port);
                    httpClientBuilder.sslContext(ctx);
                    httpClientBuilder.sslParameters(ctx.getParametersForSNI());
                } else {
                    SSLContext sslContext =
                            SSLContext.getInstance(Optional.ofNullable((String) attributeMap.get("SSL_TYPE")).orElse("TLS"));
                    BridgeGateController controller = BridgeGateController.getInstance();
                    sslContext.init(
                            getKeyManagers(controller.getKeystore(),
                                    controller.getKeystorePassword(),
                                    expandWithSessionVars(this.wfItemId,
                                            (String) attributeMap.get("KEY_ALIAS"), "")),
                            null, new SecureRandom());
                    httpClientBuilder.sslContext(sslContext);
                }
                
                httpClientBuilder.followRedirects(HttpClient.Redirect.NEVER);
                
                httpClientBuilder.connectTimeout(Duration.ofMillis(httpTimeout));
                httpClientBuilder.version(HttpClient.Version.HTTP_2);
                httpClient = httpClientBuilder.build();
                
                wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", ("" + contentLength));
                wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH",
                        ("" + bodyPublisher.contentLength()));
                HttpResponse<String> response =
                        httpClient.send(request,
                                java.net.http.HttpResponse.BodyHandlers.ofString());
                int respCode = response != null ? response.statusCode() : 500;
                if (response != null && response.headers() != null) {
                    Map<String, List<String>> map = response.headers().map();
                    try {
                        for (String key : map.keySet()) {
                            try {
                                if (key != null) {
                                    String value = "" + map.get(key);
                                    
                                    if ("ALLOW".equalsIgnoreCase(key)) {
                                        try {
                                            wfSession.addWfItemVar(wfItem.getId(),
                                                    "HTTP_HEADER_ALLOW", value);
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    } else {
                                        wfSession.addWfItemVar(wfItem.getId(), key.toUpperCase(),
                                                value);
                                    }
                                    Log.debug(getWfKey(), getClass(), "doPost() "
                                            + key.toUpperCase() + "=" + value);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } finally {
                        try {
                            if (map != null) {
                                final String httpHeadersStr =
                                        map.keySet().stream()
                                                .map(name -> name + "=" + map.get(name))
                                                .collect(Collectors.joining(", ", "{", "}"));
                                wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (response != null) {
                    String respMessage = response.body() != null ? response.body().toString() : "";
                    wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_CODE", respCode);
                    wfSession.addWfItemVar(wfItem.getId(), "HTTP_STATUS_MESSAGE", respMessage);
                    String qosHttpCodes = expandWithSessionVars(wfItem.getId(),
                            (String) attributeMap.get("QOS_HTTP_CODES"), "");
                    wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
                    Log.debug(getWfKey(), getClass(),
                            "writeDataToAdapter:doPost() using HTTPS, respCode: " + respCode);
                    Log.debug(getWfKey(), getClass(),
                            "writeDataToAdapter:doPost() using HTTPS, respMessage: " + respMessage);
                }
                
                retVal = true;
                
                if (response != null) {
                    try {
                        if (respCode >= 300) {
                            retVal = false;
                        }
                    } catch (Exception ex) {
                        Log.debug(getClass(), " doPost() Exception:", ex);
                    }
                }
                try {
                    this.iStream =
                            new ByteArrayInputStream((response.body() != null
                                    ? response.body().toString() : "").getBytes());
                } catch (Exception ex) {
                    Log.debug(getClass(), " doPost() Exception:", ex);
                }
            } else {
                // createConnection returns null on any setup failure, including an HTTPS context
                // that could not be built. This check turns that into an ERR_ACCESS_URL_ message
                // naming the URL.
                HttpURLConnection conn = createConnection(urlStr, username, password);
                if (null == conn || null == conn.getURL()) {
                    throw new Exception(
                            LocalizedText.encodeKey("ERR_ACCESS_URL_") + " Cannot access URL :" + urlStr);
                }
                
                File fileToSend = dc.getFile();
                byte[] bytesToSend = null;
                boolean sendFromFile = fileToSend != null && fileToSend.isFile();
                long contentLength = 0;
                if (!sendFromFile) {
                    String stringToSend = dc.getAsString(wfSession.getEncoding());
                    if (stringToSend == null) {
                        stringToSend = "";
                    }
                    bytesToSend = stringToSend.getBytes(encodingToSendWith);
                    contentLength = bytesToSend.length;
                } else {
                    contentLength = fileToSend == null ? 0 : fileToSend.length();
                }

                // The output stream is opened with POST as the method. Leaving the
                // try-with-resources block flushes and closes it before getResponseCode reads the
                // answer.
                try (OutputStream dos = this.getConnectionOutputStream(conn, conn.getURL(),
                        contentType, contentLength, "POST", soapAction, headerFields)) {
                    if (sendFromFile) {
                        try (FileInputStream fileInput = new FileInputStream(fileToSend)) {
                            byte[] buffer = new byte[32768];
                            int bytesRead;
                            while ((bytesRead = fileInput.read(buffer)) != -1) {
                                dos.write(buffer, 0, bytesRead);
                            }
                        }
                    } else {
                        dos.write(bytesToSend);
                    }
                    dos.flush();
                }
                
                int respCode = conn.getResponseCode();
                captureHeaderFields(conn, respCode);
                captureWfItemVars(conn, respCode);
                retVal = handleRespCode(conn, respCode, errMsg);
                this.iStream = conn.getInputStream();
            }
            return retVal;
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Sends TRACE, with the method set by createConnection from REQUEST_TYPE, and behaves like
     * doHead: headers and status are recorded, handleRespCode writes any error messages, and only
     * an exact 200 gives true.
     */
    @SuppressWarnings("unused")
    private boolean doTrace(DataStream dc, String urlStr, Map<String, String> headerFields,
            String errMsg, String encodingToSendWith, String contentType, String soapAction,
            String username, String password) {
        boolean retVal = true;
        try {
            HttpURLConnection c = createConnection(urlStr, username, password);
            c = this.setRequestPropertiesFromCustomHeaderFields(c, headerFields);
            int respCode = c.getResponseCode();
            captureHeaderFields(c, respCode);
            captureWfItemVars(c, respCode);
            retVal = handleRespCode(c, respCode, errMsg);
            
            this.iStream = c.getInputStream();
            retVal = c.getResponseCode() == 200 ? true : false;
            return retVal;
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + e.getMessage(), e);
        }
    }
    
    /**
     * Finishes configuring an HttpURLConnection for a request with a body and opens its output
     * stream, which connects. It sets the method, disables caches and user interaction, sets
     * Content-Type and Content-Length, stores DATA_SIZE, adds SOAPAction when given and applies
     * the expanded custom headers. If opening fails on an HTTPS connection, it builds a new "SSL"
     * context from the keystore with the unexpanded KEY_ALIAS, installs it and opens the stream
     * once more. A failure there, or any failure on plain HTTP, propagates to the caller.
     */
    private OutputStream getConnectionOutputStream(HttpURLConnection c, URL url, String contentType,
            long contentLength, String requestMethod, String SOAPAction, Map<String, String> headerFields)
            throws Exception {
        
        OutputStream dos = null;
        try {
            c.setRequestMethod(requestMethod);
            c.setDoInput(true);
            c.setDoOutput(true);
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.setRequestProperty("Content-Type", contentType);
            c.setRequestProperty("Content-Length", "" + contentLength);
            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", ("" + contentLength));
            
            if (SOAPAction != null && SOAPAction.length() > 0) {
                c.setRequestProperty(HTTPConstants.Headers.SOAP_ACTION, SOAPAction);
            }
            
            try {
                if (headerFields != null && !headerFields.isEmpty()) {
                    StringBuffer sb = new StringBuffer();
                    for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (key != null) {
                            value = "" + expandWithSessionVars(this.wfItemId, value, key);
                            getWorkFlowItem().getWfSession()
                                    .addWfItemVar(getWorkFlowItem().getId(), key, value);
                            c.setRequestProperty(key, value);
                            sb.append(key + "=" + value + "\r\n");
                        }
                    }
                    getWorkFlowItem().appendStatusMessage(LocalizedText
                            .encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
                }
                
            } catch (Exception ex) {
                Log.error(getClass(),
                        " getConnectionOutputStream() error extracting/setting Custom Header Fields "
                        + "on POST/PUT type HTTP SendData. ",
                        ex);
            }
            
            dos = c.getOutputStream();
        } catch (Exception e) {
            if (c instanceof HttpsURLConnection) {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                HttpsURLConnection https = (HttpsURLConnection) c;
                BridgeGateController controller = BridgeGateController.getInstance();
                sslContext.init(
                        getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(),
                                (String) attributeMap.get("KEY_ALIAS")),
                        null, new SecureRandom());
                ((HttpsURLConnection) c).setSSLSocketFactory(sslContext.getSocketFactory());
                dos = c.getOutputStream();
            } else {
                throw e;
            }
        }
        return dos;
    }
    
    /**
     * Returns a new list of inbound attribute keys on every call, so callers can change it without
     * affecting later calls.
     */
    @Override
    public ArrayList getInboundSpecificKeys() {
        ArrayList retVal = new ArrayList();
        retVal.add("CONNECTIONSTRING");
        retVal.add("ZIP");
        retVal.add("URLENCODE");
        retVal.add("KEY_ALIAS");
        retVal.add("USERNAME");
        retVal.add("PASSWORD");
        retVal.add("HTTP_TIMEOUT");
        return retVal;
    }
    
    /**
     * The outbound list adds REQUEST_TYPE, CONTENT_TYPE and SOAP_ACTION, which writeDataToAdapter
     * reads, and FILE_NAME_WITHIN_ZIP, which setPDCProperty removes when the ZIP checkbox is
     * cleared.
     */
    @Override
    public ArrayList getOutboundSpecificKeys() {
        ArrayList retVal = new ArrayList();
        retVal.add("CONNECTIONSTRING");
        retVal.add("ZIP");
        retVal.add("FILE_NAME_WITHIN_ZIP");
        retVal.add("REQUEST_TYPE");
        retVal.add("CONTENT_TYPE");
        retVal.add("URLENCODE");
        retVal.add("SOAP_ACTION");
        retVal.add("KEY_ALIAS");
        retVal.add("USERNAME");
        retVal.add("PASSWORD");
        retVal.add("HTTP_TIMEOUT");
        return retVal;
    }
    
    /**
     * Returns false without doing anything, as do rollback and finalizeAction below.
     */
    @Override
    public boolean commit() {
        return false;
    }
    
    @Override
    public boolean rollback() {
        return false;
    }
    
    @Override
    public boolean finalizeAction() {
        return false;
    }
    
    /**
     * Builds the descriptors for the inbound configuration form: URL, key alias, credentials,
     * URL-encoding and synchronous-response checkboxes, timeout, decompression settings, ZIP
     * password and a key/value table for custom headers. CONNECTIONSTRING, KEY_ALIAS, USERNAME,
     * PASSWORD, URLENCODE and HTTP_TIMEOUT are the attribute keys that readDataFromAdapter and
     * connectGracefully look up.
     */
    @Override
    public List<AdapterArg> getInboundArgumentNames() {
        
        List<AdapterArg> inboundArgumentNames = new ArrayList<>();
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_URL"),
                "CONNECTIONSTRING", new String[]{"CONNECTIONSTRING"}, new String[]{""}, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_KEY_ALIAS"),
                "KEY_ALIAS", new String[]{"KEY_ALIAS"}, new String[]{""}, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"),
                "USERNAME", new String[]{"USERNAME"}, new String[]{""}, "", ""));
        inboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"),
                "PASSWORD", new String[]{"PASSWORD"}, new String[]{""}, "", ""));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_URLENCODE"),
                "URLENCODE", new String[]{"URLENCODE"}, new String[]{"TRUE"}, "", ""));
        // The checkbox keys here, URLENCODE, SYNCHRONOUS, ZIP_CB, DECOMPRESSION_DIRECTORY_CB and
        // USE_ZIP_PASSWORD_CB, are the form keys setPDCProperty turns into attribute values.
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_SEND_SYNC_RESPONSE"),
                "SYNCHRONOUS", new String[]{"SYNCHRONOUS"}, new String[]{"TRUE"}, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TIMEOUT"),
                "HTTP_TIMEOUT", new String[]{"HTTP_TIMEOUT"}, new String[]{""}, "", ""));
        
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_USE_ZIP_DECOMPRESS"),
                "ZIP_CB", new String[]{"ZIP"}, new String[]{"NOTNULL"}, "",
                " onclick='enableDisableCompressionType();' "));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("LBL_SPECIFY_DECOMPRESSION_DIRECTORY"),
                "DECOMPRESSION_DIRECTORY_CB", new String[]{"DECOMPRESSION_DIRECTORY"},
                new String[]{"NOTNULL"}, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DECOMPRESS_DIRECTORY"),
                "DECOMPRESSION_DIRECTORY", new String[]{"DECOMPRESSION_DIRECTORY"},
                new String[]{""}, "", ""));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("LBL_USE_ZIP_PASSWORD"),
                "USE_ZIP_PASSWORD_CB", new String[]{"USE_ZIP_PASSWORD"}, new String[]{"TRUE"}, "",
                " onclick='enableDisableZipPassword();' "));
        inboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_ZIP_PASSWORD"),
                "ZIP_PASSWORD", new String[]{"ZIP_PASSWORD"}, new String[]{""}, "", ""));
        
        inboundArgumentNames.add(new AdapterArg("KEYVALUE", LocalizedText.getLocalizedString("LBL_CUSTOM_HEADERS"),
                "HTTP_CUSTOM_HEADER_FIELDS_KV",
                new String[]{LocalizedText.getLocalizedString("LBL_CUSTOM_HEADER_KEY"),
                        LocalizedText.getLocalizedString("LBL_CUSTOM_HEADER_VALUE")},
                new String[]{"hdrkey", "hdrVal"}, true, new String[]{"", ""}, new String[]{"", ""}));
        return inboundArgumentNames;
    }
    
    /**
     * Builds the outbound form descriptors. The REQUEST_TYPE choices after the localized
     * placeholder are DELETE, GET, HEAD, OPTIONS, PATCH, POST and PUT, and each one matches a
     * branch in writeDataToAdapter.
     */
    @Override
    public List<AdapterArg> getOutboundArgumentNames() {
        List<AdapterArg> outboundArgumentNames = new ArrayList<>();
        
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_URL"),
                "CONNECTIONSTRING", new String[]{"CONNECTIONSTRING"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_REQUEST_TYPE"),
                "REQUEST_TYPE", new String[]{LocalizedText.getLocalizedString("SELECT"), "DELETE", "GET", "HEAD",
                        "OPTIONS", "PATCH", "POST", "PUT"},
                new String[]{"REQUEST_TYPE"}, new String[]{""}, "", ""));
        // Of these content types only multipart/form-data switches doPost and doPut to the
        // HttpClient multipart branch. The others are sent unchanged as the Content-Type header.
        outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_CONTENT_TYPE"),
                "CONTENT_TYPE", new String[]{
                        "multipart/form-data", "application/x-www-form-urlencoded",
                        "text/xml; charset=utf-8", "application/json",
                        "application/json-patch+json", "application/json-merge-patch"},
                new String[]{"CONTENT_TYPE"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_FILEPART_KEY"),
                "FILEPART_KEY", new String[]{"FILEPART_KEY"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_SOAP_ACTION"),
                "SOAP_ACTION", new String[]{"SOAP_ACTION"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_KEY_ALIAS"),
                "KEY_ALIAS", new String[]{"KEY_ALIAS"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"),
                "USERNAME", new String[]{"USERNAME"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"),
                "PASSWORD", new String[]{"PASSWORD"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_URLENCODE"),
                "URLENCODE", new String[]{"URLENCODE"}, new String[]{"TRUE"}, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_RECEIVE_SYNC_RESPONSE"),
                "SYNCHRONOUS", new String[]{"SYNCHRONOUS"}, new String[]{"TRUE"}, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TIMEOUT"),
                "HTTP_TIMEOUT", new String[]{"HTTP_TIMEOUT"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_USE_ZIP_COMPRESS"),
                "ZIP_CB", new String[]{"ZIP"}, new String[]{LocalizedText.getLocalizedString("ZIP"),
                        LocalizedText.getLocalizedString("RAR")},
                "",
                " onclick='enableDisableCompressionType();' "));
        outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_COMPRESSION_TYPE"),
                "ZIP", new String[]{LocalizedText.getLocalizedString("ZIP"), LocalizedText.getLocalizedString("RAR")},
                new String[]{"ZIP"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_ZIP_FILE_NAME"),
                "FILE_NAME_WITHIN_ZIP", new String[]{"FILE_NAME_WITHIN_ZIP"}, new String[]{""}, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("LBL_USE_ZIP_PASSWORD"),
                "USE_ZIP_PASSWORD_CB", new String[]{"USE_ZIP_PASSWORD"}, new String[]{"TRUE"}, "",
                " onclick='enableDisableZipPassword();' "));
        outboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_ZIP_PASSWORD"),
                "ZIP_PASSWORD", new String[]{"ZIP_PASSWORD"}, new String[]{""}, "", ""));
        
        outboundArgumentNames.add(new AdapterArg("KEYVALUE", LocalizedText.getLocalizedString("LBL_CUSTOM_HEADERS"),
                "HTTP_CUSTOM_HEADER_FIELDS_KV",
                new String[]{LocalizedText.getLocalizedString("LBL_CUSTOM_HEADER_KEY"),
                        LocalizedText.getLocalizedString("LBL_CUSTOM_HEADER_VALUE")},
                new String[]{"hdrkey", "hdrVal"}, true, new String[]{"", ""}, new String[]{"", ""}));
        return outboundArgumentNames;
    }
    
    /**
     * Turns one submitted form field into attribute values. A checkbox key becomes "TRUE" when the
     * form sent any value and "FALSE" when formValue is null, which is how an unticked URLENCODE
     * becomes the "FALSE" that stops encodeURL. A ticked ZIP_CB takes the compression type from
     * the arg_ZIP request parameter, or "ZIP" if absent. An unticked one clears ZIP and removes
     * the dependent setting. Other keys leave props untouched, and the given map is returned.
     */
    @Override
    public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey,
            String formValue, HttpServletRequest request) {
        // A null direction, or any direction other than "IN", takes the outbound branch.
        if (direction != null && "IN".equals(direction)) {
            if ("URLENCODE".equals(formKey)) {
                if (formValue != null) {
                    props.put("URLENCODE", "TRUE");
                } else {
                    props.put("URLENCODE", "FALSE");
                }
            } else if ("SYNCHRONOUS".equals(formKey)) {
                if (formValue != null) {
                    props.put("SYNCHRONOUS", "TRUE");
                } else {
                    props.put("SYNCHRONOUS", "FALSE");
                }
            } else if ("ZIP_CB".equals(formKey)) {
                if (formValue != null) {
                    String zipType = request.getParameter("arg_ZIP");
                    props.put("ZIP", zipType != null ? zipType : "ZIP");
                } else {
                    props.put("ZIP", "");
                    props.remove("DECOMPRESSION_DIRECTORY");
                }
            } else if ("DECOMPRESSION_DIRECTORY_CB".equals(formKey)) {
                if (formValue == null) {
                    props.remove("DECOMPRESSION_DIRECTORY");
                }
            } else if ("USE_ZIP_PASSWORD_CB".equals(formKey)) {
                if (formValue != null) {
                    props.put("USE_ZIP_PASSWORD", "TRUE");
                } else {
                    props.put("USE_ZIP_PASSWORD", "FALSE");
                }
            }
        } else {
            if ("URLENCODE".equals(formKey)) {
                if (formValue != null) {
                    props.put("URLENCODE", "TRUE");
                } else {
                    props.put("URLENCODE", "FALSE");
                }
            } else if ("SYNCHRONOUS".equals(formKey)) {
                if (formValue != null) {
                    props.put("SYNCHRONOUS", "TRUE");
                } else {
                    props.put("SYNCHRONOUS", "FALSE");
                }
            } else if ("ZIP_CB".equals(formKey)) {
                if (formValue != null) {
                    String zipType = request.getParameter("arg_ZIP");
                    props.put("ZIP", zipType != null ? zipType : "ZIP");
                } else {
                    props.put("ZIP", "");
                    props.remove("FILE_NAME_WITHIN_ZIP");
                }
            } else if ("USE_ZIP_PASSWORD_CB".equals(formKey)) {
                if (formValue != null) {
                    props.put("USE_ZIP_PASSWORD", "TRUE");
                } else {
                    props.put("USE_ZIP_PASSWORD", "FALSE");
                }
            }
        }
        return props;
    }
    
    private Map<String, String> getCustomHeaderFields(String httpCustomHeaderFieldValuesByName) {
        Map<String, String> retVal = new HashMap<>();
        if (httpCustomHeaderFieldValuesByName == null) {
            return retVal;
        }
        String[] pairs = httpCustomHeaderFieldValuesByName.split("\u001E");
        if (pairs != null) {
            for (int i = 0; i < pairs.length; i++) {
                String key = "";
                String value = "";
                String thisPair = pairs[i];
                String[] keyValue = thisPair.split("\u001F");
                if (keyValue.length > 0) {
                    key = keyValue[0];
                }
                if (keyValue.length > 1) {
                    value = keyValue[1];
                }
                if (key.length() > 0) {
                    retVal.put(key, value);
                }
            }
        }
        return retVal;
    }
    
    /**
     * Parses FORM_DATA with the same separators into name, value and type, where "Text" as the
     * type marks a text part and anything else makes buildMultipartBody treat the value as a file
     * path. Every value is expanded and stored as a workflow variable under its name. Names of two
     * characters or fewer are dropped, so "id" is skipped while "ids" is kept. A part that throws
     * is logged and skipped, and the result is never null.
     */
    public Map<String, Tuple3<String, String, String>> getFormDataFields(String formDataFieldValuesByName) {
        Map<String, Tuple3<String, String, String>> retVal = new HashMap<>();
        if (formDataFieldValuesByName == null) {
            return retVal;
        }
        String[] pairs = formDataFieldValuesByName.split("\u001E");
        if (pairs != null) {
            for (int i = 0; i < pairs.length; i++) {
                String key = "";
                String value = "";
                Tuple3<String, String, String> aPart = null;
                try {
                    String thisPair = pairs[i];
                    String[] keyValue = thisPair.split("\u001F");
                    if (keyValue != null && keyValue.length > 0) {
                        key = keyValue[0];
                    }
                    // Only a name wrapped in exactly two percent signs, like %name%, is expanded
                    // as a variable reference. %a%b% has three and is used as written.
                    if (key.startsWith("%") && key.endsWith("%")
                            && org.apache.commons.lang3.StringUtils.countMatches(key, '%') == 2) {
                        key = "" + expandWithSessionVars(this.wfItemId, key, "");
                    }

                    value = "";
                    if (keyValue != null && keyValue.length > 1) {
                        value = keyValue[1];
                    }
                    value = "" + expandWithSessionVars(this.wfItemId, value, key);
                    try {
                        if (getWorkFlowItem() != null && getWorkFlowItem().getWfSession() != null) {
                            getWorkFlowItem().getWfSession().addWfItemVar(getWorkFlowItem().getId(),
                                    key, value);
                        }
                    } catch (Exception ex) {
                        Log.debug(getClass(), " getFormDataFields() Exception:", ex);
                    }
                    String type = "";
                    if (keyValue != null && keyValue.length > 2) {
                        type = keyValue[2];
                    }

                    if (key.length() > 2) {
                        aPart = new Tuple3<>(key, value, type);
                        retVal.put(key, aPart);
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), " getFormDataFields() Exception:", ex);
                }
            }
        }
        return retVal;
    }
    
    /**
     * Returns true for codes below 300 and false otherwise, after reading the error body through
     * getErrorString. A code checkRetry rejects, a failure on the last allowed attempt (numTries +
     * 1 equal to getRetryCount()), or any failure with retries off is appended to the item's error
     * messages. An earlier retryable failure goes to the status container as a processing error
     * instead. Exceptions are logged and leave the result already set.
     */
    private boolean handleRespCode(HttpURLConnection c, int respCode, String errMsg) {
        boolean retVal = true;
        try {
            if (respCode >= 300) {
                retVal = false;
                String errPageString = getErrorString(c);
                if (!checkRetry(respCode)) {
                    getWorkFlowItem().appendErrorMessage(
                            LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " ErrorStream="
                                    + errPageString);
                } else {
                    if ((retryOnFailure() && ((this.numTries + 1) == this.getRetryCount()))
                            || !retryOnFailure()) {
                        getWorkFlowItem().appendErrorMessage(
                                LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg
                                        + " ErrorStream=" + errPageString);
                    } else {
                        getWorkFlowItem().getStatusContainer().addProcessingError(
                                LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg
                                        + " ErrorStream=" + errPageString);
                    }
                }
            }
        } catch (Exception ex) {
            Log.debug(getClass(), " handleRespCode() Exception:", ex);
        }
        return retVal;
    }
    
    /**
     * Reads the error body line by line with the platform default charset, drops blank lines,
     * joins the rest with the system line separator and trims the result, so "\n<h1>Not
     * Found</h1>\n\n" gives "<h1>Not Found</h1>". It returns "Not Available." when there is no
     * error stream or the stream holds only blank lines. It also assigns the error stream to
     * iStream.
     */
    private String getErrorString(HttpURLConnection c) {
        String retVal = "Not Available.";
        try {
            this.iStream = c.getErrorStream();
            if (iStream != null) {
                // Closing the reader also closes the error stream, so iStream is left exhausted
                // and closed after this method.
                try (final BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(iStream));) {
                    String line;
                    String ls = System.getProperty("line.separator");
                    StringBuilder result = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        try {
                            if (!line.trim().isEmpty()) {
                                result.append(line).append(ls);
                            }
                        } catch (Exception ex) {
                            Log.debug(getClass(), () -> "Error:" + ex.getMessage());
                        }
                    }
                    String errPageString = result.toString().trim();
                    if (errPageString != null && !errPageString.isEmpty()) {
                        retVal = errPageString;
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), () -> "Error:" + ex.getMessage());
                } finally {
                    if (Log.isDebug(getClass())) {
                        Log.debug(this.getClass(), "ErrorStream:" + retVal);
                    }
                }
            }
        } catch (Exception ex) {
            Log.debug(getClass(), " createConnection() Exception:", ex);
        }
        return retVal;
    }
    
    /**
     * Applies the custom headers to an HttpURLConnection that has not yet connected. Each value is
     * expanded and recorded as a workflow variable, and one status message lists all the headers.
     * The same connection is returned. The first failing header ends the loop and the error is
     * logged, unlike the per-header handling on the HttpClient paths.
     */
    private HttpURLConnection setRequestPropertiesFromCustomHeaderFields(HttpURLConnection c,
            Map<String, String> headerFields) {
        try {
            if (headerFields != null && !headerFields.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                for (Map.Entry<String, String> entry : headerFields.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null) {
                        value = "" + expandWithSessionVars(this.wfItemId, value, key);
                        getWorkFlowItem().getWfSession()
                                .addWfItemVar(getWorkFlowItem().getId(), key, value);
                        c.setRequestProperty(key, value);
                        sb.append(key + "=" + value + "\r\n");
                    }
                }
                getWorkFlowItem().appendStatusMessage(
                        LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
            }
            
        } catch (Exception ex) {
            Log.error(getClass(),
                    " getConnectionOutputStream() error extracting/setting Custom Header Fields "
                    + "on POST/PUT type HTTP SendData. ",
                    ex);
        }
        return c;
    }
    
    /**
     * Assembles a multipart/form-data body in memory from the parsed form parts. Parts typed
     * "Text", in any case, become text parts. Any other part is a file whose path is the expanded
     * value, labelled application/pdf when FileUtil.getFileType reports something containing "pdf"
     * and application/octet-stream otherwise. Text parts are written before file parts, each file
     * is read whole with Files.readAllBytes, and a missing file throws NoSuchFileException to the
     * caller.
     */
    private HttpRequest.BodyPublisher buildMultipartBody(String boundary,
            Map<String, Tuple3<String, String, String>> formDataFields) throws IOException {
        String CRLF = "\r\n"; 
        
        // textParts is a map keyed by part name, so text parts are written in HashMap order rather
        // than the order FORM_DATA listed them, and a repeated name keeps only its last value.
        Map<String, String> textParts = Maps.newHashMap();
        List<Tuple3<String, String, String>> fileParts = Lists.newArrayList();
        List<byte[]> byteArrays = new ArrayList<>();
        String contentType = null;
        Tuple3<String, String, String> formData = null;
        File f = null;
        if (formDataFields != null) {
            for (Map.Entry<String, Tuple3<String, String, String>> entry : formDataFields.entrySet()) {
                contentType = null;
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                formData = entry.getValue();
                String key = entry.getKey();
                if (formData != null) {
                    String value = formData.getSecond();
                    // The value is expanded again here, after getFormDataFields already expanded
                    // it, and stored once more as a workflow variable.
                    value = "" + expandWithSessionVars(this.wfItemId, value, key);
                    getWorkFlowItem().getWfSession()
                            .addWfItemVar(getWorkFlowItem().getId(), key, value);
                    if ("Text".equalsIgnoreCase(formData.getThird())) {
                        textParts.put(formData.getFirst(), value);
                    } else {
                        // The tuple's type is cleared and then replaced with the detected content
                        // type, so the caller's map afterwards holds a MIME type in place of the
                        // configured type label.
                        formData.setThird(null);
                        f = new File(value);
                        // A path that does not exist is labelled application/octet-stream here and
                        // then fails at readAllBytes below.
                        if (f.exists()) {
                            contentType = FileUtil.getFileType(f, f.getName());
                        }
                        if (contentType != null && contentType.toLowerCase().contains("pdf")) {
                            contentType = "application/pdf";
                        } else {
                            contentType = "application/octet-stream";
                        }
                        formData.setThird(contentType);
                        fileParts.add(formData);
                    }
                }
            }
        }

        // With boundary B and a single text part note=hello, the body reads: --B CRLF,
        // Content-Disposition: form-data; name="note" CRLF, Content-Type: text/plain;
        // charset=UTF-8 CRLF CRLF, hello CRLF, and finally --B-- CRLF.
        byte[] separator = ("--" + boundary + CRLF).getBytes(StandardCharsets.UTF_8);
        if (textParts != null) {
            for (Map.Entry<String, String> entry : textParts.entrySet()) {
                byteArrays.add(separator);
                String textPartHeader = "Content-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"" + CRLF + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF;
                byteArrays.add(textPartHeader.getBytes(StandardCharsets.UTF_8));
                byteArrays.add(entry.getValue().getBytes(StandardCharsets.UTF_8));
                byteArrays.add(CRLF.getBytes(StandardCharsets.UTF_8));
            }
        }

        if (fileParts != null) {
            for (Tuple3<String, String, String> filePart : fileParts) {
                byteArrays.add(separator);
                String filePartKey = filePart.getFirst();
                // The filename in the part header is the last element of the path after
                // makePathConsistant, so a value ending in /docs/a.pdf gives filename="a.pdf".
                Path filePath = Paths.get(FileUtil.makePathConsistant(filePart.getSecond()));
                String fileName = filePath.getFileName().toString();
                contentType = null;
                if (filePart.getThird() != null && !filePart.getThird().isEmpty()) {
                    contentType = filePart.getThird();
                } else {
                    contentType = Files.probeContentType(filePath);
                    if (contentType == null || contentType.isEmpty()) {
                        contentType = "application/octet-stream";
                    }
                }
                String filePartHeader = "Content-Disposition: form-data; name=\"" + filePartKey
                        + "\"; filename=\"" + fileName + "\"" + CRLF + "Content-Type: "
                        + contentType + CRLF + CRLF;
                byteArrays.add(filePartHeader.getBytes(StandardCharsets.UTF_8));
                byteArrays.add(Files.readAllBytes(filePath));
                byteArrays.add(CRLF.getBytes(StandardCharsets.UTF_8));
            }
        }

        // The closing boundary is the boundary followed by "--" and CRLF, and it is written even
        // when there are no parts.
        byteArrays.add(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
        return HttpRequest.BodyPublishers.ofByteArrays(byteArrays);
    }
}
