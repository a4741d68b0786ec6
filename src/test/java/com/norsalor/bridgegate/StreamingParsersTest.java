/*
 * Parses X12 and JSON text into Relation trees through inbound templates from /templates/p4.
 * parserFor reads a template into a header map and a body Record. It picks the Parser named by the
 * header's FILETYPE and gives it a Translator over both. The X12 tests also attach a workflow
 * session and a translate item ID before parsing, so the data handler can work through that
 * translate item. The character-mapping test first needs the P2 database for its saved mapping.
 */
package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.parser.Parser;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * X12 data read in a workflow run by the X12 data handler, JSON data by the streaming JSON parser.
 */
public class StreamingParsersTest
{
 private static String text(String name) throws Exception
 {
  try (InputStream is = StreamingParsersTest.class.getResourceAsStream("/templates/p4/" + name))
  {
   return new String(is.readAllBytes(), StandardCharsets.UTF_8);
  }
 }

 private static Parser parserFor(String template, HashMap header, Record body) throws Exception
 {
  // readTemplateString fills the header and body passed in. It must return true, or the parser
  // would get an empty template.
  assertTrue(new InputTemplateJSONParser().readTemplateString(body, header, "p4/" + template, new HashMap(), new HashMap(), text(template), false));
  // The header's FILETYPE decides which parser reads the data.
  Parser parser = Parser.getParser((String) header.get("FILETYPE"));
  parser.setTranslator(new Translator(header, body));
  return parser;
 }

 /**
  * One interchange: elements are split by "*" and segments end with "~". The last ISA element is
  * ">". It holds two PO1 lines, and SE's 5 counts ST, BEG, both PO1 and SE itself.
  */
 private static final String X12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *230101*1200*U*00401*000000001*0*P*>~\n"
    + "GS*PO*SENDER*RECEIVER*20230101*1200*1*X*004010~\nST*850*0001~\nBEG*00*SA*PO123**20230101~\n"
    + "PO1*1*5*EA*9.99**BP*W-1~\nPO1*2*1*EA*1.50**BP*W-2~\nSE*5*0001~\nGE*1*1~\nIEA*1*000000001~\n";

 @Test
 public void x12InterchangeIsReadByTheDataHandlerInAWorkflowRun() throws Exception
 {
  Parser parser = parserFor("po850_in.json", new HashMap(), new Record());
  Workflow wf = new Workflow();
  Translate t = new Translate();
  t.setId("T1");
  wf.addItemToList(t);
  parser.setWfSession(new WFSession(wf));
  parser.setWfItemId("T1");
  Relation root = parser.parse(new StringReader(X12));
  Relation isa = (Relation) root.getList("ISA", null).get(0);
  assertEquals(">", isa.getRelationMap().get("ISA16"));
  Relation st = (Relation) isa.getList("ST", "GS").get(0);
  List po1 = st.getList("PO1", null);
  assertEquals(2, po1.size());
  assertEquals("W-2", ((Relation) po1.get(1)).getRelationMap().get("PO107"));
  assertEquals("000000001", ((Relation) isa.getList("IEA", null).get(0)).getRelationMap().get("IEA02"));
  assertTrue(t.getRecordSize() > 0);
 }

 @Test
 public void x12DataHandlerAppliesTheCustomCharacterMappingTheTranslateItemNames() throws Exception
 {
  P2Server.start();
  com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
  com.norsalor.charset.CustomCharMapping ccm = new com.norsalor.charset.CustomCharMapping();
  ccm.setName("po-numbers");
  ccm.addDetail("PO123".getBytes(StandardCharsets.UTF_8), "PO456".getBytes(StandardCharsets.UTF_8));
  // The mapping replaces the bytes PO123 with PO456 and is saved for the account.
  com.norsalor.bridgegate.db.CustomCharPersister.getInstance().saveMappings("acme", java.util.Arrays.asList(ccm));
  Parser parser = parserFor("po850_in.json", new HashMap(), new Record());
  Workflow wf = new Workflow();
  // The group gives the workflow its account, so the mapping named by the translate item can be
  // found.
  wf.setWfGroup(new WorkflowGroup("acme", "sales"));
  Translate t = new Translate();
  t.setId("T1");
  t.setCustomCharMappingName("po-numbers");
  wf.addItemToList(t);
  parser.setWfSession(new WFSession(wf));
  parser.setWfItemId("T1");
  Relation isa = (Relation) parser.parse(new StringReader(X12)).getList("ISA", null).get(0);
  Relation st = (Relation) isa.getList("ST", "GS").get(0);
  // The BEG03 element is PO123 in the data, so PO456 here shows the mapping was applied while
  // parsing.
  assertEquals("PO456", ((Relation) st.getList("BEG", null).get(0)).getRelationMap().get("BEG03"));
 }

 @Test
 public void jsonDocumentIsStreamedIntoRelationsSkippingUnknownObjects() throws Exception
 {
  // The second line holds an EXTRA object with its own ITEM. The second order's LINE is a single
  // object, not an array.
  String json = "{\"ORDER\":[{\"ORDER_NO\":\"1001\",\"CUSTOMER\":\"ACME\",\"TAGS\":[\"A\",\"B\"],"
    + "\"LINE\":[{\"ITEM\":\"W-1\",\"QTY\":5},{\"ITEM\":\"W-2\",\"QTY\":7,\"EXTRA\":{\"ITEM\":\"X\"}}]},"
    + "{\"ORDER_NO\":\"1002\",\"LINE\":{\"ITEM\":\"W-3\",\"QTY\":1}}]}";
  Relation root = parserFor("orders_json_in.json", new HashMap(), new Record()).parse(new StringReader(json));
  List orders = root.getList("ORDER", null);
  assertEquals(2, orders.size());
  Relation first = (Relation) orders.get(0);
  assertEquals("ACME", first.getRelationMap().get("CUSTOMER"));
  assertEquals(2, first.getList("TAGS", null).size());
  List lines = first.getList("LINE", null);
  assertEquals(2, lines.size());
  // Still W-2: the ITEM inside the unknown EXTRA object was skipped and did not overwrite it.
  assertEquals("W-2", ((Relation) lines.get(1)).getRelationMap().get("ITEM"));
  // A JSON whole number is read as a Long.
  assertEquals(7L, ((Relation) lines.get(1)).getRelationMap().get("QTY"));
  // A single LINE object still comes back as a list of one.
  assertEquals("W-3", ((Relation) ((Relation) orders.get(1)).getList("LINE", null).get(0)).getRelationMap().get("ITEM"));
 }
}
