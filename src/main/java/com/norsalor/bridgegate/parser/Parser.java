package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.DataHandlerBase;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.Translator;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.format.FormatResult;
import com.norsalor.bridgegate.format.StandardDateFormatter;
import com.norsalor.bridgegate.format.StandardFloatFormatter;
import com.norsalor.bridgegate.format.StandardIntegerFormatter;
import com.norsalor.bridgegate.format.StandardPackedIntFormatter;
import com.norsalor.bridgegate.format.StandardZonedIntFormatter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.DataFormatUtil;
import com.norsalor.util.log.Log;

import com.norsalor.bridgegate.Clause;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Reads inbound data with an inbound template into a relation tree. The data is split into records
 * by the template's line delimiter; each record is identified by the conditions of the template
 * (a record without conditions takes any record no conditioned record claims), hung under the
 * nearest open relation of its parent record, and its fields are read by the subclass.
 */
public abstract class Parser
{
 private Translator translator;
 private IDataType dataType;
 private long byteCount;
 private String inboundEncoding;
 private int recordNumber;
 private String wfItemId;
 private WFSession wfSession;
 private DataHandlerBase dataHandlerThread;

 /** Reads the fields of one record of data into the relation of that record. */
 protected abstract void parseRecord(Record record, Object oRecord, Relation relation) throws BridgeGateParseException;

 /**
  * The parser for a template's file type: DELIMITED/CSV, FIXED_LENGTH, MULTI_DELIMITED/HL7, DATABASE, EDI, JSON or XML.
  */
 public static Parser getParser(String fileType)
 {
  if (fileType == null)
   return new DelimitedParser();
  switch (fileType.toUpperCase())
  {
   case "MULTI_DELIMITED":
   case "HL7":
    return new MultiDelimitedParser();
   case "DATABASE":
    return new DatabaseParser();
   case "FIXED_LENGTH":
    return new FixedLengthParser();
   case "EDI":
    return new EDIParser();
   case "JSON":
    return new JSONParser();
   case "XML":
    return new XMLParser();
   default:
    return new DelimitedParser();
  }
 }

 public Translator getTranslator() { return translator; }
 public void setTranslator(Translator translator) { this.translator = translator; }

 public TranslatorInfo getTranslatorInfo()
 {
  return (translator == null) ? null : translator.getTranslatorInfo();
 }

 public IDataType getDataType() { return dataType; }
 public void setDataType(IDataType dataType) { this.dataType = dataType; }

 public long getByteCount() { return byteCount; }
 public void setByteCount(long byteCount) { this.byteCount = byteCount; }

 public String getInboundEncoding() { return inboundEncoding; }
 public void setInboundEncoding(String inboundEncoding) { this.inboundEncoding = inboundEncoding; }

 public int getRecordNumber() { return recordNumber; }
 public void setRecordNumber(int recordNumber) { this.recordNumber = recordNumber; }

 /** The workflow item (translate step) and session the data is read for. */
 public String getWfItemId() { return wfItemId; }
 public void setWfItemId(String wfItemId) { this.wfItemId = wfItemId; }
 public WFSession getWfSession() { return wfSession; }
 public void setWfSession(WFSession wfSession) { this.wfSession = wfSession; }

 /**
  * The data handler that reads the records in its thread; while one is set, values are kept as
  * read (text), the handler formats them by their field types.
  */
 public DataHandlerBase getDataHandlerThread() { return dataHandlerThread; }
 public void setDataHandlerThread(DataHandlerBase dataHandlerThread) { this.dataHandlerThread = dataHandlerThread; }

 /**
  * Reads one record of data (for a data handler, which builds the relation tree itself): the
  * record is identified among all records of the template unless given, and read into relation
  * (a new one when null). Data that fits no record gives a relation without a parsed record.
  */
 public Relation parseRecord(Object oRecord, Record record, Relation relation, int recordNumber) throws BridgeGateParseException
 {
  this.recordNumber = recordNumber;
  Relation rel = (relation == null) ? new Relation() : relation;
  rel.setRecordNumber(recordNumber);
  if (record == null && oRecord instanceof String)
  {
   List<Record> records = new ArrayList<Record>();
   collectRecords(getTranslatorInfo().getBodyRecord(), records);
   record = identifyRecord(records, (String) oRecord);
  }
  if (record == null)
  {
   debug("Record " + recordNumber + " fits no record of the template");
   return rel;
  }
  rel.setType(record.getRecordType());
  rel.setParsedRelationRecord(record);
  parseRecord(record, oRecord, rel);
  return rel;
 }

