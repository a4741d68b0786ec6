package com.norsalor.bridgegate.fieldtypes;

public class FieldType
{
}
