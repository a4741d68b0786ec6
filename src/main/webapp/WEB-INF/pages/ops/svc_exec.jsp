<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- running a workflow on demand and the files waiting for its service: model.WORKFLOW_FILES --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="post" action="${ctx}/bridgegate/ops/proc/exec/trigger">
  <input type="hidden" name="ACCOUNT_NAME" value="<c:out value='${model.ACCOUNT_NAME}'/>"/>
  <label>Workflow group <input type="text" name="WORKFLOW_GROUP" value="<c:out value='${model.WORKFLOW_GROUP}'/>"/></label>
  <label>Workflow <input type="text" name="WORKFLOW_ITEM_NAME" value="<c:out value='${model.WORKFLOW_ITEM_NAME}'/>"/></label>
  <input type="hidden" name="ALL_OR_ONE" value="ALL"/>
  <table class="list">
    <tr><th></th><th>File</th><th>Size</th><th>Time</th></tr>
    <%-- WORKFLOW_FILES is the service's file list, or after a trigger the chosen names joined by "~" (a String) --%>
    <c:forEach var="f" items="${model.WORKFLOW_FILES['class'].simpleName == 'String' ? null : model.WORKFLOW_FILES}">
      <tr><td><input type="checkbox" name="WORKFLOW_FILES" value="<c:out value='${f.fileName}'/>"/></td><td><c:out value="${f.fileName}"/></td>
        <td><c:out value="${f.fileSize}"/></td><td><c:out value="${f.fileTime}"/></td></tr>
    </c:forEach>
  </table>
  <button type="submit" name="processFiles" value="true">Process</button>
  <button type="submit" name="deleteFiles" value="true">Delete</button>
</form>
