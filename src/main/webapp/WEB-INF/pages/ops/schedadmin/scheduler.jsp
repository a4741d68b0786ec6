<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the scheduler: SCHEDULER_ACTIVE --%>
<p id="schedulerStatus">The scheduler is <c:out value="${SCHEDULER_ACTIVE ? 'running' : 'stopped'}"/>.</p>
