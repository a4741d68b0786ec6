/*
 * Serves two downloads, chosen by the servletAction header. "download_txn_file" streams a
 * transaction file found from its archive filename, falling back to a history-based FileUtil
 * routine when the local copy is unreadable. Any other request streams a client build from the
 * folder set in init, adding LATEST_BUILD from the first line of that folder's CURRENT_VERSION
 * file. init must run before service, because both the build path and the version file depend on
 * latestClientBuildPath. Failures are logged or printed only; the client gets no error status or
 * body.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class DownloadServlet
 */
public class DownloadServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	//location of the latest update package
	String latestClientBuildPath = "";

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public DownloadServlet() {
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Built before branching but used only in the client-build branch, for example
		// "/opt/builds" + "/" + "client.zip".
		String fileName=latestClientBuildPath+"/"+request.getParameter("file_name");
		try {
			String servletAction = request.getHeader("servletAction");
			if ("download_txn_file".equals(servletAction)) {
				request.getHeader("ACCOUNT_NAME");
				String archiveFilename = request.getHeader("filename");
				String downloadName = request.getHeader("DOWNLOADNAME");
				try {
					// The local path is derived from the archive filename through FileUtil. If
					// that file exists and is readable it is streamed directly; otherwise the
					// history routine gets the response and writes it itself.
					String localPath = FileUtil.prefixFile(archiveFilename, 2);
					localPath = FileUtil.makePathConsistant(localPath);
					StringBuilder sb=new StringBuilder();
					File file=new File(localPath);
					byte[] results = null;
					if (FileUtil.existsAndReadable(file,sb)) {
						try {
							response.setContentType("application/octet-stream");
							// The client-chosen DOWNLOADNAME header becomes the saved file's name.
							response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadName + "\"");
							response.setStatus(200);
							try (BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream())) {
								results = FileUtil.streamLocalFileAsBinary(localPath, out);
							}
						} catch (IOException e) {
							// Only logged; the response may already hold part of the file.
							Log.error(getClass(), e.getMessage(), e);
						}
					} else {
						results = FileUtil.streamLocalFileAsBinaryFromHistory(archiveFilename, 2, response, downloadName);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.debug(getClass(), "<DownloadServlet> download_txn_file Exception : " + e.getMessage());
				}
			} else {	
				try {
					//get the current version
					try (BufferedReader in = new BufferedReader(new FileReader(latestClientBuildPath + "/CURRENT_VERSION"))) {
						String buildNumber = in.readLine();
						response.setHeader("LATEST_BUILD", buildNumber);
					}
					//populate the response object with the
                	// data.
					try (ServletOutputStream stream = response.getOutputStream()) {
						response.setContentType("application/octect-stream");
						response.setHeader("Content-Disposition:", "inline; filename=\""+request.getParameter("file_name")+"\";");
	
						//open the requested file
						try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(resolveClientBuildFile(fileName)))) {
							//stuff it in the response
							response.setHeader("FILE_SIZE", "" + bis.available());
							int data;
							// Copies one byte at a time; the BufferedInputStream keeps this from
							// becoming one disk read per byte.
							while ((data = bis.read()) != -1) {
								stream.write(data);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.debug(getClass(), "<DownloadServlet> Exception : " + e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.debug(getClass(), "<DownloadServlet> Exception : " + e.getMessage());
		}
	}

	/**
	 * Canonicalizes both paths, then compares whole segments with Path.startsWith. With base
	 * "/opt/builds", "/opt/builds/../x" resolves to "/opt/x" and is rejected; "/opt/builds2/x" is
	 * rejected too.
	 */
	private File resolveClientBuildFile(String requestedPath) throws IOException {
		Path base = new File(latestClientBuildPath + "/").getCanonicalFile().toPath();
		File file = new File(requestedPath).getCanonicalFile();
		if (!file.toPath().startsWith(base)) {
			throw new FileNotFoundException(requestedPath);
		}
		return file;
	}

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		ServletContext context = config.getServletContext();
		// getInitParameter returns null when the parameter is not configured.
		latestClientBuildPath = context.getInitParameter("BRIDGEGATE.LATEST_CLIENT_UPDATE_PATH");
		Log.debug(getClass(), "<DownloadServlet> Download Servlet is ready.");
	}
}
