<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- a service pack file could not be given (MSG_PROBLEM in the session) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>Service packs</h2>
<p class="error">${sessionScope.MSG_PROBLEM}</p>
<p><a href="${ctx}/bridgegate/support/updates/updates">Service packs</a></p>
