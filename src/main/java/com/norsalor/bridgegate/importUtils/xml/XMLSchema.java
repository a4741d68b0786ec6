/*
 * Turns an XML schema into a tree of XMLNode for template building. The constructor loads the
 * global elements, complex types, simple types, groups and attribute groups into maps keyed by
 * local name, reading included and imported files only when it was given a path. structure(root)
 * then walks from a global element through its types, compositors and group references, building
 * the tree top down. The open list holds the types and referenced elements being expanded on the
 * current path, which ends recursion.
 */
package com.norsalor.bridgegate.importUtils.xml;

import java.io.File;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An XML schema (XSD) read for template building, with the schema files it includes or imports
 * when read from a file. Its global elements are the possible roots.
 * The structure of an element follows its type (named or inline; complex content extends its base
 * type, simple content and mixed types carry text): elements of its sequences, choices, alls and
 * groups are its children (repeating when their maxOccurs, or that of an enclosing group, is above
 * one), its attributes and attribute groups its attributes. A simple element takes the field type
 * of its built-in base type. A type met again inside itself ends there as a simple element.
 */
final class XMLSchema
{
 private static final String XS = "http://www.w3.org/2001/XMLSchema";

 private final Map<String,Element> elements = new LinkedHashMap<String,Element>();
 private final Map<String,Element> complexTypes = new LinkedHashMap<String,Element>();
 private final Map<String,Element> simpleTypes = new LinkedHashMap<String,Element>();
 private final Map<String,Element> groups = new LinkedHashMap<String,Element>();
 private final Map<String,Element> attributeGroups = new LinkedHashMap<String,Element>();

 XMLSchema(String path) throws Exception
 {
  // The path becomes a file URI so that relative schemaLocation values can be resolved against it.
  read(new File(path).toURI().toString(), new HashSet<String>());
 }

 XMLSchema(Reader reader) throws Exception
 {
  // With no address, include, import and redefine are not followed, because a relative location
  // has nothing to resolve against.
  read(parse(new InputSource(reader)), null, null);
 }

 /** Reads the schema file at the address, then the files it includes or imports (schemaLocation, relative to it). */
 private void read(String uri, Set<String> seen) throws Exception
 {
  // The seen set is shared across the whole read, so a file is parsed once even when schemas
  // include each other in a cycle.
  if (seen.add(uri))
   read(parse(new InputSource(uri)), uri, seen);
 }

 private void read(Document doc, String uri, Set<String> seen) throws Exception
 {
  List<String> included = new ArrayList<String>();
  for (Element e : children(doc.getDocumentElement()))
  {
   String name = e.getAttribute("name");
   switch (e.getLocalName())
   {
    // putIfAbsent keeps the first declaration of a name. Namespaces are ignored, so a later file's
    // element with the same local name is dropped.
    case "element": elements.putIfAbsent(name, e); break;
    case "complexType": complexTypes.putIfAbsent(name, e); break;
    case "simpleType": simpleTypes.putIfAbsent(name, e); break;
    case "group": groups.putIfAbsent(name, e); break;
    case "attributeGroup": attributeGroups.putIfAbsent(name, e); break;
    case "include":
    case "import":
    case "redefine":
     if (uri != null && e.hasAttribute("schemaLocation"))
      included.add(new URI(uri).resolve(e.getAttribute("schemaLocation")).toString());
     break;
    default:
   }
  }
  // Included files are read only after every top-level declaration of this file, so this file's
  // names take precedence, depth first.
  for (String u : included)
   read(u, seen);
 }

 private static Document parse(InputSource source) throws Exception
 {
  DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
  f.setNamespaceAware(true);
  // A schema that contains a DOCTYPE declaration fails to parse, and the exception reaches the
  // caller.
  f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
  return f.newDocumentBuilder().parse(source);
 }

 private static List<Element> children(Element parent)
 {
  List<Element> ret = new ArrayList<Element>();
  for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
   if (n.getNodeType() == Node.ELEMENT_NODE && XS.equals(n.getNamespaceURI()))
    ret.add((Element) n);
  return ret;
 }

 private static String local(String qName)
 {
  return qName.substring(qName.indexOf(':') + 1);
 }

 private static boolean repeats(Element e)
 {
  String max = e.getAttribute("maxOccurs");
  // An absent maxOccurs reads as empty and counts as one. "unbounded" or "5" repeats; "1" does
  // not.
  return "unbounded".equals(max) || (max.length() > 0 && Integer.parseInt(max) > 1);
 }

 Collection<String> getRootNames()
 {
  return new ArrayList<String>(elements.keySet());
 }

 /** The structure of the global element named root; refused when the schema has none. */
 XMLNode structure(String root) throws Exception
 {
  Element e = elements.get(root);
  if (e == null)
   throw new Exception("The element " + root + " is not declared in the schema");
  return element(e, false, new ArrayList<String>());
 }

