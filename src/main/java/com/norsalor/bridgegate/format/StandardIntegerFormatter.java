package com.norsalor.bridgegate.format;

public class StandardIntegerFormatter implements DataFormatter
{
}
