<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- a cloud file that can not be viewed: errorMessage, with the cloud branding --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>BridgeGate Cloud</title></head>
<body>
<div style="background-color:<c:out value='${brandHeaderTopBGColor}'/>;color:<c:out value='${brandHeaderTopFontColor}'/>">
  <c:if test="${not empty brandLogo}"><img src="<c:out value='${brandLogo}'/>" alt="logo"/></c:if>
  <h1>BridgeGate Cloud</h1>
</div>
<p class="error" id="errorMessage"><c:out value="${errorMessage}"/></p>
</body>
</html>
