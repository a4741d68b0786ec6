/*
 * Turns an unhandled exception from a web request into one error page. doResolveException logs the
 * exception and builds an ordered model of the cause, message, request URI and current time, keyed
 * by labels from LocalizedText for the session locale. It then merges in any model the parent
 * resolver produces and always returns the view default_error_view with that map under errorModel.
 * sessionMgr must be injected before the first exception arrives.
 */
package com.norsalor.bridgegate.web4.exception;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.GeneralUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

public class WebFatalExceptionHandler extends SimpleMappingExceptionResolver implements HandlerExceptionResolver {
    private Logger logger;

    private int order;
    /**
     * Used to determine the Current Locale and easily get resource bundle localized words
     */
    private SessionManager sessionMgr;

    private Msger msger = null;

    public Msger getMsger() {
        return msger;
    }

    public void setMsger(Msger msger) {
        this.msger = msger;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    @Override
    public ModelAndView doResolveException(HttpServletRequest request,
                                           HttpServletResponse response, Object handler,
                                           Exception e) {

        // The logger is looked up again on every call instead of once at construction.
        logger = LogManager.getLogger(WebFatalExceptionHandler.class);
        try {
            if (e != null) {
                logger.error(e.toString());
                e.printStackTrace();
            }
        } catch (Exception ex) {
            logger.debug(" doResolveException() Error logging Exception:", ex);
        }
        // LinkedHashMap keeps insertion order, so the view gets error, source, where and time
        // first and then any parent entries; a parent key equal to one of these labels overwrites
        // that value.
        Map<String, Object> model = new LinkedHashMap<>();
        // Each value goes through GeneralUtil.getOrElse with a placeholder such as Cause null;
        // when e itself is null, the text Exception null is stored directly.
        model.put(LocalizedText.getLocalizedString("ERROR", sessionMgr.getSessionLocale(request)), e != null ? GeneralUtil.getOrElse(e.getCause(), "Cause null") : "Exception null");
        model.put(LocalizedText.getLocalizedString("SOURCE", sessionMgr.getSessionLocale(request)), e != null ? GeneralUtil.getOrElse(e.getMessage(), "Message null") : "Exception null");
        model.put(LocalizedText.getLocalizedString("WHERE", sessionMgr.getSessionLocale(request)), request != null ? GeneralUtil.getOrElse(request.getRequestURI(), "RequestURI null") : "request null");
        Date now = new Date();
        model.put(LocalizedText.getLocalizedString("DATE_TIME", sessionMgr.getSessionLocale(request)), new Timestamp(now.getTime()));
        try {
            // Spring's resolver returns null when no view is mapped, so getModel then throws and
            // the catch keeps the four entries already built.
            ModelAndView mAndV = super.doResolveException(request, response, handler, e);
            model.putAll(mAndV.getModel());
        } catch (Exception ex) {
            logger.debug(" doResolveException() Error getting super ModelAndView:", ex);
        }
        return new ModelAndView("default_error_view", "errorModel", model);
    }
}
