<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- users: model.usrList (or model.groupUsersList in the groups report) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p><a id="newUser" href="${ctx}/bridgegate/admin/usracc/usr/new?<%= QueryCrypt.encrypt(request, "MODE=new") %>">New user</a></p>
<display:table name="model.usrList" id="row" class="list" decorator="com.norsalor.bridgegate.web4.util.UserDecorator" requestURI="">
  <display:column property="userName" title="User"/>
  <display:column property="email" title="Email"/>
  <display:column property="status" title="Status"/>
  <display:column property="rightsString" title="Rights"/>
</display:table>
