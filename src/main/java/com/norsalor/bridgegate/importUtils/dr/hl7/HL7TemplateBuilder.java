package com.norsalor.bridgegate.importUtils.dr.hl7;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.InputTemplateJSONParser;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds HL7 templates of a message structure of a version from the HL7 document repository. Each
 * segment is a record (inbound, told apart by its segment id in field 1) or a loop writing the
 * segment id first (outbound); the segments of a group go under its first segment, a repeating
 * segment or group is REPEATING (MULTI). Fields are named segment id and sequence (PID05); MSH-1
 * (the field separator) is the delimiter itself. A composite field whose data type the repository
 * describes is a field group of its components (inbound). An acknowledgment (ACK) template can be
 * built for an inbound HL7 template: MSH answered with sender and receiver swapped and MSA
 * acknowledging its message control id.
 */
public class HL7TemplateBuilder
{
 private final String version;
 private final String messageStructure;
 private final HL7DocRepAccessor repository;
 private final List<String> warnings = new ArrayList<String>();
 private boolean ackCreated;

 public HL7TemplateBuilder(String version, String messageStructure) throws RepositoryException
 {
  this.version = version;
  this.messageStructure = messageStructure;
  this.repository = new HL7DocRepAccessor(version);
  if (repository.getStructureSegments(messageStructure).isEmpty())
   throw new RepositoryException("The HL7 repository " + version + " has no message structure " + messageStructure);
 }

 private static Map<String,Object> header(Map<String,Object> h)
 {
  h.put("FILETYPE", "HL7");
  h.put("DELIMITER", "|");
  h.put("GROUP_SEPARATOR", "^");
  h.put("REPETITION_DELIMITER", "~");
  h.put("SUBCOMPONENT_DELIMITER", "&");
  h.put("ESCAPE_CHARACTER", "\\");
  h.put("LINEDELIMITER", "CR");
  return h;
 }

 /** The inbound template of the message structure (saved under location/fileName when save). */
 public InboundTemplateMaintenance createInbound(String location, String fileName, boolean save) throws RepositoryException
 {
  InboundTemplateMaintenance itMaint = new InboundTemplateMaintenance();
  Map<String,Object> h = header(new HashMap<String,Object>());
  h.put("FILETYPE_VERSION", version);
  itMaint.setTemplateHeader(h);
  itMaint.setFileName(location + File.separator + fileName);
  ArrayList<Record> top = new ArrayList<Record>();
  Map<String,Record> groupHeads = new HashMap<String,Record>();
  for (String[] seg : repository.getStructureSegments(messageStructure))
  {
   Record head = (seg[1] == null) ? null : groupHeads.get(seg[1]);
   Record r = record(seg[0], head, "Y".equals(seg[3]));
   if (head == null)
   {
    r.setParentRecord(itMaint.getBody());
    top.add(r);
    if (seg[1] != null)
     groupHeads.put(seg[1], r);
   }
   else
    head.getRecordList().add(r);
  }
  itMaint.setRecordList(top);
  if (save && itMaint.saveTemplate() == null)
   throw new RepositoryException("The template " + fileName + " cannot be saved");
  return itMaint;
 }

