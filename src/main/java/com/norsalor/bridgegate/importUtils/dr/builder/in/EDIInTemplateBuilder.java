package com.norsalor.bridgegate.importUtils.dr.builder.in;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.SEFStructure;
import com.norsalor.bridgegate.importUtils.dr.sef.SEFDocRepAccessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.norsalor.bridgegate.importUtils.dr.builder.SEFStructure.id;
import static com.norsalor.bridgegate.importUtils.dr.builder.SEFStructure.references;

/**
 * Builds an X12 inbound template for one transaction set from its SEF description (a SEF file, SEF
 * data, or the SEF file of the release in the document repository folder). The records are the
 * envelope ISA > GS > (the set) , GE, IEA; in the set, ST holds the other segments; the first
 * segment of a loop holds the loop's other segments and loops (LOOP_ID the loop's id, REPEATING
 * when the loop or segment may occur more than once). Each element of a segment is a field named
 * segment id and position (BEG03), composites field groups of their components (C04001 of CUR05
 * becomes CUR05_01).
 */
public class EDIInTemplateBuilder extends ReportingInTemplateBuilder
{
 private final String ediSet;
 private final SEFDocRepAccessor sef;
 private final Set<String> usedTypes = new HashSet<String>();

 /** From SEF data. */
 public EDIInTemplateBuilder(BufferedReader sefData, String version, String ediSet) throws RepositoryException
 {
  this(version, ediSet, new SEFDocRepAccessor(sefData));
 }

 /** From the SEF file at the path. */
 public EDIInTemplateBuilder(String pathToSEF, String version, String ediSet) throws RepositoryException
 {
  this(version, ediSet, new SEFDocRepAccessor(pathToSEF));
 }

 /** From the SEF file of the release in the document repository folder that defines the set. */
 public EDIInTemplateBuilder(String releaseKey, String ediSet) throws RepositoryException
 {
  this(releaseKey, ediSet, SEFStructure.findRepositorySEF(releaseKey, ediSet, EDIInTemplateBuilder.class));
 }

 private EDIInTemplateBuilder(String version, String ediSet, SEFDocRepAccessor sef)
 {
  super(version, "EDI");
  this.ediSet = ediSet;
  this.sef = sef;
 }

 @Override
 public Map<String,Object> setTemplateHeader(String fileName, String docRepVersion)
 {
  HashMap<String,Object> header = new HashMap<String,Object>();
  header.put("FILETYPE", "EDI");
  header.put("FILETYPE_VERSION", getVersion());
  header.put("LINEDELIMITER", "~");
  header.put("DELIMITER", "*");
  header.put("COMPONENT_DELIMITER", ":");
  return applyHeader(header);
 }

 @Override
 public void createTemplate(String xmlFileLocation, String xmlFileName, boolean isSave) throws RepositoryException, IOException
 {
  String def = sef.getSetDefinition(ediSet);
  if (def == null)
  {
   errors.add("Transaction set " + ediSet + " is not defined in the SEF data");
   return;
  }
  startTemplate(xmlFileName, getVersion());
  usedTypes.clear();
  Record isa = segment("ISA", null, null, false);
  Record gs = segment("GS", null, isa, true);
  int[] pos = { 0 };
  Record st = SEFStructure.level(def, pos, gs, null, true, this::segment);
  if (st == null)
   errors.add("Transaction set " + ediSet + " has no segments");
  segment("GE", null, gs, false);
  segment("IEA", null, isa, false);
  ArrayList<Record> records = new ArrayList<Record>();
  records.add(isa);
  itMaint.setRecordList(records);
  if (!errors.isEmpty())
   return;
  finish(xmlFileName, isSave);
 }

 /** The TYPE of a segment's record (or outbound loop): the segment id, for its next occurrence with the loop id or a number. */
 public static String uniqueType(Set<String> usedTypes, String segId, String loopId)
 {
  String type = segId;
  if (usedTypes.contains(type) && loopId != null)
   type = segId + "_" + loopId;
  for (int n = 2; usedTypes.contains(type); n++)
   type = segId + "_" + n;
  usedTypes.add(type);
  return type;
 }

