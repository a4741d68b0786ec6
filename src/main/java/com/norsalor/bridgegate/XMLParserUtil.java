package com.norsalor.bridgegate;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a DOM tree back as XML text.
 */
public class XMLParserUtil
{
 public static final XMLParserUtil instance = new XMLParserUtil();

 /**
  * Appends the document as XML to the buffer: with the XML declaration when asked, indented by
  * two blanks per level when pretty.
  */
 public void printDOMTree(Document doc, StringBuffer sb, String name, boolean withDeclaration, boolean pretty)
 {
  if (withDeclaration)
   sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(pretty ? "\n" : "");
  if (doc != null && doc.getDocumentElement() != null)
   printNode(doc.getDocumentElement(), sb, 0, pretty);
 }

 private void printNode(Node node, StringBuffer sb, int level, boolean pretty)
 {
  switch (node.getNodeType())
  {
   case Node.ELEMENT_NODE:
    indent(sb, level, pretty);
    sb.append('<').append(node.getNodeName());
    NamedNodeMap attrs = node.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
     Node a = attrs.item(i);
     sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
    }
    NodeList children = node.getChildNodes();
    boolean hasElements = false;
    StringBuffer inner = new StringBuffer();
    for (int i = 0; i < children.getLength(); i++)
    {
     Node c = children.item(i);
     if (c.getNodeType() == Node.ELEMENT_NODE)
     {
      hasElements = true;
      printNode(c, inner, level + 1, pretty);
     }
     else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
     {
      String t = c.getNodeValue();
      if (t != null && t.trim().length() > 0)
       inner.append(escape(t.trim()));
     }
    }
    if (inner.length() == 0)
     sb.append("/>");
    else
    {
     sb.append('>').append(inner);
     if (hasElements)
      indent(sb, level, pretty);
     sb.append("</").append(node.getNodeName()).append('>');
    }
    break;
   default:
    break;
  }
 }

 private static void indent(StringBuffer sb, int level, boolean pretty)
 {
  if (!pretty)
   return;
  if (sb.length() > 0)
   sb.append('\n');
  for (int i = 0; i < level; i++)
   sb.append("  ");
 }

 private static String escape(String s)
 {
  return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
 }
}
