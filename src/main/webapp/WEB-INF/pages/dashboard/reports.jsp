<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- dashboard reports: dashActive marks the dashboard tab --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<div id="reports">
  <h2>Reports</h2>
  <p><a id="trackingReports" href="${ctx}/bridgegate/dashboard/treports/trackreport">Tracking reports</a></p>
</div>
