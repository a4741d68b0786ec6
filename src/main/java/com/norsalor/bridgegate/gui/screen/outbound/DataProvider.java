package com.norsalor.bridgegate.gui.screen.outbound;

import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InputTemplateJSONParser;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.VariableList;
import com.norsalor.bridgegate.db.CustomDBField;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.TreeItem;

/**
 * The data the outbound template screens show and map from: the outbound template being edited,
 * the inbound template it depends on (its DEPENDENCIES, read from the account's folder), the item
 * selected in the outbound template's tree, and the names each kind of source offers.
 */
public class DataProvider
{
	/** The names the system offers under SYSTEM_DATA, as the Workbench API lists them. */
	private static final List<String> SYSTEM_DATA_NAMES = Arrays.asList("TODAY", "TOMORROW", "YESTERDAY", "HOSTNAME",
			"IP_ADDRESS", "BRIDGEGATE_HOME", "SERVER_VERSION_BUILD", "WFG_HOME", "TRANSACTION_ID", "IS_REPROCESS",
			"IS_PROCESS_INCOMPLETE", "IS_REALTIME", "GUID", "IS_RUNNING_IN_WORKBENCH", "SERVER_CONFIG_ALIAS",
			"SERVER_CONFIG_EXTERNAL_URL", "SERVER_CONFIG_SERVER_URLS", "SERVER_CONFIG_SERVER_URL", "WORKFLOW_NAME",
			"WORKFLOW_GROUP_NAME", "ACCOUNT_NAME", "IN_TEMPLATE_NAME", "OUT_TEMPLATE_NAME", "OUT_RECORD_COUNT",
			"IN_RECORD_COUNT", "OUT_CHAR_COUNT", "IN_CHAR_COUNT", "XML_VERSION_TAG", "IN_EDI_VERSION", "OUT_EDI_VERSION",
			"IN_TRANS_SET", "OUT_TRANS_SET", "IN_FIELD_DELIMITER", "IN_RECORD_DELIMITER", "IN_GROUP_COMP_DELIMITER",
			"IN_COMP_DELIMITER", "IN_REPETITION_DELIMITER", "IN_ESCAPE_DELIMITER", "OUT_FIELD_DELIMITER",
			"OUT_RECORD_DELIMITER", "OUT_GROUP_COMP_DELIMITER", "OUT_COMP_DELIMITER", "OUT_REPETITION_DELIMITER",
			"OUT_ESCAPE_DELIMITER");

	private static OutboundTemplateMaintenance otMaint;
	private static Record inboundBody = new Record();
	private static Map inboundHeader = new HashMap();
	private static Object selectedItem;
	private static TreeItem selectedTreeItem;

	private DataProvider()
	{
	}

	/**
	 * Makes the outbound template the one the screens show, and reads the inbound template it
	 * depends on from the account's folder (accountName/DEPENDENCIES.json); a template without
	 * dependency maps from no inbound data.
	 */
	public static void setOutboundTemplate(OutboundTemplateMaintenance maintenance, String accountName)
	{
		otMaint = maintenance;
		selectedItem = null;
		selectedTreeItem = null;
		inboundBody = new Record();
		inboundHeader = new HashMap();
		Object dependency = (maintenance == null || maintenance.getTemplateHeader() == null) ? null
				: maintenance.getTemplateHeader().get("DEPENDENCIES");
		if (dependency == null || dependency.toString().trim().length() == 0)
		{
			return;
		}
		String name = dependency.toString().trim().replace('\\', '/');
		if (name.endsWith(","))
		{
			name = name.substring(0, name.length() - 1);
		}
		Record body = new Record();
		HashMap header = new HashMap();
		if (new InputTemplateJSONParser().readTemplate(body, header, accountName + "/" + name, new HashMap(), new HashMap(), true))
		{
			inboundBody = body;
			inboundHeader = header;
		}
		else
		{
			Log.warn(DataProvider.class, "Unable to read the inbound template " + name + " of account " + accountName);
		}
	}

	public static OutboundTemplateMaintenance getOutboundTemplateMaintenance()
	{
		return otMaint;
	}

