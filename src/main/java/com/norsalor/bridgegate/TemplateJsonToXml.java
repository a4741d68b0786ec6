package com.norsalor.bridgegate;

import java.io.Reader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns a template in its JSON form into the XML form the template readers take, so one reader
 * serves both: {"TEMPLATE": {...}} becomes the TEMPLATE element; string members become attributes;
 * RECORD objects become RECORD_TYPE (inbound) or LOOP (outbound) elements; the entries of
 * RECORD_DETAILS become DATA (a FIELD), COMMENT, FIELD_GROUP, VARIABLE_LIST or nested records;
 * CONDITION, EDIT_RULE, QUERY, CLAUSE (with ARG) and QUERY_LINK keep their names.
 */
final class TemplateJsonToXml
{
 private final Document doc;
 private final String recordElement;

 private TemplateJsonToXml(Document doc, String recordElement)
 {
  this.doc = doc;
  this.recordElement = recordElement;
 }

 /** The XML form of a JSON template; records become recordElement elements. */
 static Document convert(Reader json, String recordElement) throws Exception
 {
  JSONObject top = (JSONObject) new JSONParser().parse(json);
  JSONObject template = (JSONObject) top.get("TEMPLATE");
  if (template == null)
   throw new IllegalArgumentException("No TEMPLATE object");
  Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
  TemplateJsonToXml c = new TemplateJsonToXml(doc, recordElement);
  Element root = doc.createElement("TEMPLATE");
  doc.appendChild(root);
  for (Object k : template.keySet())
  {
   String key = k.toString();
   Object v = template.get(key);
   if (!(v instanceof JSONObject))
    continue;
   JSONObject o = (JSONObject) v;
   if ("TEMPLATE_HEADER".equals(key))
    root.appendChild(c.attributesOnly("TEMPLATE_HEADER", o));
   else if ("HEADER".equals(key) || "BODY".equals(key) || "TRAILER".equals(key) || "FILE_HEADER".equals(key) || "FILE_TRAILER".equals(key))
   {
    if ("LOOP".equals(recordElement))
     root.appendChild(c.record(key, o));
    else
    {
     Element section = doc.createElement(key);
     for (JSONObject r : objects(o.get("RECORD")))
      section.appendChild(c.record(recordElement, r));
     root.appendChild(section);
    }
   }
  }
  return doc;
 }

 private static Iterable<JSONObject> objects(Object o)
 {
  java.util.List<JSONObject> ret = new java.util.ArrayList<JSONObject>();
  if (o instanceof JSONObject)
   ret.add((JSONObject) o);
  else if (o instanceof JSONArray)
   for (Object e : (JSONArray) o)
    if (e instanceof JSONObject)
     ret.add((JSONObject) e);
  return ret;
 }

 private Element attributesOnly(String name, Map<?,?> o)
 {
  Element e = doc.createElement(name);
  for (Map.Entry<?,?> en : o.entrySet())
   if (en.getValue() instanceof String || en.getValue() instanceof Number || en.getValue() instanceof Boolean)
    e.setAttribute(en.getKey().toString(), en.getValue().toString());
  return e;
 }

 private Element record(String name, JSONObject r)
 {
  Element e = attributesOnly(name, r);
  for (Object k : r.keySet())
  {
   String key = k.toString();
   Object v = r.get(key);
   if ("RECORD".equals(key))
    for (JSONObject child : objects(v))
     e.appendChild(record(recordElement, child));
   else if ("RECORD_DETAILS".equals(key))
    for (JSONObject d : objects(v))
     details(e, d);
   else if ("FIELD".equals(key) && v instanceof JSONObject)
    e.appendChild(attributesOnly("FIELD", (JSONObject) v));
   else if ("CONDITION".equals(key))
    for (JSONObject c : objects(v))
     e.appendChild(condition(c));
   else if ("EDIT_RULE".equals(key) || "QUERY_LINK".equals(key) || "ATTRIBUTE_LIST".equals(key))
    for (JSONObject c : objects(v))
     e.appendChild(attributesOnly("ATTRIBUTE_LIST".equals(key) ? "DATA" : key, c));
   else if ("QUERY".equals(key) && v instanceof JSONObject)
    e.appendChild(attributesOnly("QUERY", (JSONObject) v));
   else if ("CLAUSE".equals(key))
    for (JSONObject c : objects(v))
    {
     Element clause = attributesOnly("CLAUSE", c);
     for (JSONObject a : objects(c.get("ARG")))
      clause.appendChild(attributesOnly("ARG", a));
     e.appendChild(clause);
    }
  }
  return e;
 }

 private void details(Element parent, JSONObject d)
 {
  if (d.get("IF") instanceof JSONObject || d.get("ELSE") instanceof JSONObject)
   parent.appendChild(ifElse(d));
  for (Object k : d.keySet())
  {
   String key = k.toString();
   Object v = d.get(key);
   if (!(v instanceof JSONObject))
    continue;
   JSONObject o = (JSONObject) v;
   if ("FIELD".equals(key))
    parent.appendChild(attributesOnly("DATA", o));
   else if ("COMMENT_ITEM".equals(key) || "COMMENT".equals(key))
    parent.appendChild(attributesOnly("COMMENT", o));
   else if ("FIELD_GROUP".equals(key))
    parent.appendChild(record("FIELD_GROUP", o));
   else if ("RECORD".equals(key))
    parent.appendChild(record(recordElement, o));
   else if ("TABLE".equals(key))
    parent.appendChild(attributesOnly("TABLE", o));
   else if ("VARIABLE_LIST".equals(key))
   {
    Element vl = attributesOnly("VARIABLE_LIST", o);
    for (JSONObject var : objects(o.get("VARIABLE")))
     vl.appendChild(attributesOnly("VARIABLE", var));
    parent.appendChild(vl);
   }
  }
 }

 /**
  * An IF/ELSE entry of an outbound loop: a CONDITION element holding the CONDITIONLIST of the IF,
  * its IF_FIELDLIST and the ELSE_FIELDLIST of the ELSE.
  */
 private Element ifElse(JSONObject d)
 {
  Element e = doc.createElement("CONDITION");
  JSONObject ifPart = (d.get("IF") instanceof JSONObject) ? (JSONObject) d.get("IF") : new JSONObject();
  for (String a : new String[] {"NAME", "COMPARE"})
   if (ifPart.get(a) instanceof String)
    e.setAttribute(a, (String) ifPart.get(a));
  if (ifPart.get("CONDITIONLIST") instanceof JSONObject)
  {
   Element list = doc.createElement("CONDITIONLIST");
   list.appendChild(condition((JSONObject) ifPart.get("CONDITIONLIST")));
   e.appendChild(list);
  }
  Element ifList = doc.createElement("IF_FIELDLIST");
  for (JSONObject item : objects(ifPart.get("IF_FIELDLIST")))
   details(ifList, item);
  e.appendChild(ifList);
  if (d.get("ELSE") instanceof JSONObject)
  {
   Element elseList = doc.createElement("ELSE_FIELDLIST");
   for (JSONObject item : objects(((JSONObject) d.get("ELSE")).get("ELSE_FIELDLIST")))
    details(elseList, item);
   e.appendChild(elseList);
  }
  return e;
 }

 private Element condition(JSONObject c)
 {
  Element e = attributesOnly("CONDITION", c);
  for (JSONObject child : objects(c.get("CONDITION")))
   e.appendChild(condition(child));
  return e;
 }
}
