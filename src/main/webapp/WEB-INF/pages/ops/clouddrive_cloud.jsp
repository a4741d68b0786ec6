<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the cloud drive tab for the cloud user cloudUserName: the share links cloudLinks (CloudFileLink), a file's history
     (HISTORY, cloudFiles) or the folder dir's folders and files cloudFiles (CloudFileHistory) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<script>
function confirmFileDelete(id, url) { if (confirm('Delete this file?')) location.href = url; }
function confirmLinkDelete(id, url) { if (confirm('Delete this link?')) location.href = url; }
function showHideActivity(row, cls, icon) { var r = document.getElementById(row); r.style.display = r.style.display == 'none' ? '' : 'none'; }
</script>
<p><c:out value="${cloudUserName}"/>: <a href="${ctx}/bridgegate/ops/clouddrive/cloud">Files</a>
  | <a href="${ctx}/bridgegate/ops/clouddrive/cloud/sharedlinks">Shared links</a></p>
<c:choose>
  <c:when test="${cloudLinks != null}">
    <display:table name="cloudLinks" id="link" class="list" decorator="com.norsalor.bridgegate.web4.util.CloudFileShareLinkDecorator" requestURI="">
      <display:column property="fileName" title="File"/>
      <display:column property="shortDirectory" title="Folder"/>
      <display:column property="size" title="Size"/>
      <display:column property="createTimeFmtd" title="Shared"/>
      <display:column property="actionUser" title="Shared with"/>
      <display:column property="status" title="Status"/>
      <display:column property="sendLink" title=""/>
      <display:column property="deleteLink" title=""/>
    </display:table>
    <p><a href="${ctx}/bridgegate/ops/clouddrive/cloud/cleanuptask">Clean up downloaded links</a></p>
  </c:when>
  <c:when test="${HISTORY}">
    <display:table name="cloudFiles" id="file" class="list" decorator="com.norsalor.bridgegate.web4.util.CloudFileHistoryDecorator" requestURI="">
      <display:column property="name" title="File"/>
      <display:column property="shortDirectory" title="Folder"/>
      <display:column property="size" title="Size"/>
      <display:column property="createTimeFmtd" title="Created"/>
    </display:table>
  </c:when>
  <c:otherwise>
    <p><c:out value="${dir}"/></p>
    <display:table name="cloudFiles" id="file" class="list" decorator="com.norsalor.bridgegate.web4.util.CloudFileHistoryDecorator" requestURI="">
      <display:column property="checkbox" title=""/>
      <display:column property="fileName" title="Name"/>
      <display:column property="size" title="Size"/>
      <display:column property="createTimeFmtd" title="Created"/>
      <display:column property="status" title="Status"/>
      <display:column property="downloadLink" title=""/>
      <display:column property="sendLink" title=""/>
      <display:column property="deleteLink" title=""/>
    </display:table>
    <form id="createFolderForm" method="post" action="${ctx}/bridgegate/ops/clouddrive/cloud/createfolder">
      <input type="hidden" name="dir" value="<c:out value='${dir}'/>">
      <label>New folder <input type="text" name="FILE_NAME"></label>
      <button type="submit">Create folder</button>
    </form>
  </c:otherwise>
</c:choose>
