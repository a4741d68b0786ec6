package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.NoDataRelation;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;

import com.norsalor.bridgegate.X12DataHandler;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.db.CustomCharPersister;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.charset.CustomCharMapping;

import java.io.BufferedInputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.ReaderInputStream;

/**
 * Reads X12 segments: the segment id (first element) picks the template record by its SEGMENT_ID
 * or record type (of several, the one nearest below the record of the segment before); elements
 * are split on the element separator and composite elements (field groups) on the component
 * separator, into a relation of the group under the segment's. The separators come from the template header or, when the
 * data starts with ISA, from the ISA segment itself.
 */
public class EDIParser extends Parser
{
 private Relation headerRelation;
 private Relation fileTrailer;
 private String elementSeparator;
 private String componentSeparator;
 private Record lastRecord;

 public Relation getHeaderRelation() { return headerRelation; }
 public void setHeaderRelation(Relation headerRelation) { this.headerRelation = headerRelation; }
 public Relation getFileTrailer() { return fileTrailer; }
 public void setFileTrailer(Relation fileTrailer) { this.fileTrailer = fileTrailer; }

 /**
  * In a workflow run (a session and translate item set), the data is read by an X12 data handler
  * in its own thread, record by record, and the trees it completes are gathered into the result;
  * otherwise all records are read here.
  */
 @Override
 public Relation parse(Reader data) throws BridgeGateParseException
 {
  if (getWfSession() == null || getWfItemId() == null || getWfSession().getWfItemById(getWfItemId()) == null)
   return super.parse(data);
  Relation root = new Relation();
  root.setType("NONE");
  root.setParsedRelationRecord(getTranslatorInfo().getBodyRecord());
  try (ReaderInputStream in = ReaderInputStream.builder().setReader(data).setCharset(StandardCharsets.UTF_8).get())
  {
   X12DataHandler dh = new X12DataHandler(new BufferedInputStream(in), StandardCharsets.UTF_8.name(), customCharMapping());
   dh.startProcessing(getTranslator(), getWfSession(), getWfItemId());
   dh.processQueuedRelations();
   for (Relation tree : dh.getCompletedRelations())
   {
    for (Object o : tree.getRelationMap().values().toArray())
    {
     if (o instanceof List<?> l)
      for (Object child : l.toArray())
       if (child instanceof Relation && ((Relation) child).getParsedRelationRecord() != null)
       {
        ((Relation) child).setParentType(root.getType());
        root.addRelation((Relation) child);
       }
    }
   }
  }
  catch (BridgeGateParseException e)
  {
   throw e;
  }
  catch (Exception e)
  {
   throw new BridgeGateParseException(e.getMessage(), e);
  }
  root.setFullyLoaded(true);
  return root;
 }

 /** The account's custom character mapping the translate item names (CUSTOM_CHAR_MAPPING); null when none or "FALSE". */
 private CustomCharMapping customCharMapping() throws BridgeGateException
 {
  IWorkflowItem item = getWfSession().getWfItemById(getWfItemId());
  String name = (item instanceof Translate) ? ((Translate) item).getCustomCharMappingName() : null;
  if (name == null || "FALSE".equals(name) || getWfSession().getWorkflow() == null)
   return null;
  for (CustomCharMapping ccm : CustomCharPersister.getInstance().loadMappings(getWfSession().getWorkflow().getAccountName(), true))
   if (name.equals(ccm.getName()))
    return ccm;
  return null;
 }

 @Override
 protected String getFieldDelimiter(Record record)
 {
  if (elementSeparator != null)
   return elementSeparator;
  return super.getFieldDelimiter(record);
 }

 private String getComponentSeparator()
 {
  if (componentSeparator != null)
   return componentSeparator;
  // the template's component separator is its GROUP_SEPARATOR (as the delimited parser takes ISA16), else COMPONENT_DELIMITER
  Object o = (getTranslatorInfo() == null) ? null : getTranslatorInfo().getTemplateHeader().get("GROUP_SEPARATOR");
  if (o == null && getTranslatorInfo() != null)
   o = getTranslatorInfo().getTemplateHeader().get("COMPONENT_DELIMITER");
  return (o == null) ? ":" : o.toString();
 }

