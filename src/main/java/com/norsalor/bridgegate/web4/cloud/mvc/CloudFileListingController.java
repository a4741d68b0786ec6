package com.norsalor.bridgegate.web4.cloud.mvc;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * The cloud drive's file listing (/cloud/fileListing), where a cloud user lands after logging in:
 * the logged-in cloud user's files ("cloudFiles") with the cloud branding. Without a cloud user
 * in the session it answers 401, as the cloud upload handlers do.
 */
public class CloudFileListingController extends AbstractController {

	private SessionManager sessionMgr;
	private ICloudService cloudService;
	private String fileListingView = "clouddrive/file_listing";

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = sessionMgr.getFTPCloudUser(request);
		if (user == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "User not logged in");
			return null;
		}
		Map<String, Object> model = new HashMap<String, Object>();
		cloudService.setBranding(request, model);
		model.put("cloudUserName", user.getUserName());
		model.put("cloudFiles", cloudService.getUserFiles(user));
		return new ModelAndView(fileListingView, model);
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public ICloudService getCloudService() {
		return cloudService;
	}

	public void setCloudService(ICloudService cloudService) {
		this.cloudService = cloudService;
	}

	public String getFileListingView() {
		return fileListingView;
	}

	public void setFileListingView(String fileListingView) {
		this.fileListingView = fileListingView;
	}
}
