package com.norsalor.bridgegate.fieldtypes;

import com.norsalor.bridgegate.localization.LocalizedText;

/**
 * The types a template field can have, and their names as the user sees them.
 */
public class FieldType
{
 /** The field types, in the order the GUI lists them. */
 public static final String[] FIELD_TYPES = {"ALPHA", "CHAR", "INTEGER", "FLOAT", "DATE", "PACKED_INT", "ZONED_INT", "CONSTANT"};

 private FieldType()
 {
 }

 public static String[] getLocalizedFieldTypes()
 {
  String[] ret = new String[FIELD_TYPES.length];
  for (int i = 0; i < FIELD_TYPES.length; i++)
   ret[i] = LocalizedText.getLocalizedString(FIELD_TYPES[i]);
  return ret;
 }

 /** The user's name of a field type; an unknown type is returned as it is. */
 public static String getLocalizedTypeFromFieldType(String fieldType)
 {
  for (String t : FIELD_TYPES)
   if (t.equals(fieldType))
    return LocalizedText.getLocalizedString(t);
  return fieldType;
 }

 /** The field type of a name from getLocalizedFieldTypes; an unknown name is returned as it is. */
 public static String getFieldTypeFromLocalizedType(String localized)
 {
  for (String t : FIELD_TYPES)
   if (LocalizedText.getLocalizedString(t).equals(localized))
    return t;
  return localized;
 }
}
