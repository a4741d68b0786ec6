<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- the transfers of an FTP or SFTP server (IPADDRESS), read as JSON from the script call reportView (MODE SSH: the SFTP servers' statistics) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="ssh" value="${fn:contains(requestScope['javax.servlet.forward.request_uri'], '/sshstats')}"/>
<h2>Transfers of <c:out value="${IPADDRESS}"/></h2>
<%-- a user's transfers only: reportView filters by USER_NAME (the report call alone gets it; the page's header keeps the session's user) --%>
<form id="transferUser" method="get" action="<c:out value="${requestScope['javax.servlet.forward.request_uri']}"/>">
  <input type="hidden" name="IPADDRESS" value="<c:out value='${IPADDRESS}'/>"/>
  User: <input type="text" name="USER_NAME" value="<c:out value='${param.USER_NAME}'/>"/> <input type="submit" value="Show"/>
</form>
<c:url var="report" value="/bridgegate/call/ftp/reportView"><c:if test="${not empty param.USER_NAME}"><c:param name="USER_NAME" value="${param.USER_NAME}"/></c:if><c:param name="MODE" value="${ssh ? 'SSH' : 'FTP'}"/></c:url>
<p id="totals"></p>
<table class="list" id="transfers"><tr><th>User</th><th>Type</th><th>Success</th><th>Path</th><th>Size</th><th>Downloads</th><th>Date</th></tr></table>
<script>
  fetch('${report}&IPADDRESS=' + encodeURIComponent('<c:out value="${IPADDRESS}"/>'), {credentials: 'same-origin'})
    .then(function (r) { return r.json(); })
    .then(function (m) {
      document.getElementById('totals').textContent = 'Downloads: ' + (m.totalDownloadCount || 0) + ', failed: ' + (m.totalFailedDownloadCount || 0)
        + ', uploads: ' + (m.totalUploadCount || 0);
      var t = document.getElementById('transfers');
      (m.gridObject || []).forEach(function (c) {
        var row = t.insertRow(-1);
        [c.username, c.type, c.success, c.path, c.size, c.downloadCount, c.date].forEach(function (v) { row.insertCell(-1).textContent = v; });
      });
    });
</script>
