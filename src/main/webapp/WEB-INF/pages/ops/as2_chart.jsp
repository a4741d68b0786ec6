<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- AS2 report: the servers' totals, read as JSON from the script call reportView --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>AS2 report</h2>
<table class="list" id="as2Report"><tr><th>Server</th><th>Sent</th><th>Sent failed</th><th>Received</th><th>Received failed</th></tr></table>
<script>
  fetch('${ctx}/bridgegate/call/as2/reportView', {credentials: 'same-origin'})
    .then(function (r) { return r.json(); })
    .then(function (m) {
      var t = document.getElementById('as2Report');
      (m.AS2_STATS || []).forEach(function (s) {
        var row = t.insertRow(-1);
        [s.localhost, s.totalMsgsSent, s.totalMsgsSentFail, s.totalMsgsRcvd, s.totalMsgsRcvdFail].forEach(function (v) {
          row.insertCell(-1).textContent = v;
        });
      });
    });
</script>
