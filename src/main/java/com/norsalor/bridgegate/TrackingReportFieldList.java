package com.norsalor.bridgegate;

import com.norsalor.bridgegate.db.TrackingReportField;

import java.util.ArrayList;

/**
 * The columns a tracking report item of a template fills, in template order.
 */
public class TrackingReportFieldList extends ArrayList<TrackingReportField> {

	private static final long serialVersionUID = 1L;

	/** The column of the name (ignoring case), null when the list has none. */
	public TrackingReportField getField(String fieldName) {
		if (fieldName == null) return null;
		for (TrackingReportField trf : this) {
			if (trf != null && fieldName.equalsIgnoreCase(trf.getFieldName())) {
				return trf;
			}
		}
		return null;
	}
}
