<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- service packs: the installed build, the latest available, those kept (SERVICE_PACKS, EXT_JARS), the upload --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>Service packs</h2>
<p>Installed build: <c:out value="${INSTALLED_SERVICE_PACK_BUILD}"/></p>
<c:if test="${SERVICE_PACK_AVAILABLE == 'TRUE'}">
  <p>A newer service pack is available: <c:out value="${LATEST_SERVICE_PACK}"/>
    <a href="${ctx}/bridgegate/support/updates/updates/download?MODE=DOWNLOAD_AND_INSTALL&amp;FILE=<c:out value='${LATEST_SERVICE_PACK}'/>&amp;SP_URL=<c:out value='${SP_PATH}'/>">Download and install</a></p>
</c:if>
<display:table name="SERVICE_PACKS" id="servicePacks" class="list" decorator="com.norsalor.bridgegate.web4.util.ServicePackUpdatesDecorator" requestURI="">
  <display:column property="name" title="Service pack"/>
  <display:column property="currentlyInstalled" title="Installed"/>
  <display:column property="action" title=""/>
</display:table>
<display:table name="EXT_JARS" id="extJars" class="list" decorator="com.norsalor.bridgegate.web4.util.ServicePackUpdatesDecorator" requestURI="">
  <display:column property="extJarName" title="External jars"/>
  <display:column property="extJarCurrentlyInstalled" title="Installed"/>
  <display:column property="extJarAction" title=""/>
</display:table>
<script>
  function startDownloadProgress() {}
  function showDeleteConfirm(query, name) {
    if (confirm('Delete ' + name + '?')) { location.href = '${ctx}/bridgegate/call/support/deleteServicePack?' + query; }
  }
  function showDeleteExternalJarConfirm(query, name) { showDeleteConfirm(query, name); }
</script>
<h3>Upload a service pack</h3>
<form method="post" enctype="multipart/form-data" action="${ctx}/bridgegate/support/updates/updates/uploadcluster">
  <input type="file" name="file"/> <input type="submit" value="Upload"/>
</form>
