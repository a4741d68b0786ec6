package com.norsalor.bridgegate.adapter;

import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes adapters by their type name (the ADAPTER_TYPE attribute of a workflow item). Adapter
 * classes are loaded by name, so a type whose class is not present simply yields no adapter.
 */
public class AdapterFactory {

	private static final String PKG = "com.norsalor.bridgegate.adapter.";

	/** Adapter type to class, in the order the types are offered. */
	private static final Map<String, String> ADAPTER_CLASSES = new LinkedHashMap<String, String>();

	/** Types of the adapters that listen for data (services) rather than fetch it. */
	private static final String[] SERVICE_ADAPTER_TYPES = { "BridgeGateWebService", "BridgeGateHTTP", "BridgeGateSocket",
			"BridgeGateJMS", "BridgeGateMSMQ", "BridgeGateFTP", "BridgeGateMQSeries" };

	static {
		ADAPTER_CLASSES.put("FILE", PKG + "FileAdapter");
		ADAPTER_CLASSES.put("FTP", PKG + "FTPAdapter");
		ADAPTER_CLASSES.put("DATABASE", PKG + "DBAdapter");
		ADAPTER_CLASSES.put("EMAIL", PKG + "EmailAdapter");
		ADAPTER_CLASSES.put("HTTP", PKG + "HttpAdapter");
		ADAPTER_CLASSES.put("GraphQL", PKG + "GraphQLAdapter");
		ADAPTER_CLASSES.put("Web Service", PKG + "WebServiceAdapter");
		ADAPTER_CLASSES.put("Google Cloud Storage", PKG + "GoogleCloudStorageAdapter");
		ADAPTER_CLASSES.put("AS2", PKG + "AS2Adapter");
		ADAPTER_CLASSES.put("BridgeGateWebService", PKG + "BridgeGateWebServiceAdapter");
		ADAPTER_CLASSES.put("BridgeGateHTTP", PKG + "BridgeGateHTTPAdapter");
		ADAPTER_CLASSES.put("BridgeGateSocket", PKG + "BridgeGateSocketAdapter");
		ADAPTER_CLASSES.put("BridgeGateMSMQ", PKG + "BridgeGateMSMQAdapter");
		ADAPTER_CLASSES.put("BridgeGateJMS", PKG + "BridgeGateJMSAdapter");
	}

	/** A new adapter of the given type, or null when the type is unknown or its class is missing. */
	public static IAdapter getAdapter(String adapterType) {
		if (adapterType == null) return null;
		String className = ADAPTER_CLASSES.get(adapterType);
		if (className == null) {
			for (Map.Entry<String, String> e : ADAPTER_CLASSES.entrySet()) {
				if (e.getKey().equalsIgnoreCase(adapterType)) className = e.getValue();
			}
		}
		if (className == null) return null;
		try {
			return (IAdapter) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			Log.debug(AdapterFactory.class, "Adapter class not present: " + className);
			return null;
		} catch (Exception e) {
			Log.error(AdapterFactory.class, "Cannot create adapter " + className, e);
			return null;
		}
	}

	public static boolean isServiceAdapterType(String adapterType) {
		if (adapterType == null) return false;
		for (String t : SERVICE_ADAPTER_TYPES) {
			if (t.equalsIgnoreCase(adapterType)) return true;
		}
		return false;
	}

	/** The adapter types whose classes are present. */
	public static String[] getLocalizedDataTypes() {
		ArrayList<String> types = new ArrayList<String>();
		for (Map.Entry<String, String> e : ADAPTER_CLASSES.entrySet()) {
			if (isPresent(e.getValue())) types.add(e.getKey());
		}
		return types.toArray(new String[types.size()]);
	}

	/** The adapter type shown under the given name. */
	public static String getDataTypeFromLocalizedType(String localizedType) {
		for (String t : ADAPTER_CLASSES.keySet()) {
			if (t.equalsIgnoreCase(localizedType)) return t;
		}
		return localizedType;
	}

	/** One adapter of each service type whose class is present. */
	public static ArrayList getServiceAdapterList() {
		ArrayList list = new ArrayList();
		for (String t : SERVICE_ADAPTER_TYPES) {
			IAdapter a = getAdapter(t);
			if (a != null) list.add(a);
		}
		return list;
	}

	/**
	 * The item's adapter attributes merged over the predefined connection's attributes
	 * (PREDEFINED_ATTR_MAP, set when the item uses a predefined connection): the item's own
	 * values win where OVERRIDE is TRUE, the connection's values fill what the item lacks.
	 */
	public static HashMap getMergedMap(HashMap adapterAttributeMap) {
		HashMap merged = new HashMap();
		if (adapterAttributeMap == null) return merged;
		Object predefined = adapterAttributeMap.get("PREDEFINED_ATTR_MAP");
		if (predefined instanceof Map) {
			merged.putAll((Map) predefined);
			boolean override = "TRUE".equalsIgnoreCase(String.valueOf(adapterAttributeMap.get("OVERRIDE")));
			for (Object k : adapterAttributeMap.keySet()) {
				if ("PREDEFINED_ATTR_MAP".equals(k)) continue;
				if (override || !merged.containsKey(k)) merged.put(k, adapterAttributeMap.get(k));
			}
		} else {
			merged.putAll(adapterAttributeMap);
		}
		return merged;
	}

	private static boolean isPresent(String className) {
		try {
			Class.forName(className, false, AdapterFactory.class.getClassLoader());
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
