<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the latest AS2 messages of a server (model as2Stats, as2StatsMsgs, msgListLabel) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<html><head><meta charset="UTF-8"><title>AS2 messages</title></head><body>
<h3><c:out value="${msgListLabel}"/> (<c:out value="${as2Stats.localhost}"/>)</h3>
<form method="get" action="${ctx}/bridgegate/admin/servmgmt/as2stats/view">
  <input type="hidden" name="IPADDRESS" value="<c:out value='${ipaddressKey}'/>"/>
  <select name="selectedDir"><option value="">All</option><option value="IN">Incoming</option><option value="OUT">Outgoing</option></select>
  <select name="selectedStat"><option value="">All</option><option value="SUCCESS">Successful</option><option value="FAIL">Failed</option></select>
  <%-- an AS2 id (AS2_ID ending with the server's IP; ALL for every id) and the most messages to list --%>
  AS2 id: <input type="text" name="AS2_ID_<c:out value='${as2Stats.ipAddress}'/>" value="<c:out value='${as2Stats.selectedAS2ID}'/>"/>
  Limit: <input type="text" name="limit" value="<c:out value='${param.limit}'/>"/>
  <input type="submit" value="Show"/>
</form>
<table class="list" id="as2Messages">
  <tr><th>Message id</th><th>Status</th><th>Date</th><th>Details</th></tr>
  <c:forEach var="m" items="${as2StatsMsgs}">
    <tr><td><c:out value="${m.messageId}"/></td><td><c:out value="${m.event.status}"/></td><td><c:out value="${m.event.date}"/></td>
        <td><c:out value="${m.event.dataMap['AS2Message']}"/></td></tr>
  </c:forEach>
</table>
</body></html>
