<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- manage workflows: the workflows (command.workflows), enabled or disabled together --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="mngWorkflows" method="post" action="${ctx}/bridgegate/ops/proc/mngworkflow/chngwfs">
  <table class="list">
    <tr><th></th><th>Account</th><th>Workflow group</th><th>Workflow</th><th>Enabled</th></tr>
    <c:forEach var="wf" items="${command.workflows}">
      <c:url var="details" value="/bridgegate/ops/proc/mngworkflow/details"><c:param name="wfGroup" value="${wf.accountName}/${wf.workflowGroupName}"/><c:param name="workflowName" value="${wf.name}"/></c:url>
      <tr>
        <td><input type="checkbox" name="wfchgstat" value="<c:out value='${wf.accountName}/${wf.workflowGroupName}/${wf.name}'/>"/></td>
        <td><c:out value="${wf.accountName}"/></td>
        <td><c:out value="${wf.workflowGroupName}"/></td>
        <td><a href="${details}"><c:out value="${wf.name}"/></a></td>
        <td><c:out value="${wf.enabled}"/></td>
      </tr>
    </c:forEach>
  </table>
  <select name="WORKFLOW_STATUS"><option value="ENABLE">Enable</option><option value="DISABLE">Disable</option></select>
  <input type="submit" value="Change"/>
</form>
