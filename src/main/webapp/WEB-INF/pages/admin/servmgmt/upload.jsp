<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- replaces the server keystore by an uploaded one --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="post" enctype="multipart/form-data" action="${ctx}/bridgegate/admin/servmgmt/clstr/uploadsubmit">
  <p><label>Keystore <input type="file" name="file"></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
  <p><button type="submit">Upload</button></p>
</form>
