package com.norsalor.bridgegate;

public class XMLParserUtil
{
}
