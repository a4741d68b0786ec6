package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.OutboundTemplateMaintenance;

import java.io.InputStream;

/**
 * Builds an XML outbound template from a sample XML document: the structure below the chosen root
 * element, merged over all its occurrences.
 */
public class XMLToOutboundTemplate
{
 private final XMLSample sample;

 public XMLToOutboundTemplate(InputStream xml) throws Exception
 {
  sample = new XMLSample(xml);
 }

 /** The name of the sample's document element. */
 public String getRootName()
 {
  return sample.getRootName();
 }

 public OutboundTemplateMaintenance createTemplate(String rootElementName) throws Exception
 {
  return XMLTemplates.outbound(sample.structure(rootElementName));
 }
}
