package com.norsalor.bridgegate.importUtils.dr.edi;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.importUtils.dr.DocRepDatabase;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one X12 document repository (tables DR_RELEASE, DR_MESSAGE, DR_SEGMENT, DR_CODE and
 * DR_REC_MAP_COND): the transaction sets of a release, the segment names, the code lists of data
 * elements and the record mapping conditions of segments.
 */
public class EDIDocRepAccessor
{
 private final String jdbcUrl;
 private final String shippedName;

 public EDIDocRepAccessor(String jdbcUrl, String shippedName)
 {
  this.jdbcUrl = jdbcUrl;
  this.shippedName = shippedName;
 }

 private Connection connect() throws RepositoryException
 {
  return DocRepDatabase.connect(jdbcUrl, shippedName);
 }

 /** The releases this repository holds. */
 public List<EDIRelease> getReleases() throws RepositoryException
 {
  List<EDIRelease> ret = new ArrayList<EDIRelease>();
  try (Connection con = connect();
    PreparedStatement ps = con.prepareStatement("SELECT RELEASE_UID, PARENT_DIR FROM DR_RELEASE ORDER BY PARENT_DIR, RELEASE_UID");
    ResultSet rs = ps.executeQuery())
  {
   while (rs.next())
    ret.add(new EDIRelease(rs.getString(1), rs.getString(2)));
  }
  catch (SQLException e)
  {
   throw new RepositoryException(e.getMessage(), e);
  }
  return ret;
 }

 /** True when the repository holds the release. */
 public boolean hasRelease(String releaseUID) throws RepositoryException
 {
  for (EDIRelease r : getReleases())
   if (r.getReleaseUID().equals(releaseUID))
    return true;
  return false;
 }

 /** Refuses a release the repository does not hold. */
 private void checkRelease(String releaseUID) throws RepositoryException
 {
  if (!hasRelease(releaseUID))
   throw new RepositoryException("No document repository for release " + releaseUID);
 }

 /** The transaction sets of a release, by id. */
 public List<EDIMessage> getMessages(String releaseUID) throws RepositoryException
 {
  checkRelease(releaseUID);
  List<EDIMessage> ret = new ArrayList<EDIMessage>();
  try (Connection con = connect();
    PreparedStatement ps = con.prepareStatement("SELECT TRX_SET_ID, NAME FROM DR_MESSAGE WHERE RELEASE_UID = ? ORDER BY TRX_SET_ID"))
  {
   ps.setString(1, releaseUID);
   try (ResultSet rs = ps.executeQuery())
   {
    while (rs.next())
     ret.add(new EDIMessage(releaseUID, rs.getString(1), rs.getString(2)));
   }
  }
  catch (SQLException e)
  {
   throw new RepositoryException(e.getMessage(), e);
  }
  return ret;
 }

 /** Segment id to segment name, over all releases. */
 public HashMap<String,String> getSegmentNames() throws RepositoryException
 {
  HashMap<String,String> ret = new HashMap<String,String>();
  try (Connection con = connect();
    PreparedStatement ps = con.prepareStatement("SELECT SEGMENT_ID, NAME FROM DR_SEGMENT ORDER BY RELEASE_UID");
    ResultSet rs = ps.executeQuery())
  {
   while (rs.next())
    ret.put(rs.getString(1), rs.getString(2));
  }
  catch (SQLException e)
  {
   throw new RepositoryException(e.getMessage(), e);
  }
  return ret;
 }

 /**
  * The codes of a data element in a release: the general ones and those of the transaction set;
  * the field's code list changes (CODELIST_ADD, CODELIST_REMOVE) applied.
  */
 public List<CodeListEntry> getCodeList(String dataElementID, String releaseUID, String txnSetId, Field field) throws RepositoryException
 {
  List<CodeListEntry> ret = queryCodes(dataElementID, releaseUID, txnSetId, null);
  if (field != null)
  {
   if (field.getCodeListDeletions() != null)
    for (Iterator<CodeListEntry> i = ret.iterator(); i.hasNext();)
     if (field.getCodeListDeletions().contains(i.next().getValue()))
      i.remove();
   if (field.getCodeListAdditions() != null)
    for (Object code : field.getCodeListAdditions().keySet())
     ret.add(new CodeListEntry(code.toString(), (String) field.getCodeListAdditions().get(code)));
  }
  return ret;
 }

 /**
  * The codes of a data element as used in one segment of a transaction set (codes bound to another
  * segment are left out).
  */
 public List<CodeListEntry> getCodeList(String dataElementID, String releaseUID, String txnSetId, String sequence,
   String parentPositionNumber, String parentName, String fieldName, String parentSegmentId, String fieldDesc,
   String fieldArea, String parentLoopId, String grandParentName, boolean isParentFieldGroup) throws RepositoryException
 {
  return queryCodes(dataElementID, releaseUID, txnSetId, parentSegmentId);
 }

 private List<CodeListEntry> queryCodes(String elementId, String releaseUID, String txnSetId, String segmentId) throws RepositoryException
 {
  checkRelease(releaseUID);
  List<CodeListEntry> ret = new ArrayList<CodeListEntry>();
  String sql = "SELECT CODE, DESCRIPTION FROM DR_CODE WHERE ELEMENT_ID = ? AND RELEASE_UID = ?"
    + " AND (TRX_SET_ID IS NULL OR TRX_SET_ID = ?) AND (SEGMENT_ID IS NULL OR SEGMENT_ID = ?) ORDER BY CODE";
  try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql))
  {
   ps.setString(1, elementId);
   ps.setString(2, releaseUID);
   ps.setString(3, txnSetId);
   ps.setString(4, segmentId);
   try (ResultSet rs = ps.executeQuery())
   {
    while (rs.next())
     ret.add(new CodeListEntry(rs.getString(1), rs.getString(2)));
   }
  }
  catch (SQLException e)
  {
   throw new RepositoryException(e.getMessage(), e);
  }
  return ret;
 }

 /**
  * The conditions that tell apart records of the same segment in a loop of a transaction set:
  * map name to its COMPARE and VALUE.
  */
 public Map<String,Map<String,String>> getSpecialRecMapConds(String releaseUID, String txnSetId, String loopId, String segId,
   String segNm, String posNo) throws RepositoryException
 {
  checkRelease(releaseUID);
  Map<String,Map<String,String>> ret = new LinkedHashMap<String,Map<String,String>>();
  String sql = "SELECT MAPNAME, COMPARE, VALUE FROM DR_REC_MAP_COND WHERE RELEASE_UID = ? AND TRX_SET_ID = ? AND SEGMENT_ID = ?"
    + " AND (LOOP_ID IS NULL OR LOOP_ID = ?) AND (POSITION IS NULL OR POSITION = ?) ORDER BY MAPNAME";
  try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql))
  {
   ps.setString(1, releaseUID);
   ps.setString(2, txnSetId);
   ps.setString(3, segId);
   ps.setString(4, loopId);
   ps.setString(5, posNo);
   try (ResultSet rs = ps.executeQuery())
   {
    while (rs.next())
    {
     Map<String,String> m = new HashMap<String,String>();
     m.put("COMPARE", rs.getString(2));
     m.put("VALUE", rs.getString(3));
     ret.put(rs.getString(1), m);
    }
   }
  }
  catch (SQLException e)
  {
   throw new RepositoryException(e.getMessage(), e);
  }
  return ret;
 }
}
