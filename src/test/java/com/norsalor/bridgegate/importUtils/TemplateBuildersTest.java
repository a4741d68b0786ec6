package com.norsalor.bridgegate.importUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.InputTemplateJSONParser;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.SaxToRelHandler;
import com.norsalor.bridgegate.Translator;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.importUtils.dr.builder.TemplateGenerator;
import com.norsalor.bridgegate.importUtils.dr.builder.in.EDIInTemplateBuilder;
import com.norsalor.bridgegate.importUtils.xml.XMLToInboundTemplate;
import com.norsalor.bridgegate.parser.Parser;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.TemplateUtilsAPIService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inbound templates built from an XML sample and from a SEF description read the data they were
 * built for.
 */
public class TemplateBuildersTest
{
 @Rule
 public TemporaryFolder tmp = new TemporaryFolder();

 @Before
 public void controller()
 {
  BridgeGateController.createInstance(tmp.getRoot().getPath());
 }

 private static Record read(String json, HashMap header) throws Exception
 {
  Record body = new Record();
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/built.json", new HashMap(), new HashMap(), json, false));
  return body;
 }

 @Test
 public void xmlSampleGivesAnInboundTemplateThatReadsIt() throws Exception
 {
  byte[] sample;
  try (InputStream is = getClass().getResourceAsStream("/templates/p4/orders_sample.xml"))
  {
   sample = is.readAllBytes();
  }
  XMLToInboundTemplate x = new XMLToInboundTemplate(new ByteArrayInputStream(sample));
  assertEquals("orders", x.getRootName());
  HashMap header = new HashMap();
  Record body = read(x.createTemplate("orders").getTemplateJSON(false), header);
  assertEquals("XML", header.get("FILETYPE"));
  Relation orders = SaxToRelHandler.parse(new ByteArrayInputStream(sample), new TranslatorInfo(header, body));
  assertEquals("B1", orders.getRelationMap().get("batch"));
  List order = orders.getList("order", null);
  assertEquals(2, order.size());
  assertEquals("1002", ((Relation) order.get(1)).getRelationMap().get("id"));
  assertEquals("rush", ((Relation) order.get(1)).getRelationMap().get("note"));
  assertEquals(2, ((Relation) order.get(0)).getList("line", null).size());
 }

 @Test
 public void xmlSampleAttributeWithANamespacePrefixIsRead() throws Exception
 {
  String xml = "<order xmlns:b=\"urn:b\" b:id=\"7\"><note>x</note></order>";
  HashMap header = new HashMap();
  Record body = read(new XMLToInboundTemplate(new ByteArrayInputStream(xml.getBytes())).createTemplate("order").getTemplateJSON(false), header);
  assertEquals("7", SaxToRelHandler.parse(new ByteArrayInputStream(xml.getBytes()), new TranslatorInfo(header, body)).getRelationMap().get("id"));
 }

 @Test
 public void xmlSampleElementThatRepeatsKeepsEachValue() throws Exception
 {
  String xml = "<order><id>7</id><tag>rush</tag><tag>fragile</tag></order>";
  HashMap header = new HashMap();
  Record body = read(new XMLToInboundTemplate(new ByteArrayInputStream(xml.getBytes())).createTemplate("order").getTemplateJSON(false), header);
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  List tags = parser.parse(new StringReader(xml)).getList("tag", null);
  assertEquals(2, tags.size());
  assertEquals("rush", ((Relation) tags.get(0)).getRelationMap().get("tag"));
 }

 @Test
 public void xmlSampleGivesAnOutboundTemplateWritingTheTextOfAnElementWithAttributes() throws Exception
 {
  String xml = "<order id=\"1\"><price cur=\"USD\">9.99</price></order>";
  assertEquals(xml, writtenBack(xml, "order", "id", "order", "price", "price", "cur", "price"));
 }

 @Test
 public void xmlSampleGivesAnOutboundTemplateWritingEachValueOfARepeatingElement() throws Exception
 {
  String xml = "<order><id>7</id><tag>rush</tag><tag>fragile</tag></order>";
  assertEquals(xml, writtenBack(xml, "order", "id", "order", "tag", "order"));
 }

