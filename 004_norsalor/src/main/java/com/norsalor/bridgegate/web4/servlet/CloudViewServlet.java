/*
 * Serves a stored cloud-drive file inline in the browser, using parameters that arrive in an
 * encrypted query string. Each GET or POST goes through doProcess, which first puts branding
 * values on the request. It then requires path, filename and username, registers the file and a
 * view-history row through the cloud service and persister, and builds a local path under the FTP
 * user root. The content type is detected from the file. Archives are refused; PDFs, images and
 * files within the configured maximum post size are streamed back; anything else is forwarded to
 * the error JSP with a localized message.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.google.common.base.Strings;
import com.guhesan.querycrypt.QueryCrypt;
import com.guhesan.querycrypt.beans.RequestParameterObject;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.cloud.svc.CloudServiceImpl;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Servlet implementation class CloudViewServlet
 */
public class CloudViewServlet extends HttpServlet {
	private static final long serialVersionUID = -2700230783609498070L;
	
	/**
	 * One service instance per servlet; doProcess uses it to register the viewed file and
	 * setBrandingInfo uses it to load branding.
	 */
	private ICloudService cloudService = new CloudServiceImpl();
	

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public CloudViewServlet() {
		super();
	}

	 protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException
	 {
		 doProcess(request, response);
	 }
	 
