package com.norsalor.bridgegate;

import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.aggregator.OutDataAggregator;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.datatypes.GraphQLDataType;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.sort.LoopSortValue;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the loops of an outbound template for a relation tree. A loop whose TYPE names an inbound
 * record type is written once for each relation of that type (reached from the current relation
 * through its SOURCE_PARENT lineage); a loop without TYPE, or a SINGLE loop, is written once.
 * Fields take their value from the relation (RECORD_TYPE/MAPNAME), from a constant, from the
 * session variables (SESSION) or from the system (SYSTEM_DATA); IF/ELSE blocks pick their fields by
 * their condition. Values are formatted by DataFormatter and joined as the data type says; each
 * written record ends with the template's line delimiter (unless its loop's AUTO_DELIMIT is FALSE). In XML the body's element is named by
 * the template's XML_BODY_NAME, and attribute fields (a loop's ATTRIBUTE_LIST and its fields with
 * ATTRIBUTE_NAME/IS_ATTRIBUTE, a field's ATTRIBUTE_LIST) are written as attributes of the element.
 */
public class OutboundLoopProcessor
{
 private HashMap templateHeader = new HashMap();
 private HashMap masterVariableMap = new HashMap();
 private Relation relation;
 private IDataType dataType;
 private DataFormatter formatter;
 private StatusContainer statusContainer;
 private WFSession wfSession;
 private TemplateParser obfp;
 private LoopInfoMap loopInfoForClearingRelation;
 private TradingPartnerInfo tpi;
 private final StringBuffer output = new StringBuffer();
 private OutDataAggregator dataAggregator;
 private final List<Loop> deferredLoops = new ArrayList<Loop>();
 private final List<Relation> deferredRelations = new ArrayList<Relation>();
 private String id;
 private String outboundName;
 private String wfItemId;
 private String relationDebugType;
 private boolean sendEachRelation;
 private boolean isStatic;
 private boolean largeTranslateOption;
 private boolean reportTradingPartnerError = true;
 private boolean mappingFromInboundXML;
 private long loopCount;
 private long recordNumber;
 // by loop TYPE: the loops written of a LOOP_COUNT loop (since its parent loop began), the record number where a SEGMENT_COUNT loop last began and a GLOBAL_SEGMENT_COUNT loop first began
 private final Map<String,Long> loopCounts = new HashMap<String,Long>();
 private final Map<String,Long> segmentStarts = new HashMap<String,Long>();
 private final Map<String,Long> globalSegmentStarts = new HashMap<String,Long>();

 public OutboundLoopProcessor()
 {
  super();
 }

 public void setTemplateHeader(HashMap templateHeader) { this.templateHeader = (templateHeader == null) ? new HashMap() : templateHeader; }
 public HashMap getTemplateHeader() { return templateHeader; }
 public void setMasterVariableMap(HashMap map) { this.masterVariableMap = (map == null) ? new HashMap() : map; }
 public HashMap getMasterVariableMap() { return masterVariableMap; }
 public void setRelation(Relation relation) { this.relation = relation; }
 public Relation getRelation() { return relation; }
 public void setStatusContainer(StatusContainer sc) { this.statusContainer = sc; }
 public StatusContainer getStatusContainer() { return statusContainer; }
 public void setWfSession(WFSession wfSession) { this.wfSession = wfSession; }
 public WFSession getWfSession() { return wfSession; }
 public void setObfp(TemplateParser obfp) { this.obfp = obfp; }
 public TemplateParser getObfp() { return obfp; }
 public void setLoopInfoForClearingRelationContainer(LoopInfoMap map) { this.loopInfoForClearingRelation = map; }
 public LoopInfoMap getLoopInfoForClearingRelationContainer() { return loopInfoForClearingRelation; }
 /** The trading partner whose keys TRADING_PARTNER_KEYS fields read. */
 public void setTpi(TradingPartnerInfo tpi) { this.tpi = tpi; }
 public TradingPartnerInfo getTpi() { return tpi; }
 public void setId(String id) { this.id = id; }
 public String getId() { return id; }
 public void setOutboundName(String name) { this.outboundName = name; }
 public String getOutboundName() { return outboundName; }
 public void setWfItemId(String wfItemId) { this.wfItemId = wfItemId; }
 public String getWfItemId() { return wfItemId; }
 public void setRelationDebugType(String type) { this.relationDebugType = type; }
 public void setSendEachRelation(boolean b) { this.sendEachRelation = b; }
 public boolean isSendEachRelation() { return sendEachRelation; }
 public void setStatic(boolean b) { this.isStatic = b; }
 public void setLargeTranslateOption(boolean b) { this.largeTranslateOption = b; }
 public void setReportTradingPartnerError(boolean b) { this.reportTradingPartnerError = b; }
 public boolean isMappingFromInboundXML() { return mappingFromInboundXML; }
 public void setMappingFromInboundXML(boolean b) { this.mappingFromInboundXML = b; }
 public long getLoopCount() { return loopCount; }

