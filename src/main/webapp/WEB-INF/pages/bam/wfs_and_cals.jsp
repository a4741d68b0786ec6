<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the workflows and calendars a BAM rule of the chosen account can use: command (Rule) --%>
<select name="WORKFLOWS" multiple>
  <c:forEach var="wf" items="${command.wfsAvailList}">
    <option value="<c:out value='${wf.accountName}/${wf.workflowGroupName}/${wf.name}'/>"><c:out value="${wf.workflowGroupName}/${wf.name}"/></option>
  </c:forEach>
</select>
