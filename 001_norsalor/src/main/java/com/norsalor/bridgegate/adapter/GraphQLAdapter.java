/*
 * Reads from and writes to an HTTP or HTTPS endpoint set by the CONNECTIONSTRING attribute, and
 * records each request and response as workflow item variables. The read path opens a
 * URLConnection, lets connectGracefully apply timeouts and a keystore-based SSL context, and turns
 * the response body into a DataStream held in memory or spooled to a temporary file.
 * writeDataToAdapter dispatches on REQUEST_TYPE. PATCH and multipart POST/PUT go through
 * java.net.http.HttpClient, and the other methods go through an HttpURLConnection built by
 * createConnection. The write paths leave their response in the shared iStream field, so a later
 * readDataFromAdapter on the same instance returns that response instead of connecting again;
 * closeDataCollector clears it. Codes of 300 or more are judged by checkRetry together with the
 * inherited retry settings, and numTries counts the retry signals.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
 * Opens a HTTP/HTTPS connection and reads or writes data to it.
 */
public class GraphQLAdapter extends AbstractSSLAdapter implements IAdapter {

	private static final long serialVersionUID = -4365370958125401325L;

	/** Buffer size to use when copying between streams. */
	static final int BUF_SIZE = 8192;

	/** When reading data this holds the data stream. */
	private transient InputStream iStream = null;
	
	/**
	 * Counts how many retry signals readDataFromAdapter has thrown on this instance, and nothing
	 * in this class resets it. handleRespCode and the read path compare numTries + 1 with
	 * getRetryCount() to decide whether the current failure is the last allowed attempt. Example
	 * with a retry count of 3: the first two retryable failures throw the retry signal, and the
	 * third one gives up.
	 */
	private int numTries = 0;
	
	/**
	 * Does no setup. attributeMap, wfItem, wfItemId and wfSession are inherited fields that the
	 * methods below use without null checks, so they must be set before any read or write.
	 */
	public GraphQLAdapter() {
		
	}
	
	/**
	 * @return the localized names of the session variables this adapter sets when reading data.
	 */
	@Override
	public ArrayList getInboundLocalizedSessionVars() {
		// Lists the localized display names of the inbound variables, taken from LocalizedText.
		// getInboundCoreSessionVar maps a chosen name back to its core key. The capacity of 2 is
		// only a sizing hint, and the list grows to hold all seven entries.
		ArrayList<String> list = new ArrayList<String>(2);
		list.add(LocalizedText.getLocalizedString("CONNECTIONSTRING"));
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		list.add(LocalizedText.getLocalizedString("STATUS_CODE"));
		list.add(LocalizedText.getLocalizedString("STATUS_MESSAGE"));
		list.add(LocalizedText.getLocalizedString("CONTENT_TYPE"));
		list.add(LocalizedText.getLocalizedString("CONTENT_LENGTH"));
		list.add(LocalizedText.getLocalizedString("USERNAME")); // not the password for obvious reasons
		return list;
	}

	public ArrayList getOutboundLocalizedSessionVars() {
		// Outbound counterpart of the inbound list. The first five entries are localized, but
		// CONTENT_TYPE and REQUEST_TYPE are added as raw core names. getOutboundCoreSessionVar
		// returns those two unchanged through its fallback, which echoes any name it does not
		// match.
		ArrayList<String> list = new ArrayList<String>(2);
		list.add(LocalizedText.getLocalizedString("HEADER_ALLOW"));
		list.add(LocalizedText.getLocalizedString("CONNECTIONSTRING"));
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		list.add(LocalizedText.getLocalizedString("STATUS_CODE"));
		list.add(LocalizedText.getLocalizedString("STATUS_MESSAGE"));
		list.add("CONTENT_TYPE");
		list.add("REQUEST_TYPE");
		return list;
	}

	/**
	 * Return the default values for the session vars.
	 */
	public HashMap getDefaultSessionVarValues() {
		// Starting values for the variables. The size counters start at "0" and the status fields
		// start empty. The request shape defaults to GET with application/json.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("CONNECTIONSTRING", "");
		map.put("DATA_SIZE", "0");
		map.put("STATUS_CODE", "");
		map.put("STATUS_MESSAGE", "");
		map.put("CONTENT_LENGTH", "0");
		map.put("CONTENT_TYPE", "application/json");
		map.put("REQUEST_TYPE", "GET");
		map.put("USERNAME", "");
		return map;
	}

