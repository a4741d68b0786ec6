package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.SaxToRelHandler;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Reads XML data with an XML inbound template (SaxToRelHandler): the relation of the document's
 * root element, with the relations of the elements below it. The data is read as the characters
 * given (an encoding the XML declaration names is not applied again).
 */
public class XMLParser extends Parser
{
 @Override
 public Relation parse(Reader data) throws BridgeGateParseException
 {
  if (getTranslatorInfo() == null)
   throw new BridgeGateParseException(LocalizedText.encodeKey("ERR_NO_INBOUND_TEMPLATE"));
  try
  {
   SAXParserFactory f = SAXParserFactory.newInstance();
   f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
   SaxToRelHandler handler = new SaxToRelHandler(getTranslatorInfo());
   f.newSAXParser().parse(new InputSource(data), handler);
   return handler.getTop();
  }
  catch (Exception e)
  {
   throw new BridgeGateParseException(e.getMessage(), e);
  }
 }

 /** Reads one XML element (the text oRecord) of the record into its relation. */
 @Override
 protected void parseRecord(Record record, Object oRecord, Relation relation) throws BridgeGateParseException
 {
  relation.getRelationMap().putAll(parse(new StringReader(oRecord.toString())).getRelationMap());
 }
}
