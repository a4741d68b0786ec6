package com.norsalor.bridgegate.parser.json;

/**
 * Works one kind of JSON token into the parser state.
 */
public interface JSONTokenProcessor
{
 public JSONParserState process(JSONParserState state, BridgeGateJsonToken token);
}
