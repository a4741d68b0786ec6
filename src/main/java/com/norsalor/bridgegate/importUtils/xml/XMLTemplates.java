package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns an XML structure into an XML template. Inbound: an element with children or attributes is
 * a record (TYPE and ELEMENT_NAME the element's name, REPEATING when it repeats), a simple element
 * a field of its parent record (MAPNAME and ELEMENT_NAME), an attribute a field with
 * ATTRIBUTE_NAME, the text of an element that is a record its own field. Outbound: the root is the
 * body loop (XML_BODY_NAME), an element with children or attributes a loop (MULTI when it repeats),
 * simple elements and attributes fields of their loop; an element of text and attributes only
 * (not repeating) a field with its attributes in the field's attribute list.
 */
final class XMLTemplates
{
 private XMLTemplates()
 {
 }

 static InboundTemplateMaintenance inbound(XMLNode root)
 {
  InboundTemplateMaintenance itMaint = new InboundTemplateMaintenance();
  HashMap<String,Object> header = new HashMap<String,Object>();
  header.put("FILETYPE", "XML");
  itMaint.setTemplateHeader(header);
  ArrayList<Record> records = new ArrayList<Record>();
  records.add(record(root, "NONE", null));
  itMaint.setRecordList(records);
  return itMaint;
 }

 private static Record record(XMLNode node, String parentType, Record parentRecord)
 {
  HashMap<String,String> attribs = new HashMap<String,String>();
  attribs.put("TYPE", node.name);
  attribs.put("ELEMENT_NAME", node.name);
  if (node.repeating)
   attribs.put("REPEATING", "TRUE");
  Record record = new Record(attribs);
  record.setName(node.name);
  record.setParent(parentType);
  record.setParentRecord(parentRecord);
  for (String attribute : node.attributes)
  {
   Field f = field(attribute, null, false);
   f.getTemplateAttribs().put("ATTRIBUTE_NAME", attribute);
   f.setParentRecord(record);
   record.getFieldList().add(f);
  }
  if (node.hasText && !node.attributes.isEmpty())
  {
   Field own = field(node.name, node, false);
   own.getTemplateAttribs().put("ELEMENT_NAME", node.name);
   own.setParentRecord(record);
   record.setField(own);
  }
  for (XMLNode child : node.children)
  {
   if (child.isLeaf())
   {
    Field f = field(child.name, child, child.repeating);
    f.getTemplateAttribs().put("ELEMENT_NAME", child.name);
    f.setParentRecord(record);
    record.getFieldList().add(f);
   }
   else
    record.getRecordList().add(record(child, node.name, record));
  }
  return record;
 }

 private static Field field(String name, XMLNode typed, boolean repeating)
 {
  Map<String,String> attribs = new HashMap<String,String>();
  attribs.put("MAPNAME", name);
  attribs.put("FIELDTYPE", (typed != null && typed.fieldType != null) ? typed.fieldType : "CHAR");
  if (typed != null && typed.pattern != null)
   attribs.put("INBOUND_PATTERN", typed.pattern);
  if (repeating)
   attribs.put("REPEATING", "TRUE");
  return new Field(attribs);
 }

 static OutboundTemplateMaintenance outbound(XMLNode root)
 {
  OutboundTemplateMaintenance otMaint = new OutboundTemplateMaintenance();
  HashMap<String,Object> header = new HashMap<String,Object>();
  header.put("FILETYPE", "XML");
  header.put("XML_BODY_NAME", root.name);
  otMaint.setTemplateHeader(header);
  Loop body = loop(root);
  body.setDescription("BODY");
  otMaint.setBody(body);
  return otMaint;
 }

 private static Loop loop(XMLNode node)
 {
  HashMap<String,String> attribs = new HashMap<String,String>();
  attribs.put("TYPE", node.name);
  attribs.put("ELEMENT_NAME", node.name);
  attribs.put("DESCRIPTION", node.name);
  attribs.put("LOOP", node.repeating ? "MULTI" : "SINGLE");
  Loop loop = new Loop(attribs);
  for (String attribute : node.attributes)
   loop.getFieldList().add(attribute(attribute));
  for (XMLNode child : node.children)
  {
   // an element of text and attributes (no children, not repeating) is a field writing them on its element
   if (child.isLeaf() || (child.children.isEmpty() && child.hasText && !child.repeating))
   {
    Map<String,String> fa = new HashMap<String,String>();
    fa.put("NAME", child.name);
    fa.put("ELEMENT_NAME", child.name);
    if (child.pattern != null)
     fa.put("PATTERN", child.pattern);
    Field f = new Field(fa);
    for (String attribute : child.attributes)
     f.getAttributeList().add(attribute(attribute));
    loop.getFieldList().add(f);
   }
   else
    loop.getFieldList().add(loop(child));
  }
  return loop;
 }

 private static Field attribute(String attribute)
 {
  Map<String,String> fa = new HashMap<String,String>();
  fa.put("NAME", attribute);
  fa.put("ATTRIBUTE_NAME", attribute);
  fa.put("IS_ATTRIBUTE", "TRUE");
  return new Field(fa);
 }
}
