<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="tiles" uri="http://struts.apache.org/tags-tiles" %>
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>BridgeGate - <tiles:getAsString name="title"/></title>
  <link rel="stylesheet" href="${pageContext.request.contextPath}/css/console.css">
  <script src="${pageContext.request.contextPath}/js/console.js"></script>
</head>
<body>
<div id="header">
  BridgeGate
  <c:if test="${not empty USER_NAME}">
    &nbsp;|&nbsp;<span id="userName"><c:out value="${USER_NAME}"/></span>
    <c:if test="${not empty ACTIVE_ACCOUNT_NAME}">&nbsp;|&nbsp;<c:out value="${ACTIVE_ACCOUNT_NAME}"/></c:if>
    &nbsp;|&nbsp;<a id="logout" href="${pageContext.request.contextPath}/auth_bridgegate/logout">Logout</a>
  </c:if>
  <c:out value="${LATEST_SVC_PACK}" escapeXml="false"/>
</div>
<%-- menus built for the user's rights by the PermissionInterceptor: [0] the URL, [1] the label --%>
<div class="menu" id="mainMenu">
  <c:forEach var="m" items="${sessionScope.MNU_MAIN_GROUP}">
    <a href="${m.value[0]}" class="${fn:startsWith(sessionScope.MAIN_MENU_URL, m.value[0]) ? 'selected' : ''}"><c:out value="${m.value[1]}"/></a>
  </c:forEach>
</div>
<div class="menu" id="subMenu">
  <c:forEach var="m" items="${sessionScope.MNU_SUB_GROUP}">
    <a href="${m.value[0]}"><c:out value="${m.value[1]}"/></a>
  </c:forEach>
</div>
<div class="menu" id="tabMenu">
  <c:forEach var="m" items="${sessionScope.MNU_TAB_GROUP}">
    <a href="${m.value[0]}" class="${m.value[0] == sessionScope.TAB_MENU_URL ? 'selected' : ''}"><c:out value="${m.value[1]}"/></a>
  </c:forEach>
</div>
<div id="body">
  <jsp:include page="/WEB-INF/pages/layout/messages.jsp"/>
  <tiles:insert attribute="body"/>
</div>
</body>
</html>
