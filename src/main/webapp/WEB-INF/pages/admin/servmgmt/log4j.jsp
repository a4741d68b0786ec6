<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- server logging: LOG4J_LOGGERS and LOG4J_APPENDERS (maps) with their level links --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<form method="get" action="${ctx}/bridgegate/admin/servmgmt/clstr/log4j">
  <input type="hidden" name="actionReq" value="filter">
  <input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>">
  <select name="logNameFilterType"><option>contains</option><option>startsWith</option><option>endsWith</option><option>equals</option></select>
  <input type="text" name="logNameFilter" value="<c:out value='${logNameFilter}'/>"> <button type="submit">Filter</button>
</form>
<display:table name="LOG4J_APPENDERS" id="appender" class="list" decorator="com.norsalor.bridgegate.web4.util.SrvrLogWorkflowPropertiesListDecorator" requestURI="">
  <display:column property="appenderName" title="Appender"/>
  <display:column property="appenderThreshold" title="Threshold"/>
  <display:column property="appenderActions" title=""/>
</display:table>
<display:table name="LOG4J_LOGGERS" id="logger" class="list" decorator="com.norsalor.bridgegate.web4.util.SrvrLogWorkflowPropertiesListDecorator" requestURI="">
  <display:column property="loggerName" title="Logger"/>
  <display:column property="loggerEffectiveLevel" title="Level"/>
  <display:column property="loggerActions" title=""/>
</display:table>
