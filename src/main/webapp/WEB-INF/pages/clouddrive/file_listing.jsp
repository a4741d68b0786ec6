<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- the cloud user's files: cloudFiles (CloudFileHistory), cloudUserName, with the cloud branding; each file opens in /cloud/view --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>BridgeGate Cloud</title></head>
<body>
<div style="background-color:<c:out value='${brandTopBGColor}'/>;color:<c:out value='${brandTopFontColor}'/>">
  <c:if test="${not empty brandLogo}"><img src="<c:out value='${brandLogo}'/>" alt="logo"/></c:if>
  <h1>BridgeGate Cloud</h1>
  <p><c:out value="${cloudUserName}"/></p>
</div>
<table class="list" id="cloudFiles">
  <tr><th>Name</th><th>Folder</th><th>Size</th><th>Created</th></tr>
  <c:forEach var="f" items="${cloudFiles}">
    <c:set var="query" value="path=${f.directory}&filename=${f.filename}&username=${cloudUserName}"/>
    <tr>
      <td><a href="${ctx}/cloud/view?<%= QueryCrypt.encrypt(request, (String) pageContext.getAttribute("query")) %>"><c:out value="${f.filename}"/></a></td>
      <td><c:out value="${f.directory}"/></td><td><c:out value="${f.size}"/></td><td><c:out value="${f.createTime}"/></td>
    </tr>
  </c:forEach>
</table>
<c:if test="${empty cloudFiles}"><p>No files.</p></c:if>
</body>
</html>
