/*
 * Backs the cloud drive pages with the cloud tables and the files below the FTP user root.
 * Branding is read with a fallback to the default and copied into page models, and quota figures
 * are worked out in bytes. An upload is written to disk first and only then logged as cloud
 * history, whose file id goes back in the answer. Share links get random keys checked against used
 * ones, and are stored against a cloud file registered through addCloudFileIfNonExistent, whose
 * account accountOf takes from the path's first folder.
 */
package com.norsalor.bridgegate.web4.cloud.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudHistoryItem;
import com.norsalor.bridgegate.db.CloudFilePersister;
import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.web4.cloud.SendLink;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/** The cloud drive pages' service, on the cloud tables (CloudPersister) and the files below the FTP user root. */
public class CloudServiceImpl implements ICloudService {

	/**
	 * Any failure while reading gives an empty Branding, so the pages still render, only with
	 * blank brand values.
	 */
	public Branding getBrandingInfo() {
		try {
			Branding custom = CloudPersister.getInstance().getBrandingInfo();
			// a custom row that was never filled in gives way to the default branding
			if (StringUtils.isBlank(custom.getHeaderLeftBGColor()) && StringUtils.isBlank(custom.getHeaderTopBGColor())
					&& StringUtils.isBlank(custom.getImageURL()) && StringUtils.isBlank(custom.getURL())) {
				return CloudPersister.getInstance().getDefaultBrandingInfo();
			}
			return custom;
		} catch (Exception e) {
			Log.error(getClass(), "Unable to read the cloud branding: " + e.getMessage());
			return new Branding();
		}
	}

	public Map<String, Object> setBranding(HttpServletRequest request, Map<String, Object> model) {
		Branding brand = getBrandingInfo();
		model.put("brandHeaderLeftBGColor", brand.getHeaderLeftBGColor());
		model.put("brandHeaderLeftFontColor", brand.getHeaderLeftFontColor());
		model.put("brandTopBGColor", brand.getHeaderTopBGColor());
		model.put("brandTopFontColor", brand.getHeaderTopFontColor());
		model.put("brandLogo", brand.getImageURL());
		model.put("brandMessage", brand.getDefaultMessage());
		model.put("brandEmail", brand.getShareFromEmail());
		model.put("brandURL", brand.getURL());
		return model;
	}

	public Map<String, Double> getFTPQuotaUsed(User user) {
		double used = CloudPersister.getFTPQuotaUsed(user);
		// The user's quota is multiplied by 1024 twice to give bytes; -1 marks an unlimited quota.
		double quota = user.isFtpQuotaUnlimited() ? -1 : user.getFtpQuota() * 1024d * 1024d;
		Map<String, Double> m = new HashMap<String, Double>();
		m.put("used", used);
		m.put("quota", quota);
		// Unlimited gives 0, a zero quota gives 100 rather than a division by zero, else the share
		// of bytes: used 5242880 of quota 10 (10485760 bytes) gives 50.
		m.put("percentUsed", quota < 0 ? 0d : quota == 0 ? 100d : used * 100d / quota);
		return m;
	}

	/**
	 * The Response is only built when apply is called, each call with a fresh model.
	 */
	public Function0<Response> errorCondition(final int statusCode, final String errorString) {
		return new Function0<Response>() {
			public Response apply() {
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("error", errorString);
				return new Response(statusCode, model);
			}
		};
	}

	/**
	 * Dropping the leading "/" of the user root keeps the path relative, so resolve appends the
	 * directory to it; an absolute directory would be returned as it stands.
	 */
	public Path getUploadPath(User user, Path directory) {
		// the user's root ("/" and the FTP start folder, else the user name) below the FTP user root
		return Paths.get(CloudFilePersister.getUserRoot(user).substring(1)).resolve(directory);
	}

