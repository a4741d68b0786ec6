package com.norsalor.bridgegate.web4.control;

import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.filter.PermissionInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The console's start page after login (/bridgegate/home): sends the user on to the homepage. The
 * PermissionInterceptor works the homepage out from the user's rights while it builds the menus;
 * /bridgegate/home is no page of the menu itself, so its refusal of this URL is not shown.
 */
public class HomeController extends AbstractController {
	private SessionManager sessionMgr;
	private PermissionInterceptor permissionInterceptor;
	private Msger msger;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (sessionMgr.getHomepage(request) == null) {
			int shown = (msger.problems == null) ? 0 : msger.problems.size();
			try {
				permissionInterceptor.preHandle(request, response, this);
			} catch (ModelAndViewDefiningException notAMenuPage) {
				while (msger.problems != null && msger.problems.size() > shown) {
					msger.problems.remove(msger.problems.size() - 1);
				}
			}
		}
		return new ModelAndView(new RedirectView(sessionMgr.getHomepage(request), true));
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public void setPermissionInterceptor(PermissionInterceptor permissionInterceptor) {
		this.permissionInterceptor = permissionInterceptor;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}
}
