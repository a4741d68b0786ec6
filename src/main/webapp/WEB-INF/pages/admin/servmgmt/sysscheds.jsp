<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the system schedules: SYSTEM_SCHEDULES (Schedule); the Enable/Disable links post to their changeStat url (ScheduleFormController takes a GET there as opening its form) --%>
<display:table name="SYSTEM_SCHEDULES" id="sched" class="list" decorator="com.norsalor.bridgegate.web4.util.ScheduleDecorator" requestURI="">
  <display:column property="name" title="Schedule"/>
  <display:column property="enabled" title="Enabled"/>
  <display:column property="executingStatus" title="Running"/>
  <display:column property="sysSchedAction" title=""/>
</display:table>
<script>function changeStat(url) { var f = document.createElement('form'); f.method = 'post'; f.action = url; document.body.appendChild(f); f.submit(); }</script>
