<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- new, changed, reset or deleted user (MODE new, edit, reset, delete); the command is the User --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="mode" value="${requestScope.MODE}"/>
<c:set var="action" value="${mode == 'edit' ? 'edit' : (mode == 'delete' ? 'del' : (mode == 'reset' ? 'resetpwd' : 'new'))}"/>
<form id="userForm" method="post" action="${ctx}/bridgegate/admin/usracc/usr/${action}">
  <input type="hidden" name="MODE" value="<c:out value='${mode}'/>">
  <%-- a new user has no UID: the form controller reads a UID as a user id --%>
  <c:if test="${not empty command.id}"><input type="hidden" name="UID" value="<c:out value='${command.id}'/>"></c:if>
  <input type="hidden" name="id" value="<c:out value='${command.id}'/>">
  <p><label>User name <input type="text" name="userName" value="<c:out value='${command.userName}'/>" <c:if test="${mode == 'delete' || mode == 'reset'}">readonly</c:if>></label></p>
  <c:choose>
    <c:when test="${mode == 'delete'}">
      <input type="hidden" name="status" value="DELETED">
      <p>Delete the user?</p>
    </c:when>
    <c:otherwise>
      <c:if test="${mode == 'reset'}">
        <p><label>Current password <input type="password" name="opassword" autocomplete="current-password"></label></p>
      </c:if>
      <c:if test="${mode != 'edit'}">
        <p><label>Password <input type="password" name="password" autocomplete="new-password"></label></p>
        <p><label>Confirm password <input type="password" name="cpassword" autocomplete="new-password"></label></p>
      </c:if>
      <c:if test="${mode != 'reset'}">
        <p><label>Email <input type="text" name="email" value="<c:out value='${command.email}'/>"></label></p>
        <p><label>Status
          <select name="status">
            <c:forEach var="s" items="${['ACTIVE','INACTIVE']}"><option <c:if test="${s == command.status}">selected</c:if>>${s}</option></c:forEach>
          </select></label></p>
        <%-- asked at login when the server's MFA_ENABLED is on; _require2FA lets an unticked box be saved --%>
        <p><label><input type="checkbox" name="require2FA" value="true" <c:if test="${command.require2FA}">checked</c:if>> Two-factor authentication</label>
          <input type="hidden" name="_require2FA" value="on"></p>
        <p><label>Accounts
          <select name="usrAccounts" multiple>
            <c:forEach var="a" items="${accounts}"><option value="${a.accountId}" <c:if test="${a.usrAccountFlag}">selected</c:if>><c:out value="${a.accountName}"/></option></c:forEach>
          </select></label></p>
        <p><label>Default account
          <select name="defaultAccountIds">
            <c:forEach var="a" items="${accounts}"><option value="${a.accountId}" <c:if test="${a.defAccountFlag}">selected</c:if>><c:out value="${a.accountName}"/></option></c:forEach>
          </select></label></p>
        <%-- a user of a group takes the group's permissions and accounts; SELECT is no group --%>
        <c:if test="${command.type != 'group'}">
        <p><label>Group
          <select name="selGroupName">
            <c:forEach var="g" items="${GRP_USERS}"><option value="<c:out value='${g.key}'/>" <c:if test="${g.key == command.groupName}">selected</c:if>><c:out value="${g.value}"/></option></c:forEach>
          </select></label></p>
        </c:if>
        <fieldset><legend>Permissions</legend>
          <c:forEach var="p" items="${allPermissions}">
            <label><input type="checkbox" name="usrPermissions" value="<c:out value='${p.key}'/>" <c:if test="${command.hasRight(p.key)}">checked</c:if>> <c:out value="${p.value}"/></label><br>
          </c:forEach>
        </fieldset>
      </c:if>
    </c:otherwise>
  </c:choose>
  <p><button type="submit" name="SUBMIT" value="Save">Save</button></p>
</form>
