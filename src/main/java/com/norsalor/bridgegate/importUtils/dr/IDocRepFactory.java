package com.norsalor.bridgegate.importUtils.dr;

public interface IDocRepFactory
{
}
