<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- adds a certificate, a PEM or PKCS#12 file, or a keystore to the server keystore --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="post" enctype="multipart/form-data" action="${ctx}/bridgegate/admin/servmgmt/clstr/addsubmit">
  <p><label>Alias <input type="text" name="keyAlias"></label></p>
  <p><label>Format <select name="cert">
    <option value="base64">Certificate (.cer, .pem)</option><option value="base">PKCS#12 with key</option>
    <option value="p12">PKCS#12 / PFX</option><option value="jks">Java keystore</option><option value="der">DER certificate</option>
  </select></label></p>
  <p><label>File <input type="file" name="file"></label></p>
  <p><label>Password <input type="password" name="password"></label></p>
  <p><button type="submit">Add</button></p>
</form>