 private String header(String key)
 {
  TranslatorInfo ti = getTranslatorInfo();
  Object o = (ti == null) ? null : ti.getTemplateHeader().get(key);
  return (o == null) ? null : o.toString();
 }

 /** The record delimiter of the template: LINEDELIMITER with CRLF/CR/LF spelled out; null for lines. */
 protected String getRecordDelimiter()
 {
  String d = header("LINEDELIMITER");
  if (d == null || d.length() == 0 || "CRLF".equals(d) || "LF".equals(d) || "\n".equals(d) || "\r\n".equals(d))
   return null;
  if ("CR".equals(d))
   return "\r";
  return d;
 }

 /** The field delimiter: the record's own DELIMITER attribute, else the template's. */
 protected String getFieldDelimiter(Record record)
 {
  String d = (record == null) ? null : record.getAttribs().get("DELIMITER");
  if (d == null)
   d = header("DELIMITER");
  if (d == null)
   d = header("FIELD_DELIMITER");
  return (d == null) ? "" : d;
 }

 /** The record without its trailing record delimiter and line ends (also line ends after the delimiter). */
 protected String stripRecordDelimiter(String aRecord)
 {
  if (aRecord == null)
   return "";
  while (aRecord.endsWith("\n") || aRecord.endsWith("\r"))
   aRecord = aRecord.substring(0, aRecord.length() - 1);
  String rd = getRecordDelimiter();
  if (rd != null && aRecord.endsWith(rd))
   aRecord = aRecord.substring(0, aRecord.length() - rd.length());
  while (aRecord.endsWith("\n") || aRecord.endsWith("\r"))
   aRecord = aRecord.substring(0, aRecord.length() - 1);
  return aRecord;
 }

 /**
  * The position of the next delimiter at or after begin that is not escaped by the escape
  * character; the record's length when there is none; -1 when there is no delimiter to look for.
  */
 protected int getFieldEndPosition(String aRecord, int begin, String delimiter, String escapeChar)
 {
  if (delimiter == null || delimiter.length() == 0)
   return -1;
  if (begin < 0)
   return aRecord.length();
  int pos = aRecord.indexOf(delimiter, begin);
  while (pos > 0 && escapeChar != null && escapeChar.length() > 0
    && aRecord.startsWith(escapeChar, pos - escapeChar.length()))
   pos = aRecord.indexOf(delimiter, pos + delimiter.length());
  return (pos == -1) ? aRecord.length() : pos;
 }

 /**
  * Puts the text from begin to end (the record's end when end is not found) into valueSB and gives
  * the begin of the next value (past the delimiter).
  */
 protected int getValue(int begin, int end, String aRecord, int csvLen, StringBuilder valueSB, int delimiterLen)
 {
  if (end < 0 || end > aRecord.length())
   end = aRecord.length();
  if (begin < 0 || begin > end)
   return end + delimiterLen;
  String v = aRecord.substring(begin, end);
  if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
   v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
  valueSB.append(v);
  return end + delimiterLen;
 }

 /**
  * Reads one field value: the value of a repeating field is split on the repetition delimiter,
  * escaped delimiters are unescaped, and each value goes into the relation.
  */
 protected void processField(String value, Field field, Relation relation, String recordType, String repetitionDelimiter, String escapeChar, int seqIndex)
 {
  if (field == null)
   return;
  if (value != null && escapeChar != null && escapeChar.length() > 0)
   value = value.replace(escapeChar + escapeChar, "\u0000").replace(escapeChar, "").replace("\u0000", escapeChar);
  if (value != null && field.isRepeatingField() && repetitionDelimiter != null && repetitionDelimiter.length() > 0
    && value.contains(repetitionDelimiter))
  {
   int seq = seqIndex;
   for (String part : value.split(java.util.regex.Pattern.quote(repetitionDelimiter), -1))
    processParsedValue(recordType, field, part, relation.getRelationMap(), seq++);
   field.setValue(value);
   return;
  }
  field.setValue(processParsedValue(recordType, field, value, relation.getRelationMap(), seqIndex));
 }

