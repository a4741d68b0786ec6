<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- one waiting file of a service: FILE --%>
<pre><c:out value="${FILE}"/></pre>
