package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TrackingReportFieldList;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.util.log.Log;

import java.util.HashMap;

/**
 * Writes a row of a tracking report: each column of the item's field list takes its value from
 * its template field (a value, or the session variable its map name names), and the row is
 * inserted, or updated by the report's key columns for an UPDATE statement (an UPDATE that finds
 * no row inserts when the item says so). An outbound template can carry the same item; there the
 * fields take the translated values.
 */
public class TrackingReportItem extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	private String descr;
	private String reportName;
	private String statementType = "INSERT";
	private boolean unique = false;
	private boolean statementInsertUpdateOnError = false;
	private TrackingReportFieldList trackingReportFieldList = new TrackingReportFieldList();
	private Field field = new Field();
	private HashMap fieldMap = new HashMap();
	/** The item's place in the outbound template it is read from (its STRUCTURE_ID). */
	public long structureIndex;

	public TrackingReportItem() {
		setAction("TRACKING_REPORT_ITEM");
		setType("TRACKING_REPORT");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		try {
			TrackingReportFieldList values = new TrackingReportFieldList();
			for (TrackingReportField trf : trackingReportFieldList) {
				TrackingReportField copy = new TrackingReportField(trf);
				if (trf.getField() != null) {
					Field f = (Field) trf.getField().clone();
					f.setValue(wfS.getDataForField(trf.getField(), getStatusContainer()));
					copy.setField(f);
				}
				values.add(copy);
			}
			String account = wfS.getWorkflow() != null ? wfS.getWorkflow().getAccountName() : null;
			Tuple2 result = TrackingReportsPersister.getInstance().saveTrackingReportItem(account, this, wfS, getId(), values);
			if (result == null || !Boolean.TRUE.equals(result.getFirst())) {
				appendErrorMessage("Tracking report " + reportName + " not written: " + (result != null ? result.getSecond() : ""));
			} else {
				Log.debug(getClass(), "Tracking report " + reportName + ": " + result.getSecond());
			}
		} catch (Exception e) {
			appendErrorMessage(e);
		}
		endExecution();
		return wfS;
	}

	/** The item's attributes are kept on its field too: the workflow writer saves the report keys of an item whose field has attributes. */
	@Override
	public void setAttribs(HashMap attribMap) {
		super.setAttribs(attribMap);
		if (attribMap != null) field = new Field(new HashMap(attribMap));
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	/** INSERT or UPDATE. */
	public String getStatementType() {
		return statementType;
	}

	public void setStatementType(String statementType) {
		this.statementType = statementType;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/** As the templates hold it: "TRUE" (any case) sets it. */
	public void setUnique(String unique) {
		this.unique = Boolean.parseBoolean(unique);
	}

	/** Whether an UPDATE that finds no row inserts it (and an INSERT of an existing row updates it). */
	public boolean isStatementInsertUpdateOnError() {
		return statementInsertUpdateOnError;
	}

	public void setOnStatementErrorInsertUpdate(boolean flip) {
		this.statementInsertUpdateOnError = flip;
	}

	/** As the templates hold it: "TRUE" (any case) sets it. */
	public void setOnStatementErrorInsertUpdate(String flip) {
		this.statementInsertUpdateOnError = Boolean.parseBoolean(flip);
	}

	public TrackingReportFieldList getTrackingReportFieldList() {
		return trackingReportFieldList;
	}

	public void setTrackingReportFieldList(TrackingReportFieldList trackingReportFieldList) {
		this.trackingReportFieldList = trackingReportFieldList != null ? trackingReportFieldList : new TrackingReportFieldList();
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public HashMap getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(HashMap fieldMap) {
		this.fieldMap = fieldMap;
	}
}
