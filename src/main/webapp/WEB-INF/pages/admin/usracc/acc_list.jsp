<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- accounts: model.accList, the status choice model.accStatusLB --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="get" action="${ctx}/bridgegate/admin/usracc/acc/list">
  <select name="ACCOUNT_STATUS" onchange="this.form.submit()">
    <c:forEach var="s" items="${model.accStatusLB}"><option value="${s.key}" <c:if test="${s.key == requestScope.ACCOUNT_STATUS}">selected</c:if>><c:out value="${s.value}"/></option></c:forEach>
  </select>
</form>
<p><a id="newAccount" href="${ctx}/bridgegate/admin/usracc/acc/new?<%= QueryCrypt.encrypt(request, "MODE=new") %>">New account</a></p>
<display:table name="model.accList" id="row" class="list" decorator="com.norsalor.bridgegate.web4.util.AccountDecorator" requestURI="">
  <display:column property="accountName" title="Account"/>
  <display:column property="accountStatus" title="Status"/>
</display:table>
