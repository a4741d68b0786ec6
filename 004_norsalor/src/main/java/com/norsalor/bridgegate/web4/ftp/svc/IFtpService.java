/*
 * Declares the two calls that add FTP or SSH server statistics to a caller's model map and return
 * a map.
 */
package com.norsalor.bridgegate.web4.ftp.svc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IFtpService {

    Map<String, Object> getFtpStats(HttpServletRequest request, Map<String, Object> model);

    Map<String, Object> getSshStats(HttpServletRequest request, Map<String, Object> model);
}
