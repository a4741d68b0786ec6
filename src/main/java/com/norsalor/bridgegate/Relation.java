package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parsed data of one record: its map holds the field values by map name (String) and the child
 * records by record type (an ArrayList of Relations). A relation that is still being filled by a
 * parser thread is not fully loaded; the "patient" getters wait for it.
 */
public class Relation implements IRelation, Serializable
{
 private static final long serialVersionUID = 1L;
 private static final long PATIENCE_SLEEP_MS = 2;

 private final Map<String,Object> relationMap = Collections.synchronizedMap(new LinkedHashMap<String,Object>());
 private final Map<String,Boolean> childLoaded = Collections.synchronizedMap(new HashMap<String,Boolean>());
 private String type;
 private String parentType;
 private Relation parentRelation;
 private int recordNumber;
 private long recordCount;
 private Record parsedRelationRecord;
 private volatile boolean fullyLoaded = true;
 private boolean alreadySentToQueue;
 private boolean largeTranslateOption;
 private boolean hasSubQry;
 private Object savedSubQuery;
 private transient DatabaseDataHandler databaseDataHandler;

 public Relation()
 {
  super();
 }

 public Map<String,Object> getRelationMap()
 {
  return relationMap;
 }

 public String getType() { return type; }
 public void setType(String type) { this.type = type; }

 public String getParentType() { return parentType; }
 public void setParentType(String parentType) { this.parentType = parentType; }

 public Relation getParentRelation() { return parentRelation; }
 public void setParentRelation(Relation parentRelation) { this.parentRelation = parentRelation; }

 /**
  * The nearest enclosing relation of the given type, or null (always for a null type). NONE names
  * the top of the tree: without an enclosing relation of type NONE, the topmost relation (this one
  * when it has no parent).
  */
 public Relation getParentRelation(String type)
 {
  if (type == null)
   return null;
  if ("NONE".equals(type))
  {
   Relation top = this;
   for (Relation p = parentRelation; p != null; p = p.getParentRelation())
   {
    if ("NONE".equals(p.getType()))
     return p;
    top = p;
   }
   return top;
  }
  Relation p = parentRelation;
  while (p != null && type != null && !type.equals(p.getType()))
   p = p.getParentRelation();
  return p;
 }

 public int getRecordNumber() { return recordNumber; }
 public void setRecordNumber(int recordNumber) { this.recordNumber = recordNumber; }

 /** Count of the child records put into this relation (and the rows a sub query gave). */
 public long getRecordCount() { return recordCount; }
 public void setRecordCount(long recordCount) { this.recordCount = recordCount; }

 public Record getParsedRelationRecord() { return parsedRelationRecord; }
 public void setParsedRelationRecord(Record record) { this.parsedRelationRecord = record; }

 public boolean isFullyLoaded() { return fullyLoaded; }

 public void setFullyLoaded(boolean fullyLoaded)
 {
  this.fullyLoaded = fullyLoaded;
 }

 /** Marks the children of one type as complete (or not) while the relation loads. */
 public void setChildFullyLoaded(String key, boolean loaded)
 {
  childLoaded.put(key, loaded);
 }

 /** Children of a type are complete when marked so, or when the whole relation is loaded. */
 public boolean isChildFullyLoaded(String key)
 {
  Boolean b = childLoaded.get(key);
  return (b != null) ? (b.booleanValue() || fullyLoaded) : fullyLoaded;
 }

 public boolean isAlreadySentToQueue() { return alreadySentToQueue; }
 public void setAlreadySentToQueue(boolean sent) { this.alreadySentToQueue = sent; }

 public boolean isLargeTranslateOption() { return largeTranslateOption; }
 public void setLargeTranslateOption(boolean option) { this.largeTranslateOption = option; }

 public boolean hasSubQry() { return hasSubQry; }
 public void setHasSubQry(boolean hasSubQry) { this.hasSubQry = hasSubQry; }

 public Object getSavedSubQuery() { return savedSubQuery; }
 public void setSavedSubQuery(Object savedSubQuery) { this.savedSubQuery = savedSubQuery; }

 public DatabaseDataHandler getDatabaseDataHandler() { return databaseDataHandler; }
 public void setDatabaseDataHandler(DatabaseDataHandler handler) { this.databaseDataHandler = handler; }

 public boolean isEmpty()
 {
  return relationMap.isEmpty();
 }

 /** The keys of the map, as a snapshot. */
 public List<String> getKeys()
 {
  synchronized (relationMap)
  {
   return new ArrayList<String>(relationMap.keySet());
  }
 }

 public void put(String key, String value)
 {
  relationMap.put(key, value);
 }

 public void put(String key, List value)
 {
  relationMap.put(key, value);
 }

