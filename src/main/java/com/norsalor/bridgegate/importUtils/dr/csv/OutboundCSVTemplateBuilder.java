package com.norsalor.bridgegate.importUtils.dr.csv;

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
 * Builds a delimited outbound template from sample data: one loop DETAIL written for each record
 * it is mapped to, its fields the sample's columns (named by its first record), to be mapped.
 */
public class OutboundCSVTemplateBuilder extends OutTemplateBuilder
{
 private final CSVSample sample;
 private final String fldDelim;
 private final String recDelim;
 private final List<String> errors = new ArrayList<String>();
 private final List<String> warnings = new ArrayList<String>();
 private boolean templateCreated;

 public OutboundCSVTemplateBuilder(InputStream csvFile, String fldDelim, String recDelim) throws IOException
 {
  super("", "DELIMITED");
  this.fldDelim = fldDelim;
  this.recDelim = recDelim;
  this.sample = new CSVSample(csvFile, fldDelim, recDelim);
 }

 @Override
 public Map<String,Object> setTemplateHeader(String fileName, String docRepVersion)
 {
  HashMap<String,Object> header = new HashMap<String,Object>();
  header.put("FILETYPE", "DELIMITED");
  header.put("DELIMITER", fldDelim);
  header.put("LINEDELIMITER", "\n".equals(recDelim) ? "LF" : "\r\n".equals(recDelim) ? "CRLF" : "\r".equals(recDelim) ? "CR" : recDelim);
  otMaint.setTemplateHeader(header);
  return header;
 }

 @Override
 public void createTemplate(String xmlFileLocation, String xmlFileName, boolean isSave) throws RepositoryException, IOException
 {
  // the file name names the template in its header (TEMPLATENAME)
  otMaint.setFileName(xmlFileLocation + java.io.File.separator + xmlFileName);
  if (otMaint.getTemplateHeader() == null)
   setTemplateHeader(xmlFileName, null);
  Map<String,String> ba = new HashMap<String,String>();
  ba.put("DESCRIPTION", "BODY");
  Loop body = new Loop(ba);
  Map<String,String> la = new HashMap<String,String>();
  la.put("TYPE", "DETAIL");
  la.put("DESCRIPTION", "DETAIL");
  la.put("LOOP", "MULTI");
  Loop detail = new Loop(la);
  for (int i = 0; i < sample.names.size(); i++)
  {
   Map<String,String> fa = new HashMap<String,String>();
   fa.put("NAME", sample.names.get(i));
   fa.put("DESCRIPTION", sample.names.get(i));
   fa.put("FIELDTYPE", sample.types.get(i));
   detail.getFieldList().add(new Field(fa));
  }
  body.getFieldList().add(detail);
  otMaint.setBody(body);
  if (isSave && otMaint.saveTemplate() == null)
  {
   errors.add("The template " + xmlFileName + " cannot be saved");
   return;
  }
  templateCreated = true;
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
