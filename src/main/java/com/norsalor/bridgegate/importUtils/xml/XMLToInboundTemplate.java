package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.InboundTemplateMaintenance;

import java.io.InputStream;

/**
 * Builds an XML inbound template from a sample XML document: the structure below the chosen root
 * element, merged over all its occurrences (an element found more than once under one parent
 * repeats).
 */
public class XMLToInboundTemplate
{
 private final XMLSample sample;

 public XMLToInboundTemplate(InputStream xml) throws Exception
 {
  sample = new XMLSample(xml);
 }

 /** The name of the sample's document element. */
 public String getRootName()
 {
  return sample.getRootName();
 }

 public InboundTemplateMaintenance createTemplate(String rootElementName) throws Exception
 {
  return XMLTemplates.inbound(sample.structure(rootElementName));
 }
}
