<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- a server's statistics over a time span: FORM_DATA (the sent form), START_DATE ... END_TIME;
     the chart's points come from memChartView, which takes each bound as one "yyyy-MM-dd HH:mm" --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="chartForm" method="post" action="${ctx}/bridgegate/admin/servmgmt/clstr/chart">
  <input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>">
  <label>From <input type="date" name="START_DATE" value="<c:out value='${START_DATE}'/>"></label>
  <input type="time" name="START_TIME" value="<c:out value='${START_TIME}'/>">
  <label>To <input type="date" name="END_DATE" value="<c:out value='${END_DATE}'/>"></label>
  <input type="time" name="END_TIME" value="<c:out value='${END_TIME}'/>">
  <button type="submit">Show</button>
</form>
<c:url var="chartData" value="/bridgegate/call/srv/memChartView">
  <c:if test="${not empty SERVER_IP}"><c:param name="SERVER_IP" value="${SERVER_IP}"/></c:if>
  <c:if test="${not empty START_DATE}"><c:param name="START_DATE" value="${START_DATE} ${empty START_TIME ? '00:00' : START_TIME}"/></c:if>
  <c:if test="${not empty END_DATE}"><c:param name="END_DATE" value="${END_DATE} ${empty END_TIME ? '23:59' : END_TIME}"/></c:if>
</c:url>
<table class="list" id="chartData" data-src="<c:out value='${chartData}'/>"></table>
<script>
(function () {
  var t = document.getElementById('chartData');
  fetch(t.getAttribute('data-src'), {credentials: 'same-origin'}).then(function (r) { return r.json(); }).then(function (m) {
    if (m.error) { t.insertRow().insertCell().innerHTML = m.error; return; }
    var cols = ['time'].concat((m.actvchartvalues || []).filter(function (k) { return k !== 'time'; }));
    var head = t.insertRow();
    cols.forEach(function (k) { head.appendChild(document.createElement('th')).textContent = k; });
    (m.actvchartjson || []).forEach(function (p) {
      var row = t.insertRow();
      cols.forEach(function (k) { row.insertCell().textContent = p[k] === undefined ? '' : p[k]; });
    });
  });
})();
</script>
