package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.localization.LocalizedText;

/**
 * This Multi-DelimitedParser handles input data with 3 distinctive delimiters.
 */
class MultiDelimitedParser extends DelimitedParser
{

   /**
    * Secondary delimiters are reloaded from the template header by loadMultiDelimiters on every
    * parseRecord call, so values set through the setters last only until the next record.
    */
   private String subcompDelimiter;
   private String repetitionDelimiter;
   private String escapeChar;

   private String groupSeparator;

   /**
    * @return the group separator delimiter
    */
   protected String getGroupSeparator()
   {
      return groupSeparator;
   }

   protected void setGroupSeparator(String groupSeparator)
   {
      // The header is updated too, because parseRecord reads the group separator from the header
      // rather than from this field.
      this.groupSeparator = groupSeparator;

      if (getTranslator() != null && getTranslator().getTranslatorInfo() != null
            && getTranslator().getTranslatorInfo().getTemplateHeader() != null) {
         getTranslator().getTranslatorInfo().getTemplateHeader().put("GROUP_SEPARATOR", groupSeparator);
      }
   }

   /**
    * @return the subcompont delimiter
    */
   protected String getSubcompDelimiter()
   {
      return subcompDelimiter;
   }

   protected void setSubcompDelimiter(String subcompDelimiter)
   {
      this.subcompDelimiter = subcompDelimiter;
   }

   /**
    * @return the repetition delimiter
    */
   protected String getRepetitionDelimiter()
   {
      return repetitionDelimiter;
   }

   protected void setRepetitionDelimiter(String repetitionDelimiter)
   {
      this.repetitionDelimiter = repetitionDelimiter;

      // The header copy is what loadMultiDelimiters reads back, so without it the value would be
      // replaced on the next record.
      if (getTranslator() != null && getTranslator().getTranslatorInfo() != null
            && getTranslator().getTranslatorInfo().getTemplateHeader() != null) {
         getTranslator().getTranslatorInfo().getTemplateHeader()
               .put("REPETITION_DELIMITER", repetitionDelimiter);
      }
   }

   /**
    * @return the escape character
    */
   protected String getEscapeChar()
   {
      return escapeChar;
   }

   protected void setEscapeChar(String escapeChar)
   {
      this.escapeChar = escapeChar;
   }