 public IDataType getDataType() { return dataType; }
 /** With an aggregator set, the records are written into its buffer instead of this processor's own. */
 public void setDataAggregator(OutDataAggregator dataAggregator) { this.dataAggregator = dataAggregator; }
 public OutDataAggregator getDataAggregator() { return dataAggregator; }

 private StringBuffer out()
 {
  return (dataAggregator != null) ? dataAggregator.getAggregateSB() : output;
 }
 public void setDataType(IDataType dataType) { this.dataType = dataType; }

 /** The formatter's errors (values that could not be formatted, truncations). */
 public List<String> getErrors()
 {
  return (formatter == null) ? new ArrayList<String>() : formatter.getErrors();
 }

 /** The text written so far. */
 public String getOutput()
 {
  return output.toString();
 }

 /** Hands out the text written so far and starts anew. */
 public String flushOutput()
 {
  String s = output.toString();
  output.setLength(0);
  return s;
 }

 /**
  * Gets ready to write: the data type of the template's FILETYPE with its DELIMITER (unless one
  * was set) and a formatter for it.
  */
 public void init()
 {
  if (dataType == null)
  {
   DataType dt = DataType.getDataType((String) templateHeader.get("FILETYPE"));
   String d = header("DELIMITER");
   if (d != null)
    dt.setFieldDelimiter(d);
   dataType = dt;
  }
  formatter = new DataFormatter(dataType, templateHeader, statusContainer, wfSession);
 }

 /** A header value as the template reader left it (it decodes the delimiters the maintenance stores URL-encoded). */
 private String header(String key)
 {
  Object o = templateHeader.get(key);
  return (o == null) ? null : o.toString();
 }

 /** The record delimiter of the output: LINEDELIMITER (CRLF, CR, LF spelled out), else a line feed. */
 private String getLineDelimiter()
 {
  String d = header("LINEDELIMITER");
  if (d == null || d.length() == 0 || "LF".equals(d))
   return "\n";
  if ("CRLF".equals(d))
   return "\r\n";
  if ("CR".equals(d))
   return "\r";
  return d;
 }

 public void resetRecordNumbers()
 {
  recordNumber = 0;
 }

 /** Links the items of the loop tree to their loops before writing. */
 public void preprocessLoop(Relation rel, Loop loop)
 {
  if (rel != null)
   this.relation = rel;
  if (loop == null)
   return;
  for (Object o : loop.getFieldList())
  {
   if (o instanceof TemplateItem)
    ((TemplateItem) o).setParentLoop(loop);
   if (o instanceof Loop)
    preprocessLoop(null, (Loop) o);
  }
 }

 public void processLoop(Relation rel, Loop loop)
 {
  processLoop(rel, loop, true, null);
 }

