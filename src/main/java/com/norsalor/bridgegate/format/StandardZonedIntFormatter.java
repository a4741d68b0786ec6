package com.norsalor.bridgegate.format;

public class StandardZonedIntFormatter implements DataFormatter
{
}
