package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.Relation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The EDI validation errors of the functional group being translated, kept for the
 * acknowledgement (997) the run writes: as a relation EDIVALERRS holding FNCT_GRP_VAL_ERR, which
 * holds one VAL_ERR relation per error with its values.
 */
public class EDIErrorContainer {

	private final List<Map<String, String>> errors = new ArrayList<Map<String, String>>();

	/** Adds an error, given by its values (segment, element, code, ...). */
	public synchronized void addError(Map<String, String> values) {
		errors.add(new LinkedHashMap<String, String>(values));
	}

	public synchronized int getErrorCount() {
		return errors.size();
	}

	/** The errors kept so far as relations for the acknowledgement. */
	public synchronized Relation getRelation(WFSession wfSession) {
		Relation root = new Relation();
		root.setType("EDIVALERRS");
		Relation group = new Relation();
		group.setType("FNCT_GRP_VAL_ERR");
		for (Map<String, String> e : errors) {
			Relation err = new Relation();
			err.setType("VAL_ERR");
			for (Map.Entry<String, String> v : e.entrySet()) err.put(v.getKey(), v.getValue());
			group.addRelation(err);
		}
		root.addRelation(group);
		return root;
	}

	/** Forgets the errors once the functional group is acknowledged. */
	public synchronized void close() {
		errors.clear();
	}
}
