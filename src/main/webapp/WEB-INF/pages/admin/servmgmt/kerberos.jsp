<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the server's Kerberos files: KERBEROSFILESLIST (the krb5 file, then the login file: FILE_NAME, KERBEROSFILE), saved with MODE MODIFYFILE when KERBEROS --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="kerberosForm" method="post" action="${ctx}/bridgegate/admin/servmgmt/clstr/kerberos">
  <input type="hidden" name="MODE" value="MODIFYFILE">
  <c:forEach var="f" items="${KERBEROSFILESLIST}" varStatus="i">
    <h3><c:out value="${f.FILE_NAME}"/></h3>
    <textarea name="${i.index == 0 ? 'KRB.CONF' : 'LOGIN.CONF'}" rows="12" cols="100"><c:out value="${f.KERBEROSFILE}"/></textarea>
  </c:forEach>
  <c:if test="${KERBEROS}"><button type="submit">Save</button></c:if>
</form>
