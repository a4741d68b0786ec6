<%-- the cloud users' login page: the console's login page, whose forms post back to /auth_cloud --%>
<%@ include file="/WEB-INF/pages/auth_bridgegate/login.jsp" %>
