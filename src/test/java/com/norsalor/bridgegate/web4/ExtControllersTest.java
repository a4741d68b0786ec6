/*
 * Tests two controller bases by calling handleRequest with fake servlet requests. The form
 * controller picks its handler from the request path, runs the matching validator method on the
 * bound command, and only then runs the handler. The script controller fills handler arguments
 * from positional request parameters and writes the returned map as JSON. Each test builds a
 * controller, gives it a one-entry path-to-method resolver, and checks the result.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.PropertiesMethodNameResolver;

/**
 * The multi-action bases of the console: a form is checked by the validator method of its
 * handler and then sent to that handler; a script call's arguments come from arg0, arg1, ...
 * and its answer is written as JSON.
 */
public class ExtControllersTest {

	public static class Form {
		private String name;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	/**
	 * The test expects saveValidate to be used for the save handler because of its name, so a
	 * rejection here keeps save from running.
	 */
	public static class FormValidator extends AbstractMultiActionValidator {
		public boolean supports(Class clazz) { return Form.class.equals(clazz); }
		public void saveValidate(Form form, Errors errors) {
			if (form.getName() == null || form.getName().isEmpty()) {
				// A global error with a null code is enough to fail validation, and the message
				// serves only as default text.
				errors.reject(null, "name required");
			}
		}
	}

	public static class FormController extends ExtAbstractMultiFormController {
		public void afterPropertiesSet() { }
		public ModelAndView save(HttpServletRequest request, HttpServletResponse response, Form form, BindException errors) {
			return new ModelAndView("saved", "name", form.getName());
		}
	}

	public static class ScriptController extends ExtMultiActionController {
		public void afterPropertiesSet() { }
		/**
		 * The test expects id and all to be filled from arg0 and arg1 in that order, converted to
		 * String and Boolean, so arg0=42 and arg1=true give "42:true".
		 */
		public Map<String, Object> lookup(HttpServletRequest request, HttpServletResponse response, String id, Boolean all) {
			return Collections.<String, Object>singletonMap("result", id + ":" + all);
		}
	}

	/**
	 * Maps exactly one request path to one handler name.
	 */
	private static PropertiesMethodNameResolver resolver(String path, String method) {
		PropertiesMethodNameResolver r = new PropertiesMethodNameResolver();
		Properties p = new Properties();
		p.setProperty(path, method);
		r.setMappings(p);
		return r;
	}

	@Test
	public void formIsValidatedForItsHandlerAndThenHandled() throws Exception {
		FormController c = new FormController();
		c.setMethodNameResolver(resolver("/x/save", "save"));
		c.setCommandClass(Form.class);
		c.setFormView("form");
		c.setValidator(new FormValidator());

		// With no name parameter, name stays null and saveValidate rejects it, so the form view is
		// returned instead of save's view.
		ServletFakes empty = new ServletFakes("POST", "/x/save");
		ModelAndView refused = c.handleRequest(empty.request(), empty.response());
		assertEquals("form", refused.getViewName());

		ServletFakes named = new ServletFakes("POST", "/x/save", "name", "acme");
		ModelAndView saved = c.handleRequest(named.request(), named.response());
		assertEquals("saved", saved.getViewName());
		assertEquals("acme", saved.getModel().get("name"));
	}

	@Test
	public void scriptCallTakesItsArgumentsAndAnswersJson() throws Exception {
		ScriptController c = new ScriptController();
		c.setMethodNameResolver(resolver("/x/lookup", "lookup"));
		ServletFakes call = new ServletFakes("POST", "/x/lookup", "arg0", "42", "arg1", "true");
		// A null ModelAndView means the answer was written straight to the response instead of
		// rendered by a view.
		assertNull(c.handleRequest(call.request(), call.response()));
		assertEquals("application/json", call.contentType);
		// The test expects the map returned by lookup to be written as a JSON object in UTF-8.
		assertEquals("{\"result\":\"42:true\"}", call.out.toString("UTF-8"));
	}
}
