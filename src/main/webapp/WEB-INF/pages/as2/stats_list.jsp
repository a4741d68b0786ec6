<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the AS2 servers of the cluster (model AS2_STATS) with their totals and actions --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<table class="list" id="as2Stats">
  <tr><th>Server</th><th>Address</th><th>Active</th><th>Sent</th><th>Sent failed</th><th>Received</th><th>Received failed</th>
      <th>Bytes sent</th><th>Bytes received</th><th>Inbox</th><th>Outbox</th><th></th></tr>
  <c:forEach var="s" items="${AS2_STATS}">
    <tr>
      <td><c:out value="${s.localhost}"/></td>
      <td><c:out value="${s.ipAddressKey}"/><c:forEach var="alt" items="${s.alternateIPAddresses}"> <c:out value="${alt}"/></c:forEach></td>
      <td>${s.active ? 'yes' : 'no'}</td>
      <td><c:out value="${s.totalMsgsSent}"/></td>
      <td><c:out value="${s.totalMsgsSentFail}"/></td>
      <td><c:out value="${s.totalMsgsRcvd}"/></td>
      <td><c:out value="${s.totalMsgsRcvdFail}"/></td>
      <td><c:out value="${s.totalServerBytesSent}"/></td>
      <td><c:out value="${s.totalServerBytesRcvd}"/></td>
      <td><c:out value="${s.inboxTotal}"/></td>
      <td><c:out value="${s.outboxTotal}"/></td>
      <td>
        <a href="${ctx}/bridgegate/admin/servmgmt/as2stats/view?IPADDRESS=${s.ipAddressKey}">Messages</a>
        <a href="${ctx}/bridgegate/admin/servmgmt/as2stats/report?IPADDRESS=${s.ipAddress}&amp;SERVER_TYPE=AS2SERVER">Log</a>
        <a href="${ctx}/bridgegate/admin/servmgmt/as2stats?MODE=STARTAS2SERVER&amp;SERVER_URL=${s.ipAddress}">Start</a>
        <a href="${ctx}/bridgegate/admin/servmgmt/as2stats?MODE=STOPAS2SERVER&amp;SERVER_URL=${s.ipAddress}">Stop</a>
        <a href="${ctx}/bridgegate/admin/servmgmt/as2stats?MODE=RESTARTAS2SERVER&amp;SERVER_URL=${s.ipAddress}">Restart</a>
        <c:url var="clear" value="/bridgegate/admin/servmgmt/as2stats/list"><c:param name="clearStats" value="TRUE"/><c:param name="as2StatsIP" value="${s.ipAddress}"/><c:param name="as2StatsPort" value="${s.port}"/></c:url>
        <a href="<c:out value='${clear}'/>" onclick="loadAS2Stats(this.href); return false;">Clear</a>
      </td>
    </tr>
  </c:forEach>
</table>
<c:if test="${empty AS2_STATS}"><p>No AS2 server has reported to the cluster.</p></c:if>
