package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.warnings.WarningFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Verifies a parsed outbound template against the records its fields can be mapped from (the
 * records of its inbound template, the system, plugin and variable records: see
 * OutboundAPIService.refreshCombinedMaps) and returns a Warning for each problem found: a field,
 * condition or loop that names a record that is not there, a field that names a map name its
 * record does not have, and a field of a fixed-length template without a length.
 */
public class OutboundTemplateVerifier
{

    /** Records whose map names are only known while a workflow runs. */
    private static final List<String> OPEN_RECORDS = Arrays.asList("CONSTANT", "SESSION", "SESSION_DATA", "VARIABLE_COLLECTION");

    public OutboundTemplateVerifier()
    {}

    /**
     * Returns a list with a Warning object for each problem found in the template.
     * 
     * @param otm the parsed template
     * @param combinedRecords the records that the fields can be mapped from
     * @param account String
     * @param wfGroup String
     * @return ArrayList
     */
    public static ArrayList<Warning> verify(OutboundTemplateMaintenance otm, Record combinedRecords, String account, String wfGroup)
    {
        ArrayList<Warning> warnings = new ArrayList<Warning>();
        String templateName = otm.getFileName() == null ? "" : new File(otm.getFileName()).getName();
        Context c = new Context(combinedRecords, DataType.getDataType(otm.getFileType()), templateName, wfGroup, warnings);
        c.verifyLoop(otm.getHeaderLoop());
        c.verifyLoop(otm.getBody());
        c.verifyLoop(otm.getTrailerLoop());
        return warnings;
    }

    private static class Context
    {
        final Record combined;
        final DataType dataType;
        final String templateName;
        final String wfGroup;
        final List<Warning> warnings;
        final WarningFactory wf = new WarningFactory();

        Context(Record combined, DataType dataType, String templateName, String wfGroup, List<Warning> warnings)
        {
            this.combined = combined;
            this.dataType = dataType;
            this.templateName = templateName;
            this.wfGroup = wfGroup;
            this.warnings = warnings;
        }

        void verifyLoop(Loop loop)
        {
            if (loop == null)
                return;
            String source = loop.getSourceType();
            if (!InboundTemplateVerifier.isEmpty(source) && !OPEN_RECORDS.contains(source) && findRecord(combined, source) == null)
            {
                warn(2003, loopName(loop), source);
            }
            verifyItems(loop.getFieldList(), loop);
        }

        void verifyItems(List items, Loop loop)
        {
            for (Object o : items)
            {
                if (o instanceof Loop)
                {
                    verifyLoop((Loop) o);
                } else if (o instanceof ConditionalFields)
                {
                    ConditionalFields cf = (ConditionalFields) o;
                    Condition cond = cf.getCondition();
                    if (cond != null)
                    {
                        verifyMapping(cond.getFieldType(), cond.getRecordType(), cond.getMapName(), cond.getMapName(), loop);
                    }
                    verifyItems(cf.getFieldList(), loop);
                    verifyItems(cf.getElseFieldList(), loop);
                } else if (o instanceof Field)
                {
                    Field f = (Field) o;
                    String fieldName = InboundTemplateVerifier.isEmpty(f.getOutboundName()) ? f.getName() : f.getOutboundName();
                    if (InboundTemplateVerifier.isEmpty(fieldName))
                        fieldName = f.getMapName();
                    verifyMapping(f.getFieldType(), f.getRecordType(), f.getMapName(), fieldName, loop);
                    if (dataType.isFIXED_LENGTH() && !f.isAttribute() && !InboundTemplateVerifier.isPositiveNumber(f.getLength()))
                    {
                        warn(2004, fieldName, loopName(loop));
                    }
                }
            }
        }

        /** The record a field or condition maps from must be there and must hold the map name. */
        void verifyMapping(String fieldType, String recType, String mapName, String fieldName, Loop loop)
        {
            if (InboundTemplateVerifier.isEmpty(recType) || OPEN_RECORDS.contains(recType) || OPEN_RECORDS.contains(fieldType))
                return;
            Record rec = findRecord(combined, recType);
            if (rec == null)
            {
                warn(2001, fieldName, loopName(loop), mapName, recType);
            } else if (!InboundTemplateVerifier.isEmpty(mapName) && rec.getChildByMapName(mapName) == null)
            {
                warn(2002, fieldName, loopName(loop), mapName, recType);
            }
        }

        void warn(int code, String... values)
        {
            Warning w = wf.createWarning(code, 2, templateName, wfGroup);
            for (String v : values)
                w.setNextPlaceHolder(v);
            warnings.add(w);
        }
    }

    /** A record below root (also a field group) whose record type, or else name, is the given one. */
    static Record findRecord(Record root, String type)
    {
        for (Record r : root.getRecordList())
        {
            if (type.equals(r.getRecordType()) || (r.getRecordType() == null && type.equals(r.getName())))
                return r;
            Record found = findRecord(r, type);
            if (found != null)
                return found;
        }
        for (TemplateItem item : root.getFieldList())
        {
            if (item instanceof FieldGroup)
            {
                if (type.equals(((FieldGroup) item).getRecordType()))
                    return (FieldGroup) item;
                Record found = findRecord((FieldGroup) item, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static String loopName(Loop loop)
    {
        if (!InboundTemplateVerifier.isEmpty(loop.getDescription()))
            return loop.getDescription();
        return loop.getType();
    }
}
