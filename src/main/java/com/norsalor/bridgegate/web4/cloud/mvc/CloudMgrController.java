package com.norsalor.bridgegate.web4.cloud.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.db.CloudFilePersister;
import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * The console's cloud drive tab (/bridgegate/ops/clouddrive/cloud) for the session's FTP cloud user
 * (the logged-in user until another is chosen): a folder's sub-folders and files, a file's history,
 * the user's share links, deleting a file or a share link, creating a folder and the clean-up of
 * downloaded links. The decorators' decrypted parameters (dir, FILE_ID, DELETE_INFO, CLOUD_LINK_ID,
 * zoom_query) are request attributes.
 */
public class CloudMgrController extends ExtMultiActionController {

	private SessionManager sessionMgr;
	private ICloudService cloudService;
	private String cloudView;

	public void afterPropertiesSet() throws Exception {
	}

	/** The folder "dir" (else the user's root): its sub-folders, then its files; with zoom_query the user's files whose name holds it. */
	public ModelAndView listFiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = cloudUser(request);
		String dir = folder(request, user);
		String zoom = (String) request.getAttribute("zoom_query");
		boolean search = StringUtils.isNotBlank(zoom);
		List<CloudFileHistory> files = CloudPersister.getInstance().getDirectories(search ? null : dir);
		for (CloudFileHistory f : CloudPersister.getInstance().getActivityHistory(null, user.getUserName(), search ? null : dir,
				search ? Arrays.asList(null, zoom, null, null, null, null, null) : null)) {
			if (!CloudPersister.FILE_DELETE.equals(f.getStatus())) {
				files.add(f);
			}
		}
		Map<String, Object> model = page(request, user);
		model.put("dir", dir);
		model.put("cloudFiles", files);
		return new ModelAndView(cloudView, model);
	}

	/** The history of the file FILE_ID (or of the files the filters protocol, txnid, startdate, enddate find). */
	public ModelAndView fileHistory(HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = cloudUser(request);
		Map<String, Object> model = page(request, user);
		model.put("HISTORY", Boolean.TRUE);
		model.put("cloudFiles", CloudPersister.getInstance().getActivityHistory(null, user.getUserName(), null,
				Arrays.asList((String) request.getAttribute("FILE_ID"), (String) request.getAttribute("zoom_query"), null,
						(String) request.getAttribute("protocol"), (String) request.getAttribute("txnid"),
						(String) request.getAttribute("startdate"), (String) request.getAttribute("enddate"))));
		return new ModelAndView(cloudView, model);
	}

	/** The user's share links. */
	public ModelAndView listSharedLinks(HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = cloudUser(request);
		Map<String, Object> model = page(request, user);
		model.put("cloudLinks", CloudPersister.getInstance().getShareLinks(null, user.getUserName(), null));
		return new ModelAndView(cloudView, model);
	}

	/** Deletes the file of DELETE_INFO ("row~folder~name") and logs it; shows its folder again. */
	public ModelAndView deleteFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] info = StringUtils.defaultString((String) request.getAttribute("DELETE_INFO")).split("~");
		if (info.length == 3) {
			CloudPersister.getInstance().deleteFile(CloudFilePersister.getAccountNameFromPath(info[1]), info[1], info[1], info[2],
					cloudUser(request).getUserName(), request.getRemoteAddr(),
					new File(BridgeGateController.getInstance().ftpUserRoot + "/" + info[1], info[2]), "HTTP", null);
		}
		return listFiles(request, response);
	}

	/** Creates the folder FILE_NAME in the folder "dir"; shows that folder again. */
	public ModelAndView createFolder(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String name = (String) request.getAttribute("FILE_NAME");
		if (StringUtils.isNotBlank(name)) {
			new File(BridgeGateController.getInstance().ftpUserRoot + "/" + folder(request, cloudUser(request)), name).mkdirs();
		}
		return listFiles(request, response);
	}

	/** Deletes the share link CLOUD_LINK_ID and logs it; shows the share links again. */
	public ModelAndView deleteSharedLink(HttpServletRequest request, HttpServletResponse response) throws Exception {
		CloudPersister.getInstance().deleteShareLinkAndLog("Link Deleted -> ", (String) request.getAttribute("CLOUD_LINK_ID"),
				cloudUser(request).getUserName(), request.getRemoteAddr(), "HTTP");
		return listSharedLinks(request, response);
	}

	/** Deletes the files and links a download has expired (as the nightly clean-up does); shows the share links again. */
	public ModelAndView cleanupTask(HttpServletRequest request, HttpServletResponse response) throws Exception {
		CloudPersister.expiredLinksFilesCleanup();
		return listSharedLinks(request, response);
	}

	/** The session's FTP cloud user; the logged-in user becomes it when none is chosen (as setActiveFTPCloudUser does). */
	private User cloudUser(HttpServletRequest request) {
		if (sessionMgr.getFTPCloudUser(request) == null) {
			sessionMgr.setFTPCloudUser(request, (User) sessionMgr.getUser(request));
		}
		return sessionMgr.getFTPCloudUser(request);
	}

	/** The folder "dir", else the user's root, relative to the FTP user root. */
	private static String folder(HttpServletRequest request, User user) {
		String dir = (String) request.getAttribute("dir");
		return StringUtils.isNotBlank(dir) ? dir : CloudFilePersister.getUserRoot(user).substring(1);
	}

	private Map<String, Object> page(HttpServletRequest request, User user) {
		Map<String, Object> model = cloudService.setBranding(request, new HashMap<String, Object>());
		model.put("cloudUserName", user.getUserName());
		return model;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public void setCloudService(ICloudService cloudService) {
		this.cloudService = cloudService;
	}

	public void setCloudView(String cloudView) {
		this.cloudView = cloudView;
	}
}
