package com.norsalor.bridgegate.parser.json;

public interface JSONTokenProcessor
{
}
