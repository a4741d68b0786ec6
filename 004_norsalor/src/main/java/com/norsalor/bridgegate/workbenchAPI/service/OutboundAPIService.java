/*
 * Serves workbench requests on outbound templates. It checks a template's JSON against the map
 * names the template may refer to, and it renders an HTML diff between a template's saved and
 * unsaved text. Validation parses the JSON into an OutboundTemplateMaintenance, then
 * refreshCombinedMaps builds one combined Record for OutboundTemplateVerifier to check against.
 * That Record holds the fixed system records, trading-partner and account keys, the records of the
 * inbound template named as a dependency, a wrapper record per repeating field, and names taken
 * from the template's loops, plugins, variables and custom database fields. Unsaved edits held in
 * the UserSession are compared with the saved file for the diff, and are preferred over the saved
 * file when loading the inbound dependency. The service keeps no state of its own and is reached
 * through a lazily created singleton.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.VariableList;
import com.norsalor.bridgegate.db.CustomDBField;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.debug.TestingSession;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.services.OutboundTemplateVerifier;
import com.norsalor.bridgegate.util.HtmlDiffGenerator;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.parser.ParseException;

/**
 * API service for outbound template operations.
 * Handles validation, diff comparison, and other outbound template operations.
 */
public class OutboundAPIService {

    /**
     * Initialize on demand holder inner class
     */
    private static class ResourceHolder {

        /**
         * Created when ResourceHolder is first touched, which happens once, on the first
         * getInstance call; JVM class initialization makes that single creation thread-safe
         * without explicit locking.
         */
        public static final OutboundAPIService instance = new OutboundAPIService();
    }

    /**
     * Private Constructor
     */
    private OutboundAPIService() {
    }

    /**
     * Get an instance.
     */
    public static OutboundAPIService getInstance() {

        return ResourceHolder.instance;
    }

