/*
 * Handles the start of a JSON object by finding the template record for it and opening a relation
 * for it under the current relation. At top level the record is the body record; otherwise it is
 * the child of the last record named by the token. Objects with no matching record switch the
 * state to ignoring. For a root record, a JSONRelationHandler with no header yet is given the
 * current relation as its header.
 */
package com.norsalor.bridgegate.parser.json;

import com.google.common.base.Function;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.handler.json.JSONRelationHandler;
import com.norsalor.util.GeneralUtil;

public class JSONObjectProcessor implements JSONTokenProcessor
{

   @Override
   public JSONParserState process(JSONParserState state, BridgeGateJsonToken token) {
      if (state.isIgnore()) {
         state.ignore(token.getCurrentName().getOrElse(""));
         return state;
      }

      Option<Record> record = getRecordForToken(state, token);

      if (state.isRootElement(record)) {
         for (JSONRelationHandler handler : GeneralUtil.safeCast(state.getRelationHandler(), JSONRelationHandler.class)) {
            if (handler.headerOption.isNone()) {
               for (Relation current : state.getRelation()) {
                  JSONRelationHandler newHandler = handler.withHeaderRelation(current);

                  // Dropping the relation here makes buildRelation start a fresh top-level
                  // relation for the root record.
                  state = new JSONParserState(state, None.of(), state.getLastRecord(), newHandler);
               }
            }
         }
      } else if (record.isNone()) {
         // Ignoring starts, but the state still goes through buildRelation, which keeps the parent
         // as the current relation since no record was found.
         state.ignore(token.getCurrentName().getOrElse(""));
      }

      Option<Relation> relation = buildRelation(state.getRelation(), record);

      return new JSONParserState(state, relation);
   }

   private Option<Relation> buildRelation(Option<Relation> parentOption, Option<Record> record)
   {
      if (parentOption.isNone()) {
         return record.map(Functions.newRelation);
      } else {
         for (Relation parent : parentOption) {
            // Runs only when a record was found; the new child becomes the current relation.
            for (Relation child : record.map(Functions.newRelation)) {
               parent.addRelation(child);

               // link to parent
               child.setParentRelation(parent);
               child.setParentType(parent.getType());

               return Some.of(child);
            }

            return Some.of(parent);
         }

         // should never happen
         return None.of();
      }
   }

   private Option<Record> getRecordForToken(final JSONParserState state, final BridgeGateJsonToken token) {
      if (state.getLastRecord().isNone()) {
         // No last record means the token opens the outermost object.
         return Option.of(state.getTranslatorInfo().getBodyRecord());
      } else {
         Option<Record> childRecord = state.getLastRecord().flatMap(new Function<Record, Option<Record>>() {
            @Override
            public Option<Record> apply(Record input) {
               return state.getChildRecord(input, token.getCurrentName());
            }
         });

         return childRecord;
      }
   }
}
