<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>BridgeGate - Change password</title>
  <link rel="stylesheet" href="${pageContext.request.contextPath}/css/console.css"></head>
<body class="login">
<h1>BridgeGate</h1>
<jsp:include page="/WEB-INF/pages/layout/messages.jsp"/>
<form id="resetPasswordForm" method="post" action="${pageContext.request.contextPath}/auth_bridgegate/resetPassword">
  <p>User <c:out value="${command.userName}"/></p>
  <p><label>Current password <input type="password" name="opassword" autocomplete="current-password"></label></p>
  <p><label>New password <input type="password" name="password" autocomplete="new-password"></label></p>
  <p><label>Confirm password <input type="password" name="cpassword" autocomplete="new-password"></label></p>
  <p><button type="submit">Save</button></p>
</form>
</body>
</html>
