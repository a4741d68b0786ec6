<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the listening ports' connection checks: bamAlertsRed, bamAlertsYellow, bamAlertsGreen (ConnectionStats) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p>Ports: <c:out value="${bamAlertsTotalSize}"/> <c:out value="${socketsExceedMaxStr}"/></p>
<table class="list">
  <tr><th>Status</th><th>Port</th><th>Account</th><th>Workflow group</th><th>Workflow</th><th>Checks</th><th>Failures</th><th>Last check</th><th></th></tr>
  <c:forTokens var="listName" items="bamAlertsRed,bamAlertsYellow,bamAlertsGreen" delims=",">
    <c:forEach var="s" items="${requestScope[listName]}">
      <tr><td><c:out value="${s.status}"/></td><td><c:out value="${s.listeningPort}"/></td><td><c:out value="${s.account}"/></td>
        <td><c:out value="${s.wfGroup}"/></td><td><c:out value="${s.workflow}"/></td><td><c:out value="${s.checks}"/></td>
        <td><c:out value="${s.failures}"/></td><td><c:out value="${s.lastCheck}"/></td>
        <td><c:url var="clear" value="/bridgegate/dashboard/bam/conn"><c:param name="actionSet" value="CLEARSTATS"/><c:param name="portKey" value="${s.listeningPort}"/></c:url><a href="<c:out value='${clear}'/>">Clear</a></td></tr>
    </c:forEach>
  </c:forTokens>
</table>
<%-- warnings of other servers (hideDupe) and of ports also answering (hideCompliant) hidden; fromPage marks unticked boxes --%>
<form id="bamConnFilter" method="post" action="${ctx}/bridgegate/dashboard/bam/conn">
  <input type="hidden" name="fromPage" value="conn"/>
  <input type="checkbox" name="hideDupe" value="hideDupe" <c:if test="${not empty hideDupe}">checked="checked"</c:if>/>Hide duplicates
  <input type="checkbox" name="hideCompliant" value="hideCompliant" <c:if test="${not empty hideCompliant}">checked="checked"</c:if>/>Hide compliant
  <input type="submit" value="Show"/>
</form>
<form method="post" action="${ctx}/bridgegate/dashboard/bam/conn">
  <input type="hidden" name="actionSet" value="CLEARALLSTATS"/>
  <input type="submit" value="Clear"/>
</form>
