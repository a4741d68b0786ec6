package com.norsalor.bridgegate.importUtils.dr.json.builder;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.out.ReportingOutTemplateBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a JSON outbound template from a sample JSON document or a JSON schema: the document is the
 * body loop, each object member a loop (MULTI for an array of objects), each scalar member a field
 * of its object's loop, named by the member, to be mapped. JSON that cannot be read is an error.
 */
public class OutboundJsonTemplateBuilder extends ReportingOutTemplateBuilder
{
 private final JSONStructure structure;

 public OutboundJsonTemplateBuilder(InputStream jsonFile, boolean isSchema)
 {
  super("", "JSON");
  structure = JSONStructure.read(jsonFile, isSchema, errors);
 }

 @Override
 public Map<String,Object> setTemplateHeader(String fileName, String docRepVersion)
 {
  return applyHeader(JSONStructure.header());
 }

 @Override
 public void createTemplate(String xmlFileLocation, String xmlFileName, boolean isSave) throws RepositoryException, IOException
 {
  if (structure == null)
   return;
  startTemplate(xmlFileLocation, xmlFileName, null);
  Loop body = loop(structure.root());
  body.setDescription("BODY");
  // the body is written once, for no record type of the inbound data
  body.getAttribs().remove("TYPE");
  otMaint.setBody(body);
  finish(xmlFileName, isSave);
 }

 private Loop loop(JSONStructure.Node node)
 {
  Map<String,String> la = new HashMap<String,String>();
  la.put("TYPE", node.name);
  la.put("ELEMENT_NAME", node.name);
  la.put("DESCRIPTION", node.name);
  la.put("LOOP", node.repeating ? "MULTI" : "SINGLE");
  Loop loop = new Loop(la);
  for (JSONStructure.Node c : node.children)
  {
   if (c.object)
    loop.getFieldList().add(loop(c));
   else
   {
    Map<String,String> fa = new HashMap<String,String>();
    fa.put("NAME", c.name);
    fa.put("ELEMENT_NAME", c.name);
    fa.put("FIELDTYPE", c.type);
    if (c.pattern != null)
     fa.put("PATTERN", c.pattern);
    if (c.repeating)
     fa.put("REPEATING", "TRUE");
    loop.getFieldList().add(new Field(fa));
   }
  }
  return loop;
 }
}
