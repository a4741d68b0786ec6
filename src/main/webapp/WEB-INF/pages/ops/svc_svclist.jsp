<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- services (or on-demand workflows) of the accounts: model.wfsSvcList (workflow view) or the workflows of model.adaptsSvcList's
     groups (adapter view), each workflow with its service (getService(): wf.service is its boolean isService) and last runs --%>
<c:set var="wfs" value="${model.wfsSvcList != null ? model.wfsSvcList : model.adaptsSvcList.stream().flatMap(ab -> ab.wfGroups.stream()).flatMap(g -> g.workFlowMap.values().stream()).toList()}"/>
<%-- the services list switches each service on or off (BGServicesDecorator's link); the on-demand workflows (MODE AJAX) are listed without it --%>
<display:table name="${wfs}" id="wf" class="list" decorator="com.norsalor.bridgegate.web4.util.BGServicesDecorator" requestURI="">
  <display:column title="Account"><c:out value="${wf.accountName}"/></display:column>
  <display:column title="Workflow group"><c:out value="${wf.workflowGroupName}"/></display:column>
  <display:column title="Workflow"><c:out value="${wf.name}"/></display:column>
  <display:column title="Service"><c:out value="${wf.getService().name}"/></display:column>
  <display:column title="Adapter"><c:out value="${wf.getService().adapterType}"/></display:column>
  <display:column title="Enabled"><c:out value="${wf.getService().enabled}"/></display:column>
  <display:column title="Remaining"><c:out value="${wf.getService().remainingCount}"/></display:column>
  <display:column title="Last status"><c:forEach var="log" items="${wf.getService().svcLogs}" end="0"><c:out value="${log.status}"/> <c:out value="${log.dateTimestamp}"/></c:forEach></display:column>
  <c:if test="${model.MODE != 'AJAX'}"><display:column property="action" title=""/></c:if>
</display:table>
