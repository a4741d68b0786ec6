<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- BAM rules, one row per rule group with the workflows it monitors: bamRules; a rule is switched or deleted by operation and rule --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p><a href="${ctx}/bridgegate/dashboard/bam/rules/new">New rule</a></p>
<c:set var="shown" value=",${fn:join(paramValues.BAMFILTER, ',')},"/>
<%-- the rules of the ticked statuses (BAMFILTER; none ticked: all) and of a workflow (WORKFLOW_) --%>
<form id="bamRulesFilter" method="post" action="${ctx}/bridgegate/dashboard/bam/rules">
  <c:forTokens var="st" items="Active,InActive" delims=","><c:set var="tok" value=",${st},"/><input type="checkbox" name="BAMFILTER" value="${st}" <c:if test="${fn:contains(shown, tok)}">checked="checked"</c:if>/>${st} </c:forTokens>
  Workflow: <input type="text" name="WORKFLOW_" value="<c:out value='${WORKFLOW_ == "ALL" ? "" : WORKFLOW_}'/>"/>
  <input type="submit" value="Show"/>
</form>
<table class="list">
  <tr><th>Rule</th><th>Type</th><th>Account</th><th>Status</th><th>Workflows</th><th></th></tr>
  <c:forEach var="r" items="${bamRules}">
    <tr><td><c:out value="${r.name}"/></td><td><c:out value="${r.rule_type}"/></td><td><c:out value="${r.monitor_account}"/></td>
      <td><c:out value="${r.status}"/></td><td><c:forEach var="k" items="${r.workflows}"><c:out value="${k.keyString}"/> </c:forEach></td>
      <td><a href="${ctx}/bridgegate/dashboard/bam/rules/edit?rule=${r.id}">Edit</a>
        <a href="${ctx}/bridgegate/dashboard/bam/rules?operation=${r.status == 'Active' ? 'disableRule' : 'enableRule'}&amp;rule=${r.id}">${r.status == 'Active' ? 'Disable' : 'Enable'}</a>
        <a href="${ctx}/bridgegate/dashboard/bam/rules?operation=deleteRule&amp;rule=${r.id}" onclick="return confirm('Delete?')">Delete</a></td></tr>
  </c:forEach>
</table>
