package com.norsalor.bridgegate.handler.json;

public class JSONRelationHandler
{
}
