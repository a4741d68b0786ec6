<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the schedules: SCHEDULES_MODEL (Schedule), the grouping choice schedGrpByLB; switching on/off posts the form schedform --%>
<%-- after a schedule is saved or deleted the form controller shows this page without its list: the active schedules of the session's accounts --%>
<% if (request.getAttribute("SCHEDULES_MODEL") == null) {
	com.norsalor.bridgegate.web4.security.auth.SessionManager sm = new com.norsalor.bridgegate.web4.security.auth.SessionManager();
	request.setAttribute("SCHEDULES_MODEL", new com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl().getSchedules(new java.util.HashMap(),
			(java.util.ArrayList) sm.getAccountRefs(request), "ALL", "SCHEDULE_ACTIVE", "gA", sm.getSessionLocale(request)).get("SCHEDULES_MODEL"));
} %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p><a href="${ctx}/bridgegate/ops/schedadmin/sched/new">New schedule</a></p>
<form id="schedform" method="post" action="${ctx}/bridgegate/ops/schedadmin/sched/list">
  <%-- every workflow group; the list and the switch (which shows the list again) read WORKFLOW_GROUP --%>
  <input type="hidden" name="WORKFLOW_GROUP" value="ALL">
  <select name="SCHED_GROUP_BY">
    <c:forEach var="e" items="${schedGrpByLB}"><option value="<c:out value='${e.key}'/>"><c:out value="${e.value}"/></option></c:forEach>
  </select>
  <select name="SCHEDULE_STATUS"><option>SCHEDULE_ACTIVE</option><option>SCHEDULE_INACTIVE</option><option>SCHEDULE_ALL</option></select>
  <button type="submit">Show</button>
  <display:table name="SCHEDULES_MODEL" id="parrow" class="list" decorator="com.norsalor.bridgegate.web4.util.ScheduleDecorator" requestURI="">
    <display:column property="scheduleName" title="Schedule"/>
    <display:column property="workflowGroup" title="Workflow group"/>
    <display:column property="workflowName" title="Workflow"/>
    <display:column property="runCriteria" title="Runs"/>
    <display:column property="nextRunTime" title="Next run"/>
    <display:column property="status" title="Status"/>
    <display:column property="action" title=""/>
  </display:table>
</form>
<script>function formActionSubmit(form, action) { var f = document.getElementById(form); f.action = action; f.submit(); }</script>
