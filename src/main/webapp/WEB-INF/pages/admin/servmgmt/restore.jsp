<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the backups of the transaction tables: RESTORE_TRANSACTION_HISTORY and RESTORE_INPROGRESS_TRANSACTIONS (RestoreProperties) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<c:if test="${not empty ERROR_MSG}"><div class="problem"><c:out value="${ERROR_MSG}"/></div></c:if>
<c:if test="${SHOW_PENDING_UI}">
  <display:table name="RESTORE_INPROGRESS_TRANSACTIONS" id="pending" class="list" decorator="com.norsalor.bridgegate.web4.util.RestoreDecorator" requestURI="">
    <display:column property="fileName" title="File"/>
    <display:column property="status" title="Status"/>
  </display:table>
</c:if>
<form method="post" action="${ctx}/bridgegate/admin/servmgmt/restoretranhistory/restore">
  <input type="hidden" name="dontRestore" value="false">
  <input type="hidden" name="restoreList" value="<c:out value='${restoreIdsList}'/>">
  <display:table name="RESTORE_TRANSACTION_HISTORY" id="backup" class="list" decorator="com.norsalor.bridgegate.web4.util.RestoreDecorator" requestURI="">
    <display:column property="checkbox" title=""/>
    <display:column property="fileName" title="File"/>
    <display:column property="fileDate" title="Date"/>
    <display:column property="fileLocation" title="Location"/>
    <display:column property="status" title="Status"/>
    <display:column property="details" title=""/>
  </display:table>
  <p><button type="submit">Restore</button></p>
</form>
