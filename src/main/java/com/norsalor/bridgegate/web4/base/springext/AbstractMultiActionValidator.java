package com.norsalor.bridgegate.web4.base.springext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * A <code>Validator</code> for the multi-action form controllers. Besides the
 * common checks of <code>validate(Form, Errors)</code>, a subclass holds one
 * method per handler method of the controller, named after it with the suffix
 * "Validate": the handler <code>createAccount</code> is checked by
 * <code>createAccountValidate(Account form, Errors errors)</code>. The form
 * controller calls {@link #validate(String, Object, Errors)} with the name of
 * the handler method the request is sent to.
 */
public abstract class AbstractMultiActionValidator implements Validator {

	/** Suffix of the per-action validation methods. */
	public static final String VALIDATE_SUFFIX = "Validate";

	/**
	 * Runs the common checks: the subclass's <code>validate</code> method that
	 * takes the form's type, if there is one.
	 */
	public void validate(Object target, Errors errors) {
		Method method = findMethod("validate", target);
		if (method != null) {
			invoke(method, target, errors);
		}
	}

	/**
	 * Runs the checks of one action: the method <code>action + "Validate"</code>
	 * that takes the form's type, if the subclass has one.
	 *
	 * @param action the name of the handler method the form is sent to
	 * @param target the bound form
	 * @param errors where the rejections go
	 * @return true if a validation method for the action was found and run
	 */
	public boolean validate(String action, Object target, Errors errors) {
		if (action == null || target == null) {
			return false;
		}
		Method method = findMethod(action + VALIDATE_SUFFIX, target);
		if (method == null) {
			return false;
		}
		invoke(method, target, errors);
		return true;
	}

	private Method findMethod(String name, Object target) {
		if (target == null) {
			return null;
		}
		for (Method method : getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(name) && types.length == 2
					&& types[0] != Object.class
					&& types[0].isInstance(target)
					&& types[1].isAssignableFrom(Errors.class)) {
				return method;
			}
		}
		return null;
	}

	private void invoke(Method method, Object target, Errors errors) {
		try {
			method.invoke(this, target, errors);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
