<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- server management start: the pages the user's rights open (SHOW_CONFIGURE, SHOW_VIEW, SHOW_ALL) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:if test="${not empty CLUSTER_BIND_WARNING}"><div class="problem"><c:out value="${CLUSTER_BIND_WARNING}"/></div></c:if>
<ul id="servmgmtPages">
  <li><a id="clusterServers" href="${ctx}/bridgegate/admin/servmgmt/clstr/list">Servers (logs, charts, logging levels)</a></li>
  <c:if test="${SHOW_CONFIGURE}">
    <li><a href="${ctx}/bridgegate/admin/servmgmt/clstr/certmgr">Certificates</a></li>
  </c:if>
  <c:if test="${SHOW_VIEW}">
    <li><a href="${ctx}/bridgegate/admin/servmgmt/dbpool">Database pools</a></li>
  </c:if>
  <c:if test="${SHOW_ALL}">
    <li><a href="${ctx}/bridgegate/admin/servmgmt/restoretranhistory">Restore transaction backups</a></li>
    <li><a href="${ctx}/bridgegate/admin/servmgmt/sysscheds">System schedules</a></li>
  </c:if>
</ul>
<c:if test="${SHOW_CONFIGURE}">
  <%-- a new license (zip of BGLic.xml and lic.keystore) for the server at HOST_IP, checked before it is put in place --%>
  <form id="licenseUpload" method="post" enctype="multipart/form-data" action="${ctx}/bridgegate/admin/servmgmt/clstr/uploadzip">
    <input type="hidden" name="HOST_IP" value="${pageContext.request.localAddr}:${pageContext.request.localPort}">
    <label>License (zip) <input type="file" name="licenseZip"></label>
    <button type="submit">Upload zip</button>
  </form>
</c:if>