 private Record segment(String segId, String loopId, Record parent, boolean repeating)
 {
  HashMap<String,String> attribs = new HashMap<String,String>();
  String type = uniqueType(usedTypes, segId, loopId);
  attribs.put("TYPE", type);
  attribs.put("SEGMENT_ID", segId);
  if (loopId != null)
   attribs.put("LOOP_ID", loopId);
  if (repeating)
   attribs.put("REPEATING", "TRUE");
  if (sef.getSegmentName(segId) != null)
   attribs.put("DESCRIPTION", sef.getSegmentName(segId));
  Record r = new Record(attribs);
  r.setName(type);
  r.setParent((parent == null) ? "NONE" : parent.getRecordType());
  r.setParentRecord(parent);
  if (parent != null)
   parent.getRecordList().add(r);
  fields(r, segId);
  return r;
 }

 private void fields(Record r, String segId)
 {
  String def = sef.getSegmentDefinition(segId);
  if (def == null)
  {
   int count = SEFStructure.envelopeElements(segId);
   if (count == 0)
    warnings.add("Segment " + segId + " is not defined in the SEF data; its record has no fields");
   for (int i = 1; i <= count; i++)
    r.getFieldList().add(field(segId + formatTwoDigit(i), null, r));
   return;
  }
  int position = 0;
  for (String ref : references(def))
  {
   position++;
   String id = id(ref);
   String mapName = segId + formatTwoDigit(position);
   String composite = sef.getCompositeDefinition(id);
   if (composite == null)
   {
    r.getFieldList().add(field(mapName, id, r));
    continue;
   }
   FieldGroup fg = new FieldGroup();
   HashMap<String,String> attribs = new HashMap<String,String>();
   attribs.put("TYPE", mapName);
   fg.setAttribs(attribs);
   fg.setName(mapName);
   fg.setElementId(id);
   fg.setFieldNumber(position);
   fg.setParent(r.getRecordType());
   fg.setParentRecord(r);
   int component = 0;
   for (String cref : references(composite))
    fg.getFieldList().add(field(mapName + "_" + formatTwoDigit(++component), id(cref), fg));
   r.getFieldList().add(fg);
  }
 }

 /**
  * A field for an element; its type from the element's SEF type (N0 integer, R float, DT date;
  * the others, Nn with its implied decimals among them, are read as text).
  */
 private Field field(String mapName, String elementId, Record parent)
 {
  Map<String,String> attribs = new HashMap<String,String>();
  attribs.put("MAPNAME", mapName);
  attribs.put("FIELDTYPE", "CHAR");
  if (elementId != null)
  {
   attribs.put("ELEMENT_ID", elementId);
   if (sef.getElementName(elementId) != null)
    attribs.put("DESCRIPTION", sef.getElementName(elementId));
   String def = sef.getElementDefinition(elementId);
   if (def != null)
   {
    String[] parts = def.split(",", -1);
    String t = parts[0].trim();
    if (t.equals("N0") || t.equals("N"))
     attribs.put("FIELDTYPE", "INTEGER");
    else if (t.equals("R"))
     attribs.put("FIELDTYPE", "FLOAT");
    else if (t.equals("DT"))
    {
     attribs.put("FIELDTYPE", "DATE");
     attribs.put("INBOUND_PATTERN", (parts.length > 2 && parts[2].trim().equals("6")) ? "yyMMdd" : "yyyyMMdd");
    }
    if (parts.length > 2)
     attribs.put("LENGTH", parts[2].trim());
   }
   else
    warnings.add("Element " + elementId + " is not defined in the SEF data");
  }
  Field f = new Field(attribs);
  f.setParentRecord(parent);
  return f;
 }
}
