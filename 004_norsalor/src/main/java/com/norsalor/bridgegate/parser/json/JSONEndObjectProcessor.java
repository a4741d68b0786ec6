/*
 * Handles the end of a JSON object by stepping back out one level. While ignoring, it only closes
 * the ignored object. Otherwise the current relation becomes its parent relation, and the last
 * record becomes its parent record. A relation with no parent is the finished root, which is
 * padded with empty relations and handed to the relation handler.
 */
package com.norsalor.bridgegate.parser.json;

import com.google.common.base.Function;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.util.RelationUtil;

public class JSONEndObjectProcessor implements JSONTokenProcessor
{
   @Override
   public JSONParserState process(final JSONParserState state, BridgeGateJsonToken token) {
      if (state.isIgnore()) {
         // finishIgnore acts on the state, which is returned as is.
         state.finishIgnore(token.getCurrentName().getOrElse(""));
         return state;
      } else {
         return new JSONParserState(
               state,
               state.getRelation().some(new Function<Relation, Option<Relation>>() {
                  @Override
                  public Option<Relation> apply(Relation input) {
                     if (input.getParentRelation() == null) {
                        Relation adjustedForRoot = RelationUtil.addEmptyRelationsToRoot(input);

                        state.getRelationHandler().apply(adjustedForRoot);

                        // Clearing the current relation lets the next object start a new root.
                        return None.of();
                     }
                     return Some.of(input.getParentRelation());
                  }
               }).none(new Function0<Option<Relation>>() {
                  @Override
                  public Option<Relation> apply() {
                     return None.of();
                  }
               }),
               state.getLastRecord().flatMap(Functions.getParentRecord),
               state.getRelationHandler()
         );
      }
   }
}
