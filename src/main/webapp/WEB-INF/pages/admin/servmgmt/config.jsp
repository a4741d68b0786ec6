<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the configuration files of the servers: DOWNLOADABLEFILESLIST (FileProperties), each with its download link (SrvrCnfgFileDownloadDecorator.getAction) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<display:table name="DOWNLOADABLEFILESLIST" id="file" class="list" requestURI="" decorator="com.norsalor.bridgegate.web4.util.SrvrCnfgFileDownloadDecorator">
  <display:column property="ipAddress" title="Server"/>
  <display:column property="fileName" title="File"/>
  <display:column property="fileSize" title="Size"/>
  <display:column property="fileTime" title="Changed"/>
  <display:column property="action" title=""/>
</display:table>
<%-- a row's Edit link (fileContentClass) shows the file (configfilecontents) in this form, which saves it (configsavefilecontents) --%>
<form id="configFileForm" method="post" action="${ctx}/bridgegate/admin/servmgmt/clstr/configsavefilecontents" style="display:none">
  <input type="hidden" name="fileName"><input type="hidden" name="ipAddress">
  <textarea name="data" rows="20" cols="120"></textarea>
  <button type="submit">Save</button>
</form>
<script>
document.querySelectorAll('a.fileContentClass').forEach(function (a) {
  a.onclick = function () {
    var cells = a.closest('tr').cells, f = document.getElementById('configFileForm'), e = f.elements;
    e['ipAddress'].value = cells[0].textContent; e['fileName'].value = cells[1].textContent;
    fetch('${ctx}/bridgegate/admin/servmgmt/clstr/configfilecontents', {method: 'POST', credentials: 'same-origin',
        body: new URLSearchParams({data: e['fileName'].value, ipAddress: e['ipAddress'].value})})
      .then(function (r) { return r.json(); }).then(function (m) { e['data'].value = m.fileContents; f.style.display = ''; });
  };
});
</script>
