/*
 * Builds an inbound template model from XML, filling a Record tree and a header map that the
 * caller supplies and that the parser then keeps as its own body and templateHeader. readTemplate
 * resolves the file path, opens it and hands the stream to readTemplateRepo, caching the parser
 * only on success. readTemplateRepo parses the DOM in two passes: TEMPLATE_HEADER first, so
 * fileType is known, then the record sections. createRecord and fillRecord then recurse through
 * nested records. Conditions from any record collect in the header's shared CONDITIONLIST rather
 * than in the record.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads inbound templates in the older XML form (InputTemplateJSONParser reads the JSON form)
 * into the same model:
 * TEMPLATE_HEADER attributes become the header; HEADER, BODY and TRAILER hold RECORD_TYPE
 * elements (records, nested as in the file) with DATA (fields), FIELD (the record's own field),
 * FIELD_GROUP, COMMENT, CONDITION (into the header's CONDITIONLIST), EDIT_RULE, QUERY, CLAUSE and
 * QUERY_LINK elements.
 */
public class InputTemplateXMLParser extends TemplateParser
{
 private static final long serialVersionUID = 1L;
 /** Attributes that are stored URL-encoded. */
 private static final Set<String> ENCODED = new HashSet<String>(Arrays.asList("DELIMITER", "LINEDELIMITER", "VALUE", "COMPARE",
   "PATTERN", "TIMEZONE", "SUBSTRING", "GROUP_SEPARATOR", "REPETITION_DELIMITER", "ESCAPE_CHARACTER", "SUBCOMPONENT_DELIMITER",
   "COMPONENT_DELIMITER", "FIELD_DELIMITER", "PARENT", "VAL_BEGIN_DELIMITER", "VAL_END_DELIMITER", "NOTES",
   "FIELD_NAMES", "RANGE_VALUES", "BY_PASS_VALIDATION_ALLOW_VALUES", "SHOULD_ALLOW_BY_PASS"));

 /**
  * Replaced by the caller's record in readTemplateRepo; this default is only what getBody returns
  * before any read.
  */
 private Record body = new Record();
 private Map templateHeader = new HashMap();
 /**
  * Set from the FILETYPE header attribute after alias mapping. It stays "" until a TEMPLATE_HEADER
  * is read, and fillRecord and createCondition depend on it.
  */
 private String fileType = "";

 public InputTemplateXMLParser()
 {
  super();
 }

 public static void removeFromCache(String templateFile)
 {
  TemplateParser.removeInboundFromCache(templateFile);
 }

 public Record getBody()
 {
  return body;
 }

 public Map getTemplateHeader()
 {
  return templateHeader;
 }