 @Test
 public void xmlSampleGivesAnOutboundTemplateWritingFieldsAndChildElementsInTheirOrder() throws Exception
 {
  String xml = "<order><id>7</id><line><item>a</item></line><line><item>b</item></line><note>x</note></order>";
  assertEquals(xml, writtenBack(xml, "order", "id", "order", "item", "line", "note", "order"));
 }

 @Test
 public void delimitedFieldMappedToARepeatingXmlElementWritesItsValue() throws Exception
 {
  assertEquals("7|rush\n", written(TAGS, "\"FILETYPE\" : \"DELIMITED\", \"DELIMITER\" : \"%7C\"", ""));
 }

 @Test
 public void fieldMappedToTheLastRepetitionWritesTheLastValue() throws Exception
 {
  assertEquals("7|fragile\n", written(TAGS, "\"FILETYPE\" : \"DELIMITED\", \"DELIMITER\" : \"%7C\"", ", \"MAP_REPETITION_INDEX\" : \"LAST\""));
 }

 @Test
 public void jsonFieldMappedToAllRepetitionsAsStringWritesTheValuesJoined() throws Exception
 {
  assertEquals("{\"id\":\"7\",\"tag\":\"rush,fragile\"}", written(TAGS, "\"FILETYPE\" : \"JSON\"", ", \"MAP_REPETITION_INDEX\" : \"ALL_AS_STRING\""));
 }

 @Test
 public void conditionAndVariableReadingARepeatingXmlElementTakeItsValue() throws Exception
 {
  assertEquals("7|rush|Y|fragile\n", written(TAGS, "\"FILETYPE\" : \"DELIMITED\", \"DELIMITER\" : \"%7C\"", "",
    ", {\"IF\" : {\"CONDITIONLIST\" : {\"CONDITION\" : [{\"MAPNAME\" : \"tag\", \"RECORD_TYPE\" : \"order\", \"MAP_REPETITION_INDEX\" : \"LAST\", \"COMPARE\" : \"EQ\", \"VALUE\" : \"fragile\"}]},"
    + " \"IF_FIELDLIST\" : [{\"FIELD\" : {\"FIELDTYPE\" : \"CONSTANT\", \"VALUE\" : \"Y\"}}]}},"
    + " {\"VARIABLE_LIST\" : {\"VARIABLE\" : [{\"NAME\" : \"t\", \"ACTION\" : \"SET\", \"MAPNAME\" : \"tag\", \"RECORD_TYPE\" : \"order\", \"MAP_REPETITION_INDEX\" : \"LAST\"}]}},"
    + " {\"FIELD\" : {\"MAPNAME\" : \"t\", \"RECORD_TYPE\" : \"SESSION_DATA\"}}"));
 }

 @Test
 public void substitutionAppliesToEachValueOfARepeatingXmlElement() throws Exception
 {
  assertEquals("{\"id\":\"7\",\"tag\":\"RUSH,fragile\"}", written(TAGS, "\"FILETYPE\" : \"JSON\", \"SUBSTITUTEMAP\" : [{\"RECORD_TYPE\" : \"order\", \"MAPNAME\" : \"tag\","
    + " \"COMPARE\" : \"EQ\", \"VALUE\" : \"rush\", \"REPLACEMENT\" : \"RUSH\", \"SEQ_ORDER\" : \"1\", \"REPLACE_ENTIRE_FLD\" : \"TRUE\"}]", ", \"MAP_REPETITION_INDEX\" : \"ALL_AS_STRING\""));
 }

 private static final String TAGS = "<order><id>7</id><tag>rush</tag><tag>fragile</tag></order>";

 private static String written(String xml, String header, String tagMapping) throws Exception
 {
  return written(xml, header, tagMapping, "");
 }

 /** The sample read by a template built from it and written by an outbound template of the header, its fields id and tag (with the mapping's extra) mapped to the order, then the given items. */
 private static String written(String xml, String header, String tagMapping, String items) throws Exception
 {
  return output(readBack(xml, "order"), "{\"TEMPLATE\" : {\"TEMPLATE_HEADER\" : {" + header + "}, \"BODY\" : {\"DESCRIPTION\" : \"BODY\", \"RECORD_DETAILS\" : ["
    + "{\"FIELD\" : {\"NAME\" : \"id\", \"MAPNAME\" : \"id\", \"RECORD_TYPE\" : \"order\"}}, {\"FIELD\" : {\"NAME\" : \"tag\", \"MAPNAME\" : \"tag\", \"RECORD_TYPE\" : \"order\"" + tagMapping + "}}" + items + "]}}}");
 }

