package com.norsalor.bridgegate.importUtils.dr.builder;

import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.sef.SEFDocRepAccessor;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * How the X12 template builders read a SEF description: the SEF file of a release in the document
 * repository, the nesting of a transaction set's segments and loops, and the references of a
 * definition.
 */
public final class SEFStructure
{
 private static final String[][] ENVELOPE = { { "ISA", "16" }, { "GS", "8" }, { "GE", "2" }, { "IEA", "2" } };

 /** Makes the template part of a segment under parent (the builder's record or loop). */
 public interface Segments<T>
 {
  T segment(String segId, String loopId, T parent, boolean repeating);
 }

 private SEFStructure()
 {
 }

 /** The SEF file of the release in the document repository folder that defines the set; files that cannot be read are logged as of logAs. */
 public static SEFDocRepAccessor findRepositorySEF(String releaseKey, String ediSet, Class<?> logAs) throws RepositoryException
 {
  String dir = DocRepFactory.getValidDocRepPath();
  if (dir != null)
  {
   List<Path> files;
   try (Stream<Path> s = Files.walk(Paths.get(dir)))
   {
    files = s.filter(p -> p.toString().toLowerCase().endsWith(".sef")).sorted().collect(Collectors.toList());
   }
   catch (IOException e)
   {
    throw new RepositoryException("The document repository folder " + dir + " cannot be read: " + e.getMessage(), e);
   }
   for (Path p : files)
   {
    try
    {
     SEFDocRepAccessor a = new SEFDocRepAccessor(p.toString());
     if (a.getRelease().equals(releaseKey) && a.getSetDefinition(ediSet) != null)
      return a;
    }
    catch (RepositoryException e)
    {
     Log.warn(logAs, e.getMessage());
    }
   }
  }
  throw new RepositoryException("No SEF file in the document repository defines transaction set " + ediSet + " of release " + releaseKey);
 }

 /**
  * Reads segment references and loops from pos until the end of the enclosing loop: the first
  * segment goes under parent and holds the rest; gives that first segment.
  */
 public static <T> T level(String def, int[] pos, T parent, String loopId, boolean repeating, Segments<T> segments)
 {
  T head = null;
  while (pos[0] < def.length())
  {
   char c = def.charAt(pos[0]);
   if (c == '}')
   {
    pos[0]++;
    break;
   }
   if (c == '[')
   {
    int end = def.indexOf(']', pos[0]);
    String[] ref = def.substring(pos[0] + 1, end).split(",", -1);
    pos[0] = end + 1;
    String segId = id(ref[0]);
    boolean rep = ref.length > 2 && repeats(ref[2]);
    if (head == null)
     head = segments.segment(segId, loopId, parent, repeating || rep);
    else
     segments.segment(segId, null, head, rep);
   }
   else if (c == '{')
   {
    int start = pos[0] + 1;
    int i = start;
    while (i < def.length() && def.charAt(i) != '[' && def.charAt(i) != '{')
     i++;
    String[] header = def.substring(start, i).split(":", -1);
    pos[0] = i;
    String id = header[0].trim();
    boolean rep = header.length > 1 && repeats(header[1]);
    level(def, pos, (head == null) ? parent : head, id.length() > 0 ? id : null, rep, segments);
   }
   else
    pos[0]++;
  }
  return head;
 }

 /** Whether a SEF maximum use lets the loop or segment occur more than once (">1" or a number above 1). */
 public static boolean repeats(String max)
 {
  String m = max.trim();
  if (m.startsWith(">"))
   return true;
  try
  {
   return m.length() > 0 && Integer.parseInt(m) > 1;
  }
  catch (NumberFormatException e)
  {
   return false;
  }
 }

 /** The id in a SEF reference: without its mask prefix (. ! $ - &) and ordinal or position. */
 public static String id(String ref)
 {
  int b = 0;
  while (b < ref.length() && !Character.isLetterOrDigit(ref.charAt(b)))
   b++;
  int e = b;
  while (e < ref.length() && Character.isLetterOrDigit(ref.charAt(e)))
   e++;
  return ref.substring(b, e);
 }

 /** How many elements an envelope segment (ISA, GS, GE, IEA) has; 0 for another segment. */
 public static int envelopeElements(String segId)
 {
  int count = 0;
  for (String[] env : ENVELOPE)
   if (env[0].equals(segId))
    count = Integer.parseInt(env[1]);
  return count;
 }

 /** The bracketed references of a definition, in order (those in repeat groups included). */
 public static List<String> references(String def)
 {
  List<String> ret = new ArrayList<String>();
  int i = def.indexOf('[');
  while (i > -1)
  {
   int end = def.indexOf(']', i);
   if (end < 0)
    break;
   ret.add(def.substring(i + 1, end));
   i = def.indexOf('[', end);
  }
  return ret;
 }
}
