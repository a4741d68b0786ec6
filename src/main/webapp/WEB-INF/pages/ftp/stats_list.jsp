<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the FTP servers (model FTP_STATS) or, without it, the SFTP servers (model SSH_STATS) of the cluster --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="ssh" value="${requestScope.FTP_STATS == null}"/>
<c:set var="kind" value="${ssh ? 'ssh' : 'ftp'}"/>
<c:set var="srv" value="${ssh ? 'SSHSERVER' : 'FTPSERVER'}"/>
<table class="list" id="${kind}Stats">
  <tr><th>Server</th><th>Address</th><th>Active</th><th>Last login</th><th></th></tr>
  <c:forEach var="s" items="${ssh ? SSH_STATS : FTP_STATS}">
    <tr>
      <td><c:out value="${s.localhost}"/></td>
      <td><c:out value="${s.ipAddressKey}"/><c:forEach var="alt" items="${s.alternateIPAddresses}"> <c:out value="${alt}"/></c:forEach></td>
      <td>${s.active ? 'yes' : 'no'}</td>
      <td><c:out value="${s.lastLoginDateTime}"/></td>
      <td>
        <a href="${ctx}/bridgegate/admin/servmgmt/${kind}stats/chart?IPADDRESS=${s.ipAddressKey}">Transfers</a>
        <a href="${ctx}/bridgegate/admin/servmgmt/${kind}stats?MODE=START${srv}&amp;SERVER_URL=${s.ipAddress}&amp;IPADDRESS=${s.ipAddress}">Start</a>
        <a href="${ctx}/bridgegate/admin/servmgmt/${kind}stats?MODE=STOP${srv}&amp;SERVER_URL=${s.ipAddress}&amp;IPADDRESS=${s.ipAddress}">Stop</a>
        <a href="${ctx}/bridgegate/admin/servmgmt/${kind}stats?MODE=RESTART${srv}&amp;SERVER_URL=${s.ipAddress}&amp;IPADDRESS=${s.ipAddress}">Restart</a>
      </td>
    </tr>
  </c:forEach>
</table>
<c:if test="${empty (ssh ? SSH_STATS : FTP_STATS)}"><p>No server has reported to the cluster.</p></c:if>