 /** The sample read by a template built from it and written by the outbound template built from it, each named field mapped to the inbound field of its record. */
 private static String writtenBack(String xml, String root, String... fieldAndRecordType) throws Exception
 {
  Relation rel = readBack(xml, root);
  com.norsalor.bridgegate.OutboundTemplateMaintenance built = new com.norsalor.bridgegate.importUtils.xml.XMLToOutboundTemplate(new ByteArrayInputStream(xml.getBytes())).createTemplate(root);
  built.setFileName("acme/out/orders/order.json");
  String out = built.getTemplateJSON();
  for (int i = 0; i < fieldAndRecordType.length; i += 2)
   out = out.replace("\"NAME\" : \"" + fieldAndRecordType[i] + "\"", "\"NAME\" : \"" + fieldAndRecordType[i] + "\", \"MAPNAME\" : \"" + fieldAndRecordType[i] + "\", \"RECORD_TYPE\" : \"" + fieldAndRecordType[i + 1] + "\"");
  return output(rel, out);
 }

 /** The sample read by the inbound template built from it with the root given. */
 private static Relation readBack(String xml, String root) throws Exception
 {
  HashMap header = new HashMap();
  Record body = read(new XMLToInboundTemplate(new ByteArrayInputStream(xml.getBytes())).createTemplate(root).getTemplateJSON(false), header);
  return SaxToRelHandler.parse(new ByteArrayInputStream(xml.getBytes()), new TranslatorInfo(header, body));
 }

 /** The relation written by the outbound template of the JSON. */
 private static String output(Relation rel, String template) throws Exception
 {
  com.norsalor.bridgegate.OutputTemplateJSONParser otp = new com.norsalor.bridgegate.OutputTemplateJSONParser(new com.norsalor.bridgegate.OutboundTemplate(), null, true);
  otp.readTemplate(template);
  com.norsalor.bridgegate.OutboundLoopProcessor olp = new com.norsalor.bridgegate.OutboundLoopProcessor();
  olp.setTemplateHeader(otp.getTemplateHeader());
  olp.processLoop(rel, otp.getBody(), true, null);
  return olp.getOutput();
 }

 @Test
 public void xmlTemplateGetsTheParserOfXmlData() throws Exception
 {
  String xml = "<orders><batch>B1</batch><order id=\"1001\"><line>W-1</line></order></orders>";
  HashMap header = new HashMap();
  Record body = read(new XMLToInboundTemplate(new ByteArrayInputStream(xml.getBytes())).createTemplate("orders").getTemplateJSON(false), header);
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation orders = parser.parse(new StringReader(xml));
  assertEquals("B1", orders.getRelationMap().get("batch"));
  assertEquals("1001", ((Relation) orders.getList("order", null).get(0)).getRelationMap().get("id"));
 }

 @Test
 public void sefTransactionSetGivesAnX12TemplateWithItsLoops() throws Exception
 {
  String sef = ".INI\nX12-4010,,004 010,X,X12,ASC X12\n.SETS\n850=^[ST,M][BEG,M]^{PO1:100000[PO1,M][PID,O,1000]}^[SE,M]\n"
    + ".SEGS\nST=[143,M][329,M]\nBEG=[353,M][92,M][324,M]\nPO1=[350][330][355]\nPID=[349,M][750][559][751][352]\nSE=[96,M][329,M]\n"
    + ".ELMS\n330=R,1,15\n";
  TemplateGenerator g = new TemplateGenerator(new EDIInTemplateBuilder(new BufferedReader(new StringReader(sef)), "4010", "850"));
  g.generateTemplate("acme/in", "po850.json", false, true);
  assertTrue(g.getErrors().toString(), g.isTemplateCreated());
  HashMap header = new HashMap();
  Record body = read(((InboundTemplateMaintenance) g.getBuilder().getTemplateMaintenance()).getTemplateJSON(false), header);
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation root = parser.parse(new StringReader("ST*850*1~BEG*00*SA*PO9~PO1*1*5*EA~PID*F****WIDGET~PO1*2*2.5*EA~SE*6*1~"));
  Relation st = (Relation) root.getList("ST", null).get(0);
  assertEquals("PO9", ((Relation) st.getList("BEG", null).get(0)).getRelationMap().get("BEG03"));
  List po1 = st.getList("PO1", null);
  assertEquals(2, po1.size());
  assertEquals(2.5, ((Number) ((Relation) po1.get(1)).getRelationMap().get("PO102")).doubleValue(), 0.0);
  assertEquals("WIDGET", ((Relation) ((Relation) po1.get(0)).getList("PID", null).get(0)).getRelationMap().get("PID05"));
 }

