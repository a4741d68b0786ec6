package com.norsalor.bridgegate.importUtils.dr.json.builder;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.in.ReportingInTemplateBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a JSON inbound template from a sample JSON document or a JSON schema: each object member
 * of the document is a record (REPEATING when it is an array of objects), each scalar member below
 * a field of its object's record (REPEATING for an array of scalars). Scalars at the top of the
 * document have no record to go to and are left out with a warning. JSON that cannot be read is an
 * error.
 */
public class InboundJsonTemplateBuilder extends ReportingInTemplateBuilder
{
 private final JSONStructure structure;

 public InboundJsonTemplateBuilder(InputStream jsonFile, boolean isSchema)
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
  startTemplate(xmlFileName, null);
  ArrayList<Record> records = new ArrayList<Record>();
  for (JSONStructure.Node n : structure.root().children)
  {
   if (n.object)
    records.add(record(n, "NONE", itMaint.getBody()));
   else
    warnings.add("The value " + n.name + " at the top of the document is left out: it belongs to no record");
  }
  itMaint.setRecordList(records);
  finish(xmlFileName, isSave);
 }

 private Record record(JSONStructure.Node node, String parentType, Record parent)
 {
  HashMap<String,String> attribs = new HashMap<String,String>();
  attribs.put("TYPE", node.name);
  if (node.repeating)
   attribs.put("REPEATING", "TRUE");
  Record r = new Record(attribs);
  r.setName(node.name);
  r.setParent(parentType);
  r.setParentRecord(parent);
  for (JSONStructure.Node c : node.children)
  {
   if (c.object)
   {
    r.getRecordList().add(record(c, node.name, r));
    continue;
   }
   Map<String,String> fa = new HashMap<String,String>();
   fa.put("MAPNAME", c.name);
   fa.put("FIELDTYPE", c.type);
   if (c.pattern != null)
    fa.put("INBOUND_PATTERN", c.pattern);
   if (c.repeating)
    fa.put("REPEATING", "TRUE");
   Field f = new Field(fa);
   f.setParentRecord(r);
   r.getFieldList().add(f);
  }
  return r;
 }
}
