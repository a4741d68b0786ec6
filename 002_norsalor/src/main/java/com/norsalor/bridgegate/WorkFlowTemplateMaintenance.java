/*
 * Converts workflow templates between stored XML or JSON text and in-memory Workflow objects, in
 * both directions. Reading runs from readTemplate or loadWf through loadDOMTree or loadFromJson
 * into createWorkflow or createWorkflowFromJson. Those build each item with createWfItem and its
 * helpers for conditions, conditional templates, arguments and plugins. Writing runs through
 * getTemplateJSON and getItemListJSON to a JSON string, or through getTemplateXML and saveItemList
 * to a DOM. Attribute maps are URL-decoded and decrypted on input and encoded and encrypted on
 * output, and fields such as account, the encryption flags, debugJsonStruct and the structure
 * counters carry state between calls on one instance.
 */
package com.norsalor.bridgegate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.atomic.InconsistentStateException;
import com.norsalor.bridgegate.atomic.TransactionException;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.scheduler.LegacySchedule;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.ActionItem;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.ErrorHandler;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.LoopItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.TradingPartnerItem;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.FileUtil;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The JSON writers below call jsonName, HashMapToJSON, addComma, quoteJSON, convertToString and
 * removeNewLines, none of which are declared in this class, so they come from the JSONUtils
 * superclass chain; an instance is Serializable together with its mutable reading and writing
 * state.
 */
