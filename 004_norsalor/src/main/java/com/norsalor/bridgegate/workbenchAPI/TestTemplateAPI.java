/*
 * Drives a template-only debug test from the workbench: it starts a DebugSession on submitted test
 * data, steers it with breakpoint JSON, and reports its state and translated output. handleRequest
 * dispatches on the "action" parameter, and every branch reads or replaces the DebugSession held
 * on userSession, which is the state shared between requests. The start action has to come first,
 * because the step, state, output and workflow-template branches answer with a "terminated" error
 * when no session exists. Most branches return the snapshot built by
 * getTestTemplateDebugSessionData. Settings are copied into the session and into per-user
 * Preferences, and test data is kept in testdata.txt under the user's root directory so it can be
 * reloaded later.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.debug.DebugSession;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Request handler that reads its input from the inherited request map, userSession and
 * currentAccount, and returns a string body, which may be JSON, raw translated output or raw test
 * data.
 */
public class TestTemplateAPI extends BaseAPI {

    
    @Override
    public String handleRequest() {
        String json = "";
        String action = request.get("action");

        // Checked before any parameter is read, so every action needs a logged-in user session.
        if (userSession == null) {
            return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
        }
        
        String account = request.get("account");
        String user = request.get("user");
        String breakpoints = request.get("breakpoints");
        String debug_action = request.get("debug_action");
        String inbound = request.get("inbound");
        boolean decodeInput = false;
        
        try {
            if ("start_test_template".equals(action)) {
                DebugSession dsess = userSession.getDebugSession();
                // Breakpoints arrive URL-encoded and are decoded only when present, so a null
                // value installs no breakpoint list.
                String breakPointString = breakpoints;
                if (breakPointString != null) {
                    breakPointString = URLDecoder.decode(breakpoints, "UTF-8");
                }
                // When the existing session came from a workflow test, it is reused instead of
                // being replaced: the current breakpoint is cleared, the new list is installed and
                // the session is unpaused. The outbound JSON template is loaded only if it has not
                // been loaded yet.
                if (dsess != null && dsess.isTestByTemplateFromTestByWorkflow) {
                	dsess.getTestingSession().setCurrentBreakPoint(null);
                    dsess.getTestingSession().setBreakPoint(breakPointString);
                    dsess.setPaused(false);
                    if (dsess.getTestingSession().outboundJson == null) {
                        dsess.setJSONTempalte();
                    }
                    json = getTestTemplateDebugSessionData(dsess);
                    return json;
                }
                // Any other earlier session is cancelled before a new one takes its place, so a
                // user session drives at most one debug run at a time.
                if (dsess != null) {
                    UserSession.cancelPreviousDebug(dsess);
                }
                dsess = new DebugSession(userSession.getSessionId(), null);
                dsess.setStepForward(false);            
                dsess.isStartedByTestByTemplate = true;
                // Template names and validation options are applied before breakpoints and the
                // account, and the same call also writes them to the user's preferences.
                saveTestTemplateSettings(dsess, request);
            	dsess.getTestingSession().setBreakPoint(breakPointString);
                dsess.getTestingSession().setCurrentWFItem(null);
                userSession.setDebugSession(dsess);
                dsess.setUser(user);
                dsess.setInEncoding("UTF-8");
                dsess.setOutEncoding("UTF-8");
                // The logged-in Account object is reused when the requested account name matches
                // it; otherwise a new Account is built from the name alone.
                if (currentAccount != null && account.equals(currentAccount.getAccountName())) {
                    dsess.setAccount(currentAccount);
                } else {
                    dsess.setAccount(new Account(account));
                }
                String input = (String)request.get("input");
                String testData = input;
                String inboundTemplate = (String)request.get("inbound");
                // A value starting with "-- " skips decoding, delimiter adjustment and saving, but
                // the raw input is still handed to the session below.
                if (input != null && !input.startsWith("-- ") && inboundTemplate != null && !inboundTemplate.startsWith("-- ")) {
                    if (input != null) {
                        // URLDecoder throws on malformed percent escapes; the raw input is then
                        // used unchanged.
                        try {
                            testData = URLDecoder.decode(input, "UTF-8");
                        } catch (Exception ex) {
                            testData = input;
                        }
                    }
                    InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
                    // The template is loaded from a path of the form
                    // account/group/inbound_templates/name.json, for example
                    // "A/G/inbound_templates/T.json" for account A, group G and template T.
                    String jsoninTemp = itm.getTemplateJSON(user, account + "/" + (String)request.get("wfgroupname_in") + "/inbound_templates/" + (String)request.get("inbound") + ".json", true);
                    if (testData != null && testData.length() > 0) {
                        // Line breaks are rewritten to the delimiter declared by the inbound
                        // template before the data is saved and run.
                        testData = adjustForCRLF(testData, jsoninTemp);
                    }
                    saveTestData(user, testData);
                }
                // Test data, UI event and thread name are set before start(), so the session has
                // its full configuration by the time it begins running.
                dsess.setTestData(testData);
                dsess.setUiEvent("START");
                dsess.setName("DEBUG_THREAD_" + user);
                dsess.start();          
                // The snapshot is taken right after start, so it may show an early state; later
                // progress is read through get_test_template_state.
                json = getTestTemplateDebugSessionData(dsess);
                return json;
            }
            // When no session exists, a temporary one is created and never stored on userSession,
            // so in that case only the saved preferences outlast the request.
            if ("save_test_template_settings".equals(action)) {
                DebugSession dsess = userSession.getDebugSession();
                if (dsess == null) {
                    dsess = new DebugSession(userSession.getSessionId(), null);
                }
                saveTestTemplateSettings(dsess, request);
                json = "{\"status\":\"success\"}";
                return json;
            }
            if ("test_template_action".equals(action)) {
            	// The client's breakpoint list is decoded here; for RESUME, for STOP and for an
            	// unrecognised or absent debug_action it is the list that gets installed.
            	if (breakpoints != null) {
                	breakpoints = URLDecoder.decode(breakpoints, "UTF-8");
                }
                DebugSession dsess = userSession.getDebugSession();
                boolean setPausedFalse = false;
                if (dsess == null) {
                    json = getErrorJSON("Debug session terminated. Rerun the test.");
                    return json;
                }
                // The outbound template JSON is loaded lazily on the first action if the session
                // has not loaded it yet.
                if (dsess.getTestingSession().outboundJson == null) {
                    dsess.setJSONTempalte();
                }
                // The breakpoint type defaults to "body"; for example, STEP with no type builds
                // {"breakpoint":[{"breakpoint_type":"body","break_on":"STEP"}]}.
                String bptype = ((String)request.get("type") == null) ? "body" : (String)request.get("type");
                // STEP and NEXT_RECORD replace the client's breakpoints with one synthetic
                // breakpoint. RESUME, STEP, NEXT_RECORD and STOP all clear the current breakpoint
                // and mark the session to be unpaused.
                if (debug_action != null && debug_action.equalsIgnoreCase("STEP")) {
                	dsess.getTestingSession().setCurrentBreakPoint(null);
                    setPausedFalse = true;
                    breakpoints = "{ \"breakpoint\": [{ \"breakpoint_type\":\"" + bptype + "\", \"break_on\":\"STEP\"}]}";
                }
                if (debug_action != null && debug_action.equalsIgnoreCase("NEXT_RECORD")) {
                	dsess.getTestingSession().setCurrentBreakPoint(null);
                    setPausedFalse = true;
                    breakpoints = "{ \"breakpoint\": [{ \"breakpoint_type\":\"" + bptype + "\", \"break_on\":\"NEXT_RECORD\"}]}";
                }
                if (debug_action != null && debug_action.equalsIgnoreCase("RESUME")) {
                	dsess.getTestingSession().setCurrentBreakPoint(null);
                    setPausedFalse = true;
                }
                // STOP also cancels the session through UserSession.cancelPreviousDebug, yet the
                // breakpoints and UI event are still applied to it below.
                if (debug_action != null && debug_action.equalsIgnoreCase("STOP")) {
                	dsess.getTestingSession().setCurrentBreakPoint(null);
                    setPausedFalse = true;
                    UserSession.cancelPreviousDebug(dsess);
                }
                // PAUSE leaves setPausedFalse unset and installs a fixed body-level STEP
                // breakpoint, whatever type was requested.
                if (debug_action != null && debug_action.equalsIgnoreCase("PAUSE")) {
                	dsess.getTestingSession().setCurrentBreakPoint(null);
                    breakpoints = "{ \"breakpoint\": [{ \"breakpoint_type\":\"body\", \"break_on\":\"STEP\"}]}";
                }
                Log.debug(getClass(), user + " Setting breakpoints:" + breakpoints);
            	// Breakpoints are replaced on every call. The UI event receives the raw
            	// debug_action, which may be null.
            	dsess.getTestingSession().setBreakPoint(breakpoints);
                dsess.setUiEvent(debug_action);
                // Unpausing comes after the new breakpoints are installed, so the resumed session
                // already sees them.
                if (setPausedFalse) {
                    dsess.setPaused(false);
                }
                json = getTestTemplateDebugSessionData(dsess);        
                return json;
            }
            if ("get_test_template_state".equals(action)) {
            	DebugSession dsess = userSession.getDebugSession();
                if (dsess == null) {
                    json = getErrorJSON("Debug session terminated. Rerun the test.");
                    return json;
                }
                json = getTestTemplateDebugSessionData(dsess);
                return json;
            }
            if ("get_test_template_output".equals(action)) {
            	DebugSession dsess = userSession.getDebugSession();
                if (dsess == null) {
                    json = getErrorJSON("Debug session terminated. Rerun the test.");
                    return json;
                }
                // returns the first non-empty output of the first outbound entry
                if (dsess.wfSession != null && dsess.wfSession.getTmpOutboundFileNames() != null) {
                    try {
                        // Only the first key of the outbound map is examined, and within its list
                        // the first DataStream with non-empty text wins; which key comes first
                        // depends on the map's iteration order.
                        Iterator it = dsess.wfSession.getTmpOutboundFileNames().keySet().iterator();
                        if (it.hasNext()) {
                            String key = (String)it.next();
                            List<DataStream> dsList = dsess.wfSession.getTmpOutboundFileNames().get(key);
                            for (DataStream ds : dsList) {
                                String data = ds.getAsString(dsess.wfSession.getEncoding());
                                if (data != null && data.length() != 0) {
                                    json = data;
                                    break;
                                }
                            }
                           
                        }
                    } catch (Exception e) {
                        Log.exception(getClass(), e);
                    }
                }
                // HTML output keeps the default content type; other output that contains "<?xml"
                // or starts with "<" is sent as text/xml, and anything else, such as JSON, keeps
                // the default.
                if (json.startsWith("<!doctype html>") || json.startsWith("<html")) {
                    // html keeps the default content type
                } else {
                    if (json.indexOf("<?xml") != -1 || json.startsWith("<")) {
                        contentType = "text/xml;";
                    }
                }
                return json;
            }
            // Returns raw test data rather than JSON, preferring the session's copy over the copy
            // saved in testdata.txt.
            if ("get_test_template_data".equals(action)) {
            	DebugSession dsess = userSession.getDebugSession();
                if (dsess != null && dsess.getTestData() != null) {
                    return dsess.getTestData();
                }
                return getTestData(user);
            }
            if ("get_test_templates_for_workflow".equals(action)) {
            	DebugSession dsess = userSession.getDebugSession();
                if (dsess == null) {
                    json = getErrorJSON("Debug session terminated. Rerun the test.");
                    return json;
                }
                // If the outbound name is not set yet, the request waits one second, once, for the
                // session to fill it in; it is not a loop, so the name can still be null
                // afterwards.
                if (dsess.getOutbound() == null) {
                	Thread.sleep(1000);
                }
                // A name stored as a path is reduced to its group and bare name, for example
                // "A/G/inbound_templates/T.json" becomes group "G" and name "T". On a parse
                // failure the error is logged and the values already set are kept.
                if (dsess.getInbound() != null && dsess.getInbound().indexOf("/") > 0) {
                    try {
                        String[] parts = dsess.getInbound().split("/");
                        dsess.setWfGroupNameIn(parts[1]);
                        dsess.setInbound(parts[3].substring(0, parts[3].indexOf(".")));
                    } catch (Exception e) {
                        Log.error(getClass(), "Error parsting inbound tempalte name", e);
                    }
                }
                if (dsess.getOutbound() != null && dsess.getOutbound().indexOf("/") > 0) {
                    try {
                        String[] parts = dsess.getOutbound().split("/");
                        dsess.setWfGroupNameOut(parts[1]);
                        dsess.setOutbound(parts[3].substring(0, parts[3].indexOf(".")));
                    } catch (Exception e) {
                        Log.error(getClass(), "Error parsting outbound tempalte name", e);
                    }
                }
                json = "{ \"inbound_template\": {";
                json += jsonName("wfgroup", dsess.wfGroupNameIn, true);
                json += jsonName("name", dsess.getInbound());
                json += "}";
                json += ", \"outbound_template\": {";
                json += jsonName("wfgroup", dsess.wfGroupNameOut, true);
                json += jsonName("name", dsess.getOutbound());
                json += "} }";
                // The outbound template JSON is loaded after the names are normalised; this branch
                // has no return and falls through to the final return.
                dsess.setJSONTempalte();
            }

        } catch (Exception e) {
        	Log.debug(TestTemplateAPI.class, action + ": " + e.getMessage());
        	json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
        }
        return json;
    }
    
