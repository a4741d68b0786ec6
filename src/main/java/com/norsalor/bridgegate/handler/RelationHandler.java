package com.norsalor.bridgegate.handler;

import com.norsalor.bridgegate.Relation;

/**
 * Receives the relation trees a streaming parser finishes, one at a time, and is closed once the
 * data is read.
 */
public interface RelationHandler
{
 /** Takes one finished relation tree (its root relation). */
 public void apply(Relation relation);

 /** The data is read; no relation follows. */
 public void close();
}
