<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>BridgeGate - Error</title>
  <link rel="stylesheet" href="${pageContext.request.contextPath}/css/console.css"></head>
<body>
<h1>BridgeGate</h1>
<table class="error">
  <c:forEach var="e" items="${errorModel}">
    <tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr>
  </c:forEach>
</table>
<p><a href="${pageContext.request.contextPath}/auth_bridgegate/login">Login</a></p>
</body>
</html>
