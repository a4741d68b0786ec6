package com.norsalor.bridgegate.parser.json;

import com.fasterxml.jackson.core.JsonToken;
import com.norsalor.bridgegate.data.Option;

/**
 * One token of JSON data: its kind, the name it stands under (the field name of a value or object;
 * inside an array the array's name) and, for a scalar, its text (null for a JSON null).
 */
public class BridgeGateJsonToken
{
 private final JsonToken kind;
 private final Option<String> currentName;
 private final String value;

 public BridgeGateJsonToken(JsonToken kind, String currentName, String value)
 {
  this.kind = kind;
  this.currentName = Option.of(currentName);
  this.value = value;
 }

 public JsonToken getKind()
 {
  return kind;
 }

 public Option<String> getCurrentName()
 {
  return currentName;
 }

 public String getValue()
 {
  return value;
 }
}
