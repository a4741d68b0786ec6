package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;

import java.util.List;

/**
 * Reads fixed-length (FIXED_LENGTH) records: each field takes the next LENGTH characters of the
 * record, the fields of a field group in turn; a CONSTANT field keeps its value and takes none.
 */
class FixedLengthParser extends Parser
{
 @Override
 protected void parseRecord(Record record, Object oRecord, Relation relation) throws BridgeGateParseException
 {
  String aRecord = stripRecordDelimiter((String) oRecord);
  setByteCount(getByteCount() + aRecord.length());
  read(record.getFieldList(), aRecord, 0, relation, record.getRecordType());
 }

 private int read(List<TemplateItem> items, String aRecord, int pos, Relation relation, String recordType)
 {
  for (TemplateItem item : items)
  {
   if (item instanceof FieldGroup)
    pos = read(((FieldGroup) item).getFieldList(), aRecord, pos, relation, recordType);
   else if (item instanceof Field)
   {
    Field f = (Field) item;
    int len = ("CONSTANT".equals(f.getFieldType()) || f.getLength() == null || !f.getLength().trim().matches("\\d+")) ? 0 : Integer.parseInt(f.getLength().trim());
    int end = Math.min(pos + len, aRecord.length());
    processField((pos < end) ? aRecord.substring(pos, end) : "", f, relation, recordType, null, null, 0);
    pos += len;
   }
  }
  return pos;
 }
}
