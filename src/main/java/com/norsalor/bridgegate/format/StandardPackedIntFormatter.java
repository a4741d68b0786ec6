package com.norsalor.bridgegate.format;

public class StandardPackedIntFormatter implements DataFormatter
{
}
