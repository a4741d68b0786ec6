package com.norsalor.bridgegate.xml;

public class DOM
{
}
