<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- the Workbench client, for users whose rights give the download (PermissionInterceptor's MNU_ACTN_GROUP, "1_a_1_e") --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>BridgeGate Workbench</h2>
<c:if test="${not empty sessionScope.MNU_ACTN_GROUP['1_a_1_e']}">
  <p><a id="bgClient" href="${ctx}/bridgegate/support/download/download/bridgeGateClient?<%= QueryCrypt.encrypt(request, "FILE=BridgeGateWorkbench.exe") %>">Download the BridgeGate Workbench</a></p>
</c:if>
