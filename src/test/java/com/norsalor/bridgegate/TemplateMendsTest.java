/*
 * Builds the orders relation from the delimited orders template, then writes it through an inline
 * outbound template whose IF compares each header's ORDER_DATE with a yyyyMMdd value, checking
 * that the comparison is made on the date read in that pattern.
 */
package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.parser.Parser;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;

/** Mends of the template and translation engine, each shown on a translation. */
public class TemplateMendsTest
{
 /**
  * Two headers with one line each, every record ended by CRLF; their dates, 20230115 and 20230201,
  * fall on either side of the condition's 20230120.
  */
 private static final String ORDERS = "H,1001,ACME,20230115\r\nL,W-1,5\r\nH,1002,BETA,20230201\r\nL,W-3,1\r\n";

 private static Relation readOrders() throws Exception
 {
  String template;
  try (InputStream is = TemplateMendsTest.class.getResourceAsStream("/templates/p4/orders_in.json"))
  {
   template = new String(is.readAllBytes(), StandardCharsets.UTF_8);
  }
  HashMap header = new HashMap();
  Record body = new Record();
  // The template must be read first, because the reader is what puts FILETYPE into header, and
  // FILETYPE picks the parser.
  new InputTemplateJSONParser().readTemplateString(body, header, "p4/orders_in.json", new HashMap(), new HashMap(), template, false);
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  return parser.parse(new StringReader(ORDERS));
 }

 @Test
 public void outboundConditionOnADateFieldComparesTheDateInItsPattern() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
    + "\"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}}, "
    + "{\"IF\": {\"CONDITIONLIST\": {\"CONDITION\": [{\"MAPNAME\": \"ORDER_DATE\", \"RECORD_TYPE\": \"HDR\", \"FIELDTYPE\": \"DATE\", \"INBOUND_PATTERN\": \"yyyyMMdd\","
    + " \"COMPARE\": \"GE\", \"VALUE\": \"20230120\"}]}, \"IF_FIELDLIST\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"late\"}}]}}]}}]}}}");
  Relation root = readOrders();
  OutboundLoopProcessor olp = new OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  olp.init();
  olp.preprocessLoop(root, out.getBody());
  olp.processLoop(root, out.getBody(), true, null);
  // Only order 1002, dated 20230201, passes GE 20230120, so only its record gets the late
  // constant; 1001 is written with its order number alone.
  assertEquals("1001\n1002|late\n", olp.getOutput());
 }
}
