<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the workflows running now: ACTIVE_TRANSACTIONS (Workflow), filtered by accountName, wfGroup, wfName --%>
<form method="get" action="${pageContext.request.contextPath}/bridgegate/ops/proc/actvtxn/list">
  <label>Account <input type="text" name="accountName" value="<c:out value='${param.accountName}'/>"></label>
  <label>Workflow group <input type="text" name="wfGroup" value="<c:out value='${param.wfGroup}'/>"></label>
  <label>Workflow <input type="text" name="wfName" value="<c:out value='${param.wfName}'/>"></label>
  <button type="submit">List</button>
</form>
<display:table name="ACTIVE_TRANSACTIONS" id="wf" class="list" decorator="com.norsalor.bridgegate.web4.util.ActvTxnDecorator" requestURI="">
  <display:column property="txnIdLink" title="Transaction"/>
  <display:column property="txnAccountName" title="Account"/>
  <display:column property="txnWorkflowGroup" title="Workflow group"/>
  <display:column property="txnWorkflowName" title="Workflow"/>
  <display:column property="txnHostName" title="Server"/>
  <display:column property="txnElapsdTmFmtd" title="Elapsed"/>
</display:table>