 @Test
 public void sefSegmentOfTwoLoopsIsReadIntoTheLoopItComesIn() throws Exception
 {
  String sef = ".INI\nX12-4010,,004 010,X,X12,ASC X12\n.SETS\n850=^[ST,M][BEG,M][REF,O,>1]^{PO1:100000[PO1,M][REF,O,>1]}^[SE,M]\n"
    + ".SEGS\nST=[143,M][329,M]\nBEG=[353,M][92,M][324,M]\nREF=[128,M][127]\nPO1=[350][330][355]\nSE=[96,M][329,M]\n";
  TemplateGenerator g = new TemplateGenerator(new EDIInTemplateBuilder(new BufferedReader(new StringReader(sef)), "4010", "850"));
  g.generateTemplate("acme/in", "po850.json", false, true);
  HashMap header = new HashMap();
  Record body = read(((InboundTemplateMaintenance) g.getBuilder().getTemplateMaintenance()).getTemplateJSON(false), header);
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation st = (Relation) parser.parse(new StringReader("ST*850*1~BEG*00*SA*PO9~REF*AA*H~PO1*1*5*EA~REF*BB*L~SE*6*1~")).getList("ST", null).get(0);
  assertEquals(1, st.getList("REF", null).size());
  Relation po1 = (Relation) st.getList("PO1", null).get(0);
  assertEquals("L", ((Relation) po1.getList("REF_2", null).get(0)).getRelationMap().get("REF02"));
 }

 @Test
 public void x12TranslatedThroughTemplatesOfTheSameSefKeepsASegmentOfTwoLoops() throws Exception
 {
  String sef = ".INI\nX12-4010,,004 010,X,X12,ASC X12\n.SETS\n850=^[ST,M][BEG,M][REF,O,>1]^{PO1:100000[PO1,M][REF,O,>1]}^[SE,M]\n"
    + ".SEGS\nST=[143,M][329,M]\nBEG=[353,M][92,M][324,M]\nREF=[128,M][127]\nPO1=[350][330][355]\nSE=[96,M][329,M]\n";
  TemplateGenerator in = new TemplateGenerator(new EDIInTemplateBuilder(new BufferedReader(new StringReader(sef)), "4010", "850"));
  in.generateTemplate("acme/in", "po850.json", false, true);
  HashMap header = new HashMap();
  Record body = read(((InboundTemplateMaintenance) in.getBuilder().getTemplateMaintenance()).getTemplateJSON(false), header);
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation root = parser.parse(new StringReader("ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *230101*1200*U*00401*000000001*0*P*>~"
    + "GS*PO*S*R*20230101*1200*1*X*004010~ST*850*1~BEG*00*SA*PO9~REF*AA*H~PO1*1*5*EA~REF*BB*L~SE*6*1~GE*1*1~IEA*1*000000001~"));
  new java.io.File(BridgeGateController.getInstance().getAccountRootDir(), "acme/out").mkdirs();
  TemplateGenerator out = new TemplateGenerator(new com.norsalor.bridgegate.importUtils.dr.builder.out.EDIOutTemplateBuilder(new BufferedReader(new StringReader(sef)), "4010", "850"));
  out.generateTemplate("acme/out", "po850.json", false, false);
  String json = ((com.norsalor.bridgegate.OutboundTemplateMaintenance) out.getBuilder().getTemplateMaintenance()).getTemplateJSON()
    .replace("\"NAME\" : \"REF02\"", "\"NAME\" : \"REF02\", \"MAPNAME\" : \"REF02\"");
  String written = output(root, json);
  assertTrue(written, written.contains("~REF**H~PO1***~REF**L~SE"));
 }