 /**
  * Puts a parsed value into the relation map under the field's map name (a repeating field keeps
  * a list of its values) and gives the value as stored. A CONSTANT field keeps its template value;
  * TRIM = TRUE (or the template's TRIMDATA = TRUE) trims; SUBSTRING takes the portion it names.
  */
 protected String processParsedValue(String recordType, Field field, String value, Map<String,Object> relationMap, int seqIndex)
 {
  return processParsedValue(recordType, field, value, relationMap, false, null, seqIndex);
 }

 /**
  * As processParsedValue; with valueFromResultSet a typed value the parser already stored stays.
  * INTEGER, FLOAT, DATE (by INBOUND_PATTERN), PACKED_INT and ZONED_INT values are kept typed (a
  * number, a date); a value that does not fit its type is kept as text and the error logged.
  */
 protected String processParsedValue(String recordType, Field field, String value, Map<String,Object> relationMap,
   boolean valueFromResultSet, String pattern, int seqIndex)
 {
  if (field == null)
   return value;
  if ("CONSTANT".equals(field.getFieldType()))
   value = field.getValue();
  value = prepareValue(field, value, getTranslatorInfo());
  String key = (field.getMapName() != null) ? field.getMapName() : field.getName();
  if (key == null || relationMap == null)
   return value;
  if (valueFromResultSet && relationMap.containsKey(key))
   return value;
  synchronized (relationMap)
  {
   if (field.isRepeatingField())
   {
    Object o = relationMap.get(key);
    ArrayList<Object> list = (o instanceof ArrayList) ? (ArrayList<Object>) o : new ArrayList<Object>();
    list.add(value == null ? "" : value);
    relationMap.put(key, list);
   }
   else
    relationMap.put(key, (value == null) ? "" : (dataHandlerThread != null) ? value : typed(field, value, getTranslatorInfo(), "Record " + recordNumber));
  }
  return value;
 }

 /**
  * A read value as its field takes it: TRIM = TRUE (or the template's TRIMDATA = TRUE) trims,
  * SUBSTRING takes the portion it names, as the Workbench tries it out. The XML and JSON readers
  * take their values through it too.
  */
 public static String prepareValue(Field field, String value, TranslatorInfo ti)
 {
  Object trimData = (ti == null) ? null : ti.getTemplateHeader().get("TRIMDATA");
  if (value != null && ("TRUE".equalsIgnoreCase((String) field.getTemplateAttribs().get("TRIM")) || "TRUE".equalsIgnoreCase(String.valueOf(trimData))))
   value = value.trim();
  if (value != null && field.getTemplateAttribs().get("SUBSTRING") != null)
   try { value = new DataFormatUtil().getSubString(value, field.getTemplateAttribs().get("SUBSTRING").toString(), null); }
   catch (Exception e) { Log.warn(Parser.class, "Field " + field.getMapName() + ": " + e.getMessage()); }
  return value;
 }

 /** The value in the form its field type keeps it (the XML reader takes its values through it too). */
 public static Object typed(Field field, String value, TranslatorInfo ti, String where)
 {
  String ft = field.getFieldType();
  if (ft == null || value.trim().length() == 0)
   return value;
  FormatResult r;
  switch (ft)
  {
   case "INTEGER": r = new StandardIntegerFormatter(ti).format(value, field); break;
   case "FLOAT": r = new StandardFloatFormatter(ti).format(value, field); break;
   case "DATE": r = new StandardDateFormatter(ti).format(value, field); break;
   case "PACKED_INT": r = new StandardPackedIntFormatter(ti, null).format(value, field); break;
   case "ZONED_INT": r = new StandardZonedIntFormatter(ti, null).format(value, field); break;
   default: return value;
  }
  if (r.hasErrors())
  {
   Log.warn(Parser.class, where + ": " + r.getErrors());
   return value;
  }
  return (r.getValue() == null) ? value : r.getValue();
 }

