<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- a workflow's items (WORKFLOW_ITEMS), each enabled or disabled --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:choose>
  <c:when test="${empty workflow}"><p id="noWorkflow">No such workflow.</p></c:when>
  <c:otherwise>
<form id="mngWorkflowDetails" method="post" action="${ctx}/bridgegate/ops/proc/mngworkflow/chngwfdtls">
  <input type="hidden" name="wfGroup" value="<c:out value='${command.wfGroup}'/>"/>
  <input type="hidden" name="workflowName" value="<c:out value='${command.workflowName}'/>"/>
  <p><c:out value="${workflow.accountName}/${workflow.workflowGroupName}/${workflow.name}"/></p>
  <table class="list">
    <tr><th>Item</th><th>Enabled</th></tr>
    <c:forEach var="item" items="${WORKFLOW_ITEMS}">
      <tr>
        <td><c:out value="${item.name}"/></td>
        <td><label><input type="radio" name="wfisenable${item.id}" value="enable${item.id}" <c:if test="${item.enabled}">checked</c:if>/>Enabled</label>
          <label><input type="radio" name="wfisenable${item.id}" value="disable${item.id}" <c:if test="${not item.enabled}">checked</c:if>/>Disabled</label></td>
      </tr>
    </c:forEach>
  </table>
  <input type="submit" value="Save"/>
</form>
  </c:otherwise>
</c:choose>
