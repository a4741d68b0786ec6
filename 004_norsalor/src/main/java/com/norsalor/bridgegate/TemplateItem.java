/*
 * Abstract base for one item of a template: it holds the item's name, a repetition index, a
 * structure index, an auto-correction flag, and links to its owning Template and enclosing Loop.
 * getParentLoop never returns null, because it creates a marked placeholder loop when none has
 * been set.
 */
package com.norsalor.bridgegate;

public abstract class TemplateItem
{
 private String mapRepetitionIndex;
 public long structureIndex = 0;
 private String name = "";
 private boolean autoCorrectedMapping;
 private Loop parentLoop = null;
 private Template parentTemplate;

 /**
  * @return the mapRepetitionIndex
  */
 public String getMapRepetitionIndex()
 {
  return mapRepetitionIndex;
 }

 /**
  * @param string the mapRepetitionIndex to set
  */
 public void setMapRepetitionIndex(String string)
 {
  this.mapRepetitionIndex = string;
 }

 public String getName()
 {
  // The default is "", so "UNNAMED" appears only after setName(null).
  if (name==null) return "UNNAMED";
  return name;
 }

 public void setName(String name)
 {
  this.name = name;
 }

 public Template getParentTemplate()
 {
  return parentTemplate;
 }

 public void setParentTemplate(Template parentTemplate)
 {
  this.parentTemplate = parentTemplate;
 }
 
 public com.norsalor.bridgegate.Loop getParentLoop()
 {
  // The placeholder is created once and cached with setNullLoop(true), so later calls return the
  // same loop until setParentLoop replaces it.
  if (parentLoop == null)
  {
   parentLoop = new Loop();
   parentLoop.setNullLoop(true);
  }
  return parentLoop;
 }

 public void setParentLoop(com.norsalor.bridgegate.Loop loop)
 {
  this.parentLoop = loop;
 }

 public boolean isAutoCorrectedMapping()
 {
  return autoCorrectedMapping;
 }

 /**
  * autoCorrectedMapping means that the object has had its data type elements
  * auto corrected.
  * @param autoCorrectedMapping
  */
 public void setAutoCorrectedMapping(boolean autoCorrectedMapping)
 {
  this.autoCorrectedMapping = autoCorrectedMapping;
 }
 
}
