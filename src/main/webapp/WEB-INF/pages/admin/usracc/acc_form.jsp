<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- new, changed or deleted account (MODE new, edit, delete); the command is the Account --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="mode" value="${requestScope.MODE}"/>
<c:set var="action" value="${mode == 'edit' ? 'edit' : (mode == 'delete' ? 'del' : 'new')}"/>
<form id="accountForm" method="post" action="${ctx}/bridgegate/admin/usracc/acc/${action}">
  <input type="hidden" name="MODE" value="<c:out value='${mode}'/>">
  <input type="hidden" name="AID" value="<c:out value='${command.accountId}'/>">
  <input type="hidden" name="accountId" value="<c:out value='${command.accountId}'/>">
  <input type="hidden" name="usrAccountFlag" value="<c:out value='${command.usrAccountFlag}'/>">
  <p><label>Account name <input type="text" name="accountName" value="<c:out value='${command.accountName}'/>" <c:if test="${mode == 'delete'}">readonly</c:if>></label></p>
  <c:choose>
    <c:when test="${mode == 'delete'}">
      <input type="hidden" name="accountStatus" value="DELETED">
      <p>Delete the account?</p>
      <c:if test="${requestScope.ShowUsers}">
        <p><label>New default account of its users
          <select name="defaultNewAccount">
            <c:forEach var="a" items="${requestScope.ACCOUNTS}"><option value="<c:out value='${a.accountId}'/>"><c:out value="${a.accountName}"/></option></c:forEach>
          </select></label></p>
      </c:if>
    </c:when>
    <c:otherwise>
      <p><label>Status
        <select name="accountStatus">
          <c:forEach var="s" items="${['ACTIVE','INACTIVE']}"><option <c:if test="${s == command.accountStatus}">selected</c:if>>${s}</option></c:forEach>
        </select></label></p>
      <p><label>Email <input type="text" name="address.email" value="<c:out value='${command.address.email}'/>"></label></p>
      <c:if test="${mode != 'edit'}">
        <fieldset><legend>Account administrator</legend>
          <p><label>User name <input type="text" name="accountAdminUser.userName" value="<c:out value='${command.accountAdminUser.userName}'/>"></label></p>
          <p><label>Password <input type="password" name="accountAdminUser.password" autocomplete="new-password"></label></p>
          <p><label>Confirm password <input type="password" name="accountAdminUser.cpassword" autocomplete="new-password"></label></p>
          <p><label>Email <input type="text" name="accountAdminUser.email" value="<c:out value='${command.accountAdminUser.email}'/>"></label></p>
          <fieldset><legend>Permissions</legend>
            <c:forEach var="p" items="${allPermissions}">
              <label><input type="checkbox" name="accountAdminUser.usrPermissions" value="<c:out value='${p.key}'/>"> <c:out value="${p.value}"/></label><br>
            </c:forEach>
          </fieldset>
        </fieldset>
      </c:if>
    </c:otherwise>
  </c:choose>
  <p><button type="submit" name="SUBMIT" value="Save">Save</button></p>
</form>
