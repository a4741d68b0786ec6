<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- a server's statistics over a time span: FORM_DATA (the sent form), START_DATE ... END_TIME --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="chartForm" method="post" action="${ctx}/bridgegate/admin/servmgmt/clstr/chart">
  <input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>">
  <label>From <input type="text" name="START_DATE" value="<c:out value='${START_DATE}'/>"></label>
  <input type="text" name="START_TIME" value="<c:out value='${START_TIME}'/>">
  <label>To <input type="text" name="END_DATE" value="<c:out value='${END_DATE}'/>"></label>
  <input type="text" name="END_TIME" value="<c:out value='${END_TIME}'/>">
  <button type="submit">Show</button>
</form>
