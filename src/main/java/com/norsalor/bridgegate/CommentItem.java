package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A comment placed among the fields of a template; it keeps its template attributes and writes
 * no data.
 */
public class CommentItem extends TemplateItem implements Serializable
{
 private static final long serialVersionUID = 1L;
 private final HashMap templateAttribs;

 public CommentItem(HashMap templateAttribs)
 {
  this.templateAttribs = (templateAttribs == null) ? new HashMap() : templateAttribs;
 }

 public HashMap getTemplateAttribs()
 {
  return templateAttribs;
 }

 /** The comment text (COMMENT). */
 public String getComment()
 {
  return (String) templateAttribs.get("COMMENT");
 }
}
