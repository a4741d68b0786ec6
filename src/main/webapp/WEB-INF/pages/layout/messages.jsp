<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The messages for the user: those left in the session (MSG_PROBLEM, MSG_INFORM), the
     message holder (msger) and the form's errors; each is shown once. --%>
<%
    javax.servlet.http.HttpSession s = request.getSession(false);
    if (s != null) {
        request.setAttribute("msgProblem", s.getAttribute("MSG_PROBLEM"));
        request.setAttribute("msgInform", s.getAttribute("MSG_INFORM"));
        s.removeAttribute("MSG_PROBLEM");
        s.removeAttribute("MSG_INFORM");
    }
    org.springframework.web.context.WebApplicationContext wac =
            org.springframework.web.context.support.WebApplicationContextUtils.getWebApplicationContext(application);
    Object holder = (wac != null && wac.containsBean("msger")) ? wac.getBean("msger") : null;
    if (holder instanceof com.norsalor.bridgegate.web4.handler.Msger) {
        com.norsalor.bridgegate.web4.handler.Msger m = (com.norsalor.bridgegate.web4.handler.Msger) holder;
        if (m.problems != null) { request.setAttribute("msgerProblems", new java.util.ArrayList<String>(m.problems)); m.problems.clear(); }
        if (m.warnings != null) { request.setAttribute("msgerWarnings", new java.util.ArrayList<String>(m.warnings)); m.warnings.clear(); }
        if (m.informatives != null) { request.setAttribute("msgerInfos", new java.util.ArrayList<String>(m.informatives)); m.informatives.clear(); }
    }
%>
<c:set var="bindingResult" value="${requestScope['org.springframework.validation.BindingResult.command']}"/>
<div class="messages">
  <c:if test="${not empty msgProblem}"><div class="problem" id="msgProblem"><c:out value="${msgProblem}"/></div></c:if>
  <c:if test="${not empty msgInform}"><div class="inform" id="msgInform"><c:out value="${msgInform}"/></div></c:if>
  <c:forEach var="m" items="${msgerProblems}"><div class="problem"><c:out value="${m}"/></div></c:forEach>
  <c:forEach var="m" items="${msgerWarnings}"><div class="warning"><c:out value="${m}"/></div></c:forEach>
  <c:forEach var="m" items="${msgerInfos}"><div class="inform"><c:out value="${m}"/></div></c:forEach>
  <c:if test="${bindingResult != null}">
    <c:forEach var="e" items="${bindingResult.allErrors}"><div class="problem error"><c:out value="${e.defaultMessage}"/></div></c:forEach>
  </c:if>
</div>
