/*
 * Reads and writes schedule templates kept as files under the account root (account folder, then
 * workflow group folder, then a "schedules" folder), in XML or JSON form, and turns them into
 * Schedule objects and back. Reading goes through readTemplate, readTemplateJson or
 * parseTemplateFromXMLData into createSchedule or createScheduleJson, which check the
 * SCHEDULE_DEFINITION wrapper and then let buildSchedule or buildScheduleJson fill a Schedule
 * field by field. Writing goes through saveSchedule and saveScheduleEx into getTemplateJSON, which
 * wraps generateJSONFromSchedule's output and key-sorts it with sortJson so that the same schedule
 * gives the same text. migrateXMLtoJSONTemplates walks every account and group folder, converts
 * each XML template to JSON, copies the XML into a backup tree, re-reads the JSON to compare the
 * output, and then deletes the XML. Every path is built at call time from the BridgeGateController
 * singleton's account root; the class keeps no state of its own.
 */
package com.norsalor.bridgegate.scheduler;

import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.XMLParserUtil;
import com.norsalor.bridgegate.atomic.InconsistentStateException;
import com.norsalor.bridgegate.atomic.Transaction;
import com.norsalor.bridgegate.atomic.TransactionException;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds only constants, static helpers and two instance methods (the migration and
 * saveTemplateJSON), neither of which uses instance fields, so a fresh instance is enough to call
 * them.
 */
public class ScheduleTemplateMaintenance {

    /**
     * Name of the per-group subfolder that holds templates, used as
     * root/account/group/schedules/name.json when paths are built; interning a literal returns the
     * instance the literal already is.
     */
    public static final String SCHEDULES_FOLDER = "schedules".intern();

    /**
     * These names serve both as XML element names and as JSON keys, so the two formats share one
     * vocabulary: SCHEDULE_DEFINITION is the root wrapper, SCHEDULE its single child, and
     * COMMENTS, CALENDAR and WORKFLOW_KEY sit inside SCHEDULE.
     */
    public static final String SCHEDULE_DEFINITION = "SCHEDULE_DEFINITION".intern();
    public static final String SCHEDULE = "SCHEDULE".intern();
    public static final String CALENDAR = "CALENDAR".intern();
    public static final String COMMENTS = "COMMENTS".intern();
    public static final String WORKFLOW_KEY = "WORKFLOW_KEY".intern();

    /**
     * Runs the migration once from the command line; any Throwable is printed to standard output
     * rather than propagated, so main returns normally even when the migration throws.
     */
    public static void main(String[] args) {
        try {
            new ScheduleTemplateMaintenance().migrateXMLtoJSONTemplates();
        } catch (Throwable t) {
            System.out.println(t.toString());
        }
    }

