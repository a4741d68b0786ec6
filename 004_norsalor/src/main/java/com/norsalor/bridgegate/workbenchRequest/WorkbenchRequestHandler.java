/*
 * Serves a browser workbench over the JDK HTTP server and dispatches its API calls. In handle,
 * paths under /workbench or /workbench_js (but not /workbench_react) are treated as API calls:
 * query string, Authorization header and a form-style body are merged into one lowercase-keyed map
 * for handleRequest. Every other path is read as a file below the parent directory and sent back
 * with a detected MIME type. handleRequest checks the action, the session and a bearer token, then
 * hands the map and the upload fields to the BaseAPI chosen by FactoryAPI. A servlet entry point
 * builds the same map and routes it through processPost.
 */
package com.norsalor.bridgegate.workbenchRequest;

import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.auth.APIToken;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.JwtUtil;
import com.norsalor.bridgegate.workbenchAPI.BaseAPI;
import com.norsalor.bridgegate.workbenchAPI.FactoryAPI;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.tika.Tika;

public class WorkbenchRequestHandler extends JSONUtils implements HttpHandler {

    //HTTP status codes
    private static final int HTTP_OK_STATUS = 200;
    private static final int HTTP_ERROR_STATUS = 500;
    private static final int HTTP_FORBIDDEN_STATUS = 403;

    /**
     * Separators used by createMapFromQueryParams; String.split takes them as regular expressions,
     * which works because neither character is special.
     */
    private static final String AND_DELIMITER = "&";
    private static final String EQUAL_DELIMITER = "=";

    /**
     * Six characters, so stripping the prefix plus one space from "Bearer abc" starts at index 7
     * and leaves "abc".
     */
    private static final String BEARER = "Bearer";

    /**
     * Cache of resolved file name to MIME type, static so it is shared by every instance; entries
     * are added only when a non-empty type was found.
     */
    private static HashMap<String, String> mimeMap = new HashMap<>();
    private static Tika tika = new Tika();

    public static Account currentAccount = null;

    /**
     * Status the next response is sent with; handleRequest sets it to 500 or 403 on rejection, and
     * handle reads it after handleRequest returns.
     */
    public int returnCode = HTTP_OK_STATUS;
    private String contentType = "application/json;";
    public int maxUserData = 2000;

    /**
     * Upload text and bytes held on the instance between processPost or handle and handleRequest,
     * which passes them to the API object.
     */
    protected String fileUploadData = "";
    protected byte[] rawFile = null;

