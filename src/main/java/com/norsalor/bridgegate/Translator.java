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
}
