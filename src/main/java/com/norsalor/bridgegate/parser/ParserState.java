package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.handler.RelationHandler;

/**
 * The state a StreamingParser folds its tokens into: the relation being built (none between two
 * top-level relations) and the handler that receives the finished relations.
 */
public interface ParserState
{
 public Option<Relation> getRelation();

 public RelationHandler getRelationHandler();
}
