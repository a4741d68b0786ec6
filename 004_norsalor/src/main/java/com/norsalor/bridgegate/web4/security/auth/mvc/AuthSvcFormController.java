/*
 * Drives the form for creating, editing, deleting and testing LDAP auth services.
 * formBackingObject builds the AuthService command according to the MODE request attribute: it
 * loads an existing service by ASID for edit, delete and test, masking its stored password with a
 * placeholder, or builds an empty LDAP template for create. createBinder undoes that mask before
 * binding. When the submitted password still equals the placeholder, it restores the stored
 * password from the database and blocks binding of that field. The create, modify and delete
 * handlers delegate to IAuthService and return the form view when validation fails. referenceData
 * runs a test in test mode.
 */
package com.norsalor.bridgegate.web4.security.auth.mvc;

import com.norsalor.bridgegate.adapter.AdapterArg;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.MsgCollector;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Form controller for creating, editing, deleting and testing auth services.
 *
 */
public class AuthSvcFormController extends ExtAbstractMultiFormController {

    /**
     * Both collaborators are set by injection; msger reports errors raised while building the form
     * object.
     */
    private IAuthService authService;
    private Msger msger;

    public void setMsger(Msger msger) {
        this.msger = msger;
    }

    public IAuthService getAuthService() {
        return authService;
    }

    public void setAuthService(IAuthService authService) {
        this.authService = authService;
    }

