/*
 * Reads the progress record kept in the "progressInfo" session attribute, creating a session if
 * needed.
 */
package com.norsalor.bridgegate.web4.multipart;

import javax.servlet.http.HttpServletRequest;

public class ProgressMonitor
{
	
	public ProgressInfo getProgressInfo(HttpServletRequest withRequest)
	{
		return (ProgressInfo) withRequest.getSession(true).getAttribute("progressInfo");
	}
}
