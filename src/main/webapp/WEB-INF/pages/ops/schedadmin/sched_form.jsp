<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- a new or changed schedule (MODE new, edit); the command is the Schedule --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="action" value="${requestScope.MODE == 'edit' ? 'edit' : 'new'}"/>
<form id="schedForm" method="post" action="${ctx}/bridgegate/ops/schedadmin/sched/${action}">
  <input type="hidden" name="MODE" value="<c:out value='${requestScope.MODE}'/>">
  <p><label>Name <input type="text" name="name" value="<c:out value='${command.name}'/>"></label></p>
  <p><label>Account <input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"></label></p>
  <p><label>Workflow group <input type="text" name="wfGroup" value="<c:out value='${command.wfGroup}'/>"></label></p>
  <p><label>Run on <input type="text" name="runOnServer" value="<c:out value='${command.runOnServer}'/>"></label></p>
  <p><label><input type="checkbox" name="enabled" value="true" <c:if test="${command.enabled}">checked</c:if>> Enabled</label></p>
  <p><button type="submit">Save</button></p>
</form>
