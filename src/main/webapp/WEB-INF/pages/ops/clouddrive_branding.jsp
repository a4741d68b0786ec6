<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the custom branding of the cloud pages and share links: command (SaveBrand) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="brandingForm" method="post" action="${ctx}/bridgegate/ops/clouddrive/branding">
  <label>Address of the cloud pages <input type="text" name="URL" value="<c:out value='${command.URL}'/>"></label>
  <label>Logo <input type="text" name="imageURL" value="<c:out value='${command.imageURL}'/>"></label>
  <label>Default message <textarea name="defaultMessage"><c:out value="${command.defaultMessage}"/></textarea></label>
  <label>Share from e-mail <input type="text" name="shareFromEmail" value="<c:out value='${command.shareFromEmail}'/>"></label>
  <label><input type="checkbox" name="usePortalUserEmail" value="true" ${command.usePortalUserEmail ? 'checked' : ''}> Share from the user's e-mail</label>
  <label>Left header font colour <input type="text" name="headerLeftFontColor" value="<c:out value='${command.headerLeftFontColor}'/>"></label>
  <label>Left header background <input type="text" name="headerLeftBGColor" value="<c:out value='${command.headerLeftBGColor}'/>"></label>
  <label>Top header font colour <input type="text" name="headerTopFontColor" value="<c:out value='${command.headerTopFontColor}'/>"></label>
  <label>Top header background <input type="text" name="headerTopBGColor" value="<c:out value='${command.headerTopBGColor}'/>"></label>
  <button type="submit">Save</button>
</form>
