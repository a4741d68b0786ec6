/*
 * Parses XML from a file, a reader or a string into a DOM Document that is not namespace aware,
 * building a new DocumentBuilder on each call so that no builder is shared between callers.
 */
package com.norsalor.bridgegate.xml;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads XML into a DOM document; a DOCTYPE is accepted, but no DTD or external entity is fetched.
 */
public class DOM
{
 private DOM()
 {
 }

 private static DocumentBuilder builder() throws Exception
 {
  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  // With these three features off, a document with a DOCTYPE still parses, but neither its
  // external DTD nor any external entity is loaded.
  dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  dbf.setNamespaceAware(false);
  return dbf.newDocumentBuilder();
 }

 public static Document parse(File file) throws Exception
 {
  return builder().parse(file);
 }

 public static Document parse(Reader reader) throws Exception
 {
  return builder().parse(new InputSource(reader));
 }

 public static Document parseXML(String xml) throws Exception
 {
  // Goes through parse(Reader), so a string gets the same parser settings as a file.
  return parse(new StringReader(xml));
 }
}
