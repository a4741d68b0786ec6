/*
 * Turns an XML outbound template into a header map and three Loop trees (file header, body, file
 * trailer). readTemplate parses the template file, or reuses a Document from a static cache keyed
 * by file path, and hands it to load; the stream constructor parses and loads at once. load walks
 * the root's child elements. buildLoop and fillList recurse through nested loops and IF/ELSE
 * blocks, and field fills missing attributes from the header's FIELDTYPE defaults. Every attribute
 * map comes from attributes, which upper-cases names, URL-decodes listed values and passes each
 * value through attributeValue.
 */
package com.norsalor.bridgegate;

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
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads outbound templates in the older XML form (OutputTemplateJSONParser reads the JSON form):
 * TEMPLATE_HEADER attributes become the header; FILE_HEADER, BODY and FILE_TRAILER are loops. A loop element holds LOOP (nested loops),
 * DATA (fields), FIELD (the loop's hidden field), COMMENT, ATTRIBUTE_LIST, EDIT_RULE, VARIABLE_LIST
 * and CONDITION elements (an IF/ELSE block: its CONDITIONLIST, IF_FIELDLIST and ELSE_FIELDLIST).
 */
public class OutputTemplateXMLParser extends TemplateParser
{
 private static final long serialVersionUID = 1L;
 /**
  * Upper-cased attribute names whose values attributes URL-decodes before storing them, so a
  * DELIMITER written as "%7C" is stored as "|".
  */
 private static final Set<String> ENCODED = new HashSet<String>(Arrays.asList("DELIMITER", "LINEDELIMITER", "VALUE", "PATTERN",
   "TIMEZONE", "SUBSTRING", "PARENT", "SOURCE_PARENT", "FILLCHAR", "GROUP_SEPARATOR", "REPETITION_DELIMITER",
   "SUBCOMPONENT_DELIMITER", "ESCAPE_CHARACTER", "RECORDDELIM", "VAL_BEGIN_DELIMITER", "VAL_END_DELIMITER", "PARENT2", "START_VALUE",
   "SUB", "REPLACE", "MASK", "RANGE_VALUES", "COMMENT", "BY_PASS_VALIDATION_ALLOW_VALUES", "SHOULD_ALLOW_BY_PASS", "FIELD_NAMES"));
 /**
  * Parsed documents shared by every instance, keyed by file path. A cached entry is reused until
  * removeFromCache drops it, so a changed file is not re-read while it is cached.
  */
 private static final Map<String,Document> docCache = new ConcurrentHashMap<String,Document>();

 private final OutboundTemplate outboundTemplate;
 private HashMap templateHeader = new HashMap();
 private HashMap masterVariableMap = new HashMap();
 private Loop body = new Loop();
 private Loop fileHeaderLoop = new Loop();
 private Loop fileFooterLoop = new Loop();
 /**
  * Set only at the end of load, so it stays false after a failed read.
  */
 private boolean docParsed;

 public OutputTemplateXMLParser(OutboundTemplate outboundTemplate, boolean loadComments)
 {
  this.outboundTemplate = outboundTemplate;
  setLoadComments(loadComments);
 }

 /** Reads the template from the stream at once. */
 public OutputTemplateXMLParser(OutboundTemplate outboundTemplate, InputStream is, boolean loadComments)
 {
  this(outboundTemplate, loadComments);
  try
  {
   // Failures are logged, not thrown; callers learn of them only through isDocParsed.
   load(parse(is));
  }
  catch (Exception e)
  {
   Log.error(getClass(), "Unable to read XML outbound template: " + e.getMessage());
  }
 }

 public static void removeFromCache(String templateFile)
 {
  if (templateFile != null)
   docCache.remove(templateFile);
 }

 public boolean isDocParsed() { return docParsed; }
 public Loop getBody() { return body; }
 public Loop getFileHeaderLoop() { return fileHeaderLoop; }
 public Loop getFileFooterLoop() { return fileFooterLoop; }
 public HashMap getTemplateHeader() { return templateHeader; }
 public HashMap getMasterVariableMap() { return masterVariableMap; }

 /** Reads the template file of the outbound template; false when it cannot be read. */
 public boolean readTemplate(boolean cache)
 {
  File f = outboundTemplate.getTemplateFile();
  String key = f.getPath();
  try
  {
   // With cache false the cache is neither read nor written.
   Document doc = cache ? docCache.get(key) : null;
   if (doc == null)
   {
    // The stream is closed before load runs, since the DOM holds everything load needs.
    try (InputStream is = new FileInputStream(f))
    {
     doc = parse(is);
    }
    if (cache)
     docCache.put(key, doc);
   }
   load(doc);
   return true;
  }
  catch (Exception e)
  {
   Log.error(getClass(), "Unable to read XML outbound template " + key + ": " + e.getMessage());
   return false;
  }
 }

 private static Document parse(InputStream is) throws Exception
 {
  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  // A template containing a DOCTYPE declaration makes parse throw, so readTemplate logs it and
  // returns false.
  dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
  return dbf.newDocumentBuilder().parse(is);
 }

 private void load(Document doc)
 {
  // The header and variable maps are rebuilt on every load, while each loop is replaced only when
  // its section element is present.
  templateHeader = new HashMap();
  masterVariableMap = new HashMap();
  for (Element section : children(doc.getDocumentElement()))
  {
   String name = section.getTagName();
   if ("TEMPLATE_HEADER".equals(name))
    templateHeader.putAll(attributes(section));
   else if ("FILE_HEADER".equals(name))
    fileHeaderLoop = buildLoop(section, null);
   else if ("BODY".equals(name))
    body = buildLoop(section, null);
   else if ("FILE_TRAILER".equals(name))
    fileFooterLoop = buildLoop(section, null);
  }
  docParsed = true;
 }

 private Loop buildLoop(Element e, Loop parent)
 {
  HashMap attrs = attributes(e);
  // Either a FIELD_GROUP or a COMPONENT_TYPE attribute makes the loop a FieldGroupLoop.
  Loop loop = attrs.containsKey("FIELD_GROUP") || attrs.containsKey("COMPONENT_TYPE") ? new FieldGroupLoop(attrs) : new Loop(attrs);
  if (parent != null)
   loop.setParentLoop(parent);
  // Children enter the field list in document order, and nested loops receive this loop as their
  // parent.
  fillList(loop, e, loop.getFieldList());
  return loop;
 }

 private void fillList(Loop loop, Element e, List list)
 {
  for (Element child : children(e))
  {
   String name = child.getTagName();
   if ("LOOP".equals(name))
    list.add(buildLoop(child, loop));
   else if ("DATA".equals(name))
    list.add(field(child, loop));
   else if ("FIELD".equals(name))
    loop.setField(field(child, loop));
   else if ("COMMENT".equals(name) && loadComments())
   {
    HashMap c = attributes(child);
    // The element text is used only when there is no COMMENT attribute, e.g. <COMMENT>  note
    // </COMMENT> gives "note".
    if (!c.containsKey("COMMENT") && child.getTextContent() != null)
     c.put("COMMENT", child.getTextContent().trim());
    list.add(new CommentItem(c));
   }
   else if ("ATTRIBUTE_LIST".equals(name))
   {
    for (Element a : children(child))
     loop.getXMLAttributeList().add(field(a, loop));
   }
   else if ("EDIT_RULE".equals(name))
    loop.addRule(new EditRule(attributes(child)));
   else if ("VARIABLE_LIST".equals(name))
   {
    // With TYPE VARIABLE_COLLECTION each VARIABLE child is created as that kind; child elements
    // with other tags are skipped.
    VariableList vl = "VARIABLE_COLLECTION".equals(child.getAttribute("TYPE")) ? new VariableCollection() : new VariableList();
    vl.setDescription(child.getAttribute("DESCRIPTION"));
    for (Element v : children(child))
     if ("VARIABLE".equals(v.getTagName()))
      vl.add(Variable.createVariable(attributes(v), vl.isVariableCollection() ? "VARIABLE_COLLECTION" : "VARIABLE"));
    list.add(vl);
   }
   else if ("CONDITION".equals(name))
    list.add(conditionalFields(child, loop));
  }
 }

 private ConditionalFields conditionalFields(Element e, Loop loop)
 {
  ConditionalFields cf = new ConditionalFields();
  cf.setAttributeMap(attributes(e));
  // The attributes of the CONDITION element itself become the top condition.
  Condition top = new Condition(attributes(e));
  for (Element child : children(e))
  {
   String name = child.getTagName();
   if ("CONDITIONLIST".equals(name))
   {
    for (Element c : children(child))
     if ("CONDITION".equals(c.getTagName()))
      top.getConditionList().add(condition(c));
   }
   else if ("IF_FIELDLIST".equals(name))
    fillList(loop, child, cf.getFieldList());
   else if ("ELSE_FIELDLIST".equals(name))
   {
    // getAttribute returns an empty string when NAME is absent.
    cf.setElseFieldListName(child.getAttribute("NAME"));
    fillList(loop, child, cf.getElseFieldList());
   }
  }
  // a condition written on the CONDITION element itself goes under a top condition, as the JSON reader and writer hold it
  if (top.getConditionList().isEmpty())
  {
   // E.g. <CONDITION NAME="c1" .../> with no CONDITIONLIST gives a top condition named c1 whose
   // single child carries the element's attributes.
   Condition leaf = top;
   top = new Condition();
   top.setName(leaf.getName());
   top.getConditionList().add(leaf);
  }
  cf.setCondition(top);
  return cf;
 }

 private Condition condition(Element e)
 {
  Condition c = new Condition(attributes(e));
  // Nested CONDITION elements build a condition tree of any depth.
  for (Element child : children(e))
   if ("CONDITION".equals(child.getTagName()))
    c.getConditionList().add(condition(child));
  return c;
 }

 private Field field(Element e, Loop loop)
 {
  HashMap attrs = attributes(e);
  Object ft = attrs.get("FIELDTYPE");
  HashMap types = (HashMap) templateHeader.get("FIELDTYPE");
  // Defaults apply only when the header's entry for this FIELDTYPE is a Map, and they fill only
  // keys the element lacks: defaults {LENGTH=10} with LENGTH=5 on the element keep 5.
  if (types != null && ft != null && types.get(ft) instanceof Map)
  {
   Map defaults = (Map) types.get(ft);
   for (Object k : defaults.keySet())
    if (!attrs.containsKey(k))
     attrs.put(k, defaults.get(k));
  }
  Field f = new Field(attrs);
  f.setParentLoop(loop);
  // The field takes the enclosing loop's description as its record name.
  f.setOutboundRecordName(loop.getDescription());
  return f;
 }

 private static HashMap attributes(Element e)
 {
  HashMap o = new HashMap();
  NamedNodeMap attrs = e.getAttributes();
  for (int i = 0; i < attrs.getLength(); i++)
  {
   Node a = attrs.item(i);
   // Upper-casing makes attribute names case-insensitive, and interning lets repeated keys share
   // one String.
   String key = a.getNodeName().toUpperCase().intern();
   String value = a.getNodeValue();
   if (ENCODED.contains(key))
   {
    try
    {
     // URLDecoder also turns "+" into a space. When decoding throws, the raw value is kept.
     value = URLDecoder.decode(value, "UTF-8");
    }
    catch (Exception ex)
    {
     Log.debug(OutputTemplateXMLParser.class, "Undecodable attribute " + key);
    }
   }
   // attributeValue runs on the already decoded value.
   o.put(key, attributeValue(key, value).intern());
  }
  return o;
 }

 private static List<Element> children(Element e)
 {
  List<Element> ret = new ArrayList<Element>();
  NodeList nl = e.getChildNodes();
  for (int i = 0; i < nl.getLength(); i++)
   if (nl.item(i) instanceof Element)
    ret.add((Element) nl.item(i));
  return ret;
 }
}
