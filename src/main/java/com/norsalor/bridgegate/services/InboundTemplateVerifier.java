package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.warnings.WarningFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Verifies a parsed inbound template and returns a Warning for each problem found: a template
 * without records, records with neither fields nor records, two records of one type at the same level, two fields
 * of a record with the same map name (the parsed data keeps only one value per map name), a
 * delimited template without a field delimiter and fixed-length fields without a length.
 */
public class InboundTemplateVerifier
{

    public InboundTemplateVerifier()
    {}

    /**
     * Returns a list with a Warning object for each problem found in the template.
     * 
     * @param itm the parsed template
     * @param account String
     * @param templateName String
     * @param wfGroup String
     * @return ArrayList
     */
    public static ArrayList<Warning> verify(InboundTemplateMaintenance itm, String account, String templateName, String wfGroup)
    {
        WarningFactory wf = new WarningFactory();
        ArrayList<Warning> warnings = new ArrayList<Warning>();

        Record body = itm.getTempBody();
        if (body == null || body.getRecordList().isEmpty())
        {
            Warning w = wf.createWarning(1001, 2, templateName, wfGroup);
            w.setNextPlaceHolder(templateName);
            warnings.add(w);
            return warnings;
        }

        DataType dataType = DataType.getDataType(itm.getFileType());
        if ("DELIMITED".equals(dataType.getDataTypeString()) && isEmpty(itm.getDelimiter()))
        {
            Warning w = wf.createWarning(1005, 2, templateName, wfGroup);
            w.setNextPlaceHolder(templateName);
            warnings.add(w);
        }

        verifyRecords(body.getRecordList(), dataType, templateName, templateName, wfGroup, wf, warnings);
        return warnings;
    }

    private static void verifyRecords(List<Record> records, DataType dataType, String parentName, String templateName, String wfGroup, WarningFactory wf, List<Warning> warnings)
    {
        Set<String> types = new HashSet<String>();
        for (Record record : records)
        {
            String recName = recordName(record);
            if (record.getRecordType() != null && !types.add(record.getRecordType()))
            {
                Warning w = wf.createWarning(1007, 2, templateName, wfGroup);
                w.setNextPlaceHolder(record.getRecordType());
                w.setNextPlaceHolder(parentName);
                warnings.add(w);
            }
            // A record may only group other records (XML elements, EDI loops); else it needs fields.
            if (record.getFieldList().isEmpty() && record.getRecordList().isEmpty())
            {
                Warning w = wf.createWarning(1002, 2, templateName, wfGroup);
                w.setNextPlaceHolder(recName);
                warnings.add(w);
            }
            verifyFields(record, recName, dataType, templateName, wfGroup, wf, warnings);
            verifyRecords(record.getRecordList(), dataType, recName, templateName, wfGroup, wf, warnings);
        }
    }

    private static void verifyFields(Record record, String recName, DataType dataType, String templateName, String wfGroup, WarningFactory wf, List<Warning> warnings)
    {
        HashMap<String, Integer> mapNames = new HashMap<String, Integer>();
        for (Field field : record.getAllFields())
        {
            String mapName = field.getMapName();
            if (!isEmpty(mapName))
            {
                Integer n = mapNames.get(mapName);
                mapNames.put(mapName, n == null ? 1 : n + 1);
            }
            if (dataType.isFIXED_LENGTH() && !isPositiveNumber(field.getLength()))
            {
                Warning w = wf.createWarning(1006, 2, templateName, wfGroup);
                w.setNextPlaceHolder(isEmpty(mapName) ? String.valueOf(field.getFieldNumber()) : mapName);
                w.setNextPlaceHolder(recName);
                warnings.add(w);
            }
        }
        for (String mapName : mapNames.keySet())
        {
            if (mapNames.get(mapName) > 1)
            {
                Warning w = wf.createWarning(1003, 2, templateName, wfGroup);
                w.setNextPlaceHolder(recName);
                w.setNextPlaceHolder(mapName);
                warnings.add(w);
            }
        }
    }

    static String recordName(Record record)
    {
        if (!isEmpty(record.getRecordType()))
            return record.getRecordType();
        return record.getName();
    }

    static boolean isEmpty(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    static boolean isPositiveNumber(String s)
    {
        if (isEmpty(s))
            return false;
        try
        {
            return Integer.parseInt(s.trim()) > 0;
        } catch (NumberFormatException e)
        {
            return false;
        }
    }
}
