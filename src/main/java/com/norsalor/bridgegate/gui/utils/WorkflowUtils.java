package com.norsalor.bridgegate.gui.utils;

import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.log.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds what a workflow template (JSON or XML) needs on the server it is exported to: the
 * predefined data connections (PREDEFINED), the outbound templates of its error handlers, the
 * tracking reports (TRI_RPT_NAME), the key aliases (KEY_ALIAS), the BridgeGate web service and
 * socket endpoints it offers (which another workflow of the account may already offer) and paths
 * with a Windows drive letter. Each attribute set of the template (a JSON object, an XML element)
 * is looked at by itself.
 */
public class WorkflowUtils
{
	static final String ERROR_HANDLER_LIST = "ERROR_HANDLER_LIST";
	static final String WEB_SERVICE_ADAPTER = "BridgeGateWebService";
	static final String SOCKET_ADAPTER = "BridgeGateSocket";

	/** A value holding a path that starts with a drive letter ("C:\", "d:/"). */
	static final Pattern DRIVE_LETTER_PATH = Pattern.compile("(^|[\"'=>\\s%])[A-Za-z]:[\\\\/]");

	private WorkflowUtils()
	{
	}

	/**
	 * Puts the findings of the JSON template json (the file localAbsolutePath, parentKey the name
	 * of the element it is, "" for a whole template) into the lists of resultsMap:
	 * predefinedConnectionsFound, errorHandlerOBTFound, bgWebSvcWorkflowsFound,
	 * bgSocketWorkflowsFound, windowsPathsFound, keystoreAliasesFound, trackingReportItemsFound.
	 */
	public static void processJsonForWarnings(String parentKey, String localAbsolutePath, String json,
			Map<String, List<String>> resultsMap)
	{
		try
		{
			walkJson(parentKey, localAbsolutePath, new JSONObject(json), resultsMap);
		}
		catch (Exception e)
		{
			Log.debug(WorkflowUtils.class, "Unable to read " + localAbsolutePath + " for its warnings: " + e.getMessage());
		}
	}

