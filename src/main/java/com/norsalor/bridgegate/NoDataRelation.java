package com.norsalor.bridgegate;

/**
 * Stands in a relation map for a field group or child record that the data did not have.
 */
public class NoDataRelation extends Relation
{
 private static final long serialVersionUID = 1L;
}
