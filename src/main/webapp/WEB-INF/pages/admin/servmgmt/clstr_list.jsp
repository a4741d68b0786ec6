<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the servers of the cluster (SERVER_STATS, ServerLoadStats) with the pages of each server the user's rights open (SHOW_VIEW, SHOW_CONFIGURE, SHOW_ACTION with SHOW_PAUSE) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:if test="${not empty VERSION_WARNING}"><div class="problem"><c:out value="${VERSION_WARNING}"/></div></c:if>
<c:if test="${not empty CLUSTER_BIND_WARNING}"><div class="problem"><c:out value="${CLUSTER_BIND_WARNING}"/></div></c:if>
<table class="list" id="clusterServers">
  <tr><th>Server</th><th>Address</th><th>Version</th><th>Active</th><th>Scheduler</th><th></th></tr>
  <c:forEach var="s" items="${SERVER_STATS}">
    <tr>
      <td><c:out value="${s.name}"/></td>
      <td><c:out value="${s.URL}"/></td>
      <td><c:out value="${s.version}"/>.<c:out value="${s.build}"/></td>
      <td>${s.active ? 'yes' : 'no'}</td>
      <td>${s.schedulerRunning ? 'running' : 'stopped'}</td>
      <td>
        <c:if test="${SHOW_VIEW}">
          <a href="${ctx}/bridgegate/admin/servmgmt/clstr/log?SERVER_IP=<c:out value='${s.ipAddress}'/>">Log</a>
          <a href="${ctx}/bridgegate/admin/servmgmt/clstr/chart?SERVER_IP=<c:out value='${s.ipAddress}'/>">Chart</a>
        </c:if>
        <c:if test="${SHOW_CONFIGURE}">
          <a href="${ctx}/bridgegate/admin/servmgmt/clstr/log4j?SERVER_IP=<c:out value='${s.ipAddress}'/>">Server logging</a>
          <a href="${ctx}/bridgegate/admin/servmgmt/clstr/logworkflow?SERVER_IP=<c:out value='${s.ipAddress}'/>">Workflow logging</a>
        </c:if>
      </td>
    </tr>
  </c:forEach>
</table>
<%-- pausing pauses the server that answers (statsListView ignores the row's SERVER_URL for it) --%>
<c:if test="${SHOW_ACTION and SHOW_PAUSE}"><p><a href="${ctx}/bridgegate/admin/servmgmt/clstr/list?MODE=PAUSEPROCESSING">Pause processing</a></p></c:if>
