package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.handler.json.JSONRelationHandler;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.parser.json.JSONStreamingParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.input.ReaderInputStream;

/**
 * Reads JSON data with a JSON inbound template through the streaming JSON parser: the outermost
 * object is the template body, objects named like a record below it relations of that record
 * (each object of an array one), values named like a field of their object's record its values.
 * Each top-level relation is handed on as soon as its object closes and gathered into the result
 * relation (type NONE), as the other parsers give it.
 */
public class JSONParser extends Parser
{
 @Override
 public Relation parse(Reader data) throws BridgeGateParseException
 {
  TranslatorInfo ti = getTranslatorInfo();
  if (ti == null)
   throw new BridgeGateParseException(LocalizedText.encodeKey("ERR_NO_INBOUND_TEMPLATE"));
  JSONRelationHandler handler = new JSONRelationHandler(ti.getBodyRecord());
  try (ReaderInputStream in = ReaderInputStream.builder().setReader(data).setCharset(StandardCharsets.UTF_8).get())
  {
   new JSONStreamingParser(ti, handler).parse(in);
  }
  catch (IOException e)
  {
   throw new BridgeGateParseException(e.getMessage(), e);
  }
  return handler.getRelation();
 }

 /** Reads one JSON object (the text oRecord) of the record into its relation. */
 @Override
 protected void parseRecord(Record record, Object oRecord, Relation relation) throws BridgeGateParseException
 {
  relation.setParsedRelationRecord(record);
  JSONRelationHandler handler = new JSONRelationHandler(getTranslatorInfo().getBodyRecord());
  new JSONStreamingParser(getTranslatorInfo(), handler, relation).parse(new ByteArrayInputStream(oRecord.toString().getBytes(StandardCharsets.UTF_8)));
 }
}
