<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the services page: the view choice (model.RESTRICT_BY); the list itself is /bridgegate/ops/proc/services/list --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="get" action="${ctx}/bridgegate/ops/proc/services/list">
  <select name="RESTRICT_BY">
    <c:forEach var="e" items="${model.RESTRICT_BY}">
      <option value="<c:out value='${e.key}'/>" <c:if test="${e.key == model.restrictKey}">selected</c:if>><c:out value="${e.value}"/></option>
    </c:forEach>
  </select>
  <input type="submit" value="Show"/>
</form>