    /**
     * Reads the whole body first because the API branch may merge it into the parameters. Any
     * exception in either branch is turned into an error JSON body.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Log.debug(getClass(), "In handle method");
        try {
            StringBuilder body = new StringBuilder();
            // Body is decoded as UTF-8 in 256-char chunks until end of stream.
            try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), "UTF-8")) {
                char[] buffer = new char[256];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, read);
                }
            }
            URI uri = exchange.getRequestURI();
            File current = new File(".");
            // "/workbench_react/app.js" fails both tests and goes to the file branch;
            // "/workbench?action=x" and "/workbench_js/api" take the API branch.
            if (uri.toString().startsWith("/workbench_js") || (uri.toString().startsWith("/workbench") && !uri.toString().startsWith("/workbench_react"))) {
                String qryStr = uri.getRawQuery();

                final String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.length() > 0) {
                    // The header value is appended unencoded, so createMapFromQueryParams
                    // URL-decodes it and it lands under the key "authorization".
                    qryStr += "&Authorization=" + auth;
                }

                // Only a body holding "=" after its first character is treated as form parameters,
                // e.g. "user=bob" is merged but "=x" or a JSON body is not.
                if (body.indexOf("=") > 0) {
                    qryStr += "&" + body.toString();
                }
                // the body is the request's upload data, as processPost takes it for the servlet
                fileUploadData = body.toString();

                // Keep the authorization value out of the log
                String logQryStr = (auth != null && auth.length() > 0) ? qryStr.replace(auth, "***") : qryStr;
                Log.debug(getClass(), "URL=" + uri.toString() + " URLPrams/Header=" + logQryStr);
                HashMap<String, String> map = createMapFromQueryParams(qryStr);
                // The input value was decoded while parsing, so it is encoded again here: "a b"
                // becomes "a+b" before the API sees it.
                if ("start_test_template".equals(map.get("action")) && map.get("input") != null) map.put("input", URLEncoder.encode(map.get("input"), "UTF-8"));
                sendResponse(exchange, returnCode, handleRequest(map));
            } else {
                byte[] response = "Error..Contact bridgegate support.".getBytes();

                String filename = "";
                // "/workbench_react/x.js" maps to "../workbench_react/x.js", "/docs/a.html" to
                // "../docs/a.html", and "/index.html" to "../workbench_js/index.html".
                if (uri.toString().startsWith("/workbench_react")) {
                    filename = ".." + uri.getPath();
                }else if(uri.getPath().startsWith("/docs")) {
                    filename = ".." + uri.getPath();
                } else {
                    filename = "../workbench_js" + uri.getPath();
                }
                // Reject paths that climb out of the served directories
                if (uri.getPath() != null && uri.getPath().contains("..")) {
                    throw new IOException("Invalid path requested.");
                }
                // A missing file is only logged here; the read below then throws and the outer
                // catch sends the error JSON.
                if (!(new File(filename)).exists()) {
                    Log.error(getClass(), "Unable to locate file requested by URL. " + filename);
                }
                Headers hds = exchange.getResponseHeaders();
                // Cached type is used first; otherwise Tika detects it, and an empty detection
                // falls back on the file ending.
                String mime = mimeMap.get(filename);
                if (mime == null) {
                    mime = tika.detect(new File(filename));
                    if (mime == null || mime.length() <= 0) {
                        // Files ending in "js" get an empty type, so no Content-Type header is set
                        // and nothing is cached for them.
                        if (filename.endsWith("js"))
                            mime = "";
                        else if (filename.endsWith("html")) {
                            mime = "text/html";
                        } else if (filename.endsWith("css")) {
                            mime = "text/css";
                        }
                    }
                }
                if (mime != null && mime.length() > 0) {
                    hds.set("Content-Type", mime);
                    mimeMap.put(filename, mime);
                }
                // Static files are sent with the byte overload, which sets no Content-Type itself
                // and relies on the header set above.
                response = Files.readAllBytes(Paths.get(filename));

                sendResponse(exchange, returnCode, response);
            }
        } catch (Exception e) {
            Log.error(getClass(), "Exception in processing URL from BGWorkbench", e);
            try {
                sendResponse(exchange, returnCode, getErrorJSON("Error processing request.  " + e.getMessage()).getBytes());
            } catch (Exception ee) {
                System.out.println("Exception in processing URL from BGWorkbench");
                ee.printStackTrace();
            }
        }
    }

    /**
     * Parses a multipart servlet request. Form fields go into requestMap under lowercase names,
     * and a file part replaces rawFile and fileUploadData, so with several file parts the last one
     * wins.
     */
    public void processPost(HttpServletRequest request, HashMap<String, String> requestMap) {
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        try {
            List<FileItem> items = upload.parseRequest(request);
            for (FileItem item : items) {
                if (item.isFormField()) {
                    requestMap.put(item.getFieldName().toLowerCase(), item.getString());
                } else {
                    rawFile = item.getInputStream().readAllBytes();
                    fileUploadData = new String(rawFile);
                    // Stored under "fileName" with mixed case, unlike the lowercased form field
                    // keys.
                    requestMap.put("fileName", item.getName());
                }
            }
        } catch (FileUploadException fue) {
            // Not a multipart request: take the whole body as the upload
            try {
                // A request that cannot be parsed as multipart has its whole body taken as the
                // upload; failures while reading it are ignored.
                rawFile = request.getInputStream().readAllBytes();
                fileUploadData = new String(rawFile);
            }catch(Exception e) {

            }
        } catch (Exception e) {
            Log.exception(getClass(), e);
        }
    }

