/*
 * Holds one substitution rule: a replacement value, a sequence order and a whole-field flag, kept
 * on top of the inherited condition data. setAttribs reads these values from a string attribute
 * map and then passes the same map to the superclass. The constructor stores the map and parses it
 * in one step. toString builds the display text, compareTo orders rules by that text, and equals
 * and hashCode compare only the stored attribute map.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class Substitution extends Condition implements Serializable,Comparable
{
 private static final long serialVersionUID = 1L;
 private HashMap<String,String> attributeMap = null;
 private String replacementValue = null;
 private int seqOrder;
 /**
  * Stays true unless REPLACE_ENTIRE_FLD is present in the map.
  */
 private boolean replaceEntireField = true;

 public Substitution(HashMap<String,String> attribMap)
 {
  attributeMap = attribMap;
  // With a null map nothing is parsed, so every field keeps its default.
  if (attributeMap != null) setAttribs(attributeMap);
 }

 @Override
 public int compareTo(Object rel)
 {
   // The order follows the display text, so record type and map name decide first, and sequence
   // order then compares as text: for two otherwise equal rules, "=10]" sorts before "=9]" because
   // '1' is less than '9'.
   return this.toString().compareTo(rel.toString());
 }

 @Override
 public String toString()
 {
  String rectype = (getRecordType()!=null)?getRecordType():"";
  String mapName = (getMapName()!=null)?getMapName():"";
  String compVal = (getCompareValue()!=null)?getCompareValue():"";
  String replVal = (getReplacementValue()!=null)?getReplacementValue():"";
  String seqOrder = String.valueOf(getSeqOrder());
  String replEntireFld = String.valueOf(isReplaceEntireField()).toUpperCase();
  
  try
  {
   // If localization throws, the raw record type and map name are kept.
   rectype = LocalizedText.getLocalizedString(rectype,Locale.getDefault(),false);
   mapName = LocalizedText.getLocalizedString(mapName,Locale.getDefault(),false);
  }
  catch(Exception ex) {}
   
  return("["+rectype+"]/["+mapName+"]   [SequenceOrder="+seqOrder+"]   [Replace Entire Field="+replEntireFld+"]   [" + LocalizedText.getLocalizedString("FRG_VALUE_") + compVal + "/" + LocalizedText.getLocalizedString("FRG_REPLACE_WITH_") + replVal + "]");
 }
 
 @Override
 public void setAttribs(HashMap<String,String> attribMap)
 {
  // An exception while reading keys skips the keys after it, but super.setAttribs still runs.
  try
  {
   // Read without a presence check, so a map without REPLACEMENT resets the value to null.
   replacementValue = attribMap.get("REPLACEMENT");
   if (attribMap.get("PARENT")!=null) setParentString(URLDecoder.decode(attribMap.get("PARENT"),"UTF-8"));
   if (attribMap.get("REPLACE_ENTIRE_FLD")!=null) setReplaceEntireField(Boolean.parseBoolean(attribMap.get("REPLACE_ENTIRE_FLD")));
   if (attribMap.get("SEQ_ORDER")!=null)
   {
    // A non-integral SEQ_ORDER leaves the previous order, which is 0 by default.
    if (TextUtil.isIntegralNumeric(attribMap.get("SEQ_ORDER"))) setSeqOrder(Integer.parseInt(attribMap.get("SEQ_ORDER")));
   }
  }
  catch(Exception ex){}
  
  super.setAttribs(attribMap);
 }

 /**
  * @param attribMap the attributeMap to set
  */
 public void setAttributeMap(HashMap<String,String> attribMap)
 {
  attributeMap = attribMap;
 }

 /**
  * @return the attributeMap
  */
 @Override
 public HashMap<String,String> getAttributeMap()
 {
  // After this call a null map becomes an empty one, so equals on this object no longer matches
  // another rule whose map is still null.
  if (attributeMap == null) attributeMap = new HashMap<>();
  return attributeMap;
 }

 /**
  * @return the replacementValue
  */
 public String getReplacementValue()
 {
  return replacementValue;
 }

 /**
  * @param replacementValue the replacementValue to set
  */
 public void setReplacementValue(String replacementValue)
 {
  this.replacementValue = replacementValue;
 }

 /**
  * @return the seqOrder
  */
 public int getSeqOrder()
 {
  return seqOrder;
 }

 /**
  * @param seqOrder the seqOrder to set
  */
 public void setSeqOrder(int seqOrder)
 {
  this.seqOrder = seqOrder;
 }

 /**
  * @return the replaceEntireField
  */
 public boolean isReplaceEntireField()
 {
  return replaceEntireField;
 }

 /**
  * @param replaceEntireField the replaceEntireField to set
  */
 public void setReplaceEntireField(boolean replaceEntireField)
 {
  this.replaceEntireField = replaceEntireField;
 }
 
 @Override
 public boolean equals(Object o)
 {
  if (this == o) return true;
  if (o == null || getClass() != o.getClass()) return false;
  Substitution that = (Substitution) o;
  // Values changed later through setters do not take part in equality or hashing.
  return Objects.equals(attributeMap, that.attributeMap);
 }

 @Override
 public int hashCode()
 {
  return Objects.hash(attributeMap);
 }
}
