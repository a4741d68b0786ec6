package com.norsalor.bridgegate.parser;

public interface ParserState
{
}
