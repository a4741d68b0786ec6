package com.norsalor.bridgegate;

/**
 * The side of a data handler that the outbound translation reads: the relation trees the handler
 * queued, in order.
 */
public interface IDataHandler
{
 /** The next queued relation tree; waits while the handler still reads; null when all are taken. */
 public RelationQueueElement getNextRelation();
}
