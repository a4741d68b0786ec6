package com.norsalor.bridgegate.importUtils.dr.builder;

import java.util.ArrayList;
import java.util.List;

/**
 * What a template builder reports of its run: errors (then there is no template), warnings (parts
 * left out) and whether the template was created.
 */
public final class TemplateBuildReport
{
 public final List<String> errors = new ArrayList<String>();
 public final List<String> warnings = new ArrayList<String>();
 private boolean templateCreated;

 /** Ends the build: the template is created, unless it was to be saved and could not be (an error). */
 public void finish(boolean saved, String xmlFileName)
 {
  if (!saved)
  {
   errors.add("The template " + xmlFileName + " cannot be saved");
   return;
  }
  templateCreated = true;
 }

 public boolean isTemplateCreated()
 {
  return templateCreated;
 }
}
