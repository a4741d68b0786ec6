<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the cloud's login (/auth_cloud/*) shows this page too; its forms go back to the dispatcher path they came from --%>
<c:set var="authBase" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path'] == '/auth_cloud' ? '/auth_cloud' : '/auth_bridgegate'}"/>
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>BridgeGate - Login</title>
  <link rel="stylesheet" href="${pageContext.request.contextPath}/css/console.css">
</head>
<body class="login">
<h1>BridgeGate</h1>
<jsp:include page="/WEB-INF/pages/layout/messages.jsp"/>

<c:choose>
<c:when test="${MFA_MODE == 'SETUP-2FA' || MFA_MODE == 'SUBMIT-2FA'}">
  <%-- two-factor step: set up the key (QR code) if asked, then send the one-time code --%>
  <c:if test="${MFA_MODE == 'SETUP-2FA'}">
    <div id="setup2fa">
      <button type="button" id="setup2faButton" onclick="setup2FA()">Set up two-factor authentication</button>
      <div id="qrcode"></div>
    </div>
  </c:if>
  <form id="check2faForm" method="post" action="${authBase}/login">
    <input type="hidden" name="MFA_MODE" value="CHECK2FA">
    <input type="hidden" name="userName" value="<c:out value='${sessionScope.USER_NAME}'/>">
    <input type="hidden" name="localePref" value="<c:out value='${sessionScope.LOCALE}'/>">
    <label>One-time code <input type="text" name="totpcode" autocomplete="one-time-code"></label>
    <button type="submit">Check</button>
  </form>
  <script>
    function setup2FA() {
      var body = new URLSearchParams();
      body.append("userName", "<c:out value='${sessionScope.USER_NAME}'/>");
      fetch("${authBase}/setup2FA", {method: "POST", body: body})
        .then(function (r) { return r.json(); })
        .then(function (m) {
          var el = document.getElementById("qrcode");
          if (m.QRCODE) { el.innerHTML = '<img alt="QR code" src="' + m.QRCODE + '">'; }
          else { el.textContent = m.error || ""; }
        });
    }
  </script>
</c:when>
<c:otherwise>
  <form id="loginForm" method="post" action="${authBase}/login">
    <p><label>User name <input type="text" name="userName" value="<c:out value='${command.userName}'/>"></label></p>
    <p><label>Password <input type="password" name="password" autocomplete="current-password"></label></p>
    <%-- with the server's own sign-in on, the other services are chosen in their own form below --%>
    <c:if test="${not empty authTypes && !BRIDGEGATE_AUTH_FLAG}">
      <p><label>Sign in with
        <select name="selectedId">
          <c:forEach var="t" items="${authTypes}"><option value="${t.id}"><c:out value="${t.name}"/></option></c:forEach>
        </select></label></p>
    </c:if>
    <p><label>Language
      <select name="localePref">
        <c:forEach var="l" items="${localeChoices}"><option value="${l.key}" <c:if test="${l.key == sessionScope.LOCALE}">selected</c:if>><c:out value="${l.value}"/></option></c:forEach>
      </select></label></p>
    <p><button type="submit" id="loginButton">Login</button></p>
  </form>
  <c:if test="${not empty authTypes && BRIDGEGATE_AUTH_FLAG}">
    <form id="ssoForm" method="post" action="${authBase}/login">
      <input type="hidden" name="localePref" value="<c:out value='${empty sessionScope.LOCALE ? "en_US" : sessionScope.LOCALE}'/>">
      <p><label>Sign in with
        <select name="selectedId">
          <c:forEach var="t" items="${authTypes}"><option value="${t.id}"><c:out value="${t.name}"/></option></c:forEach>
        </select></label>
        <button type="submit">Sign in</button></p>
    </form>
  </c:if>

  <form id="forgotForm" onsubmit="return forgotPwd();">
    <p><label>Forgot your password? User name or email <input type="text" id="userNameEmail" name="userNameEmail"></label>
      <button type="submit">Send</button></p>
    <div id="forgotResult"></div>
  </form>
  <script>
    function forgotPwd() {
      var body = new URLSearchParams();
      body.append("userNameEmail", document.getElementById("userNameEmail").value);
      fetch("${authBase}/forgotPwd", {method: "POST", body: body})
        .then(function (r) { return r.json(); })
        .then(function (m) { document.getElementById("forgotResult").innerHTML = m.error || "An email with a link to reset the password was sent."; });
      return false;
    }
  </script>
</c:otherwise>
</c:choose>

<c:if test="${sessionScope.showupload}">
  <%-- no valid licence: a licence archive can be uploaded --%>
  <form id="licenseForm" method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/auth_bridgegate/licenseUpload">
    <p><label>Licence (zip) <input type="file" name="licenseFile" accept=".zip"></label>
      <button type="submit">Upload</button></p>
  </form>
</c:if>
</body>
</html>
