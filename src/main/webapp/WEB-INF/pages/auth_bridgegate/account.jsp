<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>BridgeGate - Account</title>
  <link rel="stylesheet" href="${pageContext.request.contextPath}/css/console.css"></head>
<body class="login">
<h1>BridgeGate</h1>
<%-- the user's default account is inactive or deleted: the message says so --%>
<jsp:include page="/WEB-INF/pages/layout/messages.jsp"/>
<p><a href="${pageContext.request.contextPath}/auth_bridgegate/logout">Logout</a></p>
</body>
</html>