 /**
  * Reads a template file given relative to the account root (or absolute); false when it cannot
  * be read.
  */
 public boolean readTemplate(Record body, Map<String,Object> templateHeader, String templateFile, HashMap fileHeaderMap,
   HashMap fileFooterMap, boolean cache)
 {
  File f = new File(templateFile);
  // A relative path is taken under the account root directory, while an absolute one is used as
  // given.
  if (!f.isAbsolute())
   f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile);
  // The first path segment becomes accountName, e.g. "acct/in/order.xml" gives "acct". A path with
  // no '/' or a leading '/' (index 0) leaves accountName unchanged.
  int index = templateFile.indexOf('/');
  if (index > 0)
   accountName = templateFile.substring(0, index);
  // Failing to open the file (e.g. a missing file) is caught below like a parse failure, and the
  // stream is closed in every case.
  try (InputStream is = new FileInputStream(f))
  {
   boolean ok = readTemplateRepo(body, templateHeader, templateFile, is, fileHeaderMap, fileFooterMap);
   // The parser is cached only when parsing succeeded and the caller asked for caching.
   if (ok && cache)
    TemplateParser.cacheTemplate(templateFile, this);
   return ok;
  }
  catch (Exception e)
  {
   Log.error(getClass(), "Unable to read XML template " + f.getPath() + ": " + e.getMessage());
   // Points the parser at the caller's objects even when the stream never opened, so getBody and
   // getTemplateHeader match what the caller passed.
   this.body = body;
   this.templateHeader = templateHeader;
   return false;
  }
 }

 /**
  * Reads a template from a stream (a template of the repository): the XML form, or the JSON form
  * when the text starts with '{'.
  */
 public boolean readTemplateRepo(Record body, Map<String,Object> templateHeader, String templateFile, InputStream is,
   HashMap fileHeaderMap, HashMap fileFooterMap)
 {
  // These are assigned before parsing because conditionList and createCondition read them while
  // records are being built.
  this.body = body;
  this.templateHeader = templateHeader;
  // The root gets type "NONE", which fillRecord copies into each top-level record as its parent.
  body.setRecordType("NONE");
  body.setParent("NONE");
  try
  {
   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
   // A document containing a DOCTYPE declaration fails to parse, and the method returns false.
   dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
   Document doc = dbf.newDocumentBuilder().parse(is);
   Element root = doc.getDocumentElement();
   // The header is read in a pass of its own before any record. This way fillRecord's data type
   // and createCondition's EDI check see the final fileType wherever TEMPLATE_HEADER sits among
   // the root's children.
   for (Element section : children(root))
    if ("TEMPLATE_HEADER".equals(section.getTagName()))
     readHeader(section);
   for (Element section : children(root))
   {
    String name = section.getTagName();
    // Records from HEADER, BODY and TRAILER all land in the same body list, in document order.
    // Other root children, and non-record children of these sections, are ignored.
    if ("HEADER".equals(name) || "BODY".equals(name) || "TRAILER".equals(name))
     for (Element r : children(section))
      if (isRecord(r))
       body.getRecordList().add(createRecord(r, body));
   }
   // Any exception yields false, and the body may then hold the records read before the failure.
   return true;
  }
  catch (Exception e)
  {
   Log.error(getClass(), "Unable to read inbound template " + templateFile + ": " + e.getMessage());
   return false;
  }
 }

 private void readHeader(Element header)
 {
  HashMap<String,String> attrs = attributes(header);
  for (Map.Entry<String,String> e : attrs.entrySet())
  {
   String value = e.getValue();
   if ("FILETYPE".equals(e.getKey()))
   {
    // FILETYPE aliases are normalized, XLS to EXCEL and SDF to FIXED_LENGTH, and the normalized
    // value is what the header map stores. A later TEMPLATE_HEADER overwrites an earlier one key
    // by key.
    if ("XLS".equals(value))
     value = "EXCEL";
    else if ("SDF".equals(value))
     value = "FIXED_LENGTH";
    fileType = value;
   }
   templateHeader.put(e.getKey(), value.intern());
  }
 }

 private static boolean isRecord(Element e)
 {
  return "RECORD_TYPE".equals(e.getTagName()) || "RECORD".equals(e.getTagName());
 }

 private Record createRecord(Element rec, Record parentRecord)
 {
  Record record = new Record();
  fillRecord(record, rec, parentRecord);
  return record;
 }

 private void fillRecord(Record record, Element rec, Record parentRecord)
 {
  // Uses fileType, which is why the header pass must run first.
  record.setDataType(DataType.getDataType(fileType));
  record.setAttribs(attributes(rec));
  // The name copies the record type as it reads after the attributes are applied on the line
  // above.
  record.setName(record.getRecordType());
  record.setParentRecord(parentRecord);
  record.setParent(parentRecord.getRecordType());
  // Collects DATA, FIELD_GROUP and COMMENT items in document order. It replaces the record's field
  // list at the end of the method.
  ArrayList<TemplateItem> fieldList = new ArrayList<TemplateItem>();
  for (Element child : children(rec))
  {
   String name = child.getTagName();
   if (isRecord(child))
    record.getRecordList().add(createRecord(child, record));
   else if ("DATA".equals(name))
   {
    Field field = new Field(attributes(child));
    field.setParentRecord(record);
    field.setRecordType(record.getRecordType());
    fieldList.add(field);
   }
   else if ("FIELD".equals(name))
   {
    // The record's own single field; a second FIELD element replaces the first.
    Field field = new Field(attributes(child));
    field.setParentRecord(record);
    field.setRecordType(record.getRecordType());
    record.setField(field);
   }
   else if ("FIELD_GROUP".equals(name))
   {
    FieldGroup fg = new FieldGroup();
    // A field group is filled like a record with this record as its parent, so its own DATA
    // children become its fields.
    fillRecord(fg, child, record);
    fieldList.add(fg);
   }
   else if ("COMMENT".equals(name) && loadComments())
   {
    HashMap<String,String> c = attributes(child);
    // Without a COMMENT attribute, the element's trimmed text becomes the comment.
    if (!c.containsKey("COMMENT") && child.getTextContent() != null)
     c.put("COMMENT", child.getTextContent().trim());
    fieldList.add(new CommentItem(c));
   }
   else if ("CONDITION".equals(name))
    conditionList().add(createCondition(child, record));
   else if ("EDIT_RULE".equals(name))
    record.addRule(new EditRule(attributes(child)));
   else if ("QUERY".equals(name))
   {
    record.setQueryType(child.getAttribute("QUERY_TYPE"));
    record.setQueryValue(child.getAttribute("VALUE"));
   }
   else if ("CLAUSE".equals(name))
   {
    // CLAUSE bypasses attributes(), so its VALUE is decoded here. Only ARG children with ARGTYPE
    // "IN" become clause fields.
    Clause clause = new Clause(child.getAttribute("TYPE"), decode(child.getAttribute("VALUE")));
    for (Element arg : children(child))
     if ("ARG".equals(arg.getTagName()) && "IN".equals(arg.getAttribute("ARGTYPE")))
      clause.getFieldList().add(new Field(attributes(arg)));
    record.getClauseList().add(clause);
   }
   else if ("QUERY_LINK".equals(name))
    record.getQueryLinkList().add(new QueryLink(attributes(child)));
  }
  record.setFieldList(fieldList);
 }

 private ArrayList conditionList()
 {
  // Created on the first condition and then shared by every record of the template.
  ArrayList list = (ArrayList) templateHeader.get("CONDITIONLIST");
  if (list == null)
  {
   list = new ArrayList();
   templateHeader.put("CONDITIONLIST", list);
  }
  return list;
 }

 private Condition createCondition(Element cond, Record record)
 {
  HashMap<String,String> attrs = attributes(cond);
  // FIELD_NAME stands in for a missing MAPNAME. RECORDTYPE is dropped because the record type
  // comes from the enclosing record instead.
  if (attrs.containsKey("FIELD_NAME") && !attrs.containsKey("MAPNAME"))
   attrs.put("MAPNAME", attrs.get("FIELD_NAME"));
  attrs.remove("RECORDTYPE");
  Condition condition = new Condition(attrs);
  condition.setRecordType(record.getRecordType());
  // For EDI the simple parent string is used, and for other file types the record's parent type.
  condition.setParentString("EDI".equals(fileType) ? record.getParentStringSimple() : record.getParent());
  ArrayList nested = new ArrayList();
  for (Element child : children(cond))
   if ("CONDITION".equals(child.getTagName()))
    nested.add(createCondition(child, record));
  condition.setConditionList(nested);
  // During this call body holds only the top-level records finished before the current one,
  // because createRecord returns before its result is added.
  condition.calculateDerived(body, fileType);
  return condition;
 }

 private static String decode(String v)
 {
  try
  {
   // Null passes through, e.g. "%2C" becomes "," and "+" becomes a space. A value the decoder
   // rejects is returned undecoded.
   return (v == null) ? null : URLDecoder.decode(v, "UTF-8");
  }
  catch (Exception e)
  {
   return v;
  }
 }

 private static HashMap<String,String> attributes(Element e)
 {
  HashMap<String,String> o = new HashMap<String,String>();
  NamedNodeMap attrs = e.getAttributes();
  for (int i = 0; i < attrs.getLength(); i++)
  {
   Node a = attrs.item(i);
   // Names are upper-cased before the ENCODED check and storage, so "delimiter" and "DELIMITER"
   // are treated alike. If two names collide after upper-casing, the later one in the attribute
   // map wins.
   String key = a.getNodeName().toUpperCase().intern();
   String value = a.getNodeValue();
   if (ENCODED.contains(key))
    value = decode(value);
   // attributeValue is applied to the already decoded value.
   o.put(key, attributeValue(key, value).intern());
  }
  return o;
 }

 private static List<Element> children(Element e)
 {
  List<Element> ret = new ArrayList<Element>();
  NodeList nl = e.getChildNodes();
  // Only direct element children are kept; text, comments and other node kinds are skipped.
  for (int i = 0; i < nl.getLength(); i++)
   if (nl.item(i) instanceof Element)
    ret.add((Element) nl.item(i));
  return ret;
 }
}
