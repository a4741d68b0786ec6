package com.norsalor.bridgegate.gui.utils;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Helpers shared by the Workbench client's screens.
 */
public class Utils
{
	/** Characters a file name may not hold on any of the systems the client and server run on. */
	private static final String INVALID_FILE_NAME_CHARS = "\\/:*?\"<>|";

	private Utils()
	{
	}

	/**
	 * Gives the control and all controls inside it the client's font (the size chosen in the
	 * client preferences).
	 */
	public static void changeStyles(Control control)
	{
		if (control == null || control.isDisposed())
		{
			return;
		}
		Font font = Session.getDefaultStatusbarFont();
		applyFont(control, font);
	}

	private static void applyFont(Control control, Font font)
	{
		// Dialog titles and descriptions keep their own larger fonts.
		Font current = control.getFont();
		if (current != null && !current.equals(Session.getDialogTitleFont())
				&& !current.equals(Session.getDialogDescriptionFont()))
		{
			control.setFont(font);
		}
		if (control instanceof Composite)
		{
			for (Control child : ((Composite) control).getChildren())
			{
				applyFont(child, font);
			}
		}
	}

	/**
	 * True when the name holds none of the characters that file systems refuse.
	 */
	public static boolean validateFileName(String fileName)
	{
		if (fileName == null)
		{
			return false;
		}
		for (int i = 0; i < fileName.length(); i++)
		{
			char c = fileName.charAt(i);
			if (INVALID_FILE_NAME_CHARS.indexOf(c) >= 0 || c < 32)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The name with every character that file systems refuse replaced by an underscore.
	 */
	public static String fixFileName(String fileName)
	{
		if (fileName == null)
		{
			return null;
		}
		StringBuilder fixed = new StringBuilder(fileName.length());
		for (int i = 0; i < fileName.length(); i++)
		{
			char c = fileName.charAt(i);
			fixed.append((INVALID_FILE_NAME_CHARS.indexOf(c) >= 0 || c < 32) ? '_' : c);
		}
		return fixed.toString();
	}

	/**
	 * True when a file mask matches more than one name ("*" or "?").
	 */
	public static boolean containsWildcard(String fileMask)
	{
		return fileMask != null && (fileMask.indexOf('*') >= 0 || fileMask.indexOf('?') >= 0);
	}

	public static void expandTree(Tree tree)
	{
		if (tree == null || tree.isDisposed())
		{
			return;
		}
		tree.setRedraw(false);
		for (TreeItem item : tree.getItems())
		{
			setExpanded(item, true);
		}
		tree.setRedraw(true);
	}

	public static void collapseTree(Tree tree)
	{
		if (tree == null || tree.isDisposed())
		{
			return;
		}
		tree.setRedraw(false);
		for (TreeItem item : tree.getItems())
		{
			setExpanded(item, false);
		}
		tree.setRedraw(true);
	}

	private static void setExpanded(TreeItem item, boolean expanded)
	{
		for (TreeItem child : item.getItems())
		{
			setExpanded(child, expanded);
		}
		item.setExpanded(expanded);
	}

	/**
	 * Enables or disables the composite and every control inside it.
	 */
	public static void enableComposite(Composite composite, boolean enabled)
	{
		if (composite == null || composite.isDisposed())
		{
			return;
		}
		for (Control child : composite.getChildren())
		{
			if (child instanceof Composite)
			{
				enableComposite((Composite) child, enabled);
			}
			child.setEnabled(enabled);
		}
		composite.setEnabled(enabled);
	}

	/**
	 * The text of the custom header fields button: its label and the number of header fields set
	 * (HTTP_CUSTOM_HEADER_FIELDS, key and value split by char 31, pairs by char 30), the predefined
	 * ones when the item sets none.
	 */
	public static String setCustomHeaderButtonText(Map attributeMap, Map predefinedAttrMap)
	{
		String fields = (attributeMap != null) ? (String) attributeMap.get("HTTP_CUSTOM_HEADER_FIELDS") : null;
		if ((fields == null || fields.length() == 0) && predefinedAttrMap != null)
		{
			fields = (String) predefinedAttrMap.get("HTTP_CUSTOM_HEADER_FIELDS");
		}
		int count = 0;
		if (fields != null)
		{
			for (String pair : fields.split("\u001E"))
			{
				String[] keyValue = pair.split("\u001F");
				if (keyValue.length > 0 && keyValue[0].length() > 0)
				{
					count++;
				}
			}
		}
		String text = LocalizedText.getLocalizedString("LBL_CUSTOM_HEADERS");
		return (count > 0) ? text + " (" + count + ")" : text;
	}

	/** The attributes of an outbound field its advanced properties dialog sets. */
	private static final String[] ADVANCED_PROPERTIES = { "REQUIRED", "REPORT_FIELD", "LOG_FIELD", "WRITE_TO_RESPONSE",
			"DONT_ESCAPE_XML", "PAD_NUMERIC_DATA", "ROUND", "PRECISION", "PATTERN" };

	/**
	 * The text of the advanced properties button: its label and the number of properties set.
	 */
	public static String setAdvancedPropertiesButtonText(Map templateAttribs)
	{
		int count = 0;
		if (templateAttribs != null)
		{
			for (String key : ADVANCED_PROPERTIES)
			{
				Object value = templateAttribs.get(key);
				if (value != null && String.valueOf(value).length() > 0 && !"FALSE".equalsIgnoreCase(String.valueOf(value)))
				{
					count++;
				}
			}
		}
		String text = LocalizedText.getLocalizedString("BTN_ADVANCED_PROPERTIES");
		return (count > 0) ? text + " (" + count + ")" : text;
	}

	/**
	 * Adds a browser with the help page (under docs/&lt;language&gt;/ beside the client's
	 * folder) to the sash. With rememberPosition the share of the sash the help takes is kept in
	 * the preferences under registryKey when the user moves the divider.
	 */
	public static Browser createHelpScreen(final SashForm sash, String page, final String registryKey,
			boolean rememberPosition)
	{
		File file = new File(".");
		String url = file.getAbsolutePath() + "/../docs/" + String.valueOf(Session.getAttribute("RESOURCE_PATH"))
				+ page;
		final Browser browser = Session.createHelpScreen(sash, url);
		if (rememberPosition)
		{
			browser.addListener(SWT.Resize, event -> {
				int total = sash.getClientArea().height;
				if (total > 0 && !browser.isDisposed())
				{
					int percent = Math.round(100f * browser.getSize().y / total);
					Preferences.of(registryKey).put("HELP_POSITION", String.valueOf(percent));
				}
			});
		}
		return browser;
	}

	/**
	 * The share of the sash, in percent (1 to 99), that the help screen took when last shown.
	 */
	public static int getHelpScreenPosition(String registryKey, String defaultValue)
	{
		String value = Preferences.of(registryKey).get("HELP_POSITION", defaultValue);
		try
		{
			int percent = Integer.parseInt(value.trim());
			return Math.max(1, Math.min(99, percent));
		}
		catch (NumberFormatException e)
		{
			Log.debug(Utils.class, "Bad help position " + value + " under " + registryKey);
			return Integer.parseInt(defaultValue);
		}
	}

	/**
	 * The folder of the session's account.
	 */
	private static File getAccountDir()
	{
		return new File(BridgeGateController.getInstance().getAccountRootDir(),
				String.valueOf(Session.getAttribute("ACCOUNT_NAME")));
	}

	/**
	 * The items of a combo: the names given, sorted, or only the empty combo entry when there are
	 * none.
	 */
	private static String[] comboValues(List<String> names)
	{
		if (names.isEmpty())
		{
			return new String[] { LocalizedText.getLocalizedString("EMPTY_COMBO") };
		}
		String[] values = names.toArray(new String[0]);
		Arrays.sort(values, String.CASE_INSENSITIVE_ORDER);
		return values;
	}

	/**
	 * The workflow groups of the session's account (the folders in the account's folder).
	 */
	public static String[] getWorkflowGroupNamesForCombo()
	{
		List<String> names = new ArrayList<String>();
		File[] groups = getAccountDir().listFiles(File::isDirectory);
		if (groups != null)
		{
			for (File group : groups)
			{
				names.add(group.getName());
			}
		}
		return comboValues(names);
	}

	/**
	 * The templates (without ".json") in a folder ("inbound_templates", "outbound_templates") of
	 * a workflow group of the session's account.
	 */
	public static String[] getTemplateListForWorkflowGroup(String folder, String group)
	{
		List<String> names = new ArrayList<String>();
		File[] files = new File(new File(getAccountDir(), group), folder).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isFile() && file.getName().toLowerCase().endsWith(".json"))
				{
					names.add(file.getName().substring(0, file.getName().length() - ".json".length()));
				}
			}
		}
		return comboValues(names);
	}

	/**
	 * The header of a template of the session's account (TEMPLATE.TEMPLATE_HEADER: FILETYPE,
	 * VALIDATION_TYPE, DEPENDENCIES, ...); empty when the template cannot be read.
	 */
	public static Map<String, Object> getAllTemplateInfo(String group, String folder, String fileName)
	{
		File file = new File(new File(new File(getAccountDir(), group), folder), fileName);
		try
		{
			JSONObject template = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			JSONObject header = template.optJSONObject("TEMPLATE") != null
					? template.getJSONObject("TEMPLATE").optJSONObject("TEMPLATE_HEADER") : null;
			if (header != null)
			{
				return header.toMap();
			}
		}
		catch (Exception e)
		{
			Log.debug(Utils.class, "Unable to read the template header of " + file + ": " + e.getMessage());
		}
		return new HashMap<String, Object>();
	}

	/**
	 * The outbound templates of the session's account ("group/template", lower case) made for the
	 * inbound template: their DEPENDENCIES (a list split by commas) name group/inbound_templates/template.
	 */
	public static String[] getDependentOutboundTemplates(String inboundGroup, String inboundTemplate)
	{
		String dependency = (inboundGroup + "/inbound_templates/" + inboundTemplate).toLowerCase();
		List<String> names = new ArrayList<String>();
		File[] groups = getAccountDir().listFiles(File::isDirectory);
		if (groups != null)
		{
			for (File group : groups)
			{
				for (String template : getTemplateListForWorkflowGroup("outbound_templates", group.getName()))
				{
					Object dependencies = getAllTemplateInfo(group.getName(), "outbound_templates", template + ".json")
							.get("DEPENDENCIES");
					if (dependencies != null && Arrays.asList(String.valueOf(dependencies).toLowerCase().split("\\s*,\\s*")).contains(dependency))
					{
						names.add((group.getName() + "/" + template).toLowerCase());
					}
				}
			}
		}
		return comboValues(names);
	}

	/**
	 * True for the record types of data the system provides (SYSTEM_DATA, SESSION_DATA,
	 * ACCOUNT_KEYS, LOOP_COUNT, the error records, ...) rather than an inbound template.
	 */
	public static boolean isSystemRecordType(String recordType)
	{
		return com.norsalor.bridgegate.OutboundTemplateMaintenance.getSystemItemList().contains(recordType);
	}

	/**
	 * The repetitions a mapping from a repeating item can read, localized: the current, first or
	 * last one, and with "ALL" also all of them (as repetitions or as one string).
	 */
	public static String[] getMapRepetitionIndexComboValues(String include)
	{
		List<String> keys = new ArrayList<String>(Arrays.asList("CURRENT", "FIRST", "LAST"));
		if ("ALL".equals(include))
		{
			keys.add("ALL");
			keys.add("ALL_AS_STRING");
		}
		String[] values = new String[keys.size()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = LocalizedText.getLocalizedString(keys.get(i));
		}
		return values;
	}

	/**
	 * The record type a combo shows, localized where it is a key (SYSTEM_DATA, SESSION_DATA,
	 * ...); an inbound record type is shown as it is.
	 */
	public static String getLocalizedRecordType(String recordType)
	{
		return LocalizedText.getLocalizedString(recordType, null, false);
	}

	/**
	 * The record type behind a combo's text: the key of a localized text, else the text.
	 */
	public static String getCoreRecordType(String text)
	{
		return LocalizedText.getGUIKey(text == null ? "" : text.trim());
	}

	/**
	 * The map name behind a combo's text, trimmed; a localized name (of system data, ...) is
	 * turned back into its key unless keepText asks for the text as typed.
	 */
	public static String getCoreMapName(String text, boolean keepText)
	{
		String name = (text == null) ? "" : text.trim();
		return keepText ? name : LocalizedText.getGUIKey(name);
	}

	/**
	 * Rewrites a file that names a renamed workflow group, or a renamed workflow of it when
	 * origWorkflowName is set, with the new names (see rewriteReferences), and the unsaved copy of
	 * that workflow or schedule (type "WORKFLOW" or "SCHEDULE", fileName its name without
	 * extension) that the save cache holds. Templates ("inbound_templates",
	 * "outbound_templates") are only rewritten on file.
	 */
	public static void updateDependentFile(String type, String accountName, String filePath, String origWorkflowGroup,
			String origWorkflowName, String newWorkflowGroup, String newWorkflowName, String fileName) throws Exception
	{
		File file = new File(filePath);
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		String updated = rewriteReferences(json, accountName, origWorkflowGroup, origWorkflowName, newWorkflowGroup,
				newWorkflowName);
		if (updated != null)
		{
			Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
		}
		if ("WORKFLOW".equals(type))
		{
			Workflow workflow = Session.getWorkflowFromCache(fileName, origWorkflowGroup, accountName);
			if (workflow == null)
			{
				workflow = Session.getWorkflowFromCache(fileName, newWorkflowGroup, accountName);
			}
			if (workflow != null)
			{
				for (Object item : workflow.getItemList())
				{
					if (((IWorkflowItem) item).isDependent(origWorkflowGroup, origWorkflowName))
					{
						((IWorkflowItem) item).updateDependent(origWorkflowGroup, origWorkflowName, newWorkflowGroup,
								(origWorkflowName != null) ? newWorkflowName : null);
					}
				}
			}
		}
		else if ("SCHEDULE".equals(type))
		{
			Schedule schedule = Session.getScheduleFromCache(fileName, origWorkflowGroup, accountName);
			if (schedule == null)
			{
				schedule = Session.getScheduleFromCache(fileName, newWorkflowGroup, accountName);
			}
			if (schedule != null)
			{
				if (origWorkflowName == null && origWorkflowGroup.equalsIgnoreCase(schedule.getWfGroup()))
				{
					schedule.setWfGroup(newWorkflowGroup);
				}
				for (WorkflowKey key : schedule.getWorkflows())
				{
					if (isRenamed(key.getWorkflowGroup(), key.getWorkflowName(), origWorkflowGroup, origWorkflowName))
					{
						key.setWorkflowGroup(newWorkflowGroup);
						if (origWorkflowName != null)
						{
							key.setWorkflowName(newWorkflowName);
						}
					}
				}
			}
		}
	}

	/**
	 * True when the JSON file (a workflow, schedule or template of the account) names the workflow
	 * group, or the workflow of it when workflowName is set: it is one that updateDependentFile
	 * rewrites when they are renamed.
	 */
	public static boolean dependsOn(File file, String accountName, String workflowGroup, String workflowName)
	{
		try
		{
			String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			return rewriteReferences(json, accountName, workflowGroup, workflowName, workflowGroup, workflowName) != null;
		}
		catch (Exception e)
		{
			Log.debug(Utils.class, "Unable to read " + file + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The JSON with the references to the group origGroup replaced, or null when it holds none: a
	 * WF_GROUP (of a workflow of a schedule, a schedule, a template, a called workflow) or
	 * CALL_WORKFLOW_GROUP (of a variable) equal to the group, a TEMPLATE_LOCATION
	 * "account/group/..." and a DEPENDENCIES entry "group/inbound_templates/..." of an outbound
	 * template. When origWorkflowName is set only the workflow is renamed: a group and name pair
	 * (WF_NAME, CALL_WORKFLOW) naming it takes the new group and name. Names are matched
	 * regardless of case.
	 */
	private static final String[] GROUP_KEYS = { "WF_GROUP", "CALL_WORKFLOW_GROUP" };
	private static final String[] NAME_KEYS = { "WF_NAME", "CALL_WORKFLOW" };

	static String rewriteReferences(String json, String accountName, String origGroup, String origWorkflowName,
			String newGroup, String newWorkflowName)
	{
		DocumentContext parsed = JsonPath.using(Configuration.builder().options(Option.SUPPRESS_EXCEPTIONS).build())
				.parse(json);
		boolean changed = rewriteReferences((Object) parsed.json(), accountName, origGroup, origWorkflowName, newGroup,
				newWorkflowName);
		return changed ? JsonFormatter.prettyPrint(parsed.jsonString()) : null;
	}

	private static boolean rewriteReferences(Object node, String accountName, String origGroup, String origWorkflowName,
			String newGroup, String newWorkflowName)
	{
		boolean changed = false;
		if (node instanceof Map)
		{
			Map map = (Map) node;
			for (int i = 0; i < GROUP_KEYS.length; i++)
			{
				Object group = map.get(GROUP_KEYS[i]);
				Object name = map.get(NAME_KEYS[i]);
				if (group instanceof String && isRenamed((String) group, (name instanceof String) ? (String) name : null,
						origGroup, origWorkflowName))
				{
					map.put(GROUP_KEYS[i], newGroup);
					if (origWorkflowName != null)
					{
						map.put(NAME_KEYS[i], newWorkflowName);
					}
					changed = true;
				}
			}
			Object location = map.get("TEMPLATE_LOCATION");
			String prefix = accountName + "/" + origGroup + "/";
			if (origWorkflowName == null && location instanceof String
					&& ((String) location).replace('\\', '/').toLowerCase().startsWith(prefix.toLowerCase()))
			{
				map.put("TEMPLATE_LOCATION", accountName + "/" + newGroup + "/"
						+ ((String) location).replace('\\', '/').substring(prefix.length()));
				changed = true;
			}
			Object dependencies = map.get("DEPENDENCIES");
			if (origWorkflowName == null && dependencies instanceof String)
			{
				String rewritten = ((String) dependencies).replaceAll("(?i)(^|[^A-Za-z0-9_ .-])"
						+ java.util.regex.Pattern.quote(origGroup) + "/(inbound_templates|outbound_templates)/",
						"$1" + java.util.regex.Matcher.quoteReplacement(newGroup) + "/$2/");
				if (!rewritten.equals(dependencies))
				{
					map.put("DEPENDENCIES", rewritten);
					changed = true;
				}
			}
			for (Object value : map.values())
			{
				changed |= rewriteReferences(value, accountName, origGroup, origWorkflowName, newGroup, newWorkflowName);
			}
		}
		else if (node instanceof List)
		{
			for (Object value : (List) node)
			{
				changed |= rewriteReferences(value, accountName, origGroup, origWorkflowName, newGroup, newWorkflowName);
			}
		}
		return changed;
	}

	/**
	 * True when a group and workflow name a renamed group (origWorkflowName null) or the renamed
	 * workflow of it.
	 */
	private static boolean isRenamed(String group, String name, String origGroup, String origWorkflowName)
	{
		return group != null && group.equalsIgnoreCase(origGroup)
				&& (origWorkflowName == null || origWorkflowName.equalsIgnoreCase(name));
	}

	/**
	 * A file of the client's web folders by its path from the client's working folder
	 * ("../workbench_js/src/html/diff.html"): that file where the client is installed beside them,
	 * else a copy, in the temp folder, of the one the client carries (the resource of that path
	 * without its leading "../").
	 */
	public static String getClientWebFile(String path) throws IOException
	{
		if (new File(path).exists())
		{
			return path;
		}
		String name = path.replace('\\', '/').replaceFirst("^(\\.\\./)+", "");
		File copy = new File(System.getProperty("java.io.tmpdir"), "bridgegate_client/" + name);
		copy.getParentFile().mkdirs();
		try (InputStream in = Utils.class.getResourceAsStream("/" + name))
		{
			if (in == null)
			{
				throw new FileNotFoundException(path);
			}
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return copy.getPath();
	}
}
