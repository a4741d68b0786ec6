/*
 * Copies the simple values of an HTTP request into a workflow session. Each getter of
 * RequestHandler walks one source (request attributes, parameters, headers or the existing
 * session's attributes). It keeps values that are String, Number or Boolean under their
 * lower-cased name and passes the map to the workflow session's session-only variables when a
 * session is given. It returns the map either way, and each call builds a fresh map.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.workflow.WFSession;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Hands the values of a web request to a workflow run.
 */
public class WFExecuteServlet {

	private WFExecuteServlet() {
	}

	/**
	 * Reads the values of a request (attributes, parameters, headers and
	 * session attributes), each by its name in lower case, and puts them into
	 * the workflow session as session-only variables.
	 */
	public static class RequestHandler {

		/**
		 * The request every getter reads; the getters keep no other state, so they can be called
		 * in any order and each reads the request afresh.
		 */
		private final HttpServletRequest request;

		public RequestHandler(HttpServletRequest request) {
			this.request = request;
		}

		public Map<String, String> getAttributes(WFSession wfSession) {
			Map<String, String> values = new HashMap<String, String>();
			for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				put(values, name, request.getAttribute(name));
			}
			return toSession(values, wfSession);
		}

		public Map<String, String> getParameters(WFSession wfSession) {
			Map<String, String> values = new HashMap<String, String>();
			for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				// getParameter gives only the first value of a repeated parameter.
				put(values, name, request.getParameter(name));
			}
			return toSession(values, wfSession);
		}

		public Map<String, String> getHeaderValues(WFSession wfSession) {
			Map<String, String> values = new HashMap<String, String>();
			for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				put(values, name, request.getHeader(name));
			}
			return toSession(values, wfSession);
		}

		public Map<String, String> getSessionAttributes(WFSession wfSession) {
			Map<String, String> values = new HashMap<String, String>();
			// false keeps this call from creating an HTTP session; without one the map stays
			// empty, and that empty map is still handed to the workflow session.
			HttpSession session = request.getSession(false);
			if (session != null) {
				for (Enumeration<String> names = session.getAttributeNames(); names.hasMoreElements();) {
					String name = names.nextElement();
					put(values, name, session.getAttribute(name));
				}
			}
			return toSession(values, wfSession);
		}

		/** Only values that are text or numbers are taken. */
		private static void put(Map<String, String> values, String name, Object value) {
			if (name != null && (value instanceof String || value instanceof Number || value instanceof Boolean)) {
				// Lower-casing with a fixed locale keeps names the same whatever the server's
				// default locale; names that differ only in case collide, and the one read last
				// wins.
				values.put(name.toLowerCase(Locale.ENGLISH), value.toString());
			}
		}

		private static Map<String, String> toSession(Map<String, String> values, WFSession wfSession) {
			if (wfSession != null) {
				wfSession.addSessionOnlyVariables(values);
			}
			return values;
		}
	}
}
