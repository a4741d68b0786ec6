<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- the server keystore's entries: CERTIFICATE_MGR (KeyStoreProperties), expiredListCount, expiringListCount --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:if test="${not empty ERROR_MSG}"><div class="problem"><c:out value="${ERROR_MSG}"/></div></c:if>
<form method="get" action="${ctx}/bridgegate/admin/servmgmt/clstr/certmgr">
  <input type="text" name="filterValue" value="<c:out value='${filterKeyVal}'/>"> <button type="submit">Filter</button>
</form>
<p>Expired: <c:out value="${expiredListCount}"/> &nbsp; Expiring: <c:out value="${expiringListCount}"/></p>
<p><a href="${ctx}/bridgegate/admin/servmgmt/clstr/addcert">Add certificate</a> |
  <a href="${ctx}/bridgegate/admin/servmgmt/clstr/createcert">Create keystore</a> |
  <a href="${ctx}/bridgegate/admin/servmgmt/clstr/upload">Upload keystore</a> |
  <a href="${ctx}/bridgegate/admin/servmgmt/clstr/restore">Restore keystore</a></p>
<table class="list" id="certificates">
  <tr><th>Alias</th><th>Type</th><th>Subject</th><th>Issuer</th><th>Valid to</th><th></th></tr>
  <c:forEach var="k" items="${CERTIFICATE_MGR}">
    <c:set var="alias" value="${k.keyAlias}"/>
    <tr class="${k.expiredOrExpiring()}">
      <td><c:out value="${k.keyAlias}"/></td><td><c:out value="${k.entryType}"/></td><td><c:out value="${k.subject}"/></td>
      <td><c:out value="${k.issuer}"/></td><td><c:out value="${k.validTo}"/></td>
      <td><a href="${ctx}/bridgegate/admin/servmgmt/clstr/download?<%= QueryCrypt.encrypt(request, "FILE=" + pageContext.getAttribute("alias")) %>">Download</a>
        <a href="${ctx}/bridgegate/admin/servmgmt/clstr/delete?<%= QueryCrypt.encrypt(request, "FILE=" + pageContext.getAttribute("alias")) %>" onclick="return confirm('Delete?')">Delete</a></td>
    </tr>
  </c:forEach>
</table>
