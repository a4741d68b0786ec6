<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- workflow logging: WORKFLOW_LOGGERS (maps) with their level links --%>
<%-- the loggers of one workflow (WORKFLOW_, the end of the logger's name) --%>
<form id="wfLoggerFilter" method="get" action="${pageContext.request.contextPath}/bridgegate/admin/servmgmt/clstr/logworkflow">
  <input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>"/>
  Workflow: <input type="text" name="WORKFLOW_" value="<c:out value='${workflow}'/>"/> <input type="submit" value="Show"/>
</form>
<display:table name="WORKFLOW_LOGGERS" id="wflogger" class="list" decorator="com.norsalor.bridgegate.web4.util.SrvrLogWorkflowPropertiesListDecorator" requestURI="">
  <display:column property="customLoggerKey" title="Workflow logger"/>
  <display:column property="customLoggerLevel" title="Level"/>
  <display:column property="customLoggerActions" title=""/>
</display:table>