public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable
{
    private static final long serialVersionUID = 6423155223990532623L;

    /**
     * Matches a whole SCHEDULING element from its opening tag to its closing tag and allows
     * whitespace inside both tags; the greedy '.*' runs to the last closing tag it can reach and,
     * without the DOTALL flag, does not cross line breaks.
     */
    public static final String SCHEDULING_REGEX = "\\<\\s*SCHEDULING(\\s|\\>).*\\<\\s*\\/SCHEDULING\\s*\\>";
    /**
     * Running number for STRUCTURE_ID values in debug JSON. It starts at 1 and goes up once for
     * the workflow and once for each item rendered, and getItemListJSON saves it and resets it to
     * 1 around the children of loops and called workflows.
     */
    private long structureIndex = 1;
    /**
     * Dotted prefix for nested STRUCTURE_IDs. With prefix "" and the counter at 4 after a loop
     * item numbered 3 is written, that loop's children get prefix "3." and ids "3.1", "3.2" and so
     * on, after which prefix "" and counter 4 are restored.
     */
    private String structurePreFix = "";
	/**
	 * Group used by saveTemplateJSON and read2_7Template; getTemplateXML overwrites it with its
	 * argument, and parseWorkflowFromXMLData replaces it with a newly built group.
	 */
	private WorkflowGroup wfGroup;
    /**
     * Attribute map of the PARTNER element of a 2.7 group file, set in load2_7DOMTree.
     */
    private HashMap wfGroupMap;
    /**
     * Group name written onto every LegacySchedule built by createScheduleList. It is set from
     * PARTNER in 2.7 files, or from the workflow's group just before a SCHEDULING element is read.
     */
    private String wfGroupName = null;
    /**
     * Account name used to build default template locations and to rewrite TEMPLATE_LOCATION paths
     * during a load. readTemplate, readTemplateString, parseWorkflowFromXMLData, setAccount and
     * the PARTNER element set it, so it must be set before any item is built.
     */
    private String account = "";
    /**
     * Becomes true once a template root carries ENCRYPTED_PASSWORDS, whatever its value. From then
     * on the attribute readers decrypt PASSWORD, ZIP_PASSWORD, AZURE_ACCOUNT_KEY, KEYSTORE_PWD and
     * PRIVATE_KEY_PWD. Nothing in this class sets it back to false, so it stays true for later
     * templates read by the same instance.
     */
    private boolean encryptedPasswords = false;
    /**
     * Same rule as encryptedPasswords but for ENCRYPTION_PARAM1, driven by the ENCRYPTED_CRYPTOKEY
     * marker on the template root.
     */
    private boolean encryptedCryptoKey = false;
	/**
	 * Replaced by a new XMLParserUtil in each getTemplateXML call, which uses it to print the
	 * built DOM into text.
	 */
	public XMLParserUtil xmlParserUtil;

	/**
	 * Key passed to cryptPlug.encrypt by fillElementAttribs and prepareAdapterMapForJson. The
	 * readers and addAttributes pass the same literal text, so the two must stay equal for
	 * credentials to round-trip.
	 */
	private static final String CRYPTKEY = "CRYPT_KEY_PLACEHOLDER";

	/**
	 * Built in each constructor from the controller's configured encryption algorithm. It decrypts
	 * credential attributes when a template is read and encrypts them again when one is written.
	 */
	private Crypt cryptPlug;
	/**
	 * Limit passed to convertToString when variable values and status text are written into debug
	 * JSON. It is 500 by default and set by the int constructor.
	 */
	private int maxDataSize = 500;
	/**
	 * When true, the JSON writers add runtime data: STRUCTURE_ID, STATUS, breakpoints, variables,
	 * status and error text, and result file locations. getTemplateJSON switches it on for any
	 * state other than STATUS_NOT_EXECUTED and never off, while getTemplate sets it from its
	 * argument.
	 */
	private boolean debugJsonStruct = false;

    /**
     * getTemplate multiplies this by 1024 to give the maxDataSize of the instance that renders the
     * workflow, so the default of 2000 gives 2,048,000.
     */
    public int maxUserData = 2000;

    /**
     * Controller singleton fetched when the instance is created; renameWorkflow reads the account
     * root directory from it.
     */
    BridgeGateController bgc = BridgeGateController.getInstance();
    public static List outboundItemList;
    public static List systemItemList;


	/**
	 * Keeps the default maxDataSize of 500.
	 */
	public WorkFlowTemplateMaintenance()
    {
		this.cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());
	}
	/**
	 * maxS replaces the 500 default for the size limit applied to debug values; getTemplate passes
	 * maxUserData * 1024 here.
	 */
	public WorkFlowTemplateMaintenance(int maxS)
    {
		this.cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());
		this.maxDataSize = maxS;
	}

    public void setWorkflowGroup(WorkflowGroup wfg)
    {
        this.wfGroup = wfg;
    }
	/**
	 * Collects one Condition for each direct CONDITION child element, each built recursively by
	 * createConditions. Other elements and text nodes are skipped, and a node without such
	 * children gives an empty list.
	 */
	public ArrayList getConditionsFromNode(Node node1)
    {
        ArrayList condList = new ArrayList();
        NodeList condNodes = node1.getChildNodes();  //Conditions Node List
        for (int j=0; j<condNodes.getLength(); j++)
        {
            Node condCurrNode = condNodes.item(j);
            // Type 1 is Node.ELEMENT_NODE, so whitespace text and comment nodes between elements
            // are passed over.
            if (condCurrNode.getNodeType() == 1)
            {
                String condNodeName = condCurrNode.getNodeName();
                if (condNodeName.equals("CONDITION"))
                {
                    condCurrNode.getAttributes();
                    getAttribs(condCurrNode);
                    // Each child is built with its whole nested subtree, so the list holds only
                    // top-level conditions and the deeper ones hang off them.
                    condList.add(createConditions(condCurrNode));
                }
            }
        }
        return condList;
    }
	/**
	 * JSON counterpart of getConditionsFromNode that reads the CONDITION array of the given
	 * object. A missing CONDITION, or one that is not an array, gives an empty list and a console
	 * message.
	 */
	public ArrayList<Condition> getConditionsFromJson(JSONObject json)
    {
        ArrayList<Condition> condList = new ArrayList<>();
        // Get the "CONDITION" array from the JSON object
        JSONArray conditionsArray = json.optJSONArray("CONDITION");

        if (conditionsArray != null)
        {
            // Iterate through the JSON array and process each condition
            for (int i = 0; i < conditionsArray.length(); i++)
            {
                // optJSONObject yields null for an entry that is not an object, and that value is
                // handed to createConditionsFromJson as it is.
                JSONObject condCurrJson = conditionsArray.optJSONObject(i);
                Condition condition = createConditionsFromJson(condCurrJson);
                condList.add(condition);
            }
        }
        else
        {
            // Handle the case when no "CONDITION" array is found
            System.out.println("No conditions found in the provided JSON.");
        }
        return condList;
    }
    /**
     * Builds a Condition from the element's attributes and adds each CONDITION child, built
     * recursively, to the list returned by getConditionList. After each child is added, a parent
     * that still uses the default child operator and has its own OPERATOR takes that operator as
     * its child operator. Every child added so far is then given the parent's child operator, so
     * all siblings share one operator.
     */
    public Condition createConditions(Node node1)
	{
        Condition condition;
        // create a condition based on the 'node' values
        node1.getAttributes();
        HashMap condAttribMap = getAttribs(node1);
        condition =  new Condition(condAttribMap);
        ArrayList condList = condition.getConditionList();
        // Only direct children are visited here; grandchildren are reached through the recursive
        // call, which applies the same operator rule one level down.
        NodeList condNodes = node1.getChildNodes();  //Conditions Node List
        for (int j=0; j<condNodes.getLength(); j++)
        {
            Node condCurrNode = condNodes.item(j);
            if (condCurrNode.getNodeType() == 1)
			{
                String condNodeName = condCurrNode.getNodeName();
                if (condNodeName.equals("CONDITION"))
				{
                    condCurrNode.getAttributes();
                    getAttribs(condCurrNode);
                    condList.add(createConditions(condCurrNode));

                    // The list is never empty at this point, because a child has just been added,
                    // so the test comes down to the default-operator flag and a non-null OPERATOR.
                    // Example: a parent with OPERATOR OR whose child operator is still the default
                    // gets OR as its child operator.
                    if (condList.size()>0 && condition.isDefaultChildOpUsed() && condition.getOperator() != null)
                        condition.setChildOperator(condition.getOperator());
                    // Runs again after every child, so children added earlier and later all end
                    // with the same operator. With three children the first is reassigned three
                    // times and the last once.
                    Iterator itr = condList.iterator();
                    while (itr.hasNext())
                    {
                        Condition childCond = (Condition)itr.next();
                        childCond.setOperator(condition.getChildOperator());
                    }

                }
            }
        }
        return condition;
    }


    /**
     * JSON counterpart of createConditions. Attributes come from getAttribsFromJson and nested
     * conditions from the object's own CONDITION array. Entries that are not objects are skipped,
     * and the same child-operator propagation runs after each child is added.
     */
    public Condition createConditionsFromJson(JSONObject jsonObject)
    {
        HashMap<String, String> condAttribMap = getAttribsFromJson(jsonObject);
        Condition condition = new Condition(condAttribMap);
        ArrayList<Condition> condList = condition.getConditionList();

        // Get the "CONDITION" array from the current JSON object
        JSONArray condNodes = jsonObject.optJSONArray("CONDITION");

        if (condNodes != null)
        {
            // Iterate through the JSON array and process each condition
            for (int j = 0; j < condNodes.length(); j++)
            {
                JSONObject condCurrNode = condNodes.optJSONObject(j);

                if (condCurrNode != null)
                {
                    condList.add(createConditionsFromJson(condCurrNode));

                    if (condList.size() > 0 && condition.isDefaultChildOpUsed() && condition.getOperator() != null)
                    {
                        condition.setChildOperator(condition.getOperator());
                    }

                    // Same propagation as the XML form: every child already in the list is
                    // reassigned after each addition.
                    for (Condition childCond : condList)
                    {
                        childCond.setOperator(condition.getChildOperator());
                    }
                }
            }
        }
        return condition;
    }

	/**
	 * Turns each SCHEDULE child element that has attributes into a LegacySchedule for the current
	 * account and wfGroupName, with dfltWFName as its workflow name until an attribute overrides
	 * it. Attributes with null or empty values are skipped and leave the defaults in place, and
	 * unknown attribute names are ignored.
	 */
	private List<LegacySchedule> createScheduleList(final Node node1, final String dfltWFName)
    {
		final ArrayList<LegacySchedule> list = new ArrayList<>();

		Node currNode;
		NodeList nodes = node1.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
        {
			currNode = nodes.item(i);
			if (currNode.getNodeType() == 1)
            {
				String currNodeName = currNode.getNodeName();
				NamedNodeMap attrs = currNode.getAttributes();
				// A SCHEDULE element without attributes produces no schedule at all, not an empty
				// one.
				if (currNodeName.equals("SCHEDULE") && attrs.getLength()>0)
                {
					LegacySchedule schedule = new LegacySchedule();
					schedule.setAccountName(this.account);
					schedule.setWfGroup(this.wfGroupName);
					schedule.setWfName(dfltWFName);

					Node attr;
					String name,value;
					for (int j=0; j < attrs.getLength(); j++)
                    {
						attr = attrs.item(j);
						name = attr.getNodeName();
						value = attr.getNodeValue();
						// Null and empty values are treated alike, so START_DATE="" keeps whatever
						// start date LegacySchedule has by default.
						if (value == null)
                        {
							continue;
						} else if (value.length() == 0)
                        {
							continue;
						}
						if (name.equals("START_DATE"))
                        {
							// START_DATE and END_DATE are parsed with LegacySchedule's default
							// format (a null pattern) and TIME with "HH:mm". Each Timestamp is
							// wrapped in a Calendar from the default time zone before it is
							// stored.
							Timestamp time = LegacySchedule.getTimestampFromString(value, null);
							Calendar cal = Calendar.getInstance();
							cal.setTime(time);
							schedule.setStartDate(cal);
						} else if (name.equals("END_DATE"))
                        {
							Timestamp time = LegacySchedule.getTimestampFromString(value, null);
							Calendar cal = Calendar.getInstance();
							cal.setTime(time);
							schedule.setEndDate(cal);
						} else if (name.equals("TIME"))
                        {
							Timestamp time = LegacySchedule.getTimestampFromString(value, "HH:mm");
							Calendar cal = Calendar.getInstance();
							cal.setTime(time);
							schedule.setTime(cal);
						} else if (name.equals("ACTION"))
                        {
							// ACTION is ignored
						} else if (name.equals("COMMUNICATIONS_NAME"))
                        {
							// COMMUNICATIONS_NAME and WF_NAME both set the lower-cased workflow
							// name, so when both are present the one visited later in the
							// NamedNodeMap wins.
							schedule.setWfName(value.toLowerCase());
						} else if (name.equals("INTERVAL_UNIT"))
                        {
							schedule.setIntervalUnit(value);
						} else if (name.equals("INTERVAL_QTY"))
                        {
							schedule.setIntervalQty(value);
						} else if (name.equals("ENABLED"))
                        {
							// Anything other than FALSE, in any case, enables the schedule; for
							// example "no" or "0" still gives enabled.
							if ("FALSE".equalsIgnoreCase(value))
                            {
								schedule.setEnabled(false);
							} else
                            {
								schedule.setEnabled(true);
							}
						} else if (name.equals("CONCURRENT"))
                        {
							// Same rule as ENABLED: only FALSE, in any case, turns concurrent
							// running off.
							if ("FALSE".equalsIgnoreCase(value))
                            {
								schedule.setRunConcurrent(false);
							} else
                            {
								schedule.setRunConcurrent(true);
							}
						} else if (name.equals("REAL_TIME"))
                        {
                            // REAL_TIME only ever switches real-time on with TRUE; any other value
                            // leaves the schedule's own default untouched.
                            if ("TRUE".equalsIgnoreCase(value))
                                schedule.setRealTime(true);
                        }
						else if (name.equals("DAY_OF"))
                        {
							schedule.setDayOf(value);
						} else if (name.equals("NAME"))
                        {
							// NAME, WF_GROUP and WF_NAME are lower-cased, so schedule and workflow
							// keys built from them later match without regard to case.
							schedule.setName(value.toLowerCase());
						} else if (name.equals("WF_GROUP"))
                        {
							schedule.setWfGroup(value.toLowerCase());
						} else if (name.equals("WF_NAME"))
                        {
							schedule.setWfName(value.toLowerCase());
						}
					}
					list.add(schedule);
				}
			}
		}

		return list;
	}


    /**
     * JSON counterpart reading the lower-case "schedules" array. A missing array gives an empty
     * list and non-object entries are skipped. Keys are tested with has(), so a key present with
     * an empty value is still applied. ACTION is not read, and REAL_TIME with any value other than
     * TRUE sets false explicitly.
     */
    private List<LegacySchedule> createScheduleListFromJson(JSONObject jsonObject, final String dfltWFName)
    {
	    final List<LegacySchedule> list = new ArrayList<>();
	    final JSONArray schedules = jsonObject.optJSONArray("schedules");
	    if (schedules == null) {
		    return list;
	    }
		for (int i = 0; i < schedules.length(); i++) {
			final JSONObject currScheduleJson = schedules.optJSONObject(i);
			if (currScheduleJson == null) {
				continue;
			}
			final LegacySchedule schedule = new LegacySchedule();
			schedule.setAccountName(this.account);
			schedule.setWfGroup(this.wfGroupName);
			schedule.setWfName(dfltWFName);
			// optString gives the value's text, or "" for a JSON null, and that text goes straight
			// into the timestamp parser.
			if (currScheduleJson.has("START_DATE")) {
				String value = currScheduleJson.optString("START_DATE");
				final Timestamp time = LegacySchedule.getTimestampFromString(value, null);
				final Calendar cal = Calendar.getInstance();
				cal.setTime(time);
				schedule.setStartDate(cal);
			}
			if (currScheduleJson.has("END_DATE")) {
				String value = currScheduleJson.optString("END_DATE");
				final Timestamp time = LegacySchedule.getTimestampFromString(value, null);
				final Calendar cal = Calendar.getInstance();
				cal.setTime(time);
				schedule.setEndDate(cal);
			}
			if (currScheduleJson.has("TIME")) {
				String value = currScheduleJson.optString("TIME");
				final Timestamp time = LegacySchedule.getTimestampFromString(value, "HH:mm");
				final Calendar cal = Calendar.getInstance();
				cal.setTime(time);
				schedule.setTime(cal);
			}
			if (currScheduleJson.has("COMMUNICATIONS_NAME")) {
				String value = currScheduleJson.optString("COMMUNICATIONS_NAME");
				schedule.setWfName(value.toLowerCase());
			}
			if (currScheduleJson.has("INTERVAL_UNIT")) {
				schedule.setIntervalUnit(currScheduleJson.optString("INTERVAL_UNIT"));
			}
			if (currScheduleJson.has("INTERVAL_QTY")) {
				schedule.setIntervalQty(currScheduleJson.optString("INTERVAL_QTY"));
			}
			if (currScheduleJson.has("ENABLED")) {
				// Any value except FALSE enables the schedule, including a JSON true, a number or
				// a JSON null, which optString turns into "".
				final boolean enabled = !"FALSE".equalsIgnoreCase(currScheduleJson.optString("ENABLED"));
				schedule.setEnabled(enabled);
			}
			if (currScheduleJson.has("CONCURRENT")) {
				final boolean concurrent = !"FALSE".equalsIgnoreCase(currScheduleJson.optString("CONCURRENT"));
				schedule.setRunConcurrent(concurrent);
			}
			if (currScheduleJson.has("REAL_TIME")) {
				// Unlike the XML form, a present REAL_TIME other than TRUE sets real-time to false
				// rather than leaving the default.
				final boolean realTime = "TRUE".equalsIgnoreCase(currScheduleJson.optString("REAL_TIME"));
				schedule.setRealTime(realTime);
			}
			if (currScheduleJson.has("DAY_OF")) {
				schedule.setDayOf(currScheduleJson.optString("DAY_OF"));
			}
			if (currScheduleJson.has("NAME")) {
				schedule.setName(currScheduleJson.optString("NAME").toLowerCase());
			}
			if (currScheduleJson.has("WF_GROUP")) {
				schedule.setWfGroup(currScheduleJson.optString("WF_GROUP").toLowerCase());
			}
			if (currScheduleJson.has("WF_NAME")) {
				schedule.setWfName(currScheduleJson.optString("WF_NAME").toLowerCase());
			}
			// Every object entry produces a schedule, even one with no recognised keys, which then
			// carries only the account, group and default workflow name.
			list.add(schedule);
		}
		return list;
	}

	/**
	 * Returns the part after the last forward slash or, when there is none, after the last
	 * backslash. null gives "" and a string without either separator comes back whole. For example
	 * "a/b\\c.xml" gives "b\\c.xml", because a forward slash is found first.
	 */
	public static String getFileNameFromPath(String str)
    {
		if (str == null) {
			return "";
		}
		// 47 is the character code of '/'.
		int idx = str.lastIndexOf(47);
		if (idx == -1)
        {
			idx = str.lastIndexOf('\\');
		}
		if (idx == -1) {
			return str;
		}
		return str.substring(idx + 1);
	}

	/**
	 * Fills an already named workflow from a WORKFLOW element. The element's attributes go to init
	 * with NAME replaced by the workflow's current name. Then WF_ITEM and ITEM_LIST children
	 * become items in document order, ERROR_HANDLER_LIST becomes the error-handler map and
	 * COMMENTS is URL-decoded. A null or unnamed workflow is returned untouched.
	 */
	public Workflow createWorkflow(Workflow workflow, Node node)
    {
		HashMap attribMap = getAttribs(node);

		if ((workflow != null) && (workflow.getName() != null) && (workflow.getName().length() > 0))
        {
			// The name the caller already set, for example from the file name in readTemplate,
			// wins over any NAME attribute stored in the template.
			attribMap.put("NAME", workflow.getName());
			workflow.init(attribMap);
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
            {
				Node currNode = nodes.item(i);
				if (currNode.getNodeType() == 1)
                {
					String currNodeName = currNode.getNodeName();
                    if (currNodeName.equals("WF_ITEM"))
					{
                        // Items the factory cannot build come back null and are left out, so the
                        // workflow simply has fewer items.
                        IWorkflowItem wfItem =  createWfItem(currNode, workflow);
                        if (wfItem != null)
                            workflow.getItemList().add(wfItem);
                    }
                    else if (currNodeName.equals("ERROR_HANDLER_LIST"))
                    {
                        // A second ERROR_HANDLER_LIST element replaces the map built from the
                        // first rather than merging with it.
                        workflow.setErrorHandlerMap(createErrorHandlerMap(currNode));
                    }
					else if (currNodeName.equals("ITEM_LIST"))
                    {
                        IWorkflowItem wfItem = createWfItem(currNode, workflow);
                        if (wfItem != null)
                            workflow.getItemList().add(wfItem);
                    } else if (currNodeName.equals("COMMENTS")) {
						// Comments are stored URL-encoded in a text node; decodeComments reads
						// only the first text node.
						workflow.setComments(decodeComments(currNode.getChildNodes()));
					}
				}
			}
		}

		return workflow;
	}

	/**
	 * JSON counterpart of createWorkflow with the same name precondition and NAME override. It
	 * then walks the object's keys: each element of a WF_ITEM or ITEM_LIST array is built by
	 * createWfItemFromJson in array order, ERROR_HANDLER_LIST becomes the handler map and COMMENTS
	 * is decoded.
	 */
	public Workflow createWorkflowFromJson(Workflow workflow, JSONObject jsonObject)
	{
		if (workflow == null || workflow.getName() == null || workflow.getName().isEmpty()) {
				return workflow;
		}
		HashMap<String, String> attribMap = new HashMap<>();
		attribMap = this.getAttribsFromJson(jsonObject);
		attribMap.put("NAME", workflow.getName());
		// init receives only the scalar attributes, because getAttribsFromJson leaves nested
		// objects and arrays out.
		workflow.init(attribMap);
		jsonObject.keySet().forEach(set -> {
			if (jsonObject.get(set) == null) {
				return;
			}
			if (set.equals("WF_ITEM")) {
				// WF_ITEM and ITEM_LIST are expected to hold arrays of objects, since each element
				// is cast to JSONObject.
				final JSONArray jsonArray = jsonObject.optJSONArray(set);
				jsonArray.forEach(j -> {
					final IWorkflowItem wfItem = this.createWfItemFromJson((JSONObject)j, workflow);
					if (wfItem != null) {
						workflow.getItemList().add(wfItem);
					}
				});
			}
			else if (set.equals("ERROR_HANDLER_LIST"))
			{
				// ERROR_HANDLER_LIST is cast directly to JSONArray and goes to the JSONArray
				// overload of createErrorHandlerMap.
				workflow.setErrorHandlerMap(createErrorHandlerMap((JSONArray)jsonObject.get(set)));
			}
			else if (set.equals("ITEM_LIST"))
			{
				final JSONArray jsonArray = jsonObject.optJSONArray(set);
				jsonArray.forEach(j -> {
					final IWorkflowItem wfItem = this.createWfItemFromJson((JSONObject)j, workflow);
					if (wfItem != null) {
						workflow.getItemList().add(wfItem);
					}
				});
			}
			else if (set.equals("COMMENTS"))
			{
				// decodeComments(String) falls back to the raw text when it cannot be URL-decoded.
				workflow.setComments(this.decodeComments(jsonObject.optString(set)));
			}
		});
		return workflow;
	}

	/**
	 * Maps the ID of each OUTBOUND child that has attributes to an OutboundTemplate built from
	 * those attributes. A template without TEMPLATE_LOCATION gets
	 * "<account>/<wfGroupName>/outbound_templates"; with account "acct1" and group "grp1" that is
	 * "acct1/grp1/outbound_templates".
	 */
	public HashMap createOutboundMap(Node node)
    {
        HashMap retMap = new HashMap();
		NodeList nodes = node.getChildNodes();
		Node currNode;
		for (int i = 0; i < nodes.getLength(); i++)
        {
			currNode = nodes.item(i);
			if (currNode.getNodeType() == 1)
            {
				String currNodeName = currNode.getNodeName();
				HashMap attribMap = getAttribs(currNode);
				if (currNodeName.equals("OUTBOUND"))
                {
					NamedNodeMap attrs = currNode.getAttributes();
					if (attrs.getLength() > 0)
                    {
						String outTemplateId = (String)attribMap.get("ID");

						OutboundTemplate ot = new OutboundTemplate(attribMap);
                        if (ot.getTemplateLocation() == null || ot.getTemplateLocation().equals(""))
                        {
                            ot.setTemplateLocation(this.account + "/" + this.wfGroupName + "/outbound_templates");
                        }
						// Under a duplicate ID the later OUTBOUND replaces the earlier one, and an
						// OUTBOUND without ID is stored under the null key.
						retMap.put(outTemplateId, ot);
					}
				}
			}
		}

		return retMap;
	}

    /**
     * Builds the workflow's error handlers. Each OUTBOUND child with attributes becomes an
     * OutboundTemplate keyed by ID, after customizeEncoding renames the listed Japanese encodings.
     * When the template has a location, the location is rebased onto this account by
     * getTemplateLocation and the ARG children are split into inbound and outbound field lists;
     * without a location no field lists are set here.
     */
    public HashMap createErrorHandlerMap(Node node)
    {
        HashMap retMap = new HashMap();
        NodeList nodes = node.getChildNodes();

        String tempLoc;
        for(int i = 0; i < nodes.getLength(); ++i)
        {
            Node currNode = nodes.item(i);
            String currNodeName;
            if (currNode.getNodeType() == 1)
            {
                currNodeName = currNode.getNodeName();
                HashMap attribMap = this.getAttribs(currNode);
                // The encoding is rewritten before the template is built, so the OutboundTemplate
                // sees the renamed value.
                this.customizeEncoding(attribMap);
                if (currNodeName.equals("OUTBOUND"))
                {
                    NamedNodeMap attrs = currNode.getAttributes();
                    if (attrs.getLength() > 0)
                    {
                        String errorTemplateId = (String)attribMap.get("ID");
                        OutboundTemplate ot = new OutboundTemplate(attribMap);
                        if (ot.getTemplateLocation() != null)
                        {
                            tempLoc = this.getTemplateLocation(ot);
                            ot.setTemplateLocation(tempLoc);
                            ArrayList inFieldList = new ArrayList();
                            ArrayList outFieldList = new ArrayList();
                            // ARG children are split by ARGTYPE: IN goes to the inbound list and
                            // everything else to the outbound list.
                            this.fillFieldLists(currNode, inFieldList, outFieldList);
                            ot.setInboundFieldList(inFieldList);
                            ot.setOutboundFieldList(outFieldList);
                        }

                        // The handler is stored whether or not it had a location; a later
                        // duplicate ID replaces it.
                        retMap.put(errorTemplateId, ot);
                    }
                }
            }
        }

        return retMap;
    }


    /**
     * JSON counterpart in which each array entry is one handler object and its ARGS array supplies
     * the fields. getJSONObject throws for an entry that is not an object, which ends the whole
     * map build.
     */
    public HashMap<String, OutboundTemplate> createErrorHandlerMap(JSONArray jsonArray) {
        final HashMap<String, OutboundTemplate> retMap = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            final JSONObject currNode = jsonArray.getJSONObject(i);
            HashMap<String, String> attribMap = this.getAttribsFromJson(currNode);
            this.customizeEncoding(attribMap);

            final String errorTemplateId = attribMap.get("ID");
            final OutboundTemplate ot = new OutboundTemplate(attribMap);
            if (ot.getTemplateLocation() != null) {
                final String tempLoc = this.getTemplateLocation(ot);
                ot.setTemplateLocation(tempLoc);
                final ArrayList<Field> inFieldList = new ArrayList<Field>();
                final ArrayList<Field> outFieldList = new ArrayList<Field>();
                this.fillFieldLists(currNode.optJSONArray("ARGS"), inFieldList, outFieldList);
                ot.setInboundFieldList(inFieldList);
                ot.setOutboundFieldList(outFieldList);
            }
            retMap.put(errorTemplateId, ot);
        }

        return retMap;
    }

    /**
     * Normalises a template location so it is relative to the accounts root and owned by this
     * account. Everything up to and including "/accounts/", matched ignoring case, is dropped.
     * Then a first segment that is neither standard_template_library nor the current account is
     * replaced by the account. With account "acct1", "C:/x/Accounts/other/g/outbound_templates"
     * becomes "other/g/outbound_templates" and then "acct1/g/outbound_templates".
     */
    public String getTemplateLocation(OutboundTemplate ot)
    {
        String tempLoc = null;
        if (ot.getTemplateLocation() != null) {
            int idx;
            String tempAccount;
            tempLoc = ot.getTemplateLocation();
            idx = tempLoc.toLowerCase().indexOf("/accounts/");
            if (idx > -1)
                tempLoc = tempLoc.substring(idx + 10);

            idx = tempLoc.indexOf("/");
            if (idx > -1)
            {
                tempAccount = tempLoc.substring(0, idx).toLowerCase();
                // The first segment is compared lower-cased with the account as stored, so an
                // account field holding capitals never matches and its segment is always
                // rewritten.
                if (!"standard_template_library".equals(tempAccount) && !this.account.equals(tempAccount))
                    tempLoc = this.account + tempLoc.substring(idx);
            }
        }
        return tempLoc;
    }

    /**
     * For each OUTBOUND_CONDITION child, builds an OutboundCondition, which
     * createOutboundCondition appends to the returned list. It also registers a matching
     * OutboundTemplate in the workflow's outbound map under the condition's outbound ID, replacing
     * any entry with that ID.
     */
    public ArrayList<OutboundCondition> createOutboundConditions(ConditionalTemplate condTemplate, Node node, Workflow workflow)
    {
        ArrayList<OutboundCondition> outCondList = new ArrayList<OutboundCondition>(1);
        NodeList nodes = node.getChildNodes();
        for(int i = 0; i < nodes.getLength(); ++i) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == 1) {
                String currNodeName = currNode.getNodeName();
                HashMap<String, String> attribMap = this.getAttribs(currNode);
                if (currNodeName.equals("OUTBOUND_CONDITION"))
				{
                    OutboundCondition oc;
                    OutboundTemplate ot;
                    // The conditions are built before the template, because
                    // createTemplateForOutboundCondition copies the condition's final flags,
                    // including any VALIDATE_DATA recomputed for version 3.5.
                    oc = this.createOutboundCondition(workflow, outCondList, currNode, attribMap);
                    ot = this.createTemplateForOutboundCondition(oc);
                    workflow.getOutboundMap().put(oc.getOutboundId(), ot);
				}
            }
        }
        return outCondList;
    }


    /**
     * JSON counterpart reading the OUTBOUND_CONDITION array of a conditional-template object. A
     * missing array gives an empty list and non-object entries are skipped.
     */
    public ArrayList<OutboundCondition> createOutboundConditions(ConditionalTemplate condTemplate, JSONObject currNode, Workflow workflow) {
        ArrayList<OutboundCondition> outCondList = new ArrayList<OutboundCondition>(1);
        final JSONArray nodes = currNode.optJSONArray("OUTBOUND_CONDITION");
        if (nodes == null) {
            return outCondList;
        }
        for (int i = 0; i < nodes.length(); ++i) {
            final JSONObject node = nodes.optJSONObject(i);
            if (node == null) {
                continue;
            }
            HashMap<String, String> attribMap = this.getAttribsFromJson(node);
            final OutboundCondition oc = this.createOutboundCondition(workflow, outCondList, node, attribMap);
            final OutboundTemplate ot = this.createTemplateForOutboundCondition(oc);
            workflow.getOutboundMap().put(oc.getOutboundId(), ot);
        }
        return outCondList;
    }


	/**
	 * Creates a runtime outbound-template object from an outbound condition.
	 *
	 * @param oc outbound condition whose settings are copied into the template
	 * @return the created Outbound Template object
	 */
	public OutboundTemplate createTemplateForOutboundCondition(OutboundCondition oc) {
		// Boolean flags go in as String.valueOf text, for example "true", so the map holds only
		// strings, the same shape as a parsed attribute map.
		HashMap<String, Object> map = new HashMap<String, Object>();
		String id = oc.getOutboundId();
		map.put("ID", id);

		map.put("TEMPLATE", oc.getTemplate());
		map.put("TEMPLATE_LOCATION", oc.getTemplateLocation());
		map.put("OUTBOUND_NAME", oc.getOutboundName());
		map.put("STOP_ON_FAILED_OUTBOUND", String.valueOf(oc.isStopTranslatingOnError()));
		map.put("VALIDATE_DATA", String.valueOf(oc.isValidateData()));
		map.put("ELEMENT_VALIDATE_DATA", String.valueOf(oc.isElementValidateData()));
		map.put("SEGMENT_VALIDATE_DATA", String.valueOf(oc.isSegmentValidateData()));
		map.put("TRANSACTIONSET_VALIDATE_DATA", String.valueOf(oc.isTransactionSetValidateData()));
		map.put("FUNCTIONAL_GROUP_VALIDATE_DATA", String.valueOf(oc.isFunctionalGroupValidateData()));
		map.put("SUPPR_EDI_VALID_ELEM_TOO_MANY", String.valueOf(oc.isSuppresEDIExcessElements()));
		OutboundTemplate ot = new OutboundTemplate(map);

		return ot;
	}

	/**
	 * Creates runtime object of OutboundCondition
	 *
	 * @param outCondList existing list of conditions to append to
	 * @param currNode    node holding the child conditions
	 * @param attribMap   map of attributes already parsed from the node
	 * @return the created outbound condition
	 */
	public OutboundCondition createOutboundCondition(Workflow workflow,
													 ArrayList<OutboundCondition> outCondList,
													 Node currNode, HashMap<String, String> attribMap) {
		// The location is lower-cased before the "/accounts/" prefix is cut, but the lower-cased
		// text is stored only when that prefix is found; otherwise the location keeps its case.
		OutboundCondition oc = new OutboundCondition(account, attribMap);
		if (oc.getTemplateLocation() != null) {
			String tempLoc = oc.getTemplateLocation().toLowerCase();
			int idx = tempLoc.indexOf("/accounts/");
			if (idx > -1) {
				oc.setTemplateLocation(tempLoc.substring(idx + 10));
			}
		}

		OutboundTemplateMaintenance otMaint = null;
		// For version 3.5 templates VALIDATE_DATA is recomputed from the referenced outbound
		// template. It is true when any field in the header, body or trailer loop is required,
		// searched in that order and stopping at the first hit, and false for DATABASE templates.
		// Any exception leaves the flag as parsed.
		if (isWorkflowVersion35(currNode)) {
			boolean found = false;
			try {
				otMaint = getOutboundTemplate(oc.getTemplateLocation(), oc.getTemplate());
				if ("DATABASE".equals(otMaint.getFileType())) {
					found = false;
				} else {
					Loop loop = otMaint.getHeaderLoop();
					found = checkForRequiredOutboundFieldsRecurse(loop);
					if (!found) {
						loop = otMaint.getBody();
						found = checkForRequiredOutboundFieldsRecurse(loop);
						if (!found) {
							loop = otMaint.getTrailerLoop();
							found = checkForRequiredOutboundFieldsRecurse(loop);
						}
					}
				}

				// Setting the flag here overrides whatever VALIDATE_DATA attribute the condition
				// carried.
				oc.setValidateData(found);
			} catch (Exception exc) {
			}
		}

		if (isBuildPreEDIPhase2(workflow)) {
			updateOutboundCondition(oc);
		}

		// Nested CONDITION children become the condition's rule list, and the condition is
		// appended only after that list is set.
		oc.setConditionList(getConditionsFromNode(currNode));
		outCondList.add(oc);
		return oc;
	}

	/**
	 * Creates runtime object of OutboundCondition
	 *
	 * @param outCondList existing list of conditions to append to
	 * @param currNode    node holding the child conditions
	 * @param attribMap   map of attributes already parsed from the node
	 * @return the created outbound condition
	 */
	public OutboundCondition createOutboundCondition(Workflow workflow,
													 ArrayList<OutboundCondition> outCondList,
													 JSONObject currNode, HashMap<String, String> attribMap) {
		OutboundCondition oc = new OutboundCondition(account, attribMap);
		if (oc.getTemplateLocation() != null) {
			String tempLoc = oc.getTemplateLocation().toLowerCase();
			int idx = tempLoc.indexOf("/accounts/");
			if (idx > -1) {
				oc.setTemplateLocation(tempLoc.substring(idx + 10));
			}
		}
		OutboundTemplateMaintenance otMaint = null;
		// Here the version check looks for a VERSION key on the outbound-condition object itself,
		// whereas the XML form reads the document root.
		if (isWorkflowVersion35(currNode)) {
			boolean found = false;
			try {
				otMaint = getOutboundTemplate(oc.getTemplateLocation(), oc.getTemplate());
				if ("DATABASE".equals(otMaint.getFileType())) {
					found = false;
				} else {
					Loop loop = otMaint.getHeaderLoop();
					found = checkForRequiredOutboundFieldsRecurse(loop);
					if (!found) {
						loop = otMaint.getBody();
						found = checkForRequiredOutboundFieldsRecurse(loop);
						if (!found) {
							loop = otMaint.getTrailerLoop();
							found = checkForRequiredOutboundFieldsRecurse(loop);
						}
					}

				}
				oc.setValidateData(found);
			} catch (Exception exc) {
			}
		}

		if (isBuildPreEDIPhase2(workflow)) {
			updateOutboundCondition(oc);
		}
		// Rules come from this condition object's own CONDITION array.
		oc.setConditionList(getConditionsFromJson(currNode));
		outCondList.add(oc);
		return oc;
	}

	/**
	 * True only when the root element of the node's owner document has VERSION exactly "3.5". A
	 * null node, missing document or attribute, or any exception gives false.
	 */
	private boolean isWorkflowVersion35(Node node) {
		boolean result = false;
		if (node == null || node.getOwnerDocument() == null) {
			//do nothing
		} else {
			try {
				Node wfDefnNode = node.getOwnerDocument().getDocumentElement();
				if (wfDefnNode == null || wfDefnNode.getAttributes() == null) {
					//do nothing
				} else {
					Node versionNode = wfDefnNode.getAttributes().getNamedItem("VERSION");
					if (versionNode != null) {
						String versionValue = versionNode.getNodeValue();
						// An exact string match, so "3.50" or " 3.5" do not count.
						result = "3.5".equals(versionValue);
					}
				}
			} catch (Exception e) {/*ignore*/}
		}
		return result;
	}

	/**
	 * Compares with the String "3.5" by equals, so a numeric JSON value 3.5, which org.json holds
	 * as a number, does not match.
	 */
	private boolean isWorkflowVersion35(JSONObject currNode) {
		boolean result = false;
		if (currNode.has("VERSION")) {
			result = "3.5".equals(currNode.get("VERSION"));
		}
		return result;
	}

	/**
	 * Checks whether the workflow build predates the 997 build.
	 *
	 * @param wf workflow object to check
	 * @return {@code true} if pre 997 build
	 */
	public boolean isBuildPre997(Workflow wf) {
		boolean result = false;
		try {
			String buildValue = wf.getBuildNumber();
			// The build number is read as a yymmdd value and compared with a fixed cutoff. A
			// missing, non-numeric or unparsable build gives false, so unknown builds are treated
			// as newer than the cutoff.
			if (buildValue != null && TextUtil.isPositiveIntegralNumeric(buildValue)) {
				result = DateUtil.isDateBeforeCompareDate_yymmdd(buildValue, "081208");
			}
		} catch (Exception ignore) {/*no-op*/}
		return result;
	}

	/**
	 * Checks whether the workflow build predates the EDI phase 2 build.
	 *
	 * @param wf workflow object to check
	 * @return 'true' if pre EDIPhase2 build
	 */
	public boolean isBuildPreEDIPhase2(Workflow wf) {
		boolean result = false;
		try {
			String buildValue = wf.getBuildNumber();
			// Uses TextUtil.isIntegralNumeric where isBuildPre997 uses isPositiveIntegralNumeric,
			// and compares against a different yymmdd cutoff; errors again give false.
			if (buildValue != null && TextUtil.isIntegralNumeric(buildValue)) {
				result = (DateUtil.isDateBeforeCompareDate_yymmdd(buildValue, "101104"));
			}
		} catch (Exception ignore) {/*no-op*/}

		return result;
	}

	/**
	 * Hook for updating conditional templates of older builds; currently does nothing.
	 *
	 * @param condTemplate {@code ConditionalTemplate} to update
	 */
	public void updateConditionalTemplate(ConditionalTemplate condTemplate) {

	}

	/**
	 * Hook for updating outbound conditions of older builds; only reads the validation flag.
	 *
	 * @param oc Outbound condition object to interrogate
	 */
	public void updateOutboundCondition(OutboundCondition oc) {
		// A null condition is accepted and ignored.
		if (oc != null) {
			oc.isValidateData();
		}
	}

	/**
	 * Loads an outbound template's definition by building a temporary OutboundTemplate named
	 * INTERNAL_NEW with the given location and file name and asking it for its maintenance object.
	 * Any exception yields an empty OutboundTemplateMaintenance instead of propagating, so callers
	 * always get a non-null object.
	 */
	private OutboundTemplateMaintenance getOutboundTemplate(String templatePath, String templateName) {
		OutboundTemplateMaintenance otMaint = new OutboundTemplateMaintenance();

		try {
			OutboundTemplate ot = new OutboundTemplate();
			ot.setName("INTERNAL_NEW");
			ot.setTemplateLocation(templatePath);
			ot.setTemplateFileName(templateName);
			otMaint = ot.getOutboundTemplateMaintenance();
		} catch (Exception exc) {
			otMaint = new OutboundTemplateMaintenance();
		}
		return otMaint;
	}

	/**
	 * Depth-first search of a loop's field list that returns true at the first Field marked
	 * required and descends into nested Loops in list order. A null loop, entries of other types
	 * and any exception give false.
	 */
	private boolean checkForRequiredOutboundFieldsRecurse(Loop loop) {
		boolean found = false;
		try {
			if (loop != null) {
				ArrayList list = loop.getFieldList();
				Iterator itr = list.iterator();
				while (itr.hasNext()) {
					Object obj = itr.next();
					if (obj instanceof Field) {
						Field field = (Field) obj;
						if (field.isRequired()) {
							found = true;
							break;
						}
					} else if (obj instanceof Loop) {
						Loop childLoop = (Loop) obj;
						// A required field deep in a nested loop ends the whole search, since
						// every level breaks out as soon as a child reports true.
						found = checkForRequiredOutboundFieldsRecurse(childLoop);
						if (found) {
							break;
						}
					}
				}
			}
		} catch (Exception exc) {
		}

		return found;
	}

	/**
	 * Renames encodings in place: windows-31j and Shift_JIS become OI-Shift_JIS, and IBM-KANJI
	 * becomes IBM-KANJI_EBCDIC-JP. Other values pass through, and the match is case-sensitive, so
	 * "shift_jis" is left as it is.
	 */
	private void customizeEncoding(HashMap attribMap) {
		String encoding = (String) attribMap.get("ENCODING");
		if (encoding != null) {
			if (encoding.equals("windows-31j") || encoding.equals("Shift_JIS")) {
				attribMap.put("ENCODING", "OI-Shift_JIS");
			}
			if (encoding.equals("IBM-KANJI")) {
				attribMap.put("ENCODING", "IBM-KANJI_EBCDIC-JP");
			}
		}
	}

	/**
	 * Creates runtime object of IWorkflowItem
	 *
	 * @param node     node with child/nested items to be added to the object
	 * @param workflow Workflow object
	 * @return the created workflow item, or {@code null} if none could be created
	 */
	public IWorkflowItem createWfItem(Node node, Workflow workflow) {
		// WorkflowFactory picks the item class from the attribute map. When it returns null the
		// children are not read and null is returned, and every caller here skips a null item.
		HashMap itemAttribMap = getAttribs(node);
		IWorkflowItem wfItem = WorkflowFactory.getWfItem(itemAttribMap);
		if (wfItem != null) {
			wfItem.setParentItem(workflow);
			String archiveData = (String)  itemAttribMap.get("ARCHIVE_TRANSACTION_FILES");
			// An item without its own ARCHIVE_TRANSACTION_FILES attribute inherits the workflow's
			// archive setting.
			if (archiveData == null){
				wfItem.setArchiveTransactionData(workflow.archiveTransactionData());
			}
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node currNode = nodes.item(i);
				if (currNode.getNodeType() == 1) {
					String currNodeName = currNode.getNodeName();
					// TRADING_PARTNER_LOOKUP and TRACKING_REPORT_ITEM are matched ignoring case
					// and cast the item to the matching type, so they can appear only under items
					// of that type. The chain below still runs for them but matches none of its
					// branches.
					if (currNodeName.equalsIgnoreCase("TRADING_PARTNER_LOOKUP")){
						List<Field> tpLokupFields = fillTpList(currNode);
						((TradingPartnerItem) wfItem).setTpLookUpFields(tpLokupFields);
					}else
					if (currNodeName.equalsIgnoreCase("TRACKING_REPORT_ITEM")) {
						HashMap attribMap = getAttribs(currNode);
						TrackingReportFieldList trackingReportFields = fillTrackingReportFieldList(currNode);
						com.norsalor.bridgegate.workflow.TrackingReportItem tri = (com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem;
						tri.setTrackingReportFieldList(trackingReportFields);
						// Adding "" turns a missing attribute into the text "null" rather than a
						// null reference.
						tri.setName(attribMap.get("NAME") + "");
						tri.setStatementType(attribMap.get("TRI_STMT_TYPE") + "");
						tri.setReportName(attribMap.get("TRI_RPT_NAME") + "");
						tri.setOnStatementErrorInsertUpdate(attribMap.get("ON_STATEMENT_ERROR_FLIP") + "");
						tri.setUnique(attribMap.get("UNIQUE") + "");
					}
					// Attributes of this child element, read once and shared by the branches
					// below.
					HashMap attribMap = getAttribs(currNode);
					if (currNodeName.equals("CONDITION")) {
						wfItem.getConditionList().add(createConditions(currNode));
					} else if (currNodeName.equals("ARGUMENT")) {
						// ARGUMENT nodes are skipped
					} else if (currNodeName.equals("INBOUND")) {
						// RUN_ON_PRIMARY=TRUE sets the item's run-on server from the label
						// LBL_RUN_ON_PRIMARY. The key is then removed whatever its value, so it is
						// not kept among the adapter attributes.
						if ((attribMap.get("RUN_ON_PRIMARY")) != null) {
							if ("TRUE".equalsIgnoreCase((String) attribMap.get("RUN_ON_PRIMARY"))) {
								String label = ((GetData) wfItem).getRunOnServerCore("LBL_RUN_ON_PRIMARY");
								((GetData) wfItem).setRunOnServer(label);
							}
							attribMap.remove("RUN_ON_PRIMARY");
						}
						// Encoding names are renamed before the map is handed to the item.
						customizeEncoding(attribMap);
						((GetData) wfItem).setAdapterAttribMap(attribMap);

						ArrayList inFieldList = new ArrayList();
						ArrayList outFieldList = new ArrayList();
						// ARG children are split by ARGTYPE into the item's inbound and outbound
						// field lists.
						fillFieldLists(currNode, inFieldList, outFieldList);
						((GetData) wfItem).setInboundFieldList(inFieldList);
						((GetData) wfItem).setOutboundFieldList(outFieldList);

						// OPERATION children are added to attribMap under WS_OPERATIONS_LIST after
						// that map was handed to the item; getWsOperationListJSON and
						// saveWsOperationList look for the list under that key in the item's
						// adapter map.
						List<Operation> wsOperationList = new ArrayList<Operation>();
						fillWsOperationList(currNode, wsOperationList);
						attribMap.put("WS_OPERATIONS_LIST", wsOperationList);

					} else if (currNodeName.equals("OUTBOUND")) {
						// OUTBOUND is applied only under SendData items; under any other item type
						// it is ignored.
						if (wfItem instanceof SendData) {
							customizeEncoding(attribMap);
							SendData sendData = (SendData) wfItem;
							HashMap outboundMap = workflow.getOutboundMap();
							OutboundTemplate ot = (OutboundTemplate) outboundMap.get(sendData.getOutboundId());

							String templateFileLocation = (String) attribMap.get("TEMPLATE_LOCATION");
							// When an account is set, the first segment of TEMPLATE_LOCATION is
							// replaced by it, so account "acct1" turns
							// "other/g/outbound_templates" into "acct1/g/outbound_templates". A
							// location without '/' gets the account put in front, since indexOf
							// gives -1 and substring(0) keeps the whole text.
							if (account != null && account.length() > 0 && templateFileLocation != null && templateFileLocation.length() > 0) {
								int idx1 = templateFileLocation.indexOf("/");
								String tmpFile = templateFileLocation.substring(idx1 + 1);
								templateFileLocation = account + "/" + tmpFile;
								attribMap.put("TEMPLATE_LOCATION", templateFileLocation);
							}
							// If the workflow already holds a template under the item's outbound
							// ID, that template's adapter attributes are cleared and refilled from
							// this element, without OUTBOUND_ID. Otherwise a new template is built
							// and registered.
							if (ot != null) {
								ot.setAccountName(account);
								ot.getAdapterAttributeMap().clear();
								ot.getAdapterAttributeMap().putAll(attribMap);
								ot.getAdapterAttributeMap().remove("OUTBOUND_ID");

							} else {
								//Build a new one
								attribMap.remove("OUTBOUND_ID");
								// The new template is registered under the element's ID attribute,
								// while the lookup above used the item's outbound ID.
								ot = new OutboundTemplate(account, attribMap);
								outboundMap.put(attribMap.get("ID"), ot);
							}
							sendData.setOutboundTemplate(ot);

							ArrayList fieldList = new ArrayList();

							ArrayList inFieldList = new ArrayList();
							ArrayList outFieldList = new ArrayList();
							// The field lists replace any that an existing template already had.
							fillFieldLists(currNode, inFieldList, outFieldList);
							ot.setInboundFieldList(inFieldList);
							ot.setOutboundFieldList(outFieldList);
						}
					} else if (currNodeName.equals("CONDITIONAL_TEMPLATE")) {
						ConditionalTemplate condTemplate = new ConditionalTemplate(account, attribMap);
						// As for outbound conditions, the location is stored lower-cased and cut
						// after "/accounts/" only when that prefix is present.
						if (condTemplate.getTemplateLocation() != null) {
							String tempLoc = condTemplate.getTemplateLocation().toLowerCase();
							int idx = tempLoc.indexOf("/accounts/");
							if (idx > -1) {
								condTemplate.setTemplateLocation(tempLoc.substring(idx + 10));
							}

							// A template with no DATA_TYPE but with a line delimiter gets its type
							// by parsing the inbound template file at "<location>/<name>".
							if ((condTemplate.getDataType() == null || condTemplate.getDataType().length() == 0) &&
									condTemplate.getLineDelimiter() != null) {
								InboundTemplateMaintenance inboundTemplateMaintenance = new InboundTemplateMaintenance();
								inboundTemplateMaintenance.parseTemplate(condTemplate.getTemplateLocation() + "/" + condTemplate.getTemplateName(), true);
								condTemplate.setDataType(inboundTemplateMaintenance.getFileType());
							}
						}

						if (isBuildPre997(workflow)) {
							updateConditionalTemplate(condTemplate);
						}

						// Outbound conditions are built before the conditional template is added,
						// and building them also registers their templates in the workflow's
						// outbound map.
						condTemplate.setOutboundConditions(createOutboundConditions(condTemplate, currNode, workflow));
						wfItem.getCondTemplateList().add(condTemplate);
					} else if (currNodeName.equals("ERROR_CONDITION")) {
						// The error condition gets its handler settings from attribMap and its
						// rules from the nested CONDITION children.
						ErrorCondition ec = new ErrorCondition(attribMap);
						ec.setConditionList(getConditionsFromNode(currNode));
						wfItem.getErrorConditions().add(ec);
					} else if (currNodeName.equals("WF_ITEM")) {
						// WF_ITEM, LOOP_ITEM and IF_ITEM children are all built recursively with
						// the same workflow as parent and appended to this item's list; each
						// child's own attributes decide its class.
						IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
						if (innerWfItem != null) {
							wfItem.getItemList().add(innerWfItem);
						}
					} else if (currNodeName.equals("PLUGIN")) {
						Plugin newPlugin = new Plugin();
						newPlugin = getPluginMap(currNode, newPlugin);
						((CallPlugin) wfItem).setPlugin(newPlugin);
					} else if (currNodeName.equals("SYNC_RESPONSE")) {
						String swfid = (String) attribMap.get("SYNC_WF_ID");
						String swfName = (String) attribMap.get("SYNC_WF_NAME");
						((SendData) wfItem).setSyncWfId(swfid);
						((SendData) wfItem).setSyncWfName(swfName);
					} else if (currNodeName.equals("LOOP_ITEM")) {
						IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
						if (innerWfItem != null) {
							wfItem.getItemList().add(innerWfItem);
						}
					} else if (currNodeName.equals("IF_ITEM")) {
						IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
						if (innerWfItem != null) {
							wfItem.getItemList().add(innerWfItem);
						}
					} else if (currNodeName.equals("ELSE_ITEM")) {
						// ELSE_ITEM children go to an ElseItemList created on first use; the cast
						// requires the parent to be an ItemList.
						IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
						if (innerWfItem != null) {
							if (((ItemList) wfItem).getElseItem() == null) {
								((ItemList) wfItem).setElseItemList(new ElseItemList());
							}
							((ItemList) wfItem).getElseItem().addItemToList(innerWfItem);
						}
					} else if (currNodeName.equals("VARIABLE")) {
						if (wfItem instanceof VariableItem) {
							VariableItem varItem = (VariableItem) wfItem;
							// ISGLOBAL is read from the VariableItem's own attributes, not from
							// the VARIABLE child, and is applied again for each VARIABLE child.
							String isGlobal = (String) itemAttribMap.get("ISGLOBAL");
							((VariableItem) wfItem).setIsGlobal(Boolean.parseBoolean(isGlobal));
							HashMap fieldMap = getAttribs(currNode);
							// Each VARIABLE child becomes one entry in document order.
							Variable var = Variable.createVariable(fieldMap, "VARIABLE");
							varItem.getVariableList().add(var);
						}
					} else if (currNodeName.equals("COMMENTS")) {
						// COMMENTS holds notes on any item, while COMMENT is the body of a
						// CommentItem; both use the first text node, URL-decoded.
						wfItem.setComments(decodeComments(currNode.getChildNodes()));
					} else if (currNodeName.equals("COMMENT")) {
						if (wfItem instanceof com.norsalor.bridgegate.workflow.CommentItem) {
							((com.norsalor.bridgegate.workflow.CommentItem) wfItem).setComment(decodeComments(currNode.getChildNodes()));
						}
					}

				}
			}
		}
		return wfItem;
	}

	public IWorkflowItem createWfItemFromJson(JSONObject item, Workflow workflow) {
		try {
			// JSON counterpart of createWfItem. The factory picks the class from the item's scalar
			// attributes, then each key of the item object is dispatched by its upper-cased name.
			// Any exception while building the item or its children is printed and turns the whole
			// item into null, which callers skip.
			HashMap attrMap = this.getAttribsFromJson(item);
			IWorkflowItem wfItem = WorkflowFactory.getWfItem(attrMap);
			JSONObject currNode = item;
			// optString returns "" rather than null for a missing ACTION, so only a null from the
			// factory ends the build at this point.
			String action = currNode.optString("ACTION");
			if (action == null || wfItem == null) {
				return null;
			}
			wfItem.setParentItem(workflow);
			String archiveData = (String) attrMap.get("ARCHIVE_TRANSACTION_FILES");
			if (archiveData == null) {
				// An item without ARCHIVE_TRANSACTION_FILES inherits the workflow's archive
				// setting, as in the XML form.
				wfItem.setArchiveTransactionData(workflow.archiveTransactionData());
			}
			currNode.keySet().forEach(key -> {
				// itemAttribMap holds the scalar attributes of an object-valued key such as
				// INBOUND or OUTBOUND and stays empty for array or scalar keys.
				HashMap itemAttribMap = new HashMap();
				if (currNode.get(key) instanceof JSONObject) {
					itemAttribMap = this.getAttribsFromJson(currNode.getJSONObject(key));
				}
				itemAttribMap.remove("ARGS");
				switch (key.toUpperCase()) {
					case "TRADING_PARTNER_LOOKUP":
						// fillTpListFromJson reads the TRADING_PARTNER_LOOKUP array from the item
						// object itself.
						List<Field> tpLokupFields = fillTpListFromJson(currNode);
						((TradingPartnerItem) wfItem).setTpLookUpFields(tpLokupFields);
						break;
					case "TRACKING_REPORT_ITEM":
						// Unlike the XML form, missing tracking-report attributes stay null here
						// instead of becoming the text "null".
						HashMap<String, String> attribMap = getAttribsFromJson(currNode.getJSONObject(key));
						TrackingReportFieldList trackingReportFields = this
								.fillTrackingReportFieldListFromJson(currNode.getJSONObject(key));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setTrackingReportFieldList(trackingReportFields);
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setName(attribMap.get("NAME"));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setStatementType(attribMap.get("TRI_STMT_TYPE"));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setReportName(attribMap.get("TRI_RPT_NAME"));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setOnStatementErrorInsertUpdate(attribMap.get("ON_STATEMENT_ERROR_FLIP"));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setUnique(attribMap.get("UNIQUE"));
						break;
					case  "CONDITION":
						// CONDITION must be an array; each entry is cast to JSONObject and built
						// with its nested conditions.
						JSONArray conditions = currNode.optJSONArray(key);
						if (conditions != null) {
							conditions.forEach(c -> {
								wfItem.getConditionList().add(createConditionsFromJson((JSONObject) c));
							});
						}
						break;
					case "INBOUND":
						// Same RUN_ON_PRIMARY handling as the XML form: the flag picks the run-on
						// server and is then removed from the map.
						if (itemAttribMap.get("RUN_ON_PRIMARY") != null) {
			                if ("TRUE".equalsIgnoreCase((String) itemAttribMap.get("RUN_ON_PRIMARY"))) {
			                    (
			                    		(
			                    		GetData) wfItem
			                    ).setRunOnServer((
			                    		(
			                    		GetData) wfItem
			                    ).getRunOnServerCore("LBL_RUN_ON_PRIMARY"));
							}
							itemAttribMap.remove("RUN_ON_PRIMARY");
						}
						customizeEncoding(itemAttribMap);
						(
								(GetData) wfItem
						).setAdapterAttribMap(itemAttribMap);
						ArrayList inFieldList = new ArrayList();
						ArrayList outFieldList = new ArrayList();
						// getJSONObject throws if INBOUND is not an object. Its ARGS and
						// OPERATIONS arrays supply the field lists and the web-service operations.
						fillFieldLists( currNode.getJSONObject(key).optJSONArray("ARGS"), inFieldList, outFieldList);
						((GetData) wfItem).setInboundFieldList(inFieldList);
						((GetData) wfItem).setOutboundFieldList(outFieldList);
						List<Operation> wsOperationList = new ArrayList<>();
						fillWsOperationList(currNode.getJSONObject(key).optJSONArray("OPERATIONS"), wsOperationList);
						// As in the XML form, the operations are added to the map after the map
						// was handed to the item.
						itemAttribMap.put("WS_OPERATIONS_LIST", wsOperationList );
						break;
					case "OUTBOUND":
						if (wfItem instanceof SendData) {
							customizeEncoding(itemAttribMap);
							SendData sendData = (SendData) wfItem;
							HashMap outboundMap = workflow.getOutboundMap();
							OutboundTemplate ot = (OutboundTemplate) outboundMap.get(sendData.getOutboundId());
							String templateFileLocation = (String) itemAttribMap.get("TEMPLATE_LOCATION");
							// The first path segment of TEMPLATE_LOCATION is replaced by the
							// account, as in createWfItem.
							if (account != null && account.length() > 0 && templateFileLocation != null && templateFileLocation.length() > 0) {
								int idx1 = templateFileLocation.indexOf("/");
			
								String tmpFile = templateFileLocation.substring(idx1 + 1);
								templateFileLocation = account + "/" + tmpFile;
			
								itemAttribMap.put("TEMPLATE_LOCATION", templateFileLocation);
							}
							// An existing template under the item's outbound ID is refilled in
							// place, and a new one is registered under the ID attribute.
							if (ot != null) {
								ot.setAccountName(account);
								ot.getAdapterAttributeMap().clear();
								ot.getAdapterAttributeMap().putAll(itemAttribMap);
								ot.getAdapterAttributeMap().remove("OUTBOUND_ID");
							} else {
								itemAttribMap.remove("OUTBOUND_ID");
								ot = new OutboundTemplate(account, itemAttribMap);
								outboundMap.put(itemAttribMap.get("ID"), ot);
							}
							sendData.setOutboundTemplate(ot);
							ArrayList outPutResolvedList = new ArrayList();
							ArrayList inFieldList_in = new ArrayList();
							ArrayList outFieldList_in = new ArrayList();
							// ARGS inside OUTBOUND supplies both field lists, split by ARGTYPE.
							fillFieldLists(currNode.getJSONObject(key).optJSONArray("ARGS"), inFieldList_in, outFieldList_in);
							ot.setInboundFieldList(inFieldList_in);
							ot.setOutboundFieldList(outFieldList_in);
						}
						break;
					case "CONDITIONAL_TEMPLATE":
						// CONDITIONAL_TEMPLATE is an array. Each entry's scalar attributes build
						// one template, and that entry's own OUTBOUND_CONDITION array builds its
						// conditions.
						JSONArray condArray = currNode.optJSONArray(key);
						if (condArray != null) {
							condArray.forEach(c -> {
								HashMap itmMap = getAttribsFromJson((JSONObject) c);
								ConditionalTemplate condTemplate = new ConditionalTemplate(account, itmMap);
								if (condTemplate.getTemplateLocation() != null) {
									String tempLoc = condTemplate.getTemplateLocation().toLowerCase();
									int idx = tempLoc.indexOf("/accounts/");
									if (idx > -1) {
										condTemplate.setTemplateLocation(tempLoc.substring(idx + 10));
									}
									if ((condTemplate.getDataType() == null || condTemplate.getDataType().length() == 0)
											&& condTemplate.getLineDelimiter() != null) {
										InboundTemplateMaintenance inboundTemplateMaintenance = new InboundTemplateMaintenance();
										inboundTemplateMaintenance.parseTemplate(condTemplate.getTemplateLocation() + "/"
												+ condTemplate.getTemplateName(), true);
										condTemplate.setDataType(inboundTemplateMaintenance.getFileType());
									}
								}
								// Workflows from older builds need their conditional templates updated.
								if (isBuildPre997(workflow)) {
									updateConditionalTemplate(condTemplate);
								}
								condTemplate.setOutboundConditions(createOutboundConditions(condTemplate, (JSONObject)c, workflow));
								wfItem.getCondTemplateList().add(condTemplate);
							});
						}
						break;
					case "ERROR_CONDITION":
						// ERROR_CONDITION may be an array or a single object; a single object is
						// wrapped in a one-element array so both go through the same loop.
						JSONArray ecArray = currNode.optJSONArray(key) != null ? currNode.optJSONArray(key) : new JSONArray().put(currNode.getJSONObject(key));
						ecArray.forEach(ecNode -> {
							ErrorCondition ec = new ErrorCondition(getAttribsFromJson((JSONObject) ecNode));
							ec.setConditionList(getConditionsFromJson((JSONObject) ecNode));
							wfItem.getErrorConditions().add(ec);
						});
						break;
					case "WF_ITEM":
						// Nested WF_ITEM arrays are built recursively, and children that fail or
						// that the factory does not know come back null and are skipped.
						currNode.optJSONArray(key).forEach(item1 -> {
							IWorkflowItem innerWfItem = createWfItemFromJson((JSONObject) item1, workflow);
							if (innerWfItem != null) {
								wfItem.getItemList().add(innerWfItem);
							}
						});
						break;
					case "PLUGIN":
						Plugin newPlugin = new Plugin();
						// PLUGIN uses the IN_ARG/OUT_ARG reader, which matches the layout
						// pluginToJSON writes.
						newPlugin = getPluginMap(currNode.optJSONObject("PLUGIN"), newPlugin);
						((CallPlugin) wfItem).setPlugin(newPlugin);
						break;
					case "SYNC_RESPONSE":
						String swfid = (String) itemAttribMap.get("SYNC_WF_ID");
						String swfName = (String) itemAttribMap.get("SYNC_WF_NAME");
						((SendData) wfItem).setSyncWfId(swfid);
						((SendData) wfItem).setSyncWfName(swfName);
						break;
					case "ELSE_WF_ITEM":
						// ELSE_WF_ITEM entries go to the item's ElseItemList, created before the
						// first non-null entry; getItemListJSON writes else branches under this
						// key.
						currNode.optJSONArray(key).forEach(item1 -> {
							IWorkflowItem loopItem = createWfItemFromJson((JSONObject) item1, workflow);
							if (((ItemList) wfItem).getElseItem() == null && loopItem != null){
								((ItemList) wfItem).setElseItemList(new ElseItemList());
							}
							((ItemList) wfItem).getElseItem().addItemToList(loopItem);
						});
						break;
					case "VARIABLE":
						if (wfItem instanceof VariableItem) {
							VariableItem varItem = (VariableItem) wfItem;
							// ISGLOBAL comes from the item object's own scalar attributes, and a
							// missing value parses as false.
							String isGlobal = (String) getAttribsFromJson(currNode).get("ISGLOBAL");
							varItem.setIsGlobal(Boolean.parseBoolean(isGlobal));
							JSONArray variableArray = currNode.optJSONArray(key);
							if (variableArray != null) {
								variableArray.forEach(v -> {
									HashMap<String, String> fieldMap = getAttribsFromJson((JSONObject) v);
									Variable variable = Variable.createVariable(fieldMap, "VARIABLE");
									varItem.getVariableList().add(variable);
								});
							}
						}
						break;
					case "COMMENTS":
						// COMMENTS is read from the item object and URL-decoded, falling back to
						// the raw text.
						wfItem.setComments(decodeComments(currNode.optString("COMMENTS")));
						break;
					case "COMMENT":
						if (wfItem instanceof com.norsalor.bridgegate.workflow.CommentItem) {
							((com.norsalor.bridgegate.workflow.CommentItem) wfItem).setComment(decodeComments(currNode.optString("COMMENT")));
						}
						break;
					case "LOOP_ITEM":
					// These keys get no handling here, because nested loop, if and error-handler
					// items are written and read back as WF_ITEM arrays.
					case "IF_ITEM":
					case "ERROR_HANDLER":
					default:
						break;
				}
			});
			// Reached only when every key was handled without an exception; otherwise the catch
			// below returns null.
			return wfItem;
		 } catch (Exception e) {
         e.printStackTrace();
         return null;
     	}
	}
	
