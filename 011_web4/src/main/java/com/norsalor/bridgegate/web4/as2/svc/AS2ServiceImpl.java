/*
 * Builds the data for an AS2 server statistics page from one HTTP request. getAS2Stats reads the
 * request parameters, asks a listed AS2 server to clear its counters when told to, copies the
 * active filters into the model, and then calls uniqueAS2StatsByIpAddress. That method takes the
 * shared AS2Stats map from SystemManager and merges database message data into each entry. It
 * folds entries that share a host name into one, then queries each remote server's status text to
 * fill inbox and outbox totals and the active flag. It also builds a localized list label,
 * collects AS2 identifiers, and recomputes or zeroes the totals for the chosen filters. Nearly
 * every step catches its own exceptions and logs them at debug level, so a failure still leaves a
 * partial result.
 */
package com.norsalor.bridgegate.web4.as2.svc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.as2.AS2MessageStats;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.clustering.as2.SenderReceiver;
import com.norsalor.bridgegate.connection.as2.AS2Connection;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Holds no per-request fields: each method works only from its arguments and the AS2Stats map held
 * by SystemManager.
 */
@SuppressWarnings("unchecked")
public class AS2ServiceImpl implements IAS2Service
{
	/**
	 * One shared comparator for all calls; it orders servers by host name and then by start time.
	 */
	private static final AS2StatsOrdering as2statsSort = new AS2StatsOrdering();


