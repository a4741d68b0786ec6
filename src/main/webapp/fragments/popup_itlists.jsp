<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ page import="java.util.*, org.apache.commons.lang3.StringEscapeUtils" %>
<%-- the console's details popup (popWindowCntrd in js/console.js): the value of the field as lists. The value is
     "WORKFLOWS CALENDAR_VALUE CALENDARS" (each "~"-joined, the schedules' calendars), "TITLE~MAP" (MAP the
     URL-encoded TextUtil.formatMapToString lines with "%" sent as "%25", the details of a row) or "~"-joined parts --%>
<%
	String value = request.getParameter("value") == null ? "" : request.getParameter("value");
	Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
	int cal = value.indexOf("CALENDAR_VALUE");
	int tilde = value.indexOf('~');
	if (cal >= 0) {
		lists.put("Workflows", Arrays.asList(value.substring(0, cal).split("~")));
		lists.put("Calendars", Arrays.asList(value.substring(cal + "CALENDAR_VALUE".length()).split("~")));
	} else if (tilde >= 0 && value.indexOf("<br>", tilde) >= 0) {
		List<String> lines = new ArrayList<String>();
		for (String line : value.substring(tilde + 1).replace("%25", "%").split("<br>")) {
			if (line.trim().length() > 0) {
				lines.add(StringEscapeUtils.unescapeHtml4(line));
			}
		}
		lists.put(value.substring(0, tilde), lines);
	} else {
		lists.put("", Arrays.asList(value.split("~")));
	}
	pageContext.setAttribute("lists", lists);
%>
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title><c:out value="${param.field}"/></title>
  <link rel="stylesheet" href="${pageContext.request.contextPath}/css/console.css">
</head>
<body>
<div id="body">
  <h3><c:out value="${param.field}"/></h3>
  <c:forEach var="l" items="${lists}">
    <c:if test="${not empty l.key}"><h4><c:out value="${l.key}"/></h4></c:if>
    <ul class="itlist">
      <c:forEach var="item" items="${l.value}"><li><c:out value="${item}"/></li></c:forEach>
    </ul>
  </c:forEach>
</div>
</body>
</html>
