<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- trading partners of the account: TRADE_PARTNER_VALS (TradingPartnerInfo), the keys TRADE_PARTNER_KEYS --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="get" action="${ctx}/bridgegate/admin/repomgmt/tpform">
  <label>Search <input type="text" name="search" value="<c:out value='${param.search}'/>"></label>
  <button type="submit">Find</button>
</form>
<form id="tpForm" method="post" action="${ctx}/bridgegate/admin/repomgmt/tpform/tpsubmit">
  <display:table name="TRADE_PARTNER_VALS" id="tp" class="list" decorator="com.norsalor.bridgegate.web4.util.TradingPartnerDecorator" requestURI="">
    <display:column property="checkbox" title=""/>
    <display:column property="tradingId" title="Trading partner"/>
    <display:column property="fieldKey" title="Key"/>
    <display:column property="fieldValue" title="Value"/>
  </display:table>
</form>
