<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the inbound and outbound queues of the accounts: QUEUE_LIST (AccountQueueList.QueueEntry); the chosen workflows' queued items are taken out of the queue on the queued transactions tab --%>
<form id="queuedTxns" method="post" action="${pageContext.request.contextPath}/bridgegate/ops/txn/txnqueued">
<display:table name="QUEUE_LIST" id="queue" class="list" requestURI="">
  <display:column title=""><input type="checkbox" name="txnqueued" value="<c:out value='${queue.wfKey}'/>"/></display:column>
  <display:column property="accountName" title="Account"/>
  <display:column property="wfKey" title="Workflow"/>
  <display:column property="inboundCount" title="Inbound"/>
  <display:column property="outboundCount" title="Outbound"/>
</display:table>
<input type="submit" value="Remove from queue"/>
</form>