 private XMLNode element(Element decl, boolean repeating, List<String> open)
 {
  // A ref is resolved to the global element. Its open key takes an @ prefix so that it cannot
  // clash with a type of the same name. An unknown ref, or one already on the path, becomes a CHAR
  // leaf.
  if (decl.hasAttribute("ref"))
  {
   String ref = local(decl.getAttribute("ref"));
   Element global = elements.get(ref);
   XMLNode node;
   if (global == null || open.contains("@" + ref))
    node = leaf(ref, null);
   else
   {
    open.add("@" + ref);
    node = element(global, false, open);
    open.remove(open.size() - 1);
   }
   // Repetition comes from the referring declaration and the enclosing compositors, not from the
   // global element.
   node.repeating = repeating || repeats(decl);
   return node;
  }
  String name = decl.getAttribute("name");
  XMLNode node = new XMLNode(name);
  node.repeating = repeating || repeats(decl);
  // The type starts as CHAR; a named or inline type may replace it.
  node.setSchemaType(null);
  String type = decl.getAttribute("type");
  if (type.length() > 0)
   type(node, local(type), type, open);
  for (Element c : children(decl))
  {
   if (c.getLocalName().equals("complexType"))
    complexType(node, c, open);
   else if (c.getLocalName().equals("simpleType"))
    simpleType(node, c);
  }
  return node;
 }

 private XMLNode leaf(String name, String type)
 {
  XMLNode node = new XMLNode(name);
  node.setSchemaType(type);
  return node;
 }

 private void type(XMLNode node, String typeName, String qualified, List<String> open)
 {
  // A type name is looked up first among complex types, then among simple types. Anything else is
  // treated as built in, e.g. xs:int gives INTEGER.
  if (complexTypes.containsKey(typeName))
  {
   if (open.contains(typeName))
    return;
   open.add(typeName);
   complexType(node, complexTypes.get(typeName), open);
   open.remove(open.size() - 1);
  }
  else if (simpleTypes.containsKey(typeName))
   simpleType(node, simpleTypes.get(typeName));
  else
   node.setSchemaType(qualified);
 }

 private void simpleType(XMLNode node, Element simpleType)
 {
  for (Element c : children(simpleType))
  {
   // Only a restriction with a base sets the type. A list or union leaves the type that was set
   // before.
   if (c.getLocalName().equals("restriction") && c.hasAttribute("base"))
   {
    String base = local(c.getAttribute("base"));
    if (simpleTypes.containsKey(base))
     simpleType(node, simpleTypes.get(base));
    else
     node.setSchemaType(base);
   }
  }
 }

 private void complexType(XMLNode node, Element complexType, List<String> open)
 {
  if ("true".equals(complexType.getAttribute("mixed")))
   node.hasText = true;
  for (Element c : children(complexType))
  {
   switch (c.getLocalName())
   {
    case "sequence":
    case "choice":
    case "all":
     // The compositor's own maxOccurs is passed down. For example, elements of a sequence with
     // maxOccurs unbounded repeat even when each element allows only one.
     particles(node, c, repeats(c), open);
     break;
    case "group":
     group(node, c, repeats(c), open);
     break;
    case "attribute":
     node.addAttribute(c.hasAttribute("ref") ? local(c.getAttribute("ref")) : c.getAttribute("name"));
     break;
    case "attributeGroup":
     attributeGroup(node, c);
     break;
    case "simpleContent":
     node.hasText = true;
     derivation(node, c, open);
     break;
    case "complexContent":
     derivation(node, c, open);
     break;
    default:
   }
  }
 }

 private void derivation(XMLNode node, Element content, List<String> open)
 {
  for (Element d : children(content))
  {
   // The base type's content is added first, then the derivation's own particles and attributes. A
   // simple content base such as xs:decimal also sets the field type.
   if (d.hasAttribute("base"))
    type(node, local(d.getAttribute("base")), d.getAttribute("base"), open);
   complexType(node, d, open);
  }
 }

 private void particles(XMLNode node, Element compositor, boolean repeating, List<String> open)
 {
  for (Element c : children(compositor))
  {
   switch (c.getLocalName())
   {
    case "element":
     XMLNode child = element(c, repeating, open);
     // A second element of the same name under one node, e.g. in two choice branches, keeps the
     // first node and marks it repeating.
     if (node.child(child.name) == null)
      node.children.add(child);
     else
      node.child(child.name).repeating = true;
     break;
    case "sequence":
    case "choice":
    case "all":
     particles(node, c, repeating || repeats(c), open);
     break;
    case "group":
     group(node, c, repeating || repeats(c), open);
     break;
    default:
   }
  }
 }

 private void group(XMLNode node, Element ref, boolean repeating, List<String> open)
 {
  // A group ref is looked up by local name and an unknown one adds nothing. The sequence, choice
  // or all inside the group adds its own maxOccurs to the repetition.
  Element group = ref.hasAttribute("ref") ? groups.get(local(ref.getAttribute("ref"))) : ref;
  if (group == null)
   return;
  for (Element c : children(group))
   particles(node, c, repeating || repeats(c), open);
 }

 private void attributeGroup(XMLNode node, Element ref)
 {
  Element group = ref.hasAttribute("ref") ? attributeGroups.get(local(ref.getAttribute("ref"))) : ref;
  if (group == null)
   return;
  for (Element c : children(group))
  {
   // Nested attribute group references are followed, and attributes seen twice are added once by
   // addAttribute.
   if (c.getLocalName().equals("attribute"))
    node.addAttribute(c.hasAttribute("ref") ? local(c.getAttribute("ref")) : c.getAttribute("name"));
   else if (c.getLocalName().equals("attributeGroup"))
    attributeGroup(node, c);
  }
 }
}
