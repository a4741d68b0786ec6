/*
 * Serves the workbench's schedule and calendar requests and wraps most results in a
 * GenericServiceResponse with a localized message and a SUCCESS or FAILED status. Schedule
 * templates live as files under two trees: the server account root and each user's own "accounts"
 * folder. Methods here delete those files, load one as pretty-printed JSON, check a JSON draft
 * with ScheduleVerifier, and list every template per workflow group with a tag saying which tree
 * holds it. Enabling or disabling a schedule goes through the scheduler EJB, passing one shared
 * Map between getSchedule and setStatusForSchedule. Quartz holiday and annual calendars are built
 * from JSON exclusion entries, stored and listed through the same EJB.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.services.ScheduleVerifier;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.workbenchAPI.BaseAPI;
import com.norsalor.bridgegate.workbenchAPI.InboundAPI;
import com.norsalor.bridgegate.workbenchAPI.ScheduleAPI;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.context.i18n.LocaleContextHolder;

import static com.norsalor.bridgegate.enums.ResponseStatus.FAILED;
import static com.norsalor.bridgegate.enums.ResponseStatus.SUCCESS;

/**
 * One instance is shared by every caller through getInstance, so its mutable field is shared as
 * well.
 */
public class ScheduleAPIService {
    /**
     * Overwritten by each getTemplateJSON call; because the instance is shared, it holds whichever
     * value the latest caller passed.
     */
    private boolean debugJsonStruct = false;
    /**
     * Holder idiom: the JVM initialises this nested class, and so creates the instance, only on
     * the first getInstance call.
     */
    private static class ResourceHolder {
        public static final ScheduleAPIService instance = new ScheduleAPIService();
    }