 /** The template the Workbench API generated (its JSON comes back in the message) parses the sample. */
 private static Relation parse(GenericServiceResponse generated, String sample) throws Exception
 {
  assertEquals(generated.getMsg(), "SUCCESS", generated.getResponseStatusAsString());
  HashMap header = new HashMap();
  Record body = read(generated.getMsg(), header);
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  return parser.parse(new StringReader(sample));
 }

 @Test
 public void csvJsonAndHl7SamplesGiveTemplatesThatReadThem() throws Exception
 {
  TemplateUtilsAPIService api = TemplateUtilsAPIService.getInstance();
  String rows = "W-1,5,9.99\nW-2,7,1.50\n";
  List detail = parse(api.createTemplateFromCSV("acme/in", "ITEM,QTY,PRICE\n" + rows, ",", "\n", "items", true), rows).getList("DETAIL", null);
  assertEquals(2, detail.size());
  assertEquals("W-2", ((Relation) detail.get(1)).getRelationMap().get("ITEM"));
  assertEquals(7L, ((Relation) detail.get(1)).getRelationMap().get("QTY"));

  String json = "{\"ORDER\":[{\"ID\":\"1001\",\"LINE\":[{\"ITEM\":\"W-1\"},{\"ITEM\":\"W-2\"}]},{\"ID\":\"1002\",\"LINE\":[]}]}";
  List orders = parse(api.createJSONTemplate(json, "acme/in", "orders", false, true), json).getList("ORDER", null);
  assertEquals(2, orders.size());
  assertEquals("W-2", ((Relation) ((Relation) orders.get(0)).getList("LINE", null).get(1)).getRelationMap().get("ITEM"));

  String adt = "MSH|^~\\&|LAB|H1|BG|H2|20230101||ADT^A01|MSG1|P|2.5\rEVN|A01|20230101\rPID|1||42||DOE^JOHN\rPV1|1|I\r";
  Relation root = parse(api.createTemplateFromHL7Repo("acme/in", "adt", "ADT_A01", "25", false, true, "admin"), adt);
  assertEquals("MSG1", ((Relation) root.getList("MSH", null).get(0)).getRelationMap().get("MSH10"));
  Relation pid = (Relation) root.getList("PID", null).get(0);
  assertEquals("DOE", pid.getRelationMap().get("PID05_1"));
  assertEquals("JOHN", pid.getRelationMap().get("PID05_2"));
 }

 @Test
 public void hl7StructurePickedFromTheRepositoryListingGivesItsTemplate() throws Exception
 {
  TemplateUtilsAPIService api = TemplateUtilsAPIService.getInstance();
  // the listing titles the structure "ADT_A01 - description"; the wizard hands that title on
  String title = (String) ((java.util.Map) ((List) api.getRepoFiles("INBOUND", "HL7", "HL7", "25", "ADT").getResponse()).get(0)).get("title");
  Relation root = parse(api.createTemplateFromHL7Repo("acme/in", "adt", title, "25", false, true, "admin"), "MSH|^~\\&|LAB|H1|BG|H2|20230101||ADT^A01|MSG1|P|2.5\r");
  assertEquals("MSG1", ((Relation) root.getList("MSH", null).get(0)).getRelationMap().get("MSH10"));
 }

 @Test
 public void ediReleasePickedFromTheRepositoryListingListsItsTransactionSets() throws Exception
 {
  new java.io.File(tmp.getRoot(), "conf/data_formats/EDI").mkdirs();
  TemplateUtilsAPIService api = TemplateUtilsAPIService.getInstance();
  // the data formats tree's EDI node holds X12, which holds the releases; the wizard hands a release's title on
  java.util.Map edi = (java.util.Map) ((List) api.getRepoDir("INBOUND").getResponse()).stream()
    .filter(o -> "EDI".equals(((java.util.Map) o).get("title"))).findFirst().get();
  java.util.Map release = (java.util.Map) ((List) ((java.util.Map) ((List) edi.get("children")).get(0)).get("children")).get(1);
  List sets = (List) api.getRepoFiles("INBOUND", (String) release.get("path"), "EDI", (String) release.get("release_key"), (String) release.get("title")).getResponse();
  assertTrue(sets.toString(), sets.stream().anyMatch(o -> "850".equals(((java.util.Map) o).get("title"))));
 }

