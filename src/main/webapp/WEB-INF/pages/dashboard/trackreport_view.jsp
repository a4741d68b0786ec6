<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- a tracking report: the reports to choose from (TRACKING_REPORTS), the chosen one (selectedTR) and its
     columns (TRF_CUSTOMIZATION); its rows are listed by /bridgegate/dashboard/treports/trackreport/list --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="trackReportView" method="post" action="${ctx}/bridgegate/dashboard/treports/trackreport/view">
  <select name="selectedtrackingreport">
    <c:forEach var="tr" items="${TRACKING_REPORTS}">
      <option value="${tr.key}" <c:if test="${tr.key == selectedTR}">selected="selected"</c:if>><c:out value="${tr.value}"/></option>
    </c:forEach>
  </select>
  <input type="submit" value="Show"/>
</form>
<c:if test="${not empty selectedTR}">
  <table class="list">
    <tr><th>Column</th><th>Shown</th></tr>
    <c:forEach var="col" items="${TRF_CUSTOMIZATION}">
      <tr><td><c:out value="${col.first.fieldName}"/></td><td><c:out value="${col.second}"/></td></tr>
    </c:forEach>
  </table>
  <form id="trackReportRows" method="post" action="${ctx}/bridgegate/dashboard/treports/trackreport/list">
    <input type="hidden" name="selectedtrackingreport" value="<c:out value="${selectedTR}"/>"/>
    <%-- the rows' filter (BasicFilterMap): a column (TRACKING_REPORTS_FIELDS), an operator (TR_FILTER_OPS) and a value --%>
    <c:forEach var="f" items="${BasicFilterMap}">
      <input type="hidden" name="trfltrwhr.${f.key}" value="<c:out value='${f.value.trfltrwhr}'/>"/>
      <select name="trfltrby.${f.key}">
        <c:forEach var="o" items="${TRACKING_REPORTS_FIELDS}"><option value="<c:out value='${o.key}'/>" <c:if test="${o.key == f.value.trfltrby}">selected="selected"</c:if>><c:out value="${o.value}"/></option></c:forEach>
      </select>
      <select name="trfltrop.${f.key}">
        <c:forEach var="o" items="${TR_FILTER_OPS}"><option value="<c:out value='${o.key}'/>" <c:if test="${o.key == f.value.trfltrop}">selected="selected"</c:if>><c:out value="${o.value}"/></option></c:forEach>
      </select>
      <input type="text" name="trfltrval.${f.key}" value="<c:out value='${f.value.trfltrval}'/>"/>
    </c:forEach>
    <input type="submit" value="Rows"/>
  </form>
</c:if>
