<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the configuration files of the servers: DOWNLOADABLEFILESLIST (FileProperties), each with its download link (SrvrCnfgFileDownloadDecorator.getAction) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<display:table name="DOWNLOADABLEFILESLIST" id="file" class="list" requestURI="" decorator="com.norsalor.bridgegate.web4.util.SrvrCnfgFileDownloadDecorator">
  <display:column property="ipAddress" title="Server"/>
  <display:column property="fileName" title="File"/>
  <display:column property="fileSize" title="Size"/>
  <display:column property="fileTime" title="Changed"/>
  <display:column property="action" title=""/>
</display:table>
