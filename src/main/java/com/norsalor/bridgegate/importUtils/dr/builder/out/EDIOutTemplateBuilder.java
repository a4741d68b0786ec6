package com.norsalor.bridgegate.importUtils.dr.builder.out;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.SEFStructure;
import com.norsalor.bridgegate.importUtils.dr.builder.in.EDIInTemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.sef.SEFDocRepAccessor;
import com.norsalor.bridgegate.workflow.TrackingReportItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds an X12 outbound template for one transaction set from its SEF description (a SEF file,
 * SEF data, or the SEF file of the release in the document repository folder). Each segment is a
 * loop (MULTI when the segment or its loop may occur more than once) writing the segment id and
 * its elements (fields named segment id and position, BEG03, to be mapped); the first segment of a
 * SEF loop holds the loop's other segments and loops. The envelope is ISA > GS > (the set), GE,
 * IEA. With a default tracking report, the transaction set loop holds an item writing it.
 */
public class EDIOutTemplateBuilder extends ReportingOutTemplateBuilder
{
 protected final String ediSet;
 protected final SEFDocRepAccessor sef;
 private TrackingReport defaultTrackingReport;
 private final Set<String> usedTypes = new HashSet<String>();

 public EDIOutTemplateBuilder(BufferedReader sefData, String version, String ediSet) throws RepositoryException
 {
  this(version, ediSet, new SEFDocRepAccessor(sefData));
 }

 public EDIOutTemplateBuilder(String pathToSEF, String version, String ediSet) throws RepositoryException
 {
  this(version, ediSet, new SEFDocRepAccessor(pathToSEF));
 }

 /** From the SEF file of the release in the document repository folder that defines the set. */
 public EDIOutTemplateBuilder(String releaseKey, String ediSet) throws RepositoryException
 {
  this(releaseKey, ediSet, SEFStructure.findRepositorySEF(releaseKey, ediSet, EDIOutTemplateBuilder.class));
 }

 private EDIOutTemplateBuilder(String version, String ediSet, SEFDocRepAccessor sef)
 {
  super(version, "EDI");
  this.ediSet = ediSet;
  this.sef = sef;
 }

 /** For builders of a fixed structure, without SEF data. */
 protected EDIOutTemplateBuilder(String version, String type, boolean noSEF)
 {
  super(version, type);
  this.ediSet = type;
  this.sef = null;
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
  header.put("TXN_SET_TYPE", ediSet);
  header.put("LINEDELIMITER", "~");
  header.put("DELIMITER", "*");
  header.put("COMPONENT_DELIMITER", ":");
  return applyHeader(header);
 }

 @Override
 public void createTemplate(String xmlFileLocation, String xmlFileName, boolean isSave) throws RepositoryException, IOException
 {
  startTemplate(xmlFileLocation, xmlFileName, getVersion());
  usedTypes.clear();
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
  finish(xmlFileName, isSave);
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
  Loop st = SEFStructure.level(def, new int[] { 0 }, parent, null, true, this::segment);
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

 /** A loop for a segment under parent: the segment id written first, then its elements. */
 protected Loop segment(String segId, String loopId, Loop parent, boolean repeating)
 {
  Map<String,String> la = new HashMap<String,String>();
  la.put("TYPE", EDIInTemplateBuilder.uniqueType(usedTypes, segId, loopId));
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
   int count = SEFStructure.envelopeElements(segId);
   if (count == 0)
    warnings.add("Segment " + segId + " is not defined in the SEF data; its loop has no fields");
   for (int i = 1; i <= count; i++)
    ret.add(new String[] { segId + formatTwoDigit(i), null, null });
   return ret;
  }
  int position = 0;
  for (String ref : SEFStructure.references(def))
  {
   String elementId = SEFStructure.id(ref);
   ret.add(new String[] { segId + formatTwoDigit(++position), elementId, sef.getElementName(elementId) });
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
}
