<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- service packs: the installed build, the latest available, those kept (SERVICE_PACKS, EXT_JARS), the upload --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>Service packs</h2>
<p>Installed build: <c:out value="${INSTALLED_SERVICE_PACK_BUILD}"/></p>
<c:if test="${SERVICE_PACK_AVAILABLE == 'TRUE'}">
  <p>A newer service pack is available: <c:out value="${LATEST_SERVICE_PACK}"/>
    <a href="${ctx}/bridgegate/support/updates/updates/download?MODE=DOWNLOAD_AND_INSTALL&amp;FILE=<c:out value='${LATEST_SERVICE_PACK}'/>&amp;SP_URL=<c:out value='${SP_PATH}'/>">Download and install</a></p>
</c:if>
<table class="list" id="servicePacks">
  <tr><th>Service pack</th><th>Installed</th><th></th></tr>
  <c:forEach var="sp" items="${SERVICE_PACKS}">
    <tr><td><c:out value="${sp.name}"/></td><td>${sp.currentlyInstalled ? 'yes' : ''}</td>
      <td><a href="${ctx}/bridgegate/support/updates/updates/revert?MODE=REVERT&amp;FILE=<c:out value='${sp.name}'/>">Install</a>
          <a href="${ctx}/bridgegate/support/updates/updates/delete?MODE=DELETE_SP&amp;FILE=<c:out value='${sp.name}'/>">Delete</a></td></tr>
  </c:forEach>
</table>
<h3>Upload a service pack</h3>
<form method="post" enctype="multipart/form-data" action="${ctx}/bridgegate/support/updates/updates/uploadcluster">
  <input type="file" name="file"/> <input type="submit" value="Upload"/>
</form>
