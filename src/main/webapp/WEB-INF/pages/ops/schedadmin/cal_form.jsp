<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- a new or changed calendar (CAL of accountName): its description and excluded dates --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="calForm" method="post" action="${ctx}/bridgegate/ops/schedadmin/cal/${empty CAL ? 'new' : 'edit'}">
  <p><label>Account <select name="accountName">
    <c:forEach var="a" items="${ACCOUNTS}"><option <c:if test="${a.accountName == accountName}">selected</c:if>><c:out value="${a.accountName}"/></option></c:forEach>
  </select></label></p>
  <p><label>Name <input type="text" name="CAL" value="<c:out value='${CAL}'/>"></label></p>
  <p><label>Description <input type="text" name="description" value="<c:out value='${description}'/>"></label></p>
  <p><label>Excluded dates (yyyy-MM-dd, one a line) <textarea name="excludedDates" rows="8"><c:out value="${excludedDates}"/></textarea></label></p>
  <p><button type="submit">Save</button></p>
</form>
<c:if test="${not empty CAL}">
<form id="calDelete" method="post" action="${ctx}/bridgegate/ops/schedadmin/cal/del">
  <input type="hidden" name="accountName" value="<c:out value='${accountName}'/>">
  <input type="hidden" name="CAL" value="<c:out value='${CAL}'/>">
  <button type="submit">Delete</button>
</form>
</c:if>
