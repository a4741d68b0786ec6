<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- FTP or SFTP servers: the list (ftp/stats_list) is read again every refreshrate seconds --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="kind" value="${fn:contains(requestScope['javax.servlet.forward.request_uri'], '/sshstats') ? 'ssh' : 'ftp'}"/>
<h2>${kind == 'ssh' ? 'SFTP' : 'FTP'} servers</h2>
<form method="get" action="${ctx}/bridgegate/admin/servmgmt/${kind}stats">
  Refresh every <input type="text" name="refreshrate" size="4" value="<c:out value='${refreshrate}'/>"/> seconds
  <input type="submit" value="Apply"/>
</form>
<p><a href="${ctx}/bridgegate/admin/servmgmt/${kind}stats/config">Configuration</a></p>
<div id="statsList"></div>
<script>
  function loadStats() {
    fetch('${ctx}/bridgegate/admin/servmgmt/${kind}stats/list', {credentials: 'same-origin'})
      .then(function (r) { return r.text(); })
      .then(function (t) { document.getElementById('statsList').innerHTML = t; });
  }
  loadStats();
  setInterval(loadStats, <c:out value="${refreshrate}"/> * 1000);
</script>
