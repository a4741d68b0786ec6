<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the system schedules: SYSTEM_SCHEDULES (Schedule) with their runs (the last run column carries a running one's status), and the server running the scheduler; the Enable/Disable links post to their changeStat url (ScheduleFormController takes a GET there as opening its form) --%>
<p>${SCHEDULER_RUNNING_HOST}</p>
<display:table name="SYSTEM_SCHEDULES" id="sched" class="list" decorator="com.norsalor.bridgegate.web4.util.ScheduleDecorator" requestURI="">
  <display:column property="name" title="Schedule"/>
  <display:column property="enabled" title="Enabled"/>
  <display:column property="sysSchedRunCriteria" title="Runs"/>
  <display:column property="lastRunTime" title="Last run"/>
  <display:column property="nextRunTime" title="Next run"/>
  <display:column property="sysSchedAction" title=""/>
</display:table>
<script>function changeStat(url) { var f = document.createElement('form'); f.method = 'post'; f.action = url; document.body.appendChild(f); f.submit(); }</script>
