<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- an account key (MODE NEW or EDIT): ACCOUNT_NAME (or the choice ACCOUNTS), ACCOUNTKEY, ACCOUNTVALUE, ACCOUNTFIELDID --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="accountKeyForm" method="post" action="${ctx}/bridgegate/admin/repomgmt/accountkeyadmin/save">
  <input type="hidden" name="MODE" value="<c:out value='${MODE}'/>">
  <input type="hidden" name="ACCOUNTFIELDID" value="<c:out value='${ACCOUNTFIELDID}'/>">
  <c:choose>
    <c:when test="${not empty ACCOUNTS}">
      <label>Account <select name="ACCOUNT_NAME">
        <c:forEach var="e" items="${ACCOUNTS}"><option value="<c:out value='${e.value}'/>"><c:out value="${e.value}"/></option></c:forEach>
      </select></label>
    </c:when>
    <c:otherwise><label>Account <input type="text" name="ACCOUNT_NAME" value="<c:out value='${ACCOUNT_NAME}'/>"></label></c:otherwise>
  </c:choose>
  <label>Key <input type="text" name="ACCOUNTKEY" value="<c:out value='${ACCOUNTKEY}'/>"></label>
  <label>Value <input type="text" name="ACCOUNTVALUE" value="<c:out value='${ACCOUNTVALUE}'/>"></label>
  <button type="submit">Save</button>
</form>
