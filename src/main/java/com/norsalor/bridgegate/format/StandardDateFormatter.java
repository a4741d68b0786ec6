package com.norsalor.bridgegate.format;

public class StandardDateFormatter implements DataFormatter
{
}
