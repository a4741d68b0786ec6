/*
 * Holds one user's debugging state for stepping through translations and workflows, and pauses the
 * running thread at breakpoints until a listener answers. Breakpoints are parsed from a JSON
 * string by setBreakPoint. The translation and workflow code then asks shouldBreak,
 * shouldCondBreak or shouldBreakWFItem whether to stop. On a hit it calls one of the notify
 * overloads. Each overload publishes a TestingEvent and polls until another thread calls
 * setEventProcessed, then returns the action that thread stored with setAction. The session also
 * keeps inbound and outbound JSON template copies and can blank recorded data in the outbound
 * template from a given structure id onward.
 */
package com.norsalor.bridgegate.debug;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutputTemplateJSONParser;
import com.norsalor.bridgegate.Translator;
import com.norsalor.bridgegate.events.TestingEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestingSession
{
	/**
	 * Workflow item most recently passed to the workflow notify; setAction uses it to reach the
	 * workflow session when the action is STOP.
	 */
	private volatile IWorkflowItem currentWFItem = null;

	/**
	 * Output template parsers keyed by outbound id; registering the same id again replaces the
	 * earlier parser.
	 */
	private volatile HashMap<String, OutputTemplateJSONParser> otJSONp = new HashMap<String, OutputTemplateJSONParser>();
	/**
	 * Starts as STOP and is not reset after notify reads it, so the last value from setAction
	 * carries over into later notifies.
	 */
	private volatile int action = STOP;
	/**
	 * Handshake flag that notify sets and setEventProcessed clears from another thread; volatile
	 * so the polling loop sees the change.
	 */
	private volatile boolean processingEvent = false;
	/**
	 * Action codes compared by value against the action field; they are static but not final.
	 */
	public static int RUN = 0; // Keep going
	public static int STOP = 1; // Stop workflow
	public static int PAUSE = 2;
	public static int FINISHED = 3;
	
	public JSONObject inboundJson;
	public JSONObject blankInboundJson;
	public JSONObject outboundJson;
	/**
	 * First structure id whose data gets blanked (one past the id given to
	 * clearOutboundJsonTempalteFrom); alreadyFoundClearId latches once an entry reaches it.
	 */
	private int clearFromId = 0;
	private boolean alreadyFoundClearId = false;
	public String translationFileName = "";
	public boolean debugTranslate = false;
	/**
	 * Replaced as a whole by setBreakPoint; order matters because the match methods return on the
	 * first breakpoint that fits.
	 */
	ArrayList<BreakPoint> breakPoints = new ArrayList<BreakPoint>(); //list of break points

	BreakPoint currentBreakPoint = null; //points to the current breakpoint
	ArrayList<String> outputFileList = new ArrayList<String>(); //list of the output file names created by the translation
	
	public String user = ""; //who owns this session
	private String breakPointString = "";
	private DebugSession debugSession = null;

	public TestingSession(boolean debug)
	{
		debugTranslate = debug;
	}

	public BreakPoint getCurrentBreakPoint()
	{
		return currentBreakPoint;
	}

	/**
	 * A breakpoint with a condition reports its next structure id rather than its own;
	 * currentBreakPoint must be set before calling this.
	 */
	public String getCurrentBreakPointID()
	{
		if(this.currentBreakPoint.hasCondition())
		{
			return this.currentBreakPoint.getNextStructureId();
		}
		else
		{
			return this.currentBreakPoint.getStructureId();
		}
	}

	/**
	 * Only the first breakpoint is inspected, and its break_on must be exactly "STEP" in upper
	 * case, unlike shouldBreak, which ignores case.
	 */
	public boolean hasStep()
	{
		if(breakPoints!=null&&breakPoints.size()>0&&"STEP".equals(breakPoints.get(0).getBreak_on())) return true;
		return false;
	}

	/**
	 * Matches on structure id alone, ignoring breakpoint type, break_on and outbound name.
	 */
	public boolean shouldBreakWFItem(String structureId)
	{
		Iterator<BreakPoint> bpi = breakPoints.iterator();
		while(bpi.hasNext())
		{
			BreakPoint bp = bpi.next();
			if(bp.getStructureId().equals(structureId)) { return true; }
		}
		return false;
	}

	public boolean isDebugTranslate()
	{
		return debugTranslate;
	}

	public void setCurrentBreakPoint(BreakPoint bp)
	{
		Log.debug(getClass(), user + " Setting/Clearing current BP:" + bp);
		this.currentBreakPoint = bp;
	}

	public void setDebugSession(DebugSession dbs)
	{
		this.debugSession = dbs;
	}

	public DebugSession getDebugSession()
	{
		return debugSession;
	}

	public void setBreakPointString(String breakPointStr)
	{
		this.breakPointString = breakPointStr;
	}

	public String getBreakPointString()
	{
		return this.breakPointString;
	}

	public String getUser()
	{
		return user;
	}

	public ArrayList<BreakPoint> getBreakPoints()
	{
		return breakPoints;
	}

	/**
	 * Expects {"breakpoint":[{...}, ...]}; null input or a string of two characters or fewer (such
	 * as "{}") leaves no breakpoints. Missing fields become empty strings through optString. A
	 * missing "breakpoint" key or any parse error lands in the catch, which clears the list, so a
	 * partly built list never remains.
	 */
	public void setBreakPoint(String breakPointStr)
	{
		try
		{
			breakPoints.clear();
			if(breakPointStr!=null&&breakPointStr.length()>2)
			{
				JSONObject jsonTop = new JSONObject(breakPointStr);
				JSONArray bp = (JSONArray) jsonTop.get("breakpoint");
				if(bp!=null)
				{
					for(int r = 0; r<bp.length(); r++)
					{
						JSONObject bpX = bp.getJSONObject(r);
						BreakPoint breakPoint = new BreakPoint();
						breakPoint.setBreakpoint_type(bpX.optString("breakpoint_type"));
						breakPoint.setBreak_on(bpX.optString("break_on"));
						breakPoint.setOutboundName(bpX.optString("outbound_name"));
						breakPoint.setStructureId(bpX.optString("structure_id"));
						breakPoint.setCondition(bpX.optString("condition"));
						breakPoint.setCondition_value(bpX.optString("condition_value"));
						breakPoint.setCondition_option(bpX.optString("condition_option"));
						this.breakPoints.add(breakPoint);
					}
				}
			}
		}
		catch(Exception e)
		{
			breakPoints.clear();
			Log.exception(getClass(), e);
		}
	}
	
	/**
	 * Keeps file names in first-seen order and drops repeats.
	 */
	public void addTranslationOutputFilename(String fn)
	{
		if(!this.outputFileList.contains(fn))
		{
			this.outputFileList.add(fn);
		}
	}
	
	/**
	 * Copies the first inbound conditional template path (location/name) and the first outbound
	 * template path into the debug session, so setDebugSession must come first. Each call also
	 * appends "|" and the outbound file name to fileTimeTemplateList, so repeated calls add
	 * entries. An inbound path that differs from the stored one only in letter case leaves the
	 * stored one unchanged.
	 */
	public void setTranslateDetails(Translator translator)
	{
		if(translator.getInTemplate().getConditionalTemplate()!=null&&translator.getInTemplate().getConditionalTemplate().size()>0)
		{	
			String currIn = ((ConditionalTemplate)translator.getInTemplate().getConditionalTemplate().get(0)).getTemplateLocation()+"/"+((ConditionalTemplate)translator.getInTemplate().getConditionalTemplate().get(0)).getTemplateName();
			if(debugSession.inbound==null||!debugSession.inbound.equalsIgnoreCase(currIn))
			{
				debugSession.inbound = currIn;
			}
		}
		if(translator.getTranslatorInfo()!=null&&translator.getTranslatorInfo().getOutTemplateParsers()!=null&&translator.getTranslatorInfo().getOutTemplateParsers().size()>=1)
		{
			OutputTemplateJSONParser obfp = (OutputTemplateJSONParser) translator.getTranslatorInfo().getOutTemplateParsers().get(0);
			OutboundTemplate currentOutboundTemplate = obfp.getOutboundTemplate();
			debugSession.outbound = currentOutboundTemplate.getTemplateLocation()+"/"+currentOutboundTemplate.getTemplateFileName();
			debugSession.fileTimeTemplateList = debugSession.fileTimeTemplateList + "|"+currentOutboundTemplate.getTemplateFileName();
		}
		//TODO - if size > 1 then what?
	}

	/**
	 * Checks only breakpoints whose type equals breakType, ignoring case, and stops at the first
	 * hit. A hit comes from one of three cases: a STEPIN type on a TRANSLATE item; break_on STEP
	 * on any item, or NEXT_RECORD on a LOOP item; or break_on id on a LOOP or
	 * CONDITIONAL_ITEM_LIST item with the same structure id and outbound name. The matched
	 * breakpoint object itself is then updated with the current structure id and item type.
	 */
	public boolean shouldBreak(String breakType, long structureId, String name, String itemtype)
	{
		Iterator<BreakPoint> bpi = breakPoints.iterator();
		while(bpi.hasNext())
		{
			BreakPoint bp = bpi.next();
			if(bp.getBreakpoint_type().equalsIgnoreCase(breakType))
			{
				String outboundTemplateName = bp.getOutboundName();
				// Keeps what follows the first slash, e.g. "maps/out.json" becomes "out.json" and
				// "a/b/c.json" becomes "b/c.json"; a name with a leading slash (index 0) is left
				// unchanged.
				if(outboundTemplateName!=null&&outboundTemplateName.indexOf("/")>0)
				{
					outboundTemplateName = outboundTemplateName.substring(outboundTemplateName.indexOf("/")+1);
				}
				if(bp.getBreakpoint_type().equalsIgnoreCase("STEPIN")&&itemtype.equalsIgnoreCase("TRANSLATE"))
				{
					this.currentBreakPoint = bp;
					// This overwrites the structure id loaded from the breakpoint JSON, so a STEP
					// breakpoint afterwards carries the id of the last item it stopped on.
					this.currentBreakPoint.setStructureId(Strings.nullToEmpty("" + structureId));
					this.currentBreakPoint.setItemType(Strings.nullToEmpty(itemtype));
					Log.debug(getClass(), user + " Encountered BP - Setting Current BP Is=" + this.currentBreakPoint.toJson());
					return true;
				}
				else if(bp.getBreak_on().equalsIgnoreCase("STEP")||(bp.getBreak_on().equalsIgnoreCase("NEXT_RECORD")&&itemtype.equalsIgnoreCase("LOOP")))
				{
					this.currentBreakPoint = bp;
					this.currentBreakPoint.setStructureId(Strings.nullToEmpty("" + structureId));
					this.currentBreakPoint.setItemType(Strings.nullToEmpty(itemtype));
					Log.debug(getClass(), user + " Encountered BP - Setting Current BP Is=" + this.currentBreakPoint.toJson());
					return true;
				}
				else if((itemtype.equalsIgnoreCase("LOOP")||itemtype.equalsIgnoreCase("CONDITIONAL_ITEM_LIST"))&&bp.getBreak_on().equalsIgnoreCase("id")&&bp.getStructureId().equals(""+structureId)&&outboundTemplateName.equalsIgnoreCase(this.debugSession.getOutbound()))
				{
					this.currentBreakPoint = bp;
					this.currentBreakPoint.setStructureId(Strings.nullToEmpty("" + structureId));
					this.currentBreakPoint.setItemType(Strings.nullToEmpty(itemtype));
					Log.debug(getClass(), user + " Encountered BP - Setting Current BP Is=" + this.currentBreakPoint.toJson());
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Check if we should break this structureId
	 * TODO put this in the BreakPoint class
	 * @param breakType
	 * @param structureId
	 * @param name
	 * @param itemtype
	 * @param data
	 * @return TRUE if we should break
	 */
	public boolean shouldCondBreak(String breakType, long structureId, String name, String itemtype, String data)
	{
		// A null value is treated as empty, so an EMPTY condition matches null data.
		if(data==null) data = "";
		Iterator<BreakPoint> bpi = breakPoints.iterator();
		while(bpi.hasNext())
		{
			BreakPoint bp = bpi.next();
			if(bp.getBreakpoint_type().equalsIgnoreCase(breakType))
			{
				String outboundTemplateName = bp.getOutboundName();
				if(outboundTemplateName!=null&&outboundTemplateName.indexOf("/")>0)
				{
					outboundTemplateName = outboundTemplateName.substring(outboundTemplateName.indexOf("/")+1);
				}
				// Only break_on "id" breakpoints whose structure id string equals this id are
				// considered; every other breakpoint is skipped.
				if(bp.getBreak_on().equalsIgnoreCase("id")&&bp.getStructureId().equals(""+structureId))
				{
					String value = bp.getCondition_value();
					int caseSensitive = 0;
					// With a condition set, both sides are trimmed first. IGNORE_CASE lowercases
					// both sides and sets the flag used for the regex. A condition name not listed
					// below produces no break, and the loop moves on to the next breakpoint.
					if(bp.hasCondition())
					{
						data = data.trim();
						value = value.trim();
						if("IGNORE_CASE".equalsIgnoreCase(bp.getCondition_option()))
						{
							caseSensitive = Pattern.CASE_INSENSITIVE;
							data = data.toLowerCase();
							value = value.toLowerCase();
						}
						if(bp.getCondition().equalsIgnoreCase("EQUALS"))
						{
							if(data.equals(value))
							{
								this.currentBreakPoint = bp;
								Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
								return true;
							}
						}
						else if(bp.getCondition().equalsIgnoreCase("CONTAINS"))
						{
							if(data.contains(value))
							{
								this.currentBreakPoint = bp;
								Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
								return true;
							}
						}
						else if(bp.getCondition().equalsIgnoreCase("EMPTY"))
						{
							// The test uses the trimmed data, so "   " counts as empty.
							if(data.length()==0)
							{
								this.currentBreakPoint = bp;
								Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
								return true;
							}
						}
						else if(bp.getCondition().equalsIgnoreCase("STARTS_WITH"))
						{
							if(data.startsWith(value))
							{
								this.currentBreakPoint = bp;
								Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
								return true;
							}
						}
						else if(bp.getCondition().equalsIgnoreCase("ENDS_WITH"))
						{
							if(data.endsWith(value))
							{
								this.currentBreakPoint = bp;
								Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
								return true;
							}
						}
						else if(bp.getCondition().equalsIgnoreCase("LESS_THAN"))
						{
							try
							{
								// Both sides are compared as numbers when both parse, e.g. "9" is
								// less than "10". If either side fails to parse, both are compared
								// as text, where "9" sorts after "10". When both parse but the
								// test is false, the text comparison is not tried.
								float dataS = Float.parseFloat(data);
								float valueS = Float.parseFloat(value);
								if(dataS<valueS) 
								{
									this.currentBreakPoint = bp;
									Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
									return true;
								}
							}
							catch(Exception e)
							{
								// not numeric - compare as text
								if(data.compareTo(value)<0)
								{
									this.currentBreakPoint = bp;
									Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
									return true;
								}
							}
						}
						else if(bp.getCondition().equalsIgnoreCase("GREATER_THAN"))
						{
							try
							{
								// Same numeric-then-text rule as LESS_THAN, with the comparison
								// reversed.
								float dataS = Float.parseFloat(data);
								float valueS = Float.parseFloat(value);
								if(dataS>valueS) 
								{
									this.currentBreakPoint = bp;
									Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
									return true;
								}
							}
							catch(Exception e)
							{
								// not numeric - compare as text
								if(data.compareTo(value)>0)
								{
									this.currentBreakPoint = bp;
									Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
									return true;
								}
							}
						}
						else if(bp.getCondition().equalsIgnoreCase("REGULAR_EXPRESSION"))
						{
							try
							{
								// If TextUtil returns no pattern, the value is compiled here with
								// the same flags. matches() needs the whole data to match, so the
								// pattern "a" does not match "ab". A bad pattern is logged and the
								// loop continues.
								Pattern p = TextUtil.getRegex(value, caseSensitive);
								if(p==null) 
								{
									p = Pattern.compile(value, caseSensitive);
								}
								Matcher m = p.matcher(data);
								if(m.matches())
								{
									this.currentBreakPoint = bp;
									Log.debug(getClass(), user + " Setting Current BP Is=" + this.currentBreakPoint.toJson());
									return true;
								}
							}
							catch (Exception ex) 
							{
								Log.error(getClass(), "Error in debug regex", ex);
							}
						}
					}
					else
					{
						// With no condition, the session outbound is first reduced to its
						// file-name form when it holds a slash past index 0. It must then equal
						// the breakpoint's stripped outbound name with exact case, or the next
						// breakpoint is tried. A null session outbound always breaks.
						if(this.debugSession.getOutbound()!=null&&this.debugSession.getOutbound().indexOf("/")>0)
						{
							this.debugSession.setOutboundFromPath(this.debugSession.getOutbound());
						}
						if(this.debugSession.getOutbound()!=null&&!outboundTemplateName.equals(this.debugSession.getOutbound()))
						{
							continue;
						}
						this.currentBreakPoint = bp;
						Log.debug(getClass(), user + " Setting Current BP=" + this.currentBreakPoint.toJson());
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Blocks the calling thread by publishing to the translate topic and sleeping in 100 ms steps
	 * until setEventProcessed runs. All three overloads synchronize on this session, but
	 * setEventProcessed and setAction do not, so a listener can answer while the lock is held.
	 * Exceptions, including interruption, are swallowed. A STOP action ends the translation by
	 * throwing DEBUG_STOP.
	 */
	public synchronized int notify(int type, String status) throws BridgeGateException
	{
		try
		{
			processingEvent = true;

			if(type == TestingEvent.BREAK_UNTIL_RESUME)
			{
				// Index 1 of a fresh stack trace is the method that called notify, logged to trace
				// where the pause came from.
				Log.debug(getClass(), this.user + " Where did the notify come from: " + new Throwable().getStackTrace()[1].toString());
				if(currentBreakPoint!=null)
				{
					Log.debug(getClass(), currentBreakPoint.toJson());
				}
			}
			TestingEvent tst = new TestingEvent(type, status, new Date(), this);
			BridgeGateLocalEventPublisher.getInstance().publishEvent(tst, "topic/bridgegate/testing/translate");
			// wait until a listener calls setEventProcessed
			while(processingEvent)
			{
				Thread.sleep(100);
			}
		}
		catch(Exception e)
		{
			// do nothing
		}
		if(action == STOP)
		{
			throw new BridgeGateException("DEBUG_STOP");
		}
		return action;
	}

	/**
	 * Registers the parser before publishing so the listener can look it up by outbound id. STOP
	 * comes back as a return value here instead of being thrown.
	 */
	public synchronized int notify(OutputTemplateJSONParser otxp, int type, String status)
	{
		addOutputTemplateJSONParser(otxp);
		try
		{
			processingEvent = true;
			TestingEvent tst = new TestingEvent(type, status, new Date(), this);
			BridgeGateLocalEventPublisher.getInstance().publishEvent(tst, "topic/bridgegate/testing/translate");
			while(processingEvent)
			{
				Thread.sleep(100);
			}
		}
		catch(Exception e)
		{
			// do nothing
		}
		return action;
	}

	public void addOutputTemplateJSONParser(OutputTemplateJSONParser otxp)
	{
		otJSONp.put(otxp.getOutboundId(), otxp);
	}
	
	/**
	 * Parsed twice into separate objects so that edits to inboundJson leave blankInboundJson
	 * unchanged. Null clears only inboundJson and keeps the blank copy.
	 */
	public void setInboundJsonTemplate(String jsonStr)
	{
		if(jsonStr!=null)
		{
			this.inboundJson = new JSONObject(jsonStr);
			this.blankInboundJson = new JSONObject(jsonStr);
		}
		else
		{
			this.inboundJson=null;
		}
	}

	public void setOutboundJsonTemplate(String jsonStr)
	{
		this.outboundJson = new JSONObject(jsonStr);
	}
	
	/**
	 * The id must be numeric; e.g. "12" sets clearFromId to 13. Entries are then visited in
	 * document order, and once one with STRUCTURE_ID 13 or higher is seen, every entry visited
	 * after it is blanked as well, whatever its id.
	 */
	public void clearOutboundJsonTempalteFrom(String id)
	{
		clearFromId = Integer.parseInt(id);
		clearFromId += 1;
		alreadyFoundClearId = false;
		if(outboundJson.getJSONObject("TEMPLATE")!=null&&outboundJson.getJSONObject("TEMPLATE").getJSONObject("BODY")!=null)
		{
			JSONArray recordList = (JSONArray) outboundJson.getJSONObject("TEMPLATE").getJSONObject("BODY").get("RECORD_DETAILS");
			clearOutboundJsonTempalteFrom(recordList);
		}
	}
	
	/**
	 * Once latched, this returns true even for null objects or objects without an id, which is how
	 * later entries get cleared. Before that, a missing or non-numeric id returns false.
	 */
	private boolean checkJsonId(JSONObject jsonStr)
	{
		if(this.alreadyFoundClearId) return this.alreadyFoundClearId;
		try
		{
			if(jsonStr==null||!jsonStr.has("STRUCTURE_ID")) return false;
			int jid = Integer.parseInt(jsonStr.getString("STRUCTURE_ID"));
			if(jid>=this.clearFromId)
			{
				this.alreadyFoundClearId = true;
			}
		}
		catch(Exception e)
		{
			//do nothing - probably id not there
		}
		return this.alreadyFoundClearId;
	}
	
	/**
	 * Cuts DETAILS at its first '=', e.g. "total=42" becomes "total"; a leading '=' at index 0
	 * leaves the text unchanged.
	 */
	private void removeAfterEquals(JSONObject jsonStr)
	{
		if(jsonStr!=null&&jsonStr.has("DETAILS"))
		{
			String s = jsonStr.getString("DETAILS");
			int i = s.indexOf("=");
			if(i>0)
			{
				jsonStr.put("DETAILS", s.substring(0, i));
			}
		}
	}

	/**
	 * Each entry is handled by the first key it holds, checked in this order: RECORD, IF,
	 * CONDITION or OPERATOR, CUSTOM_FIELD, PLUGIN, FIELD, and anything else. A RECORD only
	 * recurses into its nested details; its own id is not checked. An error in one entry is logged
	 * and the loop goes on to the next. The return value is always true.
	 */
	private boolean clearOutboundJsonTempalteFrom(JSONArray recordList)
	{
		for(int i = 0; i<recordList.length(); i++)
		{
			try
			{
				JSONObject recordDetails = (JSONObject) recordList.get(i);
				if(recordDetails.has("RECORD"))
				{
					if(recordDetails.getJSONObject("RECORD").has("RECORD_DETAILS"))
					{
						JSONArray record = (JSONArray) recordDetails.getJSONObject("RECORD").get("RECORD_DETAILS");
						clearOutboundJsonTempalteFrom(record);
					}
				}
				else if(recordDetails.has("IF"))
				{
					JSONObject ifMap = recordDetails.getJSONObject("IF");
					JSONObject conMap = ifMap.getJSONObject("CONDITIONLIST");
					if(conMap!=null)
					{
						if(this.checkJsonId(conMap))
						{
							ifMap.put("DATA","");
							this.removeAfterEquals(ifMap);
						}
						// The conditions are walked before the IF and ELSE field lists, so ids are
						// met in document order and the latch takes effect at the right place.
						clearOutboundJsonTempalteFrom(conMap.getJSONArray("CONDITION"));
						clearOutboundJsonTempalteFrom((JSONArray) recordDetails.getJSONObject("IF").get("IF_FIELDLIST"));
						if(recordDetails.has("ELSE"))
						{
							clearOutboundJsonTempalteFrom((JSONArray) recordDetails.getJSONObject("ELSE").get("ELSE_FIELDLIST"));
						}
					}
				}
				else if(recordDetails.has("CONDITION")||recordDetails.has("OPERATOR"))
				{
					if(this.checkJsonId(recordDetails))
					{
						recordDetails.put("DATA","");
						this.removeAfterEquals(recordDetails);
					}
				}
				else if(recordDetails.has("CUSTOM_FIELD"))
				{
					JSONObject fieldMap = recordDetails.getJSONObject("CUSTOM_FIELD");
					if(this.checkJsonId(fieldMap))
					{
						if(fieldMap.has("QUERY"))
						{
							JSONObject query = (JSONObject) fieldMap.get("QUERY");
							query.put("VALUE","");
						}
						if(fieldMap.has("IN_ARG"))
						{
							JSONArray inArgs = (JSONArray) fieldMap.get("IN_ARG");
							for(int j = 0; j<inArgs.length(); j++)
							{
								JSONObject inarg = (JSONObject) inArgs.get(j);
								inarg.put("VALUE","");
							}
						}
						if(fieldMap.has("OUT_ARG"))
						{
							JSONArray outArgs = (JSONArray) fieldMap.get("OUT_ARG");
							for(int j = 0; j<outArgs.length(); j++)
							{
								JSONObject outarg = (JSONObject) outArgs.get(j);
								outarg.put("VALUE","");
							}
						}
						// Execution details are blanked only when they form an array; each
						// element's DETAILS is emptied.
						if(fieldMap.has("EXECUTION_DETAILS")&&fieldMap.get("EXECUTION_DETAILS") instanceof JSONArray)
						{
							JSONArray outArgs = (JSONArray)fieldMap.get("EXECUTION_DETAILS");
							for(int j = 0; j<outArgs.length(); j++)
							{
								JSONObject outarg = (JSONObject) outArgs.get(j);
								outarg.put("DETAILS","");
							}
						}
					}
				}
				else if(recordDetails.has("PLUGIN"))
				{
					
					JSONObject fieldMap = recordDetails.getJSONObject("PLUGIN");
					// A plugin without a CLASS key is skipped, even after the latch is set.
					if(fieldMap.has("CLASS"))
					{
						if(this.checkJsonId(fieldMap))
						{
							if(fieldMap.has("IN_ARG"))
							{
								JSONArray inArgs = (JSONArray) fieldMap.get("IN_ARG");
								for(int j = 0; j<inArgs.length(); j++)
								{
									JSONObject inarg = (JSONObject) inArgs.get(j);
									inarg.put("VALUE","");
								}
							}
							if(fieldMap.has("OUT_ARG"))
							{
								JSONArray outArgs = (JSONArray) fieldMap.get("OUT_ARG");
								for(int j = 0; j<outArgs.length(); j++)
								{
									JSONObject outarg = (JSONObject) outArgs.get(j);
									outarg.put("VALUE","");
								}
							}
						}
					}
				}
				else if(recordDetails.has("FIELD"))
				{
					JSONObject fieldMap = recordDetails.getJSONObject("FIELD");
					if(this.checkJsonId(fieldMap))
					{
						fieldMap.put("DATA","");
					}
				}
				else
				{
					if(this.checkJsonId(recordDetails))
					{
						recordDetails.put("DATA","");
						this.removeAfterEquals(recordDetails);
					}
				}
			}
			catch(Exception e)
			{
				Log.exception(getClass(), e);
			}
		}
		return true;
	}
	
	/**
	 * Stores the item before publishing so that a setAction(STOP) from the listener can reach its
	 * workflow session. Publishes to the workflow topic and returns the action without throwing.
	 */
	public synchronized int notify(IWorkflowItem itm, int type, String status)
	{
		this.currentWFItem = itm;
		try
		{
			processingEvent = true;
			TestingEvent tst = new TestingEvent(type, status, new Date(), this);
			BridgeGateLocalEventPublisher.getInstance().publishEvent(tst, "topic/bridgegate/testing/workflow");
			while(processingEvent)
			{
				Thread.sleep(100);
			}
		}
		catch(Exception e)
		{
			// do nothing
		}
		return action;
	}

	public void setCurrentWFItem(IWorkflowItem currentWFItem)
	{
		this.currentWFItem = currentWFItem;
	}

	/**
	 * Ends the polling loop in whichever notify is waiting. Call setAction before this, or notify
	 * may read the previous action.
	 */
	public void setEventProcessed()
	{
		processingEvent = false;
	}

	/**
	 * Besides storing the action, STOP tells the current workflow item's session to stop, when
	 * there is one.
	 */
	public void setAction(int act)
	{
		action = act;
		if(action==STOP&&currentWFItem!=null&&currentWFItem.getWfSession()!=null)
		{
			currentWFItem.getWfSession().setStopWorkflow(true);
		}
	}

	public OutputTemplateJSONParser getOutputTemplateJSONParser(String id)
	{
		return otJSONp.get(id);
	}

	public int getAction()
	{
		return action;
	}

	public IWorkflowItem getCurrentWFItem()
	{
		return currentWFItem;
	}
}
