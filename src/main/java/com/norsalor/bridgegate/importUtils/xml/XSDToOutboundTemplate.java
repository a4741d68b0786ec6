package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.OutboundTemplateMaintenance;

import java.io.Reader;
import java.util.Collection;

/**
 * Builds an XML outbound template from an XML schema (XSD): the structure of one of its global
 * elements, which are the possible roots.
 */
public class XSDToOutboundTemplate
{
 private final XMLSchema schema;

 /** Reads the schema file at the path. */
 public XSDToOutboundTemplate(String xsdPath) throws Exception
 {
  schema = new XMLSchema(xsdPath);
 }

 public XSDToOutboundTemplate(Reader xsd) throws Exception
 {
  schema = new XMLSchema(xsd);
 }

 /** The names of the schema's global elements, in the order declared. */
 public Collection getPossibleRootNames()
 {
  return schema.getRootNames();
 }

 public OutboundTemplateMaintenance createTemplate(String rootElementName) throws Exception
 {
  return XMLTemplates.outbound(schema.structure(rootElementName));
 }
}
