package com.norsalor.bridgegate;

/**
 * A relation tree a data handler queued for the outbound translation, with the template it was
 * read with.
 */
public class RelationQueueElement
{
 private final Relation relation;
 private final TranslatorInfo translatorInfo;

 public RelationQueueElement(Relation relation, TranslatorInfo translatorInfo)
 {
  this.relation = relation;
  this.translatorInfo = translatorInfo;
 }

 public Relation getRelation()
 {
  return relation;
 }

 public TranslatorInfo getTranslatorInfo()
 {
  return translatorInfo;
 }
}
