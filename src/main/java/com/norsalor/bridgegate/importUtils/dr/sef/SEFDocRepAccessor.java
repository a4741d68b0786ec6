package com.norsalor.bridgegate.importUtils.dr.sef;

import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIMessage;
import com.norsalor.bridgegate.util.UnicodeSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an EDI standard described in a SEF file (Standard Exchange Format): the sections .INI
 * (the standard and its release, e.g. X12-4010), .SETS (transaction sets: segment references
 * [SEG,req,max] and loops {LOOPID:max ...}), .SEGS (segments: element and composite references),
 * .COMS (composites), .ELMS (elements: type,min,max) and the .TEXT sections (names).
 */
public class SEFDocRepAccessor
{
 private String release = "";
 private final Map<String,String> sets = new LinkedHashMap<String,String>();
 private final Map<String,String> segments = new HashMap<String,String>();
 private final Map<String,String> composites = new HashMap<String,String>();
 private final Map<String,String> elements = new HashMap<String,String>();
 private final Map<String,String> setNames = new HashMap<String,String>();
 private final Map<String,String> segmentNames = new HashMap<String,String>();
 private final Map<String,String> elementNames = new HashMap<String,String>();

 /** Reads the SEF file at the path. */
 public SEFDocRepAccessor(String path) throws RepositoryException
 {
  try (BufferedReader br = UnicodeSupport.createBufferedReader(new File(path), "UTF-8"))
  {
   read(br);
  }
  catch (IOException e)
  {
   throw new RepositoryException("The SEF file " + path + " cannot be read: " + e.getMessage(), e);
  }
 }

 public SEFDocRepAccessor(BufferedReader reader) throws RepositoryException
 {
  try
  {
   read(reader);
  }
  catch (IOException e)
  {
   throw new RepositoryException("The SEF data cannot be read: " + e.getMessage(), e);
  }
 }

 /** The transaction sets of the SEF file at the path. */
 public static List<EDIMessage> loadSEFSets(String path) throws RepositoryException
 {
  return new SEFDocRepAccessor(path).getMessages();
 }

 /** The transaction sets of the SEF data. */
 public static List<EDIMessage> loadSEFSets(BufferedReader reader) throws RepositoryException
 {
  return new SEFDocRepAccessor(reader).getMessages();
 }

 private void read(BufferedReader br) throws IOException, RepositoryException
 {
  String section = "";
  String line;
  while ((line = br.readLine()) != null)
  {
   line = line.trim();
   if (line.length() == 0)
    continue;
   if (line.startsWith("."))
   {
    section = line.toUpperCase();
    continue;
   }
   if (section.equals(".INI"))
   {
    if (release.length() == 0)
    {
     String std = line.split(",", -1)[0];
     release = std.substring(std.indexOf('-') + 1);
    }
    continue;
   }
   int eq = line.indexOf('=');
   if (eq < 1)
    continue;
   String key = line.substring(0, eq).trim();
   String value = line.substring(eq + 1);
   switch (section)
   {
    case ".SETS": sets.put(key, value); break;
    case ".SEGS": segments.put(key, value); break;
    case ".COMS": composites.put(key, value); break;
    case ".ELMS": elements.put(key, value); break;
    case ".TEXT,SETS": setNames.put(key, value); break;
    case ".TEXT,SEGS": segmentNames.put(key, value); break;
    case ".TEXT,ELMS": elementNames.put(key, value); break;
    default:
   }
  }
  if (sets.isEmpty())
   throw new RepositoryException("The SEF data defines no transaction set");
 }

 /** The release of the standard (from .INI, e.g. 4010 for X12-4010). */
 public String getRelease()
 {
  return release;
 }

 /** The transaction sets, with their names where the SEF data has them. */
 public List<EDIMessage> getMessages()
 {
  List<EDIMessage> ret = new ArrayList<EDIMessage>();
  for (String id : sets.keySet())
   ret.add(new EDIMessage(release, id, setNames.containsKey(id) ? setNames.get(id) : ""));
  return ret;
 }

 /** The definition of a transaction set (its segment references and loops); null when undefined. */
 public String getSetDefinition(String setId)
 {
  return sets.get(setId);
 }

 /** The element references of a segment; null when undefined. */
 public String getSegmentDefinition(String segmentId)
 {
  return segments.get(segmentId);
 }

 /** The element references of a composite; null when it is no composite. */
 public String getCompositeDefinition(String compositeId)
 {
  return composites.get(compositeId);
 }

 /** The definition of an element: type,min,max; null when undefined. */
 public String getElementDefinition(String elementId)
 {
  return elements.get(elementId);
 }

 public String getSegmentName(String segmentId)
 {
  return segmentNames.get(segmentId);
 }

 public String getElementName(String elementId)
 {
  return elementNames.get(elementId);
 }
}
