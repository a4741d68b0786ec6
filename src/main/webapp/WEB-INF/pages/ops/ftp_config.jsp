<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- FTP and SFTP configuration: the servers' settings are in their own service configurations --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>FTP and SFTP configuration</h2>
<p>The FTP server reads its settings from bg_ftp_service.conf and the SFTP server from
bg_ssh_service.conf in the installation's bin folder; the server configuration files can be viewed
and edited under Server management.</p>
<p><a href="${ctx}/bridgegate/admin/servmgmt/ftpstats">FTP servers</a> | <a href="${ctx}/bridgegate/admin/servmgmt/sshstats">SFTP servers</a></p>