    /**
     * Servlet entry point: gathers parameters under lowercase names, adds the Authorization
     * header, runs processPost for multipart fields and the upload, then delegates to the
     * map-based handleRequest.
     */
    public String handleRequest(HttpServletRequest request) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        Enumeration enumeration = request.getParameterNames();
        String key = "";
        while (enumeration.hasMoreElements()) {
            key = (String) enumeration.nextElement();
            // Matches the "input" handling in handle, so start_test_template input is URL-encoded
            // on both entry paths.
            if (key.equals("input") && request.getParameter("action") != null &&
                    request.getParameter("action").equals("start_test_template")) {
                map.put(key.toLowerCase(), URLEncoder.encode(request.getParameter(key), "UTF-8"));
            } else {
                map.put(key.toLowerCase(), request.getParameter(key));
            }
        }

        final String auth = request.getHeader("Authorization");
        if (auth != null && auth.length() > 0) {
            map.put("authorization", auth);
        }
        // Keep the authorization value out of the log
        HashMap<String, String> logMap = new HashMap<>(map);
        if (logMap.containsKey("authorization")) {
            logMap.put("authorization", "***");
        }
        Log.debug(getClass(), "handleRequest URLPrams/Header=" + logMap.toString());

        processPost(request, map);
        map.put("request_ip", request.getRemoteAddr() + "/" + request.getRemoteHost());

