<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- a server's log: LOG_MODEL (the last LOG_LINES_BACK lines of SERVER_IP's log) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="get" action="${ctx}/bridgegate/admin/servmgmt/clstr/log">
  <input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>">
  <input type="hidden" name="SERVER_TYPE" value="<c:out value='${SERVER_TYPE}'/>">
  <label>Lines <input type="text" name="LOG_LINES_BACK" value="<c:out value='${LOG_LINES_BACK}'/>"></label>
  <button type="submit">Show</button>
</form>
<pre id="log"><c:out value="${LOG_MODEL}"/></pre>
