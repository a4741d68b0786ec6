package com.norsalor.bridgegate.format;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared work of the standard formatters: the template settings and the error result.
 */
abstract class StandardFormatterBase implements DataFormatter
{
 protected final TranslatorInfo translatorInfo;

 protected StandardFormatterBase(TranslatorInfo translatorInfo)
 {
  this.translatorInfo = translatorInfo;
 }

 protected String header(String key)
 {
  Object o = (translatorInfo == null) ? null : translatorInfo.getTemplateHeader().get(key);
  return (o == null) ? null : o.toString();
 }

 protected static String attr(Field field, String key)
 {
  Object o = (field == null) ? null : field.getTemplateAttribs().get(key);
  return (o == null) ? null : o.toString();
 }

 /** The value kept as given, with an error naming the field and the value. */
 protected FormatResult error(String key, Object value, Field field)
 {
  List<String> errors = new ArrayList<String>();
  errors.add(LocalizedText.encodeKey(key) + " " + ((field == null) ? "" : field.getMapName()) + " [" + value + "]");
  return new FormatResult(value, errors);
 }

 protected static String text(Object value)
 {
  return (value == null) ? null : value.toString();
 }
}
