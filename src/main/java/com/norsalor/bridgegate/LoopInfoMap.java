package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loops and fields of an outbound template by the inbound record type they read, so the
 * relations of a record type can be let go once no loop reads them any more.
 */
public class LoopInfoMap implements Serializable
{
 private static final long serialVersionUID = 1L;
 private final Map<String,List<TemplateItem>> byRecordType = new HashMap<String,List<TemplateItem>>();
 private final java.util.Set<Loop> endedLoops = java.util.Collections.synchronizedSet(new java.util.HashSet<Loop>());

 /** Notes a loop (by its TYPE) or a field (by its RECORD_TYPE). */
 public void add(TemplateItem item)
 {
  String type = null;
  if (item instanceof Loop)
   type = ((Loop) item).getType();
  else if (item instanceof Field)
   type = ((Field) item).getRecordType();
  if (type == null || type.length() == 0)
   return;
  byRecordType.computeIfAbsent(type, k -> new ArrayList<TemplateItem>()).add(item);
 }

 public List<TemplateItem> get(String recordType)
 {
  List<TemplateItem> l = byRecordType.get(recordType);
  return (l == null) ? new ArrayList<TemplateItem>() : l;
 }

 /** Notes that a loop has been written for its current relation. */
 public void setLoopEnded(Loop loop)
 {
  endedLoops.add(loop);
 }

 /**
  * True when every loop that reads the record type has ended, so its relations are no longer
  * needed.
  */
 public boolean isRecordTypeDone(String recordType)
 {
  for (TemplateItem item : get(recordType))
   if (item instanceof Loop && !endedLoops.contains(item))
    return false;
  return true;
 }

 /** Starts a new relation: no loop has ended yet. */
 public void clearEndedLoopFlagFromLoopInfoForClearingRelation()
 {
  endedLoops.clear();
 }

 /** True when some loop or field reads the record type. */
 public boolean isUsed(String recordType)
 {
  return byRecordType.containsKey(recordType);
 }
}