 private Record record(String segId, Record parent, boolean repeating)
 {
  HashMap<String,String> attribs = new HashMap<String,String>();
  attribs.put("TYPE", segId);
  attribs.put("SEGMENT_ID", segId);
  if (repeating)
   attribs.put("REPEATING", "TRUE");
  Record r = new Record(attribs);
  r.setName(segId);
  r.setParent((parent == null) ? "NONE" : parent.getRecordType());
  r.setParentRecord(parent);
  HashMap<String,String> ca = new HashMap<String,String>();
  ca.put("FIELDNUM", "1");
  ca.put("COMPARE", "EQ");
  ca.put("VALUE", segId);
  ca.put("RECORD_TYPE", segId);
  r.getRecordMappingsForGUI().add(new Condition(ca));
  Map<String,String> sa = new HashMap<String,String>();
  sa.put("MAPNAME", segId + "00");
  sa.put("DESCRIPTION", "Segment ID");
  r.getFieldList().add(new Field(sa));
  List<String[]> fields = repository.getSegmentFields(segId);
  if (fields.isEmpty())
   warnings.add("The HL7 repository " + version + " has no fields for segment " + segId);
  for (String[] f : fields)
  {
   if ("MSH".equals(segId) && "1".equals(f[0]))
    continue;
   String name = segId + (f[0].length() < 2 ? "0" : "") + f[0];
   List<HL7DataStructureComponents> comps = repository.getFieldComponents(f[1]);
   if (comps.isEmpty())
   {
    Field field = new Field(fieldAttribs(name, f));
    field.setParentRecord(r);
    r.getFieldList().add(field);
    continue;
   }
   FieldGroup fg = new FieldGroup();
   HashMap<String,String> ga = new HashMap<String,String>();
   ga.put("TYPE", name);
   ga.put("DESCRIPTION", f[2]);
   if ("Y".equals(f[4]))
    ga.put("REPEATING", "TRUE");
   fg.setAttribs(ga);
   fg.setName(name);
   fg.setComponentType(f[1]);
   fg.setParent(segId);
   fg.setParentRecord(r);
   for (HL7DataStructureComponents c : comps)
   {
    Map<String,String> fa = new HashMap<String,String>();
    fa.put("MAPNAME", name + "_" + c.getSeqNo());
    fa.put("DESCRIPTION", c.getComponent().getDescription());
    Field cf = new Field(fa);
    cf.setParentRecord(fg);
    fg.getFieldList().add(cf);
   }
   r.getFieldList().add(fg);
  }
  return r;
 }

 private static Map<String,String> fieldAttribs(String name, String[] f)
 {
  Map<String,String> fa = new HashMap<String,String>();
  fa.put("MAPNAME", name);
  fa.put("DESCRIPTION", f[2]);
  if ("Y".equals(f[4]))
   fa.put("REPEATING", "TRUE");
  return fa;
 }

 /** The outbound template of the message structure (saved under location/fileName when save). */
 public OutboundTemplateMaintenance createOutbound(String location, String fileName, boolean save) throws RepositoryException
 {
  OutboundTemplateMaintenance otMaint = outbound(location, fileName);
  Loop body = otMaint.getBody();
  Map<String,Loop> groupHeads = new HashMap<String,Loop>();
  for (String[] seg : repository.getStructureSegments(messageStructure))
  {
   Loop head = (seg[1] == null) ? null : groupHeads.get(seg[1]);
   Loop l = loop(seg[0], "Y".equals(seg[3]), null);
   ((head == null) ? body : head).getFieldList().add(l);
   if (head == null && seg[1] != null)
    groupHeads.put(seg[1], l);
  }
  if (save && otMaint.saveTemplate() == null)
   throw new RepositoryException("The template " + fileName + " cannot be saved");
  return otMaint;
 }

 private OutboundTemplateMaintenance outbound(String location, String fileName)
 {
  OutboundTemplateMaintenance otMaint = new OutboundTemplateMaintenance();
  HashMap<String,Object> h = new HashMap<String,Object>();
  header(h);
  h.put("FILETYPE_VERSION", version);
  otMaint.setTemplateHeader(h);
  otMaint.setFileName(location + File.separator + fileName);
  Map<String,String> ba = new HashMap<String,String>();
  ba.put("DESCRIPTION", "BODY");
  otMaint.setBody(new Loop(ba));
  return otMaint;
 }