	public String getInboundCoreSessionVar(String varName) {
		// Reverse lookup from a localized display name to its core key, made by comparing the name
		// with each LocalizedText string in turn. The first match wins, and any other name,
		// including one already in core form, comes back unchanged. Example: if the localized text
		// for DATA_SIZE were "Data Size", passing "Data Size" would yield "DATA_SIZE".
		String coreVal = varName;
		if (varName.equals(LocalizedText.getLocalizedString("CONNECTIONSTRING"))) {
			coreVal = "CONNECTIONSTRING";
		} else if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
			coreVal = "DATA_SIZE";
		} else if (varName.equals(LocalizedText.getLocalizedString("STATUS_CODE"))) {
			coreVal = "STATUS_CODE";
		} else if (varName.equals(LocalizedText.getLocalizedString("STATUS_MESSAGE"))) {
			coreVal = "STATUS_MESSAGE";
		} else if (varName.equals(LocalizedText.getLocalizedString("CONTENT_TYPE"))) {
			coreVal = "CONTENT_TYPE";
		}  else if (varName.equals(LocalizedText.getLocalizedString("CONTENT_LENGTH"))) {
			coreVal = "CONTENT_LENGTH";
		} 
		return coreVal;
	}

	public String getOutboundCoreSessionVar(String varName) {
		// Same reverse lookup for outbound names, except that HEADER_ALLOW replaces CONTENT_TYPE
		// and CONTENT_LENGTH among the recognised keys.
		String coreVal = varName;
		if (varName.equals(LocalizedText.getLocalizedString("CONNECTIONSTRING"))) {
			coreVal = "CONNECTIONSTRING";
		} else if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
			coreVal = "DATA_SIZE";
		} else if (varName.equals(LocalizedText.getLocalizedString("STATUS_CODE"))) {
			coreVal = "STATUS_CODE";
		} else if (varName.equals(LocalizedText.getLocalizedString("STATUS_MESSAGE"))) {
			coreVal = "STATUS_MESSAGE";
		} else if (varName.equals(LocalizedText.getLocalizedString("HEADER_ALLOW"))) {
			coreVal = "HEADER_ALLOW";
		}
		return coreVal;
	}

	public String getInboundLocalizedSessionVar(String varName) {
		// Forward mapping from a core key to its localized display text. Keys outside the six
		// handled here, such as USERNAME, come back as given.
		String locVal = varName;
		if (varName.equals("CONNECTIONSTRING")) {
			locVal = LocalizedText.getLocalizedString("CONNECTIONSTRING");
		} else if (varName.equals("DATA_SIZE")) {
			locVal = LocalizedText.getLocalizedString("DATA_SIZE");
		} else if (varName.equals("STATUS_CODE")) {
			locVal = LocalizedText.getLocalizedString("STATUS_CODE");
		} else if (varName.equals("STATUS_MESSAGE")) {
			locVal = LocalizedText.getLocalizedString("STATUS_MESSAGE");
		} else if (varName.equals("CONTENT_TYPE")) {
			locVal = LocalizedText.getLocalizedString("CONTENT_TYPE");
		} else if (varName.equals("CONTENT_LENGTH")) {
			locVal = LocalizedText.getLocalizedString("CONTENT_LENGTH");
		}
		return locVal;
	}

	public String getOutboundLocalizedSessionVar(String varName) {
		// Outbound forward mapping. It recognises HEADER_ALLOW in place of the two content keys
		// and echoes any other name.
		String locVal = varName;
		if (varName.equals("CONNECTIONSTRING")) {
			locVal = LocalizedText.getLocalizedString("CONNECTIONSTRING");
		} else if (varName.equals("DATA_SIZE")) {
			locVal = LocalizedText.getLocalizedString("DATA_SIZE");
		} else if (varName.equals("STATUS_CODE")) {
			locVal = LocalizedText.getLocalizedString("STATUS_CODE");
		} else if (varName.equals("STATUS_MESSAGE")) {
			locVal = LocalizedText.getLocalizedString("STATUS_MESSAGE");
		} else if (varName.equals("HEADER_ALLOW")) {
			locVal = LocalizedText.getLocalizedString("HEADER_ALLOW");
		}
		return locVal;
	}

	public static String encodeURL(String url) {		
		// The URL-building paths call this unless the URLENCODE attribute is exactly "FALSE". The
		// comparison is case-sensitive, so "false" or a missing attribute still causes encoding.
		return GeneralUtil.encodeURL(url);
	}

	/**
	 * Grabs the header fields from the connection and sets them as WfItemVariables
	 * @param c
	 * @param respCode
	 */
	private void captureHeaderFields(HttpURLConnection c, int respCode) {
		 // Copies each response header into a workflow variable named after the upper-cased header
		 // name. The value is the List.toString form of the header's values, so Content-Type:
		 // application/json becomes CONTENT-TYPE = "[application/json]". HttpURLConnection reports
		 // the status line under a null key, which the key check skips, and Allow is stored as
		 // HEADER_ALLOW. Each header has its own try block, so one failure does not stop the rest.
		 Map<String, List<String>> map = c.getHeaderFields();
		try {		    
		    for (String key : map.keySet()) {
		        try {
		            if (key != null) {
		                // Concatenating with "" renders the value list with brackets and commas,
		                // e.g. "[GET, POST]" for a header with two values.
		                String value = "" + c.getHeaderFields().get(key);
		                if ("ALLOW".equalsIgnoreCase(key)) {
		                    try {
		                        wfSession.addWfItemVar(wfItem.getId(), "HEADER_ALLOW", value);
		                    } catch (Throwable th) {
		                        th.printStackTrace();
		                    }
		                } else {
		                    wfSession.addWfItemVar(wfItem.getId(), key.toUpperCase(), value);
		                }
		                Log.debug(this.getWfKey(), getClass(), key.toUpperCase() + " " + value);
		            }
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		 } finally {
		     try {
		         if (map != null) {
		            // Runs in the finally block, so the status message gets the full header dump
		            // even when copying the variables failed. The status line appears with its
		            // null key, e.g. "null=[HTTP/1.1 200 OK]".
		            String httpHeadersStr = map.keySet().stream()
		                    .map(key -> key + "=" + map.get(key))
		                    .collect(Collectors.joining(", ", "{", "}"));
		            wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
		         }
		     } catch (Exception ex) {
		         ex.printStackTrace();
		     }
		 }
    }
    
    /**
     * Sets the response message, and status, and file dates    
     * @param c
     * @param respCode
     * @throws IOException
     */
    private void captureWfItemVars(HttpURLConnection c, int respCode) throws IOException {
            // Records the status code, the status text and the last-modified date for the
            // HttpURLConnection write paths. getLastModified returns 0 when the server sends no
            // Last-Modified header, so FILE_DATE then holds the epoch date, rendered by
            // Date.toString in the JVM's time zone. QOS_HTTP_CODES is stored after expansion, so
            // the variable shows the resolved list.
            String respMessage = getResponseMessage(c, respCode);
            String lastModified = "" + new Date(c.getLastModified());
            wfSession.addWfItemVar(wfItem.getId(), "STATUS_CODE", respCode);
            wfSession.addWfItemVar(wfItem.getId(), "STATUS_MESSAGE", respMessage);
            wfSession.addWfItemVar(wfItem.getId(), "FILE_DATE", lastModified);
            String qosHttpCodes = expandWithSessionVars(wfItem.getId(), (String) attributeMap.get("QOS_HTTP_CODES"), "");
            wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
            Log.debug(this.getWfKey(), getClass(), "writeDataToAdapter using HTTPS, respCode: " + respCode);
            Log.debug(this.getWfKey(), getClass(), "writeDataToAdapter using HTTPS, respMessage: " + respMessage);
            Log.debug(this.getWfKey(), getClass(), "FILE_DATE" + lastModified);
    }
    
    private String getResponseMessage(HttpURLConnection c, int respCode) throws IOException {
        // Prefers the server's reason phrase and falls back to the standard text for the code when
        // that phrase is null or empty, e.g. "Not Found" for 404. Any exception is logged at debug
        // level and yields an empty string instead of propagating.
        String responseMessage = "";
        try {
            String connRespMessage = c.getResponseMessage();
            if (connRespMessage == null || connRespMessage.isEmpty()) {
                responseMessage = HttpStatus.getStatusText(respCode);
            } else {
                responseMessage = connRespMessage;
            }
        } catch (Exception ex) {
            Log.debug(getClass(), () -> " getResponseMessage() error:" + ex.getMessage(), ex);
        }
        return responseMessage;
    }
    
    /*
     * checks if the iCnt is above BridgeGateController.MAX_RECURSIVE_WEB_CALLS
     */
    public void checkForRecursiveCalls() throws Exception {
        // The count comes from the session-only variable CALL_CNT. This method sets it to "1" when
        // it is absent but never raises it. A value that does not parse, such as "abc", counts as
        // 1. Both the read and the write entry points call this first, so exceeding the limit
        // stops them before any connection is opened.
        int iCnt = 1;
        String callCntStr = (String) wfSession.getSessionOnlyVariable("CALL_CNT");
        if (callCntStr != null && callCntStr.length() > 0) {
            try {
                iCnt = Integer.parseInt(callCntStr);
            } catch (Exception ex) {
                iCnt = 1;
            }
        } else {
            wfSession.addSessionOnlyVariable("CALL_CNT", "1");
        }

        // The comparison is strict, so a count equal to
        // BridgeGateController.MAX_RECURSIVE_WEB_CALLS still proceeds.
        if (iCnt > BridgeGateController.MAX_RECURSIVE_WEB_CALLS) {
            throw new BridgeGateException(LocalizedText.encodeKey("MAX_CALL_WF"));
        }
    }

    /**
     * @throws Exception
     * @return A DataStream object which contains the data read from the HTTP
     *         server
     */
    @Override
	public DataStream readDataFromAdapter() throws Exception {

	    // Takes its data from one of three sources, in order: a file name override on the session,
	    // a response stream that an earlier write left in iStream, or a new connection to the
	    // expanded CONNECTIONSTRING. It returns null when the server answers with an error that
	    // will not be retried. It throws a plain Exception carrying MSG_RETRYING_GRAPHQL_GET to
	    // ask for a retry. Otherwise it sets DATA_SIZE and DATA_FOUND from the size of the stream
	    // it returns.
	    checkForRecursiveCalls();

	    DataStream dataStream = null;

	    // Unless the item is a SendData waiting for a synchronous response, the response variables
	    // are first reset to empty defaults, so values from an earlier call are not reported if
	    // this read fails.
	    if (!(wfItem instanceof SendData)
			    || !((SendData) wfItem).isReceiveSynchronousResponse()) {
		wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "0");
		wfSession.addWfItemVar(wfItem.getId(), "STATUS_CODE", "");
		wfSession.addWfItemVar(wfItem.getId(), "STATUS_MESSAGE", "");
		wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", "");
		wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH", "0");
	    }
	    
	    // Check if they have chosen a Key Alias that is NOT available on their keystore.
	    try {
		// The alias check only adds status messages. A missing private-key alias does not stop the
		// read, and any error in the check is logged and ignored. The second message is added only
		// when hasKeystoreAlias finds the alias even though hasKeyAlias did not.
		String alias = expandWithSessionVars(wfItem.getId(), (String) attributeMap.get("KEY_ALIAS"),
				"KEY_ALIAS");
		if (!TextUtils.isEmpty(alias) && !BridgeGateController.getInstance().hasKeyAlias(alias)) {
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
		// Log the error and continue.
		Log.error(this.getClass(), " readDataFromAdapter() error checking keystore alias: ", ex);
	    }
	    if (this.wfSession.getFileNameOverride() == null) {
		// A non-null iStream means a previous write on this instance left its response here. That
		// response is returned instead of opening a new connection, and closeDataCollector resets
		// the field to null.
		if (iStream == null) {
			String id = this.wfItem.getId();
			// The expanded URL is stored before it is parsed, so CONNECTIONSTRING shows the
			// configured URL even when it turns out to be malformed.
			String urlStr = expandWithSessionVars(id, (String) attributeMap.get("CONNECTIONSTRING"), "");
			wfSession.addWfItemVar(wfItem.getId(), "CONNECTIONSTRING", urlStr);
			String username = expandWithSessionVars(id, (String) attributeMap.get("USERNAME"), "");
			String password = expandWithSessionVars(id, (String) attributeMap.get("PASSWORD"), "");
			// errMsg keeps the unencoded URL for the status and error messages. When expansion
			// returned null, it holds the properties-not-set key instead.
			String errMsg = urlStr;
			if (errMsg == null) {
				errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
			}
	
			Log.debug(this.getWfKey(), getClass(), LocalizedText.getLocalizedString("FRG_ACCESS_URL_") + " "
					+ urlStr);
			this.getWorkFlowItem()
					.appendStatusMessage(LocalizedText.encodeKey("FRG_ACCESS_URL_") + " " + errMsg);
	
			try {
				setHasMoreData(false);	
				if (urlStr.indexOf("portal/translate") > -1 || urlStr.indexOf("portal\\translate") > -1) {
					urlStr = urlStr + "&CALL_CNT="
							+ (String) wfSession.getSessionOnlyVariable("CALL_CNT");
				}
				if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
					urlStr = encodeURL(urlStr);
				}
				// new URL throws MalformedURLException for a bad string. The catch below turns it
				// into a BridgeGateException with ERR_INVALID_URL_ and sets DATA_FOUND to FALSE.
				URL url = new URL(urlStr);
				try {
                    if (wfItem != null && urlStr != null) {
                        wfItem.setIdentifier(urlStr);
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), "readDataFromAdapter() calling wfItem.setIdentifier() error: ", ex);
                }
				
				// Opening the connection sends nothing yet. The request goes out when the response
				// code is first read below, so authorization and custom headers must be set before
				// that point.
				URLConnection c = url.openConnection();
	
				c.setDoOutput(true);
		        // Basic authentication is added only for a non-empty username. For example,
		        // username u with password p gives "Basic dTpw", the Base64 of "u:p" taken from
		        // its bytes in the platform default charset.
		        if (username != null && username.length() > 0) {
		            String userpass = username + ":" + password;
		            // Log the username but NOT password
		            wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
		            this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
		            String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
		            c.setRequestProperty("Authorization", basicAuth);
		        }
		        try {
                    // Each custom header value is expanded with session variables, recorded as a
                    // workflow variable under the header name, and set on the request. Any failure
                    // in this block is logged, and the request goes ahead with the headers already
                    // set.
                    String customHeaderFields = (String) attributeMap.get("HTTP_CUSTOM_HEADER_FIELDS");
                    Map<String, String> headerFields = this.getCustomHeaderFields(customHeaderFields);
                    if (headerFields != null && !headerFields.isEmpty()) {
                        StringBuffer sb = new StringBuffer();
                        for(Iterator<Entry<String, String>> it = headerFields.entrySet().iterator(); it.hasNext(); ) {
                            Entry<String, String> entry = it.next();
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (key != null) {
                                // Concatenating with "" turns a null expansion result into the
                                // four-character text "null", which is then sent as the header
                                // value.
                                value = ("" + this.expandWithSessionVars(wfItemId, value, key));
                                this.getWorkFlowItem().getWfSession().addWfItemVar(this.getWorkFlowItem().getId(), key, value);
                                c.setRequestProperty(key, value);
                                sb.append(key + "=" + value + "\r\n");
                            }
                        }
                        getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_GET_DATA_HEADER_FIELDS_") + sb.toString());
                    }
		        } catch (Exception ex) {
		            Log.error(this.getClass(), " readDataFromAdapter() error extracting/setting Custom Header Fields on GraphQL GetData. ", ex);
		        }    
				// connectGracefully applies the timeouts and the SSL context to c itself, and the
				// returned Option is iterated. The loop body therefore runs only when setup
				// produced a connection. When setup failed, execution moves straight to the header
				// and body reads on the raw connection.
				String forceHostVerificationStr = (String) attributeMap.get("FORCE_HOST_VERIFICATION");
				for(Iterator<HttpURLConnection> it = connectGracefully(c, (forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE"))).iterator(); it.hasNext(); ) {				    
	                HttpURLConnection httpConn = it.next();
	                // Reading the response code sends the request and waits for the status line.
	                // The status variables are then refreshed whether the code means success or
	                // failure.
	                int respCode = httpConn.getResponseCode();
	                String resMsg = getResponseMessage(httpConn, respCode);
	                wfSession.addWfItemVar(wfItem.getId(), "STATUS_CODE", respCode);
	                wfSession.addWfItemVar(wfItem.getId(), "STATUS_MESSAGE", resMsg);
	                String qosHttpCodes = expandWithSessionVars(wfItem.getId(), (String) attributeMap.get("QOS_HTTP_CODES"), "");
	                wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
	            
	                // Any code below 300 counts as success. continue skips the error handling, and
	                // the body is read after the loop.
	                if (respCode < 300) {
	                    continue;
	                }
	                // A code that checkRetry rejects fails the read at once. The error page is
	                // read into a 4096-byte buffer for the error messages, DATA_FOUND becomes
	                // FALSE, and null is returned instead of a stream.
	                if (!checkRetry(respCode)) {
	                    iStream = httpConn.getErrorStream();
	                    byte[] errPage = new byte[4096];
	                    while (iStream != null && iStream.read(errPage) != -1) {
	                    }
	                    // The buffer is decoded with the controller's default encoding and then
	                    // trimmed. trim also removes the trailing zero bytes left when the page is
	                    // shorter than 4096 bytes.
	                    String errPageString = new String(errPage, BridgeGateController.getDefaultEncoding());
	                    this.getWorkFlowItem().appendErrorMessage("STATUS_CODE = " + respCode);
	                    this.getWorkFlowItem().appendErrorMessage("STATUS_MESSAGE = " + resMsg);
	                    this.getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_ACCESS_URL_") + errPageString.trim());
	                    wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
	                    return null;
	                }
	                // retryable code: give up on the last try, otherwise signal a retry
	                if ((retryOnFailure() && (numTries + 1) == getRetryCount()) || !retryOnFailure()) {
	                    // Same failure handling as for a non-retryable code, reached when retries
	                    // are off or when this is the last permitted attempt.
	                    iStream = httpConn.getErrorStream();
	                    byte[] errPage = new byte[4096];
	                    while (iStream != null && iStream.read(errPage) != -1) {
	                    }
	                    String errPageString = new String(errPage, BridgeGateController.getDefaultEncoding());
	                    this.getWorkFlowItem().appendErrorMessage("STATUS_CODE = " + respCode);
	                    this.getWorkFlowItem().appendErrorMessage("STATUS_MESSAGE = " + resMsg);
	                    this.getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_ACCESS_URL_") + errPageString.trim());
	                    wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
	                    return null;
	                }
	                // numTries is raised before throwing, so the next attempt and handleRespCode
	                // see the new count. Example with getRetryCount() of 3: the attempts with
	                // numTries 0 and 1 throw, and the attempt with numTries 2 satisfies 2 + 1 ==
	                // 3, so it records the error and returns null.
	                numTries++;
	                throw new Exception(LocalizedText.encodeKey("MSG_RETRYING_GRAPHQL_GET"));
	            }
	            // Both values come from the raw connection. getHeaderField returns null for a
	            // header the server did not send, and null is stored in that case.
	            wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", c.getHeaderField("Content-Type"));
	            wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH", c.getHeaderField("Content-Length"));
	            // After a code below 300 this returns the body. If connectGracefully returned
	            // nothing, the header lookups above have already sent the request, and an error
	            // status of 400 or more makes this call throw an IOException, which the generic
	            // catch wraps.
	            iStream = c.getInputStream();
	            // createDataStreamFromInputStream consumes iStream and keeps the body either in
	            // memory or in a temporary file.
	            dataStream = createDataStreamFromInputStream();
	            try {
	                // Adds all response headers to the status message for diagnostics. A failure
	                // here is printed and does not affect the returned stream.
	                Map<String, List<String>> map = c.getHeaderFields();
	                if (map != null) {
	                        String httpHeadersStr = map
	                                .keySet()
	                                .stream()
	                                .map(key -> key + "=" + map.get(key))
	                                .collect(Collectors.joining(", ", "{", "}"));                               
	                        wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
	                }
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            }
			} catch (MalformedURLException mUrl) {				
				wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg
						+ " : " + mUrl.getMessage() + " MalformedURL.", mUrl);
			} catch (Exception e) {
			    // The retry signal thrown above lands in this generic catch, which recognises it
			    // by the key in its message. It is rethrown as a plain Exception, so it is not
			    // wrapped as an access error and DATA_FOUND is left alone. Every other failure
			    // sets DATA_FOUND to FALSE and becomes a BridgeGateException that carries the
			    // unencoded URL.
			    if (e.getMessage().contains("MSG_RETRYING_GRAPHQL_GET")) {
			        throw new Exception(LocalizedText.encodeKey("MSG_RETRYING_GRAPHQL_GET"));
			    } else {
			        wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
	                throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + errMsg
	                        + " : " + e.getMessage(), e);
			    }
			}
		} else {
			// Wraps the stream left by an earlier write. Reading consumes it, and iStream is not
			// cleared here.
			dataStream = createDataStreamFromInputStream();
		}
	    } else {
            // The override file is wrapped directly and its path is stored as FILENAME. The
            // override is then cleared, so the next read goes back to the URL. captureIdentifier
            // records the URL as the item identifier without connecting.
            dataStream = new DataStream(new File(this.wfSession.getFileNameOverride().toString()));
            wfSession.addWfItemVar(wfItem.getId(), "FILENAME", this.wfSession.getFileNameOverride().toString());
            this.wfSession.setFileNameOverride(null);
            this.captureIdentifier();
	    }
	
	    // Set the DATA_SIZE sesssion var
	    long dataSize = 0;
	    if (dataStream != null) {
		dataSize = dataStream.getDataStreamSize();
	    }
	
	    if (wfItem != null) {
		wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + dataSize);
		// DATA_FOUND is TRUE only for a non-empty stream. An empty response body gives DATA_SIZE
		// "0" and DATA_FOUND FALSE, but the empty DataStream is still returned.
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
	
	/*
	 * 
	 * @return true if the response code qualifies for a retry, false if no retry should be attempted.
	 */
	public boolean checkRetry(int respCode) {
	    // When QOS_HTTP_CODES is absent, or expands to an empty string, every code of 300 or more
	    // qualifies. Otherwise a code qualifies when its decimal text occurs in the expanded list:
	    // with "429,503", 503 qualifies and 500 does not. That branch does not exclude codes below
	    // 300, because the callers only ask about codes of 300 or more. Whether a retry really
	    // happens is decided by the callers through retryOnFailure and getRetryCount. Any
	    // exception is logged and counts as not retryable.
	    boolean retVal = false;
	    try {
	        if (!attributeMap.containsKey("QOS_HTTP_CODES") || attributeMap.get("QOS_HTTP_CODES") == null) {
	            if (respCode >= 300) {
	                retVal = true;
	            }
	        } else {
	            // If QOS_HTTP_CODES is set and not empty, only the listed codes are retried
	            String id = wfItem.getId();
	            String qosHttpCodes = expandWithSessionVars(id, (String) attributeMap.get("QOS_HTTP_CODES"), "");
	            if (qosHttpCodes == null || qosHttpCodes.isEmpty()) {
	                // An empty QOS_HTTP_CODES is treated like a missing one: retry any code >= 300
	                if (respCode >= 300) {
	                    retVal = true;
	                }
	            } else if (qosHttpCodes.contains(String.valueOf(respCode))) {
	                // it will try again via the retryOnFailure check later on
	                retVal = true;
	            }
	        }
	    } catch (Exception ex) {
	        Log.debug(getClass(), () -> "" + ex.getMessage(), ex);
	    }
	    return retVal;
	}
	
	/**
	 * Builds the URL the same way the network path does: session-variable expansion, the
	 * portal/translate CALL_CNT suffix, then URL encoding. It stores the URL as CONNECTIONSTRING
	 * and as the item identifier without opening a connection. The file-override branch calls it
	 * so the item still carries the configured URL. Every error is logged at debug level and
	 * swallowed.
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
     * Copies the input stream to the output stream until the in-memory limit is passed. Output is not closed.
     *
     * @param boas  output stream
     * @return number of byte copied
     * @throws IOException if had some IO operations.
     */
    @SuppressWarnings("UnusedReturnValue")
    public long copyIStreamToBoas(ByteArrayOutputStream boas)
            throws IOException {
        // Reads iStream in BUF_SIZE chunks into boas until the end of the stream or until the
        // running total passes the controller's in-memory limit. The limit is checked after each
        // write, so up to one chunk beyond it is buffered. Example with a limit of 10000 and full
        // reads: 8192 bytes are not past the limit, 16384 are, and copying stops with the rest of
        // the stream unread. checkNotNull throws NullPointerException if either stream is null.
        Preconditions.checkNotNull(iStream);
        Preconditions.checkNotNull(boas);
        byte[] buf = new byte[BUF_SIZE];
        long total = 0;
        while (true) {
            int r = iStream.read(buf);
            if (r == -1) {
                break;
            }
            boas.write(buf, 0, r);
			total += r;
			
			// The comparison is strict, so a total equal to the limit keeps reading. A body of
			// exactly the limit therefore ends at end of stream, not at this break.
			if(BridgeGateController.getInstance().getInMemMaxSize() < total)
				break;
        }
        return total;
    }    

    /**
     * Processes HTTP's response's input stream. It creates Java stream from it.
     *
     * @throws IOException if it has some problems in reading stream
     */
    private DataStream createDataStreamFromInputStream() throws IOException {
		// Chooses between an in-memory and a file-backed DataStream. A body that is non-empty and
		// strictly smaller than the in-memory limit stays in the ByteArrayOutputStream, whose
		// ownership passes to the DataStream. Any other body, including an empty one or one
		// exactly at the limit, goes to a temporary file. That file holds the bytes already
		// buffered followed by the unread remainder of iStream. Returns null when iStream is null.
		DataStream returnDataStream = null;
		ByteArrayOutputStream boas = null;
		boolean closeBoas = true;
	
		try {
		    if (iStream != null) {
			boas = new ByteArrayOutputStream();
			long size = copyIStreamToBoas(boas);
			if (size > 0 && BridgeGateController.getInstance().getInMemMaxSize() > size) {
				// If copy succeeded we make a DataStream
			    returnDataStream = new DataStream(boas);			    
			    // The DataStream now owns the buffer, so the finally block must not close it.
			    closeBoas = false;
			} else {
				// The remainder is copied with a 1 MiB buffer. The file holds the whole body in
				// order because the copy loop stopped exactly where the buffered bytes end.
				byte byt[] = new byte[1024 * 1024];
				int len = 0;
				// Only the file's base name goes into FILENAME, while the DataStream is given the
				// File itself. createNewFile just returns false if the file already exists, and
				// the FileOutputStream below opens it either way.
				String localFile = FileUtil.getTempFileName("BRIDGEGATE_HTTP","http_","DAT");
				File file = new File(localFile);
				wfSession.addWfItemVar(wfItem.getId(), "FILENAME", file.getName());
				file.createNewFile();
				
				try (FileOutputStream fo = new FileOutputStream(file)) {
					if (boas != null && boas.size() > 0)
						fo.write(boas.toByteArray(), 0, boas.size());
					while (iStream != null && ((len = iStream.read(byt)) > -1))
						fo.write(byt, 0, len);
				}
				returnDataStream = new DataStream(file);
			}			
		    }
		} finally {
		    // Closing a ByteArrayOutputStream has no effect on its contents. It is closed only
		    // while this method still owns it.
		    try {
			if (closeBoas && boas != null) {
				boas.close();
			}
		    } catch (Exception e) {
			Log.debug(GraphQLAdapter.class, e);
		    }
		}
	
	return returnDataStream;
    }

	/**
	 * Attempts to connect gracefully...
	 * @param c
	 * @param forceHostVerification - TRUE if host verification should be done on the SSL certificate.
	 * @return
	 */
	private Option<HttpURLConnection> connectGracefully(URLConnection c, boolean forceHostVerification) {
        // Prepares a connection without sending anything. It sets the connect and read timeouts.
        // For HTTPS it installs a socket factory from an SSLContext built with the controller's
        // keystore, its password and the expanded KEY_ALIAS; null is passed for the trust
        // managers, so the default ones decide trust. It returns the connection inside an Option,
        // or None.of() when the loops do not return it or setup throws. A setup failure also
        // appends an error for this item to the session.
        try {
            BridgeGateController.getInstance();
            // Timeouts are in milliseconds. The controller's default is given in seconds, and a
            // numeric TIMEOUT attribute replaces it, e.g. "30" gives 30000. A non-integral value
            // such as "2.5" is ignored, and a number too large for parseInt makes it throw; in
            // both cases the default stays.
            int httpTimeout = BridgeGateController.getHttpTimeout() * 1000;            
            try {
                if (attributeMap != null && attributeMap.get("TIMEOUT") != null) {                    
                    try {
                        String sendTimeoutStr = expandWithSessionVars(getWorkFlowItem().getId(), (String) attributeMap.get("TIMEOUT"), "");
                        if (sendTimeoutStr != null && !sendTimeoutStr.isEmpty() && TextUtil.isIntegralNumeric(sendTimeoutStr)) {
                            httpTimeout = Integer.parseInt(sendTimeoutStr) * 1000;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Placed in finally so the timeouts and the TIMEOUT variable are set even when
                // reading the attribute failed.
                c.setConnectTimeout(httpTimeout);
                c.setReadTimeout(httpTimeout);
                wfSession.addWfItemVar(this.getWorkFlowItem().getId(), "TIMEOUT", httpTimeout);
            }
            for(Iterator<HttpURLConnection> itr = GeneralUtil.safeCast(c, HttpURLConnection.class).iterator(); itr.hasNext(); ) {
                HttpURLConnection http = itr.next();
                for(Iterator<HttpsURLConnection> itr2 = GeneralUtil.safeCast(http, HttpsURLConnection.class).iterator(); itr2.hasNext(); ) {
                    HttpsURLConnection https = itr2.next();

    
                    // SSL_TYPE names the protocol for SSLContext.getInstance, and "TLS" is used
                    // when it is unset. An unknown name throws NoSuchAlgorithmException, which the
                    // generic catch reports before returning an empty result.
                    SSLContext sslContext = SSLContext.getInstance(Optional.ofNullable((String) attributeMap.get("SSL_TYPE")).orElse("TLS"));
                    BridgeGateController controller = BridgeGateController.getInstance();
                    sslContext.init(
                        getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(), 
                                expandWithSessionVars(wfItemId, (String) attributeMap.get("KEY_ALIAS"), "")),
                        null, new SecureRandom());
                    // The factory is set before anything is sent, so the handshake uses the key
                    // managers built from the keystore and KEY_ALIAS.
                    https.setSSLSocketFactory(sslContext.getSocketFactory());
                }
                try {
                    Log.debug(this.getClass(), () -> wfSession.getWfKey() + " ConnectTimeout=" + c.getConnectTimeout() +
                            " ReadTimeout=" + c.getReadTimeout());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning from inside the loop hands back the first HttpURLConnection reached.
                return Option.of(http);
            }
        } catch (UnrecoverableKeyException se) {                
            // UnrecoverableKeyException is raised when a key entry cannot be recovered with the
            // password supplied, which is why the message asks for the private key's password to
            // match the keystore's.
            wfSession.appendErrorMessage("Could not create HTTPS connection: " + se.getMessage() + " If you are using a private key make sure it has the same password as the keystore if imported from p12 file.", this.getWorkFlowItem().getId());
            Log.debug(this.getClass(), "Could not create HTTPS connection", se);
        } catch (Exception e) {                
            wfSession.appendErrorMessage("Could not create HTTPS connection: " + e.getMessage(), this.getWorkFlowItem().getId());
            Log.debug(this.getClass(), "Could not create HTTPS connection", e);        
        }
        return None.of();
    }

	private HttpURLConnection createConnection(String urlStr) {
		return createConnection(urlStr, null, null);
	}	

	private HttpURLConnection createConnection(String urlStr, String username, String password) {
		// Builds an HttpURLConnection for the write paths. It URL-encodes the address, records it
		// as the identifier and runs connectGracefully. It adds Basic authentication for a
		// non-empty username, turns off redirects and sets the method from REQUEST_TYPE, using GET
		// when that is empty. Every exception is logged and swallowed, so the result can be null.
		// When connectGracefully yields nothing, retVal stays null, the next call on it throws
		// inside this try, and null is returned.
		HttpURLConnection retVal = null;

		try {
			String requestType = (String) attributeMap.get("REQUEST_TYPE");
			if (requestType == null || requestType.length() == 0) {
				requestType = "GET";
			}

			if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
				urlStr = encodeURL(urlStr);
			}
			
			URL url = new URL(urlStr);
			String forceHostVerificationStr = (String) attributeMap.get("FORCE_HOST_VERIFICATION");
			try {
                if (wfItem != null && urlStr != null) {
                    wfItem.setIdentifier(urlStr);
                }
            } catch (Exception ex) {
                Log.debug(getClass(), "createConnection() calling wfItem.setIdentifier() error: ", ex);
            }
            for(Iterator<HttpURLConnection> it = connectGracefully(url.openConnection(), (forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE"))).iterator(); it.hasNext(); ) {
                HttpURLConnection httpConn = it.next();
                if (username != null && username.length() > 0) {
                    String userpass = username + ":" + password;
                    // Log the username but NOT password
                    wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
                    this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
                    String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
                    httpConn.setRequestProperty("Authorization", basicAuth);
                }
                retVal = httpConn;
            }

			retVal.setInstanceFollowRedirects(false); // You have to set this
														// to false otherwise
														// the connection will
														// get auto re-directed
														// after a
														// Moved Permanently
			retVal.setRequestMethod(requestType);

		} catch (Exception ex) {
			Log.debug(this.getClass(), " createConnection() Exception:", ex);
		}
		return retVal;
	}
	
	public String getAdapterType() {
		return "GraphQL";
	}
	
	public void closeDataCollector(boolean status) {
		// Closes and forgets the shared response stream. Setting iStream to null is what makes the
		// next readDataFromAdapter open a new connection instead of returning the old response. If
		// close throws, the assignment is skipped and iStream keeps the old stream.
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
	 * Writes the data in <code>dc</code> to the HTTP server.
	 *
	 * @return TRUE if successful false if had to be re-posted/re-sent
	 * @throws Exception 
	 */
	@Override	
	public boolean writeDataToAdapter(DataStream dc) throws Exception {
		/*
		 * if the response code is not successful then return false so we
		 * loop around again and send again.
		 */

		boolean retVal = true;

		// Gathers the request settings from attributeMap, records them as workflow variables and
		// hands off to one handler per REQUEST_TYPE. It returns the handler's result, where false
		// means a code of 300 or more (for HEAD and TRACE, anything other than 200), so the caller
		// can send again. GET always returns true here, because doGet reports failure only by
		// throwing.
		checkForRecursiveCalls();		

		// ENCODING is resolved through BridgeGateController.getDefaultEncoding. The result serves
		// as the charset of the fallback Content-Type and as the encoding that turns text into
		// bytes on the streaming POST and PUT paths.
		String encodingToSendWith = (String) attributeMap.get("ENCODING");
		encodingToSendWith = BridgeGateController.getDefaultEncoding(encodingToSendWith);

		// get the Url
		String id = (String) attributeMap.get("ID");
		// An explicit ID attribute chooses the id used for expanding URL, content type,
		// credentials and alias. Variables are still recorded under wfItem.getId() either way.
		if (id == null) {
			id = wfItem.getId();
		}

		String urlStr = expandWithSessionVars(id, (String) attributeMap.get("CONNECTIONSTRING"), "");
		String errMsg = urlStr;
		if (errMsg == null) {
			errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
		}

		String requestType = (String) attributeMap.get("REQUEST_TYPE");
		if (requestType == null || requestType.length() == 0) {
			requestType = "GET";
		}

		// An empty CONTENT_TYPE falls back to HTML with the send encoding, e.g. "text/html;
		// charset=UTF-8" when the encoding resolves to UTF-8.
		String contentType = expandWithSessionVars(id, (String) attributeMap.get("CONTENT_TYPE"),"");
		if (contentType == null || contentType.length() == 0) {
			contentType = "text/html; charset=" + encodingToSendWith;
		}

		String SOAPAction = expandWithSessionVars(id, (String) attributeMap.get("SOAP_ACTION"),"");
        // Custom headers and form data are parsed for every request type. Parsing the form data
        // also records each field as a workflow variable, even when the request is not multipart.
        String customHeaderFields = (String) attributeMap.get("HTTP_CUSTOM_HEADER_FIELDS");
        
        Map<String, String> headerFields = this.getCustomHeaderFields(customHeaderFields);
        
        String formDataFieldsStr = (String) attributeMap.get("FORM_DATA");
        Map<String, Tuple3<String, String, String>> formDataFields = this.getFormDataFields(formDataFieldsStr);
		
		wfSession.addWfItemVar(wfItem.getId(), "REQUEST_TYPE", requestType);
		wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", contentType);
		// SOAP_ACTION is recorded only when non-empty. Only the HttpURLConnection POST and PUT
		// paths send it, as a header set in getConnectionOutputStream.
		if (SOAPAction != null && SOAPAction.length() > 0) {
			wfSession.addWfItemVar(wfItem.getId(), "SOAP_ACTION", SOAPAction);
		}
		wfSession.addWfItemVar(wfItem.getId(), "CONNECTIONSTRING", urlStr);
		wfSession.addWfItemVar(wfItem.getId(), "STATUS_CODE", "");
		wfSession.addWfItemVar(wfItem.getId(), "STATUS_MESSAGE", "");
		
		String username = expandWithSessionVars(id, (String) attributeMap.get("USERNAME"), "");
		String password = expandWithSessionVars(id, (String) attributeMap.get("PASSWORD"), "");
		
		this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_URL_") + urlStr);

		// Check if they have chosen a Key Alias that is NOT available on their keystore.
        try {
            String alias = expandWithSessionVars(id, (String) attributeMap.get("KEY_ALIAS"), "KEY_ALIAS");
            if (!TextUtils.isEmpty(alias) && !BridgeGateController.getInstance().hasKeyAlias(alias)) {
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
            // Log the error and continue.
            Log.error(this.getClass(), " writeDataToAdapter() error checking keystore alias: ", ex);
        }

		// Method names are matched case-sensitively, so a REQUEST_TYPE of "post" falls through to
		// the GET branch.
		if("PATCH".equals(requestType))
		{
		    retVal = doPatch(dc, urlStr, headerFields, errMsg, encodingToSendWith, contentType,
	                         SOAPAction, username, password);
		}
		else if ("POST".equals(requestType)) {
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
			retVal = doTrace(dc, urlStr, headerFields, errMsg, encodingToSendWith, contentType, SOAPAction, username, password);
		} else { // default is GET
			// doGet has no result, and its failures surface as BridgeGateException, so retVal
			// keeps its initial true.
			doGet(dc, urlStr, headerFields, errMsg, username, password);			
		}
		return retVal;
	}

    private boolean doPatch(DataStream dc, String urlStr, Map<String, String> headerFields, 
							String errMsg, String encodingToSendWith, String contentType, 
							String soapAction, String username, String password) {
        // HttpURLConnection rejects PATCH in setRequestMethod, and this path uses
        // java.net.http.HttpClient instead. The body comes from the DataStream's file when it has
        // one, otherwise from its text read with the session encoding. The response code, headers
        // and body are recorded as workflow variables, and the body is left in iStream. Returns
        // false for codes of 300 or more. Every exception becomes a BridgeGateException that
        // carries the unencoded URL.
        boolean retVal = true;
        try {
            File fileToSend = dc.getFile();
            boolean sendFromFile = (fileToSend != null && fileToSend.isFile());
            HttpRequest.BodyPublisher bodyPublisher = null;
            HttpResponse.BodyHandlers.ofString();
            long contentLength;
           
            if (!sendFromFile) {
			    String stringToSend = dc.getAsString(wfSession.getEncoding());
			    if (stringToSend == null)
			        stringToSend = "";
			    // BodyPublishers.ofString encodes the text as UTF-8, whatever the session or send
			    // encoding is.
			    bodyPublisher = HttpRequest.BodyPublishers.ofString(stringToSend);
				contentLength = stringToSend.length();
            } else {
                // ofFile throws FileNotFoundException right away if the file is missing. The file
                // is read when the request is sent, so it must still exist at that point.
                bodyPublisher = HttpRequest.BodyPublishers.ofFile(fileToSend.toPath());
                contentLength = (fileToSend == null) ? 0 : fileToSend.length();
            }
            
            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + contentLength);
            wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH", "" + contentLength);

            // Encoding happens before URI.create, which throws IllegalArgumentException for
            // characters not allowed in a URI; the generic catch wraps that exception.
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
            
            BridgeGateController.getInstance();
            // Same timeout resolution as in connectGracefully. Here it becomes both the
            // per-request timeout and the client's connect timeout, because there is no
            // URLConnection to carry it.
            int httpTimeout = BridgeGateController.getHttpTimeout() * 1000;
            try {                
                if (attributeMap != null && attributeMap.get("TIMEOUT") != null) {
                    try {
                        String sendTimeoutStr = expandWithSessionVars(getWorkFlowItem().getId(), (String) attributeMap.get("TIMEOUT"), "");
                        if (sendTimeoutStr != null && !sendTimeoutStr.isEmpty() && TextUtil.isIntegralNumeric(sendTimeoutStr)) {
                            httpTimeout = Integer.parseInt(sendTimeoutStr) * 1000;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                wfSession.addWfItemVar(this.getWorkFlowItem().getId(), "TIMEOUT", httpTimeout);
            }
            
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
            requestBuilder.uri(URI.create(urlStr));
            requestBuilder.timeout(Duration.ofMillis(httpTimeout));
            // method("PATCH", ...) is needed because HttpRequest.Builder has shortcuts only for
            // GET, POST, PUT and DELETE.
            requestBuilder.method("PATCH", bodyPublisher);
            // Content-Type is set before the custom headers. header adds a value instead of
            // replacing one, so a custom Content-Type would be sent alongside this one.
            requestBuilder.header("Content-Type", contentType);            
            
            if (headerFields != null && !headerFields.isEmpty()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    for(Iterator<Entry<String, String>> it = headerFields.entrySet().iterator(); it.hasNext(); ) {
                        try {
                            Entry<String, String> entry = it.next();
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (key != null) {
                                value = ("" + this.expandWithSessionVars(wfItemId, value, key));
                                this.getWorkFlowItem().getWfSession().addWfItemVar(this.getWorkFlowItem().getId(), key, value);
                                sb.append(key + "=" + value + "\r\n");
                                // HttpClient refuses restricted header names such as Host or
                                // Content-Length with IllegalArgumentException. The catch around
                                // each entry logs this and moves on to the next header.
                                requestBuilder.header(key, value);
                            }
                        } catch (Exception ex) {
                                Log.error(this.getClass(), " doPatch() error extracting/setting Custom Header Fields on PATCH type GraphQL SendData. ", ex);
                        }
                    }
                    this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());                    
                } catch (Exception ex) {
                    Log.error(this.getClass(), " doPatch() error extracting/setting Custom Header Fields on POST/PUT type GraphQL SendData. ", ex);
                }
            }
            HttpRequest request = requestBuilder.build();
            HttpClient httpClient = null;
	    
            HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();
    		// Credentials are given through an Authenticator, which HttpClient consults only after
    		// a 401 challenge. Unlike the HttpURLConnection paths, no Authorization header is sent
    		// up front. The anonymous class captures username and password, so they must stay
    		// effectively final.
    		if (username != null && username.length() > 0) {
    			wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
    			this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
    
    			httpClientBuilder.authenticator(new Authenticator() {
    			    protected PasswordAuthentication getPasswordAuthentication() {
    				return new PasswordAuthentication(username, password.toCharArray());
    			    }
    			});
		    }
    		
    		// With FORCE_HOST_VERIFICATION exactly "TRUE", the client uses
    		// ForceHostnameVerificationSSLContext for the URL's host and port together with its
    		// SNI parameters, and no keystore key managers are loaded. url.getPort() returns -1
    		// when the URL names no port, so 443 remains only if parsing fails, and then hostname
    		// stays null.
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
                ForceHostnameVerificationSSLContext ctx = new ForceHostnameVerificationSSLContext(hostname, port);
                httpClientBuilder.sslContext(ctx);
                httpClientBuilder.sslParameters(ctx.getParametersForSNI());
            } else {
                // SSL_TYPE selects the protocol, with TLS as the default. The trust managers are
                // null, so the JDK's default trust store checks the server.
                SSLContext sslContext = SSLContext.getInstance(Optional.ofNullable((String) attributeMap.get("SSL_TYPE")).orElse("TLS"));
                BridgeGateController controller = BridgeGateController.getInstance();
                sslContext.init(
                    getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(), 
                            expandWithSessionVars(wfItemId, (String) attributeMap.get("KEY_ALIAS"), "")),
                    null, new SecureRandom());
                httpClientBuilder.sslContext(sslContext);
            }
    		
    		// Redirects are never followed, so a 3xx reply is returned as the response and makes
    		// the result false. HTTP/2 is preferred, and HttpClient falls back to HTTP/1.1 when
    		// the server does not negotiate it.
    		httpClientBuilder.followRedirects(HttpClient.Redirect.NEVER);
    		httpClientBuilder.connectTimeout(Duration.ofMillis(httpTimeout));
            httpClientBuilder.version(HttpClient.Version.HTTP_2);
            httpClient = httpClientBuilder.build();
            
            // send blocks until the whole body has been read into a String. IOException, including
            // HttpTimeoutException, and InterruptedException are wrapped by the generic catch.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            int respCode = (response != null) ? response.statusCode() : 500;
            if (response != null && response.headers() != null) {
                // Headers are copied as in captureHeaderFields. Upper-casing gives the same
                // variable name whether the server sent lower-case names, as HTTP/2 requires, or
                // mixed case; content-type becomes CONTENT-TYPE = "[application/json]".
                Map<String, List<String>> map = response.headers().map();
                try {
                    for (String key : map.keySet()) {
                        try {
                            if (key != null) {
                                String value = "" + map.get(key);
                                if ("ALLOW".equalsIgnoreCase(key)) {
                                    try {
                                        wfSession.addWfItemVar(wfItem.getId(), "HEADER_ALLOW", value);
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }
                                } else {
                                    wfSession.addWfItemVar(wfItem.getId(), key.toUpperCase(), value);
                                }
                                Log.debug(this.getWfKey(), getClass(), "doPatch() " + key.toUpperCase() + "=" + value);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } finally {
                    try {
                        if (map != null) {
                           String httpHeadersStr = map.keySet().stream()
                                   .map(key -> key + "=" + map.get(key))
                                   .collect(Collectors.joining(", ", "{", "}"));
                           wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (response != null) {
            	// HttpResponse carries no reason phrase, so on this path STATUS_MESSAGE holds the
            	// response body.
            	String respMessage = (response.body() != null) ? response.body().toString() : "";
            	wfSession.addWfItemVar(wfItem.getId(), "STATUS_CODE", respCode);
	            wfSession.addWfItemVar(wfItem.getId(), "STATUS_MESSAGE", respMessage);
	            String qosHttpCodes = expandWithSessionVars(wfItem.getId(), (String) attributeMap.get("QOS_HTTP_CODES"), "");
	            wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
	            Log.debug(this.getWfKey(), getClass(), "writeDataToAdapter:doPatch() using HTTPS, respCode: " + respCode);
	            Log.debug(this.getWfKey(), getClass(), "writeDataToAdapter:doPatch() using HTTPS, respMessage: " + respMessage);
            }            
            // Any code of 300 or more, redirects included, gives false. Unlike handleRespCode,
            // this adds no error message and does not consult checkRetry.
            retVal = true;
            if (response != null) {
                try {
                    if (respCode >= 300) {
                        retVal = false;
                    }
                } catch (Exception ex) {
                    Log.debug(this.getClass(), " doPatch() Exception:", ex);
                }
            }
            try {
                // The body is stored as bytes in the platform default charset, so a following
                // readDataFromAdapter returns it through the iStream path.
                iStream = new ByteArrayInputStream((((response.body() != null) ? response.body().toString() : "")).getBytes());
            } catch (Exception ex) {
                Log.debug(this.getClass(), " doPatch() Exception:", ex);
            }
        } catch (MalformedURLException mUrl) {
            // Malformed URLs, unknown hosts and all other failures become BridgeGateException,
            // with the unencoded URL from errMsg in the message.
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
                    LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
        return retVal;
    }
	
	private boolean doOptions(String urlStr, Map<String, String> headerFields, String errMsg, String username, String password) {
        // Sends OPTIONS through createConnection and leaves the Allow header's value list in
        // iStream, e.g. "[GET, POST, OPTIONS]", or the text "null" when the lookup finds none. The
        // read side then returns the allowed methods rather than a body. The result comes from
        // handleRespCode: false for codes of 300 or more.
        boolean retVal = true;
        try {
            // Custom headers are applied after createConnection and before the response code is
            // read, because reading the code is what sends the request.
            HttpURLConnection c = this.createConnection(urlStr, username, password);
            c = this.setRequestPropertiesFromCustomHeaderFields(c, headerFields);
            int respCode = c.getResponseCode();
            captureHeaderFields(c, respCode);
            captureWfItemVars(c, respCode);                
            try {
                iStream = new ByteArrayInputStream(("" + c.getHeaderFields().get("Allow")).getBytes());
            } catch (Throwable th) {
                th.printStackTrace();
            }
            retVal = handleRespCode(c, respCode, errMsg);
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
                    LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
        return retVal;
    }

    private boolean doHead(String urlStr, Map<String, String> headerFields, String errMsg, String username, String password) {
        // Sends HEAD. handleRespCode records errors for codes of 300 or more, but its result is
        // replaced by a test for exactly 200, so a 204 also yields false. For codes of 400 or
        // more, getInputStream throws after the error was recorded, and the caller sees a
        // BridgeGateException.
        boolean retVal = true;
        try {
            HttpURLConnection c = this.createConnection(urlStr, username, password);                
            c = this.setRequestPropertiesFromCustomHeaderFields(c, headerFields);                
            int respCode = c.getResponseCode();
            captureHeaderFields(c, respCode);
            captureWfItemVars(c, respCode);                
            retVal = handleRespCode(c, respCode, errMsg);
            
            iStream = c.getInputStream();
            retVal = (c.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
                    LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
        return retVal;
    }
    
    private boolean doDelete(String urlStr, Map<String, String> headerFields, String errMsg, String username, String password) {
        // Sends DELETE without writing a body. The response is recorded and judged by
        // handleRespCode. The body is then read through a 4096-byte buffer, whose content is
        // stored as the workflow variable "GraphQL", decoded with the controller's default
        // encoding. As in doHead, a code of 400 or more makes getInputStream throw after
        // handleRespCode has logged it.
        boolean retVal = true;
        try {
            HttpURLConnection c = this.createConnection(urlStr, username, password);
            c.setDoOutput(true);
            c.setDoInput(true);

            c = this.setRequestPropertiesFromCustomHeaderFields(c, headerFields);
            int respCode = c.getResponseCode();
            captureHeaderFields(c, respCode);
            captureWfItemVars(c, respCode);
            retVal = handleRespCode(c, respCode, errMsg);
            iStream = c.getInputStream();
            if (iStream != null) {
                byte[] errPage = new byte[4096];
                while ((iStream != null && iStream.read(errPage) != -1)) {
                }
                String errPageString = new String(errPage, BridgeGateController.getDefaultEncoding());
                wfSession.addWfItemVar(wfItem.getId(), "GraphQL", errPageString);
            }
            iStream = c.getInputStream();                
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
                    LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
        return retVal;
    }
    
    /**
     * Sends the data with HTTP PUT, as multipart form data or as the plain request body.
     * @param dc
     * @param urlStr
     * @param headerFields
     * @param errMsg
     * @param encodingToSendWith
     * @param contentType
     * @param soapAction
     * @param username if "" or null then its not set
     * @param password 
     * @param formDataFields
     * @return
     */
    private boolean doPut(DataStream dc, String urlStr, Map<String, String> headerFields, String errMsg,
            String encodingToSendWith, String contentType, String soapAction, String username, 
            String password, Map<String, Tuple3<String, String, String>> formDataFields) {
        // PUT has two transports. multipart/form-data goes through HttpClient with a body built
        // from the form fields, and any other content type streams the DataStream through
        // HttpURLConnection. The multipart branch returns false for any code of 300 or more. The
        // streaming branch returns false for 3xx, while for 400 and above getInputStream throws
        // after handleRespCode has recorded the error.
        boolean retVal = true;
        try {
            // Same CALL_CNT suffix as on the read path, added before URL encoding so that it
            // serves both branches.
            if ((urlStr.indexOf("portal/translate") > -1) || (urlStr.indexOf("portal\\translate") > -1)) {
                urlStr = urlStr + "&CALL_CNT="
                        + (String) this.wfSession.getSessionOnlyVariable("CALL_CNT");
            }
            
            // The test is case-insensitive but exact, so a value with parameters such as
            // "multipart/form-data; charset=UTF-8" takes the streaming branch.
            if("multipart/form-data".equalsIgnoreCase(contentType))
            {
            	// An empty form map passes this check and produces a body made of the closing
            	// delimiter alone.
            	if (formDataFields == null) {
                	errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
                    throw new BridgeGateException(
                            LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : form data missing");
                }
                // The boundary is "----Boundary" followed by a random UUID with its hyphens
                // removed, 12 + 32 = 44 characters, so it is very unlikely to appear inside a
                // part.
                String boundary = "----Boundary" + UUID.randomUUID().toString().replace("-", "");
                HttpRequest.BodyPublisher bodyPublisher = buildMultipartBody(boundary, formDataFields);
                long contentLength = bodyPublisher.contentLength();

                if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                    urlStr = encodeURL(urlStr);                    
                }

                String forceHostVerificationStr = (String) attributeMap.get("FORCE_HOST_VERIFICATION");
                try {
                    if (wfItem != null && urlStr != null) {
                        wfItem.setIdentifier(urlStr);
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), "doPost() calling wfItem.setIdentifier() error: ", ex);
                }                

                BridgeGateController.getInstance();
                int httpTimeout = BridgeGateController.getHttpTimeout() * 1000;
                try {                    
                    if (attributeMap != null && attributeMap.get("TIMEOUT") != null) {
                        try {
                            String sendTimeoutStr = expandWithSessionVars(getWorkFlowItem().getId(), (String) attributeMap.get("TIMEOUT"), "");
                            if (sendTimeoutStr != null && !sendTimeoutStr.isEmpty() && TextUtil.isIntegralNumeric(sendTimeoutStr)) {
                                httpTimeout = Integer.parseInt(sendTimeoutStr) * 1000;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    wfSession.addWfItemVar(this.getWorkFlowItem().getId(), "TIMEOUT", httpTimeout);
                }

                HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
                requestBuilder.uri(URI.create(urlStr));
                requestBuilder.timeout(Duration.ofMillis(httpTimeout));
                requestBuilder.PUT(bodyPublisher);
                // The header names the same boundary the body was built with. The configured
                // CONTENT_TYPE value itself is not sent on this path.
                requestBuilder.header("Content-Type", "multipart/form-data; boundary=" + boundary);            

                if (headerFields != null && !headerFields.isEmpty()) {
                    try {
                        StringBuilder sb = new StringBuilder();
                        for(Iterator<Entry<String, String>> it = headerFields.entrySet().iterator(); it.hasNext(); ) {
                            try {
                                Entry<String, String> entry = it.next();
                                String key = entry.getKey();
                                String value = entry.getValue();
                                // form data entries are not sent as headers
                                if (key != null && !key.startsWith("~FRMDTA~")) {
                                    value = ("" + this.expandWithSessionVars(wfItemId, value, key));
                                    this.getWorkFlowItem().getWfSession().addWfItemVar(this.getWorkFlowItem().getId(), key, value);
                                    sb.append(key + "=" + value + "\r\n");
                                    requestBuilder.header(key, value);
                                }
                            } catch (Exception ex) {
                                    Log.error(this.getClass(), " doPost() error extracting/setting Custom Header Fields on POST type GraphQL SendData. ", ex);
                            }
                        }
                        this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());                    
                    } catch (Exception ex) {
                        Log.error(this.getClass(), " doPost() error extracting/setting Custom Header Fields on POST/PUT type GraphQL SendData. ", ex);
                    }
                }
                HttpRequest request = requestBuilder.build();
                HttpClient httpClient = null;

                HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();
                if (username != null && username.length() > 0) {
                    wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
                    this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);

                    httpClientBuilder.authenticator(new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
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
                    ForceHostnameVerificationSSLContext ctx = new ForceHostnameVerificationSSLContext(hostname, port);
                    httpClientBuilder.sslContext(ctx);
                    httpClientBuilder.sslParameters(ctx.getParametersForSNI());
                } else {
                    SSLContext sslContext = SSLContext.getInstance(Optional.ofNullable((String) attributeMap.get("SSL_TYPE")).orElse("TLS"));
                    BridgeGateController controller = BridgeGateController.getInstance();
                    sslContext.init(
                        getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(), 
                                expandWithSessionVars(wfItemId, (String) attributeMap.get("KEY_ALIAS"), "")),
                        null, new SecureRandom());
                    httpClientBuilder.sslContext(sslContext);
                }

                // As in doPatch, redirects are not followed and a 3xx reply makes the result
                // false.
                httpClientBuilder.followRedirects(HttpClient.Redirect.NEVER);
                httpClientBuilder.connectTimeout(Duration.ofMillis(httpTimeout));
                httpClientBuilder.version(HttpClient.Version.HTTP_2);
                httpClient = httpClientBuilder.build();
                
                wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + contentLength);
                wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH", "" + bodyPublisher.contentLength());
                
                // Blocks until the response body is fully read into a String. A timeout surfaces
                // as HttpTimeoutException, which the generic catch wraps.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                int respCode = (response != null) ? response.statusCode() : 500;
                if (response != null && response.headers() != null) {
                    Map<String, List<String>> map = response.headers().map();
                    try {
                        for (String key : map.keySet()) {
                            try {
                                if (key != null) {
                                    String value = "" + map.get(key);
                                    if ("ALLOW".equalsIgnoreCase(key)) {
                                        try {
                                            wfSession.addWfItemVar(wfItem.getId(), "HEADER_ALLOW", value);
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    } else {
                                        wfSession.addWfItemVar(wfItem.getId(), key.toUpperCase(), value);
                                    }
                                    Log.debug(this.getWfKey(), getClass(), "doPost() " + key.toUpperCase() + "=" + value);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } finally {
                        try {
                            if (map != null) {
                                String httpHeadersStr = map.keySet().stream()
                                        .map(key -> key + "=" + map.get(key))
                                        .collect(Collectors.joining(", ", "{", "}"));
                                wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (response != null) {
                    String respMessage = (response.body() != null) ? response.body().toString() : "";
                    // As in doPatch, STATUS_MESSAGE receives the body text.
                    wfSession.addWfItemVar(wfItem.getId(), "STATUS_CODE", respCode);
                    wfSession.addWfItemVar(wfItem.getId(), "STATUS_MESSAGE", respMessage);
                    String qosHttpCodes = expandWithSessionVars(wfItem.getId(), (String) attributeMap.get("QOS_HTTP_CODES"),"");
                    wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
                    Log.debug(this.getWfKey(), getClass(), "writeDataToAdapter:doPost() using HTTPS, respCode: " + respCode);
                    Log.debug(this.getWfKey(), getClass(), "writeDataToAdapter:doPost() using HTTPS, respMessage: " + respMessage);
                }            
                retVal = true;
                if (response != null) {
                    try {
                        if (respCode >= 300) {
                            retVal = false;
                        }
                    } catch (Exception ex) {
                        Log.debug(this.getClass(), " doPost() Exception:", ex);
                    }
                }
                try {
                    iStream = new ByteArrayInputStream((((response.body() != null) ? response.body().toString() : "")).getBytes());
                } catch (Exception ex) {
                    Log.debug(this.getClass(), " doPost() Exception:", ex);
                }
            }
            else 
            {
                // createConnection sets the method from REQUEST_TYPE, and
                // getConnectionOutputStream sets PUT explicitly before opening the body stream. A
                // null connection makes the c.getURL() call below throw, and that surfaces as
                // BridgeGateException.
                HttpURLConnection c = createConnection(urlStr, username, password);            
                
                
                // The body is either streamed from the DataStream's file or taken as its text,
                // read with the session encoding and re-encoded with encodingToSendWith.
                // contentLength is therefore the number of bytes sent; "é" in UTF-8 counts as 2.
                File fileToSend = dc.getFile();
                byte[] bytesToSend = null;
                boolean sendFromFile = (fileToSend != null && fileToSend.isFile());
                long contentLength;            
                if (!sendFromFile) {
                    String stringToSend = dc.getAsString(wfSession.getEncoding());
                    if (stringToSend == null)
                        stringToSend = "";
                    bytesToSend = stringToSend.getBytes(encodingToSendWith);
                    contentLength = bytesToSend.length;
                } else {
                    contentLength = (fileToSend == null) ? 0 : fileToSend.length();
                }					
                OutputStream dos = getConnectionOutputStream(c, c.getURL(), contentType, contentLength, "PUT", soapAction, headerFields);
    
                // The file is copied in 32 KB chunks, so it is never held in memory as a whole.
                if (sendFromFile) {
                    try (InputStream fileInput = new FileInputStream(fileToSend)) {
                        byte[] buffer = new byte[32768]; // 32KB
                        int bytesRead;
                        while ((bytesRead = fileInput.read(buffer)) != -1) {
                            dos.write(buffer, 0, bytesRead);
                        }
                    }
                } else {
                    dos.write(bytesToSend);
                }
                // The request body must be flushed and closed before getResponseCode, which
                // completes the request and reads the status.
                dos.flush();
                dos.close();
                int respCode = c.getResponseCode();
                captureHeaderFields(c, respCode);
                captureWfItemVars(c, respCode);
                retVal = handleRespCode(c, respCode, errMsg);
                iStream = c.getInputStream();
            }
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
                    LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
        return retVal;
    }
    
    private void doGet(DataStream dc, String urlStr, Map<String, String> headerFields, String errMsg, String username, 
            String password) {
        try {
            // Turns the DataStream's content into a query string appended to the URL and sends a
            // GET through a URLConnection, leaving the response body in iStream. No response code
            // or status variables are recorded on this path. getInputStream throws IOException for
            // codes of 400 and above, which becomes a BridgeGateException.
            String pUrl = "";
            // Get params from Data
            DataStream in = dc;

            File fileToSend = in.getFile();
            boolean sendFromFile = (fileToSend != null && fileToSend.isFile());
            StringBuffer resultsBF = new StringBuffer();

            // File-backed data is read whole into memory in 1 MiB character chunks, because it all
            // becomes part of the URL.
            if (!sendFromFile) {
                String stringToSend = in.getAsString(wfSession.getEncoding());
                if (stringToSend == null)
                    stringToSend = "";
                pUrl = pUrl + stringToSend;
            } else {
                BufferedReader in2 = UnicodeSupport.createBufferedReader(
                    fileToSend, wfSession.getEncoding());
                char[] inChar = new char[1024 * 1024];
                int size = 0;
                while ((size = in2.read(inChar)) > -1) {
                    resultsBF.append(inChar, 0, size);
                }
                in2.close();
                pUrl = pUrl + resultsBF.toString();
                this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_URL_") + urlStr);
            }
            if (!urlStr.contains("?")) {
                urlStr += "?";
            }
            if (!StringUtils.isEmpty(pUrl) && !pUrl.startsWith("&") && !urlStr.endsWith("&") && !urlStr.endsWith("=")) {
                urlStr += "&";
            }
            urlStr += pUrl;

            // Only the part before '?' is logged, so the data sent as parameters stays out of the
            // debug log.
            Log.debug(getWfKey(), this.getClass(), "Sending data to URL: " + getUrlNoParams(urlStr));

            if ((urlStr.indexOf("portal/translate") > -1) || (urlStr.indexOf("portal\\translate") > -1)) {
        	urlStr = urlStr + "&CALL_CNT="
        		+ (String) this.wfSession.getSessionOnlyVariable("CALL_CNT");
            }
	    if (!"FALSE".equals(this.attributeMap.get("URLENCODE"))) {
	    	urlStr = encodeURL(urlStr);
	    }

            try {
                URL u = new URL(urlStr);
                URLConnection c = u.openConnection();
                String forceHostVerificationStr = (String) attributeMap.get("FORCE_HOST_VERIFICATION");
                // Called for its effect on c: the timeouts and, for HTTPS, the SSL socket factory
                // are set on this same connection object.
                connectGracefully(c, (forceHostVerificationStr != null && forceHostVerificationStr.equals("TRUE")));
                if (username != null && username.length() > 0) {
                    String userpass = username + ":" + password;
                    // Log the username but NOT password
                    wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
                    this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);

                    String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
                    c.setRequestProperty("Authorization", basicAuth);
                }
                try {
                    if (headerFields != null && !headerFields.isEmpty()) {
                        StringBuffer sb = new StringBuffer();
                        for(Iterator<Entry<String, String>> it = headerFields.entrySet().iterator(); it.hasNext(); ) {
                            Entry<String, String> entry = it.next();
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (key != null) {
                                value = ("" + this.expandWithSessionVars(wfItemId, value, key));
                                this.getWorkFlowItem().getWfSession().addWfItemVar(this.getWorkFlowItem().getId(), key, value);
                                c.setRequestProperty(key, value);
                                sb.append(key + "=" + value + "\r\n");
                            }
                        }
                        this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
                    }
                } catch (Exception ex) {
                    Log.error(this.getClass(), " writeDataToAdapter() error extracting/setting Custom Header Fields on GET type GraphQL SendData. ", ex);
                }
                // getInputStream sends the request with everything set above.
                iStream = c.getInputStream();
                try {
                    Map<String, List<String>> map = c.getHeaderFields();
                    if (map != null) {
                            String httpHeadersStr = map
                                    .keySet()
                                    .stream()
                                    .map(key -> key + "=" + map.get(key))
                                    .collect(Collectors.joining(", ", "{", "}"));                        
                            wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }                    
            } catch (MalformedURLException e) {
                // Adds a status hint before rethrowing. The outer catch then converts the
                // exception to ERR_INVALID_URL_.
                this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MALFORMED_URL_FOR_GRAPHQL_SEND"));
                throw e;
            }            
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
                    LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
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

	private boolean doPost(DataStream dc, String urlStr, Map<String, String> headerFields, String errMsg,
	        String encodingToSendWith, String contentType, String soapAction, String username, 
	        String password, Map<String, Tuple3<String, String, String>> formDataFields) {
		// Works like doPut but with POST. A multipart/form-data content type goes through
		// HttpClient with a body from buildMultipartBody, and anything else is streamed through
		// HttpURLConnection via getConnectionOutputStream. Unlike doPut, the streaming branch
		// checks for a null connection first and closes the output stream with try-with-resources.
		boolean retVal = true;		
		try {
		    if ((urlStr.indexOf("portal/translate") > -1) || (urlStr.indexOf("portal\\translate") > -1)) {
			urlStr = urlStr + "&CALL_CNT="
			        + (String) this.wfSession.getSessionOnlyVariable("CALL_CNT");
		    }
		    
		    if("multipart/form-data".equalsIgnoreCase(contentType))
		    {
		    	if (formDataFields == null) {
                	errMsg = LocalizedText.encodeKey("ERR_PROPERTIES_NOT_SET");
                    throw new BridgeGateException(
                            LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : form data missing");
                }
                String boundary = "----Boundary" + UUID.randomUUID().toString().replace("-", "");
                HttpRequest.BodyPublisher bodyPublisher = buildMultipartBody(boundary, formDataFields);
                long contentLength = bodyPublisher.contentLength();

                if (!"FALSE".equals(attributeMap.get("URLENCODE"))) {
                    urlStr = encodeURL(urlStr);
                }

                String forceHostVerificationStr = (String) attributeMap.get("FORCE_HOST_VERIFICATION");
                try {
                    if (wfItem != null && urlStr != null) {
                        wfItem.setIdentifier(urlStr);
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), "doPost() calling wfItem.setIdentifier() error: ", ex);
                }

				BridgeGateController controller = BridgeGateController.getInstance();

                int httpTimeout = BridgeGateController.getHttpTimeout() * 1000;
                try {                    
                    if (attributeMap != null && attributeMap.get("TIMEOUT") != null) {
                        try {
                            String sendTimeoutStr = expandWithSessionVars(getWorkFlowItem().getId(), (String) attributeMap.get("TIMEOUT"), "");
                            if (sendTimeoutStr != null && !sendTimeoutStr.isEmpty() && TextUtil.isIntegralNumeric(sendTimeoutStr)) {
                                httpTimeout = Integer.parseInt(sendTimeoutStr) * 1000;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    wfSession.addWfItemVar(this.getWorkFlowItem().getId(), "TIMEOUT", httpTimeout);
                }

                HttpRequest.Builder requestBuilder = HttpRequest.newBuilder();
                requestBuilder.uri(URI.create(urlStr));
                requestBuilder.timeout(Duration.ofMillis(httpTimeout));
                requestBuilder.POST(bodyPublisher);
                requestBuilder.header("Content-Type", "multipart/form-data; boundary=" + boundary);            

                if (headerFields != null && !headerFields.isEmpty()) {
                    try {
                        StringBuilder sb = new StringBuilder();
                        for(Iterator<Entry<String, String>> it = headerFields.entrySet().iterator(); it.hasNext(); ) {
                            try {
                                Entry<String, String> entry = it.next();
                                String key = entry.getKey();
                                String value = entry.getValue();
                                // form data entries are not sent as headers
                                if (key != null && !key.startsWith("~FRMDTA~")) {
                                    value = ("" + this.expandWithSessionVars(wfItemId, value, key));
                                    this.getWorkFlowItem().getWfSession().addWfItemVar(this.getWorkFlowItem().getId(), key, value);
                                    sb.append(key + "=" + value + "\r\n");
                                    requestBuilder.header(key, value);
                                }
                            } catch (Exception ex) {
                                    Log.error(this.getClass(), " doPost() error extracting/setting Custom Header Fields on POST type GraphQL SendData. ", ex);
                            }
                        }
                        this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());                    
                    } catch (Exception ex) {
                        Log.error(this.getClass(), " doPost() error extracting/setting Custom Header Fields on POST/PUT type GraphQL SendData. ", ex);
                    }
                }

                HttpRequest request = requestBuilder.build();
                HttpClient httpClient = null;

                HttpClient.Builder httpClientBuilder = HttpClient.newBuilder();
        		if (username != null && username.length() > 0) {
        			wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
        			this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("LBL_WS_USERNAME") + " " + username);
        
        			httpClientBuilder.authenticator(new Authenticator() {
        			    protected PasswordAuthentication getPasswordAuthentication() {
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
                    ForceHostnameVerificationSSLContext ctx = new ForceHostnameVerificationSSLContext(hostname, port);
                    httpClientBuilder.sslContext(ctx);
                    httpClientBuilder.sslParameters(ctx.getParametersForSNI());
                } else {
                    SSLContext sslContext = SSLContext.getInstance(Optional.ofNullable((String) attributeMap.get("SSL_TYPE")).orElse("TLS"));
                    sslContext.init(
                        getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(), 
                                expandWithSessionVars(wfItemId, (String) attributeMap.get("KEY_ALIAS"), "")),
                        null, new SecureRandom());
                    httpClientBuilder.sslContext(sslContext);
                }

        		httpClientBuilder.followRedirects(HttpClient.Redirect.NEVER);
        		httpClientBuilder.connectTimeout(Duration.ofMillis(httpTimeout));
                httpClientBuilder.version(HttpClient.Version.HTTP_2);
                httpClient = httpClientBuilder.build();
                
                wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + contentLength);
                wfSession.addWfItemVar(wfItem.getId(), "CONTENT_LENGTH", "" + bodyPublisher.contentLength());
                
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                int respCode = (response != null) ? response.statusCode() : 500;
                if (response != null && response.headers() != null) {
                    Map<String, List<String>> map = response.headers().map();
                    try {
                        for (String key : map.keySet()) {
                            try {
                                if (key != null) {
                                    String value = "" + map.get(key);
                                    if ("ALLOW".equalsIgnoreCase(key)) {
                                        try {
                                            wfSession.addWfItemVar(wfItem.getId(), "HEADER_ALLOW", value);
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    } else {
                                        wfSession.addWfItemVar(wfItem.getId(), key.toUpperCase(), value);
                                    }
                                    Log.debug(this.getWfKey(), getClass(), "doPost() " + key.toUpperCase() + "=" + value);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } finally {
                        try {
                            if (map != null) {
                                String httpHeadersStr = map.keySet().stream()
                                        .map(key -> key + "=" + map.get(key))
                                        .collect(Collectors.joining(", ", "{", "}"));
                                wfItem.appendStatusMessage("Http Headers=" + httpHeadersStr);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (response != null) {
                    String respMessage = (response.body() != null) ? response.body().toString() : "";
                    wfSession.addWfItemVar(wfItem.getId(), "STATUS_CODE", respCode);
                    wfSession.addWfItemVar(wfItem.getId(), "STATUS_MESSAGE", respMessage);
                    String qosHttpCodes = expandWithSessionVars(wfItem.getId(), (String) attributeMap.get("QOS_HTTP_CODES"),"");
                    wfSession.addWfItemVar(wfItem.getId(), "QOS_HTTP_CODES", qosHttpCodes);
                    Log.debug(this.getWfKey(), getClass(), "writeDataToAdapter:doPost() using HTTPS, respCode: " + respCode);
                    Log.debug(this.getWfKey(), getClass(), "writeDataToAdapter:doPost() using HTTPS, respMessage: " + respMessage);
                }            
                retVal = true;
                if (response != null) {
                    try {
                        // HTTP_MULT_CHOICE is 300, so this is the same 300-or-more rule used by
                        // doPatch and doPut.
                        if (respCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                            retVal = false;
                        }
                    } catch (Exception ex) {
                        Log.debug(this.getClass(), " doPost() Exception:", ex);
                    }
                }
                try {
                    iStream = new ByteArrayInputStream((((response.body() != null) ? response.body().toString() : "")).getBytes());
                } catch (Exception ex) {
                    Log.debug(this.getClass(), " doPost() Exception:", ex);
                }
		    }
		    else 
		    {
                HttpURLConnection conn = createConnection(urlStr, username, password);

                // createConnection returns null after any setup failure. This check turns that
                // case into an access error naming the URL.
                if (null == conn || null == conn.getURL()) {
                    throw new Exception(
                            LocalizedText.encodeKey("ERR_ACCESS_URL_") + " Cannot access URL :" + urlStr);
                }
                
                File fileToSend = dc.getFile();
                byte[] bytesToSend = null;
                boolean sendFromFile = (fileToSend != null && fileToSend.isFile());
                long contentLength;            
                if (!sendFromFile) {
                    // Same byte conversion as in doPut: the text is read with the session encoding
                    // and then encoded with encodingToSendWith, so contentLength counts the bytes
                    // written.
                    String stringToSend = dc.getAsString(wfSession.getEncoding());
                    if (stringToSend == null)
                        stringToSend = "";
                    bytesToSend = stringToSend.getBytes(encodingToSendWith);
		    contentLength = bytesToSend.length;
                } else {
                    contentLength = (fileToSend == null) ? 0 : fileToSend.length();
                }		
                // try-with-resources closes the output stream, which completes the request body,
                // before getResponseCode reads the answer.
                try (OutputStream dos =
                        getConnectionOutputStream(conn, conn.getURL(), contentType, contentLength, "POST", soapAction, headerFields);) {
                    if (sendFromFile) {
                        try (InputStream fileInput = new FileInputStream(fileToSend)) {
                            byte[] buffer = new byte[32768]; // 32KB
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
                // For codes of 400 and above this throws after handleRespCode has recorded the
                // error, so the caller gets a BridgeGateException instead of false.
                iStream = conn.getInputStream();
		    }
		} catch (MalformedURLException mUrl) {
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
			        + mUrl.getMessage() + " MalformedURL.", mUrl);
		} catch (UnknownHostException unHst) {
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
			        + unHst.getMessage() + " Unknown Host.", unHst);
		} catch (Exception e) {
			throw new BridgeGateException(
			        LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
		}
		return retVal;
	}

    private boolean doTrace(DataStream dc, String urlStr, Map<String, String> headerFields, String errMsg,
            String encodingToSendWith, String contentType, String soapAction, String username, 
            String password) {
        // Sends TRACE through createConnection with only the custom headers. Like doHead, it
        // records errors through handleRespCode but returns true only for a status of exactly 200,
        // and codes of 400 or more make getInputStream throw.
        boolean retVal = true;
        try {
            HttpURLConnection c = this.createConnection(urlStr, username, password);
            c = this.setRequestPropertiesFromCustomHeaderFields(c, headerFields);
            int respCode = c.getResponseCode();
            captureHeaderFields(c, respCode);
            captureWfItemVars(c, respCode);                
            retVal = handleRespCode(c, respCode, errMsg);
            iStream = c.getInputStream();
            // Confirms receipt of HTTP TRACE.
            retVal = (c.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (MalformedURLException mUrl) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_URL_") + " " + errMsg + " : "
                    + mUrl.getMessage() + " MalformedURL.", mUrl);
        } catch (UnknownHostException unHst) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : "
                    + unHst.getMessage() + " Unknown Host.", unHst);
        } catch (Exception e) {
            throw new BridgeGateException(
                    LocalizedText.encodeKey("ERR_ACCESS_URL_") + " " + errMsg + " : " + e.getMessage(), e);
        }
        return retVal;

    }

	private OutputStream getConnectionOutputStream(HttpURLConnection c, URL url, String contentType,
	        long contentLength, String requestMethod, String SOAPAction, Map<String, String> headerFields)
	        throws Exception {
		// Sets the method, the body flags and the headers on an unsent HttpURLConnection, then
		// opens its request body stream. Content-Type, Content-Length, SOAPAction (when non-empty)
		// and the custom headers are set in that order, and DATA_SIZE records the announced
		// length. If opening the stream fails on HTTPS, one more attempt is made with a new SSL
		// socket factory; on plain HTTP the exception is rethrown. The caller must close the
		// returned stream.
		OutputStream dos = null;
		try {
		    c.setRequestMethod(requestMethod);
		    c.setDoInput(true);
		    c.setDoOutput(true);
		    // Turns off cached responses so each send reaches the server.
		    c.setUseCaches(false);
		    c.setAllowUserInteraction(false);
		    c.setRequestProperty("Content-Type", contentType);
		    c.setRequestProperty("Content-Length", "" + contentLength);
		    wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + contentLength);
		    if (SOAPAction != null && SOAPAction.length() > 0) {
			c.setRequestProperty(HTTPConstants.Headers.SOAP_ACTION, SOAPAction);
		    }

		    try {
                if (headerFields != null && !headerFields.isEmpty()) {
                    StringBuffer sb = new StringBuffer();
                    for(Iterator<Entry<String, String>> it = headerFields.entrySet().iterator(); it.hasNext(); ) {
                        Entry<String, String> entry = it.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (key != null) {
                            value = ("" + this.expandWithSessionVars(wfItemId, value, key));
                            this.getWorkFlowItem().getWfSession().addWfItemVar(this.getWorkFlowItem().getId(), key, value);
                            c.setRequestProperty(key, value);
                            sb.append(key + "=" + value + "\r\n");
                        }
                    }
                    this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
                }
		    } catch (Exception ex) {
		        Log.error(this.getClass(), " getConnectionOutputStream() error extracting/setting Custom Header Fields on POST/PUT type GraphQL SendData. ", ex);
		    }
		    // Opening the output stream connects, so every header must already be set.
		    // setRequestProperty after this point throws IllegalStateException.
		    dos = c.getOutputStream();
		} catch (Exception e) {
		    if (c instanceof HttpsURLConnection) {
            // The second attempt uses protocol "SSL" and the raw KEY_ALIAS attribute, not SSL_TYPE
            // or the session-expanded alias used elsewhere.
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

    public ArrayList getInboundSpecificKeys() {
        // Names the attributeMap keys that can be configured for the inbound direction.
        ArrayList retVal = new ArrayList();
        retVal.add("CONNECTIONSTRING");
        retVal.add("ZIP");
        retVal.add("URLENCODE");
        retVal.add("KEY_ALIAS");
        retVal.add("USERNAME");
        retVal.add("PASSWORD");
        retVal.add("TIMEOUT");
        return retVal;
    }

    public ArrayList getOutboundSpecificKeys() {
        // The outbound keys add REQUEST_TYPE, CONTENT_TYPE, SOAP_ACTION and FILE_NAME_WITHIN_ZIP
        // to the inbound set.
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
        retVal.add("TIMEOUT");
        return retVal;
    }

    public boolean commit() {
        // This adapter has no transactional step. commit, rollback and finalizeAction all return
        // false without side effects.
        return false;
    }

    public boolean rollback() {
        return false;
    }

    public boolean finalizeAction() {
        return false;
    }

    public List<AdapterArg> getInboundArgumentNames() {
        // Describes the inbound configuration form with one AdapterArg per field, each opening
        // with a kind string such as TEXT, PASSWORD, CHECKBOX or KEYVALUE. Field names such as
        // CONNECTIONSTRING, TIMEOUT and URLENCODE match the attribute keys this class reads. The
        // checkbox fields whose names end in _CB are turned into attribute values by
        // setPDCProperty.
        List<AdapterArg> inboundArgumentNames = new ArrayList<>();

        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_URL"), "CONNECTIONSTRING", new String[] { "CONNECTIONSTRING" }, new String[] { "" }, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_KEY_ALIAS"), "KEY_ALIAS", new String[] { "KEY_ALIAS" }, new String[] { "" }, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME", new String[] { "USERNAME" }, new String[] { "" }, "", ""));
        inboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[] { "PASSWORD" }, new String[] { "" }, "", ""));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_URLENCODE"), "URLENCODE", new String[] { "URLENCODE" }, new String[] { "TRUE" }, "", ""));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_SEND_SYNC_RESPONSE"), "SYNCHRONOUS", new String[] { "SYNCHRONOUS" }, new String[] { "TRUE" }, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TIMEOUT"), "TIMEOUT", new String[] { "TIMEOUT" }, new String[] { "" }, "", ""));
        // ZIP_CB is the form field and ZIP is the stored key. When the box is checked,
        // setPDCProperty writes ZIP from the arg_ZIP request parameter.
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_USE_ZIP_DECOMPRESS"), "ZIP_CB", new String[] { "ZIP" }, new String[] { "NOTNULL" }, "", " onclick='enableDisableCompressionType();' "));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("LBL_SPECIFY_DECOMPRESSION_DIRECTORY"), "DECOMPRESSION_DIRECTORY_CB", new String[] { "DECOMPRESSION_DIRECTORY" }, new String[] { "NOTNULL" }, "", ""));
        inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DECOMPRESS_DIRECTORY"), "DECOMPRESSION_DIRECTORY", new String[] { "DECOMPRESSION_DIRECTORY" }, new String[] { "" }, "", ""));
        inboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("LBL_USE_ZIP_PASSWORD"), "USE_ZIP_PASSWORD_CB", new String[] { "USE_ZIP_PASSWORD" }, new String[] { "TRUE" }, "", " onclick='enableDisableZipPassword();' "));
        inboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_ZIP_PASSWORD"), "ZIP_PASSWORD", new String[] { "ZIP_PASSWORD" }, new String[] { "" }, "", ""));
        inboundArgumentNames.add(new AdapterArg("KEYVALUE", LocalizedText.getLocalizedString("LBL_CUSTOM_HEADERS"), "HTTP_CUSTOM_HEADER_FIELDS_KV", new String[] { LocalizedText.getLocalizedString("LBL_CUSTOM_HEADER_KEY"), LocalizedText.getLocalizedString("LBL_CUSTOM_HEADER_VALUE") }, new String[] { "hdrkey", "hdrVal" }, true, new String[] { "", "" }, new String[] { "", "" }));

        return inboundArgumentNames;
    }

    public List<AdapterArg> getOutboundArgumentNames() {
        // The outbound REQUEST_TYPE select offers POST and GET. CONTENT_TYPE offers
        // application/json, application/x-www-form-urlencoded and multipart/form-data, and the
        // last of these selects the multipart branch in doPost and doPut.
        List<AdapterArg> outboundArgumentNames = new ArrayList<>();
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_URL"), "CONNECTIONSTRING", new String[] { "CONNECTIONSTRING" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_REQUEST_TYPE"), "REQUEST_TYPE", new String[] { LocalizedText.getLocalizedString("SELECT"), "POST", "GET" }, new String[] { "REQUEST_TYPE" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_CONTENT_TYPE"), "CONTENT_TYPE", new String[] { "application/json", "application/x-www-form-urlencoded", "multipart/form-data" }, new String[] { "CONTENT_TYPE" }, new String[] { "application/json"}, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_FILEPART_KEY"), "FILEPART_KEY", new String[] { "FILEPART_KEY" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_SOAP_ACTION"), "SOAP_ACTION", new String[] { "SOAP_ACTION" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_KEY_ALIAS"), "KEY_ALIAS", new String[] { "KEY_ALIAS" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME", new String[] { "USERNAME" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[] { "PASSWORD" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_URLENCODE"), "URLENCODE", new String[] { "URLENCODE" }, new String[] { "TRUE" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_RECEIVE_SYNC_RESPONSE"), "SYNCHRONOUS", new String[] { "SYNCHRONOUS" }, new String[] { "TRUE" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TIMEOUT"), "TIMEOUT", new String[] { "TIMEOUT" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("BTN_USE_ZIP_COMPRESS"), "ZIP_CB", new String[] { "ZIP" }, new String[] { LocalizedText.getLocalizedString("ZIP"), LocalizedText.getLocalizedString("RAR") }, "", " onclick='enableDisableCompressionType();' "));
        outboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_COMPRESSION_TYPE"), "ZIP", new String[] { LocalizedText.getLocalizedString("ZIP"), LocalizedText.getLocalizedString("RAR") }, new String[] { "ZIP" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_ZIP_FILE_NAME"), "FILE_NAME_WITHIN_ZIP", new String[] { "FILE_NAME_WITHIN_ZIP" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("CHECKBOX", LocalizedText.getLocalizedString("LBL_USE_ZIP_PASSWORD"), "USE_ZIP_PASSWORD_CB", new String[] { "USE_ZIP_PASSWORD" }, new String[] { "TRUE" }, "", " onclick='enableDisableZipPassword();' "));
        outboundArgumentNames.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_ZIP_PASSWORD"), "ZIP_PASSWORD", new String[] { "ZIP_PASSWORD" }, new String[] { "" }, "", ""));
        outboundArgumentNames.add(new AdapterArg("KEYVALUE", LocalizedText.getLocalizedString("LBL_CUSTOM_HEADERS"), "HTTP_CUSTOM_HEADER_FIELDS_KV", new String[] { LocalizedText.getLocalizedString("LBL_CUSTOM_HEADER_KEY"), LocalizedText.getLocalizedString("LBL_CUSTOM_HEADER_VALUE") }, new String[] { "hdrkey", "hdrVal" }, true, new String[] { "", "" }, new String[] { "", "" }));

        return outboundArgumentNames;
    }

    public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, HttpServletRequest request) {
        // Converts submitted form values into stored properties for the checkbox fields. A browser
        // leaves an unchecked checkbox out of the submission, so a null formValue means unchecked.
        // Direction "IN" handles the decompression directory, and any other direction, null
        // included, handles the name within the zip. Keys not listed are left untouched, and the
        // map is changed in place and returned.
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
                    // A checked ZIP_CB stores the compression type from the arg_ZIP request
                    // parameter, or "ZIP" when that parameter is absent. Only this case needs
                    // request to be non-null.
                    String zipType = request.getParameter("arg_ZIP");
                    props.put("ZIP", zipType != null ? zipType : "ZIP");
                } else {
                    // Unchecking compression sets ZIP to an empty string and drops the dependent
                    // decompression directory.
                    props.put("ZIP", ""); // not set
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
                    props.put("ZIP", ""); // not set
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
    
    /**
     * Pairs are separated by the record separator, key and value by the unit separator.
     * @param httpCustomHeaderFieldValuesByName
     * @return Map of header field name to value
     */
    private Map<String, String> getCustomHeaderFields(String httpCustomHeaderFieldValuesByName) {
        // Example, with RS and US for the two separators: "Accept US application/json RS X-Trace
        // US %ID%" gives Accept → application/json and X-Trace → %ID%. Values come back
        // unexpanded, and each sending path expands them. A pair with no unit separator, such as
        // "X-Flag", maps to an empty value. Pairs with an empty name are dropped, a repeated name
        // keeps its last value, and anything after a second unit separator is ignored. A null
        // input gives an empty map.
        Map<String, String> retVal = new HashMap<>();
        if (httpCustomHeaderFieldValuesByName == null) {
            return retVal;
        }
        String [] pairs = httpCustomHeaderFieldValuesByName.split("\u001e");
        if (pairs != null) {
            for(int i = 0; i < pairs.length; i++) {
                String thisPair = pairs[i];                
                String [] keyValue = thisPair.split("\u001f");
                String key = "";
                if (keyValue.length > 0) {
                    key = keyValue[0];
                }
                String value = "";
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
     * Entries are separated by the record separator; key, value and type by the unit separator.
     * @param formDataFieldValuesByName
     * @return Map of field key to (key, value, type)
     */
    @SuppressWarnings("StringSplitter")
    public Map<String, Tuple3<String, String, String>> getFormDataFields(String formDataFieldValuesByName) {
        // A key made of exactly one %name% pair is first replaced by its session value, so "%a%"
        // is expanded while "%a%b%" is not. The value is always expanded and recorded as a
        // workflow variable under the resolved key. A missing type field becomes "". An error in
        // one entry is logged and skips only that entry.
        Map<String, Tuple3<String, String, String>> retVal = new HashMap<>();
        if (formDataFieldValuesByName == null) {
            return retVal;
        }
        String [] pairs = formDataFieldValuesByName.split("\u001e");
        if (pairs != null) {
            for(int i = 0; i < pairs.length; i++) {
                try {
                    Tuple3<String, String, String> aPart = null;
                    String thisPair = pairs[i];                
                    String [] keyValue = thisPair.split("\u001f");
                    String key = "";
                    if (keyValue != null && keyValue.length > 0) {
                        key = keyValue[0];
                    }
                    if (key.startsWith("%") && key.endsWith("%") && org.apache.commons.lang3.StringUtils.countMatches(key, '%') == 2) {
                        key = "" + this.expandWithSessionVars(wfItemId, key, "");
                    }
                    String value = "";
                    if (keyValue != null && keyValue.length > 1) {
                        value = keyValue[1];
                    }                
                    // Concatenating with "" turns a null expansion result into the text "null",
                    // which then becomes the field value.
                    value = ("" + this.expandWithSessionVars(wfItemId, value, key));
                    try {
                        if (this.getWorkFlowItem() != null && this.getWorkFlowItem().getWfSession() != null) {
                            this.getWorkFlowItem().getWfSession().addWfItemVar(this.getWorkFlowItem().getId(), key, value);
                        }
                    } catch (Exception ex) {
                        Log.debug(this.getClass(), " getFormDataFields() Exception:", ex);
                    }
                    String type = "";
                    if (keyValue != null && keyValue.length > 2) {
                        type = keyValue[2];
                    }                
                    // Keys of two characters or fewer are dropped, so "id" is ignored while "doc"
                    // is kept.
                    if (key.length() > 2) {                
                        aPart = new Tuple3<>(key, value, type);
                        retVal.put(key, aPart);
                    }
                } catch (Exception ex) {
                    Log.debug(this.getClass(), " getFormDataFields() Exception:", ex);
                }
            }
        }
        return retVal;
    }

    private boolean handleRespCode(HttpURLConnection c, int respCode, String errMsg) {
        // Turns a status of 300 or more into a false result and reads the error page through
        // getErrorString. An error message is added to the item when checkRetry rejects the code,
        // when retries are off, or on the last allowed attempt (numTries + 1 equal to
        // getRetryCount()). A retryable failure with attempts left only adds a processing error to
        // the status container; with a retry count of 3 and numTries 0, that is the outcome. Codes
        // below 300 return true with no side effects.
        boolean retVal = true;
        try {
            if (respCode >= 300) {
                retVal = false;
                String errPageString = getErrorString(c);
                if (!this.checkRetry(respCode)) {
                    this.getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_ACCESS_URL_")
                            + " " + errMsg + " ErrorStream=" + errPageString);
                } else if ((retryOnFailure() && (numTries+1) == getRetryCount()) || !retryOnFailure()) {
                        this.getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_ACCESS_URL_")
                                + " " + errMsg + " ErrorStream=" + errPageString);
                } else {
                    // A retry is still pending, so only record a processing error.
                    this.getWorkFlowItem().getStatusContainer()
                            .addProcessingError(LocalizedText.encodeKey("ERR_ACCESS_URL_")
                                    + " " + errMsg + " ErrorStream=" + errPageString);
                }
            }
        } catch (Exception ex) {
            Log.debug(this.getClass(), " handleRespCode() Exception:", ex);
        }
        return retVal;
    }
    
    private String getErrorString(HttpURLConnection c) {
        // Reads the error stream line by line, skips blank lines, joins the rest with the platform
        // line separator and trims the result. Lines "Bad", "" and "request" become "Bad", a
        // separator, then "request". "Not Available." is returned when there is no error stream or
        // it holds only blank lines. iStream is left pointing at the error stream, which the
        // reader has closed, and the reader decodes with the platform default charset.
        String retVal = "Not Available.";
        try {
            iStream = c.getErrorStream();
            if (iStream != null) {
                String ls = System.getProperty("line.separator");
                try (BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(iStream));) {
                    StringBuilder result = new StringBuilder();
                    String line;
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
                        Log.debug(getClass(), "ErrorStream:" + retVal);
                    }
                }
            }
        } catch (Exception ex) {
            Log.debug(this.getClass(), " createConnection() Exception:", ex);
        }
        return retVal;
    }

    private HttpURLConnection setRequestPropertiesFromCustomHeaderFields(HttpURLConnection c, Map<String, String> headerFields) {
        // Applies the custom headers to an unsent connection, expanding each value and recording
        // it as a workflow variable, then lists them in one status message. It must run before the
        // response code is read, because that read sends the request. A failure is logged, and the
        // connection is returned with whatever headers were already set.
        try {
            if (headerFields != null && !headerFields.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                for(Iterator<Entry<String, String>> it = headerFields.entrySet().iterator(); it.hasNext(); ) {
                    Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key != null) {
                        value = ("" + this.expandWithSessionVars(wfItemId, value, key));
                        this.getWorkFlowItem().getWfSession().addWfItemVar(this.getWorkFlowItem().getId(), key, value);
                        c.setRequestProperty(key, value);
                        sb.append(key + "=" + value + "\r\n");
                    }
                }
                this.getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_SND_DATA_HEADER_FIELDS_") + sb.toString());
            }
        } catch (Exception ex) {
            Log.error(this.getClass(), " getConnectionOutputStream() error extracting/setting Custom Header Fields on POST/PUT type GraphQL SendData. ", ex);
        }
        return c;
    }
    
    private HttpRequest.BodyPublisher buildMultipartBody(String boundary, Map<String, Tuple3<String, String, String>> formDataFields) throws IOException {
        // Splits the form fields into text parts (type "Text" in any case) and file parts (any
        // other type, whose value is read as a file path). Text parts come first in the body, then
        // file parts; each part opens with the boundary line and ends with CRLF, and the closing
        // delimiter ends the body. Order within each group follows HashMap iteration, not the
        // configured order. File contents are read whole with Files.readAllBytes, so a missing
        // file throws NoSuchFileException out of this method.
        final String CRLF = "\r\n";

        Map<String, String> textParts = Maps.newHashMap();
        List<Tuple3<String, String, String>> fileParts = Lists.newArrayList();

        String contentType = null;
        Tuple3<String, String, String> formData = null;
        File f = null;

        // classify FormData map into to file parts and text parts
        if(formDataFields != null)
        {
            for(Map.Entry<String, Tuple3<String, String, String>> entry : formDataFields.entrySet())
            {
                // contentType is reset for each entry so one file's type never carries over to the
                // next.
                contentType = null;
                if(entry != null && entry.getKey() != null && entry.getValue() != null)
                {
                    formData = entry.getValue();
                    String key = entry.getKey();

                    // process file path
                    if(formData != null)
                    {
                        String value = formData.getSecond();
                        value = "" + this.expandWithSessionVars(wfItemId, value, key);
                        this.getWorkFlowItem().getWfSession().addWfItemVar(this.getWorkFlowItem().getId(), key, value);

                        if("Text".equalsIgnoreCase(formData.getThird()))
                        {
                            textParts.put(formData.getFirst(), value);
                        }
                        else
                        {
                            // The tuple's type is overwritten in place, which also changes the
                            // entry inside the caller's formDataFields map. A type from
                            // FileUtil.getFileType that mentions pdf becomes application/pdf.
                            // Anything else, including a path that does not exist, becomes
                            // application/octet-stream.
                            formData.setThird(null);
                            f = new File(value);
                            if(f.exists())
                                contentType = FileUtil.getFileType(f, f.getName());

                            if (contentType != null && contentType.toLowerCase().contains("pdf")) {
                                contentType = "application/pdf";
                            }
                            else
                            {
                                contentType = "application/octet-stream";
                            }
                            formData.setThird(contentType);
                            fileParts.add(formData);
                        }
                    }
                }
            }
        }

        // build Multipart body
        List<byte[]> byteArrays = new ArrayList<>();

        // Each part starts with "--", the boundary and CRLF. A text part k=v is then followed by
        // its Content-Disposition line naming "k", a text/plain UTF-8 Content-Type line, an empty
        // line, v and CRLF.
        byte[] separator = ("--" + boundary + CRLF)
                .getBytes(StandardCharsets.UTF_8);

        if(textParts != null)
        {
            for(Map.Entry<String, String> entry : textParts.entrySet())
            {
                byteArrays.add(separator);
                String textPartHeader = "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + CRLF
                        + "Content-Type: text/plain; charset=UTF-8" + CRLF
                        + CRLF;
                byteArrays.add(textPartHeader.getBytes(StandardCharsets.UTF_8));
                byteArrays.add(entry.getValue().getBytes(StandardCharsets.UTF_8));
                byteArrays.add(CRLF.getBytes(StandardCharsets.UTF_8));
            }
        }

        if(fileParts != null)
        {
            for(Tuple3<String, String, String> filePart : fileParts)
            {
                byteArrays.add(separator);
                String filePartKey = filePart.getFirst();
                Path filePath = Paths.get(FileUtil.makePathConsistant(filePart.getSecond()));
                // Only the base name is sent as the filename parameter: a value of
                // /data/in/report.pdf gives filename="report.pdf".
                String fileName = filePath.getFileName().toString();

                contentType = null;
                // Uses the type set during classification. Files.probeContentType and the
                // octet-stream default apply only when that type is empty.
                if(filePart.getThird() != null && !filePart.getThird().isEmpty())
                    contentType = filePart.getThird();
                else
                {
                    contentType = Files.probeContentType(filePath);
                    if(contentType == null || contentType.isEmpty())
                    {
                        contentType = "application/octet-stream";
                    }
                }

                String filePartHeader = "Content-Disposition: form-data; name=\"" + filePartKey + "\"; filename=\"" + fileName + "\"" + CRLF
                        + "Content-Type: " + contentType + CRLF + CRLF;

                byteArrays.add(filePartHeader.getBytes(StandardCharsets.UTF_8));
                byteArrays.add(Files.readAllBytes(filePath));
                byteArrays.add(CRLF.getBytes(StandardCharsets.UTF_8));
            }
        }

        // The closing delimiter adds "--" after the boundary, which tells the receiver that no
        // parts follow.
        byteArrays.add(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));

        return HttpRequest.BodyPublishers.ofByteArrays(byteArrays);
    }
}