    /**
     * Function builds the necessary bean to represent action type, mode and any
     * attached input field data.
     */
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        // This empty AuthService is what the method returns when the ASID check below fails.
        AuthService command = new AuthService();
        String mode = (String) request.getAttribute("MODE");
        String asId = (String) request.getAttribute("ASID");
        MsgCollector mc = new MsgCollector();
        try {
            // Mode matching ignores case; any other value, including a missing MODE, is treated as
            // a create request.
            if (null != mode
                    && (mode.equalsIgnoreCase("edit") || mode.equalsIgnoreCase("delete") || mode.equalsIgnoreCase("test"))) {
                // A blank ASID adds a localized error and throws. The catch block below reports it
                // through msger, and the form gets the empty command.
                if (StringUtils.isBlank(asId)) {
                    mc.addErr(LocalizedText.getLocalizedString("MSG_NO_AUTH", LocaleContextHolder.getLocale()),
                            "missing needed credentials to continue to access auth services");
                    throw new UserInputValidationException((ArrayList) mc.getErrs());
                }
                command = authService.getAuthService(asId, LocaleContextHolder.getLocale());
                // Mask the stored password with the placeholder value
                if (command != null && command.getParameters() != null
                        && command.getParameters().get("LDAP_PASS") != null
                        && !((String) command.getParameters().get("LDAP_PASS")).isEmpty()) {
                    command.getParameters().put("LDAP_PASS", AdapterArg.STATIC_STRING_CHAR28);
                }
            } else {
                // This is a create request; start with empty parameters
                Hashtable<String, String> asParams = new Hashtable<String, String>();

                // Set up basic LDAP parameters...
                asParams.put("LDAP_HOST", "");
                asParams.put("LDAP_USER", "");
                asParams.put("LDAP_PASS", "");
                asParams.put("LDAP_BASE_DN", "");
                asParams.put("LDAP_UID_ATTRIBUTE", "");
                asParams.put("LDAP_USER_PREFIX", "");
                asParams.put("LDAP_USER_POSTFIX", "");

                // Finally produce command object...
                command = new AuthService(-1, "", "LDAP", asParams);
            }
        } catch (UserInputValidationException e) {
            // User input validation has failed
            Iterator errIterator = e.getErrors().iterator();
            while (errIterator.hasNext()) {
                MsgCollector.CollectorBean cb = (MsgCollector.CollectorBean) errIterator.next();
                msger.ERR(cb.getUMsg(), cb.getIMsg());
            }
        }
        return command;
    }

    /**
     * In test mode the model is replaced by the test result map. The service type is added under
     * "_auth" whenever a command object exists.
     */
    protected Map referenceData(HttpServletRequest request, Object object, Errors errors)
            throws CommandExecutionException {
        Map model = new HashMap();
        String mode = (String) request.getAttribute("MODE");
        if ("test".equalsIgnoreCase(mode)) {
            model = testAuthSvc(request, (AuthService) object);
        }

        if (null != object) {
            model.put("_auth", ((AuthService) object).getType());
        }
        return model;
    }

    /**
     * The service returns a model whose STATUS entry is a MsgCollector; its messages are printed
     * and the model is then dropped in favour of the success view. A validation failure becomes a
     * global error and returns the form view with the binding model.
     */
    public ModelAndView createAuthSvc(HttpServletRequest request, HttpServletResponse response, AuthService form,
            BindException errors) throws CommandExecutionException {
        Map model = new HashMap();
        try {
            model = authService.saveAuthService(form, LocaleContextHolder.getLocale());
            MsgCollector mc = (MsgCollector) model.get("STATUS");
            mc.printAll();
        } catch (UserInputValidationException e) {
            // User input validation has failed
            errors.reject(null, e.getMessage());
            ModelAndView mav = new ModelAndView();
            mav.setViewName(this.getFormView());
            mav.addAllObjects(errors.getModel());
            return mav;
        }
        return new ModelAndView(this.getSuccessView());
    }
    
    /**
     * Same flow as createAuthSvc, delegating to modifyAuthService.
     */
    public ModelAndView modifyAuthSvc(HttpServletRequest request, HttpServletResponse response, AuthService form,
            BindException errors) throws CommandExecutionException {
        Map model = new HashMap();
        try {
            model = authService.modifyAuthService(form, LocaleContextHolder.getLocale());
            MsgCollector mc = (MsgCollector) model.get("STATUS");
            mc.printAll();
        } catch (UserInputValidationException e) {
            // User input validation has failed
            errors.reject(null, e.getMessage());
            ModelAndView mav = new ModelAndView();
            mav.setViewName(this.getFormView());
            mav.addAllObjects(errors.getModel());
            return mav;
        }
        return new ModelAndView(this.getSuccessView());
    }
    
    /**
     * Same flow as createAuthSvc, delegating to deleteAuthService.
     */
    public ModelAndView deleteAuthSvc(HttpServletRequest request, HttpServletResponse response, AuthService form,
            BindException errors) throws CommandExecutionException {
        Map model = new HashMap();
        try {
            model = authService.deleteAuthService(form, LocaleContextHolder.getLocale());
            MsgCollector mc = (MsgCollector) model.get("STATUS");
            mc.printAll();
        } catch (UserInputValidationException e) {
            // User input validation has failed
            errors.reject(null, e.getMessage());
            ModelAndView mav = new ModelAndView();
            mav.setViewName(this.getFormView());
            mav.addAllObjects(errors.getModel());
            return mav;
        }
        return new ModelAndView(this.getSuccessView());
    }

    /**
     * Tests the given auth service and returns the result model.
     */
    public Map testAuthSvc(HttpServletRequest request, AuthService form) throws CommandExecutionException {

        Map model = new HashMap();
        model = authService.testAuthService(form, LocaleContextHolder.getLocale());
        return model;
    }

    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Called before the request parameters are bound to the command.
     */
    @Override
    protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {
        // The parent binder is created first, so the disallowed field set below applies to the
        // binding that follows.
        ServletRequestDataBinder binder = super.createBinder(request, command);

        // There is no binding for 'LDAP_PASS', so need to check the ldap password
        // to fetch from db if necessary
        String ldapPassword = request.getParameter("txt_password");
        // When the form posts no txt_password, the command's own LDAP_PASS is checked instead;
        // after an edit load that value is the placeholder.
        if (ldapPassword == null && command != null && command instanceof AuthService
                && ((AuthService) command).getParameters() != null
                && ((AuthService) command).getParameters().containsKey("LDAP_PASS")) {
            ldapPassword = (String) ((AuthService) command).getParameters().get("LDAP_PASS");
        }

        // If the password still equals the placeholder, the user did not change it. The stored
        // password is reloaded using the command's id and put back into the parameters, and
        // parameters[LDAP_PASS] is excluded from binding. For example, saving an edited host with
        // the password untouched keeps the stored password, while a newly typed password binds
        // normally.
        if (AdapterArg.STATIC_STRING_CHAR28.equals(ldapPassword)) {
            // Password was not edited; take the stored one from the db
            AuthService dbAuthSvc = authService.getAuthService(
                    String.valueOf(((AuthService) command).getId()), LocaleContextHolder.getLocale());
            ((AuthService) command).getParameters().put("LDAP_PASS",
                    (String) dbAuthSvc.getParameters().get("LDAP_PASS"));
            // and the masked value posted with the form does not replace it
            binder.setDisallowedFields("parameters[LDAP_PASS]");
        }
        return binder;
    }
}
