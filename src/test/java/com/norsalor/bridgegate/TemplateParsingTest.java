/*
 * Exercises the template engine end to end. An inbound template, read from a JSON string or an XML
 * stream, fills a header map and a Record body; the header's FILETYPE picks a Parser, and a
 * Translator built from both turns text or a JDBC connection into a tree of Relations keyed by
 * record type. Outbound templates are read by OutputTemplateJSONParser or by the maintenance
 * classes, and an OutboundLoopProcessor walks that tree to produce the expected text. Several
 * tests round-trip templates through the maintenance classes' JSON or XML before translating with
 * the result. Tests that go through TranslationRunner first point BridgeGateController at a
 * temporary folder and write their template files under its account root.
 */
package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.parser.Parser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inbound templates (JSON and XML) parse delimited, fixed-length, multi-delimited and database data into
 * relations; outbound templates write records from
 * them; data that fits no record of the template is refused.
 */
public class TemplateParsingTest
{
 /**
  * Gives each test its own empty folder, removed afterwards, so tests that create a controller
  * instance and write template files under its account root do not see each other's files.
  */
 @Rule
 public TemporaryFolder tmp = new TemporaryFolder();

 /**
  * Two orders: 1001 from ACME with lines W-1 (quantity 5) and W-2 (7), and 1002 from BETA with
  * line W-3 (1); H starts a header record, L a line record, and each record ends with CRLF.
  */
 private static final String ORDERS = "H,1001,ACME,20230115\r\nL,W-1,5\r\nL,W-2,7\r\nH,1002,BETA,20230201\r\nL,W-3,1\r\n";

 private static InputStream resource(String name)
 {
  // Templates are taken from the test classpath under /templates/p4; getResourceAsStream returns
  // null for a missing name, so text then fails with a NullPointerException when it reads the
  // stream.
  return TemplateParsingTest.class.getResourceAsStream("/templates/p4/" + name);
 }

 private static Parser delimitedParser() throws Exception
 {
  // The shared orders template that splits ORDERS into HDR and LINE relations.
  return parserFor("orders_in.json");
 }

 private static String text(String name) throws Exception
 {
  try (InputStream is = resource(name))
  {
   // Reads the whole resource as UTF-8; try-with-resources closes the stream even if reading
   // fails.
   return new String(is.readAllBytes(), StandardCharsets.UTF_8);
  }
 }

 /** JSON templates are read by the JSON reader, the older XML ones by the XML reader. */
 private static Parser parserFor(String template) throws Exception
 {
  // Filled by the template reader with the header attributes, including FILETYPE, which is present
  // only after the template has been read.
  HashMap header = new HashMap();
  Record body = new Record();
  // The file extension alone chooses the reader; each reader's result is wrapped in assertTrue, so
  // a template that fails to read stops the test here rather than at parse time.
  if (template.endsWith(".json"))
   assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/" + template, new HashMap(), new HashMap(), text(template), false));
  else
   try (InputStream is = resource(template))
   {
    assertTrue(new InputTemplateXMLParser().readTemplateRepo(body, header, "p4/" + template, is, new HashMap(), new HashMap()));
   }
  // Parser.getParser picks the implementation by FILETYPE, and the Translator built from header
  // and body applies the template's records to the incoming data; every test parses only after
  // setTranslator.
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  return parser;
 }

 @Test
 public void inboundTemplateParsesDelimitedDataIntoNestedRelations() throws Exception
 {
  // Translating ORDERS yields a root relation whose HDR list holds one relation per H record, each
  // carrying the L records that follow it as its LINE list.
  Relation root = delimitedParser().parse(new StringReader(ORDERS));
  List orders = root.getList("HDR", null);
  assertEquals(2, orders.size());
  Relation first = (Relation) orders.get(0);
  assertEquals("1001", first.getRelationMap().get("ORDER_NO"));
  assertEquals("ACME", first.getRelationMap().get("CUSTOMER"));
  List lines = first.getList("LINE", null);
  assertEquals(2, lines.size());
  assertEquals("W-2", ((Relation) lines.get(1)).getRelationMap().get("ITEM"));
  // QTY comes back as the Long 7, not as the text read from the file.
  assertEquals(7L, ((Relation) lines.get(1)).getRelationMap().get("QTY"));
  // The second header gets only W-3: each line record attaches to the most recent H record before
  // it.
  assertEquals(1, ((Relation) orders.get(1)).getList("LINE", null).size());
 }

