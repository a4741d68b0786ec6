/*
 * Splits one delimited text record into its template fields. It first strips a trailing group
 * separator, remembering that it was there, and then the record terminator. A single cursor,
 * startPosition, moves through the record as template items are visited in order. A plain Field
 * takes the text up to the next field delimiter. A FieldGroup takes one delimited slice and splits
 * it again by the group separator, and nested groups split further. Once the cursor leaves the
 * record, later fields get no text, except an EDI ISA field, which can receive the stripped group
 * separator. Each value goes through processField or processParsedValue.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.datatypes.EDIDataType;

import java.util.Iterator;
import java.util.List;

class DelimitedParser extends Parser {


    protected void parseRecord(com.norsalor.bridgegate.Record record, Object oRecord, Relation relation) throws BridgeGateParseException {
        String aRecord = (String) oRecord;
        List<TemplateItem> fieldMapList = record.getFieldList();
        int aRecordLength;
        String delimiter;
        int delimiterLen;
        int end;
        int startPosition;
        int csvLen;
        Field field = null;
        FieldGroup fieldGroup = null;
        boolean endOfRec;
        String groupSeparator;
        StringBuilder valueSB;
        boolean groupSeparatorFound = false;
        int grpDelLength;
        String fldType = null;

        // GROUP_SEPARATOR comes from the template header. When it is absent its length stays 0, so
        // nothing is stripped here.
        groupSeparator = (String) getTranslatorInfo().getTemplateHeader().get("GROUP_SEPARATOR");
        grpDelLength = 0;

        if (groupSeparator != null)
            grpDelLength = groupSeparator.length();

        // The separator is removed before the terminator. groupSeparatorFound keeps it for the ISA
        // case further down.
        if (grpDelLength > 0 && aRecord.endsWith(groupSeparator)) {
            aRecord = aRecord.substring(0, aRecord.length() - grpDelLength);
            groupSeparatorFound = true;
        }

        // remove terminator
        aRecord = stripRecordDelimiter(aRecord);

        aRecordLength = aRecord.length();

        // The running byte count grows by the record length after both suffixes are removed.
        setByteCount(getByteCount() + aRecordLength);

        delimiter = getFieldDelimiter(record);
        // csvLen is 0 for most delimiters, 1 for a tab, and the full record length when there is
        // no delimiter. It serves as the threshold when slicing plain fields.
        csvLen = getCsvLen(aRecord.length(), delimiter);

        delimiterLen = delimiter.length();

        startPosition = 0;
        end = -1;
        Object o;

        //FIELD loop
        endOfRec = false;
        valueSB = new StringBuilder();

        for (Iterator<TemplateItem> fmItr = fieldMapList.iterator(); fmItr.hasNext(); ) {
            o = fmItr.next();
            end = -1;
            if (o instanceof Field) {
                field = (Field) o;
                fieldGroup = null;
                // A field's number is its position among the Field and FieldGroup items of its
                // parent record.
                field.setFieldNumber(calculateFieldNumber(field));
            } else if (o instanceof FieldGroup) {
                StringBuilder tmpValueSB = new StringBuilder();
                fieldGroup = (FieldGroup) o;
                fieldGroup.setFieldNumber(calculateFieldNumber(fieldGroup));
                // A group with no sub-fields, or one reached after the cursor has left the record,
                // yields no values.
                if (fieldGroup.getFieldList() == null || startPosition == -1) {
                    field = null;
                    tmpValueSB = null;
                } else {
                    // The group's slice runs to the next field delimiter, and the cursor moves
                    // past that delimiter.
                    end = getFieldEndPosition(aRecord, startPosition, delimiter, null);
                    String subRecord = "";
                    if (startPosition < aRecord.length())
                        subRecord = aRecord.substring(startPosition, end);
                    else
                        subRecord = "";
                    startPosition = end + delimiterLen;
                    int subBegin = 0;

                    int aSubRecordLength = subRecord.length();
                    int subEnd = aSubRecordLength;

                    if (subRecord.length() > 0) {
                        Iterator<TemplateItem> fgItr = fieldGroup.getFieldList().iterator();
                        while (fgItr.hasNext()) {
                            Object oSub = fgItr.next();
                            if (oSub instanceof Field) {
                                field = (Field) oSub;
                                field.setFieldNumber(calculateFieldNumber(field));
                                fieldGroup = null;

                                // Sub-fields are split inside the slice on the group separator.
                                // getValue returns where the next sub-field starts.
                                subEnd = getFieldEndPosition(subRecord, subBegin, groupSeparator, null);
                                valueSB = new StringBuilder();
                                subBegin = getValue(subBegin, subEnd, subRecord, csvLen, valueSB, grpDelLength);
                                field.setValue(valueSB.toString());
                                processField(valueSB.toString(), field, relation, record.getRecordType(), groupSeparator, null, 0);
                            } else if (oSub instanceof FieldGroup) {
                                FieldGroup fieldSubGroup = (FieldGroup) oSub;
                                fieldSubGroup.setFieldNumber(calculateFieldNumber(fieldSubGroup));
                                Iterator<TemplateItem> fg2Itr;
                                if (fieldSubGroup.getFieldList() != null) {
                                    fg2Itr = fieldSubGroup.getFieldList().iterator();
                                    while (fg2Itr.hasNext()) {
                                        // Items of a nested group are split with a null separator,
                                        // and -1 means the rest of the slice. Every item must be a
                                        // Field, because each one is cast.
                                        subEnd = getFieldEndPosition(subRecord, subBegin, null, null);
                                        if (subEnd == -1) subEnd = subRecord.length();

                                        valueSB = new StringBuilder();
                                        field = (Field) fg2Itr.next();
                                        // Once the slice is used up, remaining nested fields get
                                        // an empty string.
                                        if (subBegin < subEnd) {
                                            subBegin = getValue(subBegin, subEnd, subRecord, csvLen, valueSB, 0);
                                        }
                                        processField(valueSB.toString(), field, relation, record.getRecordType(), null, null, 0);
                                    }
                                }
                            }
                            if (valueSB.length() > 0) {
                                tmpValueSB.append(valueSB.toString());
                            }
                        }
                    } else {
                        // empty sub record, nothing to process in this field group
                        field = null;
                        tmpValueSB = null;
                    }
                }
                //finished processing field group.
                field = null;
                tmpValueSB = null;
            }
            /* ************************************************
             *  Treat the field here!
             * ************************************************/
            if (startPosition > -1 && startPosition < aRecordLength && aRecordLength > 0) {

                //process regular record
            } else {
                // endOfRec is never reset, so once the cursor is -1 or past the end, every later
                // item is treated as past the end.
                endOfRec = true;
            }

            if (!endOfRec) {
                end = aRecord.indexOf(delimiter, startPosition);
            }

            if (field != null) {
                String value = null;
                fldType = field.getFieldType();
                if (fldType == "CONSTANT") {
                    value = field.getValue();
                } else if (!endOfRec) {
                    // TODO: Make this for fieldend position into a routine
                    if (startPosition > -1 && startPosition < aRecordLength) {
                        // With csvLen 0, take "a,b" split on ",": the first field finds the
                        // delimiter at 1 and takes "a", moving the cursor to 2. The second finds
                        // none (-1), takes "b" and moves the cursor to -1+0 = -1, which ends the
                        // record. With no delimiter, csvLen equals the length, so the first field
                        // takes the whole record.
                        if (end >= csvLen) {
                            value = aRecord.substring(startPosition, end);
                            startPosition = end + delimiterLen;
                        } else {
                            value = aRecord.substring(startPosition, aRecordLength);
                            startPosition = end + csvLen;
                        }
                    }
                } else {
                    // Past the end of an EDI ISA segment, the field gets the group separator
                    // stripped earlier, if there was one. Otherwise the value stays null.
                    if (getDataType() != null && (getDataType().isEDI() || getDataType() instanceof EDIDataType)) {
                        if (record.getSegmentId() != null && record.getSegmentId().equals("ISA"))
                            if (groupSeparatorFound)
                                value = groupSeparator;
                    }
                }
                value = processParsedValue(record.getRecordType(), field, value, relation.getRelationMap(), 0);
                field.setValue(value);
            }
        } // end of all field loop
    }

    /**
     * Returns the slice threshold used at the plain-field step: 0 for most delimiters, 1 for a
     * tab, and the whole record length for a null or empty delimiter.
     */
    protected int getCsvLen(int aRecordLength, String delimiter) {
        int csvLen;
        csvLen = 0;

        if (delimiter == null || delimiter.length() == 0) {
            csvLen = aRecordLength;
        } else {
            if (delimiter.equals("\t")) {
                csvLen = 1;
            } else {
                csvLen = 0;
            }
        }
        return csvLen;
    }

    private int calculateFieldNumber(Field f) {
        List<TemplateItem> fList = null;

        if (f.getParentRecord() != null)
            fList = f.getParentRecord().getFieldList();

        // Fields inside a group are counted from 1 and top-level fields from 0.
        return getObjectPosition(fList, f, f.isInFieldGroup());
    }

    private int calculateFieldNumber(FieldGroup fg) {
        List<TemplateItem> fList = null;

        if (fg.getParentRecord() != null)
            fList = fg.getParentRecord().getFieldList();

        return getObjectPosition(fList, fg, false);
    }

    /**
     * Counts Field and FieldGroup items up to and including o, then subtracts 1 unless
     * inFieldGroup. For example, in [Field a, FieldGroup g, Field b], b counts 3 and so gets 2. If
     * o is absent, every such item is counted. A null list gives 0.
     */
    private int getObjectPosition(List<TemplateItem> fList, Object o, boolean inFieldGroup) {
        int position = 0;
        Object fListObj;
        Iterator<TemplateItem> fListIter;

        if (fList != null) {
            for (fListIter = fList.iterator(); fListIter.hasNext(); ) {
                fListObj = fListIter.next();
                if ((fListObj instanceof Field) || (fListObj instanceof FieldGroup)) {
                    position++;
                }
                if (fListObj == o) {
                    break;
                }
            }
            if (!inFieldGroup)
                position--;
            return position;
        } else {
            position = 0;
        }
        return position;
    }

}
