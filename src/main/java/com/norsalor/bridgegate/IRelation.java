package com.norsalor.bridgegate;

import java.util.Map;

/**
 * The result of parsing: a tree of records, each holding its field values and child records.
 */
public interface IRelation
{
 public Map<String,Object> getRelationMap();

 public String getType();
}
