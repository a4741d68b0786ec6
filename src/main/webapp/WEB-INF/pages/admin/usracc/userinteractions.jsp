<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the users' interactions filter: dates (eventStartdate, eventEnddate), USEREVENT_USERS, USEREVENT_TYPES, a text of the description --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="userInteractionsForm" method="get" action="${ctx}/bridgegate/admin/usracc/userinteractions/list">
  <label>From <input type="text" name="eventStartdate" value="<c:out value='${eventStartdate}'/>"></label>
  <label>To <input type="text" name="eventEnddate" value="<c:out value='${eventEnddate}'/>"></label>
  <label>User <select name="eventUser"><c:forEach var="e" items="${USEREVENT_USERS}"><option value="<c:out value='${e.key}'/>"><c:out value="${e.value}"/></option></c:forEach></select></label>
  <label>Type <select name="eventType"><c:forEach var="e" items="${USEREVENT_TYPES}"><option value="<c:out value='${e.key}'/>"><c:out value="${e.value}"/></option></c:forEach></select></label>
  <label>Description <input type="text" name="eventDescriptionFilter" value="<c:out value='${eventDescriptionFilter}'/>"></label>
  <button type="submit" name="submit" value="submit">List</button>
</form>