	/**
	 * Fills the given model in place and returns that same map. A page reload with clearStats=TRUE
	 * first asks the named server to reset its counters, so the statistics that follow are
	 * gathered after that attempt.
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, Object> getAS2Stats(
            HttpServletRequest request, 
            Map<String, Object> model,
            Msger msger
	)
	{
		try
		{
			// Option turns a missing parameter into null, so later code only has to test for null.
			String clearStats = (String)Option.of(request.getParameter("clearStats")).orNull();
			String as2StatsIP = (String)Option.of(request.getParameter("as2StatsIP")).orNull();
			String as2StatsPort = (String)Option.of(request.getParameter("as2StatsPort")).orNull();

			if ("TRUE".equalsIgnoreCase(clearStats))
			{
				// The remote clear is attempted only for an IP and port pair that already appears
				// in the shared stats map. A missing or unlisted pair gets the same error message
				// as a failed clear.
				if ((as2StatsIP != null) && (as2StatsPort != null) && isKnownAS2Server(as2StatsIP, as2StatsPort))
				{
					if (!AS2Connection.clearStats(as2StatsIP, as2StatsPort))
					{
						msger.ERR("Could not clear remote AS2 server stats.", null);
					}
				}
				else
				{
					msger.ERR("Could not clear remote AS2 server stats.", null);
				}
			}

			String mode = (String)Option.of(request.getParameter("MODE")).orNull();
			String ajaxMode = (String)Option.of(request.getParameter("ajaxMode")).orNull();

			String selectedDir = (String)Option.of(request.getParameter("selectedDir")).orNull();

			// An empty selection from the form means "no filter", so it is turned into null just
			// like an absent parameter.
			if ((selectedDir!=null) && (selectedDir.isEmpty()))
				selectedDir=null;

			String selectedStat = (String)Option.of(request.getParameter("selectedStat")).orNull();
			if ((selectedStat!=null) && (selectedStat.isEmpty()))
				selectedStat=null;

			String ipaddressKey = (String)Option.of(request.getParameter("IPADDRESS")).orNull();
			if ((ipaddressKey!=null) && (ipaddressKey.isEmpty()))
				ipaddressKey=null;

			Map<String,String> as2Ids = Maps.newHashMap();

			Enumeration parameterNames = request.getParameterNames();
			if (parameterNames!=null)
			{
				while(parameterNames.hasMoreElements())
				{
					try
					{
						String paramName = (String) parameterNames.nextElement();
						// Any parameter whose upper-cased name starts with AS2_ID counts, for
						// example AS2_ID_10.0.0.5. Its value goes into both the lookup map and the
						// model, so the page can show the same selection again.
						if (paramName.toUpperCase().startsWith("AS2_ID"))
						{
							String paramValue = request.getParameter(paramName);
							as2Ids.put(paramName, paramValue);
							model.put(paramName, paramValue);
						}
					}
					catch (Exception ignore)
					{
						// A failure on one parameter is printed and skipped, so the rest of the
						// parameters are still collected.
						ignore.printStackTrace();
					}
				}
			}
			model.put("as2Ids", as2Ids);

			// The account name comes from the model, not the request, so the caller must put it
			// there before this call; an empty name means no account filter.
			String accountName = (String) Option.of((String)model.get("ACCOUNT_NAME")).orNull();
			if ((accountName!=null) && (accountName.isEmpty()))
			{
				accountName = null;
			}
			// The limit is passed on as raw text; it is checked for being numeric only when the
			// list label is built.
			String limit = (String) Option.of(request.getParameter("limit")).orNull();

			try
			{
				// Only values that were actually supplied are copied, so entries already in the
				// model are never overwritten with null.
				if (clearStats != null)
				{
					model.put("clearStats", clearStats);
				}
				if (mode != null)
				{
					model.put("MODE", mode);
				}
				if (ajaxMode != null)
				{
					model.put("ajaxMode", ajaxMode);
				}
				if (selectedDir != null)
				{
					model.put("selectedDir", selectedDir);
				}
				if (selectedStat != null)
				{
					model.put("selectedStat", selectedStat);
				}
				if (ipaddressKey != null)
				{
					model.put("ipaddressKey", ipaddressKey);
				}
			}
			catch (Exception ignore)
			{
				ignore.printStackTrace();
			}

			// Clear is passed as its raw text, so the later zeroing step can test it for TRUE
			// again.
			model.put("AS2_STATS", uniqueAS2StatsByIpAddress(request, selectedDir, as2Ids, ipaddressKey, selectedStat, accountName, clearStats, limit));
		}
		catch (Exception e)
		{
			// Any failure here still returns the model, holding whatever had been added before the
			// exception.
			e.printStackTrace();
		}

		return model;
	}

	/**
	 * Runs two passes over the data. The first picks one AS2Stats per server and merges database
	 * data into it. The second adds live status, labels, identifiers and filtered totals. It
	 * returns a new list sorted by host name and then start time; the list is empty if nothing
	 * could be read.
	 */
	@SuppressWarnings("rawtypes")
	public List<AS2Stats> uniqueAS2StatsByIpAddress(HttpServletRequest request,
			String selectedDir, Map<String,String> selectedAS2IDs, String ipaddressKey, String selectedStat, String accountName, String clearStats, String limit)
	{
		// Keyed by each entry's IP address key, so a key that has already been collected is not
		// processed again.
		Map<String,AS2Stats> uniqueAS2Stats = Maps.newHashMap();

		try
		{
			BridgegatePersister bp = BridgegatePersister.getInstance();

			Map<String, AS2Stats> as2statsMap = SystemManager.getAS2Stats().get();


			for (Map.Entry entry : as2statsMap.entrySet())
			{
				try
				{
					AS2Stats as2stats = (AS2Stats) entry.getValue();

					// Finds the AS2 ID chosen for this server by matching parameter names that end
					// with its IP address. A value of ALL, or no match, becomes null, which means
					// no ID filter.
					String selectedAS2ID = "ALL";
					for (String selAS2ID : selectedAS2IDs.keySet())
					{
						if ((selAS2ID != null) && (selAS2ID.toUpperCase().endsWith(as2stats.getIpAddress().toUpperCase())))
						{
							selectedAS2ID = selectedAS2IDs.get(selAS2ID);
						}
					}
					if ("ALL".equalsIgnoreCase(selectedAS2ID))
						selectedAS2ID=null;

					if (!uniqueAS2Stats.containsKey(as2stats.getIpAddressKey()))
					{
						// When an IP address key was requested, only the entry with that key
						// (compared ignoring case) goes on; without one, every entry does.
						if ((ipaddressKey == null) || (ipaddressKey.equalsIgnoreCase(as2stats.getIpAddressKey())))
						{
							boolean addIt = true;

							try
							{
								// The database call may replace as2stats. The value it returns is
								// the one that is stored and later changed.
								if ((selectedAS2ID != null) && (!"ALL".equals(selectedAS2ID)))
									as2stats = bp.getAS2ServerStats(as2stats, selectedAS2ID, selectedDir, accountName, limit, selectedStat);
								else
									as2stats = bp.getAS2ServerStats(as2stats, null, selectedDir, accountName, limit, selectedStat);

								// Compares this server's host name with every entry already
								// collected. If the host was seen before, this IP is recorded on
								// the earlier entry as an alternate address and this entry is not
								// added. So one host reached through several addresses shows once,
								// under whichever entry came first.
								for (Map.Entry entry2 : uniqueAS2Stats.entrySet())
								{
									AS2Stats as2stats2 = (AS2Stats) entry2.getValue();

									if (as2stats2.getLocalhost().equalsIgnoreCase(as2stats.getLocalhost()))
									{
										addIt = false;
										as2stats2.addAlternateIPAddress(as2stats.getIpAddress());

										SimpleDateFormat sdf = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
									}
								}
							}
							catch (Exception ex)
							{
								// If the database call fails, addIt is still true, so the entry is
								// added without the merged data.
								Log.debug(getClass(), () -> " error getting as2Stats with messages from DB. ");
							}

							if (addIt)
							{
								as2stats.updateServerUpTime();
								// Stores ALL rather than null so the page always has a selection
								// to show.
								as2stats.setSelectedAS2ID(selectedAS2ID != null ? selectedAS2ID : "ALL");

								uniqueAS2Stats.put(as2stats.getIpAddressKey(), as2stats);
							}
						}
					}
				} catch (Exception ex)
				{
					Log.debug(getClass(), () -> " error getting as2Stats from hazelcast. ");
				}
			}

			try
			{
				// Second pass: it works only on the entries kept above and changes those same
				// objects, which are the ones returned.
				for (Map.Entry entry : uniqueAS2Stats.entrySet())
				{
					AS2Stats as2stats = (AS2Stats) entry.getValue();

					String selectedAS2ID = "ALL";
					for (String selAS2ID : selectedAS2IDs.keySet())
					{
						if ((selAS2ID != null) && (selAS2ID.toUpperCase().endsWith(as2stats.getIpAddress().toUpperCase())))
						{
							selectedAS2ID = selectedAS2IDs.get(selAS2ID);
						}
					}
					if ("ALL".equalsIgnoreCase(selectedAS2ID))
						selectedAS2ID=null;

					try
					{
						String status = null;
						// See if other BridgeGate AS2 servers are active:
						if ((as2stats != null) && (as2stats.getIpAddress() != null) && (as2stats.getPort() != null)
								&& (!"127.0.0.1".equalsIgnoreCase(as2stats.getIpAddress())))
						{
							// getAS2Status returns an empty string when the call fails. An empty
							// string is not null, so the server is then marked inactive through
							// the missing "200 OK" check below.
							status = getAS2Status(as2stats.getIpAddress(), as2stats.getPort());
							if (status != null)
							{
								try
								{
									if (status.indexOf("200 OK") > -1) //active server
									{
										as2stats.setActive(true);

										String inboxTotalStr = "";
										String outboxTotalStr = "";

										// Worked example: "Inbox Total Size: 12 KB<br>a=1</p>"
										// gives inboxStr up to the </p>, with <br> at offset 23.
										// The label is 17 characters long, so the total is the
										// text from offset 17 to 23, " 12 KB", trimmed to "12 KB".
										// The details become "<br>&emsp;a=1", which indents each
										// detail line.
										int idxInboxTotStart = status.indexOf("Inbox Total Size:");
										if (idxInboxTotStart > -1)
										{
											try
											{
												int idxInboxStop = status.indexOf("</p>", idxInboxTotStart);
												String inboxStr = status.substring(idxInboxTotStart, idxInboxStop);

												String inboxDtlStr = "";
												int idxInboxDtlStart = -999;
												if (inboxStr.contains("<br>"))
												{
													idxInboxDtlStart = inboxStr.indexOf("<br>");
													inboxDtlStr = inboxStr.substring(idxInboxDtlStart);
													inboxDtlStr = inboxDtlStr.trim();
													inboxDtlStr = inboxDtlStr.replaceAll("<br>", "<br>&emsp;");
												}

												// idxInboxDtlStart is relative to inboxStr
												if (idxInboxDtlStart > 0)
													inboxTotalStr = status.substring(idxInboxTotStart+17, idxInboxTotStart+idxInboxDtlStart);
												else
													inboxTotalStr = status.substring(idxInboxTotStart+17, idxInboxStop);

												as2stats.setInboxTotal(inboxTotalStr.trim());
												as2stats.setInboxTotalDtls("Inbox Total Size: "+inboxTotalStr.trim()+"<br>"+inboxDtlStr.trim());											
											}
											catch (Exception ex)
											{
												Log.debug(getClass(), () -> " error getting as2 server inbox/outbox totals: "+ex.getMessage());
											}
										}
										else
										{
											// If the status has no inbox label, the total is shown
											// as zero rather than left empty.
											as2stats.setInboxTotal("0");
											as2stats.setInboxTotalDtls("Inbox Total Size: 0<br>");
										}

										// Same parsing as the inbox, but the label "Outbox Total
										// Size:" is 18 characters long, so the number starts 18
										// characters past the match.
										int idxOutboxTotStart = status.indexOf("Outbox Total Size:");
										if (idxOutboxTotStart > -1)
										{
											try
											{
												int idxOutboxStop = status.indexOf("</p>", idxOutboxTotStart);
												String outboxStr = status.substring(idxOutboxTotStart, idxOutboxStop);

												String outboxDtlStr = "";
												int idxOutboxDtlStart = -999;
												if (outboxStr.contains("<br>"))
												{
													idxOutboxDtlStart = outboxStr.indexOf("<br>");
													outboxDtlStr = outboxStr.substring(idxOutboxDtlStart);
													outboxDtlStr = outboxDtlStr.trim();
													outboxDtlStr = outboxDtlStr.replaceAll("<br>", "<br>&emsp;");
												}

												// idxOutboxDtlStart is relative to outboxStr
												if (idxOutboxDtlStart > 0)
													outboxTotalStr = status.substring(idxOutboxTotStart+18, idxOutboxTotStart+idxOutboxDtlStart);
												else
													outboxTotalStr = status.substring(idxOutboxTotStart+18, idxOutboxStop);

												as2stats.setOutboxTotal(outboxTotalStr.trim());
												as2stats.setOutboxTotalDtls("Outbox Total Size: "+outboxTotalStr.trim()+"<br>"+outboxDtlStr.trim());												
											}
											catch (Exception ex)
											{
												Log.debug(getClass(), () -> " error getting as2 server inbox/outbox totals: "+ex.getMessage());
											}
										}
										else
										{
											// If the status has no outbox label, the total is
											// shown as zero.
											as2stats.setOutboxTotal("0");
											as2stats.setOutboxTotalDtls("Outbox Total Size: 0<br>");
										}
									}
									else
									{
										as2stats.setActive(false);
									}
								}
								catch (Exception ex)
								{
									Log.debug(getClass(), () -> " error getting as2 server inbox/outbox totals: "+ex.getMessage());
								}
							}
							else
							{
								as2stats.setActive(false);
							}
						}
						else
						{
							Log.debug(getClass(), () -> " error checking as2 server active, as2stats Localhost or Port not available. ");
						}

						// The localized label has three placeholders, filled in order: the row
						// limit, the word for success or failure, and the direction.
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("AS2_MSG_LIST_LABEL", LocaleContextHolder.getLocale()));
						String limitStr = ""+BridgeGateController.as2MgmtDetailsLimit;

						// The shown limit is the smaller of the portal limit and the configured
						// one. With a configured limit of 100, a request for 50 shows 50, a
						// request for 500 shows 100, and a non-numeric value shows 100.
						if ((limit != null) && (!limit.isEmpty()))
						{
							int bgLimit = BridgeGateController.as2MgmtDetailsLimit;
							if (TextUtil.isIntegralNumeric(limit))
							{
								int portalLimit = Integer.parseInt(limit);
								if (portalLimit < bgLimit)
									limitStr = ""+portalLimit;
							}
						}
						dt.setNextPlaceHolder(limitStr);
						// Any selectedStat that contains SUCCESS reads as "successful". Anything
						// else, including no selection, reads as "failures". Only a direction of
						// IN reads as "incoming".
						dt.setNextPlaceHolder((selectedStat != null && selectedStat.contains("SUCCESS"))?"successful":"failures");
						dt.setNextPlaceHolder((selectedDir != null && selectedDir.equalsIgnoreCase("IN"))?"incoming":"outgoing");

						as2stats.setMsgListLabel(dt.getText());
					}
					catch (Exception ignore)
					{
						Log.debug(getClass(), () -> " error pinging as2 server: "+ignore.getMessage());
					}

					try
					{
						// Get AS2 identifiers:
						Map<String,AS2MessageStats> mp = as2stats.getAS2MessageStats();

						List<String> identsIn = Lists.newArrayList();
						List<String> identsOut = Lists.newArrayList();
						for (String key : mp.keySet())
						{
							try
							{
								// The message data is expected to be key=value pairs separated by
								// <br>. A pair with nothing after the first '=' is dropped, and
								// only the text between the first and second '=' is kept as the
								// value.
								String as2MsgDetails = (String) mp.get(key).getEvent().getData("AS2Message");
								Map<String,String> m = Maps.newHashMap();
								List<String> list = new ArrayList<>(Arrays.asList(as2MsgDetails.split("<br>")));
								for (String s : list)
								{
									try
									{
										String[] splits = s.split("=");
										if ((splits != null) && (splits.length > 1))
										{
											m.put(splits[0].trim(), splits[1].trim());
										}
									}
									catch (Exception ignore)
									{
										Log.debug(getClass(), () -> " error splitting as2MsgDetails: "+ignore.getMessage());
									}
								}

								String ident = "";
								try
								{
									try
									{
										ident = (String) m.get("AS2_RECEIVER_ID");
									}
									catch (Exception ignore)
									{
										Log.debug(getClass(), () -> " error getting rcvr as2 ident: "+ignore.getMessage());
									}
									if ((ident != null) && (!ident.isEmpty()))
									{
										if (!identsIn.contains(ident))
										{
											identsIn.add(ident);
											identsOut.add(ident);
										}
									}
									ident = "";
									try
									{
										ident = (String) m.get("AS2_SENDER_ID");
									}
									catch (Exception ignore)
									{
										Log.debug(getClass(), () -> " error getting sndr as2 ident: "+ignore.getMessage());
									}
									if ((ident != null) && (!ident.isEmpty()))
									{
										if (!identsOut.contains(ident))
										{
											identsIn.add(ident);
											identsOut.add(ident);
										}
									}
								}
								catch (Exception ignore)
								{
									Log.debug(getClass(), () -> " error building as2 idents lists: "+ignore.getMessage());
								}
							}
							catch (Exception ignore)
							{
								// A message whose data is missing or cannot be read is skipped,
								// and the other messages are still scanned.
								Log.debug(getClass(), () -> " error pinging as2 server: "+ignore.getMessage());
							}
						}
						as2stats.setAs2IdIn(identsIn);
						as2stats.setAs2IdOut(identsOut);

						// Filter totals if a direction or an AS2 ID was selected:
						if ((selectedDir != null) || ((selectedAS2ID != null) && (!"ALL".equalsIgnoreCase(selectedAS2ID))))
						{
							try
							{
								List<SenderReceiver> totalsBySenderReceiver = as2stats.getTotalsBySenderReceiver();
								if (totalsBySenderReceiver != null)
								{
									// The sums start at zero and replace the earlier totals. For
									// example, two matching rows with 3 and 4 successful sends and
									// 1 failed send give sent=7, sentfailed=1 and a total sent of
									// 8.
									long rcvd = 0, rcvdfailed = 0, sent = 0, sentfailed = 0, sentbytes = 0, rcvdbytes = 0;
									for (SenderReceiver sndrRcvr : totalsBySenderReceiver)
									{
										if ((sndrRcvr != null) && (selectedAS2ID != null))
										{
											if ((selectedAS2ID.equalsIgnoreCase(sndrRcvr.getSenderId())) || (selectedAS2ID.equalsIgnoreCase(sndrRcvr.getReceiverId())))
											{
												sent += sndrRcvr.getTotalMsgsSentSuccess().get();
												rcvd += sndrRcvr.getTotalMsgsRcvdSuccess().get();
												sentfailed += sndrRcvr.getTotalMsgsSentFail().get();
												rcvdfailed += sndrRcvr.getTotalMsgsRcvdFail().get();
												sentbytes += sndrRcvr.getTotalServerBytesSent().get();
												rcvdbytes += sndrRcvr.getTotalServerBytesRcvd().get();
											}
										}
									}

									as2stats.setTotalMsgsSentSuccess(""+sent);
									as2stats.setTotalMsgsRcvdSuccess(""+rcvd);
									as2stats.setTotalMsgsSentFail(""+sentfailed);
									as2stats.setTotalMsgsRcvdFail(""+rcvdfailed);
									as2stats.setTotalMsgsSent(""+(sent+sentfailed));
									as2stats.setTotalMsgsRcvd(""+(rcvd+rcvdfailed));

									as2stats.setTotalServerBytesRcvd(""+rcvdbytes);
									as2stats.setTotalServerBytesSent(""+sentbytes);
								}
							}
							catch (Exception ignore)
							{
								Log.debug(getClass(), () -> " error filtering stats counts: "+ignore.getMessage());
							}
						}

						// After a clear request, only the server whose IP matches as2StatsIP
						// (ignoring case) has its shown counters set to zero. This is done whether
						// or not the remote clear succeeded.
						if ((as2stats != null) && "TRUE".equalsIgnoreCase(clearStats))
						{
							try
							{
								String as2StatsIP = (String)Option.of(request.getParameter("as2StatsIP")).orNull();
								if ((as2stats.getIpAddress().equalsIgnoreCase(as2StatsIP)) && (as2StatsIP != null))
								{
									as2stats.setTotalMsgsSentSuccess("0");
									as2stats.setTotalMsgsRcvdSuccess("0");
									as2stats.setTotalMsgsSentFail("0");
									as2stats.setTotalMsgsRcvdFail("0");
									as2stats.setTotalMsgsSent("0");
									as2stats.setTotalMsgsRcvd("0");

									as2stats.setTotalServerBytesRcvd("0");

									as2stats.setTotalServerBytesSent("0");
								}
							}
							catch (Exception ignore)
							{
								Log.debug(getClass(), () -> " error clearing Stats: "+ignore.getMessage());
							}
						}
					}
					catch (Exception ex)
					{
						Log.debug(getClass(), () -> " error getting unique as2Stats 1: "+ex.getMessage());
					}
				}
			}
			catch (Exception ex)
			{
				Log.debug(getClass(), () -> " error getting unique as2Stats 2: "+ex.getMessage());
			}
		}
		catch (Exception ex)
		{
			Log.debug(getClass(), () -> " error getting unique as2Stats 3: "+ex.getMessage());
		}

