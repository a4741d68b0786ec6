package com.norsalor.bridgegate.parser.json;

public class JSONParserState implements com.norsalor.bridgegate.parser.ParserState
{
}
