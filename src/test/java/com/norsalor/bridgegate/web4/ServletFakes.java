/*
 * Builds an HTTP request, its session and a response from java.lang.reflect.Proxy, backed by the
 * maps and byte buffers in the fields, so a test fills them before a controller call and reads
 * them after. Each proxy answers the interface methods it knows by name in a switch and returns
 * NONE for the rest; proxy turns NONE into false, 0, 0L or null by return type. request() and
 * response() build a new proxy on every call, but all proxies from one instance share the same
 * maps, body, output buffer and single session.
 */
package com.norsalor.bridgegate.web4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A request (with its session, parameters and body) and its response, made from the servlet
 * interfaces, for the tests of the web console's controllers.
 */
class ServletFakes {
	final String method;
	final String uri;
	final Map<String, String> params = new HashMap<String, String>();
	final Map<String, Object> attributes = new HashMap<String, Object>();
	final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * getInputStream wraps whatever array this holds at the time of that call, so a body assigned
	 * after request() still applies; the empty default makes the first read return -1.
	 */
	byte[] body = new byte[0];
	/**
	 * Stays null until the response's setContentType is called.
	 */
	String contentType;
	private HttpSession session;

	/**
	 * Reads nameValues in pairs: a trailing name without a value is skipped by the i + 1 bound,
	 * and a repeated name keeps its last value, so ("a", "1", "b") yields only a=1.
	 */
	ServletFakes(String method, String uri, String... nameValues) {
		this.method = method;
		this.uri = uri;
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
	}

	/**
	 * The session is made on first use and then reused, so every request proxy shares it;
	 * invalidate only empties sessionAttributes and the same object keeps being returned.
	 */
	HttpSession session() {
		if (session == null) {
			session = proxy(HttpSession.class, (name, a) -> {
				switch (name) {
				case "getAttribute": return sessionAttributes.get(a[0]);
				case "setAttribute": sessionAttributes.put((String) a[0], a[1]); return null;
				case "removeAttribute": sessionAttributes.remove(a[0]); return null;
				// Enumerates a copy of the keys, so the caller can change attributes while walking
				// the names without breaking a HashMap iterator.
				case "getAttributeNames": return Collections.enumeration(new ArrayList<String>(sessionAttributes.keySet()));
				case "invalidate": sessionAttributes.clear(); return null;
				case "getId": return "test-session";
				default: return NONE;
				}
			});
		}
		return session;
	}

	HttpServletRequest request() {
		return proxy(HttpServletRequest.class, (name, a) -> {
			switch (name) {
			case "getMethod": return method;
			// Both return the whole uri, and the context path is empty, so code that joins context
			// path and servlet path still gets the full uri.
			case "getRequestURI": case "getServletPath": return uri;
			case "getContextPath": return "";
			case "getRequestURL": return new StringBuffer("http://127.0.0.1" + uri);
			case "getRemoteAddr": case "getRemoteHost": return "127.0.0.1";
			case "getParameter": return params.get(a[0]);
			// params holds one value per name, so this is a one-element array, or null when the
			// name is absent.
			case "getParameterValues": return params.containsKey(a[0]) ? new String[] { params.get(a[0]) } : null;
			case "getParameterNames": return Collections.enumeration(new ArrayList<String>(params.keySet()));
			case "getAttribute": return attributes.get(a[0]);
			case "setAttribute": attributes.put((String) a[0], a[1]); return null;
			case "removeAttribute": attributes.remove(a[0]); return null;
			case "getAttributeNames": return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
			// No argument or true creates the session; false returns it only if it already exists,
			// e.g. getSession(false) before any session() call gives null. a is null when the
			// no-argument overload is called through the proxy.
			case "getSession": return (a == null || a.length == 0 || Boolean.TRUE.equals(a[0]) || session != null) ? session() : null;
			case "getHeaderNames": case "getHeaders": return Collections.emptyEnumeration();
			case "getLocale": return Locale.US;
			// A new stream per call, so each call reads body again from its first byte.
			case "getInputStream": return input(body);
			default: return NONE;
			}
		});
	}

	HttpServletResponse response() {
		return proxy(HttpServletResponse.class, (name, a) -> {
			switch (name) {
			// Output stream and writer write into the same out buffer; the writer flushes on its
			// own only on println, printf or format.
			case "getOutputStream": return output(out);
			case "getWriter": return new PrintWriter(out, true);
			case "setContentType": contentType = (String) a[0]; return null;
			// URLs come back unchanged, with no session id added.
			case "encodeURL": case "encodeRedirectURL": return a[0];
			default: return NONE;
			}
		});
	}

	/**
	 * A marker unequal to every real answer, including null, so a handler can return null on
	 * purpose (a missing attribute) while NONE means the method was not handled.
	 */
	private static final Object NONE = new Object();

	private interface Answer {
		Object answer(String method, Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Answer answer) {
		// Proxy passes null as the arguments array for methods without parameters, which the
		// handlers must allow for.
		return (T) Proxy.newProxyInstance(ServletFakes.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object value = answer.answer(m.getName(), a);
			if (value != NONE) {
				return value;
			}
			Class<?> r = m.getReturnType();
			// Unhandled methods get false, 0 or 0L for those primitive return types and null for
			// everything else, including void.
			return r == boolean.class ? Boolean.FALSE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
		});
	}

	private static ServletInputStream input(byte[] bytes) {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		return new ServletInputStream() {
			public int read() { return in.read(); }
			// Finished once every byte has been read; always ready, and the listener is ignored,
			// so callers never wait.
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
	}

	private static ServletOutputStream output(ByteArrayOutputStream out) {
		return new ServletOutputStream() {
			public void write(int b) { out.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
	}
}
