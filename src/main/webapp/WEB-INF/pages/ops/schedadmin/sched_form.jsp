<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- a new or changed schedule, user or system (MODE new, edit); the command is the Schedule; it posts back to the url that showed it.
     A user schedule also carries when it runs (interval, dates and times, the days of WEEK/MONTH/YEAR, the cron fields of ADVANCED)
     and what: its workflows as wfIds ("item/group/workflow") and its calendarNames. A "_" field makes an unticked box or an empty list count. --%>
<form id="schedForm" method="post" action="">
  <input type="hidden" name="MODE" value="<c:out value='${requestScope.MODE}'/>">
  <p><label>Name <input type="text" name="name" value="<c:out value='${command.name}'/>" <c:if test="${command.systemSchedule}">readonly</c:if>></label></p>
  <c:choose>
  <c:when test="${command.systemSchedule}">
  <p><label>Account <input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"></label></p>
  <p><label>Workflow group <input type="text" name="wfGroup" value="<c:out value='${command.wfGroup}'/>"></label></p>
  <p><label>Every <input type="text" name="intervalQty" value="<c:out value='${command.intervalQty}'/>"></label> <input type="text" name="intervalUnit" value="<c:out value='${command.intervalUnit}'/>"></p>
  <p><label>Retention days <input type="text" name="retentionDays" value="<c:out value='${command.retentionDays}'/>"></label></p>
  <p><label>Run on <input type="text" name="runOnServer" value="<c:out value='${command.runOnServer}'/>"></label></p>
  </c:when>
  <c:otherwise>
  <p><label>Account <select name="accountName">
    <c:forEach var="e" items="${ACCOUNTS}"><option value="<c:out value='${e.key}'/>" <c:if test="${e.key == command.accountName}">selected</c:if>><c:out value="${e.value}"/></option></c:forEach>
  </select></label></p>
  <p><label>Workflow group <input type="text" name="wfGroup" value="<c:out value='${command.wfGroup}'/>"></label></p>
  <p><label>Every <input type="text" name="intervalQty" size="4" value="<c:out value='${command.intervalQty}'/>"></label>
    <select name="intervalUnit">
      <c:forTokens var="u" items="ONCE,SECOND,MINUTE,HOUR,DAY,WEEK,MONTH,YEAR,ADVANCED" delims=","><option <c:if test="${fn:toUpperCase(command.intervalUnit) == u}">selected</c:if>>${u}</option></c:forTokens>
    </select></p>
  <p><label>Start date <input type="text" name="startDateString" size="10" value="<c:out value='${command.startDateString}'/>"></label>
    <label>at <input type="text" name="timeString" size="5" value="<c:out value='${command.timeString}'/>"></label> (MM/dd/yyyy, HH:mm)</p>
  <p><label>End date <input type="text" name="endDateString" size="10" value="<c:out value='${command.endDateString}'/>"></label>
    <label>at <input type="text" name="endTimeString" size="5" value="<c:out value='${command.endTimeString}'/>"></label></p>
  <p><label>Run time (DAY, WEEK, MONTH, YEAR) <input type="text" name="runTimeString" size="5" value="<c:out value='${command.runTimeString}'/>"></label></p>
  <p>Days (WEEK) <input type="hidden" name="_includeDaysString" value="on">
    <c:set var="days" value=",${command.includeDaysString},"/>
    <c:forTokens var="d" items="Sun,Mon,Tue,Wed,Thu,Fri,Sat" delims="," varStatus="s"><c:set var="day" value=",${s.count},"/>
    <label><input type="checkbox" name="includeDaysString" value="${s.count}" <c:if test="${fn:contains(days, day)}">checked</c:if>> ${d}</label></c:forTokens></p>
  <p>MONTH, YEAR: <label><input type="radio" name="intervalUnitType" value="0" <c:if test="${command.intervalUnitType == 0}">checked</c:if>> on day</label>
    <input type="text" name="dayOfMonth" size="2" value="<c:out value='${command.dayOfMonth}'/>">
    <label><input type="radio" name="intervalUnitType" value="1" <c:if test="${command.intervalUnitType != 0}">checked</c:if>> on week (1-4, 5 = last)</label>
    <input type="text" name="weekOfMonth" size="2" value="<c:out value='${command.weekOfMonth}'/>">
    <label>weekday (1 = Sunday ... 7) <input type="text" name="dayOfWeek" size="2" value="<c:out value='${command.dayOfWeek}'/>"></label>
    <label>of month (YEAR, 1-12) <input type="text" name="monthOfYear" size="2" value="<c:out value='${command.monthOfYear}'/>"></label></p>
  <p>Cron (ADVANCED):
    <c:forTokens var="f" items="seconds,minutes,hours,dayOfMonth,month,dayOfWeek,year" delims=","><label>${f} <input type="text" name="cronExprBuilder.${f}" size="6" value="<c:out value='${command.cronExprBuilder[f]}'/>"></label></c:forTokens></p>
  <p><label>Misfire <select name="misfireInstruction"><option value="">(default)</option>
    <c:forEach var="e" items="${schedMisfireByLB}"><option value="<c:out value='${e.key}'/>" <c:if test="${e.key == command.misfireInstruction}">selected</c:if>><c:out value="${e.value}"/></option></c:forEach>
  </select></label></p>
  <p><label>Run on <select name="runOnServer"><c:set var="found" value="${false}"/>
    <c:forEach var="srv" items="${RUN_SERVER}"><option <c:if test="${srv == command.runOnServer}">selected<c:set var="found" value="${true}"/></c:if>><c:out value="${srv}"/></option></c:forEach>
    <c:if test="${!found && not empty command.runOnServer}"><option selected><c:out value="${command.runOnServer}"/></option></c:if>
  </select></label></p>
  <p><label>Priority <input type="text" name="priorityString" size="2" value="<c:out value='${command.priorityString}'/>"></label></p>
  <p><label>Workflows <input type="hidden" name="_wfIds" value="on"><select name="wfIds" multiple size="8">
    <c:set var="chosen" value="~"/>
    <c:forEach var="k" items="${command.workflows}"><c:set var="id" value="item/${k.workflowGroup}/${k.workflowName}"/><c:set var="chosen" value="${chosen}${id}~"/>
    <option value="<c:out value='${id}'/>" selected><c:out value="${k.workflowGroup}/${k.workflowName}"/></option></c:forEach>
    <c:forEach var="wf" items="${command.wfsAvailListTot}"><c:set var="id" value="item/${wf.workflowGroupName}/${wf.name}"/><c:set var="idT" value="~${id}~"/>
    <c:if test="${!fn:contains(chosen, idT)}"><option value="<c:out value='${id}'/>"><c:out value="${wf.workflowGroupName}/${wf.name}"/></option></c:if></c:forEach>
  </select></label></p>
  <p><label>Calendars <input type="hidden" name="_calendarNames" value="on"><select name="calendarNames" multiple size="4">
    <c:set var="chosen" value="~"/>
    <c:forEach var="n" items="${command.calendarNames}"><c:set var="chosen" value="${chosen}${n}~"/><option value="<c:out value='${n}'/>" selected><c:out value="${n}"/></option></c:forEach>
    <c:forEach var="cal" items="${command.calsAvailListTot}"><c:set var="idT" value="~${cal.calendarName}~"/>
    <c:if test="${!fn:contains(chosen, idT)}"><option value="<c:out value='${cal.calendarName}'/>"><c:out value="${cal.calendarName}"/></option></c:if></c:forEach>
  </select></label></p>
  <p><label><input type="hidden" name="_runConcurrent" value="on"><input type="checkbox" name="runConcurrent" value="true" <c:if test="${command.runConcurrent}">checked</c:if>> Runs while its last run goes on</label></p>
  <p><label>Comments <textarea name="comments" rows="3"><c:out value="${command.comments}"/></textarea></label></p>
  </c:otherwise>
  </c:choose>
  <p><label><input type="hidden" name="_enabled" value="on"><input type="checkbox" name="enabled" value="true" <c:if test="${command.enabled}">checked</c:if>> Enabled</label></p>
  <p><button type="submit">Save</button></p>
</form>
<%-- a user schedule opened from the list (SCHED) is deleted by sched/del --%>
<c:if test="${not empty requestScope.SCHED and not command.systemSchedule}">
<form id="schedDelete" method="post" action="${pageContext.request.contextPath}/bridgegate/ops/schedadmin/sched/del" onsubmit="return confirm('Delete?')">
  <input type="hidden" name="SCHED" value="<c:out value='${requestScope.SCHED}'/>">
  <button type="submit">Delete</button>
</form>
</c:if>
