<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- an account with its users: model._account, model.usrList, model.accTradingPartners --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="acc" value="${model._account}"/>
<h2 id="accountName"><c:out value="${acc.accountName}"/></h2>
<p>Status <c:out value="${acc.accountStatus}"/></p>
<% com.norsalor.bridgegate.accountMgt.Account acc = (com.norsalor.bridgegate.accountMgt.Account) ((java.util.Map) request.getAttribute("model")).get("_account");
   String aid = acc == null ? "" : acc.getAccountId(); %>
<p>
  <a id="editAccount" href="${ctx}/bridgegate/admin/usracc/acc/edit?<%= QueryCrypt.encrypt(request, "MODE=edit&AID=" + aid) %>">Edit</a>
  <a id="deleteAccount" href="${ctx}/bridgegate/admin/usracc/acc/del?<%= QueryCrypt.encrypt(request, "MODE=delete&AID=" + aid) %>">Delete</a>
</p>
<h3>Users</h3>
<display:table name="model.usrList" id="row" class="list" decorator="com.norsalor.bridgegate.web4.util.UserDecorator" requestURI="">
  <display:column property="userName" title="User"/>
  <display:column property="status" title="Status"/>
</display:table>
