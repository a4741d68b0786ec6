package com.norsalor.bridgegate;

import java.util.Map;

/**
 * Turns inbound data into relations with an inbound template: it holds the template (header and
 * body, as TranslatorInfo) and the inbound side of the translate step.
 */
public class Translator
{
 private final InboundTemplate inTemplate;
 private final TranslatorInfo translatorInfo;
 private final DataValidator dataValidator = new DataValidator();
 private boolean checkCondTemplates;

 public Translator(InboundTemplate inTemplate, TranslatorInfo translatorInfo)
 {
  this.inTemplate = (inTemplate == null) ? new InboundTemplate() : inTemplate;
  this.translatorInfo = translatorInfo;
 }

 /** A translator for a template read into a header and a body record. */
 public Translator(Map templateHeader, Record body)
 {
  this(new InboundTemplate(), new TranslatorInfo(templateHeader, body));
 }

 public InboundTemplate getInTemplate()
 {
  return inTemplate;
 }

 public TranslatorInfo getTranslatorInfo()
 {
  return translatorInfo;
 }

 /** The validator of the relations read with this translator. */
 public DataValidator getDataValidator()
 {
  return dataValidator;
 }

 /** True for an X12 template: FILETYPE EDI (or X12) whose version is no EDIFACT one. */
 public boolean isEDIX12()
 {
  Object type = translatorInfo.getTemplateHeader().get("FILETYPE");
  Object version = translatorInfo.getTemplateHeader().get("FILETYPE_VERSION");
  return ("EDI".equals(type) || "X12".equals(type)) && (version == null || !version.toString().toUpperCase().startsWith("D"));
 }

 /** Whether the conditional templates are to be checked again before the next relation is written. */
 public boolean isCheckCondTemplates()
 {
  return checkCondTemplates;
 }

 public void setCheckCondTemplates(boolean checkCondTemplates)
 {
  this.checkCondTemplates = checkCondTemplates;
 }
}