		// sortedCopy builds a new list from the map's values using the comparator, so the map's
		// hash order never reaches the page.
		return as2statsSort.sortedCopy(uniqueAS2Stats.values());
	}


	@SuppressWarnings("unused")
	private boolean isAS2Active(String serverHost, String serverPort)
	{
		boolean isAS2Active = false;

		try
		{
			try
			{
				isAS2Active = AS2Connection.ping(serverHost, serverPort);
			}
			catch (NumberFormatException nfe)
			{
				Log.debug(getClass(), () -> isAS2ActiveErrorMessage(nfe));
			}
			catch (Exception e)
			{
				Log.debug(getClass(), () -> isAS2ActiveErrorMessage(e));
			}
		}
		finally {}

		return isAS2Active;
	}

	/**
	 * Returns the status text from AS2Connection. Any exception gives an empty string; null comes
	 * back only if the connection call itself returns null.
	 */
	private String getAS2Status(String serverHost, String serverPort)
	{
		String retVal = "";

		try
		{
			try
			{
				retVal = AS2Connection.status(serverHost,serverPort);
			}
			catch (NumberFormatException nfe)
			{
				Log.debug(getClass(), () -> getAS2StatusErrorMessage(nfe));
			}
			catch (Exception e)
			{
				Log.debug(getClass(), () -> getAS2StatusErrorMessage(e));
			}
		}
		finally {}

		return retVal;
	}

	/**
	 * True only when some entry in the shared map has this IP (ignoring case) and a port whose
	 * trimmed text is equal. The caller must pass a non-null host and port, because both are
	 * dereferenced here.
	 */
	private static boolean isKnownAS2Server(String serverHost, String serverPort)
	{
		Map<String, AS2Stats> known = SystemManager.getAS2Stats().get();
		if (known == null)
			return false;
		for (AS2Stats stats : known.values())
		{
			if ((stats != null) && serverHost.equalsIgnoreCase(stats.getIpAddress())
					&& serverPort.trim().equals(String.valueOf(stats.getPort()).trim()))
				return true;
		}
		return false;
	}

	/**
	 * Builds the debug text lazily, so it is made only when the logger uses the supplier.
	 */
	private static Object getAS2StatusErrorMessage(Exception e)
	{
		return ""
			+ " getAS2Status "
				+ " error: "+e.getMessage();
	}

	private static Object isAS2ActiveErrorMessage(Exception e)
	{
		return ""
		+ " isAS2Active "
			+ " error: "+e.getMessage();
	}


	/**
	 * Sorts by host name and then by ascending server start time, so entries for the same host
	 * keep a stable order.
	 */
	private static class AS2StatsOrdering extends Ordering<AS2Stats> implements Serializable
	{

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(AS2Stats left, AS2Stats right)
		{
			// Both entries must have a non-null host name, or compareTo will throw while sorting.
			int nameSort = left.getLocalhost().compareTo(right.getLocalhost());

			// Fall back on server start time:
			if (nameSort == 0)
			{
				return Long.compare(left.getServerStartTime(), right.getServerStartTime());
			}

			return nameSort;
		}
	}


}
