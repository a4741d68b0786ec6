package com.norsalor.bridgegate;
import com.norsalor.bridgegate.scheduler.LegacySchedule;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.JSONUtils;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable
{
    private static final long serialVersionUID = 6423155223990532623L;

    /**
     * Matches from an opening SCHEDULING tag, with or without attributes, to the closing tag. It
     * is greedy, so with several blocks it spans from the first opening to the last closing tag.
     * Without DOTALL, '.' stops at line breaks.
     */
    public static final String SCHEDULING_REGEX = "\\<\\s*SCHEDULING(\\s|\\>).*\\<\\s*\\/SCHEDULING\\s*\\>";
    private long structureIndex = 1;
    private String structurePreFix = "";
	private WorkflowGroup wfGroup;
    private HashMap wfGroupMap;
    private String wfGroupName = null;
    private String account = "";
    private boolean encryptedPasswords = false;
    private boolean encryptedCryptoKey = false;
	public XMLParserUtil xmlParserUtil;

	private static final String CRYPTKEY = "CRYPT_KEY_PLACEHOLDER";

	private Crypt cryptPlug;
	private int maxDataSize = 500;
	private boolean debugJsonStruct = false;

    public int maxUserData = 2000;

    BridgeGateController bgc = BridgeGateController.getInstance();
    public static List outboundItemList;
    public static List systemItemList;


	/**
	 * The cipher follows the controller's configured encryption algorithm. maxDataSize keeps its
	 * default of 500.
	 */
	public WorkFlowTemplateMaintenance()
    {
		this.cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());
	}
	public WorkFlowTemplateMaintenance(int maxS)
    {
		this.cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());
		// Overrides the default maxDataSize of 500.
		this.maxDataSize = maxS;
	}

    public void setWorkflowGroup(WorkflowGroup wfg)
    {
        this.wfGroup = wfg;
    }
	public ArrayList getConditionsFromNode(Node node1)
    {
        ArrayList condList = new ArrayList();
        NodeList condNodes = node1.getChildNodes();  //Conditions Node List
        for (int j=0; j<condNodes.getLength(); j++)
        {
            Node condCurrNode = condNodes.item(j);
            // Node type 1 is ELEMENT_NODE. Text, whitespace and comment children are skipped.
            if (condCurrNode.getNodeType() == 1)
            {
                String condNodeName = condCurrNode.getNodeName();
                if (condNodeName.equals("CONDITION"))
                {
                    condCurrNode.getAttributes();
                    getAttribs(condCurrNode);
                    condList.add(createConditions(condCurrNode));
                }
            }
        }
        return condList;
    }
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
    public Condition createConditions(Node node1)
	{
        Condition condition;
        // create a condition based on the 'node' values
        node1.getAttributes();
        HashMap condAttribMap = getAttribs(node1);
        condition =  new Condition(condAttribMap);
        ArrayList condList = condition.getConditionList();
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

                    // The parent's operator becomes the child operator only while the default
                    // child operator is in use. Every child gathered so far, not just the new one,
                    // is then given that child operator. With parent operator AND, each of three
                    // children ends up with AND.
                    if (condList.size()>0 && condition.isDefaultChildOpUsed() && condition.getOperator() != null)
                        condition.setChildOperator(condition.getOperator());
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

                // Array entries that are not objects are skipped.
                if (condCurrNode != null)
                {
                    condList.add(createConditionsFromJson(condCurrNode));

                    // Same rule as the XML path: after each added child, all children so far are
                    // reset to the parent's child operator, so the last assignment wins.
                    if (condList.size() > 0 && condition.isDefaultChildOpUsed() && condition.getOperator() != null)
                    {
                        condition.setChildOperator(condition.getOperator());
                    }

                    for (Condition childCond : condList)
                    {
                        childCond.setOperator(condition.getChildOperator());
                    }
                }
            }
        }
        return condition;
    }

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
				// SCHEDULE elements without attributes are ignored entirely and add no entry.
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
						// Null or empty attribute values are skipped, so the defaults set above
						// (account, group, dfltWFName) stay in place.
						if (value == null)
                        {
							continue;
						} else if (value.length() == 0)
                        {
							continue;
						}
						if (name.equals("START_DATE"))
                        {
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
							// TIME is parsed with the "HH:mm" pattern. START_DATE and END_DATE
							// pass null and rely on LegacySchedule's own default.
							Timestamp time = LegacySchedule.getTimestampFromString(value, "HH:mm");
							Calendar cal = Calendar.getInstance();
							cal.setTime(time);
							schedule.setTime(cal);
						} else if (name.equals("ACTION"))
                        {
							// ACTION is ignored
						} else if (name.equals("COMMUNICATIONS_NAME"))
                        {
							// COMMUNICATIONS_NAME and WF_NAME both set the workflow name. DOM
							// attributes have no guaranteed order, so when both are present either
							// may win.
							schedule.setWfName(value.toLowerCase());
						} else if (name.equals("INTERVAL_UNIT"))
                        {
							schedule.setIntervalUnit(value);
						} else if (name.equals("INTERVAL_QTY"))
                        {
							schedule.setIntervalQty(value);
						} else if (name.equals("ENABLED"))
                        {
							// Any value other than "FALSE", in any case, enables the schedule,
							// e.g. "no" or "0" count as true.
							if ("FALSE".equalsIgnoreCase(value))
                            {
								schedule.setEnabled(false);
							} else
                            {
								schedule.setEnabled(true);
							}
						} else if (name.equals("CONCURRENT"))
                        {
							if ("FALSE".equalsIgnoreCase(value))
                            {
								schedule.setRunConcurrent(false);
							} else
                            {
								schedule.setRunConcurrent(true);
							}
						} else if (name.equals("REAL_TIME"))
                        {
                            // REAL_TIME is only ever switched on here. Values other than "TRUE"
                            // leave the schedule's existing setting.
                            if ("TRUE".equalsIgnoreCase(value))
                                schedule.setRealTime(true);
                        }
						else if (name.equals("DAY_OF"))
                        {
							schedule.setDayOf(value);
						} else if (name.equals("NAME"))
                        {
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


    private List<LegacySchedule> createScheduleListFromJson(JSONObject jsonObject, final String dfltWFName)
    {
	    final List<LegacySchedule> list = new ArrayList<>();
	    // The JSON form reads a lowercase "schedules" array, unlike the XML element names. A
	    // missing array gives an empty list.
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
			// Unlike the XML path, a present but empty value is not skipped and is handed to the
			// parser as "".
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
				// Any value except "FALSE" enables it, including an empty string.
				final boolean enabled = !"FALSE".equalsIgnoreCase(currScheduleJson.optString("ENABLED"));
				schedule.setEnabled(enabled);
			}
			if (currScheduleJson.has("CONCURRENT")) {
				final boolean concurrent = !"FALSE".equalsIgnoreCase(currScheduleJson.optString("CONCURRENT"));
				schedule.setRunConcurrent(concurrent);
			}
			if (currScheduleJson.has("REAL_TIME")) {
				// Unlike the XML path, a REAL_TIME key with a value other than "TRUE" explicitly
				// sets false.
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
			// WF_NAME is applied after COMMUNICATIONS_NAME, so it wins when both keys are present.
			if (currScheduleJson.has("WF_NAME")) {
				schedule.setWfName(currScheduleJson.optString("WF_NAME").toLowerCase());
			}
			list.add(schedule);
		}
		return list;
	}

	public static String getFileNameFromPath(String str)
    {
		// A null path yields "" rather than null, so callers can use the result directly.
		if (str == null) {
			return "";
		}
		// 47 is the character code of '/'. A forward slash is searched first, and a backslash only
		// when there is none, so "a\b/c" yields "c" while "a\b\c" yields "c" via the backslash.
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

	public Workflow createWorkflow(Workflow workflow, Node node)
    {
		HashMap attribMap = getAttribs(node);

		// A workflow that is null or has no name is returned untouched and never initialised from
		// the node.
		if ((workflow != null) && (workflow.getName() != null) && (workflow.getName().length() > 0))
        {
			// The workflow's own name overrides any NAME attribute on the node.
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
                        IWorkflowItem wfItem =  createWfItem(currNode, workflow);
                        if (wfItem != null)
                            workflow.getItemList().add(wfItem);
                    }
                    else if (currNodeName.equals("ERROR_HANDLER_LIST"))
                    {
                        workflow.setErrorHandlerMap(createErrorHandlerMap(currNode));
                    }
					else if (currNodeName.equals("ITEM_LIST"))
                    {
                        IWorkflowItem wfItem = createWfItem(currNode, workflow);
                        if (wfItem != null)
                            workflow.getItemList().add(wfItem);
                    } else if (currNodeName.equals("COMMENTS")) {
						workflow.setComments(decodeComments(currNode.getChildNodes()));
					}
				}
			}
		}

		return workflow;
	}

	public Workflow createWorkflowFromJson(Workflow workflow, JSONObject jsonObject)
	{
		// Same rule as the XML path: an unnamed workflow is returned without init.
		if (workflow == null || workflow.getName() == null || workflow.getName().isEmpty()) {
				return workflow;
		}
		HashMap<String, String> attribMap = new HashMap<>();
		attribMap = this.getAttribsFromJson(jsonObject);
		attribMap.put("NAME", workflow.getName());
		workflow.init(attribMap);
		// org.json does not guarantee key order, so items from WF_ITEM and ITEM_LIST may be
		// appended in either order.
		jsonObject.keySet().forEach(set -> {
			if (jsonObject.get(set) == null) {
				return;
			}
			if (set.equals("WF_ITEM")) {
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
				workflow.setComments(this.decodeComments(jsonObject.optString(set)));
			}
		});
		return workflow;
	}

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
                        // With no location set, the default is account/group/outbound_templates,
                        // e.g. "acme/orders/outbound_templates".
                        if (ot.getTemplateLocation() == null || ot.getTemplateLocation().equals(""))
                        {
                            ot.setTemplateLocation(this.account + "/" + this.wfGroupName + "/outbound_templates");
                        }
						// A later OUTBOUND with the same ID replaces the earlier one. A missing ID
						// is stored under the null key.
						retMap.put(outTemplateId, ot);
					}
				}
			}
		}

		return retMap;
	}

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
                // Encoding is adjusted on the attributes before the template is built from them.
                this.customizeEncoding(attribMap);
                if (currNodeName.equals("OUTBOUND"))
                {
                    NamedNodeMap attrs = currNode.getAttributes();
                    if (attrs.getLength() > 0)
                    {
                        String errorTemplateId = (String)attribMap.get("ID");
                        OutboundTemplate ot = new OutboundTemplate(attribMap);
                        // The location is rewritten, and field lists are filled, only when a
                        // location was given. Otherwise the template is stored without field
                        // lists.
                        if (ot.getTemplateLocation() != null)
                        {
                            tempLoc = this.getTemplateLocation(ot);
                            ot.setTemplateLocation(tempLoc);
                            ArrayList inFieldList = new ArrayList();
                            ArrayList outFieldList = new ArrayList();
                            this.fillFieldLists(currNode, inFieldList, outFieldList);
                            ot.setInboundFieldList(inFieldList);
                            ot.setOutboundFieldList(outFieldList);
                        }

                        // Duplicate IDs overwrite earlier handlers, and the last one wins.
                        retMap.put(errorTemplateId, ot);
                    }
                }
            }
        }

        return retMap;
    }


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
                // Field definitions come from the entry's "ARGS" array.
                this.fillFieldLists(currNode.optJSONArray("ARGS"), inFieldList, outFieldList);
                ot.setInboundFieldList(inFieldList);
                ot.setOutboundFieldList(outFieldList);
            }
            retMap.put(errorTemplateId, ot);
        }

        return retMap;
    }

    public String getTemplateLocation(OutboundTemplate ot)
    {
        String tempLoc = null;
        if (ot.getTemplateLocation() != null) {
            int idx;
            String tempAccount;
            tempLoc = ot.getTemplateLocation();
            idx = tempLoc.toLowerCase().indexOf("/accounts/");
            // 10 is the length of "/accounts/". The match ignores case, so
            // "/opt/Accounts/acme/out/t.xml" becomes "acme/out/t.xml".
            if (idx > -1)
                tempLoc = tempLoc.substring(idx + 10);

            idx = tempLoc.indexOf("/");
            // A path with no '/' after trimming has no account segment and is returned unchanged.
            if (idx > -1)
            {
                tempAccount = tempLoc.substring(0, idx).toLowerCase();
                // The leading segment is lowercased before comparing, but this.account is not.
                // "standard_template_library" paths are kept as they are. Otherwise a foreign
                // account is replaced: with account "beta", "acme/out/t.xml" becomes
                // "beta/out/t.xml".
                if (!"standard_template_library".equals(tempAccount) && !this.account.equals(tempAccount))
                    tempLoc = this.account + tempLoc.substring(idx);
            }
        }
        return tempLoc;
    }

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
                    oc = this.createOutboundCondition(workflow, outCondList, currNode, attribMap);
                    ot = this.createTemplateForOutboundCondition(oc);
                    // Each condition's template is registered in the workflow's outbound map under
                    // its outbound ID, replacing any template already stored under that ID.
                    workflow.getOutboundMap().put(oc.getOutboundId(), ot);
				}
            }
        }
        return outCondList;
    }


    public ArrayList<OutboundCondition> createOutboundConditions(ConditionalTemplate condTemplate, JSONObject currNode, Workflow workflow) {
        ArrayList<OutboundCondition> outCondList = new ArrayList<OutboundCondition>(1);
        final JSONArray nodes = currNode.optJSONArray("OUTBOUND_CONDITION");
        // With no OUTBOUND_CONDITION array the empty list is returned and the workflow is left
        // unchanged.
        if (nodes == null) {
            return outCondList;
        }
        for (int i = 0; i < nodes.length(); ++i) {
            final JSONObject node = nodes.optJSONObject(i);
            // Non-object entries in the array are skipped.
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



}