 /**
  * Writes a loop for the relation. Loops marked PROCESS_LAST are kept back until processLast.
  */
 public void processLoop(Relation rel, Loop loop, boolean top, LoopSortValue lsv)
 {
  if (formatter == null)
   init();
  if (loop == null)
   return;
  if (!top && loop.isProcessLast())
  {
   deferredLoops.add(loop);
   deferredRelations.add(rel);
   return;
  }
  List<Relation> sources = getSourceRelations(rel, loop);
  // JSON: the top loop is the document's object, a repeating loop an array of objects
  boolean array = dataType.isJSON() && !top && !loop.isSingle();
  String name = elementName(loop);
  if (array)
   out().append(dataType.createLoop(name, null));
  int written = 0;
  for (Relation source : sources)
  {
   loopCount++;
   if (array && written++ > 0)
    out().append(',');
   writeLoopOnce(source, loop, dataType.isJSON() && (top || array));
   if (loop.isSingle())
    break;
  }
  if (array)
   out().append(dataType.closeLoop(name, null));
  if (loopInfoForClearingRelation != null)
   loopInfoForClearingRelation.setLoopEnded(loop);
 }

 /** Writes a top loop marked PROCESS_LAST for the relation set, then the loops kept back by PROCESS_LAST. */
 public void processLast(Loop loop, boolean top)
 {
  if (top && loop != null && loop.isProcessLast())
   processLoop(relation, loop, true, null);
  for (int i = 0; i < deferredLoops.size(); i++)
  {
   Loop l = deferredLoops.get(i);
   for (Relation source : getSourceRelations(deferredRelations.get(i), l))
   {
    loopCount++;
    writeLoopOnce(source, l, false);
    if (l.isSingle())
     break;
   }
  }
  deferredLoops.clear();
  deferredRelations.clear();
 }

 /**
  * The relations a loop is written for: those of its TYPE below (or above) the given relation;
  * the relation itself when the loop has no TYPE or the relation is of that type.
  */
 private List<Relation> getSourceRelations(Relation rel, Loop loop)
 {
  List<Relation> ret = new ArrayList<Relation>();
  String type = loop.getType();
  if (loop.getLoopSourceName() != null && loop.getLoopSourceName().length() > 0)
   type = loop.getLoopSourceName();
  if (rel == null)
  {
   ret.add(new Relation());
   return ret;
  }
  if (type == null || type.length() == 0 || type.equals(rel.getType()))
  {
   ret.add(rel);
   return ret;
  }
  for (Object o : rel.getList(type, loop.getSourceTypeParent()))
   if (o instanceof Relation)
    ret.add((Relation) o);
  if (ret.isEmpty())
  {
   Relation up = rel.getParentRelation(type);
   if (up != null)
    ret.add(up);
  }
  return ret;
 }

