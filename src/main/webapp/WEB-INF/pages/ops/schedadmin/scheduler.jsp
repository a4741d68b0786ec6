<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the scheduler: SCHEDULER_ACTIVE; the button starts or stops it (ServerMgrController.updateSchedulerStatus) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p id="schedulerStatus">The scheduler is <c:out value="${SCHEDULER_ACTIVE ? 'running' : 'stopped'}"/>.</p>
<button id="schedulerSwitch" onclick="fetch('${ctx}/bridgegate/call/srv/updateSchedulerStatus?arg0=${!SCHEDULER_ACTIVE}', {method: 'POST'}).then(function () { location.reload(); })">
  <c:out value="${SCHEDULER_ACTIVE ? 'Stop' : 'Start'}"/></button>
