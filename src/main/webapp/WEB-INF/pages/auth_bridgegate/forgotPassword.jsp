<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>BridgeGate - New password</title>
  <link rel="stylesheet" href="${pageContext.request.contextPath}/css/console.css"></head>
<body class="login">
<h1>BridgeGate</h1>
<jsp:include page="/WEB-INF/pages/layout/messages.jsp"/>
<form id="forgotPasswordForm" method="post" action="${pageContext.request.contextPath}/auth_bridgegate/forgotPassword">
  <p>User <c:out value="${command.userName}"/></p>
  <p><label>New password <input type="password" name="password" autocomplete="new-password"></label></p>
  <p><label>Confirm password <input type="password" name="cpassword" autocomplete="new-password"></label></p>
  <p><button type="submit">Save</button> <a href="${pageContext.request.contextPath}/auth_bridgegate/login">Login</a></p>
</form>
</body>
</html>