 /**
  * A loop writing a segment: its id, then its fields (MSH-2 the encoding characters); mappings
  * gives a field's inbound map name of the record type MSH by its name.
  */
 private Loop loop(String segId, boolean repeating, Map<String,String> mappings)
 {
  Map<String,String> la = new HashMap<String,String>();
  la.put("TYPE", segId);
  la.put("SEGMENT_ID", segId);
  la.put("DESCRIPTION", segId);
  la.put("LOOP", repeating ? "MULTI" : "SINGLE");
  Loop loop = new Loop(la);
  loop.getFieldList().add(constant(segId, segId));
  List<String[]> fields = repository.getSegmentFields(segId);
  if (fields.isEmpty())
   warnings.add("The HL7 repository " + version + " has no fields for segment " + segId);
  for (String[] f : fields)
  {
   String name = segId + (f[0].length() < 2 ? "0" : "") + f[0];
   if ("MSH".equals(segId) && "1".equals(f[0]))
    continue;
   if ("MSH".equals(segId) && "2".equals(f[0]))
   {
    loop.getFieldList().add(constant(name, "^~\\&"));
    continue;
   }
   Map<String,String> fa = new HashMap<String,String>();
   fa.put("NAME", name);
   fa.put("DESCRIPTION", f[2]);
   if (mappings != null && mappings.containsKey(name))
   {
    String m = mappings.get(name);
    if (m.startsWith("="))
    {
     loop.getFieldList().add(constant(name, m.substring(1)));
     continue;
    }
    fa.put("MAPNAME", m);
    fa.put("RECORD_TYPE", "MSH");
   }
   loop.getFieldList().add(new Field(fa));
  }
  return loop;
 }

 private static Field constant(String name, String value)
 {
  Map<String,String> fa = new HashMap<String,String>();
  fa.put("NAME", name);
  fa.put("FIELDTYPE", "CONSTANT");
  fa.put("VALUE", value);
  return new Field(fa);
 }

 /**
  * The ACK template answering the inbound template inFileLocation/inFileName (an absolute location): MSH with sending and
  * receiving application and facility swapped, the inbound message's processing and version id,
  * message type ACK; MSA with code AA and the inbound message control id. Not created
  * (isAckCreated false) when the inbound template cannot be read or has no MSH record.
  */
 public OutboundTemplateMaintenance createACKForInbound(String xmlFileLocation, String ackFileName, String inFileLocation, String inFileName, boolean save) throws RepositoryException
 {
  ackCreated = false;
  HashMap inHeader = new HashMap();
  Record inBody = new Record();
  String inTemplate = inFileLocation + "/" + inFileName;
  boolean read = new InputTemplateJSONParser().readTemplateFromAbsoluteLocation(inBody, inHeader, inTemplate, new HashMap(), new HashMap(), false);
  OutboundTemplateMaintenance otMaint = outbound(xmlFileLocation, ackFileName + ".json");
  if (!read || inBody.getRecordByType("MSH") == null)
  {
   warnings.add("The inbound template " + inTemplate + " is no HL7 template with an MSH segment");
   return otMaint;
  }
  Map<String,String> msh = new HashMap<String,String>();
  msh.put("MSH03", "MSH05");
  msh.put("MSH04", "MSH06");
  msh.put("MSH05", "MSH03");
  msh.put("MSH06", "MSH04");
  msh.put("MSH09", "=ACK");
  msh.put("MSH10", "MSH10");
  msh.put("MSH11", "MSH11");
  msh.put("MSH12", "MSH12");
  otMaint.getBody().getFieldList().add(loop("MSH", false, msh));
  Map<String,String> msa = new HashMap<String,String>();
  msa.put("MSA01", "=AA");
  msa.put("MSA02", "MSH10");
  Loop msaLoop = loop("MSA", false, msa);
  // the inbound message has no MSA: the acknowledgment is written for its MSH
  msaLoop.setLoopSourceName("MSH");
  otMaint.getBody().getFieldList().add(msaLoop);
  if (save && otMaint.saveTemplate() == null)
   throw new RepositoryException("The template " + ackFileName + " cannot be saved");
  ackCreated = true;
  return otMaint;
 }

 public boolean isAckCreated()
 {
  return ackCreated;
 }

 public List<String> getWarnings()
 {
  return warnings;
 }
}
