<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- services (or on-demand workflows) of the accounts: model.wfsSvcList (workflow view) or the workflows of model.adaptsSvcList's
     groups (adapter view), each workflow with its service (getService(): wf.service is its boolean isService) and last runs --%>
<c:set var="wfs" value="${model.wfsSvcList != null ? model.wfsSvcList : model.adaptsSvcList.stream().flatMap(ab -> ab.wfGroups.stream()).flatMap(g -> g.workFlowMap.values().stream()).toList()}"/>
<table class="list">
  <tr><th>Account</th><th>Workflow group</th><th>Workflow</th><th>Service</th><th>Adapter</th><th>Enabled</th><th>Remaining</th><th>Last status</th></tr>
  <c:forEach var="wf" items="${wfs}">
    <tr>
      <td><c:out value="${wf.accountName}"/></td><td><c:out value="${wf.workflowGroupName}"/></td><td><c:out value="${wf.name}"/></td>
      <td><c:out value="${wf.getService().name}"/></td><td><c:out value="${wf.getService().adapterType}"/></td><td><c:out value="${wf.getService().enabled}"/></td>
      <td><c:out value="${wf.getService().remainingCount}"/></td>
      <td><c:forEach var="log" items="${wf.getService().svcLogs}" end="0"><c:out value="${log.status}"/> <c:out value="${log.dateTimestamp}"/></c:forEach></td>
    </tr>
  </c:forEach>
</table>
