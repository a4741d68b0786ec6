package com.norsalor.bridgegate.format;

import java.util.ArrayList;
import java.util.List;

/**
 * A formatted value with the errors met while formatting it; on an error the value is the input
 * as given.
 */
public class FormatResult
{
 private final Object value;
 private final List<String> errors;

 public FormatResult(Object value)
 {
  this(value, new ArrayList<String>());
 }

 public FormatResult(Object value, List<String> errors)
 {
  this.value = value;
  this.errors = errors;
 }

 public Object getValue()
 {
  return value;
 }

 public List<String> getErrors()
 {
  return errors;
 }

 public boolean hasErrors()
 {
  return !errors.isEmpty();
 }
}