	public Response saveFile(UploadRequest uploadRequest) {
		Path relative = uploadRequest.getRelativeTarget();
		File target = new File(BridgeGateController.getInstance().ftpUserRoot, relative.toString());
		// A camera photo skips the existence check: the stamp goes before the last dot, so
		// "img.jpg" becomes "img_<yyyyMMdd_HHmmssSSS>.jpg", and a name with no dot, or only a
		// leading one, gets it at the end.
		if (uploadRequest.isCameraPhoto()) {
			String name = target.getName();
			int dot = name.lastIndexOf('.');
			String stamp = "_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
			target = new File(target.getParentFile(), dot > 0 ? name.substring(0, dot) + stamp + name.substring(dot) : name + stamp);
		} else if (target.exists() && !uploadRequest.isOverwrite()) {
			return errorCondition(409, "The file " + target.getName() + " already exists").apply();
		}
		try {
			// The parent folders are made first so that transferTo has a folder to write into; any
			// failure there gives 500 and no history.
			target.getParentFile().mkdirs();
			uploadRequest.getFile().transferTo(target);
		} catch (Exception e) {
			Log.error(getClass(), "Unable to save the upload " + target + ": " + e.getMessage());
			return errorCondition(500, "The file could not be saved").apply();
		}
		// The folder is the target's parent as made consistent by FileUtil, or empty when the
		// target has no parent.
		String directory = relative.getParent() == null ? "" : FileUtil.makePathConsistant(relative.getParent().toString());
		String userName = uploadRequest.getUser().getUserName();

		CloudFileHistory hist = new CloudFileHistory();
		hist.setAccount(uploadRequest.getAccountName());
		hist.setDirectory(directory);
		hist.setDirectoryIncludesUserRoot(true);
		hist.setFilename(target.getName());
		hist.setUser(userName);
		hist.setSize(target.length());
		hist.setCreateTime(new Date(target.lastModified()));
		CloudHistoryItem item = new CloudHistoryItem();
		item.setAction(CloudPersister.FILE_UPLOAD);
		item.setDescription("File Upload");
		item.setAccount(uploadRequest.getAccountName());
		item.setSourceUser(userName);
		item.setActionUser(userName);
		item.setIpaddress(uploadRequest.getRemoteAddr());
		item.setProtocal("HTTP");
		item.setTransactionId("");
		hist.addCloudHistory(item);
		// The id the cloud tables give back for the logged file is answered as "fileID".
		String fileID = CloudPersister.getInstance().logFileActivity(hist, userName);

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("fileName", target.getName());
		model.put("directory", directory);
		model.put("size", target.length());
		model.put("fileID", fileID);
		return new Response(200, model);
	}

	/**
	 * New UUIDs are drawn until one is unused; the used-check sees the key without dashes, while
	 * the key returned keeps them.
	 */
	public String getRandomKey(String prefix) {
		String key;
		do {
			key = (prefix == null ? "" : prefix) + UUID.randomUUID().toString();
		} while (CloudPersister.getInstance().isLinkUsed(key.replaceAll("-", "")));
		return key;
	}

	public void saveSharedLinkInfo(SendLink sendLink, User user, String remoteAddr) {
		String path = FileUtil.makePathConsistant(sendLink.getFilePath());
		String fileID = addCloudFileIfNonExistent(path, sendLink.getFileName(), user.getUserName());
		// The password is stored only when addpassword is set; otherwise null goes in, even if a
		// password was typed.
		CloudPersister.getInstance().insertShareLink(fileID, sendLink.getLink(), sendLink.isAddpassword() ? sendLink.getPassword() : null,
				sendLink.getEmail(), sendLink.isDeleteFileOnDownload(), sendLink.isDeleteLinkOnDownload());
		CloudPersister.getInstance().insertHistory(accountOf(path), user.getUserName(), fileID, user.getUserName(), CloudPersister.SEND_LINK,
				remoteAddr, "HTTP", "Link sent to " + sendLink.getEmail(), "");
	}

	/**
	 * The path is made consistent again here, as callers may pass it raw, before the account is
	 * taken from it.
	 */
	public String addCloudFileIfNonExistent(String path, String fileName, String userName) {
		String p = FileUtil.makePathConsistant(path);
		return CloudPersister.getInstance().addCloudFileIfNonExistent(p, fileName, accountOf(p), userName);
	}

	/**
	 * Every history entry of the user is kept unless its status is FILE_DELETE.
	 */
	public List<CloudFileHistory> getUserFiles(User user) {
		List<CloudFileHistory> files = new ArrayList<CloudFileHistory>();
		for (CloudFileHistory f : CloudPersister.getInstance().getActivityHistory(null, user.getUserName(), null, null)) {
			if (!CloudPersister.FILE_DELETE.equals(f.getStatus())) {
				files.add(f);
			}
		}
		return files;
	}

	/** The account of a path relative to the FTP user root: its first folder. */
	private static String accountOf(String path) {
		// A null path counts as empty, giving an empty account; "/acme/in/a.txt" loses its leading
		// slashes and gives "acme", and a path with no further slash gives itself.
		String p = path == null ? "" : path;
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		int slash = p.indexOf('/');
		return slash < 0 ? p : p.substring(0, slash);
	}
}
