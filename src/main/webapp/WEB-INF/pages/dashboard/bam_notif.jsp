<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- BAM events, newest first: eventHistory; an open event can be resolved with a note --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="shown" value=",${fn:join(paramValues.BAMFILTER, ',')},"/>
<%-- the events of the ticked statuses (BAMFILTER; none ticked: all) and of a workflow (WORKFLOW_) --%>
<form id="bamNotifFilter" method="post" action="${ctx}/bridgegate/dashboard/bam/notif">
  <c:forTokens var="st" items="ALERT,WARN,RESOLVED" delims=","><c:set var="tok" value=",${st},"/><input type="checkbox" name="BAMFILTER" value="${st}" <c:if test="${fn:contains(shown, tok)}">checked="checked"</c:if>/>${st} </c:forTokens>
  Workflow: <input type="text" name="WORKFLOW_" value="<c:out value='${WORKFLOW_ == "ALL" ? "" : WORKFLOW_}'/>"/>
  <input type="submit" value="Show"/>
</form>
<table class="list">
  <tr><th>Status</th><th>Rule</th><th>Account</th><th>Workflow</th><th>Time</th><th>Message</th><th>Resolved by</th><th>Note</th><th></th></tr>
  <c:forEach var="e" items="${eventHistory}">
    <tr><td><c:out value="${e.status}"/></td><td><c:out value="${e.ruleName}"/></td><td><c:out value="${e.ruleMonitorAccount}"/></td>
      <td><c:out value="${e.ruleMonitorWfGroup}"/>/<c:out value="${e.ruleMonitorWorkflow}"/></td><td><c:out value="${e.origEventTime}"/></td>
      <td><c:out value="${e.message}"/></td><td><c:out value="${e.resolved_by}"/></td><td><c:out value="${e.resolution_notes}"/></td>
      <td><c:if test="${e.status != 'RESOLVED'}">
        <form method="post" action="${ctx}/bridgegate/dashboard/bam/notif/resolve">
          <input type="hidden" name="EVENT_ID" value="<c:out value='${e.id}'/>"/><input type="text" name="resolvenote"/><input type="submit" value="Resolve"/>
        </form></c:if></td></tr>
  </c:forEach>
</table>
