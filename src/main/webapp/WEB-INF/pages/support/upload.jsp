<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the uploaded service pack (latestSP), ready to install (MODE INSTALL_UPLOAD) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>Uploaded service pack <c:out value="${latestSP}"/></h2>
<form method="post" action="${ctx}/bridgegate/support/updates/updates/install">
  <input type="hidden" name="FILE" value="<c:out value='${FILE}'/>"/>
  <input type="hidden" name="MODE" value="<c:out value='${MODE}'/>"/>
  <input type="submit" value="Install"/>
</form>
<p><a href="${ctx}/bridgegate/support/updates/updates">Service packs</a></p>
