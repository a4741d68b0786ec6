/*
 * Answers revision-history requests for a logged-in session. Per-user revisions are read through
 * AdminPersister, and server-side revisions and diffs come from the RevisionHistoryAPIService
 * singleton. handleRequest matches the action exactly. User-space results are serialized with
 * Gson, while server actions go to serverRevisionHistory, serverTemplateById or the inline diff
 * branch, which wrap the service's GenericServiceResponse. Validation failures and exceptions
 * become error JSON.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.google.gson.Gson;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.RevisionHistoryAPIService;
import com.norsalor.oam.Template;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.parser.ParseException;

/**
 * API for revision history: user revisions, server revisions, server template, and server diff.
 * Delegates server-side revision logic to RevisionHistoryAPIService.
 */
public class RevisionHistoryAPI extends BaseAPI {

    @Override
    public String handleRequest() {
        // Collects the reply for the branches that fall through to the final return. The diff
        // branch and its validation failures return directly instead.
        String json = "";
        String action = request.get("action");

        if (this.userSession == null) {
            return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
        }

        try {
            // User revision history (from AdminPersister)
            if ("get_user_template_by_revision_history_id".equals(action)) {
                AdminPersister adminPersister = AdminPersister.getInstance();
                // The user-space lookups pass path and revision fields on without validation. If
                // the lookup returns null, Gson serializes it as the text null.
                Template t = adminPersister.getUserTemplateByRevisionId(
                        userSession.getUser(),
                        request.get("path"),
                        request.get("revid"),
                        request.get("user_revid"));
                json = new Gson().toJson(t);
            } else if ("get_user_revision_history".equals(action)) {
                AdminPersister adminPersister = AdminPersister.getInstance();
                ArrayList<Template> tlist = adminPersister.getUserRevisionHistory(
                        userSession.getUser(),
                        request.get("path"));
                json = new Gson().toJson(tlist);
            } else if ("get_latest_user_revision_history".equals(action)) {
                AdminPersister adminPersister = AdminPersister.getInstance();
                Template t = adminPersister.getLatestUserRevisionHistory(
                        userSession.getUser(),
                        request.get("path"));
                json = new Gson().toJson(t);
            } else if (ApiAction.GET_SERVER_REVISION_HISTORY.toString().equals(action)) {
                json = serverRevisionHistory(request);
            } else if (ApiAction.GET_SERVER_TEMPLATE_BY_REVID.toString().equals(action)) {
                json = serverTemplateById(request);
            } else if (ApiAction.GET_SERVER_REVISION_DIFF.toString().equals(action)) {
                String path = request.get("path");
                String revId1 = request.get("rev_id1");
                String revId2 = request.get("rev_id2");
                String refId1 = request.get("ref_id1");
                String refId2 = request.get("ref_id2");
                // Boolean.parseBoolean is true only for "true" in any case. So userspace is false
                // unless sent as true, and html_only is true when absent but false for any other
                // sent value, e.g. "no".
                boolean userspace = Boolean.parseBoolean(request.getOrDefault("userspace", "false"));
                boolean htmlOnly = Boolean.parseBoolean(request.getOrDefault("html_only", "true"));

                if (StringUtils.isEmpty(path)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_PATH"));
                }
                if (StringUtils.isEmpty(revId1)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_REV_ID1"));
                }
                if (StringUtils.isEmpty(revId2)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_REV_ID2"));
                }

                // ref_id1 and ref_id2 are optional and passed on possibly null; only path and both
                // rev ids are required.
                GenericServiceResponse response = RevisionHistoryAPIService.getInstance().getServerDiffHtml(
                        userSession.getUser(), path, revId1, revId2, refId1, refId2, userspace);
                // In html-only mode the service payload is cast to String and returned as is,
                // without the JSON wrapper used otherwise.
                if (htmlOnly) {
                    return (String) response.getResponse();
                }
                return genericResponseToJson(response);
            } else {
                // Unlike the other errors here, this message is fixed text rather than a localized
                // string.
                json = getErrorJSON("Unknown action");
            }
        } catch (Exception e) {
            // A ParseException from serverTemplateById also ends here and is turned into the
            // general error.
            Log.error(RevisionHistoryAPI.class, action, e);
            json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
        }
        return json;
    }

    /**
     * Validates only path and passes no user to the service, unlike the diff branch. It does not
     * check userSession itself; handleRequest does that before calling it.
     */
    public String serverRevisionHistory(HashMap<String, String> request) {
        String path = request.get("path");
        if (StringUtils.isEmpty(path)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_PATH"));
        }
        GenericServiceResponse serviceResponse = RevisionHistoryAPIService.getInstance().getServiceRevisionHistory(path);
        return genericResponseToJson(serviceResponse);
    }

    /**
     * Needs both path and revid. The declared ParseException is left to the caller, which in
     * handleRequest is the general catch.
     */
    public String serverTemplateById(HashMap<String, String> request) throws ParseException {
        String path = request.get("path");
        String revId = request.get("revid");
        if (StringUtils.isEmpty(path)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_PATH"));
        }
        if (StringUtils.isEmpty(revId)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_REVID"));
        }
        GenericServiceResponse serviceResponse = RevisionHistoryAPIService.getInstance().getServerTemplateById(path, revId);
        return genericResponseToJson(serviceResponse);
    }
}
