<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- the users' interactions found (userInteractions, UserEvent) --%>
<display:table name="userInteractions" id="event" class="list" decorator="com.norsalor.bridgegate.web4.util.UserEventDecorator" requestURI="">
  <display:column property="sentDate" title="Date"/>
  <display:column property="user" title="User"/>
  <display:column property="account" title="Account"/>
  <display:column property="type" title="Type"/>
  <display:column property="description" title="Description"/>
</display:table>
