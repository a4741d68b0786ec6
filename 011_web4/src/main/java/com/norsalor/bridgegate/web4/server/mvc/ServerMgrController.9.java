package com.norsalor.bridgegate.web4.server.mvc;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleThread;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.oam.BackUpStatus;
import com.norsalor.util.log.Log;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController {

    private SessionManager sessionMgr;
    private String uploadZipView;
    private String fileContentsView;
    private String saveFileContentsView;
    private String sysSchedsView;

    private ListBoxInputUtil lbInputUtil;

    private IServerService serverService;
    private IGroupService groupService;

    private Msger msger;

    private String statsUploadZipView;

    // Restores the backup file asynchronously and logs the outcome as a user event
    private void runExecutor(User user, Account account, ExecutorService executorService, String fileName, String filePath, String ipAddress, BridgegatePersister bp) {

        // Created once per call and used only by the single submitted task, so SimpleDateFormat's
        // lack of thread safety is not shared across threads.
        SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");

        executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String status = "";
                try {
                    status = statusFormatter.format(new Date()) + " - " + BackUpStatus.RESTORING.getStatus();
                    bp.updateBackupHistoryByFileName(fileName, status, user.getId());
                    bp.executeBackupScript(filePath);
                    status = "Status: Successfully Restored File";
                    return true;
                } catch (Exception e) {
                    status = String.format("Status: Restore Failed due to %s", e.getMessage());
                    return false;
                } finally {
                    // This must run even when the script throws; otherwise the tables stay locked
                    // after a failed restore.
                    bp.unlockTables();
                    addUserEvent(user, account, fileName, ipAddress, status);
                }
            }
        });

    }

    /**
     * Builds the restore audit entry. The four placeholders are filled in order (user name, IP
     * address, file name, status), so they must match the order of the placeholders in the
     * RESTORE_LOGGED text.
     */
    private void addUserEvent(User user, Account account, String fileName, String ipAddress, String status) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("RESTORE_TRANS_HISTORY");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESTORE_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
        dt.setNextPlaceHolder(ipAddress);
        dt.setNextPlaceHolder(fileName);
        dt.setNextPlaceHolder(status);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Searches backupActivePath up to three directory levels deep for a case-insensitive match on
     * the file name. It returns the directory that holds the first match, not the file's own path.
     * It returns null when nothing matches or the root cannot be read, because the failed get()
     * and I/O errors are caught and only logged.
     */
    private String getFilePath(String backupActivePath, String fileName) throws IOException {
        String filePath = null;
        try (Stream<Path> stream = Files.find(Paths.get(backupActivePath), 3, (path, attr) -> path.getFileName().toString().equalsIgnoreCase(fileName))) {
            Path pathObj = stream.findFirst().get();
            return pathObj.toFile().getParent();
        } catch (Exception ex) {
            logger.debug(String.format("file %s not found in given path %s", fileName, backupActivePath));
        }
        return filePath;
    }

    public ModelAndView sysSchedsView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        String mode = (String) request.getAttribute("MODE");
        User user = (User) sessionMgr.getUser(request);

        String accountName = "";
        Account account = new Account();
        // With exactly one account in the session, that account is used. With none or several, the
        // view is labelled "ALL" and an empty Account is used for event logging.
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            accountName = _accounts.get(0).getAccountName();
            account = _accounts.get(0);
        } else {
            accountName = "ALL";
            account = new Account();
        }
        String accOption = (String) sessionMgr.getAccountOption(request);

        // Backup Now only runs for the two hard-coded administrative and transaction schedule
        // keys, compared case-insensitively. Any other key falls through and just renders the
        // page. A failure here is logged at debug level and the page still renders.
        if ("BACKUPNOW".equalsIgnoreCase(mode)) {
            try {
                String scheduleKey = (String) request.getAttribute("SCHED");
                if ("BridgeGateSystem/NONE/null/Database Backup Administrative Tables".equalsIgnoreCase(scheduleKey)) {
                    Scheduler.getInstance().runDBArchiver();

                    logEvent(request, user, account, accOption);

                } else if ("BridgeGateSystem/NONE/null/Database Backup Transaction Tables".equalsIgnoreCase(scheduleKey)) {
                    Scheduler.getInstance().runDBTransactionsArchiverManually();
                    logEvent(request, user, account, accOption);
                }
            } catch (Exception ex) {
                Log.debug(this.getClass(), "sysSchedsView() error running Backup Now:", ex);
            }
        }

        String schedulerRunningOn = "";
        model.putAll(serverService.getServerStats(LocaleContextHolder.getLocale()));

        //get which server is running the scheduler
        String schedulerRunningHost = "<b>Scheduler Disabled</b>";
        // The SERVER_STATS entry must already be in the model from getServerStats above. If
        // several servers report a running scheduler, the last one in the iteration wins. If none
        // does, the "Scheduler Disabled" text stays.
        Iterable<ServerLoadStats> clusterStats = (Iterable<ServerLoadStats>) model.get("SERVER_STATS");
        for (ServerLoadStats stats : clusterStats) {
            if (stats != null && stats.isSchedulerRunning()) {
                schedulerRunningOn = stats.getName();
                schedulerRunningHost = "<b>Scheduler Running on:&nbsp;&nbsp;" + LocalizedText.getLocalizedString("HOST_NAME", LocaleContextHolder.getLocale()) + "</b> " + stats.getName() + " (" + stats.getURL() + ")&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + DateUtil.formatDateTime(new Date(), LocaleContextHolder.getLocale());
            }
        }
        model.put("SCHEDULER_RUNNING_HOST", schedulerRunningHost);

        try {
            //get system schedules from system manager to get last run time
            List<Schedule> activeSchedList = SystemManager.getSchedulerEJB().getSystemSchedules();

            //get which of these schedules are running currently
            Map<String, List<ScheduleThread>> runningSchedules = SystemManager.getSchedulerEJB().getRunningSchedules();

            BridgeGateController.getInstance();
            // Persisted schedules supply the displayed rows, and the live scheduler supplies run
            // times. Only schedules present in both lists, matched by key string, reach newList.
            // The break keeps each persisted schedule from being added twice.
            List<Schedule> list = BridgegatePersister.getInstance().getSystemSchedules();
            List<Schedule> newList = new ArrayList<>();
            for (Schedule sched : list) {
                for (Schedule activeSched : activeSchedList) {
                    if (sched.getKeyString().equals(activeSched.getKeyString())) {
                        sched.setNextRunTime(activeSched.getNextRunTime());
                        sched.setLastRunTime(activeSched.getLastRunTime());

                        try {
                            ScheduleThread runningSystemSchedule = null;
                            List<ScheduleThread> schedList = (List<ScheduleThread>) runningSchedules.get(sched.getKeyString());
                            // Only the first running thread for a key is used for the status.
                            if (schedList != null && schedList.size() > 0) {
                                runningSystemSchedule = schedList.get(0);
                            }
                            if (runningSystemSchedule != null) {
                                sched.setIsExecuting(true);
                                if (runningSystemSchedule.getSchedule() != null) {
                                    // Elapsed time counts from the running schedule's last start.
                                    // For example, a start 90,000 ms ago gives elapsedTime 90000,
                                    // which is then formatted by DateUtil. The executing server
                                    // named on the schedule takes precedence over the cluster-wide
                                    // scheduler host.
                                    long elapsedTime = System.currentTimeMillis() - runningSystemSchedule.getSchedule().getLastRunTime().getTime().getTime();
                                    String elapsed = DateUtil.formatTimeString(elapsedTime);
                                    String schedulerRunningOnMsg = schedulerRunningOn;
                                    if (runningSystemSchedule.getSchedule().getExecutingServer() != null && !runningSystemSchedule.getSchedule().getExecutingServer().isEmpty()) {
                                        schedulerRunningOnMsg = runningSystemSchedule.getSchedule().getExecutingServer();
                                    }

                                    sched.setExecutingStatus(" on " + schedulerRunningOnMsg + " Total Time=" + elapsed);
                                }
                            } else {
                                sched.setIsExecuting(false);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        newList.add(sched);
                        break;
                    }
                }
            }

            BridgeGateController.getInstance();
            // When tracking reports are hidden, the schedule named exactly "Tracking Report
            // History Purge" is left out of the list.
            if (!BridgeGateController.isShowTrackingReports) {
                List<Schedule> filtered = newList.stream().filter(s -> !s.getName().equals("Tracking Report History Purge")).collect(Collectors.toList());
                model.put("SYSTEM_SCHEDULES", filtered);
            } else {
                model.put("SYSTEM_SCHEDULES", newList);
            }

        } catch (Exception ex) {
            Log.debug(this.getClass(), "sysSchedsView() error getting system schedules error:", ex);
        }

        return new ModelAndView(this.getSysSchedsView(), model);
    }

    private void logEvent(HttpServletRequest request, User user, Account account, String accOption) throws CommandExecutionException {
        groupService.logUserEvent(account, accOption, user, "BACKUP_NOW_HISTORY", request, LocaleContextHolder.getLocale());
    }

    /**
     * The license-expiry warning is printed with its detail only once per session. Later calls
     * pass null for the second argument, while other warnings pass their full text every time.
     */
    private void refreshSystemWarnings(HttpServletRequest request) {
        if (BridgeGateController.getInstance().isShowPortalErrors()) {
            for (String warning : SystemManager.getSystemWarnings()) {
                String println = warning;
                if (warning != null && warning.startsWith("The BridgeGate Server license will expire in")) {
                    if (sessionMgr.getPrintedLicenseWarning(request)) {
                        println = null;
                    } else {
                        sessionMgr.setPrintedLicenseWarning(request, true);
                    }
                }
                this.msger.WARN(TextUtil.formatStrForTD(warning, 550), println);
            }
        }
    }

    public ModelAndView userInteractionsView(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map model = new HashMap();

        try {
            String eventStartdate = (String) request.getAttribute("eventStartdate");
            String eventEnddate = (String) request.getAttribute("eventEnddate");
            String submit = (String) request.getAttribute("submit");
            String clearFilter = (String) request.getAttribute("clearFilter");
            String eventUser = (String) request.getAttribute("eventUser");
            String eventType = (String) request.getAttribute("eventType");
            String eventDescriptionFilter = (String) request.getAttribute("eventDescriptionFilter");

            String mode = (String) request.getAttribute("MODE");

            // RESETFILTER discards every filter value. This also forces the 24-hour default below
            // and keeps the filter fields out of the model.
            if ("RESETFILTER".equals(mode)) {
                eventStartdate = null;
                eventEnddate = null;
                submit = null;
                clearFilter = null;
                eventUser = null;
                eventType = null;
                eventDescriptionFilter = null;
            }

            // Without a submit, any missing start or end date defaults to the last 24 hours in the
            // server's time zone, formatted like "yyyy/MM/dd HH:mm". Dates the request already
            // supplied are kept.
            if (submit == null || submit.isEmpty()) {
                // Default to the last 24 hours
                Instant now = Instant.now();
                if (eventStartdate == null) {
                    Instant inst24Ago = now.minus(24, ChronoUnit.HOURS);
                    String inst24AgoStr = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").withZone(ZoneId.systemDefault()).format(inst24Ago);
                    eventStartdate = inst24AgoStr;
                }
                if (eventEnddate == null) {
                    String nowDtStr = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").withZone(ZoneId.systemDefault()).format(now);
                    eventEnddate = nowDtStr;
                }
            }

            User _sessionUser = (User) getSessionMgr().getUser(request);
            // A new service instance is created here instead of using the injected groupService
            // field.
            IGroupService groupService = new GroupServiceImpl();

            try {
                request.setAttribute("USEREVENT_TYPES", lbInputUtil.listUserEventTypeBox(eventType, groupService.getAllUserEventTypes(), false, true));
            } catch (CommandExecutionException e) {
                e.printStackTrace();
            }

            try {
                request.setAttribute("USEREVENT_USERS", lbInputUtil.listUserBox(eventUser, groupService.getAllUserEventUsers(), false, true));
            } catch (CommandExecutionException e) {
                e.printStackTrace();
            }

            if (!"RESETFILTER".equals(mode)) {
                model.put("eventStartdate", eventStartdate);
                model.put("eventEnddate", eventEnddate);
                model.put("submit", submit);
                model.put("clearFilter", clearFilter);
                model.put("eventUser", eventUser);
                model.put("eventType", eventType);
                model.put("eventDescriptionFilter", eventDescriptionFilter);
            }

        } catch (Exception ex) {
            Log.debug(this.getClass(), ex);
        }
        return new ModelAndView(this.getUserInteractionsView(), model);
    }

    public ModelAndView userInteractionsListView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();

        try {
            User _user = (User) sessionMgr.getUser(request);
            String eventStartdate = (String) request.getAttribute("eventStartdate");
            String eventEnddate = (String) request.getAttribute("eventEnddate");
            if (eventEnddate != null && !eventEnddate.isEmpty()) {
                // Set end date to the end of the minute; otherwise, it will be only to the beginning of the start minute
                Calendar c = DateUtil.createCalendarFromString(eventEnddate);
                c.set(Calendar.SECOND, 59);
                java.util.Date date = c.getTime();
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                eventEnddate = dateFormat.format(date);
            }
            String submit = (String) request.getAttribute("submit");
            String clearFilter = (String) request.getAttribute("clearFilter");
            String eventUser = (String) request.getAttribute("eventUser");
            // "SELECT" is the list box placeholder and means no user filter.
            if ("SELECT".equalsIgnoreCase(eventUser)) {
                eventUser = null;
            }
            String eventType = (String) request.getAttribute("eventType");
            // "SELECT" here likewise means no event type filter.
            if ("SELECT".equalsIgnoreCase(eventType)) {
                eventType = null;
            }

            String eventDescriptionFilter = (String) request.getAttribute("eventDescriptionFilter");

            List<UserEvent> newList = new ArrayList<UserEvent>();
            try {
                java.util.Date limitStartDT = (eventStartdate != null && !eventStartdate.isEmpty()) ? DateUtil.convertDateTime(eventStartdate, Locale.US) : null;
                // The end date is parsed with the seconds pattern it was reformatted to above,
                // while the start date uses DateUtil's US-locale parse. If either parse fails, the
                // list stays empty.
                java.util.Date limitEndDT = (eventEnddate != null && !eventEnddate.isEmpty()) ? DateUtil.convertDate(eventEnddate, "yyyy/MM/dd HH:mm:ss") : null;

                newList = UserEventPersister.getInstance().getEventBy(_user, null, eventType,
                        true, false, eventUser, limitStartDT, limitEndDT,
                        eventDescriptionFilter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            model.put("userInteractions", newList);
            request.setAttribute("userInteractions", newList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ModelAndView(this.getUserInteractionsListView(), "model", model);
    }

    public String getUploadZipView() {
        return uploadZipView;
    }

    public void setUploadZipView(String uploadZipView) {
        this.uploadZipView = uploadZipView;
    }

    public String getStatsUploadZipView() {
        return statsUploadZipView;
    }

    public void setStatsUploadZipView(String statsUploadZipView) {
        this.statsUploadZipView = statsUploadZipView;
    }

    public String getFileContentsView() {
        return fileContentsView;
    }

    public void setFileContentsView(String fileContentsView) {
        this.fileContentsView = fileContentsView;
    }

    public String getSaveFileContentsView() {
        return saveFileContentsView;
    }

    public void setSaveFileContentsView(String saveFileContentsView) {
        this.saveFileContentsView = saveFileContentsView;
    }

    private String restoreView;

    public String getRestoreView() {
        return restoreView;
    }

    public void setRestoreView(String _restoreView) {
        restoreView = _restoreView;
    }

    private String userInteractionsView;
    private String userInteractionsListView;

    public String getUserInteractionsView() {
        return userInteractionsView;
    }

    public void setUserInteractionsView(String _userInteractionsView) {
        userInteractionsView = _userInteractionsView;
    }

    public String getUserInteractionsListView() {
        return userInteractionsListView;
    }

    public void setUserInteractionsListView(String _userInteractionsListView) {
        userInteractionsListView = _userInteractionsListView;
    }

    private String restoreListView;

    public String getRestoreListView() {
        return restoreListView;
    }

    public void setRestoreListView(String _restoreListView) {
        restoreListView = _restoreListView;
    }

    /**
     * Returns the chart start minus one refresh interval. For example, a start of 10:00:00 with
     * "00:05" gives 09:59:55. Both conversions use UTC, so no zone offset is applied. It returns
     * "" if the start cannot be parsed.
     */
    private String getDefaultlastTick(String chartstart, String refreshrate) {

        String lasttick = "";

        try {
            Instant lastTickInstant = getDateFmStr(chartstart).toInstant(ZoneOffset.UTC).plus(Math.negateExact(getRefreshRate(refreshrate)), ChronoUnit.SECONDS);

            LocalDateTime lastTickDT = LocalDateTime.ofInstant(lastTickInstant, ZoneOffset.UTC);

            lasttick = lastTickDT.format(dateTimeFormat);
        } catch (Exception e) {
            Log.debug(this.getClass(), "lasttick ", e);
        }

        return lasttick;
    }

    private String dateNowStr() {

        String dateNowStr = "";

        try {
            LocalDateTime now = LocalDateTime.now();

            dateNowStr = now.format(dateTimeFormat);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateNowStr;
    }

    /**
     * Accepts "date time" by joining the first two space-separated parts with "T" before parsing.
     * It returns null for null, empty or unparseable input.
     */
    public LocalDateTime getDateFmStr(String dateStr) {

        LocalDateTime dateFmStr = null;
        if (dateStr != null && dateStr.length() > 0) {
            try {
                String[] splits = dateStr.split(" ");
                if (splits.length > 1) {
                    dateStr = splits[0] + "T" + splits[1];
                }
                dateFmStr = LocalDateTime.parse(dateStr, dateTimeFormatT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return dateFmStr;
    }

    /**
     * Parses "mm:ss" into seconds. For example, "01:30" gives 90. Empty or null input gives 5
     * seconds. Input without a colon, or with non-numeric parts, throws instead of falling back to
     * the default.
     */
    public Long getRefreshRate(String refreshRateStr) {

        Long refreshRate = 5l;
        if (refreshRateStr != null && refreshRateStr.length() > 0) {
            String[] splits = refreshRateStr.trim().split(":");
            Long mins = Long.parseLong(splits[0]);
            Long secs = Long.parseLong(splits[1]);
            refreshRate = mins * 60 + secs;
        }

        return refreshRate;
    }

    /**
     * Resolves a value from the request attribute first, then the parameter, then the default. An
     * empty string also takes the default. The result is written back to both the request and the
     * model so later code and the view see the same value.
     */
    private void getSetKeyValues(HttpServletRequest request, Map model, String key, String defaultValue) {
        String value = (String) request.getAttribute(key);

        if (value == null) {
            value = request.getParameter(key);
        }

        if (value == null || value.isEmpty()) {
            value = defaultValue;
        }

        request.setAttribute(key, value);
        model.put(key, value);
    }

    /**
     * Maps an IP address to a cluster host name by case-insensitive match. It falls back to the IP
     * itself when there is no match, and the first matching server wins.
     */
    private String getHostName(List<ServerLoadStats> clusterStatsList, String serverIP) {
        String hostname = serverIP;

        if (serverIP != null && !serverIP.isEmpty() && clusterStatsList != null && clusterStatsList.size() > 0) {
            try {
                for (ServerLoadStats s : clusterStatsList) {
                    if (s.getIpAddress().equalsIgnoreCase(serverIP)) {
                        hostname = s.getName();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return hostname;
    }

    /**
     * Adds a " name (url)" label for the server. Lookup failures are printed and leave the model
     * unchanged; the same map is returned.
     */
    private Map fillinServerIdentificationForDisplay(String serverIP, Map model) {

        if (serverIP != null && !serverIP.isEmpty()) {
            try {
                ServerLoadStats stats = SystemManager.getSystem(serverIP).getServerLoadStats();
                String hostnameDisplay = " " + stats.getName() + " (" + stats.getURL() + ")";
                model.put("SERVER_IDENT_DISPLAY", hostnameDisplay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return model;
    }

    private String tpView;
    private String tpListView;

    public String getTpView() {
        return tpView;
    }

    public void setTpView(String tpView) {
        this.tpView = tpView;
    }

    public String getTpListView() {
        return tpListView;
    }

    public void setTpListView(String tpListView) {
        this.tpListView = tpListView;
    }

    private String certMgrView;
    private String certMgrListView;

    public String getCertMgrView() {
        return certMgrView;
    }

    public void setCertMgrView(String certMgrView) {
        this.certMgrView = certMgrView;
    }

    public String getCertMgrListView() {
        return certMgrListView;
    }

    public void setCertMgrListView(String certMgrListView) {
        this.certMgrListView = certMgrListView;
    }

    private String addCertView;

    public String getAddCertView() {
        return addCertView;
    }

    public void setAddCertView(String addCertView) {
        this.addCertView = addCertView;
    }

    private String createCertView;

    public String getCreateCertView() {
        return createCertView;
    }

    public void setCreateCertView(String createCertView) {
        this.createCertView = createCertView;
    }

    private String deleteView;

    public String getDeleteView() {
        return deleteView;
    }

    public void setDeleteView(String deleteView) {
        this.deleteView = deleteView;
    }

    private String downloadView;

    public String getDownloadView() {
        return downloadView;
    }

    public void setDownloadView(String downloadView) {
        this.downloadView = downloadView;
    }

    private String uploadView;

    public String getUploadView() {
        return uploadView;
    }

    public void setUploadView(String uploadView) {
        this.uploadView = uploadView;
    }

    private String restoreKeystoreView;

    public String getRestoreKeystoreView() {
        return restoreKeystoreView;
    }

    public void setRestoreKeystoreView(String restoreKeystoreView) {
        this.restoreKeystoreView = restoreKeystoreView;
    }

}
