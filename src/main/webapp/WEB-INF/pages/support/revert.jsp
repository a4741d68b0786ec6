<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- installs the service pack FILE (MODE INSTALL_DOWNLOAD, REVERT ...) on the cluster's servers --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>Install the service pack <c:out value="${FILE}"/></h2>
<p>The servers stop while the service pack is installed and start again with it.</p>
<form method="post" action="${ctx}/bridgegate/support/updates/updates/install">
  <input type="hidden" name="FILE" value="<c:out value='${FILE}'/>"/>
  <input type="hidden" name="MODE" value="<c:out value='${empty MODE ? "INSTALL" : MODE}'/>"/>
  <input type="submit" value="Install"/>
</form>
<p><a href="${ctx}/bridgegate/support/updates/updates">Service packs</a></p>
