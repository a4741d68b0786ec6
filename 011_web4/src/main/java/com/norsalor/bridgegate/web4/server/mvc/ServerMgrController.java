package com.norsalor.bridgegate.web4.server.mvc;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.guhesan.querycrypt.QueryCrypt;
import com.guhesan.querycrypt.beans.RequestParameterObject;
import com.hazelcast.cluster.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.KeyStoreProperties;
import com.norsalor.bridgegate.RestoreProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.adapter.AdapterArg;
import com.norsalor.bridgegate.adapter.DBAdapter;
import com.norsalor.bridgegate.adapter.FTPAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleThread;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.util.CreateJKSData;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.repository.AccountKeyParams;
import com.norsalor.bridgegate.web4.repository.PDCParams;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.LinkChartValues;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.txn.svc.ITxnService;
import com.norsalor.bridgegate.web4.workflow.txn.svc.TxnServiceImpl;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.oam.BackUpStatus;
import com.norsalor.oam.TransBackupHistory;
import com.norsalor.util.FileUtil;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.Utils;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;
import com.sun.syndication.io.XmlReader;
import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.tika.utils.ExceptionUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStoreException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Server management controller: refreshes the server configuration, writes server
 * management history events, looks up downloadable files and parses and saves
 * data connections.
 * Handles trading partners and their keys: creating, copying, renaming and deleting
 * trading partners, and changing key values.
 */