 /**
  * Reads all records of the data into a relation tree whose root (type NONE) holds the top
  * records. Data that has a record no template record fits is refused.
  */
 public Relation parse(Reader data) throws BridgeGateParseException
 {
  TranslatorInfo ti = getTranslatorInfo();
  if (ti == null)
   throw new BridgeGateParseException(LocalizedText.encodeKey("ERR_NO_INBOUND_TEMPLATE"));
  Record body = ti.getBodyRecord();
  Relation root = new Relation();
  root.setType("NONE");
  root.setParsedRelationRecord(body);
  Deque<Relation> open = new ArrayDeque<Relation>();
  open.push(root);
  List<Record> records = new ArrayList<Record>();
  collectRecords(body, records);
  recordNumber = 0;
  try
  {
   for (String aRecord : splitRecords(data))
   {
    if (stripRecordDelimiter(aRecord).length() == 0)
     continue;
    recordNumber++;
    Record record = identifyRecord(records, aRecord);
    if (record == null)
     throw new BridgeGateParseException(LocalizedText.encodeKey("ERR_RECORD_NOT_IDENTIFIED_") + " " + recordNumber + ": " + (aRecord.length() > 40 ? aRecord.substring(0, 40) : aRecord));
    while (open.size() > 1 && open.peek().getParsedRelationRecord() != record.getParentRecord())
     open.pop();
    Relation parent = open.peek();
    Relation rel = new Relation();
    rel.setType(record.getRecordType());
    rel.setParentType(parent.getType());
    rel.setParsedRelationRecord(record);
    rel.setRecordNumber(recordNumber);
    parent.addRelation(rel);
    parseRecord(record, aRecord, rel);
    open.push(rel);
   }
  }
  catch (IOException e)
  {
   throw new BridgeGateParseException(e.getMessage(), e);
  }
  root.setFullyLoaded(true);
  return root;
 }

 /**
  * Reads database rows into a relation tree: each record with a QUERY (or of query type SELECT,
  * the select list of its fields) runs it (with its CLAUSEs appended, their IN arguments taken
  * from the enclosing relations by map name), gives a relation for each row, and its child
  * records run their queries for that row.
  */
 public Relation parse(Connection connection) throws BridgeGateParseException
 {
  TranslatorInfo ti = getTranslatorInfo();
  if (ti == null)
   throw new BridgeGateParseException(LocalizedText.encodeKey("ERR_NO_INBOUND_TEMPLATE"));
  Relation root = new Relation();
  root.setType("NONE");
  root.setParsedRelationRecord(ti.getBodyRecord());
  recordNumber = 0;
  for (Record r : ti.getBodyRecord().getRecordList())
   readRows(connection, r, root);
  root.setFullyLoaded(true);
  return root;
 }

 private void readRows(Connection connection, Record record, Relation parent) throws BridgeGateParseException
 {
  String query = record.getQueryValue();
  if ((query == null || query.trim().length() == 0) && "SELECT".equals(record.getQueryType()))
   query = selectList(record);
  if (query == null || query.trim().length() == 0)
   return;
  StringBuilder sql = new StringBuilder(query.trim());
  List<Object> args = new ArrayList<Object>();
  for (Object o : record.getClauseList())
  {
   Clause clause = (Clause) o;
   // a clause holding the FROM part (as the SQL import writes it) goes in as it is
   boolean from = clause.getValue() != null && clause.getValue().trim().toUpperCase().startsWith("FROM");
   sql.append(' ').append(from ? "" : clause.getType() + " ").append(clause.getValue());
   for (Object f : clause.getFieldList())
    args.add(lookup(parent, ((Field) f).getMapName()));
  }
  try (PreparedStatement ps = connection.prepareStatement(sql.toString()))
  {
   for (int i = 0; i < args.size(); i++)
    ps.setObject(i + 1, args.get(i));
   try (ResultSet rs = ps.executeQuery())
   {
    while (rs.next())
    {
     recordNumber++;
     Relation rel = new Relation();
     rel.setType(record.getRecordType());
     rel.setParentType(parent.getType());
     rel.setParsedRelationRecord(record);
     rel.setRecordNumber(recordNumber);
     parent.addRelation(rel);
     parseRecord(record, rs, rel);
     for (Record child : record.getRecordList())
      readRows(connection, child, rel);
    }
   }
  }
  catch (SQLException e)
  {
   throw new BridgeGateParseException(LocalizedText.encodeKey("ERR_QUERY_FAILED_") + " " + record.getRecordType() + ": " + e.getMessage(), e);
  }
 }

