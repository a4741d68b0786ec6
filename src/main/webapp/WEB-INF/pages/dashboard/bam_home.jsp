<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- BAM events by colour: bamAlertsRed, bamAlertsYellow, bamAlertsGreen --%>
<p>Alerts: <c:out value="${bamAlertsRedSize}"/>, warnings: <c:out value="${bamAlertsYellowSize}"/>, others: <c:out value="${bamAlertsGreenSize}"/></p>
<table class="list">
  <tr><th>Status</th><th>Rule</th><th>Account</th><th>Workflow group</th><th>Workflow</th><th>Time</th><th>Message</th></tr>
  <c:forTokens var="listName" items="bamAlertsRed,bamAlertsYellow,bamAlertsGreen" delims=",">
    <c:forEach var="e" items="${requestScope[listName]}">
      <tr><td><c:out value="${e.status}"/></td><td><c:out value="${e.ruleName}"/></td><td><c:out value="${e.ruleMonitorAccount}"/></td>
        <td><c:out value="${e.ruleMonitorWfGroup}"/></td><td><c:out value="${e.ruleMonitorWorkflow}"/></td><td><c:out value="${e.origEventTime}"/></td>
        <td><c:out value="${e.message}"/></td></tr>
    </c:forEach>
  </c:forTokens>
</table>