@SuppressWarnings({ "unused" })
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
	// View to load when requesting the restore page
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
	
	
	/** Handles server actions requested by the user and builds the stats view with the user's rights
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView statsView(HttpServletRequest request,
						HttpServletResponse response) throws CommandExecutionException, InterruptedException {

		Map model = new HashMap();
		
		String mode = (String)request.getAttribute("MODE");
		User user = (User)sessionMgr.getUser(request);

		// Get account information
		String accountName = "";
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>)this.sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
			account = _accounts.get(0); 
		} else {
			accountName = "ALL";
			account = new Account(); 
		}

		String serverURL = (String)request.getAttribute("SERVER_URL");

		//  Make sure user has not clicked a button to restart the server, or stop the server
		if (mode != null && mode.equals("RESTARTSERVER")) {
			this.initiateStartServer(user, accountName, account, serverURL, true);
		}  else if (mode != null && mode.equals("STOPSERVER")) {
			this.initiateStopServer(user, accountName, account, serverURL);
		} else if (mode != null && mode.equals("PAUSEPROCESSING")) {
			Utils.pauseBridgeGteProcessing();
			try {
				this.logPauseEvent(user, account, SystemManager.getLocalServerStats());
			} catch(Exception ignore) {			
			}
		}
				
		//  Check for any cluster warnings
		if (BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() > 0) {
			model.put("CLUSTER_BIND_WARNING",  TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550).replaceAll("<br>", " "));
		}
		this.refreshSystemWarnings(request);
		
		if (user.hasRight("ADMIN_RIGHTS")) {
			model.put("SHOW_ALL", true);
		} else {
			model.put("SHOW_ALL", false);
		}
		if (user.hasRight("ACTION_RIGHTS") || user.hasRight("ADMIN_RIGHTS")) {
			model.put("SHOW_ACTION", true);
			model.put("SHOW_PAUSE", BridgeGateController.showPauseProcessing);
		}
		if (user.hasRight("ADMIN_RIGHTS") || user.hasRight("VIEW_RIGHTS")) {
			model.put("SHOW_VIEW", true);
		}
		if (user.hasRight("ADMIN_RIGHTS") ||
			user.hasRight("CERT_MGR_RIGHTS") ||
			user.hasRight("CERT_MGR_RIGHTS_VIEW") ||
			user.hasRight("CERT_MGR_RIGHTS_DELETE") ||
			user.hasRight("CERT_MGR_RIGHTS_ADD") ||
			user.hasRight("SERVER_CONFIG_RIGHTS") ||
			user.hasRight("SERVER_CONFIG_RIGHTS_VIEW") ||
			user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS") ||			
			user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS") ||
			user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS")) {
			model.put("SHOW_CONFIGURE", true);
		} else {
			model.put("SHOW_CONFIGURE", false);
		}
		model.put("USER_RIGHTS", StringUtils.join( user.getPermissionNames(), ","));
		return new ModelAndView(getStatsView(), model);
	}

	/** Gets information from the server and the clustered server and returns that information back up to the client
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView statsListView(HttpServletRequest request,
						HttpServletResponse response) throws CommandExecutionException, InterruptedException {

		Map model = new HashMap();
		
		String mode = (String)request.getAttribute("MODE");
		User user = (User)sessionMgr.getUser(request);

		// Get account information
		String accountName = "";
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>)this.sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
			account = _accounts.get(0); 
		} else {
			accountName = "ALL";
			account = new Account(); 
		}			

		String serverURL = (String)request.getAttribute("SERVER_URL");

		//  Make sure user has not clicked a button to restart the server, or stop the server
		if (mode != null && mode.equals("RESTARTSERVER")) {
			this.initiateStartServer(user, accountName, account, serverURL, true);
		}  else if (mode != null && mode.equals("STOPSERVER")) {
			this.initiateStopServer(user, accountName, account, serverURL);
		} else if (mode != null && mode.equals("PAUSEPROCESSING")) {
			Utils.pauseBridgeGteProcessing();
			try {
				this.logPauseEvent(user, account, SystemManager.getLocalServerStats());
			} catch(Exception ignore) {			
			}
		}
							
		// Get latest Snapshot of server cluster
		model.putAll(serverService.getServerStats(LocaleContextHolder.getLocale()));
		
		//  Check for any cluster warnings
		if (BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() > 0) {
			model.put("CLUSTER_BIND_WARNING",  TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550).replaceAll("<br>", " "));
		}
		this.refreshSystemWarnings(request);
		
		if (user.hasRight("ADMIN_RIGHTS")) {
			model.put("SHOW_ALL", true);
		} else {
			model.put("SHOW_ALL", false);
		}
		if (user.hasRight("ACTION_RIGHTS") || user.hasRight("ADMIN_RIGHTS")) {
			model.put("SHOW_ACTION", true);
			model.put("SHOW_PAUSE", BridgeGateController.showPauseProcessing);
		}
		if (user.hasRight("ADMIN_RIGHTS") || user.hasRight("VIEW_RIGHTS")) {
			model.put("SHOW_VIEW", true);
		}
		if (user.hasRight("ADMIN_RIGHTS") ||
			user.hasRight("CERT_MGR_RIGHTS") ||
			user.hasRight("CERT_MGR_RIGHTS_VIEW") ||
			user.hasRight("CERT_MGR_RIGHTS_DELETE") ||
			user.hasRight("CERT_MGR_RIGHTS_ADD") ||
			user.hasRight("SERVER_CONFIG_RIGHTS") ||
			user.hasRight("SERVER_CONFIG_RIGHTS_VIEW") ||
			user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS") ||			
			user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS") ||
			user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS")) {
			model.put("SHOW_CONFIGURE", true);
		} else {
			model.put("SHOW_CONFIGURE", false);
		}
		model.put("USER_RIGHTS", StringUtils.join( user.getPermissionNames(), ","));
		return new ModelAndView(getStatsListView(), model);
	}

	public void initiateStartServer(User user, String accountName, Account account, String serverURL, boolean isRestart) {
		if (serverURL != null && serverURL.equalsIgnoreCase("ALLSERVERS")) {
			InetAddress curServer = SystemManager.getCluster().getSelf().getSocketAddress().getAddress();
			ServerLoadStats statsSelf = null;
						
			for (ServerLoadStats stats : SystemManager.getServerClusterStats()) {
				if (stats.isServer(curServer)) {
					statsSelf = stats.copy();		// the current server is handled last
				} else {
					if (isRestart == true) {
						this.reStartServer(user,  accountName,  account, stats);
					} else {
						this.startServer(user,  accountName,  account, stats);
					}
				}
			} 
			if (statsSelf != null) {
				if (isRestart == true) {
					this.reStartServer(user,  accountName,  account, statsSelf);
				} else {
					this.startServer(user,  accountName,  account, statsSelf);
				}
			}
		} else if (serverURL != null) {
			try {
				serverURL = URLDecoder.decode(serverURL, "UTF-8");
				URI uri = new URI("bridgegate://" + serverURL);
				InetSocketAddress addr = new InetSocketAddress(uri.getHost(), uri.getPort());
				
				for (final Member m : Option.from(SystemManager.getCluster().getMember(addr))) {
					if (isRestart == true) {
						this.reStartServer(user,  accountName,  account, SystemManager.getCluster().getServerLoadStats(m));
					} else {
						this.startServer(user,  accountName,  account, SystemManager.getCluster().getServerLoadStats(m));
					}
				}				
			} catch (URISyntaxException e) {
				Log.warn(this.getClass(), "Could not retrieve URI for " +  serverURL);
			} catch (UnsupportedEncodingException e) {
				Log.warn(this.getClass(), "Could not decode server URL for " +  serverURL);
			}			
		}
	}

	private void initiateStopServer(User user, String accountName, Account account, String serverURL) {
		if (serverURL != null && serverURL.equalsIgnoreCase("ALLSERVERS")) {
			InetAddress curServer = SystemManager.getCluster().getSelf().getSocketAddress().getAddress();
			ServerLoadStats statsSelf = null;
			
			for (ServerLoadStats stats : SystemManager.getServerClusterStats()) {
				if (stats.isServer(curServer)) {
					statsSelf = stats.copy();		// the current server gets shut down last
				} else {
					this.stopServer(user,  accountName,  account, stats);
				}
			} 
			if (statsSelf != null) {
				this.stopServer(user,  accountName,  account, statsSelf);
			}
		} else if (serverURL != null) {			
			try {
				serverURL = URLDecoder.decode(serverURL, "UTF-8");
				URI uri = new URI("bridgegate://" + serverURL);
				InetSocketAddress addr = new InetSocketAddress(uri.getHost(), uri.getPort());
				
				for (final Member m : Option.from(SystemManager.getCluster().getMember(addr))) {
					this.stopServer(user, accountName, account,
							SystemManager.getCluster().getServerLoadStats(m));
				}				
			} catch (URISyntaxException e) {
				Log.warn(this.getClass(), "Could not retrieve URI for " +  serverURL);
			} catch (UnsupportedEncodingException e) {
				Log.warn(this.getClass(), "Could not decode server URL for " +  serverURL);
			}
		}
	}

	private void stopServer(User user, String accountName, Account account, ServerLoadStats stats) {
    	
		try {
			this.logStopEvent(user, account, stats);
		} catch(Exception ignore) {			
		}
    	
		try {
			for (ISystem remote : SystemManager.getSystem(stats)) {
				String stopCommand = "/bridgegate/bin/stopBG.bat";	
				if (!GeneralUtil.isWindows) {
					stopCommand = "/bridgegate/bin/stopBG";	
				}
				Log.info(this.getClass(), "Executing shutdown command: " + stopCommand);
				remote.runLocalSystemCommand(stopCommand);
			}
		} catch(Exception ignore) {			
		}
	}
			
	private void reStartServer(User user, String accountName, Account account, ServerLoadStats stats) {
    	
		try {
			if (user != null) {
				this.logRestartEvent(user, account, stats);
			}
		} catch(Exception ignore) {			
		}
    	
		try {
			for (ISystem remote : SystemManager.getSystem(stats)) {
				String startCommand = "/bridgegate/bin/restartBG.bat";	
				if (!GeneralUtil.isWindows) {
					startCommand = "/bridgegate/bin/restartBG";	
				}
				remote.runLocalSystemCommand(startCommand);
			}
		} catch(Exception ignore) {			
		}
	}

	private void startServer(User user, String accountName, Account account, ServerLoadStats stats) {
    	
		try {
			this.logStartEvent(user, account, stats);
		} catch(Exception ignore) {			
		}
    	
		try {
			for (ISystem remote : SystemManager.getSystem(stats)) {
				String startCommand = "/bridgegate/bin/restartBG.bat";	
				if (!GeneralUtil.isWindows) {
					startCommand = "/bridgegate/bin/restartBG";	
				}
				remote.runLocalSystemCommand(startCommand);
			}
		} catch(Exception ignore) {			
		}
	}	
	
	/** Reads the last lines of the server log and returns them as a page, or as JSON in ajax mode
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView logView(HttpServletRequest request,
					   HttpServletResponse response) throws CommandExecutionException, JsonGenerationException, JsonMappingException, IOException {

		Map model = new HashMap();
		User _user = (User)sessionMgr.getUser(request);
		String file = "";
		int linesBack = 0;
		
		String serverIP = (String)request.getAttribute("SERVER_IP");
		if (serverIP == null) {
			serverIP = request.getParameter("SERVER_IP");
		}
		
		String linesBackStr = (String)request.getAttribute("LOG_LINES_BACK");
		if (linesBackStr == null) {
			linesBackStr = request.getParameter("LOG_LINES_BACK");
		}
		
		String serverType = (String)request.getAttribute("SERVER_TYPE");
		if (serverType == null) {
			serverType = request.getParameter("SERVER_TYPE");
		}		
		
		try {
			if (linesBackStr != null && linesBackStr.length() > 0) {
				linesBack = Integer.parseInt(linesBackStr);
			}

			if (linesBackStr == null || linesBackStr.length() < 1) {
				linesBack = 50000;
			}
			String fileName = "logs/server.log";
			file = this.readFileContents(fileName, linesBack, serverIP, serverType);
			
			if(StringUtils.isNotBlank(file)) {
				//Lines are counted by their "*" marker
				int fileCharcsSize = StringUtils.countMatches(file, "*");
				//Fewer lines than requested: prepend the rest from the previous log file
				if(fileCharcsSize < linesBack) {
					fileName = "logs/server.log.1";
					String file1 = this.readFileContents(fileName, linesBack - fileCharcsSize, serverIP, serverType);
					if(StringUtils.isNotBlank(file1))
						file = file1 + file;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException( "Exception getting server log " + e.getMessage(), e);
		}
		model.put("SERVER_TYPE", serverType);
		model.put("LOG_LINES_BACK", String.valueOf(linesBack));
		model.put("SERVER_IP", serverIP);
		model.put("LOG_MODEL", file);
		String mode = (String)request.getAttribute("ajaxmode");
		if(null == mode)
			mode = request.getParameter("ajaxmode");
		
		if(StringUtils.isNotEmpty(mode) && mode.equalsIgnoreCase("true")) {
			Map ajaxModel = new HashMap<>();
			ajaxModel.put("LOG_MODEL", file);
			response.setContentType("application/json");
			request.getSession().setAttribute("ajaxMode", "true");
			new ObjectMapper().writeValue(response.getWriter(), ajaxModel);	
			return null;
		} else {
			return new ModelAndView( getLogView(), model);	
		}
	}
	
	private String readFileContents(String fileName, int linesBack, String serverIP, String serverType) throws Exception {
		String file = "";
		
		if (serverType != null && serverType.equals("WEBSERVER")) {
			file = SystemManager.getFileEJB().locateFile(fileName, 4, linesBack, true, null);
		} else {
			file = SystemManager.getFileEJB().getFile(serverIP, fileName, 4, linesBack, true);
		}

		return file;
	}


	/** Validates the requested date and time range and builds the chart view
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView chartView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

		Map model = new HashMap();
		HashMap formData = new HashMap();
		StringBuffer errors = new StringBuffer();

		String mode = (String)request.getAttribute("MODE");
		User _user = (User)sessionMgr.getUser(request);
		
		String serverIP = (String)request.getAttribute("SERVER_IP");
		if (serverIP == null) {
			serverIP = request.getParameter("SERVER_IP");
		}
		model.put("SERVER_IP", serverIP);
		
		String serverURL = (String)request.getAttribute("SERVER_URL");
		if (serverURL == null) {
			serverURL = request.getParameter("SERVER_URL");
		}
		if (serverURL == null) {
			serverURL = "127.0.0.1";
		}
		model.put("SERVER_URL", serverURL);


		String startDateString = (String)request.getAttribute("START_DATE");
		if (startDateString == null) {
			startDateString = request.getParameter("START_DATE");
		}		
		String endDateString = (String)request.getAttribute("END_DATE");
		if (endDateString == null) {
			endDateString = request.getParameter("END_DATE");
		}

		String startTimeString = (String)request.getAttribute("START_TIME");
		if (startTimeString == null) {
			startTimeString = request.getParameter("START_TIME");
		}
		
		String endTimeString = (String)request.getAttribute("END_TIME");
		if (endTimeString == null) {
			endTimeString = request.getParameter("END_TIME");
		}

		
		if (startDateString != null && startDateString.length() > 0 ) model.put("START_DATE", startDateString);
		if (endDateString != null && endDateString.length() > 0 ) model.put("END_DATE", endDateString);

		if (startTimeString != null && startTimeString.length() > 0 ) model.put("START_TIME", startTimeString);
		if (endTimeString != null && endTimeString.length() > 0 ) model.put("END_TIME", endTimeString);
		
		// Validate Start Time
		if (startTimeString != null && startTimeString.length() > 0
				&& (!TextUtil.isIntegralNumeric(startTimeString.substring(0,startTimeString.indexOf(":")))
				|| !TextUtil.isIntegralNumeric(startTimeString.substring(startTimeString.indexOf(":")+1))
				|| Integer.parseInt(startTimeString.substring(0,startTimeString.indexOf(":"))) > 23
				|| Integer.parseInt(startTimeString.substring(startTimeString.indexOf(":")+1)) > 59)) {
			errors.append("<br>" + LocalizedText.getLocalizedString("ERR_STARTTIME_ENTRY", LocaleContextHolder.getLocale()));
		}

		// Validate End Time
		if (endTimeString != null && endTimeString.length() > 0
				&& (!TextUtil.isIntegralNumeric(endTimeString.substring(0,endTimeString.indexOf(":")))
				|| !TextUtil.isIntegralNumeric(endTimeString.substring(endTimeString.indexOf(":")+1))
				|| Integer.parseInt(endTimeString.substring(0,endTimeString.indexOf(":"))) > 23
				|| Integer.parseInt(endTimeString.substring(endTimeString.indexOf(":")+1)) > 59)) {
			errors.append("<br>" + LocalizedText.getLocalizedString("ERR_ENDTIME_ENTRY", LocaleContextHolder.getLocale()));
		}

		// Add defaults for startTime and endTime
		if (startTimeString != null && startTimeString.length() >= 1) {
			startTimeString = startTimeString + ":00";
		} else {
			startTimeString = "00:00:00";
		}
		if (endTimeString != null && endTimeString.length() >= 1) {
			endTimeString = endTimeString + ":59"; 
		} else {
			endTimeString = "23:59:59";
		}

		
		Date startDate = GeneralUtil.parseDateyyyyMMdd(startDateString, startTimeString);
		Date endDate = GeneralUtil.parseDateyyyyMMdd(endDateString, endTimeString);
		
		if (endDate != null && startDate != null && startDate.after(endDate)) {
			errors.append("<br>" + LocalizedText.getLocalizedString("ERR_TIMESEQUENCE_ENTRY", LocaleContextHolder.getLocale()));
		}
		
		if (startDate == null && endDate == null) {
			Calendar nowcal = Calendar.getInstance();
			Calendar yesterdaycal = (Calendar)nowcal.clone();
			yesterdaycal.add(Calendar.DATE, -1);
	        startDate = yesterdaycal.getTime();
	        endDate = nowcal.getTime();
		}

		if (startDate != null) model.put("START_DT", startDate);
		
		if (errors != null && errors.length() > 0 ) {
			// There was a problem - return parameters passed in
			Enumeration enumeration = request.getParameterNames();
			while (enumeration.hasMoreElements()) {
				String key = (String)enumeration.nextElement();
				if (key.equals("transactionStatusFromForm")) {
					String[] values =request.getParameterValues(key);
					formData.put(key, values);
				} else {
					formData.put(key, request.getParameter(key));
				}
			}
		}
		formData.putAll(model);

		model.put("FORM_DATA", formData);
		if (errors != null && errors.length() > 0 ) {
			// There was a problem - return parameters passed in
			request.getSession().setAttribute("MSG_PROBLEM", errors);
		}
		String viewToReturn = getChartView();

		request.getSession().setAttribute("ACTIVE_USER_MODEL", _user);
		return new ModelAndView( viewToReturn, model);
	}
	
	public ModelAndView getServerConfig(HttpServletRequest request,
			HttpServletResponse response)
			throws CommandExecutionException {
		Map model = new HashMap();
		// Get String File Names and load object
		this.getDownloadableFiles(request, response, model);
		addServerConfigRights(request, model);
		return new ModelAndView(configView, model);	
	}

	// Takes the IP out of a "host (ip:port)" value; other values are returned as they are
	private String getIp(String hostAndIp) {
		String ip = hostAndIp;
		try {
			String hostName = "";
			String[] ipArray = null;
			if (StringUtils.isNotBlank(hostAndIp) && hostAndIp.contains("(")) {
				int indexOf = hostAndIp.indexOf("(");
				int lastIndexOf = hostAndIp.lastIndexOf(")");
				hostName = hostAndIp.substring(indexOf + 1, lastIndexOf);
				ipArray = hostName.split(":");
				ip = ipArray[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}

	private static String readLineByLine(String filePath) {
		StringBuilder contentBuilder = new StringBuilder();
		try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8)) {
			stream.forEach(s -> contentBuilder.append(s).append("\n"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contentBuilder.toString();
	}

	
	public ModelAndView fileContentsView(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		User user = (User) sessionMgr.getUser(request);
		String fileName = (String) request.getParameter("data");
		if (!isPlainFileName(fileName)) {
			throw new IllegalArgumentException("Invalid file name");
		}
		String ipAddress = request.getParameter("ipAddress");
		request.getParameter("SERVER_IDENT_DISPLAY");
		String ip = this.getIp(ipAddress);
		List<String> confFiles = Arrays.asList(new String[] {"bridgegate.xml","urlrewrite.xml","log4j.xml","log4j2.xml","server.xml"});
		String path = confFiles.contains(fileName) ? File.separator+"conf"+File.separator : File.separator+"bin"+File.separator;
		if (fileName.equalsIgnoreCase("server.xml")){
			path = File.separator+"server"+File.separator+"conf"+File.separator;
		}
		response.setContentType("application/xml");
		String content = SystemManager.getFileEJB().getFile(ip, path+fileName, 4, 50000,true);
		// point the log4j DTD reference at a resolvable location
		if (fileName.equalsIgnoreCase("log4j.xml")){
			content = content.replaceAll("!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\"",
					"!DOCTYPE log4j:configuration SYSTEM \"http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/xml/doc-files/log4j.dtd\"");
		}
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("fileContents", content);
		Response result = new Response(HttpServletResponse.SC_OK, model);
		ObjectMapper mapper = new ObjectMapper();
		mapper.writeValue(response.getWriter(), result.getModel());
		return null;
	}

	public ModelAndView saveFileContentsView(HttpServletRequest request,
			HttpServletResponse response, FileProperties form) throws Exception {
		User _user = (User) sessionMgr.getUser(request);
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		if((null != _accounts) && (_accounts.size() == 1)){
			account = _accounts.get(0);
		}else {
			account = new Account();
		}

		String serverIP = (String) request.getAttribute("SERVER_IP");
		if (serverIP == null) {
			serverIP = null != request.getParameter("SERVER_IP") ? request.getParameter("SERVER_IP") : request.getParameter("ipAddress");
		}
		Map model=new HashMap<>();
		if(StringUtils.isNotEmpty(serverIP)){
			model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), serverIP);
		}
		String xmlContent = request.getParameter("data");
		String fileName = request.getParameter("fileName").trim();
		if (!isPlainFileName(fileName)) {
			throw new IllegalArgumentException("Invalid file name");
		}
		String ipAddress = request.getParameter("ipAddress");
		String serverIdent = request.getParameter("SERVER_IDENT_DISPLAY");
		String ip = this.getIp(ipAddress);
		model.put("ParsingError", null);
		if (fileName.toLowerCase().endsWith(".xml")){
			try {
				DOM.parseXML(xmlContent);
			} catch(Exception exception) {
				model.put("ParsingError",exception.getMessage());
				Response result = new Response(HttpServletResponse.SC_OK, model);
				ObjectMapper mapper = new ObjectMapper();
				mapper.writeValue(response.getWriter(), result.getModel());
				return null;
			}
		}
		List<String> confFiles = Arrays.asList(new String[] {"bridgegate.xml","urlrewrite.xml", "log4j.xml", "log4j2.xml", "server.xml"});
		String path = confFiles.contains(fileName) ? File.separator+"conf"+File.separator : File.separator+"bin"+File.separator;
		if (fileName.equalsIgnoreCase("server.xml")){
			path = File.separator+"server"+File.separator+"conf"+File.separator;
		}

		SystemManager.getFileEJB().writeFileToServer(ip, xmlContent, path + fileName, 4);
		model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), serverIP);
		this.LogEventForServerConfig(_user,account,request,fileName,serverIdent,serverIP);
		this.msger.INFO(LocalizedText
				.getLocalizedString("SAVE_REFRESH_BG_XML_BTN",
						LocaleContextHolder.getLocale()),
						"Success. Bridgegate xml was saved ");
		this.getDownloadableFiles(request, response, model);
		return new ModelAndView(configView,model);
	}
	
	private static boolean isPlainFileName(String fileName) {
		return fileName != null && !fileName.isEmpty()
				&& !".".equals(fileName) && !"..".equals(fileName)
				&& fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
				&& fileName.indexOf('\0') < 0;
	}

	private void LogEventForServerConfig(User _user, Account account, HttpServletRequest request,
			String fileName, String serverIdent,String serverIP) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(_user.getId());
		userEvent.setType("BRIDGEGATE_CONFIGURATION_UPDATE");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "SERVER_CONFIG_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(_user!= null ?_user.getUserName() : "UNKNOWN");
        if((request.getRemoteAddr()).contains("127.0.0.1")){
            dt.setNextPlaceHolder(serverIP+"/"+serverIP);
        }
        else{
            dt.setNextPlaceHolder(request.getRemoteAddr()+"/"+request.getRemoteHost());
        } 
        dt.setNextPlaceHolder(fileName);
        dt.setNextPlaceHolder(serverIdent);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	private Map<String,Object> getDownloadableFiles(
			HttpServletRequest request, HttpServletResponse response,Map<String,Object> model) {
		List<FileProperties> fpList = new ArrayList<FileProperties>();
		try {
			String serverIP = (String) request.getAttribute("SERVER_IP");
			if (serverIP == null) {
				serverIP = request.getParameter("SERVER_IP");
			}
			model.put("SERVER_IP", serverIP);
			Map<ServerLoadStats, List<FileProperties>> downloadableFilesMap = getDownloadableFilesMap(
					request, response, serverIP);
			if (downloadableFilesMap != null) {
				for (Iterator itr1 = downloadableFilesMap.values().iterator(); itr1
						.hasNext();) {
					fpList.addAll(((List) itr1.next()));
				}
			}
			model = this.fillinServerIdentificationForDisplay(serverIP, model);
		} catch (Exception err) {
			Log
					.debug(this.getClass(),
							" getDownloadableFiles() error getting list:", err);
		}
		model.put("DOWNLOADABLEFILESLIST", fpList);
		return model;
	}
	
	public ModelAndView getDBPoolProperties(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException {

		Map model = new HashMap();

		List<Properties> dbpoolPropertiesList = new ArrayList<Properties>();
		try {
			String reloadDS = request.getParameter("reloadDSName");
			if (null != reloadDS) {
				serverService.removeDSFromPool(reloadDS);
			}
			Map<ServerLoadStats, List<Properties>> comboPooledDataSourcesMap = getComboPooledDataSourcePropertiesMap(
					request, response);
			if (comboPooledDataSourcesMap != null) {
				for (Iterator itr1 = comboPooledDataSourcesMap.keySet().iterator(); itr1
						.hasNext();) {
					ServerLoadStats stats = (ServerLoadStats) itr1.next();
					dbpoolPropertiesList.addAll(fillInDBPoolServer(stats,
							comboPooledDataSourcesMap.get(stats)));
				}
			}
		} catch (Exception e) {
			Log
					.debug(this.getClass(),
							" getDBPoolProperties() exception: ", e);
		}
		model.put("DBPOOLPROPERTIESLIST", dbpoolPropertiesList);
		return new ModelAndView(this.dbpoolView, model);

	}

	public List<Properties> fillInDBPoolServer(ServerLoadStats stats,
			List<Properties> propsList) {
		try {
			for (Properties props : propsList) {
				if (props != null && stats != null) {
					props.put("SERVER", (stats.getName() + "("
							+ stats.getURL() + ")"));
				}
			}
		} catch (Exception e) {
			Log
					.debug(this.getClass(),
							" fillInDBPoolServer() exception getting server from stats: ",
							e);
		}
		return propsList;
	}

	public ModelAndView getLog4jProperties(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException {

        Map model = new HashMap();
        
        User user = (User)sessionMgr.getUser(request);
        String accOption = (String) sessionMgr.getAccountOption(request);
        Account account = null;
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if ((null != _accounts) && (_accounts.size() == 1))
            account = (Account) _accounts.get(0);

        try {
            String serverIP = getInArg(request,"SERVER_IP");
            Map<String, String> requestMap = new HashMap<String, String>();

            String accountId = "";
            String accountName = "ALL";
            if ((account != null) && (account.getAccountId() != null)) {
                accountId = account.getAccountId();
                accountName = account.getAccountName();
            }
            else if ((accOption != null) && (!("ALL".equalsIgnoreCase(accOption)))) {
                accountId = accOption;

                String tempAccountName = null;
                try {
                    AdminPersister ap = AdminPersister.getInstance();
                    tempAccountName = ap.getAccountNameForAccountId(accOption);
                }
                catch (Exception e) {
                }
                if ((tempAccountName != null) && (!(tempAccountName.isEmpty()))) {
                    accountName = tempAccountName;
                }
            }
        
            requestMap.put("remoteAddr",request.getRemoteAddr());
            requestMap.put("remoteHost",request.getRemoteHost());
            requestMap.put("ACCOUNTID", accountId);
            requestMap.put("ACCOUNTNAME", accountName);
            requestMap.put("USERID",user.getId());
            requestMap.put("USERNAME", user.getUserName());
            requestMap.put("SERVER_IP",serverIP);
            requestMap.put("actionReq",getInArg(request, "actionReq"));
            requestMap.put("actionSet",getInArg(request, "actionSet"));
            requestMap.put("loggerLevelChng",getInArg(request, "loggerLevelChng"));
            requestMap.put("targetOperation", getInArg(request, "operation"));
            requestMap.put("targetLogger", getInArg(request, "logger"));
            requestMap.put("targetLogLevel", getInArg(request, "newLogLevel"));
            requestMap.put("newThreshold", getInArg(request, "newThreshold"));
            requestMap.put("appender", getInArg(request,"appender"));
            
            requestMap.put("logParentFilter", getInArg(request,"logParentFilter"));
            requestMap.put("logNameFilterType", getInArg(request,"logNameFilterType"));
            requestMap.put("logNameFilter",getInArg(request,"logNameFilter"));
            if ((requestMap.get("actionReq")) != null && ("filter".equalsIgnoreCase(requestMap.get("actionReq")))) {
                if ((requestMap.get("logParentFilter") == null) || ("-- Select --".equalsIgnoreCase(requestMap.get("logParentFilter")))) {
                    requestMap.put("logParentFilter",null);
                }
                if ((requestMap.get("logNameFilterType") == null) || ("-- Select --".equalsIgnoreCase(requestMap.get("logNameFilterType")))) {
                    requestMap.put("logNameFilterType",null);
                }
            }

            requestMap.put("localeContextHolderLocale", LocaleContextHolder.getLocale().toLanguageTag());

            Log.debug(this.getClass(),() -> "requestMap:\n\r" + requestMap);
            try {
                model.putAll(SystemManager.getSystem(serverIP).getLocalLog4jProperties(requestMap));
            }
            catch (Exception ex) {
                Log.debug(this.getClass(),() -> " getLog4jProperties() error; ", ex);
            }
            model = fillinServerIdentificationForDisplay(serverIP, model);
            model.putAll(requestMap);
            for(Object key : model.keySet()){
                request.setAttribute(String.valueOf(key), model.get(key));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (
                !(user.hasRight("ADMIN_RIGHTS") ||
                        user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS"))) {
            model.put("SERVER_LOG", false);
        }else{
            model.put("SERVER_LOG", true);
        }
        return new ModelAndView(this.log4jView, model);
    }

    private String getInArg(HttpServletRequest request,String key){
        String value = (String)request.getAttribute(key);
        if(value==null||value.isEmpty()){
            value = request.getParameter(key);
        }
        return value;
    }

    public ModelAndView getLogWorkflowProperties(HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException {

        Map model = new HashMap();
        
        User user = (User)sessionMgr.getUser(request);
        String accOption = (String) sessionMgr.getAccountOption(request);
        Account account = null;
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if ((null != _accounts) && (_accounts.size() == 1))
            account = (Account) _accounts.get(0);

        try {
            String serverIP = getInArg(request,"SERVER_IP");
            Map<String, String> requestMap = new HashMap<String, String>();

            String accountId = "";
            String accountName = "ALL";
            if ((account != null) && (account.getAccountId() != null)) {
                accountId = account.getAccountId();
                accountName = account.getAccountName();
            }
            else if ((accOption != null) && (!("ALL".equalsIgnoreCase(accOption)))) {
                accountId = accOption;

                String tempAccountName = null;
                try {
                    AdminPersister ap = AdminPersister.getInstance();
                    tempAccountName = ap.getAccountNameForAccountId(accOption);
                }
                catch (Exception e) {
                }
                if ((tempAccountName != null) && (!(tempAccountName.isEmpty()))) {
                    accountName = tempAccountName;
                }
            }
        
            requestMap.put("remoteAddr",request.getRemoteAddr());
            requestMap.put("remoteHost",request.getRemoteHost());
            requestMap.put("ACCOUNTID", accountId);
            requestMap.put("ACCOUNTNAME", accountName);
            requestMap.put("USERID",user.getId());
            requestMap.put("USERNAME", user.getUserName());
            requestMap.put("SERVER_IP",serverIP);
            requestMap.put("actionReq",getInArg(request, "actionReq"));
            requestMap.put("actionSet",getInArg(request, "actionSet"));
            requestMap.put("loggerLevelChng",getInArg(request, "loggerLevelChng"));
            requestMap.put("targetOperation", getInArg(request, "operation"));
            requestMap.put("targetLogger", getInArg(request, "logger"));
            requestMap.put("targetLogLevel", getInArg(request, "newLogLevel"));
            requestMap.put("workflow",getInArg(request, "WORKFLOW_"));

            Log.debug(this.getClass(),() -> "requestMap:\n\r" + requestMap);
            try {
                model.putAll(SystemManager.getSystem(serverIP).getLogWorkflowProperties(requestMap));
            }
            catch (Exception ex) {
                Log.debug(this.getClass(),() -> " getLogWorkflowProperties() error; ", ex);
            }

            ArrayList<Account> _sessAccs = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
            model.put("ACCOUNTS",_sessAccs);
            
            String wfGroup = request.getParameter("wfgSelect");
            
	        if (wfGroup == null){
	        	wfGroup = (String) request.getSession().getAttribute("WORKFLOW_GROUP");
	        }
            
	        if (wfGroup == null){
	        	wfGroup = "ALL";
	        }
	        
	        if(wfGroup != null){
	        	String[] theSplit = wfGroup.split("/");
	        	if (theSplit!= null && theSplit.length > 1) 
	        		wfGroup = theSplit[1];
	        }
	        
            Map wfGroupsForAccount = wfMgrController.getWfItemsSel(request,accountName,wfGroup,true,true);
            model.put("WORKFLOW_GROUPS",wfGroupsForAccount);
            
            model = fillinServerIdentificationForDisplay(serverIP, model);
            model.putAll(requestMap);
            for(Object key : model.keySet()){
                request.setAttribute(String.valueOf(key), model.get(key));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (
                !(user.hasRight("ADMIN_RIGHTS") ||
                        user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS"))) {
            model.put("WORKFLOW", false);
        }else{
            model.put("WORKFLOW", true);
        }
        return new ModelAndView(this.logworkflowView, model);
    }

    private boolean isLoggerInFilter(Logger logger,String logNameFilter,String logNameFilterType) {
        boolean retVal = false;
        try {
            if ((logNameFilter != null) && (!(logNameFilter.isEmpty()))) {
                if (("contains".equals(logNameFilterType)) && (logger.getName().toLowerCase().contains(logNameFilter.toLowerCase())))
                    retVal = true;
                else if (("endsWith".equals(logNameFilterType)) && (logger.getName().toLowerCase().endsWith(logNameFilter.toLowerCase())))
                    retVal = true;
                else if (("equals".equals(logNameFilterType)) && (logger.getName().toLowerCase().equals(logNameFilter.toLowerCase())))
                    retVal = true;
                else if (("startsWith".equals(logNameFilterType)) && (logger.getName().toLowerCase().startsWith(logNameFilter.toLowerCase()))) {
                    retVal = true;
                }
            }
            else
                retVal = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return retVal;
	}

	public ModelAndView dwnldJks(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException,
			KeyStoreException, IOException {
      
     Map model = new HashMap();
        StringBuffer errors = new StringBuffer();
        String aliasName = null;
        try {
            aliasName = (String)request.getAttribute("FILE");
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("FILE",aliasName);
           
            String serverIp = sessionMgr.getServerIp(request);

            byte[] byteArr = SystemManager.getSystem(serverIp).downloadJksOnCluster(requestParams);
            if(byteArr!=null && byteArr.length>0){
            try{
                response.setContentType("application/octet-stream");
                response.setHeader ("Content-Disposition", "attachment; filename="+aliasName);
                        BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
                        out.write(byteArr);
                        out.flush();
                        out.close();          
                } catch (IOException e) {
                    Log.error(this.getClass(), e.getMessage(), e);
                }
            }else{
                    errors.append("Downloading JKS failed").append("<BR>");   
            }
            if(errors!=null&&errors.length()>0) {
                request.getSession().setAttribute("MSG_PROBLEM", errors);
            }
            return errors.length() > 0 ? new ModelAndView(configView, model) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ModelAndView(certMgrView, model);
	}
	public ModelAndView deleteJks(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException,
			IOException {

		User _user = (User) sessionMgr.getUser(request);
		Account account = new Account();
		Map model = new HashMap();
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
				.getAccountRefs(request);
		if ((null != _accounts) && (_accounts.size() == 1)) {
			account = (Account) _accounts.get(0);
		} else {
			account = new Account();
		}
		String aliasName = null;
		try {
			aliasName = (String) request.getAttribute("FILE");
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("FILE", aliasName);

			String serverIp = sessionMgr.getServerIp(request);

			SystemManager.getSystem(serverIp).deleteJksOnCluster(requestParams);
			this.deleteLogEvent(_user, account, request, aliasName);
			RequestParameterObject decrypted = QueryCrypt.decrypt(request);
			String serverIP=decrypted.getParameter("IPADDRESS");
			if (serverIP == null) {
				serverIP = request.getParameter("SERVER_IP");
			}
			model.put("SERVER_IP", serverIP);
			model = fillinServerIdentificationForDisplay(serverIP, model);
		} catch (Exception e) {
			this.msger.ERR("Deletion failed ", null);
			this.deleteLogEventFailed(_user, account, request, aliasName);
		}
		return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr", model);
	}

  private void deleteLogEvent(User user, Account account, HttpServletRequest request, String aliasName) {
    UserEvent userEvent = new UserEvent();
    userEvent.setAccountId(account.getAccountId());
    userEvent.setUserId(user.getId());
    userEvent.setType("DELETE_CERTIFICATES_LOG");
    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DELETE_CERT_LOGGED", LocaleContextHolder.getLocale()));
    dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
    dt.setNextPlaceHolder(aliasName);
    userEvent.setDescription(dt.getText());
    UserEventPersister.logEvent(userEvent);
  }

  private void deleteLogEventFailed(User user, Account account, HttpServletRequest request, String aliasName) {
    UserEvent userEvent = new UserEvent();
    userEvent.setAccountId(account.getAccountId());
    userEvent.setUserId(user.getId());
    userEvent.setType("DELETE_CERTIFICATES_LOG");
    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DELETE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
    dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
    dt.setNextPlaceHolder(aliasName);
    userEvent.setDescription(dt.getText());
    UserEventPersister.logEvent(userEvent);
  }

  public ModelAndView dwnldFile(HttpServletRequest request, HttpServletResponse response)
    throws CommandExecutionException {
    Map model = new HashMap();
    byte[] byteArr = null;
    StringBuffer errors = new StringBuffer();
    String inFileNameEncoded = (String) request.getAttribute("FILE");
    String ipAddressEncoded = (String) request.getAttribute("IPADDRESS");
    String inFileName = "";
    String ipAddress = "";
    try {
      inFileName = URLDecoder.decode(inFileNameEncoded, "UTF-8");
      ipAddress = URLDecoder.decode(ipAddressEncoded, "UTF-8");
      // These pseudo files are rendered as HTML pages instead of read from the server
      if(("/system.environment".equals(inFileName)) || ("/system.properties".equals(inFileName)) || ("/BridgeGateController.properties".equals(inFileName))) {
        StringBuffer sb = new StringBuffer();
        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        sb.append("<!-- <!DOCTYPE HTML PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"> --> ");
        sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\"><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
        if("/system.environment".equals(inFileName)) {
          sb.append("<title>system.environment</title></head><body><table><tr><td>");
          Map<String,String> envMap = SystemManager.getSystem(ipAddress).getSystemEnv();
          sb.append(TextUtil.formatHashMapToStringSorted(envMap));
        }
        else if("/system.properties".equals(inFileName)) {
          sb.append("<title>system.properties</title></head><body><table><tr><td>");
          Map<String,String> propsMap = SystemManager.getSystem(ipAddress).getSystemProperties();
          sb.append(TextUtil.formatHashMapToStringSorted(propsMap));
        }
        else if("/BridgeGateController.properties".equals(inFileName)) {
          sb.append("<title>BridgeGateController.properties</title></head><body><table><tr><td>");
          Map<String,String> propsMap = SystemManager.getSystem(ipAddress).getBridgeGateControllerProperties();
          sb.append(TextUtil.formatHashMapToStringSorted(propsMap));
        }
        sb.append("</td></tr></table></body></html>");
        byteArr = sb.toString().getBytes();
        inFileName = inFileName + ".html";
      }
      else {
        byteArr = SystemManager.getFileEJB().getFileAsBinary(ipAddress, inFileName, -1);
      }
    }
    catch (Exception e) {
      Log.error(getClass(), e.getMessage(), e);
    }

    if (byteArr != null && byteArr.length > 0) {
      try {
        // send it to the client
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=" +
                           inFileName.replaceAll("[\\r\\n]", ""));
        BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
        out.write(byteArr);
        out.flush();
        out.close();
      }
      catch (IOException e) {
        Log.error(getClass(), e.getMessage(), e);
      }
    }
    else {
      errors.append(LocalizedText.getLocalizedString("MSG_CONFIG_FILE_NAVAIL", LocaleContextHolder.getLocale())).
        append("<BR>");
    }
    if (errors != null && errors.length() > 0) {
      request.getSession().setAttribute("MSG_PROBLEM", errors);
      return new ModelAndView(configView, model);
    }
    else {
      return null;
    }
  }

  public ModelAndView getKerberosProperties(HttpServletRequest request, HttpServletResponse response)
    throws CommandExecutionException, UnknownHostException {
    Map model = new HashMap();
    User user = (User) sessionMgr.getUser(request);
    String MODE = request.getParameter("MODE");
    String krbConfFile = request.getParameter("KRB.CONF");
    String loginConfFile = request.getParameter("LOGIN.CONF");
    String serverIP = getInArg(request, "SERVER_IP");
    if(serverIP == null) {
        serverIP = sessionMgr.getServerIp(request);
    }
    else {
        sessionMgr.setServerIp(request, serverIP);
    }
    if("MODIFYFILE".equals(MODE)) {
      try {
        try {
          SystemManager.getFileEJB().writeFileToServer(serverIP,
                                                       krbConfFile,
                                                       SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosConfFile"),
                                                       4);
        }
        catch (Exception e) {
          Log.error(getClass(), e.getMessage(), e);
        }
        try {
          SystemManager.getFileEJB().writeFileToServer(serverIP,
                                                       loginConfFile,
                                                       SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosLoginFile"),
                                                       4);
        }
        catch (Exception e) {
          Log.error(getClass(), e.getMessage(), e);
        }
      }
      catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
      }
    }
    try {
      List<Map<String,String>> keberosFilesList = new ArrayList<Map<String,String>>();
      try {
        Map<String,String> fileStatsMap = getKerberosFile(SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosConfFile"), request, response, serverIP);
        keberosFilesList.add(fileStatsMap);
      }
      catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
      }
      try {
        Map<String,String> fileStatsMap = getKerberosFile(SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosLoginFile"), request, response, serverIP);
        keberosFilesList.add(fileStatsMap);
      }
      catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
      }
      request.setAttribute("KERBEROSFILESLIST", keberosFilesList);
    }
    catch (Exception e) {
      Log.error(getClass(), e.getMessage(), e);
    }
    model = fillinServerIdentificationForDisplay(serverIP, model);
    if (user.hasRight("ADMIN_RIGHTS") ||
        user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS")) {
      model.put("KERBEROS", true);
    }
    else {
      model.put("KERBEROS", false);
    }

    return new ModelAndView(kerberosView, model);
  }

  public Map<String, String> getKerberosFile(String inFileName, HttpServletRequest request,
                                HttpServletResponse response, String serverIp) throws
      CommandExecutionException {
    StringBuffer errors = new StringBuffer();
    Map<String,String> fileStatsMap = null;
    try {
      StringBuffer buf = new StringBuffer();
      String MODE = "text";
      String file = "";
      String charsetName = "UTF-8";
      boolean tooLrg = false;

      try {
        String serverIP = sessionMgr.getServerIp(request);
        Member member = SystemManager.getMemberByIp(serverIP);
        fileStatsMap = ((IFile) SystemManager.getFileEJB(member).get()).
                             getFileWithStats(inFileName, 4, -1, charsetName);
        if(isBinaryFile(fileStatsMap, inFileName, request)) {
          String binaryExceptionMsg = LocalizedText.getLocalizedString("BINARY_FILE_EXCEPTION_MSG", LocaleContextHolder.getLocale());
          fileStatsMap.put("BINARY_FILE_EXCEPTION_MSG", binaryExceptionMsg);
          throw new Exception(binaryExceptionMsg);
        }
        if (fileStatsMap != null) {
          file = (String) fileStatsMap.get("FILE");
        }
        boolean isXMLFile = false;
        try {
          isXMLFile = file != null && file.trim().
              startsWith("<") &&
              DOM.parseXML(file) != null;
        }
        catch (Exception ex) {
          isXMLFile = false;
        }
        if (file != null) {
          buf = new StringBuffer(file);
          int maxPostSize = Integer.parseInt(SystemManager.getSystem(serverIp).getBridgeGatePropertyValue("MaxPostSize"));
          if (maxPostSize > -1 &&
              maxPostSize < buf.length()) {
            errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT1", LocaleContextHolder.getLocale())).append(" ");
            errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT2", LocaleContextHolder.getLocale())).append("<BR>");
            buf = new StringBuffer(errors);
            tooLrg = true;
          } else {
            if (isXMLFile) {
              file = TextUtil.formatStringAsXML(file);
              buf = new StringBuffer(file);
            }
            tooLrg = false;
          }
        }
      } catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
      }

      fileStatsMap.put("FILE_NAME", inFileName != null ? inFileName : "");
      if (!tooLrg) {
        fileStatsMap.put("KERBEROSFILE", (buf != null && buf.length() > 0) ? buf.toString() : "");
      }
      fileStatsMap.put("MODE", (MODE != null ? MODE : "text"));
    } catch (Exception e) {
      Log.error(getClass(), e.getMessage(), e);
    }
    return fileStatsMap;
  }

  public ModelAndView editAccountKey(HttpServletRequest request,
                                 HttpServletResponse response) throws
      CommandExecutionException {
    Map model = new HashMap();
    try {
        String accountKey = (String) request.getAttribute("ACCOUNTKEY");
        request.setAttribute("ACCOUNTKEY", URLDecoder.decode(accountKey, "utf8"));
        model.put("ACCOUNTKEY", URLDecoder.decode(accountKey, "utf8"));
        request.getSession().setAttribute("ACCOUNTKEY", URLDecoder.decode(accountKey, "utf8"));
        String accountName = (String) request.getAttribute("ACCOUNT_NAME");
        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);
        request.getSession().setAttribute("ACCOUNT_NAME", accountName);
        String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
        request.setAttribute("ACCOUNTVALUE", accountValue);
        model.put("ACCOUNTVALUE", accountValue);
        request.getSession().setAttribute("ACCOUNTVALUE", accountValue);
        String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
        request.setAttribute("ACCOUNTFIELDID", accountFldId);
        model.put("ACCOUNTFIELDID", accountFldId);
        request.getSession().setAttribute("ACCOUNTFIELDID", accountFldId);
        String mode = "EDIT";
        request.setAttribute("MODE", mode);
        model.put("MODE", mode);
        request.getSession().setAttribute("MODE", mode);
      }
      catch (Exception e) {
        Log.debug(getClass(), " editAccountKey Command Error", e);
        e.printStackTrace();
      }
    return new ModelAndView(getEditAccountKeyView(), model);
  }

  public ModelAndView savePdc(HttpServletRequest request,
                              HttpServletResponse response) throws
      CommandExecutionException {
      try {
        String actionSet = getInArg(request, "actionSet");
        if ("TEST-PDC".equalsIgnoreCase(actionSet)) {
          return testPdc(request, response);
        } else {
            try {
              saveDataConnection(request, response);
            }
            catch (Exception ex) {
                if (Log.isDebug(getClass())) {
                    Log.debug(getClass(), " savePdc() error: ", ex);
                }
            }
        }
      } catch (Exception e) {
        Log.debug(getClass(), " listWfs Command Error", e);
        e.printStackTrace();
      }
      return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/pdcadmin", false));
  }

  public ModelAndView testPdc(HttpServletRequest request,
                              HttpServletResponse response) throws
      CommandExecutionException, JsonGenerationException, JsonMappingException,
      IOException {
    User _user = (User)sessionMgr.getUser(request);
    String testResults = "";
    try {
      HashMap<String,Object> adapterAttributeMap = Maps.newHashMap();
      HashMap<String,String> props = null;
      PDCWrapper pdcw = null;
        List<PDCWrapper> pdcList = (ArrayList<PDCWrapper>)request.getSession().getAttribute("PDCLIST");
        String accountName = request.getParameter("accountName");
        String pdcDirection = request.getParameter("pdcDirection");
        String connName = request.getParameter("connName");
        if((pdcList != null) && (!pdcList.isEmpty())) {
          pdcw = (PDCWrapper)pdcList.get(0);
          if((pdcw != null) && (accountName != null) && (accountName.equals(pdcw.getAccountName()))
             && (pdcDirection != null) && (pdcDirection.equals(pdcw.getDirection()))
             && (connName != null) && (connName.equals(pdcw.getConnName()))) {
          }
          else {
            // The cached wrapper does not match the request, so load the data connection again
            List pds = null;
            String accountId = null;
            try {
              final AdminPersister ap = AdminPersister.getInstance();
              accountId = ap.getAccountIdForAccountName(accountName);
            }
            catch (Exception ex) {
              Log.debug(getClass(), " error getting AccountId For AccountName ", ex);
            }
            String pdc = BridgegatePersister.getInstance().getDataConnection(accountName, connName, pdcDirection, "\u001f",
                           "\u001e", "\u001d");
            if ((pdc != null) && (!pdc.isEmpty())) {
              try {
                pds = parseDataConnections(accountName, pdc);
              }
              catch (Exception ex) {
                Log.debug(getClass(), " error parsing DataConnections ", ex);
              }
              if ((pds != null) && (pds.size() == 1)) {
                final DataConnection dc = (DataConnection) pds.get(0);
                pdcw = new PDCWrapper(accountId, accountName, dc.getName(), dc.getDirection(), dc, dc.getType());
                if(pdcw != null) {
                  User _sessionUser = (User)sessionMgr.getUser(request);
                  pdcw.setActiveUser(_sessionUser);
                  pdcList.add(pdcw);
                }
              }
            }
          }
          props = (HashMap<String,String>)pdcw.getDataConnection().getProps().clone();
          if(props == null) {
            props = new HashMap<String,String>();
          }
        }
      final List<String> pdcAdapterKeyList = (List<String>)pdcw.getPDCAdapterKeyList();
      try {
        props.keySet().removeIf(key -> (pdcAdapterKeyList != null) && (!pdcAdapterKeyList.contains(key)));
      }
      catch (Exception ex) {
        Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
      }
      try {
        for (final String pdcKey : pdcAdapterKeyList) {
          final String formValue = request.getParameter("arg_" + pdcKey);
          pdcw.setPDCProperty(props, pdcKey, formValue, request);
        }
      } catch (Exception ex) {
        Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
      }
      try {
        IAdapter iAdapter = pdcw.getAdapter();
        if("DATABASE".equals(iAdapter.getAdapterType()) || "FTP".equals(iAdapter.getAdapterType())) {
          User user = (User)sessionMgr.getUser(request);
          user.setIpAddressAction(request.getRemoteAddr() + "/" + request.getRemoteHost());
          try {
            for (final String pdcKey : pdcAdapterKeyList) {
                final String formValue = request.getParameter("arg_" + pdcKey);
                pdcw.setPDCProperty(props, pdcKey, formValue, request);
            }
          for(final String pdcKey: props.keySet()) {
            adapterAttributeMap.put(pdcKey, props.get(pdcKey));
          }
          } catch (Exception ex) {
                Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
          }
          if("DATABASE".equals(iAdapter.getAdapterType())) {
            ((DBAdapter)iAdapter).setAdapterAttributeMap(adapterAttributeMap);
            testResults = ((DBAdapter)iAdapter).testConnection();
          }
          else if("FTP".equals(iAdapter.getAdapterType())) {
            ((FTPAdapter)iAdapter).setAdapterAttributeMap(adapterAttributeMap);
            testResults = ((FTPAdapter)iAdapter).testConnection();
          }
        }
        else {
          testResults = "This Adapter does not support Testing Connection.";
        }
      }
      catch (Exception ex) {
        Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
      }
    } catch (final Exception ex) {
          Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);;
    }
    Map resultModel = new HashMap();
    resultModel.put("TEST_PDC_RESULT", testResults);
    response.setContentType("application/json");
    request.getSession().setAttribute("ajaxMode", "true");
    new ObjectMapper().writeValue(response.getWriter(), resultModel);
    return null;
  }

	/**
	 * The data connections tab: the data connections of the session's accounts (PDCDecorator rows
	 * under "PDCLIST"), narrowed by the PDCParams choices (account, adapter type, direction; empty
	 * or "ALL" for any). The session's PDCLIST stays the one connection editPdc chose for savePdc.
	 */
	public ModelAndView listPdcs(HttpServletRequest request, HttpServletResponse response, PDCParams params) throws CommandExecutionException {
		User user = (User) sessionMgr.getUser(request);
		for (Account account : (List<Account>) sessionMgr.getAccountRefs(request)) {
			if (!isChosen(params.getAccountName(), account.getAccountName())) {
				continue;
			}
			for (DataConnection dc : BridgegatePersister.getInstance().getDataConnectionsByAccount(account.getAccountName())) {
				if (isChosen(params.getPdcAdapterType(), dc.getType()) && isChosen(params.getPdcDirection(), dc.getDirection())) {
					PDCWrapper pdcw = new PDCWrapper(account.getAccountId(), account.getAccountName(), dc.getName(), dc.getDirection(), dc, dc.getType());
					pdcw.setActiveUser(user);
					params.getPdcList().add(pdcw);
				}
			}
		}
		Map model = new HashMap();
		model.put("command", params);
		model.put("PDCLIST", params.getPdcList());
		return new ModelAndView(getEditPdcView(), model);
	}

	/** A list choice (empty or "ALL" for any) holds for the value. */
	private static boolean isChosen(String choice, String value) {
		return StringUtils.isEmpty(choice) || "ALL".equals(choice) || choice.equalsIgnoreCase(value);
	}

	/**
	 * Builds the PDC list for the edit dialog from the requested account and data connection.
	 */
	public ModelAndView editPdc(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		try {
			Map model = new HashMap();

			String accountName = (String) request.getAttribute("ACCOUNT_NAME");
			if (accountName != null) {
				try {
					List<PDCWrapper> pdcList = new ArrayList<PDCWrapper>();
					List pds = null;
					if (accountName != null && !"ALL".equalsIgnoreCase(accountName)) {
						String pdcDirection = (String) request.getAttribute("pdcDirection");
						String connName = (String) request.getAttribute("PDC");
						String accountId = null;
						try {
							AdminPersister ap = AdminPersister.getInstance();
							accountId = ap.getAccountIdForAccountName(accountName);
						} catch (Exception e) {
							Log.debug(this.getClass(), " error getting AccountId For AccountName ", e);
						}
						String pdc = BridgegatePersister.getInstance().getDataConnection(accountName, connName, pdcDirection, "\u001f", "\u001e", "\u001d");
						if (pdc != null && !pdc.isEmpty()) {
							try {
								pds = parseDataConnections(accountName, pdc);
							} catch (Exception e) {
								Log.debug(this.getClass(), " error parsing DataConnections ", e);
							}
							if (pds != null && pds.size() == 1) {
								DataConnection dc = (DataConnection) pds.get(0);
								PDCWrapper pdcw = new PDCWrapper(accountId, accountName, dc.getName(), dc.getDirection(), dc, dc.getType());
								if (pdcw != null) {
									User _sessionUser = (User) sessionMgr.getUser(request);
									pdcw.setActiveUser(_sessionUser);
									pdcList.add(pdcw);
								}
							}
						}
					}
					request.setAttribute("PDCLIST", pdcList);
					model.put("PDCLIST", pdcList);
					request.getSession().setAttribute("PDCLIST", pdcList);
				} catch (Exception e) {
					Log.debug(this.getClass(), " error getting PDC List ", e);
				}
			}
		} catch (Exception e) {
			Log.debug(this.getClass(), " listWfs Command Error", e);
			e.printStackTrace();
		}
		return new ModelAndView(getEditPdcView());
	}

	public ModelAndView deleteAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		try {
			TradingPartnerPersister db = TradingPartnerPersister.getInstance();

			String accountKey = (String) request.getAttribute("ACCOUNTKEY");
			String accountName = (String) request.getAttribute("ACCOUNT_NAME");
			accountKey = URLDecoder.decode(accountKey, StandardCharsets.UTF_8.toString());

			boolean success = db.deleteKeyForAccount(accountKey, accountName);

			if (success) {
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_DELETED", LocaleContextHolder.getLocale()));
				dt.setNextPlaceHolder(accountKey);
				msger.INFO(dt.getText(), dt.getText());

				logAccountKeyUserEvent(request, "ACCOUNT_KEY_DELETED");
			} else {
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_DELETING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
				dt.setNextPlaceHolder(accountKey);
				msger.ERR(dt.getText(), dt.getText());
			}

		} catch (Exception e) {
			Log.debug(this.getClass(), " deleteAccountKey Command Error", e);
			e.printStackTrace();
		}
		return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false));
	}

	/**
	 * The account keys tab: the new-key rows of newAccountKey under the account keys of the
	 * session's accounts (AccountKeyParams.accountDataList, AccountKeyDecorator rows).
	 */
	public ModelAndView listAccountKeys(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		AccountKeyParams params = new AccountKeyParams();
		for (Account account : (List<Account>) sessionMgr.getAccountRefs(request)) {
			Account keys = new Account();
			keys.setAccountName(account.getAccountName());
			params.getAccountDataList().addAll(TradingPartnerPersister.getInstance().getTradingPartnerInfo(keys).getAccountKeys().values());
		}
		return newAccountKey(request, response).addObject("command", params);
	}

	public ModelAndView newAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();

		try {

			String accountKey = (String) request.getAttribute("ACCOUNTKEY");
			request.setAttribute("ACCOUNTKEY", accountKey);
			model.put("ACCOUNTKEY", accountKey);
			request.getSession().setAttribute("ACCOUNTKEY", accountKey);

			String accountName = (String) request.getAttribute("ACCOUNT_NAME");
			ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
			String accOption = (String) sessionMgr.getAccountOption(request);

  			if (StringUtils.equalsIgnoreCase(accOption, "ALL")) {
  				model.put("ACCOUNTS", lbInputUtil.listDynAccsBox((String) request.getAttribute("AID"), _accounts, true));
  				request.setAttribute("ACCOUNTS", model.get("ACCOUNTS"));
  				request.getSession().setAttribute("ACCOUNTS", model.get("ACCOUNTS"));
			} else { // default to the only account the user has
  				if( (accountName == null || accountName.isEmpty()) && _accounts != null && _accounts.size() == 1 ){
  					accountName = _accounts.get(0).getAccountName();
  				}
  			}
  			request.setAttribute("accOption", accOption);
  			model.put("accOption", accOption);
			request.getSession().setAttribute("accOption", accOption);

			request.setAttribute("ACCOUNT_NAME", accountName);
			model.put("ACCOUNT_NAME", accountName);
			request.getSession().setAttribute("ACCOUNT_NAME", accountName);

			String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
			request.setAttribute("ACCOUNTVALUE", accountValue);
			model.put("ACCOUNTVALUE", accountValue);
			request.getSession().setAttribute("ACCOUNTVALUE", accountValue);

			String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
			request.setAttribute("ACCOUNTFIELDID", accountFldId);
			model.put("ACCOUNTFIELDID", accountFldId);
			request.getSession().setAttribute("ACCOUNTFIELDID", accountFldId);

			String mode = "NEW";

			request.setAttribute("MODE", mode);
			model.put("MODE", mode);
			request.getSession().setAttribute("MODE", mode);

			ArrayList<HashMap<String, String>> newKeys = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("", "");
			newKeys.add(map);
			model.put("newKeys", newKeys);

		} catch (Exception e) {
			Log.debug(this.getClass(), " newAccountKey Command Error", e);
			e.printStackTrace();
		}

		return new ModelAndView(getNewAccountKeyView(), model);
	}

	public ModelAndView saveAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();

		try {
			String accountName = (String) request.getAttribute("ACCOUNT_NAME");
			TradingPartnerPersister db = TradingPartnerPersister.getInstance();

			String mode = (String) request.getAttribute("MODE");
			String activeName = (String) request.getSession(true).getAttribute("ACTIVE_ACCOUNT_NAME");

			if ("EDIT".equals(mode)) {
				String accountKey = (String) request.getAttribute("ACCOUNTKEY");
				String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
				String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
				try {
					// GET EXISTING FIELD & VALUE TO COMPARE

					TradingPartnerInfo accountData = db.getTradingPartnerInfoById(accountFldId);

					if (accountData != null && accountKey != null && !accountKey.isEmpty() && !accountKey.equals(accountData.getFieldKey())) {
						Boolean isKeyAlreadyExists = checkAccountKeyAlreadyExistsForAccount(db, accountName, accountKey);
						if (isKeyAlreadyExists) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.ERR(dt.getText(), dt.getText());
							return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false), model);
						}

						boolean renamed = db.renameKeyForAccount(accountKey, accountData.getFieldKey(), accountName);

						if (renamed) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_RENAMED", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.INFO(dt.getText(), dt.getText());

							logAccountKeyUserEvent(request, "ACCOUNT_KEY_MODIFIED");
						} else {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_RENAMING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.ERR(dt.getText(), dt.getText());
						}
					}

					if (accountData != null && accountValue != null && !accountValue.equals(accountData.getFieldValue())) {
						boolean success = db.updateValueForAccountKey(accountKey, accountValue, accountName);

						if (success) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_UPDATED", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.INFO(dt.getText(), dt.getText());

							logAccountKeyUserEvent(request, "ACCOUNT_KEY_MODIFIED");

						} else {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_UPDATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
							dt.setNextPlaceHolder(accountKey);
							msger.ERR(dt.getText(), dt.getText());
						}
					}
				} catch (Exception e) {
					Log.debug(this.getClass(), " saveAccountKey EDIT mode Command Error", e);
					e.printStackTrace();
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_SAVING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
					dt.setNextPlaceHolder(accountKey);
					msger.INFO(dt.getText(), dt.getText());
				}
			} else if ("NEW".equals(mode)) {
				String formAccountName = request.getParameter("accountOptions");
				if (formAccountName == null) {
					formAccountName = accountName;
				}
				try {
					Enumeration enumer = request.getParameterNames();
					while (enumer.hasMoreElements()) {
						String key = (String) enumer.nextElement();
						if (key.startsWith("NEW_ACCOUNT_KEY")) {

							// the row index is whatever follows the "NEW_ACCOUNT_KEY" prefix
							String rowIndex = (key != null && key.length() > 15) ? key.substring(15) : "";
							String fieldKey = ServletRequestUtils.getStringParameter(request, "NEW_ACCOUNT_KEY" + rowIndex, null);
							String fieldValue = ServletRequestUtils.getStringParameter(request, "NEW_ACCOUNT_VALUE" + rowIndex, null);

							if (fieldKey != null && !fieldKey.isEmpty()) {
								boolean success = false;
								Boolean isKeyAlreadyExists = checkAccountKeyAlreadyExistsForAccount(db, formAccountName, fieldKey);
								if (isKeyAlreadyExists) {
									DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
									dt.setNextPlaceHolder(fieldKey);
									msger.ERR(dt.getText(), dt.getText());
									continue;
								}

								boolean created = db.createNewKeyForAccount(fieldKey, formAccountName);

								if (fieldValue != null && !fieldValue.isEmpty()) {
									success = db.updateValueForAccountKey(fieldKey, fieldValue, formAccountName);
								}

								if (created) {
									if (fieldValue != null && !fieldValue.isEmpty() && !success) {
										DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
										dt.setNextPlaceHolder(fieldKey);
										msger.ERR(dt.getText(), dt.getText());
										continue;
									}
									DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_CREATED", LocaleContextHolder.getLocale()));
									dt.setNextPlaceHolder(fieldKey);
									msger.INFO(dt.getText(), dt.getText());
									ArrayList<String> vars = new ArrayList<String>();
									vars.add(fieldKey);
									logAccountKeyUserEvent(request, "ACCOUNT_KEY_ADDED", vars);
								} else {
									DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
									dt.setNextPlaceHolder(fieldKey);
									msger.ERR(dt.getText(), dt.getText());
								}
							}
						}
					}
				} catch (Exception e) {
					Log.debug(this.getClass(), " saveAccountKey NEW mode Command Error", e);
					e.printStackTrace();
					msger.INFO(LocalizedText.getLocalizedString("ERR_SAVING_NEW_ACCOUNTKEY", LocaleContextHolder.getLocale()), LocalizedText.getLocalizedString("ERR_SAVING_NEW_ACCOUNTKEY", LocaleContextHolder.getLocale()));
				}
			}

		} catch (Exception e) {
			Log.debug(this.getClass(), " saveAccountKey Command Error", e);
			e.printStackTrace();
		}
		return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false), model);
	}

	private Boolean checkAccountKeyAlreadyExistsForAccount(TradingPartnerPersister db, String formAccountName, String fieldKey) {
		String accountId = db.getAccountIdForAccountName(formAccountName);
		TradingPartnerInfo accountKeysAndFields = db.getAccountKeysAndFields(accountId, fieldKey);
		return null == accountKeysAndFields ? false : true;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map updateSchedulerStatus(HttpServletRequest request, boolean status) throws CommandExecutionException {

		Map model = new HashMap();

		if (status) {
			scheduleService.startBridgeGateScheduler(LocaleContextHolder.getLocale());
		} else {
			scheduleService.stopBridgeGateScheduler(LocaleContextHolder.getLocale());
		}

		model.put("STATUS", status);

		request.getSession().setAttribute("SCHEDULER_ACTIVE", scheduleService.schedulerStatus(LocaleContextHolder.getLocale()));

		return model;
	}

    /**
     * This builds the memory and transaction chart data and writes it as JSON.
     */
    public ModelAndView memChartView(HttpServletRequest request,
                                   HttpServletResponse response) throws Exception {
        // When CHART_UPDATE is "updateMemChart" in realtime mode, only points newer than lasttick
        // are returned.
        Map<String, Object> model = new HashMap<String, Object>();
        User _sessionUser = (User) getSessionMgr().getUser(request);
        HashMap  formData = new HashMap();

        Response result = null;

        StringBuffer errors = new StringBuffer();

        List<String> actvTxnWfSelections = new ArrayList<String>();
        List<String> actvTxnSrvrSelections = new ArrayList<String>();
        Map<String, Long> wfsMap = new HashMap<String, Long>();
        List<Map<String, String>> actvChartValuesList = new ArrayList<Map<String, String>>();
        Map<String, String> chartValueMap = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();

        ArrayNode linkChartValues = mapper.createArrayNode();

        String mode = (String) request.getAttribute("MODE");
        if ( mode == null ) mode = request.getParameter("MODE");
        model.put("MODE",mode);

        String updateMemChart = (String) (String)request.getAttribute("CHART_UPDATE");
        if ( updateMemChart == null ) updateMemChart = request.getParameter("CHART_UPDATE");
        model.put("CHART_UPDATE",updateMemChart);

        // common model
        getSetKeyValues(request, model, "ajaxmode", "CHART");
        // The default refresh rate and chart start are applied only when the request gives no
        // value. The last tick defaults to a value derived from these two.
        getSetKeyValues(request, model, "chartrefreshrate", "0:3");
        getSetKeyValues(request, model, "chartstart", dateNowStr());
        getSetKeyValues(request, model, "lasttick",  getDefaultlastTick((String)model.get("chartstart"), (String)model.get("chartrefreshrate")));

        try{

            // server
            String serverIP = (String) request.getAttribute("SERVER_IP");
            if ( serverIP == null ) serverIP = request.getParameter("SERVER_IP");
            if ( serverIP == null ) serverIP = "127.0.0.1";
            model.put("SERVER_IP",serverIP);

            //SERVER_URL
            String serverURL = (String) request.getAttribute("SERVER_URL");
            if ( serverURL == null ) serverURL = request.getParameter("SERVER_URL");
            if ( serverURL == null ) serverURL = "127.0.0.1";
            model.put("SERVER_URL",serverURL);

            String chartWfsDateString = (String) request.getAttribute("CHART_WFS_DATE");
            if ( chartWfsDateString == null ) chartWfsDateString = request.getParameter("CHART_WFS_DATE");

            String startDateString = (String) request.getAttribute("START_DATE");
            if ( startDateString == null ) startDateString = request.getParameter("START_DATE");
            // The form sends minute precision. Seconds are appended so the range covers whole
            // minutes: the start begins at :00 and the end runs to :59.
            if ( startDateString != null && startDateString.length() > 0 ) startDateString = startDateString + ":00";

            String endDateString = (String) request.getAttribute("END_DATE");
            if ( endDateString == null ) endDateString = request.getParameter("END_DATE");
            if ( endDateString != null && endDateString.length() > 0 ) endDateString = endDateString + ":59";

            Date startDate = (startDateString != null && !startDateString.isEmpty() ) ? (Date)DateUtil.convertDateTime(startDateString, Locale.US) : null;
            Date endDate = (endDateString != null && !endDateString.isEmpty()) ? (Date)DateUtil.convertDateTime(endDateString, Locale.US) : null;

            Date chartWfsStartDate = (chartWfsDateString != null && !chartWfsDateString.isEmpty()) ? (Date)DateUtil.convertDateTime(chartWfsDateString, Locale.US) : null;

            if (  "RESETFILTER".equals(mode) ) {
                startDate = null;
                endDate = null;
                startDateString = null;
                endDateString = null;
            }
            // The error is only recorded here. The response still runs the queries, but it returns
            // status 500 with the form echoed back.
            if ( endDate != null && startDate != null && startDate.after(endDate) ) {
                errors.append(  "<br>" + LocalizedText.getLocalizedString("ERR_TIMESEQUENCE_ENTRY", LocaleContextHolder.getLocale()));
            }

            // With no range given, or after a reset, the default window is the last 24 hours
            // ending now. If only one bound is given, the other stays null.
            if (startDate == null && endDate == null) {
                Calendar nowcal = Calendar.getInstance();
                Calendar yesterdaycal = (Calendar) nowcal.clone();
                yesterdaycal.add(Calendar.DATE, -1);
                startDate = yesterdaycal.getTime();
                endDate = nowcal.getTime();
            }
            if ( startDate != null ) model.put("START_DT",startDate);

            // On a validation error, the submitted parameters are kept so the form can be filled
            // again. transactionStatusFromForm is multi-valued, so all of its values are kept, not
            // only the first.
            if (errors != null && errors.length() > 0 ) {
                Enumeration enumeration = request.getParameterNames();
                String key;

                while( enumeration.hasMoreElements() ){
                    key = (String) enumeration.nextElement();
                    if ( key.equals("transactionStatusFromForm") ) {
                        String[] values = request.getParameterValues(key);
                        formData.put(key,values);
                    } else {
                        formData.put(key,request.getParameter(key));
                    }
                }
            }

            if ( !("RESETFILTER".equals(mode) )) {
                model.put("START_DATE",startDateString);
                model.put("END_DATE",endDateString);
            }
            if ( "chart_wfs".equalsIgnoreCase(mode) )   model.put("CHART_WFS_DATE", startDateString);

            formData.putAll(model);
            model.put("FORM_DATA",formData);

            HashMap<String, ArrayList<String>> serverStatsHM  = new HashMap<String, ArrayList<String>>();
            HashMap<String, ArrayList<String>> serverWFStatsHM  = new HashMap<String, ArrayList<String>>();

            // REALTIME and RESETFILTER both read the in-memory active-transaction history instead
            // of the persisted records. MODE is then cleared so later requests do not stay in that
            // mode.
            if (  "REALTIME".equalsIgnoreCase(mode) || "RESETFILTER".equalsIgnoreCase(mode) )
            {
                try{
                    request.setAttribute("MODE", "");
                    model.put("MODE", "");

                    ActvTxnParams form = new ActvTxnParams();
                    form.setWfGroup(null);
                    // ALLSERVERS or an empty value leaves the server filter null, which asks for
                    // every server.
                    form.setSrvrSelect(  ( serverURL != null && !serverURL.isEmpty() && !"ALLSERVERS".equalsIgnoreCase(serverURL)?serverURL:null ));

                    model.put("ajaxmode", "CHART");

                    //get active list
                    ITxnService txnService = new TxnServiceImpl();
                    // The service works on a copy, so whatever it puts in the model does not leak
                    // into this response's model.
                    Map<String, Object> tempModel = new HashMap<String, Object>(model);

                    tempModel = (Map<String, Object>)txnService.getActiveTransactions(tempModel, form,
                            LocaleContextHolder.getLocale());

                    List<Map<String, Object>> filteredActiveThreadsHistoricalStats = (List<Map<String, Object>>) tempModel.get("activeThreadsHistoricalStats");
                    if ( filteredActiveThreadsHistoricalStats != null && !filteredActiveThreadsHistoricalStats.isEmpty() ) {

                        if ( "updateMemChart".equalsIgnoreCase(updateMemChart) ) { //this is an update chart call, so get only the new set
                            //list of evaluated ticks to filter against
                            List<LocalDateTime> ticks = new ArrayList<LocalDateTime>();

                            //get the time of the last tick
                            LocalDateTime lastTickDT = LocalDateTime.parse((String) model.get("lasttick"), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();
                            for (Map<String, Object> mp : filteredActiveThreadsHistoricalStats) {
                                //for each time stamp, convert to localdatetime
                                LocalDateTime statsDT = LocalDateTime.parse(String.valueOf(mp.get("time")), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();

                                // Only stats strictly newer than the last tick the client already
                                // has are sent, so an update call adds points without repeating
                                // old ones. The ticks list drops a second entry that carries the
                                // same timestamp.
                                if (lastTickDT.compareTo(statsDT) < 0 && !ticks.contains(statsDT)) {
                                    ticks.add(statsDT);
                                    chartValueMap = new HashMap<String, String>();

                                    for ( String key: mp.keySet() ) {
                                        if ( "time".equalsIgnoreCase(key) ) {
                                            chartValueMap.put(key, (String) mp.get(key));
                                            model.put("lasttick",(String) mp.get(key));
                                        } else if ( key.endsWith("_Active") ) {
                                            continue;
                                        } else if ( key.endsWith("_memUsed") ) {
                                            String[] splits = key.split("_");
                                            // Bytes are turned into whole megabytes by integer
                                            // division. For example, 3221225472 / 1024 / 1024 =
                                            // 3072, and any remainder below 1 MB is dropped. The
                                            // host label is the part of the key before the first
                                            // underscore.
                                            chartValueMap.put(splits[0]+"_MemoryUsed",String.valueOf(Long.valueOf((String)mp.get(key))/1024/1024));
                                        } else if ( key.endsWith("_Total") ) {
                                            chartValueMap.put(key+"_Transactions", (String)mp.get(key));
                                        } else if ( key.endsWith("_wfs") ) {
                                            try {
                                                // wfsMap is recreated for every "_wfs" key, so the
                                                // sum in the loop below only merges keys within one
                                                // map. The map that survives is the last "_wfs" key
                                                // processed among the new ticks, and it holds no
                                                // totals across servers or ticks.
                                                wfsMap = new HashMap<String, Long>();
                                                Map<String, Long> wfCountsMap = (Map<String, Long>) mp.get(key);
                                                if ( wfCountsMap != null && !wfCountsMap.isEmpty() ) {
                                                    for ( String wfKey: wfCountsMap.keySet() ) {
                                                        if ( wfsMap.keySet().contains(wfKey) ) {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey) + wfsMap.get(wfKey));
                                                        } else {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey));
                                                        }
                                                    }
                                                }
                                            }catch(Exception ex){
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                    actvChartValuesList.add(chartValueMap);
                                }
                            }
                        } else {
                            int counter = 1;
                            for (Map<String, Object> mp : filteredActiveThreadsHistoricalStats) {
                                chartValueMap = new HashMap<String, String>();

                                for ( String key: mp.keySet() ) {
                                    if ( "time".equalsIgnoreCase(key) ) {
                                        chartValueMap.put(key, (String) mp.get(key));
                                        model.put("lasttick",(String) mp.get(key));
                                    } else if ( key.endsWith("_Active") ) {
                                        continue;
                                    } else if ( key.endsWith("_memUsed") ) {
                                        String[] splits = key.split("_");
                                        chartValueMap.put(splits[0]+"_MemoryUsed",String.valueOf(Long.valueOf((String)mp.get(key))/1024/1024));
                                    } else if ( key.endsWith("_Total") ) {
                                        chartValueMap.put(key+"_Transactions", (String)mp.get(key));
                                    } else if ( key.endsWith("_wfs") && counter == filteredActiveThreadsHistoricalStats.size()-1 ) {
                                        try {
                                            wfsMap = new HashMap<String, Long>();
                                            Map<String, Long> wfCountsMap = (Map<String, Long>) mp.get(key);
                                            if ( wfCountsMap != null && !wfCountsMap.isEmpty() ) {
                                                for ( String wfKey: wfCountsMap.keySet() ) {
                                                    if ( wfsMap.keySet().contains(wfKey) ) {
                                                        wfsMap.put(wfKey, wfCountsMap.get(wfKey) + wfsMap.get(wfKey));
                                                    } else {
                                                        wfsMap.put(wfKey, wfCountsMap.get(wfKey));
                                                    }
                                                }
                                            }
                                        }catch(Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                actvChartValuesList.add(chartValueMap);
                                counter++;
                            }
                        }
                    }
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            } else {
                if ( "chart_wfs".equalsIgnoreCase(mode)){
                    // Each workflow row becomes a [wfKey, count] pair for the link chart. Rows are
                    // expected to have at least five fields.
                    serverWFStatsHM  =  BridgegatePersister.getInstance( ).getServerStatWFCounts(serverIP,chartWfsStartDate);
                    if ( serverWFStatsHM != null && !serverWFStatsHM.isEmpty() ) {

                        for ( String key: serverWFStatsHM.keySet() ) {
                            List<String> al = serverWFStatsHM.get(key);
                            LinkChartValues lcv = new LinkChartValues(al.get(0),al.get(1),al.get(2),al.get(3),al.get(4));
                            ArrayNode arrayNode2 = mapper.createArrayNode();
                            arrayNode2.add(lcv.getWfKey());
                            arrayNode2.add(lcv.getCount());
                            linkChartValues.add(arrayNode2);
                        }
                    }
                } else {

                    List<ServerLoadStats> clusterStatsList = new ArrayList<ServerLoadStats>();
                    List<HashMap<String, ArrayList<String>>> allServerStatsMaps = new ArrayList<HashMap<String, ArrayList<String>>>();

                    // A single server only gets its own stats; "ALLSERVERS" gets the stats of every server in the cluster
                    if ( serverIP == null || !(serverIP.equalsIgnoreCase("ALLSERVERS")) ) {

                        Iterable<ServerLoadStats> clusterStats = SystemManager.getActiveServerClusterStatsRealTime();
                        for (ServerLoadStats stats : clusterStats) {
                            if (serverIP != null && serverIP.equalsIgnoreCase(stats.getIpAddress())) {
                                clusterStatsList.add(stats);
                                serverStatsHM  = BridgegatePersister.getInstance().getServerStatRecords(serverIP, startDate, endDate);
                                allServerStatsMaps.add(serverStatsHM);
                                break;
                            }
                        }
                    } else {
                        Iterable<ServerLoadStats> clusterStats = SystemManager.getActiveServerClusterStatsRealTime();
                        clusterStatsList = Lists.newArrayList(clusterStats);
                        for (ServerLoadStats stats : clusterStats) {
                            serverStatsHM  = BridgegatePersister.getInstance().getServerStatRecords(stats.getIpAddress(), startDate, endDate);
                            allServerStatsMaps.add(serverStatsHM);
                        }
                    }

                    // A single stats map belongs to either one matched server or a cluster with
                    // exactly one server. In both cases serverStatsHM is that same map, because it
                    // was the last one fetched.
                    if ( allServerStatsMaps.size() == 1 ) {
                        if ( serverStatsHM != null && !serverStatsHM.isEmpty() ) {
                            List<String> keys = new ArrayList<String>(serverStatsHM.keySet());
                            try{
                                Collections.sort(keys, new Comparator<String>(){
                                    @Override
                                    public int compare(String s1, String s2) {
                                        LocalDateTime ldt1 = LocalDateTime.parse(s1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                        LocalDateTime ldt2 = LocalDateTime.parse(s2, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                        int cmpr = ldt1.compareTo(ldt2);
                                        return cmpr;
                                    }
                                });
                            } catch (Exception ex){
                                Log.debug(this.getClass(), "Error sorting chart stats keys ", ex);
                            }
                             for ( String key: keys ) {
                                 chartValueMap = new HashMap<String, String>();

                                List<String> al = serverStatsHM.get(key);

                                chartValueMap.put("time",al.get(0));
                                model.put("lasttick",al.get(0));

                                 // Each row identifies its server at index 1. The row layout used
                                 // here is time at 0, memory bytes at 2 and total transactions at
                                 // 5.
                                 String hostname = getHostName(clusterStatsList,al.get(1));

                                 chartValueMap.put(hostname+"_MemoryUsed",String.valueOf(Long.valueOf(al.get(2))/1024/1024));

                                chartValueMap.put(hostname+"_Total_Transactions",al.get(5));

                                actvChartValuesList.add(chartValueMap);
                            }
                        }
                    } else {
                        // With several servers, the timestamps from all maps are merged without
                        // duplicates, so each chart point has one "time" and one
                        // memory/transaction pair per server that reported at that instant.
                        List<String> keys = new ArrayList<String>();
                        for ( HashMap<String, ArrayList<String>> map : allServerStatsMaps ) {
                            if ( map == null ) continue;
                            for ( String key: new ArrayList<String> (map.keySet()) ) {
                                if ( !keys.contains(key)) {
                                    keys.add(key);
                                }
                            }
                        }
                        try{
                            Collections.sort(keys, new Comparator<String>(){
                                @Override
                                public int compare(String s1, String s2) {
                                    LocalDateTime ldt1 = LocalDateTime.parse(s1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    LocalDateTime ldt2 = LocalDateTime.parse(s2, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    int cmpr = ldt1.compareTo(ldt2);
                                    return cmpr;
                                }
                            });
                        } catch (Exception ex){
                            Log.debug(this.getClass(), "Error sorting chart stats keys ", ex);
                        }
                        for ( String key : keys) {
                            chartValueMap = new HashMap<String, String>();
                            chartValueMap.put("time",key);
                            model.put("lasttick",key);
                            for (HashMap<String, ArrayList<String>> map : allServerStatsMaps) {
                                // A server with no row at this timestamp gets no entries, so its
                                // series simply has a gap at this point.
                                List<String> al = map != null ? map.get(key) : null;
                                if ( al != null  && al.size() > 0) {
                                    String hostname = getHostName(clusterStatsList,al.get(1));
                                    chartValueMap.put(hostname + "_MemoryUsed", String.valueOf(Long.valueOf(al.get(2)) / 1024 / 1024));
                                    chartValueMap.put(hostname + "_Total_Transactions", al.get(5));
                                }
                            }
                            actvChartValuesList.add(chartValueMap);
                        }
                    }
                }
            }
            // The chart series are passed through the session, and the response below reads them
            // back from there.
            try {
                List<String> actvChartValues = new ArrayList<String>();

                if ( actvChartValuesList != null && !actvChartValuesList.isEmpty() ) {
                    // This collects every series key seen across all points, in order of first
                    // appearance, so the client knows which columns exist even when some points
                    // lack them.
                    for ( Map<String, String> m : actvChartValuesList ) {
                        for ( String key: m.keySet() ) {
                            if ( !actvChartValues.contains(key) ) {
                                actvChartValues.add(key);
                            }
                        }
                    }
                }

                request.getSession().setAttribute("actvChartValuesList", actvChartValuesList);
                request.getSession().setAttribute("actvChartValues", actvChartValues);
                request.getSession().setAttribute("wfsChartList", wfsMap);
            }catch(Exception e){e.printStackTrace();}
        } catch(Exception ex){
            ex.printStackTrace();
        }
        ModelAndView mAndV = null;

        try{

            // Any validation error takes priority. Chart data is not sent and the status is 500.
            if ( !Strings.isNullOrEmpty(errors.toString())) {
                model.put("error", errors.toString());
                result = new Response(500, model);
            } else {
                Map chartModel = new HashMap();

                if ( "chart_wfs".equalsIgnoreCase(mode) ) {
                    chartModel.put("linkChartData",linkChartValues);
                } else {
                    chartModel.put("actvchartjson", request.getSession().getAttribute("actvChartValuesList"));
                    chartModel.put("actvchartvalues", request.getSession().getAttribute("actvChartValues"));
                    chartModel.put("lasttick",model.get("lasttick"));

                    ArrayNode wfsChartValues = mapper.createArrayNode();
                    wfsMap = (Map<String, Long>) request.getSession().getAttribute("wfsChartList");
                    // wfsMap is only filled in realtime mode. In the other modes it is the empty
                    // map from the start of the method, so this loop adds nothing.
                    for ( String key: wfsMap.keySet() ) {
                        ArrayNode arrayNode2 = mapper.createArrayNode();
                        arrayNode2.add(key);
                        arrayNode2.add(String.valueOf(wfsMap.get(key)));
                        wfsChartValues.add(arrayNode2);
                    }
                    chartModel.put("wfschartjson", wfsChartValues);
                }

                // No errors
                result = new Response(200, chartModel);
            }

            // Execute this section always
            response.setContentType("application/json");
            response.setStatus(result.getResultCode());
            new ObjectMapper().writeValue(response.getWriter(), result.getModel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The JSON is written straight to the response, so no view is returned.
        return mAndV;
    }

    /**
     * Log user event.
     */
    private void logAccountKeyUserEvent(HttpServletRequest request, String type)
    {
        logAccountKeyUserEvent(request, type, null);
    }

    /**
     * Log user event.
     */
    private void logAccountKeyUserEvent(HttpServletRequest request, String type, ArrayList<String> variables)
    {
        try
        {
            String accountKey = (String) request.getAttribute("ACCOUNTKEY");
            String accountName = (String) request.getAttribute("ACCOUNT_NAME");
            User _sessionUser = (User) getSessionMgr().getUser(request);
            IGroupService groupService = new GroupServiceImpl();
            // The account is looked up by the ACCOUNT_NAME request attribute, while ACCOUNTKEY is
            // only used as the default event variable.
            Account _account = groupService.getActiveAccount(AdminPersister.getInstance().getAccountIdForAccountName(accountName), LocaleContextHolder.getLocale());

            try
            {
                //if account key NOT given, then use the current one from request
                if (variables == null)
                {
                    variables = new ArrayList<String>();
                    variables.add(accountKey);
                }
                groupService.logUserEvent(_account, null, _sessionUser, type, request, LocaleContextHolder.getLocale(), variables);
            }
            catch (Exception e)
            {
                Log.debug(this.getClass(), " logAccountKeyUserEvent Error logging user event for: accountKey=" + accountKey, e);
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            Log.debug(this.getClass(), " logAccountKeyUserEvent Error logging user event", e);
            e.printStackTrace();
        }
    }

    /**
     * This returns the cluster's current times from the server service. Any failure, or a null
     * result, gives an empty string instead of an exception.
     */
    public String getServerClusterCurrentTimes(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
    {
        String retVal = "";
        try
        {
            retVal = serverService.getServerClusterCurrentTimes();
        }
        catch (Exception ex)
        {
            if (Log.isDebug(this.getClass()))
            {
                Log.debug(this.getClass(), "", ex);
            }
        }

        if ( retVal == null || retVal.isEmpty() ) {
            retVal = "";
        }
        return retVal;
    }
	
  
 
  public static String getDefaultURLForDatabaseType(HttpServletRequest request, String databaseType)
    throws CommandExecutionException
    {
      String databaseTypeDefaultURL = null;
      try
      {
        HashMap dbs = BridgeGateController.getInstance().getDatabaseDrivers();
        if((databaseType != null) && (databaseType.trim().length() > 0))
        {
          HashMap attrMap = (HashMap)dbs.get(databaseType);
          databaseTypeDefaultURL = (String)attrMap.get("DEFAULT_URL");
        }
      } 
      catch(Exception e) 
      {
    	  
      }
      return (databaseTypeDefaultURL != null) ? databaseTypeDefaultURL:"";
  }
  
  
  public ModelAndView refreshBGCfg(HttpServletRequest request, HttpServletResponse response)
    throws CommandExecutionException {
      User user = (User)sessionMgr.getUser(request);
      String serverIP = (String)request.getAttribute("SERVER_IP");
      if (serverIP == null)
        serverIP = request.getParameter("SERVER_IP");
      Map model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), 
                                                       serverIP);
    model.put("SERVER_IP", serverIP);
      msger.INFO(LocalizedText.getLocalizedString("REFRESHED_BGXML", 
                                                    LocaleContextHolder.getLocale()), 
                   "Success. Bridgegate xml was refreshed ");
      getDownloadableFiles(request, response, model);
      addServerConfigRights(request, model);
      return new ModelAndView(configView, model);
  }
  
  public void afterPropertiesSet()
    throws Exception
  {
  }

  private boolean isValid(String wfKey) 
  throws Exception 
  {
      boolean retVal = false;
      try { 
  	  if ((wfKey == null) || wfKey.isEmpty() || "SELECT".equals(wfKey) || "ALL".equals(wfKey)) {
            retVal = false;
  	  } else {
            retVal = true;
  	  } 
      } catch (Exception e) {
      }
      return retVal;
  } 
  
  private void logRestartEvent(User user, Account account, ServerLoadStats stats) 
  {
    try 
   {
      UserEvent userEvent = new UserEvent();
      userEvent.setAccountId((account != null)? account.getAccountId():null);
      userEvent.setUserId(user.getId());
      userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
      DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESTART_LOG",
                                                                          LocaleContextHolder.getLocale()));
      dt.setNextPlaceHolder((user != null)? user.getUserName():"UNKNOWN");
      dt.setNextPlaceHolder((account != null)? account.getAccountName():"UNKNOWN");
      dt.setNextPlaceHolder(stats.getName());
      dt.setNextPlaceHolder(stats.getURL());
      userEvent.setDescription(dt.getText());
      UserEventPersister.logEvent(userEvent);
    }
    catch (Exception e) 
    {
      
    }
  }
  
  private void logStartEvent(User user, Account account, ServerLoadStats stats) {
    try 
   {
      UserEvent userEvent = new UserEvent();
      userEvent.setAccountId((account != null)? account.getAccountId():null);
      userEvent.setUserId(user.getId());
      userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
      DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("START_LOG",
                                                                          LocaleContextHolder.getLocale()));
      dt.setNextPlaceHolder((user != null)? user.getUserName():"UNKNOWN");
      dt.setNextPlaceHolder((account != null)? account.getAccountName():"UNKNOWN");
      dt.setNextPlaceHolder(stats.getName());
      dt.setNextPlaceHolder(stats.getURL());
      userEvent.setDescription(dt.getText());
      UserEventPersister.logEvent(userEvent);
    }
    catch (Exception e)
    {
      
    }
  }
  
  private void logStopEvent(User user, Account account, ServerLoadStats stats) {
    try 
    {
      UserEvent userEvent = new UserEvent();
      userEvent.setAccountId((account != null)? account.getAccountId():null);
      userEvent.setUserId(user.getId());
      userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
      DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("STOP_LOG",
                                                                          LocaleContextHolder.getLocale()));
      dt.setNextPlaceHolder((user != null)? user.getUserName():"UNKNOWN");
      dt.setNextPlaceHolder((account != null)? account.getAccountName():"UNKNOWN");
      dt.setNextPlaceHolder(stats.getName());
      dt.setNextPlaceHolder(stats.getURL());
      userEvent.setDescription(dt.getText());
      UserEventPersister.logEvent(userEvent);
    }
    catch (Exception e) 
   {
    }
  }
  
  private void logPauseEvent(User user, Account account, ServerLoadStats stats) 
   {
    try 
    {
      UserEvent userEvent = new UserEvent();
      userEvent.setAccountId((account != null)? account.getAccountId():null);
      userEvent.setUserId(user.getId());
      userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
      DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("PAUSE_PROCESSING_LOG",
                                                                          LocaleContextHolder.getLocale()));
      dt.setNextPlaceHolder((user != null)? user.getUserName():"UNKNOWN");
      dt.setNextPlaceHolder((account != null)? account.getAccountName():"UNKNOWN");
      dt.setNextPlaceHolder(stats.getName());
      dt.setNextPlaceHolder(stats.getURL());
      userEvent.setDescription(dt.getText());
      UserEventPersister.logEvent(userEvent);
    }
    catch(Exception e) 
   {
    }
  }
  

  public Map<ServerLoadStats,List<FileProperties>> getDownloadableFilesMap(HttpServletRequest request, HttpServletResponse response, String serverIP)
  throws CommandExecutionException
  {
    Map<ServerLoadStats,List<FileProperties>> retMap = null;
    try 
    {
      retMap = serverService.getDownloadableFilesMap(LocaleContextHolder.getLocale(), serverIP);
    }
    catch(Exception e) {
      Log.debug(getClass()," getDownloadableFilesMap() ",e);
    }
    return retMap;
  }
  
  public Map<ServerLoadStats,List<Properties>> getComboPooledDataSourcePropertiesMap(HttpServletRequest request, HttpServletResponse response)
  throws CommandExecutionException 
  {
    Map<ServerLoadStats,List<Properties>> retMap = null;
    try
    {
      retMap = serverService.getComboPooledDataSourcePropertiesMap(LocaleContextHolder.getLocale());
    }
    catch(Exception e) {
      Log.debug(getClass()," getComboPooledDataSourcePropertiesMap() ",e);
    }
    return retMap;
  }
  
  public void restartLog4j() {
    
  }
  
    private boolean isBinaryFile(Map<String, String> fileStatsMap, String inFileName, HttpServletRequest request)
          throws Exception 
  {
    request.getSession().setAttribute("BINARY_FILE_EXCEPTION_MSG", null);
    String filePathUpToTmp = SystemManager.getFileEJB().prefixFile("tmp", 2);    
    String fileName = null;
    if(fileStatsMap != null) 
    {
      fileName = (String)fileStatsMap.get("FILE_NAME");
    }
    String filePathUpToArchive = filePathUpToTmp.substring(0, filePathUpToTmp.lastIndexOf("/") + 1);
    String filePathUpToTmpFile = "";
    if (fileName != null) 
    {
      filePathUpToTmpFile = filePathUpToArchive + fileName;
    } 
    else 
    {
      filePathUpToTmpFile = filePathUpToTmp + "/" + inFileName;
    }
    File file = new File(filePathUpToTmpFile);
    FormatDescription fd = FormatIdentification.identify(file);
    return fd != null;
  }
  
  
  private String getUnicodeEncoding(String inFileName)
    throws Exception {
    filePath = "";
    String filePathUpToTmp = SystemManager.getFileEJB().prefixFile("tmp", 2);    
    String filePathUpToArchive = filePathUpToTmp.substring(0, filePathUpToTmp.lastIndexOf("/") + 1);    
    File dir = new File(filePathUpToArchive);
    traverseFiles(dir.listFiles(), inFileName);
    XmlReader xr = new XmlReader(new File(this.filePath)); 
    try {
      String fileEncoding = xr.getEncoding();
      if ((fileEncoding.equals("UTF-16")) || (fileEncoding.equals("UTF-16BE")) || (fileEncoding.equals("UTF-16LE"))) 
      {
        return "UTF-16";
      }
    } finally{
      xr.close();
    } 
    return null;
  }

  
  private void traverseFiles(File[] files, String inFileName) 
  {
    for (File file: files) 
    {
      if(file.isDirectory()) 
      {
        traverseFiles(file.listFiles(), inFileName);
      } 
      else if(file.isFile()) 
      {
        if(file.getName().equals(inFileName)) 
       {
         filePath = file.getAbsolutePath();
       }
      }
    }
  }
  
  @Deprecated
  public List<DataConnection> parseDataConnections(String accountName, String dataConnections) 
  {
	  return parseDataConnections(dataConnections);
  }
  
  public List<DataConnection> parseDataConnections(String dataConnections) {
    List<DataConnection> connections = new ArrayList<DataConnection>();
    do
    {      
        dataConnections = dataConnections.substring("\035".length());      
        try {
    	String completeDataConnection = "";          
        if(dataConnections.indexOf("\035") != -1) 
       {
          completeDataConnection = dataConnections.substring(0, dataConnections.indexOf("\035"));          
          dataConnections = dataConnections.substring(dataConnections.indexOf("\035"));          
          String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\036"));
          String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\036") + "\036".length());
          DataConnection dc = new DataConnection(URLDecoder.decode(connectionName, "UTF-8"), URLDecoder.decode(connectionData, "UTF-8"));
          connections.add(dc);          
        } 
       else 
       {	       
          completeDataConnection = dataConnections;          
          String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\036"));
          String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\036") + "\036".length());
          DataConnection dc = new DataConnection(URLDecoder.decode(connectionName, "UTF-8"), URLDecoder.decode(connectionData, "UTF-8"));          
          connections.add(dc);
          break;
        }
      }
        catch (Exception e) {
          Log.debug(getClass(), "Exception: " + e.getMessage(), e);          
        }
          
    }while (true);
    return connections;
  }
  
  
  public void saveDataConnection(HttpServletRequest request, HttpServletResponse response)
  {
    try
   {
      HashMap<String, String> props = null;
      PDCWrapper pdcw = null;
      List<PDCWrapper> pdcList = (ArrayList<PDCWrapper>)request.getSession().getAttribute("PDCLIST");
      String accountName = request.getParameter("accountName");
      String pdcDirection = request.getParameter("pdcDirection");
      String connName = request.getParameter("connName");
      
      if(pdcList != null && !pdcList.isEmpty()) {   
             pdcw = pdcList.get(0);
          if(pdcw == null || accountName == null 
             || (!accountName.equals(pdcw.getAccountName())) 
             || (pdcDirection == null) || 
             (!pdcDirection.equals(pdcw.getDirection())) 
            ||(connName ==null) || (!connName.equals(pdcw.getConnName())))  
         {
            List pds = null;
            String accountId = null;
            try 
            {
            AdminPersister ap = AdminPersister.getInstance();
             accountId = ap.getAccountIdForAccountName(accountName);
              }catch(Exception e) {
               Log.debug(getClass(), " error getting AccountId For AccountName ", e);
            }
        
            String pdc = BridgegatePersister.getInstance().getDataConnection(accountName, connName,pdcDirection, "\037", "\036", "\035");
            if (pdc != null && !pdc.isEmpty())
            {
               try 
              {
                 pds = parseDataConnections( accountName, pdc);
              }catch(Exception e) {
                    Log.debug(getClass(), " error parsing DataConnections ", e);
             }    
               if (pds != null && pds.size() == 1)
              {
                 DataConnection dc = (DataConnection)pds.get(0);
                 pdcw = new PDCWrapper(accountId, accountName, dc.getName(), dc.getDirection(), 
                   dc, dc.getType());
                 if(pdcw != null)
                {
                   User _sessionUser = (User)(sessionMgr.getUser(request));
                   pdcw.setActiveUser(_sessionUser);
                   pdcList.add(pdcw);
                 }
            }  
                 }                     
	}  
          props = (HashMap<String, String>)pdcw.getDataConnection().getProps().clone();        
          if(props == null)
         {  
            props = new HashMap<String, String>();
          }
       }
      
      List<String> pdcAdapterKeyList = pdcw.getPDCAdapterKeyList();
      try
      {
        // drop properties that the adapter does not define
        props.keySet().removeIf(key -> pdcAdapterKeyList != null && !pdcAdapterKeyList.contains(key));
      }catch(Exception e) {
          Log.debug(getClass(), "Exception: " + e.getMessage(), e);
     }
      try {
   
       for(String pdcKey: pdcAdapterKeyList) {           
            String formValue = request.getParameter("arg_"+pdcKey);
            pdcw.setPDCProperty(props, pdcKey, formValue, request);
        }
      }catch(Exception e) {
          Log.debug(getClass(), "Exception: " + e.getMessage(), e);
      } 
      
      try {
         List<AdapterArg> keyValueArgs = pdcw.getKeyValueArgs();
          if(keyValueArgs != null && !keyValueArgs.isEmpty()) 
         {
            for(AdapterArg arg: keyValueArgs) 
             {
                arg.getKeyValuesForArg(props, arg.getIdName());
                String idx = null;
                Map<String, Tuple2<String, String>> formKeyValueArgMap = Maps.newHashMap();
                Map<String, String> formKeyValueMap = Maps.newHashMap();
                try {
                  
                   arg.getColumnList();
                   List<String> idNames = arg.getIdnameList();
                   Enumeration<?> parameterNames = request.getParameterNames();
                   while(parameterNames.hasMoreElements())
                  {
                      String parameterName = (String)parameterNames.nextElement();
                      if(parameterName != null && (parameterName.startsWith(idNames.get(0)) || parameterName.startsWith(idNames.get(1))))
                     {
                        formKeyValueMap.put(parameterName, request.getParameter(parameterName));
                      }
                   }
                   String key = null;  String value = null;
                   
                  for(String formKey: formKeyValueMap.keySet()) 
                 {
                      String formParamName = formKey;
                      idx = formParamName.substring(formParamName.lastIndexOf("_") + 1);
                      if(TextUtil.isIntegralNumeric(idx)) {
                          int index = Integer.parseInt(idx);
                          if(index > -1) {
                            if(!formKeyValueArgMap.containsKey(idx)) {
                               key = formKeyValueMap.get(idNames.get(0) + "_" + index);
                               if(key != null && !key.isEmpty())
                               {
                                 value = formKeyValueMap.get(idNames.get(1) + "_" + index);
                                  if(value == null) {
                                          value = "";
                                  }
                                  Tuple2<String, String> t2 = new Tuple2<String, String>(key, value);
                                  formKeyValueArgMap.put(idx, t2);
                               }
                            }  
                          }        
                       } 
                       key = null; value = null;
                   }
            
             } catch (Exception ex) { ex.printStackTrace(); }
            String appValues = "";
            if(formKeyValueArgMap != null && !formKeyValueArgMap.isEmpty()) {
          	  
                for(Tuple2<String, String> t2: formKeyValueArgMap.values())
               {
                    appValues += t2.getFirst() + "\037" + t2.getSecond() +"\036";
                    props.put(arg.getKeyValueArgPropsKey(), appValues);
                }
          } else {
        	  
        	  props.remove(arg.getKeyValueArgPropsKey());
          }
         } 
      } 
       }catch(Exception e){
        Log.debug(getClass(), "Exception: " + e.getMessage(), e);
      }   
      
   
     try{
           Map<String, String> connection = new HashMap<String, String>();
           String connectionname = URLEncoder.encode(pdcw.getDataConnection().getName(), "UTF-8") + "%1D" +pdcw.getDataConnection().getDirection();
           connection.put(connectionname, URLEncoder.encode(props.toString(), "UTF-8"));
           User user = (User)(sessionMgr.getUser(request));	  
      	   user.setIpAddressAction(request.getRemoteAddr() + "/" + request.getRemoteHost());      	   
      	   BridgegatePersister.getInstance().updateDataConnectionForAccount(connection, accountName, null, user);
     }catch(Exception e) {
          Log.debug(getClass(), "Exception: " + e.getMessage(), e);
     }
      
    
      
     try {
        ISystem sysBean = SystemManager.getSystem();
        sysBean.clearPredefinedPools(accountName);
        sysBean.clearDataConnectionCache();
        
     } catch (Exception e) {
        Log.error(getClass(), e.getMessage(), e);
    }
  
   }catch(Exception ex) {
      Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);
   }
  }

	public ModelAndView dwnldRestoreFile(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		String inFileName = "";
		try {
			byte[] byteArr = null;
			StringBuffer errors = new StringBuffer();
			String inFileNameEncoded = (String) request.getAttribute("FILE");
			String ipAddressEncoded = (String)request.getAttribute("IPADDRESS");
			String ipAddress="";
			try {
				inFileName = URLDecoder.decode(inFileNameEncoded, "UTF-8");
				ipAddress =URLDecoder.decode(ipAddressEncoded, "UTF-8");
				// Only a bare file name, or a path that normalizes to somewhere under the active
				// or history backup root, is passed on to the file service; anything else leaves
				// byteArr null and produces the "not available" message.
				if (isInBackupLocation(inFileName)) {
					byteArr = SystemManager.getFileEJB().getFileAsBinary(ipAddress, inFileName, -1);
				}
			} catch (Exception e) {
				Log.error(this.getClass(), e.getMessage(), e);
			}

			if (byteArr != null && byteArr.length > 0) {
				try {
					response.setContentType("application/octet-stream");
					// The header carries the decoded name exactly as requested, so a path-style
					// value is sent with its directories included.
					response.setHeader("Content-Disposition", "attachment; filename="+inFileName);
					try (BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream())) {
						out.write(byteArr);
						out.flush();
					}
				} catch (IOException e) {
					Log.error(this.getClass(), e.getMessage(), e);
				}

			} else {
				errors.append(LocalizedText.getLocalizedString("MSG_RESTORE_FILE_NAVAIL", LocaleContextHolder.getLocale())).append("<BR>");
			}
			// errors is only non-empty when no bytes were read; a successful write returns null so
			// no view is rendered over the streamed file.
			if (errors != null && errors.length() > 0) {
				request.getSession().setAttribute("MSG_PROBLEM", errors);
			} else {
				// the file has been written to the response
				return null;
			}

		}catch (Throwable e) {
			Log.info(this.getClass(),"unable to download restore transaction sql file. error: " + e.getMessage());
		} finally {
			try {
				User user = (User) sessionMgr.getUser(request);
				String accountName = "";
				Account account = new Account();
				ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
				// With zero or several account refs the event is logged against an empty Account.
				if (_accounts == null || _accounts.size() != 1) {
					accountName = "ALL";
				} else{
					accountName = _accounts.get(0).getAccountName();
					account = _accounts.get(0);	
				}
				 ArrayList variables = new ArrayList();
			     variables.add(inFileName);
				groupService.logUserEvent(account, null, user, "RESTORE_DOWNLOAD_HISTORY", request, LocaleContextHolder.getLocale(), variables);
			} catch (Throwable e) {
				Log.info(this.getClass(),"unable to write Trading Partner Modify userevent entry. error: " + e.getMessage());
			}
		}
		// Reached only when the download failed; the restore page is shown again with MSG_PROBLEM
		// in the session.
		return doRestoreView(request,response);
	}
	
	public ModelAndView restoreView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
	    ModelAndView mAndV=null;
        try {
            String mode =(String)request.getAttribute("MODE");
            if("DOWNLOAD_RESTORE".equalsIgnoreCase(mode)){
                mAndV= dwnldRestoreFile(request, response);
            }else{
                mAndV= doRestoreView(request, response);
            }
        } catch (Exception ex) {
            Log.debug(this.getClass(),"Exception: "+ex.getMessage(),ex);
        }
        return mAndV;    
	}

	public ModelAndView doRestoreView(HttpServletRequest request, HttpServletResponse response)
			throws CommandExecutionException {

		Map model = new HashMap();

		try {

			List<RestoreProperties> restoreList = new ArrayList<>();
            List<RestoreProperties> restoreInProgresList = new ArrayList<>();
            BridgeGateController bgc = BridgeGateController.getInstance();
            String dbHistoryRootDir = bgc.getDbBackUpActiveTransLoc();
            List<java.io.File> filesList = new ArrayList<>();

            // Refreshes the retention periods from the backup schedule before they are read
            // further down for the active-folder filter.
            setActiveAndHistoryRententionPeriod();

			// A restore is started only when dontRestore is present and explicitly false; if the
			// parameter is missing, the page only lists files.
			if (ServletRequestUtils.getBooleanParameter(request, "dontRestore") != null && !ServletRequestUtils.getBooleanParameter(request, "dontRestore")) {

				String[] restoreIds = null;
				// With select-all, the ids come from the comma-separated restoreList that this
				// page earlier put into the model as restoreIdsList.
				if (null!=request.getParameter("selectall")) {
                    String list = request.getParameter("restoreList");
                    restoreIds = Arrays.stream(list.split(","))
                            .map(String::trim)
                            .toArray(String[]::new);
				}else{
					restoreIds = request.getParameterValues("restoreIds");
				}
				
				try {
					if (null != restoreIds && restoreIds.length > 0) {
						Log.debug(this.getClass()," restoreView(): restoreIds:"+ Arrays.toString(restoreIds));
						User user = (User) sessionMgr.getUser(request);
						Account account = new Account();
						ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
						if (_accounts == null || _accounts.size() != 1) {
							account = new Account();
						} else {
							account = _accounts.get(0);
						}
						invokeRestoreAsync(restoreIds, bgc, user, account, request);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            java.io.File[] activeFiles = FileUtil.sortFileListRecursively(dbHistoryRootDir, "bg_transactions*");
            if (null != activeFiles && activeFiles.length > 0) {
                 filesList.addAll(Arrays.asList(activeFiles));
            }

            // The history location is scanned only when its path does not contain the active root,
            // so the same files are not listed twice when the trees overlap.
            if(!bgc.getDbBackUpHistoryTransLoc().contains(dbHistoryRootDir)){
                File[] historyFiles = FileUtil.sortFileListRecursively(bgc.getDbBackUpHistoryTransLoc(), "bg_transactions*");
                if (null != historyFiles && historyFiles.length > 0) {
                    filesList.addAll(Arrays.asList(historyFiles));
                }
            }

            Boolean filterUsed = false;
            Boolean showPendingUi = false;
            Boolean hideLoading =true;
            String fileName = ServletRequestUtils.getStringParameter(request, "fileNameContains",null);
            if(StringUtils.isNotBlank(fileName)){
                filterUsed = true;
            }
            // Base names of the .zip backups; an .sql file with the same base name is left out of
            // the list further down, so only the zip form is shown.
            List<String> inProgressFiles = filesList.stream()
                    .map(File::getName)
                    .filter(s -> s.toLowerCase().endsWith(".zip"))
                    .map(FilenameUtils::removeExtension)
                    .collect(Collectors.toList());
            if(null != filesList && filesList.size() > 0) {
                String ipAddress = BridgeGateController.getInstance().getServerLoadStats().getIpAddress();
                for (java.io.File file : filesList) {
                    if(filterUsed && !file.getName().contains(fileName))
                        continue;

                    Path filePath = file.toPath();
                    BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
                    RestoreProperties rp = new RestoreProperties();
                    rp.setFileName(file.getName());
                    Date creationDate = new Date(attrs.creationTime().to(TimeUnit.MILLISECONDS));
                    // The transaction date is the day before the file was created (86400000 ms =
                    // 24 h), because the backup holds the previous day's data.
                    Date dayBefore = new Date(creationDate.getTime() - 86400000);
                    rp.setTransactionDate(dayBefore);
                    String location = file.getParent();
                    rp.setFileLocation(location);
                    rp.setFileSize(TextUtil.formatSizeString(attrs.size(), false));
                    rp.setFileDate(creationDate);
                    rp.setIpAddress(ipAddress);
                    TransBackupHistory transBackupHistory = BridgegatePersister.getInstance().getBackupHistoryByFileName(file.getName());
                    String name = FilenameUtils.removeExtension(file.getName());
                    if (null != transBackupHistory && null != transBackupHistory.getId() && transBackupHistory.getId() > 0 ) {
                        showPendingUi = addControlTblProps(restoreInProgresList, showPendingUi, rp, transBackupHistory);

                    }else {
                        //check file name and add them to control table.
                        //then invoked the below method again
                        String[] names = name.split("_");
                        // File names ending in a six-digit yyMMdd part get a control-table row;
                        // for example "bg_transactions_240315" gives "2024-03-15". The row is then
                        // read back so that it has an id.
                        if (null != names && names.length > 0 && names[names.length - 1].length() == 6) {
                            String lastElement = names[names.length - 1];
                            String fileDateStr = String.format("20%s-%s-%s",
                                    lastElement.substring(0, 2),
                                    lastElement.substring(2, 4),
                                    lastElement.substring(4, 6));
                             BridgegatePersister.getInstance().addEntryinControlTable(fileDateStr, file);
                            transBackupHistory = BridgegatePersister.getInstance().getBackupHistoryByFileName(file.getName());
                            showPendingUi = addControlTblProps(restoreInProgresList, showPendingUi, rp, transBackupHistory);
                        }else{
                            // Files without a date suffix have id 0, cannot be restored and are
                            // shown as active backups.
                            rp.setRestore(false);
                            rp.setId(0l);
                            rp.setStatus(BackUpStatus.ACTIVE_TRANSACTION_BACKUP.getStatus());
                        }
                    }

                    // hideActive defaults to true when absent, which hides files that sit directly
                    // in the active yearly folders.
                    hideLoading = ServletRequestUtils.getBooleanParameter(request, "hideActive");
                    if(null == hideLoading){
                        hideLoading= true;
                    }

                    SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
                    String year = yearFormatter.format(new Date());
                    //include both active seconday folder locations
                    int activeDays = Integer.parseInt(bgc.getDbActiveRetentionPeriod());
                    // Covers every year the active retention window touches; for example, 30 days
                    // back from 10 Jan 2025 gives 2024 and 2025.
                    Date dateBefore30Days = DateUtils.addDays(new Date(), -activeDays);
                    String prevYear = yearFormatter.format(dateBefore30Days);

                    java.util.Set<String> activeLocationPaths = getPreviousYearPaths(prevYear, year,bgc.getDbBackUpActiveTransLoc());

                    // Backslashes are turned into forward slashes so the parent path matches the
                    // set built by getPreviousYearPaths on either platform.
                    String path = location.replaceAll("\\\\", "/");
                    if(null!=hideLoading && hideLoading==true && (activeLocationPaths.contains(path))){
                        continue;

                    }

                    if(inProgressFiles.contains(name) && file.getName().toLowerCase().endsWith(".sql")){
                        continue;
                    }
                    restoreList.add(rp);
                }
            }

            model.put("SHOW_PENDING_UI",showPendingUi);
            if(null != restoreInProgresList && restoreInProgresList.isEmpty()){

            }
            if(null != restoreList && restoreList.isEmpty()){

            }
            model.put("RESTORE_TRANSACTION_HISTORY", restoreList);
            model.put("RESTORE_INPROGRESS_TRANSACTIONS", restoreInProgresList);
            model.put("HIDE_ACTIVE", hideLoading);
            if(CollectionUtils.isNotEmpty(restoreList)){
                // Ids of the listed rows, joined with commas, feed the select-all request that
                // comes back through restoreList.
                List<Long> collect = restoreList.stream().map(RestoreProperties::getId).collect(Collectors.toList());
                model.put("restoreIdsList", StringUtils.join(collect,','));
            }else{
                model.put("restoreIdsList", "");
            }
            if (null != ServletRequestUtils.getBooleanParameter(request, "loadSelectAll") && ServletRequestUtils.getBooleanParameter(request, "loadSelectAll")) {
                model.put("SELECT_ALL", true);
            } else {
                model.put("SELECT_ALL", false);
            }

            // Passing false selects the restore-page refresh rate, not the connection-monitor one.
            model = getRefreshRateInfo(model, request, response, false);

        } catch (Exception ex) {
            ex.printStackTrace();
			model.put("ERROR_MSG",ex.getMessage());
		}
		return new ModelAndView(restoreView, model);
	}

    private boolean isInBackupLocation(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return false;
        }
        // A value with no directory part is accepted as a plain file name, except "." and "..",
        // which would name a directory rather than a file.
        if (FilenameUtils.getName(fileName).equals(fileName)) {
            return !".".equals(fileName) && !"..".equals(fileName);
        }
        BridgeGateController bgc = BridgeGateController.getInstance();
        // Normalizing removes "." and ".." segments before the prefix test, so
        // "root/2024/../../etc" cannot pass as lying under root.
        Path target = new File(fileName).toPath().toAbsolutePath().normalize();
        for (String root : new String[] {bgc.getDbBackUpActiveTransLoc(), bgc.getDbBackUpHistoryTransLoc()}) {
            if (StringUtils.isNotBlank(root)
                    && target.startsWith(new File(root).toPath().toAbsolutePath().normalize())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds "path/yyyy" entries for every year from prevYear to year inclusive, using forward
     * slashes; the set is empty if prevYear is later than year.
     */
    private Set<String> getPreviousYearPaths(String prevYear, String year, String path) {
        int oldestYear = Integer.parseInt(prevYear);
        int currYear = Integer.parseInt(year);
        java.util.Set<String> folderPaths = new HashSet<>();
        while (oldestYear<=currYear){
            folderPaths.add((path+File.separator+String.valueOf(oldestYear)).replaceAll("\\\\", "/"));
            oldestYear++;
        }
        return folderPaths;
    }

    private void setActiveAndHistoryRententionPeriod() throws Exception{
        BridgeGateController bgc = BridgeGateController.getInstance();
        List<Schedule> sysScheds = BridgegatePersister.getInstance().getSystemSchedules();
        for (Schedule sched : sysScheds) {
            // Only the first schedule with this exact name is used; the loop stops after it.
            if (sched == null || !"Database Backup Transaction Tables".equals(sched.getName()))
                continue;
            // A value of -1 means not set and leaves the controller's current period unchanged.
            if (sched.getActiveTransRetentionDays() > -1) {
                bgc.setDbActiveRetentionPeriod(""+sched.getActiveTransRetentionDays());
            }
            if (sched.getHistoricalTransRetentionDays() > -1){
                bgc.setDbHistoricallRetentionPeriod(""+sched.getHistoricalTransRetentionDays());
            }
            break;
        }
    }


    /**
	 * Puts the refresh rate of the restore or connection monitor page into the model and the session.
	 * 
	 * @param model
	 * @param request
	 * @param response
	 * @param doConnMon
	 * @return
	 * @throws CommandExecutionException
	 */
	private Map getRefreshRateInfo(Map model, HttpServletRequest request, HttpServletResponse response, boolean doConnMon)
			throws CommandExecutionException {
		// request parameter first, then session value, then default
		if(doConnMon) {
			String connmon_refreshrate = request.getParameter("connmon_refreshrate");
			// The session key is suffixed with the server's local host name, so each host name the
			// app is reached by keeps its own rate.
			String CONNMON_REFRESHRATE = "CONNMON_REFRESHRATE" + request.getLocalName() ;
			if ((connmon_refreshrate == null) || connmon_refreshrate.isEmpty()) {
				connmon_refreshrate = (String) request.getSession().getAttribute(CONNMON_REFRESHRATE);
			}

			if ((connmon_refreshrate == null) || connmon_refreshrate.isEmpty()) {
				connmon_refreshrate = BridgeGateController.RestoreRefreshRate;
			}

			model.put("connmon_refreshrate", connmon_refreshrate);
			request.getSession().setAttribute(CONNMON_REFRESHRATE, connmon_refreshrate);
		}else {
				String refreshrate = request.getParameter("refreshrate");
				String RESTOREREFRESHRATE = "RESTOREREFRESHRATE" + request.getLocalName();
				if ((refreshrate == null) || refreshrate.isEmpty()) {
					refreshrate = (String)request.getSession().getAttribute(RESTOREREFRESHRATE);
				}

				if ((refreshrate == null) || refreshrate.isEmpty()) {
					refreshrate = BridgeGateController.RestoreRefreshRate;
				}

				model.put("refreshrate",refreshrate);
				request.getSession().setAttribute(RESTOREREFRESHRATE,refreshrate);

		}

		return model;
		}

    private Boolean addControlTblProps(List<RestoreProperties> restoreInProgresList, Boolean showPendingUi, RestoreProperties rp, TransBackupHistory transBackupHistory) {
        if (null != transBackupHistory && null != transBackupHistory.getId() && 0 != transBackupHistory.getId()) {
            rp.setRestore(transBackupHistory.isDataPurged());
            rp.setId(transBackupHistory.getId());
            String[] statuses = null;
            // A status can hold several "yyMMdd HH:mm:ss - STATUS" entries joined by "$"; only the
            // last entry is used.
            if(transBackupHistory.getStatus().contains("$")){
                String[] splitStatuses = transBackupHistory.getStatus().split("\\$");
                statuses = splitStatuses[splitStatuses.length-1].split("-");
            }else {
                statuses = transBackupHistory.getStatus().split("-");
            }
            if(statuses.length>0) {
                // Splitting "240315 10:00:00 - Pending Restore" on "-" gives the time in slot 0
                // and the status text in slot 1.
                rp.setStatus(statuses[1].trim());
            }else {
                rp.setStatus(statuses[0].trim());
            }
            // Only rows flagged to show data, and whose status is restoring, pending, successful
            // or an error, go to the in-progress list and switch on the pending panel.
            if(transBackupHistory.isShowData()) {
                if (statuses[1].trim().equalsIgnoreCase(BackUpStatus.RESTORING.getStatus()) ||
                        statuses[1].trim().equalsIgnoreCase(BackUpStatus.PENDING_RESTORE.getStatus()) ||
                        statuses[1].trim().equalsIgnoreCase(BackUpStatus.RESTORE_SUCCESSFUL.getStatus()) ||
                        statuses[1].trim().startsWith(BackUpStatus.ERROR.getStatus())) {
                    showPendingUi = true;
                    restoreInProgresList.add(rp);
                }
            }
        }
        return showPendingUi;
    }

    private void invokeRestoreAsync(String[] restoreIds, BridgeGateController bgc, User user, Account account, HttpServletRequest request) throws IOException {
        BridgegatePersister persister = BridgegatePersister.getInstance();
        List<TransBackupHistory> historyBackupList = persister.getBackupHistoryByIds(restoreIds);
        java.text.SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");
        String pendingStatus = statusFormatter.format(new Date()) + " - " + BackUpStatus.PENDING_RESTORE.getStatus();
        // Every selected id is marked pending before any file is located, so ids whose file is not
        // found in either location still show as pending.
        persister.updateBackupHistoryByIds(restoreIds, pendingStatus, null);
        ExecutorService executorService = Executors.newFixedThreadPool(10); // Create a fixed thread pool with 10 threads

        Map<String, Long> highMBFiles = new HashMap<>();
        // The requester's address and host are passed to each restore task; "UNKNOWN/UNKNOWN" is
        // used when no request is given.
        String ipAddress = null != request? request.getRemoteAddr() + "/" + request.getRemoteHost():"UNKNOWN/UNKNOWN";
        BridgegatePersister bp = BridgegatePersister.getInstance();

            for (TransBackupHistory history:historyBackupList) {
                String filePath = null;
                String backupActivePath = bgc.getDbBackUpActiveTransLoc();
                String fileName = history.getFileName();
                // The active location is searched first and the history location only if the file
                // is not found there; files found in neither are skipped.
                filePath = getFilePath(backupActivePath, fileName);
                if (StringUtils.isBlank(filePath)) {
                    filePath = getFilePath(bgc.getDbBackUpHistoryTransLoc(), fileName);
                }
                if (StringUtils.isBlank(filePath)) {
                    continue;
                }
                String filePath1 = filePath + File.separator + fileName;
                // Zip backups are held back and run one at a time on a single-thread executor
                // after the plain files, while plain files share a pool of 10 threads.
                if (fileName.toLowerCase().endsWith("zip")) {
                    BasicFileAttributes attrs = Files.readAttributes(new File(filePath1).toPath(), BasicFileAttributes.class);
                    long MEGABYTE = 1024 * 1024;
                    long fileSizeInMB = attrs.size() / MEGABYTE;
                    long szInBytes = Long.valueOf(attrs.size());
                    // Entries are keyed by path, so two zips of the same size are both kept.
                    highMBFiles.put(filePath1, szInBytes);
                    continue;
                }
                runExecutor(user, account, executorService, fileName, filePath1, ipAddress, bp);
            }

            if (highMBFiles.size() > 0) {
                ExecutorService singleExecutorService = Executors.newSingleThreadExecutor(); // Create a single-threaded executor
                Log.info(this.getClass(),"total file sizes in order : "+highMBFiles.values().toString());
                // HashMap iteration order is not sorted by size.
                for (Map.Entry<String, Long> entry : highMBFiles.entrySet()) {
                    String filePath1 = entry.getKey();
                    Log.info(this.getClass(),"Processing file: " + entry.getKey() + " with size " + entry.getValue());
                    runExecutor(user, account, singleExecutorService, new File(filePath1).getName(), filePath1, ipAddress, bp);
                }
        }
    }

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
                    Scheduler.getInstance(false).runDBArchiver();

                    logEvent(request, user, account, accOption);

                } else if ("BridgeGateSystem/NONE/null/Database Backup Transaction Tables".equalsIgnoreCase(scheduleKey)) {
                    Scheduler.getInstance(false).runDBTransactionsArchiverManually();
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

    public String getRestoreView() {
        return restoreView;
    }

    public void setRestoreView(String _restoreView) {
        restoreView = _restoreView;
    }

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

    public String getAddCertView() {
        return addCertView;
    }

    public void setAddCertView(String addCertView) {
        this.addCertView = addCertView;
    }

    public String getCreateCertView() {
        return createCertView;
    }

    public void setCreateCertView(String createCertView) {
        this.createCertView = createCertView;
    }

    public String getDeleteView() {
        return deleteView;
    }

    public void setDeleteView(String deleteView) {
        this.deleteView = deleteView;
    }

    public String getDownloadView() {
        return downloadView;
    }

    public void setDownloadView(String downloadView) {
        this.downloadView = downloadView;
    }

    public String getUploadView() {
        return uploadView;
    }

    public void setUploadView(String uploadView) {
        this.uploadView = uploadView;
    }

    public String getRestoreKeystoreView() {
        return restoreKeystoreView;
    }

    public void setRestoreKeystoreView(String restoreKeystoreView) {
        this.restoreKeystoreView = restoreKeystoreView;
    }

    public ModelAndView addCertView(HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException,
            Exception {
        Map model = new HashMap();
        model = fetchServerIp(request, model);

        String serverIp = (String) model.get("SERVER_IP");

        Map<String, String> systemProps = SystemManager.getSystem(serverIp)
                .getSystemProperties();

        if (null != systemProps && systemProps.containsKey("os.name")) {
            String osName = systemProps.get("os.name");
            if (!osName.toLowerCase().contains("windows")) {
                model.put("showSSLWarning", "yes");
            }
        }
        return new ModelAndView(addCertView, model);
    }

    protected boolean isWindows() {
        boolean isWindows = System.getProperties().getProperty("os.name")
                .toUpperCase().indexOf("WINDOWS") >= 0;
        return isWindows;
    }

    private Map fetchServerIp(HttpServletRequest request, Map model) {
        String serverIP = sessionMgr.getServerIp(request);
        if (StringUtils.isNotBlank(serverIP)) {
            model.put("SERVER_IP", serverIP);
            model = fillinServerIdentificationForDisplay(serverIP, model);
        }
        return model;
    }

    public ModelAndView restoreKeystore(HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException,
            IOException {
        Map model = new HashMap();
        model = fetchServerIp(request, model);
        model.put("RESTORE_CERTIFICATES",
                SystemManager.getSystem((String) model.get("SERVER_IP"))
                        .loadBackupKeystores());
        if (null != request.getParameter("updatePassword") && Boolean.valueOf(request.getParameter("updatePassword"))) {
        	model.put("updatePassword",true);
        	model.put("selectedFileName", request.getParameter("selectedFileName"));
        	model.put("validationJksException", request.getParameter("validationJksException"));
        }
        return new ModelAndView(restoreKeystoreView, model);
    }

    public ModelAndView restoreSubmit(HttpServletRequest request,
            HttpServletResponse response, CreateJKSData data) throws Exception {
        Map model = new HashMap();
        User _user = (User) sessionMgr.getUser(request);
        Account account = new Account();

        ArrayList<Account> _accounts = (ArrayList) sessionMgr
                .getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account = _accounts.get(0);
        } else {
            account = new Account();
        }
        String updatedPassword = ServletRequestUtils.getStringParameter(request, "updatedPassword", null);
        String fileName = ServletRequestUtils.getStringParameter(request, "restore", null);		
        
		boolean newPassUpdated = false;

        String serverIp = sessionMgr.getServerIp(request);
        if (StringUtils.isNotBlank(updatedPassword)) {
           Map<String, Object> validateKS = SystemManager.getSystem(serverIp).validateBackupKSPassword(fileName, updatedPassword);
           boolean isValid = (boolean) validateKS.get("validPassword");
           newPassUpdated = isValid;
        }
		try {
			if (!newPassUpdated) {
				Map<String, Object> validateKS = SystemManager.getSystem(serverIp)
						.validateBackupKSPassword(fileName, null);
				boolean isValid = (boolean) validateKS.get("validPassword");
				String validationJksException = (String) validateKS.get("exception");
				if (!isValid) {
					fetchServerIp(request, model);
					model.put("updatePassword", true);
					model.put("selectedFileName", fileName);
					model.put("validationJksException", validationJksException);
					return new ModelAndView(
							"redirect:/bridgegate/admin/servmgmt/clstr/restore",
							model);
				}
			}
			SystemManager.getSystem(serverIp).uploadJKSandUpdatePaths(fileName,
					newPassUpdated ? updatedPassword : null);
			restoreLogEvent(_user, account, request, fileName);
			model.put("UPLOADED_JKS", true);
        } catch (Exception e) {
            msger.ERR("Restore failed ", e.getLocalizedMessage());
            restoreLogEventFailed(_user, account, request, fileName);
            fetchServerIp(request, model);
            model.put("UPLOADED_JKS", false);
            return new ModelAndView(restoreKeystoreView, model);
        }
        return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr",
                model);
    }

    public ModelAndView uploadKeystore(HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        model = fetchServerIp(request, model);
        return new ModelAndView(uploadView, model);
    }

    public ModelAndView uploadSubmit(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Map model = new HashMap();
        User _user = (User) sessionMgr.getUser(request);
        Account account = new Account();

        ArrayList<Account> _accounts = (ArrayList) sessionMgr
                .getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account = _accounts.get(0);
        } else {
            account = new Account();
        }

        String fileUploadTmpDir = "";
        String password = null;
        String selectedOption = null;
        String uploadFileName = null;
        String alias = null;
        String serverIp = null;

        try {
            fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("tmp",
                    4);
        } catch (Throwable t) {
            // NOP
        }
        File tmpDir = new File(fileUploadTmpDir);

        UploadListener listener = new UploadListener(request, 0L);

        // Check that we have a file upload request
        if (ServletFileUpload.isMultipartContent(request)) {
            DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(
                    listener);
            factory.setRepository(tmpDir);

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            try {
                // Parse the request
                List items = upload.parseRequest(request);
                // Process the uploaded items
                Iterator iter = items.iterator();
                while (iter.hasNext()) {
                    FileItem item = (FileItem) iter.next();

                    if (item.isFormField()) {
                        String key = item.getFieldName();
                        String value = item.getString();
                        if (key.equalsIgnoreCase("password")) {
                            password = value;
                        }
                        if (key.equalsIgnoreCase("cert")) {
                            selectedOption = value;
                        }
                        if (key.equalsIgnoreCase("SERVER_IP")) {
                            serverIp = sessionMgr.getServerIp(request);
                        }
                    } else {
                        uploadFileName = FileUtil.getFileNameFromPath(item
                                .getName());
                        File uploadedFile = new File(fileUploadTmpDir + "/"
                                + uploadFileName);
                        uploadedFile.deleteOnExit();
                        item.write(uploadedFile);
                    }
                }
            } catch (FileUploadException e) {
                Log.error(getClass(), e.getMessage(), e);
            } catch (Exception e) {
                Log.error(getClass(), e.getMessage(), e);
            }

            File upFile = new File(fileUploadTmpDir + "/" + uploadFileName);
            boolean fileExists = upFile.exists();

            if (!fileExists) {
                msger.ERR("Uploading failed", null);
                throw new IOException(
                        LocalizedText.encodeKey("ERR_READ_FILE_")
                                + upFile.getName());
            } else if (!upFile.canRead()) {
                throw new IOException(
                        LocalizedText.encodeKey("ERR_READ_FILE_")
                                + upFile.getName());
            }
            try {
                if (serverIp == null) {
                    serverIp = sessionMgr.getServerIp(request);
                }
                byte[] fileData = FileUtils.readFileToByteArray(upFile);
                SystemManager
                        .getFileEJB()
                        .writeFileToServer(
                                serverIp,
                                fileData,
                                FileUtil.makePathConsistant("tmp"
                                        + File.separator + uploadFileName),
                                4);
                SystemManager.getSystem(serverIp).uploadJksOnCluster(upFile,
                        password);
                uploadLogEvent(_user, account, request, upFile.getName());
                model.put("UPLOADED_JKS", true);
            } catch (Exception e) {
                msger.ERR("Keystore was tampered with, or password was incorrect",
                        e.getLocalizedMessage());
                uploadLogEventFailed(_user, account, request, upFile);
                fetchServerIp(request, model);
                model.put("UPLOADED_JKS", false);
                return new ModelAndView(
                        "redirect:/bridgegate/admin/servmgmt/clstr/upload", model);
            }
        }
        return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr",
                model);
    }

    public ModelAndView createCertView(HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException,
            UnknownHostException {
        Map model = new HashMap();
        model = fetchServerIp(request, model);

        String serverIp = sessionMgr.getServerIp(request);
        model.put("JKS_PATH",
                SystemManager.getSystem(serverIp).getJksPath());

        return new ModelAndView(createCertView, model);
    }

    public ModelAndView certMgrView(HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        User user = (User) sessionMgr.getUser(request);

        String serverIP = null;
        try {
            String filterKey = request.getParameter("filterValue");
            serverIP = (String) request.getAttribute("SERVER_IP");
            if (serverIP == null) {
                serverIP = request.getParameter("SERVER_IP");
            }
            if (serverIP == null) {
                serverIP = sessionMgr.getServerIp(request);
            } else {
                sessionMgr.setServerIp(request, serverIP);
            }

            model.put("SERVER_IP", serverIP);

            List<KeyStoreProperties> props = SystemManager.getSystem(serverIP)
                    .getKeyStoreCerts();
            if (StringUtils.isNotBlank(filterKey)) {
                props = props
                        .stream()
                        .filter(s -> s
                                .getKeyAlias()
                                .toUpperCase()
                                .contains(filterKey.toUpperCase()))
                        .collect(Collectors.toList());
                model.put("CERTIFICATE_MGR", props);
                model.put("filterKeyVal", filterKey);
            } else {
                model.put("CERTIFICATE_MGR", props);
            }
            // Count the # of expired certificates to be displayed on HTML pages
            int expiredListCount = props
                    .stream()
                    .filter(s -> null != s.expiredOrExpiring()
                            && s.expiredOrExpiring().equalsIgnoreCase(
                                    "expired")).collect(Collectors.toList())
                    .size();
            model.put("expiredListCount", expiredListCount);
            // Count the # of soon to be expired certificates to be displayed
            // on HTML pages
            int expiringListCount = props
                    .stream()
                    .filter(s -> null != s.expiredOrExpiring()
                            && s.expiredOrExpiring().equalsIgnoreCase(
                                    "expiring")).collect(Collectors.toList())
                    .size();
            model.put("expiringListCount", expiringListCount);
        } catch (Exception ex) {
            model.put("CERTIFICATE_MGR", new ArrayList<>());
            model.put("ERROR_MSG", ex.getMessage());
        }
        if (request.getParameter("UPLOADED_JKS") != null
                && Boolean.valueOf(request.getParameter("UPLOADED_JKS"))) {
            msger.INFO(
                    "Keystore uploaded or restored successfully. "
                            + "Please restart the Bridgegate Service to reload the current JKS.",
                    null);
        }
        addCertUserRights(request, model);

        model = fillinServerIdentificationForDisplay(serverIP, model);

        return new ModelAndView(certMgrView, model);

    }

    public ModelAndView certSubmit(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Map model = new HashMap();
        User _user = (User) sessionMgr.getUser(request);
        Enumeration<String> params = request.getParameterNames();

        while (params.hasMoreElements()) {
            String paramName = (String) params.nextElement();
            // Password values are masked in the log
            String paramValue = paramName.toLowerCase().contains("password")
                    ? "****" : request.getParameter(paramName);
            Log.info(getClass(),
                    "Parameter Name - " + paramName + ", Value - "
                            + paramValue);
        }
        Account account = new Account();

        ArrayList<Account> _accounts = (ArrayList) sessionMgr
                .getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account = _accounts.get(0);
        } else {
            account = new Account();
        }

        String fileUploadTmpDir = "";
        String password = null, keyPasword = null, certPassword = null;
        String selectedOption = null;
        String uploadFileName = null, secondFileName = null;
        String certificateChain = null;
        String certificateBody = null;
        String certPrivateKey = null;
        String alias = null;
        String serverIp = null;

        try {
            fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("tmp",
                    4);
        } catch (Throwable t) {
            // NOP
        }
        File tmpDir = new File(fileUploadTmpDir);

        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        UploadListener listener = new UploadListener(request, 0L);

        // Check that we have a file upload request
        if (ServletFileUpload.isMultipartContent(request)) {
            DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(
                    listener);
            factory.setRepository(tmpDir);

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            try {
                // Parse the request
                List items = upload.parseRequest(request);
                // Process the uploaded items
                Iterator iter = items.iterator();
                while (iter.hasNext()) {
                    FileItem item = (FileItem) iter.next();

                    if (item.isFormField()) {
                        String key = item.getFieldName();
                        String value = item.getString();
                        if (key.equalsIgnoreCase("password")) {
                            if (StringUtils.isNotBlank(value)) {
                                password = value;
                            }
                        }
                        if (key.equalsIgnoreCase("cert")) {
                            selectedOption = value;
                        }
                        if (key.equalsIgnoreCase("keyAlias")) {
                            alias = value;
                        }
                        if (key.equalsIgnoreCase("certificateChain")) {
                            certificateChain = value;
                        }
                        if (key.equalsIgnoreCase("certificateBody")) {
                            certificateBody = value;
                        }
                        if (key.equalsIgnoreCase("certPrivateKey")) {
                            certPrivateKey = value;
                        }
                        if (key.equalsIgnoreCase("certificateChain")) {
                            certificateChain = value;
                        }
                        if (key.equalsIgnoreCase("password4")) {
                            certPassword = value;
                        }
                        if (key.equalsIgnoreCase("password3")) {
                            keyPasword = value;
                        }
                        if (key.equalsIgnoreCase("SERVER_IP")) {
                            serverIp = value;
                            serverIp = sessionMgr.getServerIp(request);
                        }
                    } else {
                        if (StringUtils.isBlank(item.getName())) {
                            continue;
                        }
                        String fileName = FileUtil.getFileNameFromPath(item
                                .getName());
                        // A file with a name other than the first one is kept
                        // as the second file
                        File uploadedFile = null;
                        if (null != uploadFileName
                                && !uploadFileName.equalsIgnoreCase(fileName)) {
                            secondFileName = fileName;
                            uploadedFile = new File(fileUploadTmpDir + "/"
                                    + secondFileName);
                        } else {
                            uploadFileName = fileName;
                            uploadedFile = new File(fileUploadTmpDir + "/"
                                    + uploadFileName);
                        }

                        uploadedFile.deleteOnExit();
                        item.write(uploadedFile);
                    }
                }
            } catch (FileUploadException e) {
                Log.error(getClass(), e.getMessage(), e);
            } catch (Exception e) {
                Log.error(getClass(), e.getMessage(), e);
            }

            if (StringUtils.isNotBlank(certificateBody)) {
                return handleCopyAndPaste(request, model, certificateBody,
                        certPrivateKey, alias, serverIp, certificateChain);
            }

            boolean fileExists = false;
            File secondFile = null;
            File upFile;
            try {

                if (StringUtils.isBlank(uploadFileName)) {
                    msger.ERR("Select File Location", "Select File Location");
                    throw new IOException("Select File Location");
                } else {
                    upFile = new File(fileUploadTmpDir + "/" + uploadFileName);
                    fileExists = upFile.exists();

                }

                if (!fileExists) {
                    msger.ERR("File upload failed", null);
                    throw new IOException(LocalizedText
                            .encodeKey("ERR_READ_FILE_") + upFile.getName());
                } else if (!upFile.canRead()) {
                    throw new IOException(
                            LocalizedText.encodeKey("ERR_READ_FILE_")
                                    + upFile.getName());
                }
            } catch (Exception e1) {
                fetchServerIp(request, model);
                return new ModelAndView(addCertView, model);
            }
            try {
                byte[] fileData = FileUtils.readFileToByteArray(upFile);
                SystemManager
                        .getFileEJB()
                        .writeFileToServer(
                                serverIp,
                                fileData,
                                FileUtil.makePathConsistant("tmp"
                                        + File.separator + uploadFileName),
                                4);
                // Copy the second file to the server's tmp as well
                if (StringUtils.isNotBlank(secondFileName)) {
                    secondFile = new File(fileUploadTmpDir + "/"
                            + secondFileName);
                    byte[] fileData1 = FileUtils.readFileToByteArray(secondFile);
                    SystemManager
                            .getFileEJB()
                            .writeFileToServer(
                                    serverIp,
                                    fileData1,
                                    FileUtil.makePathConsistant("tmp"
                                            + File.separator + secondFileName),
                                    4);
                }

                if (StringUtils.isNotBlank(secondFileName)) {
                	Map<String, String> inputs = new HashMap<String, String>();
					inputs.put("alias", alias);
					inputs.put("crtFilePath", upFile.getPath());
					inputs.put("keyFilePath", secondFile.getPath());
					inputs.put("certPassword", certPassword);
					inputs.put("keyPasword", keyPasword);
					Map<String, Object> updateStatus = SystemManager
							.getSystem(serverIp).uploadCrtCpmOrKey(inputs);
					if (updateStatus.containsKey("exception")) {
						throw new Exception((String) updateStatus.get("exception"));
					}
                } else if(StringUtils.isNotBlank(selectedOption)) {
                	handleCertUpload(password, selectedOption, alias, serverIp,
							upFile);
                }
                addLogEvent(_user, account, request, upFile);

            } catch (Exception e) {
                String err = "";
                if (null != e.getCause()
                        && null != e.getCause().getMessage()) {
                    err = e.getCause().getMessage();
                    err = TextUtil
                            .replaceString(
                                    err,
                                    "java.security.cert.CertificateException: Unable to initialize",
                                    "");
                    err = TextUtil.replaceString(err,
                            "Unable to initialize, java.io.IOException:", "");
                    err = TextUtil.replaceString(err, ",", "");
                } else {
                    err = e.getMessage();
                }
                if (selectedOption.equalsIgnoreCase("jks")
                        || selectedOption.equalsIgnoreCase("p12")) {
                    msger.ERR("Keystore was tampered with, or password was incorrect:" + err,
                            e.getLocalizedMessage());
                } else {
                    msger.ERR(
                            "Could not load certificate. Please verify the certificate is in the correct format: "
                                    + err, e.getLocalizedMessage());
                }
                addLogEventFailed(_user, account, request, upFile);
                fetchServerIp(request, model);
                return new ModelAndView(addCertView, model);
            }
        }
        return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr",
                model);
    }

    private ModelAndView handleCopyAndPaste(HttpServletRequest request,
            Map model, String certificateBody, String certPrivateKey,
            String alias, String serverIp, String certificateChain)
            throws Exception {
        Map<String, String> inputs = new HashMap<String, String>();
        BridgeGateController bc = BridgeGateController.getInstance();

        SystemManager
                .getFileEJB()
                .writeFileToServer(
                        serverIp,
                        certificateBody.getBytes(),
                        FileUtil.makePathConsistant("tmp" + File.separator
                                + "certificateBody"), 4);
        if (StringUtils.isNotBlank(certPrivateKey)) {
            SystemManager
                    .getFileEJB()
                    .writeFileToServer(
                            serverIp,
                            certPrivateKey.getBytes(),
                            FileUtil.makePathConsistant("tmp" + File.separator
                                    + "certPrivateKey"), 4);
            inputs.put(
                    "certPrivateKey",
                    FileUtil.makePathConsistant(bc.getBridgeGateRootDir()
                            + File.separator + "tmp" + File.separator
                            + "certPrivateKey"));
        }
        if (StringUtils.isNotBlank(certificateChain)) {
            SystemManager
                    .getFileEJB()
                    .writeFileToServer(
                            serverIp,
                            certificateChain.getBytes(),
                            FileUtil.makePathConsistant("tmp" + File.separator
                                    + "certificateChain"), 4);
            inputs.put(
                    "certificateChain",
                    FileUtil.makePathConsistant(bc.getBridgeGateRootDir()
                            + File.separator + "tmp" + File.separator
                            + "certificateChain"));
        }
        inputs.put(
                "certificateBody",
                FileUtil.makePathConsistant(bc.getBridgeGateRootDir()
                        + File.separator + "tmp" + File.separator
                        + "certificateBody"));
        inputs.put("password", bc.getKeystorePassword());
        inputs.put("alias", alias);
        try {

            Map<String, Object> updateStatus = SystemManager
                    .getSystem(serverIp).updatePEMAndPrivateKey(inputs);
            if (updateStatus.containsKey("exception")) {
                throw new Exception((String) updateStatus.get("exception"));
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            msger.ERR("Could not load certificate: " + e1.getMessage(),
                    e1.getLocalizedMessage());
            fetchServerIp(request, model);
            return new ModelAndView(addCertView, model);
        }
        return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr",
                model);
    }

    /**
     * Adds an uploaded certificate or keystore file to the keystore of the
     * given server, according to the selected upload format. Throws when the
     * server reports an exception or the password is not valid.
     */
    private void handleCertUpload(String password, String selectedOption,
            String alias, String serverIp, File upFile) throws UnknownHostException, Exception {
     
        // Chooses how the uploaded file is added by the upload format, compared without regard to
        // case. "base64" handles .cer files and PEM files, "base" and "p12" validate the file as a
        // PKCS#12 store first, "jks" merges a whole keystore, and any other value falls back to a
        // plain certificate upload under the given alias.
        if (selectedOption.equalsIgnoreCase("base64")) {
            Map<String, String> inputs = new HashMap<String, String>();
            inputs.put("alias", alias);
            inputs.put("inputFilePath", upFile.getPath());
            inputs.put("dstPassword", password);
            // Only a ".cer" extension, in any case, goes to the CER/DER path. Every other
            // extension, including none, is sent to the PEM and private key path.
            if (FilenameUtils.getExtension(upFile.getPath()).equalsIgnoreCase(
                    "cer")) {
                Map<String, Object> updateStatus = SystemManager.getSystem(serverIp)
                        .uploadCerOrDerToKS(inputs);
                // The server reports failure through an "exception" key in the returned map rather
                // than by throwing. The key's presence alone fails the upload, and its value
                // becomes the message.
                if (updateStatus.containsKey("exception")) {
                    throw new Exception((String) updateStatus.get("exception"));
                }
            } else {
                // PEM uploads are flagged as possibly holding several entries, so a file with a
                // chain or with both a key and certificates is not cut to its first entry.
                inputs.put("multipleEntries", "true");
                Map<String, Object> updateStatus = SystemManager.getSystem(serverIp)
                        .updatePEMAndPrivateKey(inputs);
                if (updateStatus.containsKey("exception")) {
                    throw new Exception((String) updateStatus.get("exception"));
                }
            }
        } else if (selectedOption.equalsIgnoreCase("base")) {
            Map<String, String> inputs = new HashMap<String, String>();
            inputs.put("alias", alias);
            inputs.put("crtFilePath", upFile.getPath());
            inputs.put("srcstorepass", password);
            // The same uploaded file serves as both the certificate and the key source, and the
            // one password is passed as both source and destination store password.
            inputs.put("keyFilePath", upFile.getPath());
            inputs.put("deststorepass", password);
            Map<String, Object> validatePk12 = SystemManager.getSystem(serverIp)
                    .validatePK12File(upFile.getPath(), password);
            // This is read before the null check below, so a null map fails here. A missing
            // "validPassword" entry makes the unboxing at the password check throw a
            // NullPointerException.
            Boolean validPassword = (Boolean) validatePk12.get("validPassword");
            String keyAliases = "";
            try {
                if (validatePk12 != null
                        && validatePk12.get("keyAliases") != null) {
                    ArrayList<String> keyAliasList = (ArrayList<String>) validatePk12
                            .get("keyAliases");
                    for (String keyAlias : keyAliasList) {
                        try {
                            if (!keyAliases.isEmpty()) {
                                // Aliases are joined with the 0x1f unit separator character rather
                                // than a comma, so an alias holding commas or spaces stays whole.
                                // For example, aliases "a" and "b" become "a", then 0x1f, then
                                // "b", and a single alias gets no separator.
                                keyAliases += (char) 0x1f;
                            }
                            keyAliases += keyAlias;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Set in finally so that "keyAliases" is always present, even as an empty string
                // when the store lists no key aliases or reading them fails.
                inputs.put("keyAliases", keyAliases);
            }
            // The password check comes after the aliases are collected but before anything is
            // written to the keystore. A store that fails validation is never uploaded, and the
            // server's own message is rethrown.
            if (!validPassword) {
                String exception = (String) validatePk12.get("exception");
                throw new Exception(exception);
            }
            SystemManager.getSystem(serverIp).uploadCrtCpmOrKey(inputs);
        } else if (selectedOption.equalsIgnoreCase("p12")) {
            Map<String, String> inputs = new HashMap<String, String>();
            // Unlike "base", this path sends only the source store and its password. The
            // destination keystore is left to the server call.
            inputs.put("srcStorePass", password);
            inputs.put("srcKs", upFile.getPath());
            Map<String, Object> validatePk12 = SystemManager.getSystem(serverIp)
                    .validatePK12File(upFile.getPath(), password);
            Boolean validPassword = (Boolean) validatePk12.get("validPassword");
            String keyAliases = "";
            try {
                if (validatePk12 != null
                        && validatePk12.get("keyAliases") != null) {
                    ArrayList<String> keyAliasList = (ArrayList<String>) validatePk12
                            .get("keyAliases");
                    for (String keyAlias : keyAliasList) {
                        try {
                            if (!keyAliases.isEmpty()) {
                                keyAliases += (char) 0x1f;
                            }
                            keyAliases += keyAlias;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // As in the "base" path, "keyAliases" is always set, possibly empty, before the
                // password check.
                inputs.put("keyAliases", keyAliases);
            }
            // This is the same gate as for "base": a PKCS#12 or PFX file is merged into the JKS
            // only when its password validates.
            if (!validPassword) {
                String exception = (String) validatePk12.get("exception");
                throw new Exception(exception);
            }
            SystemManager.getSystem(serverIp).addPFXorPC12ToJks(inputs);

        } else if (selectedOption.equalsIgnoreCase("jks")) {
            // The uploaded File object itself is passed here, where the other branches pass only
            // its path.
            SystemManager.getSystem(serverIp).addJksOnCluster(upFile, password);
        } else {
            SystemManager.getSystem(serverIp).uploadCertToKeystoreOnCluster(
                    upFile.getPath(), alias);
        }
    }

    /**
     * Add All Certificates Logger
     */
    private void addLogEvent(User user, Account account,
            HttpServletRequest request, File upFile) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        // The user's id is read before the null check on the next lines, so a null user fails
        // here. The "UNKNOWN" fallback below can therefore never take effect.
        userEvent.setUserId(user.getId());
        userEvent.setType("ADD_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "ADD_CERT_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());
        // The file name placeholder is filled only when the name is not blank. With a blank name
        // the message keeps one unfilled placeholder.
        if (StringUtils.isNotBlank(upFile.getName())) {
            dt.setNextPlaceHolder(upFile.getName());
        }
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Add Failed Certificates Logger
     */
    private void addLogEventFailed(User user, Account account,
            HttpServletRequest request, File upFile) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("ADD_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "ADD_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());
        if (StringUtils.isNotBlank(upFile.getName())) {
            dt.setNextPlaceHolder(upFile.getName());
        }
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Post handler for CertJksCreate page. Creates a new JKS on the cluster.
     * 
     * @return ModelAndView
     * @throws Exception
     */
    public ModelAndView createSubmit(HttpServletRequest request,
            HttpServletResponse response, CreateJKSData data) throws Exception {
        // The model is shared by the success redirect and the error view, and fetchServerIp fills
        // it in both cases.
        Map model = new HashMap();

        // get the user and the account
        User _user = (User) sessionMgr.getUser(request);
        Account account = new Account();
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
                .getAccountRefs(request);
        // An account is taken from the session only when exactly one is linked. With zero or
        // several, an empty Account is used, so the log event carries its account id.
        if ((_accounts != null) && (_accounts.size() == 1)) {
            account = _accounts.get(0);
        } else {
            account = new Account();
        }
        // The JKS is created at the path chosen as the new file path, which is copied into the
        // file location before the cluster call.
        data.setFileLocation(data.getNewFilePath());
        try {
            String serverIp = sessionMgr.getServerIp(request);
            SystemManager.getSystem(serverIp).createJksOnCluster(data);
            createLogEvent(_user, account, request, data);
            fetchServerIp(request, model);
        } catch (IOException e) {
            msger.ERR("JKS creation failed", e.getLocalizedMessage());
            createLogEventFailed(_user, account, request, data);
            fetchServerIp(request, model);
            return new ModelAndView(createCertView, model);
        }

        // Success redirects to the certificate manager page instead of rendering a view, so a
        // browser refresh does not submit the creation again.
        return new ModelAndView(
                "redirect:/bridgegate/admin/servmgmt/clstr/certmgr", model);
    }

    /**
     * Create Log Event, assigned to user that started action and account with
     * which the user initially signed on.
     */
    private void createLogEvent(User user, Account account,
            HttpServletRequest request, CreateJKSData data) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("CREATE_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "CREATE_CERT_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        // The key alias is the third placeholder in the localized message, after the user name and
        // the "address/host" pair.
        dt.setNextPlaceHolder(data.getKeyAlias());
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Create Failed Log Event, assigned to user that started action and account
     * with which the user initially signed on.
     */
    private void createLogEventFailed(User user, Account account,
            HttpServletRequest request, CreateJKSData data) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("CREATE_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "CREATE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        dt.setNextPlaceHolder(data.getKeyAlias());
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Restore Log Event, assigned to user that started action and account with
     * which the user initially signed on.
     */
    private void restoreLogEvent(User user, Account account,
            HttpServletRequest request, String fileName) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("RESTORE_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "RESTORE_CERT_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        dt.setNextPlaceHolder(fileName);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Restore Failed Log Event, assigned to user that started action and
     * account with which the user initially signed on.
     */
    private void restoreLogEventFailed(User user, Account account,
            HttpServletRequest request, String fileName) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("RESTORE_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "RESTORE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        dt.setNextPlaceHolder(fileName);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Upload Log Event, assigned to user that started action and account with
     * which the user initially signed on.
     */
    private void uploadLogEvent(User user, Account account,
            HttpServletRequest request, String fileName) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("UPLOAD_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "UPLOAD_CERT_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN"); // add user info
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        dt.setNextPlaceHolder(fileName);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }

    /**
     * Upload Failed Log Event, assigned to user that started action and account
     * with which the user initially signed on.
     */
    private void uploadLogEventFailed(User user, Account account,
            HttpServletRequest request, File upFile) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("UPLOAD_CERTIFICATES_LOG");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
                "UPLOAD_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
        dt.setNextPlaceHolder(request.getRemoteAddr() + "/"
                + request.getRemoteHost());// add request info
        if (StringUtils.isNotBlank(upFile.getName())) {
            dt.setNextPlaceHolder(upFile.getName());
        }
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }


    /**
     * Handler for the TradingPartnerWiz page.
     * 
     * @return ModelAndView
     * @throws CommandExecutionException
     */
    public ModelAndView tpView(HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();

        User _sessionUser = (User) sessionMgr.getUser(request);

        Account _account = null;

        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
                .getAccountRefs(request);
        // This uses the same single-account rule as createSubmit: with zero or several accounts an
        // empty Account is used, and its id is what filters the trading partner rows below.
        if ((_accounts != null) && (_accounts.size() == 1)) {
            _account = _accounts.get(0);
        } else {
            _account = new Account();
        }

        ArrayList<TradingPartnerInfo> accountTPIList = null;

        ArrayList<String> accTradingPartners = new ArrayList<String>();
        accTradingPartners = groupService.getAccTradingPartners(_sessionUser,
                _account, "", LocaleContextHolder.getLocale());

        String actionMode = ServletRequestUtils.getStringParameter(request,
                "actionMode", "");

        String selecteditem = ServletRequestUtils.getStringParameter(request,
                "selecteditem", null);

        String selectedtab = ServletRequestUtils.getStringParameter(request,
                "selectedtab", null);
        // the selected tab kept in the session wins over the request parameter

        HttpSession sess = request.getSession(false);

        if (sess != null) {
            if (sess.getAttribute("selectedtab") != null) {
                selectedtab = (String) sess.getAttribute("selectedtab");
            }
        }

        TradingPartnerPersister tp = TradingPartnerPersister.getInstance();

        // The rows come from the first match in this order: the explicitly selected trading
        // partner, then the first partner of the account, then the group service's full list.
        if (StringUtils.isNotBlank(selecteditem)) {
            accountTPIList = tp.getTradingPartnerListById(selecteditem.trim());
        } else if (CollectionUtils.isNotEmpty(accTradingPartners)) {
            accountTPIList = tp.getTradingPartnerListById(accTradingPartners
                    .get(0));
        } else {
            accountTPIList = groupService.getAccTPIList(_sessionUser,
                    _account, LocaleContextHolder.getLocale());
        }

        // View saved trading partner field key-value pairs for
        // trading partner.
        if (CollectionUtils.isNotEmpty(accTradingPartners)
                && StringUtils.isNotBlank(selectedtab)) {
            if (selectedtab.equalsIgnoreCase("TPKEYS")
                    || actionMode.equalsIgnoreCase("deletetp")) {
                accountTPIList = tp.getTradingPartnerListById(accTradingPartners
                        .get(0));
            }
        }

        ArrayList<TradingPartnerInfo> tpList = new ArrayList<TradingPartnerInfo>();

        // A null list from the lookups would fail here, since only an empty list is allowed for.
        if (accountTPIList.size() > 0) {
            String accountId = _account.getAccountId();
            // Only rows whose account id matches the current account, ignoring case, are kept. A
            // row with a null account id throws here.
            accountTPIList = (ArrayList<TradingPartnerInfo>) accountTPIList
                    .stream()
                    .filter(p -> p.getAccountId().equalsIgnoreCase(accountId))
                    .collect(Collectors.toList());

            for (TradingPartnerInfo tpItem : accountTPIList) {

                // Keeps the first row for each field key and drops later duplicates. The key list
                // is rebuilt for every row, so the cost grows quadratically with the number of
                // rows.
                List<String> fieldKeys = tpList
                        .stream()
                        .map(TradingPartnerInfo::getFieldKey)
                        .collect(Collectors.toList());

                if (!fieldKeys.contains(tpItem.getFieldKey())) {
                    tpList.add(tpItem);
                }
            }
        }
        if (!CollectionUtils.isEmpty(tpList)) {
            // The rows are sorted by field key in natural String order, which is case-sensitive,
            // so "B" sorts before "a".
            Comparator<TradingPartnerInfo> c = (s1, s2) -> s1.getFieldKey()
                    .compareTo(s2.getFieldKey());
            tpList.sort(c);
        }

        ArrayList<TradingPartnerInfo> distTPKeys = new ArrayList<TradingPartnerInfo>();
        List<HashMap<String, List<String>>> distinctTradingPartnerKeysAndSearchableForAccountName = Lists
                .newArrayList();

        try {
            String accntId = _account.getAccountId();
            distinctTradingPartnerKeysAndSearchableForAccountName = groupService
                    .getDistinctTradingPartnerKeysAndSearchableForAccountName(
                            _sessionUser, _account,
                            LocaleContextHolder.getLocale());
            for (Map<String, List<String>> mp : distinctTradingPartnerKeysAndSearchableForAccountName) {
                for (String key : mp.keySet()) {
                    try {
                        List<String> l = mp.get(key);
                        // Each key maps to a list whose first two entries are "Y" or other flags,
                        // compared without regard to case, for the two boolean columns. A list
                        // shorter than two entries throws, is logged at debug level, and only that
                        // key is skipped.
                        TradingPartnerInfo tpi = new TradingPartnerInfo(accntId,
                                key, "", "", "Y".equalsIgnoreCase(l.get(0)),
                                "Y".equalsIgnoreCase(l.get(1)));
                        if (tpi != null) {
                            distTPKeys.add(tpi);
                        }
                    } catch (Exception ex) {
                        Log.debug(this.getClass(),
                                " error getting distinctTradingPartnerKeysAndSearchableForAccountName: "
                                        + ex.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // If fetching the keys fails at all, the keys column is reset to empty rather than
            // left with partly built content.
            distTPKeys = new ArrayList<TradingPartnerInfo>();
        }

        model.put("TRADE_PARTNER_KEYS", distTPKeys);

        model.put("TRADE_PARTNER_VALS", tpList);

        // The same partner list is exposed under two model keys, and the page may read either one.
        model.put("TRADE_PARTNER", accTradingPartners);

        model.put("accTradingPartners", accTradingPartners);

        if (StringUtils.isNotBlank(selectedtab)) {
            model.put("selectedtab", selectedtab);
        } else {
            // With no selected tab from the request or the session, the page opens on the
            // create-new trading partner tab.
            model.put("selectedtab", tabNamesMap.get("CREATENEWTP"));
        }

        if ((selecteditem != null) && (selecteditem.trim().length() > 0)) {
            model.put("selecteditem", selecteditem);

        } else {
            // With no selected item, the values list is replaced with an empty one, even if it was
            // filled from the account's first partner above.
            model.put("selecteditem", "NA");
            model.put("TRADE_PARTNER_VALS", new ArrayList<TradingPartnerInfo>());
        }

        addUserRights(request, model);

        return new ModelAndView(tpView, model);

    }

    /**
     * Add user rights for the trading partner page. Rights are
     * determined based on session such as {ADMIN_RIGHTS}=admin,
     * {TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY}=modifyValue,
     * {TRADING_PARTNER_RIGHTS_VIEW_ONLY}=viewOnly or
     * {TRADING_PARTNER_RIGHTS}=modify
     */
    private void addUserRights(HttpServletRequest request, Map model) {
        User _user = (User) sessionMgr.getUser(request);
        if (null != _user) {
            // The checks run from highest to lowest right and stop at the first match, so a user
            // with several rights gets only the strongest one. A user with none of these rights,
            // or with no session user, gets no "userperm" entry.
            if (_user.hasRight("ADMIN_RIGHTS"))
                model.put("userperm", "admin");
            else if (_user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY"))
                model.put("userperm", "modifyValue");
            else if (_user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY"))
                model.put("userperm", "viewOnly");
            else if (_user.hasRight("TRADING_PARTNER_RIGHTS"))
                model.put("userperm", "modify");
        }
    }

    /**
     * Add user rights for the certificate manager pages. Rights are
     * determined based on session such as
     * {ADMIN_RIGHTS}=admin, {CERT_MGR_RIGHTS}=modify, {CERT_MGR_RIGHTS_ADD}=add,
     * {CERT_MGR_RIGHTS_DELETE}=delete or {CERT_MGR_RIGHTS_VIEW}=view
     */
    private void addCertUserRights(HttpServletRequest request, Map model) {
        User _user = (User) sessionMgr.getUser(request);
        if (null != _user) {
            // Same rule as above: full certificate manager rights come before the narrower add,
            // delete and view rights, and the first match wins.
            if (_user.hasRight("ADMIN_RIGHTS"))
                model.put("userperm", "admin");
            else if (_user.hasRight("CERT_MGR_RIGHTS"))
                model.put("userperm", "modify");
            else if (_user.hasRight("CERT_MGR_RIGHTS_ADD"))
                model.put("userperm", "add");
            else if (_user.hasRight("CERT_MGR_RIGHTS_DELETE"))
                model.put("userperm", "delete");
            else if (_user.hasRight("CERT_MGR_RIGHTS_VIEW"))
                model.put("userperm", "view");
        }
    }

    /**
     * Add user rights for the server configuration pages. Rights are
     * determined based on session such as {ADMIN_RIGHTS}=admin,
     * {SERVER_CONFIG_RIGHTS}=modify or {SERVER_CONFIG_RIGHTS_VIEW}=view
     */
    private void addServerConfigRights(HttpServletRequest request, Map model) {
        User _user = (User) sessionMgr.getUser(request);
        if (null != _user) {
            if (_user.hasRight("ADMIN_RIGHTS"))
                model.put("userperm", "admin");
            else if (_user.hasRight("SERVER_CONFIG_RIGHTS"))
                model.put("userperm", "modify");
            else if (_user.hasRight("SERVER_CONFIG_RIGHTS_VIEW"))
                model.put("userperm", "view");
        }
    }

    public ModelAndView tpSubmit(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException {
        Map model = new HashMap();

        User _sessionUser = (User) sessionMgr.getUser(request);
        model.put("_sessionUser", _sessionUser);

        request.setAttribute("_sessionUser", _sessionUser);
        String accountName = "";
        Account account = new Account();
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            accountName = _accounts.get(0).getAccountName();
            account = _accounts.get(0);
        } else {
            accountName = "ALL";
            account = new Account();
        }

        String actionMode = ServletRequestUtils.getStringParameter(request, "mode", null);

        String ajaxmode = ServletRequestUtils.getStringParameter(request, "ajaxmode", null);

        String importpartnermode = ServletRequestUtils.getStringParameter(request, "importpartnermode", null);
        if (importpartnermode == null && (request.getAttribute("importpartnermode") != null)) {
            importpartnermode = String.valueOf(request.getAttribute("importpartnermode"));
        } else {
            if (ServletFileUpload.isMultipartContent(request)) {
                importpartnermode = "importpartnermode";
            }
        }

        try {
            String tpSearch = ServletRequestUtils.getStringParameter(request, "search", null);
            if (tpSearch == null && (request.getAttribute("search") != null)) {
                tpSearch = (String) request.getAttribute("search");
            }

            if (tpSearch != null && !tpSearch.isEmpty()) {
                HttpSession sess = request.getSession(true);
                if (sess != null) {
                    sess.setAttribute("TPSEARCH", tpSearch);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String tpSearchBtn = ServletRequestUtils.getStringParameter(request, "find", null);
            if (tpSearchBtn == null && (request.getAttribute("find") != null)) {
                tpSearchBtn = (String) request.getAttribute("find");
            }

            if (tpSearchBtn != null && !tpSearchBtn.isEmpty()) {
                HttpSession sess = request.getSession(true);
                if (sess != null) {
                    sess.setAttribute("TPSEARCHBTN", tpSearchBtn);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if ("ajaxSetSelectedtab".equalsIgnoreCase(ajaxmode)) {
                try {
                    String selectedtab = ServletRequestUtils.getStringParameter(request, "selectedtab", null);

                    if (selectedtab != null && !selectedtab.isEmpty()) {
                        HttpSession sess = request.getSession(true);
                        if (sess != null) {
                            sess.setAttribute("selectedtab", selectedtab);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    Response result = null;
                    result = new Response(200, model);

                    response.setContentType("application/json");
                    response.setStatus(result.getResultCode());
                    new ObjectMapper().writeValue(response.getWriter(), result.getModel());
                    return null;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    return null;
                }
            } else if ("ajaxExportTP".equalsIgnoreCase(ajaxmode)) {
                try {
                    Map jsonModel = new HashMap();

                    StringBuilder sb = new StringBuilder();

                    try {
                        List<TradingPartnerInfo> accountTPIList = Lists.newArrayList();

                        String filename = account.getAccountName() + "_tp_download.csv";
                        account = TradingPartnerPersister.getInstance().getTradingPartnerInfo(account);
                        if (account != null) {
                            accountTPIList = account.getTradingPartnerInfoList();
                            jsonModel.put("FILENAME", filename);

                            if (accountTPIList != null && !accountTPIList.isEmpty()) {
                                TradingPartnerInfo tpiOrig, tpi;
                                String fieldKey;
                                String fieldValue;
                                sb.append("account,trading_partner,field_key,field_value");

                                for (int idx = 0; idx < accountTPIList.size(); idx++) {
                                    try {
                                        tpiOrig = accountTPIList.get(idx);
                                        if (tpiOrig != null) {
                                            List<TradingPartnerInfo> tps = tpiOrig.getTradingPartnerInfoList();
                                            // info: sort the tps
                                            Collections.sort(tps, new BeanComparator("fieldKey"));

                                            for (int i = 0; i < tps.size(); i++) {
                                                try {
                                                    tpi = tps.get(i);
                                                    if (tpi != null) {
                                                        fieldKey = tpi.getFieldKey();
                                                        fieldValue = tpi.getFieldValue();
                                                        if (fieldKey != null) {
                                                            sb.append("\n");
                                                            sb.append(
                                                                    account.getAccountName() + "," +
                                                                            tpi.getTradingPartnerId() + "," +
                                                                            fieldKey + "," +
                                                                            (fieldValue != null ? fieldValue : "")
                                                            );
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                sb.append("\n");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        jsonModel.put("DOWNLOADCSV", sb.toString());
                    }

                    Response result = null;
                    result = new Response(200, jsonModel);

                    response.setContentType("application/json");
                    response.setStatus(result.getResultCode());
                    new ObjectMapper().writeValue(response.getWriter(), result.getModel());
                    return null;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    return null;
                }
            } else if ("importpartnermode".equalsIgnoreCase(importpartnermode)) {
                Map<TradingPartnerInfo, String> skippedRows = Maps.newLinkedHashMap();

                String fileUploadTmpDir = "";
                try {
                    fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("tmp", 4);
                } catch (Throwable e1) {
                }
                File tmpDir = new File(fileUploadTmpDir);
                String uploadFileName = "";
                Map<String, Account> accntMap = Maps.newHashMap();

                final UploadListener listener = new UploadListener(request, 0L);

                if (ServletFileUpload.isMultipartContent(request)) {
                    String accntName = null;
                    String accntId = null;
                    DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);

                    // Set factory constraints
                    factory.setRepository(tmpDir);

                    // Create a new file upload handler
                    ServletFileUpload upload = new ServletFileUpload(factory);

                    try {
                        ByteArrayOutputStream baos = null;
                        // Parse the request
                        List items = upload.parseRequest(request);
                        Iterator iter = items.iterator();
                        FileItem item = null;

                        while (iter.hasNext()) {
                            try {
                                item = (FileItem) iter.next();
                                if (item.isFormField()) {
                                } else {
                                    baos = new ByteArrayOutputStream();
                                    item.getInputStream().transferTo(baos);
                                    break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        List<String> addedTPNames = Lists.newArrayList();

                        List<TradingPartnerInfo> tpInfoList = Lists.newLinkedList();
                        if (baos != null) {
                            String data = baos.toString();
                            List<String> uploadList = Arrays.asList(data.split("\\r?\\n"));
                            if (uploadList != null && !uploadList.isEmpty() &&
                                    uploadList.get(0).startsWith("account,trading_partner,field_key,field_value")) {
                                for (String s : uploadList) {
                                    try {
                                        if (s != null && !s.isEmpty() &&
                                                !s.startsWith("account,trading_partner,field_key,field_value")) {
                                            String[] tpInfo = null;
                                            if (s.endsWith("\r")) {
                                                s = s.substring(0, s.length() - "\r".length());
                                            }
                                            if (s.endsWith("\n")) {
                                                s = s.substring(0, s.length() - "\n".length());
                                            }

                                            // parse record here
                                            try {
                                                com.norsalor.bridgegate.Record r = null;
                                                ArrayList<TemplateItem> l = Lists.newArrayList();
                                                r = new com.norsalor.bridgegate.Record();
                                                String[] flds = {"account", "trading_partner", "field_key", "field_value"};
                                                for (String nm : flds) {
                                                    Field f = new Field();
                                                    f.setName("account");
                                                    ((List) l).add(f);
                                                }
                                                r.setFieldList(l);

                                                parseRecord(r, s);

                                                List<String> fieldList = (List) r.getFieldList().stream().filter(obj -> (Object) obj instanceof Field).map(obj -> (Field) (Object) obj).map(Field::getValue).collect(Collectors.toList());
                                                tpInfo = fieldList.toArray(new String[]{});
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }

                                            TradingPartnerInfo newTpInfo = new TradingPartnerInfo();

                                            if (tpInfo != null && tpInfo.length > 0) {
                                                accntName = tpInfo[0];
                                                accntId = "" + AdminPersister.getAccountIdByName(accntName);

                                                newTpInfo.setAccountName(accntName);
                                                newTpInfo.setAccountId(accntId);

                                                if (!accntMap.containsKey(accntName)) {
                                                    Account tpAccount = AdminPersister.getInstance().getAccountByName(accntName);
                                                    if (!"0".equalsIgnoreCase(newTpInfo.getAccountId()) &&
                                                            (newTpInfo.getAccountName() == null ||
                                                                    newTpInfo.getAccountName().isEmpty() ||
                                                                    accntMap.containsKey(newTpInfo.getAccountName()))) {
                                                        tpAccount = TradingPartnerPersister.getInstance().getTradingPartnerInfo(tpAccount);
                                                    }

                                                    accntMap.putIfAbsent(accntName, tpAccount);
                                                }
                                            }

                                            if (tpInfo != null && tpInfo.length > 1) {
                                                newTpInfo.setTradingPartnerId(tpInfo[1]);
                                            }
                                            if (tpInfo != null && tpInfo.length > 2) {
                                                newTpInfo.setFieldKey(tpInfo[2]);
                                            }
                                            if (tpInfo != null && tpInfo.length > 3) {
                                                newTpInfo.setFieldValue(tpInfo[3]);
                                            }

                                            tpInfoList.add(newTpInfo);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                if (tpInfoList != null && !tpInfoList.isEmpty()) {
                                    TradingPartnerInfo accntInnerTPI = null;
                                    boolean success = false;
                                    ArrayList<String> variables = null;
                                    Tuple2<Boolean, String> isValidTPI = null;
                                    try {
                                        for (TradingPartnerInfo tpi : tpInfoList) {
                                            if (!"0".equalsIgnoreCase(tpi.getAccountId()) &&
                                                    (tpi.getAccountName() == null ||
                                                            tpi.getAccountName().isEmpty() ||
                                                            accntMap.containsKey(tpi.getAccountName()))) {
                                                Account dbAccount = accntMap.get(tpi.getAccountName());
                                                if (dbAccount != null) {
                                                    isValidTPI = isValidTPI(tpi);
                                                    if (isValidTPI == null || !(Boolean) isValidTPI.getFirst()) {
                                                        if (tpi.getTradingPartnerId() != null && !tpi.getTradingPartnerId().isEmpty() &&
                                                                dbAccount.getTradingPartnerInfoById(tpi.getTradingPartnerId()) == null) {
                                                            try {
                                                                success = TradingPartnerPersister.getInstance().createNewTradingPartner(tpi.getTradingPartnerId(), tpi.getAccountName(), _sessionUser.getUserName());
                                                                if (success) {
                                                                    addedTPNames.add(tpi.getTradingPartnerId());
                                                                    try {
                                                                        Account tpAccount = AdminPersister.getInstance().getAccountByName(tpi.getAccountName());
                                                                        tpAccount = TradingPartnerPersister.getInstance().getTradingPartnerInfo(tpAccount);
                                                                        accntMap.replace(tpi.getAccountName(), tpAccount);
                                                                        dbAccount = accntMap.get(tpi.getAccountName());
                                                                    } catch (Exception ex) {
                                                                        Log.debug(this.getClass(), "Error: " + ex.getMessage(), ex);
                                                                    }

                                                                    // modify for eventlogger
                                                                    variables = new ArrayList<>();
                                                                    variables.add(tpi.getTradingPartnerId());

                                                                    groupService.logUserEvent(dbAccount, null, _sessionUser, "TRADING_PARTNER_ADDED_HISTORY", request, LocaleContextHolder.getLocale(), variables);

                                                                    // add keys
                                                                    try {
                                                                        dbAccount = TradingPartnerPersister.getInstance().getTradingPartnerInfo(dbAccount);
                                                                        if (dbAccount != null) {
                                                                            accntInnerTPI = dbAccount.getTradingPartnerInfoById(tpi.getTradingPartnerId());
                                                                            if (accntInnerTPI != null && accntInnerTPI.getTradingPartnerInfoMap().containsKey(tpi.getFieldKey())) {
                                                                                success = TradingPartnerPersister.getInstance().updateValueForSpecificTradingPartnerKey(tpi.getFieldKey(), tpi.getFieldValue(), tpi.getTradingPartnerId(), tpi.getAccountName());
                                                                                if (success) {
                                                                                    // modify for eventlogger
                                                                                    variables = new ArrayList<>();
                                                                                    variables.add(tpi.getFieldKey());
                                                                                    variables.add("VALUE");
                                                                                    variables.add(accntInnerTPI.getFieldValue());
                                                                                    variables.add(tpi.getFieldValue());
                                                                                    variables.add(tpi.getAccountName());
                                                                                    variables.add(tpi.getTradingPartnerId());

                                                                                    groupService.logUserEvent(dbAccount, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                                                                                }
                                                                            } else {
                                                                                skippedRows.put(tpi, "TP Key not found on server");
                                                                            }
                                                                        }
                                                                    } catch (Throwable th) {
                                                                        Log.debug(this.getClass(), "unable to write Trading Partner Add userevent entry. error: " + th.getMessage());
                                                                    }
                                                                }
                                                            } catch (Throwable th) {
                                                                Log.debug(this.getClass(), "unable to write Trading Partner Add userevent entry. error: " + th.getMessage());
                                                            }
                                                        } else {
                                                            if (dbAccount != null) {
                                                                accntInnerTPI = dbAccount.getTradingPartnerInfoById(tpi.getTradingPartnerId());
                                                                if (accntInnerTPI != null && accntInnerTPI.getTradingPartnerInfoMap().containsKey(tpi.getFieldKey())) {
                                                                    if (isValueChanged((TradingPartnerInfo) accntInnerTPI.getTradingPartnerInfoMap().get(tpi.getFieldKey()), tpi)) {
                                                                        success = TradingPartnerPersister.getInstance().updateValueForSpecificTradingPartnerKey(tpi.getFieldKey(), tpi.getFieldValue(), tpi.getTradingPartnerId(), tpi.getAccountName());
                                                                        if (success) {
                                                                            // modify for eventlogger
                                                                            variables = new ArrayList<>();
                                                                            variables.add(tpi.getFieldKey());
                                                                            variables.add("VALUE");
                                                                            variables.add(accntInnerTPI.getFieldValue());
                                                                            variables.add(tpi.getFieldValue());
                                                                            variables.add(tpi.getAccountName());
                                                                            variables.add(tpi.getTradingPartnerId());

                                                                            groupService.logUserEvent(dbAccount, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                                                                        }
                                                                    } else {
                                                                        // an unchanged TP_NAME of a newly added TP is not reported
                                                                        if (!addedTPNames.contains(tpi.getTradingPartnerId()) ||
                                                                                !"TP_NAME".equalsIgnoreCase(tpi.getFieldKey())) {
                                                                            skippedRows.put(tpi, "Value unchanged");
                                                                        }
                                                                    }
                                                                } else {
                                                                    skippedRows.put(tpi, "TP Key not found on server");
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (isValidTPI.getSecond() != null && !isValidTPI.getSecond().isEmpty()) {
                                                            skippedRows.put(tpi, "Required field(s) missing: " + isValidTPI.getSecond());
                                                        } else {
                                                            skippedRows.put(tpi, "Missing required field(s)");
                                                        }
                                                    }
                                                } else {
                                                    skippedRows.put(tpi, "Account not found on server");
                                                }
                                            } else {
                                                if (tpi.getAccountName() != null && !tpi.getAccountName().isEmpty()) {
                                                    skippedRows.put(tpi, "Account not found on server");
                                                } else {
                                                    isValidTPI = isValidTPI(tpi);
                                                    if (isValidTPI != null && !(Boolean) isValidTPI.getFirst()) {
                                                        if (isValidTPI.getSecond() != null && !isValidTPI.getSecond().isEmpty()) {
                                                            skippedRows.put(tpi, "Required field(s) missing: " + isValidTPI.getSecond());
                                                        } else {
                                                            skippedRows.put(tpi, "Missing required field(s)");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } finally {
                                        // output skipped rows:
                                        String error = null;
                                        String errMsg = null;
                                        try {
                                            if (skippedRows != null && !skippedRows.isEmpty()) {
                                                for (TradingPartnerInfo tpiKey : skippedRows.keySet()) {
                                                    try {
                                                        error = skippedRows.get(tpiKey);
                                                        errMsg = "Row: " + tpiKey.getAccountName() + "," + tpiKey.getTradingPartnerId() + "," + tpiKey.getFieldKey() + "," + tpiKey.getFieldValue();
                                                        if ("Account not found on server".equalsIgnoreCase(error)) {
                                                            errMsg += " - skipped, " + error;
                                                        } else if ("Missing required field(s)".equalsIgnoreCase(error)) {
                                                            errMsg += " - skipped, " + error;
                                                        } else if (error != null && error.startsWith("Required field(s) missing")) {
                                                            errMsg += " - skipped, " + error;
                                                        } else if ("TP Key not found on server".equalsIgnoreCase(error)) {
                                                            errMsg += " - skipped, " + error;
                                                        } else if ("Value unchanged".equalsIgnoreCase(error)) {
                                                            errMsg += " - skipped, " + error;
                                                        }
                                                        msger.ERR(TextUtil.formatStrForTD(errMsg, 750), null);
                                                    } catch (Exception ex2) {
                                                        ex2.printStackTrace();
                                                    }
                                                }
                                            }
                                        } catch (Exception ex3) {
                                            ex3.printStackTrace();
                                        }

                                        // write skipped rows to the log
                                        try {
                                            StringBuilder sb = new StringBuilder();
                                            skippedRows.entrySet().forEach(entry -> {
                                                sb.append(entry.getKey() + entry.getValue());
                                            });

                                            if (sb != null && !sb.isEmpty()) {
                                                Log.debug(ServerMgrController.class, "TP Upload errors\n" + sb.toString());
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                msger.ERR(TextUtil.formatStrForTD("Upload rejected: The Upload file must have the following header: account,trading_partner,field_key,field_value", 750), null);
                            }
                        }
                    } catch (FileUploadException fe) {
                        Log.error(this.getClass(), fe);
                    } catch (Exception e1) {
                        Log.error(this.getClass(), e1);
                    } catch (Throwable e1) {
                    } finally {
                        model.put("selectedtab", "TP");
                        model.put("actionMode", "IMPORTTP");
                        return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform", model);
                    }
                }

                model.put("selectedtab", "TP");
                model.put("actionMode", "IMPORTTP");
                return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform", model);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (StringUtils.isBlank(actionMode)) {
            return new ModelAndView(tpView, model);
        } else if (actionMode.equalsIgnoreCase("getFieldsAndValuesForTp")) {
            String selTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            if (StringUtils.isNotBlank(selTp)) {
                model.put("selecteditem", selTp);
            }
            // defaulting selected tab
            model.put("selectedtab", "TPValues");
            model.put("actionMode", "getFieldsAndValuesForTp");
            return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform", model);
        }
        createOrEditTP(request, account, actionMode, model);
        createOrEditTPKey(request, account, actionMode);
        editTPKeyAndValue(request, account, actionMode);

        String existingTpKey = ServletRequestUtils.getStringParameter(request, "usrInput", null);
        if (StringUtils.isNotBlank(existingTpKey)) {
            model.put("selectedOption", existingTpKey);
            model.put("selecteditem", existingTpKey);
        } else {
            String selTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            if (StringUtils.isNotBlank(selTp)) {
                model.put("selecteditem", selTp);
            }

            String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "usrInput", null);
            if (actionMode.equalsIgnoreCase("createnewtp")) {
                model.put("selecteditem", selTradingPrtnr);
            }
        }
        model.put("selectedtab", tabNamesMap.get(actionMode.toUpperCase()));

        return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform", model);
    }


    /**
     * Returns false only when both values are null, or both are non-null and equal ignoring case.
     * Any other case, including an exception thrown while reading the values, counts as changed.
     */
    private boolean isValueChanged(TradingPartnerInfo accntInnerTPI,
                                   TradingPartnerInfo tpi) {
        // Starts as true so that a failure inside the try reports a change.
        boolean retval = true;

        try {
            if (accntInnerTPI.getFieldValue() == null
                    && tpi.getFieldValue() == null) {
                retval = false;
            } else if (
                    accntInnerTPI.getFieldValue() != null
                            && tpi.getFieldValue() != null
                            && accntInnerTPI.getFieldValue().equalsIgnoreCase(tpi.getFieldValue())) {
                retval = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retval;
    }

    /**
     * Returns (true, "") when account name, trading partner id and field key are all non-null and
     * non-empty. Otherwise it returns false with the missing field names, e.g. "account,
     * field_key" when only the trading partner id is set.
     */
    private Tuple2<Boolean, String> isValidTPI(TradingPartnerInfo tpi) {
        Tuple2<Boolean, String> retval = new Tuple2<Boolean, String>(false, "");
        try {
            if (tpi != null
                    && tpi.getAccountName() != null && !tpi.getAccountName().isEmpty()
                    && tpi.getTradingPartnerId() != null && !tpi.getTradingPartnerId().isEmpty()
                    && tpi.getFieldKey() != null && !tpi.getFieldKey().isEmpty()) {
                retval = new Tuple2<Boolean, String>(true, "");
            } else {
                // Names are always added in the fixed order account, trading_partner, field_key,
                // separated by ", ".
                StringBuilder missing = new StringBuilder();
                if (tpi.getAccountName() == null || tpi.getAccountName().isEmpty()) {
                    missing.append("account");
                }
                if (tpi.getTradingPartnerId() == null || tpi.getTradingPartnerId().isEmpty()) {
                    if (!missing.isEmpty()) {
                        missing.append(", ");
                    }
                    missing.append("trading_partner");
                }
                if (tpi.getFieldKey() == null || tpi.getFieldKey().isEmpty()) {
                    if (!missing.isEmpty()) {
                        missing.append(", ");
                    }
                    missing.append("field_key");
                }
                retval = new Tuple2<Boolean, String>(false, missing.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retval;
    }


    /**
     * Runs the trading partner action named by actionMode, compared ignoring case. The modes are
     * distinct strings, so at most one branch runs. An unknown mode only fills the model.
     */
    private void createOrEditTP(HttpServletRequest request, Account account, String actionMode, Map model)
            throws CommandExecutionException {

        Account _account = null;

        String accountId = account.getAccountId();
        // newTP and selTradingPrtnr both come from "usrInput", so they start out equal. Each is
        // null when the parameter is absent.
        String newTP = ServletRequestUtils.getStringParameter(request, "usrInput", null);
        String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "usrInput", null);
        ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();
        ArrayList<String> selTP = new ArrayList<String>();
        User _sessionUser = (User) sessionMgr.getUser(request);

        // If the lookup throws, _account stays null and that null is passed to the chosen handler.
        try {
            _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (actionMode.equalsIgnoreCase("createnewtp")) {
            createTP(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
            ServletRequestUtils.getStringParameter(request, "selecteditem", null);
            // Sets the new name as the selected item, so the view can select the partner that was
            // just created.
            request.setAttribute("selecteditem", newTP);
        }

        if (actionMode.equalsIgnoreCase("renametp")) {
            renameTp(request, _account, newTP, selTradingPrtnr, _sessionUser);
        }

        if (actionMode.equalsIgnoreCase("copytp")) {
            createTPfromCopy(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
        }

        if (actionMode.equalsIgnoreCase("deletetp")) {
            String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            deleteTp(request, _account, selectedTp, _sessionUser, accountId);
        }

        // Filled for every mode, including modes that matched no branch.
        model.put("actionMode", actionMode);
        model.put("_sessionUser", _sessionUser);
        request.setAttribute("_sessionUser", _sessionUser);

    }

    /**
     * Creates newTP first and then copies every key of the source partner, named by "selectedTp",
     * onto it. TP_NAME is replaced by the new name. Non-null values are trimmed, and null values
     * are written as null.
     */
    private void createTPfromCopy(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr, ArrayList<TradingPartnerInfo> selectedTPIs, ArrayList<String> selTP, User _sessionUser) {
        createTP(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
        TradingPartnerPersister db = TradingPartnerPersister.getInstance();
        String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
        ArrayList keys = db.getKeysForSpecificTradingPartner(selectedTp, _account.getAccountName());
        for (int i = 0; i < keys.size(); i++) {
            HashMap hm = (HashMap) keys.get(i);
            Iterator it = hm.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = (String) hm.get(key);
                // Without this, the copy would carry the source partner's name in its TP_NAME key.
                if ("TP_NAME".equalsIgnoreCase(key)) {
                    value = newTP;
                }
                if (value != null) {
                    value = value.trim();
                }
                db.updateValueForSpecificTradingPartnerKey(key, value, newTP, _account.getAccountName());
            }
        }
    }

    /**
     * Runs the key action named by actionMode, compared ignoring case. "renametpkey" and
     * "submitKeyChanges" make the same call. The key is read from "selectedTp" for those two modes
     * and from "selectedTpKey" for deletion.
     */
    private void createOrEditTPKey(HttpServletRequest request, Account account, String actionMode)
            throws CommandExecutionException {

        User _sessionUser = (User) sessionMgr.getUser(request);

        Account _account = null;
        ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();

        String accountId = account.getAccountId();
        ArrayList<String> accTradingPartners = new ArrayList<String>();
        ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();

        try {
            _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (actionMode.equalsIgnoreCase("createnewtpkey")) {
            String newTP = ServletRequestUtils.getStringParameter(request, "usrInput", null);
            createTPKey(request, _account, accountTPIList, newTP, accTradingPartners, _sessionUser);
        }

        if (actionMode.equalsIgnoreCase("renametpkey")) {
            String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            submitTpKeyChanges(request, _account, selectedTPIs, selectedTpKey, accountTPIList, accTradingPartners);
        }

        if (actionMode.equalsIgnoreCase("submitKeyChanges")) {
            String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            submitTpKeyChanges(request, _account, selectedTPIs, selectedTpKey, accountTPIList, accTradingPartners);
        }

        if (actionMode.equalsIgnoreCase("submitKeyValueChanges")) {
            submitTpKeyValueChanges(request, _account, accTradingPartners, accountTPIList);
        }
        if (actionMode.equalsIgnoreCase("deletetpkey")) {
            String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTpKey", null);
            deleteTpKey(request, _account, accountId, selectedTpKey, _sessionUser, accTradingPartners, accountTPIList);
        }


    }

    /**
     * Saves every changed key value of the trading partner named by "selectedTp". Each value comes
     * from a parameter named "NEW_TP_KEY_VAL" plus the field id; for field id 17 that is
     * "NEW_TP_KEY_VAL17". A value counts as changed when exactly one side is null, or when the
     * trimmed values differ case-sensitively. Rows of other trading partners are never touched.
     */
    private void submitTpKeyValueChanges(HttpServletRequest request, Account _account, ArrayList<String> accTradingPartners, ArrayList<TradingPartnerInfo> accountTPIList) {
        ArrayList<String> selTP = new ArrayList<String>();
        String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
        String accountName = _account.getAccountName();
        selTP.add(selTradingPrtnr);
        User _sessionUser = (User) sessionMgr.getUser(request);

        try {
            // This reassigns only the local parameter; the caller's list is not changed.
            accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
            boolean tpUniquenessErrorExists = false;
            for (int idx = 0; idx < accountTPIList.size(); idx++) {
                TradingPartnerInfo tpiOrig = accountTPIList.get(idx);
                String tpiId = tpiOrig.getAccountFieldId();
                String newTPKeyVal = request.getParameter("NEW_TP_KEY_VAL" + tpiId);
                String fieldKey = tpiOrig.getFieldKey();
                if (((tpiOrig.getFieldValue() == null && newTPKeyVal != null)
                        ||
                        (tpiOrig.getFieldValue() != null && newTPKeyVal == null)
                        ||
                        (tpiOrig.getFieldValue() != null && newTPKeyVal != null &&
                                !newTPKeyVal.trim().equals(tpiOrig.getFieldValue().trim())))
                        && selTradingPrtnr.equalsIgnoreCase(tpiOrig.getTradingPartnerId())) {

                    //check if unique value is allowed
                    String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), newTPKeyVal, tpiOrig.getTradingPartnerId(), LocaleContextHolder.getLocale());

                    // A null result means the value may be stored. Any other result is the reason
                    // it was refused.
                    if (checkResult == null) {

                        boolean success = groupService.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tpiOrig.getTradingPartnerId(), accountName, LocaleContextHolder.getLocale());

                        if (success) {
                            // A failed audit entry is only logged and does not undo the update
                            // that was already saved.
                            try {
                                ArrayList variables = new ArrayList();
                                variables.add(fieldKey);
                                variables.add("VALUE");
                                variables.add(tpiOrig.getFieldValue());
                                variables.add(newTPKeyVal);
                                variables.add(accountName);
                                variables.add(tpiOrig.getTradingPartnerId());
                                groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);

                            } catch (Throwable th) {
                                Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
                            }
                        }

                    } else {

                        // The localized header is sent once, before the first refusal. Each
                        // refusal then adds its own reason, cut to 750 characters for display.
                        if (!tpUniquenessErrorExists) {
                            msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
                        }
                        tpUniquenessErrorExists = true;
                        msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    private void editTPKeyAndValue(HttpServletRequest request, Account account, String actionMode)
        throws CommandExecutionException {

    	User _sessionUser = (User) sessionMgr.getUser(request);

        Account _account = null;

        String accountId = account.getAccountId();
        ArrayList<String> selTP = new ArrayList<String>();
        ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
        ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();

        try {
            _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (actionMode.equalsIgnoreCase("submitKeyValueChanges")) {
            String selTPKeyAndVal = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
            modifyTPKeyAndValue(request, _account, _sessionUser, selTP, accountTPIList, selTPKeyAndVal, selectedTPIs);
        }

    }

    /**
     * Works like submitTpKeyValueChanges, except that trimmed values are compared ignoring case,
     * so a change in letter case alone is not saved. Afterwards it refills selectedTPIs with the
     * rows whose id matches the selection exactly, including case.
     */
    private void modifyTPKeyAndValue(HttpServletRequest request, Account _account, User _sessionUser, ArrayList<String> selTP, ArrayList<TradingPartnerInfo> accountTPIList, String selTPKeyAndValue, ArrayList<TradingPartnerInfo> selectedTPIs) throws CommandExecutionException {
        String accountName = _account.getAccountName();

        selTP.add(selTPKeyAndValue);
        try {
            accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
            boolean tpUniquenessErrorExists = false;
            for (int idx = 0; idx < accountTPIList.size(); idx++) {
                TradingPartnerInfo tpiOrig = accountTPIList.get(idx);
                String tpiId = tpiOrig.getAccountFieldId();
                String newTPKeyVal = request.getParameter("NEW_TP_KEY_VAL" + tpiId);
                String fieldKey = tpiOrig.getFieldKey();
                if (((tpiOrig.getFieldValue() == null && newTPKeyVal != null)
                        ||
                        (tpiOrig.getFieldValue() != null && newTPKeyVal == null)
                        ||
                        (tpiOrig.getFieldValue() != null && newTPKeyVal != null &&
                                !newTPKeyVal.trim().equalsIgnoreCase(tpiOrig.getFieldValue().trim())))
                        && selTPKeyAndValue.equalsIgnoreCase(tpiOrig.getTradingPartnerId())) {

                    //check if unique value is allowed
                    String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), newTPKeyVal, tpiOrig.getTradingPartnerId(), LocaleContextHolder.getLocale());

                    if (checkResult == null) {

                        boolean success = groupService.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tpiOrig.getTradingPartnerId(), accountName, LocaleContextHolder.getLocale());

                        if (success) {
                            try {
                                ArrayList variables = new ArrayList();
                                variables.add(fieldKey);
                                variables.add("VALUE");
                                variables.add(tpiOrig.getFieldValue());
                                variables.add(newTPKeyVal);
                                variables.add(accountName);
                                variables.add(tpiOrig.getTradingPartnerId());
                                groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);

                            } catch (Throwable th) {
                                Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
                            }
                        }

                    } else {

                        if (!tpUniquenessErrorExists) {
                            msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
                        }
                        tpUniquenessErrorExists = true;
                        msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
                    }

                }
            }
        } catch (Exception e) {
        }

        // selTP now holds the same id twice, once from each add.
        selTP.add(selTPKeyAndValue);
        try {
            accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
            Iterator itr = accountTPIList.iterator();
            while (itr.hasNext()) {
                TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
                String tpname = tpi.getTradingPartnerId();
                if (tpname != null && tpname.length() > 0 && selTPKeyAndValue.equals(tpname)) {
                    selectedTPIs.add(tpi);
                }
            }
        } catch (Exception e) {
            // Only the local list is reset; rows already added to selectedTPIs stay.
            accountTPIList = new ArrayList<TradingPartnerInfo>();
        }


    }

    /**
     * A null or empty selection does nothing. The account is loaded again before the delete, and a
     * failed delete is printed rather than thrown.
     */
    private void deleteTp(HttpServletRequest request, Account _account, String selTradingPrtnr, User _sessionUser, String accountId) throws CommandExecutionException {
        if (selTradingPrtnr != null && selTradingPrtnr.length() > 0) {
            try {
                _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
                groupService.deleteAccountTP(_sessionUser, _account, selTradingPrtnr, LocaleContextHolder.getLocale());
                try {
                    ArrayList variables = new ArrayList();
                    variables.add(selTradingPrtnr);
                    // Logged only after deleteAccountTP returns without throwing.
                    groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_DELETED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                } catch (Throwable th) {
                    Log.info(this.getClass(), "unable to write Trading Partner Delete userevent entry. error: " + th.getMessage());
                }
            } catch (CommandExecutionException e) {
                e.printStackTrace();
            }


        }
    }


    private void deleteTpKey(HttpServletRequest request, Account _account, String accountId, String selTPKey, User _sessionUser, ArrayList<String> accTradingPartners, ArrayList<TradingPartnerInfo> accountTPIList) throws CommandExecutionException {

        if (selTPKey != null && selTPKey.length() > 0) {
            try {
                _account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());

                // Removes the key from every trading partner of the account, not only the selected
                // one.
                boolean success = groupService.deleteKeyForAllTradingPartnersInAccount(_sessionUser, selTPKey, _account.getAccountName(), LocaleContextHolder.getLocale());

                if (success) {
                    try {
                        ArrayList variables = new ArrayList();
                        variables.add(selTPKey);
                        groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_DELETED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                    } catch (Throwable th) {
                        Log.info(this.getClass(), "unable to write Trading Partner Key Delete userevent entry. error: " + th.getMessage());
                    }
                }

            } catch (Exception e) {
            }
            try {
                // These reloads assign only local parameters, so the caller's lists are unchanged.
                accountTPIList = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser, _account, LocaleContextHolder.getLocale());
            } catch (Exception e) {
                accountTPIList = new ArrayList<TradingPartnerInfo>();
            }

            // Generate the List containing the Trading Partners for the account
            try {
                accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "", LocaleContextHolder.getLocale());
            } catch (Exception e) {
                accTradingPartners = new ArrayList<String>();
            }


        }

    }

    /**
     * Renames the partner named by "selectedTp" to newTP. Only on success does it set the renamed
     * partner's TP_NAME value and write the audit entry. Each of those steps logs its own failure
     * without affecting the other.
     */
    private void renameTp(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr, User _sessionUser) {

        String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);

        try {
            boolean success = groupService.renameAccountTP(_sessionUser, _account, selectedTp, newTP, LocaleContextHolder.getLocale());
            if (success) {

                try {//update TP_NAME for the account
                    // The lookup uses the new id, because the rename has already happened.
                    List<TradingPartnerInfo> accountTPIList = TradingPartnerPersister.getInstance().getTradingPartnerListById(newTP);
                    if (accountTPIList != null && !accountTPIList.isEmpty()) {
                        TradingPartnerInfo tpi = null;
                        for (TradingPartnerInfo aTpi : accountTPIList) {
                            // Only the first TP_NAME row found is used.
                            if ("TP_NAME".equalsIgnoreCase(aTpi.getFieldKey().trim())) {
                                tpi = aTpi;
                                break;
                            }
                        }
                        if (tpi != null && tpi.getTradingPartnerId() != null && !tpi.getTradingPartnerId().isEmpty()) {
                            TradingPartnerPersister.getInstance().updateValueForSpecificTradingPartnerKey("TP_NAME", newTP, tpi.getTradingPartnerId(), _account.getAccountName());
                        }
                    }

                } catch (Throwable th) {
                    Log.info(this.getClass(), "unable to update TP_NAME for Trading Partner. error: " + th.getMessage());
                }

                try {//write user audit event
                    ArrayList variables = new ArrayList();
                    // selTradingPrtnr holds the "usrInput" value, so the entry records the new
                    // name.
                    variables.add(selTradingPrtnr);
                    groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                } catch (Throwable th) {
                    Log.info(this.getClass(), "unable to write Trading Partner Modify userevent entry. error: " + th.getMessage());
                }


            }
        } catch (CommandExecutionException e) {

        }
    }


    /**
     * Does nothing when newTP is null or empty. On success it adds newTP to selTP and fills
     * selectedTPIs with the account rows whose id equals newTP exactly.
     */
    private void createTP(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr, ArrayList<TradingPartnerInfo> selectedTPIs, ArrayList<String> selTP, User _sessionUser) {
        if (newTP != null && newTP.length() > 0) {
            try {
                boolean success = groupService.createAccountTP(_sessionUser, _account, newTP, LocaleContextHolder.getLocale());
                if (success) {
                    try {
                        ArrayList variables = new ArrayList();
                        // Logged before the reassignment below, so the entry records the incoming
                        // selTradingPrtnr value.
                        variables.add(selTradingPrtnr);
                        groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_ADDED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
                    } catch (Throwable th) {
                        Log.info(this.getClass(), "unable to write Trading Partner Add userevent entry. error: " + th.getMessage());
                    }
                    // From here on, newTP is the selection used for matching rows.
                    selTradingPrtnr = newTP;
                    selTP.add(selTradingPrtnr);

                    // Generate the List containing the Trading Partner details
                    try {

                        ArrayList<TradingPartnerInfo> accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());

                        // Generate the list of selected TPs
                        Iterator itr = accountTPIList.iterator();
                        while (itr.hasNext()) {
                            TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
                            String tpname = tpi.getTradingPartnerId();
                            if (tpname != null && tpname.length() > 0) {
                                if (selTradingPrtnr.equals(tpname)) {
                                    selectedTPIs.add(tpi);
                                }
                            }
                        }
                    } catch (Exception e) {
                        new ArrayList<TradingPartnerInfo>();
                    }
                }
            } catch (CommandExecutionException e) {
                e.printStackTrace();
            }
        }
    }

	
	private void createTPKey(HttpServletRequest request, Account _account, ArrayList<TradingPartnerInfo> selectedTPIs,
			String fieldKey, ArrayList<String> accTradingPartners, User _sessionUser) {
		try{
    		// A null or empty key name skips creation, but the partner lists below are still
    		// fetched.
    		if (fieldKey != null && fieldKey.length() > 0) {
    			 TradingPartnerPersister db = TradingPartnerPersister.getInstance();
    			 db.createNewKeyForAllTradingPartnersInAccount(fieldKey,_account.getAccountName());
    		}
    	}catch (Exception e) {
    	  // A failed key creation is only printed, so the list refresh below still runs.
    	  e.printStackTrace();
  	    }
		try{
    	   	selectedTPIs =  groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser,_account,LocaleContextHolder.getLocale());
    	}catch (Exception e) {
    		// A failed lookup falls back to an empty list.
    		selectedTPIs = new ArrayList<TradingPartnerInfo>(); 
	    }
		
    	try{
    		accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "",LocaleContextHolder.getLocale()); 
    	}catch (Exception e) { 
    		accTradingPartners = new ArrayList<String>();
	    }
		
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void submitTpKeyChanges(HttpServletRequest request, Account _account, ArrayList<TradingPartnerInfo> selectedTPIs,
			String fieldKey, ArrayList<TradingPartnerInfo> accountTPIList, ArrayList<String> accTradingPartners) {
		User _sessionUser = (User)sessionMgr.getUser(request);
		String accountName = _account.getAccountName();
		
		// Any exception stops processing of the remaining keys, but changes already saved for
		// earlier keys stay.
		try {
			try{
				accountTPIList =  groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser,_account,LocaleContextHolder.getLocale());
			}catch (Exception e) {
				 accountTPIList = new ArrayList<TradingPartnerInfo>(); 
			}
			boolean tpUniquenessErrorExists = false;
			// Each element is used as a map from key name to a list whose index 0 is the
			// searchable flag and index 1 the unique flag; a list with fewer than two entries
			// throws and ends the whole loop.
			Iterator itr = accountTPIList.iterator();
			while(itr.hasNext()) {
				HashMap map = (HashMap)itr.next();
				Iterator itr1 = map.keySet().iterator();
				while(itr1.hasNext()) {
					fieldKey = (String)itr1.next();
					List<String> attributeList = (List<String>)map.get(fieldKey);
					
						String fieldSrch = attributeList.get(0);
						String fieldUnique = attributeList.get(1);
						
        				// searchable
						
						String reqFieldSrch = (request.getParameter("NEW_TP_KEY_SRCH"+fieldKey)==null)?"N":"Y";
        				// An unchecked box sends no parameter, so a missing parameter reads as "N"
        				// and any value as "Y"; only a real change is written.
        				if (fieldSrch != null && reqFieldSrch != null && !reqFieldSrch.equalsIgnoreCase(fieldSrch)) {
        					boolean success  = groupService.updateTradingPartnerKeySearchableForAccountName(fieldKey,reqFieldSrch,accountName,LocaleContextHolder.getLocale());
        					if (success) {
        		  	    		// Audit logging is best effort: a failure here is logged and never
        		  	    		// undoes the searchable change already saved.
        		  	    		try {
        	  						ArrayList<String>variables = new ArrayList<String>();
        	  						variables.add(fieldKey);
        	  						variables.add("SEARCH");
        	  						variables.add(fieldSrch);
        	  						variables.add(reqFieldSrch);
        	  						variables.add(accountName);
        	                		groupService.logUserEvent(_account, null, _sessionUser, 
        	                				"TRADING_PARTNER_KEY_MODIFIED_HISTORY",request,LocaleContextHolder.getLocale(),variables);
        		  	    		}catch(Throwable th) {
        		  	    			Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage() );
        		  	    		}
        					}
        				}
        				
        				// Uniqueness
        				String reqFieldUnique = (request.getParameter("NEW_TP_KEY_UNIQUE"+fieldKey)==null)?"N":"Y";
        				if (reqFieldUnique != null && reqFieldUnique != null && !reqFieldUnique.equalsIgnoreCase(fieldUnique)) {
        					
        					//NOTE: check to ensure keys are distinct before allowing change...
        					String checkResult = null;
        					// Only switching uniqueness on is checked against existing values;
        					// switching it off leaves checkResult null and always proceeds.
        					if ("Y".equalsIgnoreCase(reqFieldUnique))
        						checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), null, null, LocaleContextHolder.getLocale());
        					// A non-null checkResult is the reason the change was refused, and
        					// nothing is saved for this key.
        					if (checkResult == null) {
	        					boolean success  = groupService.updateTradingPartnerKeyUniqueForAccountName(fieldKey,reqFieldUnique,accountName,LocaleContextHolder.getLocale());
	        					if (success) {
	        		  	    		try {
	        	  						ArrayList<String>variables = new ArrayList<String>();
	        	  						variables.add(fieldKey);
	        	  						variables.add("UNIQUE");
	        	  						variables.add(fieldUnique);
	        	  						variables.add(reqFieldUnique);
	        	  						variables.add(accountName);
	        	                		groupService.logUserEvent(_account, null, _sessionUser, 
	        	                				"TRADING_PARTNER_KEY_MODIFIED_HISTORY",request,LocaleContextHolder.getLocale(),variables);
	        		  	    		}catch(Throwable th) {
	        		  	    			Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage() );
	        		  	    		}
	        					}
        					}  else {
        						// The general "not saved" heading is shown once per submit, before
        						// the first reason; every later refused key adds only its own
        						// reason.
        						if (!tpUniquenessErrorExists)
        				              msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", 
        									LocaleContextHolder.getLocale()), 750), checkResult);
        						tpUniquenessErrorExists = true;
        						msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
        					}
        				}
        				
        				// name
        				String reqFieldKey = request.getParameter("NEW_TP_KEY"+fieldKey);
        				// The rename runs after the searchable and unique updates, so those two
        				// still address the key by its old name.
        				if (fieldKey != null && reqFieldKey != null && !reqFieldKey.equalsIgnoreCase(fieldKey)) {
        					boolean success  = groupService.updateTradingPartnerKeyForAccountName(fieldKey,reqFieldKey,accountName,LocaleContextHolder.getLocale());
        					if (success) {
        		  	    		try {
        	  						ArrayList<String>variables = new ArrayList<String>();
        	  						variables.add(fieldKey);
        	  						variables.add("NAME");
        	  						variables.add(fieldKey);
        	  						variables.add(reqFieldKey);
        	  						variables.add(accountName);
        	                		groupService.logUserEvent(_account, null, _sessionUser, 
        	                				"TRADING_PARTNER_KEY_MODIFIED_HISTORY",request,LocaleContextHolder.getLocale(),variables);
        		  	    		}catch(Throwable th) {
        		  	    			Log.info(this.getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage() );
        		  	    		}
        					}
        				}
				}
			}
		}catch (Exception e) {
    	  e.printStackTrace();
  	    }
		
		
	}
	
	@SuppressWarnings("rawtypes")
	private com.norsalor.bridgegate.Record parseRecord(com.norsalor.bridgegate.Record record, Object oRecord)
				throws BridgeGateParseException {
		
		String aRecord = (String) oRecord;
		int aRecordLength = aRecord.length();
		
		// Only a one-character delimiter is expected: a doubled quote is checked against
		// delimiter.charAt(0) alone.
		String delimiter = ",";									// hardcoded delimiter
		String newDelimiter = delimiter;
		int delimiterLen = delimiter.length();
		int csvLen = 1;
		
		int begin = 0;
		int end = 0;
		
		Field field = null;
		
		int recordPos = 0;
		int endField = 0;
		boolean endFound = false;                         
		boolean endOfRec = false;
		
		for( Iterator fmItr = record.getFieldList().iterator(); fmItr.hasNext(); ) {
			field = (Field) fmItr.next();
			String value = null;
			field.getFieldType();
			
			newDelimiter = delimiter;
			
			//First iteration needs to verify we don't start before zero.
			begin = recordPos;
			if(begin > -1 && recordPos < aRecordLength && aRecordLength > 0) {
				endFound = false;
				//skip leading whitespace; a leading quote marks a quoted field
				boolean quotedField = false;
				
				// Leading whitespace is skipped only when looking for an opening quote; for an
				// unquoted field begin stays put, so the value keeps that whitespace.
				for( int i = begin; i < aRecordLength; i++) {
					char c = aRecord.charAt(i);
					if( c == '\"') {
					  quotedField = true;
					  recordPos = i + 1;
					  // begin stays on the opening quote, so the value taken for a quoted field
					  // includes its quotes.
					  begin = i;
					  break;
					}
					else if( Character.isWhitespace(c)) {
						continue;
					}
					else
						break;
				}
				
				boolean checkForDelim = false;
				char c;
				
				int rollbackCount = 0;
				while( endFound == false && recordPos < aRecordLength ) {
					c = aRecord.charAt( recordPos );
					
					if (c == '\"') {
						if ( ++recordPos < aRecordLength ) c = aRecord.charAt(recordPos);
						// A single quote closes a quoted field; a doubled quote is taken as an
						// escaped quote unless a delimiter follows it.
						if (c != '\"') {
							if (!quotedField)
				              new StringBuffer(
				            		  LocalizedText.encodeKey("ERR_IN_DATA_NOT_MATCH_TEM_REC_")+"\n"+aRecord);
							checkForDelim = true;
						}
						else if( recordPos+1 < aRecordLength && (delimiter.charAt(0) == aRecord.charAt(recordPos+1)) ) //Doubled quote followed by a delimiter
							checkForDelim = true;
					}
					
					int endQuotePos = -1;
					
					//Check for possible end of field
					if( checkForDelim || !quotedField ) {
						// For a quoted field the end is the position just after the closing quote,
						// before any trailing spaces or tabs.
						if (quotedField) endQuotePos = recordPos; 
						while( c == ' ' || c == '\t' ) {
							if( ++recordPos < aRecordLength )
								c = aRecord.charAt(recordPos);
							else if( recordPos >= aRecordLength )
								break;
						}
						
						endFound = true;
						int delimPos = 0;
						while( delimPos < delimiterLen ) {
							if( c == delimiter.charAt(delimPos)) {
								if (endQuotePos == -1) //not a quoted field
								   endField = recordPos;
								else
								   endField = endQuotePos;
								recordPos++;
								delimPos++;
							}
							else {
								endFound = false;						//Didn't find delim at end of field
								checkForDelim = false;
								// After a false end inside a quoted field, the position steps back
								// one so that character is looked at again; at most 10 such steps
								// per field prevent looping forever.
								if (quotedField && rollbackCount < 10) {
								  recordPos--;
								  rollbackCount++;
								}
								break;
							}
						}
					}
					if( !endFound )								//Didn't find delimiter
						recordPos++;					
				}
				
				if( endFound ) {									//Found end delimiter		
					// If the end is found before begin, the position after the delimiter is used
					// instead.
					if(endField >= begin) 
						end = endField;						
					else
						end = recordPos;					
				} 
				else
					end = -1;										//No delimiter found, field runs to the end of the record
				
			}				
			else 
				endOfRec = true;									//No data left for this field
			
			// Once the record runs out, every later field gets a null value.
			if( !endOfRec && begin > -1 && begin < aRecordLength ) {
				//Set fields to last known positions
				if( end >= 0 ) {
					// An end before begin is treated as running to the end of the record.
					if( end < begin )							//Verify field end isn't marked before the begin
						end = aRecordLength;
					value = aRecord.substring( begin, end );	//substring over just the selected field
					delimiterLen = newDelimiter.length();
					// The next field starts just past the delimiter; for "ab,cd" the first field
					// is 0 to 2 and the next starts at 3.
					begin = end + delimiterLen;				//Last known start of field now has an offset of delimiter length
				}
				else {
					// With no delimiter found, the field takes the rest of the record.
					value = aRecord.substring( begin, aRecordLength );
					begin = end + csvLen;
				}
			}
				
			field.setValue(value);
		}
					
		return record;
	}
}
