/*
 * Serves the AI-related workbench requests for a logged-in session, choosing the work by the
 * action parameter. Automapping loads inbound and outbound template JSON, using unsaved edits held
 * on the user session first. It then runs the mapper on a background thread and returns at once.
 * The mapper is parked on the session so that a later status request can read its progress, and
 * the finished mapping is written back to the session as unsaved changes for the outbound
 * template. The other actions query or train historical mappings through the persister, or pass
 * chat calls to the chat service.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.ai.AIAutoMapper;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.AIChatAPIService;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AI_API extends BaseAPI {
	@Override
	@SuppressWarnings({ "unchecked" })
	public String handleRequest() {
		String in_json = "";
		String out_json = "";
		String result_json = "";
		String action = request.get("action");
		// Every action is refused without a session, even those that never touch it; the
		// automapping and status branches read and write state on it.
		if (this.userSession == null) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		} else {
			final String account = request.get("account");
			final String user = request.get("user");
			Log.debug(this.getClass(), "AIAutoMapper api called action=" + action + " request=" + request.toString());
			try {
				if ("get_ai_automapping".equals(action)) {
					// need to get inbound and outbound templates
					String IN_wfGroupName = request.get("wfgroupname_in");
					String OUT_wfGroupName = request.get("wfgroupname_out");
					String inbound = request.get("inbound");
					String outbound = request.get("outbound");
					// An absent value means false, and parseBoolean gives true only for "true" in
					// any letter case, so "yes" or "1" also mean false.
					boolean map_only_selected = request.get("map_only_selected") != null ? Boolean.parseBoolean(request.get("map_only_selected")) : false;

					Log.debug(this.getClass(), "get_ai_automapping in=" + inbound + " out=" + outbound);
					// Paths run account/group/inbound_templates/name relative to the account
					// folder; a null group or name becomes the text "null" through string
					// concatenation.
					String inpath = account + File.separator + IN_wfGroupName + File.separator + "inbound_templates" + File.separator + inbound;
					String outpath = account + File.separator + OUT_wfGroupName + File.separator + "outbound_templates" + File.separator + outbound;
					// Both paths are checked before any template is read, so ".." in a group or
					// template name cannot reach outside the account folder.
					if (!isInsideAccount(account, inpath)) {
						return getErrorJSON(LocalizedText.getLocalizedString("UNABLE_TO_LOCATE_TEMPLATE") + ": " + inpath);
					}
					if (!isInsideAccount(account, outpath)) {
						return getErrorJSON(LocalizedText.getLocalizedString("UNABLE_TO_LOCATE_TEMPLATE") + ": " + outpath);
					}

					// normalize path
					in_json = this.userSession.getUnsavedChanges(FileUtil.makePathConsistant(inpath));
					if (in_json == null) {
						InboundTemplateMaintenance inb = new InboundTemplateMaintenance();
						in_json = inb.getTemplateJSON(user, FileUtil.makePathConsistant(inpath), false);
					}
					if (in_json == null || in_json.length() == 0) {
						return getErrorJSON(LocalizedText.getLocalizedString("UNABLE_TO_LOCATE_TEMPLATE") + ": " + inpath);
					}
					out_json = this.userSession.getUnsavedChanges(FileUtil.makePathConsistant(outpath));
					// Unlike the inbound side, ignore_unsaved equal to "TRUE" in any case forces
					// the stored outbound template to be reloaded even when the session holds
					// edits.
					if (out_json == null || "TRUE".equalsIgnoreCase(request.get("ignore_unsaved"))) {
						OutboundTemplateMaintenance outb = new OutboundTemplateMaintenance();
						out_json = outb.getTemplateJSON(user, outpath, false);
					}
					// A reply that contains the not-found text counts as missing, just like a null
					// or empty result.
					if (out_json == null || out_json.length() == 0 || out_json.contains("nable to locate template")) {
						return getErrorJSON(LocalizedText.getLocalizedString("UNABLE_TO_LOCATE_TEMPLATE") + ": " + outpath);
					}

					// we have the json for inbound and outboudn templates start
					// generating the automapping
					AIAutoMapper aiMapper = new AIAutoMapper();
					aiMapper.setMap_only_selected(map_only_selected);
					// The mapper is stored on the session before the thread starts, so a status
					// request that arrives straight away can still find it.
					this.userSession.setAiAutoMapper(aiMapper);
					Log.debug(this.getClass(), "Setting aiMapper on user session. " + this.userSession.toString());
					try {
						// These copies are needed because in_json and out_json are reassigned
						// above, and an anonymous class may capture only final or effectively
						// final locals.
						final String in_json_temp = in_json;
						final String out_json_temp = out_json;
						Thread t = new Thread(new Runnable() {
							@SuppressWarnings("unused")
							public void run() {
								Log.debug(this.getClass(), "Starting thread for generating AI Mappings");
								AIAutoMapper aiMapper = AI_API.this.userSession.getAiAutoMapper();
								try {
									Log.debug(this.getClass(), "Calling AIAutoMapper.generateMappings " + AI_API.this.userSession.toString());
									aiMapper.generateMappings(in_json_temp, out_json_temp, account, user);
									Log.debug(this.getClass(), "Finished AI Mapping");
									// A null mapping or the "ERROR" marker leaves the session's
									// outbound copy untouched. Otherwise the mapping is
									// pretty-printed, its workflow item attributes are sorted, and
									// it is saved under the normalized outbound path, where the
									// loading code above looks first.
									if (aiMapper.getFinalMapping() == null || aiMapper.getFinalMapping().equals("ERROR")) {
										Log.debug(this.getClass(), "Error processing AI Mapping");
									} else {
										String sortedMapping = new WorkFlowTemplateMaintenance().sortWorkflowItemAttributes(JsonFormatter.prettyPrint(aiMapper.getFinalMapping()));
										AI_API.this.userSession.saveUnsavedChanges(FileUtil.makePathConsistant(outpath), sortedMapping);
									}
								} catch (Throwable e) {
									// Every Throwable is caught here, so a failed run is only
									// logged, and the finally block calls cleanup on success and
									// failure alike.
									e.printStackTrace();
									Log.error(AI_API.class, LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI"), e);
								} finally {
									aiMapper.cleanup();
								}
								Log.debug(this.getClass(), "Finished Calling  AIAutoMapper.generateMappings");
							}
						});
						t.start();
						// The reply is sent as soon as the thread starts; the outcome is reported
						// later by get_ai_historical_mappings_status.
						result_json = getSuccessJSON(LocalizedText.getLocalizedString("AI_MAPPING_PROGRESS"));
					} catch (Throwable e) {
						e.printStackTrace();
						Log.error(AI_API.class, LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI"), e);
						return getErrorJSON(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI") + " " + e.getMessage());
					}
				} else if ("get_ai_historical_mappings_status".equals(action)) {
					try {
						Log.debug(this.getClass(), "Calling  AIAutoMapper.get_ai_historical_mappings_status account=" + account + " user=" + user);
						AIAutoMapper aiMapper = this.userSession.getAiAutoMapper();
						if (aiMapper == null) {
							Log.debug(this.getClass(), "AIAutoMapper is not on userSession");
							Log.debug(this.getClass(), "UserSession=" + this.userSession.toString());
							return getErrorJSON(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI"));
						}
						// Until isAIComplete is true, the reply is PROCESSING with the mapper's
						// current status message. Once it is complete, success or failure depends
						// only on whether the mapper recorded an error message.
						if (aiMapper != null && !aiMapper.isAIComplete()) {
							Log.debug(this.getClass(), "AIAutoMapper not finished...PROCESSING");
							return getResponseJSON("PROCESSING", aiMapper.getStatusMessage()).toJSONString();
						}
						String size = "";
						if (aiMapper != null && aiMapper.getFinalMapping() != null) {
							size = "" + aiMapper.getFinalMapping().length();
						}
						Log.debug(this.getClass(), "AIAutoMapper complete final mapping size=" + size);
						if (aiMapper.getErrorMessage() == null) {
							return getSuccessJSON(LocalizedText.getLocalizedString("AI_MAPPING_COMPLETE"));
						} else {
							return getErrorJSON(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI") + " " + aiMapper.getErrorMessage());
						}
					} catch (Throwable e) {
						Log.error(AI_API.class, LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI"), e);
						e.printStackTrace();
						return getErrorJSON(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI") + " " + e.getMessage());
					}
				} else if ("get_ai_historical_mappings".equals(action)) {
					try {
						String fields = this.getFileUploadData();
						// The uploaded body is passed on as the query fields, and the persister's
						// result string is returned unchanged.
						String result = BridgegatePersister.getInstance().ai_queryHistoricalMappings(fields, account);
						return result;
					} catch (Throwable e) {
						Log.error(AI_API.class, LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI"), e);
						return getErrorJSON(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI") + " " + e.getMessage());
					}
				} else if ("train_ai_mappings".equals(action)) {
					try {
						String blob = this.getFileUploadData();
						BridgegatePersister.getInstance().ai_SaveMappingPattern(blob);
					} catch (Throwable e) {
						Log.error(AI_API.class, LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI"), e);
						return getErrorJSON(LocalizedText.getLocalizedString("ERR_UNABLE_TO_ACCESS_AI") + " " + e.getMessage());
					}
					return getSuccessJSON(LocalizedText.getLocalizedString("AI_MAPPING_COMPLETE"));
				} else if ("send_ai_chat_message".equals(action)) {
					return genericResponseToJson(AIChatAPIService.getInstance().sendChatMessage(user, account, request.get("message")));
				} else if ("get_ai_chat_history".equals(action)) {
					// A missing limit or last_message_id becomes null. A non-numeric value makes
					// Integer.valueOf throw NumberFormatException, which the outer catch turns
					// into the general error.
					String limit = request.get("limit"), lastId = request.get("last_message_id");
					return genericResponseToJson(AIChatAPIService.getInstance().getChatHistory(user, account, limit == null ? null : Integer.valueOf(limit), lastId == null ? null : Integer.valueOf(lastId)));
				} else if ("save_ai_chat_message".equals(action)) {
					return genericResponseToJson(AIChatAPIService.getInstance().saveChatMessage(user, account, request.get("user_message"), request.get("ai_response")));
				} else if ("clear_ai_chat_history".equals(action)) {
					return genericResponseToJson(AIChatAPIService.getInstance().clearChatHistory(user, account));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.error(AI_API.class, action + ": " + e.getMessage());
				result_json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
			}
		}
		// An action that matches no branch returns the empty string set at the start.
		return result_json;
	}

	/**
	 * Requires account to be a non-empty relative path that does not begin with "..", and path to
	 * normalize to something beneath it. Path.startsWith compares whole name elements. With
	 * account "acme", "acme/g/inbound_templates/t" passes, "acme/../other/t" normalizes to
	 * "other/t" and fails, and "acme2/t" fails because "acme2" is not the element "acme".
	 */
	private static boolean isInsideAccount(String account, String path) {
		if (account == null) {
			return false;
		}
		Path base = Paths.get(account).normalize();
		if (base.toString().isEmpty() || base.isAbsolute() || base.startsWith("..")) {
			return false;
		}
		Path candidate = Paths.get(path).normalize();
		// Equality with base is refused, so a path that collapses to the account folder itself
		// does not pass.
		return candidate.startsWith(base) && !candidate.equals(base);
	}
}
