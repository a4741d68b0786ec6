package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.RestoreProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.oam.BackUpStatus;
import com.norsalor.oam.TransBackupHistory;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController {

	private SessionManager sessionMgr;
	private IGroupService groupService;


	// View to load when requesting the restore page

	private String restoreView;

	private String filePath = "";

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

        Map<Long, String> highMBFiles = new HashMap<>();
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
                    // Entries are keyed by size in bytes, so two zips of the same size keep only
                    // the later path.
                    highMBFiles.put(szInBytes, filePath1);
                    continue;
                }
                runExecutor(user, account, executorService, fileName, filePath1, ipAddress, bp);
            }

            if (highMBFiles.size() > 0) {
                ExecutorService singleExecutorService = Executors.newSingleThreadExecutor(); // Create a single-threaded executor
                Log.info(this.getClass(),"total file sizes in order : "+highMBFiles.keySet().toString());
                // HashMap iteration order is not sorted by size.
                for (Map.Entry<Long, String> entry : highMBFiles.entrySet()) {
                    String filePath1 = entry.getValue();
                    Log.info(this.getClass(),"Processing file: " + entry.getValue() + " with size " + entry.getKey());
                    runExecutor(user, account, singleExecutorService, new File(filePath1).getName(), filePath1, ipAddress, bp);
                }
        }
    }

}
