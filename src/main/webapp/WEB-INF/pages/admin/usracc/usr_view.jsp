<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- a user with its accounts: model._user, model.accList --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="u" value="${model._user}"/>
<h2 id="userName"><c:out value="${u.userName}"/></h2>
<p>Email <c:out value="${u.email}"/>, status <c:out value="${u.status}"/></p>
<% com.norsalor.bridgegate.accountMgt.User u = (com.norsalor.bridgegate.accountMgt.User) ((java.util.Map) request.getAttribute("model")).get("_user");
   String uid = u == null ? "" : u.getId(); %>
<p>
  <a id="editUser" href="${ctx}/bridgegate/admin/usracc/usr/edit?<%= QueryCrypt.encrypt(request, "MODE=edit&UID=" + uid) %>">Edit</a>
  <%-- the reset action only where the user's rights give it (PermissionInterceptor's MNU_ACTN_GROUP, "6_b_1_c") --%>
  <c:if test="${not empty sessionScope.MNU_ACTN_GROUP['6_b_1_c']}"><a id="resetUser" href="${ctx}/bridgegate/admin/usracc/usr/resetpwd?<%= QueryCrypt.encrypt(request, "MODE=reset&UID=" + uid) %>">Reset password</a></c:if>
  <a id="deleteUser" href="${ctx}/bridgegate/admin/usracc/usr/del?<%= QueryCrypt.encrypt(request, "MODE=delete&UID=" + uid) %>">Delete</a>
</p>
<h3>Accounts</h3>
<ul><c:forEach var="a" items="${model.accList}"><li><c:out value="${a.accountName}"/></li></c:forEach></ul>
