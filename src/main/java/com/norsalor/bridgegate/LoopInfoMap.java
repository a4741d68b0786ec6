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

 /** True when some loop or field reads the record type. */
 public boolean isUsed(String recordType)
 {
  return byRecordType.containsKey(recordType);
 }
}
