<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- partner data connections: PDCLIST (PDCWrapper) of the account ACCOUNT_NAME, connection PDC, direction pdcDirection --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="get" action="${ctx}/bridgegate/admin/repomgmt/pdcadmin/edit">
  <label>Account <input type="text" name="ACCOUNT_NAME" value="<c:out value='${ACCOUNT_NAME}'/>"></label>
  <label>Connection <input type="text" name="PDC" value="<c:out value='${param.PDC}'/>"></label>
  <label>Direction <select name="pdcDirection"><option>INBOUND</option><option>OUTBOUND</option></select></label>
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