	private static void walkJson(String key, String path, Object node, Map<String, List<String>> results)
	{
		if (node instanceof JSONArray)
		{
			JSONArray array = (JSONArray) node;
			for (int i = 0; i < array.length(); i++)
			{
				walkJson(key, path, array.get(i), results);
			}
		}
		else if (node instanceof JSONObject)
		{
			JSONObject object = (JSONObject) node;
			Map<String, String> attributes = new HashMap<String, String>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext())
			{
				String name = keys.next();
				Object value = object.get(name);
				if (value instanceof JSONObject || value instanceof JSONArray)
				{
					walkJson(name, path, value, results);
				}
				else if (value != null && value != JSONObject.NULL)
				{
					attributes.put(name, String.valueOf(value));
				}
			}
			addFindings(ERROR_HANDLER_LIST.equals(key), path, attributes, results);
		}
	}

	/**
	 * Adds what one attribute set needs to the result lists.
	 */
	private static void addFindings(boolean errorHandler, String path, Map<String, String> attributes,
			Map<String, List<String>> results)
	{
		addIfSet(results.get("predefinedConnectionsFound"), attributes.get("PREDEFINED"));
		addIfSet(results.get("keystoreAliasesFound"), attributes.get("KEY_ALIAS"));
		addIfSet(results.get("trackingReportItemsFound"), attributes.get("TRI_RPT_NAME"));
		if (errorHandler)
		{
			addIfSet(results.get("errorHandlerOBTFound"), getTemplatePath(attributes));
		}
		String adapterType = attributes.get("ADAPTER_TYPE");
		if (WEB_SERVICE_ADAPTER.equals(adapterType))
		{
			addIfSet(results.get("bgWebSvcWorkflowsFound"), path + "~" + valueOf(attributes.get("CONNECTIONSTRING")));
		}
		else if (SOCKET_ADAPTER.equals(adapterType))
		{
			addIfSet(results.get("bgSocketWorkflowsFound"), path + "~" + valueOf(attributes.get("PORT")) + "~"
					+ valueOf(attributes.get("PDC_ACCOUNT")) + "~" + valueOf(attributes.get("PREDEFINED")));
		}
		List<String> windowsPaths = results.get("windowsPathsFound");
		if (windowsPaths != null && !windowsPaths.contains(path))
		{
			for (String value : attributes.values())
			{
				if (DRIVE_LETTER_PATH.matcher(value).find())
				{
					windowsPaths.add(path);
					break;
				}
			}
		}
	}

	/**
	 * The outbound template of an error handler, as a path under the account root.
	 */
	private static String getTemplatePath(Map<String, String> attributes)
	{
		String template = attributes.get("TEMPLATE");
		if (template == null || template.length() == 0)
		{
			return null;
		}
		String location = attributes.get("TEMPLATE_LOCATION");
		return (location == null || location.length() == 0) ? template : location + "/" + template;
	}

	private static void addIfSet(List<String> list, String value)
	{
		if (list != null && value != null && value.trim().length() > 0)
		{
			list.add(value.trim());
		}
	}

	private static String valueOf(String value)
	{
		return (value != null) ? value : "";
	}

	/**
	 * The findings of the XML template xml (the file localAbsolutePath) in all the lists; those an
	 * XML file cannot be read for are left empty.
	 */
	private static Map<String, List<String>> processXml(String localAbsolutePath, String xml)
	{
		Map<String, List<String>> results = new HashMap<String, List<String>>();
		String[] names = { "predefinedConnectionsFound", "errorHandlerOBTFound", "bgWebSvcWorkflowsFound",
				"bgSocketWorkflowsFound", "windowsPathsFound", "keystoreAliasesFound", "trackingReportItemsFound" };
		for (String name : names)
		{
			results.put(name, new ArrayList<String>());
		}
		try
		{
			Document doc = DOM.parse(new StringReader(xml));
			walkXml(doc.getDocumentElement(), false, localAbsolutePath, results);
		}
		catch (Exception e)
		{
			Log.debug(WorkflowUtils.class, "Unable to read " + localAbsolutePath + " for its warnings: " + e.getMessage());
		}
		return results;
	}

	private static void walkXml(Element element, boolean errorHandler, String path, Map<String, List<String>> results)
	{
		Map<String, String> attributes = new HashMap<String, String>();
		NamedNodeMap nodeAttributes = element.getAttributes();
		for (int i = 0; i < nodeAttributes.getLength(); i++)
		{
			attributes.put(nodeAttributes.item(i).getNodeName(), nodeAttributes.item(i).getNodeValue());
		}
		addFindings(errorHandler, path, attributes, results);
		boolean childrenOfErrorHandlers = ERROR_HANDLER_LIST.equals(element.getNodeName());
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child instanceof Element)
			{
				walkXml((Element) child, childrenOfErrorHandlers, path, results);
			}
		}
	}

	/**
	 * The predefined data connections the XML template uses.
	 */
	public static List<String> discoverPredefinedConnections(String xml)
	{
		return processXml("", xml).get("predefinedConnectionsFound");
	}

	/**
	 * The outbound templates (under the account root) of the error handlers of the XML template.
	 */
	public static List<String> discoverErrorHandlerOBTs(String xml)
	{
		return processXml("", xml).get("errorHandlerOBTFound");
	}

	/**
	 * The tracking reports the XML template writes to.
	 */
	public static List<String> discoverTrackingReportItems(String xml)
	{
		return processXml("", xml).get("trackingReportItemsFound");
	}

	/**
	 * The key aliases the XML template uses.
	 */
	public static List<String> discoverKeystoreAliases(String xml)
	{
		return processXml("", xml).get("keystoreAliasesFound");
	}

	/**
	 * The BridgeGate web services the XML workflow localAbsolutePath offers, each as
	 * "path~connection string".
	 */
	public static List<String> discoverBGWebSvcAdapters(String localAbsolutePath, String xml)
	{
		return processXml(localAbsolutePath, xml).get("bgWebSvcWorkflowsFound");
	}

	/**
	 * The BridgeGate sockets the XML workflow localAbsolutePath listens on, each as
	 * "path~port~predefined connection account~predefined connection".
	 */
	public static List<String> discoverBGSocketAdapters(String localAbsolutePath, String xml)
	{
		return processXml(localAbsolutePath, xml).get("bgSocketWorkflowsFound");
	}

	/**
	 * The workflow's path when the XML workflow holds a path with a Windows drive letter (which a
	 * server on another system cannot use); else nothing.
	 */
	public static List<String> discoverWindowsPaths(String localAbsolutePath, String xml)
	{
		return processXml(localAbsolutePath, xml).get("windowsPathsFound");
	}
}
