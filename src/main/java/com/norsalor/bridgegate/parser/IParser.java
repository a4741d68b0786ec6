package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.IRelation;

/**
 * A parser that reads its whole input at once and gives the resulting relation tree.
 */
public interface IParser
{
 public IRelation parse();
}
