package com.norsalor.bridgegate.importUtils.dr.json.builder;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.out.OutTemplateBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a JSON outbound template from a sample JSON document or a JSON schema: the document is the
 * body loop, each object member a loop (MULTI for an array of objects), each scalar member a field
 * of its object's loop, named by the member, to be mapped. JSON that cannot be read is an error.
 */
public class OutboundJsonTemplateBuilder extends OutTemplateBuilder
{
 private JSONStructure structure;
 private final List<String> errors = new ArrayList<String>();
 private final List<String> warnings = new ArrayList<String>();
 private boolean templateCreated;

 public OutboundJsonTemplateBuilder(InputStream jsonFile, boolean isSchema)
 {
  super("", "JSON");
  try
  {
   structure = new JSONStructure(jsonFile, isSchema);
  }
  catch (Exception e)
  {
   errors.add(e.getMessage());
  }
 }

 @Override
 public Map<String,Object> setTemplateHeader(String fileName, String docRepVersion)
 {
  HashMap<String,Object> header = new HashMap<String,Object>();
  header.put("FILETYPE", "JSON");
  otMaint.setTemplateHeader(header);
  return header;
 }

 @Override
 public void createTemplate(String xmlFileLocation, String xmlFileName, boolean isSave) throws RepositoryException, IOException
 {
  if (structure == null)
   return;
  // the file name names the template in its header (TEMPLATENAME)
  otMaint.setFileName(xmlFileLocation + java.io.File.separator + xmlFileName);
  if (otMaint.getTemplateHeader() == null)
   setTemplateHeader(xmlFileName, null);
  Loop body = loop(structure.root());
  body.setDescription("BODY");
  otMaint.setBody(body);
  if (isSave && otMaint.saveTemplate() == null)
  {
   errors.add("The template " + xmlFileName + " cannot be saved");
   return;
  }
  templateCreated = true;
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
    if (c.repeating)
     fa.put("REPEATING", "TRUE");
    loop.getFieldList().add(new Field(fa));
   }
  }
  return loop;
 }

 @Override
 public List<String> getErrors()
 {
  return errors;
 }

 @Override
 public List<String> getWarnings()
 {
  return warnings;
 }

 @Override
 public boolean isTemplateCreated()
 {
  return templateCreated;
 }
}
