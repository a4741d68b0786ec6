package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.List;

/**
 * One find/replace or strip rule of a global substitution or stripping list, as the Workbench's
 * test screens send it and DataFormatUtil.replace applies it.
 * <p>
 * A list is written as rules, each ended by RULE_END. A rule is an optional type marker
 * (TYPE_MARK, the type, TYPE_MARK; without it the rule is VERBATIM), the text to find, and for a
 * replacement WITH_SEPARATOR and the text to put in its place. A rule without a replacement is a
 * strip: what it finds is removed. The last rule may leave out RULE_END.
 */
public class Replace
{
 public static final String VERBATIM = "VERBATIM";
 public static final String REGEX = "REGEX";
 public static final String XPATH = "XPATH";
 public static final String JSONPATH = "JSONPATH";

 public static final String RULE_END = "\u001e";
 public static final String WITH_SEPARATOR = "\u001f";
 public static final String TYPE_MARK = "\u001d";

 private final String type;
 private final String find;
 private final String with;

 public Replace(String type, String find, String with)
 {
  this.type = type;
  this.find = find;
  this.with = with;
 }

 public String getType()
 {
  return type;
 }

 public String getFind()
 {
  return find;
 }

 /** The replacement text; null for a strip. */
 public String getWith()
 {
  return with;
 }

 public boolean isStrip()
 {
  return with == null;
 }

 /** The rules written in the string (see the class comment); empty rules are skipped. */
 public static List<Replace> getReplaceListFromString(String rules)
 {
  List<Replace> list = new ArrayList<Replace>();
  if (rules == null)
  {
   return list;
  }
  for (String rule : rules.split(RULE_END, -1))
  {
   if (rule.isEmpty())
   {
    continue;
   }
   String type = VERBATIM;
   if (rule.startsWith(TYPE_MARK))
   {
    int end = rule.indexOf(TYPE_MARK, TYPE_MARK.length());
    if (end > 0)
    {
     type = rule.substring(TYPE_MARK.length(), end).trim().toUpperCase();
     rule = rule.substring(end + TYPE_MARK.length());
    }
   }
   int sep = rule.indexOf(WITH_SEPARATOR);
   String find = (sep < 0) ? rule : rule.substring(0, sep);
   String with = (sep < 0) ? null : rule.substring(sep + WITH_SEPARATOR.length());
   if (!find.isEmpty())
   {
    list.add(new Replace(type, find, with));
   }
  }
  return list;
 }
}
