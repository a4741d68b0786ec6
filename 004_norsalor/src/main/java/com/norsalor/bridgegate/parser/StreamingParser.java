/*
 * Drives a token-by-token parse by folding every token from initializeParser through processToken,
 * starting from the state initializeState returns. It then closes the relation handler and returns
 * the relation the final state holds.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.bridgegate.function.NullFunction;
import com.norsalor.util.CollectionUtil;

import java.io.InputStream;

public abstract class StreamingParser< A, B extends Iterable<A>, S extends ParserState>
{
   public abstract S initializeState();

   public abstract B initializeParser(InputStream data);

   public abstract S processToken(S state, A token);

   public Relation parse(InputStream data) {
      ParserState state = CollectionUtil.foldLeft(initializeState(), initializeParser(data), new Function2<S, A, S>() {
         @Override
         public S apply(S currentState, A token) {
            return StreamingParser.this.processToken(currentState, token);
         }
      });

      // Closing happens once, after the last token has been folded in.
      state.getRelationHandler().close();

      return state.getRelation().getOrElse(new NullFunction());
   }
}
