<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- AS2 configuration: the AS2 server's settings are in its own service configuration (bg_as2_service.conf) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>AS2 configuration</h2>
<p>The AS2 server reads its settings from bg_as2_service.conf in the installation's bin folder; the
server configuration files can be viewed and edited under Server management.</p>
<p><a href="${ctx}/bridgegate/admin/servmgmt/as2stats">AS2 servers</a> | <a href="${ctx}/bridgegate/admin/servmgmt/as2stats/chart">Report</a></p>
