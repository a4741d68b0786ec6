<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the FTP tab: the FTP servers of the cluster (model FTP_STATS) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>FTP servers</h2>
<p><a href="${ctx}/bridgegate/admin/servmgmt/ftpstats">FTP servers</a> | <a href="${ctx}/bridgegate/admin/servmgmt/sshstats">SFTP servers</a>
 | <a href="${ctx}/bridgegate/admin/servmgmt/ftpstats/config">Configuration</a></p>
<jsp:include page="/WEB-INF/pages/ftp/stats_list.jsp"/>
