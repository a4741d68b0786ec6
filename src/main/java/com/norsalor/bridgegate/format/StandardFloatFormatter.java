package com.norsalor.bridgegate.format;

public class StandardFloatFormatter implements DataFormatter
{
}
