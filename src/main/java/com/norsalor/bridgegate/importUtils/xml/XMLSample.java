package com.norsalor.bridgegate.importUtils.xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A sample XML document read for template building. The structure of an element is merged over
 * all elements of that name: the union of their attributes and children; a child element found
 * more than once under one parent element repeats; an element with non-blank text of its own
 * carries text.
 */
final class XMLSample
{
 private final Document doc;

 XMLSample(InputStream xml) throws Exception
 {
  DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
  f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  f.setExpandEntityReferences(false);
  doc = f.newDocumentBuilder().parse(xml);
 }

 String getRootName()
 {
  return local(doc.getDocumentElement().getNodeName());
 }

 private static String local(String qName)
 {
  return qName.substring(qName.indexOf(':') + 1);
 }

 /** The merged structure of the elements named rootName; refused when the sample has none. */
 XMLNode structure(String rootName) throws Exception
 {
  XMLNode root = null;
  NodeList all = doc.getElementsByTagName("*");
  for (int i = 0; i < all.getLength(); i++)
  {
   Element e = (Element) all.item(i);
   if (local(e.getNodeName()).equals(rootName))
   {
    if (root == null)
     root = new XMLNode(rootName);
    merge(root, e);
   }
  }
  if (root == null)
   throw new Exception("The element " + rootName + " is not in the XML document");
  return root;
 }

 private void merge(XMLNode node, Element e)
 {
  NamedNodeMap attributes = e.getAttributes();
  for (int i = 0; i < attributes.getLength(); i++)
  {
   String name = attributes.item(i).getNodeName();
   if (!name.equals("xmlns") && !name.startsWith("xmlns:") && !name.startsWith("xsi:"))
    node.addAttribute(local(name));
  }
  Map<String,Integer> counts = new HashMap<String,Integer>();
  for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
  {
   if (n.getNodeType() == Node.ELEMENT_NODE)
   {
    String name = local(n.getNodeName());
    XMLNode child = node.child(name);
    if (child == null)
    {
     child = new XMLNode(name);
     node.children.add(child);
    }
    Integer c = counts.get(name);
    counts.put(name, (c == null) ? 1 : c + 1);
    if (c != null)
     child.repeating = true;
    merge(child, (Element) n);
   }
   else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) && n.getNodeValue().trim().length() > 0)
    node.hasText = true;
  }
 }
}