 /** Puts a value of any kind (a formatted number or date, a list of relations). */
 public void put(String key, Object value)
 {
  relationMap.put(key, value);
 }

 /** Adds a child relation under its type. */
 public void addRelation(Relation child)
 {
  if (child == null)
   return;
  String key = child.getType();
  synchronized (relationMap)
  {
   Object o = relationMap.get(key);
   ArrayList list;
   if (o instanceof ArrayList)
    list = (ArrayList) o;
   else
   {
    list = new ArrayList();
    relationMap.put(key, list);
   }
   list.add(child);
   recordCount++;
  }
  child.setParentRelation(this);
 }

 /** The value (or child list) held under the key, waiting while the relation still loads. */
 public Object getData(String key)
 {
  Object o = relationMap.get(key);
  while (o == null && !isChildFullyLoaded(key))
  {
   sleep();
   o = relationMap.get(key);
  }
  return o;
 }

 /** The first child relation of the given type as it stands now. */
 public Relation getChildByTypeEager(String key)
 {
  return firstRelation(relationMap.get(key));
 }

 /** The first child relation of the given type, waiting while the relation still loads. */
 public Relation getChildByTypePatiently(String key)
 {
  return firstRelation(getData(key));
 }

 private static Relation firstRelation(Object o)
 {
  if (o instanceof Relation)
   return (Relation) o;
  if (o instanceof List<?> l)
  {
   synchronized (l)
   {
    for (Object e : l)
     if (e instanceof Relation)
      return (Relation) e;
   }
  }
  return null;
 }

 /**
  * The child relations of a type; parent names the lineage (types joined by U+001E) below this
  * relation through which they are reached, null or "NONE" for direct children.
  */
 public ArrayList getList(String recType, String parent)
 {
  List<Relation> holders = new ArrayList<Relation>();
  holders.add(this);
  if (parent != null && parent.length() > 0 && !"NONE".equals(parent))
  {
   for (String step : parent.split(Record.PARENT_SEPARATOR))
   {
    if (step.equals(this.type) || step.equals("NONE") || step.length() == 0)
     continue;
    List<Relation> next = new ArrayList<Relation>();
    for (Relation h : holders)
    {
     Object o = h.getData(step);
     if (o instanceof List<?> l)
      for (Object e : l)
       if (e instanceof Relation)
        next.add((Relation) e);
    }
    if (next.isEmpty())
     break;
    holders = next;
   }
  }
  ArrayList ret = new ArrayList();
  for (Relation h : holders)
  {
   Object o = h.getData(recType);
   if (o instanceof List<?> l)
    ret.addAll(l);
  }
  return ret;
 }

 /**
  * The value of a field: the map name looked up in the child of the record type (reached through
  * the parent lineage), or in this relation itself when it is of that type.
  */
 public Object getDataObjectPatient(String recType, String mapName, boolean isXML, boolean allRepetitions, String parent)
 {
  if (recType == null || recType.equals(type) || "NONE".equals(recType))
   return getData(mapName);
  ArrayList list = getList(recType, parent);
  // the delimited and multi-delimited parsers keep a field group's values in the relation of its record
  if (list.isEmpty())
   return (parsedRelationRecord != null && parsedRelationRecord.getRecordByTypeWithFieldGroup(recType, null, true) instanceof FieldGroup) ? getData(mapName) : null;
  if (allRepetitions)
  {
   ArrayList values = new ArrayList();
   for (Object o : list)
    if (o instanceof Relation)
     values.add(((Relation) o).getData(mapName));
   return values;
  }
  Object first = list.get(0);
  return (first instanceof Relation) ? ((Relation) first).getData(mapName) : null;
 }

 private void sleep()
 {
  try
  {
   Thread.sleep(PATIENCE_SLEEP_MS);
  }
  catch (InterruptedException e)
  {
   Thread.currentThread().interrupt();
   Log.warn(Relation.class, "Interrupted while waiting for relation data");
   setFullyLoaded(true);
  }
 }

 public void put(String key, Relation child)
 {
  relationMap.put(key, child);
 }

 /** Drops the entry of the key from the given relation. */
 public void remove(Relation from, String key)
 {
  if (from != null)
   from.relationMap.remove(key);
 }

 /** The number of relations in this tree, this one included. */
 public int recursiveSize()
 {
  int size = 1;
  for (String key : getKeys())
  {
   Object o = relationMap.get(key);
   if (o instanceof Relation)
    size += ((Relation) o).recursiveSize();
   else if (o instanceof List<?> l)
    for (Object e : new ArrayList<Object>(l))
     if (e instanceof Relation)
      size += ((Relation) e).recursiveSize();
  }
  return size;
 }

 @Override
 public String toString()
 {
  return type + relationMap;
 }
}