        return handleRequest(map);
    }

    /**
     * Applies its checks in a fixed order: action present, authorization present, user session
     * found, token valid. Each failure sets returnCode and returns an error text at once; only a
     * request that passes all of them reaches the API object.
     */
    public String handleRequest(HashMap<String, String> request) throws Exception {
        String action = request.get("action");
        String user = request.get("user");
        String pretty = request.get("pretty");
        String authorization = request.get("authorization");
        String json = "";
        boolean isAuthorizedCall = false;
        // Returned as plain text rather than JSON.
        if (action == null || action.length() == 0) {
            returnCode = HTTP_ERROR_STATUS;
            return "Request must include action=";
        }

        if (authorization == null || authorization.length() == 0) {
            returnCode = HTTP_ERROR_STATUS;
            return getErrorJSON(LocalizedText.getLocalizedString("API_ACCESS_FORBIDDEN"));
        }

        // The user parameter selects the session; when FactoryAPI finds none the call ends with
        // 403.
        BaseAPI api = FactoryAPI.createTemplate(action, user);
        if (api.getUserSession() == null) {
            returnCode = HTTP_FORBIDDEN_STATUS;
            return api.getErrorJSON(LocalizedText.getLocalizedString("API_MISSING_USER"));
        }
        // The session's own authenticated flag is overwritten below, because a non-empty
        // authorization is already required; only a valid token grants access.
        isAuthorizedCall = api.getUserSession().isUserAuthenticated();

        if (api != null) {
            if (authorization != null && authorization.length() > 0) {
                isAuthorizedCall = false;
                String tokenStr = authorization;
                try {
                    // A bare "Bearer" makes substring fail; the error is logged and the whole
                    // header is then tried as the token.
                    if (authorization.startsWith(BEARER)) {
                        tokenStr = authorization.substring(BEARER.length() + 1);
                    }
                } catch (Exception e) {
                    Log.error(getClass(), "Error parsing BEARER Token - authorization=" + authorization + "  error:" + e.getMessage());
                }
                String validateStr = "";
                // Only in server mode are API tokens checked against AdminPersister, and each
                // valid token's use is recorded with the request map; failures there are only
                // logged at debug level.
                if (BridgeGateController.getInstance().isServerMode()) {
                    try {
                        Tuple2<String, APIToken> validateResults = AdminPersister.getInstance().validateAPIToken(tokenStr.trim());
                        validateStr = validateResults.getFirst();
                        APIToken token = validateResults.getSecond();
                        if (token != null && !token.isNull()) {
                            try {
                                AdminPersister.getInstance().saveAPITokenHistory(token.getToken(), request);
                            } catch (Exception e) {
                                Log.debug(getClass(), () -> "Error saving API Token history - " + e.getMessage(), e);
                            }
                        }
                    }catch(Exception e) {
                        Log.debug(getClass(), () -> "Error saving API Token history - " + e.getMessage(), e);
                    }
                }
                // A token accepted by the persister as "VALID" is enough; otherwise the same
                // string is tried as a JWT.
                if ("VALID".equals(validateStr)) {
                    isAuthorizedCall = true;
                } else if (JwtUtil.validateToken(tokenStr)) {
                    isAuthorizedCall = true;
                }
            }
            if (!isAuthorizedCall) {
                returnCode = HTTP_FORBIDDEN_STATUS;
                return api.getErrorJSON(LocalizedText.getLocalizedString("API_ACCESS_FORBIDDEN"));
            }

            api.setRequest(request);
            // An account parameter replaces the session's account with a new Account built from
            // that value for this call.
            if (request.get("account") != null && api.getUserSession() != null) {
                api.getUserSession().setAccount(new Account(request.get("account")));
            }

            api.setMaxUserData();
            api.setFileUploadData(fileUploadData);
            api.setRawFile(rawFile);
            // Old sessions are purged just before the API runs, on every authorized call.
            UserSession.purgeOldSessions();
            json = api.handleRequest();

            // Any value of pretty, even the empty one from a bare "pretty" parameter, turns on
            // pretty printing.
            if (pretty != null) {
                return JsonFormatter.prettyPrint(json);
            } else {
                return json;
            }
        } else {
            returnCode = HTTP_ERROR_STATUS;
            return "Unknown action " + action;
        }
    }

    /**
     * Returns the preferences of the session that UserSession.getUserSession gives for the user
     * name.
     */
    public static HashMap<String, String> getUserPreferenceMap(String user) {
        UserSession u = UserSession.getUserSession(user);
        return u.getUserPreferences();
    }

    /**
     * Null user or null map is ignored; otherwise the map is handed to that user's session.
     */
    public static void setUserPreferenceMap(String user, HashMap<String, String> mp) {
        if (user != null && mp != null) {
            UserSession.getUserSession(user).setUserPreferences(mp);
        }
    }

    /**
     * Builds {current_state: ERROR, message: msg} with the JSONUtils helpers.
     */
    private String getErrorJSON(String msg) {
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append(jsonName("current_state", "ERROR", true));
        json.append(jsonName("message", msg));
        json.append("}");
        return json.toString();
    }

    /**
     * Sends the byte length as the content length and closes the body stream, which ends the
     * exchange.
     */
    private void sendResponse(HttpExchange exchange, int code, byte[] data) throws Exception {
        exchange.sendResponseHeaders(code, data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }

    /**
     * Length is taken from the UTF-8 bytes, not the characters, so "é" counts as 2.
     */
    private void sendResponse(HttpExchange exchange, int code, String data) throws Exception {
        String encoding = "UTF-8";
        Headers hds = exchange.getResponseHeaders();
        // contentType already ends with ";", giving "application/json; charset=UTF-8".
        hds.set("Content-Type", contentType + " charset=" + encoding);
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /**
     * Splits on "&" then "=", URL-decodes both sides and lowercases only the key.
     * "Action=Run&User=Bob&pretty" gives action→Run, user→Bob, pretty→"". A later duplicate key
     * overwrites an earlier one, and a pair that fails to decode is logged and skipped.
     */
    private HashMap<String, String> createMapFromQueryParams(String query) {
        HashMap<String, String> returnMap = new HashMap<>();

        if (query != null) {
            String[] queryParams = query.split(AND_DELIMITER);
            if (queryParams.length > 0) {
                for (String qParam : queryParams) {
                    try {
                        // "a=b=c" splits into three parts and keeps only "b" as the value.
                        String[] param = qParam.split(EQUAL_DELIMITER);
                        if (param.length > 0) {
                            if (param.length == 1 || param[1] == null) {
                                returnMap.put(URLDecoder.decode(param[0], "UTF-8").toLowerCase(), "");
                            } else {
                                returnMap.put(URLDecoder.decode(param[0], "UTF-8").toLowerCase(), URLDecoder.decode(param[1], "UTF-8"));
                            }
                        }
                    } catch (Exception e) {
                        Log.error(getClass(), "Exception in parsing Query param", e);
                    }
                }
            }
        }
        return returnMap;
    }
}
