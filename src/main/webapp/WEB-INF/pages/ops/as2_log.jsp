<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the tail of the AS2 server's log (model LOG_MODEL, SERVER_IP, LOG_LINES_BACK, SERVER_TYPE) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<h2>AS2 server log</h2>
<form method="get" action="${ctx}/bridgegate/admin/servmgmt/as2stats/report">
  <input type="hidden" name="IPADDRESS" value="<c:out value='${SERVER_IP}'/>"/>
  <input type="hidden" name="SERVER_TYPE" value="<c:out value='${SERVER_TYPE}'/>"/>
  Lines <input type="text" name="LOG_LINES_BACK" size="6" value="<c:out value='${LOG_LINES_BACK}'/>"/>
  <input type="submit" value="Show"/>
</form>
<pre id="as2Log"><c:out value="${LOG_MODEL}"/></pre>
