/*
 * Stores a scalar JSON value in the current relation. The token's name picks a child of the
 * relation's record, and if that child is a Field the value is formatted by the subclass's
 * DataFormatter. Values that format to null are dropped. While ignoring, the state is returned as
 * is, and with no current relation none is created.
 */
package com.norsalor.bridgegate.parser.json;

import com.google.common.base.Function;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.function.Function0;

public abstract class JSONValueProcessor implements JSONTokenProcessor
{
   /**
    * Subclasses choose the formatter for each value, given the state and the target field.
    */
   protected abstract DataFormatter createDataFormatter(JSONParserState state, Field field);

   @Override
   public JSONParserState process(final JSONParserState state, final BridgeGateJsonToken token) {
      if (state.isIgnore()) {
         return state;
      }

      return new JSONParserState(
            state,
            state.getRelation().some(new Function<Relation, Option<Relation>>() {
               @Override
               public Option<Relation> apply(Relation input)
               {
                  Record rec = input.getParsedRelationRecord();

                  for (String name : token.getCurrentName()) {
                     for (TemplateItem child : state.child(rec, name)) {
                        if (child != null) {
                           if (child instanceof Field) {
                              Field f = (Field)child;

                              Object value =
                                    createDataFormatter(state, f)
                                          .format(token.getValue(), (Field)child)
                                          .getValue();

                              if (value != null) {

                                 // Repeating fields become child relations of their own
                                 if (f.isRepeatingField()) {
                                    // Each value of a repeating field gets its own child relation,
                                    // typed by the field's map name and holding only that one
                                    // entry, so repeated values do not overwrite each other.
                                    Relation fieldRelation = new Relation();

                                    fieldRelation.setType(f.getMapName());
                                    fieldRelation.getRelationMap().put(f.getMapName(), value);
                                    fieldRelation.setParentRelation(input);
                                    fieldRelation.setParentType(input.getType());

                                    input.addRelation(fieldRelation);

                                 } else {
                                    // A plain field is keyed by its map name, so a second value
                                    // with the same name replaces the first.
                                    input.getRelationMap().put(f.getMapName(), value);
                                 }
                              }
                           }
                        }
                     }
                  }
                  // The current relation stays current; values never change nesting depth.
                  return Some.of(input);
               }
            }).none(new Function0<Option<Relation>>() {
               @Override
               public Option<Relation> apply() {
                  return None.of();
               }
            })
      );

   }
}