/**
 * Builds and attaches one conditional template when the object's "name" value, upper-cased, is
 * CONDITIONAL_TEMPLATE. The steps match the CONDITIONAL_TEMPLATE case of createWfItemFromJson,
 * including the location rewrite, the data-type lookup and the outbound conditions.
 */
private void handleConditionalTemplate(JSONObject currNode, IWorkflowItem wfItem, Workflow workflow) {
        
        String currNodeName = ((String)currNode.optString("name", "")).toUpperCase();
        
        if (currNodeName.equals("CONDITIONAL_TEMPLATE")) {
            ConditionalTemplate condTemplate = new ConditionalTemplate(account, this.getAttribsFromJson(currNode));
            if (condTemplate.getTemplateLocation() != null) {
                String tempLoc = condTemplate.getTemplateLocation().toLowerCase();
                int idx = tempLoc.indexOf("/accounts/");
                if (idx > -1)
                    condTemplate.setTemplateLocation(tempLoc.substring(idx + 10));
                if ((condTemplate.getDataType() == null || condTemplate.getDataType().length() == 0) && condTemplate.getLineDelimiter() != null) {
                    InboundTemplateMaintenance inboundTemplateMaintenance = new InboundTemplateMaintenance();
                    inboundTemplateMaintenance.parseTemplate(condTemplate.getTemplateLocation() + "/" + condTemplate.getTemplateName(), true);
                    condTemplate.setDataType(inboundTemplateMaintenance.getFileType());
                }
            }
            // Workflows from older builds need their conditional templates updated.
            if (isBuildPre997(workflow)) {
                updateConditionalTemplate(condTemplate);
            }
            condTemplate.setOutboundConditions(createOutboundConditions(condTemplate, currNode, workflow));
            wfItem.getCondTemplateList().add(condTemplate);
        }
    }

/**
 * Builds one Variable for each VARIABLE child element in document order; children with other names
 * are ignored.
 */
