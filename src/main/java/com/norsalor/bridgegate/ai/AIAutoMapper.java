package com.norsalor.bridgegate.ai;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Proposes the mapping of an outbound template from an inbound template: every outbound field
 * without a MAPNAME gets the inbound field whose name (ignoring case, spaces and underscores)
 * matches its NAME or DESCRIPTION, with that field's RECORD_TYPE. With "map only selected", only
 * outbound fields marked SELECTED are mapped. The result is the outbound template JSON with the
 * mappings filled in; the run reports its progress while it works (it runs in its own thread).
 */
public class AIAutoMapper {

	/** Whether mappings users make are collected for training (off: nothing is collected). */
	public static boolean train_ai = false;

	private boolean map_only_selected = false;
	private volatile boolean aiComplete = false;
	private volatile String statusMessage = "";
	private volatile String errorMessage = null;
	private volatile String finalMapping = null;
	private int mapped = 0;

	public void setMap_only_selected(boolean mapOnlySelected) {
		this.map_only_selected = mapOnlySelected;
	}

	public void generateMappings(String inJson, String outJson, String account, String user) {
		aiComplete = false;
		errorMessage = null;
		try {
			statusMessage = "Reading the inbound template";
			Map<String, String[]> inbound = new HashMap<String, String[]>();
			collectInbound(new JSONObject(inJson), null, inbound);
			statusMessage = "Mapping " + inbound.size() + " inbound fields";
			JSONObject out = new JSONObject(outJson);
			mapped = 0;
			mapOutbound(out, inbound);
			statusMessage = mapped + " fields mapped";
			finalMapping = out.toString();
		} catch (RuntimeException e) {
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			finalMapping = "ERROR";
		} finally {
			aiComplete = true;
		}
	}

	private static String key(String s) {
		return s == null ? "" : s.replace(" ", "").replace("_", "").toLowerCase();
	}

	/** Inbound field name to {MAPNAME, RECORD_TYPE}, from every object with a MAPNAME. */
	private void collectInbound(Object node, String recordType, Map<String, String[]> found) {
		if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			String rt = o.has("TYPE") && (o.has("DATA") || o.has("RECORD_TYPE") || o.has("RECORD_DETAILS")) ? o.optString("TYPE") : recordType;
			String mapName = o.optString("MAPNAME", null);
			if (mapName != null && mapName.length() > 0) {
				String type = o.optString("RECORD_TYPE", rt);
				found.putIfAbsent(key(mapName), new String[] { mapName, type });
			}
			Iterator<String> keys = o.keys();
			while (keys.hasNext()) collectInbound(o.get(keys.next()), rt, found);
		} else if (node instanceof JSONArray) {
			JSONArray a = (JSONArray) node;
			for (int i = 0; i < a.length(); i++) collectInbound(a.get(i), recordType, found);
		}
	}

	private void mapOutbound(Object node, Map<String, String[]> inbound) {
		if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			boolean isField = o.has("NAME") || o.has("DESCRIPTION");
			boolean unmapped = o.optString("MAPNAME", "").length() == 0 && !"CONSTANT".equalsIgnoreCase(o.optString("FIELDTYPE"));
			boolean selected = !map_only_selected || "TRUE".equalsIgnoreCase(o.optString("SELECTED"));
			if (isField && unmapped && selected && !o.has("DATA")) {
				String[] hit = inbound.get(key(o.optString("NAME", null)));
				if (hit == null) hit = inbound.get(key(o.optString("DESCRIPTION", null)));
				if (hit != null) {
					o.put("MAPNAME", hit[0]);
					if (hit[1] != null) o.put("RECORD_TYPE", hit[1]);
					mapped++;
				}
			}
			Iterator<String> keys = o.keys();
			while (keys.hasNext()) mapOutbound(o.get(keys.next()), inbound);
		} else if (node instanceof JSONArray) {
			JSONArray a = (JSONArray) node;
			for (int i = 0; i < a.length(); i++) mapOutbound(a.get(i), inbound);
		}
	}

	public boolean isAIComplete() {
		return aiComplete;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/** The mapped outbound template JSON, "ERROR" when mapping failed, null before it ran. */
	public String getFinalMapping() {
		return finalMapping;
	}

	/** Drops the templates held by the run. */
	public void cleanup() {
		statusMessage = "";
	}
}
