package com.norsalor.bridgegate.web4.base.mvc;

import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.validation.BindException;
import org.springframework.validation.Validator;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractFormController;
import org.springframework.web.servlet.mvc.multiaction.InternalPathMethodNameResolver;
import org.springframework.web.servlet.mvc.multiaction.MethodNameResolver;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

/**
 * A form controller whose submissions are handled by several methods: the
 * method name resolver names the handler method of a request, which is called
 * with the bound form:
 * <code>ModelAndView name(HttpServletRequest, HttpServletResponse, Form, BindException)</code>
 * (the <code>BindException</code> may be left out; a handler may also answer
 * a view name, or null when it wrote the response itself).
 * <p>
 * Validators that extend {@link AbstractMultiActionValidator} are asked for
 * the checks of the handler method too. <code>formBackingObject</code> may
 * answer a <code>ModelAndView</code> in place of a form (for example when the
 * user may not see the requested record): that view is shown as it is.
 * The form and success views are plain properties that subclasses may override.
 */
public abstract class ExtAbstractMultiFormController extends AbstractFormController implements InitializingBean {

	private MethodNameResolver methodNameResolver = new InternalPathMethodNameResolver();
	private String formView;
	private String successView;

	public String getFormView() {
		return formView;
	}

	public void setFormView(String formView) {
		this.formView = formView;
	}

	public String getSuccessView() {
		return successView;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	public MethodNameResolver getMethodNameResolver() {
		return methodNameResolver;
	}

	public void setMethodNameResolver(MethodNameResolver methodNameResolver) {
		this.methodNameResolver = methodNameResolver;
	}

	/**
	 * @return the name of the handler method for the request
	 */
	protected String getHandlerMethodName(HttpServletRequest request) throws NoSuchRequestHandlingMethodException {
		return methodNameResolver.getHandlerMethodName(request);
	}

	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors)
			throws Exception {
		Validator[] validators = getValidators();
		if (validators == null || command instanceof ModelAndView || suppressValidation(request, command, errors)) {
			return;
		}
		String methodName;
		try {
			methodName = getHandlerMethodName(request);
		} catch (NoSuchRequestHandlingMethodException e) {
			return;
		}
		for (Validator validator : validators) {
			if (validator instanceof AbstractMultiActionValidator && validator.supports(command.getClass())) {
				((AbstractMultiActionValidator) validator).validate(methodName, command, errors);
			}
		}
	}

	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors)
			throws Exception {
		if (errors.getTarget() instanceof ModelAndView) {
			return (ModelAndView) errors.getTarget();
		}
		return showForm(request, errors, getFormView());
	}

	@Override
	protected ModelAndView processFormSubmission(HttpServletRequest request, HttpServletResponse response,
			Object command, BindException errors) throws Exception {
		if (command instanceof ModelAndView) {
			return (ModelAndView) command;
		}
		if (errors.hasErrors()) {
			return showForm(request, response, errors);
		}
		return onSubmit(request, response, command, errors);
	}

	/**
	 * Sends the valid submission to the handler method the resolver names.
	 */
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command,
			BindException errors) throws Exception {
		String methodName = getHandlerMethodName(request);
		Method method = findHandlerMethod(methodName, command);
		if (method == null) {
			throw new NoSuchRequestHandlingMethodException(methodName, getClass());
		}
		Object[] args = (method.getParameterTypes().length == 4)
				? new Object[] { request, response, command, errors }
				: new Object[] { request, response, command };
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
		if (result instanceof ModelAndView) {
			return (ModelAndView) result;
		}
		if (result instanceof String) {
			return new ModelAndView((String) result);
		}
		return null;
	}

	private Method findHandlerMethod(String methodName, Object command) {
		for (Method method : getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(methodName) || types.length < 3 || types.length > 4) {
				continue;
			}
			if (types[0] == HttpServletRequest.class && types[1] == HttpServletResponse.class
					&& (command == null || types[2].isInstance(command))
					&& (types.length == 3 || types[3].isAssignableFrom(BindException.class))) {
				return method;
			}
		}
		return null;
	}
}
