package com.norsalor.bridgegate.parser.json;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.format.StandardDateFormatter;
import com.norsalor.bridgegate.format.StandardFloatFormatter;
import com.norsalor.bridgegate.format.StandardIntegerFormatter;
import com.norsalor.bridgegate.format.StandardStringFormatter;
import com.norsalor.bridgegate.parser.Parser;

/**
 * Puts JSON values into their fields with the standard formatter of the field's type: INTEGER,
 * FLOAT, DATE (by its INBOUND_PATTERN), text for every other type; the value first as its field
 * takes it (Parser.prepareValue: TRIM, TRIMDATA, SUBSTRING), as the flat formats read it.
 */
public class JSONStandardValueProcessor extends JSONValueProcessor
{
 @Override
 protected DataFormatter createDataFormatter(JSONParserState state, Field field)
 {
  DataFormatter typed = typedFormatter(state, field);
  return (value, f) -> typed.format(Parser.prepareValue(f, (value == null) ? null : value.toString(), state.getTranslatorInfo()), f);
 }

 private static DataFormatter typedFormatter(JSONParserState state, Field field)
 {
  String type = field.getFieldType();
  if ("INTEGER".equals(type))
   return new StandardIntegerFormatter(state.getTranslatorInfo());
  if ("FLOAT".equals(type))
   return new StandardFloatFormatter(state.getTranslatorInfo());
  if ("DATE".equals(type))
   return new StandardDateFormatter(state.getTranslatorInfo());
  return new StandardStringFormatter(state.getTranslatorInfo());
 }
}
