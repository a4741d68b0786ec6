package com.norsalor.bridgegate.format;

public class StandardStringFormatter implements DataFormatter
{
}