 /** One record of the loop: its fields, then its nested loops in order (in XML, fields and loops in the template's order). */
 private void writeLoopOnce(Relation source, Loop loop, boolean unnamed)
 {
  countLoop(loop);
  StringBuffer record = new StringBuffer();
  List<Object> items = expand(loop.getFieldList(), source);
  String xmlName = dataType.isXML() ? elementName(loop) : null;
  String open;
  if (unnamed)
   open = "{";
  else if (xmlName != null)
  {
   // XML: the loop's element carries its ATTRIBUTE_LIST and its attribute fields as attributes
   Field element = new Field();
   List<Object> attributes = new ArrayList<Object>(loop.getXMLAttributeList());
   for (Object o : items)
    if (o instanceof Field && ((Field) o).isAttribute())
     attributes.add(o);
   setXMLAttributes(element, attributes, source);
   open = dataType.createLoop(xmlName, element);
  }
  else if (dataType.isGraphQL() && loop.getField() != null)
   // GraphQL: the loop's field holds the query text, its %argument% names filled from the loop's argument fields
   open = GraphQLDataType.processGraphQLField(loop.getField(), loop, loop.getField().getValue(), this, formatter);
  else
   open = dataType.openLoop(loop);
  boolean wroteField = false;
  if (open.length() > 0)
   record.append(open);
  List<Loop> nested = new ArrayList<Loop>();
  for (Object o : items)
  {
   if (o instanceof Field)
   {
    Field f = (Field) o;
    if (f.isAttribute())
     continue;
    List<?> values = valuesOf(f, dataOf(f, source));
    // XML: a field of several values (a repeating inbound element) is an element for each; JSON: a REPEATING field's values
    // are one array; other formats write the first
    boolean jsonArray = dataType.isJSON() && f.isRepeatingField();
    StringBuilder array = new StringBuilder();
    int repetition = 0;
    for (Object each : (dataType.isXML() || jsonArray) ? values : java.util.Collections.singletonList(values))
    {
     String value = formatter.getData(each, f, mappingFromInboundXML);
     Field out = (Field) f.clone();
     out.setValue(value);
     setXMLAttributes(out, f.getAttributeList(), source);
     if (f.isLogField() && obfp != null && wfSession != null && wfSession.getTransaction() != null)
      obfp.addDepotValue(wfSession.getTransaction().getTransactionId(), id, f, value);
     if (jsonArray)
     {
      array.append((array.length() > 0) ? "," : "").append(dataType.processFields(out));
      if (++repetition < values.size())
       continue;
     }
     String written = dataType.closeField(jsonArray ? dataType.startRepeatingField(f) + array + dataType.closeRepeatingField(f) : dataType.processFields(out), out);
     if (wroteField)
     {
      if (dataType.isJSON())
       record.append(',');
      else
       dataType.appendDelimiter(record, null);
     }
     record.append(written);
     wroteField = true;
    }
   }
   else if (o instanceof FieldGroupLoop && !(dataType.isXML() || dataType.isJSON()))
   {
    // a composite element (FIELD_GROUP): its fields' values joined by the component separator, in its place in the record
    if (wroteField)
     dataType.appendDelimiter(record, null);
    record.append(composite((FieldGroupLoop) o, source));
    wroteField = true;
   }
   else if (o instanceof Loop && dataType.isXML())
   {
    // XML: a child loop is written where it stands among the fields (the template's and schema's order)
    out().append(record);
    record.setLength(0);
    processLoop(source, (Loop) o, false, null);
   }
   else if (o instanceof Loop)
    nested.add((Loop) o);
  }
  boolean flat = !(dataType.isXML() || dataType.isJSON());
  if (flat)
  {
   if (wroteField)
   {
    if (loop.getUseAutoRecordDelimiter())
     record.append(getLineDelimiter());
    recordNumber++;
   }
   out().append(record);
   for (Loop n : nested)
    processLoop(source, n, false, null);
  }
  else
  {
   out().append(record);
   for (Loop n : nested)
   {
    int mark = out().length();
    if (dataType.isJSON() && (wroteField || out().charAt(out().length() - 1) == '}'))
     out().append(',');
    int start = out().length();
    processLoop(source, n, false, null);
    // a nested loop that wrote nothing leaves no separator
    if (out().length() == start)
     out().setLength(mark);
    else
     wroteField = true;
   }
   out().append((xmlName != null) ? dataType.closeLoop(xmlName, null) : dataType.closeLoop(loop));
   recordNumber++;
  }
 }

 /**
  * The element of a composite: its fields' values joined by the template's component delimiter, GROUP_SEPARATOR (as the
  * outbound reader, maintenance and inbound delimiter override keep it); for EDI else COMPONENT_DELIMITER, else ':'.
  */
 private String composite(FieldGroupLoop group, Relation source)
 {
  String sep = header("GROUP_SEPARATOR");
  if (sep == null && dataType.isEDI())
   sep = header("COMPONENT_DELIMITER");
  if (sep == null)
   sep = dataType.isEDI() ? ":" : "";
  return components(group, source, sep);
 }

 /** A group's fields' values joined by sep; a group in it (sub-components) is one component, joined by the SUBCOMPONENT_DELIMITER. */
 private String components(FieldGroupLoop group, Relation source, String sep)
 {
  StringBuilder sb = new StringBuilder();
  int n = 0;
  for (Object o : expand(group.getFieldList(), source))
   if (o instanceof Field)
    sb.append((n++ > 0) ? sep : "").append(formatter.getData(valuesOf((Field) o, dataOf((Field) o, source)), (Field) o, mappingFromInboundXML));
   else if (o instanceof FieldGroupLoop)
    sb.append((n++ > 0) ? sep : "").append(components((FieldGroupLoop) o, source, (header("SUBCOMPONENT_DELIMITER") == null) ? "" : header("SUBCOMPONENT_DELIMITER")));
  return sb.toString();
 }

