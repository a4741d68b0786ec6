package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A clause of a database record's query (TYPE such as WHERE, its SQL text, and the fields that
 * give its IN arguments).
 */
public class Clause implements Serializable
{
 private static final long serialVersionUID = 1L;
 private final String type;
 private final String value;
 private final ArrayList fieldList = new ArrayList();

 public Clause(String type, String value)
 {
  this.type = type;
  this.value = value;
 }

 public String getType() { return type; }
 public String getValue() { return value; }
 public ArrayList getFieldList() { return fieldList; }

 @Override
 public String toString()
 {
  return type + " " + value;
 }
}
