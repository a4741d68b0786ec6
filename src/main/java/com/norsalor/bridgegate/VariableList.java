package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The variables set at one place of an outbound template or by one variable workflow item, in
 * order.
 */
public class VariableList extends TemplateItem implements Serializable, Iterable<Variable>
{
 private static final long serialVersionUID = 1L;
 private final ArrayList<Variable> variables = new ArrayList<Variable>();
 private String description;
 private boolean variableCollection;

 public VariableList()
 {
  super();
 }

 public void add(Variable v) { variables.add(v); }
 public Variable get(int i) { return variables.get(i); }
 public int size() { return variables.size(); }
 public boolean isEmpty() { return variables.isEmpty(); }

 @Override
 public Iterator<Variable> iterator() { return variables.iterator(); }

 public String getDescription() { return description; }
 public void setDescription(String description) { this.description = description; }

 public boolean isVariableCollection() { return variableCollection; }
 public void setIsVariableCollection(boolean b) { this.variableCollection = b; }

 /** A copy with a list of its own that holds the same variables. */
 @Override
 public Object clone()
 {
  VariableList copy = new VariableList();
  copy.variables.addAll(variables);
  copy.description = description;
  copy.variableCollection = variableCollection;
  copy.setName(getName());
  copy.setMapRepetitionIndex(getMapRepetitionIndex());
  copy.setParentTemplate(getParentTemplate());
  return copy;
 }
}
