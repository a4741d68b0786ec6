package com.norsalor.bridgegate.format;

public interface DataFormatter
{
}
