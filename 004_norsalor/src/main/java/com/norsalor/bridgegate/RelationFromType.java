/*
 * Turns a type string into a new Relation that has just its type set.
 */
package com.norsalor.bridgegate;

import com.google.common.base.Function;

import java.util.Objects;

class RelationFromType implements Function<String, Relation> {

  @SuppressWarnings("unused")
  RelationFromType(final RootChainSupplier supplier) {
    // The supplier is only null-checked, never stored.
    Objects.requireNonNull(supplier);
  }

  @Override
  public Relation apply(String value) {
    Relation newRelation = new Relation();
    newRelation.setType(value);
    return newRelation;
  }
}
