<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- trading partners of the account (TRADE_PARTNER): the keys and values TRADE_PARTNER_VALS (TradingPartnerInfo) of the one chosen (selecteditem), the keys TRADE_PARTNER_KEYS --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="get" action="${ctx}/bridgegate/admin/repomgmt/tpform">
  <label>Trading partner <select name="selecteditem">
    <c:forEach var="t" items="${TRADE_PARTNER}"><option <c:if test="${t == selecteditem}">selected</c:if>><c:out value="${t}"/></option></c:forEach>
  </select></label>
  <button type="submit">Show</button>
</form>
<%-- the chosen partner's values saved by tpSubmit: mode submitKeyValueChanges, selectedTp, NEW_TP_KEY_VAL<row id> (the decorator's fieldValueInput) --%>
<form id="tpForm" method="post" action="${ctx}/bridgegate/admin/repomgmt/tpform/tpsubmit">
  <input type="hidden" name="mode" value="submitKeyValueChanges"/>
  <input type="hidden" name="selectedTp" value="<c:out value="${selecteditem}"/>"/>
  <display:table name="TRADE_PARTNER_VALS" id="tp" class="list" decorator="com.norsalor.bridgegate.web4.util.TradingPartnerDecorator" requestURI="">
    <display:column property="checkbox" title=""/>
    <display:column property="tradingPartnerId" title="Trading partner"/>
    <display:column property="tpiFieldKey" title="Key"/>
    <display:column property="fieldValueInput" title="Value"/>
  </display:table>
  <button type="submit">Save</button>
</form>
<%-- a new partner (tpSubmit mode createnewtp, its name usrInput), then shown chosen --%>
<form id="tpNew" method="post" action="${ctx}/bridgegate/admin/repomgmt/tpform/tpsubmit">
  <input type="hidden" name="mode" value="createnewtp"/>
  <label>New trading partner <input type="text" name="usrInput"/></label>
  <button type="submit">Create</button>
</form>
<%-- the chosen partner deleted (mode deletetp, selectedTp); the controller gives NA when none is chosen --%>
<c:if test="${not empty selecteditem and selecteditem != 'NA'}">
<form id="tpDelete" method="post" action="${ctx}/bridgegate/admin/repomgmt/tpform/tpsubmit" onsubmit="return confirm('Delete?')">
  <input type="hidden" name="mode" value="deletetp"/>
  <input type="hidden" name="selectedTp" value="<c:out value="${selecteditem}"/>"/>
  <button type="submit">Delete <c:out value="${selecteditem}"/></button>
</form>
</c:if>
<%-- a key added to or deleted from every partner of the account (mode createnewtpkey with usrInput, mode deletetpkey with selectedTpKey) --%>
<form id="tpKeyNew" method="post" action="${ctx}/bridgegate/admin/repomgmt/tpform/tpsubmit">
  <input type="hidden" name="mode" value="createnewtpkey"/>
  <label>New key <input type="text" name="usrInput"/></label>
  <button type="submit">Add key</button>
</form>
<form id="tpKeyDelete" method="post" action="${ctx}/bridgegate/admin/repomgmt/tpform/tpsubmit" onsubmit="return confirm('Delete?')">
  <input type="hidden" name="mode" value="deletetpkey"/>
  <label>Key <select name="selectedTpKey">
    <c:forEach var="k" items="${TRADE_PARTNER_KEYS}"><option><c:out value="${k.fieldKey}"/></option></c:forEach>
  </select></label>
  <button type="submit">Delete key</button>
</form>
