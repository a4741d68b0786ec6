/*
 * Fills a record's template fields from the current row of a JDBC ResultSet. Template Field items
 * map to columns by position: the nth Field reads column n. Constants take the template value,
 * while other fields read their column by column type. When the template asks for DATE or TIME and
 * the column type looks like a date, a Timestamp is also put into the relation map. Character
 * columns are decoded from raw bytes with the inbound encoding when that differs from the system
 * default. Every value then goes through processParsedValue. parse() here returns null; the
 * per-row work is in parseRecord.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.IRelation;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

class DatabaseParser extends Parser implements IParser {

    public IRelation parse() {
        return null;
    }

    /**
     * oRecord must be a ResultSet already positioned on the row being read.
     */
    protected void parseRecord(com.norsalor.bridgegate.Record record, Object oRecord, Relation relation) throws BridgeGateParseException {
        ResultSet recordSet = (ResultSet) oRecord;
        String value = null;
        boolean dateFromRst;
        List<TemplateItem> fieldMapList = record.getFieldList();
        String fieldType = null;
        String mapName;
        // Only Field items advance this counter, so FieldGroup items do not use a column. It is
        // incremented before use, so the first Field reads JDBC column 1.
        int fieldNumber = 0;
        boolean useEncoding = true;

        // check to see if the encoding is the same as the system encoding
        String systemEncoding = BridgeGateController.getDefaultEncoding();

        // When the canonical system charset already equals the inbound encoding, getString is used
        // and bytes are not decoded again.
        if (GeneralUtil.getCanonicalCharsetName(systemEncoding).equals(getInboundEncoding()))
            useEncoding = false;

        for (TemplateItem item : fieldMapList) {
            Object o = item;

            if (o instanceof Field f) {
                fieldType = f.getFieldType();
                mapName = f.getMapName();
                dateFromRst = false;
                fieldNumber++;

                //todo: getBytes needs to be able to be called by a run-time set property. "enableEncoding".
                try {
                    // Constant fields still advance fieldNumber, so they use up a column position
                    // even though no column is read.
                    if (fieldType == "CONSTANT") {
                        value = f.getValue();
                    } else {
                        // The instance of a database field is contained in the currentResultSet
                        boolean isDateTime = fieldType == "DATE" || fieldType == "TIME";
                        boolean columnIsDB = false;
                        boolean isString = false;
                        String dbtype = null;
                        try {
                            // Column types are matched by lowercase substring. For example,
                            // "timestamp" or "datetime" marks a date column, and "varchar" or
                            // "longtext" marks a string column. If metadata is missing, both flags
                            // stay false and the plain getString path is used.
                            dbtype = recordSet.getMetaData().getColumnTypeName(fieldNumber);
                            if (dbtype != null) {
                                dbtype = dbtype.toLowerCase();
                                if (dbtype.indexOf("time") > -1 || dbtype.indexOf("date") > -1)
                                    columnIsDB = true;
                                if (dbtype.indexOf("char") > -1 || dbtype.indexOf("text") > -1 || dbtype.indexOf("blob") > -1) {
                                    isString = true;
                                }
                            }
                        } catch (Exception ee) {
                            Log.debug(getClass(), "The recordset does not contain metadata");
                            //catch this and just keep going.
                        }

                        //todo: getBytes needs to be able to be called by a run-time set property from template . "enableEncoding".
                        if (isDateTime && columnIsDB) {
                            try {
                                Timestamp dateValue = DBUtils.getTimeStamp(recordSet, recordSet.getMetaData().getColumnName(fieldNumber));
                                synchronized (relation.getRelationMap()) {
                                    relation.getRelationMap().put(mapName, dateValue);
                                    dateFromRst = true;
                                }
                            } catch (SQLException ex) {
                                Log.debug(getClass(), "Passing on string value when date cannot be parsed"); // do nothing... pass on the string value.
                            }
                        }

                        // A SQL NULL gives null bytes and so a null value. Any decoding failure
                        // falls back to getString.
                        if (getInboundEncoding() != null && isString && useEncoding) {
                            try {
                                byte[] bts = recordSet.getBytes(fieldNumber);
                                if (bts == null) {
                                    value = null;
                                } else {
                                    value = new String(bts, getInboundEncoding());
                                }
                            } catch (Exception e) {
                                value = recordSet.getString(fieldNumber);
                            }
                        } else {
                            // If getString fails on a date column, the timestamp's text form is
                            // used instead. Failures on other columns go to the outer handler.
                            try {
                                value = recordSet.getString(fieldNumber);
                            } catch (SQLException sqle) {
                                if (isDateTime && columnIsDB) {

                                    value = DBUtils.getTimeStamp(recordSet, recordSet.getMetaData().getColumnName(fieldNumber)).toString();

                                } else {
                                    throw sqle;
                                }
                            }
                        }
                    }
                } catch (SQLException sqle) {
                    // Logs the failing field and every column as table.column. It then aborts the
                    // whole record with a BridgeGateParseException.
                    Log.error(getClass(), "Field Number=" + fieldNumber + " " + f.toString() + " " + sqle.getMessage());
                    Log.error(getClass(), "exception in parseDatabaseRecord() " + sqle.toString());

                    try {
                        if (recordSet != null) {
                            ResultSetMetaData rsmd = recordSet.getMetaData();
                            int colCount = rsmd.getColumnCount();
                            for (int i = 1; i < colCount + 1; i++) {
                                Log.error(getClass(), rsmd.getTableName(i) + "." + rsmd.getColumnName(i));
                            }
                        }
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }

                    throw new BridgeGateParseException("exception in parseDatabaseRecord() " + sqle.toString());

                }

                // Every Field, including constants and null values, goes through
                // processParsedValue with the relation map and the date flag.
                value = processParsedValue(record.getRecordType(), f, value, relation.getRelationMap(), dateFromRst, null, 0);
            }

        }
    }
}
