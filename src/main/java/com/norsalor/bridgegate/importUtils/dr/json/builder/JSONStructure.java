package com.norsalor.bridgegate.importUtils.dr.json.builder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The structure of JSON data for template building, from a sample document or a JSON schema: an
 * object's members are its children; an object (or an array of objects, which repeats) has
 * children of its own, a scalar (or an array of scalars, which repeats) is a value typed INTEGER,
 * FLOAT, DATE (schema format date or date-time) or CHAR. The objects of an array are merged. Schema
 * references ($ref to #/definitions or #/$defs) are followed, a reference met again inside itself
 * ends there as a value.
 */
final class JSONStructure
{
 static final class Node
 {
  final String name;
  final List<Node> children = new ArrayList<Node>();
  boolean object;
  boolean repeating;
  String type = "CHAR";
  String pattern;
  boolean text;

  Node(String name)
  {
   this.name = name;
  }

  Node child(String childName)
  {
   for (Node c : children)
    if (c.name.equals(childName))
     return c;
   Node c = new Node(childName);
   children.add(c);
   return c;
  }
 }

 private final JsonNode document;
 private final boolean isSchema;

 /** The structure of the JSON, or null (the reason added to errors) when it cannot be read. */
 static JSONStructure read(InputStream json, boolean isSchema, List<String> errors)
 {
  try
  {
   return new JSONStructure(json, isSchema);
  }
  catch (Exception e)
  {
   errors.add(e.getMessage());
   return null;
  }
 }

 /** The header of a JSON template. */
 static HashMap<String,Object> header()
 {
  HashMap<String,Object> header = new HashMap<String,Object>();
  header.put("FILETYPE", "JSON");
  return header;
 }

 JSONStructure(InputStream json, boolean isSchema) throws Exception
 {
  this.document = new ObjectMapper().readTree(json);
  this.isSchema = isSchema;
  if (document == null)
   throw new Exception("The JSON data is empty");
 }

 /** The root: an object named BODY (the objects of a top-level array merged). */
 Node root()
 {
  Node root = new Node("BODY");
  if (isSchema)
   schema(root, document, new ArrayList<String>());
  else
   sample(root, document);
  return root;
 }

 private void sample(Node node, JsonNode value)
 {
  if (value.isArray())
  {
   node.repeating = true;
   for (JsonNode e : value)
    sample(node, e);
  }
  else if (value.isObject())
  {
   node.object = true;
   for (Iterator<Map.Entry<String,JsonNode>> i = value.fields(); i.hasNext();)
   {
    Map.Entry<String,JsonNode> m = i.next();
    sample(node.child(m.getKey()), m.getValue());
   }
  }
  else if (value.isNull())
   return;
  else if (value.isIntegralNumber() && !node.text)
   node.type = "FLOAT".equals(node.type) ? "FLOAT" : "INTEGER";
  else if (value.isNumber() && !node.text)
   node.type = "FLOAT";
  else
  {
   // a text (or a boolean) in any sample makes the value text
   node.text = true;
   node.type = "CHAR";
  }
 }

 private void schema(Node node, JsonNode s, List<String> open)
 {
  if (s.has("$ref"))
  {
   String ref = s.get("$ref").asText();
   if (open.contains(ref))
    return;
   JsonNode target = resolve(ref);
   if (target != null)
   {
    open.add(ref);
    schema(node, target, open);
    open.remove(open.size() - 1);
   }
   return;
  }
  String type = s.has("type") ? s.get("type").isArray() ? s.get("type").get(0).asText() : s.get("type").asText() : s.has("properties") ? "object" : "string";
  switch (type)
  {
   case "array":
    node.repeating = true;
    if (s.has("items"))
     schema(node, s.get("items"), open);
    break;
   case "object":
    node.object = true;
    if (s.has("properties"))
     for (Iterator<Map.Entry<String,JsonNode>> i = s.get("properties").fields(); i.hasNext();)
     {
      Map.Entry<String,JsonNode> m = i.next();
      schema(node.child(m.getKey()), m.getValue(), open);
     }
    break;
   case "integer":
    node.type = "INTEGER";
    break;
   case "number":
    node.type = "FLOAT";
    break;
   default:
    String format = s.has("format") ? s.get("format").asText() : "";
    if (format.equals("date"))
    {
     node.type = "DATE";
     node.pattern = "yyyy-MM-dd";
    }
    else if (format.equals("date-time"))
    {
     node.type = "DATE";
     node.pattern = "yyyy-MM-dd'T'HH:mm:ss";
    }
  }
 }

 private JsonNode resolve(String ref)
 {
  if (!ref.startsWith("#/"))
   return null;
  JsonNode n = document;
  for (String step : ref.substring(2).split("/"))
  {
   n = n.get(step.replace("~1", "/").replace("~0", "~"));
   if (n == null)
    return null;
  }
  return n;
 }
}
