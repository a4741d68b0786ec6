<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ page import="com.norsalor.bridgegate.BridgeGateController, com.norsalor.bridgegate.localization.LocalizedText, org.springframework.context.i18n.LocaleContextHolder" %>
<%-- the system administrator's address (SYSADMIN_EMAIL in the server's settings) --%>
<% pageContext.setAttribute("sysAdminEmail", BridgeGateController.getInstance().getSysAdminEmail()); %>
<h2><%= LocalizedText.getLocalizedString("LBL_SYS_ADMIN_SUPPORT_INFO", LocaleContextHolder.getLocale()) %></h2>
<p><%= LocalizedText.getLocalizedString("LBL_EMAIL_ADDR", LocaleContextHolder.getLocale()) %>:
  <a id="sysAdminEmail" href="mailto:<c:out value='${sysAdminEmail}'/>"><c:out value="${sysAdminEmail}"/></a></p>