 @Test
 public void fixedLengthRecordsAreReadByTheLengthsOfTheirFields() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  // The fields carry lengths and no delimiter, so each record is cut into 6 + 6 + 3 characters.
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/fixed_in.json", new HashMap(), new HashMap(), "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"FIXED_LENGTH\"},"
    + " \"BODY\": {\"RECORD\": [{\"TYPE\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"LENGTH\": \"6\", \"FIELDTYPE\": \"INTEGER\"}},"
    + " {\"FIELD\": {\"MAPNAME\": \"CUSTOMER\", \"LENGTH\": \"6\", \"TRIM\": \"TRUE\"}}, {\"FIELD\": {\"MAPNAME\": \"ITEM\", \"LENGTH\": \"3\"}}]}]}}}", false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  // 001001ACME  W-1 is cut into 001001, ACME followed by two spaces, and W-1; the INTEGER type
  // turns 001001 into 1001L and TRIM drops the trailing spaces.
  Relation hdr = (Relation) parser.parse(new StringReader("001001ACME  W-1\n")).getList("HDR", null).get(0);
  assertEquals(1001L, hdr.getRelationMap().get("ORDER_NO"));
  assertEquals("ACME", hdr.getRelationMap().get("CUSTOMER"));
  assertEquals("W-1", hdr.getRelationMap().get("ITEM"));
 }

 @Test
 public void templateTrimDataTrimsEveryValue() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  // TRIMDATA is spliced into the shared template's header by inserting it just before the
  // LINEDELIMITER key, leaving the rest of that template unchanged.
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/trim_in.json", new HashMap(), new HashMap(), text("orders_in.json").replace("\"LINEDELIMITER\"", "\"TRIMDATA\": \"TRUE\", \"LINEDELIMITER\""), false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  // The customer value has a space on each side in the input and must come back without them.
  Relation hdr = (Relation) parser.parse(new StringReader("H,1001, ACME ,20230115\r\n")).getList("HDR", null).get(0);
  assertEquals("ACME", hdr.getRelationMap().get("CUSTOMER"));
 }

 @Test
 public void multiDelimitedDataFillsFieldGroupsAndRepetitions() throws Exception
 {
  // Here | separates fields, ^ splits DOE^JOHN into LAST and FIRST, and ~ splits the repetitions A
  // and B; the record ends at the single CR.
  Relation root = parserFor("adt_in.xml").parse(new StringReader("PID|1|DOE^JOHN|A~B\r"));
  Relation pid = (Relation) root.getList("PID", null).get(0);
  assertEquals("1", pid.getRelationMap().get("SET_ID"));
  assertEquals("DOE", pid.getRelationMap().get("LAST"));
  assertEquals("JOHN", pid.getRelationMap().get("FIRST"));
  // IDS holds a list equal to [A, B], compared element by element with Arrays.asList.
  assertEquals(java.util.Arrays.asList("A", "B"), pid.getRelationMap().get("IDS"));
 }

 @Test
 public void multiDelimitedRecordsEndedByCrLfAreReadAsByCr() throws Exception
 {
  // Each record ends with CR followed by LF; both records must be found, and the second one's
  // SET_ID must be exactly 2.
  List pids = parserFor("adt_in.xml").parse(new StringReader("PID|1|DOE^JOHN|A\r\nPID|2|ROE^JANE|C\r\n")).getList("PID", null);
  assertEquals(2, pids.size());
  assertEquals("2", ((Relation) pids.get(1)).getRelationMap().get("SET_ID"));
 }

 @Test
 public void x12InterchangeIsReadWithItsEnvelope() throws Exception
 {
  // A full interchange: ISA and IEA wrap a GS/GE group, which wraps one ST/SE transaction set
  // holding BEG and PO1; segments end in ~ plus a newline and elements are split by *.
  String x12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *230101*1200*U*00401*000000001*0*P*>~\n"
    + "GS*PO*SENDER*RECEIVER*20230101*1200*1*X*004010~\nST*850*0001~\nBEG*00*SA*PO123**20230101~\n"
    + "PO1*1*5*EA*9.99**BP*W-1~\nSE*4*0001~\nGE*1*1~\nIEA*1*000000001~\n";
  Relation root = parserFor("po850_in.json").parse(new StringReader(x12));
  Relation isa = (Relation) root.getList("ISA", null).get(0);
  // ST is looked up from the ISA relation with GS passed as getList's second argument, where the
  // other lookups pass null.
  Relation st = (Relation) isa.getList("ST", "GS").get(0);
  assertEquals("850", st.getRelationMap().get("ST01"));
  assertEquals("PO123", ((Relation) st.getList("BEG", null).get(0)).getRelationMap().get("BEG03"));
  // PO107 is the seventh element of PO1*1*5*EA*9.99**BP*W-1: the empty fifth element between the
  // two stars still counts, so BP is sixth and W-1 seventh.
  assertEquals("W-1", ((Relation) st.getList("PO1", null).get(0)).getRelationMap().get("PO107"));
  assertEquals("4", ((Relation) st.getList("SE", null).get(0)).getRelationMap().get("SE01"));
  // IEA02 keeps the control number 000000001 as text, leading zeros included, and IEA sits
  // directly under ISA rather than under the transaction set.
  assertEquals("000000001", ((Relation) isa.getList("IEA", null).get(0)).getRelationMap().get("IEA02"));
 }

 @Test
 public void databaseRowsBecomeRelationsWithChildQueriesPerRow() throws Exception
 {
  // An in-memory HSQLDB database named for this test; the quoted-table test uses another name, so
  // each can create its own ORDERS and LINES tables in one JVM.
  try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:p4_orders", "sa", "");
    Statement st = con.createStatement())
  {
   st.execute("CREATE TABLE ORDERS (ORDER_NO INTEGER, CUSTOMER VARCHAR(20))");
   st.execute("CREATE TABLE LINES (ORDER_NO INTEGER, ITEM VARCHAR(20), QTY INTEGER)");
   st.execute("INSERT INTO ORDERS VALUES (1001, 'ACME'), (1002, 'BETA')");
   st.execute("INSERT INTO LINES VALUES (1001, 'W-1', 5), (1001, 'W-2', 7), (1002, 'W-3', 1)");
   // parse takes the Connection instead of a Reader: the ORDER query gives one relation per row,
   // and the LINE query runs again for each ORDER row, so 1001 gets two lines and 1002 one.
   Relation root = parserFor("orders_db_in.xml").parse(con);
   List orders = root.getList("ORDER", null);
   assertEquals(2, orders.size());
   assertEquals("BETA", ((Relation) orders.get(1)).getRelationMap().get("CUSTOMER"));
   List lines = ((Relation) orders.get(0)).getList("LINE", null);
   assertEquals(2, lines.size());
   // A value read from the database comes back as the string 7, unlike the Long read from the
   // delimited file.
   assertEquals("7", ((Relation) lines.get(1)).getRelationMap().get("QTY"));
   assertEquals(1, ((Relation) orders.get(1)).getList("LINE", null).size());
  }
 }

 @Test
 public void dataThatFitsNoRecordIsRefused() throws Exception
 {
  try
  {
   // The second line starts with X, which matches neither H nor L, so parsing must throw
   // BridgeGateParseException; reaching fail means the record was accepted.
   delimitedParser().parse(new StringReader("H,1001,ACME\r\nX,oops\r\n"));
   fail("a record no template record identifies must be refused");
  }
  catch (BridgeGateParseException e)
  {
   // Checks only that the message mentions 2, the line holding the unmatched record; the message
   // is also passed as the assertion text, so a mismatch shows it.
   assertTrue(e.getMessage(), e.getMessage().contains("2"));
  }
 }

 /**
  * Expected output of orders_out.json over ORDERS: each header as order number, customer and the
  * date 20230115 rewritten as 15/01/2023, then its lines as I, order number, item and a size,
  * where the quantities 5 and 1 give SMALL and 7 gives BIG.
  */
 private static final String ORDERS_OUT = "1001|ACME|15/01/2023\nI|1001|W-1|SMALL\nI|1001|W-2|BIG\n1002|BETA|01/02/2023\nI|1002|W-3|SMALL\n";

 @Test
 public void outboundTemplateWritesRecordsWithLoopsAndConditions() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // write parses ORDERS itself, so the test only has to load the outbound template.
  out.readTemplate(text("orders_out.json"));
  assertEquals(ORDERS_OUT, write(out));
 }

 @Test
 public void bodyMarkedProcessLastIsWrittenByProcessLast() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate(text("orders_out.json"));
  // The body is marked after reading, so the same template text serves this and the previous test,
  // and the output must match ORDERS_OUT exactly.
  out.getBody().getAttribs().put("PROCESS_LAST", "TRUE");
  OutboundLoopProcessor olp = new OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  // processLast takes no relation argument, so the relation is handed over through setRelation
  // before init, where write passes it to preprocessLoop and processLoop instead.
  olp.setRelation(delimitedParser().parse(new StringReader(ORDERS)));
  olp.init();
  olp.processLast(out.getBody(), true);
  assertEquals(ORDERS_OUT, olp.getOutput());
 }

 @Test
 public void nestedLoopMarkedProcessLastIsWrittenAfterTheOthersByTheTranslation() throws Exception
 {
  // Points the controller at the temporary folder; the outbound template's location is resolved
  // under the account root it reports, so the file is written there.
  BridgeGateController.createInstance(tmp.getRoot().getPath());
  File dir = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/sales/templates");
  dir.mkdirs();
  // Marks only the LINE loop PROCESS_LAST by rewriting its TYPE entry in the template text.
  Files.write(new File(dir, "last_out.json").toPath(), text("orders_out.json").replace("\"TYPE\": \"LINE\"", "\"TYPE\": \"LINE\", \"PROCESS_LAST\": \"TRUE\"").getBytes(StandardCharsets.UTF_8));
  OutboundTemplate ot = new OutboundTemplate();
  ot.setTemplateLocation("acme/sales/templates");
  ot.setTemplateFileName("last_out.json");
  // TranslationRunner.write loads the template by location and file name and returns the written
  // text, given a fresh WFSession and StatusContainer.
  String out = com.norsalor.bridgegate.workflow.TranslationRunner.write(delimitedParser().parse(new StringReader(ORDERS)), ot, new com.norsalor.bridgegate.workflow.WFSession(), new com.norsalor.bridgegate.workflow.StatusContainer());
  // Both headers come first and all three lines after them, instead of each header's lines
  // directly following it as in ORDERS_OUT.
  assertEquals("1001|ACME|15/01/2023\n1002|BETA|01/02/2023\nI|1001|W-1|SMALL\nI|1001|W-2|BIG\nI|1002|W-3|SMALL\n", out);
 }

 @Test
 public void x12OutputOfATranslationReadsItsVersionAndTransactionSetFromTheSession() throws Exception
 {
  BridgeGateController.createInstance(tmp.getRoot().getPath());
  File dir = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/sales/templates");
  dir.mkdirs();
  // The HDR record writes the constant GS followed by the SYSTEM_DATA fields OUT_EDI_VERSION and
  // OUT_TRANS_SET, whose expected values 004010 and 850 match the header's FILETYPE_VERSION and
  // TXN_SET_TYPE.
  Files.write(new File(dir, "po_out.json").toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"EDI\", \"FILETYPE_VERSION\": \"004010\", \"TXN_SET_TYPE\": \"850\"},"
    + " \"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"GS\"}},"
    + " {\"FIELD\": {\"MAPNAME\": \"OUT_EDI_VERSION\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}}, {\"FIELD\": {\"MAPNAME\": \"OUT_TRANS_SET\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}}]}}]}}}").getBytes(StandardCharsets.UTF_8));
  OutboundTemplate ot = new OutboundTemplate();
  ot.setTemplateLocation("acme/sales/templates");
  ot.setTemplateFileName("po_out.json");
  String out = com.norsalor.bridgegate.workflow.TranslationRunner.write(delimitedParser().parse(new StringReader(ORDERS)), ot, new com.norsalor.bridgegate.workflow.WFSession(), new com.norsalor.bridgegate.workflow.StatusContainer());
  // One line per HDR relation, two orders, with * between elements and each line ended by a
  // newline, although the header sets no line delimiter.
  assertEquals("GS*004010*850\nGS*004010*850\n", out);
 }

 @Test
 public void testingSessionStoppingTheTranslationLeavesNoOutput() throws Exception
 {
  BridgeGateController.createInstance(tmp.getRoot().getPath());
  File dir = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/sales/templates");
  dir.mkdirs();
  Files.write(new File(dir, "orders_out.json").toPath(), text("orders_out.json").getBytes(StandardCharsets.UTF_8));
  OutboundTemplate ot = new OutboundTemplate();
  ot.setTemplateLocation("acme/sales/templates");
  ot.setTemplateFileName("orders_out.json");
  // A TestingSession whose action is STOP, attached to the WFSession, halts the translation, and
  // write then returns null instead of text.
  com.norsalor.bridgegate.debug.TestingSession ts = new com.norsalor.bridgegate.debug.TestingSession(true);
  ts.setAction(com.norsalor.bridgegate.debug.TestingSession.STOP);
  com.norsalor.bridgegate.workflow.WFSession wfS = new com.norsalor.bridgegate.workflow.WFSession();
  wfS.setTestingSession(ts);
  // the debugger's side: each translate event is taken as processed
  Thread debugger = new Thread(() -> { while (!Thread.currentThread().isInterrupted()) { ts.setEventProcessed(); try { Thread.sleep(10); } catch (InterruptedException e) { return; } } });
  debugger.start();
  try
  {
   org.junit.Assert.assertNull(com.norsalor.bridgegate.workflow.TranslationRunner.write(delimitedParser().parse(new StringReader(ORDERS)), ot, wfS, new com.norsalor.bridgegate.workflow.StatusContainer()));
  }
  finally
  {
   // Runs whether or not the assertion passes, so the helper thread is stopped in both cases.
   debugger.interrupt();
  }
 }

 @Test
 public void xmlOutboundFieldIsWrittenUnderItsOwnName() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // XML_BODY_NAME names the root element; the HDR loop becomes one order element per order, and a
  // field's NAME is its element name.
  out.readTemplate("{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"XML\",\"XML_BODY_NAME\":\"orders\"},\"BODY\":{\"DESCRIPTION\":\"BODY\",\"LOOP\":\"SINGLE\","
    + "\"RECORD_DETAILS\":[{\"RECORD\":{\"TYPE\":\"HDR\",\"ELEMENT_NAME\":\"order\",\"DESCRIPTION\":\"order\",\"LOOP\":\"MULTI\","
    + "\"RECORD_DETAILS\":[{\"FIELD\":{\"NAME\":\"customer\",\"MAPNAME\":\"CUSTOMER\",\"RECORD_TYPE\":\"HDR\"}}]}}]}}}");
  // write(out) runs twice, once for the failure message and once for the check, each time parsing
  // ORDERS and building a new OutboundLoopProcessor.
  assertTrue(write(out), write(out).contains("<order><customer>ACME</customer></order>"));
 }

 @Test
 public void xmlOutputIsRootedInTheTemplatesBodyName() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate("{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"XML\",\"XML_BODY_NAME\":\"orders\"},\"BODY\":{\"DESCRIPTION\":\"BODY\",\"LOOP\":\"SINGLE\","
    + "\"RECORD_DETAILS\":[{\"RECORD\":{\"TYPE\":\"HDR\",\"ELEMENT_NAME\":\"order\",\"LOOP\":\"MULTI\",\"RECORD_DETAILS\":[{\"FIELD\":{\"NAME\":\"no\",\"MAPNAME\":\"ORDER_NO\",\"RECORD_TYPE\":\"HDR\"}}]}}]}}}");
  // With only ORDER_NO mapped, the whole document is exactly the root around one order element per
  // header, 1001 then 1002, with no declaration or whitespace.
  assertEquals("<orders><order><no>1001</no></order><order><no>1002</no></order></orders>", write(out));
 }

 @Test
 public void xmlAttributesOfALoopAndOfAFieldAreWrittenInTheirElements() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // ATTRIBUTE_LIST on a record adds attributes to its element, here no taken from ORDER_NO; on a
  // field entry it adds them to that field's element, here the constant kind=buyer on customer.
  out.readTemplate("{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"XML\",\"XML_BODY_NAME\":\"orders\"},\"BODY\":{\"DESCRIPTION\":\"BODY\",\"LOOP\":\"SINGLE\","
    + "\"RECORD_DETAILS\":[{\"RECORD\":{\"TYPE\":\"HDR\",\"ELEMENT_NAME\":\"order\",\"LOOP\":\"MULTI\",\"ATTRIBUTE_LIST\":[{\"FIELD\":{\"ATTRIBUTE_NAME\":\"no\",\"MAPNAME\":\"ORDER_NO\",\"RECORD_TYPE\":\"HDR\"}}],"
    + "\"RECORD_DETAILS\":[{\"FIELD\":{\"NAME\":\"customer\",\"MAPNAME\":\"CUSTOMER\",\"RECORD_TYPE\":\"HDR\"},\"ATTRIBUTE_LIST\":[{\"FIELD\":{\"ATTRIBUTE_NAME\":\"kind\",\"FIELDTYPE\":\"CONSTANT\",\"VALUE\":\"buyer\"}}]}]}}]}}}");
  assertTrue(write(out), write(out).contains("<order no=\"1001\"><customer kind=\"buyer\">ACME</customer></order>"));
 }

 @Test
 public void jsonIntegerFieldIsWrittenAsANumber() throws Exception
 {
  // The INTEGER type makes SET_ID 1 a JSON number rather than a string, and the PID loop is
  // written as an array under pid.
  assertEquals("{\"pid\":[{\"set\":1}]}", writeJson("{\"FIELD\":{\"NAME\":\"set\",\"MAPNAME\":\"SET_ID\",\"RECORD_TYPE\":\"PID\",\"FIELDTYPE\":\"INTEGER\"}}"));
 }

 @Test
 public void jsonRepeatingFieldIsWrittenAsAnArrayOfItsValues() throws Exception
 {
  // REPEATING turns the list read from A~B into a JSON array of the strings A and B.
  assertEquals("{\"pid\":[{\"ids\":[\"A\",\"B\"]}]}", writeJson("{\"FIELD\":{\"NAME\":\"ids\",\"MAPNAME\":\"IDS\",\"RECORD_TYPE\":\"PID\",\"REPEATING\":\"TRUE\"}}"));
 }

 /** A PID segment with a repeating IDS field written by a JSON outbound template of the given field for its PID record. */
 private static String writeJson(String field) throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate("{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"JSON\"},\"BODY\":{\"DESCRIPTION\":\"BODY\",\"LOOP\":\"SINGLE\","
    + "\"RECORD_DETAILS\":[{\"RECORD\":{\"TYPE\":\"PID\",\"ELEMENT_NAME\":\"pid\",\"LOOP\":\"MULTI\",\"RECORD_DETAILS\":[" + field + "]}}]}}}");
  OutboundLoopProcessor olp = new OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  // Unlike write, this runs only processLoop, over the PID segment read by the multi-delimited
  // template, whose IDS field holds A and B.
  olp.processLoop(parserFor("adt_in.xml").parse(new StringReader("PID|1|DOE^JOHN|A~B\r")), out.getBody(), true, null);
  return olp.getOutput();
 }

 private static String write(OutputTemplateJSONParser out) throws Exception
 {
  // The processor is set up in this order: template header, init, preprocessLoop over the root,
  // then processLoop, which writes the text getOutput returns; each call parses ORDERS afresh.
  Relation root = delimitedParser().parse(new StringReader(ORDERS));
  OutboundLoopProcessor olp = new OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  olp.init();
  olp.preprocessLoop(root, out.getBody());
  olp.processLoop(root, out.getBody(), true, null);
  return olp.getOutput();
 }

 @Test
 public void variablesOfOneNameInAnOutboundTemplateShareTheirValue() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
    + "\"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"HDR\", \"RECORD_DETAILS\": ["
    + "{\"VARIABLE_LIST\": {\"VARIABLE\": [{\"NAME\": \"total\", \"ACTION\": \"SET\", \"VALUE\": \"0\"}]}},"
    + "{\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}},"
    + "{\"RECORD\": {\"TYPE\": \"LINE\", \"RECORD_DETAILS\": ["
    + "{\"VARIABLE_LIST\": {\"VARIABLE\": [{\"NAME\": \"total\", \"ACTION\": \"ADD\", \"MAPNAME\": \"QTY\", \"RECORD_TYPE\": \"LINE\"}]}},"
    + "{\"FIELD\": {\"MAPNAME\": \"ITEM\", \"RECORD_TYPE\": \"LINE\"}},"
    + "{\"FIELD\": {\"MAPNAME\": \"total\", \"RECORD_TYPE\": \"SESSION_DATA\"}}]}}]}}]}}}");
  // total is set to 0 at each header and each line adds its QTY before the field reads it: 1001
  // gives 5, then 5 + 7 = 12, and 1002 starts over at 0 + 1 = 1, so both variable entries share
  // one value.
  assertEquals("1001\nW-1|5\nW-2|12\n1002\nW-3|1\n", write(out));
 }

 @Test
 public void x12TrailersTakeTheSegmentAndLoopCountsOfTheirLoops() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // HDR is flagged with LOOP_COUNT and SEGMENT_COUNT; its closing SINGLE record writes SE with the
  // HDR segment count, and a SINGLE record after the loop writes GE with the HDR loop count.
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"EDI\", \"DELIMITER\": \"*\", \"LINEDELIMITER\": \"%7E\"}, \"BODY\": {\"RECORD_DETAILS\": ["
    + "{\"RECORD\": {\"TYPE\": \"HDR\", \"LOOP_COUNT\": \"TRUE\", \"SEGMENT_COUNT\": \"TRUE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"ST\"}},"
    + " {\"RECORD\": {\"TYPE\": \"LINE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ITEM\", \"RECORD_TYPE\": \"LINE\"}}]}},"
    + " {\"RECORD\": {\"TYPE\": \"HDR\", \"LOOP\": \"SINGLE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"SE\"}}, {\"FIELD\": {\"MAPNAME\": \"HDR\", \"RECORD_TYPE\": \"SEGMENT_COUNT\"}}]}}]}},"
    + "{\"RECORD\": {\"LOOP\": \"SINGLE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"GE\"}}, {\"FIELD\": {\"MAPNAME\": \"HDR\", \"RECORD_TYPE\": \"LOOP_COUNT\"}}]}}]}}}");
  // Order 1001 writes ST, W-1, W-2 and SE, so SE*4; order 1002 writes ST, W-3 and SE, so SE*3;
  // there were two HDR loops, so GE*2. Each segment count includes SE itself.
  assertEquals("ST~W-1~W-2~SE*4~ST~W-3~SE*3~GE*2~", write(out));
 }

 @Test
 public void edifactOutputKeepsThePlusAsItsElementSeparator() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"EDI\", \"FILETYPE_VERSION\": \"D96A\", \"DELIMITER\": \"%2B\", \"LINEDELIMITER\": \"%27\"}, \"BODY\": {\"RECORD_DETAILS\": ["
    + "{\"RECORD\": {\"TYPE\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"BGM\"}}, {\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}}]}}]}}}");
  // The header's percent-encoded delimiter and line delimiter come out as + between elements and '
  // after each segment.
  assertEquals("BGM+1001'BGM+1002'", write(out));
 }

 @Test
 public void x12CompositeIsWrittenAsOneElementOfItsSegment() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // The FIELD_GROUP record inside PO1 is joined by COMPONENT_DELIMITER into one element, so ITEM
  // and ORDER_NO form W-1:1001 between the * separators; SOURCE_PARENT HDR lets each LINE reach
  // the ORDER_NO of its own header.
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"EDI\", \"DELIMITER\": \"*\", \"LINEDELIMITER\": \"%7E\", \"COMPONENT_DELIMITER\": \":\"}, \"BODY\": {\"RECORD_DETAILS\": ["
    + "{\"RECORD\": {\"TYPE\": \"LINE\", \"SOURCE_PARENT\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"PO1\"}},"
    + " {\"RECORD\": {\"FIELD_GROUP\": \"TRUE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ITEM\", \"RECORD_TYPE\": \"LINE\"}}, {\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}}]}},"
    + " {\"FIELD\": {\"MAPNAME\": \"QTY\", \"RECORD_TYPE\": \"LINE\"}}]}}]}}}");
  assertEquals("PO1*W-1:1001*5~PO1*W-2:1001*7~PO1*W-3:1002*1~", write(out));
 }

 @Test
 public void x12CompositeIsJoinedByTheTemplatesComponentDelimiter() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"EDI\", \"DELIMITER\": \"*\", \"LINEDELIMITER\": \"%7E\", \"GROUP_SEPARATOR\": \"%3E\"}, \"BODY\": {\"RECORD_DETAILS\": ["
    + "{\"RECORD\": {\"TYPE\": \"LINE\", \"SOURCE_PARENT\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"PO1\"}},"
    + " {\"RECORD\": {\"FIELD_GROUP\": \"TRUE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ITEM\", \"RECORD_TYPE\": \"LINE\"}}, {\"FIELD\": {\"MAPNAME\": \"QTY\", \"RECORD_TYPE\": \"LINE\"}}]}}]}}]}}}");
  // Without COMPONENT_DELIMITER the template's GROUP_SEPARATOR joins the group, so W-1 and 5
  // become W-1>5.
  assertEquals("PO1*W-1>5~PO1*W-2>7~PO1*W-3>1~", write(out));
 }

 @Test
 public void x12CompositeWithoutAnInterchangeIsSplitByTheTemplatesComponentSeparator() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  // The first replace adds GROUP_SEPARATOR after the element delimiter in the template text; the
  // second turns the plain PO107 field into a FIELD_GROUP of type PO1-07 with two parts.
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/gs_in.json", new HashMap(), new HashMap(), text("po850_in.json")
    .replace("\"DELIMITER\":\"*\"", "\"DELIMITER\":\"*\",\"GROUP_SEPARATOR\":\"%3E\"")
    .replace("{\"FIELD\":{\"MAPNAME\":\"PO107\"}}", "{\"FIELD_GROUP\":{\"TYPE\":\"PO1-07\",\"RECORD_DETAILS\":[{\"FIELD\":{\"MAPNAME\":\"PO107-1\"}},{\"FIELD\":{\"MAPNAME\":\"PO107-2\"}}]}}"), false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  // The data starts at ST with no ISA segment, and W-1>X is still split at > by the template's
  // GROUP_SEPARATOR, so PO107-2 gets X.
  Relation st = (Relation) parser.parse(new StringReader("ST*850*0001~PO1*1*5*EA*9.99**BP*W-1>X~SE*3*0001~")).getList("ST", null).get(0);
  Relation po107 = (Relation) ((Relation) st.getList("PO1", null).get(0)).getList("PO1-07", null).get(0);
  assertEquals("X", po107.getRelationMap().get("PO107-2"));
 }

 @Test
 public void multiDelimitedComponentMappedByItsGroupsRecordTypeIsWritten() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"}, \"BODY\": {\"RECORD_DETAILS\": ["
    + "{\"RECORD\": {\"TYPE\": \"PID\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"SET_ID\", \"RECORD_TYPE\": \"PID\"}}, {\"FIELD\": {\"MAPNAME\": \"LAST\", \"RECORD_TYPE\": \"NAME\"}}]}}]}}}");
  OutboundLoopProcessor olp = new OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  olp.processLoop(parserFor("adt_in.xml").parse(new StringReader("PID|1|DOE^JOHN|A~B\r")), out.getBody(), true, null);
  assertEquals("1|DOE\n", olp.getOutput());
 }

 @Test
 public void hl7ComponentOfSubComponentsIsWrittenInItsComposite() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // Two nested FIELD_GROUP records: the outer group joins ITEM and the inner group with
  // GROUP_SEPARATOR, and the inner one joins QTY and ORDER_NO with SUBCOMPONENT_DELIMITER, giving
  // W-1^5&1001 for the first line.
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"MULTI_DELIMITED\", \"DELIMITER\": \"%7C\", \"GROUP_SEPARATOR\": \"%5E\", \"SUBCOMPONENT_DELIMITER\": \"%26\"}, \"BODY\": {\"RECORD_DETAILS\": ["
    + "{\"RECORD\": {\"TYPE\": \"LINE\", \"SOURCE_PARENT\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"PID\"}},"
    + " {\"RECORD\": {\"FIELD_GROUP\": \"TRUE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ITEM\", \"RECORD_TYPE\": \"LINE\"}},"
    + " {\"RECORD\": {\"FIELD_GROUP\": \"TRUE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"QTY\", \"RECORD_TYPE\": \"LINE\"}}, {\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}}]}}]}}]}}]}}}");
  assertEquals("PID|W-1^5&1001\nPID|W-2^7&1001\nPID|W-3^1&1002\n", write(out));
 }

 @Test
 public void x12CompositeReadWithoutADataHandlerIsWrittenByItsGroupsRecordType() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  // The same PO1-07 group as above, but the template gets no GROUP_SEPARATOR, and the data below
  // begins with an ISA segment whose last element is >.
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/c_in.json", new HashMap(), new HashMap(), text("po850_in.json")
    .replace("{\"FIELD\":{\"MAPNAME\":\"PO107\"}}", "{\"FIELD_GROUP\":{\"TYPE\":\"PO1-07\",\"RECORD_DETAILS\":[{\"FIELD\":{\"MAPNAME\":\"PO107-1\"}},{\"FIELD\":{\"MAPNAME\":\"PO107-2\"}}]}}"), false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation root = parser.parse(new StringReader("ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *230101*1200*U*00401*000000001*0*P*>~\n"
    + "GS*PO*SENDER*RECEIVER*20230101*1200*1*X*004010~\nST*850*0001~\nPO1*1*5*EA*9.99**BP*W-1>X~\nSE*3*0001~\nGE*1*1~\nIEA*1*000000001~\n"));
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // Nested ISA, GS, ST and PO1 records follow the relation tree down to PO1; the two LIN fields
  // name PO1-07 as their record type to reach the group's parts.
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"EDI\", \"DELIMITER\": \"*\", \"LINEDELIMITER\": \"%7E\"}, \"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"ISA\", \"RECORD_DETAILS\": ["
    + "{\"RECORD\": {\"TYPE\": \"GS\", \"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"ST\", \"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"PO1\", \"RECORD_DETAILS\": ["
    + "{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"LIN\"}}, {\"FIELD\": {\"MAPNAME\": \"PO107-1\", \"RECORD_TYPE\": \"PO1-07\"}}, {\"FIELD\": {\"MAPNAME\": \"PO107-2\", \"RECORD_TYPE\": \"PO1-07\"}}]}}]}}]}}]}}]}}}");
  OutboundLoopProcessor olp = new OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  olp.init();
  olp.processLoop(root, out.getBody(), true, null);
  // One PO1 segment gives one LIN segment, with W-1 and X as separate elements.
  assertEquals("LIN*W-1*X~", olp.getOutput());
 }

 /**
  * Shared prefix of a delimited outbound template whose HDR record starts with ORDER_NO; each test
  * appends its own further entries and the closing brackets.
  */
 private static final String HDR_OUT = "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
   + "\"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}}, ";

 @Test
 public void loopWithoutAutoDelimitEndsItsRecordsWithoutTheLineDelimiter() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // AUTO_DELIMIT FALSE on HDR drops the line delimiter after each record while | still separates
  // fields, so both records run together.
  out.readTemplate(HDR_OUT.replace("\"TYPE\": \"HDR\",", "\"TYPE\": \"HDR\", \"AUTO_DELIMIT\": \"FALSE\",") + "{\"FIELD\": {\"MAPNAME\": \"CUSTOMER\", \"RECORD_TYPE\": \"HDR\"}}]}}]}}}");
  assertEquals("1001|ACME1002|BETA", write(out));
 }

 @Test
 public void constantOfALengthIsRepeatedToIt() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // The single dash is repeated until the field is 3 characters long, giving ---.
  out.readTemplate(HDR_OUT + "{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"-\", \"LENGTH\": \"3\"}}]}}]}}}");
  assertEquals("1001|---\n1002|---\n", write(out));
 }

 @Test
 public void outboundFieldsPortioningAndMaskAreApplied() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate(HDR_OUT + "{\"FIELD\": {\"MAPNAME\": \"CUSTOMER\", \"RECORD_TYPE\": \"HDR\", \"SUBSTRING\": \"LEFT%1F2%1F2\"}},"
    + " {\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\", \"MASK\": \"%23-%23%23%23\"}}]}}]}}}");
  // LEFT with 2 and 2 takes CM from ACME and ET from BETA; the mask's placeholders take the digits
  // of 1001 in order around its dash, giving 1-001.
  assertEquals("1001|CM|1-001\n1002|ET|1-002\n", write(out));
 }

 @Test
 public void inboundFieldsPortioningIsApplied() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/sub_in.json", new HashMap(), new HashMap(), text("orders_in.json").replace("{\"MAPNAME\": \"CUSTOMER\"}", "{\"MAPNAME\": \"CUSTOMER\", \"SUBSTRING\": \"RIGHT%1F1%1F2\"}"), false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation hdr = (Relation) parser.parse(new StringReader("H,1001,ACME,20230115\r\n")).getList("HDR", null).get(0);
  // RIGHT with 1 and 2 keeps ME from ACME, its last two characters.
  assertEquals("ME", hdr.getRelationMap().get("CUSTOMER"));
 }

 @Test
 public void xmlTemplatesPortioningInItsOldCommaSeparatedFormIsApplied() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  // The old XML form separates the SUBSTRING parts with commas; RIGHT,1,2 keeps ME from ACME on
  // reading.
  assertTrue(new InputTemplateXMLParser().readTemplateRepo(body, header, "p4/sub_in.xml", new java.io.ByteArrayInputStream(("<TEMPLATE><TEMPLATE_HEADER FILETYPE=\"DELIMITED\" DELIMITER=\"%2C\"/>"
    + "<BODY><RECORD_TYPE TYPE=\"HDR\"><DATA MAPNAME=\"REC_ID\"/><DATA MAPNAME=\"ORDER_NO\"/><DATA MAPNAME=\"CUSTOMER\" SUBSTRING=\"RIGHT,1,2\"/></RECORD_TYPE></BODY></TEMPLATE>").getBytes(StandardCharsets.UTF_8)), new HashMap(), new HashMap()));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  OutputTemplateXMLParser out = new OutputTemplateXMLParser(new OutboundTemplate(), new java.io.ByteArrayInputStream(("<TEMPLATE><TEMPLATE_HEADER FILETYPE=\"DELIMITED\" LINEDELIMITER=\"LF\"/>"
    + "<BODY><LOOP TYPE=\"HDR\"><DATA MAPNAME=\"CUSTOMER\" RECORD_TYPE=\"HDR\" SUBSTRING=\"LEFT,1,1\"/></LOOP></BODY></TEMPLATE>").getBytes(StandardCharsets.UTF_8)), false);
  OutboundLoopProcessor olp = new OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  olp.processLoop(parser.parse(new StringReader("H,1001,ACME\n")), out.getBody(), true, null);
  // Outbound LEFT,1,1 then keeps the first character of ME, so the whole path writes M.
  assertEquals("M\n", olp.getOutput());
 }

 @Test
 public void xmlAndJsonInboundFieldsPortioningIsApplied() throws Exception
 {
  // LEFT with 2 and 3 keeps CME from ACME; the same template text serves JSON input and, once JSON
  // is replaced by XML, XML input.
  String template = text("orders_json_in.json").replace("{\"MAPNAME\": \"CUSTOMER\"}", "{\"MAPNAME\": \"CUSTOMER\", \"SUBSTRING\": \"LEFT%1F2%1F3\"}");
  HashMap header = new HashMap();
  Record body = new Record();
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/sub_json_in.json", new HashMap(), new HashMap(), template, false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation order = (Relation) parser.parse(new StringReader("{\"ORDER\":[{\"ORDER_NO\":\"1001\",\"CUSTOMER\":\"ACME\"}]}")).getList("ORDER", null).get(0);
  assertEquals("CME", order.getRelationMap().get("CUSTOMER"));
  header = new HashMap();
  body = new Record();
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/sub_xml_in.json", new HashMap(), new HashMap(), template.replace("\"JSON\"", "\"XML\""), false));
  parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  // For XML input the single ORDER element is the root relation itself, so CUSTOMER is read from
  // it directly, without getList.
  assertEquals("CME", parser.parse(new StringReader("<ORDER><ORDER_NO>1001</ORDER_NO><CUSTOMER>ACME</CUSTOMER></ORDER>")).getRelationMap().get("CUSTOMER"));
 }

 @Test
 public void xmlInboundDateIsReformattedByTheOutboundPatternAsFromJson() throws Exception
 {
  String template = "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"XML\"}, \"BODY\": {\"RECORD\": [{\"TYPE\": \"ORDER\", \"RECORD_DETAILS\": ["
    + "{\"FIELD\": {\"MAPNAME\": \"ORDER_DATE\", \"FIELDTYPE\": \"DATE\", \"INBOUND_PATTERN\": \"yyyy-MM-dd\"}}]}]}}}";
  HashMap header = new HashMap();
  Record body = new Record();
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/date_xml_in.json", new HashMap(), new HashMap(), template, false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation order = parser.parse(new StringReader("<ORDER><ORDER_DATE>2023-01-15</ORDER_DATE></ORDER>"));
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"}, \"BODY\": {\"RECORD_DETAILS\": ["
    + "{\"RECORD\": {\"TYPE\": \"ORDER\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ORDER_DATE\", \"RECORD_TYPE\": \"ORDER\", \"FIELDTYPE\": \"DATE\", \"PATTERN\": \"yyyyMMdd\"}}]}}]}}}");
  OutboundLoopProcessor olp = new OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  olp.init();
  olp.processLoop(order, out.getBody(), true, null);
  // The XML date 2023-01-15 is parsed with INBOUND_PATTERN yyyy-MM-dd, and the outbound PATTERN
  // yyyyMMdd writes it back as 20230115.
  assertEquals("20230115\n", olp.getOutput());
 }

 @Test
 public void conditionsPortioningTakesThePartOfTheValueItCompares() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/csub_in.json", new HashMap(), new HashMap(), text("orders_in.json").replace("\"VALUE\": \"H\"", "\"SUBSTRING\": \"LEFT,1,1\", \"VALUE\": \"H\""), false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  // LEFT,1,1 on the identifying condition reduces HD to H, so the record still counts as a header.
  assertEquals(1, parser.parse(new StringReader("HD,1001,ACME,20230115\r\n")).getList("HDR", null).size());
 }

 @Test
 public void systemDataTodayIsTheDateInTheFieldsPattern() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate(HDR_OUT + "{\"FIELD\": {\"MAPNAME\": \"TODAY\", \"RECORD_TYPE\": \"SYSTEM_DATA\", \"PATTERN\": \"yyyyMMdd\"}}]}}]}}}");
  // Formatted with the field's pattern just before writing, so both records must carry this day's
  // date.
  String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
  assertEquals("1001|" + today + "\n1002|" + today + "\n", write(out));
 }

 @Test
 public void ifWithoutConditionListAsTheMaintenanceWritesItIsRead() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // An IF without CONDITIONLIST writes its field list for every record, adding Y to both orders.
  out.readTemplate(HDR_OUT + "{\"IF\": {\"NAME\": \"always\", \"IF_FIELDLIST\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"Y\"}}]}}]}}]}}}");
  assertEquals("1001|Y\n1002|Y\n", write(out));
 }

 @Test
 public void conditionGivenOnTheIfNodeItselfIsEvaluated() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // The condition's MAPNAME, RECORD_TYPE, COMPARE and VALUE sit on the list entry that holds the
  // IF: ACME is not greater than B, BETA is, so only 1002 gets Y.
  out.readTemplate(HDR_OUT + "{\"MAPNAME\": \"CUSTOMER\", \"RECORD_TYPE\": \"HDR\", \"COMPARE\": \"GT\", \"VALUE\": \"B\","
    + " \"IF\": {\"IF_FIELDLIST\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"Y\"}}]}}]}}]}}}");
  assertEquals("1001\n1002|Y\n", write(out));
 }

 @Test
 public void conditionComparingTwoFieldsComparesWithTheSecondFieldsValue() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate(HDR_OUT + "{\"RECORD\": {\"TYPE\": \"LINE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"QTY\", \"RECORD_TYPE\": \"LINE\"}},"
    + " {\"IF\": {\"CONDITIONLIST\": {\"CONDITION\": [{\"MAPNAME\": \"QTY\", \"RECORD_TYPE\": \"LINE\", \"COMPARE\": \"LT\", \"MAPNAME2\": \"ORDER_NO\", \"RECORD_TYPE2\": \"HDR\"}]},"
    + " \"IF_FIELDLIST\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"below\"}}]}}]}}]}}]}}}");
  // QTY is compared with the header's ORDER_NO, not with a constant: 5, 7 and 1 are each less than
  // their order numbers 1001 and 1002, so every line gets below.
  assertEquals("1001\n5|below\n7|below\n1002\n1|below\n", write(out));
 }

 @Test
 public void outboundTemplateSavedAsJsonByItsMaintenanceLoadsAgain() throws Exception
 {
  BridgeGateController.createInstance(tmp.getRoot().getPath());
  OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
  otm.parseJSONTemplateString("acme/sales/templates/orders_out.json", true, text("orders_out.json"));
  new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/sales/templates").mkdirs();
  // Saves under the name copy, which is then loaded as copy.json from the same location; the
  // folder is created before saving.
  assertTrue(otm.saveTemplateJSON(otm.getTemplateJSON(), "acme/sales/templates/copy"));
  OutboundTemplate ot = new OutboundTemplate();
  ot.setTemplateLocation("acme/sales/templates");
  ot.setTemplateFileName("copy.json");
  // The reloaded copy must write exactly what the original template writes.
  assertEquals(ORDERS_OUT, write(new OutputTemplateJSONParser(ot, null, true)));
 }

 @Test
 public void xmlOutboundTemplateIsReadAsItsMaintenanceWroteIt() throws Exception
 {
  OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
  String xml = "<TEMPLATE><BODY><LOOP TYPE=\"C\" FIELD_GROUP=\"TRUE\"><DATA MAPNAME=\"A\" REPLACE=\"x%2Cy\"/></LOOP></BODY></TEMPLATE>";
  // An XML LOOP marked FIELD_GROUP TRUE becomes a FieldGroupLoop, and the percent-encoded REPLACE
  // value is decoded to x,y on reading.
  otm.parseTemplateRepo(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "x/c_out.xml");
  Loop group = (Loop) otm.getBody().getFieldList().get(0);
  assertTrue(group instanceof FieldGroupLoop);
  assertEquals("x,y", ((Field) group.getFieldList().get(0)).getTemplateAttribs().get("REPLACE"));
 }

 @Test
 public void conditionOfAnXmlOutboundTemplateIsKeptInItsJson() throws Exception
 {
  OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
  String xml = "<TEMPLATE><TEMPLATE_HEADER FILETYPE=\"DELIMITED\" DELIMITER=\"%7C\" LINEDELIMITER=\"LF\"/><BODY><LOOP TYPE=\"HDR\"><DATA MAPNAME=\"ORDER_NO\" RECORD_TYPE=\"HDR\"/>"
    + "<CONDITION MAPNAME=\"CUSTOMER\" RECORD_TYPE=\"HDR\" COMPARE=\"EQ\" VALUE=\"BETA\"><IF_FIELDLIST><DATA FIELDTYPE=\"CONSTANT\" VALUE=\"Y\"/></IF_FIELDLIST></CONDITION></LOOP></BODY></TEMPLATE>";
  otm.parseTemplateRepo(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "acme/sales/templates/c_out.xml");
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  // The JSON produced from the XML is read by the JSON outbound reader; only BETA meets the EQ
  // condition, so only 1002 gets Y.
  out.readTemplate(otm.getTemplateJSON());
  assertEquals("1001\n1002|Y\n", write(out));
 }

 @Test
 public void conditionSavedAsXmlKeepsItsVariableCollectionActionAndIndex() throws Exception
 {
  java.util.HashMap attribs = new java.util.HashMap();
  attribs.put("ACTION1", "GET_INDEX");
  attribs.put("INDEX1", "2");
  org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
  org.w3c.dom.Element saved = new OutboundTemplateMaintenance().saveCondition(new Condition(attribs), doc.createElement("CONDITION"), doc);
  // Joins both attributes so one assertion checks that saveCondition copied ACTION1 and INDEX1
  // onto the element unchanged.
  assertEquals("GET_INDEX|2", saved.getAttribute("ACTION1") + "|" + saved.getAttribute("INDEX1"));
 }

 @Test
 public void inboundMaintenanceMainMigratesXmlTemplatesToJson() throws Exception
 {
  BridgeGateController.createInstance(tmp.getRoot().getPath());
  // main takes no arguments and works on the conf/data_formats tree under the controller's folder;
  // the XML template is placed in hl7/inbound_templates there.
  File dir = new File(tmp.getRoot(), "conf/data_formats/hl7/inbound_templates");
  dir.mkdirs();
  File xml = new File(dir, "adt_in.xml");
  Files.write(xml.toPath(), text("adt_in.xml").getBytes(StandardCharsets.UTF_8));
  InboundTemplateMaintenance.main(new String[0]);
  // Migration writes adt_in.json beside the XML and removes adt_in.xml.
  assertTrue("the XML template is replaced by its JSON form", !xml.exists());
  HashMap header = new HashMap();
  Record body = new Record();
  String json = new String(Files.readAllBytes(new File(dir, "adt_in.json").toPath()), StandardCharsets.UTF_8);
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "hl7/adt_in.json", new HashMap(), new HashMap(), json, false));
  // The IDS field keeps its RANGE_VALUES A,B, and the migrated template parses the same PID
  // segment as the XML one did.
  assertEquals("A,B", body.getRecordByType("PID").getFieldByMapName("IDS").getTemplateAttribs().get("RANGE_VALUES"));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation pid = (Relation) parser.parse(new StringReader("PID|1|DOE^JOHN|A~B\r")).getList("PID", null).get(0);
  assertEquals("JOHN", pid.getRelationMap().get("FIRST"));
  assertEquals(java.util.Arrays.asList("A", "B"), pid.getRelationMap().get("IDS"));
 }

 @Test
 public void fieldSubstitutionsOfASavedOutboundTemplateApplyInSequenceOrder() throws Exception
 {
  OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
  otm.parseJSONTemplateString("acme/sales/templates/orders_subst_out.json", true, text("orders_subst_out.json"));
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate(otm.getTemplateJSON());
  // The expected text follows the template's substitutions, applied in their sequence order after
  // a round trip through the maintenance's JSON.
  assertEquals("PO-01|Acme Corp\nWIDGET-1\nWIDGET-2\nPO-02|BETA\nLAST\n", write(out));
 }

 @Test
 public void passwordOfASavedOutboundTemplateIsReadBackInClear() throws Exception
 {
  OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
  otm.parseJSONTemplateString("acme/sales/templates/orders_out.json", true, text("orders_out.json"));
  // The password is put into the header after parsing, so only the save-and-reload path is
  // checked.
  otm.getTemplateHeader().put("PASSWORD", "s3cret");
  OutboundTemplateMaintenance read = new OutboundTemplateMaintenance();
  // getTemplateJSON writes the header value, and a fresh maintenance object parsing that JSON must
  // read it back equal.
  read.parseJSONTemplateString("acme/sales/templates/orders_out.json", true, otm.getTemplateJSON());
  assertEquals("s3cret", read.getTemplateHeader().get("PASSWORD"));
 }

 @Test
 public void passwordOfASavedInboundTemplateIsReadBackInClear() throws Exception
 {
  InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
  itm.parseJSONTemplateString("p4/orders_in.json", true, text("orders_in.json"));
  itm.getTemplateHeader().put("PASSWORD", "s3cret");
  InboundTemplateMaintenance read = new InboundTemplateMaintenance();
  // The same round trip for an inbound template, whose getTemplateJSON takes a flag.
  read.parseJSONTemplateString("p4/orders_in.json", true, itm.getTemplateJSON(false));
  assertEquals("s3cret", read.getTemplateHeader().get("PASSWORD"));
 }

 @Test
 public void conditionNamingItsFieldByFieldNameComparesThatField() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  // The record-identifying condition names its field REC_ID instead of position 1, and both H
  // records are still recognised.
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/fn_in.json", new HashMap(), new HashMap(), text("orders_in.json").replace("\"FIELDNUM\": \"1\"", "\"FIELD_NAME\": \"REC_ID\""), false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  assertEquals(2, parser.parse(new StringReader(ORDERS)).getList("HDR", null).size());
 }

 @Test
 public void xmlFieldMarkedDontEscapeXmlIsWrittenAsItIs() throws Exception
 {
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate("{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"XML\",\"XML_BODY_NAME\":\"orders\"},\"BODY\":{\"DESCRIPTION\":\"BODY\",\"LOOP\":\"SINGLE\","
    + "\"RECORD_DETAILS\":[{\"RECORD\":{\"TYPE\":\"HDR\",\"ELEMENT_NAME\":\"order\",\"LOOP\":\"MULTI\",\"RECORD_DETAILS\":[{\"FIELD\":{\"NAME\":\"note\",\"FIELDTYPE\":\"CONSTANT\",\"VALUE\":\"%3Cb%3Ex%3C%2Fb%3E\",\"DONT_ESCAPE_XML\":\"TRUE\"}}]}}]}}}");
  assertTrue(write(out), write(out).contains("<note><b>x</b></note>"));
 }

 @Test
 public void regularExpressionConditionIgnoringCaseKeepsItsEscapes() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  // The Java literal's four backslashes become two in the JSON text and one after JSON decoding,
  // so the pattern is h\d; ignoring case it matches H1.
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/rx_in.json", new HashMap(), new HashMap(), text("orders_in.json")
    .replace("\"COMPARE\": \"EQ\", \"VALUE\": \"H\"", "\"COMPARE\": \"REGULAR_EXPRESSION\", \"COMPARE_ACTION_IGNORECASE\": \"TRUE\", \"VALUE\": \"h\\\\d\""), false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  assertEquals(1, parser.parse(new StringReader("H1,1001,ACME,20230115\r\n")).getList("HDR", null).size());
 }

 @Test
 public void xmlInboundRecordNamedWithANamespacePrefixReadsItsElements() throws Exception
 {
  HashMap header = new HashMap();
  Record body = new Record();
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/ns_in.json", new HashMap(), new HashMap(), "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"XML\"},"
    + " \"BODY\": {\"RECORD\": [{\"TYPE\": \"orders:Order\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"orders:Number\"}}]}]}}}", false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation order = parser.parse(new StringReader("<orders:Order xmlns:orders=\"urn:o\"><orders:Number>1001</orders:Number></orders:Order>"));
  // Record type and field name carry the orders prefix, but the value is stored under the local
  // name Number.
  assertEquals("1001", order.getRelationMap().get("Number"));
 }

 @Test
 public void pluginChosenForAFieldSubstitutionIsKeptWhenTheTemplateIsSaved() throws Exception
 {
  OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
  // Retyping the ORDER_NO substitution to PLUGIN files it under the key PLUGINORDER_NO, record
  // type followed by map name; its first substitution is given a plugin before the template is
  // written out.
  otm.parseJSONTemplateString("acme/sales/templates/orders_subst_out.json", true, text("orders_subst_out.json").replace("\"RECORD_TYPE\": \"HDR\", \"MAPNAME\": \"ORDER_NO\"", "\"RECORD_TYPE\": \"PLUGIN\", \"MAPNAME\": \"ORDER_NO\""));
  ((Substitution) ((List) otm.getSubstituteMap().get("PLUGINORDER_NO")).get(0)).setPlugin("pricer");
  OutboundTemplateMaintenance read = new OutboundTemplateMaintenance();
  read.parseJSONTemplateString("acme/sales/templates/orders_subst_out.json", true, otm.getTemplateJSON());
  // A fresh maintenance object parsing the saved JSON must see the same plugin.
  assertEquals("pricer", ((Substitution) ((List) read.getSubstituteMap().get("PLUGINORDER_NO")).get(0)).getPlugin());
 }

 @Test
 public void timeZoneOfADateFieldIsKeptWhenTheTemplateIsSaved() throws Exception
 {
  OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
  // PATTERN HH prints only the hour, and the percent-encoded TIMEZONE puts that hour in GMT+05:00.
  otm.parseJSONTemplateString("acme/sales/templates/tz_out.json", true, HDR_OUT + "{\"FIELD\": {\"MAPNAME\": \"ORDER_DATE\", \"RECORD_TYPE\": \"HDR\", \"PATTERN\": \"HH\", \"TIMEZONE\": \"GMT%2B05%3A00\"}}]}}]}}}");
  OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
  out.readTemplate(otm.getTemplateJSON());
  java.text.SimpleDateFormat hours = new java.text.SimpleDateFormat("HH");
  hours.setTimeZone(java.util.TimeZone.getTimeZone("GMT+05:00"));
  // Expected hour: midnight of 20230115 in the JVM's default zone, shown in GMT+05:00.
  String hh = hours.format(new java.text.SimpleDateFormat("yyyyMMdd").parse("20230115"));
  assertEquals("1001|" + hh + "\n1002|" + hh + "\n", write(out));
 }

 @Test
 public void timeZoneOfAnInboundDateFieldIsKeptWhenTheTemplateIsSaved() throws Exception
 {
  InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
  // TIMEZONE is added beside the inbound date pattern and must survive getTemplateJSON(false).
  itm.parseJSONTemplateString("p4/tz_in.json", true, text("orders_in.json").replace("\"INBOUND_PATTERN\": \"yyyyMMdd\"", "\"INBOUND_PATTERN\": \"yyyyMMdd\", \"TIMEZONE\": \"GMT%2B05%3A00\""));
  HashMap header = new HashMap();
  Record body = new Record();
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/tz_in.json", new HashMap(), new HashMap(), itm.getTemplateJSON(false), false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation hdr = (Relation) parser.parse(new StringReader(ORDERS)).getList("HDR", null).get(0);
  java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd");
  day.setTimeZone(java.util.TimeZone.getTimeZone("GMT+05:00"));
  // The date is read as midnight of 20230115 in GMT+05:00, not in the default zone; comparing
  // epoch milliseconds avoids any formatting.
  assertEquals(day.parse("20230115").getTime(), ((java.util.Date) hdr.getRelationMap().get("ORDER_DATE")).getTime());
 }

 @Test
 public void databaseQueryNamingAQuotedTableIsReadFromTheSavedTemplate() throws Exception
 {
  try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:p4_quoted", "sa", "");
    Statement st = con.createStatement())
  {
   st.execute("CREATE TABLE ORDERS (ORDER_NO INTEGER, CUSTOMER VARCHAR(20))");
   st.execute("CREATE TABLE LINES (ORDER_NO INTEGER, ITEM VARCHAR(20), QTY INTEGER)");
   st.execute("INSERT INTO ORDERS VALUES (1001, 'ACME')");
   InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
   // &quot; in the XML attribute becomes a double quote, so the query reads FROM "ORDERS"; HSQLDB
   // stores the unquoted CREATE TABLE name in upper case, so the quoted name finds it.
   itm.parseTemplateRepo(new java.io.ByteArrayInputStream(text("orders_db_in.xml").replace("FROM ORDERS", "FROM &quot;ORDERS&quot;").getBytes(StandardCharsets.UTF_8)), "p4/quoted_in.xml");
   HashMap header = new HashMap();
   Record body = new Record();
   // The template goes from XML through the maintenance to JSON before the JSON reader reads it,
   // so the quotes must survive both steps.
   assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/quoted_in.json", new HashMap(), new HashMap(), itm.getTemplateJSON(false), false));
   Parser parser = Parser.getParser((String) header.get("FILETYPE"));
   parser.setTranslator(new Translator(header, body));
   assertEquals("ACME", ((Relation) parser.parse(con).getList("ORDER", null).get(0)).getRelationMap().get("CUSTOMER"));
  }
 }

 @Test
 public void databaseQueryOfAnXmlTemplateIsMigratedAsWritten() throws Exception
 {
  InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
  itm.parseTemplateRepo(new java.io.ByteArrayInputStream(text("orders_db_in.xml").replace("CUSTOMER FROM", "CUSTOMER, ORDER_NO+1 AS NEXT_NO FROM").getBytes(StandardCharsets.UTF_8)), "p4/plus_in.xml");
  InboundTemplateMaintenance read = new InboundTemplateMaintenance();
  read.parseJSONTemplateString("p4/plus_in.json", true, itm.getTemplateJSON(false));
  // The + in ORDER_NO+1 must survive XML reading, JSON writing and JSON reading; the expected
  // string is the query exactly as written.
  assertEquals("SELECT ORDER_NO, CUSTOMER, ORDER_NO+1 AS NEXT_NO FROM ORDERS ORDER BY ORDER_NO", read.getBody().getRecordByType("ORDER").getQueryValue());
 }

 @Test
 public void commentOfASavedInboundTemplateIsReadBackAsWritten() throws Exception
 {
  InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
  // A COMMENT_ITEM with a percent-encoded comment is inserted before ORDER_NO; after the round
  // trip it is the second detail of HDR and reads net+10.
  itm.parseJSONTemplateString("p4/orders_in.json", true, text("orders_in.json").replace("{\"FIELD\": {\"MAPNAME\": \"ORDER_NO\"}}", "{\"COMMENT_ITEM\": {\"COMMENT\": \"net%2B10\"}}, {\"FIELD\": {\"MAPNAME\": \"ORDER_NO\"}}"));
  InboundTemplateMaintenance read = new InboundTemplateMaintenance();
  read.parseJSONTemplateString("p4/orders_in.json", true, itm.getTemplateJSON(false));
  assertEquals("net+10", ((CommentItem) read.getBody().getRecordByType("HDR").getFieldList().get(1)).getComment());
 }

 @Test
 public void outboundTemplateWithACustomFieldAndDependenciesIsReadWithoutError() throws Exception
 {
  BridgeGateController.createInstance(tmp.getRoot().getPath());
  File dir = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/sales/templates");
  dir.mkdirs();
  // The inbound template named by DEPENDENCIES is placed directly in the account's acme folder,
  // while the outbound one goes into its templates folder.
  Files.write(new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/orders_in.json").toPath(), text("orders_in.json").getBytes(StandardCharsets.UTF_8));
  // Adds DEPENDENCIES to the header after LF and inserts a SEQUENCE custom field taking ORDER_NO
  // before the CUSTOMER field.
  Files.write(new File(dir, "db_out.json").toPath(), text("orders_out.json").replace("\"LF\"", "\"LF\", \"DEPENDENCIES\": \"orders_in\"").replace("{\"FIELD\": {\"MAPNAME\": \"CUSTOMER\"",
    "{\"CUSTOM_FIELD\": {\"TYPE\": \"SEQUENCE\", \"NAME\": \"seq\", \"IN_ARG\": [{\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}]}}, {\"FIELD\": {\"MAPNAME\": \"CUSTOMER\"").getBytes(StandardCharsets.UTF_8));
  OutboundTemplate ot = new OutboundTemplate();
  ot.setTemplateLocation("acme/sales/templates");
  ot.setTemplateFileName("db_out.json");
  com.norsalor.bridgegate.workflow.StatusContainer sc = new com.norsalor.bridgegate.workflow.StatusContainer();
  OutputTemplateJSONParser.getOutputTemplateJSONParser("1", ot, sc, new com.norsalor.bridgegate.workflow.WFSession(new com.norsalor.bridgegate.workflow.Workflow()));
  // Reading must record no processing errors; String.valueOf turns an empty list into [].
  assertEquals("[]", String.valueOf(sc.getProcessingErrors()));
 }
}
