<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- after downloading a service pack into the servicepack folder --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>Service pack download</h2>
<p>The service pack was downloaded when it is listed among the service packs.</p>
<p><a href="${ctx}/bridgegate/support/updates/updates">Service packs</a></p>
