package com.norsalor.bridgegate.handler.json;

import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.handler.RelationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gathers the relation trees read from JSON data into one result relation (type NONE, of the body
 * record), as the other parsers give it: the top relations of each finished tree (a tree rooted in
 * a relation of the body record) become children of the result, the values of its root values of
 * the result; a tree rooted in another record becomes a child itself. The header relation (the values read at
 * the top of the document before its first top-level record) gives its values to the result when
 * the handler is closed.
 */
public class JSONRelationHandler implements RelationHandler
{
 public final Option<Relation> headerOption;
 private final Relation result;

 public JSONRelationHandler(Record body)
 {
  this(newResult(body), None.<Relation>of());
 }

 private JSONRelationHandler(Relation result, Option<Relation> headerOption)
 {
  this.result = result;
  this.headerOption = headerOption;
 }

 private static Relation newResult(Record body)
 {
  Relation root = new Relation();
  root.setType("NONE");
  root.setParsedRelationRecord(body);
  return root;
 }

 /** A handler that gathers into the same result, with the header relation set. */
 public JSONRelationHandler withHeaderRelation(Relation header)
 {
  return new JSONRelationHandler(result, Some.of(header));
 }

 @Override
 public void apply(Relation relation)
 {
  merge(relation);
 }

 private void merge(Relation tree)
 {
  if (tree.getParsedRelationRecord() != result.getParsedRelationRecord())
  {
   tree.setParentType(result.getType());
   result.addRelation(tree);
   return;
  }
  List<Map.Entry<String,Object>> entries;
  synchronized (tree.getRelationMap())
  {
   entries = new ArrayList<Map.Entry<String,Object>>(tree.getRelationMap().entrySet());
  }
  for (Map.Entry<String,Object> e : entries)
  {
   if (e.getValue() instanceof List && isRelationList((List<?>) e.getValue()))
   {
    for (Object child : (List<?>) e.getValue())
    {
     Relation c = (Relation) child;
     c.setParentType(result.getType());
     result.addRelation(c);
    }
   }
   else
    result.getRelationMap().put(e.getKey(), e.getValue());
  }
 }

 private static boolean isRelationList(List<?> list)
 {
  return !list.isEmpty() && list.get(0) instanceof Relation;
 }

 @Override
 public void close()
 {
  for (Relation header : headerOption)
   merge(header);
  result.setFullyLoaded(true);
 }

 /** The relation the trees were gathered into. */
 public Relation getRelation()
 {
  return result;
 }
}