 @Test
 public void sqlImportGivesADatabaseTemplateThatReadsTheRows() throws Exception
 {
  GenericServiceResponse generated = TemplateUtilsAPIService.getInstance().createTemplateFromSQL("acme/in", "SELECT O.ORDER_NO, O.CUSTOMER FROM ORDERS O WHERE O.ORDER_NO > 1001", "orders", true);
  assertEquals(generated.getMsg(), "SUCCESS", generated.getResponseStatusAsString());
  HashMap header = new HashMap();
  Record body = read(generated.getMsg(), header);
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  try (java.sql.Connection con = java.sql.DriverManager.getConnection("jdbc:hsqldb:mem:p4_sql_import", "sa", "");
    java.sql.Statement st = con.createStatement())
  {
   st.execute("CREATE TABLE ORDERS (ORDER_NO INTEGER, CUSTOMER VARCHAR(20))");
   st.execute("INSERT INTO ORDERS VALUES (1001, 'ACME'), (1002, 'BETA')");
   List rows = (List) parser.parse(con).getRelationMap().values().iterator().next();
   assertEquals(1, rows.size());
   assertEquals("BETA", ((Relation) rows.get(0)).getRelationMap().get("CUSTOMER"));
  }
 }

 @Test
 public void hl7AckGeneratedForAnInboundTemplateAcknowledgesTheMessage() throws Exception
 {
  new java.io.File(BridgeGateController.getInstance().getAccountRootDir(), "acme/in").mkdirs();
  new com.norsalor.bridgegate.importUtils.dr.hl7.HL7TemplateBuilder("25", "ADT_A01").createInbound("acme/in", "adt.json", true);
  GenericServiceResponse ack = TemplateUtilsAPIService.getInstance().createTemplateFromHL7Repo("acme/in", "adt", "ADT_A01", "25", true, true, "admin");
  assertEquals(ack.getMsg(), "SUCCESS", ack.getResponseStatusAsString());
  String adt = "MSH|^~\\&|LAB|H1|BG|H2|20230101||ADT^A01|MSG1|P|2.5\rEVN|A01|20230101\rPID|1||42||DOE^JOHN\r";
  HashMap header = new HashMap();
  Record body = new Record();
  assertTrue(new InputTemplateJSONParser().readTemplate(body, header, "acme/in/adt.json", new HashMap(), new HashMap(), false));
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  Relation root = parser.parse(new StringReader(adt));
  com.norsalor.bridgegate.OutputTemplateJSONParser out = new com.norsalor.bridgegate.OutputTemplateJSONParser(new com.norsalor.bridgegate.OutboundTemplate(), null, true);
  out.readTemplate(ack.getMsg());
  com.norsalor.bridgegate.OutboundLoopProcessor olp = new com.norsalor.bridgegate.OutboundLoopProcessor();
  olp.setTemplateHeader(out.getTemplateHeader());
  olp.processLoop(root, out.getBody(), true, null);
  assertTrue(olp.getOutput(), olp.getOutput().endsWith("\rMSA|AA|MSG1|\r"));
 }

 @Test
 public void translationWithABuilt997TemplateTellsItsTransactionSet() throws Exception
 {
  new java.io.File(BridgeGateController.getInstance().getAccountRootDir(), "acme/out").mkdirs();
  TemplateGenerator g = new TemplateGenerator(new com.norsalor.bridgegate.importUtils.dr.builder.out.EDI997OutTemplateBuilder("4010", "997"));
  g.generateTemplate("acme/out", "ack997.json", true, false);
  assertTrue(g.getErrors().toString(), g.isTemplateCreated());
  com.norsalor.bridgegate.OutboundTemplate ot = new com.norsalor.bridgegate.OutboundTemplate();
  ot.setTemplateLocation("acme/out");
  ot.setTemplateFileName("ack997.json");
  com.norsalor.bridgegate.workflow.WFSession wfS = new com.norsalor.bridgegate.workflow.WFSession();
  com.norsalor.bridgegate.workflow.TranslationRunner.write(new Relation(), ot, wfS, new com.norsalor.bridgegate.workflow.StatusContainer());
  assertEquals("997", wfS.getSessionVarByEndsWith("", "OUT_TRANS_SET", true));
 }