    /**
     * Builds one JSON object: session_id and current_state; SESSION_DATA, TP_DATA and the status
     * fields when a current workflow item exists; current_breakpoint when set; then
     * last_access_time and translated_data. addComma places the separators between fields.
     */
    private String getTestTemplateDebugSessionData(DebugSession dsess) {
        StringBuilder json = new StringBuilder();
        
        if (dsess == null) {
            return getErrorJSON("Debug session terminated. Rerun the test.");
        }
        json.append("{");
        json.append(jsonName("session_id", userSession.getSessionId(), true));

        IWorkflowItem wfitem = dsess.getTestingSession().getCurrentWFItem();
        // Any item status other than NOT_EXECUTED, PROCESSING or PAUSED means the item is done, so
        // FINISHED is reported instead of the session's own state.
        if (wfitem != null && (
        		!wfitem.getStatus().equals("NOT_EXECUTED") 
        		&& !wfitem.getStatus().equals("PROCESSING")
				&& !wfitem.getStatus().equals("PAUSED")
			)
        ) {
            json.append(jsonName("current_state", "FINISHED", true));
        } else {
            json.append(jsonName("current_state", dsess.getCurrentState(), true));
        }
        if (dsess.getTestingSession().getCurrentWFItem() != null) {
            StatusContainer sc = wfitem.getStatusContainer();
            Map<String, String> varMap = sc.getSessionVarMap();
            // SESSION_DATA is written only when the item's variable map is non-empty. Item keys
            // are localized; global variables go into the same object under their raw key with the
            // suffix " (GLOBAL_DATA)", so key X becomes "X (GLOBAL_DATA)".
            if (varMap.size() > 0) {
                json.append("\"SESSION_DATA\": [");
                json.append("{");
                json.append(jsonName("WFItem", wfitem.getName(), true));
                Iterator itr = varMap.keySet().iterator();
                while (itr.hasNext()) {
                    Object obj = itr.next();
                    // Keys that are not Strings are skipped.
                    if (obj instanceof String) {
                        addComma(json);
                        String key = (String)obj;
                        String localizedKey = LocalizedText.getCoreStringDoNotReportMissing(key);
                        Object value = varMap.get(key);
                        json.append(jsonName(localizedKey, convertToString(value)));
                    }
                }
                if (wfitem.getWfSession() != null && wfitem.getWfSession().getGlobalSessVarMap() != null) {
                	Iterator itr1 = wfitem.getWfSession().getGlobalSessVarMap().keySet().iterator();
                	while (itr1.hasNext()) {
                		Object obj = itr1.next();
                		if (obj instanceof String) {
                			addComma(json);
                			String key = (String)obj;
                			Object value = wfitem.getWfSession().getGlobalSessVarMap().get(key);
                			json.append(jsonName((key + " (GLOBAL_DATA)"), convertToString(value)));
                		}
                	}
                }
                json.append("} ]");
            }
            // TP_DATA is always written as an array; all partner fields are flattened into one
            // object, and the array is empty when there is no partner info.
            addComma(json);
            TradingPartnerInfo tpi = sc.getTradingPartnerInfo();
            json.append("\"TP_DATA\": [");
            if (tpi != null && tpi.getTradingPartnerInfoList().size() > 0) {
                json.append("{");
                Iterator itr = tpi.getTradingPartnerInfoList().iterator();
                while (itr.hasNext()) {
                    TradingPartnerInfo tpin = (TradingPartnerInfo)itr.next();
                    addComma(json);
                    json.append(jsonName(tpin.getFieldKey(), tpin.getFieldValue()));
                }
                json.append("}");
            }
            json.append("]");
            // The status text begins with the elapsed time since the item began, followed by its
            // status messages joined with <br> for display.
            String status = LocalizedText.getLocalizedString("ELAPSED_TIME") + " " + DateUtil.formatTimeString(System.currentTimeMillis() - wfitem.getBeginWorkFlowTime()) + "<br>" + LocalizedText.expandCoreSubString(GeneralUtil.tokenize(sc.getStatusMessagesIterable(), "<br>"));
            String valErrs = LocalizedText.expandCoreSubString(GeneralUtil.tokenizeArrayList(sc.getValidationErrors(), "<br>"));
            String error = LocalizedText.expandCoreSubString(GeneralUtil.tokenize(sc.getProcessingErrorsIterable(), "<br>"));
            String transErrs = LocalizedText.expandCoreSubString(GeneralUtil.tokenizeArrayList(sc.getTranslationError(), "<br>"));
            String procErro = "";
            // The processing error count is added only when positive; for example, a count of 2
            // appends "<br>Processing Errors Count 2" to the processing errors text.
            if (sc.getProcessingErrorCount() > 0) {
                procErro = "Processing Errors Count " + sc.getProcessingErrorCount();
            }
            addComma(json);
            // A failure here is logged, and whatever fields were already appended stay in the
            // builder.
            try {
                json.append(jsonName("Status Messages", removeNewLines(status)) + ",");
                json.append(jsonName("Translation Errors", removeNewLines(transErrs)) + ",");
                String perrors = error;
                if (procErro.length() > 0) {
                   perrors += "<br>" + procErro;
                }
                json.append(jsonName("Processing Errors", removeNewLines(perrors)) + ",");
                json.append(jsonName("Validation Errors", removeNewLines(valErrs)));
            } catch (Exception e) {
                Log.exception(getClass(), e);
            }
        }
        // The breakpoint is embedded as a JSON value through toJson, not as a quoted string; a
        // PAUSED state with no breakpoint is only logged.
        if (dsess.getTestingSession().getCurrentBreakPoint() != null) {
            addComma(json);
            json.append("\"current_breakpoint\":" + dsess.getTestingSession().getCurrentBreakPoint().toJson());
        } else {
            if ("PAUSED".equals(dsess.getCurrentState())) {
                Log.debug(getClass(), dsess.getTestingSession().user +  " Pause with no breakpoint: CBP=" + dsess.getTestingSession().getCurrentBreakPoint());
                Log.debug(getClass(), dsess.getTestingSession().user  + " Current State = " + dsess.getCurrentState());
            }
        }
        
        addComma(json);
        // The epoch milliseconds at response time, sent as a string.
        json.append(jsonName("last_access_time", "" + System.currentTimeMillis()));
        addComma(json);
        json.append("\"translated_data\": [");
        // Every non-empty DataStream under every key becomes one entry with the key as id. A
        // backing file is read as UTF-8 when it exists; otherwise the in-memory content is decoded
        // with the session's encoding.
        if (dsess.wfSession != null && dsess.wfSession.getTmpOutboundFileNames() != null) {
            try {
                Iterator it = dsess.wfSession.getTmpOutboundFileNames().keySet().iterator();
                while (it.hasNext()) {
                    String key = (String)it.next();
                    List<DataStream> dsList = dsess.wfSession.getTmpOutboundFileNames().get(key);
                    for (DataStream ds : dsList) {
                    	String data = "";
                    	if (ds.getFile() != null && ds.getFile().exists()) {
                    		data = Files.readString(Path.of(ds.getFile().getAbsolutePath()), StandardCharsets.UTF_8);
                    	} else {
                    		data = ds.getAsString(dsess.wfSession.getEncoding());
                    	}
                        if (data != null && data.length() != 0) {
                            addComma(json);
                            json.append("{");
	                        json.append(jsonName("id", key));
	                        addComma(json);
	                        // When an output template parser exists for the key, its aggregated
	                        // data is appended after the stream's own content.
	                        if (dsess.testingSession.getOutputTemplateJSONParser(key) != null) {
	                        	data = data + Optional.ofNullable((String)dsess.testingSession.getOutputTemplateJSONParser(key).getOutDataAggregator().getAggregateData().toString()).orElse("");
	                        }
	                        json.append(jsonName("data", data));
	                        json.append("}");
                        }
                    }
                }
            } catch (Exception e) {
                Log.exception(getClass(), e);
            }
        }
        json.append("]");
        json.append("}");
        return json.toString();
    }
    