 /** Counts the loop's occurrence (LOOP_COUNT) and marks where its segments begin (SEGMENT_COUNT, GLOBAL_SEGMENT_COUNT); its child loops' counts start anew. */
 private void countLoop(Loop loop)
 {
  String type = loop.getType();
  if (type != null && loop.isCountLoops())
   loopCounts.merge(type, 1L, Long::sum);
  if (type != null && loop.isCountSegments())
   segmentStarts.put(type, recordNumber);
  if (type != null && loop.isGlobalCountSegments())
   globalSegmentStarts.putIfAbsent(type, recordNumber);
  for (Object o : loop.getFieldList())
   if (o instanceof Loop && ((Loop) o).isCountLoops() && ((Loop) o).getType() != null)
    loopCounts.remove(((Loop) o).getType());
 }

 /** The element of a loop: for the body the template's XML_BODY_NAME, else its ELEMENT_NAME, else its description. */
 private String elementName(Loop loop)
 {
  String root = (loop.getParentLoop().isNullLoop() && !loop.isHeader && !loop.isTrailer) ? header("XML_BODY_NAME") : null;
  if (root != null && root.length() > 0)
   return root;
  return (loop.getElementName() != null && loop.getElementName().length() > 0) ? loop.getElementName() : loop.getDescription();
 }

 /** The data of a field for the relation, with the field's substitutions applied. */
 private Object dataOf(Field f, Relation source)
 {
  return substitute(f, getDataObjectFromRelation(f.getRecordType(), f.getMapName(), source, f, mappingFromInboundXML));
 }

 /**
  * The values of a field's data. A repeating inbound field's data is a list of relations of the field, each holding one value;
  * the field's MAP_REPETITION_INDEX picks among them: FIRST the first, LAST the last, ALL_AS_STRING all as one value joined by
  * the template's REPETITION_DELIMITER; else (CURRENT, ALL, none) all of them. Data that is not a list is the one value.
  */
 private List<?> valuesOf(Field f, Object data)
 {
  if (!(data instanceof List))
   return java.util.Collections.singletonList(data);
  List<Object> values = new ArrayList<Object>();
  for (Object each : (List<?>) data)
   values.add(valueIn(f, each));
  Object index = f.getTemplateAttribs().get("MAP_REPETITION_INDEX");
  if (values.isEmpty() || index == null)
   return values;
  if ("FIRST".equals(index))
   return values.subList(0, 1);
  if ("LAST".equals(index))
   return values.subList(values.size() - 1, values.size());
  if ("ALL_AS_STRING".equals(index))
   return java.util.Collections.singletonList(values.stream().map(v -> (v == null) ? "" : v.toString())
     .collect(java.util.stream.Collectors.joining((header("REPETITION_DELIMITER") == null) ? "" : header("REPETITION_DELIMITER"))));
  return values;
 }

 /** One value of a field's data: a relation of the field (one value of a repeating inbound field) holds it under the field's name. */
 private static Object valueIn(Field f, Object each)
 {
  return (each instanceof Relation) ? ((Relation) each).getRelationMap().get(f.getMapName()) : each;
 }

 /** The text of the first of a field's values (see valuesOf), the one value a condition or variable takes; null when there is none. */
 private static String first(List<?> values)
 {
  return (values.isEmpty() || values.get(0) == null) ? null : values.get(0).toString();
 }

 /** XML: the attribute fields that have data, each with its written value, become the element's attribute list. */
 private void setXMLAttributes(Field element, List<?> attributes, Relation source)
 {
  element.getAttributeList().clear();
  if (!dataType.isXML())
   return;
  for (Object o : attributes)
  {
   Field a = (Field) o;
   Object data = dataOf(a, source);
   if (data == null)
    continue;
   Field valued = (Field) a.clone();
   valued.setValue(formatter.getData(valuesOf(a, data), a, mappingFromInboundXML));
   element.getAttributeList().add(valued);
  }
 }

