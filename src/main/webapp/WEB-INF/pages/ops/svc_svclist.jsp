<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- services (or on-demand workflows) of the accounts: model.wfsSvcList, each workflow with its service and last runs --%>
<table class="list">
  <tr><th>Account</th><th>Workflow group</th><th>Workflow</th><th>Service</th><th>Adapter</th><th>Enabled</th><th>Remaining</th><th>Last status</th></tr>
  <c:forEach var="wf" items="${model.wfsSvcList}">
    <tr>
      <td><c:out value="${wf.accountName}"/></td><td><c:out value="${wf.workflowGroupName}"/></td><td><c:out value="${wf.name}"/></td>
      <td><c:out value="${wf.service.name}"/></td><td><c:out value="${wf.service.adapterType}"/></td><td><c:out value="${wf.service.enabled}"/></td>
      <td><c:out value="${wf.service.remainingCount}"/></td>
      <td><c:forEach var="log" items="${wf.service.svcLogs}" end="0"><c:out value="${log.status}"/> <c:out value="${log.dateTimestamp}"/></c:forEach></td>
    </tr>
  </c:forEach>
</table>
