package com.norsalor.bridgegate.importUtils.dr.csv;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sample delimited data read for template building: the first record names the columns (a name
 * made a map name: upper case, other characters than letters and digits as _, a repeated name
 * numbered), the other records give each column's type (INTEGER when all its values are whole
 * numbers, FLOAT when all are numbers, else CHAR). Quoted values may hold the delimiter.
 */
final class CSVSample
{
 final List<String> names = new ArrayList<String>();
 final List<String> types = new ArrayList<String>();
 private final String fldDelim;
 private final String recDelim;

 CSVSample(InputStream csv, String fldDelim, String recDelim) throws IOException
 {
  this.fldDelim = fldDelim;
  this.recDelim = recDelim;
  String data = new String(csv.readAllBytes(), StandardCharsets.UTF_8);
  List<List<String>> rows = new ArrayList<List<String>>();
  for (String record : data.split(java.util.regex.Pattern.quote(recDelim), -1))
  {
   String r = record.replace("\r", "").replace("\n", "");
   if (r.trim().length() > 0)
    rows.add(split(r, fldDelim));
  }
  if (rows.isEmpty())
   throw new IOException("The sample data has no records");
  Set<String> used = new LinkedHashSet<String>();
  int n = 0;
  for (String column : rows.get(0))
  {
   n++;
   String name = column.trim().toUpperCase().replaceAll("[^A-Z0-9]", "_");
   if (name.length() == 0)
    name = "FIELD_" + n;
   String unique = name;
   for (int i = 2; used.contains(unique); i++)
    unique = name + "_" + i;
   used.add(unique);
   names.add(unique);
   types.add(type(rows, n - 1));
  }
 }

 private static String type(List<List<String>> rows, int column)
 {
  boolean any = false, whole = true, number = true;
  for (List<String> row : rows.subList(1, rows.size()))
  {
   if (column >= row.size() || row.get(column).trim().length() == 0)
    continue;
   String v = row.get(column).trim();
   any = true;
   whole &= v.matches("[-+]?\\d+");
   number &= v.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
  }
  return !any ? "CHAR" : whole ? "INTEGER" : number ? "FLOAT" : "CHAR";
 }

 private static List<String> split(String record, String delim)
 {
  List<String> ret = new ArrayList<String>();
  StringBuilder sb = new StringBuilder();
  boolean quoted = false;
  for (int i = 0; i < record.length(); i++)
  {
   char c = record.charAt(i);
   if (c == '"')
   {
    if (quoted && i + 1 < record.length() && record.charAt(i + 1) == '"')
    {
     sb.append('"');
     i++;
    }
    else
     quoted = !quoted;
   }
   else if (!quoted && record.startsWith(delim, i))
   {
    ret.add(sb.toString());
    sb.setLength(0);
    i += delim.length() - 1;
   }
   else
    sb.append(c);
  }
  ret.add(sb.toString());
  return ret;
 }
 /** The template header of delimited data of these delimiters (the record delimiter named LF, CRLF or CR when it is one). */
 HashMap<String,Object> header()
 {
  HashMap<String,Object> header = new HashMap<String,Object>();
  header.put("FILETYPE", "DELIMITED");
  header.put("DELIMITER", fldDelim);
  header.put("LINEDELIMITER", "\n".equals(recDelim) ? "LF" : "\r\n".equals(recDelim) ? "CRLF" : "\r".equals(recDelim) ? "CR" : recDelim);
  return header;
 }
}
