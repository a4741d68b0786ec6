/*
 * Reads the sample once, in the constructor. createTemplate names the template by its location and
 * file, and sets the header from the sample's delimiters when none is set yet. It then builds a
 * BODY loop holding one repeating DETAIL loop with a field per column, makes that the template
 * body, and saves it through finish.
 */
package com.norsalor.bridgegate.importUtils.dr.csv;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.out.ReportingOutTemplateBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a delimited outbound template from sample data: one loop DETAIL written for each record
 * it is mapped to, its fields the sample's columns (named by its first record), to be mapped.
 */
public class OutboundCSVTemplateBuilder extends ReportingOutTemplateBuilder
{
 private final CSVSample sample;

 public OutboundCSVTemplateBuilder(InputStream csvFile, String fldDelim, String recDelim) throws IOException
 {
  super("", "DELIMITED");
  this.sample = new CSVSample(csvFile, fldDelim, recDelim);
 }

 @Override
 public Map<String,Object> setTemplateHeader(String fileName, String docRepVersion)
 {
  return applyHeader(sample.header());
 }

 @Override
 public void createTemplate(String xmlFileLocation, String xmlFileName, boolean isSave) throws RepositoryException, IOException
 {
  // The file name (location, separator, name) is set before the header, whether or not a header
  // already exists.
  startTemplate(xmlFileLocation, xmlFileName, null);
  Map<String,String> ba = new HashMap<String,String>();
  ba.put("DESCRIPTION", "BODY");
  Loop body = new Loop(ba);
  Map<String,String> la = new HashMap<String,String>();
  la.put("TYPE", "DETAIL");
  la.put("DESCRIPTION", "DETAIL");
  // MULTI lets DETAIL be written once for each record it is mapped to.
  la.put("LOOP", "MULTI");
  Loop detail = new Loop(la);
  for (int i = 0; i < sample.names.size(); i++)
  {
   Map<String,String> fa = new HashMap<String,String>();
   // The column name serves as both name and description. The type comes from the sample: a column
   // with the values 1.5 and 2 gives FLOAT.
   fa.put("NAME", sample.names.get(i));
   fa.put("DESCRIPTION", sample.names.get(i));
   fa.put("FIELDTYPE", sample.types.get(i));
   detail.getFieldList().add(new Field(fa));
  }
  body.getFieldList().add(detail);
  otMaint.setBody(body);
  // No error is recorded here, so the template is created unless the requested save fails.
  finish(xmlFileName, isSave);
 }
}
