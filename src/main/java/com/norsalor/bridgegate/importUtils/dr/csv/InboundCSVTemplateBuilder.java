/*
 * Reads the sample once, in the constructor, so the column names and types are fixed before any
 * template is built. createTemplate sets the header from the sample's delimiters when none is set
 * yet. It then builds one DETAIL record with a field per column, makes it the only record, and
 * saves it through finish.
 */
package com.norsalor.bridgegate.importUtils.dr.csv;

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
 * Builds a delimited inbound template from sample data: one record DETAIL whose fields are the
 * sample's columns (named by its first record, typed by the others).
 */
public class InboundCSVTemplateBuilder extends ReportingInTemplateBuilder
{
 private final CSVSample sample;

 /**
  * The sample is read and parsed here, so a sample without records throws IOException before a
  * template exists.
  */
 public InboundCSVTemplateBuilder(InputStream csvFile, String fldDelim, String recDelim) throws IOException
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
  // setTemplateHeader ignores the version passed here and takes the header from the sample.
  startTemplate(xmlFileName, null);
  HashMap<String,String> attribs = new HashMap<String,String>();
  attribs.put("TYPE", "DETAIL");
  Record record = new Record(attribs);
  record.setName("DETAIL");
  // DETAIL is a top-level record (parent NONE), though its parent record is the maintenance body.
  record.setParent("NONE");
  record.setParentRecord(itMaint.getBody());
  // names and types are parallel lists with one entry per column of the first record. For example,
  // header "Order No,Qty" with row "A1,5" gives ORDER_NO as CHAR and QTY as INTEGER.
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
  // No error is recorded on this path, so the template is created unless isSave is true and the
  // save fails.
  finish(xmlFileName, isSave);
 }
}
