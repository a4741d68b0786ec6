package com.norsalor.bridgegate.parser.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.norsalor.bridgegate.parser.BridgeGateParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The tokens of JSON data, read one at a time as they are asked for (objects, object ends and
 * scalar values; field names and array brackets only name what follows). A token inside an array
 * stands under the array's name, so each object of "LINE":[...] is a LINE. Data that is no valid
 * JSON ends the reading with a BridgeGateParseException.
 */
public class JSONTokens implements Iterable<BridgeGateJsonToken>
{
 private static final JsonFactory FACTORY = new JsonFactory();

 private final InputStream data;
 private final boolean inner;

 public JSONTokens(InputStream data)
 {
  this(data, false);
 }

 /** With inner, the tokens inside the outermost object (its own start and end left out). */
 public JSONTokens(InputStream data, boolean inner)
 {
  this.data = data;
  this.inner = inner;
 }

 @Override
 public Iterator<BridgeGateJsonToken> iterator()
 {
  final JsonParser parser;
  try
  {
   parser = FACTORY.createParser(data);
  }
  catch (IOException e)
  {
   throw new BridgeGateParseException(e.getMessage(), e);
  }
  return new Iterator<BridgeGateJsonToken>()
  {
   // the names of the open arrays and objects; an array's name stands for its elements
   private final Deque<String> arrays = new ArrayDeque<String>();
   // the depth of open objects, when the outermost object is left out
   private int depth;
   private BridgeGateJsonToken next = read();

   private BridgeGateJsonToken read()
   {
    try
    {
     JsonToken t;
     while ((t = parser.nextToken()) != null)
     {
      // an object or array just opened has its own context: its name is that of the enclosing one
      String name = (t == JsonToken.START_OBJECT || t == JsonToken.START_ARRAY)
        ? (parser.getParsingContext().getParent() == null ? null : nameOf(parser.getParsingContext().getParent()))
        : nameOf(parser.getParsingContext());
      switch (t)
      {
       case START_ARRAY:
        arrays.push((name == null) ? "" : name);
        break;
       case END_ARRAY:
        arrays.pop();
        break;
       case START_OBJECT:
        if (inner && depth++ == 0)
         break;
        return new BridgeGateJsonToken(t, emptyToNull(name), null);
       case END_OBJECT:
        if (inner && --depth == 0)
         break;
        return new BridgeGateJsonToken(t, emptyToNull(name), null);
       case FIELD_NAME:
        break;
       case VALUE_NULL:
        return new BridgeGateJsonToken(t, emptyToNull(name), null);
       default:
        return new BridgeGateJsonToken(t, emptyToNull(name), parser.getText());
      }
     }
     parser.close();
     return null;
    }
    catch (IOException e)
    {
     throw new BridgeGateParseException(e.getMessage(), e);
    }
   }

   private String nameOf(com.fasterxml.jackson.core.JsonStreamContext context)
   {
    return context.inArray() ? arrays.peek() : context.getCurrentName();
   }

   @Override
   public boolean hasNext()
   {
    return next != null;
   }

   @Override
   public BridgeGateJsonToken next()
   {
    if (next == null)
     throw new NoSuchElementException();
    BridgeGateJsonToken ret = next;
    next = read();
    return ret;
   }
  };
 }

 private static String emptyToNull(String name)
 {
  return (name == null || name.length() == 0) ? null : name;
 }
}
