package com.norsalor.bridgegate.importUtils.dr.builder.in;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.sef.SEFDocRepAccessor;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds an X12 inbound template for one transaction set from its SEF description (a SEF file, SEF
 * data, or the SEF file of the release in the document repository folder). The records are the
 * envelope ISA > GS > (the set) , GE, IEA; in the set, ST holds the other segments; the first
 * segment of a loop holds the loop's other segments and loops (LOOP_ID the loop's id, REPEATING
 * when the loop or segment may occur more than once). Each element of a segment is a field named
 * segment id and position (BEG03), composites field groups of their components (C04001 of CUR05
 * becomes CUR05_01).
 */
public class EDIInTemplateBuilder extends InTemplateBuilder
{
 private static final String[][] ENVELOPE = { { "ISA", "16" }, { "GS", "8" }, { "GE", "2" }, { "IEA", "2" } };

 private final String ediSet;
 private final SEFDocRepAccessor sef;
 private final List<String> errors = new ArrayList<String>();
 private final List<String> warnings = new ArrayList<String>();
 private final Set<String> usedTypes = new HashSet<String>();
 private boolean templateCreated;

 /** From SEF data. */
 public EDIInTemplateBuilder(BufferedReader sefData, String version, String ediSet) throws RepositoryException
 {
  super(version, "EDI");
  this.ediSet = ediSet;
  this.sef = new SEFDocRepAccessor(sefData);
 }

 /** From the SEF file at the path. */
 public EDIInTemplateBuilder(String pathToSEF, String version, String ediSet) throws RepositoryException
 {
  super(version, "EDI");
  this.ediSet = ediSet;
  this.sef = new SEFDocRepAccessor(pathToSEF);
 }

 /** From the SEF file of the release in the document repository folder that defines the set. */
 public EDIInTemplateBuilder(String releaseKey, String ediSet) throws RepositoryException
 {
  super(releaseKey, "EDI");
  this.ediSet = ediSet;
  this.sef = findRepositorySEF(releaseKey, ediSet);
 }

 private static SEFDocRepAccessor findRepositorySEF(String releaseKey, String ediSet) throws RepositoryException
 {
  String dir = DocRepFactory.getValidDocRepPath();
  if (dir != null)
  {
   List<Path> files;
   try (Stream<Path> s = Files.walk(Paths.get(dir)))
   {
    files = s.filter(p -> p.toString().toLowerCase().endsWith(".sef")).sorted().collect(Collectors.toList());
   }
   catch (IOException e)
   {
    throw new RepositoryException("The document repository folder " + dir + " cannot be read: " + e.getMessage(), e);
   }
   for (Path p : files)
   {
    try
    {
     SEFDocRepAccessor a = new SEFDocRepAccessor(p.toString());
     if (a.getRelease().equals(releaseKey) && a.getSetDefinition(ediSet) != null)
      return a;
    }
    catch (RepositoryException e)
    {
     Log.warn(EDIInTemplateBuilder.class, e.getMessage());
    }
   }
  }
  throw new RepositoryException("No SEF file in the document repository defines transaction set " + ediSet + " of release " + releaseKey);
 }

 @Override
 public Map<String,Object> setTemplateHeader(String fileName, String docRepVersion)
 {
  Map<String,Object> header = new HashMap<String,Object>();
  header.put("FILETYPE", "EDI");
  header.put("FILETYPE_VERSION", getVersion());
  header.put("LINEDELIMITER", "~");
  header.put("DELIMITER", "*");
  header.put("COMPONENT_DELIMITER", ":");
  itMaint.setTemplateHeader(header);
  return header;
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
  if (itMaint.getTemplateHeader() == null)
   setTemplateHeader(xmlFileName, getVersion());
  usedTypes.clear();
  Record isa = segment("ISA", null, null, false);
  Record gs = segment("GS", null, isa, true);
  int[] pos = { 0 };
  Record st = level(def, pos, gs, null, true);
  if (st == null)
   errors.add("Transaction set " + ediSet + " has no segments");
  segment("GE", null, gs, false);
  segment("IEA", null, isa, false);
  ArrayList<Record> records = new ArrayList<Record>();
  records.add(isa);
  itMaint.setRecordList(records);
  if (!errors.isEmpty())
   return;
  if (isSave && itMaint.saveTemplate() == null)
  {
   errors.add("The template " + xmlFileName + " cannot be saved");
   return;
  }
  templateCreated = true;
 }

 /**
  * Reads segment references and loops from pos until the end of the enclosing loop: the first
  * segment goes under parent and holds the rest; gives that first segment.
  */
 private Record level(String def, int[] pos, Record parent, String loopId, boolean repeating)
 {
  Record head = null;
  while (pos[0] < def.length())
  {
   char c = def.charAt(pos[0]);
   if (c == '}')
   {
    pos[0]++;
    break;
   }
   if (c == '[')
   {
    int end = def.indexOf(']', pos[0]);
    String[] ref = def.substring(pos[0] + 1, end).split(",", -1);
    pos[0] = end + 1;
    String segId = id(ref[0]);
    boolean rep = ref.length > 2 && repeats(ref[2]);
    if (head == null)
     head = segment(segId, loopId, parent, repeating || rep);
    else
     segment(segId, null, head, rep);
   }
   else if (c == '{')
   {
    int start = pos[0] + 1;
    int i = start;
    while (i < def.length() && def.charAt(i) != '[' && def.charAt(i) != '{')
     i++;
    String[] header = def.substring(start, i).split(":", -1);
    pos[0] = i;
    String id = header[0].trim();
    boolean rep = header.length > 1 && repeats(header[1]);
    level(def, pos, (head == null) ? parent : head, id.length() > 0 ? id : null, rep);
   }
   else
    pos[0]++;
  }
  return head;
 }

 private static boolean repeats(String max)
 {
  String m = max.trim();
  if (m.startsWith(">"))
   return true;
  try
  {
   return m.length() > 0 && Integer.parseInt(m) > 1;
  }
  catch (NumberFormatException e)
  {
   return false;
  }
 }

 /** The id in a SEF reference: without its mask prefix (. ! $ - &) and ordinal or position. */
 private static String id(String ref)
 {
  int b = 0;
  while (b < ref.length() && !Character.isLetterOrDigit(ref.charAt(b)))
   b++;
  int e = b;
  while (e < ref.length() && Character.isLetterOrDigit(ref.charAt(e)))
   e++;
  return ref.substring(b, e);
 }

 private String uniqueType(String segId, String loopId)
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
  String type = uniqueType(segId, loopId);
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
   int count = 0;
   for (String[] env : ENVELOPE)
    if (env[0].equals(segId))
     count = Integer.parseInt(env[1]);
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

 /** The bracketed references of a definition, in order (those in repeat groups included). */
 private static List<String> references(String def)
 {
  List<String> ret = new ArrayList<String>();
  int i = def.indexOf('[');
  while (i > -1)
  {
   int end = def.indexOf(']', i);
   if (end < 0)
    break;
   ret.add(def.substring(i + 1, end));
   i = def.indexOf('[', end);
  }
  return ret;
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

 @Override
 public List<String> getErrors()
 {
  return errors;
 }

 @Override
 public List<String> getWarnings()
 {
  return warnings;
 }

 @Override
 public boolean isTemplateCreated()
 {
  return templateCreated;
 }
}
