<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- a new or changed BAM rule; the command is the Rule (the session's "_rule") with the workflows and calendars
     its account offers; wfIds and calIds take the chosen entries joined by "~" --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="action" value="${command.id > 0 ? 'edit' : 'new'}"/>
<form id="bamRuleForm" method="post" action="${ctx}/bridgegate/dashboard/bam/rules/${action}">
  <p>Account: <c:out value="${command.monitor_account}"/></p>
  <p><label>Name <input type="text" name="name" value="<c:out value='${command.name}'/>"></label></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${command.description}'/>"></label></p>
  <p><label>Rule type
    <select name="rule_type">
      <c:forEach var="t" items="${['SELECT','BAM_WORKFLOW_ERRORS','BAM_AS2_UNKNOWN_PARTNERSHIP','BAM_AS2_SEND_MESSAGE_ERRORS','BAM_AS2_RECEIVE_MESSAGE_ERRORS']}">
        <option <c:if test="${t == command.rule_type}">selected</c:if>>${t}</option></c:forEach>
    </select></label></p>
  <p><label>Workflow error type <input type="text" name="wf_err_type" value="<c:out value='${command.wf_err_type}'/>"></label></p>
  <p><label>Icon <input type="text" name="icon" value="<c:out value='${command.icon}'/>"></label></p>
  <p><label>Alert by
    <select name="emailpdc"><c:forEach var="t" items="${['EMAIL','PDC']}"><option <c:if test="${t == command.emailpdc}">selected</c:if>>${t}</option></c:forEach></select></label>
    <label>Email <input type="text" name="email" value="<c:out value='${command.email}'/>"></label>
    <label>Connection <input type="text" name="rule_pdc" value="<c:out value='${command.rule_pdc}'/>"></label></p>
  <p><label>Warn by
    <select name="emailpdcwarn"><c:forEach var="t" items="${['','EMAIL','PDC']}"><option <c:if test="${t == command.emailpdcwarn}">selected</c:if>>${t}</option></c:forEach></select></label>
    <label>Email <input type="text" name="emailwarn" value="<c:out value='${command.emailwarn}'/>"></label>
    <label>Connection <input type="text" name="rule_pdc_warn" value="<c:out value='${command.rule_pdc_warn}'/>"></label></p>
  <p><label>Workflows <input type="text" name="wfIds" size="80" value="<c:out value='${command.wfIds}'/>"></label><br>
    <c:forEach var="wf" items="${command.wfsAvailListTot}"><code>item/<c:out value="${wf.accountName}/${wf.workflowGroupName}/${wf.name}"/></code> </c:forEach></p>
  <p><label>Calendars <input type="text" name="calIds" size="80" value="<c:out value='${command.calIds}'/>"></label><br>
    <c:forEach var="cal" items="${command.calsAvailListTot}"><code>item/Calendars/<c:out value="${cal.calendarName}"/></code> </c:forEach></p>
  <p><button type="submit">Save</button></p>
</form>