   @Override
   protected void parseRecord(Record record, Object oRecord, Relation relation) throws BridgeGateParseException
   {
      // Multi-delimiter logic for field data.
      int subDelLength = loadMultiDelimiters();

      // The group-separator trim and byte count below need a String, so any other record type
      // fails this cast before the try block.
      String aRecord = (String)oRecord;

      // For every record remove group separator, if it is found
      String groupSeparator = (String)getTranslatorInfo().getTemplateHeader().get("GROUP_SEPARATOR");
      // Stays 0 when no group separator is defined; getValue is then given a zero delimiter width
      // for group fields.
      int grpDelLength = 0;
      if (groupSeparator != null) {
         grpDelLength = groupSeparator.length();
      }
      // Make sure the end of this record is not grpseparator. Then we will have to get rid of this before the
      // positions goes off.
      if (groupSeparator != null && aRecord.endsWith(groupSeparator)) {
         // A separator left at the end would shift the last field's end position, e.g. "a^b~" with
         // separator "~" must become "a^b".
         aRecord = aRecord.substring(0, aRecord.length() - groupSeparator.length());
      }

      // The count uses the trimmed length, so a stripped trailing separator is not counted.
      setByteCount(getByteCount() + aRecord.length());

      try {
         String delimiter = getFieldDelimiter(record);
         // Computed once from the whole record and reused for sub-records and component values.
         int csvLen = getCsvLen(aRecord.length(), delimiter);
         int delimiterLen = delimiter.length();
         int begin = 0;
         Field field = null;
         FieldGroup fieldGroup = null;
         StringBuilder valueSB = new StringBuilder();

         for (final TemplateItem item : record.getFieldList()) {
            // -1 means no field end has been found yet for this template item.
            int end = -1;

            if (item instanceof Field) {
               field = (Field) item;
               // Clearing the group marks that this value is read straight from the main record
               // below.
               fieldGroup = null;
            } else if (item instanceof FieldGroup) {
               fieldGroup = (FieldGroup) item;
               if (fieldGroup.getFieldList() != null) {
                  // Just get the subrecord for the field group.
                  end = getFieldEndPosition(aRecord, begin, delimiter, escapeChar);
                  // The whole group occupies one main-delimiter slot; its parts are split out of
                  // this substring only.
                  // (empty when the record ends before the group, so its fields get empty values)
                  String subRecord = (begin < end) ? aRecord.substring(begin, end) : "";

                  int subBegin = 0, aSubRecordLength = subRecord.length(), subEnd = aSubRecordLength;

                  // Begin Group Delimiter Field Reading.
                  int seqIndex = 0;
                  for (final TemplateItem item1 : fieldGroup.getFieldList()) {
                     if (item1 instanceof Field) {
                        field = (Field) item1;
                        fieldGroup = null;

                        // Fields directly in a group are split on the group separator, not the
                        // field delimiter.
                        subEnd = getFieldEndPosition(subRecord, subBegin, groupSeparator, escapeChar);

                        // We now have the actual value substring.
                        valueSB = new StringBuilder();
                        subBegin = getValue(subBegin, subEnd, subRecord, csvLen, valueSB, grpDelLength);

                        String value = valueSB.toString();

                        processField(value, field, relation, record.getRecordType(), groupSeparator, escapeChar,
                              field.isRepeatingField() ? seqIndex++ : 0);
                     } else if (item1 instanceof FieldGroup) {
                        FieldGroup grouping = (FieldGroup) item1;

                        if (grouping.getFieldList() != null) {
                           int subSeqIndex = 0;
                           // the subcomponents are those of this component: up to the next group separator
                           int compEnd = getFieldEndPosition(subRecord, subBegin, groupSeparator, escapeChar);
                           if (compEnd == -1) {
                              compEnd = subRecord.length();
                           }
                           for (final TemplateItem field1 : grouping.getFieldList()) {
                              // Nested groupings split on the subcomponent delimiter, and a
                              // missing delimiter (-1) means the value runs to the end of the
                              // component.
                              subEnd = getFieldEndPosition(subRecord, subBegin, subcompDelimiter, escapeChar);

                              if (subEnd == -1 || subEnd > compEnd) {
                                 subEnd = compEnd;
                              }

                              valueSB = new StringBuilder();
                              // Every item in a nested grouping is assumed to be a Field; any
                              // other item fails this cast and ends in the parse exception below.
                              field = (Field) field1; // Set the Field
                              // Once the sub-record is used up, the remaining components are
                              // passed on as empty strings.
                              if (subBegin < subEnd) {
                                 subBegin = getValue(subBegin, subEnd, subRecord, csvLen, valueSB, subDelLength);
                              }

                              String value = valueSB.toString();

                              processField(value, field, relation, record.getRecordType(), repetitionDelimiter, escapeChar,
                                    grouping.isRepeatingField() ? subSeqIndex++ : 0);
                           }
                           subBegin = compEnd + grpDelLength;
                        }
                     }
                  }
               }

               // After a group, field is null, so the main-record value processed below is not
               // tied to a template field.
               field = null;
            }

            // If the record ran out of data, the missing trailing fields are still passed on as
            // empty values.
            if (begin > -1 && begin < aRecord.length() && aRecord.length() > 0) {
               end = getFieldEndPosition(aRecord, begin, delimiter, escapeChar);

               valueSB = new StringBuilder();
               begin = getValue(begin, end, aRecord, csvLen, valueSB, delimiterLen);

               processField(valueSB.toString(), field, relation, record.getRecordType(), repetitionDelimiter,
                     escapeChar, 0);
            } else {
               processField("", field, relation, record.getRecordType(), repetitionDelimiter, escapeChar, 0);
            }
         }
      } catch (Exception e) {
         // If exception occurs there is a good chance that the error is that the delimiter does not exist.
         // Or, is something much greater.
         if (getRepetitionDelimiter() == null || subcompDelimiter == null || groupSeparator == null) {
            throw new BridgeGateParseException(LocalizedText.encodeKey("WRN_REQUIRE_DEL_DOES_NOT_EXIST"));
         } else {
            e.printStackTrace();

            throw new BridgeGateParseException("", e);
         }
      }
   }

   /**
    * Reads the subcomponent, repetition and escape settings from the template header and returns
    * the subcomponent delimiter's length, or 0 when none is set.
    */
   protected int loadMultiDelimiters()
   {
      // Get "secondary" delimiter stuff.
      subcompDelimiter = (String) getTranslatorInfo().getTemplateHeader()
            .get("SUBCOMPONENT_DELIMITER");
      int subDelLength = 0;
      if (subcompDelimiter != null) {
         subDelLength = subcompDelimiter.length();
      }

      // See if there is a repetition delimiter.
      repetitionDelimiter = (String) getTranslatorInfo().getTemplateHeader().get(
            "REPETITION_DELIMITER");

      // See if there is escape char definition.
      escapeChar = (String)getTranslatorInfo().getTemplateHeader().get("ESCAPE_CHARACTER");

      return subDelLength;
   }
}
