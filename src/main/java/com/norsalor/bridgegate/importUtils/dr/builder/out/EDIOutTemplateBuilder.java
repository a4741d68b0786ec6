package com.norsalor.bridgegate.importUtils.dr.builder.out;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.sef.SEFDocRepAccessor;
import com.norsalor.bridgegate.workflow.TrackingReportItem;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds an X12 outbound template for one transaction set from its SEF description (a SEF file,
 * SEF data, or the SEF file of the release in the document repository folder). Each segment is a
 * loop (MULTI when the segment or its loop may occur more than once) writing the segment id and
 * its elements (fields named segment id and position, BEG03, to be mapped); the first segment of a
 * SEF loop holds the loop's other segments and loops. The envelope is ISA > GS > (the set), GE,
 * IEA. With a default tracking report, the transaction set loop holds an item writing it.
 */
public class EDIOutTemplateBuilder extends OutTemplateBuilder
{
 private static final String[][] ENVELOPE = { { "ISA", "16" }, { "GS", "8" }, { "GE", "2" }, { "IEA", "2" } };

 protected final String ediSet;
 protected final SEFDocRepAccessor sef;
 protected final List<String> errors = new ArrayList<String>();
 protected final List<String> warnings = new ArrayList<String>();
 protected boolean templateCreated;
 private TrackingReport defaultTrackingReport;

 public EDIOutTemplateBuilder(BufferedReader sefData, String version, String ediSet) throws RepositoryException
 {
  super(version, "EDI");
  this.ediSet = ediSet;
  this.sef = new SEFDocRepAccessor(sefData);
 }

 public EDIOutTemplateBuilder(String pathToSEF, String version, String ediSet) throws RepositoryException
 {
  super(version, "EDI");
  this.ediSet = ediSet;
  this.sef = new SEFDocRepAccessor(pathToSEF);
 }

 /** From the SEF file of the release in the document repository folder that defines the set. */
 public EDIOutTemplateBuilder(String releaseKey, String ediSet) throws RepositoryException
 {
  super(releaseKey, "EDI");
  this.ediSet = ediSet;
  this.sef = findRepositorySEF(releaseKey, ediSet);
 }

 /** For builders of a fixed structure, without SEF data. */
 protected EDIOutTemplateBuilder(String version, String type, boolean noSEF)
 {
  super(version, type);
  this.ediSet = type;
  this.sef = null;
 }

