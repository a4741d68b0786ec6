<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- creates a new Java keystore with a key pair and its self-signed certificate (CreateJKSData) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="post" action="${ctx}/bridgegate/admin/servmgmt/clstr/createsubmit">
  <p><label>New keystore file <input type="text" name="newFilePath" value="<c:out value='${JKS_PATH}'/>"></label></p>
  <p><label>Keystore password <input type="password" name="keystorePassword"></label></p>
  <p><label>Key alias <input type="text" name="keyAlias"></label></p>
  <p><label>Key password <input type="password" name="keyPassword"></label></p>
  <p><label>Distinguished name <input type="text" name="distinguishedName" placeholder="CN=host, O=Organization, C=US"></label></p>
  <p><label>Valid days <input type="text" name="validityDays" value="365"></label></p>
  <p><button type="submit">Create</button></p>
</form>