    /**
     * Validates outbound template JSON string without writing to file.
     * First parses the JSON to create OutboundTemplateMaintenance object,
     * then verifies it with records map for account and workflow group.
     * 
     * @param templateName Name of the template to validate
     * @param wfGroup Workflow group name
     * @param fileData JSON string to validate
     * @param account Account name
     * @param userSession User session
     * @return GenericServiceResponse with the warnings list, or an error message if parsing fails
     */
    public GenericServiceResponse validateOutboundTemplate(String templateName, String wfGroup, 
            String fileData, String account, UserSession userSession) throws ParseException 
    {
        // A fresh WFSession per call, so testing-session state and the parsed template are not
        // shared between validation requests.
        WFSession wfSession = new WFSession();
        OutboundTemplateMaintenance outboundTemplateMaintenance = new OutboundTemplateMaintenance(wfSession);

        try {
            try {
                // Attaches a TestingSession carrying the requesting user, creating and registering
                // one when the session has none.
                TestingSession ts = wfSession != null ? wfSession.getTestingSession() : null;
                if (ts == null) {
                    ts = new TestingSession(true);

                    if (wfSession == null) wfSession = new WFSession();
                    wfSession.setTestingSession(ts);
                }

                // Set user on testing session
                ts.user = userSession.getUser();

            } catch (Exception e) {
                // A failure while preparing the testing session is only logged; parsing of the
                // JSON still runs afterwards.
                Log.exception(getClass(), e);
            }

            // Parse the JSON string to populate the outboundTemplateMaintenance object
            // This throws exceptions if parsing fails, which we catch below
            outboundTemplateMaintenance.parseJSONTemplateString(templateName, true, fileData);
        } catch (Exception e) {
            // Parsing failed - return error message
            String errorMsg = e.getMessage();

            // A missing or empty template message is passed back unchanged so the caller sees that
            // exact cause; any other failure, including one with a null message, becomes the
            // localized generic validation error.
            if (errorMsg != null && errorMsg.contains("Template file not found or empty"))
                return new GenericServiceResponse(errorMsg, null, ResponseStatus.FAILED);

            // Any other parsing failure gets a generic validation error
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_TEMPLATE_VALIDATION_FAILED"), null, ResponseStatus.FAILED);
        }

        // Build combinedRecords with all system records, plugins, and other records
        Record combinedRecords = refreshCombinedMaps(outboundTemplateMaintenance, account, userSession, wfGroup);

        // Now verify the parsed object with the records map
        List<Warning> warningList = OutboundTemplateVerifier.verify(outboundTemplateMaintenance, combinedRecords, account, wfGroup);

        // Each Warning becomes its toString text, on a copy of the verifier's list; an empty
        // warning list yields SUCCESS with an empty data list.
        List<String> filteredData = new ArrayList<>(warningList).stream()
                .map(warning -> warning.toString())
                .collect(Collectors.toList());

        // Reaching here means parsing succeeded; warnings found by the verifier do not change the
        // SUCCESS status, they travel only as the data payload.
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), filteredData, ResponseStatus.SUCCESS);
    }

    /**
     * Get HTML diff between saved and unsaved outbound template changes. Compares
     * the saved template on disk with the unsaved changes in the session.
     * 
     * @param account           Account name
     * @param wfGroupName       Workflow group name
     * @param templateName      Template file name
     * @param user              User
     * @param userSession       User session (contains unsaved changes)
     * @return GenericServiceResponse with success flag and diff HTML or error
     *         message
     */
    public GenericServiceResponse getOutboundDiffHtml(String account, String wfGroupName, String templateName, 
            String user, UserSession userSession) {
        try {
            // Saved templates live under account, workflow group and outbound_templates; for
            // example, account acme and group wf1 give acme/wf1/outbound_templates/<templateName>,
            // joined with the platform separator.
            String path = account + File.separator + wfGroupName + File.separator
                    + "outbound_templates";

            // Get saved version from disk
            String originalJson = new OutboundTemplateMaintenance().getTemplateJSON(user,
                    path + File.separator + templateName, false);

            // Get unsaved changes from session
            String currentJson = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path + File.separator +
                    templateName));

            // The unsaved text is looked up by the path after FileUtil.makePathConsistant; a null
            // or empty result means nothing is pending, so no diff is attempted and FAILED is
            // returned.
            if (StringUtils.isEmpty(currentJson)) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("NO_CHANGES_TO_COMPARE"), null, ResponseStatus.FAILED);
            }

            // The saved JSON is passed first and the unsaved JSON second, so the HTML shows the
            // session edits as changes against the file on disk.
            String diffHtml = HtmlDiffGenerator.generateHtmlDiff(originalJson, currentJson,
                true);
            // On success the HTML travels as the data and the message is null.
            return new GenericServiceResponse(null, diffHtml, ResponseStatus.SUCCESS);

        } catch (Exception e) {
            // Any failure, such as reading the saved file, collapses into one localized error
            // without the exception detail and without a log entry.
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_GENERATING_DIFF"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Refreshes the combinedRecords map by:
     * 1. Creating a combined export map for the template
     * 2. Restructuring any repeating fields
     * 3. Adding plugin field map names
     * 4. Adding variable names
     * 5. Adding segment/loop counts
     *
     * @param otMaint OutboundTemplateMaintenance
     * @param account String
     * @param userSession UserSession
     * @param wfGroupName String
     * 
     * @return Record
     * @throws ParseException
     */
    public static Record refreshCombinedMaps(OutboundTemplateMaintenance otMaint, String account, UserSession userSession,
            String wfGroupName) throws ParseException
    {
        Record bodyRecords = new Record();
        Record headersRecords = new Record();
        Record trailerRecords = new Record();
        // Records are gathered in systemRecords and appended to combinedRecords once complete;
        // they remain the same objects in both, so names added later to a count or lookup record
        // through either container appear in the returned result.
        Record systemRecords = new Record();
        Record combinedRecords = new Record();

        Record rec;
        Field fld;

        // ADD GLOBAL SEGMENT COUNT
        rec = new Record();
        // The three count records start empty and gain one field per loop type that asks for that
        // count, both later in this method and in pluginAndVariableSearch.
        rec.setName("GLOBAL_SEGMENT_COUNT");
        rec.setRecordType("GLOBAL_SEGMENT_COUNT"); // the counts below find it by its type
        systemRecords.getRecordList().add(rec);

        // ADD SEGMENT COUNT
        rec = new Record();
        rec.setName("SEGMENT_COUNT");
        rec.setRecordType("SEGMENT_COUNT"); // the counts below find it by its type
        systemRecords.getRecordList().add(rec);

        // ADD LOOP COUNT
        rec = new Record();
        rec.setName("LOOP_COUNT");
        rec.setRecordType("LOOP_COUNT"); // the counts below find it by its type
        systemRecords.getRecordList().add(rec);

        // ADD SYSTEM MAPS
        rec = new Record();
        // SYSTEM_DATA gets no record type, unlike the count records; its fields are the fixed
        // system map names offered to templates, each a bare Field with only a map name set.
        rec.setName("SYSTEM_DATA");
        systemRecords.getRecordList().add(rec);
            Field fld1 = new Field();
            fld1.setMapName("TODAY");
            rec.getFieldList().add(fld1);
            Field fldTom = new Field();
            fldTom.setMapName("TOMORROW");
            rec.getFieldList().add(fldTom);
            Field fldYes = new Field();
            fldYes.setMapName("YESTERDAY");
            rec.getFieldList().add(fldYes);
            Field fldA = new Field();
            fldA.setMapName("HOSTNAME");
            rec.getFieldList().add(fldA);
            Field fldB = new Field();
            fldB.setMapName("IP_ADDRESS");
            rec.getFieldList().add(fldB);
            Field fldC = new Field();
            fldC.setMapName("BRIDGEGATE_HOME");
            rec.getFieldList().add(fldC);
            // MAP TO ACCESS THE SERVER BUILD NUMBER
            Field fldC2 = new Field();
            fldC2.setMapName("SERVER_VERSION_BUILD");
            rec.getFieldList().add(fldC2);
            Field fldD = new Field();
            fldD.setMapName("WFG_HOME");
            rec.getFieldList().add(fldD);
            Field fld2 = new Field();
            fld2.setMapName("TRANSACTION_ID");
            rec.getFieldList().add(fld2);
            Field fld2_1 = new Field();
            fld2_1.setMapName("IS_REPROCESS");
            rec.getFieldList().add(fld2_1);
            Field fld2_2 = new Field();
            fld2_2.setMapName("IS_PROCESS_INCOMPLETE");
            rec.getFieldList().add(fld2_2);
            Field fld2_3 = new Field();
            fld2_3.setMapName("IS_REALTIME");
            rec.getFieldList().add(fld2_3);
            Field fld2a = new Field();
            fld2a.setMapName("GUID");
            rec.getFieldList().add(fld2a);
            Field fldIsT = new Field();
            fldIsT.setMapName("IS_RUNNING_IN_WORKBENCH");
            rec.getFieldList().add(fldIsT);
            Field fldAlias = new Field();
            fldAlias.setMapName("SERVER_CONFIG_ALIAS");
            rec.getFieldList().add(fldAlias);
            Field fldUrl = new Field();
            fldUrl.setMapName("SERVER_CONFIG_EXTERNAL_URL");
            rec.getFieldList().add(fldUrl);
            Field fldUrls = new Field();
            fldUrls.setMapName("SERVER_CONFIG_SERVER_URLS");
            rec.getFieldList().add(fldUrls);
            Field fldSer = new Field();
            fldSer.setMapName("SERVER_CONFIG_SERVER_URL");
            rec.getFieldList().add(fldSer);
            Field fld2b = new Field();
            fld2b.setMapName("WORKFLOW_NAME");
            rec.getFieldList().add(fld2b);
            Field fld2c = new Field();
            fld2c.setMapName("WORKFLOW_GROUP_NAME");
            rec.getFieldList().add(fld2c);
            Field fld2d = new Field();
            fld2d.setMapName("ACCOUNT_NAME");
            rec.getFieldList().add(fld2d);
            Field fld2e = new Field();
            fld2e.setMapName("IN_TEMPLATE_NAME");
            rec.getFieldList().add(fld2e);
            Field fld2f = new Field();
            fld2f.setMapName("OUT_TEMPLATE_NAME");
            rec.getFieldList().add(fld2f);
            Field fld3 = new Field();
            fld3.setMapName("OUT_RECORD_COUNT");
            rec.getFieldList().add(fld3);
            Field fld4 = new Field();
            fld4.setMapName("IN_RECORD_COUNT");
            rec.getFieldList().add(fld4);
            Field fld5 = new Field();
            fld5.setMapName("OUT_CHAR_COUNT");
            rec.getFieldList().add(fld5);
            Field fld6 = new Field();
            fld6.setMapName("IN_CHAR_COUNT");
            rec.getFieldList().add(fld6);
            fld = new Field();
            fld.setMapName("XML_VERSION_TAG");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("IN_EDI_VERSION");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("OUT_EDI_VERSION");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("IN_TRANS_SET");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("OUT_TRANS_SET");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("IN_FIELD_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("IN_RECORD_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("IN_GROUP_COMP_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("IN_COMP_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("IN_REPETITION_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("IN_ESCAPE_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("OUT_FIELD_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("OUT_RECORD_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("OUT_GROUP_COMP_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("OUT_COMP_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("OUT_REPETITION_DELIMITER");
            rec.getFieldList().add(fld);
            fld = new Field();
            fld.setMapName("OUT_ESCAPE_DELIMITER");
            rec.getFieldList().add(fld);

            // ADD TRADING PARTNER MAPS
            Record tradingPartnerRecord;
            tradingPartnerRecord = new Record();
            tradingPartnerRecord.setName("TRADING_PARTNER_KEYS");
            systemRecords.getRecordList().add(tradingPartnerRecord);

            // One field per distinct trading partner key stored for this account; a null result
            // from the persister is treated as no keys, leaving an empty TRADING_PARTNER_KEYS
            // record.
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            ArrayList keys = db.getDistinctTradingPartnerKeysForAccountName(account);
            if (keys == null) keys = new ArrayList();

            for (int i = 0; i < keys.size(); i++) {
                // Keys arrive in a raw ArrayList and are cast to String, so every element must be
                // a String.
                String key = (String) keys.get(i);
                Field tradField = new Field();
                tradField.setMapName(key);
                tradingPartnerRecord.getFieldList().add(tradField);
            }

        // ADD ACCOUNT INFO MAPS
        Record accountInfoRecord;
        accountInfoRecord = new Record();
        accountInfoRecord.setName("ACCOUNT_KEYS");
        systemRecords.getRecordList().add(accountInfoRecord);

        // Same pattern for account-level keys: a null list gives an empty ACCOUNT_KEYS record.
        ArrayList keyValueList = TradingPartnerPersister.getInstance().getDistinctAccountKeysForAccountName(account);
        if (keyValueList == null) keyValueList = new ArrayList();

        for (int i = 0; i < keyValueList.size(); i++) {
            String key = (String) keyValueList.get(i);
            Field tradField = new Field();
            tradField.setMapName(key);
            accountInfoRecord.getFieldList().add(tradField);
        }


        // ADD GLOBAL VARIABLE MAPS
        Record varRecord = new Record();
        varRecord.setName("VARIABLE");
        varRecord.setRecordType("VARIABLE"); // the search below finds it by its type
        systemRecords.getRecordList().add(varRecord);

        // ADD GLOBAL VARIABLE COLLECTION MAPS
        Record varCollectionRecord = new Record();
        // VARIABLE_COLLECTION, and SESSION_DATA below, are added with neither fields nor a record
        // type, so nothing in this method fills them.
        varCollectionRecord.setName("VARIABLE_COLLECTION");
        systemRecords.getRecordList().add(varCollectionRecord);

        // ADD CUSTOM DATABASE MAPS
        Record dbRecord = new Record();
        dbRecord.setName("CUSTOM_DB_FIELD");
        dbRecord.setRecordType("CUSTOM_DB_FIELD"); // the search below finds it by its type
        systemRecords.getRecordList().add(dbRecord);

        // ADD SEQUENCE OBJECTS
        Record seqRecord = new Record();
        seqRecord.setName("SEQUENCE");
        seqRecord.setRecordType("SEQUENCE"); // the search below finds it by its type
        systemRecords.getRecordList().add(seqRecord);

        // ADD SESSION OBJECTS
        Record sesRecord = new Record();
        sesRecord.setName("SESSION_DATA");
        systemRecords.getRecordList().add(sesRecord);

        // ADD PLUGIN OBJECTS
        Record pluginRecord = new Record();
        pluginRecord.setName("PLUGIN");
        pluginRecord.setRecordType("PLUGIN"); // the search below finds it by its type
        systemRecords.getRecordList().add(pluginRecord);

        // ADD PROCESSING ERRORS
        Record procErrRecord = new Record();
        procErrRecord.setName("PROCESSING_ERRORS");
        systemRecords.getRecordList().add(procErrRecord);
            // Each error record exposes a single ERROR_STRING field.
            fld = new Field();
            fld.setMapName("ERROR_STRING");
            procErrRecord.getFieldList().add(fld);

        // ADD TRANSLATION ERRORS
        Record transErrRecord = new Record();
        transErrRecord.setName("TRANSLATION_ERRORS");
        systemRecords.getRecordList().add(transErrRecord);
            fld = new Field();
            fld.setMapName("ERROR_STRING");
            transErrRecord.getFieldList().add(fld);

        // ADD VALIDATION ERRORS
        Record validErrRecord = new Record();
        validErrRecord.setName("VALIDATION_ERRORS");
        systemRecords.getRecordList().add(validErrRecord);
            fld = new Field();
            fld.setMapName("ERROR_STRING");
            validErrRecord.getFieldList().add(fld);

        // Appends four further localized validation error records here, so they sit between the
        // error records above and STATUS_MESSAGES in the record order.
        setValidationErrorsToSystemRecords(systemRecords, combinedRecords, fld);

        // ADD CLIENT STATUS MESSAGES
        Record statusMsgRecord = new Record();
        statusMsgRecord.setName("STATUS_MESSAGES");
        systemRecords.getRecordList().add(statusMsgRecord);
            fld = new Field();
            fld.setMapName("MESSAGE_STRING");
            statusMsgRecord.getFieldList().add(fld);

        // SET SYSTEM RECORDS IN COMBINED
        combinedRecords.getRecordList().addAll(systemRecords.getRecordList());

        // Without an outbound template only the system records are available
        if (otMaint == null) {
            return combinedRecords; // Still return with system records
        }

            // ADD INBOUND TEMPLATES
            HashMap th = otMaint.getTemplateHeader();
            String accountName = account;

            // Without a DEPENDENCIES entry the method returns here, before the repeating-field
            // wrappers and the plugin, variable, database and count names are added, leaving only
            // the system records and keys.
            String dependency = (String) th.get("DEPENDENCIES");
            if (dependency == null) return combinedRecords;

            String templatePath = "";
            String templateName = "";
            // Stays true for the sibling form below, which builds its path from the outbound file
            // name and is not checked against the account folder.
            boolean dependencyInAccount = true;
            // Backslashes become slashes so the slash test below picks the form the same way for
            // both separator styles.
            dependency = dependency.replace('\\', '/');

            // A bare name means an inbound template beside this outbound one. After one trailing
            // comma is dropped, the outbound file name is cut at outbound_templates and
            // inbound_templates is appended. For example, acme/wf1/outbound_templates/out.json
            // with dependency Orders gives acme/wf1/inbound_templates and Orders.json. The file
            // name is expected to contain outbound_templates.
            if (dependency.indexOf("/") == -1) {
                if (dependency.endsWith(",")) dependency = dependency.substring(0, dependency.length() - 1);
                String otMaintFileName = otMaint.getFileName();
                templatePath = otMaintFileName.substring(0, otMaintFileName.indexOf("outbound_templates"));
                templatePath = templatePath + "inbound_templates";
                templateName = dependency + ".json";
            } else {
                if (dependency.endsWith(",")) dependency = dependency.substring(0, dependency.length() - 1);
                // A dependency with a path is taken relative to the account folder; for example,
                // account acme and sub/Orders, give templatePath acme/sub and templateName
                // Orders.json, the name being the segment after the last slash.
                templatePath = accountName + "/" + dependency.substring(0, dependency.lastIndexOf("/"));
                templateName = dependency.substring(dependency.lastIndexOf("/") + 1) + ".json";
                // The joined path is normalized and must stay below the account folder; an entry
                // such as ../other/Orders fails, is logged, and is then read neither from the
                // session nor from disk.
                dependencyInAccount = isInsideFolder(accountName, templatePath, templateName);
                if (!dependencyInAccount) {
                    Log.error(OutboundAPIService.class,
                        "Inbound template dependency is outside the account folder: " + dependency);
                }
            }

            // Unsaved session edits for the dependency win over the saved file, so validation sees
            // inbound changes not yet written.
            String json = dependencyInAccount
                    ? userSession.getUnsavedChanges(FileUtil.makePathConsistant(templatePath + File.separator + templateName))
                    : null;

            if (json == null && dependencyInAccount) {
                try {
                    // Falls back to the saved inbound template; any read failure just leaves json
                    // null, and the outbound template is then checked without inbound records.
                    json = new InboundTemplateMaintenance().getTemplateJSON(userSession.getUser(), templatePath + File.separator +
                            templateName, true);
                } catch (Exception e) {
                    json = null;
                }
            }

            // Content of ten characters or fewer is skipped as if absent.
            if (json != null && json.length() > 10) {
                InboundTemplateMaintenance itm = null;

                    itm = new InboundTemplateMaintenance();
                    try {
                        // A parse failure is logged and processing continues with whatever the
                        // maintenance object holds, which may be a partial or empty body.
                        itm.parseJSONTemplateString(templatePath + File.separator + templateName, true, json);
                    } catch (ParseException | RuntimeException pe) {
                        // Template parsing failed – log it and continue with whatever was parsed
                        Log.error(OutboundAPIService.class,
                            "Failed to parse inbound template: " + templatePath + File.separator + templateName + " - " + pe.getMessage());
                    }

                    Map templateHeader = itm.getTemplateHeader();
                    // The inbound header names which record is the header and which the trailer;
                    // when either is null, no record is sorted into that list.
                    String header = (String) templateHeader.get("HEADER_RECORD_TYPE");
                    String trailer = (String) templateHeader.get("TRAILER_RECORD_TYPE");

                    Record records = itm.getTempBody();

                    // Defensive: if records is null, create empty Record and set it into maintenance
                    if (records == null) {
                        records = new Record();
                        itm.setTempBody(records);
                    }

                    // Each top-level inbound record is sorted into header, trailer or body by name
                    // and, whichever it is, appended to combinedRecords; nested records are not
                    // flattened here and are reached only by the repeating-field scan.
                    for (int j = 0; j < records.getRecordList().size(); j++) {
                        Record record = (Record) records.getRecordList().get(j);

                        if (header != null && header.equals(record.getName()))
                            headersRecords.getRecordList().add(record);
                        else if (trailer != null && trailer.equals(record.getName()))
                            trailerRecords.getRecordList().add(record);
                        else
                            bodyRecords.getRecordList().add(record);

                        combinedRecords.getRecordList().add(record);
                    }
            }

        // Wrap each repeating field in its own Record that links to the parent record, for looping
        ArrayList<Record> repeatableFieldsList = new ArrayList<Record>();
        // Scans everything gathered so far, system and inbound records alike; the wrappers are
        // appended after the scan, so they are never scanned themselves.
        repeatableFieldsList.addAll( getRepeatingFields(combinedRecords.getRecordList()) );
        // Add these repeatableFields to the combinedRecordsList
        combinedRecords.getRecordList().addAll(repeatableFieldsList);

        // ADD PLUGIN MAP NAMES
        pluginAndVariableSearch(otMaint.getHeaderLoop().getFieldList(), combinedRecords);
        // Header, body and trailer loops are searched in that order with combinedRecords as
        // target, whose typed VARIABLE, PLUGIN, SEQUENCE, CUSTOM_DB_FIELD and count records are
        // the objects built above.
        pluginAndVariableSearch(otMaint.getBody().getFieldList(), combinedRecords);
        pluginAndVariableSearch(otMaint.getTrailerLoop().getFieldList(), combinedRecords);

        // The three top-level loops are not items in the lists searched above, so their own flags
        // are handled here; each loop with count-loops set adds its type as a field to LOOP_COUNT.
        if (otMaint.getHeaderLoop().isCountLoops()) {
            Record record = systemRecords.getRecordByType("LOOP_COUNT");
            fld = new Field();
            fld.setMapName(otMaint.getHeaderLoop().getType());
            record.getFieldList().add(fld);
        }

        if (otMaint.getBody().isCountLoops()) {
            Record record = systemRecords.getRecordByType("LOOP_COUNT");
            fld = new Field();
            fld.setMapName(otMaint.getBody().getType());
            record.getFieldList().add(fld);
        }

        if (otMaint.getTrailerLoop().isCountLoops()) {
            Record record = systemRecords.getRecordByType("LOOP_COUNT");
            fld = new Field();
            fld.setMapName(otMaint.getTrailerLoop().getType());
            record.getFieldList().add(fld);
        }

        // Same for segment counts; for example, a body of type ORDER with the flag set adds an
        // ORDER field to SEGMENT_COUNT.
        if (otMaint.getHeaderLoop().isCountSegments()) {

            Record record = systemRecords.getRecordByType("SEGMENT_COUNT");
            fld = new Field();
            fld.setMapName(otMaint.getHeaderLoop().getType());
            record.getFieldList().add(fld);
        }

        if (otMaint.getBody().isCountSegments()) {

            Record record = systemRecords.getRecordByType("SEGMENT_COUNT");
            fld = new Field();
            fld.setMapName(otMaint.getBody().getType());
            record.getFieldList().add(fld);
        }

        if (otMaint.getTrailerLoop().isCountSegments()) {

            Record record = systemRecords.getRecordByType("SEGMENT_COUNT");
            fld = new Field();
            fld.setMapName(otMaint.getTrailerLoop().getType());
            record.getFieldList().add(fld);
        }

        // And for global segment counts; a loop with several flags set appears in several count
        // records.
        if (otMaint.getHeaderLoop().isGlobalCountSegments()) {

            Record record = systemRecords.getRecordByType("GLOBAL_SEGMENT_COUNT");
            fld = new Field();
            fld.setMapName(otMaint.getHeaderLoop().getType());
            record.getFieldList().add(fld);
        }

        if (otMaint.getBody().isGlobalCountSegments()) {

            Record record = systemRecords.getRecordByType("GLOBAL_SEGMENT_COUNT");
            fld = new Field();
            fld.setMapName(otMaint.getBody().getType());
            record.getFieldList().add(fld);
        }

        if (otMaint.getTrailerLoop().isGlobalCountSegments()) {

            Record record = systemRecords.getRecordByType("GLOBAL_SEGMENT_COUNT");
            fld = new Field();
            fld.setMapName(otMaint.getTrailerLoop().getType());
            record.getFieldList().add(fld);
        }

        // The result lists system records first, then inbound records, then repeating-field
        // wrappers, with harvested names added into the system records afterwards.
        return combinedRecords;
    }


    /**
     * Checks that the file named by folder and name lies within the base folder.
     */
    private static boolean isInsideFolder(String baseFolder, String folder, String name) {
        try {
            // A null base is treated as an empty one.
            Path base = Paths.get(baseFolder == null ? "" : baseFolder).normalize();
            Path target = Paths.get(folder, name).normalize();
            // With no base, any relative path that does not start by climbing out through .. is
            // accepted.
            if (base.toString().isEmpty()) {
                return !target.isAbsolute() && !target.startsWith("..");
            }
            // Path.startsWith compares whole name elements, so base acme accepts
            // acme/sub/Orders.json but neither acmeX/Orders.json nor acme/../other/Orders.json
            // once normalized; a target equal to the base itself is refused.
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            // A string the file system cannot turn into a path counts as outside.
            return false;
        }
    }


    /**
     * Appends segment, element, transaction set and functional group validation error records to
     * systemRecords, each with one ERROR_STRING field; their names come from localized text, so
     * they differ by locale.
     */
    public static void setValidationErrorsToSystemRecords(Record systemRecords, Record combinedRecords, Field fld) {
        // ADD SEGMENT VALIDATION
        Record segValidErrRecord = new Record();
        segValidErrRecord.setName(LocalizedText.getLocalizedString("SEG_VAL_ERR"));
        systemRecords.getRecordList().add(segValidErrRecord);
        fld = new Field();
        fld.setMapName("ERROR_STRING");
        segValidErrRecord.getFieldList().add(fld);

        // ADD ELEMENT VALIDATION
        Record eleValidErrRecord = new Record();
        eleValidErrRecord.setName(LocalizedText.getLocalizedString("ELEM_VAL_ERR"));
        systemRecords.getRecordList().add(eleValidErrRecord);
        fld = new Field();
        fld.setMapName("ERROR_STRING");
        eleValidErrRecord.getFieldList().add(fld);

        // ADD TRANSACTION SET VALIDATION
        Record transSetValidErrRecord = new Record();
        transSetValidErrRecord.setName(LocalizedText.getLocalizedString("TRN_SET_VAL_ERR"));
        systemRecords.getRecordList().add(transSetValidErrRecord);
        fld = new Field();
        fld.setMapName("ERROR_STRING");
        transSetValidErrRecord.getFieldList().add(fld);

        // ADD FUNCTIONAL GROUP VALIDATION
        Record funGrpValidErrRecord = new Record();
        funGrpValidErrRecord.setName(LocalizedText.getLocalizedString("FNCT_GRP_VAL_ERR"));
        systemRecords.getRecordList().add(funGrpValidErrRecord);
        fld = new Field();
        fld.setMapName("ERROR_STRING");
        funGrpValidErrRecord.getFieldList().add(fld);

    } // End of setValidationErrorsToSystemRecords


    /**
     * Look for repeating fields. Each field labeled as repeating is put in a new
     * Record with the name of the field, linked to its parent record for looping.
     * 
     * @param recordList List<Record>
     * 
     * @return ArrayList<Record>
     */
    public static ArrayList<Record> getRepeatingFields( ArrayList<Record> recordList ) {
        // Starts the recursion with an empty list that the helper fills in place and returns.
        ArrayList<Record> repeatableFieldList = new ArrayList<>();
        repeatableFieldList = getRecurseRepeatingField( recordList, repeatableFieldList );
        return repeatableFieldList; // Send back to calling method for inclusion in the
        // combinedRecordsList
    }

    /**
     * Recurse into the Record passed into this method.
     * 
     * @param recordList          List<Record>
     * @param repeatableFieldList ArrayList<Record>
     * 
     * @return ArrayList<Record> repeatableFieldList
     */
    private static ArrayList<Record> getRecurseRepeatingField( ArrayList<Record> recordList, ArrayList<Record> repeatableFieldList ) {
        // A repeating Field gets a wrapper Record whose name and type are the field's map name and
        // whose parent is the record holding it. Its only field is that same Field object, not a
        // copy, so changes to one show in the other.
        Iterator<Record> iter1 = recordList.iterator();
        while( iter1.hasNext() ) {
            Record record = iter1.next();
            List<TemplateItem> fieldList = record.getFieldList();
            Iterator<TemplateItem> iter2 = fieldList.iterator();
            while( iter2.hasNext() ) {
                Object obj = iter2.next();

                if( obj instanceof Field ) {
                    Field field = (Field) obj;
                    if( field.isRepeatingField() ) {
                        Record fakeRec = new Record();
                        fakeRec.setRecordType( field.getMapName() );
                        fakeRec.setName( field.getMapName() );
                        fakeRec.setParentRecord( record );
                        fakeRec.getFieldList().add( field );

                        repeatableFieldList.add( fakeRec );
                    }
                } else if( obj instanceof FieldGroup ) {
                    // A FieldGroup is a Record subtype, so it is wrapped in a one-item list and
                    // searched the same way, letting repeating fields inside groups be found with
                    // the group as parent.
                    ArrayList<Record> temp = new ArrayList<Record>();
                    temp.add((FieldGroup) obj);
                    getRecurseRepeatingField(temp, repeatableFieldList);
                }
            }
            // Child records are searched after the record's own items, so wrappers come out
            // depth-first in list order.
            if( record.getRecordList().size() > 0 )
                getRecurseRepeatingField( record.getRecordList(), repeatableFieldList );
        }
        return repeatableFieldList;
    } // End of getRecurseRepeatingField


    /**
     * This will add all plugin outbound map names, variable names, custom database and sequence map names
     * and loop/segment counts to the systemRecords record for use with mapping.
     * 
     * @param fieldList <ArrayList>
     * @param systemRecords <Record>
     */
    private static void pluginAndVariableSearch(ArrayList fieldList, Record systemRecords) {
        // refreshCombinedMaps passes combinedRecords as the second argument; target records are
        // found by record type, so the typed records set up there must already be in it.
        for( int i = 0; i < fieldList.size(); i++ ) {
            Object o = fieldList.get(i);

            if( o instanceof Loop ) {

                Loop loop = (Loop)o;

                // Nested loops register their own counts here, as refreshCombinedMaps does for the
                // three top-level loops, and then their items are searched recursively.
                if( loop.isCountLoops() ) {
                    Record record = systemRecords.getRecordByType("LOOP_COUNT");
                    Field fld = new Field();
                    fld.setMapName(loop.getType());
                    record.getFieldList().add(fld);
                }

                if( loop.isCountSegments() ) {

                    Record record = systemRecords.getRecordByType("SEGMENT_COUNT");
                    Field fld = new Field();
                    fld.setMapName(loop.getType());
                    record.getFieldList().add(fld);
                }

                if( loop.isGlobalCountSegments() ) {

                    Record record = systemRecords.getRecordByType("GLOBAL_SEGMENT_COUNT");
                    Field fld = new Field();
                    fld.setMapName(loop.getType());
                    record.getFieldList().add(fld);
                }

                ArrayList list = loop.getFieldList();
                pluginAndVariableSearch(list, systemRecords);

            } else if( o instanceof ConditionalFields ) {

                // Conditional blocks contribute nothing themselves; only their inner items are
                // searched.
                ConditionalFields cf = (ConditionalFields)o;
                pluginAndVariableSearch(cf.getFieldList(), systemRecords);

            } else if( o instanceof CustomDBField ) {

                CustomDBField multiField = (CustomDBField)o;

                // A SEQUENCE offers only its first outbound field's map name, under SEQUENCE. A
                // QUERY offers every outbound field that has a map name, under CUSTOM_DB_FIELD.
                // Any other type adds nothing.
                if( multiField.getType().equals("SEQUENCE") ) {

                    ArrayList outboundFieldList = multiField.getOutboundFieldList();

                    if( outboundFieldList.size() > 0 ) {
                        Field OUTfield = (Field)outboundFieldList.get(0);

                        if( OUTfield.getMapName() != null ) {
                            String mapName = OUTfield.getMapName();

                            Record record = systemRecords.getRecordByType("SEQUENCE");
                            Field fld = new Field();
                            fld.setMapName(mapName);
                            record.getFieldList().add(fld);
                        }
                    }
                } else if( multiField.getType().equals("QUERY") ) {

                    ArrayList outboundFieldList = multiField.getOutboundFieldList();

                    if( outboundFieldList.size() > 0 ) {
                        for( int i2 = 0; i2 < outboundFieldList.size(); i2++ ) {
                            Field OUTfield = (Field)outboundFieldList.get(i2);

                            if( OUTfield.getMapName() != null ) {
                                String mapName = OUTfield.getMapName();

                                Record record = systemRecords.getRecordByType("CUSTOM_DB_FIELD");
                                Field fld = new Field();
                                fld.setMapName(mapName);
                                record.getFieldList().add(fld);
                            }
                        }
                    }
                }
            } else if( o instanceof Plugin ) {

                try {
                    Plugin plugin = (Plugin)o;
                    ArrayList list = plugin.getOutboundFieldList();

                    if( list != null ) {
                        for( int j = 0; j < list.size(); j++ ) {
                            Field field = (Field)list.get(j);
                            String recordType = field.getRecordType();
                            String mapName = field.getMapName();

                            // Only plugin fields with both a non-empty record type and a non-empty
                            // map name are offered, and only the map name is stored under PLUGIN.
                            if( recordType != null && recordType.length() > 0 && mapName != null
                                    && mapName.length() > 0 ) {
                                Record record = systemRecords.getRecordByType("PLUGIN");

                                if( record != null ) {
                                    Field fld = new Field();
                                    fld.setMapName(mapName);
                                    record.getFieldList().add(fld);
                                }
                            }
                        }
                    }
                } catch( Exception e ) {
                    // A failure, such as a list element that is not a Field, skips the rest of
                    // this plugin's fields, but the loop goes on with the next item.
                    System.out.println("Exception adding plugin map names to combinedRecords: " + e.getMessage() );
                }
            } else if( o instanceof VariableList ) {
                VariableList var = (VariableList)o;

                Record record = systemRecords.getRecordByType("VARIABLE");
                // When no VARIABLE-typed record is found, one named VARIABLE is appended so the
                // variable name is still recorded.
                if( record == null ) {
                    record = new Record(); record.setName("VARIABLE");
                    systemRecords.getRecordList().add(record);
                }

                // Each VariableList adds its name per occurrence, so a variable used twice appears
                // twice.
                Field fld = new Field();
                fld.setMapName(var.getName());
                record.getFieldList().add(fld);
            }
        }

    } // End of pluginAndVariableSearch()



}
