<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- dashboard home: dashActive marks the dashboard tab --%>
<div id="dashboard" class="${dashActive ? 'active' : ''}">
  <h2>Dashboard</h2>
</div>
