<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams, com.norsalor.bridgegate.web4.workflow.txn.svc.TxnServiceImpl, java.util.HashMap" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the transaction search: the criteria (command), and the transactions the criteria kept in the session find --%>
<%
	TxnSearchParams searched = (TxnSearchParams) session.getAttribute("TRANSACTION_SEARCH_PARAMS");
	if (searched != null && searched.getAccountName() != null) {
		pageContext.setAttribute("txns", new TxnServiceImpl().getTransactionsBy(new HashMap(), searched, request.getLocale()).get("TRANSACTION_SEARCH_LIST"));
	}
%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="txnSearch" method="post" action="${ctx}/bridgegate/ops/txn/search">
  <label>Workflow group <input type="text" name="wfGroup" value="<c:out value='${command.wfGroup}'/>"/></label>
  <label>Workflow <input type="text" name="wfName" value="<c:out value='${command.wfName}'/>"/></label>
  <label>Transaction <input type="text" name="transactionId" value="<c:out value='${command.transactionId}'/>"/></label>
  <label>From <input type="text" name="startDateStr" value="<c:out value='${command.startDateStr}'/>"/></label>
  <label>To <input type="text" name="endDateStr" value="<c:out value='${command.endDateStr}'/>"/></label>
  <label>Rows <input type="text" name="qty" value="<c:out value='${command.qty}'/>"/></label>
  <input type="submit" value="Search"/>
</form>
<c:if test="${not empty txns}">
<form id="txnChange" method="post" action="${ctx}/bridgegate/ops/txn/search">
  <input type="hidden" name="statusChgType" value="SELECTED_WFS"/>
  <%-- each transaction chosen by its box (WorkflowDecorator's txnchgstat) and linked to its run's page --%>
  <display:table name="${txns}" id="t" class="list" decorator="com.norsalor.bridgegate.web4.util.WorkflowDecorator" requestURI="">
    <display:column property="txnAction" title=""/>
    <display:column property="txnIdLink" title="Transaction"/>
    <display:column title="Account"><c:out value="${t.accountName}"/></display:column>
    <display:column title="Workflow group"><c:out value="${t.workflowGroupName}"/></display:column>
    <display:column title="Workflow"><c:out value="${t.workflowName}"/></display:column>
    <display:column title="Status"><c:out value="${t.status}"/></display:column>
    <display:column title="Begin"><c:out value="${t.beginTransactionTime}"/></display:column>
  </display:table>
  <select name="changeStatus">
    <option value="USER_CANCELLED">USER_CANCELLED</option>
    <option value="SUCCESS">SUCCESS</option>
    <option value="ERROR">ERROR</option>
  </select>
  <button type="submit" name="changeStat" value="changestat">Change status</button>
  <button type="submit" name="bulkReprocess" value="bulk-reprocess">Reprocess</button>
</form>
</c:if>
