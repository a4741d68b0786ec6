package com.norsalor.bridgegate.parser.json;

import com.fasterxml.jackson.core.JsonToken;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.handler.RelationHandler;
import com.norsalor.bridgegate.parser.StreamingParser;

import java.io.InputStream;

/**
 * Reads JSON data with an inbound template, token by token: an object opens the relation of its
 * template record (JSONObjectProcessor), an object end closes it and hands a finished top-level
 * relation to the relation handler (JSONEndObjectProcessor), a value goes into its field
 * (JSONValueProcessor).
 */
public class JSONStreamingParser extends StreamingParser<BridgeGateJsonToken, JSONTokens, JSONParserState>
{
 private final TranslatorInfo translatorInfo;
 private final RelationHandler relationHandler;
 private final Relation current;
 private final JSONTokenProcessor objectProcessor = new JSONObjectProcessor();
 private final JSONTokenProcessor endObjectProcessor = new JSONEndObjectProcessor();
 private final JSONTokenProcessor valueProcessor = new JSONStandardValueProcessor();

 public JSONStreamingParser(TranslatorInfo translatorInfo, RelationHandler relationHandler)
 {
  this(translatorInfo, relationHandler, null);
 }

 /**
  * Reads the inside of one JSON object into the relation current (of its record): its values go
  * into current, its objects become relations below it.
  */
 public JSONStreamingParser(TranslatorInfo translatorInfo, RelationHandler relationHandler, Relation current)
 {
  this.translatorInfo = translatorInfo;
  this.relationHandler = relationHandler;
  this.current = current;
 }

 @Override
 public JSONParserState initializeState()
 {
  JSONParserState state = new JSONParserState(translatorInfo, relationHandler);
  return (current == null) ? state : new JSONParserState(state, Some.of(current));
 }

 @Override
 public JSONTokens initializeParser(InputStream data)
 {
  return new JSONTokens(data, current != null);
 }

 @Override
 public JSONParserState processToken(JSONParserState state, BridgeGateJsonToken token)
 {
  if (token.getKind() == JsonToken.START_OBJECT)
   return objectProcessor.process(state, token);
  if (token.getKind() == JsonToken.END_OBJECT)
   return endObjectProcessor.process(state, token);
  return valueProcessor.process(state, token);
 }
}
