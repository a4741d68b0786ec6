<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- a transaction's run: workflow (Workflow) with its transaction (wfSession.transaction) and items --%>
<c:choose>
  <c:when test="${empty workflow}"><p id="noTxn">No such transaction.</p></c:when>
  <c:otherwise>
    <table class="list" id="txn">
      <tr><th>Transaction</th><td><c:out value="${workflow.wfSession.transaction.transactionId}"/></td></tr>
      <tr><th>Workflow</th><td><c:out value="${workflow.accountName}"/>/<c:out value="${workflow.workflowGroupName}"/>/<c:out value="${workflow.name}"/></td></tr>
      <tr><th>Status</th><td><c:out value="${workflow.wfSession.transaction.status}"/></td></tr>
    </table>
    <table class="list" id="items">
      <tr><th>Item</th><th>Status</th></tr>
      <c:forEach var="item" items="${workflow.itemList}">
        <tr><td><c:out value="${item.name}"/></td><td><c:out value="${item.status}"/></td></tr>
      </c:forEach>
    </table>
  </c:otherwise>
</c:choose>
