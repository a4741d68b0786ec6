/*
 * Runs the login pages of a Spring multi-form controller. It builds the User command, fills the
 * page model, and answers password, SAML and one-time-code logins. It also handles forgotten,
 * expired and changed passwords, locale choice, one-time-code secret setup and clearing, and
 * license zip upload. formBackingObject can swap this controller's form view for the
 * forgot-password view and read a SAML response, createBinder copies one-time-code fields onto the
 * command, and referenceData restores the form view and adds flags and auth service lists.
 * Handlers pass state to later requests through sessionMgr and session attributes such as
 * USER_NAME, LOCALE, MSG_PROBLEM, MSG_INFORM and command. forgotPwd, setup2FA and clear2FA write a
 * JSON body themselves and return null.
 */
package com.norsalor.bridgegate.web4.security.auth.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.mvc.ServerMgrController;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.Response;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.email.Email;
import com.norsalor.email.EmailClient;
import com.norsalor.email.EmailResponse;
import com.norsalor.email.EmailWriter;
import com.norsalor.util.FileUtil;
import com.norsalor.util.TimeBasedOneTimePasswordUtil;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.WebUtils;

/**
 * Keeps no per-user data in fields except the form view, which formBackingObject and referenceData
 * change through setFormView on this shared instance; collaborators and view names arrive through
 * the setters below, and handlers read the logged-in user from sessionMgr.
 */
public class AuthFormController extends ExtAbstractMultiFormController {
	private IAuthService authService;
	private IServerService serverService;
	private ListBoxInputUtil lbInputUtil;
	private IGroupService groupService;
	private SessionManager sessionMgr;
	/**
	 * View names returned in ModelAndView results: accountView is shown when a user's default
	 * account is missing, inactive or deleted, loginView after password and locale changes, and
	 * resetPasswordView when a login needs a new password.
	 */
	private String accountView;
	private String loginView;
	private String samlLoginView;

	private String resetPasswordView;
	private String forgotPasswordView;
	private String setup2FAView;
	private String clear2FAView;

	/**
	 * Collects ERR and WARN messages for the page; licenseUpload reads its problems collection to
	 * decide whether the uploaded zip is deleted.
	 */
	private Msger msger;
	private static final String CRYPTKEY = "CRYPT-KEY-PLACEHOLDER";
	private Crypt cryptPlug = new Crypt("DESede");
	private String licenseUploadZipView;
	private String filePath = "";
	
	/**
	 * Entry names the uploaded license zip must contain; licenseUpload writes both into conf on
	 * the target host after backing up the current copies.
	 */
	public static final String LIC_CONF_FILE = "BGLic.xml";
	public static final String LIC_KEYSTORE_FILE = "lic.keystore";
	public static final String BRIDGEGATE_CONF_PATH = "/bridgegate" + File.separator + "conf" + File.separator;
	public static final String BRIDGEGATE_BIN_PATH = "/bridgegate" + File.separator + "bin" + File.separator;
	/**
	 * Relative backup folder conf/licbkup, built with the platform separator, that receives the
	 * previous license files before they are overwritten.
	 */
	public static final String BRIDGEGATE_BACKUP_PATH = "conf" + File.separator + "licbkup" + File.separator;
	
	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public void setAuthService(IAuthService authService) {
		this.authService = authService;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public IGroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}

	public String getAccountView() {
		return accountView;
	}

	public void setAccountView(String accountView) {
		this.accountView = accountView;
	}

	public String getLoginView() {
		return loginView;
	}

	public void setLoginView(String loginView) {
		this.loginView = loginView;
	}

	public String getForgotPasswordView() {
		return forgotPasswordView;
	}

	public void setForgotPasswordView(String forgotPasswordView) {
		this.forgotPasswordView = forgotPasswordView;
	}

	public String getResetPasswordView() {
		return resetPasswordView;
	}

	public void setResetPasswordView(String resetPasswordView) {
		this.resetPasswordView = resetPasswordView;
	}

	public String getSetup2FAView() {
		return setup2FAView;
	}
	
	public void setSetup2FAView(String setup2FAView) {
		this.setup2FAView = setup2FAView;
	}

	public String getClear2FAView() {
		return clear2FAView;
	}
	
	public void setClear2FAView(String clear2FAView) {
		this.clear2FAView = clear2FAView;
	}

	/**
	 * Reads the country from characters 3 and 4 of a Locale.toString() style value, so "de_DE"
	 * gives "DE"; a value shorter than five characters, such as "de", makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getCountry(String localeString) {
		String country = localeString.substring(3, 5);
		return country;
	}

	/**
	 * Reads the language as the first two characters, so "de_DE" gives "de"; referenceData pairs
	 * it with getCountry to rebuild the cookie locale.
	 */
	public String getLanguage(String localeString) {
		String language = localeString.substring(0, 2);
		return language;
	}
	
	public String getLicenseUploadZipView() {
		return licenseUploadZipView;
	}

	public void setLicenseUploadZipView(String licenseUploadZipView) {
		this.licenseUploadZipView = licenseUploadZipView;
	}

	public IServerService getServerService() {
		return serverService;
	}

	public void setServerService(IServerService serverService) {
		this.serverService = serverService;
	}

	/**
	 * Builds a fresh User command for each request in steps. The username comes from the session,
	 * and a SAMLResponse parameter can replace it. A selectedId can set the auth type. A
	 * forgot-password link can replace the whole command with the stored user and switch the form
	 * view.
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {

		User command = new User();
		
		// USER_NAME is written by loginSetLocale and by the one-time-code branches of
		// loginSubmission and check2FA, so the typed username survives the round trip back to the
		// form.
		command.setUserName((String) request.getSession(true).getAttribute("USER_NAME"));

        // Setting authType to SAML together with the raw samlResponse makes loginSubmission take
        // its response branch instead of redirecting again; a response without nameID leaves the
        // command as a plain form.
        if (null != request.getParameter("SAMLResponse")) {
            Log.debug(AuthFormController.class, "Request contains SAMLResponse, so processing SAML Login");

            String samlResponse = request.getParameter("SAMLResponse");
            Map<String, String> paramsMap = BGSAMlUtil.parseResponse(samlResponse);

            // auth_cloud is kept as a request attribute, which loginSubmission reads as isCloud;
            // it lives only for this request, so later requests fall back to WebUtil.isBGCloud.
            if (paramsMap.containsKey("auth_cloud"))
                request.setAttribute("auth_cloud", paramsMap.get("auth_cloud"));

            if (paramsMap.containsKey("nameID")) {
                Log.debug(AuthFormController.class, "SAMLResponse contains nameID: " + paramsMap.get("nameID"));
                command.setUserName(paramsMap.get("nameID"));
                command.setSamlResponse(samlResponse);
                command.setAuthType("SAML");
            }
        }

		// Runs after the SAML block, so a selectedId overrides the SAML auth type with the chosen
		// service's type.
		if (null != request.getParameter("selectedId")) {
			AuthService selectedType = this.authService.getAuthService(request.getParameter("selectedId"),
					LocaleContextHolder.getLocale());
			command.setAuthType(selectedType.getType());
		}

		// Captured before any change so referenceData can put it back through the origFormView
		// attribute.
		String formView = getFormView();
		// The link token is accepted from the _fp parameter or the _fp request attribute;
		// validateForgotPasswordLink reads them in the same order.
		if (request.getParameter("_fp") != null || request.getAttribute("_fp") != null) {
			try {
				command = validateForgotPasswordLink(request, command);
				// validateForgotPasswordLink throws for every rejected link, so reaching this test
				// means a stored user was found; only a copy without an id falls to the error
				// below, and an accepted link switches the controller to the forgot-password view.
				if (command.getId() != null) {
					request.setAttribute("origFormView", formView);
					setFormView(getForgotPasswordView());
				} else
					// invalid user
					request.getSession(true).setAttribute("MSG_PROBLEM",
							LocalizedText.getLocalizedString("ERR_FORGOT_PWD_USR_ID_NOT_FOUND",
									LocaleContextHolder.getLocale()));
			} catch (UserInputValidationException uiex) {
				// A rejected link leaves the command as built above and shows the reason through
				// the MSG_PROBLEM session attribute.
				request.getSession(true).setAttribute("MSG_PROBLEM", uiex.getMessage());
			}
		}
		
		WebUtil.checkForLatestServicePack(request, sessionMgr);
		return command;
	}

	/**
	 * Reverses getForgotPasswordLink: the token is the hex form of "userId~millis". The user is
	 * accepted only when the license is active, the id exists and matches, and the timestamp is
	 * under 24 hours old. For id 42 at 5000 ms the token 34327e35303030 decodes back to 42 and
	 * 5000. Every failure throws UserInputValidationException with a localized message.
	 */
	private User validateForgotPasswordLink(final HttpServletRequest request, User form)
			throws UserInputValidationException, CommandExecutionException {
		String userID = null;
		String rgstDT = null;
		String passwordLink = request.getParameter("_fp");
		if (passwordLink == null || passwordLink.isEmpty())
			passwordLink = (String) request.getAttribute("_fp");
		if (passwordLink != null && !passwordLink.isEmpty()) {
			try {
				// A token of odd length or with non-hex characters makes decodeHex throw; a token
				// without "~" sets userID but fails on splits[1], leaving rgstDT null so the
				// missing-parameters error is thrown below. Errors here are only logged.
				final byte[] bytes = Hex.decodeHex(passwordLink.toCharArray());
				String[] splits = new String(bytes).split("~");
				userID = splits[0];
				rgstDT = splits[1];
			} catch (Exception e) {
				Log.error(this.getClass(), "validateForgotPasswordLink() error: " + e.getMessage());
			}
		}
		if (userID != null && rgstDT != null) {
			// An unparsable timestamp becomes 1 ms after the epoch, which is always more than 24
			// hours ago, so such a link is reported as expired.
			long requestDateMilli = (long) 1;
			try {
				requestDateMilli = Long.parseLong(rgstDT);
			} catch (NumberFormatException nfe) {
				requestDateMilli = (long) 1;
			}
		
			// License state is checked before any user lookup, so an inactive server rejects every
			// link.
			if (!BridgeGateController.isServerActive()) {
				throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID",
						LocaleContextHolder.getLocale()));
			}
			