 @Test
 public void translationWithABuiltHl7TemplatePublishesItsDelimiters() throws Exception
 {
  new java.io.File(BridgeGateController.getInstance().getAccountRootDir(), "acme/out").mkdirs();
  new com.norsalor.bridgegate.importUtils.dr.hl7.HL7TemplateBuilder("25", "ADT_A01").createOutbound("acme/out", "adt_out.json", true);
  com.norsalor.bridgegate.OutboundTemplate ot = new com.norsalor.bridgegate.OutboundTemplate();
  ot.setTemplateLocation("acme/out");
  ot.setTemplateFileName("adt_out.json");
  com.norsalor.bridgegate.workflow.WFSession wfS = new com.norsalor.bridgegate.workflow.WFSession();
  com.norsalor.bridgegate.workflow.TranslationRunner.write(new Relation(), ot, wfS, new com.norsalor.bridgegate.workflow.StatusContainer());
  assertEquals("|", wfS.getSessionVarByEndsWith("", "IN_FIELD_DELIMITER", true));
  assertEquals("^~\\&", wfS.getSessionVarByEndsWith("", "HL7_ENCODING_CHARACTERS", true));
 }

 @Test
 public void jsonSampleGivesAnOutboundTemplateThatWritesItBack() throws Exception
 {
  TemplateUtilsAPIService api = TemplateUtilsAPIService.getInstance();
  String json = "{\"ORDER\":[{\"ID\":\"1001\",\"LINE\":[{\"ITEM\":\"W-1\"},{\"ITEM\":\"W-2\"}]},{\"ID\":\"1002\",\"LINE\":[]}]}";
  Relation root = parse(api.createJSONTemplate(json, "acme/in", "orders", false, true), json);
  // the built fields mapped to the inbound records of the same names
  String out = api.createJSONTemplate(json, "acme/out", "orders", false, false).getMsg()
    .replace("\"NAME\" : \"ID\"", "\"NAME\" : \"ID\", \"MAPNAME\" : \"ID\", \"RECORD_TYPE\" : \"ORDER\"")
    .replace("\"NAME\" : \"ITEM\"", "\"NAME\" : \"ITEM\", \"MAPNAME\" : \"ITEM\", \"RECORD_TYPE\" : \"LINE\"");
  com.norsalor.bridgegate.OutputTemplateJSONParser otp = new com.norsalor.bridgegate.OutputTemplateJSONParser(new com.norsalor.bridgegate.OutboundTemplate(), null, true);
  otp.readTemplate(out);
  com.norsalor.bridgegate.OutboundLoopProcessor olp = new com.norsalor.bridgegate.OutboundLoopProcessor();
  olp.setTemplateHeader(otp.getTemplateHeader());
  olp.processLoop(root, otp.getBody(), true, null);
  assertEquals(json, olp.getOutput());
 }

 @Test
 public void jsonSchemaDateIsWrittenInTheSchemasFormat() throws Exception
 {
  TemplateUtilsAPIService api = TemplateUtilsAPIService.getInstance();
  String schema = "{\"type\":\"object\",\"properties\":{\"ORDER\":{\"type\":\"object\",\"properties\":{\"DATE\":{\"type\":\"string\",\"format\":\"date\"}}}}}";
  String json = "{\"ORDER\":{\"DATE\":\"2023-01-15\"}}";
  Relation root = parse(api.createJSONTemplate(schema, "acme/in", "orders", true, true), json);
  String out = api.createJSONTemplate(schema, "acme/out", "orders", true, false).getMsg()
    .replace("\"NAME\" : \"DATE\"", "\"NAME\" : \"DATE\", \"MAPNAME\" : \"DATE\", \"RECORD_TYPE\" : \"ORDER\"");
  assertEquals(json, output(root, out));
 }

