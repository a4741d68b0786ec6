/*
 * Supplies a chain of Relations, one fresh Relation per root-parent type of the handler in order,
 * ending with the held relation, which is returned.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.util.CollectionUtil;

import java.util.List;
import java.util.Objects;

class RootChainSupplier implements Function0<Relation> {
  final Relation relation;
  final SaxToRelHandler handler;

  RootChainSupplier(final SaxToRelHandler handler, final Relation relation) {

    this.relation = relation;
    Objects.requireNonNull(handler);
    this.handler = handler;
  }

  @Override
  public Relation apply() {
    // Parents are rebuilt on every call, while the same held relation is re-linked each time.
    List<Relation> rels = CollectionUtil.mapToMutable(this.handler.rootParents, new RelationFromType(this));
    // Appended last, so root parents [a, b] yield the chain a→b→relation.
    rels.add(this.relation);
    // links each relation as child of the previous one and returns the last in the chain
    return CollectionUtil.reduceLeft(rels, new Function2<Relation, Relation, Relation>() {
      @Override
      public Relation apply(Relation acc, Relation element) {
        element.setParentRelation(acc);
        element.setParentType(acc.getType());
        acc.addRelation(element);
        return element;
      }
    });
  }
}
