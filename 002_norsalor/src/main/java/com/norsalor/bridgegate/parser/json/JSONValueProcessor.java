/*
 * Stores the value of one JSON token in the relation the parser is building. Unless the state
 * ignores input, each Field template matching the token's name is formatted by the subclass's
 * formatter and kept in the relation's map, or in a new child relation when the field repeats. The
 * result is a new state holding that relation, or none if the state had none.
 */
package com.norsalor.bridgegate.parser.json;

import com.google.common.base.Function;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.function.Function0;

public abstract class JSONValueProcessor implements JSONTokenProcessor {
	protected abstract DataFormatter createDataFormatter(JSONParserState state,Field item);
	public JSONParserState process(final JSONParserState state, final BridgeGateJsonToken token ) {
		// Ignored input leaves the same state object in place.
		if( state.isIgnore()) return state;
		
		return new JSONParserState(state,state.getRelation().some(new Function<Relation, Option<Relation> >() {
			public Option<Relation> apply(final Relation input) {
				
				com.norsalor.bridgegate.Record rec = input.getParsedRelationRecord();
				for( String name : token.getCurrentName()) { 
					for( TemplateItem child: state.child(rec, name)) {
						if( child != null && child instanceof Field) {
							Field f = (Field)child;
							Object value = createDataFormatter(state, f).format(token.getValue(), (Field)child).getValue();
							
							// Null formatted values are skipped, so no null entry is written.
							if( value != null) { 
								// Each repeating value gets its own child relation, typed and
								// keyed by the map name and linked to its parent, so repeats are
								// kept rather than overwritten.
								if( f.isRepeatingField() ){
									
									Relation fieldRelation = new Relation();
									fieldRelation.setType(f.getMapName());
									fieldRelation.getRelationMap().put(f.getMapName() ,value);
									fieldRelation.setParentRelation(input);
									fieldRelation.setParentType(input.getType());
									input.addRelation(fieldRelation);
								}else { // Just add to relation
									input.getRelationMap().put(f.getMapName() ,value);
								}
							}
						}   
					}
				}
				return Some.of(input);
			}
		}).none(new Function0<Option<Relation>>() {
			public Option<Relation> apply() {
				return None.of();
			}
		}));	
	}
}
