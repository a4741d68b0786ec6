<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the system schedules: SYSTEM_SCHEDULES (Schedule) --%>
<display:table name="SYSTEM_SCHEDULES" id="sched" class="list" requestURI="">
  <display:column property="name" title="Schedule"/>
  <display:column property="enabled" title="Enabled"/>
  <display:column property="executingStatus" title="Running"/>
</display:table>
