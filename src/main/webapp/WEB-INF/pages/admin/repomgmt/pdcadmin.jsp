<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="com.norsalor.bridgegate.web4.repository.PDCParams" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- partner data connections: PDCLIST (PDCWrapper), the tab's list narrowed by command (PDCParams) or the one connection edited --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="pdcDirections" value="<%= PDCParams.getPdcDirections() %>"/>
<c:set var="pdcAdapterTypes" value="<%= PDCParams.getPdcAdapterTypes() %>"/>
<form method="get" action="${ctx}/bridgegate/admin/repomgmt/pdcadmin">
  <label>Account <input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"></label>
  <label>Adapter <select name="pdcAdapterType">
    <c:forEach var="e" items="${pdcAdapterTypes}"><option value="<c:out value='${e.key}'/>" ${e.key == command.pdcAdapterType ? 'selected' : ''}><c:out value="${e.value}"/></option></c:forEach>
  </select></label>
  <label>Direction <select name="pdcDirection">
    <c:forEach var="e" items="${pdcDirections}"><option value="<c:out value='${e.key}'/>" ${e.key == command.pdcDirection ? 'selected' : ''}><c:out value="${e.value}"/></option></c:forEach>
  </select></label>
  <button type="submit">Show</button>
</form>
<display:table name="PDCLIST" id="pdc" class="list" decorator="com.norsalor.bridgegate.web4.util.PDCDecorator" requestURI="">
  <display:column property="accountName" title="Account"/>
  <display:column property="name" title="Connection"/>
  <display:column property="pdcDirection" title="Direction"/>
  <display:column property="adapterType" title="Adapter"/>
  <display:column property="details" title="Details"/>
  <display:column property="action" title=""/>
</display:table>
<c:if test="${empty command and fn:length(PDCLIST) == 1}">
  <%-- the connection editPdc chose: its adapter's keys, saved or tested (actionSet TEST-PDC) by savePdc --%>
  <c:set var="edited" value="${PDCLIST[0]}"/>
  <form id="pdcForm" method="post" action="${ctx}/bridgegate/admin/repomgmt/pdcadmin/save">
    <input type="hidden" name="accountName" value="<c:out value='${edited.accountName}'/>">
    <input type="hidden" name="pdcDirection" value="<c:out value='${edited.direction}'/>">
    <input type="hidden" name="connName" value="<c:out value='${edited.connName}'/>">
    <c:forEach var="key" items="${edited.PDCAdapterKeyList}">
      <label><c:out value="${key}"/> <input type="text" name="arg_<c:out value='${key}'/>" value="<c:out value='${edited.dataConnection.props[key]}'/>"></label>
    </c:forEach>
    <button type="submit">Save</button>
    <button type="submit" name="actionSet" value="TEST-PDC">Test</button>
  </form>
</c:if>
