package com.norsalor.bridgegate.importUtils.dr.hl7;

import com.norsalor.bridgegate.importUtils.dr.DocRepDatabase;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads one version of the HL7 repository: its segments, message types, message structures, data
 * types and the components of composite data types. A repository that cannot be read gives empty
 * lists (the problem is logged).
 */
public class HL7DocRepAccessor
{
 private final String version;

 public HL7DocRepAccessor(String version)
 {
  this.version = version;
 }

 public String getVersion()
 {
  return version;
 }

 private interface Row<T>
 {
  T read(ResultSet rs) throws SQLException;
 }

 private <T> List<T> query(String sql, Row<T> row, String... params)
 {
  List<T> ret = new ArrayList<T>();
  try (Connection con = DocRepDatabase.connect(null, HL7DocRepFactory.SHIPPED); PreparedStatement ps = con.prepareStatement(sql))
  {
   ps.setString(1, version);
   for (int i = 0; i < params.length; i++)
    ps.setString(i + 2, params[i]);
   try (ResultSet rs = ps.executeQuery())
   {
    while (rs.next())
     ret.add(row.read(rs));
   }
  }
  catch (RepositoryException | SQLException e)
  {
   Log.error(HL7DocRepAccessor.class, "HL7 repository " + version + ": " + e.getMessage());
  }
  return ret;
 }

 public List<HL7MsgStructIdSegments> getAllAvailSegmentsNoGroups()
 {
  return query("SELECT SEGMENT_ID, NAME FROM HL7_SEGMENT WHERE HL7_VERSION = ? ORDER BY SEGMENT_ID",
    rs -> new HL7MsgStructIdSegments(rs.getString(1), rs.getString(2)));
 }

 public List<HL7MessageTypes> getMessageTypes()
 {
  return query("SELECT MESSAGE_TYPE, DESCRIPTION FROM HL7_MESSAGE_TYPE WHERE HL7_VERSION = ? ORDER BY MESSAGE_TYPE",
    rs -> new HL7MessageTypes(rs.getString(1), rs.getString(2)));
 }

 public List<HL7MsgStructIds> getMessageStructures()
 {
  return query("SELECT MESSAGE_STRUCTURE, DESCRIPTION FROM HL7_MSG_STRUCT WHERE HL7_VERSION = ? ORDER BY MESSAGE_STRUCTURE",
    rs -> new HL7MsgStructIds(rs.getString(1), rs.getString(2)));
 }

 /** The message structures of each message type (ADT_A01 under ADT), by type. */
 public Map<String,List<HL7MsgStructIds>> buildMsgTypeImportTree(List<HL7MessageTypes> types, List<HL7MsgStructIds> ids)
 {
  Map<String,List<HL7MsgStructIds>> tree = new TreeMap<String,List<HL7MsgStructIds>>();
  for (HL7MessageTypes t : types)
  {
   List<HL7MsgStructIds> list = new ArrayList<HL7MsgStructIds>();
   for (HL7MsgStructIds id : ids)
    if (id.getMessageStructure().startsWith(t.getMessageType() + "_"))
     list.add(id);
   tree.put(t.getMessageType(), list);
  }
  return tree;
 }

 public List<HL7DataTypes> getDataTypes()
 {
  return query("SELECT DATA_TYPE_CODE, DESCRIPTION FROM HL7_DATA_TYPE WHERE HL7_VERSION = ? ORDER BY DATA_TYPE_CODE",
    rs -> new HL7DataTypes(rs.getString(1), rs.getString(2)));
 }

 /** The components of a composite data type, in order, each with its own components. */
 public List<HL7DataStructureComponents> getFieldComponents(String dataType)
 {
  return getFieldComponents(dataType, 0);
 }

 private List<HL7DataStructureComponents> getFieldComponents(String dataType, int depth)
 {
  List<HL7DataStructureComponents> comps = query("SELECT C.SEQ_NO, C.COMPONENT_DATA_TYPE, C.DESCRIPTION, C.LENGTH, C.REQ_OPT FROM HL7_DATA_STRUCT_COMP C"
    + " WHERE C.HL7_VERSION = ? AND C.DATA_STRUCTURE = ? ORDER BY C.SEQ_NO",
    rs -> new HL7DataStructureComponents(rs.getInt(1), new HL7DataTypes(rs.getString(2), rs.getString(3)), rs.getInt(4), rs.getString(5)),
    dataType);
  if (depth < 3)
   for (HL7DataStructureComponents c : comps)
    if (!dataType.equals(c.getComponent().getDataTypeCode()))
     c.setSubComponents(getFieldComponents(c.getComponent().getDataTypeCode(), depth + 1));
  return comps;
 }

 /**
  * The segments of a message structure in order: segment id, group name (null outside a group),
  * R or O, Y when it repeats.
  */
 public List<String[]> getStructureSegments(String messageStructure)
 {
  return query("SELECT SEGMENT_ID, GROUP_NAME, REQ_OPT, REPEATING FROM HL7_MSG_STRUCT_SEG WHERE HL7_VERSION = ? AND MESSAGE_STRUCTURE = ? ORDER BY SEQ_NO",
    rs -> new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) }, messageStructure);
 }

 /**
  * The fields of a segment in order: sequence number, data type, description, length, Y when it
  * repeats.
  */
 public List<String[]> getSegmentFields(String segmentId)
 {
  return query("SELECT SEQ_NO, DATA_TYPE, DESCRIPTION, LENGTH, REPEATING FROM HL7_SEGMENT_FIELD WHERE HL7_VERSION = ? AND SEGMENT_ID = ? ORDER BY SEQ_NO",
    rs -> new String[] { "" + rs.getInt(1), rs.getString(2), rs.getString(3), "" + rs.getInt(4), rs.getString(5) }, segmentId);
 }

 /** The data type itself as an element (position 0), or null when the version lacks it. */
 public HL7DataStructureComponents getDataElement(String dataType)
 {
  List<HL7DataStructureComponents> l = query("SELECT DATA_TYPE_CODE, DESCRIPTION, LENGTH FROM HL7_DATA_TYPE WHERE HL7_VERSION = ? AND DATA_TYPE_CODE = ?",
    rs -> new HL7DataStructureComponents(0, new HL7DataTypes(rs.getString(1), rs.getString(2)), rs.getInt(3), "O"), dataType);
  return l.isEmpty() ? null : l.get(0);
 }
}
