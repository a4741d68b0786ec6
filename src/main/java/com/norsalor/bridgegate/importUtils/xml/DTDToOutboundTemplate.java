package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.OutboundTemplateMaintenance;

import java.io.Reader;

/**
 * Builds an XML outbound template from a DTD: the structure of the chosen root element.
 */
public class DTDToOutboundTemplate
{
 private final DTDStructure dtd;

 public DTDToOutboundTemplate(Reader dtdReader) throws Exception
 {
  dtd = new DTDStructure(dtdReader);
 }

 public OutboundTemplateMaintenance createTemplate(String rootElementName) throws Exception
 {
  return XMLTemplates.outbound(dtd.structure(rootElementName));
 }
}