	/**
	 * The records of the inbound template the outbound template maps from.
	 */
	public static Record getInboundBody()
	{
		return inboundBody;
	}

	/**
	 * The file type of the inbound template (DELIMITED, XML, DATABASE, ...); null without one.
	 */
	public static String getInboundFileType()
	{
		return (String) inboundHeader.get("FILETYPE");
	}

	public static void setSelection(TreeItem item)
	{
		selectedTreeItem = item;
		selectedItem = (item == null) ? null : item.getData();
	}

	public static Object getSelectedItem()
	{
		return selectedItem;
	}

	public static TreeItem getSelectedTreeItem()
	{
		return selectedTreeItem;
	}

	/**
	 * The inbound record of the type, searched through the whole inbound template; null when it
	 * has none.
	 */
	public static Record getRecordByType(String recordType)
	{
		return findRecord(inboundBody, recordType);
	}

	private static Record findRecord(Record parent, String recordType)
	{
		if (recordType == null)
		{
			return null;
		}
		for (Record record : parent.getRecordList())
		{
			if (recordType.equals(record.getRecordType()))
			{
				return record;
			}
			Record found = findRecord(record, recordType);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * The names a field can map from under the record type: the fields of an inbound record, the
	 * system data names, the outbound template's variables or variable collections. For PLUGIN
	 * (CUSTOM_DB_FIELD), pluginNames asks for the plugins (custom fields) the template declares,
	 * else for the map names of their out-args (of the one named plugin, all when it is null).
	 */
	public static List<String> getMapNamesForRecordType(String recordType, boolean pluginNames, String plugin)
	{
		List<String> names = new ArrayList<String>();
		if (recordType == null)
		{
			return names;
		}
		if ("SYSTEM_DATA".equals(recordType))
		{
			names.addAll(SYSTEM_DATA_NAMES);
		}
		else if ("VARIABLE".equals(recordType) || "VARIABLE_COLLECTION".equals(recordType))
		{
			for (Variable variable : getVariables())
			{
				if (variable.isCollection() == "VARIABLE_COLLECTION".equals(recordType) && !names.contains(variable.getName()))
				{
					names.add(variable.getName());
				}
			}
		}
		else if ("PLUGIN".equals(recordType) || "CUSTOM_DB_FIELD".equals(recordType) || "SEQUENCE".equals(recordType))
		{
			// the plugins and custom fields the template declares, and their out-args' map names
			// (a SEQUENCE custom field gives its first under SEQUENCE), as the Workbench API lists them
			List<Object> items = new ArrayList<Object>();
			if (otMaint != null)
			{
				collectItems(otMaint.getHeaderLoop().getFieldList(), items);
				collectItems(otMaint.getBody().getFieldList(), items);
				collectItems(otMaint.getTrailerLoop().getFieldList(), items);
			}
			for (Object item : items)
			{
				boolean isPlugin = item instanceof Plugin && !(item instanceof CustomDBField);
				String name = isPlugin ? ((Plugin) item).getName() : ((CustomDBField) item).getName();
				boolean sequence = !isPlugin && "SEQUENCE".equals(((CustomDBField) item).getType());
				if (isPlugin != "PLUGIN".equals(recordType) || sequence != "SEQUENCE".equals(recordType))
				{
					continue;
				}
				if (pluginNames)
				{
					if (name != null && !names.contains(name))
					{
						names.add(name);
					}
					continue;
				}
				List outArgs = isPlugin ? ((Plugin) item).getOutboundFieldList() : ((CustomDBField) item).getOutboundFieldList();
				for (int i = 0; (plugin == null || plugin.equals(name)) && outArgs != null
						&& i < (sequence ? Math.min(1, outArgs.size()) : outArgs.size()); i++)
				{
					String mapName = ((Field) outArgs.get(i)).getMapName();
					if (mapName != null && mapName.length() > 0 && !names.contains(mapName))
					{
						names.add(mapName);
					}
				}
			}
		}
		else
		{
			Record record = getRecordByType(recordType);
			if (record != null)
			{
				for (TemplateItem item : record.getFieldList())
				{
					if (item instanceof Field && ((Field) item).getMapName() != null)
					{
						names.add(((Field) item).getMapName());
					}
				}
			}
		}
		return names;
	}

	private static void collectItems(List list, List<Object> items)
	{
		for (Object item : list)
		{
			if (item instanceof Plugin) // a custom DB field is a plugin too
			{
				items.add(item);
			}
			else if (item instanceof Loop)
			{
				collectItems(((Loop) item).getFieldList(), items);
			}
			else if (item instanceof ConditionalFields)
			{
				collectItems(((ConditionalFields) item).getFieldList(), items);
				collectItems(((ConditionalFields) item).getElseFieldList(), items);
			}
		}
	}

	/**
	 * The variables the outbound template declares, in its header, body and trailer.
	 */
	public static List<Variable> getVariables()
	{
		List<Variable> variables = new ArrayList<Variable>();
		if (otMaint != null)
		{
			collectVariables(otMaint.getHeaderLoop(), variables);
			collectVariables(otMaint.getBody(), variables);
			collectVariables(otMaint.getTrailerLoop(), variables);
		}
		return variables;
	}

	private static void collectVariables(Loop loop, List<Variable> variables)
	{
		if (loop == null)
		{
			return;
		}
		for (Object item : loop.getFieldList())
		{
			if (item instanceof VariableList)
			{
				for (Object variable : (VariableList) item)
				{
					variables.add((Variable) variable);
				}
			}
			else if (item instanceof Loop)
			{
				collectVariables((Loop) item, variables);
			}
		}
	}

	/**
	 * The entries of a record type combo, localized: with "ALL" the record types of the inbound
	 * template (each once), with withItems also the outbound item and system types after them;
	 * withSelect puts "SELECT" first. An empty list holds "EMPTY_COMBO". The records behind the
	 * entries (null for the others) become the outbound screen's inboundRecordModel.
	 */
	public static String[] getRecordTypeComboValues(String which, boolean withSelect, boolean withItems)
	{
		List<String> values = new ArrayList<String>();
		List<Record> records = new ArrayList<Record>();
		if (withSelect)
		{
			values.add(com.norsalor.bridgegate.localization.LocalizedText.getLocalizedString("SELECT"));
			records.add(null);
		}
		if ("ALL".equals(which))
		{
			addRecordTypes(inboundBody, values, records);
		}
		if (withItems)
		{
			List<String> types = new ArrayList<String>(OutboundTemplateMaintenance.getOutboundItemList());
			types.addAll(OutboundTemplateMaintenance.getSystemItemList());
			for (String type : types)
			{
				values.add(com.norsalor.bridgegate.gui.utils.Utils.getLocalizedRecordType(type));
				records.add(null);
			}
		}
		if (values.isEmpty())
		{
			values.add(com.norsalor.bridgegate.localization.LocalizedText.getLocalizedString("EMPTY_COMBO"));
			records.add(null);
		}
		OutboundSash sash = OutboundController.getSash();
		if (sash != null)
		{
			sash.inboundRecordModel = new ArrayList(records);
		}
		return values.toArray(new String[values.size()]);
	}

	private static void addRecordTypes(Record parent, List<String> values, List<Record> records)
	{
		for (Record record : parent.getRecordList())
		{
			if (record.getRecordType() != null && !values.contains(record.getRecordType()))
			{
				values.add(record.getRecordType());
				records.add(record);
			}
			addRecordTypes(record, values, records);
		}
	}

	/**
	 * The entry of a record type combo for the record type (given as stored or as shown) of an
	 * item whose parent string is parentString: an inbound record type is listed once, whatever
	 * its parent, so the entry is the localized record type.
	 */
	public static String getRecordTypeForCombo(String parentString, String recType)
	{
		return com.norsalor.bridgegate.gui.utils.Utils.getLocalizedRecordType(
				com.norsalor.bridgegate.gui.utils.Utils.getCoreRecordType(recType));
	}
}
