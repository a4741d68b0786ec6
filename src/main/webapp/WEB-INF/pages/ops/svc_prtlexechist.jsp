<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ page import="com.guhesan.querycrypt.QueryCrypt" %>
<%-- on-demand workflows: listPrtlExecHist fills the list only when asked with MODE=AJAX; then the rows are drawn as the
     services list draws them (svc_svclist.jsp), else the page loads itself again with an encrypted MODE=AJAX, keeping
     its view (RESTRICT_BY, GROUP_BY, UISTATE) --%>
<c:choose>
  <c:when test="${model.MODE == 'AJAX'}">
    <jsp:include page="/WEB-INF/pages/ops/svc_svclist.jsp"/>
  </c:when>
  <c:otherwise>
<%
	java.util.Map model = (java.util.Map) request.getAttribute("model");
	String query = "MODE=AJAX&RESTRICT_BY=" + model.get("restrictKey") + "&GROUP_BY=" + model.get("groupKey")
			+ (model.get("UISTATE") != null ? "&UISTATE=" + model.get("UISTATE") : "");
	pageContext.setAttribute("listQuery", QueryCrypt.encrypt(request, query));
%>
    <c:set var="listUrl" value="${pageContext.request.contextPath}/bridgegate/ops/proc/prtlexechistory?${listQuery}"/>
    <p><a id="prtlExecList" href="<c:out value='${listUrl}'/>">Show on-demand workflows</a></p>
    <script type="text/javascript">location.replace(document.getElementById('prtlExecList').href);</script>
  </c:otherwise>
</c:choose>
