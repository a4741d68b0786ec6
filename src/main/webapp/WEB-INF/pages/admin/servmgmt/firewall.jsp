<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the firewall rules: FIREWALL_RULES (FirewallRule), the filters FWRF_IPADDRESSES, FWRF_PORTS, FWRF_LIMIT; a new rule (MODE SAVENEW) --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p><a href="${ctx}/bridgegate/admin/servmgmt/firewall/edit/log">Firewall log</a></p>
<form method="get" action="${ctx}/bridgegate/admin/servmgmt/firewall">
  <select name="FWRF_IP"><option value="SELECT">All addresses</option>
    <c:forEach var="e" items="${FWRF_IPADDRESSES}"><option value="<c:out value='${e.key}'/>" <c:if test="${e.key == FWRF_IP}">selected</c:if>><c:out value="${e.value}"/></option></c:forEach></select>
  <select name="FWRF_PORT"><option value="SELECT">All ports</option>
    <c:forEach var="e" items="${FWRF_PORTS}"><option value="<c:out value='${e.key}'/>" <c:if test="${e.key == FWRF_PORT}">selected</c:if>><c:out value="${e.value}"/></option></c:forEach></select>
  <label>Limit <input type="text" name="FWRF_LIMIT" value="<c:out value='${FWRF_LIMIT}'/>"></label>
  <button type="submit">Filter</button>
</form>
<form id="accountKeyForm" method="post" action="${ctx}/bridgegate/admin/servmgmt/firewall/edit">
  <display:table name="FIREWALL_RULES" id="rule" class="list" decorator="com.norsalor.bridgegate.web4.util.FirewallRulesListDecorator" requestURI="">
    <display:column property="ipaddress" title="Address"/>
    <display:column property="port" title="Port"/>
    <display:column property="protocol" title="Protocol"/>
    <display:column property="description" title="Description"/>
    <display:column property="tag" title="Tag"/>
    <display:column property="lastModifiedByUser" title="Changed by"/>
    <display:column property="action" title=""/>
  </display:table>
</form>
<%-- a rule's Modify link (FirewallRulesListDecorator) calls openModify, which fills this form (MODE SAVE) --%>
<form id="modifyRuleForm" method="post" action="${ctx}/bridgegate/admin/servmgmt/firewall/edit" style="display:none">
  <input type="hidden" name="MODE" value="SAVE">
  <input type="hidden" name="id">
  <label>Address <input type="text" name="hostip"></label>
  <label>Port <input type="text" name="port"></label>
  <label>Protocol <input type="text" name="protocol"></label>
  <label>Description <input type="text" name="description"></label>
  <label>Tag <input type="text" name="tag"></label>
  <button type="submit">Save rule</button>
</form>
<script>function openModify(id, ip, port, protocol, description, tag, ts) {
  var f = document.getElementById('modifyRuleForm'), e = f.elements;
  e['id'].value = id; e['hostip'].value = ip; e['port'].value = port; e['protocol'].value = protocol; e['description'].value = description; e['tag'].value = tag;
  f.style.display = '';
}</script>
<form id="newRuleForm" method="post" action="${ctx}/bridgegate/admin/servmgmt/firewall/edit">
  <input type="hidden" name="MODE" value="SAVENEW">
  <label>Address <input type="text" name="fwr_hostip_0"></label>
  <label>Port <input type="text" name="fwr_port_0"></label>
  <label>Protocol <input type="text" name="fwr_protocol_0"></label>
  <label>Description <input type="text" name="fwr_descr_0"></label>
  <label>Tag <input type="text" name="fwr_tag_0"></label>
  <button type="submit">Add rule</button>
</form>