    /**
     * Copies template names and validation flags from the request into the session and mirrors
     * them to the Preferences node /bridgegate/workbench/<user>/TestTemplate. Exceptions are only
     * printed, so a failure part-way leaves the earlier updates in place.
     */
    private void saveTestTemplateSettings(DebugSession dsess, HashMap<String, String> request) {
        try {
        	
	    	dsess.setWfGroupNameIn((String)request.get("wfgroupname_in"));
	    	String outTemplate = (String)request.get("outbound");
	    	String fullOutTemp = outTemplate;
	    	// The outbound value may carry its own group: "G/T" gives group G and name T. Without
	    	// a slash, the group comes from wfgroupname_out, so T with group G2 is stored as
	    	// "G2/T". If outbound is absent, indexOf throws and nothing after this point runs.
	    	int idx = outTemplate.indexOf("/");
	    	if (idx > 0) {
	    		dsess.setWfGroupNameOut(outTemplate.substring(0, idx));
	    		dsess.setOutbound(outTemplate.substring(idx + 1));
	    	} else {
	    		dsess.setOutbound(outTemplate);
	        	dsess.setWfGroupNameOut((String)request.get("wfgroupname_out"));
	        	fullOutTemp = request.get("wfgroupname_out") + "/" + fullOutTemp;
	    	}
	        dsess.setInbound((String)request.get("inbound"));
	
	        dsess.setInEncoding("UTF-8");
	        dsess.setOutEncoding("UTF-8");
	        
	        // Options are reset first so flags from a previous call do not carry over. Sub-flags
	        // are enabled only under an enabled master flag, and they are stored as their raw
	        // request values or "false".
	        dsess.getInboundTemplateOptions().setAllOptionsToFalse();
	        
	        Preferences prefs = Preferences.of("/bridgegate/workbench/" + (String)request.get("user") + "/TestTemplate");
	        if ("true".equalsIgnoreCase((String)request.get("in_val"))) {
	            prefs.put("IN_VAL", "TRUE");
	            dsess.getInboundTemplateOptions().setValidationEnabled(true);
	           
	            dsess.getInboundTemplateOptions().setElementValidationEnabled("true".equalsIgnoreCase((String)request.get("in_val_elmt")));
	            prefs.put("IN_VAL_ELMT", (request.get("in_val_elmt") != null)? (String)request.get("in_val_elmt") : "false");
	           
	            dsess.getInboundTemplateOptions().setSegmentValidationEnabled("true".equalsIgnoreCase((String)request.get("in_val_seg")));
	            prefs.put("IN_VAL_SEG", (request.get("in_val_seg") != null)? (String)request.get("in_val_seg") : "false");
	
	            dsess.getInboundTemplateOptions().setFunctionalGroupValidationEnabled("true".equalsIgnoreCase((String)request.get("in_val_func")));
	            prefs.put("IN_VAL_FUNC", (request.get("in_val_func") != null)? (String)request.get("in_val_func") : "false");
	            
	            dsess.getInboundTemplateOptions().setTransactionSetValidationEnabled("true".equalsIgnoreCase((String)request.get("in_val_trans")));
	            prefs.put("IN_VAL_TRANS", (request.get("in_val_trans") != null)? (String)request.get("in_val_trans") : "false");
	        } else {
	            // With inbound validation off, the master flag and all four sub-flags are stored
	            // as "false".
	            prefs.put("IN_VAL", "false");
	            prefs.put("IN_VAL_ELMT", "false");
	            prefs.put("IN_VAL_SEG", "false");
	            prefs.put("IN_VAL_FUNC", "false");
	            prefs.put("IN_VAL_TRANS", "false");
	        }
	        // The outbound options follow the same reset-then-enable pattern and the same
	        // preference layout as the inbound ones.
	        dsess.getOutboundTemplateOptions().setAllOptionsToFalse();
	        if ("true".equalsIgnoreCase((String)request.get("out_val"))) {
	            prefs.put("OUT_VAL", "TRUE");
	            dsess.getOutboundTemplateOptions().setValidationEnabled(true);
	           
	            dsess.getOutboundTemplateOptions().setElementValidationEnabled("true".equalsIgnoreCase((String)request.get("out_val_elmt")));
	            prefs.put("OUT_VAL_ELMT", (request.get("out_val_elmt") != null)? (String)request.get("out_val_elmt") : "false");
	           
	            dsess.getOutboundTemplateOptions().setSegmentValidationEnabled("true".equalsIgnoreCase((String)request.get("out_val_seg")));
	            prefs.put("OUT_VAL_SEG", (request.get("out_val_seg") != null)? (String)request.get("out_val_seg") : "false");
	           
	            dsess.getOutboundTemplateOptions().setFunctionalGroupValidationEnabled("true".equalsIgnoreCase((String)request.get("out_val_func")));
	            prefs.put("OUT_VAL_FUNC", (request.get("out_val_func") != null)? (String)request.get("out_val_func") : "false");
	           
	            dsess.getOutboundTemplateOptions().setTransactionSetValidationEnabled("true".equalsIgnoreCase((String)request.get("out_val_trans")));
	            prefs.put("OUT_VAL_TRANS", (request.get("out_val_trans") != null)? (String)request.get("out_val_trans") : "false");
	        } else {
	            prefs.put("OUT_VAL", "false");
	            prefs.put("OUT_VAL_ELMT", "false");
	            prefs.put("OUT_VAL_SEG", "false");
	            prefs.put("OUT_VAL_FUNC", "false");
	            prefs.put("OUT_VAL_TRANS", "false");
	        }
	
	        // Template names are trimmed before saving, and a missing value is stored as an empty
	        // string.
	        prefs.put("INBOUND_TEMPLATE_WORKFLOW_GROUP", (((request.get("wfgroupname_in") != null)? ((String)request.get("wfgroupname_in")).trim() : "")));
	        prefs.put("INBOUND_TEMPLATE", (((request.get("inbound") != null)? ((String)request.get("inbound")).trim() : "")));
	        prefs.put("OUTBOUND_TEMPLATE", ((fullOutTemp != null)? fullOutTemp : ""));
	        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        
    /**
     * Rewrites each "\n" in the data to the delimiter named in the template header, meaning the
     * text before "BODY": CRLF or %0D%0A gives "\r\n" and CR or %0D gives "\r", so "a\nb" becomes
     * "a\r\nb" under CRLF. Other delimiters, templates of 10 characters or fewer, and a template
     * without "BODY" (whose substring call throws) leave the data unchanged.
     */
    private String adjustForCRLF(String testData, String jsonTemplate) {
        try {
            if (jsonTemplate != null && jsonTemplate.length() > 10) {
                String tempHeader = jsonTemplate.substring(0, jsonTemplate.indexOf("BODY"));
                if (tempHeader != null && (tempHeader.indexOf("LINEDELIMITER\":\"CRLF\"") > 0 || tempHeader.indexOf("LINEDELIMITER\":\"%0D%0A\"") > 0)) {
                    testData = testData.replaceAll("\n", "\r\n");
                } else {
                    if  (tempHeader != null && (tempHeader.indexOf("LINEDELIMITER\":\"CR\"") > 0 || tempHeader.indexOf("LINEDELIMITER\":\"%0D\"") > 0)) {
                        testData = testData.replaceAll("\n", "\r");
                    }
                }
            }
        } catch (Exception e) { }
        return testData;
    }

    /**
     * Overwrites testdata.txt in the user's root directory as UTF-8, creating the directory if
     * needed; any failure is logged and not rethrown.
     */
    private void saveTestData(String user, String testdata) {
        try {
            String directoryName = BridgeGateController.getUserRootDir(user);
            File directory = new File(directoryName);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(directory + File.separator + "testdata.txt"), "UTF-8"));
            try {
                out.write(testdata);
            } finally {
                out.close();
            }
        } catch (Throwable t) {
           Log.exception(getClass(), t);
        }
    }
    
    /**
     * Reads the file that saveTestData writes. Files.readString decodes UTF-8 by default, and the
     * method returns an empty string when the file is missing or cannot be read; as a side effect
     * it creates the user directory if it is missing.
     */
    private String getTestData(String user) {
        String testData = "";
        try {
            String directoryName = BridgeGateController.getUserRootDir(user);
            File directory = new File(directoryName);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File f = new File(directory + File.separator + "testdata.txt");
            if (f.exists()) {
            	testData = Files.readString(Path.of(directory + File.separator + "testdata.txt"));
            }
        } catch (Throwable t) {
           Log.exception(getClass(), t);
        }
        return testData;
    }

}
