package com.norsalor.bridgegate.web4.security.filter;

import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Lets a console request through only when a user is logged in (a user in
 * the session); any other request is sent to the login page. It runs before
 * the interceptors that read the session's user.
 */
public class LoginRequiredInterceptor extends HandlerInterceptorAdapter {

	private SessionManager sessionMgr;
	private String loginUrl;

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		if (request.getSession(false) != null && sessionMgr.getUser(request) != null) {
			return true;
		}
		response.sendRedirect(request.getContextPath() + loginUrl);
		return false;
	}
}
