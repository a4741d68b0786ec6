<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the configuration files of the servers: DOWNLOADABLEFILESLIST (FileProperties) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<display:table name="DOWNLOADABLEFILESLIST" id="file" class="list" requestURI="">
  <display:column property="ipAddress" title="Server"/>
  <display:column property="fileName" title="File"/>
  <display:column property="fileSize" title="Size"/>
  <display:column property="fileTime" title="Changed"/>
  <display:column title=""><a href="${ctx}/bridgegate/admin/servmgmt/clstr/configfilecontents?data=<c:out value='${file.fileName}'/>&amp;ipAddress=<c:out value='${file.ipAddress}'/>">View</a></display:column>
</display:table>
