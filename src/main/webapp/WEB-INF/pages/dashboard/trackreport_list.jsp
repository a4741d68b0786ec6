<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- tracking report rows of the selected report (selectedtrackingreport): model.trackingReports, model.TOTAL_RECORDS;
     a row's Resolve and Delete (TrackingReportDecorator's verifyRowAction) send rowMode, rowId and rowComment with the report --%>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<p><a id="chooseTrackingReport" href="${ctx}/bridgegate/dashboard/treports/trackreport/view">Choose a report</a></p>
<form id="trackReportFilter" method="post" action="${ctx}/bridgegate/dashboard/treports/trackreport/list">
  <input type="hidden" name="selectedtrackingreport" value="<c:out value='${param.selectedtrackingreport}'/>"/>
  <input type="hidden" name="rowMode"/><input type="hidden" name="rowId"/><input type="hidden" name="rowComment"/>
  <input type="submit" value="Refresh"/>
</form>
<script>
  function verifyRowAction(action, id) {
    var f = document.getElementById('trackReportFilter');
    if (action == 'comment') {
      var comment = prompt('Resolve: comment');
      if (comment == null) return;
      f.rowComment.value = comment;
      f.rowMode.value = 'ROW_ACTION_COMMENT';
    } else {
      if (!confirm('Delete this row?')) return;
      f.rowMode.value = 'ROW_ACTION_DEL';
    }
    f.rowId.value = id;
    f.submit();
  }
</script>
<p>Records: <span id="totalRecords"><c:out value="${model.TOTAL_RECORDS}"/></span></p>
<display:table name="${model.trackingReports}" id="row" class="list" pagesize="${model.PAGE_SIZE > 0 ? model.PAGE_SIZE : 50}"
    decorator="com.norsalor.bridgegate.web4.util.TrackingReportDecorator" requestURI="">
  <display:column property="name" title="Report"/>
  <display:column property="accountName" title="Account"/>
  <display:column property="bgTimestamp" title="Time"/>
  <display:column property="bgTrans" title="Transaction"/>
  <display:column property="ackBgId" title="Acknowledgement"/>
  <display:column property="action" title=""/>
</display:table>
