<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- authentication services: AUTH_SERVICES --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p><a id="newAuthSvc" href="${ctx}/bridgegate/admin/usracc/authsvc/new?<%= QueryCrypt.encrypt(request, "MODE=new") %>">New authentication service</a></p>
<display:table name="AUTH_SERVICES" id="row" class="list" decorator="com.norsalor.bridgegate.web4.util.AuthSvcDecorator" requestURI="">
  <display:column property="name" title="Name"/>
  <display:column property="type" title="Type"/>
  <display:column property="usersCount" title="Users"/>
  <display:column property="action" title=""/>
</display:table>