 /** Takes the element separator (ISA position 4) and component separator (ISA16) from an ISA segment. */
 private void readInterchangeSeparators(String segment)
 {
  String s = segment.trim();
  if (s.startsWith("ISA") && s.length() > 4)
  {
   elementSeparator = s.substring(3, 4);
   String[] parts = s.split(java.util.regex.Pattern.quote(elementSeparator), -1);
   if (parts.length > 16 && parts[16].length() > 0)
    componentSeparator = parts[16].substring(0, 1);
  }
 }

 @Override
 protected Record identifyRecord(List<Record> records, String aRecord)
 {
  String line = stripRecordDelimiter(aRecord).trim();
  readInterchangeSeparators(line);
  String d = getFieldDelimiter(null);
  int end = (d.length() == 0) ? -1 : line.indexOf(d);
  String segId = (end == -1) ? line : line.substring(0, end);
  // a segment used in more than one loop is the record nearest below the segment read before
  Record found = null;
  int best = Integer.MAX_VALUE;
  for (Record r : records)
  {
   if (segId.equals(r.getSegmentId()) || segId.equals(r.getRecordType()))
   {
    int steps = 0;
    for (Record a = lastRecord; a != null && a != r.getParentRecord(); a = a.getParentRecord())
     steps++;
    if (found == null || steps < best)
    {
     found = r;
     best = steps;
    }
   }
  }
  if (found != null)
   lastRecord = found;
  return found;
 }

 @Override
 protected void parseRecord(Record record, Object oRecord, Relation relation) throws BridgeGateParseException
 {
  String segment = stripRecordDelimiter((String) oRecord).trim();
  setByteCount(getByteCount() + segment.length());
  String d = getFieldDelimiter(record);
  String[] elements = segment.split(java.util.regex.Pattern.quote(d), -1);
  int index = 1; // element 0 is the segment id
  for (TemplateItem item : record.getFieldList())
  {
   String value = (index < elements.length) ? elements[index] : "";
   if (item instanceof Field)
   {
    Field f = (Field) item;
    if ("SEGMENT_ID".equals(f.getTemplateAttribs().get("ELEMENT_TYPE")) || (index == 1 && segId(f, elements[0])))
    {
     processField(elements[0], f, relation, record.getRecordType(), null, null, 0);
     continue;
    }
    processField(value, f, relation, record.getRecordType(), null, null, 0);
    index++;
   }
   else if (item instanceof FieldGroup)
   {
    FieldGroup fg = (FieldGroup) item;
    String[] comps = value.split(java.util.regex.Pattern.quote(getComponentSeparator()), -1);
    // the components go into a relation of the group, kept in a list under the group's type (an
    // empty composite as NoDataRelation), as the X12 data handler takes them and the outbound
    // reads them by the group's record type, with or without a data handler
    if (value.length() == 0)
    {
     relation.put(fg.getRecordType(), new NoDataRelation());
     index++;
     continue;
    }
    Relation target = new Relation();
    target.setType(fg.getRecordType());
    target.setParentType(relation.getType());
    target.setParsedRelationRecord(fg);
    List<Relation> list = new ArrayList<Relation>();
    list.add(target);
    relation.put(fg.getRecordType(), list);
    target.setParentRelation(relation);
    int c = 0;
    for (TemplateItem sub : fg.getFieldList())
    {
     if (sub instanceof Field)
      processField((c < comps.length) ? comps[c] : "", (Field) sub, target, record.getRecordType(), null, null, 0);
     c++;
    }
    index++;
   }
  }
  if (elements.length - 1 > index - 1 && !segment.startsWith("ISA"))
   debug("Segment " + elements[0] + " has more elements than its template record");
 }

 /** A first field that holds the segment id itself (its map name ends with 00, e.g. ST00). */
 private boolean segId(Field f, String id)
 {
  return f.getMapName() != null && f.getMapName().equals(id + "00");
 }
}
