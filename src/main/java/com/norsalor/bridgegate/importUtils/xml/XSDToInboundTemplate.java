package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.InboundTemplateMaintenance;

import java.io.Reader;
import java.util.Collection;

/**
 * Builds an XML inbound template from an XML schema (XSD): the structure of one of its global
 * elements, which are the possible roots.
 */
public class XSDToInboundTemplate
{
 private final XMLSchema schema;

 /** Reads the schema file at the path. */
 public XSDToInboundTemplate(String xsdPath) throws Exception
 {
  schema = new XMLSchema(xsdPath);
 }

 public XSDToInboundTemplate(Reader xsd) throws Exception
 {
  schema = new XMLSchema(xsd);
 }

 /** The names of the schema's global elements, in the order declared. */
 public Collection getPossibleRootNames()
 {
  return schema.getRootNames();
 }

 public InboundTemplateMaintenance createTemplate(String rootElementName) throws Exception
 {
  return XMLTemplates.inbound(schema.structure(rootElementName));
 }
}
