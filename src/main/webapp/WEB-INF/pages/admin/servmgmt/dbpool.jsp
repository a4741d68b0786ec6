<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the database pools of the servers: DBPOOLPROPERTIESLIST (Properties) --%>
<table class="list" id="dbpools">
  <c:forEach var="p" items="${DBPOOLPROPERTIESLIST}">
    <c:url var="reload" value="/bridgegate/admin/servmgmt/dbpool"><c:param name="reloadDSName" value="${p.identityToken}"/></c:url>
    <tr><td><c:forEach var="e" items="${p}"><c:out value="${e.key}"/>=<c:out value="${e.value}"/><br></c:forEach></td>
      <td><a href="<c:out value='${reload}'/>">Reload</a></td></tr>
  </c:forEach>
</table>
