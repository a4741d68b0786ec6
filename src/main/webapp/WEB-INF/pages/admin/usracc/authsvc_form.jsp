<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- new, changed, tested or deleted authentication service (MODE new, edit, test, delete);
     the command is the AuthService, its parameters the LDAP settings; in test mode the model
     holds the test's trail (MESSAGE) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:set var="mode" value="${requestScope.MODE}"/>
<c:set var="action" value="${mode == 'edit' || mode == 'test' ? 'edit' : (mode == 'delete' ? 'del' : 'new')}"/>
<c:if test="${mode == 'test' && MESSAGE != null}">
  <pre id="testResult"><c:out value="${MESSAGE}"/></pre>
</c:if>
<form id="authSvcForm" method="post" action="${ctx}/bridgegate/admin/usracc/authsvc/${action}">
  <input type="hidden" name="MODE" value="<c:out value='${mode}'/>">
  <input type="hidden" name="ASID" value="<c:out value='${command.id}'/>">
  <input type="hidden" name="id" value="<c:out value='${command.id}'/>">
  <p><label>Name <input type="text" name="name" value="<c:out value='${command.name}'/>"></label></p>
  <p><label>Type
    <select name="type">
      <c:forEach var="t" items="${['LDAP','SAML']}"><option <c:if test="${t == command.type}">selected</c:if>>${t}</option></c:forEach>
    </select></label></p>
  <c:forEach var="p" items="${['LDAP_HOST','LDAP_USER','LDAP_BASE_DN','LDAP_UID_ATTRIBUTE','LDAP_USER_PREFIX','LDAP_USER_POSTFIX','SAML_URL']}">
    <p><label>${p} <input type="text" name="parameters[${p}]" value="<c:out value='${command.parameters[p]}'/>"></label></p>
  </c:forEach>
  <%-- the password: an unchanged (masked) one is taken from the stored service by the controller,
       which reads it as txt_password --%>
  <p><label>LDAP_PASS <input type="password" name="parameters[LDAP_PASS]" value="<c:out value='${command.parameters.LDAP_PASS}'/>"
      oninput="this.form.txt_password.value = this.value"></label></p>
  <input type="hidden" name="txt_password" value="<c:out value='${command.parameters.LDAP_PASS}'/>">
  <c:if test="${mode == 'delete'}"><p>Delete the authentication service?</p></c:if>
  <p><button type="submit">Save</button></p>
</form>
