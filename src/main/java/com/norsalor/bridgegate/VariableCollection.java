package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Variables of an outbound template that collect values into lists (VARIABLE_COLLECTION).
 */
public class VariableCollection extends VariableList
{
 private static final long serialVersionUID = 1L;

 public VariableCollection()
 {
  super();
  setIsVariableCollection(true);
 }

 /** The fields that feed the variables, in order. */
 public List<Field> getFieldListFromVariables()
 {
  List<Field> ret = new ArrayList<Field>();
  for (Variable v : this)
   ret.add(v.getField());
  return ret;
 }
}
