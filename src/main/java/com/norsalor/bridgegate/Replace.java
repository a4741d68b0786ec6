package com.norsalor.bridgegate;

public class Replace
{
}
