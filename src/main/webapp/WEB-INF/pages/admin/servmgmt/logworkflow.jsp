<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- workflow logging: WORKFLOW_LOGGERS (maps) with their level links --%>
<display:table name="WORKFLOW_LOGGERS" id="wflogger" class="list" decorator="com.norsalor.bridgegate.web4.util.SrvrLogWorkflowPropertiesListDecorator" requestURI="">
  <display:column property="customLoggerKey" title="Workflow logger"/>
  <display:column property="customLoggerLevel" title="Level"/>
  <display:column property="customLoggerActions" title=""/>
</display:table>
