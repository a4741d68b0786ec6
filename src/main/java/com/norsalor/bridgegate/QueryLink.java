package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A link between the query of a database record and a field of its parent record, kept as the
 * attributes the template gives it.
 */
public class QueryLink implements Serializable
{
 private static final long serialVersionUID = 1L;
 private final HashMap attribs;

 public QueryLink(HashMap attribs)
 {
  this.attribs = (attribs == null) ? new HashMap() : attribs;
 }

 public HashMap getAttribs()
 {
  return attribs;
 }
}
