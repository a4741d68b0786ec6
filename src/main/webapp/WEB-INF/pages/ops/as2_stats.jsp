<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- AS2 servers: the list (as2/stats_list) is read again every refreshrate seconds --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>AS2 servers</h2>
<form method="get" action="${ctx}/bridgegate/admin/servmgmt/as2stats">
  Refresh every <input type="text" name="refreshrate" size="4" value="<c:out value='${refreshrate}'/>"/> seconds
  <input type="submit" value="Apply"/>
</form>
<div id="as2StatsList"></div>
<script>
  function loadAS2Stats(url) {
    fetch(url || '${ctx}/bridgegate/admin/servmgmt/as2stats/list', {credentials: 'same-origin'})
      .then(function (r) { return r.text(); })
      .then(function (t) { document.getElementById('as2StatsList').innerHTML = t; });
  }
  loadAS2Stats();
  setInterval(function () { loadAS2Stats(); }, <c:out value="${refreshrate}"/> * 1000);
</script>
