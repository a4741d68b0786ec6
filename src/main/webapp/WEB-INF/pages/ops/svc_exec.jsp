<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- running a workflow on demand and the files waiting for its service: model.WORKFLOW_FILES --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<%-- the trigger reads the group as "account/group" and the workflow as "account/group/workflow"; a file listing (MODE svcfile) leaves their plain names --%>
<c:set var="wfg" value="${model.WORKFLOW_GROUP}"/><c:set var="wfi" value="${model.WORKFLOW_ITEM_NAME}"/>
<c:if test="${model.ALL_OR_ONE == 'svcfile' and not empty wfg and not empty wfi}"><c:set var="wfi" value="${model.ACCOUNT_NAME}/${wfg}/${wfi}"/><c:set var="wfg" value="${model.ACCOUNT_NAME}/${wfg}"/></c:if>
<form method="post" action="${ctx}/bridgegate/ops/proc/exec/trigger">
  <input type="hidden" name="ACCOUNT_NAME" value="<c:out value='${model.ACCOUNT_NAME}'/>"/>
  <label>Workflow group <input type="text" name="WORKFLOW_GROUP" list="wfGroups" value="<c:out value='${wfg}'/>"/></label>
  <datalist id="wfGroups"><c:forEach var="g" items="${model.WORKFLOW_GROUPS}"><option value="<c:out value='${g.key}'/>" label="<c:out value='${g.value}'/>"/></c:forEach></datalist>
  <label>Workflow <input type="text" name="WORKFLOW_ITEM_NAME" value="<c:out value='${wfi}'/>"/></label>
  <input type="hidden" name="ALL_OR_ONE" value="ALL"/>
  <table class="list">
    <tr><th></th><th>File</th><th>Size</th><th>Time</th></tr>
    <%-- WORKFLOW_FILES is the service's file list after a file listing (MODE svcfile), else the chosen names joined by "~" (a String) --%>
    <c:forEach var="f" items="${model.ALL_OR_ONE == 'svcfile' ? model.WORKFLOW_FILES : null}">
      <tr><td><input type="checkbox" name="WORKFLOW_FILES" value="<c:out value='${f.fileName}'/>"/></td><td><c:out value="${f.fileName}"/></td>
        <td><c:out value="${f.fileSize}"/></td><td><c:out value="${f.fileTime}"/></td></tr>
    </c:forEach>
  </table>
  <button type="submit" name="processFiles" value="true">Process</button>
  <button type="submit" name="deleteFiles" value="true">Delete</button>
</form>
