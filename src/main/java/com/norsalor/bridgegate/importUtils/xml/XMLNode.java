package com.norsalor.bridgegate.importUtils.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of an XML structure read from a sample document, a schema or a DTD: its attributes,
 * its child elements, whether it repeats under its parent, whether it carries text of its own and,
 * for a simple element, the template field type of its text.
 */
final class XMLNode
{
 final String name;
 final List<XMLNode> children = new ArrayList<XMLNode>();
 final List<String> attributes = new ArrayList<String>();
 boolean repeating;
 boolean hasText;
 String fieldType;
 String pattern;

 XMLNode(String name)
 {
  this.name = name;
 }

 /** A simple element (text only, no attributes, no children) becomes a field of its parent. */
 boolean isLeaf()
 {
  return children.isEmpty() && attributes.isEmpty();
 }

 XMLNode child(String childName)
 {
  for (XMLNode c : children)
   if (c.name.equals(childName))
    return c;
  return null;
 }

 void addAttribute(String attribute)
 {
  if (attribute != null && !attributes.contains(attribute))
   attributes.add(attribute);
 }

 /** The field type and date pattern (inbound and outbound) of an XML schema simple type. */
 void setSchemaType(String xsdType)
 {
  String t = (xsdType == null) ? "" : xsdType.substring(xsdType.indexOf(':') + 1);
  switch (t)
  {
   case "int":
   case "integer":
   case "long":
   case "short":
   case "byte":
   case "nonNegativeInteger":
   case "positiveInteger":
   case "negativeInteger":
   case "nonPositiveInteger":
   case "unsignedInt":
   case "unsignedLong":
   case "unsignedShort":
   case "unsignedByte":
    fieldType = "INTEGER";
    break;
   case "decimal":
   case "float":
   case "double":
    fieldType = "FLOAT";
    break;
   case "date":
    fieldType = "DATE";
    pattern = "yyyy-MM-dd";
    break;
   case "dateTime":
    fieldType = "DATE";
    pattern = "yyyy-MM-dd'T'HH:mm:ss";
    break;
   default:
    fieldType = "CHAR";
  }
 }
}