	 protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		 doProcess(request, response);
	 }
			
	protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Runs before any parameter check, so the error page forwarded to on every failure branch
		// also gets the branding attributes.
		setBrandingInfo(request);
		
		String path = null;
		String username = null;
		String filename = null;
		String locelFilename = null;
		String errMsg = "";
		
		// When decryption yields null, eParams stays an empty map, every containsKey check fails,
		// and the request ends in the 400 branch.
		RequestParameterObject rpq = QueryCrypt.decrypt(request);
		Map<String, String> eParams = new HashMap<>();
		if (rpq != null) {
			eParams = rpq.getParameterMap();
		} 
		
		// All three keys must be present; if any is missing the MSG_CLOUD_NO_FILE branch answers
		// 400.
		if (eParams != null && eParams.containsKey("path") && eParams.containsKey("filename") && eParams.containsKey("username")) {
			path = eParams.get("path");
			filename = eParams.get("filename");
			username = eParams.get("username");
			if (eParams.containsKey("filename") && eParams.containsKey("username")) {
				// The returned file id links the history row to the cloud file record. The row is
				// written before the type and size checks, so a refused archive is still logged as
				// FILE_VIEWED.
				String fileID = this.cloudService.addCloudFileIfNonExistent(path, filename, username);
				CloudPersister.getInstance().insertHistory(getAccountNameFromPath(path), username, fileID, username, "FILE_VIEWED", request.getRemoteAddr(), "HTTP", "File Viewed", "");	
				// Example: ftpUserRoot "/data/ftp", path "acme/in" and filename "a.txt" give
				// "/data/ftp/acme/in/a.txt".
				locelFilename = getLocalFilePath(path, filename);
			} 
			if (path != null) {
				Path locelFilenamePath = Paths.get(locelFilename);
				String contentType = "application/octet-stream";
				File f = locelFilenamePath.toFile();
				// Tika runs only on an existing file. For a missing file the type stays
				// application/octet-stream, and the probeContentType fallback below is skipped.
				if (f != null && f.exists()) {
					contentType = FileUtil.getFileTypeFromTika(f);
				}
				
				// Reached only when Tika returned null for an existing file.
				if (contentType == null) {
					contentType = Files.probeContentType(locelFilenamePath);
				}
				
				if (contentType == null) {
					contentType = "application/octet-stream";
				}
				
				// Serves as the size limit for types other than PDF and image, and as the number
				// shown in the too-large message.
				int maxPost = BridgeGateController.getInstance().getMaxPostSize();
				
				// Archive types are refused with 500 whatever their size. The tests are substring
				// matches on the lowercased type, so "application/x-gzip" is caught by "gzip" as
				// well.
				if (contentType.toLowerCase().contains("zip") || contentType.toLowerCase().contains("x-zip-compressed")
						|| contentType.toLowerCase().contains("gzip") || contentType.toLowerCase().contains("x-gzip")
						|| contentType.toLowerCase().contains("x-tar") || contentType.toLowerCase().contains("vnd.rar")
						|| contentType.toLowerCase().contains("x-rar-compressed") || contentType.toLowerCase().contains("x-7z-compressed")
						|| contentType.toLowerCase().contains("x-tika-java-web-archive") || contentType.toLowerCase().contains("x-bzip2")) {
					
					errMsg = LocalizedText.getLocalizedString("MSG_CLOUD_UNABLE_TO_VIEW_ZIP", LocaleContextHolder.getLocale());
					sendToErrorPage(request, response, errMsg, 500);
				} else if (contentType.toLowerCase().contains("pdf") || contentType.toLowerCase().contains("image") 
						|| !FileUtil.fileExceedsLimit(f, maxPost)) {
					// PDFs and images are streamed at any size; other types only when
					// fileExceedsLimit reports false for maxPost.
					response.setContentType(contentType);
					String fileName = locelFilenamePath.getFileName().toString();
					// Inline disposition asks the browser to display the file rather than save it.
					response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");	
					
					// Try-with-resources closes both streams after a 4096-byte chunked copy. If
					// the file cannot be opened, the IOException leaves doProcess before the
					// session stats call.
					try (
					    InputStream in = Files.newInputStream(locelFilenamePath);
					    OutputStream out = response.getOutputStream()
					) {
					    byte[] buffer = new byte[4096];
					    int bytesRead;
					    while ((bytesRead = in.read(buffer)) != -1) {
					        out.write(buffer, 0, bytesRead);
					    }
					}
					response.setStatus(200);
				} else {
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_CLOUD_FILE_TOO_LARGE", LocaleContextHolder.getLocale()));
					// Fills the message's placeholder with the limit, so the user sees the same
					// maxPost value used in the check.
					dt.setNextPlaceHolder("" + maxPost);
					errMsg = dt.getText();
					sendToErrorPage(request, response, errMsg, 500);	
				}
				// Recorded for served and refused views alike. getSession() creates a session when
				// the request has none.
				SystemManager.addHttpSessionsStats(request.getSession().getId(), "Cloud", request.getRequestURI(), request.getRemoteAddr(), request.getRemoteHost(), eParams.get("username"), "");
			} else {
				// Appends the raw request values to the localized text so the error page shows
				// exactly what was asked for.
				errMsg = LocalizedText.getLocalizedString("MSG_CLOUD_UNABLE_TO_VIEW", LocaleContextHolder.getLocale()) 
						+ " path=" + path + " filename=" + filename + " username=" + username + " locelFilename=" + locelFilename;
				sendToErrorPage(request, response, errMsg, 500);
			}
		} else {
			errMsg = LocalizedText.getLocalizedString("MSG_CLOUD_NO_FILE", LocaleContextHolder.getLocale()) 
					+ " path=" + path + " filename=" + filename + " username=" + username + " locelFilename=" + locelFilename;
			sendToErrorPage(request, response, errMsg, 400);
		}
	}
	
	/**
	 * Normalizes backslashes to slashes, drops one leading slash and returns the first segment.
	 * "\\acme\\in" becomes "acme/in", giving "acme". Null, empty or "//x" (first segment empty)
	 * give null.
	 */
	private String getAccountNameFromPath(String directory)  {
		String accountName = null;
		
		if (!Strings.isNullOrEmpty(directory)) {
			String tmpDir = directory.replaceAll("\\\\", "/");
			if (tmpDir.startsWith("/")) {
				tmpDir = tmpDir.substring(1);
			}
			
			if (!Strings.isNullOrEmpty(tmpDir)) {
				String[] path = tmpDir.split("/");
				if (path != null && path.length > 0) {
					if (!Strings.isNullOrEmpty(path[0])) {
						accountName = path[0];
					}
				}
			}
		}
		
		return accountName;
	}

	
	/**
	 * Joins the root, directory and name with "/", skipping empty parts; the parts are not
	 * otherwise normalized.
	 */
	private String getLocalFilePath(String directory, String name) {
		StringBuilder path = new StringBuilder();
		path.append(BridgeGateController.getInstance().ftpUserRoot);
		if (!Strings.isNullOrEmpty(directory)) {
			path.append("/");
			path.append(directory);
		}
		if (!Strings.isNullOrEmpty(name)) {
			path.append("/");
			path.append(name);
		}
		return path.toString();
	}
	
	/**
	 * Convenience method forwarding to cloud_view_error.jsp with an error message
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	private void sendToErrorPage(HttpServletRequest req, HttpServletResponse resp, String errorMessage, int statusCode) throws ServletException, IOException {
		// The message reaches the JSP as the request attribute errorMessage.
		resp.setStatus(statusCode);
		req.setAttribute("errorMessage", errorMessage);
		sendToPage(req, resp, "/WEB-INF/pages/clouddrive/cloud_view_error.jsp");
	}
	
	private void sendToPage(HttpServletRequest req, HttpServletResponse resp, String page) throws ServletException, IOException {
		// A forward needs an uncommitted response; every caller here forwards before writing any
		// body bytes.
		getServletContext().getRequestDispatcher(page).forward(req, resp);
	}
	
	/**
	 * Branding is fetched again on every request; nothing is cached in the servlet.
	 */
	private void setBrandingInfo(HttpServletRequest req) {
		Branding brand = this.cloudService.getBrandingInfo();
		
		req.setAttribute("brandHeaderLeftBGColor", brand.getHeaderLeftBGColor());
		req.setAttribute("brandHeaderLeftFontColor", brand.getHeaderLeftFontColor());
		req.setAttribute("brandHeaderTopBGColor", brand.getHeaderTopBGColor());
		req.setAttribute("brandHeaderTopFontColor", brand.getHeaderTopFontColor());
		req.setAttribute("brandLogo", brand.getImageURL());
	}

}