    /**
     * Migrate template from XML to JSON
     */
    public void migrateXMLtoJSONTemplates() {
        // Start time for the elapsed-milliseconds figure in the closing log line.
        long tm = System.currentTimeMillis();
        // Counts templates converted to JSON text; it is incremented before the save, so a file
        // whose save then fails is still counted.
        int fileCnt = 0;
        try {
            Log.info(getClass(), "******Starting Schedule migrateXMLtoJSONTemplates ******");
            String accountRoot = BridgeGateController.getInstance().getAccountRootDir();

            // The backup tree sits beside the account root rather than inside it, e.g. root
            // "/data/accounts" gives "/data/accounts_xml_bk", so the account listing below never
            // walks into the backups.
            String bkRootDir = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk";
            // File.mkdir creates only the last path level, so the parent of the account root must
            // already exist for this to succeed.
            if (!(new File(bkRootDir).exists())) {
                // Create backup folder
                (new File(bkRootDir)).mkdir();
            }

            // Existence is checked again instead of trusting mkdir's return value; if the folder
            // is still missing, the run stops before any template is touched, because later steps
            // delete XML originals once they are copied there.
            if (!(new File(bkRootDir).exists())) {
                Log.error(getClass(), "*****Unable to create backup account folder. Stopping Migration ******");
                return;
            }

            // If the root cannot be listed, listFiles gives null and the loop throws; the outer
            // catch then logs the error and the closing summary still runs.
            File[] accountList = (new File(accountRoot)).listFiles();
            for (File accDir : accountList) {
                String accountName = accDir.getName();

                // Plain files at account level and the standard template library folder (name
                // matched ignoring case) are skipped; every other subfolder is treated as an
                // account.
                if (!accDir.isDirectory() || accountName.equalsIgnoreCase("STANDARD_TEMPLATE_LIBRARY")) {
                    // No need to do anything for standard templates
                    continue;
                }

                // Each subfolder of an account is taken as a workflow group; files directly in the
                // account folder are ignored.
                for (File wfDir : accDir.listFiles()) {
                    if (wfDir.isDirectory()) {
                        Log.debug(getClass(), "Migrating XML to JSON Shedule Template for " + accountName + "/" + wfDir.getName());
                        String ibtDirStr = wfDir.getAbsolutePath() + File.separator + ScheduleTemplateMaintenance.SCHEDULES_FOLDER;
                        // listFiles gives null when the group has no schedules folder, and such
                        // groups are skipped.
                        File[] ibtFiles = (new File(ibtDirStr)).listFiles();
                        if (ibtFiles == null) {
                            continue;
                        }

                        for (File scheduleTemplate : ibtFiles) {
                            // Holds the backup folder path only so the catch below can print it;
                            // it stays empty when the failure happens before the JSON is saved.
                            String destDirPath = "";
                            try {
                                // Only names ending in ".xml" (case-sensitive) are migrated, so
                                // JSON files already in the folder are left alone.
                                if (!scheduleTemplate.getName().endsWith(".xml")) {
                                    continue;
                                }
                                // Path relative to the account root, e.g.
                                // "acme/orders/schedules/daily.xml"; the next line drops the
                                // 4-character ".xml" to leave "acme/orders/schedules/daily", which
                                // later gets ".xml", ".json" or "DIFF" appended.
                                String inboundName = accountName + File.separator + wfDir.getName() + File.separator + ScheduleTemplateMaintenance.SCHEDULES_FOLDER + File.separator
                                        + scheduleTemplate.getName();
                                inboundName = inboundName.substring(0, inboundName.length() - 4);

                                String src = BridgeGateController.getInstance().getAccountRootDir() + File.separator + inboundName + ".xml";
                                // When a JSON file of the same name exists, the XML is counted as
                                // already migrated and deleted without conversion and without a
                                // backup copy.
                                if (new File(accountRoot + File.separator + inboundName + ".json").exists()) {
                                    // Already migrated
                                    new File(src).delete();
                                    continue;
                                }
                                // Account and group names are taken from the folder names as they
                                // are (not lowercased) and flow into the Schedule and its workflow
                                // keys.
                                WorkflowGroup wfg = new WorkflowGroup();
                                wfg.setAccountName(accountName);
                                wfg.setName(wfDir.getName());
                                // src ends in ".xml", so readTemplate takes its XML branch; any
                                // exception from reading or serializing lands in the per-file
                                // catch, so one bad template does not stop the others.
                                Schedule schedule = ScheduleTemplateMaintenance.readTemplate(wfg, src);
                                String json = ScheduleTemplateMaintenance.getTemplateJSON(schedule);
                                // Pretty-printed here so that the comparison below is between text
                                // in the same layout.
                                json = JsonFormatter.prettyPrint(json);
                                fileCnt++;

                                // saveTemplateJSON appends ".json" and writes under the account
                                // root; when it returns false no backup is made and the XML stays
                                // in place.
                                if (saveTemplateJSON(json, inboundName)) {
                                    destDirPath = FileUtil.makePathConsistant(BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk" + File.separator + inboundName);
                                    // Cutting at the last '/' leaves the folder part of the backup
                                    // path, e.g. ".../accounts_xml_bk/acme/orders/schedules",
                                    // which must exist before the copy.
                                    destDirPath = destDirPath.substring(0, destDirPath.lastIndexOf("/"));

                                    String dest = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk" + File.separator + inboundName + ".xml";
                                    FileUtil.createDirectory(destDirPath, 0);
                                    File destFile = new File(dest);
                                    // An older backup of the same name is removed first, so the
                                    // copy produces a fresh file.
                                    if (destFile.exists()) {
                                        destFile.delete();
                                    }
                                    FileUtil.copyFile(src, dest);

                                    // Verify we generate the same JSON from the new template
                                    schedule = ScheduleTemplateMaintenance.readTemplateJson(wfg,
                                            BridgeGateController.getInstance().getAccountRootDir() + File.separator + inboundName + ".json");
                                    // The re-read schedule goes through the same getTemplateJSON
                                    // and prettyPrint steps; on a mismatch the second text is
                                    // saved as "<name>DIFF.json" next to the template for
                                    // inspection, and the run still goes on to delete the XML.
                                    String jsonNew = ScheduleTemplateMaintenance.getTemplateJSON(schedule);
                                    jsonNew = JsonFormatter.prettyPrint(jsonNew);
                                    if (!json.equals(jsonNew)) {
                                        saveTemplateJSON(jsonNew, inboundName + "DIFF");
                                        Log.error(getClass(), "***********ERROR Creating JSON Template.  Diff in JSON template " + inboundName);
                                    }

                                    // The XML original is deleted only when the backup file
                                    // exists; otherwise it stays and the copy failure is logged.
                                    if (new File(dest).exists()) {
                                        // backup copied.  Delete original xml
                                        new File(src).delete();
                                    } else {
                                        Log.error(getClass(), "Error coping source xml " + src + " to " + dest);
                                    }
                                }
                            } catch (Exception ee) {
                                // Prints the backup folder path, which is empty when the failure
                                // came before the save.
                                System.out.println(destDirPath);
                                // Messages containing "Invalid schedule template structure" are
                                // not logged; readTemplateJson puts that phrase in its message
                                // when a JSON file has no SCHEDULE_DEFINITION. A null message is
                                // logged.
                                if (ee.getMessage() == null || !ee.getMessage().contains("Invalid schedule template structure")) {
                                    Log.error(getClass(), "migrateXMLtoJSONTemplates() Exception: " + ee.getMessage());
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Reached only for failures outside the per-file try, such as listing the folders; it
            // ends the walk, and the summary line below still runs.
            Log.error(getClass(), "migrateXMLtoJSONTemplates() Exception: " + e.getMessage());
        }
        // Reports the converted-file count and the elapsed milliseconds since the start of the
        // run.
        Log.info(getClass(), "******Finished Schedule migrateXMLtoJSONTemplates Files: " + fileCnt + " Time: " + (System.currentTimeMillis() - tm) + "ms ******");
    }

    /**
     * Write the schedule template file to the file system
     *
     * @param json         - json to write
     * @param templateFile - relative path and name of the template file
     */
    public boolean saveTemplateJSON(String json, String templateFile) {
        try {
            // Normalises the name so that "x.xml" and "x" both become "x.json" and "x.json" is
            // left unchanged; the name is taken as relative to the account root.
            if (templateFile.endsWith(".xml")) {
                templateFile = templateFile.substring(0, templateFile.length() - 4);
            }
            if (!templateFile.endsWith(".json")) {
                templateFile = templateFile + ".json";
            }

            String physicalFile = BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile;

            // The text is pretty-printed again before writing, which changes only layout; any
            // exception is logged and turned into a false return rather than thrown.
            UnicodeSupport.outToFile(physicalFile, new StringBuffer(JsonFormatter.prettyPrint(json)), "UTF8");

            return true;
        } catch (Exception e) {
            Log.exception(getClass(), e);
            return false;
        }
    }

    /**
     * Builds a Schedule from XML text already in memory; templateFileName is used only for
     * metadata: the file's last-modified time (0 when the file does not exist, as
     * File.lastModified gives), the group from the name of the folder directly holding the file,
     * the account from getAccountName, and the schedule name from the file name. Every failure is
     * rethrown as a BridgeGateException naming the file.
     */
    public static Schedule parseTemplateFromXMLData(String xmlData, String templateFileName) {
        try {
            File parsedFile = new File(templateFileName);
            Long lastModifiedTime = parsedFile.lastModified();
            WorkflowGroup wfGroup = new WorkflowGroup();
            wfGroup.setName(parsedFile.getParent() == null ? null : (new File(parsedFile.getParent())).getName());

            Document doc = DOM.parse(new StringReader(xmlData));
            // The regex "\\\\" matches one backslash, so Windows-style paths become '/'-separated
            // before getAccountName and the name extraction look for '/'.
            templateFileName = templateFileName.replaceAll("\\\\", "/");
            wfGroup.setAccountName(getAccountName(templateFileName));

            // Build schedule name from filename
            String scheduleName = null;
            try {
                // When the name has no ".xml", lastIndexOf gives -1 and substring throws; the
                // trace is printed and scheduleName stays null, so the schedule keeps the
                // lowercased NAME value from the XML.
                String schedName = templateFileName.substring(templateFileName.lastIndexOf("/") + 1);
                scheduleName = schedName.substring(0, schedName.lastIndexOf(".xml"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Schedule schedule = createSchedule(doc.getDocumentElement(), wfGroup.getAccountName(), wfGroup.getName());
            if (scheduleName != null) {
                schedule.setName(scheduleName);
            }
            // The file time is stored on the Schedule so that a later rescan can tell whether the
            // file changed.
            schedule.setFileLastModifiedTime(lastModifiedTime);
            return schedule;
        } catch (Exception e) {
            throw new BridgeGateException("An error has occurred reading the Schedule template, templateFileName=" + templateFileName + ". Error Message: " + e.getMessage(), e);
        }
    }

    /**
     * Files whose extension is exactly "json" (case-sensitive, per FilenameUtils) go to
     * readTemplateJson; every other name is parsed from disk as XML. Read and parse failures are
     * rethrown as BridgeGateException, while a failure to derive the name from the file is only
     * printed.
     */
    public static Schedule readTemplate(WorkflowGroup wfGroup, String templateFileName) throws BridgeGateException {
        if (FilenameUtils.getExtension(templateFileName).equals("json")) {
            return readTemplateJson(wfGroup, templateFileName);
        }
        Long lastModifiedTime;
        Document doc;
        String scheduleName = null;
        try {
            File parsedFile = new File(templateFileName);
            // The modification time is read before parsing, so it belongs to the version of the
            // file that is parsed unless the file changes in between.
            lastModifiedTime = parsedFile.lastModified();
            doc = DOM.parse(parsedFile);
        } catch (Exception e) {
            throw new BridgeGateException("An error has occurred reading the Schedule template, templateFileName=" + templateFileName + ". Error Message: " + e.getMessage(), e);
        }

        // Build schedule name from filename
        try {
            templateFileName = templateFileName.replaceAll("\\\\", "/");
            // Traced: "C:\acc\acme\orders\schedules\Daily.xml" becomes ".../schedules/Daily.xml",
            // and the name is "Daily", with case kept, unlike the NAME value, which buildSchedule
            // lowercases.
            String schedName = templateFileName.substring(templateFileName.lastIndexOf("/") + 1);
            scheduleName = schedName.substring(0, schedName.lastIndexOf(".xml"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A name derived from the file overrides the NAME value set by buildSchedule, so the file
        // name decides the schedule's name.
        Schedule schedule = createSchedule(doc.getDocumentElement(), wfGroup.getAccountName(), wfGroup.getName());
        if (scheduleName != null) {
            schedule.setName(scheduleName);
        }
        schedule.setFileLastModifiedTime(lastModifiedTime);
        return schedule;
    }

    /**
     * Returns the first path segment after the account root: with root "/data/accounts", the
     * prefix "/data/accounts/" is 15 characters, so for "/data/accounts/acme/orders/x.xml" start
     * is 15 and the next '/' is at 19, giving "acme". Matching is plain text, so the root must
     * appear in the path exactly as returned, followed by '/'.
     */
    static String getAccountName(String path) {
        String prefix = BridgeGateController.getInstance().getAccountRootDir() + "/";
        String delimiter = "/";

        int prefixIndex = path.indexOf(prefix);
        int startIndex = prefixIndex < 0 ? -1 : prefixIndex + prefix.length();
        int endIndex = path.indexOf(delimiter, startIndex);

        // A missing prefix gives start -1, and a segment with no '/' after it gives end -1; both
        // cases return null instead of a partial name.
        if (startIndex > -1 && endIndex > -1) {
            return path.substring(startIndex, endIndex);
        }
        return null;
    }

    /**
     * Parses the file with json-simple; the top-level value must be an object, otherwise the cast
     * throws. Every failure, including the missing-wrapper error thrown inside, is rewrapped by
     * the outer catch, so the final message carries the inner message after "Error Message:".
     */
    public static Schedule readTemplateJson(WorkflowGroup wfGroup, String templateFileName) throws BridgeGateException {
        try {
            File parsedFile = new File(templateFileName);
            Long lastModifiedTime = parsedFile.lastModified();
            FileReader reader = new FileReader(parsedFile.getAbsolutePath());
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = (JSONObject) parser.parse(reader);

            String scheduleName = null;
            try {
                templateFileName = templateFileName.replaceAll("\\\\", "/");
                String schedName = templateFileName.substring(templateFileName.lastIndexOf("/") + 1);
                // The name is the file name without ".json", e.g. ".../schedules/daily.json" gives
                // "daily".
                scheduleName = schedName.substring(0, schedName.lastIndexOf(".json"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null result means there was no SCHEDULE_DEFINITION or SCHEDULE key; it is logged
            // and turned into an exception instead of returning null.
            Schedule schedule = createScheduleJson(jsonObject, wfGroup.getAccountName(), wfGroup.getName());
            if (schedule == null) {
                Log.error(ScheduleTemplateMaintenance.class, "Invalid schedule template structure. Expected SCHEDULE_DEFINITION element not found in templateFileName="
                        + templateFileName);
                throw new BridgeGateException("Invalid schedule template structure. Expected SCHEDULE_DEFINITION element not found in templateFileName=" + templateFileName);
            }
            if (scheduleName != null) {
                schedule.setName(scheduleName);
            }
            schedule.setFileLastModifiedTime(lastModifiedTime);
            return schedule;
        } catch (Exception e) {
            throw new BridgeGateException("Invalid schedule an error has occurred reading the Schedule template, templateFileName=" + templateFileName + ". Error Message: " + e.getMessage(), e);
        }

    }

    /**
     * The root element must be named SCHEDULE_DEFINITION, otherwise null is returned; its
     * REVISION_ID and LAST_MODIFIED_USER attributes are read here and applied to the Schedule
     * built from the first SCHEDULE child element, and later SCHEDULE elements are never read.
     */
    private static Schedule createSchedule(Element schedulesParent, String accountName, String wfGroupName) {
        if (!schedulesParent.getNodeName().equals(SCHEDULE_DEFINITION)) {
            return null;
        }

        // Get version number from the schedules file
        String version = null;
        String revisionId = null;
        String lastModifiedUser = null;
        NamedNodeMap attrs = schedulesParent.getAttributes();
        for (int j = 0; j < attrs.getLength(); j++) {
            Node attr = attrs.item(j);
            if (attr.getNodeName().equals("VERSION")) {
                version = attr.getNodeValue();
            } else if (attr.getNodeName().equals("REVISION_ID")) {
                revisionId = attr.getNodeValue();
            } else if (attr.getNodeName().equals("LAST_MODIFIED_USER")) {
                lastModifiedUser = attr.getNodeValue();
            }
        }

        NodeList nodes = schedulesParent.getChildNodes();
        if (nodes == null) {
            return null;
        }

        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            // Text and comment nodes between elements are skipped; only element children are
            // matched by name.
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                if (currNodeName.equals(SCHEDULE)) {
                    // Found single schedule definition node. Build a template
                    Schedule sched = buildSchedule(accountName, wfGroupName, (Element) currNode);
                    // If different, then update the revision id
                    if (revisionId != null && !revisionId.isEmpty() && !revisionId.equalsIgnoreCase(sched.getRevisionId())) {
                        // The comparison ignores case, so a root REVISION_ID that differs from the
                        // element's only in letter case leaves the element's value in place; an
                        // empty or absent root value never overrides.
                        sched.setRevisionId(revisionId);
                    }
                    // If different, then update the lastModifiedUser
                    if (lastModifiedUser != null && !lastModifiedUser.isEmpty() && !lastModifiedUser.equalsIgnoreCase(sched.getLastModBy())) {
                        // Same rule for the user: a non-empty root value wins unless it equals the
                        // element's value ignoring case.
                        sched.setLastModBy(lastModifiedUser);
                    }
                    return sched;
                }
            }
        }

        return null;
    }

    /**
     * JSON form of createSchedule: it expects {"SCHEDULE_DEFINITION": {..., "SCHEDULE": {...}}}
     * and returns null when either key is missing. Header values are read with toString, so a
     * numeric REVISION_ID becomes its decimal text, e.g. 42 becomes "42".
     */
    public static Schedule createScheduleJson(JSONObject schedulesParent, String accountName, String wfGroupName) {
        if (!schedulesParent.containsKey(SCHEDULE_DEFINITION)) {
            return null;
        }
        // If SCHEDULE_DEFINITION holds something other than an object, this cast throws to the
        // caller, which readTemplateJson wraps.
        JSONObject schedulesDef = (JSONObject) schedulesParent.get(SCHEDULE_DEFINITION);

        // Get version number from the schedules file
        String version = null;
        String revisionId = null;
        String lastModifiedUser = null;
        if (schedulesDef.containsKey("VERSION")) {
            version = schedulesDef.get("VERSION").toString();
        }
        if (schedulesDef.containsKey("REVISION_ID")) {
            revisionId = schedulesDef.get("REVISION_ID").toString();
        }
        if (schedulesDef.containsKey("LAST_MODIFIED_USER")) {
            lastModifiedUser = schedulesDef.get("LAST_MODIFIED_USER").toString();
        }

        if (schedulesDef.containsKey(SCHEDULE)) {
            // Found single schedule definition node. Build a template
            Schedule sched = buildScheduleJson(accountName, wfGroupName, (JSONObject) schedulesDef.get(SCHEDULE));
            if (sched == null) {
                return null;
            }
            // If different, then update the revision id
            if (revisionId != null && !revisionId.isEmpty() && !revisionId.equalsIgnoreCase(sched.getRevisionId())) {
                // As in the XML path, a non-empty header REVISION_ID replaces the schedule's own
                // value unless they match ignoring case.
                sched.setRevisionId(revisionId);
            }
            // If different, then update the lastModifiedUser
            if (lastModifiedUser != null && !lastModifiedUser.isEmpty() && !lastModifiedUser.equalsIgnoreCase(sched.getLastModBy())) {
                sched.setLastModBy(lastModifiedUser);
            }

            return sched;
        }
        return null;
    }

    /**
     * An element with no attributes gives null. Attributes are visited in NamedNodeMap order; each
     * value is parsed once into valueInt for the numeric setters, empty values are skipped, and
     * names without a branch (such as WF_GROUP and REAL_TIME, which addScheduleElement writes) are
     * ignored.
     */
    private static Schedule buildSchedule(String accountName, String wfGroupName, Element scheduleElement) {
        NamedNodeMap attrs = scheduleElement.getAttributes();
        if (attrs.getLength() == 0) {
            return null;
        }

        Schedule schedule = new Schedule();

        schedule.setAccountName(accountName);
        schedule.setWfGroup(wfGroupName);

        for (int j = 0; j < attrs.getLength(); j++) {
            Node attr = attrs.item(j);
            String name = attr.getNodeName();
            String value = attr.getNodeValue();
            // valueInt stays 0 for text that is not an integer, and falls back to 0 when parseInt
            // fails, e.g. for "99999999999", which is beyond int range; 0 is also what the writers
            // treat as "not set" and leave out.
            int valueInt = 0;
            if (value != null && !value.isEmpty() && TextUtil.isIntegralNumeric(value)) {
                try {
                    valueInt = Integer.parseInt(value);
                } catch (Exception e) {
                    valueInt = 0;
                }
            }
            if (value == null || value.length() == 0) {
                continue;
            }

            if (name.equals("START_DATE")) {
                // Dates are handed to LegacySchedule with a null pattern and the time fields with
                // "HH:mm"; each result is wrapped in a Calendar in the default time zone.
                Timestamp time = LegacySchedule.getTimestampFromString(value, null);
                Calendar cal = Calendar.getInstance();
                cal.setTime(time);
                schedule.setStartDate(cal);
            } else if (name.equals("END_DATE")) {
                Timestamp time = LegacySchedule.getTimestampFromString(value, null);
                Calendar cal = Calendar.getInstance();
                cal.setTime(time);
                schedule.setEndDate(cal);
            } else if (name.equals("TIME")) {
                Timestamp time = LegacySchedule.getTimestampFromString(value, "HH:mm");
                Calendar cal = Calendar.getInstance();
                cal.setTime(time);
                schedule.setTime(cal);
            } else if (name.equals("END_TIME")) {
                Timestamp time = LegacySchedule.getTimestampFromString(value, "HH:mm");
                Calendar cal = Calendar.getInstance();
                cal.setTime(time);
                schedule.setEndTime(cal);
            } else if (name.equals("RUN_TIME")) {
                Timestamp time = LegacySchedule.getTimestampFromString(value, "HH:mm");
                Calendar cal = Calendar.getInstance();
                cal.setTime(time);
                schedule.setRunTime(cal);
            } else if (name.equals("INTERVAL_UNIT")) {
                schedule.setIntervalUnit(value);
            } else if (name.equals("INTERVAL_UNIT_TYPE")) {
                schedule.setIntervalUnitType(valueInt);
            } else if (name.equals("INTERVAL_QTY")) {
                schedule.setIntervalQty(valueInt);
            } else if (name.equals("ENABLED")) {
                // Only "FALSE" in any letter case disables the schedule; any other non-empty
                // value, such as "no", enables it. CONCURRENT below follows the same rule.
                if ("FALSE".equalsIgnoreCase(value)) {
                    schedule.setEnabled(false);
                } else {
                    schedule.setEnabled(true);
                }
            } else if (name.equals("CONCURRENT")) {
                if ("FALSE".equalsIgnoreCase(value)) {
                    schedule.setRunConcurrent(false);
                } else {
                    schedule.setRunConcurrent(true);
                }
            } else if (name.equals("DAY_OF_MONTH")) {
                schedule.setDayOfMonth(valueInt);
            } else if (name.equals("WEEK_OF_MONTH")) {
                schedule.setWeekOfMonth(valueInt);
            } else if (name.equals("DAY_OF_WEEK")) {
                schedule.setDayOfWeek(valueInt);
            } else if (name.equals("MONTH_OF_YEAR")) {
                schedule.setMonthOfYear(valueInt);
            } else if (name.equals("INCLUDE_DAYS")) {
                // Comma-separated day numbers; each one from 1 to 7 sets that flag, e.g. "2,4,9,x"
                // sets days 2 and 4, drops 9 as out of range and skips "x". An entry with spaces,
                // such as " 3", fails parseInt and is dropped.
                String[] includeDays = value.split("\\,");
                for (String includeDay : includeDays) {
                    if (includeDay != null && !includeDay.isEmpty()) {
                        try {
                            int dayNum = Integer.parseInt(includeDay);
                            if (dayNum > 0 && dayNum < 8) {
                                schedule.setIncludeDays(dayNum, true);
                            }
                        } catch (NumberFormatException nex) {
                            // ignore non-numeric day entries
                        }
                    }
                }
            } else if (name.equals("CRON_STRING")) {
                try {
                    // A cron string that fails to parse leaves the builder as it was, and reading
                    // continues.
                    schedule.getCronExprBuilder().setToCronString(value);
                } catch (ParseException pe) {
                    // invalid cron string is ignored
                }
            } else if (name.equals("PRIORITY")) {
                schedule.setPriority(value);
            } else if (name.equals("NAME")) {
                // NAME is lowercased; the callers then override it with the name derived from the
                // file when they can.
                schedule.setName(value.toLowerCase());
            } else if (name.equals("RUN_ON_SERVER")) {
                schedule.setRunOnServer(value);
            } else if (name.equals("REVISION_ID")) {
                schedule.setRevisionId(value);
            } else if (name.equals("MISFIRE_INSTRUCTION")) {
                // The value is normalised through getMisfireInstructionCore, the same call both
                // writers use before storing it.
                schedule.setMisfireInstruction(schedule.getMisfireInstructionCore(value));
            }

        } // for

        // If no MisfireInstruction, then assign default
        if (schedule.getMisfireInstruction() == null) {
            // The default depends on a controller-wide setting: when it is on, ADVANCED (cron)
            // schedules get DO_NOTHING and all others RESCHEDULE_NEXT_WITH_EXISTING_COUNT; when it
            // is off, every schedule gets SMART_POLICY.
            if (BridgeGateController.isScheduleMisfireDoNothing()) {
                if (schedule.getIntervalUnit().equalsIgnoreCase("ADVANCED")) {
                    schedule.setMisfireInstruction(schedule.getMisfireInstructionCore("MISFIRE_INSTRUCTION_DO_NOTHING"));
                } else {
                    schedule.setMisfireInstruction(schedule.getMisfireInstructionCore("MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT"));
                }
            } else {
                schedule.setMisfireInstruction(schedule.getMisfireInstructionCore("MISFIRE_INSTRUCTION_SMART_POLICY"));
            }
        }

        //Read the COMMENTS elements
        NodeList cmtsElems = scheduleElement.getElementsByTagName(COMMENTS);
        for (int i = 0; i < cmtsElems.getLength(); i++) {
            Node cmtsElem = cmtsElems.item(i);
            String cmts = decodeComments(cmtsElem.getChildNodes());
            if (cmts != null) {
                schedule.setComments(cmts);
            }
        }

        //Read the CALENDAR elements
        NodeList calElems = scheduleElement.getElementsByTagName(CALENDAR);
        // A CALENDAR element contributes its NAME attribute; elements without a non-empty NAME are
        // skipped, and repeated names are passed to addCalendarName as they are.
        for (int i = 0; i < calElems.getLength(); i++) {
            Node calElem = calElems.item(i);
            attrs = calElem.getAttributes();
            String calName = null;
            for (int j = 0; j < attrs.getLength(); j++) {
                Node attr = attrs.item(j);
                String name = attr.getNodeName();
                String value = attr.getNodeValue();

                if (value == null || value.length() == 0) {
                    continue;
                }

                if ("NAME".equals(name)) {
                    calName = value;
                }
            } // for loop for attributes

            if (calName != null) {
                schedule.addCalendarName(calName);
            }
        }

        //Read the WORKFLOW_KEY elements
        NodeList wfKeyElems = scheduleElement.getElementsByTagName(WORKFLOW_KEY);
        // Each key takes the schedule's account plus WF_GROUP and WF_NAME from the element; a key
        // missing either one is dropped rather than added half-filled.
        for (int i = 0; i < wfKeyElems.getLength(); i++) {
            Node wfKeyElem = wfKeyElems.item(i);
            attrs = wfKeyElem.getAttributes();

            WorkflowKey wfKey = new WorkflowKey();
            wfKey.setAccountName(accountName);

            for (int j = 0; j < attrs.getLength(); j++) {
                Node attr = attrs.item(j);
                String name = attr.getNodeName();
                String value = attr.getNodeValue();

                if (value == null || value.length() == 0) {
                    continue;
                }

                if ("WF_GROUP".equals(name)) {
                    wfKey.setWorkflowGroup(value);
                } else if ("WF_NAME".equals(name)) {
                    wfKey.setWorkflowName(value);
                }
            } // for loop for attributes

            boolean validKey = wfKey.getWorkflowGroup() != null && wfKey.getWorkflowName() != null;
            if (validKey) {
                schedule.addWorkflow(wfKey);
            }
        }

        return schedule;
    }

    /**
     * Mirrors buildSchedule for JSON: string fields need the key and non-empty text; numeric
     * fields need a non-null value and are read as Long, which is how json-simple parses integers,
     * then narrowed to int. A numeric field stored as a quoted string, such as "5", throws
     * ClassCastException, which readTemplateJson wraps. Unlike the XML path, an empty object still
     * yields a Schedule.
     */
    private static Schedule buildScheduleJson(String accountName, String wfGroupName, JSONObject scheduleElement) {
        Schedule schedule = new Schedule();

        schedule.setAccountName(accountName);
        schedule.setWfGroup(wfGroupName);

        if (scheduleElement.containsKey("START_DATE") && !scheduleElement.get("START_DATE").toString().isEmpty()) {
            // The cast requires date and time values to be JSON strings; a number here throws
            // ClassCastException.
            Timestamp time = LegacySchedule.getTimestampFromString((String) scheduleElement.get("START_DATE"), null);
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            schedule.setStartDate(cal);
        }
        if (scheduleElement.containsKey("END_DATE") && !scheduleElement.get("END_DATE").toString().isEmpty()) {
            Timestamp time = LegacySchedule.getTimestampFromString((String) scheduleElement.get("END_DATE"), null);
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            schedule.setEndDate(cal);
        }
        if (scheduleElement.containsKey("TIME") && !scheduleElement.get("TIME").toString().isEmpty()) {
            Timestamp time = LegacySchedule.getTimestampFromString((String) scheduleElement.get("TIME"), "HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            schedule.setTime(cal);
        }
        if (scheduleElement.containsKey("END_TIME") && !scheduleElement.get("END_TIME").toString().isEmpty()) {
            Timestamp time = LegacySchedule.getTimestampFromString((String) scheduleElement.get("END_TIME"), "HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            schedule.setEndTime(cal);
        }
        if (scheduleElement.containsKey("RUN_TIME") && !scheduleElement.get("RUN_TIME").toString().isEmpty()) {
            Timestamp time = LegacySchedule.getTimestampFromString((String) scheduleElement.get("RUN_TIME"), "HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            schedule.setRunTime(cal);
        }
        if (scheduleElement.containsKey("INTERVAL_UNIT") && !scheduleElement.get("INTERVAL_UNIT").toString().isEmpty()) {
            schedule.setIntervalUnit((String) scheduleElement.get("INTERVAL_UNIT"));
        }
        if (scheduleElement.containsKey("INTERVAL_UNIT_TYPE") && scheduleElement.get("INTERVAL_UNIT_TYPE") != null) {
            // intValue keeps the low 32 bits, so a value beyond int range wraps, e.g. 4294967297
            // becomes 1.
            schedule.setIntervalUnitType(((Long) scheduleElement.get("INTERVAL_UNIT_TYPE")).intValue());
        }
        if (scheduleElement.containsKey("INTERVAL_QTY") && scheduleElement.get("INTERVAL_QTY") != null) {
            schedule.setIntervalQty(((Long) scheduleElement.get("INTERVAL_QTY")).intValue());
        }
        if (scheduleElement.containsKey("ENABLED") && !scheduleElement.get("ENABLED").toString().isEmpty()) {
            // generateJSONFromSchedule writes ENABLED as a JSON boolean, whose toString is "true"
            // or "false"; comparing ignoring case makes false disable, and every other value
            // enables.
            if ("FALSE".equalsIgnoreCase(scheduleElement.get("ENABLED").toString())) {
                schedule.setEnabled(false);
            } else {
                schedule.setEnabled(true);
            }
        }
        if (scheduleElement.containsKey("CONCURRENT") && !scheduleElement.get("CONCURRENT").toString().isEmpty()) {
            if ("FALSE".equalsIgnoreCase(scheduleElement.get("CONCURRENT").toString())) {
                schedule.setRunConcurrent(false);
            } else {
                schedule.setRunConcurrent(true);
            }
        }
        if (scheduleElement.containsKey("DAY_OF_MONTH") && scheduleElement.get("DAY_OF_MONTH") != null) {
            schedule.setDayOfMonth(((Long) scheduleElement.get("DAY_OF_MONTH")).intValue());
        }
        if (scheduleElement.containsKey("WEEK_OF_MONTH") && scheduleElement.get("WEEK_OF_MONTH") != null) {
            schedule.setWeekOfMonth(((Long) scheduleElement.get("WEEK_OF_MONTH")).intValue());
        }
        if (scheduleElement.containsKey("DAY_OF_WEEK") && scheduleElement.get("DAY_OF_WEEK") != null) {
            schedule.setDayOfWeek(((Long) scheduleElement.get("DAY_OF_WEEK")).intValue());
        }
        if (scheduleElement.containsKey("MONTH_OF_YEAR") && scheduleElement.get("MONTH_OF_YEAR") != null) {
            schedule.setMonthOfYear(((Long) scheduleElement.get("MONTH_OF_YEAR")).intValue());
        }
        if (scheduleElement.containsKey("INCLUDE_DAYS") && !scheduleElement.get("INCLUDE_DAYS").toString().isEmpty()) {
            // Same day-list rule as the XML path: entries from 1 to 7 are kept, and anything else
            // is skipped.
            String[] includeDays = ((String) scheduleElement.get("INCLUDE_DAYS")).split("\\,");
            for (String includeDay : includeDays) {
                if (includeDay != null && !includeDay.isEmpty()) {
                    try {
                        int dayNum = Integer.parseInt(includeDay);
                        if (dayNum > 0 && dayNum < 8) {
                            schedule.setIncludeDays(dayNum, true);
                        }
                    } catch (NumberFormatException nex) {
                        // ignore non-numeric day entries
                    }
                }
            }
        }
        if (scheduleElement.containsKey("CRON_STRING") && !scheduleElement.get("CRON_STRING").toString().isEmpty()) {
            try {
                schedule.getCronExprBuilder().setToCronString((String) scheduleElement.get("CRON_STRING"));
            } catch (ParseException pe) {
                // invalid cron string is ignored
            }
        }
        if (scheduleElement.containsKey("PRIORITY") && scheduleElement.get("PRIORITY") != null) {
            // PRIORITY must be a JSON number here, while the XML reader passes the raw attribute
            // text.
            schedule.setPriority(((Long) scheduleElement.get("PRIORITY")).intValue());
        }
        if (scheduleElement.containsKey("NAME") && !scheduleElement.get("NAME").toString().isEmpty()) {
            schedule.setName(((String) scheduleElement.get("NAME")).toLowerCase());
        }
        if (scheduleElement.containsKey("RUN_ON_SERVER") && !scheduleElement.get("RUN_ON_SERVER").toString().isEmpty()) {
            schedule.setRunOnServer((String) scheduleElement.get("RUN_ON_SERVER"));
        }
        if (scheduleElement.containsKey("REVISION_ID") && !scheduleElement.get("REVISION_ID").toString().isEmpty()) {
            schedule.setRevisionId((String) scheduleElement.get("REVISION_ID"));
        }
        if (scheduleElement.containsKey("MISFIRE_INSTRUCTION") && !scheduleElement.get("MISFIRE_INSTRUCTION").toString().isEmpty()) {
            schedule.setMisfireInstruction(schedule.getMisfireInstructionCore((String) scheduleElement.get("MISFIRE_INSTRUCTION")));
        }

        // If no MisfireInstruction, then assign default
        if (schedule.getMisfireInstruction() == null) {
            if (BridgeGateController.isScheduleMisfireDoNothing()) {
                if (schedule.getIntervalUnit().equalsIgnoreCase("ADVANCED")) {
                    schedule.setMisfireInstruction(schedule.getMisfireInstructionCore("MISFIRE_INSTRUCTION_DO_NOTHING"));
                } else {
                    schedule.setMisfireInstruction(schedule.getMisfireInstructionCore("MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT"));
                }
            } else {
                schedule.setMisfireInstruction(schedule.getMisfireInstructionCore("MISFIRE_INSTRUCTION_SMART_POLICY"));
            }
        }

        //Read the COMMENTS elements
        if (scheduleElement.containsKey(COMMENTS) && !scheduleElement.get(COMMENTS).toString().isEmpty()) {
            try {
                schedule.setComments(URLDecoder.decode(scheduleElement.get(COMMENTS).toString(), "UTF-8"));
            } catch (Exception e) {
                Log.debug(ScheduleTemplateMaintenance.class, "Exception decoding Comments: " + scheduleElement.get(COMMENTS).toString());
                e.printStackTrace();
            }
        }

        //Read the CALENDAR elements
        if (scheduleElement.containsKey(CALENDAR) && scheduleElement.get(CALENDAR) instanceof JSONArray) {
            JSONArray calElems = (JSONArray) scheduleElement.get(CALENDAR);
            for (int i = 0; i < calElems.size(); i++) {
                JSONObject calElem = (JSONObject) calElems.get(i);

                if (calElem.containsKey("NAME") && !calElem.get("NAME").toString().isEmpty()) {
                    schedule.addCalendarName(calElem.get("NAME").toString());
                }
            }
        }

        //Read the WORKFLOW_KEY elements
        if (scheduleElement.containsKey(WORKFLOW_KEY) && scheduleElement.get(WORKFLOW_KEY) instanceof JSONArray) {
            JSONArray wfKeyElems = (JSONArray) scheduleElement.get(WORKFLOW_KEY);
            for (int i = 0; i < wfKeyElems.size(); i++) {
                JSONObject wfKeyElem = (JSONObject) wfKeyElems.get(i);
                WorkflowKey wfKey = new WorkflowKey();
                wfKey.setAccountName(accountName);

                if (wfKeyElem.containsKey("WF_GROUP") && !wfKeyElem.get("WF_GROUP").toString().isEmpty()) {
                    wfKey.setWorkflowGroup(wfKeyElem.get("WF_GROUP").toString());
                }
                if (wfKeyElem.containsKey("WF_NAME") && !wfKeyElem.get("WF_NAME").toString().isEmpty()) {
                    wfKey.setWorkflowName(wfKeyElem.get("WF_NAME").toString());
                }

                boolean validKey = wfKey.getWorkflowGroup() != null && wfKey.getWorkflowName() != null;
                if (validKey) {
                    schedule.addWorkflow(wfKey);
                }
            }
        }

        return schedule;
    }

    /**
     * Shorthand that renders and writes the template.
     */
    public static String saveSchedule(Schedule sched) {
        return saveSchedule(sched, true);
    }

    /**
     * Logs the three checked failures and turns each into the string "ERROR", so callers tell
     * failure apart from the returned JSON text only by that value.
     */
    public static String saveSchedule(Schedule sched, boolean doSave) {
        try {
            return saveScheduleEx(sched, null, doSave);
        } catch (IOException e) {
            Log.exception(ScheduleTemplateMaintenance.class, e);
            e.printStackTrace();
            return "ERROR";
        } catch (InconsistentStateException e) {
            Log.exception(ScheduleTemplateMaintenance.class, e);
            e.printStackTrace();
            return "ERROR";
        } catch (TransactionException e) {
            Log.exception(ScheduleTemplateMaintenance.class, e);
            e.printStackTrace();
            return "ERROR";
        }
    }

    /**
     * The target path lowercases account, group and name, e.g. "Acme", "Orders", "Daily" give
     * "acme/orders/schedules/daily.json" under the root. The pretty JSON is returned either way;
     * with doSave false the method only renders it, and trx is passed to the writer (null when
     * called through saveSchedule).
     */
    public static String saveScheduleEx(Schedule sched, Transaction trx, boolean doSave) throws IOException, InconsistentStateException, TransactionException {
        String qualifiedSchedName = sched.getAccountName().toLowerCase() + File.separator + sched.getWfGroup().toLowerCase() + File.separator + ScheduleTemplateMaintenance.SCHEDULES_FOLDER
                + File.separator + sched.getName().toLowerCase() + ".json";
        String physicalFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + qualifiedSchedName;

        String xmlStr = JsonFormatter.prettyPrint(getTemplateJSON(sched));

        if (doSave) {
            File schedXMLFile = new File(physicalFileName);
            UnicodeSupport.outToFile(schedXMLFile, xmlStr, "UTF-8", trx);
            sched.setFileLastModifiedTime(schedXMLFile.lastModified()); // so the next rescan of the files does not take it as changed

            // The replacement "\\/" inserts a plain '/', so "acme\orders\schedules\daily.json"
            // becomes the key "/bridgegate/acme/orders/schedules/daily.json" given to
            // updateRevisionId.
            qualifiedSchedName = qualifiedSchedName.replaceAll("\\\\", "\\/");
            TemplateRevisionUtil.updateRevisionId(schedXMLFile, "/bridgegate/" + qualifiedSchedName);
        }

        return xmlStr;
    }

    /**
     * XML counterpart of getTemplateJSON: it creates a Xerces DocumentImpl by reflection, so that
     * class must be on the classpath, puts BUILD, VERSION, user and revision attributes on the
     * root, adds one SCHEDULE child, and returns null after logging any exception.
     */
    public static String getTemplateXML(Schedule sched) {
        StringBuffer xmlBuffer = new StringBuffer();
        try {
            Document doc = (Document) Class.forName("org.apache.xerces.dom.DocumentImpl").newInstance();
            Element root = doc.createElement(SCHEDULE_DEFINITION);

            root.setAttribute("BUILD", Version.getBuild());
            root.setAttribute("VERSION", Version.getVersion());
            root.setAttribute("LAST_MODIFIED_USER", sched.getLastModBy());
            root.setAttribute("REVISION_ID", sched.getRevisionId());
            addScheduleElement(sched, doc, root);

            doc.appendChild(root);
            XMLParserUtil.instance.printDOMTree(doc, xmlBuffer, "Doc", true, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(ScheduleTemplateMaintenance.class, e);
            return null;
        }

        return xmlBuffer.toString();
    }

    /**
     * Builds {"SCHEDULE_DEFINITION": {BUILD, VERSION, LAST_MODIFIED_USER, REVISION_ID, SCHEDULE:
     * {...}}} and passes it through sortJson so that keys come out alphabetically; the migration
     * relies on that stable order when it compares texts. Returns null after logging any
     * exception.
     */
    public static String getTemplateJSON(Schedule sched) {
        try {
            JSONObject root = new JSONObject();
            JSONObject obj = new JSONObject();

            obj.put("BUILD", Version.getBuild());
            obj.put("VERSION", Version.getVersion());
            obj.put("LAST_MODIFIED_USER", sched.getLastModBy());
            obj.put("REVISION_ID", sched.getRevisionId());

            // obj is placed into root before SCHEDULE is added to it; this still works because
            // root holds the same map instance, not a copy.
            root.put(SCHEDULE_DEFINITION, obj);
            JSONObject scheduleElement;
            scheduleElement = generateJSONFromSchedule(sched);

            obj.put("SCHEDULE", scheduleElement);

            return sortJson(root.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(ScheduleTemplateMaintenance.class, e);
            return null;
        }
    }

    /**
     * Add schedule elements to the DOM tree
     *
     * @param sch    - Schedule
     * @param doc    - Document
     * @param parent - parent Element
     */
    private static void addScheduleElement(Schedule sch, Document doc, Element parent) {
        // Dates are written as month/day/four-digit year and times as "HH:mm:ss", e.g. 14:30
        // becomes "14:30:00"; the formatters are created per call because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");

        Element schElement = doc.createElement(SCHEDULE);

        if (sch.getStartDate() != null) {
            String start_date = formatDate.format(sch.getStartDate().getTime()).toString();
            schElement.setAttribute("START_DATE", start_date);
        }
        if (sch.getEndDate() != null) {
            String end_date = formatDate.format(sch.getEndDate().getTime()).toString();
            schElement.setAttribute("END_DATE", end_date);
        }
        if (sch.getTime() != null) {
            String time = formatTime.format(sch.getTime().getTime()).toString();
            schElement.setAttribute("TIME", time);
        }
        if (sch.getEndTime() != null) {
            String time = formatTime.format(sch.getEndTime().getTime()).toString();
            schElement.setAttribute("END_TIME", time);
        }
        if (sch.getRunTime() != null) {
            String time = formatTime.format(sch.getRunTime().getTime()).toString();
            schElement.setAttribute("RUN_TIME", time);
        }
        if (sch.getWfGroup() != null && sch.getWfGroup().length() != 0) {
            schElement.setAttribute("WF_GROUP", sch.getWfGroup());
        }
        if (sch.getIntervalUnit() != null && sch.getIntervalUnit().length() != 0) {
            schElement.setAttribute("INTERVAL_UNIT", sch.getIntervalUnit());
        }
        // Numeric fields equal to 0 are left out, and the reader's default for a missing field is
        // also 0, so they round-trip to the same value.
        if (sch.getIntervalUnitType() != 0) {
            schElement.setAttribute("INTERVAL_UNIT_TYPE", "" + sch.getIntervalUnitType());
        }

        if (sch.getIntervalQty() != 0) {
            schElement.setAttribute("INTERVAL_QTY", "" + sch.getIntervalQty());
        }
        if (sch.getDayOfMonth() != 0) {
            schElement.setAttribute("DAY_OF_MONTH", "" + sch.getDayOfMonth());
        }
        if (sch.getWeekOfMonth() != 0) {
            schElement.setAttribute("WEEK_OF_MONTH", "" + sch.getWeekOfMonth());
        }
        if (sch.getDayOfWeek() != 0) {
            schElement.setAttribute("DAY_OF_WEEK", "" + sch.getDayOfWeek());
        }
        if (sch.getMonthOfYear() != 0) {
            schElement.setAttribute("MONTH_OF_YEAR", "" + sch.getMonthOfYear());
        }
        // An empty day string from QuartzImplUtils means no INCLUDE_DAYS attribute is written.
        String includeDaysStr = QuartzImplUtils.genDayOfWeekString(sch);
        if (includeDaysStr.length() > 0) {
            schElement.setAttribute("INCLUDE_DAYS", includeDaysStr);
        }
        if (sch.getName() != null && sch.getName().length() != 0) {
            schElement.setAttribute("NAME", sch.getName());
        }
        if (sch.getRunOnServer() != null && sch.getRunOnServer().length() != 0) {
            schElement.setAttribute("RUN_ON_SERVER", sch.getRunOnServer());
        }

        // PRIORITY is written even when 0, unlike the other numeric fields.
        schElement.setAttribute("PRIORITY", "" + sch.getPriority());

        // The cron expression is stored only when the interval unit is exactly "ADVANCED"
        // (case-sensitive here).
        if ("ADVANCED".equals(sch.getIntervalUnit())) {
            schElement.setAttribute("CRON_STRING", sch.getCronExprBuilder().toString());
        }

        // Flags are written as "TRUE"/"FALSE", which the reader compares ignoring case;
        // buildSchedule has no branch for REAL_TIME, so that value is not read back.
        schElement.setAttribute("ENABLED", sch.isEnabled() ? "TRUE" : "FALSE");
        schElement.setAttribute("CONCURRENT", sch.runConcurrent() ? "TRUE" : "FALSE");
        schElement.setAttribute("REAL_TIME", sch.isRealTime() ? "TRUE" : "FALSE");

        if (sch.getMisfireInstruction() != null && sch.getMisfireInstruction().length() != 0) {
            schElement.setAttribute("MISFIRE_INSTRUCTION", sch.getMisfireInstructionCore(sch.getMisfireInstruction())); // always store core names
        }

        // Add COMMENTS element
        if (sch.getComments() != null && sch.getComments().length() > 0) {
            Element cmtsElement = doc.createElement(COMMENTS);
            String cmts = encodeComments(sch.getComments());
            Text cmtsNode = doc.createTextNode(cmts);
            cmtsElement.appendChild(cmtsNode);
            schElement.appendChild(cmtsElement);
        }

        // Add CALENDAR elements
        for (String calName : sch.getCalendarNames()) {
            Element calElement = doc.createElement(CALENDAR);
            calElement.setAttribute("NAME", calName);
            schElement.appendChild(calElement);
        }

        // Add WORKFLOW_KEY elements
        for (WorkflowKey wfKey : sch.getWorkflows()) {
            Element wfKeyElement = doc.createElement(WORKFLOW_KEY);
            wfKeyElement.setAttribute("WF_GROUP", wfKey.getWorkflowGroup());
            wfKeyElement.setAttribute("WF_NAME", wfKey.getWorkflowName());
            schElement.appendChild(wfKeyElement);
        }

        parent.appendChild(schElement);
    }

    /**
     * Build a JSONObject from the schedule
     *
     * @param sch - Schedule
     */
    private static JSONObject generateJSONFromSchedule(Schedule sch) {
        // JSON twin of addScheduleElement with the same formats and omission rules; numbers are
        // stored as Integer and booleans as Boolean, which json-simple writes as plain JSON values
        // and reads back as Long and Boolean, matching buildScheduleJson's casts.
        SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");

        // Create JSONObject for schedule
        JSONObject schObject = new JSONObject();

        if (sch.getStartDate() != null) {
            String start_date = formatDate.format(sch.getStartDate().getTime());
            schObject.put("START_DATE", start_date);
        }
        if (sch.getEndDate() != null) {
            String end_date = formatDate.format(sch.getEndDate().getTime());
            schObject.put("END_DATE", end_date);
        }
        if (sch.getTime() != null) {
            String time = formatTime.format(sch.getTime().getTime());
            schObject.put("TIME", time);
        }
        if (sch.getEndTime() != null) {
            String time = formatTime.format(sch.getEndTime().getTime());
            schObject.put("END_TIME", time);
        }
        if (sch.getRunTime() != null) {
            String time = formatTime.format(sch.getRunTime().getTime());
            schObject.put("RUN_TIME", time);
        }
        if (sch.getWfGroup() != null && sch.getWfGroup().length() != 0) {
            schObject.put("WF_GROUP", sch.getWfGroup());
        }
        if (sch.getIntervalUnit() != null && sch.getIntervalUnit().length() != 0) {
            schObject.put("INTERVAL_UNIT", sch.getIntervalUnit());
        }
        if (sch.getIntervalUnitType() != 0) {
            schObject.put("INTERVAL_UNIT_TYPE", sch.getIntervalUnitType());
        }

        if (sch.getIntervalQty() != 0) {
            schObject.put("INTERVAL_QTY", sch.getIntervalQty());
        }
        if (sch.getDayOfMonth() != 0) {
            schObject.put("DAY_OF_MONTH", sch.getDayOfMonth());
        }
        if (sch.getWeekOfMonth() != 0) {
            schObject.put("WEEK_OF_MONTH", sch.getWeekOfMonth());
        }
        if (sch.getDayOfWeek() != 0) {
            schObject.put("DAY_OF_WEEK", sch.getDayOfWeek());
        }
        if (sch.getMonthOfYear() != 0) {
            schObject.put("MONTH_OF_YEAR", sch.getMonthOfYear());
        }
        String includeDaysStr = QuartzImplUtils.genDayOfWeekString(sch);
        if (includeDaysStr.length() > 0) {
            schObject.put("INCLUDE_DAYS", includeDaysStr);
        }
        if (sch.getName() != null && sch.getName().length() != 0) {
            schObject.put("NAME", sch.getName());
        }
        if (sch.getRunOnServer() != null && sch.getRunOnServer().length() != 0) {
            schObject.put("RUN_ON_SERVER", sch.getRunOnServer());
        }
        // Always written, so a schedule with priority 0 still carries the key.
        schObject.put("PRIORITY", sch.getPriority());

        if ("ADVANCED".equals(sch.getIntervalUnit())) {
            schObject.put("CRON_STRING", sch.getCronExprBuilder().toString());
        }

        schObject.put("ENABLED", sch.isEnabled());
        schObject.put("CONCURRENT", sch.runConcurrent());
        schObject.put("REAL_TIME", sch.isRealTime());

        if (sch.getMisfireInstruction() != null && sch.getMisfireInstruction().length() != 0) {
            schObject.put("MISFIRE_INSTRUCTION", sch.getMisfireInstructionCore(sch.getMisfireInstruction())); // always store core names
        }

        // Add COMMENTS element
        if (sch.getComments() != null && sch.getComments().length() > 0) {
            // Stored URL-encoded, e.g. "a b!" becomes "a+b%21", which buildScheduleJson decodes.
            schObject.put(COMMENTS, encodeComments(sch.getComments()));
        }

        // Add CALENDAR elements
        JSONArray calendarArray = new JSONArray();
        for (String calName : sch.getCalendarNames()) {
            // Creating Calendar object
            JSONObject calObject = new JSONObject();
            calObject.put("NAME", calName);
            calendarArray.add(calObject);
        }
        // CALENDAR and WORKFLOW_KEY are written as arrays even when empty, unlike the XML form;
        // the reader accepts them only as arrays.
        schObject.put(CALENDAR, calendarArray);

        // Add WORKFLOW_KEY elements
        JSONArray workflowArray = new JSONArray();
        for (WorkflowKey wfKey : sch.getWorkflows()) {
            // Creating WorkFlowKey object
            JSONObject wfKeyObject = new JSONObject();
            wfKeyObject.put("WF_GROUP", wfKey.getWorkflowGroup());
            wfKeyObject.put("WF_NAME", wfKey.getWorkflowName());
            workflowArray.add(wfKeyObject);
        }
        schObject.put(WORKFLOW_KEY, workflowArray);

        return schObject;
    }

    /**
     * Check if a schedule template file name exists on a file system
     *
     * @param wfGroup - workflow group
     * @param name    - name of the item
     * @return true if exists
     */
    public static boolean doesScheduleFileNameExist(WorkflowGroup wfGroup, String name) {
        // Checks for an ".xml" file at the lowercased path; any exception, for example a null
        // name, returns true, so a caller using this to test whether a name is free treats it as
        // taken.
        try {
            String path = BridgeGateController.getInstance().getAccountRootDir() + File.separator + wfGroup.getAccountName().toLowerCase() + File.separator + wfGroup.getName().toLowerCase()
                    + File.separator + ScheduleTemplateMaintenance.SCHEDULES_FOLDER + File.separator + name.toLowerCase() + ".xml";

            File f = new File(path);
            return f.exists();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * URL-encode comments using UTF-8.
     *
     * @param comments - comments to encode
     * @return encoded comments
     */
    private static String encodeComments(String comments) {
        // Uses URLEncoder form encoding, so spaces become '+'; null input and any encoding
        // exception both give an empty string.
        String encoded = "";
        try {
            encoded = (comments != null ? URLEncoder.encode(comments, "UTF-8") : "");
        } catch (Exception e) {
            Log.debug(ScheduleTemplateMaintenance.class, "Exception encoding Comments: " + comments);
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * URL-decode comments using UTF-8.
     *
     * @param commentChildren - node list of childent (should be one TEXT element)
     * @return decoded comments
     */
    private static String decodeComments(NodeList commentChildren) {
        // Only the first TEXT child is decoded and the loop then stops; CDATA and other node kinds
        // are skipped, and the result is "" when there is no text or decoding fails, e.g. on a bad
        // escape such as "%zz".
        String decoded = "";
        for (int j = 0; j < commentChildren.getLength(); j++) {
            Node commentNode = commentChildren.item(j);
            if (commentNode.getNodeType() == Node.TEXT_NODE) {
                try {
                    decoded = URLDecoder.decode((commentNode.getNodeValue() != null ? commentNode.getNodeValue() : ""), "UTF-8");
                } catch (Exception e) {
                    Log.debug(ScheduleTemplateMaintenance.class, "Exception decoding Comments: " + commentNode.getNodeValue());
                    e.printStackTrace();
                }
                break;
            }
        }

        return decoded;
    }

    /**
     * Parses the JSON text back and replaces the SCHEDULE_DEFINITION value with a recursively
     * key-sorted LinkedHashMap; json-simple writes maps in iteration order, so that subtree comes
     * out sorted. Other top-level keys are left as parsed, and parse errors are rethrown
     * unchecked.
     */
    public static String sortJson(String jsonData) {
        JSONParser parser = new JSONParser();
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) parser.parse(jsonData);
        } catch (org.json.simple.parser.ParseException e) {
            throw new RuntimeException(e);
        }

        JSONObject scheduleDefinition = (JSONObject) jsonObject.get("SCHEDULE_DEFINITION");
        LinkedHashMap sortedScheduleDefinition = sortJSONObject(scheduleDefinition);

        jsonObject.put("SCHEDULE_DEFINITION", sortedScheduleDefinition);

        return jsonObject.toJSONString();
    }

    public static LinkedHashMap sortJSONObject(JSONObject jsonObject) {
        // String.compareTo orders by character code, e.g. BUILD, LAST_MODIFIED_USER, REVISION_ID,
        // SCHEDULE, VERSION, and uppercase keys sort before lowercase ones.
        List<String> keys = new ArrayList<>(jsonObject.keySet());
        keys.sort(String::compareTo);

        LinkedHashMap<String, Object> sortedJsonObject = new LinkedHashMap<>();
        for (String key : keys) {
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                value = sortJSONObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = sortJSONArray((JSONArray) value);
            }

            sortedJsonObject.put(key, value);
        }
        return sortedJsonObject;
    }

    /**
     * Element order is kept, since calendar and workflow lists are ordered; only objects nested
     * inside the array get their keys sorted.
     */
    public static JSONArray sortJSONArray(JSONArray jsonArray) {
        JSONArray sortedArray = new JSONArray();
        for (int i = 0; i < jsonArray.size(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                value = sortJSONObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = sortJSONArray((JSONArray) value);
            }

            sortedArray.add(value);
        }
        return sortedArray;
    }

}
