package com.norsalor.bridgegate.web4.cloud.svc;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.web4.cloud.SendLink;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;

import java.nio.file.Path;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The cloud drive pages' service: the branding of the cloud pages, uploads, share links. */
public interface ICloudService {

	/** The branding of the cloud pages (the custom one; the default one when none is set). */
	Branding getBrandingInfo();

	/**
	 * Puts the branding into the model (brandHeaderLeftBGColor, brandHeaderLeftFontColor,
	 * brandTopBGColor, brandTopFontColor, brandLogo, brandMessage, brandEmail, brandURL);
	 * gives the model back.
	 */
	Map<String, Object> setBranding(HttpServletRequest request, Map<String, Object> model);

	/**
	 * The user's cloud space: "used" (bytes of the user's active files), "quota" (bytes allowed,
	 * -1 when unlimited) and "percentUsed".
	 */
	Map<String, Double> getFTPQuotaUsed(User user);

	/** An answer of the status with the message under "error", made when applied. */
	Function0<Response> errorCondition(int statusCode, String errorString);

	/** Where the user's uploads into the directory go, relative to the FTP user root: the user's FTP start folder and the directory. */
	Path getUploadPath(User user, Path directory);

	/**
	 * Saves the uploaded file at its target below the FTP user root and records the upload in the
	 * cloud history; a file of that name is replaced only when asked (a camera photo gets a name of
	 * its own instead). Answers 200 with the file's name, folder, size and id.
	 */
	Response saveFile(UploadRequest uploadRequest);

	/** A new random key (a UUID, after the prefix when given) that no share link uses yet. */
	String getRandomKey(String prefix);

	/** Records the share link of its file (added to the cloud files when missing) and its sending in the cloud history. */
	void saveSharedLinkInfo(SendLink sendLink, User user, String remoteAddr);

	/** The id of the cloud file (path relative to the FTP user root, the account its first folder), added when not yet known. */
	String addCloudFileIfNonExistent(String path, String fileName, String userName);

	/** The user's files in the cloud (deleted ones left out), each with its history, newest item first. */
	List<CloudFileHistory> getUserFiles(User user);
}
