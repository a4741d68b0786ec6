// Stand-in for the portal library's PortalUtil (not on Maven Central): keeps the portal user of a request in its session.
package org.light.portal.core;

import javax.servlet.http.HttpServletRequest;

public class PortalUtil {

	/** Session attribute under which the portal user key is kept. */
	public static final String USER_KEY = "org.light.portal.user";

	/** Makes userKey (id::name::account) the portal user of the request's session. */
	public static void setUser(HttpServletRequest request, String userKey) {
		request.getSession(true).setAttribute(USER_KEY, userKey);
	}
}
