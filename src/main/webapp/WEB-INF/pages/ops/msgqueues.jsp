<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the accounts' message queues (model.ACCOUNT_MSGQUELST, MsgQueParams): changed together, deleted one by one, a new one added --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<%-- with no queue the form would send no list (msgQueParamsList null) --%>
<c:if test="${not empty model.ACCOUNT_MSGQUELST}">
<form id="msgQueForm" method="post" action="${ctx}/bridgegate/ops/proc/msgqueues/edit">
  <table class="list">
    <tr><th>Account</th><th>Queue</th><th>Type</th><th></th></tr>
    <c:forEach var="q" items="${model.ACCOUNT_MSGQUELST}" varStatus="i">
      <tr>
        <td><c:out value="${q.accountName}"/><input type="hidden" name="msgQueParamsList[${i.index}].accountId" value="<c:out value='${q.accountId}'/>">
          <input type="hidden" name="msgQueParamsList[${i.index}].queueId" value="<c:out value='${q.queueId}'/>"></td>
        <td><input type="text" name="msgQueParamsList[${i.index}].queueName" value="<c:out value='${q.queueName}'/>"></td>
        <td><input type="text" name="msgQueParamsList[${i.index}].queueType" value="<c:out value='${q.queueType}'/>"></td>
        <td><a href="${ctx}/bridgegate/ops/proc/msgqueues/del?QID=<c:out value='${q.queueId}'/>&amp;AID=<c:out value='${q.accountId}'/>" onclick="return confirm('Delete?')">Delete</a></td>
      </tr>
    </c:forEach>
  </table>
  <button type="submit">Save</button>
</form>
</c:if>
<form id="newMsgQueForm" method="post" action="${ctx}/bridgegate/ops/proc/msgqueues/new">
  <label>Account <input type="text" name="accountName" value="<c:out value='${ACCOUNT_NAME}'/>"></label>
  <label>Queue <input type="text" name="queueName"></label>
  <label>Type <select name="queueType"><option>QUEUE</option><option>TOPIC</option></select></label>
  <button type="submit">New</button>
</form>
