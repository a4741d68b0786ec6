package com.norsalor.bridgegate.importUtils.xml;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DTD read for template building: the element declarations (content models) and attribute
 * lists. The children of an element are the names in its content model, repeating when they or an
 * enclosing group take * or +; an element whose content allows #PCDATA carries text. An element
 * met again inside itself ends there as a simple element.
 */
final class DTDStructure
{
 private static final Pattern ELEMENT = Pattern.compile("<!ELEMENT\\s+(\\S+)\\s+(.*?)>", Pattern.DOTALL);
 private static final Pattern ATTLIST = Pattern.compile("<!ATTLIST\\s+(\\S+)\\s+(.*?)>", Pattern.DOTALL);
 private static final Pattern ATTRIBUTE = Pattern.compile(
   "(\\S+)\\s+(\\([^)]*\\)|NOTATION\\s*\\([^)]*\\)|\\S+)\\s+(#REQUIRED|#IMPLIED|#FIXED\\s+(\"[^\"]*\"|'[^']*')|\"[^\"]*\"|'[^']*')");

 private final Map<String,String> contents = new LinkedHashMap<String,String>();
 private final Map<String,List<String>> attributes = new HashMap<String,List<String>>();

 DTDStructure(Reader reader) throws Exception
 {
  StringBuilder sb = new StringBuilder();
  try (BufferedReader br = new BufferedReader(reader))
  {
   char[] buf = new char[4096];
   int n;
   while ((n = br.read(buf)) > -1)
    sb.append(buf, 0, n);
  }
  String dtd = sb.toString().replaceAll("(?s)<!--.*?-->", "");
  Matcher m = ELEMENT.matcher(dtd);
  while (m.find())
   contents.put(m.group(1), m.group(2).trim());
  m = ATTLIST.matcher(dtd);
  while (m.find())
  {
   List<String> list = attributes.get(m.group(1));
   if (list == null)
    attributes.put(m.group(1), list = new ArrayList<String>());
   Matcher a = ATTRIBUTE.matcher(m.group(2));
   while (a.find())
    list.add(a.group(1));
  }
  if (contents.isEmpty())
   throw new Exception("The DTD declares no element");
 }

 /** The structure of the element named root; refused when the DTD does not declare it. */
 XMLNode structure(String root) throws Exception
 {
  if (!contents.containsKey(root))
   throw new Exception("The element " + root + " is not declared in the DTD");
  return element(root, false, new ArrayList<String>());
 }

 private XMLNode element(String name, boolean repeating, List<String> open)
 {
  XMLNode node = new XMLNode(name);
  node.repeating = repeating;
  node.setSchemaType(null);
  String content = contents.get(name);
  if (content == null || open.contains(name))
   return node;
  if (attributes.containsKey(name))
   for (String a : attributes.get(name))
    node.addAttribute(a);
  node.hasText = content.contains("#PCDATA");
  open.add(name);
  model(node, content, 0, false, open);
  open.remove(open.size() - 1);
  return node;
 }

 /**
  * Reads the content model from pos (just inside a group or at a name) and adds the elements it
  * names to node; returns the position after the group.
  */
 private int model(XMLNode node, String content, int pos, boolean repeating, List<String> open)
 {
  int i = pos;
  while (i < content.length())
  {
   char c = content.charAt(i);
   if (c == '(')
   {
    int end = groupEnd(content, i);
    boolean rep = repeating || (end + 1 < content.length() && (content.charAt(end + 1) == '*' || content.charAt(end + 1) == '+'));
    model(node, content.substring(i + 1, end), 0, rep, open);
    i = end + 1;
   }
   else if (Character.isLetter(c) || c == '_' || c == ':' || c == '#')
   {
    int j = i;
    while (j < content.length() && "(),|?*+ \t\r\n".indexOf(content.charAt(j)) < 0)
     j++;
    String child = content.substring(i, j);
    if (c == '#')
    {
     i = j;
     continue;
    }
    boolean rep = repeating || (j < content.length() && (content.charAt(j) == '*' || content.charAt(j) == '+'));
    if (!child.equals("EMPTY") && !child.equals("ANY"))
    {
     XMLNode existing = node.child(child);
     if (existing != null)
      existing.repeating = true;
     else
      node.children.add(element(child, rep, open));
    }
    i = j;
   }
   else
    i++;
  }
  return i;
 }

 private static int groupEnd(String content, int open)
 {
  int depth = 0;
  for (int i = open; i < content.length(); i++)
  {
   if (content.charAt(i) == '(')
    depth++;
   else if (content.charAt(i) == ')' && --depth == 0)
    return i;
  }
  return content.length() - 1;
 }
}
