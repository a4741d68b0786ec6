<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the firewall log: FIREWALL_LOGS (FirewallStats), the filters HOSTADDRESSES, PORTS, MESSAGE; the log level fwlog (MODE CONFIGLOG) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="post" action="${ctx}/bridgegate/admin/servmgmt/firewall/edit/log">
  <input type="hidden" name="MODE" value="CONFIGLOG">
  <c:forEach var="l" items="${['logall','logrejected','logdisabled']}">
    <label><input type="radio" name="fwlog" value="${l}" <c:if test="${l == fwlog}">checked</c:if>> <c:out value="${l}"/></label>
  </c:forEach>
  <button type="submit">Set logging</button>
</form>
<form method="get" action="${ctx}/bridgegate/admin/servmgmt/firewall/edit/log">
  <select name="HOSTIP"><option value="SELECT">All addresses</option>
    <c:forEach var="e" items="${HOSTADDRESSES}"><option value="<c:out value='${e.key}'/>" <c:if test="${e.key == HOSTIP}">selected</c:if>><c:out value="${e.value}"/></option></c:forEach></select>
  <select name="PORT"><option value="SELECT">All ports</option>
    <c:forEach var="e" items="${PORTS}"><option value="<c:out value='${e.key}'/>" <c:if test="${e.key == PORT}">selected</c:if>><c:out value="${e.value}"/></option></c:forEach></select>
  <label>Message <input type="text" name="MESSAGE" value="<c:out value='${MESSAGE}'/>"></label>
  <button type="submit">Filter</button>
</form>
<display:table name="FIREWALL_LOGS" id="log" class="list" requestURI="">
  <display:column property="date" title="Date"/>
  <display:column property="hostIP" title="Address"/>
  <display:column property="port" title="Port"/>
  <display:column property="allowed" title="Allowed"/>
  <display:column property="message" title="Message"/>
</display:table>
