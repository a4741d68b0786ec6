package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An edit rule of a field or record, kept as the attributes the template gives it
 * (TYPE, VALUE, ...).
 */
public class EditRule implements Serializable
{
 private static final long serialVersionUID = 1L;
 private final HashMap attribMap;

 public EditRule(HashMap attribMap)
 {
  this.attribMap = (attribMap == null) ? new HashMap() : attribMap;
 }

 public HashMap getAttribMap()
 {
  return attribMap;
 }

 public String getType()
 {
  return (String) attribMap.get("TYPE");
 }

 @Override
 public String toString()
 {
  return String.valueOf(attribMap);
 }
}
