package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks parsed relations against their template records: a field marked REQUIRED must have a
 * value, a value must not be longer than the field's LENGTH; a completed tree must hold at least
 * one relation of each child record marked REQUIRED. The errors found are kept, each once (and,
 * with an error relation set, put in it under VALIDATION_ERROR). Once closed (all data read), single
 * relations are no longer checked; trees still are.
 */
public class DataValidator
{
 private final List<String> errors = new ArrayList<String>();
 private Relation errorRelation;
 private boolean closed;

 /** The relation the errors of the next relations are noted in; null for none. */
 public void setErrorRelation(Relation errorRelation)
 {
  this.errorRelation = errorRelation;
 }

 /** Checks the fields of one parsed relation; true when it is invalid. */
 public boolean validate(Relation relation)
 {
  Record record = (relation == null) ? null : relation.getParsedRelationRecord();
  if (record == null || closed)
   return false;
  boolean invalid = false;
  for (TemplateItem item : record.getFieldList())
  {
   if (!(item instanceof Field))
    continue;
   Field f = (Field) item;
   Object v = relation.getRelationMap().get(f.getMapName());
   String text = (v == null) ? "" : v.toString();
   if (f.isRequired() && text.trim().length() == 0)
    invalid |= error(record.getRecordType() + " record " + relation.getRecordNumber() + ": the required field " + f.getMapName() + " has no value");
   if (f.getLength() != null && f.getLength().matches("\\d+") && text.length() > Integer.parseInt(f.getLength()))
    invalid |= error(record.getRecordType() + " record " + relation.getRecordNumber() + ": " + f.getMapName() + " is longer than " + f.getLength());
  }
  return invalid;
 }

 /** Checks a tree (complete: all its relations are read) for missing required records; true when invalid. */
 public boolean validate(Relation root, boolean complete)
 {
  if (root == null || !complete)
   return false;
  boolean invalid = false;
  Record record = root.getParsedRelationRecord();
  if (record != null)
  {
   for (Record child : record.getRecordList())
   {
    if ("TRUE".equalsIgnoreCase(child.getAttribs().get("REQUIRED")) && root.getChildByTypeEager(child.getRecordType()) == null)
     invalid |= error((record.getRecordType() == null ? "NONE" : record.getRecordType()) + ": the required record " + child.getRecordType() + " is missing");
   }
  }
  for (Object o : root.getRelationMap().values().toArray())
  {
   if (o instanceof List<?> l)
    for (Object e : l.toArray())
     if (e instanceof Relation && ((Relation) e).getParsedRelationRecord() != null)
      invalid |= validate((Relation) e, true);
  }
  return invalid;
 }

 private boolean error(String message)
 {
  if (errors.contains(message))
   return true;
  errors.add(message);
  if (errorRelation != null)
  {
   synchronized (errorRelation.getRelationMap())
   {
    Object o = errorRelation.getRelationMap().get("VALIDATION_ERROR");
    errorRelation.getRelationMap().put("VALIDATION_ERROR", (o == null) ? message : o + "\n" + message);
   }
  }
  return true;
 }

 public List<String> getErrors()
 {
  return errors;
 }

 /** All data is read: no single relation follows. */
 public void close()
 {
  closed = true;
 }
}
