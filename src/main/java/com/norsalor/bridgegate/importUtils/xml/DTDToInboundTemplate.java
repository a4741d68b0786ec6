package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.InboundTemplateMaintenance;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Builds an XML inbound template from a DTD: the structure of the chosen root element.
 */
public class DTDToInboundTemplate
{
 private final DTDStructure dtd;

 /** Reads the DTD file at the path. */
 public DTDToInboundTemplate(String dtdPath) throws Exception
 {
  this(new InputStreamReader(new FileInputStream(dtdPath), StandardCharsets.UTF_8));
 }

 public DTDToInboundTemplate(Reader dtdReader) throws Exception
 {
  dtd = new DTDStructure(dtdReader);
 }

 public InboundTemplateMaintenance createTemplate(String rootElementName) throws Exception
 {
  return XMLTemplates.inbound(dtd.structure(rootElementName));
 }
}