 /**
  * The select list of a record of query type SELECT (as the SQL import builds it): its fields'
  * columns ([TABLE.]COLUMN_NAME) in order, NULL for a field without one (the database parser
  * reads a field's value at its position).
  */
 private static String selectList(Record record)
 {
  StringBuilder sb = new StringBuilder();
  for (TemplateItem item : record.getFieldList())
  {
   if (!(item instanceof Field))
    continue;
   Field f = (Field) item;
   String table = (f.getTableName() != null && f.getTableName().length() > 0) ? f.getTableName() + "." : "";
   sb.append((sb.length() == 0) ? "SELECT " : ", ").append((f.getColumnName() == null) ? "NULL" : table + f.getColumnName());
  }
  return sb.toString();
 }

 /** The value of a map name in the relation or the nearest enclosing one that has it. */
 private static Object lookup(Relation rel, String mapName)
 {
  for (Relation r = rel; r != null; r = r.getParentRelation())
   if (r.getRelationMap().containsKey(mapName))
    return r.getRelationMap().get(mapName);
  return null;
 }

 private void collectRecords(Record parent, List<Record> out)
 {
  for (Record r : parent.getRecordList())
  {
   if (r instanceof FieldGroup)
    continue;
   out.add(r);
   collectRecords(r, out);
  }
 }

 /** The data split into records by the template's record delimiter (lines when it has none). */
 protected List<String> splitRecords(Reader data) throws IOException
 {
  List<String> ret = new ArrayList<String>();
  String rd = getRecordDelimiter();
  BufferedReader br = new BufferedReader(data);
  if (rd == null)
  {
   String line;
   while ((line = br.readLine()) != null)
    ret.add(line);
   return ret;
  }
  StringBuilder sb = new StringBuilder();
  char[] buf = new char[8192];
  int n;
  while ((n = br.read(buf)) > 0)
   sb.append(buf, 0, n);
  int begin = 0;
  int pos;
  while ((pos = sb.indexOf(rd, begin)) > -1)
  {
   ret.add(sb.substring(begin, pos));
   begin = pos + rd.length();
   // line ends after the delimiter (CR LF, ~ LF) belong to no record
   while (begin < sb.length() && (sb.charAt(begin) == '\n' || sb.charAt(begin) == '\r'))
    begin++;
  }
  if (begin < sb.length())
   ret.add(sb.substring(begin));
  return ret;
 }

 /**
  * The template record for a record of data: the first record whose conditions all hold;
  * failing that, the first record that has no conditions.
  */
 protected Record identifyRecord(List<Record> records, String aRecord)
 {
  TranslatorInfo ti = getTranslatorInfo();
  String line = stripRecordDelimiter(aRecord);
  Record fallback = null;
  for (Record r : records)
  {
   List<Condition> conds = ti.getConditions(r.getRecordType());
   if (conds.isEmpty())
   {
    if (fallback == null)
     fallback = r;
    continue;
   }
   List<String> fields = splitFields(r, line);
   boolean all = true;
   for (Condition c : conds)
   {
    if (!c.evaluateTree(cond -> { cond.calculateDerived(ti.getBodyRecord(), header("FILETYPE")); return cond.pickValue(line, fields); }))
    {
     all = false;
     break;
    }
   }
   if (all)
    return r;
  }
  return fallback;
 }

 /** The values of a record split on the field delimiter, for conditions that name a field number. */
 protected List<String> splitFields(Record record, String line)
 {
  List<String> ret = new ArrayList<String>();
  String d = getFieldDelimiter(record);
  if (d.length() == 0)
  {
   ret.add(line);
   return ret;
  }
  int begin = 0;
  while (begin <= line.length())
  {
   int end = line.indexOf(d, begin);
   if (end == -1)
    end = line.length();
   ret.add(line.substring(begin, end));
   begin = end + d.length();
  }
  return ret;
 }

 /** The fields of a record in template order, for subclasses that read by position. */
 protected List<TemplateItem> getItems(Record record)
 {
  return record.getFieldList();
 }

 protected void debug(String message)
 {
  Log.debug(getClass(), message);
 }
}