			User forgotPasswordUser = null;
			try {
				// Lookup exceptions are swallowed, so a failing lookup is reported the same way as
				// an unknown user.
				forgotPasswordUser = AdminPersister.getInstance().getUser(userID);
			} catch (Exception e) {
			}
			if (forgotPasswordUser == null)
				throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_FORGOT_PWD_USR_NOT_FOUND",
						LocaleContextHolder.getLocale()));
			// Rejects a lookup that returns a record whose id differs from the id in the link.
			if (!userID.equals(forgotPasswordUser.getId()))
				throw new UserInputValidationException(LocalizedText
						.getLocalizedString("ERR_FORGOT_PWD_USR_ID_MISMATCH", LocaleContextHolder.getLocale()));

			// Determine if passed delta time IS NOT currentDateTime-24hrs
			if (new DateTime().minusHours(24).isAfter(requestDateMilli))
				throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_FORGOT_PWD_LINK_EXPIRED",
						LocaleContextHolder.getLocale()));

			// Works on a copy with both password fields blanked, so the forgot-password form does
			// not prefill the stored password; the cloud check below still reads the original
			// user.
			form = forgotPasswordUser.copy();
			form.setPassword("");
			form.setCpassword("");
			if (WebUtil.isBGCloud(request) && !forgotPasswordUser.canUseCloud())
				throw new UserInputValidationException(LocalizedText
						.getLocalizedString("ERR_USER_CANNOT_USE_BG_CLOUD", LocaleContextHolder.getLocale()));
			return form;
		} else
			throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_FORGOT_PWD_PARAMS_MISSING",
					LocaleContextHolder.getLocale()));
	}

	/**
	 * Builds the login page model in several steps. It resolves the locale from the clientlanguage
	 * cookie and flags an inactive license. It queues cluster and system warnings and exposes the
	 * password history. It restores the form view and lists non-LDAP auth services with the
	 * configured default first, plus a JSON copy.
	 */
	@Override
	protected Map referenceData(HttpServletRequest request, Object object, Errors errors)
			throws CommandExecutionException, IOException {
		Cookie cookie = WebUtils.getCookie(request, "clientlanguage");
		Locale locale = null;
		// showupload is reset on every render and set again only when the license is inactive, so
		// the upload form appears only in that state.
		request.getSession(true).setAttribute("showupload", false);
		if (cookie != null) {
			String localeString = cookie.getValue();
			// The cookie holds Locale.toString() as written by loginSubmission or loginSetLocale,
			// so "de_DE" becomes new Locale("de", "DE"); LocaleContextHolder is thread-bound,
			// which is why both branches end with the locale set again below.
			locale = new Locale(getLanguage(localeString), getCountry(localeString));
			LocaleContextHolder.setLocale(locale);
			request.getSession(true).setAttribute("LOCALE", locale);
		} else {
			locale = Locale.getDefault();
		}
		request.getSession(true).setAttribute("LOCALE", locale);
		LocaleContextHolder.setLocale(locale);
		Map model = new HashMap();
		model.put("MFA_MODE", "NULL");
		model.put("localeChoices", lbInputUtil.localeChoices(LocaleContextHolder.getLocale()));
		
		if (!BridgeGateController.isServerActive()) {
			Log.error(this.getClass(), "Failed. BG License is invalid or has expired");
			request.getSession(true).setAttribute("showupload", true);
			request.getSession(true).setAttribute("MSG_PROBLEM", 
					LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID",
							LocaleContextHolder.getLocale()));
		}

		// A non-empty cluster bind warning is reported as an error on every render: the first
		// argument is the text passed through TextUtil.formatStrForTD with 550, the second the raw
		// text.
		if (BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() > 0)
			msger.ERR(TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550),
			BridgeGateController.getClusterBindErrorWarning());
		
		// The license-expiry warning carries its text only on the first render of a session;
		// sessionMgr's printed flag makes later renders pass null as the second argument. Cloud
		// requests get no system warnings; refreshSystemWarnings repeats this loop without that
		// check.
		if (BridgeGateController.getInstance().isShowPortalErrors() && !WebUtil.isBGCloud(request)) {
			for (String warning : SystemManager.getSystemWarnings()) {
				String println = warning;
				if (warning != null && warning.startsWith("The BridgeGate Server license will expire in")) {
					if (sessionMgr.getPrintedLicenseWarning(request)) {
						println = null;
					} else {
						sessionMgr.setPrintedLicenseWarning(request, true);
					}
				}

				msger.WARN(TextUtil.formatStrForTD(warning, 550), println);
			}
		}
		try {
			// Exposes the password history plus the current password as pwdHistoryStr, joined by a
			// control-character separator. History "a" and password "b" give "a", separator, "b";
			// an empty history gives just "b". Any exception leaves the attribute unset.
			String pwdHistoryStr = ((User) object).getPasswordHistory();
			if (pwdHistoryStr == null)
				pwdHistoryStr = "";
			if (((User) object).getPassword() != null && !((User) object).getPassword().isEmpty())
				if (pwdHistoryStr.isEmpty())
					pwdHistoryStr = ((User) object).getPassword();
				else
					pwdHistoryStr = pwdHistoryStr + "\u001E" + ((User) object).getPassword();
			request.setAttribute("pwdHistoryStr", pwdHistoryStr);
		} catch (Exception e) {
		}

		// For forgot-password links the validated command is kept in the session, where
		// forgotPassword picks up its id, username and email on the next POST and then removes it.
		if (request.getParameter("_fp") != null || request.getAttribute("_fp") != null) {
			request.getSession().setAttribute("command", (User) object);
			model.put("command", (User) object);
		}

		// Puts back the form view saved by formBackingObject, so the switch to the forgot-password
		// view does not remain on this controller for later requests.
		if (request.getAttribute("origFormView") != null)
			setFormView((String) request.getAttribute("origFormView"));
		
		// The three flags copy global settings from the controller singleton;
		// addBridgegateAuthServices and addCloudAuthServices set the same keys on error pages.
		if (BridgeGateController.getInstance().rememberPassword)
			model.put("REMEMBER_PASSWORD", true);
		else
			model.put("REMEMBER_PASSWORD", false);
		
		if (BridgeGateController.getInstance().isBridgegateAuthService)
			model.put("BRIDGEGATE_AUTH_FLAG", true);
		else
			model.put("BRIDGEGATE_AUTH_FLAG", false);
		
		if (BridgeGateController.getInstance().isCloudAuthService)
			model.put("CLOUD_AUTH_FLAG", true);
		else
			model.put("CLOUD_AUTH_FLAG", false);
		
        // LDAP services are left out of the choices, compared case-insensitively on type.
        List<AuthService> services = AdminPersister.getInstance().getAuthServices();
        List<AuthService> authTypes = services.stream().filter(s -> { return !(s.getType().equalsIgnoreCase("LDAP")); }).collect(Collectors.toList());
		model.put("authTypes", authTypes);

        String defaultAuthService = BridgeGateController.getDefaultAuthService();
        // With a configured default, the list is rebuilt without it and the default is inserted at
        // index 0. Services A, B, C with default "b" give B, A, C. The default is searched in all
        // services, so an LDAP default is still inserted; with no match the unsorted list stays in
        // the model.
        if (StringUtils.isNotBlank(defaultAuthService)) {
            List<AuthService> authTypesSorted = authTypes.stream().filter(s -> {return !(s.getName().equalsIgnoreCase(defaultAuthService));}).collect(Collectors.toList());
            Optional<AuthService> matchingObject = services.stream().filter(s -> s.getName().equalsIgnoreCase(defaultAuthService)).findFirst();
            AuthService selectedType = matchingObject.orElse(null);

            if (null!=selectedType) {
                authTypesSorted.add(0, selectedType);
                model.put("authTypes", authTypesSorted);
            }
        }

		// The JSON copy is built from the unsorted list and holds only id, name and type; an entry
		// whose constructor throws is serialized as null.
		ObjectMapper mapper = new ObjectMapper();

		List<AuthService> authTypesClone = new ArrayList<>();

		authTypesClone = authTypes.stream().map(s -> {
            AuthService t = null;
            try {
                t = new AuthService(s.getId(), s.getName(), s.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return t;
        }).collect(Collectors.toList());

        model.put("authTypesStr", mapper.writeValueAsString(authTypesClone));

        User usr = (User)object;
        // A selectedId bound onto the command sets its auth type and republishes the command in
        // the model, like the selectedId step in formBackingObject.
        if (null!=usr.getSelectedId()) {
            AuthService selectedType = this.authService.getAuthService(String.valueOf(usr.getSelectedId()), LocaleContextHolder.getLocale());
            ((User)object).setAuthType(selectedType.getType());
            model.put("command",   (User)object);
        }
        return model;
    }

	/**
	 * Starts a SAML login for a selected service of type SAML. authService.testAuthService returns
	 * a map whose URL entry is the redirect target. The method sets a 302 with that Location and
	 * returns "redirect:" plus the URL as a view name. Any other case returns null, which
	 * loginSubmission still wraps in a ModelAndView.
	 */
	public String doSAMLAuthentication(HttpServletRequest request, HttpServletResponse httpServletResponse, User form) throws CommandExecutionException {
        Map model = new HashMap();

        AuthService command = new AuthService();
        if (null != form.getSelectedId())  {
            command = this.authService.getAuthService(""+form.getSelectedId(), LocaleContextHolder.getLocale());
            if (command.getType().equalsIgnoreCase("SAML")) {
                model = this.authService.testAuthService(command, LocaleContextHolder.getLocale());
                httpServletResponse.setHeader("Location", (String)model.get("URL"));
                httpServletResponse.setStatus(302);
                return "redirect:"+(String)model.get("URL");
            }
        }
        return null;
    }

	/**
	 * Saves the new password chosen through a forgot-password link. The user is found by username
	 * or email, and the two passwords must match. The stored user gets the password, the change
	 * date, a first login date when a reset was pending, and the updated history. Success clears
	 * the session and shows the login view; a validation failure returns the form view with the
	 * reason.
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView forgotPassword(HttpServletRequest request, HttpServletResponse response, User form,
			BindException errors) throws LoginException, CommandExecutionException {
		User _sessionUser = null;
		User _user = new User();
		Map model = new HashMap();
		// The command saved by referenceData supplies id, username and email, and is removed so it
		// is used once.
		if (request.getSession().getAttribute("command") != null) {
			_user = (User) request.getSession().getAttribute("command");
			form.setId(_user.getId());
			form.setUserName(_user.getUserName());
			form.setEmail(_user.getEmail());
			request.getSession().removeAttribute("command");
		}
		_sessionUser = (User) sessionMgr.getUser(request);
		try {
			if (!BridgeGateController.isServerActive()) {
				throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID",
						LocaleContextHolder.getLocale()));
			}
			String formUserName = form.getUserName();
			String formUserEmail = form.getEmail();
			String password = form.getPassword();
			String cPassword = form.getCpassword();
			
			User forgotPasswordUser = null;
			try {
				// Tried first with the username and then with the email; exceptions count as not
				// found.
				forgotPasswordUser = AdminPersister.getInstance().getUserWithoutPassword(formUserName);
				if (forgotPasswordUser == null)
					forgotPasswordUser = AdminPersister.getInstance().getUserWithoutPassword(formUserEmail);
			} catch (Exception e) {
			}
			if (forgotPasswordUser == null) {
				errors.reject(null,
						"Unable to reset password, contact your BridgeGate administrator.");
				model.putAll(errors.getModel());
				return new ModelAndView(getFormView(), model);
			}
			
			form = forgotPasswordUser.copy();
			String existingUserPassword = forgotPasswordUser.getPassword();
			// A mismatch returns forgotPasswordView with the errors, so the user stays on the
			// reset form rather than the login form.
			if (!password.equals(cPassword)) {	
				errors.reject(null,
						LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH",
								LocaleContextHolder.getLocale()));
				model = new HashMap();
				model.putAll(errors.getModel());
				return new ModelAndView(forgotPasswordView, model);
			}
			form.setPassword(password);
			form.setCpassword(cPassword);
			form.setPwdChangeDate(new Date());
			// A user flagged to reset on login who has never logged in gets a login date now, so
			// loginSubmission no longer sends them to the reset page.
			if (forgotPasswordUser.isResetOnLogin() && forgotPasswordUser.getLoginDate() == null) {
				form.setLoginDate(new Date());
			}
			form = User.updatePasswordHistory("AuthFormController forgotPassword ", form, password);
			try {
				// A storeUser failure becomes a validation error. A failing reset event is
				// ignored. The session user is then replaced by the stored record, keeping the
				// session's accounts and account option.
				_user = groupService.storeUser(form, LocaleContextHolder.getLocale());
				
				try {
					groupService.handleResetPasswordEvent(sessionMgr, this.getClass() + ".forgotPassword()", _user, request);
				} catch (Exception ex) {
				}
				
				sessionMgr.setUserSession(request, _user, sessionMgr.getAccountRefs(request),
						(String) sessionMgr.getAccountOption(request));
			} catch (Exception ex) {
				throw new UserInputValidationException(ex.getMessage());
			}
			try {
				// The session is cleared first and MSG_INFORM is set on the new one from
				// getSession(true); set before clearing, the message would be lost with the old
				// session.
				clearSession(request);
				request.getSession(true).setAttribute("MSG_INFORM",
						LocalizedText.getLocalizedString("RESET_PWD", LocaleContextHolder.getLocale()));
			} catch (Exception e) {
			}
			if (WebUtil.isBGCloud(request) && !forgotPasswordUser.canUseCloud())
				throw new UserInputValidationException(LocalizedText
						.getLocalizedString("ERR_USER_CANNOT_USE_BG_CLOUD", LocaleContextHolder.getLocale()));
		} catch (UserInputValidationException uiex) {
			// Every UserInputValidationException, from the license check, storeUser or the cloud
			// check, returns the form view with the reason and locale choices.
			errors.reject(null, uiex.getMessage());
			model = new HashMap();
			model.putAll(errors.getModel());
			model.put("localeChoices", lbInputUtil.localeChoices(LocaleContextHolder.getLocale()));
			return new ModelAndView(getFormView(), model);
		}
		// A successful reset shows the login view without a model.
		return new ModelAndView(getLoginView());
	}

    /**
     * Handles a login POST in stages. A CHECK2FA mode hands off to check2FA, and a SAML auth type
     * without a response redirects away. A SAML response maps the user to a group record;
     * otherwise authService checks the password. A fresh session then gets the user and default
     * account, the login is logged, and reset, expiry and one-time-code rules run.
     * UserInputValidationException carries both failures and one-time-code prompts, told apart by
     * a "2FA-" message prefix.
     */
    public ModelAndView loginSubmission(HttpServletRequest request, HttpServletResponse response, User form,
			BindException errors) throws LoginException, CommandExecutionException {
		// initialize samlgroups to null so that old groups are not populated in session scope with the current request
		sessionMgr.setSAMLGroups(request, null);
		String userName = form.getUserName();
		// The whole session is invalidated before any check, so a new attempt, failed or not, ends
		// any login held by this session.
		request.getSession().invalidate();

        String pwrd = form.getPassword();
		Account _account = null;
		String accOption = "";
		String accntName = "";
		List sessionAccounts = null;
		// isCloud comes from the auth_cloud attribute set by formBackingObject for SAML responses,
		// else from WebUtil.isBGCloud; if that throws it stays null, which every later check
		// treats as not cloud.
		String isCloud = (String) request.getAttribute("auth_cloud");

		if (isCloud == null) {
			try {
				if (WebUtil.isBGCloud(request)) {
					isCloud = "yes";
				} else {
					isCloud = "no";
				}
			} catch (Exception e) {
				Log.error(this.getClass(), "loginSubmission() error: " + e.getMessage(), e);
			}
		}
		User _user = null;
		try {
			if (!BridgeGateController.isServerActive())
				throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_LIC_EXP_OR_INVALID",
						form.getLocalePref()));
	
			String mfaMode = null;
			// The mode comes from the MFA_MOD parameter, or else from form.mfaMode, which
			// createBinder fills from the MFA_MODE parameter on a POST; any exception leaves it
			// null.
			try {
				// check for value of 2FA from the current request
				mfaMode = ServletRequestUtils.getStringParameter(request, "MFA_MOD");
				if (mfaMode == null && form.mfaMode != null)
					// check for value of 2FA on form object (submitted back as hidden variable from last submit)
					mfaMode = form.mfaMode;
			} catch (Exception ex) {
			}
			
			// if CHECK2FA, check for TOTP code from current request
			if ("CHECK2FA".equalsIgnoreCase(mfaMode)) {
				// Exceptions that check2FA throws before its own try block, such as for a wrong
				// code, land in this method's catch below.
				return check2FA(request, response, form, errors);
			}

            // doSAMLAuthentication sets the 302 and returns its view name; the next request brings
            // a SAMLResponse, which formBackingObject turns into a command with samlResponse set.
            if (null != form.getAuthType() && form.getAuthType().equalsIgnoreCase("SAML") && null==form.getSamlResponse()) {
                Log.debug(AuthFormController.class, "AuthType SAML, so invoking SAML authentication");
                String url = doSAMLAuthentication(request, response, form);
                Log.debug(AuthFormController.class, "AuthType SAML, redirecting to "+url);
                return new ModelAndView(url);
            }

            List<String> samlGroups = null;

            if (null != form.getAuthType() && form.getAuthType().equalsIgnoreCase("SAML") && null!=form.getSamlResponse()) {
                Log.debug(AuthFormController.class, "AuthType SAML and found response");

                String samlResponse = form.getSamlResponse();

                Map<String, String> samlResParams = BGSAMlUtil.parseResponse(samlResponse);

                // A response without CUSTOMROLE cannot be mapped to a group, so the login stops
                // here.
                if (!samlResParams.containsKey("CUSTOMROLE")) {
                    String msg = "User Authentication failed. SAML User group mapping not found. Please contact BridgeGate Administrator to add the user group mapping.";
                    throw new UserInputValidationException(msg);
                }

                AdminPersister adminPersister = AdminPersister.getInstance();
                // Roles are split on commas with surrounding spaces removed and kept only when a
                // group of that name exists: "Ops, Dev ,X" gives Ops, Dev, X, and with only Ops
                // and Dev stored the session groups are Ops and Dev.
                samlGroups = new ArrayList<>(Arrays.asList(samlResParams.get("CUSTOMROLE").split("\\s*,\\s*")));

                List<String> existingGrupsInDb = adminPersister.getGroupUserNames();
                samlGroups.retainAll(existingGrupsInDb);

                List<AuthService> services = AdminPersister.getInstance().getAuthServices();

                // The first service of type SAML is used when several exist.
                AuthService selectedAuth = services.stream().filter(s -> s.getType().equalsIgnoreCase("SAML")).findFirst().orElse(null);
                if (null==selectedAuth) {
                    Log.info(AuthFormController.class, "AuthService not found, please configure");
                    throw new UserInputValidationException("AuthService not found, please configure");
                }

                // fetchUserGroup returns the group record as a User whose userName is the group
                // name; that name moves to groupName and the SAML nameID becomes the userName.
                _user = fetchUserGroup(samlResParams, selectedAuth);
                if (null == _user) {
                    String msg = "User Authentication failed. SAML User group %s not found. Please contact BridgeGate Administrator to add the user group.";
                    throw new UserInputValidationException(String.format(msg, samlResParams.get("CUSTOMROLE")));
                }

                _user.setGroupName(_user.getUserName());
                _user.setUserName(samlResParams.get("nameID"));

                // SAML logins use the JVM default locale, which is then stored in the session and
                // cookie.
                Locale locale = Locale.getDefault();
                form.setLocalePref(locale);
            } else {
                _user = authService.authenticateUser(userName, pwrd,
                        LocaleContextHolder.getLocale());
            }

            Log.debug(this.getClass(), "Success. User " + _user.getUserName()
						+ " was authenticated.");

            // Clears and recreates the session before the user is stored, so nothing from earlier
            // session state carries over.
            clearSession(request);
            createSession(request);

            // The user is stored first without accounts, then re-read from sessionMgr so later
            // steps work on the session's copy; samlGroups is null for password logins.
            sessionMgr.setUserSession(request, _user, null, null);
            Log.debug(AuthFormController.class, "Groups in SAML response: "+samlGroups);
            sessionMgr.setSAMLGroups(request, samlGroups);
            request.getSession(true).setAttribute("samlUsrGroups", samlGroups);

            _user = null; // make it null
			_user = (User) sessionMgr.getUser(request);
			
			if (_user != null && _user.getPreservedAccountId()!= null && !_user.getPreservedAccountId().isEmpty()) {
				sessionMgr.setPrevAccOpt(request, _user.getPreservedAccountId());
			}
			 
			// The locale cookie lasts 99999999 seconds, about 1157 days, on path /, and
			// referenceData reads it back.
			sessionMgr.setSessionLocale(request, form.getLocalePref());

			Cookie cookie = new Cookie("clientlanguage", form.getLocalePref().toString());
			cookie.setMaxAge(99999999);
			cookie.setPath("/");
			response.addCookie(cookie);
			
			sessionAccounts = new ArrayList();
			// The default id falls back to sinDefaultAccountId when empty. If the result is "",
			// every active account is loaded with option ALL. If it is null, the account view is
			// shown with MSG_PROBLEM. Any other id loads that one account.
			String defaultAccId = _user.getDefaultAccountId();
			if (defaultAccId == null || defaultAccId.isEmpty())
				defaultAccId = _user.getSinDefaultAccountId();
			
			
			if (defaultAccId!= null && defaultAccId.length() < 1){//All Accounts Option
				sessionAccounts = groupService.getAccountsList(_user, "ACTIVE",
						LocaleContextHolder.getLocale());
				accOption = "ALL";
				accntName = "ALL";
			} else {
				if (defaultAccId == null) {
					request.getSession().setAttribute("MSG_PROBLEM",
							LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE", LocaleContextHolder.getLocale()));
					setRequestAttribute(request, _user);
					return new ModelAndView(getAccountView(), errors.getModel());
				}
				_account = groupService.getActiveAccount(defaultAccId,
						LocaleContextHolder.getLocale());
				// Non-admin users are refused an inactive default account and every user is
				// refused a deleted one; both show the account view.
				if ((!_user.hasRight("ADMIN_RIGHTS") && "INACTIVE".equals(_account.getAccountStatus()))
						|| "DELETED".equals(_account.getAccountStatus())) {
					request.getSession().setAttribute("MSG_PROBLEM",
							LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE", LocaleContextHolder.getLocale()));
					setRequestAttribute(request, _user);
					return new ModelAndView(getAccountView(), errors.getModel());
				}
				sessionAccounts.add(_account);
				accOption = _account.getAccountId();
				accntName = _account.getAccountName();
			}
			// Stores the user again, now with the chosen accounts and account option.
			sessionMgr.setUserSession(request, _user, sessionAccounts, accOption);

			// log this login in the user's history
			if ((_user != null && _user.getUserName() != null)) {
				groupService.logUserEvent(_account, accOption, _user, "login_history", request, LocaleContextHolder.getLocale());
				Log.debug(this.getClass(), "Success. User " + _user.getUserName()
						+ " has successfully logged into account_id " + accOption + "  account_name " + accntName);

			} else {				
							
				// Reached only when the session returned no user or a user without a name; the
				// failure is logged against the stored record when one is found.
				User tempUser = new User();
				tempUser.setUserName(userName);
				// lets try to locate the user id
				User existingUser = null;
				try {
					existingUser = AdminPersister.getInstance().getUserWithoutPassword(userName);
					if (existingUser != null && existingUser.getId() != null) {
						tempUser = existingUser;
					}
				} catch (Exception e) {
				}
				groupService.logUserEvent(_account, accOption, tempUser, "LOGIN_FAILURE_HISTORY", request, LocaleContextHolder.getLocale());	
				Log.info(this.getClass(), "Login Failed. User " + tempUser.getUserName()
					+ " attempted to log into account_id " + accOption + "  account_name " + accntName);
			}
			// These rules run after the session user is set; the one-time-code branch of the catch
			// below removes that session again.
			if (WebUtil.isBGCloud(request) && !_user.canUseCloud())
				throw new UserInputValidationException(LocalizedText
						.getLocalizedString("ERR_USER_CANNOT_USE_BG_CLOUD", form.getLocalePref()));
			// A pending reset on the first login sends the user to the reset page, or to the login
			// view when the user has USER_CANNOT_CHANGE_PASSWORD.
			if (_user.isResetOnLogin() && _user.getLoginDate() == null) {
				Map model = new HashMap();
				errors.reject(null, "User required to change password after login.");
				if (_user.hasRight("USER_CANNOT_CHANGE_PASSWORD"))
					errors.reject(null, "Please contact your BridgeGate administrator!");
				model.putAll(errors.getModel());
				return handeleResetPasswordResults(request, model, _user, errors, false);
			}
			if (_user.isPasswordExpires() && _user.getPwdChangeDate() != null) {
				int pwdExpiry = _user.getPwdExpiry();
				// Expiry compares whole days since the last change with pwdExpiry: changed 91 days
				// ago with an expiry of 90 is expired, exactly 90 days is not.
				int daysSincePwdChanged = Days
						.daysBetween(new DateTime(_user.getPwdChangeDate()), DateTime.now())
						.getDays();
				if (daysSincePwdChanged > pwdExpiry) {
					Map model = new HashMap();
					errors.reject(null,
							"Your password has expired, it has been " + daysSincePwdChanged
									+ " days since you last changed your password.");
					if (_user.hasRight("USER_CANNOT_CHANGE_PASSWORD"))
						errors.reject(null, "Please contact your BridgeGate administrator!");
					model.putAll(errors.getModel());
					return handeleResetPasswordResults(request, model, _user, errors, false);
				}
			}

			// Both messages leave through the catch below; only a message starting with "2FA-"
			// takes its one-time-code branch, any other is handled as a failed login.
			if (BridgeGateController.getInstance().mfaEnabled) {
				if (_user != null && _user.isRequire2FA()) {
					String secretKey = _user.getSecretKey();
					if (secretKey != null && !secretKey.isEmpty())
						throw new UserInputValidationException(
								LocalizedText.getLocalizedString("ERR_LOGIN_CHECK_2FA", form.getLocalePref()));
					else
						throw new UserInputValidationException(
								LocalizedText.getLocalizedString("ERR_LOGIN_SETUP_2FA", form.getLocalePref()));
				}
			}
		} catch (UserInputValidationException uiex) {
			Map model = new HashMap();
			// MFA_MODE defaults to NULL and is replaced only in the one-time-code branch.
			model.put("MFA_MODE", "NULL");
			
			// this exception may be leveraged to pass messsages that are NOT errors...
			if (uiex == null || uiex.getMessage() == null || !uiex.getMessage().startsWith("2FA-")) {
				// attempt to create a user event for 'Login failure #'...
				try {
					User tempUser = new User();
					tempUser.setUserName(userName);
					// -999 is the id logged when no stored user is found for the typed name; a
					// logging failure is caught so it cannot replace the login error.
					tempUser.setId("-999");
					// lets try to locate the user id
					User existingUser = null;
					try {
						existingUser = AdminPersister.getInstance().getUserWithoutPassword(userName);
						if (existingUser != null && existingUser.getId() != null) {
							tempUser = existingUser;
						}
					} catch (Exception e) {
					}
					groupService.logUserEvent(_account, accOption, tempUser, "LOGIN_FAILURE_HISTORY", request, LocaleContextHolder.getLocale());				
						Log.info(this.getClass(), "Login Failed. User " + tempUser.getUserName()
								+ " attempted to log into account_id " + accOption + "  account_name " + accntName);
				} catch (Throwable th) {
					Log.info(this.getClass(), "unable to write Login Failure userevent entry. error: " + th.getMessage());
				}
				// The error page model carries the reason, locale choices, both auth flags and the
				// unsorted non-LDAP service list.
				errors.reject(null, uiex.getMessage());
				model.putAll(errors.getModel());
				model.put("localeChoices", lbInputUtil.localeChoices(LocaleContextHolder.getLocale()));

                addBridgegateAuthServices(model);
                addCloudAuthServices(model);

				// On a failed SAML login the response is logged pretty-printed at error level.
				if (null!=form.getSamlResponse()) {
                    Log.error(this.getClass(), "SAML Response "+ BGSAMlUtil.prettyPrintXML(form.getSamlResponse()));
                }


				if (null!=isCloud && isCloud.equalsIgnoreCase("yes")){
					Log.info(AuthFormController.class, "Cloud login failed, redirect to login page");
					// Cloud logins return the cloud login view, others the configured form view.
					return new ModelAndView("auth_cloud/login", model);
				}

				return new ModelAndView(getFormView(), model);
			} else {
				try {
					// the code is still to be checked: no user in the session before it is
					sessionMgr.removeSession(request);
					// Drops the four-character "2FA-" prefix: "2FA-Setup ..." becomes "Setup ...",
					// which selects the mode below.
					String msg = uiex.getMessage().substring(4);
					errors.reject(null, msg);
					model.putAll(errors.getModel());
					model.put("localeChoices", lbInputUtil.localeChoices(LocaleContextHolder.getLocale()));

                    addBridgegateAuthServices(model);
                    addCloudAuthServices(model);

					// The username is kept in the session so formBackingObject refills it when the
					// code form is shown.
					request.getSession(true).setAttribute("USER_NAME", userName);
					String view = getFormView();
					if (null!=isCloud && isCloud.equalsIgnoreCase("yes")){
						 view = "auth_cloud/login";
					}
					// A message starting with Setup selects SETUP-2FA, and one starting with
					// Submit or One-Time selects SUBMIT-2FA. Other messages fall back to the
					// user's secret key: present means SUBMIT-2FA, absent means SETUP-2FA.
					if (msg.startsWith("Setup")) {
						model.put("MFA_MODE", "SETUP-2FA");
					} else {
						if (msg.startsWith("Submit") || msg.startsWith("One-Time")) {
							model.put("MFA_MODE", "SUBMIT-2FA");
						} else {
							if (BridgeGateController.getInstance().mfaEnabled) {
								if (_user != null && _user.isRequire2FA()) {
									String secretKey = _user.getSecretKey();
									if (secretKey != null && !secretKey.isEmpty())
										model.put("MFA_MODE", "SUBMIT-2FA");
									else
										model.put("MFA_MODE", "SETUP-2FA");
								}
							}
						}
					}
					return new ModelAndView(view, model);
				} catch (Exception e) {
					Log.info(this.getClass(), "unable to process 2FA login required. error: " + e.getMessage());
				}
			}
		}
		
		// Cloud logins go to the cloud file listing with the session user recorded as the FTP
		// cloud user; others go to the success view.
		if (null!=isCloud && isCloud.equalsIgnoreCase("yes")){
            sessionMgr.setFTPCloudUser(request, (User) sessionMgr.getUser(request)); // the cloud pages read the cloud user
            return new ModelAndView("redirect:/cloud/fileListing");
        }
		return new ModelAndView(getSuccessView());
	}

    /**
     * Splits CUSTOMROLE on plain commas without trimming and returns the first role that has a
     * group under the given SAML service, or null when none does: "Ops,Dev" tries Ops and then
     * Dev.
     */
    private User fetchUserGroup(Map<String, String> samlResParams, AuthService selectedAuth) {
		User _user = null;

        Log.info(AuthFormController.class, "processing with AuthService: "+selectedAuth.toString());

		String customRole = samlResParams.get("CUSTOMROLE");

		List<String> rolesList = new ArrayList<>();

		if (customRole.contains(","))
			rolesList = new ArrayList<>(Arrays.asList(customRole.split(",")));
		else
			rolesList.add(customRole);

		for(String role: rolesList) {
			_user = AdminPersister.getInstance().getGroupWithoutPassword(role, selectedAuth);
			if (null!=_user)
				break;
		}

		return _user;
    }

	/**
	 * Sets BRIDGEGATE_AUTH_FLAG and a non-LDAP auth type list on an error model; the list is in
	 * stored order, without referenceData's default-first sorting.
	 */
	private void addBridgegateAuthServices(Map model) {
		if (BridgeGateController.getInstance().isBridgegateAuthService)
			model.put("BRIDGEGATE_AUTH_FLAG", true);
		else
			model.put("BRIDGEGATE_AUTH_FLAG", false);

		List<AuthService> services = AdminPersister.getInstance().getAuthServices();
		List<AuthService> authTypes = services.stream().filter(s -> { return !(s.getType().equalsIgnoreCase("LDAP")); }).collect(Collectors.toList());
		model.put("authTypes", authTypes);
	}

	/**
	 * Sets CLOUD_AUTH_FLAG and rebuilds the same authTypes entry as addBridgegateAuthServices, so
	 * calling both leaves one list.
	 */
	private void addCloudAuthServices(Map model) {
		if (BridgeGateController.getInstance().isCloudAuthService)
			model.put("CLOUD_AUTH_FLAG", true);
		else
			model.put("CLOUD_AUTH_FLAG", false);

		List<AuthService> services = AdminPersister.getInstance().getAuthServices();
		List<AuthService> authTypes = services.stream().filter(s -> { return !(s.getType().equalsIgnoreCase("LDAP")); }).collect(Collectors.toList());
		model.put("authTypes", authTypes);
	}

    /**
     * JSON endpoint that emails a forgot-password link. The user named by userNameEmail must
     * exist, be active, use the "BRIDGEGATE" auth service type and have an email. It writes status
     * 200 with an empty model, or 500 with an error text, and returns null so no view is rendered.
     */
    public ModelAndView forgotPwd(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws Exception {
		Map<String, Object> model = new HashMap<String, Object>();
		String userNameEmail = ServletRequestUtils.getStringParameter(request, "userNameEmail");		
		Response result = null;
		String error = "";

		User existingUser = null;
		try {
			existingUser = AdminPersister.getInstance().getUserWithoutPassword(userNameEmail);
		} catch (Exception e) {
		}
		
		// The session is cleared and recreated before any check, so this request also ends a login
		// held by the session.
		clearSession(request);
		createSession(request);

		if (existingUser == null) {
			error = "Unable to find User with " + userNameEmail + " as username or email, <br>contact your BridgeGate administrator.";
		} else {
			if (!existingUser.isActive()) {
				error = "User " + existingUser.getUserName() + " is NOT active, <br>contact your BridgeGate administrator.";
			} else {
				if (!"BRIDGEGATE".equals(existingUser.getAuthService().getType())) {
					error = "User " + existingUser.getUserName() + " has an Authentication Service assigned, <br>contact your BridgeGate administrator.";
				} else {
					if (existingUser.getEmail() != null && !existingUser.getEmail().isEmpty()) {
						// The localized body template gets the link from getForgotPasswordLink as
						// its only argument; the mail is sent from the system admin address.
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BG_FORGOT_PASSWORD_BODY"),
		                        new String[]{getForgotPasswordLink(request, existingUser)});
		                String body = dt.getText();
		                List<String> results = sendEmail("BridgeGate Password Assistance", body, existingUser.getEmail(), BridgeGateController.getInstance().getSysAdminEmail());
						// sendEmail returns FALSE then the reason on failure and TRUE on success;
						// only the first entry is checked and a generic message shown.
						if (results != null && !results.isEmpty() && "FALSE".equals(results.get(0))) {
							error = LocalizedText.getLocalizedString("BOX_ERR_UNABLE_TO_SEND_SUPPORT_EMAIL");
						}
					} else {
						error = "User " + existingUser.getUserName() + " does NOT have an email address assigned, <br>contact your BridgeGate administrator.";
					}					
				}					
			}
		}
		
		if (!Strings.isNullOrEmpty(error)) {
			model.put("error", error);
			result = new Response(500, model);
		} else {
			result = new Response(200, model);
		}

		// Only the model is written as the body; the status code comes from the Response and is
		// set separately.
		response.setContentType("application/json");
		response.setStatus(result.getResultCode());

		new ObjectMapper().writeValue(response.getWriter(), result.getModel());
		return null;
	}
	
    /**
     * Builds the link from the base URL, a slash when missing, and auth_cloud/ or auth_bridgegate/
     * by request type. It ends with forgotPassword?_fp= and the hex of "id~millis" in UTF-8. User
     * 42 at 5000 ms gives _fp=34327e35303030. validateForgotPasswordLink reverses this and rejects
     * tokens older than 24 hours.
     */
    public String getForgotPasswordLink(HttpServletRequest request, User _user) {
        StringBuilder retVal = new StringBuilder();
        String eparams = _user.getId() + "~" + Calendar.getInstance().getTimeInMillis();
        String baseUrl = BridgeGateController.getInstance().getPasswordAssistLinkURL();
        retVal.append(baseUrl);
        if (!baseUrl.endsWith("/")) {
            retVal.append("/");
        }
        try {
			if (WebUtil.isBGCloud(request)) {
				retVal.append("auth_cloud/");
			} else {
				retVal.append("auth_bridgegate/");
			}

            retVal.append("forgotPassword?_fp=" + Hex.encodeHexString(eparams.getBytes("UTF-8")));
        } catch (Exception e) {
        	Log.error(this.getClass(), "getForgotPasswordLink() error: " + e.getMessage(), e);
        }
        return retVal.toString();
    }
    
    /**
     * Sends one message through EmailClient with the SMTP settings of the controller singleton.
     * Login is used only when both admin username and password are non-empty, and SSL and TLS are
     * switched on only when their flags are true. Returns TRUE on positive completion, or FALSE
     * followed by the localized reason, which is also logged.
     */
    private List<String> sendEmail(String subject, String body, String to, String from) {
    	
    	List<String> results = new ArrayList<>();
    	Email emailModel = new Email();
        emailModel.setCharsetName("UTF-8");
        EmailClient emailClient = new EmailClient();
        EmailWriter emailOut = emailClient.getWriter();
        
        emailModel.setMailServer(BridgeGateController.getInstance().getSMTPServer());
    	if (BridgeGateController.sysAdminUsername != null && BridgeGateController.sysAdminPassword != null 
    												&& BridgeGateController.sysAdminPassword.length() > 0
    												&& BridgeGateController.sysAdminUsername.length() > 0) {
            emailModel.setUsername(BridgeGateController.sysAdminUsername);
            emailModel.setPassword(BridgeGateController.sysAdminPassword);
    		emailModel.setAuthRequired(true);
    	} else {
    		emailModel.setAuthRequired(false);
    	}
    	if (BridgeGateController.sysAdminSSL) {
    		emailModel.setUseSsl(BridgeGateController.sysAdminSSL);
    	}
    	if (BridgeGateController.sysAdminTLS) {
    		emailModel.setUseTls(BridgeGateController.sysAdminTLS);
    	}
    	
        emailModel.setMailTo(to);
        emailModel.setMailFrom(from);
    	
        emailModel.setSubject(subject);
        emailModel.setBody(body);
        
        emailOut.sendEmail(emailModel);
        EmailResponse emailResponse = emailOut.getResponse();
        if (!emailResponse.isPositiveCompletion()) {
            results.add("FALSE");
        	String errorMsg = LocalizedText.getLocalizedString("FRG_SENDING_MAIL_") + emailModel.getMailTo()
            + LocalizedText.getLocalizedString("FRG_SENDING_MAIL_SERVER") + emailModel.getMailServer()
            + LocalizedText.getLocalizedString("_REASON_") + emailResponse.getMessage();
        	results.add(errorMsg);
            Log.error(this.getClass(), errorMsg);
        }
        else {
            results.add("TRUE");
            Log.debug(this.getClass(), "Email has been sent, subject="+subject);
        }

        return results;
    }


    /**
     * Changes the logged-in user's password. The old password must match the stored one, the new
     * one must differ from it, and the confirmation must match. The stored user is updated with
     * history and change date, and the session is cleared. Apart from an unknown user, results go
     * through handeleResetPasswordResults with the session user as command.
     */
    @SuppressWarnings("unchecked")
	public ModelAndView resetPassword(HttpServletRequest request, HttpServletResponse response, User form,
			BindException errors) {
		Map model = new HashMap();
		User _sessionUser = null;
		try {
			_sessionUser = (User) sessionMgr.getUser(request);
			String userName = _sessionUser.getUserName();
			String pwrd = form.getPassword();
			String oPwrd = form.getOpassword();
			String cPwrd = form.getCpassword();

			User existingUser = null;
			try {
				// The stored record replaces the form so only the password fields change; the
				// entered values were read beforehand.
				existingUser = AdminPersister.getInstance().getUserByUserName(userName);
				if (existingUser != null)
					form = existingUser.copy();
			} catch (Exception e) {
			}
			if (existingUser == null) {
				errors.reject(null,
						"Unable to reset password, contact your BridgeGate administrator.");
				return new ModelAndView(getFormView(), model);
			} else {
				String existingUserPassword = existingUser.getPassword();
				// Checks run in this order and only the first failure is reported; a null stored
				// password skips the first two checks.
				if (existingUserPassword != null && !existingUserPassword.equals(oPwrd)) {
					errors.reject(null,
							LocalizedText.getLocalizedString("ERR_CURRPWRD_FOR_USER_INCORRECT",
									LocaleContextHolder.getLocale()));
				} else if (existingUserPassword != null && existingUserPassword.equals(pwrd)) {
					errors.reject(null,
							LocalizedText.getLocalizedString("ERR_NEWPWRD_MATCH_CURRPWRD_FOR_USER",
									LocaleContextHolder.getLocale()));
				} else if (pwrd.equals(cPwrd)) {
					form.setPassword(pwrd);
					form.setCpassword(cPwrd);
					form.setPwdChangeDate(new Date());
					// History is updated after the new password is set on the copy.
					form = User.updatePasswordHistory("AuthFormController resetPassword ", form, pwrd);
					if (existingUser.isResetOnLogin() && existingUser.getLoginDate() == null) {
						form.setLoginDate(new Date());
					}
					try {
						User _user = groupService.storeUser(form, LocaleContextHolder.getLocale());
						
						try {
							groupService.handleResetPasswordEvent(sessionMgr, this.getClass() + ".forgotPassword()", _user, request);
						} catch (Exception ex) {
						}
						
						sessionMgr.setUserSession(request, _user, sessionMgr.getAccountRefs(request),
								(String) sessionMgr.getAccountOption(request));
					} catch (Exception ex) {
						throw new UserInputValidationException(ex.getMessage());
					}
					try {
						// Clearing happens after storing, and MSG_INFORM is set on the new session
						// so the success message survives.
						clearSession(request);
						request.getSession(true).setAttribute("MSG_INFORM",
								LocalizedText.getLocalizedString("RESET_PWD", LocaleContextHolder.getLocale()));
					} catch (Exception e) {
					}
				} else {
					errors.reject(null,
							LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH",
									LocaleContextHolder.getLocale()));
				}
			}
		} catch (UserInputValidationException e) {
			errors.reject(null, e.getMessage());
		}

		// The command shown is the user read from the session before it was cleared, not the
		// stored copy.
		request.setAttribute("command", _sessionUser);
		model.put("command", _sessionUser);

		// init the binder so all of the fields in the command instance are
		// populated with passed parameter values
		try {
			// Rebinds request parameters onto the session user so the redisplayed form keeps the
			// entered values; binder errors are only logged.
			initBinder(request, createBinder(request, _sessionUser));
		} catch (Throwable th) {
			Log.info(this.getClass(), "unable to create databinder. error: " + th.getMessage());
		}

		return handeleResetPasswordResults(request, model, _sessionUser, errors, false);
	}

	/**
	 * With errors, users with USER_CANNOT_CHANGE_PASSWORD get the form or login view by preReset,
	 * and all others the reset-password view. Without errors the form or login view is returned.
	 * Every caller shown passes preReset false, so that view is the login view.
	 */
	private ModelAndView handeleResetPasswordResults(final HttpServletRequest request, final Map model,
			final User _user, final BindException errors, boolean preReset) {
		if (errors != null && errors.hasErrors()) {
			model.putAll(errors.getModel());
			if (_user.hasRight("USER_CANNOT_CHANGE_PASSWORD"))
				return new ModelAndView(preReset ? getFormView() : getLoginView(), model);
			else {
				if (WebUtil.isBGCloud(request))
					return new ModelAndView(getResetPasswordView(), model);
				return new ModelAndView(getResetPasswordView(), model);
			}
		}
		return new ModelAndView(preReset ? getFormView() : getLoginView(), model);
	}

	/**
	 * Stores the chosen locale in the session and in a clientlanguage cookie for about 1157 days,
	 * keeps the username for formBackingObject, and reloads the login view.
	 */
	public ModelAndView loginSetLocale(HttpServletRequest request, HttpServletResponse response, User form,
			BindException errors) {
		Locale locale = form.getLocalePref();
		request.getSession(true).setAttribute("LOCALE", locale);
		Cookie cookie = new Cookie("clientlanguage", locale.toString());
		cookie.setMaxAge(99999999);
		cookie.setPath("/");
		response.addCookie(cookie);
		request.getSession(true).setAttribute("USER_NAME", form.getUserName());
		return new ModelAndView(getLoginView());
	}

	public void afterPropertiesSet() throws Exception {
	}
	
	/**
	 * Sets USER_ACCOUNT_EXCEPTION when the user has no active accounts; admins skip the lookup, so
	 * accSize is 0 and the message is always set for them.
	 */
	@SuppressWarnings("unchecked")
	private void setRequestAttribute(HttpServletRequest request, User _user) throws CommandExecutionException {
		ArrayList<Account> accList = null;
		if (!_user.hasRight("ADMIN_RIGHTS"))
			accList = groupService.getAccountsList(_user, "ACTIVE", LocaleContextHolder.getLocale());
		int accSize = accList != null ? accList.size() : 0;
		if (accSize < 1)
			request.getSession().setAttribute("USER_ACCOUNT_EXCEPTION",
					LocalizedText.getLocalizedString("ACTIVE_ACCOUNT_EXCEPTION", LocaleContextHolder.getLocale()));
		else
			request.getSession().setAttribute("USER_ACCOUNT_EXCEPTION", null);		
	}	
	
	/**
	 * Removes the sessionMgr session and then invalidates the HTTP session; errors are logged at
	 * debug level so a failed clear never stops the caller.
	 */
	private void clearSession(HttpServletRequest request) {
		try {
			sessionMgr.removeSession(request);
			sessionMgr.invalidateSession(request);
		} catch (Exception ex) {
			Log.debug(this.getClass(), "clearSession() exception : ", ex);
		}
	}
	
	/**
	 * Opens a new sessionMgr session and repeats the service pack check; errors are only logged.
	 */
	private void createSession(HttpServletRequest request) {
		try {
			sessionMgr.newSession(request);
			WebUtil.checkForLatestServicePack(request, sessionMgr);
		} catch (Exception ex) {
			Log.debug(this.getClass(), "clearSession() exception : ", ex);
		}
	}
	
	/**
	 * Installs a license from an uploaded zip. The multipart request is written to a temp folder,
	 * and the zip must hold BGLic.xml and lic.keystore. After extraction Ldtr.checkLicense
	 * validates it. A valid license marks the server active, backs up and replaces the files on
	 * the HOST_IP host, and restarts all servers when the server had been inactive. The srvrmgt
	 * folder is always deleted and the request always redirects to the login page.
	 */
	public ModelAndView licenseUpload(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) {
		Map model = new HashMap();
		// Same names as LIC_CONF_FILE and LIC_KEYSTORE_FILE.
		String xmlFileToSearchFor = "BGLic.xml";
		String licenseFileToSearchFor = "lic.keystore";
		String latestSp = "";
		String fileUploadTmpDir = "";
		String ipAddress = "";
		try {
			fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("srvrmgt/tmp", 4);
		} catch(Throwable e) {
			
		}
		File tmpDir = new File(fileUploadTmpDir);
		String uploadFileName = "";
		
		// lets make sure that the ./srvrmgt dirs are there before we start
		if (!tmpDir.exists())
			tmpDir.mkdirs();
        try {
        	boolean doRestart = false;
        
    		// doRestart is decided before the upload: true when the server is inactive while Ldtr
    		// still reports the current license valid; it triggers the restart after a successful
    		// install.
    		if (!BridgeGateController.isServerActive() && Ldtr.getCurrentLicenseIsValid()) {
    			doRestart = true;
    		}
        
			UploadListener listener = new UploadListener(request, 0);
			if (ServletFileUpload.isMultipartContent(request)) {
				DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
				factory.setRepository(tmpDir);
				ServletFileUpload upload = new ServletFileUpload(factory);
				try {
					List items = upload.parseRequest(request);
					String key, value;

					// Process the uploaded items
					Iterator iter = items.iterator();
					while (iter.hasNext()) {
						FileItem item = (FileItem) iter.next();
						// File parts are written into the temp folder under their base name and
						// marked deleteOnExit; a non-zip name records an error, which later leads
						// to the file being deleted.
						if (!item.isFormField()) {
							uploadFileName = FileUtil.getFileNameFromPath(item.getName());
							String extension = FilenameUtils.getExtension(uploadFileName);
							if (!extension.equalsIgnoreCase("zip")){
								msger.ERR(LocalizedText.getLocalizedString("LIC_ZIP_REQ",LocaleContextHolder.getLocale()), null);
							}
							latestSp = uploadFileName;
							File uploadedFile = new File(fileUploadTmpDir + "/" + uploadFileName);
							uploadedFile.deleteOnExit();
							item.write(uploadedFile);
						} else {
							key = item.getFieldName();
							value = item.getString();
							// HOST_IP may carry a port; only the part before the first colon is
							// kept, so "host:8443" gives "host".
							if (key.equalsIgnoreCase("HOST_IP")) {
								ipAddress = value.split(":")[0];
							}
						}
					}
				} catch (FileUploadException fe) {
					Log.error(this.getClass(), fe);
					msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_UPLOAD_",
                            LocaleContextHolder.getLocale()), null);
				} catch (Exception e) {
					Log.error(this.getClass(), e);
					msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_UPLOAD_",
                            LocaleContextHolder.getLocale()), null);
				}

				try {
					// The file is checked by the last uploaded name, which latestSp also holds for
					// the zip calls.
					File upFile = new File(fileUploadTmpDir + "/" + uploadFileName);
					boolean fileExists = upFile.exists();
					if (!fileExists) {
						msger.ERR(LocalizedText.getLocalizedString("MSG_SP_REQD_FILE_NOT_FOUND_PLZ_VERIFY_YOU_HAVE_CORR_SP",
                                LocaleContextHolder.getLocale()), null);
					} else {
						if (!upFile.canRead())
							throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
						ZipUtil zipUt;
						try {
							zipUt = new ZipUtil();
							// Both entries are checked before extraction, and the zip is extracted
							// into the same temp folder, where Ldtr.checkLicense reads the new
							// files.
							boolean isXmlFileExists = zipUt.doesFileExistInZip(fileUploadTmpDir + "/" + latestSp, xmlFileToSearchFor);
							boolean isLicenseFileExists = zipUt.doesFileExistInZip(fileUploadTmpDir + "/" + latestSp, licenseFileToSearchFor);
							zipUt.deflateZipFile(fileUploadTmpDir+ "/" +latestSp, fileUploadTmpDir);
							if (isXmlFileExists && isLicenseFileExists) {
								boolean isValidLicense = Ldtr.checkLicense(fileUploadTmpDir);
								// The message is read before Ldtr.check() runs. IP/MAC and expiry
								// texts map to specific hints, and any other non-empty text adds
								// no message. An empty message gives LIC_NT_VALID.
								String validatedLicenseMessage = Ldtr.getLicenseMessage();
								Ldtr.check();
								if(!isValidLicense) {
									if (StringUtils.isNotBlank(validatedLicenseMessage)) {
										String errorMsg = validatedLicenseMessage;
										if (errorMsg.contains("not valid for this IP/MAC address")) {
											msger.ERR(LocalizedText.getLocalizedString("CHECK_IP_AND_MAC",
	                                                LocaleContextHolder.getLocale()), null);
										}
										if (errorMsg.contains("license has expired")) {
											msger.ERR(LocalizedText.getLocalizedString("CHECK_LIC_EXP_DATE",
	                                                LocaleContextHolder.getLocale()), null);
										}
									} else {
										msger.ERR(LocalizedText.getLocalizedString("LIC_NT_VALID",
	                                            LocaleContextHolder.getLocale()), null);
									}
								} else {
									//if valid license then setting the flag as true for validating
									BridgeGateController.setServerActive(true);
									// The license problem message is removed from the session once
									// the server is marked active.
									request.getSession(true).removeAttribute("MSG_PROBLEM");
									// The current license files are copied into conf/licbkup
									// before the new bytes overwrite them, so the previous license
									// is kept.
									SystemManager.getFileEJB().createDirOnServer(ipAddress, "conf" + File.separator + "licbkup", 4);
									SystemManager.getFileEJB().copyFilesOnServer(ipAddress, "conf" + File.separator + LIC_CONF_FILE, BRIDGEGATE_BACKUP_PATH + LIC_CONF_FILE, 4);
									SystemManager.getFileEJB().copyFilesOnServer(ipAddress, "conf" + File.separator + LIC_KEYSTORE_FILE, BRIDGEGATE_BACKUP_PATH + LIC_KEYSTORE_FILE, 4);
									byte[] licData = FileUtils.readFileToByteArray(new File(fileUploadTmpDir + File.separator + LIC_CONF_FILE));
									byte[] keyData = FileUtils.readFileToByteArray(new File(fileUploadTmpDir + File.separator + LIC_KEYSTORE_FILE));
									SystemManager.getFileEJB().writeFileToServer(ipAddress, licData, FileUtil.makePathConsistant("conf" + File.separator + LIC_CONF_FILE), 4);
									SystemManager.getFileEJB().writeFileToServer(ipAddress, keyData, FileUtil.makePathConsistant("conf" + File.separator + LIC_KEYSTORE_FILE), 4);
									// Restart failures are ignored and do not affect the redirect.
									if (doRestart) {
										try {
											ServerMgrController smc = new ServerMgrController();
											smc.initiateStartServer(null, null, null, "ALLSERVERS", true);
										} catch (Exception ex) {
											// no worries
										}
									}
								}
							} else {
							msger.ERR(
									LocalizedText.getLocalizedString("LIC_NT_VALID",
											LocaleContextHolder.getLocale()),
									null);
							}
						} catch (IOException e) {
							Log.error(this.getClass(), e);
							msger.ERR(LocalizedText.getLocalizedString("ERR_UPLOAD_NEW_LICENSE_INVALID",
                                    LocaleContextHolder.getLocale()), null);
						}
					}
				} catch (Exception e) {
					Log.error(this.getClass(), e);
					msger.ERR(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_MISSING",
                            LocaleContextHolder.getLocale()), null);
				}
			}

			// Licenses are refreshed whether or not the upload succeeded.
			SystemManager.getSystem().refreshLicenses();
			
			// Any recorded problem deletes the uploaded zip; a failed delete adds another error.
			if (msger.problems != null && !msger.problems.isEmpty()) {
				File file = new File(fileUploadTmpDir + "/" + uploadFileName);
				if (!file.delete())
					msger.ERR(LocalizedText.getLocalizedString("_FRG_THE_FILE_UPLOAD_NOT_DELETED_",
                            LocaleContextHolder.getLocale()), null);
			}
			
			// The upload listener is processed and finished and the uploadInfo session attribute
			// removed once the upload handling is done.
			listener.process();
			model.put("latestSp", latestSp);
			model.put("fileUploadTmpDir", "fileUploadTmpDir");
			model.put("FILE", latestSp);
			model.put("MODE", "INSTALL_UPLOAD");
			listener.finish();
			request.getSession().removeAttribute("uploadInfo");
			// refresh pageConstants
			model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), ipAddress);

		} catch (CommandExecutionException e) {
            e.printStackTrace();
        }
        finally {
			try {
				// The whole srvrmgt folder, including the extracted license files, is deleted in
				// every case; if deletion fails it is marked deleteOnExit.
				File srvrmgtDir = new File(SystemManager.getFileEJB().prefixFile("srvrmgt", 4));
			
				try {
					FileUtils.deleteDirectory(srvrmgtDir);
				}
				catch(Exception ex) {
					Log.error(this.getClass(), ex);
				}
				finally {
					if (srvrmgtDir.exists())
						srvrmgtDir.deleteOnExit();
				}
			}
			catch(Exception ex) {
				Log.error(this.getClass(), ex);
			}

			refreshSystemWarnings(request);
		}
		// RedirectView with contextRelative false sends the path as given, without the context
		// path prefix.
		ModelAndView mAndV = new ModelAndView(new RedirectView("/auth_bridgegate/login", false));
	    return mAndV;
	}

	/**
	 * Queues system warnings as referenceData does, showing the license-expiry text once per
	 * session, but without the cloud exclusion.
	 */
	private void refreshSystemWarnings(HttpServletRequest request) {
		if (BridgeGateController.getInstance().isShowPortalErrors()) {
            for (String warning : SystemManager.getSystemWarnings()) {
                String println = warning;
                if (warning != null && warning.startsWith("The BridgeGate Server license will expire in")) {
                    if (sessionMgr.getPrintedLicenseWarning(request)) {
                        println = null;
                    } else {
                        sessionMgr.setPrintedLicenseWarning(request, true);
                    }
                }

                msger.WARN(TextUtil.formatStrForTD(warning, 550), println);
            }
        }
	}

	public String getSamlLoginView() {
		return samlLoginView;
	}

	public void setSamlLoginView(String samlLoginView) {
		this.samlLoginView = samlLoginView;
	}

	/**
	 * JSON endpoint that gives a user a new TOTP secret. It stores a base32 secret on the user and
	 * labels it with the cluster name, or a default prefix, plus the username. It returns the QR
	 * image URL as QRCODE with status 200, or an error with 500. The username comes from userName,
	 * then usernametxt, then the form.
	 */
	public String setup2FA(HttpServletRequest request, HttpServletResponse response, User form,
			BindException errors) throws CommandExecutionException {
		Response result = null;
		String error = "";
		Map<String, Object> model = new HashMap<String, Object>();
		String qrCode = "";
		String base32Secret = null;
		String totpCode = "";
		String userName = "";
		try {
			userName = ServletRequestUtils.getStringParameter(request, "userName");
			if (userName == null)
				userName = ServletRequestUtils.getStringParameter(request, "usernametxt");
			if (userName == null && form != null)
				userName = form.getUserName();
			User _user = null;
			try {
				_user = AdminPersister.getInstance().getUserWithoutPassword(userName);
			} catch (Exception e) {
			}
			if (_user != null) {
				base32Secret = TimeBasedOneTimePasswordUtil.generateBase32Secret();
				if (base32Secret != null) {
					_user.setSecretKey(base32Secret);
					try {
						// A store failure sets the error, so the response is 500 and the QR code
						// built below is not returned.
						_user = groupService.storeUser(_user, LocaleContextHolder.getLocale());
					} catch (Exception ex) {
						ex.printStackTrace();
						error = "Error - User:" + userName + " not found." + ex.getMessage();
					}
				}
				String mfalabel = "BridgeGate:";
				try {
					// Any exception while reading the cluster name keeps the default label.
					String bgClusterName = (String) BridgeGateController.getInstance().getClusterSettings()
							.getClusterName().get();
								if (bgClusterName != null && !bgClusterName.isEmpty())
									mfalabel = bgClusterName + ":";
				} catch (Exception ex) {
					// no worries, keep the default label
				}
				String keyId = mfalabel + userName;
				// The label is URL-encoded before it goes into the QR URL: "ops:admin" becomes
				// "ops%3Aadmin".
				keyId = URLEncoder.encode(keyId, "UTF-8");
				qrCode = TimeBasedOneTimePasswordUtil.qrImageUrl(keyId, base32Secret);
			} else {
				error = "Error - User:" + userName + " not found.";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			error = "Error - User:" + userName + " not found." + ex.getMessage();
		}

	    try {
	        if (!Strings.isNullOrEmpty(error)) {
	            model.put("error", error);
	            result = new Response(500, model);
	        } else {
	        	result = new Response(200, model);
	            model.put("QRCODE", qrCode);
	        }
	        
	        response.setContentType("application/json");
	        response.setStatus(result.getResultCode());

	        new ObjectMapper().writeValue(response.getWriter(), result.getModel());
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
		return null;
	}

	/**
	 * Checks the one-time code for a user. A missing user, a missing code or a code that fails
	 * validation throws UserInputValidationException before the try block, for the calling
	 * loginSubmission to catch. A valid code then sets up the session user and default account as
	 * loginSubmission does, and applies the cloud, reset and expiry rules.
	 */
	public ModelAndView check2FA(HttpServletRequest request, HttpServletResponse response, User form,
			BindException errors) throws CommandExecutionException, UserInputValidationException {
		Response result = null;
		User _user = null;
		String error = "";
		Map<String, Object> model = new HashMap<String, Object>();
		String userName = "";
		String totpCode = null;
		boolean totpCodePassed = false;
		try {
			userName = ServletRequestUtils.getStringParameter(request, "userName");
			if (userName == null)
				userName = ServletRequestUtils.getStringParameter(request, "usernametxt");
			if (userName == null && form != null)
				userName = form.getUserName();
			try {
				_user = AdminPersister.getInstance().getUserWithoutPassword(userName);
			} catch (Exception e) {
			}
			if (_user != null) {
				if (_user.getSecretKey() != null && !_user.getSecretKey().isEmpty()) {
					// The code is read only when the user has a secret, first from the totpcode
					// parameter, then from the form field that createBinder fills.
					totpCode = ServletRequestUtils.getStringParameter(request, "totpcode"); // from jsp
					if (totpCode == null && form != null)
						totpCode = form.totpCode; // from form
				}
			} else {
				error = "Error - User:" + userName + " not found.";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (_user == null || totpCode == null) {
			throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_CHECK_2FA_FAILED",
					LocaleContextHolder.getLocale()));
		}
		try {
			// A non-numeric code makes parseInt throw, which is caught and leaves the check
			// failed.
			totpCodePassed = TimeBasedOneTimePasswordUtil
					.validateCurrentNumber(_user.getSecretKey(), Integer.parseInt(totpCode), 300L);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (!totpCodePassed) {
			throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_CHECK_2FA_FAILED",
					LocaleContextHolder.getLocale()));
		}

		Account _account = null;
		String accOption = "";
		String accntName = "";
		List sessionAccounts = null;
		// isCloud is taken only from the request attribute here; null counts as not cloud.
		String isCloud = (String) request.getAttribute("auth_cloud");


		try {
			Log.debug(this.getClass(), "Success. User " + _user.getUserName() + " was 2FA authenticated.");
			// The user is stored without accounts and then re-read from sessionMgr, as
			// loginSubmission does.
			sessionMgr.setUserSession(request, _user, null, null);

			_user = null; // make it null
			_user = (User) sessionMgr.getUser(request);

			if (_user != null && _user.getPreservedAccountId()!= null && !_user.getPreservedAccountId().isEmpty()) {
				sessionMgr.setPrevAccOpt(request, _user.getPreservedAccountId());
			}

			sessionAccounts = new ArrayList();
			String defaultAccId = _user.getDefaultAccountId();
			if (defaultAccId == null || defaultAccId.isEmpty())
				defaultAccId = _user.getSinDefaultAccountId();


			// Same default account rules as loginSubmission: "" selects all active accounts, while
			// null or an inactive or deleted account shows the account view.
			if (defaultAccId!= null && defaultAccId.length() < 1){//All Accounts Option
				sessionAccounts = groupService.getAccountsList(_user, "ACTIVE",
						LocaleContextHolder.getLocale());
				accOption = "ALL";
				accntName = "ALL";
			} else {
				if (defaultAccId == null) {
					request.getSession().setAttribute("MSG_PROBLEM",
							LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE", LocaleContextHolder.getLocale()));
					setRequestAttribute(request, _user);
					return new ModelAndView(getAccountView(), errors.getModel());
				}
				_account = groupService.getActiveAccount(defaultAccId,
						LocaleContextHolder.getLocale());
				if ((!_user.hasRight("ADMIN_RIGHTS") && "INACTIVE".equals(_account.getAccountStatus()))
						|| "DELETED".equals(_account.getAccountStatus())) {
					request.getSession().setAttribute("MSG_PROBLEM",
							LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE", LocaleContextHolder.getLocale()));
					setRequestAttribute(request, _user);
					return new ModelAndView(getAccountView(), errors.getModel());
				}
				sessionAccounts.add(_account);
				accOption = _account.getAccountId();
				accntName = _account.getAccountName();
			}
			sessionMgr.setUserSession(request, _user, sessionAccounts, accOption);

			// log this login in the user's history
			if ((_user != null && _user.getUserName() != null)) {
				groupService.logUserEvent(_account, accOption, _user, "login_history", request, LocaleContextHolder.getLocale());
				Log.debug(this.getClass(), "Success. User " + _user.getUserName()
						+ " has successfully logged into account_id " + accOption + "  account_name " + accntName);

			} else {

				User tempUser = new User();
				tempUser.setUserName(userName);
				// lets try to locate the user id
				User existingUser = null;
				try {
					existingUser = AdminPersister.getInstance().getUserWithoutPassword(userName);
					if (existingUser != null && existingUser.getId() != null) {
						tempUser = existingUser;
					}
				} catch (Exception e) {
				}
				groupService.logUserEvent(_account, accOption, tempUser, "LOGIN_FAILURE_HISTORY", request, LocaleContextHolder.getLocale());
				Log.info(this.getClass(), "Login Failed. User " + tempUser.getUserName()
					+ " attempted to log into account_id " + accOption + "  account_name " + accntName);
			}


			if (WebUtil.isBGCloud(request) && !_user.canUseCloud())
				throw new UserInputValidationException(LocalizedText
						.getLocalizedString("ERR_USER_CANNOT_USE_BG_CLOUD", form.getLocalePref()));
			if (_user.isResetOnLogin() && _user.getLoginDate() == null) {
				errors.reject(null, "User required to change password after login.");
				if (_user.hasRight("USER_CANNOT_CHANGE_PASSWORD"))
					errors.reject(null, "Please contact your BridgeGate administrator!");
				model.putAll(errors.getModel());
				return handeleResetPasswordResults(request, model, _user, errors, false);
			}
			if (_user.isPasswordExpires() && _user.getPwdChangeDate() != null) {
				int pwdExpiry = _user.getPwdExpiry();
				int daysSincePwdChanged = Days
						.daysBetween(new DateTime(_user.getPwdChangeDate()), DateTime.now())
						.getDays();
				if (daysSincePwdChanged > pwdExpiry) {
					errors.reject(null,
							"Your password has expired, it has been " + daysSincePwdChanged
									+ " days since you last changed your password.");
					if (_user.hasRight("USER_CANNOT_CHANGE_PASSWORD"))
						errors.reject(null, "Please contact your BridgeGate administrator!");
					model.putAll(errors.getModel());
					return handeleResetPasswordResults(request, model, _user, errors, false);
				}
			}

		} catch (UserInputValidationException uiex) {

			model.put("MFA_MODE", "NULL");

			// this exception may be leveraged to pass messsages that are NOT errors...
			if (uiex == null || uiex.getMessage() == null || !uiex.getMessage().startsWith("2FA-")) {
				// attempt to create a user event for 'Login failure #'...
				try {
					User tempUser = new User();
					tempUser.setUserName(userName);
					tempUser.setId("-999");
					// lets try to locate the user id
					User existingUser = null;
					try {
						existingUser = AdminPersister.getInstance().getUserWithoutPassword(userName);
						if (existingUser != null && existingUser.getId() != null) {
							tempUser = existingUser;
						}
					} catch (Exception e) {
					}
					groupService.logUserEvent(_account, accOption, tempUser, "LOGIN_FAILURE_HISTORY", request, LocaleContextHolder.getLocale());				
						Log.info(this.getClass(), "Login Failed. User " + tempUser.getUserName()
								+ " attempted to log into account_id " + accOption + "  account_name " + accntName);
				} catch (Throwable th) {
					Log.info(this.getClass(), "unable to write Login Failure userevent entry. error: " + th.getMessage());
				}
				errors.reject(null, uiex.getMessage());
				model.putAll(errors.getModel());
				model.put("localeChoices", lbInputUtil.localeChoices(LocaleContextHolder.getLocale()));

				addBridgegateAuthServices(model);
				addCloudAuthServices(model);

				if (null!=form.getSamlResponse()) {
                    Log.error(this.getClass(), "SAML Response "+ BGSAMlUtil.prettyPrintXML(form.getSamlResponse()));
                }

				if (null!=isCloud && isCloud.equalsIgnoreCase("yes")){
					Log.info(AuthFormController.class, "Cloud login failed, redirect to login page");
					return new ModelAndView("auth_cloud/login", model);
				}

				return new ModelAndView(getFormView(), model);
			} else {
				try {
					// Drops the "2FA-" prefix; a message starting with One-Time sets MFA_MODE to
					// CHECK-2FA-FAILED, otherwise it stays NULL.
					String msg = uiex.getMessage().substring(4);
					errors.reject(null, msg);
					model.putAll(errors.getModel());
					model.put("localeChoices", lbInputUtil.localeChoices(LocaleContextHolder.getLocale()));

					addBridgegateAuthServices(model);
					addCloudAuthServices(model);

					request.getSession(true).setAttribute("USER_NAME", userName);
					String view = getFormView();
					if (null!=isCloud && isCloud.equalsIgnoreCase("yes")){
						view = "auth_cloud/login";
					}
					if (msg.startsWith("One-Time")) {
						model.put("MFA_MODE", "CHECK-2FA-FAILED");
					}
					return new ModelAndView(view, model);
				} catch (Exception e) {
					Log.info(this.getClass(), "unable to process 2FA login required. error: " + e.getMessage());
				}
			}
		}

		// Same success routing as loginSubmission.
		if (null!=isCloud && isCloud.equalsIgnoreCase("yes")){
			sessionMgr.setFTPCloudUser(request, (User) sessionMgr.getUser(request)); // the cloud pages read the cloud user
			return new ModelAndView("redirect:/cloud/fileListing");
		}
		return new ModelAndView(getSuccessView());
	}

	/**
	 * JSON endpoint that removes a user's secret key, so a later login of a user who requires 2FA
	 * gets the setup message; the username comes from userName or usernametxt only, with no form
	 * fallback.
	 */
	public String clear2FA(HttpServletRequest request, HttpServletResponse response, User form,
			BindException errors) throws CommandExecutionException {
		Response result = null;
		String error = "";
		Map<String, Object> model = new HashMap<String, Object>();
		String userName = "";
		try {
			userName = ServletRequestUtils.getStringParameter(request, "userName");
			if (userName == null)
				userName = ServletRequestUtils.getStringParameter(request, "usernametxt");
			User _user = null;
			try {
				_user = AdminPersister.getInstance().getUserWithoutPassword(userName);
			} catch (Exception e) {
			}
			if (_user != null) {
				_user.setSecretKey(null);
				try {
					_user = groupService.storeUser(_user, LocaleContextHolder.getLocale());
				} catch (Exception ex) {
					ex.printStackTrace();
					error = "Error - " + ex.getMessage();
				}
			} else {
				error = "Error - User:" + userName + " not found.";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	    try {
	        if (!Strings.isNullOrEmpty(error)) {
	            model.put("error", error);
	            result = new Response(500, model);
	        } else {
	        	result = new Response(200, model);
	        }
	        
	        response.setContentType("application/json");
	        response.setStatus(result.getResultCode());

	        new ObjectMapper().writeValue(response.getWriter(), result.getModel());
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
		return null;
	}

	/*
	 * If the user is logging in with 2FA then capture the hidden variable
	 * MFA_MODE and address flagging this I/O
	 */
	@Override
	protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {
		// super.createBinder runs first, so normal binding is unchanged; only a POST whose
		// MFA_MODE equals CHECK2FA, ignoring case, adds fields to the command.
		ServletRequestDataBinder binder = super.createBinder(request, command);
		String mfaMode = ServletRequestUtils.getStringParameter(request, "MFA_MODE");
		if ("CHECK2FA".equalsIgnoreCase(mfaMode) && "POST".equals(request.getMethod())) {
			((User) command).mfaMode = mfaMode;
			// The stored user's name, password and secret are copied onto the command; a mode sent
			// as "check2fa" passes the test, is kept as is, and loginSubmission matches it
			// case-insensitively.
			String userName = ServletRequestUtils.getStringParameter(request, "userName");
			if (userName == null)
				userName = ServletRequestUtils.getStringParameter(request, "usernametxt");
			if (userName == null && command != null)
				userName = ((User)command).getUserName();
			User _user = null;
			try {
				_user = AdminPersister.getInstance().getUserWithoutPassword(userName);
			} catch (Exception e) {
			}
			if (_user != null) {
				((User) command).setUserName(_user.getUserName());
				((User) command).setPassword(_user.getPassword());
				((User) command).setSecretKey(_user.getSecretKey());
				// The code is copied only when the parameter is present; check2FA also reads the
				// parameter itself.
				String totpCode = ServletRequestUtils.getStringParameter(request, "totpcode"); // from jsp
				if (totpCode != null) {
					((User) command).totpCode = totpCode;
				}
			}
		}
		return binder;
	}

}
