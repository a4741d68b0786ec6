package com.norsalor.bridgegate.web4.server.mvc;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.util.FileUtil;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;
import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.utils.ExceptionUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class ServerMgrController extends ExtMultiActionController {

    // java bean definition
    private SessionManager sessionMgr;

    private String errorView;
    private String chartViewWfs;
    private String statsView;
    private String logView;
    private String chartView;
    private String configView;
    private String dbpoolView;
    private String log4jView;
    private String logworkflowView;
    private String kerberosView;
    private String editPdcView;
    private String uploadZipView;
    private String fileContentsView;
    private String saveFileContentsView;
    private String editAccountKeyView;
    private String deleteAccountKeyView;
    private String newAccountKeyView;
    private String saveAccountKeyView;
    private String sysSchedsView;
    private String statsListView;

    private ListBoxInputUtil lbInputUtil;
    private IServerService serverService;
    private IGroupService groupService;
    private IScheduleService scheduleService;
    private Msger msger;
    private WorkFlowMgrController wfMgrController;
    private String statsUploadZipView;
    private String restoreView;
    private String restoreListView;
    private String tpView;
    private String tpListView;
    private String certMgrView;
    private String certMgrListView;
    private String userInteractionsView;
    private String userInteractionsListView;
    private String addCertView;
    private String createCertView;
    private String deleteView;
    private String downloadView;
    private String uploadView;
    private String restoreKeystoreView;
    private String filePath = "";

    public static final String LIC_CONF_FILE = "BGLic.xml";
    public static final String LIC_KEYSTORE_FILE = "lic.keystore";
    /**
     * The mix of "/" and File.separator gives "/bridgegate\conf\" on Windows.
     */
    public static final String BRIDGEGATE_CONF_PATH = "/bridgegate" + File.separator + "conf" + File.separator;
    public static final String BRIDGEGATE_BIN_PATH = "/bridgegate" + File.separator + "bin" + File.separator;
    public static final String BRIDGEGATE_BACKUP_PATH = "conf" + File.separator + "licbkup" + File.separator;

    /**
     * Parses a date with an optional time separated by a space. Time fields that are missing
     * default to zero, so "2020-01-02" parses as midnight.
     */
    private static DateTimeFormatter dateTimeFormat = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd [[HH][:mm][:ss][.SSS]]").parseDefaulting(ChronoField.HOUR_OF_DAY, 0L)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0L).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L)
            .parseDefaulting(ChronoField.NANO_OF_SECOND, 0L).toFormatter();
    /**
     * Parses an ISO-like value where everything after 'T' is optional. The parse is
     * case-insensitive, so a lowercase 't' is accepted, and time fields that are missing default
     * to zero.
     */
    private static DateTimeFormatter dateTimeFormatT = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendValue(ChronoField.YEAR).appendLiteral('-').appendValue(ChronoField.MONTH_OF_YEAR).appendLiteral('-')
            .appendValue(ChronoField.DAY_OF_MONTH).optionalStart().appendLiteral('T')
            .appendValue(ChronoField.HOUR_OF_DAY).appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR)
            .optionalStart().appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE).optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0L).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0L)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L).parseDefaulting(ChronoField.NANO_OF_SECOND, 0L)
            .toFormatter();

    public WorkFlowMgrController getWfMgrController() {
        return wfMgrController;
    }

    public void setWfMgrController(WorkFlowMgrController wfMgrController) {
        this.wfMgrController = wfMgrController;
    }

    public void setMsger(Msger msger) {
        this.msger = msger;
    }

    public String getConfigView() {
        return configView;
    }

    public void setConfigView(String configView) {
        this.configView = configView;
    }

    public String getDbpoolView() {
        return dbpoolView;
    }

    public void setDbpoolView(String dbpoolView) {
        this.dbpoolView = dbpoolView;
    }

    public String getLog4jView() {
        return log4jView;
    }

    public void setLog4jView(String log4jView) {
        this.log4jView = log4jView;
    }

    public String getLogworkflowView() {
        return logworkflowView;
    }

    public void setLogworkflowView(String logworkflowView) {
        this.logworkflowView = logworkflowView;
    }

    public String getKerberosView() {
        return kerberosView;
    }

    public void setKerberosView(String kerberosView) {
        this.kerberosView = kerberosView;
    }

    public String getEditAccountKeyView() {
        return editAccountKeyView;
    }

    public void setEditAccountKeyView(String editAccountKeyView) {
        this.editAccountKeyView = editAccountKeyView;
    }

    public String getNewAccountKeyView() {
        return newAccountKeyView;
    }

    public void setNewAccountKeyView(String newAccountKeyView) {
        this.newAccountKeyView = newAccountKeyView;
    }

    public String getSaveAccountKeyView() {
        return saveAccountKeyView;
    }

    public void setSaveAccountKeyView(String saveAccountKeyView) {
        this.saveAccountKeyView = saveAccountKeyView;
    }

    public String getDeleteAccountKeyView() {
        return deleteAccountKeyView;
    }

    public void setDeleteAccountKeyView(String deleteAccountKeyView) {
        this.deleteAccountKeyView = deleteAccountKeyView;
    }

    public String getEditPdcView() {
        return editPdcView;
    }

    public void setEditPdcView(String editPdcView) {
        this.editPdcView = editPdcView;
    }

    public IScheduleService getScheduleService() {
        return scheduleService;
    }

    public void setScheduleService(IScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void setGroupService(IGroupService groupService) {
        this.groupService = groupService;
    }

    public IServerService getServerService() {
        return serverService;
    }

    public void setServerService(IServerService serverService) {
        this.serverService = serverService;
    }

    public String getErrorView() {
        return errorView;
    }

    public void setErrorView(String errorView) {
        this.errorView = errorView;
    }

    public String getStatsView() {
        return statsView;
    }

    public void setStatsView(String statsView) {
        this.statsView = statsView;
    }

    public String getLogView() {
        return logView;
    }

    public void setLogView(String logView) {
        this.logView = logView;
    }

    public String getChartViewWfs() {
        return chartViewWfs;
    }

    public void setChartViewWfs(String chartViewWfs) {
        this.chartViewWfs = chartViewWfs;
    }

    public String getChartView() {
        return chartView;
    }

    public void setChartView(String chartView) {
        this.chartView = chartView;
    }

    public String getSysSchedsView() {
        return sysSchedsView;
    }

    public void setSysSchedsView(String sysSchedsView) {
        this.sysSchedsView = sysSchedsView;
    }

    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }

    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public String getStatsListView() {
        return statsListView;
    }

    public void setStatsListView(String statsListView) {
        this.statsListView = statsListView;
    }

    /**
     * Maps an action name to the tab it belongs to. The map is built once and cannot be changed
     * afterwards.
     */
    private static final Map<String, String> tabNamesMap = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("CREATENEWTP", "TP");
            put("RENAMETP", "TP");
            put("COPYTP", "TP");
            put("DELETETP", "TP");
            put("IMPORTTP", "TP");
            put("EXPORTTP", "TP");

            put("CREATENEWTPKEY", "TPKeys");
            put("RENAMETPKEY", "TPKeys");
            put("SUBMITKEYCHANGES", "TPKeys");
            put("DELETETPKEY", "TPKeys");

            put("SUBMITKEYVALUECHANGES", "TPValues");
        }
    });

    public ModelAndView uploadZipView(HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException, IOException {

        Map model = new HashMap<String, Object>();

        String xmlFileToSearchFor = LIC_CONF_FILE;
        String licenseFileToSearchFor = LIC_KEYSTORE_FILE;
        String latestSp = "";
        String fileUploadTmpDir = "";
        String ipAddress = "";

        try {
            // If no prefixed path can be obtained, the value stays "". The File built from it then
            // refers to the relative, empty path.
            fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("srvrmgt/tmp", 4);
        } catch (Throwable ignored) {
        }

        // The upload repository and the extraction target share this directory. It is created on
        // demand, because the finally block below removes the whole srvrmgt tree after every
        // request.
        File tmpDir = new File(fileUploadTmpDir);
        String uploadFileName = "";
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        try {
            boolean doRestart = false;

            // This is evaluated before any file is replaced, so the check sees the license that
            // was in force before the upload.
            if (!BridgeGateController.isServerActive() && Ldtr.getCurrentLicenseIsValid()) {
                // restart after the upload when the server is down but the current license is valid
                doRestart = true;
            }

            // The listener tracks upload progress for this request. process() and finish() are
            // called once the files have been handled.
            UploadListener listener = new UploadListener(request, 0L);

            if (ServletFileUpload.isMultipartContent(request)) {

                DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
                factory.setRepository(tmpDir);

                ServletFileUpload upload = new ServletFileUpload(factory);
                try {
                    List items = upload.parseRequest(request);
                    Iterator iter = items.iterator();
                    while (iter.hasNext()) {
                        FileItem item = (FileItem) iter.next();
                        if (!item.isFormField()) {
                            // Only the last file part is kept. Each later part overwrites
                            // uploadFileName and latestSp, so only that archive is checked and
                            // extracted.
                            uploadFileName = FileUtil.getFileNameFromPath(item.getName());
                            String extension = FilenameUtils.getExtension(uploadFileName);
                            if (!extension.equalsIgnoreCase("zip")) {
                                msger.ERR(LocalizedText.getLocalizedString("LIC_ZIP_REQ", LocaleContextHolder.getLocale()), null);
                            }
                            latestSp = uploadFileName;
                            File uploadedFile = new File(fileUploadTmpDir + "/" + uploadFileName);
                            // Marked for deletion at JVM exit in case the cleanup in the finally
                            // block leaves it behind.
                            uploadedFile.deleteOnExit();
                            item.write(uploadedFile);

                        } else {
                            String key = item.getFieldName();
                            String value = item.getString();
                            if (key.equalsIgnoreCase("HOST_IP")) {
                                ipAddress = value.split(":")[0];
                            }

                        }
                    }
                } catch (FileUploadException fe) {
                    Log.error(this.getClass(), fe);
                    msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale()), null);
                } catch (Exception e) {
                    Log.error(this.getClass(), e);
                    msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale()), null);
                }
                try {
                    // If no file part was received, uploadFileName is still "". The path then
                    // points at the temporary directory itself.
                    File upFile = new File(fileUploadTmpDir + "/" + uploadFileName);
                    boolean fileExists = upFile.exists();
                    if (!fileExists) {
                        msger.ERR(LocalizedText.getLocalizedString("MSG_SP_REQD_FILE_NOT_FOUND_PLZ_VERIFY_YOU_HAVE_CORR_SP", LocaleContextHolder.getLocale()), null);
                    } else if (!upFile.canRead()) {
                        throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
                    } else {
                        try {
                            ZipUtil zipUt = new ZipUtil();
                            // Both license files must be present in the archive. If either is
                            // missing, the archive is rejected as an invalid license without being
                            // checked further.
                            boolean isXmlFileExists = zipUt.doesFileExistInZip(fileUploadTmpDir + "/" + latestSp, xmlFileToSearchFor);
                            boolean isLicenseFileExists = zipUt.doesFileExistInZip(fileUploadTmpDir + "/" + latestSp, licenseFileToSearchFor);
                            // This must run before deflateZipFile. If it throws, nothing from the
                            // archive is extracted, and the outer catch reports the upload as
                            // failed.
                            checkZipEntriesWithin(fileUploadTmpDir + "/" + latestSp, fileUploadTmpDir);
                            zipUt.deflateZipFile(fileUploadTmpDir + "/" + latestSp, fileUploadTmpDir);
                            if (isXmlFileExists && isLicenseFileExists) {
                                // The license is validated from the extracted copies in the
                                // temporary directory, before anything on the server is touched.
                                boolean isValidLicense = Ldtr.checkLicense(fileUploadTmpDir);
                                // The message is read right after checkLicense and before check(),
                                // so it belongs to the uploaded license.
                                String validatedLicenseMessage = Ldtr.getLicenseMessage();
                                Ldtr.check();
                                if (!isValidLicense) {

                                    if (StringUtils.isNotBlank(validatedLicenseMessage)) {
                                        String errorMsg = validatedLicenseMessage;
                                        // The user-facing error is chosen by matching fixed
                                        // substrings of the message. If the wording of that
                                        // message changes, these branches stop matching and the
                                        // user gets no specific error.
                                        if (errorMsg.contains("not valid for this IP/MAC address")) {
                                            msger.ERR(LocalizedText.getLocalizedString("CHECK_IP_AND_MAC", LocaleContextHolder.getLocale()), null);
                                        }
                                        if (errorMsg.contains("license has expired")) {
                                            msger.ERR(LocalizedText.getLocalizedString("CHECK_LIC_EXP_DATE", LocaleContextHolder.getLocale()), null);
                                        }
                                    } else {
                                        msger.ERR(LocalizedText.getLocalizedString("LIC_NT_VALID", LocaleContextHolder.getLocale()), null);
                                    }
                                } else {
                                    // The current license files are copied into conf/licbkup
                                    // before the new ones are written. This keeps the previous
                                    // license on the server at the address given in HOST_IP.
                                    SystemManager.getFileEJB().createDirOnServer(ipAddress, "conf" + File.separator + "licbkup", 4);
                                    SystemManager.getFileEJB().copyFilesOnServer(ipAddress, "conf" + File.separator + xmlFileToSearchFor, (BRIDGEGATE_BACKUP_PATH + xmlFileToSearchFor), 4);
                                    SystemManager.getFileEJB().copyFilesOnServer(ipAddress, "conf" + File.separator + licenseFileToSearchFor, (BRIDGEGATE_BACKUP_PATH + licenseFileToSearchFor), 4);
                                    byte[] licData = FileUtils.readFileToByteArray(new File(fileUploadTmpDir + File.separator + xmlFileToSearchFor));
                                    byte[] keyData = FileUtils.readFileToByteArray(new File(fileUploadTmpDir + File.separator + licenseFileToSearchFor));

                                    // The XML file is written before the restart is attempted, and
                                    // the keystore only after it. Changing this order changes
                                    // which license files are in place when the servers start.
                                    SystemManager.getFileEJB().writeFileToServer(ipAddress, licData, FileUtil.makePathConsistant("conf" + File.separator + xmlFileToSearchFor), 4);
                                    // doRestart was decided before the upload. It is true only if
                                    // the server was down and the license in force at that point
                                    // was valid.
                                    if (doRestart) {
                                        try {
                                            // The restart uses a fresh controller with no request,
                                            // response or injected services. Any failure during
                                            // the restart is swallowed, so the keystore write
                                            // below still happens.
                                            ServerMgrController smc = new ServerMgrController();
                                            smc.initiateStartServer(null, null, null, "ALLSERVERS", true);
                                        } catch (Exception e) {
                                        }
                                    }
                                    SystemManager.getFileEJB().writeFileToServer(ipAddress, keyData, FileUtil.makePathConsistant("conf" + File.separator + licenseFileToSearchFor), 4);
                                }
                            } else {
                                msger.ERR(LocalizedText.getLocalizedString("LIC_NT_VALID", LocaleContextHolder.getLocale()), null);
                            }

                        } catch (IOException e) {
                            Log.error(this.getClass(), e);
                            msger.ERR(LocalizedText.getLocalizedString("ERR_UPLOAD_NEW_LICENSE_INVALID", LocaleContextHolder.getLocale()), null);
                        }
                    }
                } catch (Exception e) {
                    Log.error(this.getClass(), e);
                    // Whether the failure was a permission problem is decided from the full stack
                    // trace text, matched without regard to case, so a "permission denied" from a
                    // nested cause also counts.
                    String stackTrace = ExceptionUtils.getStackTrace(e);
                    if (stackTrace.toLowerCase().contains("permission denied")) {
                        msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_PERMISSION", LocaleContextHolder.getLocale()), null);
                    } else {
                        msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_MISSING", LocaleContextHolder.getLocale()), null);
                    }
                }
            }

            // The licenses are reloaded whether the upload succeeded or not, so the system state
            // matches whatever files are now on the server.
            SystemManager.getSystem().refreshLicenses();

            // The uploaded archive is deleted only when some error was recorded. On success it
            // stays until the srvrmgt tree is removed in the finally block.
            if (msger.problems != null && !msger.problems.isEmpty()) {
                File file = new File(fileUploadTmpDir + "/" + uploadFileName);
                if (!file.delete()) {
                    msger.ERR(LocalizedText.getLocalizedString("_FRG_THE_FILE_UPLOAD_NOT_DELETED_", LocaleContextHolder.getLocale()), null);
                }
            }

            listener.process();

            model.put("latestSp", latestSp);
            model.put("fileUploadTmpDir", "fileUploadTmpDir");
            model.put("FILE", latestSp);
            model.put("MODE", "INSTALL_UPLOAD");

            listener.finish();

            // Removes the progress information for this upload from the session once the upload is
            // finished.
            request.getSession().removeAttribute("uploadInfo");

            // A request attribute takes precedence over a request parameter of the same name.
            String serverIP = (String) request.getAttribute("SERVER_IP");
            if (serverIP == null) {
                serverIP = request.getParameter("SERVER_IP");
            }

            model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), serverIP);
            model.putAll(serverService.getServerStats(LocaleContextHolder.getLocale()));

        } finally {
            try {
                // The whole srvrmgt tree is removed after every request, successful or not. This
                // includes the upload, the extracted license files and the temporary directory.
                File srvrmgtDir = new File(SystemManager.getFileEJB().prefixFile("srvrmgt", 4));
                try {
                    FileUtils.deleteDirectory(srvrmgtDir);
                } catch (Exception ex) {
                    Log.error(this.getClass(), ex);
                } finally {
                    // If the deletion was only partial, whatever is left is scheduled for removal
                    // when the JVM exits.
                    if (srvrmgtDir.exists()) {
                        srvrmgtDir.deleteOnExit();
                    }
                }
            } catch (Exception e) {
                Log.error(this.getClass(), e);
            }
            // This runs in the finally block so that system warnings reflect the new license state
            // even when the upload failed.
            refreshSystemWarnings(request);
        }

        // The user is always redirected to the cluster page. Errors are passed on through msger,
        // not through the returned model.
        ModelAndView mAndV = new ModelAndView(new RedirectView("/bridgegate/admin/servmgmt/clstr", false));
        return mAndV;
    }

    /**
     * Checks every entry of the zip before anything is extracted. Each entry name is resolved
     * against the canonical destination directory, and any name that lands outside it raises an
     * IOException. For example, "../conf/x" resolved under "/tmp/up" gives "/tmp/conf/x", which is
     * not under "/tmp/up". Only the check is done here; no file is written.
     */
    private static void checkZipEntriesWithin(String zipPath, String destDir) throws IOException {
        // The base is made canonical first so that the prefix comparison below works on resolved
        // paths, without "..", "." or symbolic links on either side.
        File base = new File(destDir).getCanonicalFile();
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(base, entry.getName()).getCanonicalFile();
                // Path.startsWith compares whole name elements, not characters. Because of that,
                // "/tmp/up2" does not count as being inside "/tmp/up".
                if (!target.toPath().startsWith(base.toPath())) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }
            }
        }
    }

}