 /**
  * Applies the template's field-level substitutions (SUBSTITUTEMAP: by record type and map name,
  * in sequence order) to a value read from the relations: each one whose comparison holds puts its
  * replacement in place of the whole value, or only of the compared text (what the regular
  * expression matches) when it does not replace the entire field. A value no substitution matches
  * is returned as it is; a list (the values of a repeating field) has each value substituted.
  */
 private Object substitute(Field f, Object data)
 {
  Object map = templateHeader.get("SUBSTITUTEMAP");
  List subs = (map instanceof Map) ? (List) ((Map) map).get(f.getRecordType() + f.getMapName()) : null;
  if (subs == null)
   return data;
  if (data instanceof List)
   return ((List<?>) data).stream().map(each -> substitute(f, valueIn(f, each))).collect(java.util.stream.Collectors.toList());
  Object ret = data;
  for (Object o : subs)
  {
   Substitution s = (Substitution) o;
   String value = (ret == null) ? "" : ret.toString();
   if (!s.evaluate(value))
    continue;
   String repl = (s.getReplacementValue() == null) ? "" : s.getReplacementValue();
   String cmp = s.getCompareValue();
   if (s.isReplaceEntireField() || cmp == null || cmp.length() == 0)
    ret = repl;
   else
    ret = "REGULAR_EXPRESSION".equals(s.getCompare()) ? value.replaceAll(cmp, repl) : value.replace(cmp, repl);
  }
  return ret;
 }

 /** The items of a field list with IF/ELSE blocks replaced by the list their condition picks. */
 private List<Object> expand(List<?> items, Relation source)
 {
  List<Object> ret = new ArrayList<Object>();
  for (Object o : items)
  {
   if (o instanceof ConditionalFields)
   {
    ConditionalFields cf = (ConditionalFields) o;
    ret.addAll(expand(cf.select(c -> valueOf(c, source)), source));
   }
   else if (o instanceof VariableList)
   {
    for (Variable v : (VariableList) o)
    {
     Field vf = v.getField();
     if (v.getName() != null)
      v.setValue(masterVariableMap.get(v.getName()));
     Object data = getDataObjectFromRelation(vf.getRecordType(), vf.getMapName(), source, vf, false);
     List<?> values = valuesOf(vf, data);
     v.process(first(values), (data instanceof List) ? values : data, statusContainer, vf);
     if (v.getName() != null)
      masterVariableMap.put(v.getName(), v.getValue());
    }
   }
   else if (!(o instanceof CommentItem))
    ret.add(o);
  }
  return ret;
 }

 public String valueOf(Condition c, Relation source)
 {
  Field vf = c.getValueField1();
  if (vf == null)
   return null;
  List<?> values = valuesOf(vf, getDataObjectFromRelation(vf.getRecordType(), vf.getMapName(), source, vf, false));
  // a typed date (a DATE field) compares as its text in the condition's INBOUND_PATTERN, as an inbound condition compares the data's text
  if (!values.isEmpty() && values.get(0) instanceof BGDate && vf.getInboundPattern() != null)
   return ((BGDate) values.get(0)).format(vf.getInboundPattern());
  return first(values);
 }

