<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the calendars of the accounts: CALENDARS (ScheduleCalendar) --%>
<p><a id="newCal" href="${pageContext.request.contextPath}/bridgegate/ops/schedadmin/cal/new">New calendar</a></p>
<display:table name="CALENDARS" id="cal" class="list" decorator="com.norsalor.bridgegate.web4.util.ScheduleDecorator" requestURI="">
  <display:column property="calName" title="Calendar"/>
  <display:column property="calDesc" title="Description"/>
  <display:column property="accountName" title="Account"/>
  <display:column property="calAction" title=""/>
</display:table>
