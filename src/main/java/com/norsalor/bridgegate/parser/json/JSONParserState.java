package com.norsalor.bridgegate.parser.json;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.handler.RelationHandler;
import com.norsalor.bridgegate.parser.ParserState;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The state of JSON parsing: the relation being filled (none between two top-level records), the
 * template record of the object last opened, the handler of finished relations, and the objects
 * being skipped (an object no template record matches, with everything inside it). The skipped
 * objects are one stack shared by a state and the states made from it.
 */
public class JSONParserState implements ParserState
{
 private final TranslatorInfo translatorInfo;
 private final Option<Relation> relation;
 private final Option<Record> lastRecord;
 private final RelationHandler relationHandler;
 private final Deque<String> ignored;

 /** The state before the first token. */
 public JSONParserState(TranslatorInfo translatorInfo, RelationHandler relationHandler)
 {
  this.translatorInfo = translatorInfo;
  this.relation = None.of();
  this.lastRecord = None.of();
  this.relationHandler = relationHandler;
  this.ignored = new ArrayDeque<String>();
 }

 public JSONParserState(JSONParserState state, Option<Relation> relation, Option<Record> lastRecord, RelationHandler relationHandler)
 {
  this.translatorInfo = state.translatorInfo;
  this.relation = relation;
  this.lastRecord = lastRecord;
  this.relationHandler = relationHandler;
  this.ignored = state.ignored;
 }

 /** The state with another current relation; the last record becomes that relation's record. */
 public JSONParserState(JSONParserState state, Option<Relation> relation)
 {
  this(state, relation, relation.isSome() ? Option.of(relation.get().getParsedRelationRecord()) : state.lastRecord, state.relationHandler);
 }

 public TranslatorInfo getTranslatorInfo()
 {
  return translatorInfo;
 }

 @Override
 public Option<Relation> getRelation()
 {
  return relation;
 }

 public Option<Record> getLastRecord()
 {
  return lastRecord;
 }

 @Override
 public RelationHandler getRelationHandler()
 {
  return relationHandler;
 }

 public boolean isIgnore()
 {
  return !ignored.isEmpty();
 }

 /** An object (named name) is skipped, or one more object inside a skipped one opens. */
 public void ignore(String name)
 {
  ignored.push(name);
 }

 /** The innermost skipped object (named name) closes. */
 public void finishIgnore(String name)
 {
  ignored.poll();
 }

 /** True for a record directly below the template body: its relations are the top-level ones. */
 public boolean isRootElement(Option<Record> record)
 {
  return record.isSome() && record.get().getParentRecord() != null && record.get().getParentRecord() == translatorInfo.getBodyRecord();
 }

 /** The child record of parent that a JSON object of the name stands for (by ELEMENT_NAME, else type). */
 public Option<Record> getChildRecord(Record parent, Option<String> name)
 {
  for (String n : name)
  {
   for (Record r : parent.getRecordList())
    if (!(r instanceof FieldGroup) && n.equals(r.getAttribs().get("ELEMENT_NAME")))
     return Some.of(r);
   for (Record r : parent.getRecordList())
    if (!(r instanceof FieldGroup) && n.equals(r.getRecordType()))
     return Some.of(r);
  }
  return None.of();
 }

 /** The field of the record that a JSON value of the name goes to (by ELEMENT_NAME, else map name). */
 public Option<TemplateItem> child(Record record, String name)
 {
  if (record == null || name == null)
   return None.of();
  for (TemplateItem item : record.getFieldList())
   if (item instanceof Field && name.equals(((Field) item).getElementName()))
    return Some.of(item);
  for (TemplateItem item : record.getFieldList())
   if (item instanceof Field && name.equals(((Field) item).getMapName()))
    return Some.of(item);
  return None.of();
 }
}