 /**
  * The data of a field: its value for CONSTANT, a session or outbound variable for SESSION/SESSION_DATA/VARIABLE, the
  * date (TODAY, TOMORROW, YESTERDAY), record number or session variable for SYSTEM_DATA, the counts of a loop for LOOP_COUNT,
  * SEGMENT_COUNT and GLOBAL_SEGMENT_COUNT, else the map name in the relation of the record type
  * (the given relation, one above it, or the first one below it).
  */
 public Object getDataObjectFromRelation(String recType, String mapName, Relation rel, Field field, boolean isXML)
 {
  String fieldType = (field == null) ? null : field.getFieldType();
  // a constant is written REPEAT times (the template reader takes a constant's REPEAT from its LENGTH, e.g. a filler)
  if ("CONSTANT".equals(fieldType) || "CONSTANT".equals(recType))
   return (field == null || field.getValue() == null) ? null : field.getValue().repeat(Math.max(field.getRepeat(), 1));
  if ("SESSION".equals(fieldType) || "SESSION_DATA".equals(recType) || "VARIABLE".equals(recType))
   return masterVariableMap.get(mapName);
  // the counts of the loop of TYPE mapName; a segment count takes in the record being written
  if ("LOOP_COUNT".equals(recType))
   return String.valueOf(loopCounts.getOrDefault(mapName, 0L));
  if ("SEGMENT_COUNT".equals(recType) || "GLOBAL_SEGMENT_COUNT".equals(recType))
  {
   Long start = ("SEGMENT_COUNT".equals(recType) ? segmentStarts : globalSegmentStarts).get(mapName);
   return (start == null) ? null : String.valueOf(recordNumber - start + 1);
  }
  // the messages of the run's items (MESSAGE_STRING), as a variable item reads them
  if ("STATUS_MESSAGES".equals(recType))
   return (wfSession == null) ? null : wfSession.getAllStatusMessages();
  if ("TRADING_PARTNER_KEYS".equals(recType))
   return (tpi == null) ? null : tpi.getValueByKey(mapName);
  if ("SYSTEM_DATA".equals(recType))
  {
   if ("RECORD_NUMBER".equals(mapName))
    return String.valueOf(recordNumber + 1);
   // TODAY, TOMORROW and YESTERDAY are the names the Workbench offers
   if ("DATE".equals(mapName) || "CURRENT_DATE".equals(mapName) || "TODAY".equals(mapName))
    return new Date();
   if ("TOMORROW".equals(mapName) || "YESTERDAY".equals(mapName))
    return new Date(System.currentTimeMillis() + ("TOMORROW".equals(mapName) ? 1 : -1) * 86400000L);
   if ("TIME".equals(mapName))
    return new SimpleDateFormat("HHmmss").format(new Date());
   // the run's own names the Workbench offers (a called workflow's item variables hold its TRANSACTION_ID too)
   if ("TRANSACTION_ID".equals(mapName) && wfSession != null && wfSession.getTransaction() != null)
    return wfSession.getTransaction().getTransactionId();
   com.norsalor.bridgegate.workflow.Workflow wf = (wfSession == null) ? null : wfSession.getWorkflow();
   if (wf != null && ("WORKFLOW_NAME".equals(mapName) || "WORKFLOW_GROUP_NAME".equals(mapName) || "ACCOUNT_NAME".equals(mapName)))
    return "WORKFLOW_NAME".equals(mapName) ? wf.getName() : "ACCOUNT_NAME".equals(mapName) ? wf.getAccountName() : wf.getWorkflowGroupName();
   if ("GUID".equals(mapName))
    return java.util.UUID.randomUUID().toString();
   // the others (OUT_EDI_VERSION, OUT_TRANS_SET, IN_FIELD_DELIMITER ...) are the run's session variables
   return (wfSession == null) ? null : wfSession.getSessionVarByEndsWith(wfItemId, mapName, true);
  }
  if (rel == null || mapName == null)
   return null;
  if (recType == null || recType.length() == 0 || recType.equals(rel.getType()))
   return rel.getRelationMap().get(mapName);
  Relation up = rel.getParentRelation(recType);
  if (up != null)
   return up.getRelationMap().get(mapName);
  String parent = (field == null) ? null : field.getParent();
  return rel.getDataObjectPatient(recType, mapName, isXML, false, parent);
 }

 /** Nothing is held open by this processor between relations. */
 public void clearCustomDBResultSets()
 {
  Log.debug(getClass(), () -> "Loops written for " + outboundName + ": " + loopCount);
 }

 /** Ends output validation: the formatter's errors go to the log. */
 public void closeOutValidator()
 {
  for (String e : getErrors())
   Log.warn(getClass(), e);
 }
}
