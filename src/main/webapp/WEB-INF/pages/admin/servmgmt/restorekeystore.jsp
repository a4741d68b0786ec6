<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the backups of the server keystore: RESTORE_CERTIFICATES (FileProperties); updatePassword asks for the backup's password --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="post" action="${ctx}/bridgegate/admin/servmgmt/clstr/restoresubmit">
  <table class="list" id="keystoreBackups">
    <tr><th></th><th>Backup</th><th>Date</th></tr>
    <c:forEach var="f" items="${RESTORE_CERTIFICATES}">
      <tr><td><input type="radio" name="restore" value="<c:out value='${f.fileName}'/>" <c:if test="${f.fileName == selectedFileName}">checked</c:if>></td>
        <td><c:out value="${f.fileName}"/></td><td><c:out value="${f.fileTime}"/></td></tr>
    </c:forEach>
  </table>
  <c:if test="${updatePassword}">
    <div class="problem"><c:out value="${validationJksException}"/></div>
    <p><label>Password of the backup <input type="password" name="updatedPassword"></label></p>
  </c:if>
  <p><button type="submit">Restore</button></p>
</form>
