<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the transactions of a run just made: TRANSACTION_SEARCH_LIST --%>
<table class="list">
  <tr><th>Transaction</th><th>Account</th><th>Workflow group</th><th>Workflow</th><th>Status</th></tr>
  <c:forEach var="t" items="${TRANSACTION_SEARCH_LIST}">
    <tr><td><c:out value="${t.transactionId}"/></td><td><c:out value="${t.accountName}"/></td><td><c:out value="${t.workflowGroupName}"/></td>
      <td><c:out value="${t.workflowName}"/></td><td><c:out value="${t.status}"/></td></tr>
  </c:forEach>
</table>