    public static ScheduleAPIService getInstance(){
        return ResourceHolder.instance;
    }
    /**
     * Removes a schedule file from the server tree when isServer is set, from the user space when
     * isUserSpace is set, or from both. The extension defaults to ".json"; for example account
     * "A", group "G", name "s" and ext null target <accountRoot>/A/G/schedules/s.json. Success
     * needs at least one removal.
     */
    public GenericServiceResponse deleteSchedule (String workflowGroupName, String scheduleName, String account, String user, boolean isUserSpace, boolean isServer, UserSession userSession, String ext) {
        String extension = ".json";
        if(!StringUtils.isEmpty(ext)){
            extension = "."+ext;
        }
        BridgeGateController bc = BridgeGateController.getInstance();
        // Server schedules folder for this account and workflow group.
        String path = bc.getAccountRootDir()+File.separator+account+File.separator+workflowGroupName+File.separator+"schedules";
        // Root of the user's private copy of the account trees.
        String accountRoot = BridgeGateController.getUserRootDir(user)+File.separator+"accounts";
        File userSpaceScheduleDir = new File(accountRoot + "/" + account + File.separator + workflowGroupName + File.separator+ "schedules");
        File serverScheduleDir = new File(path);
        File userSpaceTemplateLocation = new File(accountRoot + "/" + account + File.separator + workflowGroupName + File.separator+ "schedules" + File.separator + scheduleName  + extension);
        File templateLocation = new File(path + File.separator + scheduleName +extension);
        boolean isDeleted = false;
        try {
            // The canonical checks require the schedules folder to sit below the account root and
            // the file below the schedules folder, so a name such as "../x" that resolves to
            // G/x.json is left in place.
            if (templateLocation.exists() && isServer
                    && isInside(new File(bc.getAccountRootDir()), serverScheduleDir)
                    && isInside(serverScheduleDir, templateLocation)) {
                templateLocation.delete();
                // After a server file goes, the system re-runs its disabled-schedule check.
                SystemManager.getSystem().checkDisabledSchedules();
                isDeleted = true;
            }
            // Checked independently of the server branch, so one call can remove both copies.
            if (userSpaceTemplateLocation.exists() && isUserSpace
                    && isInside(new File(accountRoot), userSpaceScheduleDir)
                    && isInside(userSpaceScheduleDir, userSpaceTemplateLocation)) {
                userSpaceTemplateLocation.delete();
                isDeleted = true;
            }
            // The session key is account/group/schedules/name with no extension, normalised by
            // makePathConsistant, so it matches whichever copy was removed.
            if(isDeleted) {
                final String pathForUserSession = account+File.separator+workflowGroupName+File.separator.concat("schedules");
                userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession+File.separator+scheduleName));
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_SCHE_DELETE_SUCCESS"), null, SUCCESS);
            }else
                return new GenericServiceResponse("'" + scheduleName + "' " + LocalizedText.getLocalizedString("BOX_MSG_SCHEDULE_EXISTS"), null, FAILED);
        }catch (Exception e){
            Log.debug(InboundAPI.class, "Delete Schedule Exception :   " + e.getMessage());
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_MSG_SCHE_DELETE_ERROR"));
            dt.setNextPlaceHolder(scheduleName);
            return new GenericServiceResponse(dt.getText(),null,FAILED);
        }
    }

    /**
     * Both paths are canonicalised first, resolving ".." and symbolic links, then the target must
     * lie strictly below the base; equal paths return false. Path.startsWith compares whole name
     * elements, so /a/bc is not inside /a/b.
     */
    private static boolean isInside(File base, File target) throws IOException {
        Path basePath = base.getCanonicalFile().toPath();
        Path targetPath = target.getCanonicalFile().toPath();
        return !targetPath.equals(basePath) && targetPath.startsWith(basePath);
    }

    /**
     * Looks up a template given relative to the accounts roots, for example "A/G/schedules/s".
     * Sources are tried in order: user-space JSON, server JSON, then server XML converted to JSON.
     * JSON is key-sorted by sortJson and pretty-printed. Returns null when no readable source
     * succeeds.
     */
    public String getTemplateJSON( String user,  String templateFileLocation, boolean debug) {
        debugJsonStruct = debug;
        ScheduleTemplateMaintenance scheduleTemplateMaintenance = new ScheduleTemplateMaintenance();
        String jsonTemplateFileLocation = templateFileLocation;
        // Only the JSON lookups use the suffixed copy; templateFileLocation keeps the caller's
        // text, so an input of "s.json" later looks for "s.json.xml".
        if (!jsonTemplateFileLocation.endsWith(".json")){
            jsonTemplateFileLocation +=".json";
        }
        String json = null;
        BridgeGateController bc = BridgeGateController.getInstance();
        File userSpaceFile = new File(BridgeGateController.getUserRootDir(user)+ File.separator+"accounts" +File.separator+ jsonTemplateFileLocation);
        // A readable file must exist; otherwise the server copy is tried.
        if (userSpaceFile.exists() && userSpaceFile.canRead() && userSpaceFile.isFile()) {
            try {
                json = Files.readString(Paths.get(userSpaceFile.toString()), StandardCharsets.UTF_8);
                // The parse only checks the text. Unparseable JSON is swapped for an error JSON
                // that is returned at once, so the server copy is not tried. Valid JSON that is
                // not an object throws ClassCastException into the outer catch instead.
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject object = (JSONObject) parser.parse(json);
                } catch (org.json.simple.parser.ParseException e) {
                    json = new ScheduleAPI().getErrorJSON(LocalizedText.getLocalizedString("INVALID_FILE"));
                }
                return JsonFormatter.prettyPrint(ScheduleTemplateMaintenance.sortJson(json));
            }catch (Exception e) {
                Log.exception(this.getClass(), e);
            }
        }
        // Same checks and handling as the user-space branch, against the server account root.
        File f = new File(bc.getAccountRootDir()+File.separator+jsonTemplateFileLocation);
        if (f.exists() && f.canRead() && f.isFile()) {
            try {
                json = Files.readString(Paths.get(f.toString()), StandardCharsets.UTF_8);
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject object = (JSONObject) parser.parse(json);
                } catch (org.json.simple.parser.ParseException e) {
                    json = new ScheduleAPI().getErrorJSON(LocalizedText.getLocalizedString("INVALID_FILE"));
                }
                return JsonFormatter.prettyPrint(ScheduleTemplateMaintenance.sortJson(json));
            }catch (Exception e) {
                Log.exception(this.getClass(), e);
            }
        }

        // XML is read only from the server tree, never from the user space.
        if (!templateFileLocation.endsWith(".xml")){
            templateFileLocation +=".xml";
        }
        f = new File(bc.getAccountRootDir()+File.separator+templateFileLocation);
        if (f.exists() && f.canRead() && f.isFile()) {
            try {
                String xml = Files.readString(Paths.get(f.toString()), StandardCharsets.UTF_8);
                // Only "/" is treated as a separator here; "A/G/schedules/s.xml" yields "s.xml".
                String fileName = templateFileLocation.substring(templateFileLocation.lastIndexOf("/") + 1);
                // The XML is parsed into a Schedule and then rendered as template JSON; the result
                // is not passed through sortJson.
                Schedule sch = ScheduleTemplateMaintenance.parseTemplateFromXMLData(xml, fileName);
                return JsonFormatter.prettyPrint(ScheduleTemplateMaintenance.getTemplateJSON(sch));
            } catch (Exception e) {
                // A failed conversion falls through to the null result.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The account, schedule name and workflow group all come from parsing scheduleKey, not from
     * the account and scheduleName parameters; scheduleName only fills the messages. mode must be
     * exactly "ENABLE" or "DISABLE", case-sensitive.
     */
    public GenericServiceResponse chngStatus(String user, String account, String scheduleKey, String scheduleName, String requestIp, String mode, BaseAPI obj) {
        Map model = new HashMap();
        ScheduleKey sk = new ScheduleKey(scheduleKey);
        Account _account = new Account();
        _account.setAccountName(sk.getAccountName());
        // A failed lookup throws RuntimeException from getSchedule, which is not caught here and
        // reaches the caller.
        model=getSchedule(model, _account, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());
        Schedule sched = (Schedule)model.get("SCHEDULE_MODEL");

        // A missing schedule and an unsupported mode both get the same not-found response.
        if (sched==null || mode==null || (!"DISABLE".equals(mode) && !"ENABLE".equals(mode)))
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SCHEDULE_NOT_FOUND"), null, FAILED);
        else {
            // Errors returned by the scheduler land in the model under VALIDATION_ERRORS;
            // exceptions are only logged there.
            model=setStatusForSchedule(model, sched,StringUtils.equals(mode,"ENABLE"), LocaleContextHolder.getLocale());
            try {
                // The schedule is reloaded after the change; a failure here is only logged and
                // does not change the response.
                model=getSchedule(model, _account, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());
                sched = (Schedule)model.get("SCHEDULE_MODEL");
            } catch (Throwable th) {
                Log.info(this.getClass(),
                        "Error logging user event for:" +
                                sched);
            }
            // validation errors are stored as a list by setStatusForSchedule
            List validationErrors = (List) model.get("VALIDATION_ERRORS");
            // Error strings are joined with ", ", so ["x","y"] becomes "x, y".
            String errorMsg = validationErrors != null ? StringUtils.join(validationErrors, ", ") : null;
            // Any non-empty error text makes the whole change report FAILED.
            if (errorMsg!=null && errorMsg.length()>0){
                return new GenericServiceResponse("Failed. Errors found while trying to change schedules status /n" +errorMsg, null, FAILED);
            }
            else {
                // The message combines the localized text, formatted with the schedule name, and a
                // fixed English sentence.
                if (StringUtils.equals(mode,"ENABLE")) {
                    return new GenericServiceResponse(MessageFormat.format(LocalizedText.getLocalizedString("SCHED_NM_ENABLED", LocaleContextHolder.getLocale()), scheduleName)+ " Success. Schedule " +scheduleName+ " was successfully enabled ", null, SUCCESS);
                }
                else {
                    return new GenericServiceResponse(MessageFormat.format(LocalizedText.getLocalizedString("SCHED_NM_DISABLED", LocaleContextHolder.getLocale()), scheduleName)+ " Success. Schedule " +scheduleName+ " was successfully disabled ", null, SUCCESS);
                }
            }
        }
    }
    /**
     * Builds a key-only Schedule from account name, workflow group and name, and stores whatever
     * the scheduler EJB returns under SCHEDULE_MODEL in the caller's map, which is also returned.
     * Any exception becomes a RuntimeException carrying only the localized message, without the
     * original cause.
     */
    public Map getSchedule(Map model, Account account, String scheduleName,
                                    String wfGroup, Locale locale)throws RuntimeException {
        com.norsalor.bridgegate.scheduler.Schedule schedule= new com.norsalor.bridgegate.scheduler.Schedule();
        try {
            schedule.setAccountName(account.getAccountName());
            schedule.setWfGroup(wfGroup);
            schedule.setName(scheduleName);

            schedule = SystemManager.getSchedulerEJB().getSchedule(schedule);
        }catch (Exception e){
            throw new RuntimeException(LocalizedText.getLocalizedString("ERR_EXC_RETRIEVING_THE_SCHED", locale));
        }
        model.put("SCHEDULE_MODEL", schedule);
        return model;
    }

    /**
     * Asks the EJB to set the enabled flag; a non-empty returned string counts as an error.
     * Exceptions are logged, not reported. VALIDATION_ERRORS is written only when errors exist, so
     * a value left by an earlier call on the same map stays.
     */
    public  Map setStatusForSchedule(Map model, Schedule schedule, boolean status, Locale locale) throws RuntimeException {
        ArrayList errors = new ArrayList();
        try {
            IScheduler scheduler = SystemManager.getSchedulerEJB();
            String error = scheduler.setStatusForSchedule(schedule, status);
            if (error!=null && error.length()>0) errors.add(error);
        }catch (Exception e){
            Log.error(this.getClass(), e);
        }

        if (errors.size()>0){
            model.put("VALIDATION_ERRORS", errors);
        }
        return model;
    }

    /**
     * infinite equal to "Y" builds an AnnualCalendar; any other value, including null, builds a
     * HolidayCalendar. calParams must hold a "calParams" array; without it the loop throws and the
     * creation-failed response is returned. addOrReplaceCalendar also overwrites an existing
     * calendar of that name.
     */
    public GenericServiceResponse newCal(String accountName,String user,String calendarName,String description,JSONObject calParams, String infinite){
        try {
            boolean holidayCalendar = !"Y".equals(infinite);
            if(holidayCalendar) {
                HolidayCalendar cal = new HolidayCalendar();
                cal.setDescription(description);
                populateHolidayCalendar(cal, (JSONArray) calParams.get("calParams"));
                SystemManager.getSchedulerEJB().addOrReplaceCalendar(accountName,calendarName, cal);
            } else {
                AnnualCalendar cal = new AnnualCalendar();
                cal.setDescription(description);
                populateAnnualCalendar(cal, (JSONArray) calParams.get("calParams"));
                SystemManager.getSchedulerEJB().addOrReplaceCalendar(accountName,calendarName, cal);
            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("CAL_SAVED"), null, SUCCESS);
        }catch (Exception e){
            Log.exception(this.getClass(), e);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("CAL_CREATION_FAILED"),null,FAILED);
        }
    }

    /**
     * Built exactly as in newCal, so the stored calendar is replaced as a whole by the new
     * entries; only the response messages differ.
     */
    public GenericServiceResponse updateCal(String accountName,String user,String calendarName,String description,JSONObject calParams,String infinite){
        try {
            boolean holidayCalendar = !"Y".equals(infinite);
            if(holidayCalendar) {
                HolidayCalendar cal = new HolidayCalendar();
                cal.setDescription(description);
                populateHolidayCalendar(cal, (JSONArray) calParams.get("calParams"));
                SystemManager.getSchedulerEJB().addOrReplaceCalendar(accountName,calendarName, cal);
            } else {
                AnnualCalendar cal = new AnnualCalendar();
                cal.setDescription(description);
                populateAnnualCalendar(cal, (JSONArray) calParams.get("calParams"));
                SystemManager.getSchedulerEJB().addOrReplaceCalendar(accountName,calendarName, cal);
            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("CAL_UPDATED"), null, SUCCESS);
        } catch (Exception e) {
            Log.exception(this.getClass(),e);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("CAL_UPDATE_FAILED"), null, FAILED);
        }
    }

    /**
     * A false result from the EJB and an exception both give the same delete-failed response.
     */
    public GenericServiceResponse deleteCalendar (String accountName, String calendarName){
        try {
            if (!SystemManager.getSchedulerEJB().deleteCalendar(accountName, calendarName)) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("CAL_DELETE_FAILED"), null, FAILED);
            }
            return new GenericServiceResponse(LocalizedText.getLocalizedString("CAL_DELETED"), null, SUCCESS);
        } catch (Exception e) {
            Log.exception(this.getClass(), e);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("CAL_DELETE_FAILED"), null, FAILED);
        }
    }

    /**
     * Each entry is a JSON object. isRange must be a JSON boolean true; the string "true" takes
     * the single-date branch. For a range from day D to D+2 with recurrence 3, days D, D+1 and D+2
     * are excluded in the start year and the next two years: nine dates.
     */
    private void populateHolidayCalendar(HolidayCalendar cal,JSONArray calParams){
        for(Object obj : calParams){
            JSONObject calParam = (JSONObject) obj;
            if(Boolean.TRUE.equals(calParam.get("isRange"))) {
                Date excludeDate = DateUtil.convertDate((String) calParam.get("startDate"), LocaleContextHolder.getLocale());
                cal.addExcludedDate(excludeDate);
                // recurrence is used only when it is an integral number in text form; recurrence N
                // adds the same date in the N-1 following years, so 1 or less adds nothing.
                if(calParam.get("recurrence") != null && TextUtil.isIntegralNumeric(calParam.get("recurrence").toString())) {
                    int recurrence = Integer.parseInt(calParam.get("recurrence").toString());
                    if(recurrence > 1) {
                        for(int numYears=1;numYears<recurrence;numYears++) {
                        Calendar gcal = new GregorianCalendar();
                        gcal.setTime(excludeDate);
                        gcal.add( Calendar.YEAR, numYears );
						cal.addExcludedDate(gcal.getTime());
                        }
                    }
                }
                if(calParam.get("endDate") != null) {
                    Date toDate = DateUtil.convertDate((String) calParam.get("endDate"), LocaleContextHolder.getLocale());
                    // Whole days between the dates, from the millisecond difference divided by
                    // 86,400,000 and truncated; an end on or before the start gives dif at most 0
                    // and only the start date is excluded.
                    int dif =(int)( (toDate.getTime() - excludeDate.getTime()) / (1000 * 60 * 60 * 24));
                    if(dif > 0) {
                        // Each day after the start, up to and including the end day, is excluded
                        // along with its yearly repeats.
                        for(int numberOfDays=1;numberOfDays<=dif;numberOfDays++) {
                            Calendar gcal = new GregorianCalendar();
                            gcal.setTime(excludeDate);
                            gcal.add( Calendar.DATE, numberOfDays );
							cal.addExcludedDate(gcal.getTime());
                            if(calParam.get("recurrence") != null && TextUtil.isIntegralNumeric(calParam.get("recurrence").toString())) {
                                int recurrence = Integer.parseInt(calParam.get("recurrence").toString());
                                if(recurrence > 1) {
                                    for(int numYears=1;numYears<recurrence;numYears++) {
                                    Calendar gcal1 = new GregorianCalendar();
                                    gcal1.setTime(gcal.getTime());
                                    gcal1.add( Calendar.YEAR, numYears );
									cal.addExcludedDate(gcal1.getTime());
                                    }
                                }
                            }
                        }
                    }
                }
            }else{
                // Single dates ignore endDate and recurrence; an entry without startDate is
                // skipped.
                if(calParam.get("startDate") != null) {
                    Date excludeDate = DateUtil.convertDate((String) calParam.get("startDate"), LocaleContextHolder.getLocale());
					cal.addExcludedDate(excludeDate);
                }
            }
        }
    }

    /**
     * Only startDate is read; Quartz AnnualCalendar excludes that day and month in every year, so
     * isRange, endDate and recurrence have no effect here.
     */
    private void populateAnnualCalendar(AnnualCalendar cal,JSONArray calParams){
        for(Object obj : calParams){
            JSONObject calParam = (JSONObject) obj;
            if(calParam.get("startDate") != null) {
                Date excludeDate = DateUtil.convertDate((String) calParam.get("startDate"), LocaleContextHolder.getLocale());
                Calendar gcal = new GregorianCalendar();
                gcal.setTime(excludeDate);
                cal.setDayExcluded( gcal, true );
            }
        }
    }

    /**
     * Direct pass-through to the EJB; exceptions reach the caller.
     */
    public void addOrReplaceCalendar(String accountName, String calendarName, org.quartz.Calendar calendar) throws Exception {
        SystemManager.getSchedulerEJB().addOrReplaceCalendar(accountName, calendarName, calendar);
    }

    /**
     * Lists each account calendar with its exclusions. Ranges and recurrences are not rebuilt: a
     * three-day range saved with recurrence 2 comes back as six separate dates, each with
     * recurrence "1". Calendar types other than holiday or annual carry only name, description and
     * account. Any exception fails the whole list, and its message is appended.
     */
    public GenericServiceResponse getCalendarList(String accountName) {
        JSONObject response = new JSONObject();
        JSONArray calendars = new JSONArray();
        try {
            List<ScheduleCalendar> calendarsList = SystemManager.getSchedulerEJB().getCalendars(accountName);
            for(ScheduleCalendar calendar : calendarsList){
                JSONObject calendarObj = new JSONObject();
                calendarObj.put("name", calendar.getCalendarName());
                calendarObj.put("description", calendar.getDescription());
                calendarObj.put("accountName", calendar.getAccountName());
                // Each calendar is fetched again by account and name to reach its Quartz object
                // and excluded dates.
                org.quartz.Calendar cal = SystemManager.getSchedulerEJB().getCalendar(calendar.getAccountName(),calendar.getCalendarName());
                if(cal instanceof HolidayCalendar) {
                    SortedSet<Date> excludedDates = ((HolidayCalendar)cal).getExcludedDates();
                    JSONArray excludeDates = new JSONArray();
                    for( Date excludeDate : excludedDates) {
                        JSONObject dateObj = new JSONObject();
                        dateObj.put("date", DateUtil.formatDate(excludeDate,LocaleContextHolder.getLocale()));
                        dateObj.put("isRange", "N");
                        dateObj.put("isAnnual", "N");
                        dateObj.put("recurrence", "1");
                        dateObj.put("endDate", "");
                        excludeDates.add(dateObj);
                    }
                    calendarObj.put("excludeDates", excludeDates);
                    calendarObj.put("infinite", "N");
                } else if (cal instanceof AnnualCalendar) {
                    // Annual exclusions are returned with infinite "Y" so that a later update
                    // rebuilds them as an AnnualCalendar.
                    ArrayList<java.util.Calendar> excludedDays = ((AnnualCalendar)cal).getDaysExcluded();
                    JSONArray excludeDates = new JSONArray();
                    for(java.util.Calendar excludeDay : excludedDays) {
                        JSONObject dateObj = new JSONObject();
                        dateObj.put("date", DateUtil.formatDate(excludeDay.getTime(),LocaleContextHolder.getLocale()));
                        dateObj.put("isRange", "N");
                        dateObj.put("isAnnual", "Y");
                        dateObj.put("recurrence", "");
                        dateObj.put("endDate", "");
                        excludeDates.add(dateObj);
                    }
                    calendarObj.put("excludeDates", excludeDates);
                    calendarObj.put("infinite", "Y");
                }
                calendars.add(calendarObj);
            }
            response.put("calendars", calendars);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("CALENDARS_FETCHED"), response, SUCCESS);
        } catch (Exception e) {
            Log.exception(ScheduleAPIService.class, e);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("CALENDARS_FETCH_FAILED") + ": " + e.getMessage(), null, FAILED);
        }
    }

    /**
     * Writes the draft to a temporary file only to obtain a file modification time for the
     * Schedule. Text that does not parse, or parses to something other than an object, throws to
     * the caller. A non-null scheduleName overrides the name taken from the JSON.
     */
    public GenericServiceResponse validateSchedule(String scheduleName, String wfGroupName, String fileData, String account) throws org.json.simple.parser.ParseException, IOException {
        File tempFile = File.createTempFile("tempFile",".tmp");
        try (FileWriter writer = new FileWriter(tempFile)) {
            writer.write(fileData);
        }
        JSONParser parser = new JSONParser();
        JSONObject jsonObject = (JSONObject) parser.parse(fileData);
        Schedule schedule = ScheduleTemplateMaintenance.createScheduleJson(jsonObject, account, wfGroupName);
        if(scheduleName != null){
            schedule.setName(scheduleName);
        }
        Long lastModifiedTime = tempFile.lastModified();
        schedule.setFileLastModifiedTime(lastModifiedTime);
        // Warnings are returned as strings with a SUCCESS status; an empty list means the verifier
        // found nothing.
        List<Warning> warningList =ScheduleVerifier.verify(schedule);
        List<String> filteredData = warningList.stream().map(warning -> warning.toString()).collect(Collectors.toList());
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), filteredData, SUCCESS);
    }
    /**
     * Builds the workflow_groups list for an account from two passes, server tree then user space,
     * merging per group. Each file is keyed by its name and mapped to "Location~name". Fails at
     * once when the server account folder cannot be listed, even if the user space holds
     * schedules.
     */
    public GenericServiceResponse getSchedules(String account, String user) {
        try{
            BridgeGateController bc = BridgeGateController.getInstance();
            HashMap<String,HashMap<String,String>> hm;
            ArrayList<String> orderedWfGroupList;
            String accountRoot = bc.getAccountRootDir();
            File acctRootDir = new File(accountRoot+"/"+account);
            File[] workflowGroupDirs = acctRootDir.listFiles();
            if (workflowGroupDirs != null) {
                orderedWfGroupList = new ArrayList<>();
                hm = new HashMap<>();
                // Every server workflow-group folder gets an entry, even one with no schedules
                // folder.
                for (int i = 0; i < workflowGroupDirs.length; i++) {
                    File workflowGroupDir = workflowGroupDirs[i];
                    if (workflowGroupDir.isDirectory()) {
                        HashMap template = new HashMap<>();
                        File scheduleDir = new File(workflowGroupDir.getAbsolutePath() + "/schedules");
                        File[] files = scheduleDir.listFiles();
                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                String templateName = files[j].getName();
                                // Files with other extensions are not listed.
                                if (templateName.endsWith(".xml") || templateName.endsWith(".json") || templateName.endsWith(".html") || templateName.endsWith(".htm") || templateName.endsWith(".mht")
                                        || templateName.endsWith(".pdf") || templateName.endsWith(".png") || templateName.endsWith(".jpeg") || templateName.endsWith(".jpg")) {
                                    // JSON files are pretty-printed and their first two lines,
                                    // trimmed, must be "{" and the SCHEDULE_DEFINITION opening;
                                    // otherwise the key gains a "NotValid" suffix, so "s.json"
                                    // becomes "s.jsonNotValid".
                                    if (templateName.endsWith(".json")) {
                                        String[] expectedLines = {"{", "   \"SCHEDULE_DEFINITION\" : {"};
                                        boolean add = true;
                                        String path = bc.getAccountRootDir() + File.separator + account + File.separator + workflowGroupDir.getName() + File.separator + "schedules" + File.separator + templateName;
                                        // A read failure here escapes the inner try and fails the
                                        // whole listing through the outer catch.
                                        String json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
                                        json = JsonFormatter.prettyPrint(json);
                                        try (BufferedReader reader = new BufferedReader(new StringReader(json))) {
                                            for (String expectedLine : expectedLines) {
                                                String actualLine = reader.readLine();
                                                if (actualLine == null || !actualLine.trim().equals(expectedLine.trim())) {
                                                    add = false;
                                                }
                                            }
                                        } catch (IOException e) {

                                        }
                                        if (add) {
                                            template.put(templateName, "Server~" + templateName);
                                        } else {
                                            template.put(templateName + "NotValid", "Server~" + templateName + "NotValid");
                                        }
                                    } else {
                                        template.put(templateName, "Server~" + templateName);
                                    }
                                }
                            }
                        }
                        hm.put(workflowGroupDir.getName(), template);
                        orderedWfGroupList.add(workflowGroupDir.getName());
                    }
                }
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),"no workflow group directories",FAILED);
            }
            // Second pass over the user's own copy of the same account.
            accountRoot = BridgeGateController.getUserRootDir(user)+File.separator+"accounts";
            acctRootDir = new File(accountRoot+"/"+account);
            workflowGroupDirs = acctRootDir.listFiles();
            if (workflowGroupDirs != null) {
                for(int i=0; i<workflowGroupDirs.length; i++) {
                    File workflowGroupDir = workflowGroupDirs[i];
                    if(workflowGroupDir.isDirectory()) {
                        HashMap template = new HashMap();
                        File inboundDir = new File(workflowGroupDir.getAbsolutePath()+"/schedules");
                        File[] files = inboundDir.listFiles();
                        if(files != null) {
                            for 	(int j=0; j < files.length; j++) {
                                String templateName = files[j].getName();
                                if(templateName.endsWith(".xml") || templateName.endsWith(".json")|| templateName.endsWith(".html")|| templateName.endsWith(".htm")|| templateName.endsWith(".mht")
                                        || templateName.endsWith(".pdf") || templateName.endsWith(".png") || templateName.endsWith(".jpeg") || templateName.endsWith(".jpg")
                                ) {
                                    if(templateName.endsWith(".json")) {
                                        String[] expectedLines = {"{", "   \"SCHEDULE_DEFINITION\" : {"};
                                        boolean add = true;
                                        bc = BridgeGateController.getInstance();
                                        String path = BridgeGateController.getUserRootDir(user)+File.separator+"accounts"+File.separator+account+File.separator+workflowGroupDir.getName()+File.separator+ "schedules" +File.separator+templateName;
                                        String json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
                                        json = JsonFormatter.prettyPrint(json);
                                        try (BufferedReader reader = new BufferedReader(new StringReader(json))) {
                                            for (String expectedLine : expectedLines) {
                                                String actualLine = reader.readLine();
                                                if (actualLine == null || !actualLine.trim().equals(expectedLine.trim())) {
                                                    add = false;
                                                }
                                            }
                                        } catch (IOException e) {

                                        }
                                        if(add){
                                            template.put(templateName, "UserSpace~" + templateName);
                                        }else{
                                            template.put(templateName + "NotValid", "UserSpace~" + templateName + "NotValid");
                                        }
                                    }else {
                                        template.put(templateName, "UserSpace~" + templateName);
                                    }
                                }
                            }
                        }
                        // Names present in both trees are retagged "Both~", and putAll then
                        // overwrites the server entries. With server {a.json, b.xml} and user
                        // {a.json}, the result is a.json -> "Both~a.json" and b.xml ->
                        // "Server~b.xml".
                        if (hm.get(workflowGroupDir.getName()) != null) {
                            hm.get(workflowGroupDir.getName())
                                    .entrySet().stream().filter((e) -> template.containsKey(e.getKey()))
                                    .forEach((entry) -> template.put(entry.getKey(), "Both~" + entry.getKey()));
                            hm.get(workflowGroupDir.getName()).putAll(template);
                        } else {
                            hm.put(workflowGroupDir.getName(), template);
                        }
                        // Groups found only in user space are appended once.
                        if (!orderedWfGroupList.contains(workflowGroupDir.getName())) {
                            orderedWfGroupList.add(workflowGroupDir.getName());
                        }
                    }
                }
            }
            // Groups are returned in case-insensitive name order.
            Collections.sort(orderedWfGroupList,
                    String.CASE_INSENSITIVE_ORDER);
            Map obj = new HashMap<>();
            ArrayList list = new ArrayList();
            for (int i = 0; i < orderedWfGroupList.size(); i++) {
                String wfGroupName = orderedWfGroupList.get(i);
                Map map = new LinkedHashMap();
                map.put("name", wfGroupName);
                File serverLocation = new File(BridgeGateController.getInstance().getAccountRootDir() +"/"+ account +"/"+ wfGroupName);
                File userSpaceLocation = new File(BridgeGateController.getUserRootDir(user)+File.separator+"accounts/" +account +"/"+ wfGroupName);
                // Derived from the folders on disk; a group missing from the server tree is
                // reported as userspace.
                if (serverLocation.exists() && serverLocation.isDirectory() && userSpaceLocation.exists() && userSpaceLocation.isDirectory()) {
                    map.put("wfg_location", "both");
                } else if (serverLocation.exists() && serverLocation.isDirectory()) {
                    map.put("wfg_location", "server");
                } else {
                    map.put("wfg_location", "userspace");
                }
                HashMap<String,String> templateMap = hm.get(wfGroupName);
                ArrayList<String> orderedFileList = new ArrayList<>();
                // The tagged values, not the keys, drive the output.
                Iterator<String> tempItr = templateMap.values().iterator();
                while(tempItr.hasNext()){
                    orderedFileList.add(tempItr.next());
                }
                String separator = "~";
                // Sorted by the text after the first "~", so files order by name whatever their
                // location.
                orderedFileList = (ArrayList<String>) orderedFileList.stream()
                        .sorted(Comparator.comparing(s -> s.substring(s.indexOf(separator)
                                + separator.length())))
                        .collect(Collectors.toList());
                ArrayList templateArray = new ArrayList();
                for (int j = 0; j < orderedFileList.size(); j++) {
                    String templateName = orderedFileList.get(j);
                    String cleanName = templateName;
                    // The location tag and extension are stripped: "Both~a.json" becomes "a". For
                    // other types FileUtil.findType supplies the suffix; when it returns null the
                    // tagged text is kept as the name.
                    if(cleanName.endsWith(".xml")){
                        cleanName = cleanName.substring(cleanName.indexOf("~")+1, cleanName.lastIndexOf(".xml"));
                    }else if(templateName.endsWith(".json")){
                        cleanName = cleanName.substring(cleanName.indexOf("~")+1, cleanName.lastIndexOf(".json"));
                    }else if(templateName.endsWith(".jsonNotValid")) {
                        cleanName = cleanName.substring(cleanName.indexOf("~")+1, cleanName.lastIndexOf(".jsonNotValid"));
                    }else{
                        String fileType = FileUtil.findType(templateName);
                        if(fileType!=null){
                            cleanName = cleanName.substring(cleanName.indexOf("~")+1, cleanName.lastIndexOf(fileType));
                        }
    
                    }
                    Map templateDetailsObj = new LinkedHashMap();
                    templateDetailsObj.put("name", cleanName);
                    // HTML, PDF, image and invalid JSON files are marked "doc"; valid JSON and XML
                    // templates are marked "SCHEDULE".
                    if(FileUtil.isHTML(templateName) || templateName.endsWith(".pdf")||templateName.endsWith(".png") || templateName.endsWith(".jpeg") || templateName.endsWith(".jpg")|| templateName.endsWith("jsonNotValid")){
                        templateDetailsObj.put("type", "doc");
                    }else{
                        templateDetailsObj.put("type", "SCHEDULE");
                    }
                    // Invalid JSON still reports "json"; otherwise the text after the last dot, so
                    // "Server~s.xml" gives "xml".
                    if(templateName.endsWith("jsonNotValid")){
                        templateDetailsObj.put("ext", "json");
                    }else {
                        templateDetailsObj.put("ext", FileNameUtils.getExtension(templateName));
                    }
                    // The tag before "~", lowercased: "server", "userspace" or "both".
                    String location = templateName.substring(0,templateName.lastIndexOf("~"));
                    templateDetailsObj.put("location", location.toLowerCase());
                    templateArray.add(templateDetailsObj);
                }
                map.put("schedules",templateArray);
                list.add(map);
            }
            obj.put("workflow_groups", list);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, SUCCESS);
        } catch (Exception e) {
            Log.error(this.getClass(), "Unable to get schedule", e);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"),"Unable to get schedule",FAILED);

        }
    }

}