 static SEFDocRepAccessor findRepositorySEF(String releaseKey, String ediSet) throws RepositoryException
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
     Log.warn(EDIOutTemplateBuilder.class, e.getMessage());
    }
   }
  }
  throw new RepositoryException("No SEF file in the document repository defines transaction set " + ediSet + " of release " + releaseKey);
 }

 /** The tracking report the transaction sets written with the template are recorded in. */
 public void setDefaultTrackingReport(TrackingReport trackingReport)
 {
  this.defaultTrackingReport = trackingReport;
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
  otMaint.setTemplateHeader(header);
  return header;
 }

 @Override
 public void createTemplate(String xmlFileLocation, String xmlFileName, boolean isSave) throws RepositoryException, IOException
 {
  // the file name names the template in its header (TEMPLATENAME)
  otMaint.setFileName(xmlFileLocation + java.io.File.separator + xmlFileName);
  if (otMaint.getTemplateHeader() == null)
   setTemplateHeader(xmlFileName, getVersion());
  Map<String,String> ba = new HashMap<String,String>();
  ba.put("DESCRIPTION", "BODY");
  Loop body = new Loop(ba);
  Loop isa = segment("ISA", null, body, false);
  Loop gs = segment("GS", null, isa, true);
  Loop st = transactionSet(gs);
  if (st == null)
   return;
  if (defaultTrackingReport != null)
   st.getFieldList().add(trackingReportItem());
  segment("GE", null, gs, false);
  segment("IEA", null, isa, false);
  otMaint.setBody(body);
  if (!errors.isEmpty())
   return;
  if (isSave && otMaint.saveTemplate() == null)
  {
   errors.add("The template " + xmlFileName + " cannot be saved");
   return;
  }
  templateCreated = true;
 }

 /** The loops of the transaction set under parent; its first segment's loop (null on error). */
 protected Loop transactionSet(Loop parent)
 {
  String def = sef.getSetDefinition(ediSet);
  if (def == null)
  {
   errors.add("Transaction set " + ediSet + " is not defined in the SEF data");
   return null;
  }
  Loop st = level(def, new int[] { 0 }, parent, null, true);
  if (st == null)
   errors.add("Transaction set " + ediSet + " has no segments");
  return st;
 }

 private TrackingReportItem trackingReportItem()
 {
  TrackingReportItem tri = new TrackingReportItem();
  tri.setName(defaultTrackingReport.getName());
  tri.setDescr(defaultTrackingReport.getName());
  tri.setReportName(defaultTrackingReport.getName());
  for (TrackingReportField trf : defaultTrackingReport.getProperties())
   tri.getTrackingReportFieldList().add(new TrackingReportField(trf));
  return tri;
 }

 private Loop level(String def, int[] pos, Loop parent, String loopId, boolean repeating)
 {
  Loop head = null;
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
    level(def, pos, (head == null) ? parent : head, id.length() > 0 ? id : null, header.length > 1 && repeats(header[1]));
   }
   else
    pos[0]++;
  }
  return head;
 }

 static boolean repeats(String max)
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

 static String id(String ref)
 {
  int b = 0;
  while (b < ref.length() && !Character.isLetterOrDigit(ref.charAt(b)))
   b++;
  int e = b;
  while (e < ref.length() && Character.isLetterOrDigit(ref.charAt(e)))
   e++;
  return ref.substring(b, e);
 }

 /** A loop for a segment under parent: the segment id written first, then its elements. */
 protected Loop segment(String segId, String loopId, Loop parent, boolean repeating)
 {
  Map<String,String> la = new HashMap<String,String>();
  la.put("TYPE", segId);
  la.put("SEGMENT_ID", segId);
  la.put("DESCRIPTION", (sef != null && sef.getSegmentName(segId) != null) ? sef.getSegmentName(segId) : segId);
  la.put("LOOP", repeating ? "MULTI" : "SINGLE");
  if (loopId != null)
   la.put("LOOP_ID", loopId);
  Loop loop = new Loop(la);
  Map<String,String> id = new HashMap<String,String>();
  id.put("NAME", segId);
  id.put("FIELDTYPE", "CONSTANT");
  id.put("VALUE", segId);
  loop.getFieldList().add(new Field(id));
  for (String[] element : elements(segId))
   loop.getFieldList().add(field(element[0], element[1], element[2]));
  parent.getFieldList().add(loop);
  return loop;
 }

 /** The elements of a segment: name, element id, description. */
 protected List<String[]> elements(String segId)
 {
  List<String[]> ret = new ArrayList<String[]>();
  String def = (sef == null) ? null : sef.getSegmentDefinition(segId);
  if (def == null)
  {
   int count = 0;
   for (String[] env : ENVELOPE)
    if (env[0].equals(segId))
     count = Integer.parseInt(env[1]);
   if (count == 0)
    warnings.add("Segment " + segId + " is not defined in the SEF data; its loop has no fields");
   for (int i = 1; i <= count; i++)
    ret.add(new String[] { segId + formatTwoDigit(i), null, null });
   return ret;
  }
  int position = 0;
  int i = def.indexOf('[');
  while (i > -1)
  {
   int end = def.indexOf(']', i);
   if (end < 0)
    break;
   String elementId = id(def.substring(i + 1, end));
   ret.add(new String[] { segId + formatTwoDigit(++position), elementId, sef.getElementName(elementId) });
   i = def.indexOf('[', end);
  }
  return ret;
 }

 protected static Field field(String name, String elementId, String description)
 {
  Map<String,String> fa = new HashMap<String,String>();
  fa.put("NAME", name);
  if (elementId != null)
   fa.put("ELEMENT_ID", elementId);
  if (description != null)
   fa.put("DESCRIPTION", description);
  return new Field(fa);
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
