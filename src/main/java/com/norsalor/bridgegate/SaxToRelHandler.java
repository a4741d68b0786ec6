package com.norsalor.bridgegate;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import com.norsalor.bridgegate.parser.Parser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML data with an XML inbound template into relations: an element named like a template
 * record (its TYPE or ELEMENT_NAME) becomes a relation of that record under the relation of the
 * enclosing element; an element named like a field of the current record gives that field's value,
 * and so do attributes named by a field's ATTRIBUTE_NAME; each value as its field takes it
 * (Parser.prepareValue: TRIM, TRIMDATA, SUBSTRING) and typed by its FIELDTYPE (Parser.typed), as
 * the flat formats store it. When the document's root element is a record nested in the template,
 * empty relations of its parent records are put above it (rootParents, built by RootChainSupplier).
 */
public class SaxToRelHandler extends DefaultHandler
{
 /** The record types above the root element's record, outermost first. */
 final List<String> rootParents = new ArrayList<String>();

 private final TranslatorInfo translatorInfo;
 private final Deque<Relation> relations = new ArrayDeque<Relation>();
 private final Deque<Object> open = new ArrayDeque<Object>();
 private final StringBuilder text = new StringBuilder();
 private Relation top;

 public SaxToRelHandler(TranslatorInfo translatorInfo)
 {
  this.translatorInfo = translatorInfo;
 }

 /** Reads the XML data into a relation tree and gives its top relation. */
 public static Relation parse(InputStream data, TranslatorInfo translatorInfo) throws Exception
 {
  SAXParserFactory f = SAXParserFactory.newInstance();
  f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
  SaxToRelHandler handler = new SaxToRelHandler(translatorInfo);
  f.newSAXParser().parse(data, handler);
  return handler.getTop();
 }

 public Relation getTop()
 {
  return top;
 }

 private static String local(String qName)
 {
  int i = qName.indexOf(':');
  return (i > -1) ? qName.substring(i + 1) : qName;
 }

 private static boolean names(Record r, String name)
 {
  return name.equals(r.getRecordType()) || name.equals(r.getAttribs().get("ELEMENT_NAME"));
 }

 private Record findDeep(Record parent, String name)
 {
  for (Record r : parent.getRecordList())
  {
   if (r instanceof FieldGroup)
    continue;
   if (names(r, name))
    return r;
   Record found = findDeep(r, name);
   if (found != null)
    return found;
  }
  return null;
 }

 @Override
 public void startElement(String uri, String localName, String qName, Attributes attributes)
 {
  String name = local(qName);
  text.setLength(0);
  Relation current = relations.peek();
  Record record = null;
  if (current == null)
   record = findDeep(translatorInfo.getBodyRecord(), name);
  else if (current.getParsedRelationRecord() != null)
  {
   for (Record r : current.getParsedRelationRecord().getRecordList())
    if (!(r instanceof FieldGroup) && names(r, name))
     record = r;
  }
  if (record != null)
  {
   Relation rel = new Relation();
   rel.setType(record.getRecordType());
   rel.setParsedRelationRecord(record);
   if (current == null)
   {
    for (Record p = record.getParentRecord(); p != null && p.getRecordType() != null && !"NONE".equals(p.getRecordType()); p = p.getParentRecord())
     rootParents.add(0, p.getRecordType());
    if (rootParents.isEmpty())
     top = rel;
    else
    {
     new RootChainSupplier(this, rel).apply();
     Relation t = rel;
     while (t.getParentRelation() != null)
      t = t.getParentRelation();
     top = t;
    }
   }
   else
   {
    rel.setParentType(current.getType());
    current.addRelation(rel);
   }
   for (TemplateItem item : record.getFieldList())
   {
    if (item instanceof Field && ((Field) item).getAttribName() != null)
    {
     String v = attributes.getValue(((Field) item).getAttribName());
     // the template builders name an attribute by its local name (b:id is id), as elements
     for (int i = 0; v == null && i < attributes.getLength(); i++)
      if (((Field) item).getAttribName().equals(local(attributes.getQName(i))))
       v = attributes.getValue(i);
     if (v != null)
      rel.put(((Field) item).getMapName(), Parser.typed((Field) item, Parser.prepareValue((Field) item, v, translatorInfo), translatorInfo, "Element " + name));
    }
   }
   relations.push(rel);
   open.push(rel);
  }
  else
   open.push(name);
 }

 @Override
 public void characters(char[] ch, int start, int length)
 {
  text.append(ch, start, length);
 }

 @Override
 public void endElement(String uri, String localName, String qName)
 {
  Object o = open.pop();
  String value = text.toString().trim();
  text.setLength(0);
  if (o instanceof Relation)
  {
   Relation rel = relations.pop();
   Field own = rel.getParsedRelationRecord().getField();
   if (own != null && value.length() > 0)
    rel.put((own.getMapName() != null) ? own.getMapName() : rel.getType(), Parser.typed(own, Parser.prepareValue(own, value, translatorInfo), translatorInfo, "Element " + qName));
   return;
  }
  Relation current = relations.peek();
  if (current == null || current.getParsedRelationRecord() == null)
   return;
  Field f = current.getParsedRelationRecord().getFieldByMapName((String) o);
  if (f == null)
  {
   for (TemplateItem item : current.getParsedRelationRecord().getFieldList())
    if (item instanceof Field && o.equals(((Field) item).getElementName()))
     f = (Field) item;
  }
  if (f != null)
   value = Parser.prepareValue(f, value, translatorInfo);
  if (f != null && f.isRepeatingField())
  {
   // each value of a repeating element is a relation of the field, as the JSON parser gives them
   Relation each = new Relation();
   each.setType(f.getMapName());
   each.setParentType(current.getType());
   each.put(f.getMapName(), value);
   current.addRelation(each);
  }
  else if (f != null)
   current.put(f.getMapName(), Parser.typed(f, value, translatorInfo, "Element " + qName));
 }
}
