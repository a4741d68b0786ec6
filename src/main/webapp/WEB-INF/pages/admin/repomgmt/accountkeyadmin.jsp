<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- account keys: MODE EDIT changes ACCOUNTKEY/ACCOUNTVALUE (ACCOUNTFIELDID) of ACCOUNT_NAME; MODE NEW adds the rows newKeys
     to ACCOUNT_NAME or the choice ACCOUNTS; the tab lists the accounts' keys command.accountDataList (TradingPartnerInfo) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form id="accountKeyForm" method="post" action="${ctx}/bridgegate/admin/repomgmt/accountkeyadmin/save">
  <input type="hidden" name="MODE" value="<c:out value='${MODE}'/>">
  <c:choose>
    <c:when test="${MODE == 'EDIT'}">
      <input type="hidden" name="ACCOUNTFIELDID" value="<c:out value='${ACCOUNTFIELDID}'/>">
      <input type="hidden" name="ACCOUNT_NAME" value="<c:out value='${ACCOUNT_NAME}'/>">
      <label>Account <c:out value="${ACCOUNT_NAME}"/></label>
      <label>Key <input type="text" name="ACCOUNTKEY" value="<c:out value='${ACCOUNTKEY}'/>"></label>
      <label>Value <input type="text" name="ACCOUNTVALUE" value="<c:out value='${ACCOUNTVALUE}'/>"></label>
    </c:when>
    <c:otherwise>
      <c:choose>
        <c:when test="${not empty ACCOUNTS}">
          <label>Account <select name="accountOptions">
            <c:forEach var="e" items="${ACCOUNTS}"><option value="<c:out value='${e.key}'/>"><c:out value="${e.value}"/></option></c:forEach>
          </select></label>
        </c:when>
        <c:otherwise><input type="hidden" name="ACCOUNT_NAME" value="<c:out value='${ACCOUNT_NAME}'/>"></c:otherwise>
      </c:choose>
      <display:table name="newKeys" id="table0" class="list" decorator="com.norsalor.bridgegate.web4.util.AccountKeyDecorator" requestURI="">
        <display:column property="newAccountKey" title="Key"/>
        <display:column property="newAccountValue" title="Value"/>
        <display:column property="delNewAccountKeyLink" title=""/>
      </display:table>
    </c:otherwise>
  </c:choose>
  <button type="submit">Save</button>
</form>
<display:table name="command.accountDataList" id="accountKey" class="list" decorator="com.norsalor.bridgegate.web4.util.AccountKeyDecorator" requestURI="">
  <display:column property="checkbox" title=""/>
  <display:column property="accountName" title="Account"/>
  <display:column property="accountKey" title="Key"/>
  <display:column property="accountValue" title="Value"/>
  <display:column property="action" title=""/>
  <display:column property="delAccountKeyLink" title=""/>
</display:table>