public VariableList createVariableList(Node node1) {
		VariableList variableList = new VariableList();
		NodeList nodes = node1.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node currNode = nodes.item(i);
			if (currNode.getNodeType() == Node.ELEMENT_NODE) {
				String currNodeName = currNode.getNodeName();
				if (currNodeName.equals("VARIABLE")) {
					HashMap fieldMap = getAttribs(currNode);
					Variable variable = Variable.createVariable(fieldMap, "VARIABLE");
					variableList.add(variable);
				}
			}
		}
		return variableList;
	}
	
	

	/**
	 * For each child element, puts a map of its attributes into tempMap under the element name,
	 * URL-decoding DELIMITER. A later element with the same name replaces the earlier map, and an
	 * element without attributes maps to an empty map. currNode is reused as the loop variable,
	 * which does not affect the caller.
	 */
	public void fillHashMap(Node currNode, HashMap tempMap) {
		NodeList nodes = currNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			currNode = nodes.item(i);
			if (currNode.getNodeType() == Node.ELEMENT_NODE) {
				String currNodeName = currNode.getNodeName();
				NamedNodeMap attrs = currNode.getAttributes();
				HashMap attribMap = new HashMap();
				int attrsLength = attrs.getLength();
				if (attrsLength > 0) {
					for (int j = 0; j < attrsLength; j++) {
						Node attr = attrs.item(j);
						String attribName = attr.getNodeName();
						String attribValue = attr.getNodeValue();
						if (attribName.equals("DELIMITER")) {
							try {
								attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
							} catch (Exception e) {
								Log.debug(this.getClass(), "Exception decoding delimiter.");
								e.printStackTrace();
							}
						}
						// Names and values are interned, so attribute text repeated across many
						// elements shares one String instance.
						attribMap.put(attribName.intern(), attribValue.intern());
					}
				}
				tempMap.put(currNodeName, attribMap);
			}
		}
	}

	/**
	 * Reads an element's attributes into a map, undoing what the writers do: listed text
	 * attributes are URL-decoded, credential attributes are decrypted when the matching
	 * ENCRYPTED_* flag has been seen, and MAPNAME MAP_ERROR_STRING becomes ERROR_STRING. An
	 * element without attributes gives null, not an empty map.
	 */
	public HashMap<String, String> getAttribs(Node nodeIn) {
		NamedNodeMap attrs = nodeIn.getAttributes();
		if (attrs.getLength() > 0) {
			HashMap attribTable = new HashMap();
			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				String attribName = attr.getNodeName();
				String attribValue = attr.getNodeValue();
				// These attributes are stored URL-encoded; credential attributes may be stored encrypted.
				if (attribName.equals("DELIMITER") || attribName.equals("LINEDELIMITER") ||
						attribName.equals("VALUE") || attribName.equals("CONNECTIONSTRING") ||
						attribName.equals("POST_FTP_SCRIPT") || attribName.equals("PRE_FTP_SCRIPT") ||
						attribName.equals("SSH_SCRIPT") || attribName.equals("BODY")	||
						attribName.equals("BIT_MAP") || attribName.equals("SUBSTRING") ||
						attribName.equals("REPLACE") || attribName.equals("VALUE") ||
						attribName.equals("FILLCHAR") || attribName.equals("START_VALUE") ||
						attribName.equals("SUB") || attribName.equals("MASK") ||
						attribName.equals("PATTERN") || attribName.equals("RANGE_VALUES") ||
						attribName.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || attribName.equals("SHOULD_ALLOW_BY_PASS") ||
						attribName.equals("FIELD_NAMES") || attribName.equals("APP_DEFINED_HEADER_FIELDS") ||
						attribName.equals("SYNC_GET_DATA_EOD_TERMINATOR") || attribName.equals("EOD_TERMINATOR") ||
						attribName.equals("WS_OPERATION_NAME") || attribName.equals("WS_OP_REQ_WF_GROUP") ||
						attribName.equals("WS_OP_REQ_WF_TEMP") || attribName.equals("WS_OP_RES_WF_GROUP") ||
						attribName.equals("WS_OP_RES_WF_TEMP") || attribName.equals("WS_OP_SOAP_ACTION") ||
						attribName.equals("HTTP_CUSTOM_HEADER_FIELDS") || attribName.equals("FORM_DATA") ||
						attribName.equals("PARENT")
				) {
					// A null value is decoded as "". If decoding fails, for example on a stray '%'
					// as in "50%", the raw value is kept and only a debug line is logged.
					try {

						attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
						// When a SUBSTRING value contains no unit separator (char 31), every comma
						// becomes one, so "1,5" turns into "1", char 31, "5".
						if (attribName.equals("SUBSTRING") && attribValue.indexOf((char) 31) == -1) {
							attribValue = attribValue.replaceAll(",", (String) new Character((char) 31).toString());
						}
					} catch (Exception e) {
						Log.debug(this.getClass(), "Exception decoding " + attribName + ": " + attribValue);
					}
				} else {
					// Credential values are decrypted with the same key literal the writers
					// encrypt with; empty values are left as they are.
					if (attribName.equals("AZURE_ACCOUNT_KEY")){
						if (attribValue != null && attribValue.length()>0) {
							if (this.encryptedPasswords) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if (attribName.equals("PASSWORD")) {
						if (attribValue != null && attribValue.length() > 0) {
							if(encryptedPasswords) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if (attribName.equals("KEYSTORE_PWD") || attribName.equals("PRIVATE_KEY_PWD")) {
						if (attribValue != null && attribValue.length() > 0) {
							if(encryptedPasswords) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if (attribName.equals("ENCRYPTION_PARAM1")) {
						if (attribValue != null && attribValue.length() > 0) {
							// ENCRYPTION_PARAM1 follows its own flag, encryptedCryptoKey, rather
							// than encryptedPasswords.
							if(encryptedCryptoKey) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if (attribName.equals("ZIP_PASSWORD")) {
						if (attribValue != null && attribValue.length() > 0) {
							if (encryptedPasswords) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if ("MAPNAME".equals(attribName) && "MAP_ERROR_STRING".equals(attribValue)){
						attribValue = "ERROR_STRING";
					}

				}
				// Interned for the same sharing as in fillHashMap.
				attribTable.put(attribName.intern(), attribValue.intern());
			}
			return attribTable;
		} else {
			return null;
		}
	}						


	
	//read in attributes from json format
    public HashMap<String, String> getAttribsFromJson(JSONObject jsonObject)
    {
        // JSON counterpart of getAttribs that takes only scalar values and leaves nested objects
        // and arrays to the callers; null or empty input gives null. Values go through optString,
        // so a JSON null becomes "" and numbers or booleans become their text.
        if (jsonObject != null && jsonObject.length() > 0)
        {
            HashMap<String, String> attribTable = new HashMap<String, String>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext())
            {
                String attribName = keys.next();
                if (!(jsonObject.get(attribName) instanceof JSONObject) && !(jsonObject.get(attribName) instanceof JSONArray))
                {
                    String attribValue = jsonObject.optString(attribName, "");
                    // The same decode list as getAttribs except FORM_DATA, which is kept as read
                    // here and is not encoded by prepareAdapterMapForJson either.
                    if(attribName.equals("DELIMITER") ||  attribName.equals("LINEDELIMITER") || attribName.equals("VALUE") || attribName.equals("CONNECTIONSTRING") ||
                       attribName.equals("POST_FTP_SCRIPT") || attribName.equals("PRE_FTP_SCRIPT") || attribName.equals("SSH_SCRIPT") || attribName.equals("BODY") ||
                       attribName.equals("BIT_MAP") || attribName.equals("SUBSTRING") || attribName.equals("REPLACE") || attribName.equals("VALUE") || attribName.equals("FILLCHAR") ||
                       attribName.equals("START_VALUE") || attribName.equals("SUB") || attribName.equals("MASK") || attribName.equals("PATTERN") || attribName.equals("RANGE_VALUES") ||
                       attribName.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || attribName.equals("SHOULD_ALLOW_BY_PASS") || attribName.equals("FIELD_NAMES") ||
                       attribName.equals("APP_DEFINED_HEADER_FIELDS") || attribName.equals("SYNC_GET_DATA_EOD_TERMINATOR") || attribName.equals("EOD_TERMINATOR") ||
                       attribName.equals("WS_OPERATION_NAME") || attribName.equals("WS_OP_REQ_WF_GROUP") || attribName.equals("WS_OP_REQ_WF_TEMP") || attribName.equals("WS_OP_RES_WF_GROUP") ||
                       attribName.equals("WS_OP_RES_WF_TEMP") || attribName.equals("WS_OP_SOAP_ACTION") || attribName.equals("HTTP_CUSTOM_HEADER_FIELDS") || attribName.equals("PARENT"))
                    {
                        try
                        {
                            // ensureDecoded decodes only text that is already in URLEncoder form,
                            // so a plain value stored without encoding comes through unchanged.
                            attribValue = ensureDecoded(attribValue);
                            //we have a substring attribute and there is no instance of char 31, change , to char 31
                            if (attribName.equals("SUBSTRING") && attribValue.indexOf('\037') == -1)
                            {
                                // Same comma-to-char-31 rewrite as getAttribs, written with the
                                // octal escape '\037'.
                                attribValue = attribValue.replaceAll(",", "\037");
                            }
                        }
                        catch (Exception e)
                        {
                            Log.debug(getClass(), "Exception decoding " + attribName + ": " + attribValue);
                        }
                    }
                    else if(attribName.equals("AZURE_ACCOUNT_KEY"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            if (encryptedPasswords)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if(attribName.equals("PASSWORD"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            //decrypt it if passwords are stored encrypted
                            if (encryptedPasswords)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if(attribName.equals("KEYSTORE_PWD") || attribName.equals("PRIVATE_KEY_PWD"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            if (encryptedPasswords)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if(attribName.equals("ENCRYPTION_PARAM1"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            if (encryptedCryptoKey)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if(attribName.equals("ZIP_PASSWORD"))
                    {
                        if (attribValue != null && attribValue.length() > 0)
                        {
                            if (encryptedPasswords)
                            {
                                attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
                            }
                        }
                    }
                    else if("MAPNAME".equals(attribName) && "MAP_ERROR_STRING".equals(attribValue))
                    {
                        // map name MAP_ERROR_STRING is read as ERROR_STRING
                        attribValue = "ERROR_STRING";
                    }
                    // Every scalar key is kept, recognised or not, so unknown attributes pass
                    // through to the item unchanged.
                    attribTable.put(attribName.intern(), attribValue.intern());
                }
            }
            return attribTable;
        }
        else
        {
            return null;
        }
    }

	/**
	 * Returns the URL-decoded text only when the input is exactly what URLEncoder would produce
	 * for it; anything else comes back unchanged. "a%2Cb" decodes to "a,b" and re-encodes to
	 * "a%2Cb", so "a,b" is returned. "a,b" re-encodes to "a%2Cb", which differs, so "a,b" is kept.
	 * "a+b" decodes to "a b" and re-encodes to "a+b", so it becomes "a b". null or errors return
	 * the input.
	 */
	public static String ensureDecoded(String encodedString) 
	{
	        try 
	        {
	            String decoded = URLDecoder.decode(encodedString, "UTF-8");
	            String reEncoded = URLEncoder.encode(decoded, "UTF-8");

	            // Compare re-encoded with the original
	            if (!encodedString.equals(reEncoded)) 
	            {
	                return encodedString; // not URL-encoded; return original
	            } 
	            else 
	            {
	                return decoded; // input was URL-encoded; return decoded version
	            }
	        } 
	        catch (Exception e) 
	        {
	            return encodedString; // return original string in case of any error
	        }
	}
	
	/**
	 * Read in all templates from the specified account and workflow group into a WorkflowGroup object
	 * 
	 * @param accountName
	 * @param wfGroupName
	 * @return the loaded workflow group, or null if the group directory does not exist
	 */
    public WorkflowGroup loadWf(String accountName, String wfGroupName)
    {
        WorkflowGroup wfGroup = null;
        BridgeGateController bgc = BridgeGateController.getInstance();
        bgc.getAdapterMap();
        String acctdir = bgc.getAccountRootDir();
        // Doubled separators are harmless because java.io.File normalises them.
        File dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
        if (dir.isDirectory())
        {
            wfGroup = new WorkflowGroup();
            wfGroup.setAccountName(accountName);
            wfGroup.setName(wfGroupName.toLowerCase());
            try
            {
                dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
                // Only files matching *.json are read, so any XML templates still in the folder
                // are ignored.
                String wfFiles[] = dir.list(new FileFilter("*.json"));
                // One reader instance serves all files of the group, so an encryption flag set
                // while reading one file stays set for the files after it.
                WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                wftm.setWorkflowGroup(wfGroup);
                if (wfFiles != null)
                {
                    for (int fi = 0; fi < wfFiles.length; fi++)
                    {
                        File wfFile = new File(acctdir + "//" + accountName + "//" + wfGroupName + "/" + wfFiles[fi]);
                        Workflow wf = wftm.readTemplate(wfGroup, wfFile.getAbsolutePath());
                        // Workflows are keyed by lower-cased name. An exception stops the loop and
                        // the partly loaded group is still returned.
                        wfGroup.getWorkFlowMap().put(wf.getName().toLowerCase(), wf);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("Unable to load template " + wfGroupName);
            }
        }
        return wfGroup;
    }
    
    /**
     * Loads the one workflow whose file name is exactly workflowName + ".json", compared with
     * case, from the group folder. Returns null when the folder or the file is missing or reading
     * fails.
     */
    public Workflow loadWfFromWfGroup(String accountName, String wfGroupName, String workflowName)
    {
        WorkflowGroup wfGroup = null;
        BridgeGateController bgc = BridgeGateController.getInstance();
        bgc.getAdapterMap();
        String acctdir = bgc.getAccountRootDir();
        File dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
        Workflow wf = null;
        if (dir.isDirectory())
        {
            wfGroup = new WorkflowGroup();
            wfGroup.setAccountName(accountName);
            wfGroup.setName(wfGroupName.toLowerCase());
            try
            {
                dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
                String wfFiles[] = dir.list(new FileFilter("*.json"));
                WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                wftm.setWorkflowGroup(wfGroup);
                if (wfFiles != null)
                {
                    for (int fi = 0; fi < wfFiles.length; fi++)
                    {
                        String workflowFileName = workflowName +".json";
                        if(workflowFileName.equals(wfFiles[fi]))
                        {
                                File wfFile = new File(acctdir + "//" + accountName + "//" + wfGroupName + "/" + wfFiles[fi]);
                                wf = wftm.readTemplate(wfGroup, wfFile.getAbsolutePath());
                                // Returns as soon as the file matches, so the rest of the listing
                                // is not read.
                                return wf;
                        }
                        
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("Unable to load template " + wfGroupName);
            }
        }
        return wf;
    }

	/**
	 * Parse a workflow template given as XML or JSON text.
	 * 
	 * @param templateData
	 * @param wfGroup
	 * @return
	 * @throws BridgeGateException 
	 */
	public Workflow readTemplate(String templateData, WorkflowGroup wfGroup) throws BridgeGateException
    {
        Workflow wf = new Workflow();
        wf.setWfGroup(wfGroup);
        Document doc = null;
        
        try
        {
            // JSON is recognised by a leading '{' or '['. JSON without a WORKFLOW_DEFINITION key
            // returns the empty, unnamed workflow.
            if (isLikelyJSON(templateData))
            {
                //we have to select the workflow rules section of the json and load the name of the template
                if(templateData.contains("\"WORKFLOW_DEFINITION\""))
                {
                    try
                    {
                        // Jackson is used only to pick up WORKFLOW_DEFINITION.WORKFLOW.NAME.
                        // createWorkflowFromJson needs a name and otherwise returns the workflow
                        // unchanged, so a failure here is printed and loading continues.
                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode rootNode = objectMapper.readTree(templateData);
                        JsonNode workflowDef = rootNode.get("WORKFLOW_DEFINITION");
                        if (workflowDef.has("WORKFLOW"))
                        {
                            JsonNode workflow = workflowDef.get("WORKFLOW");
                            if(workflow.has("NAME"))
                            {
                                wf.setName(workflow.get("NAME").asText());
                            }
                            
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    // The full text is then parsed again with org.json, which does the actual
                    // load.
                    loadFromJson(wf, new JSONObject(templateData));
                }
                else
                {
                    //the json holds no workflow definition, return the empty workflow
                    return wf;
                }
                
            }
            else
            {    
			    // Anything not starting like JSON is parsed as XML and walked from the document
			    // node.
			    doc = DOM.parseXML(templateData);
			    loadDOMTree(wf, doc, "Doc", null);
            }
			return wf;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
            // Any failure is wrapped in a BridgeGateException with localized prefixes and the
            // original exception kept as cause.
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_READING_TEMPLATE") + LocalizedText.getLocalizedString("ERR_MESSAGE") + e.getMessage(), e);
		}
	}
    
    /**
     * Quick format check that trims and looks only at the first character, so it can say yes for
     * text that does not parse; the file-based readTemplate follows it with isValidJSON.
     */
    public boolean isLikelyJSON(String str) 
    {
        if (str == null || str.isEmpty()) 
        {
            return false;
        }
        str = str.trim();
        return str.startsWith("{") || str.startsWith("[");
    }
    
    /**
     * True only when the text parses as a JSON object; a top-level array is rejected.
     */
    public boolean isValidJSON(String str) 
    {
        if (str == null || str.isEmpty()) 
        {
            return false;
        }
        try 
        {
            new JSONObject(str);
        } 
        catch (JSONException e) 
        {
            return false;
        }
        return true;
    }

    
	/**
	 * Reads a template file as UTF-8 and names the workflow after the file, lower-cased and
	 * without .xml or .json, so ".../grp/Orders.json" gives "orders". account is set from the
	 * group first, so location rewriting during the load uses it. An empty file gives the named
	 * but empty workflow, non-JSON text is parsed as XML, and JSON without WORKFLOW_DEFINITION is
	 * returned unloaded.
	 */
	public Workflow readTemplate(WorkflowGroup wfGroup, String templateFileName) throws BridgeGateException
    {
        Workflow wf = new Workflow();
        wf.setWfGroup(wfGroup);
        
		this.account = wfGroup.getAccountName();
        
		try
        {
			try (FileInputStream fs = new FileInputStream(templateFileName))
            {
                // Reading file as string using UTF8
                String fileContent = new String(fs.readAllBytes(), StandardCharsets.UTF_8);
			    String wfname = "";
                Document doc = null;
                
				try
                {
                    // Backslashes become '/', so Windows paths split the same way.
                    templateFileName = templateFileName.replaceAll("\\\\", "/");
				    wfname = templateFileName.substring(templateFileName.lastIndexOf("/") + 1);
				    // The first test that matches wins, so "a.xml.json" contains ".xml" and
				    // becomes "a".
				    if(wfname.contains(".xml"))
						wfname = wfname.substring(0, wfname.lastIndexOf(".xml")).toLowerCase();
					else if(wfname.contains(".json"))
						wfname = wfname.substring(0, wfname.lastIndexOf(".json")).toLowerCase();
					wf.setName(wfname.toLowerCase());
				}
				catch(Exception e)
				{
					System.err.println("Error parsing readTemplate.");
					System.err.println("Template fileName= " + templateFileName );
					System.err.println(e.getMessage());
					e.printStackTrace();
				}
				
                if (fileContent.isEmpty())
                {
                    return wf;
                }

                // Primary detector for xml vs json
                if(!isLikelyJSON(fileContent))
                {
                    doc = DOM.parse(new StringReader(fileContent));
			        loadDOMTree(wf, doc, "Doc", null);
                }
                else if(fileContent.contains("\"WORKFLOW_DEFINITION\""))
                {
                    // JSON with WORKFLOW_DEFINITION that does not parse as an object is reported
                    // with its size and rejected with a localized message.
                    if (!isValidJSON(fileContent))
                    {
                        String errorMsg = LocalizedText.getLocalizedString("ERR_INVALID_JSON_FORMAT") + " - " + templateFileName;
                        Log.error(getClass(), errorMsg);
                        Log.error(getClass(), "Data size: " + fileContent.length() + " characters");
                        throw new BridgeGateException(errorMsg);
                    }
                    loadFromJson(wf, new JSONObject(fileContent));
                }
			    return wf;
			}
		}
		catch ( Throwable e )
		{
            Log.error(getClass(), "Error in Workflow readTemplate();");
            Log.error(getClass(), "Template fileName = " + templateFileName);
            Log.error(getClass(), e.getMessage());
            e.printStackTrace();
			throw new BridgeGateException("An error has occurred reading the Workflow template. Error Message: " + 
			                            e.getMessage(), e);
		}
	}
    
    /**
     * Converts one XML template to pretty-printed JSON. filePath needs at least three
     * '/'-separated parts read as account/group/name, such as "acct1/grp1/orders". The third part
     * is used as given for the name, so an extension stays in it. Replaces this instance's wfGroup
     * and account.
     */
    public String parseWorkflowFromXMLData(String filePath, String fileContent) throws BridgeGateException
    {
        String json = "";
        String wfname = filePath.substring(filePath.lastIndexOf("/") + 1);
        wfGroup = new WorkflowGroup();
        String parts[] = filePath.split("/");
        wfGroup.setAccountName(parts[0]);
        wfGroup.setName(parts[1]);
        
        Workflow wf = new Workflow();
        wf.setName(parts[2]);
        wf.setWfGroup(wfGroup);
        
        this.account = wfGroup.getAccountName();
        
        try 
        {
            Document doc = null;
            doc = DOM.parse(new StringReader(fileContent));
            loadDOMTree(wf, doc, "Doc", null);
            // Rendered with STATUS_NOT_EXECUTED, so no runtime data is included, and then
            // pretty-printed a second time.
            json = getTemplateJSON(null, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
            json = JsonFormatter.prettyPrint(json);
            return json;
        } 
        catch (Throwable e) 
        {
            Log.error(getClass(), "Error in Workflow readTemplate();");
            Log.error(getClass(), "Template fileName = " + filePath);
            Log.error(getClass(), e.getMessage());
            throw new BridgeGateException("An error has occurred reading the Workflow template. Error Message: " + e.getMessage(), e);
       }
    }
    
    /**
     * Like the file-based readTemplate but takes the JSON text directly. It has no XML path and
     * returns the named, empty workflow when WORKFLOW_DEFINITION is absent.
     */
    public Workflow readTemplateString(WorkflowGroup wfGroup, String wfname, String jsonString) throws BridgeGateException
    {
        Workflow wf = new Workflow();
        wf.setWfGroup(wfGroup);
        
        this.account = wfGroup.getAccountName();
        String fileContent = jsonString;
        
        try
        {
            if(wfname.contains(".xml"))
                wfname = wfname.substring(0, wfname.lastIndexOf(".xml")).toLowerCase();
            else if(wfname.contains(".json"))
                wfname = wfname.substring(0, wfname.lastIndexOf(".json")).toLowerCase();
            wf.setName(wfname.toLowerCase());
        }
        catch(Exception e)
        {
            System.err.println("Error parsing readTemplate.");
            System.err.println("Template fileName= " + wfname );
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
        
        if(!fileContent.contains("\"WORKFLOW_DEFINITION\""))
        {
            return wf;
        }
        
        // Text that names WORKFLOW_DEFINITION but does not parse as an object is logged and
        // rejected.
        if (!isValidJSON(fileContent))
        {
            String errorMsg = LocalizedText.getLocalizedString("ERR_INVALID_JSON_FORMAT") + " - " + wfname;
            Log.error(getClass(), errorMsg);
            Log.error(getClass(), "Data size: " + fileContent.length() + " characters");
            throw new BridgeGateException(errorMsg);
        }
        loadFromJson(wf, new JSONObject(fileContent));
        
        return wf;
    }
  
   
    /**
     * Converts each account's workflow XML templates to JSON in place, except the
     * standard_template_library account, matched ignoring case. For each .xml two levels below the
     * account root it deletes any existing .json, writes the pretty-printed JSON beside the XML,
     * copies the XML into a parallel "<accountRoot>_xml_bk" tree, writes a .DIFF file when a
     * reload renders differently, and deletes the XML only once the backup exists.
     */
    public void migrateXMLtoJSONTemplates()
    {
        long tm = System.currentTimeMillis();
        int fileCnt = 0;
        try
        {
            Log.info(getClass(), "******Starting Workflow migrateXMLtoJSONTemplates ******");
            String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
            String bkRootDir = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk";
            if (!new File(bkRootDir).exists())
            {
                (new File(bkRootDir)).mkdir();
            }
            // The backup root must exist before anything is changed, so a failed mkdir stops the
            // migration at once.
            if (!(new File(bkRootDir)).exists())
            {
                //unable to create backup folder.   Do not proceed as we may lose data
                Log.error(getClass(), "*****Unable to create backup account folder. Stopping Migration ******");
                return;
            }
            File accountList[] = (new File(accountRoot)).listFiles();
            for (File accDir : accountList)
            {
                String accountName = accDir.getName();
                if (accDir.isDirectory() && !accountName.equalsIgnoreCase("STANDARD_TEMPLATE_LIBRARY"))
                {
                    File ibtDir[] = accDir.listFiles();
                    for (File wfDir : ibtDir)
                    {
                        if(wfDir.isDirectory())
                        {
                            Log.debug(getClass(), "Migrating XML to JSON Inbound Template for " + accountName + "/" + wfDir.getName()); 
                            String ibtDirStr = wfDir.getAbsolutePath();
                            File[] ibtFiles = (new File(ibtDirStr)).listFiles();
                    
                            if (ibtFiles != null)
                            {   
                                String json = null;
                                for (File inboundTemplate : ibtFiles)
                                {
                                    String destDirPath = "";
                                    try 
                                    {
                                        if(inboundTemplate.getName().endsWith(".xml"))
                                        {
                                            String inboundName = accountName + File.separator + wfDir.getName() + File.separator + inboundTemplate.getName();
                                            inboundName = inboundName.substring(0,inboundName.length() - 4);
                                            String src = BridgeGateController.getInstance().getAccountRootDir() + File.separator + inboundName + ".xml";
                                            
                                            // If the json file already exists, delete it, we are going to create a new one from the xml
                                            File jsonAlreadyExists = new File(accountRoot + File.separator + inboundName + ".json");
                                            // An existing JSON is deleted first, so the XML is the
                                            // only source for the new file.
                                            if(jsonAlreadyExists.exists())
                                            {
                                                jsonAlreadyExists.delete();
                                            }
                                            
                                            WorkflowGroup dummyWFGroup = new WorkflowGroup();
                                            dummyWFGroup.setAccountName(accountName);
                                            // The group name is set to the file's parent directory
                                            // path, not the bare folder name.
                                            dummyWFGroup.setName(inboundTemplate.getParent());
                                            
                                            // A fresh instance per file keeps the encryption flags
                                            // and account of one template from carrying over to
                                            // the next.
                                            WorkFlowTemplateMaintenance itm = new WorkFlowTemplateMaintenance();
                                            
                                            Workflow wf = itm.readTemplate(dummyWFGroup, src);
                                            json = itm.getTemplateJSON(null, wf, IWorkflowStatus.STATUS_NOT_EXECUTED,"");
                                            json = JsonFormatter.prettyPrint(json);
                                            fileCnt++;
                                
                                            //write
                                            String physicalFile = inboundTemplate.getAbsolutePath();
                                            // Drops the three characters "xml" and appends "json",
                                            // keeping the dot, so "orders.xml" becomes
                                            // "orders.json".
                                            physicalFile = physicalFile.substring(0, physicalFile.length() - 3);
                                            physicalFile = physicalFile + "json";
                                            UnicodeSupport.outToFile(physicalFile, new StringBuffer(JsonFormatter.prettyPrint(json)), "UTF8");
                                
                                            // BACKUP 
                                            // backup and create parent directory
                                            destDirPath = FileUtil.makePathConsistant(BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk" + File.separator + inboundName);
                                            // The backup file's parent directory is everything
                                            // before the last '/' of the normalised path and is
                                            // created before the copy.
                                            destDirPath = destDirPath.substring(0, destDirPath.lastIndexOf("/"));
                                            String dest = BridgeGateController.getInstance().getAccountRootDir() + "_xml_bk" + File.separator + inboundName + ".xml";
                                            FileUtil.createDirectory(destDirPath, 0);
                                            File destFile = new File(dest);
                                            //delete any existing file
                                            if(destFile.exists())
                                            {
                                                destFile.delete();
                                            }
                                            // copy source to backup repo.

                                            FileUtil.copyFile(src, dest);
                                
                                            // read
                                            WorkFlowTemplateMaintenance wfm = new WorkFlowTemplateMaintenance();
                                            // Round-trip check: the written JSON is read back with
                                            // a new instance and rendered again. If that text
                                            // differs from the first rendering, the new rendering
                                            // is saved under a .DIFF name and an error is logged,
                                            // but this file's migration carries on.
                                            Workflow wf_new = wfm.readTemplate(dummyWFGroup, physicalFile);
                                            String json_new = wfm.getTemplateJSON(null, wf_new, IWorkflowStatus.STATUS_NOT_EXECUTED,"");
                                            json_new = JsonFormatter.prettyPrint(json_new);
                                
                                            if(!json.equals(json_new))
                                            {
                                                String physicalFile1 = inboundTemplate.getAbsolutePath();
                                                physicalFile1 = physicalFile1.substring(0,physicalFile.length() - 3);
                                                physicalFile1 = physicalFile1 + ".DIFF";
                                                UnicodeSupport.outToFile(physicalFile1, new StringBuffer(JsonFormatter.prettyPrint(json_new)), "UTF8");        
                                    
                                                Log.error(getClass(),"***********Workflow ERROR Creating JSON Template.  Diff in JSON template " + inboundName);
                                            }
                                
                                            // The source XML is deleted only after the backup copy
                                            // is found on disk; otherwise the XML stays and an
                                            // error is logged.
                                            boolean exists = (new File(dest)).exists();
                                            if(!exists)
                                            {
                                                Log.error(getClass(), "Error coping source xml " + src + " to " + dest);
                                            }
                                            else
                                            {
                                                //delete xml template that we migrated to json
                                                new File(src).delete();
                                            }
                                        }
                                    }
                                    catch(Exception ee)
                                    {
                                        // A failure on one file is printed together with the
                                        // backup path reached so far, and the loop moves on to the
                                        // next file.
                                        System.out.println(destDirPath);
                                        ee.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Log.info(getClass(), "******Finished Workflow migrateXMLtoJSONTemplates Files: " + fileCnt + " Time: " + (System.currentTimeMillis() - tm) + "ms ******");
    }

    /** Migrates repository files... */
    public void migrateStandardRepoXMLtoJSONTemplates(String path) {
        try
        {
            if (path == null) {
                path = BridgeGateController.getInstance().getBridgeGateRootDir()+"/conf/data_formats";
            }

            File[] f_list = new File(path).listFiles();

            for (File aDir : f_list) {
                if (!aDir.isDirectory()) {
                    File inboundTemplate = aDir;
                    // The test is on the full path, so every file anywhere under an
                    // inbound_templates or outbound_templates folder is skipped, while directories
                    // are still descended into.
                    if (aDir.getAbsolutePath().contains("inbound_templates")   ||
                        aDir.getAbsolutePath().contains("outbound_templates")
                       )
                        continue;
                    try {
                        if (inboundTemplate.getName().endsWith(".xml")) {
                            String physicalFile = inboundTemplate.getAbsolutePath();
                            String templateFile = physicalFile.substring(physicalFile.lastIndexOf("/")+1);

                            WorkFlowTemplateMaintenance itm = new WorkFlowTemplateMaintenance();
                            WorkflowGroup dummyWFGroup = new WorkflowGroup();
                            dummyWFGroup.setAccountName("admin");
                            dummyWFGroup.setName(inboundTemplate.getParent()); //the parent directory is used as the group name
                            Workflow wf = itm.readTemplate(dummyWFGroup, templateFile);
                            String json = itm.getTemplateJSON(null, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
                            physicalFile = physicalFile.substring(0, physicalFile.length() - 3);
                            physicalFile = physicalFile + "json";
                            //this line and json pretty print could be an overridable method (or subclass)
                            UnicodeSupport.outToFile(physicalFile, new StringBuffer(JsonFormatter.prettyPrint(json)), "UTF8");
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else {
                    // Subdirectories are handled by a recursive call, which logs its own finished
                    // line.
                    this.migrateStandardRepoXMLtoJSONTemplates(aDir.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.info(getClass(), "******Finished migrateXMLtoJSONTemplates ******");
    }


    /**
     * Runs migrateXMLtoJSONTemplates once; any Throwable is printed with toString instead of a
     * stack trace.
     */
    public static void main(String args[])
    {
        try
        {
            String testInbound = "C:/bridgegate/accounts/regtest/customdbfield";
            new WorkFlowTemplateMaintenance().migrateXMLtoJSONTemplates();

        } catch (Throwable t) {
            System.out.println(t.toString());
        }

    }


    /**
     * Renders the workflow and writes it under the account root at the relative path
     * "<group>/<name>.json". Returns the JSON, or "ERROR" when writing fails.
     */
    public String saveTemplateJSON(Workflow wf) throws Exception
    {
        String json = getTemplateJSON(wfGroup, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
        if (!saveTemplateJSON(json, wf.getWfGroup().getName() + File.separator + wf.getName() + ".json")) {
            return "ERROR";
        }

        return json;
     }


    /**
     * Makes the relative name end in .json, so "grp1/orders.xml" and "grp1/orders" both become
     * "grp1/orders.json". It then writes UTF-8 text under the account root and returns false after
     * logging any exception.
     */
    public boolean saveTemplateJSON(String json, String templateFile) {
        try {
            if (templateFile.endsWith(".xml"))
                templateFile = templateFile.substring(0, templateFile.length() - 4);

            if (!templateFile.endsWith(".json"))
                templateFile = templateFile + ".json";

            //todo shouldn't need to be in this location
            String physicalFile = BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile;
            UnicodeSupport.outToFile(physicalFile, new StringBuffer(json), "UTF8");

        } catch (Exception e) {
            Log.exception(getClass(),e);
            return false;
        }

        return true;
    }


    /**
     * CAUTION: This is a utility conversion method.
     *
     * Must begin by getting a instance of WorkflowGroup. This instance will be populated
     * with workflows which will in turn be populated by the reading of the
     * arbitrary number of parameters within the xml file. The read-in param values
     * will be put into the hashtable of the workflow in which they belong to.
     * This locates the workflow by the "NAME" key. ...because a number of
     * workflow parameters will be associated with each workflow.
     */
    public WorkflowGroup read2_7Template(String templateFile) throws Exception
    {
        //reset !!!
        wfGroup = new WorkflowGroup();
        String encoding = "UTF-8";

        // The file is read as UTF-8 and parsed as XML, and load2_7DOMTree fills wfGroup,
        // wfGroupName and account as it walks the tree.
        Document doc = DOM.parseXML(UnicodeSupport.readFromFile(templateFile, encoding).toString());
        if (doc != null)
        {
            //New Way!
            load2_7DOMTree(doc, "Doc", null);
        }

        /* seed the WorkflowGroup object with properties needed
       * (by the admin gui viewer) to navigate the internal
       * structures
       */
        String root = BridgeGateController.getInstance().getAccountRootDir();

        // Root, name and account come from fields set during the walk; if the file had no PARTNER
        // element they keep whatever this instance held before.
        wfGroup.setRoot(root);
        wfGroup.setName(wfGroupName);
        if(account != null) account = account.toLowerCase();
        wfGroup.setAccountName(account);
        wfGroup.setVersionNumber(Version.getVersion());

        return wfGroup;
    }

    /**
     * Walks a 2.7-format group file. SCHEDULING children become Schedules in the group's schedule
     * map, keyed by lower-cased name with later ones replacing earlier ones. PARTNER sets the
     * group name and account, each WORKFLOW becomes a workflow keyed by lower-cased name,
     * COMMUNICATIONS subtrees are skipped and other elements are descended into.
     */
    private void load2_7DOMTree(Node node, String nodename, String nodeVal) throws Exception
    {
        int type = node.getNodeType();
        switch (type)
        {
            case Node.DOCUMENT_NODE:
            {
                load2_7DOMTree((((Document) node).getDocumentElement()), node.getNodeName(), node.getNodeValue());
                break;
            }
            case Node.ELEMENT_NODE:
            {
                //Scheduling obsoleted
                if (node.getNodeName().equals("SCHEDULING"))
                {
                    // A schedule takes the revision ID of the workflow it names only if that
                    // workflow is already loaded, so a SCHEDULING block after the WORKFLOW
                    // elements gets revision IDs and one before them does not.
                    List<LegacySchedule> scheds = createScheduleList(node, null);
                    for (LegacySchedule legacySched : scheds) {
                        Workflow wf = (Workflow) wfGroup.getWorkFlowMap().get(legacySched.getWfName().toLowerCase());
                        Schedule sched = legacySched.createSchedule();
                        if (wf != null) {
                            sched.setRevisionId(wf.getRevisionId());
                        }
                        wfGroup.getScheduleMap().put(sched.getName().toLowerCase(), sched);
                    }
                }
                else if (node.getNodeName().equals("PARTNER"))
                {
                    wfGroupMap = getAttribs(node);
                    // Both the group name and the account are lower-cased as they are read.
                    wfGroupName = (String) wfGroupMap.get("NAME");
                    if(wfGroupName != null) wfGroupName = wfGroupName.toLowerCase();
                    account = (String) wfGroupMap.get("ACCOUNT");
                    if(account != null) account = account.toLowerCase();
                }
                //If workflow, then lets grab its parameters one at a time and put them
                //in a hashtable of the workflow instance in which they belong TBD
                else if (node.getNodeName().equals("WORKFLOW"))
                {
                    Workflow workflow = new Workflow();
                    createWorkflow(workflow, node);
                    wfGroup.getWorkFlowMap().put(workflow.getName().toLowerCase(),workflow);
                    workflow.setWfGroup(wfGroup);

                }
                else if (node.getNodeName().equals("COMMUNICATIONS"))
                    break;
                else
                {
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() > 0)
                    {
                        //step 1: attribute values need URLDEcode
                        for (int j = 0; j < attrs.getLength(); j++)
                        {
                            Node attr = attrs.item(j);
                            String attribName = attr.getNodeName();
                            String attribValue = attr.getNodeValue();

                            if (attribName.equals("DELIMITER"))
                                attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
                        }
                    }
                    //Now recurse through children.
                    NodeList children = node.getChildNodes();
                    if (children != null)
                    {
                        int len = children.getLength();
                        for (int i = 0; i < len; i++)
                        {
                            // Children are visited in document order, so PARTNER must come before
                            // any element that relies on account or wfGroupName.
                            load2_7DOMTree(children.item(i), node.getNodeName(), node.getNodeValue());
                        }
                    }

                }
                break;
            }
        }
    }

    /**
     * Walks a single-workflow XML template from the document node. WORKFLOW_DEFINITION sets the
     * encryption flags, build, user and revision and reads SERVICE children before descending.
     * WORKFLOW is built by createWorkflow, SCHEDULING is converted into a service or group
     * schedules, and any other element is descended into.
     */
    private void loadDOMTree(Workflow wf, Node node, String nodename, String nodeVal)
    {
        if (node == null) {
            return;
        }
        int type = node.getNodeType();
        switch (type)
        {
            case Node.DOCUMENT_NODE:
            {
                loadDOMTree(wf, (((Document) node).getDocumentElement()), node.getNodeName(), node.getNodeValue());
                break;
            }
            case Node.ELEMENT_NODE:
            {
                //Scheduling obsoleted
                if (node.getNodeName().equals("SCHEDULING"))
                {
                    // wfGroupName and account are taken from the workflow's group so
                    // createScheduleList stamps the schedules with them.
                    wfGroupName = wf.getWfGroup().getName();
                    account = wf.getWfGroup().getAccountName();
                    List<LegacySchedule> legacyScheds = createScheduleList(node, wf.getName());
                    // schedKeys stays null when there are no schedules, so the workflow's legacy
                    // schedule list is then set to null rather than to an empty list.
                    List<ScheduleKey> schedKeys = null;
                    if (legacyScheds.size() > 0) {
                        schedKeys = new ArrayList<ScheduleKey>();
                    }
                    for (LegacySchedule legacySched : legacyScheds) {
                        // A REAL_TIME schedule becomes the workflow's service instead of a
                        // schedule. Other schedules go into the group map under their lower-cased
                        // name, where an existing entry with that name is kept.
                        if (legacySched.isRealTime()) {
                            wf.setService(legacySched.createService());
                        } else {
                            Schedule sched = legacySched.createSchedule();
                            schedKeys.add(sched.getKey());
                            sched.setRevisionId(wf.getRevisionId());
                            Map<String, Schedule> schedMap = wf.getWfGroup().getScheduleMap();
                            String mapKey = sched.getName().toLowerCase();
                            if (!schedMap.containsKey(mapKey)) {
                                schedMap.put(mapKey, sched);
                            }
                        }
                    }
                    wf.setLegacySchedules(schedKeys);
                }
                //If workflow, then lets grab its parameters one at a time and put them
                //in a hashtable of the workflow instance in which they belong TBD
                else if (node.getNodeName().equals("WORKFLOW"))
                {
                    createWorkflow(wf, node);
                }
                else if (node.getNodeName().equals("WORKFLOW_DEFINITION"))
                {
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() > 0)
                    {
                        for (int j = 0; j < attrs.getLength(); j++)
                        {
                            Node attr = attrs.item(j);
                            // Presence alone turns the flags on and the attribute value is not
                            // read. WORKFLOW_DEFINITION is the root and is handled before its
                            // children, so the flags are set before any credential attribute below
                            // it is read.
                            if (attr.getNodeName().equals("ENCRYPTED_PASSWORDS"))
                                encryptedPasswords = true;
                            else if (attr.getNodeName().equals("ENCRYPTED_CRYPTOKEY"))
                                encryptedCryptoKey = true;
                            else if ("BUILD".equals(attr.getNodeName()))
                                wf.setBuildNumber(attr.getNodeValue());
                            else if ("LAST_MODIFIED_USER".equals(attr.getNodeName()))
                                wf.setLastModBy(attr.getNodeValue());
                            else if ("REVISION_ID".equals(attr.getNodeName()))
                                wf.setRevisionId(attr.getNodeValue());

                        }
                    }
                    NodeList children = node.getChildNodes();
                    if (children != null)
                    {
                        int len = children.getLength();

                        for (int i = 0; i < len; i++)
                        {
                            // SERVICE's ENABLED, NAME and DESCRIPTION are read from each attribute
                            // node's first child, its text. getTemplateXML writes SERVICE after
                            // WORKFLOW, so by the time it is reached here the items are loaded and
                            // hasServiceGetData can see them.
                            if (children.item(i).getNodeName().equals("SERVICE"))
                            {
                                Service svc = new Service();
                                NamedNodeMap svcAttrs = children.item(i).getAttributes();
                                for (int ii = 0; ii < svcAttrs.getLength(); ii++)
                                {

                                    if (svcAttrs.item(ii).getNodeName().equals("ENABLED"))
                                        svc.setEnabled(Boolean.valueOf(svcAttrs.item(ii).getFirstChild().getNodeValue()));
                                    else if (svcAttrs.item(ii).getNodeName().equals("NAME"))
                                        svc.setName(svcAttrs.item(ii).getFirstChild().getNodeValue());
                                    else if (svcAttrs.item(ii).getNodeName().equals("DESCRIPTION"))
                                        svc.setDescription(svcAttrs.item(ii).getFirstChild().getNodeValue());

                                    // A WFSession is created for the workflow if it has none, once
                                    // per SERVICE attribute visited.
                                    if (wf.getWfSession() == null)
                                        wf.setWfSession(new WFSession());

                                    // The service is attached after the last attribute only when
                                    // the workflow has a service GetData item; otherwise it is
                                    // built and dropped.
                                    if ( ii == svcAttrs.getLength() - 1 && wf.hasServiceGetData())
                                        wf.setService(svc);

                                }
                            }
                            // Every child is then walked, SERVICE included, which falls through to
                            // the generic element case.
                            loadDOMTree(wf, children.item(i), node.getNodeName(), node.getNodeValue());
                        }
                    }

                }
                else
                {
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() > 0)
                    {
                        //step 1: attribute values need URLDEcode
                        for (int j = 0; j < attrs.getLength(); j++)
                        {
                            Node attr = attrs.item(j);
                            String attribName = attr.getNodeName();
                            String attribValue = attr.getNodeValue();

                            if (attribName.equals("DELIMITER")) {
                                try {
                                    attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
                                } catch (Exception e) {
                                    Log.debug(this.getClass(), "Exception decoding delimiter.");
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                    //Now recurse through children.
                    NodeList children = node.getChildNodes();
                    if (children != null)
                    {
                        int len = children.getLength();
                        for (int i = 0; i < len; i++)
                        {
                            loadDOMTree(wf, children.item(i), node.getNodeName(), node.getNodeValue());
                        }
                    }

                }
                break;
            }
        }
    }

    /**
     * JSON counterpart of loadDOMTree. At the root it reads WORKFLOW_DEFINITION's scalar
     * attributes and SERVICE, then recurses into the definition object, where the WORKFLOW key
     * sends the workflow object to createWorkflowFromJson. Unlike the XML path the service is
     * attached whenever it is present, and SCHEDULING is not read.
     */
    private void loadFromJson(Workflow wf, JSONObject node) {
        if (node.has("WORKFLOW"))
        {
            //If workflow, then lets grab its parameters one at a time and put them
            //in a hashtable of the workflow instance in which they belong TBD
            createWorkflowFromJson(wf, node.optJSONObject("WORKFLOW"));

        } else if (node.has("WORKFLOW_DEFINITION")) {
            //todo: indexed or lambdas
            HashMap attrs = getAttribsFromJson((JSONObject)node.get("WORKFLOW_DEFINITION"));

            // The encryption flags are set here, before the recursive call loads the workflow, so
            // credential attributes in its items are decrypted. As in XML, presence alone turns a
            // flag on.
            attrs.keySet().forEach((key) -> {

                if (key.equals("ENCRYPTED_PASSWORDS"))
                    encryptedPasswords = true;
                else if (key.equals("ENCRYPTED_CRYPTOKEY"))
                    encryptedCryptoKey = true;
                else if ("BUILD".equals(key))
                    wf.setBuildNumber(attrs.get(key).toString());
                else if ("LAST_MODIFIED_USER".equals(key))
                    wf.setLastModBy(attrs.get(key).toString());
                else if ("REVISION_ID".equals(key))
                    wf.setRevisionId(attrs.get(key).toString());
            });


            //now handle service
            JSONObject wfDef = node.getJSONObject("WORKFLOW_DEFINITION");

            if (wfDef != null)
            {
                    // Only ENABLED, NAME and DESCRIPTION are taken from SERVICE; ENABLED is true
                    // only for text equal to "true", ignoring case.
                    if (wfDef.has("SERVICE"))
                    {
                        Service svc = new Service();
                        HashMap svcAttrs = getAttribsFromJson((JSONObject)wfDef.get("SERVICE"));

                        Set ks = svcAttrs.keySet();
                        Iterator i = ks.iterator();
                        while(i.hasNext())
                        {
                            String key = (String)i.next();
                            String value = (String)svcAttrs.get(key);

                            if (key.equals("ENABLED"))
                            {
                                svc.setEnabled(Boolean.valueOf(value));
                            }
                            else if (key.equals("NAME"))
                            {
                                svc.setName(value);
                            }
                            else if (key.equals("DESCRIPTION"))
                            {
                                svc.setDescription(value);
                            }

                        }
                        wf.setService(svc);
                    }

                    //now continue into children
                    loadFromJson(wf, wfDef);

            }

        }
        else
        {
            //todo: attribs in root?
            getAttribsFromJson(node);
        }
    }



    /** add attributes to element */
    public void addAttributes(Element element, HashMap attributes)
    {
        // Writes each non-empty String value as an XML attribute, undoing getAttribs. Listed text
        // keys are URL-encoded, credential keys encrypted, MAP_ERROR_STRING written as
        // ERROR_STRING, and ENCODING=DEFAULT_ENCODING left out. Null or empty values are dropped,
        // so they read back as absent.
        Set ks = attributes.keySet();
        Iterator i = ks.iterator();
        while (i.hasNext())
        {
            String key = (String) i.next();
            String value = (String) attributes.get(key);
            if (value != null && value.length() > 0)
            {
                //URL encode some values
                if (key.equals("DELIMITER") || key.equals("VALUE") || key.equals("CONNECTIONSTRING") || key.equals("POST_FTP_SCRIPT") || key.equals("PRE_FTP_SCRIPT") || key.equals("SSH_SCRIPT") ||
                        key.equals("SUBSTRING") || key.equals("VALUE") || key.equals("FILLCHAR") || key.equals("START_VALUE") || key.equals("SUB") || key.equals("REPLACE") || key.equals("MASK") ||
                        key.equals("PATTERN") || key.equals("RANGE_VALUES") || key.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || key.equals("SHOULD_ALLOW_BY_PASS") || key.equals("FIELD_NAMES") ||
                        key.equals("BODY") || key.equals("APP_DEFINED_HEADER_FIELDS") || key.equals("SYNC_GET_DATA_EOD_TERMINATOR") || key.equals("HTTP_CUSTOM_HEADER_FIELDS") || key.equals("FORM_DATA") || key.equals("EOD_TERMINATOR"))
                {
                    try
                    {
                        // URLEncoder uses form encoding, so "a b,c" is written as "a+b%2Cc".
                        value = java.net.URLEncoder.encode(value != null ? value : "", "UTF-8");
                    }
                    catch (Exception e)
                    {
                        Log.debug(this.getClass(), "Exception decoding " + key);
                        e.printStackTrace();
                    }
                }
                else if (key.equals("AZURE_ACCOUNT_KEY") || key.equals("PASSWORD") || key.equals("ENCRYPTION_PARAM1") || key.equals("ZIP_PASSWORD") || key.equals("KEYSTORE_PWD") ||
                        key.equals("PRIVATE_KEY_PWD"))
                {
                    if (value!= null && value.length() > 0) {  //encrypt
                        // Encrypted with the same key literal getAttribs decrypts with.
                        // getTemplateXML marks every file with both ENCRYPTED_* flags, which makes
                        // the reader decrypt these values.
                        value = this.cryptPlug.encrypt(value, "CRYPT_KEY_PLACEHOLDER");
                    }
                } else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
                    value = "ERROR_STRING";  //support new and old ERROR_STRING
                } else if ("ENCODING".equals(key) && "DEFAULT_ENCODING".equals(value)) {
                    // the default encoding is not written out
                    continue;
                }

                element.setAttribute(key, value);
            }
        }
    }
	/**
	 * Writes each condition as a CONDITION element under parentElement and recurses into its child
	 * conditions, so nesting in the DOM mirrors the condition tree. OPERATOR comes from the
	 * parent's child operator, which createConditions assigns again on read, and CHILDOPERATOR is
	 * written only for conditions that have children.
	 */
	private void saveConditions(org.w3c.dom.Document doc, org.w3c.dom.Element parentElement, ArrayList conditionList, Condition parentCondition) throws Exception
	{
		Iterator itr = conditionList.iterator();
		
		while ( itr.hasNext() )
		{
			Condition childCond = (Condition)itr.next();
			
			org.w3c.dom.Element childElement = doc.createElement("CONDITION");
			
			childElement.setAttribute( "NAME", childCond.getName() );
			childElement.setAttribute( "COMPARE", childCond.getCompare() );
			childElement.setAttribute( "RECORD_TYPE", childCond.getRecordType() );
			childElement.setAttribute( "RECORD_TYPE2", childCond.getRecordType2() );
			childElement.setAttribute( "MAPNAME", childCond.getMapName() );
			childElement.setAttribute( "MAPNAME2", childCond.getMapName2() );
			childElement.setAttribute( "MAP_REPETITION_INDEX", childCond.getMapRepetitionIndex() );
			if ( childCond.isMapping2Hex() )
				childElement.setAttribute( "MAP2_HEX", Boolean.toString(childCond.isMapping2Hex()).toUpperCase() );
			if ( childCond.getParentString() != null && !"NONE".equals(childCond.getParentString()) )
				childElement.setAttribute( "PARENT", childCond.getParentString() != null ? URLEncoder.encode(childCond.getParentString(),"UTF-8") : null );
			if ( parentCondition != null && ( parentCondition.getChildOperator() != null ) )
				childElement.setAttribute( "OPERATOR", parentCondition.getChildOperator() );
			if ( ( childCond.getChildOperator() != null ) && (childCond.getConditionList().size() > 0) )
				childElement.setAttribute( "CHILDOPERATOR", childCond.getChildOperator() );
			childElement.setAttribute( "VALUE", childCond.getCompareValue() != null ? URLEncoder.encode(childCond.getCompareValue(),"UTF-8") : null );
			childElement.setAttribute( "WF_ITEM_1", childCond.getWfItemName1() );
			childElement.setAttribute( "WF_ITEM_2", childCond.getWfItemName2() );
			childElement.setAttribute( "OUTBOUND_1", childCond.getOutboundName1() );
			childElement.setAttribute( "OUTBOUND_2", childCond.getOutboundName2() );
			childElement.setAttribute( "WF_ITEM_ID_2", childCond.getWfItemId2() );
			childElement.setAttribute( "WF_ITEM_ID_1", childCond.getWfItemId1() );
			childElement.setAttribute( "WF_ITEM_DEPENDENCY_TIMEOUT", ""+childCond.getWfitemDependTimeout() );
			childElement.setAttribute( "INBOUND_PATTERN", childCond.getInboundDatePattern() );
			childElement.setAttribute( "INBOUND_PATTERN_2", childCond.getInboundDatePattern2() );
			childElement.setAttribute( "PATTERN", childCond.getPattern() );
			childElement.setAttribute( "CALL_WORKFLOW_ACCOUNT_ONE", childCond.getCalledWorkFlowAccountNameOne());
			childElement.setAttribute( "CALL_WORKFLOW_GROUP_ONE", childCond.getCalledWorkFlowGroupOne());
			childElement.setAttribute( "CALL_WORKFLOW_NAME_ONE", childCond.getCalledWorkFlowOne());
			childElement.setAttribute( "CALL_WORKFLOW_ACCOUNT_TWO", childCond.getCalledWorkFlowAccountNameTwo());
			childElement.setAttribute( "CALL_WORKFLOW_GROUP_TWO", childCond.getCalledWorkFlowGroupTwo());
			childElement.setAttribute( "CALL_WORKFLOW_NAME_TWO", childCond.getCalledWorkFlowTwo());
			childElement.setAttribute( "COMPARE_ACTION_TRIM", childCond.getCompareActionTrim()?"TRUE":"FALSE");
			childElement.setAttribute( "COMPARE_ACTION_IGNORECASE", childCond.getCompareActionIgnoreCase()?"TRUE":"FALSE");
			childElement.setAttribute( "COMPARE_ACTION_NOT", childCond.getCompareActionNot()?"TRUE":"FALSE");
			childElement.setAttribute( "BIT_MAP", childCond.getBitMap() != null ? URLEncoder.encode(childCond.getBitMap(),"UTF-8") : null );
			// BASIC_GROUP goes through createAttribute, which leaves it out when null.
			createAttribute( childElement, "BASIC_GROUP", (String)childCond.getAttributeMap().get("BASIC_GROUP") );
			
			parentElement.appendChild( childElement );
			
			// Recursion happens after the element is appended, so children are written inside
			// their parent element.
			saveConditions( doc, childElement, childCond.getConditionList(), childCond);
		} //while ( itr.hasNext() )	
	} //private void saveConditions(org.w3c.dom.Document doc, org.w3c.dom.Element parentElement, ArrayList conditionList, Condition parentCondition) throws Exception
	

	/**
	 * JSON form of saveConditions. It returns ", \"CONDITION\":[...]" with a leading comma, to be
	 * appended after other keys of the enclosing object, and nests child conditions as a CONDITION
	 * array inside each entry. An empty list still yields an empty array.
	 */
	private String getConditionsJSON(ArrayList conditionList, Condition parentCondition) throws Exception
	{
		StringBuilder json = new StringBuilder();
		
		json.append(", \"CONDITION\":[");
		boolean firstTime = true;
		
		Iterator itr = conditionList.iterator();
		while ( itr.hasNext() )
		{
			// firstTime keeps a comma between entries but not before the first one.
			if ( !firstTime ) json.append(",");
			firstTime = false;
			json.append("{");
					
			Condition childCond = (Condition)itr.next();
			json.append(jsonName("NAME",childCond.getName(), true));
			json.append(jsonName("COMPARE",childCond.getCompare(), true));
			json.append(jsonName("RECORD_TYPE",childCond.getRecordType(), true));
			json.append(jsonName("RECORD_TYPE2",childCond.getRecordType2(), true));
			json.append(jsonName("MAPNAME",childCond.getMapName(), true));
			json.append(jsonName("MAPNAME2",childCond.getMapName2(), true));
			json.append(jsonName("MAP_REPETITION_INDEX",childCond.getMapRepetitionIndex(), true));
			if ( childCond.isMapping2Hex() )
				json.append(jsonName("MAP2_HEX",Boolean.toString(childCond.isMapping2Hex()).toUpperCase(), true));
			if ( childCond.getParentString() != null && !"NONE".equals(childCond.getParentString()) )
				json.append(jsonName("PARENT", childCond.getParentString() != null ? URLEncoder.encode(childCond.getParentString(),"UTF-8") : null, true));
			if ( parentCondition != null && ( parentCondition.getChildOperator() != null ) )
				json.append(jsonName("OPERATOR", parentCondition.getChildOperator(), true));
			if ( ( childCond.getChildOperator() != null ) && (childCond.getConditionList().size() > 0) )
				json.append(jsonName("CHILDOPERATOR", childCond.getChildOperator(), true));
			json.append(jsonName("VALUE",childCond.getCompareValue() != null ? URLEncoder.encode(childCond.getCompareValue(),"UTF-8") : null, true));
			json.append(jsonName("WF_ITEM_1",childCond.getWfItemName1(), true));
			json.append(jsonName("WF_ITEM_2",childCond.getWfItemName2(), true));
			json.append(jsonName("OUTBOUND_1",childCond.getOutboundName1(), true));
			json.append(jsonName("OUTBOUND_2",childCond.getOutboundName2(), true));
			json.append(jsonName("WF_ITEM_ID_2",childCond.getWfItemId2(), true));
			json.append(jsonName("WF_ITEM_ID_1",childCond.getWfItemId1(), true));
			json.append(jsonName("WF_ITEM_DEPENDENCY_TIMEOUT",""+childCond.getWfitemDependTimeout(), true));
			json.append(jsonName("INBOUND_PATTERN",childCond.getInboundDatePattern(), true));
			json.append(jsonName("INBOUND_PATTERN_2",childCond.getInboundDatePattern2(), true));
			json.append(jsonName("PATTERN",childCond.getPattern(), true));
			json.append(jsonName("CALL_WORKFLOW_ACCOUNT_ONE",childCond.getCalledWorkFlowAccountNameOne(), true));
			json.append(jsonName("CALL_WORKFLOW_GROUP_ONE",childCond.getCalledWorkFlowGroupOne(), true));
			json.append(jsonName("CALL_WORKFLOW_NAME_ONE",childCond.getCalledWorkFlowOne(), true));
			json.append(jsonName("CALL_WORKFLOW_ACCOUNT_TWO",childCond.getCalledWorkFlowAccountNameTwo(), true));
			json.append(jsonName("CALL_WORKFLOW_GROUP_TWO",childCond.getCalledWorkFlowGroupTwo(), true));
			json.append(jsonName("CALL_WORKFLOW_NAME_TWO",childCond.getCalledWorkFlowTwo(), true));
			json.append(jsonName("COMPARE_ACTION_TRIM",childCond.getCompareActionTrim()?"TRUE":"FALSE", true));
			json.append(jsonName("COMPARE_ACTION_IGNORECASE",childCond.getCompareActionIgnoreCase()?"TRUE":"FALSE", true));
			json.append(jsonName("COMPARE_ACTION_NOT",childCond.getCompareActionNot()?"TRUE":"FALSE", true));
			json.append(jsonName("BIT_MAP",childCond.getBitMap() != null ? URLEncoder.encode(childCond.getBitMap(),"UTF-8") : null, false));
			// BASIC_GROUP is added only when set, quoted directly rather than through jsonName.
			if (childCond.getAttributeMap().get("BASIC_GROUP")!=null)
				json.append(",\"BASIC_GROUP\":\""+(String)childCond.getAttributeMap().get("BASIC_GROUP")+"\"");

			// Children are written with this condition as parent, so their OPERATOR is this
			// condition's child operator.
			if ( childCond.getConditionList().size() > 0 )
				json.append( getConditionsJSON(childCond.getConditionList(), childCond) );
			
			json.append("}");
		} //while ( itr.hasNext() )
		
		return json.toString() + "]";
	} //private String getConditionsJSON(ArrayList conditionList, Condition parentCondition)
	
	
	/**
	 * Returns ", \"CONDITIONAL_TEMPLATE\":[...]" for a Translate item. Each entry holds the
	 * template's attributes, with VALUE, DELIMITER, LINEDELIMITER and SUBSTRING URL-encoded, then
	 * an OUTBOUND_CONDITION array with each condition's flags, template and nested CONDITION list.
	 * Validation flags are written only when true, so false and absent read back alike.
	 */
	public String getConditionalTemplatesJSON(ArrayList condTempList) throws Exception
	{
		StringBuilder json = new StringBuilder();
		
		json.append(", \"CONDITIONAL_TEMPLATE\":[");
		boolean firstTime = true;
		
		Iterator conItr = condTempList.iterator();
		
		while ( conItr.hasNext() ) {			
		
			addComma(json);
			json.append("{");
			
			ConditionalTemplate conTemp = (ConditionalTemplate)conItr.next();
			
			json.append(jsonName("NAME",conTemp.getName(), true));
			json.append(jsonName("COMPARE",conTemp.getCompare(), true));
			json.append(jsonName("LEVEL",conTemp.getLevel(), true));
			json.append(jsonName("VALUE",conTemp.getCompareValue() != null ? URLEncoder.encode(conTemp.getCompareValue(),"UTF-8") : null,true));
			json.append(jsonName("FIELDNUM",""+conTemp.getFieldNum(), true));
			if ( conTemp.getFieldOutlineLevel() != null )
				json.append(jsonName("FIELD_OUTLINE_LEVEL"	,""+conTemp.getFieldOutlineLevel(), true));
			// A bitwise '|' on booleans evaluates both sides; BEGIN and END are written together
			// when either is positive, so begin 0 and end 12 writes both.
			if ( conTemp.getBegin() > 0 | conTemp.getEnd() > 0 ) {
				json.append(jsonName("BEGIN", ""+conTemp.getBegin() , true));
				json.append(jsonName("END",""+conTemp.getEnd(), true));
			}
			json.append(jsonName("TEMPLATE",conTemp.getTemplateName(), true));
			json.append(jsonName("TEMPLATE_LOCATION",conTemp.getTemplateLocation(), true));
			json.append(jsonName("RECORD_NUMBER",""+conTemp.getRecordNumber(), true));						
			if ( conTemp.isValidateData() )
				json.append(jsonName("VALIDATE_DATA",""+conTemp.isValidateData(), true));
			if ( conTemp.isIgnoreInboundMappingError() )
				json.append(jsonName("IGNORE_INBOUND_DATA_MAPPING_ERROR",""+conTemp.isIgnoreInboundMappingError(), true));	
			if ( conTemp.isStopTranslatingOnError() )
				json.append(jsonName("STOP_ON_FAILED_INBOUND",""+conTemp.isStopTranslatingOnError(), true));	
			if ( conTemp.isElementValidateData() )
				json.append(jsonName("ELEMENT_VALIDATE_DATA",""+conTemp.isElementValidateData(), true));
			if ( conTemp.isSegmentValidateData() )
				json.append(jsonName("SEGMENT_VALIDATE_DATA",""+conTemp.isSegmentValidateData(), true));
			if ( conTemp.isTransactionSetValidateData() )
				json.append(jsonName("TRANSACTIONSET_VALIDATE_DATA",""+conTemp.isTransactionSetValidateData(), true));
			if ( conTemp.isFunctionalGroupValidateData() )
				json.append(jsonName("FUNCTIONAL_GROUP_VALIDATE_DATA",""+conTemp.isFunctionalGroupValidateData(), true));
						
			json.append(jsonName("DELIMITER",conTemp.getDelimiter() != null ? URLEncoder.encode(conTemp.getDelimiter(),"UTF-8") : null, true));
			json.append(jsonName("LINEDELIMITER",conTemp.getLineDelimiter() != null ? URLEncoder.encode(conTemp.getLineDelimiter(),"UTF-8") : null, true));
			json.append(jsonName("DEFAULT",conTemp.isDefault()?"TRUE":"FALSE", true));
			json.append(jsonName("DATA_TYPE",conTemp.getDataType(), true));
			json.append(jsonName("SUBSTRING",conTemp.getSubstring() != null ? URLEncoder.encode(conTemp.getSubstring(),"UTF-8") : null, true));
			json.append(jsonName("RECORD_TYPE",conTemp.getRecordType(), true));	
			json.append(jsonName("ELEMENT_NAME",conTemp.getElementName(), true));	
			json.append(jsonName("RECORD_TYPE2",conTemp.getRecordType2(), true));	
			json.append(jsonName("MAPNAME",conTemp.getMapName(), true));	
			json.append(jsonName("MAPNAME2",conTemp.getMapName2(), true));
			json.append(jsonName("MAP_REPETITION_INDEX",conTemp.getMapRepetitionIndex(), true));
			json.append(jsonName("OPERATOR",conTemp.getOperator(), true));
			json.append(jsonName("WF_ITEM_1",conTemp.getWfItemName1(), true));
			json.append(jsonName("WF_ITEM_2",conTemp.getWfItemName2(), true));
			json.append(jsonName("OUTBOUND_1",conTemp.getOutboundName1(), true));
			json.append(jsonName("OUTBOUND_2",conTemp.getOutboundName2(), true));	
			json.append(jsonName("WF_ITEM_ID_2",conTemp.getWfItemId2(), true));
			json.append(jsonName("WF_ITEM_ID_1",conTemp.getWfItemId1(), true));
			json.append(jsonName("WF_ITEM_DEPENDENCY_TIMEOUT",""+conTemp.getWfitemDependTimeout(), true));
			json.append(jsonName("INBOUND_PATTERN",conTemp.getInboundDatePattern(), true));
			json.append(jsonName("INBOUND_PATTERN_2",conTemp.getInboundDatePattern2(), true));
			json.append(jsonName("PATTERN",conTemp.getPattern(), true));
			json.append(jsonName("CALL_WORKFLOW_ACCOUNT_ONE",conTemp.getCalledWorkFlowAccountNameOne(), true));
			json.append(jsonName("CALL_WORKFLOW_ACCOUNT_TWO",conTemp.getCalledWorkFlowAccountNameTwo(), true));
			json.append(jsonName("CALL_WORKFLOW_GROUP_ONE",conTemp.getCalledWorkFlowGroupOne(), true));
			json.append(jsonName("CALL_WORKFLOW_GROUP_TWO",conTemp.getCalledWorkFlowGroupTwo(), true));
			json.append(jsonName("CALL_WORKFLOW_NAME_ONE",conTemp.getCalledWorkFlowOne(), true));
			json.append(jsonName("CALL_WORKFLOW_NAME_TWO",conTemp.getCalledWorkFlowTwo(), true));
			json.append(jsonName("COMPARE_ACTION_TRIM",conTemp.getCompareActionTrim()?"TRUE":"FALSE", true));
			json.append(jsonName("COMPARE_ACTION_IGNORECASE",conTemp.getCompareActionIgnoreCase()?"TRUE":"FALSE", true));
			json.append(jsonName("COMPARE_ACTION_NOT",conTemp.getCompareActionNot()?"TRUE":"FALSE", true));
			
			if ( conTemp.getBitMap() != null && conTemp.getBitMap().length() > 0 )
				json.append(jsonName("BIT_MAP",conTemp.getBitMap(), true));
			
			// Each outbound condition becomes one object in this array, read back by
			// createOutboundConditions(ConditionalTemplate, JSONObject, Workflow).
			json.append(" \"OUTBOUND_CONDITION\":[");
			
			boolean firstTimeC = true;
			
			Iterator ocItr = conTemp.getOutboundConditions().iterator();
			while ( ocItr.hasNext() )
			{
				if ( ! firstTimeC ) json.append(",");
				firstTimeC = false;
				json.append("{");
				
				OutboundCondition oc = (OutboundCondition)ocItr.next();
								
				json.append(jsonName("NAME",oc.getName(), true));
				json.append(jsonName("OUTBOUND_ID",oc.getOutboundId(), true));
				json.append(jsonName("OUTBOUND_NAME",oc.getOutboundName(), true));
				json.append(jsonName("TEMPLATE_LOCATION",oc.getTemplateLocation(), true));
				
				if ( oc.isValidateData() )
					json.append(jsonName("VALIDATE_DATA",oc.isValidateData()?"TRUE":"FALSE", true));					
				
				if ( oc.isElementValidateData() )
					json.append(jsonName("ELEMENT_VALIDATE_DATA",oc.isElementValidateData()?"TRUE":"FALSE", true));
				
				if ( oc.isSegmentValidateData() )
					json.append(jsonName("SEGMENT_VALIDATE_DATA",oc.isSegmentValidateData()?"TRUE":"FALSE", true));

				if ( oc.isTransactionSetValidateData() )
					json.append(jsonName("TRANSACTIONSET_VALIDATE_DATA",oc.isTransactionSetValidateData()?"TRUE":"FALSE", true));

				if ( oc.isFunctionalGroupValidateData() )
					json.append(jsonName("FUNCTIONAL_GROUP_VALIDATE_DATA",oc.isFunctionalGroupValidateData()?"TRUE":"FALSE", true));
				
				if ( oc.isStopTranslatingOnError() )
					json.append(jsonName("STOP_ON_FAILED_OUTBOUND",oc.isStopTranslatingOnError()?"TRUE":"FALSE", true));
				
				if ( oc.getBitMap() != null ) {
					json.append(",");
					json.append(jsonName("BIT_MAP",URLEncoder.encode(oc.getBitMap(),"UTF-8"), true));
				}
				
				// templates are referred to by their .json name here
				if (oc.getTemplate() != null) {
					oc.setTemplate( oc.getTemplate().endsWith(".xml") ? oc.getTemplate().replace(".xml", ".json") : oc.getTemplate() );
				}
				
				json.append(jsonName("TEMPLATE", oc.getTemplate(), false));
				
				// The condition's rules follow as a nested CONDITION array with no parent, so no
				// OPERATOR is written at the top level.
				json.append( getConditionsJSON(oc.getConditionList() , null) );
								
				json.append("}");
				
			} //while ( ocItr.hasNext() )
			
			json.append("]}");
		} //while ( conItr.hasNext() )
		
		json.append("]");
		
		return json.toString();
	} //public String getConditionalTemplatesJSON(ArrayList condTempList)


	/**
	 * XML form of getConditionalTemplatesJSON. It always writes VALIDATE_DATA and
	 * FIELD_OUTLINE_LEVEL, the latter as the text "null" when unset. It writes every
	 * outbound-condition flag as TRUE or FALSE, and each OUTBOUND_CONDITION gets its rules as
	 * CONDITION children.
	 */
	public void saveConditionalTemplates(Document doc, ArrayList condTempList, Element parentElement) throws Exception
	{
		Iterator conItr = condTempList.iterator();
		while (conItr.hasNext())
		{
			ConditionalTemplate conTemp = (ConditionalTemplate) conItr.next();
			Element conElement = doc.createElement("CONDITIONAL_TEMPLATE");
			createAttribute(conElement, "NAME", conTemp.getName());
			createAttribute(conElement, "COMPARE", conTemp.getCompare());
			createAttribute(conElement, "LEVEL", conTemp.getLevel());
			createAttribute(conElement, "VALUE", conTemp.getCompareValue() != null ? URLEncoder.encode(conTemp.getCompareValue(), "UTF-8") : null);
			createAttribute(conElement, "FIELDNUM", "" + conTemp.getFieldNum());
			createAttribute(conElement, "FIELD_OUTLINE_LEVEL", "" + conTemp.getFieldOutlineLevel());

			if (conTemp.getBegin() > 0 || conTemp.getEnd() > 0)
			{
				createAttribute(conElement, "BEGIN", "" + conTemp.getBegin());
				createAttribute(conElement, "END", "" + conTemp.getEnd());
			}

			createAttribute(conElement, "TEMPLATE", conTemp.getTemplateName());
			createAttribute(conElement, "TEMPLATE_LOCATION", conTemp.getTemplateLocation());
			createAttribute(conElement, "RECORD_NUMBER", "" + conTemp.getRecordNumber());
			createAttribute(conElement, "VALIDATE_DATA", "" + conTemp.isValidateData());

			if (conTemp.isIgnoreInboundMappingError())
			{
				createAttribute(conElement, "IGNORE_INBOUND_DATA_MAPPING_ERROR", "" + conTemp.isIgnoreInboundMappingError());
			}

			if (conTemp.isStopTranslatingOnError())
			{
				createAttribute(conElement, "STOP_ON_FAILED_INBOUND", "" + conTemp.isStopTranslatingOnError());
			}
			if (conTemp.isElementValidateData())
			{
				createAttribute(conElement, "ELEMENT_VALIDATE_DATA", "" + conTemp.isElementValidateData());
			}
			if (conTemp.isSegmentValidateData())
			{
				createAttribute(conElement, "SEGMENT_VALIDATE_DATA", "" + conTemp.isSegmentValidateData());
			}
			if (conTemp.isTransactionSetValidateData())
			{
				createAttribute(conElement, "TRANSACTIONSET_VALIDATE_DATA", "" + conTemp.isTransactionSetValidateData());
			}
			if (conTemp.isFunctionalGroupValidateData())
			{
				createAttribute(conElement, "FUNCTIONAL_GROUP_VALIDATE_DATA", "" + conTemp.isFunctionalGroupValidateData());
			}

			createAttribute(conElement, "DELIMITER", conTemp.getDelimiter() != null ? URLEncoder.encode(conTemp.getDelimiter(), "UTF-8") : null);
			createAttribute(conElement, "LINEDELIMITER", conTemp.getLineDelimiter() != null ? URLEncoder.encode(conTemp.getLineDelimiter(), "UTF-8") : null);
			createAttribute(conElement, "DEFAULT", conTemp.isDefault() ? "TRUE" : "FALSE");
			createAttribute(conElement, "DATA_TYPE", conTemp.getDataType());
			createAttribute(conElement, "SUBSTRING", conTemp.getSubstring() != null ? URLEncoder.encode(conTemp.getSubstring(), "UTF-8") : null);
			createAttribute(conElement, "RECORD_TYPE", conTemp.getRecordType());
			createAttribute(conElement, "ELEMENT_NAME", conTemp.getElementName());
			createAttribute(conElement, "RECORD_TYPE2", conTemp.getRecordType2());
			createAttribute(conElement, "MAPNAME", conTemp.getMapName());
			createAttribute(conElement, "MAPNAME2", conTemp.getMapName2());
			createAttribute(conElement, "MAP_REPETITION_INDEX", conTemp.getMapRepetitionIndex());
			createAttribute(conElement, "OPERATOR", conTemp.getOperator());
			createAttribute(conElement, "VALUE", conTemp.getCompareValue() != null ? URLEncoder.encode(conTemp.getCompareValue(), "UTF-8") : null);
			createAttribute(conElement, "WF_ITEM_1", conTemp.getWfItemName1());
			createAttribute(conElement, "WF_ITEM_2", conTemp.getWfItemName2());
			createAttribute(conElement, "OUTBOUND_1", conTemp.getOutboundName1());
			createAttribute(conElement, "OUTBOUND_2", conTemp.getOutboundName2());
			createAttribute(conElement, "WF_ITEM_ID_2", conTemp.getWfItemId2());
			createAttribute(conElement, "WF_ITEM_ID_1", conTemp.getWfItemId1());
			createAttribute(conElement, "WF_ITEM_DEPENDENCY_TIMEOUT", "" + conTemp.getWfitemDependTimeout());
			createAttribute(conElement, "INBOUND_PATTERN", conTemp.getInboundDatePattern());
			createAttribute(conElement, "INBOUND_PATTERN_2", conTemp.getInboundDatePattern2());
			createAttribute(conElement, "PATTERN", conTemp.getPattern());
			createAttribute(conElement, "CALL_WORKFLOW_ACCOUNT_ONE", conTemp.getCalledWorkFlowAccountNameOne());
			createAttribute(conElement, "CALL_WORKFLOW_ACCOUNT_TWO", conTemp.getCalledWorkFlowAccountNameTwo());
			createAttribute(conElement, "CALL_WORKFLOW_GROUP_ONE", conTemp.getCalledWorkFlowGroupOne());
			createAttribute(conElement, "CALL_WORKFLOW_GROUP_TWO", conTemp.getCalledWorkFlowGroupTwo());
			createAttribute(conElement, "CALL_WORKFLOW_NAME_ONE", conTemp.getCalledWorkFlowOne());
			createAttribute(conElement, "CALL_WORKFLOW_NAME_TWO", conTemp.getCalledWorkFlowTwo());

			createAttribute(conElement, "COMPARE_ACTION_TRIM", conTemp.getCompareActionTrim() ? "TRUE" : "FALSE");
			createAttribute(conElement, "COMPARE_ACTION_IGNORECASE", conTemp.getCompareActionIgnoreCase() ? "TRUE" : "FALSE");
			createAttribute(conElement, "COMPARE_ACTION_NOT", conTemp.getCompareActionNot() ? "TRUE" : "FALSE");

			createAttribute(conElement, "BIT_MAP", conTemp.getBitMap());

			Iterator ocItr = conTemp.getOutboundConditions().iterator();
			while (ocItr.hasNext())
			{
				OutboundCondition oc = (OutboundCondition) ocItr.next();
				Element outCondElement = doc.createElement("OUTBOUND_CONDITION");
				createAttribute(outCondElement, "NAME", oc.getName());
				createAttribute(outCondElement, "OUTBOUND_ID", oc.getOutboundId());
				createAttribute(outCondElement, "OUTBOUND_NAME", oc.getOutboundName());
				createAttribute(outCondElement, "TEMPLATE_LOCATION", oc.getTemplateLocation());
				createAttribute(outCondElement, "TEMPLATE", oc.getTemplate());

				outCondElement.setAttribute("VALIDATE_DATA", oc.isValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("ELEMENT_VALIDATE_DATA", oc.isElementValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("SEGMENT_VALIDATE_DATA", oc.isSegmentValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("TRANSACTIONSET_VALIDATE_DATA", oc.isTransactionSetValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("FUNCTIONAL_GROUP_VALIDATE_DATA", oc.isFunctionalGroupValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("STOP_ON_FAILED_OUTBOUND", oc.isStopTranslatingOnError() ? "TRUE" : "FALSE");
				if (oc.getBitMap() != null && oc.getBitMap().length() > 0)
				{
					createAttribute(outCondElement, "BIT_MAP", URLEncoder.encode(oc.getBitMap(), "UTF-8"));
				}
				// Rules are written before the outbound condition is appended, so they end up
				// inside it.
				saveConditions(doc, outCondElement, oc.getConditionList(), null);
				conElement.appendChild(outCondElement);
			}
			parentElement.appendChild(conElement);
		}
	}

	/**
	 * Sets the attribute only for a non-null value, so a missing property leaves no attribute; an
	 * empty string is still written.
	 */
	public void createAttribute(Element element, String attribName, String value)
	{
		if (value != null)
		{
			element.setAttribute(attribName, value);
		}
	}

	public void setAccount(String acc)
	{
		this.account = acc;
	}

	/**
	 * Delegates with doSave true, so the file is written.
	 */
	public String saveWorkflow(WorkflowGroup wfGroup, Workflow wf)
	{
		return saveWorkflow(wfGroup, wf, true);
	}

	/**
	 * Returns the JSON text on success; any failure, errors included, is reported only as the
	 * string "ERROR".
	 */
	public String saveWorkflow(WorkflowGroup wfGroup, Workflow wf, boolean doSave)
	{
		try {
			return saveWorkflowExJSON(wfGroup, wf, null, doSave);
		} catch (Throwable e) {
			return "ERROR";
		}
	}

	/**
	 * Writes the XML rendering to "<root>/<account>/<group>/<name>.xml" through the given
	 * transaction when doSave is set. It then clears the workflow's legacy schedule keys and
	 * updates the revision ID from the written file, under a fixed path prefix with '/'
	 * separators. The XML is returned even when nothing is written.
	 */
	public String saveWorkflowEx(WorkflowGroup wfGroup, Workflow wf, com.norsalor.bridgegate.atomic.Transaction trx, boolean doSave) throws IOException, InconsistentStateException, TransactionException
	{
		String workflowName = wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml";
		String physicalFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + workflowName;
		File outFile = new File(physicalFileName);

		String xmlStr = getTemplateXML(wfGroup, wf);

		if (doSave) {
			UnicodeSupport.outToFile(outFile, xmlStr, "UTF8", trx);

			// The written file has no SCHEDULING element, and the workflow's legacy schedule keys
			// are cleared to match.
			wf.setLegacySchedules(null);
			workflowName = workflowName.replaceAll("\\\\", "\\/");
			TemplateRevisionUtil.updateRevisionId(new File(physicalFileName), "/bridgegate/" + workflowName);
		}

		return xmlStr;
	}

	/**
	 * Same steps as saveWorkflowEx but with the JSON rendering and a .json file. The breakpoints
	 * argument is null, so no SESSION key is written, and if rendering fails the empty text it
	 * returns is what gets written.
	 */
	public String saveWorkflowExJSON(WorkflowGroup wfGroup, Workflow wf, com.norsalor.bridgegate.atomic.Transaction trx, boolean doSave) throws Exception
	{
		String workflowName = wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".json";
		String physicalFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + workflowName;
		File outFile = new File(physicalFileName);

		String xmlStr = getTemplateJSON(wfGroup, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, null);

		if (doSave) {
			UnicodeSupport.outToFile(outFile, xmlStr, "UTF8", trx);

			wf.setLegacySchedules(null);
			workflowName = workflowName.replaceAll("\\\\", "\\/");
			TemplateRevisionUtil.updateRevisionId(new File(physicalFileName), "/bridgegate/" + workflowName);

		}

		return xmlStr;
	}

	public static boolean fileExists(String path)
	{
		try
		{
			File file = new File(path);
			// Any exception, such as a SecurityException, is reported as false.
			return file.exists();
		}
		catch (Exception e)
		{
			return false;
		}

	}
	
	public static boolean doesWorkflowFileNameExist(WorkflowGroup wfGroup, String name)
	{
		try
		{
			// Checks for "<root>/<account>/<group>/<name>.json". On an exception it answers true,
			// so callers see the name as taken.
			File f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + name + ".json");
			return f.exists();
		}
		catch (Exception e)
		{
			return true;
		}
	}

	public String renameWorkflow(WorkflowGroup wfGroup, Workflow wf, String newName)
	{

		// Renames by writing the workflow as XML under the new name and then deleting the old .xml
		// file, moving the group-map entry from the old name to the new one. Returns null on
		// success, the exception message if writing fails, or a localized UNABLE_TO_RENAME text if
		// the old file cannot be deleted, in which case the new file already exists.
		String oldName = bgc.getAccountRootDir() + File.separator + wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml";

		try
		{
			// The map entry is removed and the name changed before writing, so if writing fails
			// the workflow already carries the new name and is missing from the group map.
			wfGroup.getWorkFlowMap().remove(wf.getName());
			wf.setName(newName);

			String xmlStr = getTemplateXML(wfGroup, wf);
			String encoding = "UTF-8";

			StringBuffer sb = new StringBuffer(xmlStr);

			UnicodeSupport.outToFile(bgc.getAccountRootDir() + File.separator + wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml", sb, encoding);

			wfGroup.getWorkFlowMap().put(newName, wf);

		}
		catch (Exception e)
		{
			Log.exception(getClass(), e);
			return e.getMessage();
		}

		try
		{
			File delFile = new File(oldName);
			boolean didDelete = delFile.delete();
			if (didDelete)
			{
				return null; // has successfully been renamed
			}
			else
			{
				return LocalizedText.getLocalizedString("UNABLE_TO_RENAME");
			}
		}
		catch (Exception e)
		{
			Log.exception(getClass(), e);
			return e.getMessage();
		}
	}

	/**
	 * Renders a workflow as the JSON template. WORKFLOW_DEFINITION holds build, version,
	 * encryption markers, revision and user; WORKFLOW holds settings, comments, items and error
	 * handlers; then come SERVICE and, when breakPoints is non-empty, a SESSION value inserted as
	 * raw JSON. The result is re-parsed by sortWorkflowItemAttributes and pretty-printed, and any
	 * exception yields "".
	 */
	public String getTemplateJSON(WorkflowGroup cGroup, Workflow wf, String currentState, String breakPoints) throws Exception
	{
		StringBuilder json = new StringBuilder();
		try
		{
			// A null state also counts as other than not executed, so it switches debug output on,
			// while the status blocks below stay off because they also need a non-null state.
			// Debug output stays on for later calls on this instance.
			if (!IWorkflowStatus.STATUS_NOT_EXECUTED.equals(currentState))
			{
				debugJsonStruct = true;
			}


			json.append("{\"WORKFLOW_DEFINITION\": {");

			if (currentState != null && debugJsonStruct)
			{
				// Rendering with a runtime state also sets that state on the workflow object.
				wf.setStatus(currentState);
				json.append(jsonName("CURRENT_STATUS", currentState, true));
			}
			json.append(jsonName("BUILD", Version.getBuild(), true));
			json.append(jsonName("VERSION", Version.getVersion(), true));
			// Both markers are always TRUE because prepareAdapterMapForJson encrypts every
			// non-empty credential on the way out; on reading, they make getAttribsFromJson
			// decrypt.
			json.append(jsonName("ENCRYPTED_PASSWORDS", "TRUE", true));
			json.append(jsonName("ENCRYPTED_CRYPTOKEY", "TRUE", true));
			json.append(jsonName("REVISION_ID", wf.getRevisionId(), true));
			json.append(jsonName("LAST_MODIFIED_USER", wf.getLastModBy(), true));

			if (wf.getWfSession() != null && wf.getWfSession().getTestingSession() != null && wf.getWfSession().getTestingSession().getCurrentWFItem() != null
				&& wf.getWfSession().getTestingSession().getCurrentWFItem().hasBreakPoint())
			{
				json.append(jsonName("PAUSED_ON_WFITEM", wf.getWfSession().getTestingSession().getCurrentWFItem().getId(), true));
			}

			json.append("\"WORKFLOW\": {");

			json.append(jsonName("ID", wf.getId(), true));
			if (debugJsonStruct)
			{
				// The workflow takes the next structure number and its items continue the same
				// counter.
				wf.setStructureId("" + structureIndex++);
				json.append(jsonName("STRUCTURE_ID", wf.getStructureId(), true));
			}
			json.append(jsonName("NAME", wf.getName(), true));
			json.append(jsonName("MAX_THREADS", "" + wf.getMaxThreads(), true));
			json.append(jsonName("MAX_CONCURRENT_WF_THREADS", "" + wf.getMaxConcurrentWorkflowThreads(), true));
			json.append(jsonName("PROCESS_ONLY_ONCE", "" + wf.isProcessOnlyOnce(), true));
			json.append(jsonName("PRIORITY", "" + wf.getPriority(), true));
			json.append(jsonName("ARCHIVE_TRANSACTION_FILES", "" + wf.archiveTransactionData(), true));
			json.append(jsonName("TRANSACTION_LOGGING_LEVEL", "" + wf.getLoggingLevel(), true));
			json.append(jsonName("BAM_LOG_ENABLED", ("" + wf.isLogAdapterDetailsForBAM()).toUpperCase(), true));
			json.append(jsonName("WORKFLOW_STATE", "" + wf.getWorkflowState(), true));
			json.append(jsonName("HIGH_VOL_MAX_TRANS", "" + wf.getHighVolumeTransactionMax(), true));
			json.append(jsonName("FORCE_LARGE_XLATE_OPTION", ("" + wf.isForceLargeTranslateOption()).toUpperCase(), true));
			json.append(jsonName("BYPASS_INCOMPLETE_WF_MANAGER", ("" + wf.isBypassIncompleteWorkflowManager()).toUpperCase()));

			if (currentState != null && debugJsonStruct)
			{
				addComma(json);
				// EXECUTING is shown as PROCESSING; any other state shows the workflow's
				// highest-priority status.
				if ("EXECUTING".equals(currentState))
				{
					json.append(jsonName("STATUS", "PROCESSING"));
				}
				else if (IWorkflowStatus.STATUS_NOT_EXECUTED.equals(currentState))
				{
					json.append(jsonName("STATUS", IWorkflowStatus.STATUS_NOT_EXECUTED));
				}
				else
				{
					json.append(jsonName("STATUS", wf.getHighestPriorityStatus()));
				}
				addComma(json);
				// last_access_time is the render time in milliseconds.
				json.append(jsonName("last_access_time", "" + System.currentTimeMillis()));
			}

			if (wf.getComments() != null && wf.getComments().length() > 0)
			{
				json.append(",");
				// Comments are URL-encoded and decoded again by createWorkflowFromJson.
				json.append(jsonName("COMMENTS", encodeComments(wf.getComments())));
			}

			// Top-level items are written under WF_ITEM with no extra attributes.
			json.append(getItemListJSON(wf.getItemList(), "WF_ITEM", null));

			if (wf.getErrorHandlerMap().size() > 0)
			{
				json.append(",\"ERROR_HANDLER_LIST\": [");
				boolean firstTime = true;
				Iterator itr = wf.getErrorHandlerMap().values().iterator();
				while (itr.hasNext())
				{
					OutboundTemplate ot = (OutboundTemplate) itr.next();

					if (!firstTime)
					{
						json.append(",");
					}
					// The firstTime flag keeps a comma between handlers but not before the first
					// one.
					firstTime = false;
					// Each error handler emits its adapter map and, inside the same braces, one ARGS
					// list of its inbound and outbound fields, and the firstTime flag keeps a comma
					// between handlers but not before the first.
					json.append("{" + HashMapToJSON(prepareAdapterMapForJson(ot.getAdapterAttributeMap()), false));
					ArrayList args = new ArrayList(ot.getInboundFieldList());
					args.addAll(ot.getOutboundFieldList());
					json.append(getArgFieldListJSON(args) + "}");
				}
				json.append("]");
			}
			// Closes the WORKFLOW object; SERVICE and SESSION are siblings of it inside
			// WORKFLOW_DEFINITION.
			json.append("}");


			List<Service> schedList = null;
			Service rtp = wf.getService();
			if (rtp != null)
			{
				json.append(", \"SERVICE\": {");
				json.append(jsonName("NAME", rtp.getName()) + ",");
				json.append(jsonName("DESCRIPTION", rtp.getDescription()) + ",");
				if (rtp.isEnabled())
					json.append(jsonName("ENABLED", "TRUE"));
				else
					json.append(jsonName("ENABLED", "FALSE"));

				json.append("}");
			}
			if (breakPoints != null && breakPoints.length() > 0)
			{
				json.append(",\"SESSION\":");
				// breakPoints is inserted as is, so it must already be valid JSON or the re-parse
				// at the end fails and the unsorted text is kept.
				json.append(breakPoints);
			}

			json.append("} }");

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.exception(getClass(), e);
			return "";
		}
		// The text is parsed back with org.json and rebuilt by sortWorkflowItemAttributes before
		// pretty-printing, so it must be valid JSON; if not, the unsorted text is kept.
		return JsonFormatter.prettyPrint(sortWorkflowItemAttributes(json.toString()));

	}

	public String getItemListJSON(ArrayList itemList, String elementName, HashMap attribs) throws Exception
	{
		// Plain overload that writes items under WF_ITEM.
		return getItemListJSON(itemList, elementName, attribs, false);
	}

    /**
     * Returns ",\"WF_ITEM\": [...]", or ",\"ELSE_WF_ITEM\": [...]" when elseTag is set, and "" for
     * a null or empty list. elementName does not affect the key, so nested loop, if, error-handler
     * and called-workflow items are all written as WF_ITEM arrays. Each entry holds template
     * attributes, optional debug data, comments, conditions, a type-specific block and error
     * conditions.
     */
    public String getItemListJSON(ArrayList itemList, String elementName, HashMap attribs, boolean elseTag) throws Exception {
        StringBuilder json = new StringBuilder();
        if (itemList != null && itemList.size() != 0) {
            if(elseTag){
                json.append(",\"ELSE_WF_ITEM\": [");
            }else {
                json.append(",\"WF_ITEM\": [");
            }
            boolean firstTime = true;
            Iterator itr = itemList.iterator();
            while(itr.hasNext()) {
                WorkflowItem wfItem = (WorkflowItem)itr.next();
                if(!firstTime){
                    json.append(",");
                }else{
                    // attribs are rendered once, just before the first item's brace; callers here
                    // pass null, which prepareAdapterMapForJson turns into an empty map.
                    json.append(HashMapToJSON(prepareAdapterMapForJson(attribs), false));
                }
                firstTime = false;
                json.append("{");
                if(debugJsonStruct) {
                    // Structure IDs join the current prefix and a running number, so the third
                    // item inside the item numbered 2 gets "2.3".
                    wfItem.setStructureId(structurePreFix + structureIndex++);
                    json.append(jsonName("STRUCTURE_ID", wfItem.getStructureId(), true));
                    // An item is shown as PAUSED when the testing session's current item is this
                    // item and has a breakpoint.
                    if (wfItem.getWfSession() != null
                            && wfItem.getWfSession().getTestingSession() != null
                            && wfItem.getWfSession().getTestingSession().getCurrentWFItem() != null
                            && wfItem.getWfSession().getTestingSession().getCurrentWFItem().getId().equals(wfItem.getId())
                            && wfItem.getWfSession().getTestingSession().getCurrentWFItem().hasBreakPoint()) {
                        json.append(jsonName("STATUS", "PAUSED", true));
                    } else {
                        json.append(jsonName("STATUS", wfItem.getStatus(), true));
                    }
                    if (wfItem.hasBreakPoint()) {
                        json.append(jsonName("BREAKPOINT", "TRUE", true));
                    }
                }
                json.append(HashMapToJSON(prepareAdapterMapForJson(wfItem.getTemplateAttribs()), false));
                StatusContainer sc = wfItem.getStatusContainer();
                // Runtime blocks are added only for items that have run; status is compared by
                // reference with the IWorkflowStatus constants.
                if(debugJsonStruct && wfItem.getStatus() != IWorkflowStatus.STATUS_NOT_EXECUTED
                        && wfItem.getStatus() != IWorkflowStatus.STATUS_DISABLED){
                    // EXE_PROPERTIES lists the item's variables under localized key names, each
                    // value passed through convertToString with maxDataSize.
                    Map wfVariables = sc.getWfItemVariables();
                    if(wfVariables.size() > 0) {
                        addComma(json);
                        json.append("\"EXE_PROPERTIES\": {");
                        Iterator itrP = wfVariables.keySet().iterator();
                        while( itrP.hasNext()) {
                            Object obj = itrP.next();
                            if( obj instanceof String){
                                addComma(json);
                                String key = (String)obj;
                                String localizedKey = LocalizedText.getCoreStringDoNotReportMissing(key);
                                Object value = wfVariables.get(key);
                                json.append(quoteJSON(localizedKey) + ":" + quoteJSON(convertToString(value, maxDataSize)));
                            }
                        }
                        json.append("}");
                    }
                    Map<String, String>  varMap = sc.getSessionVarMap();
                    Map wfItemVars = sc.getWfItemVariables();
                    // SESSION_DATA writes session variables first, then item variables not yet
                    // written, then every global session variable with " (GLOBAL_DATA)" after its
                    // name. A key X present in both of the first two maps is written once, with
                    // the session value.
                    boolean hasSessionData = varMap.size() > 0 || wfItemVars.size() > 0;
                    if(hasSessionData) {
                        addComma(json);
                        json.append("\"SESSION_DATA\": {");
                        Set<String> processedKeys = new HashSet<>();
                        Iterator itrVM = varMap.keySet().iterator();
                        while( itrVM.hasNext()) {
                            Object obj = itrVM.next();
                            if( obj instanceof String key){
                                if(!processedKeys.contains(key)) {
                                    addComma(json);
                                    String localizedKey = LocalizedText.getCoreStringDoNotReportMissing(key);
                                    Object value = varMap.get(key);
                                    json.append(jsonName(localizedKey, convertToString(value, maxDataSize)));
                                    processedKeys.add(key);
                                }
                            }
                        }
                        Iterator itrWV = wfItemVars.keySet().iterator();
                        while( itrWV.hasNext()) {
                            Object obj = itrWV.next();
                            if( obj instanceof String key){
                                if(!processedKeys.contains(key)) {
                                    addComma(json);
                                    String localizedKey = LocalizedText.getCoreStringDoNotReportMissing(key);
                                    Object value = wfItemVars.get(key);
                                    json.append(jsonName(localizedKey, convertToString(value, maxDataSize)));
                                    processedKeys.add(key);
                                }
                            }
                        }
                        if(wfItem.getWfSession() != null && wfItem.getWfSession().getGlobalSessVarMap() != null
                                && wfItem.getWfSession().getGlobalSessVarMap().size() > 0) {
                            // now use global data
                            Iterator itrGM = wfItem.getWfSession().getGlobalSessVarMap().keySet().iterator();
                            while( itrGM.hasNext()) {
                                Object obj = itrGM.next();
                                if( obj instanceof String){
                                    addComma(json);
                                    String key = (String)obj;
                                    Object value = wfItem.getWfSession().getGlobalSessVarMap().get(key);
                                    json.append(jsonName(key + " (GLOBAL_DATA)", convertToString(value, maxDataSize)));
                                }
                            }
                        }
                        json.append("}");
                    }

                    // create status string
                    StringBuilder status = new StringBuilder(LocalizedText.getLocalizedString("ELAPSED_TIME") + " ");

                    if(wfItem.getStatus() == IWorkflowStatus.STATUS_PROCESSING) {
                        // processing already started
                        status.append(DateUtil.formatTimeString(System.currentTimeMillis()-
                                wfItem.getBeginWorkFlowTime()));
                        status.append("<br>" + sc.getRuntimeStatusMessages());
                    }else{
                        // An item with no end time yet (0) is timed up to now.
                        long endTime = wfItem.getEndWorkFlowTime(false);
                        if(endTime == 0){
                            endTime = System.currentTimeMillis();
                        }
                        status.append(DateUtil.formatTimeString(endTime -
                                wfItem.getBeginWorkFlowTime()));
                    }

                    status.append("<br>" + LocalizedText.expandCoreSubString(GeneralUtil
                            .tokenize(sc.getStatusMessagesIterable(), "<br>")));

                    String valErrs = LocalizedText.expandCoreSubString(GeneralUtil.tokenizeArrayList(sc.getValidationErrors(), "<br>"));
                    String error = LocalizedText.expandCoreSubString(GeneralUtil.tokenize(sc.getProcessingErrorsIterable(), "<br>"));
                    String transErrs = LocalizedText.expandCoreSubString(GeneralUtil.tokenizeArrayList(sc.getTranslationError(), "<br>"));
                    String procErro = "";
                    if(sc.getProcessingErrorCount() > 0){
                        procErro = "Processing Errors Count " + sc.getProcessingErrorCount();
                    }
                    addComma(json);
                    // Each block has its line breaks removed and goes through convertToString; a
                    // failure here is logged and the item's JSON carries on.
                    try {
                        json.append(jsonName("Status Messages", convertToString(removeNewLines(status.toString()), maxDataSize)) + ",");
                        json.append(jsonName("Translation Errors", convertToString(removeNewLines(transErrs + "<br>"), maxDataSize)) + ",");
                        json.append(jsonName("Processing Errors", convertToString(removeNewLines(error + "<br>" + procErro), maxDataSize)) + ",");
                        json.append(jsonName("Validation Errors", convertToString(removeNewLines(valErrs + "<br>"), maxDataSize)));
                    } catch (Exception e) {
                        Log.exception(this.getClass(), e);
                    }
                }

                if(wfItem.getComments() != null && wfItem.getComments().length() > 0){
                    json.append(",\"COMMENTS\":\"" + encodeComments(wfItem.getComments()) + "\"");
                }

                if(wfItem.getConditionList().size() > 0){
                    json.append(getConditionsJSON(wfItem.getConditionList(), null));
                }

                // The adapter map is cloned so WS_OPERATIONS_LIST can be removed for the attribute
                // block without touching the item, and the operations are written separately as
                // OPERATIONS. Inbound and outbound fields share one ARGS array, which the reader
                // splits again by ARGTYPE.
                if(wfItem instanceof GetData getData){
                    // leave WS_OPERATIONS_LIST out of the attribute map
                    json.append(", \"INBOUND\": {");
                    HashMap inboundMap = (HashMap)((GetData) wfItem).getAdapterAttribMap().clone();
                    inboundMap.remove("WS_OPERATIONS_LIST");
                    json.append(HashMapToJSON(prepareAdapterMapForJson(inboundMap), false));
                    ArrayList list = new ArrayList<>();
                    list.addAll(((GetData)wfItem).getInboundFieldList());
                    list.addAll(((GetData)wfItem).getOutboundFieldList());
                    // remove Duplicates
                    list = (ArrayList) list.stream().distinct().collect(Collectors.toList());
                    json.append(getArgFieldListJSON(list));
                    json.append(getWsOperationListJSON(((GetData)wfItem).getAdapterAttribMap()));
                    json.append("}");

                    // output debug data
                    if(wfItem.performedAction()) {
                        json.append(getData.getGetDataDebugResultsLocationJSON());
                    }

                }else if(wfItem instanceof ErrorHandler eh){
                    // An error handler in a live session lists the temporary outbound files of its
                    // SendData, one result object per file that still exists, and then its own
                    // child items.
                    if(eh.getWfSession() != null) {
                        addComma(json);
                        json.append("\"result_data\": [");
                        if(eh.getWfSession().getTmpOutboundFileNames() != null) {
                            try {
                                SendData sendData = eh.getSendData();

                                ArrayList<DataStream> ds = null;
                                if(sendData != null) {
                                    ds = (ArrayList<DataStream>) eh.getWfSession().getTmpOutboundFileNames().get(sendData.getOutboundId());
                                }

                                if(ds != null) {
                                    Iterator<DataStream> i = ds.iterator();
                                    while (i.hasNext()){
                                        DataStream dataS = (DataStream)i.next();
                                        String result_msg = "";
                                        String del = "";
                                        String dataType = "";
                                        String encoding = "";
                                        OutboundTemplate outTemplate = sendData.getOutboundTemplate();
                                        if(outTemplate != null){
                                            encoding = (String)outTemplate.getAdapterAttributeMap().get("ENCODING");
                                            Tuple2<String, String> tuple = outTemplate.getDataDelimiter();
                                            dataType = tuple.getFirst();
                                            del = tuple.getSecond();
                                        }

                                        // ENCODING_BYTES sets the bytes message; getJSONFileResult
                                        // may still replace it by file name or content.
                                        if("ENCODING_BYTES".equalsIgnoreCase(encoding)) {
                                            result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_BYTES");
                                        }
                                        File d = new File(dataS.getFileAbsolutePath());
                                        if(d.exists()) {
                                            addComma(json);
                                            json.append(getJSONFileResult(dataS.getFileAbsolutePath(), result_msg, dataType, del));
                                        }
                                    }
                                }
                            }catch(Exception e){
                                Log.error(this.getClass(), "Error in getting SendData File list", e);
                            }
                        }
                        json.append("]");
                    }
                    json.append(getItemListJSON(eh.getItemList(), "ERROR_HANDLER", null));
                }else if(wfItem instanceof Translate){
                    json.append(getConditionalTemplatesJSON(wfItem.getCondTemplateList()));
                }else if (wfItem instanceof SendData sendData){
                    if(sendData.getSyncWfId() != null) {
                        // get Sync Response
                        json.append(",\"SYNC_RESPONSE\":{");
                        json.append(jsonName("SYNC_WF_ID", sendData.getSyncWfId()));
                        addComma(json);
                        json.append(jsonName("SYNC_WF_NAME", sendData.getSyncWfName()));
                        json.append("}");
                    }

                    if(sendData.getOutboundTemplate() != null) {
                        json.append(",\"OUTBOUND\":{");
                        OutboundTemplate ot = sendData.getOutboundTemplate();
                        json.append(HashMapToJSON(prepareAdapterMapForJson(ot.getAdapterAttributeMap()), false));
                        ArrayList list = new ArrayList<>();
                        list.addAll(ot.getInboundFieldList());
                        list.addAll(ot.getOutboundFieldList());
                        json.append(getArgFieldListJSON(list));
                        json.append("}");

                    }

                    // now get actual outbound data sent
                    if(sendData.getWfSession() != null) {
                        addComma(json);
                        json.append("\"result_data\": [");
                        // isFwdOnly is true when the item has an inbound ID and its source is
                        // neither SESSION_DATA nor CALL_WORKFLOW_DATA; its result is then that
                        // inbound stream's file.
                        boolean isFwdOnly = false;
                        if(sendData.getInboundId() != null && sendData.getInboundId().length() > 0
                                && !"SESSION_DATA".equals(sendData.getSourceType()))  {
                            if(!"CALL_WORKFLOW_DATA".equals(sendData.getSourceType())){
                                isFwdOnly = true;
                            }
                        }

                        String encoding = "";
                        HashMap outMap = null;
                        if(isFwdOnly){
                            outMap = sendData.getWfSession().getInboundDataStreamMap();
                            if(outMap != null && outMap.size() > 0) {
                                try {
                                    DataStream ds = (DataStream) outMap.get(sendData.getInboundId());
                                    if(ds != null) {
                                        File d = new File(ds.getFileAbsolutePath());
                                        if (d.exists()) {
                                            json.append(getJSONFileResult(ds.getFileAbsolutePath(),
                                                    "", ds.getDataType(), ""));
                                        }
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }else if("CALL_WORKFLOW_DATA".equals(sendData.getSourceType())
                                || "CWF_DATA".equals(sendData.getSourceType())
                                || "SESSION_DATA".equals(sendData.getSourceType())
                                || "LOCAL_FILE_SYSTEM".equals(sendData.getSourceType())) {
                            // For these source types only the first file in the item's file list
                            // is shown, under "<account>/<group>/<archive date>/", and only if the
                            // archive folder exists.
                            if(sendData.getFileList() != null && !sendData.getFileList().isEmpty()){
                                String dataArchivePath = FileUtil.makeFilePath(sendData.getWfSession().getWorkflow().getAccountName()
                                        + "/" + sendData.getWfSession().getWorkflow().getWfGroup().getName()) +"/"
                                        + FileUtil.getArchiveDateString(sendData.getWfSession().getArchiveDate()) + "/";

                                OutboundTemplate outTemplate = sendData.getOutboundTemplate();
                                String del = "";
                                String dataType = "";
                                if(outTemplate != null && outTemplate.getDataDelimiter() != null){
                                    Tuple2<String, String> tuple = outTemplate.getDataDelimiter();
                                    dataType = tuple.getFirst();
                                    del = tuple.getSecond();
                                }

                                File d = new File(dataArchivePath);
                                if(d.exists()) {
                                    addComma(json);
                                    json.append(getJSONFileResult(dataArchivePath + (String)sendData.getFileList().get(0),
                                            "", dataType, del));
                                }
                            }

                        }else if(sendData.getWfSession().getTmpOutboundFileNames() != null) {
                            // Otherwise the temporary outbound files recorded in the session under
                            // the item's outbound ID are listed, each only if the file still
                            // exists.
                            try {
                                ArrayList<DataStream> ds = (ArrayList<DataStream>)sendData.getWfSession()
                                        .getTmpOutboundFileNames().get(sendData.getOutboundId());

                                if(ds != null) {
                                    Iterator<DataStream> i = ds.iterator();
                                    while (i.hasNext()){
                                        DataStream dataS = (DataStream)i.next();
                                        String result_msg = "";
                                        String del = "";
                                        String dataType = "";
                                        OutboundTemplate outTemplate = sendData.getOutboundTemplate();
                                        if(outTemplate != null){
                                            encoding = (String)outTemplate.getAdapterAttributeMap().get("ENCODING");
                                            Tuple2<String, String> tuple = outTemplate.getDataDelimiter();
                                            dataType = tuple.getFirst();
                                            del = tuple.getSecond();
                                        }
                                        if("ENCODING_BYTES".equalsIgnoreCase(encoding)) {
                                            result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_BYTES");
                                        }
                                        File d = new File(dataS.getFileAbsolutePath());
                                        if(d.exists()) {
                                            addComma(json);
                                            json.append(getJSONFileResult(dataS.getFileAbsolutePath(), result_msg, dataType, del));
                                        }
                                    }
                                }
                            }catch(Exception e){
                                Log.error(this.getClass(), "Error in getting SendData File list", e);
                            }
                        }
                        json.append("]");

                        if(sendData.getItemList() != null && sendData.getItemList().size() > 0){
                            json.append(getItemListJSON(sendData.getItemList(), "SEND_DATA", null));
                        }
                    }
                }else if(wfItem instanceof CallPlugin){
                    Plugin plugin = ((CallPlugin)wfItem).getPlugin();
                    // pluginToJSON writes the closing brace of the PLUGIN object opened here.
                    json.append(", \"PLUGIN\": {");
                    json.append(pluginToJSON(plugin));
                }else if(wfItem instanceof CallWorkflow cwf){
                    // A called workflow's items are nested with their own structure numbering: the
                    // item list held by the CallWorkflow if it has entries, otherwise the called
                    // workflow's own list. Prefix and counter are restored afterwards.
                    if(cwf.getCalledWf() != null && cwf.getItemList().size() > 0) {
                        String currentPreFix = structurePreFix;
                        long currentStrucIdx = structureIndex;
                        structurePreFix = structurePreFix + (structureIndex-1) + ".";
                        structureIndex = 1;
                        json.append(getItemListJSON(cwf.getItemList(), "WORKFLOW", null));
                        structurePreFix = currentPreFix;
                        structureIndex = currentStrucIdx;
                    }else if(cwf.getCalledWf() != null && cwf.getCalledWf() != null){
                        String currentPreFix = structurePreFix;
                        long currentStrucIdx = structureIndex;
                        structurePreFix = structurePreFix + (structureIndex-1) + ".";
                        structureIndex = 1;
                        json.append(getItemListJSON(cwf.getCalledWf().getItemList(), "WORKFLOW", null));
                        structurePreFix = currentPreFix;
                        structureIndex = currentStrucIdx;
                    }
                }else if(wfItem instanceof ItemList){
                    // Then-branch items go under WF_ITEM and else-branch items under ELSE_WF_ITEM;
                    // unlike loops, their structure numbers continue the parent's counter without
                    // a new prefix.
                    json.append(getItemListJSON(wfItem.getItemList(), "IF_ITEM", null));
                    json.append(getItemListJSON(((ItemList)wfItem).getElseItemList(), "ELSE_ITEM", null, true));
                }else if(wfItem instanceof LoopItem){
                    String currentPreFix = structurePreFix;
                    long currentStrucIdx = structureIndex;
                    structurePreFix = structurePreFix + (structureIndex-1) + ".";
                    structureIndex = 1;
                    json.append(getItemListJSON(wfItem.getItemList(), "LOOP_ITEM", null));
                    structurePreFix = currentPreFix;
                    structureIndex = currentStrucIdx;

                }else if(wfItem instanceof VariableItem){
                    VariableList varList = ((VariableItem)wfItem).getVariableList();
                    // ISGLOBAL is written only when true; the reader turns a missing ISGLOBAL into
                    // false through Boolean.parseBoolean(null).
                    if(((VariableItem) wfItem).isGlobal()){
                        addComma(json);
                        json.append(jsonName("ISGLOBAL", ((VariableItem) wfItem).isGlobal() ? "TRUE" : "FALSE"));
                    }
                    json.append(", \"VARIABLE\": [");
                    boolean firstTimeV = true;
                    Iterator itrv = varList.iterator();
                    while(itrv.hasNext()) {
                        Variable variable = (Variable)itrv.next();
                        if(!firstTimeV){
                            json.append(",");
                        }
                        firstTimeV = false;
                        json.append(HashMapToJSON(prepareAdapterMapForJson(variable.getFieldMap()), true));
                    }
                    json.append("]");
                }else if(wfItem instanceof TradingPartnerItem tpi){
                    // The lookup array is written only when the item has template attributes and
                    // at least one lookup field.
                    if(tpi != null && tpi.getTemplateAttribs().size() > 0
                            && null != tpi.getTpLookUpFields() && tpi.getTpLookUpFields().size() > 0) {
                        json.append(", \"TRADING_PARTNER_LOOKUP\": [");
                        boolean firstTimeT = true;
                        for (Field tpField : tpi.getTpLookUpFields()) {
                            if (!firstTimeT) {
                                json.append(",");
                            }
                            firstTimeT = false;
                            json.append(HashMapToJSON(prepareAdapterMapForJson(tpField.getTemplateAttribs()), true));
                        }
                        json.append("]");
                    }
                }else if(wfItem instanceof com.norsalor.bridgegate.workflow.TrackingReportItem tri){
                    // The tracking report block is always written for this item type; its key list
                    // only when the item's field has attributes and keys exist.
                    json.append(", \"TRACKING_REPORT_ITEM\": {");
                    json.append(jsonName("NAME", tri.getName(), true));
                    json.append(jsonName("TRI_STMT_TYPE", tri.getStatementType(), true));
                    json.append(jsonName("TRI_RPT_NAME", tri.getReportName(), true));
                    json.append(jsonName("ON_STATEMENT_ERROR_FLIP", String.valueOf(tri.isStatementInsertUpdateOnError()), true));
                    json.append(jsonName("UNIQUE", String.valueOf(tri.isUnique())));

                    if (tri.getField() != null && tri.getField().getTemplateAttribs().size() > 0 &&
                            tri.getTrackingReportFieldList() != null && !tri.getTrackingReportFieldList().isEmpty()) {
                        json.append(", \"TRACKING_REPORT_KEY\": [");
                        boolean firstTimeT = true;
                        for (TrackingReportField tpField : tri.getTrackingReportFieldList()) {
                            if (!firstTimeT) {
                                json.append(",");
                            }
                            firstTimeT = false;
                            json.append("{");
                            // TRF_ID and TRF_FIELD_NAME are written once, below, though a read key's field holds them too
                            HashMap<String, String> keyAttribs = prepareAdapterMapForJson(tpField.getField().getTemplateAttribs());
                            keyAttribs.remove("TRF_ID");
                            keyAttribs.remove("TRF_FIELD_NAME");
                            json.append(HashMapToJSON(keyAttribs, false));
                            addComma(json);
                            json.append(jsonName("TRF_ID", tpField.getId(), true));
                            json.append(jsonName("TRF_FIELD_NAME", tpField.getFieldName()));
                            json.append("}");
                        }
                        json.append("]");
                    }
                    json.append("}");
                }
                // Error conditions are written with handler ID and name and their own CONDITION
                // list; the reader accepts this array or a single object.
                if(!wfItem.getErrorConditions().isEmpty()){
                    json.append(",\"ERROR_CONDITION\": [");
                    for(int e = 0; e < wfItem.getErrorConditions().size(); e++){
                        ErrorCondition ec = (ErrorCondition) wfItem.getErrorConditions().get(e);
                        json.append(e > 0 ? ",{" : "{").append(jsonName("ERROR_HANDLER_ID", ec.getErrorHandlerId(), true)).append(jsonName("ERROR_HANDLER_NAME", ec.getErrorHandlerName()));
                        json.append(getConditionsJSON(ec.getConditionList(), null)).append("}");
                    }
                    json.append("]");
                }
                json.append("}");
            }
            json.append("]");
        }
        return json.toString();
    }

    /**
     * Writes the body of a PLUGIN object and its closing brace but not the opening brace, which
     * the caller appends. The name is left out when blank or UNNAMED, and the IN_ARG and OUT_ARG
     * arrays match what getPluginMap(JSONObject) reads.
     */
    public String pluginToJSON(Plugin plugin) {
        StringBuilder json = new StringBuilder();
          if (plugin.getClassName() != null)
              json.append(jsonName("CLASS", plugin.getClassName()));
          if (plugin.getPluginPath() != null) {
              json.append(", ");
              json.append(jsonName("PATH", plugin.getPluginPath()));
          }
        if (plugin.getName() != null && !plugin.getName().trim().isEmpty() && !"UNNAMED".equals(plugin.getName())) {
            json.append(", ");
            json.append(jsonName("NAME", plugin.getName()));
        }
        if (plugin.getDescription() != null) {
            json.append(", ");
            json.append(jsonName("DESCRIPTION", plugin.getDescription()));
        }
        if (plugin.getInboundFieldList() != null && !plugin.getInboundFieldList().isEmpty()) {
            json.append(", \"IN_ARG\": [");
            boolean firstField = true;
            for (Object obj : plugin.getInboundFieldList()) {
                if (obj instanceof Field field) {
                    if (!firstField)
                        json.append(",");
                    firstField = false;
                    json.append(HashMapToJSON(prepareAdapterMapForJson(field.getTemplateAttribs()), true));
                }
            }
            json.append("]");
        }
        if (plugin.getOutboundFieldList() != null && !plugin.getOutboundFieldList().isEmpty()) {
            json.append(", \"OUT_ARG\": [");
            boolean firstField = true;
            for (Object obj : plugin.getOutboundFieldList()) {
                if (obj instanceof Field field) {
                    if (!firstField)
                        json.append(",");
                    firstField = false;
                    json.append(HashMapToJSON(prepareAdapterMapForJson(field.getTemplateAttribs()), true));
                }
            }
            json.append("]");
        }
        json.append("}");
        return json.toString();
    }
    /**
     * Builds one result_data entry for a file. Names ending in PGP or GPG get the encrypted
     * message and names ending in ZIP, JAR or TAR the compressed one; otherwise the content is
     * identified, an empty data type takes the format's short name and binary data gets the bytes
     * message. Errors in this step are logged and the entry is still written.
     */
    private String getJSONFileResult(String filename,String result_msg,String datType, String del) {
        StringBuilder json = new StringBuilder();
        try {
            try {
                File f = new File(filename);
                // The suffix test ignores case and needs no dot, so "report.pgp" and "x_gpg" both
                // count as encrypted.
                if (filename.toUpperCase().endsWith("PGP") || filename.toUpperCase().endsWith("GPG")) {
                    result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_ENCRYPTED");
                } else {
                    if (filename.toUpperCase().endsWith("ZIP") || filename.toUpperCase().endsWith("JAR") || filename.toUpperCase().endsWith("TAR")) {
                        result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_COMPRESSED");
                    } else {
                        FormatDescription fd = FormatIdentification.identify(f);
                        if (fd != null && (datType == null || datType.length() == 0)) {
                            datType = fd.getShortName();
                        }
                        if (fd != null && fd.isBinary()) {
                            result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_BYTES");
                        }
                    }
                }
            } catch (Exception ee) {
                Log.error(this.getClass(), "Error reading meta data from file ", ee);
            }
            json.append("{");
            json.append(jsonName("result_msg", result_msg));
            json.append(",");
            json.append(jsonName("data_type", datType));
            json.append(",");
            json.append(jsonName("delimiter", del));
            json.append(",");
            // Backslashes in the location become '/'.
            json.append(jsonName("result_location", TextUtil.replaceString(filename,"\\","/")));
            json.append("}");
        }catch(Exception e){
            Log.exception(this.getClass(),e);
        }
        return json.toString();
    }

    /**
     * Builds the XML template as a DOM: a WORKFLOW_DEFINITION root with build, version, encryption
     * markers, revision and user; a WORKFLOW child with settings, comments, items from
     * saveItemList and an ERROR_HANDLER_LIST; then SERVICE after WORKFLOW. It sets this instance's
     * wfGroup and returns the printed text, or null on any exception.
     */
    public String getTemplateXML(WorkflowGroup cGroup, Workflow wf) {
        wfGroup = cGroup;
        StringBuffer req = new StringBuffer();
        try {
            Document doc;
            // The Xerces DocumentImpl is created by reflection, so that class must be on the
            // classpath at run time.
            doc = (Document)Class.forName("org.apache.xerces.dom.DocumentImpl").getConstructor().newInstance();
            Element root = doc.createElement("WORKFLOW_DEFINITION");
            root.setAttribute("BUILD", Version.getBuild());
            root.setAttribute("VERSION", Version.getVersion());
            root.setAttribute("ENCRYPTED_PASSWORDS", "TRUE");
            root.setAttribute("ENCRYPTED_CRYPTOKEY", "TRUE");
            root.setAttribute("REVISION_ID", wf.getRevisionId());
            root.setAttribute("LAST_MODIFIED_USER", wf.getLastModBy());
            Element wfElement = doc.createElement("WORKFLOW");
            wfElement.setAttribute("ID", wf.getId());
            wfElement.setAttribute("NAME", wf.getName());
            wfElement.setAttribute("MAX_THREADS", wf.getMaxThreads() + "");
            wfElement.setAttribute("MAX_CONCURRENT_WF_THREADS", wf.getMaxConcurrentWorkflowThreads() + "");
            wfElement.setAttribute("PROCESS_ONLY_ONCE", wf.isProcessOnlyOnce() + "");
            wfElement.setAttribute("PRIORITY", wf.getPriority() + "");
            wfElement.setAttribute("ARCHIVE_TRANSACTION_FILES", wf.archiveTransactionData() + "");
            // a logging level of 3 is reset to 0 before it is saved
            if (wf.getLoggingLevel() == 3)
                wf.setLoggingLevel(0);
            // The reset above changes the workflow object, so after saving a level of 3 is also 0
            // in memory.
            wfElement.setAttribute("TRANSACTION_LOGGING_LEVEL", wf.getLoggingLevel() + "");
            wfElement.setAttribute("BAM_LOG_ENABLED", (wf.isLogAdapterDetailsForBAM() + "").toUpperCase());
            wfElement.setAttribute("WORKFLOW_STATE", wf.getWorkflowState() + "");
            wfElement.setAttribute("HIGH_VOL_MAX_TRANS", wf.getHighVolumeTransactionMax() + "");
            wfElement.setAttribute("BYPASS_INCOMPLETE_WF_MANAGER", (wf.isBypassIncompleteWorkflowManager() + "").toUpperCase());
            wfElement.setAttribute("FORCE_LARGE_XLATE_OPTION", (wf.isForceLargeTranslateOption() + "").toUpperCase());


            if (wf.getComments() != null && wf.getComments().length() > 0) {
                Element wfComments = doc.createElement("COMMENTS");
                String comments = encodeComments(wf.getComments());
                Text textNode = doc.createTextNode(comments);
                wfComments.appendChild(textNode);
                wfElement.appendChild(wfComments);
            }
            saveItemList(doc, wfElement, wf.getItemList(), "WF_ITEM");


            // ERROR_HANDLER_LIST is always written, even when empty; each handler is an OUTBOUND
            // element whose ARG children carry both field lists.
            Element errorListElement = doc.createElement("ERROR_HANDLER_LIST");
            Iterator itr = wf.getErrorHandlerMap().values().iterator();
            while (itr.hasNext()) {
                OutboundTemplate ot = (OutboundTemplate) itr.next();
                Element otElement = doc.createElement("OUTBOUND");
                addAttributes(otElement, ot.getAdapterAttributeMap());
                errorListElement.appendChild(otElement);
                saveArgFieldList(ot.getInboundFieldList(), doc, otElement);
                saveArgFieldList(ot.getOutboundFieldList(), doc, otElement);
            }
            wfElement.appendChild(errorListElement);


            root.appendChild(wfElement);

            // The service is wrapped in a one-element list for saveService.
            List<Service> schedList = null;
            Service rtp = wf.getService();
            if (rtp != null) {
                schedList = Arrays.asList(new Service[] {rtp});
            }
            if (schedList != null && schedList.size() > 0) {
                saveService(schedList, doc, root);
            }
            doc.appendChild(root);
            xmlParserUtil = new XMLParserUtil();
            xmlParserUtil.printDOMTree(doc, req, "Doc", true, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(this.getClass(), e);
            return null;
        }
        return req.toString();
    }


    /**
     * Writes each item, in list order, as an element named elementName (WF_ITEM, LOOP_ITEM,
     * IF_ITEM or ELSE_ITEM) holding template attributes, comments, conditions, a type-specific
     * child and ERROR_CONDITION children. It recurses for loops and if/else branches, and
     * createWfItem reads these same element names back.
     */
    public void saveItemList(Document doc, Element parentElement, ArrayList itemList, String elementName) throws Exception {
        Iterator itr = itemList.iterator();
        while (itr.hasNext()) {
            IWorkflowItem wfItem = (IWorkflowItem) itr.next();
            Element itemElement = doc.createElement(elementName);
            fillElementAttribs(wfItem.getTemplateAttribs(), itemElement);

            if (wfItem.getComments() != null && wfItem.getComments().length() > 0) {
                Element itemComments = doc.createElement("COMMENTS");
                String comments = encodeComments(wfItem.getComments());
                Text textNode = doc.createTextNode(comments);
                itemComments.appendChild(textNode);
                itemElement.appendChild(itemComments);
            }
            if (wfItem.getConditionList().size() > 0)
                saveConditions(doc, itemElement, wfItem.getConditionList(), null);


            if (wfItem instanceof GetData) {
                // fillElementAttribs writes only String values, so the WS_OPERATIONS_LIST entry is
                // skipped there and written as OPERATION children by saveWsOperationList.
                HashMap inboundMap = ((GetData) wfItem).getAdapterAttribMap();
                Element inboundElement = doc.createElement("INBOUND");
                fillElementAttribs(inboundMap, inboundElement);
                saveArgFieldList(((GetData) wfItem).getInboundFieldList(), doc, inboundElement);
                saveArgFieldList(((GetData) wfItem).getOutboundFieldList(), doc, inboundElement);
                saveWsOperationList(inboundMap, doc, inboundElement);
                itemElement.appendChild(inboundElement);

            } else if (wfItem instanceof Translate) {
                saveConditionalTemplates(doc, wfItem.getCondTemplateList(), itemElement);
            } else if (wfItem instanceof SendData) {
                SendData sendData = (SendData) wfItem;
                if (sendData.getSyncWfId() != null) {
                    Element syncElement = doc.createElement("SYNC_RESPONSE");
                    syncElement.setAttribute("SYNC_WF_ID", sendData.getSyncWfId());
                    syncElement.setAttribute("SYNC_WF_NAME", sendData.getSyncWfName());
                    itemElement.appendChild(syncElement);

                }

                if (sendData.getOutboundTemplate() != null) {
                    Element otElement = doc.createElement("OUTBOUND");
                    OutboundTemplate ot = sendData.getOutboundTemplate();
                    addAttributes(otElement, ot.getAdapterAttributeMap());
                    saveArgFieldList(ot.getInboundFieldList(), doc, otElement);
                    saveArgFieldList(ot.getOutboundFieldList(), doc, otElement);

                    itemElement.appendChild(otElement);
                }
            } else  if ( wfItem instanceof ActionItem) {
                ActionItem action = (ActionItem) wfItem;
                this.saveActionItem(itemElement, action, doc);
            } else if ( wfItem instanceof com.norsalor.bridgegate.workflow.CommentItem) {
                com.norsalor.bridgegate.workflow.CommentItem comment = (com.norsalor.bridgegate.workflow.CommentItem) wfItem;
                this.saveCommentItem(itemElement, comment, doc);
            } else if ( wfItem instanceof CallPlugin) {
                Plugin plugin = ((CallPlugin)wfItem).getPlugin();
                this.savePlugin(itemElement, plugin, doc);
            } else if (wfItem instanceof LoopItem) {
                saveItemList(doc, itemElement, wfItem.getItemList(), "LOOP_ITEM");
            } else if (wfItem instanceof ItemList) {
                saveItemList(doc, itemElement, wfItem.getItemList(), "IF_ITEM");
                saveItemList(doc, itemElement, ((ItemList) wfItem).getElseItemList(), "ELSE_ITEM");
                // ELSE_NAME is set as a plain attribute after the branches are written.
                itemElement.setAttribute("ELSE_NAME", ((ItemList) wfItem).getElseName());
            } else if (wfItem instanceof VariableItem) {
                VariableList varList = ((VariableItem) wfItem).getVariableList();
                // ISGLOBAL is always written in XML, as TRUE or FALSE.
                itemElement.setAttribute("ISGLOBAL", ((VariableItem)wfItem).isGlobal()?"TRUE":"FALSE");
                this.saveVariableActions(itemElement, varList, doc);
            } else if (wfItem instanceof TradingPartnerItem) {
                TradingPartnerItem tpi = (TradingPartnerItem) wfItem;
                this.saveTradingPartnerItem(itemElement, tpi, doc);
            } else if (wfItem instanceof com.norsalor.bridgegate.workflow.TrackingReportItem) {
                com.norsalor.bridgegate.workflow.TrackingReportItem tri = (com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem;
                this.saveTrackingReportItem(itemElement, tri, doc);

            }
            // Error conditions are appended after the type-specific child and carry their rules as
            // CONDITION children.
            Iterator ecItr = wfItem.getErrorConditions().iterator();
            while (ecItr.hasNext()) {
                ErrorCondition ec = (ErrorCondition) ecItr.next();
                Element errCondElement = doc.createElement("ERROR_CONDITION");
                errCondElement.setAttribute("ERROR_HANDLER_ID", ec.getErrorHandlerId());
                errCondElement.setAttribute("ERROR_HANDLER_NAME", ec.getErrorHandlerName());
                saveConditions(doc, errCondElement, ec.getConditionList(), null);
                itemElement.appendChild(errCondElement);
            }

            parentElement.appendChild(itemElement);
        }
    }

    private void saveActionItem(Element itemElement, ActionItem action, Document doc) {
    }

    private void saveCommentItem(Element itemElement, com.norsalor.bridgegate.workflow.CommentItem comment, Document doc) {
    }

    /**
     * Returns ",\"OPERATIONS\":[...]" from the WS_OPERATIONS_LIST entry of an adapter map, or ""
     * when that entry is missing or empty; fillWsOperationList(JSONArray) reads the array back.
     */
    public String getWsOperationListJSON(HashMap attributeMap) {
        StringBuilder json = new StringBuilder();
        if (attributeMap.containsKey("WS_OPERATIONS_LIST")) {
            List<Operation> wsOperationList = (List<Operation>) attributeMap.get("WS_OPERATIONS_LIST");
            if (wsOperationList != null && wsOperationList.size() > 0) {
                json.append(",\"OPERATIONS\":[");
                boolean firstTime = true;
                for (Operation operation : wsOperationList) {
                    if (!firstTime)
                        json.append(",");
                    firstTime = false;
                    json.append(HashMapToJSON(prepareAdapterMapForJson(operation.getAttribs()), true));
                }
                json.append("]");
            }

        }
        return json.toString();
    }

    /**
     * One OPERATION element per operation, read back by fillWsOperationList(Node).
     */
    public void saveWsOperationList(HashMap attributeMap, Document doc, Element inElement) {
        if (attributeMap.containsKey("WS_OPERATIONS_LIST")) {
            List<Operation> wsOperationList = (List<Operation>) attributeMap.get("WS_OPERATIONS_LIST");
            if (wsOperationList != null)
                for (Operation operation : wsOperationList) {
                    Element dataItem = doc.createElement("OPERATION");
                    addAttributes(dataItem, operation.getAttribs());
                    inElement.appendChild(dataItem);
                }
        }
    }

    /**
     * One ARG element per Field; a null list and entries that are not Fields are skipped. Any
     * ARGTYPE attribute among the field's attributes is what splits them again on read.
     */
    public void saveArgFieldList(ArrayList fieldList, Document doc, Element inElement) {
        Iterator ofl;
        if (fieldList != null) {
            ofl = fieldList.iterator();
            while (ofl.hasNext()) {
                Object obj = ofl.next();
                if (obj instanceof Field) {
                    Field field = (Field) obj;
                    Element dataItem = doc.createElement("ARG");
                    addAttributes(dataItem, field.getTemplateAttribs());
                    inElement.appendChild(dataItem);
                }
            }
        }
    }

    /**
     * Returns ",  \"ARGS\": [...]", or "" for a null or empty list. Entries that are not Fields
     * are skipped, so a list of only such entries gives an empty array.
     */
    public String getArgFieldListJSON(ArrayList fieldList) {
        StringBuilder json = new StringBuilder();
        if (fieldList == null || fieldList.size() == 0)
            return "";
        Iterator ofl;
        if (fieldList != null) {
            json.append(",  \"ARGS\": [");
            boolean firstTime = true;
            ofl = fieldList.iterator();
            while (ofl.hasNext()) {
                Object obj = ofl.next();
                if (obj instanceof Field) {
                    Field field = (Field) obj;
                    if (!firstTime)
                        json.append(",");
                    firstTime = false;
                    json.append(HashMapToJSON(prepareAdapterMapForJson(field.getTemplateAttribs()), true));
                }
            }
            json.append("]");
        }
        return json.toString();
    }


    /**
     * Reads CLASS and PATH and splits ARG children into inbound and outbound lists by ARGTYPE;
     * NAME and DESCRIPTION are not read in this XML form.
     */
    public Plugin getPluginMap(Node node1, Plugin newPlugin) {
        HashMap tempAttribs = getAttribs(node1);
        String className = (String) tempAttribs.get("CLASS");
        String pluginPath = (String) tempAttribs.get("PATH");


        ArrayList inFieldList = new ArrayList();
        ArrayList outFieldList = new ArrayList();
        fillFieldLists(node1, inFieldList, outFieldList);
        newPlugin.setClassName(className);
        newPlugin.setPluginPath(pluginPath);
        newPlugin.setInboundFieldList(inFieldList);
        newPlugin.setOutboundFieldList(outFieldList);
        return newPlugin;
    }

    /**
     * Reads the layout with a single ARGS array that is split by ARGTYPE into inbound and outbound
     * lists.
     */
    public Plugin getPluginMapOld(JSONObject node1, Plugin newPlugin) {

        HashMap tempAttribs = getAttribsFromJson(node1);
        String className = (String) tempAttribs.get("CLASS");
        String pluginPath = (String) tempAttribs.get("PATH");


        ArrayList inFieldList = new ArrayList();
        ArrayList outFieldList = new ArrayList();
        fillFieldLists(node1.optJSONArray("ARGS"), inFieldList, outFieldList);
        newPlugin.setClassName(className);
        newPlugin.setPluginPath(pluginPath);
        newPlugin.setInboundFieldList(inFieldList);
        newPlugin.setOutboundFieldList(outFieldList);
        return newPlugin;
    }
    /**
     * This reads the current JSON layout with separate IN_ARG and OUT_ARG arrays, matching
     * pluginToJSON. ICON_DISPLAY is
     * read but not applied.
     */
    public Plugin getPluginMap(JSONObject node1, Plugin newPlugin) {

        HashMap<String, String> tempAttribs = getAttribsFromJson(node1);
        String className = tempAttribs.get("CLASS");
        String description = tempAttribs.get("DESCRIPTION");
        String name = tempAttribs.get("NAME");
        String iconDisplay = tempAttribs.get("ICON_DISPLAY");

        ArrayList<Field> inFieldList = new ArrayList<Field>();
        ArrayList<Field> outFieldList = new ArrayList<Field>();

        JSONArray  inArgs = node1.optJSONArray("IN_ARG");
        // Array membership decides direction, and no ARGTYPE check is made; each entry must be an
        // object, since getJSONObject throws otherwise.
        if (inArgs != null && !inArgs.isEmpty()) {
            for (int i = 0; i < inArgs.length(); i++) {
                JSONObject currNode = inArgs.getJSONObject(i);
                HashMap<String, String> argAttribs = getAttribsFromJson(currNode);
                inFieldList.add(new Field(argAttribs));
            }
        }
        JSONArray  outArgs = node1.optJSONArray("OUT_ARG");
        if (outArgs != null && !outArgs.isEmpty()) {
            for (int i = 0; i < outArgs.length(); i++) {
                JSONObject currNode = outArgs.getJSONObject(i);
                HashMap<String, String> argAttribs = getAttribsFromJson(currNode);
                outFieldList.add(new Field(argAttribs));
            }
        }


        newPlugin.setClassName(className);
        newPlugin.setPluginPath(tempAttribs.get("PATH"));
        newPlugin.setDescription(description);
        newPlugin.setName(name);
        newPlugin.setInboundFieldList(inFieldList);
        newPlugin.setOutboundFieldList(outFieldList);
        return newPlugin;
    }



    /**
     * Only OPERATION child elements with at least one attribute become operations; other children
     * are ignored.
     */
    public void fillWsOperationList(Node node1, List<Operation> wsOperationList) {
        NodeList nodes = node1.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                if (currNodeName.equals("OPERATION")) {
                    HashMap argAttribs = getAttribs(currNode);
                    if (argAttribs.size() > 0)
                        wsOperationList.add(new Operation(argAttribs));
                }
            }
        }
    }

    /**
     * null or empty input adds nothing; each entry is cast to JSONObject.
     */
    public void fillWsOperationList(JSONArray node1, List<Operation> wsOperationList) {
        if (node1 == null || node1.isEmpty())
            return;
        node1.forEach((n) -> {
            HashMap argAttribs = getAttribsFromJson((JSONObject) n);
            if (argAttribs.size() > 0)
                wsOperationList.add(new Operation(argAttribs));
        });
    }

    /**
     * Every child element, whatever its name, becomes a Field from its attributes;
     * saveTradingPartnerItem writes them back as TRADING_PARTNER_KEY.
     */
    public List<Field> fillTpList(Node node1) {
        List<Field> wsFieldList = new ArrayList<>();
        NodeList nodes = node1.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                HashMap argAttribs = getAttribs(currNode);
                wsFieldList.add(new Field(argAttribs));
            }
        }
        return wsFieldList;
    }

    /**
     * Reads the TRADING_PARTNER_LOOKUP array of the item object and skips entries that are not
     * objects.
     */
    public List<Field> fillTpListFromJson(JSONObject jsonObject) {
        List<Field> wsFieldList = new ArrayList<>();
        JSONArray nodes = jsonObject.optJSONArray("TRADING_PARTNER_LOOKUP");
        if (nodes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject currNode = nodes.optJSONObject(i);
                if (currNode != null) {
                    HashMap<String,String> argAttribs = getAttribsFromJson(currNode);
                    wsFieldList.add(new Field(argAttribs));
                }
            }
        }
        return wsFieldList;
    }

    /**
     * Splits ARG children by ARGTYPE: exactly "IN", with case, goes to inFieldList, and anything
     * else, including a missing ARGTYPE or "in", to outFieldList. Both lists are appended to, not
     * cleared.
     */
    public void fillFieldLists(Node jN, ArrayList inFieldList, ArrayList outFieldList) {

        NodeList arrSteps = jN.getChildNodes();
        for (int k = 0; k < arrSteps.getLength(); k++) {
            Node currNode = arrSteps.item(k);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String sNode = currNode.getNodeName();
                currNode.getAttributes();
                if (sNode.equals("ARG")) {
                    HashMap argAttribs = getAttribs(currNode);
                    String argType = (String) argAttribs.get("ARGTYPE");
                    if (argType != null && argType.equals("IN")) {
                        inFieldList.add(new Field(argAttribs));
                    } else {
                        outFieldList.add(new Field(argAttribs));
                    }
                }
            }
        }
    }

    /**
     * Same split for a JSON ARGS array; getJSONObject throws for an entry that is not an object.
     */
    public void fillFieldLists(JSONArray argsArr, ArrayList<Field> inFieldList, ArrayList<Field> outFieldList) {
        if (null != argsArr && !argsArr.isEmpty()) {
            for (int j = 0; j < argsArr.length(); j++) {

                JSONObject curArgJson = argsArr.getJSONObject(j);
                HashMap<String, String> attribs = getAttribsFromJson(curArgJson);

                String argType = attribs.get("ARGTYPE");
                if (argType != null && argType.equals("IN")) {
                    inFieldList.add(new Field(attribs));
                } else {
                    outFieldList.add(new Field(attribs));
                }
            }
        }
    }

    /**
     * Every child element becomes a TrackingReportField carrying its attributes; adding "" turns a
     * missing TRF_FIELD_NAME or TRF_ID into the text "null".
     */
    public TrackingReportFieldList fillTrackingReportFieldList(Node se) {

        TrackingReportFieldList trackingReportFields = new TrackingReportFieldList();

        NodeList nl = se.getChildNodes();
        for (int j = 0; j < nl.getLength(); j++) {
            Node nxt = nl.item(j);
            if (nxt.getNodeType() == Node.ELEMENT_NODE) {
                HashMap fieldMap = getAttribs(nxt);
                TrackingReportField trf = new TrackingReportField();
                trf.setField(new Field(fieldMap));
                trf.setFieldMap(fieldMap);
                trf.setFieldName("" + fieldMap.get("TRF_FIELD_NAME"));
                trf.setId("" + fieldMap.get("TRF_ID"));
                trackingReportFields.add(trf);
            }
        }
        return trackingReportFields;
    }

    /**
     * Reads the TRACKING_REPORT_KEY array; missing TRF_FIELD_NAME or TRF_ID stay null here.
     */
    public TrackingReportFieldList fillTrackingReportFieldListFromJson(JSONObject jsonRoot) {
        TrackingReportFieldList trackingReportFields = new TrackingReportFieldList();

        JSONArray nodes = jsonRoot.optJSONArray("TRACKING_REPORT_KEY");
        if (nodes != null) {
            for (int j = 0; j < nodes.length(); j++) {
                JSONObject currNode = nodes.optJSONObject(j);
                if (currNode != null) {
                    HashMap<String, String> fieldMap = getAttribsFromJson(currNode);
                    TrackingReportField trf = new TrackingReportField();
                    trf.setField(new Field(fieldMap));
                    trf.setFieldMap(fieldMap);
                    trf.setFieldName(fieldMap.get("TRF_FIELD_NAME"));
                    trf.setId(fieldMap.get("TRF_ID"));
                    trackingReportFields.add(trf);
                }
            }
        }

        return trackingReportFields;
    }

    /**
     * Writes PLUGIN with CLASS and PATH, then all inbound and all outbound fields as ARG children
     * in one sequence; their ARGTYPE attributes are what fillFieldLists uses to split them again.
     */
    public void savePlugin(Element adapterElement, Plugin plugin, Document doc) {
        Element se;
        se = doc.createElement("PLUGIN");

        if (plugin.getClassName() != null) {
            se.setAttribute("CLASS", plugin.getClassName());
        }
        if (plugin.getPluginPath() != null) {
            se.setAttribute("PATH", plugin.getPluginPath());
        }
        if (plugin.getInboundFieldList() != null) {
            ArrayList fldList = plugin.getInboundFieldList();
            Iterator li = fldList.iterator();
            while (li.hasNext()) {
                Object obj = li.next();
                if (obj instanceof Field) {
                    Field fld = (Field) obj;
                    Element argElement = doc.createElement("ARG");
                    addAttributes(argElement, fld.getTemplateAttribs());
                    se.appendChild(argElement);
                }
            }
        }
        if (plugin.getOutboundFieldList() != null) {
            ArrayList fldList = plugin.getOutboundFieldList();
            Iterator li = fldList.iterator();
            while (li.hasNext()) {
                Object obj = li.next();
                if (obj instanceof Field) {
                    Field fld = (Field) obj;
                    Element argElement = doc.createElement("ARG");
                    addAttributes(argElement, fld.getTemplateAttribs());
                    se.appendChild(argElement);
                }
            }
        }
        adapterElement.appendChild(se);
    }

    /**
     * The TRADING_PARTNER_LOOKUP element is always appended, and is left empty when the item has
     * no attributes or lookup fields.
     */
    public void saveTradingPartnerItem(Element adapterElement, TradingPartnerItem tpi, Document doc) {
        Element se = doc.createElement("TRADING_PARTNER_LOOKUP");

        if (tpi != null && tpi.getTemplateAttribs().size() > 0 && null != tpi.getTpLookUpFields() && tpi.getTpLookUpFields().size() > 0) {
            for (Field tpField : tpi.getTpLookUpFields()) {
                Element dataItem = doc.createElement("TRADING_PARTNER_KEY");
                addAttributes(dataItem, tpField.getTemplateAttribs());
                se.appendChild(dataItem);
            }

        }

        adapterElement.appendChild(se);
    }

    public void saveTrackingReportItem(Element wgElement, com.norsalor.bridgegate.workflow.TrackingReportItem tri,
            Document doc) {
        Element se = doc.createElement("TRACKING_REPORT_ITEM");
        se.setAttribute("NAME", tri.getName());
        se.setAttribute("TRI_STMT_TYPE", tri.getStatementType());
        se.setAttribute("TRI_RPT_NAME", tri.getReportName());
        se.setAttribute("ON_STATEMENT_ERROR_FLIP", tri.isStatementInsertUpdateOnError() + "");
        se.setAttribute("UNIQUE", tri.isUnique() + "");

        if (tri != null && tri.getField().getTemplateAttribs().size() > 0 && null != tri.getTrackingReportFieldList() && tri.getTrackingReportFieldList().size() > 0) {
            for (TrackingReportField trf : tri.getTrackingReportFieldList()) {
                Element dataItem = doc.createElement("TRACKING_REPORT_KEY");
                addAttributes(dataItem, trf.getField().getTemplateAttribs());
                // TRF_ID and TRF_FIELD_NAME are set after addAttributes, so they override any
                // same-named attribute of the field.
                dataItem.setAttribute("TRF_ID", trf.getId());
                dataItem.setAttribute("TRF_FIELD_NAME", trf.getFieldName());
                se.appendChild(dataItem);
            }
        }

        wgElement.appendChild(se);
    }

    /**
     * One VARIABLE element per variable, written from its field map through addAttributes.
     */
    public void saveVariableActions(Element wgElement, VariableList varList, Document doc) {

        Iterator li = varList.iterator();
        while (li.hasNext()) {
            Variable var = (Variable) li.next();
            HashMap fieldMap = var.getFieldMap();

            Element dataItem = doc.createElement("VARIABLE");

            addAttributes(dataItem, fieldMap);

            wgElement.appendChild(dataItem);
        }
    }

    /**
     * Like addAttributes but it keeps empty strings, skips non-String values and does not drop
     * ENCODING=DEFAULT_ENCODING. A null value is skipped because null is not an instance of
     * String, and credentials are encrypted with CRYPTKEY.
     */
    public Element fillElementAttribs(HashMap adapterMap, Element la) {

        Set s = adapterMap.keySet();
        Iterator i = s.iterator();

        while (i.hasNext()) {

            String curKey = (String) i.next();
            Object val = adapterMap.get(curKey);
            if (val instanceof String) {

                String sVal = (String) val;

                if (curKey.equals("DELIMITER") || curKey.equals("VALUE")
                        || curKey.equals("CONNECTIONSTRING")
                        || curKey.equals("POST_FTP_SCRIPT")
                        || curKey.equals("PRE_FTP_SCRIPT")
                        || curKey.equals("SSH_SCRIPT")
                        || curKey.equals("SUBSTRING")
                        || curKey.equals("VALUE") || curKey.equals("FILLCHAR")
                        || curKey.equals("START_VALUE") || curKey.equals("SUB")
                        || curKey.equals("REPLACE") || curKey.equals("MASK")
                        || curKey.equals("PATTERN") || curKey.equals("RANGE_VALUES")
                        || curKey.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || curKey.equals("SHOULD_ALLOW_BY_PASS")
                        || curKey.equals("FIELD_NAMES")
                        || curKey.equals("BODY")
                        || curKey.equals("APP_DEFINED_HEADER_FIELDS")
                        || curKey.equals("SYNC_GET_DATA_EOD_TERMINATOR")
                        || curKey.equals("HTTP_CUSTOM_HEADER_FIELDS")
                        || curKey.equals("FORM_DATA")
                        || curKey.equals("EOD_TERMINATOR")
                ) {
                    try {
                        sVal = URLEncoder.encode(sVal != null ? sVal : "", "UTF-8");
                    } catch (Exception e) {
                        Log.debug(this.getClass(), "Exception decoding " + curKey + ": " + sVal);
                        e.printStackTrace();
                    }
                } else if (curKey.equals("AZURE_ACCOUNT_KEY") ||
                        curKey.equals("PASSWORD") ||
                        curKey.equals("ENCRYPTION_PARAM1") ||
                        curKey.equals("ZIP_PASSWORD") ||
                        curKey.equals("KEYSTORE_PWD") ||
                        curKey.equals("PRIVATE_KEY_PWD")) {
                    if (sVal != null && sVal.length() > 0) {
                        sVal = cryptPlug.encrypt(sVal, CRYPTKEY);
                    }
                } else if ("MAPNAME".equals(curKey) && "MAP_ERROR_STRING".equals(sVal)) {
                    sVal = "ERROR_STRING";
                }

                la.setAttribute(curKey, sVal);
            }

        }
        return la;
    }

    /**
     * NAME and DESCRIPTION are written only when non-empty, and ENABLED always as TRUE or FALSE;
     * loadDOMTree reads them back from the SERVICE element's attributes.
     */
    private void saveService(List schedList, Document doc, Element ids_e) {

        if (schedList != null && !schedList.isEmpty()) {
            Iterator si = schedList.iterator();

            while (si.hasNext()) {

                Service sch = (Service) si.next();

                Element sch_e = doc.createElement("SERVICE");

                if (sch.getName() != null && sch.getName().length() != 0) {
                    sch_e.setAttribute("NAME", sch.getName());
                }

                if (sch.getDescription() != null && sch.getDescription().length() != 0) {
                    sch_e.setAttribute("DESCRIPTION", sch.getDescription());
                }

                if (sch.isEnabled()) {
                    sch_e.setAttribute("ENABLED", "TRUE");
                } else {
                    sch_e.setAttribute("ENABLED", "FALSE");
                }
                ids_e.appendChild(sch_e);
            }
        }
    }

    /**
     * URL-encodes comment text so line breaks and quotes fit inside an XML text node or a JSON
     * string, so "a b" plus a newline becomes "a+b%0A"; null gives "".
     */
    private String encodeComments(String comments) {
        String sComments = "";

        try {

            sComments = comments != null
                    ? URLEncoder.encode(comments, "UTF-8") : "";
        } catch (Exception e) {
            Log.debug(this.getClass(), "Exception encoding Comments: " + comments);
            e.printStackTrace();
        }

        return sComments;
    }

    /**
     * Decodes the first text node among the children and ignores the rest. With no text node, or
     * when decoding fails, the result is "".
     */
    private String decodeComments(NodeList wfComments) {

        String sComments = "";
        int j = 0;
        while (j < wfComments.getLength()) {
            Node nW = wfComments.item(j);
            if (nW.getNodeType() != Node.TEXT_NODE) {
                ++j;
                continue;
            }

            try {
                sComments = URLDecoder.decode((nW.getNodeValue() != null
                        ? nW.getNodeValue() : ""), "UTF-8");
            } catch (Exception e) {
                Log.debug(this.getClass(), "Exception decoding Comments: "
                        + nW.getNodeValue());
                e.printStackTrace();
            }

            break;
        }
        return sComments;
    }

    /**
     * When decoding fails the raw text is returned, so "100%" comes back unchanged.
     */
    private String decodeComments(String wfComments) {

        String sComments = "";
        try {
            sComments = URLDecoder.decode((wfComments != null ? wfComments : ""), "UTF-8");
        } catch (Exception e) {
            sComments = wfComments;
        }

        return sComments;
    }

    /**
     * Returns a template's JSON text by looking first in the user's own accounts folder, then
     * under the account root (JSON files only), and finally by rendering the loaded workflow from
     * the controller. The wfGroup parameter is the relative template file path, given .json when
     * it has neither extension. The final rendering uses a new instance with maxDataSize =
     * maxUserData * 1024.
     */
    public String getTemplate(String user, String wfGroup, boolean debugJsonStruct2, String wfname, String wfgroup, String account) throws Exception {

        this.debugJsonStruct = debugJsonStruct2;
        String templateFile = wfGroup;
        if (!templateFile.endsWith(".json") && !templateFile.endsWith(".xml")) {
            //format supposed to be .json or .xml but it is just wfgroup name, doesn't really matter
            templateFile = templateFile + ".json";
        }
        
        // try the user's space first
        String userAccountsDir = BridgeGateController.getInstance().getUserRootDir(user) 
                + File.separator + "accounts" + File.separator;
        File f = new File(userAccountsDir + templateFile);
        
        // isInsideDir compares canonical paths, so a relative name with ".." that resolves outside
        // the folder does not pass and the file is not opened.
        if (f != null && isInsideDir(userAccountsDir, f) && f.exists() && f.canRead() && f.isFile()) {
            try {
                String json = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
                return json;
            } catch (Exception fe) {
                Log.exception(this.getClass(), fe);
            }
        }

        // then the account directory, JSON templates only
        String accountDir = BridgeGateController.getInstance().getAccountRootDir() 
                + File.separator;
        File accountFile = new File(accountDir + templateFile);
        if (accountFile != null && isInsideDir(accountDir, accountFile) && accountFile.exists() && accountFile.canRead() && accountFile.isFile()) {
            // An .xml file under the account root is not returned as it is; the method falls
            // through to rendering the workflow as JSON.
            if (!templateFile.endsWith(".xml")) {
                try {
                    String json = FileUtils.readFileToString(accountFile, StandardCharsets.UTF_8);
                    return json;
                } catch (Exception fe) {
                    Log.exception(this.getClass(), fe);
                }
            }
        }

        // The group map is reloaded on every fall-through before the workflow is looked up by
        // account, group and name.
        BridgeGateController.getInstance().loadWfGroupMap();

        //Find the workflow
        Workflow wf = BridgeGateController.getInstance().getWorkflowByName(account, wfgroup, wfname);


        WorkFlowTemplateMaintenance savePlugin = new WorkFlowTemplateMaintenance(maxUserData * 1024);

        String doc = savePlugin.getTemplateJSON(wf.getWfGroup(), wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
        if (doc == null) return null;

        return doc;
    }

    /**
     * Canonical paths remove ".." and resolve links. The base gets a trailing separator so that
     * "/data/accounts2/x" does not match base "/data/accounts".
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns a new map for JSON output and leaves the input unchanged. Null or empty values are
     * dropped, listed text keys are URL-encoded, credential keys encrypted with CRYPTKEY and other
     * values copied. Null input gives an empty map, FORM_DATA is copied as it is, and a key whose
     * encoding throws is left out.
     */
    private HashMap<String, String> prepareAdapterMapForJson(HashMap<String, String> adapterDataArg) {
        HashMap<String, String> finalJsonAdapterMap = new HashMap<>();
        
        if(null != adapterDataArg && !adapterDataArg.isEmpty()){

            adapterDataArg.forEach((curKey, sVal)->{
  
                if(null == sVal || sVal.isEmpty()) return;

                if (curKey.equals("DELIMITER") || curKey.equals("VALUE")
                        || curKey.equals("CONNECTIONSTRING")
                        || curKey.equals("POST_FTP_SCRIPT")
                        || curKey.equals("PRE_FTP_SCRIPT")
                        || curKey.equals("SSH_SCRIPT")
                        || curKey.equals("SUBSTRING")
                        || curKey.equals("VALUE") || curKey.equals("FILLCHAR")
                        || curKey.equals("START_VALUE") || curKey.equals("SUB")
                        || curKey.equals("REPLACE") || curKey.equals("MASK")
                        || curKey.equals("PATTERN") || curKey.equals("RANGE_VALUES")
                        || curKey.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || curKey.equals("SHOULD_ALLOW_BY_PASS")
                        || curKey.equals("FIELD_NAMES")
                        || curKey.equals("BODY")
                        || curKey.equals("APP_DEFINED_HEADER_FIELDS")
                        || curKey.equals("SYNC_GET_DATA_EOD_TERMINATOR")
                        || curKey.equals("HTTP_CUSTOM_HEADER_FIELDS")
                        || curKey.equals("EOD_TERMINATOR")
                ) {
                    try {
                        sVal = URLEncoder.encode(sVal != null ? sVal : "", "UTF-8");
                        finalJsonAdapterMap.put(curKey, sVal);
                    } catch (Exception e) {
                        Log.debug(this.getClass(), "Exception decoding " + curKey + ": " + sVal);
                        e.printStackTrace();
                    }
                } else if (curKey.equals("AZURE_ACCOUNT_KEY") ||
                        curKey.equals("PASSWORD") ||
                        curKey.equals("ENCRYPTION_PARAM1") ||
                        curKey.equals("ZIP_PASSWORD") ||
                        curKey.equals("KEYSTORE_PWD") ||
                        curKey.equals("PRIVATE_KEY_PWD")) 
                {
                    finalJsonAdapterMap.put(curKey, cryptPlug.encrypt(sVal, CRYPTKEY));
                }else{
                    finalJsonAdapterMap.put(curKey, sVal);
                }
            });
        }
        return finalJsonAdapterMap;
    }

    /**
     * Parses the text with org.json, rebuilds every object with keys inserted in case-insensitive
     * order and arrays kept in their own order, and returns toString(). On a parse error the error
     * is logged and the input is returned.
     */
    public String sortWorkflowItemAttributes(String workflowItemJson) {
        try {
            JSONObject workflowJson = new JSONObject(workflowItemJson);
            JSONObject sortedWorkflowJson = sortJSONObjectRecursively(workflowJson);
            return sortedWorkflowJson.toString();
        } catch (Exception e) {
            Log.error(this.getClass(), "Error sorting workflow attributes", e);
            return workflowItemJson;
        }
    }

    /**
     * Keys are sorted ignoring case, and nested objects and arrays are rebuilt recursively while
     * scalars are copied.
     */
    private JSONObject sortJSONObjectRecursively(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        JSONObject sortedObject = new JSONObject();
        List<String> keys = new ArrayList<>();

        // Get all keys and sort them alphabetically
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        keys.sort(String.CASE_INSENSITIVE_ORDER);

        // Process each key
        for (String key : keys) {
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                // Recursively sort nested JSONObject
                JSONObject sortedNestedObject = sortJSONObjectRecursively((JSONObject) value);
                sortedObject.put(key, sortedNestedObject);
            } else if (value instanceof JSONArray) {
                // Recursively sort JSONArray
                JSONArray sortedArray = sortJSONArrayRecursively((JSONArray) value);
                sortedObject.put(key, sortedArray);
            } else {
                // If the value is neither a JSONObject nor a JSONArray, just add it directly
                sortedObject.put(key, value);
            }
        }

        return sortedObject;
    }

    /**
     * Arrays keep their element order; only objects and arrays inside them are rebuilt.
     */
    private JSONArray sortJSONArrayRecursively(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        JSONArray sortedArray = new JSONArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object element = jsonArray.get(i);

            if (element instanceof JSONObject) {
                // Recursively sort JSONObject
                JSONObject sortedObject = sortJSONObjectRecursively((JSONObject) element);
                sortedArray.put(sortedObject);
            } else if (element instanceof JSONArray) {
                // Recursively sort nested JSONArray
                JSONArray sortedNestedArray = sortJSONArrayRecursively((JSONArray) element);
                sortedArray.put(sortedNestedArray);
            } else {
                // If the element is neither a JSONObject nor a JSONArray, just add it directly
                sortedArray.put(element);
            }
        }

        return sortedArray;
    }    

    /**
     * Top level only: returns a LinkedHashMap in case-insensitive key order, with nested objects
     * and arrays copied as they are, not sorted.
     */
    public LinkedHashMap<String, Object> sortJSONObject(JSONObject jsonObject) {
        List<String> keys = new ArrayList<>();

        // Get all keys and sort them alphabetically
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        keys.sort(String.CASE_INSENSITIVE_ORDER);

        // Create a new LinkedHashMap to maintain the order of insertion
        LinkedHashMap<String, Object> sortedJsonObject = new LinkedHashMap<>();

        // Put each key-value pair in the sorted JSONObject
        for (String key : keys) {
            Object value = jsonObject.get(key);
            sortedJsonObject.put(key, value);
        }

        return sortedJsonObject;
    }
}
