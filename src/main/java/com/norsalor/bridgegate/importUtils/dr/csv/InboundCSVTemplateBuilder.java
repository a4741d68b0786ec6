package com.norsalor.bridgegate.importUtils.dr.csv;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.in.InTemplateBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a delimited inbound template from sample data: one record DETAIL whose fields are the
 * sample's columns (named by its first record, typed by the others).
 */
public class InboundCSVTemplateBuilder extends InTemplateBuilder
{
 private final CSVSample sample;
 private final String fldDelim;
 private final String recDelim;
 private final List<String> errors = new ArrayList<String>();
 private final List<String> warnings = new ArrayList<String>();
 private boolean templateCreated;

 public InboundCSVTemplateBuilder(InputStream csvFile, String fldDelim, String recDelim) throws IOException
 {
  super("", "DELIMITED");
  this.fldDelim = fldDelim;
  this.recDelim = recDelim;
  this.sample = new CSVSample(csvFile, fldDelim, recDelim);
 }

 @Override
 public Map<String,Object> setTemplateHeader(String fileName, String docRepVersion)
 {
  Map<String,Object> header = new HashMap<String,Object>();
  header.put("FILETYPE", "DELIMITED");
  header.put("DELIMITER", fldDelim);
  header.put("LINEDELIMITER", "\n".equals(recDelim) ? "LF" : "\r\n".equals(recDelim) ? "CRLF" : "\r".equals(recDelim) ? "CR" : recDelim);
  itMaint.setTemplateHeader(header);
  return header;
 }

 @Override
 public void createTemplate(String xmlFileLocation, String xmlFileName, boolean isSave) throws RepositoryException, IOException
 {
  if (itMaint.getTemplateHeader() == null)
   setTemplateHeader(xmlFileName, null);
  HashMap<String,String> attribs = new HashMap<String,String>();
  attribs.put("TYPE", "DETAIL");
  Record record = new Record(attribs);
  record.setName("DETAIL");
  record.setParent("NONE");
  record.setParentRecord(itMaint.getBody());
  for (int i = 0; i < sample.names.size(); i++)
  {
   Map<String,String> fa = new HashMap<String,String>();
   fa.put("MAPNAME", sample.names.get(i));
   fa.put("FIELDTYPE", sample.types.get(i));
   Field f = new Field(fa);
   f.setParentRecord(record);
   record.getFieldList().add(f);
  }
  ArrayList<Record> records = new ArrayList<Record>();
  records.add(record);
  itMaint.setRecordList(records);
  if (isSave && itMaint.saveTemplate() == null)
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
