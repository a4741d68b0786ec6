package com.norsalor.bridgegate.web4.base.mvc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The multi-action controller of the web console. Handler methods that answer
 * a page (<code>ModelAndView</code>) or write the response themselves
 * (<code>void</code>) are run as by <code>MultiActionController</code>.
 * <p>
 * Handler methods that answer data (a <code>Map</code>, a <code>List</code>,
 * a <code>String</code>, a <code>boolean</code> ...) serve the pages' script
 * calls: their arguments after the request (and the response, where the method
 * takes it) are taken from the request parameters <code>arg0</code>,
 * <code>arg1</code>, ... in order, and the answer is written to the response as JSON.
 */
public abstract class ExtMultiActionController extends MultiActionController implements InitializingBean {

	/** Prefix of the request parameters that carry a data call's arguments. */
	public static final String ARG_PARAM_PREFIX = "arg";

	private final ObjectMapper jsonMapper = new ObjectMapper();

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String methodName = getMethodNameResolver().getHandlerMethodName(request);
		Method method = findDataMethod(methodName);
		if (method == null) {
			return super.handleRequestInternal(request, response);
		}
		Class<?>[] types = method.getParameterTypes();
		int first = firstArg(types);
		Object[] args = new Object[types.length];
		args[0] = request;
		if (first == 2) {
			args[1] = response;
		}
		for (int i = first; i < types.length; i++) {
			args[i] = convert(request.getParameter(ARG_PARAM_PREFIX + (i - first)), types[i]);
		}
		Object result;
		try {
			result = method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw (Error) cause;
		}
		if (!response.isCommitted()) {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			jsonMapper.writeValue(response.getWriter(), result);
		}
		return null;
	}

	/**
	 * @return the public data method of that name (see the class comment), or
	 *         null if the name is not one
	 */
	private Method findDataMethod(String methodName) {
		for (Method method : getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(methodName) || types.length < 1 || types[0] != HttpServletRequest.class) {
				continue;
			}
			Class<?> returnType = method.getReturnType();
			if (returnType == ModelAndView.class || returnType == void.class) {
				return null;
			}
			for (int i = firstArg(types); i < types.length; i++) {
				if (!isSimple(types[i])) {
					return null;
				}
			}
			return method;
		}
		return null;
	}

	/** The index of a data method's first argument from the request parameters: after the request and the response. */
	private static int firstArg(Class<?>[] types) {
		return types.length > 1 && types[1] == HttpServletResponse.class ? 2 : 1;
	}

	private static boolean isSimple(Class<?> type) {
		return type == String.class || type == Boolean.class || type == boolean.class
				|| type == Integer.class || type == int.class || type == Long.class || type == long.class;
	}

	private static Object convert(String value, Class<?> type) {
		if (type == String.class) {
			return value;
		}
		if (type == Boolean.class || type == boolean.class) {
			return (value == null && type == Boolean.class) ? null : Boolean.valueOf(value);
		}
		if (value == null || value.trim().isEmpty()) {
			return type.isPrimitive() ? (type == int.class ? (Object) 0 : (Object) 0L) : null;
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value.trim());
		}
		return Long.valueOf(value.trim());
	}
}
