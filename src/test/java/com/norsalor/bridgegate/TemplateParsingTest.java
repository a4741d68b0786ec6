package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.parser.Parser;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * Inbound templates parse delimited data into relations; outbound templates write records from
 * them; data that fits no record of the template is refused.
 */
public class TemplateParsingTest
{
 private static final String ORDERS = "H,1001,ACME\r\nL,W-1,5\r\nL,W-2,7\r\nH,1002,BETA\r\nL,W-3,1\r\n";

 private static InputStream resource(String name)
 {
  return TemplateParsingTest.class.getResourceAsStream("/templates/p4/" + name);
 }

 private static Parser delimitedParser() throws Exception
 {
  InputTemplateXMLParser xml = new InputTemplateXMLParser();
  HashMap header = new HashMap();
  Record body = new Record();
  try (InputStream is = resource("orders_in.xml"))
  {
   assertTrue(xml.readTemplateRepo(body, header, "p4/orders_in.xml", is, new HashMap(), new HashMap()));
  }
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  return parser;
 }

 @Test
 public void inboundTemplateParsesDelimitedDataIntoNestedRelations() throws Exception
 {
  Relation root = delimitedParser().parse(new StringReader(ORDERS));
  List orders = root.getList("HDR", null);
  assertEquals(2, orders.size());
  Relation first = (Relation) orders.get(0);
  assertEquals("1001", first.getRelationMap().get("ORDER_NO"));
  assertEquals("ACME", first.getRelationMap().get("CUSTOMER"));
  List lines = first.getList("LINE", null);
  assertEquals(2, lines.size());
  assertEquals("W-2", ((Relation) lines.get(1)).getRelationMap().get("ITEM"));
  assertEquals("7", ((Relation) lines.get(1)).getRelationMap().get("QTY"));
  assertEquals(1, ((Relation) orders.get(1)).getList("LINE", null).size());
 }

 @Test
 public void dataThatFitsNoRecordIsRefused() throws Exception
 {
  try
  {
   delimitedParser().parse(new StringReader("H,1001,ACME\r\nX,oops\r\n"));
   fail("a record no template record identifies must be refused");
  }
  catch (BridgeGateParseException e)
  {
   assertTrue(e.getMessage(), e.getMessage().contains("2"));
  }
 }

 @Test
 public void outboundTemplateWritesRecordsWithLoopsAndConditions() throws Exception
 {
  Relation root = delimitedParser().parse(new StringReader(ORDERS));
  OutputTemplateXMLParser out;
  try (InputStream is = resource("orders_out.xml"))
  {
   out = new OutputTemplateXMLParser(new OutboundTemplate(), is, true);
  }
  OutboundLoopProcessor olp = new OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  olp.init();
  olp.preprocessLoop(root, out.getBody());
  olp.processLoop(root, out.getBody(), true, null);
  assertEquals("1001|ACME\nI|1001|W-1|SMALL\nI|1001|W-2|BIG\n1002|BETA\nI|1002|W-3|SMALL\n", olp.getOutput());
 }
}