 @Test
 public void xsdDateIsWrittenInTheSchemasFormat() throws Exception
 {
  java.io.File xsd = tmp.newFile("order.xsd");
  java.nio.file.Files.writeString(xsd.toPath(), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"ORDER\"><xs:complexType><xs:sequence>"
    + "<xs:element name=\"DATE\" type=\"xs:date\"/></xs:sequence></xs:complexType></xs:element></xs:schema>");
  TemplateUtilsAPIService api = TemplateUtilsAPIService.getInstance();
  // a date read from JSON data of a schema (a date value) written by the outbound template of the XSD
  String schema = "{\"type\":\"object\",\"properties\":{\"ORDER\":{\"type\":\"object\",\"properties\":{\"DATE\":{\"type\":\"string\",\"format\":\"date\"}}}}}";
  Relation root = parse(api.createJSONTemplate(schema, "acme/in", "orders", true, true), "{\"ORDER\":{\"DATE\":\"2023-01-15\"}}");
  String out = api.createTemplateFromXSD("acme/out", xsd.getPath(), null, "ORDER", "orders", true, false).getMsg()
    .replace("\"NAME\" : \"DATE\"", "\"NAME\" : \"DATE\", \"MAPNAME\" : \"DATE\", \"RECORD_TYPE\" : \"ORDER\"");
  assertEquals("<ORDER><DATE>2023-01-15</DATE></ORDER>", output(root, out));
 }

 @Test
 public void jsonValueWithALineBreakOrControlCharacterIsWrittenAsValidJson() throws Exception
 {
  TemplateUtilsAPIService api = TemplateUtilsAPIService.getInstance();
  String json = "{\"ORDER\":[{\"NOTE\":\"rush\\nfragile\\t!\\u0001\"}]}";
  Relation root = parse(api.createJSONTemplate(json, "acme/in", "orders", false, true), json);
  String out = api.createJSONTemplate(json, "acme/out", "orders", false, false).getMsg()
    .replace("\"NAME\" : \"NOTE\"", "\"NAME\" : \"NOTE\", \"MAPNAME\" : \"NOTE\", \"RECORD_TYPE\" : \"ORDER\"");
  com.norsalor.bridgegate.OutputTemplateJSONParser otp = new com.norsalor.bridgegate.OutputTemplateJSONParser(new com.norsalor.bridgegate.OutboundTemplate(), null, true);
  otp.readTemplate(out);
  com.norsalor.bridgegate.OutboundLoopProcessor olp = new com.norsalor.bridgegate.OutboundLoopProcessor();
  olp.setTemplateHeader(otp.getTemplateHeader());
  olp.processLoop(root, otp.getBody(), true, null);
  assertEquals(json, olp.getOutput());
 }

 @Test
 public void repositoryXsdReadsTheTypesOfTheSchemaItIncludes() throws Exception
 {
  String xs = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">";
  java.nio.file.Files.writeString(tmp.newFile("types.xsd").toPath(), xs + "<xs:complexType name=\"OrderType\"><xs:sequence>"
    + "<xs:element name=\"id\" type=\"xs:string\"/><xs:element name=\"line\" type=\"xs:string\" maxOccurs=\"unbounded\"/>"
    + "</xs:sequence></xs:complexType></xs:schema>");
  java.io.File main = tmp.newFile("order.xsd");
  java.nio.file.Files.writeString(main.toPath(), xs + "<xs:include schemaLocation=\"types.xsd\"/><xs:element name=\"order\" type=\"OrderType\"/></xs:schema>");
  GenericServiceResponse generated = TemplateUtilsAPIService.getInstance().createTemplateFromXSD("acme/in", main.getPath(), null, "order", "orders", true, true);
  assertEquals(generated.getMsg(), "SUCCESS", generated.getResponseStatusAsString());
  HashMap header = new HashMap();
  Record body = read(generated.getMsg(), header);
  Relation order = SaxToRelHandler.parse(new ByteArrayInputStream("<order><id>7</id><line>a</line><line>b</line></order>".getBytes()), new TranslatorInfo(header, body));
  assertEquals("7", order.getRelationMap().get("id"));
 }
}
