package com.norsalor.bridgegate.web4.servlet;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.apache.commons.lang.StringUtils;
import org.quartz.Calendar;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class GUIServlet extends MultiActionController {

	/**
	 * Applies each parsed key to the trading partner: keys already present for the account and
	 * partner are updated, the rest are inserted. The incoming success flag is only ever lowered,
	 * so one failed key makes the whole result false while the remaining keys are still processed.
	 */
	private boolean updateKeysAndSearcblesForTp(String accountName, String fieldKeysAndSearchbles, TradingPartnerPersister tpPersister, boolean success, int accountId, String tpName) {
		List<Map<String, List<String>>> keys = extractKeysAndSearchbles(fieldKeysAndSearchbles);
		List<String> allExistingKeys = tpPersister.getAllDistinctAccountKeysForAccountName(accountName, tpName);

		for (Map<String, List<String>> keyMap : keys) {
			// Each map built by prepareKeyValueMapList holds exactly one entry, so the first entry
			// is the whole record.
			Map.Entry<String, List<String>> fieldkeyMap = keyMap.entrySet().iterator().next();
			String fieldkey = fieldkeyMap.getKey();
			List<String> attributesList = fieldkeyMap.getValue();
			// The attribute list is always three items long but any item may be null when the
			// segment had fewer fields; blank or null values are stored as empty strings.
			String searchable = StringUtils.isNotBlank(attributesList.get(0)) ? attributesList.get(0) : "";
			String unique = StringUtils.isNotBlank(attributesList.get(1)) ? attributesList.get(1) : "";
			String fieldValue = StringUtils.isNotBlank(attributesList.get(2)) ? attributesList.get(2) : "";

			Boolean updateStatus = false;
			logger.info("updateKeysAndSearcblesForTp(): tp: " + tpName + ", existing keys: " + allExistingKeys.toString());
			// The key is trimmed only for this lookup; the untrimmed key is what gets updated or
			// inserted.
			if (allExistingKeys.contains(fieldkey.trim())) {
				logger.info("updateKeysAndSearcblesForTp(): updating key: " + fieldkey + " for tp: " + tpName);
				updateStatus = tpPersister.updateValuesForAccountAndFieldKeyAndTp(fieldkey, fieldValue, unique, searchable, accountName, tpName);
			}
			else {
				logger.info("updateKeysAndSearcblesForTp(): inserting key: " + fieldkey + " for tp: " + tpName);
				// The insert call takes searchable before unique, while the update call takes
				// unique before searchable.
				updateStatus = tpPersister.insertAccountKeyAndValueForTp(Integer.toString(accountId), fieldkey, fieldValue, searchable, unique, tpName);
			}

			if (!updateStatus) {
				success = false;
				logger.error("_MTP(): TP Field updates failed for fieldKey : " + fieldkey + " with fieldValue: " + fieldValue + " for Account :" + accountName);
			}
		}

		return success;
	}

	/**
	 * Splits the pipe-delimited input into records, one per column, shaped as
	 * key~searchable~unique~value. StringTokenizer skips empty tokens, so a doubled or trailing
	 * pipe adds no record.
	 */
	private List<Map<String, List<String>>> extractKeysAndSearchbles(String fieldKeysAndSearchbles) {

		List<Map<String, List<String>>> keys = new ArrayList<Map<String, List<String>>>();
		StringTokenizer colTokenizer = new StringTokenizer(fieldKeysAndSearchbles, "|");

		while (colTokenizer.hasMoreTokens()) {
			String colData = colTokenizer.nextToken();
			prepareKeyValueMapList(colData, keys);

		}
		return keys;
	}

	private void prepareKeyValueMapList(String colData, List<Map<String, List<String>>> keys) {
		// split drops trailing empty strings, so "k~s~~" yields only two fields. Padding to four
		// with copyOf fills the missing slots with null instead of throwing, for example
		// ["k","s",null,null].
		String data[] = colData.split(Pattern.quote("~"));
		// If there are more than four fields, copyOf keeps the first four and ignores the rest.
		String[] cols = Arrays.copyOf(data, 4);
		try {
			String key = cols[0];
			String searchable = cols[1];
			Map<String, List<String>> hm = new HashMap<String, List<String>>();
			List<String> attributeList = new ArrayList<String>(2);
			attributeList.add(searchable);
			String unique = cols[2];
			attributeList.add(unique);
			String fieldValue = cols[3];
			attributeList.add(fieldValue);
			hm.put(key, attributeList);
			keys.add(hm);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * writeUTF limits one string to 65535 encoded bytes, so long text is sent in pieces, each
	 * followed by "MORE", with "DONE" after the last one. The reader has to concatenate pieces
	 * until it sees "DONE".
	 */
	private void writeLargeText(String fileData, DataOutputStream out) throws IOException {

		if (fileData.length() <= 10000) {
			out.writeUTF(fileData);
			out.writeUTF("DONE");
			Log.debug(getClass(), () -> " Sending whole");
		} else {

			StringBuffer buffer = new StringBuffer(fileData);
			// Each piece here is 9999 characters while the loop test is 10000. A 10001-character
			// string therefore goes out as 9999 followed by 2.
			while (buffer.toString().length() > 10000) {
				String chunk = buffer.substring(0, 9999);
				Log.debug(getClass(), () -> " Sending chunk");
				buffer.delete(0, 9999);
				out.writeUTF(chunk);
				out.writeUTF("MORE");

			}

			Log.debug(getClass(), () -> " Sending chunk");
			out.writeUTF(buffer.toString());
			out.writeUTF("DONE");
		}

	}

	/**
	 * Yields one "relative/path:sha" line per file under root, using forward slashes on every
	 * platform.
	 */
	Stream<String> getRecursiveSHA(File root) throws IOException {
		return getRecursiveSHA(root, t -> true);
	}

	Stream<String> getRecursiveSHA(File root,Predicate<String> filter) throws IOException {
		Path rootPath = root.toPath();
		return FileUtil.getSHAsForFileTree(rootPath).flatMap(tuple -> Stream
				.of((Path) tuple.getFirst())
				.map(rootPath::relativize)
				.map(Path::toString)
				.filter(filter)
				.map(pathStr -> pathStr.replace(File.separatorChar, '/'))
				.map(str -> String.format("%s:%s", str, tuple.getSecond()))
		);
	}

	/**
	 * Reply protocol: "_X1" means no conflicts, "_X2" is followed by the warning list, and "_X0"
	 * is followed by an error text. If writing the error reply also fails, only the log records
	 * it.
	 */
	private void doCheckForDupeBGSocket(DataInputStream in,
			DataOutputStream out, String command) {
		try {
			String bgSocketList = in.readUTF();
			String warnings = checkForDupeBGSocket(bgSocketList);

			if ((warnings != null) && !warnings.isEmpty()) {
				out.writeUTF("_X2");
				out.writeUTF(warnings);
			} else {
				out.writeUTF("_X1");
			}

		} catch (Exception e) {
			try {
				out.writeUTF("_X0");
				out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
			} catch (IOException e1) {
			}
			Log.error(getClass(),e.getMessage(), e);
		}

	}

	private void doCheckForDupeBGWeb(DataInputStream in,
			DataOutputStream out, String command) {
		try {
			String bgWebSvcList = in.readUTF();
			String warnings = checkForDupeBGWeb(bgWebSvcList);

			if ((warnings != null) && !warnings.isEmpty()) {
				out.writeUTF("_X2");
				out.writeUTF(warnings);
			} else {
				out.writeUTF("_X1");
			}

		} catch (Exception e) {
			try {
				out.writeUTF("_X0");
				out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
			} catch (IOException e1) {
			}
			Log.error(getClass(),e.getMessage(), e);
		}
	}

	/**
	 * The input is a list of items separated by "~~~", each shaped as
	 * remotePath~port~pdcAccount~predefined; missing fields become empty strings. The result lists
	 * conflicting workflows as account~group~name, each followed by "~~~".
	 */
	private String checkForDupeBGSocket(String bgSocketStr) {
		StringBuilder retSB = new StringBuilder();
		if ((bgSocketStr != null) && !bgSocketStr.isEmpty()) {

			List<String> bgSocketList = new ArrayList<String>();

			String[] splits = bgSocketStr.split("~~~");

			for (String split : splits) {
				if ((split != null) && !split.isEmpty()) {
					bgSocketList.add(split);
				}
			}

			if ((!bgSocketList.isEmpty())) {
				for (String bgSocketItem : bgSocketList) {
					if ((bgSocketItem != null) && !bgSocketItem.isEmpty()) {
						String[] bgSocketItemSplits = bgSocketItem.split("~");
						String remotePath = (bgSocketItemSplits.length > 0) ? bgSocketItemSplits[0]
								: "";
						String bgSocketItemPortStr = (bgSocketItemSplits.length > 1) ? bgSocketItemSplits[1]
								: "";
						String bgSocketPDCAccntStr = (bgSocketItemSplits.length > 2) ? bgSocketItemSplits[2]
								: "";
						String bgSocketPDCStr = (bgSocketItemSplits.length > 3) ? bgSocketItemSplits[3]
								: "";

						List<String> dependentFilesList = getAllDupeBGSocketFiles(
								remotePath, bgSocketItemPortStr,
								bgSocketPDCAccntStr, bgSocketPDCStr);

						if ((dependentFilesList != null)
								&& !dependentFilesList.isEmpty()) {
							for (String filePath : dependentFilesList) {
								filePath = FileUtil
										.makePathConsistant(filePath);
								if (filePath.startsWith("/")) {
									filePath = filePath.substring(1);
								}

								String[] filePathSplits = filePath.split("/");
								// Only paths with at least three parts after the leading slash is
								// removed are reported. For "acct/grp/wf.xml" the entry is
								// "acct~grp~wf~~~".
								if (filePathSplits.length > 2) {
									String accountName = (filePathSplits.length > 2) ? filePathSplits[0]
											: "";
									String wfGroupName = (filePathSplits.length > 2) ? filePathSplits[1]
											: "";
									String wfName = (filePathSplits.length > 2) ? filePathSplits[2]
											: "";
									if ((wfName != null)
											&& wfName.contains(".xml")) {
										wfName = wfName.substring(0,
												wfName.lastIndexOf(".xml"));
									}

									retSB.append(accountName).append("~")
											.append(wfGroupName).append("~")
											.append(wfName).append("~~~");
								}
							}
						}
					}
				}
			}
		}
		return retSB.toString();
	}

	private List<String> getAllDupeBGSocketFiles(String remotePath,
			String bgSocketItemPortStr, String bgSocketPDCAccntStr,
			String bgSocketPDCStr) {
		List<String> dependentFilesList = new ArrayList<String>();
		try {
			if (bgSocketItemPortStr != null) {
				remotePath = FileUtil.makePathConsistant(remotePath);
				String tmpRemotepath = remotePath;
				// Takes the path segment that follows "/accounts/". For
				// ".../accounts/acme/g/w.xml" this gives "acme". A path without "/accounts" or
				// without a later slash throws, and the catch below turns that into an empty list.
				String accountName = tmpRemotepath
						.substring(tmpRemotepath.indexOf("/accounts")
								+ "/accounts".length() + 1);
				accountName = accountName.substring(0,
						accountName.indexOf("/"));
				if ((accountName != null) && !accountName.isEmpty()) {
					String[] remotePathSplits = remotePath.split("/");
					String wfGroupName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length - 2]
							: "";
					String wfName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length - 1]
							: "";
					// Throws when the name has no ".xml"; the catch then returns an empty list.
					wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
					String remoteXmlPath = FileUtil
							.makePathConsistant(File.separator
									+ accountName.toLowerCase()
									+ File.separator
									+ wfGroupName.toLowerCase()
									+ File.separator
									+ wfName.toLowerCase() + ".xml");

					Map<String, String> adapterParams = new HashMap<String, String>();
					if ((bgSocketItemPortStr != null)
							&& !bgSocketItemPortStr.isEmpty()) {
						adapterParams.put("PORT", bgSocketItemPortStr);
					}
					if ((bgSocketPDCAccntStr != null)
							&& !bgSocketPDCAccntStr.isEmpty()) {
						adapterParams.put("PDC_ACCOUNT", bgSocketPDCAccntStr);
					}
					if ((bgSocketPDCStr != null) && !bgSocketPDCStr.isEmpty()) {
						adapterParams.put("PREDEFINED", bgSocketPDCStr);
					}

					// Gives the workflows whose BridgeGateSocket GET_DATA adapter matches the
					// given parameters; only the non-empty parameters are used as criteria.
					List<Workflow> bgSocketWfs = BridgeGateController
							.getInstance().getWorkFlowsByAdaptrAndParams(
									"GET_DATA", "BridgeGateSocket",
									adapterParams, true, remoteXmlPath);

					for (Workflow wf : bgSocketWfs) {
						String wfXmlPath = FileUtil
								.makePathConsistant(File.separator
										+ wf.getWfGroup().getAccountName()
												.toLowerCase()
										+ File.separator
										+ wf.getWfGroup().getName()
												.toLowerCase()
										+ File.separator
										+ wf.getName().toLowerCase() + ".xml");
						// The workflow being checked is excluded from its own conflict list by
						// comparing lower-cased paths.
						if ((remoteXmlPath != null)
								&& (wfXmlPath != null)
								&& remoteXmlPath.equalsIgnoreCase(wfXmlPath)) {
							continue;
						}
						dependentFilesList.add(wfXmlPath);
					}
				}
			}
		} catch (Exception e) {
		}

		return dependentFilesList;
	}

	private String checkForDupeBGWeb(String bgWebSvcsStr) {
		StringBuilder retSB = new StringBuilder();

		if ((bgWebSvcsStr != null) && !bgWebSvcsStr.isEmpty()) {
			List<String> bgWebSvcList = new ArrayList<String>();

			String[] splits = bgWebSvcsStr.split("~~~");

			for (String split : splits) {
				if ((split != null) && !split.isEmpty()) {
					bgWebSvcList.add(split);
				}
			}

			if (!bgWebSvcList.isEmpty()) {
				for (String bgWebSvcItem : bgWebSvcList) {
					if ((bgWebSvcItem != null) && !bgWebSvcItem.isEmpty()) {

						String[] bgWebSvcItemSplits = bgWebSvcItem.split("~");

						// The item must contain a "~"; otherwise index 1 throws and the exception
						// escapes to the caller, which replies "_X0".
						String remotePath = bgWebSvcItemSplits[0];
						String bgWebSvcItemConnectStr = bgWebSvcItemSplits[1];

						List<String> dependentFilesList = getAllDupeServiceFiles(
								remotePath, bgWebSvcItemConnectStr);
						if ((dependentFilesList != null)
								&& !dependentFilesList.isEmpty()) {
							for (String filePath : dependentFilesList) {
								String[] filePathSplits = filePath.split("/");
								String wfGroupName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length - 2]
										: "";
								String wfName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length - 1]
										: "";
								// Throws if a returned path does not end with ".xml". Every path
								// collected by getAllDupeServiceFiles does.
								wfName = wfName.substring(0,
										wfName.lastIndexOf(".xml"));

								retSB.append(wfGroupName).append("~")
										.append(wfName).append("~~~");
							}
						}

					}
				}
			}
		}
		return retSB.toString();
	}

	private List<String> getAllDupeServiceFiles(String remotePath,
			String bgWebSvcItemConnectStr) {
		List<String> dependentFilesList = new ArrayList<String>();
		try {
			if (bgWebSvcItemConnectStr != null) {
				remotePath = FileUtil.makePathConsistant(remotePath);
				String tmpRemotepath = remotePath;
				String accountName = tmpRemotepath
						.substring(tmpRemotepath.indexOf("/accounts")
								+ "/accounts".length() + 1);
				accountName = accountName.substring(0,
						accountName.indexOf("/"));
				if ((accountName != null) && !accountName.isEmpty()) {
					String[] remotePathSplits = remotePath.split("/");
					String wfGroupName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length - 2]
							: "";
					String wfName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length - 1]
							: "";
					wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));

					// The connect string arrives URL-encoded; the service name is the text after
					// its last slash once decoded.
					bgWebSvcItemConnectStr = URLDecoder.decode(
							bgWebSvcItemConnectStr != null ? bgWebSvcItemConnectStr
									: "", "UTF-8");
					String servicename = bgWebSvcItemConnectStr
							.substring(bgWebSvcItemConnectStr.lastIndexOf("/") + 1);
					// Names that begin with these % tokens are filled in at run time, so they
					// cannot be matched against static XML files.
					if ((servicename == null)
							|| servicename.isEmpty()
							|| servicename.startsWith("%ACCOUNT_DATA")
							|| servicename.startsWith("%WF_DATA")
							|| servicename.startsWith("%CWF_DATA")
							|| servicename.startsWith("%TODAY")) {
						// don't bother going through the list if it's an invalid service name
					} else {
						// form the path for the account (location of all the account workflow group directories)
						String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
						File acctRootDir = new File(accountRoot + "/" + accountName);
						// get the list of folders (workflow groups) under this directory
						File[] workflowGroupDirs = isAccountDirUnderRoot(accountRoot, acctRootDir)
								? acctRootDir.listFiles() : null; //get the workflow group directories for the account
						if (workflowGroupDirs != null) {
							for (int i = 0; i < workflowGroupDirs.length; i++) {
								File workflowGroupDir = workflowGroupDirs[i]; //for each workflow group,...
								if (workflowGroupDir.isDirectory()) { //if it's a proper directory...
									File[] files = workflowGroupDir.listFiles(); //try to get all files under this workflow group directory
									if (files != null) {
										for (int j = 0; j < files.length; j++) { //for each file...
											boolean hasDependency = false;
											File file = files[j];
											String filePath = FileUtil.makePathConsistant(file.getAbsolutePath());
											if (filePath.toLowerCase().endsWith(".xml")) { //only check if XML file
												String pathXMLName = file.getName().substring(0,file.getName().lastIndexOf(".xml")).toLowerCase(); //strip off the xml extension
												//if name not equal to this workflow's name (in its associated workflow group!!), then continue
												if ((pathXMLName == null) || !pathXMLName.equals(wfName) || !workflowGroupDir.getName().equals(wfGroupName)) {
													// does the XML file have the service name we're looking for??
													hasDependency = doesServiceNameExistInXmlFile(filePath, servicename);
													if (hasDependency) {
														dependentFilesList.add(filePath);
														// don't break, there could be multiples...
													}
												} else {
													continue; // on to the next file
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return dependentFilesList;
	}

	/**
	 * Both paths are normalized before comparison, so "root/a/../.." does not pass. The root
	 * itself is rejected as well.
	 */
	private boolean isAccountDirUnderRoot(String accountRoot, File acctRootDir) {
		Path rootPath = new File(accountRoot).toPath().toAbsolutePath().normalize();
		Path acctPath = acctRootDir.toPath().toAbsolutePath().normalize();
		return acctPath.startsWith(rootPath) && !acctPath.equals(rootPath);
	}

	/**
	 * Returns every "~~~"-separated entry whose prefixed file does not exist, each followed by
	 * "~~~". An empty result means all of them exist.
	 */
	private String checkForEhObt(String ehObtStr) {

		StringBuilder retSB = new StringBuilder();

		if ((ehObtStr != null) && !ehObtStr.isEmpty()) {
			List<String> ehOBTList = new ArrayList<String>();

			String[] splits = ehObtStr.split("~~~");

			for (String split : splits) {
				if ((split != null) && !split.isEmpty()) {
					ehOBTList.add(split);
				}
			}

			if ((!ehOBTList.isEmpty())) {
				for (String ehObt : ehOBTList) {
					if ((ehObt != null) && !ehObt.isEmpty()) {
						if (!(new File(FileUtil.prefixFile(ehObt, 1)).exists())) {
							retSB.append(ehObt).append("~~~");
						}
					}
				}
			}
		}

		return retSB.toString();
	}

	/**
	 * Chunks up the byte stream in order to send larger amounts of data than the UTF-8 char sequence
	 * in a single string
	 * @param out outputstream used to put out byte stream
	 * @param dataString string to be chunked and put onto an outputstream
	 * @throws IOException upon error when writing to outputstream
	 */
	private void writeChunked(DataOutputStream out, String dataString) throws IOException {

		// chunk into 10,000 character chunks, we just read from string and write to byte stream
		int CHUNK_SIZE = 10000;

		if (dataString.length() <= CHUNK_SIZE) {
			out.writeUTF(dataString);
			out.writeUTF("DONE");
		} else {

			int nextCharPtr = 0;
			// The loop condition makes the final piece between 1 and 10000 characters long, so it
			// never sends an empty trailing piece. For 25000 characters the output is 10000 MORE,
			// 10000 MORE, 5000 DONE.
			while (dataString.length() - nextCharPtr > CHUNK_SIZE) {
				// This stays within the writeUTF byte limit only while 10000 characters encode to
				// no more than 65535 bytes.
				String chunk = dataString.substring(nextCharPtr,
						nextCharPtr + 10000);
				nextCharPtr += CHUNK_SIZE;
				out.writeUTF(chunk);
				out.writeUTF("MORE");

			}
			out.writeUTF(dataString.substring(nextCharPtr));
			out.writeUTF("DONE");
		}
	}

	/**
	 * create a list of schedule calendar definitions for the named account
	 * @param accountName name of the account to get calendars for
	 * @return string containing list of calendars, descriptions
	 * @throws Exception when error occurs
	 */
	private String createScheduleCalendarsString(String accountName,
			String clientVersion, String recDelim, String fldDelim, String grpDelim)
			throws Exception {

		IScheduler schedBean = SystemManager.getSchedulerEJB();
		List<ScheduleCalendar> schedCals = schedBean.getCalendars(accountName);
		// Returns null, not an empty string, when the scheduler has no calendar list for the
		// account.
		if (schedCals == null) return null;

		StringBuilder strBldr = new StringBuilder();

		// Any non-null client version switches to the control-character delimiters RS and GS; the
		// caller's recDelim and grpDelim are then ignored, and fldDelim is never used.
		if (clientVersion != null) {
			recDelim = "\u001E";
			grpDelim = "\u001D";
		}

		for (ScheduleCalendar schedCal : schedCals) {
			strBldr.append(schedCal.getCalendarName());
			strBldr.append(recDelim);
			strBldr.append(schedCal.getDescription());
			strBldr.append(grpDelim);
		}

		return strBldr.toString();
	}

	/**
	 * create a list of calendar exclusions for the given schedule calendar
	 * @param accountName name of the account that the calendar belongs to
	 * @param calendarName name of the calendar to get exclusions for
	 * @param recDelim delimiter to be used between the List
	 * @return string list of all exclusions
	 * @throws Exception if errors occur in fetching the calendar
	 */
	private String createExclusionCalendarString(String accountName, String calendarName, String recDelim)
	throws Exception {

		IScheduler schedBean = SystemManager.getSchedulerEJB();
		Calendar cal = schedBean.getCalendar(accountName, calendarName);

		if(cal instanceof HolidayCalendar){
			return createHolidayCalString((HolidayCalendar)cal, recDelim);
		}else if(cal instanceof AnnualCalendar){
			return createAnnualCalString((AnnualCalendar)cal, recDelim);
		}else{
			// Any other calendar type, or a null calendar, yields an empty exclusion list.
			return "";
		}

	}

	/**
	 * create a string list of holidays for the holiday calendar
	 * @param holidayCal calendar associated with a holiday type calendar
	 * @param recDelim delimiter written after each date
	 * @return a recDelim delimited list of holidays associated with this type of calendar (format is yyyy-MM-dd)
	 * @throws Exception when error occurs
	 */
	private String createHolidayCalString(HolidayCalendar holidayCal,
			String recDelim) throws Exception {
		StringBuilder strBldr = new StringBuilder();

		TimeZone tz = holidayCal.getTimeZone();
		if(tz == null) tz = TimeZone.getDefault();
		// The dates are formatted in the calendar's own time zone, so the printed day matches the
		// day the calendar excludes.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(tz);

		// get the excluded dates..
		Iterator iter = holidayCal.getExcludedDates().iterator();

		while(iter.hasNext()){
			Date exDate = (Date)iter.next();
			strBldr.append(sdf.format(exDate));
			strBldr.append(recDelim);
		}

		return strBldr.toString();
	}

	/**
	 * create a string list of annual type dates for the annual calendar
	 * @param annualCal calendar associated with an annual type calendar
	 * @param recDelim delimiter written after each date
	 * @return a recDelim delimited list of annual dates associated with this type of calendar (format is MM-dd)
	 * @throws Exception when an error occurs
	 */
	private String createAnnualCalString(AnnualCalendar annualCal,
			String recDelim) throws Exception {
		StringBuilder strBldr = new StringBuilder();

		TimeZone tz = annualCal.getTimeZone();
		if(tz == null) tz = TimeZone.getDefault();
		// This formatter is never used; the month and day are built by hand below.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(tz);

		// get the excluded days of year
		Iterator iter = annualCal.getDaysExcluded().iterator();

		while(iter.hasNext()){
			java.util.Calendar exCal = (java.util.Calendar)iter.next();
			// Calendar.MONTH is zero-based, so January comes out as "01". Each entry looks like
			// "03-07" followed by recDelim.
			int mo = exCal.get(java.util.Calendar.MONTH) + 1;
			int day = exCal.get(java.util.Calendar.DATE);

			if(mo < 10){
				strBldr.append("0");
			}
			strBldr.append(mo);

			strBldr.append("-");

			if(day < 10){
				strBldr.append("0");
			}
			strBldr.append(day);

			strBldr.append(recDelim);
		}

		return strBldr.toString();
	}

	/**
	 * create a list of Trading Partners that are contained in the user's tpList
	 * @param user the user containing the tpList (list of accessible trading partners)
	 * @return a recDelim and fieldDelim delimited string of trading partners and the accounts they belong to
	 */
	private String createTradingPartnersString(User user, String recDelim,String fldDelim){
		String retVal = "";

		ArrayList tps = user.getTradingPartners();
		if (tps != null)
		{
			AdminPersister db = AdminPersister.getInstance();

			// remove duplicates, just allow one instance of trading partner id
			HashMap removeDups = new HashMap();
			for (int i = 0; i < tps.size(); i++)
			{
				TradingPartnerInfo tp = (TradingPartnerInfo)tps.get(i);
				removeDups.put(tp.getTradingPartnerId(), tp.getAccountId());
			}

			// Iterator through the TPs and get a unique list of TP plus their AcctNames
			Iterator it = removeDups.keySet().iterator();
			while (it.hasNext())
			{
				try
				{
					String tp = (String)it.next();
					String strAccId = (String)removeDups.get(tp);
					String strAccName = db.getAccount(strAccId).getAccountName();
					// Every record begins with recDelim, so a non-empty result starts with a
					// delimiter, for example "|tp1,acct1|tp2,acct2". If an account lookup fails,
					// that partner is logged and left out.
					retVal = retVal + recDelim + tp;
					retVal = retVal + fldDelim + strAccName;
				}
				catch (BridgeGateException e)
				{
					Log.error(getClass(),e.getMessage(), e);
				}
			}
		}
		if (Log.isDebug(getClass())) Log.debug(getClass()," <createTradinPartnersString> " + retVal);
		return retVal;
	}
}
